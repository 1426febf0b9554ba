// Stand-in for a Bukkit world: its name, kind, spawn and vanilla border.
package org.bukkit;

public record World(String getName, Environment getEnvironment) {
    public enum Environment { NORMAL, NETHER, THE_END }

    public Location getSpawnLocation() { return new Location(this, 0, 64, 0, 0, 0); }
    public WorldBorder getWorldBorder() { return () -> Bukkit.server.log.add("border reset: " + getName); }
}

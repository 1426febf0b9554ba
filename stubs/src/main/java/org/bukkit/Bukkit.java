// Stand-in for Bukkit's static access to the running server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.entity.Player;

public final class Bukkit {
    public static Server server;

    /**
     * Unlike Bukkit, these return the server itself.
     */
    public static Server getPluginManager() { return server; }
    public static Server getScheduler() { return server; }
    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }
    public static List<World> getWorlds() { return server.worlds; }
}

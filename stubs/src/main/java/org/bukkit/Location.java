// Stand-in for Bukkit's Location: a place in a world with its view direction.
package org.bukkit;

public record Location(World getWorld, double getX, double getY, double getZ, float getYaw, float getPitch) {
    public int getBlockX() { return (int) Math.floor(getX); }
    public int getBlockZ() { return (int) Math.floor(getZ); }
}

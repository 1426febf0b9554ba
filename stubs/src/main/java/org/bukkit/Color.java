// Stand-in for Bukkit's Color.
package org.bukkit;

public record Color(int rgb) {
    public static Color fromRGB(int r, int g, int b) { return new Color(r << 16 | g << 8 | b); }
}

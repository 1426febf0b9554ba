// Stand-in for Bukkit's WorldBorder.
package org.bukkit;

public interface WorldBorder {
    void reset();
}

// Stand-in for Bukkit's PlayerTeleportEvent.
package org.bukkit.event.player;

import org.bukkit.Location;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * No player or teleport cause, unlike Bukkit.
     */
    public PlayerTeleportEvent(Location from, Location to) { super(from, to); }
}

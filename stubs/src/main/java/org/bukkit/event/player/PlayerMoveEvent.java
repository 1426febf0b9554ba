// Stand-in for Bukkit's PlayerMoveEvent: the handlers may change where the player ends up.
package org.bukkit.event.player;

import org.bukkit.Location;

public class PlayerMoveEvent {
    private final Location from;
    private Location to;

    public PlayerMoveEvent(Location from, Location to) { this.from = from; this.to = to; }

    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { this.to = to; }
}

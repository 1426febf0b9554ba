// Stand-in for a Paper player: level, place and vehicle; the server prints what the player sees.
package org.bukkit.entity;

import java.util.DoubleSummaryStatistics;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.*;

public class Player implements CommandSender {
    public final String name;
    public int level;
    public boolean vehicle;
    /** X and Z of the particles sent during the last tick line. */
    public DoubleSummaryStatistics particleX, particleZ;
    private Location location;

    public Player(String name, Location at) { this.name = name; place(at); clearParticles(); }

    public int getLevel() { return level; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public boolean isInsideVehicle() { return vehicle; }
    /**
     * Returns nothing, unlike Bukkit's leaveVehicle, which reports whether the player was riding.
     */
    public void leaveVehicle() { vehicle = false; }
    public void sendMessage(String message) { Bukkit.server.log.add(name + ": " + message); }
    public void sendActionBar(String message) { Bukkit.server.log.add(name + " (action bar): " + message); }

    /** Walks there; the move handlers may change where the player ends up. */
    public void move(Location to) { place(Bukkit.server.call(new PlayerMoveEvent(location, to)).getTo()); }

    public boolean teleport(Location to) {
        if (vehicle) return false;
        World from = getWorld();
        place(Bukkit.server.call(new PlayerTeleportEvent(location, to)).getTo());
        if (getWorld() != from) Bukkit.server.call(new PlayerChangedWorldEvent(this));
        return true;
    }

    /**
     * Only counts the X and Z positions for reportParticles; nothing is shown, unlike Paper, which
     * sends the particles to the player.
     */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, T data) {
        for (int i = 0; i < count; i++) { particleX.accept(x); particleZ.accept(z); }
    }

    public void clearParticles() { particleX = new DoubleSummaryStatistics(); particleZ = new DoubleSummaryStatistics(); }

    public void reportParticles() {
        if (particleX.getCount() > 0) Bukkit.server.log.add(name + " was sent " + particleX.getCount() + " particles, x "
            + particleX.getMin() + " to " + particleX.getMax() + ", z " + particleZ.getMin() + " to " + particleZ.getMax());
    }

    private void place(Location l) {
        location = l;
        Bukkit.server.log.add(name + " is at " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ());
    }
}

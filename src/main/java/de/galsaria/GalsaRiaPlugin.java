/*
 * Confines players to a square border around a stored center point per world, with a side of 2 ×
 * the highest experience level among online players + 1 blocks. A repeating tick runs every 5
 * server ticks. It gives normal worlds a center at their spawn, pushes players who stand outside
 * back to the edge, and draws red particle walls near them. Move and same-world teleport events
 * clamp the destination in the same way. A one-second timer counts play time while the challenge
 * is active and players are online. The shared state is the config keys "active", "center.<world>"
 * and "timer.seconds", plus the seconds field.
 */
package de.galsaria;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * LEVEL = BORDER
 *
 * Die Grenze ist ein Quadrat um den Start-Block. Seine Seitenlänge ist 2*Level+1 Blöcke,
 * wobei das höchste Level aller Spieler online zählt.
 * Es wächst, wenn dieses Level steigt, und schrumpft, wenn es fällt.
 * Wer außerhalb der Grenze steht, wird an den Rand zurückgesetzt.
 */
public final class GalsaRiaPlugin extends JavaPlugin implements Listener, CommandExecutor {

    private static final String PREFIX = "§6[Level = Border] §r";
    /**
     * Inset from each border plane, so the whole player body stays inside and not just the feet
     * position.
     */
    private static final double BODY = 0.3;   // halbe Körperbreite
    /**
     * Distance in blocks within which a wall is drawn for a player, and how far along the wall the
     * particles reach.
     */
    private static final int VIEW = 10;
    private Particle.DustOptions dust;
    /**
     * Elapsed challenge seconds; saved to "timer.seconds" every 30 counts, on stop and on disable.
     */
    private long seconds; // Gesamtzeit-Timer

    @Override
    public void onEnable() {
        dust = new Particle.DustOptions(Color.fromRGB(255, 40, 40), 1.2f);
        Bukkit.getPluginManager().registerEvents(this, this);
        PluginCommand cmd = getCommand("galsaria");
        if (cmd != null) cmd.setExecutor(this);
        // Deferred with runTask to the first server tick, after the worlds are available.
        if (isActive()) Bukkit.getScheduler().runTask(this, this::resetVanillaBorders);
        Bukkit.getScheduler().runTaskTimer(this, this::tick, 20L, 5L);
        // Falls back to 0 when the config has no saved time.
        seconds = getConfig().getLong("timer.seconds");
        Bukkit.getScheduler().runTaskTimer(this, this::timerTick, 20L, 20L);
    }

    @Override
    public void onDisable() {
        getConfig().set("timer.seconds", seconds);
        saveConfig();
    }

    /** Formatiert Sekunden als HH:MM:SS, mit Tagen davor wenn nötig. */
    private String formatTime(long s) {
        // Example: 90061 s gives d=1, h=1, m=1, s=1, so "1 Tag 01:01:01".
        long d = s / 86400; s %= 86400;
        long h = s / 3600; s %= 3600;
        long m = s / 60; s %= 60;
        String t = String.format("%02d:%02d:%02d", h, m, s);
        return d > 0 ? d + (d == 1 ? " Tag " : " Tage ") + t : t;
    }

    private void timerTick() {
        // The timer pauses while the challenge is inactive or nobody is online.
        if (!isActive() || Bukkit.getOnlinePlayers().isEmpty()) return;
        seconds++;
        // Saving every 30 counts limits the loss after a crash to under 30 seconds.
        if (seconds % 30 == 0) { getConfig().set("timer.seconds", seconds); saveConfig(); }
        int side = size();
        String msg = "§6Zeit: §e" + formatTime(seconds) + "  §7|  §cGrenze: §f" + side + " × " + side;
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendActionBar(msg);
        }
    }

    // ========================================================================
    // Daten
    // ========================================================================
    private boolean isActive() { return getConfig().getBoolean("active"); }

    /** Kantenlänge der Grenze in Blöcken = 2*höchstes Level + 1 (mindestens 1). */
    private int size() {
        int level = 0;
        // With nobody online, level stays 0 and the border is 1 block wide.
        for (Player p : Bukkit.getOnlinePlayers()) level = Math.max(level, p.getLevel());
        return 2 * level + 1;
    }

    /** Grenzen-Ebenen um den gespeicherten Mittelpunkt der Welt (minX, maxX, minZ, maxZ). */
    private double[] bounds(World w, int size) {
        // Stored centers sit at block +0.5, so flooring gives back the block coordinate.
        int fcx = (int) Math.floor(cx(w));
        int fcz = (int) Math.floor(cz(w));
        // size is always odd, so (size-1)/2 is exact. For center block 10 and size 5, ax = 8 and
        // the planes are 8 and 13, which covers blocks 8 to 12 with 10 in the middle.
        int ax = fcx - (size - 1) / 2;
        int az = fcz - (size - 1) / 2;
        return new double[]{ax, ax + size, az, az + size};
    }

    /**
     * Dots are replaced because FileConfiguration treats '.' as its path separator, and a dotted
     * world name would split into nested sections.
     */
    private String key(World w) { return "center." + w.getName().replace('.', '_'); }
    private boolean hasCenter(World w) { return w != null && getConfig().contains(key(w) + ".x"); }
    private double cx(World w) { return getConfig().getDouble(key(w) + ".x"); }
    private double cz(World w) { return getConfig().getDouble(key(w) + ".z"); }

    private void setCenterAtBlock(World w, Location loc) {
        FileConfiguration cfg = getConfig();
        // Storing the block middle keeps the center stable no matter where inside the block the
        // player stood.
        cfg.set(key(w) + ".x", loc.getBlockX() + 0.5);
        cfg.set(key(w) + ".z", loc.getBlockZ() + 0.5);
        saveConfig();
    }

    /** Stellt den vanilla WorldBorder auf den Standard zurück, damit nur unsere Grenze wirkt. */
    private void resetVanillaBorders() { for (World w : Bukkit.getWorlds()) w.getWorldBorder().reset(); }

    // ========================================================================
    // Grenzen-Prüfung
    // ========================================================================
    private boolean allowed(Location loc) {
        World w = loc.getWorld();
        // Worlds without a center are unrestricted.
        if (!hasCenter(w)) return true;
        double[] b = bounds(w, size());
        // The 1e-6 tolerance makes a position that clamp put exactly on the limit count as allowed
        // despite rounding, so it is not pushed again. For size 5 at center 10, x must lie in
        // [8.3, 12.7].
        return loc.getX() >= b[0] + BODY - 1e-6
            && loc.getX() <= b[1] - BODY + 1e-6
            && loc.getZ() >= b[2] + BODY - 1e-6
            && loc.getZ() <= b[3] - BODY + 1e-6;
    }

    /**
     * Assumes the world has a center; every caller checks allowed or sets the center first.
     */
    private Location clamp(Location loc) {
        World w = loc.getWorld();
        double[] b = bounds(w, size());
        // Only X and Z are limited; height, yaw and pitch stay as they were.
        double x = Math.max(b[0] + BODY, Math.min(b[1] - BODY, loc.getX()));
        double z = Math.max(b[2] + BODY, Math.min(b[3] - BODY, loc.getZ()));
        return new Location(w, x, loc.getY(), z, loc.getYaw(), loc.getPitch());
    }

    // ========================================================================
    // Haupt-Tick
    // ========================================================================
    private void tick() {
        if (!isActive()) return;

        // Normale Dimensionen bei Bedarf initialisieren (andere Dimensionen werden beim Betreten gesetzt)
        for (World w : Bukkit.getWorlds()) {
            if (w.getEnvironment() != World.Environment.NORMAL) continue;
            if (!hasCenter(w)) {
                // Only normal-environment worlds get an automatic center at spawn; other worlds
                // get one in onWorldChange.
                setCenterAtBlock(w, w.getSpawnLocation());
            }
        }

        int size = size();

        for (Player p : Bukkit.getOnlinePlayers()) {
            Location loc = p.getLocation();
            World w = loc.getWorld();
            if (!hasCenter(w)) continue;

            if (!allowed(loc)) {
                // The player is dismounted first, because Bukkit does not teleport a player riding
                // a vehicle.
                if (p.isInsideVehicle()) p.leaveVehicle();
                p.teleport(clamp(loc));
                // The location is re-read so the walls are drawn around the corrected position.
                loc = p.getLocation();
            }

            drawWalls(p, w, loc, size);
        }
    }

    // ========================================================================
    // Wände zeichnen (3 Blöcke hoch)
    // ========================================================================
    private void drawWalls(Player p, World w, Location loc, int size) {
        double[] b = bounds(w, size);
        double minX = b[0], maxX = b[1], minZ = b[2], maxZ = b[3];
        double px = loc.getX(), py = loc.getY(), pz = loc.getZ();

        // Ost/West-Wände (X konstant)
        for (double wx : new double[]{minX, maxX}) {
            // A wall is skipped when the player is more than VIEW blocks from its plane.
            if (Math.abs(px - wx) > VIEW) continue;
            // Particles run in 1-block steps clipped to the wall's length. For example, pz=5.7
            // with walls from -3 to 12 gives z = -3 to 12, 16 columns of 3 particles. Only this
            // player sees them.
            for (double z = Math.max(minZ, Math.floor(pz) - VIEW); z <= Math.min(maxZ, pz + VIEW); z += 1.0) {
                for (int yo = 0; yo <= 2; yo++) {
                    // Three heights, at 0.5, 1.5 and 2.5 above the block the player stands in,
                    // form the 3-block-high wall.
                    p.spawnParticle(Particle.DUST, wx, Math.floor(py) + yo + 0.5, z, 1, dust);
                }
            }
        }

        // Nord/Süd-Wände (Z konstant)
        for (double wz : new double[]{minZ, maxZ}) {
            // Same culling and layout as above, with the roles of X and Z swapped.
            if (Math.abs(pz - wz) > VIEW) continue;
            for (double x = Math.max(minX, Math.floor(px) - VIEW); x <= Math.min(maxX, px + VIEW); x += 1.0) {
                for (int yo = 0; yo <= 2; yo++) {
                    p.spawnParticle(Particle.DUST, x, Math.floor(py) + yo + 0.5, wz, 1, dust);
                }
            }
        }
    }

    // ========================================================================
    // Bewegungssperre
    // ========================================================================
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        if (!isActive()) return;
        Location to = e.getTo();
        // Instead of cancelling the move, the destination is replaced with the nearest allowed
        // point, so sliding along the edge still works.
        if (to != null && !allowed(to)) {
            // Gib eine geklemmte Position zurück
            e.setTo(clamp(to));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        if (!isActive()) return;
        Location to = e.getTo(), from = e.getFrom();
        // Cross-world teleports are left alone so that onWorldChange can place the new world's
        // center where the player arrives.
        if (to != null && from != null && to.getWorld() == from.getWorld()) {
            if (!allowed(to)) e.setTo(clamp(to));
        }
    }

    // ========================================================================
    // Freier Dimensionswechsel: Grenze startet, wo du die neue Dimension betrittst
    // ========================================================================
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        if (!isActive()) return;
        Player p = e.getPlayer();
        World w = p.getWorld();
        // An existing center is kept. Only the first entry into a world without a center places
        // it.
        if (!hasCenter(w)) {
            setCenterAtBlock(w, p.getLocation());
            p.sendMessage(PREFIX + "§7Neue Dimension! Die Grenze startet hier, wo du gerade stehst.");
        }
    }

    // ========================================================================
    // Befehle
    // ========================================================================
    @Override
    public boolean onCommand(CommandSender s, Command c, String label, String[] a) {
        // With no argument, the command shows the status.
        String sub = a.length > 0 ? a[0].toLowerCase() : "status";
        switch (sub) {
            case "start" -> {
                if (!(s instanceof Player p)) {
                    s.sendMessage(PREFIX + "Bitte im Spiel ausführen."); return true;
                }
                // Deleting the whole "center" section makes every world get a new center: normal
                // worlds at spawn on the next tick, others on entry.
                getConfig().set("center", null);
                getConfig().set("active", true);
                seconds = 0;
                getConfig().set("timer.seconds", 0L);
                setCenterAtBlock(p.getWorld(), p.getLocation());
                saveConfig();
                resetVanillaBorders();
                // Places the player inside the new border at once. With the current levels it may
                // be very small, for example 1 block when every online player is at level 0.
                p.teleport(clamp(p.getLocation()));
                s.sendMessage(PREFIX + "§aChallenge gestartet! §7Die Grenze ist jetzt so groß wie dein Level.");
            }
            case "stop" -> {
                getConfig().set("active", false);
                // Stopping only turns off checks and drawing; centers stay in the config until the
                // next start.
                getConfig().set("timer.seconds", seconds);
                saveConfig();
                resetVanillaBorders();
                s.sendMessage(PREFIX + "§cChallenge gestoppt. §7Endzeit: §e" + formatTime(seconds) + "§7. Du kannst dich wieder frei bewegen.");
            }
            case "status" -> {
                if (isActive()) {
                    int size = size();
                    s.sendMessage(PREFIX + "§aAktiv §7– Grenze: §e" + size + " × " + size + " §7Blöcke, Zeit: §e" + formatTime(seconds) + "§7.");
                } else {
                    s.sendMessage(PREFIX + "§7Nicht aktiv. Starte mit §e/lb start§7.");
                }
            }
            default -> s.sendMessage(PREFIX + "§e/lb start §7| §e/lb stop §7| §e/lb status");
        }
        // Always returns true, so Bukkit never prints the command's usage text.
        return true;
    }
}

/*
 * Each test gets a new Server over an empty temporary folder, loads the plugin from the test class
 * path and lets Alex join at the overworld spawn. It then types console lines through run and
 * checks the newest log line, Alex's X and Z, and config.yml as read back from disk. The expected
 * numbers follow one pattern: at level L the border is 2L + 1 blocks wide around a block-centred
 * point, and a held-back player stops 0.3 inside it. restart disables and reloads the plugin on
 * the same server, so players and worlds survive while commands, handlers and tasks are registered
 * again.
 */
package de.galsaria;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.bukkit.*;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plugin as players would, on the stand-in server that loads it through its plugin.yml. */
class GalsaRiaPluginTest {
    static final String PREFIX = "§6[Level = Border] §r";
    /**
     * JUnit gives each test a new empty folder, so config.yml never carries over from one test to
     * the next.
     */
    @TempDir File dir;
    Server s;

    @BeforeEach void join() throws Exception { s = new Server(dir); s.load(getClass().getClassLoader()); run("join Alex"); }

    void run(String... lines) { for (String l : lines) s.run(l); }
    /**
     * Throws if nothing has been logged since the log was last cleared.
     */
    String last() { return s.log.get(s.log.size() - 1); }
    Player alex() { return s.players.get("Alex"); }
    File file() { return new File(dir, "plugins/GalsaRia/config.yml"); }
    /**
     * Reads the file anew on each call, so a check sees only what the plugin has saved, and a
     * missing file reads as an empty config.
     */
    FileConfiguration cfg() { return new FileConfiguration(file()); }
    /**
     * Height is not compared here; the test that needs it checks Y, yaw and pitch itself.
     */
    void at(double x, double z) { assertEquals(x, alex().getLocation().getX(), 1e-9); assertEquals(z, alex().getLocation().getZ(), 1e-9); }

    void restart(String config) throws Exception {
        // onDisable runs before the file is replaced, so anything it writes is overwritten
        // whenever config is given.
        s.disable();
        if (config != null) Files.writeString(file().toPath(), config);
        // Clearing the log means later checks see only the reload and what follows it.
        s.log.clear();
        s.load(getClass().getClassLoader());
    }

    @Test void startOnlyInGame() {
        run("lb start");
        assertEquals("console: " + PREFIX + "Bitte im Spiel ausführen.", last());
        // A refused start writes no config file at all.
        assertFalse(file().exists());
        run("Alex /lb start", "tick 40", "tp Alex world_nether 0 64 0", "tp Alex world 10 64 -5", "Alex /lb start");
        assertEquals("Alex: " + PREFIX + "§aChallenge gestartet! §7Die Grenze ist jetzt so groß wie dein Level.", last());
        // Block 10, -5 gives the centre 10.5, -4.5; at level 0 the 1 × 1 border spans 10..11 and
        // -5..-4, so Alex is pulled to 0.3 inside, at 10.3 and -4.7.
        at(10.3, -4.7);
        assertTrue(cfg().getBoolean("active"));
        // The later start wins: the timer is back at 0 despite the 40 ticks, and no nether centre
        // is kept.
        assertEquals(0, cfg().getLong("timer.seconds"));
        assertEquals(10.5, cfg().getDouble("center.world.x"));
        assertFalse(cfg().contains("center.world_nether.x"));
    }

    @Test void stopFreesThePlayers() {
        run("Alex /lb start", "tick 40", "Alex /lb stop");
        assertEquals("Alex: " + PREFIX + "§cChallenge gestoppt. §7Endzeit: §e00:00:02§7. Du kannst dich wieder frei bewegen.", last());
        assertFalse(cfg().getBoolean("active"));
        // 40 ticks are 2 seconds, and the stop saves that time.
        assertEquals(2, cfg().getLong("timer.seconds"));
        // After stop a move far outside the old border is not pulled back.
        run("move Alex 50 64 50");
        at(50, 50);
    }

    @Test void statusAndHelp() {
        run("lb status");
        assertEquals("console: " + PREFIX + "§7Nicht aktiv. Starte mit §e/lb start§7.", last());
        run("Alex /lb start", "level Alex 2", "tick 20", "Alex /lb");
        // Level 2 gives 2 × 2 + 1 = 5, and 20 ticks give one second.
        assertEquals("Alex: " + PREFIX + "§aAktiv §7– Grenze: §e5 × 5 §7Blöcke, Zeit: §e00:00:01§7.", last());
        // A subcommand the plugin does not know prints the usage line.
        run("galsaria foo");
        assertEquals("console: " + PREFIX + "§e/lb start §7| §e/lb stop §7| §e/lb status", last());
    }

    @Test void borderFollowsTheHighestLevelOnline() {
        // Alex 5 and Bob 3 give 11; Alex 1 and Bob 3 give 7; with Bob gone, Alex's level 1 gives
        // 3.
        run("join Bob", "Alex /lb start", "level Alex 5", "level Bob 3", "lb status");
        assertTrue(last().contains("11 × 11"));
        run("level Alex 1", "lb status");
        assertTrue(last().contains("7 × 7"));
        run("quit Bob", "lb status");
        assertTrue(last().contains("3 × 3"));
        // The spot 1.5 lies inside the 3 × 3 border of level 1, which spans -1..2.
        alex().move(new Location(s.worlds.get(0), 1.5, 70, 1.5, 90, 10));
        // Shrinking to level 0 while riding must, within a second, take Alex off the vehicle and
        // pull X and Z to 0.7 while keeping height 70, yaw and pitch.
        run("ride Alex", "level Alex 0", "tick 20");
        at(0.7, 0.7);
        Location l = alex().getLocation();
        assertEquals(70, l.getY());
        assertEquals(90, l.getYaw());
        assertEquals(10, l.getPitch());
        assertFalse(alex().isInsideVehicle());
    }

    @Test void walkingAndTeleportsAreClamped() {
        run("Alex /lb start", "level Alex 2", "move Alex 10 64 0");
        // The level 2 border spans -2..3 around 0.5, so walking to x 10 stops at 3 - 0.3 = 2.7.
        at(2.7, 0);
        run("tp Alex world 0 64 -10");
        // A teleport within the same world is held too: z -10 stops at -2 + 0.3 = -1.7.
        at(0, -1.7);
    }

    @Test void wallsWithinTenBlocks() {
        run("Alex /lb start", "level Alex 2", "tick 20");
        // With the border on -2..3 and Alex at its centre, all four walls are within ten blocks
        // and are drawn at their edges.
        assertEquals("Alex was sent 72 particles, x -2.0 to 3.0, z -2.0 to 3.0", last());
        run("level Alex 20", "move Alex 15 64 0", "tick 5");
        // At level 20 the walls lie at -20 and 21; from x 15 only the east wall, 6 blocks off, is
        // near, and it is drawn only for z within 10 of Alex.
        assertEquals("Alex was sent 63 particles, x 21.0 to 21.0, z -10.0 to 10.0", last());
    }

    @Test void timer() throws Exception {
        run("tick 40", "Alex /lb start", "tick 20");
        // Ticks before the start don't count, and one second of ticks gives exactly one action
        // bar.
        assertEquals(1, s.log.stream().filter(l -> l.contains("action bar")).count());
        assertTrue(s.log.contains("Alex (action bar): §6Zeit: §e00:00:01  §7|  §cGrenze: §f1 × 1"));
        run("quit Alex", "tick 40", "lb status");
        // With nobody online the timer stays at 1 second.
        assertTrue(last().contains("Zeit: §e00:00:01§7."));
        run("join Alex", "tick 580");
        // The 580 ticks add 29 seconds, 30 in all, and that count is on disk.
        assertEquals(30, cfg().getLong("timer.seconds"));
        restart("active: true\ntimer:\n  seconds: 90060\n");
        run("tick 20");
        // 90060 seconds plus one second is 90061 = 1 day, 1 hour, 1 minute and 1 second.
        assertTrue(s.log.contains("Alex (action bar): §6Zeit: §e1 Tag 01:01:01  §7|  §cGrenze: §f1 × 1"));
        restart("active: true\ntimer:\n  seconds: 172800\n");
        run("lb status");
        // 172800 seconds are exactly 2 days, shown with the plural word and no ticks needed.
        assertTrue(last().contains("Zeit: §e2 Tage 00:00:00§7."));
    }

    @Test void newDimensionCenteredOnFirstEntry() {
        run("tp Alex world_nether 7 64 7", "Alex /lb start");
        // Starting in the nether sets no overworld centre at once.
        assertFalse(cfg().contains("center.world.x"));
        run("tick 20");
        // After a second of ticks the overworld has the centre 0.5, though Alex stayed in the
        // nether.
        assertEquals(0.5, cfg().getDouble("center.world.x"));
        assertFalse(cfg().contains("center.world_the_end.x"));
        run("tp Alex world_the_end 20 64 -3");
        assertEquals("Alex: " + PREFIX + "§7Neue Dimension! Die Grenze startet hier, wo du gerade stehst.", last());
        run("tp Alex world 0 64 0", "tp Alex world_the_end 5 64 5");
        assertEquals("Alex is at world_the_end 5.0 64.0 5.0", last());
        // Entering the end again keeps the centre from the first entry (block -3 gives -2.5), and
        // the teleport to 5, 5 across worlds is not pulled back.
        assertEquals(-2.5, cfg().getDouble("center.world_the_end.z"));
    }

    @Test void restartKeepsTheChallenge() throws Exception {
        s.worlds.add(new World("my.world", World.Environment.NETHER));
        run("Alex /lb start", "tick 40", "tp Alex my.world 3 64 3");
        // The dot in the world name becomes an underscore in the config key, since dots separate
        // config sections.
        assertEquals(3.5, cfg().getDouble("center.my_world.x"));
        restart(null);
        assertFalse(s.log.contains("border reset: world"));
        run("tick 1");
        // After the reload the vanilla world borders are reset only on the first tick, not during
        // enable.
        assertTrue(s.log.contains("border reset: world"));
        run("lb status", "move Alex 20 64 20");
        // The status line is second to last because the move logs its position after it; the 2
        // seconds survive the restart.
        assertTrue(s.log.get(s.log.size() - 2).contains("Zeit: §e00:00:02§7."));
        // The my.world centre 3.5 survives as well, so the move to 20, 20 stops at 3.7.
        at(3.7, 3.7);
    }
}

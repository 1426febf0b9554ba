// Stand-in for the Paper server: worlds, players, plugins from plugins/, scheduler, events, commands and a console.
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    record Handler(EventPriority priority, Listener listener, Method method) {}

    public final List<World> worlds = new ArrayList<>(List.of(new World("world", World.Environment.NORMAL),
        new World("world_nether", World.Environment.NETHER), new World("world_the_end", World.Environment.THE_END)));
    public final Map<String, Player> players = new LinkedHashMap<>();
    /** What players and the console were shown and what changed; the console prints and clears it. */
    public final List<String> log = new ArrayList<>();
    private final File dir;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    /**
     * Keyed by the Runnable, so scheduling the same instance again replaces its earlier entry,
     * unlike Bukkit, which would run both.
     */
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>(); // next tick, period
    private long now;

    public Server(File dir) { this.dir = dir; Bukkit.server = this; }

    public static void main(String[] args) throws Exception {
        Server s = new Server(new File("."));
        for (File j : Objects.requireNonNullElse(new File("plugins").listFiles((d, n) -> n.endsWith(".jar")), new File[0]))
            s.load(new URLClassLoader(new URL[]{j.toURI().toURL()}, Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String l = ""; l != null && !l.trim().equals("stop"); l = in.readLine()) {
            try { s.run(l); } catch (RuntimeException e) { s.log.add("Error: " + e); }
            s.log.forEach(System.out::println);
            s.log.clear();
        }
        s.disable();
    }

    /** Loads a plugin as a server does: plugin.yml, main class, data folder, commands, then onEnable. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin p = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        p.dataFolder = new File(dir, "plugins/" + yml.get("name"));
        ((Map<String, Map<String, List<String>>>) yml.get("commands")).forEach((name, c) -> {
            p.commands.put(name, new PluginCommand());
            commands.put(name, p.commands.get(name));
            for (String alias : c.getOrDefault("aliases", List.of())) commands.put(alias, p.commands.get(name));
        });
        plugins.add(p);
        p.onEnable();
    }

    public void disable() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear(); commands.clear(); handlers.clear(); tasks.clear();
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Finds only public methods, unlike Bukkit, which also registers the listener's own
        // non-public handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null) handlers.add(new Handler(h.priority(), listener, m));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Calls the handlers of exactly this event's class, in priority order. */
    public <E> E call(E event) {
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0] == event.getClass()) try { h.method.invoke(h.listener, event); }
            catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        }
        return event;
    }

    public void runTask(JavaPlugin plugin, Runnable task) { runTaskTimer(plugin, task, 1, 0); }
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[]{now + Math.max(1, delay), period});
    }

    /** Runs one console line (see the README). */
    public void run(String line) {
        String[] w = line.trim().split(" +");
        Player p = players.get(w.length > 1 ? w[1] : "");
        switch (w[0]) {
            case "" -> {}
            case "join" -> players.put(w[1], new Player(w[1], worlds.get(0).getSpawnLocation()));
            case "quit" -> players.remove(w[1]);
            case "level" -> p.level = Integer.parseInt(w[2]);
            case "ride" -> p.vehicle = true;
            case "move" -> p.move(at(p.getWorld(), p, w, 2));
            case "tp" -> p.teleport(at(worlds.stream().filter(x -> x.getName().equals(w[2])).findFirst().get(), p, w, 3));
            case "tick" -> {
                players.values().forEach(Player::clearParticles);
                for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                    now++;
                    for (Map.Entry<Runnable, long[]> t : new ArrayList<>(tasks.entrySet())) {
                        long[] v = t.getValue();
                        if (v[0] != now) continue;
                        if (v[1] > 0) v[0] += v[1]; else tasks.remove(t.getKey());
                        t.getKey().run();
                    }
                }
                players.values().forEach(Player::reportParticles);
            }
            default -> {
                boolean typed = players.containsKey(w[0]); // NAME /command
                CommandSender s = typed ? players.get(w[0]) : m -> log.add("console: " + m);
                String[] a = (typed ? line.substring(line.indexOf('/') + 1) : line).trim().split(" +");
                PluginCommand c = commands.get(a[0].toLowerCase());
                // The executor's result is ignored, unlike Bukkit, which shows the command's usage
                // when it returns false.
                if (c == null) s.sendMessage("Unknown command");
                else c.executor.onCommand(s, c, a[0], Arrays.copyOfRange(a, 1, a.length));
            }
        }
    }

    private static Location at(World world, Player p, String[] w, int i) {
        Location l = p.getLocation();
        return new Location(world, Double.parseDouble(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]), l.getYaw(), l.getPitch());
    }
}

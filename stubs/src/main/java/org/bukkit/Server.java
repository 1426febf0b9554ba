// Stand-in for the Paper server: worlds, players, plugins from plugins/, scheduler, events, commands and a console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    record Handler(EventPriority priority, Listener listener, Method method) {}

    public final List<World> worlds = new ArrayList<>(List.of(new World("world", World.Environment.NORMAL),
        new World("world_nether", World.Environment.NETHER), new World("world_the_end", World.Environment.THE_END)));
    public final Map<String, Player> players = new LinkedHashMap<>();
    /** What players and the console were shown, and what changed; the console prints and clears it. */
    public final List<String> log = new ArrayList<>();
    private final File dir;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>(); // next tick, period
    private final CommandSender console = m -> log.add("console: " + m);
    private long now;

    public Server(File dir) { this.dir = dir; Bukkit.server = this; }

    public static void main(String[] args) throws Exception {
        Server s = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((d, n) -> n.endsWith(".jar"));
        for (File j : jars == null ? new File[0] : jars)
            s.load(new URLClassLoader(new URL[]{j.toURI().toURL()}, Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String l = ""; l != null && !l.trim().equals("stop"); l = in.readLine()) {
            try { s.run(l); } catch (RuntimeException e) { s.log.add("Error: " + e); }
            s.log.forEach(System.out::println);
            s.log.clear();
        }
        s.disable();
        s.log.forEach(System.out::println);
    }

    /** Loads a plugin as a server does: plugin.yml, main class, data folder, commands, then onEnable. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin p = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        p.dataFolder = new File(dir, "plugins/" + yml.get("name"));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, c) -> {
            PluginCommand cmd = new PluginCommand();
            p.commands.put(name, cmd);
            commands.put(name, cmd);
            for (Object alias : (List<?>) c.getOrDefault("aliases", List.of())) commands.put(alias.toString(), cmd);
        });
        plugins.add(p);
        p.onEnable();
    }

    public void disable() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear(); commands.clear(); handlers.clear(); tasks.clear();
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null) handlers.add(new Handler(h.priority(), listener, m));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Calls the handlers of exactly this event's class, in priority order. */
    public <E> E call(E event) {
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0] != event.getClass()) continue;
            try { h.method.invoke(h.listener, event); }
            catch (InvocationTargetException e) { throw new RuntimeException(e.getCause()); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
        return event;
    }

    public void runTask(JavaPlugin plugin, Runnable task) { runTaskTimer(plugin, task, 1, 0); }
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(task, new long[]{now + Math.max(1, delay), period});
    }

    public void tick(int n) {
        for (Player p : players.values()) { p.particleX = new DoubleSummaryStatistics(); p.particleZ = new DoubleSummaryStatistics(); }
        for (int i = 0; i < n; i++) {
            now++;
            for (Map.Entry<Runnable, long[]> t : new ArrayList<>(tasks.entrySet())) {
                long[] v = t.getValue();
                if (v[0] != now) continue;
                if (v[1] > 0) v[0] += v[1]; else tasks.remove(t.getKey());
                t.getKey().run();
            }
        }
        for (Player p : players.values()) if (p.particleX.getCount() > 0) log.add(p.name + " was sent "
            + p.particleX.getCount() + " particles, x " + p.particleX.getMin() + " to " + p.particleX.getMax()
            + ", z " + p.particleZ.getMin() + " to " + p.particleZ.getMax());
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
            case "tick" -> tick(Integer.parseInt(w[1]));
            case "move" -> p.move(at(p.getWorld(), p, w, 2));
            case "tp" -> p.teleport(at(worlds.stream().filter(x -> x.getName().equals(w[2])).findFirst().orElseThrow(), p, w, 3));
            default -> {
                if (players.containsKey(w[0]) && w[1].startsWith("/")) command(players.get(w[0]), line.substring(line.indexOf('/') + 1));
                else command(console, line);
            }
        }
    }

    private static Location at(World world, Player p, String[] w, int i) {
        Location l = p.getLocation();
        return new Location(world, Double.parseDouble(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]), l.getYaw(), l.getPitch());
    }

    private void command(CommandSender sender, String line) {
        String[] w = line.trim().split(" +");
        PluginCommand c = commands.get(w[0].toLowerCase());
        if (c == null) sender.sendMessage("Unknown command");
        else c.executor.onCommand(sender, c, w[0], Arrays.copyOfRange(w, 1, w.length));
    }
}

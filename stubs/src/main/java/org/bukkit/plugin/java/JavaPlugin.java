// Stand-in for Bukkit's JavaPlugin: the server gives it its data folder and commands before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    public File dataFolder;
    public final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    public void onEnable() {}
    public void onDisable() {}
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public void saveConfig() { getConfig().save(); }

    public FileConfiguration getConfig() {
        // Skips the defaults from the jar's own config.yml that Bukkit's getConfig applies.
        if (config == null) config = new FileConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }
}

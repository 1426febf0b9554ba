// Stand-in for Bukkit's FileConfiguration: a YAML file of nested sections, a dotted path a section each.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.yaml.snakeyaml.*;

public class FileConfiguration {
    private final File file;
    private Map<String, Object> root;

    public FileConfiguration(File file) {
        this.file = file;
        try { root = file.isFile() ? new Yaml().load(Files.readString(file.toPath())) : null; }
        catch (IOException e) { throw new UncheckedIOException(e); }
        if (root == null) root = new LinkedHashMap<>();
    }

    public void save() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try { Files.writeString(file.toPath(), new Yaml(o).dump(root)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private Object get(String path) {
        Object o = root;
        for (String k : path.split("\\.")) o = o instanceof Map<?, ?> m ? m.get(k) : null;
        return o;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean getBoolean(String path) { return Boolean.TRUE.equals(get(path)); }
    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }

    /** Sets a value, making the sections on its path; null removes it with all below it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] k = path.split("\\.");
        Map<String, Object> m = root;
        for (int i = 0; i < k.length - 1; i++) {
            // Even when value is null, missing sections on the path are created, unlike Bukkit,
            // which leaves a missing path untouched.
            if (!(m.get(k[i]) instanceof Map)) m.put(k[i], new LinkedHashMap<>());
            m = (Map<String, Object>) m.get(k[i]);
        }
        if (value == null) m.remove(k[k.length - 1]); else m.put(k[k.length - 1], value);
    }
}

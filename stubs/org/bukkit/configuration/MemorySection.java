// Stand-in for the Paper server API: a configuration section held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here, whereas Bukkit rejects setting an empty
        // path with an exception.
        String[] keys = path.split("\\.");
        MemorySection holder = holder(keys, value != null);
        if (holder == null) {
            return;
        }
        String key = keys[keys.length - 1];
        if (value == null) {
            holder.map.remove(key);
        } else {
            holder.map.put(key, value);
        }
    }

    /** The values as plain nested maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return copy;
    }

    /**
     * An empty path looks up the key "" here and gives null, whereas Bukkit's MemorySection
     * returns the section itself.
     */
    private Object get(String path) {
        String[] keys = path.split("\\.");
        MemorySection holder = holder(keys, false);
        return holder == null ? null : holder.map.get(keys[keys.length - 1]);
    }

    private MemorySection holder(String[] keys, boolean create) {
        MemorySection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = section.map.get(keys[i]);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection();
                section.map.put(keys[i], next);
            }
            section = (MemorySection) next;
        }
        return section;
    }
}

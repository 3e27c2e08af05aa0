// Stand-in for the Paper server API: a configuration kept as YAML (SnakeYAML, block style).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public final class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            config.load(reader);
        } catch (NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | RuntimeException exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    private void load(Reader reader) {
        Object root = yaml().load(reader);
        if (root instanceof Map<?, ?> map) {
            fill(this, map);
        } else if (root != null) {
            // Bukkit throws InvalidConfigurationException with this message; this stub throws
            // IllegalArgumentException, which loadConfiguration still catches and logs.
            throw new IllegalArgumentException("Top level is not a Map.");
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }
}

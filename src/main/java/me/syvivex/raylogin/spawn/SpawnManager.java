/*
 * Keeps one spawn location per spawn type in memory, loaded from the plugin config under
 * spawns.<key> and written back when one is set. A type with no readable section simply has no
 * spawn.
 */
package me.syvivex.raylogin.spawn;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import me.syvivex.raylogin.RayLoginPlugin;
import me.syvivex.raylogin.util.LocationSerializer;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

public final class SpawnManager {
    private final RayLoginPlugin plugin;
    private final Map<SpawnType, Location> spawns = new EnumMap<>(SpawnType.class);

    public SpawnManager(RayLoginPlugin plugin) {
        this.plugin = plugin;
        // Spawns load during construction, so the plugin config is read at that point.
        reload();
    }

    public void reload() {
        spawns.clear();
        for (SpawnType type : SpawnType.values()) {
            ConfigurationSection section = plugin.getConfig().getConfigurationSection("spawns." + type.key());
            LocationSerializer.deserialize(section).ifPresent(location -> spawns.put(type, location));
        }
    }

    public Optional<Location> getSpawn(SpawnType type) {
        Location location = spawns.get(type);
        // A copy is returned, so changes to it leave the stored location as it was.
        return location == null ? Optional.empty() : Optional.of(location.clone());
    }

    public void setSpawn(SpawnType type, Location location) {
        spawns.put(type, location.clone());
        // Clearing the path first drops old keys before the new section is written, and the config
        // is saved to disk on every call.
        plugin.getConfig().set("spawns." + type.key(), null);
        ConfigurationSection section = plugin.getConfig().createSection("spawns." + type.key());
        LocationSerializer.serialize(section, location);
        plugin.saveConfig();
    }
}

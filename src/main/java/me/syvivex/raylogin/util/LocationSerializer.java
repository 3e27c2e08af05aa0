/*
 * Writes a Location into a configuration section as world name, coordinates, yaw and pitch, and
 * reads it back, giving empty when the section or the named world is missing.
 */
package me.syvivex.raylogin.util;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public final class LocationSerializer {

    private LocationSerializer() {
    }

    public static void serialize(ConfigurationSection section, Location location) {
        section.set("world", location.getWorld().getName());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        section.set("yaw", location.getYaw());
        section.set("pitch", location.getPitch());
    }

    public static Optional<Location> deserialize(ConfigurationSection section) {
        if (section == null) {
            return Optional.empty();
        }
        // An unloaded or renamed world makes the whole result empty rather than a Location with a
        // null world.
        World world = Bukkit.getWorld(section.getString("world", ""));
        if (world == null) {
            return Optional.empty();
        }
        // Missing coordinates read as 0; yaw and pitch come back as doubles and are narrowed to
        // float.
        return Optional.of(new Location(world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch")));
    }
}

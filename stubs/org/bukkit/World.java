// Stand-in for the Paper server API: a world.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface World {
    String getName();

    void spawnParticle(Particle particle, Location location, int count,
            double offsetX, double offsetY, double offsetZ, double extra);

    Entity spawnEntity(Location location, EntityType type);
}

// Stand-in for the Paper server API: entity kinds.
package org.bukkit.entity;

public enum EntityType {
    FIREWORK_ROCKET
}

// Stand-in for the Paper server API: particle kinds.
package org.bukkit;

public enum Particle {
    SMOKE,
    TOTEM_OF_UNDYING
}

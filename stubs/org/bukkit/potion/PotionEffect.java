// Stand-in for the Paper server API: a potion effect given to a player (only its type is kept).
package org.bukkit.potion;

public final class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        // Drops duration, amplifier, flags.
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}

// Stand-in for the Paper server API: potion effect kinds.
package org.bukkit.potion;

public final class PotionEffectType {
    /**
     * Only two types here.
     */
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

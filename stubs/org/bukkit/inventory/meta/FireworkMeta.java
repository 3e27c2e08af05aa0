// Stand-in for the Paper server API: a firework's effects and power.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta {
    void addEffect(FireworkEffect effect);

    void setPower(int power);
}

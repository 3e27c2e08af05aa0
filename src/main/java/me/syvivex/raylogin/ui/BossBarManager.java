/*
 * Keeps one Adventure boss bar per player UUID in a concurrent map, reusing and restyling it on
 * each show and dropping it on hide.
 */
package me.syvivex.raylogin.ui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class BossBarManager {

    private final Map<UUID, BossBar> activeBars = new ConcurrentHashMap<>();

    public void show(Player player, Component title, float progress, BossBar.Color color) {
        // computeIfAbsent builds the bar only on first show; later calls restyle the bar already
        // shown instead of building a new one.
        BossBar bossBar = activeBars.computeIfAbsent(player.getUniqueId(), ignored ->
            BossBar.bossBar(title, progress, color, BossBar.Overlay.PROGRESS));
        bossBar.name(title);
        bossBar.progress(progress);
        bossBar.color(color);
        player.showBossBar(bossBar);
    }

    public void hide(Player player) {
        BossBar bossBar = activeBars.remove(player.getUniqueId());
        // Calling hide for a player with no bar does nothing.
        if (bossBar != null) {
            player.hideBossBar(bossBar);
        }
    }

    public void clearAll(Iterable<? extends Player> players) {
        for (Player player : players) {
            hide(player);
        }
    }
}

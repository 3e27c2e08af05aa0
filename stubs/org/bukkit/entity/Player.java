// Stand-in for the Paper server API: an online player.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface Player extends Entity, CommandSender {
    boolean isOnline();

    InetSocketAddress getAddress();

    void kick(Component message);

    CompletableFuture<Boolean> teleportAsync(Location location);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    boolean performCommand(String command);
}

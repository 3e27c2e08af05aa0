/*
 * Reads messages.yml from the plugin's data folder and turns its entries into Adventure components
 * through MiniMessage, after swapping in named placeholders.
 */
package me.syvivex.raylogin.config;

import java.io.File;
import java.util.List;
import java.util.Map;

import me.syvivex.raylogin.RayLoginPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class MessageManager {

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final FileConfiguration messages;

    public MessageManager(RayLoginPlugin plugin) {
        // The file is read only here, so edits need a new MessageManager; a missing file gives an
        // empty configuration, and every lookup then falls back to its path.
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        sender.sendMessage(component(path, placeholders));
    }

    public Component component(String path) {
        return component(path, Map.of());
    }

    public Component component(String path, Map<String, String> placeholders) {
        return miniMessage.deserialize(text(path, placeholders));
    }

    public String text(String path, Map<String, String> placeholders) {
        // A missing key yields the key itself, so an unknown path shows up as literal text rather
        // than failing.
        String text = messages.getString(path, path);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            // Placeholders are plain text swaps made before MiniMessage parses the result, e.g.
            // {time: 30} turns "Wait <time>s" into "Wait 30s"; tags inside a value are parsed too.
            text = text.replace("<" + placeholder.getKey() + ">", placeholder.getValue());
        }
        return text;
    }

    public List<Component> componentList(String path) {
        // Unlike text, there is no fallback here: a missing path gives an empty list.
        return messages.getStringList(path).stream().map(miniMessage::deserialize).toList();
    }
}

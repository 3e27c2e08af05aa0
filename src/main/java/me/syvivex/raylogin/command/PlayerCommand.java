/*
 * Base for the plugin's player-only commands: the final onCommand answers any non-player sender
 * with the admin.player-only message and hands players to the subclass's execute.
 */
package me.syvivex.raylogin.command;

import me.syvivex.raylogin.RayLoginPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

abstract class PlayerCommand implements CommandExecutor {

    protected final RayLoginPlugin plugin;

    PlayerCommand(RayLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "admin.player-only");
            // Returning true here keeps Bukkit from also printing the usage to the console.
            return true;
        }
        // The subclass's result goes straight back to Bukkit, where false prints the usage.
        return execute(player, args);
    }

    protected abstract boolean execute(Player player, String[] args);
}

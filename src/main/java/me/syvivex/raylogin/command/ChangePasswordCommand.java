/*
 * Passes exactly two arguments, in order, to the auth manager's changePassword; any other count
 * returns false, so Bukkit shows the command's usage.
 */
package me.syvivex.raylogin.command;

import me.syvivex.raylogin.RayLoginPlugin;

import org.bukkit.entity.Player;

public final class ChangePasswordCommand extends PlayerCommand {

    public ChangePasswordCommand(RayLoginPlugin plugin) {
        super(plugin);
    }

    @Override
    protected boolean execute(Player player, String[] args) {
        if (args.length != 2) {
            return false;
        }
        plugin.authManager().changePassword(player, args[0], args[1]);
        return true;
    }
}

/*
 * Passes exactly one argument to the auth manager's attemptTempLogin; any other count returns
 * false, so Bukkit shows the usage.
 */
package me.syvivex.raylogin.command;

import me.syvivex.raylogin.RayLoginPlugin;

import org.bukkit.entity.Player;

public final class TempLoginCommand extends PlayerCommand {

    public TempLoginCommand(RayLoginPlugin plugin) {
        super(plugin);
    }

    @Override
    protected boolean execute(Player player, String[] args) {
        if (args.length != 1) {
            return false;
        }
        plugin.authManager().attemptTempLogin(player, args[0]);
        return true;
    }
}

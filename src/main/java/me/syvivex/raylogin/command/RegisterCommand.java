/*
 * Sends one or two arguments to attemptRegister, with null as the second when only one is given;
 * zero or more than two return false.
 */
package me.syvivex.raylogin.command;

import me.syvivex.raylogin.RayLoginPlugin;

import org.bukkit.entity.Player;

public final class RegisterCommand extends PlayerCommand {

    public RegisterCommand(RayLoginPlugin plugin) {
        super(plugin);
    }

    @Override
    protected boolean execute(Player player, String[] args) {
        if (args.length < 1 || args.length > 2) {
            return false;
        }
        plugin.authManager().attemptRegister(player, args[0], args.length == 2 ? args[1] : null);
        return true;
    }
}

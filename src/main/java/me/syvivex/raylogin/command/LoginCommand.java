/*
 * Two player commands: the outer one passes its single argument to the auth manager's
 * attemptLogin, and the nested one takes no arguments and calls confirmLogin.
 */
package me.syvivex.raylogin.command;

import me.syvivex.raylogin.RayLoginPlugin;

import org.bukkit.entity.Player;

public final class LoginCommand extends PlayerCommand {

    public LoginCommand(RayLoginPlugin plugin) {
        super(plugin);
    }

    @Override
    protected boolean execute(Player player, String[] args) {
        if (args.length != 1) {
            return false;
        }
        plugin.authManager().attemptLogin(player, args[0]);
        return true;
    }

    /**
     * Any extra word makes it return false, so Bukkit prints the usage instead of confirming the
     * login.
     */
    public static final class ConfirmSubcommand extends PlayerCommand {

        public ConfirmSubcommand(RayLoginPlugin plugin) {
            super(plugin);
        }

        @Override
        protected boolean execute(Player player, String[] args) {
            if (args.length != 0) {
                return false;
            }
            plugin.authManager().confirmLogin(player);
            return true;
        }
    }
}

/*
 * Routes join and quit to the auth manager and, while a player is pending authentication, holds
 * them back. It cancels moves beyond a radius around their anchor, teleports their state does not
 * allow, commands outside the auth and allowed lists, and all chat.
 */
package me.syvivex.raylogin.listener;

import java.util.Set;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.syvivex.raylogin.RayLoginPlugin;
import me.syvivex.raylogin.auth.AuthManager;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class AuthListener implements Listener {

    /**
     * Matched against the lower-cased typed label, so a namespaced form such as raylogin:login is
     * not in the set and is blocked.
     */
    private static final Set<String> AUTH_COMMANDS = Set.of("login", "register", "loginconfirm", "changepassword", "templogin");

    private final RayLoginPlugin plugin;

    public AuthListener(RayLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.authManager().handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.authManager().cleanup(event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        AuthManager authManager = plugin.authManager();
        // With freezePlayer off in settings, moves are never cancelled.
        if (!plugin.settings().freezePlayer || !authManager.isPendingAuth(event.getPlayer())) {
            return;
        }
        Location anchor = authManager.getState(event.getPlayer()).anchorLocation();
        // Without an anchor the player moves freely; with a radius of 3, a move ending 3.5 blocks
        // from the anchor is cancelled, one ending 3 blocks away is not.
        if (anchor != null && anchor.distance(event.getTo()) > plugin.settings().movementRadius) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        AuthManager authManager = plugin.authManager();
        if (authManager.isPendingAuth(event.getPlayer()) && !authManager.getState(event.getPlayer()).canTeleportNow()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!plugin.authManager().isPendingAuth(player)) {
            return;
        }
        // Drops the slash and keeps the first word, so "/Login secret" gives "login".
        String label = event.getMessage().substring(1).split(" ", 2)[0].toLowerCase();
        if (AUTH_COMMANDS.contains(label) || plugin.settings().allowedCommands.contains(label)) {
            return;
        }
        event.setCancelled(true);
        // A blocked command re-sends the auth prompts instead of an error.
        plugin.authManager().refreshPrompts(player);
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        if (plugin.authManager().isPendingAuth(event.getPlayer())) {
            event.setCancelled(true);
        }
    }
}

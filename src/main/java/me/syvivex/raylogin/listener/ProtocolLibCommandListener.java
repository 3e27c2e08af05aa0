/*
 * Catches incoming command packets before the server handles them and, for the login-related
 * commands, cancels the packet and replays the same command text as the player on the main thread.
 * Any other command is left alone and reaches the server as usual.
 */
package me.syvivex.raylogin.listener;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import me.syvivex.raylogin.RayLoginPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ProtocolLibCommandListener extends PacketAdapter {
    private final RayLoginPlugin plugin;

    public ProtocolLibCommandListener(RayLoginPlugin plugin) {
        super(plugin, ListenerPriority.NORMAL, PacketType.Play.Client.CHAT_COMMAND);
        this.plugin = plugin;
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
        Player player = event.getPlayer();
        String command;
        try {
            // The first string field holds the command text; if it cannot be read, the packet is
            // left untouched.
            command = event.getPacket().getStrings().read(0);
        } catch (RuntimeException exception) {
            return;
        }
        if (command == null) return;

        String lower = command.toLowerCase();
        // Prefixes end in a space, so these commands match only with arguments, while loginconfirm
        // must match exactly.
        if (!(lower.startsWith("login ") || lower.startsWith("register ") || lower.startsWith("changepassword ") || lower.startsWith("templogin ") || lower.equals("loginconfirm"))) {
            return;
        }

        event.setCancelled(true);
        // The packet arrives off the main thread, so the command is scheduled there and skipped if
        // the player has left meanwhile.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.performCommand(command);
            }
        });
    }
}

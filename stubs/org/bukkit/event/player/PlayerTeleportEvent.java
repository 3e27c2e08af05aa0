// Stand-in for the Paper server API: a player is teleported.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class PlayerTeleportEvent extends PlayerMoveEvent {

    public PlayerTeleportEvent(Player player, Location to) {
        super(player, to);
    }
}

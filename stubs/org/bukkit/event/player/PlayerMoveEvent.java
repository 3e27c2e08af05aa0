// Stand-in for the Paper server API: a player moves.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Keeps only the destination; Paper's event also holds the origin.
 */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private final Location to;
    private boolean cancelled;

    public PlayerMoveEvent(Player player, Location to) {
        super(player);
        this.to = to;
    }

    public Location getTo() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}

// Stand-in for the Paper server API: a player typed a command line (with its slash).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    /**
     * Message is fixed; real Paper offers setMessage.
     */
    private final String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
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

// Stand-in for the Paper server API: holds @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}

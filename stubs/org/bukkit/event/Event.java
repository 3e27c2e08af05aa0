// Stand-in for the Paper server API: something that happened on the server.
package org.bukkit.event;

/**
 * Bukkit's Event also requires getHandlers; this one declares nothing.
 */
public abstract class Event {
}

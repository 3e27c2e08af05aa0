// Stand-in for the Paper server API: a player who may be offline (ProtocolLib's PacketEvent refers to it).
package org.bukkit;

public interface OfflinePlayer {
}

// Stand-in for the Paper server API: a plugin, as ProtocolLib sees it (it calls only getName).
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}

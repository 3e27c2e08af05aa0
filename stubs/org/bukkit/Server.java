// Stand-in for the Paper server API: the server a plugin runs in.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getVersion();

    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ConsoleCommandSender getConsoleSender();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    World getWorld(String name);

    Logger getLogger();

    PluginCommand getPluginCommand(String name);
}

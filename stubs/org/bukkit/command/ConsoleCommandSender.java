// Stand-in for the Paper server API: the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}

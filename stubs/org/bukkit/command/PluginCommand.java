// Stand-in for the Paper server API: a command declared in plugin.yml.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Unlike Bukkit, permission and enabled checks are skipped, and an unset executor fails
        // instead of using the plugin.
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(Component.text(line));
            }
        }
        return success;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }
}

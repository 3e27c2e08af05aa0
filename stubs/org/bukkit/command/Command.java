// Stand-in for the Paper server API: a command.
package org.bukkit.command;

public abstract class Command {
    protected String usageMessage;

    protected Command(String name) {
        this.usageMessage = "/" + name;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }
}

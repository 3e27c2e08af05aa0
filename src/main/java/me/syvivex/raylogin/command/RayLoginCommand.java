/*
 * Handles the admin command and its tab completion. The sender must have the admin permission
 * before any subcommand runs. Lookups by name go through the repository's futures, and any reply
 * that follows one is sent back through the Bukkit scheduler's runTask, which runs it on the main
 * server thread. Returning false from onCommand makes Bukkit show the command's usage text.
 */
package me.syvivex.raylogin.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.syvivex.raylogin.RayLoginPlugin;
import me.syvivex.raylogin.spawn.SpawnType;
import me.syvivex.raylogin.storage.AccountRecord;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class RayLoginCommand implements CommandExecutor, TabCompleter {

    private final RayLoginPlugin plugin;

    public RayLoginCommand(RayLoginPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check comes first, so even help and tab-free misuse get only the no-permission
        // message without it.
        if (!sender.hasPermission("raylogin.admin")) {
            plugin.messages().send(sender, "admin.no-permission");
            return true;
        }

        // Matches help in any letter case, and also handles a bare command with no arguments.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // The confirmation is sent right after reloadPlugin returns.
                plugin.reloadPlugin();
                plugin.messages().send(sender, "admin.reloaded");
                return true;
            }
            case "info" -> {
                if (args.length != 2) {
                    return false;
                }
                // The callback runs on whatever thread completes the lookup, so the reply is
                // passed to runTask before any messages are sent. A missing account is passed as
                // null.
                plugin.repository().findByUsername(args[1]).thenAccept(optional ->
                        Bukkit.getScheduler().runTask(plugin, () -> sendInfo(sender, args[1], optional.orElse(null))));
                return true;
            }
            case "changepass" -> {
                if (args.length != 3) {
                    return false;
                }
                // The new password is hashed inside the lookup callback, not on the main thread.
                // The success message is only scheduled once updatePassword's future completes.
                plugin.repository().findByUsername(args[1]).thenAccept(optional -> {
                    if (optional.isEmpty()) {
                        Bukkit.getScheduler().runTask(plugin, () -> plugin.messages().send(sender, "admin.unknown-player"));
                        return;
                    }
                    plugin.repository().updatePassword(optional.get().uuid(), plugin.passwordHasher().hash(args[2]))
                            .thenRun(() -> Bukkit.getScheduler().runTask(plugin, () ->
                                    plugin.messages().send(sender, "admin.changepass-success", Map.of("player", optional.get().username()))));
                });
                return true;
            }
            case "forcelogin" -> {
                if (args.length != 2) {
                    return false;
                }
                // Only online players can be force-logged in; getPlayerExact needs the full name
                // and returns null otherwise.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    plugin.messages().send(sender, "admin.unknown-player");
                    return true;
                }
                plugin.authManager().forceAuthenticate(target);
                plugin.messages().send(sender, "admin.forcelogin-success", Map.of("player", target.getName()));
                return true;
            }
            case "suspicious" -> {
                if (args.length != 2) {
                    return false;
                }
                // The argument is passed as given to each security manager query, whether it is a
                // player name or an IP.
                String target = args[1];
                plugin.messages().send(sender, "admin.suspicious-header", Map.of("target", target));
                plugin.messages().send(sender, "admin.suspicious-line-1", Map.of("ipfails", Integer.toString(plugin.securityManager().recentIpFailures(target))));
                plugin.messages().send(sender, "admin.suspicious-line-2", Map.of("playerfails", Integer.toString(plugin.securityManager().recentPlayerFailures(target))));
                plugin.messages().send(sender, "admin.suspicious-line-3", Map.of("cooldown", Long.toString(plugin.securityManager().cooldownRemainingSeconds(target))));
                return true;
            }
            case "emergencypass" -> {
                if (args.length != 2) {
                    return false;
                }
                // The whole callback runs on the main thread. The code is shown to the admin along
                // with the configured expiry, and it is also sent to the player if they are
                // online, since getPlayer by UUID returns null for offline players.
                plugin.repository().findByUsername(args[1]).thenAccept(optional -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (optional.isEmpty()) {
                        plugin.messages().send(sender, "admin.unknown-player");
                        return;
                    }
                    AccountRecord account = optional.get();
                    String code = plugin.emergencyCodeManager().generate(account.uuid());
                    plugin.messages().send(sender, "admin.emergency-created-admin", Map.of(
                            "player", account.username(),
                            "code", code,
                            "seconds", Integer.toString(plugin.settings().emergencyCodeExpirySeconds)
                    ));
                    Player target = Bukkit.getPlayer(account.uuid());
                    if (target != null) {
                        plugin.messages().send(target, "auth.temp-code-created-player", Map.of("code", code));
                    }
                }));
                return true;
            }
            case "spawn" -> {
                // The player-only check comes before the argument check, so the console gets this
                // message even when its arguments are wrong.
                if (!(sender instanceof Player player)) {
                    plugin.messages().send(sender, "admin.player-only");
                    return true;
                }
                // Only the form spawn set type is accepted; any other shape returns false and
                // shows the usage.
                if (args.length != 3 || !args[1].equalsIgnoreCase("set")) {
                    return false;
                }
                // A null result means the input matched no spawn type.
                SpawnType type = SpawnType.fromInput(args[2]);
                if (type == null) {
                    plugin.messages().send(sender, "admin.spawn-invalid");
                    return true;
                }
                // Stores the admin's current location as the spawn for that type.
                plugin.spawnManager().setSpawn(type, player.getLocation());
                plugin.messages().send(sender, "admin.spawn-set", Map.of("type", type.key()));
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return List.of("help", "reload", "info", "changepass", "forcelogin", "suspicious", "emergencypass", "spawn");
        }
        // The spawn branches are checked before the player-name branch, so spawn never offers
        // player names.
        if (args.length == 2 && args[0].equalsIgnoreCase("spawn")) {
            return List.of("set");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("spawn") && args[1].equalsIgnoreCase("set")) {
            return List.of("auth", "register", "login", "firstjoin");
        }
        // Only these four subcommands complete player names, and only from online players;
        // suspicious gets no suggestions.
        if (args.length == 2 && List.of("info", "changepass", "forcelogin", "emergencypass").contains(args[0].toLowerCase())) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return names;
        }
        return Collections.emptyList();
    }

    private void sendHelp(CommandSender sender) {
        // Each component in the admin.help list is sent as its own chat line.
        for (Component line : plugin.messages().componentList("admin.help")) {
            sender.sendMessage(line);
        }
    }

    private void sendInfo(CommandSender sender, String requestedName, AccountRecord account) {
        if (account == null) {
            plugin.messages().send(sender, "admin.unknown-player");
            return;
        }

        plugin.messages().send(sender, "admin.info-header", Map.of("player", requestedName));
        plugin.messages().send(sender, "admin.info-line-1", Map.of("uuid", account.uuid().toString()));
        // String.valueOf turns a null IP into the text null, since Map.of rejects null values.
        plugin.messages().send(sender, "admin.info-line-2", Map.of("ip", String.valueOf(account.lastKnownIp())));
        plugin.messages().send(sender, "admin.info-line-3", Map.of("registered", account.registeredAtString()));
        plugin.messages().send(sender, "admin.info-line-4", Map.of("lastlogin", account.lastLoginAtString()));
        plugin.messages().send(sender, "admin.info-line-5", Map.of("premium", Boolean.toString(account.premiumAutoLogin())));
        plugin.messages().send(sender, "admin.info-line-6", Map.of("failed", Integer.toString(account.failedAttempts())));
    }
}

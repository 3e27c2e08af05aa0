/*
 * Bukkit plugin entry point that builds the login services and wires them into the server.
 * onEnable copies the default config and messages file, then calls reloadPlugin, which drains and
 * recreates a single database thread, loads settings and messages, opens the database and
 * constructs every manager in dependency order before replaying join handling for online players.
 * Commands and the auth listener are registered once, and a ProtocolLib packet listener is added
 * only when settings and the server allow it. Accessors return the current instances, which each
 * reload replaces, so other code should fetch them through the accessors rather than keep its own
 * references.
 */
package me.syvivex.raylogin;

import com.comphenix.protocol.ProtocolLibrary;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.syvivex.raylogin.auth.AuthManager;
import me.syvivex.raylogin.auth.PremiumManager;
import me.syvivex.raylogin.command.ChangePasswordCommand;
import me.syvivex.raylogin.command.LoginCommand;
import me.syvivex.raylogin.command.PremiumCommand;
import me.syvivex.raylogin.command.RayLoginCommand;
import me.syvivex.raylogin.command.RegisterCommand;
import me.syvivex.raylogin.command.TempLoginCommand;
import me.syvivex.raylogin.config.MessageManager;
import me.syvivex.raylogin.config.Settings;
import me.syvivex.raylogin.listener.AuthListener;
import me.syvivex.raylogin.listener.ProtocolLibCommandListener;
import me.syvivex.raylogin.security.AuthThrottle;
import me.syvivex.raylogin.security.EmergencyCodeManager;
import me.syvivex.raylogin.security.PasswordHasher;
import me.syvivex.raylogin.security.SuspiciousTracker;
import me.syvivex.raylogin.session.SessionManager;
import me.syvivex.raylogin.spawn.SpawnManager;
import me.syvivex.raylogin.storage.AccountRepository;
import me.syvivex.raylogin.storage.Database;
import me.syvivex.raylogin.ui.BossBarManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RayLoginPlugin extends JavaPlugin {
    /**
     * Single daemon thread handed to AccountRepository, so repository work runs one task at a time
     * off the main thread; it is replaced on every reload.
     */
    private ExecutorService databaseExecutor;
    private Settings settings;
    private MessageManager messageManager;
    private Database database;
    private AccountRepository accountRepository;
    private PasswordHasher passwordHasher;
    private SessionManager sessionManager;
    private SuspiciousTracker suspiciousTracker;
    private me.syvivex.raylogin.security.SecurityManager securityManager;
    private SpawnManager spawnManager;
    private BossBarManager bossBarManager;
    private PremiumManager premiumManager;
    private EmergencyCodeManager emergencyCodeManager;
    private AuthThrottle authThrottle;
    private AuthManager authManager;

    /**
     * True only when both settings flags are on, ProtocolLib is enabled and the packet listener
     * registered without error; the startup banner reads it.
     */
    private boolean protocolLibHooked;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Passing false keeps an existing messages.yml instead of overwriting server edits.
        saveResource("messages.yml", false);
        // Services must exist before commands, the listener, the ProtocolLib hook and the banner
        // are set up, because the hook reads settings and the banner reads messageManager.
        reloadPlugin();

        registerCommands();
        getServer().getPluginManager().registerEvents(new AuthListener(this), this);
        hookProtocolLibIfPresent();
        printBanner();
    }

    @Override
    public void onDisable() {
        // Null checks cover an enable that threw before reloadPlugin assigned these fields, for
        // example when database initialization failed.
        if (authManager != null) {
            authManager.shutdown();
        }
        if (bossBarManager != null) {
            bossBarManager.clearAll(Bukkit.getOnlinePlayers());
        }
        // Runs after the managers shut down and waits up to 30 seconds for queued database tasks.
        stopDatabaseExecutor();
    }

    public void reloadPlugin() {
        if (authManager != null) {
            authManager.shutdown();
        }
        reloadConfig();
        // The old executor is drained before the replacement is created; the previous repository
        // still points at the old executor, which rejects new tasks once shut down.
        stopDatabaseExecutor();
        databaseExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "RayLogin-Database");
            // Daemon so this thread alone never keeps the JVM running.
            thread.setDaemon(true);
            return thread;
        });

        settings = Settings.load(getConfig());
        messageManager = new MessageManager(this);

        database = new Database(this, settings);
        try {
            database.initialize();
        } catch (SQLException | IOException exception) {
            throw new IllegalStateException("Unable to initialize RayLogin database", exception);
        }

        // Each manager takes objects built above it, so this order must be kept; AuthManager comes
        // last because it receives the whole plugin.
        accountRepository = new AccountRepository(database, databaseExecutor);
        passwordHasher = new PasswordHasher(settings);
        sessionManager = new SessionManager(settings);
        suspiciousTracker = new SuspiciousTracker();
        securityManager = new me.syvivex.raylogin.security.SecurityManager(settings, messageManager, suspiciousTracker);
        spawnManager = new SpawnManager(this);
        bossBarManager = new BossBarManager();
        premiumManager = new PremiumManager(accountRepository);
        emergencyCodeManager = new EmergencyCodeManager(settings);
        authThrottle = new AuthThrottle(settings);
        authManager = new AuthManager(this);

        // A fresh AuthManager knows nobody, so players already online during a reload go through
        // join handling again.
        for (Player player : Bukkit.getOnlinePlayers()) {
            authManager.handleJoin(player);
        }
    }

    private void stopDatabaseExecutor() {
        if (databaseExecutor != null) {
            databaseExecutor.shutdown();
            try {
                // On timeout this continues without forcing queued tasks to stop; an interrupt
                // restores the thread's flag instead of being swallowed.
                databaseExecutor.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void registerCommands() {
        register("login", new LoginCommand(this));
        register("register", new RegisterCommand(this));
        register("changepassword", new ChangePasswordCommand(this));
        register("premium", new PremiumCommand(this));
        register("templogin", new TempLoginCommand(this));
        register("loginconfirm", new LoginCommand.ConfirmSubcommand(this));
        register("raylogin", new RayLoginCommand(this));
    }

    /**
     * Taking Object lets one call attach whichever roles the handler implements; a handler
     * implementing neither is attached to nothing, while a label absent from plugin.yml throws.
     */
    private void register(String label, Object executor) {
        PluginCommand command = getCommand(label);
        if (command == null) {
            throw new IllegalStateException("Missing command definition for " + label);
        }
        if (executor instanceof CommandExecutor commandExecutor) {
            command.setExecutor(commandExecutor);
        }
        if (executor instanceof TabCompleter tabCompleter) {
            command.setTabCompleter(tabCompleter);
        }
    }

    private void hookProtocolLibIfPresent() {
        // Removes listeners this plugin added earlier so repeated calls do not stack duplicates;
        // any Throwable from ProtocolLib is ignored here.
        if (Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
            try {
                ProtocolLibrary.getProtocolManager().removePacketListeners(this);
            } catch (Throwable ignored) {
            }
        }
        // Example: autoDetectProtocolLib true but packetPrivacy false gives false, so no listener
        // is added and the banner shows "reduced mode".
        this.protocolLibHooked = settings.autoDetectProtocolLib
                && settings.packetPrivacy
                && Bukkit.getPluginManager().isPluginEnabled("ProtocolLib");
        if (!protocolLibHooked) {
            return;
        }

        try {
            ProtocolLibrary.getProtocolManager()
                    .addPacketListener(new ProtocolLibCommandListener(this));
        } catch (Throwable throwable) {
            getLogger().warning("ProtocolLib detected but command privacy hook failed: " + throwable.getMessage());
            // Reset so the banner and isProtocolLibHooked report reduced mode after a failed
            // registration.
            this.protocolLibHooked = false;
        }
    }

    private void printBanner() {
        Bukkit.getConsoleSender().sendMessage(messageManager.component("console.startup-1"));
        Bukkit.getConsoleSender().sendMessage(messageManager.component("console.startup-2"));
        Bukkit.getConsoleSender().sendMessage(
                messageManager.component("console.startup-3", Map.of(
                        "status", protocolLibHooked ? "enabled" : "reduced mode")));
        Bukkit.getConsoleSender().sendMessage(messageManager.component("console.startup-4"));
    }

    /**
     * Returns the instance from the latest reload; a reload swaps in a new object.
     */
    public Settings settings() {
        return settings;
    }

    public MessageManager messages() {
        return messageManager;
    }

    public AccountRepository repository() {
        return accountRepository;
    }

    public PasswordHasher passwordHasher() {
        return passwordHasher;
    }

    public SessionManager sessionManager() {
        return sessionManager;
    }

    public me.syvivex.raylogin.security.SecurityManager securityManager() {
        return securityManager;
    }

    public SpawnManager spawnManager() {
        return spawnManager;
    }

    public BossBarManager bossBarManager() {
        return bossBarManager;
    }

    public PremiumManager premiumManager() {
        return premiumManager;
    }

    public EmergencyCodeManager emergencyCodeManager() {
        return emergencyCodeManager;
    }

    public AuthThrottle authThrottle() {
        return authThrottle;
    }

    public AuthManager authManager() {
        return authManager;
    }

    public boolean isProtocolLibHooked() {
        return protocolLibHooked;
    }
}

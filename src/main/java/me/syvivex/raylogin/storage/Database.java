/*
 * Owns the SQLite file inside the plugin data folder: initialize creates the folder, the accounts
 * table and its username index, and getConnection opens a fresh JDBC connection on each call.
 * initialize has to run before the repository queries, since the table exists only after it.
 */
package me.syvivex.raylogin.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import me.syvivex.raylogin.config.Settings;

import org.bukkit.plugin.java.JavaPlugin;

public final class Database {

    private final JavaPlugin plugin;
    private final File databaseFile;

    public Database(JavaPlugin plugin, Settings settings) {
        this.plugin = plugin;
        // settings.databaseFile is resolved relative to the plugin data folder.
        this.databaseFile = new File(plugin.getDataFolder(), settings.databaseFile);
    }

    public void initialize() throws SQLException, IOException {
        if (!plugin.getDataFolder().exists()) {
            Files.createDirectories(plugin.getDataFolder().toPath());
        }

        // The IF NOT EXISTS clauses let this run on each startup while leaving an existing table
        // and its rows untouched.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS raylogin_accounts (
                    uuid TEXT PRIMARY KEY,
                    username TEXT NOT NULL,
                    username_lower TEXT NOT NULL UNIQUE,
                    password_hash TEXT NOT NULL,
                    registered_at INTEGER NOT NULL,
                    last_login_at INTEGER NOT NULL,
                    last_known_ip TEXT,
                    premium_auto_login INTEGER NOT NULL DEFAULT 0,
                    failed_attempts INTEGER NOT NULL DEFAULT 0
                )
                """);
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_raylogin_username_lower ON raylogin_accounts(username_lower)");
        }
    }

    public Connection getConnection() throws SQLException {
        // There is no pooling, so each caller has to close the connection, as the repository does
        // with try-with-resources.
        return DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
    }
}

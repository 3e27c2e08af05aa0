/*
 * Runs each account lookup and update against the SQLite accounts table as a task on the injected
 * executor, returning a CompletableFuture so callers need not wait on JDBC. Every call opens its
 * own connection from Database and closes it with try-with-resources, so the calls share no
 * connection state. Lookups go by UUID or by the lowercased username column, and map turns a
 * result row into an AccountRecord. A SQLException is wrapped in a RuntimeException, which
 * completes the returned future exceptionally rather than throwing to the caller.
 */
package me.syvivex.raylogin.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public final class AccountRepository {

    private final Database database;
    private final ExecutorService executor;

    public AccountRepository(Database database, ExecutorService executor) {
        this.database = database;
        this.executor = executor;
    }

    /**
     * Completes with an empty Optional when no row matches; uuid is the table's primary key, so at
     * most one row can match.
     */
    public CompletableFuture<Optional<AccountRecord>> findByUuid(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement statement = connection.prepareStatement("SELECT * FROM raylogin_accounts WHERE uuid = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next() ? Optional.of(map(resultSet)) : Optional.empty();
                }
            } catch (SQLException exception) {
                // The wrapping is needed because the supplier lambda cannot throw the checked
                // SQLException.
                throw new RuntimeException(exception);
            }
        }, executor);
    }

    /**
     * Matches case-insensitively against username_lower, so "Steve" and "steve" find the same
     * account; that column is UNIQUE, so at most one row exists per lowercased name.
     */
    public CompletableFuture<Optional<AccountRecord>> findByUsername(String username) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM raylogin_accounts WHERE username_lower = ?")) {
                statement.setString(1, username.toLowerCase());
                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next() ? Optional.of(map(resultSet)) : Optional.empty();
                }
            } catch (SQLException exception) {
                throw new RuntimeException(exception);
            }
        }, executor);
    }

    public CompletableFuture<Void> create(UUID uuid, String username, String passwordHash, String ip, boolean premiumAutoLogin) {
        // The timestamp is taken on the calling thread when create is called, and it fills both
        // registered_at and last_login_at.
        long now = System.currentTimeMillis();
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement statement = connection.prepareStatement("""
                     INSERT INTO raylogin_accounts
                     (uuid, username, username_lower, password_hash, registered_at, last_login_at, last_known_ip, premium_auto_login, failed_attempts)
                     VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)
                     """)) {
                statement.setString(1, uuid.toString());
                statement.setString(2, username);
                statement.setString(3, username.toLowerCase());
                statement.setString(4, passwordHash);
                statement.setLong(5, now);
                statement.setLong(6, now);
                statement.setString(7, ip);
                // The flag is stored as 1 or 0 because the column is an INTEGER; map reads it back
                // with == 1.
                statement.setInt(8, premiumAutoLogin ? 1 : 0);
                // A uuid or lowercased username that already exists breaks the table constraints,
                // raising SQLException and failing the future.
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new RuntimeException(exception);
            }
        }, executor);
    }

    /**
     * Rewrites the stored username along with its lowercase copy, so an account stays findable by
     * findByUsername under its latest name; an unknown uuid updates zero rows without error.
     */
    public CompletableFuture<Void> updateLogin(UUID uuid, String username, String ip, int failedAttempts) {
        long now = System.currentTimeMillis();
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement statement = connection.prepareStatement("""
                     UPDATE raylogin_accounts
                     SET username = ?, username_lower = ?, last_login_at = ?, last_known_ip = ?, failed_attempts = ?
                     WHERE uuid = ?
                     """)) {
                statement.setString(1, username);
                statement.setString(2, username.toLowerCase());
                statement.setLong(3, now);
                statement.setString(4, ip);
                statement.setInt(5, failedAttempts);
                statement.setString(6, uuid.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new RuntimeException(exception);
            }
        }, executor);
    }

    public CompletableFuture<Void> updatePassword(UUID uuid, String passwordHash) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "UPDATE raylogin_accounts SET password_hash = ?, failed_attempts = 0 WHERE uuid = ?")) {
                statement.setString(1, passwordHash);
                statement.setString(2, uuid.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new RuntimeException(exception);
            }
        }, executor);
    }

    public CompletableFuture<Void> updatePremium(UUID uuid, boolean enabled) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "UPDATE raylogin_accounts SET premium_auto_login = ? WHERE uuid = ?")) {
                statement.setInt(1, enabled ? 1 : 0);
                statement.setString(2, uuid.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new RuntimeException(exception);
            }
        }, executor);
    }

    /**
     * Overwrites the counter with the given value rather than incrementing it, so the caller
     * computes the new count.
     */
    public CompletableFuture<Void> updateFailedAttempts(UUID uuid, int failedAttempts) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = database.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                     "UPDATE raylogin_accounts SET failed_attempts = ? WHERE uuid = ?")) {
                statement.setInt(1, failedAttempts);
                statement.setString(2, uuid.toString());
                statement.executeUpdate();
            } catch (SQLException exception) {
                throw new RuntimeException(exception);
            }
        }, executor);
    }

    /**
     * Columns are read by name, so the column order of SELECT * does not matter; any
     * premium_auto_login value other than 1 maps to false.
     */
    private AccountRecord map(ResultSet resultSet) throws SQLException {
        return new AccountRecord(
            UUID.fromString(resultSet.getString("uuid")),
            resultSet.getString("username"),
            resultSet.getString("password_hash"),
            resultSet.getLong("registered_at"),
            resultSet.getLong("last_login_at"),
            resultSet.getString("last_known_ip"),
            resultSet.getInt("premium_auto_login") == 1,
            resultSet.getInt("failed_attempts")
        );
    }
}

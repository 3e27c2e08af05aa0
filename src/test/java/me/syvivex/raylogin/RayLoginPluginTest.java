/*
 * Checks the plugin as a whole: start-up output and files, persistence across a restart, console
 * and player admin commands, and, called directly through the plugin's accessors, the session,
 * throttle and emergency-code rules. Each test builds its own TestServer in a fresh temporary
 * folder; only the first reuses that folder for a second server that reads back what the first one
 * stored.
 */
package me.syvivex.raylogin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import me.syvivex.raylogin.security.AuthThrottle;
import me.syvivex.raylogin.security.EmergencyCodeManager;
import me.syvivex.raylogin.session.SessionManager;
import me.syvivex.raylogin.storage.AccountRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RayLoginPluginTest {

    @TempDir
    Path root;

    @Test
    void startsWithItsFilesAndStops() throws Exception {
        // Not in try-with-resources because the server is closed midway and its shutdown output
        // checked afterwards.
        TestServer server = new TestServer(root);
        server.expect("[console] RayLogin is starting.");
        server.expect("[console] Command privacy: reduced mode");
        server.expect("[console] RayLogin enabled.");
        assertTrue(new File(server.dataFolder, "messages.yml").isFile());
        // Reads the SQLite file directly, so the accounts table is shown to exist on disk.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(server.dataFolder, "raylogin.db"));
             ResultSet tables = connection.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE name = 'raylogin_accounts'")) {
            assertTrue(tables.next());
        }
        // Alex stays unregistered, so his boss bar is still up when the server stops.
        server.type("join Alex 127.0.0.1").shows("Alex", "boss bar shown");
        server.type("join Bob 127.0.0.1").shows("Bob", "Welcome! Register");
        server.type("join Carl 127.0.0.1").shows("Carl", "Welcome! Register");
        server.type("join Dan 127.0.0.1").shows("Dan", "Welcome! Register");
        // These three registrations are sent right before close, which joins the RayLogin-Database
        // thread so their writes can finish before the file is reopened.
        server.type("chat Bob /register secret1").type("chat Carl /register secret1").type("chat Dan /register secret1");
        server.close();
        server.shows("Alex", "boss bar hidden").expect("Server stopped");
        // A second server on the same folder rewrites config.yml but keeps raylogin.db, so Dan's
        // account survives and he is asked to log in, not to register.
        try (TestServer again = new TestServer(root)) {
            again.type("join Dan 10.0.0.2").shows("Dan", "Welcome back! Log in");
        }
    }

    @Test
    void adminCommands() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.type("raylogin help").expect("[console] RayLogin commands:");
            server.type("raylogin info Nobody").expect("[console] No account found for that player.");
            // The console has no position, so setting a spawn from it is refused.
            server.type("raylogin spawn set login").expect("[console] Only players can use this command.");
            server.registered("Steve", "127.0.0.1", "secret1");
            // Steve is registered but not an operator, so the admin command is denied.
            server.type("chat Steve /raylogin help").shows("Steve", "You don't have permission to do that.");
            server.registered("Alex", "127.0.0.1", "secret1").type("op Alex");
            // Completing the spawn-set argument lists the four spawn names.
            server.type("tab Alex /raylogin spawn set ").shows("Alex", "tab: auth, register, login, firstjoin");
            // The move sets where the login spawn is stored; the forced login below teleports Alex
            // to (1.5, 64.0, 3.5).
            server.type("move Alex 1 0 3").type("chat Alex /raylogin spawn set login").shows("Alex", "Spawn login set");
            // The spawn is written into the plugin's config.yml on disk.
            assertTrue(Files.readString(root.resolve("plugins/RayLogin/config.yml")).contains("login:"));
            server.type("raylogin changepass Alex secret2").expect("[console] Password of Alex changed.");
            server.type("raylogin reload").expect("[console] RayLogin reloaded.");
            // The reload comes after the password change and before the rejoin, so both the login
            // spawn and the new password have to survive it.
            server.rejoin("Alex", "10.0.0.2").shows("Alex", "Welcome back! Log in");
            server.type("raylogin forcelogin Alex").shows("Alex", "An admin logged you in.")
                    .shows("Alex", "teleported to (1.5, 64.0, 3.5)");
            // secret2 reaching the confirm step shows the admin change took; click-to-verify is on
            // by default, so a new address needs it.
            server.rejoin("Alex", "10.0.0.3").type("chat Alex /login secret2")
                    .shows("Alex", "[Click to confirm your login]");
        }
    }

    @Test
    void rulesTheJobsRestOn() throws Exception {
        try (TestServer server = new TestServer(root, "session.trusted-ips", java.util.List.of("10.0.0.9"))) {
            SessionManager sessions = server.plugin().sessionManager();
            // 7,200,000 ms is two hours: past the one-hour normal session but inside the
            // twelve-hour premium one that the assertion messages name.
            long twoHoursAgo = System.currentTimeMillis() - 7_200_000L;
            assertTrue(sessions.canAutoLogin(account(twoHoursAgo, true), "127.0.0.1"), "premium session lasts 12 h");
            assertFalse(sessions.canAutoLogin(account(twoHoursAgo, false), "127.0.0.1"), "normal session lasts 1 h");
            assertTrue(sessions.canAutoLogin(account(System.currentTimeMillis(), false), "10.0.0.9"), "trusted address");
            assertFalse(sessions.canAutoLogin(account(System.currentTimeMillis(), false), "10.0.0.2"), "other address");

            AuthThrottle throttle = server.plugin().authThrottle();
            // The && chain stops at the first refusal; three holds on one address succeed, a
            // fourth is refused, and releasing one frees a slot again.
            assertTrue(throttle.tryAcquire("10.0.0.5") && throttle.tryAcquire("10.0.0.5") && throttle.tryAcquire("10.0.0.5"));
            assertFalse(throttle.tryAcquire("10.0.0.5"), "three at once from one address");
            throttle.release("10.0.0.5");
            assertTrue(throttle.tryAcquire("10.0.0.5"));

            EmergencyCodeManager codes = server.plugin().emergencyCodeManager();
            UUID uuid = UUID.randomUUID();
            String code = codes.generate(uuid);
            assertEquals(6, code.length());
            assertFalse(codes.consume(uuid, "WRONG1"));
            // Lower-case input still matches, so codes are compared regardless of case.
            assertTrue(codes.consume(uuid, code.toLowerCase()));
            assertFalse(codes.consume(uuid, code), "a code is used once");
        }
    }

    private static AccountRecord account(long lastLoginAt, boolean premium) {
        return new AccountRecord(UUID.randomUUID(), "Alex", "", lastLoginAt, lastLoginAt, "127.0.0.1", premium, 0);
    }
}

/*
 * Drives RayLogin end to end through TestServer: each test types console lines such as join, chat,
 * move, tp, op and quit, then waits for what a player or the console is shown. Because expect
 * takes lines off one queue in order and drops whatever comes before a match, every chain of shows
 * calls also checks the order in which the plugin emits its messages, and a later wait can never
 * match a line an earlier one passed over. Settings given to the TestServer constructor, such as
 * shorter timeouts, are written into config.yml before the server starts. Each test gets a fresh
 * folder, so no account carries over between tests.
 */
package me.syvivex.raylogin;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthFlowTest {

    /**
     * JUnit creates a new directory for each test method, so the plugin's database and config
     * start empty every time.
     */
    @TempDir
    Path root;

    @Test
    void joiningPlayerIsLockedUntilRegistered() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Steve registers first so that a logged-in player is online to check that Alex is
            // hidden from others while locked.
            server.registered("Steve", "127.0.0.1", "secret1");
            // Op rights let Steve run the admin spawn command, and the move sets where the
            // firstjoin spawn is recorded, which is why Alex later lands at (10.5, 64.0, 0.5).
            server.type("op Steve").type("move Steve 10 0 0").type("chat Steve /raylogin spawn set firstjoin")
                    .shows("Steve", "Spawn firstjoin set");
            // A fresh player gets blindness, slowness, the register prompt with its click line,
            // invisibility to others and a boss bar, and the waits require them in exactly this
            // order.
            server.type("join Alex 127.0.0.1")
                    .shows("Alex", "effect BLINDNESS added").shows("Alex", "effect SLOWNESS added")
                    .shows("Alex", "Welcome! Register").shows("Alex", "[Click here to register]")
                    .shows("Alex", "Click the line above").shows("Steve", "cannot see Alex")
                    .shows("Alex", "boss bar shown: Secure your session");
            // A move of five blocks is stopped, while the one-block move below goes through.
            server.type("move Alex 5 0 0").shows("Alex", "move to (5.5, 64.0, 0.5) stopped");
            server.type("move Alex 1 0 0").shows("Alex", "moved to (1.5, 64.0, 0.5)");
            // Teleports are refused as well while the player is locked.
            server.type("tp Alex 100 64 100").shows("Alex", "teleport to (100.0, 64.0, 100.0) refused");
            // A command other than the auth ones is not run; the player only gets the register
            // prompt again.
            server.type("chat Alex /spawn").shows("Alex", "Welcome! Register");
            // Nothing is awaited here; this message is checked further down, where it must not
            // show up in the chat before Alex's message after registering.
            server.type("chat Alex hello");
            // Three characters is below the six-character minimum the message names.
            server.type("chat Alex /register abc").shows("Alex", "Your password must be 6 to 72 characters");
            // Two different passwords fail the confirmation check, so nothing is registered yet.
            server.type("chat Alex /register secret2 secret3").shows("Alex", "The passwords don't match.");
            // Bob joins while Alex is still locked and stays unregistered, so the end of the test
            // can check that Alex gains sight of Bob only when Bob registers.
            server.type("join Bob 127.0.0.1").shows("Bob", "Welcome! Register");
            // Unlocking runs in this order: boss bar, blindness, visibility to Steve, then the
            // success message.
            server.type("chat Alex /register secret2 secret2")
                    .shows("Alex", "boss bar hidden").shows("Alex", "effect BLINDNESS removed")
                    .shows("Steve", "can see Alex").shows("Alex", "Registered and logged in.");
            // A firework is spawned into the world on registration, and the world logs it.
            server.expect("[world] firework at");
            // Newly registered players are sent to the firstjoin spawn Steve set.
            server.shows("Alex", "teleported to (10.5, 64.0, 0.5)");
            server.type("chat Alex hi there");
            // Reads every line up to Alex's new message and fails if the earlier hello, sent while
            // locked, was broadcast in between.
            server.expectWithout("<Alex> hi there", "<Alex> hello");
            // The single-argument form of /register is accepted too, and registering reveals Bob
            // to Alex.
            server.type("chat Bob /register secret4").shows("Alex", "can see Bob");
        }
    }

    @Test
    void idlePlayerIsKicked() throws Exception {
        // A three-second kick timeout lets the kick arrive well within expect's ten-second wait
        // for each line.
        try (TestServer server = new TestServer(root, "security.kick-timeout-seconds", 3)) {
            // Before the kick the player sees a countdown title and a tick sound.
            server.type("join Alex 127.0.0.1").shows("Alex", "title: 1 / Authenticate before the lock closes")
                    .shows("Alex", "sound BLOCK_NOTE_BLOCK_HAT").shows("Alex", "kicked: You took too long to log in.");
            server.expect("Alex left the game");
        }
    }

    @Test
    void loginNeedsClickToVerifyInTime() throws Exception {
        // A two-second confirmation window is short enough for the first login to lapse during the
        // test.
        try (TestServer server = new TestServer(root, "security.click-to-verify.timeout-seconds", 2)) {
            // A rejoin from an address other than the one registered with is not restored from the
            // session, so Alex must log in.
            server.registered("Alex", "127.0.0.1", "secret1").rejoin("Alex", "10.0.0.2")
                    .shows("Alex", "You joined from a new address").shows("Alex", "Welcome back! Log in");
            // A correct password alone is not enough: the click is left undone, the confirmation
            // runs out and the login prompt returns.
            server.type("chat Alex /login secret1").shows("Alex", "[Click to confirm your login]")
                    .shows("Alex", "The confirmation ran out.").shows("Alex", "Welcome back! Log in");
            server.type("chat Alex /login secret1").shows("Alex", "[Click to confirm your login]");
            // Typing the command that the confirm line runs completes the pending login.
            server.type("chat Alex /loginconfirm").shows("Alex", "Login confirmed.").shows("Alex", "Logged in.");
        }
    }

    @Test
    void failedLoginsKickAndCoolDownTheAddress() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.registered("Alex", "127.0.0.1", "secret1").rejoin("Alex", "10.0.0.2")
                    .shows("Alex", "Welcome back! Log in");
            // Three wrong passwords count the remaining attempts down 4, 3, 2, so five attempts
            // are allowed in all.
            for (int left = 4; left > 1; left--) {
                server.type("chat Alex /login wrong").shows("Alex", "Wrong password.").shows("Alex", left + " attempts left.");
            }
            // The fourth failure reports both the address and the account name to the console,
            // each with four failures, and still leaves one attempt.
            server.type("chat Alex /login wrong").expect("[console] Suspicious activity: 4 failed logins for 10.0.0.2.");
            server.expect("[console] Suspicious activity: 4 failed logins for Alex.");
            server.shows("Alex", "1 attempts left.");
            // The admin views read the same counts: four failures on the account and four from the
            // address.
            server.type("raylogin info Alex").expect("[console] Failed attempts: 4");
            server.type("raylogin suspicious 10.0.0.2").expect("[console] From this IP: 4");
            // The fifth failure kicks with a 300-second cooldown.
            server.type("chat Alex /login wrong").shows("Alex", "kicked: Too many failed logins. Try again in 300 seconds.");
            // Joining again is allowed; the cooldown only shows at login.
            server.type("join Alex 10.0.0.2").shows("Alex", "Welcome back! Log in");
            // Even the right password is refused while the cooldown runs; the prefix 29 matches
            // any remaining time from 290 to 299 seconds.
            server.type("chat Alex /login secret1").shows("Alex", "Too many failed logins. Try again in 29");
        }
    }

    @Test
    void sessionLogsInFromTheSameAddress() throws Exception {
        try (TestServer server = new TestServer(root)) {
            // Rejoining from the registered address right after registering logs in without a
            // password.
            server.registered("Alex", "127.0.0.1", "secret1").rejoin("Alex", "127.0.0.1")
                    .shows("Alex", "Session restored: logged in automatically.");
        }
    }

    @Test
    void changedPasswordIsTheOneThatLogsIn() throws Exception {
        // With click-to-verify off, a correct /login from a new address logs straight in, so only
        // the password change is under test.
        try (TestServer server = new TestServer(root, "security.click-to-verify.enabled", false)) {
            server.registered("Alex", "127.0.0.1", "secret1");
            // The old password is checked, and then the new one's length.
            server.type("chat Alex /changepassword wrong newpass1").shows("Alex", "Your old password is wrong.");
            server.type("chat Alex /changepassword secret1 new").shows("Alex", "Your password must be 6 to 72 characters");
            server.type("chat Alex /changepassword secret1 newpass1").shows("Alex", "Password changed.");
            server.rejoin("Alex", "10.0.0.2").shows("Alex", "Welcome back! Log in");
            // After the change the original password no longer works.
            server.type("chat Alex /login secret1").shows("Alex", "Wrong password.");
            server.type("chat Alex /login newpass1").shows("Alex", "Logged in.");
        }
    }

    @Test
    void premiumSwitchesAutoLogin() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.registered("Alex", "127.0.0.1", "secret1");
            // /premium toggles the flag, and the admin info line confirms it was stored on the
            // account.
            server.type("chat Alex /premium").shows("Alex", "Premium auto-login enabled.");
            server.type("raylogin info Alex").expect("[console] Premium auto-login: true");
            server.type("chat Alex /premium").shows("Alex", "Premium auto-login disabled.");
        }
    }

    @Test
    void emergencyCodeLogsInOnce() throws Exception {
        try (TestServer server = new TestServer(root)) {
            server.registered("Alex", "127.0.0.1", "secret1").rejoin("Alex", "10.0.0.2")
                    .shows("Alex", "Welcome back! Log in");
            server.type("raylogin emergencypass Alex");
            // The greedy .* makes the regex keep the word after the last ': ' that has a space
            // after it; a line ending 'Alex: K7P2QX valid' gives K7P2QX, while a line of any other
            // shape is returned whole and the login below would then fail.
            String code = server.expect("[console] Emergency code for Alex: ").replaceAll(".*: (\\w+) .*", "$1");
            // A wrong six-character code, the length of real ones, is rejected without using up
            // the real code.
            server.type("chat Alex /templogin WRONG1").shows("Alex", "That code is wrong or expired.");
            server.type("chat Alex /templogin " + code).shows("Alex", "Emergency code accepted.").shows("Alex", "Logged in.");
        }
    }
}

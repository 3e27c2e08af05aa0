package me.syvivex.raylogin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

/** Runs RayLogin on the stand-in server in a folder of its own, as the README's start command does. */
final class TestServer implements AutoCloseable {

    final File dataFolder;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final StandInServer server;

    /** Settings as pairs of path and value, over a bcrypt cost of 4 that keeps the tests quick. */
    TestServer(Path root, Object... settings) throws IOException {
        dataFolder = root.resolve("plugins/RayLogin").toFile();
        YamlConfiguration config = new YamlConfiguration();
        // Set first, so a setting pair can override the cost.
        config.set("security.password.bcrypt-cost", 4);
        // Settings come in path-value pairs with String paths; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        // Saved before start, replacing any earlier config.yml, so the plugin loads these values.
        config.save(new File(dataFolder, "config.yml"));
        server = new StandInServer(root.toFile(), lines::add);
        server.start();
    }

    RayLoginPlugin plugin() {
        return (RayLoginPlugin) server.plugin();
    }

    TestServer type(String line) {
        server.input(line);
        return this;
    }

    /** Waits for a line that holds the text, passing over the lines before it. */
    String expect(String text) {
        try {
            // Each poll waits up to 10 s; the match and all lines before it are consumed.
            for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (line.contains(text)) {
                    return line;
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        // fail throws, so this return only satisfies the return type.
        return fail("No line with: " + text);
    }

    /** Waits for a line that holds the text and fails on a line with the refused text before it. */
    void expectWithout(String text, String refused) {
        // expect("") takes any line, so lines are read one at a time; 10 s of silence fails.
        for (String line = expect(""); !line.contains(text); line = expect("")) {
            assertFalse(line.contains(refused), "Unexpected: " + line);
        }
    }

    /** Joins a new player and registers them with the password. */
    TestServer registered(String name, String ip, String password) {
        type("join " + name + " " + ip).shows(name, "Welcome! Register");
        return type("chat " + name + " /register " + password).shows(name, "Registered and logged in.");
    }

    TestServer rejoin(String name, String ip) {
        return type("quit " + name).type("join " + name + " " + ip);
    }

    /** Waits for what the player is shown. */
    TestServer shows(String name, String text) {
        expect("[" + name + "] " + text);
        return this;
    }

    /** Stops the server and waits for the plugin's database thread, which may still be writing. */
    @Override
    public void close() throws InterruptedException {
        server.stop();
        // Waits up to 5 s per matching thread; if none is running, there is no wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("RayLogin-Database")) {
                thread.join(5000);
            }
        }
    }
}

/*
 * Passes hand-built command packets for Alex through ProtocolLibCommandListener: a /login packet
 * is cancelled, so its text goes no further as a packet, yet the login is still carried out, while
 * an ordinary command packet is left uncancelled.
 */
package me.syvivex.raylogin;

import java.nio.file.Path;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import me.syvivex.raylogin.listener.ProtocolLibCommandListener;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtocolLibCommandListenerTest {

    @TempDir
    Path root;

    @Test
    void authCommandsLeaveThePacketAndRunOnTheMainThread() throws Exception {
        // Confirmation clicks are off so that the login packet alone finishes logging in.
        try (TestServer server = new TestServer(root, "security.click-to-verify.enabled", false)) {
            server.registered("Alex", "127.0.0.1", "secret1").rejoin("Alex", "10.0.0.2")
                    .shows("Alex", "Welcome back! Log in");
            ProtocolLibCommandListener listener = new ProtocolLibCommandListener(server.plugin());
            PacketEvent hidden = packet("login secret1");
            listener.onPacketReceiving(hidden);
            assertTrue(hidden.isCancelled());
            server.shows("Alex", "Logged in.");
            PacketEvent shown = packet("say hi");
            listener.onPacketReceiving(shown);
            assertFalse(shown.isCancelled());
        }
    }

    private static PacketEvent packet(String command) {
        PacketContainer packet = new PacketContainer(command);
        // Alex has to be online, since the packet's player is looked up by exact name.
        return PacketEvent.fromClient(ProtocolLibCommandListenerTest.class, packet, Bukkit.getPlayerExact("Alex"));
    }
}

// Stands in, for the tests only, for ProtocolLib's PacketContainer, whose static set-up needs a running Minecraft server.
package com.comphenix.protocol.events;

import java.util.List;

import com.comphenix.protocol.reflect.StructureModifier;

public class PacketContainer {

    private final List<String> strings;

    /** A packet with these String fields, in order. */
    public PacketContainer(String... strings) {
        // List.of throws on a null field, so every field a test passes must be non-null.
        this.strings = List.of(strings);
    }

    public StructureModifier<String> getStrings() {
        return new StructureModifier<>(strings);
    }
}

// Stand-in for Minecraft's ServerboundSetCarriedItemPacket (client picks a hotbar slot); not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<Object> {
    public int m_134498_() {
        return slot;
    }
}

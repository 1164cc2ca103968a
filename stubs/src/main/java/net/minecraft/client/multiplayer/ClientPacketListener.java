// Stand-in for Minecraft's ClientPacketListener (the client end of the connection: handles packets from the server); not the real class.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Handles one packet from the server; packets the client does not know are ignored. */
    public void handle(Packet<?> packet) {
        // Unlike Minecraft, where each packet calls its own handle method on the listener after
        // being moved onto the client thread, this stub dispatches by type in one method and runs
        // on the caller's thread.
        if (packet instanceof ClientboundSystemChatPacket p) {
            receiveChat(p.content(), null);
        } else if (packet instanceof ClientboundPlayerChatPacket p) {
            receiveChat(p.message(), p.sender());
        } else if (packet instanceof ClientboundSetCarriedItemPacket p) {
            if (minecraft.f_91074_ != null && p.slot() >= 0 && p.slot() < 9) {
                minecraft.f_91074_.m_150109_().f_35977_ = p.slot();
            }
        } else if (packet instanceof ClientboundSoundPacket p) {
            minecraft.playSound(new SimpleSoundInstance(p.sound(), p.x(), p.y(), p.z()));
        }
    }

    private void receiveChat(Component message, UUID sender) {
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(message, sender);
        if (!MinecraftForge.EVENT_BUS.post(event) && event.getMessage() != null) {
            minecraft.addChat(event.getMessage());
        }
    }
}

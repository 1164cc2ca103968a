// Stand-in for Minecraft's ServerGamePacketListenerImpl (one player's connection): packets go to the
// client sink the host wires up, and the client's packets come back here; not the real class.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();
    private Consumer<Packet<?>> clientSink;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer m_142253_() {
        return player;
    }

    public void setClientSink(Consumer<Packet<?>> sink) {
        clientSink = sink;
    }

    /** The same connection, now carrying a respawned player object. */
    public ServerGamePacketListenerImpl rebind(ServerPlayer fresh) {
        ServerGamePacketListenerImpl next = new ServerGamePacketListenerImpl(fresh);
        next.clientSink = clientSink;
        return next;
    }

    /** Packets sent while no client is attached. */
    public List<Packet<?>> sent() {
        return sent;
    }

    public void m_9829_(Packet<?> packet) {
        if (clientSink != null) clientSink.accept(packet);
        else sent.add(packet);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        player.m_6034_(x, y, z);
        player.setRot(yRot, xRot);
    }

    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.m_134498_() >= 0 && packet.m_134498_() < 9) player.m_150109_().f_35977_ = packet.m_134498_();
    }
}

// Stand-in for Forge's SimpleChannel: messages are encoded to bytes, decoded on the other side and
// handed to their handler with a context; server and client live in one process. Not the real class.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** The server-side player whose client runs in this process (set by the host). */
    private static Supplier<ServerPlayer> localPlayer = () -> null;

    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public static void setLocalPlayer(Supplier<ServerPlayer> player) {
        localPlayer = player;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        byType.put(type, new Registration<>(index, encoder, decoder, handler));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        @SuppressWarnings("unchecked")
        Registration<M> reg = (Registration<M>) byType.get(message.getClass());
        if (reg == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        ServerPlayer local = localPlayer.get();
        if (local == null) return;
        if (target.toClient() && !local.m_20148_().equals(target.player().m_20148_())) return;
        FriendlyByteBuf buf = new FriendlyByteBuf();
        reg.encoder.accept(message, buf);
        M decoded = reg.decoder.apply(new FriendlyByteBuf(buf.toByteArray()));
        NetworkEvent.Context ctx = new NetworkEvent.Context(target.toClient() ? null : local);
        reg.handler.accept(decoded, () -> ctx);
    }

    private record Registration<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }
}

// Stand-in for Forge's PacketDistributor (to one player's client, or from the client to the server); not the real class.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(true);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(false);

    private final boolean toClient;

    private PacketDistributor(boolean toClient) {
        this.toClient = toClient;
    }

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(toClient, toClient ? (ServerPlayer) target.get() : null);
    }

    public PacketTarget noArg() {
        return new PacketTarget(toClient, null);
    }

    /** Where a message goes: a player's client, or the server (player null). */
    public record PacketTarget(boolean toClient, ServerPlayer player) {
    }
}

/*
 * Sets up one SimpleChannel, changedarmy:main, carrying three message types, and provides the
 * helpers that send them. register must run once before any send. Message ids come from
 * messageId++ in registration order, so both sides must register in the same order, and reordering
 * changes the ids on the wire. Every handler queues its work onto the main thread with enqueueWork
 * and marks the packet as handled.
 */
package cn.ixvemex.changedarmy.network;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.army.ArmyManager;
import cn.ixvemex.changedarmy.client.ClientDragonState;
import cn.ixvemex.changedarmy.client.ClientHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 模组的网络通道：用 Forge 的 SimpleChannel 注册三种报文——
 * 打开配置界面（下行）、超龙锁定标记（下行）、开枪标记（上行）。
 */
public final class NetworkHandler {

    private NetworkHandler() {
    }

    /**
     * Both the client and server checks are an exact equals on this string, so a peer with any
     * other value is refused.
     */
    private static final String PROTOCOL = "1.2";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("changedarmy", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Incremented once per registerMessage: 0 is OpenConfigScreen, 1 is DragonLock and 2 is
     * GunshotPing.
     */
    private static int messageId;

    /** 服务端指示客户端打开配置界面的无负载报文。 */
    public record OpenConfigScreen() {
    }

    /** 客户端上报开枪的座标，只有这一个座标。 */
    public record GunshotPing(double x, double y, double z) {
    }

    /** 超龙锁定标记下发（槽位锁单列）。 */
    public record DragonLock(boolean locked, boolean hotbar) {
    }

    public static void register() {
        // 打开配置界面：服务端下发，客户端处理。
        CHANNEL.registerMessage(
                messageId++,
                OpenConfigScreen.class,
                (msg, buf) -> {
                },
                buf -> new OpenConfigScreen(),
                (msg, contextSupplier) -> {
                    NetworkEvent.Context ctx = contextSupplier.get();
                    ctx.enqueueWork(() -> ClientHooks.openConfigScreen());
                    ctx.setPacketHandled(true);
                });

        // 超龙锁定标记下发：服务端给本人发，客户端记下来。
        CHANNEL.registerMessage(
                messageId++,
                DragonLock.class,
                (msg, buf) -> {
                    // Written as locked then hotbar, and the decoder reads the two booleans in the
                    // same order; swapping either side swaps the flags.
                    buf.writeBoolean(msg.locked());
                    buf.writeBoolean(msg.hotbar());
                },
                buf -> new DragonLock(buf.readBoolean(), buf.readBoolean()),
                (msg, contextSupplier) -> {
                    NetworkEvent.Context ctx = contextSupplier.get();
                    ctx.enqueueWork(() ->
                            ClientDragonState.onSync(msg.locked(), msg.hotbar()));
                    ctx.setPacketHandled(true);
                });

        // 开枪标记上行：客户端只报一个座标，服务端在发送者所在的世界里处理。
        CHANNEL.registerMessage(
                messageId++,
                GunshotPing.class,
                (msg, buf) -> {
                    // Three doubles in x, y, z order, 24 bytes in all, matching the read order of
                    // the decoder below.
                    buf.writeDouble(msg.x());
                    buf.writeDouble(msg.y());
                    buf.writeDouble(msg.z());
                },
                buf -> new GunshotPing(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                (msg, contextSupplier) -> {
                    NetworkEvent.Context ctx = contextSupplier.get();
                    ctx.enqueueWork(() -> {
                        // The sender is read inside the queued task; it is null when the message
                        // did not come from a player connection, and the ping is then dropped.
                        ServerPlayer sender = ctx.getSender();
                        // NaN or infinite coordinates are rejected before any block position is
                        // built from them.
                        if (sender == null
                                || !Double.isFinite(msg.x())
                                || !Double.isFinite(msg.y())
                                || !Double.isFinite(msg.z())) {
                            return;
                        }
                        Level level = sender.m_9236_();
                        // The ping is dropped unless the sender's level passes m_46805_ for the
                        // block position built from the coordinates.
                        if (!level.m_46805_(BlockPos.m_274561_(msg.x(), msg.y(), msg.z()))) {
                            return;
                        }
                        // The level passed on is always the sender's own, never one chosen by the
                        // message.
                        ArmyManager.onGunshot(level, msg.x(), msg.y(), msg.z());
                    });
                    ctx.setPacketHandled(true);
                });

    }

    // ------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------

    /** 上行：客户端告诉服务端「我开枪了」，只带一个座标。 */
    public static void reportGunshot(double x, double y, double z) {
        // Sent from the client to the server; the receiving handler above supplies the sender and
        // level.
        CHANNEL.send(PacketDistributor.SERVER.noArg(), new GunshotPing(x, y, z));
    }

    public static void openConfigScreenFor(ServerPlayer player) {
        // Carries no payload; the client opens the screen through ClientHooks on its main thread.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new OpenConfigScreen());
    }

    /** 超龙锁定标记下发（单锁开关，槽位锁跟随配置）。 */
    public static void sendDragonLock(ServerPlayer player, boolean locked) {
        // hotbar can only be true while locked: locked with dragonLockHotbar on sends true/true,
        // and unlocking always sends false/false whatever the config says.
        sendDragonLock(player, locked,
                locked && ArmyConfig.dragonLockHotbar.get());
    }

    /** 超龙锁定标记下发：把本人的锁定态推过去，发送失败只记调试日志。 */
    public static void sendDragonLock(ServerPlayer player, boolean locked, boolean hotbar) {
        // A null player is ignored, and send failures are only logged at debug and never rethrown,
        // so the caller carries on either way.
        if (player == null) {
            return;
        }
        try {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new DragonLock(locked, hotbar));
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 锁定标记下发失败：{}", t.toString());
        }
    }

}

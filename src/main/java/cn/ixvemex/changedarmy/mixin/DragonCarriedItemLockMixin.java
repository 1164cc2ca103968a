/*
 * Intercepts the server's handling of a client's hotbar-selection packet. When
 * DragonSlayer.hotbarLocked reports the player locked, the packet is cancelled before the normal
 * handler applies it. If the requested slot differs from the server's selected slot, the server's
 * slot is sent back in a ClientboundSetCarriedItemPacket. For a missing or unlocked player the
 * normal handler runs unchanged.
 */
package cn.ixvemex.changedarmy.mixin;

import cn.ixvemex.changedarmy.dragon.DragonSlayer;

import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 热键栏被锁定时服务端把选中槽钉死——压死客户端发来的切换，并把服务端的选中槽回发给客户端。
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class DragonCarriedItemLockMixin {

    @Inject(method = "handleSetCarriedItem", at = @At("HEAD"), cancellable = true)
    private void changedarmy$lockCarriedItem(ServerboundSetCarriedItemPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        ServerPlayer player = self.m_142253_();
        if (player == null || !DragonSlayer.hotbarLocked(player)) {
            return;
        }
        // 锁定时客户端送上来的选中槽一律作废；若和服务端的不同，把服务端的槽位回弹一次，
        // 免得客户端自己的选中槽跑偏。
        ci.cancel();
        try {
            int authoritative = player.m_150109_().f_35977_;
            // Resent only on a mismatch: with the server on slot 2, a request for slot 5 sends
            // back 2, and a request for slot 2 sends nothing.
            if (packet != null && packet.m_134498_() != authoritative) {
                player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(authoritative));
            }
        } catch (Throwable ignored) {
            // 压死已保住，弹回失败无所谓
        }
    }
}

/*
 * On the client, replaces the result of Player.getName for client-side players that
 * TransfurNameCache marks as transformed and holds a name for. Both cache checks are keyed on the
 * player's m_20148_ value. In every other case the original getName runs.
 */
package cn.ixvemex.changedarmy.mixin;

import cn.ixvemex.changedarmy.client.TransfurNameCache;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 变身壳换名：客户端上，转化态玩家的 getName 返回缓存里的花名。
 */
@OnlyIn(Dist.CLIENT)
@Mixin(Player.class)
public class PlayerClientNameMixin {

    @Inject(method = "getName", at = @At("HEAD"), cancellable = true)
    private void changedarmy$beastName(CallbackInfoReturnable<Component> cir) {
        // A runtime side check on top of @OnlyIn, so on a dedicated server the hook returns
        // immediately.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // 只管客户端玩家；别的 Player 子类本分支不管
        if ((Object) this instanceof AbstractClientPlayer player) {
            // 缓存按 uuid 查，只改处于转化态的玩家
            if (!TransfurNameCache.isBeastTransformed(player.m_20148_())) {
                return;
            }
            // 按 uuid 取花名，取到才改
            Component beast = TransfurNameCache.getBeastName(player.m_20148_());
            // A transformed player with no cached name keeps the normal name.
            if (beast == null) {
                return;
            }
            // Because the injection is cancellable, setting the return value ends getName here
            // with the cached name.
            cir.setReturnValue(beast);
        }
    }
}

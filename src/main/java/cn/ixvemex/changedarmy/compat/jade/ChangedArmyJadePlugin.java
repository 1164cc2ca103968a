/*
 * Registers, on the client, a Jade entity component for players that replaces the whole tooltip
 * with the name held in TransfurNameCache whenever that cache marks the player as transformed.
 * Jade calls registerClient, which checks the mod list, registers TransfurNameProvider for Player
 * and logs either success or the caught failure. The provider only reads from the cache and
 * swallows every throwable.
 */
package cn.ixvemex.changedarmy.compat.jade;

import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.client.TransfurNameCache;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade 插件：对已变身为胶兽的玩家，在 Jade 提示中显示胶兽名称。
 */
@WailaPlugin("changedarmy")
public final class ChangedArmyJadePlugin implements IWailaPlugin {

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Throwable is caught so that a linkage error from a mismatched Jade API is logged as a
        // warning and client setup goes on.
        try {
            // Jade 未加载则跳过
            if (ModList.get() == null || !ModList.get().isLoaded("jade")) return;

            // 把 Provider 注册为对 Player 的 ENTITY 级 component。
            registration.registerEntityComponent(new TransfurNameProvider(), Player.class);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 已通过 Jade 公开 Provider 接口注册胶兽名称兼容");
        } catch (Throwable t) {
            // 任何异常都不影响 Jade 自身
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] Jade 胶兽名称 Provider 注册失败，保留 Jade 原有行为：{}", t.toString());
        }
    }

    /**
     * 已变身为胶兽的玩家：清空 Jade tooltip，只显示胶兽名称。
     */
    private static final class TransfurNameProvider implements IEntityComponentProvider {
        private static final net.minecraft.resources.ResourceLocation UID =
                new net.minecraft.resources.ResourceLocation("changedarmy", "jade_transfur_name");

        @Override public net.minecraft.resources.ResourceLocation getUid() { return UID; }

        @Override public int getDefaultPriority() { return -10050; }

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            try {
                if (accessor == null) return;
                Entity ent = accessor.getEntity();
                if (!(ent instanceof Player p)) return;
                // Both cache lookups use the same key from m_20148_. A transformed player with no
                // cached name (null) keeps the tooltip Jade built.
                if (!TransfurNameCache.isBeastTransformed(p.m_20148_())) return;
                net.minecraft.network.chat.Component beast = TransfurNameCache.getBeastName(p.m_20148_());
                if (beast == null) return;

                // 清空原有内容，改为只显示胶兽名称
                tooltip.clear();
                // The tooltip was just cleared, so inserting at index 0 under this provider's UID
                // makes the name its only line.
                tooltip.add(0, beast, UID);
            } catch (Throwable ignored) {
                // 异常静默
            }
        }
    }
}

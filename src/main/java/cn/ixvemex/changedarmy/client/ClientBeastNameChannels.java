/*
 * Replaces a player's shown name with the cached beast-form name in two places: the name tag above
 * the player, and incoming chat that uses the chat.type.text key with a Component as its first
 * argument. Both handlers only read TransfurNameCache and return early when the cache is empty or
 * has no name for the UUID. Any exception is swallowed, so the original tag or message is kept.
 */
package cn.ixvemex.changedarmy.client;

import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端兽化名字覆盖：替换玩家头顶名字，以及走 chat.type.text 且首参为名字 Component 的聊天。
 * 只读 TransfurNameCache，不写缓存。
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "changedarmy", value = Dist.CLIENT)
public final class ClientBeastNameChannels {
    /**
     * Messages with any other translation key pass through untouched.
     */
    private static final String PLAYER_CHAT_KEY = "chat.type.text";

    private ClientBeastNameChannels() {
    }

    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        try {
            if (TransfurNameCache.isEmpty() || !(event.getEntity() instanceof AbstractClientPlayer player)) {
                return;
            }
            Component beast = TransfurNameCache.getBeastName(player.m_20148_());
            // Skipping when the tag already equals the beast name avoids resetting the content to
            // an equal value.
            if (beast == null || beast.equals(event.getContent())) {
                return;
            }
            event.setContent(beast);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onClientChat(ClientChatReceivedEvent event) {
        try {
            if (TransfurNameCache.isEmpty()) {
                return;
            }
            UUID sender = event.getSender();
            if (sender == null) {
                return;
            }
            Component beast = TransfurNameCache.getBeastName(sender);
            if (beast == null) {
                return;
            }
            Component message = event.getMessage();
            // The top-level contents must be translatable with the player-chat key, so a
            // plain-text message is left as is.
            if (!(message.m_214077_() instanceof TranslatableContents contents)
                    || !PLAYER_CHAT_KEY.equals(contents.m_237508_())) {
                return;
            }
            Object[] args = contents.m_237523_();
            // At least two arguments are required, and the first must be the sender's name
            // Component. With a single argument or a non-Component name, nothing changes.
            if (args.length < 2 || !(args[0] instanceof Component originalName)) {
                return;
            }
            // The argument array is cloned so the received message's own contents are not altered.
            Object[] replacedArgs = args.clone();
            replacedArgs[0] = copyNameInteractionStyle(beast, originalName);
            MutableComponent replaced = Component.m_237110_(contents.m_237508_(), replacedArgs)
                    .m_130948_(message.m_7383_());
            // Sibling components of the original message are appended so its trailing parts are
            // kept.
            replaced.m_7360_().addAll(message.m_7360_());
            event.setMessage(replaced);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 只把原名字组件上的 hover/click 交互迁移到兽形态名字，其余显示样式保持兽形态本色。
     */
    private static Component copyNameInteractionStyle(Component beast, Component original) {
        MutableComponent copy = beast.m_6881_();
        Style style = original.m_7383_();
        // Hover and click are copied only when at least one is present. Both are set together, so
        // when only one exists the beast name's own event of the other kind becomes null.
        if (style.m_131182_() != null || style.m_131186_() != null) {
            copy.m_130938_(current -> current.m_131142_(style.m_131182_())
                    .m_131144_(style.m_131186_()));
        }
        return copy;
    }
}

/*
 * Builds the mod's server commands when Forge fires the command-registration event. These are a
 * thank shortcut, a squad search order, and the changedarmy subcommand tree for opening the config
 * screen, spawning and clearing squads, inspecting a player, overriding the size, reloading pools,
 * reporting integration status and debugging dragon behaviour. Each executor gets a player from
 * the source or from an EntityArgument and hands the work to ArmyManager, SquadPools, DragonSlayer
 * or the integration classes. It then reports back through translation keys. No state is kept
 * here, and the integer each executor returns is the command result, so spawn, clear, search and
 * reload counts reach whatever ran the command.
 */
package cn.ixvemex.changedarmy.command;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.army.ArmyManager;
import cn.ixvemex.changedarmy.changed.ChangedAbilityBridge;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.changed.TrueTransfurIntegration;
import cn.ixvemex.changedarmy.dragon.DragonSlayer;
import cn.ixvemex.changedarmy.network.NetworkHandler;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 注册 /changedarmy 命令树及配套命令。
 *
 * <p>{@link CommandSourceStack#m_230896_()} 可空——从方块或控制台发出时为 null，
 * 各命令先判空并给出 changedarmy.cmd.player_only。/hunt 与 /clear 走 ArmyManager
 * 的公开入口（forceSquad / clearFor）。/status 逐一列出各集成的探测结果。</p>
 */
@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyCommands {

    /**
     * The private constructor blocks instances, since all members are static and Forge only needs
     * the class for its subscriber annotation.
     */
    private ArmyCommands() {}

    /**
     * Forge discovers this handler through the class-level EventBusSubscriber annotation and calls
     * it once per dispatcher it builds, so every tree below is registered again for each new
     * dispatcher.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The three roots are independent registrations. The permission check is attached per literal,
     * so the goosearch root and the config branch carry none and any player can run them, while
     * the other changedarmy branches each require level 2 on their own.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // 致谢命令：打开配置面板（需要 OP 等级 2）。
        dispatcher.register(Commands.m_82127_("ZhouYifan")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("thank")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_230896_();
                            if (p == null) {
                                ctx.getSource().m_81352_(Component.m_237115_("changedarmy.cmd.player_only"));
                                return 0;
                            }
                            // The screen is opened for the executing player only, which is why a
                            // non-player source is rejected before this call.
                            NetworkHandler.openConfigScreenFor(p);
                            ctx.getSource().m_288197_(() ->
                                    Component.m_237115_("changedarmy.cmd.config"), false);
                            // Returning 1 marks success, while the 0 above marks failure for
                            // command blocks and other callers that read the result.
                            return 1;
                        })));
        // 下令搜查：非队长返回 -1，没有军需官返回 -2，否则返回人数。
        dispatcher.register(Commands.m_82127_("goosearch")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_230896_();
                    if (p == null) {
                        ctx.getSource().m_81352_(Component.m_237115_("changedarmy.cmd.player_only"));
                        return 0;
                    }
                    // orderSearch encodes its outcome in one int: negative values are error codes
                    // and any other value is a head count that becomes the command result.
                    int r = ArmyManager.orderSearch(p);
                    // -1 is reported as an error, while the -2 case below goes through the normal
                    // feedback path even though it also returns 0.
                    if (r == -1) {
                        ctx.getSource().m_81352_(Component.m_237115_("changedarmy.cmd.gosearch.notcaptain"));
                        return 0;
                    }
                    if (r == -2) {
                        ctx.getSource().m_288197_(() ->
                                Component.m_237115_("changedarmy.cmd.gosearch.noqm"), false);
                        return 0;
                    }
                    ctx.getSource().m_288197_(() ->
                            Component.m_237110_("changedarmy.cmd.gosearch.ok", r), false);
                    // Returning r passes the searcher count on, for example 3 when three members
                    // were sent, so a comparator on a command block can read it.
                    return r;
                }));
        dispatcher.register(Commands.m_82127_("changedarmy")
                .then(Commands.m_82127_("config")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().m_230896_();
                            if (p == null) {
                                ctx.getSource().m_81352_(Component.m_237115_("changedarmy.cmd.player_only"));
                                return 0;
                            }
                            // This branch repeats the thank executor but without the level-2
                            // requirement, because the permission check sits only on the thank
                            // root.
                            NetworkHandler.openConfigScreenFor(p);
                            ctx.getSource().m_288197_(() ->
                                    Component.m_237115_("changedarmy.cmd.config"), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("hunt")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> hunt(ctx.getSource(), ctx.getSource().m_230896_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> hunt(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("clear")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> clear(ctx.getSource(), ctx.getSource().m_230896_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> clear(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("info")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> info(ctx.getSource(), ctx.getSource().m_230896_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> info(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("size")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("max", IntegerArgumentType.integer(0, 52))
                                .executes(ctx -> {
                                    // Brigadier has already rejected values outside 0 to 52 while
                                    // parsing, so max is always inside that range here.
                                    int max = IntegerArgumentType.getInteger(ctx, "max");
                                    // The override is stored in ArmyManager, and status later
                                    // shows the resulting limit through effectiveMaxArmySize.
                                    ArmyManager.setMaxOverride(max);
                                    // The true flag, unlike the read-only replies, lets this
                                    // change be echoed to other operators and the log.
                                    ctx.getSource().m_288197_(() ->
                                            Component.m_237110_("changedarmy.cmd.size", max), true);
                                    return 1;
                                })))
                // 热重载编制池，无需重启即生效。
                .then(Commands.m_82127_("reload")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> {
                            // Invalidation has to come first so that the count and description
                            // below are read after the reset, not from the state before it.
                            cn.ixvemex.changedarmy.army.SquadPools.invalidate();
                            int total = cn.ixvemex.changedarmy.army.SquadPools.totalCount();
                            ctx.getSource().m_288197_(() ->
                                    Component.m_237110_("changedarmy.cmd.reload", total,
                                            cn.ixvemex.changedarmy.army.SquadPools.describe()), true);
                            // The command result is the pool's total entry count, so a reload that
                            // leaves the pools empty returns 0.
                            return total;
                        }))
                .then(Commands.m_82127_("status")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> status(ctx.getSource())))
                // 龙相关调试：默认 check 查看状态，test 触发头痛，off 还原为人类。
                .then(Commands.m_82127_("dragon")
                        .requires(s -> s.m_6761_(2))
                        .executes(ctx -> dragon(ctx.getSource(), ctx.getSource().m_230896_(), "check"))
                        .then(Commands.m_82127_("test")
                                .executes(ctx -> dragon(ctx.getSource(), ctx.getSource().m_230896_(), "test")))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> dragon(ctx.getSource(), ctx.getSource().m_230896_(), "off")))));
    }

    /**
     * The target is either the executor or the player argument. When the executor is not a player
     * and no argument is given, it is null and the player_only error is sent.
     */
    private static int hunt(CommandSourceStack src, ServerPlayer target) {
        if (target == null) {
            src.m_81352_(Component.m_237115_("changedarmy.cmd.player_only"));
            return 0;
        }
        // A target whose level is not a ServerLevel ends the command with result 0 and no message.
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        // forceSquad returns how many units it spawned, and that count drives both the message and
        // the result.
        int spawned = ArmyManager.forceSquad(level, target);
        // Zero or any negative value counts as nothing spawned and is reported as an error.
        if (spawned <= 0) {
            src.m_81352_(Component.m_237115_("changedarmy.cmd.none_spawned"));
            return 0;
        }
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.hunt", spawned, target.m_5446_()), true);
        return spawned;
    }

    /**
     * Same target resolution as hunt, but a removal count of zero is still reported as success
     * rather than as an error.
     */
    private static int clear(CommandSourceStack src, ServerPlayer target) {
        if (target == null) {
            src.m_81352_(Component.m_237115_("changedarmy.cmd.player_only"));
            return 0;
        }
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        int removed = ArmyManager.clearFor(level, target);
        // The message carries both the removed count and the target's display name, for example 4
        // and the player's name.
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.clear", removed, target.m_5446_()), true);
        return removed;
    }

    /**
     * Every value is read once up front, so the four lines below describe the same moment even
     * though each message is built later by its supplier.
     */
    private static int info(CommandSourceStack src, ServerPlayer target) {
        if (target == null) {
            src.m_81352_(Component.m_237115_("changedarmy.cmd.player_only"));
            return 0;
        }
        // Form and progress come from ChangedIntegration, while army size, membership and
        // leadership come from ArmyManager and the player's persistent data.
        boolean human = ChangedIntegration.isHumanForm(target);
        float progress = ChangedIntegration.transfurProgress(target);
        // The army size is looked up on the server by the target's UUID, not through the player
        // object.
        int armySize = ArmyManager.armySizeFor(src.m_81377_(), target.m_20148_());
        // The membership id is read as an int from persistent data, so it shows 0 when the key was
        // never written.
        int memberOf = target.getPersistentData().m_128451_("changedarmy_member_of");
        boolean leader = ArmyManager.isLeader(target);

        // The display name is copied before AQUA is applied, so the styling does not change the
        // component the player holds.
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.info.form",
                target.m_5446_().m_6881_().m_130940_(ChatFormatting.AQUA),
                Component.m_237115_(human
                        ? "changedarmy.cmd.info.human"
                        : "changedarmy.cmd.info.latex")
                        .m_130940_(human ? ChatFormatting.GREEN : ChatFormatting.LIGHT_PURPLE)), false);
        // A negative progress means the value could not be read. Otherwise the fraction becomes a
        // rounded percent, for example 0.456 gives Math.round(45.6) = 46 and is shown as 46%.
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.info.progress",
                progress < 0
                        ? Component.m_237115_("changedarmy.cmd.info.unavailable")
                        : Component.m_237113_(Math.round(progress * 100) + "%")), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.info.army", armySize, memberOf), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.info.leader",
                Component.m_237115_(leader
                        ? "changedarmy.cmd.info.leader.yes"
                        : "changedarmy.cmd.info.leader.no")
                        .m_130940_(leader ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY)), false);
        return 1;
    }

    /**
     * Action is one of the three literal strings passed from the dragon branch, and any value
     * other than test or off falls through to check.
     */
    private static int dragon(CommandSourceStack src, ServerPlayer target, String action) {
        // Only check may run without a player, because it reads DragonSlayer.describe() and never
        // touches target.
        if (!("check".equals(action)) && target == null) {
            src.m_81352_(Component.m_237115_("changedarmy.cmd.player_only"));
            return 0;
        }
        if ("test".equals(action)) {
            // The test is refused while the dragon mechanic is switched off in ArmyConfig, so
            // nothing is started on the player.
            if (!ArmyConfig.dragonMechEnabled.get()) {
                src.m_81352_(Component.m_237115_("changedarmy.cmd.dragon.disabled"));
                return 0;
            }
            // The reply quotes dragonShockSeconds from the config, so the duration shown matches
            // the current setting, not a fixed value.
            DragonSlayer.startHeadache(target);
            src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.dragon.test",
                    target.m_5446_(), ArmyConfig.dragonShockSeconds.get()), true);
            return 1;
        }
        if ("off".equals(action)) {
            // Release is not gated by dragonMechEnabled, so a player can still be returned to
            // human form after the mechanic has been turned off.
            DragonSlayer.releaseToHuman(target);
            src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.dragon.off", target.m_5446_()), true);
            return 1;
        }
        // check：输出 DragonSlayer 的探测结果
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.dragon",
                DragonSlayer.describe()), false);
        return 1;
    }

    /**
     * Reports one line per subsystem, in a fixed order, to the caller only. It always returns 1
     * because it only reads.
     */
    private static int status(CommandSourceStack src) {
        // 逐项报告各集成的状态
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.changed",
                ChangedIntegration.changedLoaded() ? "YES" : "NO"), false);
        // Two independent signals are combined: whether the addon's modid is loaded, and whether
        // DragonSlayer found evidence for it in the registries. A null from addonEvidence is shown
        // as no registry evidence.
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.addon",
                (ChangedIntegration.addonLoaded() ? "YES(modid)" : "NO(modid)") + " / "
                        + (DragonSlayer.addonEvidence() == null
                        ? "no registry evidence" : DragonSlayer.addonEvidence())), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.api",
                ChangedIntegration.describeBindings()), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.ability",
                ChangedAbilityBridge.describeBindings()), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.tt",
                TrueTransfurIntegration.describeBindings()), false);
        // The rename line depends on TrueTransfurIntegration being loaded, shown green when on and
        // gray when off.
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.rename",
                Component.m_237115_(TrueTransfurIntegration.loaded()
                        ? "changedarmy.cmd.status.rename.on"
                        : "changedarmy.cmd.status.rename.off")
                        .m_130940_(TrueTransfurIntegration.loaded()
                                ? ChatFormatting.GREEN : ChatFormatting.GRAY)), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.hud",
                cn.ixvemex.changedarmy.client.HudAdapter.describe()), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.tacz",
                cn.ixvemex.changedarmy.compat.tacz.TaczIntegration.describe()), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.effects",
                cn.ixvemex.changedarmy.effect.ModEffects.describe()), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.dragon",
                DragonSlayer.describe()), false);
        // The pool total is shown next to the effective maximum army size, which reflects any
        // override set through the size branch.
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.pool",
                cn.ixvemex.changedarmy.army.SquadPools.totalCount(),
                ArmyManager.effectiveMaxArmySize()), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.groups",
                cn.ixvemex.changedarmy.army.SquadPools.describe()), false);
        src.m_288197_(() -> Component.m_237110_("changedarmy.cmd.status.indexed",
                ArmyManager.indexedMembers()), false);
        return 1;
    }
}

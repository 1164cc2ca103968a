/*
 * Builds a paged, scrollable client screen for editing the mod's ArmyConfig values, where each
 * page is a list of rows pairing a translated label with a clickable value button. A tab press
 * records the chosen page, zeroes the scroll and rebuilds the widgets. The rebuild asks that
 * page's builder for fresh rows, makes one ControlButton per row, and lets relayout() place them
 * from the scroll offset. Clicking a value runs the row's action, which writes the config value
 * and saves the spec at once; the button then re-reads its text and a brief saved notice is timed
 * by statusUntil. Rendering clips rows to the content panel, and closing returns to the parent
 * screen.
 */
package cn.ixvemex.changedarmy.client;

import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.changed.TrueTransfurIntegration;
import cn.ixvemex.changedarmy.compat.tacz.TaczIntegration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The instance fields page and scroll outlive each widget rebuild, so a tab switch or a resize
 * keeps the current page. The placed list and rows are replaced on every rebuild.
 */
public class ArmyConfigScreen extends Screen {

    /**
     * Texture drawn as a 16×16 icon just left of the centred title; a failure while drawing it is
     * swallowed in the render method.
     */
    private static final ResourceLocation BADGE = new ResourceLocation("changedarmy", "textures/gui/config_icon.png");

    // ===== Row model =====
    // Every setting is a plain readable row: [label]  [clickable value].
    //   left-click : cycle forward ; right-click : cycle backward
    // Each row's value is a real Button placed at a fixed offset inside the scrolled panel.
    private static final int ROW_H = 22;
    /**
     * Vertical advance per row: a 22 px row plus a 2 px gap. Widget layout, scroll limits and
     * label drawing all step by this value, so labels and their buttons stay aligned only while
     * every one of them uses it.
     */
    private static final int STEP_Y = ROW_H + 2;
    /**
     * Width of each value button, which is right-aligned in the panel. The label gets the rest:
     * contentWidth minus CTRL_W minus 8, for example 420 − 96 − 8 = 316 px.
     */
    private static final int CTRL_W = 96;

    /**
     * display is re-read whenever the button text is refreshed. Rows whose left and right are null
     * are read-only notes: their button shows a value but a click does nothing.
     */
    private record Row(Component label, Supplier<Component> display, Runnable left, Runnable right) {}
    /**
     * baseY is the row's offset from the top of the content panel, not a screen coordinate;
     * relayout() adds contentTop minus the scroll to it.
     */
    private record Placed(net.minecraft.client.gui.components.Button button, int baseY) {}
    /**
     * Each builder returns a new row list, so a page's rows are created afresh on every rebuild.
     */
    private interface PageBuilder { List<Row> build(); }

    /**
     * Screen that is shown again when this one closes.
     */
    private final Screen parent;

    /**
     * Index into both PAGES and PAGE_TITLES; it is set only from a tab's index, so it stays within
     * range.
     */
    private int page;
    /**
     * Pixels the panel content is scrolled up. It is kept between 0 and content height minus view
     * height by the mouse-scroll handler, and reset to 0 on a page change.
     */
    private double scroll;
    /**
     * Panel bounds, recomputed on every rebuild from the screen size. They are shared by layout,
     * scrolling, rendering and the buttons' visibility test.
     */
    private int contentTop;
    private int contentBottom;
    private int contentLeft;
    private int contentWidth;
    /**
     * Starts empty so the content height is 0 until the first rebuild fills it.
     */
    private List<Row> rows = List.of();
    /**
     * One entry per row of the current page, in row order; cleared at the start of each rebuild.
     */
    private final List<Placed> placed = new ArrayList<>();
    /**
     * Wall-clock time in milliseconds until which the saved notice is drawn; each successful click
     * sets it to now plus 2000.
     */
    private long statusUntil;

    /**
     * The title key is resolved through the translation files.
     */
    ArmyConfigScreen(Screen parent) {
        super(Component.m_237115_("changedarmy.config.title"));
        this.parent = parent;
    }

    // ---------- Generic writers ----------

    private static void save() {
        // A failed write is only logged so it does not break the configuration screen.
        try {
            // Called after every single change, so each click writes the whole config once, rather
            // than batching the changes until the screen closes.
            cn.ixvemex.changedarmy.ArmyConfig.SPEC.save();
        } catch (Throwable t) {
            // Logged as a warning; the screen shows nothing of it. The in-memory value has already
            // been changed by then.
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 配置写盘失败：{}", t.toString());
        }
    }

    /**
     * Both mouse buttons do the same thing here: they flip the value and save. The shown text is a
     * green on or grey off label, re-read from the config each time.
     */
    private static Row bool(String labelKey, ForgeConfigSpec.BooleanValue v) {
        return new Row(Component.m_237115_(labelKey),
                () -> Component.m_237115_(v.get() ? "changedarmy.config.on" : "changedarmy.config.off")
                        .m_130940_(v.get() ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                () -> { v.set(!v.get()); save(); },
                () -> { v.set(!v.get()); save(); });
    }

    /**
     * Cycles by step and wraps at the ends, then clamps the result. Forward from max 100, step 5:
     * 105 exceeds 100, so the value becomes min 0. Backward from 0 gives −5, so it becomes 100. A
     * value that would overshoot jumps straight to the other end, for example 98 + 5 = 103 becomes
     * 0.
     */
    private static Row intRow(String labelKey, ForgeConfigSpec.IntValue v, int min, int max, int step) {
        return new Row(Component.m_237115_(labelKey),
                () -> Component.m_237113_(String.valueOf(v.get())).m_130940_(ChatFormatting.AQUA),
                () -> { int n = v.get() + step; if (n > max) n = min; v.set(Mth.m_14045_(n, min, max)); save(); },
                () -> { int n = v.get() - step; if (n < min) n = max; v.set(Mth.m_14045_(n, min, max)); save(); });
    }

    /**
     * Each step is rounded to two decimals so repeated additions do not drift: 0.29 + 0.01 is
     * stored as 0.30. The 1e-9 slack lets 0.99 + 0.01 = 1.0 land on max 1.0 instead of wrapping.
     * Only 21.0 past a max of 20.0 wraps to min. The display uses Locale.ROOT so the decimal mark
     * is always a dot.
     */
    private static Row doubleRow(String labelKey, ForgeConfigSpec.DoubleValue v, double min, double max, double step) {
        return new Row(Component.m_237115_(labelKey),
                () -> Component.m_237113_(String.format(java.util.Locale.ROOT, "%.2f", v.get())).m_130940_(ChatFormatting.AQUA),
                () -> { double n = Math.round((v.get() + step) * 100.0) / 100.0; if (n > max + 1e-9) n = min; v.set(Mth.m_14008_(n, min, max)); save(); },
                () -> { double n = Math.round((v.get() - step) * 100.0) / 100.0; if (n < min - 1e-9) n = max; v.set(Mth.m_14008_(n, min, max)); save(); });
    }

    // ---------- Page list ----------
    private static final List<String> PAGE_TITLES = List.of(
            "changedarmy.config.page.army",
            "changedarmy.config.page.assimilation",
            "changedarmy.config.page.leader",
            "changedarmy.config.page.tactics",
            "changedarmy.config.page.hunt",
            "changedarmy.config.page.sustain",
            "changedarmy.config.page.tacz",
            "changedarmy.config.page.dragon",
            "changedarmy.config.page.groups",
            "changedarmy.config.page.rename");

    /**
     * Must stay in the same order and of the same length as PAGE_TITLES, because tab i sets page
     * to i and the rebuild calls PAGES.get(page).
     */
    private static final List<PageBuilder> PAGES = List.of(
            ArmyConfigScreen::armyPage,
            ArmyConfigScreen::assimilationPage,
            ArmyConfigScreen::leaderPage,
            ArmyConfigScreen::tacticsPage,
            ArmyConfigScreen::huntPage,
            ArmyConfigScreen::sustainPage,
            ArmyConfigScreen::taczPage,
            ArmyConfigScreen::dragonPage,
            ArmyConfigScreen::groupsPage,
            ArmyConfigScreen::renamePage);

    // ---------- army composition & control ----------
    private static List<Row> armyPage() {
        // The min and max passed to each row are the screen's own bounds, used both to wrap and to
        // clamp. For example, despawnDistance steps 32, 40 … 512 by 8, and one more step forward
        // returns it to 32.
        return List.of(
                bool("changedarmy.opt.enabled", cn.ixvemex.changedarmy.ArmyConfig.enabled),
                bool("changedarmy.opt.stopRespawnUntilWiped", cn.ixvemex.changedarmy.ArmyConfig.stopRespawnUntilWiped),
                intRow("changedarmy.opt.wipeRespawnQueueSeconds", cn.ixvemex.changedarmy.ArmyConfig.wipeRespawnQueueSeconds, 0, 3600, 5),
                bool("changedarmy.opt.spawnAtNight", cn.ixvemex.changedarmy.ArmyConfig.spawnAtNight),
                bool("changedarmy.opt.spawnAtDay", cn.ixvemex.changedarmy.ArmyConfig.spawnAtDay),
                intRow("changedarmy.opt.nightSpawnChance", cn.ixvemex.changedarmy.ArmyConfig.nightSpawnChance, 0, 100, 5),
                intRow("changedarmy.opt.daySpawnChance", cn.ixvemex.changedarmy.ArmyConfig.daySpawnChance, 0, 100, 5),
                intRow("changedarmy.opt.checkIntervalSeconds", cn.ixvemex.changedarmy.ArmyConfig.checkIntervalSeconds, 5, 600, 5),
                intRow("changedarmy.opt.maxArmySize", cn.ixvemex.changedarmy.ArmyConfig.maxArmySize, 0, 52, 1),
                intRow("changedarmy.opt.groupSizeMin", cn.ixvemex.changedarmy.ArmyConfig.groupSizeMin, 1, 52, 1),
                intRow("changedarmy.opt.groupSizeMax", cn.ixvemex.changedarmy.ArmyConfig.groupSizeMax, 1, 52, 1),
                intRow("changedarmy.opt.spawnRadiusMin", cn.ixvemex.changedarmy.ArmyConfig.spawnRadiusMin, 4, 48, 1),
                intRow("changedarmy.opt.spawnRadiusMax", cn.ixvemex.changedarmy.ArmyConfig.spawnRadiusMax, 5, 64, 1),
                intRow("changedarmy.opt.despawnDistance", cn.ixvemex.changedarmy.ArmyConfig.despawnDistance, 32, 512, 8),
                bool("changedarmy.opt.ignoreCreative", cn.ixvemex.changedarmy.ArmyConfig.ignoreCreative),
                // Outpost squads and retaliation
                bool("changedarmy.opt.outpostEnabled", cn.ixvemex.changedarmy.ArmyConfig.outpostEnabled),
                intRow("changedarmy.opt.outpostCheckIntervalMinutes", cn.ixvemex.changedarmy.ArmyConfig.outpostCheckIntervalMinutes, 1, 60, 1),
                intRow("changedarmy.opt.outpostSpawnChancePercent", cn.ixvemex.changedarmy.ArmyConfig.outpostSpawnChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.outpostSquadCount", cn.ixvemex.changedarmy.ArmyConfig.outpostSquadCount, 1, 4, 1),
                intRow("changedarmy.opt.outpostSquadSize", cn.ixvemex.changedarmy.ArmyConfig.outpostSquadSize, 2, 10, 1),
                bool("changedarmy.opt.outpostRetaliationEnabled", cn.ixvemex.changedarmy.ArmyConfig.outpostRetaliationEnabled),
                intRow("changedarmy.opt.outpostRetaliationAttackThreshold", cn.ixvemex.changedarmy.ArmyConfig.outpostRetaliationAttackThreshold, 1, 20, 1),
                intRow("changedarmy.opt.outpostRetaliationDelayDays", cn.ixvemex.changedarmy.ArmyConfig.outpostRetaliationDelayDays, 1, 10, 1),
                bool("changedarmy.opt.outpostRetaliationSecondSquad", cn.ixvemex.changedarmy.ArmyConfig.outpostRetaliationSecondSquad),
                intRow("changedarmy.opt.outpostRetaliationSecondSquadDelayDays", cn.ixvemex.changedarmy.ArmyConfig.outpostRetaliationSecondSquadDelayDays, 1, 10, 1),
                intRow("changedarmy.opt.outpostRetaliationSecondSquadBonus", cn.ixvemex.changedarmy.ArmyConfig.outpostRetaliationSecondSquadBonus, 0, 10, 1),
                // Wild gathering and field squads
                bool("changedarmy.opt.wildGatheringEnabled", cn.ixvemex.changedarmy.ArmyConfig.wildGatheringEnabled),
                intRow("changedarmy.opt.wildGatheringThreshold", cn.ixvemex.changedarmy.ArmyConfig.wildGatheringThreshold, 1, 1000, 1),
                bool("changedarmy.opt.fieldSquadSpawnEnabled", cn.ixvemex.changedarmy.ArmyConfig.fieldSquadSpawnEnabled),
                // Door sounds and noise seeking
                bool("changedarmy.opt.doorSoundEnabled", cn.ixvemex.changedarmy.ArmyConfig.doorSoundEnabled),
                intRow("changedarmy.opt.doorSoundRangeBlocks", cn.ixvemex.changedarmy.ArmyConfig.doorSoundRangeBlocks, 4, 128, 2),
                intRow("changedarmy.opt.doorSoundReactCooldownSeconds", cn.ixvemex.changedarmy.ArmyConfig.doorSoundReactCooldownSeconds, 1, 120, 1),
                intRow("changedarmy.opt.noiseSeekSeconds", cn.ixvemex.changedarmy.ArmyConfig.noiseSeekSeconds, 0, 120, 5),
                intRow("changedarmy.opt.noiseSearchRadiusBlocks", cn.ixvemex.changedarmy.ArmyConfig.noiseSearchRadiusBlocks, 2, 32, 1),
                bool("changedarmy.opt.doorSoundAttack", cn.ixvemex.changedarmy.ArmyConfig.doorSoundAttack),
                bool("changedarmy.opt.repathWhenStuck", cn.ixvemex.changedarmy.ArmyConfig.repathWhenStuck));
    }

    // ---------- assimilation & transfurmation ----------
    private static List<Row> assimilationPage() {
        // With assimilationProgressCap (0.05–1.0, step 0.05), stepping back from 0.05 gives 0.0.
        // That is below 0.05 − 1e-9, so the value wraps to 1.0 and never reaches zero.
        return List.of(
                bool("changedarmy.opt.requireChangedMod", cn.ixvemex.changedarmy.ArmyConfig.requireChangedMod),
                bool("changedarmy.opt.treatUndetectableAsHuman", cn.ixvemex.changedarmy.ArmyConfig.treatUndetectableAsHuman),
                bool("changedarmy.opt.forceAssimilationOnHit", cn.ixvemex.changedarmy.ArmyConfig.forceAssimilationOnHit),
                doubleRow("changedarmy.opt.forceAssimilationAmount", cn.ixvemex.changedarmy.ArmyConfig.forceAssimilationAmount, 0.0, 1.0, 0.01),
                bool("changedarmy.opt.assimilationContactEnabled", cn.ixvemex.changedarmy.ArmyConfig.assimilationContactEnabled),
                intRow("changedarmy.opt.assimilationContactRadius", cn.ixvemex.changedarmy.ArmyConfig.assimilationContactRadius, 1, 16, 1),
                doubleRow("changedarmy.opt.assimilationContactAmount", cn.ixvemex.changedarmy.ArmyConfig.assimilationContactAmount, 0.0, 1.0, 0.01),
                doubleRow("changedarmy.opt.assimilationProgressCap", cn.ixvemex.changedarmy.ArmyConfig.assimilationProgressCap, 0.05, 1.0, 0.05),
                bool("changedarmy.opt.assistMeleeEnabled", cn.ixvemex.changedarmy.ArmyConfig.assistMeleeEnabled),
                intRow("changedarmy.opt.assistMeleeIntervalTicks", cn.ixvemex.changedarmy.ArmyConfig.assistMeleeIntervalTicks, 5, 200, 5),
                doubleRow("changedarmy.opt.assistMeleeMinHealthRatio", cn.ixvemex.changedarmy.ArmyConfig.assistMeleeMinHealthRatio, 0.0, 1.0, 0.05),
                bool("changedarmy.opt.armyCaptureSparing", cn.ixvemex.changedarmy.ArmyConfig.armyCaptureSparing),
                doubleRow("changedarmy.opt.captureSpareHealth", cn.ixvemex.changedarmy.ArmyConfig.captureSpareHealth, 1.0, 20.0, 1.0),
                doubleRow("changedarmy.opt.captureSpareAssimilationAmount", cn.ixvemex.changedarmy.ArmyConfig.captureSpareAssimilationAmount, 0.0, 1.0, 0.01),
                intRow("changedarmy.opt.captureSpareFuseHits", cn.ixvemex.changedarmy.ArmyConfig.captureSpareFuseHits, 0, 100, 2),
                intRow("changedarmy.opt.captureSpareFusePauseSeconds", cn.ixvemex.changedarmy.ArmyConfig.captureSpareFusePauseSeconds, 1, 60, 1));
    }

    // ---------- leader commands ----------
    private static List<Row> leaderPage() {
        // Example of wrapping: captainMaxSizePercent at 400 plus 25 gives 425, which exceeds 400,
        // so the next left-click shows 100.
        return List.of(
                bool("changedarmy.opt.leaderCommandEnabled", cn.ixvemex.changedarmy.ArmyConfig.leaderCommandEnabled),
                intRow("changedarmy.opt.followDistanceBlocks", cn.ixvemex.changedarmy.ArmyConfig.followDistanceBlocks, 2, 48, 1),
                intRow("changedarmy.opt.encircleRadiusBlocks", cn.ixvemex.changedarmy.ArmyConfig.encircleRadiusBlocks, 1, 12, 1),
                intRow("changedarmy.opt.playerCaptainWeight", cn.ixvemex.changedarmy.ArmyConfig.playerCaptainWeight, 1, 20, 1),
                intRow("changedarmy.opt.playerDirectCaptainChance", cn.ixvemex.changedarmy.ArmyConfig.playerDirectCaptainChance, 0, 100, 5),
                intRow("changedarmy.opt.captainSizeScalePercent", cn.ixvemex.changedarmy.ArmyConfig.captainSizeScalePercent, 0, 100, 5),
                intRow("changedarmy.opt.captainMaxSizePercent", cn.ixvemex.changedarmy.ArmyConfig.captainMaxSizePercent, 100, 400, 25),
                bool("changedarmy.opt.teleportToLeaderEnabled", cn.ixvemex.changedarmy.ArmyConfig.teleportToLeaderEnabled),
                intRow("changedarmy.opt.teleportDistanceBlocks", cn.ixvemex.changedarmy.ArmyConfig.teleportDistanceBlocks, 1, 64, 1),
                intRow("changedarmy.opt.teleportCooldownSeconds", cn.ixvemex.changedarmy.ArmyConfig.teleportCooldownSeconds, 1, 300, 5));
    }

    // ---------- squad tactics ----------
    private static List<Row> tacticsPage() {
        // Potion tier cycles through the BuffTier values in both directions
        Row wizardTier = new Row(Component.m_237115_("changedarmy.opt.wizardPotionTier"),
                () -> Component.m_237115_("changedarmy.tier." + cn.ixvemex.changedarmy.ArmyConfig.wizardPotionTier.get().name())
                        .m_130940_(ChatFormatting.GOLD),
                () -> { var ts = cn.ixvemex.changedarmy.ArmyConfig.BuffTier.values();
                        // Advances one enum constant and wraps with the modulo; with three tiers,
                        // ordinal 2 goes to (2 + 1) % 3 = 0.
                        cn.ixvemex.changedarmy.ArmyConfig.wizardPotionTier.set(
                                ts[(cn.ixvemex.changedarmy.ArmyConfig.wizardPotionTier.get().ordinal() + 1) % ts.length]); save(); },
                () -> { var ts = cn.ixvemex.changedarmy.ArmyConfig.BuffTier.values();
                        // Adding length − 1 before the modulo steps back without a negative index:
                        // ordinal 0 of three gives (0 + 3 − 1) % 3 = 2.
                        cn.ixvemex.changedarmy.ArmyConfig.wizardPotionTier.set(
                                ts[(cn.ixvemex.changedarmy.ArmyConfig.wizardPotionTier.get().ordinal() + ts.length - 1) % ts.length]); save(); });
        // The final row is a grey note whose value is a fixed dash and whose actions are null, so
        // its button is inert.
        return List.of(
                bool("changedarmy.opt.squadAmbushEnabled", cn.ixvemex.changedarmy.ArmyConfig.squadAmbushEnabled),
                bool("changedarmy.opt.wizardEnabled", cn.ixvemex.changedarmy.ArmyConfig.wizardEnabled),
                intRow("changedarmy.opt.wizardChancePercent", cn.ixvemex.changedarmy.ArmyConfig.wizardChancePercent, 0, 100, 5),
                wizardTier,
                bool("changedarmy.opt.professorThreatJudgment", cn.ixvemex.changedarmy.ArmyConfig.professorThreatJudgment),
                bool("changedarmy.opt.professorCaptainFallback", cn.ixvemex.changedarmy.ArmyConfig.professorCaptainFallback),
                bool("changedarmy.opt.professorCarryEnabled", cn.ixvemex.changedarmy.ArmyConfig.professorCarryEnabled),
                new Row(Component.m_237115_("changedarmy.config.professor.note").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237113_("—"), null, null));
    }

    // ---------- hunting & combat ----------
    private static List<Row> huntPage() {
        // Ranges differ widely per row, for example archerArrowCount runs 1–512 one at a time,
        // while obstacle hardness is a double stepped by 0.5 up to 20.0.
        return List.of(
                bool("changedarmy.opt.aggressiveHunt", cn.ixvemex.changedarmy.ArmyConfig.aggressiveHunt),
                bool("changedarmy.opt.armySpeedNatural", cn.ixvemex.changedarmy.ArmyConfig.armySpeedNatural),
                intRow("changedarmy.opt.armyMoveSpeedPercent", cn.ixvemex.changedarmy.ArmyConfig.armyMoveSpeedPercent, 40, 150, 5),
                bool("changedarmy.opt.armySpeedLock", cn.ixvemex.changedarmy.ArmyConfig.armySpeedLock),
                doubleRow("changedarmy.opt.armyMoveSpeedCap", cn.ixvemex.changedarmy.ArmyConfig.armyMoveSpeedCap, 0.0, 1.0, 0.01),
                bool("changedarmy.opt.speedFixAllLatex", cn.ixvemex.changedarmy.ArmyConfig.speedFixAllLatex),
                bool("changedarmy.opt.stripSpeedBuffs", cn.ixvemex.changedarmy.ArmyConfig.stripSpeedBuffs),
                bool("changedarmy.opt.spawnWeaponsEnabled", cn.ixvemex.changedarmy.ArmyConfig.spawnWeaponsEnabled),
                intRow("changedarmy.opt.spawnWeaponChancePercent", cn.ixvemex.changedarmy.ArmyConfig.spawnWeaponChancePercent, 0, 100, 5),
                bool("changedarmy.opt.captainGlowMark", cn.ixvemex.changedarmy.ArmyConfig.captainGlowMark),
                intRow("changedarmy.opt.captainGlowSeconds", cn.ixvemex.changedarmy.ArmyConfig.captainGlowSeconds, 1, 30, 1),
                // Wizard throwing and captain healing
                bool("changedarmy.opt.wizardThrowingEnabled", cn.ixvemex.changedarmy.ArmyConfig.wizardThrowingEnabled),
                intRow("changedarmy.opt.wizardThrowCooldownSeconds", cn.ixvemex.changedarmy.ArmyConfig.wizardThrowCooldownSeconds, 1, 60, 1),
                intRow("changedarmy.opt.wizardHealThrowCooldownSeconds", cn.ixvemex.changedarmy.ArmyConfig.wizardHealThrowCooldownSeconds, 1, 300, 1),
                bool("changedarmy.opt.wizardHealCaptain", cn.ixvemex.changedarmy.ArmyConfig.wizardHealCaptain),
                intRow("changedarmy.opt.captainHealHealthPercent", cn.ixvemex.changedarmy.ArmyConfig.captainHealHealthPercent, 5, 95, 5),
                // Conscription, inheritance and hand lock
                bool("changedarmy.opt.conscriptionEnabled", cn.ixvemex.changedarmy.ArmyConfig.conscriptionEnabled),
                bool("changedarmy.opt.beastFormBinding", cn.ixvemex.changedarmy.ArmyConfig.beastFormBinding),
                bool("changedarmy.opt.armorInheritEnabled", cn.ixvemex.changedarmy.ArmyConfig.armorInheritEnabled),
                bool("changedarmy.opt.devourInheritEnabled", cn.ixvemex.changedarmy.ArmyConfig.devourInheritEnabled),
                bool("changedarmy.opt.handLockEnabled", cn.ixvemex.changedarmy.ArmyConfig.handLockEnabled),
                // Variant: Ender Pearl Squad
                bool("changedarmy.opt.pearlSquadEnabled", cn.ixvemex.changedarmy.ArmyConfig.pearlSquadEnabled),
                intRow("changedarmy.opt.pearlMobChancePercent", cn.ixvemex.changedarmy.ArmyConfig.pearlMobChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.pearlSquadChancePercent", cn.ixvemex.changedarmy.ArmyConfig.pearlSquadChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.pearlCarryCount", cn.ixvemex.changedarmy.ArmyConfig.pearlCarryCount, 1, 64, 1),
                intRow("changedarmy.opt.pearlThrowCooldownSeconds", cn.ixvemex.changedarmy.ArmyConfig.pearlThrowCooldownSeconds, 1, 60, 1),
                // Variant: Archer Troop
                bool("changedarmy.opt.archerSquadEnabled", cn.ixvemex.changedarmy.ArmyConfig.archerSquadEnabled),
                intRow("changedarmy.opt.archerMobChancePercent", cn.ixvemex.changedarmy.ArmyConfig.archerMobChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.archerSquadChancePercent", cn.ixvemex.changedarmy.ArmyConfig.archerSquadChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.archerArrowCount", cn.ixvemex.changedarmy.ArmyConfig.archerArrowCount, 1, 512, 1),
                intRow("changedarmy.opt.archerFireIntervalSeconds", cn.ixvemex.changedarmy.ArmyConfig.archerFireIntervalSeconds, 1, 60, 1),
                doubleRow("changedarmy.opt.arrowAssimilationAmount", cn.ixvemex.changedarmy.ArmyConfig.arrowAssimilationAmount, 0.0, 1.0, 0.01),
                bool("changedarmy.opt.dodgeArrowsEnabled", cn.ixvemex.changedarmy.ArmyConfig.dodgeArrowsEnabled),
                intRow("changedarmy.opt.dodgeDurationSeconds", cn.ixvemex.changedarmy.ArmyConfig.dodgeDurationSeconds, 1, 10, 1),
                // Softening, mounts, obstacle breaking, bridging and chest looting
                bool("changedarmy.opt.softeningEnabled", cn.ixvemex.changedarmy.ArmyConfig.softeningEnabled),
                intRow("changedarmy.opt.softeningChancePercent", cn.ixvemex.changedarmy.ArmyConfig.softeningChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.softeningDurationSeconds", cn.ixvemex.changedarmy.ArmyConfig.softeningDurationSeconds, 1, 20, 1),
                intRow("changedarmy.opt.softeningCooldownSeconds", cn.ixvemex.changedarmy.ArmyConfig.softeningCooldownSeconds, 1, 60, 1),
                bool("changedarmy.opt.softenAbilityEnabled", cn.ixvemex.changedarmy.ArmyConfig.softenAbilityEnabled),
                bool("changedarmy.opt.mountSeekEnabled", cn.ixvemex.changedarmy.ArmyConfig.mountSeekEnabled),
                intRow("changedarmy.opt.mountSeekChancePercent", cn.ixvemex.changedarmy.ArmyConfig.mountSeekChancePercent, 0, 100, 5),
                bool("changedarmy.opt.obstacleBreakingEnabled", cn.ixvemex.changedarmy.ArmyConfig.obstacleBreakingEnabled),
                doubleRow("changedarmy.opt.obstacleHardnessBase", cn.ixvemex.changedarmy.ArmyConfig.obstacleHardnessBase, 0.0, 20.0, 0.5),
                doubleRow("changedarmy.opt.obstacleHardnessWithTool", cn.ixvemex.changedarmy.ArmyConfig.obstacleHardnessWithTool, 0.0, 20.0, 0.5),
                intRow("changedarmy.opt.toolCarrierChancePercent", cn.ixvemex.changedarmy.ArmyConfig.toolCarrierChancePercent, 0, 100, 5),
                bool("changedarmy.opt.bridgingEnabled", cn.ixvemex.changedarmy.ArmyConfig.bridgingEnabled),
                intRow("changedarmy.opt.bridgingBlockCount", cn.ixvemex.changedarmy.ArmyConfig.bridgingBlockCount, 0, 256, 8),
                bool("changedarmy.opt.chestLootingEnabled", cn.ixvemex.changedarmy.ArmyConfig.chestLootingEnabled),
                intRow("changedarmy.opt.chestLootMaxStacks", cn.ixvemex.changedarmy.ArmyConfig.chestLootMaxStacks, 0, 36, 1),
                intRow("changedarmy.opt.chestLootRangeBlocks", cn.ixvemex.changedarmy.ArmyConfig.chestLootRangeBlocks, 4, 48, 2),
                intRow("changedarmy.opt.chestLootIntervalSeconds", cn.ixvemex.changedarmy.ArmyConfig.chestLootIntervalSeconds, 2, 60, 1),
                bool("changedarmy.opt.latexFriendlyFire", cn.ixvemex.changedarmy.ArmyConfig.latexFriendlyFire),
                new Row(Component.m_237115_("changedarmy.config.hunt.note").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237113_("—"), null, null));
    }

    // ---------- hunger & supply ----------
    private static List<Row> sustainPage() {
        // formFittingSeconds, 10–7200 step 30, shows how the wrap interacts with an uneven range.
        // Forward goes 10, 40 … 7180, then 7210 exceeds 7200 and wraps to 10. Backward from 10
        // goes to 7200, and from there steps by 30 again.
        return List.of(
                bool("changedarmy.opt.hungerEnabled", cn.ixvemex.changedarmy.ArmyConfig.hungerEnabled),
                intRow("changedarmy.opt.hungerDecayMinutes", cn.ixvemex.changedarmy.ArmyConfig.hungerDecayMinutes, 1, 240, 1),
                intRow("changedarmy.opt.hungerWeakThreshold", cn.ixvemex.changedarmy.ArmyConfig.hungerWeakThreshold, 0, 20, 1),
                intRow("changedarmy.opt.hungerGraceMinutes", cn.ixvemex.changedarmy.ArmyConfig.hungerGraceMinutes, 0, 240, 1),
                intRow("changedarmy.opt.hungerForageThreshold", cn.ixvemex.changedarmy.ArmyConfig.hungerForageThreshold, 0, 20, 1),
                bool("changedarmy.opt.hungerSlowdownEnabled", cn.ixvemex.changedarmy.ArmyConfig.hungerSlowdownEnabled),
                intRow("changedarmy.opt.quartermasterChancePercent", cn.ixvemex.changedarmy.ArmyConfig.quartermasterChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.quartermasterFeedAmount", cn.ixvemex.changedarmy.ArmyConfig.quartermasterFeedAmount, 1, 20, 1),
                intRow("changedarmy.opt.quartermasterRangeBlocks", cn.ixvemex.changedarmy.ArmyConfig.quartermasterRangeBlocks, 8, 128, 4),
                // Quartermaster armor, form fitting, territory and camps
                bool("changedarmy.opt.quartermasterArmorEnabled", cn.ixvemex.changedarmy.ArmyConfig.quartermasterArmorEnabled),
                intRow("changedarmy.opt.quartermasterArmorChancePercent", cn.ixvemex.changedarmy.ArmyConfig.quartermasterArmorChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.quartermasterArmorEnchantChancePercent", cn.ixvemex.changedarmy.ArmyConfig.quartermasterArmorEnchantChancePercent, 0, 100, 5),
                bool("changedarmy.opt.formFittingEnabled", cn.ixvemex.changedarmy.ArmyConfig.formFittingEnabled),
                intRow("changedarmy.opt.formFittingSeconds", cn.ixvemex.changedarmy.ArmyConfig.formFittingSeconds, 10, 7200, 30),
                intRow("changedarmy.opt.formFittingMaxTier", cn.ixvemex.changedarmy.ArmyConfig.formFittingMaxTier, 1, 3, 1),
                bool("changedarmy.opt.captainTerritoryEnabled", cn.ixvemex.changedarmy.ArmyConfig.captainTerritoryEnabled),
                intRow("changedarmy.opt.captainTerritoryRadiusBlocks", cn.ixvemex.changedarmy.ArmyConfig.captainTerritoryRadiusBlocks, 4, 64, 2),
                intRow("changedarmy.opt.territoryGraceSeconds", cn.ixvemex.changedarmy.ArmyConfig.territoryGraceSeconds, 3, 120, 1),
                bool("changedarmy.opt.campEnabled", cn.ixvemex.changedarmy.ArmyConfig.campEnabled),
                intRow("changedarmy.opt.campBuildAfterMinutes", cn.ixvemex.changedarmy.ArmyConfig.campBuildAfterMinutes, 1, 60, 1),
                intRow("changedarmy.opt.campRadiusBlocks", cn.ixvemex.changedarmy.ArmyConfig.campRadiusBlocks, 4, 64, 2),
                intRow("changedarmy.opt.patrollerChancePercent", cn.ixvemex.changedarmy.ArmyConfig.patrollerChancePercent, 0, 100, 5),
                new Row(Component.m_237115_("changedarmy.config.sustain.note").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237113_("—"), null, null));
    }

    // ---------- dragon ----------
    private static List<Row> dragonPage() {
        // A null result means the addon was not found; otherwise the string is shown inside the
        // status text.
        String evidence = cn.ixvemex.changedarmy.dragon.DragonSlayer.addonEvidence();
        boolean addon = evidence != null;
        // The status key and colour are fixed when the page is built, so reopening the page or
        // switching tabs is what refreshes them.
        String status = addon ? "changedarmy.config.dragon.addon-on" : "changedarmy.config.dragon.addon-off";
        // Read-only rows evaluate their display supplier only when their button is created,
        // because the text is refreshed only after a click. The diagnostic and game-rule
        // descriptions are therefore snapshots taken at build time.
        return List.of(
                new Row(Component.m_237115_("changedarmy.config.dragon.status").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237110_(status, Component.m_237113_(evidence == null ? "-" : evidence))
                                .m_130940_(addon ? ChatFormatting.GREEN : ChatFormatting.RED), null, null),
                bool("changedarmy.opt.dragonMechEnabled", cn.ixvemex.changedarmy.ArmyConfig.dragonMechEnabled),
                bool("changedarmy.opt.dragonChatAnnounce", cn.ixvemex.changedarmy.ArmyConfig.dragonChatAnnounce),
                intRow("changedarmy.opt.dragonShockSeconds", cn.ixvemex.changedarmy.ArmyConfig.dragonShockSeconds, 1, 7200, 10),
                intRow("changedarmy.opt.dragonShockTier", cn.ixvemex.changedarmy.ArmyConfig.dragonShockTier, 1, 5, 1),
                intRow("changedarmy.opt.dragonBossHealth", cn.ixvemex.changedarmy.ArmyConfig.dragonBossHealth, 1, 10000, 25),
                bool("changedarmy.opt.dragonLockInventory", cn.ixvemex.changedarmy.ArmyConfig.dragonLockInventory),
                bool("changedarmy.opt.dragonLockHotbar", cn.ixvemex.changedarmy.ArmyConfig.dragonLockHotbar),
                bool("changedarmy.opt.dragonEmptyHand", cn.ixvemex.changedarmy.ArmyConfig.dragonEmptyHand),
                bool("changedarmy.opt.dragonDeathRevert", cn.ixvemex.changedarmy.ArmyConfig.dragonDeathRevert),
                bool("changedarmy.opt.dragonCureUnlock", cn.ixvemex.changedarmy.ArmyConfig.dragonCureUnlock),
                bool("changedarmy.opt.dragonBossAutoDetect", cn.ixvemex.changedarmy.ArmyConfig.dragonBossAutoDetect),
                intRow("changedarmy.opt.dragonKillCreditSeconds", cn.ixvemex.changedarmy.ArmyConfig.dragonKillCreditSeconds, 1, 300, 5),
                intRow("changedarmy.opt.dragonForceRetries", cn.ixvemex.changedarmy.ArmyConfig.dragonForceRetries, 1, 200, 5),
                intRow("changedarmy.opt.dragonForceRetryTicks", cn.ixvemex.changedarmy.ArmyConfig.dragonForceRetryTicks, 5, 200, 5),
                new Row(Component.m_237115_("changedarmy.config.dragon.diag").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237113_(cn.ixvemex.changedarmy.dragon.DragonSlayer.describe())
                                .m_130940_(ChatFormatting.GOLD), null, null),
                // Keep-form game rule status
                new Row(Component.m_237115_("changedarmy.config.dragon.keepform").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237113_(cn.ixvemex.changedarmy.dragon.DragonGameRules.describe())
                                .m_130940_(ChatFormatting.AQUA), null, null),
                new Row(Component.m_237115_("changedarmy.config.dragon.note").m_130940_(ChatFormatting.DARK_GRAY),
                        () -> Component.m_237113_("—"), null, null));
    }

    // ---------- name replacement integration ----------
    private static List<Row> renamePage() {
        // The key is chosen once at build time, while the colour inside the supplier calls
        // loaded() again whenever the text is evaluated.
        String renameStatus = TrueTransfurIntegration.loaded()
                ? "changedarmy.config.rename.active" : "changedarmy.config.rename.inactive";
        // Same pattern: the key is fixed at build, and the colour is recomputed when the supplier
        // runs.
        String apiStatus = ChangedIntegration.apiAvailable()
                ? "changedarmy.config.rename.api-ready" : "changedarmy.config.rename.api-missing";
        return List.of(
                new Row(Component.m_237115_("changedarmy.config.rename.mode").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237113_("Client Player#getName Mixin"), null, null),
                new Row(Component.m_237115_("changedarmy.config.rename.status").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237115_(renameStatus)
                                .m_130940_(TrueTransfurIntegration.loaded() ? ChatFormatting.GREEN : ChatFormatting.RED), null, null),
                new Row(Component.m_237115_("changedarmy.config.rename.api").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237115_(apiStatus)
                                .m_130940_(ChangedIntegration.apiAvailable() ? ChatFormatting.GREEN : ChatFormatting.RED), null, null),
                new Row(Component.m_237115_("changedarmy.config.rename.note").m_130940_(ChatFormatting.DARK_GRAY),
                        () -> Component.m_237113_("—"), null, null));
    }

    // ---------- TaCZ integration ----------
    private static List<Row> taczPage() {
        // Only the status row depends on whether the integration is loaded; the gunner and gunshot
        // settings below stay editable either way.
        String install = TaczIntegration.loaded() ? "changedarmy.config.tacz.on" : "changedarmy.config.tacz.off";
        return List.of(
                new Row(Component.m_237115_("changedarmy.config.tacz.status").m_130940_(ChatFormatting.GRAY),
                        () -> Component.m_237115_(install).m_130940_(
                                TaczIntegration.loaded() ? ChatFormatting.GREEN : ChatFormatting.RED), null, null),
                bool("changedarmy.opt.gunnerSquadEnabled", cn.ixvemex.changedarmy.ArmyConfig.gunnerSquadEnabled),
                intRow("changedarmy.opt.gunnerMobChancePercent", cn.ixvemex.changedarmy.ArmyConfig.gunnerMobChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.gunnerSquadChancePercent", cn.ixvemex.changedarmy.ArmyConfig.gunnerSquadChancePercent, 0, 100, 5),
                intRow("changedarmy.opt.gunnerFireIntervalSeconds", cn.ixvemex.changedarmy.ArmyConfig.gunnerFireIntervalSeconds, 1, 60, 1),
                intRow("changedarmy.opt.gunnerGunDropChancePercent", cn.ixvemex.changedarmy.ArmyConfig.gunnerGunDropChancePercent, 0, 100, 5),
                bool("changedarmy.opt.gunnerNonLethal", cn.ixvemex.changedarmy.ArmyConfig.gunnerNonLethal),
                doubleRow("changedarmy.opt.gunnerShotDamage", cn.ixvemex.changedarmy.ArmyConfig.gunnerShotDamage, 0.5, 40.0, 0.5),
                bool("changedarmy.opt.gunnerWarningShots", cn.ixvemex.changedarmy.ArmyConfig.gunnerWarningShots),
                bool("changedarmy.opt.gunshotAttractionEnabled", cn.ixvemex.changedarmy.ArmyConfig.gunshotAttractionEnabled),
                intRow("changedarmy.opt.gunshotRangeBlocks", cn.ixvemex.changedarmy.ArmyConfig.gunshotRangeBlocks, 8, 256, 4),
                bool("changedarmy.opt.gunshotAttack", cn.ixvemex.changedarmy.ArmyConfig.gunshotAttack),
                bool("changedarmy.opt.gunshotAllNamespaces", cn.ixvemex.changedarmy.ArmyConfig.gunshotAllNamespaces),
                new Row(Component.m_237115_("changedarmy.config.tacz.note").m_130940_(ChatFormatting.DARK_GRAY),
                        () -> Component.m_237113_("—"), null, null));
    }

    // ---------- mob groups ----------
    private static List<Row> groupsPage() {
        Row group = new Row(Component.m_237115_("changedarmy.opt.squadGroup"),
                () -> Component.m_237115_("changedarmy.group." + cn.ixvemex.changedarmy.ArmyConfig.squadGroup.get().name())
                        .m_130940_(ChatFormatting.GOLD),
                () -> { var gs = cn.ixvemex.changedarmy.ArmyConfig.SquadGroup.values();
                        // Same forward wrap as the potion tier, applied to the SquadGroup
                        // constants.
                        cn.ixvemex.changedarmy.ArmyConfig.squadGroup.set(
                                gs[(cn.ixvemex.changedarmy.ArmyConfig.squadGroup.get().ordinal() + 1) % gs.length]); save(); },
                () -> { var gs = cn.ixvemex.changedarmy.ArmyConfig.SquadGroup.values();
                        // Backward wrap: adding gs.length − 1 keeps the index non-negative before
                        // the modulo.
                        cn.ixvemex.changedarmy.ArmyConfig.squadGroup.set(
                                gs[(cn.ixvemex.changedarmy.ArmyConfig.squadGroup.get().ordinal() + gs.length - 1) % gs.length]); save(); });
        // Built into a mutable list, unlike the other pages; the result is used only for reading.
        List<Row> out = new ArrayList<>();
        out.add(group);
        out.add(bool("changedarmy.opt.autoDiscoverMembers", cn.ixvemex.changedarmy.ArmyConfig.autoDiscoverMembers));
        out.add(bool("changedarmy.opt.allGroupsJoinArmies", cn.ixvemex.changedarmy.ArmyConfig.allGroupsJoinArmies));
        out.add(bool("changedarmy.opt.preferLatexHunters", cn.ixvemex.changedarmy.ArmyConfig.preferLatexHunters));
        out.add(new Row(Component.m_237115_("changedarmy.config.list.note")
                .m_130940_(ChatFormatting.GRAY), () -> Component.m_237113_("—"), null, null));
        return out;
    }

    // ---------- Panel layout ----------
    @Override
    protected void m_7856_() {
        // Old controls are forgotten before new ones are made, so that placed holds only widgets
        // of the current rebuild.
        placed.clear();
        // Rows come fresh from the builder for the current page, which also re-reads any status
        // shown on it.
        rows = PAGES.get(page).build();
        // Tab spacing and height of one tab line.
        int gap = 2;
        int rowHeight = 22;
        // Space for tabs, keeping 12 px on each side and never less than 1, so the divisions below
        // cannot divide by zero.
        int avail = Math.max(1, this.f_96543_ - 24);
        // Tabs shrink to fit the screen width and wrap onto further rows when needed
        int tabW = Mth.m_14045_((avail - (PAGE_TITLES.size() - 1) * gap) / PAGE_TITLES.size(), 26, 54);
        // At 480 px wide, avail is 456 and tabW is (456 − 18) / 10 = 43, so (456 + 2) / 45 = 10
        // tabs fit in one line. At 200 px wide, tabW is clamped up to 26, perRow is 178 / 28 = 6,
        // and the tabs need two lines.
        int perRow = Math.max(1, (avail + gap) / (tabW + gap));
        // Ceiling division: 10 tabs at 6 per line gives (10 + 5) / 6 = 2 lines.
        int tabRows = (PAGE_TITLES.size() + perRow - 1) / perRow;

        // At 480 px wide, the panel is 420 px and starts at x = 240 − 210 = 30.
        contentWidth = Math.min(420, this.f_96543_ - 40);
        contentLeft = this.f_96543_ / 2 - contentWidth / 2;
        // Leaves room below the panel for the done button at height − 28.
        contentBottom = this.f_96544_ - 36;
        // Content starts below the tab rows; on very short screens it is pinned near the bottom instead
        contentTop = 28 + tabRows * rowHeight + 8;
        // At a height of 100 with one tab line, contentTop would be 58. Because 58 + 22 exceeds
        // 64, it moves to max(40, 42) = 42, while contentBottom stays at 64.
        if (contentTop + rowHeight > this.f_96544_ - 36) contentTop = Math.max(40, this.f_96544_ - 58);

        for (int i = 0; i < PAGE_TITLES.size(); i++) {
            int rowIndex = i / perRow;
            int col = i % perRow;
            // The last line may be short: 10 tabs at 6 per line leave 4 in line two. That line is
            // then 4·26 + 3·2 = 110 px wide and centred on its own.
            int actualPerRow = Math.min(perRow, PAGE_TITLES.size() - rowIndex * perRow);
            int rowTotalW = actualPerRow * tabW + (actualPerRow - 1) * gap;
            int x = this.f_96543_ / 2 - rowTotalW / 2 + col * (tabW + gap);
            int y = 28 + rowIndex * rowHeight;
            // Copied into an effectively final local so each tab's lambda keeps its own index.
            int target = i;
            net.minecraft.client.gui.components.Button tab = net.minecraft.client.gui.components.Button
                    .m_253074_(Component.m_237115_(PAGE_TITLES.get(i))
                                    .m_130940_(i == page ? ChatFormatting.WHITE : ChatFormatting.GRAY),
                            b -> { if (page != target) { page = target; scroll = 0;
                                   // Page and scroll are set before the rebuild so that it builds
                                   // the newly chosen page from the top. Clicking the tab that is
                                   // already open does nothing.
                                   this.m_232761_(); } })
                    .m_252987_(x, y, tabW, 20).m_253136_();
            this.m_142416_(tab);
        }
        // The done button sits centred at the bottom and closes through the same path as the
        // Escape key, back to the parent.
        this.m_142416_(net.minecraft.client.gui.components.Button
                .m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 50, this.f_96544_ - 28, 100, 20).m_253136_());

        // Each option row gets a control button; its on-screen position is set by relayout().
        int baseY = 0;
        for (Row row : rows) {
            // The initial y is only the row offset; relayout() below moves every control to its
            // real position.
            ControlButton control = new ControlButton(contentLeft + contentWidth - CTRL_W, baseY, CTRL_W, row);
            this.m_142416_(control);
            placed.add(new Placed(control, baseY));
            // Offsets grow by STEP_Y, matching the label spacing in the render method.
            baseY += STEP_Y;
        }
        // Applies the retained scroll, so a rebuild caused by resizing keeps the list where it
        // was.
        relayout();
    }

    /** Moves the control buttons to their row positions for the current scroll offset. */
    private void relayout() {
        // With contentTop 58 and scroll 48, the third row (baseY 48) sits exactly at 58, and the
        // rows above it are pushed above the panel.
        int y0 = contentTop - (int) scroll;
        for (Placed p : placed) {
            p.button().m_264152_(contentLeft + contentWidth - CTRL_W, y0 + p.baseY());
        }
    }

    /**
     * Every row counts 24 px, the gap after the last one included.
     */
    private int contentHeight() { return rows.size() * STEP_Y; }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Height 480 with one tab line gives a view of 444 − 58 = 386. A page of 36 rows is 864
        // px, so the scroll can reach at most 478.
        int view = Math.max(0, contentBottom - contentTop);
        double max = Math.max(0, contentHeight() - view);
        // Each wheel notch moves 20 px; a positive delta scrolls toward the top. The clamp keeps
        // the value inside 0..max.
        double next = Mth.m_14008_(scroll - delta * 20.0, 0, max);
        // Skips the relayout when the clamp left the offset unchanged, for example at either end.
        if (Math.abs(next - scroll) > 0.01) { scroll = next; relayout(); }
        // Always reports the wheel event as handled, even when nothing moved.
        return true;
    }

    // ---------- Rendering ----------
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The base render is not called, so this method draws the background and every widget
        // itself.
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xFFFFFF);
        try {
            // Width of the title in pixels, used to place the icon just left of the centred text.
            int tw = this.f_96547_.m_92852_(this.f_96539_);
            g.m_280218_(BADGE, this.f_96543_ / 2 - tw / 2 - 20, 11, 0, 0, 16, 16);
        } catch (Throwable ignored) { /* Decoration icon rendering failures should not break configuration */ }

        // The hint line sits just above the content panel.
        int hintY = Math.min(this.f_96544_ - 44, contentTop - 10);
        g.m_280614_(this.f_96547_, Component.m_237115_("changedarmy.config.hint")
                .m_130940_(ChatFormatting.DARK_GRAY), contentLeft + 2, hintY, 0x8A8A8A, false);
        // Saved notice for a short while after a change.
        if (System.currentTimeMillis() < statusUntil) {
            // Drawn one line above the hint while the 2-second window from the last click is still
            // open.
            g.m_280614_(this.f_96547_, Component.m_237115_("changedarmy.config.saved")
                    .m_130940_(ChatFormatting.GREEN), contentLeft + 2, hintY - 10, 0x55FF55, false);
        }

        // Panel
        int view = Math.max(1, contentBottom - contentTop);
        // From here until the scissor is disabled, labels and value buttons are clipped to the
        // panel rectangle.
        g.m_280588_(contentLeft, contentTop, contentLeft + contentWidth, contentBottom);
        // Starts at the same position relayout() gives the first button, so each label lines up
        // with its control.
        int baseY = contentTop - (int) scroll;
        // Labels wider than the space left of the control are shortened with an ellipsis.
        for (Row row : rows) {
            // Draws only rows within one step of the panel; rows farther out would be clipped
            // anyway.
            if (baseY + ROW_H >= contentTop - STEP_Y && baseY <= contentBottom + STEP_Y) {
                // Never below 60 px, even when the panel is narrow.
                int labelWidth = Math.max(60, contentWidth - CTRL_W - 8);
                Component label = row.label();
                // Each pass drops four characters and adds one ellipsis, so the text gets three
                // characters shorter per pass until it fits. The shortened copy is plain text and
                // does not keep the label's colour style.
                while (label != null && !label.getString().isEmpty()
                        && this.f_96547_.m_92852_(label) > labelWidth) {
                    String text = label.getString();
                    label = Component.m_237113_(text.substring(0, Math.max(0, text.length() - 4)) + "…");
                }
                // The text sits 8 px below the row's top inside the 22 px row.
                g.m_280614_(this.f_96547_, label, contentLeft + 2, baseY + 8, 0xE0E0E0, false);
            }
            baseY += STEP_Y;
        }
        // Drawn under the scissor; each control also skips drawing when it lies entirely outside
        // the panel.
        for (Placed p : placed) p.button().m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280618_();

        // Tabs and the done button are drawn outside the clipped panel.
        for (GuiEventListener child : this.m_6702_()) {
            // Identity test against the placed list picks out the tabs and done button, which must
            // be drawn unclipped.
            if (child instanceof net.minecraft.client.gui.components.Button b
                    && placed.stream().noneMatch(p -> p.button() == b)) {
                b.m_88315_(g, mouseX, mouseY, partialTick);
            }
        }
    }

    @Override
    public void m_7379_() { this.f_96541_.m_91152_(parent); }

    /**
     * Inner class so it can read the panel bounds and set statusUntil on the enclosing screen.
     */
    private final class ControlButton extends net.minecraft.client.gui.components.Button {
        private final Row row;
        ControlButton(int x, int baseY, int width, Row row) {
            // Initial message shows the row's current value.
            super(net.minecraft.client.gui.components.Button
                    .m_253074_(row.display() == null ? Component.m_237113_("—") : row.display().get(), b -> {})
                    .m_252987_(x, baseY, width, ROW_H));
            this.row = row;
        }
        /**
         * Left press: runs the forward action, re-reads the text, and starts the 2-second saved
         * notice. Rows with a null action ignore the press completely.
         */
        @Override public void m_5691_() { if (row.left() != null) { row.left().run(); refreshMessage(); statusUntil = System.currentTimeMillis() + 2000L; } }
        /**
         * Updates the label from the live config value after a change.
         */
        void refreshMessage() { if (row.display() != null) this.m_93666_(row.display().get()); }
        // Buttons scrolled outside the panel neither render nor react to the mouse.
        private boolean visibleInViewport() {
            // Counts a button as visible while any part overlaps the panel; a button at y 40 with
            // height 22 and contentTop 58 still passes, and the scissor hides its upper part.
            return this.m_252907_() + this.m_93694_() > contentTop && this.m_252907_() < contentBottom;
        }
        @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (visibleInViewport()) super.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        /**
         * Hover and highlight are turned off while the button is outside the panel.
         */
        @Override public boolean m_5953_(double mx, double my) { return visibleInViewport() && super.m_5953_(mx, my); }
        // The base click test uses the plain bounds, so clicks are refused outside the panel too.
        @Override public boolean m_6375_(double mx, double my, int button) { return visibleInViewport() && super.m_6375_(mx, my, button); }
        @Override public boolean m_6348_(double mx, double my, int button) {
            // Right button only: the bounds test and the visibility test must both pass before the
            // backward action runs and the event is reported as handled.
            if (button == 1 && row.right() != null && super.m_5953_(mx, my) && visibleInViewport()) {
                row.right().run(); refreshMessage(); statusUntil = System.currentTimeMillis() + 2000L; return true;
            }
            // Every other button, or a miss, goes to the default handling.
            return super.m_6348_(mx, my, button);
        }
    }
}

/*
 * Registers this mod's own electric-shock mob effect through a deferred register, and looks up a
 * form-fitting entry under the changed namespace that may be either a mob effect or an
 * enchantment. register has to be given the mod event bus before ELECTRIC_SHOCK can ever become
 * present. The form-fitting lookup runs once, lazily, on the first call to formFitting or
 * formFittingEnchantment, and its results are cached in volatile fields. electricShock instead
 * checks the registry on every call. describe turns these lookups into a one-line status string
 * and never throws.
 */
package cn.ixvemex.changedarmy.effect;

import cn.ixvemex.changedarmy.ChangedArmyMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 「贴身改造」（changed:form_fitting）借用前置的条目；前置若是附魔也顺着兼容，其余功能不受影响。
 * 触电效果整套自带。
 */
public final class ModEffects {

    private ModEffects() {
    }

    /**
     * Only FORM_FITTING_ID uses this namespace; the shock effect and its register live under
     * changedarmy.
     */
    public static final String NAMESPACE = "changed";

    public static final ResourceLocation FORM_FITTING_ID =
            new ResourceLocation(NAMESPACE, "form_fitting");

    public static final ResourceLocation ELECTRIC_SHOCK_ID =
            new ResourceLocation("changedarmy", "electric_shock");

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.Keys.MOB_EFFECTS,
                    "changedarmy");

    /**
     * The supplier runs when the deferred register fires, not when the class loads; 0x6FE8FF is
     * the RGB colour handed to MobEffect.
     */
    public static final RegistryObject<MobEffect> ELECTRIC_SHOCK = EFFECTS.register(
            "electric_shock",
            () -> new NamedMobEffect(MobEffectCategory.HARMFUL, 0x6FE8FF,
                    "changedarmy.effect.electric_shock"));

    /**
     * 从前置借用的贴身条目：状态效果或附魔（只查一次）。都没找到时为 null，调用方忽略即可。
     */
    private static volatile MobEffect borrowedFitting;
    /**
     * Set only when no mob effect exists under FORM_FITTING_ID, so at most one of the two borrowed
     * fields is non-null.
     */
    private static volatile net.minecraft.world.item.enchantment.Enchantment borrowedFittingEnchantment;
    /**
     * Written last inside the synchronized block, so a thread that reads true also sees both
     * borrowed fields; it is set even when the lookup throws, so a failed lookup is never retried.
     */
    private static volatile boolean fittingProbed;

    /**
     * Without this call ELECTRIC_SHOCK never becomes present and electricShock always returns
     * null.
     */
    public static void register(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
    }

    public static String describe() {
        try {
            MobEffect fitting = formFitting();
            net.minecraft.world.item.enchantment.Enchantment fittingEnc =
                    fitting == null ? formFittingEnchantment() : null;
            String fittingDesc;
            if (fitting != null) {
                fittingDesc = FORM_FITTING_ID + "(前置的效果)";
            } else if (fittingEnc != null) {
                fittingDesc = FORM_FITTING_ID + "(前置的附魔)";
            } else {
                fittingDesc = "未找到(前置没有这个条目)";
            }
            MobEffect shock = electricShock();
            // Three outcomes: our own object resolved gives the plain id; the id held by a
            // different object gives the occupied text; the id absent gives none. Both fallback
            // texts say a countdown is used instead.
            String shockDesc = shock != null
                    ? String.valueOf(ELECTRIC_SHOCK_ID)
                    : (ForgeRegistries.MOB_EFFECTS.containsKey(ELECTRIC_SHOCK_ID)
                            ? "被别的条目占用(改用倒计时兜底)"
                            : "none(改用倒计时兜底)");
            return "form_fitting=" + fittingDesc + "; electric_shock=" + shockDesc;
        } catch (Throwable t) {
            return "probe-error: " + t.getClass().getSimpleName();
        }
    }

    /** 前置自带的「贴身改造」状态效果（前置是附魔时返回 null）。 */
    public static MobEffect formFitting() {
        probeFitting();
        return borrowedFitting;
    }

    /** 前置自带的「贴身改造」附魔（前置是状态效果时返回 null）。 */
    public static net.minecraft.world.item.enchantment.Enchantment formFittingEnchantment() {
        probeFitting();
        return borrowedFittingEnchantment;
    }

    /**
     * Double-checked locking: the unsynchronized check is the fast path, and the recheck under the
     * class lock lets only one thread do the lookup.
     */
    private static void probeFitting() {
        if (fittingProbed) {
            return;
        }
        synchronized (ModEffects.class) {
            if (fittingProbed) {
                return;
            }
            try {
                MobEffect eff = ForgeRegistries.MOB_EFFECTS.getValue(FORM_FITTING_ID);
                net.minecraft.world.item.enchantment.Enchantment enc =
                        eff == null ? ForgeRegistries.ENCHANTMENTS.getValue(FORM_FITTING_ID) : null;
                borrowedFitting = eff;
                borrowedFittingEnchantment = enc;
                if (eff == null && enc == null) {
                    ChangedArmyMod.LOGGER.info("[ChangedArmy] 前置 changed 里没有 {}，"
                            + "供给员这次不会附加贴身（其余功能不受影响）。", FORM_FITTING_ID);
                } else {
                    ChangedArmyMod.LOGGER.info("[ChangedArmy] 贴身借用前置条目 {}：{}",
                            FORM_FITTING_ID, eff != null ? "状态效果" : "附魔");
                }
            } catch (Throwable t) {
                // If getValue throws, the assignments above are skipped and both borrowed fields
                // keep their previous values, which are null on the first run.
                ChangedArmyMod.LOGGER.debug("[ChangedArmy] 贴身条目查找失败：{}", t.toString());
            }
            fittingProbed = true;
        }
    }

    /** 触电效果只用自己注册的那份，撞号就返回 null，由调用方走倒计时兜底。 */
    public static MobEffect electricShock() {
        try {
            // Before the register event has fired this returns null rather than letting get throw.
            if (!ELECTRIC_SHOCK.isPresent()) {
                return null;
            }
            MobEffect own = ELECTRIC_SHOCK.get();
            MobEffect resolved = ForgeRegistries.MOB_EFFECTS.getValue(ELECTRIC_SHOCK_ID);
            // Reference comparison: if another object holds changedarmy:electric_shock, the
            // registry returns that object instead and null comes back, so callers fall back to
            // the countdown.
            return resolved == own ? own : null;
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 触电效果取用失败：{}", t.toString());
            return null;
        }
    }

    /** 用构造时给定的翻译键作为描述 ID。 */
    public static class NamedMobEffect extends MobEffect {
        private final String translationKey;

        public NamedMobEffect(MobEffectCategory category, int color, String translationKey) {
            super(category, color);
            this.translationKey = translationKey;
        }

        @Override
        public String m_19481_() {
            // Returns the key given to the constructor, for ELECTRIC_SHOCK
            // "changedarmy.effect.electric_shock".
            return translationKey;
        }
    }
}

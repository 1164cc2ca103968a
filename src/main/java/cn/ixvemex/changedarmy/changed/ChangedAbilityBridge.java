/*
 * Lets a mob actually fire the changed soften ability through reflection. The first public call
 * runs probe(), which resolves the ability classes by name and caches Method handles and the
 * soften ability object in static fields. Every public entry point then calls instanceFor() to get
 * the mob's ability instance and invokes lifecycle methods on it by name, mostly through call0().
 * Each of startSoften, tickSoften and stopSoften resolves the instance again, so they share
 * nothing except what the mob itself stores. Failures turn into false, null or a silent return,
 * and probe() logs its outcome.
 */
package cn.ixvemex.changedarmy.changed;

import cn.ixvemex.changedarmy.ChangedArmyMod;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * changed 能力在 mob 上的<b>反射接入</b>桥：让任务中真正发动 changed 能力（soften 等）。
 * changed 未装时整体 no-op；反射拿不到或抛错时软失败，绝不中断。
 *
 * <p>接入方式：先取得 mob 的能力实例——优先 {@code AbstractAbility#getAbilityInstance(entity, ability)}，
 * 取不到时回退 {@code IAbstractChangedEntity#forEither → makeInstance → ChangedEntity#registerAbility}；
 * 再依次反射调用 {@code canUse()} → {@code startUsing()} / {@code tickIdle()} / {@code stopUsing()}。
 */
public final class ChangedAbilityBridge {

    /** changed_addon soften 能力 id。 */
    public static final ResourceLocation SOFTEN_ID = new ResourceLocation("changed_addon", "soften");

    /**
     * These names go through Class.forName only inside probe(), after the loaded check, so none of
     * these classes is touched when changed is absent.
     */
    private static final String ABILITIES_CLASS = "net.ltxprogrammer.changed.init.ChangedAbilities";
    private static final String ABSTRACT_ABILITY_CLASS = "net.ltxprogrammer.changed.ability.AbstractAbility";
    private static final String ABSTRACT_INSTANCE_CLASS = "net.ltxprogrammer.changed.ability.AbstractAbilityInstance";
    private static final String IACE_CLASS = "net.ltxprogrammer.changed.ability.IAbstractChangedEntity";
    /** 声明 registerAbility 的实体类；运行期 changed jar 存在，未装则软失败。 */
    private static final String CHANGED_ENTITY_CLASS = "net.ltxprogrammer.changed.entity.ChangedEntity";

    /** 是否已做过一次性反射探测（结果缓存，失败为 null→ 软失败 no-op）。 */
    private static boolean probed;
    /** RL→能力。 */
    private static Method getAbilityMethod;
    /** 优先获取路径：(entity, ability)→ 实例。 */
    private static Method getInstMethod;
    /** 回退：ability.makeInstance(either)→ 实例。 */
    private static Method makeInstMethod;
    /** EitherEntity 包装（静态）。 */
    private static Method forEitherMethod;
    /** ChangedEntity#registerAbility(Predicate, instance)（非公开实例方法，回退注册用）。 */
    private static Method registerMethod;
    /**
     * abilityClass is searched for getAbilityInstance and makeInstance. instanceClass is the
     * second parameter type used to find registerAbility.
     */
    private static Class<?> abilityClass;
    private static Class<?> instanceClass;

    /** soften 能力对象（探测得到时；用到时以 (entity, ability) 取回 mob 实例）。 */
    private static Object softenAbility;
    /** 探测结果摘要（诊断用）。 */
    private static String bindings = "not probed";

    private ChangedAbilityBridge() {}

    /** 一次性反射探测 changed 能力相关方法；changed 未装直接返回（no-op）。 */
    private static synchronized void probe() {
        // probed is set before any lookup, so a probe that fails part-way is never retried. If
        // changed is not loaded, probed stays false and a later call probes again.
        if (probed || !ChangedIntegration.changedLoaded()) return;
        probed = true;
        try {
            // A missing class throws and jumps to the outer catch. Fields assigned before that
            // point keep their values, and later ones stay null.
            Class<?> abilities = Class.forName(ABILITIES_CLASS);
            getAbilityMethod = findStaticNamed(abilities, "getAbility", 1);

            abilityClass = Class.forName(ABSTRACT_ABILITY_CLASS);
            instanceClass = Class.forName(ABSTRACT_INSTANCE_CLASS);
            getInstMethod = findStaticNamed(abilityClass, "getAbilityInstance", 2);
            makeInstMethod = findNamed(abilityClass, "makeInstance", 1);

            Class<?> iace = Class.forName(IACE_CLASS);
            forEitherMethod = findStaticNamed(iace, "forEither", 1);
            Class<?> ce = Class.forName(CHANGED_ENTITY_CLASS);
            Method reg = null;
            // registerAbility is non-public and declared on ChangedEntity, so it needs
            // getDeclaredMethod plus setAccessible. Its own catch means its absence only disables
            // the fallback path in instanceFor.
            try {
                reg = ce.getDeclaredMethod("registerAbility", Predicate.class, instanceClass);
                reg.setAccessible(true);
            } catch (Throwable ignored) {}
            registerMethod = reg;

            // If getAbility is not found or returns null, softenAbility stays null, and every
            // soften call returns early.
            if (getAbilityMethod != null) {
                softenAbility = getAbilityMethod.invoke(null, SOFTEN_ID);
            }
        } catch (Throwable t) {
            // changed 能力类拿不到（版本不符/绑定缺失）——软失败，按兜底机制运行。
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] changed 能力桥探测失败（按兜底机制运行）：{}", t.toString());
        }
        // The summary is built after the catch, so it reports whatever did bind. For example,
        // soften resolved but no registerAbility gives "soften=changed_addon:soften;
        // inject=missing".
        bindings = "soften=" + (softenAbility != null ? "changed_addon:soften" : "none")
                + "; inject=" + (registerMethod != null && makeInstMethod != null && forEitherMethod != null ? "ok" : "missing");
        ChangedArmyMod.LOGGER.info("[ChangedArmy] changed 能力桥：{}", bindings);
    }

    /** 按名+参数个数找公开静态方法（getMethods 含继承的公开方法）。 */
    private static Method findStaticNamed(Class<?> c, String name, int arity) {
        try {
            // getMethods lists only public methods, inherited ones included. Parameter types are
            // not compared, so among same-named overloads with equal arity the first one listed
            // wins.
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == arity && Modifier.isStatic(m.getModifiers())) return m;
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** 按名+参数个数找公开方法（不区分静态与否）。 */
    private static Method findNamed(Class<?> c, String name, int arity) {
        try {
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == arity) return m;
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    public static String describeBindings() { probe(); return bindings; }

    /** soften 能力可调的前提：changed 在 + soften 能力取得 + (entity,ability)→实例 路径可用。 */
    public static boolean softenAvailable() { probe(); return softenAbility != null && getInstMethod != null; }

    /**
     * 拿到 (mob, ability) 的实例：<b>优先</b>公开 {@code getAbilityInstance(entity, ability)}；
     * 取不到且可注册时走 {@code forEither→makeInstance→registerAbility}。
     * 都拿不到或抛错→ {@code null}（软失败绝不 halt）。
     */
    private static Object instanceFor(LivingEntity user, Object ability) {
        try {
            // If getAbilityInstance was never found, this call throws and the catch returns null,
            // so no fallback is attempted.
            Object inst = getInstMethod.invoke(null, user, ability);
            if (inst != null) return inst;
            // The fallback needs all three handles. Any one missing means no instance can be
            // created and registered.
            if (makeInstMethod == null || forEitherMethod == null || registerMethod == null) return null;
            Object wrapper = forEitherMethod.invoke(null, user);
            if (wrapper == null) return null;
            Object created = makeInstMethod.invoke(ability, wrapper);
            if (created == null) return null;
            // The new instance is registered with a predicate that returns false for every
            // argument. The lookup is then repeated so the instance the entity now holds is
            // preferred, with the freshly made one as a fallback.
            registerMethod.invoke(user, (Predicate<Object>) always -> false, created);
            Object now = getInstMethod.invoke(null, user, ability);
            return now != null ? now : created;
        } catch (Throwable t) { return null; }
    }

    /** 同名无参方法反射调用（best-effort：不存在/失败→null，调用方各自降级）。 */
    private static Object call0(Object target, String name) {
        try {
            // The lookup runs on the instance's runtime class, so public methods from a concrete
            // subclass are found.
            Method m = findNamed(target.getClass(), name, 0);
            return m == null ? null : m.invoke(target);
        } catch (Throwable t) { return null; }
    }

    // ── 公开 API：任务 goal 调用（软失败绝不 halt） ──────────────────────

    /**
     * 触发 soften 能力：{@code canUse} 为 false 时不发动，否则 {@code startUsing}，并即刻
     * {@code tickIdle} 一次。changed 未装/能力缺失/条件不满足/反射失败→ {@code false}。
     */
    public static boolean startSoften(Mob mob) {
        probe();
        if (softenAbility == null || mob == null) return false;
        Object inst = instanceFor(mob, softenAbility);
        if (inst == null) return false;
        try {
            Object can = call0(inst, "canUse");
            // Only an explicit Boolean.FALSE blocks the start. A null result, from a missing
            // canUse or a failed call, lets it proceed.
            if (Boolean.FALSE.equals(can)) return false; // 条件不满足 → 不发动
            // startUsing is looked up directly rather than through call0, so its absence is
            // reported as false instead of being passed over.
            Method start = findNamed(inst.getClass(), "startUsing", 0);
            if (start == null) return false;
            start.invoke(inst);
            call0(inst, "tickIdle"); // 首 tick 立即生效，免等下一 goal tick
            return true;
        } catch (Throwable t) { return false; }
    }

    /** 激活期每 goal-tick 走能力骨架（{@code tickIdle}）。 */
    public static void tickSoften(Mob mob) {
        probe();
        if (softenAbility == null || mob == null) return;
        // Each tick resolves the instance again, so if the direct lookup returns null, the
        // fallback may create and register another instance.
        Object inst = instanceFor(mob, softenAbility);
        if (inst == null) return;
        try { call0(inst, "tickIdle"); } catch (Throwable ignored) {}
    }

    /** 任务结束主动收口（{@code stopUsing}）。 */
    public static void stopSoften(Mob mob) {
        probe();
        if (softenAbility == null || mob == null) return;
        // Stopping also goes through instanceFor, so when no instance exists yet, it may first
        // create one and then stop it.
        Object inst = instanceFor(mob, softenAbility);
        if (inst == null) return;
        try { call0(inst, "stopUsing"); } catch (Throwable ignored) {}
    }
}

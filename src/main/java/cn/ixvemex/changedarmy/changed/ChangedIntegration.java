/*
 * Connects to the Changed mod at runtime through reflection. probe() loads the mod's
 * ProcessTransfur and TransfurVariant classes, selects static methods by name and parameter shape,
 * and stores them with readiness flags in static fields; every public entry point calls probe()
 * itself before reading them. Queries such as isHumanForm, playerVariant and transfurProgress
 * invoke the bound methods and fall back to the config value or a sentinel when anything fails.
 * forceTransfur first resolves a variant object: the harvested map, then an entity-type registry
 * lookup, then the variant list, then a prototype entity. It applies the variant through
 * progressTransfur or the detected setter, and revertToHuman uses the anti method or a human
 * variant.
 */
package cn.ixvemex.changedarmy.changed;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.ModList;

/**
 * Changed Mod 集成：运行期通过反射对接 Changed 的形态 API。
 *
 * <p>探测顺序：形态查询 {@code getPlayerTransfurVariantSafe(Player)}（返回 Optional）
 * → {@code isPlayerNotLatex()}（布尔）→ {@code getPlayerTransfurVariant(Player)}。
 * 变体获取：{@code TransfurVariant.getEntityVariant(LivingEntity)}（按当前实体）或遍历
 * {@code getPublicTransfurVariants()} 等变体集合并对比 {@code getEntityType()}。
 */
public final class ChangedIntegration {
    /**
     * Mod ids checked through ModList; probe() does nothing until the first one reports loaded.
     */
    public static final String CHANGED_ID = "changed";
    public static final String ADDON_ID = "changed_addon";

    /**
     * Fully qualified names loaded with Class.forName in probe(); both must resolve before any
     * method lookup runs.
     */
    private static final String PT_CLASS = "net.ltxprogrammer.changed.process.ProcessTransfur";
    private static final String TV_CLASS = "net.ltxprogrammer.changed.entity.variant.TransfurVariant";

    /**
     * Becomes true only after both Changed classes load; from then on probe() returns at once, so
     * the bindings are fixed for the rest of the run.
     */
    private static boolean probed;
    /**
     * Counts probe() calls made while Changed is loaded but its classes are not yet found; the
     * seventh such call increments this to 7, exceeds 6 and returns, as does every later call.
     */
    private static int probeTries;
    /**
     * Each ready flag mirrors whether the matching Method field was found, and the public methods
     * check the flag rather than the field.
     */
    private static boolean formApiReady;
    private static boolean variantApiReady;
    private static boolean assimilateApiReady;
    private static boolean progressApiReady;
    private static boolean antiApiReady;
    private static boolean setterApiReady;
    /**
     * Summary text from buildBindings; it keeps this placeholder until probe() gets past class
     * loading.
     */
    private static String bindings = "not probed";

    /** 形态查询模式：0 无；1 Optional getPlayerTransfurVariantSafe；2 boolean isPlayerNotLatex；3 旧版 Object getPlayerTransfurVariant。 */
    private static int formMode;
    /**
     * Static query taking one Player argument; formMode decides how its return value is read.
     */
    private static Method formMethod;
    private static Method variantOfEntityMethod;  // getEntityVariant(LivingEntity) — 按当前实体取变体
    private static Method variantsMethod;         // get...TransfurVariants() / get...Variants()
    private static Method variantTypeMethod;      // 实例 getEntityType()
    private static Method progressMethod;         // progressTransfur(LivingEntity, float, TransfurVariant) → 强制异化
    private static Method readProgressMethod;     // getPlayerTransfurProgress(Player) — 读取玩家吸收度
    private static Method antiMethod;             // 解除兽化 → 回到人类（若存在）
    private static Method setMethod;             // 玩家形态直设（setLatexPlayer 等）
    private static Class<?> transfurVariantClass; // 变体类型，用于 instanceof 校验
    /**
     * Hits from findVariantFor, keyed by EntityType; nothing in this class ever removes entries.
     */
    private static final Map<EntityType<?>, Object> VARIANT_CACHE = new HashMap<>();
    /**
     * Types whose variant-list scan found nothing, so findVariantFor does not rescan them on later
     * calls.
     */
    private static final Map<EntityType<?>, Boolean> VARIANT_MISS = new HashMap<>();
    /**
     * 已捕获的形态变体对象，按 entity_type 注册键（或解析过的变体 id）存放；
     * 强制兽化时优先使用这里的对象。
     */
    private static final Map<String, Object> HARVESTED = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * 原型探针缓存：为某 entity_type 创建原型实体并调 getEntityVariant 倒推变体对象，
     * 结果（对象或"试过没有"）按 entity_type 缓存、只探一次。
     */
    private static final Map<EntityType<?>, Object> PROTOTYPE_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Sentinel stored instead of null, because ConcurrentHashMap rejects null values; it marks a
     * type as tried with no result.
     */
    private static final Object PROTOTYPE_MISS = new Object();

    /**
     * Static members only; no instances are created.
     */
    private ChangedIntegration() {
    }

    public static boolean changedLoaded() {
        return safeModLoaded(CHANGED_ID);
    }

    public static boolean addonLoaded() {
        return safeModLoaded(ADDON_ID);
    }

    /** 查询出错时按未加载处理。 */
    private static boolean safeModLoaded(String id) {
        try {
            // Treats a null ModList.get() as not loaded; any exception from the query gives the
            // same answer.
            return ModList.get() != null && ModList.get().isLoaded(id);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 探测 Changed API；找到形态类后才置 {@link #probed}，找不到类时最多重试 6 次。 */
    private static synchronized void probe() {
        // When Changed is absent this returns before the try counter moves, so an absent mod never
        // uses up the six attempts.
        if (probed || !changedLoaded()) {
            return;
        }
        if (++probeTries > 6) {
            return; // 多次失败后放弃探测
        }
        Class<?> processClass;
        Class<?> variantClass;
        try {
            // Both classes must load. On failure the warning is logged and probed stays false, so
            // the next call retries until the try limit.
            processClass = Class.forName(PT_CLASS);
            variantClass = Class.forName(TV_CLASS);
            transfurVariantClass = variantClass;
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 未找到 Changed 的形态类，将按配置降级运行：{}", t.toString());
            return;
        }
        // Set before the method lookups, so methods that are missing now are never searched for
        // again and a partial binding is final.
        probed = true;

        // —— 形态查询：Optional getPlayerTransfurVariantSafe（新版）→ boolean isPlayerNotLatex → 旧版 getPlayerTransfurVariant ——
        String formName = null;
        // Names are tried in this order and the first one with a static one-argument method
        // accepting a Player wins.
        for (String name : new String[]{"getPlayerTransfurVariantSafe", "isPlayerNotLatex", "getPlayerTransfurVariant"}) {
            Method m = findAccepting(processClass, name, 1, net.minecraft.world.entity.player.Player.class);
            if (m == null) {
                continue;
            }
            // The mode comes from the return type, not the name: Optional gives 1, boolean or
            // Boolean gives 2, and anything else gives 3.
            Class<?> rt = m.getReturnType();
            if (Optional.class.isAssignableFrom(rt)) {
                formMode = 1;
            } else if (rt == boolean.class || rt == Boolean.class) {
                formMode = 2;
            } else {
                formMode = 3;
            }
            formMethod = m;
            formName = name;
            break;
        }
        formApiReady = formMethod != null;

        // —— 变体获取：优先按实体（getEntityVariant），否则遍历公开变体流 ——
        variantOfEntityMethod = findAccepting(variantClass, "getEntityVariant", 1, net.minecraft.world.entity.LivingEntity.class);
        // A per-entity lookup alone is enough for variantApiReady, but findVariantFor needs both
        // the list method and getEntityType.
        variantsMethod = findVariantStream(variantClass, processClass);
        variantTypeMethod = findInstance(variantClass, "getEntityType");
        variantApiReady = variantOfEntityMethod != null || (variantsMethod != null && variantTypeMethod != null);

        // —— 强制异化进度 ProcessTransfur.progressTransfur(LivingEntity, float, TransfurVariant) ——
        // 探测条件：3 参、首参收 LivingEntity、第二参为 float、第三参收变体类。
        progressMethod = findProgressTransfur(processClass, variantClass);
        assimilateApiReady = progressMethod != null;

        // —— 读进度 getPlayerTransfurProgress(Player) ——
        readProgressMethod = findAccepting(processClass, "getPlayerTransfurProgress", 1, net.minecraft.world.entity.player.Player.class);
        progressApiReady = readProgressMethod != null;

        // —— 反向：解除兽化回到人类（若存在）——
        antiMethod = findAntiTransfur(processClass);
        antiApiReady = antiMethod != null;

        // —— 玩家形态直设（setLatexPlayer 等）——
        setMethod = findFormSetter(processClass, variantClass);
        setterApiReady = setMethod != null;

        // Built after all lookups, so the harvested count reflects the map at this moment.
        bindings = buildBindings(formName);
        // Warns only when neither the form query nor progressTransfur was found; the other
        // bindings do not affect the log level.
        if (!formApiReady && !assimilateApiReady) {
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 未能对接 Changed 的形态 API，将按配置降级运行：{}", bindings);
        } else {
            ChangedArmyMod.LOGGER.info("[ChangedArmy] Changed API 探测成功：{}", bindings);
        }
    }

    /**
     * Produces text like "form=isPlayerNotLatex; variant=stream; force=none; setter=none;
     * revert=none; progress=none; harvested=0"; variant reports getEntityVariant whenever that
     * method exists, even if a list method exists too.
     */
    private static String buildBindings(String formName) {
        StringBuilder sb = new StringBuilder();
        sb.append("form=").append(formName != null ? formName : "none");
        sb.append("; variant=").append(variantOfEntityMethod != null ? "getEntityVariant" : (variantsMethod != null ? "stream" : "none"));
        sb.append("; force=").append(progressMethod != null ? "progressTransfur" : "none");
        sb.append("; setter=").append(setMethod != null ? setMethod.getName() : "none");
        sb.append("; revert=").append(antiMethod != null ? antiMethod.getName() : "none");
        sb.append("; progress=").append(readProgressMethod != null ? "getPlayerTransfurProgress" : "none");
        sb.append("; harvested=").append(HARVESTED.size());
        return sb.toString();
    }

    /**
     * 查找玩家形态直设方法：静态、首参收玩家/实体、第二参收变体，且不是查询类命名。
     * 优先命中已知名称，否则取带 set/force/apply 等字样、参数最少的那个。
     */
    private static Method findFormSetter(Class<?> processClass, Class<?> variantClass) {
        if (processClass == null || variantClass == null) {
            return null;
        }
        // A name on this list wins as soon as the loop reaches it in getMethods() order; the order
        // of the array itself does not rank candidates.
        String[] preferred = {"setPlayerTransfurVariant", "setTransfurVariant", "setLatexPlayer",
                "setPlayerLatex", "forceTransfur", "doFullTransfur", "doTransfur", "transfurPlayer",
                "applyTransfur", "changePlayerForm", "setForm"};
        try {
            List<Method> fuzzy = new ArrayList<>();
            for (Method m : processClass.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] params = m.getParameterTypes();
                // The target and the variant must fit into the first two parameters.
                if (params.length < 2) {
                    continue;
                }
                // progressTransfur is bound separately, so it is excluded here.
                if (m.getName().equals("progressTransfur")) {
                    continue;
                }
                // The parameter must be a supertype of Player or LivingEntity; a Player-typed
                // parameter still rejects non-player targets when invoked later.
                boolean targetOk = params[0].isAssignableFrom(net.minecraft.world.entity.player.Player.class)
                        || params[0].isAssignableFrom(net.minecraft.world.entity.LivingEntity.class);
                boolean variantOk = params[1].isAssignableFrom(variantClass);
                if (!targetOk || !variantOk) {
                    continue;
                }
                String n = m.getName();
                String lower = n.toLowerCase(java.util.Locale.ROOT);
                // Names that look like queries are skipped before both the exact match and the
                // fuzzy match.
                if (lower.startsWith("is") || lower.startsWith("get") || lower.startsWith("has")
                        || lower.startsWith("can") || lower.startsWith("should")) {
                    continue;
                }
                for (String p : preferred) {
                    if (n.equals(p)) {
                        return m;
                    }
                }
                // Keyword matches are collected as fallbacks; for example, a qualifying
                // "beginTransfur" would land here.
                if (lower.contains("set") || lower.contains("force") || lower.contains("apply")
                        || lower.contains("begin") || lower.contains("start")
                        || lower.contains("full") || lower.contains("change")) {
                    fuzzy.add(m);
                }
            }
            // 模糊兜底：取参数最少的
            Method best = null;
            // Strict less-than keeps the earliest method among candidates with equal parameter
            // counts.
            for (Method m : fuzzy) {
                if (best == null || m.getParameterCount() < best.getParameterCount()) {
                    best = m;
                }
            }
            return best;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Searches the variant class first and then the process class, trying names in order, for a
     * static no-argument method returning a Stream or a Collection.
     */
    private static Method findVariantStream(Class<?> variantClass, Class<?> processClass) {
        String[] names = {"getPublicTransfurVariants", "getTransfurVariants", "getAllTransfurVariants",
                "getAllVariants", "variants", "values"};
        for (Class<?> owner : new Class<?>[]{variantClass, processClass}) {
            if (owner == null) {
                continue;
            }
            for (String name : names) {
                // With a null source, findAccepting never reads params[0], so zero-argument
                // methods are safe to match.
                Method m = findAccepting(owner, name, 0, null);
                if (m != null && (Stream.class.isAssignableFrom(m.getReturnType())
                        || Collection.class.isAssignableFrom(m.getReturnType()))) {
                    return m;
                }
            }
        }
        return null;
    }

    /** 查找解除兽化的静态方法：首参收玩家/实体；优先已知名称，否则取带解除类字样、参数最少的非查询方法。 */
    private static Method findAntiTransfur(Class<?> processClass) {
        if (processClass == null) {
            return null;
        }
        // As in findFormSetter, the first exact name found in getMethods() order returns at once,
        // even if a fuzzy candidate was already recorded.
        String[] names = {"progressAntiTransfur", "forceAntiTransfur", "antiTransfur", "revertTransfur",
                "cureTransfur", "setPlayerHuman", "removeTransfur", "stopTransfur", "resetPlayer", "humanize"};
        try {
            // 显式清单命中优先；命名模糊的兜底要参数最少。
            Method fuzzy = null;
            int fuzzyArgs = Integer.MAX_VALUE;
            for (Method m : processClass.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] params = m.getParameterTypes();
                // Zero-parameter methods fail this check, so they can match neither the exact
                // names nor the fuzzy test.
                boolean playerFirst = params.length >= 1
                        && (params[0].isAssignableFrom(net.minecraft.world.entity.player.Player.class)
                            || params[0].isAssignableFrom(net.minecraft.world.entity.LivingEntity.class));
                String n = m.getName();
                if (playerFirst) {
                    for (String name : names) {
                        if (n.equals(name)) {
                            return m;
                        }
                    }
                }
                // 模糊：必须带 anti/human/revert 等特征 + 玩家参数
                String lower = n.toLowerCase(java.util.Locale.ROOT);
                // Needs a cure-like keyword and no query prefix. For example, "revertForm"
                // qualifies and "getHumanVariant" does not.
                boolean looksCure = (lower.contains("antitransfur") || lower.contains("human")
                        || lower.contains("revert") || lower.contains("cure") || lower.contains("untransfur"))
                        && !(lower.startsWith("is") || lower.startsWith("get") || lower.startsWith("has")
                            || lower.startsWith("can") || lower.startsWith("should") || lower.startsWith("find"));
                // Only the fewest-parameter fuzzy candidate is kept; ties keep the earlier one.
                if (playerFirst && looksCure && params.length < fuzzyArgs) {
                    fuzzy = m;
                    fuzzyArgs = params.length;
                }
            }
            return fuzzy;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method findProgressTransfur(Class<?> processClass, Class<?> variantClass) {
        // Quick existence check on the name, the arity and the first parameter; the loop below
        // then demands the exact parameter shape.
        Method m = findAccepting(processClass, "progressTransfur", 3, net.minecraft.world.entity.LivingEntity.class);
        if (m == null) {
            return null;
        }
        // 收紧：参数表类型也得对上 (LivingEntity, float, TransfurVariant)
        try {
            for (Method c : processClass.getMethods()) {
                if (!c.getName().equals("progressTransfur") || !Modifier.isStatic(c.getModifiers())) {
                    continue;
                }
                Class<?>[] p = c.getParameterTypes();
                if (p.length == 3
                        && p[0].isAssignableFrom(net.minecraft.world.entity.LivingEntity.class)
                        && p[1] == float.class
                        && p[2].isAssignableFrom(variantClass)) {
                    return c;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 在 owner 上找首参可收纳 source（或 source 为 null 时不校验）、参数个数恰好为 arity 的静态方法。 */
    private static Method findAccepting(Class<?> owner, String name, int arity, Class<?> source) {
        try {
            // getMethods() lists public methods, including inherited ones, so non-public Changed
            // methods are never bound.
            for (Method m : owner.getMethods()) {
                if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Class<?>[] params = m.getParameterTypes();
                if (params.length != arity) {
                    continue;
                }
                // Returns the first match in getMethods() order; any other overloads are not
                // compared.
                if (source == null || params[0].isAssignableFrom(source)) {
                    return m;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method findInstance(Class<?> owner, String name, Class<?>... params) {
        try {
            // Exact parameter types and no static check, so this suits instance methods such as
            // getEntityType; a missing method yields null.
            return owner.getMethod(name, params);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 是否已成功对接形态查询（用于人类判定分支）。 */
    public static boolean apiAvailable() {
        // Probing is lazy: the first call to any public accessor triggers it.
        probe();
        return formApiReady;
    }

    /** 是否能拿到 TransfurVariant 对象（用于强制异化，即使形态查询方法没对上）。 */
    public static boolean variantAvailable() {
        probe();
        return variantApiReady;
    }

    /** 是否已对接强制异化 progressTransfur（人类 → 异形体）。 */
    public static boolean assimilationAvailable() {
        probe();
        return assimilateApiReady;
    }

    /** 是否已对接读进度 getPlayerTransfurProgress。 */
    public static boolean progressAvailable() {
        probe();
        return progressApiReady;
    }

    /** 诊断用：返回当前绑定方法概览。 */
    public static String describeBindings() {
        probe();
        return bindings;
    }

    /**
     * 判定玩家当前是否为人类。
     *
     * <p>形态 API 已对接时走 API；未对接时按配置 {@link ArmyConfig#treatUndetectableAsHuman}。
     * Optional 分支："不在变身形态" = Optional.isEmpty()。
     */
    public static boolean isHumanForm(net.minecraft.world.entity.player.Player player) {
        probe();
        // With no player or no bound form query, the configured default decides, so misdetection
        // follows ArmyConfig.
        if (player == null || !formApiReady) {
            return ArmyConfig.treatUndetectableAsHuman.get();
        }
        try {
            Object result = formMethod.invoke(null, player);
            return switch (formMode) {
                // Mode 2 counts the player as human only on Boolean.TRUE. Mode 3 counts a null
                // variant as human. Mode 1 counts an empty Optional as human, and a non-Optional
                // result counts only when it is null.
                case 2 -> Boolean.TRUE.equals(result);
                case 3 -> result == null; // 旧版：变体为 null = 人类
                default -> result instanceof Optional<?> opt ? opt.isEmpty() : result == null;
            };
        } catch (Throwable t) {
            // 反射调用出错时按配置降级。
            return ArmyConfig.treatUndetectableAsHuman.get();
        }
    }

    /** 读出玩家当前的形态变体对象（已变身时非 null）；拿不到/未变身 → null。 */
    public static Object playerVariant(net.minecraft.world.entity.player.Player player) {
        probe();
        if (player == null || !formApiReady) {
            return null;
        }
        try {
            Object result = formMethod.invoke(null, player);
            return switch (formMode) {
                // Mode 2 yields only a flag, so for a non-human player the variant comes from
                // variantOf, through getEntityVariant or the entity-type scan.
                case 2 -> Boolean.TRUE.equals(result) ? null : variantOf(player);
                case 3 -> result;
                default -> result instanceof Optional<?> opt ? opt.orElse(null) : result;
            };
        } catch (Throwable t) {
            return null;
        }
    }

    /** 读玩家当前吸收度 0~1（getPlayerTransfurProgress）。未对接 → -1。 */
    public static float transfurProgress(net.minecraft.world.entity.player.Player player) {
        probe();
        if (player == null || !progressApiReady) {
            return -1F;
        }
        try {
            Object r = readProgressMethod.invoke(null, player);
            // Only a Float result is used; any other type, including other numeric types, reads as
            // -1.
            if (!(r instanceof Float p)) {
                return -1F;
            }
            // Clamps to at most 1. For example, 1.3 becomes 1 and 0.4 stays 0.4, but -0.2 becomes
            // the -1 sentinel rather than 0.
            return p < 0F ? -1F : (p > 1F ? 1F : p);
        } catch (Throwable t) {
            return -1F;
        }
    }

    /** 取某 LivingEntity 当前的变体对象；不可用 / 失败返回 null。优先 getEntityVariant，其次遍历。 */
    public static Object variantOf(net.minecraft.world.entity.LivingEntity entity) {
        probe();
        if (entity == null || !variantApiReady) {
            return null;
        }
        if (variantOfEntityMethod != null) {
            try {
                Object v = variantOfEntityMethod.invoke(null, entity);
                // Checks the type only when the variant class is known; a result of another type
                // falls through to the type scan.
                if (v != null && (transfurVariantClass == null || transfurVariantClass.isInstance(v))) {
                    return v;
                }
            } catch (Throwable ignored) {
                // 落到按实体类型查找
            }
        }
        // 兜底：按 entity.getType() 在公开变体流里找匹配的那一个
        return findVariantFor(entity.m_6095_());
    }

    /** 拿某 EntityType 对应的变体对象（缓存）；用变体的 getEntityType() 精确匹配。 */
    public static Object findVariantFor(EntityType<?> type) {
        probe();
        // Needs the list method and getEntityType; the per-entity lookup plays no part here.
        if (type == null || variantsMethod == null || variantTypeMethod == null) {
            return null;
        }
        Object cached = VARIANT_CACHE.get(type);
        if (cached != null) {
            return cached;
        }
        if (Boolean.TRUE.equals(VARIANT_MISS.get(type))) {
            return null; // 已知不存在，避免每次重扫
        }
        try {
            for (Object v : iterateVariants()) {
                if (v == null) {
                    continue;
                }
                try {
                    // Compares by reference against the variant's entity type; the first variant
                    // that matches is cached and returned.
                    if (variantTypeMethod.invoke(v) == type) {
                        VARIANT_CACHE.put(type, v);
                        return v;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            // A failed scan returns without recording a miss, so the next call scans again.
            return null;
        }
        // Cached only after a complete scan with no match.
        VARIANT_MISS.put(type, Boolean.TRUE);
        return null;
    }

    /**
     * Calls the list method afresh on every use. A Stream is drained into a new list, a Collection
     * is copied, and an array is wrapped; any other result or failure gives an empty list.
     */
    private static List<Object> iterateVariants() {
        if (variantsMethod == null) {
            return List.of();
        }
        try {
            Object raw = variantsMethod.invoke(null);
            if (raw instanceof Stream<?> stream) {
                return new ArrayList<>(stream.toList());
            }
            if (raw instanceof Collection<?> coll) {
                return new ArrayList<>(coll);
            }
            if (raw instanceof Object[] arr) {
                return java.util.Arrays.asList(arr);
            }
        } catch (Throwable ignored) {
            // 返回空
        }
        return List.of();
    }

    /**
     * 用形态 id 拿变体对象：先把 id 当实体类型注册键查，再遍历公开变体逐个比对。
     *
     * <p>按实体类型的结果由 findVariantFor 缓存。
     */
    public static Object findVariantById(String id) {
        probe();
        if (id == null || id.isBlank()) {
            return null;
        }
        String want = id.trim().toLowerCase();
        // 优先：把 id 当 ResourceLocation 走 ForgeRegistries 拿 EntityType，再 findVariantFor
        try {
            // A string that is not a valid resource location throws here and the catch skips to
            // the variant scan; an id with no namespace gets the default "minecraft" namespace.
            net.minecraft.resources.ResourceLocation rl = new net.minecraft.resources.ResourceLocation(want);
            if (net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                EntityType<?> type = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(rl);
                Object byType = findVariantFor(type);
                if (byType != null) {
                    return byType;
                }
            }
        } catch (Throwable ignored) {
        }
        // 兜底：遍历公开变体，比对它的注册键 / 字符串表达里是否含 id
        try {
            // Exact keys are tried on every variant before the loose text match.
            for (boolean loose : new boolean[]{false, true}) {
                // The variant list is fetched again for each of the two passes.
                for (Object v : iterateVariants()) {
                    if (v == null) {
                        continue;
                    }
                    if (idMatches(v, want, loose)) {
                        return v;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** 试着把变体对象与 id 比对（不要求强一致）。 */
    private static boolean idMatches(Object v, String want, boolean loose) {
        try {
            // A variant that is itself a ResourceLocation matches only on exact text, such as
            // "changed:human".
            if (v instanceof net.minecraft.resources.ResourceLocation rl) {
                return want.equals(rl.toString());
            }
        } catch (Throwable ignored) {
        }
        try {
            String s = String.valueOf(v);
            // Loose match on the text form, only once no variant matched exactly: "human" then
            // matches the first variant whose text contains "human", in list order.
            if (loose && s != null && s.toLowerCase().contains(want)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // 取 registry key 看字符串
        String[] getters = {"getFormId", "getId", "getResourceLocation", "getRegistryName", "getKey"};
        for (String getter : getters) {
            try {
                Method m = v.getClass().getMethod(getter);
                Object r = m.invoke(v);
                if (r instanceof net.minecraft.resources.ResourceLocation rl && want.equals(rl.toString())) {
                    return true;
                }
                if (r != null && want.equals(String.valueOf(r).toLowerCase())) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        // 再兜底：按变体的 getEntityType 找 registry id 比对
        try {
            // Last check: the registry key of the variant's entity type, so a variant whose type
            // is registered as "changed:human" matches that id.
            if (variantTypeMethod == null) return false;
            Object t = variantTypeMethod.invoke(v);
            if (t instanceof EntityType<?> type) {
                net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
                if (key != null && want.equals(key.toString())) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * 强制异化：把目标转成指定形态变体。先走 progressTransfur，不成再用直设接口兜底；
     * 取不到变体或都没落地时返回 false。
     */
    public static boolean forceTransfur(net.minecraft.world.entity.LivingEntity target, String variantId) {
        // The level comes from the target's m_9236_(). A null target passes a null level and later
        // makes both application paths return false.
        return forceTransfur(target, target == null ? null : target.m_9236_(), variantId);
    }

    public static boolean forceTransfur(net.minecraft.world.entity.LivingEntity target, net.minecraft.world.level.Level preferredLevel,
                                        String variantId) {
        // Lookup failure returns before any application is tried.
        Object v = resolveVariant(preferredLevel, variantId);
        if (v == null) {
            ChangedArmyMod.LOGGER.info(
                    "[ChangedArmy] 强制兽化失败：捕获、公开变体流、原型探针三条路都取不到 {} 的形态变体",
                    variantId);
            return false;
        }
        // A full amount of 1.0F is pushed; true only when progressTransfur reports success.
        if (progressTransfur(target, 1.0F, v)) {
            return true;
        }
        // progressTransfur 没落地：用探测到的形态 setter 直接赋变体兜底。
        boolean direct = setVariantDirectly(target, v);
        if (!direct) {
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 强制兽化 {} 未落地：progressTransfur 被前置挡下（难度/权限结算），"
                            + "且没有可用的直接设定形态接口（setter={}）", variantId,
                    setMethod != null ? setMethod.getName() : "none");
        }
        return direct;
    }

    /**
     * 定位指定 id 的形态变体对象。顺序：
     * ① 已捕获缓存；② 按 id 查变体（实体类型注册表 / 公开变体流）；
     * ③ 原型探针：在给定 level 中创建该实体类型的原型实体，调 getEntityVariant 倒推变体。
     */
    public static Object resolveVariant(net.minecraft.world.level.Level level, String variantId) {
        probe();
        if (variantId == null || variantId.isBlank()) {
            return null;
        }
        // Normalised with the root locale so that "Changed:Human " and "changed:human" share one
        // HARVESTED key, the same form registryKeyOf produces.
        String want = variantId.trim().toLowerCase(java.util.Locale.ROOT);
        Object harvested = HARVESTED.get(want);
        if (harvested != null) {
            return harvested;
        }
        Object byId = findVariantById(want);
        if (byId != null) {
            // Hits from both the id lookup and the prototype probe are stored under the requested
            // id, so later calls return at the first map lookup.
            HARVESTED.put(want, byId);
            return byId;
        }
        // The prototype probe runs only when the registry and list lookups both fail, and it needs
        // a non-null level.
        Object proto = prototypeVariant(want, level);
        if (proto != null) {
            HARVESTED.put(want, proto);
            return proto;
        }
        // Misses are not stored in HARVESTED, so later calls search again, with the type and
        // prototype caches limiting the cost.
        return null;
    }

    /**
     * 从实体身上捕获形态变体对象，按其实体类型注册键收起来，以后强制异化优先用它。
     * 返回注册键；取不到时返回 null。
     */
    public static String harvestFrom(net.minecraft.world.entity.LivingEntity source) {
        probe();
        if (source == null) {
            return null;
        }
        // The key is the lower-cased registry id of the source's type; an unregistered type makes
        // harvesting impossible.
        String key = registryKeyOf(source.m_6095_());
        if (key == null) {
            return null;
        }
        // The first capture for a type is kept; later sources of that type do not replace it.
        if (HARVESTED.containsKey(key)) {
            return key;
        }
        // variantOf may return a wrapper, so it is unwrapped; a result that cannot be unwrapped
        // counts as no variant.
        Object v = unwrapVariant(variantOf(source));
        if (v == null) {
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 没能从 {} 身上取到形态变体（前置的 getEntityVariant 返回空）", key);
            return null;
        }
        HARVESTED.put(key, v);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] 已捕获 {} 的形态变体对象 {}，强制兽化不再依赖公开变体流",
                key, v.getClass().getSimpleName());
        return key;
    }

    /** 已捕获过变体的 key 清单，供诊断。 */
    public static String describeHarvested() {
        // Comma-joined keys, or the placeholder text when nothing has been captured yet.
        return HARVESTED.isEmpty() ? "无" : String.join(",", HARVESTED.keySet());
    }

    /** 诊断：玩家形态直设接口是否可用（setPlayerTransfurVariant 一类）。 */
    public static boolean formSetterAvailable() {
        probe();
        return setterApiReady;
    }

    private static Object prototypeVariant(String id, net.minecraft.world.level.Level level) {
        // Without a level, or without getEntityVariant, there is no way to build and read a
        // prototype.
        if (level == null || variantOfEntityMethod == null) {
            return null;
        }
        try {
            net.minecraft.resources.ResourceLocation rl = new net.minecraft.resources.ResourceLocation(id);
            EntityType<?> type = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(rl);
            if (type == null) {
                return null;
            }
            // The sentinel means a previous attempt found nothing, so it maps back to null without
            // building another entity.
            Object cached = PROTOTYPE_CACHE.get(type);
            if (cached != null) {
                return cached == PROTOTYPE_MISS ? null : cached;
            }
            Object found = PROTOTYPE_MISS;
            try {
                // Builds a throwaway entity of the type in the given level; non-living results
                // leave the sentinel in place.
                net.minecraft.world.entity.Entity proto = type.m_20615_(level);
                if (proto instanceof net.minecraft.world.entity.LivingEntity living) {
                    found = unwrapVariant(invokeGetEntityVariant(living));
                }
            } catch (Throwable ignored) {
                // 构造/探测失败当作不可探测
            }
            // The outcome, found or not, is cached, so later calls for this type reuse it instead
            // of constructing the entity again.
            PROTOTYPE_CACHE.put(type, found);
            if (found != PROTOTYPE_MISS) {
                ChangedArmyMod.LOGGER.info("[ChangedArmy] 原型探针从 {} 取到形态变体 {}", id, found.getClass().getSimpleName());
                return found;
            }
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 原型探针也没能认出 {} 的形态变体（该实体可能不属于 changed 形态体系）", id);
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 静态调用 getEntityVariant(entity)，失败返回 null。 */
    private static Object invokeGetEntityVariant(net.minecraft.world.entity.LivingEntity entity) {
        try {
            return variantOfEntityMethod.invoke(null, entity);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 若对象不是 TransfurVariant，尝试从包装对象里解出真正的 TransfurVariant；解不出返回 null。 */
    private static Object unwrapVariant(Object v) {
        // Returns the value unchanged when it is already a variant, or when the variant class is
        // unknown and no check is possible.
        if (v == null || transfurVariantClass == null || transfurVariantClass.isInstance(v)) {
            return v;
        }
        // Tries each accessor name in order and keeps the first result that is a real variant.
        for (String getter : new String[]{"getVariant", "getTransfurVariant", "transfurVariant"}) {
            try {
                Object inner = v.getClass().getMethod(getter).invoke(v);
                if (inner != null && transfurVariantClass.isInstance(inner)) {
                    return inner;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** 直设玩家/实体的形态变体：调用 setter 方法，参数按形态变体对象 + 默认布尔/进度填充。 */
    private static boolean setVariantDirectly(net.minecraft.world.entity.LivingEntity target, Object variant) {
        probe();
        // Both this flag and the Method are checked, and the variant must pass the instanceof test
        // before any arguments are built.
        if (!setterApiReady || setMethod == null || target == null || variant == null
                || transfurVariantClass == null || !transfurVariantClass.isInstance(variant)) {
            return false;
        }
        try {
            Class<?>[] paramTypes = setMethod.getParameterTypes();
            // setter 第一个参数是 LivingEntity / Player，第二个是变体；后续按类型填默认
            Object[] args = new Object[paramTypes.length];
            args[0] = target;
            args[1] = variant;
            for (int i = 2; i < paramTypes.length; i++) {
                if (paramTypes[i] == float.class || paramTypes[i] == Float.class) {
                    args[i] = 1.0F;
                } else if (paramTypes[i] == boolean.class || paramTypes[i] == Boolean.class) {
                    args[i] = Boolean.TRUE;
                } else if (paramTypes[i] == int.class || paramTypes[i] == Integer.class) {
                    args[i] = 1;
                } else {
                    args[i] = null;
                }
            }
            // The return value is ignored; success means only that no exception was thrown.
            setMethod.invoke(null, args);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 改用前置的 {} 直接设定形态", setMethod.getName());
            return true;
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 直接设定形态失败：{}", t.toString());
            return false;
        }
    }

    /** EntityType → registry ResourceLocation 字符串（小写）。 */
    private static String registryKeyOf(EntityType<?> type) {
        try {
            net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
            // Lower-cased with the root locale so keys line up with resolveVariant's normalised
            // ids.
            return key == null ? null : key.toString().toLowerCase(java.util.Locale.ROOT);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 反向转化：让玩家解除兽化回到人类。
     *
     * <p>有探测到的反向接口就调它；没有或调用失败时，改用人类变体走 progressTransfur 兜底；
     * 都不行返回 false。
     */
    public static boolean revertToHuman(net.minecraft.world.entity.player.Player player) {
        probe();
        if (player == null) {
            return false;
        }
        boolean called = false;
        if (antiApiReady && antiMethod != null) {
            try {
                // Same fill rule as the setter except that ints get 0; for example, a (Player,
                // float) method receives (player, 1.0F).
                Class<?>[] paramTypes = antiMethod.getParameterTypes();
                Object[] args = new Object[paramTypes.length];
                args[0] = player;
                for (int i = 1; i < paramTypes.length; i++) {
                    if (paramTypes[i] == float.class || paramTypes[i] == Float.class) args[i] = 1.0F;
                    else if (paramTypes[i] == boolean.class || paramTypes[i] == Boolean.class) args[i] = Boolean.TRUE;
                    else if (paramTypes[i] == int.class || paramTypes[i] == Integer.class) args[i] = 0;
                    else args[i] = null;
                }
                // Any call that does not throw counts as reverted, whatever the method returns.
                antiMethod.invoke(null, args);
                called = true;
            } catch (Throwable t) {
                // 调用失败则继续后续兜底。
                ChangedArmyMod.LOGGER.debug("[ChangedArmy] 解除兽化失败：{}", t.toString());
            }
        }
        // 反向接口不可用或调用失败：改推人类变体兜底
        if (called) {
            return true;
        }
        // Reached when there is no anti method or its call threw.
        return pushHumanVariant(player);
    }

    /** 把玩家推回人类形态：依次尝试已知的人类形态 id。 */
    private static boolean pushHumanVariant(net.minecraft.world.entity.player.Player player) {
        // Candidate ids are tried in order through findVariantById, which skips the HARVESTED map
        // and the prototype probe.
        for (String id : new String[]{"changed:human", "changed:human_form", "changed_addon:human"}) {
            Object v = findVariantById(id);
            // Only progressTransfur applies the human variant; the setter fallback is not used
            // here.
            if (v != null && progressTransfur(player, 1.0F, v)) {
                ChangedArmyMod.LOGGER.info("[ChangedArmy] 用人类变体 {} 兜底解除兽化", id);
                return true;
            }
        }
        return false;
    }

    /** 反射调用 progressTransfur 推进目标的异化进度。 */
    public static boolean progressTransfur(net.minecraft.world.entity.LivingEntity target, float amount, Object variant) {
        probe();
        // Rejects anything that is not a TransfurVariant instance before invoking, which also
        // covers an unknown variant class.
        if (!assimilateApiReady || target == null || variant == null
                || transfurVariantClass == null || !transfurVariantClass.isInstance(variant)) {
            return false;
        }
        try {
            // 返回 void 时按调用成功处理；若返回布尔则用其值。
            Object r = progressMethod.invoke(null, target, amount, variant);
            if (r == null) {
                // A null result means success only for a void method; otherwise only Boolean.TRUE
                // counts, so any other non-null value reads as false.
                return progressMethod.getReturnType() == void.class || progressMethod.getReturnType() == Void.class;
            }
            return Boolean.TRUE.equals(r);
        } catch (Throwable t) {
            // 反射失败当作失败处理。
            return false;
        }
    }
}

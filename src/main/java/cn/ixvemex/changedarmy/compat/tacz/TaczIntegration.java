/*
 * Bridges to the TACZ gun mod without compile-time links. Gunshot sounds are recognised only from
 * namespace and path text plus two ArmyConfig entries, and random guns are built by reflection on
 * TACZ API classes. randomGun checks loaded(), picks an item from the list scanned lazily in
 * guns(), and tries buildGunStack, falling back to a plain stack of the picked item. The scan runs
 * once under a class lock, and the two volatile fields share its result. isGun and the scan share
 * isGunItem, so both apply the same rules. Reflection and config failures become false, null or
 * f_41583_.
 */
package cn.ixvemex.changedarmy.compat.tacz;

import cn.ixvemex.changedarmy.ArmyConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * TACZ（Timeless and Classics Zero）枪械 mod 集成：反射随机选枪、枪声识别。
 *
 * <p>枪械物品列表扫描一次后静态缓存。
 * TACZ 未加载时所有方法返回安全空值。</p>
 */
public final class TaczIntegration {
    public static final String MOD_ID = "tacz";

    /** 枪械物品扫描缓存：list/标记都用 volatile，配合双重检查 */
    private static volatile java.util.List<Item> gunCache;
    /**
     * This is set only after gunCache is written, so a thread that sees it true reads a finished
     * list. A scan that finds nothing still sets it, so the registry is walked only once.
     */
    private static volatile boolean scanned;

    private TaczIntegration() {}

    public static boolean loaded() {
        try { return ModList.get() != null && ModList.get().isLoaded(MOD_ID); }
        catch (Throwable ignored) { return false; }
    }

    // ---------------------------------------------------------------------
    // 枪声音效识别
    // ---------------------------------------------------------------------

    /** 哪些声音路径属于枪声（positive keywords） */
    private static final String[] GUNSHOT_WORDS = {
            "shoot", "shot", "fire", "gun", "bullet", "muzzle", "discharge",
            "burst", "volley", "rifle", "pistol", "smg", "sniper", "machinegun",
            "minigun", "musket", "blaster", "cannon", "launcher", "barrel"
    };

    /** 哪些声音路径就算以上正确匹配也不是枪声（negative keywords）。 */
    private static final String[] NOT_GUNSHOT_WORDS = {
            "reload", "draw", "holster", "melee", "ui", "click", "empty",
            "swap", "select", "inspect", "magazine", "ammo_pickup", "ammo_fill",
            "dry", "cock", "put", "shell_drop", "hit", "hithead", "block",
            "unload", "drop", "pickup"
    };

    /**
     * @return 这条声音是不是枪声。仅靠命名判定，无需枪械包 class。
     *
     * <p>判断逻辑（按优先级）：</p>
     * <ol>
     *   <li>minecraft 命名空间一律不算</li>
     *   <li>path 必须含至少一个枪声词；含任何"显然不是枪声"词则直拒</li>
     *   <li>命名空间为 tacz 时直接放行；其他命名空间放行需在配置列表里指定或开启全部命名空间开关</li>
     * </ol>
     */
    public static boolean isGunshotSound(String namespace, String path) {
        if (path == null || path.isEmpty()) return false;
        String p = path.toLowerCase(java.util.Locale.ROOT);
        // A null namespace becomes an empty string. It passes the minecraft check but can never
        // match a listed namespace, so only the all-namespaces switch can let it through.
        String ns = namespace == null ? "" : namespace.toLowerCase(java.util.Locale.ROOT);
        // 原版命名空间永远不算枪声
        if ("minecraft".equals(ns)) return false;
        // 必须含枪声词
        boolean hasWord = false;
        for (String w : GUNSHOT_WORDS) if (p.contains(w)) { hasWord = true; break; }
        if (!hasWord) return false;
        // Matching is by substring and any negative word wins. For example, "rifle.shot_hit"
        // contains "shot" but also "hit", so it returns false, while "ak47.shoot" passes both
        // loops.
        for (String w : NOT_GUNSHOT_WORDS) if (p.contains(w)) return false;
        // 命名空间过滤：tacz 直接放行；其他需在配置列表或全部放行开关下
        if ("tacz".equals(ns)) return true;
        // The tacz shortcut comes after the word filters, so TACZ sounds still need a gunshot word
        // and no negative word.
        return listedNamespace(ns) || ArmyConfig.gunshotAllNamespaces.get();
    }

    /**
     * Entries are trimmed, lowercased and cut at the first colon, so an entry "mypack:shots"
     * matches namespace "mypack". Null or blank entries are skipped, and a config read that throws
     * counts as no match.
     */
    private static boolean listedNamespace(String ns) {
        try {
            for (String s : ArmyConfig.gunshotSoundNamespaces.get()) {
                if (s == null) continue;
                String want = s.trim().toLowerCase(java.util.Locale.ROOT);
                int colon = want.indexOf(':');
                if (colon >= 0) want = want.substring(0, colon);
                if (!want.isEmpty() && want.equals(ns)) return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    // ---------------------------------------------------------------------
    // 随机枪（反射）
    // ---------------------------------------------------------------------

    /** 随机一把 TACZ 枪；未加载或失败返回 EMPTY。 */
    public static ItemStack randomGun() {
        // Checking loaded() first means the registry scan never runs while TACZ is absent.
        if (!loaded()) return ItemStack.f_41583_;
        java.util.List<Item> guns = guns();
        if (guns.isEmpty()) return ItemStack.f_41583_;
        // The pick is uniform over the cached list: with three guns, nextInt(3) yields index 0, 1
        // or 2.
        Item gun = guns.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(guns.size()));
        ItemStack built = buildGunStack(gun);
        // If the reflective build gives a stack that m_41619_ flags, a plain stack of the picked
        // item is returned, so the caller still gets that item.
        return built.m_41619_() ? new ItemStack(gun) : built;
    }

    /** 反射 GunItemBuilder.create().setId(gunType).setAmmoInBarrel(true).forceBuild() 取出一把真实枪 ItemStack */
    private static ItemStack buildGunStack(Item gun) {
        try {
            // The type id comes from its own random draw over TACZ's gun index. A null id ends the
            // build with f_41583_.
            ResourceLocation gunTypeId = randomGunTypeId(gun);
            if (gunTypeId == null) return ItemStack.f_41583_;
            // Each builder step is looked up by name and exact parameter types. A missing class or
            // method throws, and the catch returns f_41583_.
            Class<?> builderClass = Class.forName("com.tacz.guns.api.item.builder.GunItemBuilder");
            Object builder = builderClass.getMethod("create").invoke(null);
            builderClass.getMethod("setId", ResourceLocation.class).invoke(builder, gunTypeId);
            builderClass.getMethod("setAmmoInBarrel", boolean.class).invoke(builder, Boolean.TRUE);
            Object stack = builderClass.getMethod("forceBuild").invoke(builder);
            if (stack instanceof ItemStack itemStack && !itemStack.m_41619_()) return itemStack;
        } catch (Throwable ignored) { }
        return ItemStack.f_41583_;
    }

    /** 随机挑一个 CommonGunIndex 的 id（reflection API：TimelessAPI.getAllCommonGunIndex） */
    private static ResourceLocation randomGunTypeId(Item gun) {
        try {
            // The call must return a Set of Map.Entry keyed by ResourceLocation. A non-Set, an
            // empty set, a non-entry element or a non-ResourceLocation key each yields null.
            Object set = Class.forName("com.tacz.guns.api.TimelessAPI").getMethod("getAllCommonGunIndex").invoke(null);
            if (!(set instanceof java.util.Set<?> entries) || entries.isEmpty()) return null;
            Object[] arr = entries.toArray();
            Object entry = arr[java.util.concurrent.ThreadLocalRandom.current().nextInt(arr.length)];
            if (!(entry instanceof java.util.Map.Entry<?, ?> me) || !(me.getKey() instanceof ResourceLocation rl)) return null;
            return rl;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * This is a lock-free fast path. The repeated check inside synchronized stops two threads that
     * both missed from scanning twice.
     */
    private static java.util.List<Item> guns() {
        if (scanned) return gunCache == null ? java.util.List.of() : gunCache;
        synchronized (TaczIntegration.class) {
            if (scanned) return gunCache == null ? java.util.List.of() : gunCache;
            java.util.List<Item> found = new java.util.ArrayList<>();
            try {
                // Only items whose id has m_135827_ equal to "tacz" are tested. If the registry
                // throws partway, whatever was found before the error is cached, and it is never
                // rescanned.
                for (Item item : BuiltInRegistries.f_257033_) {
                    ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
                    if (id == null || !MOD_ID.equals(id.m_135827_())) continue;
                    if (isGunItem(item, id)) found.add(item);
                }
            } catch (Throwable ignored) { }
            // The list is made immutable before it is published, so callers of guns() cannot
            // change the shared cache.
            gunCache = java.util.List.copyOf(found);
            scanned = true;
            return gunCache;
        }
    }

    /**
     * A class name containing gunitem or abstractgun decides outright. Otherwise the m_135815_
     * path needs a gun word and none of the excluded words, and table, minecart and ammobox are
     * also checked against the class name. For example, "gun_ammo_box" contains "gun" but also
     * "ammo", so it is not a gun.
     */
    private static boolean isGunItem(Item item, ResourceLocation id) {
        String name = item.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        String path = id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        // 优先 class 名识别
        if (name.contains("gunitem") || name.contains("abstractgun")) return true;
        // 兜底按 path 关键词，并排除已知非枪物品
        return (path.contains("gun") || path.contains("rifle") || path.contains("pistol")
                || path.contains("shotgun") || path.contains("smg") || path.contains("sniper"))
                && !path.contains("ammo") && !path.contains("attachment")
                && !path.contains("workbench") && !path.contains("smith")
                && !path.contains("table") && !path.contains("minecart")
                && !name.contains("table") && !name.contains("minecart")
                && !name.contains("ammobox");
    }

    // ---------------------------------------------------------------------
    // 诊断
    // ---------------------------------------------------------------------

    /** 给 debug 用的状态摘要 */
    public static String describe() {
        if (!loaded()) return "tacz=off";
        // Asking for the size triggers the one-time scan if it has not run yet.
        return "tacz=on;guns=" + guns().size();
    }

    /**
     * 判断一个 ItemStack 是不是 TACZ 枪（命名空间为 tacz，且按类名或路径关键词识别为枪）。
     */
    public static boolean isGun(ItemStack stack) {
        // Null stacks and stacks flagged by m_41619_ are rejected first. The namespace and
        // isGunItem rules match the scan's, so every item the scan caches also passes here, and
        // lookup errors return false.
        if (stack == null || stack.m_41619_()) return false;
        try {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            if (id == null || !MOD_ID.equals(id.m_135827_())) return false;
            return isGunItem(stack.m_41720_(), id);
        } catch (Throwable ignored) { return false; }
    }
}

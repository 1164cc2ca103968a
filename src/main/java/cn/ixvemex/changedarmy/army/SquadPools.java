/*
 * Builds and caches per-group pools of entity types from configured id lists and optional registry
 * discovery, then hands out a group plus its pool for squad spawning. Public entry points call
 * ensureFresh first, which rebuilds POOLS and DISCOVERED only when the pools are empty, or when
 * the config hash has changed and the throttle allows; invalidate forces the next call to rebuild.
 * A rebuild fills BLACK, WHITE, AQUATIC and OTHER in that order through a shared taken set, so an
 * id claimed by an earlier group is skipped later, and then discovery fills empty groups. The
 * methods that read or rebuild POOLS run synchronized on the class.
 */
package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.ForgeRegistries;

public final class SquadPools {

    /** 抽到的一组，连同该编制的成员池。 */
    public record SquadPick(ArmyConfig.SquadGroup group, List<EntityType<?>> pool) {}

    /**
     * After a rebuild it holds a list for each of the four concrete groups, possibly empty, so
     * POOLS.isEmpty() means no build has happened yet.
     */
    private static final Map<ArmyConfig.SquadGroup, List<EntityType<?>>> POOLS = new EnumMap<>(ArmyConfig.SquadGroup.class);
    /**
     * Counts the entries that discovery added per group, kept apart from configured entries so
     * describe() can show them as a +N suffix.
     */
    private static final Map<ArmyConfig.SquadGroup, Integer> DISCOVERED = new EnumMap<>(ArmyConfig.SquadGroup.class);
    /**
     * Ids already logged by note(); only invalidate() clears it, not rebuild, so repeated rebuilds
     * stay quiet for ids already reported.
     */
    private static final Set<String> NOTIFIED = new HashSet<>();

    /**
     * Tag that isLatexHunter uses as the membership filter when preferLatexHunters is on.
     */
    private static final TagKey<EntityType<?>> LATEXES =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("changed", "latexes"));
    /**
     * Null until the tag is found non-empty, then TRUE for the rest of the run; describe() shows
     * null as unresolved.
     */
    private static Boolean latexTagUsable;

    /**
     * Lowercase path fragments per group used by discovery; isAquaticType also reads the AQUATIC
     * list. OTHER includes the broad "latex", so it matches most paths containing that word.
     */
    private static final Map<ArmyConfig.SquadGroup, List<String>> KEYWORDS = new EnumMap<>(ArmyConfig.SquadGroup.class);
    static {
        KEYWORDS.put(ArmyConfig.SquadGroup.BLACK, List.of(
                "dark_latex", "phage_latex", "black_latex", "bloodcell", "yufeng"));
        KEYWORDS.put(ArmyConfig.SquadGroup.WHITE, List.of(
                "white_latex", "pure_white", "light_latex", "white_snow_leopard", "pale"));
        // 水生识别：必须精准，不能误把陆生拉进去。典型水生体型关键字：
        KEYWORDS.put(ArmyConfig.SquadGroup.AQUATIC, List.of(
                "shark", "orca", "eel", "manta", "mermaid", "squid", "crocodile", "siren",
                "snake", "jelly", "whale", "dolphin", "otter", "ray"));
        KEYWORDS.put(ArmyConfig.SquadGroup.OTHER, List.of(
                "latex", "wolf", "tiger", "fox", "cat", "dragon", "knight", "centaur", "deer",
                "rabbit", "bee", "crow", "moth", "squirrel", "raccoon", "panda", "skunk",
                "lizard", "alien", "kobold", "gnoll", "lynx", "mongoose", "kitsune", "beast"));
    }

    /**
     * Integer.MIN_VALUE marks no cached build; invalidate() resets it so the next hash comparison
     * fails.
     */
    private static int cachedHash = Integer.MIN_VALUE;
    private static long cachedAt = 0;
    /**
     * Minimum gap between rebuilds caused by a config change; an empty POOLS bypasses it.
     */
    private static final long REBUILD_THROTTLE_MS = 3000;

    private SquadPools() {}

    /**
     * 以指定随机源抽一个编制 + 其成员池。配置为 RANDOM 时在非空编制中随机选一个；
     * 配置的编制为空时回退到第一个有成员的编制。
     *
     * @param random 抽编制用的随机源
     */
    public static synchronized SquadPick pick(net.minecraft.util.RandomSource random) {
        // Refreshes first so a changed config is seen before the group is chosen.
        ensureFresh();
        ArmyConfig.SquadGroup g = ArmyConfig.squadGroup.get();
        // A null config value is treated as RANDOM.
        if (g == null) g = ArmyConfig.SquadGroup.RANDOM;
        if (g == ArmyConfig.SquadGroup.RANDOM) {
            List<ArmyConfig.SquadGroup> candidates = new ArrayList<>(4);
            for (ArmyConfig.SquadGroup c : new ArmyConfig.SquadGroup[]{
                    ArmyConfig.SquadGroup.BLACK, ArmyConfig.SquadGroup.WHITE,
                    ArmyConfig.SquadGroup.AQUATIC, ArmyConfig.SquadGroup.OTHER}) {
                // Only groups with members become candidates, so an empty group is never drawn.
                if (!pool(c).isEmpty()) candidates.add(c);
            }
            // With every pool empty the result carries RANDOM and an empty list, and randomOf
            // returns null for that list.
            if (candidates.isEmpty()) return new SquadPick(ArmyConfig.SquadGroup.RANDOM, List.of());
            // Example: if only BLACK and OTHER have members, candidates is [BLACK, OTHER] and the
            // roll indexes into those two.
            ArmyConfig.SquadGroup chosen = candidates.get(random.m_188503_(candidates.size()));
            return mixed(chosen, pool(chosen));
        }
        List<EntityType<?>> direct = pool(g);
        if (direct.isEmpty()) {
            // FIXED 编制为空：按枚举顺序回退到第一个有成员的编制
            for (ArmyConfig.SquadGroup c : POOLS.keySet()) {
                if (c == ArmyConfig.SquadGroup.RANDOM) continue;
                if (!pool(c).isEmpty()) return mixed(c, pool(c));
            }
        }
        // Reached with a non-empty pool, or with an empty one when no group has members; in that
        // case the configured group comes back with an empty list.
        return mixed(g, direct);
    }

    /**
     * 开启 allGroupsJoinArmies 时，把其他所有编制的成员追加进主编制池，形成杂编制。
     */
    private static SquadPick mixed(ArmyConfig.SquadGroup group, List<EntityType<?>> base) {
        // Without the flag, or with an empty base, the base list itself is returned unmerged, so
        // an empty configured group stays empty.
        if (!ArmyConfig.allGroupsJoinArmies.get() || base.isEmpty()) return new SquadPick(group, base);
        // Copying keeps the chosen group's cached pool intact while the other pools are appended.
        List<EntityType<?>> out = new ArrayList<>(base);
        for (ArmyConfig.SquadGroup c : POOLS.keySet()) {
            if (c == ArmyConfig.SquadGroup.RANDOM || c == group) continue;
            for (EntityType<?> t : pool(c)) {
                // The contains check keeps each type once, even if it sits in more than one pool;
                // the chosen group's members come first, then the other groups in enum order.
                if (!out.contains(t)) out.add(t);
            }
        }
        return new SquadPick(group, out);
    }

    /**
     * 判断某实体类型是否属于「水生」。依次检查：
     * 1. 实体 id 路径含水生关键字；
     * 2. 实体 id 在配置的 aquaticGroupIds 名单里。
     */
    public static boolean isAquaticType(EntityType<?> type) {
        if (type == null) return false;
        try {
            // Types absent from the entity registry give a null key and count as not aquatic.
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
            if (key == null) return false;
            String path = key.m_135815_().toLowerCase(Locale.ROOT);
            // 1) 路径含水生关键字
            for (String w : KEYWORDS.get(ArmyConfig.SquadGroup.AQUATIC)) {
                // Prefixing both sides with '_' makes a keyword match only at the start of an
                // underscore-separated word: 'orca_latex' matches 'orca', while 'gray_wolf' does
                // not match 'ray'.
                if (("_" + path).contains("_" + w)) return true;
            }
            // 2) 用户配置的水生名单（完整 id 精确匹配）
            List<? extends String> ids = ArmyConfig.aquaticGroupIds.get();
            if (ids != null) {
                String full = key.toString().toLowerCase(Locale.ROOT);
                // Entries are trimmed and lowercased before an exact match against the full
                // namespace:path id; null entries are skipped.
                for (String s : ids) if (s != null && full.equals(s.trim().toLowerCase(Locale.ROOT))) return true;
            }
            return false;
        } catch (Throwable t) {
            // Any failure during the lookup counts as not aquatic.
            return false;
        }
    }

    public static EntityType<?> randomOf(List<EntityType<?>> pool, net.minecraft.util.RandomSource random) {
        // Null or empty pools give null, so callers must handle a missing pick.
        if (pool == null || pool.isEmpty()) return null;
        return pool.get(random.m_188503_(pool.size()));
    }

    private static List<EntityType<?>> pool(ArmyConfig.SquadGroup g) {
        // Groups never filled, such as RANDOM, read as an empty immutable list.
        return POOLS.getOrDefault(g, List.of());
    }

    // ================== 缓存刷新 ==================

    public static synchronized void invalidate() {
        // Together with cachedAt = 0 this makes the next ensureFresh rebuild at once, past the
        // throttle; clearing NOTIFIED lets skipped ids be reported again.
        cachedHash = Integer.MIN_VALUE;
        cachedAt = 0;
        NOTIFIED.clear();
    }

    private static void ensureFresh() {
        int hash = configHash();
        boolean empty = POOLS.isEmpty();
        // Existing pools with a matching hash mean the cache is current.
        if (!empty && hash == cachedHash) return;
        long now = System.currentTimeMillis();
        // A config change within 3000 ms of the last rebuild keeps the old pools: a change seen
        // 1200 ms after a rebuild waits for a call at 3000 ms or later, and because cachedHash
        // stays old, that later call still sees the difference.
        if (!empty && cachedAt != 0 && now - cachedAt < REBUILD_THROTTLE_MS) return;
        // Both values are stored before rebuild() so the describe() call at its end finds a
        // matching hash and returns without rebuilding again.
        cachedAt = now;
        cachedHash = hash;
        rebuild();
    }

    // ================== 公开快照 ==================

    public static synchronized int totalCount() {
        ensureFresh();
        int n = 0;
        // Sums each group's pool size, discovered members included.
        for (List<EntityType<?>> list : POOLS.values()) n += list.size();
        return n;
    }

    /** 简短描述：如「B12+2发现 W7 A3 O15 / 猎手标签=生效」。 */
    public static synchronized String describe() {
        ensureFresh();
        StringBuilder sb = new StringBuilder();
        for (ArmyConfig.SquadGroup g : new ArmyConfig.SquadGroup[]{
                ArmyConfig.SquadGroup.BLACK, ArmyConfig.SquadGroup.WHITE,
                ArmyConfig.SquadGroup.AQUATIC, ArmyConfig.SquadGroup.OTHER}) {
            int total = pool(g).size();
            int disc = DISCOVERED.getOrDefault(g, 0);
            // Each group is shown by the first letter of its enum name and its pool size, which
            // includes discovered members; for example, 14 in BLACK with 2 discovered prints
            // 'B14+2发现'.
            sb.append(g.name().charAt(0)).append(total);
            if (disc > 0) sb.append('+').append(disc).append("发现");
            sb.append(' ');
        }
        sb.append("/ 猎手标签=").append(
                latexTagUsable == null ? "未解析" : (Boolean.TRUE.equals(latexTagUsable) ? "生效" : "不可用(不过滤)"));
        return sb.toString().trim();
    }

    // ================== 内部构建 ==================

    private static int configHash() {
        // Every config value the rebuild reads feeds the hash, so editing any of them lets
        // ensureFresh notice; squadGroup is left out because pick reads it on each call.
        return Objects.hash(
                ArmyConfig.blackGroupIds.get(),
                ArmyConfig.whiteGroupIds.get(),
                ArmyConfig.aquaticGroupIds.get(),
                ArmyConfig.otherGroupIds.get(),
                ArmyConfig.blacklistIds.get(),
                ArmyConfig.discoveryNamespaces.get(),
                ArmyConfig.autoDiscoverMembers.get(),
                ArmyConfig.preferLatexHunters.get(),
                ArmyConfig.allGroupsJoinArmies.get());
    }

    private static void rebuild() {
        POOLS.clear();
        DISCOVERED.clear();

        // Lowercased full ids claimed so far, shared by fill and discover so that config and
        // discovery do not put one id into two groups.
        Set<String> taken = new HashSet<>();

        // Fill order sets priority: an id listed for both BLACK and OTHER ends up only in BLACK.
        fill(ArmyConfig.SquadGroup.BLACK, ArmyConfig.blackGroupIds.get(), taken);
        fill(ArmyConfig.SquadGroup.WHITE, ArmyConfig.whiteGroupIds.get(), taken);
        fill(ArmyConfig.SquadGroup.AQUATIC, ArmyConfig.aquaticGroupIds.get(), taken);
        fill(ArmyConfig.SquadGroup.OTHER, ArmyConfig.otherGroupIds.get(), taken);

        for (ArmyConfig.SquadGroup g : new ArmyConfig.SquadGroup[]{
                ArmyConfig.SquadGroup.BLACK, ArmyConfig.SquadGroup.WHITE,
                ArmyConfig.SquadGroup.AQUATIC, ArmyConfig.SquadGroup.OTHER}) {
            // Discovery backs up only those groups whose configured entries were all absent or
            // rejected.
            if (pool(g).isEmpty() && ArmyConfig.autoDiscoverMembers.get()) {
                discover(g, taken, true);
            }
        }
        // 同时开启 allGroupsJoinArmies 与自动发现时，额外向「其他」补充发现的成员
        if (ArmyConfig.allGroupsJoinArmies.get() && ArmyConfig.autoDiscoverMembers.get()) {
            // This pass runs even if OTHER was already discovered above; its finds add to the same
            // OTHER list and DISCOVERED count.
            discover(ArmyConfig.SquadGroup.OTHER, taken, false);
        }

        ChangedArmyMod.LOGGER.info(
                "[ChangedArmy] 族群池构建完成：黑{} 白{} 水生{} 其他{} 个可用实体（{}）",
                size(ArmyConfig.SquadGroup.BLACK),
                size(ArmyConfig.SquadGroup.WHITE),
                size(ArmyConfig.SquadGroup.AQUATIC),
                size(ArmyConfig.SquadGroup.OTHER),
                describe());
    }

    private static int size(ArmyConfig.SquadGroup g) {
        return POOLS.getOrDefault(g, List.of()).size();
    }

    private static void fill(ArmyConfig.SquadGroup group, List<? extends String> ids, Set<String> taken) {
        List<EntityType<?>> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                // Null and blank entries are skipped without a note.
                if (id == null || id.isBlank()) continue;
                // Ids are normalized, so 'Changed:Foo ' and 'changed:foo' count as the same entry
                // in taken and NOTIFIED.
                String key = id.trim().toLowerCase(Locale.ROOT);
                ResourceLocation rl = ResourceLocation.m_135820_(key);
                // An id that yields no ResourceLocation is reported once as malformed.
                if (rl == null) {
                    note(key, "ID 格式非法");
                    continue;
                }
                if (isBlacklisted(rl)) {
                    note(key, "在黑名单里，已跳过");
                    continue;
                }
                // A duplicate, whether inside this list or from an earlier group, is dropped
                // silently.
                if (!taken.add(key)) continue;
                // The id is claimed before the registry lookup, so an unregistered id stays in
                // taken; only the hunter-filter case below releases its claim.
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
                if (type == null) {
                    // 非 Changed 前置或 id 写错 —— 跳过且只报一次
                    note(key, "未注册（前置缺失或版本不同），已跳过");
                    continue;
                }
                if (!isLatexHunter(type)) {
                    // 不在 #changed:latexes —— 不把它编入军队（默认不主动追玩家）
                    note(key, "不在 #changed:latexes 猎手标签内，默认不编入军队（不会主动追人）");
                    // Releasing the claim leaves the id free for later groups, where the same
                    // filter applies again.
                    taken.remove(key);
                    continue;
                }
                list.add(type);
            }
        }
        // Always stores a list, even an empty one, and resets the discovered count, so every
        // concrete group has entries after a rebuild.
        POOLS.put(group, list);
        DISCOVERED.put(group, 0);
    }

    private static void discover(ArmyConfig.SquadGroup group, Set<String> taken, boolean emptyPool) {
        var namespaces = ArmyConfig.discoveryNamespaces.get();
        // Without discovery namespaces nothing is found, and the group stays empty with no warning
        // logged.
        if (namespaces == null || namespaces.isEmpty()) return;
        // Groups missing from KEYWORDS fall back to matching 'latex'.
        List<String> words = KEYWORDS.getOrDefault(group, List.of("latex"));

        Registry<EntityType<?>> registry = BuiltInRegistries.f_256780_;
        // Appends to the list that fill created, so discovered types follow any configured ones.
        List<EntityType<?>> list = POOLS.computeIfAbsent(group, g -> new ArrayList<>());
        int added = 0;
        // 空池补位最多 24 个，额外补充最多 48 个
        int limit = emptyPool ? 24 : 48;
        // Walks the entity registry in its iteration order, so that order decides which types fill
        // the limit.
        for (var entry : registry.m_6579_()) {
            ResourceLocation rl = entry.getKey().m_135782_();
            String key = rl.toString().toLowerCase(Locale.ROOT);
            // Types claimed by config or by an earlier discovery pass are skipped.
            if (taken.contains(key)) continue;

            boolean nsOk = false;
            for (String ns : namespaces) {
                // The namespace match ignores case and any spaces around the config entry.
                if (ns != null && rl.m_135827_().equalsIgnoreCase(ns.trim())) {
                    nsOk = true;
                    break;
                }
            }
            if (!nsOk) continue;
            if (isBlacklisted(rl)) continue;

            EntityType<?> type = entry.getValue();
            MobCategory category = type.m_20674_();
            // MISC and AMBIENT categories are never recruited.
            if (category == MobCategory.MISC || category == MobCategory.AMBIENT) continue;

            String path = rl.m_135815_();
            boolean match = false;
            for (String w : words) {
                // Aquatic keywords must start a word of the path, so "gray" is no "ray".
                if (group == ArmyConfig.SquadGroup.AQUATIC ? ("_" + path).contains("_" + w) : path.contains(w)) {
                    match = true;
                    break;
                }
            }
            if (!match || !isLatexHunter(type)) continue;

            taken.add(key);
            list.add(type);
            // Stops at 24 for an empty-pool pass or at 48 for the extra OTHER pass; the count is
            // per call.
            if (++added >= limit) break;
        }
        // Adds to the previous count, so OTHER's two passes sum together.
        DISCOVERED.put(group, DISCOVERED.getOrDefault(group, 0) + added);
        // Only empty-pool passes log; the extra OTHER pass is silent.
        if (added > 0 && emptyPool) {
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 族群 {} 的配置条目全部失效，已自动发现 {} 个可用胶兽顶上", group, added);
        } else if (emptyPool && added <= 0) {
            // 常见原因：Changed 前置未加载、discoveryNamespaces 写错、猎手标签过滤。
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 族群 {} 既无有效配置条目也发现不到实体：前置 changed 可能未加载", group);
        }
    }

    private static boolean isBlacklisted(ResourceLocation rl) {
        List<? extends String> list = ArmyConfig.blacklistIds.get();
        if (list == null) return false;
        // Matching is exact on the full lowercased id against each trimmed, lowercased entry; null
        // entries are ignored.
        String key = rl.toString().toLowerCase(Locale.ROOT);
        for (String s : list) {
            if (s == null) continue;
            if (key.equals(s.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * 该实体型是否可编入军队（猎手）。
     * <ul>
     *   <li>禁用 {@code preferLatexHunters} 时 → 不过滤；</li>
     *   <li>{@code #changed:latexes} 标签为空或不可用时 → 不过滤；</li>
     *   <li>否则只认标签内成员。</li>
     * </ul>
     */
    static boolean isLatexHunter(EntityType<?> type) {
        if (!ArmyConfig.preferLatexHunters.get()) return true;
        try {
            Registry<EntityType<?>> registry = BuiltInRegistries.f_256780_;
            // Once the tag is found non-empty, later calls skip this registry scan.
            if (!Boolean.TRUE.equals(latexTagUsable)) {
                boolean present = registry.m_203561_(LATEXES).m_203614_().findAny().isPresent();
                // An empty or unresolved tag turns filtering off, and the check repeats on the
                // next call.
                if (!present) { latexTagUsable = null; return true; }
                latexTagUsable = Boolean.TRUE;
            }
            Holder<EntityType<?>> holder = registry.m_263177_(type);
            return holder.m_203656_(LATEXES);
        } catch (Throwable t) {
            // Any failure falls back to no filtering.
            return true;
        }
    }

    /** 只打印一次的日志（避免重复刷屏）。 */
    private static void note(String id, String why) {
        // Set.add returns false for an id already logged, so each id is reported once until
        // invalidate clears NOTIFIED.
        if (NOTIFIED.add(id)) {
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 族群条目 {}：{}", id, why);
        }
    }
}

/*
 * Finds the changed mod's keepForm game rule key by reflecting over the GameRules type table and
 * caches it for later callers; no rule of its own is registered. init runs a first lookup and logs
 * when nothing is found. keepForm() retries on each call while the key is null, and describe()
 * turns the result into feedback text. Once set, the cached key is never replaced.
 */
package cn.ixvemex.changedarmy.dragon;

import cn.ixvemex.changedarmy.ChangedArmyMod;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.level.GameRules;

/**
 * “死亡后保持形态”游戏规则的归属与缺省行为。
 *
 * <p>本 mod 不注册自己的 GameRule，而是借用前置 changed 的 keepForm 规则；
 * 找不到该规则时，死亡后一律变回人类。</p>
 */
public final class DragonGameRules {

    /** 前置 changed 声明的 GameRule 的 ID。 */
    public static final String KEEP_FORM_ID = "changed:keepForm";

    /** 缓存的 changed 规则 key；未找到时保持 null。 */
    private static volatile GameRules.Key<GameRules.BooleanValue> keepForm;

    private DragonGameRules() {}

    /** 初始化：查找前置 changed 的规则，不注册新的 GameRule。 */
    public static synchronized void init() {
        lookup();
        if (keepForm == null) {
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 游戏规则 {} 由前置 changed 注册，本次构造期没找到，读取前会继续补扫；期间死亡一律恢复人类。",
                    KEEP_FORM_ID);
        }
    }

    /** 查询规则 key；尚未找到时再补扫一次。 */
    public static GameRules.Key<GameRules.BooleanValue> keepForm() {
        // A missing key is retried on every call, so a rule registered after init is still found
        // later, at the cost of another reflective scan each time.
        if (keepForm == null) lookup();
        return keepForm;
    }

    /** 给命令反馈用的当前状态摘要。 */
    public static String describe() {
        GameRules.Key<GameRules.BooleanValue> key = keepForm();
        return key != null ? key.m_46328_() + "(前置changed的规则)" : "前置无changed:keepForm规则(死亡一律恢复人类)";
    }

    /** 查找规则；找到后不再替换。 */
    private static synchronized void lookup() {
        // Because of this early return under the class lock, concurrent calls from init and
        // keepForm() cannot replace a key once one is stored.
        if (keepForm != null) return;
        GameRules.Key<?> existing = findExisting(KEEP_FORM_ID);
        // The full id "changed:keepForm" is tried first, then the bare "keepForm", so a key under
        // either name is accepted.
        if (existing == null) existing = findExisting("keepForm");
        if (existing != null) {
            keepForm = (GameRules.Key<GameRules.BooleanValue>) existing;
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 已借用前置 changed 的游戏规则 {}",
                    existing.m_46328_());
        }
    }

    /**
     * 反射遍历 GameRules 内部的 GAME_RULE_TYPES 表，按字符串 id 忽略大小写匹配。
     * 反射失败时静默吞掉并返回 null。
     */
    private static GameRules.Key<?> findExisting(String id) {
        if (id == null) return null;
        try {
            // The field is read by the name GAME_RULE_TYPES. If no such field exists at runtime,
            // the lookup throws, is logged at debug level and yields null.
            Field f = GameRules.class.getDeclaredField("GAME_RULE_TYPES");
            f.setAccessible(true);
            Object map = f.get(null);
            if (map instanceof Map<?, ?> typed) {
                for (Object k : typed.keySet()) {
                    // The comparison ignores case, so "Changed:KeepForm" also matches. The first
                    // matching key in the map's iteration order is returned.
                    if (k instanceof GameRules.Key<?> key && id.equalsIgnoreCase(key.m_46328_())) {
                        return key;
                    }
                }
            }
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 扫描游戏规则失败：{}", t.toString());
        }
        return null;
    }
}

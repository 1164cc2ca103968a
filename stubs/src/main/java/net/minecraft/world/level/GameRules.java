// Stand-in for Minecraft's GameRules: rule keys registered in GAME_RULE_TYPES, boolean values per level; not the real class.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    private static final Map<Key<?>, Boolean> GAME_RULE_TYPES = new LinkedHashMap<>();
    private final Map<Key<?>, Boolean> values = new HashMap<>();

    /** Registers a boolean rule with its default value. */
    public static synchronized Key<BooleanValue> register(String id, boolean defaultValue) {
        Key<BooleanValue> key = new Key<>(id);
        GAME_RULE_TYPES.put(key, defaultValue);
        return key;
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return values.getOrDefault(key, GAME_RULE_TYPES.getOrDefault(key, false));
    }

    public void set(Key<BooleanValue> key, boolean value) {
        values.put(key, value);
    }

    public static final class Key<T> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        public String m_46328_() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class BooleanValue {
    }
}

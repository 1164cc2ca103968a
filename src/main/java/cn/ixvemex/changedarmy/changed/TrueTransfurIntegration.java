/*
 * Produces a display name for the form of a transfurred player by probing unknown variant objects
 * through reflection. formDisplayName first checks isTransfurred, then hands a variant to
 * variantToName. That method walks a chain of related objects, trying asComponent, then
 * invokeName, then unwrapOnce to step to the next object. Public no-arg methods are looked up
 * through a per-class-and-name cache that also remembers misses. ResourceLocations are turned into
 * names via the entity type registry, or a key derived from the location.
 */
package cn.ixvemex.changedarmy.changed;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * truetransfur/changed 变身后显示名兼容：只在聊天栏与姓名标签显示兽形名，
 * 不改服务端 TAB、NameFormat、GameProfile 或发给原版客户端的包。
 */
public final class TrueTransfurIntegration {
    public static final String TRUE_TRANSFUR_MOD_ID = "truetransfur";
    /**
     * The key is "ownerClassName#methodName". ConcurrentHashMap cannot hold null, so the MISSING
     * sentinel records a lookup that failed, and cachedMethod turns it back into null.
     */
    private static final ConcurrentHashMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Method MISSING;
    static {
        try { MISSING = Object.class.getMethod("hashCode"); }
        catch (NoSuchMethodException e) { throw new ExceptionInInitializerError(e); }
    }
    /**
     * Only public methods with no parameters are found. Two threads may both miss and look up;
     * they store the same result, so the race is harmless.
     */
    private static Method cachedMethod(Class<?> owner, String name) {
        String key = owner.getName() + "#" + name;
        Method m = METHOD_CACHE.get(key);
        if (m == null) {
            try { m = owner.getMethod(name); }
            catch (Throwable t) { m = MISSING; }
            METHOD_CACHE.put(key, m);
        }
        return m == MISSING ? null : m;
    }

    private TrueTransfurIntegration() {}

    public static boolean loaded() {
        // Either mod id counts as loaded. The truetransfur check is tried first.
        if (safeModLoaded(TRUE_TRANSFUR_MOD_ID)) return true;
        return ChangedIntegration.changedLoaded();
    }

    private static boolean safeModLoaded(String modId) {
        try {
            ModList list = ModList.get();
            // A null ModList or any throwable from the lookup is treated as not loaded.
            return list != null && list.isLoaded(modId);
        } catch (Throwable t) {
            return false;
        }
    }

    public static String describeBindings() {
        if (!loaded()) return "truetransfur/changed not installed (rename skipped)";
        // This only reports configuration text and the flags from ChangedIntegration; it does not
        // verify that the listed hooks are active.
        return "rename=client Player#getName Mixin (nametag/Neat) + optional Jade provider (tooltip) + client chat/nametag channel; server NameFormat/Tab/GameProfile/vanilla packets untouched; form-api=" + (ChangedIntegration.apiAvailable() ? "on" : "off")
                + "; variant-lookup=" + (ChangedIntegration.variantAvailable() ? "on" : "off")
                + "; API=" + ChangedIntegration.describeBindings();
    }

    public static boolean isTransfurred(Player player) {
        if (player == null || !loaded() || !ChangedIntegration.apiAvailable()) return false;
        return !ChangedIntegration.isHumanForm(player);
    }

    public static Component formDisplayName(Player player) {
        if (!isTransfurred(player)) return null;
        // The playerVariant result is tried first. variantOf is consulted only when that yields no
        // name.
        Component name = variantToName(ChangedIntegration.playerVariant(player));
        if (name != null) return name;
        // playerVariant 取不到名时回退 variantOf
        return variantToName(ChangedIntegration.variantOf(player));
    }

    private static Component variantToName(Object variant) {
        Object current = unwrap(variant);
        // At most eight objects are visited. The next == current check stops a self-loop at once,
        // and the cap bounds longer cycles, after which null is returned.
        for (int depth = 0; depth < 8 && current != null; depth++) {
            Component direct = asComponent(current);
            if (direct != null) return direct;
            Component named = invokeName(current);
            if (named != null) return named;
            Object next = unwrapOnce(current);
            if (next == null || next == current) break;
            current = next;
        }
        return null;
    }

    private static Component invokeName(Object obj) {
        if (obj == null) return null;
        // Known types are handled directly, without reflection.
        if (obj instanceof EntityType<?> type) return type.m_20676_();
        if (obj instanceof Entity entity) return entity.m_6095_().m_20676_();
        if (obj instanceof ResourceLocation rl) return locationToName(rl);

        // Order matters: the first method that returns a non-blank name wins, so getDescription is
        // preferred over getName.
        String[] names = {"getDescription", "getDisplayName", "getFormName", "getName", "getTranslatedName", "getFormDisplayName", "getVariantName"};
        for (String name : names) {
            try {
                Method m = cachedMethod(obj.getClass(), name);
                if (m == null) continue;
                Component c = asComponent(unwrap(m.invoke(obj)));
                if (c != null) return c;
            } catch (Throwable ignored) {}
        }

        try {
            Method m = cachedMethod(obj.getClass(), "getEntityType");
            Object r = m == null ? null : unwrap(m.invoke(obj));
            if (r instanceof EntityType<?> entityType) return entityType.m_20676_();
        } catch (Throwable ignored) {}
        try {
            Method m = cachedMethod(obj.getClass(), "getChangedEntity");
            if (m != null) {
                Object r = unwrap(m.invoke(obj));
                if (r instanceof Entity changedEntity) return changedEntity.m_6095_().m_20676_();
                // The nested object gets a fresh walk with its own depth budget of eight.
                Component nested = variantToName(r);
                if (nested != null) return nested;
            }
        } catch (Throwable ignored) {}
        // Id-based names come last, since they often resolve only to a registry or key-derived
        // name.
        for (String idName : new String[]{"getFormId", "getId"}) {
            try {
                Method m = cachedMethod(obj.getClass(), idName);
                Object r = m == null ? null : unwrap(m.invoke(obj));
                if (r instanceof ResourceLocation formLocation) return locationToName(formLocation);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Object unwrapOnce(Object obj) {
        // A result that is null, the object itself, or a Class is skipped so the walk moves to a
        // real related object. get is tried last.
        String[] names = {"getParent", "getVariant", "getForm", "getTransfurVariant", "getChangedEntity", "getEntity", "getType", "unwrap", "get"};
        for (String name : names) {
            try {
                Method m = cachedMethod(obj.getClass(), name);
                if (m == null) continue;
                Object r = unwrap(m.invoke(obj));
                if (r == null || r == obj || r instanceof Class) continue;
                return r;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Component locationToName(ResourceLocation rl) {
        if (rl == null) return null;
        EntityType<?> type = lookupEntityType(rl);
        if (type != null) return type.m_20676_();
        String path = rl.m_135815_();
        // For "mod:form_wolf", the path is stripped to "mod:wolf" and looked up. If that is not
        // registered, a name is built from the stripped location with the "entity" prefix.
        if (path.startsWith("form_")) {
            ResourceLocation stripped = new ResourceLocation(rl.m_135827_(), path.substring("form_".length()));
            type = lookupEntityType(stripped);
            if (type != null) return type.m_20676_();
            return Component.m_237115_(stripped.m_214296_("entity"));
        }
        return Component.m_237115_(rl.m_214296_("entity"));
    }

    private static EntityType<?> lookupEntityType(ResourceLocation rl) {
        // Only keys present in the registry are read, so an unknown location yields null.
        if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
            Object raw = ForgeRegistries.ENTITY_TYPES.getValue(rl);
            return raw instanceof EntityType<?> type ? type : null;
        }
        return null;
    }

    private static Object unwrap(Object value) {
        if (value == null) return null;
        // Only one layer of Optional is removed.
        if (value instanceof Optional<?> opt) return opt.orElse(null);
        return value;
    }

    private static Component asComponent(Object value) {
        Object v = unwrap(value);
        if (v == null) return null;
        // Blank components count as no name, so the caller goes on to the next candidate.
        if (v instanceof Component c) return c.getString() == null || c.getString().isBlank() ? null : c;
        if (v instanceof CharSequence cs) {
            String s = cs.toString();
            if (s.isBlank()) return null;
            // A string like "a.b", with a dot past its first character and no spaces, goes to the
            // first factory. "Wolf Form" or ".x" goes to the second.
            if (s.indexOf('.') > 0 && s.indexOf(' ') < 0) return Component.m_237115_(s);
            return Component.m_237113_(s);
        }
        if (v instanceof ResourceLocation rl) return locationToName(rl);
        if (v instanceof EntityType<?> type) return type.m_20676_();
        if (v instanceof LivingEntity living) return living.m_6095_().m_20676_();
        return null;
    }
}

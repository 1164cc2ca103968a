// Stand-in for Jade's core: loads the @WailaPlugin classes among the mod's classes, lets them register entity
// providers, and builds an entity's tooltip lines. Called by the console host; not the real mod.
package snownee.jade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Only the plugins' client registration runs, and only entity providers are kept, whereas Jade
 * also has common registration, server data providers and block providers.
 */
public final class JadeStandIn {
    private static final Logger LOGGER = LoggerFactory.getLogger("jade");
    private static final IPluginConfig CONFIG = new IPluginConfig() {
    };

    private record Registered(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
    }

    private static final List<Registered> PROVIDERS = new ArrayList<>();
    private static final Set<String> LOADED = new LinkedHashSet<>();

    private JadeStandIn() {
    }

    /** Loads the plugins (classes annotated @WailaPlugin) among these; returns the names of the plugins loaded. */
    public static synchronized List<String> loadPlugins(Collection<Class<?>> classes) {
        List<String> loaded = new ArrayList<>();
        for (Class<?> c : classes) {
            String name = c.getName();
            if (LOADED.contains(name)) continue;
            try {
                WailaPlugin mark = c.getAnnotation(WailaPlugin.class);
                if (mark == null || !IWailaPlugin.class.isAssignableFrom(c)) continue;
                var ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                IWailaPlugin plugin = (IWailaPlugin) ctor.newInstance();
                plugin.registerClient((provider, entityClass) -> {
                    synchronized (JadeStandIn.class) {
                        PROVIDERS.add(new Registered(provider, entityClass));
                    }
                });
                LOADED.add(name);
                loaded.add(name);
                LOGGER.info("Loaded Jade plugin {} ({})", mark.value(), name);
            } catch (Throwable t) {
                LOGGER.warn("Cannot load Jade plugin {}: {}", name, t.toString());
            }
        }
        return loaded;
    }

    /** The tooltip lines for an entity: its name, then what each matching provider does, in priority order. */
    public static List<Component> tooltipFor(Entity entity) {
        List<Registered> matching = new ArrayList<>();
        synchronized (JadeStandIn.class) {
            for (Registered r : PROVIDERS) {
                if (r.entityClass().isInstance(entity)) matching.add(r);
            }
        }
        matching.sort(Comparator.comparingInt(r -> r.provider().getDefaultPriority()));
        Lines tooltip = new Lines();
        tooltip.lines.add(entity.m_5446_());
        EntityAccessor accessor = () -> entity;
        for (Registered r : matching) {
            try {
                r.provider().appendTooltip(tooltip, accessor, CONFIG);
            } catch (Throwable t) {
                LOGGER.warn("Jade provider {} failed: {}", r.provider().getUid(), t.toString());
            }
        }
        return List.copyOf(tooltip.lines);
    }

    private static final class Lines implements ITooltip {
        final List<Component> lines = new ArrayList<>();

        @Override
        public void add(int index, Component line, ResourceLocation tag) {
            lines.add(Math.max(0, Math.min(index, lines.size())), line);
        }

        @Override
        public void clear() {
            lines.clear();
        }
    }
}

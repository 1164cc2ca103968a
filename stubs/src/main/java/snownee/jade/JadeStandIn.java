// Stand-in for Jade's core: finds @WailaPlugin classes, lets them register entity providers, and builds an
// entity's tooltip lines. Called by the console host; not the real mod.
package snownee.jade;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

public final class JadeStandIn {
    private static final Logger LOGGER = LoggerFactory.getLogger("jade");
    private static final String PLUGIN_DESCRIPTOR = "L" + WailaPlugin.class.getName().replace('.', '/') + ";";
    private static final IPluginConfig CONFIG = new IPluginConfig() {
    };

    private record Registered(IEntityComponentProvider provider, Class<? extends Entity> entityClass) {
    }

    private static final List<Registered> PROVIDERS = new ArrayList<>();
    private static final Set<String> LOADED = new LinkedHashSet<>();

    private JadeStandIn() {
    }

    /** Finds the @WailaPlugin classes in the classpath roots holding META-INF/mods.toml and loads them. */
    public static List<String> loadPlugins(ClassLoader loader) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        Path root = Path.of(url.toURI()).getParent().getParent();
                        try (Stream<Path> files = Files.walk(root)) {
                            for (Path f : (Iterable<Path>) files::iterator) {
                                if (f.toString().endsWith(".class") && Files.isRegularFile(f)) {
                                    addIfPlugin(Files.readAllBytes(f), names);
                                }
                            }
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        JarURLConnection c = (JarURLConnection) url.openConnection();
                        c.setUseCaches(false);
                        try (JarFile jar = new JarFile(Path.of(c.getJarFileURL().toURI()).toFile())) {
                            Enumeration<JarEntry> entries = jar.entries();
                            while (entries.hasMoreElements()) {
                                JarEntry e = entries.nextElement();
                                if (e.getName().endsWith(".class")) {
                                    try (InputStream in = jar.getInputStream(e)) {
                                        addIfPlugin(in.readAllBytes(), names);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot scan {} for Jade plugins: {}", url, e.toString());
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot list mod roots: {}", e.toString());
        }
        return loadPlugins(names, loader);
    }

    /** Loads the named plugin classes (those annotated @WailaPlugin); returns the names of the plugins loaded. */
    public static synchronized List<String> loadPlugins(Collection<String> classNames, ClassLoader loader) {
        List<String> loaded = new ArrayList<>();
        for (String name : classNames) {
            if (LOADED.contains(name)) continue;
            try {
                Class<?> c = Class.forName(name, true, loader);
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

    private static void addIfPlugin(byte[] bytes, List<String> names) {
        try {
            ClassReader reader = new ClassReader(bytes);
            boolean[] marked = {false};
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (PLUGIN_DESCRIPTOR.equals(descriptor)) marked[0] = true;
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (marked[0]) names.add(reader.getClassName().replace('/', '.'));
        } catch (RuntimeException e) {
            LOGGER.debug("Unreadable class file skipped: {}", e.toString());
        }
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

// Console host (stand-in for Forge's mod loader): finds the mod's classes, constructs @Mod classes, registers event subscribers.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MODS_TOML = "META-INF/mods.toml";
    // @Mixin has class retention: it is looked for in the class file, not by reflection.
    private static final String MIXIN_DESCRIPTOR = "Lorg/spongepowered/asm/mixin/Mixin;";

    private ModLoader() {
    }

    // Loads the mods found by the class loader of this class; returns the classes of the mod roots.
    public static List<Class<?>> loadMods() {
        return loadMods(ModLoader.class.getClassLoader());
    }

    // Finds every classpath root holding META-INF/mods.toml, loads its classes without initialising them,
    // constructs the @Mod classes, then registers the @Mod.EventBusSubscriber classes (as Forge does: the
    // mod's constructor runs first). Returns the classes loaded.
    public static List<Class<?>> loadMods(ClassLoader loader) {
        List<Class<?>> classes = new ArrayList<>();
        for (ClassFile file : findClassFiles(loader)) {
            // Mixin classes are left out and never applied, whereas Forge weaves the mixins listed
            // in a mod's mixin config into their target classes.
            if (file.mixin) {
                LOGGER.debug("Skipping mixin class {} (mixins are not woven here)", file.name);
                continue;
            }
            try {
                classes.add(Class.forName(file.name, false, loader));
            } catch (Throwable t) {
                LOGGER.warn("Could not load class {}: {}", file.name, t.toString());
            }
        }

        Set<String> modIds = new LinkedHashSet<>();
        for (Class<?> c : classes) {
            Mod mod = annotation(c, Mod.class);
            if (mod == null) {
                continue;
            }
            // The mod id comes from @Mod alone and mods.toml is never read, so an @Mod whose id
            // has no entry in mods.toml loads here without error, unlike under Forge.
            modIds.add(mod.value());
            LOGGER.info("Constructing mod {} ({})", mod.value(), c.getName());
            construct(c);
        }

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = annotation(c, Mod.EventBusSubscriber.class);
            if (sub == null) {
                continue;
            }
            if (!sub.modid().isEmpty() && !modIds.contains(sub.modid())) {
                LOGGER.warn("Not registering {}: subscriber for unknown mod id {}", c.getName(), sub.modid());
                continue;
            }
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                LOGGER.debug("Not registering {}: not for side {}", c.getName(), FMLEnvironment.dist);
                continue;
            }
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS;
            try {
                bus.register(c);
                LOGGER.debug("Registered {} on the {} bus", c.getName(), sub.bus());
            } catch (LinkageError e) {
                LOGGER.warn("Could not register {}: {}", c.getName(), e.toString());
            }
        }
        return classes;
    }

    // Posts FMLCommonSetupEvent on the mod bus, then runs the work the listeners queued.
    public static void commonSetup() {
        FMLCommonSetupEvent event = new FMLCommonSetupEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
        event.runQueuedWork();
    }

    private static Object construct(Class<?> modClass) {
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod constructor of " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod class " + modClass.getName(), e);
        }
    }

    // Reading annotations can fail for a class whose annotation values refer to missing classes.
    private static <A extends java.lang.annotation.Annotation> A annotation(Class<?> c, Class<A> type) {
        try {
            return c.getAnnotation(type);
        } catch (Throwable t) {
            LOGGER.warn("Could not read annotations of {}: {}", c.getName(), t.toString());
            return null;
        }
    }

    private record ClassFile(String name, boolean mixin) {
    }

    // Class files of all directory roots (the start runs from target/classes) that hold META-INF/mods.toml, sorted by class name.
    private static List<ClassFile> findClassFiles(ClassLoader loader) {
        TreeMap<String, ClassFile> found = new TreeMap<>();
        try {
            Enumeration<URL> tomls = loader.getResources(MODS_TOML);
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                LOGGER.debug("Mod root: {}", url);
                switch (url.getProtocol()) {
                    case "file" -> scanDirectory(Path.of(url.toURI()).getParent().getParent(), found);
                    // Only directory roots are scanned: a mods.toml found inside a jar is just
                    // logged and that jar's classes are never loaded, while Forge loads mods
                    // packaged as jars.
                    default -> LOGGER.warn("Cannot scan mod root {}", url);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (found.isEmpty()) {
            LOGGER.warn("No mod classes found (no {} on the classpath)", MODS_TOML);
        }
        return new ArrayList<>(found.values());
    }

    private static void scanDirectory(Path root, TreeMap<String, ClassFile> found) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (isClassFile(root.relativize(file).toString()) && Files.isRegularFile(file)) {
                    add(Files.readAllBytes(file), found);
                }
            }
        }
    }

    private static boolean isClassFile(String path) {
        return path.endsWith(".class") && !path.endsWith("module-info.class") && !path.endsWith("package-info.class")
                && !path.startsWith("META-INF");
    }

    private static void add(byte[] bytes, TreeMap<String, ClassFile> found) {
        try {
            ClassReader reader = new ClassReader(bytes);
            boolean[] mixin = {false};
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (MIXIN_DESCRIPTOR.equals(descriptor)) {
                        mixin[0] = true;
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            String name = reader.getClassName().replace('/', '.');
            found.putIfAbsent(name, new ClassFile(name, mixin[0]));
        } catch (RuntimeException e) {
            LOGGER.warn("Unreadable class file skipped: {}", e.toString());
        }
    }
}

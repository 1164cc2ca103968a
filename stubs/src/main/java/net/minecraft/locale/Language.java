// Stand-in for Minecraft's Language (en_us translations from every assets/<ns>/lang/en_us.json on the classpath); not the real class.
package net.minecraft.locale;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static final Pattern JAR_LANG = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static volatile Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    /** The language loaded from the classpath on first use. */
    public static Language getInstance() {
        // This stub builds the instance on first call by scanning every assets folder on the
        // classpath, with the first file to define a key winning; Minecraft's client injects its
        // instance from the chosen language and loaded resource packs, where later packs override
        // earlier ones, and its default reads only the vanilla en_us file.
        Language lang = instance;
        if (lang == null) {
            synchronized (Language.class) {
                lang = instance;
                if (lang == null) {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    instance = lang = new Language(load(cl != null ? cl : Language.class.getClassLoader()));
                }
            }
        }
        return lang;
    }

    /** Translation of the key, or the key itself when no lang file has it. */
    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    // The first file that defines a key wins (classpath order: e.g. test resources before main ones).
    private static Map<String, String> load(ClassLoader cl) {
        Map<String, String> map = new HashMap<>();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                try {
                    if ("file".equals(url.getProtocol())) {
                        loadDir(Paths.get(url.toURI()), map);
                    } else if ("jar".equals(url.getProtocol())) {
                        loadJar(((JarURLConnection) url.openConnection()).getJarFileURL(), map);
                    }
                } catch (Exception e) {
                    LOGGER.warn("Could not read lang files under {}: {}", url, e.toString());
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Could not list assets on the classpath: {}", e.toString());
        }
        return map;
    }

    private static void loadDir(Path assets, Map<String, String> map) throws IOException {
        List<Path> namespaces;
        try (Stream<Path> s = Files.list(assets)) {
            namespaces = s.filter(Files::isDirectory).sorted().toList();
        }
        for (Path ns : namespaces) {
            Path file = ns.resolve("lang").resolve("en_us.json");
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    read(in, file.toString(), map);
                }
            }
        }
    }

    private static void loadJar(URL jarFileUrl, Map<String, String> map) throws Exception {
        try (JarFile jar = new JarFile(Paths.get(jarFileUrl.toURI()).toFile())) {
            Enumeration<JarEntry> it = jar.entries();
            while (it.hasMoreElements()) {
                JarEntry entry = it.nextElement();
                if (JAR_LANG.matcher(entry.getName()).matches()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        read(in, jarFileUrl + "!/" + entry.getName(), map);
                    }
                }
            }
        }
    }

    private static void read(InputStream in, String where, Map<String, String> map) {
        try {
            JsonNode root = JSON.readTree(in);
            if (root == null || !root.isObject()) {
                LOGGER.warn("Lang file {} is not a JSON object", where);
                return;
            }
            for (Map.Entry<String, JsonNode> e : root.properties()) {
                if (e.getValue().isValueNode()) map.putIfAbsent(e.getKey(), e.getValue().asText());
            }
        } catch (IOException e) {
            LOGGER.warn("Could not parse lang file {}: {}", where, e.toString());
        }
    }
}

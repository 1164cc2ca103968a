// Stand-in for Forge's ForgeConfigSpec (typed config values kept in a TOML file); not the real class.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

/**
 * Reads and writes its own file through Jackson's TOML mapper. Forge's class instead works over a
 * NightConfig config that Forge's mod-config loading fills, corrects and saves.
 */
public class ForgeConfigSpec {

    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);
    private static final TomlMapper TOML = new TomlMapper();

    private final List<ConfigValue<?>> values;
    /** Comments given just before a push, keyed by the section path. */
    private final Map<List<String>, String> sectionComments;
    private Path file;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
    }

    /**
     * Host helper: (re)loads every value from {@code file}. A missing file is written with the
     * defaults; a missing, wrong-typed or invalid value is corrected and the file rewritten.
     */
    public synchronized void load(Path file) {
        Map<ConfigValue<?>, Object> read = new LinkedHashMap<>();
        boolean rewrite;
        if (!Files.exists(file)) {
            for (ConfigValue<?> v : values) {
                read.put(v, v.defaultValue);
            }
            rewrite = true;
        } else {
            JsonNode root;
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                root = TOML.readTree(in);
            } catch (JacksonException e) {
                // Unparsable file: keep a copy next to it and start again from the defaults.
                Path backup = file.resolveSibling(file.getFileName() + ".bak");
                LOGGER.warn("Config file {} is not valid TOML ({}); saved as {} and reset to defaults",
                        file, e.getOriginalMessage(), backup.getFileName());
                try {
                    Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copyFailed) {
                    throw new UncheckedIOException("Cannot back up config file " + file, copyFailed);
                }
                root = null;
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read config file " + file, e);
            }
            rewrite = root == null || !root.isObject();
            for (ConfigValue<?> v : values) {
                JsonNode node = root == null ? null : find(root, v.path);
                Read r = node == null ? null : v.read(node);
                if (r == null) {
                    if (root != null) {
                        LOGGER.warn("Config {}: {} is {}; using default {}", file.getFileName(), v.key(),
                                node == null ? "missing" : "invalid (" + node + ")", v.defaultValue);
                    }
                    read.put(v, v.defaultValue);
                    rewrite = true;
                } else {
                    if (r.corrected) {
                        LOGGER.warn("Config {}: {} = {} corrected to {}", file.getFileName(), v.key(), node, r.value);
                        rewrite = true;
                    }
                    read.put(v, r.value);
                }
            }
            if (root != null && hasUnknownEntries(root, new ArrayList<>())) {
                rewrite = true;
            }
        }
        read.forEach(ConfigValue::store);
        this.file = file;
        this.loaded = true;
        if (rewrite) {
            write();
        }
    }

    /** Writes the whole file again with the current values. */
    public synchronized void save() {
        if (!loaded) {
            throw new IllegalStateException("Cannot save config before it is loaded");
        }
        write();
    }

    private void write() {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, render(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write config file " + file, e);
        }
    }

    private static JsonNode find(JsonNode root, List<String> path) {
        JsonNode node = root;
        for (String part : path) {
            if (node == null || !node.isObject()) {
                return null;
            }
            node = node.get(part);
        }
        return node;
    }

    /** True when the file holds keys (or tables) that no value or section of this spec uses. */
    private boolean hasUnknownEntries(JsonNode node, List<String> at) {
        for (Map.Entry<String, JsonNode> e : node.properties()) {
            List<String> path = new ArrayList<>(at);
            path.add(e.getKey());
            boolean isValue = values.stream().anyMatch(v -> v.path.equals(path));
            if (isValue) {
                continue;
            }
            boolean isSection = values.stream().anyMatch(v -> v.path.size() > path.size()
                    && v.path.subList(0, path.size()).equals(path));
            if (!isSection || !e.getValue().isObject() || hasUnknownEntries(e.getValue(), path)) {
                return true;
            }
        }
        return false;
    }

    // ---------- writing ----------

    private static final class Section {
        final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        final Map<String, Section> children = new LinkedHashMap<>();
    }

    private String render() {
        Section root = new Section();
        for (ConfigValue<?> v : values) {
            Section s = root;
            for (String part : v.path.subList(0, v.path.size() - 1)) {
                s = s.children.computeIfAbsent(part, k -> new Section());
            }
            s.values.put(v.path.get(v.path.size() - 1), v);
        }
        StringBuilder out = new StringBuilder();
        renderValues(out, root, 0);
        renderChildren(out, root, new ArrayList<>());
        return out.toString();
    }

    private void renderChildren(StringBuilder out, Section section, List<String> at) {
        for (Map.Entry<String, Section> e : section.children.entrySet()) {
            List<String> path = new ArrayList<>(at);
            path.add(e.getKey());
            String indent = "\t".repeat(path.size() - 1);
            if (out.length() > 0) {
                out.append('\n');
            }
            commentLines(out, indent, sectionComments.get(path));
            out.append(indent).append('[')
                    .append(path.stream().map(ForgeConfigSpec::tomlKey).collect(Collectors.joining(".")))
                    .append("]\n");
            renderValues(out, e.getValue(), path.size());
            renderChildren(out, e.getValue(), path);
        }
    }

    private static void renderValues(StringBuilder out, Section section, int depth) {
        String indent = "\t".repeat(depth);
        for (Map.Entry<String, ConfigValue<?>> e : section.values.entrySet()) {
            ConfigValue<?> v = e.getValue();
            commentLines(out, indent, v.comment);
            for (String extra : v.extraCommentLines()) {
                out.append(indent).append('#').append(extra).append('\n');
            }
            out.append(indent).append(tomlKey(e.getKey())).append(" = ").append(v.toToml()).append('\n');
        }
    }

    private static void commentLines(StringBuilder out, String indent, String comment) {
        if (comment == null) {
            return;
        }
        for (String line : comment.split("\r?\n", -1)) {
            // TOML comments may not hold control characters other than tab.
            out.append(indent).append('#').append(line.replaceAll("[\\x00-\\x08\\x0B-\\x1F\\x7F]", "")).append('\n');
        }
    }

    private static String tomlKey(String key) {
        return key.matches("[A-Za-z0-9_-]+") ? key : tomlString(key);
    }

    static String tomlString(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\b' -> b.append("\\b");
                case '\t' -> b.append("\\t");
                case '\n' -> b.append("\\n");
                case '\f' -> b.append("\\f");
                case '\r' -> b.append("\\r");
                default -> {
                    if (c < 0x20 || c == 0x7F) {
                        b.append(String.format("\\u%04X", (int) c));
                    } else {
                        b.append(c);
                    }
                }
            }
        }
        return b.append('"').toString();
    }

    static String tomlDouble(double d) {
        if (Double.isNaN(d)) {
            return "nan";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "inf" : "-inf";
        }
        return Double.toString(d);
    }

    /** A value as read from the file: what to keep, and whether the file must be corrected. */
    private record Read(Object value, boolean corrected) {}

    // ---------- builder ----------

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final Deque<String> stack = new ArrayDeque<>();
        private final Set<List<String>> used = new HashSet<>();
        private String pendingComment;

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder push(String section) {
            stack.addLast(section);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(stack), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            if (stack.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            stack.removeLast();
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), takeComment(), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            checkRange(key, min <= max);
            return add(new IntValue(path(key), takeComment(), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            checkRange(key, min <= max);
            return add(new DoubleValue(path(key), takeComment(), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return add(new EnumValue<>(path(key), takeComment(), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(path(key), takeComment(), List.copyOf(defaultValue),
                    elementValidator));
        }

        public ForgeConfigSpec build() {
            if (!stack.isEmpty()) {
                throw new IllegalStateException("build() with sections still open: " + stack);
            }
            ForgeConfigSpec spec = new ForgeConfigSpec(values, sectionComments);
            for (ConfigValue<?> v : values) {
                v.spec = spec;
            }
            return spec;
        }

        private List<String> path(String key) {
            List<String> p = new ArrayList<>(stack);
            p.add(key);
            if (!used.add(p)) {
                throw new IllegalArgumentException("Config key defined twice: " + String.join(".", p));
            }
            return List.copyOf(p);
        }

        private String takeComment() {
            String c = pendingComment;
            pendingComment = null;
            return c;
        }

        private static void checkRange(String key, boolean ok) {
            if (!ok) {
                throw new IllegalArgumentException("Range of " + key + " has min above max");
            }
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    // ---------- values ----------

    /** One option. Used directly for lists; the subclasses cover the other kinds. */
    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        private final Predicate<Object> elementValidator;
        ForgeConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Predicate<Object> elementValidator) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.elementValidator = elementValidator;
        }

        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + key());
            }
            return value;
        }

        public void set(T newValue) {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + key());
            }
            value = newValue;
        }

        String key() {
            return String.join(".", path);
        }

        @SuppressWarnings("unchecked")
        void store(Object v) {
            value = (T) v;
        }

        List<String> extraCommentLines() {
            return List.of();
        }

        /** Reads a list of items that all pass the validator; otherwise null (use the default). */
        Read read(JsonNode node) {
            if (!node.isArray()) {
                return null;
            }
            List<Object> items = new ArrayList<>();
            for (JsonNode item : node) {
                Object plain = plain(item);
                if (!elementValidator.test(plain)) {
                    return null;
                }
                items.add(plain);
            }
            return new Read(List.copyOf(items), false);
        }

        String toToml() {
            StringBuilder b = new StringBuilder("[");
            Iterator<?> it = ((List<?>) value).iterator();
            while (it.hasNext()) {
                Object item = it.next();
                b.append(item instanceof Number || item instanceof Boolean ? item.toString()
                        : tomlString(String.valueOf(item)));
                if (it.hasNext()) {
                    b.append(", ");
                }
            }
            return b.append(']').toString();
        }

        private static Object plain(JsonNode item) {
            if (item.isTextual()) {
                return item.textValue();
            }
            if (item.isBoolean()) {
                return item.booleanValue();
            }
            if (item.isNumber()) {
                return item.numberValue();
            }
            return item;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, null);
        }

        @Override
        Read read(JsonNode node) {
            return node.isBoolean() ? new Read(node.booleanValue(), false) : null;
        }

        @Override
        String toToml() {
            return String.valueOf(get());
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, null);
            this.min = min;
            this.max = max;
        }

        @Override
        List<String> extraCommentLines() {
            return List.of("Range: " + min + " ~ " + max);
        }

        @Override
        Read read(JsonNode node) {
            if (!node.isIntegralNumber()) {
                return null;
            }
            java.math.BigInteger raw = node.bigIntegerValue();
            int clamped = raw.compareTo(java.math.BigInteger.valueOf(min)) < 0 ? min
                    : raw.compareTo(java.math.BigInteger.valueOf(max)) > 0 ? max : raw.intValue();
            return new Read(clamped, !raw.equals(java.math.BigInteger.valueOf(clamped)));
        }

        @Override
        String toToml() {
            return String.valueOf(get());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, null);
            this.min = min;
            this.max = max;
        }

        @Override
        List<String> extraCommentLines() {
            return List.of("Range: " + min + " ~ " + max);
        }

        @Override
        Read read(JsonNode node) {
            if (!node.isNumber() || Double.isNaN(node.doubleValue())) {
                return null;
            }
            double raw = node.doubleValue();
            double clamped = Math.max(min, Math.min(max, raw));
            return new Read(clamped, clamped != raw);
        }

        @Override
        String toToml() {
            return tomlDouble(get());
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, String comment, E defaultValue) {
            super(path, comment, defaultValue, null);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        List<String> extraCommentLines() {
            return List.of("Allowed Values: " + Arrays.stream(type.getEnumConstants())
                    .map(Enum::name).collect(Collectors.joining(", ")));
        }

        @Override
        Read read(JsonNode node) {
            if (!node.isTextual()) {
                return null;
            }
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equals(node.textValue())) {
                    return new Read(constant, false);
                }
            }
            return null;
        }

        @Override
        String toToml() {
            return tomlString(get().name());
        }
    }
}

// Stand-in for the host (Forge 47 for Minecraft 1.20.1): only the members the mod calls.
// Values live in a night-config TOML file, written with defaults and comments and corrected when invalid.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedFileConfig config;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) value.spec = this;
    }

    /** Writes the current values to the file. */
    public synchronized void save() {
        // This does nothing before a file is loaded. Forge's save throws when no config is
        // attached, and writes only when that config is backed by a file.
        if (config != null) config.save();
    }

    /**
     * Host side: reads the file; missing or invalid entries get their defaults and the file is written back.
     * A file that does not parse throws night-config's ParsingException and the values stay as they were.
     */
    public synchronized void load(Path file) {
        // Forge's spec has no method like this; its config tracker opens the file and hands the
        // config to the spec for correction.
        TomlFormat.instance().createParser().parse(file, FileNotFoundAction.READ_NOTHING);
        if (config == null || !file.equals(this.file)) {
            this.file = file;
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        }
        config.load();
        // Keys in the file that no value defines stay in place here, and an existing comment is
        // kept even when the spec's text has changed. Forge's correction removes unknown keys and
        // rewrites comments that differ.
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.path);
            if (!value.accepts(raw)) {
                if (raw != null) LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}.", String.join(".", value.path), raw, value.defaultValue);
                config.set(value.path, value.stored(value.defaultValue));
                corrected = true;
            }
            if (config.getComment(value.path) == null && value.comment != null) {
                config.setComment(value.path, value.comment);
                corrected = true;
            }
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (config.getComment(section.getKey()) == null) {
                config.setComment(section.getKey(), section.getValue());
                corrected = true;
            }
        }
        if (corrected) config.save();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value, String range) {
            String text = comment;
            if (range != null) text = text == null ? range : text + "\n" + range;
            value.comment = text;
            comment = null;
            values.add(value);
            return value;
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(key.split("\\.")));
            return List.copyOf(path);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue), null);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(path(path), defaultValue, validator), null);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max), "Range: " + (max == Integer.MAX_VALUE ? "> " + min : min + " ~ " + max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            StringBuilder allowed = new StringBuilder("Allowed Values: ");
            E[] constants = defaultValue.getDeclaringClass().getEnumConstants();
            for (int i = 0; i < constants.length; i++) allowed.append(i == 0 ? "" : ", ").append(constants[i].name());
            return add(new EnumValue<>(path(path), defaultValue), allowed.toString());
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> validator = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(path(path), defaultValue, validator), null);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        private final Predicate<Object> validator;
        ForgeConfigSpec spec;
        String comment;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        /** The loaded value, or the default while no file is loaded. */
        @Override
        public T get() {
            if (spec == null) return defaultValue;
            Object raw;
            synchronized (spec) {
                raw = spec.config == null ? null : spec.config.get(path);
            }
            return raw == null || !accepts(raw) ? defaultValue : convert(raw);
        }

        public void set(T value) {
            if (spec == null) return;
            synchronized (spec) {
                if (spec.config != null) spec.config.set(path, stored(value));
            }
        }

        boolean accepts(Object raw) { return raw != null && validator.test(raw); }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return (T) raw; }

        Object stored(Object value) { return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> (raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max);
        }

        @Override
        Integer convert(Object raw) { return ((Number) raw).intValue(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number number && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        @Override
        Double convert(Object raw) { return ((Number) raw).doubleValue(); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, E defaultValue) {
            super(path, defaultValue, null);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        boolean accepts(Object raw) {
            if (type.isInstance(raw)) return true;
            if (!(raw instanceof String text)) return false;
            for (E constant : type.getEnumConstants()) if (constant.name().equalsIgnoreCase(text)) return true;
            return false;
        }

        @Override
        E convert(Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            return Enum.valueOf(type, ((String) raw).toUpperCase(Locale.ROOT));
        }

        @Override
        Object stored(Object value) { return value instanceof Enum<?> constant ? constant.name() : value; }
    }
}

// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults and ranges, read from and saved to a TOML file.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;
import net.neoforged.fml.config.IConfigSpec;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Unlike NeoForge, where FML's config handling loads config files, here load(Path) itself parses
 * the TOML file, puts in the default for every missing or invalid value, and writes the whole file
 * back.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() {
        return config != null;
    }

    @Override
    public void load(Path file) {
        this.file = file;
        CommentedConfig read = CommentedConfig.inMemory();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        CommentedConfig corrected = CommentedConfig.inMemory();
        for (ConfigValue<?> value : values) {
            Object raw = read.get(value.path);
            Object fixed = value.correct(raw);
            corrected.set(value.path, fixed);
            if (value.comment != null) {
                corrected.setComment(value.path, value.comment);
            }
        }
        config = corrected;
        save();
    }

    /** Writes the current values to the config file. */
    public void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(config, writer);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        /**
         * The key is ignored in this stub, unlike NeoForge, which records it as the translation
         * key for the next value's name on the config screen.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        private String path(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<T>(path(name), defaultValue, v -> v != null && defaultValue.getClass().isInstance(v), v -> (T) v));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(path(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(path(name), defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        final String path;
        final T defaultValue;
        private final Predicate<Object> valid;
        private final Function<Object, T> convert;
        String comment;
        ModConfigSpec spec;

        ConfigValue(String path, T defaultValue, Predicate<Object> valid, Function<Object, T> convert) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.convert = convert;
        }

        /** The value to keep for what the file held: the file's value when it is valid, else the default. */
        Object correct(Object raw) {
            // A number outside its range counts as invalid here and is replaced by the default,
            // whereas NeoForge clamps an out-of-range number to the nearer bound.
            return raw != null && valid.test(raw) ? raw : store(defaultValue);
        }

        Object store(T value) {
            return value;
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return convert.apply(spec.config.get(path));
        }

        public T getAsDefault() {
            return defaultValue;
        }

        public void set(T value) {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            spec.config.set(path, store(value));
        }

        public void save() {
            spec.save();
        }

        /** Forgets the value kept from the file; here values are read from the config each time, so nothing is kept. */
        public void clearCache() {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, v -> v instanceof Boolean, v -> (Boolean) v);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, v -> v instanceof Number n && n.longValue() >= min && n.longValue() <= max
                    && n.doubleValue() == n.longValue(), v -> ((Number) v).intValue());
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(String path, long defaultValue, long min, long max) {
            super(path, defaultValue, v -> v instanceof Number n && n.longValue() >= min && n.longValue() <= max
                    && n.doubleValue() == n.longValue(), v -> ((Number) v).longValue());
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, v -> v instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    v -> ((Number) v).doubleValue());
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue) {
            super(path, defaultValue, v -> v instanceof String s && names(defaultValue).contains(s),
                    v -> Enum.valueOf(defaultValue.getDeclaringClass(), (String) v));
        }

        private static List<String> names(Enum<?> e) {
            return java.util.Arrays.stream(e.getDeclaringClass().getEnumConstants()).map(Enum::name).toList();
        }

        @Override
        Object store(E value) {
            return value.name();
        }
    }
}

// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.EnumGetMethod;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraftforge.fml.config.IConfigSpec;

/**
 * A config layout built by {@link Builder}: every value has a path, a default, a validator and a
 * comment. {@link #acceptConfig} attaches the loaded (file) config, correcting missing or invalid
 * entries (out-of-range numbers are clamped) and writing the comments back.
 */
public class ForgeConfigSpec extends UnmodifiableConfigWrapper<UnmodifiableConfig> implements IConfigSpec<ForgeConfigSpec> {
    private final Map<List<String>, String> levelComments;
    private final Map<List<String>, String> levelTranslationKeys;
    private final UnmodifiableConfig values;
    private Config childConfig;
    private boolean isCorrecting;

    private ForgeConfigSpec(UnmodifiableConfig storage, UnmodifiableConfig values,
            Map<List<String>, String> levelComments, Map<List<String>, String> levelTranslationKeys) {
        super(storage);
        this.values = values;
        this.levelComments = levelComments;
        this.levelTranslationKeys = levelTranslationKeys;
    }

    @Override
    public void acceptConfig(CommentedConfig data) {
        childConfig = data;
        if (data != null && !isCorrect(data)) {
            // In this stub only acceptConfig raises isCorrecting. Forge sets the flag inside
            // correct itself, so there a direct correct(data) call also makes isCorrecting() true
            // while it runs.
            isCorrecting = true;
            try {
                correct(data);
                if (data instanceof FileConfig file) {
                    file.save();
                }
            } finally {
                isCorrecting = false;
            }
        }
        resetCaches(values);
    }

    public boolean isCorrecting() {
        return isCorrecting;
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    /** The tree of {@link ValueSpec}s. */
    public UnmodifiableConfig getSpec() {
        return config;
    }

    /** The tree of {@link ConfigValue}s, same paths as {@link #getSpec()}. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    public String getLevelComment(List<String> path) {
        return levelComments.get(path);
    }

    public String getLevelTranslationKey(List<String> path) {
        return levelTranslationKeys.get(path);
    }

    /** Writes the attached file config. */
    public void save() {
        if (childConfig == null) {
            throw new IllegalStateException("Cannot save config value without assigned Config object present");
        }
        if (childConfig instanceof FileConfig file) {
            file.save();
        }
    }

    public synchronized boolean isCorrect(CommentedConfig data) {
        return correct(config, data, new ArrayList<>(), true) == 0;
    }

    public synchronized int correct(CommentedConfig data) {
        return correct(config, data, new ArrayList<>(), false);
    }

    private int correct(UnmodifiableConfig spec, CommentedConfig data, List<String> parentPath, boolean dryRun) {
        int count = 0;
        Map<String, Object> specMap = spec.valueMap();
        Map<String, Object> dataMap = data.valueMap();
        for (Map.Entry<String, Object> entry : specMap.entrySet()) {
            String key = entry.getKey();
            Object specValue = entry.getValue();
            Object dataValue = dataMap.get(key);
            List<String> path = new ArrayList<>(parentPath);
            path.add(key);
            if (specValue instanceof UnmodifiableConfig section) {
                if (dataValue instanceof CommentedConfig child) {
                    count += correct(section, child, path, dryRun);
                } else {
                    count++;
                    if (dryRun) {
                        return count;
                    }
                    CommentedConfig child = data.createSubConfig();
                    dataMap.put(key, child);
                    count += correct(section, child, path, false);
                }
                String comment = levelComments.get(path);
                if (!Objects.equals(data.getComment(key), comment)) {
                    if (dryRun) {
                        return 1;
                    }
                    data.setComment(key, comment);
                }
            } else {
                ValueSpec valueSpec = (ValueSpec) specValue;
                if (!valueSpec.test(dataValue)) {
                    count++;
                    if (dryRun) {
                        return count;
                    }
                    dataMap.put(key, valueSpec.correct(dataValue));
                }
                if (!Objects.equals(data.getComment(key), valueSpec.getComment())) {
                    if (dryRun) {
                        return 1;
                    }
                    data.setComment(key, valueSpec.getComment());
                }
            }
        }
        // Keys the spec does not know are removed.
        for (String key : new ArrayList<>(dataMap.keySet())) {
            if (!specMap.containsKey(key)) {
                count++;
                if (dryRun) {
                    return count;
                }
                dataMap.remove(key);
                data.removeComment(key);
            }
        }
        return count;
    }

    private static void resetCaches(UnmodifiableConfig values) {
        for (Object value : values.valueMap().values()) {
            if (value instanceof UnmodifiableConfig section) {
                resetCaches(section);
            } else if (value instanceof ConfigValue<?> configValue) {
                configValue.clearCache();
            }
        }
    }

    private static Config newOrderedConfig() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    /** Builds the spec: push/pop open sections, comment/translation apply to the next value or section. */
    public static class Builder {
        private final Config storage = newOrderedConfig();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final Map<List<String>, String> levelTranslationKeys = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];
        private String translationKey;

        public Builder comment(String comment) {
            this.comment = Arrays.copyOf(this.comment, this.comment.length + 1);
            this.comment[this.comment.length - 1] = comment;
            return this;
        }

        public Builder translation(String translationKey) {
            this.translationKey = translationKey;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            List<String> level = List.copyOf(currentPath);
            if (comment.length > 0) {
                levelComments.put(level, String.join("\n", comment));
            }
            if (translationKey != null) {
                levelTranslationKeys.put(level, translationKey);
            }
            resetContext();
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more elements than pushed");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return new BooleanValue(this, fullPath(path), () -> defaultValue,
                    spec(fullPath(path), () -> defaultValue, value -> value instanceof Boolean, null, null));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return new ConfigValue<>(this, fullPath(path), () -> defaultValue,
                    spec(fullPath(path), () -> defaultValue, value -> value != null && type.isInstance(value), null, null));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return new IntValue(this, fullPath(path), () -> defaultValue, ranged(path, defaultValue, range));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            Range<Long> range = new Range<>(Long.class, min, max);
            return new LongValue(this, fullPath(path), () -> defaultValue, ranged(path, defaultValue, range));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return new DoubleValue(this, fullPath(path), () -> defaultValue, ranged(path, defaultValue, range));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            @SuppressWarnings("unchecked")
            Class<V> type = (Class<V>) defaultValue.getDeclaringClass();
            comment("Allowed Values: " + Arrays.stream(type.getEnumConstants()).map(Enum::name)
                    .collect(Collectors.joining(", ")));
            return new EnumValue<>(this, fullPath(path), () -> defaultValue, type,
                    spec(fullPath(path), () -> defaultValue,
                            value -> value != null && EnumGetMethod.NAME_IGNORECASE.validate(value, type), null, null));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            Supplier<List<? extends T>> defaultSupplier = () -> defaultValue;
            return new ConfigValue<>(this, fullPath(path), defaultSupplier,
                    spec(fullPath(path), defaultSupplier,
                            value -> value instanceof List<?> list && list.stream().allMatch(elementValidator),
                            null, elementValidator));
        }

        public ForgeConfigSpec build() {
            Config valueTree = newOrderedConfig();
            for (ConfigValue<?> value : values) {
                valueTree.set(value.getPath(), value);
            }
            ForgeConfigSpec spec = new ForgeConfigSpec(storage, valueTree, Map.copyOf(levelComments),
                    Map.copyOf(levelTranslationKeys));
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private <V extends Comparable<? super V>> ValueSpec ranged(String path, V defaultValue, Range<V> range) {
            comment("Range: " + range);
            return spec(fullPath(path), () -> defaultValue, range::test, range, null);
        }

        private ValueSpec spec(List<String> path, Supplier<?> defaultSupplier, Predicate<Object> validator,
                Range<?> range, Predicate<Object> listElementValidator) {
            if (storage.contains(path)) {
                throw new IllegalArgumentException("Duplicate config value " + String.join(".", path));
            }
            ValueSpec spec = new ValueSpec(defaultSupplier, validator, range, listElementValidator,
                    comment.length == 0 ? null : String.join("\n", comment), translationKey);
            storage.set(path, spec);
            resetContext();
            return spec;
        }

        private void resetContext() {
            comment = new String[0];
            translationKey = null;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private void track(ConfigValue<?> value) {
            values.add(value);
        }
    }

    /** Numeric bounds; out-of-range values are clamped when the config is corrected. */
    public static class Range<V extends Comparable<? super V>> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        /**
         * This stub has no check that min is at most max. Forge throws IllegalArgumentException
         * when min is greater than max.
         */
        private Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public boolean test(Object value) {
            if (!clazz.isInstance(value)) {
                return false;
            }
            V c = clazz.cast(value);
            return c.compareTo(min) >= 0 && c.compareTo(max) <= 0;
        }

        /** A number of another width is converted, then clamped; anything else gives the default. */
        Object correct(Object value, Object defaultValue) {
            if (!(value instanceof Number number)) {
                return defaultValue;
            }
            Object converted;
            if (clazz == Integer.class) {
                converted = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number.longValue()));
            } else if (clazz == Long.class) {
                converted = number.longValue();
            } else {
                converted = number.doubleValue();
            }
            V c = clazz.cast(converted);
            if (c.compareTo(min) < 0) {
                return min;
            }
            if (c.compareTo(max) > 0) {
                return max;
            }
            return c;
        }

        @Override
        public String toString() {
            if (clazz == Integer.class) {
                if (max.equals(Integer.MAX_VALUE)) {
                    return "> " + min;
                }
                if (min.equals(Integer.MIN_VALUE)) {
                    return "< " + max;
                }
            }
            return min + " ~ " + max;
        }
    }

    /** What the spec knows of one value: default, validator, range, comment and translation key. */
    public static class ValueSpec {
        private final Supplier<?> defaultSupplier;
        private final Predicate<Object> validator;
        private final Range<?> range;
        private final Predicate<Object> listElementValidator;
        private final String comment;
        private final String translationKey;

        private ValueSpec(Supplier<?> defaultSupplier, Predicate<Object> validator, Range<?> range,
                Predicate<Object> listElementValidator, String comment, String translationKey) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.range = range;
            this.listElementValidator = listElementValidator;
            this.comment = comment;
            this.translationKey = translationKey;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        public Object getDefault() {
            return defaultSupplier.get();
        }

        public boolean test(Object value) {
            return validator.test(value);
        }

        /** The value made valid: clamped into the range, invalid list elements dropped, else the default. */
        public Object correct(Object value) {
            if (range != null) {
                return range.correct(value, getDefault());
            }
            if (listElementValidator != null && value instanceof List<?> list && !list.isEmpty()) {
                List<Object> kept = new ArrayList<>(list);
                kept.removeIf(listElementValidator.negate());
                return kept.isEmpty() ? getDefault() : kept;
            }
            return getDefault();
        }
    }

    /** One config entry; {@link #get()} fails until the config file is loaded. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final ValueSpec valueSpec;
        private ForgeConfigSpec spec;
        private T cachedValue;

        ConfigValue(Builder parent, List<String> path, Supplier<T> defaultSupplier, ValueSpec valueSpec) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.valueSpec = valueSpec;
            parent.track(this);
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public ValueSpec getSpec() {
            return valueSpec;
        }

        @Override
        public T get() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            Config config = spec.childConfig;
            if (config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            if (cachedValue == null) {
                cachedValue = getRaw(config, path, defaultSupplier);
            }
            return cachedValue;
        }

        T getRaw(Config config, List<String> path, Supplier<T> defaultSupplier) {
            return config.getOrElse(path, defaultSupplier);
        }

        public void set(T value) {
            if (spec == null) {
                throw new IllegalStateException("Cannot set config value before spec is built");
            }
            Config config = spec.childConfig;
            if (config == null) {
                throw new IllegalStateException("Cannot set config value without assigned Config object present");
            }
            config.set(path, value);
            cachedValue = value;
        }

        public void save() {
            if (spec == null) {
                throw new IllegalStateException("Cannot save config value before spec is built");
            }
            spec.save();
        }

        void clearCache() {
            cachedValue = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder parent, List<String> path, Supplier<Boolean> defaultSupplier, ValueSpec valueSpec) {
            super(parent, path, defaultSupplier, valueSpec);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder parent, List<String> path, Supplier<Integer> defaultSupplier, ValueSpec valueSpec) {
            super(parent, path, defaultSupplier, valueSpec);
        }

        @Override
        Integer getRaw(Config config, List<String> path, Supplier<Integer> defaultSupplier) {
            return config.getIntOrElse(path, defaultSupplier::get);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Builder parent, List<String> path, Supplier<Long> defaultSupplier, ValueSpec valueSpec) {
            super(parent, path, defaultSupplier, valueSpec);
        }

        @Override
        Long getRaw(Config config, List<String> path, Supplier<Long> defaultSupplier) {
            return config.getLongOrElse(path, defaultSupplier::get);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder parent, List<String> path, Supplier<Double> defaultSupplier, ValueSpec valueSpec) {
            super(parent, path, defaultSupplier, valueSpec);
        }

        @Override
        Double getRaw(Config config, List<String> path, Supplier<Double> defaultSupplier) {
            Number n = config.<Number>get(path);
            return n == null ? defaultSupplier.get() : n.doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(Builder parent, List<String> path, Supplier<T> defaultSupplier, Class<T> clazz, ValueSpec valueSpec) {
            super(parent, path, defaultSupplier, valueSpec);
            this.clazz = clazz;
        }

        @Override
        T getRaw(Config config, List<String> path, Supplier<T> defaultSupplier) {
            return EnumGetMethod.NAME_IGNORECASE.get(config.getOrElse(path, defaultSupplier), clazz);
        }
    }
}

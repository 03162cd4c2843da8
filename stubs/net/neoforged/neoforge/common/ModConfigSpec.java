// Stand-in for NeoForge's config spec: values in a commented TOML file, in the order defined; a missing,
// mistyped or out-of-range one gets its default.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
  private final Map<List<String>, String> comments = new LinkedHashMap<>();
  private final List<ConfigValue<?>> values = new ArrayList<>();
  private CommentedFileConfig config;
  private String text;  // the file as last read or written here

  // A reload is skipped unless the file is still this spec's and changed since read or written here.
  public synchronized boolean load(Path file, boolean reload) {
    final String now = read(file);
    if(reload && (!file.equals(config.getNioPath()) || now.equals(text))) return false;
    config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build();
    config.load();
    text = now;
    boolean corrected = false;
    for(ConfigValue<?> value : values) {
      // An out-of-range number gets its default here, whereas NeoForge's range check clamps it to
      // the nearer bound.
      if(!value.test(config.get(value.path))) {
        config.set(value.path, value.defaultValue);
        corrected = true;
      }
    }
    comments.forEach(config::setComment);
    // Only a correction is written, so a reload after a write does not loop.
    if(corrected) save();
    return true;
  }

  private synchronized void save() {
    config.save();
    text = read(config.getNioPath());
  }

  private static String read(Path file) {
    try {
      return Files.readString(file);
    }
    catch(IOException e) {
      return "";  // not made yet
    }
  }

  public static class Builder {
    private final ModConfigSpec spec = new ModConfigSpec();
    private final List<String> path = new ArrayList<>();
    private String comment;

    public Builder comment(String comment) {
      this.comment = comment;
      return this;
    }

    /**
     * The key is dropped here, whereas NeoForge records it for its config screen.
     */
    public Builder translation(String key) {
      return this;
    }

    public Builder push(String name) {
      path.add(name);
      spec.comments.put(List.copyOf(path), comment);
      comment = null;
      return this;
    }

    public Builder pop() {
      path.remove(path.size() - 1);
      return this;
    }

    public <T> ConfigValue<T> define(String name, T defaultValue) {
      return new ConfigValue<>(this, name, defaultValue);
    }

    public BooleanValue define(String name, boolean defaultValue) {
      return new BooleanValue(this, name, defaultValue);
    }

    public IntValue defineInRange(String name, int defaultValue, int min, int max) {
      return new IntValue(this, name, defaultValue, min, max);
    }

    public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
      return Pair.of(consumer.apply(this), spec);
    }
  }

  public static class ConfigValue<T> {
    private final ModConfigSpec spec;
    private final List<String> path;
    private final T defaultValue;

    ConfigValue(Builder builder, String name, T defaultValue) {
      spec = builder.spec;
      builder.push(name);  // files the comment under the value's path
      path = List.copyOf(builder.path);
      builder.pop();
      this.defaultValue = defaultValue;
      spec.values.add(this);
    }

    boolean test(Object value) {
      return defaultValue.getClass().isInstance(value);
    }

    /**
     * Reads the file's value on each call, whereas NeoForge's ConfigValue caches it until the
     * config changes.
     */
    public T get() {
      return spec.config.get(path);
    }

    public void set(T value) {
      spec.config.set(path, value);
    }

    public void save() {
      spec.save();
    }
  }

  public static class BooleanValue extends ConfigValue<Boolean> {
    BooleanValue(Builder builder, String name, boolean defaultValue) {
      super(builder, name, defaultValue);
    }
  }

  public static class IntValue extends ConfigValue<Integer> {
    private final int min;
    private final int max;

    IntValue(Builder builder, String name, int defaultValue, int min, int max) {
      super(builder, name, defaultValue);
      this.min = min;
      this.max = max;
    }

    @Override
    boolean test(Object value) {
      return super.test(value) && (int)value >= min && (int)value <= max;
    }
  }
}

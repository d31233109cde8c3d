/*
 * Holds one setting as a staged value: get loads the committed value from the bound getter once
 * and caches it, set changes only that cached copy and notifies listeners, apply writes it through
 * the setter, and cancel reloads it from the getter. Options are made through the nested Builder,
 * which also carries a range, a choice list, a display function, a resettable flag and
 * availability conditions. The class stores the range, choices and display function but does not
 * enforce them. isAvailable needs every dependency to return true.
 */
package beldavex.rescreen.ui.settings.options;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Represents a single configuration option.
 */
public class ConfigOption<T> {
    private final String name;
    private final String description;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final T defaultValue;
    
    private final List<Supplier<Boolean>> dependencies = new ArrayList<>();
    private boolean resettable = true;
    private final List<Consumer<T>> onChangeListeners = new ArrayList<>();
    
    /**
     * pendingValue is the edited value and loaded says whether it has been read from the getter
     * yet, so apply and isModified can tell an untouched option from one with a staged value.
     */
    private T pendingValue;
    private boolean loaded = false;
    
    // Optional extras
    private T min;
    private T max;
    private List<T> options;
    private java.util.function.Function<T, String> displayFunction;
    
    private ConfigOption(String name, String description, Supplier<T> getter, Consumer<T> setter, T defaultValue) {
        this.name = name;
        this.description = description;
        this.getter = getter;
        this.setter = setter;
        this.defaultValue = defaultValue;
    }
    
    public static <T> Builder<T> builder(String name) {
        return new Builder<>(name);
    }
    
    /**
     * Calls the getter on the first call only; later calls return the staged value even if the
     * underlying value changes elsewhere, until cancel reloads it.
     */
    public T get() {
        if (!loaded) {
            pendingValue = getter.get();
            loaded = true;
        }
        return pendingValue;
    }
    
    /**
     * get() runs first, so an unloaded option compares against its committed value; an equal
     * value, including null against null, changes nothing and fires no listener.
     */
    public void set(T value) {
        if (!Objects.equals(get(), value)) {
            pendingValue = value;
            for (Consumer<T> listener : onChangeListeners) {
                listener.accept(value);
            }
        }
    }
    
    /**
     * Writes nothing if the option was never read; with a null setter the value just stays staged.
     * loaded stays true afterwards.
     */
    public void apply() {
        if (loaded && setter != null) {
            setter.accept(pendingValue);
        }
    }
    
    /**
     * Unlike set, this fires every listener even when the reloaded value equals the staged one.
     */
    public void cancel() {
        pendingValue = getter.get();
        loaded = true;
        for (Consumer<T> listener : onChangeListeners) {
            listener.accept(pendingValue);
        }
    }
    
    /**
     * Calls the getter on every check, so it compares against the live committed value; it returns
     * false before the first get without calling the getter.
     */
    public boolean isModified() {
        if (!loaded) return false;
        T committed = getter.get();
        return !Objects.equals(pendingValue, committed);
    }
    
    /**
     * Compares the staged value, not the committed one, and may trigger the initial load through
     * get.
     */
    public boolean isDefault() {
        T current = get();
        if (current == null) {
            return defaultValue == null;
        }
        return current.equals(defaultValue);
    }
    
    /**
     * Goes through set, so listeners fire only if the value differs; it does not check
     * isResettable.
     */
    public void reset() {
        set(defaultValue);
    }
    
    public boolean isResettable() {
        return resettable;
    }
    
    /**
     * Dependencies are checked in the order added and the loop stops at the first false one.
     */
    public boolean isAvailable() {
        for (Supplier<Boolean> dep : dependencies) {
            if (!dep.get()) return false;
        }
        return true;
    }
    
    public String getName() {
        return name;
    }
    
    public String getDescription() {
        return description;
    }
    
    public T getDefaultValue() {
        return defaultValue;
    }
    
    public T getMin() {
        return min;
    }
    
    public T getMax() {
        return max;
    }
    
    public List<T> getOptions() {
        return options;
    }
    
    public java.util.function.Function<T, String> getDisplayFunction() {
        return displayFunction;
    }
    
    public void addChangeListener(Consumer<T> listener) {
        onChangeListeners.add(listener);
    }
    
    public static class Builder<T> {
        private final String name;
        private String description = "";
        private Supplier<T> getter;
        private Consumer<T> setter;
        private T defaultValue;
        private final List<Supplier<Boolean>> dependencies = new ArrayList<>();
        private T min;
        private T max;
        private List<T> options;
        private java.util.function.Function<T, String> displayFunction;
        private boolean resettable = true;
        
        public Builder(String name) {
            this.name = name;
        }
        
        public Builder<T> description(String description) {
            this.description = description;
            return this;
        }
        
        public Builder<T> bind(Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
            return this;
        }
        
        public Builder<T> defaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }
        
        public Builder<T> dependsOn(Supplier<Boolean> condition) {
            this.dependencies.add(condition);
            return this;
        }
        
        /**
         * The dependency reads the other option's staged value through its get, so it follows
         * unapplied edits too.
         */
        public Builder<T> dependsOn(ConfigOption<Boolean> otherOption) {
            this.dependencies.add(otherOption::get);
            return this;
        }
        
        public Builder<T> range(T min, T max) {
            this.min = min;
            this.max = max;
            return this;
        }
        
        public Builder<T> options(List<T> options) {
            this.options = options;
            return this;
        }
        
        public Builder<T> display(java.util.function.Function<T, String> displayFunc) {
            this.displayFunction = displayFunc;
            return this;
        }
        
        /**
         * Controls whether the value tied to this option can be reset to its default value.
         * (Defaults to true.)
         */
        public Builder<T> resettable(boolean resettable) {
            this.resettable = resettable;
            return this;
        }
        
        /**
         * Dependencies are copied into the option's own list, so dependsOn calls on this builder
         * after build do not reach the built option.
         */
        public ConfigOption<T> build() {
            ConfigOption<T> option = new ConfigOption<>(name, description, getter, setter, defaultValue);
            option.dependencies.addAll(dependencies);
            option.min = this.min;
            option.max = this.max;
            option.options = this.options;
            option.displayFunction = this.displayFunction;
            option.resettable = this.resettable;
            return option;
        }
    }
}

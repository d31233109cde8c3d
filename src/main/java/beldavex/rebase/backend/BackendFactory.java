package beldavex.rebase.backend;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import beldavex.rebase.instance.Instance;

/**
 * Factory for creating ServerBackend instances from BackendConfig.
 * Backend types can be registered at runtime.
 */
public class BackendFactory {

    // registry: type -> backend constructor
    private static final Map<String, BiFunction<BackendConfig, Instance, ServerBackend>> registry = new HashMap<>();

    /**
     * Register a backend type.
     *
     * @param type      the backend type (case-insensitive)
     * @param constructor function that takes BackendConfig and Instance and returns a ServerBackend
     */
    public static void register(String type, BiFunction<BackendConfig, Instance, ServerBackend> constructor) {
        // Keys are upper-cased so lookup ignores case. Registering the same type again replaces
        // the earlier constructor. A null type throws.
        registry.put(type.toUpperCase(), constructor);
    }

    /**
     * Create a ServerBackend from configuration and context.
     *
     * @param config backend configuration
     * @param context the instance/context this backend will serve
     * @return ServerBackend instance, or null if type is unknown
     */
    public static ServerBackend create(BackendConfig config, Instance context) {
        if (config == null || config.type == null) return null;

        BiFunction<BackendConfig, Instance, ServerBackend> constructor = registry.get(config.type.toUpperCase());
        if (constructor == null) {
            // Unknown backend type
            return null;
        }

        // An unknown type returns null instead of throwing, so callers must check for it. The
        // context is passed to the constructor unchanged, even if null.
        return constructor.apply(config, context);
    }
}

/*
 * Describes an item stack by its id, count, display name, lore, model data, tag map and numeric
 * predicates. It derives emptiness and predicate values from these accessors and can convert
 * itself into a MinecraftRenderItem for rendering.
 */
package beldavex.rescreen.game;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import beldavex.rescreen.platform.lwjgl.MinecraftRenderItem;

public interface MinecraftGameItem {
    String id();

    int count();

    String name();

    List<String> lore();

    Integer modelData();

    Map<String, Object> tag();

    Map<String, Double> predicates();

    default boolean isEmpty() {
        String itemId = id();
        // An id such as "minecraft:air" counts as empty, just like a null or blank id.
        return itemId == null || itemId.isBlank() || itemId.endsWith(":air");
    }

    default double predicate(String name) {
        if (name == null || name.isBlank()) {
            return 0;
        }

        Map<String, Double> itemPredicates = predicates();
        if (itemPredicates != null) {
            // An explicit predicate value wins over the custom model data fallback below.
            Double explicit = itemPredicates.get(name);
            if (explicit != null) {
                return explicit;
            }
        }

        String lowered = name.toLowerCase(Locale.ROOT);
        // Both the bare and namespaced spellings, in any case, read model data. A missing value
        // gives 0, as any unknown name does.
        if ("custom_model_data".equals(lowered) || "minecraft:custom_model_data".equals(lowered)) {
            Integer customModelData = modelData();
            return customModelData != null ? customModelData : 0;
        }

        return 0;
    }

    default MinecraftRenderItem asRenderItem() {
        // An item that is already a MinecraftRenderItem is returned as is, and any other item is
        // copied from its accessors.
        if (this instanceof MinecraftRenderItem minecraftRenderItem) {
            return minecraftRenderItem;
        }

        return new MinecraftRenderItem(
            id(),
            count(),
            name(),
            lore(),
            modelData(),
            tag(),
            predicates()
        );
    }
}

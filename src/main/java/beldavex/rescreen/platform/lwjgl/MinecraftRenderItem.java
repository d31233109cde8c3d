/*
 * Holds an item as the renderer sees it. The compact constructor normalizes the id and passes
 * lore, tag and predicates through MinecraftGameItems, so every instance holds their normalized
 * forms.
 */
package beldavex.rescreen.platform.lwjgl;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import beldavex.rescreen.game.MinecraftGameItem;
import beldavex.rescreen.game.MinecraftGameItems;

public record MinecraftRenderItem(
        String id,
        int count,
        String name,
        List<String> lore,
        Integer modelData,
        Map<String, Object> tag,
        Map<String, Double> predicates
) implements MinecraftGameItem {
    public MinecraftRenderItem {
        id = normalizeId(id);
        lore = MinecraftGameItems.normalizeLore(lore);
        tag = MinecraftGameItems.copyTag(tag);
        predicates = MinecraftGameItems.copyPredicates(predicates);
    }

    public static MinecraftRenderItem of(String id, int count) {
        return new MinecraftRenderItem(id, count, null, List.of(), null, Map.of(), Map.of());
    }

    @Override
    public boolean isEmpty() {
        // An id ending in ":air" counts as empty in any namespace, as does a null or blank id.
        return id == null || id.isBlank() || id.endsWith(":air");
    }

    /**
     * Explicit predicate values win. Otherwise "custom_model_data" (with or without the
     * "minecraft:" prefix, any case) maps to modelData. Missing model data, unknown names, and
     * null or blank names all give 0.0.
     */
    @Override
    public double predicate(String name) {
        if (name == null || name.isBlank()) {
            return 0.0;
        }

        Double explicit = predicates.get(name);
        if (explicit != null) {
            return explicit;
        }

        String lowered = name.toLowerCase(Locale.ROOT);
        if ("custom_model_data".equals(lowered) || "minecraft:custom_model_data".equals(lowered)) {
            return modelData != null ? modelData : 0.0;
        }

        return 0.0;
    }

    public static String normalizeId(String id) {
        return MinecraftGameItems.normalizeId(id);
    }
}

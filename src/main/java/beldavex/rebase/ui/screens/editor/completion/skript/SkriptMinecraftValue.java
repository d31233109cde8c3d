/*
 * Describes one completion candidate: the label shown, the text inserted, a detail line, its
 * category, extra search aliases and a ranking priority. matches decides whether a typed fragment
 * selects it.
 */
package beldavex.rebase.ui.screens.editor.completion.skript;

import java.util.List;

public record SkriptMinecraftValue(String label, String insertText, String detail, SkriptMinecraftValue.Category category, List<String> aliases, int priority) {
   /**
    * A case-insensitive substring test over label, insertText, detail and then each alias; the
    * first hit returns true. A null or blank prefix accepts everything.
    */
   public boolean matches(String prefix) {
      if (prefix != null && !prefix.isBlank()) {
         String lower = prefix.toLowerCase();
         if (!this.label.toLowerCase().contains(lower) && !this.insertText.toLowerCase().contains(lower) && !this.detail.toLowerCase().contains(lower)) {
            for (String alias : this.aliases) {
               if (alias.toLowerCase().contains(lower)) {
                  return true;
               }
            }

            return false;
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   public static enum Category {
      ENTITY,
      ITEM,
      BLOCK,
      SOUND,
      PARTICLE,
      ENCHANTMENT,
      POTION_EFFECT,
      BIOME,
      WORLD,
      GAMEMODE,
      DIFFICULTY,
      GAMERULE,
      ATTRIBUTE,
      DAMAGE_CAUSE,
      INVENTORY_TYPE,
      TREE_TYPE,
      COLOR;
   }
}

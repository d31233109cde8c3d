/*
 * Keeps a fixed list of Minecraft value suggestions, built once when the class loads, and answers
 * completion queries against it. A caller first picks categories, either from a parameter slot
 * name through categoriesForSlot or from the text before the cursor through inferCategories. It
 * then passes those categories and the typed fragment to complete, which filters, ranks and
 * truncates the list. No state changes after loading, so calls can come in any order.
 */
package beldavex.rebase.ui.screens.editor.completion.skript;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SkriptMinecraftCatalog {
   /**
    * Built by build() during class initialisation and held as an unmodifiable copy; every call to
    * complete reads it and none writes it.
    */
   private static final List<SkriptMinecraftValue> VALUES = build();

   private SkriptMinecraftCatalog() {
   }

   /**
    * categories must not be null, or contains throws; a negative limit makes subList throw once
    * any value matches.
    */
   public static List<SkriptMinecraftValue> complete(Set<SkriptMinecraftValue.Category> categories, String prefix, int limit) {
      List<SkriptMinecraftValue> out = new ArrayList<>();
      // Filtering below is by substring (matches), but ranking uses startsWith (starts). For
      // example, "sword" with ITEM keeps Diamond Sword, Netherite Sword and Iron Sword even though
      // none starts with it, and they come out ordered 100, 95, 94 by priority.
      String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT).trim();

      for (SkriptMinecraftValue value : VALUES) {
         if (categories.contains(value.category()) && value.matches(normalizedPrefix)) {
            out.add(value);
         }
      }

      // Prefix matches first, then higher priority, then alphabetical by insert text.
      out.sort((a, b) -> {
         // Arguments are swapped so a true prefix hit sorts before a false one. With prefix "dia"
         // over ITEM and BLOCK, all four diamond entries start with it, so priority decides the
         // order.
         int exact = Boolean.compare(starts(b, normalizedPrefix), starts(a, normalizedPrefix));
         if (exact != 0) {
            return exact;
         } else {
            // Descending priority. Diamond and Diamond Sword tie at 100 and fall through to the
            // name comparison, which puts "diamond" before "diamond sword"; then come Diamond
            // Pickaxe at 99 and Diamond Block at 97.
            int priority = Integer.compare(b.priority(), a.priority());
            return priority != 0 ? priority : a.insertText().compareToIgnoreCase(b.insertText());
         }
      });
      // Within the limit, the mutable working list itself is returned; otherwise the first limit
      // entries are copied into an unmodifiable list.
      return out.size() <= limit ? out : List.copyOf(out.subList(0, limit));
   }

   /**
    * Maps a slot name to categories by keyword, lower-cased and with underscores turned into
    * spaces so "game_mode" is caught by the "game mode" test. Tests run in a fixed order and the
    * first hit wins, so "sound_particle" gives SOUND. A null or unmatched name gives an empty set,
    * which makes complete return nothing.
    */
   public static Set<SkriptMinecraftValue.Category> categoriesForSlot(String slot) {
      String value = slot == null ? "" : slot.toLowerCase(Locale.ROOT).replace("_", " ").trim();
      // Any name containing "item", or exactly "material", offers both items and blocks, since
      // either can fill that slot.
      if (!value.contains("item") && !value.equals("material")) {
         if (!value.contains("block") && !value.contains("blockdata")) {
            // Both "entity" and "living" (as in "living_entity") select entities.
            if (!value.contains("entity") && !value.contains("living")) {
               if (value.contains("sound")) {
                  return EnumSet.of(SkriptMinecraftValue.Category.SOUND);
               } else if (value.contains("particle")) {
                  return EnumSet.of(SkriptMinecraftValue.Category.PARTICLE);
               } else if (value.contains("enchant")) {
                  return EnumSet.of(SkriptMinecraftValue.Category.ENCHANTMENT);
               } else if (value.contains("potion")) {
                  return EnumSet.of(SkriptMinecraftValue.Category.POTION_EFFECT);
               } else if (value.contains("biome")) {
                  return EnumSet.of(SkriptMinecraftValue.Category.BIOME);
               } else if (value.contains("world")) {
                  return EnumSet.of(SkriptMinecraftValue.Category.WORLD);
               } else if (!value.contains("gamemode") && !value.contains("game mode")) {
                  if (value.contains("difficulty")) {
                     return EnumSet.of(SkriptMinecraftValue.Category.DIFFICULTY);
                  } else if (!value.contains("gamerule") && !value.contains("game rule")) {
                     if (value.contains("tree")) {
                        return EnumSet.of(SkriptMinecraftValue.Category.TREE_TYPE);
                     } else {
                        // Unmatched names end here with an immutable empty set rather than an
                        // EnumSet.
                        return !value.contains("color") && !value.contains("colour")
                           ? Set.of()
                           : EnumSet.of(SkriptMinecraftValue.Category.COLOR);
                     }
                  } else {
                     return EnumSet.of(SkriptMinecraftValue.Category.GAMERULE);
                  }
               } else {
                  return EnumSet.of(SkriptMinecraftValue.Category.GAMEMODE);
               }
            } else {
               return EnumSet.of(SkriptMinecraftValue.Category.ENTITY);
            }
         } else {
            return EnumSet.of(SkriptMinecraftValue.Category.BLOCK);
         }
      } else {
         return EnumSet.of(SkriptMinecraftValue.Category.ITEM, SkriptMinecraftValue.Category.BLOCK);
      }
   }

   /**
    * Guesses categories from the text before the cursor. String.matches must cover the whole
    * string, so each pattern is a leading .* then a keyword, then only the word being typed, up to
    * the end. Patterns are tried in order and the first match wins. Null input becomes "", matches
    * nothing and yields an empty set.
    */
   public static Set<SkriptMinecraftValue.Category> inferCategories(String before) {
      String lower = before == null ? "" : before.toLowerCase(Locale.ROOT);
      // The \b stops keywords inside longer words from counting: "airdrop st" does not match, but
      // "give player dia" does, because "player dia" fits the trailing character class.
      if (lower.matches(".*\\b(give|drop)\\s+[a-z0-9_ -]*$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.ITEM, SkriptMinecraftValue.Category.BLOCK);
      } else if (lower.matches(".*\\bset\\s+block\\b.*\\bto\\s+[a-z0-9_ -]*$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.BLOCK);
      } else if (lower.matches(".*\\b(play|stop)\\s+sound\\s+\"?[a-z0-9_ .-]*$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.SOUND);
      } else if (lower.matches(".*\\b(spawn|show|play)\\s+particle\\s+[a-z0-9_ -]*$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.PARTICLE);
      } else if (lower.matches(".*\\b(spawn|summon)\\s+[a-z0-9_ -]*$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.ENTITY);
      } else if (lower.matches(".*\\b(spawn|summon)\\s+\\d+\\s+([a-z0-9_ -]+\\s+)?$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.ENTITY);
      } else if (lower.matches(".*\\benchant\\b.*\\bwith\\s+[a-z0-9_ -]*$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.ENCHANTMENT);
      } else if (lower.matches(".*\\bbiome\\b.*\\bis\\s+[a-z0-9_ -]*$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.BIOME);
      } else if (lower.matches(".*\\b(game ?mode|difficulty)\\s+[a-z0-9_ -]*$")) {
         return EnumSet.of(SkriptMinecraftValue.Category.GAMEMODE, SkriptMinecraftValue.Category.DIFFICULTY);
      } else {
         return lower.matches(".*\\bgamerule\\s+[a-z0-9_ -]*$") ? EnumSet.of(SkriptMinecraftValue.Category.GAMERULE) : Set.of();
      }
   }

   /**
    * A blank prefix counts as a start for every value, so ranking then rests on priority and name
    * alone. Only insertText and label are checked, so a value found only through its detail or an
    * alias (Dust found by "redstone") ranks below direct prefix hits.
    */
   private static boolean starts(SkriptMinecraftValue value, String prefix) {
      return prefix.isBlank()
         || value.insertText().toLowerCase(Locale.ROOT).startsWith(prefix)
         || value.label().toLowerCase(Locale.ROOT).startsWith(prefix);
   }

   /**
    * Priority ranks values against each other in complete, higher first. Aliases widen substring
    * matching, so typing "hostile" finds Creeper, Zombie, Skeleton and Spider.
    */
   private static List<SkriptMinecraftValue> build() {
      List<SkriptMinecraftValue> out = new ArrayList<>();
      add(out, SkriptMinecraftValue.Category.ENTITY, 100, "Creeper", "creeper", "Mob", "mob", "hostile");
      add(out, SkriptMinecraftValue.Category.ENTITY, 100, "Zombie", "zombie", "Mob", "mob", "hostile");
      add(out, SkriptMinecraftValue.Category.ENTITY, 96, "Skeleton", "skeleton", "Mob", "mob", "hostile");
      add(out, SkriptMinecraftValue.Category.ENTITY, 95, "Spider", "spider", "Mob", "mob", "hostile");
      add(out, SkriptMinecraftValue.Category.ENTITY, 94, "Cow", "cow", "Mob", "mob", "passive");
      add(out, SkriptMinecraftValue.Category.ENTITY, 94, "Pig", "pig", "Mob", "mob", "passive");
      add(out, SkriptMinecraftValue.Category.ENTITY, 94, "Sheep", "sheep", "Mob", "mob", "passive");
      add(out, SkriptMinecraftValue.Category.ENTITY, 93, "Villager", "villager", "Mob", "npc");
      add(out, SkriptMinecraftValue.Category.ENTITY, 88, "Armor Stand", "armor stand", "Entity", "armor_stand");
      add(out, SkriptMinecraftValue.Category.ENTITY, 82, "Creaking", "creaking", "Mob");
      add(out, SkriptMinecraftValue.Category.ENTITY, 75, "Cod", "cod", "Mob", "fish");
      add(out, SkriptMinecraftValue.Category.ITEM, 100, "Diamond", "diamond", "Item");
      add(out, SkriptMinecraftValue.Category.ITEM, 100, "Diamond Sword", "diamond sword", "Item", "minecraft:diamond_sword");
      add(out, SkriptMinecraftValue.Category.ITEM, 99, "Diamond Pickaxe", "diamond pickaxe", "Item", "minecraft:diamond_pickaxe");
      add(out, SkriptMinecraftValue.Category.ITEM, 95, "Netherite Sword", "netherite sword", "Item");
      add(out, SkriptMinecraftValue.Category.ITEM, 94, "Iron Sword", "iron sword", "Item");
      add(out, SkriptMinecraftValue.Category.ITEM, 94, "Bow", "bow", "Item");
      add(out, SkriptMinecraftValue.Category.ITEM, 93, "Arrow", "arrow", "Item");
      add(out, SkriptMinecraftValue.Category.ITEM, 90, "Apple", "apple", "Item");
      add(out, SkriptMinecraftValue.Category.BLOCK, 100, "Stone", "stone", "Block");
      add(out, SkriptMinecraftValue.Category.BLOCK, 99, "Chest", "chest", "Block");
      add(out, SkriptMinecraftValue.Category.BLOCK, 97, "Diamond Block", "diamond block", "Block");
      add(out, SkriptMinecraftValue.Category.BLOCK, 96, "Cherry Planks", "cherry planks", "Block");
      add(out, SkriptMinecraftValue.Category.BLOCK, 95, "Chiseled Stone Bricks", "chiseled stone bricks", "Block");
      add(out, SkriptMinecraftValue.Category.BLOCK, 94, "Oak Planks", "oak planks", "Block");
      add(out, SkriptMinecraftValue.Category.BLOCK, 92, "Redstone Block", "redstone block", "Block");
      add(out, SkriptMinecraftValue.Category.SOUND, 100, "Entity Zombie Ambient", "entity.zombie.ambient", "Sound");
      add(out, SkriptMinecraftValue.Category.SOUND, 99, "Entity Zombie Hurt", "entity.zombie.hurt", "Sound");
      add(out, SkriptMinecraftValue.Category.SOUND, 98, "Entity Zombie Death", "entity.zombie.death", "Sound");
      add(out, SkriptMinecraftValue.Category.SOUND, 95, "Block Note Block Pling", "block.note_block.pling", "Sound");
      add(out, SkriptMinecraftValue.Category.SOUND, 94, "Entity Player Levelup", "entity.player.levelup", "Sound");
      add(out, SkriptMinecraftValue.Category.PARTICLE, 100, "Flame", "flame", "Particle");
      add(out, SkriptMinecraftValue.Category.PARTICLE, 96, "Flash", "flash", "Particle");
      add(out, SkriptMinecraftValue.Category.PARTICLE, 95, "Falling Lava", "falling lava", "Particle");
      add(out, SkriptMinecraftValue.Category.PARTICLE, 94, "Happy Villager", "happy villager", "Particle");
      add(out, SkriptMinecraftValue.Category.PARTICLE, 93, "Dust", "dust", "Particle", "redstone");
      add(out, SkriptMinecraftValue.Category.ENCHANTMENT, 100, "Sharpness", "sharpness", "Enchantment", "damage all");
      add(out, SkriptMinecraftValue.Category.ENCHANTMENT, 96, "Efficiency", "efficiency", "Enchantment");
      add(out, SkriptMinecraftValue.Category.ENCHANTMENT, 95, "Unbreaking", "unbreaking", "Enchantment");
      add(out, SkriptMinecraftValue.Category.ENCHANTMENT, 94, "Fortune", "fortune", "Enchantment");
      add(out, SkriptMinecraftValue.Category.ENCHANTMENT, 93, "Protection", "protection", "Enchantment");
      add(out, SkriptMinecraftValue.Category.POTION_EFFECT, 100, "Speed", "speed", "Potion Effect");
      add(out, SkriptMinecraftValue.Category.POTION_EFFECT, 96, "Strength", "strength", "Potion Effect");
      add(out, SkriptMinecraftValue.Category.POTION_EFFECT, 95, "Regeneration", "regeneration", "Potion Effect");
      add(out, SkriptMinecraftValue.Category.POTION_EFFECT, 94, "Night Vision", "night vision", "Potion Effect");
      add(out, SkriptMinecraftValue.Category.BIOME, 100, "Desert", "desert", "Biome");
      add(out, SkriptMinecraftValue.Category.BIOME, 96, "Deep Dark", "deep dark", "Biome");
      add(out, SkriptMinecraftValue.Category.BIOME, 95, "Deep Ocean", "deep ocean", "Biome");
      add(out, SkriptMinecraftValue.Category.BIOME, 94, "Plains", "plains", "Biome");
      add(out, SkriptMinecraftValue.Category.BIOME, 93, "Cherry Grove", "cherry grove", "Biome");
      add(out, SkriptMinecraftValue.Category.WORLD, 100, "World", "world", "World");
      add(out, SkriptMinecraftValue.Category.WORLD, 95, "World Nether", "world_nether", "World");
      add(out, SkriptMinecraftValue.Category.WORLD, 94, "World The End", "world_the_end", "World");
      add(out, SkriptMinecraftValue.Category.GAMEMODE, 100, "Survival", "survival", "Game Mode");
      add(out, SkriptMinecraftValue.Category.GAMEMODE, 99, "Creative", "creative", "Game Mode");
      add(out, SkriptMinecraftValue.Category.GAMEMODE, 98, "Adventure", "adventure", "Game Mode");
      add(out, SkriptMinecraftValue.Category.GAMEMODE, 97, "Spectator", "spectator", "Game Mode");
      add(out, SkriptMinecraftValue.Category.DIFFICULTY, 100, "Peaceful", "peaceful", "Difficulty");
      add(out, SkriptMinecraftValue.Category.DIFFICULTY, 99, "Easy", "easy", "Difficulty");
      add(out, SkriptMinecraftValue.Category.DIFFICULTY, 98, "Normal", "normal", "Difficulty");
      add(out, SkriptMinecraftValue.Category.DIFFICULTY, 97, "Hard", "hard", "Difficulty");
      add(out, SkriptMinecraftValue.Category.GAMERULE, 100, "Keep Inventory", "keepInventory", "Gamerule");
      add(out, SkriptMinecraftValue.Category.GAMERULE, 98, "Do Daylight Cycle", "doDaylightCycle", "Gamerule");
      add(out, SkriptMinecraftValue.Category.GAMERULE, 97, "Mob Griefing", "mobGriefing", "Gamerule");
      // An unmodifiable copy, so VALUES cannot change after loading.
      return List.copyOf(out);
   }

   /**
    * The varargs aliases go through List.of, which rejects a null alias; calls with no aliases
    * store an empty list.
    */
   private static void add(List<SkriptMinecraftValue> out, SkriptMinecraftValue.Category category, int priority, String label, String insertText, String detail, String... aliases) {
      out.add(new SkriptMinecraftValue(label, insertText, detail, category, List.of(aliases), priority));
   }
}

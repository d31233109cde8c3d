/*
 * Immutable value holding a player's UUID, name, coordinates, dimension and online flag.
 */
package beldavex.rebase.minecraft;

import java.util.UUID;

public record MinecraftPlayerLocation(UUID uuid, String name, double x, double y, double z, String dimension,
                                      boolean online) {
}

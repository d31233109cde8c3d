/*
 * Lists the instance-relative folders that hold resources, based on whether the instance is a
 * server and what it supports.
 */
package beldavex.rebase.resource;

import java.util.ArrayList;
import java.util.List;

import beldavex.rebase.instance.Instance;

public final class ResourceDirectoryResolver {
    private ResourceDirectoryResolver() {
    }

    public static List<String> getResourceDirectories(Instance instance) {
        List<String> dirs = new ArrayList<>();
        // A null instance gives an empty list.
        if (instance == null) return dirs;

        if (instance.isServer()) {
            // When mods are installed as plugins, only plugins is listed; otherwise mods and
            // plugins are listed as supported, with mods as the fallback when neither is.
            if (instance.shouldInstallModsAsPlugins()) {
                dirs.add("plugins");
            } else {
                if (instance.supportsMods()) dirs.add("mods");
                if (instance.supportsPlugins()) dirs.add("plugins");
                if (!instance.supportsMods() && !instance.supportsPlugins()) {
                    dirs.add("mods");
                }
            }
            // Server datapacks sit inside the world folder named by level-name, so
            // level-name=survival gives survival/datapacks; without properties, world is assumed.
            String worldName = instance.getServerProperties() != null
                    ? instance.getServerProperties().getProperty("level-name", "world")
                    : "world";
            dirs.add(worldName + "/datapacks");
        } else {
            // A client instance always gets these four folders, in this order.
            dirs.add("mods");
            dirs.add("resourcepacks");
            dirs.add("shaderpacks");
            dirs.add("datapacks");
        }

        return dirs;
    }
}

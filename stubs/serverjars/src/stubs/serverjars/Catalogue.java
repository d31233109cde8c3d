// Part of the server-jar source stand-in (see ServerJarsStub): the server types, Minecraft versions and builds it
// offers in place of the MCJars catalogue. Builds are listed newest first; the first is a version's latest.
package stubs.serverjars;

import java.util.Arrays;
import java.util.List;

final class Catalogue {
    static final class Type {
        final String id;
        final String name;
        final List<String> categories;
        final List<String> compatibility;
        final List<Version> versions;

        Type(String id, String name, List<String> categories, List<String> compatibility, Version... versions) {
            this.id = id;
            this.name = name;
            this.categories = categories;
            this.compatibility = compatibility;
            this.versions = Arrays.asList(versions);
        }

        Version version(String id) {
            for (Version version : versions) if (version.id.equals(id)) return version;
            return null;
        }
    }

    static final class Version {
        final String id;
        final boolean supported;
        final String created;
        final int java;
        final List<String> builds;

        Version(String id, boolean supported, String created, int java, String... builds) {
            this.id = id;
            this.supported = supported;
            this.created = created;
            this.java = java;
            this.builds = Arrays.asList(builds);
        }
    }

    /**
     * A fixed list of seven types with one to three versions each and a few builds per version,
     * unlike the MCJars catalogue, which is served live and covers many more versions and builds.
     */
    static final List<Type> TYPES = Arrays.asList(
            new Type("VANILLA", "Vanilla", Arrays.<String>asList(), Arrays.<String>asList(),
                    new Version("1.21.4", true, "2024-12-03T10:12:57Z", 21, "1"),
                    new Version("1.21.1", true, "2024-08-08T12:24:45Z", 21, "1"),
                    new Version("1.20.6", true, "2024-04-29T12:56:08Z", 21, "1")),
            new Type("PAPER", "Paper", Arrays.asList("plugins"), Arrays.asList("paper", "spigot"),
                    new Version("1.21.4", true, "2024-12-03T19:03:02Z", 21, "232", "231", "230"),
                    new Version("1.21.1", true, "2024-08-09T08:55:13Z", 21, "132", "131"),
                    new Version("1.20.6", false, "2024-04-30T11:07:34Z", 21, "151", "150")),
            new Type("FABRIC", "Fabric", Arrays.asList("modded"), Arrays.asList("fabric"),
                    new Version("1.21.4", true, "2024-12-03T12:00:00Z", 21, "16", "15"),
                    new Version("1.21.1", true, "2024-08-08T14:00:00Z", 21, "12")),
            new Type("QUILT", "Quilt", Arrays.asList("modded"), Arrays.asList("quilt", "fabric"),
                    new Version("1.21.1", true, "2024-08-10T09:30:00Z", 21, "7"),
                    new Version("1.20.1", true, "2023-06-13T10:00:00Z", 17, "4")),
            new Type("FORGE", "Forge", Arrays.asList("modded"), Arrays.asList("forge"),
                    new Version("1.21.1", true, "2024-08-09T17:00:00Z", 21, "52", "51"),
                    new Version("1.20.1", true, "2023-06-14T11:00:00Z", 17, "47")),
            new Type("NEOFORGE", "NeoForge", Arrays.asList("modded"), Arrays.asList("neoforge", "forge"),
                    new Version("1.21.1", true, "2024-08-10T08:00:00Z", 21, "219", "218"),
                    new Version("1.20.4", true, "2023-12-08T09:00:00Z", 17, "237")),
            new Type("VELOCITY", "Velocity", Arrays.asList("plugins", "proxy"), Arrays.asList("velocity"),
                    new Version("3.4.0", true, "2024-12-01T15:00:00Z", 21, "463", "462")));

    private Catalogue() {
    }

    static Type type(String id) {
        for (Type type : TYPES) if (type.id.equalsIgnoreCase(id)) return type;
        return null;
    }
}

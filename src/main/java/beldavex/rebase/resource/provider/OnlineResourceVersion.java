/*
 * JSON-mapped description of one published version of a project: its identity, type, changelog,
 * compatibility lists, downloadable files and dependencies. Transient fields carry display text
 * and a resolution id that Gson neither reads nor writes.
 */
package beldavex.rebase.resource.provider;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class OnlineResourceVersion {
    public String id;
    @SerializedName("project_id") public String projectId;
    @SerializedName("project_type") public String projectType;

    public String name; // Human readable name, e.g. "ModName v1.0.0"
    @SerializedName("version_number") public String versionNumber; // Like 1.0.0
    @SerializedName("version_type") public String versionType; // Release, Beta, Alpha

    public String changelog;
    public long downloads;

    @SerializedName("date_published") public String datePublished;

    public List<String> loaders;
    @SerializedName("game_versions") public List<String> gameVersions;

    public List<VersionFile> files;

    /**
     * transient, so Gson skips it.
     */
    public transient String displayGameVersions;

    /**
     * Transient field holding an identifier used during modpack dependency resolution.
     */
    public transient String modpackResolutionId;

    public List<Dependency> dependencies;

    /**
     * One downloadable file of a version; with no SerializedName annotations, its JSON keys match
     * the field names.
     */
    public static class VersionFile {
        public String id;
        public String projectId;
        public String url;
        public String filename;
        public long size;
        /**
         * downloadLatest picks the first file with this flag set, before falling back to the first
         * file.
         */
        public boolean primary;
        /**
         * Maps a hash algorithm name to its value, e.g. "sha256" in the marketplace provider.
         */
        public Map<String, String> hashes;
        public boolean isServerPack;
    }

    /**
     * A reference to a dependency by version, project or file name, plus its dependency type.
     */
    public static class Dependency {
        @SerializedName("version_id") public String versionId;
        @SerializedName("project_id") public String projectId;
        @SerializedName("file_name") public String fileName;
        @SerializedName("dependency_type") public String dependencyType;
    }
}

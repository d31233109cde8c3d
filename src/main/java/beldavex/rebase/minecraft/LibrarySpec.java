package beldavex.rebase.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * A library of a version JSON: its Maven coordinate ({@code group:artifact:version[:classifier][@ext]}), its
 * path relative to the libraries directory, its download URL, and an optional native companion.
 */
public class LibrarySpec {
    private static final String DEFAULT_BASE_URL = "https://libraries.minecraft.net/";

    private final String name;
    private final String path;
    private final String url;
    private final boolean isNative;
    /**
     * The only mutable field, set after construction when a native companion is paired.
     */
    private LibrarySpec nativeLibrary;

    public LibrarySpec(String name, String path, String url, boolean isNative) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.isNative = isNative;
    }

    /**
     * Builds the spec from a Maven coordinate: {@code a.b:art:1.0:natives-linux@zip} maps to
     * {@code a/b/art/1.0/art-1.0-natives-linux.zip} under {@code baseUrl} (Mojang's library server when null).
     * Returns null when the coordinate has fewer than three parts.
     */
    @Nullable
    public static LibrarySpec fromMavenCoordinate(String coordinate, @Nullable String baseUrl) {
        if (coordinate == null || coordinate.isBlank()) return null;
        String extension = "jar";
        // Split on ':' first. The extension comes from any part holding '@': "g:a:1.0@zip" gives
        // extension "zip" and parts g, a, 1.0.
        String[] parts = coordinate.trim().split(":");
        for (String part : parts) {
            int at = part.indexOf('@');
            // If several parts hold '@', the last one wins.
            if (at >= 0) extension = part.substring(at + 1);
        }
        parts = stripExtension(parts);
        // Empty required parts such as "g::1.0" also return null.
        if (parts.length < 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) return null;
        String group = parts[0];
        String artifact = parts[1];
        String version = parts[2];
        // An empty fourth part, e.g. from "g:a:1.0:@zip", means no classifier. Parts after the
        // fourth are ignored.
        String classifier = parts.length > 3 && !parts[3].isEmpty() ? parts[3] : null;

        // Only the group's dots become slashes; the artifact and version keep theirs.
        String path = group.replace('.', '/') + "/" + artifact + "/" + version + "/"
                + artifact + "-" + version + (classifier != null ? "-" + classifier : "") + "." + extension;
        String base = baseUrl == null || baseUrl.isBlank() ? DEFAULT_BASE_URL : baseUrl.trim();
        // A trailing slash is ensured so base + path joins into one URL.
        if (!base.endsWith("/")) base += "/";
        // The name keeps the trimmed coordinate including any "@ext". Specs built here are never
        // native.
        return new LibrarySpec(coordinate.trim(), path, base + path, false);
    }

    public String getName() { return name; }

    /** The path relative to the libraries directory (Maven layout). */
    public String getPath() { return path; }

    public String getUrl() { return url; }

    public boolean isNative() { return isNative; }

    public LibrarySpec getNativeLibrary() { return nativeLibrary; }

    public void setNativeLibrary(LibrarySpec nativeLibrary) { this.nativeLibrary = nativeLibrary; }

    /**
     * {@code group:artifact[:classifier]}: the identity of a library regardless of version, so that a child
     * version's library replaces its parent's. A name that is not a coordinate is its own key.
     */
    public String getCoordinateKey() {
        // With no name, the path is the key.
        if (name == null) return path;
        String[] parts = stripExtension(name.split(":"));
        if (parts.length < 3) return name;
        // "g:a:1.0:natives-linux@jar" gives "g:a:natives-linux"; "g:a:1.0" gives "g:a".
        return parts.length > 3 && !parts[3].isEmpty()
                ? parts[0] + ":" + parts[1] + ":" + parts[3]
                : parts[0] + ":" + parts[1];
    }

    private static String[] stripExtension(String[] parts) {
        String[] stripped = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int at = parts[i].indexOf('@');
            stripped[i] = at >= 0 ? parts[i].substring(0, at) : parts[i];
        }
        return stripped;
    }
}

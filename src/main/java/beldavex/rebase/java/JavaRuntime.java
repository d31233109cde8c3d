/*
 * Holds one Java installation: a display name, a path, a managed flag, and a major version parsed
 * once from the name at construction. Identity rests on the path alone. Two entries with the same
 * path but different names are therefore equal and collapse in sets and maps.
 */
package beldavex.rebase.java;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaRuntime {

    private final String name;
    private final String path;
    private final boolean isManaged;
    private final int majorVersion;

    public JavaRuntime(String name, String path, boolean isManaged) {
        this.name = name;
        this.path = path;
        this.isManaged = isManaged;
        // Parsed eagerly from the name, so a name without a leading version number leaves the
        // major version at 0 for the object's lifetime.
        this.majorVersion = parseMajorVersion(name);
    }

    private int parseMajorVersion(String versionString) {
        if (versionString == null || versionString.isEmpty()) return 0;

        // Use the part after the last " - " separator, e.g. "Temurin - 17.0.1" or plain "1.8.0"
        String[] parts = versionString.split(" - ");
        String versionPart = versionString;
        if (parts.length > 1) {
            versionPart = parts[parts.length - 1];
        }

        // The optional "1." handles the legacy numbering: "1.8.0_302" gives 8, "17.0.1" gives 17,
        // and "21" gives 21. The match must start at the beginning of the version part.
        Pattern pattern = Pattern.compile("^(1\\.)?(\\d+)");
        Matcher matcher = pattern.matcher(versionPart);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(2));
        }
        // 0 means unknown. For example, "Temurin - jdk" has no leading digits after the separator.
        return 0;
    }

    public String getName() { return name; }
    public String getPath() { return path; }
    public boolean isManaged() { return isManaged; }
    public int getMajorVersion() { return majorVersion; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JavaRuntime that = (JavaRuntime) o;
        // Name and managed flag are ignored, consistent with hashCode below.
        return Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }

    @Override
    public String toString() {
        // Returns only the name, so anything that renders this object shows the name and not the
        // path.
        return name;
    }
}

/*
 * Plain data holder for an author's profile, totals and project list.
 */
package beldavex.rebase.resource.provider;

import java.util.ArrayList;
import java.util.List;

public class Author {
    public String id;
    public String username;
    public String name;
    public String avatarUrl;
    public String bio;
    public String role;
    public long totalDownloads;
    public long totalFollows;
    public int projectCount;
    public List<OnlineResource> projects = new ArrayList<>();

    /**
     * Uses name if it is not blank, then username even if blank, and otherwise "Unknown".
     */
    public String getDisplayName() {
        return (name != null && !name.isBlank()) ? name : (username != null ? username : "Unknown");
    }
}

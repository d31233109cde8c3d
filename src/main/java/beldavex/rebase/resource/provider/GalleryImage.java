/*
 * Data holder for one gallery image: links, featured flag, text, creation string and sort order.
 */
package beldavex.rebase.resource.provider;

public class GalleryImage {
    public String url;
    public String raw_url;
    public boolean featured;
    public String title;
    public String description;
    public String created;
    public long ordering;
}

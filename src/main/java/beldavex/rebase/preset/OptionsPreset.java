/*
 * Named preset that pairs a name with a text content string; both fields are public and mutable.
 */
package beldavex.rebase.preset;

public class OptionsPreset {
    public String name;
    public String content;

    public OptionsPreset(String name, String content) {
        this.name = name;
        this.content = content;
    }
}

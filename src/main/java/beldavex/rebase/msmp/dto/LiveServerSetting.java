/*
 * Mutable, string-only data holder for one named setting: its description, value, type and the
 * associated getter and setter names.
 */
package beldavex.rebase.msmp.dto;

public class LiveServerSetting {
    public String name;
    public String description;
    public String value;
    public String type;
    public String getterMethod;
    public String setterMethod;
    public String setterParamName;
}

package beldavex.rescreen.util;

/**
 * A namespaced classpath resource: {@code assets/<namespace>/<path>}.
 */
public record Identifier(String namespace, String path, Type type) {

    public enum Type {
        ICON
    }

    public static Identifier icon(String fileName) {
        return new Identifier("beldavex", "textures/icons/" + fileName, Type.ICON);
    }

    /**
     * The leading slash makes this an absolute classpath path; icon("info.png") gives
     * /assets/beldavex/textures/icons/info.png.
     */
    public String toResourcePath() {
        return "/assets/" + namespace + "/" + path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

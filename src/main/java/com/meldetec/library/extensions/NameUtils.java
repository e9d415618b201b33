package com.meldetec.library.extensions;

/**
 * File name helpers.
 */
public final class NameUtils {

    private NameUtils() {
    }

    /**
     * Drops the extension of the last path segment: "data/datosProyectos.db" gives
     * "data/datosProyectos". Dots in folder names and a leading dot of the name are kept.
     */
    public static String sanitize(String path) {
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        // "a/b.c" gives "a/b", while "a.b/c" and "dir/.hidden" stay unchanged because their last
        // dot is not inside the name after its first character.
        return dot > slash + 1 ? path.substring(0, dot) : path;
    }
}

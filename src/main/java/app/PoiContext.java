package app;

import com.meldetec.library.extensions.JGTextManager;

/**
 * State shared by the POIs of one load: the localized column names, resolved once.
 */
public class PoiContext {

    private final String titleColumn;
    private final String descripColumn;

    public PoiContext() {
        JGTextManager texts = JGTextManager.getInstance();
        // Resolved once here, so every POI of one load reads the same columns.
        titleColumn = texts.withSecondarySuffix("title");
        descripColumn = texts.withSecondarySuffix("descrip");
    }

    public String getTitleColumn() {
        return titleColumn;
    }

    public String getDescripColumn() {
        return descripColumn;
    }
}

/*
 * ImageResource's load path calls decode, which turns the row's bytes into a UTF-8 string;
 * unloadData drops that string when the last hold goes. setTextUnit only records the unit.
 */
package images;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;

import java.nio.charset.StandardCharsets;

/**
 * A description text resource (HTML), shown at the text unit given (a TypedValue unit).
 */
public class DescripResource extends ImageResource {

    private String text;
    private int textUnit;

    public DescripResource(SizedEntry entry, boolean shared) {
        super(entry, shared);
    }

    @Override
    protected boolean decode(JGDatabase db, Rows row) {
        byte[] data = dataOf(db, row);
        // When the row yields no bytes, text stays null and decode returns false, so the hold is
        // not counted.
        text = data != null ? new String(data, StandardCharsets.UTF_8) : null;
        return text != null;
    }

    @Override
    protected void unloadData() {
        text = null;
    }

    public void setTextUnit(int unit) {
        textUnit = unit;
    }
}

package action;

import app.guide2.Guide;

/**
 * One shared Guide and the number of screens that use it; the holder starts with one.
 */
public class GuideHolder {

    private final Guide guide;
    /**
     * Starts at 1 for the screen that made the holder; release never takes it below 0.
     */
    private int references = 1;

    public GuideHolder(Guide guide) {
        this.guide = guide;
    }

    public Guide getGuide() {
        return guide;
    }

    public void acquire() {
        references++;
    }

    public void release() {
        if (references > 0) {
            references--;
        }
    }

    public boolean isReferenced() {
        return references > 0;
    }
}

package fragments;

import com.meldetec.rutando.tecnogetafe.JGView_00.PoiMinicardView;

import app.guide2.PoiRecord;

/**
 * Taps on a PoiMinicardView: on the card itself, with its POI, and on its close button.
 */
public interface MinicardListener {
    void onMinicardClick(PoiMinicardView view, PoiRecord poi);

    /**
     * Close tap only; the card's POI is not passed here.
     */
    void onCloseClicked(PoiMinicardView view);
}

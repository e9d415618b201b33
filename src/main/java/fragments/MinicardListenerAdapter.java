package fragments;

import com.meldetec.rutando.tecnogetafe.JGView_00.PoiMinicardView;

import app.guide2.PoiRecord;

/**
 * MinicardListener with empty bodies, for listeners that need only one of the taps.
 */
public class MinicardListenerAdapter implements MinicardListener {

    /**
     * Both bodies are empty, so an unhandled tap is ignored.
     */
    @Override
    public void onMinicardClick(PoiMinicardView view, PoiRecord poi) {
    }

    @Override
    public void onCloseClicked(PoiMinicardView view) {
    }
}

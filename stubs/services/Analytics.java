/*
 * Stand-in for the analytics service, which is not rebuilt here: it only writes the screens and
 * events it is given to the log, and keeps a session that the activities pause and resume.
 */
package services;

import android.util.Log;

public final class Analytics {

    private static final String TAG = "Analytics";
    private static Session session;

    /**
     * The visit in progress; the activities pause it while they are not shown.
     */
    public static class Session {
        private boolean paused;

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }
    }

    private Analytics() {
    }

    public static void init() {
        session = new Session();
    }

    public static Session getSession() {
        return session;
    }

    public static void logScreen(int screen) {
        Log.d(TAG, "screen " + screen);
    }

    public static void logScreen(int screen, String value) {
        Log.d(TAG, "screen " + screen + " " + value);
    }

    public static void logEvent(int event) {
        Log.d(TAG, "event " + event);
    }

    public static void logEvent(int event, String value) {
        Log.d(TAG, "event " + event + " " + value);
    }
}

package schedule;

import java.util.ArrayList;

/**
 * Routes with a time window: while a window is open its trails are active, or hidden.
 */
public class RouteList {

    /**
     * One route: all trails, or the trails whose ids its query gives in its first column.
     */
    public static class RouteItem {
        private final String query;
        private final long start;
        private final long end;
        private final boolean hidden;

        public RouteItem(String query, long start, long end, boolean hidden) {
            this.query = query;
            this.start = start;
            this.end = end;
            this.hidden = hidden;
        }

        public boolean appliesToAll() {
            // A null or empty query applies the route to all trails.
            return query == null || query.isEmpty();
        }

        public String getQuery() {
            return query;
        }

        public boolean isActiveAt(long time) {
            // The window is half-open: start is included and end is not. A window with start >=
            // end is never active.
            return time >= start && time < end;
        }

        public boolean isHidden() {
            return hidden;
        }
    }

    private final ArrayList<RouteItem> items;

    public RouteList(ArrayList<RouteItem> items) {
        // The list is kept as passed, not copied, so the caller and getItems share it.
        this.items = items;
    }

    public ArrayList<RouteItem> getItems() {
        return items;
    }
}

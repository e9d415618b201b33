package content;

import schedule.RouteList;

/**
 * A tag that trails take from the routes of a route list.
 */
public interface TagSource {

    /**
     * Typed Object, so each implementer picks the id's type.
     */
    Object getTagId();

    RouteList getRouteList();
}

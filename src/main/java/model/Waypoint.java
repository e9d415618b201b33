package model;

/**
 * A video link of a card.
 */
public class Waypoint {

    private final String point;

    public Waypoint(String point) {
        this.point = point;
    }

    /**
     * The link's URL.
     */
    public String getPoint() {
        return point;
    }
}

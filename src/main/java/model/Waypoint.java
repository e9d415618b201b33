package model;

/**
 * A video link of a card.
 */
public class Waypoint {

    private final String url;

    /**
     * The URL is stored as given, with no check or parsing.
     */
    public Waypoint(String url) {
        this.url = url;
    }

    /**
     * The link's URL.
     */
    public String getUrl() {
        return url;
    }
}

package images;

/**
 * Key of a resource handle: the resources_ext id, the database that holds it (0 the catalogue,
 * otherwise a guide id) and the kind of resource. The size is the row's dataSize once read.
 */
public class SizedEntry {

    private final long resourceId;
    private final int ownerId;
    private final int kind;
    /**
     * Mutable but left out of equals and hashCode, so setting it never moves a key in the cache.
     */
    private long size;

    public SizedEntry(long resourceId, int ownerId, int kind) {
        this.resourceId = resourceId;
        this.ownerId = ownerId;
        this.kind = kind;
    }

    public long getResourceId() {
        return resourceId;
    }

    int getOwnerId() {
        return ownerId;
    }

    void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SizedEntry)) {
            return false;
        }
        SizedEntry entry = (SizedEntry) other;
        return entry.resourceId == resourceId && entry.ownerId == ownerId && entry.kind == kind;
    }

    @Override
    public int hashCode() {
        // Resource 5, owner 2, kind 0 gives 5*961 + 2*31 + 0 = 4867.
        return (int) (resourceId ^ (resourceId >>> 32)) * 31 * 31 + ownerId * 31 + kind;
    }
}

package galnotro.uae.radio;

/**
 * One track in the audio cache. A pinned track has its file kept in the cache.
 */
public class CacheItem
{
    public enum Status
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    int size;
    boolean pinned;
    Status status = Status.NONE;

    static CacheItem empty()
    {
        return EMPTY;
    }

    public boolean isCached()
    {
        return pinned;
    }

    public Status getStatus()
    {
        return status;
    }
}

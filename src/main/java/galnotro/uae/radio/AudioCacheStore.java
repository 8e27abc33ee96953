/*
 * The audio cache keyed by track address: lookups, per-field setters, path naming and a status
 * listener; AudioCacheMap implements it in memory.
 */
package galnotro.uae.radio;

/**
 * The audio cache: for each track address, its file, size, pinned flag and status.
 */
public interface AudioCacheStore
{
    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    void setPinned(String fromUri, boolean pinned);

    void setSize(String fromUri, int size);

    CacheItem.Status getStatus(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    void setSizeAndStatus(String fromUri, int size, CacheItem.Status status);

    void setPath(String fromUri, String toPath);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String createPath(String fromUri);

    /**
     * In AudioCacheMap a later listener replaces the earlier one, and only status changes reach
     * it.
     */
    void setListener(StatusListener listener);
}

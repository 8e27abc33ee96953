package galnotro.uae.radio;

/**
 * Told when the status of a cached item changes.
 */
public interface StatusListener
{
    void onStatusChanged(String fromUri, CacheItem.Status newStatus);
}

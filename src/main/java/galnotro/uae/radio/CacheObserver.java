package galnotro.uae.radio;

/**
 * Something that watches the audio cache on a screen's behalf.
 */
interface CacheObserver {
}

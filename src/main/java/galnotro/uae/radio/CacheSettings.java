package galnotro.uae.radio;

import android.os.Environment;

/**
 * Whether the audio cache can be used now.
 */
final class CacheSettings
{
    private CacheSettings()
    {
    }

    // The cache folder lies on the external storage, which must be there
    static boolean isEnabled()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

package galnotro.uae.radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map back from the named file (FILENAME) and replies with LOADED, the map
 * in AUDIO_CACHE, or ERROR. A file that was never saved holds an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
        Intent bc = new Intent("galnotro.uae.radio.AudioCacheLoader.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FILENAME", filename);
        AudioCacheMap map = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
        {
            map = AudioCacheMap.read(in);
        }
        catch (FileNotFoundException e)
        {
            map = new AudioCacheMap();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        if (map != null)
        {
            bc.setAction("galnotro.uae.radio.AudioCacheLoader.broadcast.LOADED");
            bc.putExtra("galnotro.uae.radio.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(bc);
    }
}

package galnotro.uae.radio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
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
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            map = AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        catch (FileNotFoundException e)
        {
            map = new AudioCacheMap();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            parcel.recycle();
        }
        if (map != null)
        {
            bc.setAction("galnotro.uae.radio.AudioCacheLoader.broadcast.LOADED");
            bc.putExtra("galnotro.uae.radio.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(bc);
    }
}

package galnotro.uae.radio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map it is given (AUDIO_CACHE) to the named file (FILENAME), and replies
 * with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("galnotro.uae.radio.extra.AUDIO_CACHE");
        String reply = "galnotro.uae.radio.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && map != null)
        {
            Parcel parcel = Parcel.obtain();
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                map.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                reply = "galnotro.uae.radio.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                parcel.recycle();
            }
        }
        Intent bc = new Intent(reply);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FILENAME", filename);
        sendBroadcast(bc);
    }
}

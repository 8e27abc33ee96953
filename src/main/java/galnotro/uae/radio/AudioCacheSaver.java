/*
 * An IntentService that, for each request, writes the given cache map to a private app file named
 * in the request, then broadcasts SAVED on success or ERROR otherwise, echoing the file name.
 */
package galnotro.uae.radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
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
        // A missing or empty name, or a missing map, skips writing and leaves the reply as ERROR.
        if (filename != null && filename.length() > 0 && map != null)
        {
            try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE)))
            {
                map.write(out);
                // Set only after write returns, so a failure partway through still replies ERROR.
                reply = "galnotro.uae.radio.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent bc = new Intent(reply);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FILENAME", filename);
        sendBroadcast(bc);
    }
}

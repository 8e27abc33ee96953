/*
 * Runs each request on the service's worker thread. It reads the track, folder and sound type from
 * the intent extras and builds the media-store columns. It then copies the track's bytes into a
 * new media entry and makes that entry the default for the type. The result action starts as ERROR
 * and becomes RINGTONE_SET only once the copy has finished and the store has returned an entry;
 * any IOException or RuntimeException on the way leaves ERROR.
 */
package galnotro.uae.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: registers it with the media
 * store in the shared folder for that sound, copies it there (an asset in the given folder, or a
 * file) and sets it, then broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("galnotro.uae.radio.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("galnotro.uae.radio.SetRingtoneService.AUDIO_FOLDER");
		// With no type extra the request is treated as a ringtone.
		int type = intent.getIntExtra("galnotro.uae.radio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "galnotro.uae.radio.SetRingtoneService.ERROR";
		try {
			// Notification and alarm types get their own shared folder; any other type value lands
			// in the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// An asset's address is its path inside the assets, while a file's address is a URI
			// whose path is the file, so in both cases the last segment becomes the display name.
			String source = item.isAsset() ? item.getUri() : Uri.parse(item.getUri()).getPath();
			String name = new File(source).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// An asset is looked up under the folder when one is given, so folder "sounds" with
			// "bell.mp3" opens "sounds/bell.mp3".
			try (InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + source : source)
					: new FileInputStream(source)) {
				Uri uri;
				OutputStream out;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// The media store makes the file in the shared folder and hands it out to be written
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = uri != null ? getContentResolver().openOutputStream(uri) : null;
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					File target = new File(dir, name);
					// Before Q the copy goes to a path the app writes itself, and that path is
					// stored in the DATA column so the store can find it.
					values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
					out = new FileOutputStream(target);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
				// On Q and later a null entry or stream ends up here and reaches the catch, so the
				// broadcast stays ERROR.
				if (out == null) {
					throw new IOException("The media store took no " + name);
				}
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					// Closing in finally releases the output even when a read or write throws.
					out.close();
				}
				// Before Q the file may be copied while the insert returned null; then nothing is
				// set and ERROR is sent.
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = "galnotro.uae.radio.SetRingtoneService.RINGTONE_SET";
				}
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}

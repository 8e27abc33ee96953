package galnotro.uae.radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset in the
 * given folder, or a file) to the shared folder for that sound, registers it with the media store
 * and sets it, then broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("galnotro.uae.radio.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("galnotro.uae.radio.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("galnotro.uae.radio.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "galnotro.uae.radio.SetRingtoneService.ERROR";
		try {
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			String source = item.isAsset() ? item.getUri() : Uri.parse(item.getUri()).getPath();
			File target = new File(dir, new File(source).getName());
			try (InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + source : source)
					: new FileInputStream(source);
				 OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "galnotro.uae.radio.SetRingtoneService.RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}
}

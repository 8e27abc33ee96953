/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist and rejects it if it is too old. EXPAND rebuilds the current playlist with extra
 * tracks taken from string-array resources, and can then save it. SAVE writes the current playlist
 * to a private file. Each outcome goes through setStatus, which keeps it in a field and in shared
 * preferences for getStatus and the is... helpers, and is then announced by a broadcast. CANCEL is
 * handled on the main thread in onStartCommand by flagging the shared volatile loader and
 * expander, which the worker checks once a load or expand returns.
 */
package galnotro.uae.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// This class implements an IntentService to load, expand and save playlists in the background,
//  without blocking the UI thread.
// Results are reported through broadcasts, and the current status is kept in shared preferences.
// A running load or expand can be cancelled through onStartCommand.

public class Radio107595_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives any one service instance; successful LOAD and EXPAND write it, EXPAND
   * and SAVE read it, and other package code can use the accessors.
   */
  private static Playlist currentPlaylist;
  /**
   * Last value given to setStatus; every broadcast copies its name into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy change its state on the main thread while the
   * worker uses it; it holds the reader during LOAD and the writer during SAVE.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by CANCEL on the main thread and read by the worker in onHandleIntent.
   */
  private volatile boolean stopRequested;

  public Radio107595_PlaylistManager() {
    super("Radio107595_PlaylistManager");
  }

  // Getters and Setters

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // Service lifecycle methods

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While saving, loader is the writer built by savePlaylist, so it is left alone; otherwise a
    // pending or running read is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
             loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so this takes effect
      // while an earlier intent is still being handled; the CANCEL intent is still passed to super
      // and queued, where onHandleIntent does nothing with it.
      if ("galnotro.uae.radio.Radio107595.PlaylistManager.action.CANCEL".equals(action)) {
        // stop loader and expander, then stop the service
        stopRequested = true;
        if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
        if (expander != null) { expander.cancel(); }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  // this is called once per intent, but execution is queued thread-safely and will be handled in order
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("galnotro.uae.radio.Radio107595.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME");
        // The default is 86,400,000 ms, one day; a value of 0 or less turns off the age check in
        // loadPlaylist.
        final long maxAgeMillis = intent.getLongExtra("galnotro.uae.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked first, so a playlist read just before CANCEL arrived is still
          // discarded and reported as an error.
          if (stopRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          } else {
            // The STATUS extra carries the reason left by loadPlaylist, such as NOT_FOUND, STALE
            // or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("galnotro.uae.radio.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          // Reached for a missing or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("galnotro.uae.radio.Radio107595.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a snapshot so the whole expand works on one playlist, even if setCurrentPlaylist
        // replaces the static field meanwhile.
        final Playlist oldPlaylist = currentPlaylist;
        String playlistPath = null;
        if (oldPlaylist != null) {
          playlistPath = oldPlaylist.getId();
          // Each id must name a string-array resource; a missing extra gives 0.
          final int filesResId = intent.getIntExtra("galnotro.uae.radio.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("galnotro.uae.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("galnotro.uae.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("galnotro.uae.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String expandedFilename = intent.getStringExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off whatever the flag says; a null filename with the
          // flag set still gives true, and savePlaylist then reports ERROR_SAVING.
          final boolean persist = !("".equals(expandedFilename)) && intent.getBooleanExtra("galnotro.uae.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist;
          if (stopRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.getId());
            playlist = null;
          } else if (oldPlaylist != null) {
            final Resources resources = this.getResources();
            if (resources != null) {
              // The new playlist keeps the old id, name, description, tracks, track index and
              // position, and then gets the tracks from the four resource arrays added to it.
              expander = new Playlist.PlaylistExpander(oldPlaylist.getId(), oldPlaylist.getName());
              if (expander != null) {
                String[] playlistFiles = resources.getStringArray(filesResId);
                String[] trackTitles = resources.getStringArray(titlesResId);
                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                playlist = expander
                        .setDescription(oldPlaylist.getDescription())
                        .setTracks(oldPlaylist.getTracks())
                        .setTrackIndex(oldPlaylist.getCurrentIndex())
                        .setPosition(oldPlaylist.getPosition())
                        .addTracks(playlistFiles, trackTitles, trackDescriptions, trackTypeStrings)
                        .build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
          // A cancelled expander wins over a built playlist, so nothing is stored or broadcast as
          // expanded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistPath);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("galnotro.uae.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(broadcastIntent);
            // Saving comes after the broadcast, and setStatus moves the status on to SAVING and
            // then SAVED or ERROR_SAVING, replacing EXPANDED.
            if (persist) { savePlaylist(playlist, expandedFilename); }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistPath);
          }
        } else {
          // No current playlist was set, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistPath);
        }
      } else if ("galnotro.uae.radio.Radio107595.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist itself reports a null playlist or a missing filename as ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME"));
      } else if ("galnotro.uae.radio.Radio107595.PlaylistManager.action.CANCEL".equals(action)) {
        // note this doesn't actually interrupt or cancel the service
        // this is done in a non-queued service operation, onStartCommand
      }
    }
  }


  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long timestampBeforeRead = System.currentTimeMillis();
        // FileNotFoundException is a subclass of IOException, so its catch must come first to give
        // NOT_FOUND rather than ERROR_LOADING.
        loader.read(this, filename);
        if (! loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
          // With the default limit, a timestamp 90,000,000 ms before the read began is over
          // 86,400,000 and is stale; a negative result, meaning a timestamp later than the read,
          // is treated as stale too.
          long millisElapsed = timestampBeforeRead - loader.timestamp;
          if (maxAgeMillis > 0 && (millisElapsed < 0 || millisElapsed > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only a fresh read becomes a Playlist; a cancelled or ERROR read leaves status at
            // LOADING and returns null.
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused as the writer, and its state follows the save; onDestroy looks
      // at status SAVING so it does not cancel it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
        DataOutputStream output = null;
        try {
          try {
            // MODE_PRIVATE creates or replaces the file in the app's own files directory.
            output = new DataOutputStream(
                    new BufferedOutputStream(
                            this.openFileOutput(filename, Context.MODE_PRIVATE)));
            loader.write(output);
            loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
          } catch (IOException e) {
            loader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
            throw e;
          } finally {
            // The nested finally closes the stream even if flush throws; an IOException from flush
            // or close reaches the outer catch like a write failure.
            if (output != null) {
              try {
                output.flush();
              } finally {
                output.close();
              }
            }
          }
          // Reached only when opening, writing, flushing and closing all succeeded.
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(broadcastIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    // commit writes synchronously, so another component calling getStatus right after sees the new
    // value.
    final SharedPreferences sharedPref = getSharedPreferences("galnotro.uae.radio.Radio107595.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPref != null) {
      final SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }
  static PlaylistStatus getStatus(ContextWrapper c) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPref = c.getSharedPreferences("galnotro.uae.radio.Radio107595.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPref != null && sharedPref.contains("STATUS")) {
      // valueOf needs the stored string to be an enum name, which is what setStatus writes.
      ret = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }
  static boolean isExpanding(ContextWrapper c) {
    return getStatus(c) == PlaylistStatus.EXPANDING;
  }
  static boolean isLoadingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = getStatus(c);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus status = getStatus(c);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status at the time of the call, which callers set just before.
    broadcastIntent.putExtra("galnotro.uae.radio.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) { broadcastIntent.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", filename); }
    if (playlistId != null) { broadcastIntent.putExtra("galnotro.uae.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
    sendBroadcast(broadcastIntent);
  }

}

/*
 * Keeps one in-memory audio cache map for the app and coordinates the background services that
 * save it, load it, and download or remove its files. Requests arrive as start intents or direct
 * calls. Work is handed to AudioCacheSaver, AudioCacheLoader, FileDownloader or DeleteFileTask,
 * and their replies come back as broadcasts to three inner receivers, which update the map and
 * re-announce results as AudioCache broadcasts. Switching to another cache file happens in order:
 * the current file is saved first, and only when the saver reports back is the requested file
 * loaded, after which the loader's map replaces the current one. The fields savingFile,
 * loadingFile, loadedFile and pendingFile carry the state that links these steps.
 */
package galnotro.uae.radio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Name of the cache file whose contents are in cache. It stays empty until a LOADED reply
     * arrives, and it is the file that setCurrentItem and onDestroy save.
     */
    private String loadedFile = "";
    /**
     * File asked for through setCurrentItem while another file is loaded. It waits here until the
     * saver reports on the current file, and the saver receiver then passes it to loadCache.
     */
    private String pendingFile = "";
    /**
     * The live map. A LOADED broadcast replaces it with the map it carries, and onDestroy sets it
     * to null, which is why every delegating method below checks it.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;

    /**
     * Name of the file a save is running for, or empty. saveCache skips a second request for the
     * same name, and saver replies naming any other file are ignored.
     */
    private String savingFile;

    private boolean loading;

    /**
     * Name of the file a load is running for, or empty. loadCache skips a repeat request for it,
     * and loader replies naming any other file are ignored.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * External listener from setListener. For each status change the map reports, it is called
     * after the STATUS_CHANGE broadcast.
     */
    private StatusListener listener;

    /**
     * Turns FileDownloader progress broadcasts into map updates and AudioCache broadcasts. Replies
     * whose FROM_URI is missing, empty or unknown to the map are dropped before anything changes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("galnotro.uae.radio.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("galnotro.uae.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("galnotro.uae.radio.extra.TO_PATH");
                    // The status is set before the rebroadcast, so a receiver of DOWNLOADING that
                    // queries the service already sees DOWNLOADING.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("galnotro.uae.radio.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("galnotro.uae.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("galnotro.uae.radio.extra.TO_PATH");
                    // The item is pinned before its status becomes DOWNLOADED, so anything
                    // reacting to that status change already sees it pinned.
                    cache.setPinned(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY comes back from the FileDownloader intent built in download and is
                    // passed on unchanged in the DOWNLOADED broadcast.
                    boolean autoplay = intent.getBooleanExtra("galnotro.uae.radio.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
            else if ("galnotro.uae.radio.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("galnotro.uae.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    // Cancellation only updates the status; no AudioCache broadcast is sent for it
                    // here.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("galnotro.uae.radio.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("galnotro.uae.radio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A non-empty message is sent with the URI through broadcastErrorMessage.
                    // Otherwise broadcastError sends an ERROR with an empty FILE.
                    String error = intent.getStringExtra("galnotro.uae.radio.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        broadcastErrorMessage(fromUri, error);
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Ends a save. Whether the save succeeded, was cancelled or failed, the saving state is
     * cleared and a pending file is loaded, so a failed save does not block a switch queued by
     * setCurrentItem.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("galnotro.uae.radio.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
                // Only a reply for the file now being saved counts. A reply naming another file
                // leaves saving, savingFile and pendingFile untouched.
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";

                    // Example: with a.dat loaded, setCurrentItem("b.dat") sets pendingFile to
                    // b.dat and saves a.dat. SAVED for a.dat then reaches this point and calls
                    // loadCache("b.dat"), which sets loadingFile to b.dat.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // item has been saved, load the requested item
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("galnotro.uae.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // load the requested item
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("galnotro.uae.radio.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // load the requested item
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load. The map in a LOADED reply replaces the current one, while CANCELLED and ERROR
     * leave the old map and loadedFile as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("galnotro.uae.radio.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
                // Matching loadingFile keeps a late reply for an earlier request from swapping in
                // the wrong map.
                if (filename != null && filename.equals(loadingFile))
                {
                    loadedFile = filename;
                    // The loader returns the whole map as a Parcelable extra and it replaces cache
                    // outright. The listener attached in onCreate stays on the old map, so it is
                    // set again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("galnotro.uae.radio.extra.AUDIO_CACHE");
                    // The requested file has now arrived, so any queued switch to it is done.
                    if (filename.equals(pendingFile))
                    {
                        pendingFile = "";
                    }

                    // Same relay as in onCreate: each reported change becomes a STATUS_CHANGE
                    // broadcast and then goes to the external listener.
                    cache.setListener(new StatusListener()
                    {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.Status newStatus)
                        {
                            broadcastStatusChange(fromUri, newStatus);
                            if (listener != null)
                            {
                                listener.onStatusChanged(fromUri, newStatus);
                            }
                        }
                    });

                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("galnotro.uae.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    // The service keeps the previously loaded map. loadedFile still names it, so a
                    // later setCurrentItem saves that file.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("galnotro.uae.radio.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Sets up the map and registers the three receivers. Each registration is guarded by a null
     * check, and onDestroy nulls the fields after unregistering, so each receiver is registered at
     * most once per live instance.
     */
    @Override
    public void onCreate()
    {
        // A missing map or the shared EMPTY instance is replaced with a fresh map, so the listener
        // and later status changes go to a map owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }

        // Each status change the map reports is broadcast as STATUS_CHANGE first and then handed
        // to the external listener, if one is set.
        cache.setListener(new StatusListener()
        {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status newStatus)
            {
                broadcastStatusChange(fromUri, newStatus);
                if (listener != null)
                {
                    listener.onStatusChanged(fromUri, newStatus);
                }
            }
        });

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("galnotro.uae.radio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("galnotro.uae.radio.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("galnotro.uae.radio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("galnotro.uae.radio.FileDownloader.broadcast.ERROR");
            // For an intent filter to match, the filter must contain every category the intent
            // carries. Adding CATEGORY_DEFAULT lets broadcasts that carry it still match.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("galnotro.uae.radio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("galnotro.uae.radio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("galnotro.uae.radio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("galnotro.uae.radio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("galnotro.uae.radio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("galnotro.uae.radio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
     * from inside the app reach it. That constant is only defined from that API level, so older
     * releases use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance, so a bound client can call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM do nothing beyond making sure the service is running.
        // START_NOT_STICKY means the system does not restart the service with these intents if it
        // is killed.
        String action = intent.getAction();

        if (action.equals("galnotro.uae.radio.AudioCache.action.START"))
        {
            //nothing
        }

        else if (action.equals("galnotro.uae.radio.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name. LOAD_CACHE
            // below does the same.
            if (filename == null || filename.length() == 0)
            {
                filename = "galnotro.uae.radio_cache.dat";
            }
            saveCache(filename);
        }

        else if (action.equals("galnotro.uae.radio.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("galnotro.uae.radio.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                filename = "galnotro.uae.radio_cache.dat";
            }
            loadCache(filename);
        }

        else if (action.equals("galnotro.uae.radio.AudioCache.action.SET_ITEM"))
        {
            //nothing
        }

        else if (action.equals("galnotro.uae.radio.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("galnotro.uae.radio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("galnotro.uae.radio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("galnotro.uae.radio.extra.AUTOPLAY", false);
            // The boolean result of download is not used on this path; outcomes reach listeners
            // only through broadcasts.
            download(fromUri, overwrite, autoplay);
        }

        else if (action.equals("galnotro.uae.radio.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("galnotro.uae.radio.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Sends the whole map to AudioCacheSaver as a Parcelable. It is skipped for an empty name, a
     * null map, or a name already being saved. For example, two saves of a.dat before a reply
     * start the saver once.
     */
    private void saveCache(String filename)
    {
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(savingFile))
        {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // The Parcelable extra needs the concrete AudioCacheMap. cache holds one from field
            // setup, from onCreate or from a LOADED reply.
            saver.putExtra("galnotro.uae.radio.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saver.putExtra("galnotro.uae.radio.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(saver);
        }
    }

    /**
     * Starts AudioCacheLoader for a file; no map is sent, because the loader returns a new one. It
     * requires a non-null map, so nothing loads after onDestroy, and a repeat request for the file
     * already loading is skipped.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0
                && cache != null && !filename.equals(loadingFile))
        {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("galnotro.uae.radio.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(loader);

            // Clearing pendingFile here means a direct load of the pending file also drops the
            // queued switch, so a later saver reply does not load it again.
            if (filename.equals(pendingFile))
            {
                pendingFile = "";
            }
        }
    }

    /**
     * Selects which cache file backs the map. If nothing is loaded, the file loads at once. If
     * another file is loaded, the new name is queued and the current file is saved, and the saver
     * receiver loads the queued name when the save reports back. Asking for the file already
     * loaded clears any queued switch.
     */
    public final void setCurrentItem(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (loadedFile == null || loadedFile.length() == 0)
            {
                loadCache(filename);
            }
            else
            {
                if (!filename.equals(loadedFile))
                {
                    pendingFile = filename;
                    saveCache(loadedFile);
                }
                else
                {
                    pendingFile = "";
                }

            }
        }
    }

    /**
     * Returns true when a cached copy is reused or a download is started. It returns false for a
     * null map, an empty URI, or when caching is disabled and no cached copy could be reused.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
    {
        if (cache == null || fromUri == null || fromUri.length() == 0)
        {
            return false;
        }

        // A cached entry is reused only if its file still exists on disk. A missing file falls
        // through to a new download, as does any request with overwrite set.
        if (!overwrite && cache.isCached(fromUri))
        {
            String toPath = cache.getPath(fromUri);
            File path = new File(toPath);
            if (path.exists())
            {
                // No download happens: the item is marked READY and an ALREADY_IN_CACHE broadcast
                // carries the stored path and the caller's autoplay flag.
                cache.setStatus(fromUri, CacheItem.Status.READY);

                Intent cached = new Intent();
                cached.setAction("galnotro.uae.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
                cached.addCategory(Intent.CATEGORY_DEFAULT);
                cached.putExtra("galnotro.uae.radio.extra.FROM_URI", fromUri);
                cached.putExtra("galnotro.uae.radio.extra.TO_PATH", toPath);
                cached.putExtra("galnotro.uae.radio.extra.AUTOPLAY", autoplay);
                sendBroadcast(cached);
                return true;
            }
        }

        if (CacheSettings.isEnabled())
        {
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            final String cacheDir = cache.getCacheDirectory();
            File cacheFolder = new File(cacheDir);
            // Creates the cache folder if missing. The result of mkdirs is not checked.
            cacheFolder.mkdirs();

            String toPath = cache.createPath(fromUri);

            // The path is stored in the map before the downloader starts, and the intent reads it
            // back from the map, so the status replies and the map agree on the target.
            cache.setPath(fromUri, toPath);

            Intent start = new Intent(this, FileDownloader.class);
            start.putExtra("galnotro.uae.radio.extra.FROM_URI", fromUri);
            start.putExtra("galnotro.uae.radio.extra.TO_PATH", cache.getPath(fromUri));
            start.putExtra("galnotro.uae.radio.extra.ACCEPT_HEADER", "audio/*");
            start.putExtra("galnotro.uae.radio.extra.AUTOPLAY", autoplay);
            // OVERWRITE is always false toward FileDownloader. The caller's overwrite flag only
            // decides whether an existing cached copy may be reused.
            start.putExtra("galnotro.uae.radio.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            start.putStringArrayListExtra("galnotro.uae.radio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            this.startService(start);
            return true;
        }

        return false;
    }

    /**
     * Only an item whose status is DOWNLOADING gets a CANCEL sent to FileDownloader. Every other
     * status, QUEUED included, is left alone, and the CANCELLED status is set only when
     * FileDownloaderReceiver sees FileDownloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() == 0)
        {
            return;
        }

        final CacheItem.Status status = cache.getStatus(fromUri);

        if (status == CacheItem.Status.QUEUED)
        {
            // queued downloads are not cancelled
        }
        else if (status == CacheItem.Status.DOWNLOADING)
        {
            Intent actionCancel = new Intent("galnotro.uae.radio.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            actionCancel.putExtra("galnotro.uae.radio.extra.FROM_URI", fromUri);
            this.startService(actionCancel);
        }
    }

    /**
     * True means the request was accepted, not that the file is gone. When a file exists, deletion
     * finishes later in the DeleteFileTask callback.
     */
    public final boolean deleteItem(final String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() == 0)
        {
            return false;
        }
        if (!CacheSettings.isEnabled())
        {
            return false;
        }
        if (!cache.isCached(fromUri))
        {
            return false;
        }
        String filePath = cache.getPath(fromUri);
        if (filePath == null || filePath.length() == 0)
        {
            // An item with no stored path counts as deleted: the method returns true and changes
            // nothing.
            return true;
        }
        boolean exists = new File(filePath).exists();
        if (exists)
        {
            // On success the callback unpins the item, marks it READY and broadcasts DELETED with
            // the path. On failure, pin and status stay as they were, and an ERROR carries a
            // message naming the file.
            DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.Callback()
            {
                @Override
                public void onDeleteFinished(boolean result)
                {
                    if (result)
                    {
                        cache.setPinned(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, filePath);
                    }
                    else
                    {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            });
            deleteTask.execute(filePath);
        }
        else
        {
            // The file is already gone, so the item is unpinned and marked READY at once, without
            // a DELETED broadcast.
            cache.setPinned(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Unregisters the receivers, starts a last save, then detaches and drops the map. After this,
     * the delegating methods return their fallback values.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // This runs after the saver receiver is unregistered, so this instance never handles the
        // reply. It must come before cache is set to null, because saveCache needs a map. With
        // nothing loaded, loadedFile is empty and no save starts.
        saveCache(loadedFile);

        if (cache != null)
        {
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        //because we want onReBind to be called next time:
        return true;
    }

    /**
     * Each broadcast helper sends an implicit broadcast with CATEGORY_DEFAULT, matching the
     * category the service's own filters add.
     */
    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.DOWNLOADING");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FROM_URI", fromUri);
        bc.putExtra("galnotro.uae.radio.extra.TO_PATH", toPath);
        sendBroadcast(bc);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.DOWNLOADED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FROM_URI", fromUri);
        bc.putExtra("galnotro.uae.radio.extra.TO_PATH", toPath);
        bc.putExtra("galnotro.uae.radio.extra.AUTOPLAY", autoplay);
        sendBroadcast(bc);
    }

    /**
     * The status is sent as its enum name string. The URI goes in FILE, not FROM_URI, so receivers
     * must read that key.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.STATUS_CHANGE");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.STATUS", status.name());
        bc.putExtra("galnotro.uae.radio.extra.FILE", fromUri);
        sendBroadcast(bc);
    }

    final void broadcastSaved(String filename)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.SAVED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FILENAME", filename);
        sendBroadcast(bc);
    }

    final void broadcastLoaded(String filename)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.LOADED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FILENAME", filename);
        sendBroadcast(bc);
    }

    final void broadcastCancelled(String filename)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.CANCELLED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FILENAME", filename);
        sendBroadcast(bc);
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.DELETED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FROM_URI", fromUri);
        bc.putExtra("galnotro.uae.radio.extra.TO_PATH", path);
        sendBroadcast(bc);
    }

    /**
     * The three error helpers share the ERROR action and differ only in their extras: an empty
     * FILE here, a file name below, or a URI plus ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FILE", "");
        sendBroadcast(bc);
    }

    final void broadcastErrorFile(String filename)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.FILE", filename);
        sendBroadcast(bc);
    }

    final void broadcastErrorMessage(String fromUri, String error)
    {
        Intent bc = new Intent();
        bc.setAction("galnotro.uae.radio.AudioCache.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("galnotro.uae.radio.extra.ERROR_MESSAGE", error);
        bc.putExtra("galnotro.uae.radio.extra.FILE", fromUri);
        sendBroadcast(bc);
    }

    /**
     * The store methods forward to the map. While it is null, after onDestroy, reads return an
     * empty string, false, CacheItem.empty() or Status.NONE, and writes do nothing.
     */
    @Override
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getCacheDirectory() : "";
    }
    @Override
    public final CacheItem getItem(String fromUri)
    {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }
    @Override
    public final boolean hasItem(String fromUri)
    {
        return cache != null ? cache.hasItem(fromUri) : false;
    }
    @Override
    public final boolean isCached(String fromUri)
    {
        return cache != null ? cache.isCached(fromUri) : false;
    }

    @Override
    public final void setPinned(String fromUri, boolean pinned)
    {
        if (cache != null)
        {
            cache.setPinned(fromUri, pinned);
        }
    }

    @Override
    public final void setSize(String fromUri, int size)
    {
        if (cache != null)
        {
            cache.setSize(fromUri, size);
        }
    }
    @Override
    public final CacheItem.Status getStatus(String fromUri)
    {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
    }
    @Override
    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(fromUri, status);
        }
    }
    @Override
    public final void setSizeAndStatus(String fromUri, int size, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setSizeAndStatus(fromUri, size, status);
        }
    }
    @Override
    public final void setPath(String fromUri, String toPath)
    {
        if (cache != null)
        {
            cache.setPath(fromUri, toPath);
        }
    }
    @Override
    public final String getPath(String fromUri)
    {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri)
    {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String createPath(final String fromUri)
    {
        return cache != null ? cache.createPath(fromUri) : "";
    }
    /**
     * Only stores the external listener. The map keeps the relay listener set by the service,
     * which calls this one after broadcasting.
     */
    @Override
    public final void setListener(StatusListener listener)
    {
        this.listener = listener;
    }
}

/*
 * Holds one CacheItem per track address, creating an item on the first write and answering reads
 * of unknown addresses with a shared empty item. Only status changes reach the single listener,
 * and only when the status really differs. write and read turn the map into bytes and back, and
 * the Parcelable methods wrap that same byte form, so the saved file and a parcel share one
 * layout.
 */
package galnotro.uae.radio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory: its items by address, and the folder their files go in. It travels
 * to the saver and back from the loader as a Parcelable.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String cacheDirectory;
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    // The app's own folder on the external storage, which it may write without asking
    public AudioCacheMap()
    {
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/galnotro.uae.radio/cache").getPath());
    }

    /**
     * Used by read, so a loaded map keeps the folder it was saved with rather than the current
     * default.
     */
    private AudioCacheMap(String cacheDirectory)
    {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Adds a fresh item (empty path, size 0, unpinned, status NONE) the first time; all setters go
     * through here, so setting any field registers the address and makes hasItem true.
     */
    private CacheItem obtain(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory()
    {
        return cacheDirectory;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        // An unknown address is not added, so lookups never grow the map, and callers never get
        // null.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).isCached();
    }

    @Override
    public void setPinned(String fromUri, boolean pinned)
    {
        obtain(fromUri).pinned = pinned;
    }

    @Override
    public void setSize(String fromUri, int size)
    {
        obtain(fromUri).size = size;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri)
    {
        return getItem(fromUri).getStatus();
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status)
    {
        CacheItem item = obtain(fromUri);
        // Setting the same status again stays silent, so the listener hears only real changes.
        if (item.status != status)
        {
            item.status = status;
            if (listener != null)
            {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setSizeAndStatus(String fromUri, int size, CacheItem.Status status)
    {
        // Size goes first so a listener reacting to the new status already sees the new size.
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String toPath)
    {
        obtain(fromUri).path = toPath;
    }

    @Override
    public String getPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    // The hash of the whole address keeps files of the same name from different places apart
    @Override
    public String getFileName(String fromUri)
    {
        // Example: a hashCode of -1 gives the prefix ffffffff_, since toHexString prints negatives
        // as two's complement; the guessed name follows.
        return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    @Override
    public String createPath(String fromUri)
    {
        // Only builds the path and records nothing; setPath is still needed to store it.
        return new File(cacheDirectory, getFileName(fromUri)).getPath();
    }

    @Override
    public void setListener(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    // The map as bytes: the saver writes them to its file, and the map travels in a parcel as them
    void write(DataOutputStream out) throws IOException
    {
        // Layout: folder, item count, then for each item its address, path, size, pinned flag and
        // status name; read takes them in the same order. writeUTF throws on null, so no path may
        // be null.
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
        }
    }

    // Throws IOException, or IllegalArgumentException for an unknown status, on bytes it didn't write
    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        // A count of zero or less reads no items; a repeated address reuses one item, its later
        // fields winning.
        for (int count = in.readInt(); count > 0; count--)
        {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            item.pinned = in.readBoolean();
            // Status travels by enum name, so renaming a constant makes earlier bytes fail here.
            item.status = CacheItem.Status.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            write(new DataOutputStream(bytes));
        }
        catch (IOException e)
        {
            // Writing to a byte array stream does not raise IOException; wrapping keeps
            // writeToParcel free of checked exceptions.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            try
            {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}

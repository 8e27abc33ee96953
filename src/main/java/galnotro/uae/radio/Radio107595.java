package galnotro.uae.radio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * A list activity whose rows are the playlist's items; the inflated Play, Pause and Stop buttons
 * send their clicks to onClick on this class, which dispatches by view id.
 */
public class Radio107595 extends SherlockListActivity implements View.OnClickListener {
	// Activity
	private static boolean defaultFlag = true;
	/**
	 * Holds -1 until onCreate resolves it through UiHelper.getThemeId; the same id is applied to
	 * the action bar in onCreate and again in onStart.
	 */
	int themeId = -1;
	/**
	 * The playlist shown in the list. It can be swapped for the service's own instance in
	 * onServiceConnected or for the playlist manager's result in PlaylistManagerReceiver, so code
	 * must read the field each time rather than keep a copy.
	 */
	private Playlist playlist;
	/**
	 * Set when the bind connects and cleared in onDestroy; clicks, menus and broadcasts can arrive
	 * before the connection, so each use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Static, so every instance of this activity shares the same options object.
	 */
	private static UiHelper.ActionBarOptions actionBarHelper = new UiHelper.ActionBarOptions();
	// Extras
	private static final String listStateKey = "listState";
	/**
	 * Name of the shared preferences file where setShuffleMode and setRepeatMode store the chosen
	 * enum names under the two keys that follow.
	 */
	private static final String defaultSharePrefsKey = "galnotro.uae.radio.AudioActivity";
	private static final String playlistModeKey = "PLAYLIST_MODE";
	private static final String repeatModeKey = "REPEAT_MODE";
	/**
	 * One file name is passed to the playlist manager for load, save and expand, so all three work
	 * on the same stored playlist.
	 */
	private static final String playlistFilename = "Radio107595_playlist.json";
	/**
	 * Asset path given to Playlist.PlaylistExpander both when the list is built directly in
	 * onCreate and when expandPlaylist asks the manager to rebuild it.
	 */
	private static final String playlistPath = "Radio107595/radio_playlist_481066_522223_107595";
	private static final String playerStateKey = "playerState";
	private static final String currentTrackKey = "currentTrack";
	private static final String getTrackInfoKey = "GettingTrackInfo";
	private static final String showingTrackInfoKey = "ShowingTrackInfo";
	private static final String trackInfoTitleKey = "TrackInfoTitle";
	private static final String trackInfoAlbumKey = "TrackInfoAlbum";
	private static final String trackInfoArtistKey = "TrackInfoArtist";
	private static final String trackInfoYearKey = "TrackInfoYear";
	private static final String trackInfoShoutcastKey = "TrackInfoShoutcast";
	private static final String trackInfoDescriptionKey = "TrackInfoDescription";
	private static final String trackInfoScrollYKey = "TrackInfoScrollY";
	/**
	 * Saves whether the refresh spinner still has to be shown because the options menu did not
	 * exist yet when it was requested.
	 */
	private static final String progressPendingKey = "StartProgressWhenActionReady";
	private static final String refreshActionReadyKey = "NeedRefreshAction";
	private static final String isExpandablePlaylistKey = "PlaylistIsExpandable";
	private static final String statusTextKey = "StatusText";
	private PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;
	/**
	 * The fields from here to trackDescription hold the contents of the track info dialog. Loader
	 * callbacks fill them, onSaveInstanceState stores them, and onCreate reads them back so the
	 * dialog can be filled again after a configuration change.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True from the moment a loader callback shows the info dialog until the user presses OK or
	 * cancels it.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose details are being fetched; while it is set, the progress dialog is meant to
	 * be up. It is saved in the bundle so the fetch restarts after rotation.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * True when the playlist comes from the playlist manager rather than from the assets directly;
	 * only then are the refresh action, onRestart polling and saving in onStop active.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by showRefreshing when refreshMenuItem is still null; onCreateOptionsMenu then shows the
	 * spinner once the item exists.
	 */
	private boolean progressPending;
	/**
	 * A request to start the first track once both the playlist and the service are ready; checked
	 * in onServiceConnected and refreshList and cleared after use.
	 */
	private boolean pendingPlayback;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags decide which optional entries onCreateContextMenu adds; onContextItemSelected
	 * checks the same flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share menu item is bound to a ShareActionProvider with a prebuilt intent; when
	 * false that item is removed from the options menu.
	 */
	private boolean shareProviderEnabled = false;
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * List scroll state carried from onRestoreInstanceState, or from onSaveInstanceState, to
	 * onResume, which applies it once and clears it.
	 */
	private Parcelable listState;
	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each context menu entry is added with one of these as its group id and the list row position
	 * as its item id, so onContextItemSelected switches on the group and reads the row from the
	 * item id.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE = 12;
	private static final int CONTEXT_MENU_UNCACHE = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_AGAIN = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REMOVE = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;
	// Dialogs
	private static final int DIALOG_DEFAULT = 0;
	/**
	 * Ids passed to showDialog: onCreateDialog builds each dialog once and onPrepareDialog fills
	 * it every time it is shown. The progress dialog is always closed with removeDialog, so each
	 * showing goes through both methods again.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Added to each list position to get a playlist index; with offset 0, row 3 is index 3.
	 */
	private int playlistOffset;
	private TextView timeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageView backgroundImage;
	/**
	 * Used to post dialog changes from inside onPrepareDialog, so they run after the current
	 * prepare call has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both to avoid a second bind, and onStop unbinds if either is set.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	/**
	 * On connect the service is stored, the now-playing UI is refreshed, and the activity and
	 * service are brought onto one playlist object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).getService();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused service playing this playlist makes the time label blink, the same as a
			// Paused broadcast would.
			if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinker();
			}
			if (playlist != null && audioService != null) {
				final Playlist p = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches ours, its
				// instance is adopted, so the list shows the service's current index and later
				// changes go to one shared object. Otherwise the service gets this activity's
				// playlist.
				if (p != null && p.size() != 0) {
					// Take over the playlist that the service already holds
					if (playlist.matches(p)) {
						playlist = p;
						audioService.syncPlaylist();
						audioService.setKeepPlaying(false);
						PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					// Hand this activity's playlist to the service
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setKeepPlaying(false);
				}
				// A play request made before the bind completed is carried out now that the
				// service exists; it always starts at index 0.
				if (pendingPlayback) {
					playItem(0);
					pendingPlayback = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private CacheObserver cacheObserver;
	/**
	 * On connect the cache service is pointed at this station's cache data file, and a
	 * CacheSyncTask reconciles each cache entry with the playlist in the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			cacheBound = true;
			cacheService.setCurrentItem("Radio107595_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reaches the activity through this field rather than a constructor argument,
			// so it must be set before execute.
			cacheSyncTask.activity = Radio107595.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache path for it. It is called from CacheSyncTask's worker thread, so it reads the
	 * activity's fields off the UI thread.
	 */
	private static boolean hasCachedFile(Radio107595 activity, String trackUri) {
		return activity.cacheService != null && trackUri != null && trackUri.length() > 0
				&& new File(activity.cacheService.getPath(trackUri)).exists();
	}
	/**
	 * Cancelled and dropped in onStop so a running sync does not outlive the started state.
	 */
	private CacheSyncTask cacheSyncTask;
	private String statusText; // text shown as the track title
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null test in onStart prevents a second registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Flipped on each blink tick; it starts false, so the first tick hides the time label.
	 */
	private boolean blinkVisible = false;
	// Used to update the seek bar position
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so the updates
			// stop by themselves after a pause or stop. A position of -1 means none is known and
			// shows "0:00". It posts through the seek bar if one exists, otherwise through the
			// time label.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Each run shows the time label when blinkVisible was true and hides it when false, then
	 * inverts the flag.
	 */
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(TextView.VISIBLE);
				}
				else {
					timeView.setVisibility(TextView.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * The running flag keeps repeated calls, from onServiceConnected, the Paused broadcast and
	 * PlaylistManagerReceiver, from queueing more than one post of the blink task.
	 */
	private void startBlinker() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
				blinker.running = true;
			}
		}
	}
	/**
	 * Removes any queued blink posts and forces the label visible, so it is never left hidden in
	 * mid-blink; it does nothing while timeView has not been looked up yet.
	 */
	private void stopBlinker() {
		if (blinker != null && timeView != null) {
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			// Show the timeView
			timeView.setVisibility(TextView.VISIBLE);
		}
	}
	/**
	 * The seek bar is looked up again here because onStop sets the field to null.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	/**
	 * Builds the layout and controls, restores saved state from the bundle, then picks the
	 * playlist source: an asynchronous load through the playlist manager, a direct build from
	 * assets, or waiting on a manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);
		// Add the simple playback controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls stub may be absent from the layout; when it is, no controls are inflated
		// and the buttons looked up below stay null.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitleView = (TextView)v.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						String defaultColor = "#bebebe";
						String colorString;
						// Expand the short forms #rgb and #argb to their full length
						if (defaultColor.charAt(0) == '#') {
							// Short forms are expanded by doubling each digit: "#abc" becomes
							// "#aabbcc" and "#8abc" becomes "#88aabbcc". The seven-character value
							// here takes the default branch unchanged.
							switch (defaultColor.length()) {
								case 4:
								case 5:
									colorString = "#";
									for (int i = 1; i < defaultColor.length(); i++) {
										char ch = defaultColor.charAt(i);
										colorString = colorString + ch + ch;
									}
									break;
								default:
									colorString = defaultColor;
									break;
							}
						}
						else {
							colorString = defaultColor;
						}
						// Color.parseColor throws IllegalArgumentException for a string it cannot
						// read; the catch below keeps the layout's color.
						trackTitleView.setTextColor(Color.parseColor(colorString));
					}
					catch (IllegalArgumentException e) {
						// Leave the text color as it was defined
					}
				}
			}
		}
		// Buttons are looked up only if still null; a missing button is skipped rather than
		// failing.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Get the theme Id.
		if (themeId == -1) {
			themeId = UiHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, actionBarHelper.get(this, "list"));
			UiHelper.applyActionBarTheme(this, actionBar, themeId);
		}
		final ListView lv = getListView();
		// Long-pressing a row calls onCreateContextMenu with that row's position in
		// AdapterContextMenuInfo.
		registerForContextMenu(lv);
		// Load background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			// Each optional view is looked up and used only when present in the layout.
			BackgroundImage.load(backgroundImage, getResources(), R.drawable.radio107595_background_image);
		}
		View frostedView = findViewById(R.id.background_frosting);
		if (frostedView != null) {
			frostedView.setBackgroundColor(0x7f333333);
		}
		boolean trackInfoPending;
		// A bundle means the activity is being recreated; the track info state, status text and
		// refresh flags are read back under the same keys onSaveInstanceState wrote.
		if (icicle != null) {
			// Check to see if track info was being retrieved
			showingTrackInfo = icicle.getBoolean(showingTrackInfoKey);
			pendingTrack = (AudioItem)icicle.getParcelable(getTrackInfoKey);
			// Either an unfinished fetch or an open info dialog counts as track info pending; this
			// changes the load age passed below.
			trackInfoPending = pendingTrack != null ? true : showingTrackInfo;
			trackTitle = icicle.getString(trackInfoTitleKey);
			trackAlbum = icicle.getString(trackInfoAlbumKey);
			trackArtist = icicle.getString(trackInfoArtistKey);
			trackYear = icicle.getString(trackInfoYearKey);
			trackShoutcast = icicle.getString(trackInfoShoutcastKey);
			trackDescription = icicle.getString(trackInfoDescriptionKey);
			trackInfoScrollY = icicle.getInt(trackInfoScrollYKey, 0);
			// Get the state text
			this.statusText = icicle.getString(statusTextKey);
			// Putting back the saved status text keeps the track title across rotation before the
			// service reconnects.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			// Get the flag that indicates whether the refresh animation should start
			progressPending = icicle.getBoolean(progressPendingKey);
			// Both flags are restored so the refresh item and its spinner reappear in the rebuilt
			// options menu.
			needRefreshAction = icicle.getBoolean(refreshActionReadyKey);
			playlistExpandable = icicle.getBoolean(isExpandablePlaylistKey);
		}
		else {
			trackInfoPending = false;
		}
		pendingPlayback = false;
		// Check to see if the playlist manager is running
		if (!Radio107595_PlaylistManager.isLoadingOrExpanding(this)) {
			// Checked only when the manager is idle. An expandable playlist is loaded
			// asynchronously and arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
			// otherwise it is built at once from the assets.
			this.playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load age is 86400000 ms, that is 24 hours, normally, and 0 when the track
				// info dialog was open or being fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// Create a playlist from the assets folder
				playlist = new Playlist.PlaylistExpander(this).setPath(playlistPath).setContext(this)
				.setLoadMode(Playlist.LoadMode.AUTOMATIC).setShuffleMode(getPlaylistMode())
				.setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
				// The asset playlist is ready at once, so the adapter is created now instead of on
				// a broadcast.
				refreshList(lv);
			}
		}
		else {
			// A busy manager will broadcast its own result, so only the flags are set here.
			if (icicle == null) {
				// Only set the flag if this is not a configuration change.
				needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
			}
			// If the menu is not built yet, showRefreshing just records progressPending and
			// onCreateOptionsMenu shows the spinner later.
			if (Radio107595_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Make it possible to adjust the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SessionTracker.onCreate(this);
		StartupTasks.run(this);
		// Reads the display's rotation from the window manager and stores it in the rotation
		// field.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	/**
	 * Binds both services and registers the three receivers, each behind a guard so a repeated
	 * start does not bind or register twice; onStop undoes all of it. Broadcasts sent while the
	 * activity is stopped are not received, which is why onRestart asks the manager for its
	 * status.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SessionTracker.onStart(this);
		// Set the ActionBar
		UiHelper.applyTheme(getSupportActionBar(), themeId);
		// Get the audio player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running, and the connection
			// callback fills audioService.
			Intent intent = new Intent("galnotro.uae.radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("galnotro.uae.radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Bind to the cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("galnotro.uae.radio.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Set up audio service receiver
		if (audioReceiver == null) {
			// The actions listed here are the ones AudioServiceReceiver tells apart; a new service
			// broadcast must be added to both.
			IntentFilter intentFilter = new IntentFilter("galnotro.uae.radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("galnotro.uae.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("galnotro.uae.radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("galnotro.uae.radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("galnotro.uae.radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		// Set up ringtone event receiver
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("galnotro.uae.radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("galnotro.uae.radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		// Set up playlist manager event receiver
		if (playlistReceiver == null) {
			// Covers every result the playlist manager can report; PLAYLIST_SAVED is registered
			// but PlaylistManagerReceiver takes no action for it.
			IntentFilter playlistFilter = new IntentFilter("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Update the UI
		updateNowPlayingUi();
	}
	/**
	 * Receivers were unregistered while stopped, so a finished expand or save may have been
	 * missed. The manager's stored status is checked: EXPANDED runs expandPlaylist and SAVED
	 * reloads the saved file with the 24-hour age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			SessionTracker.onRestart();
			// Pick up a playlist that was expanded or saved while the activity was stopped
			PlaylistStatus playlistStatus = Radio107595_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/**
	 * The list state from onRestoreInstanceState is applied here, after the adapter exists, and
	 * then cleared so it is used once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Restore the state of the list
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		SessionTracker.onResume(this);
	}
	@Override
	public void onBackPressed() {
		SessionTracker.onBackPressed(this);
		super.onBackPressed();
	}
	/**
	 * The list position and playback state are written on every pause, so they survive the process
	 * being killed while in the background.
	 */
	@Override
	protected void onPause() {
		SessionTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Saves the playlist before unbinding, cancels the cache sync, releases both binds and all
	 * receivers, then drops cached views. hideRefreshing also clears progressPending.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist
		if (playlistExpandable && !Radio107595_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding; an expand saves by itself
			// because expandPlaylist sets SAVE_AFTER_EXPANDING.
			savePlaylist();
		}
		// The sync task reads the activity's service fields, and both services are about to be
		// unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that has not connected yet, or whose service disconnected, is released too.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// updateNowPlayingUi sets the title only while titleView is null, so clearing it makes the
		// next update write the title again; the seek bar is looked up again by resetSeekBar.
		titleView = null;
		seekBar = null;
		hideRefreshing();
		SessionTracker.onStop(this);
	}
	/**
	 * Cancels any track info loader so its callback does not show a dialog on a destroyed
	 * activity, and drops the background drawables.
	 */
	@Override
	protected void onDestroy() {
		SessionTracker.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 * Stores everything onCreate and onRestoreInstanceState read back. The list state is also kept
	 * in the field so onResume can apply it if the activity is not recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable(listStateKey, listState);
		if (pendingTrack != null) {
			bundle.putParcelable(getTrackInfoKey, pendingTrack);
		}
		bundle.putBoolean(showingTrackInfoKey, showingTrackInfo);
		// The dialog's scroll offset is saved only while it is showing; otherwise the last value
		// is not written.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position of the track info dialog
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(trackInfoScrollYKey, trackInfoScrollY);
			}
		}
		bundle.putString(trackInfoTitleKey, trackTitle);
		bundle.putString(trackInfoAlbumKey, trackAlbum);
		bundle.putString(trackInfoArtistKey, trackArtist);
		bundle.putString(trackInfoYearKey, trackYear);
		bundle.putString(trackInfoShoutcastKey, trackShoutcast);
		bundle.putString(trackInfoDescriptionKey, trackDescription);
		bundle.putBoolean(progressPendingKey, progressPending);
		bundle.putBoolean(refreshActionReadyKey, needRefreshAction);
		bundle.putBoolean(isExpandablePlaylistKey, playlistExpandable);
		bundle.putString(statusTextKey, statusText);
	}
	/**
	 * Runs after onStart and before onResume, which applies the list state taken here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		listState = icicle.getParcelable(listStateKey);
	}
	// Asks the playlist manager to expand the playlist from the resources
	private void expandPlaylist() {
		// Builds a fresh playlist description and passes it through the manager's static
		// setCurrentPlaylist before starting the service. The manager then reads the four resource
		// arrays and reports PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("galnotro.uae.radio.Radio107595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio107595_PlaylistManager.class);
		Playlist playlist = new Playlist.PlaylistExpander(this).setPath(playlistPath).setLoadMode(Playlist.LoadMode.AUTOMATIC)
		.setShuffleMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
		if (playlist != null) {
			Radio107595_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio107595_track_files);
			intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio107595_track_titles);
			intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio107595_track_descriptions);
			intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio107595_track_types);
			intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", playlistFilename);
			intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshing();
		}
		else {
			// Without a playlist description nothing is expanded, and the list is redrawn with
			// whatever playlist the activity already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// Refresh the list to show the current playlist if any
			refreshList(getListView());
		}
	}
	// Refreshes the data in the list
	private void refreshList(ListView lv) {
		if (lv != null) {
			// The adapter is created once; later calls swap the playlist into the existing adapter
			// so the list is not rebuilt.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Restores the scroll saved by savePlaybackPosition; with nothing saved both default
			// to 0, which is the top of the list.
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// A pending play starts index 0 only if the service is stopped, or paused on a
			// different playlist; otherwise it is dropped so an ongoing track is not restarted.
			if (pendingPlayback && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playItem(0);
				}
				pendingPlayback = false;
			}
		}
	}
	// Plays the selected item in the playlist
	private void playItem(int index) {
		// Set the current track to index
		if (playlist != null) {
			// The index is set on the playlist before the service gets it, so the service starts
			// from this track. The index must also be a valid adapter position, because the item
			// is read from the adapter.
			playlist.setCurrentIndex(index);
		}
		// Start playback
		AudioItem currentTrack = (AudioItem)getListAdapter().getItem(index);
		// Nothing is played while the service is not bound or the adapter has no item at this
		// index.
		if (currentTrack != null && audioService != null) {
			// Set the playlist
			audioService.setPlaylist(playlist);
			// Hands this playlist to the service and syncs it before starting playback.
			audioService.syncPlaylist();
			audioService.setKeepPlaying(false);
			// Start the service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("galnotro.uae.radio.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the next UI update to rewrite the title, since updateNowPlayingUi sets it
			// only while titleView is null.
			titleView = null;
			// If the service is not bound, the same intent binds it and the connection callback
			// refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}
	/**
	 * The list position plus playlistOffset is the playlist index; with offset 0, tapping row 2
	 * plays index 2. A negative index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = playlistOffset + position;
		if (index >= 0) {
			playItem(index);
		}
		super.onListItemClick(l, v, position, id);
	}
	// Changes the repeat mode
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// The mode goes to the service and to the local playlist, which may be different objects,
		// and is stored by enum name with commit, which writes before returning. A toast is shown
		// only for non-empty text, so menu callers pass null.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences(defaultSharePrefsKey, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(repeatModeKey, repeatMode.name());
				editor.commit();
			}
		}
		// Display a toast, if appropriate
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	// Changes the playlist mode
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		// Both the local playlist and the service's playlist object are updated, because they can
		// be separate instances; the choice is then stored in preferences.
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.setShuffleMode(shuffleMode);
		}
		SharedPreferences prefs = getSharedPreferences(defaultSharePrefsKey, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(playlistModeKey, shuffleMode.name());
				editor.commit();
			}
		}
		// Display a toast, if appropriate
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	// Gets the playlist mode
	private Playlist.ShuffleMode getPlaylistMode() {
		// Priority order is the local playlist, then the service, then SEQUENTIAL when neither
		// exists.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	// Saves the list position and the playlist state
	private void savePlaybackPosition() {
		// Saves the first visible row and its top offset, so the exact scroll can be restored: row
		// 5 scrolled 30 px off the top gives index 5 and top -30, and setSelectionFromTop(5, -30)
		// puts it back.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = v == null? 0 : v.getTop();
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The playlist's playback state and current index are written alongside the
					// scroll, under their own keys.
					editor.putString(playerStateKey, playlist.getPlaybackState().name());
					editor.putInt(currentTrackKey, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	/**
	 * Either binds the share item to a ShareActionProvider with a share intent built now, or
	 * removes it. The refresh item is kept only when needRefreshAction is set, and is stored so
	 * showRefreshing and hideRefreshing can swap its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Add the default menu items
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that refreshMenuItem is
			// set.
			if (progressPending) {
				showRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Items marked handled return true at once. Items left unhandled, the shuffle items included,
	 * go on to UiHelper.handleMenuItem and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				// Stop the playback
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it once the
				// expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				// Share the currently playing track
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; otherwise they fall
				// through like unknown items.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Handle navigation events
		if (handled || UiHelper.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	// Indicates whether the audio service is playing this activity's playlist
	private boolean isServicePlayingPlaylist() {
		// True only when the service's playlist is the same playlist as this activity's; the
		// now-playing UI and AudioServiceReceiver use it to ignore playback of other playlists.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Entries are added only for a valid playlist index. The track info entry needs a non-null
	 * item, and each optional entry needs its flag, with the ringtone entry also needing a
	 * phone-capable device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// Set the header to the item's title
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// The item id carries the row position given in onCreateContextMenu; -1 marks an item not
		// added here and goes straight to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		// Turns the row position into a playlist index, the same way onListItemClick does.
		index += playlistOffset;
		switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled) {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled) {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmEnabled) {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String description = describeItem(shareItem);
							// describeItem returns an empty string when the item has neither title
							// nor URI; the share text then falls back to the app name.
							if (description.length() == 0) {
								String appName = UiHelper.getAppName(this, themeId);
								description = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(index);
					if (trackInfoItem != null) {
						trackInfoItem.getSource().isStream();
						// The progress dialog's onPrepareDialog reads pendingTrack to decide which
						// loader to start, so it must be set before showDialog.
						pendingTrack = trackInfoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(index);
					// Only downloadable, non-stream items are cached. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent starts it with the URI and the
					// autoplay flag, true here and false in the plain cache case below.
					if (trackInfoItem != null && trackInfoItem.isDownloadable() && !trackInfoItem.getSource().isStream()) {
						if (cacheService != null) {
							cacheService.download(trackInfoItem.getUri(), false, true);
						}
						else {
							// Start the cache service to download the track
							Context c = getApplicationContext();
							Intent downloader = new Intent("galnotro.uae.radio.AudioCache.action.DOWNLOAD", null, c, AudioCacheService.class);
							downloader.putExtra("galnotro.uae.radio.extra.FROM_URI", trackInfoItem.getUri());
							downloader.putExtra("galnotro.uae.radio.extra.AUTOPLAY", true);
							startService(downloader);
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_CACHE:
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(index);
					if (trackInfoItem != null && trackInfoItem.isDownloadable() && !trackInfoItem.getSource().isStream()) {
						if (cacheService != null) {
							cacheService.download(trackInfoItem.getUri(), false, false);
						}
						else {
							// Start the cache service to download the track
							Context c = getApplicationContext();
							Intent downloader = new Intent("galnotro.uae.radio.AudioCache.action.DOWNLOAD", null, c, AudioCacheService.class);
							downloader.putExtra("galnotro.uae.radio.extra.FROM_URI", trackInfoItem.getUri());
							downloader.putExtra("galnotro.uae.radio.extra.AUTOPLAY", false);
							startService(downloader);
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_UNCACHE:
				if (playlist != null && cacheService != null) {
					AudioItem trackInfoItem = playlist.getItem(index);
					if (trackInfoItem != null) {
						cacheService.deleteItem(trackInfoItem.getUri());
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_PLAY:
				// Play the selected track
				playItem(index);
				handled = true;
				break;
			case CONTEXT_MENU_PLAY_AGAIN:
				// Play the selected track
				playItem(index);
				handled = true;
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the row is the current track of the service's
				// playlist, which is the same as this one; otherwise the tap does nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.syncPlaylist();
					audioService.setKeepPlaying(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.syncPlaylist();
					audioService.setKeepPlaying(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case CONTEXT_MENU_REMOVE:
				if (audioService != null && playlist != null) {
					// Removing the current track stops it first. In both branches the entry's
					// cache size is reset, and the list is redrawn only when something changed,
					// which needs a bound cache service except when the current track was stopped.
					boolean listChanged = false;
					// Allow removing the current audio track
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.syncPlaylist();
						audioService.setKeepPlaying(false);
						audioService.stopCurrentTrack();
						if (cacheService != null) {
							cacheService.setSize(playlist.getEntry(index), 0);
						}
						listChanged = true;
					}
					else if (cacheService != null) {
						cacheService.setSize(playlist.getEntry(index), 0);
						listChanged = true;
					}
					if (listChanged) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case CONTEXT_MENU_DELETE_CACHE:
				if (playlist != null) {
					AudioItem trackInfoItem = playlist.getItem(index);
					if (trackInfoItem != null) {
						// A bound cache service deletes at once; otherwise a DELETE intent starts
						// the service with the item URI.
						if (cacheService != null) {
							cacheService.deleteItem(trackInfoItem.getUri());
						}
						else {
							Context c = getApplicationContext();
							Intent deleteIntent = new Intent("galnotro.uae.radio.AudioCache.action.DELETE", null, c, AudioCacheService.class);
							deleteIntent.putExtra("galnotro.uae.radio.extra.FROM_URI", trackInfoItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}
	/**
	 * DIALOG_DEFAULT comes from DialogFactory. The track info dialog keeps its inflated view in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields, and the
	 * progress dialog is indeterminate and cancelable.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_DEFAULT:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the flag on OK and on cancel stops the dialog being saved as
						// showing and restored after rotation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Show a progress dialog while the track info is loaded
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the dialog cancels the loader and removes the dialog, so the
						// next request builds and prepares it again and starts a new load. Nothing
						// happens if no loader is set.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * Runs every time a dialog is shown, including the automatic re-show after a configuration
	 * change. This is where the info dialog's fields are filled and where each fetch for the
	 * progress dialog is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each optional section (artist, album, year, stream status, description) is shown
				// with its heading and divider only when its text is non-empty; otherwise all
				// three views are set to GONE.
				if (showingTrackInfo && trackInfoView != null) {
					// Set the fields
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						if (trackTitle != null && trackTitle.length() > 0) {
							textView.setText(trackTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(TextView.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(TextView.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(TextView.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.GONE);
						}
						if (textView != null) {
							textView.setVisibility(TextView.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(TextView.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(TextView.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(TextView.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.GONE);
						}
						if (textView != null) {
							textView.setVisibility(TextView.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(TextView.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(TextView.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(TextView.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.GONE);
						}
						if (textView != null) {
							textView.setVisibility(TextView.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(TextView.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(TextView.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(TextView.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.GONE);
						}
						if (textView != null) {
							textView.setVisibility(TextView.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(TextView.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(TextView.VISIBLE);
							// Restore the scroll position if available
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout, when the content
							// height is known; scrolling earlier would be clamped to the unlaid
							// content.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(TextView.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(TextView.GONE);
						}
						if (textView != null) {
							textView.setVisibility(TextView.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Streams go to MetadataLoader, assets to AssetInfoLoader through a file
				// descriptor, and other items to TrackInfoLoader by URI. Each callback removes the
				// progress dialog, clears pendingTrack and trackInfoTask, fills the fields and
				// shows the info dialog.
				if (pendingTrack != null) {
					final AudioItem item = pendingTrack;
					if (item.getSource().isStream()) {
						pendingTrack = item;
						MetadataLoader.Callback metaCallback = new MetadataLoader.Callback() {
							@Override
							public final void onMetadataLoaded(StreamInfo info) {
								// Dismiss the dialog
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								pendingTrack = null;
								// Set the variables
								if (info != null && info != StreamInfo.empty()) {
									// For a station titled "Station" whose song title is "Song",
									// the title becomes "Station", two line separators, then
									// "Song"; with no song title it is just "Station".
									String lineSeparator = System.getProperty("line.separator");
									if (info.getSongTitle().length() > 0) {
										trackTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
									}
									else {
										trackTitle = item.getTitle();
									}
									// The status line reads online when the status is non-zero,
									// followed by current listeners against the limit, peak and
									// maximum listeners, and bitrate, each on its own line.
									trackShoutcast = (info.getStatus() != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
									+ lineSeparator
									+ getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getListenerLimit())
									+ lineSeparator
									+ getString(R.string.metadata_peak_listeners, info.getPeakListeners())
									+ lineSeparator
									+ getString(R.string.metadata_max_listeners, info.getMaxListeners())
									+ lineSeparator
									+ getString(R.string.metadata_bitrate, info.getBitrate());
								}
								else {
									// A null result, or the shared empty StreamInfo, leaves only
									// the item title and clears the stream status.
									trackTitle = item.getTitle();
									trackShoutcast = "";
								}
								// Stream items have no artist, album or year, so these are blanked
								// to keep values from an earlier track out of the dialog.
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
								trackDescription = item.getDescription();
								// Show the dialog
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						MetadataLoader t = new MetadataLoader(metaCallback);
						trackInfoTask = t;
						t.execute(new String[] { item.getUri() });
					}
					else {
						pendingTrack = item;
						TrackInfoCallback cb = new TrackInfoCallback() {
							@Override
							public final void onTrackInfoLoaded(TrackInfo trackInfo) {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								pendingTrack = null;
								// Set the variables
								trackTitle = item.getTitle();
								// A null result from the loader leaves artist, album and year
								// empty, and those sections are hidden.
								if (trackInfo != null) {
									trackArtist = trackInfo.getArtist();
									trackAlbum = trackInfo.getAlbum();
									trackYear = trackInfo.getYear();
								}
								else {
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
								}
								trackShoutcast = "";
								trackDescription = item.getDescription();
								// Show the dialog
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (item.isAsset()) {
							AssetInfoLoader t = new AssetInfoLoader(cb);
							trackInfoTask = t;
							try {
								String file = item.getUri();
								// Asset files inside a playlist folder are opened with the folder
								// prefix: folder "f" and URI "a.mp3" open "f/a.mp3".
								String folder = playlist.getFolder();
								if (folder != null && !"".equals(folder)) {
									file = folder + "/" + file;
								}
								AssetFileDescriptor afd = getAssets().openFd(file);
								t.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e) {
								// If the asset cannot be opened, the info dialog is still shown,
								// with just the title and description. The change is posted so it
								// runs after this onPrepareDialog call returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											pendingTrack = null;
											trackInfoTask = null;
											trackTitle = item.getTitle();
											trackArtist = "";
											trackAlbum = "";
											trackYear = "";
											trackShoutcast = "";
											trackDescription = item.getDescription();
											// Show the dialog
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							TrackInfoLoader t = new TrackInfoLoader(cb);
							trackInfoTask = t;
							t.execute(new String[] { item.getUri() });
						}
					}
				}
				else {
					// Without a pending track, for example after the fetch was cancelled, the
					// progress dialog is removed on the next loop pass and an error toast is
					// shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio107595.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	private boolean isPhoneCapable() {
		// A device with no TelephonyManager counts as phone capable; only a reported phone type of
		// NONE makes it not capable.
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as phone capable
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * phone capability for the ringtone type. Only then does SetRingtoneService get the item, the
	 * playlist folder and the type; each failed check shows its own toast.
	 */
	private void setRingtone(int index, int type) {
		// Check to see if there is external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ringtoneItem;
				if (playlist.isValidIndex(index)) {
					ringtoneItem = playlist.getItem(index);
				}
				else {
					ringtoneItem = null;
				}
				if (ringtoneItem != null) {
					if (ringtoneItem.getSource().isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("galnotro.uae.radio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
						ringtoneIntent.putExtra("galnotro.uae.radio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtoneIntent.putExtra("galnotro.uae.radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException, even though the default label comes first.
	 */
	private String ringtoneTypeName(int type) {
		String string;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				string = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				string = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				string = this.getString(R.string.alarm_sound);
				break;
		}
		return string;
	}
	/**
	 * Priority order: an active service's now-playing text, skipping the no_track placeholder,
	 * with a link item's URI appended; then the playlist's current item through describeItem; then
	 * "listening to" with the app name.
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";
		// An active service is used even when it plays another playlist.
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}
			// For a link item with text "X" and URI "U" the text is the listening_to string for
			// "X", a space, then "U"; with no usable text it is "U" alone.
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isLink()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Use the current playlist item
			AudioItem current = playlist.getCurrentItem();
			nowPlaying = describeItem(current);
		}
		if (nowPlaying.length() == 0) {
			String appName = UiHelper.getAppName(this, themeId);
			nowPlaying = getString(R.string.listening_to, appName);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return shareIntent;
	}
	/**
	 * Builds "title (artist, album, genre)", leaving out empty parts and adding the URI for links.
	 * For example, title "T", artist "A" and genre "G" give "T (A, G)". With no title the URI is
	 * used, and a non-empty result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		// An artist is followed by album and genre when present, and an album without artist is
		// followed by genre: title "T" with album "B" only gives "T (B)".
		String description;
		if (item != null) {
			description = item.getTitle();
			// If the item has an artist, album, and/or a genre, append this info to the title
			if (description != null && description.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String genre = item.getGenre();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				if (hasArtist || hasAlbum || hasGenre) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasGenre) {
							description += ", " + genre;
						}
					}
					else if (hasAlbum) {
						description += album;
						if (hasGenre) {
							description += ", " + genre;
						}
					}
					else if (hasGenre) {
						description += genre;
					}
					description += ")";
				}
				// If the item is a link, add it
				if (item.isLink()) {
					// The link URI is appended inside the text that listening_to later wraps.
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			}
			else {
				// An item without a title is described by its URI; with no URI either the result
				// is empty.
				String location = item.getUri();
				if (location != null && location.length() > 0) {
					description = item.getUri();
				}
				else {
					description = "";
				}
			}
		}
		else {
			description = "";
		}
		// Non-empty text is wrapped in the listening_to string. An empty result stays empty so
		// callers can detect it and fall back to the app name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}
	/**
	 * Play gives the service this playlist and starts the current index, or 0 with no playlist.
	 * Pause and stop forward to the service. Previous and next go to the service only when it
	 * plays this playlist, and otherwise just move the local cursor. The indicators toggle shuffle
	 * and cycle repeat.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set the current playlist
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					// Start the service, passing the current track index and the player type
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("galnotro.uae.radio.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("galnotro.uae.radio.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			// Pause the current track
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			// Stop the current track
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			// Play the previous track
			else if (id == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// The service is not playing this playlist, so only the playlist's current
					// index moves and the list is redrawn; nothing starts playing.
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			// Play the next track
			else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.Trigger.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			// Switch between SHUFFLE and SEQUENTIAL
			else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffled, so a click turns shuffle off.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			// Switch between repeat modes
			else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						// Repeat the current track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Repeat all tracks
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Turn repeat off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	// Shows the progress indicator in the refresh action item
	private void showRefreshing() {
		// Before the menu exists there is no item to animate, so the request is kept in
		// progressPending for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	/**
	 * Clears the pending flag even when there is no item, so a stale request is not replayed when
	 * the menu is next built.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	/**
	 * Does nothing unless the service is playing this playlist. An active service sets the time
	 * and starts the one-second progress updater while playing; an inactive one shows "0:00". The
	 * buttons are updated either way.
	 */
	private void updateNowPlayingUi() {
		// Update the UI
		if (audioService != null && isServicePlayingPlaylist()) {
			if (audioService.isActive()) {
				// Display the current track title
				if (titleView == null) {
					// Only the first lookup writes the title, because setTrackTitle fills
					// titleView; later title changes come through NOW_PLAYING_TEXT_CHANGED
					// broadcasts.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormat.format(seekPosition));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	// Asks the playlist manager to load the saved playlist
	private void loadPlaylist(long maxAge) {
		// The manager answers by broadcast with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
		// which makes the receiver start an expand.
		Intent intent = new Intent("galnotro.uae.radio.Radio107595.PlaylistManager.action.LOAD", null, this, Radio107595_PlaylistManager.class);
		intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	// Saves the playlist
	private void savePlaylist() {
		Intent intent = new Intent("galnotro.uae.radio.Radio107595.PlaylistManager.action.SAVE", null, this, Radio107595_PlaylistManager.class);
		intent.putExtra("galnotro.uae.radio.PlaylistManager.extra.FILENAME", playlistFilename);
		// The playlist is handed over through the manager's static field before the service
		// starts, since the intent carries only the file name.
		Radio107595_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	// Updates the visibility of the play and pause buttons
	private void updatePlayButtons(boolean isPlaying) {
		// Playing counts only when the service plays this playlist; Play and Pause are then shown
		// one at a time.
		isPlaying = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * One Toast is reused so rapid clicks replace its text instead of queueing several toasts.
	 */
	private Toast toast = null;
	// Shows a toast with the specified text
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	/**
	 * Looks up the time label on first use and again after onStop clears the views; missing views
	 * are skipped.
	 */
	private void setTimeText(String time) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}
	/**
	 * The text is kept in statusText, even when no title view exists, so onSaveInstanceState can
	 * save it and the Stopped case can compare with it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	// Handles broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this playlist, so another
		 * playlist's state never reaches these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingFromThisManager = isServicePlayingPlaylist();
			if (isPlayingFromThisManager) {
				if ("galnotro.uae.radio.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("galnotro.uae.radio.extra.STATE");
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// for any other value, including null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					// Update the state of the playback buttons
					switch (state) {
						// Preparing already shows the Pause button, resets the time and stops any
						// blink, ready for the new track.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinker();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayButtons(false);
							stopBlinker();
							// The title is cleared on stop unless it is the no_track placeholder,
							// which stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateNowPlayingUi();
							updatePlayButtons(true);
							stopBlinker();
							break;
						case Paused:
							updatePlayButtons(false);
							// Blink the time while paused
							startBlinker();
							break;
						default:
							break;
					}
					// Every state change redraws the list so each row's state is shown again.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("galnotro.uae.radio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0, which shows "0:00".
						int totalSeconds = intent.getIntExtra("galnotro.uae.radio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(totalSeconds);
						setTimeText(TimeFormat.format(totalSeconds));
					}
					else {
						// No seek bar, so just show the time
						int totalSeconds = intent.getIntExtra("galnotro.uae.radio.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(totalSeconds));
					}
				}
				else if ("galnotro.uae.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("galnotro.uae.radio.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. Non-empty text arriving while
					// the service is stopped blanks the title instead, unless the title is already
					// the placeholder.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				}
				else if ("galnotro.uae.radio.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes
				}
				else if ("galnotro.uae.radio.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("galnotro.uae.radio.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio107595 activity;
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load starts an expand, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Make sure the audioService is playing the same playlist
				boolean shouldUpdatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The comparison is made before the field changes, so it is against the old
				// playlist: the service is only given the new one if it had no playlist or this
				// one.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the new playlist keeps the old one's
				// shuffle mode while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Get the newly loaded playlist
				Playlist p = Radio107595_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					// Carry the service's playback position over and update the service
					applyPlaylist(playlist);
					// Loaded playlists are saved again right away; expanded ones are not, because
					// the manager saves after expanding.
					refreshList(getListView());
					savePlaylist();
					if (shouldUpdatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					// Update the UI
					updateNowPlayingUi();
					if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinker();
					}
				}
			}
			else if ("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Make sure the audioService is playing the same playlist
				boolean shouldUpdatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Get the newly expanded playlist
				Playlist p = Radio107595_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					// Carry the service's playback position over and update the service
					applyPlaylist(playlist);
					refreshList(getListView());
					if (shouldUpdatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
				}
				// Hide the progress spinner
				hideRefreshing();
			}
			else if (!"galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "galnotro.uae.radio.Radio107595.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("galnotro.uae.radio.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// The STATUS extra must be a PlaylistStatus name or valueOf throws. Only
					// ERROR_EXPANDING hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Copies the service's current track and playback state onto a new playlist, then hands that
	 * playlist to the service. A service playlist that is a different playlist altogether makes it
	 * return early and leaves the service alone; a service with no playlist gets the new one
	 * directly.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		// Carry the current track and state of the service's playlist over to the new playlist
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// The field already refers to newPlaylist when the receiver calls this, so an
				// identical service playlist skips the index search and only the playback state is
				// copied.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is used directly when it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first by item
					// and then by URI: a track at index 4 in the old list and index 2 in the new
					// one gives 2.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Look up the service's current track in the new playlist
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(track.getUri());
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index not found, -1, leaves the new playlist's own current index as it
					// is.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	// Task to sync the cache states with the playlist
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Runs on a worker thread and reads the activity's playlist and services through this
		 * field. It returns whether any cache entry changed, and onPostExecute uses that to redraw
		 * the list.
		 */
		Radio107595 activity;
		@Override
		protected final Object doInBackground(Object... args) {
			boolean changesMade = false;
			// Without a playlist or a bound cache service there is nothing to compare, and no
			// change is reported.
			if (activity.playlist == null || activity.cacheService == null) {
				return new Boolean(changesMade);
			}
			String state = Environment.getExternalStorageState();
			// Read-only storage still counts as available, because the files only need to be
			// found, not written.
			boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
			boolean cachingEnabled = CacheSettings.isEnabled();
			if (activity.audioService != null) {
				boolean isServicePlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist the empty item is compared instead, so
				// isSameTrack fails for every row and no row is marked current.
				AudioItem currentPlaybackItem = isServicePlayer? activity.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String trackUri = item.getUri();
						boolean isCurrentItem = item.isSameTrack(currentPlaybackItem);
						if (activity.cacheService.hasItem(trackUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(trackUri);
							// Check for a missing file on the external storage
							if (cacheItem.isCached()) {
								// A cached entry whose file is missing, or whose storage is
								// unavailable, is unpinned.
								boolean missingFile = !externalStorageAvailable || !Radio107595.hasCachedFile(activity, trackUri);
								if (missingFile) {
									activity.cacheService.setPinned(trackUri, false);
									changesMade = true;
								}
							}
							CacheItem.Status cacheStatus = cacheItem.getStatus();
							// Queued downloads are restarted only while caching is enabled, and
							// only for downloadable non-stream items.
							if (cachingEnabled && cacheStatus == CacheItem.Status.QUEUED) {
								// Restart the pending download
								if (item.isDownloadable() && !item.getSource().isStream()) {
									activity.cacheService.download(item.getUri(), false, false);
								}
							}
							else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
								// Check if the track is really playing or streaming
								if (!isServicePlayer || !isCurrentItem) {
									// A PLAYING or STREAMING mark on an entry that is not the
									// service's current track is reset to STOPPED.
									activity.cacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
									changesMade = true;
								}
							}
						}
						// The current track's status is set from the service, STREAMING, PLAYING
						// or PAUSED, whether or not it already had a cache entry; a stopped
						// service leaves it as it is.
						if (isServicePlayer && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(trackUri, CacheItem.Status.STREAMING);
									changesMade = true;
								}
								else {
									activity.cacheService.setStatus(trackUri, CacheItem.Status.PLAYING);
									changesMade = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
								changesMade = true;
							}
						}
					}
				}
			}
			else {
				// No audio service, so just validate the cached files
				int length = activity.playlist.size();
				// With no service bound only missing files are checked; play statuses are left as
				// they are.
				for (int i = 0; i < length && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String trackUri = item.getUri();
						if (activity.cacheService.hasItem(trackUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(trackUri);
							// Check for a missing file on the external storage
							if (cacheItem.isCached()) {
								boolean missingFile = !externalStorageAvailable || !Radio107595.hasCachedFile(activity, trackUri);
								if (missingFile) {
									activity.cacheService.setPinned(trackUri, false);
									changesMade = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changesMade);
		}
		@Override
		protected final void onPostExecute(Object content) {
			// Runs on the UI thread; a cancelled task, as after onStop, does not touch the
			// adapter.
			Boolean changesMade = (Boolean)content;
			if (!isCancelled()) {
				if (changesMade) {
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}
}

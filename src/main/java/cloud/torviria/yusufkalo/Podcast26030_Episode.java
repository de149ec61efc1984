/*
 * Shows one podcast episode from a shared playlist and controls playback and offline caching for
 * it. onStart loads the playlist and track, binds to the player service and the cache service, and
 * registers three local broadcast receivers; onStop saves the cache file and undoes each of those
 * steps. Player state reaches the screen in two ways: the service connection reads it when it
 * connects, and the STATE_CHANGED, POSITION_CHANGED and TRACK_CHANGED broadcasts update it
 * afterwards. Download and cache broadcasts refresh the status text, the progress bar and the
 * download menu items. currentTrack is the index shown here and can differ from the player's
 * index, so most updates compare the two before touching the seek bar or the play and pause
 * buttons. Requests go straight to a bound service, or as an intent to startService when that
 * service is not bound.
 */
package cloud.torviria.yusufkalo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast26030_Episode extends AndromoActivity
{
	/**
	 * Gates the download, cancel and delete items of the options menu and the download items of the
	 * context menu.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Shared by every instance; isParentReachable asks it, with the key "material", whether the
	 * parent screen can be reached from this activity.
	 */
	private static AndromoActivity.ParentHelper reachability = new AndromoActivity.ParentHelper();

	/**
	 * -1 until onCreate finds the podcast screen (Podcast26030) in activity_000_classes.
	 */
	int parentClassIndex = -1;

	/**
	 * True only between an onServiceConnected that got a live service and the next disconnect or
	 * onStop, so it tells whether audioService was obtained through this connection.
	 */
	private boolean playerConnected;
	/**
	 * Set before bindService so that onStart does not bind a second time while a connection is
	 * still pending; onStop clears it together with playerConnected.
	 */
	private boolean playerBindRequested;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * Starts as STREAM and is replaced by the stored preference on every onStart; the play button
	 * and the context menu's Play item start playback in this mode.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private AudioCacheService cacheService;
	/**
	 * True while cacheConnection is connected; onStart uses it with cacheServiceStarted to decide
	 * between starting and binding the cache service or just reselecting its files.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set when onStart starts and binds the cache service, so a second onStart before the
	 * connection arrives does not start and bind again.
	 */
	private boolean cacheServiceStarted;

	/**
	 * Comes from Podcast26030_PlaylistManager or is adopted from the player service; when both
	 * hold the same playlist, the service's instance replaces this one so the current index and
	 * state are shared.
	 */
	private Playlist playlist;

	/**
	 * Index of the episode on screen, -1 until loadTrack finds an item; it is saved under "Track"
	 * and compared with the player's track index before the player state is mirrored.
	 */
	private int currentTrack = -1;
	private TextView statusText;
	/**
	 * Flipped on each blinkTimer tick to alternate the visibility of the current time text.
	 */
	private boolean timeBlinkOn;
	/**
	 * Posts the delayed status restore that follows a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds the starting tint for the control icons and texts; applyTintColor overwrites it from
	 * the theme or the toolbar swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Each listener is created once. updatePlayPauseButtons assigns one of them to the buttons
	 * area depending on the playback state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container for the controls. Its click listener is swapped between play and pause, so a tap
	 * anywhere on it does what the visible button does.
	 */
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;

	/**
	 * These four items are found in onCreateOptionsMenu and stay null until the menu exists, so
	 * every visibility update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * With this false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent counts as reachable only when the shared helper reports it for this activity and
	 * the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return reachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reconciles this screen's playlist with the one the player service holds, then redraws the
	 * seek bar and the menu.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service; if that yields null, the connection is
			// ignored and playerConnected stays false.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			if (audioService == null)
				return;

			playerConnected = true;

			refreshSeekBar();

			if (playlist != null)
			{
				// Hand our playlist to the player unless it is busy with another one
				Playlist servicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist is replaced with ours, and the player is
				// marked with type 2, the same value sent in the bind intent and checked by the
				// state receiver.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// A different playlist replaces the service's only when the service playlist
					// is not preparing, playing or paused, so playback of another playlist keeps
					// going.
					if (!playlist.isSameAs(servicePlaylist))
					{
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
							servicePlaylist.state != AudioService.PlaybackState.Playing &&
							servicePlaylist.state != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						// The same playlist means the service's instance is adopted, so
						// getCurrentIndex here follows the player's track.
						playlist = servicePlaylist;
					}
				}
				
				// Rebuilds the menu because the goto and download items depend on audioService,
				// which has only just become non-null.
				supportInvalidateOptionsMenu();

				// If the current track is paused on the player, blink the current time
				if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null)
						if (item.isSameAs(audioService.getCurrentItem()))
							startTimeBlink();
				}
			}
			else
			{
				// Adopt the player's playlist if it belongs to this activity
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					// Matches the owner either by the exact class name or by ownerName being part
					// of it; only then is the player's playlist adopted and its current track
					// shown.
					String className = Podcast26030_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The service is gone, so every later check that needs audioService falls back to its
			// not-bound branch.
			playerConnected = false;
			audioService = null;
		}
	};

	/**
	 * Selects the shared cache file and merges this podcast's cache file into it, then shows the
	 * cache status and saved progress of the current episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;

			if (cacheService != null)
			{
				// onStart repeats these two calls when the service is already bound, so the same
				// files are in use whichever path runs.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast26030_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null)
					{
						updateCacheStatus(item.uri);

						// While the player is on this exact track, refreshSeekBar shows the live
						// position; restoring the saved progress would overwrite it with an older
						// value.
						boolean playerActive = audioService != null &&
							playlist.isSameAs(audioService.getPlaylist()) &&
							audioService.trackIndex == currentTrack;

						if (!playerActive)
							restoreSeekProgress(item.uri);
					}

					// Download, cancel and delete depend on cache status, which is only known from
					// this point on.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Inflates the episode controls, wires the buttons and the context menu, finds the parent
	 * screen's index, and tries to show a track from the saved state or the launch intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast26030_activity_title);

		// The stub is replaced by the episode_controls layout; when inflation yields no view, the
		// stub is hidden instead.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id it has in its own layout.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each view is looked up only when its field is still null, so a reference set earlier is
		// kept.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play or pause button, or the buttons area, opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Get the index of the parent podcast screen in the class names array
		if (parentClassIndex == -1)
		{
			// Finds the podcast screen's index by comparing the package-qualified name against each
			// listed class. It stays -1 when nothing matches.
			String classFullName = "cloud.torviria.yusufkalo.Podcast26030";
			for (int arrayId : new int[] { R.array.activity_000_classes })
			{
				String[] classNamesArray = getResources().getStringArray(arrayId);
				// Entries in the array are relative to the package, so each one is prefixed with
				// the package name and a dot before the comparison.
				String packagePrefix = getPackageName() + ".";
				for (int index = 0; index < classNamesArray.length; index++)
				{
					if (classFullName.equals(packagePrefix + classNamesArray[index]))
					{
						parentClassIndex = index;
						break;
					}
				}

				if (parentClassIndex != -1)
					break;
			}
		}

		// After recreation the saved index is restored first, so onStart loads the same episode
		// instead of the intent's TRACK_INDEX.
		if (savedInstanceState != null)
		{
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1)
				loadTrack(currentTrack);
		}

		// The launch intent's TRACK_INDEX defaults to -1, and loadTrack ignores an index that has
		// no item.
		if (playlist != null && currentTrack == -1)
		{
			Intent detailIntent = getIntent();
			if (detailIntent != null)
			{
				int trackIndex = detailIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast26030_PlaylistManager.getLoadedPlaylist();
				loadTrack(trackIndex);
			}
		}

		// Set up mobile ads
		ActivityHelper2.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Set the volume control stream to use the music volume controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTintColor to derive the tint from the toolbar theme.
		applyTintColor(-1);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stores the shown index so that onCreate and onStart can restore the same episode after
		// the activity is recreated.
		savedInstanceState.putInt("Track", currentTrack);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs in this order: playlist, track, play mode, player binding, cache service, receivers,
	 * and last the seek bar, which needs the track and any bound service.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist manager is asked only when no playlist is held yet, so a playlist adopted
		// from the player is not replaced here.
		if (playlist == null)
			playlist = Podcast26030_PlaylistManager.getLoadedPlaylist();

		if (playlist != null)
		{
			// A track that is already chosen wins over the intent; the intent's TRACK_INDEX is
			// used only when currentTrack is still -1.
			if (currentTrack != -1)
				loadTrack(currentTrack);
			else
			{
				Intent detailIntent = getIntent();
				if (detailIntent != null)
				{
					int trackIndex = detailIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		// The preferred mode is read again on each start, so a change made in the preferences
		// screen applies after returning here.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding happens once per start cycle; onStop resets both flags when it unbinds.
		if (!playerConnected && !playerBindRequested)
		{
			Context appContext = getApplicationContext();

			// Establish a connection with the player service
			playerBindRequested = true;
			// The player is only bound here, with BIND_AUTO_CREATE. startPlayerService starts it
			// explicitly once playback is requested.
			Intent intent = new Intent("cloud.torviria.yusufkalo.audio.action.START", null, appContext, AudioService.class);
			intent.putExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it.
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// When the service is already bound, only the two cache files are reselected, the same
			// calls that cacheConnection makes on connect.
			if (cacheServiceBound && cacheService != null)
			{
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeCacheFile("Podcast26030_cache.dat");
			}
		}

		// Register for broadcasts on playback changes
		if (audioReceiver == null)
		{
			// Player broadcasts: state, now-playing text, position, track and error. They are
			// registered with the local broadcast manager, so only broadcasts sent inside this app
			// arrive.
			IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.yusufkalo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.yusufkalo.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.yusufkalo.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.yusufkalo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters it and clears the field, so each start registers it exactly once.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Register for broadcasts on file download progress, completed, canceled and error
		if (downloadReceiver == null)
		{
			// Downloader broadcasts drive the byte progress bar and the status text for the
			// current file.
			IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.yusufkalo.FileDownloader.broadcast.PROGRESS");
			filter.addAction("cloud.torviria.yusufkalo.FileDownloader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.yusufkalo.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}

		// Register for broadcasts on cache file load, download start and completion, status change, delete, cancel or error
		if (cacheReceiver == null)
		{
			// Cache broadcasts cover file load, download start and finish, status change, delete,
			// cancel and error.
			IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Draws the seek bar from the player if one is already connected, otherwise from the saved
		// progress.
		refreshSeekBar();
	}

	@Override
	public void onStop()
	{
		// Saves the cache, releases both services and all receivers, and drops the seek bar and
		// status text references.
		super.onStop();

		// Save the cache file
		AudioCacheService.requestSave(this, cacheService);

		// Unbinding only when connected; the flags are reset so the next onStart binds again.
		if (playerConnected)
		{
			unbindService(playerConnection);
			playerConnected = false;
			playerBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// Clearing cacheServiceStarted lets the next onStart start and bind the cache service
			// again.
			cacheServiceStarted = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these references forces a fresh lookup; with seekBar null, a pending
		// progressUpdater run does nothing and does not post itself again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto is hidden whenever the playlist or the player is missing.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// Compares this playlist with the player's; when they are the same instance,
				// getCurrentIndex is the player's track.
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				int playerTrack = playlist.getCurrentIndex();
				// Goto shows only when the player is on this playlist at a different track.
				boolean show = active && playerTrack != -1 && playerTrack != currentTrack;
				gotoTrackItem.setVisible(show);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// All three download items stay hidden unless downloads are enabled, the cache service is
		// bound and a playlist is loaded.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String fromUri = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrack);
			// Download and cancel require a remote file that is not yet cached, delete one that is.
			boolean isStreamable = item != null && item.isRemoteFile() && !cacheService.isCached(fromUri);
			if (downloadItem != null)
			{
				boolean show = isStreamable && isDownloadable(fromUri);
				downloadItem.setVisible(show);
			}
			if (cancelDownloadItem != null)
			{
				boolean show = isStreamable && isQueuedOrDownloading(fromUri);
				cancelDownloadItem.setVisible(show);
			}
			if (deleteItem != null)
			{
				// Delete shows for a remote episode that is already cached, which is the opposite
				// case from download and cancel.
				boolean show = item != null && item.isRemoteFile() && cacheService.isCached(getCurrentFileUrl());
				deleteItem.setVisible(show);
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the episode menu and keeps the goto and download items for later visibility
	 * updates; the share item is shown as an action with an icon or removed, depending on
	 * shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// A missing id makes findItem return null, and every later use of these fields checks for
		// null.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Handles the options menu. Each case returns true, so only unknown ids reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// With the cache service bound, the download is requested directly with autoplay off.
			// Otherwise a DOWNLOAD intent with AUTOPLAY false starts the service with the same
			// request.
			case R.id.download:
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.yusufkalo.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("cloud.torviria.yusufkalo.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Cancel is only sent to a bound cache service; without one, the item does nothing.
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCached(getCurrentFileUrl());
				}
				else
				{
					Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.yusufkalo.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			// Jumps to the track the shared playlist marks as current, which is the player's track
			// when the playlists are the same instance.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int playerTrack = playlist.getCurrentIndex();
					if (playerTrack != -1)
					{
						loadTrack(playerTrack);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			// Rewinding needs the player on this playlist. It seeks to 0, clears the stored
			// progress of the playlist's current item, and resets the seek bar only when the
			// player is on the shown track.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setProgress(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayerOnCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Builds the shared text from the shown episode: with artist "A", album "B" and no
			// date, the title "Ep" becomes "Ep (A, B) " followed by the episode's uri.
			case R.id.share:
				{
					String shareBody = "";
					String subject = getTitle().toString();
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(currentTrack);
						if (audioItem != null)
						{
							String title = audioItem.title;
							String artist = audioItem.artist;
							String album = audioItem.album;
							String date = audioItem.date;
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							// The parenthesised part is added only when at least one of artist,
							// album and date is non-empty; a date that DateParser cannot parse is
							// left out.
							if (hasArtist || hasAlbum || hasDate)
							{
								Date releaseDate;
								title += " (";
								if (hasArtist)
								{
									title += artist;
									if (hasAlbum)
										title += ", " + album;
									if (hasDate)
									{
										releaseDate = DateParser.parse(date);
										if (releaseDate != null)
											title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								else if (hasAlbum)
								{
									title += album;
									if (hasDate)
									{
										releaseDate = DateParser.parse(date);
										if (releaseDate != null)
											title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								else if (hasDate)
								{
									releaseDate = DateParser.parse(date);
									if (releaseDate != null)
										title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
								title += ")";
							}
							title += " ";
							title += audioItem.uri;

							shareBody = title;
							// The subject becomes the full title-and-uri text; without a loaded
							// item it stays the activity title.
							subject = shareBody;
						}
					}

					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					// The text sent is the listening_to string formatted with the subject.
					sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
					startActivity(sharingIntent);
				}
				return true;
			// Stop goes to the player as a STOP intent, and only while the player holds this
			// playlist.
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent intent = new Intent("cloud.torviria.yusufkalo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.preferences:
				Intent podcastPrefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(podcastPrefsIntent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Takes the new intent as the current one and shows its TRACK_INDEX, using the playlist
	 * manager's playlist if it has one.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Makes later getIntent calls, such as those in onStart, see the new extras instead of
			// the original launch intent.
			setIntent(intent);

			// A null result keeps the playlist already held.
			Playlist p = Podcast26030_PlaylistManager.getLoadedPlaylist();
			if (p != null)
			{
				playlist = p;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26030_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Adds items with ids 11 to 19, which onContextItemSelected handles. Which items appear
	 * depends on whether the episode is remote and not cached, and on the player's state for this
	 * track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem contextItem = playlist.getItem(currentTrack);
			// This branch covers a remote episode that is not yet cached, where download, cancel
			// and stream apply.
			if (contextItem != null && contextItem.isRemoteFile() && !cacheService.isCached(getCurrentFileUrl()))
			{
				if (downloadsEnabled && isDownloadable(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				// Cancel appears while the file is queued or downloading, whether or not downloads
				// are enabled.
				if (isQueuedOrDownloading(getCurrentFileUrl()))
				{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the cache status is none of streaming,
				// downloading, downloaded, playing or paused.
				boolean canStream = false;
				String fromUri = getCurrentFileUrl();
				if (cacheService != null)
				{
					CacheItem.Status status = cacheService.getStatus(fromUri);
					canStream = status != CacheItem.Status.STREAMING &&
						status != CacheItem.Status.DOWNLOADING &&
						status != CacheItem.Status.DOWNLOADED &&
						status != CacheItem.Status.PLAYING &&
						status != CacheItem.Status.PAUSED;
				}
				if (canStream)
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				// isPlayerOnCurrentTrack is checked first; it is true only when audioService is
				// non-null, so the calls after it always have a service.
				if (isPlayerOnCurrentTrack() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				if (isPlayerOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// Local or cached episodes. With no player bound, isPlayerOnCurrentTrack is false,
				// the condition short-circuits, and Play is always offered.
				if (audioService == null)
				{
					if (!isPlayerOnCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isPlayerOnCurrentTrack() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
					if (isPlayerOnCurrentTrack() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					if (isPlayerOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete appears whenever the current file is cached, in either branch above.
			if (cacheService.isCached(getCurrentFileUrl()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only when its id is not in the menu yet, so repeated calls for the same id
	 * leave one entry.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResource)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleResource);
		}
	}

	/**
	 * Runs the context menu's actions for ids 11 to 19; any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem contextItem = playlist.getItem(currentTrack);
					if (contextItem != null)
					{
						// Each download-and-play request gets a fresh notification id, and the
						// pending intent built from it is handed to the cache service with
						// autoplay set to true.
						int notificationId = NotificationIds.nextId();
						PendingIntent autoPlayIntent = Podcast26030.createPlayPendingIntent(this, playlist, currentTrack, contextItem.title, notificationId);

						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentFileUrl(), false, true, autoPlayIntent);
						}
						else
						{
							Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("cloud.torviria.yusufkalo.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("cloud.torviria.yusufkalo.extra.AUTOPLAY", true);
							intent.putExtra("cloud.torviria.yusufkalo.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// Same as the options menu's Download: a direct call with autoplay off, or a DOWNLOAD
			// intent when no service is bound.
			case 12:
				// Download
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUrl(), false);
				}
				else
				{
					Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.yusufkalo.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("cloud.torviria.yusufkalo.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUrl());
				return true;
			// Streams regardless of the preferred play mode.
			case 14:
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			// Plays in the preferred mode read in onStart.
			case 15:
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pausing is ignored unless the player is on this exact track.
				if (isPlayerOnCurrentTrack())
					pausePlayback();
				return true;
			case 17: //stop
				if (isPlaylistActive())
				{
					Intent intent = new Intent("cloud.torviria.yusufkalo.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Same steps as the options menu's rewind.
			case 18: // rewind
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem contextItem = playlist.getCurrentItem();
						if (contextItem != null)
							cacheService.setProgress(contextItem.uri, 0);
					}
					if (getSeekBar() != null && isPlayerOnCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19: // delete
				if (cacheService != null)
				{
					cacheService.deleteCached(getCurrentFileUrl());
				}
				else
				{
					Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.yusufkalo.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onBackPressed()
	{
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		ActivityHelper2.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Paints the controls and the header with the toolbar swatch colour and tints the icons and
	 * texts with its text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int bkColor, int textColor)
	{
		// A background of -1 leaves the background colours unchanged; only the tint is applied.
		if (bkColor != -1)
		{
			toolbarColor = bkColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// A textColor of -1 makes applyTintColor derive the tint from the theme instead.
		applyTintColor(textColor);
	}

	/**
	 * Prefers the cache service's status for the file. When that status is NONE, or when no
	 * service is bound, the given fallback is returned, such as PLAYING while the player plays.
	 */
	private CacheItem.Status resolveCacheState(String fromUri, CacheItem.Status fallback)
	{
		CacheItem.Status status = CacheItem.Status.NONE;
		if (cacheService != null)
			status = cacheService.getStatus(fromUri);
		if (status == CacheItem.Status.NONE)
			status = fallback;
		return status;
	}

	/**
	 * Stores the tint, then applies it to the play and pause icons and to the time, status, track
	 * and date texts.
	 */
	private void applyTintColor(int tintColor)
	{
		// -1 means: derive the tint from the toolbar theme
		if (tintColor == -1)
		{
			int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the theme has no toolbar_theme attribute, so the previous
			// tint is kept and reapplied.
			if (resId != 0)
			{
				this.tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, resId));
			}
		}
		else
		{
			this.tintColor = tintColor;
		}

		// SRC_IN replaces the colour of the icon's visible pixels with the tint and keeps their
		// shape.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

		TextView view = (TextView)findViewById(R.id.time_current);
		if (view != null)
			view.setTextColor(this.tintColor);
		view = (TextView)findViewById(R.id.status_text);
		if (view != null)
			view.setTextColor(this.tintColor);
		view = (TextView)findViewById(R.id.time_total);
		if (view != null)
			view.setTextColor(this.tintColor);
		view = (TextView)findViewById(R.id.track_text);
		if (view != null)
			view.setTextColor(this.tintColor);
		view = (TextView)findViewById(R.id.date_text);
		if (view != null)
			view.setTextColor(this.tintColor);
	}

	/**
	 * Looks up the seek bar lazily; onStop clears the field, so the next call finds the view
	 * again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Starts the player so it keeps running on its own. It binds if needed; when already
	 * connected, it redraws the seek bar immediately instead of waiting for onServiceConnected.
	 */
	private void startPlayerService(Intent intent)
	{
		startService(intent);
		if (!playerConnected)
		{
			// Bind to the service
			playerBindRequested = true;
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		else
		{
			refreshSeekBar();
		}
	}

	/**
	 * True only while a player is bound and holds this playlist, on any track.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null &&
				playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * STOPPED and READY show no text; every other status shows its label.
	 */
	private void showCacheState(CacheItem.Status status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (status != CacheItem.Status.STOPPED &&
				status != CacheItem.Status.READY)
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	private void updateCacheStatus(String fromUri)
	{
		if (cacheService != null)
		{
			showCacheState(cacheService.getStatus(fromUri));
		}
	}

	/**
	 * Any status other than queued, downloading, downloaded or playing allows a download,
	 * including NONE, CANCELLED and ERROR; without a cache service nothing is downloadable.
	 */
	private boolean isDownloadable(String fromUri)
	{
		if (cacheService == null)
			return false;
		CacheItem.Status status = cacheService.getStatus(fromUri);
		return status != CacheItem.Status.QUEUED &&
			   status != CacheItem.Status.DOWNLOADING &&
			   status != CacheItem.Status.DOWNLOADED &&
			   status != CacheItem.Status.PLAYING;
	}

	/**
	 * Only the DOWNLOADING status counts here, not QUEUED.
	 */
	private boolean isDownloading(String fromUri)
	{
		if (cacheService == null)
			return false;
		return cacheService.getStatus(fromUri) == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * Either QUEUED or DOWNLOADING counts, so a download waiting its turn can also be cancelled.
	 */
	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (cacheService == null)
			return false;
		CacheItem.Status status = cacheService.getStatus(fromUri);
		return status == CacheItem.Status.QUEUED ||
			   status == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * An empty or null url never matches, even when no episode is loaded and getCurrentFileUrl
	 * returns "".
	 */
	private boolean isCurrentFile(String url)
	{
		return url != null &&
			   url.length() > 0 &&
			   url.equals(getCurrentFileUrl());
	}

	/**
	 * Compares the playlist's own current index with the shown track; the player's trackIndex is
	 * not consulted.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == currentTrack;
	}

	/**
	 * Requires a bound player holding this playlist whose trackIndex equals the shown track; every
	 * other case is false.
	 */
	private boolean isPlayerOnCurrentTrack()
	{
		return audioService != null && playlist != null &&
			   playlist.isSameAs(audioService.getPlaylist()) &&
			   audioService.trackIndex == currentTrack;
	}

	/**
	 * Returns NONE when no cache service is bound.
	 */
	private CacheItem.Status getCacheState(String fromUri)
	{
		return cacheService != null ? cacheService.getStatus(fromUri) : CacheItem.Status.NONE;
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? getSeekBar().getProgress() : 0;
	}

	/**
	 * Returns the shown episode's uri, or "" when no playlist or item is available.
	 */
	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
				return item.uri;
		}
		// The empty string never matches a broadcast's file in isCurrentFile or in the receivers'
		// non-empty checks.
		return "";
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Recomputes goto visibility and rebuilds the menu only when it changes, so frequent player
	 * events don't rebuild the menu each time.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean isVisible = gotoTrackItem.isVisible();
			// Goto shows when a track is shown, the player holds this playlist, and the playlist's
			// current index is a different track.
			boolean shouldBeVisible = audioService != null &&
				currentTrack != -1 &&
				isPlaylistActive() &&
				!isCurrentTrack();

			if (isVisible != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache status, using the same
	 * rules as onPrepareOptionsMenu, except that cancel shows only while DOWNLOADING.
	 */
	private void updateDownloadMenuItems()
	{
		boolean visibilityChanged = false;
		if (cacheService != null && playlist != null)
		{
			String fromUri = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrack);
			// A remote episode that is not cached counts as streamable; download and cancel can
			// only show for such an episode.
			boolean isStreamable = item != null && item.isRemoteFile() && !cacheService.isCached(fromUri);
			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = isStreamable && isDownloadable(fromUri);
				if (isVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = isStreamable && isDownloading(fromUri);
				if (isVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isRemoteFile() && cacheService.isCached(getCurrentFileUrl());
				if (isVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					visibilityChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				visibilityChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				visibilityChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				visibilityChanged = true;
			}
		}

		// The menu is rebuilt only if some item actually changed, so repeated progress broadcasts
		// don't rebuild it each time.
		if (visibilityChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Looks up the download progress bar lazily and hides it with GONE, so it takes up no space.
	 */
	private void hideDownloadProgress()
	{
		// Hide download progress
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Shows the progress saved in the cache service for this file, in milliseconds; a saved 90000
	 * puts the seek bar at 90000 and formats that value as the current time.
	 */
	private void restoreSeekProgress(String fromUri)
	{
		// Restore the saved seek progress, if any
		if (cacheService != null)
		{
			int skipToMillis = cacheService.getProgress(fromUri);
			// Zero or missing progress leaves the seek bar untouched.
			if (skipToMillis > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(skipToMillis);
				setCurrentTime(FormatUtils.formatTime(skipToMillis));
			}
		}
	}

	/**
	 * Draws the seek bar, times and play/pause buttons from the player when it is on the shown
	 * track, and otherwise from the saved progress; it also attaches the drag listener.
	 */
	private void refreshSeekBar()
	{
		// Always looks the view up again instead of using the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			// The live position is only shown when the player holds this playlist and is on this
			// exact track.
			boolean playerActive = playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.trackIndex == currentTrack;

			// Max and progress come from the player in milliseconds. While it plays,
			// progressUpdater is posted after 1000 ms and keeps itself going.
			if (audioService.isPrepared() && playerActive)
			{
				seekBar.setMax(audioService.getDuration());
				int seekTo = audioService.getCurrentPosition();
				if (seekTo > 0)
				{
					seekBar.setProgress(seekTo);

					setCurrentTime(FormatUtils.formatTime(seekTo));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int length = audioService.getDuration();
				String total = "0:00";
				if (length > 0)
				{
					total = FormatUtils.formatTime(length);
				}
				setTotalTime(total);
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;

				if (playlist != null)
					item = playlist.getItem(currentTrack);

				// When the player is elsewhere, the saved progress for this episode is shown, or 0
				// when none is stored.
				if (cacheService != null && item != null)
				{
					int skipToMillis = cacheService.getProgress(item.uri);
					if (skipToMillis > 0)
					{
						seekBar.setProgress(skipToMillis);
						setCurrentTime(FormatUtils.formatTime(skipToMillis));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without a cache service or an item, only the progress is reset; the current
					// time text keeps its value.
					seekBar.setProgress(0);
				}
			}

			// A new listener is set on every refresh and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
				{
					// Only user drags act: the player seeks only if it is on this track, and the
					// position is still shown and saved so a later start resumes there. Nothing
					// happens while no player is bound.
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean playerActive = playlist != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.trackIndex == currentTrack;

							if (playerActive)
							{
								audioService.seekTo(progressValue);
							}
							setCurrentTime(FormatUtils.formatTime(progressValue));
							if (cacheService != null)
								cacheService.setProgress(getCurrentFileUrl(), progressValue);
						}
					}
				}
			});

			// The pause button shows only when the player is playing this exact track.
			boolean playing = audioService.isPlaying() && playerActive;
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Marks the file PAUSED in the cache, then sends a PAUSE intent, but only when the player is
	 * on this playlist and this track.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean playerActive = playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.trackIndex == currentTrack;
			if (playerActive)
			{
				if (cacheService != null)
					cacheService.setStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
				Intent intent = new Intent("cloud.torviria.yusufkalo.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Chooses how to play the shown episode: local and asset files play directly, remote files
	 * play from the cache, stream, or are downloaded first, depending on the cache and the given
	 * mode.
	 */
	private void startPlayback(PlayMode playMode)
	{
		// Nothing happens unless the playlist has an item at currentTrack.
		if (playlist != null && playlist.hasItem(currentTrack))
		{
			// A bound player is given this playlist and marked type 2 before the PLAY intent,
			// which carries only the track index, is sent.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setPlaybackRequested(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
			{
				// Local and asset files play at once, starting from the seek bar position, which
				// is also stored as the file's progress.
				if (item.isLocalFile() || item.isAssetFile())
				{
					Intent intent = new Intent("cloud.torviria.yusufkalo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("cloud.torviria.yusufkalo.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 2);

					int skipToMillis = getSeekPosition();
					intent.putExtra("cloud.torviria.yusufkalo.extra.SEEK_TO", skipToMillis);
					if (cacheService != null)
						cacheService.setProgress(item.uri, skipToMillis);

					showCacheState(CacheItem.Status.PLAYING);

					startPlayerService(intent);
				}
				else if (!item.isLiveStream() && item.isRemoteFile())
				{
					if (cacheService != null)
					{
						// A cached remote file plays like a local one. The status shows STREAMING
						// only if the player is already streaming this same file, otherwise
						// PLAYING.
						if (cacheService.isCached(item.uri))
						{
							Intent intent = new Intent("cloud.torviria.yusufkalo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("cloud.torviria.yusufkalo.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 2);

							int skipToMillis = getSeekPosition();
							intent.putExtra("cloud.torviria.yusufkalo.extra.SEEK_TO", skipToMillis);
							cacheService.setProgress(item.uri, skipToMillis);

							CacheItem.Status status = CacheItem.Status.PLAYING;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								status = CacheItem.Status.STREAMING;
							showCacheState(status);

							startPlayerService(intent);
						}
						else
						{
							// In stream mode an uncached file is played from the network. The
							// status shows PLAYING only when the player already plays this file
							// locally.
							if (playMode == PlayMode.STREAM)
							{
								Intent intent = new Intent("cloud.torviria.yusufkalo.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("cloud.torviria.yusufkalo.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 2);

								int skipToMillis = getSeekPosition();
								intent.putExtra("cloud.torviria.yusufkalo.extra.SEEK_TO", skipToMillis);
								cacheService.setProgress(item.uri, skipToMillis);

								CacheItem.Status status = CacheItem.Status.STREAMING;
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocally())
									status = CacheItem.Status.PLAYING;
								showCacheState(status);

								startPlayerService(intent);
							}
							else
							{
								// Otherwise the episode is downloaded first, and only if its
								// status allows a download and it has a uri; in any other case
								// nothing starts.
								String toUri = item.uri;
								if (isDownloadable(item.uri) && toUri != null && toUri.length() > 0)
								{
									// Without available storage the download is not attempted and
									// a message is shown.
									if (!ConnectionChecker.isStorageAvailable())
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										return;
									}

									int skipToMillis = getSeekPosition();
									cacheService.setProgress(item.uri, skipToMillis);

									// Start caching item
									boolean started = cacheService.download(toUri, true);
									// download is called with true here, where the Download menu
									// item passes false. A false result is reported with a toast,
									// and either way the method returns without sending a PLAY
									// intent.
									if (!started)
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										return;
									}
									return;
								}
							}
						}
					}
					else
					{
						// A remote episode can only be handled through a bound cache service;
						// without one, only this error is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons and points the buttons area at the matching listener,
	 * so a tap there plays when Play shows and pauses when Pause shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPlay = !isPlaying;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(showPlay ? playClickListener : pauseClickListener);
		}
		if (playButton != null)
			playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
		if (pauseButton != null)
			pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
	}

	/**
	 * Plays in the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses, but only when the player is on this exact track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Each tick sets the current time text's visibility from timeBlinkOn and then flips the flag;
	 * nothing happens before that view has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Started when the shown track is paused on the player.
	 */
	private void startTimeBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Stops blinking and leaves the time text visible; with currentTimeText still null, nothing is
	 * done.
	 */
	private void stopTimeBlink()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the seek bar once a second while the player plays. It stops posting itself once
	 * playback stops or pauses, the player unbinds, or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// A paused player still gets one last position update, but the runnable is not posted
			// again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Update the seek bar only if the player is on this track
				boolean playerActive = playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					audioService.trackIndex == currentTrack;

				if (playerActive)
				{
					int seekTo = audioService.getCurrentPosition();
					if (seekTo > 0)
					{
						seekBar.setProgress(seekTo);

						setCurrentTime(FormatUtils.formatTime(seekTo));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Posts itself again only while the player is still playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Shows the episode at the given index: title, position, date, description, cache status and
	 * progress, then refreshes the menus and the player state.
	 */
	private void loadTrack(int trackIndex)
	{
		// An index without an item returns early and leaves currentTrack unchanged, so -1 or an
		// index past the end shows nothing new.
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		currentTrack = trackIndex;

		String title = item.title;
		String description = item.description;
		String date = "";

		// A parseable date is shown relative to now, down to the minute, with abbreviated units;
		// an unparseable date is shown as it is stored.
		if (item.date != null && item.date.length() > 0)
		{
			Date releaseDate = DateParser.parse(item.date);
			Date currentDate = new Date();
			if (releaseDate != null)
				date = DateUtils.getRelativeTimeSpanString(
					releaseDate.getTime(),
					currentDate.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.date;
		}

		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);

		String trackText = "";
		textView = (TextView)findViewById(R.id.track_text);
		{
			if (currentTrack != -1 && playlist != null)
			{
				// The position is 1-based: index 0 in a 12-episode playlist is formatted from 1
				// and 12.
				trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
				if (textView != null)
				{
					textView.setText(trackText);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (textView != null)
			{
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// A missing description is replaced by the no_description text.
		if (description == null)
			description = getString(R.string.no_description);
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null)
			textView.setText(description);

		String artist = "";
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		if (artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// Update item cache status
		updateCacheStatus(item.uri);

		// The byte progress bar stays visible only while this file is downloading.
		if (getCacheState(item.uri) != CacheItem.Status.DOWNLOADING)
			hideDownloadProgress();

		restoreSeekProgress(item.uri);

		// The duration is stored in seconds, but the seek bar counts milliseconds, so 1800 seconds
		// gives a max of 1800000.
		if (item.duration > 0)
		{
			setTotalTime(FormatUtils.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// The menus and buttons depend on currentTrack, which changed above.
		updateGotoTrackItem();
		updateDownloadMenuItems();
		syncWithPlayerState();

		getActivityTitleForAnalytics();

		new StringBuilder("Podcast (").append(ActivityHelper.getParentActivityTitle(this, parentClassIndex)).append(")");
	}

	/**
	 * Mirrors the bound player's current state on the screen, using the same steps as the
	 * STATE_CHANGED receiver; it does nothing while no player is bound.
	 */
	private void syncWithPlayerState()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			// Playing redraws the seek bar and shows the cache status, falling back to PLAYING;
			// Paused blinks the time; Stopped resets the bar; Preparing may show buffering.
			if (state == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				stopTimeBlink();
				showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.Status.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
				showCacheState(CacheItem.Status.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopTimeBlink();
				showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.Status.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopTimeBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null)
					{
						// Don't show buffering if the file is in cache
						boolean showBuffering = item.isRemoteFile() && (cacheService == null || !cacheService.isCached(item.uri));
						if (showBuffering)
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Puts the seek bar back to 0 and shows "0:00", looking the bar up first if needed.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Non-null only between registration in onStart and unregistration in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Receives the player's local broadcasts and updates this screen only when they concern the
	 * shown track of this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("cloud.torviria.yusufkalo.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				String state = intent.getStringExtra("cloud.torviria.yusufkalo.extra.STATE");
				int playerType = intent.getIntExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("cloud.torviria.yusufkalo.extra.CURRENT_ITEM");

				// A broadcast from another player type resets the controls here to stopped.
				if (playerType != 2)
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					return;
				}
				// The controls are reset unless the shown track is the playlist's current one and
				// the broadcast's item is that same item.
				if (playlist == null || item == null || playlist.getCurrentIndex() != currentTrack || !item.isSameAs(playlist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					return;
				}
				// The STATE extra must be the name of a PlaybackState; Enum.valueOf throws for any
				// other string, and for null.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				switch (playbackState)
				{
					case Playing:
						refreshSeekBar();
						stopTimeBlink();
						showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.Status.PLAYING));
						break;
					case Paused:
						startTimeBlink();
						showCacheState(CacheItem.Status.PAUSED);
						break;
					case Stopped:
						resetSeekBar();
						stopTimeBlink();
						showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.Status.STOPPED));
						break;
					case Preparing:
						stopTimeBlink();
						if (playlist != null)
						{
							item = playlist.getItem(currentTrack);
							if (item != null)
							{
								// Don't show buffering if the file is in cache
								boolean showBuffering = item.isRemoteFile() && (cacheService == null || !cacheService.isCached(item.uri));
								if (showBuffering)
									setStatusMessage(getString(R.string.buffering));
							}
						}
						break;
				}
				// Goto visibility is rechecked only when playback starts.
				if (playbackState == AudioService.PlaybackState.Playing)
					updateGotoTrackItem();
			}
			else if ("cloud.torviria.yusufkalo.broadcast.POSITION_CHANGED".equals(intent.getAction()))
			{
				// The reported position, in milliseconds, is shown and saved as the file's
				// progress, but only for the shown file.
				String file = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FILE");
				if (isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("cloud.torviria.yusufkalo.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}
					if (cacheService != null)
						cacheService.setProgress(file, seekPosition);
				}
			}
			else if ("cloud.torviria.yusufkalo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction()))
			{
				// Nothing to update on now-playing text changes
			}
			else if ("cloud.torviria.yusufkalo.broadcast.TRACK_CHANGED".equals(intent.getAction()))
			{
				// TRACK_INDEX defaults to -1, and loadTrack ignores an index that has no item.
				int playerTrack = intent.getIntExtra("cloud.torviria.yusufkalo.extra.TRACK_INDEX", -1);
				// Follows the player onto its new track of this playlist unless it is the one
				// already shown.
				if (playerTrack != currentTrack && isPlaylistActive())
					loadTrack(playerTrack);
			}
			else if ("cloud.torviria.yusufkalo.broadcast.ERROR".equals(intent.getAction()))
			{
				// A player error replaces the status with ERROR only while a player is bound.
				if (audioService != null)
					showCacheState(CacheItem.Status.ERROR);
			}
		}
	}

	/**
	 * Non-null only between registration in onStart and unregistration in onStop.
	 */
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * Reports download progress, cancellation and errors, but only for the shown file's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("cloud.torviria.yusufkalo.FileDownloader.broadcast.PROGRESS".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					long progress = intent.getLongExtra("cloud.torviria.yusufkalo.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("cloud.torviria.yusufkalo.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows bytes of total and the bar counts
					// kilobytes; 2048 KB of 2048 KB hides the bar. With an unknown total of 0,
					// only the bytes so far are shown.
					if (totalSize > 0)
					{
						setStatusMessage(FormatUtils.formatProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));

						int loadedKb = FormatUtils.toKilobytes(progress);
						int totalKb = FormatUtils.toKilobytes(totalSize);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalKb);
							downloadProgress.setProgress(loadedKb);
							downloadProgress.setVisibility(loadedKb < totalKb ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(FormatUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Download and cancel visibility may change as the download advances.
					updateDownloadMenuItems();
				}
			}
			else if ("cloud.torviria.yusufkalo.FileDownloader.broadcast.CANCELLED".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					showCacheState(CacheItem.Status.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("cloud.torviria.yusufkalo.FileDownloader.broadcast.ERROR".equals(intent.getAction()))
			{
				// A non-empty error message is shown as it is; otherwise the generic ERROR label
				// is shown. Either way the progress bar is hidden.
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("cloud.torviria.yusufkalo.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheState(CacheItem.Status.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Non-null only between registration in onStart and unregistration in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Follows the cache service's file loads and per-file changes, and updates the status and
	 * download menu items of the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("cloud.torviria.yusufkalo.AudioCache.broadcast.LOADED".equals(intent.getAction()))
			{
				String filename = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FILENAME");
				if (filename != null)
				{
					// Only a load of the shared cache file or this podcast's cache file affects
					// the download menu items.
					boolean isAudioCacheFile =
						filename.equals("audio_cache.dat") ||
							filename.equals("Podcast26030_cache.dat");
					if (isAudioCacheFile)
					{
						updateDownloadMenuItems();
					}
				}
			}
			else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.DOWNLOADING".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.DOWNLOADED".equals(intent.getAction()) ||
				"cloud.torviria.yusufkalo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intent.getAction()))
			{
				// Finished and already-cached downloads both hide the progress bar and show
				// DOWNLOADED.
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					hideDownloadProgress();
					updateDownloadMenuItems();

					showCacheState(CacheItem.Status.DOWNLOADED);

					if (cacheService != null && playlist != null)
					{
						// Keeps the player's position together with the DOWNLOADED status so
						// playback can resume there. -1 means the player is not on this episode,
						// and only the status is written.
						int playerPosition = -1;
						if (isPlayerOnCurrentTrack())
							playerPosition = audioService.getCurrentPosition();
						// With the player on this episode, its position is saved with the status;
						// otherwise only the status is written.
						if (playerPosition != -1)
							cacheService.setProgressStatus(fromUri, playerPosition, CacheItem.Status.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					}
				}
			}
			else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.DELETED".equals(intent.getAction()))
			{
				// After a delete, the deleted text is shown, a toast appears, and after 4500 ms
				// the live status returns.
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					// Show 'deleted' status for a while
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Then show the current status again
								if (audioService != null)
								{
									// Playing or paused wins over the stored cache status;
									// otherwise the cache service's status for the file is shown.
									if (audioService.isPlaying())
										showCacheState(CacheItem.Status.PLAYING);
									else if (audioService.isPaused())
										showCacheState(CacheItem.Status.PAUSED);
									else
									{
										if (cacheService != null)
											showCacheState(cacheService.getStatus(getCurrentFileUrl()));
									}
								}
								else
								{
									if (cacheService != null)
										showCacheState(cacheService.getStatus(getCurrentFileUrl()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					// The toast is shown immediately, independent of the delayed status restore.
					Toast.makeText(Podcast26030_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.CANCELLED".equals(intent.getAction()))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					showCacheState(CacheItem.Status.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.ERROR".equals(intent.getAction()))
			{
				// Cache errors are handled like downloader errors, but no progress bar is hidden.
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("cloud.torviria.yusufkalo.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheState(CacheItem.Status.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
			{
				// This broadcast names its file in the FILE extra, unlike the other cache
				// broadcasts, which use FROM_URI.
				String fromUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
				{
					String statusStr = intent.getStringExtra("cloud.torviria.yusufkalo.extra.STATUS");
					if (statusStr != null)
					{
						// The STATUS extra must name a CacheItem.Status constant, or valueOf
						// throws; a null extra is skipped above.
						CacheItem.Status status = CacheItem.Status.valueOf(statusStr);
						showCacheState(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}

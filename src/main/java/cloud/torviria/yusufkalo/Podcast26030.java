/*
 * An activity that lists a podcast's episodes and drives playback through a bound audio service
 * and a bound download-cache service. It builds its Playlist in one of two ways: directly from
 * packaged resource arrays in onCreate, or asynchronously through Podcast26030_PlaylistManager,
 * which answers with local broadcasts that replace the playlist, sync it with the audio service
 * and refresh the RecyclerView adapter. onStart binds both services and registers four local
 * receivers, and onStop saves, cancels, unbinds and unregisters them, so every service field may
 * be null outside that window. Per-track context-menu entries are chosen from cache status and
 * playback state, then dispatched by group id. Ringtone actions pass through write-settings and
 * storage-permission prompts that park the request in pendingRequest and pendingTrackIndex.
 */
package cloud.torviria.yusufkalo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast26030 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

	/**
	 * Gates the download and download-and-play entries of the track context menu; being static,
	 * its value is shared by every instance of this activity.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	/**
	 * File name handed to the playlist manager for load, save and expand requests, and also inside
	 * the load PendingIntent carried by every play intent built here.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast26030_playlist.json";
	/**
	 * Merged into the cache service's records on each bind and on each later onStart; a LOADED
	 * broadcast naming this file or "audio_cache.dat" starts a new CacheSyncTask.
	 */
	private static final String CACHE_FILENAME = "Podcast26030_cache.dat";

	/**
	 * The metadata lookup currently feeding the track-info dialog; cancelled by the progress
	 * dialog's cancel listener and by onDestroy, and cleared by showTrackInfo once a result
	 * arrives.
	 */
	MetadataTask infoTask;
	/**
	 * -1 means not resolved yet; onCreate fills it once from ActivityHelper, and it is later
	 * passed to ActivityHelper.getAppName for share text.
	 */
	int accentColor = -1;
	/**
	 * Ringtone request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1
	 * for none. It also serves as the permission request code, so onRequestPermissionsResult can
	 * map it back.
	 */
	private int pendingRequest = -1;
	/**
	 * Track position that belongs to pendingRequest, or -1; both are reset together after each
	 * outcome.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Replaced from PodcastPreferences on every onStart, so the STREAM default lasts only until
	 * the first start.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private Toast toast = null;

	private int titleColor = -536870913;
	private int subtitleColor = -536870913;

	private LocalBroadcastManager localBroadcastManager;

	protected LinearLayoutManager listLayoutManager;
	protected RecyclerView recyclerView;

	/**
	 * The refresh menu item, kept only while needRefresh is true; null before the menu is built or
	 * when the item is removed, in which case startRefreshAnimation just records a pending
	 * request.
	 */
	private MenuItem refreshItem;

	private Playlist playlist;
	private AudioCacheListener cacheProvider;
	private View trackInfoView;
	private boolean configRetained;
	private TextView titleView;
	/**
	 * True when the playlist is loaded, saved and expanded through the playlist manager rather
	 * than built inline from resources; it also decides whether onStop saves and onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; survives recreation through the saved
	 * state.
	 */
	private boolean needRefresh;
	/**
	 * Set when a refresh animation was asked for before the menu existed; saved across recreation
	 * so the new menu can start it.
	 */
	private boolean refreshAnimationPending;

	/**
	 * Last text put in the track title view, kept so it can be restored after recreation.
	 */
	private String statusText;
	/**
	 * Toggled on each progressBlinker tick to alternate the current-time view's visibility.
	 */
	private boolean indicatorVisible = false;

	/**
	 * Stream URI that isNewStreamUri compares against; saved and restored under the key
	 * "LastBad7Html". It is volatile because it can be read from threads other than the main one.
	 */
	volatile String lastStreamUri;

	/**
	 * The sync task started most recently; each bind, and each cache LOADED broadcast, assigns a
	 * new one here, and onStop cancels whichever is stored.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioCacheServiceReceiver cacheReceiver;

	private TextView currentTimeView;

	private boolean shareVisible = false;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int screenRotation = -1;
	/**
	 * Requests that track 0 play once both the playlist and the audio service are ready; onCreate
	 * sets it false.
	 */
	private boolean autoPlayPending;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The system treats PendingIntents that differ only in extras as the same one, so callers pass
	 * a fresh request code to keep each track's intent separate. Without FLAG_UPDATE_CURRENT, an
	 * existing matching PendingIntent is returned with its old extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent intent = Podcast26030.createPlayIntent(context, playlist, index, title);
		// The result is a service PendingIntent, so firing it delivers the PLAY intent to
		// AudioService as a start command; FLAG_IMMUTABLE stops whoever holds it from changing its
		// extras.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Builds an AudioService PLAY intent with the track index, player type 2, the playlist id when
	 * a playlist is given, the manager's action prefix and an optional title. It also nests a
	 * PendingIntent that, when fired, asks the playlist manager to load PLAYLIST_FILENAME, so the
	 * receiver of the PLAY intent has a way to have the list loaded.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("cloud.torviria.yusufkalo.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("cloud.torviria.yusufkalo.extra.TRACK_INDEX", index);
		intent.putExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("cloud.torviria.yusufkalo.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("cloud.torviria.yusufkalo.extra.PLAYLIST_MANAGER_PREFIX", Podcast26030_PlaylistManager.getActionPrefix());
		// A null or empty title is left out rather than sent as an empty extra.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("cloud.torviria.yusufkalo.extra.TITLE", title);
		}
		Intent loadIntent = Podcast26030_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// A fresh request code from NotificationIds.nextId keeps this load PendingIntent from
		// matching one created earlier from an equal intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(context, NotificationIds.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
		intent.putExtra("cloud.torviria.yusufkalo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return intent;
	}

	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Reconciles playlists when the audio service attaches: if the service already holds a
	 * non-empty list that isSameAs this one, the activity adopts the service's object so both
	 * share the current index and state; if the service holds nothing, it is given this activity's
	 * list. A different non-empty list in the service is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;

			// Nothing is reconciled or auto-played until a playlist exists; refreshAdapter handles
			// the auto-play when the playlist arrives after the service.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setUseCache(true);
							TrackListAdapter adapter = (TrackListAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setUseCache(true);
					}
					// The sync runs after the service is known because only then can it mark the
					// playing item as PLAYING, STREAMING or PAUSED.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					// An explicit AutoPlayTrack from the launching intent takes priority over
					// autoPlayPending; both are cleared so playback starts only once per request.
					if (autoPlayTrack >= 0) {
						Podcast26030.this.playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						Podcast26030.this.playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Rebuilds the menu so onPrepareOptionsMenu re-checks the goto-current-track item
			// against the newly bound service.
			Podcast26030.this.supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag drops; audioService keeps its old reference, which is why playTrack
			// rebinds when audioBound is false.
			audioBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The current cache file is set and this activity's own cache file merged in before
			// any status query or sync runs.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile(CACHE_FILENAME);

			// Cache use is switched on only when the service is playing this activity's list.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setUseCache(true);
			}

			// The adapter gets the cache service so each row can show download status and
			// progress.
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheProvider(audioCacheService);
			}

			// A sync starts here as well, so cache records are reconciled even if the audio
			// service binds later or not at all.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The adapter is detached from the cache so rows stop querying a service that is gone.
			cacheProvider = null;
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setCacheProvider(null);
			}
		}
	};
	/**
	 * Each tick sets visibility from the flag's old value and then flips it: starting from false,
	 * the first tick hides the time view and the second shows it.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	private final Handler handler = new Handler();

	/**
	 * Copies the service's playback position into the seek bar and time text, then reschedules
	 * itself one second later only while playing, so it stops on its own after a pause or stop and
	 * must be posted again to resume. A position of -1 still goes to the seek bar, while the text
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {

				int position = audioService.getCurrentPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					// The time view is looked up lazily and cached; onStop leaves this reference
					// in place.
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatTime(position));
					}
				} else {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}

				// postDelayed on the seek bar ties the next tick to that view's message queue.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}

			}
		}
	};
	private SeekBar seekBar;
	private int autoPlayTrack = -1;
	private int toolbarColor;
	/**
	 * State of the track-info dialog (id 2), written by showTrackInfo and by onSaveInstanceState,
	 * restored in onCreate, and read by onPrepareDialog to fill each section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value in saved state counts as a pending
	 * lookup, which makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * True while dialog 2 is meant to be visible; cleared by its OK button and by cancelling it.
	 */
	boolean showingTrackInfo;

	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text: the title, then artist, album and formatted date in parentheses for
	 * those present, then the URI, all passed to the listening_to string. Example: title "Intro",
	 * artist "Ann", album "Show", no date, uri "ep1.mp3" gives "Intro (Ann, Show) ep1.mp3".
	 * Without a title only the URI is used, and without either the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String playingText = "";
		if (item != null) {
			playingText = item.title;
			if (playingText != null && playingText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Parentheses are added only when at least one part exists; the parts follow the
				// order artist, album, date, separated by ", ".
				if (hasArtist || hasAlbum || hasDate) {
					playingText = playingText + " (";
					if (hasArtist) {
						playingText = playingText + artist;
						if (hasAlbum) {
							playingText = playingText + ", " + album;
						}
						if (hasDate) {
							// The date string is parsed by DateParser and formatted with the
							// device locale, showing the date with abbreviated names and no time.
							playingText = playingText + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						playingText = playingText + album;
						if (hasDate) {
							playingText = playingText + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						playingText = playingText + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					playingText = playingText + ")";
				}
				// A space separates the title part from the URI that follows.
				if (playingText.length() > 0) {
					playingText = playingText + " ";
				}
				playingText = playingText + item.uri;
			} else {
				playingText = item.uri;
				if (playingText != null && playingText.length() > 0) {
					playingText = item.uri;
				} else {
					playingText = "";
				}
			}
		}
		return getString(R.string.listening_to, playingText);
	}

	/**
	 * Remembers the request first, so the rationale dialog, the permission result and the
	 * write-settings result can all resume it. Without storage permission it either shows a
	 * rationale whose OK button requests the permission, or requests it directly. With permission
	 * already granted, it maps rtType 1, 2, 3 to ringtone, notification and alarm, sets the tone
	 * at once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int rtType, int index) {
		pendingRequest = rtType;
		pendingTrackIndex = index;
		String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
										ActivityCompat.requestPermissions(Podcast26030.this, permissions, pendingRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The request code is rtType, and onRequestPermissionsResult turns codes 1 to 3
				// back into tone types.
				ActivityCompat.requestPermissions(Podcast26030.this, permissions, rtType);
			}
		} else {
			// Any other rtType sets nothing but still clears the pending state below.
			switch (rtType) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved playlist; maxAge in milliseconds is passed
	 * through as MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.action.LOAD", null, this, Podcast26030_PlaylistManager.class);
		loadIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Posting through handler, which was created on the main thread, keeps the dialog changes on
	 * that thread whatever thread the metadata listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The task and item are cleared at once, so a save taken before the posted work runs no
		// longer counts this lookup as pending.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(3);
					// Stream info is used only when it is non-null and not the shared empty
					// instance; a status of 0 shows the offline string and any other value shows
					// online.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// A non-empty song title from the stream is added below the item title
						// after a blank line.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
						trackInfoShoutcast = (info.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are reset to empty here, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog builds dialog 2 through onCreateDialog the first time, and
					// onPrepareDialog fills its views from the fields set above on every showing.
					showDialog(2);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, saves its enum name under REPEAT_MODE
	 * in the shared preferences named after SoundBoardActivity, and shows the message if one is
	 * given. commit writes synchronously on the calling thread.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("cloud.torviria.yusufkalo.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so rapid taps replace its text instead of queueing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the path the service builds. It is called from CacheSyncTask's background thread.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * True when the URI is non-null and differs from lastStreamUri. A null URI is never new.
	 */
	private boolean isNewStreamUri(String uri) {
		if (uri != null && !uri.equals(this.lastStreamUri)) {
			return true;
		}
		return false;
	}

	/**
	 * Shows a prompt whose OK button opens the system screen for changing system settings, scoped
	 * to this app's package, with request code 50. onActivityResult then re-checks the permission
	 * and resumes the saved ringtone request.
	 */
	private void requestWriteSettings(int rtType, int index) {
		pendingRequest = rtType;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:cloud.torviria.yusufkalo"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	// Takes over the service's current track position when this activity's playlist differs from the
	// service's and the new playlist is the service's list.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The current playlist counts as the same when it is the same object or when all
				// ten compared fields are equal.
				Playlist.checkInitialized();
				Playlist current = this.playlist;
				boolean samePlaylist = true;
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.areEqual(servicePlaylist.title, current.title)
								|| !ObjectUtils.areEqual(servicePlaylist.id, current.id)
								|| !ObjectUtils.areEqual(servicePlaylist.sortOrder, current.sortOrder)
								|| !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.areEqual(servicePlaylist.playOrder, current.playOrder)
								|| !ObjectUtils.areEqual(servicePlaylist.expansionState, current.expansionState)
								|| !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.areEqual(servicePlaylist.timestamp, current.timestamp)
								|| !ObjectUtils.areEqual(servicePlaylist.items, current.items)
								|| !ObjectUtils.areEqual(servicePlaylist.name, current.name)) {
							samePlaylist = false;
						}
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A different list that is not the service's returns here, leaving the
						// service's list, index and state untouched.
						return;
					}
					// The service's own index is kept only when it points at the item the service
					// is playing; otherwise the item is searched for in the new list, first by
					// equals, then by URI. Example: the service plays an item at index 3 of its
					// list, and the new list holds it at index 4, so 4 becomes current.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = -1;
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										currentTrackIndex = i;
										break;
									}
								}
							}
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index that is not valid, such as -1 when nothing matched, leaves the new
					// list's index as it was.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The playback state is copied from the service whenever the service has a
				// playlist, even when the lists compared equal.
				newPlaylist.state = audioService.getState();
			}
			// The service takes the new list in every case that reaches here, including when it
			// had no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is stored in statusText so it survives recreation; the view is looked up lazily,
	 * and playTrack and onStop null it to force a fresh lookup.
	 */
	private void showTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Marks the index current, takes the item through the adapter, gives the service this
	 * playlist, and starts it with its play action and the track index. If the cache holds a saved
	 * position for the URI, that position goes along as SEEK_TO; for example a stored 90000
	 * resumes there, and a negative value means start from the beginning. Without an adapter item
	 * or a service, only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("cloud.torviria.yusufkalo.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0) {
					serviceIntent.putExtra("cloud.torviria.yusufkalo.extra.SEEK_TO", seekPosition);
				}
			}
			// The service is started as well as bound, so playback can continue after onStop
			// unbinds.
			startService(serviceIntent);
			titleView = null;
			// audioService can still be set after a disconnect, so the bound flag, not the field,
			// decides whether to bind again.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index with an item,
	 * not a live stream, and telephony available when the type is a ringtone. Each failing check
	 * shows its own toast. Example: a device with PHONE_TYPE_NONE setting TYPE_RINGTONE gets the
	 * Wi-Fi toast, while TYPE_ALARM goes on to SetRingtoneService, whose result returns as a
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int trackIndex, int toneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(toneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || toneType != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("cloud.torviria.yusufkalo.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("cloud.torviria.yusufkalo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("cloud.torviria.yusufkalo.SetRingtoneService.RINGTONE_TYPE", toneType);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(toneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26030_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared parentHelper with the "material" argument.
		return Podcast26030.parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Builds a config playlist with name, id, order and repeat mode but no items, publishes it
	 * through setLoadedPlaylist, then asks the manager to EXPAND it from four parallel resource
	 * arrays and save the result. The reply is a PLAYLIST_EXPANDED or ERROR broadcast, and either
	 * one stops the animation started here.
	 */
	private void loadPlaylistFromResources() {
		Intent expandIntent = new Intent("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Podcast26030_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast26030/podcast_playlist_0";
		expander.sortOrder = Playlist.SortOrder.MANUAL;
		expander.playOrder = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = "cloud.torviria.yusufkalo.Podcast26030_Episode";
		Playlist configPlaylist = expander.build();
		// The config playlist is published before the service is started.
		Podcast26030_PlaylistManager.setLoadedPlaylist(configPlaylist);
		expandIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26030_track_files);
		expandIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26030_track_titles);
		expandIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26030_track_descriptions);
		expandIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26030_track_types);
		expandIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call; later calls push the current playlist and, when
	 * bound, the cache service. It then restores the saved scroll position and settles any pending
	 * auto-play. Nothing auto-plays until both the playlist and the service exist; the audio
	 * connection covers the case where the service binds later.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					audioCacheService));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache service is not pushed, so the adapter keeps what it had; onStop and
				// the cache disconnect clear it explicitly.
				if (audioCacheService != null) {
					adapter.setCacheProvider(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list.
				// Example: paused on this same list, nothing restarts, so the paused position is
				// kept, yet autoPlayTrack is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					Podcast26030.this.playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					Podcast26030.this.playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private Playlist.PlayOrder getPlaylistOrder() {
		Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.playOrder;
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Scrolls to the row stored under listIndex in this activity's private preferences, defaulting
	 * to row 0; saveListState writes the value.
	 */
	private void restoreScrollPosition() {

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * player state name and current track when a playlist exists. Nothing is saved when there is
	 * no layout manager. It runs in onPause and before a refresh.
	 */
	private void saveListState() {
		if (listLayoutManager != null) {
			int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The guard used by the service broadcast receiver and by prev and next to decide whether
	 * commands go to the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so access is treated as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Only a read-write mount counts here, whereas CacheSyncTask also accepts a read-only mount.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the menu is not built yet, the request is remembered in refreshAnimationPending, and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimationPending = false;
		} else {
			refreshAnimationPending = true;
		}
	}

	/**
	 * The pending flag is cleared even when there is no item, so a later menu build does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimationPending = false;
	}

	/**
	 * Publishes the current playlist through setLoadedPlaylist and asks the manager to SAVE it to
	 * PLAYLIST_FILENAME; the PLAYLIST_SAVED reply triggers nothing.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.action.SAVE", null, this, Podcast26030_PlaylistManager.class);
		saveIntent.putExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast26030_PlaylistManager.setLoadedPlaylist(playlist);
		this.startService(saveIntent);
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this,
				Podcast26030_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX",
				position);
		Podcast26030_PlaylistManager.setLoadedPlaylist(playlist);
		ActivityHelper2.runAfterInterstitial(this, new ActivityStarter(this, intent));
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isCurrentTrack;
				// Remote tracks that are neither local files nor cached get the stream and
				// download choices; every other track gets play-style choices.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
					if (downloadsEnabled) {
						boolean canDownload = false;
						CacheItem.Status status;
						// Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING, and download-and-play is also hidden while STREAMING.
						// Example: a STREAMING track shows only "download".
						if (audioCacheService != null
								&& (status = audioCacheService.getStatus(item.uri)) != CacheItem.Status.QUEUED
								&& status != CacheItem.Status.DOWNLOADING
								&& status != CacheItem.Status.DOWNLOADED
								&& status != CacheItem.Status.PLAYING) {
							canDownload = true;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = audioCacheService != null
							&& audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING;
					if (isDownloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					CacheItem.Status status;
					// Stream is offered unless the track is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING, so a QUEUED track can still be streamed.
					if (audioCacheService != null
							&& (status = audioCacheService.getStatus(item.uri)) != CacheItem.Status.STREAMING
							&& status != CacheItem.Status.DOWNLOADING
							&& status != CacheItem.Status.DOWNLOADED
							&& status != CacheItem.Status.PLAYING) {
						canStream = true;
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// The current track is the one at the current index of the list the service is
					// playing.
					isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// For the current track, rewind needs a playback position above 0; for other
					// tracks it needs saved progress above 0 in the cache.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// In this branch the decision uses the playlist's recorded state rather than
					// asking the service. Play is hidden only for the current track while Playing,
					// pause shows while Playing or Preparing, and stop shows unless Stopped.
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for tracks whose file is in the cache.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingRequest, pendingTrackIndex);
					}
				} else {
					pendingRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("cloud.torviria.yusufkalo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 2);
				this.startService(serviceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is on another list, prev only moves this list's cursor and redraws
			// the rows, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.SkipReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistOrder() == Playlist.PlayOrder.SEQUENTIAL) {
				Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
			// saved and announced by setRepeatMode; with no playlist the cycle starts from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int arrayIndex = item.getItemId();
		if (arrayIndex != -1) {
			handled = true;
			int groupId = item.getGroupId();
			switch (groupId) {
				// Ringtone, notification and alarm run only when their enabled flag is set, and
				// each first checks write-settings access before the storage permission path.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, arrayIndex);
						} else {
							requestWriteSettings(1, arrayIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, arrayIndex);
						} else {
							requestWriteSettings(2, arrayIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, arrayIndex);
						} else {
							requestWriteSettings(3, arrayIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						// The share text comes from buildNowPlayingText, with a listening_to line
						// naming the app as the fallback when that text is empty.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(arrayIndex);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									String appName = ActivityHelper.getAppName(this, accentColor);
									nowPlayingText = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(arrayIndex);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(arrayIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// With the cache service bound, the download starts directly with the
							// play PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY set
							// hands the same PendingIntent to a newly started cache service.
							int requestCode = NotificationIds.nextId();
							PendingIntent playPi = Podcast26030.createPlayPendingIntent(this, playlist, arrayIndex, audioItem.title, requestCode);
							if (playPi != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playPi);
								} else {
									Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("cloud.torviria.yusufkalo.extra.FROM_URI", audioItem.uri);
									intent.putExtra("cloud.torviria.yusufkalo.extra.AUTOPLAY", true);
									intent.putExtra("cloud.torviria.yusufkalo.extra.AUTOPLAY_INTENT", playPi);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(arrayIndex);
						// Plain download skips live streams and local items in the same way as
						// download-and-play, but sets no auto-play.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false);
							} else {
								Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("cloud.torviria.yusufkalo.extra.FROM_URI", audioItem.uri);
								intent.putExtra("cloud.torviria.yusufkalo.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(arrayIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				// Stream and play both go through playTrack, which turns cache use on and lets the
				// service choose between a cached file and the network.
				case 15:
					Podcast26030.this.playTrack(arrayIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the position is the current track of the list
					// the service is playing; other positions are ignored quietly.
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(arrayIndex)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							this.startService(serviceIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(arrayIndex)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							this.startService(serviceIntent);
						}
					}
					break;
				case 18:
					// Rewind seeks the service to 0 and clears saved progress for the current
					// track; for any other track it only clears saved progress, and that needs the
					// cache service. Rows are redrawn so progress indicators update.
					if (audioService != null && playlist != null) {
						boolean adjustSeekPosition = false;
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(arrayIndex)) {
							audioService.playerType = 2;
							audioService.setUseCache(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(arrayIndex), 0);
							}
							adjustSeekPosition = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(arrayIndex), 0);
							adjustSeekPosition = true;
						}
						if (adjustSeekPosition) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete goes straight to a bound cache service, or else starts the service
					// with a DELETE intent; the DELETED broadcast later shows a toast.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(arrayIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.uri);
							} else {
								Intent intent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("cloud.torviria.yusufkalo.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the four receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast26030_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		listLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(listLayoutManager);

		if (accentColor == -1) {
			accentColor = ActivityHelper.getAccentColor(this);
		}

		// Counts the info lookup that was in flight when the previous instance saved its state.
		int pendingInfoLookups = 0;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastStreamUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				pendingInfoLookups = 1;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showTrackTitle(statusText);
			}
			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launcher requested no auto-play track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// With the manager idle, an expandable playlist is loaded from the saved file, while a
		// non-expandable one is built inline from resource arrays. With the manager busy, the
		// activity waits for its broadcast and restarts the refresh animation if an expansion is
		// running.
		if (!Podcast26030_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefresh = true;
				// One day, sent as the playlist's maximum age.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// When track info is showing or was being fetched, a max age of 0 is sent instead
				// of one day.
				if (showingTrackInfo || pendingInfoLookups != 0) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// The inline build needs all four resource arrays to have equal length; otherwise
				// items stay null. Example: 5 files and 4 titles give a playlist with null items,
				// while the timestamp and COMPLETED state are still set.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast26030/podcast_playlist_0";
				expander.state = Playlist.PlaylistExpander.ExpanderState.IN_PROGRESS;
				Resources resource = this.getResources();
				String[] trackFiles = resource.getStringArray(R.array.Podcast26030_track_files);
				String[] trackTitles = resource.getStringArray(R.array.Podcast26030_track_titles);
				String[] trackDescriptions = resource.getStringArray(R.array.Podcast26030_track_descriptions);
				String[] trackTypes = resource.getStringArray(R.array.Podcast26030_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.ExpanderState.IN_PROGRESS;
				fill: {
					if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null &&
							trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length &&
							trackFiles.length == trackTypes.length) {
						expander.items = new ArrayList<AudioItem>(trackFiles.length);
						for (int i = 0, count = trackFiles.length; i < count; i++) {
							// A CANCELLED expander leaves the labelled block and skips setting the
							// timestamp and the COMPLETED state.
							if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
								break fill;
							}

							String trackFile = trackFiles[i];
							// valueOf throws IllegalArgumentException for a type string that
							// matches no AudioType constant.
							AudioItem.AudioType audioType = AudioItem.AudioType.valueOf(trackTypes[i]);
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.uri = trackFile;
							builder.title = trackTitles[i];
							builder.description = trackDescriptions[i];
							builder.type = audioType;
							AudioItem item = builder.build();
							expander.items.add(item);
						}
					}

					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.ExpanderState.COMPLETED;
				}

				expander.sortOrder = Playlist.SortOrder.MANUAL;
				expander.playOrder = getPlaylistOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = "cloud.torviria.yusufkalo.Podcast26030_Episode";
				playlist = expander.build();
				// The adapter is filled right away because no manager broadcast follows an inline
				// build.
				refreshAdapter();
			}
		} else {
			// On a fresh start during a running manager job, expandability is computed again;
			// after recreation the saved values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}
			if (Podcast26030_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHelper2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						// Cancelling during a running lookup stops the task and removes the
						// dialog, so the next showDialog(3) builds a fresh one; with no task
						// running, trackInfoItem is left as it was.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ActivityHelper2.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops any metadata lookup so its listener does not post dialog work after the activity
		// is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode mode;
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					// Jumping needs the service to be playing this list and a current index;
					// otherwise a no-current-track toast is shown and the item still counts as
					// handled.
					if (samePlaylist && trackIndex != -1) {
						intent = new Intent(this,
								Podcast26030_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX",
								trackIndex);
						Podcast26030_PlaylistManager.setLoadedPlaylist(playlist);
						this.startActivity(intent);
						handled = true;
					}
				}
				if (!handled) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshAdapter can restore it after the
				// expansion broadcast arrives.
				saveListState();
				loadPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.share:
				String extraText = "";
				// When the service is active, the share text uses its now-playing text, unless
				// that text is empty or equals the no_track string, followed by the current URI;
				// otherwise the playlist's current item is described.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						extraText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (extraText.length() > 0) {
							extraText = extraText + " ";
						}
						extraText = extraText + currentItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					extraText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (extraText.length() == 0) {
					String appName = ActivityHelper.getAppName(this, accentColor);
					extraText = getString(R.string.listening_to, appName);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, extraText);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				Playlist.PlayOrder orderOff = Playlist.PlayOrder.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				Playlist.PlayOrder orderOn = Playlist.PlayOrder.SHUFFLE;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(serviceIntent);
				}
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		// configRetained is reset here and set again by onRetainCustomNonConfigurationInstance
		// during a configuration change.
		super.onPause();
		saveListState();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View headingView;
				View lineView;
				TextView textView;
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText = trackInfoTitle;
					if (titleText == null || titleText.length() <= 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					titleView.setText(titleText);
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(TextView.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(TextView.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(TextView.VISIBLE);
					}
				} else {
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
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(TextView.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(TextView.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(TextView.VISIBLE);
					}
				} else {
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
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(TextView.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(TextView.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(TextView.VISIBLE);
					}
				} else {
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
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(TextView.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(TextView.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(TextView.VISIBLE);
					}
				} else {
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
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(TextView.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(TextView.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(TextView.VISIBLE);
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// ScrollView limits scrollTo to its content size, so scrolling before
							// layout would not reach the saved offset.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if (id == 3) {
			final AudioItem requestedItem = trackInfoItem;
			if (requestedItem == null) {
				if (handler != null) {
					// Removal is posted so it runs after showDialog has finished showing the
					// dialog.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			} else {
				if (requestedItem.type.isLiveStream()) {
					// A live stream is queried only when its URI differs from lastStreamUri. Otherwise
					// the dialog opens with empty stream info.
					if (isNewStreamUri(requestedItem.uri)) {
						trackInfoItem = requestedItem;
						MetadataTask.Listener listener = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(ShoutcastInfo info) {
								showTrackInfo(requestedItem, info);
							}
						};
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
						infoTask = task;
						task.execute(requestedItem.uri);
					} else {
						showTrackInfo(requestedItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = requestedItem;
					MetadataTask.Listener listener = new MetadataTask.Listener() {
						@Override
						public void onMetadataLoaded(ShoutcastInfo info) {
							showTrackInfo(requestedItem, info);
						}
					};
					if (requestedItem.isAssetFile()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							String sourceUrl = requestedItem.uri;
							String assetPath = playlist.folder;
							// The asset path joins the playlist folder and the item URI: folder
							// "podcast" with "ep1.mp3" gives "podcast/ep1.mp3", and an empty
							// folder gives just "ep1.mp3".
							if (assetPath == null || "".equals(assetPath)) {
								assetPath = sourceUrl;
							} else {
								assetPath = assetPath + "/" + sourceUrl;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							task.execute(fd);
						} catch (IOException e) {
							// When the asset cannot be opened, the info dialog still opens,
							// without stream details.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(requestedItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						infoTask = task;
						task.execute(requestedItem.uri);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (samePlaylist && trackIndex != -1) {
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		LoadStatus status;
		super.onRestart();
		if (playlistExpandable) {
			ActivityHelper2.onActivityRestart();
			status = Podcast26030_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastStreamUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The requested flag prevents a second bind while the first connection is still pending.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent serviceIntent = new Intent("cloud.torviria.yusufkalo.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("cloud.torviria.yusufkalo.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds;
			// BIND_ADJUST_WITH_ACTIVITY lets the system weigh the service's importance by this
			// activity's visibility.
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile(CACHE_FILENAME);
		}
		// Each receiver is created only when its field is null, and onStop nulls it after
		// unregistering, so each one is registered once per start.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.yusufkalo.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.yusufkalo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.yusufkalo.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.yusufkalo.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.yusufkalo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("cloud.torviria.yusufkalo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Podcast26030_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			// cancel(true) interrupts the background thread, and the task's loops also stop on
			// isCancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheProvider(null);
		}

		AudioCacheService.requestSave(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// A swatch of -1 leaves toolbarColor unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.yusufkalo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			} else if ("cloud.torviria.yusufkalo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies results from the playlist manager. A loaded or expanded playlist replaces the field,
	 * gets repeat OFF and the current play order, is synced with the service and shown. A missing
	 * saved playlist falls back to expanding from resources. An expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured against the old playlist before it is replaced: the service counts as
				// playing this list when it has none or when its list matches the old one.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder order = Podcast26030.this.getPlaylistOrder();
				// This local shadows the field, so the field is written through Podcast26030.this.
				Playlist playlist = Podcast26030_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Podcast26030.this.playlist = playlist;
					Podcast26030.this.playlist.repeatMode = mode;
					Podcast26030.this.playlist.playOrder = order;
					Podcast26030.this.syncWithServicePlaylist(Podcast26030.this.playlist);
					Podcast26030.this.refreshAdapter();
					// Only a loaded list is saved straight away, storing the repeat mode and order
					// forced above.
					Podcast26030.this.savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(Podcast26030.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so it is rebuilt from the resource arrays, which leads to a
				// PLAYLIST_EXPANDED broadcast.
				Podcast26030.this.loadPlaylistFromResources();
			} else if ("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlayOrder order = Podcast26030.this.getPlaylistOrder();
				Playlist playlist = Podcast26030_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Podcast26030.this.playlist = playlist;
					Podcast26030.this.playlist.repeatMode = mode;
					Podcast26030.this.playlist.playOrder = order;
					Podcast26030.this.syncWithServicePlaylist(Podcast26030.this.playlist);
					Podcast26030.this.refreshAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(Podcast26030.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The animation stops even when the manager returned no playlist.
				Podcast26030.this.stopRefreshAnimation();
			} else if ("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("cloud.torviria.yusufkalo.Podcast26030.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("cloud.torviria.yusufkalo.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that matches no
					// LoadStatus constant.
					LoadStatus loadStatus = LoadStatus.valueOf(status);
					switch (loadStatus) {
						case ERROR_EXPANDING:
							Podcast26030.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reacts only while the service is playing this list. A state change redraws the rows, a
	 * position change updates the seek bar and time text, and an error message goes through
	 * showTrackTitle, so statusText keeps it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("cloud.torviria.yusufkalo.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("cloud.torviria.yusufkalo.extra.STATE");
				intent.getIntExtra("cloud.torviria.yusufkalo.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("cloud.torviria.yusufkalo.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null after onStop, and then position updates are skipped.
				if (seekBar != null) {
					int position = intent.getIntExtra("cloud.torviria.yusufkalo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatTime(position));
					}
				}
			} else if ("cloud.torviria.yusufkalo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("cloud.torviria.yusufkalo.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("cloud.torviria.yusufkalo.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("cloud.torviria.yusufkalo.extra.ERROR_MESSAGE");
				if (message != null) {
					showTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles each track's cache record with storage and with the player, off the main thread.
	 * It reads playlist directly and keeps its own references to the services, since onStop
	 * cancels it and clears the service fields while it may still run. The loops stop early once
	 * it is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updated = false;
			Playlist currentPlaylist = playlist;
			// onStop may clear the service fields while the loops run, so they are read once here.
			AudioCacheService audioCacheService = Podcast26030.this.audioCacheService;
			AudioService audioService = Podcast26030.this.audioService;
			if (currentPlaylist != null && audioCacheService != null) {
				boolean externalStorageAvailable = false;
				// A read-only mount counts as available here, because existing cached files can
				// still be checked.
				String externalStorageState = Environment.getExternalStorageState();
				if ((Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))) {
					externalStorageAvailable = true;
				}
				// Connectivity is used only to decide whether QUEUED items start downloading.
				boolean online = ConnectionChecker.isOnline();
				if (audioService != null) {
					// When the service plays another list, the empty item is used, so no track
					// here counts as playing.
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem playingItem = isThisPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							String filename = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (audioCacheService.hasCached(filename)) {
								CacheItem cacheItem = audioCacheService.getItem(filename);
								// A retained entry whose file is gone, or unreadable because
								// storage is unavailable, loses its retained flag. A non-retained
								// DOWNLOADED entry becomes retained if its file exists, or is
								// reset to NONE. Example: a DOWNLOADED entry whose file was
								// deleted becomes NONE and its row is redrawn.
								if (cacheItem.retained) {
									if (!(externalStorageAvailable && cachedFileExists(cacheItem.filename))) {
										audioCacheService.setRetained(filename, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (externalStorageAvailable && cachedFileExists(cacheItem.filename)) {
										audioCacheService.setRetained(filename, true);
									} else {
										audioCacheService.setStatus(filename, CacheItem.Status.NONE);
									}
									updated = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued remote non-live items start downloading only when online;
								// live streams stay queued.
								if (online && status == CacheItem.Status.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) && (!isThisPlaylist || !isPlayingItem)) {
									audioCacheService.setStatus(filename, CacheItem.Status.STOPPED);
									updated = true;
								}
							}
							// The playing item's status comes from the live service (STREAMING,
							// PLAYING or PAUSED), even when it has no cache record.
							if (isThisPlaylist && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(filename, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setStatus(filename, CacheItem.Status.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(filename, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}

				} else {
					// Without an audio service only the file checks run, and no status is taken
					// from playback.
					int trackCount = playlist.size();
					for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							String filename = item.uri;
							if (audioCacheService.hasCached(filename)) {
								CacheItem cacheItem = audioCacheService.getItem(filename);
								if (cacheItem.retained) {
									if (!(externalStorageAvailable && cachedFileExists(cacheItem.filename))) {
										audioCacheService.setRetained(filename, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (externalStorageAvailable && cachedFileExists(cacheItem.filename)) {
										audioCacheService.setRetained(filename, true);
									} else {
										audioCacheService.setStatus(filename, CacheItem.Status.NONE);
									}
									updated = true;
								}
							}
						}
					}

				}
			}
			// True when any record changed, which tells onPostExecute to redraw.
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn on the main thread only when something changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Keeps the list in step with the cache service. Status changes redraw the rows, a deleted
	 * file from this playlist shows a toast, a loaded cache file for this activity starts a fresh
	 * sync and redraws, and errors with a message are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileUri = null;
			if ("cloud.torviria.yusufkalo.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"cloud.torviria.yusufkalo.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				fileUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && playlist != null) {
					playlist.indexOf(fileUri);
				}
			} else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.DELETED".equals(action)) {
				fileUri = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && playlist != null) {
					int trackIndex = playlist.indexOf(fileUri);
					// The toast appears only when the deleted URI belongs to this activity's
					// playlist.
					if (trackIndex != -1) {
						Toast.makeText(Podcast26030.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("cloud.torviria.yusufkalo.extra.FILENAME");
				// Only the shared cache file and this activity's own file trigger a sync; loads of
				// other files are ignored.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals(CACHE_FILENAME))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("cloud.torviria.yusufkalo.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("cloud.torviria.yusufkalo.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast26030.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}

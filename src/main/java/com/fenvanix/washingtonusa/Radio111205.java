/*
 * Runs a radio playlist screen: a list of tracks backed by a Playlist, with play, pause and stop
 * controls driven through a bound AudioService. When the resource arrays mark the playlist as
 * expandable, Radio111205_PlaylistManager loads or expands it in the background and its broadcasts
 * replace the playlist field; otherwise the list is built at once from those arrays. onStart binds
 * the service and registers three local receivers, and onStop undoes both, so service calls here
 * must cope with audioService being null. Context-menu and options actions send service intents,
 * request write-settings and storage permission before setting a track as a ringtone, or fetch
 * track info in a background task that ends by showing dialog 2. Shuffle and repeat choices are
 * kept in shared preferences and reapplied to each loaded playlist.
 */
package com.fenvanix.washingtonusa;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvanix.washingtonusa.Playlist.RepeatMode;
import com.fenvanix.washingtonusa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio111205 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Bundle and preference keys: LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are written to
	 * getPreferences by savePlaybackState, and the rest go into the instance-state bundle in
	 * onSaveInstanceState and are read back in onCreate.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance of this activity; in this class only
	 * isParentReachable reads it.
	 */
	private static AndromoActivity.ActivityHelper sharedActivityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Milliseconds between progressUpdater runs while the service plays, so the position text and
	 * seek bar move once per second.
	 */
	private static final int REFRESH_PROGRESS_INTERVAL = 1000;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheService is assigned only by cacheServiceConnection; each use checks it for null,
	 * and most actions then fall back to starting AudioCacheService with an explicit intent
	 * instead.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;

	private String statusText;

	/**
	 * -1 means the accent colour has not been read yet; onCreate fills it from AppInfo, and it is
	 * passed to AppInfo.getAppName when share text falls back to the app name.
	 */
	@SuppressWarnings("UnusedDeclaration")
	int accentColor = -1;
	/**
	 * pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
	 * pendingPermissionCode the playlist index, kept across the permission dialog and the system
	 * settings screen; -1 in both means no request is pending, and every outcome path resets them
	 * to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playbackSource = PlaybackMode.STREAM;
	private Toast toast = null;

	/**
	 * Overwritten by applyThemeColors, which onCreate calls, before any control is tinted.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBindRequested is set as soon as bindService is called and serviceBound only when the
	 * connection arrives; onStop unbinds when either is set, so a bind still in flight is released
	 * too, and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries both when the context
	 * menu is built and when one of its entries is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareVisible = true;
	/**
	 * Flipped on each blinker tick so the time view alternates between visible and invisible while
	 * playback is paused.
	 */
	private boolean progressToggle = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that owns the views; task
	 * callbacks use it to show and remove dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	// track info dialog state
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description in dialog 2; onSaveInstanceState reads it from the live
	 * scroll view and onPrepareDialog restores it after layout.
	 */
	@SuppressWarnings("UnusedDeclaration")
	int trackInfoScrollY;
	/**
	 * Text shown by dialog 2; a null or empty field hides its heading, divider line and text in
	 * onPrepareDialog, while an empty title shows the track_has_no_title string instead.
	 */
	String trackInfoTitle;
	@SuppressWarnings("UnusedDeclaration")
	String trackInfoAlbum;
	@SuppressWarnings("UnusedDeclaration")
	String trackInfoArtist;
	@SuppressWarnings("UnusedDeclaration")
	String trackInfoYear;
	@SuppressWarnings("UnusedDeclaration")
	String trackInfoShoutcast;
	@SuppressWarnings("UnusedDeclaration")
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; it is saved in the bundle, and when onCreate restores it
	 * the playlist reload is forced to maxAge 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup; cancelling dialog 3 cancels it, and onDestroy cancels it as well.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URL whose status lookup gave no stats; isNewUrl returns false for it, so dialog 3
	 * then shows empty stats at once instead of asking the stream again.
	 */
	volatile String lastCheckedUrl;

	/**
	 * True when the resource arrays say the playlist can be expanded; it sends loading and saving
	 * through the manager service and is kept in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch not opened from a notification; consumed by refreshList or
	 * onServiceConnected, whichever first has both a playlist and a service, to start track 0 when
	 * the service is stopped or paused on another playlist.
	 */
	private boolean autoPlayPending;

	/**
	 * Dispatches on the menu group ID while the item ID carries the playlist index. Groups 1 to 3
	 * set a ringtone, notification or alarm sound, 4 shares, 6 opens track info, and 11 to 19
	 * drive downloads, cache deletion, playback and progress reset. A branch that cannot act
	 * breaks out and still returns true; only item ID -1 and unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 1: {
				// When the flag is off, control falls to the break below and the item is reported
				// as handled without any action.
				if (ringtoneEnabled) {
					// Without write-settings access the kind and index are parked in the pending
					// fields and the user is sent to the system screen first; onActivityResult
					// resumes with requestStorageAndSetAudio once access is granted.
					if (canWriteSettings()) {
						requestStorageAndSetAudio(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
			}
			break;

			case 2: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAudio(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
			}
			break;

			case 3: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAudio(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
			}
			break;

			case 4: {
				if (shareEnabled) {
					Playlist playlist = this.playlist;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// describeTrack returns an empty string when the item has neither
							// title nor URL, which selects the app-name fallback below.
							String text = describeTrack(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// intent stays null when the playlist or item could not be read; a toast was
					// already shown, and the method falls through to return true.
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
			}
			break;

			// Cancels an in-progress download of this track's URI; nothing happens without a bound
			// cache service.
			case 13: {
				Playlist playlist = this.playlist;
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			}
			break;

			// Download followed by auto-play, only for downloadable items that are not live
			// streams. A PLAY intent for this track, carrying player type 3, the playlist ID, the
			// manager's action prefix and a PendingIntent that reloads the saved playlist file, is
			// wrapped in a PendingIntent and handed to the cache download as its auto-play intent.
			case 11: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each call takes a fresh request code because PLAY intents for different
						// tracks differ only in extras; with flags 0, PendingIntent.getService
						// would otherwise return the earlier PendingIntent and keep its old track
						// index.
						int requestCode = RequestCodes.next();
						@SuppressWarnings("UnnecessaryLocalVariable") Playlist autoPlayPlaylist = playlist;
						AudioItem autoPlayItem = audioItem;
						int autoPlayTrack = itemId;
						PendingIntent autoPlayIntent = null;

						Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", autoPlayTrack);
						intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
						if (autoPlayPlaylist != null) {
							intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", autoPlayPlaylist.id);
						}
						intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111205_PlaylistManager.getActionPrefix());
						String title = autoPlayItem.title;
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Radio111205_PlaylistManager.createLoadIntent(this, "Radio111205_playlist.json");
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
						intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
						autoPlayIntent =
								PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlayIntent != null) {
							// Without a bound cache service, the same download is requested by
							// starting AudioCacheService with FROM_URI, AUTOPLAY and the auto-play
							// intent as extras.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			break;

			// Plain download with AUTOPLAY false, again limited to downloadable items that are not
			// live streams.
			case 12: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
			}
			break;

			// Deletes the cached copy of the track, directly through the bound service or by a
			// DELETE intent.
			case 19: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
			}
			break;

			// Both groups start the chosen track and always report the item as handled.
			case 14:
			case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;

			// Resets the stored play position of the track to 0. If the track is the service's
			// current one on the same playlist, playback is stopped first with auto-start off; the
			// list is redrawn only when something changed and an adapter exists.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean updateIt = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						updateIt = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						updateIt = true;
					}
					if (updateIt) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			// Pause applies only to the service's current track on this same playlist; any other
			// index does nothing.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

			// Stop, under the same rule as pause: only the current track of the playlist the
			// service is playing.
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

			// Keeps the item in pendingTrackItem and shows progress dialog 3; onPrepareDialog
			// starts the actual lookup from that field.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
			}
			return true;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Wires the controls, restores dialog and refresh state, decides whether auto-play applies,
	 * then either asks the manager service to load the expandable playlist or builds the fixed
	 * playlist immediately.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio111205_activity_title);

		ViewStub s = findViewById(R.id.music_controls);
		if (s != null) {
			s.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps its own layout ID instead of being given a
			// new one.
			s.setInflatedId(View.NO_ID);
			View v = s.inflate();
			if (v == null) {
				s.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// True when a track info dialog was showing or a lookup was pending before recreation; it
		// forces maxAge to 0 further down.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			gettingTrackInfo = showingTrackInfo;
			lastCheckedUrl = savedInstanceState.getString(LAST_7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			// track info dialog state
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Spinner, refresh-item and expandability flags come back from the bundle so the menu
			// is rebuilt the same way after recreation.
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start at launch, or -1 when the launching intent has no
			// AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play applies only to a fresh launch not opened from a notification; after
		// recreation or from a notification, any AutoPlayTrack extra is dropped.
		if (savedInstanceState == null && !fromNotification) {
			autoPlayPending = true;
		} else {
			autoPlayTrack = -1;
		}

		// start with built-in list, then expand
		if (!Radio111205_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111205_track_types,
					R.array.Radio111205_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, sent to the manager as the
				// maximum age of the saved playlist file; when track info was involved, 0 is sent
				// instead.
				long maxAge = 1000 * 60 * 60 * 24L; // one day
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable case: the playlist is built straight from the four resource
				// arrays, with automatic source, the stored shuffle order, repeat off and the
				// class name as ID, and refreshList attaches it to the list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio111205/radio_playlist_482854_504518_111205";
				Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Radio111205_track_files,
						R.array.Radio111205_track_titles,
						R.array.Radio111205_track_descriptions,
						R.array.Radio111205_track_types);
				configured.source = Playlist.PlaylistSource.AUTOMATIC;
				configured.shuffleMode = getPlaylistOrder();
				configured.repeatMode = RepeatMode.OFF;
				configured.id = getClass().getName();
				playlist = configured.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111205_track_types,
						R.array.Radio111205_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio111205_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the text colour of the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info view, and its OK button or cancel clears showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup and
	 * removes the dialog, so the next request builds a new one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
				// reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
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
			}

			case 3: {
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return d;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is captured only while needRefreshAction is set; a spinner requested before
	 * the menu existed, recorded in progressWhenReady, is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ll);
	}

	/**
	 * Cancels the lookup and stops the blinker so neither touches the activity after it is gone.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and then asks the manager to expand the playlist. Share
	 * prefers the service's now-playing text and URI; with "X" playing and shareable URI "u" the
	 * text is listening_to("X") followed by " u". Otherwise the current playlist item is
	 * described, and as a last resort the app name is used.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.share) {
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				// A now-playing text equal to the no_track string is ignored, so the share never
				// says the listener is hearing no track.
				if (title != null && title.length() > 0 && !(title.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.repeat_mode_all) {
			// Repeat choices are only honoured while a playlist exists; otherwise the item falls
			// through to the superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled) {
			result = super.onOptionsItemSelected(item);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Saves the first visible row and playlist state on every pause, so refreshList can scroll
	 * back to it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills the views from the trackInfo fields. For dialog 3, starts the lookup
	 * chosen by the item: stream stats for live streams whose URL is new, an asset file task for
	 * bundled files, and a remote task for other URLs; results arrive through the callback
	 * classes, which are given this activity and the item.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle:
							getString(R.string.track_has_no_title));
				}
				boolean hasText;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = trackInfoView.findViewById(R.id.artist_text);
				hasText = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				if (hasText) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				hasText = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				if (hasText) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				hasText = (trackInfoYear != null && trackInfoYear.length() > 0);
				if (hasText) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				hasText = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				if (hasText) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				hasText = (trackInfoDescription != null && trackInfoDescription.length() > 0);
				if (hasText) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out and
						// the scroll view knows its content height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// A live stream whose URL already returned nothing is not asked again; the dialog
				// opens at once with empty stats.
				if (audioItem.type.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						pendingTrackItem = audioItem;
						StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
							@Override
							public void onResult(ShoutcastStats stats) {
								// remember a stream whose status page gave nothing, so it is not asked again
								if (stats == null || stats == ShoutcastStats.empty()) {
									lastCheckedUrl = audioItem.uri;
								}
								showTrackInfo(audioItem, stats);
							}
							@Override public void onError(String url, int errorCode) {}
						};
						// The running task is stored in trackInfoTask so cancelling dialog 3 or
						// destroying the activity can stop it.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoStreamCallback(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					} else {
						ShoutcastStats stats = ShoutcastStats.empty();
						showTrackInfo(audioItem, stats);
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							final String title = info == null ? "" : info.title, album = info == null ? "" : info.album, artist = info == null ? "" : info.artist, year = info == null ? "" : info.year;
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset paths are resolved against the playlist folder, or the fixed folder
					// when there is no playlist: folder "f" and URI "a.mp3" give "f/a.mp3", and an
					// empty folder leaves the URI unchanged.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoFileCallback(this, audioItem));
						trackInfoTask = assetInfoTask;
						try {
							final String url;
							String folder = playlist != null ? playlist.folder : "Radio111205/radio_playlist_482854_504518_111205";
							url = audioItem.uri;
							final String fullUrl;
							if (folder != null && !"".equals(folder)) {
								fullUrl = folder + "/" + url;
							} else {
								fullUrl = url;
							}

							AssetFileDescriptor assetFileDescriptor;
							assetFileDescriptor = getAssets().openFd(fullUrl);
							// noinspection unchecked
							assetInfoTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, ShoutcastStats.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoFileCallback(this, audioItem));
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item there is nothing to fetch; removal is posted rather than
				// called directly so it runs after the dialog has finished showing.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound kinds passed to requestPermissions, so a grant sets the
	 * pending track as ringtone, notification or alarm sound. Both pending fields are cleared
	 * afterwards whether or not permission was granted, and for any other code as well.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * On return from the stopped state an expandable playlist is refreshed from the manager's
	 * stored status: EXPANDED triggers a new expansion, and SAVED reloads the saved file with a
	 * one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status =
					Radio111205_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24L; // one day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set when the activity is being recreated with retained state and cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read from the live view only while dialog 2 is showing; every
	 * other track info field is written whether or not a dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		AudioItem audioItem = pendingTrackItem;
		if (audioItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, audioItem);
		}
		outState.putString(LAST_7_HTML, lastCheckedUrl);

		// track info dialog state
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service once, registers the audio, ringtone and playlist-manager receivers
	 * if they are not already registered, then refreshes the controls from whatever the service
	 * already holds.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlaybackMode(this);

		// The START intent carries player type 3; BIND_AUTO_CREATE creates the service if it is
		// not running.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver field is null exactly when its receiver is unregistered, which onStop
		// restores, so registration never happens twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Releases what onStart acquired: cancels the cache sync, unbinds the service, unregisters the
	 * three receivers and stops progress updates and the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// The playlist is handed to the manager for saving unless a load or expansion is running.
			if (!Radio111205_PlaylistManager.isLoading(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// progressUpdater may be queued on either the time view or the seek bar, so it is removed
		// from both.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// With trackTitleView cleared, the refreshPlaybackUi call in the next onStart rewrites the
		// now-playing title, since it only sets the title while this view is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshIndicator();
	}

	/**
	 * A primaryColor of -1 leaves the control bar background unchanged; secondaryColor becomes the
	 * tint of the controls, with -1 falling back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts the current index, or 0 without a
	 * playlist. Previous and next go to the service when it plays this playlist, and otherwise
	 * only move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF to ONE_TRACK
	 * to ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
					intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode mode = getPlaylistOrder();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Builds the per-track menu with the action as group ID and the track index as item ID,
	 * matching the dispatch in onContextItemSelected; nothing is added for an invalid index, and
	 * the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative indexes are ignored, so only real rows start playback.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111205_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen; if access is now granted the
	 * parked kind and index resume the storage step, otherwise they are discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
					requestStorageAndSetAudio(pendingRequestCode, pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M there is no runtime check for writing system settings, so access is
	 * assumed.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * A null TelephonyManager counts as telephony; only a phone type of PHONE_TYPE_NONE makes this
	 * false.
	 */
	@SuppressWarnings({"deprecation", "MissingPermission"})
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the
	 * cache path the service gives for it.
	 */
	private boolean isCachedFilePresent(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getCachePath(filePath)).exists();
	}

	/**
	 * Reconciles cache records with files on disk and with the service's playback state in the
	 * background, returning TRUE when any record changed so onPostExecute redraws the list. It
	 * reads everything through owner, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio111205 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object arg) {
			Boolean result = (Boolean)arg;
			if (!isCancelled() && result && owner.recyclerView != null) {
				// A cached file might have been deleted. Refresh the list.
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = owner.playlist;
			boolean result = false;
			// Storage availability and download permission are read once before the loop and
			// applied to every track.
			if (playlist != null && owner.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean isOnline = NetworkUtils.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean matched = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentTrack =
							(matched)?
									owner.audioService.getCurrentItem():
									AudioItem.empty();

					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) continue;
						final String url = audioItem.uri;

						boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

						if (owner.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
							// A record marked downloaded whose file is absent, or whose storage is
							// unavailable, loses the flag; a DOWNLOADED state without the flag
							// gains it when the file exists and otherwise drops to NONE.
							if (cacheItem.downloaded) {
								if (!(storageAvailable && owner.isCachedFilePresent(cacheItem.fileName))) {
									owner.audioCacheService.setDownloaded(url, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(url, true);
								} else {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued tracks start downloading only while downloads are allowed; a
							// PLAYING or STREAMING record for any track other than the service's
							// current one is set to STOPPED.
							if (isOnline && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									owner.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!matched || !isCurrentTrack)) {
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The service's current track gets its state from the service itself:
						// STREAMING or PLAYING while playing, PAUSED while paused.
						if (matched && isCurrentTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) continue;
						final String url = audioItem.uri;

						if (owner.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								owner.audioCacheService.setDownloaded(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
									owner.audioCacheService.setDownloaded(url, true);
								} else {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return (result ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * On PLAYLIST_LOADED and PLAYLIST_EXPANDED the manager's playlist replaces the shown one, with
	 * the stored repeat mode and current shuffle order, and is synced with the service. NOT_LOADED
	 * starts an expansion, and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateFromPlaylist = false;
			if (loaded) {
				if (audioService != null) {
					// Decided against the old playlist before it is replaced: the service takes
					// the new one only if it had no playlist or was playing the one shown here.
					if (audioService.getPlaylist() == null) {
						updateFromPlaylist = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						updateFromPlaylist = true;
					}
				}

				// Every loaded playlist gets the stored repeat mode and shuffle set to the current
				// order.
				RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = getPlaylistOrder();
				final Playlist loadedPlaylist = Radio111205_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					// Only a loaded playlist is saved back; after an expansion the manager was
					// already told to save in expandPlaylist.
					savePlaylist();
					if (updateFromPlaylist) {
						// audioService is not null here, since updateFromPlaylist can only be true
						// when a service was bound.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						updateFromPlaylist = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						updateFromPlaylist = true;
					}
				}

				RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = getPlaylistOrder();
				final Playlist loadedPlaylist = Radio111205_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (updateFromPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshIndicator();
				return;
			} else if ("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshIndicator();
							return;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. State changes
	 * update the controls and redraw the list, position changes move the seek bar and time text,
	 * now-playing text changes update the title, and errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared, except when it shows the no_track text,
						// which stays.
						if (statusText != null
								&& !(statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
				return;
			}
			// Empty text becomes no_track. While the service is stopped, new text is replaced with
			// an empty title unless the current title is no_track.
			if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !(statusText.equals(getString(R.string.no_track)))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; maxAge is the largest file age in
	 * milliseconds that the request allows.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.action.LOAD", null, this,
				Radio111205_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111205_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the task state at once, then posts the dialog setup to the handler. With stats, the
	 * title becomes the item title, two line breaks and the song title when there is one, and the
	 * metadata lists online state (status not 0), current and unique listeners, peak, maximum and
	 * bitrate. Without stats only the item title and description are shown.
	 */
	void showTrackInfo(AudioItem audioItem, ShoutcastStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			final ShoutcastStats fStats = stats;
			final AudioItem fAudioItem = audioItem;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String metadata;
					if (fStats == null || fStats == ShoutcastStats.empty()) {
						metadata = "";
						trackInfoTitle = fAudioItem.title;
					} else {
						String eol = System.getProperty("line.separator");
						trackInfoTitle =
								(fStats.getSongTitle().length() > 0)?
										(fAudioItem.title + eol + eol + fStats.getSongTitle()):
										fAudioItem.title;
						metadata =
								getString(
										(fStats.status != 0)?
												R.string.metadata_status_online:
												R.string.metadata_status_offline)
										+ eol
										+ getString(R.string.metadata_current_listeners,
										fStats.currentListeners, fStats.uniqueListeners)
										+ eol
										+ getString(R.string.metadata_peak_listeners, fStats.peakListeners)
										+ eol
										+ getString(R.string.metadata_max_listeners, fStats.maxListeners)
										+ eol
										+ getString(R.string.metadata_bitrate, fStats.bitrate);
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = fAudioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(fAudioItem.uri);
				}
			};
			handler.post(r);
		}
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void dismissTrackInfoMissing() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void removeMetadataReceiver() {
        trackInfoScrollY = 0;
    }

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int which) {
		int nameIndex;
		switch (which) {
			case RingtoneManager.TYPE_RINGTONE:
				nameIndex = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameIndex = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameIndex = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return getString(nameIndex);
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument; the
	 * cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Parks the kind and index, then asks for storage permission when it is lacking, after a
	 * rationale dialog if the system wants one. The answer arrives in onRequestPermissionsResult
	 * with the kind as request code. When permission is already held the sound is set at once and
	 * the pending fields are cleared.
	 */
	private void requestStorageAndSetAudio(final int which, final int index) {
		pendingRequestCode = which;
		pendingPermissionCode = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio111205.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						which);
			}
		} else {
			switch (which) {
				case 1:
					setAudioAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAudioAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAudioAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * After a confirm dialog, OK opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult picks up; Cancel or dismissal clears the pending
	 * fields.
	 */
	private void requestWriteSettingsPermission(int which, int index) {
		pendingRequestCode = which;
		pendingPermissionCode = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream and, for ringtones only, the device has telephony; each
	 * failure shows a toast and returns. Otherwise SetRingtoneService is started with the item,
	 * the playlist folder and the type.
	 */
	private void setAudioAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Moves the playlist cursor, then reads the item through the adapter, so the adapter must be a
	 * PlaylistAdapter. The service gets this playlist and a PLAY intent; if it is not bound yet,
	 * the same intent is used to bind, and refreshPlaybackUi then runs from onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem =
				(adapter != null)? (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex): null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so refreshPlaybackUi rewrites the title with the new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Lower-casing "Radio" and appending "_event" gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A color of -1 takes the toolbar theme's text colour, when the theme attribute resolves; any
	 * other value is used as is. The play, pause and stop buttons are tinted with it through
	 * SRC_IN, and the title and time text take it as text colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int resId =
					ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int resId =
				ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		iv = findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds share text from the title, then album, artist and year in brackets, then the URL if
	 * shareable. Title "Song", album "A", year "1999" and shareable url "u" give "Song (A, 1999)
	 * u". Without a title only the URL is used, and a non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (audioItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// A non-empty result is wrapped in listening_to, so an empty string tells callers there
		// was nothing to describe.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Builds an empty base playlist with the same settings as the fixed one and stores it in the
	 * manager before the EXPAND request, which carries the four resource array IDs and asks for a
	 * save afterwards; the spinner runs until the manager answers.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio111205_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio111205/radio_playlist_482854_504518_111205";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio111205_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio111205_track_files);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio111205_track_titles);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111205_track_descriptions);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio111205_track_types);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111205_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshIndicator();
	}

	// Keeps the current track and playback state when the service already plays an equal playlist.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// equals compares the service playlist with the one this activity showed before.
				// When they differ and the service's list does not match the new one either, the
				// service keeps its own playlist untouched.
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// When the service's cursor no longer points at its current item, that item is
					// looked up in the new playlist, first by equality and then by URI; an index
					// of -1 leaves the new playlist's cursor as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist always takes the service's playback state, and the service then
				// takes the new playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when both exist and the service holds the same playlist as this screen; many UI
	 * updates depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity preferences that keep the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins; without one the playlist's mode is used, then the service's,
	 * then SEQUENTIAL. Enum valueOf throws if the stored name matches no constant.
	 */
	private ShuffleMode getPlaylistOrder() {
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode result = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Applies the mode to this playlist and the service's playlist, then commits it synchronously
	 * so the next getPlaylistOrder reads it.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioServicePlaylist = (audioService != null)? audioService.getPlaylist(): null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is updated through its setRepeatMode method
	 * and the choice is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's player state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = (prefs != null)? prefs.edit(): null;
			if (editor != null) {
				editor.putInt(LIST_INDEX, firstVisiblePosition);
				if (playlist != null) {
					editor.putString(PLAYER_STATE, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * progressWhenReady records a spinner requested before the refresh item existed;
	 * needRefreshAction keeps the refresh item in the menu; playlist is replaced by manager
	 * broadcasts and by the service's instance in onServiceConnected.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private Playlist playlist;
	private CacheBinding playlistLoaderTask;

	/**
	 * View references are looked up on first use and some are cleared in onStop, so code reaching
	 * them checks for null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The playlist is handed over through the manager's static setLoadedPlaylist before the SAVE
	 * intent starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111205.PlaylistManager.action.SAVE", null, this,
				Radio111205_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111205_playlist.json");
		Radio111205_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@SuppressWarnings("unchecked")
	private void refreshList() {
		if (recyclerView == null) return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio111205);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matched) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matched) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private MenuItem refreshMenuItem;

	/**
	 * When the menu item does not exist yet the request is recorded in progressWhenReady, and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the shown one instead of queuing
	 * behind it.
	 */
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
	 * statusText is updated even when the view cannot be found, so the saved state and the stop
	 * checks still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The pause button shows only while playing and while the service plays this playlist;
	 * otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only while the service plays this playlist. A position of -1 shows "0:00"; while
	 * playing, any queued progressUpdater is removed before one is posted a second later, so only
	 * one update chain runs.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null || !isPlayingPlaylist()) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, REFRESH_PROGRESS_INTERVAL);
				}
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * False for null and for the URL that last returned no stats.
	 */
	private boolean isNewUrl(String url) {
		return (url != null) && !url.equals(lastCheckedUrl);
	}

	/**
	 * On connect the service reference is taken from the binder and the controls are refreshed. A
	 * non-empty service playlist equal to this one replaces the shown list; otherwise the service
	 * receives this playlist. Pending auto-play runs last, because it needs the bound service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							PlaylistAdapter waAdapter = (PlaylistAdapter) adapter;
							waAdapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Pending auto-play runs here, once the service is bound. Track 0 starts only
				// while the service is not already busy with playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at its data file and asked to load this screen's
	 * cache file if it exists; disconnect clears the bound flag and playlistLoaderTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111205_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playlistLoaderTask = null;
		}
	};

	/**
	 * Each tick toggles the time view's visibility using progressToggle; ticks do nothing while
	 * the view is not found.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(progressToggle ? View.VISIBLE : View.INVISIBLE);
						progressToggle = !progressToggle;
					}
				}
			});

	/**
	 * Track index to start once both playlist and service are available; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reads the position from the service and reposts itself a second later only while playback
	 * continues, on the seek bar when present and otherwise on the time view; onStop removes it
	 * from both.
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int pos = audioService.getPosition();
							if (pos != -1) {
								seekBar.setProgress(pos);
								setTimeText(TimeFormatter.format(pos));
							} else {
								seekBar.setProgress(pos);
								setTimeText("0:00");
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressUpdater, REFRESH_PROGRESS_INTERVAL);
							}
						} else {
							int pos = audioService.getPosition();
							if (pos != -1) {
								setTimeText(TimeFormatter.format(pos));
							} else {
								setTimeText("0:00");
							}
							if (audioService.isPlaying()) {
								timeCurrentView.postDelayed(progressUpdater, REFRESH_PROGRESS_INTERVAL);
							}
						}
					}
				}
			};

	/**
	 * Null exactly while unregistered; onStart registers a new receiver when null and onStop sets
	 * it back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
}

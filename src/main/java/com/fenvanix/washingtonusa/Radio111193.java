/*
 * Runs a radio playlist screen. It builds or loads the track list, binds to AudioService to play
 * it, and mirrors the service's state in the play and pause buttons, the title, the elapsed time
 * and a RecyclerView of tracks. Commands go to the service as start intents, and state changes
 * come back as local broadcasts handled by AudioServiceReceiver. Loading, expanding and saving the
 * playlist are handed to Radio111193_PlaylistManager, whose broadcasts replace the shared playlist
 * field. The service binding and the broadcast receivers are set up in onStart and released in
 * onStop, so every service-dependent path first checks audioService for null.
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
import android.os.Parcelable;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshAdapter passes this instance to PlaylistAdapter three
 * times.
 */
public class Radio111193 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids of the managed dialogs. Showing DIALOG_WORKING_TRACK_INFO starts the metadata lookup in
	 * onPrepareDialog, and the lookup's result is shown in DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WORKING_TRACK_INFO = 3;

	/**
	 * Request codes that also serve as the sound type stored in pendingType. Codes 1 to 3 are
	 * passed to requestPermissions and are mapped back to RingtoneManager types in
	 * onRequestPermissionsResult. Code 50 is the startActivityForResult code used for the system
	 * write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_WRITE_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids of the track context menu. The item id of each entry holds the track's adapter
	 * position, and onContextItemSelected reads that position back with getItemId.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_STREAM_AND_DOWNLOAD = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_STOP_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_CACHE_PLAY_OFFLINE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CACHE_RESET = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	private static boolean sEnabled = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means unset; onCreate replaces it with the app's accent color.
	 */
	int themeColor = -1;
	/**
	 * A sound request waiting on a permission. Both fields are -1 when nothing is pending. They
	 * are set by setSoundWithPermission and requestWriteSettingsPermission, and reset after the
	 * permission result arrives or the prompt is dismissed.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors once the toolbar theme or swatch is known.
	 */
	private int tintColor = 0xdfffffff;
	private int tintColorDark = 0xdfffffff;
	private int tintColorBase;
	/**
	 * The last text passed to setTitleText. It is saved across recreation, and the receivers
	 * compare it with R.string.no_track to tell whether the title currently shows something else,
	 * such as an error.
	 */
	private String statusText;

	/**
	 * serviceBound is set when the player connection reports the service. serviceStarting is set
	 * as soon as bindService is issued, so onStart does not bind a second time while a connection
	 * is pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareItem = true;
	/**
	 * Flipped on each blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on the main thread. It is used to post dialog changes that must
	 * not run inside the current dialog callback.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	private int displayRotation = -1;

	private AudioCacheService audioCacheService;
	private CacheBinding serviceHolder;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	/**
	 * Text for the sections of the track info dialog. setTrackInfo fills these fields,
	 * onPrepareDialog hides any section whose string is null or empty, and onSaveInstanceState
	 * keeps them across recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null only while a lookup is pending, and it
	 * is saved as a Parcelable so a recreated activity reopens the working dialog for it.
	 */
	AudioItem pendingItem;
	/**
	 * The background lookup in progress. It is cancelled when the working dialog is cancelled or
	 * in onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The URL compared by isNewBadHtml. A live stream whose URL equals it is shown without a
	 * stream lookup. It is volatile, so a write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once, by whichever of the player connection or refreshAdapter first has both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the playlist is built by expanding the track arrays into a file. It chooses
	 * between loading and building in onCreate, and it decides whether onStop saves the list and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. It asks for track 0 to
	 * play once the playlist and the service are both available.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	private TextView titleView, currentTimeView;
	private SeekBar progressBar;
	private ImageButton playButton, pauseButton, stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * The menu's refresh item. It is null before the menu exists or when needRefresh removed the
	 * item.
	 */
	private MenuItem refreshItem;
	/**
	 * refreshProgress holds a request to start the refresh animation that was made before the menu
	 * existed. needRefresh decides whether the refresh item stays in the menu.
	 */
	private boolean refreshProgress, needRefresh;
	private View trackInfoView;
	/**
	 * trackInfoShowing is true while the info dialog is open, and trackInfoScrollY is the scroll
	 * offset of its description. Both are saved so a recreated activity can reopen the dialog at
	 * the same place.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;


	/**
	 * Handles the binding to AudioService. On connect it sets audioService, refreshes the
	 * controls, reconciles this playlist with the service's playlist, and then handles any pending
	 * autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// audioService can still be null after this line, so the steps below check it before
			// use.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Update the ui based on what is or not playing. A broadcast
			// receiver is only notified when there is a *change*, so we need to
			// do an immediate update based on current conditions.
			refreshPlaybackUi();
			// No state broadcast arrives for a pause that happened before the binding, so the
			// blinker is started here when the service is paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) titleBlinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An absent or empty service playlist is replaced by this one without starting
				// playback. A different non-empty playlist is left in the service, so its playback
				// goes on, and the autoplay checks below then decide whether to start this list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Give a playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					// Service already has a playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service already has the same playlist; use the object
						// from the audio service.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// To play an item right away, autoPlayTrack was set in onCreate
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					// Done with pending play track action
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				else if (autoPlayPending) {
					boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Handles the binding to the cache service. On connect it selects the shared cache file and
	 * loads the per-playlist cache file when that file is present.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Tell AudioCacheService which file we want to use
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111193_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			serviceHolder = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the flag and then flips it. Because the flag starts false, the
			// first tick hides the time, the second shows it, and so on.
			if (currentTimeView != null) {
				if (titleBlinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position once a second. It reposts
	 * itself only while the service is playing, so the chain ends once playback halts.
	 * refreshPlaybackUi removes any pending post before starting a new chain, which keeps a single
	 * chain alive.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;

			if (progressBar != null) {
				int currentPos = audioService.getPosition();
				// getPosition returns -1 when there is no position. In that case the bar receives
				// -1 as is and the text falls back to 0:00.
				if (currentPos != -1) {
					progressBar.setProgress(currentPos);
					setTimeText(TimeFormatter.format(currentPos));
				}
				else {
					progressBar.setProgress(currentPos);
					setTimeText("0:00");
				}
				// With a seek bar the chain is posted on the bar. Without one, the code below
				// posts it on currentTimeView instead.
				if (audioService.isPlaying()) progressBar.postDelayed(progressRunnable, 1000L);
				return;
			}

			int currentPos = audioService.getPosition();
			String time = currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00";
			setTimeText(time);
			if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunnable, 1000L);
		}
	};

	/**
	 * Translates AudioService broadcasts into changes to the controls. It ignores everything while
	 * the service plays another playlist, which keeps another screen's playback from changing this
	 * one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only act on broadcasts for this activity's playlist
			if (!isPlayingThisPlaylist()) return;

			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant exactly, otherwise valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button, stops the blinker with
					// the time visible, and resets the progress to zero.
					case Preparing:
						if (audioService != null) setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) progressBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again here
						// before it is reset.
						if (progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
						if (progressBar != null) progressBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// When the title holds something other than the no-track text, it is
						// blanked when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// On pause the play button comes back and the time starts blinking until the
					// next Preparing, Playing or Stopped state.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;
					default:
						break;
				}

				// The whole list is redrawn on every state change, so the rows show the current
				// track and its state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is moved only when it exists, but the time text is updated in both
				// branches.
				if (progressBar != null) {
					int seekPos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The audio service is in the stopped state after an error, so
				// keep the error text from being overwritten.
				String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// For example, if the service is Stopped and the title shows an error, an incoming
				// non-empty text is replaced by an empty string. A null or empty text shows the
				// no-track string instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTitleText(nowPlayingText);
			}
			else if (!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTitleText(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the results of the playlist manager. LOADED and EXPANDED swap in the manager's
	 * current playlist, NOT_LOADED triggers an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced, so it checks the service's list
				// against the old playlist. It is true when the service has no list or has that
				// same list.
				boolean attachToService = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Loaded and expanded playlists take the stored repeat mode and the shuffle mode
				// from getPlayMode(), whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist loadedPlaylist = Radio111193_PlaylistManager.getCurrentPlaylist();
				// If the manager has no current playlist, the activity keeps its own and the
				// controls are not refreshed.
				if (loadedPlaylist != null) {
					// Use loaded playlist but set repeat and shuffle mode.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sort out service's playlist and sync playlist to it
					syncServicePlaylist(playlist);

					// Update ui
					refreshAdapter();

					// Store this playlist in case it's replaced
					savePlaylist();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// Update display of player state
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			}
			else if ("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist wasn't loaded so expand a new one.
				expandPlaylist();
			}
			else if ("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist loadedPlaylist = Radio111193_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Use expanded playlist but set repeat and shuffle mode.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sort out service's playlist and sync playlist to it
					syncServicePlaylist(playlist);

					// Update ui
					refreshAdapter();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// ui should not have allowed invalid index
		if (trackIndex < 0) return;

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the row's adapter position.
	 * Nothing is added when the playlist is null or the position is out of range. With the field
	 * defaults, only Track info and Share appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem audioItem = playlist.getItem(adapterPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
			}
			else {
				// Without an item there is no title to show, so a generic header is used and the
				// track info entry is left out.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Write to ringtone, notification, and alarm sound
			if (allowRingtone && isPhoneUnavailable()) {
				menu.add(MENU_GROUP_SET_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarmSound) menu.add(MENU_GROUP_SET_ALARM_SOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);

			if (allowShare) menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111193_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Runs when the user returns from the system write-settings screen. If writing settings is now
	 * allowed, the pending sound request goes on to the storage permission step. Otherwise the
	 * request is dropped. Other request codes are passed only to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) setSoundWithPermission(pendingType, pendingIndex);
				}
				else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Give a playlist to the service in case there isn't one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Use intent to start playing - if the service isn't started,
					// just binding to it will not keep it playing past binder unbind.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track 0 is requested.
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					// Without service playback, only the local current index moves, with MANUAL as
					// the reason, and the list is redrawn to show the new current row.
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio111193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio111193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between the two shuffle modes. getPlayMode reads the stored preference
				// first, so the toggle follows what was last saved rather than the live playlist.
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null
				// playlist or mode counts as OFF, so the first press sets ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Dispatches a context-menu choice by its group id, using the adapter position carried in the
	 * item id. It returns true for any handled group and defers to super otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id is the adapter position of the selected track
		int adapterPosition = item.getItemId();
		if (adapterPosition == -1) return super.onContextItemSelected(item);

		Intent intent;
		AudioItem audioItem;

		switch (item.getGroupId()) {
			// Only records the item and shows the working dialog. onPrepareDialog then starts the
			// actual lookup.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_WORKING_TRACK_INFO);
					}
				}
				break;

			case MENU_GROUP_SET_RINGTONE:
				// When settings can already be written, this goes straight to the storage
				// permission step. Otherwise the user is sent to the system settings first, and
				// onActivityResult resumes the request.
				if (allowRingtone) {
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_WRITE_RINGTONE, adapterPosition);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE, adapterPosition);
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (allowNotificationSound) {
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, adapterPosition);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, adapterPosition);
				}
				break;
			case MENU_GROUP_SET_ALARM_SOUND:
				if (allowAlarmSound) {
					if (canWriteSettings())
						setSoundWithPermission(PERMISSION_REQUEST_WRITE_ALARM_SOUND, adapterPosition);
					else requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_SOUND, adapterPosition);
				}
				break;

			case MENU_GROUP_SHARE:
				if (allowShare) {
					// buildNowPlayingText already wraps the text in R.string.listening_to. An
					// empty result falls back to the app name, and a missing item or playlist
					// shows a toast and starts no share.
					String message = "";
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(adapterPosition);
						if (audioItem != null) {
							message = buildNowPlayingText(audioItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(Radio111193.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(Radio111193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Streams a downloadable, non-live track right away while the cache service downloads
			// it. The play intent, together with a PendingIntent that reloads the playlist file,
			// is wrapped as a PendingIntent for the cache service. It is passed to the bound cache
			// service when one is connected, or otherwise sent in a DOWNLOAD start intent with
			// autoplay set.
			case MENU_GROUP_CACHE_STREAM_AND_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Immediately play in stream mode and let the cache service download
						int savedRequestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						intent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", adapterPosition);
						intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
						intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111193_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) intent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
						// Add an intent to load the playlist
						Intent loadIntent = Radio111193_PlaylistManager.createLoadIntent(Radio111193.this, "Radio111193_playlist.json");
						intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, savedRequestCode, intent, 0);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							}
							else {
								intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(Radio111193.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Downloads the file without playing it. It uses the bound cache service when one is
			// connected, and otherwise starts the cache service with AUTOPLAY false.
			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						}
						else {
							intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Stopping a download requires the bound cache service. Without it, nothing happens.
			case MENU_GROUP_CACHE_STOP_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both the online and the offline play entries start the track through playTrack,
			// which decides with the cache service and the service how it is played.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_CACHE_PLAY_OFFLINE:
				playTrack(adapterPosition);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing. Any other row is ignored.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the cached progress of a row to 0. If that row is the service's current
			// track, playback is stopped first. The list is redrawn only when progressCleared is
			// set, and that flag is also set in the current-track case when no cache service is
			// connected.
			case MENU_GROUP_CACHE_RESET:
				if (audioService != null && playlist != null) {
					boolean progressCleared = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition)) {
						// Current track is playing; reset the player before
						// clearing its cache progress.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(adapterPosition), 0);
						progressCleared = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(adapterPosition), 0);
						progressCleared = true;
					}

					if (progressCleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached file through the bound cache service, or with a DELETE start
			// intent when the cache service is not connected.
			case MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title of activity to this playlist
		setToolbarTitle(R.string.Radio111193_activity_title);

		// Control panel controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// controls content depends on type of playlist
			controlsStub.setLayoutResource(R.layout.radio_controls);

			int stubViewId = -1;
			controlsStub.setInflatedId(stubViewId);
			View stubInflated = controlsStub.inflate();
			// If inflating the stub yields nothing, the stub is hidden.
			if (stubInflated == null) controlsStub.setVisibility(View.GONE);
		}

		// Hook up play button click
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		// Hook up pause button click
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		// Hook up stop button click
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use setHasFixedSize(true) if adapter changes don't alter the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) themeColor = AppInfo.getAccentColor(this);

		boolean fromNotification = false, wantTrackInfo = false;
		// Restores the track info dialog state, the status text and the refresh flags. A saved
		// pendingItem sets wantTrackInfo, so the playlist below is loaded with a zero maximum age.
		if (savedInstanceState != null) {
			wantTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = wantTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) wantTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTitleText(statusText);

			// The action bar is recreated with the activity, so remember to start
			// the progress animation once the refresh action is added in
			// onCreateOptionsMenu().
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		// The extras are read only on a fresh start, so recreating the activity, for example on
		// rotation, does not replay autoplay.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Start playing unless the activity was restored or opened from a notification
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, this is the only path that creates the playlist.
		if (!Radio111193_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111193_track_types, R.array.Radio111193_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Try to load existing file; if it fails, playlist will be expanded.
				loadPlaylist(trackInfoShowing || wantTrackInfo ? 0L : 86400000L);
			}
			else {
				// A fixed playlist is built synchronously from the resource arrays, with the
				// stored shuffle mode and repeat off, and the list is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio111193/radio_playlist_482854_504518_111193";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio111193_track_files, R.array.Radio111193_track_titles, R.array.Radio111193_track_descriptions, R.array.Radio111193_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;

				resourceExpander.shuffleMode = getPlayMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshAdapter();
			}
		}
		else {
			// Playlist manager is reading a file and it will send a
			// broadcast when it's done.
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is computed again. A restored activity
				// keeps the saved value.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111193_track_types, R.array.Radio111193_track_files);
			}

			if (Radio111193_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is recorded at creation time.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();

		// Update various UI colors
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_WORKING_TRACK_INFO:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WORKING_TRACK_INFO);
						}
					}
				});
				dialog = progDialog;
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the dialog clears trackInfoShowing, so a recreated activity
							// does not reopen it.
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create();
				break;
			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			// Start the progress animation
			if (refreshProgress) startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		if (titleBlinker != null) titleBlinker.stop();
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean changeShuffleMode = false;
		boolean changeRepeatMode = false;
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				changeShuffleMode = true;
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				changeShuffleMode = true;
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.repeat_mode_off:
				changeRepeatMode = true;
				repeatMode = Playlist.RepeatMode.OFF;
				break;
			case R.id.repeat_mode_all:
				changeRepeatMode = true;
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				break;
			case R.id.repeat_mode_single:
				changeRepeatMode = true;
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				break;
		}

		if (changeShuffleMode) {
			setShuffleMode(shuffleMode, null);
			return true;
		}
		else if (changeRepeatMode) {
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				return true;
			}
		}

		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				// Replace current playlist
				savePlaybackPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Builds the share text. It prefers the service's now-playing text with the item's
			// shareable URI appended, then the local current item, then the app name. For example,
			// a now-playing text of "Song" and URI "u" give listening_to("Song") + " u".
			case R.id.share: {
				String message = "";
				Intent intent = null;
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (message.length() > 0) message += " ";
							message += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildNowPlayingText(audioItem);
				}

				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}

		// Unhandled items go to super. The ternary only passes on super's result.
		if (!handled) return super.onOptionsItemSelected(item) ? true : false;

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The dialog is filled only when it is meant to be showing and its view exists.
				if (!trackInfoShowing || trackInfoView == null) break;

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Description is optional
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Without a scroll view, the switch ends here. This is safe because the
						// description is the last section filled.
						if (scrollView == null) break;

						// Restore the scroll position once the view is laid out
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				break;

			case DIALOG_WORKING_TRACK_INFO:
				AudioItem audioItem = pendingItem;
				// With nothing to look up, the dialog is removed in a posted call, which runs
				// after this prepare callback has returned.
				if (audioItem == null) {
					if (handler != null) handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_WORKING_TRACK_INFO);
						}
					});
					break;
				}

				final AudioItem trackItem = audioItem;
				// For a live stream whose URL differs from lastBadHtml, StreamInfoTask fetches the
				// stream's statistics. A URL equal to lastBadHtml is shown at once with empty
				// statistics.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingItem = audioItem;
						Radio111193$15 callback = new Radio111193$15(this, trackItem);

						// Fetch the stream's metadata in the background
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
					else
						showTrackInfo(audioItem, ShoutcastStats.empty());
				}
				else {
					pendingItem = audioItem;
					Radio111193$16 callback = new Radio111193$16(this, trackItem);

					// An asset's path is prefixed with the playlist's folder, or with the built-in
					// folder when there is no playlist. If openFd fails, the task and the pending
					// item are cleared and the dialog is removed in a posted call.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String assetPath = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : "Radio111193/radio_playlist_482854_504518_111193";
							if (assetFolder != null && !"".equals(assetFolder))
								assetPath = assetFolder + "/" + assetPath;
							AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);
							assetInfoTask.execute(assetDescriptor);
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_WORKING_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						// Any other non-live item is looked up from its URI by RemoteInfoTask.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex= -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio111193_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change. onPause clears the
		// flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlaybackMode(this);

		// Bind to service if necessary
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent startIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// A receiver is registered only when its field is null, and onStop clears each field after
		// unregistering. Each start and stop pair therefore registers every receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Update the ui based on what is or not playing. A broadcast
		// receiver is only notified when there is a *change*, so we need to
		// do an immediate update based on current conditions.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Only expandable playlists are written out, because fixed ones are rebuilt from resources
		// in onCreate. Nothing is written while the manager is loading or expanding.
		super.onStop();

		// Save playlist to storage if necessary
		if (playlistExpandable && !Radio111193_PlaylistManager.isLoadingOrExpanding(this)) savePlaylist();

		// Cancels a running cache sync so it does not outlive the visible screen.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a binding that was requested but has not connected yet, which is
		// the serviceStarting case.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Broadcast receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are dropped so the next use looks them up again. refreshPlaybackUi uses a null
		// titleView as its signal to reload the title from the service.
		titleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int colorValue, int toolbarThemeColor) {
		// Use the swatch color to set the control box background color
		if (colorValue != -1) {
			tintColorBase = colorValue;
			LinearLayout controlButtons = (LinearLayout)findViewById(R.id.music_controls);
			if (controlButtons != null) controlButtons.setBackgroundColor(tintColorBase);
		}

		applyThemeColors(toolbarThemeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1, the tint is the toolbar theme's text color, or the current tint when the theme has
	 * no toolbar theme. Otherwise the given color is used. The tint is applied to the play, pause
	 * and stop icons, the title and the time text.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
			tintColor = themeColor;

		tintColorDark = tintColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(tintColor);

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setTextColor(tintColor);

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) stopIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Builds the share text for an item. A title followed by the available details in parentheses
	 * gets a space and the URI appended when the URI is shareable. An item without a title falls
	 * back to its URI. For example, title "T", artist "A" and year "Y" give "T (A, Y)"; album "B"
	 * and year "Y" give "T (B, Y)"; a year alone gives "T (Y)".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Title followed by the available details in parentheses
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (!hasAlbum) {
						if (hasYear) details = details + year;
					}
					else {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					title = details + ")";
				}
				text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else {
				String track = audioItem.uri;
				if (track != null && track.length() > 0) text = audioItem.uri;
			}
		}
		// A non-empty text is wrapped in R.string.listening_to; an empty one is returned as is.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Records the request and then checks the storage permission. If the system wants a rationale,
	 * a dialog explains first and its OK button requests the permission with pendingType as the
	 * code. If the permission is already granted, the sound is set right away and the pending
	 * fields are cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio111193.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					onClickListener,
					onCancelListener
				);
			}
			else {
				ActivityCompat.requestPermissions(
					Radio111193.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type
				);
			}
		}
		else {
			// Permission is already granted, so save media
			switch (type) {
				case PERMISSION_REQUEST_WRITE_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingIndex= -1;
		}
	}

	/**
	 * Asks the manager to load the playlist file if it is not older than the given age. The reply
	 * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.LOAD", null, this, Radio111193_PlaylistManager.class);

		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111193_playlist.json");

		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Clears the task and the pending item at once, so a later cancel finds nothing to cancel. On
	 * the main thread it then swaps the progress dialog for the info dialog, filled from the item
	 * and the statistics, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastStats stats) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_WORKING_TRACK_INFO);

				setTrackInfo(audioItem, stats);

				trackInfoScrollY = 0;

				trackInfoShowing = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewBadHtml(audioItem.uri);
			}
		});
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

	/**
	 * Fills the dialog strings from the item and optional stream statistics. The check compares
	 * with the shared empty instance by reference. With statistics, a song title is appended after
	 * two line separators: "Station" and "Tune" become "Station", two separators, "Tune". A
	 * stats.status other than 0 reads as online.
	 */
	private void setTrackInfo(AudioItem audioItem, ShoutcastStats stats) {
		String shoutcastString;
		if (stats != null && stats != ShoutcastStats.empty()) {
			String eol = System.getProperty("line.separator");

			trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + eol + eol + stats.getSongTitle() : audioItem.title;
			String onlineStatus = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastString = onlineStatus + eol +
				getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + eol +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + eol +
				getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + eol +
				getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastString = "";
		}

		// The statistics block lists the status, the current and unique listeners, the peak, the
		// maximum and the bitrate, one per line. It is empty without statistics, which hides that
		// section.
		trackInfoShoutcast = shoutcastString;

		// Leaving these blank will clear views in onPrepareDialog()
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Returns false when there is no cache service or the name is null or empty. Otherwise it
	 * checks the file at the cache service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	// Points the playlist's current track at the one the audio service is
	// using, then hands the playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// The index work runs only when the service's list is not equal to the playlist
				// field. If the service's list is not even the same playlist as newPlaylist, the
				// method returns without handing newPlaylist over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

					int newTrackIndex = servicePlaylist.getCurrentIndex();
					// If the service's list has no current index, or its current item is not the
					// one the service plays, the service's item is looked up in the new list,
					// first as an object and then by URI.
					if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newTrackIndex = newPlaylist.indexOf(currentTrack);
							if (newTrackIndex == -1) newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
							newTrackIndex = -1;
					}

					// An index that is not found or is out of range leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}

				// The new list takes over the service's player state, so the rows show the right
				// state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaylist() {
		// Publishes the playlist as the manager's current one before starting the save, so a later
		// LOADED or EXPANDED handler reading getCurrentPlaylist sees it at once.
		Intent saveIntent = new Intent("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.SAVE", null, this, Radio111193_PlaylistManager.class);
		saveIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111193_playlist.json");

		// Pass playlist directly so that it is immediately current
		Radio111193_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Records the request and asks the user to allow writing settings. OK opens the system screen
	 * for this package, and the answer returns to onActivityResult with code 50. Cancel, back or
	 * any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				onClickListener,
				onCancelListener
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * A single Toast is reused, so a newer message replaces the text of the one still on screen. A
	 * null or empty message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String time) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	// Shows the pause button while this playlist is playing, the play button otherwise
	private void updatePlayPauseButtons(final boolean canHide) {
		// Passing false always shows the play button. True shows the pause button only while the
		// service plays this playlist.
		final boolean inPlaylist = canHide && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (inPlaylist) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (inPlaylist) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires mounted external storage. Live streams are refused. For notification and alarm
	 * types, or for a ringtone when isPhoneUnavailable is true, SetRingtoneService is started with
	 * the item, the playlist folder and the type. Otherwise a toast is shown instead.
	 */
	private void setAsSound(final int index, final int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (isPhoneUnavailable() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", (Parcelable)audioItem);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
					else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void playTrack(int trackIndex) {
		// The local current index is set first, so the row is marked even when the service is not
		// connected.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);

		// Don't go if item is null
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			// Give a playlist to the service in case there isn't one
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Use intent to start playing - if the service isn't started,
			// just binding to it will not keep it playing past binder unbind.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			titleView = null;

			// Before the binding connects, the activity binds with the play intent and returns.
			// The connection callback then refreshes the controls.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other type.
	 */
	private String getSoundTypeName(int type) {
		String typeName = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new.
	 */
	private boolean isNewBadHtml(String currentUrl) {
		return currentUrl != null && !currentUrl.equals(lastBadHtml);
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built without the resource arrays as the manager's current one. It then
	 * asks the manager to expand the arrays into Radio111193_playlist.json and save it afterwards,
	 * which is answered by PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111193_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio111193/radio_playlist_482854_504518_111193";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;

		expander.shuffleMode = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.id = getClass().getName();
		Radio111193_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111193_track_files);
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111193_track_titles);
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111193_track_descriptions);
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111193_track_types);
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111193_playlist.json");
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Start the spinner in the menu
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later passes the new playlist to it. It then
	 * scrolls to the list position saved in the activity's preferences and handles a pending
	 * autoplay. Here, unlike in the connection callback, an explicit track also starts only when
	 * the service is stopped, or paused on another playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111193));
		}
		else {
			PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (recyclerAdapter != null) recyclerAdapter.setPlaylist(playlist);
		}

		// Scroll list view to saved position
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}

			if (autoPlayPending) {
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		// These preferences are shared by name, and they hold the stored shuffle and repeat modes.
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getPlayMode() {
		// The stored mode wins. Without one, the mode comes from the playlist, then from the
		// service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
		// throw.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (playMode == null) {
			if (playlist != null) playMode = playlist.shuffleMode;
			else if (audioService != null) playMode = audioService.getShuffleMode();
			else playMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, in the activity's own
	 * preferences. When a playlist exists it also stores the player state name and the current
	 * index. commit writes synchronously.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Always remember list position
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Indicates whether the audio service is using this activity's playlist
	private boolean isPlayingThisPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

	/**
	 * Returns true when there is no telephony manager or when the device reports a phone type
	 * other than PHONE_TYPE_NONE. For example, a device without telephony that reports NONE
	 * returns false.
	 */
	private boolean isPhoneUnavailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before API 23 no separate write-settings grant exists, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean can;
		if (android.os.Build.VERSION.SDK_INT >= 23)
			can = Settings.System.canWrite(this);
		else
			can = true;
		return can;
	}

	private void startRefreshAnimation() {
		// If the refresh item isn't in the menu yet, start once it is added
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgress = false;
		}
		else
			refreshProgress = true;
	}

	private void stopRefreshAnimation() {
		// Stop the progress animation
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshProgress = false;
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores it under REPEAT_MODE, which
	 * the playlist receivers later read back. The menu passes a null message, so no toast is shown
	 * for it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Sets the mode on this playlist and on the service's list, which may be the same object,
		// and stores it under PLAYLIST_MODE for getPlayMode.
		if (playlist != null) playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Brings the controls up to date from the service, but only while the service plays this
	 * playlist. It shows the time, restarts the one-second ticks only while playing, and sets the
	 * play or pause button.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null) return;

		if (!isPlayingThisPlaylist()) return;

		if (audioService.hasCurrentTrack()) {
			// The title is reloaded from the service only when titleView was dropped, in onStop or
			// playTrack. An existing view keeps the text that the broadcasts gave it.
			if (titleView == null) setTitleText(audioService.getNowPlayingText());

			int currentPos = audioService.getPosition();
			String time = currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00";
			setTimeText(time);
			if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
			if (audioService.isPlaying() && currentTimeView != null) currentTimeView.postDelayed(progressRunnable, 1000L);
		}
		else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setTitleText(String text) {
		// statusText is recorded even when no title view exists, so it can still be saved and
		// compared.
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Reconciles the cache records with the files on disk and with the service's playback in the
	 * background. It redraws the list afterwards if anything changed. owner must be set before
	 * execute, and each loop stops early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio111193 owner;

		@Override
		protected final Object doInBackground(Object... args) {
			boolean updated = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (owner.audioService != null) {
					// Only the current item of the same playlist can be playing
					boolean currentItemOnly = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = currentItemOnly ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem iteratorItem = owner.playlist.getItem(i);
						if (iteratorItem == null) continue;

						String track = iteratorItem.uri;
						boolean isCurrentItem = iteratorItem.isSameAs(currentItem);

						if (owner.audioCacheService.isTracked(track)) {
							CacheItem item = owner.audioCacheService.getCacheItem(track);
							// A downloaded record keeps its flag only while storageAvailable and while
							// its cached file exists.
							if (item.downloaded) {
								// Mark as not downloaded if the file is gone
								if (!(storageAvailable && owner.cachedFileExists(item.fileName))) {
									owner.audioCacheService.setDownloaded(track, false);
									updated = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && owner.cachedFileExists(item.fileName))
									owner.audioCacheService.setDownloaded(track, true);
								else
									owner.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
								updated = true;
							}

							// Restart queued downloads; clear playing status of
							// items that aren't the current track.
							CacheItem.CacheState status = item.state;
							// Queued downloads restart only while downloads are allowed, and only for
							// downloadable items that aren't live streams. A PLAYING or STREAMING mark on
							// any row other than the service's current track becomes STOPPED.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (iteratorItem.isDownloadable() && !iteratorItem.type.isLiveStream())
									owner.audioCacheService.downloadFile(iteratorItem.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!currentItemOnly || !isCurrentItem)) {
								owner.audioCacheService.setStatus(track, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// Show the current track's playback status
						if (currentItemOnly && isCurrentItem) {
							CacheItem.CacheState playbackStatus;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming())
									playbackStatus = CacheItem.CacheState.STREAMING;
								else
									playbackStatus = CacheItem.CacheState.PLAYING;
							}
							else {
								if (!owner.audioService.isPaused()) continue;
								playbackStatus = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setStatus(track, playbackStatus);
							updated = true;
						}
					}
				}
				else {
					// Without the service, only the downloaded flags are reconciled with the
					// files. Playback states are left untouched.
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem iteratorItem = owner.playlist.getItem(i);
						if (iteratorItem == null) continue;

						String track = iteratorItem.uri;

						if (owner.audioCacheService.isTracked(track)) {
							CacheItem item = owner.audioCacheService.getCacheItem(track);
							if (item.downloaded) {
								if (storageAvailable && owner.cachedFileExists(item.fileName)) continue;
								owner.audioCacheService.setDownloaded(track, false);
							}
							else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (storageAvailable && owner.cachedFileExists(item.fileName))
									owner.audioCacheService.setDownloaded(track, true);
								else
									owner.audioCacheService.setStatus(track, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
					}
				}
			}
			// The result is boxed for onPostExecute, which unboxes it to decide whether to redraw.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// The redraw happens only when the task was not cancelled, something changed, and the
			// owner's list still exists.
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}

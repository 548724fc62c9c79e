/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through started
 * intents, with play, pause and stop controls, a current-time display and a track info dialog.
 * When the resource arrays describe an expandable playlist, the list is loaded or expanded by
 * Radio111184_PlaylistManager, and its answers come back as local broadcasts to
 * PlaylistManagerReceiver; otherwise the list is built directly from those arrays in onCreate.
 * Playback state comes back from the service through AudioServiceReceiver broadcasts and a
 * one-second progressUpdater runnable, and both act only while the service plays this activity's
 * playlist. The service binding and all receivers are set up in onStart and released in onStop,
 * and shuffle and repeat modes persist in a named preferences file. Context menu actions cover
 * track info, sharing, cache downloads and sound settings behind a write-settings then storage
 * permission chain.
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

public class Radio111184 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * A value of -1 means the accent colour has not been read yet; onCreate fills it from AppInfo,
	 * and the share actions pass it when they fall back to the app name.
	 */
	int accentColor = -1;
	private static boolean enabled = true;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Together with pendingRequestType this remembers a sound request while the user answers a
	 * dialog, the write-settings screen or the runtime permission prompt: the code holds the sound
	 * kind (1 ringtone, 2 notification, 3 alarm) and the type field holds the playlist index of
	 * the track. Both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Replaced in every onStart with the value from PodcastPreferences.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Evaluates to 0xDFFFFFFF; applyToolbarTheme replaces it, and also accentTextColor, with
	 * colours taken from the toolbar theme.
	 */
	private int textColor = 0xDF000000 | 0x00FFFFFF;
	private int accentTextColor = 0xDF000000 | 0x00FFFFFF;
	/**
	 * serviceBound turns true only when playerConnection connects, while serviceBindRequested
	 * turns true as soon as bindService is called; onStart checks both so it never binds twice,
	 * and onStop unbinds when either is set, even before the connection has arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Null until playerConnection connects and set back to null in onDestroy; almost every
	 * playback path checks it before use.
	 */
	private AudioService audioService;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in onSaveInstanceState and restored in onCreate.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection; while audioCacheService is null the download and delete menu actions
	 * send intents to AudioCacheService instead of calling it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the
     * handling in onContextItemSelected; with them false the ringtone, notification and alarm
     * entries are never added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

/**
 * Current phase of the blink; the blinker runnable reads it and then flips it.
 */
private boolean titleVisible = false;
	/**
	 * Created along with the activity, so runnables posted from the track info callbacks run on
	 * the thread that built the activity and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
    private int initialRotation = -1;
	/**
	 * Track index from the launch intent extra "AutoPlayTrack", or -1 for none; updateAdapter or
	 * playerConnection, whichever first has both a playlist and a service, plays it and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private CacheBinding playlistLoader;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the track info dialog, restored by onPrepareDialog after the
	 * description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields feed dialog 2; showTrackInfo or TrackInfoTaskListener fill them,
	 * and they are saved and restored with the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 shows; a non-null value restored in
	 * onCreate means a lookup was in flight.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task, cancelled from the progress dialog's cancel listener and from
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Body passed to UrlInfoTaskListener.onTaskFailure; onPrepareDialog compares a live stream's
	 * uri with it and, when they are equal, skips the network lookup and shows the dialog with
	 * empty stats.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe an expandable playlist; it decides whether the
	 * playlist goes through the manager in onCreate, is saved in onStop and is reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification; it makes the first track play
	 * once, provided the service is idle.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the refresh item is in the menu; expanding its action view is how
	 * refresh progress is shown.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress must show but the menu does not exist yet; onCreateOptionsMenu starts the
	 * progress once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; survives recreation through the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the track info dialog is requested until its OK button or cancel.
	 */
	boolean showingTrackInfo;

	// toggles the current time view on every tick, so it blinks while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Visibility follows the phase before the flip, so one tick with titleVisible false
			// hides the view and the next tick shows it again.
			if (currentTimeView != null) {
				if (titleVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)", and an album "Live"
	 * alone gives "Song (Live)". Named items get their path appended after a space. With no title
	 * the path alone is used, and with no item an empty string. A non-empty result is wrapped in
	 * R.string.listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With no artist, album or year the bare title is used, with no parentheses at
				// all.
				if (hasArtist || hasAlbum || hasYear) {
					title = trackTitle + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) title = title + ", " + album;
						if (hasYear) title = title + ", " + year;
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) title = title + ", " + year;
					} else {
						if (hasYear) title = title + year;
					}
					title = title + ")"; // end parens
				} else title = trackTitle;
				// The uri is appended only to a titled item; in the no-title branch below the uri
				// stands alone whether or not it is shareable.
				if (item.hasShareableUri()) {
					if (title.length() > 0) title = title + " ";
					title = title + item.uri;
				}
			} else {
				String name = item.uri;
				if (name != null && name.length() > 0) title = item.uri;
			}
		} // item != null
		// An empty result is returned unwrapped so callers can test its length and substitute the
		// app name text.
		if (title.length() == 0) return title;
		return getString(R.string.listening_to, title);
	}

	/**
	 * Requests WRITE_EXTERNAL_STORAGE before a sound is set; when it is already granted, the
	 * ringtone service starts at once and the pending pair is cleared. The request code is the
	 * sound kind, so onRequestPermissionsResult can map it back: type 3 with index 5 ends as
	 * startSetRingtoneService(5, TYPE_ALARM). The switch turns kinds 1, 2 and 3 into
	 * RingtoneManager's ringtone, notification and alarm constants.
	 */
	private void requestSoundPermission(int type, int index) {
		// Stored before the check because the rationale dialog's callbacks and the permission
		// result callback read these fields, not the arguments.
		pendingRequestCode = type;
		pendingRequestType = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale is due after an earlier denial; the dialog explains the need first, and
			// only its OK button asks again, with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio111184.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							// The negative button and any other value both drop the pending
							// request.
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			else
				ActivityCompat.requestPermissions(Radio111184.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		} else {
			switch (type) {
				case 1:
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxAge through as
	 * MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.action.LOAD", null, this, Radio111184_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111184_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the lookup state at once, then posts the dialog work to the handler: it removes
	 * progress dialog 3, fills the trackInfo fields and shows dialog 2. A live stream's title gets
	 * the stats' song title after a blank line, and the listener statistics go into the Shoutcast
	 * section.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					final String title = item.title;
					String shoutcastInfo = "";
					// Null stats, or the value from ShoutcastStats.empty() compared by reference,
					// leave only the item title and an empty Shoutcast section.
					if (stats != null && stats != ShoutcastStats.empty()) {
						String newLine = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0)
							trackInfoTitle = title + newLine + newLine + stats.getSongTitle();
						else
							trackInfoTitle = title;
						// A status of 0 selects the offline text and any other value the online
						// text; the remaining lines are filled from the listener counts and the
						// bitrate.
						shoutcastInfo =
								getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Cleared so that rows left from a previous file-based lookup are hidden,
					// because onPrepareDialog hides every section whose text is empty.
					trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so the new content opens at the top instead of at a scroll offset
					// saved for earlier content.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			}); // handler.post()
		}
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void notifyTrackInfoChanged() {
        trackInfoScrollY = 0;
    }

	private boolean isDifferentFromLastHtml(String html) {
		// A null value counts as not different, so a null uri never starts a stream lookup.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Both buttons share one listener that switches on the button id, while back or an outside
	 * touch reaches onCancel instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create().show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111184_activity_title);
	}

	/**
	 * Takes a RingtoneManager constant (1, 2 or 4), not the sound kind 1 to 3 used in request
	 * codes; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service plays this activity's playlist; playback
		// of another playlist leaves the play button showing.
		boolean playing = (isPlaying && isPlayingCurrentPlaylist());
		// Views are looked up lazily because the controls come from a ViewStub that onCreate
		// inflates.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private static String getAnalyticsEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist template (folder, stored shuffle mode, repeat OFF, the class name
	 * as id) and hands it to the manager through the static setCurrentPlaylist before starting it.
	 * The intent carries the resource ids of the file, title, description and type arrays, so the
	 * manager expands them and saves the result to the JSON file. Progress stays visible until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111184_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio111184/radio_playlist_482854_504518_111184";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The same id is given in onCreate's builder for the non-expandable case.
		builder.id = getClass().getName();
		Radio111184_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111184_track_files);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111184_track_titles);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111184_track_descriptions);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111184_track_types);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111184_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row index saved by savePlaybackState (0 when none was saved). Last it handles
	 * autoplay, but only once both a playlist and a service exist.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111184));
		} else { // adapter exists
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) { // play a track right away
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a track plays when the service is stopped, or when
				// it is paused on a different playlist; a service paused on this playlist keeps
				// its paused position.
				if (audioService.isStopped() || audioService.isPaused() && !matches)
					playTrack(autoPlayTrack);
				// Cleared even when nothing played, so the launch-time track is tried at most
				// once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) playTrack(0);
			} else return; // nothing to do
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from
	 * getPreferences, which holds the list scroll index.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
	}

	// in case playlist shuffle mode hasn't been set yet
	private Playlist.ShuffleMode getShuffleMode() {
		// A stored name wins over every other source; valueOf throws when the stored name matches
		// no ShuffleMode constant.
		String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			// Fallback order: the activity playlist, then the service, then SEQUENTIAL.
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes the mode to the activity playlist, to the service's playlist object and to
	 * preferences, so a playlist built later picks it up through getShuffleMode. commit writes
	 * synchronously; the toast shows only for a non-empty message, and the menu items pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences sp = getPlayerPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Mirrors setShuffleMode, except that the service gets the mode through its setter;
	 * PlaylistManagerReceiver reads REPEAT_MODE back when a playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences sp = getPlayerPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state and current index are stored next to the scroll index
						// under the same editor.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows a dialog that leads to the system screen for changing system settings for this
	 * package; on return, onActivityResult with request code 50 continues into
	 * requestSoundPermission when the grant was given.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingRequestType = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	private void showToast(String message) {
		// Null or empty messages are dropped before the shared Toast is created.
		if (message == null || message.length() <= 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// False whenever the service is unbound or there is no playlist, which is why the
		// receivers and UI updates stay quiet in those states.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is empty; otherwise it checks for
		// the file on disk at the cache path.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private boolean canWriteSettings() {
		// Below API 23 no grant is needed, so only M and later ask Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager tmr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as no phone.
		return(tmr == null || (tmr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * A textColor of -1 means no swatch colour, so the colour is read from the toolbar theme, if
	 * it has one. The secondary colour of that theme becomes accentTextColor, and the primary
	 * colour is applied as a tint to play, pause and stop and as the text colour of the title and
	 * time views.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int tbThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (tbThemeId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbThemeId));
			}
		} else this.textColor = textColor;
		// Stays equal to the text colour when no toolbar theme is found.
		accentTextColor = this.textColor;
		int tbThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tbThemeId != 0) {
			accentTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tbThemeId), this.textColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null) view.setTextColor(this.textColor);
		view= (TextView) findViewById(R.id.time_current);
		if (view != null) view.setTextColor(this.textColor);
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Runs checks in order and stops with a long toast at the first failure: external storage
	 * mounted, playlist present, item found at a valid index, item not a live stream, and
	 * telephony present for a ringtone. On success it starts SetRingtoneService with the item, the
	 * playlist folder and the type.
	 */
	private void startSetRingtoneService(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// type arrives here as a RingtoneManager constant, which is why getRingtoneTypeName
			// works with 1, 2 and 4.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) item = playlist.getItem(index);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Radio111184.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Radio111184.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent ringtoneIntent = new Intent(Radio111184.this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			} else
				Toast.makeText(Radio111184.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else Toast.makeText(Radio111184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Expands the refresh item at once when the menu exists; otherwise startProgressWhenReady
	 * stays true and onCreateOptionsMenu calls this again once the item is found.
	 */
	private void showRefreshProgress() {
		boolean startProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		startProgressWhenReady = startProgress;
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}
	/**
	 * Sets the playlist cursor first, then takes the item from the adapter, so recyclerView must
	 * already be set up by onCreate. Nothing starts without an item or a bound service. When the
	 * service is not yet bound, the play intent doubles as the bind intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Every path in this activity that hands work to the service uses the value 3,
				// here and in the PLAYER_TYPE extras.
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached view makes updatePlaybackUi call setTrackTitle with the new
				// now-playing text, since it sets the title only when this field is null.
				trackTitleView = null;
				if (serviceBound) updatePlaybackUi();
				else {
					serviceBindRequested = true; // see onStart(), onStop()
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even if the view cannot be found, so it still reaches the saved
		// state.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	// connect to the service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// After updating the UI, adopts the service's playlist object when it is the same
		// playlist, so index and state changes made by the service show in the list; a service
		// with no playlist or an empty one is given this activity's playlist instead. Then it runs
		// any pending autoplay.
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused service on this playlist makes the time view blink right away after
			// rebinding.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here on the activity and the service share one Playlist object.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if (pa != null) pa.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Same autoplay rules as updateAdapter; autoPlayTrack plays here without checking
				// the service state, and both flags are cleared so updateAdapter will not repeat
				// them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return; // playTrack() will update
				} else if (autoPlayPending) {
					// Same precedence as in updateAdapter: plays track 0 only when stopped, or
					// when paused on another playlist.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) playTrack(0); // will update adapter
					autoPlayPending = false;
					return; // playTrack() will update
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connect it switches the cache service to the shared cache file and then loads
			// this activity's file if it exists.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111184_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// playlistLoader is dropped along with the cache connection.
			playlistLoader = null;
		}
	};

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
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the current
	 * one and gets the stored repeat and shuffle modes, is synced with the service and shown.
	 * NOT_LOADED starts an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.ShuffleMode shuffleMode;
				Playlist.RepeatMode repeatMode;
				// Computed before the playlist is replaced: true when the service exists and
				// either has no playlist or holds the same one as the current activity playlist.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Defaults to OFF; valueOf throws when the stored name matches no RepeatMode
				// constant.
				repeatMode = Playlist.RepeatMode.valueOf(
						getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				shuffleMode = getShuffleMode();
				// The manager hands the result back through the same static slot that
				// expandPlaylist and savePlaylist fill.
				Playlist newPlaylist = Radio111184_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					// After a load the playlist, now carrying the current modes, is written back
					// through the manager.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
				// keep refresh progress showing
			} else if ("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.ShuffleMode shuffleMode;
				Playlist.RepeatMode repeatMode;
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = Playlist.RepeatMode.valueOf(
						getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio111184_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING ends the progress; load and save errors leave it as it is.
				// A missing STATUS extra skips the switch, and an unknown name makes valueOf
				// throw.
				String s = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		} // onReceive()
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the service's broadcasts only while the service plays this activity's playlist;
	 * everything else, including broadcasts received while unbound, is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or an unknown name makes valueOf throw.
				AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
				switch (stateValue) {
					// Preparing shows the pause button and a steady time view at "0:00", with the
					// now-playing text as the title.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up lazily here; the layout may have none, in
						// which case only the time text resets.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On Stopped the title is blanked unless it shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Pausing starts the blink that the Preparing, Stopped and Playing cases
						// stop.
						if (blinker != null) blinker.start();
						break;
					default:
						break;
				} // switch (stateValue)
				// The whole list is redrawn after any state change so every row can show its new
				// status.
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar, only the time text follows the position.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// callback for Shoutcast metadata
				String title = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string; a non-empty text that arrives while
				// the service is stopped is blanked, unless the title already shows the no-track
				// string.
				if (title == null || title.length() == 0) title = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
				setTrackTitle(title);
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Reconciles, in the background, each playlist item's cache record with the files on disk and
	 * with the service's playback status, and returns a Boolean that tells whether anything
	 * changed. The activity field must be set before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio111184 activity;

		public final void onCancelled() {
		}

		public final Object doInBackground(Object[] objects) {
			boolean listChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean canAutoCache = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// Checks isCancelled on each item so a cancel from onStop ends the loop early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(path)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
								// A record marked downloaded whose file cannot be confirmed,
								// either because it is missing or because cache storage is
								// unavailable, is marked not downloaded.
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									// The cached file is looked up only when storageAvailable is set.
									// Otherwise it counts as missing and the item is marked not
									// downloaded.
									if (storageAvailable) {
										fileExists = activity.cachedFileExists(cacheItem.fileName);
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(path, false);
										listChanged = true;
									}
								} else {
									// The reverse case: a record in DOWNLOADED state without the
									// downloaded flag gets the flag when the file exists and goes
									// back to NONE otherwise; either outcome counts as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (storageAvailable) {
											fileExists = activity.cachedFileExists(cacheItem.fileName);
										}
										if (fileExists) activity.audioCacheService.setDownloaded(path, true);
										else activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
										listChanged = true;
									}
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading only when automatic download is
								// allowed and the item is downloadable and not a live stream.
								if (canAutoCache && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								} else {
									// A record still showing PLAYING or STREAMING for an item that
									// is not the service's current track is reset to STOPPED.
									if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
										if (!playingCurrentPlaylist || !isCurrentTrack) {
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
											listChanged = true;
										}
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service, even when the cache does not track it yet.
							if (playingCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										listChanged = true;
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										listChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file checks run; no playback status is
					// written.
					AudioCacheService cacheService = activity.audioCacheService;
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (cacheService.isTracked(path)) {
								CacheItem cacheItem = cacheService.getCacheItem(path);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (storageAvailable) {
										fileExists = activity.cachedFileExists(cacheItem.fileName);
									}
									if (!fileExists) {
										cacheService.setDownloaded(path, false);
										listChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (storageAvailable) {
											fileExists = activity.cachedFileExists(cacheItem.fileName);
										}
										if (fileExists) cacheService.setDownloaded(path, true);
										else cacheService.setStatus(path, CacheItem.CacheState.NONE);
										listChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed so the raw AsyncTask can hand it to onPostExecute as an Object.
			return new Boolean(listChanged);
		}

		public final void onPostExecute(Object o) {
			Boolean listChanged = (Boolean) o;
			// Skips the redraw when cancelled, when nothing changed, or when the list view is
			// gone.
			if (!isCancelled() && listChanged && activity.recyclerView != null) {
				RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
				if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour, and the controls keep their background.
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" argument.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingRequestType != -1) {
						requestSoundPermission(pendingRequestCode, pendingRequestType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound kind stored by requestSoundPermission; a grant starts the
		// service with the stored track index, while a denial does nothing more.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingRequestType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared on every path, including codes passed to super.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or mode counts as OFF, so the first press sets ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	// Also see onCreateContextMenu()
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1).
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case 6:
				// Track Info
				AudioItem audioItem = playlist == null ? null : playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					// Showing dialog 3 makes onPrepareDialog start the lookup for
					// pendingTrackInfoItem.
					showDialog(3);
				}
				return true;
			case 1:
				if (ringtoneAllowed) {
					// Two steps: without the system write-settings grant the settings screen comes
					// first, and storage permission is asked after its result.
					if (canWriteSettings()) requestSoundPermission(1, index);
					else requestWriteSettingsPermission(1, index);
				}
				return true;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) requestSoundPermission(2, index);
					else requestWriteSettingsPermission(2, index);
				}
				return true;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) requestSoundPermission(3, index);
					else requestWriteSettingsPermission(3, index);
				}
				return true;

			case 4:
				// Share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String shareText = describeTrack(selectedItem);
							// An item that describes to nothing is shared as the listening text
							// with the app name.
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				// Breaking here reaches the final return true, so the entry counts as handled even
				// when no share started.
				break;
			case 11: // Make Available Offline
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Builds a play intent for the track and wraps it in a PendingIntent that
						// is handed to the cache download as its autoplay intent, together with a
						// PendingIntent that loads this playlist file. Separate RequestCodes.next
						// values keep the two PendingIntents distinct, since PendingIntents with
						// the same request code and equal intents are reused.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String trackTitle = trackItem.title;
						Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
						if (pl != null) playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", pl.id);
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111184_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", trackTitle);
						Intent loadIntent = Radio111184_PlaylistManager.createLoadIntent(this, "Radio111184_playlist.json");
						PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
						PendingIntent delayedPlaybackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (delayedPlaybackIntent != null) {
							// Uses the bound cache service directly when there is one, and
							// otherwise starts it with the same uri and autoplay intent as extras.
							if (audioCacheService != null)
								audioCacheService.download(trackItem.uri, false, true, delayedPlaybackIntent);
							else {
								Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", delayedPlaybackIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12: // Download
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// A plain download, with no autoplay when a service is started.
						if (audioCacheService != null) audioCacheService.downloadFile(trackItem.uri);
						else {
							Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;

			case 13: // Cancel download
				// Cancelling needs a bound cache service; without one the entry falls through to
				// the final return true.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;

			case 14: // Play
			case 15:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if (isPlayingPlaylistItem && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(actionIntent);
						return true;
					}
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingPlaylistItem && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(actionIntent);
						return true;
					}
				}
				break;

			case 18: // Reset
				// Resetting the current track stops playback and zeroes its saved progress; any
				// other track only has its progress zeroed, and only when the cache service is
				// bound.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							changed = true;
						}
					}
					if (changed) {
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null) playlistAdapter.notifyDataSetChanged();
					}
					return true;
				}
				break;

			case 19: // Delete From Device
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// Deletes through the bound cache service, or through a DELETE intent when
						// none is bound.
						if (audioCacheService != null) audioCacheService.deleteFile(trackItem.uri);
						else {
							Intent deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = null;
		String msg = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				progressDialog = new ProgressDialog(this);
				msg = getString(R.string.getting_track_info);
				progressDialog.setMessage(msg);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling does nothing more while no task is running, so a lookup that
						// has already answered is not affected.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Removing the dialog rather than dismissing it makes the next
							// showDialog(3) build a fresh one, which runs onPrepareDialog and
							// starts a new lookup.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreate(
			Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111184_activity_title);
 		// Inflates the radio controls into the stub; an inflated id of -1 lets the inflated root
 		// keep its own id from the layout.
 		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler is assumed present; later code such as playTrack calls getAdapter on it
		// without a null check.
		recyclerView.setHasFixedSize(true);
		//use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);
		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("ShowingTrackInfo")) {
				showingTrackInfo = true;
			}
			// A restored dialog or an in-flight lookup forces a maximum age of 0 on the playlist
			// load below.
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean loadFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Taken only on a fresh create, so a recreation after rotation does not replay the
			// launch track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			loadFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !loadFromNotification);
		// When the manager is already busy no new request is sent; progress shows only if it is
		// expanding, and a load ends through the receiver.
		if (Radio111184_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111184_track_types, R.array.Radio111184_track_files);
			}
			if (Radio111184_PlaylistManager.isExpanding(this)) showRefreshProgress();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111184_track_types, R.array.Radio111184_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of 0 is passed instead while track
				// info is involved.
				long maxAge = (showingTrackInfo || trackInfoRequested ? 0
						:  24 *60 *60 *1000 // 24 hours
				);
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built directly from the resource arrays, with no
				// manager round trip and no refresh action.
				Playlist.PlaylistExpander defaultBuilder = new Playlist.PlaylistExpander(this);
				defaultBuilder.folder = "Radio111184/radio_playlist_482854_504518_111184";
				Playlist.PlaylistExpander builder = defaultBuilder
						.addTracks(this, R.array.Radio111184_track_files, R.array.Radio111184_track_titles, R.array.Radio111184_track_descriptions, R.array.Radio111184_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    // Rotation is recorded once at creation.
	    Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (d != null) initialRotation = d.getRotation();
    	applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView view;
		View theView;

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
					theView = trackInfoView.findViewById(R.id.artist_heading);
					View byline = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (theView != null) theView.setVisibility(View.VISIBLE);
						if (byline != null) byline.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (theView != null) theView.setVisibility(View.GONE);
						if (byline != null) byline.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
					theView = trackInfoView.findViewById(R.id.album_heading);
					View ruby = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (theView != null) theView.setVisibility(View.VISIBLE);
						if (ruby != null) ruby.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (theView != null) theView.setVisibility(View.GONE);
						if (ruby != null) ruby.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
					theView = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (theView != null) theView.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (theView != null) theView.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
					theView = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (theView != null) theView.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (theView != null) theView.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
					theView = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (theView != null) theView.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll happens after the description has been laid
							// out; it only runs when a description is shown.
							if (scrollView != null) scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					} else {
						if (theView != null) theView.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				if (pendingTrackInfoItem != null) {
					if (pendingTrackInfoItem.type.isLiveStream()) {
						// A live stream whose uri equals the last failed body skips the network
						// and shows the dialog with empty stats.
						if (isDifferentFromLastHtml(pendingTrackInfoItem.uri)) {
							AudioItem item = pendingTrackInfoItem;
							pendingTrackInfoItem = item;
							// The listener is built around this activity and the item, and the
							// task reports to it.
							Radio111184$15 taskListener = new Radio111184$15(this, item);
							StreamInfoTask task = new StreamInfoTask(taskListener);
							trackInfoTask = task;
							task.execute(new String[]{pendingTrackInfoItem.uri});
						} else
							showTrackInfo(pendingTrackInfoItem, ShoutcastStats.empty());
					} else {
						final AudioItem item = pendingTrackInfoItem;
						pendingTrackInfoItem = item;
						Radio111184$16 taskListener = new Radio111184$16(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(taskListener);
							trackInfoTask = task;
							try {
								String path = item.uri;
								// The asset path is the folder plus the uri: folder
								// "Radio111184/radio_playlist_482854_504518_111184" and uri
								// "a.mp3" open
								// "Radio111184/radio_playlist_482854_504518_111184/a.mp3"; an
								// empty folder leaves the uri alone.
								String folder = playlist != null ? playlist.folder
										: "Radio111184/radio_playlist_482854_504518_111184";
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										showToast(getString(R.string.no_track_info_for, item.title));
									}
								});
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(taskListener);
							trackInfoTask = task;
							task.execute(new String[]{pendingTrackInfoItem.uri});
						}
					}
				} else {
					// With nothing pending, the progress dialog stays and a no-current-track toast
					// is posted.
					if (handler != null) handler.post(new Runnable() {
						public void run() {
							showToast(getString(R.string.no_current_track));
						}
					});
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {

		// A lookup still running is cancelled so its callbacks no longer arrive; the service
		// itself was already unbound in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null) blinker.stop();
		audioService = null; // garbage collect
		super.onDestroy();
	}

	private void updatePlaybackUi() {
		// Acts only while the service plays this playlist. The time shows the service position, or
		// "0:00" when the position is -1, and while playing progressUpdater is scheduled one
		// second later, after removing any queued copy so only one copy is queued.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is refreshed only after playTrack or onStop has cleared the cached
				// view.
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1) setCurrentTimeText(TimeFormatter.format(position));
				else setCurrentTimeText("0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else { // audioService is not active
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms while the service plays; it posts on the seek bar when
		// there is one and on the time view otherwise, and onStop removes it from both.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null) {
					int position = audioService.getPosition();
					if (position != -1) setCurrentTimeText(TimeFormatter.format(position));
					else setCurrentTimeText("0:00");
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Hands the playlist to the manager through the static slot before starting the SAVE request;
	 * the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.action.SAVE", null, this, Radio111184_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111184_playlist.json");
		Radio111184_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false; // let superclass handle it
		switch (item.getItemId()) { // Handle item selection
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				handled = true;
			}
			break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				handled = true;
			}
			break;
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The service's no-track placeholder is not shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, nowPlaying);
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasShareableUri()) {
						if (shareText.length() > 0) shareText = shareText + " ";
						shareText = shareText + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		// Items this switch did not handle go to super.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Also see onItemClick()
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            if(ringtoneAllowed && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onPause() {
		// Saving the scroll here lets updateAdapter restore it after the activity returns or is
		// recreated.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		// For expandable playlists the manager's status decides how to catch up: EXPANDED expands
		// again, SAVED reloads with a 24-hour maximum age, and any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio111184_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(24 *60 *60 *1000);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// restored value is 0.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText); // this is the text displayed above the Play button
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter();
			audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111184.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is loading or expanding.
		if (playlistExpandable && !Radio111184_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
	    if (playlistManagerReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }
		// Cleared so updatePlaybackUi writes the title again after the activity returns.
		trackTitleView = null;
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		seekBar = null;
		hideRefreshProgress();
	}

	private void hideRefreshProgress() {
		// Collapses the refresh action view and cancels any deferred start.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Receives the outcome of a live-stream lookup for one item: a completion shows the stats
	 * through showTrackInfo, which also clears the pending item; a cancel closes the progress
	 * dialog; a failure closes it, posts a no-metadata toast and keeps the failure body for the
	 * comparison in onPrepareDialog.
	 */
	private class UrlInfoTaskListener {
		private final AudioItem itemArg;

		UrlInfoTaskListener(AudioItem itemArg) {
			this.itemArg = itemArg;
		}

		public void onTaskCompleted(ShoutcastStats stats) {
			trackInfoTask = null;
			showTrackInfo(itemArg, stats);
		}

		public void onTaskCancelled() {
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			removeDialog(3);
		}

		public void onTaskFailure(final String body) {
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			removeDialog(3);
			if (handler != null) handler.post(new Runnable() {
				public void run() {
					showToast(getString(R.string.no_metadata_for, itemArg.title));
				}
			});
			lastBadHtml = body;
		}
	}

	/**
	 * Receives the outcome of a file lookup for one item: the completion copies the title, artist,
	 * album and year into the dialog fields on the handler, blanks the Shoutcast section and shows
	 * dialog 2; a cancel closes the progress dialog.
	 */
	private class TrackInfoTaskListener {
		private final AudioItem itemArg;

		TrackInfoTaskListener(AudioItem itemArg) {
			this.itemArg = itemArg;
		}

		public void onTaskCompleted(final TrackInfo metadata) {
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
						trackInfoTitle = metadata.title;
						trackInfoArtist = metadata.artist;
						trackInfoAlbum = metadata.album;
						trackInfoYear = metadata.year;
						trackInfoShoutcast = "";
						trackInfoDescription = itemArg.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				}); // handler.post()
			}
		}

		public void onTaskCancelled() {
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			removeDialog(3);
		}
	}

	/**
	 * Aligns plylst with the service before handing it over: when the service holds a different
	 * object for the same playlist, plylst's cursor moves to the service's current track, and it
	 * takes the service's player state. When the service holds another playlist it returns without
	 * handing anything over; a service with no playlist simply receives plylst.
	 */
	private void syncServicePlaylist(Playlist plylst) {
		if (audioService != null && plylst != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(plylst)) return;
					// Example: the service's index 3 holds the item it is playing, so serPos stays
					// 3 and plylst moves to index 3; otherwise the item is searched by identity,
					// then by uri, and -1 leaves plylst's index unchanged.
					int serPos = servicePlaylist.getCurrentIndex();
					// 1. Try to match service index.
					boolean currentIsService = serPos == -1 ? false : (AudioItem.areSame(servicePlaylist.getItem(serPos), audioService.getCurrentItem()));
					// 2. Look up the service's current item by item, then by file path.
					if (!currentIsService) {
						AudioItem svcItem = audioService.getCurrentItem();
						if (svcItem != null) {
							serPos = plylst.indexOf(svcItem);
							if (serPos == -1) serPos = plylst.indexOfUri(svcItem.uri);
						} else serPos = -1;
					}
					if (plylst.isValidIndex(serPos)) plylst.setCurrentIndex(serPos);
				}
				plylst.playerState = audioService.getState();
			}
			audioService.setPlaylist(plylst);
			audioService.playerType = 3;
		}
	} // syncServicePlaylist()

}

/*
 * Plays one fixed radio playlist through a bound audio service and shows the track list, play,
 * pause and stop controls, the elapsed time and per-track info dialogs. onCreate builds the
 * playlist from resource arrays, or has the playlist manager service load or expand it; the
 * manager answers with local broadcasts, and PlaylistManagerReceiver adopts the result through
 * syncPlaylist and refreshList. onStart binds the audio service and registers three local
 * receivers, and onStop undoes both, so the audio, ringtone and playlist receivers only exist
 * between those calls. Context-menu group ids choose the track action, and setting a ringtone
 * steps through write-settings and storage permission prompts, carried by pendingRequestCode and
 * pendingRequestType.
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

/**
 * Acts as its own click, list-row click and row context-menu listener, so the adapter built in
 * refreshList is passed this three times.
 */
public class Radio111200 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * One helper is shared by every instance; isParentReachable asks it about the "material"
	 * target.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Background colour given to the music controls bar, set only when onToolbarSwatchReady gets a
	 * swatch other than -1.
	 */
	private int swatchColor;

	/**
	 * isNewHtml compares a live stream's uri with this value; if they match, the stats lookup is
	 * skipped and empty stats are shown. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resource arrays need expanding by the playlist manager. In that case
	 * loading, saving, onRestart and onStop all go through the manager service rather than
	 * building the playlist in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. Either
	 * onServiceConnected or refreshList consumes it, whichever finds both the playlist and the
	 * service first.
	 */
	private boolean autoPlayPending;
	private Playlist playlist;
	private AudioService audioService;
	private SeekBar seekBar;
	private CacheBinding cacheInfo;
	private TextView titleView;
	private TextView timeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	String trackAlbum, trackArtist, trackYear, trackShoutcast, trackTitle, trackDescription;
	int infoScrollY;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track's list position. They
	 * are held while the write-settings screen, the rationale dialog and the permission prompt
	 * run, and -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingRequestType = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Starting colour for the play, pause and stop icons and the text, kept until
	 * applyToolbarColors finds a theme colour or receives an explicit one.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;
	private boolean audioBound = false;
	private boolean cacheBound = false;
	/**
	 * The allowed flags decide which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every tick of the blinker; it decides whether the next tick shows or hides
	 * timeView.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * Records that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
	 * can expand the refresh item once it is built.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
	 * and saved across recreation.
	 */
	private boolean refreshNeeded;
	private final Handler handler = new Handler();
	private int rotation = -1;
	int accentColor = -1;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Track index taken from the launch extra "AutoPlayTrack", or -1 for none. It is forced to -1
	 * when no autoplay is pending, and once played it is reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when bindService has been called but the connection may not have arrived yet. It stops
	 * onStart from binding a second time, and onStop unbinds if either this or audioBound is set.
	 */
	private boolean audioStarted = false;
	private CacheSyncTask cacheTask;
	private View infoView;
	/**
	 * Track whose info is being fetched for dialog 3. onPrepareDialog reads it to start the
	 * lookup, and it is saved as a parcelable so a recreated screen can ask again.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * True while the track info dialog (id 2) is up. Both of its dismiss paths clear it, and
	 * onSaveInstanceState uses it to decide whether to save the dialog's scroll offset.
	 */
	boolean showingTrackInfo;


	/**
	 * Adopts the service once it is bound. It merges our playlist with whatever the service
	 * already holds, then runs any autoplay that onCreate requested.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the null checks below allow for it
			// yielding null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			// Runs before the playlist merge, so the controls show the service state straight
			// away; it does nothing unless the service is already playing this playlist.
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes ours without starting
				// playback.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(activePlaylist)) {
					// Same playlist identity: the service's own object is adopted, so the list
					// rows read the current index and state from the very object the service
					// updates.
					playlist = activePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				// An explicit track from the launch intent wins over the default of starting at
				// track 0. Both flags are cleared so that a later refreshList does not start
				// playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Track 0 starts only when the service is stopped, or is paused on another
					// playlist, so a session already running on this playlist is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		public final void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};

	/**
	 * Once bound, the cache service is switched to "audio_cache.dat" and then asked to load
	 * "Radio111200_cache.dat" if that file exists, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio111200_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// cacheInfo is dropped along with the binding.
			cacheInfo = null;
		}
	};

	/**
	 * Each tick toggles the time text between visible and invisible, making it blink.
	 * startBlinking runs it while paused, and stopBlinking halts it and leaves the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				}
				else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service's position and posts itself again 1000
	 * ms later while the service is playing. The chain stops by itself after playback stops, and
	 * onStop removes pending posts from both views.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means nothing is known; the bar gets -1 and the text shows
					// "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", followed by
	 * " " and the uri when the uri is shareable. Without a title only the uri is used. A non-empty
	 * text passes through the listening_to format.
	 */
	private String buildTrackText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			if (title != null && title.length() > 0) {
				text = title;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Commas go only between the parts that are present: artist "B" and year "1999"
				// with no album gives "Song (B, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// The uri is appended only to a titled item; an untitled item uses its uri alone,
				// in the else branch.
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result comes back as "", which lets both share paths swap in the app name.
		return (text.length() > 0) ? getString(com.fenvanix.washingtonusa.R.string.listening_to, text) : "";
	}

	/**
	 * Records the pending request and then either asks for storage permission or, if it is already
	 * granted, sets the sound at once. The type argument carries the track's list position and is
	 * passed on as setRingtoneFromItem's position.
	 */
	private void checkStoragePermissionAndSet(int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the permission prompt only appears after the user confirms.
			// Its result arrives in onRequestPermissionsResult with pendingRequestCode as the
			// request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(com.fenvanix.washingtonusa.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio111200.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or cancelling the rationale drops the pending
									// request, so a later result cannot act on it.
									pendingRequestCode = -1;
									pendingRequestType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Request codes map to sound types: 1 to ringtone, 2 to notification and 3 to alarm.
			switch (requestCode) {
			case 1:
				setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
	 * onCreate and onRestart pass 86400000 (24 × 60 × 60 × 1000, one day). The answer comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent serviceIntent = new Intent("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.action.LOAD", null, this,
				Radio111200_PlaylistManager.class);
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111200_playlist.json");
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private static String getAnalyticsEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id encodes the row position;
	 * onContextItemSelected reads both back. Groups: 6 track info, 1 ringtone (only when
	 * hasTelephony), 2 notification, 3 alarm, 4 share. No menu is built for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, com.fenvanix.washingtonusa.R.string.audio_context_menu_track_info);
			}
			else {
				// A null item at a valid index still gets the sound and share entries, under a
				// generic header.
				menu.setHeaderTitle(com.fenvanix.washingtonusa.R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, com.fenvanix.washingtonusa.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, com.fenvanix.washingtonusa.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, com.fenvanix.washingtonusa.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, com.fenvanix.washingtonusa.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.fenvanix.washingtonusa.R.string.Radio111200_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.fenvanix.washingtonusa.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, asking about the "material" target.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen opened in
		// requestWriteSettingsPermission. If the permission is now granted, the pending request
		// moves on to the storage step; otherwise it is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked control's id. Play, pause and stop need a bound service; previous
	 * and next fall back to moving the local selection when the service holds another playlist.
	 */
	public void onClick(View v) {
		Intent intent;
		if (v != null) {
			int id = v.getId();
			if (id == com.fenvanix.washingtonusa.R.id.play) {
				if (audioService != null) {
					// Hands over our playlist before the play action, so the index in the intent
					// refers to this playlist. With no playlist the index is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == com.fenvanix.washingtonusa.R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == com.fenvanix.washingtonusa.R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == com.fenvanix.washingtonusa.R.id.prev) {
				// When the service plays this playlist, the service steps; otherwise only the
				// local current index moves and the list is redrawn, with no playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == com.fenvanix.washingtonusa.R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == com.fenvanix.washingtonusa.R.id.indicator_shuffle) {
				Playlist.ShuffleMode newShuffleMode;
				// Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				// getPlaylistMode gives the stored preference first.
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(newShuffleMode, getString(com.fenvanix.washingtonusa.R.string.audio_shuffle_is_on));
				}
				else {
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newShuffleMode, getString(com.fenvanix.washingtonusa.R.string.audio_shuffle_is_off));
				}
			}
			else if (id == com.fenvanix.washingtonusa.R.id.indicator_repeat) {
				Playlist.RepeatMode newRepeatMode;
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or repeat mode
				// counts as OFF, so the first tap sets ONE_TRACK.
				Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				switch (currentRepeatMode) {
				case OFF:
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, getString(com.fenvanix.washingtonusa.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, getString(com.fenvanix.washingtonusa.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, getString(com.fenvanix.washingtonusa.R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
	 * action. Groups 1 to 19 that fall through their case via break still reach the return true
	 * after the switch, so they count as handled even when nothing happened.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int category = item.getGroupId();
			switch (category) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// With write-settings already allowed, go straight to the storage
						// permission step; otherwise the write-settings dialog comes first and
						// onActivityResult resumes the chain.
						checkStoragePermissionAndSet(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							String text = buildTrackText(playlistItem);
							if (text.length() == 0) {
								// A track with neither title nor uri still shares "listening to"
								// followed by the app name.
								text = getString(com.fenvanix.washingtonusa.R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else {
						Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						// Only records the item and shows the progress dialog; onPrepareDialog for
						// id 3 starts the lookup.
						pendingItem = infoItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// download the track and play it when finished
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Builds a PLAY intent for this position, wraps it in a PendingIntent, and
						// passes it with the download so the service can play once the file is in.
						// A second PendingIntent, with its own RequestCodes.next() code, carries a
						// load of "Radio111200_playlist.json" for the audio service.
						int callbackRequestCode = RequestCodes.next();
						Playlist downloadPlaylist = this.playlist;
						String trackTitle = trackItem.title;
						Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
						if (downloadPlaylist != null) {
							playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", downloadPlaylist.id);
						}
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
								Radio111200_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio111200_PlaylistManager.createLoadIntent(this, "Radio111200_playlist.json");
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent callbackIntent = PendingIntent.getService(this, callbackRequestCode, playIntent, 0);
						if (callbackIntent != null) {
							// A bound cache service takes the call directly; otherwise the same
							// request goes out as a DOWNLOAD intent with AUTOPLAY set.
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true, callbackIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", callbackIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					// Downloads only, with no playback. Live streams and items that are not
					// downloadable are skipped.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(trackItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
							cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the service's current track, and only when the
				// service holds this playlist; any other row does nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case 18:
				// For the current track, playback stops and then the cached progress is set to 0.
				// For any other track only the progress is reset. The list is redrawn so the rows
				// show the change.
				boolean updateNeeded = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						updateNeeded = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
						updateNeeded = true;
					}
					if (updateNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (cacheService != null) {
							// Deletes through the bound cache service, or through a DELETE intent
							// to AudioCacheService when it is not bound.
							cacheService.deleteCachedFile(trackItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
							startService(cacheIntent);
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
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores saved state, decides on autoplay and gets the
	 * playlist, either built at once or requested from the manager.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.fenvanix.washingtonusa.R.string.Radio111200_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(com.fenvanix.washingtonusa.R.id.music_controls);
		if (viewStub != null) {
			// The controls layout is inflated here, before the findViewById calls below that look
			// for its buttons. NO_ID lets the inflated root keep the id from its own layout.
			viewStub.setLayoutResource(com.fenvanix.washingtonusa.R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.fenvanix.washingtonusa.R.id.recycler);
		// Fixed size: the playlist adapter is assumed not to change the RecyclerView's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean statusChanged = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info lookup that was under way makes the load below use a max age of 0.
			if (pendingItem != null) {
				statusChanged = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay only on a fresh launch that did not come from a notification; otherwise any
		// requested track is discarded.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		if (!autoPlayPending) {
			autoPlayTrack = -1;
		}
		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// plain one is built from the resource arrays and shown at once. When the manager is busy,
		// the screen waits for its broadcast and shows the refresh spinner if it is expanding.
		if (!Radio111200_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.fenvanix.washingtonusa.R.array.Radio111200_track_types, com.fenvanix.washingtonusa.R.array.Radio111200_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				requestPlaylistLoad(showingTrackInfo || statusChanged ? 0L : 86400000L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio111200/radio_playlist_482854_504518_111200";
				builder = builder.addTracks(this, com.fenvanix.washingtonusa.R.array.Radio111200_track_files, com.fenvanix.washingtonusa.R.array.Radio111200_track_titles, com.fenvanix.washingtonusa.R.array.Radio111200_track_descriptions, com.fenvanix.washingtonusa.R.array.Radio111200_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only recomputed on a fresh start; after recreation the restored values stand.
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this, com.fenvanix.washingtonusa.R.array.Radio111200_track_types, com.fenvanix.washingtonusa.R.array.Radio111200_track_files);
			}
			if (Radio111200_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}
		// -1 means derive the colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Id 2 is the track info dialog; its view is kept in infoView so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll. Id 3 is the progress dialog shown while the
	 * info lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			infoView = LayoutInflater.from(this).inflate(com.fenvanix.washingtonusa.R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.fenvanix.washingtonusa.R.string.track_info_dialog_title).setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface which) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(com.fenvanix.washingtonusa.R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the lookup and removes the dialog, so the next
					// showDialog(3) builds a fresh one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is shown as an action when allowed, otherwise removed. The refresh item is
	 * kept only when refreshNeeded, and a spinner request made earlier (progressWhenReady) is
	 * replayed now that the item exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.fenvanix.washingtonusa.R.menu.radio_list_options_menu, menu);
		MenuItem item;
		if (shareVisible) {
			item = menu.findItem(com.fenvanix.washingtonusa.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.fenvanix.washingtonusa.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.fenvanix.washingtonusa.R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(com.fenvanix.washingtonusa.R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.fenvanix.washingtonusa.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	protected void onDestroy() {
		// Cancelling the lookup here keeps a late answer from touching this screen's dialogs.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items left unhandled, such as a repeat option with no playlist, go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case com.fenvanix.washingtonusa.R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case com.fenvanix.washingtonusa.R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, com.fenvanix.washingtonusa.R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case com.fenvanix.washingtonusa.R.id.refresh:
			// The list position is saved before the playlist is rebuilt.
			savePlayerState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case com.fenvanix.washingtonusa.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		case com.fenvanix.washingtonusa.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		case com.fenvanix.washingtonusa.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case com.fenvanix.washingtonusa.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case com.fenvanix.washingtonusa.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case com.fenvanix.washingtonusa.R.id.share: {
				String text = "";
				// Prefers the service's now-playing text unless it is the no_track placeholder,
				// and adds the current item's uri when it is shareable. Without a current track in
				// the service, the local current item is used; the app name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(com.fenvanix.washingtonusa.R.string.no_track))) {
						text = getString(com.fenvanix.washingtonusa.R.string.listening_to, title);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null) {
						if (ai.hasShareableUri()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += ai.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(com.fenvanix.washingtonusa.R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	protected void onPause() {
		super.onPause();
		// Saves the list scroll position, the player state and the current track to the activity's
		// own preferences.
		savePlayerState();
		retainingInstance = false;
	}

	/**
	 * Id 2 fills each info row from the track fields, hiding the heading, divider and text of any
	 * empty value. Id 3 starts the info lookup for pendingItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView text;
				View heading, line;
				text = (TextView) infoView.findViewById(com.fenvanix.washingtonusa.R.id.title_text);
				if (text != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						text.setText(trackTitle);
					}
					else {
						// A missing title shows track_has_no_title rather than an empty row.
						text.setText(getString(com.fenvanix.washingtonusa.R.string.track_has_no_title));
					}
				}
				heading = infoView.findViewById(com.fenvanix.washingtonusa.R.id.artist_heading);
				line = infoView.findViewById(com.fenvanix.washingtonusa.R.id.artist_line);
				text = (TextView) infoView.findViewById(com.fenvanix.washingtonusa.R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(com.fenvanix.washingtonusa.R.id.album_heading);
				line = infoView.findViewById(com.fenvanix.washingtonusa.R.id.album_line);
				text = (TextView) infoView.findViewById(com.fenvanix.washingtonusa.R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(com.fenvanix.washingtonusa.R.id.year_heading);
				line = infoView.findViewById(com.fenvanix.washingtonusa.R.id.year_line);
				text = (TextView) infoView.findViewById(com.fenvanix.washingtonusa.R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(com.fenvanix.washingtonusa.R.id.shoutcast_heading);
				line = infoView.findViewById(com.fenvanix.washingtonusa.R.id.shoutcast_line);
				text = (TextView) infoView.findViewById(com.fenvanix.washingtonusa.R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = infoView.findViewById(com.fenvanix.washingtonusa.R.id.description_heading);
				line = infoView.findViewById(com.fenvanix.washingtonusa.R.id.description_line);
				text = (TextView) infoView.findViewById(com.fenvanix.washingtonusa.R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll restore is posted, so it runs after the description text set
						// above has been laid out.
						final ScrollView a = (ScrollView) infoView.findViewById(com.fenvanix.washingtonusa.R.id.scrollview);
						if (a != null) {
							a.post(new Runnable() {
								public final void run() {
									a.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem currentItem = pendingItem;
			if (currentItem != null) {
				// Live streams ask for stream stats unless the uri matches lastBadHtml; in that
				// case empty stats are shown directly.
				if (currentItem.type.isLiveStream()) {
					if (isNewHtml(currentItem.uri)) {
						pendingItem = currentItem;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
							public final void onResult(ShoutcastStats stats) {
								showTrackInfo(currentItem, stats);
							}

							public final void onError(String url, int errorCode) {
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											Toast.makeText(Radio111200.this, com.fenvanix.washingtonusa.R.string.bad_metadata_server, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						// infoTask is kept so that cancelling the progress dialog, or onDestroy,
						// can cancel the lookup.
						infoTask = new StreamInfoTask(new Radio111200$15(this, currentItem));
						infoTask.execute(new String[] {currentItem.uri});
					}
					else {
						showTrackInfo(currentItem, ShoutcastStats.empty());
					}
				}
				else {
					pendingItem = currentItem;
					TrackInfoCallback listener = new TrackInfoCallback() {
						public final void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(currentItem, ShoutcastStats.empty());
						}

						public final void onError(Throwable error) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										Toast.makeText(Radio111200.this, com.fenvanix.washingtonusa.R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					// Packaged assets are opened as a file descriptor; other items go to the
					// remote lookup by uri.
					if (currentItem.isAsset()) {
						infoTask = new AssetInfoTask(new Radio111200$16(this, currentItem));
						try {
							String path = currentItem.uri;
							// The asset path is the folder plus the item uri: uri "a.mp3" becomes
							// "Radio111200/radio_playlist_482854_504518_111200/a.mp3". An empty or
							// null folder leaves the uri unchanged.
							String folder = playlist != null ? playlist.folder : "Radio111200/radio_playlist_482854_504518_111200";
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor assetFd = getAssets().openFd(path);
							infoTask.execute(new AssetFileDescriptor[] {assetFd});
						}
						catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										removeDialog(3);
										Toast.makeText(Radio111200.this, com.fenvanix.washingtonusa.R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						infoTask = new RemoteInfoTask(new Radio111200$16(this, currentItem));
						infoTask.execute(new String[] {currentItem.uri});
					}
				}
			}
			else {
				// No pending item: the progress dialog is taken down with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						public final void run() {
							removeDialog(3);
							Toast.makeText(Radio111200.this, com.fenvanix.washingtonusa.R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Codes 1 to 3 come from checkStoragePermissionAndSet; pendingRequestType holds the track
	 * position. The pending values are cleared after every result, including codes handed to the
	 * superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed here. A status of EXPANDED expands again from
		// resources, and SAVED reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio111200_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set before the superclass call and cleared again in onPause.
		retainingInstance = true;
		Object o = super.onRetainCustomNonConfigurationInstance();
		return o;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the track being looked up, so onCreate can restore it and force a reload with a
		// max age of 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollView;
		// The scroll offset is written only while the info dialog is showing; otherwise there is
		// no key and onCreate reads 0.
		if (showingTrackInfo && infoView != null) {
			scrollView = infoView.findViewById(com.fenvanix.washingtonusa.R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStart() {
		super.onStart();
		// playerType is refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; audioStarted keeps a second
		// bind from happening before onServiceConnected arrives.
		if (!audioBound && !audioStarted) {
			audioStarted = true;
			Intent audioStartIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			audioStartIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when it is null, which matches onStop unregistering it
		// and setting it back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows any playback already under way; it does nothing until the service is bound.
		updateNowPlaying();
	}

	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is idle, so a load or expand still in
		// progress is not overwritten.
		if (playlistExpandable && !Radio111200_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// audioStarted covers a bind that has been issued but not yet connected, so that case is
		// unbound too.
		if (audioBound || audioStarted) {
			unbindService(audioConnection);
			audioBound = false;
			audioStarted = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The progress runnable can be posted on either view, so callbacks are removed from both.
		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		// Clearing titleView makes the next updateNowPlaying reread the now-playing text.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	protected void onToolbarSwatchReady(int swatch, int color) {
		// -1 means no swatch; the controls keep their background, but the toolbar colours are
		// still applied.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(com.fenvanix.washingtonusa.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(color);
	}

	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.fenvanix.washingtonusa.R.layout.audio_main);
	}

	/**
	 * -1 takes the text colour from the toolbar theme when there is one; any other value is used
	 * as given. tintColor is then derived from the text colour through the same theme. Play, pause
	 * and stop are tinted with SRC_IN, and the title and time text are recoloured.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				textColor = toolbarTextColor;
			}
		}
		else {
			textColor = toolbarTextColor;
		}
		tintColor = textColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
		}
		ImageView view = (ImageView) findViewById(com.fenvanix.washingtonusa.R.id.play);
		if (view != null) {
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(com.fenvanix.washingtonusa.R.id.pause);
		if (view != null) {
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusView = (TextView) findViewById(com.fenvanix.washingtonusa.R.id.track_title);
		if (statusView != null) {
			statusView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(com.fenvanix.washingtonusa.R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		view = (ImageView) findViewById(com.fenvanix.washingtonusa.R.id.stop);
		if (view != null) {
			view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands the manager an empty playlist shell (folder, modes, id) as its current playlist, then
	 * sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING. The spinner shown here is
	 * hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio111200_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio111200/radio_playlist_482854_504518_111200";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio111200_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", com.fenvanix.washingtonusa.R.array.Radio111200_track_files);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", com.fenvanix.washingtonusa.R.array.Radio111200_track_titles);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenvanix.washingtonusa.R.array.Radio111200_track_descriptions);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenvanix.washingtonusa.R.array.Radio111200_track_types);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111200_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist on later ones, then scrolls to
	 * the "listIndex" saved by savePlayerState. Without a bound service, the autoplay flags stay
	 * set for onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, com.fenvanix.washingtonusa.R.layout.audio_list_row_radio111200));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Unlike the connection path, an explicit track plays here only if the service is
			// stopped or paused on another playlist; the request is cleared either way.
			if (autoPlayTrack >= 0) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isAudioPlaylist = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isAudioPlaylist = playlist.isSamePlaylist(audioPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Nothing is pending, so the flags are left as they are.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE; the list position
	 * and player state use the per-activity getPreferences instead.
	 */
	private SharedPreferences getPreferences7() {
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, then the local playlist, then the service, then SEQUENTIAL. A
	 * stored name that is not a ShuffleMode makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getPreferences7().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// none.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared even when the menu item is missing, so a later onCreateOptionsMenu does not show
		// the spinner.
		progressWhenReady = false;
	}

	/**
	 * path is the cache file name; the cache service maps it to a full path, and the file's
	 * existence decides. The result is false without a bound cache service or for an empty path.
	 */
	private boolean isCached(String path) {
		boolean result = false;
		if (cacheService == null) {
			return false;
		}
		if (path != null && path.length() > 0) {
			String cachePath = cacheService.getCachePath(path);
			if (new File(cachePath).exists()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Selects the index locally first, then takes the item from the adapter. Nothing is sent
	 * without an adapter item or a bound service.
	 */
	private void playTrack(int index) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		Intent intent;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so that updateNowPlaying sets the new track's title.
				titleView = null;
				// If the connection has dropped, the same play intent is used to bind again, and
				// onServiceConnected refreshes the controls.
				if (!audioBound) {
					audioStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles; any other button, or cancelling, drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRequestType = type;
		showConfirmDialog(getString(com.fenvanix.washingtonusa.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						Intent intent;
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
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
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	private void savePlayerState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is (NO_POSITION). commit writes
			// synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager as its current playlist before SAVE is sent, so the service
	 * saves this object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.action.SAVE", null, this,
				Radio111200_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111200_playlist.json");
		Radio111200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Needs mounted external storage and a valid position. Live streams are refused, and a
	 * ringtone is refused on a device without telephony. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the sound type.
	 */
	private void setRingtoneFromItem(int position, int type) {
		AudioItem track = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(com.fenvanix.washingtonusa.R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, com.fenvanix.washingtonusa.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				else {
					Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(com.fenvanix.washingtonusa.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applied to the service, then the local playlist, then stored as REPEAT_MODE, which
	 * PlaylistManagerReceiver reads back when a playlist arrives.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPreferences7();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service's playlist object is updated too, since it can be a different object from the
	 * local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPreferences7();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private String getRingtoneTypeName(int type) {
		int nameResId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = com.fenvanix.washingtonusa.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = com.fenvanix.washingtonusa.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = com.fenvanix.washingtonusa.R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are valid; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	/**
	 * The view is looked up lazily and may stay null before the controls exist; the text is then
	 * dropped.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(com.fenvanix.washingtonusa.R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	private void setTitleText(String text) {
		// Stored even when no view exists, so it is saved under "StatusText" and shown again on
		// recreation.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.fenvanix.washingtonusa.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller) {
		android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceller).create();
		dlg.show();
	}

	/**
	 * If the menu is not built yet, only progressWhenReady is set, and onCreateOptionsMenu expands
	 * the item later.
	 */
	private void showRefreshAction() {
		boolean progressNow = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressNow = false;
		}
		progressWhenReady = progressNow;
	}

	/**
	 * One Toast is reused, so rapid mode toggles replace its text instead of queueing toasts.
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
	 * Clears the task right away, then posts to the handler, which was created with the activity:
	 * it removes the progress dialog, fills the info fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, stats);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

	/**
	 * Points the service at toSync. If the service holds a different object with the same
	 * identity, the current index is carried over from that object, or found by matching the
	 * service's current item, first by item and then by uri. The service's state is copied across.
	 */
	private void syncPlaylist(Playlist toSync) {
		if (audioService != null && toSync != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				if (!audioPlaylist.equals(playlist)) {
					// A service playlist with a different identity leaves toSync untouched,
					// including its player state and the service assignment.
					if (!audioPlaylist.isSamePlaylist(toSync)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if its item matches the
					// service's current item; otherwise toSync is searched. An invalid result
					// leaves toSync's index as it was.
					if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = toSync.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = toSync.indexOfUri(current.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (toSync.isValidIndex(currentIndex)) {
						toSync.setCurrentIndex(currentIndex);
					}
				}
				toSync.playerState = audioService.getState();
			}
			audioService.setPlaylist(toSync);
			audioService.playerType = 3;
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Does nothing before timeView exists; otherwise it stops the blinker and leaves the time
		// visible.
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops: the bar and time go back to 0.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.fenvanix.washingtonusa.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is set only when titleView is
	 * null, so only after onStop or playTrack. The progress runnable is removed before it is
	 * posted, keeping a single chain.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play shows unless this playlist is playing; pause shows in exactly the opposite case.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying = false;
		if (playing && isPlayingThisPlaylist()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.play);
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
			pauseButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.pause);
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

	private void fillTrackInfo(AudioItem item, ShoutcastStats stats) {
		String sep = System.getProperty("line.separator");
		if (stats != null && stats != ShoutcastStats.empty()) {
			// Stats add the stream's song title after two line separators: item "Station" and song
			// "Tune" give "Station", a blank line, then "Tune".
			trackTitle = stats.getSongTitle().length() > 0 ? item.title + sep + sep + stats.getSongTitle() : item.title;
			// Online or offline follows stats.status != 0, followed by the current and unique
			// listeners, peak, max and bitrate lines.
			trackShoutcast = getString(stats.status != 0 ? com.fenvanix.washingtonusa.R.string.metadata_status_online
					: com.fenvanix.washingtonusa.R.string.metadata_status_offline) + sep +
					getString(com.fenvanix.washingtonusa.R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep +
					getString(com.fenvanix.washingtonusa.R.string.metadata_peak_listeners, stats.peakListeners) + sep +
					getString(com.fenvanix.washingtonusa.R.string.metadata_max_listeners, stats.maxListeners) + sep +
					getString(com.fenvanix.washingtonusa.R.string.metadata_bitrate, stats.bitrate);
		}
		else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		// Artist, album and year are blanked, so onPrepareDialog hides those rows.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Reconciles the cache service's records for each playlist uri with the files on disk and with
	 * what the service is playing. It returns true when any record changed, so onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio111200 activity;

		CacheSyncTask() {
		}

		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean autoDownloadEnabled = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// isPlaying here means the service holds this playlist, not that audio is
					// sounding.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared with
					// AudioItem.empty() rather than the service's current item.
					AudioItem currentFromAudio = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled, so onStop's cancel ends the pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean matches = playlistItem.isSameAs(currentFromAudio);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.downloaded) {
									// A record marked downloaded loses the flag when the storage
									// is unavailable or the file is gone.
									if (!(storageAvailable && activity.isCached(item.fileName))) {
										activity.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag gets the flag if the
									// file exists; otherwise it is reset to NONE.
									if (storageAvailable && activity.isCached(item.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState status = item.state;
								// With auto-download allowed, QUEUED records start downloading,
								// except live streams and items that are not downloadable.
								if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(playlistItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !matches)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							if (isPlaying && matches) {
								CacheItem.CacheState newStatus;
								// The service's current track gets STREAMING, PLAYING or PAUSED; a
								// service in any other state leaves it unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newStatus);
								result = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file reconciliation above is done.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.downloaded) {
									if (storageAvailable && activity.isCached(item.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								}
								else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCached(item.fileName)) {
										activity.cacheService.setDownloaded(uri, true);
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(result);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			// The list is redrawn only when the pass finished uncancelled and changed something.
			if (!isCancelled() && b.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		public void onReceive(Context context, Intent inn) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, use the stored repeat, reapply the
	 * shuffle mode and sync with the service. Only LOADED saves, since expanding is asked to save
	 * on its own. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares against the old playlist;
				// a service with no playlist counts as a match.
				boolean audioPlayingPlaylist = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					audioPlayingPlaylist = p == null || p.isSamePlaylist(playlist);
				}
				// REPEAT_MODE defaults to OFF; an unknown stored name makes valueOf throw.
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.valueOf(getPreferences7().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio111200_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					savePlaylist();
					if (audioPlayingPlaylist) {
						// audioPlayingPlaylist can only be true with a bound service, so
						// audioService is non-null here.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioPlayingPlaylist = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					audioPlayingPlaylist = p == null || p.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.valueOf(getPreferences7().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio111200_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (audioPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager had no playlist to return.
				hideRefreshAction();
			}
			else if ("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.fenvanix.washingtonusa.Radio111200.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if (errorText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					// Only ERROR_EXPANDING acts, by hiding the spinner; the other statuses change
					// nothing.
					switch (status) {
					default:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from the audio service's broadcasts. Every action is ignored unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				int playerType = intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// STATE names must match AudioService.PlaybackState, or valueOf throws.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(newState);
				switch (audioState) {
				case Playing:
					updateNowPlaying();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				// Stopped resets the progress and clears the title, unless it already shows the
				// no_track text.
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(com.fenvanix.washingtonusa.R.string.no_track))) {
						setTitleText("");
					}
					break;
				// Preparing shows the now-playing text and the pause button and sets the time to
				// "0:00".
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				// Every state change redraws the list, so the rows show the new current track and
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int posn = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(posn);
					setTimeText(TimeFormatter.format(posn));
				}
				else {
					int posn = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(posn));
				}
			}
			else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text. Other text is blanked while the service is
				// stopped, unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(com.fenvanix.washingtonusa.R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState audioState = audioService.getState();
						if (audioState == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(com.fenvanix.washingtonusa.R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTitleText(text);
			}
			else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				// A reported error replaces the title text; a null message leaves the title as it
				// was.
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}
}

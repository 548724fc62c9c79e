/*
 * Shows a radio playlist in a list and controls playback by binding to an audio service and
 * sending it play, pause, stop, previous and next intents. The playlist is built directly from
 * resource arrays, or, when it is expandable, a playlist-manager service loads, expands and saves
 * it and reports back through local broadcasts that PlaylistManagerReceiver handles. When the
 * service connects, the activity and service reconcile their playlists so both can share one
 * object, and AudioServiceReceiver keeps the title, time, seek bar and play/pause buttons in step
 * with the service's state. Context-menu actions open track info dialogs, share text, set a track
 * as a system sound after write-settings and storage permission checks, and drive cache downloads.
 * onStart binds and registers receivers and onStop undoes both, so the two must stay paired.
 */
package com.fenvanix.washingtonusa;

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
import android.support.v4.view.MenuItemCompat;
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

public class Radio111175 extends AndromoActivity implements android.view.View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Set only when onToolbarSwatchReady receives a colour other than -1; it is then painted
	 * behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * The last text given to the title view, kept even when the view is missing, so it can be
	 * saved in the instance state and compared against the no-track string when playback stops.
	 */
	private String statusText;
	/**
	 * -1 means the accent colour has not been looked up yet; onCreate fills it once, and it is
	 * passed when the app name is used as fallback share text.
	 */
	int accentColor = -1;
	/**
	 * The sound request held across permission dialogs and the system settings screen: a
	 * REQUEST_PERMISSION_SET_* code and a playlist index, or -1 for none. Every outcome, whether
	 * granted, denied or cancelled, resets both back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
	/**
	 * Read from preferences in each onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Tint for the play, pause and stop icons and the title and time text, set by applyColorTheme;
	 * secondaryColor is derived from it there.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is raised as soon
	 * as bindService is called, so onStart does not bind a second time while a connection is
	 * pending. onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * These flags gate which sound and share entries the context menu adds and which of them
	 * onContextItemSelected acts on; only sharing starts enabled.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean showShareAction = true;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Flipped by the blinker on every tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created along with the activity on the main thread, so runnables posted to it run on the UI
	 * thread whichever thread calls post.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private CacheBinding connectionState;
	private View trackInfoView;
	/**
	 * The contents of the track info dialog, kept in fields so onSaveInstanceState can store them
	 * and onCreate restore them, and so onPrepareDialog can fill the dialog's views from them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being looked up; it is set before the progress dialog is shown and
	 * cleared when a result, error or cancel arrives.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a write from any thread is seen by later reads. isDifferentFromLast compares a
	 * stream uri against it, letting a stream whose lookup last failed skip a new network task.
	 */
	volatile String lastBadHtml;
	/**
	 * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog;
	 * DIALOG_TRACK_INFO shows the result, DIALOG_GETTING_TRACK_INFO shows progress while starting
	 * the lookup.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True when the playlist is loaded and expanded by the playlist-manager service rather than
	 * built once from resource arrays; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it is cleared after the
	 * first auto-play attempt so the playlist is not restarted later.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu reads it and expands the item once it is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept at all; without it onCreateOptionsMenu removes the
	 * item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
	 * only when it is set.
	 */
	boolean showingTrackInfo;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is read only when
	 * there is no saved state and takes precedence over autoPlayOnStart.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Codes 1 to 3 serve both as permission request codes and as pendingRequestType values, so
	 * onRequestPermissionsResult can choose the sound type from the request code alone. 50 is the
	 * activity-result code for the write-settings screen.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM = 3;
	private static final int REQUEST_SYSTEM_SETTINGS = 50;

	/**
	 * Runs when binding to the audio service completes and reconciles the activity's playlist with
	 * the one the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder carries a reference to the service; get() may yield null, and the later
			// checks on audioService guard against that.
			audioService = ((ServiceBinder<AudioService>) serviceBinder).serviceReference.get();
			serviceBound = true;
			// This does nothing unless the service already holds this playlist, so it only
			// refreshes the UI when the activity reconnects to its own playback.
			updatePlaybackUi();
			// Restarts the blinking time display when the service is paused on this playlist.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			// Sync playlist with service playlist, if applicable
			
			if (playlist != null && audioService != null) {
				// Get a playlist that the service associated with
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// When the service holds a non-empty playlist that is the same as this one, the
				// activity adopts the service's instance so both share the current index and
				// state. When the service holds nothing, it receives the activity's playlist
				// instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's playlist if the activity's one
					// is considered to be the same as the service's one.
					
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here on the activity and service share one object, and the adapter
						// is pointed at it so its rows show the service's state.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Give the activity's playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// A track requested by the launching intent wins over plain auto-play. Both flags
				// are cleared so refreshPlaylistView does not start playback a second time.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					// If the service is stopped, playback starts at track 0. If it is paused on a
					// different playlist, this one starts instead. If it is playing anything, or
					// paused on this playlist, it is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioCacheService = ((ServiceBinder<AudioCacheService>) serviceBinder).serviceReference.get();
			cacheServiceBound = true;
			// The cache file is selected first and then loaded only if present; the rest of the
			// code relies on this order.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111175_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			connectionState = null;
		}
	};

	// Makes the current time text blink while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// When blinkOn is false the text is hidden, so successive ticks alternate hidden
				// and shown.
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the time display once a second: each run posts itself again 1000 ms later only while
	 * the service is playing, so the chain stops on its own after a pause or stop. A position of
	 * -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					// The delayed repost uses whichever view is available, the seek bar when
					// present and otherwise the time text.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) setCurrentTime(TimeFormatter.format(pos));
					else setCurrentTime("0:00");
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	// Formats a track for sharing as plain text, or "" when it has no title or uri
	
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, year)", leaving out empty parts, and appends the uri if it
		// can be shared. For example, title "Song", artist "A", no album and year "1999" give
		// "Song (A, 1999)". With no title the uri alone is used. The result is wrapped in the
		// listening_to string, or "" is returned when nothing was found.
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false, hasAlbum = false, hasYear = false;
				if (artist != null && artist.length() > 0) hasArtist = true;
				if (album != null && album.length() > 0) hasAlbum = true;
				if (year != null && year.length() > 0) hasYear = true;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear) title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				track = title;
				// The uri is separated from the title by one space, and only uris the item reports
				// as shareable are added.
				if (item.hasShareableUri()) {
					if (track.length() > 0) track += " ";
					track += item.uri;
				}
			} else {
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) track = item.uri;
			}
		}
		return track.length() > 0 ? getString(com.fenvanix.washingtonusa.R.string.listening_to, track) : "";
	}
	
	// Requests permission to set "sound" to the track with index "position"
	// in the playlist. "sound" is indicated by "type"
	
	private void requestSetSound(int type, int position) {
		// The request is stored first because the permission dialog and result callback cannot
		// carry the index. If storage permission is already granted, the sound is set at once;
		// otherwise a rationale dialog or the system permission prompt follows, and
		// onRequestPermissionsResult finishes the job.
		pendingRequestType = type;
		pendingRequestIndex = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(com.fenvanix.washingtonusa.R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(android.content.DialogInterface dialog, int which) {
						switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio111175.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						case android.content.DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				}, new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(android.content.DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				// The index was stored just above, so pendingRequestIndex equals position here.
				setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION:
				setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_SET_ALARM:
				setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist-manager service to load the saved JSON playlist, accepting a file no older
	 * than maxAgeMillisec. PlaylistManagerReceiver then receives PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisec) {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.LOAD",
				null, this, Radio111175_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111175_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
		startService(intent);
	}
	
	/**
	 * Posts to the main-thread handler, so the dialog work runs on the UI thread whichever thread
	 * delivers the result.
	 */
	// The track info callbacks clear the pending lookup, reset the scroll and drop the old dialog.
	void clearTrackInfo() { trackInfoTask = null; trackInfoItem = null; }
	void updateTrackInfoViews() { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog() { removeDialog(DIALOG_TRACK_INFO); }

	/**
	 * The pending lookup is cleared on the calling thread, and the dialog work is then posted to
	 * the UI thread. With stream statistics, the title becomes the item title, a blank line and
	 * the stream's song title, and the status lists online state, listeners, peak, maximum and
	 * bitrate. Without them, only the item title and description are shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats trackResult) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String status = "";
					String endl = System.getProperty("line.separator");
					// A reference comparison: only the exact instance returned by empty() counts
					// as having no statistics.
					if (trackResult != null && trackResult != ShoutcastStats.empty()) {
						trackInfoTitle = trackResult.getSongTitle().length() > 0 ? item.title + endl + endl + trackResult.getSongTitle() : item.title;
						
						status = getString(trackResult.status != 0 ? com.fenvanix.washingtonusa.R.string.metadata_status_online : com.fenvanix.washingtonusa.R.string.metadata_status_offline);
						status += endl + getString(com.fenvanix.washingtonusa.R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners);
						status += endl + getString(com.fenvanix.washingtonusa.R.string.metadata_peak_listeners, trackResult.peakListeners);
						status += endl + getString(com.fenvanix.washingtonusa.R.string.metadata_max_listeners, trackResult.maxListeners);
						status += endl + getString(com.fenvanix.washingtonusa.R.string.metadata_bitrate, trackResult.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates the dialog only once and calls onPrepareDialog each time,
					// and onPrepareDialog copies these fields into the dialog's views.
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * The stored enum name is turned back into a mode by valueOf, which throws on a name that
	 * matches no constant; OFF is used when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String storedMode = getPrefs().getString("REPEAT_MODE", null);
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Looks in the stored preference first, then this playlist, then the service, and falls back
	 * to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Changes both the activity's and the service's playlist objects, which may be one shared
	 * object. It then stores the mode name with a synchronous commit and shows a toast only for a
	 * non-empty caption: menu items pass null, while the shuffle indicator passes a caption.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String caption) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEdit.commit();
			}
		}

		if (caption != null && caption.length() > 0) showToast(caption);
	}

	/**
	 * The service gets the mode through its setter and the playlist through its field. The name is
	 * stored under REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String caption) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("REPEAT_MODE", repeatMode.name());
				prefEdit.commit();
			}
		}
		
		if (caption != null && caption.length() > 0) showToast(caption);
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument.
	 * Dismissing the dialog without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener buttonClicked, android.content.DialogInterface.OnCancelListener canceled) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonClicked)
			.setNegativeButton(android.R.string.cancel, buttonClicked)
			.setOnCancelListener(canceled)
			.create()
			.show();
	}

	/**
	 * Play and pause are shown one at a time. started is combined with isPlayingPlaylist, so the
	 * play button stays visible while the service plays some other playlist.
	 */
	private void updatePlayControls(boolean started) {
		boolean playing = started && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for a null uri; otherwise it returns true unless the uri equals the one stored
	 * after a failed stream lookup.
	 */
	private boolean isDifferentFromLast(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen where the user allows this package to modify system settings. The
	 * answer comes back to onActivityResult under REQUEST_SYSTEM_SETTINGS, which resumes the
	 * pending request.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingRequestType = type;
		pendingRequestIndex = position;
		showConfirmDialog(getString(com.fenvanix.washingtonusa.R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
			@Override
			public final void onClick(android.content.DialogInterface dialog, int which) {
				switch (which) {
				case android.content.DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
					startActivityForResult(i, REQUEST_SYSTEM_SETTINGS);
					break;
				case android.content.DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingRequestIndex = -1;
					break;
				default:
					pendingRequestType = -1;
					pendingRequestIndex = -1;
					break;
				}
			}
		}, new android.content.DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(android.content.DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		});
	}

	/**
	 * Gives pl to the service, carrying over the service's current track when the service held a
	 * different object for the same playlist. If the service holds another playlist entirely, the
	 * method returns early and the service keeps it. If the service has no playlist, pl is handed
	 * over with no reconciliation.
	 */
	private void syncPlaylistWithService(Playlist pl) {
		if (audioService != null) {
			if (pl != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.ensureInitialized();
					if (!servicePlaylist.equals(playlist)) {
						if (!servicePlaylist.isSamePlaylist(pl)) return;

						// Carry the service's current track over to the new playlist
						
						int currentTrackIndex = servicePlaylist.getCurrentIndex();
						if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
							// Find the service's current track in the new playlist
							
							AudioItem serviceCurrentItem = audioService.getCurrentItem();
							if (serviceCurrentItem != null) {
								currentTrackIndex = pl.indexOf(serviceCurrentItem);
								if (currentTrackIndex == -1) {
									// Not found by item, so try by URI
									currentTrackIndex = pl.indexOfUri(serviceCurrentItem.uri);
								}
							} else {
								currentTrackIndex = -1;
							}
						}
						// An index of -1 or one out of range leaves pl's current index unchanged.
						if (pl.isValidIndex(currentTrackIndex)) pl.setCurrentIndex(currentTrackIndex);
					}
					// Copying the player state lets the list rows show whether the current track
					// is playing, paused or stopped.
					pl.playerState = audioService.getState();
				}
	
				audioService.setPlaylist(pl);
				audioService.playerType = 3;
			}
		}
	}
	
	/**
	 * One toast is reused, so a quick series of mode changes replaces the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String caption) {
		if (caption != null && caption.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(caption);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no colour came from the icon. The toolbar theme's text colour is then used, and if
	 * there is no toolbar theme primaryColor keeps its previous value. The secondary colour is
	 * derived from the primary within the same theme.
	 */
	private void applyColorTheme(int newSwatchPrimaryColor) {
		int newPrimaryColor = newSwatchPrimaryColor;
		if (newPrimaryColor == -1) {
			// Color could not be derived from icon. Get primary color from theme
			int themeId = ThemeUtils.getThemeResId(this, com.fenvanix.washingtonusa.R.attr.toolbar_theme);
			if (themeId != 0) {
				newPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = newPrimaryColor;
			}
		} else
			primaryColor = newPrimaryColor;

		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, com.fenvanix.washingtonusa.R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		ImageView iv = (ImageView) findViewById(com.fenvanix.washingtonusa.R.id.play);
		if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(com.fenvanix.washingtonusa.R.id.pause);
		if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView v = (TextView) findViewById(com.fenvanix.washingtonusa.R.id.track_title);
		if (v != null) v.setTextColor(primaryColor);
		v = (TextView) findViewById(com.fenvanix.washingtonusa.R.id.time_current);
		if (v != null) v.setTextColor(primaryColor);
		iv = (ImageView) findViewById(com.fenvanix.washingtonusa.R.id.stop);
		if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and telephony available for ringtones. Only when all pass does
	 * SetRingtoneService receive the item, its folder and the sound type; its result broadcasts
	 * are the ones registered in onStart.
	 */
	private void setSoundFromTrack(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(position)) track = playlist.getItem(position);
				if (track != null) {
					String externalStorageDir = playlist.folder;
					if (track.type.isLiveStream()) {
						// A live stream can't be used as a sound
						Toast.makeText(this, getString(com.fenvanix.washingtonusa.R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused on a device with no phone radio, while notification
					// and alarm sounds are still allowed.
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.fenvanix.washingtonusa.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", track);
						setRingtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", externalStorageDir);
						setRingtoneIntent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setRingtoneIntent);
					}
				} else Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else Toast.makeText(this, getString(com.fenvanix.washingtonusa.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up lazily and cached, so this works both before and after the controls
	 * are inflated.
	 */
	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(com.fenvanix.washingtonusa.R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(formattedTime);
	}

	/**
	 * Marks the track as current, hands the playlist to the service and sends a play intent
	 * carrying the index. It does nothing beyond setting the index when the adapter has no item
	 * there or the service is not yet bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		
		if (item != null && audioService != null) {
			// Give the playlist to the service and have the service
			// start playing
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			
			// Ask the service to start and play the appropriate player
			// in the playlist
			Intent i = new Intent(audioService.getPlayAction(), null, Radio111175.this, audioService.getClass());
			i.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
			startService(i);
			
			// Clearing the cached view makes updatePlaybackUi set the title again, since it writes
			// the title only when this view is null.
			trackTitleView = null;

			// Bind to the service if it wasn't bound already; if it was,
			// update the onscreen UI with the new info

			if (!serviceBound) {
				// The same play intent is reused for binding, and serviceBinding stops onStart
				// from binding a second time while this connection is pending.
				serviceBinding = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else updatePlaybackUi();
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(com.fenvanix.washingtonusa.R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Any type other than the three RingtoneManager sound types throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(com.fenvanix.washingtonusa.R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(com.fenvanix.washingtonusa.R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(com.fenvanix.washingtonusa.R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Lowercases the type name and adds a suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * player's state, in the background. doInBackground returns whether anything changed, and
	 * onPostExecute redraws the list only then. activity must be assigned before execute, since
	 * doInBackground dereferences it. onStop cancels the task, and cancellation is checked between
	 * items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio111175 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = NetworkUtils.isCacheAvailable();
				boolean queuingEnabled = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean serviceHasCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the empty item is compared against
					// instead, so no row is taken as the service's current track.
					AudioItem serviceCurIt = serviceHasCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int x = 0; x < itemCount; x++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(x);
						if (item != null) {
							String key = item.uri;
							boolean isServiceCurrentTrack = item.isSameAs(serviceCurIt);
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
		
								// An item flagged as downloaded loses the flag if caching is
								// disabled, its file name is empty or the cache file no longer
								// exists.
								if (cacheItem.downloaded) {
									String localFileName = cachingEnabled && activity.audioCacheService != null ? cacheItem.fileName : null;
									boolean downloadCached = localFileName != null && localFileName.length() > 0 && cachingEnabled ? new File(activity.audioCacheService.getCachePath(localFileName)).exists() : false;
									if (!downloadCached) {
										// Marked as cached but the cached file is
										// missing or caching is off
										
										activity.audioCacheService.setDownloaded(key, false);
										needUpdate = true;
									}
									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		
									// Previously downloaded: check whether the
									// cached file is still there
		
									String localFileName = cachingEnabled && activity.audioCacheService != null ? cacheItem.fileName : null;
									boolean downloadCached = localFileName != null && localFileName.length() > 0 && cachingEnabled ? new File(activity.audioCacheService.getCachePath(localFileName)).exists() : false;
									if (!downloadCached) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setDownloaded(key, true);
									}
									needUpdate = true;
								}
		
								CacheItem.CacheState curState = cacheItem.state;
								// A queued item starts downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (queuingEnabled && curState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Start downloading a queued remote file
		
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING) {
									// This item is still considered to be playing but the
									// service is no longer playing it. Fix the record to say
									// that it has been stopped.
		
									if (!serviceHasCurrentPlaylist || !isServiceCurrentTrack) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}
		
							// The service's current track takes STREAMING, PLAYING or PAUSED from
							// the live player. In any other player state, continue skips marking
							// the list as changed.
							if (serviceHasCurrentPlaylist && isServiceCurrentTrack) {
								// Reflect the current player status in the download record
								if (activity.audioService.isPlaying()) activity.audioCacheService.setStatus(key, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								else if (activity.audioService.isPaused()) activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								else continue;
								needUpdate = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks are made; player states
					// are left as recorded.
					int itemCount = activity.playlist.size();
					for (int x = 0; x < itemCount; x++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(x);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
		
								if (cacheItem.downloaded) {
									String localFileName = cachingEnabled && activity.audioCacheService != null ? cacheItem.fileName : null;
									boolean downloadCached = localFileName != null && localFileName.length() > 0 && cachingEnabled ? new File(activity.audioCacheService.getCachePath(localFileName)).exists() : false;
									if (!downloadCached) {
										// Marked as cached but the cached file is
										// missing or caching is off
		
										activity.audioCacheService.setDownloaded(key, false);
										needUpdate = true;
									}
									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		
									// Previously downloaded: check whether the
									// cached file is still there
		
									String localFileName = cachingEnabled && activity.audioCacheService != null ? cacheItem.fileName : null;
									boolean downloadCached = localFileName != null && localFileName.length() > 0 && cachingEnabled ? new File(activity.audioCacheService.getCachePath(localFileName)).exists() : false;
									if (!downloadCached) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setDownloaded(key, true);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(needUpdate);
		}
		
		@Override
		protected final void onPostExecute(Object arg) {
			Boolean needUpdate = (Boolean) arg;
			// onPostExecute runs on the UI thread, so the adapter can be notified directly.
			if (!isCancelled() && needUpdate) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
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
			if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist-manager service's results: a loaded or expanded playlist replaces the
	 * activity's one, a failed load falls back to expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// The service's playlist might be different from this one.
				
				boolean audiosEqual = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) audiosEqual = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// Load the playlist into memory
				
				Playlist serviceManagerPlaylist = Radio111175_PlaylistManager.getCurrentPlaylist();
				if (serviceManagerPlaylist != null) {
					// The manager's playlist object is adopted directly. The stored shuffle mode
					// also overrides whatever the file held.
					playlist = serviceManagerPlaylist;
					// Every load takes the stored repeat mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved straight back through the manager.
					savePlaylist();
					if (audiosEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The service's playlist might be different from this one.
				
				boolean audiosEqual = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) audiosEqual = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// Load the playlist into memory
				
				Playlist serviceManagerPlaylist = Radio111175_PlaylistManager.getCurrentPlaylist();
				// Handled like a load except that it is not saved here, since expandPlaylist
				// already asked the manager to save after expanding, and the refresh spinner is
				// stopped.
				if (serviceManagerPlaylist != null) {
					playlist = serviceManagerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (audiosEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing
			} else if ("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	String errStatus = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
		    	if (errStatus != null) {
		    		// The status extra holds an enum name, and valueOf throws if it matches none.
		    		// Only an expansion error needs action, to stop the spinner.
		    		PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
		    		switch (status) {
			        case ERROR_LOADING:
		            	break;
			        case ERROR_EXPANDING:
			        	hideRefreshAction();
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

	/**
	 * Mirrors the audio service's broadcasts in the UI. Every broadcast is ignored unless the
	 * service holds this playlist, so playback of another playlist does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// The state extra is an enum name; valueOf throws on null or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Playing:
					updatePlaybackUi();
					updatePlayControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					// Paused leaves the current time where it was and starts blinking it.
					updatePlayControls(false);
					if (blinker != null) blinker.start();
					break;
				case Stopped:
					if (seekBar == null) seekBar = (SeekBar) findViewById(com.fenvanix.washingtonusa.R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayControls(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared, unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(com.fenvanix.washingtonusa.R.string.no_track))) setTrackTitle("");
					break;
				// While a track is preparing, the title is taken from the service, the time and
				// seek bar are reset, and pause is shown.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// After any state change every row is redrawn, so the playing marker moves with
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing and is shown both on the seek
					// bar and as formatted time.
					int seekPos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newStatusText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While stopped, a new text is blanked
				// unless the title already shows no-track, which keeps a stopped screen from
				// showing a stale track name.
				if (newStatusText == null || newStatusText.length() == 0) newStatusText = getString(com.fenvanix.washingtonusa.R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(com.fenvanix.washingtonusa.R.string.no_track))) newStatusText = "";
				}
				setTrackTitle(newStatusText);
			} else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				String errMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (errMessage != null) setTrackTitle(errMessage);
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It restores the list
	 * position saved by savePlaybackPosition and then runs any pending auto-play. It returns
	 * without playing until the service is bound, and the connection callback runs the same
	 * auto-play rules once it is.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.fenvanix.washingtonusa.R.layout.audio_list_row_radio111175));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" lives in the activity-private preferences, separate from getPrefs, and
			// defaults to the top row.
			int topCellIndex = prefs.getInt("listIndex", 0); 
		    if (layoutManager != null) layoutManager.scrollToPosition(topCellIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean audiosEqual = playlist.isSamePlaylist(audioService.getPlaylist());
		
				// Play the track requested by the launching intent
				// unless this playlist is already playing.
				
				if (audioService.isStopped() || (audioService.isPaused() && !audiosEqual)) playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
				return;
			}
			if (!autoPlayOnStart) return;
			
			// On startup, automatically start playing the playlist
			// if the service is stopped, or paused on a different playlist
			
			boolean audiosEqual = playlist.isSamePlaylist(audioService.getPlaylist());
			// Same rule as above, starting from the first track.
			if (audioService.isStopped() || (audioService.isPaused() && !audiosEqual)) playTrack(0);

			autoPlayOnStart = false;
		}
	}
    
    /**
     * A named preferences file that holds the stored repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
    }
    
	/**
	 * Builds an empty playlist carrying the folder, source, shuffle mode and class-name id, and
	 * sets it as the manager's current playlist. It then passes the resource array ids so the
	 * manager can fill it in the background and save it afterwards. The spinner stays on until
	 * PLAYLIST_EXPANDED or an expansion error arrives, and the OFF repeat mode set here is
	 * replaced by the stored one when the result is received.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio111175_PlaylistManager.class);
		final Playlist.PlaylistExpander expansion = new Playlist.PlaylistExpander(this);
		expansion.folder = "Radio111175/radio_playlist_482854_504518_111175";
		expansion.source = Playlist.PlaylistSource.AUTOMATIC;
		expansion.shuffleMode = getPlaylistShuffleMode();
		expansion.repeatMode = Playlist.RepeatMode.OFF;
		expansion.id = getClass().getName();
		Radio111175_PlaylistManager.setCurrentPlaylist(expansion.build());
		
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", com.fenvanix.washingtonusa.R.array.Radio111175_track_files);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", com.fenvanix.washingtonusa.R.array.Radio111175_track_titles);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenvanix.washingtonusa.R.array.Radio111175_track_descriptions);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenvanix.washingtonusa.R.array.Radio111175_track_types);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111175_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * True only when the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android M the system-settings permission is part of the install, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		else return true;
	}

	/**
	 * A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Without the menu item the request is remembered, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		boolean waitUntilReady = false;
		if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
		else waitUntilReady = true;
		progressWhenReady = waitUntilReady;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Refreshes the title, time and play/pause buttons from the service when it holds this
	 * playlist. The title is written only when no title view is cached, so later calls leave
	 * broadcast-driven titles alone until playTrack or onStop clears the cache.
	 */
	private final void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps only one updater chain running when this is
					// called repeatedly.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else setCurrentTime("0:00");
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The manager saves whatever playlist is set as current, so this playlist is set before the
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.action.SAVE",
				null, this, Radio111175_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111175_playlist.json");
		Radio111175_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		setContentView(com.fenvanix.washingtonusa.R.layout.audio_main);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.fenvanix.washingtonusa.R.string.Radio111175_activity_title);
	}

    @Override
	public String[] getParentClassNamesArray() {
	 return getResources().getStringArray(com.fenvanix.washingtonusa.R.array.activity_000_classes);
	}

    @Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means no toolbar colour is known and the controls keep their background. The swatch
	 * colour still goes through applyColorTheme, which handles its own -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarPrimaryColor, int swatchPrimaryColor) {
		if (toolbarPrimaryColor != -1) {
			toolbarColor = toolbarPrimaryColor;
			LinearLayout musicControlsLo = (LinearLayout) findViewById(com.fenvanix.washingtonusa.R.id.music_controls);
			if (musicControlsLo != null) musicControlsLo.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(swatchPrimaryColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(com.fenvanix.washingtonusa.R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(com.fenvanix.washingtonusa.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public final void onClick(android.content.DialogInterface dialog, int which) {
							// Both the OK button and cancelling clear the flag, so a later
							// recreation does not bring the dialog back.
							showingTrackInfo = false;
						}
						})
					.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(android.content.DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
			ProgressDialog pdialog = (ProgressDialog) dialog;
			pdialog.setMessage(getString(com.fenvanix.washingtonusa.R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and forgets its item, so a
			// late result has nothing to show for.
			pdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(android.content.DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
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
	 * For the info dialog, the saved fields are copied into the views, and each section with no
	 * text is hidden. For the progress dialog, preparing it starts the lookup suited to the item:
	 * stream statistics for a live stream, an asset task for a packaged file and a remote task
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Preparing is skipped unless the dialog is meant to be showing and its view has been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) return;
			TextView titleHeading = (TextView) trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.title_text);
			if (titleHeading != null) titleHeading.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.fenvanix.washingtonusa.R.string.track_has_no_title));
			
			View artistHeading = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}
			
			View albumHeading = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.album_heading);
			View albumLine = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}
			
			View yearHeading = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.year_heading);
			View yearLine = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}
		
			View shoutcastHeading = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}
		
			View descriptionHeading = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.scrollview);
					if (scrollView != null) {
						// Posted, so the scroll happens after the dialog lays out. Otherwise the
						// saved scroll position would be applied before the content has any
						// height.
						scrollView.post(new Runnable() { 
							@Override
							public final void run() { 
								scrollView.scrollTo(0, trackInfoScrollY); 
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					
					// Get metadata from the stream
					
					if (isDifferentFromLast(trackInfoItem.uri)) {
						final AudioItem item = trackInfoItem;

						StreamInfoTask.Listener receiver = new StreamInfoTask.Listener() {
							public final void onError(String url, int errorCode) {}
							@Override
							public final void onResult(ShoutcastStats trackResult) {
								showTrackInfo(item, trackResult);
								trackInfoTask = null;
								trackInfoItem = null;
							}
						};
						// Results go through TrackMetadataCallback, which shows the statistics or,
						// on error codes -1 and -3, records the first onError argument in
						// lastBadHtml.
						StreamInfoTask task = new StreamInfoTask(new TrackMetadataCallback(this, item));
						trackInfoTask = task;
						task.execute(trackInfoItem.uri);
					} else {
						showTrackInfo(trackInfoItem, ShoutcastStats.empty());
					}
				} else {
				
					// A local track
					
					final AudioItem item = trackInfoItem;
					// Tag results go through TrackInfoLoadedCallback, which fills artist, album
					// and year.
					TrackInfoCallback itemReceiver = new TrackInfoLoadedCallback(this, item);
					TrackInfoCallback tagReceiver = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo trackResult) {
							showTrackInfo(item, null);
							trackInfoTask = null;
							trackInfoItem = null;
						}
					};
				
					AssetInfoTask task = null;
					if (trackInfoItem.isAsset()) {
						// Asset track
						task = new AssetInfoTask(itemReceiver);
						trackInfoTask = task;
						try {
							String fileName = trackInfoItem.uri;
							// Asset paths are relative to the playlist folder, or to the fixed
							// folder when there is no playlist.
							String externalStorageFolder = playlist != null ? playlist.folder : "Radio111175/radio_playlist_482854_504518_111175";
							if (externalStorageFolder != null && !"".equals(externalStorageFolder)) fileName = externalStorageFolder + "/" + fileName; 
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Assumed to be an external file
						RemoteInfoTask task2 = new RemoteInfoTask(itemReceiver);
						trackInfoTask = task2;
						task2.execute(trackInfoItem.uri);
					}
				}
			} else {
				// With no item to look up, for example after a cancel, the progress dialog is
				// removed on the next pass of the UI thread.
				if (handler != null) { 
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The share item is either forced onto the toolbar with its icon or removed. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier is started as
	 * soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.fenvanix.washingtonusa.R.menu.radio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem mi = menu.findItem(com.fenvanix.washingtonusa.R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(com.fenvanix.washingtonusa.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.fenvanix.washingtonusa.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.fenvanix.washingtonusa.R.id.refresh);
			if (progressWhenReady) showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.fenvanix.washingtonusa.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

      	switch (item.getItemId()) {
		// The shuffle items change mode silently, while the repeat items take effect only when a
		// playlist exists; otherwise they fall through to the superclass.
		case com.fenvanix.washingtonusa.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		case com.fenvanix.washingtonusa.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		case com.fenvanix.washingtonusa.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case com.fenvanix.washingtonusa.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case com.fenvanix.washingtonusa.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case com.fenvanix.washingtonusa.R.id.share:
			{
				// Share text comes from the service's current track, unless it reads as no-track,
				// with a shareable uri appended. If the service has no current track it comes from
				// the playlist's current item, and as a last resort it names the app.
				String track = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(com.fenvanix.washingtonusa.R.string.no_track))) {
						track = getString(com.fenvanix.washingtonusa.R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (track.length() > 0) track += " ";
						track += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) track = describeTrack(playlist.getCurrentItem());
				if (track.length() == 0) track = getString(com.fenvanix.washingtonusa.R.string.listening_to, AppInfo.getAppName(this, accentColor));
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		    	shareIntent.setType("text/plain");
		    	shareIntent.putExtra(Intent.EXTRA_TEXT, track);
		        startActivity(shareIntent);
			}
			handled = true;
			break;
		case com.fenvanix.washingtonusa.R.id.goto_current_track:
			Toast.makeText(this, com.fenvanix.washingtonusa.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case com.fenvanix.washingtonusa.R.id.refresh:
			// The list position is saved before expanding, so refreshPlaylistView can scroll back
			// to it when the new playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
        case com.fenvanix.washingtonusa.R.id.stop:
        	if (audioService != null) startService(new Intent(audioService.getStopAction(), null, Radio111175.this, audioService.getClass()));
			handled = true;
        	break;
       default:
            break;
    	}
    	
    	if (!handled) {
    		if (super.onOptionsItemSelected(item)) return true;
    		return false;
    	}
    	return true;
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes equal the sound types, so the stored index is all that is needed. Whatever
		// the result, the pending request is cleared.
		switch (requestCode) {
		case REQUEST_PERMISSION_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_PERMISSION_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_PERMISSION_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

    /**
     * Binds to the service and registers the three local receivers, each only if not already
     * registered; broadcastManager is created in onCreate, which runs before this. The final UI
     * refresh covers a service that was already bound.
     */
    @Override
	protected void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlaybackMode(this);

		// Bind to the service

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and the player type, but binding itself
			// does not deliver the action to the service.
			Intent i = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Hook up a receiver for changes in the audio service

		if (audioServiceReceiver == null) {
			final IntentFilter broadcastFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			broadcastFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
		}
		
		// Hook up a receiver for Ringtone Service results

		if (setRingtoneReceiver == null) {
			final IntentFilter broadcastFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
		}
		
		// Hook up a receiver for the playlist manager

		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.fenvanix.washingtonusa.Radio111175.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
		}
		
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to the activity, the playlist is expanded again or reloaded, depending on
		// the manager's stored status. The load accepts a saved file up to 86,400,000 ms, which is
		// 24 hours, old.
		if (playlistExpandable) {
			AdManager.resume();
			// Expand the playlist again or reload it depending on its status
			PlaylistStatus status = Radio111175_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	// Set when the activity is about to be recreated for a configuration change; onPause
    	// resets it.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreate, including "LastBad7Html". The dialog's scroll
		// offset is read from the live view only while the dialog is showing.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewLo = trackInfoView.findViewById(com.fenvanix.washingtonusa.R.id.scrollview);
			if (scrollViewLo != null) {
				trackInfoScrollY = scrollViewLo.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves the first fully visible row; -1, when no row is fully visible, is stored as 0. The
	 * playlist's player state name and current index are saved alongside it.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) pos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", pos);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * An expandable playlist is saved unless a load or expansion is running. Unbinding clears both
	 * binding flags, so the next onStart binds again. The cached views are dropped so they are
	 * looked up afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio111175_PlaylistManager.isLoading(this)) savePlaylist();
		}
		if (cacheSyncTask != null) {
			// Stops the background cache scan so it does not keep running against a stopped
			// activity.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Disconnect from receivers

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
		// updatePlaybackUi starts the progress updates again on the next onStart.
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running lookup so its result does not try to show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinker != null) blinker.stop();
		// Dropping the reference keeps the destroyed activity from holding the service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected void onUserLeaveHint() {
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenvanix.washingtonusa.R.id.contentAdLayout));
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SYSTEM_SETTINGS:
			// On return from the write-settings screen, the pending sound request resumes only if
			// the permission is now granted; requestSetSound may then still ask for storage
			// permission. Otherwise the request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) requestSetSound(pendingRequestType, pendingRequestIndex);
			} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
	    case com.fenvanix.washingtonusa.R.id.play:
		    // Hands over the playlist and asks the service to play its current index, passing the
		    // player type with the intent.
		    if (audioService != null) {
			    audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Ask the service to start and play the appropriate player
				// in the playlist
				Intent i = new Intent(audioService.getPlayAction(), null, Radio111175.this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) trackIndex = playlist.getCurrentIndex();
				i.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
				startService(i);
		    	
			    getEventName();
			    getActivityTitleForAnalytics();
		    }
	    	break;
	    case com.fenvanix.washingtonusa.R.id.pause:
		    if (audioService != null) {
		    	Intent i = new Intent(audioService.getPauseAction(), null, Radio111175.this, audioService.getClass());
		    	startService(i);
		    }
	    	break;
	    case com.fenvanix.washingtonusa.R.id.stop:
		    if (audioService != null) {
		    	Intent i = new Intent(audioService.getStopAction(), null, Radio111175.this, audioService.getClass());
		    	startService(i);
		    }
	    	break;
	    case com.fenvanix.washingtonusa.R.id.prev:
	    	
	    	// If this playlist is playing, have the service skip
	    	// back to the previous track.
	    	
	    	if (isPlayingPlaylist()) {
		    	Intent i = new Intent(audioService.getPreviousAction(), null, Radio111175.this, audioService.getClass());
		    	startService(i);
		    	
	    	} else {
	    		
	    		// Nothing was playing -- select the previous track
	    		// and update the UI if needed
	    		
		    	if (playlist != null) {
		    		playlist.previous();
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) adapter.notifyDataSetChanged();
		    		
		    	} else {
				    Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	    	}
	    	break;
	    case com.fenvanix.washingtonusa.R.id.next:
	    	
	    	// If this playlist is playing, have the service advance
	    	// to the next track.
	    	
	    	if (isPlayingPlaylist()) {
		    	Intent i = new Intent(audioService.getNextAction(), null, Radio111175.this, audioService.getClass());
		    	startService(i);
	    	} else {
	    		
	    		// Nothing was playing -- select the next track
	    		// and update the UI if needed
	    		
		    	if (playlist != null) {
		    		// Same as previous, but advancing counts as a manual skip.
		    		playlist.advance(Playlist.AdvanceReason.MANUAL);
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) adapter.notifyDataSetChanged();
		    		
		    	} else {
				    Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	    	}
	    	break;
	    case com.fenvanix.washingtonusa.R.id.indicator_shuffle:
	    	Playlist.ShuffleMode playlistShuffleMode = getPlaylistShuffleMode();
	    	// The indicator toggles between the two shuffle modes and announces the new mode.
	    	if (playlistShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenvanix.washingtonusa.R.string.audio_shuffle_is_on));
	    	} else {
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenvanix.washingtonusa.R.string.audio_shuffle_is_off));
	    	}
	    	break;
	    case com.fenvanix.washingtonusa.R.id.indicator_repeat:
	    	// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a
	    	// missing mode as OFF.
	    	Playlist.RepeatMode playlistRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	    	switch (playlistRepeatMode) {
	    	case OFF:
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.fenvanix.washingtonusa.R.string.repeating_current_song));
	    		break;
	    	case ONE_TRACK:
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.fenvanix.washingtonusa.R.string.repeating_all_songs));
	    		break;
	    	case ALL_TRACKS:
	    		setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvanix.washingtonusa.R.string.repeat_is_off));
	    		break;
	    	}
	    	break;
		default:
			break;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if (position < 0) return;
		playTrack(position);
	    getEventName();
	    getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		// The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share) and the item id is the track index, which onContextItemSelected switches on.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem currentItem = playlist.getItem(id);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);
				menu.add(6, id, 0, com.fenvanix.washingtonusa.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.fenvanix.washingtonusa.R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) menu.add(1, id, 0, com.fenvanix.washingtonusa.R.string.audio_context_menu_ringtone);
			if (canSetNotification) menu.add(2, id, 0, com.fenvanix.washingtonusa.R.string.audio_context_menu_notification_sound);
			if (canSetAlarm) menu.add(3, id, 0, com.fenvanix.washingtonusa.R.string.audio_context_menu_alarm_sound);
			if (canShare) menu.add(4, id, 0, com.fenvanix.washingtonusa.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index; -1 is passed to the superclass.
		int id = item.getItemId();
		if (id == -1) return super.onContextItemSelected(item);
		boolean trackEvent = false;
		int group = item.getGroupId();
		switch (group) {
		case 6: // Track info
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(id);
				if (item2 != null) {
					item2.type.isLiveStream();
					// Showing the progress dialog runs onPrepareDialog, which starts the lookup
					// for this item.
					trackInfoItem = item2;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 1: // Ringtone
			if (canSetRingtone) {
				// When the app cannot yet write system settings, the user is first sent to grant
				// that, and onActivityResult resumes the same request.
				if (canWriteSettings()) requestSetSound(REQUEST_PERMISSION_SET_RINGTONE, id);
				else requestWriteSettings(REQUEST_PERMISSION_SET_RINGTONE, id);
			}
			break;
		case 2: // Notification sound
			if (canSetNotification) {
				if (canWriteSettings()) requestSetSound(REQUEST_PERMISSION_SET_NOTIFICATION, id);
				else requestWriteSettings(REQUEST_PERMISSION_SET_NOTIFICATION, id);
			}
			break;
		case 3: // Alarm sound
			if (canSetAlarm) {
				if (canWriteSettings()) requestSetSound(REQUEST_PERMISSION_SET_ALARM, id);
				else requestWriteSettings(REQUEST_PERMISSION_SET_ALARM, id);
			}
			break;
		case 4: // Share
			if (canShare) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String track = describeTrack(audioItem);
						if (track.length() == 0) track = getString(com.fenvanix.washingtonusa.R.string.listening_to, AppInfo.getAppName(this, accentColor));
				        shareIntent = new Intent(Intent.ACTION_SEND);
				    	shareIntent.setType("text/plain");
				    	shareIntent.putExtra(Intent.EXTRA_TEXT, track);
					} else Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	if (shareIntent != null) {
			        startActivity(shareIntent);
		    	}
			}
		    break;
		case 11: // Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Two request codes are drawn so the play PendingIntent and the nested
					// playlist-load PendingIntent stay distinct. The play intent carries the
					// index, playlist id, manager prefix and title, so playback can start after
					// the download even if the playlist must be reloaded first.
					int notificationId = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String trackTitle = audioItem.title;
					Intent onDownloadCompletedIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
					onDownloadCompletedIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", id);
					onDownloadCompletedIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null) onDownloadCompletedIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
					onDownloadCompletedIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111175_PlaylistManager.getActionPrefix());

					if (trackTitle != null && !trackTitle.isEmpty()) onDownloadCompletedIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", trackTitle);
					Intent loadPlaylistIntent = Radio111175_PlaylistManager.createLoadIntent(this,
							"Radio111175_playlist.json");
					onDownloadCompletedIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					PendingIntent onDownloadCompleted = PendingIntent.getService(this, notificationId, onDownloadCompletedIntent, 0);
					if (onDownloadCompleted != null) {
						// Have the Audio Cache Service download the file
						if (audioCacheService != null) audioCacheService.download(audioItem.uri, false, true, onDownloadCompleted);
						else {
							Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", onDownloadCompleted);
			        	    startService(cacheIntent);
						}
						trackEvent = true;
					} else Toast.makeText(this, com.fenvanix.washingtonusa.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12: // Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
		        	    startService(cacheIntent);
					}
				}
			}
			break;
		case 13: // Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15: // Play
			playTrack(id);
			trackEvent = true;
			break;
		case 16: // Pause
			// Pause and stop are sent only when this track is the service's current one in this
			// playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case 18: // Reset the track's position
			if (audioService != null && playlist != null) {
				boolean reset = false;
				// For the track now playing, playback stops before its stored progress is zeroed.
				// For any other track only the stored progress is reset, and that needs the bound
				// cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(id), 0);
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(id), 0);
					reset = true;
				}
				if (reset) {
	    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // Delete download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		// Only plays and download-and-play set this.
		if (trackEvent) {
		    getEventName();
		    getActivityTitleForAnalytics();
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created before onStart, which registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.fenvanix.washingtonusa.R.string.Radio111175_activity_title);

		// The controls stub is inflated with the radio layout, and NO_ID leaves the inflated root
		// with its own id.
		ViewStub viewStub = (ViewStub) findViewById(com.fenvanix.washingtonusa.R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(com.fenvanix.washingtonusa.R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedRoot = viewStub.inflate();
			if (inflatedRoot == null) viewStub.setVisibility(View.GONE);
		}
		
		if (playButton == null) playButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(com.fenvanix.washingtonusa.R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(com.fenvanix.washingtonusa.R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Layout Manager Setup

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);
		
		boolean restoringTrackInfo = false;
		// Restores the track info dialog's state and the menu flags. A saved lookup item or a
		// showing dialog counts as restoring track info, which affects the load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = showingTrackInfo || trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read the launching intent's extras

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The launching intent's track is honoured only on a fresh launch, not after
			// recreation.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh launch that didn't come from a notification
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When a load or expansion is already running, no new one is started. Expandability is
		// computed only on a fresh launch, and the spinner is shown if the manager is expanding.
		if (Radio111175_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					com.fenvanix.washingtonusa.R.array.Radio111175_track_types,
					com.fenvanix.washingtonusa.R.array.Radio111175_track_files);
			if (Radio111175_PlaylistManager.isExpanding(this)) showRefreshAction();
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					com.fenvanix.washingtonusa.R.array.Radio111175_track_types,
					com.fenvanix.washingtonusa.R.array.Radio111175_track_files);
			if (playlistExpandable) {
				// Load the saved playlist, accepting any age while
				// the track info is being restored.

				needRefreshAction = true;
				boolean showingDialog = showingTrackInfo || restoringTrackInfo;
				// 86,400,000 ms is 24 hours.
				long maxAge = showingDialog ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// This playlist can't be changed, so get its info
				// directly from the resource arrays.
		
		        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		        playlistBuilder.folder = "Radio111175/radio_playlist_482854_504518_111175";
		        Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this,
		        		com.fenvanix.washingtonusa.R.array.Radio111175_track_files,
		        		com.fenvanix.washingtonusa.R.array.Radio111175_track_titles,
		        		com.fenvanix.washingtonusa.R.array.Radio111175_track_descriptions,
		        		com.fenvanix.washingtonusa.R.array.Radio111175_track_types);
		        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		        resourceBuilder.shuffleMode = getPlaylistShuffleMode();
		        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        resourceBuilder.id = getClass().getName();
		        playlist = resourceBuilder.build();
				
				refreshPlaylistView();
			}
		}

		// Handle volume button presses by adjusting player volume
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.fenvanix.washingtonusa.R.id.contentAdLayout));

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Recorded once here.
		if (d != null) lastRotation = d.getRotation();

		// Applies theme colours until onToolbarSwatchReady supplies swatch colours.
		applyColorTheme(-1);
	}

/**
 * Dismisses the progress dialog and tells the user the track info could not be fetched.
 */
static final class TrackInfoErrorRunnable implements Runnable {
  final Radio111175 owner;
  
  TrackInfoErrorRunnable(Radio111175 owner) {
    this.owner = owner;
  }
  
  public final void run() {
    owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/**
 * Shows the info dialog with only title and description when no tags are available. The old info
 * dialog is removed first, so showDialog creates a fresh one.
 */
static final class TrackInfoFallbackRunnable implements Runnable {
  final Radio111175 owner;
  final AudioItem item;
  
  TrackInfoFallbackRunnable(Radio111175 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  public final void run() {
    owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(DIALOG_TRACK_INFO);
  }
}

/**
 * Fills artist, album and year from the tags, or leaves them empty when there are none. The
 * previous info dialog is removed before showing, so a new one is created and prepared.
 */
static final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio111175 owner;
  final AudioItem item;
  
  TrackInfoLoadedCallback(Radio111175 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(DIALOG_TRACK_INFO);
  }
}

static final class TrackMetadataCallback implements StreamInfoTask.Listener {
  final Radio111175 owner;
  final AudioItem item;
  
  TrackMetadataCallback(Radio111175 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onResult(ShoutcastStats result) {
    owner.showTrackInfo(item, result);
  }
  
  /**
   * Only error codes -3 and -1 are recorded, and the next lookup for the same stream then skips
   * the network task.
   */
  public final void onError(String html, int result) {
    if(result==-3 || result==-1) {
      owner.lastBadHtml = html;
    }
  }
}
}

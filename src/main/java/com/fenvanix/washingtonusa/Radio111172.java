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
import android.text.format.DateUtils;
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
 * Serves as its own PlaylistAdapter item click and context menu listener and as the click listener
 * for the player buttons, so onClick routes buttons by view id and onContextItemSelected routes
 * list actions by menu group id.
 */
public class Radio111172 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; its only use here is answering isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper analyticsHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Starts at -1; onCreate replaces it with AppInfo.getAccentColor, and it is later passed to
	 * AppInfo.getAppName when a share has no track text.
	 */
	int defaultColor = -1;
	private String statusText; // text currently shown in the track title view
	/**
	 * -1 means no request is pending. The code is 1, 2 or 3 for ringtone, notification or alarm,
	 * and the arg is the playlist position; every outcome of the permission flow resets both to
	 * -1.
	 */
	private int audioRequestCode = -1, audioRequestArg = -1; // pending ringtone request, retried after asking for permission
	private LocalBroadcastManager broadcastManager; // local broadcast manager
	private Playlist playlist; // holds the playlist model
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackSource = PlaybackMode.STREAM;
	/**
	 * Created lazily by showToast and reused, so a new message replaces the text of the one
	 * already on screen instead of queueing another toast.
	 */
	private Toast toast = null; // used to display messages

	// music controls
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Cached by setTrackTitle; playTrack and onStop set it back to null so the next lookup, and
	 * refreshPlaybackUi's title refresh, happen again.
	 */
	private TextView trackTitleView; // the text view that contains the title of the currently playing track
	private TextView timeCurrentView; // the label showing the current position of the player
	/**
	 * Only assigned when a Stopped broadcast looks it up, and cleared in onStop; while it is null
	 * the progress updater posts on the time label instead.
	 */
	private SeekBar seekBar; // the seekbar for the player, if one is provided

	// toggles the visibility of the current time label
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Applies blinkVisible and then flips it, so from the initial false the first tick
			// hides the label and the next shows it again; the receiver starts the timer for
			// Preparing, Playing and Stopped states and stops it on pause and in onDestroy.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set when the player service connects and cleared in onDestroy; almost every control checks
	 * it for null and does nothing without it.
	 */
	private AudioService audioService; // used to communicate with the music player service
	/**
	 * serviceStarted marks that a bind was requested, so onStart does not bind twice while the
	 * connection is still pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false, serviceStarted = false; // whether we're bound to the service, whether we've started it
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) { // player service
			// The binder carries the service through its serviceReference, which is dereferenced
			// once here and kept for the activity's lifetime.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Runs first so buttons and time show whatever the service is already doing before any
			// playlist is handed over.
			refreshPlaybackUi();

			// A service already paused on this playlist should show a steady label, so the blink
			// timer is stopped.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			// use the service's playlist if it is the same one, otherwise give ours to the service
			if (playlist != null && audioService != null) {
				// A service with an empty or missing playlist is given ours; a non-empty one is
				// adopted only when isSamePlaylist matches, keeping its current index and state. A
				// non-empty different playlist is left in the service until the user plays
				// something here.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Matches the PLAYER_TYPE extra of 3 that this activity puts on its START
						// and PLAY intents.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// The adapter must switch to the adopted object too, or rows would render
						// the old copy's current index.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Our playlist goes to the service without starting playback, since autostart
					// is switched off straight after.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit track from the launching intent wins over plain startup autoplay,
				// and returning here skips the autoPlayOnStart branch; both flags are cleared so a
				// reconnect does not replay it.
				if (autoPlayTrack >= 0) { // only use autoPlayTrack when it is set to an explicit item
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) { // startup actions
					// && binds tighter than ||, so this plays track 0 when the service is stopped,
					// or paused on a different playlist; a service that is playing anything, or
					// paused on this playlist, is left alone.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * startProgressWhenReady records that refresh progress was asked for before the menu item
	 * existed, and onCreateOptionsMenu honours it; needRefresh decides whether the refresh item
	 * stays in the menu. Both are saved across recreation.
	 */
	private boolean startProgressWhenReady, needRefresh; // used when we want to show progress for a playlist operation
	/**
	 * True when the track resources need the manager to expand them; it gates manager loading in
	 * onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// audio cache
	private AudioCacheService audioCacheService; // used to communicate with the audio cache service
	private boolean cacheBound = false;	// whether we're bound to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is read from the binder's serviceReference the same way as the player
			// service.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// Switches the service to its shared cache file, then loads this activity's own cache
			// file only if it is present.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111172_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache connection also drops the holder, along with the bound flag.
			cacheServiceHolder = null;
		}
	};
	/**
	 * Cancelled and cleared in onStop so a background cache scan does not outlive the visible
	 * screen.
	 */
	private PlaylistCacheTask cacheTask;

	// receiver for audio service
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// recycler view
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListIndex can read the first fully visible row and refreshPlaylistAdapter can
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	// theme accent color, foreground, and its complement
	private int accentColor, textColor = -1 ^ 0x20000000, toolbarColor = textColor; // set by applyThemeColors

	/**
	 * Set in onCreate only for a fresh start that did not come from a notification, and cleared
	 * once the first autoplay decision is made.
	 */
	private boolean autoPlayOnStart;

	/**
	 * With these three false, the ringtone, notification and alarm rows are never added to the
	 * long-press menu and their handlers do nothing.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;

	/**
	 * showShareOption adds the share row to the long-press menu; showShareAction pins the share
	 * item in the toolbar instead of removing it.
	 */
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Read and flipped only by the blink timer's runnable.
	 */
	private boolean blinkVisible = false;

	/**
	 * Set true when a configuration-change instance is retained and false again in onPause.
	 */
	private boolean retainingInstance; // true if the current activity instance is being retained
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity, where dialogs can be shown and removed.
	 */
	private final Handler handler = new Handler();
	/**
	 * Holds whichever lookup task dialog 3 started, so cancelling that dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask pendingTask; // async task used to populate the track info view, not started until the progress dialog is showing
	AudioItem pendingItem; // audio item that we're getting info for
	/**
	 * Volatile because MetadataCallback writes it from a task callback; it holds the last string a
	 * stream lookup reported with error -1 or -3, and isNewBadHtml skips a new lookup for that
	 * uri.
	 */
	volatile String lastBadHtml;
	/**
	 * Filled by the track info callbacks and read by onPrepareDialog for dialog 2; all of them are
	 * saved in the instance state so the dialog survives rotation.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast; // track information
	String trackDescription; // track description
	/**
	 * Recreated each time dialog 2 is created; removeDialog(2) before showDialog(2) forces a fresh
	 * inflate.
	 */
	View trackInfoView; // track info dialog view
	/**
	 * Scroll offset of the description; saved while dialog 2 is open and reset to 0 for each new
	 * lookup.
	 */
	int trackInfoScrollY;

	/**
	 * Read once from the default display in onCreate; -1 means the display was unavailable.
	 */
	private int rotation = -1;

	/**
	 * Read from the "AutoPlayTrack" extra only on a fresh start; -1 means no explicit track.
	 */
	private int autoPlayTrack = -1; // index of a specific track to autoplay
	/**
	 * True while dialog 2 is open; its OK and cancel handlers clear it, and it is saved so a
	 * restored activity knows to reopen it.
	 */
	boolean showingTrackInfo;

	// refresh menu item, shows progress while the playlist is expanding
	private MenuItem refreshItem;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheServiceHolder;

	// updates the time label and play/pause buttons from the service state
	private void refreshPlaybackUi() {
		// Does nothing unless the service is bound and holds a playlist matching ours, so another
		// screen's playback never drives these controls.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is pulled from the service only while the cached view is null;
				// setTrackTitle then caches the view, so later calls leave the title to
				// broadcasts.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				// A position of -1 means the service has none, shown as "0:00"; otherwise
				// TimeFormatter turns the position into the label text.
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					// Removing first keeps a single one-second update loop running even when this
					// method is called several times.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			// The service's playing flag is further narrowed inside updatePlayPauseButtons by the
			// same playlist check.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.action.LOAD", null, this, Radio111172_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111172_playlist.json");
		// onCreate passes a day, or 0 when a track info dialog is being restored, and onRestart
		// passes a day.
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Show the message in the shared toast.
	 * @param messageString the message string
	 */
	private void showToast(String messageString) {
		// A null or empty message shows nothing.
		if (messageString != null && messageString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(messageString);
				toast.show();
			}
		}
	}

	/**
	 * Permission callback returns here. Sets the pending ringtone if permission was granted.
	 * @param requestCode the request code
	 * @param permissions the permissions
	 * @param grantResults whether the permission was granted
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4 (ringtone,
		// notification, alarm); a denied or empty result sets nothing.
		switch (requestCode) {
		case 1 :
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(audioRequestArg, 1);
			}
			break;
		case 2 :
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(audioRequestArg, 2);
			}
			break;
		case 3 :
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(audioRequestArg, 4);
			}
			break;
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared after any result, including codes passed to the
		// superclass, so a stale position can never be reused.
		audioRequestCode = -1;
		audioRequestArg = -1;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Stored by setRepeatMode in the shared "com.fenvanix.washingtonusa.AudioActivity"
		// preferences.
		String storedMode = getPrefs().getString("REPEAT_MODE", null);
		// A missing key means OFF; a stored name that is not a RepeatMode constant makes valueOf
		// throw.
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	private Playlist.ShuffleMode getPlayOrder() {
		// Written by setPlayOrder; as with repeat mode, an unknown stored name makes valueOf
		// throw.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode ret = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		// Without a stored choice the order falls back to the local playlist's mode, then the
		// service's, then SEQUENTIAL; the local playlist's mode is returned as is, even if null.
		if(ret == null) {
			if(playlist != null) {
				return playlist.shuffleMode;
			} else if(audioService != null) {
				return audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return ret;
	}

	/**
	 * Request permission to write to external storage.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		// Stored before any dialog so the later dialog click, onRequestPermissionsResult or
		// onActivityResult can find the request.
		audioRequestCode = requestCode;
		audioRequestArg = position;

		// Without storage permission the user either sees a rationale first or gets the system
		// prompt directly; the ringtone is set only once the result comes back.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's OK asks for the permission with the stored code, so the
				// answer arrives in onRequestPermissionsResult with the same 1, 2 or 3.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter because the click
								// happens later; by then the field still holds the code stored
								// above.
								ActivityCompat.requestPermissions(Radio111172.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									audioRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining the rationale abandons the request.
								audioRequestCode = -1;
								audioRequestArg = -1;
								break;
							default :
								audioRequestCode = -1;
								audioRequestArg = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							audioRequestCode = -1;
							audioRequestArg = -1;
						}
					});
			} else {
				// No explanation needed, request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission already granted: the code is mapped to a RingtoneManager type at once,
			// just as onRequestPermissionsResult does.
			switch (requestCode) {
			case 1 :
				setItemAsRingtone(position, 1); // RingtoneManager.TYPE_RINGTONE
				break;
			case 2 :
				setItemAsRingtone(position, 2); // RingtoneManager.TYPE_NOTIFICATION
				break;
			case 3 :
				setItemAsRingtone(position, 4); // RingtoneManager.TYPE_ALARM
				break;
			}

			// Cleared here because no permission callback will follow on this path.
			audioRequestCode = -1;
			audioRequestArg = -1;
		}
	}

	/**
	 * Show a permission rationale dialog, both buttons being handled by the provided listener.
	 * @param msg the text of the message to be displayed
	 * @param listener the OnClickListener that will respond to the user's choice
	 * @param cancelListener the OnCancelListener that responds if the user cancels the dialog
	 */
	private void showPermissionDialog(String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// Uses the support AlertDialog builder, with the same click listener behind OK and Cancel.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// The listener tells the buttons apart by the which argument; a back-press or outside
		// touch goes to the cancel listener instead.
		builder.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Show or hide the play and pause buttons depending on the state
	 * @param playing boolean, should be true if music is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Shows the pause button only when the service is playing this activity's playlist;
		// otherwise play is shown.
		playing = playing && isPlayingThisPlaylist();

		// Views are looked up on first use and then cached in the fields.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives the playlist manager's local broadcasts for this activity's playlist; registered in
	 * onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action string must match one added to the filter in onStart, or the broadcast
			// never arrives here.
			String action = intent.getAction();

			if ("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one; a service without a playlist counts as the same.
				boolean samePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					samePlaylist = true;
				}

				// A loaded list gets the stored repeat mode. The shuffle mode comes from
				// getPlayOrder.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				// The manager keeps the loaded list in a static holder, which is read here rather
				// than from the intent.
				Playlist newPlaylist = Radio111172_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track over to the new list and hands it to the
					// service when the lists match.
					syncServicePlaylist(playlist);

					// update adapter
					refreshPlaylistAdapter();

					// Writes the freshly loaded list back through the manager.
					savePlaylist();

					// Gives the service the new list when it was on the old one or had none.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// update UI in case nothing changed but there is something to play now
					refreshPlaybackUi();

					// As on connect, a service already paused on this playlist gets a steady time
					// label.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the resources are expanded instead, which
				// answers later with PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED but without a save here, since expandPlaylist
				// asks the manager to save after expanding, and the refresh progress is always
				// hidden.
				boolean samePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					samePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				// A null result still reaches hideRefreshProgress below, so the progress never
				// stays on.
				Playlist newPlaylist = Radio111172_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// update adapter
					refreshPlaylistAdapter();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a playlist came back.
				hideRefreshProgress();
			} else if (!"com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here, since the SAVED test above is always true
				// for it.
				String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");

				if(status != null) {
					// The status name must be a PlaylistStatus constant or valueOf throws.
					PlaylistStatus mgrStatus = PlaylistStatus.valueOf(status);
					switch (mgrStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					// Only an expansion error ends the refresh progress; load and save errors are
					// ignored.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's player state over to the new playlist and hands it to the service.
	 * @param newPlaylist the playlist to hand to the service
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both a bound service and a non-null playlist are required; otherwise nothing is handed
		// over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Callers assign the playlist field first, so this asks whether the service
				// already holds this very object; if it does, the index carry-over is skipped and
				// only the state is copied.
				if (!servicePlaylist.equals(playlist)) {
					// A service on an unrelated playlist is left untouched, without a state copy
					// or hand-over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// same playlist, so keep the service's current track
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						// No current item in the service leaves -1, which isValidIndex rejects, so
						// the new list keeps its own index.
						if (currentItem != null) {
							servicePlaylistIndex = newPlaylist.indexOf(currentItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// update player state
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or held the same one; the new list replaces
			// it.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores its name so
	 * getRepeatMode restores it when the next playlist loads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		Playlist.RepeatMode playlistRepeatMode = repeatMode;

		// The preference is written even when neither the service nor a playlist exists.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// commit writes synchronously, so the stored value is in place before the next
				// load reads it.
				prefsEditor.putString("REPEAT_MODE", playlistRepeatMode.name());
				prefsEditor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Unlike repeat mode, shuffle is written onto the service's playlist object itself, and the
	 * activity's playlist gets it too.
	 */
	private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// Without a bound service only the local playlist and the preference change.
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored under "PLAYLIST_MODE", the key getPlayOrder reads first.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * File click listener (single-click to play the file).
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if(position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111172_activity_title);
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
		String[] myArray = getResources().getStringArray(R.array.activity_000_classes);
		return myArray;
	}

	/**
	 * Returns the "listening to" text for the given item, or "" when it has no title or url.
	 * @return a string describing the item being listened to
	 */
	private String getListeningText(AudioItem audioItem) {
		// Builds "title (album, artist, year)" leaving out empty parts, then appends the uri when
		// it is shareable. Example: title "Song", artist "Band", year "1999", no album gives "Song
		// (Band, 1999)".
		String listeningTo = "";
		if(audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				// Each field counts only when non-null and non-empty.
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// With none of album, artist or year, the bare title is used without parentheses.
				listeningTo = title;
				if (hasAlbum || hasArtist || hasYear) {
					listeningTo = title + " (";
					if (hasAlbum) {
						listeningTo += album;
					}

					if (hasArtist) {
						if (hasAlbum) {
							listeningTo += ", " + artist;
						} else {
							listeningTo += artist;
						}
					}

					if (hasYear) {
						if (hasAlbum || hasArtist) {
							listeningTo += ", " + year;
						} else {
							listeningTo += year;
						}
					}
					listeningTo += ")";
				}

				// The uri is appended after one space only when the item reports a shareable uri.
				if (audioItem.hasShareableUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			} else {
				// An item with no title falls back to its uri alone, without the shareable check.
				title = audioItem.uri;

				if (title != null && title.length() > 0) {
					listeningTo = title;
				}
			}
		}
		// Empty text returns "" rather than a formatted string, so callers can detect it and
		// substitute the app name.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Answered through the shared helper with the "material" argument.
		return analyticsHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission passes when opening the system
		// write-settings screen.
		if (requestCode == 50) {
			// if user came back after allowing write settings, proceed with pending request
			if(canWriteSettings()) {
				// Once write settings are allowed, the stored request goes on to the storage
				// permission step.
				if(audioRequestCode != -1 && audioRequestArg != -1) {
					requestRingtonePermission(audioRequestCode, audioRequestArg);
				}
			} else {
				// Returning without the setting abandons the request.
				audioRequestCode = -1;
				audioRequestArg = -1;
			}
		}

		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player control buttons.
	 * @param view the button that was clicked
	 */
	@Override
	public void onClick(View view) {
		// Only play, pause and stop are registered in onCreate; the other ids are handled if their
		// views route clicks here.
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Handing the list to the service before the PLAY intent makes the index below
					// refer to this playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Action and class both come from the service instance, so the intent is
					// delivered to the same service the activity is bound to.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service is on this playlist it moves the track; otherwise only the
				// local current index moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					// not playing this playlist, just move locally
					if (playlist != null) {
						// After changing the index, the whole list is redrawn so the highlighted
						// row follows it.
						playlist.previous();

						// notify adapter
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					// not playing this playlist, just move locally
					if (playlist != null) {
						// MANUAL marks the advance as user-driven for the playlist.
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// notify adapter
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles on the effective order from getPlayOrder, so any value other than
				// SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the local playlist's
				// mode, or OFF when there is none.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	/**
	 * Context menu listener (long press).
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each row's menu item carries the row position as its item id and the action as its group
		// id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
		// decodes.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row's item could be read.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				// could not get item
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone row also needs telephony, as judged by hasTelephony.
			if (showRingtoneOption && hasTelephony()) { // only show the ringtone option if device has telephony service
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share is offered even when the row's item could not be read; the handler then shows
			// an error.
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the context menu actions for a list item.
	 * @param item the selected item
	 * @return true if the action was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set when the menu was built.
		int position = item.getItemId();
		// -1 marks an item that does not belong to this menu.
		if(position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog
		// starts the lookup.
		if (groupId == 6) {
			// track info
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if(audioItem != null) {
					audioItem.type.isLiveStream();
					// The dialog's preparation reads this field to choose and start the lookup
					// task.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent;
		boolean startActivity = false;
		boolean invalidateView = false;

		// Groups 1 to 3 go through the same chain: write-settings first if missing, then storage
		// permission, then SetRingtoneService.
		switch (groupId) {
		case 1:
			if(showRingtoneOption) {
				// canWriteSettings is true below API 23, so older devices go straight to the
				// storage step.
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				} else {
					// Stores the request and sends the user to system settings; onActivityResult
					// continues it.
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;

		case 2:
			if(showNotificationOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;

		case 3:
			if(showAlarmOption) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;

		case 4:
			// Sends the listening text as plain text through ACTION_SEND; without a playlist or
			// item a toast explains instead.
			if(showShareOption) {
				intent = null;

				if(playlist != null) {
					// show song info in a share dialog
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						String info = getListeningText(audioItem);
						if(info.length() == 0) {
							// When the item yields no text, the share says the user is listening
							// to the app itself.
							info = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
						// The flag keeps the ACTION_SEND intent from starting when no item was
						// found.
						startActivity = true;
					} else {
						// could not get item
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					// no playlist was specified
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if(startActivity) {
					startActivity(intent);
				}
			}
			return true;

		// Group 11 downloads the item and plays it when the download completes.
		case 11 : {
			// download and play when done
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				// Live streams and items that are not downloadable are skipped without any
				// message.
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes, so the play
					// and load intents do not replace each other.
					int playIntentId = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
					if(currentPlaylist != null) {
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					// Tells the service which playlist manager's actions belong to this playlist.
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111172_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty()) {
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
					}
					// The service also gets a pending load intent, so it can reload this playlist
					// from its JSON file.
					Intent loadIntent = Radio111172_PlaylistManager.buildLoadIntent(this, "Radio111172_playlist.json");
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					// The PLAY intent is wrapped so the cache service can fire it later, after the
					// download.
					PendingIntent autoPlayIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
					if(autoPlayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// When bound, the cache service is called directly; otherwise the same request
					// goes as a DOWNLOAD intent carrying the autoplay PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
					} else {
						Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoPlayIntent);
						startService(downloadIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		}
		case 12 : {
			// download
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				// The same download checks as group 11, but with autoplay off.
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Bound service: the download starts directly and the method returns;
					// otherwise a DOWNLOAD intent is sent.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
						return true;
					}
					Intent intent2 = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
					intent2.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
					startService(intent2);
				}
			}
			return true;
		}
		case 13: {
			// cancel download
			if(playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);

				// Cancelling needs the bound cache service; without it nothing happens.
				if(audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		}
		case 14:
		case 15:
			// play
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause, stop and reset act on playback only when the service holds this playlist and the
		// row is its current track.
		case 16:
			// pause
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				// The service's player type is set and autostart turned off before the pause
				// request.
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;
		case 17:
			// stop
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		// Resets the row's stored progress to 0; for the current track, playback is stopped first.
		case 18:
			// reset the cached progress, clearing playback if this track is loaded
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if(audioCacheService != null) {
						// Progress is keyed by the row's uri in the cache service.
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					invalidateView = true;
				} else if(audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					invalidateView = true;
				}
				if(invalidateView) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		// Deletes the row's cached file, directly when bound or else through a DELETE intent.
		case 19: {
			// delete cached file
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if(audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent intent2 = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
					startService(intent2);
				}
			}
			return true;
		}
		}

		// not part of this menu
		return super.onContextItemSelected(item);
	}

	/**
	 * Initialize the controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass must run first, since it sets the content view through setContentView and
		// the lookups below depend on it.
		super.onCreate(savedInstanceState);

		// Receivers registered in onStart and the manager's broadcasts go through this local
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set title
		setToolbarTitle(R.string.Radio111172_activity_title);

		// inflate the player controls
		ViewStub playbackInfoStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by radio_controls; if inflation yields no view, the stub is hidden.
		if (playbackInfoStub != null) {
			playbackInfoStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			playbackInfoStub.setInflatedId(View.NO_ID);
			View inflatedView = playbackInfoStub.inflate();
			if(inflatedView == null) {
				playbackInfoStub.setVisibility(View.GONE);
			}
		}

		// Player controls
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

		// The recycler view must exist in audio_main; setHasFixedSize and other calls below use it
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// defaultColor starts at -1, so each new instance fetches the accent color here.
		if (defaultColor == -1) {
			defaultColor = AppInfo.getAccentColor(this);
		}

		// restore track info and playlist options
		boolean showingInfo;
		// Every key read here must match the key written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was in progress, so the playlist is reloaded
			// with a zero max age as if dialog 2 were open.
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text shown before rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// The progress and refresh flags come back here, so onCreateOptionsMenu can decide
			// whether to show the refresh item.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingInfo = false;
		}

		// A launch from a notification suppresses startup autoplay.
		boolean fromNotification = false;
		Intent intent2 = getIntent();
		if (intent2 != null) {
			// An explicit track is read only on a fresh start, so rotating does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent2.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent2.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is considered only on a fresh start that did not come from a notification.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification); // autoplay on a fresh start that is not from a notification

		// try to load the playlist from the playlist manager
		if (!Radio111172_PlaylistManager.isLoading(this)) {
			// Decided from the track type and file resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111172_track_types, R.array.Radio111172_track_files);

			if (playlistExpandable) {
				// playlist has expandables, load the manager
				needRefresh = true;

				// Expandable lists load the saved copy with a one-day limit, or zero when track
				// info is being shown.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || showingInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built here straight from the resource arrays, with
				// repeat OFF and the stored play order.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio111172/radio_playlist_482854_504518_111172";
				expander = expander.addTracks(
					this, R.array.Radio111172_track_files, R.array.Radio111172_track_titles,
					R.array.Radio111172_track_descriptions, R.array.Radio111172_track_types
				);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The activity's class name serves as the playlist id, which isSamePlaylist checks
				// can rely on across instances.
				expander.id = this.getClass().getName();

				// Built synchronously, so the adapter can be set right away.
				playlist = expander.build();
				// update adapter
				refreshPlaylistAdapter();
			}
		} else {
			// playlist is being loaded, wait for manager broadcast to update items
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the flags are computed; after
				// recreation they already came from the saved state.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111172_track_types, R.array.Radio111172_track_files);
			}

			// An expansion in progress shows the refresh progress, or defers it until the menu
			// exists.
			if (Radio111172_PlaylistManager.isExpanding(this)) {
				updateRefreshProgress();
			}
		}

		// initialize the volume controls to play music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ads
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// get the rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display can be null, in which case rotation stays -1.
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
		// fetched.
		switch (id) {
		// Only inflates and stores the view; onPrepareDialog fills in the fields each time it is
		// shown.
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder
				= new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Closing the dialog clears the flag so it is not reopened after rotation.
						showingTrackInfo = false;
					}
				});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			return builder.create();
		// Indeterminate progress while the lookup task started in onPrepareDialog runs.
		case 3 : // getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running lookup and clears the pending item so no
						// callback reopens it; nothing happens when no task is set.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							// Removed rather than dismissed so the next showDialog(3) prepares a
							// fresh lookup.
							removeDialog(3);
						}
					}
				});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh and share items come from radio_list_options_menu and are kept or removed by
		// the flags below.
		MenuInflater inflater = getMenuInflater();
		int menuResid = R.menu.radio_list_options_menu;
		inflater.inflate(menuResid, menu);
		// With the share action on, the item is pinned to the toolbar with its icon; otherwise it
		// is removed.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; otherwise the field is cleared
		// so progress calls fall back to the flag.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Progress requested before the menu existed is shown now.
			if (startProgressWhenReady) {
				updateRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the superclass overload that takes the inflater, with false as its last
		// argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// load ads
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The lookup task is cancelled so its callback cannot touch a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		// Dropped so later callbacks see no service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; anything else falls through to the superclass.
		int itemId = item.getItemId();

		boolean handled = false;
		String message = null;
		switch (itemId) {
		// Repeat items need a playlist; a null message means no toast.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, message);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				handled = true;
			}
			break;
		// Shuffle items work even without a playlist, since setPlayOrder also updates the
		// preference.
		case R.id.shuffle_mode_off:
			message = null;
			setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, message);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			message = null;
			setPlayOrder(Playlist.ShuffleMode.SHUFFLE, message);
			handled = true;
			break;
		// Always shows the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			Intent intent = null;
			String info = "";
			// Prefers the service's now-playing text and current item uri; the local playlist's
			// current item is used only when the service has no current track.
			if(audioService != null && audioService.hasCurrentTrack()) {
				String currentTitle = audioService.getNowPlayingText();
				// The service's no-track placeholder text is not shared.
				if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
					info = getString(R.string.listening_to, currentTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(audioItem != null && audioItem.hasShareableUri()) {
					if (info.length() > 0) {
						info += " ";
					}
					info += audioItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				// Reached only when the service has no current track and the local playlist has a
				// current index.
				info = getListeningText(playlist.getCurrentItem());
			}
			// Falls back to the app name, as in the long-press share.
			if(info.length() == 0) {
				info = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
			startActivity(intent);
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position before expansion refreshes the list.
			saveListIndex();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
		} break;
		}

		return (handled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		// Saves the list position and player state each time the activity leaves the foreground.
		super.onPause();
		saveListIndex();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Fills dialog 2 from the track fields; each optional field's heading, divider line and
		// text are shown together when the value is non-empty and hidden together otherwise.
		case 2: // track info dialog
			// Nothing is filled unless the dialog is meant to be showing and its view was
			// inflated.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText((trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// An empty artist hides all three artist views, so no blank heading remains.
				if(trackArtist != null && trackArtist.length() > 0) {
					if(artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0) {
					if(albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0) {
					if(yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0) {
					if(shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0) {
					if(descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description is laid out,
						// restoring the saved offset.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if(descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3 : // getting track info
			// Starts the lookup for the item stored when dialog 3 was requested.
			final AudioItem audioItem = pendingItem;
			if(audioItem != null) {
				// Live streams use StreamInfoTask for server stats; other items are read for tags.
				if(audioItem.type.isLiveStream()) {
					// read the stream metadata, unless this url already failed
					if(isNewBadHtml(audioItem.uri)) {
						// Live stream: a stats lookup starts unless this uri is the last one that
						// failed; that case shows the plain title at once.
						pendingItem = audioItem;
						StreamInfoTask.Listener taskCallback = new StreamInfoTask.Listener() {
							public void onError(String url, int errorCode) {}
							@Override
							public void onResult(ShoutcastStats result) {
								onTrackInfoReady(audioItem, result);
							}
						};
						// MetadataCallback forwards results to onTrackInfoReady and records
						// failures in lastBadHtml.
						StreamInfoTask metadataTask = new StreamInfoTask(new MetadataCallback(this, audioItem));
						pendingTask = metadataTask;
						// The stream uri is the task's only input.
						metadataTask.execute(audioItem.uri);
					} else {
						// A uri that failed last time shows the title without contacting the
						// stream again.
						onTrackInfoReady(audioItem, ShoutcastStats.empty());
					}
				} else {
					// read the track's tags
					pendingItem = audioItem;
					// Results for non-stream items arrive through TrackInfoDisplayCallback, which
					// closes dialog 3 and opens dialog 2.
					TrackInfoCallback taskCallback = new TrackInfoDisplayCallback(this, audioItem);
					StreamInfoTask.Listener statsCallback = new StreamInfoTask.Listener() {
						public void onError(String url, int errorCode) {}
						@Override
						public void onResult(ShoutcastStats result) {
							onTrackInfoReady(audioItem, result);
						}
					};

					// Bundled assets are read through a file descriptor; other uris go to
					// RemoteInfoTask.
					if(audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
						pendingTask = assetInfoTask;
						try {
							AssetFileDescriptor assetFileDescriptor = null;
							String assetFilename = audioItem.uri;
							// The asset path is folder + "/" + uri, using the playlist's folder or
							// the default folder when there is no playlist; an empty folder leaves
							// the uri as it is.
							String assetFolder = playlist != null ? playlist.folder : "Radio111172/radio_playlist_482854_504518_111172";
							if(assetFolder != null && !"".equals(assetFolder)) {
								assetFilename = assetFolder + "/" + assetFilename;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor.
							assetFileDescriptor = getAssets().openFd(assetFilename);
							assetInfoTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							// On failure the pending lookup is dropped and dialog 3 removed.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							// Removal is posted, so it runs after this preparation returns.
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteInfoTask itemInfoTask = new RemoteInfoTask(taskCallback);
						pendingTask = itemInfoTask;
						itemInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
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
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react on restart: an expanded status expands again, a saved
		// status reloads with a one-day limit.
		if (playlistExpandable) {
			AdManager.resume();

			// The manager's last recorded status decides which of the two requests to send.
			PlaylistStatus status = Radio111172_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance's state is being carried over a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and playlist state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys must match those read back in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		// Saving the pending item lets the restored activity redo the interrupted lookup.
		if(pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while dialog 2 is open.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart() {
		// Binds the player service, registers the three receivers and refreshes the controls;
		// onStop undoes all of this.
		super.onStart();

		// Read each time the activity becomes visible.
		playbackSource = PodcastPreferences.getPlaybackMode(this);

		// Binds only once per visible period; onStop clears both flags.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// The START action with player type 3 is sent through bindService, and
			// onServiceConnected does the rest.
			Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop nulls it after
		// unregistering.
		if (audioServiceReceiver == null) {
			IntentFilter controlFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			controlFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			controlFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			controlFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			controlFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, controlFilter);
			}
		}

		// Ringtone service results are received for RINGTONE_SET and ERROR.
		if (setRingtoneReceiver == null) {
			IntentFilter controlFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			controlFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, controlFilter);
			}
		}

		// The filter lists every manager action PlaylistManagerReceiver checks.
		if (playlistManagerReceiver == null) {
			IntentFilter controlFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.PLAYLIST_LOADED");
			controlFilter.addAction("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			controlFilter.addAction("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.PLAYLIST_SAVED");
			controlFilter.addAction("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			controlFilter.addAction("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.broadcast.ERROR");
			controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, controlFilter);
			}
		}

		// update button states in case music state changed
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves the playlist, cancels cache work, unbinds and unregisters in the reverse of
		// onStart.
		super.onStop();

		// An expandable playlist is saved only while the manager is idle, so a save does not run
		// during a load or expansion.
		if (playlistExpandable && !Radio111172_PlaylistManager.isLoading(this)) {
			savePlaylist(); // save playlist unless the manager is loading or expanding
		}

		// Cancelling with true allows interrupting the background scan.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind the player service
		if (serviceBound || serviceStarted) {
			// Unbinding here is matched with the bind in onStart or playTrack.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Unregistering and nulling lets onStart register fresh receivers.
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

		// The progress updates stop here; refreshPlaybackUi starts them again in onStart.
		if (timeCurrentView != null) {
			// progressUpdater may be queued on either view, so it is removed from both.
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cleared so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh item and clears the deferred progress flag.
		hideRefreshProgress();
	}

	/**
	 * Clears the pending task and item at once, so a later cancel or save does not see a finished
	 * lookup. All UI work is posted to the handler, which was created with the activity on the
	 * main thread.
	 */
	// The track info callbacks clear the pending lookup, reset the scroll and drop the old dialog.
	void clearTrackInfoRequest() { pendingTask = null; pendingItem = null; }
	/**
	 * Resets the description scroll for a new lookup result.
	 */
	void updateTrackInfoDisplay() { trackInfoScrollY = 0; }
	/**
	 * Drops dialog 2 so the next showDialog(2) inflates a new view.
	 */
	void prepareTrackInfoDialog() { removeDialog(2); }

	void onTrackInfoReady(final AudioItem audioItem, final ShoutcastStats trackResult) {
		// Clears the pending lookup at once, before the UI work, so a cancel or save in between
		// sees no running task.
		pendingTask = null;
		pendingItem = null;

		// The UI updates are posted so they run on the handler's thread.
		if(handler != null) {
			handler.post(new Runnable() {
					@Override
					public void run() {
						// Closes the progress dialog before filling the info fields.
						removeDialog(3);

						// The empty result is compared by reference, so only the
						// ShoutcastStats.empty() instance itself, or null, takes the plain-title
						// path.
						if (trackResult == null || trackResult == ShoutcastStats.empty()) {
							// A null result, or the shared ShoutcastStats.empty() instance itself,
							// shows only the item's title with no stats.
							trackTitle = audioItem.title;
							trackShoutcast = "";
						} else {
							// The song title goes below the item title with a blank line between.
							// Example: "Station" and "Song" become "Station", an empty line, then
							// "Song".
							String lineSpacing = System.getProperty("line.separator");
							if (trackResult.getSongTitle().length() > 0) {
								trackTitle = audioItem.title + lineSpacing + lineSpacing + trackResult.getSongTitle();
							} else {
								trackTitle = audioItem.title;
							}

							// A non-zero status reads as online; the following lines list current
							// and unique listeners, peak, maximum and bitrate, each ended by a
							// line separator except the last.
							trackShoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSpacing;
							trackShoutcast += getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSpacing;
							trackShoutcast += getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSpacing;
							trackShoutcast += getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSpacing;
							trackShoutcast += getString(R.string.metadata_bitrate, trackResult.bitrate);
						}
						// Stream results carry no tags, so these are blanked.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = audioItem.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						// Shows the track info dialog filled by onPrepareDialog from the fields
						// set above.
						showDialog(2);

						isNewBadHtml(audioItem.uri);
					}
				});
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ask the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		// Asks the manager to expand the playlist from resource arrays and save the result; the
		// answer comes back as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111172_PlaylistManager.class);
		// The seed playlist has no tracks; it carries only folder, source, order, repeat and id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio111172/radio_playlist_482854_504518_111172";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		// The seed goes into the manager's static holder before the service starts, so the service
		// can find it.
		Radio111172_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager gets resource ids, not the arrays, and reads them itself.
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111172_track_files);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111172_track_titles);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111172_track_descriptions);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111172_track_types);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111172_playlist.json");
		// Saving after expanding is why the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows progress now, or defers it until the menu exists.
		updateRefreshProgress();
	}

	private void refreshPlaylistAdapter() {
		// Nothing to update before the recycler view exists.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111172));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// set list scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Scrolls to the position saved by saveListIndex, or the top when none is stored.
		if (prefs != null) {
			// Read from this activity's private preferences, not the shared audio ones.
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay runs only when the service is already bound; otherwise onServiceConnected makes
		// the same decision.
		if(playlist != null && audioService != null) {
			// An explicit track plays only when the service is stopped, or paused on another
			// playlist.
			if (autoPlayTrack >= 0) { // only use autoPlayTrack when it is set to an explicit item
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same precedence as on connect: stopped, or paused with a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayOnStart) { // startup actions
				// Startup autoplay of track 0 uses the same rule.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// With neither flag set there is nothing to clear.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	private void applyThemeColors(int textColor) {
		// get the toolbar text color
		if (textColor == -1) {
			// No toolbar theme leaves this.textColor as it was, initially -1 ^ 0x20000000, which
			// is 0xFFFFFFFF with one bit cleared, 0xDFFFFFFF: white with alpha 0xDF.
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme); // index of style
			if (toolbarTheme != 0) { // retrieve style
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		// The secondary color derives from the text color, so the text color must be settled
		// first.
		toolbarColor = this.textColor;
		// The theme is looked up again here, even when a color was passed in.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme); // index of style
		if (toolbarTheme != 0) { // retrieve style
			toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}

		// color the playbar controls
		ImageView playButton = (ImageView)findViewById(R.id.play);
		// Play, pause and stop icons are tinted and the title and time labels recolored with the
		// same text color.
		if (playButton != null) {
			playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.textColor);
		}

		TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(this.textColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// -1 means the swatch had no title color, so the controls' background is left unchanged.
		if (titleColor != -1) {
			accentColor = titleColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(accentColor);
			}
		}

		// A body color of -1 makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(bodyColor);
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Stored so onActivityResult can resume the request on return from settings.
		audioRequestCode = requestCode;
		audioRequestArg = position;

		// The dialog explains why write-settings access is needed before leaving the app.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// result comes back in onActivityResult
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the settings page for this app.
						intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
						// The result returns to onActivityResult with request code 50.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						audioRequestCode = -1;
						audioRequestArg = -1;
						break;
					default :
						audioRequestCode = -1;
						audioRequestArg = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					audioRequestCode = -1;
					audioRequestArg = -1;
				}
			});
	}

	@Override
	protected void setContentView() {
		// Called by the superclass to set this screen's layout.
		setContentView(R.layout.audio_main);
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
	 * Reconciles the cache service's records for each playlist item with files on disk and with
	 * the player state, in the background; onPostExecute redraws the list if anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it.
		 */
		Radio111172 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Any record update sets this, and onPostExecute redraws only when it is true.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is not available, every downloaded record counts as missing its
				// file.
				boolean cacheAllowed = NetworkUtils.isCacheAvailable();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();

				// With a player service, player state is also mirrored; without one, only the file
				// checks run.
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is the item
					// compared against, so no row here counts as playing.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// Checks isCancelled on each item so onStop's cancel ends the loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							// Compares this row with the service's current item to find the
							// playing row.
							boolean isPlaying = audioItem.isSameAs(currentItem);

							// Items the cache service does not track are not checked against disk.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Records marked downloaded are checked for a real file; a missing
								// one clears the flag.
								if (cacheItem.downloaded) {
									boolean cacheFileExists = true;
									// && binds tighter than ||, so with cacheFileExists true this
									// is false when caching is off, the service is gone or the
									// file name is empty. Example: caching allowed and name
									// "a.dat" keeps it true for the disk check.
									if (cacheFileExists && !cacheAllowed || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
										cacheFileExists = false;
									}

									if (cacheFileExists) {
										// The record is trusted only if the file named by
										// getCachePath exists.
										cacheFileExists &= new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}

									if (!cacheFileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A record in DOWNLOADED state without the flag gets the flag
									// when its file exists, or goes back to NONE.
									boolean cacheFileExists = true;
									if (cacheFileExists && !cacheAllowed || activity.audioCacheService == null  || cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
										cacheFileExists = false;
									}

									if (cacheFileExists) {
										cacheFileExists &= new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}

									// Either way the record changed, so the list will redraw.
									if (cacheFileExists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// checks on cache state and playing item
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads start only when auto-download is allowed and
								// the item is downloadable and not a live stream.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) { // start queued downloads
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isPlaying)) {
									// A record left as PLAYING or STREAMING for a row that is not
									// the current one is marked STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// mirror the player state for the current item
							if (isSamePlaylist && isPlaying) {
								// The current row's record follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									// A stopped player leaves the record as it is and does not
									// count as a change.
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the downloaded-file checks run.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean cacheFileExists = true;
									if (cacheFileExists && !cacheAllowed || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
										cacheFileExists = false;
									}

									if (cacheFileExists) {
										cacheFileExists &= new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}

									if (!cacheFileExists) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFileExists = true;
									if (cacheFileExists && !cacheAllowed || activity.audioCacheService == null  || cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
										cacheFileExists = false;
									}

									if (cacheFileExists) {
										cacheFileExists &= new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
									}

									if (cacheFileExists) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed; // true if the cache states changed
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is always a boxed boolean.
			Boolean changed = (Boolean) result;
			// A cancelled task or missing list skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter audioCacheToRadio111172Adapter = activity.recyclerView.getAdapter();
				if(audioCacheToRadio111172Adapter != null) {
					audioCacheToRadio111172Adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}



	/**
	 * Returns a string describing the type of ringtone
	 * @param type a ringtone type constant defined in RingtoneManager
	 * @return a string describing the ringtone
	 */
	private String getRingtoneTypeName(int type) {
		// Maps a RingtoneManager type to its label for error messages.
		int result = R.string.ringtone;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			result = R.string.alarm_sound;
			break;
		default:
			// Types other than ringtone, notification and alarm throw.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(result);
	}

	/**
	 * Calls the SetRingtoneService to set the selected item as a system sound.
	 * @param itemIndex the item index (position)
	 * @param type one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
	 */
	private void setItemAsRingtone(int itemIndex, int type) {
		// Needs mounted external storage and a valid item that is not a live stream; a ringtone
		// type also needs telephony. Each failed check shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // check if external storage is available before posting intent
			if (playlist != null) {
				AudioItem audioItem = null;
				// An invalid index leaves the item null, which reports that the item could not be
				// read.
				if(playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					// Live streams cannot be saved as a sound.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) { // a ringtone needs telephony
						// SetRingtoneService gets the item, the playlist folder and the type; its
						// result comes back through SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
						// The folder lets the service find asset items.
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	// record list position and player state
	private void saveListIndex() {
		// Does nothing until the layout manager exists.
		if (layoutManager != null) {
			// Stores the first fully visible row; NO_POSITION, for example with an empty list, is
			// stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Uses this activity's private preferences, which refreshPlaylistAdapter reads back.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					// Player state and current track are written only when a playlist exists.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Update the time in the main display.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position each time it runs and reposts itself for one second later only
			// while the service is playing, so pausing ends the loop.
			if (audioService != null) {
				int currentPosition;
				// With a seek bar the loop runs on it; otherwise on the time label.
				if (seekBar != null) {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Posting on the same view that onStop clears keeps the loop stoppable.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}

					// Without a seek bar the time label carries the loop.
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTimeText(String text) {
		// The label is looked up on first use and cached.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Checks whether the url differs from the last one that failed.
	 * @param htmlString the url to test
	 * @return true if the url is not null and differs from lastBadHtml
	 */
	private boolean isNewBadHtml(String htmlString) {
		// True when the url is non-null and differs from the last failed one. Example: with
		// lastBadHtml null any non-null url gives true; a null url gives false.
		boolean isNew = (htmlString != null && !htmlString.equals(lastBadHtml));
		return isNew;
	}

	private void setTrackTitle(String text) {
		// Remembered first so the text is saved and restored across rotation even when the view is
		// missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void playTrack(int position) {
		// The local index moves even if playback cannot start.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item is read through the adapter; without an adapter nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		// Needs both an item and a bound service; the service gets this playlist before the PLAY
		// intent with the position.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so refreshPlaybackUi pulls the new now-playing text.
			trackTitleView = null;

			// If the binding was lost, the same intent binds again and onServiceConnected
			// refreshes the controls; otherwise they refresh now.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; otherwise the phone type must
		// not be PHONE_TYPE_NONE.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private SharedPreferences getPrefs() {
		// Shared named preferences hold the repeat and shuffle choices.
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist is the same playlist as ours.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// api 23 and up need the write settings permission
	private boolean canWriteSettings() {
		// From API 23 the system's per-app write-settings grant decides.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}

		// Earlier versions need no separate grant.
		return true;
	}

	private void savePlaylist() {
		// Asks the manager to save the current playlist to its JSON file.
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111172.PlaylistManager.action.SAVE", null, this, Radio111172_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111172_playlist.json");

		// The list goes into the static holder before the service starts, since the service reads
		// it from there.
		Radio111172_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void updateRefreshProgress() {
		// With the menu item present, the action view is expanded now; otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

			// Cleared because progress is already showing.
			startProgressWhenReady = false;
		} else {
			// onCreateOptionsMenu shows progress once the item exists.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		// Collapses the action view if present and always clears the deferred flag.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Receives the player service's local broadcasts and updates title, time, buttons, blink timer
	 * and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist's playback are ignored.
			if(!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; null or unknown makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the service's title and the pause button, starts the blink and
				// resets the time to "0:00".
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					// The blink is started only when the time label has been found.
					if (blinker != null && timeCurrentView != null) {
						blinker.start();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Playing refreshes from the service, which also restarts the progress loop.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);

					if (blinker != null && timeCurrentView != null) {
						blinker.start();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused stops the blink, leaving the label as it is.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.stop();
					}
					break;
				// Stopped resets seek bar and time, shows play and starts the blink again.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinker != null && timeCurrentView != null) {
						blinker.start();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// A title other than the no-track text is cleared when playback stops.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				// Any state change redraws the rows so the current row shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; text arriving while stopped, with a title
				// already shown, clears it. Example: stopped with "Song" shown, new text "Song"
				// becomes "".
				if (message == null || message.length() == 0) { // if message is empty, use default text
					message = getString(R.string.no_track);
				} else {
					if(audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						(!(statusText == null || statusText.equals(getString(R.string.no_track))))) {
						message = "";
					}
				}
				setTrackTitle(message);
			} else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position updates the bar when present and the time label always.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title.
				String message = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
 * Forwards a stream stats result to the activity and records failing lookups.
 */
static final class MetadataCallback implements StreamInfoTask.Listener {
	
	/**
	 * Holds the activity directly, since this nested class is static.
	 */
	private final Radio111172 radio;
	private final AudioItem item;
	
	
	/**
	 * The item is kept so the result can be shown against it.
	 */
	MetadataCallback(Radio111172 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;		
	}


	@Override
	public void onResult(ShoutcastStats r) {
		// Delegates to onTrackInfoReady, which posts the UI work to the activity's handler.
		radio.onTrackInfoReady(item, r);
	}


	@Override
	public void onError(String content, int result) {
		// For result codes -3 and -1 the reported string is stored, and isNewBadHtml later
		// compares it with an item's uri; other codes are ignored.
		switch(result) {
		case -3:
			radio.lastBadHtml = content;
			break;
		case -1:
			radio.lastBadHtml = content;
			break;
		}
	}
	
}

/**
 * Shows dialog 2 with only the item's own title and description, no tags or stats.
 */
static final class ShowTrackInfoRunnable implements Runnable {

	private final Radio111172 radio;
	private final AudioItem item;

	ShowTrackInfoRunnable(Radio111172 _mainActivity, AudioItem _item) {
		radio = _mainActivity;
		item = _item;
	}
	
	@Override
	public void run() {
		// Closes the progress dialog first.
		radio.removeDialog(3);
		
		// Clears the pending task and item together.
		radio.clearTrackInfoRequest();
		// Dialog 2 is removed so showDialog inflates a new view.
		radio.prepareTrackInfoDialog();
		
		radio.trackTitle =
				item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = 
				item.description;
		
		// Resets the scroll before the dialog is shown.
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;	
		// Opens dialog 2, filled by onPrepareDialog from the fields set above.
		radio.showDialog(2);

	}

}

/**
 * Fills the track fields from the result of a tag lookup and opens dialog 2.
 */
static final class TrackInfoDisplayCallback implements TrackInfoCallback {
	
	private final Radio111172 radio;
	private final AudioItem item;

	TrackInfoDisplayCallback(
			Radio111172 _mainActivity,
			AudioItem _item)  {
		radio = _mainActivity;
		item = _item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo tinfo) {
		// Closes the progress dialog and clears the pending lookup before writing fields.
		radio.removeDialog(3);
		radio.clearTrackInfoRequest();	
		
		radio.trackTitle = item.title;
		
		// A null result leaves artist, album and year empty, which hides their rows.
		if (tinfo != null) {
			radio.trackArtist = tinfo.artist;
			radio.trackAlbum = tinfo.album;
			radio.trackYear = tinfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;	
		// The old dialog is removed before showDialog(2), so a new view is inflated and filled.
		radio.prepareTrackInfoDialog();
		
		// onPrepareDialog reads the fields set here.
		radio.showDialog(2);

	}

}

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
static final class TrackInfoErrorRunnable implements Runnable {

	private final Radio111172 radio;
	TrackInfoErrorRunnable(Radio111172 _mainActivity) {
		radio = _mainActivity;
	}

	@Override
	public void run() {
		// The progress dialog goes first so the toast is not shown behind it.
		radio.removeDialog(3);
		Toast.makeText(
				radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();			

	}

}
}

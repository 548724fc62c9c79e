/*
 * Shows a radio playlist as a list, with play, pause and stop controls that send commands to a
 * bound audio service, which does the actual playback. onStart binds the service and registers
 * local broadcast receivers for playback state, ringtone results and playlist-manager results;
 * onStop unbinds and unregisters them. The playlist is either built at once from resource arrays
 * or, when it is expandable, loaded or expanded by a separate playlist manager service, and the
 * activity adopts it when that service's broadcast arrives. It then hands the playlist on to the
 * audio service. Context-menu and options items handle sharing, repeat and shuffle preferences,
 * downloads and ringtone setting behind permission prompts. They also open a track-info dialog
 * that is fed by background lookup tasks.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click target for its own transport buttons and as both the item-click and
 * context-menu listener of the playlist adapter, so every control on the screen leads back into
 * methods of this one instance.
 */
public class Radio111201
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Static, so one helper serves every instance; it is consulted only in isParentReachable.
	 */
	private static ActivityHelper parentNavHelper = new ActivityHelper();

	/**
	 * Starts at -1, meaning not yet chosen; onCreate replaces it with the app accent color, and it
	 * is later passed to AppInfo.getAppName when fallback share text is built.
	 */
	int themeColor = -1;
	private int swatchColor;
	/**
	 * True while the track info dialog (id 2) is meant to be open; it is saved and restored across
	 * recreation, and cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
	 * it from the live view, onPrepareDialog reapplies it, and every newly shown result resets it
	 * to 0 so the dialog opens at the top.
	 */
	int trackInfoScrollY = 0;
	/**
	 * These six strings hold the text of the track info dialog. showTrackInfo and the asset error
	 * path fill them, onPrepareDialog reads them, and a null or empty value hides that section
	 * together with its heading and divider.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose track info is being fetched. It is saved as a parcelable so a recreated activity
	 * can restart the lookup in onPrepareDialog, and it is cleared once a result is shown or the
	 * lookup is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info lookup. Cancelling the progress dialog and onDestroy both cancel it;
	 * a null value tells the progress dialog's cancel listener there is nothing to stop.
	 */
	TrackInfoTask metadataJob;
	/**
	 * Compared with a stream URI in isNewMetadata: a live stream whose URI equals this value gets
	 * empty stats instead of a network lookup. Declared volatile, so a write on one thread is
	 * visible to reads on another; it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track list comes from the playlist manager service rather than straight from
	 * resource arrays. It decides whether onStop saves the playlist and whether onRestart reloads
	 * it, and, through refreshNeeded, whether the refresh menu item exists.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed once,
	 * either when the service connects or when a playlist is shown, so later rebinds do not
	 * restart playback.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Last text put in the track title view, saved so the title can be restored after recreation
	 * even before the service reconnects.
	 */
	private String statusText;
	private boolean retainingConfig;
	/**
	 * Pending ringtone request: the code holds the menu group (1 ringtone, 2 notification sound, 3
	 * alarm) and the mode holds the playlist position. Both stay -1 while nothing is pending, and
	 * they carry the request across the permission dialog and the system settings screen.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestMode = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the options menu was built without a refresh item or has not been built yet;
	 * the refresh animation helpers check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item is created; it is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The list shown by this screen. When both describe the same playlist, it may be swapped for
	 * the audio service's own instance, so the index and state stay in step.
	 */
	private Playlist playlist;
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	private AudioServiceReceiver audioReceiver;
	private CacheBinding cacheCallback;
	private SetRingtoneReceiver ringtoneReceiver;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Created lazily and reused; showToast only changes its text before showing it again, so rapid
	 * messages replace one another.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Tint for the control icons, title and elapsed time; applyThemeColor replaces this starting
	 * value with a theme or swatch color.
	 */
	private int toolbarColor = -536870913;
	private int toolbarIconColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStart checks both to avoid a second bind, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches that gate both the matching context-menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Current phase of the pause blink, flipped on each blinker tick.
	 */
	private boolean blinkVisible = false;
	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick applies the current phase and then flips it, so successive ticks alternate
		// between visible and invisible; it does nothing until the time view has been found.
		public final void run() {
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
	 * Cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private MetadataLoadTask metadataTask;
	/**
	 * Built with the no-argument constructor while the activity is being created, so runnables
	 * posted to it run on the main thread's looper; showTrackInfo posts its dialog work here.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private boolean cacheBound;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever runs
	 * first, the service connection or refreshPlaylistView, consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName component,
				final IBinder binder) {
			// The binder carries only a reference to the service, so the service object is taken
			// out of it and then called directly for every later command and query.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so the controls reflect
			// whatever the service is already doing.
			updatePlaybackUi();
			// Reattaching to a service that is paused on this same playlist restarts the
			// elapsed-time blink.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// There are three cases. An empty service gets this playlist without
				// auto-starting, and a service holding the same playlist lends its instance to
				// this screen so the current index and state match. A service on a different
				// playlist is left alone and keeps that playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the launch intent wins over the generic autoplay. Both
				// flags are cleared after use, so a later reconnection does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					// Track 0 starts only if the service is stopped, or is paused on another
					// playlist; a track already playing, or paused on this playlist, is not
					// interrupted.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(
				final ComponentName component) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName component,
				final IBinder binder) {
			// Records the binding and keeps the cache service for the direct calls in the
			// context-menu handlers and MetadataLoadTask; while it is null, those handlers send
			// intents instead.
			cacheBound = true;
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio111201_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(
				final ComponentName component) {
			cacheBound = false;
			cacheCallback = null;
		}
	};
	private AudioCacheService cacheService;
	/**
	 * Elapsed-time ticker. It redraws from the service position and reposts itself every 1000 ms
	 * only while the service reports playing, so it stops by itself after a pause or stop; onStop
	 * removes any pending run.
	 */
	private Runnable progressRunnable = new Runnable() {
		public final void run() {
			int progress;
			if (audioService != null) {
				if (seekBar != null) {
					progress = audioService.getPosition();
					// A position of -1 means the service has none: the label then shows 0:00, and
					// the seek bar receives -1, which a SeekBar clamps to its minimum.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from the title and the non-empty ones of album, artist and item.year in
	 * parentheses, adds the URI when it is shareable, and wraps the result in the listening_to
	 * string. For example, title "Song" with no album, artist "Band" and year "1999" gives "Song
	 * (Band, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String titleText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String shoutcast = item.year;
				boolean hasAlbumName = (albumName != null
						&& albumName.length() > 0);
				boolean hasArtistName = (artistName != null
						&& artistName.length() > 0);
				boolean hasShoutcast = (shoutcast != null
						&& shoutcast.length() > 0);
				// Without any of the three extras the title stands alone, with no empty
				// parentheses.
				if (hasAlbumName || hasArtistName || hasShoutcast) {
					titleText = title + " (";
					if (hasAlbumName) {
						titleText += albumName;
						if (hasArtistName) {
							titleText += ", " + artistName;
						}
						if (hasShoutcast) {
							titleText += ", " + shoutcast;
						}
					} else if (hasArtistName) {
						titleText += artistName;
						if (hasShoutcast) {
							titleText += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						titleText += shoutcast;
					}
					titleText += ")";
				} else {
					titleText = title;
				}

				// The URI is appended only to a titled item; an untitled item already uses the URI
				// as its whole text.
				if (item.hasShareableUri()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += item.uri;
				}
			} else {
				// Untitled items fall back to the raw URI, or to an empty string that makes the
				// method return an empty string.
				String path = item.uri;
				if (path != null && path.length() > 0) {
					titleText = item.uri;
				} else {
					titleText = "";
				}
			}
		} else {
			titleText = "";
		}
		// The listening_to format is applied only to a non-empty string.
		return (titleText.length() > 0) ? getString(R.string.listening_to, titleText) : "";
	}

	/**
	 * A negative position means no adapter position and is ignored; any other position goes to
	 * playTrack, which also makes it the playlist's current index.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses its group id to name the action and its item id to carry the playlist
	 * position, which onContextItemSelected reads back. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu,
			final int position) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// The track info entry (group 6) needs a real item; a null item only gets a generic
			// header.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires isCellularNetwork, that is, a device whose phone
			// type is not none.
			if (ringtoneEnabled && isCellularNetwork()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The type is the menu group (1, 2 or 3) and the position is the playlist index. Both are
	 * stored first, so the rationale dialog and onRequestPermissionsResult can find them later.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int position) {
		permissionRequestCode = ringtoneType;
		permissionRequestMode = position;
		// A result of 0 is PackageManager.PERMISSION_GRANTED. When storage access is already
		// granted the request runs at once, and the pending fields are then cleared.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
			// Group 3 maps to type 4, the alarm type in getRingtoneTypeName, while 1 and 2 pass
			// through unchanged.
			switch (ringtoneType) {
				case 1:
					setAsRingtone(position, 1);
					break;
				case 2:
					setAsRingtone(position, 2);
					break;
				case 3:
					setAsRingtone(position, 4);
					break;
			}
			permissionRequestCode = -1;
			permissionRequestMode = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// When the system says a rationale should be shown, the user is asked first. OK then
			// requests the permission with the pending type as the request code, while Cancel or
			// dismissing clears the pending fields.
			showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								final DialogInterface dialog,
								final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio111201.this, new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionRequestMode = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								final DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionRequestMode = -1;
						}
					});
		} else {
			// Otherwise the system prompt is shown directly. The request code is the menu group,
			// which onRequestPermissionsResult maps back to a ringtone type.
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, ringtoneType);
		}
	}

	/**
	 * Applies the mode to the service and to this screen's playlist, then stores its enum name
	 * under "REPEAT_MODE" so getRepeatMode can read it back with valueOf. commit writes
	 * synchronously, so the value is stored before the method returns. A null or empty message
	 * skips the toast, which the options-menu path relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on both this screen's playlist and the service's playlist, which may be
	 * separate objects, then stores the enum name under "PLAYLIST_MODE" for getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Asks the user to allow this app to modify system settings.
	private void requestWriteSettingsPermission(final int ringtoneType,
			final int position) {
		// Stores the pending request before the dialog appears, because the settings screen
		// returns through onActivityResult, which needs both values to retry.
		permissionRequestCode = ringtoneType;
		permissionRequestMode = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// User clicked OK; open the permission request
								// screen
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens this app's write-settings page; request
								// code 50 is what onActivityResult matches in order to retry the
								// ringtone request.
								intent.setData(Uri.parse(
										"package:com.fenvanix.washingtonusa"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRequestMode = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestMode = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument (BUTTON_POSITIVE
	 * or BUTTON_NEGATIVE); the cancel listener covers dismissal by the back key.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Null or empty messages are dropped. The toast is created once with empty text and afterwards
	 * only given new text and shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * The time view is looked up lazily and cached; unlike the title view, onStop does not clear
	 * it.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A colorId of -1 means no color was supplied. The text color of the toolbar theme is then
	 * used when that theme attribute resolves to a resource; otherwise toolbarColor keeps its
	 * earlier value. The chosen color then tints the play, pause and stop icons and colors the
	 * title and time text.
	 */
	private void applyThemeColor(int colorId) {
		if (colorId == -1) {
			// Take the color from the toolbar theme, if there is one
			colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorId != 0) {
				colorId = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, colorId));
				toolbarColor = colorId;
			}
		} else {
			toolbarColor = colorId;
		}

		// The icon color starts equal to the toolbar color and becomes the theme's secondary color
		// when a toolbar theme exists.
		toolbarIconColor = toolbarColor;
		colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorId != 0) {
			toolbarIconColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, colorId), toolbarColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(toolbarColor);
		}
		TextView currentTimeText = (TextView) findViewById(
				R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(toolbarColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is passed in
	 * milliseconds, so 86400000 means one day. The result arrives later as a broadcast that
	 * PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAge) {
		Intent probeIntent = new Intent(
				"com.fenvanix.washingtonusa.Radio111201.PlaylistManager.action.LOAD", null, this,
				Radio111201_PlaylistManager.class);
		probeIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
				"Radio111201_playlist.json");
		probeIntent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(probeIntent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111201_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Produces "radio_event" from the lower-cased activity type.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop send intents to the service rather than calling it, and they do nothing
	 * until the service is bound; previous and next can also act on the local playlist alone.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		Intent intent;

		if (id == R.id.play) {
			// Play hands this screen's playlist to the service and starts it at the playlist's
			// current index, or at 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go to the service. Otherwise
			// only the local playlist's current index moves and the list is redrawn, and nothing
			// starts playing.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode, and shows
			// a toast naming the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
			// example, a stored ALL_TRACKS becomes OFF, with the repeat_is_off toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		int position;
		// The item id is the playlist position set in onCreateItemContextMenu; -1 means the item
		// carries no position, and it goes to the base class.
		int id = menuItem.getItemId();
		if (id != -1) {
			AudioItem item;
			boolean handled = false;

			switch (menuItem.getGroupId()) {
				case 1:
					// Ringtone, notification and alarm entries first need the system
					// write-settings permission. Without it, the user is sent to that settings
					// screen and the request resumes from onActivityResult.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				case 4:
					// Sharing a list item uses buildNowPlayingText, and falls back to the app name
					// in the listening_to string when the item yields no text.
					if (shareEnabled) {
						String text;
						Intent shareIntent = null;
						if (playlist != null) {
							item = playlist.getItem(id);
							if (item != null) {
								text = buildNowPlayingText(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppInfo.getAppName(
													this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT,
										text);
							} else {
								// position is reused here to hold the string resource id for the
								// error toast.
								position = R.string.error_could_not_get_selected_item;

								Toast.makeText(this, position,
										Toast.LENGTH_LONG)
										.show();
							}
						} else {
							position = R.string.error_no_playlist;

							Toast.makeText(this, position,
									Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(id);
						if (infoItem != null) {
							infoItem.type.isLiveStream();
							// The item is kept in pendingItem, and showDialog(3) opens the
							// progress dialog, whose preparation in onPrepareDialog starts the
							// lookup.
							pendingItem = infoItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Play Now
					if (playlist != null) {
						item = playlist.getItem(id);
						// Play Now for downloadable, non-stream items downloads the file through
						// the cache service and hands it a PendingIntent that starts playback;
						// live streams and items that cannot be downloaded are ignored here.
						if (item != null && item.isDownloadable()
								&& !item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from RequestCodes, so
							// the system does not match it to an earlier PendingIntent built from
							// an equal intent.
							int nowPlayingRequestCode = RequestCodes.next();
							Playlist nowPlayingPlaylist = playlist;
							String itemTitle = item.title;
							Intent playIntent = new Intent(
									"com.fenvanix.washingtonusa.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra(
									"com.fenvanix.washingtonusa.extra.TRACK_INDEX", id);
							playIntent.putExtra(
									"com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
							if (nowPlayingPlaylist != null) {
								playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID",
										nowPlayingPlaylist.id);
							}
							playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
									Radio111201_PlaylistManager.getActionPrefix());
							if (itemTitle != null
									&& !itemTitle.isEmpty()) {
								playIntent.putExtra(
										"com.fenvanix.washingtonusa.extra.TITLE",
										itemTitle);
							}
							// The play intent also carries the playlist id, the manager's action
							// prefix and a PendingIntent that loads the saved JSON playlist, all
							// passed along for the service's use.
							Intent loadIntent = Radio111201_PlaylistManager.createLoadIntent(
									this, "Radio111201_playlist.json");
							int loadRequestCode = RequestCodes.next();
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
									loadRequestCode,
									loadIntent, 0);
							playIntent.putExtra(
									"com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);
							PendingIntent audioPendingIntent = PendingIntent.getService(
									this, nowPlayingRequestCode,
									playIntent, 0);
							// A null PendingIntent ends the action with an error toast; returning
							// true still marks the item as handled.
							if (audioPendingIntent == null) {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG)
										.show();
								return true;
							}
							// A bound cache service gets the download directly. Otherwise an
							// explicit DOWNLOAD intent, carrying the autoplay flag and the play
							// PendingIntent, starts the cache service.
							if (cacheService !=
									null) {
								cacheService.download(
										item.uri,
										false, true,
										audioPendingIntent);
							} else {
								Intent pendingDownloadIntent = new Intent(
										"com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								pendingDownloadIntent.putExtra(
										"com.fenvanix.washingtonusa.extra.FROM_URI",
										item.uri);
								pendingDownloadIntent.putExtra(
										"com.fenvanix.washingtonusa.extra.AUTOPLAY",
										true);
								pendingDownloadIntent.putExtra(
										"com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT",
										audioPendingIntent);
								startService(pendingDownloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download
					if (playlist != null) {
						item = playlist.getItem(id);
						// Download only queues downloadable, non-stream items, with autoplay off.
						if (item != null && item.isDownloadable()
								&& !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(item.uri);
							} else {
								intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI",
										item.uri);
								intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				case 13:
					// Cancel Download
					if (playlist != null && cacheService != null) {
						item = playlist.getItem(id);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
					// Play Now
				case 15:
					// Groups 14 and 15 both play the chosen position.
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service holds; other rows are ignored.
						boolean isPlayingItem = playlist.isSamePlaylist(
								audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isPlayingItem) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean isPlayingItem = playlist.isSamePlaylist(
								audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isPlayingItem) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Reset the saved position
					if (audioService != null && playlist != null) {
						// When the row is the current track, resetting the saved position stops
						// playback first and then stores progress 0 for its URI. The list redraws
						// only if one of the branches did something.
						boolean isCurrentItem = playlist.isSamePlaylist(
								audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentItem) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setProgress2(
										playlist.getUri(id), 0);
							}
							handled = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(id),
									0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete
					if (playlist != null) {
						item = playlist.getItem(id);
						if (item != null) {
							// Delete removes the cached file directly through a bound cache
							// service, or sends a DELETE intent otherwise.
							if (cacheService != null) {
								String path = item.uri;
								cacheService.deleteCachedFile(path);
							} else {
								intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI",
										item.uri);
								startService(intent);
							}
						}
					}
					break;
				// Unknown groups go to the base class; every known group reports the item as
				// handled, even when its guard skipped all the work.
				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Delivers a finished lookup. The job and pending item are cleared first, so a later cancel
	 * finds no task. The dialog work is posted to the main-thread handler, whatever thread makes
	 * the call.
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastStats stats) {
		metadataJob = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			public final void run() {
				// The progress dialog is removed rather than just hidden, so the next
				// showDialog(3) builds a fresh one.
				removeDialog(3);
				// Null stats, or the ShoutcastStats.empty() instance compared by identity, give
				// just the item title and no stream section.
				if (stats == null || stats == ShoutcastStats.empty()) {
					trackTitle = item.title;
					trackShoutcast = "";
				} else {
					String br = System.getProperty("line.separator");
					// A non-empty song title is added under the item title, after a blank line.
					trackTitle = (stats.getSongTitle().length() > 0)
							? item.title + br + br +
									stats.getSongTitle()
							: item.title;
					trackShoutcast = "";
					// The stream section lists online or offline status, current and unique
					// listeners, the peak, the maximum and the bitrate, one per line with the
					// system line separator; any nonzero status counts as online.
					if (stats.status != 0) {
						trackShoutcast = getString(
								R.string.metadata_status_online) +
								br;
					} else {
						trackShoutcast = getString(
								R.string.metadata_status_offline) +
								br;
					}
					trackShoutcast += getString(
							R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners) +
							br;
					trackShoutcast += getString(
							R.string.metadata_peak_listeners, stats.peakListeners) +
							br;
					trackShoutcast += getString(
							R.string.metadata_max_listeners,
							stats.maxListeners) +
							br;
					trackShoutcast += getString(
							R.string.metadata_bitrate, stats.bitrate);
				}
				// Artist, album and year are cleared, so onPrepareDialog hides their sections; the
				// description comes from the item itself.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewMetadata(item.uri);
			}
		});
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void clearTrackInfo() {
        metadataJob = null;
        pendingItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
	 */
	private boolean isNewMetadata(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Sets up the controls, list and theme and restores dialog and refresh state. It then decides
	 * on autoplay and either builds the playlist from resources or asks the playlist manager to
	 * load it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio111201_activity_title);
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(
					R.layout.radio_controls);
			musicControlStub.setInflatedId(-1);
			if (musicControlStub.inflate() == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
		// can skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}

		// Restore the saved state
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			// gettingTrackInfo is true if the info dialog was open or a lookup was pending; in
			// either case the playlist load below uses a max age of 0 instead of one day.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status is shown straight away, so the title is not blank before the
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// Get startup intent data
		boolean startedFromNotification = false;

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			autoPlayTrack = startingIntent.getIntExtra(
					"AutoPlayTrack", -1);
			startedFromNotification = startingIntent.getBooleanExtra(
					"fromNotification", false);
		}

		// Autoplay is allowed only on a fresh start, with no saved state, that was not launched
		// from the notification; otherwise any AutoPlayTrack index is discarded.
		autoPlayOnStart = savedInstanceState == null &&
				!startedFromNotification;
		if (!autoPlayOnStart) {
			autoPlayTrack = -1;
		}

		// If the manager is not loading, an expandable playlist is loaded in the background and
		// shown when its broadcast arrives. A fixed playlist is built at once from the resource
		// arrays, with the stored shuffle mode, repeat OFF and the class name as its id.
		if (!Radio111201_PlaylistManager.isLoading(this)) {
			// The playlist is not loading
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio111201_track_types,
					R.array.Radio111201_track_files);
			if (playlistExpandable) {
				// The playlist may be expandable
				refreshNeeded = true;
				// Load the playlist in the background
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
						86400000L : 0L);
			} else {
				// Build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.folder = "Radio111201/radio_playlist_482854_504518_111201";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Radio111201_track_files,
						R.array.Radio111201_track_titles,
						R.array.Radio111201_track_descriptions,
						R.array.Radio111201_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			// The playlist is in the process of loading
			if (savedInstanceState == null) {
				// While a load is already running, only a fresh start recomputes expandability,
				// because a recreation restored it from the bundle. The animation restarts if the
				// manager is expanding.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio111201_track_types,
						R.array.Radio111201_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio111201_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout backLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		// Loads a content ad into the layout; onDelayedAdLoad repeats the same call.
		AdManager.loadContentAd(this, backLayout);

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColor to derive the tint from the toolbar theme; onToolbarSwatchReady
		// later applies it again with the swatch text color.
		applyThemeColor(-1);
	}

	/**
	 * Checks its preconditions in order: storage mounted, a playlist, a valid item, not a live
	 * stream, and a phone radio for plain ringtones. It shows a toast for the first one that
	 * fails; otherwise SetRingtoneService does the work. ringtoneType here is already 1, 2 or 4.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		final AudioItem item;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								Radio111201.this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(
												ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!isCellularNetwork() &&
							ringtoneType == 1) {
						// A plain ringtone (type 1) is refused on a device without a phone radio;
						// notification and alarm sounds are not.
						Toast.makeText(Radio111201.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						// The service receives the item, the playlist's asset folder and the type;
						// its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
						final Intent setRingtoneIntent = new Intent(
								Radio111201.this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM",
								item);
						setRingtoneIntent.putExtra(
								"com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState keeps it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps 1, 2 and 4 to their display names and throws for anything else, so callers must pass
	 * the converted type, not menu group 3.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeStringId;
		switch (ringtoneType) {
			case 1:
				typeStringId = R.string.ringtone;
				break;
			case 2:
				typeStringId = R.string.notification_sound;
				break;
			case 4:
				typeStringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}
		return getString(typeStringId);
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = getResources().getStringArray(
				R.array.activity_000_classes);
		return parentClassNames;
	}

	/**
	 * At most one of play and pause is visible: pause only while playing with the service on this
	 * playlist, and play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean controlsShown = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (controlsShown) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (controlsShown) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes the position the playlist's current index, reads the item through the adapter and
	 * starts it on the service. With no adapter item or no service, nothing is played. The adapter
	 * and the playlist must index the same tracks.
	 */
	private void playTrack(int position) {
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes updatePlaybackUi read the now-playing text
				// again, since it only sets the title while that view is null.
				trackTitleView = null;
				// If the service is not bound yet, it is bound with the same play intent;
				// otherwise the UI is updated at once.
				if (!serviceBound) {
					serviceBinding = true;
					Intent serviceIntent = intent;
					bindService(serviceIntent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * These are managed dialogs: id 2 is the track info dialog and id 3 the progress spinner. Each
	 * is built once and reused until removeDialog, while onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											final DialogInterface dialog,
											final int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				return dialogBuilder.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialog) {
								// Cancelling the spinner stops the running lookup and removes the
								// dialog so the next request builds a new one; with no job, only
								// the normal dismissal happens.
								if (metadataJob != null) {
									metadataJob.cancel(true);
									metadataJob = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				return progressDialog;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is pinned to the action bar when shareMenuShown is set. The refresh item is kept only
	 * when refreshNeeded is set, and a deferred animation request is replayed now that the item
	 * exists. The base call gets the inflater, with false as its last argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout backLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdManager.loadContentAd(this, backLayout);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Cancels any lookup, stops the blink and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (metadataJob != null) {
			metadataJob.cancel(true);
			metadataJob = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Handled items return true; anything else goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll and playback state, then expands the playlist again
				// through the manager service.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = true;
				break;
			// Share prefers the service's now-playing text, unless it equals the no_track
			// placeholder, plus the current item's shareable URI. Without a service track it uses
			// the local playlist's current item, and an empty result falls back to the app name.
			case R.id.share:
				Intent shareIntent = null;
				String text;
				AudioItem currentItem;
				if (audioService != null &&
						audioService.hasCurrentTrack()) {
					text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(
							getString(R.string.no_track))) {
						text = getString(R.string.listening_to, text);
					} else {
						text = "";
					}
					if ((currentItem = audioService.getCurrentItem()) != null &&
							currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				} else {
					text = "";
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this,
							themeColor));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (handled) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Saves the list scroll position and playback state every time the screen leaves the
	 * foreground, for refreshPlaylistView to restore.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, fills the view from the track fields; for dialog 3, starts the lookup for
	 * pendingItem. Runs on every showDialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View contentView;
		TextView contentTitleView;
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					contentTitleView = (TextView) trackInfoView.findViewById(
							R.id.title_text);
					if (contentTitleView != null) {
						String title = null;
						if (trackTitle != null && trackTitle.length() > 0) {
							title = trackTitle;
						} else {
							title = getString(
									R.string.track_has_no_title);
						}
						contentTitleView.setText(title);
					}
					contentView = trackInfoView.findViewById(R.id.artist_heading);
					View topLine = trackInfoView.findViewById(R.id.artist_line);
					TextView subHeading = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each of the five sections (artist, album, year, stream stats, description)
					// shows its heading and divider only when its text is non-empty; otherwise all
					// three are hidden.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (contentView != null) {
							contentView.setVisibility(View.VISIBLE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.VISIBLE);
						}
						if (subHeading != null) {
							subHeading.setText(trackArtist);
							subHeading.setVisibility(View.VISIBLE);
						}
					} else {
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.GONE);
						}
						if (subHeading != null) {
							subHeading.setVisibility(View.GONE);
						}
					}
					contentView = trackInfoView.findViewById(
							R.id.album_heading);
					topLine = trackInfoView.findViewById(
							R.id.album_line);
					subHeading = (TextView) trackInfoView.findViewById(
							R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (contentView != null) {
							contentView.setVisibility(View.VISIBLE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.VISIBLE);
						}
						if (subHeading != null) {
							subHeading.setText(trackAlbum);
							subHeading.setVisibility(View.VISIBLE);
						}
					} else {
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.GONE);
						}
						if (subHeading != null) {
							subHeading.setVisibility(View.GONE);
						}
					}
					contentView = trackInfoView.findViewById(
							R.id.year_heading);
					topLine = trackInfoView.findViewById(
							R.id.year_line);
					subHeading = (TextView) trackInfoView.findViewById(
							R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (contentView != null) {
							contentView.setVisibility(View.VISIBLE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.VISIBLE);
						}
						if (subHeading != null) {
							subHeading.setText(trackYear);
							subHeading.setVisibility(View.VISIBLE);
						}
					} else {
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.GONE);
						}
						if (subHeading != null) {
							subHeading.setVisibility(View.GONE);
						}
					}
					contentView = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					topLine = trackInfoView.findViewById(
							R.id.shoutcast_line);
					subHeading = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackShoutcast != null &&
							trackShoutcast.length() > 0) {
						if (contentView != null) {
							contentView.setVisibility(View.VISIBLE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.VISIBLE);
						}
						if (subHeading != null) {
							subHeading.setText(trackShoutcast);
							subHeading.setVisibility(View.VISIBLE);
						}
					} else {
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.GONE);
						}
						if (subHeading != null) {
							subHeading.setVisibility(View.GONE);
						}
					}
					contentView = trackInfoView.findViewById(
							R.id.description_heading);
					topLine = trackInfoView.findViewById(
							R.id.description_line);
					subHeading = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					if (trackDescription != null &&
							trackDescription.length() > 0) {
						if (contentView != null) {
							contentView.setVisibility(View.VISIBLE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.VISIBLE);
						}
						if (subHeading != null) {
							subHeading.setText(trackDescription);
							subHeading.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can be reached.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (contentView != null) {
							contentView.setVisibility(View.GONE);
						}
						if (topLine != null) {
							topLine.setVisibility(View.GONE);
						}
						if (subHeading != null) {
							subHeading.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// With a pending item, the kind of lookup depends on the item: live stream, bundled
			// asset or remote file.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				if (item.type.isLiveStream()) {
					// Streams whose URI matches lastBadHtml skip the network and show empty stats
					// straight away.
					if (isNewMetadata(item.uri)) {
						pendingItem = item;
						StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
							public final void onResult(ShoutcastStats stats) {
								showTrackInfo(item, stats);
							}
							public final void onError(String url, int errorCode) {}
						};

						// The task is kept in metadataJob before it starts, so the spinner's
						// cancel can stop it.
						StreamInfoTask streamTask = new StreamInfoTask(
								new Radio111201$15(this, item));
						metadataJob = streamTask;
						streamTask.execute(new String[] {
								item.uri
						});
					} else {
						showTrackInfo(item, ShoutcastStats.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						public final void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(item, ShoutcastStats.empty());
						}
					};

					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(
								new Radio111201$16(this, item));
						metadataJob = assetTask;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder, or to the fixed
							// default folder when there is no playlist; for example, item "a.mp3"
							// becomes "<folder>/a.mp3".
							String assetPath = playlist != null ? playlist.folder : "Radio111201/radio_playlist_482854_504518_111201";
							if (assetPath != null && !"".equals(assetPath)) {
								path = assetPath + '/' + path;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(
									path);
							assetTask.execute(new AssetFileDescriptor[] {
									descriptor
							});
						} catch (IOException ex) {
							// If the asset cannot be opened, the dialog still appears, with only
							// the title and description.
							ex.printStackTrace();
							metadataJob = null;
							pendingItem = null;
							if (handler == null) {
								return;
							}
							handler.post(new Runnable() {
								public final void run() {
									removeDialog(3);
									trackTitle = item.title;
									trackAlbum = "";
									trackArtist = "";
									trackYear = "";
									trackShoutcast = "";
									trackDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					} else {
						// Any other item is looked up remotely by its URI.
						RemoteInfoTask remoteTask = new RemoteInfoTask(
								new Radio111201$16(this, item));
						metadataJob = remoteTask;
						remoteTask.execute(new String[] {
								item.uri
						});
					}
				}
			} else {
				// Without a pending item, the spinner is simply removed.
				if (handler == null) {
					return;
				}
				handler.post(new Runnable() {
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On returning from a stop, an expandable playlist is expanded again if the manager last
	 * expanded it, or reloaded with a one-day max age if it was saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio111201_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(
			final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the dialog, lookup and refresh state for onCreate to restore. The scroll offset is
	 * read from the live view only while the info dialog shows; otherwise the key is left out and
	 * onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service unless a bind is active or in progress, registers each local
	 * receiver once, then refreshes the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			// Calling bindService on the service entry point class creates the
			// service if needed.
			bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			// Each receiver is created and registered only while its field is null, so repeated
			// starts without a stop do not register it twice.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is still loading, then cancels cache reconciliation,
	 * unbinds and unregisters the receivers. It also stops the ticker and refresh animation and
	 * forgets cached views, so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop, unless a load or expansion is running.
		if (playlistExpandable &&
				!Radio111201_PlaylistManager.isLoading(this)) {
			savePlaylist();
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		// Unbinding also covers a bind still in progress, since bindService has already been
		// called.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch,
			final int textColor) {
		// A swatch of -1 means none. The control background is recolored only for a real swatch,
		// but the text color is always applied.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist matches with this one;
	 * broadcasts and transport commands are filtered by it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Request codes 1 to 3 are the menu groups that setRingtoneWithPermission used as request
	 * codes. A grant resumes with the stored position and type 1, 2 or 4. The pending fields are
	 * cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestMode, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestMode, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestMode, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}
		permissionRequestCode = -1;
		permissionRequestMode = -1;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode,
			final Intent data) {
		// Code 50 returns from the write-settings screen. If the permission is now granted, the
		// stored request continues into the storage permission step; otherwise it is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1
							&& permissionRequestMode != -1) {
						setRingtoneWithPermission(permissionRequestCode,
								permissionRequestMode);
					}
				} else {
					permissionRequestCode = -1;
					permissionRequestMode = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The playlist is handed over through a static setter before the SAVE intent is sent, so the
	 * manager service can find it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.action.SAVE",
				null, this,
				Radio111201_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
				"Radio111201_playlist.json");
		Radio111201_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Repeat and shuffle settings live in this named preferences file, apart from the per-activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored name wins. Without one, the mode comes from this playlist, then from the service,
	 * and finally defaults to SEQUENTIAL. valueOf throws on a name that is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * OFF is the default when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String storedMode = getAppPreferences().getString("REPEAT_MODE", null);
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Type 0 is TelephonyManager.PHONE_TYPE_NONE, so the result is false only for a device without
	 * a phone radio; with no telephony service the result stays true.
	 */
	private boolean isCellularNetwork() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(
						Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = (telephonyManager.getPhoneType() != 0);
		}
		return result;
	}

	/**
	 * Stores the first fully visible row as listIndex (0 when there is none), and, with a
	 * playlist, also its player state name and current index, in this activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Seeds the manager with a playlist carrying this screen's folder, id and modes but no tracks
	 * added here. It then asks the manager to expand the track resource arrays and save the result
	 * to the JSON file. Completion arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander;
		Intent probeIntent = new Intent(
				"com.fenvanix.washingtonusa.Radio111201.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio111201_PlaylistManager.class);
		expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio111201/radio_playlist_482854_504518_111201";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio111201_PlaylistManager.setCurrentPlaylist(expander.build());
		probeIntent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio111201_track_files);
		probeIntent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio111201_track_titles);
		probeIntent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111201_track_descriptions);
		probeIntent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio111201_track_types);
		probeIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
				"Radio111201_playlist.json");
		probeIntent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(probeIntent);
		startRefreshAnimation();
	}

	/**
	 * If the menu item is not created yet, the flag stays true and onCreateOptionsMenu starts the
	 * animation later; otherwise the request is consumed at once.
	 */
	private void startRefreshAnimation() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Acts only while the service holds this playlist. It shows the title and elapsed time,
	 * restarts the once-a-second ticker while playing, and sets the play and pause buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int msec = audioService.getPosition();
				String timeStr = msec != -1 ? TimeFormatter.format(msec) : "0:00";
				setTimeText(timeStr);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing before posting keeps a single ticker pending, however often
						// this runs.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the
	// service's current track selected.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Its callers set playlist to newPlaylist first, so the equals test asks whether the
		// service already holds the new object. If the service holds another instance of the same
		// playlist, the current track is carried over. It uses the service's own index if that
		// still names the service's current item, and otherwise searches newPlaylist by item and
		// then by URI. A service on a different playlist is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(pos),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = newPlaylist.indexOf(item);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The service's playback state is copied so the new instance shows the right play
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist at all also receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the cache
	 * path.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * listIndex. With a service bound, pending autoplay is consumed here under the same rules as
	 * on connection.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio111201));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			boolean isCurrentPlaylist;
			if (autoPlayTrack >= 0) {
				isCurrentPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The explicit index is cleared whether or not it played, so it applies only once.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					// There is nothing to play.
					return;
				}
				isCurrentPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Mirrors audio service broadcasts onto the controls, ignoring them unless the service holds
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int requestCode;
			String action = intent.getAction();
			RecyclerView.Adapter adapter;

			boolean isStopped;

			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (!isCurrentPlaylist) {
				return;
			}
			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra(
						"com.fenvanix.washingtonusa.extra.PLAYER_TYPE",
						0);
				// Paused starts the blink; Playing and Preparing stop it and keep the time
				// visible; Stopped and Preparing reset the bar and time to 0:00. The list redraws
				// after every state change.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinker != null &&
								timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(
									R.id.seekbar);
						}
						if (seekBar != null) {
							requestCode = 0;
							seekBar.setProgress(requestCode);
						}
						String text;

						text = "0:00";
						setTimeText(text);

						updatePlayPauseButtons(
								false);
						if (blinker != null &&
								timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(
									View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(
								true);

						if (blinker != null &&
								timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(
									View.VISIBLE);
						}
						if (seekBar != null) {
							requestCode = 0;
							seekBar.setProgress(
									requestCode);
						}
						text = "0:00";
						setTimeText(text);
						break;
				}

				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar when one is present and always update the
				// time label.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. A non-empty text that arrives while
				// the service is stopped becomes empty, unless the title already shows the
				// placeholder.
				if (nowPlayingText == null ||
						nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					isStopped = audioService != null &&
							audioService.getState() ==
									AudioService.PlaybackState.Stopped;
					if (isStopped && statusText != null &&
							!statusText.equals(
									getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the service's message.
				String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results. The manager publishes the playlist through a static
	 * getter, so the broadcast only signals that it is ready.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the old one; a service with no playlist counts as current.
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// The stored repeat and shuffle preferences override whatever the loaded playlist
				// carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				final Playlist newPlaylist = Radio111201_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					// A freshly loaded playlist is saved back at once; the expanded branch below
					// skips this, because the expand request already asked the manager to save.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() ==
									AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				final Playlist newPlaylist = Radio111201_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops whether or not a playlist came back.
				stopRefreshAnimation();
			} else if (!"com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Saved broadcasts are ignored; among errors, only an expansion failure ends the
				// refresh animation.
				if ("com.fenvanix.washingtonusa.Radio111201.PlaylistManager.broadcast.ERROR".equals(
						action)) {
					String statusName = intent.getStringExtra(
							"com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
							case ERROR_LOADING:
							case ERROR_SAVING:
								break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(
					action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Compares the cache service's record for every playlist item with the files on disk and with
	 * what the audio service is doing, and reports whether any record changed. The activity field
	 * must be set before execute, because it is used without a null check.
	 */
	final class MetadataLoadTask extends AsyncTask {
		Radio111201 activity;

		@Override
		protected final Object doInBackground(final Object[] objects) {
			boolean isCurrentPlaylist;
			boolean storageAvailable;
			boolean isCurrentItem;
			boolean statusChanged = false;
			// Needs both a playlist and a bound cache service; otherwise it reports no change.
			if (activity.playlist != null &&
					activity.cacheService != null) {
				storageAvailable = NetworkUtils.isCacheAvailable();
				boolean isDownloadMode = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					isCurrentPlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					AudioItem currentItem;
					// Items of another playlist are compared with AudioItem.empty(), so no item
					// counts as current.
					if (isCurrentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					statusChanged = false;
					int itemCount = activity.playlist.size();
					// The loop stops early once the task is cancelled, so a cancel from onStop
					// takes effect before a long playlist is finished.
					for (int i = 0; i < itemCount &&
							!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(
										path);
								// A downloaded flag is kept only while the cache folder is usable and the
								// cached file exists. Otherwise it is cleared.
								if (cacheItem.downloaded) {
									if (!(storageAvailable &&
											activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(path, false);
										statusChanged = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									// A record in the DOWNLOADED state without the downloaded flag
									// is brought in line with the disk: the flag is set when the
									// file exists, and otherwise the state falls back to NONE.
									if (storageAvailable &&
											activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(path,
												true);
									} else {
										activity.cacheService.setStatus(path,
												CacheItem.CacheState.NONE);
									}
									statusChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// When downloads are allowed, queued downloadable non-stream items
								// start downloading; a record left PLAYING or STREAMING for
								// something that is not the service's current item is set to
								// STOPPED.
								if (isDownloadMode &&
										cacheState ==
												CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() &&
											!item.type.isLiveStream()) {
										activity.cacheService.downloadFile(
												item.uri);
									}
								} else if (cacheState ==
										CacheItem.CacheState.PLAYING ||
										cacheState ==
												CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist ||
											!isCurrentItem) {
										activity.cacheService.setStatus(path,
												CacheItem.CacheState.STOPPED);
										statusChanged = true;
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state, which the continue skips.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService audioCacheService;
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										audioCacheService = activity.cacheService;
										status = CacheItem.CacheState.STREAMING;
									} else {
										audioCacheService = activity.cacheService;
										status = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									audioCacheService = activity.cacheService;
									status = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(path, status);
								statusChanged = true;
							}
						}
					}
				} else {
					// Without the audio service, only the download flags and DOWNLOADED states are
					// checked, and no playing states are touched.
					statusChanged = false;
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount &&
							!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.isTracked(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(
										path);
								if (cacheItem.downloaded) {
									if (storageAvailable &&
											activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(path, false);
									statusChanged = true;
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable &&
											activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(path,
												true);
									} else {
										activity.cacheService.setStatus(path,
												CacheItem.CacheState.NONE);
									}
									statusChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.cacheService;
			}
			// The Boolean result tells onPostExecute whether to redraw the list.
			return new Boolean(statusChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; a cancelled task, or a run where no record changed, skips the
		 * redraw.
		 */
		@Override
		protected final void onPostExecute(final Object resultObject) {
			Boolean statusChanged = (Boolean) resultObject;
			if (!isCancelled() && statusChanged &&
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * Shows one radio playlist with play, pause and stop controls and drives playback through a bound
 * AudioService. onStart binds the service through playlistConnection and registers local receivers
 * for player state, ringtone results and playlist manager results; onStop unbinds and unregisters
 * them. The playlist is either built straight from resource arrays or loaded and expanded by
 * Radio111190_PlaylistManager, whose broadcasts replace the playlist field and pass it to the
 * service. Track context menu entries show track info (a progress dialog, then an info dialog),
 * set a track as a system sound after permission prompts, share it, and manage cached downloads.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity itself is the click listener for the control buttons, and it is also the item-click
 * and context-menu listener handed to PlaylistAdapter in refreshList.
 */
public class Radio111190 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean statusEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this class; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Last swatch color from onToolbarSwatchReady, used as the background of the controls bar.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is kept even while the title view is missing, so it
	 * can be saved in instance state and restored in onCreate; the receivers compare it with the
	 * no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheServiceConnection and possibly null; the cache actions in onContextItemSelected
	 * fall back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog from the trackInfo fields below.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog: read from its ScrollView in onSaveInstanceState,
	 * restored in onCreate, applied in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the dialog's content; they are written by setTrackInfo or the
	 * track info callback and survive recreation through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up, non-null while the progress dialog is up. It is saved
	 * under GettingTrackInfo so a recreated activity can start the lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared once a result arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with an item URI by isNewPageHtml; restored from and saved to the instance state
	 * bundle.
	 */
	volatile String lastPageHtml;
	/**
	 * True when Playlist.isExpandable accepts the track resources. It picks loading and expanding
	 * through the playlist manager over building the list directly, and it enables the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that was not opened from a notification; whichever of the
	 * service connection and refreshList acts on it first clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set while the framework retains a non-configuration instance, cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should show once the refresh menu item exists;
	 * showRefreshAction sets it when the item is missing and onCreateOptionsMenu acts on it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
	 * false.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and it is saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheListener;
	private SeekBar seekBar;
	private TextView timeText;
	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not read yet; onCreate fills it from AppInfo.getAccentColor.
	 */
	int accentColor = -1;
	/**
	 * Sound request waiting on a permission prompt: the request type (1 ringtone, 2 notification
	 * sound, 3 alarm sound) and the track index. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackMode streamType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the player controls until applyToolbarColors replaces it with a theme or swatch
	 * color.
	 */
	private int controlColor = -536870913;
	private int secondaryControlColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks; serviceBindRequested is set before
	 * bindService so onStart does not bind a second time while a connection is pending. onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the track context
	 * menu and their handlers; shareMenuEnabled gates the share action of the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the pause blink, true while the time text is hidden.
	 */
	private boolean timeHidden = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from the info lookup
	 * callbacks run on the main thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means none.
	 * When set it takes precedence over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Callbacks for the AudioService binding made in onStart or playTrack.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the null checks below cover the case
			// where it yields none.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation so the title, time and buttons match what
			// the service is doing right now.
			refreshPlaybackUi();
			if(audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			// Reconciles playlists: if the service already holds a non-empty copy of this
			// playlist, the activity adopts the service's instance, with its current index and
			// state, and shows it in the list; if the service holds nothing or an empty list, it
			// is given this one. A different non-empty playlist in the service is left alone.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit autoplay track plays at once, whatever the service is doing, and
				// also clears autoPlayOnStart so refreshList does not start a second track.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if(autoPlayOnStart) {
					// && binds tighter than ||, so this reads: stopped, or paused on another
					// playlist. A service paused on this same playlist keeps its position and
					// nothing new starts.
					if(audioService.isStopped() || audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()))
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Callbacks for the cache service binding; they set audioCacheService and its bound flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// On each connection the service is first switched to audio_cache.dat and then given
			// this activity's own cache file name through loadIfNotMissing, in that order.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111190_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	// Toggles the time text on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Visibility 0 is VISIBLE and 4 is INVISIBLE; INVISIBLE keeps the text's space, so the
			// controls do not shift while it blinks.
			if(timeText != null) {
				if(timeHidden)
					timeText.setVisibility(0);
				else
					timeText.setVisibility(4);
				timeHidden = !timeHidden;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Reposts itself every 1000 ms while the service reports playing and stops
			// rescheduling once playback pauses or stops; refreshPlaybackUi starts the chain. A
			// position of -1 means the player has none and shows as 0:00.
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Posted on the seek bar when it exists, otherwise on the time text below.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				int position = audioService.getPosition();
				if(position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");
				if(audioService.isPlaying())
					timeText.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the text to share, for example "Song (Artist, Album, 1999)". With only a year it
	 * gives "Song (1999)", and with only an album "Song (Album)". Items that show their URL get "
	 * " and the URL appended. Without a title the URL alone is used. A non-empty result passes
	 * through the listening_to format; an empty one is returned as is.
	 */
	private String describeNowPlaying(AudioItem audioitem) {
		String s = "";
		if(audioitem != null) {
			String title = audioitem.title;
			if(title != null && title.length() > 0) {
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String s1 = title + " (";
					if(hasArtist) {
						String s2 = s1 + artist;
						s1 = hasAlbum ? s2 + ", " + album : s2;
						if(hasYear)
							s1 = s1 + ", " + year;
					} else if(!hasAlbum) {
						if(hasYear)
							s1 = s1 + year;
					} else {
						s1 = s1 + album;
						if(hasYear)
							s1 = s1 + ", " + year;
					}
					title = s1 + ")";
				}
				s = audioitem.hasShareableUri() ? (title.length() > 0 ? title + " "
						: title) + audioitem.uri : title;
			} else {
				String url = audioitem.uri;
				if(url != null && url.length() > 0)
					s = audioitem.uri;
			}
		}
		// An empty result stays empty so the share paths can substitute the app name.
		return s.length() == 0 ? "" : getString(R.string.listening_to, s);
	}

	/**
	 * Stores the request as pending, then checks WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED).
	 * Without it the user either sees an explanation first or is asked at once, with the request
	 * type as the permission request code, and onRequestPermissionsResult finishes the job. With
	 * it the type is mapped to the values getRingtoneTypeName knows: 1 to 1, 2 to 2, 3 to 4.
	 */
	private void setTrackAsSound(int requestType, int trackIndex) {
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(
									DialogInterface dialoginterface, int which) {
								switch(which) {
									// -2 is the negative button and -1 the positive one; only the
									// positive button goes on to the system permission request,
									// the rest drop the pending request.
									case -2:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
									case -1:
										ActivityCompat.requestPermissions(
												Radio111190.this,
												new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
												pendingRequestCode);
										return;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}

						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(
									DialogInterface dialoginterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}

						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					requestType);
			return;
		}
		switch(requestType) {
			case 1:
				setTrackAsRingtone(trackIndex, 1);
				break;
			case 2:
				setTrackAsRingtone(trackIndex, 2);
				break;
			case 3:
				setTrackAsRingtone(trackIndex, 4);
				break;
			default:
				break;
		}
		// Cleared once the sound request has been handed on to setTrackAsRingtone.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the argument as
	 * the maximum age in milliseconds; callers pass 86400000 (one day) or 0. The outcome returns
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
	 * latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long l) {
		Intent intent = new Intent(
				"com.fenvanix.washingtonusa.Radio111190.PlaylistManager.action.LOAD",
				null, this, Radio111190_PlaylistManager.class);
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
				"Radio111190_playlist.json");
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				l);
		startService(intent);
	}

	/**
	 * Clears the lookup fields first so a later cancel of the progress dialog finds no task, then
	 * posts the UI work to the main thread: remove progress dialog 3, store the info, reset the
	 * scroll and show info dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		metadataTask = null;
		pendingItem = null;
		if(handler != null)
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewPageHtml(item.uri);
				}

			});
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

	/**
	 * Writes the mode to the activity's playlist and to the service's playlist, which may be
	 * separate objects, then persists it under PLAYLIST_MODE, where getPlaylistMode reads it back;
	 * commit writes synchronously. The options menu passes a null message, so only the toggle
	 * button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
		if(playlist != null)
			playlist.shuffleMode = shufflemode;
		Playlist servicePlaylist;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = shufflemode;
		SharedPreferences sharedpreferences = getAudioPreferences();
		if(sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode: the service, the activity's playlist and the REPEAT_MODE
	 * preference, which PlaylistManagerReceiver applies to every newly loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(repeatmode);
		if(playlist != null)
			playlist.repeatMode = repeatmode;
		SharedPreferences sharedpreferences = getAudioPreferences();
		if(sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Stats count only when they are not the empty instance, compared by identity. Then the song
	 * title is appended after a blank line, e.g. item title "Station" and song "Tune" give
	 * "Station", two line separators, "Tune"; status, listener counts and bitrate become the stats
	 * section, with status 0 meaning offline. Artist, album and year are cleared because this path
	 * has no tag data.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
		String shoutcast;
		if(stats != null && stats != ShoutcastStats.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title
					+ separator + separator + stats.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(stats.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							stats.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							stats.maxListeners))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, stats.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument;
	 * cancelling the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String s,
			DialogInterface.OnClickListener onclicklistener,
			DialogInterface.OnCancelListener oncancellistener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s)
				.setPositiveButton(android.R.string.ok, onclicklistener)
				.setNegativeButton(android.R.string.cancel, onclicklistener)
				.setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Shows the pause button only while playing on this activity's playlist and the play button
	 * otherwise, so exactly one of the two is visible when both exist. Visibility 8 is GONE and 0
	 * is VISIBLE; the buttons are looked up lazily on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(showPause)
				playButton.setVisibility(8);
			else
				playButton.setVisibility(0);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(0);
				return;
			}
			pauseButton.setVisibility(8);
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty; otherwise
	 * whether a file exists at the service's cache path for that name.
	 */
	private boolean isCachedFileAvailable(String s) {
		return audioCacheService != null && s != null && s.length() > 0
				&& new File(audioCacheService.getCachePath(s)).exists();
	}

	/**
	 * True for a non-null URI that differs from lastPageHtml; with lastPageHtml null, any non-null
	 * URI counts as new, and a null URI never does.
	 */
	private boolean isNewPageHtml(String s) {
		return s != null && !s.equals(lastPageHtml);
	}

	/**
	 * Asks for the system write settings permission, needed before a sound can be set. The
	 * positive button opens the system screen for this package with request code 50;
	 * onActivityResult checks the result and resumes with the stored request type and track.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialoginterface,
							int which) {
						switch(which) {
							case -2:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							case -1: {
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri
										.parse("package:com.fenvanix.washingtonusa"));
								startActivityForResult(intent, 50);
								return;
							}
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	// Carries the current track position over to a newly loaded copy of the service's playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service holds the activity's current playlist, no position is
				// transferred; when it holds an unrelated playlist, the method returns and the
				// service keeps that playlist.
				if(!servicePlaylist.equals(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service playlist's index is trusted only if the item there is the
					// service's current item; otherwise the current item is looked up in the new
					// list, first as an item, then by URI. An index that ends up -1 or out of
					// range leaves the new playlist's own index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied whenever the service had a playlist; a service with
				// none gets the new playlist without any index transfer.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing behind
	 * it; null or empty messages show nothing.
	 */
	private void showToast(String s) {
		if(s != null && s.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the text color of the toolbar theme; if no theme is set, the current
	 * controlColor stays. Play, pause and stop icons take the color through SRC_IN, which keeps
	 * each icon's shape but replaces its color, and the title and time texts take it as text
	 * color.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if(themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
						themeResId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		secondaryControlColor = controlColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeResId != 0)
			secondaryControlColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeResId), controlColor);
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null)
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null)
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setTextColor(controlColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setTextColor(controlColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if(stopView != null)
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone for ringtone type 1. Each failure shows a long toast naming the problem;
	 * success starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audioitem;
				if(playlist.isValidIndex(trackIndex))
					audioitem = playlist.getItem(trackIndex);
				else
					audioitem = null;
				if(audioitem != null) {
					if(audioitem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM",
							audioitem);
					intent.putExtra(
							"com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String s) {
		if(timeText == null)
			timeText = (TextView) findViewById(R.id.time_current);
		if(timeText != null)
			timeText.setText(s);
	}

	/**
	 * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
	 * service is known: the playlist is handed to the service and its play action is started with
	 * the track index.
	 */
	private void playTrack(int i) {
		if(playlist != null)
			playlist.setCurrentIndex(i);
		PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		if((playlistadapter != null ? (AudioItem) playlistadapter.getItem(i)
				: null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX",
					i);
			startService(intent);
			// Dropping the cached view makes refreshPlaybackUi fetch the now playing text again,
			// since it sets the title only while titleText is null.
			titleText = null;
			// Flag 1 is BIND_AUTO_CREATE; once the bind completes, the connection callback
			// refreshes the UI.
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playlistConnection, 1);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String s) {
		// Stored even when the view is missing, so the text still reaches the saved instance
		// state.
		statusText = s;
		if(titleText == null)
			titleText = (TextView) findViewById(R.id.track_title);
		if(titleText != null)
			titleText.setText(s);
	}

	/**
	 * 1 maps to the ringtone label, 2 to the notification label and 4 to the alarm label; anything
	 * else, request type 3 included, throws IllegalArgumentException, which is why setTrackAsSound
	 * converts 3 to 4 first.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		if(type != 4) {
			switch(type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Gives "radio_event"; the callers in this class discard the result.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a template playlist (folder, automatic source, the stored shuffle mode, repeat
	 * off, the class name as id) to the manager before starting the EXPAND action, so the manager
	 * has it when the intent arrives. The intent carries the resource ids of the track arrays and
	 * asks for a save afterwards. The refresh spinner shows until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.fenvanix.washingtonusa.Radio111190.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio111190_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(
				this);
		playlistexpander.folder = "Radio111190/radio_playlist_482854_504518_111190";
		playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistexpander.shuffleMode = getPlaylistMode();
		playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistexpander.id = getClass().getName();
		Radio111190_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio111190_track_files);
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio111190_track_titles);
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio111190_track_descriptions);
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio111190_track_types);
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
				"Radio111190_playlist.json");
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and later only swaps in the current playlist, then
	 * scrolls to the listIndex saved by savePlaybackState (0 if none). Autoplay here is stricter
	 * than in the connection callback: the requested track, or track 0, starts only when the
	 * service is stopped or paused on another playlist.
	 */
	private void refreshList() {
		if(recyclerView == null)
			return;
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio111190));
		} else {
			PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if(playlistadapter != null)
				playlistadapter.setPlaylist(playlist);
		}
		SharedPreferences sharedpreferences = getPreferences(0);
		if(sharedpreferences != null) {
			int i = sharedpreferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Without any autoplay request the scroll restore is all that happens.
				if(!autoPlayOnStart)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			// Reached after either autoplay branch, so autoplay is considered done even if nothing
			// started.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Named preferences file in private mode holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.fenvanix.washingtonusa.AudioActivity", 0);
	}

	/**
	 * A stored mode wins; valueOf throws if the stored string is not a ShuffleMode name. Without
	 * one, the playlist's mode, then the service's mode, then SEQUENTIAL is used.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shufflemode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if(shufflemode == null) {
			if(playlist != null)
				return playlist.shuffleMode;
			if(audioService != null)
				return audioService.getShuffleMode();
			shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shufflemode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the player
	 * state and current track, in the activity's own preferences; refreshList reads listIndex
	 * back. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(i == -1)
				i = 0;
			SharedPreferences sharedpreferences = getPreferences(0);
			if(sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", i);
					if(playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The shared gate for UI updates: the service must be known and hold a playlist that
	 * isSamePlaylist matches with this activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Also forces the time visible, since the blink may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if(blinker != null && timeText != null) {
			blinker.stop();
			timeText.setVisibility(0);
		}
	}

	/**
	 * Before API 23 the permission is granted at install, so only newer systems need the runtime
	 * check.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * With no telephony manager the device is treated as a phone; phone type 0 (PHONE_TYPE_NONE)
	 * means it cannot ring, and the ringtone entry and action are refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
		return telephonymanager == null || telephonymanager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view to show progress; before the options menu exists it
	 * records the request in progressWhenReady instead.
	 */
	private void showRefreshAction() {
		boolean deferProgress;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			deferProgress = false;
		} else {
			deferProgress = true;
		}
		progressWhenReady = deferProgress;
	}

	private void resetProgress() {
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void hideRefreshAction() {
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Acts only when the service plays this playlist. Removing the update runnable before posting
	 * it again keeps a single one-second chain running even when this is called repeatedly.
	 */
	private void refreshPlaybackUi() {
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.hasCurrentTrack()) {
				if(titleText == null)
					setTrackTitle(audioService.getNowPlayingText());
				int i = audioService.getPosition();
				setCurrentTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
				if(audioService.isPlaying() && timeText != null) {
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is published to the manager before the SAVE intent starts, so the manager
	 * service finds it when the intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.fenvanix.washingtonusa.Radio111190.PlaylistManager.action.SAVE",
				null, this, Radio111190_PlaylistManager.class);
		intent.putExtra(
				"com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME",
				"Radio111190_playlist.json");
		Radio111190_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if(blinker != null)
			blinker.start();
	}

	@Override
	public final void onItemClick(int i) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if(i < 0)
			return;
		playTrack(i);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
		// Only a valid index gets entries. Each entry uses its group id as the action (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share) and the track index as its item id, which
		// onContextItemSelected reads back. The ringtone entry also needs telephony.
		if(playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioitem = playlist.getItem(i);
			if(audioitem != null) {
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony())
				contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				contextmenu.add(2, i, 0,
						R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111190_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 comes from requestWriteSettingsPermission. If the permission is now
		// granted and a request is pending, setTrackAsSound resumes and may still ask for storage
		// access; otherwise the pending request is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					setTrackAsSound(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				// Play hands this playlist to the service and starts at its current index, or 0
				// without a playlist; with no service the click does nothing.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"com.fenvanix.washingtonusa.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.fenvanix.washingtonusa.extra.PLAYER_TYPE",
							3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					return;
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					return;
				}
			} else {
				if(id == R.id.prev) {
					// When the service plays another playlist or none, prev and next only move
					// this playlist's cursor and redraw the list; nothing starts playing.
					if(isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass()));
						return;
					}
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if(id == R.id.next) {
					if(isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(),
								null, this, audioService.getClass()));
						return;
					}
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if(id == R.id.indicator_shuffle) {
					// The toggle reads the stored mode through getPlaylistMode, so it flips
					// whatever that reports, not the playlist field.
					if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					return;
				}
				if(id == R.id.indicator_repeat) {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a null mode
					// treated as OFF.
					Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch(repeatmode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// An item id of -1 goes to the base class; otherwise the id is a track index and the group
		// id picks the action.
		if(itemId != -1) {
			int groupId = menuitem.getGroupId();
			if(groupId != 6) {
				Intent shareIntent = null;
				boolean handled = false;
				groups: switch(groupId) {
					case 1:
						// Ringtone, notification and alarm first need the system write settings
						// permission; setTrackAsSound then checks storage access.
						if(ringtoneEnabled) {
							if(canWriteSettings()) {
								setTrackAsSound(1, itemId);
								return true;
							}
							requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if(notificationEnabled) {
							if(canWriteSettings()) {
								setTrackAsSound(2, itemId);
								return true;
							}
							requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if(alarmEnabled) {
							if(canWriteSettings()) {
								setTrackAsSound(3, itemId);
								return true;
							}
							requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if(shareEnabled) {
							if(playlist != null) {
								AudioItem audioitem = playlist.getItem(itemId);
								if(audioitem != null) {
									// An empty description makes the share text fall back to
									// listening_to with the app name.
									String s = describeNowPlaying(audioitem);
									String text = s.length() == 0 ? getString(
											R.string.listening_to,
											AppInfo.getAppName(this,
													accentColor)) : s;
									shareIntent = new Intent(
											"android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra(
											"android.intent.extra.TEXT", text);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if(shareIntent != null) {
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					default: {
						switch(groupId) {
							case 11:
								if(playlist != null) {
									AudioItem audioitem = playlist.getItem(itemId);
									if(audioitem != null && audioitem.isDownloadable()
											&& !audioitem.type.isLiveStream()) {
										// Group 11 downloads the track and plays it when the
										// download ends. The play intent carries the track index,
										// playlist id, manager prefix, title and a PendingIntent
										// that reloads the playlist file, so the service can
										// rebuild the playlist itself. Each PendingIntent gets a
										// fresh request code, since with flag 0 an equal intent
										// under the same code returns the existing PendingIntent
										// with its old extras.
										int requestCode = RequestCodes.next();
										Playlist currentPlaylist = playlist;
										String title = audioitem.title;
										Intent playIntent = new Intent(
												"com.fenvanix.washingtonusa.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra(
												"com.fenvanix.washingtonusa.extra.TRACK_INDEX",
												itemId);
										playIntent.putExtra(
												"com.fenvanix.washingtonusa.extra.PLAYER_TYPE",
												3);
										if(currentPlaylist != null)
											playIntent.putExtra(
													"com.fenvanix.washingtonusa.extra.PLAYLIST_ID",
													currentPlaylist.id);
										playIntent.putExtra(
												"com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX",
												Radio111190_PlaylistManager.getPrefix());
										if(title != null && !title.isEmpty())
											playIntent.putExtra(
													"com.fenvanix.washingtonusa.extra.TITLE",
													title);
										Intent loadIntent = Radio111190_PlaylistManager
												.createLoadIntent(this,
														"Radio111190_playlist.json");
										playIntent.putExtra(
												"com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this,
														RequestCodes.next(),
														loadIntent, 0));
										PendingIntent pendingintent = PendingIntent
												.getService(this, requestCode,
														playIntent, 0);
										if(pendingintent != null) {
											// The bound cache service is called directly; without
											// it a DOWNLOAD intent carrying the URI and the
											// autoplay intent starts the service.
											if(audioCacheService != null) {
												audioCacheService.download(
														audioitem.uri, false,
														true, pendingintent);
												break;
											}
											Intent downloadIntent = new Intent(
													"com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);
											downloadIntent.putExtra(
													"com.fenvanix.washingtonusa.extra.FROM_URI",
													audioitem.uri);
											downloadIntent.putExtra(
													"com.fenvanix.washingtonusa.extra.AUTOPLAY",
													true);
											downloadIntent.putExtra(
													"com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT",
													pendingintent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							// Group 12 downloads the track without autoplay, through the bound
							// cache service or a DOWNLOAD intent with AUTOPLAY false.
							case 12:
								if(playlist != null) {
									AudioItem audioitem = playlist.getItem(itemId);
									if(audioitem != null && audioitem.isDownloadable()
											&& !audioitem.type.isLiveStream()) {
										if(audioCacheService != null) {
											audioCacheService
													.downloadFile(audioitem.uri);
											return true;
										}
										Intent intent = new Intent(
												"com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.fenvanix.washingtonusa.extra.FROM_URI",
												audioitem.uri);
										intent.putExtra(
												"com.fenvanix.washingtonusa.extra.AUTOPLAY",
												false);
										startService(intent);
										return true;
									}
								}
								break groups;
							// Group 13 cancels a running download and needs the bound cache
							// service.
							case 13:
								if(playlist != null && audioCacheService != null) {
									AudioItem audioitem = playlist.getItem(itemId);
									if(audioitem != null) {
										audioCacheService
												.cancelDownload(audioitem.uri);
										return true;
									}
								}
								break groups;
							// Groups 14 and 15 both simply play the track.
							case 14:
							case 15:
								playTrack(itemId);
								break;
							// Pause and stop act only on the track the service is currently
							// playing from this playlist; any other row ends as handled without
							// effect.
							case 16:
								if(audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService
												.getPlaylist())
										&& playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 3;
									audioService.setAutoStart(false);
									startService(new Intent(
											audioService.getPauseAction(), null,
											this, audioService.getClass()));
									return true;
								}
								break groups;
							case 17:
								if(audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService
												.getPlaylist())
										&& playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 3;
									audioService.setAutoStart(false);
									startService(new Intent(
											audioService.getStopAction(), null,
											this, audioService.getClass()));
									return true;
								}
								break groups;
							// Stops playback when this is the current track, and in either case
							// calls setProgress2 with 0 for the track's URI if the cache service
							// is connected; the list is redrawn when something was done.
							case 18:
								if(audioService != null && playlist != null) {
									if(playlist.isSamePlaylist(audioService
											.getPlaylist())
											&& playlist.isCurrentIndex(itemId)) {
										audioService.playerType = 3;
										audioService.setAutoStart(false);
										audioService.stopPlayback();
										if(audioCacheService != null)
											audioCacheService.setProgress2(
													playlist.getUri(itemId),
													0);
										handled = true;
									} else if(audioCacheService != null) {
										audioCacheService.setProgress2(
												playlist.getUri(itemId), 0);
										handled = true;
									}
									if(handled) {
										RecyclerView.Adapter adapter = recyclerView
												.getAdapter();
										if(adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							// Group 19 deletes the cached copy, directly or through a DELETE
							// intent.
							case 19:
								if(playlist != null) {
									AudioItem audioitem = playlist.getItem(itemId);
									if(audioitem != null) {
										if(audioCacheService != null) {
											audioCacheService
													.deleteCachedFile(audioitem.uri);
											return true;
										}
										Intent intent = new Intent(
												"com.fenvanix.washingtonusa.AudioCache.action.DELETE",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"com.fenvanix.washingtonusa.extra.FROM_URI",
												audioitem.uri);
										startService(intent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(menuitem);
						}
						// Breaking out of the inner switch lands here; the labelled breaks skip to
						// the final return, which also reports the item as handled.
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if(playlist != null) {
				// Group 6 stores the item and shows progress dialog 3; onPrepareDialog starts the
				// lookup for it.
				AudioItem audioitem = playlist.getItem(itemId);
				if(audioitem != null) {
					audioitem.type.isLiveStream();
					pendingItem = audioitem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuitem);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio111190_activity_title);
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if(viewstub != null) {
			viewstub.setLayoutResource(R.layout.radio_controls);
			// -1 is NO_ID, so the inflated controls keep the id from their own layout.
			viewstub.setInflatedId(-1);
			if(viewstub.inflate() == null)
				viewstub.setVisibility(8);
		}
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);
		// Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can
		// skip a relayout of itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);
		boolean restoringTrackInfo;
		// A recreated activity restores the dialog, title and refresh state. restoringTrackInfo
		// becomes true if the info dialog was showing or a lookup was pending, and it makes the
		// load below use a maximum age of 0 instead of one day.
		if(bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastPageHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		// Launch extras are read only on a fresh start, so recreation does not autoplay again.
		if(intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		autoPlayOnStart = bundle == null && !fromNotification;
		// If the manager is already busy, no second load starts: a fresh start only recomputes the
		// expandable flags, and the spinner shows while expanding; the running job's broadcast
		// delivers the playlist.
		if(!Radio111190_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio111190_track_types,
					R.array.Radio111190_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L
						: 0L);
			} else {
				// A playlist that cannot be expanded is built at once from the resource arrays,
				// with the stored shuffle mode and repeat off, and shown.
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(
						this);
				playlistexpander.folder = "Radio111190/radio_playlist_482854_504518_111190";
				Playlist.PlaylistExpander withResources = playlistexpander
						.addTracks(this, R.array.Radio111190_track_files,
								R.array.Radio111190_track_titles,
								R.array.Radio111190_track_descriptions,
								R.array.Radio111190_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				playlist = withResources.build();
				refreshList();
			}
		} else {
			if(bundle == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio111190_track_types,
						R.array.Radio111190_track_files);
			if(Radio111190_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
		// Theme colors first; onToolbarSwatchReady may replace them later.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int i) {
		// Dialog 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo so it
		// is not restored after recreation. Dialog 3 is the indeterminate progress shown during a
		// lookup.
		switch(i) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public final void onClick(
											DialogInterface dialoginterface,
											int which) {
										showingTrackInfo = false;
									}

								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(
									DialogInterface dialoginterface) {
								showingTrackInfo = false;
							}

						}).create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog(3) builds a fresh one.
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}

				});
				return dialog;
			}
			default:
				return super.onCreateDialog(i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.radio_list_options_menu, menu);
		if(shareMenuEnabled) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if(menuitem != null) {
				// 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
				menuitem.setShowAsAction(2);
				if(menuitem != null) {
					menuitem.setShowAsAction(2);
					menuitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefresh is set; a spinner requested before the
		// menu existed is shown now.
		if(needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the lookup, stops the blink and removes the progress runnable, so no posted code
		// touches the views after destruction.
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		if(blinker != null)
			blinker.stop();
		if(timeText != null)
			timeText.removeCallbacks(progressUpdater);
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled;
		switch(menuitem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so refreshList can
				// restore it.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String s = "";
				// Prefers the service's now playing text, unless it is the no_track text, plus a
				// shareable URI; without a current track in the service, the playlist's current
				// item is described instead. An empty result falls back to listening_to with the
				// app name.
				if(audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
						s = getString(R.string.listening_to, title);
					AudioItem audioitem = audioService.getCurrentItem();
					if(audioitem != null && audioitem.hasShareableUri()) {
						if(s.length() > 0)
							s = s + " ";
						s = s + audioitem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					s = describeNowPlaying(playlist.getCurrentItem());
				}
				String text = s.length() == 0 ? getString(R.string.listening_to,
						AppInfo.getAppName(this, accentColor)) : s;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items go to the base class.
		if(!handled) {
			if(super.onOptionsItemSelected(menuitem))
				return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll and playback position each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		// Runs before every show. Each optional section (artist, album, year, stream stats,
		// description) has a heading, a divider and a text; all three are shown (0) for a
		// non-empty value and removed (8, GONE) otherwise. A missing title shows
		// track_has_no_title.
		if(i == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView textview = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if(textview != null)
					textview.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(0);
					if(artistLine != null)
						artistLine.setVisibility(0);
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if(artistHeading != null)
						artistHeading.setVisibility(8);
					if(artistLine != null)
						artistLine.setVisibility(8);
					if(artistText != null)
						artistText.setVisibility(8);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null)
						albumHeading.setVisibility(0);
					if(albumLine != null)
						albumLine.setVisibility(0);
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if(albumHeading != null)
						albumHeading.setVisibility(8);
					if(albumLine != null)
						albumLine.setVisibility(8);
					if(albumText != null)
						albumText.setVisibility(8);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null)
						yearHeading.setVisibility(0);
					if(yearLine != null)
						yearLine.setVisibility(0);
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if(yearHeading != null)
						yearHeading.setVisibility(8);
					if(yearLine != null)
						yearLine.setVisibility(8);
					if(yearText != null)
						yearText.setVisibility(8);
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(0);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(0);
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(8);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(8);
					if(shoutcastText != null)
						shoutcastText.setVisibility(8);
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if(trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(0);
					if(descriptionLine != null)
						descriptionLine.setVisibility(0);
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(0);
						// The scroll is restored in a posted runnable because the new text is not
						// laid out yet when this runs.
						final ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if(scrollview != null)
							scrollview.post(new Runnable() {

								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}

							});
						return;
					}
				} else {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(8);
					if(descriptionLine != null)
						descriptionLine.setVisibility(8);
					if(descriptionText != null)
						descriptionText.setVisibility(8);
				}
				return;
			}
		} else if(i == 3) {
			// Picks the lookup for the pending item: a live stream with a new URI gets a
			// StreamInfoTask; any other live stream shows basic info at once; an asset is read
			// from the app's assets; every other item uses a RemoteInfoTask. Each task is kept in
			// metadataTask so a cancel can stop it.
			final AudioItem audioitem = pendingItem;
			if(audioitem != null) {
				if(audioitem.type.isLiveStream()) {
					if(isNewPageHtml(audioitem.uri)) {
						pendingItem = audioitem;
						StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {

							@Override
							public void onResult(ShoutcastStats stats) {
								showTrackInfo(audioitem, stats);
							}

							@Override public void onError(String url, int errorCode) {}
						};
						StreamInfoTask streaminfotask = new StreamInfoTask(
								new Radio111190$15(this, audioitem));
						metadataTask = streaminfotask;
						streaminfotask.execute(new String[] { audioitem.uri });
						return;
					}
					showTrackInfo(audioitem, ShoutcastStats.empty());
					return;
				}
				pendingItem = audioitem;
				TrackInfoCallback trackListener = new TrackInfoCallback() {

					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null result gives empty strings, and an empty title falls back to the
						// item's own title.
						final String title = info != null ? info.title : "", artist = info != null ? info.artist : "",
							album = info != null ? info.album : "", year = info != null ? info.year : "";
						metadataTask = null;
						pendingItem = null;
						if(handler != null)
							handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = title != null
											&& title.length() > 0 ? title
											: audioitem.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioitem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
					}

				};
				if(audioitem.isAsset()) {
					AssetInfoTask assetinfotask = new AssetInfoTask(new Radio111190$16(this, audioitem));
					metadataTask = assetinfotask;
					try {
						String url = audioitem.uri;
						// The asset path is the folder, "/", then the item URI, e.g. folder F and
						// URI a.mp3 give F/a.mp3; a null or empty folder leaves the URI alone.
						// Without a playlist the default folder is used.
						String folder = playlist != null ? playlist.folder
								: "Radio111190/radio_playlist_482854_504518_111190";
						String path = folder != null && !"".equals(folder) ? folder
								+ "/" + url : url;
						assetinfotask.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(path) });
						return;
					} catch(IOException ioexception) {
						ioexception.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if(handler != null)
							handler.post(new Runnable() {

								@Override
								public final void run() {
									showTrackInfo(audioitem,
											ShoutcastStats.empty());
								}

							});
						return;
					}
				}
				RemoteInfoTask remoteinfotask = new RemoteInfoTask(new Radio111190$16(this, audioitem));
				metadataTask = remoteinfotask;
				remoteinfotask.execute(new String[] { audioitem.uri });
				return;
			}
			// No pending item, e.g. the lookup already finished, so the leftover progress dialog
			// is removed.
			if(handler != null)
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
					}

				});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int i, String[] as, int[] results) {
		// Codes 1, 2 and 3 come from setTrackAsSound and map to ringtone types 1, 2 and 4. A
		// result of 0 is PERMISSION_GRANTED; an empty results array, as after an interrupted
		// request, counts as denied. The pending request is cleared in every case.
		switch(i) {
			case 1:
				if(results.length > 0 && results[0] == 0)
					setTrackAsRingtone(pendingTrackIndex, 1);
				break;
			case 2:
				if(results.length > 0 && results[0] == 0)
					setTrackAsRingtone(pendingTrackIndex, 2);
				break;
			case 3:
				if(results.length > 0 && results[0] == 0)
					setTrackAsRingtone(pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(i, as, results);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: a stored EXPANDED status expands again, SAVED
		// reloads with a one-day maximum age, and other statuses do nothing.
		if(playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playliststatus = Radio111190_PlaylistManager
					.getStoredStatus(this);
			if(playliststatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(playliststatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Keys match the ones read in onCreate. The info dialog's scroll offset is read from its
		// view here, so the dialog reopens where the user left it.
		super.onSaveInstanceState(bundle);
		if(pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastPageHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The playback mode is read again on each start.
		streamType = PodcastPreferences.getPlaybackMode(this);
		// Both flags are checked so a bind that is still pending is not repeated.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.fenvanix.washingtonusa.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE",
					3);
			bindService(intent, playlistConnection, 1);
		}
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so a start after a stop registers fresh ones. LocalBroadcastManager keeps these
		// broadcasts inside the app process.
		if(audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentfilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						intentfilter);
		}
		if(playlistManagerReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter
					.addAction("com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						intentfilter);
		}
		// With the service still bound from an earlier start, this brings the controls up to date
		// at once.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The expandable playlist is written out on stop, but only when no load or expansion is
		// running.
		if(playlistExpandable && !Radio111190_PlaylistManager.isLoadingOrExpanding(this))
			savePlaylist();
		// Cancels the cache sync and unbinds; unbinding also covers a bind that was requested but
		// not yet connected.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound || serviceBindRequested) {
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views looked up lazily are dropped so they are found again after the next start.
		titleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color, which keeps the controls background; the text color is applied
		// in any case, with -1 meaning the theme's color.
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if(linearlayout != null)
				linearlayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(swatchTextColor);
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
			if(!"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.fenvanix.washingtonusa.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceUsesPlaylist = false;
			// Whether the service gets the new playlist is decided against the old playlist,
			// before the field is replaced: yes when the service has none or the same one.
			if("com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				if(audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist)))
					serviceUsesPlaylist = true;
				// Stored repeat (default OFF) and shuffle modes are applied because the loaded
				// playlist may carry others. Position transfer, list refresh, a save and the UI
				// refresh follow, and the blink resumes if playback is paused.
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.valueOf(getAudioPreferences()
						.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shufflemode = getPlaylistMode();
				Playlist loaded = Radio111190_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if(serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if(audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
				return;
			}
			if("com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing usable was loaded, so the playlist is expanded from the resources.
				expandPlaylist();
				return;
			}
			if("com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Like LOADED, but without a save, since the expansion was asked to save itself,
				// and it ends the refresh spinner.
				if(audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist)))
					serviceUsesPlaylist = true;
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.valueOf(getAudioPreferences()
						.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shufflemode = getPlaylistMode();
				Playlist loaded = Radio111190_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncServicePlaylist(playlist);
					refreshList();
					if(serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			if(!"com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.fenvanix.washingtonusa.Radio111190.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Only ERROR broadcasts with a STATUS extra matter here; valueOf throws for a
				// string that is not a PlaylistStatus name. ERROR_EXPANDING ends the spinner.
				String s = intent
						.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if(s != null) {
					PlaylistStatus playliststatus = PlaylistStatus.valueOf(s);
					switch(playliststatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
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

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's playlist.
			if(!isPlayingThisPlaylist())
				return;
			if("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra(
						"com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button and resets progress; Stopped
				// resets progress and clears the title unless it already reads no_track; Playing
				// refreshes the controls; Paused starts the blink. The list is redrawn afterwards
				// so rows can reflect the new state.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if(seekBar != null) {
					// The position extra defaults to 0 when missing; the seek bar moves only when
					// it exists.
					int position = intent.getIntExtra(
							"com.fenvanix.washingtonusa.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra(
						"com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			if("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String s = intent
						.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, a real text is
				// blanked unless the title already reads no_track.
				if(s != null && s.length() != 0) {
					if(audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						s = "";
				} else {
					s = getString(R.string.no_track);
				}
				setTrackTitle(s);
				return;
			}
			if(!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.fenvanix.washingtonusa.broadcast.ERROR"
							.equals(action)) {
				// ERROR shows its message in the title line.
				String message = intent
						.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if(message != null)
					setTrackTitle(message);
			}
		}
	}

	// Brings the cache state of every playlist track in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {

		Radio111190 activity;

		@Override
		protected final Object doInBackground(Object[] aobj) {
			Playlist currentPlaylist = activity.playlist;
			boolean flag = false;
			if(currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// With the player known, queued items start downloading when downloads are
				// allowed, stale PLAYING or STREAMING marks on other items become STOPPED, and the
				// current item is set to STREAMING, PLAYING or PAUSED to match the player; a
				// current item that is neither playing nor paused is skipped.
				if(activity.audioService != null) {
					boolean samePlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					flag = false;
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioitem = activity.playlist.getItem(i);
						if(audioitem != null) {
							String url = audioitem.uri;
							boolean isCurrent = audioitem.isSameAs(currentItem);
							if(activity.audioCacheService.isTracked(url)) {
								CacheItem cacheitem = activity.audioCacheService
										.getCacheItem(url);
								// A pinned item keeps its downloaded mark only while the cache
								// folder is usable and its cached file exists. Otherwise it is marked not
								// downloaded.
								if(cacheitem.downloaded) {
									if(!(storageAvailable && activity
											.isCachedFileAvailable(cacheitem.fileName))) {
										activity.audioCacheService.setDownloaded(
												url, false);
										flag = true;
									}
								} else if(cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageAvailable
											&& activity
													.isCachedFileAvailable(cacheitem.fileName))
										activity.audioCacheService.setDownloaded(
												url, true);
									else
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
									flag = true;
								}
								CacheItem.CacheState cachestate = cacheitem.state;
								if(downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
									if(audioitem.isDownloadable()
											&& !audioitem.type.isLiveStream())
										activity.audioCacheService
												.downloadFile(audioitem.uri);
								} else if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									flag = true;
								}
							}
							if(samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState status;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										status = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										status = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!activity.audioService.isPaused())
										continue;
									service = activity.audioCacheService;
									status = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(url, status);
								flag = true;
							}
						}
					}
				} else {
					// Without the player, only the downloaded marks and DOWNLOADED states are
					// brought in line with the files on disk.
					int size = activity.playlist.size();
					flag = false;
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioitem = activity.playlist.getItem(i);
						if(audioitem != null) {
							String url = audioitem.uri;
							if(activity.audioCacheService.isTracked(url)) {
								CacheItem cacheitem = activity.audioCacheService
										.getCacheItem(url);
								if(cacheitem.downloaded) {
									if(storageAvailable
											&& activity
													.isCachedFileAvailable(cacheitem.fileName))
										continue;
									activity.audioCacheService.setDownloaded(url,
											false);
								} else {
									if(cacheitem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(storageAvailable
											&& activity
													.isCachedFileAvailable(cacheitem.fileName))
										activity.audioCacheService.setDownloaded(
												url, true);
									else
										activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
								}
								flag = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(flag);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}

/*
 * Runs a radio playlist screen. It binds to AudioService to play, uses AudioCacheService for
 * downloads, and asks Radio111202_PlaylistManager to load, expand or save the playlist; results
 * come back as local broadcasts to the nested receivers. The `playlist` field is shared with the
 * audio service: when the service holds the same playlist (isSamePlaylist), the two exchange
 * instances, and the service's broadcasts drive the play/pause buttons, time text and title.
 * onStart binds and registers receivers and onStop saves, unbinds and unregisters, so each start
 * is paired with a stop. Context-menu items carry the list position as their item id and lead to
 * playback, cache, share, the track-info dialogs or ringtone saving, which first passes permission
 * checks.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, item-click and context-menu listener interfaces so refreshAdapter can pass
 * `this` to PlaylistAdapter for all three roles.
 */
public class Radio111202 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both ids go through showDialog, onCreateDialog and onPrepareDialog. The static callbacks at
	 * the end of the class use the literals 2 and 3, so these values must stay as they are.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes
	private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
	/**
	 * Codes 1 to 3 serve as runtime permission request codes and also pick the ringtone type in
	 * requestRingtonePermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND_PERMISSION = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen; it differs from
	 * 1 to 3 so onActivityResult can tell the two flows apart.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * onContextItemSelected switches on these group ids and reads the list position from the item
	 * id. onCreateItemContextMenu here adds the track-info, ringtone, notification, alarm and
	 * share groups.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_RESUME_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESET_TRACK = 18;
	private static final int MENU_GROUP_DELETE = 19;

	private static boolean debugEnabled = true;
	/**
	 * One helper shared by every instance, used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper;

	static
	{
		activityHelper = new AndromoActivity.ActivityHelper();
	}

	/**
	 * All three receivers are registered and unregistered through this manager, so they only hear
	 * broadcasts sent inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set by onToolbarSwatchReady when a swatch arrives (not -1) and painted onto the controls
	 * bar.
	 */
	private int swatchColor;

	// Text shown in the status panel
	private String statusText;

	// Controls
	private ImageButton playButton, pauseButton, stopButton;

	// Colors
	private int accentColor = -536870913;
	private int controlColor = -536870913;

	// Preferences
	private boolean ringtoneEnabled = false;
	/**
	 * These flags gate both the context-menu entries and their handlers. With the shown defaults,
	 * the menu offers only track info and share.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, the options menu keeps share pinned to the toolbar; when false,
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Looked up lazily by resetProgress and cleared in onStop, so the view is found again after a
	 * restart.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;
	/**
	 * trackTitleView is nulled in playTrack and onStop. updatePlaybackUi sets the title only while
	 * this field is null, so nulling it forces the now-playing text to be fetched again.
	 */
	private TextView trackTitleView;

	// Whether the current time view is shown on the next blink
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from the lookup
	 * callbacks run on the UI thread where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starts at -1 and is filled in onCreate; the share handlers pass it to AppInfo.getAppName
	 * when they have no track text.
	 */
	int stationId = -1;

	// Track to start when the service is bound
	private int pendingTrackIndex = -1;

	private PlaybackMode playerMode = PlaybackMode.STREAM;

	private int initialRotationValue = -1;

	private boolean serviceBound = false;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set whenever
	 * bindService is called, so onStart does not bind twice; onStop unbinds if either flag is set
	 * and clears both.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * True only for a fresh create that did not come from the notification. It is consumed by
	 * refreshAdapter or onServiceConnected, whichever first has both a playlist and the service.
	 */
	private boolean shouldAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	/**
	 * Null until the player connection reports in, and cleared in onDestroy; most callers check it
	 * before use.
	 */
	private AudioService audioService;

	/**
	 * Set when cacheConnection connects. Download and delete actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	/**
	 * True when the track resources need the playlist manager, which decides between the load/save
	 * path and building the playlist in place.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * refreshAnimating records an animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item appears. It is also kept across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaybackState to record the first fully visible row and by refreshAdapter to
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * May be swapped for the service's instance in onServiceConnected or for a newly loaded or
	 * expanded one in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheBinding pendingActionTask;

	/**
	 * Cancelled and cleared in onStop so no reconciliation pass keeps running while the activity
	 * is stopped.
	 */
	private CacheSyncTask cacheTask;

	// Pending permission request and the list position it is for
	private int pendingRequestCode = -1;
	/**
	 * -1 means no request is pending. The pair survives the round trip to the system permission
	 * dialog and the settings screen, and every outcome path resets it.
	 */
	private int pendingItemPosition = -1;

	/**
	 * These fields are filled before showDialog(DIALOG_TRACK_INFO), read by onPrepareDialog, and
	 * saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Scroll offset of the description; it is captured in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-info dialog is up. OK and cancel clear it, so a closed dialog is not
	 * restored.
	 */
	boolean showingTrackInfo;
	/**
	 * Created in onCreateDialog; both onPrepareDialog and onSaveInstanceState look up child views
	 * through it.
	 */
	private View trackInfoView;
	/**
	 * Non-null while a lookup is pending. It is saved as a Parcelable so the progress dialog can
	 * restart the lookup after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Cancelled from the progress dialog's cancel listener and from onDestroy; the callbacks null
	 * it through clearTrackInfo once an answer arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a stream whose stats lookup failed; isNewHtml uses it to skip another lookup. It is
	 * volatile so a write made on another thread is seen by the next read.
	 */
	volatile String lastBadHtml;

	/*
	 * Player service connection.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs once the bind from onStart or playTrack succeeds. It reconciles playlists, then
		// starts a pending or autoplay track.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice)
		{
			// The binder carries a reference to the service object; the cache connection uses the
			// same cast, so both services must return a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();

			serviceBound = true;

			// The UI is refreshed first so the controls reflect the service's state even when no
			// playlist has been built yet.
			updatePlaybackUi();

			// If our playlist is paused, start blinking the current time
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// If the service already holds a non-empty playlist with the same identity, its
			// instance is adopted so both sides share one current index and state. An empty or
			// missing one is replaced with ours. A non-empty foreign playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// Use the service's playlist if it is the same as ours
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						// playerType is set to 3 at each hand-over, as everywhere else this
						// activity gives the service a playlist.
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// Make sure the adapter is using the latest playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					// Give the service our playlist
					audioService.setPlaylist(playlist);
					// Our playlist becomes the service's with autostart off, so nothing plays
					// until playTrack or the play button sends an intent.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A track index from the launch intent takes priority. Clearing shouldAutoPlay and
				// returning keeps refreshAdapter from starting track 0 afterwards.
				if (pendingTrackIndex >= 0)
				{
					playTrack(pendingTrackIndex);
					pendingTrackIndex = -1;
					shouldAutoPlay = false;
					return;
				}

				if (shouldAutoPlay)
				{
					// Autoplay starts track 0 only if the service is stopped, or paused on another
					// playlist. A service that is playing, or paused on our playlist, keeps its
					// track.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared: audioService keeps its reference, and serviceBindRequested
			// stays set, so onStart will not bind again until onStop resets both.
			serviceBound = false;
		}
	};

	// Audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Receives the cache service and points it at its index file, then loads this screen's own
		// cache file when it exists.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iservice)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
			cacheBound = true;

			cacheService.changeFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio111202_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The pending action relies on the cache service, so it is dropped together with the
			// connection.
			pendingActionTask = null;
		}
	};

	/*
	 * Blink timer to flash the "current time" widget.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Called on each BlinkTimer tick while playback is paused.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// The flag holds the state to apply on this tick and is then flipped, so visible
				// and invisible alternate. stopBlinking forces VISIBLE so the time never stays
				// hidden.
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/*
	 * Time update runnable.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Updates the time text (and the seek bar when present) from the service position.
		@Override
		public void run()
		{
			// The runnable posts itself again after 1000 ms only while the service is playing, so
			// the chain ends on its own when playback stops; updatePlaybackUi starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int time = audioService.getPosition();
					// -1 means the service has no position, so the text shows 0:00.
					if (time != -1)
					{
						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(time);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// It posts on the seek bar when there is one and on the time view
						// otherwise; onStop removes callbacks from both for this reason.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				// Same update without a seek bar; only the time text changes.
				int time = audioService.getPosition();
				if (time != -1)
				{
					setTimeText(TimeFormatter.format(time));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/*
	 * Get a display string for the given item.
	 * We always want to return a non-null string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// A non-empty result is wrapped in R.string.listening_to. For example, title "Song", artist
		// "A" and year "1999" with no album give "Song (A, 1999)". An item that shares its uri
		// gets " " plus the uri appended. Without a title only the uri is used, and with neither
		// an empty string is returned.
		String nowPlaying = "";

		if (audioItem != null)
		{
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;

				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);

				nowPlaying += trackTitle;

				// Include (artist, album, year) if they exist
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " (";

					// Parts are joined with ", " only between parts that are present, in artist,
					// album, year order. For example, album "B" and year "2001" with no artist
					// give "(B, 2001)".
					if (hasArtist)
					{
						nowPlaying += trackArtist;

						if (hasAlbum)
						{
							nowPlaying += ", " + trackAlbum;
						}

						if (hasYear)
						{
							nowPlaying += ", " + trackYear;
						}
					}
					else
					{
						if (hasAlbum)
						{
							nowPlaying += trackAlbum;
							if (hasYear)
							{
								nowPlaying += ", " + trackYear;
							}
						}
						else
						{
							if (hasYear)
							{
								nowPlaying += trackYear;
							}
						}
					}

					nowPlaying += ")";
				}

				// Append the URI if the item wants it shared
				if (audioItem.hasShareableUri())
				{
					// A space separates the title block from the appended uri.
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
			else
			{
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0)
				{
					nowPlaying = audioItem.uri;
				}
			}
		}

		return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Second step of saving a ringtone, after write-settings access: it ensures
	 * WRITE_EXTERNAL_STORAGE and then saves. The position is kept in pendingItemPosition so the
	 * permission result can find the item.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		// Mark the pending request
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		// If we don't have write permission...
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, our dialog explains first. OK requests with
			// pendingRequestCode; Cancel, another button or a cancelled dialog drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String permissionRequest = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio111202.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemPosition = -1;
						}
					});
			}

			else
			{
				// Without a rationale, the system prompt is shown directly; its answer arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Saving is deferred until the grant arrives; the pending code and position stay set
			// for that callback.
			return;
		}

		// We already have permission
		switch (requestCode)
		{
		case REQUEST_WRITE_RINGTONE_PERMISSION:
			saveAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
			saveAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
			saveAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		// The save has already started here, so the pending request is consumed.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Asks the playlist manager service to read the persisted JSON. The answer arrives later as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long playlistMaxAgeMilliseconds)
	{
		// Load the playlist from its persisted storage
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.action.LOAD", null, this, Radio111202_PlaylistManager.class);
		// The file name must match the one used by savePlaylist, expandPlaylist and the reload
		// intent built for download-and-play.
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111202_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from a stream's stats and swaps the progress dialog for the info
	 * dialog. Clearing the task and item first means a later cancel of the progress dialog finds
	 * nothing to cancel.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		// The work is posted to the main-thread handler because the callers are lookup callbacks
		// and dialogs must be changed on the UI thread.
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						// Compared by reference with ShoutcastStats.empty(), the value passed when
						// a stream is skipped; that case and null both show only the item title
						// with no stats.
						if (stats != null && stats != ShoutcastStats.empty())
						{
							String newLineChar = System.getProperty("line.separator");
							// With item title "Station" and song "Song", the title becomes
							// "Station", two line separators, then "Song"; an empty song title
							// leaves just "Station".
							trackTitle = (stats.getSongTitle().length() > 0 ? item.title + newLineChar + newLineChar + stats.getSongTitle() : item.title);
							StringBuilder sb = new StringBuilder();
							// A non-zero status counts as online. The listener, peak, maximum and
							// bitrate lines follow, one per line.
							sb.append(getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
							sb.append(newLineChar);
							sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
							sb.append(newLineChar);
							sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
							sb.append(newLineChar);
							sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
							sb.append(newLineChar);
							sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
							trackShoutcast = sb.toString();
						}
						else
						{
							trackTitle = item.title;
							trackShoutcast = "";
						}

						// Streams carry no tag data, so artist, album and year are emptied and
						// onPrepareDialog hides those sections.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(item.uri);
					}
				});
		}
	}

    /**
     * Called by the track info callbacks once the lookup has answered, so that a later cancel of
     * the progress dialog finds no task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the track info callbacks before the dialog shows, so that it opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

	/**
	 * The mode goes to both our playlist and the service's, which may be the same object, and is
	 * persisted under PLAYLIST_MODE. getPlaylistShuffleMode reads that key first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// commit writes synchronously, so a getPlaylistShuffleMode call right after sees the new
		// value.
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service through its setter and to our playlist, and persists it
	 * under REPEAT_MODE, which PlaylistManagerReceiver reads when a playlist arrives. A null
	 * message, as sent from the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by its `which` argument; back or
	 * outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Shows pause instead of play only when the service is playing our playlist; playback of
	 * another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playerIsPlaying)
	{
		// Hide play and show pause if we are playing our playlist
		boolean playerIsPlayingPlaylist = playerIsPlaying && isPlayingPlaylist();

		// Buttons are looked up lazily, so this works even if it runs before onCreate cached them.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playerIsPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playerIsPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when there is no cache service or no file name, so CacheSyncTask treats those
	 * records as missing files.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * True for a uri not recorded as failing; a null uri counts as not new.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * First step on Android M and later, where writing system settings needs a separate grant. OK
	 * opens the system screen for this package, and onActivityResult continues with
	 * requestRingtonePermission if access was given.
	 */
	private void requestSettingsPermission(int requestCode, int position)
	{
		// Mark the pending request
		pendingRequestCode = requestCode;
		pendingItemPosition = position;

		String permissionRequest = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS needs a package: uri naming this app so the
						// screen opens on its own toggle.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
			});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's current
	 * track. If the service holds no playlist, the new one is simply passed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				// If the service's playlist is still our current object, no index is copied and
				// only the player state is carried over.
				if (!servicePlaylist.equals(playlist))
				{
					// A playlist with a different identity belongs to something else, so the
					// service is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Find the track the service is on in the new playlist
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the service's current
					// item. Otherwise the item is found in the new playlist, first by identity and
					// then by uri; an item at index 1 whose uri is now at index 3 yields 3.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentAudioItem);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}

					// An index that is not found (-1) leaves the new playlist's own index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The new instance takes over the service's playback state before the hand-over,
				// so the rows show the right status.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached also when the service had no playlist; in that case the new one is given
			// over with no index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null messages are ignored. The single Toast is created on first use and then only
	 * retexted.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * -1 means take the text color of the toolbar theme; if there is no such theme, the previous
	 * accentColor stays. controlColor is then derived from the accent through the theme's
	 * secondary color.
	 */
	private void applyColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		// controlColor falls back to the accent when no toolbar theme is set.
		controlColor = this.accentColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			controlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
		}

		// Play, pause and stop are tinted with SRC_IN so only their shape keeps the accent; the
		// title and time take it as text color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones that the device has telephony. Only then does
	 * it start SetRingtoneService, which reports back through SetRingtoneReceiver.
	 */
	private void saveAudioAsRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Each failed check shows its own long toast and stops; a position of -1 fails
		// isValidIndex and reports that the item could not be read.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null)
				{
					// Don't set streaming content as a ringtone
					if (audioItem.type.isLiveStream())
					{
						// The toast names the type through getRingtoneTypeName, for example "Alarm
						// sound" for TYPE_ALARM.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// If this is a ringtone and we don't have telephony, don't try setting it
						if (!hasTelephony())
						{
							// Only the ringtone type needs telephony; notification and alarm
							// sounds go ahead on devices without phone hardware.
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
							{
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}

						// The playlist folder goes with the item so the service can locate its
						// file.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Makes the position current, gives the playlist to the service and starts it with the track
	 * index; it binds when no connection exists yet. Nothing is sent when the adapter has no item
	 * there or the service is missing, though the index has already moved.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// Set the index to be played
			playlist.setCurrentIndex(position);
		}

		// recyclerView is set in onCreate and is not null-checked here.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(position);
		}

		// The service must exist because the play intent's action and class come from the bound
		// instance.
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Start the player with the selected track
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Forces updatePlaybackUi to fetch the new now-playing text, since it sets the title
			// only while this view field is null.
			trackTitleView = null;

			// When not yet bound, the play intent doubles as the bind intent and
			// onServiceConnected refreshes the UI; otherwise the refresh happens right away.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is saved in onSaveInstanceState and restored in onCreate, so the title survives
	 * recreation even before the service reconnects.
	 */
	private void setTrackTitle(String title)
	{
		// Save for status panel
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; the callers here pass only the three
	 * RingtoneManager types listed.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String label;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;

		// Any other value throws, since toasts must not show an unnamed type.
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Expand the playlist from its resources.
	 */
	private void expandPlaylist()
	{
		// Asks the manager to rebuild the playlist from the resource arrays and save it to JSON.
		// The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop
		// the refresh animation started here.
		Intent expandIntent = new Intent("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111202_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.folder = "Radio111202/radio_playlist_482854_504518_111202";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is used as the playlist id, the same id that onCreate gives a playlist
		// built in place.
		playlistExpander.id = getClass().getName();

		// The empty descriptor is published before the service starts so the service finds the
		// folder, modes and id when it fills in the tracks.
		Radio111202_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111202_track_files);
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111202_track_titles);
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111202_track_descriptions);
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111202_track_types);

		// Set the filename to save the playlist when done
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111202_playlist.json");
		expandIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Started after the request. If the menu is not built yet, startRefreshAnimation records
		// that the animation is owed.
		startRefreshAnimation();
	}

	/**
	 * Does nothing until the time view has been found; otherwise it stops the timer and leaves the
	 * time visible.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Zeroes the seek bar and shows 0:00; used when the service reports Stopped.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Row tap from PlaylistAdapter: plays that position.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		// Play track analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the list position, which onContextItemSelected reads back. Nothing is
	 * added for an invalid position or a missing playlist.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				// A null item still gets a generic header and the other entries, but no track-info
				// entry.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Only offer a ringtone if the device has telephony
				if (ringtoneEnabled && hasTelephony())
				{
					// Besides the flag, ringtones need telephony, the same rule
					// saveAudioAsRingtone applies.
					menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}

				if (notificationSoundEnabled)
				{
					menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}

				if (alarmSoundEnabled)
				{
					menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio111202_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Passes this activity and the literal "material" to the shared helper.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. If access is now granted and a request is
	 * pending, it moves on to the storage permission; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes fall through to the base class unchanged.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemPosition != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingItemPosition);
				}
			}
			else
			{
				// Clear pending request
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop send service actions. Previous and next control the service when it
	 * plays our playlist, and otherwise only move the local index and redraw. Shuffle toggles, and
	 * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Start the player with the current track
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays our current index, or 0 when there is no playlist.
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			else if (id == R.id.prev)
			{
				// isPlayingPlaylist implies a non-null audioService, so the action lookup is
				// guarded.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}

				else
				{
					if (playlist != null)
					{
						// Without a bound service on our playlist, only the highlighted index
						// moves, so the next play starts from there.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}

				else
				{
					if (playlist != null)
					{
						// MANUAL tells advance that the user pressed next.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				// Any stored mode other than SEQUENTIAL counts as shuffle, so the toggle turns it
				// off.
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// A missing playlist or repeat mode counts as OFF, so the first press turns on
				// ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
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
			}
		}
	}

	/**
	 * The context menu item id holds the list position of the selected track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the list position given in onCreateItemContextMenu; -1 means an item this
		// class did not add, so the base class handles it.
		int context = menuItem.getItemId();

		// The base class gets items it did not create.
		if (context == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		switch (groupId)
		{
		// Stores the item and shows the progress dialog; onPrepareDialog for that dialog sees
		// trackInfoItem and starts the lookup.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(context);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					else
					{
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			return true;

		// Each sound type takes the same chain: write-settings access first (on M and later), then
		// storage permission, then saveAudioAsRingtone.
		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled)
			{
				// On older releases canWriteSettings is always true, so the settings step is
				// skipped.
				if (canWriteSettings())
				{
					requestRingtonePermission(REQUEST_WRITE_RINGTONE_PERMISSION, context);
				}
				else
				{
					requestSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, context);
				}
			}
			return true;

		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationSoundEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, context);
				}
				else
				{
					requestSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION, context);
				}
			}
			return true;

		case MENU_GROUP_ALARM_SOUND:
			if (alarmSoundEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(REQUEST_WRITE_ALARM_SOUND_PERMISSION, context);
				}
				else
				{
					requestSettingsPermission(REQUEST_WRITE_ALARM_SOUND_PERMISSION, context);
				}
			}
			return true;

		// Shares the item's now-playing text; a bare playlist or item error shows a toast and
		// starts no activity.
		case MENU_GROUP_SHARE:
			if (shareEnabled)
			{
				Intent intent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(context);
					if (audioItem != null)
					{
						String nowPlaying = buildNowPlayingText(audioItem);

						// Use the station name if there is nothing else
						if (nowPlaying.length() == 0)
						{
							// An item with neither title nor uri is shared as "listening to" plus
							// the app name.
							nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			return true;

		// Downloads a remote file and plays it when done. A PendingIntent wraps the play intent
		// for the cache service to fire; live streams and non-downloadable items are skipped.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(context);

				// Download remote tracks only
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// A new request code per call matters: with flags 0, getService returns an
					// existing PendingIntent with its old extras when action, component and code
					// match, so a reused code would replay an earlier track index.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String playlistItemTitle = audioItem.title;

					// Built by hand because it may fire after this activity is gone; the playlist
					// id, manager preferences name and title let the service find the track
					// without us.
					Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", context);
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					// The reload PendingIntent lets the service reread Radio111202_playlist.json
					// if it no longer holds the playlist.
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111202_PlaylistManager.getPreferencesName());

					if (playlistItemTitle != null && !playlistItemTitle.isEmpty())
					{
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", playlistItemTitle);
					}

					// Lets the service reload the persisted playlist
					Intent loadPlaylistIntent = Radio111202_PlaylistManager.createLoadIntent(this, "Radio111202_playlist.json");
					playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

					// Start playing as soon as the file is ready
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					// Whether the cache service is bound or started with an intent, it receives
					// the same uri, autoplay flag and PendingIntent.
					if (autoplayIntent != null)
					{
						// A bound service takes the call directly; otherwise a DOWNLOAD intent
						// starts it with the same data.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
							intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}

					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;

		// Same download without autoplay, again only for remote, non-stream items.
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(context);

				// Download remote tracks only
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;

		// Cancelling needs the bound service; there is no intent fallback.
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(context);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;

		// Resume reuses play: playTrack restarts the service at this index.
		case MENU_GROUP_PLAY_TRACK:
		case MENU_GROUP_RESUME_TRACK:
			playTrack(context);

			getEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the service holds our playlist and this row is its current
		// track, so another screen's playback is left alone.
		case MENU_GROUP_PAUSE_TRACK:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(context))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		case MENU_GROUP_STOP_TRACK:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(context))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		// Resets the saved progress of the item to 0, stopping playback first if it is the current
		// track, then redraws the rows.
		case MENU_GROUP_RESET_TRACK:
			if (audioService != null && playlist != null)
			{
				boolean updated = false;

				// Stop the player first if the selected item is the one playing
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(context))
				{
					// Autostart is turned off before stopping so the service does not begin again
					// by itself.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();

					if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(context), 0);
					}
					updated = true;
				}
				else if (cacheService != null)
				{
					// Only the stored progress is reset for a track that is not playing; without a
					// cache service nothing changes and no redraw happens.
					cacheService.setProgress2(playlist.getUri(context), 0);
					updated = true;
				}

				if (updated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		// Removes the cached download, through the bound service or a DELETE intent.
		case MENU_GROUP_DELETE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(context);

				// Delete download from download cache
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;

		default:
			// Handle any other selections
			return super.onContextItemSelected(menuItem);
		}
	}

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds controls and list, restores dialog and title state, decides autoplay, and starts
		// a load or builds the playlist in place. Binding and receivers wait for onStart.
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111202_activity_title);

		// Load the controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub's layout is swapped for radio_controls before inflating; a missing stub leaves
		// no controls and the button lookups below come back null.
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep its own id instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);

			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Looked up after inflation because the buttons live in the inflated controls.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: later code calls recyclerView without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's size, which lets RecyclerView skip relayout of the list
		// itself on item changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled once; -1 is the unset value given in the field.
		if (stationId == -1)
		{
			stationId = AppInfo.getAccentColor(this);
		}

		boolean fromNotification = false;
		boolean trackInfoPending = false;

		// Restore the last instance state
		if (savedInstanceState != null)
		{
			// trackInfoPending marks a dialog showing or a lookup in progress at save time; it
			// shortens the load's max age below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Restore the audio item whose info was being fetched, if there is one
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means the progress dialog was up, and the framework restores it; its
			// onPrepareDialog restarts the lookup from this item.
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status panel title
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restores an animation owed to a menu item that did not exist yet.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 means the launch asked for no particular track.
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay only on a fresh start that didn't come from the notification
		shouldAutoPlay = savedInstanceState == null && !fromNotification;
		// A recreated activity or a launch from the notification must not restart playback, so the
		// requested track is dropped too.
		if (!shouldAutoPlay)
		{
			pendingTrackIndex = -1;
		}

		// The manager is already busy, so no second load is started; its broadcast will arrive
		// once onStart has registered the receiver.
		if (Radio111202_PlaylistManager.isLoading(this))
		{
			// On a fresh create, the flags are computed here; after recreation they come from the
			// saved state.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111202_track_types, R.array.Radio111202_track_files);
			}

			// An expansion in progress shows the refresh animation, which is owed until the menu
			// exists.
			if (Radio111202_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Expandable playlists go through the manager (24 hours, 86400000 ms, as max age, or 0
			// while a track-info dialog is pending); others are built directly from the resource
			// arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111202_track_types, R.array.Radio111202_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The load answers asynchronously; refreshAdapter runs when PLAYLIST_LOADED
				// arrives.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}

			else
			{
				// The in-place playlist uses the same folder, modes and id as expandPlaylist, so
				// isSamePlaylist matches it with a service playlist from before.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio111202/radio_playlist_482854_504518_111202";

				Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Radio111202_track_files, R.array.Radio111202_track_titles, R.array.Radio111202_track_descriptions, R.array.Radio111202_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistShuffleMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				// Built synchronously, so the adapter is created now; with the service not yet
				// bound, autoplay waits for onServiceConnected.
				playlist = trackExpander.build();
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream on this screen even when nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is stored in initialRotationValue.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			initialRotationValue = display.getRotation();
		}

		// -1 takes the toolbar theme color until onToolbarSwatchReady supplies one.
		applyColors(-1);
	}

	/**
	 * Managed dialogs: this builds each one the first time its id is shown, or after removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		// The info view is inflated per dialog and kept in trackInfoView so onPrepareDialog can
		// fill it and onSaveInstanceState can read its scroll.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Clearing the flag means the dialog is not recreated after rotation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

			return builder.create();

		// Indeterminate because the lookup reports no progress.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancel stops the lookup and clears its item so it is not restored. removeDialog
			// discards the dialog, so the next request builds a fresh one. After a callback has
			// cleared the task, cancel does nothing.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the task
						if (trackInfoTask != null)
						{
							// cancel(true) may interrupt the task's thread.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Adds share as a pinned action or removes it, and keeps refresh only when the playlist is
	 * expandable.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Remove the share menu if we've chosen not to use it
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Now that the refresh item exists, an animation requested earlier is started on it.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// refreshAnimating is set when expandPlaylist ran before the menu existed, as it does
			// from onCreate.
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup, stops the blink timer and drops the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancelling keeps a late callback from showing a dialog on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Unhandled items go to the base class; the result is true when either side handled one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId())
		{
		// Always shows the no-current-track toast.
		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;

		case R.id.repeat_mode_off:
			// Repeat choices need a playlist; the shuffle choices below do not, since
			// setShuffleMode persists the mode regardless.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;

		// Builds share text from what plays or is selected; the station name is the last fallback.
		case R.id.share:
		{
			String nowPlaying = "";

			// The service's text is used whenever it has a current track, even if it plays another
			// playlist.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String trackTitle = audioService.getNowPlayingText();

				// The service's no-track placeholder is not shared as a title.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}

				AudioItem streamItem = audioService.getCurrentItem();
				// The current item's uri is appended when it is meant to be shared, after a space
				// if text came first.
				if (streamItem != null && streamItem.hasShareableUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += streamItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service track, the playlist's current item is described with
				// buildNowPlayingText.
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			// Use the station name if there is nothing else
			if (nowPlaying.length() == 0)
			{
				// Reached when both sources gave nothing.
				nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);

			handled = true;
			break;
		}

		// Rebuilds the playlist from resources on demand.
		case R.id.refresh:
			// Saving the first visible row first lets refreshAdapter scroll back there when the
			// expanded playlist arrives.
			savePlaybackState();

			// Expand and reload the playlist
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(menuItem))
			{
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Called after super.onPause; this state is read by refreshAdapter on the next build.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the track fields, or for the progress dialog starts the matching
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// Each section's heading, separator line and text are shown together only when the value
		// is non-empty, and hidden otherwise.
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textTitleView != null)
				{
					// An empty title falls back to the no-title string.
					textTitleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				// Set the artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Empty artist, album and year are what the stream path sets, so streams show only
				// title, stats and description.
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (textArtistView != null)
					{
						textArtistView.setText(trackArtist);
						textArtistView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (textArtistView != null)
						textArtistView.setVisibility(View.GONE);
				}

				// Set the album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView textAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (textAlbumView != null)
					{
						textAlbumView.setText(trackAlbum);
						textAlbumView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (textAlbumView != null)
						textAlbumView.setVisibility(View.GONE);
				}

				// Set the year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView textYearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (textYearView != null)
					{
						textYearView.setText(trackYear);
						textYearView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (textYearView != null)
						textYearView.setVisibility(View.GONE);
				}

				// Set the shoutcast stats
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView textShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (textShoutcastView != null)
					{
						textShoutcastView.setText(trackShoutcast);
						textShoutcastView.setVisibility(View.VISIBLE);
					}
				}

				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (textShoutcastView != null)
						textShoutcastView.setVisibility(View.GONE);
				}

				// Set the description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView textDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (textDescriptionView != null)
					{
						// The scroll is restored only when a description is shown, since that is
						// the scrollable content.
						textDescriptionView.setText(trackDescription);
						textDescriptionView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog lays out its content;
							// before layout there is no content height to scroll into.
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}

				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (textDescriptionView != null)
						textDescriptionView.setVisibility(View.GONE);
				}
			}
			break;

		// Chooses the lookup by item type: live streams get a stats task unless their uri failed
		// before, assets are read from the APK, and other items are read remotely.
		case DIALOG_GETTING_TRACK_INFO:
		{
			// Captured as final so the anonymous listeners can use it after trackInfoItem is
			// cleared.
			final AudioItem audioItem = trackInfoItem;

			if (audioItem != null)
			{
				// Streams have no tags, only server stats.
				if (audioItem.type.isLiveStream())
				{
					// Skip the stats request for a stream whose stats page failed before
					if (isNewHtml(audioItem.uri))
					{
						// trackInfoItem stays set so a rotation during the lookup restarts it.
						trackInfoItem = audioItem;
						StreamInfoTask.Listener streamInfoTaskProcessor = new StreamInfoTask.Listener()
						{
							@Override
							public void onResult(ShoutcastStats shoutcastStats)
							{
								if (shoutcastStats == null)
								{
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, shoutcastStats);
							}
							@Override public void onError(String url, int errorCode) {}
						};

						// Start a task to get the shoutcast stats of the remote stream
						StreamInfoTask streamInfoTask = new StreamInfoTask(new MetadataCallback(this, audioItem));
						// Kept so cancelling the progress dialog or onDestroy can cancel it.
						// MetadataCallback records a failing uri through onError.
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {audioItem.uri});
						return;
					}

					// A stream that failed before skips the network and shows the info dialog
					// without stats.
					showTrackInfo(audioItem, ShoutcastStats.empty());
					return;
				}

				// Not a stream - get the info from the file
				trackInfoItem = audioItem;
				TrackInfoCallback trackInfoTaskProcessor = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo trackInfo)
					{
						showTrackInfo(audioItem, null);
					}
				};

				// Asset tracks are read from the APK through a file descriptor.
				if (audioItem.isAsset())
				{
					// Read the info from the asset in the apk
					AssetInfoTask assetInfoTask = new AssetInfoTask(new TrackInfoLoadedCallback(this, audioItem));
					// Stored before execute so a cancel during startup finds the task.
					trackInfoTask = assetInfoTask;

					try
					{
						String assetPath = audioItem.uri;
						// The asset path is the playlist folder plus the uri: folder "F" and uri
						// "t.mp3" give "F/t.mp3". Without a playlist the built-in folder is used,
						// and an empty folder leaves the uri alone.
						String albumPath = playlist != null ? playlist.folder : "Radio111202/radio_playlist_482854_504518_111202";
						if (albumPath != null && !"".equals(albumPath))
						{
							assetPath = albumPath + "/" + assetPath;
						}

						// openFd throws when the asset is missing or stored compressed, which
						// leads to the catch below.
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					}

					catch (IOException e)
					{
						// The lookup is abandoned and its task and item cleared so nothing is
						// restored.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						// Removal is posted because this runs inside the prepare step of the very
						// dialog being shown; it takes effect after showDialog returns.
						if (handler != null)
						{
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
						}
						return;
					}
				}

				// Read the info from the remote file
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoLoadedCallback(this, audioItem));
				// Remote files are read over the network; the callback dismisses the progress
				// dialog and shows the info.
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] {audioItem.uri});
				return;
			}

			// With no item, the progress dialog has nothing to wait for and is removed after this
			// prepare step.
			if (handler != null)
			{
				handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues a ringtone save after the storage grant, using the position kept in
	 * pendingItemPosition.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_RINGTONE_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// A denied or empty result skips the save; the pending pair is cleared in every
				// case below.
				saveAudioAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_WRITE_NOTIFICATION_SOUND_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				saveAudioAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_WRITE_ALARM_SOUND_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				saveAudioAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		// Request codes other than 1 to 3 go to the base class, but the pending pair is still
		// cleared.
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear pending request
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is expanded again if the manager's last
	 * status was EXPANDED, or reloaded (24-hour max age) if it was SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Playlists built in place need no reload.
		if (playlistExpandable)
		{
			AdManager.resume();

			// See if we need to re-expand or reload the playlist
			PlaylistStatus processingStatus = Radio111202_PlaylistManager.getStatus(this);

			// The return skips the SAVED check, since expanding ends with its own save.
			if (processingStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			// Other statuses, such as loading in progress, start nothing.
			if (processingStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back; the names must stay identical on both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save the audio item whose info is being fetched, if there is one
		if (trackInfoItem != null)
		{
			// Saved only during a lookup, so onCreate can tell a pending lookup from an idle
			// screen.
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// The failing stream uri is kept so a restored screen still skips its lookup.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll is read only while the dialog shows; otherwise the key is left out and
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track info
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service, registers the three receivers and refreshes the controls; onStop
	 * undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The playback mode is reread on every start.
		playerMode = PodcastPreferences.getPlaybackMode(this);

		// Bind to the audio service if not bound
		if (!serviceBound && !serviceBindRequested)
		{
			// Set before binding so a playTrack call before the connection arrives does not bind
			// again.
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type travel with the bind intent.
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created once per start; onStop unregisters it and nulls the field so
		// the next start registers a fresh one.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				// Player state, position, track, now-playing and error broadcasts all go to
				// AudioServiceReceiver.
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the player and controls
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist, stops background work, unbinds and unregisters, and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio111202_PlaylistManager.isLoading(this))
		{
			// An expandable playlist is saved on every stop, but not while isLoading reports the
			// manager at work.
			savePlaylist();
		}

		// Stop the cache sync task
		if (cacheTask != null)
		{
			// The reconciliation task must not run with the activity stopped.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service
		if (serviceBound || serviceBindRequested)
		{
			// bindService registers the connection at call time, so unbinding is needed even when
			// only a request was made and no connection came back.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress updater may be posted on either view, so both queues are cleared.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Both views are found again after restart; a null title view also makes updatePlaybackUi
		// fetch fresh text.
		trackTitleView = null;
		seekBar = null;

		// The refresh item is collapsed and the pending-animation flag cleared.
		stopRefreshAnimation();
	}

	/**
	 * Called by the base activity once the toolbar colors are known.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		// -1 means no swatch; the controls keep their background.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}

		// A body text color of -1 falls back to the toolbar theme color in applyColors.
		applyColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The base activity calls this to install the layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ringtone set
			if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}

			// Error
			else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. Loaded and expanded playlists replace the
	 * local one, take the stored repeat and shuffle modes, and are passed to the
	 * service. A load that finds nothing triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Is the audio service playing our playlist?
				boolean updateAudioService = false;
				// This check must come before `playlist` is replaced, since it compares the
				// service's playlist with the old one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateAudioService = true;
				}

				// valueOf throws if the stored name is not a RepeatMode constant; only
				// setRepeatMode writes this key, using name().
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// The manager publishes its result as a static current playlist; a null result
				// changes nothing.
				Playlist newPlaylist = Radio111202_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The loaded playlist is a new instance, so hand it to the audio service
					syncServicePlaylist(playlist);

					refreshAdapter();

					// Writes the loaded playlist back through the manager, which also publishes it
					// as the manager's current playlist.
					savePlaylist();

					// The service then holds the very object this screen shows, so index changes
					// made by either side are seen by the other.
					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Blink the current time if our playlist is paused
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}

			else if ("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so it is rebuilt from resources and answered by
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}

			else if ("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Is the audio service playing our playlist?
				boolean updateAudioService = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateAudioService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist newPlaylist = Radio111202_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The expanded playlist is a new instance, so hand it to the audio service
					syncServicePlaylist(playlist);

					refreshAdapter();

					if (updateAudioService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The animation stops even when the expansion yielded no playlist.
				stopRefreshAnimation();
			}

			else if ("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status must be a PlaylistStatus constant name; only an expansion error
					// stops the animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					if (playlistStatus == PlaylistStatus.ERROR_EXPANDING)
					{
						stopRefreshAnimation();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reflects the audio service's broadcasts in the title, time, buttons and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String status;

			// Only handle broadcasts for our playlist
			if (!isPlayingPlaylist())
			{
				// Broadcasts about another playlist would move this screen's controls, so they are
				// dropped.
				return;
			}

			// Each state sets buttons, blinking and progress, and afterwards all rows are redrawn
			// to show the new status.
			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
			{
				status = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);

				// valueOf(null) throws, so STATE broadcasts must carry the extra.
				switch (AudioService.PlaybackState.valueOf(status))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Preparing already shows pause and zero progress before audio starts.
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				case Stopped:
					// When stopped, the title is cleared unless it already shows the no-track
					// placeholder.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// Clear the status unless it already says there is no track
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					// updatePlaybackUi restarts the one-second progress chain and refreshes the
					// time.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// Paused shows play and blinks the time until another state stops it.
					startBlinking();
					break;

				default:
					break;
				}

				// recyclerView is not null-checked; it is set in onCreate before any receiver
				// exists.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0, which shows 0:00.
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					int progress = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			}

			else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Don't show blank now-playing text
				String nowPlaying = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					// Empty text becomes the no-track placeholder rather than a blank title.
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// If the player is stopped, keep the text blank if the status panel shows something informative
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						// When stopped and the title shows anything other than the placeholder,
						// such as an error message, the title is set to an empty string instead of
						// the new text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			}

			else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a missing message leaves it unchanged.
				status = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (status != null)
				{
					setTrackTitle(status);
				}
			}
		}
	}

	/**
	 * Background pass that makes cache records match the files on disk and the player state, and
	 * redraws the list if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The owning activity, read from the worker thread; it must be set before execute.
		 */
		Radio111202 radio;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Records are compared per playlist item by uri; untracked items are skipped.
			Playlist currentPlaylist = radio.playlist;
			boolean refreshAdapter = false;

			if (currentPlaylist != null && radio.cacheService != null)
			{
				// Both checks are taken once per pass, not per item.
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				// With a service, player state can be compared too; the branch without one does
				// only the file checks.
				if (radio.audioService != null)
				{
					boolean playerIsPlayingOurPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

					// If we're not playing our playlist, use an item that matches nothing
					AudioItem playItem = playerIsPlayingOurPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = radio.playlist.size(); i < n; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = radio.playlist.getItem(i);

						if (audioItem != null)
						{
							String audioFilename = audioItem.uri;
							boolean areTracksTheSame = audioItem.isSameAs(playItem);

							// Only items the cache already tracks have records to correct.
							if (radio.cacheService.isTracked(audioFilename))
							{
								CacheItem cacheItem = radio.cacheService.getCacheItem(audioFilename);

								// Check that a downloaded file still exists
								if (cacheItem.downloaded)
								{
									// A record marked downloaded whose file is gone, or whose
									// storage is unavailable, loses the mark.
									if (!(storageAvailable && radio.cachedFileExists(cacheItem.fileName)))
									{
										radio.cacheService.setDownloaded(audioFilename, false);
										refreshAdapter = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the mark gets the mark if the
									// file exists, and falls back to NONE if it does not.
									if (storageAvailable && radio.cachedFileExists(cacheItem.fileName))
									{
										radio.cacheService.setDownloaded(audioFilename, true);
									}
									else
									{
										radio.cacheService.setStatus(audioFilename, CacheItem.CacheState.NONE);
									}

									refreshAdapter = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Restart queued downloads when downloading is allowed
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Queued downloads restart when the network allows, for
									// remote, non-stream items only.
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										radio.cacheService.downloadFile(audioItem.uri);
									}
								}

								// Items that are not the current track can't be playing
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playerIsPlayingOurPlaylist || !areTracksTheSame))
								{
									// A record saying PLAYING or STREAMING for an item the player
									// is not on is set to STOPPED.
									radio.cacheService.setStatus(audioFilename, CacheItem.CacheState.STOPPED);
									refreshAdapter = true;
								}
							}

							// Sync the current track with the player state
							if (playerIsPlayingOurPlaylist && areTracksTheSame)
							{
								CacheItem.CacheState newCacheState;

								// The current track takes STREAMING or PLAYING while playing and
								// PAUSED while paused.
								if (radio.audioService.isPlaying())
								{
									newCacheState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (radio.audioService.isPaused())
								{
									newCacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									// A stopped player leaves the current track's record as it is.
									continue;
								}

								radio.cacheService.setStatus(audioFilename, newCacheState);
								refreshAdapter = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run.
					for (int i = 0, n = radio.playlist.size(); i < n; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = radio.playlist.getItem(i);

						if (audioItem != null)
						{
							String audioFilename = audioItem.uri;

							if (radio.cacheService.isTracked(audioFilename))
							{
								CacheItem cacheItem = radio.cacheService.getCacheItem(audioFilename);

								// Check that a downloaded file still exists
								if (cacheItem.downloaded)
								{
									if (storageAvailable && radio.cachedFileExists(cacheItem.fileName))
									{
										// A file that is still present needs no change and does
										// not cause a redraw.
										continue;
									}

									radio.cacheService.setDownloaded(audioFilename, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										// Only DOWNLOADED records need a file check here.
										continue;
									}

									if (storageAvailable && radio.cachedFileExists(cacheItem.fileName))
									{
										radio.cacheService.setDownloaded(audioFilename, true);
									}
									else
									{
										radio.cacheService.setStatus(audioFilename, CacheItem.CacheState.NONE);
									}
								}

								// Reached only after a record was changed.
								refreshAdapter = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService cacheService = radio.cacheService;
			}

			// The flag is passed to onPostExecute as the task's result.
			return new Boolean(refreshAdapter);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object refreshAdapter)
		{
			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && ((Boolean) refreshAdapter).booleanValue() && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves the current playlist to Radio111202_playlist.json through the manager; the manager
	 * answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111202.PlaylistManager.action.SAVE", null, this, Radio111202_PlaylistManager.class);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111202_playlist.json");

		// Save the playlist to its persisted location
		Radio111202_PlaylistManager.setCurrentPlaylist(playlist);
		// setCurrentPlaylist runs before the service starts, so the service finds this playlist
		// when it saves.
		startService(intent);
	}

	/**
	 * The test most UI updates and the service receiver depend on: true only when the bound
	 * service holds a playlist with our identity.
	 */
	private boolean isPlayingPlaylist()
	{
		// Make sure the player service's playlist is ours
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier releases grant WRITE_SETTINGS at
	 * install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A device with PHONE_TYPE_NONE, such as a tablet without a modem, counts as having no
	 * telephony. A missing TelephonyManager counts as having it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item, which shows its progress view. Without the item, refreshAnimating
	 * stays true so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}

		// Start the animation later if the menu item isn't ready yet
		refreshAnimating = (refreshItem == null);
	}

	/**
	 * Safe to call at any time; the flag is always cleared so the animation is not restored.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's preferences; refreshAdapter reads the row back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Save the first visible item on the list
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so position 0 is stored.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			// getPreferences is private to this activity class, unlike getPlayerPrefs.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// Stored as the enum name; the current index is -1 when nothing is
						// selected.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat settings apart from this activity's
	 * own preferences.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolution order: the stored preference, then our playlist's mode, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode()
	{
		// valueOf throws for a stored name that is not a ShuffleMode constant; setShuffleMode
		// writes it with name().
		String storedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		// With no stored mode, the playlist's value is returned as it is, even when null.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Creates the adapter once, with this activity as all three listeners, and later only swaps
	 * the playlist. It then restores the scroll and starts a pending or autoplay track if
	 * possible.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created on the first call and reused after that.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111202));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list scroll position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// The saved row is restored on every call; with no saved value the list goes to the top.
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Starting playback waits for both the playlist and the service; onServiceConnected covers
		// the case where the service comes second.
		if (playlist != null && audioService != null)
		{
			// A launch-requested track plays only if the service is stopped, or paused on another
			// playlist; the request is dropped either way.
			if (pendingTrackIndex >= 0)
			{
				boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !playingSelectedPlaylist))
				{
					// For example, a service paused on our playlist keeps its track and this
					// request is ignored.
					playTrack(pendingTrackIndex);
				}

				pendingTrackIndex = -1;
			}
			else
			{
				// Returning early leaves shouldAutoPlay false, so nothing below changes.
				if (!shouldAutoPlay)
				{
					return;
				}

				boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Play if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !playingSelectedPlaylist))
				{
					playTrack(0);
				}
			}

			// Cleared so a later refresh, such as after a reload, does not start playback again.
			shouldAutoPlay = false;
		}
	}

	/**
	 * Syncs title, time and buttons with the service, but only while it plays our playlist.
	 */
	private void updatePlaybackUi()
	{
		// isPlayingPlaylist already checks audioService; with a foreign playlist the controls keep
		// their current state.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is taken from the service only when the view field is null, which
				// playTrack and onStop arrange.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int time = audioService.getPosition();
				String text = "0:00";

				if (time != -1)
				{
					text = TimeFormatter.format(time);
				}
				setTimeText(text);

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing before posting keeps one update chain; otherwise each call
						// would add a runnable and the time would update several times a second.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// The buttons follow the service even when it has no current track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Stream stats listener for StreamInfoTask; it holds the activity and track and forwards
	 * results to showTrackInfo.
	 */
	static final class MetadataCallback implements StreamInfoTask.Listener {
		final Radio111202 owner;
		final AudioItem track;

		MetadataCallback(Radio111202 owner, AudioItem track) {
			this.owner = owner;
			this.track = track;
		}

		@Override
		public final void onResult(ShoutcastStats info) {
			// showTrackInfo posts to the handler, so this may be called on any thread.
			owner.showTrackInfo(track, info);
		}

		@Override
		public final void onError(String htmlString, int responseCode) {
			// For the codes -1 and -3, the url is recorded in lastBadHtml, so the next info
			// request for that stream skips the lookup. Other codes record nothing.
			switch (responseCode) {
			case -3:
			case -1:
				owner.lastBadHtml = htmlString;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the info dialog with only the track's title and description; it touches dialogs, so it
	 * must run on the UI thread.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Radio111202 owner;
		final AudioItem track;

		ShowTrackInfoRunnable(Radio111202 owner, AudioItem track) {
			this.owner = owner;
			this.track = track;
		}

		@Override
		public final void run() {
			// 3 and 2 are DIALOG_GETTING_TRACK_INFO and DIALOG_TRACK_INFO.
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.prepareTrackInfoDialog();
			owner.trackTitle = track.title;
			// The chained assignment gives all four fields the same empty string, so
			// onPrepareDialog hides those sections.
			owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackShoutcast = "";
			owner.trackDescription = track.description;
			owner.prepareTrackInfoDialog();
			owner.showingTrackInfo = true;
			owner.showDialog(2);		
		}
	}

	/**
	 * Tag lookup listener for the asset and remote tasks; it swaps the progress dialog for the
	 * info dialog with the tags read.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		final Radio111202 owner;
		final AudioItem track;

		TrackInfoLoadedCallback(Radio111202 owner, AudioItem track) {
			this.owner = owner;
			this.track = track;
		}

		@Override
		public final void onTrackInfo(TrackInfo mdv) {
			// Removing dialog 3 and clearing the task first means a late cancel of the progress
			// dialog does nothing.
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.trackTitle = track.title;
			// A null result, such as unreadable tags, shows only title and description.
			if (mdv != null) {
				owner.trackArtist = mdv.artist;
				owner.trackAlbum = mdv.album;
				owner.trackYear = mdv.year;
			} else
				owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
			owner.trackShoutcast = "";
			owner.trackDescription = track.description;
			owner.prepareTrackInfoDialog();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}
}

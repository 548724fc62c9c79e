/*
 * Shows a radio playlist and drives a separately running audio service that does the actual
 * playback. Control clicks and context-menu picks become service intents, and in-process
 * broadcasts from the service bring state, position and now-playing text back into the control bar
 * and the list. The playlist comes from a playlist-manager service that loads or expands it in the
 * background and broadcasts the result. The receiver then adopts that playlist, syncs it into the
 * audio service and redraws the list. Track details go through two managed dialogs, a progress
 * dialog that starts a background lookup and an info dialog it fills. onStart binds to the service
 * and registers the receivers, and onStop undoes both.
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
 * Serves as the click listener for the playback controls and as the row-click and row-context-menu
 * listener that PlaylistAdapter is built with in refreshList.
 */
public class Radio111170 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle, restored in onCreate, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed once,
	 * either by onServiceConnected or by refreshList, and then cleared.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Each of these three flags gates two things: adding its context-menu entry and acting on that
	 * entry in onContextItemSelected. The two sides must stay in step.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	/**
	 * shareAllowed gates the Share row action. shareVisible decides whether the toolbar share item
	 * stays in the options menu.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Set when a refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it survives configuration changes through the bundle.
	 */
	private boolean refreshInProgress;
	/**
	 * Keeps the refresh item in the options menu. It is set only for playlists the manager can
	 * expand.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the track resources describe a playlist that must be expanded by the manager
	 * service, rather than built directly in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * The refresh item found in onCreateOptionsMenu, or null when that item was removed or the
	 * menu is not yet built.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Asks the playlist-manager service to load the saved playlist file, passing maxAgeMillis
	 * through as its max-age extra. The result comes back as a broadcast to
	 * PlaylistManagerReceiver. PLAYLIST_NOT_LOADED makes it fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.action.LOAD", null, this, Radio111170_PlaylistManager.class);
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111170_playlist.json");
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}
	/**
	 * One checker is shared by all instances. It decides whether the parent activity of the
	 * "material" kind is reachable for up-navigation.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	static private boolean initialLaunch = true;
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo, and the share fallbacks pass it
	 * to AppInfo.getAppName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * All three receivers are registered with this local manager, so they only see broadcasts sent
	 * inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set in onCreate. playTrack, the prev/next clicks and the receivers read its adapter without
	 * a null check, so they rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Second step of setting a ringtone-type sound: get external storage write permission, then
	 * call setRingtoneFromTrack. The request code and track index are stored first so the
	 * permission result, or a return from the write-settings screen, can resume with the same
	 * track. When the system wants a rationale, a confirm dialog asks first, and Cancel or
	 * back-out clears the pending pair.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// If the permission is already granted, the work runs at once below and no callback is
		// involved.
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode rather than the parameter,
								// because this runs later when the dialog button is pressed.
								// onRequestPermissionsResult then maps 1, 2 or 3 back to a sound
								// type.
								ActivityCompat.requestPermissions(Radio111170.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No rationale needed: the system dialog is requested directly, and its answer
				// arrives in onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
			switch(requestCode) {
				case 1:
					setRingtoneFromTrack(trackIndex, 1);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, 2);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, 4);
					break;
				default:
					break;
			}
			// Cleared after the direct path so that a later onActivityResult cannot replay this
			// request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Takes a sound type, not a request code: 1, 2 and 4 map to strings, and anything else throws
	 * IllegalArgumentException. For example, request code 3 must be turned into type 4 before it
	 * gets here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;
		switch(ringtoneType) {
			case 1:
				typeNameId = R.string.ringtone;
				break;
			case 2:
				typeNameId = R.string.notification_sound;
				break;
			case 4:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameId);
	}
	/**
	 * The track-info dialog fields are filled by scheduleTrackInfo or by a lookup callback, read
	 * by onPrepareDialog, and saved and restored across recreation. trackInfoScrollY is the
	 * dialog's scroll offset, with 0 meaning top.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. The Track info menu action sets it before showing the
	 * progress dialog, onPrepareDialog reads it to start the lookup, and it is parceled into the
	 * bundle so a recreated activity restarts the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task. Cancelling the progress dialog and onDestroy both cancel it and
	 * clear it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because lookup callbacks may touch it off the main thread. A stream URL equal to it
	 * skips the stats fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when html is non-null and differs from lastBadHtml. For example, with lastBadHtml null
	 * and a uri of "x" it gives true, while a null uri gives false, and onPrepareDialog then shows
	 * the item without stats.
	 */
	private boolean hasNewHtml(final String html) {
		return html != null && ! html.equals(lastBadHtml);
	}
	// The track info callbacks clear the pending lookup, reset the scroll and drop the old dialog.
	void resetTrackInfo() { trackInfoTask = null; pendingTrackInfoItem = null; }
	void refreshTrackInfo() { trackInfoScrollY = 0; }
	void clearTrackInfoDialog() { removeDialog(DIALOG_TRACK_INFO); }

	/**
	 * Clears the pending lookup at once, possibly off the main thread, then posts the dialog swap
	 * to the main-thread handler. The progress dialog is removed and the info dialog shown with
	 * the stream stats. Streams have no tags, so artist, album and year are blanked.
	 */
	void scheduleTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					// The comparison with ShoutcastStats.empty() is by reference, so only that
					// exact object counts as "no stats".
					if(stats != null && stats != ShoutcastStats.empty()) {
						String newLine = System.getProperty("line.separator");
						// The title gets the current song only when the stats carry one. For
						// example, item "Station" and song "Hit" give "Station", two line
						// separators, then "Hit".
						trackInfoTitle = (stats.getSongTitle().length() > 0 ? item.title + newLine + newLine + stats.getSongTitle() : item.title);
						// Any non-zero status counts as online.
						String statusOnline = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = statusOnline + newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine + getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine + getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Marks the dialog as showing so that onPrepareDialog fills it and
					// onSaveInstanceState records it.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Both buttons share one listener, so the listener must switch on the button id. Back press or
	 * an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the text of
	 * the one already on screen.
	 */
	private Toast toast = null;
	/**
	 * Managed-dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 0x0002;
	private static final int DIALOG_PROGRESS = 0x0003;
	/**
	 * Player type sent to the audio service with every playlist handoff and play intent from this
	 * screen.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Replaced by applyToolbarTheme, which onCreate calls, before any control is tinted.
	 */
	private int primaryToolbarColor = -536870913, secondaryToolbarColor = -536870913;

	/**
	 * serviceBindRequested is set before bindService returns a connection. This keeps onStart and
	 * playTrack from binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	/**
	 * On connect it stores the service, refreshes the controls, and resumes the pause blink. It
	 * then reconciles playlists: an empty service gets ours, and a service already on the same
	 * playlist lends us its instance, so the index and state are shared. A service playing another
	 * playlist is left alone. Finally it runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service already paused on this playlist resumes the blinking elapsed time.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startProgressBlink();
			}
			if(playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A null or empty service playlist is replaced without auto-start, so binding
				// alone does not start audio.
				if(currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
				}
				else if(playlist.isSamePlaylist(currentPlaylist)) {
					// The service's instance replaces ours and is pushed into the adapter, so the
					// list highlights the track the service really plays.
					playlist = currentPlaylist;
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// An explicit track from the launch intent takes priority over generic auto-play.
				// Both flags are cleared so auto-play happens only once.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if(autoPlayOnStart) {
					// && binds tighter than ||, so this reads: stopped, or paused on a different
					// playlist. When paused on this same playlist, the track is not restarted.
					if(audioService.isStopped() || audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// onStop uses only this flag and serviceBindRequested to decide whether to unbind.
			serviceBound = false;
		}
	};
	/**
	 * On connect it keeps the cache service and calls changeFile with the shared cache name, then
	 * loadIfNotMissing with this screen's cache file, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111170_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			serviceStateCallback = null;
		}
	};
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	/**
	 * Null until the manager broadcasts a loaded or expanded playlist, unless onCreate built a
	 * fixed playlist from resources. onServiceConnected may swap in the service's own instance.
	 */
	private Playlist playlist;
	private CacheBinding serviceStateCallback;
	/**
	 * Toggled by each blink tick. It starts false, so the first tick hides the elapsed time.
	 */
	private boolean progressVisible = false;
	// Blinks the elapsed time while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				int visibility = View.INVISIBLE;
				if(progressVisible) {
					visibility = View.VISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				progressVisible = ! progressVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second while it is playing. It reschedules itself on the
	 * seek bar when there is one, otherwise on the time view. When playback is no longer playing
	 * it stops rescheduling, so refreshPlaybackUi or a Playing broadcast has to start it again. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(Radio111170.this.progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio111170.this.progressRunnable, 1000);
					}
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Track index from the launch intent to play once the service and playlist are both ready. -1
	 * means none.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Stores the first fully visible row, the player state name and the current index in this
	 * activity's private preferences. commit writes synchronously. Nothing is saved before
	 * layoutManager exists. When no row is fully visible the result is -1, which is stored as 0.
	 * refreshList reads the row back to restore the scroll.
	 */
	private void savePlaybackState() {
		int listIndex = 0;
		if(layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(PREFS_LIST_INDEX, listIndex);
					if(playlist != null) {
						editor.putString(PREFS_PLAYBACK_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Background pass that reconciles every playlist entry's cache record with the files on disk
	 * and with what the audio service is doing. The activity field must be set before execute. The
	 * pass returns a Boolean saying whether any record changed, and onPostExecute then redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio111170 activity;
		@Override
		protected final Object doInBackground(final Object [] args) {
			boolean updated = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				// Cache and download availability are read once per pass, not once per item.
				boolean cacheEnabled = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				
				if(activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, comparing against AudioItem.empty()
					// means no entry counts as the current item.
					final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for(int i = 0; i < n && ! isCancelled(); ++ i) {
						final AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if(cacheItem.downloaded) {
									// The downloaded flag is dropped when caching is off, the
									// record has no file name, or the named file no longer exists.
									if(! cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || ! new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(! cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || ! new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setDownloaded(url, true);
									}
									updated = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when downloads are
								// allowed, the item is downloadable, and it is not a live stream.
								if(downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if(item.isDownloadable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! isCurrentPlaylist || ! isCurrentItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current entry mirrors the service: STREAMING or PLAYING while it
							// plays, PAUSED while it is paused. This step also runs for entries
							// the cache was not tracking.
							if(isCurrentPlaylist && isCurrentItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} 
				else { 
					// With no audio service bound, only the downloaded flags are reconciled. No
					// download is started and no playback state is touched.
					int n = activity.playlist.size();
					for(int i = 0; i < n && ! isCancelled(); ++ i) {
						final AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							final boolean isTracked = activity.audioCacheService.isTracked(url);
							if(isTracked) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if(cacheItem.downloaded) {
									if(! cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || ! new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(! cacheEnabled || activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || ! new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setDownloaded(url, true);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(updated);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(final Object result) {
			Boolean didUpdate = (Boolean)result;
			// Skips the redraw for a cancelled pass, as onStop cancels it, so the adapter is not
			// touched after the screen stops.
			if(! isCancelled() && didUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	private CacheSyncTask cacheSyncTask;
	private static final String EVENT_NAME = "Radio_event";
	/**
	 * Gives "radio_event", the lowercase form of EVENT_NAME.
	 */
	private static String getEventName() {
		return EVENT_NAME.toLowerCase();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111170_activity_title);
	}
	/**
	 * E.g. title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". A stream
	 * URL is appended after a space. With no title, the URL is used. With neither, it gives "".
	 */
	private String formatNowPlaying(AudioItem item) {
		String result = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validAlbum = album != null && album.length() > 0;
				boolean validYear = year != null && year.length() > 0;
				// Two more cases: artist "A" and year "1999" give "Song (A, 1999)", and with none
				// of the three the bare title is used.
				if(validArtist || validAlbum || validYear) { 
					result = title + " (";
					if(validArtist) {
						result += artist;
						if(validAlbum) {
							result += ", " + album;
						}
						if(validYear) {
							result += ", " + year;
						}
					}
					else if(validAlbum) {
						result += album;
						if(validYear) {
							result += ", " + year;
						}
					}
					else if(validYear) {
						result += year;
					}
					result += ")";
				}
				else {
					result = title;
				}
				if(item.hasShareableUri()) {
					if(result.length() > 0) result += " ";
					result += item.uri;
				}
			}
			else {
				String fileName = item.uri;
				if(fileName != null && fileName.length() > 0) {
					result = item.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format. An empty result stays empty,
		// so callers can substitute the app name.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}
	/**
	 * Keys in this activity's private preferences, written by savePlaybackState and read by
	 * refreshList.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYBACK_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	/**
	 * Checks only that the service holds this same playlist, not that it is playing. A stopped or
	 * paused service on this playlist also returns true.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
	 * preferences used for list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", 0);
	}
	/**
	 * Gives the stored mode, or OFF when none is stored. An unknown stored name makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String storedMode = getAudioPreferences().getString(PREFS_REPEAT_MODE, null);
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}
	/**
	 * Fallback order: stored preference, then this playlist's mode, then the service's, then
	 * SEQUENTIAL. The literal key matches PREFS_PLAYLIST_MODE, so setShuffleMode's writes are read
	 * back here.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	/**
	 * Hands a new playlist to the service while keeping its place. When the service plays an
	 * unrelated playlist, the method returns and the service is left untouched. Otherwise it keeps
	 * the service's index, or finds the service's current item in the new list by identity and
	 * then by URI. For example, if the item moved from index 3 to index 5, the new list is set to
	 * 5. The service's player state is then copied over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Both callers assign the field before calling, so this compares the service's
				// playlist with the new one. Only a different object goes through the index
				// recovery.
				if(! servicePlaylist.equals((Object)playlist)) {
					if(! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Recovery is needed when the service has no index, or when its index no
					// longer points at the item it is actually playing.
					if(index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied whenever the service already had a playlist, so the list
				// shows the right play or pause marker.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached even when the service had no playlist, so the new list is always installed
			// here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
	 * service holds this playlist. The buttons are looked up lazily, so this works before or after
	 * onCreate has cached them.
	 */
	private void updatePlayPauseButtons(boolean updatePlaying) {
		boolean playing = updatePlaying && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Before API 23 there is no runtime write-settings grant, so the check is skipped.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	/**
	 * First step for ringtone-type sounds on API 23 and later: after confirmation, opens the
	 * system write-settings screen for this app. onActivityResult picks up REQUEST_WRITE_SETTINGS
	 * and continues with the storage step, using the pending pair stored here.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent modifySystemsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A package: URI with the app's package name opens this app's page rather
						// than the general list.
						modifySystemsIntent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
						startActivityForResult(modifySystemsIntent, REQUEST_WRITE_SETTINGS);
						break;
					// The default label sits above the negative case, so any button other than
					// positive clears the pending request.
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	/**
	 * Returns true when no telephony manager is available. Only a manager that reports
	 * PHONE_TYPE_NONE yields false.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * and a phone service for type 1. Each failure shows its own toast. On success the work goes
	 * to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if(! Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(! hasPhoneService() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * A backgroundColor of -1 means take the text color from the toolbar theme attribute. If that
	 * attribute is missing, the previous primary color stays. The secondary color is derived from
	 * the primary one through the theme, and the primary color then tints play, pause, stop, the
	 * title and the elapsed time.
	 */
	private void applyToolbarTheme(int backgroundColor) {
		if(backgroundColor == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(attr != 0) {
				backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				primaryToolbarColor = backgroundColor;
			}
		}
		else {
			primaryToolbarColor = backgroundColor;
		}
		// The secondary color falls back to the primary one when the toolbar theme attribute is
		// absent.
		secondaryToolbarColor = primaryToolbarColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(attr != 0) {
			secondaryToolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryToolbarColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(primaryToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(primaryToolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(primaryToolbarColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(primaryToolbarColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(primaryToolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, int textColor) {
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Context-menu group ids act as the action code, while the item id carries the row position.
	 * onCreateItemContextMenu and onContextItemSelected both depend on that split.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_WIFI = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_CANCEL_STREAM = 18;
	private static final int CONTEXT_MENU_REMOVE = 19;
	/**
	 * Registered in onStart for the ringtone-set and ringtone-error actions, and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(! "com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions are dropped before playTrack, which would otherwise set an invalid
		// current index.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasPhoneService()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundAllowed) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public void onClick(final View view) {
		if(view != null) {
			int id = view.getId();
			Intent intent = null;
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					// The intent uses the service's own action and class, so the same instance
					// that is bound receives the command.
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(id == R.id.prev) {
				if(isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else {
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode nextMode;
				String message;
				// Reads getPlaylistMode, which prefers the stored preference over the playlist
				// field.
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					nextMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					nextMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(nextMode, message);
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode nextMode;
				String message;
				// With no playlist the cycle starts from OFF, so the first tap turns repeat to
				// ONE_TRACK.
				switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						nextMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(nextMode, message);
						break;
					case ONE_TRACK:
						nextMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(nextMode, message);
						break;
					case ALL_TRACKS:
						nextMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(nextMode, message);
						break;
					default:
						break;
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
	 * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(final String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int menuIndex = item.getItemId();
		if(menuIndex != -1) {
			switch(item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE:
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							requestStoragePermissionAndSet(1, menuIndex);
						}
						else {
							requestWriteSettingsPermission(1, menuIndex);
						}
						// When the gating flag is off, break leads to the final return true, so
						// the selection is still reported as consumed.
						return true;
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if(notificationSoundAllowed) {
						if(canWriteSettings()) {
							requestStoragePermissionAndSet(2, menuIndex);
						}
						else {
							requestWriteSettingsPermission(2, menuIndex);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if(alarmSoundAllowed) {
						if(canWriteSettings()) {
							requestStoragePermissionAndSet(3, menuIndex);
						}
						else {
							requestWriteSettingsPermission(3, menuIndex);
						}
						return true;
					}
					break;
				case CONTEXT_MENU_SHARE:
					if(shareAllowed) {
						Intent intent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(menuIndex);
							if(audioItem != null) {
								String message = formatNowPlaying(audioItem);
								if(message.length() == 0) {
									// Falls back to "listening to" with the app name when the
									// track yields no text.
									message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_TRACK_INFO: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(menuIndex);
						if(audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							// Showing the progress dialog triggers onPrepareDialog, which starts
							// the lookup for pendingTrackInfoItem.
							showDialog(DIALOG_PROGRESS);
						}
					}
					return true;
				} 
				default:
					switch(item.getGroupId()) {
						case CONTEXT_MENU_PLAY:
						case CONTEXT_MENU_PLAY_STREAM: {
							playTrack(menuIndex);
							getEventName();
							getActivityTitleForAnalytics();
						}
						return true;
						// Queues a download that starts playback when it finishes. The play
						// command for this track is wrapped in a PendingIntent and carries the
						// playlist id, the manager prefix, the title and a second PendingIntent
						// that reloads the playlist file. Two fresh request codes keep the two
						// PendingIntents from matching each other or older ones.
						case CONTEXT_MENU_PLAY_WIFI:
							if(playlist != null) {
								AudioItem audioItem = playlist.getItem(menuIndex);
								if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
									int requestCode = RequestCodes.next();
									Playlist currentPlaylist = playlist;
									String trackTitle = audioItem.title;
									Intent startServiceIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
									startServiceIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", menuIndex);
									startServiceIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
									if(currentPlaylist != null) {
										startServiceIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
									}
									startServiceIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111170_PlaylistManager.getPrefix());
									if(trackTitle != null && ! trackTitle.isEmpty()) {
										startServiceIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", trackTitle);
									}
									Intent reloadIntent = Radio111170_PlaylistManager.createLoadIntent(this, "Radio111170_playlist.json");
									startServiceIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
									PendingIntent startIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);
									if(startIntent != null) {
										// A bound cache service is called directly. Otherwise the
										// cache service is started with a download intent that
										// carries the same auto-play intent.
										if(audioCacheService != null) {
											audioCacheService.download(audioItem.uri, false, true, startIntent);
										}
										else {
											Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
											intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", startIntent);
											startService(intent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									}
									else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
							return true;
						// Downloads without auto-play, and only for downloadable, non-live items,
						// either directly or through a started cache service.
						case CONTEXT_MENU_DOWNLOAD:
							if(playlist != null) {
								AudioItem audioItem = playlist.getItem(menuIndex);
								if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
									if(audioCacheService != null) {
										audioCacheService.downloadFile(audioItem.uri);
									}
									else {
										Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
							return true;
						// Cancelling needs a bound cache service. There is no intent fallback
						// here.
						case CONTEXT_MENU_CANCEL:
							if(playlist != null && audioCacheService != null) {
								AudioItem audioItem = playlist.getItem(menuIndex);
								if(audioItem != null) {
									audioCacheService.cancelDownload(audioItem.uri);
								}
							}
							return true;
						case CONTEXT_MENU_REMOVE:
							if(playlist != null) {
								AudioItem audioItem = playlist.getItem(menuIndex);
								if(audioItem != null) {
									if(audioCacheService != null) {
										audioCacheService.deleteCachedFile(audioItem.uri);
									}
									else {
										Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
										startService(intent);
									}
								}
							}
							return true;
						// Pause and Stop act only when the row is the current track of the
						// playlist the service holds. Any other row is ignored but still reported
						// as handled.
						case CONTEXT_MENU_PAUSE:
							if(audioService != null && playlist != null) {
								if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
									audioService.playerType = PLAYER_TYPE_RADIO;
									audioService.setAutoStart(false);
									Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(serviceIntent);
								}
							}
							return true;
						case CONTEXT_MENU_STOP:
							if(audioService != null && playlist != null) {
								if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
									audioService.playerType = PLAYER_TYPE_RADIO;
									audioService.setAutoStart(false);
									Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(serviceIntent);
								}
							}
							return true;
						// For the current row, playback is stopped directly and its cache progress
						// zeroed. For any other row, only the progress is zeroed, and only with a
						// bound cache service. The list is redrawn when something changed.
						case CONTEXT_MENU_CANCEL_STREAM:
							if(audioService != null && playlist != null) {
								boolean changedSomething = false;
								if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
									audioService.playerType = PLAYER_TYPE_RADIO;
									audioService.setAutoStart(false);
									audioService.stopPlayback();
									if(audioCacheService != null) {
										audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
									}
									changedSomething = true;
								}
								else {
									if(audioCacheService != null) {
										audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
										changedSomething = true;
									}
								}
								if(changedSomething) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if(adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							return true;
						default:
							return super.onContextItemSelected(item);
					}
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Created on the main thread with the activity, so runnables posted from lookup callbacks run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Creates the adapter on first use, with this activity as row-click and context-menu listener,
	 * or gives the existing adapter the new playlist. It then restores the saved scroll row. With
	 * a playlist and service both present it runs pending auto-play: the intent's track, or track
	 * 0. Either one plays only if the service is stopped or paused on another playlist.
	 */
	private void refreshList() {
		if(recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111170);
			recyclerView.setAdapter(adapter);
		}
		else {
			adapter = recyclerView.getAdapter();
			if(adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt(PREFS_LIST_INDEX, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && ! inSync) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayOnStart) {
				boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && ! inSync) {
					playTrack(0);
				}
			}
			else {
				// With nothing to auto-play, autoPlayOnStart is left untouched. It is cleared only
				// after one of the branches above ran.
				return;
			}
			autoPlayOnStart = false;
		}
	}
	/**
	 * Sets the playlist index first, so the list marks the row even when nothing plays. Playback
	 * starts only when the adapter has an item at that index and a service reference exists.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi fetch the new now-playing
			// text, as it only sets the title when this view is null.
			trackTitleView = null;
			if(! serviceBound) {
				serviceBindRequested = true;
				// When not yet bound, the play intent is reused to bind. onServiceConnected then
				// refreshes the controls, so this returns early.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	/**
	 * statusText is recorded even when the view cannot be found, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	private void startProgressBlink() {
		if(progressBlinker != null) {
			progressBlinker.start();
		}
	}
	private void stopProgressBlink() {
		// The time view is forced visible only when it is known. Otherwise the blink could stop on
		// a hidden frame.
		if(progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	/**
	 * Does nothing unless the service holds this playlist. The title is filled only when
	 * trackTitleView is null, which is the case after onStop or playTrack. The elapsed time is
	 * set, and the one-second poll is restarted while playing. removeCallbacks comes first so two
	 * polling loops never run at once.
	 */
	private void refreshPlaybackUi() {
		if(audioService != null && isPlayingCurrentPlaylist()) {
			if(audioService.hasCurrentTrack()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// setTimeText has just looked up currentTimeView, so this check sees the view when
				// the layout has one.
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * The playlist is not put in the intent. It is handed to the manager through its static setter
	 * before the save service starts, and the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.action.SAVE", null, this, Radio111170_PlaylistManager.class);
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111170_playlist.json");
		Radio111170_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Everything is ignored unless the service holds this playlist. Each state change updates
		 * the controls and then redraws the list, so row markers follow the service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(! isPlayingCurrentPlaylist()) {
				return;
			}
			if("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// A missing or unknown state extra makes valueOf throw.
				switch(AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the service's now-playing text and the pause button, stops
					// the blink and zeroes the progress.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopProgressBlink();
						// When the service stops, the title is blanked unless it already shows the
						// no_track text.
						if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing restarts the position poll through refreshPlaybackUi and stops the
					// pause blink.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startProgressBlink();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				// A service error message takes the title slot. A null message leaves the title
				// unchanged.
				String statusMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if(statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
		 * apply the stored modes, sync the service and redraw the list. NOT_LOADED falls back to
		 * expanding, and an ERROR with status ERROR_EXPANDING stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = false;
			if("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced, so this checks the service against the
				// previous playlist: an empty service, or one on the same playlist, gets the new
				// list.
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = true;
				}
				// A loaded playlist always gets the stored repeat mode and the activity's shuffle
				// mode, whatever the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio111170_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is written straight back to its file. The expanded case
					// below skips this, because expandPlaylist asks the manager to save after
					// expanding.
					savePlaylist();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					refreshPlaybackUi();
					// Resumes the pause blink when the service is paused on the newly adopted
					// playlist.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startProgressBlink();
					}
				}
			}
			else if("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio111170_PlaylistManager.getLoadedPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}
				stopRefreshAnimation();
			}
			else if(! "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if(status != null) {
					switch(PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * These keys are written by onSaveInstanceState and read back in onCreate, so both sides must
	 * use the same strings.
	 */
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_PENDING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_IS_REFRESHING = "StartProgressWhenActionReady";
	private static final String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackInfoItem != null) {
			outState.putParcelable(BUNDLE_PENDING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_IS_REFRESHING, refreshInProgress);
		outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading;
					View line;
					TextView text;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}
					else {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}
					else {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear == null || trackInfoYear.length() <= 0) {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}
					else {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}
					else {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if(heading != null) heading.setVisibility(View.GONE);
						if(line != null) line.setVisibility(View.GONE);
						if(text != null) text.setVisibility(View.GONE);
					}
					else {
						if(heading != null) heading.setVisibility(View.VISIBLE);
						if(line != null) line.setVisibility(View.VISIBLE);
						if(text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted because the restored text has not been laid
								// out yet when the dialog is prepared. It is restored only when a
								// description is present.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case DIALOG_PROGRESS: {
				// Live streams fetch stream stats unless their URL equals lastBadHtml, in which
				// case the item is shown without stats. Asset tracks read tags from the packaged
				// file, and other tracks from their remote URI. With no pending item, the progress
				// dialog is dismissed with an error toast.
				final AudioItem item = pendingTrackInfoItem;
				if(item != null) {
					if(item.type.isLiveStream()) {
						if(hasNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							StreamInfoTask.Listener statsCallback = new StreamInfoTask.Listener() {
								public void onError(String url, int errorCode) {}
								@Override
								public void onResult(ShoutcastStats stats) {
									scheduleTrackInfo(item, stats);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio111170$15(this, item));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {item.uri});
						}
						else {
							scheduleTrackInfo(item, ShoutcastStats.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						TrackInfoCallback callback = new Radio111170$16(this, item);
						TrackInfoCallback tagCallback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								final String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_PROGRESS);
											trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if(item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String subfolder = playlist != null ? playlist.folder : "Radio111170/radio_playlist_482854_504518_111170";
								// The asset path is the playlist folder plus the URL when the
								// folder is non-empty, e.g. folder "a" and URL "b.mp3" give
								// "a/b.mp3". While the playlist is still loading, the expander's
								// folder is used.
								String path = subfolder != null && ! "".equals(subfolder) ? subfolder + "/" + item.uri : item.uri;
								// openFd throws IOException for a missing asset. The catch then
								// clears the lookup and posts the dialog removal and a toast.
								assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_PROGRESS);
											Toast.makeText(Radio111170.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] {item.uri});
						}
					}
				}
				else {
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_PROGRESS);
								Toast.makeText(Radio111170.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			} 
			default:
				break;
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.share: {
				String nowPlaying = "";
				if(audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if(title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasShareableUri()) {
						if(nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
				if(nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// This item always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if(! handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio111170_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if(view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean trackInfoPending = false;
		if(savedInstanceState != null) {
			// A showing dialog or a pending lookup both count as track info in progress, which
			// changes the max age passed to loadPlaylist below.
			trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_PENDING_TRACK_INFO);
			if(pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean(BUNDLE_IS_REFRESHING);
			refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}
		boolean fromNotification = false;
		final Intent intent = getIntent();
		if(intent != null) {
			// The intent's track is honored only on a fresh start, so rotation does not play it
			// again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		// Launches from a notification never auto-play. The same goes for recreated instances.
		autoPlayOnStart = savedInstanceState == null && ! fromNotification;
		if(! Radio111170_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111170_track_types, R.array.Radio111170_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// For example, with no track info in progress it passes PERIOD_24HOURS (86,400,000
				// ms), and with a dialog being restored it passes 0.
				loadPlaylist(! showingTrackInfo && ! trackInfoPending ? PERIOD_24HOURS : 0L);
			}
			else {
				// Non-expandable playlists are built here from the resource arrays, with repeat
				// OFF and the class name as id, and shown at once without going through the
				// manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio111170/radio_playlist_482854_504518_111170";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio111170_track_files, R.array.Radio111170_track_titles, R.array.Radio111170_track_descriptions, R.array.Radio111170_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, its broadcast will supply the playlist. Only a fresh
			// start recomputes whether refresh is needed.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111170_track_types, R.array.Radio111170_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Radio111170_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take its tint from the toolbar theme until a swatch color
		// arrives.
		applyToolbarTheme(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case DIALOG_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return progressDialog;
			} 
			default:
				return super.onCreateDialog(id);
		}
	}
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Sets the mode on our playlist and on the service's, which may be the same object, then
	 * persists its name for getPlaylistMode and toasts any non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, final String message) {
		if(playlist != null) {
			playlist.shuffleMode = newShuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, newShuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * The service gets the mode through its setter and our playlist through its field. The name is
	 * persisted for getRepeatMode, which applies it to playlists loaded later.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, final String message) {
		if(audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREFS_REPEAT_MODE, newRepeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Looks the time view up lazily, so it works after onStop has cleared other cached views.
	 */
	private void setTimeText(final String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long PERIOD_24HOURS = 24L * 60L * 60L * 1000L;
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Hands the manager a playlist built from an expander with folder, source, modes and id set
	 * but no addTracks call. It then passes the resource array ids and the file name, with
	 * save-after-expanding on. The expanded result comes back as PLAYLIST_EXPANDED, which also
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111170_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio111170/radio_playlist_482854_504518_111170";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio111170_PlaylistManager.setLoadedPlaylist(expander.build());
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111170_track_files);
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111170_track_titles);
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111170_track_descriptions);
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111170_track_types);
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111170_playlist.json");
		serviceIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	// Starts the refresh indicator now, or remembers to start it once the menu item exists.
	private void startRefreshAnimation() {
		boolean startWhenReady;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}
		// Records only the deferred case. When the menu item existed, the spinner started now and
		// the flag is false.
		refreshInProgress = startWhenReady;
	}
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears the deferred flag even when no menu item exists, so a later onCreateOptionsMenu
		// does not restart the spinner.
		refreshInProgress = false;
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Menu ourMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, ourMenu);
		MenuItem item = null;
		if(shareVisible) {
			item = ourMenu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			ourMenu.removeItem(R.id.share);
		}
		if(refreshNeeded) {
			refreshMenuItem = ourMenu.findItem(R.id.refresh);
			if(refreshInProgress) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			ourMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, ourMenu, false);
	}
	/**
	 * Result code for the write-settings screen, kept apart from the permission request codes 1 to
	 * 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is reloaded into the same container used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio111170_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(PERIOD_24HOURS);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		if(! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvanix.washingtonusa.Radio111170.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Skips saving while the manager is loading or expanding.
		if(playlistExpandable && ! Radio111170_PlaylistManager.isLoading(this)) {
			savePlaylist();
		}
		// A running cache pass is cancelled so its onPostExecute skips the list redraw.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was only requested too, since bindService registered the connection
		// even if it had not yet connected.
		if(serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// refreshPlaybackUi starts the position updates again on the next onStart.
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if(seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		// The cached views are dropped and looked up again lazily, and the null title view makes
		// the next refreshPlaybackUi fetch fresh now-playing text.
		trackTitleView = null;
		seekBar = null;
		// onServiceConnected starts the blink again after the next onStart binds.
		if(progressBlinker != null) {
			progressBlinker.stop();
		}
		// Stopping the spinner also clears the deferred flag.
		stopRefreshAnimation();
	}
}

/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a time
 * readout, and per-row context actions for track info, sharing, downloads and setting a track as a
 * ringtone, notification or alarm sound. The playlist is either built at once from resource arrays
 * or requested from Radio111178_PlaylistManager, which answers through local broadcasts. onStart
 * binds AudioService and registers the receivers, onServiceConnected reconciles the activity's
 * playlist with the one the service holds and runs any pending auto-play, and onStop saves,
 * unbinds and unregisters. The `playlist` field and the service's playlist are compared with
 * isSamePlaylist, and most UI updates happen only when they match. Shuffle and repeat modes
 * persist in a named SharedPreferences file, while list scroll position and player state go to the
 * activity's own preferences.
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
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvanix.washingtonusa.CacheItem.CacheState;
import com.fenvanix.washingtonusa.Playlist.AdvanceReason;
import com.fenvanix.washingtonusa.Playlist.PlaylistExpander;
import com.fenvanix.washingtonusa.Playlist.PlaylistSource;
import com.fenvanix.washingtonusa.Playlist.RepeatMode;
import com.fenvanix.washingtonusa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport and mode buttons, and as the row-click and
 * row-context-menu listener that PlaylistAdapter receives when refreshPlaylistView builds it.
 */
public class Radio111178 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Checks in the background that the cache service's records still match the files on disk and
	 * the service's playback state, and returns a Boolean telling onPostExecute whether any record
	 * changed. `activity` must be assigned before execute, because doInBackground dereferences it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio111178 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Stays false, and the adapter is not redrawn, when the playlist or cache service is
			// missing or no record needed changing.
			boolean retval = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Read once per run; when storage is unavailable every fileExists test below is
				// false, so each downloaded record is treated as having lost its file.
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					// When the service holds a different playlist, the comparison item is
					// AudioItem.empty(), so isThisPlaylistItem is only true for a row the service
					// is actually on.
					boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem1 = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					retval = false;
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isThisPlaylistItem = audioItem.isSameAs(audioItem1);
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// A record flagged as downloaded whose file cannot be found,
								// because the name is null or empty, storage is unavailable or the
								// file is gone, has its flag cleared.
								if (cacheItem.downloaded) { // cached indicator is true
									boolean fileExists =
											(storageAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
									if (!fileExists) {
										// file does not exist, reset cache item
										activity.audioCacheService.setDownloaded(fromUri, false);
										retval = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// otherwise we need to check if the file is
									// really here.
									boolean fileExists =
											(storageAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
									// file exists, set cached indicator to true
									if (fileExists) {
										activity.audioCacheService.setDownloaded(fromUri, true);
									} else {
										// or file does not exist, reset cache
										// item
										activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
									}
									retval = true;
								}
								// make sure if there is no connectivity we are
								// not queuing a download and if there is, we are
								if (downloadAllowed && (cacheItem.state == CacheState.QUEUED)) {
									// queued items are downloaded again
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (((cacheItem.state == CacheState.PLAYING) || (cacheItem.state == CacheState.STREAMING))
										&& (!isPlaylistActive || !isThisPlaylistItem)) {
									activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
									retval = true;
								}

							}
							// The service's current row mirrors the service: playing and streaming
							// gives STREAMING, playing from a file gives PLAYING, paused gives
							// PAUSED; in any other state `continue` leaves the record unchanged.
							if (isPlaylistActive && isThisPlaylistItem) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setStatus(fromUri, cacheState);
								retval = true;
							}
						}
					}
				} else {
					int n = activity.playlist.size();
					retval = false;
					for (int i = 0; (i < n) && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.isTracked(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.downloaded) { // cached indicator is true
									boolean fileExists =
											(storageAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
									if (!fileExists) {
										// file does not exist, reset cache item
										activity.audioCacheService.setDownloaded(fromUri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// otherwise we need to check if the file is
									// really here.
									boolean fileExists =
											(storageAvailable && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
									// file exists, set cached indicator to true
									if (fileExists) {
										activity.audioCacheService.setDownloaded(fromUri, true);
									} else {
										// or file does not exist, reset cache
										// item
										activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
									}
								} else {
									continue;
								}
								retval = true;
							}
						}
					}
				}
			}

			// Boxed because the task's result type is Object; onPostExecute unboxes it.
			return new Boolean(retval);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// The isCancelled check keeps a task cancelled in onStop from redrawing after the
			// activity has stopped.
			Boolean changes = (Boolean) o;
			if (!isCancelled() && changes) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts; every broadcast is dropped while the
	 * service holds a different playlist or none.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateExtra = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// The STATE extra must carry the name of a PlaybackState constant; valueOf throws
				// for a null or unknown name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateExtra);
				switch (playbackState) {
					// Preparing shows the pause button and the new title, and resets seek bar and
					// time to 0:00 before the first position arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// buffering
						if ((blinkController != null) && (timeCurrentView != null)) {
							// Stopping the blink can leave the time view INVISIBLE mid-cycle, so
							// it is forced back to VISIBLE.
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// reset the seek bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Playing:
						// syncPlaybackUi restarts the one-second progress polling that a pause or
						// stop had let lapse.
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						// end blinking
						if ((blinkController != null) && (timeCurrentView != null)) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and starts the blinking time readout;
						// Playing, Preparing and Stopped end it.
						updatePlayPauseButtons(false);
						// start blinking
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before the reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						// reset the seek bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						// end blinking
						if ((blinkController != null) && (timeCurrentView != null)) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it is not already the no_track text, so
						// that text stays after a stop.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// recyclerView is set in onCreate and is not null-checked here; the redraw lets
				// rows show the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra reads as 0, which resets both the bar and the text
				// to the start.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; a non-empty text arriving while the service is
				// Stopped is blanked, unless the title currently reads no_track, so a stopped
				// player shows no track name.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState trackState = audioService.getState();
					if ((trackState == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.fenvanix.washingtonusa.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message leaves the title
				// alone.
				String errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with the stored repeat mode. Only LOADED saves it and re-syncs the controls here;
	 * EXPANDED clears the refresh progress instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * All branches read the manager's static current playlist rather than intent extras, so
		 * the manager must have set it before broadcasting.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service has no playlist or holds the one being replaced, meaning
				// the service must be switched to the new instance.
				boolean currentPlaylistIsLoading = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						currentPlaylistIsLoading = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						currentPlaylistIsLoading = true;
					}
				}

				// Read before the swap: with no stored shuffle preference, currentShuffleMode
				// falls back to the old playlist's mode, which would differ once the field is
				// replaced.
				final RepeatMode repeatMode = currentRepeatMode();
				final ShuffleMode shuffleMode = currentShuffleMode();

				Playlist playlist = Radio111178_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio111178.this.playlist = playlist;
					Radio111178.this.playlist.repeatMode = repeatMode;
					Radio111178.this.playlist.shuffleMode = shuffleMode;

					updatePlaylistInService(playlist);
					refreshPlaylistView();
					savePlaylist();

					// Can only be true when audioService was non-null above, so the dereference is
					// covered.
					if (currentPlaylistIsLoading) {
						audioService.setPlaylist(Radio111178.this.playlist);
						audioService.playerType = 3;
					}

					// After the swap the controls and blinking are brought in line with the
					// service, as onServiceConnected does.
					syncPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									// start blinking
									blinkController.start();
								}
							}
						}
					}
				}
			} else if ("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			} else if ("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylistIsLoading = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null) {
						currentPlaylistIsLoading = true;
					} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
						currentPlaylistIsLoading = true;
					}
				}

				final RepeatMode repeatMode = currentRepeatMode();
				final ShuffleMode shuffleMode = currentShuffleMode();
				Playlist playlist = Radio111178_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio111178.this.playlist = playlist;
					Radio111178.this.playlist.repeatMode = repeatMode;
					Radio111178.this.playlist.shuffleMode = shuffleMode;

					updatePlaylistInService(playlist);
					refreshPlaylistView();

					if (currentPlaylistIsLoading) {
						audioService.setPlaylist(Radio111178.this.playlist);
						audioService.playerType = 3;
					}
				}
				// Collapses the refresh spinner even when the manager returned no playlist.
				hideRefreshAction();
			} else if ("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as a PlaylistStatus name and must match a constant for
				// valueOf to succeed.
				String statusName = intent.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {

						case ERROR_LOADING:

							break;
						// Only an expanding error needs UI work: the spinner started by
						// expandPlaylist is collapsed.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:

							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo and the share fallback text uses
	 * it.
	 */
	int accentColor = -1;
	/**
	 * Holds the pending ringtone, notification or alarm request (1, 2 or 3) across the
	 * write-settings screen and the permission prompt; -1 means none.
	 */
	private int permissionRequestCode = -1;
	/**
	 * The row index the pending request applies to; -1 means none.
	 */
	private int permissionTrackIndex = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	private int themeColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound and serviceBinding together keep onStart from binding twice and tell onStop
	 * whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu entries appear and whether their handlers act.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Mirrors the title text, saved across recreation, and compared with no_track to decide when
	 * to blank it.
	 */
	private String statusText;
	/**
	 * Flipped on every blink tick so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Row index from the AutoPlayTrack launch extra; -1 means none. Consumed once a playlist and
	 * the service are both available.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set on a fresh launch not coming from a notification; asks for track 0 once the service
	 * connects or the playlist arrives.
	 */
	private boolean autoPlayPending;
	private int rotation = -1;
	/**
	 * The row whose info dialog is being prepared; saved as a parcelable so a recreated activity
	 * knows a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Scroll offset of the info dialog's scroll view, saved while the dialog shows and restored in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * hasNewHtml reports false for a URI equal to this value, and a live stream with that URI
	 * skips the stats lookup and shows empty stats.
	 */
	volatile String lastBadHtml;
	/**
	 * May be swapped for the service's own instance in onServiceConnected so both sides share one
	 * index and state.
	 */
	private Playlist playlist;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private AudioService audioService;
	/**
	 * Reconciles this screen with the bound AudioService and runs any auto-play that was waiting
	 * for it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The reference may yield null, which is why the later steps test audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;  // service active
			// delay everything here until we have an audioservice.
			syncPlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							// start blinking
							blinkController.start();
						}
					}
				}
			}
			// An empty service takes this playlist without auto-starting; a service already on the
			// same playlist keeps its instance, which this activity and the adapter then adopt, so
			// the current index and state are not reset.
			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					// no audio playlist in service, send it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// replace the current playlist reference with the one in
						// the service
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				// An explicit track wins. Otherwise track 0 starts only if the service is stopped,
				// or paused on another playlist; for example, a service paused on this playlist
				// keeps its paused track.
				if (autoPlayTrack >= 0) {
					// jump to specific track index (delay requested until here)
					// so the playlist has a chance to load
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// playlist's first item
					// so the playlist has a chance to load
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag changes; the audioService reference stays until onDestroy clears
			// it.
			serviceBound = false; // service not active
		}
	};
	private AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is first switched to the shared cache file, then loads this
			// screen's own cache file if it exists.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio111178_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceClient = null;
		}
	};
	private boolean cacheBound;
	private CacheBinding cacheServiceClient;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each tick toggles the time view, so a paused track's time blinks.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Polls the playback position once a second while the service is playing; it re-posts itself
	 * only while isPlaying is true, so polling ends on pause or stop. A position of -1 shows as
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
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
					int progress = audioService.getPosition();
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
	 * True when the track arrays need expansion through the playlist manager instead of a direct
	 * build.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until the options menu exists, or when the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; restored across recreation.
	 */
	private boolean refreshNeeded;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio111178_activity_title);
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

	/**
	 * Asks the shared helper whether the parent screen can be reached under the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen. For example, a ringtone
	 * request for row 5 (code 1, index 5) continues to the storage permission step only if writing
	 * settings is now allowed; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
					requestStoragePermissionFor(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Hands the playlist to the service before starting it, so Play always plays this
			// screen's list from its current index, or from 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", playlistIndex);
				intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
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
			// When the service is on this playlist, prev and next go to the service; otherwise
			// only the local index moves and the list redraws, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL, including a stored SHUFFLE, toggles back to
			// SEQUENTIAL.
			ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; unlike shuffle it reads the
			// playlist's mode rather than the preference, and a missing playlist counts as OFF.
			RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the row position and the group id selects the action, as set up
		// in onCreateItemContextMenu.
		final int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
			// Stores the row and shows dialog 3; onPrepareDialog then starts the info lookup for
			// pendingTrackItem.
			case 6:
				// show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Ringtone, notification and alarm each need write-settings access first, then
				// storage permission; the group number becomes the request code.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}

				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					int errorId = 0;
					AudioItem audioItem = null;
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareData = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns an empty string only when the item has
							// neither title nor URI, so the app-name text is used instead.
							if (shareData.length() == 0) {
								shareData = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareData);
						} else {
							errorId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorId = R.string.error_no_playlist;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					} else {
						// errorId stays 0 only when a share intent was built, so this toast always
						// has a real message.
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
				}

				break;
			case 11:
				// download the track and play it when ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						boolean streaming = false;
						if (audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next(), which with flags 0 keeps it from matching
								// an earlier one.
								int requestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String nowPlayingText = audioItem.title;
								Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111178_PlaylistManager.getActionPrefix());
								if ((nowPlayingText != null) && !nowPlayingText.isEmpty()) {
									playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", nowPlayingText);
								}
								// A pending intent to reload the saved playlist file rides along,
								// so the service can rebuild the playlist when playback starts
								// from the download.
								Intent loadIntent = Radio111178_PlaylistManager.createLoadIntent(this, "Radio111178_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									// A bound cache service is called directly; otherwise the same
									// request goes out as a DOWNLOAD intent.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, streaming, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}

								return true;
							}
						}
					}
				}
				break;
			case 13:
				// Cancels a download only through the bound cache service; without it nothing
				// happens and the selection still counts as handled.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}

					}
				}

				break;
			case 19:
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when it is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// we have a reference to the service (use it)
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			case 18:
				// Resets the saved playback progress for the row to 0. If the row is the service's
				// current track on this playlist, playback is stopped first; otherwise the reset
				// needs the cache service.
				if ((audioService != null) && (playlist != null)) {
					// stop playback first if this track is the current one
					boolean cancelPlaybackFirst = false;
					if (isPlayingThisPlaylist()) {
						if (playlist.isCurrentIndex(index)) {
							cancelPlaybackFirst = true;
						}
					}
					if (cancelPlaybackFirst) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					boolean purged = false;
					if (cancelPlaybackFirst) {
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						purged = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							purged = true;
						}
					}
					if (purged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 12:
				// Queues a plain download, with autoplay off, for downloadable non-live rows.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// we have a reference to the service (use it)
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 17:
				// Stop and pause act only on the row the service is currently playing in this
				// playlist.
				if ((audioService != null) && (playlist != null)) {
					if (isPlayingThisPlaylist()) {
						if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			case 16:
				if ((audioService != null) && (playlist != null)) {
					if (isPlayingThisPlaylist()) {
						if (playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group reports the selection as handled, even when its guards did nothing.
		return true;
	}

	/**
	 * Builds the controls and list, restores saved state, then either builds the playlist at once
	 * or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio111178_activity_title);

		// The inflated controls keep their own layout id because the inflated id is NO_ID.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		// The layout must contain the recycler view; it is used unguarded here and elsewhere.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was running, which counts like a showing dialog
			// for the cache age below.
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
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean autoPlayRequested = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity does not replay
		// an auto-play request.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayRequested = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a launch from a notification or a recreation leaves this false, so nothing
		// starts playing on its own.
		autoPlayPending = ((savedInstanceState == null) && !autoPlayRequested);

		// check if playlist manager is already loading
		if (!Radio111178_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111178_track_types, R.array.Radio111178_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// if track info dialogs were showing or being retrieved,
				// set the max age to 0
				long maxAgeMilliseconds = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
				requestPlaylistLoad(maxAgeMilliseconds);
			} else {
				// A playlist that needs no expansion is built synchronously from the four resource
				// arrays, with repeat off and the class name as its id.
				PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlistExpander.folder = "Radio111178/radio_playlist_482854_504518_111178";
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio111178_track_files, R.array.Radio111178_track_titles, R.array.Radio111178_track_descriptions, R.array.Radio111178_track_types);
				playlistExpander.source = PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = currentShuffleMode();
				playlistExpander.repeatMode = RepeatMode.OFF;
				playlistExpander.id = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are recomputed; when the manager is mid-expansion the
			// spinner is shown, or remembered until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111178_track_types, R.array.Radio111178_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio111178_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color as the control tint.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and keeps its inflated view for onPrepareDialog to fill; dialog 3
	 * is the indeterminate progress shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				return dialog;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and drops the dialog, so
						// the next request builds it anew.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the action bar when visible; refresh stays only for expandable
		// playlists, and a spinner requested earlier is replayed now that the item exists.
		if (shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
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
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Stops the info lookup and blinking; unbinding and receivers are handled in onStop.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}


		super.onDestroy();
	}

	/**
	 * The dialog work runs through handler, which belongs to the thread that created the activity.
	 */
	// The track info callbacks clear the pending lookup, reset the scroll and drop the old dialog.
	void resetTrackInfoState() { trackInfoLoader = null; pendingTrackItem = null; }
	void refreshTrackInfoViews() { trackInfoScrollY = 0; }
	void updateTrackInfoPanel() { removeDialog(2); }

	/**
	 * Clears the lookup state on the calling thread, then builds the dialog text on the handler.
	 */
	void onTrackInfoReady(final AudioItem audioItem, final ShoutcastStats stats) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					final String newLineChar = System.getProperty("line.separator");
					// Stats are compared by reference with ShoutcastStats.empty(); with real stats
					// the title becomes the item title, two line breaks and the current song, or
					// the title alone when no song is reported.
					if ((stats != null) && (stats != ShoutcastStats.empty())) {
						// shoutcast metadata, show track name instead of description
						StringBuilder trackTitleSb = new StringBuilder();
						if (stats.getSongTitle().length() > 0) {
							trackTitleSb.append(audioItem.title).append(newLineChar).append(newLineChar).append(stats.getSongTitle());
						} else {
							trackTitleSb.append(audioItem.title);
						}
						trackInfoTitle = trackTitleSb.toString();
						StringBuilder trackInfoReport = new StringBuilder();
						String statusValue;
						// A nonzero status shows as online; the report lists status, current and
						// unique listeners, peak, maximum and bitrate on separate lines.
						if (stats.status != 0) {
							statusValue = getString(R.string.metadata_status_online);
						} else {
							statusValue = getString(R.string.metadata_status_offline);
						}
						trackInfoReport.append(statusValue).append(newLineChar).append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(newLineChar).append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(newLineChar).append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(newLineChar).append(getString(R.string.metadata_bitrate, stats.bitrate));
						trackInfoDescription = trackInfoReport.toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoDescription = "";
					}
					// The stats report moves into the shoutcast section and the description
					// becomes the item's own; artist, album and year are emptied so
					// onPrepareDialog hides them.
					trackInfoShoutcast = trackInfoDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				// stop if audio service running.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// Saves the scroll and player state before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share: {
				String shareData = "";
				// Prefers the service's current track: listening_to wraps the now-playing text,
				// and a shareable URI is appended after it; for example "Song" and a URI give the
				// listening_to text followed by a space and the URI.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareData = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri()) {
						if (shareData.length() > 0) {
							shareData += " ";
						}
						shareData += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareData = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareData.length() == 0) {
					shareData = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareData);
				startActivity(shareIntent);
				break;
			}
			// Menu shuffle and repeat choices pass no text, so no toast appears; repeat choices
			// without a playlist fall through to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshPlaylistView and a later launch can restore the scroll
		// position.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Live streams fetch stream stats unless the URI matches lastBadHtml, in which case
			// empty stats are shown at once; other items read asset or remote metadata.
			case 3:
				if (pendingTrackItem != null) {
					final AudioItem audioItem = pendingTrackItem;
					final boolean isOnline = audioItem.type.isLiveStream();
					if (isOnline) {
						if (hasNewHtml(audioItem.uri)) {
							// Kept set while the task runs so onSaveInstanceState can record the
							// lookup.
							pendingTrackItem = audioItem;
							Radio111178$15 retrieveInfoListener = new Radio111178$15(this, audioItem);
							StreamInfoTask loader = new StreamInfoTask(retrieveInfoListener);
							trackInfoLoader = loader;
							loader.execute(new String[]{audioItem.uri});
						} else {
							onTrackInfoReady(audioItem, ShoutcastStats.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						Radio111178$16 retrieveInfoListener = new Radio111178$16(this, audioItem);

						if (audioItem.isAsset()) {
							AssetInfoTask loader = new AssetInfoTask(retrieveInfoListener);
							trackInfoLoader = loader;
							try {
								String localUrl = audioItem.uri;
								String localFolder = (playlist != null) ? playlist.folder
										: "Radio111178/radio_playlist_482854_504518_111178";
								// Asset paths are relative to playlist.folder when one is
								// set. For example, folder "x" and URI "a.mp3" open "x/a.mp3".
								if ((localFolder != null) && !"".equals(localFolder)) {
									localUrl = localFolder + "/" + localUrl;
								}
								loader.execute(new AssetFileDescriptor[]{getAssets().openFd(localUrl)});
							} catch (IOException exception) {
								exception.printStackTrace();
								trackInfoLoader = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio111178$17(this, audioItem));
								}
							}
						} else {
							RemoteInfoTask loader = new RemoteInfoTask(retrieveInfoListener);
							trackInfoLoader = loader;
							loader.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// dialog requested without pending track
					if (handler != null) {
						handler.post(new Radio111178$18(this));
					}
				}
				break;
			case 2:
				// Each section is shown only when its text is non-empty; empty ones hide heading,
				// divider and text, and a missing title shows track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv;
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						final String textValue;
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textValue = trackInfoTitle;
						} else {
							textValue = getString(R.string.track_has_no_title);
						}
						tv.setText(textValue);
					}
					{
						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View dividerView = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.VISIBLE);
							}

							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(ViewGroup.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.GONE);
							}
							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.GONE);
							}
							if (tv != null) {
								tv.setVisibility(ViewGroup.GONE);
							}
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.album_heading);
						View dividerView = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.VISIBLE);
							}

							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(ViewGroup.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.GONE);
							}
							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.GONE);
							}
							if (tv != null) {
								tv.setVisibility(ViewGroup.GONE);
							}
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.year_heading);
						View dividerView = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.VISIBLE);
							}

							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(ViewGroup.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.GONE);
							}
							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.GONE);
							}
							if (tv != null) {
								tv.setVisibility(ViewGroup.GONE);
							}
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.VISIBLE);
							}

							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(ViewGroup.VISIBLE);
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.GONE);
							}
							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.GONE);
							}
							if (tv != null) {
								tv.setVisibility(ViewGroup.GONE);
							}
						}
					}
					{
						View headingView = trackInfoView.findViewById(R.id.description_heading);
						View dividerView = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.VISIBLE);
							}

							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(ViewGroup.VISIBLE);
								// restore the saved scroll position
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (headingView != null) {
								headingView.setVisibility(ViewGroup.GONE);
							}
							if (dividerView != null) {
								dividerView.setVisibility(ViewGroup.GONE);
							}
							if (tv != null) {
								tv.setVisibility(ViewGroup.GONE);
							}
						}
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
		// Codes 1, 2 and 3 match the context menu groups; code 3 maps to type 4 because
		// getRingtoneTypeName accepts only 1, 2 and 4.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission was granted, set the ringtone
					setAudioAs(permissionTrackIndex, 1);
				}

			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission was granted, set the notification sound
					setAudioAs(permissionTrackIndex, 2);
				}

			}
			break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// permission was granted, set the alarm sound
					setAudioAs(permissionTrackIndex, 4);
				}

			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, granted or not.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's status decides: EXPANDED rebuilds through
		// expansion, SAVED reloads the file with a 24-hour age limit; any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.resume();
			// reload the playlist if necessary
			PlaylistStatus playlistStatus = Radio111178_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// reload the saved playlist
				requestPlaylistLoad(86400000L);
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
		// Marks that the instance is being retained across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is up; otherwise the last known
		// value is not re-saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the playback mode preference on each start.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binding starts only when neither bound nor already binding; BIND_AUTO_CREATE creates the
		// service when needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// onStop nulls each receiver, so every start creates and registers fresh ones.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}



		// Refreshes the controls now; if the service is not bound yet, onServiceConnected repeats
		// this.
		syncPlaybackUi();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is loading or expanding.
		if (playlistExpandable && !Radio111178_PlaylistManager.isLoading(this)) {
			savePlaylist();
		}
		// make sure sync is canceled
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// free the service if running
		if (serviceBound || serviceBinding) {
			// Unbinds even if the bind is still in progress, and resets both flags so the next
			// onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// A null trackTitleView tells syncPlaybackUi to rewrite the title from the service on the
		// next sync.
		trackTitleView = null;
		// Stops the progress polling that syncPlaybackUi posts on the time view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accent) {
		// A color of -1 leaves the controls background alone; the accent is always passed on,
		// where -1 again means the theme default.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onItemClick(int position) {
		// handle click events
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			// Invalid positions get no menu; a null item still gets the action entries but no
			// track info entry.
			if (playlist.isValidIndex(position) == false) {
				return;
			}
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				// The ringtone entry appears only on devices with telephony.
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int accentColor) {
		// With -1 the tint is the toolbar theme's text color when the theme attribute resolves,
		// otherwise the previous themeColor stays; any other value is used directly.
		if (accentColor == -1) {
			int defaultThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (defaultThemeResourceId != 0) {
				int defaultPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultThemeResourceId));
				this.themeColor = defaultPrimaryColor;
			}
		} else {
			this.themeColor = accentColor;
		}
		// The secondary color derives from themeColor when the toolbar theme resolves, otherwise
		// it equals themeColor.
		toolbarAccentColor = themeColor;
		int defaultThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (defaultThemeResourceId != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, defaultThemeResourceId), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private void setAudioAs(int itemId, int type) {
		boolean externalStorageAvailable = false;
		boolean externalStorageWriteable = false;
		// Both storage flags follow the single mounted-state check, so they are always equal.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			externalStorageAvailable = true;
			externalStorageWriteable = true;
		}
		if (externalStorageAvailable && externalStorageWriteable) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(itemId)) {
					audioItem = playlist.getItem(itemId);
				}
				if (audioItem != null) {
					// Live streams cannot become a ringtone, notification or alarm; the toast
					// names the requested kind.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only type 1 needs telephony; notification and alarm sounds work without
						// it.
						if (!hasTelephony() && (type == 1)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// type code.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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

	private void setTimeText(final String text) {
		// The view is looked up lazily because onStop and other paths may have cleared the field.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the title view cannot be found, so it survives
		// recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void playTrackAt(int position) {

		if (playlist != null) {
			// The index moves even when the service is missing and nothing plays.
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			// The item comes from the adapter, so position is an adapter position.
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
				startService(startIntent);
				// Cleared so the next sync rewrites the title for the new track.
				trackTitleView = null;
				// delay everything here until we have an audioservice.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		// Reuses `type` to hold the string resource id: 1 ringtone, 2 notification sound, 4 alarm
		// sound; any other value, 3 included, throws IllegalArgumentException.
		switch (type) {
			case 1:
				type = R.string.ringtone;
				break;
			case 2:
				type = R.string.notification_sound;
				break;
			case 4:
				type = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(type);
	}

	private void expandPlaylist() {
		Intent startIntent = new Intent("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio111178_PlaylistManager.class);
		// The manager's current playlist is seeded with this screen's folder, id and modes, built
		// without the addTracks step; the track arrays and file name travel as extras.
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.folder = "Radio111178/radio_playlist_482854_504518_111178";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio111178_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111178_track_files);
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111178_track_titles);
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111178_track_descriptions);
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111178_track_types);
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111178_playlist.json");
		// The manager saves the expanded list and answers with PLAYLIST_EXPANDED, whose handler
		// adopts it.
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showRefreshAction();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111178));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Restores the scroll position savePlaybackState stored under listIndex, defaulting to
			// row 0.
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play here only fires if the service is stopped or paused on another playlist; for
		// example, with the service paused on this playlist nothing plays, but the request is
		// still consumed.
		if ((playlist != null) && (audioService != null)) {
			// delay everything here until we have an audioservice.
			if (autoPlayTrack >= 0) {
				// jump to specific track index (delay requested until here)
				// so the playlist has a chance to load
				boolean currentPlaylistIsLoading = false;
				Playlist currentPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(currentPlaylist)) {
					currentPlaylistIsLoading = true;
				}
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsLoading)) {
					// only if the service is stopped, or paused on another playlist
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean currentPlaylistIsLoading = false;
				Playlist currentPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(currentPlaylist)) {
					currentPlaylistIsLoading = true;
				}
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsLoading)) {
					playTrackAt(0);
				}
			} else {
				// With no auto-play request there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	private Playlist.RepeatMode currentRepeatMode() {
		// The stored value is a RepeatMode name written by setRepeatMode; with none stored, OFF.
		String storedMode = getPrefs().getString("REPEAT_MODE", null);
		return storedMode != null ? RepeatMode.valueOf(storedMode) : RepeatMode.OFF;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// The stored preference wins; otherwise the playlist's mode, then the service's, then
		// SEQUENTIAL.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object, then persists it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		// Repeat goes through the service's setter and is also stored on the playlist and in
		// preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	/**
	 * Reuses a single Toast, created on first use, and only updates its text each time.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// save the player state and the current track
					if (playlist != null) {
						// Player state and current index are stored only when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", MODE_PRIVATE);
	}

	private boolean canWriteSettings() {
		// Check if we have write settings permission
		boolean canWrite = true;
		// Below API 23 writing settings needs no runtime grant, so this is true.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Remembers the request, asks for confirmation, and on OK opens the system write-settings page
	 * with request code 50, which onActivityResult picks up.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int permissionTrackIndex) {
		// make a note of the current request
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = permissionTrackIndex;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case AlertDialog.BUTTON_POSITIVE:
						// Launch settings, allowing user to make a change
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
						startActivityForResult(intent, 50);
						break;
					case AlertDialog.BUTTON_NEGATIVE:
					default:
						// Cancel, dismissal or any other button drops the remembered request.
						Radio111178.this.permissionRequestCode = -1;
						Radio111178.this.permissionTrackIndex = -1;
						break;
				}
			}

		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio111178.this.permissionRequestCode = -1;
				Radio111178.this.permissionTrackIndex = -1;
			}

		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private void requestStoragePermissionFor(int permissionRequestCode, int permissionTrackIndex) {
		// make a note of the current request
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = permissionTrackIndex;

		// With storage access already granted the action runs at once; otherwise the permission is
		// requested with the request code, and onRequestPermissionsResult continues it.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// again once the user confirms.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case AlertDialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio111178.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio111178.this.permissionRequestCode);
								break;
							case AlertDialog.BUTTON_NEGATIVE:
							default:
								Radio111178.this.permissionRequestCode = -1;
								Radio111178.this.permissionTrackIndex = -1;
								break;
						}
					}

				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio111178.this.permissionRequestCode = -1;
						Radio111178.this.permissionTrackIndex = -1;
					}

				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		} else {
			// Same mapping as the permission result: code 3 becomes type 4.
			switch (permissionRequestCode) {
				case 1: {
					setAudioAs(permissionTrackIndex, 1);
				}
				break;
				case 2: {
					setAudioAs(permissionTrackIndex, 2);
				}
				break;
				case 3: {
					setAudioAs(permissionTrackIndex, 4);
				}
				break;
			}
			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	private boolean hasTelephony() {
		// gracefully handle devices without telephony hardware
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in progressPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also clears a remembered request so a later menu creation does not show the spinner.
		progressPending = false;
	}

	private void requestPlaylistLoad(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age bounds how
		// old the saved file may be.
		Intent startIntent = new Intent("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.action.LOAD", null, this, Radio111178_PlaylistManager.class);
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111178_playlist.json");
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(startIntent);
	}

	private void savePlaylist() {
		Intent startIntent = new Intent("com.fenvanix.washingtonusa.Radio111178.PlaylistManager.action.SAVE", null, this, Radio111178_PlaylistManager.class);
		startIntent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111178_playlist.json");
		// The playlist is placed in the manager's static slot before the SAVE intent goes out.
		Radio111178_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	// hands the given playlist to the service, keeping the service's current track
	private void updatePlaylistInService(Playlist playlist) {
		// A service playlist with a different identity is left alone; otherwise the new list's
		// index is aligned with the service's current track. For example, if that track moved from
		// row 4 to row 6, indexOf finds 6.
		if ((audioService != null) && (playlist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.equals(this.playlist)) {
					if (!currentPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's stored index is trusted only when it is set and still points
					// at the service's current item; otherwise the item is searched by identity,
					// then by URI.
					if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied from the service even when no index search was
				// needed.
				playlist.playerState = audioService.getState();
			}
			// A service without a playlist takes the new one directly.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	private void syncPlaybackUi() {
		// Does nothing unless the service holds this playlist; the title is rewritten only when
		// trackTitleView was cleared.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && (timeCurrentView != null)) {
					// Removing first keeps a single polling chain on the time view.
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				// reset the time field
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist; otherwise
		// play shows.
		boolean playing = false;
		if (isPlaying) {
			if (isPlayingThisPlaylist()) {
				playing = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// OK and Cancel share one listener, which tells them apart by the button value.
		builder.setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener);
		builder.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * A null address returns false; any other returns true unless it equals lastBadHtml.
	 */
	private boolean hasNewHtml(final String trackAddr) {
		boolean retval = false;
		if (trackAddr != null) {
			retval = !trackAddr.equals(lastBadHtml);
		}
		return retval;
	}

	/**
	 * Builds "title (album, artist, year)" with only the present parts; for example album "A" and
	 * year "Y" with no artist give "T (A, Y)", and no extras give just "T". A shareable URI is
	 * appended after a space; an item without a title falls back to its URI alone.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String shareData = "";
		if (audioItem != null) {
			if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
				final String trackItemName = audioItem.title;
				final String trackItemAlbum = audioItem.album;
				final String trackItemArtist = audioItem.artist;
				final String trackItemYear = audioItem.year;
				final boolean hasAlbum = ((trackItemAlbum != null) && (trackItemAlbum.length() > 0));
				final boolean hasArtist = ((trackItemArtist != null) && (trackItemArtist.length() > 0));
				final boolean hasYear = ((trackItemYear != null) && (trackItemYear.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					shareData = trackItemName + " (";
					if (hasAlbum) {
						shareData += trackItemAlbum;
						if (hasArtist) {
							shareData += ", " + trackItemArtist;
						}
						if (hasYear) {
							shareData += ", " + trackItemYear;
						}
					} else {
						if (hasArtist) {
							shareData += trackItemArtist;
							if (hasYear) {
								shareData += ", " + trackItemYear;
							}
						} else if (hasYear) {
							shareData += trackItemYear;
						}
					}
					shareData += ")";
				} else {
					shareData = trackItemName;
				}
				if (audioItem.hasShareableUri()) {
					if (shareData.length() > 0) {
						shareData += " ";
					}
					shareData += audioItem.uri;
				}
			} else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				shareData = audioItem.uri;
			}
		}
		// A non-empty result is wrapped in listening_to; with neither a title nor a URI it stays
		// empty.
		return (shareData.length() > 0) ? getString(R.string.listening_to, shareData) : "";
	}

}

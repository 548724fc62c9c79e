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
 * User actions arrive through onClick for the control bar buttons, onItemClick and
 * onCreateItemContextMenu from the adapter, and the options and context menu callbacks below.
 */
public class Radio111177 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable uses it.
	 */
	static private AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	static private boolean defaultFlag = true;

	/**
	 * Ids for the managed dialogs: showDialog makes onCreateDialog build a dialog once, and
	 * onPrepareDialog refreshes it before each showing until removeDialog discards it.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/*
	 * Request codes used to start other activities or request permissions.
	 */

	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Each of these codes also selects the ringtone kind. It is stored in pendingRingtoneType,
	 * sent as the permission request code, and mapped back to a RingtoneManager type in
	 * checkStoragePermissionAndSet and onRequestPermissionsResult. WRITE_SETTINGS_REQUEST_CODE is
	 * the activity-result code for the system write-settings screen.
	 */
	private static final int FILE_SAVE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int FILE_SAVE_PERMISSION_REQUEST_ALARM = 3;

	/*
	 * Context menu groups.
	 */

	private static final int GROUP_RINGTONE = 1;
	/**
	 * Group ids for context menu entries. onCreateItemContextMenu stores the row position as the
	 * item id, so onContextItemSelected switches on the group to pick the action and reads the row
	 * back from getItemId.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_ALTERNATE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE_CACHED_ITEM = 19;

	// Player type passed to AudioService by this activity
	private static final int RADIO_PLAYER_TYPE = 3;

	/**
	 * -1 marks it as unset; onCreate replaces it with AppInfo.getAccentColor before any share text
	 * can use it.
	 */
	int accentColor = -1;												// accent colour handed to AppInfo.getAppName in share texts
	private int toolbarColor;											// controlbar的背景色
	/**
	 * Recomputed by applyToolbarColor from the toolbar theme or the swatch accent. It then tints
	 * the play, pause and stop icons and the title and time text.
	 */
	private int controlColor = 0xdfffffff;								// controlbar上所有控制按钮和现在播放歌曲字符串的颜色
	private int controlAccentColor = 0xdfffffff;
	/**
	 * Last text given to setTrackTitle. It is saved under "StatusText" and reapplied in onCreate,
	 * and AudioServiceReceiver compares it with the no_track string to decide whether a stop
	 * should blank the title.
	 */
	private String statusText;											// 当前状态字符串

	/**
	 * -1 in both means no ringtone request is waiting. They are set before a permission or
	 * settings prompt so the asynchronous answer knows which track and kind to use; refusals,
	 * cancels and finished attempts reset them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences each time the screen starts.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * One Toast is made lazily and reused, so a new message replaces the text of the one already
	 * on screen.
	 */
	private Toast statusToast = null;

	//service and reciver variables
	private boolean serviceBound = false;								//whether AudioService is bound
	/**
	 * Set when bindService is called, before onServiceConnected. onStart checks both flags so a
	 * pending bind is not repeated, and onStop unbinds if either is set.
	 */
	private boolean serviceBinding = false;								//whether AudioService is binding (a bind is pending)

	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy. It stays null until the
	 * first connection, so callers check it before use.
	 */
	private AudioService audioService;									//reference to AudioService instance for player control

	private AudioServiceReceiver audioServiceReceiver;					//receiver for messages from AudioService
	private SetRingtoneReceiver ringtoneReceiver;						//receiver for ringtone success/error messages
	private PlaylistManagerReceiver playlistReceiver;					//receiver for playlist loading/saving/expanding messages

	/**
	 * Obtained in onCreate. onStart and onStop register and unregister the three receivers on it,
	 * so they hear only broadcasts sent locally inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;				//local broadcast manager instance

	//List view
	protected RecyclerView recyclerView;								//RecyclerView for playlist
	/**
	 * Used to save the first fully visible row in savePlaybackState and to scroll back to it in
	 * bindPlaylistToList.
	 */
	protected LinearLayoutManager layoutManager;

	//UI variables
	private TextView timeCurrentView;								//displays elapsed track time
	private SeekBar seekBar;										//displays elapsed time visually 可视化显示elapsed time
	private TextView trackTitleView;								//displays the track title or status text
	private ImageButton playButton;									//play button
	private ImageButton pauseButton;								//pause button
	private ImageButton stopButton;									//stop button

	/**
	 * Replaced whenever the playlist manager reports a loaded or expanded playlist.
	 * playerConnection swaps it for the service's own instance when the two are the same playlist,
	 * so the list and the player share one object.
	 */
	private Playlist playlist;								//playlist for song selection
	/**
	 * Read from the "AutoPlayTrack" extra only on a fresh launch. bindPlaylistToList or
	 * playerConnection, whichever first has both a playlist and a bound service, consumes it and
	 * sets it back to -1.
	 */
	private int autoPlayTrack = -1;					//which track to autoplay (should only be a track index that can be reset right away)

	/**
	 * These flags gate which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; shareMenuEnabled also decides whether the options menu keeps
	 * its share item.
	 */
	private boolean ringtoneEnabled = false;					//是否应显示“设置铃声”选项
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;						//whether to show "Share" option for a track
	private boolean shareMenuEnabled = true;					//whether to show "Share" option in menu

	/**
	 * Created on the main thread with the activity, so lookup callbacks that post through it touch
	 * dialogs and fields on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Each tick shows or hides the time and flips the flag, so visibility alternates.
				// titleBlinkVisible starts false, so the first tick hides the time.
				timeCurrentView.setVisibility(titleBlinkVisible? View.VISIBLE: View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private boolean titleBlinkVisible = false;

	/**
	 * Updates the time text, and the seek bar when present, once from the service, then re-posts
	 * itself after 1000 ms for as long as the service reports playing. When playback stops, the
	 * next run is not posted and the loop ends by itself. updateNowPlaying removes a pending run
	 * before posting, so repeated calls do not stack loops on the time view.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int pos;

				if (seekBar != null)
				{
					pos = audioService.getPosition();

					// A position of -1 is shown as "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// The run is posted on whichever view exists, the seek bar first, which is
						// why onStop removes callbacks from both views.
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else
				{
					isTimeDisplayEnabled();
					pos = audioService.getPosition();

					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio111177_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Fixed feature switches. isCachingEnabled's false is the value playerConnection passes to
	 * audioService.setAutoStart.
	 */
	private static boolean isSeekBarEnabled()
	{
		return false;
	}

	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	/**
	 * Reads the repeat mode that setRepeatMode saved under "REPEAT_MODE", defaulting to OFF. The
	 * stored text goes through valueOf, so a name that is not a RepeatMode constant throws
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	// Build Ui stuff

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * With color -1 the control colour is the text colour of the toolbar theme, or stays as it was
	 * if that theme attribute does not resolve; any other value is used as is. The icons then get
	 * an SRC_IN colour filter, which recolours their pixels while keeping their shape. The title
	 * and time text get the same colour.
	 */
	private void applyToolbarColor(int color)
	{
		ImageView imageView;
		TextView textView;

		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (theme != 0)
			{
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			controlColor = color;
		}

		controlAccentColor = controlColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (theme != 0)
		{
			controlAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), controlColor);
		}

		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);

		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * A swatch of -1 leaves the control bar background alone. The accent goes on to
	 * applyToolbarColor, where -1 again means falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentColor)
	{
		LinearLayout linearLayout;

		if (toolbarSwatch != -1)
		{
			toolbarColor = toolbarSwatch;
			linearLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(accentColor);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by its which argument. Dismissing with
	 * back or an outside touch goes to onCancel instead, so callers reset their pending state in
	 * both places.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
	}

	//SHOW DIALOG/BUILD DIALOG

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every showing of a managed dialog. For the info dialog it copies the
		// trackInfo fields into the inflated view. For the progress dialog it starts the lookup
		// for pendingTrackItem, so showing that dialog is what launches the work.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			// Filled only when the dialog is meant to be visible and onCreateDialog has inflated
			// trackInfoView.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (title != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title.setText(trackInfoTitle);
					}
					else
					{
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each section (artist, album, year, stream statistics, description) follows the
				// same rule. Its heading, divider line and text are shown when the value is
				// non-empty and set to GONE otherwise, so the dialog shows no empty headings.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}

				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}

				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}

				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (album != null)
					{
						album.setVisibility(View.GONE);
					}

				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}

				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (year != null)
					{
						year.setVisibility(View.GONE);
					}

				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}

				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcast != null)
					{
						shoutcast.setVisibility(View.GONE);
					}

				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY is 0 for a fresh lookup and the saved offset after
							// recreation.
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (description != null)
					{
						description.setVisibility(View.GONE);
					}

				}

			}

		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// There are three lookup paths. A live stream gets its status page read unless that
			// URL already failed, an asset file is read through a file descriptor, and anything
			// else is fetched by its uri. With no pending item the progress dialog is simply
			// removed.
			final AudioItem item = pendingTrackItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A URL equal to lastBadHtml skips the request and shows the info dialog at
					// once with empty statistics.
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;

						StreamInfoTask.Listener response = new StreamInfoTask.Listener()
						{
							public void onError(String url, int errorCode) {}
							@Override
							public void onResult(ShoutcastStats result)
							{
								// Remember a status page that could not be read so it is not requested again
								if (result == null)
								{
									lastBadHtml = item.uri;
									result = ShoutcastStats.empty();
								}

								showTrackInfo(item, result);
							}
						};

						StreamInfoTask task = new StreamInfoTask(new Radio111177$15(this, item));

						// Kept so the progress dialog's cancel and onDestroy can cancel the
						// running task.
						infoTask = task;
						task.execute(new String[] {
								item.uri
						});

						return;

					}

					showTrackInfo(item, ShoutcastStats.empty());
					return;
				}

				pendingTrackItem = item;

				TrackInfoCallback response = new Radio111177$16(this, item);
				TrackInfoCallback tagResponse = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// A null result gives empty title, album, artist and year, and an empty
						// title falls back to the item's own title. The statistics section is
						// cleared because tag data has none.
						final String title = info != null ? info.title : "", album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
						infoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO_DIALOG);

									trackInfoTitle = title != null && title.length() > 0? title: item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}

							});
						}

					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task;

					task = new AssetInfoTask(response);
					infoTask = task;

					try
					{
						String url = item.uri;
						// Assets live under the playlist's folder, or under the built-in folder
						// when no playlist is loaded yet. So "a.mp3" in folder "F" is opened as
						// "F/a.mp3", and an empty folder leaves the uri unchanged.
						String folder = playlist != null ? playlist.folder
								: "Radio111177/radio_playlist_482854_504518_111177";

						if (folder != null && !"".equals(folder))
						{
							url = new StringBuilder().append(folder).append("/").append(url).toString();
						}

						// openFd throws IOException at once for an asset it cannot open, so that
						// case never reaches the task and is handled by the catch below.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
						return;
					}
					catch (IOException x)
					{
						// On failure the info dialog still opens, showing only the item's own
						// title and description.
						x.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO_DIALOG);

									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}

							});

						}

						return;

					}

				}

				// Reached for items that are neither live streams nor assets.
				RemoteInfoTask task = new RemoteInfoTask(response);

				infoTask = task;
				task.execute(new String[] {
						item.uri
				});

				return;

			}

			// Posted rather than called directly, so the removal runs after this prepare callback
			// has returned.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}

		}
	}

	/**
	 * Builds each dialog once per id. The progress dialog is indeterminate, and its cancel stops
	 * the task with interruption and forgets the pending item, so a later state save will not
	 * restart it. The info dialog is inflated from audio_track_info and kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		if (id != TRACK_INFO_DIALOG)
		{
			if (id == GETTING_TRACK_INFO_DIALOG)
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}

					}
				});
				dialog = progressDialog;

			}
			else
			{
				dialog = super.onCreateDialog(id);
			}

		}
		else
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					// Clearing the flag stops onPrepareDialog from filling the dialog and makes
					// onSaveInstanceState record that no info dialog is open.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * The task and pending item are cleared before posting so a state save in between does not
	 * restart the lookup.
	 */
	// The track info callbacks clear the pending lookup, reset the scroll and drop the old dialog.
	void resetTrackInfo() { infoTask = null; pendingTrackItem = null; }
	void refreshTrackInfo() { trackInfoScrollY = 0; }
	/**
	 * Removing it makes the next showDialog build a fresh view through onCreateDialog.
	 */
	void clearTrackInfoDialog() { removeDialog(TRACK_INFO_DIALOG); }

	/**
	 * The task fields are cleared on the calling thread, and only the dialog work is posted to the
	 * UI thread. The progress dialog is removed before the info dialog is shown, so the two do not
	 * overlap.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStats info)
	{
		infoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, ShoutcastStats info)
	{
		String shoutcast;

		// Statistics are used only when present and not the object returned by
		// ShoutcastStats.empty(); that check compares by reference.
		if (info != null && info != ShoutcastStats.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// Example: title "Station" with song title "Song" becomes "Station", two line
			// separators, then "Song". An empty song title leaves just "Station".
			trackInfoTitle = info.getSongTitle().length() > 0? item.title + lineSeparator + lineSeparator + info.getSongTitle(): item.title;
			// Builds five lines, each from its own string resource: online or offline from status
			// being non-zero, current and unique listeners, peak, maximum, and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Stream statistics carry no tag fields, so artist, album and year are cleared to hide
		// those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null URL and for the URL whose status page last failed, so a broken page is not
	 * requested again.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Dialog content is kept in fields so it can be saved in onSaveInstanceState and restored in
	 * onCreate. trackInfoScrollY is the description's scroll offset.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; non-null means a lookup is pending. It is saved so
	 * the restored progress dialog can start the lookup again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask infoTask;
	/**
	 * URL of the last status page that could not be read. It is volatile so a write made on
	 * another thread is seen by later readers, and it is saved and restored with the instance
	 * state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;

	/**
	 * True while the info dialog is open; saved and restored so the dialog's content survives
	 * rotation.
	 */
	boolean showingTrackInfo;

	//AudioListAdapter Callbacks

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as the -1 RecyclerView reports for a row that is no longer
		// bound, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Example: "Radio" plus "_event", lowercased, gives "radio_event".
	 */
	private static String getEventName()
	{
		return new StringBuilder().append("Radio").append("_event").toString().toLowerCase();
	}

	/**
	 * Builds the menu only for a valid index, and each entry's item id is the row position. The
	 * track info entry needs a non-null item, and the ringtone entry also needs a device with
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}

		}

	}

	/**
	 * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Remote
	 * items add a space and the url. An empty title falls back to the url, or to "". A non-empty
	 * result is wrapped in the listening_to string; an empty one is returned as is.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}

				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}

				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}

				// With only some parts present, commas join just those. Title "Song" with only
				// artist "B" gives "Song (B)", and with only year "1999" gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title = new StringBuilder().append(title).append(" (").toString();

					if (hasAlbum)
					{
						title = new StringBuilder().append(title).append(album).toString();

						if (hasArtist)
						{
							title = new StringBuilder().append(title).append(", ").append(artist).toString();
						}

						if (hasYear)
						{
							title = new StringBuilder().append(title).append(", ").append(year).toString();
						}

					}
					else if (hasArtist)
					{
						title = new StringBuilder().append(title).append(artist).toString();

						if (hasYear)
						{
							title = new StringBuilder().append(title).append(", ").append(year).toString();
						}

					}
					else if (hasYear)
					{
						title = new StringBuilder().append(title).append(year).toString();
					}

					title = new StringBuilder().append(title).append(")").toString();
				}

				text = title;

				// A shareable uri is appended after a space, so "Song" with uri "u" becomes "Song
				// u".
				if (item.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text = new StringBuilder().append(text).append(" ").toString();
					}

					text = new StringBuilder().append(text).append(item.uri).toString();
				}

			}
			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}

			}

		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	// Load/Save Playlist

	private SharedPreferences getPlayerPreferences()
	{
		// Shuffle and repeat modes live in this named file under PLAYLIST_MODE and REPEAT_MODE.
		// The list position and player state are kept apart, in the activity's own
		// getPreferences(0) file.
		SharedPreferences preferences = getSharedPreferences("com.fenvanix.washingtonusa.AudioActivity", 0);

		return preferences;
	}

	/**
	 * Falls back in order: the saved PLAYLIST_MODE, the loaded playlist's mode, the service's
	 * mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;

			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();

			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when the layout manager returns -1 because none is
	 * fully visible. When a playlist exists it also saves the player state name and current index.
	 * commit writes synchronously, so the values are stored before this returns.
	 */
	private void savePlaybackState()
	{
		int index;
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		if (layoutManager != null)
		{
			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			preferences = getPreferences(0);

			if (preferences != null)
			{
				editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}

			}

		}

	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
	 * PlaylistManagerReceiver, and the latter falls back to expandPlaylist. maxAge is passed
	 * through unchanged: one day from onCreate and onRestart, or 0 from onCreate when a track info
	 * dialog is pending.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.action.LOAD", null, this, Radio111177_PlaylistManager.class);

		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111177_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The playlist itself goes through Radio111177_PlaylistManager.setCurrentPlaylist, not the
	 * Intent, so it is set before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.action.SAVE", null, this, Radio111177_PlaylistManager.class);

		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111177_playlist.json");
		Radio111177_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets up an empty playlist carrying this screen's id, folder and shuffle mode, then asks the
	 * manager to fill it from the four resource arrays and save the result. The refresh spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Context ctx = getApplicationContext();
		Intent intent = new Intent("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.action.EXPAND", null, ctx, Radio111177_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Radio111177/radio_playlist_482854_504518_111177";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the activity class name, the same id onCreate gives a playlist built directly
		// from resources.
		expander.id = getClass().getName();
		Radio111177_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILES_RES_ID", R.array.Radio111177_track_files);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio111177_track_titles);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio111177_track_descriptions);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio111177_track_types);
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.FILENAME", "Radio111177_playlist.json");
		intent.putExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * The pending fields are set first so the asynchronous answer can find the track. If the
	 * permission is held, the service starts at once and the fields are cleared. If a rationale
	 * should be shown, OK requests the permission; otherwise it is requested directly, and
	 * onRequestPermissionsResult finishes both of those cases.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int index)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the stored pendingRingtoneType as the request code because
								// the listener runs after this method has returned.
								ActivityCompat.requestPermissions(Radio111177.this, new String[] {
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingRingtoneType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}

					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, listener, onCancel);

			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);

			}

		}
		else
		{
			// Example: FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, which is 2, maps to
			// RingtoneManager.TYPE_NOTIFICATION. An unknown code starts nothing but still clears
			// the pending fields.
			switch (requestCode)
			{
				case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
				{
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION:
				{
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case FILE_SAVE_PERMISSION_REQUEST_ALARM:
				{
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{}
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Stores the pending request, then explains the need. OK opens the system page that lets this
	 * package modify settings, and its return lands in onActivityResult with
	 * WRITE_SETTINGS_REQUEST_CODE. Cancel, back or an outside touch drop the request.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int index)
	{
		pendingRingtoneType = requestCode;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						i.setData(Uri.parse("package:com.fenvanix.washingtonusa"));
						startActivityForResult(i, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}

			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, buttonListener, onCancelListener);

	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * a phone ringtone is refused on a device without telephony. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type, and each refusal is
	 * reported with a long toast.
	 */
	private void startSetRingtoneService(int index, int ringtoneType)
	{
		String status = Environment.getExternalStorageState();

		boolean ok = Environment.MEDIA_MOUNTED.equals(status);

		if (ok)
		{
			Intent intent;
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvanix.washingtonusa.SetRingtoneService.AUDIO_ITEM", item);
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
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String name;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException(new StringBuilder().append("Invalid type: ").append(ringtoneType).toString());
			}

		}

		return name;
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the saved row. Autoplay needs both a playlist and a bound service, so without the service it
	 * is left for playerConnection.
	 */
	private void bindPlaylistToList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio111177));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}

		}

		int index;
		SharedPreferences preferences = getPreferences(0);

		if (preferences != null)
		{
			index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}

		}

		boolean samePlaylist;

		if (playlist != null && audioService != null)
		{
			// An explicit autoplay track wins over autoplay on start. Either plays only when the
			// service is stopped, or paused on a different playlist, so returning to a screen that
			// is already playing does not restart the track.
			if (autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}

				// Cleared even when nothing was played, so the extra takes effect at most once.
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}

			}
			else
			{
				return;
			}

			autoPlayOnStart = false;

		}

	}

	/**
	 * Moves the playlist cursor, looks the item up through the adapter and sends a PLAY command
	 * with the index. If the service is not bound yet, a bind is started with the same Intent;
	 * otherwise the now playing display is refreshed at once. Without a bound service nothing is
	 * sent.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter at the same position that is sent to the service as
		// TRACK_INDEX.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem(position): null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = RADIO_PLAYER_TYPE;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);

			startService(intent);

			// updateNowPlaying sets the title only while trackTitleView is null, so dropping the
			// reference makes it write the new track's title. setTrackTitle then finds the view
			// again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}

		}

	}

	/**
	 * True when the service holds the same playlist as this screen. The receivers and the prev and
	 * next buttons use it to tell whether the player belongs to this list.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// Puts the given playlist into the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist target)
	{
		// The service's playlist is replaced by target, with one exception: if it is a different
		// object from ours and not the same playlist as target, the method returns and leaves the
		// service alone.
		if (audioService != null && target != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!audioPlaylist.equals(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(target))
					{
						return;
					}

					// Keeps the service's index while it still points at the current item;
					// otherwise the current item is searched in target by item, then by uri.
					// Example: if the service plays the entry at index 2 but its own index no
					// longer matches, target.indexOf finds 2 and target's cursor is set there.
					int trackIndex = audioPlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							trackIndex = target.indexOf(item);

							if (trackIndex == -1)
							{
								trackIndex = target.indexOfUri(item.uri);
							}

						}
						else
						{
							trackIndex = -1;
						}

					}

					if (target.isValidIndex(trackIndex))
					{
						target.setCurrentIndex(trackIndex);
					}

				}

				// The player state is copied so the list shows the same playing or paused state as
				// the service.
				target.playerState = audioService.getState();
			}

			audioService.setPlaylist(target);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}

	/**
	 * True when there is a bound cache service, a non-empty name, and an existing file at the path
	 * the service reports for that name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Updates both the screen's and the service's playlist and saves the mode for getShuffleMode.
	 * The menu passes a null message for a silent change; the shuffle button passes text to show
	 * as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist = audioService != null? audioService.getPlaylist(): null;

		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}

		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}

	}

	/**
	 * Follows the same pattern for repeat: the service gets the mode through setRepeatMode, the
	 * local playlist through its field, and REPEAT_MODE is stored for getDefaultRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}

		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}

	}

	private boolean canWriteSettings()
	{
		// Below Build.VERSION_CODES.M the write-settings permission is granted at install time, so
		// there is nothing to check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned; only a phone type of PHONE_TYPE_NONE
	 * counts as no telephony.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}

		}

		return hasTelephony;
	}

	/**
	 * Before the menu exists there is no refresh item, so the request is remembered in
	 * refreshSpinning and onCreateOptionsMenu starts the spinner when it builds the menu. The flag
	 * is also saved with the instance state.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}

	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Visibility is restored because the blinker may have stopped while the time was hidden.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again because onStop drops the reference.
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

	private boolean refreshSpinning;
	/**
	 * Whether the refresh action stays in the menu. It is set when the playlist can be expanded
	 * and saved with the instance state.
	 */
	private boolean refreshVisible;
	private MenuItem refreshItem;

	/**
	 * When sharing is enabled, the share item is kept as an always-shown action with a share icon;
	 * otherwise it is removed. The refresh item is removed unless refreshVisible, and a spinner
	 * requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;
		MenuItem item;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			item = menu.findItem(R.id.share);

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

		if (refreshVisible)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		int id = item.getItemId();

		// Shows a "no current track" toast without asking the player.
		if (id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// Saves the list position before expanding, so the list returns to the same row when
			// the new playlist is bound.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.repeat_mode_all)
		{
			// The repeat items need a loaded playlist; without one they fall through to the base
			// class.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.share)
		{
			String text = "";

			// Share text is chosen in order: the service's current track, then the playlist's
			// current item, and last the app name wrapped in listening_to.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();

				// The no_track placeholder is not shared as if it were a track title.
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			String info = text.length() == 0? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)): text;
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, info);
			startActivity(intent);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;
		}
		else
		{
			handled = false;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Only the write-settings return is handled. If writing settings is now allowed, the pending
	 * ringtone request continues with the storage check; otherwise it is dropped. The base class
	 * still sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
			{
				// An empty grantResults array is treated as a refusal. The pending fields are
				// cleared after every result, granted or not.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case FILE_SAVE_PERMISSION_REQUEST_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// The play button gives the service this playlist and its current index, or 0 without a
		// playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = RADIO_PLAYER_TYPE;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null? playlist.getCurrentIndex(): 0;

				intent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
				intent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

				startService(pauseIntent);
			}

		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(stopIntent);
			}

		}
		else if (id == R.id.prev)
		{
			// When this playlist is active, the service moves to the previous track. Otherwise
			// only the local cursor moves and the list is redrawn, without starting playback; next
			// works the same way.
			if (isPlaylistActive())
			{
				Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(playIntent);
			}
			else
			{
				if (playlist != null)
				{
					RecyclerView.Adapter adapter;
					playlist.previous();
					adapter = recyclerView.getAdapter();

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
			if (isPlaylistActive())
			{
				Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

				startService(playIntent);

			}
			else
			{
				if (playlist != null)
				{
					RecyclerView.Adapter adapter;
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					adapter = recyclerView.getAdapter();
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
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the value getShuffleMode
			// reports.
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved mode,
			// so a mode that was never saved counts as OFF.
			Playlist.RepeatMode mode = getDefaultRepeatMode();

			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{}
			}

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each entry's item id is its row, and -1 goes to the base class. Every handled group
		// returns true, even when its feature flag is off or nothing could be done, so the event
		// is consumed.
		int position = item.getItemId();
		Intent intent = null;
		boolean refresh = false;

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem trackItem;

		switch (item.getGroupId())
		{
			case GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsAndSet(FILE_SAVE_PERMISSION_REQUEST_RINGTONE, position);
					}

				}

				return true;
			}
			case GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsAndSet(FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION, position);
					}

				}

				return true;
			}
			case GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(FILE_SAVE_PERMISSION_REQUEST_ALARM, position);
					}
					else
					{
						requestWriteSettingsAndSet(FILE_SAVE_PERMISSION_REQUEST_ALARM, position);
					}

				}

				return true;
			}
			case GROUP_SHARE:
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						String info;
						trackItem = playlist.getItem(position);

						if (trackItem != null)
						{
							info = buildNowPlayingText(trackItem);

							if (info.length() == 0)
							{
								info = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, info);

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
			}
			case GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					trackItem = playlist.getItem(position);

					if (trackItem != null)
					{
						trackItem.type.isLiveStream();

						// The progress dialog's onPrepareDialog starts the lookup for this item.
						pendingTrackItem = trackItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);

					}

				}

				return true;
			}
			// Both PendingIntents take a fresh code from RequestCodes.next(). PendingIntents are
			// matched on their request code, so a repeated code could return an existing one in
			// place of a new one. The playlist load intent lets the service reload this playlist
			// on its own when the download finishes.
			case GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					trackItem = playlist.getItem(position);

					// Only downloadable items that are not live streams are fetched. The play
					// Intent is wrapped in a PendingIntent and handed to the cache so playback can
					// start when the file is ready. A bound cache service receives it directly;
					// otherwise an AudioCacheService Intent carries it.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.fenvanix.washingtonusa.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_MANAGER_PREFIX", Radio111177_PlaylistManager.getExtraPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fenvanix.washingtonusa.extra.TITLE", title);
						}

						Intent loadIntent = Radio111177_PlaylistManager.createLoadIntent(this, "Radio111177_playlist.json");

						// The playlist load Intent gets its own request code, separate from the
						// play Intent's.
						playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(trackItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// Reached when PendingIntent.getService returns null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

				}

				return true;
			}
			case GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					trackItem = playlist.getItem(position);

					// A plain download without playback, through the bound cache service or by
					// Intent.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(trackItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.fenvanix.washingtonusa.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}

				}

				return true;
			}
			case GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist != null && cacheService != null)
				{
					trackItem = playlist.getItem(position);

					if (trackItem != null)
					{
						cacheService.cancelDownload(trackItem.uri);
					}

				}

				return true;
			}
			case GROUP_PLAY:
			case GROUP_PLAY_ALTERNATE:
			{
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case GROUP_PAUSE:
			{
				// Pause and stop act only on the row that is the service's current track in this
				// same playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				return true;
			}
			case GROUP_STOP:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				return true;
			}
			case GROUP_RESET:
			{
				// Resets the stored progress of the row's uri to 0. When that row is the current
				// track here, the service is stopped first. The list is redrawn only when
				// something was reset.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(position), 0);
						}

						refresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(position), 0);
						refresh = true;
					}

					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}

				}

				return true;
			}
			case GROUP_DELETE_CACHED_ITEM:
			{
				if (playlist != null)
				{
					trackItem = playlist.getItem(position);

					if (trackItem != null)
					{
						// Deleted through the bound cache service when available, otherwise by a
						// DELETE Intent to AudioCacheService.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(trackItem.uri);
							return true;
						}

						Intent deleteIntent;

						deleteIntent = new Intent("com.fenvanix.washingtonusa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.fenvanix.washingtonusa.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);

					}

				}

				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}

		}

	}

	//BROADCAST_RECEIVER
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are ignored while the service holds another playlist, so playback of a
		 * different list does not change this screen's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String text;
			int pos;
			String errorMessage;

			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED".equals(action))
			{
				text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.STATE");
				intent.getIntExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(text);

				switch (playerState)
				{
					// Preparing shows the service's now playing text and the pause button and
					// resets progress to 0. Stopped resets progress, shows play and blanks the
					// title unless it already shows no_track. Playing refreshes title, time and
					// ticker. Paused shows play and starts blinking the time.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Playing:
					{
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{}
				}

				// Rows show playback state, so the list is redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra is taken as 0.
					pos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					isTimeDisplayEnabled();
					pos = intent.getIntExtra("com.fenvanix.washingtonusa.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				text = intent.getStringExtra("com.fenvanix.washingtonusa.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. While the player is stopped and the
				// title is not no_track, incoming text is blanked, matching what the Stopped state
				// does.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);

			}
			else if (!"com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED".equals(action) && "com.fenvanix.washingtonusa.broadcast.ERROR".equals(action))
			{
				// An ERROR broadcast that carries a message shows it in the title.
				errorMessage = intent.getStringExtra("com.fenvanix.washingtonusa.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}

			}

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			isCachingEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvanix.washingtonusa.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context c, Intent i)
		{
			String action = i.getAction();
			Playlist focus;
			boolean syncAudio = false;
			String status;

			// LOADED and EXPANDED follow the same steps: note whether the service should follow,
			// take the manager's playlist, apply the stored repeat and shuffle modes, sync it into
			// the service and bind it to the list. The service should follow when it has no
			// playlist or the same one as before. syncAudio is decided before playlist is replaced
			// because it compares against the old playlist.
			if ("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					syncAudio = true;
				}

				Playlist.RepeatMode mode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				focus = Radio111177_PlaylistManager.getCurrentPlaylist();

				if (focus != null)
				{
					playlist = focus;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistToList();

					// A loaded playlist is saved straight back through the manager.
					savePlaylist();

					if (syncAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}

					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updateNowPlaying();

					// Restores the blinking time when the player is paused on this playlist.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}

					isCachingEnabled();
				}

			}
			else if ("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When nothing could be loaded, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					syncAudio = true;
				}

				Playlist.RepeatMode mode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				focus = Radio111177_PlaylistManager.getCurrentPlaylist();

				if (focus != null)
				{
					playlist = focus;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					bindPlaylistToList();

					if (syncAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}

					isCachingEnabled();
				}

				stopRefreshSpinner();

			}
			else if (!"com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws for a status that is not a PlaylistStatus name. Only
				// ERROR_EXPANDING stops the refresh spinner that expandPlaylist started; saving
				// and loading errors are left alone.
				status = i.getStringExtra("com.fenvanix.washingtonusa.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
						default:
						{}
					}

				}

			}

		}
	}

	/**
	 * The bound cache service, or null. Download, reset and delete actions fall back to Intents to
	 * AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheBinding cacheBinding;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// The service is first switched to "audio_cache.dat" and then asked to load
			// "Radio111177_cache.dat" if present, in that order.
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Radio111177_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
			isCachingEnabled();
		}
	};

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{

		Radio111177 activity;

		/**
		 * Walks the playlist, stopping early when cancelled. It brings each tracked item's cache
		 * record in line with the files on disk and with the player, and returns whether anything
		 * changed.
		 */
		@Override
		protected final Boolean doInBackground(Void[] objectsArr)
		{
			Playlist otherPlaylist = activity.playlist;

			boolean changes = false;

			if (otherPlaylist != null && activity.cacheService != null)
			{
				boolean allowOfflineUse = NetworkUtils.isCacheAvailable();
				boolean allowQueueDownloads = NetworkUtils.isDownloadAllowed();

				// With a player bound, only items of the active playlist can be now playing;
				// otherwise nowPlayingItem is AudioItem.empty(), which the items are compared
				// against.
				if (activity.audioService != null)
				{
					boolean isActivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = isActivePlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();
					int size = activity.playlist.size();
					changes = false;

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlayingItem);

							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A record flagged downloaded loses the flag when offline use is
								// not allowed or its file is gone. A record in state DOWNLOADED
								// without the flag gets the flag if the file is there, or falls
								// back to NONE.
								if (cacheItem.downloaded)
								{
									boolean isDownloaded = allowOfflineUse && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!isDownloaded)
									{
										activity.cacheService.setDownloaded(uri, false);
										changes = true;
									}

								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isDownloaded = allowOfflineUse && activity.isCachedFileAvailable(cacheItem.fileName);

									if (isDownloaded)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changes = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued items start downloading when downloads are allowed. A
								// PLAYING or STREAMING state left on an item that is not now
								// playing becomes STOPPED.
								if (allowQueueDownloads && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}

								}
								else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !isNowPlaying))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changes = true;
								}

							}

							// The now playing item is marked STREAMING or PLAYING while playing,
							// or PAUSED while paused.
							if (isActivePlaylist && isNowPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changes = true;

								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changes = true;
								}

							}

						}

					}

				}
				else
				{
					// Without a player only the downloaded-flag checks run. continue skips records
					// that need no change, so changes is set only when a record was updated.
					int size = activity.playlist.size();
					changes = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.downloaded)
								{
									boolean isDownloaded = allowOfflineUse && activity.isCachedFileAvailable(cacheItem.fileName);
									if (isDownloaded)
									{
										continue;
									}

									activity.cacheService.setDownloaded(uri, false);

								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									boolean isDownloaded = allowOfflineUse && activity.isCachedFileAvailable(cacheItem.fileName);

									if (isDownloaded)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

								}

								changes = true;
							}

						}

					}
				}

			}
			else if (activity.playlist != null)
			{
				AudioCacheService acService = activity.cacheService;
			}

			return new Boolean(changes);
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only for a finished, uncancelled run that changed something.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * On connect the service is stored and the now playing display refreshed. A non-empty service
	 * playlist that is the same as ours replaces ours, so list and player share one instance, and
	 * an empty or missing service playlist receives ours. A different non-empty playlist is left
	 * as is. Then the pending autoplay runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			isTimeDisplayEnabled();
			updateNowPlaying();

			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist libraryPlaylist;

				libraryPlaylist = audioService.getPlaylist();

				if (libraryPlaylist != null && libraryPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(libraryPlaylist))
					{
						playlist = libraryPlaylist;

						audioService.playerType = RADIO_PLAYER_TYPE;
						// isCachingEnabled returns false, so the service's auto start is switched
						// off.
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(libraryPlaylist);
						}

					}

				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoStart(isCachingEnabled());
				}

				isCachingEnabled();

				// An explicit autoplay track plays without the stopped-or-paused check applied
				// below for autoplay on start.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}

			}

		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * True on a fresh launch that did not come from the notification; cleared once autoplay has
	 * been decided.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Sets up the control bar and list, restores dialog and menu state, decides on autoplay and
	 * obtains the playlist. If the manager is idle, an expandable playlist is loaded in the
	 * background and any other playlist is built at once from the resource arrays. If the manager
	 * is busy, its broadcast is awaited, with the spinner shown while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio111177_activity_title);

		ViewStub musicControlsStub;
		musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
			// stub's.
			musicControlsStub.setInflatedId(-1);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean trackInfoPending = false;

		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was running, so it counts as an open track info
			// dialog.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean skipAutoplay = false;
		Intent intent = getIntent();
		// The autoplay extras are read only without saved state, so a rotation does not autoplay
		// again. fromNotification suppresses autoplay on start.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			skipAutoplay = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = !skipAutoplay && savedInstanceState == null;

		if (Radio111177_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio111177_track_types, R.array.Radio111177_track_files);
			if (playlistExpandable)
			{
				refreshVisible = true;

				// 86400000 ms is 24 hours; while a track info dialog is open or pending, 0 is
				// passed instead.
				long maxPlaylistAge = 86400000L;
				if (showingTrackInfo || trackInfoPending)
				{
					maxPlaylistAge = 0;
				}
				loadPlaylist(maxPlaylistAge);
			}
			else
			{
				// A playlist that cannot be expanded is built here synchronously and bound at
				// once, with no broadcast involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio111177/radio_playlist_482854_504518_111177";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio111177_track_files, R.array.Radio111177_track_titles, R.array.Radio111177_track_descriptions, R.array.Radio111177_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				bindPlaylistToList();
			}
		}
		else
		{
			// While the manager is busy, its broadcast will deliver the playlist. On a fresh start
			// the refresh action is shown only for an expandable playlist.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio111177_track_types, R.array.Radio111177_track_files);
				refreshVisible = playlistExpandable;
			}
			if (Radio111177_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies
		// colours.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	//	==================================LifeCycle=======================================

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binds with a START action and the radio player type; serviceBinding prevents a second
		// bind while one is pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playIntent = new Intent("com.fenvanix.washingtonusa.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.fenvanix.washingtonusa.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}

		IntentFilter audioServiceFilter;
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each registration here is paired with one removal there.
		if (audioServiceReceiver == null)
		{
			audioServiceFilter = new IntentFilter("com.fenvanix.washingtonusa.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.fenvanix.washingtonusa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.fenvanix.washingtonusa.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.fenvanix.washingtonusa.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.fenvanix.washingtonusa.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		IntentFilter setRingtoneFilter;
		if (ringtoneReceiver == null)
		{
			setRingtoneFilter = new IntentFilter("com.fenvanix.washingtonusa.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.fenvanix.washingtonusa.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		IntentFilter playlistFilter;
		if (playlistReceiver == null)
		{
			playlistFilter = new IntentFilter("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenvanix.washingtonusa.Radio111177.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}


		updateNowPlaying();

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen, an expandable playlist is refreshed according to the manager's
		// stored status. EXPANDED expands again, SAVED reloads with a one-day maximum age, and any
		// other status does nothing.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Radio111177_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and player state each time the screen loses focus.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saved so the progress dialog, which the activity restores as a managed dialog, can
		// restart the lookup in onPrepareDialog.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is open; otherwise no
		// offset is saved and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// These keys must match the ones read in onCreate.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshVisible);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	// =====================================Back key==================================

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	//=============================================Stop===================================

	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is skipped while the manager is loading or expanding.
		if (playlistExpandable)
		{
			if (!Radio111177_PlaylistManager.isLoadingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Work tied to the visible screen is stopped here: the cache sync task, the player
		// binding, the three receivers, the blinker and the ticker.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is also called for a bind that has not connected yet.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		if (blinker != null)
		{
			blinker.stop();
		}
		stopBlinking();
		// The ticker may be posted on either view, so both are cleared.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressTicker);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressTicker);
		}

		// Dropping these makes updateNowPlaying write the title again after a restart, and makes
		// resetProgress look the seek bar up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	//=============================================Destroy===================================

	@Override
	protected void onDestroy()
	{
		// Cancels a running lookup and drops the pending item and the service reference.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	//===============================AUDIO_SEVICES FUNCTIONS CONTROLS==================================================

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so the text is still saved and
		// shown again after recreation.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when the player is playing and holds this playlist;
		// otherwise play shows. Example: a service playing a different playlist leaves play
		// visible here.
		boolean recentPlaylistUsed = isPlaying && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (recentPlaylistUsed)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (recentPlaylistUsed)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateNowPlaying()
	{
		// Does nothing unless this playlist is active in the service.
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is written only when trackTitleView is null. That is the case on first
				// use and after playTrackAt or onStop dropped the reference.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int timePosition = audioService.getPosition();
				if (timePosition != -1)
				{
					setTimeText(TimeFormatter.format(timePosition));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Removing first keeps repeated calls from stacking several ticker loops
						// on this view.
						timeCurrentView.removeCallbacks(progressTicker);
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}

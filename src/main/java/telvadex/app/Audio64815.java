/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback by sending start-service intents to a bound playback service while it learns of state
 * changes from local broadcasts. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by a playlist manager service, which reports back through broadcasts;
 * each new playlist is then matched against the one the service already plays. A cache service is
 * bound beside the player, and a background task brings the tracks' cache states in line with the
 * files on disk. Context menu actions set a track as ringtone, notification or alarm sound through
 * a write-settings and storage permission flow, share a track, or fetch its metadata into a
 * dialog. onStart binds the services and registers the receivers, onStop undoes both, and shuffle
 * and repeat modes persist in a shared preferences file that serves as their source of truth.
 */
package telvadex.app;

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
import android.graphics.drawable.Drawable;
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
import android.view.SubMenu;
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
 * The activity is its own click, track-selection and context-menu listener, which is why
 * refreshAdapter passes this three times when it builds the PlaylistAdapter.
 */
public class Audio64815 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Dialog ids for the managed dialogs: 2 is the track info dialog and 3 the progress dialog
	 * shown while its metadata is fetched; onCreateDialog and onPrepareDialog switch on both.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = TRACK_INFO_DIALOG_ID + 1;

	/**
	 * These three ids (1, 2, 3) serve both as context menu group ids and as runtime permission
	 * request codes, so onContextItemSelected, setRingtoneWithPermission and
	 * onRequestPermissionsResult all switch on the same values; the share group 4 and info group 6
	 * must stay distinct from them.
	 */
	private static final int SET_RINGTONE_REQUEST_ID = 1;
	private static final int SET_NOTIFICATION_REQUEST_ID = SET_RINGTONE_REQUEST_ID + 1;
	private static final int SET_ALARM_REQUEST_ID = SET_RINGTONE_REQUEST_ID + 2;

	/**
	 * Request code for the system write-settings screen opened by showWriteSettingsDialog;
	 * onActivityResult matches it to resume the pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean sessionStarted = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and nulled only in onDestroy, so most callers test
	 * it for null before sending intents to the service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheConnection's connect callback and onStop's unbind; onStart binds the cache
	 * service again only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistCacheUpdater cacheUpdater;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState, restored in
	 * onCreate, reset to 0 whenever new info is shown, and applied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings feed the track info dialog; onPrepareDialog hides a section's heading, line
	 * and text when its string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched; it is saved as a parcelable so a recreated
	 * activity knows a fetch was under way and onCreate then treats the info dialog as showing.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream URI equal to this value makes isNewHtml false, so onPrepareDialog shows an
	 * empty info dialog instead of fetching; the value is carried across instance state under the
	 * key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays; it gates the refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next connection or refreshAdapter call plays track 0; both places clear it so
	 * the auto-play happens once.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only while needRefreshAction is true; the spinner helpers expand or collapse its action
	 * view.
	 */
	private MenuItem refreshItem;
	/**
	 * True means a spinner start is waiting for the menu to exist; onCreateOptionsMenu starts it,
	 * and the flag is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is on screen; its OK and cancel listeners set it false, and
	 * onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate replaces it with the default title id, which share texts
	 * fall back to.
	 */
	int appTitleId = -1;

	/**
	 * -1 in both fields means no ringtone request is pending; they are set before a permission
	 * prompt and cleared on every grant, denial or cancel so a later result cannot act on a stale
	 * item.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Overwritten from the podcast preferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
	 * one already shown instead of queuing another.
	 */
	private Toast toast = null;

	// Colors used for the playback controls and the inactive shuffle/repeat indicators.
	private int controlColor = -536870913;
	private int controlInactiveColor = -536870913;

	/**
	 * Both flags are needed: serviceBindRequested stops onStart and playTrack from binding twice
	 * while a connection is still pending, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean titleBlinkVisible = false;

	/**
	 * Built without a looper argument, so it posts to the thread that constructs the activity, the
	 * main thread; track info callbacks use it to touch dialogs from there.
	 */
	private final Handler handler = new Handler();

	private int lastDisplayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, -1 when absent; the connection callback
	 * or refreshAdapter plays it once and sets it back to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is read from the binder's reference field and may be null, which
			// is why the steps below test audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service already paused on this activity's playlist makes the time text resume
			// blinking at once on reconnect.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist activePlaylist = audioService.getPlaylist();

				// An idle service with no tracks gets this activity's playlist without starting
				// playback; startPosition 0 and no auto-resume keep it from continuing an old
				// position.
				if (activePlaylist == null || activePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(activePlaylist)) {
					// Replace the current playlist maintained by this Activity with the one from the AudioService.
					playlist = activePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// The adapter is pointed at the service's instance so the list shows the
					// service's current track and states rather than the activity's copy.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}

				// Auto-play runs only when a playlist exists; an explicit launch index takes
				// priority over autoPlayPending, and both are cleared so a later reconnect does
				// not replay.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Runs even without a playlist, so the indicators always reflect the persisted modes
			// after connecting.
			updateRepeatIconAndShuffle();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag drops here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The current cache file is set before the per-activity file is merged into it, so
			// merged entries land in the shared file; then a PlaylistCacheUpdater reconciles
			// states off the main thread and onStop cancels it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio64815_cache.dat");
			cacheUpdater = new PlaylistCacheUpdater();
			// The task reads playlist and service fields through this reference, so it must be set
			// before execute.
			cacheUpdater.activity = Audio64815.this;
			cacheUpdater.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility; titleBlinkVisible starts false, so the first tick hides
			// the time and the second shows it, and stopTitleBlink forces it visible again.
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service reports none, so the text falls back to
					// 0:00.
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The update reposts itself only while playing, so pausing or stopping ends
					// the loop; updatePlaybackUi and the Playing broadcast start it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio64815.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onTrackSelected(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasVoiceService()) {
				// External storage availability is checked when the menu item is clicked.
				contextMenu.add(SET_RINGTONE_REQUEST_ID, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				contextMenu.add(SET_NOTIFICATION_REQUEST_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				contextMenu.add(SET_ALARM_REQUEST_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this activity's playlist to the service and asks it to start at the
			// playlist's current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("telvadex.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next are service commands;
				// otherwise only the local selection moves and the list is redrawn, with no
				// playback started.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The current mode is read from preferences, flipped between SEQUENTIAL and
				// SHUFFLE, and applied with a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				String shuffleMsg;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					shuffleMsg = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleMsg = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(shuffleMode, shuffleMsg);
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String repeatMsg;

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step saved and
				// announced by setRepeatMode.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						repeatMsg = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, repeatMsg);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						repeatMsg = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, repeatMsg);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						repeatMsg = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, repeatMsg);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * This builds the share text for one item. Title "A" with album "B" and year "C" gives "A
	 * (B, C)". A web URI is appended after a space. Without a title the URI alone is used. The
	 * result is always passed through the listening_to format string.
	 */
	private String buildTrackText(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String title = item.title;

			// Fields are joined in album, artist, year order with ", " between present ones; for
			// title "A" with only artist "D" and year "C" the text is "A (D, C)", and with none of
			// the three it is just "A".
			if (title != null && title.length() > 0) {
				boolean haveAlbum;
				boolean haveArtist;
				boolean haveComposer;
				String album = item.album;
				String artist = item.artist;
				String composer = item.year;

				haveAlbum = album != null && album.length() > 0;
				haveArtist = artist != null && artist.length() > 0;
				haveComposer = composer != null && composer.length() > 0;

				if (haveAlbum || haveArtist || haveComposer) {
					// Copy title to description.
					trackDescription = title;
					trackDescription += " (";

					if (haveAlbum) {
						trackDescription += album;

						if (haveArtist) {
							trackDescription += ", "; // NON-NLS
							trackDescription += artist;
						}

						if (haveComposer) {
							trackDescription += ", "; // NON-NLS
							trackDescription += composer;
						}
					}
					else if (haveArtist) {
						trackDescription += artist;

						if (haveComposer) {
							trackDescription += ", "; // NON-NLS
							trackDescription += composer;
						}
					}
					else if (haveComposer) {
						trackDescription += composer;
					}

					trackDescription += ")";
				}
				else {
					// Copy title to description.
					trackDescription = title;
				}

				// A remote item's URI is appended after a space, giving for example "A (B)
				// http-uri" for the share text.
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}

					trackDescription += item.uri;
				}
			}
			else {
				// Without a title the URI is used alone, and with neither the empty string goes
				// into the format, so the caller sees a non-empty string that still needs its own
				// fallback check.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The first fully visible row is stored in activity-private preferences so refreshAdapter can
	 * scroll back to it; the manager returns -1 when no row is fully visible, which becomes 0, and
	 * commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					// Store the index at the top of the list.
					editor.putInt("listIndex", index);

					if (playlist != null) {
						// The playlist's player state and current index are stored beside the
						// scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void updateRepeatIconAndShuffle() {
		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		updateShuffleIcon(shuffleMode);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIcon(repeatMode);
	}

	/**
	 * Applies a shuffle mode to both the local and the service playlist, redraws the list,
	 * persists the mode and optionally toasts; menu items pass a null message to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to SHUFFLE reshuffles the local order; SEQUENTIAL only records the
				// mode here.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service playlist is reshuffled only when its order differs from the local one,
			// so when both share an order the track being played keeps its place in the visible
			// list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.hasSameOrder(playlist))) {
				// Generate a new shuffle for the playlist being played by the service if it isn't the same
				// playlist managed by this activity.
				servicePlaylist.shuffle();
			}
		}

		refreshAdapter();

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// getPlaylistMode reads this key first, so the stored value wins over any
				// playlist's own field on the next read.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			int modeColor;

			// SEQUENTIAL and unknown modes reset the plain icon and use the inactive tint; SHUFFLE
			// keeps the current drawable and takes the active tint.
			switch (mode) {
				case SEQUENTIAL:
					Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleView.setImageDrawable(shuffleDrawable);
					modeColor = controlInactiveColor;
					break;

				case SHUFFLE:
					modeColor = controlColor;
					break;

				default:
					Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleView.setImageDrawable(defaultDrawable);
					modeColor = controlInactiveColor;
					break;
			}

			shuffleView.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service, the local playlist and the indicator, then persists it under
	 * "REPEAT_MODE", which getRepeatMode reads before any other source.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			int modeColor;

			// ONE_TRACK switches to the repeat-one icon; OFF, ALL_TRACKS and unknown values use
			// the plain icon, and the SRC_IN filter applied after the switch sets the final tint
			// for every case.
			switch (mode) {
				case OFF:
					Drawable repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(repeatDrawable);
					modeColor = controlInactiveColor;
					break;

				case ONE_TRACK:
					Drawable repeatOneDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatView.setImageDrawable(repeatOneDrawable);
					modeColor = controlColor;
					break;

				case ALL_TRACKS:
					Drawable repeatAllDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(repeatAllDrawable);
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					modeColor = controlColor;
					break;

				default:
					Drawable defaultDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(defaultDrawable);
					modeColor = controlInactiveColor;
					break;
			}

			repeatView.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service is playing this activity's playlist; any other case
		// shows play, and exactly one of the two buttons is visible after each call.
		boolean setToPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (setToPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (setToPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewHtml(String html) {
		// Null is never new, so a live item without a URI goes straight to the empty info dialog.
		boolean isNew = html != null && ! html.equals(lastBadHtml);

		return isNew;
	}

	private boolean isFileCached(String fileName) {
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// path the service reports.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * A null result or the shared TrackInfo2.empty() instance leaves only the item title; artist,
	 * album and year are always cleared, so those dialog sections stay hidden, and the description
	 * always comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcastText;

		// A result identical to TrackInfo2.empty() is treated the same as no result.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			// With a song title, item "A" and song "S" become "A", a blank line and "S"; the
			// stream text has five lines: online or offline status, current and unique listeners,
			// peak, maximum and bitrate.
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
			// A non-zero streamStatus selects the online label; zero selects offline.
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// The fetch is marked over at once, and the dialog work is posted so it runs on the main
		// thread even when a metadata task calls back from elsewhere.
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog goes before fillTrackInfo and showDialog, and
					// showingTrackInfo is set first so onPrepareDialog fills the views instead of
					// leaving them stale.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// The track-info helpers' steps: the request is over, the dialog scrolls to its top, and the
	// dialog is about to show.
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track if the service
	// is already playing the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens; if the service has no playlist, the
		// new one is handed over as is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// Both callers assign the field before calling, so this compares against the new
				// playlist; an identical playlist keeps its index, while a playlist that is
				// neither identical nor the same as the new one makes the method return without
				// handing anything over.
				if (! servicePlaylist.isIdenticalTo(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only while it points at the item the
					// service is playing in the new playlist too.
					if (index == -1 || ! newPlaylist.isValidIndex(index) || ! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state whenever the service has a
				// playlist, so the list renders playing or paused rows correctly.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private SharedPreferences getAppPreferences() {
		// A named file shared by every activity, unlike getPreferences in savePlaybackState, which
		// is private to this one; repeat and shuffle modes live here so they stay the same across
		// screens.
		SharedPreferences prefs = getSharedPreferences("telvadex.app.AudioActivity", Context.MODE_PRIVATE);

		return prefs;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;

		// The stored name defaults to OFF; a name that is not a constant would make valueOf throw
		// IllegalArgumentException, and the playlist, service and OFF fallbacks run only when the
		// preferences object is null.
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode playlistMode = null;

		if (prefs != null) {
			// Same pattern as getRepeatMode, defaulting to SEQUENTIAL, with the preferences taking
			// priority over the playlist and service values.
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private boolean isPlayingPlaylist() {
		// Most playback branches and every service broadcast depend on this: it holds only when
		// the bound service's playlist is the same as this activity's.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void playTrack(int index) {
		// The selection moves even without a service, so the list shows the chosen row; playback
		// starts only if the adapter has an item at that index and the service is known.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("telvadex.app.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView makes setTitleText look the view up again and lets
			// updatePlaybackUi rewrite the title for the new track.
			titleView = null;

			// Without a bound connection the play intent is also used to bind, and the UI update
			// is left to onServiceConnected.
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with the row layout; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio64815));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Scrolls back to the row stored by savePlaybackState, or the top when none was
			// stored.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());

				// Java's && binds before ||, so auto-play runs when the service is stopped, or
				// when it is paused on a different playlist; a pause on this playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && ! isActive) {
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else {
				// Without a launch index and without autoPlayPending the method returns, leaving
				// the flag as it is.
				if (! autoPlayPending) {
					return;
				}

				boolean isActive = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && ! isActive) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The seek bar is looked up again on each call because onStop drops the reference; with no
	 * seek bar in the layout nothing at all is updated.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view reference was dropped, no text is
					// recorded, or the no-track text is shown, so a title set by a broadcast is
					// not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String currentTime;

					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00; the same duration is the seek bar's maximum.
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is installed on every call; user drags seek only while the service
				// plays this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// When the service does not play this playlist, controls reset to a disabled bar, 0:00
			// times, the no-track title and a steady time text.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetSeekBar() {
		// Re-looks up the seek bar when needed, because onStop nulls it and a Stopped broadcast
		// may come first.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void startTitleBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopTitleBlink() {
		// The timer stops only while the time view exists; it is forced visible so a stop between
		// ticks does not leave the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Shows the refresh progress, or remembers to show it once the menu item exists.
	private void startRefreshSpinner() {
		boolean pending;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else {
			pending = true;
		}

		// True here records that the menu item did not exist yet; onCreateOptionsMenu calls this
		// again once refreshItem is set.
		refreshSpinning = pending;
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTitleText(String text) {
		// The text is recorded even when the view is missing, so onSaveInstanceState can carry it
		// and later comparisons with the no-track text still work.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio64815_activity_title);
		// The controls stub is inflated with NO_ID so the inflated layout keeps its own ids, which
		// the lookups below and applyToolbarColors rely on.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			shuffleView.setOnClickListener(this);
		}

		ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			repeatView.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must provide this view; later methods use recyclerView without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultTitleId(this);
		}

		boolean showingTrackInfoSaved;

		if (savedInstanceState != null) {
			// A pending metadata item counts as a showing dialog, which below makes the playlist
			// load with a zero maximum age instead of one day.
			showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoSaved;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (gettingTrackInfoItem != null) {
				showingTrackInfoSaved = true;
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
				setTitleText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingTrackInfoSaved = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// The launch index is stored for refreshAdapter or the connection callback;
			// autoPlayPending always starts false.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding no new request is sent; the spinner
		// starts only for an expansion, and the result arrives through PlaylistManagerReceiver.
		if (Audio64815_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio64815_track_types,
						R.array.Audio64815_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio64815_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio64815_track_types,
					R.array.Audio64815_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;

				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms; 0 is passed instead when track info
				// was showing or being fetched.
				if (! showingTrackInfo && ! showingTrackInfoSaved) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				else {
					maxAgeMillis = 0L;
				}

				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio64815/playlist_467161_477809_64815";
				expander = expander.addTracks(this, R.array.Audio64815_track_files, R.array.Audio64815_track_titles,
						R.array.Audio64815_track_descriptions, R.array.Audio64815_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}

		// Allow this Activity's volume controls to affect the music audio stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors derive the control color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
						trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}

			case TRACK_INFO_PROGRESS_DIALOG_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog interrupts the metadata task and clears
						// the pending item, so no info dialog pops up later.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});

				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			// Each section follows the same rule: an empty value hides its heading, line and text,
			// and a present value fills and shows them; a missing title shows the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null) {
					String title = trackInfoTitle;

					if (title == null || title.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					}

					titleTextView.setText(title);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the content
							// height exists; it is only restored when the description section is
							// shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
			final AudioItem pendingItem = gettingTrackInfoItem;

			if (pendingItem != null) {
				// Live streams go through DialogHost when their URI is new; a URI matching
				// lastBadHtml, or a null one, shows the empty info dialog without a request.
				boolean isLiveStream = pendingItem.type.isLiveStream();

				if (isLiveStream) {
					String html = pendingItem.uri;

					if (isNewHtml(html)) {
						gettingTrackInfoItem = pendingItem;

						final DialogHost.DialogListener metadataListener = new Audio64815$16(this, pendingItem);

						DialogHost streamTask = new DialogHost(metadataListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { html });
					}
					else {
						showTrackInfo(pendingItem, TrackInfo2.empty());
					}
				}
				else {
					gettingTrackInfoItem = pendingItem;

					final TrackInfoListener metadataListener = new Audio64815$17(this, pendingItem);

					boolean useAsset = pendingItem.isAsset();

					// Assets are opened by file descriptor under the playlist folder, so folder
					// "music" and URI "a.mp3" give "music/a.mp3", and an empty or missing folder
					// gives "a.mp3".
					if (useAsset) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
						trackInfoTask = assetTask;

						try {
							String assetFileName = pendingItem.uri;
							String path = (playlist != null) ? playlist.folder : null;
							String fullAssetFileName;

							if (path != null && ! "".equals(path)) {
								fullAssetFileName = path + "/" + assetFileName;
							}
							else {
								fullAssetFileName = assetFileName;
							}

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fullAssetFileName) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio64815$19(this));
							}
						}
					}
					else {
						// Non-asset items are read from their URI by the stream task, which
						// reports through the same listener.
						StreamTrackInfoTask fileTask = new StreamTrackInfoTask(metadataListener);
						trackInfoTask = fileTask;

						fileTask.execute(new String[] { pendingItem.uri });
					}
				}
			}
			else {
				// With no pending item the dialog is removed in a posted runnable, after
				// onPrepareDialog returns, and an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
							Toast.makeText(Audio64815.this, R.string.error_could_not_get_selected_item, Toast
									.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio64815_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved JSON playlist if it is younger than the given age;
		// the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent playlistIntent = new Intent("telvadex.app.Audio64815.PlaylistManager.action.LOAD", null, this,
				Audio64815_PlaylistManager.class);
		playlistIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio64815_playlist.json");
		playlistIntent.putExtra("telvadex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	private void savePlaylist() {
		Intent playlistIntent = new Intent("telvadex.app.Audio64815.PlaylistManager.action.SAVE", null, this,
				Audio64815_PlaylistManager.class);
		playlistIntent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio64815_playlist.json");
		// The playlist travels through the manager's static holder, so it must be set before the
		// intent is sent.
		Audio64815_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("telvadex.app.Audio64815.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio64815_PlaylistManager.class);

		// The seed playlist carries only path, modes and owner; the manager fills tracks from the
		// resource ids below and saves them because SAVE_AFTER_EXPANDING is true.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio64815/playlist_467161_477809_64815";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio64815_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("telvadex.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio64815_track_files);
		intent.putExtra("telvadex.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio64815_track_titles);
		intent.putExtra("telvadex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio64815_track_descriptions);
		intent.putExtra("telvadex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio64815_track_types);
		intent.putExtra("telvadex.app.PlaylistManager.extra.FILENAME", "Audio64815_playlist.json");
		intent.putExtra("telvadex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status in
		// PlaylistManagerReceiver.
		startRefreshSpinner();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here mirror the ones onCreate reads; the dialog scroll is read from the live view
		// only while the info dialog is showing.
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! serviceBindRequested) {
			// Bind to the audio service.
			serviceBindRequested = true;
			// The bind intent carries the START action and player type 0, the same type the play
			// button sends.
			Intent bindIntent = new Intent("telvadex.app.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// All five playback broadcasts go to one receiver, which ignores them unless the
			// service plays this playlist.
			IntentFilter intentFilter = new IntentFilter("telvadex.app.broadcast.STATE_CHANGED");

			intentFilter.addAction("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("telvadex.app.broadcast.POSITION_CHANGED");
			intentFilter.addAction("telvadex.app.broadcast.TRACK_CHANGED");
			intentFilter.addAction("telvadex.app.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("telvadex.app.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("telvadex.app.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"telvadex.app.Audio64815.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("telvadex.app.Audio64815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("telvadex.app.Audio64815.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("telvadex.app.Audio64815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("telvadex.app.Audio64815.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The service is usually not connected yet here, so this mostly shows the idle state until
		// onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is written on every pause so refreshAdapter can restore it after
		// rotation or return.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && ! Audio64815_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdater != null) {
			cacheUpdater.cancel(true);
			cacheUpdater = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped so the next lookups find the views of whatever layout
		// is current.
		titleView = null;
		seekBar = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled before super so it cannot reach a destroyed activity's
		// dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action shows in the bar when room allows; otherwise the menu item is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Only an expandable playlist offers refresh, and a spinner start saved while the menu was
		// absent runs now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();

			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				MenuItem shuffleMenuItem;

				shuffleMenuItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id
						.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null) {
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();

			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem repeatMenuItem;
				int repeatMenuItemId;

				switch (repeatMode) {
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
				}

				repeatMenuItem = repeatModeMenu.findItem(repeatMenuItemId);

				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.share: {
				String trackDescription = "";

				// A prepared service supplies the now-playing text, and a remote item adds its
				// URI; otherwise the local current item's text is built, and an empty result falls
				// back to the app title.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";  // NON-NLS
						}

						trackDescription += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					trackDescription = buildTrackText(currentItem);
				}

				if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain"); // NON-NLS
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				result = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle entries return false, so super also receives the selection after the
				// mode is applied.
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_all:
				// Repeat entries change the mode only when a playlist exists and return false
				// otherwise so super can handle them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else {
					result = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else {
					result = false;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else {
					result = false;
				}

				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expansion so refreshAdapter can return to it
				// when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			default:
				result = false;
				break;
		}

		if (! result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to a stopped activity an expandable playlist is refreshed: EXPANDED status
		// re-expands and SAVED status reloads if under a day old.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio64815_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private boolean canWriteSettings() {
		boolean hasPermission;

		// Below API 23 there is no separate write-settings permission, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		else {
			hasPermission = true;
		}

		return hasPermission;
	}

	private boolean hasVoiceService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A null telephony manager counts as having voice service; only PHONE_TYPE_NONE disables
		// ringtone options.
		boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return result;
	}

	/**
	 * Records the request, then either asks for storage permission or, when granted, sets the
	 * sound and clears the pending fields; a denial or cancel in the rationale dialog clears them
	 * too.
	 */
	private void setRingtoneWithPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is the menu group id, so
								// onRequestPermissionsResult can tell which sound type to set.
								ActivityCompat.requestPermissions(Audio64815.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Maps the request id to the RingtoneManager type; an unknown id sets nothing but
			// still clears the pending state.
			switch (requestCode) {
				case SET_RINGTONE_REQUEST_ID:
					setRingtoneForType(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_REQUEST_ID:
					setRingtoneForType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_REQUEST_ID:
					setRingtoneForType(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void setRingtoneForType(int itemIndex, int type) {
		String state = Environment.getExternalStorageState();

		// Needs mounted external storage, a playlist, a valid index, a non-live item and, for
		// ringtones, a phone radio; each failure shows a toast naming the problem.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String msg;
			int toastLength;

			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String alarmName = getRingtoneTypeName(type);
						msg = getString(R.string.unable_to_set_live_stream, alarmName);
						toastLength = Toast.LENGTH_LONG;
						Toast.makeText(this, msg, toastLength).show();
					}
					else {
						boolean cantSetRingtone = ! hasVoiceService() && type == RingtoneManager.TYPE_RINGTONE;

						if (cantSetRingtone) {
							msg = getString(R.string.unable_to_set_ringtone_on_wifi);
							toastLength = Toast.LENGTH_LONG;
							Toast.makeText(this, msg, toastLength).show();
						}
						else {
							// The service receives the item, folder and type, and reports back
							// through the RINGTONE_SET or ERROR broadcasts registered in onStart.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("telvadex.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("telvadex.app.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					msg = getString(R.string.error_could_not_get_selected_item);
					toastLength = Toast.LENGTH_LONG;
					Toast.makeText(this, msg, toastLength).show();
				}
			}
			else {
				msg = getString(R.string.error_no_playlist);
				toastLength = Toast.LENGTH_LONG;
				Toast.makeText(this, msg, toastLength).show();
			}
		}
		else {
			String alarmName = getRingtoneTypeName(type);
			String msg = getString(R.string.unable_to_set_no_external_storage, alarmName);
			int toastLength = Toast.LENGTH_LONG;
			Toast.makeText(this, msg, toastLength).show();
		}
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult resumes the pending request afterwards.
	 */
	private void showWriteSettingsDialog(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:telvadex.app"));
						startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
	}

	private String getRingtoneTypeName(int type) {
		int typeNameId;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			default:
				// Only alarm, ringtone and notification types have names; any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String typeName = getString(typeNameId);

		return typeName;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST_ID: {
				// An empty result array, as for an interrupted request, counts as denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case SET_NOTIFICATION_REQUEST_ID: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case SET_ALARM_REQUEST_ID: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending fields are cleared after every result, including codes handled by super.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id carries the list position from onCreateTrackMenu; -1 passes the selection to
		// super.
		int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			switch (item.getGroupId()) {
				case SET_RINGTONE_REQUEST_ID: {
					if (ringtoneMenuEnabled) {
						// Settings must be writable before the ringtone can be set.
						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_RINGTONE_REQUEST_ID, itemIndex);
						}
						else {
							showWriteSettingsDialog(SET_RINGTONE_REQUEST_ID, itemIndex);
						}
					}

					break;
				}

				case SET_NOTIFICATION_REQUEST_ID: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_NOTIFICATION_REQUEST_ID, itemIndex);
						}
						else {
							showWriteSettingsDialog(SET_NOTIFICATION_REQUEST_ID, itemIndex);
						}
					}

					break;
				}

				case SET_ALARM_REQUEST_ID: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(SET_ALARM_REQUEST_ID, itemIndex);
						}
						else {
							showWriteSettingsDialog(SET_ALARM_REQUEST_ID, itemIndex);
						}
					}

					break;
				}

				case 4: {
					if (shareMenuEnabled) {
						String trackDescription;
						Intent intent = null;

						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(itemIndex);

							if (playlistItem != null) {
								// An empty description falls back to the app title before the
								// share chooser is launched.
								trackDescription = buildTrackText(playlistItem);

								if (trackDescription.length() == 0) {
									trackDescription = getString(R.string.listening_to, AppTitles.getTitle(
											this, appTitleId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");  // NON-NLS
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				}

				case 6: {  // Track info
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemIndex);

						if (playlistItem != null) {
							// The item is stored before showDialog because onPrepareDialog for the
							// progress dialog reads it to start the fetch.
							playlistItem.type.isLiveStream();
							gettingTrackInfoItem = playlistItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}

					break;
				}

				case 11: {  // Download the track to the cache, then play it
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemIndex);

						// Only cacheable, non-live items are downloaded; the service play intent
						// is wrapped in a PendingIntent so the cache service can start playback
						// once the file is ready.
						if (playlistItem != null && playlistItem.isCacheable() && ! playlistItem.type.isLiveStream()) {
							int pendingId = IdGenerator.nextId();
							Playlist cacheComplete = playlist;
							String cacheCompleteTitle = playlistItem.title;
							Intent cacheCompleteIntent = new Intent("telvadex.app.audio.action.PLAY", null, this,
									AudioService.class);
							cacheCompleteIntent.putExtra("telvadex.app.extra.TRACK_INDEX", itemIndex);
							cacheCompleteIntent.putExtra("telvadex.app.extra.PLAYER_TYPE", 0);

							if (cacheComplete != null) {
								cacheCompleteIntent.putExtra("telvadex.app.extra.PLAYLIST_ID", cacheComplete.id);
							}

							cacheCompleteIntent.putExtra("telvadex.app.extra.PLAYLIST_MANAGER_PREFIX",
									Audio64815_PlaylistManager.getActionPrefix());

							if (cacheCompleteTitle != null && ! cacheCompleteTitle.isEmpty()) {
								cacheCompleteIntent.putExtra("telvadex.app.extra.TITLE", cacheCompleteTitle);
							}

							Intent loadIntent = Audio64815_PlaylistManager.createLoadIntent(this,
									"Audio64815_playlist.json");
							// Each PendingIntent gets a fresh request code so it does not match
							// and replace an earlier one.
							int loadReqId = IdGenerator.nextId();
							PendingIntent loadPendingIntent = PendingIntent.getService(this, loadReqId,
									loadIntent, 0);
							cacheCompleteIntent.putExtra("telvadex.app.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);
							PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId,
									cacheCompleteIntent, 0);

							// With a bound cache service the download starts directly; otherwise a
							// DOWNLOAD intent with autoplay carries the same play PendingIntent.
							if (playPendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(playlistItem.uri, false, true, playPendingIntent);
								}
								else {
									Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("telvadex.app.extra.FROM_URI", playlistItem.uri);
									cacheIntent.putExtra("telvadex.app.extra.AUTOPLAY", true);
									cacheIntent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case 12: {  // Add track to cache
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemIndex);

						if (playlistItem != null && playlistItem.isCacheable() && ! playlistItem.type.isLiveStream()) {
							// Queues a download without autoplay, through the bound service or a
							// DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.download(playlistItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("telvadex.app.extra.FROM_URI", playlistItem.uri);
								cacheIntent.putExtra("telvadex.app.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}

					break;
				}

				case 13: {  // Remove track from cache
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem playlistItem = playlist.getItem(itemIndex);

						if (playlistItem != null) {
							cacheService.cancelDownload(playlistItem.uri);
						}
					}

					break;
				}

				case 14:
				case 15: {  // Play track from list position
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {  // Pause track
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}

					break;
				}

				case 17: {  // Stop track
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}

					break;
				}

				case 18: {  // Reset track
					boolean updateList = false;

					if (audioService != null && playlist != null) {
						// For the playing row the service also seeks to 0; for any row the stored
						// progress is set to 0 when the cache service is bound, and the list is
						// redrawn if either happened.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								String trackUri = playlist.getUri(itemIndex);
								cacheService.setItemProgress(trackUri, 0);
							}

							updateList = true;
						}
						else if (cacheService != null) {
							String trackUri = playlist.getUri(itemIndex);
							cacheService.setItemProgress(trackUri, 0);
							updateList = true;
						}

						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19: {  // Delete track file from cache
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemIndex);

						if (playlistItem != null) {
							// Deletes through the bound service or, when unbound, a DELETE intent
							// to the cache service.
							if (cacheService != null) {
								cacheService.deleteCachedFile(playlistItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("telvadex.app.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("telvadex.app.extra.FROM_URI", playlistItem.uri);
								startService(cacheIntent);
							}
						}
					}

					break;
				}

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actionColor) {
		// -1 means no swatch color, so the panel keeps its background; the action color is applied
		// either way.
		if (toolbarColor != -1) {
			toolbarSwatchColor = toolbarColor;

			LinearLayout playbackControlPanel = (LinearLayout) findViewById(R.id.music_controls);

			if (playbackControlPanel != null) {
				playbackControlPanel.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColors(actionColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyToolbarColors(int color) {
		// -1 derives the active color from the toolbar theme's foreground; with no toolbar theme
		// the previous controlColor stays.
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeId));
				controlColor = color;
			}
		}
		else {
			controlColor = color;
		}

		// The inactive color starts equal to the active one and is dimmed only when a toolbar
		// theme exists.
		controlInactiveColor = controlColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			controlInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeId), controlColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null) {
			trackTitleView.setTextColor(controlColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(controlColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null) {
			prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null) {
			nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			// Shuffle and repeat start with the inactive tint; updateShuffleIcon and
			// updateRepeatIcon later retint them by mode.
			shuffleView.setColorFilter(controlInactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			repeatView.setColorFilter(controlInactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null) {
			timeTotalView.setTextColor(controlColor);
		}
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! "telvadex.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"telvadex.app.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Relay messages from the Playlist Manager to the user and update the Activity properly.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// updateService is computed before the playlist field changes, so it compares the
			// service's playlist with the old local one.
			String action = intent.getAction();

			if ("telvadex.app.Audio64815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio64815_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// The loaded playlist takes the persisted modes, is synced with the service,
					// shown, and saved back through the manager.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateRepeatIconAndShuffle();
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// A service paused on this playlist starts the time blink again after reload.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			}
			else if ("telvadex.app.Audio64815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or expired saved playlist falls back to expanding from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("telvadex.app.Audio64815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio64815_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateRepeatIconAndShuffle();

					// Same path as a load, without the save, since the manager saves after
					// expanding; the spinner stops in any case.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if (! "telvadex.app.Audio64815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "telvadex.app.Audio64815.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs action,
				// stopping the spinner.
				String statusName = intent.getStringExtra("telvadex.app.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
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

			// Broadcasts are ignored whenever the service plays another playlist, so another
			// screen's playback never changes these controls.
			if (! isPlayingPlaylist()) {
				// Ignore broadcasts from AudioService when it is playing a different playlist.
				return;
			}

			if ("telvadex.app.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("telvadex.app.extra.STATE");
				intent.getIntExtra("telvadex.app.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				// Preparing shows the title and pause button, Stopped resets time and clears a
				// shown title, Playing refreshes the whole panel and restarts progress, and Paused
				// starts the blink.
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}

						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}

					default: {
						break;
					}
				}

				// Every state change redraws the list so row indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("telvadex.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("telvadex.app.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("telvadex.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("telvadex.app.extra.NOW_PLAYING_TEXT");

				// An empty title shows the no-track text; while stopped with another title shown
				// the text is cleared instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && ! statusText.equals(getString(R.string.no_track))) {
					// Keep the title cleared while playback is stopped.
					title = "";
				}

				setTitleText(title);
			}
			else if (! "telvadex.app.broadcast.TRACK_CHANGED".equals(action)
					&& "telvadex.app.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the title.
				String possibleTitle = intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");

				if (possibleTitle != null) {
					setTitleText(possibleTitle);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the playback state.
	final class PlaylistCacheUpdater extends AsyncTask<Object, Void, Boolean> {
		Audio64815 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			// Reads activity fields from a background thread and returns whether any state
			// changed, so onPostExecute redraws the list on the main thread.
			boolean contentChanged = false;
			Playlist currentPlaylist = activity.playlist;

			if (currentPlaylist != null && activity.cacheService != null) {
				// cancelQueued holds the auto-download setting; caching disallowed makes every
				// file count as not cached.
				boolean cachingEnabled = CacheSettings.isCachingAllowed();
				boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem;

					// Outside the playing playlist, AudioItem.empty() stands for the current item
					// so no row matches it.
					if (isPlayingPlaylist) {
						currentAudioItem = activity.audioService.getCurrentItem();
					}
					else {
						currentAudioItem = AudioItem.empty();
					}

					final int trackCount = activity.playlist.size();

					for (int index = 0; index < trackCount && ! isCancelled(); ++index) {
						AudioItem playlistItem = activity.playlist.getItem(index);

						if (playlistItem != null) {
							final String trackUri = playlistItem.uri;
							boolean itemIsCurrent = playlistItem.isSameAs(currentAudioItem);

							if (activity.cacheService.isItemKnown(trackUri)) {
								CacheItem item = activity.cacheService.getCacheItem(trackUri);

								// A cached flag with no file clears the flag; a DOWNLOADED item
								// without the flag gets it if the file exists and otherwise drops
								// to NONE.
								if (item.cached) {
									boolean fileIsCached = cachingEnabled && activity.isFileCached(item.fileName);

									if (! fileIsCached) {
										activity.cacheService.setItemFlag(trackUri, false);
										contentChanged = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileIsCached = cachingEnabled && activity.isFileCached(item.fileName);

									if (fileIsCached) {
										activity.cacheService.setItemFlag(trackUri, true);
									}
									else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}

									contentChanged = true;
								}

								// The state comes from the snapshot read before the updates above.
								CacheItem.CacheState state = item.state;

								// With auto-download on, a QUEUED cacheable non-live item is
								// handed to download again; PLAYING or STREAMING rows that are not
								// the current item of the playing playlist become STOPPED.
								if (cancelQueued && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable() && ! playlistItem.type.isLiveStream()) {
										activity.cacheService.download(playlistItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (! isPlayingPlaylist || ! itemIsCurrent)) {
									activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									contentChanged = true;
								}
							}

							if (isPlayingPlaylist && itemIsCurrent) {
								CacheItem.CacheState state;

								// The current item takes STREAMING or PLAYING while playing and
								// PAUSED while paused; in any other state continue leaves it
								// untouched.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}

								activity.cacheService.setItemStatus(trackUri, state);
								contentChanged = true;
							}
						}
					}
				}
				else {
					// Without a service only the cached flags and DOWNLOADED states are
					// reconciled, and playback states are left as they are.
					final int trackCount = activity.playlist.size();

					for (int index = 0; index < trackCount && ! isCancelled(); ++index) {
						AudioItem playlistItem = activity.playlist.getItem(index);

						if (playlistItem != null) {
							final String trackUri = playlistItem.uri;

							if (activity.cacheService.isItemKnown(trackUri)) {
								CacheItem item = activity.cacheService.getCacheItem(trackUri);

								if (item.cached) {
									boolean fileIsCached = cachingEnabled && activity.isFileCached(item.fileName);

									if (fileIsCached) {
										// A row whose file is present is skipped, so
										// contentChanged stays false for it.
										continue;
									}

									activity.cacheService.setItemFlag(trackUri, false);
								}
								else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									boolean fileIsCached = cachingEnabled && activity.isFileCached(item.fileName);

									if (fileIsCached) {
										activity.cacheService.setItemFlag(trackUri, true);
									}
									else {
										activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}

								contentChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(contentChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean contentChanged) {
			// The list is redrawn only when the task ran to completion and changed something.
			if (! isCancelled() && contentChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

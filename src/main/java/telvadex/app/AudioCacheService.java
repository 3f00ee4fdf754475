/*
 * Keeps the audio cache map for the current cache file in memory and runs its downloads, saves and
 * loads by starting separate downloader, saver, loader and updater services. It turns their local
 * broadcasts into AudioCache broadcasts for the rest of the app. The receivers and API methods
 * share state: currentFileName and cacheMap name the active map, savingFileName and
 * loadingFileName hold the single save and load in flight, and lastChangeTime against
 * lastSavedTime tracks unsaved changes. activeDownloads keeps the service in the foreground while
 * downloads run. onCreate must register the receivers before any results arrive, and onDestroy
 * unregisters them and saves before dropping the map.
 */
package telvadex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Name of the cache file whose map is in cacheMap; empty means none chosen yet, which makes
   * setCurrentFile merge into the next file instead of saving this one.
   */
  private String currentFileName = "";
  /**
   * Name of the file with a save in flight; the saver receiver acts only on results with this
   * name, and startSaver skips a second request for it.
   */
  private String savingFileName;
  /**
   * Name of the file with a load in flight; loadFile skips a repeat request for it and the loader
   * receiver clears it on the normal LOADED, CANCELLED, FILE_NOT_FOUND or ERROR paths.
   */
  private String loadingFileName;
  /**
   * A load held back until the current save ends: the saver receiver loads it after SAVED,
   * CANCELLED or ERROR, and loadFile clears it once it is started.
   */
  private String pendingFileName = "";

  /**
   * Maps keyed by cache file name; static so entries outlive one service instance. Created lazily
   * by registerCacheMap as a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Local, in-process broadcaster set in onCreate; every broadcast this service sends or receives
   * goes through it.
   */
  LocalBroadcastManager broadcastManager;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  private StatusListener listener;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Keys whose download this service started or saw reported as DOWNLOADING. It is set back to
   * null whenever it empties, so null means empty and every reader checks for null.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads holding the service in the foreground: incremented in startDownload,
   * decremented on each finished, cancelled or failed download, and clamped at zero; reaching zero
   * saves the cache and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * hasUnsavedChanges compares these two; every status change moves lastChangeTime forward.
   */
  private long lastChangeTime, lastSavedTime;
  /**
   * lastChangeTime as it stood when the save in flight was started.
   */
  private long savingChangeTime;

  /**
   * Turns delete results reported by a map into DELETED or ERROR broadcasts. It is reattached to
   * each map that becomes cacheMap and detached in onDestroy.
   */
  private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
    @Override public void onDeleted(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Replaced in onCreate if it is null or the EMPTY map, and swapped by switchToFile and by the
   * merge path of the loader receiver.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Every item state change marks the cache dirty by stamping lastChangeTime, then broadcasts
   * STATUS_CHANGE and forwards the change to the optional listener.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override public void onStatusChanged(String key, CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(key, status);
      if (listener != null) {
        listener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Handles saver results only for the file in savingFileName. All three outcomes clear
   * savingFileName and start any deferred load, but only SAVED advances lastSavedTime, so after a
   * cancel or error the cache stays unsaved and the next saveCurrentCache tries again.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("telvadex.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // Uses the change time taken when the save began, not the current time, so changes made
          // during the save still count as unsaved.
          lastSavedTime = savingChangeTime;
          broadcastSaved(fileName);
          // Clearing the name lets a later startSaver for the same file proceed.
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("telvadex.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("telvadex.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadFile(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra: a normal load,
   * applied only if the file is still current, or a merge of another file's map into the current
   * one.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("telvadex.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra(
              "telvadex.app.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // Merge mode: needs a map registered under the loaded name and a file other than the
            // current one. If either is missing, shouldMerge stays false and no LOADED is sent.
            boolean shouldMerge = false;
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
              AudioCacheMap map = getCacheMap(fileName);
              if (map != null) {
                if (map != null) {
                  map.mapListener = mapListener;
                  map.statusListener = statusListener;
                  // Skips the merge when both refer to the same map, which would merge a map into
                  // itself.
                  if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                  }
                  cacheMap = map;
                  // Registered under currentFileName, not fileName, so the merged map replaces the
                  // current file's entry; the entry for fileName is removed below.
                  registerCacheMap(currentFileName, cacheMap);
                }
                final File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  // The delete result is not used on this path.
                  FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                  });
                  fileDelete.execute(path);
                }
                // Records the merged file as gone, so later mergeAndDeleteFile calls for this name
                // do not start the loader again.
                markNotFound(AudioCacheService.this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(fileName);
                }
                shouldMerge = true;
              }
            }
            if (shouldMerge) {
              // Marks the merged result as unsaved so the next saveCurrentCache writes it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if (fileName.equals(currentFileName)) {
            // Takes up the map the loader registered and merges the old cacheMap into it. If no
            // map is registered, switchToFile makes an empty one, and its loadFile call does
            // nothing because loadingFileName still equals fileName until it is cleared below.
            switchToFile(fileName, true);
            if (fileName.equals(pendingFileName)) {
              pendingFileName = "";
            }
            // The merged or loaded content counts as a change so it is saved later.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }
      } else if ("telvadex.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("telvadex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "telvadex.app.extra.MERGE_AND_DELETE", false);
        // In merge mode a missing file is only recorded as not found so it is not requested again;
        // no error is broadcast.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("telvadex.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "telvadex.app.extra.MERGE_AND_DELETE", false);
        // Errors in merge mode are not reported; only the in-flight normal load reports one.
        if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles results from AudioCacheUpdater, which this service starts when a download finishes for
   * a file other than the current one. Every outcome for a pending key removes it and lowers
   * activeDownloads; SAVED also fires the optional autoplay intent and broadcasts DOWNLOADED.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("telvadex.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("telvadex.app.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("telvadex.app.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("telvadex.app.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra(
                "telvadex.app.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                // A cancelled PendingIntent is ignored so the download bookkeeping below still
                // runs.
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // continue
              }
            }
          }
          // Only downloads counted in pendingDownloads lower activeDownloads; for any other key
          // DOWNLOADED is only broadcast.
          if (isDownloadPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              // The cache is saved before the foreground state is dropped when the last download
              // ends.
              saveCurrentCache();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("telvadex.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("telvadex.app.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isDownloadPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("telvadex.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("telvadex.app.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isDownloadPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles downloader events. isCurrent is true when the event is tagged with the current cache
   * file; events for other files are still applied to cacheMap when it already knows the key.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // whether the broadcast belongs to the current audio cache file
      final String audioCacheFileName = intent.getStringExtra("telvadex.app.extra.AUDIO_CACHE_FILENAME");
      final boolean isCurrent = audioCacheFileName != null &&
          audioCacheFileName.equals(currentFileName);
      if ("telvadex.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String key = intent.getStringExtra("telvadex.app.extra.FROM_URI");
        // Records the download as pending but does not touch activeDownloads, which only
        // startDownload raises.
        if (key != null && key.length() > 0 && (isCurrent || cacheMap.isKnown(key))) {
          String str = intent.getStringExtra("telvadex.app.extra.TO_PATH");
          cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
          addPendingDownload(key);
          broadcastDownloading(key, str);
        }
      }
      // Starts a new if chain; the actions are distinct, so at most one branch below runs.
      if ("telvadex.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String key = intent.getStringExtra("telvadex.app.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || cacheMap.isKnown(key)) {
            String str = intent.getStringExtra("telvadex.app.extra.TO_PATH");
            // Each setState call goes through statusListener, which marks the cache dirty and
            // broadcasts the change.
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("telvadex.app.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra(
                  "telvadex.app.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // continue
                }
              }
            }
            // Computed before the key is removed below, since removal would make isDownloadPending
            // false. When isCurrent holds, the counter is lowered even for a key not in the set.
            boolean wasPending = isCurrent || isDownloadPending(key);
            if (pendingDownloads != null &&
                pendingDownloads.contains(key)) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(key, str);
            if (wasPending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          // A download tagged with another cache file is handed to AudioCacheUpdater with
          // SET_DOWNLOADED so that file's saved cache records it. This runs even when the key was
          // also applied to cacheMap above, and only when file name, key and path are all
          // non-empty.
          if (!isCurrent) {
            String path = intent.getStringExtra("telvadex.app.extra.TO_PATH");
            if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
              Intent serviceIntent = new Intent("telvadex.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every extra of the downloader broadcast, such as AUTOPLAY, then sets the
                // three the updater needs.
                serviceIntent.putExtras(intent.getExtras());
              }
              serviceIntent.putExtra("telvadex.app.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
              serviceIntent.putExtra("telvadex.app.extra.KEY", key);
              serviceIntent.putExtra("telvadex.app.extra.PATH", path);
              // ContextCompat calls startForegroundService on API 26 and up and startService below
              // that.
              ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
            }
          }
        }
      } else if ("telvadex.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // Updates the download notification. The title is the text after the last '/', or else
        // after the last '\\', or else the whole path; for example "/cache/a/b.mp3" gives "b.mp3".
        final String key = intent.getStringExtra("telvadex.app.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || cacheMap.isKnown(key)) {
            long progress = intent.getLongExtra("telvadex.app.extra.PROGRESS_BYTES", 0L);
            long progressTotal = intent.getLongExtra("telvadex.app.extra.TOTAL_BYTES", 0L);
            String path = intent.getStringExtra("telvadex.app.extra.TO_PATH");
            int pos;
            String fileTitle = "";
            if (path != null) {
              pos = path.lastIndexOf('/');
              if (pos < 0) {
                pos = path.lastIndexOf('\\');
              }
              if (pos >= 0) {
                fileTitle = path.substring(pos + 1);
              } else {
                fileTitle = path;
              }
            }

            Notification notification = getNotificationBuilder()
                .setContentText(fileTitle)
                .setProgress((int) progressTotal, (int) progress, false)
                .build();
            // Uses the same id as the startForeground call in startDownload, so it updates that
            // notification rather than posting a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("telvadex.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("telvadex.app.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || cacheMap.isKnown(key)) {
            cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
            // Same bookkeeping as a finished download: remove the key, lower the count, and save
            // and leave the foreground at zero.
            if (isCurrent || isDownloadPending(key)) {
              if (pendingDownloads != null &&
                  pendingDownloads.contains(key)) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("telvadex.app.FileDownloader.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("telvadex.app.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || cacheMap.isKnown(key)) {
            cacheMap.setState(key, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("telvadex.app.extra.ERROR_MESSAGE");
            // A downloader message is sent in the FILE extra with no key, while broadcastErrorFor
            // puts the key in FILE and the message in ERROR_MESSAGE.
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("telvadex.app.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("telvadex.app.extra.FILE", message);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            if (isCurrent || isDownloadPending(key)) {
              if (pendingDownloads != null &&
                  pendingDownloads.contains(key)) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Does nothing for a null or empty name; a null map removes that name's entry instead of storing
   * it.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(fileName, map);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, for an unknown name, or before any map was registered.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(fileName);
    }
    return null;
  }

  /**
   * Saves the current map only when it has unsaved changes; startSaver then skips it if a save for
   * the same file is already running.
   */
  private void saveCurrentCache() {
    if (hasUnsavedChanges()) {
      System.currentTimeMillis();
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * Stores a persistent notfound_<fileName> flag that mergeAndDeleteFile checks; apply writes it
   * to disk asynchronously.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(
          "AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putBoolean("notfound_" + fileName, true);
          prefsEditor.apply();
        }
      }
    }
  }

  /**
   * Each broadcast below is local and carries CATEGORY_DEFAULT, matching the filters this service
   * registers in onCreate.
   */
  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE extra and no message, used when no key or text is known.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Error tied to one item: the key goes in FILE and the text in ERROR_MESSAGE.
   */
  final void broadcastErrorFor(String key, String message) {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.ERROR_MESSAGE", message);
    intent.putExtra("telvadex.app.extra.FILE", key);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.FROM_URI", key);
    intent.putExtra("telvadex.app.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status is sent as the enum constant's name string, so receivers must map it back by name.
   */
  private void broadcastStatusChange(String key, CacheItem.CacheState status) {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.STATUS", status.name());
    intent.putExtra("telvadex.app.extra.FILE", key);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.FROM_URI", key);
    intent.putExtra("telvadex.app.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("telvadex.app.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("telvadex.app.extra.FROM_URI", key);
    intent.putExtra("telvadex.app.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Strictly greater: equal times count as saved, and both start at zero, so a fresh service with
   * no changes is clean.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSavedTime;
  }

  @Override public IBinder onBind(Intent intent) {
    // A new binder is made on each bind, wrapping this service.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return true;
  }

  /**
   * Creates the low-importance, silent "audio_cache" channel on API 26 and up, which the download
   * notification builder uses. Each receiver is registered once, guarded by its null check, and
   * the in-flight save and load names are reset when their receivers are registered.
   */
  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces the EMPTY map with a fresh one owned by this service so state changes have
    // somewhere to go.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("telvadex.app.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("telvadex.app.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("telvadex.app.FileDownloader.broadcast.PROGRESS");
      filter.addAction("telvadex.app.FileDownloader.broadcast.CANCELLED");
      filter.addAction("telvadex.app.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      final IntentFilter filter = new IntentFilter("telvadex.app.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("telvadex.app.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("telvadex.app.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      final IntentFilter filter = new IntentFilter("telvadex.app.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("telvadex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("telvadex.app.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("telvadex.app.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      final IntentFilter filter = new IntentFilter("telvadex.app.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("telvadex.app.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("telvadex.app.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Unregisters first so no late result changes state during shutdown. saveCurrentCache must run
   * before cacheMap is nulled, because startSaver needs a non-null map; it registers that map in
   * the static registry, which outlives this instance.
   */
  @Override public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveCurrentCache();
    if (cacheMap != null) {
      // Detaches the listeners so a map still held in the registry no longer calls into this
      // destroyed service.
      cacheMap.statusListener = null;
      cacheMap.mapListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * Built once and reused; callers set the content text before each build, so an earlier text
   * stays unless it is overwritten.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
          "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void addPendingDownload(String key) {
    // Created on first use; adding a key already present has no effect.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system
    // does not restart it after killing it.
    final String action = intent.getAction();
    if (action.equals("telvadex.app.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("telvadex.app.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
      // SAVE_CACHE falls back to the current file. ONLY_IF_CHANGED skips the save when nothing
      // changed; otherwise saveFile saves unconditionally.
      if (fileName == null || fileName.length() == 0) {
        fileName = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("telvadex.app.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveFile(fileName);
      }
    } else if (action.equals("telvadex.app.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("telvadex.app.extra.FILENAME");
      // LOAD_CACHE also falls back to the current file; if both are empty, loadFile ignores the
      // request.
      if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
          currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      loadFile(fileName);
    } else if (action.equals("telvadex.app.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("telvadex.app.AudioCache.action.DOWNLOAD")) {
      final String key = intent.getStringExtra("telvadex.app.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("telvadex.app.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("telvadex.app.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(
          "telvadex.app.extra.AUTOPLAY_INTENT");
      startDownload(key, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("telvadex.app.AudioCache.action.DELETE")) {
      final String key = intent.getStringExtra("telvadex.app.extra.FROM_URI");
      deleteCachedFile(key);
    }
    return START_NOT_STICKY;
  }

  /**
   * Saves the current map under the given name, which need not be currentFileName.
   */
  private void saveFile(String fileName) {
    startSaver(fileName, cacheMap);
  }

  final void loadFile(final String fileName) {
    // Ignores empty names and a repeat of the load already in flight. loadingFileName is set
    // before startService so a second call for the same name is skipped.
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      Intent intent = new Intent(AudioCacheService.this,
          AudioCacheLoader.class);
      intent.putExtra("telvadex.app.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if (fileName.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }

  /**
   * Without a registered map, a fresh empty one is registered for the file and a load is started
   * to fill it. Otherwise the registered map is reused with this service's listeners and, when
   * asked, receives the old map's entries. currentFileName changes last.
   */
  private void switchToFile(String fileName, boolean mergeIfNoExisting) {
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = statusListener;
      registerCacheMap(fileName, cacheMap);
      loadFile(fileName);
    } else {
      map.mapListener = mapListener;
      map.statusListener = statusListener;
      if (mergeIfNoExisting && cacheMap != null && map != cacheMap) {
        map.mergeFrom(cacheMap);
      }
      cacheMap = map;
    }
    currentFileName = fileName;
  }

  private void startSaver(String fileName, AudioCacheMap map) {
    // A save for a different file replaces savingFileName, so the saver receiver then ignores
    // results for the earlier file.
    if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
      Intent intent = new Intent(AudioCacheService.this,
          AudioCacheSaver.class);
      registerCacheMap(fileName, map);
      intent.putExtra("telvadex.app.extra.FILENAME", fileName);
      savingFileName = fileName;
      // Remembers which changes this save covers; see savingChangeTime.
      savingChangeTime = lastChangeTime;
      ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }
  }

  /**
   * Returns true if the key is already pending, is already cached with its file on disk, or a
   * download was started. The service enters the foreground and raises activeDownloads before
   * these checks; if no download ends up pending, the increment is undone. Example: count 0 and a
   * cache hit gives 1, then back to 0, which saves the cache and stops the foreground.
   */
  public final boolean startDownload(final String key, boolean overwrite, boolean autoplay,
                               PendingIntent autoPlayIntent) {
    boolean didStart = false;
    // A key already pending is not downloaded or counted again.
    if (isDownloadPending(key)) {
      didStart = true;
    } else {
      Notification notification = getNotificationBuilder()
          .setContentText("")
          .build();
      activeDownloads++;
      startForeground(R.id.audio_download_notification, notification);
      if (cacheMap != null) {
        if (key != null && key.length() > 0) {
          boolean isDownloaded = false;
          if (!overwrite) {
            if (cacheMap.isCached(key)) {
              String path = cacheMap.getPath(key);
              // A cached entry whose file has been removed from disk falls through to a new
              // download.
              if (new File(path).exists()) {
                isDownloaded = true;
                cacheMap.setState(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("telvadex.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("telvadex.app.extra.FROM_URI", key);
                intent.putExtra("telvadex.app.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                didStart = true;
              }
            }
          }
          if (!isDownloaded && CacheSettings.isCachingAllowed()) {
            cacheMap.setState(key, CacheItem.CacheState.QUEUED);
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            String destFile = cacheMap.createPath(key);
            cacheMap.setPath(key, destFile);
            // set intent
            Intent intent = new Intent(AudioCacheService.this,
                FileDownloader.class);
            intent.putExtra("telvadex.app.extra.FROM_URI", key);
            intent.putExtra("telvadex.app.extra.TO_PATH", cacheMap.getPath(key));
            intent.putExtra("telvadex.app.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("telvadex.app.extra.AUTOPLAY", autoplay);
            // Tags the request with the file current now, so FileDownloaderReceiver can tell later
            // whether the result still belongs to the current file.
            intent.putExtra("telvadex.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("telvadex.app.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
              intent.putExtra("telvadex.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // The overwrite argument only controls the cache check above; the downloader always
            // gets false.
            intent.putExtra("telvadex.app.extra.OVERWRITE", false);
            // The downloader is told that text/html responses are not acceptable.
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra(
                "telvadex.app.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // Added only after the service starts; the later DOWNLOADING event adds it again with
            // no effect.
            addPendingDownload(key);
            didStart = true;
          }
        }
      }
      // Covers a cache hit, caching not allowed, an empty key or a null map: nothing is pending,
      // so the count and foreground state are undone.
      if (!isDownloadPending(key)) {
        activeDownloads--;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveCurrentCache();
          stopForeground(true);
        }
      }
    }
    return didStart;
  }

  final boolean isDownloadPending(String key) {
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }

  // AudioCacheApi
  @Override public final boolean download(final String key) {
    return startDownload(key, false, false, null);
  }

  @Override public final void cancelDownload(final String key) {
    // Only queued or downloading items are cancelled; the bookkeeping happens when the
    // downloader's CANCELLED broadcast arrives.
    if (cacheMap != null && key != null && key.length() > 0) {
      CacheItem.CacheState state = cacheMap.getState(key);
      if (state == CacheItem.CacheState.QUEUED ||
          state == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("telvadex.app.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("telvadex.app.extra.FROM_URI", key);
        intent.putExtra("telvadex.app.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("telvadex.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Returns true when the item was cached and its removal was handled. With no path it returns
   * true without changing the item. With an existing file it deletes asynchronously and updates
   * the item in the callback. With a missing file it resets the item at once. It returns false
   * when caching is not allowed.
   */
  @Override public final boolean deleteCachedFile(final String name) {
    boolean didStart = false;
    if (cacheMap != null && name != null && name.length() > 0 &&
        CacheSettings.isCachingAllowed() && cacheMap.isCached(name)) {
      final String path = cacheMap.getPath(name);
      if (path == null || path.length() == 0) {
        didStart = true;
      } else if (new File(path).exists()) {
        FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public void onResult(boolean success) {
            if (success) {
              cacheMap.setFlag(name, false);
              cacheMap.setState(name, CacheItem.CacheState.READY);
              broadcastDeleted(name, path);
            } else {
              broadcastErrorFor(name,
                  getString(R.string.unable_to_delete_file, path));
            }
          }
        });
        fileDelete.execute(path);
        didStart = true;
      } else {
        cacheMap.setFlag(name, false);
        cacheMap.setState(name, CacheItem.CacheState.READY);
        didStart = true;
      }
    }
    return didStart;
  }

  @Override public final CacheItem getCacheItem(final String key) {
    // After onDestroy cacheMap is null, and the getters below return empty or false defaults.
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    }
    return CacheItem.empty();
  }

  @Override public final boolean isItemKnown(final String key) {
    boolean result = false;
    if (cacheMap != null) {
      result = cacheMap.isKnown(key);
    }
    return result;
  }

  @Override public final boolean isItemCached(final String key) {
    boolean result = false;
    if (cacheMap != null) {
      result = cacheMap.isCached(key);
    }
    return result;
  }

  @Override public final String getItemPath(final String key) {
    String result = "";
    if (cacheMap != null) {
      result = cacheMap.getPath(key);
    }
    return result;
  }

  @Override public final void setItemStatus(final String key, final CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setState(key, state);
    }
  }

  @Override public final void setItemFlag(final String key, final boolean enabled) {
    if (cacheMap != null) {
      cacheMap.setFlag(key, enabled);
    }
  }

  @Override public final void setItemProgress(final String key, final int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  @Override public final void setCurrentFile(String fileName) {
    // The same name does nothing. With no current file yet, the existing entries are merged into
    // the new file's map. Otherwise the old map is registered and saved under its own name first
    // and then replaced without merging.
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName)) {
          return;
        }
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchToFile(fileName, true);
          return;
        }
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
      }
      switchToFile(fileName, false);
    }
  }

  @Override public final void mergeAndDeleteFile(String fileName) {
    // Skips files recorded as not found and the current file; otherwise starts the loader in merge
    // mode, and the loader receiver does the merge, delete and not-found marking.
    if (fileName.length() > 0) {
      boolean isMissing = false;
      if (fileName.length() > 0) {
        SharedPreferences prefs = getSharedPreferences(
            "AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
          isMissing = prefs.getBoolean("notfound_" + fileName, false);
        }
      }
      if (!isMissing && !fileName.equals(currentFileName)) {
        Intent intent = new Intent(AudioCacheService.this,
            AudioCacheLoader.class);
        intent.putExtra("telvadex.app.extra.FILENAME", fileName);
        intent.putExtra("telvadex.app.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }
}

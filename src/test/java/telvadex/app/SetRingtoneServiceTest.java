/*
 * Starts SetRingtoneService with one intent per item, lets ServiceHost deliver it, and reads the
 * outcome from the recorded local broadcasts and from the system's default ringtone. A LIVE item
 * ends with the error broadcast and no ringtone set; a bundled FILE item becomes the default
 * ringtone, and its media row is flagged as a ringtone and not as an alarm.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private final ServiceHost host = new ServiceHost();

  @Test
  public void aBundledTrackBecomesTheDefaultRingtoneAndALiveStreamIsRefused() throws Exception {
    // listen must run before any start so that no broadcast is missed.
    host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    set(new AudioItem("Live", "", "http://localhost:8765/live", TrackType.LIVE));
    host.waitForBroadcast(SetRingtoneService.BROADCAST_ERROR);
    // The refused live stream leaves the default ringtone unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

    set(new AudioItem("Chime", "", "chime.wav", TrackType.FILE));
    host.waitForBroadcast(SetRingtoneService.BROADCAST_RINGTONE_SET);
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
    assertNotNull(uri);
    try (Cursor row = host.app.getContentResolver().query(uri,
        new String[] { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM }, null, null, null)) {
      // moveToFirst must find the media row that the default ringtone URI names.
      assertTrue(row.moveToFirst());
      assertEquals(1, row.getInt(0));
      assertEquals(0, row.getInt(1));
    }
  }

  private void set(AudioItem item) {
    Intent intent = new Intent(host.app, SetRingtoneService.class);
    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
    // The cast picks the String overload of putExtra for the null folder.
    intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, (String) null);
    intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // This only queues the intent; waitForBroadcast delivers it to the service.
    host.app.startService(intent);
  }
}

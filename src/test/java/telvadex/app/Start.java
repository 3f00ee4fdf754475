/*
 * Calls hostScreen on a ServiceHost, finds which launcher activity of the app's package to start,
 * and builds it under Robolectric while the rule keeps the stub server running. Once the screen's
 * recycler holds rows, it prints the action bar title, each row's text and the descriptions of the
 * visible image buttons under the music controls. Printing waits on the rows, so the output shows
 * a filled list rather than the first empty frame.
 */
package telvadex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches the screen that the manifest's launcher intent names, under
 * Robolectric, with ServiceHost doing the host's part and the stand-in server running, and prints
 * what the screen shows: its title, its rows and its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Rule public StubServerRule server = new StubServerRule();

  @Test
  public void launch() throws Exception {
    ServiceHost host = new ServiceHost();
    host.hostScreen();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(host.app.getPackageName());
    // -Dscreen=AudioNNNNN picks that launcher entry; without it, the first one starts.
    String screenName = System.getProperty("screen");
    ResolveInfo launcher = null;
    for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(intent, 0)) {
      // The first entry is the default, and a later entry replaces it only if its class name ends
      // with a dot plus the screen name. So with -Dscreen=Audio62398 an entry named x.Audio62398
      // wins, and if several match, the last one does.
      if (launcher == null || screenName != null && entry.activityInfo.name.endsWith("." + screenName)) {
        launcher = entry;
      }
    }
    intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
    Activity screen = Robolectric.buildActivity(
        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    // Rows are bound after layout, so nothing is printed until the recycler holds at least one
    // child view.
    host.waitFor(() -> rows.getChildCount() > 0);

    System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
    System.out.println("Rows:");
    for (int i = 0; i < rows.getChildCount(); i++) {
      System.out.println("  " + ((TextView) rows.getChildAt(i)).getText());
    }
    StringBuilder buttons = new StringBuilder("Buttons:");
    // The managed screens (Audio62398, Audio62582) leave the music controls' stub unfilled.
    View bar = screen.findViewById(R.id.music_controls);
    // A null view or any view that is not a group fails this test, and the line stays just
    // "Buttons:".
    if (bar instanceof ViewGroup) {
      addButtons((ViewGroup) bar, buttons);
    }
    System.out.println(buttons);
  }

  /**
   * Walks the tree depth-first in child order and appends each visible ImageButton's description,
   * so two buttons give " [Play] [Next]". Only the button's own visibility is checked, not its
   * parents'.
   */
  private static void addButtons(ViewGroup group, StringBuilder out) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof ViewGroup) {
        addButtons((ViewGroup) child, out);
      } else if (child instanceof ImageButton && child.getVisibility() == View.VISIBLE) {
        out.append(" [").append(child.getContentDescription()).append(']');
      }
    }
  }
}

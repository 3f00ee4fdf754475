/*
 * A test creates one ServiceHost and calls hostScreen (for a screen) or listen before any work
 * starts, then drives everything through waitFor. The services map, bindIntents and startId are
 * shared by service, answerBind and runStartedServices: answerBind records each bind so
 * runStartedServices skips its copy among the started services, and every delivered start gets the
 * next start id.
 */
package telvadex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part that Robolectric leaves out: it hands each intent the app starts a service
 * with to that service (one instance per class, created on its first start, as Android keeps a
 * running service), runs the main looper, waits a bounded time for background work, and records
 * the app's local broadcasts.
 */
final class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The receiver registered by listen appends to this list and lastBroadcast reads it
	 * newest-first; nothing here clears it.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Keyed by class name, so service() and the paths that look up a service class from an
	 * intent's component reach the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Pre-incremented before each delivery, so the first start id is 1.
	 */
	private int startId;
	/**
	 * Compared with filterEquals, so a bind's copy among the started services is recognised and
	 * skipped.
	 */
	private final List<Intent> bindIntents = new ArrayList<>();

	/**
	 * Records the local broadcasts of these actions (with CATEGORY_DEFAULT, as the app sends them).
	 */
	void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A broadcast intent matches only if the filter holds all of its categories, so
		// CATEGORY_DEFAULT must be listed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * The running instance of a service class, created if it is not running yet.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		if (controller == null) {
			// create() runs only onCreate; the service gets an intent only when runStartedServices
			// calls onStartCommand.
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), controller);
		}
		return (T) controller.get();
	}

	/**
	 * Answers a bind with this intent: a later bindService connects to the running service's own
	 * binder (from its onBind), as Android would.
	 */
	void answerBind(Intent intent) throws ClassNotFoundException {
		// Creating the service first means onBind runs on the same instance that later starts
		// reach.
		Service service = service(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Service.class));
		bindIntents.add(intent);
		// Robolectric then connects any bindService with a filter-equal intent to this component
		// and binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), service.onBind(intent));
	}

	/**
	 * The host's part for a playlist screen: every source the player opens is a minute of sound
	 * (a bundled file is named by its offset in the package, as openFd gives it), external storage
	 * is mounted, and the screen's binds to the audio and cache services reach the running services.
	 * Each test is a new process: the receivers that screens of an earlier test registered with the
	 * process-wide LocalBroadcastManager are gone.
	 */
	void hostScreen() throws Exception {
		// Clearing LocalBroadcastManager's static instance through reflection makes the next
		// getInstance build a fresh manager with no receivers.
		Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcastManager.setAccessible(true);
		broadcastManager.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// All bundled files opened through openFd share the package's file descriptor, so the
		// offset is what tells them apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source reports a length of 60000 ms and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The audio bind intent carries the action the screen binds with, because filterEquals
		// compares actions.
		answerBind(new Intent("telvadex.app.audio.action.START", null, app, AudioService.class));
		answerBind(new Intent(app, AudioCacheService.class));
	}

	/** The data source under which the player and the tag reader see a bundled file. */
	DataSource assetSource(String name) throws IOException {
		try (AssetFileDescriptor file = app.getAssets().openFd(name)) {
			// Built from descriptor, offset and length as the player's source is, so the transform
			// maps it to the same "asset@" key.
			return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		}
	}

	/**
	 * Hands every intent started so far to its service, in order.
	 */
	void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		// getNextStartedService removes the intent it returns, so each start is delivered once, in
		// the order started.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (isAnsweredBind(intent)) {
				continue;
			}
			Service service = service(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class));
			// Delivered with flags 0.
			service.onStartCommand(intent, 0, ++startId);
		}
	}

	/** Robolectric lists a bind among the started services; a bind is no start. */
	private boolean isAnsweredBind(Intent intent) {
		for (Intent bind : bindIntents) {
			if (bind.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The last recorded broadcast of an action, or null.
	 */
	Intent lastBroadcast(String action) {
		// Searches from the end, so the newest matching broadcast wins.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (action.equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	/**
	 * Runs started services and the main looper until the condition holds; fails after 10 s.
	 */
	void waitFor(Callable<Boolean> condition) throws Exception {
		// The ten-second deadline is wall-clock time, because background threads run in real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Services run first, so the replies they post to the main looper run in the idle that
			// follows.
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out");
			}
			// The short real sleep lets worker threads progress between rounds.
			Thread.sleep(10);
		}
	}

	/**
	 * Waits until a broadcast of the action has been recorded, and returns the last one.
	 */
	Intent waitForBroadcast(final String action) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override public Boolean call() {
				return lastBroadcast(action) != null;
			}
		});
		// Read again after the wait, since the condition only reports that a broadcast is there.
		return lastBroadcast(action);
	}
}

/*
 * Runs tick every 500 ms on the main thread. start posts the loop once, one interval ahead, and
 * each run of the loop calls tick and then posts itself again, until stop removes it.
 */
package telvadex.app;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick repeatedly on the main thread, from start() until stop(). */
final class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a timer already running is left as it is. */
	void start() {
		// Without this guard a second start would post a second loop, and tick would then run
		// twice per interval.
		if (running)
			return;
		running = true;
		handler.postDelayed(loop, INTERVAL_MS);
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}

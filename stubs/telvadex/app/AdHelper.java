/*
 * Collapses the given ad container, if any; reset does nothing.
 */
package telvadex.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had: it shows no ad. The screens hand it their ad
 * container, and the stand-in collapses it so the list takes the room.
 */
final class AdHelper {
	private AdHelper() {
	}

	/** Would load an ad into the container (which may be null); here the container is hidden. */
	static void loadAd(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(View.GONE);
	}

	/** Would drop the ads loaded so far; the stand-in holds none. */
	static void reset() {
	}
}

/*
 * Static helpers with no instances; getTitle prefers a resource id and only asks the
 * PackageManager for the label when the id is 0 or less.
 */
package telvadex.app;

import android.content.Context;

/**
 * The app's title, used where a text needs a name and nothing better is known (for example the
 * share text when no track is selected).
 */
final class AppTitles {
	private AppTitles() {
	}

	/** The string resource of the app's label, or 0 when the label is not a resource. */
	static int getDefaultTitleId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The title from titleId, or the app's label when titleId names no resource. */
	static String getTitle(Context context, int titleId) {
		// labelRes is 0 when the manifest label is plain text, so passing getDefaultTitleId's
		// result still ends in loadLabel.
		if (titleId > 0)
			return context.getString(titleId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}

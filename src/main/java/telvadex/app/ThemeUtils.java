/*
 * Static helpers that read theme attributes from a Context, either the caller's own or one wrapped
 * by wrapTheme with another theme. resolveResourceId and resolveColor return 0 when an attribute
 * is unset. getForegroundColor and getInactiveColor read the primary and secondary text colours
 * through obtainStyledAttributes, falling back to a default. A typical call order is wrapTheme
 * with a theme's resource ID, then getForegroundColor on the result, then getInactiveColor with
 * that colour as the fallback.
 */
package telvadex.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme, and from a theme such as the one named by
 * the toolbar_theme attribute.
 */
final class ThemeUtils {
	/** Colour kept when a theme gives none. */
	private static final int DEFAULT_COLOR = 0xdfffffff;

	private ThemeUtils() {
	}

	/** The resource the theme attribute points at, or 0 when the theme does not set it. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true for resolveRefs makes the theme follow attribute references to their final
		// value.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// resourceId is 0 when the attribute holds an inline value rather than a resource, so 0
		// comes back then too.
		return value.resourceId;
	}

	/** The colour the theme attribute gives, or 0 when the theme does not set it. */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		// An inline colour literal is stored as the ARGB int in data. Note that a transparent
		// black literal also returns 0, the same as an unset attribute.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
				value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		// Otherwise the attribute points at a colour resource, and ContextCompat loads it through
		// the context.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
	}

	/** A context that applies the theme over the given one. */
	static Context wrapTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The active colour of controls drawn on the theme's background: its primary text colour. */
	static int getForegroundColor(Context themed) {
		return getThemeColor(themed, android.R.attr.textColorPrimary, DEFAULT_COLOR);
	}

	/**
	 * The dimmed colour for controls that are off: the theme's secondary text colour, or the
	 * active colour when the theme gives nothing dimmer.
	 */
	static int getInactiveColor(Context themed, int activeColor) {
		// Passing the active colour as the fallback means a theme without textColorSecondary draws
		// inactive controls the same as active ones.
		return getThemeColor(themed, android.R.attr.textColorSecondary, activeColor);
	}

	private static int getThemeColor(Context themed, int attr, int defaultColor) {
		// The attribute array has a single entry, so its colour sits at index 0.
		TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, defaultColor);
		} finally {
			// Recycling happens in finally, so the TypedArray goes back to the framework even if
			// getColor throws.
			a.recycle();
		}
	}
}

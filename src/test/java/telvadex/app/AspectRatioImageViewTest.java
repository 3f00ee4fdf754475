/*
 * Checks that an AspectRatioImageView constrained by width gets its height from the drawable's
 * aspect ratio. The test builds the view with constrainMode set to "width", gives it a 600×400
 * bitmap and measures it at an exact width of 300.
 */
package telvadex.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void widthBasedViewTakesTheDrawablesAspectRatio() {
		Application app = RuntimeEnvironment.getApplication();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.constrainMode, "width").build();
		AspectRatioImageView view = new AspectRatioImageView(app, attrs);
		Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		BitmapDrawable drawable = new BitmapDrawable(app.getResources(), bitmap);
		// Matching the target density to the bitmap's own density keeps the intrinsic size at
		// 600×400 instead of scaling it to the screen density.
		drawable.setTargetDensity(bitmap.getDensity());
		view.setImageDrawable(drawable);
		// The width is exactly 300 and the height is at most 1000, so the expected height is 300 ×
		// 400 / 600 = 200, well inside the limit.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}
}

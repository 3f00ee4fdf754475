package telvadex.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that will automatically resize itself to match aspect ratio of
 * the loaded image while conforming to the specified size constrains.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean widthBased;
	private final boolean heightBased;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Constructs a new instance of {@code AspectRatioImageView}.
	 *
	 * @param context
	 *            The {@link Context} to use.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0, so no default style attribute is consulted.
		this(context, attrs, 0);
	}

	/**
	 * Constructs a new instance of {@code AspectRatioImageView}.
	 *
	 * @param context
	 *            The {@link Context} to use.
	 * @param attrs
	 *            The attributes of the XML tag that is inflating the view.
	 * @param defStyle
	 *            An attribute set on the screen that contains a reference to a
	 *            style resource that supplies default values for the view. Can
	 *            be 0 to not look for defaults.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attribute indices follow the order of R.styleable.AspectRatioImageView, so reordering
		// the styleable changes which value each read gets.
		TypedArray array =
				context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute indices: 0 size constrain mode flags (1 width based, 2 height based),
		// 1 height ratio, 2 parent view ID, 3 width ratio
		widthBased = (array.getInt(0, 0) & 1) == 1;
		heightBased = (array.getInt(0, 0) & 2) == 2;
		// -1 disables the ancestor lookup below.
		parentViewId = array.getResourceId(2, -1);
		// Both ratios default to 1.0. The ancestor lookup only runs when at least one of them
		// differs from 1.
		widthRatio = array.getFloat(3, 1.0f);
		heightRatio = array.getFloat(1, 1.0f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Mode and size are read here but not used
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		// Padding values are included in the size constrains applied to width and height
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		// Hints are content sizes, meaning the spec size minus padding. Padding is added back when
		// the exact specs are built.
		double widthHint = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double heightHint = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		// Limits the size hints to the given ratios of the parent view identified by resource ID
		if (parentViewId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// Walks up the ancestors until one with the matching ID is found, and stops at the
			// first match.
			View parentView = (View) getParent();
			// If it becomes obvious that parent view wasn't found, gets out of the lookup
			while (parentView != null) {
				if (parentView.getId() == parentViewId) {
					// Parent view was found by this point, based on its declared dimensions,
					// adjusted size hints are figured out
					ViewGroup.LayoutParams parentParams = parentView.getLayoutParams();
                    if (parentParams != null) {
	                    // A positive layout width is a fixed pixel size. MATCH_PARENT and
	                    // WRAP_CONTENT are negative, so the measured width is used instead. E.g.
	                    // parent 1000 px, ratio 0.5, padding 20 gives 480.
	                    double adjustedWidth = (parentParams.width > 0 ? parentParams.width
			                    : parentView.getMeasuredWidth()) * widthRatio - paddingX;
	                    double adjustedHeight = (parentParams.height > 0 ? parentParams.height
			                    : parentView.getMeasuredHeight()) * heightRatio - paddingY;
	                    // Only ever shrinks a hint. A non-positive adjusted size is ignored.
	                    if (adjustedWidth > 0 && widthHint > adjustedWidth) {
		                    widthHint = adjustedWidth;
	                    }
	                    if (adjustedHeight > 0 && heightHint > adjustedHeight) {
		                    heightHint = adjustedHeight;
	                    }
                    }
					break;
				}
				parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (widthBased && heightBased) {
				// Generic case
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so the spec is passed through
				// unchanged.
				if (drawableWidth > 0 && drawableHeight > 0) {
					// Math.abs keeps the scale positive when padding exceeds the spec size. E.g.
					// hints 300x300 and drawable 600x400 give scaleX 0.5 and scaleY 0.75. Scale
					// 0.5 then yields 300x200 plus padding.
					double scaleX = Math.abs(widthHint / drawableWidth);
					double scaleY = Math.abs(heightHint / drawableHeight);
					// Chooses smaller scale
					double scale = Math.min(scaleX, scaleY);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int viewWidth = (int) (drawableWidth * scale + 0.5) + paddingX;
					int viewHeight = (int) (drawableHeight * scale + 0.5) + paddingY;
					super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
				} else {
					// Ignores constrains if no intrinsic size exists
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthBased) {
				// Width-based case
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// Height follows the width hint times the drawable's height/width. E.g. hint
					// 300 with a 600x400 drawable gives 200.
					int viewWidth = (int) (widthHint * drawableHeight / drawableWidth + 0.5) + paddingY;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (widthHint + 0.5) + paddingX,
							MeasureSpec.getMode(widthMeasureSpec)),
							MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightBased) {
				// Height-based case
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					// Width follows the height hint times the drawable's width/height, mirroring
					// the width-based case.
					int viewHeight = (int) (heightHint * drawableWidth / drawableHeight + 0.5) + paddingX;
					super.onMeasure(MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (heightHint + 0.5) + paddingY,
									MeasureSpec.getMode(heightMeasureSpec)));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// If no aspect ratio conformity is targeted here, returns size as per hints
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// If no drawable is available, conserves the original constrains
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

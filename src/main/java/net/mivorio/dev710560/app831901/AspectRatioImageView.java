package net.mivorio.dev710560.app831901;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A view that contains an image that can be scaled to take up all the width or height of its container.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean useWidthAspect;
	private final boolean useHeightAspect;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		// Attributes are read by index into the styleable array, so these indices must follow its
		// order; the defaults give no aspect flags, no target and a 1.0 ratio on both sides.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
		int aspectSource = a.getInt(0, 0);
		// Bit 0x01 selects width-driven scaling and bit 0x02 height-driven; a value of 3 sets
		// both, which fits the image inside the box.
		useWidthAspect = (aspectSource & 0x01) == 0x01;
		useHeightAspect = (aspectSource & 0x02) == 0x02;
		ratioTargetId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		// The usable content box excludes padding and can go negative when the padding exceeds the
		// spec size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;

		// The ancestor walk only runs when a target id is set and at least one ratio differs from
		// 1.0; with both ratios at 1.0 the target is ignored.
		if (ratioTargetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// An aspect ratio target view has been set; see what the parent size is so we can adjust max size accordingly
			ViewParent parent = getParent();
			// Climbs the parent chain until a view with the target id is found; if none matches,
			// the limits stay at the spec size.
			while (parent instanceof View) {
				// The loop condition ensures this ancestor is a View.
				View parentView = (View) parent;
				if (parentView.getId() == ratioTargetId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout width wins over the measured width, because match_parent
						// and wrap_content are negative constants; for example, a width of 400
						// with a ratio of 0.5 gives 200 before padding.
						double parentWidth = (layoutParams.width > 0) ? layoutParams.width : parentView.getMeasuredWidth();
						double parentHeight;
						parentWidth *= widthRatio;
						if (layoutParams.height > 0) {
							parentHeight = layoutParams.height * heightRatio;
						}
						else {
							parentHeight = parentView.getMeasuredHeight() * heightRatio;
						}
						parentWidth -= paddingW;
						parentHeight -= paddingH;
						// The target-derived size can only shrink the limit, never grow it, and a
						// non-positive result leaves the limit unchanged.
						if (parentWidth > 0.0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}
						if (parentHeight > 0.0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}
					}
					// The search stops at the first matching ancestor, even when it has no layout
					// params.
					break;
				}
				parent = parentView.getParent();
			}
		}

		// Get the intrinsic image size
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Maintain image's aspect ratio if width & height options are specified
			if (useWidthAspect && useHeightAspect) {
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				if (imageWidth > 0.0 && imageHeight > 0.0) {
					// Pick the aspect ratio that will allow image to fit completely within rectangle
					double widthScale = Math.abs(maxWidth / imageWidth);
					double heightScale = Math.abs(maxHeight / imageHeight);
					// Taking the smaller scale fits the image within both limits; for example, a
					// 200x100 image in a 300x300 box gives scales 1.5 and 3, so 1.5 and a size of
					// 300x150.
					double imageScale = Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds to the nearest pixel rather than
					// truncating.
					imageWidth = (imageWidth * imageScale) + 0.5; // round-off
					imageHeight = (imageHeight * imageScale) + 0.5; // round-off
					// Padding is added back so the exact specs cover the whole view.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) imageWidth + paddingW, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) imageHeight + paddingH, MeasureSpec.EXACTLY);
				}
				else {
					// Unable to calculate the image aspect ratio so let the ImageView use the default behavior
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			// Maintain image's aspect ratio if only width option is specified
			else if (useWidthAspect) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				// A non-positive intrinsic width, which drawables without a size report, would
				// divide by zero, so the original specs are kept.
				if (intrinsicWidth > 0.0) {
					double imageHeight = drawable.getIntrinsicHeight();
					// The width spec is kept and only the height follows the image ratio; for
					// example, maxWidth 300 with a 200x100 image gives a height of 150.
					double newHeight = (maxWidth * imageHeight) / intrinsicWidth;
					newHeight += .5; // round-off
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) newHeight + paddingH, MeasureSpec.EXACTLY);
				}
				else {
					// Unable to calculate the image aspect ratio so let the ImageView use the default behavior
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			// Maintain image's aspect ratio if only the height option is specified
			else if (useHeightAspect) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0.0) {
					double imageWidth = drawable.getIntrinsicWidth();
					// The mirror of the width case: the height spec is kept and the width is
					// derived from maxHeight.
					double newWidth = (maxHeight * imageWidth) / intrinsicHeight;
					newWidth += .5; // round-off
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) newWidth + paddingW, MeasureSpec.EXACTLY);
				}
				else {
					// Unable to calculate the image aspect ratio so let the ImageView use the default behavior
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			// Default behavior of ImageView
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

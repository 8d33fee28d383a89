/*
 * Pads a FrameLayout so its children sit inside a margin, then paints a filled rounded rectangle
 * with a drop shadow into that margin as the view's background. All three constructors call
 * initView, which reads the styled attributes into the fields and sets the padding from the shadow
 * radius plus the offsets. On each size change, onSizeChanged calls applyShadow. That method has
 * createShadowBitmap draw a bitmap exactly the size of the view and installs it as the background.
 */
package com.dd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws a rounded-rect shadow behind its children. The shadow is set up from
 * the view's attributes at creation; the bitmap used to render it is rebuilt
 * whenever the view size changes.
 */
public class ShadowLayout extends FrameLayout {
	/**
	 * These hold shape and shadow settings in pixels and colors as ARGB ints. readAttrs fills them
	 * once, and every bitmap rebuild reads them.
	 */
	private float cornerRadius;
	private float shadowRadius;
	private float dx;
	private float dy;
	private int shadowColor;
	private int fillColor;

	public ShadowLayout(Context context) {
		super(context);
		initView(context, null);
	}

	public ShadowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public ShadowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	/**
	 * Obtains attribute values from the current set of attributes associated
	 * with this view's appearance.
	 *
	 * @param attrId Reference to an attribute resource
	 */
	private TypedArray obtainAttrs(Context context, AttributeSet set,
			int[] attrId) {
		// Passing 0 for both the default style attribute and the default style resource applies no
		// default style. With a null set, as from the one-argument constructor, every getter in
		// readAttrs falls back to its default.
		return context.obtainStyledAttributes(set, attrId, 0, 0);
	}

	/**
	 * This method creates a shadow bitmap that will have a rounded rect drawn
	 * around it, filled with the fill color. The bitmap is used as a background
	 * for this view.
	 */
	private Bitmap createShadowBitmap(int shadowWidth, int shadowHeight,
			float cornerRadius, float shadowRadius, float dx, float dy,
			int shadowColor, int fillColor) {
		Bitmap output = Bitmap.createBitmap(shadowWidth, shadowHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// The rectangle is inset by shadowRadius on every side so the blur fits inside the bitmap.
		// Both offset branches then shrink it by the absolute offset on opposite edges, which
		// keeps it centred. Example: a 200x100 bitmap with shadowRadius 10, dx 4 and dy -6 starts
		// at (10,10,190,90), then becomes top 16, bottom 84, left 14, right 186.
		RectF shadowRect = new RectF(shadowRadius, shadowRadius, shadowWidth
				- shadowRadius, shadowHeight - shadowRadius);
		if (dy > 0) {
			shadowRect.top += dy;
			shadowRect.bottom -= dy;
		} else if (dy < 0) {
			shadowRect.top += Math.abs(dy);
			shadowRect.bottom -= Math.abs(dy);
		}
		if (dx > 0) {
			shadowRect.left += dx;
			shadowRect.right -= dx;
		} else if (dx < 0) {
			shadowRect.left += Math.abs(dx);
			shadowRect.right -= Math.abs(dx);
		}
		Paint shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(fillColor);
		shadowPaint.setStyle(Paint.Style.FILL);
		// The shadow layer is skipped in the layout editor, so only the fill is drawn there.
		// Elsewhere setShadowLayer shifts the blur by dx and dy into the margin left above.
		if (!isInEditMode())
			shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
		canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius,
				shadowPaint);
		return output;
	}

	private void applyShadow(int shadowWidth, int shadowHeight) {
		Bitmap output = createShadowBitmap(shadowWidth, shadowHeight,
				cornerRadius, shadowRadius, dx, dy, shadowColor, fillColor);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), output);
		// API levels up to Jelly Bean use the older setBackgroundDrawable, and later levels use
		// setBackground.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(drawable);
		} else {
			setBackground(drawable);
		}
	}

	/**
	 * Reads the shadow attributes and pads the view so the shadow fits.<br>
	 * <b>Attr:</b> dx - Shadow x offset. Default: 0<br>
	 * <b>Attr:</b> dy - Shadow y offset. Default: 0<br>
	 * <b>Attr:</b> shadowRadius - Shadow radius or size.<br>
	 * <b>Attr:</b> cornerRadius - Rect corner radius.<br>
	 * <b>Attr:</b> shadowColor - Shadow color.<br>
	 * <b>Attr:</b> fillColor - Layer fill color, need this to cast shadow.
	 */
	private void initView(Context context, AttributeSet attrs) {
		readAttrs(context, attrs);
		// The padding must cover the blur plus the offset on each side, or children would draw
		// over the shadow. The cast truncates, so shadowRadius 10.7 with dx 4 gives 14 px left and
		// right.
		int shadowH = (int) (shadowRadius + Math.abs(dx));
		int shadowV = (int) (shadowRadius + Math.abs(dy));
		setPadding(shadowH, shadowV, shadowH, shadowV);
	}

	private void readAttrs(Context context, AttributeSet attrs) {
		TypedArray attributes = obtainAttrs(context, attrs, R.styleable.ShadowLayout);
		if (attributes != null) {
			try {
				cornerRadius = attributes.getDimension(R.styleable.ShadowLayout_sl_cornerRadius,
						getResources()
								.getDimension(R.dimen.default_corner_radius));
				shadowRadius = attributes.getDimension(R.styleable.ShadowLayout_sl_shadowRadius,
						getResources().getDimension(R.dimen.default_shadow_radius));
				dx = attributes.getDimension(R.styleable.ShadowLayout_sl_dx, 0);
				dy = attributes.getDimension(R.styleable.ShadowLayout_sl_dy, 0);
				shadowColor = attributes
						.getColor(
								R.styleable.ShadowLayout_sl_shadowColor,
								getResources().getColor(
										R.color.default_shadow_color));
				fillColor = attributes.getColor(R.styleable.ShadowLayout_sl_fillColor,
						getResources().getColor(R.color.default_fill_color));

			} finally {
				// Recycling in finally returns the TypedArray even if a resource lookup throws.
				attributes.recycle();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bitmap.createBitmap rejects a zero width or height, so layout passes that report an
		// empty size are skipped.
		if (w > 0 && h > 0)
			applyShadow(w, h);
	}
}

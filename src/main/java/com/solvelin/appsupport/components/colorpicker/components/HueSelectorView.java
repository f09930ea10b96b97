package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.helper.ATR;
import com.zalvotec.debug.D;

/**
 * Represent the Hue selector<br/>
 * can be changed based on the settings of the controller
 *
 */
public class HueSelectorView
		extends LinearLayout {
	
	/**
	 * value is the hue in 0-360.
	 */
	public static interface OnValueChangedListener {
		
		/**
		 * @param fastPreview If true, don't make any heavy changes
		 */
		public void valueChanged(HueSelectorView hueSelectorView, float value, boolean fastPreview);
	}
	
	// The drawable of the seeker that can be slide on the hue range to select the value
	private Drawable          seekDrawable;
	// The ImageView that display the seek
	private ImageView         seekImageView;
	// The listener for on value changed
	private OnValueChangedListener listener;
	
	// The minimal offset from top and bottom
	private int     minOffset = 0;
	// The current value that the selector is pointing on
	private float   value     = 0;
	// The latest color used by to represent the value of the hue
	private int     color     = Color.WHITE;
	/**
	 * Used by updateBackground as size fallbacks before layout.
	 */
	private int     lastMeasuredWidth  = -1;
	private int     lastMeasuredHeight = -1;
	// The flag that specify if the view is dirty and in need for drawing
	private boolean dirty     = true;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. MOVE events are handled only while it is set.
	 */
	private boolean down      = false;
	Paint  paint     = new Paint();
	/**
	 * Built by updateBackground and kept until the bar size changes.
	 */
	Bitmap drawCache = null;

	public HueSelectorView(Context context) {
		super(context);
		init();
	}
	
	public HueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Sets the minimal inset on the top and bottom of the View, which reduces the slider's range
	 *
	 * @param minOffset The wanted offset from top and bottom
	 */
	public void setMinContentOffset(int minOffset) {
		this.minOffset = minOffset;
	}
	
	/**
	 * Inits the view
	 */
	private void init() {
		seekDrawable = ATR.getResDrawable(getContext(), R.drawable.selector_seek);
		buildUI();
	}
	
	/**
	 * Build the UI components
	 */
	private void buildUI() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// LinearLayout skips onDraw by default. The hue bar is drawn there.
		setWillNotDraw(false);
		
		seekImageView = new ImageView(getContext());
		seekImageView.setImageDrawable(seekDrawable);
		LayoutParams lp = new LayoutParams(seekDrawable.getIntrinsicWidth(), seekDrawable.getIntrinsicHeight());
		addView(seekImageView, lp);
	}

	int getBackgroundHeight() {
		// View height minus the top and bottom insets.
		return getHeight() - getOffset() * 2;
	}

	/**
	 * Override the onMeasure function to keep the measured variables for later use on drawing the view
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		lastMeasuredWidth  = getMeasuredWidth();
		lastMeasuredHeight = getMeasuredHeight();
	}
	
	/**
	 * On view draw we should see that we have a new Bitmap to draw<br/>
	 * otherwise the background is rendered again once the view is dirty
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (dirty) {
			dirty = false;
			updateBackground();
		}
		super.onDraw(canvas);

		// Drawn to the right of the seek (getLeftOffset) and getOffset down from the top.
		if (drawCache != null) {
			canvas.drawBitmap(drawCache, getLeftOffset(), getOffset(), paint);
		}
	}
	
	/**
	 * Each time the layout is updated (without checking why), check if need to update selector position
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		dirty = true;
		
		placeSelector();
	}
	
	/**
	 * Change the state of the selector based on the current {@link #value}
	 */
	private void placeSelector() {
		// Value 0 is at the top and 360 at the bottom. Hue 180 with a background height of 200
		// gives y = 100.
		int y = (int) (value / 360f * getBackgroundHeight());
		seekImageView.layout(0, y, seekImageView.getWidth(), y + seekImageView.getHeight());
	}
	
	/**
	 * The vertical offset of the background from the start of the canvas
	 *
	 * @return The vertical offset
	 */
	private int getOffset() {
		// Uses the seek view's laid-out height, which is 0 before layout, so the inset is only
		// minOffset until then.
		return Math.max(minOffset, (int) Math.ceil(seekImageView.getHeight() / 2d));
	}

	/**
	 * The left offset of the background from the start of the canvas
	 *
	 * @return The leftoffset
	 */
	private int getLeftOffset() {
		// Takes the full seek width, so the bar starts right of the seek. ceil of an int has no
		// effect.
		return Math.max(minOffset, (int) Math.ceil(seekImageView.getWidth()));
	}
	
	/**
	 * Change the state of the selector position based on the given touch position
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			setPosition((int) ev.getY(), true);
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setPosition((int) ev.getY(), false);
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_CANCEL && down) {
			down = false;
			onValueChanged(false);
			return true;
		}
		
		if (down && ev.getAction() == MotionEvent.ACTION_MOVE) {
			setPosition((int) ev.getY(), true);
			return true;
		}
		
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Set position of the selector based on the top offset of the touch event<br/>
	 * Set the {@link #value} by converting the y to the 0-360 range and updates the listeners
	 *
	 * @param fastPreview If true, don't make any heavy changes
	 */
	private void setPosition(int top, boolean fastPreview) {
		// Convert the top (y) to the 0-1 range
		value = Math.min(1, Math.max(0, (top - getOffset()) / (float) getBackgroundHeight())) * 360f;
		D.w("value=" + value);
		
		// With an offset of 13 and a background height of 200, a touch at 113 gives 0.5, i.e. hue
		// 180. Touches outside the bar clamp to 0 or 360.
		placeSelector();
		onValueChanged(fastPreview);
	}
	
	/**
	 * Change the hue of the selector.<br/>
	 * <b>Note:</b><br/>
	 * This action will only change the state of the selector and will not affect other components
	 *
	 * @param value The new wanted hue value
	 */
	public void setHue(float value) {
		// Skipped when unchanged. This path never notifies the listener.
		if (this.value == value) {
			return;
		}
		
		this.value = value;
		
		placeSelector();
	}
	
	/**
	 * Get the current hue of the selector
	 *
	 * @return The current hue
	 */
	public float getHue() {
		return value;
	}
	
	/**
	 * Change the current color and update the selector based on the hue
	 *
	 * @param color The new color
	 */
	public void setColor(int color) {
		if (this.color == color) {
			return;
		}
		
		this.color = color;
		float[] hsv = {0f, 0f, 0f};
		Color.colorToHSV(color, hsv);
		setHue(hsv[0]);
		
		// The gradient does not depend on color. This only builds the cache if it is
		// missing or its size no longer matches.
		updateBackground();
	}
	
	/**
	 * Render the hue gradient if it is not cached at the current size,
	 * or set the flag {@link #dirty} and call invalidate() while the view has no size
	 */
	private void updateBackground() {
		int w = getWidth();
		if (w <= 0) {
			w = getMeasuredWidth();
		}
		if (w <= 0) {
			w = lastMeasuredWidth;
		}
		w -= getLeftOffset();

		int h = getHeight();
		if (h <= 0) {
			h = getMeasuredHeight();
		}
		if (h <= 0) {
			h = lastMeasuredHeight;
		}
		h -= getOffset() * 2;
		
		// Size not known yet. onDraw retries once dirty is set.
		if (w <= 0 || h <= 0) {
			dirty = true;
			invalidate();
			return;
		}

		if (drawCache == null || drawCache.getWidth() != w || drawCache.getHeight() != h) {
			// The first stop (hue 360) is at the bottom and the last (hue 0) at the top, matching
			// placeSelector.
			Shader hueGradient = new LinearGradient(0, h, 0, 0,
					getVertHuesColors(1), null, Shader.TileMode.CLAMP);
			paint.setShader(hueGradient);
			Bitmap bitmap = ColorSelectorMemoryHandler.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			c.drawRect(0, 0, w, h, paint);

			drawCache = bitmap;
		}
	}

	public static int[] getVertHuesColors(float sat) {
		// Full value at the given saturation, listed from hue 360 down to 0.
		return new int[] {Color.HSVToColor(new float[] {360, sat, 1}),
								Color.HSVToColor(new float[] {300, sat, 1}),
								Color.HSVToColor(new float[] {240, sat, 1}),
								Color.HSVToColor(new float[] {180, sat, 1}),
								Color.HSVToColor(new float[] {120, sat, 1}),
								 Color.HSVToColor(new float[] {60, sat, 1}),
								 Color.HSVToColor(new float[] {0, sat, 1})};
	}

	/**
	 * Set the hue listener that will receive updates on what hue is selected
	 *
	 * @param listener The listener
	 */
	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Call the {@link OnValueChangedListener} with the current {@link #value} if available
	 * @param fastPreview If true, don't make any heavy changes
	 */
	private void onValueChanged(boolean fastPreview) {
		D.wc("fastPreview=" + fastPreview);
		D.w("value=" + value);
		if (listener != null) {
			listener.valueChanged(this, value, fastPreview);
		}
	}
}

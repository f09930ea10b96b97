package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.helper.ATR;

/**
 * Two-dimensional picker with hue across and lightness down, drawn from a cached bitmap. The
 * bitmap is inset on every side by half the selector circle's height.
 */
public class HLSelectorView
		extends FrameLayout {
	
	/**
	 * Listen to HLSelector (Hue/Lightness) Changes
	 */
	public static interface OnColorChanged {
		
		/**
		 * @param newColor The latest selected color that is based on the hue and lightness of the selector
		 * @param fastPreview If true, don't make any heavy changes
		 */
		public void colorChanged(HLSelectorView source, int newColor, boolean fastPreview);
	}

	private Drawable colorSelector;

	private ImageView     selectorView;
	private OnColorChanged listener;
	
	private Paint  paint;
	private Bitmap drawCache = null;
	
	/**
	 * xPercent maps to hue 0-360. yPercent is 1 at the top and 0 at the bottom.
	 */
	float xPercent, yPercent; // 0-1
	private int lastMeasuredWidth  = -1;
	private int lastMeasuredHeight = -1;
	/**
	 * Saturation used both for the gradient colors and for calcCol.
	 */
	float graphSat = 1;
	private boolean down    = false;
	
	public HLSelectorView(Context context) {
		super(context);
		init();
	}
	
	public HLSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public HLSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	/**
	 * Keep the measured size and drop the cached background if it no longer fits
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		lastMeasuredWidth  = getMeasuredWidth();
		lastMeasuredHeight = getMeasuredHeight();
		
		// A size change makes the cache stale. Dropping it lets ensureCache rebuild at the new
		// size.
		if (drawCache != null && (
				   drawCache.getWidth()  != getBackgroundSize(lastMeasuredWidth)
				|| drawCache.getHeight() != getBackgroundSize(lastMeasuredHeight)
			)) {
			recycleCache();
		}
	}
	
	/**
	 * Release the Bitmap of the Color picker.<br/>
	 * This function should not be called by the developer
	 */
	void recycleCache() {
		// recycle frees the pixels. Nulling the field makes the next ensureCache build a new
		// bitmap.
		if (drawCache != null) {
			drawCache.recycle();
			drawCache = null;
		}
	}
	
	
	public int getBackgroundOffset() {
		// Half the selector height, rounded up: 25 gives 13.
		return (int) Math.ceil(colorSelector.getIntrinsicHeight() / 2f);
	}
	
	private int getBackgroundSize(int size) {
		// Subtracts both insets, e.g. 300 - 2*13 = 274.
		return size - getBackgroundOffset() * 2;
	}
	
	
	public int getBackgroundHeight() {
		ensureCache();
		// Requires a known size. ensureCache leaves drawCache null while width or height minus the
		// insets is not positive.
		return drawCache.getHeight();
	}
	
	
	public int getBackgroundWidth() {
		ensureCache();
		return drawCache.getWidth();
	}
	
	private void init() {
		colorSelector = ATR.getResDrawable(getContext(), R.drawable.anybkgr_selector_circle);

		selectorView = new ImageView(getContext());
		selectorView.setImageDrawable(colorSelector);
		addView(selectorView, new LayoutParams(colorSelector.getIntrinsicWidth(), colorSelector.getIntrinsicHeight()));
		setWillNotDraw(false);
	}
	
	private void ensureCache() {
		
		if (drawCache != null) return;
		
		if (paint == null) {
			paint = new Paint();
		}
		
		// Falls back from the laid-out size to the measured size to the last measurement, so this
		// works before layout.
		int width = getWidth();
		if (width <= 0) {
			width = getMeasuredWidth();
		}
		if (width <= 0) {
			width = lastMeasuredWidth;
		}
		int w = getBackgroundSize(width);
		
		int height = getHeight();
		if (height <= 0) {
			height = getMeasuredHeight();
		}
		if (height <= 0) {
			height = lastMeasuredHeight;
		}
		int h = getBackgroundSize(height);
		
		if (w > 0 && h > 0) {
			Shader hGradient = new LinearGradient(0, 0, w, 0,
					                                     getHorisontalHuesColors(graphSat), null, Shader.TileMode.CLAMP);
			Shader lGradient = new LinearGradient(0, 0, 0, h,
					                                     Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			
			// OVERLAY blends the white-to-black vertical ramp with the horizontal hue ramp.
			Shader rectShader = new ComposeShader(lGradient, hGradient, PorterDuff.Mode.OVERLAY);
			
			paint.setShader(rectShader);
			
			Bitmap bitmap = ColorSelectorMemoryHandler.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			c.drawRect(0, 0, w, h, paint);
			
			drawCache = bitmap;
		}
	}
	
	public static int[] getHorisontalHuesColors(float graphSat) {
		// Saturation 1 gives value 1 and saturation 0 gives 0.5. Stops at 0 and 360 are both red,
		// so the ramp wraps.
		float graphVal = (1 + graphSat)/2;
		return new int[] {Color.HSVToColor(new float[] {  0, graphSat, graphVal}),
						Color.HSVToColor(new float[] { 60, graphSat, graphVal}),
						Color.HSVToColor(new float[] {120, graphSat, graphVal}),
						Color.HSVToColor(new float[] {180, graphSat, graphVal}),
						Color.HSVToColor(new float[] {240, graphSat, graphVal}),
						Color.HSVToColor(new float[] {300, graphSat, graphVal}),
						Color.HSVToColor(new float[] {360, graphSat, graphVal})};
	}
	
	/**
	 * Draw the hue(horizontal), lightness(vertical) gradient
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ensureCache();
		if (drawCache != null) {
			canvas.drawBitmap(drawCache, getBackgroundOffset(), getBackgroundOffset(), paint);
		}
	}
	
	/**
	 * Fix the selector location based on the {@link #xPercent}
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Place selector
		placeSelector();
	}
	
	/**
	 * Respond to touch events - set the position and the selected color accordingly, clamped to the gradient box
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			// Subtracting the inset converts view coordinates into bitmap coordinates.
			setSelectorPosition((int) ev.getX() - getBackgroundOffset(), (int) ev.getY() - getBackgroundOffset(), true);
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setSelectorPosition((int) ev.getX() - getBackgroundOffset(), (int) ev.getY() - getBackgroundOffset(), false);
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_CANCEL && down) {
			down = false;
			onColorChanged(false);
			return true;
		}
		
		if (down && ev.getAction() == MotionEvent.ACTION_MOVE) {
			setSelectorPosition((int)ev.getX() - getBackgroundOffset(), (int)ev.getY() - getBackgroundOffset(), true);
			return true;
		}
		
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Set the {@link #xPercent} and {@link #yPercent} based on the given x,y
	 * and notify the listener (if set)
	 * @param fastPreview If true, don't make any heavy changes
	 */
	private void setColorFromPos(int x, int y, boolean fastPreview) {
		// x is at most width-1, so a touch never yields exactly 1. The value reaches (w-1)/w.
		xPercent = (float)x / (float)drawCache.getWidth();
		yPercent = 1 - ((float)y / (float)drawCache.getHeight());
		
		onColorChanged(fastPreview);
	}

	public int getSelectedColor() {
		// Passed as the hue, e.g. xPercent 0.5 gives 180.
		float val = xPercent * 360;//0 to 360
		return calcCol(val, graphSat, yPercent);
	}

	private int calcCol(float val, double ssat, double ll) {
		double cc;
		// At or below 0.5 lightness, value grows by (1+ssat) and saturation is kept. Above it,
		// value rises toward 1 and saturation falls to 0. With ssat 1: ll 0.25 gives value 0.5,
		// sat 1; ll 0.75 gives value 1, sat 0.5; ll 1 gives white.
		if (ll <= 0.5)  {
			cc = (1 + ssat) * ll;
		} else {
			cc = ll + ssat - (ll * ssat);
			ssat = (2 * ssat) * (1 - ll);
		}
		return new HSVA(val, (float)ssat, (float)cc, 255).getColor();
	}

	
	/**
	 * Given an (x,y) point in draw cache - set the selector onto the draw cache<br/>
	 * If the given point is outside the range then the function set it's position to the closest edge of the range
	 * @param fastPreview If true, don't make any heavy changes
	 */
	private void setSelectorPosition(int x, int y, boolean fastPreview) {
		// Clamps into 0..size-1 of the bitmap.
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		setColorFromPos(x > drawCache.getWidth() - 1 ? drawCache.getWidth() - 1 : x,
				y > drawCache.getHeight() - 1 ? drawCache.getHeight() - 1 : y, fastPreview);
		placeSelector();
	}
	
	
	/**
	 * Set the selector on the draw cache based on {@link #xPercent} and {@link #yPercent}
	 */
	
	private void placeSelector() {
		
		ensureCache();
		if (drawCache == null) {
			return;
		}
		int w = getBackgroundWidth();
		int h = getBackgroundHeight();
		
		double x = xPercent;
		double y = yPercent;
		
		int xx = (int) Math.round(w * x);
		// Inverted: yPercent 1 is the top row.
		int yy = (int) Math.round(h * (1 - (y)));
		
		xx = Math.max(0, Math.min(xx, w));
		yy = Math.max(0, Math.min(yy, h));
		selectorView.layout(xx, yy, xx + selectorView.getWidth(), yy + selectorView.getHeight());
	}
	
	
	private void setPosFromSatAndValue() {
		// Without a cache the size is unknown; onLayout places the selector later.
		if (drawCache != null) {
			placeSelector();
		}
	}
	
	public void setSelection(float xPercent, float yPercent) {
		this.xPercent = xPercent;
		this.yPercent = yPercent;
		
		setPosFromSatAndValue();
	}

	public float getxPercent() {
		return xPercent;
	}

	public void setGraphSaturation(float graphSat) {
		// Equal values skip the rebuild. A new saturation needs a new gradient bitmap.
		if (this.graphSat != graphSat) {
			this.graphSat = graphSat;
			recycleCache();
			ensureCache();
			invalidate();
		}
	}
	
	/**
	 * Set a listener that will respond to color changes.<br/>
	 * Once the color has been change the listener will be called with the latest hue and value combination
	 *
	 * @param listener The Listener to listen for color changes
	 */
	public void setOnHueOrValueChanged(OnColorChanged listener) {
		this.listener = listener;
	}
	
	/**
	 * Update the listener (if set) with the currently selected color
	 * @param fastPreview If true, don't make any heavy changes
	 */
	private void onColorChanged(boolean fastPreview) {
		if (listener != null) {
			listener.colorChanged(this, getSelectedColor(), fastPreview);
		}
	}
}

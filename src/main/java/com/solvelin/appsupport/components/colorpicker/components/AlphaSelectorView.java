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

/**
 * Represents a custom view that consist of a seek bar.<br/>
 * The seek bar is placed on a palette that show alpha range from 0-color to 255-color
 *
 */
public class AlphaSelectorView
		extends LinearLayout {
	
	/**
	 * Listen to AlphaSelector Changes
	 */
	public static interface OnAlphaChangedListener {
		
		/**
		 * Called every time the AlphaSelector alpha has changed
		 *
		 * @param fromUser If true, don't make any heavy changes
		 */
		public void alphaChanged(AlphaSelectorView source, int alpha, boolean fromUser);
	}
	
	// A Drawable that represent to seek Seeker that can be dragged
	private Drawable          seekDrawable;
	// The ImageView that display the Seeker
	private ImageView         seekImageView;
	// The ImageView the representing the palette that hold the alpha range
	private ImageView         rangeImageView;
	// The listener for AlphaChange
	private OnAlphaChangedListener listener;
	
	/**
	 * Inset at the top and bottom. getSeekHalfHeight uses the larger of this and half the seek
	 * drawable's height.
	 */
	private int     minOffset = 0;
	// The latest alpha value that this seek is representing
	private int     alpha     = 0;
	// The latest color value that in use in the Alpha palette
	private int     color     = Color.WHITE;
	// The flag notifying that the view is dirty and needs to be redrawn
	private boolean dirty     = true;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. MOVE events are handled only while it is set.
	 */
	private boolean down      = false;
	
	/**
	 * CTOR
	 *
	 * @param context Context
	 */
	public AlphaSelectorView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Construct the view from XML using Context
	 *
	 * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs   The attributes of the XML tag that is inflating the view.
	 */
	public AlphaSelectorView(Context context, AttributeSet attrs) {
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
		// Update the margins of the palette based on the new given offset
		LayoutParams lp = new LayoutParams(rangeImageView.getLayoutParams());
		// Margins of half the seek height let the seek's center reach both ends of the palette.
		lp.setMargins(0, getSeekHalfHeight(), 0, getSeekHalfHeight());
		rangeImageView.setLayoutParams(lp);
	}
	
	/**
	 * Inits the view
	 */
	private void init() {
		seekDrawable = ATR.getResDrawable(getContext(), R.drawable.selector_seek);
		buildUI();
	}
	
	/**
	 * Add the UI components
	 */
	private void buildUI() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// LinearLayout skips onDraw by default. Without this, the deferred palette render in
		// onDraw would never run.
		setWillNotDraw(false);
		
		seekImageView = new ImageView(getContext());
		seekImageView.setImageDrawable(seekDrawable);
		LayoutParams lp = new LayoutParams(seekDrawable.getIntrinsicWidth(), seekDrawable.getIntrinsicHeight());
		addView(seekImageView, lp);
		
		rangeImageView = new ImageView(getContext());
		rangeImageView.setBackground(ATR.getResDrawable(getContext(), R.drawable.transparentbackrepeat));
		rangeImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(0, getSeekHalfHeight(), 0, getSeekHalfHeight());
		addView(rangeImageView, lp);
	}
	
	/**
	 * When the view is ready to draw the alpha palette will be created with the latest color in use
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// dirty is set when a palette render was attempted before the range view had a height.
		if (dirty) {
			dirty = false;
			setAlphaImage();
		}
		
		// Children, including the palette set just above, are drawn by super.
		super.onDraw(canvas);
	}
	
	/**
	 * When the size of the view is set this call is the place to set the position of the seeker based on the
	 * current value.<br/>
	 * the function use {@link #alpha} to set the top position of the seek
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		placeSelector();
	}
	
	/**
	 * Based on the current {@link #alpha} and the size of the image representing the range, and set the selector
	 */
	private void placeSelector() {
		// Gets the Y position of the seek and subtract by half the position
		// in order to put the seek to be centered
		int y = (int) ((255 - alpha) / 255f * rangeImageView.getHeight()) + rangeImageView.getTop() - getSeekHalfHeight();
		// Alpha 255 puts the seek's center at the palette top and alpha 0 at its bottom. With a
		// height of 200 and alpha 128: (127/255)*200 = 99 px below the top, minus the half seek
		// height.
		seekImageView.layout(0, y, seekImageView.getWidth(), y + seekImageView.getHeight());
	}
	
	private int getSeekHalfHeight() {
		// Rounds up for odd drawable heights, e.g. 25 gives 13.
		return Math.max(minOffset, (int) Math.ceil(seekDrawable.getIntrinsicHeight() / 2d));
	}
	
	/**
	 * fixes the position of the selector based on the current touch cords<br/>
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
			onAlphaChanged(false);
			return true;
		}
		
		if (down && ev.getAction() == MotionEvent.ACTION_MOVE) {
			setPosition((int) ev.getY(), true);
			return true;
		}
		
		return super.onTouchEvent(ev);
	}
	
	/**
	 * Sets the position of the slider based on the given offset on the slider bar
	 *
	 * @param fastPreview If true, don't make any heavy changes
	 */
	private void setPosition(int offset, boolean fastPreview) {
		// Inverted mapping, clamped to 0-255. With top 10 and height 200, a touch at 110 gives
		// 100/200*255 = 127, so alpha = 128. Touches above or below the palette give 255 or 0.
		alpha = 255 - Math.min(255, Math.max(0, (int) ((float) (offset - rangeImageView.getTop()) / rangeImageView.getHeight() * 255)));
		
		placeSelector();
		// fastPreview is true during down and move, and false on up.
		onAlphaChanged(fastPreview);
	}
	
	/**
	 * Set a new alpha value.<br/>
	 * Unlike setPosition, calling setAlphaValue won't notify the listener
	 *
	 * @param alpha The alpha value (0-255)
	 */
	public void setAlphaValue(int alpha) {
		// Skipped when unchanged. This path never notifies the listener.
		if (this.alpha == alpha) {
			return;
		}
		
		this.alpha = alpha;
		
		placeSelector();
	}
	
	/**
	 * Get the current value of the alpha in the range 0-255
	 *
	 * @return The current alpha value
	 */
	public int getAlphaValue() {
		return alpha;
	}
	
	/**
	 * Change the current color of the range.<br/>
	 * This new color will be rendered as transparent to solid
	 *
	 * @param color The new color
	 */
	public void setColor(int color) {
		if (this.color == color) {
			return;
		}
		
		this.color = color;
		
		setAlphaImage();
	}
	
	/**
	 * Render a new Bitmap basted on the current color
	 */
	private void setAlphaImage() {
		// Before layout the height is 0, so nothing is rendered yet. The dirty flag plus
		// invalidate makes onDraw retry.
		if (rangeImageView.getHeight() <= 0) {
			dirty = true;
			invalidate();
			return;
		}
		
		// Create a new LinearGradient that can create a color range based
		// on the current color
		Paint paint = new Paint();
		// Runs bottom to top, from the color with its alpha bits cleared to the same color fully
		// opaque. The color's own alpha is ignored.
		Shader alphaGradient = new LinearGradient(0, rangeImageView.getHeight(), 0, 0,
				color & 0x00ffffff, color | 0xff000000, Shader.TileMode.CLAMP);
		paint.setShader(alphaGradient);
		
		// Create the bitmap to hold the new range
		Bitmap alphaImage = ColorSelectorMemoryHandler.createBitmap(
				rangeImageView.getWidth(), rangeImageView.getHeight(), Bitmap.Config.ARGB_8888);
		// Draw the gradient on the new palette bitmap
		Canvas canvas = new Canvas(alphaImage);
		canvas.drawRect(0, 0, rangeImageView.getWidth(), rangeImageView.getHeight(), paint);
		
		// Set the new palette image
		rangeImageView.setImageBitmap(alphaImage);
	}
	
	/**
	 * Sets the alpha change listener
	 *
	 * @param listener The listener
	 */
	public void setOnAlphaChangedListener(OnAlphaChangedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Call the {@link OnAlphaChangedListener onAlphaChanged} if available
	 */
	private void onAlphaChanged(boolean fastPreview) {
		if (listener != null) {
			listener.alphaChanged(this, alpha, fastPreview);
		}
	}
}

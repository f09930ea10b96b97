/*
 * Fades a view's alpha through view animations and keeps the reached value afterwards. fadeTo
 * builds an AlphaAnimation that starts from the alpha the current animation shows now, so an
 * interrupted fade continues from its present level. This object listens for the end of the fade,
 * then either hides the view at zero alpha or starts a long constant-alpha animation to hold the
 * level. The field anim holds the latest fade and is what getCurrentAlpha reads.
 */
package com.zalvotec.AnyFileManager.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

/**
 * Animates the alpha of a view and keeps the reached alpha by leaving a dummy
 * animation running. When the view fades out completely, it is set to View.INVISIBLE.
 */
public class PersistentAlphaAnimation implements Animation.AnimationListener
{
	View targetView;

	public PersistentAlphaAnimation(View targetView)
	{
		this.targetView = targetView;
	}

	public void fadeTo(float toAlpha, int duration)
	{
		fadeTo(toAlpha, duration, 0, null);
	}

	public void fadeTo(float toAlpha, int duration, Interpolator i)
	{
		fadeTo(toAlpha, duration, 0, i);
	}

	public void fadeTo(float toAlpha, int duration, int startOffset)
	{
		fadeTo(toAlpha, duration, startOffset, null);
	}

	public void fadeTo(float toAlpha, int duration, int startOffset, Interpolator i)
	{
		// The start alpha is read before anim is replaced, because getCurrentAlpha evaluates the
		// previous animation.
		anim = new AlphaAnimation(getCurrentAlpha(), toAlpha);
		anim.setDuration(duration);
		anim.setStartOffset(startOffset);
		anim.setAnimationListener(this);
		if (i != null)
			anim.setInterpolator(i);
		// Made visible first, because an earlier fade to zero left the view INVISIBLE.
		targetView.setVisibility(View.VISIBLE);
		targetView.startAnimation(anim);
	}

	AlphaAnimation anim;
	volatile boolean _gettingTransform = false;

	/**
	 * Returns 1 before any fade. Otherwise it samples anim at the current animation clock, with
	 * _gettingTransform set around the sample.
	 */
	public float getCurrentAlpha()
	{
		if (anim == null)
			return 1f;

		Transformation transformation = new Transformation();
		_gettingTransform = true;
		anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
		_gettingTransform = false;
		float alpha = transformation.getAlpha();
		return alpha;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{}	// ignore

	@Override
	public void onAnimationRepeat(Animation animation)
	{}	// ignore

	@Override
	public void onAnimationEnd(Animation animation)
	{
		try
		{
			// Ends of replaced fades are ignored, so only the latest fade decides the final state.
			// The holding animation has no listener.
			if (animation != anim)
				return;
			if (_gettingTransform)
				return;	// called from getTransformation() inside getCurrentAlpha()
			float currentAlpha = getCurrentAlpha();
			// Only an exact 0 hides the view. Any other level, for example 0.4, is held with a
			// 0.4-to-0.4 animation.
			if (currentAlpha == 0)
			{
				targetView.setVisibility(View.INVISIBLE);
			}
			else
			{
				// dummy animation to keep it running
				AlphaAnimation a = new AlphaAnimation(currentAlpha, currentAlpha);
				// Integer.MAX_VALUE milliseconds keeps the hold running until another animation
				// replaces it.
				a.setDuration(Integer.MAX_VALUE);
				targetView.startAnimation(a);
			}
		}
		catch (Throwable t)
		{
			// Exceptions are printed rather than thrown out of the animation callback.
			t.printStackTrace();
		}
	}
}

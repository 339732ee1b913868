/*
 * An ImageView that reads a tint colour list from XML and applies it as a colour filter. The
 * filter is recomputed whenever the drawable state changes. The tint comes either from a
 * colour-state-list resource resolved through AppCompatResources or from an inline colour. setTint
 * replaces both the list and the blend mode at runtime, and a null list clears the filter.
 */
package com.obvenix.funny.ringtone;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha and replaces its colour with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}
	
	@SuppressWarnings("RestrictedApi")
	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr)
	{
		// If a resource cannot be found during lookup, the view is left untinted and inflation
		// does not fail.
		try
		{
			if (context != null)
			{
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				// tint color
				int tint = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				// A nonzero id means the attribute names a resource. Otherwise a literal colour is
				// read, which is null when the attribute is absent.
				if (tint != 0)
				{
					tintList = AppCompatResources.getColorStateList(context, tint);
				}
				else
				{
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();
				applyTint();
			}
		}
		catch (Resources.NotFoundException ignored)
		{
		}
	}
	
	private void applyTint()
	{
		if (tintList != null)
		{
			// Uses the colour for the current state, and 0 if the list has none for it.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}
	
	public final void setTint(ColorStateList csl, PorterDuff.Mode mode)
	{
		tintList = csl;
		tintMode = mode;
		if (csl != null)
		{
			// Calls super directly and then invalidates so the new filter is drawn.
			super.setColorFilter(csl.getColorForState(getDrawableState(), 0), mode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}
	
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only stateful lists need recomputing, since a single-colour list gives the same filter
		// in every state.
		if (tintList != null && tintList.isStateful())
		{
			applyTint();
		}
	}
}

/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when inflated. It also defines a parcelable state that holds one visibility integer. A
 * listener removes the panel from layout once any animation it is attached to finishes.
 */
package com.obvenix.funny.ringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is absent, which matches the field's initial value.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		// The TypedArray must be recycled once the value has been read, so the read has to come
		// first.
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	/**
	 * Writes the superclass view state first and the visibility int after it. The Parcel
	 * constructor must read back in that same order.
	 */
	static class SavedState extends BaseSavedState
	{
		int visibility;
		
		private SavedState(Parcel in)
		{
			super(in);
			visibility = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
		
		/**
		 * Parcelable requires this public static CREATOR, which rebuilds SavedState instances from
		 * a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}
			
			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// GONE rather than INVISIBLE drops the panel from layout, so its siblings take back
			// its space after the animation ends.
			SlidingPanel.this.setVisibility(View.GONE);
		}
		
		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public final void onAnimationStart(Animation animation)
		{
		}
	};
}

/*
 * Stand-in for the outside library com.wyvern (not served by any registry): a button that clicks
 * once when pressed and then repeats its click while it is held.
 */
package com.wyvern.android.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class ClickerButton extends View
{
	private static final long FIRST_REPEAT_DELAY = 400;
	private static final long REPEAT_DELAY = 50;

	private final Runnable repeater = new Runnable()
	{
		public void run()
		{
			performClick();
			postDelayed(this, REPEAT_DELAY);
		}
	};

	public ClickerButton(Context context)
	{
		super(context);
		setClickable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				performClick();
				postDelayed(repeater, FIRST_REPEAT_DELAY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				stopCallbacks();
				break;
		}
		return true;
	}

	/** Ends the repeat until the next press. */
	public void stopCallbacks()
	{
		removeCallbacks(repeater);
	}
}

/*
 * An image button that swaps to a pressed drawable while held and draws a white bold label over
 * it, sized from the view's height. Both constructors set the resource ids before Initialize,
 * which needs them to build the selector.
 */
package com.rennerex.cerrgb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class myButton extends ImageView {

	int res,resPressed;
	Paint textPaint;
	String text;
	
	public myButton(Context context,AttributeSet attrs){
		super(context, attrs);
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.myButton);
		text=a.getString(0);
		res=a.getResourceId(1, -1);
		resPressed=a.getResourceId(2, -1);
		Initialize();
		a.recycle();
	}
	
	public myButton(Context context,String label,int normalRes,int pressedRes){
		super(context);
		text=label;
		res=normalRes;
		resPressed=pressedRes;
		Initialize();
	}
	
	private void Initialize(){
		StateListDrawable selector=new StateListDrawable();
		selector.addState(new int[]{android.R.attr.state_pressed},getResources().getDrawable(resPressed));
		selector.addState(new int[0], getResources().getDrawable(res));
		this.setImageDrawable(selector);
		this.setClickable(true);
		this.setScaleType(ScaleType.FIT_XY);
		
		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setFakeBoldText(true);
	}
	
	@Override
	protected void onDraw(Canvas c){
		super.onDraw(c);
		// Text size and position scale with the view. Ascent is negative, so subtracting it moves
		// the baseline down until the glyph tops sit on the chosen line. For example, height 113
		// gives size 42 with tops at about y 33.
		textPaint.setTextSize(0.37168142f*this.getHeight());
		c.drawText(text,0.052213393f*this.getWidth(), 0.2920354f*this.getHeight()-textPaint.ascent(), textPaint);
	}
}

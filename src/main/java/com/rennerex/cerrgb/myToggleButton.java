/*
 * A three-state image toggle whose look follows custom on, half and off drawable states, each with
 * its own pressed variant. It draws up to two lines of a label over the image. Each setter stores
 * its flag and calls refreshDrawableState, which goes through onCreateDrawableState to merge the
 * active flags so the selector can pick a drawable. The flags are independent, and nothing clears
 * one when another is set. Resource ids must be set before Initialize builds the selector.
 */
package com.rennerex.cerrgb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class myToggleButton extends ImageView {
	
	int resOn,resOff,resHalf,resOnPressed, resOffPressed, resHalfPressed;
	private static final int[] STATE_ON = { R.attr.state_on };
	private static final int[] STATE_HALF = { R.attr.state_half };
	private static final int[] STATE_OFF = { R.attr.state_off };
	Paint textPaint;
	String[] text;
	private boolean isOn = false;
	private boolean isHalf = false;
	private boolean isOff = false;
	
	Rect r=new Rect();
	StateListDrawable selector;
	
	public boolean isOn() {
		return isOn;
	}

	public void setOn(boolean isOn) {
		this.isOn = isOn;
		refreshDrawableState();
	}

	public boolean isHalf() {
		return isHalf;
	}

	public void setHalf(boolean isHalf) {
		this.isHalf = isHalf;
		refreshDrawableState();
	}

	public boolean isOff() {
		return isOff;
	}
	
	public void setOff(boolean isOff) {
		this.isOff = isOff;
		refreshDrawableState();
	}

	@Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Three extra slots are reserved because up to three custom states may be merged.
        final int[] drawableState = super.onCreateDrawableState(extraSpace+3);

        if (isOn) {
            mergeDrawableStates(drawableState, STATE_ON);
        }
        
        if (isHalf){
        	mergeDrawableStates(drawableState, STATE_HALF);
        }
        
        if (isOff){
        	mergeDrawableStates(drawableState, STATE_OFF);
        }
        
        return drawableState;
    }
	
	/**
	 * Splits on spaces into lines; onDraw draws only the first two, so "Red Green Blue" shows Red
	 * and Green.
	 */
	public void setText(String newstring){
		text=newstring.split(" ");
		invalidate();
	}

    public myToggleButton(Context context,AttributeSet attrs) {
		super(context,attrs);
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.myToggleButton);
		text=a.getString(0).split(" ");
		resOn=a.getResourceId(1, -1);
		resOff=a.getResourceId(3, -1);
		resHalf=a.getResourceId(2, -1);
		resOnPressed=a.getResourceId(4, -1);
		resOffPressed=a.getResourceId(6, -1);
		resHalfPressed=a.getResourceId(5, -1);
		isOn=a.getBoolean(7, false);
		isOff=a.getBoolean(8, false);
		// Half is the XML default, so a button with none of these attributes starts half.
		isHalf=a.getBoolean(9, true);
		a.recycle();
		Initialize();
	}
    
    public myToggleButton(Context context,int r1_on,int r1_off,int r1_half,int r2_on,int r2_off,int r2_half,String label) {
		super(context);
		text=label.split(" ");
		resOn=r1_on;
		resOff=r1_off;
		resHalf=r1_half;
		resOnPressed=r2_on;
		resOffPressed=r2_off;
		resHalfPressed=r2_half;
		// Runs before Initialize, so the state is already half when the selector is attached.
		setHalf(true);
		Initialize();
	}
	
	private void Initialize() {

		selector = new StateListDrawable();
		// A selector returns the first entry whose states all match, so pressed entries come
		// before plain ones; otherwise a pressed button would show its plain drawable. When
		// several flags are on, the pressed case picks on, then half, then off, and the unpressed
		// case picks on, then off, then half.
		selector.addState(new int[] { R.attr.state_on, android.R.attr.state_pressed},getResources().getDrawable(resOnPressed));
		selector.addState(new int[] { R.attr.state_half, android.R.attr.state_pressed},getResources().getDrawable(resHalfPressed));
		selector.addState(new int[] { R.attr.state_off, android.R.attr.state_pressed},getResources().getDrawable(resOffPressed));
		selector.addState(new int[] { R.attr.state_on }, getResources().getDrawable(resOn));
		selector.addState(new int[] { R.attr.state_off }, getResources().getDrawable(resOff));
		selector.addState(new int[] { R.attr.state_half }, getResources().getDrawable(resHalf));

		this.setClickable(true);
		this.setImageDrawable(selector);
		this.setScaleType(ScaleType.FIT_XY);

		textPaint=new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setFakeBoldText(true);
	}
	
	@Override
	protected void onDraw(Canvas c){
		super.onDraw(c);
		int w=this.getWidth();
		int h=this.getHeight();
		// The label area spans 282/302 of the width from a left margin of 10/302 and starts at
		// 77/172 of the height. At 302 by 172 that gives a 282 px wide area from x 10 and y 77,
		// with a starting size of 43.
		float rajzW=w*282f/302;
		float minX=w*10f/302;
		float initY=h*77f/172;
		int dy=0;
		int size=h/4;
		
		// A single line is pushed down by an eighth of the height, which is 21 px at height 172.
		if (text.length==1) dy+=h/8;
		textPaint.setTextSize(size);
		textPaint.getTextBounds(text[0], 0, text[0].length(), r);
		// shrink the text until it fits the drawable area
		while(r.width()>rajzW){
			textPaint.setTextSize(textPaint.getTextSize()-1);
			textPaint.getTextBounds(text[0], 0, text[0].length(), r);
		}
		
		// Centering adds half the unused width, so a 200 px word in a 282 px area starts at 10 +
		// 41 = 51.
		c.drawText(text[0],minX+(rajzW-r.width())/2,initY+dy+r.height(), textPaint);
		if (text.length>1){
			// The second line starts below the first line's height plus 3 px. The size resets so a
			// long first word does not shrink the second.
			dy=r.height()+3;
			textPaint.setTextSize(size);
			textPaint.getTextBounds(text[1], 0, text[1].length(), r);
			while(r.width()>rajzW){
				textPaint.setTextSize(textPaint.getTextSize()-1);
				textPaint.getTextBounds(text[1], 0, text[1].length(), r);
			}
			c.drawText(text[1],minX+(rajzW-r.width())/2, initY+dy+r.height(), textPaint);
		}
	}
}

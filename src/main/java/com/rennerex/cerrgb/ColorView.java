/*
 * Colour preview that paints an RGB block over the left half, an amber block over the third
 * quarter and a white block over the last quarter, each inset by 2 px. Every setter changes one
 * Paint and calls invalidate so onDraw repaints. Amber is shown as rgb(a, a/2, 0) and white as
 * grey (v, v, v). Because of that, getAmber and getWhite read the red channel back, which returns
 * the level that was set. Array form is always red, green, blue, amber, white.
 */
package com.rennerex.cerrgb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ColorView extends View {
	private Paint rgbPaint = new Paint();	//view's paint(color) instantiation
	private Paint ambPaint;	//view's paint(color) instantiation
	private Paint wPaint;	//view's paint(color) instantiation

	public ColorView(Context context) {
	      super(context);
	      rgbPaint.setColor(0xff000000);
	      
	      ambPaint = new Paint();
	      ambPaint.setColor( Color.rgb(0, 0, 0));
	      
	      wPaint = new Paint();
	      wPaint.setColor( Color.rgb(0, 0, 0));
	      setBackgroundColor(0xff000000);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int h= getHeight();
		final int w= getWidth();
		final int space= 2;
		
		//RGB color rectangle on the left half, then amber and white quarters
		canvas.drawRect(space, space, (w/2.0f)-space, h-space, rgbPaint);
		
		
		// For a 400×100 view the blocks span x 2–198, 202–298 and 302–398, with y from 2 to 98.
		canvas.drawRect(space+(w/2.0f), space, (3*w/4.0f)-space
				, h-space, ambPaint);
		
		canvas.drawRect(space+(0.75f*w), space, w-space
				, h-space, wPaint);
	}
	public void setRGB(int red, int green, int blue){
	      rgbPaint.setColor( Color.rgb(red, green, blue));
	      invalidate();
	}
	public void setRGB(int color){
	      rgbPaint.setColor( color );
	      invalidate();
	}
	public void setRGBAW(int red, int green, int blue, int amber, int white){
	      rgbPaint.setColor( Color.rgb(red, green, blue));
	      // An amber level of 200 becomes rgb(200, 100, 0), and getAmber returns 200 again from
	      // the red channel.
	      ambPaint.setColor( Color.rgb(amber, amber/2, 0));
	      wPaint.setColor( Color.rgb(white, white, white));
	      invalidate();
	}
	/**
	 * Needs at least five entries, in the same order that getColorArray returns.
	 */
	public void setColorArray(int[] array){
		setRGBAW(array[0],array[1],array[2],array[3],array[4]);
	}
	public void setRed(int val){
		// Only red changes; green and blue are taken from the current colour, and setGreen and
		// setBlue work the same way.
		int color= rgbPaint.getColor();
		rgbPaint.setColor(Color.rgb(val, Color.green(color), Color.blue(color)));
	    invalidate();
	}
	public void setGreen(int val){
		int color= rgbPaint.getColor();
		rgbPaint.setColor(Color.rgb(Color.red(color), val, Color.blue(color)));
	    invalidate();
	}
	public void setBlue(int val){
		int color= rgbPaint.getColor();
		rgbPaint.setColor(Color.rgb(Color.red(color), Color.green(color), val));
	    invalidate();
	}
	public void setAmber(int value){
		ambPaint.setColor( Color.rgb(value, value/2, 0));
	    invalidate();
	}
	public void setWhite(int value){
		wPaint.setColor( Color.rgb(value, value, value));
	    invalidate();
	}
	public int getRed(){
		return Color.red(rgbPaint.getColor());
	}
	public int getGreen(){
		return Color.green(rgbPaint.getColor());
	}
	public int getBlue(){
		return Color.blue(rgbPaint.getColor());
	}
	public int getAmber(){
		return Color.red(ambPaint.getColor());
	}
	public int getWhite(){
		return Color.red(wPaint.getColor());
	}
	public int[] getColorArray(){
		return new int[]{getRed(),getGreen(),getBlue(),getAmber(),getWhite()};
	}

}

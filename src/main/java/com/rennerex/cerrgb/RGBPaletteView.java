/*
 * A color picker panel: touching a round palette image picks a full-brightness color, a side
 * slider sets a brightness percent, and three boxes show the resulting red, green and blue values.
 * The touch handler turns the point into a color with getPaletteColor, which uses telit and
 * sugar_telit. It then pushes the color to the dimmer strip, refreshes the numbers and tells the
 * listener. Slider moves only rescale the numbers and re-notify. The palette redraws a cross at
 * the last accepted point unless hideCursor has suppressed it for one draw.
 */
package com.rennerex.cerrgb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RGBPaletteView extends RelativeLayout {
	
	/**
	 * Brightness slider; its value over 255 is the percent that scales the displayed channels and
	 * is passed to the listener.
	 */
	private NewSlider master;
	private BrightnessSelectView dimmer;
	
	ImageView paletteView;
	
	RelativeLayout valLayout;
	
	/**
	 * Unscaled color from the palette; brightness is applied only to the displayed numbers and
	 * reported separately as a percent.
	 */
	private int color = Color.WHITE;
	
	/**
	 * Palette diameter in pixels, read from the view height on each touch; it is 0 until the first
	 * touch.
	 */
	private int paletteSize;
	
	/**
	 * Last palette point that gave a non-black color, in palette view coordinates; the cross is
	 * drawn there.
	 */
	private float x;
	private float y;
	
	private boolean showCursor = false;
	
	/**
	 * Each cross arm is crossLen pixels long and starts crossDif pixels from the centre, so the
	 * picked pixel itself is left uncovered.
	 */
	private static final int crossLen = 8;
	private static final int crossDif = 2;
	
	private Paint crossPaint;
	
	private OnColorChangedListener onColorChangedListener; 
	
	TextView[] valTv = new TextView[3];
	
	public void setOnColorChangedListener(OnColorChangedListener l) {
		onColorChangedListener = l;
	}
	
	public RGBPaletteView(Context context) {
		super(context);
		
		crossPaint = new Paint();
		crossPaint.setColor(Color.BLACK);
		crossPaint.setStyle(Paint.Style.STROKE);
		crossPaint.setStrokeWidth(2);
		
		RelativeLayout.LayoutParams lp;
		
		valLayout = new RelativeLayout(context);
		// The RelativeLayout rules below find siblings by these fixed ids, so each id here must
		// differ from the others.
		valLayout.setId(6);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(valLayout, lp);

		// Puts the boxes at left, centre and right, in the red, green, blue order that updateText
		// and setRGB use for valTv indices.
		int[] valHelp = {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_RIGHT};
		
		for (int i = 0; i < valTv.length; i++) {
			valTv[i] = new TextView(context);
			valTv[i].setText("255");
			valTv[i].setGravity(Gravity.CENTER);
			valTv[i].setTypeface(null, Typeface.BOLD);
			valTv[i].setBackgroundColor(Color.BLACK);
			valTv[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(0.037707392f * MainActivity.dm.heightPixels));
			valTv[i].setTextColor(Color.YELLOW);
			lp = new RelativeLayout.LayoutParams(MainActivity.getXOnScreen(205, 2365), MainActivity.getYOnScreen(100, 1326));
			lp.addRule(valHelp[i]);
			valLayout.addView(valTv[i], lp); 
		}
		
		master = new NewSlider(context, R.drawable.rgbpaletta_rightlines, 
				0.04302477f, 0.058670145f, 
				R.drawable.rgbpaletta_csuszka, 
				MainActivity.getXOnScreen(70, 2365), MainActivity.getYOnScreen(92, 1327));
		master.setId(12);
		master.setPaddingRight(MainActivity.getXOnScreen(50, 2365));
		master.setAlign(NewSlider.ALIGN_LEFT);
		// A slider move changes only brightness, so the stored color is reported unchanged,
		// together with the new percent.
		master.setOnValueChangedListener(new NewSlider.OnValueChangedListener() {
			
			@Override
			public void onValueChanged(NewSlider v, int newValue) {
				updateText();
				if (onColorChangedListener != null) onColorChangedListener.onColorChanged(color, getPercent());  
			}
		});
		lp = new RelativeLayout.LayoutParams(MainActivity.getXOnScreen(100, 2365), RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.BELOW, valLayout.getId());
		addView(master, lp);
		
		dimmer = new BrightnessSelectView(context, color);
		dimmer.setId(11);
		lp = new RelativeLayout.LayoutParams(MainActivity.getXOnScreen(40, 2365), LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.LEFT_OF, master.getId());
		lp.addRule(RelativeLayout.ALIGN_TOP, master.getId());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, master.getId());
		addView(dimmer, lp);
		
		paletteView = new ImageView(context) {

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				float halfWidth = 0 ;
				float xPos = x+halfWidth;
				float yPos = y+halfWidth;
				// The first draw after hiding skips the cross and re-enables it
				if (showCursor) {
					// 16 floats form four segments: the left, right, upper and lower arms around
					// (xPos, yPos).
					canvas.drawLines(new float[] {
							xPos-crossLen-crossDif, yPos, xPos-crossDif, yPos, xPos+crossLen+crossDif, yPos, xPos+crossDif, yPos,
							xPos, yPos-crossLen-crossDif, xPos, yPos-crossDif, xPos, yPos+crossLen+crossDif, xPos, yPos+crossDif
					}, 0, 16, crossPaint);	
				} else showCursor = true;
			}
		};
		paletteView.setImageResource(R.drawable.rgb_palette);
		paletteView.setId(10);
		paletteView.setAdjustViewBounds(true);
		
		paletteView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int newColor;
				
				// Height is used as the diameter by getPaletteColor and sugar_telit, and it is
				// re-read on every event.
				paletteSize = v.getHeight();
				
				int halfWidth = 0 ;
				newColor = getPaletteColor(event.getX()-halfWidth, event.getY()-halfWidth);
				
				// Points outside the circle and black points return the previous color, so in
				// those cases color stays the same.
				color = newColor;
				
				dimmer.setColor(color);
				
				updateText();
			    
				if (onColorChangedListener != null) onColorChangedListener.onColorChanged(color, getPercent()); 
				
				showCursor = true;
				v.invalidate();
				
				// Returning true keeps move events arriving, so dragging updates the color
				// continuously.
				return true;
			}
		});
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.LEFT_OF, dimmer.getId());
		addView(paletteView, lp);
	}
	
	public int getColor() {
		return color;
	}
	
	/**
	 * Changes the color without notifying the listener, and hides the cross because its last
	 * position may not match the new color.
	 */
	public void setColor(int color) {
		this.color = color;
		dimmer.setColor(color);
		updateText();
		hideCursor();
	}
	
	public void setPercent(float percent) {
		master.setValue(percent);
	}
	
	/**
	 * Example: a slider value of 128 gives about 0.502.
	 */
	public float getPercent() {
		return ((float)master.getValue() / 255f);
	}
	
	public void hideCursor() {
		showCursor = false;
		paletteView.invalidate();
	}
	
	/**
	 * Example: red 200 at percent 0.502 gives Math.round(100.4) = 100; "%03d" pads small values,
	 * so 7 shows as "007".
	 */
	public void updateText() {
		float percent = getPercent();
		int r = Math.round(Color.red(color) * percent);
		int g = Math.round(Color.green(color) * percent);
		int b = Math.round(Color.blue(color) * percent);
		
		valTv[0].setText(String.format("%03d", r));
		valTv[1].setText(String.format("%03d", g));
		valTv[2].setText(String.format("%03d", b));
	}
	
	/**
	 * Shows r, g and b exactly as given, without the brightness scaling that updateText applies,
	 * and leaves the dimmer and cursor untouched.
	 */
	public void setRGB(int r, int g, int b) {
		color = Color.rgb(r, g, b);
		valTv[0].setText(String.format("%03d", r));
		valTv[1].setText(String.format("%03d", g));
		valTv[2].setText(String.format("%03d", b));	
	}
	
	public interface OnColorChangedListener {
		public void onColorChanged(int color, float percent);
	}
	
	private static final int FEHER_KOR_SUGAR = 10;
	private static final int FEHER_KOR_SUGAR_ATMENET = 7;
	private static final int NUL_KOR_SAV = 30;
	
	private static final int SZIN_FELB_R = 255;
	private static final int SZIN_FELB_G = 255;
	private static final int SZIN_FELB_B = 255;
	
	/**
	 * With this ratio at 0, sugar_telit returns only F1, the linear falloff, and F2 has no effect.
	 */
	private static final double EGYENLO_TERULETES_MODSZER_ARANYA = 0;
	
	private static final double ELFORG = 300;
	
	// Maps a point on the round palette to a color; points outside the circle keep the current color
	private int getPaletteColor(float x, float y) {
		int szin = 0;
        double szog;
		
        double a = x - paletteSize/2.0;
        double b = y - paletteSize/2.0;
		
        double su;
        su = Math.sqrt(a*a+b*b);

        // su is the distance from the centre; only points closer than the radius get a computed
        // color.
        if(su<paletteSize/2) {
        	// The angle is measured from the positive x axis, turning clockwise on screen because
        	// y grows downward, and falls in (0, 2π].
        	if (b > 0) {
        		if (a > 0) szog = Math.atan(b/a);
                	else if (a == 0) szog = Math.PI/2;
                	else szog = Math.PI - Math.atan(-b/a);
        	} else {
        		if (a > 0) szog = 2*Math.PI - Math.atan(-b/a);
                	else if (a == 0) szog = Math.PI * 3 / 2;
                	else szog = Math.PI + Math.atan(b/a);
        	}
        	
        // Rotating by 300° sets where the bands start; blue, green and red then read the same band
        // shape 120° apart. Example: a point directly right of the centre has szog 2π, so blue
        // gets 5π/3 (floor), green π/3 (full) and red π (halfway through the fade).
        szog += Math.PI * 5 / 3;
        if(szog>Math.PI*2) szog = szog-Math.PI*2;
        double Blue = telit(szog, su);
        
        double greenAngle = szog + Math.PI * 2 / 3;
        if(greenAngle>Math.PI*2) greenAngle -= Math.PI*2;
   
        double Green = telit(greenAngle, su);
        
        double redAngle = szog + Math.PI * 4 / 3;
        if(redAngle>Math.PI*2) redAngle -= Math.PI*2;
        
        double Red = telit(redAngle,su);
        
        // Packs the channels as 0xRRGGBB; the alpha byte is added below.
        szin = (int)(255*Blue) + ((int)(255*Green)<<8)+((int)(255*Red)<<16);
       }
		
       // Outside the circle szin is still 0, so here it becomes opaque black, which the next test
       // treats as no pick.
       szin |= 0xff000000;
		
		// A black result from inside the circle also keeps the previous color and leaves the cross
		// where it was.
		if(szin==Color.BLACK) {
			szin = color;
		} else {
			this.x = x;
			this.y = y;
		}
		return szin;
	}
	
	// Channel intensity for a hue angle: full over a 120 degree band, fading to the radius floor over 60 degrees on each side
    private double telit(double szogall, double sug) {

        double return_erteke=0;
            
        // Bands in radians: full on (π/6, 5π/6], falling on (5π/6, 7π/6], floor on (7π/6, 11π/6],
        // and rising across (11π/6, 2π] and (0, π/6]. The rising pieces meet at s + (1-s)/2 at 2π.
        if(szogall>Math.PI/6 && szogall<=Math.PI * 5 / 6)return_erteke = 1;
        if(szogall>Math.PI * 5 / 6 && szogall<=Math.PI * 7 / 6) {
        	// Example: at szogall = π, halfway through the fall, this gives s + (1-s)/2.
        	return_erteke = sugar_telit(sug) + (1-sugar_telit(sug))*(Math.PI * 7 / 6 -szogall) / (Math.PI/3);
        }  
        if(szogall>Math.PI * 7 / 6 && szogall<=Math.PI * 11 / 6)return_erteke =sugar_telit(sug);
        if(szogall>Math.PI * 11 / 6 && szogall<=Math.PI * 2){
            return_erteke = sugar_telit(sug)  + (1-sugar_telit(sug)) * ( szogall -Math.PI * 11 / 6 ) / (Math.PI/3);
        }
            
        if(szogall>0 && szogall<=Math.PI / 6) {
            return_erteke = sugar_telit(sug)  + (1-sugar_telit(sug)) * (Math.PI / 6 + szogall) / (Math.PI/3);
        }
             
        return return_erteke;

    }
    
    // Whiteness by radius: full near the centre, falling to zero before the outer band
    private  double sugar_telit(double sugar) {
        double F1;
        double F2;

        // Within 17 pixels of the centre the floor is 1, so every channel is 1 and the centre is
        // white.
        if(sugar<=FEHER_KOR_SUGAR+FEHER_KOR_SUGAR_ATMENET) {
        	if(sugar<=FEHER_KOR_SUGAR) {
        		F1 = 1;
        		F2 = 1;
        	} else {
            	F1 = 1;
            	F2 = 1;
        	}
        } else {
        	if(sugar>=paletteSize/2.0-NUL_KOR_SAV) {
        		F1 = 0;
        		F2 = 0;
        	} else {
        		// Falls linearly from 1 at radius 17 to 0 at radius paletteSize/2 - 30. Example
        		// with paletteSize 400: at radius 93.5 it gives (200 - 93.5 - 30) / 153 = 0.5.
        		F1 = (paletteSize/2.0-sugar-NUL_KOR_SAV)/(paletteSize/2.0-FEHER_KOR_SUGAR-FEHER_KOR_SUGAR_ATMENET-NUL_KOR_SAV);
            	F2 = ((paletteSize/2.0-NUL_KOR_SAV)*(paletteSize/2.0-NUL_KOR_SAV) - sugar * sugar) / ((paletteSize/2.0-NUL_KOR_SAV) * (paletteSize/2.0-NUL_KOR_SAV));
        	}
        }

        double f = (F1*(1-EGYENLO_TERULETES_MODSZER_ARANYA) + F2*EGYENLO_TERULETES_MODSZER_ARANYA);
        return f;
    }
		
}

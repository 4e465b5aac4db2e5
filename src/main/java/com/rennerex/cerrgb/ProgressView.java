/*
 * Draws a bar over a black background in the paint colour, filling from the bottom to the fraction
 * held in percent. setPercent and setColor change that state and call invalidate so that onDraw
 * repaints.
 */
package com.rennerex.cerrgb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ProgressView extends View {
    
    float percent;
    Paint mPaint;
    public ProgressView(Context context)
    {
        super(context);
        percent = 0;
        setBackgroundColor(Color.BLACK);
        
        mPaint = new Paint();
        mPaint.setColor(Color.YELLOW);
    }
    
    public ProgressView (Context context, float percent){
        this(context);
        this.percent = percent;
    }
  


    @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            int h = getHeight();
            int w = getWidth();
            // Fill from the bottom up to the current percentage
            float startY = h * (1 - percent);
            // With h = 200 and percent = 0.25, startY is 150, so the rectangle covers the bottom
            // 50 pixels.
            canvas.drawRect(0, startY, w, h, mPaint);
        }
      
    public void setPercent (float newPercent)
    {
        percent = newPercent;
        // Values above 1 become 1, which draws a full bar.
        if (percent > 1)
        {
            percent = 1;
        }
        // invalidate schedules onDraw, so the new level appears.
        invalidate();
    }
    
    public void setColor(int col){
        mPaint.setColor(col);
        invalidate();
    }

}

package com.rennerex.cerrgb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * Dimmer strip beside a level slider: the colour at the top fades to black at the bottom, so each
 * height shows what the slider's value at that height puts out.
 */
public class BrightnessSelectView extends View {

	private int		color;
	private Paint	paint;

	public BrightnessSelectView(Context context, int color) {
		super(context);
		this.color = color;
		paint = new Paint();
		paint.setDither(true);
	}

	public void setColor(int color) {
		this.color = color;
		updateShader(getHeight());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateShader(h);
	}

	// The gradient is built for the current height; a strip not yet laid out gets none.
	private void updateShader(int h) {
		if (h > 0)
			paint.setShader(new LinearGradient(0, 0, 0, h, color | 0xff000000, Color.BLACK, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

}

/*
 * Builds a help screen in code: a black ScrollView wrapping a vertical LinearLayout with the help
 * text resource and a tappable line that opens the PDF manual. The manual opens through an
 * ACTION_VIEW intent, and a toast appears when no installed app can handle it. A tap on the layout
 * or a press of Back finishes the activity and plays the hide animation.
 */
package com.rennerex.cerrgb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the help screen is built programmatically inside a ScrollView
		ScrollView helpscroll = new ScrollView(this);
		// fillViewport stretches the inner layout to at least the screen height, so its
		// close-on-tap area covers the whole screen even when the text is short.
		helpscroll.setFillViewport(true);
		helpscroll.setBackgroundColor(0xff000000);
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			LinearLayout l = new LinearLayout(this);
			l.setOrientation(LinearLayout.VERTICAL);

			TextView helptext = new TextView(this);
			helptext.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			helptext.setTextColor(0xffffffff);
			helptext.setBackgroundColor(0xff000000);
			helptext.setText(R.string.help_text);

			helptext.setPadding(MainActivity.getXOnScreen(16, 2365f), 0, MainActivity.getXOnScreen(16, 2365f), 0);
			l.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					// overridePendingTransition only takes effect when it is called right after
					// finish(), so it has to come after it here.
					hideAnimateAfterFinish();
				}
			});
			l.addView(helptext, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
			TextView pdftext= new TextView(this);
			pdftext.setText(getResources().getString(R.string.click_detailed_manual_pdf));
			pdftext.setGravity(Gravity.CENTER_VERTICAL);
			// Text size and padding follow the screen height: at 800 px the text is about 53.3 px,
			// with 26 px of padding above and below (800/30 in integer division).
			pdftext.setTextSize(TypedValue.COMPLEX_UNIT_PX,MainActivity.dm.heightPixels/15f);
			pdftext.setPadding(0, MainActivity.dm.heightPixels/30, 0, MainActivity.dm.heightPixels/30);
			pdftext.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent= new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(
					"http://www.vendor.example/manual/cerrgbaw4/CerRGBAW_kezelesi_HU_rev2.pdf"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try{
						startActivity(intent);
					}catch (ActivityNotFoundException ex) {
						Toast.makeText(HelpActivity.this, R.string.no_application_available_to_view_pdf, Toast.LENGTH_SHORT).show();
					}
				}
			});


			l.addView(pdftext, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			helpscroll.addView(l, lp);
		}
		setContentView(helpscroll, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	private void hideAnimateAfterFinish() {
		overridePendingTransition(R.anim.hide_out, R.anim.hide_in);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		hideAnimateAfterFinish();
	}
}

package com.rennerex.cerrgb;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutActivity extends Activity implements OnClickListener {
	/**
	 * Design-unit sizes and margins; none is used directly as pixels, each goes through the
	 * MainActivity screen helpers first.
	 */
	final int titleSize =38;
	final int smallSize =28;
	final int bottomMargin =86;
	final int topMargin =20;
	final int leftMargin =18;
	final int padding =8;
	/**
	 * Opaque ARGB link colour with red and green at 0x80 and blue at 0xff.
	 */
	final int linkColor =0xff8080ff;

	RelativeLayout layout;
	TextView title;
	TextView version;
	TextView copyright;
	TextView webpage;
	TextView email;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new RelativeLayout(this);
		layout.setBackgroundResource(R.drawable.about);
		// The activity itself is the only click listener, so a tap on the background reaches
		// onClick and closes the screen.
		layout.setOnClickListener(this);
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.topMargin = MainActivity.getYOnScreen(topMargin, 1327f);
			lp.leftMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
			title = new TextView(this);
			// The id gives the version view's BELOW rule something to point at; without it the
			// views would overlap at the top.
			title.setId(1);
			title.setTextColor(0xffffffff);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(titleSize, 1327f));
			title.setText("CEREBELLUM RGBAW  TABLET");
			title.setTypeface(null,Typeface.BOLD);
			layout.addView(title, lp);
		}
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW ,title.getId());
			lp.topMargin = MainActivity.getYOnScreen(padding, 1327f);
			lp.leftMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
			version = new TextView(this);
			version.setId(2);
			version.setTextColor(0xffffffff);
			version.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(smallSize, 1327f));
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String app_ver = pInfo.versionName;
				version.setText("v"+app_ver);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				version.setText("");
			}
			layout.addView(version, lp);
		}
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW,version.getId());
			lp.topMargin = MainActivity.getYOnScreen(padding, 1327f);
			lp.leftMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
			copyright = new TextView(this);
			copyright.setId(3);
			copyright.setTextColor(0xffffffff);
			copyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(smallSize, 1327f));
			copyright.setText("Copyright © 2013");
			layout.addView(copyright, lp);
		}
		{
			// The web link is anchored to the bottom-right corner; the email block further down is
			// laid out ABOVE this view's id, so it has to be created first even though its id (5)
			// is higher.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = MainActivity.getYOnScreen(bottomMargin, 1327f);
			lp.rightMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			webpage = new TextView(this);
			webpage.setId(5);
			webpage.setTextColor(0xffffffff);
			webpage.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(titleSize, 1327f));
			webpage.setText("http://www.vendor.example");
			// The autolink mask and LinkMovementMethod together make the URL text tappable and let
			// the link colour apply.
			webpage.setAutoLinkMask(Linkify.WEB_URLS);
			webpage.setMovementMethod(LinkMovementMethod.getInstance());
			webpage.setLinkTextColor(linkColor);
			webpage.setPadding(0,MainActivity.getYOnScreen(padding, 1327f),0,MainActivity.getYOnScreen(padding, 1327f));
			layout.addView(webpage, lp);
		}
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = MainActivity.getYOnScreen(padding, 1327f);
			lp.rightMargin = MainActivity.getXOnScreen(leftMargin, 2365f);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ABOVE,webpage.getId());
			email = new TextView(this);
			email.setId(4);
			email.setTextColor(0xffffffff);
			email.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.getYOnScreen(titleSize, 1327f));
			email.setText("info@vendor.example");
			email.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
			email.setMovementMethod(LinkMovementMethod.getInstance());
			email.setLinkTextColor(linkColor);
			layout.addView(email, lp);
		}
		// The content is not full screen: it is sized to 544 by 637 design units, converted with
		// the same helpers as the margins.
		setContentView(layout,new ViewGroup.LayoutParams(MainActivity.getXOnScreen(544, 2365f), MainActivity.getYOnScreen(637, 1327f)));
	}

	@Override
	public void onClick(View v) {
		// Any tap that reaches the layout simply ends the activity.
		finish();
	}

}

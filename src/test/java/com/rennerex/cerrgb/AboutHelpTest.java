/*
 * Checks that the About and Help screens opened from MainActivity show their content and finish on
 * a tap. Each test clicks a private main-screen view through the base class, takes the Intent that
 * Robolectric recorded as the next started activity, and builds the target activity from that
 * Intent, so it starts the way the app would start it.
 */
package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** About and Help open from the main screen and close on a tap. */
public class AboutHelpTest extends AppTestBase {

	/**
	 * The click only records the start in the shadow; nothing is launched until the caller builds
	 * an activity from the returned Intent.
	 */
	private Intent clickOnMainScreen(String name) throws Exception {
		field(name).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void aboutShowsTheManifestVersionAndATapClosesIt() throws Exception {
		Intent intent = clickOnMainScreen("aboutView");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The expected text is the version name of the manifest the test build uses.
		assertEquals("v1.0", about.version.getText().toString());
		about.layout.performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void helpWithoutPdfViewerSaysSoAndATapClosesIt() throws Exception {
		Intent intent = clickOnMainScreen("helpButton");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		// The view tree is walked by position, two levels below the content frame, to reach a
		// column whose first child is the help text and whose second is the PDF link; any layout
		// change in HelpActivity breaks these casts and indices.
		ViewGroup column = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		column = (ViewGroup) column.getChildAt(0);
		assertEquals(help.getString(R.string.help_text), ((TextView) column.getChildAt(0)).getText().toString());
		// no application on this host resolves the PDF link
		shadowOf(help.getApplication()).checkActivities(true);
		// With checkActivities(true), starting an Intent that no activity resolves throws, so this
		// click takes the app's no-viewer path that shows the toast.
		column.getChildAt(1).performClick();
		assertEquals(help.getString(R.string.no_application_available_to_view_pdf), ShadowToast.getTextOfLatestToast());
		// A tap on the column itself, not on the link, closes the screen.
		column.performClick();
		assertTrue(help.isFinishing());
	}
}

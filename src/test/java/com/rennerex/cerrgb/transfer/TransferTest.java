/*
 * Sends a program from one MainActivity to another over TCP port 6112, both activities sharing the
 * Robolectric main looper. The test pumps that looper until the receiver's progress dialog offers
 * Yes, closes both transferers, checks that the receiver no longer listens and that the progress
 * equals the received file's length, then taps Yes and expects exactly the sent program in the
 * receiver's list.
 */
package com.rennerex.cerrgb.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.rennerex.cerrgb.MainActivity;
import com.rennerex.cerrgb.cProgram;
import com.rennerex.cerrgb.myApplication;
import com.wyvern.driver.tcp.TCPServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	// package-private in MainActivity
	private static final Field programs = field();

	/**
	 * Runs once at class load, so a missing field fails there as an IllegalStateException.
	 */
	private static Field field() {
		try {
			Field f = MainActivity.class.getDeclaredField("programs");
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void sendsSettingsToReceiver() throws Exception {
		// The Wi-Fi DHCP info the app reads: an address and netmask.
		DhcpInfo d = new DhcpInfo();
		d.ipAddress = 0x0100007f;
		d.netmask = 0x000000ff;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);
		// The received file is looked up in this directory at the end.
		new File(myApplication.CERRGB_DIRECTORY).mkdirs();
		MainActivity sender = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity receiver = Robolectric.buildActivity(MainActivity.class).setup().get();
		cProgram program = new cProgram(sender, 0);
		program.setName("Sent over Wi-Fi");
		programs(sender).add(program);
		// An empty list for the receiver, so the final count of one is the import alone.
		programs.set(receiver, new ArrayList<cProgram>());

		ReceiveTransferer r = new ReceiveTransferer(receiver, 6112);
		SendTransferer s = new SendTransferer(sender, 6112);
		CerProgressDialog prompt = null;
		// Up to 200 rounds of running posted main-thread work and sleeping 50 ms, about ten
		// seconds for the transfer threads.
		for (int i = 0; i < 200 && prompt == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog g : ShadowDialog.getShownDialogs())
				// only the receiver's dialog shows Yes, once the whole file has arrived
				if (g instanceof CerProgressDialog && g.isShowing() && ((CerProgressDialog) g).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE)
					prompt = (CerProgressDialog) g;
			Thread.sleep(50);
		}
		r.close();
		s.close();
		assertTrue("no import prompt", prompt != null);
		// closing the receiver stops its listening socket, once its accepting thread has left
		Field server = ReceiveTransferer.class.getDeclaredField("server");
		server.setAccessible(true);
		int port = ((TCPServer) server.get(r)).getPort();
		boolean listening = true;
		// A successful connect means it still listens, so wait 20 ms and retry; a refusal ends the
		// loop; a reset retries at once; at most 50 tries.
		for (int i = 0; i < 50 && listening; i++)
			try {
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				Thread.sleep(20);
			} catch (ConnectException refused) {
				listening = false;
			} catch (SocketException reset) {
			}
		assertFalse("still listening", listening);
		// the progress reads the whole file, out of its length
		assertEquals(new File(myApplication.CERRGB_DIRECTORY, "received.cerrgb").length(), prompt.getMax());
		assertEquals(prompt.getMax(), prompt.getProgress());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(1, programs(receiver).size());
		assertEquals("Sent over Wi-Fi", programs(receiver).get(0).getName());
	}

	@SuppressWarnings("unchecked")
	private static List<cProgram> programs(MainActivity a) throws Exception {
		return (List<cProgram>) programs.get(a);
	}
}

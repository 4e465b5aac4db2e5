package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.wyvern.android.driver.usb.host.UsbDmxDriver;
import com.wyvern.android.driver.usb.host.UsbHostDriver;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UsbTest {

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void hostInterfaceCarriesTheFrames() throws Exception {
		UsbInterface dmx = new UsbInterface(0, 0, "dmx", 255, 0, 0);
		dmx.setEndpoints(new Parcelable[] { new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
		config.setInterfaces(new Parcelable[] { dmx });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 255, 0, 0, "m", "p", "1",
				new UsbConfiguration[] { config }, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
		myApplication app = (myApplication) RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);

		// start() asks permission; the answer comes back as the broadcast the PendingIntent carries
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		app.sendBroadcast(new Intent(UsbHostDriver.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
		TextView label = (TextView) field(activity, "connection");
		assertTrue(label.getText().toString().endsWith("USB"));

		MainActivity.units.get(0).setSelected(true);
		activity.sliderValueChanged(0, 200);
		UsbDeviceConnection connection = (UsbDeviceConnection) field(field(field(app, "lib"), "usbHost"), "connection");
		DataInputStream in = new DataInputStream(shadowOf(connection).getOutgoingDataStream());
		byte[] frame = new byte[UsbDmxDriver.FRAME_LENGTH];
		for (int i = 0; i < 500 && (frame[5] & 0xFF) != 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(5);
			while (in.available() >= frame.length)
				in.readFully(frame);
		}
		assertEquals(0x7E, frame[0]);
		assertEquals(200, frame[5] & 0xFF);
		assertEquals(0xE7, frame[frame.length - 1] & 0xFF);

		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(label.getText().toString().contains("USB"));
	}
}

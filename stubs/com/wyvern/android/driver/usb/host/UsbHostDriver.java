/*
 * Stand-in for the outside library com.wyvern (not served by any registry): a DMX interface in
 * USB host mode. A plain one has a vendor-specific interface (class 255), a CDC one a CDC data
 * interface (class 0x0A); frames go out through that interface's bulk OUT endpoint.
 */
package com.wyvern.android.driver.usb.host;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;

public class UsbHostDriver extends UsbDmxDriver
{
	public static final String ACTION_USB_PERMISSION = "com.wyvern.android.driver.usb.host.USB_PERMISSION_GRANTED";
	private static final int TIMEOUT = 1000;

	private final int interfaceClass;
	private UsbDevice device;
	private UsbDeviceConnection connection;

	public UsbHostDriver(Context context, boolean cdc)
	{
		super(context);
		interfaceClass = cdc ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_VENDOR_SPEC;
	}

	public void start()
	{
		for (UsbDevice d : manager.getDeviceList().values())
			if (attach(d))
				return;
	}

	public void onNewIntent(Intent intent)
	{
		UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (d == null)
			return;
		String action = intent.getAction();
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			attach(d);
		else if (ACTION_USB_PERMISSION.equals(action) && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
			open(d);
		else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && d.equals(device))
			close();
	}

	/** Opens d, or asks permission for it, if it is of this driver's kind; true if it is. */
	private boolean attach(UsbDevice d)
	{
		if (isOpen() || findInterface(d) == null)
			return false;
		if (manager.hasPermission(d))
			open(d);
		else
			manager.requestPermission(d, permissionIntent(ACTION_USB_PERMISSION));
		return true;
	}

	private void open(UsbDevice d)
	{
		final UsbInterface f = findInterface(d);
		if (isOpen() || f == null)
			return;
		final UsbDeviceConnection c = manager.openDevice(d);
		if (c == null || !c.claimInterface(f, true))
			return;
		final UsbEndpoint endpoint = bulkOut(f);
		device = d;
		connection = c;
		opened(new OutputStream()
		{
			public void write(int b) throws IOException
			{
				write(new byte[] { (byte)b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				if (c.bulkTransfer(endpoint, b, off, len, TIMEOUT) != len)
					throw new IOException("bulk transfer failed");
			}

			public void close()
			{
				c.releaseInterface(f);
				c.close();
			}
		});
	}

	private UsbInterface findInterface(UsbDevice d)
	{
		for (int i = 0; i < d.getInterfaceCount(); i++)
		{
			UsbInterface f = d.getInterface(i);
			if (f.getInterfaceClass() == interfaceClass && bulkOut(f) != null)
				return f;
		}
		return null;
	}

	private static UsbEndpoint bulkOut(UsbInterface f)
	{
		for (int i = 0; i < f.getEndpointCount(); i++)
		{
			UsbEndpoint e = f.getEndpoint(i);
			if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_OUT)
				return e;
		}
		return null;
	}
}

package com.rennerex.library;

import android.content.Context;
import android.content.Intent;

import com.rennerex.library.udp.UdpManager;
import com.wyvern.android.driver.usb.accessory.UsbAccessoryDriver;
import com.wyvern.android.driver.usb.host.UsbDmxDriver;
import com.wyvern.android.driver.usb.host.UsbHostDriver;
import com.wyvern.connection.Connectable;
import com.wyvern.connection.ConnectionCallback;
import com.wyvern.connection.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The DMX interfaces the app talks to: Wi-Fi (udp) and USB (host, accessory, CDC). State changes reach the
 * callback on the main thread with this library as the sender.
 */
public class DezethLibrary implements Connectable
{
	// kinds of interface, for the mask given to load
	public static final int UDP = 1, USB_HOST = 2, ACCESSORY = 4, CDC = 8;
	
	private final UdpManager udp;
	private final UsbHostDriver usbHost;
	private final UsbAccessoryDriver accessory;
	private final UsbHostDriver cdc;
	// the USB drivers of the kinds enabled
	private final List<UsbDmxDriver> usb = new ArrayList<>();
	// the newest frame not yet sent
	private final AtomicReference<byte[]> frame = new AtomicReference<>();
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r ->
	{
		Thread t = new Thread(r, "DMX sender");
		t.setDaemon(true);
		return t;
	});
	private final Runnable sendFrame = new Runnable()
	{
		@Override
		public void run()
		{
			byte[] data = frame.getAndSet(null);
			
			if (udp != null)
			{
				udp.sendDMX(data);
			}
			
			for (UsbDmxDriver d : usb)
			{
				d.send(data);
			}
		}
	};
	private ConnectionCallback callback;
	
	private DezethLibrary(Context context, int interfaces, String filename, InterfaceConfig config)
	{
		udp = (interfaces & UDP) != 0 ? new UdpManager(context, filename, config) : null;
		
		if (udp != null)
		{
			udp.setCallback((sender, state) -> stateChanged());
		}
		
		usbHost = (interfaces & USB_HOST) != 0 ? new UsbHostDriver(context, false) : null;
		accessory = (interfaces & ACCESSORY) != 0 ? new UsbAccessoryDriver(context) : null;
		cdc = (interfaces & CDC) != 0 ? new UsbHostDriver(context, true) : null;
		
		for (UsbDmxDriver d : new UsbDmxDriver[] { usbHost, accessory, cdc })
		{
			if (d != null)
			{
				usb.add(d);
				d.setCallback((sender, state) -> stateChanged());
			}
		}
	}
	
	/**
	 * @param interfaces the kinds of interface to use (UDP, USB_HOST, ACCESSORY, CDC or'ed)
	 * @param filename file in the app's files where the known devices are saved
	 */
	public static DezethLibrary load(Context context, int interfaces, String filename, InterfaceConfig config)
	{
		return new DezethLibrary(context, interfaces, filename, config);
	}
	
	public void start()
	{
		if (udp != null)
		{
			udp.start();
		}
		
		for (UsbDmxDriver d : usb)
		{
			d.start();
		}
	}
	
	/**
	 * Hands the frame (512 channel values) to the sender thread; frames it has not yet sent are
	 * replaced by newer ones.
	 */
	public void sendDMX(byte[] data)
	{
		if (frame.getAndSet(data.clone()) == null)
		{
			sender.execute(sendFrame);
		}
	}
	
	public boolean isUdpConnected()
	{
		return udp != null && udp.getConnectionState() == ConnectionState.CONNECTED;
	}
	
	public boolean isUsbConnected()
	{
		return usbHost != null && usbHost.isOpen();
	}
	
	public boolean isAccessoryConnected()
	{
		return accessory != null && accessory.isOpen();
	}
	
	public boolean isCdcConnected()
	{
		return cdc != null && cdc.isOpen();
	}
	
	@Override
	public ConnectionState getConnectionState()
	{
		if (isUsbConnected() || isAccessoryConnected() || isCdcConnected())
		{
			return ConnectionState.CONNECTED;
		}
		return udp != null ? udp.getConnectionState() : ConnectionState.DISCONNECTED;
	}
	
	public void save(String filename)
	{
		if (udp != null)
		{
			udp.save(filename);
		}
	}
	
	public void close()
	{
		sender.shutdown();
		
		if (udp != null)
		{
			udp.close();
		}
		
		for (UsbDmxDriver d : usb)
		{
			d.close();
		}
	}
	
	public void showDialog(Context context)
	{
		if (udp != null)
		{
			udp.showDialog(context);
		}
	}
	
	public void setCallback(ConnectionCallback callback)
	{
		this.callback = callback;
	}
	
	public void onNewIntent(Intent intent)
	{
		for (UsbDmxDriver d : usb)
		{
			d.onNewIntent(intent);
		}
	}
	
	private void stateChanged()
	{
		if (callback != null)
		{
			callback.connectionChanged(this, getConnectionState());
		}
	}
}

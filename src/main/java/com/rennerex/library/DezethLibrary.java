package com.rennerex.library;

import android.content.Context;
import android.content.Intent;

import com.rennerex.library.udp.UdpManager;
import com.wyvern.connection.Connectable;
import com.wyvern.connection.ConnectionCallback;
import com.wyvern.connection.ConnectionState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The DMX interfaces the app talks to: Wi-Fi (udp) and, later, USB. State changes reach the
 * callback on the main thread with this library as the sender.
 */
public class DezethLibrary implements Connectable
{
	// kinds of interface, for the mask given to load
	public static final int UDP = 1, USB_HOST = 2, ACCESSORY = 4, CDC = 8;
	
	private final UdpManager udp;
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
		return false;
	}
	
	public boolean isAccessoryConnected()
	{
		return false;
	}
	
	public boolean isCdcConnected()
	{
		return false;
	}
	
	@Override
	public ConnectionState getConnectionState()
	{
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
	}
	
	private void stateChanged()
	{
		if (callback != null)
		{
			callback.connectionChanged(this, getConnectionState());
		}
	}
}

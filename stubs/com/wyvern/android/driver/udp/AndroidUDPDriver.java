/*
 * Stand-in for the outside library com.wyvern (not served by any registry): a UDPDriver whose
 * broadcast address comes from the Wi-Fi DHCP info (address and netmask, low byte first as Android
 * gives them).
 */
package com.wyvern.android.driver.udp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.wyvern.driver.udp.UDPDriver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

public class AndroidUDPDriver extends UDPDriver
{
	private final Context context;

	public AndroidUDPDriver(Context context, int port) throws SocketException
	{
		super(port);
		this.context = context;
	}

	@Override
	protected InetAddress getBroadcastAddress()
	{
		WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
		if (dhcp == null)
			return super.getBroadcastAddress();
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte)(broadcast >> (k * 8));
		try
		{
			return InetAddress.getByAddress(quads);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}

package com.rennerex.library;

import android.content.Context;
import android.content.Intent;

import com.wyvern.connection.ConnectionCallback;

// SKELETON: to be written for real
public class DezethLibrary
{
	public static DezethLibrary load(Context context, int interfaces, String filename, InterfaceConfig config)
	{
		return new DezethLibrary();
	}

	public void start() {}
	public void sendDMX(byte[] data) {}
	public boolean isUdpConnected() { return false; }
	public boolean isUsbConnected() { return false; }
	public boolean isAccessoryConnected() { return false; }
	public boolean isCdcConnected() { return false; }
	public void save(String filename) {}
	public void close() {}
	public void showDialog(Context context) {}
	public void setCallback(ConnectionCallback callback) {}
	public void onNewIntent(Intent intent) {}
}

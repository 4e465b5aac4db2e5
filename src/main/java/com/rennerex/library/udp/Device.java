package com.rennerex.library.udp;

import android.content.Context;

import com.rennerex.library.InterfaceConfig;

// SKELETON: to be written for real
class Device
{
	enum DeviceState { NOT_STARTED, CONNECTING, CONNECTED }

	interface DeviceCallback
	{
		void stateChanged(Device device, DeviceState state);
	}

	Device(Context context, DevicePreference preference, InterfaceConfig config) {}
	void setCallback(DeviceCallback callback) {}
	void start() {}
	DeviceState getState() { return DeviceState.NOT_STARTED; }
	void sendConnect() {}
	void driverSend(byte[] data) {}
	void reconfigure(ConfigHolder config) {}
	void disconnect() {}
	void close() {}
	void showRdmDialog(Context context) {}
}

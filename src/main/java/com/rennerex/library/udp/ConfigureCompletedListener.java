/*
 * Callback that hands back a device and its chosen configuration.
 */
package com.rennerex.library.udp;

interface ConfigureCompletedListener
{
	void result(DevicePreference device, ConfigHolder config);
}

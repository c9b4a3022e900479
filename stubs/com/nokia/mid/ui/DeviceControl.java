// Stand-in for the Nokia UI API, which no registry serves: a vibrator is a device, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
	}
}

// Stand-in for the Nokia sound API, which no registry serves: a speaker is a device,
// so this keeps its state and plays nothing.
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int FORMAT_TONE = 1;

	private int state = -1;

	public Sound(byte[] data, int type)
	{
	}

	public int getState()
	{
		return state;
	}

	public void setGain(int gain)
	{
	}

	public void init(byte[] data, int type)
	{
		state = -1;
	}

	public void play(int loop)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = -1;
	}

	public void release()
	{
		state = -1;
	}
}

/*
 * Plays Nokia tone sequences. A new request interrupts a sound that is still playing only when its
 * priority is higher; otherwise the old sound is released and recreated.
 */
import com.nokia.mid.sound.Sound;

public class SoundPlayer
{
	private volatile boolean muted = false;
	private Sound sound = null;
	private volatile int priority = 0;

	public void play(int p, byte[] data, int loop)
	{
		if (!muted)
		{
			try
			{
				if (sound == null || sound.getState() != Sound.SOUND_PLAYING)
				{
					if (sound != null)
						sound.release();
					sound = new Sound(data, Sound.FORMAT_TONE);
					sound.setGain(128);
					sound.play(loop);
					priority = p;
				}
				else
				{
					if (p > priority)
					{
						sound.stop();
						sound.init(data, Sound.FORMAT_TONE);
						sound.play(loop);
						priority = p;
					}
				}
			}
			catch (Exception e)
			{
				// Resetting priority lets the next request replace whatever is left.
				priority = 0;
			}
		}
	}
}

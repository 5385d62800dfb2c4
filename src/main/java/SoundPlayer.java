/*
 * Keeps MIDI data in two parallel arrays keyed by sound id and plays one sound at a time through a
 * Player built fresh from the bytes on each playSound call. stopPlayer closes the current player;
 * disabling sound stops it, and later playSound calls then create nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Handles MIDI music playback
public final class SoundPlayer
{
	private static boolean soundEnabled;
	private static Player player;
	private static int volume;
	private static byte[][] midiData;
	private static int[] midiIds;

	/**
	 * When data is null the bytes are read from the named resource, and a failed read still
	 * registers null. Re-registering an id clears its old slot to -1, but both arrays grow by one
	 * on every call.
	 */
	public static void registerSound(byte[] data, int id, String resourceName)
	{
		if (data == null)
		{
			InputStream stream = Display.midlet.getClass().getResourceAsStream(resourceName);
			try
			{
				data = Resources.readStream(stream, -1);
			}
			catch (Exception ex)
			{
			}
		}

		for (int index = 0; index < midiIds.length; ++index)
		{
			if (midiIds[index] == id)
			{
				midiData[index] = null;
				midiIds[index] = -1;
			}
		}

		byte[][] grownData = new byte[midiData.length + 1][];
		System.arraycopy(midiData, 0, grownData, 0, midiData.length);
		midiData = grownData;
		midiData[midiData.length - 1] = data;
		int[] grownIds = new int[midiIds.length + 1];
		System.arraycopy(midiIds, 0, grownIds, 0, midiIds.length);
		midiIds = grownIds;
		midiIds[midiIds.length - 1] = id;
	}

	public static void removeSound(int id)
	{
		for (int index = 0; index < midiIds.length; ++index)
		{
			if (midiIds[index] == id)
			{
				midiData[index] = null;
				midiIds[index] = -1;
				return;
			}
		}
	}

	public static void playSound(int id, int loopCount)
	{
		int slot = -1;
		for (int index = 0; index < midiIds.length; ++index)
		{
			if (midiIds[index] == id)
			{
				slot = index;
				break;
			}
		}

		// An unknown id returns before stopping whatever is playing.
		if (slot == -1)
		{
			return;
		}

		stopPlayer();
		if (soundEnabled)
		{
			try
			{
				String contentType = "audio/midi";
				player = Manager.createPlayer(new ByteArrayInputStream(midiData[slot]), contentType);
				player.prefetch();
				VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
				if (volumeControl != null)
				{
					volumeControl.setLevel(volume);
				}
				// In MMAPI a loop count of -1 repeats indefinitely.
				player.setLoopCount(loopCount);
				player.start();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public static void resetSound()
	{
		stopPlayer();
	}

	public static void stopPlayer()
	{
		if (!soundEnabled)
		{
			return;
		}

		if (player != null)
		{
			try
			{
				// A closed player is not stopped again.
				if (player.getState() != Player.CLOSED)
				{
					player.stop();
					player.deallocate();
					player.close();
				}
			}
			catch (Exception ex)
			{
			}
			player = null;
		}
	}

	public static void setSoundEnabled(boolean isEnabled)
	{
		// stopPlayer does nothing once soundEnabled is false, so it must run before the flag is
		// cleared.
		if (!isEnabled)
		{
			stopPlayer();
		}
		soundEnabled = isEnabled;
	}

	public static boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	static
	{
		volume = 60;
		midiData = new byte[0][];
		midiIds = new int[0];
		player = null;
		soundEnabled = true;
	}
}

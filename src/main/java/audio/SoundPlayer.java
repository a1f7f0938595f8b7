/*
 * Plays one sound at a time through a single Mobile Media API Player. load stores parallel arrays
 * of resource names, MIME type indices and flags. play builds a Player for sound i, or restarts
 * the current one if i already owns the slot; releasePlayer closes it before another sound takes
 * over. playingIndex records the owning sound and is cleared whenever the player is released or
 * fails to start.
 */
package audio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.BundleManager;

public final class SoundPlayer
{
	/**
	 * Indexed by a sound's soundTypes entry: 0 MIDI, 1 WAV.
	 */
	private static final String[] mimeTypes =
	{
		"audio/midi", "audio/x-wav"
	};
	
	private byte[] soundFlags;
	private String[] soundNames;
	private byte[] soundTypes;
	
	private boolean enabled = true;
	private boolean loaded;
	
	/**
	 * Arrays indexed by channel, of which only channel 0 plays; volume stays at the 70 set below.
	 */
	private int[] volume = new int[1];
	
	private Player[] players = new Player[1];
	private int[] playingIndex = new int[1];
	
	public SoundPlayer(int soundCount)
	{
		// Runs once, with i = 0.
		for (int i = 1; i-- != 0;)
		{
			volume[i] = 70;

			playingIndex[i] = -1;
		}
	}
	
	/**
	 * Returns a realized Player, or null after closing the given player when creation or
	 * realization throws.
	 */
	private Player createPlayer(Player player, String soundName, int type)
	{
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(BundleManager.rewriteResource1(soundName)), mimeTypes[type]);
		
			player.realize();
			
			return player;
			
		}
		catch (Throwable t)
		{
			if (player != null)
			{
				player.close();
			}
		}
		
		return null;
	}
	
	public final boolean load(String[] soundNames, byte[] soundTypes, byte[] soundFlags)
	{		
		if (loaded)
		{
			// Releases the player only if it is playing one of the old sounds.
			for (int i = 0; i < this.soundFlags.length; i++)
			{
				if (playingIndex[0] == i)
				{
					playingIndex[0] = -1;

					releasePlayer(0);
				}
			}

			this.soundFlags = null;

			loaded = false;
		}
		
		this.soundFlags = soundFlags;
		this.soundNames = soundNames;
		this.soundTypes = soundTypes;

		loaded = true;
		
		return true;
	}
	
	public final boolean play(int i, int repetitions)
	{
		// Returns true whenever nothing failed, even when the sound is skipped; false only when a
		// Player could not be created or started.
		if (!enabled || !loaded) return true;
		
		// Only sounds on channel 0 are played
		int soundChannel = (soundFlags[i] & 0x1) == 0 ? 0 : 1;
		if (soundChannel != 0)
		{
			return true;
		}
		if (volume[0] == 0)
		{
			return true;
		}
		if (playingIndex[soundChannel] != i)
		{
			releasePlayer(soundChannel);
			players[0] = createPlayer(players[0], soundNames[i], soundTypes[i]);
		}
		else
		{
			try
			{
				players[0].stop();
				players[0].setMediaTime(-1L);
			}
			catch (Throwable e) {}
		}
		if (players[0] == null)
		{
			return false;
		}
		// A repetition count of 0 plays once.
		players[0].setLoopCount(repetitions == 0 ? 1 : repetitions);
		try
		{
			players[0].prefetch();
			VolumeControl v = (VolumeControl)players[0].getControl("VolumeControl");
			if (v != null)
			{
				v.setLevel(volume[0]);
			}
			players[0].start();
		}
		catch (Throwable t)
		{
			playingIndex[soundChannel] = -1;
			
			return false;
		}
		playingIndex[soundChannel] = i;
		
		return true;
	}
	
	public final void stopAll()
	{
		for (int i = 0; i < 1; i++)
		{
			releasePlayer(i);
		}
	}
	
	private void releasePlayer(int channel)
	{
		if (players[channel] == null)
		{
			return;
		}
		try
		{
			int state;
			if (( ( (state = players[channel].getState()) == Player.PREFETCHED) || (state == Player.STARTED)))
			{
				players[channel].stop();
			}
		}
		catch (Throwable e) {}
		players[channel].close();
		players[channel] = null;
		playingIndex[channel] = -1;
	}
	
	public final void setEnabled(boolean isEnabled)
	{
		enabled = isEnabled;
		if (!isEnabled)
		{
			stopAll();
		}
	}
	
	/**
	 * Only stops playback; no music flag is stored.
	 */
	public final void setMusicEnabled(boolean isEnabled)
	{
		if (!isEnabled)
		{
			stopAll();
		}
	}
	
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Reflects the last successful play, not whether the player is still running.
	 */
	public final boolean isPlaying(int i)
	{
		// only sounds on channel 0 play, one at a time
		if ((soundFlags[i] & 0x1) == 0 && playingIndex[0] == i)
		{
			return true;
		}
		return false;
	}
}

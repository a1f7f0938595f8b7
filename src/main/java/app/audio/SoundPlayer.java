package app.audio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Audio playback driver for sound effects and background music. */
public class SoundPlayer{
	public static final byte FLAG_NONE	= 0;
	public static final byte FLAG_MIDI 	= 1 << 0;
	/**
	 * Both format flags are 1, so a flag cannot tell a MIDI source from a WAV one; the format
	 * comes only from sourceTypes.
	 */
	public static final byte FLAG_WAV 	= FLAG_MIDI;
	public static final byte FLAG_LOOP 	= 1 << 1;
	public static final byte FLAG_ONCE 	= 1 << 2;

	/** Default audio volume level. */
	public static final int DEFAULT_VOLUME = 70;

	private static final int DEFAULT_CHANNEL = FLAG_MIDI;
	/** MIME types for supported audio formats. */
	private static final String[] MIME_TYPES =  {
			"audio/midi",
			"audio/x-wav",
	};
	/** Currently playing ID for each channel. */
	private int[] playingIds;
	/** Cached players for each channel. */
	private Player[] players;

	/** Per-source channel flags. */
	private byte[] channelMap;
	/** Per-channel volume levels [0..100]. */
	private int[] volumes;

	/** Flag to enable or disable sound effects. */
	private boolean soundEnabled = true;
	/** Flag to enable or disable music playback. */
	private boolean musicEnabled = true;

	private String[] sourceNames;
	private byte[] sourceTypes;
	private boolean loaded;

	/** Create a new sound player; a single channel is always used, whatever the argument. */
	public SoundPlayer( int channels ) {
		// Every per-channel array has length 1, so any channel other than 0 passed to stopChannel,
		// setVolume or getVolume throws ArrayIndexOutOfBoundsException.
		final int channelCount = 1;
		volumes = new int[channelCount];
		players = new Player[channelCount];
		playingIds = new int[channelCount];

		int i = channelCount;
		while( i-- != 0 ) {
			volumes[i] = DEFAULT_VOLUME;
			// -1 marks an idle channel; source ids are array indexes, so they are never negative.
			playingIds[i] = -1;
		}
	}

	/** Create and realize a player for the given resource path and MIME id. */
	private Player createPlayer( Player player, String fileName, int fileType ) {
		// Any failure, such as a missing resource, an unknown type index or a failed realize,
		// closes the player and returns null. Callers test for null instead of catching.
		try {
			player = Manager.createPlayer(
					getClass().getResourceAsStream(
							unnamed.BundleManager.rewriteResource2(
									fileName ) ),
									MIME_TYPES[fileType] );

			player.realize();
		} catch ( Throwable e ) {
			if ( player != null ) {
				player.close();
			}

			player = null;
		}

		return player;
	}

	/** Assign a resource path and format to a source slot. */
	private boolean setSource( int sourceId, String fileName,
			int fileFormat ) {
		sourceNames[sourceId] = fileName;
		sourceTypes[sourceId] = (byte) fileFormat;

		return true;
	}

	/** Stop the first channel if it is currently playing the specified source. */
	private void stopIfCurrent( int sourceId ) {
		if ( playingIds[0] == sourceId ) {
			playingIds[0] = -1;
			stopChannel( 0 );
		}
	}

	/** Release all sound sources and mark the player as unloaded. */
	public void unload() {
		if ( !loaded ) {
			return;
		}

		// This stops channel 0 if any loaded source is the one playing on it.
		for ( int i = 0; i < channelMap.length; i++ ) {
			stopIfCurrent( i );
		}

		channelMap = null;
		loaded = false;
	}

	/** Default no-op source list initializer. */
	public static void initSourceList( String[] fileList ) {
		// Default implementation does nothing
	}

	/** Load a list of audio sources and their channel assignments. */
	public boolean load( String[] fileList, byte[] fileFormat, byte[] channelAssign ) {
		// The previous source list is stopped before its arrays are replaced, so no player keeps
		// running a source that no longer exists.
		unload();

		// The arrays are kept by reference, not copied. All three are indexed by source id and
		// must cover every id later passed in.
		channelMap = channelAssign;
		sourceNames = fileList;
		sourceTypes = fileFormat;
		loaded = true;

		return true;
	}

	/** Assign a single audio source to a channel with the given flags. */
	public boolean assignSource( int sourceId, String fileName, byte fileFormat, byte channelAssign ) {
		if ( !loaded ) {
			return false;
		}

		// The old file is stopped first so the channel never keeps playing it under a reassigned
		// id.
		stopIfCurrent( sourceId );
		channelMap[sourceId] = channelAssign;

		return setSource( sourceId, fileName, fileFormat );
	}

	/** Report every MIME type as supported. */
	public static boolean isSupportedType( String format ) {
		return true;
	}

	/** Start playing the specified source with a cached player. */
	public boolean play( int sourceId, int loopCount ) {
		// Skipped playback still reports success; false means only that the player could not be
		// created or started.
		if ( !soundEnabled || !musicEnabled ) {
			return true;
		}

		if ( !loaded ) {
			return true;
		}

		// every source with channel flags plays on the one channel, 0
		final int channel = 0;

		if ( channelMap[sourceId] == FLAG_NONE ) {
			return true;
		}

		if ( volumes[channel] == 0 ) {
			return true;
		}

		// A different source replaces the cached player; the same source reuses it after stopping.
		if ( sourceId != playingIds[channel] ) {
			stopChannel( channel );

			players[channel] = createPlayer(
					players[channel],
					sourceNames[sourceId],
					sourceTypes[sourceId] );
		}
		else {
			// Same source: stop it and reset its media time.
			try {
				players[channel].stop();
				players[channel].setMediaTime( -1L );
			} catch ( Throwable e ) {
				// pass
			}
		}

		if ( players[channel] == null ) {
			return false;
		}

		// MMAPI rejects a loop count of 0, and -1 loops forever. 0 is therefore treated as "play
		// once".
		if ( loopCount == 0 ) {
			loopCount = 1;
		}

		players[channel].setLoopCount( loopCount );

		try {
			players[channel].prefetch();

			// The level is applied after prefetch and before start, so playback begins at the
			// channel volume.
			VolumeControl control = (VolumeControl) 
							players[channel]
								.getControl( "VolumeControl" );

			if ( control != null ) {
				control.setLevel( volumes[channel] );
			}
			players[channel].start();
		} catch ( Throwable e ) {
			playingIds[channel] = -1;
			return false;
		}

		playingIds[channel] = sourceId;
		return true;
	}

	/** Stop playback on all channels. */
	public void stopAll() {
		for ( int i = 0; i < 1; i++ ) {
			stopChannel( i );
		}
	}

	/** Stop playback on a specific channel. */
	public void stopChannel( int channel ) {
		if ( players[channel] == null ) {
			return;
		}

		try {
			final int state = players[channel].getState();

			if ( state == Player.PREFETCHED || state == Player.STARTED ) {
				players[channel].stop();
			}
		} catch ( Throwable e ) {
			// pass
		}

		// The player is closed whatever its state, so the next play always builds a new one.
		players[channel].close();
		players[channel] = null;
		playingIds[channel] = -1;
	}

	/** Enable or disable sound effects. */
	public void setSoundEnabled( boolean flag ) {
		soundEnabled = flag;

		if ( !flag ) {
			// play requires both flags, so turning off either one silences everything.
			stopAll();
		}
	}

	/** Enable or disable music playback. */
	public void setMusicEnabled( boolean flag ) {
		musicEnabled = flag;

		if ( !flag ) {
			stopAll();
		}
	}

	/** Return whether sound effects are enabled. */
	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	/** Return whether music is enabled. */
	public boolean isMusicEnabled() {
		return musicEnabled;
	}

	/** Set the volume for a specific channel, stopping if silence. */
	public void setVolume( int channel, int volume ) {
		// The volume is clamped to [0, 100], e.g. 150 becomes 100 and -5 becomes 0.
		if ( volume < 0 ) {
			volume = 0;
		} else if ( volume > 100 ) {
			volume = 100;
		}

		volumes[channel] = volume;
		Player player = players[channel];
		// The level is stored even when nothing is playing and is applied on the next play.
		if ( player == null || player.getState() != Player.STARTED ) {
			return;
		}

		if ( volume != 0 ) {
			VolumeControl control = (VolumeControl)
								player
										.getControl( "VolumeControl" );
			if ( control != null ) {
				control.setLevel( volumes[channel] );
			}
		} else {
			// Zero stops the channel rather than muting it, and play refuses to start while the
			// volume is 0.
			stopChannel( channel );
		}
	}

	/** Return the current volume for a channel. */
	public int getVolume( int channel ) {
		return volumes[channel];
	}

	/** Check if the channel of the specified source is currently playing. */
	public boolean isPlaying( int sourceId ) {
		// sourceId is ignored; the result reflects only the recorded id on channel 0, not the
		// player state.
		final int channel = 0;

		if ( playingIds[channel] == -1 ) {
			return false;
		}

		return true;
	}

	/** Replay the source if its player is at the start position. */
	public void replayIfAtStart( int sourceId ) {
		final int channel = 0;

		// The current source is restarted, looping endlessly, only when its media time reads 0.
		if ( playingIds[channel] == sourceId
				&& players[channel].getMediaTime() == 0L ) {
			play( sourceId, -1 );
		}
	}
}

/*
 * Maps one game's resource paths, record store names and descriptor keys into names that carry its
 * own prefix, so the bundle's two games don't collide. Three private builders do the mapping, and
 * each public method only binds GAME1 or GAME2 to one of them. Opening a record store passes the
 * prefixed name on to RecordStore.openRecordStore; the delete variants only return the prefixed
 * name for the caller to use.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the bundle's two games apart: each game's resources lie in a folder of
 * its own in the jar, its record stores and descriptor keys carry its prefix.
 */
public final class BundleManager {
	private static final String GAME1 = "g1";
	private static final String GAME2 = "g2";

	private static String resource( String game, String path ) {
		// A leading slash is added only when it is missing, so "img.png" and "/img.png" both
		// become "/g1/img.png".
		return "/" + game + ( path.startsWith( "/" ) ? path : "/" + path );
	}

	private static String store( String game, String name ) {
		// For example, "scores" becomes "g1-scores".
		return game + "-" + name;
	}

	private static String jadParam( String game, String key ) {
		// The prefix is upper-cased here, unlike store names, so key "Lang" becomes "G1-Lang".
		return game.toUpperCase() + "-" + key;
	}

	public static String rewriteResource1( String path ) {
		return resource( GAME1, path );
	}

	public static String rewriteResource2( String path ) {
		return resource( GAME2, path );
	}

	public static RecordStore rewriteOpenRecordStore1( String name, boolean create ) throws RecordStoreException {
		// The create flag is passed through unchanged, and a RecordStoreException reaches the
		// caller.
		return RecordStore.openRecordStore( store( GAME1, name ), create );
	}

	public static RecordStore rewriteOpenRecordStore2( String name, boolean create ) throws RecordStoreException {
		return RecordStore.openRecordStore( store( GAME2, name ), create );
	}

	public static String rewriteDeleteRecordStore1( String name ) {
		return store( GAME1, name );
	}

	public static String rewriteDeleteRecordStore2( String name ) {
		return store( GAME2, name );
	}

	public static String rewriteJadParam1( String key ) {
		return jadParam( GAME1, key );
	}

	public static String rewriteJadParam2( String key ) {
		return jadParam( GAME2, key );
	}
}

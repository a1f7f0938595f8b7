/*
 * Keeps per-flag score, star count and lock state as a Vector of FlagEntry objects, and serializes
 * them for the storage layer. Every getter and setter scans for the first entry whose id matches.
 * An unknown id makes getters return the FlagEntry defaults (score 0, stars -1, locked) and makes
 * setters do nothing. reset fills ids 0 to 49 in order; readFrom and writeTo use a count followed
 * by fixed 13-byte entries.
 */
package app.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.storage2.Persistable;

public class FlagTable implements Persistable {
	private Vector entries = null;

	public FlagTable() {
		entries = new Vector();
	}

	/**
	 * Returns 0 both for a missing id and for a stored score of 0, so a caller cannot tell the two
	 * apart from this result.
	 */
	public int getScore( int flagId ) {
		int value = 0;
		int flagCount = entries.size();

		for ( int i = 0; i < flagCount; i++ ) {
			if ( ( (FlagEntry) entries.elementAt(i) ).id == flagId ) {
				value = ( (FlagEntry) entries.elementAt(i) ).score;
				break;
			}
		}
		
		return value;
	}

	public int getStars( int flagId ) {
		int flagValue = -1;
		final int flagCount = entries.size();

		for ( int i = 0; i < flagCount; i++ ) {
			if ( ( (FlagEntry) entries.elementAt(i) ).id == flagId ) {
				flagValue = ( (FlagEntry) entries.elementAt(i) ).stars;
				break;
			}
		}
		
		return flagValue;
	}

	public boolean isLocked( int flagId ) {
		boolean flagState = true;
		final int flagCount = entries.size();

		for ( int i = 0; i < flagCount; i++ ) {
			if ( ( (FlagEntry) entries.elementAt(i) ).id == flagId ) {
				flagState = ( (FlagEntry) entries.elementAt(i) ).locked;
				break;
			}
		}

		return flagState;
	}

	public void saveScore( int flagId, int flagValue ) {
		FlagEntry flag = null;
		final int flagCount = entries.size();

		for ( int i = 0; i < flagCount; i++ ) {
			if ( ((FlagEntry) entries.elementAt(i)).id == flagId ) {
				flag = (FlagEntry) entries.elementAt(i);
				flag.score = flagValue;
				entries.setElementAt( flag, i );

				break;
			}
		}
	}

	public void setStars( int flagId, int flagValue ) {
		FlagEntry flag = null;
		final int flagCount = entries.size();

		for ( int i = 0; i < flagCount; i++ ) {
			if ( ((FlagEntry) entries.elementAt(i)).id == flagId ) {
				flag = (FlagEntry) entries.elementAt(i);
				flag.stars = flagValue;
				entries.setElementAt( flag, i );

				break;
			}
		}
	}

	public void unlock( int flagId ) {
		FlagEntry flag = null;
		final int flagCount = entries.size();

		for ( int i = 0; i < flagCount; i++ ) {
			if ( ((FlagEntry) entries.elementAt(i)).id == flagId ) {
				flag = (FlagEntry) entries.elementAt(i);
				flag.locked = false;
				entries.setElementAt( flag, i );

				break;
			}
		}
	}

	/**
	 * Rebuilds the table with 50 fresh entries whose id equals their index, discarding whatever
	 * was loaded.
	 */
	public void reset() {
		FlagEntry flag;

		entries.removeAllElements();
		flag = null;

		final int flagCount = 50;
		int i;

		for ( i = 0; i < flagCount; i++ ) {
			flag = new FlagEntry();

			flag.id = i;
			flag.score = 0;
			flag.stars = -1;
			flag.locked = true;

			entries.addElement( flag );
		}
	}

	public void readFrom( DataInputStream saveFile, String recordName ) throws IOException {
		entries.removeAllElements();
		FlagEntry flag = null;

		// If the stream ends before flagCount entries are read, readInt throws EOFException and
		// the entries read so far stay in the table.
		int flagCount = saveFile.readInt();

		// A count of 0, as writeDefault writes, leaves the table empty, so lookups answer with
		// defaults until reset runs.
		if ( flagCount != 0 ) { // Records exist
			for ( int i = 0; i < flagCount; i++ ) {
				flag = new FlagEntry();
				flag.id = saveFile.readInt();
				flag.score = saveFile.readInt();
				flag.stars = saveFile.readInt();
				flag.locked = saveFile.readBoolean();

				entries.addElement( flag );
			}
		}
	}
	
	public void writeTo( DataOutputStream saveFile, String recordName ) throws IOException {
		final int flagCount = entries.size();

		// Example: after reset the output is the count 50 followed by 50 entries of 4 + 4 + 4 + 1
		// = 13 bytes, 654 bytes in all.
		saveFile.writeInt( flagCount );

		if ( flagCount != 0 ) { // Records exist
			FlagEntry flag = null;

			for ( int i = 0; i < flagCount; i++ ) {
				flag = (FlagEntry) entries.elementAt(i);
				saveFile.writeInt( flag.id );
				saveFile.writeInt( flag.score );
				saveFile.writeInt( flag.stars );
				saveFile.writeBoolean( flag.locked );
			}
		}
	}

	public void writeDefault( DataOutputStream saveFile, String recordName ) throws IOException {
		saveFile.writeInt( 0 );
	}

}

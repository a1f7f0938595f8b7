/*
 * Serializes a saved level in progress as at most one LevelRecord through the Persistable
 * callbacks used by the storage layer. setRecord puts the record at index 0 and getRecord returns
 * it or null. readFrom and writeTo walk the same order: a presence int, twenty-two ints, three
 * arrays of pieceCount entries, three fixed pairs and seven booleans. A field moved or added in
 * one must be matched in the other, or every later value is read from the wrong bytes.
 */
package app.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.storage2.Persistable;

/** Persistable state holding at most one level record. */
public class LevelState implements Persistable {
	/**
	 * Holds zero or one record; setRecord only adds when the Vector is empty, so a second record
	 * is never added.
	 */
	public Vector records;

	/** Create an empty level state. */
	public LevelState() {
		records = new Vector();
	}

	/** Return whether a record has been saved. */
	public boolean hasRecord() {
		if ( records.size() > 0 ) {
			return true;
		}
		return false;
	}

	/** Return the first saved record, or null if none. */
	public LevelRecord getRecord() {
		if ( records.size() > 0 ) {
			return (LevelRecord) records.firstElement();
		}
		
		return null;
	}

	/** Save the given record, replacing existing if present. */
	public void setRecord( LevelRecord record ) {
		if ( records.size() > 0 ) {
			records.setElementAt( record, 0 );
		} else {
			records.addElement( record );
		}
	}

	/** Read level state from the given input stream. */
	public void readFrom( DataInputStream dataStream, String recordStoreName ) throws IOException {
		// Clearing first means a read that fails partway never leaves an older record behind.
		records.removeAllElements();

		// Any nonzero int means a record follows; writeTo writes 1 and writeDefault writes 0.
		boolean hasRecord = dataStream.readInt() != 0;

		if ( hasRecord  ) {
			LevelRecord record = new LevelRecord();

			record.levelIndex = dataStream.readInt();
			record.pairsMatched = dataStream.readInt();
			record.score = dataStream.readInt();
			record.elapsedMs = dataStream.readInt();
			record.timeLimit = dataStream.readInt();
			record.matchedCount = dataStream.readInt();
			// pieceCount, the seventh int, sizes the three per-piece arrays below, so it must be
			// read before they are allocated.
			record.pieceCount = dataStream.readInt();
			record.gameState = dataStream.readInt();
			record.streakStep = dataStream.readInt();
			record.streakTimeMs = dataStream.readInt();
			record.multiplier = dataStream.readInt();

			// These eleven ints have no counterpart in the ConfigState layout, which otherwise
			// shares the board fields, so the two formats are not interchangeable.
			record.resultStep = dataStream.readInt();
			record.levelScore = dataStream.readInt();
			record.undosUsed = dataStream.readInt();
			record.bestStreak = dataStream.readInt();
			record.starsEarned = dataStream.readInt();
			record.displayedPairs = dataStream.readInt();
			record.displayedUndos = dataStream.readInt();
			record.displayedTime = dataStream.readInt();
			record.displayedTotal = dataStream.readInt();
			record.displayedStars = dataStream.readInt();
			record.shuffleCount = dataStream.readInt();

			record.pieceType = new byte[record.pieceCount];
			record.matchHistory = new int[record.pieceCount];
			record.pieceActive = new byte[record.pieceCount];
			record.selectedPieces = new int[2];
			record.selectedTypes = new byte[2];
			record.hintPieces = new int[2];

			int i;

			// Example: with pieceCount 4 the record takes 4 + 88 + 4 + 16 + 4 + 8 + 2 + 8 + 7 =
			// 141 bytes, presence int included.
			for ( i = 0; i < record.pieceCount; i++ ) {
				record.pieceType[i] = dataStream.readByte();
			}
			for ( i = 0; i < record.pieceCount; i++ ) {
				record.matchHistory[i] = dataStream.readInt();
			}
			for ( i = 0; i < record.pieceCount; i++ ) {
				record.pieceActive[i] = dataStream.readByte();
			}

			for ( i = 0; i < 2; i++ ) {
				record.selectedPieces[i] = dataStream.readInt();	
			}
			for ( i = 0; i < 2; i++ ) {
				record.selectedTypes[i] = dataStream.readByte();	
			}
			for ( i = 0; i < 2; i++ ) {
				record.hintPieces[i] = dataStream.readInt();	
			}

			// The seven booleans take one byte each, in the same order writeTo uses.
			record.noFreePair = dataStream.readBoolean();
			record.noMovesLeft = dataStream.readBoolean();
			record.hintActive = dataStream.readBoolean();
			record.messageShown = dataStream.readBoolean();
			record.levelFinished = dataStream.readBoolean();
			record.newBestScore = dataStream.readBoolean();
			record.newBestStars = dataStream.readBoolean();

			records.addElement( record );
		}
	}

	/** Write level state to the given output stream. */
	public void writeTo( DataOutputStream dataStream, String recordStoreName ) throws IOException {
		// Needs a stored record: on an empty Vector firstElement throws NoSuchElementException, so
		// call setRecord or check hasRecord before saving.
		LevelRecord record = (LevelRecord) records.firstElement();

		dataStream.writeInt( 1 );

		dataStream.writeInt( record.levelIndex );
		dataStream.writeInt( record.pairsMatched );
		dataStream.writeInt( record.score );
		dataStream.writeInt( record.elapsedMs );
		dataStream.writeInt( record.timeLimit );
		dataStream.writeInt( record.matchedCount );
		dataStream.writeInt( record.pieceCount );
		dataStream.writeInt( record.gameState );
		dataStream.writeInt( record.streakStep );
		dataStream.writeInt( record.streakTimeMs );
		dataStream.writeInt( record.multiplier );
		dataStream.writeInt( record.resultStep );
		dataStream.writeInt( record.levelScore );
		dataStream.writeInt( record.undosUsed );
		dataStream.writeInt( record.bestStreak );
		dataStream.writeInt( record.starsEarned );
		dataStream.writeInt( record.displayedPairs );
		dataStream.writeInt( record.displayedUndos );
		dataStream.writeInt( record.displayedTime );
		dataStream.writeInt( record.displayedTotal );
		dataStream.writeInt( record.displayedStars );
		dataStream.writeInt( record.shuffleCount );

		int i;

		// Arrays shorter than pieceCount, or pairs shorter than two, make these loops throw
		// ArrayIndexOutOfBoundsException partway through the output.
		for ( i = 0; i < record.pieceCount; i++ ) {
			dataStream.writeByte( record.pieceType[i] );
		}
		for ( i = 0; i < record.pieceCount; i++ ) {
			dataStream.writeInt( record.matchHistory[i] );
		}
		for ( i = 0; i < record.pieceCount; i++ ) {
			dataStream.writeByte( record.pieceActive[i] );
		}

		for ( i = 0; i < 2; i++ ) {
			dataStream.writeInt( record.selectedPieces[i] );
		}
		for ( i = 0; i < 2; i++ ) {
			dataStream.writeByte( record.selectedTypes[i] );
		}
		for ( i = 0; i < 2; i++ ) {
			dataStream.writeInt( record.hintPieces[i] );
		}

		dataStream.writeBoolean( record.noFreePair );
		dataStream.writeBoolean( record.noMovesLeft );
		dataStream.writeBoolean( record.hintActive );
		dataStream.writeBoolean( record.messageShown );
		dataStream.writeBoolean( record.levelFinished );
		dataStream.writeBoolean( record.newBestScore );
		dataStream.writeBoolean( record.newBestStars );
	}

	/**
	 * Writes the single 0 int that readFrom turns into an empty state with no record.
	 */
	public void writeDefault( DataOutputStream dataStream, String recordStoreName ) throws IOException {
		dataStream.writeInt( 0 );
	}
}

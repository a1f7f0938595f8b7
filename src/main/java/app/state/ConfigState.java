/*
 * Serializes at most one ConfigRecord of board progress through the Persistable callbacks used by
 * the storage layer. The record sits at index 0 of records: setRecord replaces or adds it, and
 * getRecord returns it or null. readFrom and writeTo share one field order: a presence int, eleven
 * ints, three arrays of pieceCount entries, three fixed pairs, then three booleans. A field added
 * to one must be added at the same place in the other.
 */
package app.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.storage2.Persistable;

public class ConfigState implements Persistable {
	/**
	 * Holds zero or one record; only index 0 is ever read, written or replaced.
	 */
	public Vector records;

	public ConfigState() {
		records = new Vector();
	}

	public boolean hasRecord() {
		if ( records.size() > 0 ) {
			return true;
		}
		return false;
	}

	public ConfigRecord getRecord() {
		if ( records.size() > 0 ) {
			return (ConfigRecord) records.firstElement();
		}
		
		return null;
	}

	public void setRecord( ConfigRecord record ) {
		if ( records.size() > 0 ) {
			records.setElementAt( record, 0 );
		} else {
			records.addElement( record );
		}
	}

	/**
	 * Clears first, so a stream whose leading int is 0 leaves the state empty and hasRecord false.
	 */
	public void readFrom( DataInputStream dataStream, String recordStoreName ) throws IOException {
		records.removeAllElements();

		boolean hasRecord = dataStream.readInt() != 0;

		if ( hasRecord ) {
			ConfigRecord record = new ConfigRecord();

			record.stage = dataStream.readInt();
			record.subStage = dataStream.readInt();
			record.stageTimer = dataStream.readInt();
			record.pairsMatched = dataStream.readInt();
			record.elapsedMs = dataStream.readInt();
			record.matchedCount = dataStream.readInt();

			// pieceCount must be read before the arrays below are sized from it; a negative value
			// makes the allocation throw.
			record.pieceCount = dataStream.readInt();
			record.gameState = dataStream.readInt();
			record.streakStep = dataStream.readInt();
			record.streakTimeMs = dataStream.readInt();

			record.multiplier = dataStream.readInt();

			record.pieceType = new byte[record.pieceCount];
			record.matchHistory = new int[record.pieceCount];
			record.pieceActive = new byte[record.pieceCount];
			record.selectedPieces = new int[2];
			record.selectedTypes = new byte[2];
			record.hintPieces = new int[2];

			int i;

			// Example: with pieceCount 4 the whole record, presence int included, takes 4 + 44 + 4
			// + 16 + 4 + 8 + 2 + 8 + 3 = 93 bytes.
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

			record.hintActive = dataStream.readBoolean();
			record.messageShown = dataStream.readBoolean();
			record.levelFinished = dataStream.readBoolean();

			records.addElement( record );
		}
	}

	public void writeTo( DataOutputStream dataStream, String recordStoreName ) throws IOException {
		// Requires a stored record: firstElement on an empty Vector throws NoSuchElementException,
		// so call setRecord or check hasRecord before saving.
		ConfigRecord record = (ConfigRecord) records.firstElement();

		// readFrom treats any nonzero int as a present record; 1 is written.
		dataStream.writeInt( 1 );

		dataStream.writeInt( record.stage );
		dataStream.writeInt( record.subStage );
		dataStream.writeInt( record.stageTimer );
		dataStream.writeInt( record.pairsMatched );
		dataStream.writeInt( record.elapsedMs );
		dataStream.writeInt( record.matchedCount );

		dataStream.writeInt( record.pieceCount );
		dataStream.writeInt( record.gameState );
		dataStream.writeInt( record.streakStep );
		dataStream.writeInt( record.streakTimeMs );

		dataStream.writeInt( record.multiplier );

		int i;

		// Arrays shorter than pieceCount, or pairs shorter than two, make these loops throw
		// ArrayIndexOutOfBoundsException.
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

		dataStream.writeBoolean( record.hintActive );
		dataStream.writeBoolean( record.messageShown );
		dataStream.writeBoolean( record.levelFinished );
	}

	/**
	 * Writes only the 0 presence int, which readFrom turns into an empty state.
	 */
	public void writeDefault( DataOutputStream dataStream, String recordStoreName ) throws IOException {
		dataStream.writeInt( 0 );
	}
}

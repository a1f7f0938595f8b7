package app.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.storage2.Persistable;

/** Persistable state holding at most one level record. */
public class LevelState implements Persistable {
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
		records.removeAllElements();

		boolean hasRecord = dataStream.readInt() != 0;

		if ( hasRecord  ) {
			LevelRecord record = new LevelRecord();

			record.firstValue = dataStream.readInt();
			record.secondValue = dataStream.readInt();
			record.thirdValue = dataStream.readInt();
			record.fourthValue = dataStream.readInt();
			record.fifthValue = dataStream.readInt();
			record.sixthValue = dataStream.readInt();
			record.itemCount = dataStream.readInt();
			record.eighthValue = dataStream.readInt();
			record.ninthValue = dataStream.readInt();
			record.tenthValue = dataStream.readInt();
			record.eleventhValue = dataStream.readInt();

			record.twelfthValue = dataStream.readInt();
			record.thirteenthValue = dataStream.readInt();
			record.fourteenthValue = dataStream.readInt();
			record.fifteenthValue = dataStream.readInt();
			record.sixteenthValue = dataStream.readInt();
			record.seventeenthValue = dataStream.readInt();
			record.eighteenthValue = dataStream.readInt();
			record.nineteenthValue = dataStream.readInt();
			record.twentiethValue = dataStream.readInt();

			record.itemBytes = new byte[record.itemCount];
			record.itemValues = new int[record.itemCount];
			record.itemExtras = new byte[record.itemCount];
			record.pairValues = new int[2];
			record.pairBytes = new byte[2];
			record.pairExtras = new int[2];

			int i;

			for ( i = 0; i < record.itemCount; i++ ) {
				record.itemBytes[i] = dataStream.readByte();
			}
			for ( i = 0; i < record.itemCount; i++ ) {
				record.itemValues[i] = dataStream.readInt();
			}
			for ( i = 0; i < record.itemCount; i++ ) {
				record.itemExtras[i] = dataStream.readByte();
			}

			for ( i = 0; i < 2; i++ ) {
				record.pairValues[i] = dataStream.readInt();	
			}
			for ( i = 0; i < 2; i++ ) {
				record.pairBytes[i] = dataStream.readByte();	
			}
			for ( i = 0; i < 2; i++ ) {
				record.pairExtras[i] = dataStream.readInt();	
			}

			record.firstFlag = dataStream.readBoolean();
			record.secondFlag = dataStream.readBoolean();
			record.thirdFlag = dataStream.readBoolean();
			record.fourthFlag = dataStream.readBoolean();
			record.fifthFlag = dataStream.readBoolean();
			record.sixthFlag = dataStream.readBoolean();
			record.seventhFlag = dataStream.readBoolean();

			records.addElement( record );
		}
	}

	/** Write level state to the given output stream. */
	public void writeTo( DataOutputStream dataStream, String recordStoreName ) throws IOException {
		LevelRecord record = (LevelRecord) records.firstElement();

		dataStream.writeInt( 1 );

		dataStream.writeInt( record.firstValue );
		dataStream.writeInt( record.secondValue );
		dataStream.writeInt( record.thirdValue );
		dataStream.writeInt( record.fourthValue );
		dataStream.writeInt( record.fifthValue );
		dataStream.writeInt( record.sixthValue );
		dataStream.writeInt( record.itemCount );
		dataStream.writeInt( record.eighthValue );
		dataStream.writeInt( record.ninthValue );
		dataStream.writeInt( record.tenthValue );
		dataStream.writeInt( record.eleventhValue );
		dataStream.writeInt( record.twelfthValue );
		dataStream.writeInt( record.thirteenthValue );
		dataStream.writeInt( record.fourteenthValue );
		dataStream.writeInt( record.fifteenthValue );
		dataStream.writeInt( record.sixteenthValue );
		dataStream.writeInt( record.seventeenthValue );
		dataStream.writeInt( record.eighteenthValue );
		dataStream.writeInt( record.nineteenthValue );
		dataStream.writeInt( record.twentiethValue );

		int i;

		for ( i = 0; i < record.itemCount; i++ ) {
			dataStream.writeByte( record.itemBytes[i] );
		}
		for ( i = 0; i < record.itemCount; i++ ) {
			dataStream.writeInt( record.itemValues[i] );
		}
		for ( i = 0; i < record.itemCount; i++ ) {
			dataStream.writeByte( record.itemExtras[i] );
		}

		for ( i = 0; i < 2; i++ ) {
			dataStream.writeInt( record.pairValues[i] );
		}
		for ( i = 0; i < 2; i++ ) {
			dataStream.writeByte( record.pairBytes[i] );
		}
		for ( i = 0; i < 2; i++ ) {
			dataStream.writeInt( record.pairExtras[i] );
		}

		dataStream.writeBoolean( record.firstFlag );
		dataStream.writeBoolean( record.secondFlag );
		dataStream.writeBoolean( record.thirdFlag );
		dataStream.writeBoolean( record.fourthFlag );
		dataStream.writeBoolean( record.fifthFlag );
		dataStream.writeBoolean( record.sixthFlag );
		dataStream.writeBoolean( record.seventhFlag );
	}

	public void writeDefault( DataOutputStream dataStream, String recordStoreName ) throws IOException {
		dataStream.writeInt( 0 );
	}
}

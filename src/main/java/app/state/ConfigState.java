package app.state;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import app.storage2.Persistable;

public class ConfigState implements Persistable {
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

	public void readFrom( DataInputStream dataStream, String recordStoreName ) throws IOException {
		records.removeAllElements();

		boolean hasRecord = dataStream.readInt() != 0;

		if ( hasRecord ) {
			ConfigRecord record = new ConfigRecord();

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

			records.addElement( record );
		}
	}

	public void writeTo( DataOutputStream dataStream, String recordStoreName ) throws IOException {
		ConfigRecord record = (ConfigRecord) records.firstElement();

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
	}

	public void writeDefault( DataOutputStream dataStream, String recordStoreName ) throws IOException {
		dataStream.writeInt( 0 );
	}
}

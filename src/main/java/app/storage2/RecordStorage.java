/*
 * Moves one Persistable's bytes into and out of a single record of an RMS record store named at
 * construction. create deletes the store, reopens it and, if it is empty, adds the serializer's
 * default bytes. save and load then rewrite or read whichever record id the enumeration returns
 * first, so they expect create to have run. Failures are swallowed: save gives no sign, load
 * returns false, and create leaves the store as far as it got.
 */
package app.storage2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Saves and loads serializable data to RMS storage. */
public class RecordStorage {
	/** Name of the record store. */
	private String recordStoreName;
	/**
	 * Supplies the bytes for every operation and is passed the store name on each call.
	 */
	private Persistable serializer;

	/** ID of the active record. */
	private int recordId = -1;

	/** Create a record storage with the given store name and serializer. */
	public RecordStorage( String recordStoreName, Persistable serializer ) {
		this.recordStoreName = recordStoreName;
		this.serializer = serializer;
	}

	/** Save the current record to RMS. */
	public void save() {
		RecordStore recordStore = null;

		try {
			recordStore = unnamed.BundleManager.rewriteOpenRecordStore2( recordStoreName, false );
			// With the single record that create adds, this is that record's id; an empty store
			// makes nextRecordId throw, which is swallowed, and nothing is written.
			recordId = recordStore.enumerateRecords( null, null, false ).nextRecordId();

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream( outputStream );

			serializer.writeTo( dataStream, recordStoreName );

			recordStore.setRecord( recordId, outputStream.toByteArray(),
					0, outputStream.toByteArray().length );
			recordStore.closeRecordStore();
		} catch ( Exception e ) {
			// pass
		} finally {
			// Also runs when opening failed; the null store's NullPointerException is swallowed
			// here.
			try {
				recordStore.closeRecordStore();
			} catch ( Throwable e ) {
				// pass
			}
		}
	}

	/** Load the current record from RMS. */
	public boolean load()  {
		RecordStore recordStore = null;
        
		try {
			recordStore = unnamed.BundleManager.rewriteOpenRecordStore2( recordStoreName, false );
			recordId = recordStore.enumerateRecords( null, null, false ).nextRecordId();

			byte[] contents = recordStore.getRecord( recordId );
			DataInputStream dataStream = new DataInputStream(
					new ByteArrayInputStream( contents ) );

			// If readFrom throws, load returns false, but the serializer may already have cleared
			// its data.
			serializer.readFrom( dataStream, recordStoreName );
			recordStore.closeRecordStore();
		} catch ( Exception e ) {
			return false;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch ( Throwable e ) {
				// pass
			}
		}
		return true;
	}

	/** Delete and recreate the store with a default record. */
	public final void create() {
		try {
			RecordStore.deleteRecordStore(
					unnamed.BundleManager.rewriteDeleteRecordStore2( recordStoreName ) );
		} catch( Exception e ) {
			// pass
		}

		RecordStore recordStore = null;

		try {
			recordStore = unnamed.BundleManager.rewriteOpenRecordStore2( recordStoreName, true );

			// The default is added only when the store is empty, as it is after the delete above
			// succeeds.
			if ( recordStore.getNumRecords() == 0 ) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream( outputStream );

				serializer.writeDefault( dataStream, recordStoreName );

				recordId = recordStore.addRecord( outputStream.toByteArray(),
						0, outputStream.toByteArray().length );
			}
			recordStore.closeRecordStore();
		} catch ( Exception e ) {
			// pass
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch ( Throwable e ) {
				// pass
			}
		}
	}

	/** Delete the store from RMS. */
	public boolean delete() {
		try {
			RecordStore.deleteRecordStore(
					unnamed.BundleManager.rewriteDeleteRecordStore2( recordStoreName ) );
		} catch ( RecordStoreNotFoundException e ) {
			// pass
		} catch ( RecordStoreException e ) {
			return false;
		}
		return true;
	}

	/** Check whether the store exists. */
	public boolean exists() {
		RecordStore recordStore = null;

		try {
			recordStore = unnamed.BundleManager.rewriteOpenRecordStore2( recordStoreName, false );
		} catch ( RecordStoreNotFoundException e ) {
			// Only a missing store reports false; any other failure to open is treated as the
			// store existing.
			return false;
		} catch ( Exception e ) {
			return true;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch ( Throwable e ) {
				// pass
			}
		}
		return true;
	}
}

/*
 * Saves and restores a Persistable object as a single record in a named MIDP record store. create
 * deletes and recreates the store with the object's default data, after which save overwrites and
 * load reads the first record found by enumeration. Most failures are absorbed: save and create
 * return silently, load returns false.
 */
package app.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.storage2.Persistable;
import unnamed.BundleManager;

public final class RecordSaver {

  private String recordName;
  private Persistable state;

  /**
   * Stays -1 until a save, load or create locates or adds the record.
   */
  private int recordId = -1;

  public RecordSaver(String recordName, Persistable state) {
    this.recordName = recordName;
    this.state = state;
  }

  public final void save() {
    RecordStore db = null;
    try {

      db = BundleManager.rewriteOpenRecordStore1(recordName,false);
      // nextRecordId throws when the store has no records, which ends save without writing.
      recordId = db.enumerateRecords(null, null, false).nextRecordId();

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DataOutputStream writer = new DataOutputStream(os);

      state.writeTo(writer, recordName);

      db.setRecord(recordId, os.toByteArray(), 0, os.toByteArray().length);
      db.closeRecordStore();

    } catch (Exception e) {

    } finally {
      // Closing again in finally covers the failure paths; the Throwable catch also absorbs the
      // NullPointerException when opening failed and db is still null.
      try {
        db.closeRecordStore();
      } catch (Throwable t) {
      }
    }
  }

  public final boolean load() {
    RecordStore db = null;
    try {

      db = BundleManager.rewriteOpenRecordStore1(recordName,false);
      recordId = db.enumerateRecords(null, null, false).nextRecordId();

      byte[] in = db.getRecord(recordId);
      DataInputStream reader = new DataInputStream(new ByteArrayInputStream(in));

      state.readFrom(reader, recordName);
      db.closeRecordStore();

      return true;

    } catch (Exception e) {
      return false;
    } finally {
      try {
        db.closeRecordStore();
      } catch (Throwable t) {
      }
    }
  }

  public final void create() {
    try {

      // Deleting first means the store reopened below is normally empty, so it gets exactly one
      // default record; a missing store just raises an ignored exception.
      RecordStore.deleteRecordStore(BundleManager.rewriteDeleteRecordStore1(recordName));

    } catch (Exception e) {
    }

    RecordStore db = null;
    try {

      db = BundleManager.rewriteOpenRecordStore1(recordName, true);
      if (db.getNumRecords() == 0) {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(os);

        state.writeDefault(writer, recordName);

        recordId = db.addRecord(os.toByteArray(), 0, os.toByteArray().length);
      }
      db.closeRecordStore();

    } catch (Exception e) {

    } finally {
      try {
        db.closeRecordStore();
      } catch (Throwable t) {
      }
    }
  }

  public final boolean delete() {
    try {

      RecordStore.deleteRecordStore(BundleManager.rewriteDeleteRecordStore1(recordName));

    } catch (RecordStoreNotFoundException e) {
    } catch (RecordStoreException e) {
      return false;
    }

    return true;
  }

  public final boolean exists() {

    RecordStore db = null;
    try {
      db = BundleManager.rewriteOpenRecordStore1(recordName, false);
    } catch (RecordStoreNotFoundException e) {
      return false;
    } catch (Exception e) {
      return true;
    } finally {
      try {
        db.closeRecordStore();
      } catch (Throwable t) {
      }
    }

    return true;
  }

}

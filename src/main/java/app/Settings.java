/*
 * Persists the sound on/off choice as a single boolean in a record; the value lives in a static
 * field shared by every Settings instance.
 */
package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.storage2.Persistable;

public final class Settings implements Persistable {

    public static boolean soundEnabled;
    public static boolean soundSettingSynced;

    public void readFrom(DataInputStream in, String recordName) throws IOException {
        soundEnabled = in.readBoolean();
    }

    public void writeTo(DataOutputStream out, String recordName) throws IOException {
        out.writeBoolean(soundEnabled);
    }

    public void writeDefault(DataOutputStream out, String recordName) throws IOException {
        // A new record starts with sound on, matching the constructor default.
        out.writeBoolean(true);
    }

    public Settings(){
        // Each construction resets soundEnabled to true, even after a stored value has been read.
        soundEnabled = true;
    }

}

/*
 * Saves the sound setting as one boolean through the Persistable callbacks: readFrom and writeTo
 * move soundEnabled, and writeDefault writes true.
 */
package app.game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.storage2.Persistable;

public class SettingsStore implements Persistable {
    public static boolean soundEnabled;
    public static boolean soundSettingSynced;

    /**
     * soundEnabled is static, so each new instance turns sound back on for the whole app.
     */
    public SettingsStore() {
        soundEnabled = true;
    }

    public void readFrom(DataInputStream input, String name) throws IOException {
        soundEnabled = input.readBoolean();
    }

    public void writeTo(DataOutputStream output, String name) throws IOException {
        output.writeBoolean(soundEnabled);
    }

    public void writeDefault(DataOutputStream output, String name) throws IOException {
        output.writeBoolean(true);
    }
}

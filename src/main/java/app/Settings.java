package app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.storage.Persistable;

public final class Settings implements Persistable {

    public static boolean soundEnabled;
    public static boolean tutorialDone;

    public void readFrom(DataInputStream in) throws IOException {
        soundEnabled = in.readBoolean();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeBoolean(soundEnabled);
    }

    public void writeComplete(DataOutputStream out) throws IOException {
        out.writeBoolean(true);
    }

    public Settings(){
        soundEnabled = true;
    }

}

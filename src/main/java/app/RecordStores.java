/*
 * Keeps one lazily opened RecordSaver per slot from 0 to 7, each built with a record name and one
 * of the static data objects declared below. Slot 0 is the settings, 1 to 3 the saved easy, medium
 * and hard levels, 4 the tutorial, and 5 to 7 the easy, medium and hard scores. openRecord creates
 * a slot's saver only while that slot is empty, and closeRecord empties it again.
 */
package app;

import app.storage.RecordSaver;
import app.state.ConfigState;
import app.state.FlagTable;
import app.state.LevelState;

public final class RecordStores {

    /**
     * Indexed by the slot numbers that openRecord switches on; a null element means that slot is
     * closed.
     */
    public static RecordSaver[] records = new RecordSaver[8];

    public static final void openRecord(int recNumber) {
        // An already open slot is kept as is, so repeated opens reuse the first saver. A number
        // outside 0 to 7 throws ArrayIndexOutOfBoundsException here.
        if (RecordStores.records[recNumber] != null) {return;}
        switch (recNumber) {
        case 0:
            RecordStores.records[recNumber] = new RecordSaver("settings.conf", RecordStores.settingsData);
            break;
        case 1:
            RecordStores.records[recNumber] = new RecordSaver("savedEasy.conf", RecordStores.savedEasy);
            break;
        case 2:
            RecordStores.records[recNumber] = new RecordSaver("savedMedium.conf", RecordStores.savedMedium);
            break;
        case 3:
            RecordStores.records[recNumber] = new RecordSaver("savedHard.conf", RecordStores.savedHard);
            break;
        case 4:
            RecordStores.records[recNumber] = new RecordSaver("savedTutorial.conf", RecordStores.savedTutorial);
            break;
        case 5:
            RecordStores.records[recNumber] = new RecordSaver("scoresEasy.conf", RecordStores.scoresEasy);
            break;
        case 6:
            RecordStores.records[recNumber] = new RecordSaver("scoresMedium.conf", RecordStores.scoresMedium);
            break;
        case 7:
            RecordStores.records[recNumber] = new RecordSaver("scoresHard.conf", RecordStores.scoresHard);
            break;
        default:
            break;
        }
    }

    public static final void closeRecord(int recNumber) {
        // Only clears the slot, so the next openRecord for this number builds a new RecordSaver
        // around the same static data object.
        RecordStores.records[recNumber] = null;
        System.gc();
    }

    /**
     * These static initialisers run when the class loads, so each data object exists before
     * openRecord can pass it to a saver.
     */
    private static Settings settingsData = new Settings();
    public static LevelState savedEasy = new LevelState();
    public static LevelState savedMedium = new LevelState();
    public static LevelState savedHard = new LevelState();
    public static ConfigState savedTutorial = new ConfigState();
    public static FlagTable scoresEasy = new FlagTable();
    public static FlagTable scoresMedium = new FlagTable();
    public static FlagTable scoresHard = new FlagTable();

}

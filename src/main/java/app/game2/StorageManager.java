/*
 * Ties each of eight slot numbers to a RecordStorage under a fixed name and to a static in-memory
 * state object. open builds the storage for a slot only when none exists. close drops it, so the
 * next open wraps the same state object again. The state objects live for the whole program,
 * whether or not their slot is open.
 */
package app.game2;

import app.state.ConfigState;
import app.state.FlagTable;
import app.state.LevelState;
import app.storage2.RecordStorage;

/**
 * Persistent slots of the game. open() creates the storage for a slot if it
 * is not open yet; close() drops it.
 */
public class StorageManager {
    public static final int SETTINGS_SLOT = 0;
    public static final int EASY_SAVE_SLOT = 1;
    public static final int MEDIUM_SAVE_SLOT = 2;
    public static final int HARD_SAVE_SLOT = 3;
	public static final int TUTORIAL_SAVE_SLOT = 4;
    public static final int EASY_SCORES_SLOT = 5;
    public static final int MEDIUM_SCORES_SLOT = 6;
    public static final int HARD_SCORES_SLOT = 7;

    public static final int SLOT_COUNT = 8;

    /**
     * Indexed by the slot constants, with null meaning not open; a slot outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException in both open and close.
     */
    public static RecordStorage[] files = new RecordStorage[SLOT_COUNT];

    /**
     * Each state object is passed to its slot's RecordStorage on every open, so reopening a slot
     * reuses the same object.
     */
    public static SettingsStore settings = new SettingsStore();
    public static LevelState easySave = new LevelState();
    public static LevelState mediumSave = new LevelState();
    public static LevelState hardSave = new LevelState();
    public static ConfigState tutorialSave = new ConfigState();
    public static FlagTable easyScores = new FlagTable();
    public static FlagTable mediumScores = new FlagTable();
    public static FlagTable hardScores = new FlagTable();

    public static void open(int slot) {
        // Opening an already open slot keeps the existing storage and builds nothing.
        if (files[slot] != null)
            return;
        switch (slot) {
            case SETTINGS_SLOT:
                files[slot] = new RecordStorage("settingsMM2.conf", settings);
                break;
            case EASY_SAVE_SLOT:
                files[slot] = new RecordStorage("savedEasyMM2.conf", easySave);
                break;
            case MEDIUM_SAVE_SLOT:
                files[slot] = new RecordStorage("savedMediumMM2.conf", mediumSave);
                break;
            case HARD_SAVE_SLOT:
                files[slot] = new RecordStorage("savedHardMM2.conf", hardSave);
                break;
            case TUTORIAL_SAVE_SLOT:
                files[slot] = new RecordStorage("savedTutorialMM2.conf", tutorialSave);
                break;
            case EASY_SCORES_SLOT:
                files[slot] = new RecordStorage("scoresEasyMM2.conf", easyScores);
                break;
            case MEDIUM_SCORES_SLOT:
                files[slot] = new RecordStorage("scoresMediumMM2.conf", mediumScores);
                break;
            case HARD_SCORES_SLOT:
                files[slot] = new RecordStorage("scoresHardMM2.conf", hardScores);
                break;
        }
    }

    public static void close(int slot) {
        // Only drops the reference; close itself writes nothing, and a later open creates a fresh
        // RecordStorage.
        files[slot] = null;
        System.gc();
    }

}

package app;

import app.storage.RecordSaver;
import data.DataBlock;
import data.EffectBank;
import data.StatBlock;

public final class RecordStores {

    public static RecordSaver[] records = new RecordSaver[8];

    public static final void openRecord(int recNumber) {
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
        RecordStores.records[recNumber] = null;
        System.gc();
    }

    private static Settings settingsData = new Settings();
    public static DataBlock savedEasy = new DataBlock();
    public static DataBlock savedMedium = new DataBlock();
    public static DataBlock savedHard = new DataBlock();
    public static EffectBank savedTutorial = new EffectBank();
    public static StatBlock scoresEasy = new StatBlock();
    public static StatBlock scoresMedium = new StatBlock();
    public static StatBlock scoresHard = new StatBlock();

}

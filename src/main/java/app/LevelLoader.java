package app;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.BundleManager;

/**
 * Reads one level from the text file for a difficulty. Each array holds one entry per piece.
 */
public final class LevelLoader {

    public int pieceCount = 0;
    public byte[] layers = new byte[pieceCount],
    gridX = new byte[pieceCount],
    gridY = new byte[pieceCount];

    // Чтение следующей строки
    private static String readLine(InputStreamReader inStream) throws IOException {
        String line = "";
        int chInt;

        // Если первым символом является 'end_of_line', 'carriage_return' или 'space_bar',
        // то возвращается null. В противном случае строка читается до конца
        chInt = inStream.read();
        // 'end_of_file': no line left, the level asked for is not in the file
        if (chInt == -1) {
            throw new EOFException();
        }
        if (chInt == 10 || chInt == 13 || chInt == 0x20) {
            return null;
        }
        StringBuffer sb = new StringBuffer("");

        // Чтение строки до 'end_of_line'
        while (chInt != -1 && chInt != 10) {
            if (chInt != 13) {
                sb.append((char) chInt);
            }
            chInt = inStream.read();
        }
        line = sb.toString();
        return line;
    }

    public final void load(int mode, int levelNumber) throws IOException {
        // Путь к файлу с уровнями
        String levelFilePath = "";

        // Выбор файла, где хранятся уровни заданной сложности
        switch (mode) {
        case 0:
            levelFilePath = "/levelsEasy.txt";
            break;
        case 1:
            levelFilePath = "/levelsMedium.txt";
            break;
        case 2:
            levelFilePath = "/levelsHard.txt";
            break;
        }

        // Чтение файла, содержащего уровни с заданной сложностью
        InputStreamReader inStream = new InputStreamReader(getClass().getResourceAsStream(
        		BundleManager.rewriteResource1(levelFilePath)));

        String[] levelData = new String[3];
        for (int i = 0; i < 3; i++) {
            levelData[i] = "";
        }
        String tempLine;
        String pieceCountStr;
        try {
            // Пропуск строк, предшествующих запрошенному уровню
            for (int n = 0; n < levelNumber; n++) {
                for (int i = 0; i < 5; i++) {
                    while (readLine(inStream) == null) {
                        // a blank line: read on
                    }
                }
            }

            // Чтение строки с предисловием, числа элементов и трёх параметров уровня
            while ((tempLine = readLine(inStream)) == null) {
                // a blank line: read on
            }

            while ((tempLine = readLine(inStream)) == null) {
                // a blank line: read on
            }
            pieceCountStr = tempLine;

            while ((levelData[0] = readLine(inStream)) == null) {
                // a blank line: read on
            }

            while ((levelData[1] = readLine(inStream)) == null) {
                // a blank line: read on
            }

            while ((levelData[2] = readLine(inStream)) == null) {
                // a blank line: read on
            }
        } finally {
            // The stream is closed even when an EOFException ends the read because levelNumber is
            // past the last level.
            inStream.close();
        }

        // A count that is not a number throws NumberFormatException.
        pieceCount = Integer.parseInt(pieceCountStr.trim());

        // A row with more values than pieceCount throws ArrayIndexOutOfBoundsException.
        layers = new byte[pieceCount];
        gridX = new byte[pieceCount];
        gridY = new byte[pieceCount];

        // Разделение строки с типами через ','
        tempLine = "";
        int j = 0;
        // Spaces are skipped and each comma ends a value; the last value is parsed at the end of
        // the row. "3, 1,2" gives 3, 1, 2. The byte cast wraps values, so 200 becomes -56.
        for (int i = 0; i < levelData[0].length(); i++) {
            // The length guard stops the skip at the last character, so it never reads past the
            // end.
            while (levelData[0].charAt(i) == ' ' && i < levelData[0].length() - 1) {
                i++;
            }
            if (levelData[0].charAt(i) == ',') {
                String layer = tempLine.trim();
                layers[j] = (byte) Integer.parseInt(layer);
                j++;
                tempLine = "";
            }
            else {
                tempLine = new StringBuffer().append(tempLine).append(levelData[0].charAt(i)).toString();
                if (i == levelData[0].length() - 1) {
                    tempLine = tempLine.trim();
                    layers[j] = (byte) Integer.parseInt(tempLine);
                }
            }
        }

        // Разделение строки с цветами через ','
        tempLine = "";
        j = 0;
        // The same splitting as above, into gridX.
        for (int i = 0; i < levelData[1].length(); i++) {
            while (levelData[1].charAt(i) == ' ' && i < levelData[1].length() - 1) {
                i++;
            }
            if (levelData[1].charAt(i) == ',') {
                String x = tempLine.trim();
                gridX[j] = (byte) Integer.parseInt(x);
                j++;
                tempLine = "";
            }
            else {
                tempLine = new StringBuffer().append(tempLine).append(levelData[1].charAt(i)).toString();
                if (i == levelData[1].length() - 1) {
                    tempLine = tempLine.trim();
                    gridX[j] = (byte) Integer.parseInt(tempLine);
                }
            }
        }

        // Разделение строки со скоростями через ','
        tempLine = "";
        j = 0;
        // The same splitting as above, into gridY.
        for (int i = 0; i < levelData[2].length(); i++) {
            while (levelData[2].charAt(i) == ' ' && i < levelData[2].length() - 1) {
                i++;
            }
            if (levelData[2].charAt(i) == ',') {
                String y = tempLine.trim();
                gridY[j] = (byte) Integer.parseInt(y);
                j++;
                tempLine = "";
            }
            else {
                tempLine = new StringBuffer().append(tempLine).append(levelData[2].charAt(i)).toString();
                if (i == levelData[2].length() - 1) {
                    tempLine = tempLine.trim();
                    gridY[j] = (byte) Integer.parseInt(tempLine);
                }
            }
        }
    }

}

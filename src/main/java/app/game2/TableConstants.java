/*
 * Fixed description of 26 pieces as four parallel arrays indexed by piece: a type code, a layer
 * from 0 to 4, and grid x and y, in the same layer and grid form that LevelLoader fills.
 */
package app.game2;

public class TableConstants {

  public static final int PIECE_COUNT = 26;

  public static final byte[] TYPES = {
      17, 17,
       2,  2,
      28, 28,
      34, 35, 36, 37, 38, 39, 40, 41,
       0,  0,
       6,  6,
       7,  7,
      18, 18,
      16, 16,
      19, 19
    };

  /**
   * Unlike TYPES, these three arrays are not final, so code can replace them.
   */
  public static byte[] LAYERS = {
      0, 0, 0, 0, 0, 0,
      1, 1, 1, 1,
      2, 2, 2, 2,
      3, 3, 3, 3, 3, 3,
      4, 4, 4, 4, 4, 4
    };
  
  public static byte[] GRID_X = {
      9, 11, 9, 7, 11, 7,
      9, 10, 8, 9,
      8, 10, 8, 10,
      9, 9, 11, 11, 7, 7,
      8, 10, 6, 6, 12, 12
    };

  public static byte[] GRID_Y = {
      9, 9, 11, 11, 11, 9,
      8, 10, 10, 12,
      9, 9, 11, 11,
      9, 11, 9, 11, 9, 11,
      10, 10, 9, 11, 9, 11
    };

}

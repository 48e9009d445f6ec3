/**
 * Layout of the level select screen: ten 40 x 50 head frames in rows of 3, 4 and 3, and where
 * each picture's small head sits inside its frame.
 */
public interface PositionTable {
    int[] xCoords = new int[] {45, 100, 155, 18, 73, 128, 183, 45, 100, 155};
    int[] yCoords = new int[] {60, 60, 60, 130, 130, 130, 130, 200, 200, 200};
    int[] xHeadCoords = new int[] {48, 103, 158, 21, 76, 131, 186, 48, 103, 158};
    int[] yHeadCoords = new int[] {63, 63, 63, 133, 133, 133, 133, 203, 203, 203};
}

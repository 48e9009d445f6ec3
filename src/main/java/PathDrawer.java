import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the link a pair was joined by, from cell (row, col) along the steps of findPath, as lines
 * between cell centres in the canvas's markColor. drawGame drops it once step passes animFrames.
 */
public class PathDrawer {
    public int step = 0;
    private GameCanvas canvas;
    private int row;
    private int col;
    private Vector dirs = new Vector();

    /**
     * dirs holds the steps last step first. It is copied, because the next search clears it.
     */
    public PathDrawer(GameCanvas canvas, int row, int col, Vector dirs) {
        this.canvas = canvas;
        this.row = row;
        this.col = col;
        for (int i = 0; i < dirs.size(); i++) {
            this.dirs.addElement(dirs.elementAt(i));
        }
    }

    /**
     * A step may leave the board by one cell, into the border ring, which lies around the map.
     */
    public void draw() {
        Graphics g = GameCanvas.graphics;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(canvas.markColor);
        int r = row;
        int c = col;
        for (int i = dirs.size() - 1; i >= 0; i--) {
            String dir = (String) dirs.elementAt(i);
            int nextRow = r;
            int nextCol = c;
            if (dir.equals("N")) {
                nextRow--;
            } else if (dir.equals("S")) {
                nextRow++;
            } else if (dir.equals("E")) {
                nextCol++;
            } else if (dir.equals("W")) {
                nextCol--;
            }
            g.drawLine(canvas.mapX + c * 26 + 13, canvas.mapY + r * 26 + 13,
                canvas.mapX + nextCol * 26 + 13, canvas.mapY + nextRow * 26 + 13);
            r = nextRow;
            c = nextCol;
        }
        step++;
    }
}

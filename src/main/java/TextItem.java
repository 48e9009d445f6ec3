import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The caption the shop keeps for the chosen item. It holds the text, its layout and its font.
 */
public class TextItem {
    private Graphics graphics;
    private String text;
    private int[] layout;
    private Font font;

    public TextItem(Graphics graphics, String text, int[] layout, Font font) {
        this.graphics = graphics;
        this.text = text;
        this.layout = layout;
        this.font = font;
    }

    public void setText(String text) {
        this.text = text;
    }
}

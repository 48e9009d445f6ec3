import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The scrolling text panel of the help pages 游戏规则 and 关于游戏. The text is wrapped to the
 * panel's width, clipped to its rectangle and moved up by scrollPos.
 */
public class ScrollTextCanvas {
    private static final String RULES_TEXT =
        "【游戏规则】\n"
        + "在棋盘上找出两块相同的图案，先后选中它们。如果两块图案之间能用不超过两个拐弯的连线连起来，"
        + "它们就会消除；连线也可以绕到棋盘外侧的边缘。\n"
        + "每消除一对图案得2分，过关时剩余的时间也会加到得分里。\n"
        + "在时间用完前消除全部图案即可过关。每张写真有三关，后面的关卡里，图案消除后，其余的图案会滑动补位。\n"
        + "【道具】\n"
        + "1键：强力炸弹，消除三对图案。\n"
        + "3键：重新排列棋盘上的图案。\n"
        + "*键：提示一对可以连接的图案。\n"
        + "#键：延长时间。\n"
        + "点击上方的道具图标也可以使用道具。\n"
        + "棋盘上没有可以连接的图案时，会自动用掉一次重新排列；重新排列用完时，本关失败。";
    private static final String ABOUT_TEXT =
        "【关于游戏】\n"
        + "这是一款配对消除的休闲游戏。在限定的时间里找出相同的图案，把它们连起来消除。"
        + "每通过一张写真的关卡，就能看到新的女孩写真，并可以在画廊模式里欣赏。\n"
        + "方向键或触摸屏幕移动光标，中键或点击选中图案，左软键打开菜单，右软键打开道具商店。";
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public int scrollPos = 0;
    private int x;
    private int y;
    private int width;
    private int height;
    private Vector lines = new Vector();

    public ScrollTextCanvas(int x, int y, int w, int h, int screenW, int screenH) {
        setText(x, y, w, h, "");
    }

    public void showRules(int x, int y, int w, int h, int screenW, int screenH) {
        setText(x, y, w, h, RULES_TEXT);
    }

    public void showAbout(int x, int y, int w, int h, int screenW, int screenH) {
        setText(x, y, w, h, ABOUT_TEXT);
    }

    /**
     * Sets the panel's rectangle and breaks the text into lines at each newline and wherever the
     * next character would pass the width.
     */
    private void setText(int x, int y, int w, int h, String text) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
        lines.removeAllElements();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (font.substringWidth(text, start, i - start + 1) > w) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
    }

    public void paint(Graphics g) {
        g.setClip(x, y, width, height);
        g.setFont(font);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + i * font.getHeight() - scrollPos, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Up (1 or KEY_NUM2) and down (2 or KEY_NUM8) scroll by one line, between the top of the text
     * and the point where its last line reaches the bottom of the panel.
     */
    public void keyPressed(int keyCode) {
        int max = lines.size() * font.getHeight() - height;
        if (keyCode == 1 || keyCode == Canvas.KEY_NUM2) {
            scrollPos -= font.getHeight();
        } else if (keyCode == 2 || keyCode == Canvas.KEY_NUM8) {
            scrollPos += font.getHeight();
        }
        scrollPos = scrollPos > max ? max : scrollPos;
        scrollPos = scrollPos < 0 ? 0 : scrollPos;
    }

    public void keyReleased(int keyCode) {
        // Each press scrolls at once by a whole line, so a release has nothing to end.
    }
}

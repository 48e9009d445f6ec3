import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone loads. It creates the game canvas on the first start and shows the same
 * canvas again after a pause.
 */
public class LLK_MIDlet extends MIDlet {
    public static LLK_MIDlet instance = null;
    public GameCanvas canvas = null;

    public LLK_MIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.startThread();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /**
     * Ends the game loop. The canvas calls this itself before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.gameThread = null;
    }

    /**
     * Hands the URL to the phone, which decides how to open it.
     */
    public void openUrl(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
            TraceLog.trace("openUrl ".concat(url).concat(" error!"));
        }
    }
}

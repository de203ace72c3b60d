/*
 * The first startApp creates the canvas, shows it and runs it on its own thread. Later startApp
 * and pauseApp calls only pass show and hide notifications to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gamelet extends MIDlet {
    public static Gamelet instance;
    public GameCanvas canvas;

    public final void startApp() {
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        instance = this;
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public final void destroyApp(boolean unconditional) {
    }
}

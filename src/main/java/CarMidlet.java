import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It builds the game canvas once and shows it; the canvas runs its
 * own game thread. exit() and quit() both end the MIDlet.
 */
public class CarMidlet extends MIDlet {
    private CarCanvas canvas = null;

    protected void startApp() {
        // startApp runs again after a pause, and the canvas must be built only once.
        if (this.canvas == null) {
            this.canvas = new CarCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void quit() {
        exit();
    }
}

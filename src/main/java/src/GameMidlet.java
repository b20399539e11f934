/*
 * Creates a MainCanvas bound to this MIDlet and shows it from the constructor, so startApp and
 * pauseApp have nothing left to do.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class GameMidlet extends MIDlet {
    public MainCanvas canvas = new MainCanvas(this);

    public GameMidlet() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) { notifyDestroyed(); }
}

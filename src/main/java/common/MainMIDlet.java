package common;

import app.game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The class that the MIDP host starts: it holds the one GameCanvas.
public class MainMIDlet
    extends MIDlet
{
    /////////////////// 1. Fields ///////////////////

    private GameCanvas canvas;

    /////////////////// 2. Life cycle ///////////////////

    protected void startApp()
    {
        // startApp runs again after pauseApp, so the canvas is made only once.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            // paint calls display.callSerially, and nothing else sets the field.
            canvas.display = Display.getDisplay(this);
        }

        canvas.display.setCurrent(canvas);
    }

    protected void pauseApp()
    {
        if (canvas != null)
        {
            canvas.pause();
        }
    }

    // Public, since GameCanvas.quit calls it from another package.
    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}

package app.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's Headless host and drives it with keys, as a user would.
final class Host
{
    static GameCanvas canvas;

    // rms is "memory" or "file"; jad is the descriptor whose attributes the MIDlet reads.
    static void start(String rms, String jad) throws Exception
    {
        GameCanvas previous = canvas;
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
            "common.MainMIDlet", "--propertiesjad", jad });

        for (int i = 0; i < 100 && (canvas == previous || canvas == null); i++)
        {
            Thread.sleep(50);
            Object current = display().getCurrent();
            canvas = current instanceof GameCanvas ? (GameCanvas) current : null;
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // The key is held for a few frames, since the setup screens act on it in paint.
    static void key(int... codes) throws InterruptedException
    {
        for (int code : codes)
        {
            display().keyPressed(code);
            Thread.sleep(150);
            display().keyReleased(code);
            Thread.sleep(50);
        }
    }

    // Sets the state on the host's event thread, where the frame loop reads it.
    static void setState(int state)
    {
        canvas.display.callSerially(() -> canvas.setState(state));
    }

    static int state() throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField("state");
        field.setAccessible(true);
        return field.getInt(canvas);
    }

    static void waitForState(int expected) throws Exception
    {
        for (int i = 0; i < 200 && state() != expected; i++)
        {
            Thread.sleep(50);
        }

        assertEquals(expected, state());
    }

    // Goes through the first start's setup, in English, to the main menu.
    static void startToMenu(boolean sound) throws Exception
    {
        start("memory", "game.jad");
        waitForState(71);
        key(-6);
        waitForState(70);
        if (!sound)
            key(GameCanvas.KEY_NUM8);

        key(-6);
        waitForState(32);
    }
}

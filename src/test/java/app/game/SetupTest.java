/*
 * Drives the game through the Host test harness with record stores kept in memory, pressing keys
 * and waiting for numbered states so that each check runs only after the game has reached the
 * expected screen. Every test calls Host.start before it reads GameUtil's strings, sound or font
 * metrics.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.GameUtil;
import common.MainMIDlet;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SetupTest
{
    @Test
    public void firstStartChoosesLanguageAndSoundThenPlaysMenuMusicUntilExit() throws Exception
    {
        Host.start("memory", "game.jad");
        Host.waitForState(71);
        assertEquals("Deutsch", GameUtil.getString(26));

        Host.key(GameCanvas.KEY_NUM8, -6);
        Host.waitForState(70);
        assertEquals("Ton an", GameUtil.getString(20));

        // Sound on: the loading thread shows the logo, whose frames lead to the menu.
        Host.key(-6);
        Host.waitForState(64);
        Host.waitForState(32);
        assertTrue(GameUtil.isPlaying(1));

        Host.key(-7);
        // The pause gives the exit time to finish before the checks, so that they do not run while
        // the MIDlet is still current.
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
        assertFalse(GameUtil.isPlaying(1));
    }

    @Test
    public void soundOffPlaysNoMenuMusic() throws Exception
    {
        Host.startToMenu(false);
        assertFalse(GameUtil.isPlaying(1));
    }

    @Test
    public void defaultLanguageFromTheDescriptorSkipsTheLanguageScreen() throws Exception
    {
        // The descriptor written here carries default-lang: 1, so the test expects state 70 to be
        // reached without state 71 ever being waited for.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: Catch\nMIDlet-Vendor: app\nMIDlet-Version: 1.0.0\n"
            + "MIDlet-1: Catch, , common.MainMIDlet\ndefault-lang: 1\n");
        writer.close();

        Host.start("memory", jad.getPath());
        Host.waitForState(70);
        assertEquals("Ton an", GameUtil.getString(20));
    }

    @Test
    public void textBoxEndsOnceTheTextHasPassedAboveItsTop() throws Exception
    {
        Host.start("memory", "game.jad");
        Graphics g = Image.createImage(100, 100).getGraphics();
        GameUtil.setFont(0);

        // Three lines: a break, then two words of which only one fits the box's width.
        String text = "one\nWWWW WWWW";
        // Six characters plus a margin on each side fit one "WWWW", so "WWWW WWWW" wraps and the
        // text has three lines.
        int width = 6 * GameUtil.charWidth + 2 * GameUtil.textMargin;
        // The seventh argument must cover the box height plus all three lines; with a fontHeight
        // of 10 that is 70, so 69 still draws and 70 ends the box.
        int passed = 40 + 3 * GameUtil.fontHeight;
        assertFalse(GameUtil.drawTextBox(g, text, 0, 0, width, 40, 0, 1));
        assertFalse(GameUtil.drawTextBox(g, text, 0, 0, width, 40, passed - 1, 1));
        assertTrue(GameUtil.drawTextBox(g, text, 0, 0, width, 40, passed, 1));
    }
}

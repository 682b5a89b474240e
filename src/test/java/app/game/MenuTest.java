package app.game;

import static org.junit.Assert.assertFalse;

import common.MainMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    private static final int UP = GameCanvas.KEY_NUM2;
    private static final int DOWN = GameCanvas.KEY_NUM8;
    private static final int FIRE = GameCanvas.KEY_NUM5;

    @Test
    public void eachItemOpensItsScreenAndComesBackToTheMenu() throws Exception
    {
        Host.startToMenu(false);

        // High scores, left with Back.
        Host.key(DOWN, FIRE);
        Host.waitForState(68);
        Host.key(-7);
        Host.waitForState(32);

        // Help and About: Back ends the text at once. The highlight is back on Play after each.
        Host.key(DOWN, DOWN, -6);
        Host.waitForState(65);
        Host.key(-7);
        Host.waitForState(32);
        Host.key(UP, UP, FIRE);
        Host.waitForState(66);
        Host.key(-7);
        Host.waitForState(32);

        // Play: the splash, then the game, which Back pauses and Back again leaves.
        Host.key(FIRE);
        Host.waitForState(128);
        Host.waitForState(16);
        Host.key(FIRE, -7, -7);
        Host.waitForState(32);

        // Exit, reached upwards from Play.
        Host.key(UP, FIRE);
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
    }
}

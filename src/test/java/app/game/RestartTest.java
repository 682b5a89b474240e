package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import common.GameUtil;

import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class RestartTest
{
    @BeforeClass
    public static void keepRecordStoresInAFreshHome() throws Exception
    {
        // The host keeps its file record stores under user.home, read once when it starts.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @Test
    public void settingsAndANewHighScoreAreKeptAcrossARestart() throws Exception
    {
        Host.start("file", "game.jad");
        Host.waitForState(71);
        Host.key(GameCanvas.KEY_NUM8, -6);
        Host.waitForState(70);
        Host.key(GameCanvas.KEY_NUM8, -6);
        Host.waitForState(64);

        // A finished game's score above the fifth, and the name "B" entered with the keys.
        GameUtil.score = 175;
        GameUtil.newScore = true;
        Host.setState(67);
        Host.waitForState(67);
        Host.key(GameCanvas.KEY_NUM8, GameCanvas.KEY_NUM8, -6);
        Host.waitForState(68);
        assertEquals("B     ", GameUtil.highScores[2][0]);

        // Back to the menu, and Exit saves the settings.
        Host.key(-7);
        Host.waitForState(32);
        Host.key(-7);

        Host.start("file", "game.jad");
        Host.waitForState(64);
        assertEquals("175", GameUtil.highScores[2][1]);
        assertEquals("B     ", GameUtil.highScores[2][0]);
        assertEquals("Ton an", GameUtil.getString(20));
        assertFalse(GameUtil.soundEnabled);
    }
}

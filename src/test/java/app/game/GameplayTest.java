package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.GameUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameplayTest
{
    private static final int FIRE = GameCanvas.KEY_NUM5;

    @BeforeClass
    public static void startAtTheMenu() throws Exception
    {
        Host.startToMenu(false);
    }

    @Before
    public void backToTheMenu() throws Exception
    {
        GameUtil.cheatEnabled = false;
        Host.setState(32);
        Host.waitForState(32);
    }

    // A game of the canvas's own, with the item about to reach the paddle: over it, or beside it.
    private static Gameplay itemAtPaddle(boolean over)
    {
        Gameplay game = new Gameplay(Host.canvas);
        game.setMode(Gameplay.PLAYING);
        game.itemX = over ? game.paddleX / 1000 : (game.paddleX / 1000 + game.paddleWidth + 1)
            % (GameUtil.screenWidth - 8);
        game.itemY = (game.paddleY - 8) * 1000 - 1;
        return game;
    }

    @Test
    public void aGamePlayedWithTheKeysMovesThePaddlePausesResumesAndScores() throws Exception
    {
        Host.key(FIRE);
        Host.waitForState(16);
        Gameplay game = (Gameplay) field("gameplay");
        Host.key(FIRE);
        assertEquals(Gameplay.PLAYING, Gameplay.mode);

        int start = game.paddleX;
        Host.display().keyPressed(-3);
        Thread.sleep(300);
        Host.display().keyReleased(-3);
        assertTrue(game.paddleX < start);

        // The cheat keys turn the cheat on, and a second run of them turns it off.
        Host.key(GameCanvas.KEY_NUM4, GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM3,
            GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM2);
        assertTrue(GameUtil.cheatEnabled);
        Host.key(FIRE, GameCanvas.KEY_NUM4, GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM3,
            GameCanvas.KEY_NUM3, GameCanvas.KEY_NUM2);
        assertFalse(GameUtil.cheatEnabled);

        // Hidden by the host: the game pauses, a key wakes the canvas, FIRE plays on.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Gameplay.PAUSED, Gameplay.mode);
        Host.key(FIRE);
        assertEquals(Gameplay.PAUSED, Gameplay.mode);
        Host.key(FIRE);
        assertEquals(Gameplay.PLAYING, Gameplay.mode);

        // The next item reaches the paddle within three seconds: a catch or a lost life.
        int lives = game.lives;
        int score = game.score;

        for (int i = 0; i < 80 && game.lives == lives && game.score == score; i++)
        {
            Thread.sleep(50);
        }

        assertTrue(game.lives == lives - 1 || game.score == score + 10);
    }

    @Test
    public void catchesScoreAndRaiseTheLevelUntilTheGameIsCompleted() throws Exception
    {
        Gameplay game = itemAtPaddle(true);
        game.update(1);
        assertEquals(10, game.score);
        assertEquals(1, game.catches);

        game = itemAtPaddle(true);
        game.catches = 4;
        game.update(1);
        assertEquals(2, game.level);
        assertEquals(Gameplay.LEVEL_BANNER, Gameplay.mode);
        assertEquals(0, game.catches);

        game = itemAtPaddle(true);
        game.level = 3;
        game.catches = 4;
        game.score = 260;
        game.update(1);
        assertTrue(GameUtil.gameCompleted);
        assertEquals(290, GameUtil.score);
        Host.waitForState(67);
    }

    @Test
    public void missesCostALifeUnlessCheatingAndTheLastEndsTheGame() throws Exception
    {
        Gameplay game = itemAtPaddle(false);
        game.update(1);
        assertEquals(2, game.lives);

        GameUtil.cheatEnabled = true;
        game = itemAtPaddle(false);
        game.update(1);
        assertEquals(3, game.lives);
        GameUtil.cheatEnabled = false;

        // A score not above the fifth high score goes to the table, not the name entry.
        game = itemAtPaddle(false);
        game.lives = 1;
        game.update(1);
        assertFalse(GameUtil.gameCompleted);
        Host.waitForState(68);
    }

    private static Object field(String name) throws Exception
    {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Host.canvas);
    }
}

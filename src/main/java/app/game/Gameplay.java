/*
 * Runs a catch game on elapsed milliseconds: update moves the paddle by the held-direction bits,
 * lets the item fall, and when the item reaches the paddle's row scores a catch or takes a life
 * before dropping another. The key handlers set those bits and switch mode, and mode decides
 * whether update moves anything. mode and keyState are static, so every instance shares them.
 * Losing the last life or clearing the last level makes end pass the score to GameUtil and change
 * the canvas state.
 */
package app.game;

import common.GameUtil;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game: a paddle at the bottom catches the items that fall one at a time from the top.
public final class Gameplay
{
    /////////////////// 1. Fields ///////////////////

    // Modes: playing, paused, and the banner that shows the level before play.
    public static final byte PLAYING = 0;
    public static final byte PAUSED = 1;
    public static final byte LEVEL_BANNER = 10;

    private static final int LEVELS = 3;
    private static final int CATCHES_PER_LEVEL = 5;
    private static final int ITEM_SIZE = 8;
    private static final int PADDLE_HEIGHT = 4;

    // The keys held: bit 1 << action for LEFT and RIGHT.
    public static int keyState;
    public static byte mode;

    private GameCanvas canvas;
    private Random random = new Random();
    private int modeTime;
    private String message;
    private int messageTime;

    int score;
    int lives = 3;
    int level = 1;
    int catches;

    // paddleX and itemY move, and are kept in 1/1000 pixel so that short frames still move them.
    int paddleX;
    int paddleY;
    int paddleWidth;
    int itemX;
    int itemY;

    /////////////////// 2. Initialization ///////////////////

    public Gameplay(GameCanvas canvas)
    {
        this.canvas = canvas;
        paddleWidth = GameUtil.screenWidth / 5;
        // Centres the paddle in thousandths: a 240-pixel screen and a 48-pixel paddle give 192 *
        // 500 = 96000, a left edge at 96.
        paddleX = (GameUtil.screenWidth - paddleWidth) * 500;
        paddleY = GameUtil.screenHeight - 20;
        dropItem();
    }

    public void setMode(byte newMode)
    {
        mode = newMode;
        modeTime = 0;
    }

    public void showMessage(String text)
    {
        message = text;
        messageTime = 2000;
    }

    private void dropItem()
    {
        // >>> 1 makes the value non-negative, so the remainder keeps the item's left edge, in
        // whole pixels, from 0 to screenWidth - ITEM_SIZE - 1.
        itemX = (random.nextInt() >>> 1) % (GameUtil.screenWidth - ITEM_SIZE);
        itemY = 0;
    }

    /////////////////// 3. Update ///////////////////

    public void update(int frameDelta)
    {
        messageTime -= frameDelta;
        modeTime += frameDelta;

        // The banner ends by itself after 2000 ms; FIRE ends it sooner.
        if (mode == LEVEL_BANNER && modeTime >= 2000)
            setMode(PLAYING);

        if (mode != PLAYING)
            return;

        // The paddle crosses the screen in one second.
        int step = frameDelta * GameUtil.screenWidth;

        // step is thousandths per millisecond times the frame: a 20 ms frame on a 240-pixel screen
        // gives 4800, or 4.8 pixels.
        if ((keyState & (1 << Canvas.LEFT)) != 0)
            paddleX = Math.max(0, paddleX - step);

        if ((keyState & (1 << Canvas.RIGHT)) != 0)
            paddleX = Math.min((GameUtil.screenWidth - paddleWidth) * 1000, paddleX + step);

        // The item falls from the top to the paddle in 3 seconds at level 1, 2 at level 2 and 1.5
        // at level 3.
        itemY += frameDelta * paddleY * (level + 1) / 6;

        // The item is judged once its bottom edge reaches paddleY; at level 1 with paddleY 300, a
        // 30 ms frame moves it 30 * 300 * 2 / 6 = 3000 thousandths, or 3 pixels, since the
        // multiplying comes before the division.
        if (itemY / 1000 + ITEM_SIZE < paddleY)
            return;

        int left = paddleX / 1000;

        // Strict overlap: with the paddle's left edge at 100, an item at x 92 ends exactly at 100
        // and misses.
        if (itemX + ITEM_SIZE > left && itemX < left + paddleWidth)
        {
            caught();
        }
        else if (!GameUtil.cheatEnabled && --lives == 0)
        {
            // Reached only when the miss took the last life; with the cheat on, lives stay and
            // play goes on to dropItem.
            end(false);
            return;
        }

        dropItem();
    }

    private void caught()
    {
        // 10 per catch times the level: at level 3 a catch turns 260 into 290.
        score += 10 * level;

        if (++catches < CATCHES_PER_LEVEL)
            return;

        // The fifth catch on the last level completes the game; on earlier levels it advances the
        // level and shows the banner.
        if (level == LEVELS)
        {
            end(true);
            return;
        }

        level++;
        catches = 0;
        setMode(LEVEL_BANNER);
    }

    private void end(boolean completed)
    {
        GameUtil.score = score;
        GameUtil.newScore = true;
        GameUtil.gameCompleted = completed;
        canvas.setState(67);
    }

    /////////////////// 4. Input ///////////////////

    public void onKeyPressed(int action)
    {
        if (action == Canvas.LEFT || action == Canvas.RIGHT)
        {
            // Direction bits are kept in any mode, so a key held through the banner or the pause
            // moves the paddle as soon as play resumes.
            keyState |= 1 << action;
        }
        else if (mode == LEVEL_BANNER && action == Canvas.FIRE)
        {
            setMode(PLAYING);
        }
        else if (mode == PLAYING && action == -51)
        {
            setMode(PAUSED);
        }
        else if (mode == PAUSED && (action == Canvas.FIRE || action == -50))
        {
            setMode(PLAYING);
        }
        else if (mode == PAUSED && action == -51)
        {
            // Leaving a paused game keeps no score.
            canvas.setState(32);
        }
    }

    public static void onKeyReleased(int action)
    {
        if (action == Canvas.LEFT || action == Canvas.RIGHT)
            keyState &= ~(1 << action);
    }

    /////////////////// 5. Drawing ///////////////////

    public void draw(Graphics g)
    {
        GameUtil.fillScreen(g, 0);
        GameUtil.setFont(0);

        g.setColor(0xffffff);
        g.fillRect(paddleX / 1000, paddleY, paddleWidth, PADDLE_HEIGHT);
        g.setColor(0xffcc00);
        g.fillArc(itemX, itemY / 1000, ITEM_SIZE, ITEM_SIZE, 0, 360);

        GameUtil.drawText(g, GameUtil.getString(48) + ": " + score, 2, 2, 0);
        GameUtil.drawText(g, GameUtil.getString(49) + ": " + lives, GameUtil.centerX, 2, 1);
        GameUtil.drawText(g, GameUtil.getString(47) + " " + level, GameUtil.screenWidth - 2, 2,
            2);

        if (messageTime > 0)
        {
            // Above the paddle, clear of the banner and the pause text.
            GameUtil.drawText(g, message, GameUtil.centerX, paddleY - (GameUtil.fontHeight << 1),
                1);
        }

        GameUtil.setFont(1);

        if (mode == LEVEL_BANNER)
        {
            GameUtil.drawText(g, GameUtil.getString(47) + " " + level, GameUtil.centerX,
                GameUtil.centerY - (GameUtil.fontHeight >> 1), 1);
        }
        else if (mode == PAUSED)
        {
            // Flags 37 combine 32, 4 and 1: a box of the view's width and half its height, centred
            // on the view, with the text centred both ways.
            GameUtil.drawTextBox(g, GameUtil.getString(10), GameUtil.viewCenterX,
                GameUtil.viewCenterY, GameUtil.viewWidth, GameUtil.viewCenterY,
                GameUtil.viewCenterY, 37);
        }

        GameUtil.setFont(GameUtil.defaultFont);
    }
}

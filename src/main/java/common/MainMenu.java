package common;

import app.game.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The main menu: Play, High scores, Help, About and Exit.
public final class MainMenu
{
    /////////////////// 1. Fields ///////////////////

    // The index of each item's name among the strings of GameUtil.
    private static final int FIRST_ITEM_STRING = 50;
    private static final int ITEM_COUNT = 5;

    // The screen of each item but Exit: the splash before a game, high scores, help and about.
    private static final int[] ITEM_STATES = { 128, 68, 65, 66 };

    private GameCanvas canvas;
    private int selection;

    // Set when something else has drawn over the menu, so that it redraws in full.
    public boolean redraw = true;

    // Full screen. The help and about screens draw it behind their text.
    public Image background;

    /////////////////// 2. Initialization ///////////////////

    public MainMenu(GameCanvas canvas)
    {
        this.canvas = canvas;

        // The backdrop is drawn once here, and every frame copies it.
        background = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
        Graphics g = background.getGraphics();
        GameUtil.fillScreen(g, 0x284e8c);
        GameUtil.drawBackground(g);
    }

    public void reset()
    {
        selection = 0;
        redraw = true;
    }

    /////////////////// 3. Input ///////////////////

    public void onKeyPressed(int action)
    {
        if (action == Canvas.UP)
        {
            selection = (selection + ITEM_COUNT - 1) % ITEM_COUNT;
        }
        else if (action == Canvas.DOWN)
        {
            selection = (selection + 1) % ITEM_COUNT;
        }
        else if (action == Canvas.FIRE || action == -50)
        {
            // Exit, the last item, has no screen of its own.
            if (selection < ITEM_STATES.length)
            {
                canvas.setState(ITEM_STATES[selection]);
            }
            else
            {
                canvas.quit();
            }
        }
        else if (action == -51)
        {
            canvas.quit();
        }
    }

    /////////////////// 4. Drawing ///////////////////

    public void draw(Graphics g)
    {
        if (redraw)
        {
            redraw = false;
            g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            g.drawImage(background, 0, 0, 0);
        }

        GameUtil.setFont(1);
        int y = GameUtil.centerY - (ITEM_COUNT * canvas.rowHeight >> 1);

        for (int i = 0; i < ITEM_COUNT; i++)
        {
            // The highlighted item is marked as the setup screens mark theirs.
            String name = GameUtil.getString(FIRST_ITEM_STRING + i);
            GameUtil.drawText(g, selection == i ? "<" + name + ">" : name, GameUtil.centerX,
                y + i * canvas.rowHeight, 1);
        }

        GameUtil.setFont(GameUtil.defaultFont);
        canvas.drawLabels(g, canvas.leftLabel, canvas.rightLabel);
    }
}

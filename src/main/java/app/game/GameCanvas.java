/*
 * Runs the game's screen and loop as a full-screen canvas with a single int state: 16 is gameplay,
 * 32 the main menu, 128 a timed loading splash, and states with bit 0x40 set (64 to 71) are the
 * logo, scrolling texts, name entry, high scores, sound setup and language setup. run() and
 * paint() drive each other: paint queues run() through display.callSerially, and run() paces the
 * frame, updates Gameplay and GameUtil, then calls repaint(). Key callbacks map device keys to
 * actions and route them by state, while setState creates or drops Gameplay and MainMenu, starts
 * menu music and resets per-screen fields. The display field must be set before the canvas is
 * shown, because paint and showNotify call it.
 */
package app.game;

import common.GameUtil;
import common.MainMIDlet;
import common.MainMenu;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class paints the GUI.
public final class GameCanvas
    extends Canvas
    implements Runnable, CommandListener
{
    /////////////////// 1. Fields ///////////////////

    public Display display;

    // MIDlet
    private MainMIDlet midlet;

    // Other classes
    private MainMenu menu;
    private Gameplay gameplay;

    // State variables
    private long splashStart;
    private long lastFrameTime;
    /**
     * Milliseconds since the previous run(), clamped to 256. Gameplay.update and the text
     * auto-scroll speed use it.
     */
    public int frameDelta = 1;
    /**
     * Set by requestRepaint and cleared by drawMessage. While it is set, paint draws the wait
     * message on top of the frame and requestRepaint ignores further calls.
     */
    private boolean repaintPending;
    private boolean showBackdrop;
    /**
     * While true, run() does no update, paint shows only the pause screen, and the next key press
     * only resumes.
     */
    private boolean paused;
    private boolean quitting;
    private boolean newFrame;
    /**
     * Progress through the in-game key sequence 4, 3, 3, 3, 2 that toggles GameUtil.cheatEnabled.
     * Any other key resets it to 0.
     */
    private int cheatStep;

    // Graphics variables
    public int leftLabel;
    /**
     * Icon indices passed to drawLabels for the bottom soft-key labels. A negative value draws no
     * icon.
     */
    public int rightLabel;

    // Menu variables
    private Image logoImage;
    /**
     * Sprite sheet of soft-key icons that drawIcon clips. It is loaded by setState for states 32,
     * 70 and 71 and must be present before drawLabels runs.
     */
    private Image commandImage;
    private int scrollInput;
    private int scrollOffset;
    /**
     * Current screen. Code that tests (state & 0x40) treats 64 to 71 as one group, and 128 falls
     * outside it.
     */
    private int state;
    public int rowHeight;
    public int buttonHeight;
    public int bottomMargin;
    private int selection = 0;
    /**
     * Action of the key currently held, cleared on release and by setState. paint reads FIRE here
     * to confirm the setup screens and FIRE or DOWN to scroll text faster.
     */
    private int lastKey;

    // Other
    private int[] letters = new int[6];
    /**
     * Text scrolled on screens 65 and 66, chosen by setState. It is null on other 0x40 screens.
     */
    private String pendingText;
    /**
     * On the text screens, select toggles this to start or stop auto-scroll and swaps the left
     * label between icons 3 and 0.
     */
    private boolean animating;
    private Thread thread = null;
    private static String aboutText;
    /**
     * 38 characters for name entry. Each entry of letters indexes into this array, and index 0,
     * the space, is shown as "_".
     */
    private char[] alphabet = { ' ', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
        'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        '!' };

    /////////////////// 2. Initialization ///////////////////

    public GameCanvas(MainMIDlet midlet)
    {
        // Full-screen mode is requested first, so sizeChanged can report the whole display before
        // the layout sizes below are computed.
        setFullScreenMode(true);
        this.midlet = midlet;

        // Get version
        try
        {
            // The version comes from the application descriptor. Any exception leaves
            // GameUtil.version at its previous value.
            if (this.midlet.getAppProperty("MIDlet-Version") != null)
            {
                GameUtil.version = this.midlet.getAppProperty("MIDlet-Version");
            }
        }
        catch (Exception e)
        {
        }

        // The about text is built from fixed lines and the version, so it must be built after the
        // version is read. setState shows it on state 66.
        aboutText = new StringBuffer()
            .append("Velykye Leiendh:\n")
            .append("Robyn Iud.\n")
            .append("versy@ ")
            .append(GameUtil.version)
            .append("\n")
            .append("")
            .append("\n")
            .append("")
            .append("")
            .append("")
            .append("")
            .append("")
            .append("")
            .append("").append("")
            .append("").append("").toString();

        // Get locale
        try
        {
            // A missing or non-numeric default-lang property leaves language at -1, which the
            // setup branch below treats as not chosen.
            if (this.midlet.getAppProperty("default-lang") != null)
            {
                GameUtil.language = Integer.parseInt(this.midlet
                    .getAppProperty("default-lang"));
            }
            else
            {
                GameUtil.language = -1;
            }
        }
        catch (Exception e)
        {
            GameUtil.language = -1;
        }

        // Initialize GameUtil
        GameUtil.init(this);

        // Initialize variables
        GameUtil.setFont(1);
        // Row height is the height of font 1 plus one eighth, for example 16 + 2 = 18. Font 0 is
        // restored afterwards.
        rowHeight = GameUtil.fontHeight + (GameUtil.fontHeight >> 3);
        GameUtil.setFont(0);
        buttonHeight = 15;
        bottomMargin = rowHeight + buttonHeight;
        leftLabel = 5;
        rightLabel = 4;

        // First run, marked by setupPending, goes to language selection when more than one
        // language exists and none is set, otherwise to sound setup. Later runs start at the logo.
        if (!GameUtil.setupPending)
        {
            // Logo screen
            setState(64);
        }
        else
        {
            selection = 0;

            // Check if locale is set
            if (GameUtil.languageCount > 1 && GameUtil.language < 0)
            {
                // If locale is not set, go to language selection screen
                setState(71);
            }
            else
            {
                // If locale is set, go to sound setup screen
                setState(70);
            }
        }
    }

    /////////////////// 3. Basic functions ///////////////////

    public final void quit()
    {
        // Sounds are released and settings saved before quitting is set, and quitting makes any
        // run() still queued return at once.
        GameUtil.cleanup();
        GameUtil.saveSettings(false);
        quitting = true;
        midlet.destroyApp(false);
    }

    public final void commandAction(Command c, Displayable d)
    {
    }

    /**
     * The view is always the full screen, and both centres are half its size, for example 240x320
     * gives 120,160.
     */
    protected final void sizeChanged(int w, int h)
    {
        GameUtil.screenWidth = w;
        GameUtil.screenHeight = h;
        GameUtil.viewHeight = GameUtil.screenHeight;
        GameUtil.viewWidth = GameUtil.screenWidth;
        GameUtil.viewCenterX = GameUtil.centerX = GameUtil.screenWidth >> 1;
        GameUtil.viewCenterY = GameUtil.centerY = GameUtil.screenHeight >> 1;
    }

    /////////////////// 4. Thread callbacks ///////////////////

    protected final void showNotify()
    {
        // A paused canvas stays stopped on show. Only keyPressed clears paused and calls back
        // here.
        if (paused)
            return;

        // The Runnable is started once as a thread. Later shows restart the loop by queueing run()
        // on the display.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
        else
        {
            display.callSerially(this);
        }

        // Resetting the frame clock keeps the time spent hidden out of the first frameDelta.
        lastFrameTime = System.currentTimeMillis();

        // Menu music is resumed only on the menu and the two text screens, and only when sound is
        // on.
        if (GameUtil.soundEnabled)
        {
            if (state == 32
                || state == 65
                || state == 66)
            {
                GameUtil.playSound(1, true);
            }
        }

        // Clearing newFrame makes the first paint after showing draw only the overlay and not a
        // full frame.
        newFrame = false;
        System.gc();
    }

    /**
     * When the canvas is hidden, it pauses and draws the pause screen at once through
     * serviceRepaints.
     */
    protected final void hideNotify()
    {
        if (!paused)
        {
            pause();
            repaint();
            serviceRepaints();
        }

        // All held-key bits are cleared, so no key remains pressed after the app returns.
        Gameplay.keyState = 0;
    }

    /**
     * The canvas can also be paused directly, for example from the MIDlet.
     */
    public final void pause()
    {
        // paused is set before hideNotify is called, so hideNotify's !paused check stops it from
        // calling pause again.
        paused = true;

        // Only a game in PLAYING mode is moved to PAUSED, so banner or other modes keep their own
        // mode.
        if (gameplay != null && Gameplay.mode == Gameplay.PLAYING)
            gameplay.setMode(Gameplay.PAUSED);

        GameUtil.pauseSounds();
        hideNotify();
    }

    /////////////////// 5. Main loop ///////////////////

    public final void run()
    {
        // While paused, run() still repaints so the pause screen is drawn, but it skips the update
        // and the frame pacing.
        if (quitting || paused)
        {
            if (paused)
            {
                Thread.yield();
                repaint();
                newFrame = true;
            }

            return;
        }

        // The delta is measured before the sleep below, so it is the time since the previous run()
        // began its frame work.
        frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis();

        // The clamp keeps a long stall from making one huge step, for example a 900 ms gap counts
        // as 256.
        if (frameDelta > 256)
        {
            frameDelta = 256;
        }

        try
        {
            // Frames are padded to at least 50 ms, for example a 20 ms delta sleeps 30 ms. The
            // delta passed on still reads 20.
            if (frameDelta < 50)
            {
                Thread.sleep(50 - frameDelta);
            }
        }
        catch (InterruptedException ie)
        {
        }

        // Only the gameplay state has per-frame logic here, and all other screens animate inside
        // paint.
        if (state == 16)
        {
            gameplay.update(frameDelta);
        }

        GameUtil.update();

        repaint();
        Thread.yield();
        newFrame = true;
    }

    /////////////////// 6. Input callbacks ///////////////////

    protected final void keyPressed(int keyCode)
    {
        // The key that resumes a paused game is used only to resume and is not passed on.
        if (paused)
        {
            paused = false;
            showNotify();
            return;
        }

        int action;

        // Digit keys map to game actions and soft keys to fixed codes, with -50 for select and -51
        // for back. Star, pound and keys 0, 1 and 3 keep their own codes, and other keys fall back
        // to getGameAction.
        switch (keyCode)
        {
            case KEY_NUM2:
            {
                action = UP;
                break;
            }

            case KEY_NUM8:
            {
                action = DOWN;
                break;
            }

            case KEY_NUM4:
            {
                action = LEFT;
                break;
            }

            case KEY_NUM6:
            {
                action = RIGHT;
                break;
            }

            case KEY_NUM5:
            {
                action = FIRE;
                break;
            }

            case KEY_STAR:
            {
                action = KEY_STAR;
                break;
            }

            // Select soft key
            case -6:
            // -6 and -50 are both treated as the select soft key and reported as -50.
            case -50:
            {
                action = -50;
                break;
            }

            case KEY_NUM3:
            {
                action = KEY_NUM3;
                break;
            }

            case KEY_NUM1:
            {
                action = KEY_NUM1;
                break;
            }

            case KEY_POUND:
            {
                action = KEY_POUND;
                break;
            }

            case KEY_NUM0:
            {
                action = KEY_NUM0;
                break;
            }

            // Back soft key
            case -7:
            // -7, -11 and -51 are all treated as back and reported as -51.
            case -11:
            case -51:
            {
                action = -51;
                break;
            }

            default:
            {
                action = getGameAction(keyCode);
                break;
            }
        }

        // Cheat tracking uses the raw keyCode, so only the digit keys count and not arrow keys
        // with the same action.
        if (gameplay != null && state == 16)
        {
            // Sequence: 4 moves to step 1, 3 moves steps 1 to 3 on to 4, and 2 at step 4 toggles
            // the cheat. Any other key, even 4 mid-sequence, resets to 0.
            if (cheatStep == 0 && keyCode == KEY_NUM4)
            {
                cheatStep++;
            }
            else if (cheatStep > 0 && cheatStep < 4 && keyCode == KEY_NUM3)
            {
                cheatStep++;
            }
            else if (cheatStep == 4 && keyCode == KEY_NUM2)
            {
                GameUtil.cheatEnabled = !GameUtil.cheatEnabled;

                if (GameUtil.cheatEnabled)
                {
                    gameplay.showMessage("Cheat enabled!");
                }
                else
                {
                    gameplay.showMessage("Cheat disabled!");
                }

                cheatStep = 0;
            }
            else
            {
                cheatStep = 0;
            }

            gameplay.onKeyPressed(action);
        }
        else if (state == 67)
        {
            // Name entry: LEFT and RIGHT move between the six slots with wraparound, for example
            // LEFT from slot 0 goes to slot 5.
            if (action == LEFT)
            {
                selection--;

                if (selection < 0)
                    selection = letters.length - 1;
            }
            else if (action == RIGHT)
            {
                selection++;

                if (selection >= letters.length)
                    selection = 0;
            }
            else if (action == DOWN)
            {
                // DOWN moves the slot to the next alphabet character and wraps from index 37 ('!')
                // back to 0 (space). UP goes the other way.
                letters[selection]++;

                if (letters[selection] >= alphabet.length)
                    letters[selection] = 0;
            }
            else if (action == UP)
            {
                letters[selection]--;

                if (letters[selection] < 0)
                    letters[selection] = alphabet.length - 1;
            }
            else if (action == FIRE && selection < letters.length - 1)
            {
                // FIRE advances to the next slot, and on the last slot it falls through to submit
                // below.
                selection++;
            }
            else if (action == -50
                || (action == FIRE && selection >= letters.length - 1))
            {
                // The six chosen characters, spaces included, form the name stored with the
                // current score. The screen then moves to the high-score table.
                StringBuffer buffer = new StringBuffer();

                for (int i = 0; i < letters.length; i++)
                {
                    buffer.append(alphabet[letters[i]]);
                }

                int[] score =
                { GameUtil.score };

                GameUtil.addHighScore(buffer.toString(), score, false);
                setState(68);
            }
        }
        else if (state == 70)
        {
            // Sound setup has two options. When select is mapped to FIRE here, lastKey becomes
            // FIRE, and paint takes that as confirmation.
            if (action == UP)
            {
                selection--;
            }
            else if (action == DOWN)
            {
                selection++;
            }
            else if (action == -50)
            {
                action = FIRE;
            }

            // Masking with 1 wraps both ways: -1 becomes 1 and 2 becomes 0.
            selection &= 1;
        }
        else if (state == 71)
        {
            if (action == UP)
            {
                selection--;
            }
            else if (action == DOWN)
            {
                selection++;
            }
            else if (action == -50)
            {
                action = FIRE;
            }

            // Language selection wraps both ways, for example with 3 languages -1 becomes 2 and 3
            // becomes 0. Select is turned into FIRE as on the sound screen.
            if (selection < 0)
                selection += GameUtil.languageCount;

            selection %= GameUtil.languageCount;
        }
        else if (state == 68)
        {
            // Back leaves the high-score table for the menu, or for the about text (66) when a
            // completed game is flagged. The flag is cleared.
            if (action == -51)
            {
                // Back to main menu
                setState(32);

                if (GameUtil.gameCompleted)
                {
                    GameUtil.gameCompleted = false;
                    setState(66);
                }

                menu.redraw = true;
            }
        }
        else if (menu != null && state == 32)
        {
            menu.onKeyPressed(action);
        }
        else if (menu != null && (state & 0x40) != 0)
        {
            // On the text screens, UP sets scrollInput to -1, while DOWN and FIRE increase it.
            if (action == UP)
            {
                // UP sets scrollInput to -1 rather than decrementing it. keyReleased puts
                // scrollInput back to 0 for UP, DOWN and FIRE.
                scrollInput = -1;
            }
            else if (action == DOWN)
            {
                scrollInput++;
            }
            else if (action == -51)
            {
                // Back jumps the scroll offset far ahead to 4096, which paint passes halved to
                // drawTextBox.
                scrollOffset = 2048 << 1;
            }
            else if (action == FIRE)
            {
                scrollInput++;
            }
            else if (action == -50)
            {
                // lastKey is cleared first, but the assignment below then sets it to -50, so the
                // fast-scroll check in paint sees neither FIRE nor DOWN.
                animating = !animating;
                lastKey = 0;
                leftLabel = animating ? 3 : 0;
            }
        }

        // The last action is recorded for every state, and it is what keeps fast scrolling and the
        // setup confirmations working in paint.
        lastKey = action;
    }

    /**
     * Key releases are ignored while paused, since the pause screen uses no held state.
     */
    protected final void keyReleased(int keyCode)
    {
        if (paused)
            return;

        // Unlike keyPressed, this tries getGameAction first and uses the digit-key mapping only
        // when that returns 0.
        int action = getGameAction(keyCode);

        if (action == 0)
        {
            switch (keyCode)
            {
                case KEY_NUM4:
                {
                    action = LEFT;
                    break;
                }

                case KEY_NUM6:
                {
                    action = RIGHT;
                    break;
                }

                case KEY_NUM2:
                {
                    action = UP;
                    break;
                }

                case KEY_NUM8:
                {
                    action = DOWN;
                    break;
                }

                case KEY_NUM5:
                {
                    action = FIRE;
                    break;
                }
            }
        }

        // Clearing lastKey ends the fast text scroll as soon as the key is let go.
        lastKey = 0;

        // In-game releases go to Gameplay's static handler. The text screens only reset their
        // scroll input.
        if (state == 16)
        {
            Gameplay.onKeyReleased(action);
        }
        else if ((state & 0x40) != 0
            && (action == UP || action == DOWN || action == FIRE))
        {
            scrollInput = 0;
        }
    }

    /////////////////// 7. User interface ///////////////////

    public final void paint(Graphics g)
    {
        // Generate a new frame
        display.callSerially(this);

        // The pause screen replaces the whole frame and returns before any state drawing. The
        // callSerially above keeps run() scheduled.
        if (paused)
        {
            GameUtil.setFont(GameUtil.pauseFont);
            GameUtil.fillScreen(g, 0);
            GameUtil.drawTextBox(g, GameUtil.getString(10),
                GameUtil.viewCenterX, GameUtil.viewCenterY, GameUtil.viewWidth, GameUtil.viewCenterY,
                GameUtil.viewCenterY, 37);
            GameUtil.setFont(GameUtil.defaultFont);

            return;
        }

        try
        {

            // newFrame is set by run() after each repaint() and cleared here. A paint with no new
            // frame redraws only the overlay. showNotify and setState clear newFrame to force this.
            if (newFrame)
            {
                // The loading splash shows message 35 over the background for just over a second
                // from splashStart, then starts gameplay.
                if (state == 128)
                {
                    GameUtil.setFont(0);

                    GameUtil.fillScreen(g, 0x284e8c);
                    GameUtil.drawBackground(g);
                    GameUtil.drawText(g, GameUtil.getString(35), GameUtil.viewCenterX,
                        GameUtil.viewCenterY, 1);

                    GameUtil.setFont(GameUtil.defaultFont);

                    // splashStart is set when setState enters 128, so this counts from that call.
                    if (System.currentTimeMillis() - splashStart > 1000)
                    {
                        setState(16);
                    }
                }
                else if (state == 16)
                {
                    try
                    {
                        gameplay.draw(g);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (state == 32)
                {
                    menu.draw(g);
                }
                else if ((state & 0x40) != 0)
                {
                    // Select font
                    GameUtil.setFont(1);

                    // All 0x40 screens draw with font 1. Only the fallback branch switches back to
                    // font 0.
                    if (state == 64)
                    {
                        // Logo
                        GameUtil.fillScreen(g, 0);

                        // The logo is loaded on its first paint, and the 4-second timer starts at
                        // that load and not at setState.
                        if (logoImage == null)
                        {
                            logoImage = GameUtil.loadImage("LOGO");
                            splashStart = System.currentTimeMillis();
                        }

                        g.drawImage(logoImage, GameUtil.centerX - (logoImage.getWidth() >> 1),
                            GameUtil.centerY - (logoImage.getHeight() >> 1), 0);

                        // The logo reference is dropped before moving to the menu, so the image
                        // can be collected.
                        if (System.currentTimeMillis() - splashStart > 4000)
                        {
                            logoImage = null;
                            setState(32);
                        }
                    }
                    else if (state == 65
                        || state == 66)
                    {
                        // Overlay for texts
                        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        // Text screens draw over the menu's background image, so a MainMenu must
                        // exist, which setState makes sure of for 65 and 66.
                        g.drawImage(menu.background, 0, 0, 0);

                        // A negative scroll offset marks a finished text, and the text box is no
                        // longer drawn.
                        if (pendingText != null)
                        {
                            // drawTextBox gets scrollOffset halved, so the auto-scroll steps above
                            // advance the text half as many pixels.
                            if (scrollOffset >= 0)
                            {
                                if (animating)
                                {
                                    if (lastKey == FIRE
                                        || lastKey == DOWN)
                                    {
                                        // Auto-scroll speed depends on the held key. With FIRE or
                                        // DOWN held the text moves frameDelta/8 per frame,
                                        // otherwise frameDelta/16. At 50 ms that is 6 versus 3.
                                        // The minimum of 1 means the text always advances.
                                        scrollOffset += frameDelta >> 3 > 0 ? frameDelta >> 3
                                            : 1;
                                    }
                                    else
                                    {
                                        scrollOffset += frameDelta >> 4 > 0 ? frameDelta >> 4 : 1;
                                    }
                                }

                                // The box sits one sixteenth of the width in from the left edge
                                // and starts a quarter of the way down. It ends bottomMargin above
                                // the bottom, so the label row is left clear.
                                if (GameUtil.drawTextBox(g, pendingText, (GameUtil.screenWidth >> 4)
                                    - GameUtil.textMargin, GameUtil.screenHeight >> 2, GameUtil.screenWidth
                                    - (GameUtil.screenWidth >> 3) + (GameUtil.textMargin << 1),
                                    GameUtil.screenHeight - ((GameUtil.screenHeight >> 2) + bottomMargin),
                                    (scrollOffset >> 1), 1))
                                {
                                    // When drawTextBox returns true, the screen switches straight
                                    // to the menu without setState, so no menu music or label
                                    // reset happens here, and scrollOffset is set to -1.
                                    drawMessage(g);
                                    menu.reset();
                                    state = 32;
                                    scrollOffset = -1;
                                }
                            }
                        }

                        drawLabels(g, leftLabel, rightLabel);
                    }
                    else if (state == 71)
                    {
                        // Language selection
                        if (GameUtil.setupPending)
                        {
                            // Until select or FIRE is pressed, the list is drawn with the chosen
                            // entry in angle brackets. The confirm branch runs on the next paint
                            // after the key sets lastKey.
                            if (lastKey != FIRE)
                            {
                                GameUtil.fillScreen(g, 0);

                                for (int i = 0; i < GameUtil.languageCount; i++)
                                {
                                    // Rows are centred as a block: (height - fontHeight*count) >>
                                    // 1, for example (320 - 16*3) >> 1 = 136, giving rows at 136,
                                    // 152 and 168.
                                    GameUtil.drawText(g, (selection == i ? "<" : "")
                                        + GameUtil.getString(i + 25) + (selection == i ? ">" : ""),
                                        GameUtil.centerX,
                                        (GameUtil.screenHeight - GameUtil.fontHeight * GameUtil.languageCount >> 1)
                                            + GameUtil.fontHeight * i, 1);
                                }

                                drawLabels(g, 5, -1);
                            }
                            else
                            {
                                // The chosen language is applied and saved before the wait message
                                // is shown and setup moves on to sound.
                                GameUtil.setLanguage(selection);
                                GameUtil.saveSettings(false);
                                requestRepaint(true);
                                drawMessage(g);
                                selection = 0;
                                setState(70);
                            }
                        }
                    }
                    else if (state == 70)
                    {
                        // Sound setup
                        if (GameUtil.setupPending)
                        {
                            if (lastKey != FIRE)
                            {
                                GameUtil.fillScreen(g, 0);
                                GameUtil.drawText(g, (selection == 0 ? "<" : "")
                                    + GameUtil.getString(20) + (selection == 0 ? ">" : ""),
                                    GameUtil.viewCenterX, GameUtil.viewCenterY - 10, 1);
                                GameUtil.drawText(g, (selection == 1 ? "<" : "")
                                    + GameUtil.getString(21) + (selection == 1 ? ">" : ""),
                                    GameUtil.viewCenterX, GameUtil.viewCenterY + 10, 1);
                                drawLabels(g, 5, -1);
                            }
                            else
                            {
                                // setupPending is cleared here, so the setup screens are not shown
                                // again.
                                GameUtil.setupPending = false;

                                // Option 0 shows the wait message and runs a GameUtil instance on
                                // its own thread. Option 1 turns sound off and goes straight to
                                // the logo.
                                if (selection == 0)
                                {
                                    requestRepaint(true);
                                    drawMessage(g);
                                    new Thread(new GameUtil(this)).start();
                                }
                                else
                                {
                                    GameUtil.soundEnabled = false;
                                    setState(64);
                                }
                            }
                        }
                    }
                    else if (state == 68)
                    {
                        int rowY;

                        // Screens shorter than 128 pixels use a tighter layout from the top edge.
                        // Taller ones start a quarter of the way down, for example 160 high with
                        // font 12 puts the rule at y 52.
                        if (GameUtil.screenHeight < 128)
                        {
                            rowY = 4 + (GameUtil.fontHeight << 1);
                        }
                        else
                        {
                            rowY = (GameUtil.screenHeight >> 2) + GameUtil.fontHeight;
                        }

                        // The rule is drawn twice, light and then dark one pixel lower, inset by
                        // one thirty-second of the width on each side.
                        GameUtil.fillScreen(g, 0x284e8c);
                        GameUtil.drawBackground(g);
                        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        g.setColor(0xeeeeee);
                        g.drawLine(GameUtil.screenWidth >> 5, rowY, GameUtil.screenWidth
                            - (GameUtil.screenWidth >> 5), rowY);
                        g.setColor(0);
                        g.drawLine(GameUtil.screenWidth >> 5, rowY + 1, GameUtil.screenWidth
                            - (GameUtil.screenWidth >> 5), rowY + 1);

                        int y;

                        // Column headers sit on the same base y as the rule's base: names
                        // left-aligned, scores right-aligned.
                        if (GameUtil.screenHeight < 128)
                        {
                            y = 2 + GameUtil.fontHeight;
                        }
                        else
                        {
                            y = GameUtil.screenHeight >> 2;
                        }

                        GameUtil.drawText(g, GameUtil.getString(44),
                            GameUtil.centerX, GameUtil.screenHeight < 128 ? 1 : GameUtil.screenHeight >> 4,
                            1);

                        GameUtil.drawText(g, GameUtil.getString(43),
                            GameUtil.screenWidth >> 5, y, 0);

                        GameUtil.drawText(g, GameUtil.getString(48), GameUtil.screenWidth
                            - (GameUtil.screenWidth >> 5), y, 2);

                        // Rows start half a line below the headers and step one line each, for the
                        // five stored entries.
                        y += GameUtil.fontHeight / 2;

                        // Exactly five rows are read, so highScores must hold at least five name
                        // and score pairs.
                        for (int i = 0; i < 5; i++)
                        {
                            y += GameUtil.fontHeight;
                            GameUtil.drawText(g, GameUtil.highScores[i][0], GameUtil.screenWidth >> 5, y,
                                0);
                            GameUtil.drawText(g, GameUtil.highScores[i][1], GameUtil.screenWidth - (GameUtil.screenWidth >> 5),
                                y, 2);
                        }

                        drawLabels(g, -1, 4);
                    }
                    else if (state == 67)
                    {
                        // Slots are two character widths apart, and slot i is centred at centerX +
                        // space*(i-2), so the six slots run from -2 to +3 spacings.
                        int space = GameUtil.charWidth << 1;

                        GameUtil.fillScreen(g, 0x284e8c);
                        GameUtil.drawBackground(g);

                        GameUtil.drawText(g, GameUtil.getString(5), GameUtil.centerX,
                            GameUtil.screenHeight >> 4, 1);
                        GameUtil.drawText(g, GameUtil.getString(38),
                            GameUtil.centerX, GameUtil.screenHeight / 3 + GameUtil.fontHeight / 2,
                            1);

                        // The arrow x follows the selected slot, for example charWidth 6 and
                        // selection 0 gives centerX - 25.
                        int x = GameUtil.centerX + space * (selection - 2) - 1;
                        int y = GameUtil.centerY + 3;

                        for (int i = 0; i < letters.length; i++)
                        {
                            String symbol = String.valueOf(alphabet[letters[i]]);

                            // Index 0 is the space character, shown as an underscore so an empty
                            // slot stays visible.
                            if (letters[i] == 0)
                            {
                                symbol = "_";
                            }

                            GameUtil.drawText(g, symbol,
                                GameUtil.centerX + space * (i - 2),
                                y, 1);
                        }

                        // Selection

                        g.setColor(0xdd0011);
                        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

                        // Arrows

                        y -= 1;
                        x -= 1;
                        // An up-pointing triangle sits just above the selected letter. After the
                        // shift below, a down-pointing one sits a line lower.
                        g.fillTriangle(x, y - (space >> 1), x
                            - (space / 3), y, x + (space / 3), y);
                        // The shift of fontHeight + 3 moves the second arrow below the letter row,
                        // and x is moved back by the 1 taken off before.
                        y += (GameUtil.fontHeight + 3);
                        x += 1;
                        g.fillTriangle(x, y + (space >> 1), x
                            - (space / 3), y, x + (space / 3), y);

                        // Score

                        GameUtil.drawText(g, GameUtil.getString(48) + ": "
                            + GameUtil.score, GameUtil.centerX, (GameUtil.screenHeight >> 1) + GameUtil.fontHeight
                            * 3, 1);
                        drawLabels(g, 5, -1);
                    }
                    else
                    {
                        drawLabels(g, -1, 2);
                        GameUtil.setFont(0);
                    }
                }

                // newFrame is cleared only after a full frame, so further paints before the next
                // run() redraw only the overlay.
                newFrame = false;
            }

            // Overlay set by requestRepaint()
            if (repaintPending)
            {
                drawMessage(g);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * drawMessage clears the pending flag, optionally blanks the screen, and draws message 35
     * centred in font 0.
     */
    private void drawMessage(Graphics g)
    {
        repaintPending = false;

        if (showBackdrop)
        {
            GameUtil.fillScreen(g, 0);
        }

        GameUtil.setFont(0);
        GameUtil.drawText(g, GameUtil.getString(35), GameUtil.centerX, GameUtil.centerY,
            1);
        GameUtil.setFont(GameUtil.defaultFont);
    }

    /**
     * Only the first call before the overlay is drawn has effect. serviceRepaints makes the
     * message appear before the caller goes on with slow work.
     */
    public final void requestRepaint(boolean drawBackdrop)
    {
        if (!repaintPending)
        {
            repaintPending = true;
            // Gameplay and the high-score table always get a blanked screen behind the message,
            // and other states get one only when asked.
            showBackdrop = state == 68 || state == 16 || drawBackdrop;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * State changes free the previous screen's objects before new ones are built, and every change
     * resets lastKey and newFrame.
     */
    public final void setState(int newState)
    {
        // Leaving the logo, splash or language screen shows no wait message. Any other change
        // does, including the first call from the constructor while state is still 0.
        if (state != 64 && state != 128
            && state != 71)
        {
            requestRepaint(false);
        }

        // Entering gameplay stops menu music and drops the menu and its background before building
        // a new Gameplay, which starts in LEVEL_BANNER mode.
        if (newState == 16)
        {
            // free memory
            GameUtil.stopSound(1);

            if (menu != null)
            {
                menu.background = null;
                System.gc();
                menu = null;
            }

            gameplay = null;

            System.gc();
            gameplay = new Gameplay(this);
            gameplay.setMode(Gameplay.LEVEL_BANNER);
        }
        else if (newState == 32)
        {
            // The menu reuses its MainMenu through reset when one exists, and loads the command
            // sheet only once.
            gameplay = null;
            System.gc();

            try
            {
                if (commandImage == null)
                    commandImage = GameUtil.loadImage("CMND");

                if (menu == null)
                {
                    menu = new MainMenu(this);
                }
                else
                {
                    menu.reset();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Start main menu music
            if (!GameUtil.isPlaying(1) && GameUtil.soundEnabled)
            {
                // Menu music starts only if it is not already playing, so returning from the text
                // screens does not restart it.
                GameUtil.prepareSound(1, 0, 0);
                GameUtil.playSound(1, true);
            }

            leftLabel = 5;
            rightLabel = 4;
        }
        else if (newState == 67
            || newState == 68)
        {
            // Name entry (67) is skipped unless a new score beats the fifth-place score, for
            // example a score equal to it goes to 68. The newScore flag is consumed either way.
            if (!GameUtil.newScore || GameUtil.score <= Integer.parseInt(GameUtil.highScores[4][1]))
            {
                newState = 68;
            }

            GameUtil.newScore = false;
            selection = 0;

            if (gameplay != null)
            {
                gameplay = null;
                System.gc();
            }

            if (menu == null)
            {
                menu = new MainMenu(this);
            }

            // Start main menu music
            if (!GameUtil.isPlaying(1) && GameUtil.soundEnabled)
            {
                GameUtil.prepareSound(1, 0, 0);
                GameUtil.playSound(1, true);
            }

            rightLabel = 4;
            leftLabel = 5;
        }
        else if (newState == 128)
        {
            // This timestamp is what paint measures the one-second splash against.
            splashStart = System.currentTimeMillis();
        }
        else if ((newState & 0x40) != 0)
        {
            // The logo screen clears the overlay flag, so the wait message from an earlier change
            // is not drawn on it.
            if (newState == 64)
            {
                // Clear the wait overlay
                repaintPending = false;
            }
            else
            {
                if (newState == 70
                    || newState == 71)
                {
                    // The setup screens need only the command sheet for their labels and no
                    // MainMenu.
                    commandImage = GameUtil.loadImage("CMND");
                }
                else
                {
                    // Initialize menu if required
                    if (menu == null)
                        menu = new MainMenu(this);

                    // Select appropriate text
                    pendingText = null;

                    // Screen 65 shows string 99 and 66 the about text. Any other 0x40 state leaves
                    // pendingText null, so paint draws no text box.
                    if (newState == 65)
                    {
                        pendingText = GameUtil.getString(99);
                    }
                    else if (newState == 66)
                    {
                        pendingText = aboutText;
                    }

                    // Set defaults
                    leftLabel = 3;
                    rightLabel = 4;
                    scrollOffset = 0;
                    animating = true;
                }

                scrollInput = 0;
                scrollOffset = 0;
            }
        }

        // The frame clock restarts, so the next frameDelta does not include the time this change
        // took.
        lastFrameTime = (int) System.currentTimeMillis();
        state = newState;
        lastKey = 0;
        // Clearing newFrame makes the next paint draw only the overlay until run() marks a new
        // frame.
        newFrame = false;
    }

    /////////////////// 8. Other ///////////////////

    public final void drawLabels(Graphics g, int left, int right)
    {
        // Drawing labels flags the menu for a full redraw.
        if (menu != null)
        {
            menu.redraw = true;
        }

        // Labels sit 2 pixels in from each side and 2 above the bottom. A negative index leaves
        // that side blank.
        if (left >= 0)
        {
            drawIcon(g, left, 2, GameUtil.viewHeight - buttonHeight - 2);
        }

        if (right >= 0)
        {
            drawIcon(g, right, GameUtil.viewWidth - 18 - 2, GameUtil.viewHeight - buttonHeight - 2);
        }
    }

    /**
     * The clip set here is not restored, so callers reset it before drawing full-screen content,
     * as paint does with setClip.
     */
    public final void drawIcon(Graphics g, int icon, int x, int y)
    {
        g.setClip(x, y, 18, buttonHeight);
        // The command image is a sheet of 18x15 cells in two columns. Bit 0 of icon picks the
        // column and icon/2 picks the row. The clip set above leaves only that cell visible. For
        // example, icon 5 draws the sheet at (x-18, y-30), showing column 1, row 2.
        g.drawImage(commandImage, x - 18 * (icon & 1), y - buttonHeight
            * (icon / 2), 0);
    }
}

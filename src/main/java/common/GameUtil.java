package common;

import app.game.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Shared by every screen: the screen's size, fonts and text, images, strings, settings, high scores
// and sound. The instance is the loading thread that the sound setup starts.
public final class GameUtil
    implements Runnable
{
    /////////////////// 1. Fields ///////////////////

    // Screen
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public static int viewCenterX;
    public static int viewCenterY;

    // Fonts and text
    public static final int defaultFont = 0;
    public static final int pauseFont = 1;
    public static final int textMargin = 2;
    public static int fontHeight;
    public static int charWidth;
    private static Font font;
    private static Image background;

    // The last wrapped text is kept, since the text screens draw the same text every frame.
    private static String wrappedText;
    private static Font wrappedFont;
    private static int wrappedWidth;
    private static Vector wrappedLines;

    // Strings
    public static int language = -1;
    public static int languageCount = 2;
    private static String[] strings;

    // Settings and scores
    private static final String STORE_NAME = "settings";
    public static String version = "1.0";
    public static boolean setupPending;
    public static boolean soundEnabled = true;
    public static boolean cheatEnabled;
    public static boolean newScore;
    public static boolean gameCompleted;
    public static int score;
    public static String[][] highScores;

    // Sound: the player of sound id is players[id].
    private static Player[] players = new Player[2];

    private static GameCanvas canvas;

    /////////////////// 2. Initialization ///////////////////

    public GameUtil(GameCanvas canvas)
    {
        GameUtil.canvas = canvas;
    }

    public static void init(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
        screenWidth = viewWidth = canvas.getWidth();
        screenHeight = viewHeight = canvas.getHeight();
        viewCenterX = centerX = screenWidth >> 1;
        viewCenterY = centerY = screenHeight >> 1;

        loadSettings();

        // While no language is chosen, language stays -1 so that setup shows the language screen,
        // which itself needs the names of the languages.
        loadStrings(language < 0 ? 0 : language);
    }

    // The loading thread of the sound setup: the wait message shows until the logo is set.
    public void run()
    {
        prepareSound(1, 0, 0);
        canvas.setState(64);
    }

    // Called once a frame. No other class needs work done here every frame.
    public static void update()
    {
    }

    /////////////////// 3. Text and images ///////////////////

    public static void setFont(int n)
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, n == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
            n == 0 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        charWidth = font.charWidth('W');
    }

    public static void fillScreen(Graphics g, int colour)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colour);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // align 0 starts the line at x, 1 centres it on x and 2 ends it at x.
    public static void drawText(Graphics g, String text, int x, int y, int align)
    {
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(text, x, y, Graphics.TOP
            | (align == 0 ? Graphics.LEFT : align == 1 ? Graphics.HCENTER : Graphics.RIGHT));
    }

    // Draws the text wrapped to the box and clipped to it. Its first line starts h - offset below
    // the box's top, so a growing offset scrolls it up. Flag 1 centres each line, 4 makes (x, y)
    // the box's centre instead of its top left corner, and 32 centres the text in the box's height
    // instead. Returns true once the whole text has passed above the box's top.
    public static boolean drawTextBox(Graphics g, String text, int x, int y, int w, int h,
        int offset, int flags)
    {
        if ((flags & 4) != 0)
        {
            x -= w >> 1;
            y -= h >> 1;
        }

        Vector lines = wrap(text, w - (textMargin << 1));
        int textHeight = lines.size() * fontHeight;
        int top = (flags & 32) != 0 ? y + ((h - textHeight) >> 1) : y + h - offset;
        int lineX = (flags & 1) != 0 ? x + (w >> 1) : x + textMargin;

        g.setClip(x, y, w, h);

        for (int i = 0; i < lines.size(); i++)
        {
            drawText(g, (String) lines.elementAt(i), lineX, top + i * fontHeight, flags & 1);
        }

        return top + textHeight <= y;
    }

    // Breaks the text at each '\n', and at the last space before a line grows wider than width.
    private static Vector wrap(String text, int width)
    {
        if (text == wrappedText && font == wrappedFont && width == wrappedWidth)
            return wrappedLines;

        Vector lines = new Vector();
        int lineStart = 0;
        int lastSpace = -1;

        for (int i = 0; i <= text.length(); i++)
        {
            char c = i < text.length() ? text.charAt(i) : '\n';

            if (c != ' ' && c != '\n')
                continue;

            if (lastSpace > lineStart && font.substringWidth(text, lineStart, i - lineStart) > width)
            {
                lines.addElement(text.substring(lineStart, lastSpace));
                lineStart = lastSpace + 1;
            }

            if (c == '\n')
            {
                lines.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
            }

            lastSpace = i;
        }

        wrappedText = text;
        wrappedFont = font;
        wrappedWidth = width;
        wrappedLines = lines;
        return lines;
    }

    public static void drawBackground(Graphics g)
    {
        if (background == null)
            background = loadImage("BACK");

        g.drawImage(background, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage("/" + name + ".png");
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /////////////////// 4. Strings ///////////////////

    public static String getString(int i)
    {
        return strings[i];
    }

    public static void setLanguage(int n)
    {
        loadStrings(n);
        language = n;
    }

    // Language n is the UTF-8 file /langN.txt. Each line holds an index, '=' and the string, in
    // which '|' stands for a line break.
    private static void loadStrings(int n)
    {
        strings = new String[100];

        try
        {
            InputStream in = GameUtil.class.getResourceAsStream("/lang" + n + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;

            while ((count = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, count);
            }

            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int lineStart = 0;

            while (lineStart < text.length())
            {
                int lineEnd = text.indexOf('\n', lineStart);

                if (lineEnd < 0)
                    lineEnd = text.length();

                String line = text.substring(lineStart, lineEnd);
                int equals = line.indexOf('=');

                if (equals > 0)
                {
                    strings[Integer.parseInt(line.substring(0, equals).trim())] = line
                        .substring(equals + 1).trim().replace('|', '\n');
                }

                lineStart = lineEnd + 1;
            }
        }
        catch (IOException e)
        {
        }
    }

    /////////////////// 5. Settings and high scores ///////////////////

    // Reads the settings saved by an earlier start. Without them, setup is pending and the high
    // scores are the default table.
    private static void loadSettings()
    {
        setupPending = true;
        soundEnabled = true;
        highScores = new String[][] { { "ANNA", "250" }, { "BORIS", "200" }, { "CLARA", "150" },
            { "DAVID", "100" }, { "EMMA", "50" } };

        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);

            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store
                    .getRecord(1)));
                language = in.readInt();
                soundEnabled = in.readBoolean();

                for (int i = 0; i < 5; i++)
                {
                    highScores[i][0] = in.readUTF();
                    highScores[i][1] = in.readUTF();
                }

                setupPending = false;
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // Both callers pass false, and the argument changes nothing.
    public static void saveSettings(boolean unused)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(language);
            out.writeBoolean(soundEnabled);

            for (int i = 0; i < 5; i++)
            {
                out.writeUTF(highScores[i][0]);
                out.writeUTF(highScores[i][1]);
            }

            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);

            if (store.getNumRecords() == 0)
            {
                store.addRecord(record, 0, record.length);
            }
            else
            {
                store.setRecord(1, record, 0, record.length);
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    // Puts the entry at its rank, moves the lower ones down and drops the sixth. The caller passes
    // false, and the last argument changes nothing.
    public static void addHighScore(String name, int[] score, boolean unused)
    {
        for (int rank = 0; rank < 5; rank++)
        {
            if (score[0] > Integer.parseInt(highScores[rank][1]))
            {
                for (int i = 4; i > rank; i--)
                {
                    highScores[i] = highScores[i - 1];
                }

                highScores[rank] = new String[] { name, String.valueOf(score[0]) };
                saveSettings(false);
                return;
            }
        }
    }

    /////////////////// 6. Sound ///////////////////

    // Sound id is the MIDI file /soundN.mid. The two numbers are 0 from every caller and change
    // nothing.
    public static void prepareSound(int id, int unusedA, int unusedB)
    {
        if (players[id] != null)
            return;

        try
        {
            Player player = Manager.createPlayer(GameUtil.class.getResourceAsStream("/sound" + id
                + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
            players[id] = player;
        }
        catch (Exception e)
        {
        }
    }

    public static void playSound(int id, boolean loop)
    {
        Player player = players[id];

        if (!soundEnabled || player == null || player.getState() == Player.STARTED)
            return;

        try
        {
            // -1 loops for ever.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
        catch (Exception e)
        {
        }
    }

    public static void stopSound(int id)
    {
        try
        {
            if (players[id] != null)
                players[id].stop();
        }
        catch (Exception e)
        {
        }
    }

    public static boolean isPlaying(int id)
    {
        return players[id] != null && players[id].getState() == Player.STARTED;
    }

    public static void pauseSounds()
    {
        for (int i = 0; i < players.length; i++)
        {
            stopSound(i);
        }
    }

    public static void cleanup()
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
            {
                players[i].close();
                players[i] = null;
            }
        }
    }
}

/*
 * Checks GameUtil.addHighScore against a fixed five-entry table, reading it back through table()
 * as name-score pairs joined by commas.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import common.GameUtil;

import org.junit.Test;

public class HighScoreTest
{
    private static String table()
    {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < 5; i++)
        {
            buffer.append(GameUtil.highScores[i][0]).append(' ').append(GameUtil.highScores[i][1])
                .append(i < 4 ? "," : "");
        }

        return buffer.toString();
    }

    @Test
    public void entriesGoToTheirRankAndTheSixthIsDropped() throws Exception
    {
        GameUtil.highScores = new String[][] { { "A", "50" }, { "B", "40" }, { "C", "30" },
            { "D", "20" }, { "E", "10" } };

        GameUtil.addHighScore("TOP", new int[] { 60 }, false);
        // 60 beats A's 50 at rank 0, so every entry shifts down one and E 10 falls off.
        assertEquals("TOP 60,A 50,B 40,C 30,D 20", table());

        GameUtil.addHighScore("MID", new int[] { 35 }, false);
        // 35 beats C's 30 but not B's 40, so it takes rank 3, pushing C down and dropping D 20.
        assertEquals("TOP 60,A 50,B 40,MID 35,C 30", table());

        // Equal to the fifth, or below it: not entered.
        GameUtil.addHighScore("LOW", new int[] { 30 }, false);
        GameUtil.addHighScore("LOW", new int[] { 5 }, false);
        assertEquals("TOP 60,A 50,B 40,MID 35,C 30", table());
    }
}

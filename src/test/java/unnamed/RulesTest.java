/*
 * Unit checks of small helpers used through the game. They cover the settings store, flow item
 * arguments, the countdown stopwatch, frame sequences, the lazy holder and the high-score table
 * order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameHarness
{
    @Test
    public void settingsMissingValuesAndRoundTrip() throws Exception
    {
        SettingsStore settings = SettingsStore.getInstance();
        // Missing keys read as Integer.MIN_VALUE for ints and null for strings.
        assertEquals(Integer.MIN_VALUE, settings.readInt("no such key"));
        assertNull(settings.readString("no such key"));
        settings.putInt("answer", -42);
        settings.putString("name", "Ava Ben");
        // A put stays in memory only. A fresh read of storage sees nothing until flush writes it.
        assertEquals(Integer.MIN_VALUE, savedSettings().readInt("answer"));
        settings.flush();
        assertEquals(-42, savedSettings().readInt("answer"));
        assertEquals("Ava Ben", savedSettings().readString("name"));
    }

    @Test
    public void flowItemArguments() throws Exception
    {
        // A single argument encodes to exactly its own bytes.
        assertEquals("7", new String(FlowItem.encodeArgs(new byte[][] {"7".getBytes()})));
        FlowItem item = new FlowItem(2, "MiniGame", FlowItem.encodeArgs(new byte[][] {
            "12".getBytes(), FlowItem.encodeFlag(true)}), null);
        // nextInt reads arguments in order, 12 then the flag as 1. prepare rewinds, so the next
        // read is 12 again.
        assertEquals(12, item.nextInt());
        assertEquals(1, item.nextInt());
        item.prepare();
        assertEquals(12, item.nextInt());
        assertEquals(12, item.getNumber());
        assertTrue(item.isNewGame());
        assertFalse(new FlowItem(2, "MiniGame", FlowItem.encodeArgs(new byte[][] {
            "3".getBytes(), FlowItem.encodeFlag(false)}), null).isNewGame());
        // For a ScoreAbout item, getNumber returns its single argument, 2.
        assertEquals(2, new FlowItem(2, "ScoreAbout", "2".getBytes(), null).getNumber());
    }

    @Test
    public void stopwatchCountdownStopsAtZero() throws Exception
    {
        Stopwatch timer = Stopwatch.countdown(400);
        Thread.sleep(60);
        // A new countdown holds its full 400 ms until the first pause starts it counting, so pause
        // and resume act the reverse of their names.
        assertEquals(400, timer.getElapsedMillis()); // held until pause starts the count
        timer.pause();
        Thread.sleep(60);
        long left = timer.getElapsedMillis();
        assertTrue(left < 400 && left > 0);
        timer.resume();
        Thread.sleep(60);
        assertEquals(left, timer.getElapsedMillis());
        timer.pause();
        Thread.sleep(500);
        // After 500 ms more, the 400 ms countdown stops at 0 rather than going negative.
        assertEquals(0, timer.getElapsedMillis());
    }

    @Test
    public void frameSequenceStepsAndLoops() throws Exception
    {
        // Frames 4 and 5 with durations 2 and 1, not looping. Two advances reach frame 5, a third
        // finishes the sequence, and further advances stay on the last frame.
        FrameSequence once = new FrameSequence(new byte[] {4, 5}, false, new int[] {2, 1}, null);
        once.advance();
        assertEquals(4, once.currentFrame());
        once.advance();
        assertEquals(5, once.currentFrame());
        once.advance();
        assertTrue(once.isFinished());
        once.advance();
        assertEquals(5, once.currentFrame());

        // With one tick per frame, the looping sequence wraps back to frame 4 after two advances
        // and never finishes. Its offset is 0 with a null offset table.
        FrameSequence loop = new FrameSequence(new byte[] {4, 5}, true, new int[] {1, 1}, null);
        loop.advance();
        loop.advance();
        assertEquals(4, loop.currentFrame());
        assertFalse(loop.isFinished());
        assertEquals(0, loop.currentOffset()[0]);
        // A sequence built with no frames counts as finished from the start.
        assertTrue(new FrameSequence().isFinished());
    }

    @Test
    public void lazyHolderKeepsOneHelper() throws Exception
    {
        // Two calls return the same helper object.
        LazyHolder holder = new LazyHolder();
        assertSame(holder.getHelper(), holder.getHelper());
    }

    @Test
    public void scoresKeepDescendingOrderWithEqualScoresBelow() throws Exception
    {
        // The table is kept in descending order. A score goes below the rows it ties with, so 31
        // lands at index 1 and 30 at index 3, after B and C. A score of 0 ties the last row and
        // gets -1, meaning it does not enter the table.
        MainCanvas.scores = new String[][] {{"A", "50"}, {"B", "30"}, {"C", "30"}, {"D", "10"}, {"E", "0"}};
        assertEquals(1, canvas.findScorePosition(31));
        assertEquals(3, canvas.findScorePosition(30));
        assertEquals(-1, canvas.findScorePosition(0));
        // Inserting N with 30 at index 3 pushes D down to 4 and drops E off the end.
        canvas.insertScore(new String[] {"N", "30"});
        assertEquals("N", MainCanvas.scores[3][0]);
        assertEquals("C", MainCanvas.scores[2][0]);
        assertEquals("D", MainCanvas.scores[4][0]);
        // A score of 0 is not inserted, so D stays last.
        canvas.insertScore(new String[] {"T", "0"});
        assertEquals("D", MainCanvas.scores[4][0]);
    }
}

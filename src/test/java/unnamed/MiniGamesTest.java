package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniGamesTest extends GameHarness
{
    private static long deadline;

    private static boolean playing(GameScreen2 game)
    {
        if (System.currentTimeMillis() > deadline)
        {
            throw new AssertionError("no result, state " + game.state);
        }
        return game.state == 2 || game.state == 12;
    }

    private static void fire() throws Exception
    {
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        Thread.sleep(120);
    }

    private static boolean markerInZone(GameScreen2 game, int margin) throws Exception
    {
        int centre = intField(game, "markerCenter");
        Sprite zone = (Sprite) field(game, "zoneSprite");
        return centre >= zone.x + margin && centre < zone.x + zone.width - margin;
    }

    private static GameScreen2 start(int stage) throws Exception
    {
        if (currentId().length() == 0)
        {
            toMainMenu();
        }
        GameScreen2 game = openGame(stage);
        startPlay(game);
        deadline = System.currentTimeMillis() + 40000;
        return game;
    }

    @Test
    public void sweepFiredInsideTheZoneWins() throws Exception
    {
        GameScreen2 game = start(1);
        while (playing(game))
        {
            if (game.state == 2 && markerInZone(game, intField(game, "speed")))
            {
                fire();
            }
            Thread.sleep(5);
        }
        assertEquals(1, game.getOutcome());
        assertEquals(5, intField(game, "hits"));
    }

    @Test
    public void sweepFiredOutsideTheZoneLosesTheLives() throws Exception
    {
        GameScreen2 game = start(1);
        while (playing(game))
        {
            if (game.state == 2 && !markerInZone(game, -8))
            {
                fire();
            }
            Thread.sleep(5);
        }
        assertEquals(-1, game.getOutcome());
        assertEquals(0, game.lives);
    }

    /**
     * Steps toward the lane of the lowest falling item of the kind (0 good, 1 bad).
     */
    private static void chase(GameScreen2 game, int kind) throws Exception
    {
        boolean[] active = (boolean[]) field(game, "itemActive");
        int[] lane = (int[]) field(game, "itemLane");
        int[] y = (int[]) field(game, "itemY");
        int[] kinds = (int[]) field(game, "itemKind");
        int target = -1;
        for (int i = 0; i < active.length; i++)
        {
            if (active[i] && kinds[i] == kind && y[i] < intField(game, "playerY")
                && (target < 0 || y[i] > y[target]))
            {
                target = i;
            }
        }
        int player = intField(game, "playerLane");
        if (target >= 0 && lane[target] != player)
        {
            canvas.keyPressed(lane[target] < player ? -3 : -4);
            canvas.keyReleased(-3);
        }
    }

    @Test
    public void catchingGoodItemsWins() throws Exception
    {
        GameScreen2 game = start(2);
        while (playing(game))
        {
            chase(game, 0);
            Thread.sleep(20);
        }
        assertEquals(1, game.getOutcome());
    }

    @Test
    public void catchingBadItemsLoses() throws Exception
    {
        GameScreen2 game = start(2);
        while (playing(game))
        {
            chase(game, 1);
            Thread.sleep(20);
        }
        assertEquals(-1, game.getOutcome());
        assertEquals(0, game.lives);
    }
}

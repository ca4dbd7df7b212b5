/*
 * Turns sound and vibration off in Options and checks that both are written to storage as 0. It
 * then forces both flags back on and restarts, to prove the stored values, not the static fields,
 * decide them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest extends GameHarness
{
    @Test
    public void soundAndVibrationTogglesAreKeptForTheNextStart() throws Exception
    {
        toMainMenu();
        press(-2, 2); // Options
        press(-5);
        Thread.sleep(800);
        press(-5); // sound off
        press(-2);
        press(-5); // vibration off
        press(-7);
        assertEquals(0, savedSettings().readInt("sound"));
        assertEquals(0, savedSettings().readInt("vibration"));

        // Setting both flags true before the restart makes the assertFalse checks meaningful: only
        // loading from storage can clear them.
        MainCanvas.soundEnabled = true;
        MainCanvas.vibrationEnabled = true;
        midlet.exitApp();
        restart();
        assertFalse(MainCanvas.soundEnabled);
        assertFalse(MainCanvas.vibrationEnabled);
    }
}

/*
 * Checks that SoundManager.loadSound hands out slots 0 to SND_COUNT - 1 in order, then returns -1
 * for every load once all are taken.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundManagerTest {

    @Test
    public void soundsTakeTheFreeSlotsAndNoMoreLoadOnceAllAreTaken() {
        SoundManager.getInstance();
        for (int slot = 0; slot < SoundManager.SND_COUNT; ++slot) {
            assertEquals(slot, SoundManager.loadSound("tone.ott"));
        }
        assertEquals(-1, SoundManager.loadSound("tone.ott"));
        assertEquals(-1, SoundManager.loadSound("tone.ott"));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu and its music switch. */
public class GameMenuTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Play.start();
    }

    @Test
    public void leftSoftKeyOpensTheMenuAndBackClosesIt() throws Exception {
        Play.stage(1);
        // -6 is the left soft key; mode 7 is the menu, -7 returns to mode 0.
        Play.press(-6);
        assertEquals(7, canvas.activeMode);
        Play.press(-7);
        assertEquals(0, canvas.activeMode);
    }

    /** Music switched off on the menu's first page stays off after the world map takes the player back to town. */
    @Test
    public void musicOffStaysOffAcrossTravel() throws Exception {
        Play.stage(0);
        // Forced on so the menu switch has something to turn off.
        canvas.musicOn = true;
        Play.press(-6);
        Play.press(-5);
        assertFalse(canvas.musicOn);
        Play.press(-7);
        Play.place(80);
        Play.hold(-3, new Play.Until() {
            boolean ok() {
                // The static isMusicOn is a separate flag from canvas.musicOn; travel may set it
                // while the menu switch must stay off.
                return canvas.activeSubmode == 18 && GameCanvas.isMusicOn;
            }
        });
        // At most three moves along the map to reach the entry whose level is stage 0.
        for (int i = 0; i < 3 && GameCanvas.levelOrder[canvas.mapIndex] != 0; ++i) {
            Play.press(-4);
        }
        Play.press(-5);
        Play.waitPlay();
        assertEquals(0, GameCanvas.currentStage);
        assertFalse(canvas.musicOn);
        assertFalse(canvas.musicPlaying);
    }
}

/*
 * Checks the save store and the death paths of a running game. One test writes the three
 * stage-entry records with known values, scrambles the live state and expects the menu's Continue
 * to restore them into a new Player2. Another deletes the scene record and expects Continue to
 * stay in the menu. The fall tests drop the player into a stage-1 pit at x 1080. With two lives
 * the player loses one and respawns; with one life the revival offer appears, and declining it
 * ends the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saves and Continue; deaths with and without lives left. */
public class SaveAndDeathTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Play.start();
    }

    /** HP, lives, EXP, money, level. */
    private static final int[] INDEX = { 0, 2, 5, 6, 7 };
    /**
     * Paired by position with INDEX, so property 0 gets 321, property 2 gets 3, and so on.
     */
    private static final int[] VALUE = { 321, 3, 123, 77, 4 };

    /** The stage-entry save (saveScene, savePoint, savePerson) comes back through the menu's Continue. */
    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        final Player2 saved = Play.stage(0);
        Play.paused(new Runnable() {
            public void run() {
                for (int i = 0; i < INDEX.length; ++i) {
                    saved.properties[INDEX[i]].value = (short) VALUE[i];
                }
                // Mission progress at save time: task 0 done, task 1 taken, current task 1.
                MissionManager.taskStates[0] = 1;
                MissionManager.taskStates[1] = 0;
                MissionManager.currentTask = 1;
                saved.setPosition(230, 208);
                // The scene, the point and the person are all saved from the same player before
                // anything is scrambled.
                canvas.loader.saveScene();
                canvas.loader.savePoint(saved);
                canvas.loader.savePerson(saved);
                // After saving, every checked value is changed (tasks reset, stage 1), so the
                // asserts can pass only if Continue reloads them. setState 3 then returns to the
                // menu that toMenuEntry waits for.
                MissionManager.taskStates[0] = MissionManager.taskStates[1] = -1;
                MissionManager.currentTask = 0;
                GameCanvas.currentStage = 1;
                canvas.setState((byte) 3, (byte) 3);
            }
        });
        toMenuEntry(1);
        Play.press(-5);
        Play.waitPlay();
        Player2 player = canvas.player;
        // Continue builds a new Player2, so the values checked below come from the store and not
        // from the saved object.
        assertNotSame(saved, player);
        assertEquals(0, GameCanvas.currentStage);
        assertEquals(230, player.posX);
        for (int i = 0; i < INDEX.length; ++i) {
            assertEquals("property " + INDEX[i], VALUE[i], player.properties[INDEX[i]].value);
        }
        assertEquals(1, MissionManager.taskStates[0]);
        assertEquals(0, MissionManager.taskStates[1]);
        assertEquals(1, MissionManager.currentTask);
    }

    @Test
    public void continueWithoutASaveStaysInTheMenu() throws Exception {
        Play.stage(0);
        Play.paused(new Runnable() {
            public void run() {
                canvas.setState((byte) 3, (byte) 3);
            }
        });
        // Play.stage(0) may have written a stage-entry save, so the scene record is removed before
        // Continue is tried.
        RecordStore.deleteRecordStore("saveScene");
        toMenuEntry(1);
        Play.press(-5);
        // After a fixed wait the state must still be 3, the menu.
        Thread.sleep(500);
        assertEquals(3, canvas.state);
    }

    private static void toMenuEntry(int index) throws Exception {
        GameStartTest.waitForState(3);
        // Presses -2 up to six times until the cursor reaches index; the assert fails if it never
        // gets there.
        for (int i = 0; i < 6 && canvas.menuIndex != index; ++i) {
            Play.press(-2);
        }
        assertEquals(index, canvas.menuIndex);
    }

    /** Falls into the pit of stage 1 (columns 66-68) with the given lives. */
    private static Player2 fall(final int lives) throws Exception {
        final Player2 player = Play.stage(1);
        // Property 2 holds lives, as INDEX notes.
        player.properties[2].value = (short) lives;
        Play.place(1080);
        return player;
    }

    @Test
    public void aFallWithLivesLeftCostsOneAndRespawnsAtTheSavePoint() throws Exception {
        final Player2 player = fall(2);
        // The player becomes invisible on falling, then visible again once Player2.respawning
        // clears.
        Play.waitFor("the fall", new Play.Until() {
            boolean ok() {
                return !player.visible;
            }
        });
        Play.waitFor("the respawn", new Play.Until() {
            boolean ok() {
                return player.visible && !Player2.respawning;
            }
        });
        // Two lives become one, x resets to 32, and HP (property 0) is refilled to its cap.
        assertEquals(1, player.properties[2].value);
        assertEquals(32, player.posX);
        assertEquals(player.properties[0].cap, player.properties[0].value);
        assertEquals(0, canvas.activeMode);
    }

    @Test
    public void theLastFallOffersARevivalThenBackEndsTheGame() throws Exception {
        fall(1);
        Play.waitFor("the revive offer", new Play.Until() {
            boolean ok() {
                return canvas.activeMode == 100;
            }
        });
        // levelTimer 3 on screen 6 marks the revival offer, where the skill offer uses levelTimer
        // 2.
        assertEquals(3, canvas.levelTimer);
        assertEquals(6, SmsPayScreen.screen);
        // Back declines the offer and sets activeMode 2, game over; fire then returns to the menu
        // state.
        Play.press(-7);
        assertEquals("game over", 2, canvas.activeMode);
        Play.press(-5);
        GameStartTest.waitForState(3);
    }
}

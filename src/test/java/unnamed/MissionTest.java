/*
 * Drives a started game through its first mission. Before each test the town is loaded and every
 * task state is reset to -1, with currentTask and goodsNum at 0. Tests then place the player,
 * press fire and poll the canvas until a dialog opens or closes. Progress is asserted directly on
 * MissionManager's static task arrays, and boss defeats are fed in through onEvent while the game
 * thread is paused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The quest giver in town offers the first mission; the beast's defeat ends it. */
public class MissionTest {

    /**
     * Set once per class by start; Play.start reuses one running MIDlet, so every test shares this
     * canvas.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Play.start();
    }

    /** The town with no mission taken, as a new game starts. */
    @Before
    public void town() throws Exception {
        Play.stage(0);
        // The reset runs while the game thread is paused, so no frame sees the arrays part-reset.
        Play.paused(new Runnable() {
            public void run() {
                for (int i = 0; i < MissionManager.taskStates.length; ++i) {
                    MissionManager.taskStates[i] = -1;
                }
                MissionManager.currentTask = 0;
                canvas.progress.goodsNum = 0;
            }
        });
    }

    @Test
    public void theQuestGiverOffersTaskZeroAndTheBeastsDefeatEndsIt() throws Exception {
        // At x 160, fire opens the offer dialog in activeMode 3 and moves taskStates[0] from -1 to
        // 0.
        Play.place(160);
        Play.press(-5);
        Play.waitFor("the offer", new Play.Until() {
            boolean ok() {
                return canvas.currentDialog != null && canvas.activeMode == 3;
            }
        });
        assertEquals(0, MissionManager.taskStates[0]);
        Play.press(-5);
        Play.waitFor("the dialog closes", new Play.Until() {
            boolean ok() {
                return canvas.currentDialog == null && canvas.activeMode == 0;
            }
        });
        // Type 24 is a different boss, so the task must stay at 0. Only type 23 completes it,
        // setting state 1 and advancing currentTask to 1.
        event(24);
        assertEquals("another boss does not count", 0, MissionManager.taskStates[0]);
        event(23);
        assertEquals(1, MissionManager.taskStates[0]);
        assertEquals(1, MissionManager.currentTask);
    }

    @Test
    public void fireWithNoOneNearSaysNothing() throws Exception {
        Play.place(100);
        Play.press(-5);
        // An absence cannot be polled for, so a fixed wait gives the game time to react before
        // asserting that nothing opened.
        Thread.sleep(300);
        assertNull(canvas.currentDialog);
        assertEquals(0, canvas.activeMode);
        assertEquals(-1, MissionManager.taskStates[0]);
    }

    /** What Boss.dropRewards reports when a boss of this type is defeated. */
    private static void event(final int type) throws InterruptedException {
        Play.paused(new Runnable() {
            public void run() {
                // Runs paused, so the event is handled outside any game frame.
                canvas.progress.onEvent(2, type);
            }
        });
    }

    /** Script step 7 to a y (x -1) heads the NPC for that y, wherever the player stands. */
    @Test
    public void aScriptedMoveHeadsForItsTargetY() throws Exception {
        final Npc npc = canvas.demoActors[0];
        // A one-element array lets the anonymous Runnable pass velY back out, because captured
        // locals must be final.
        final int[] velY = new int[1];
        Play.paused(new Runnable() {
            public void run() {
                // The target y is 60 above the NPC and the player is put 60 below it. A move
                // toward the player would give a positive velY, so the expected -5 shows that the
                // target y decides the direction.
                npc.frameData = new short[] { 7, -1, (short) (npc.prevY - 60) };
                canvas.player.prevY = npc.prevY + 60;
                npc.hasFinishedFrame();
                velY[0] = npc.velY;
            }
        });
        assertEquals(-5, velY[0]);
    }
}

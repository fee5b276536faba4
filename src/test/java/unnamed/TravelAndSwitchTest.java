package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exits lead to their stage; the stage-1 switch starts its lift, which carries its rider; the player and particles move. */
public class TravelAndSwitchTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Play.start();
    }

    @Test
    public void rightExitOfTheTownLeadsToStageOneAtItsLeftEdge() throws Exception {
        Play.stage(0);
        // x 880 is short of the town's right exit. Holding right until the submode leaves 9 walks
        // the player into it.
        Play.place(880);
        Play.hold(-4, new Play.Until() {
            boolean ok() {
                return canvas.activeSubmode != 9;
            }
        });
        Play.waitPlay();
        assertEquals(1, GameCanvas.currentStage);
        // Arrival is at x 32, y 208 on stage 1.
        assertEquals(32, canvas.player.posX);
        assertEquals(208, canvas.player.posY);
        // Arrival stands in an exit zone, and 600 ms without leaving shows that zone does not fire
        // on entry.
        Thread.sleep(600);
        assertEquals("arriving in an exit zone does not leave again", 1, GameCanvas.currentStage);
    }

    /** Stage 1 without its foes, the player facing the switch. */
    private static void atTheSwitch() throws Exception {
        Play.stage(1);
        Play.paused(new Runnable() {
            public void run() {
                // Foes are off so no hit or knock-back interrupts the swings.
                for (int i = 0; i < canvas.actors.length; ++i) {
                    canvas.actors[i].active = false;
                }
            }
        });
        // At x 300 the player faces the switch.
        Play.place(300);
    }

    private static void liftRisesOnTheFourthSwing() throws Exception {
        final Assets lift = canvas.mapObjects[0];
        for (int i = 0; i < 3; ++i) {
            Play.swing();
        }
        Thread.sleep(300);
        // After three swings the lift stays done at y 176.
        assertTrue("three swings leave it still", lift.done);
        assertEquals(176, lift.posY);
        Play.swing();
        Play.waitFor("the lift rises", new Play.Until() {
            boolean ok() {
                // The check is below 170 rather than an exact y, since the lift keeps moving
                // between polls.
                return !lift.done && lift.posY < 170;
            }
        });
    }

    /** The lift (mapObjects[0], still at y 176) starts on the fourth swing at the switch, not before. */
    @Test
    public void fourSwingsAtTheSwitchStartTheLift() throws Exception {
        atTheSwitch();
        liftRisesOnTheFourthSwing();
    }

    @Test
    public void theFirstSwingsAfterAStageLoadCount() throws Exception {
        atTheSwitch();
        // One swing 3 s into a first load, then a reload. The four swings after the reload must
        // all count, whatever the earlier load left behind.
        Thread.sleep(3000);
        Play.swing();
        atTheSwitch();
        liftRisesOnTheFourthSwing();
    }

    /** A swing that also hits a foe (the one patrolling at the switch) is one stage of the switch. */
    @Test
    public void aSwingThatAlsoHitsAFoeCountsOnce() throws Exception {
        Play.stage(1);
        Play.place(100);
        // The swing at x 100 is away from the switch. Only the one at x 300, which also hits the
        // foe there, reaches it, and it must add just 1 to the depth.
        Play.swing();
        Play.place(300);
        Play.swing();
        assertEquals(1, canvas.organs[0].getDepth());
    }

    /** The player standing on the lift keeps his place on it when it stops at the top and holds. */
    @Test
    public void theLiftCarriesItsRiderToTheTopWithoutDrift() throws Exception {
        atTheSwitch();
        final Assets lift = canvas.mapObjects[0];
        Play.paused(new Runnable() {
            public void run() {
                // The player is put 12 in from the lift's x, on its top. The 500 ms settle lets
                // onTop be measured at rest.
                canvas.player.setPosition(lift.posX + 12, lift.posY);
            }
        });
        Thread.sleep(500);
        final int onTop = canvas.player.posY - lift.posY;
        Play.paused(new Runnable() {
            public void run() {
                // Starts the lift directly instead of by four swings. It stops at y 79.
                canvas.triggerAuto((byte) 8, (byte) 0);
            }
        });
        Play.waitFor("the lift at the top", new Play.Until() {
            boolean ok() {
                return lift.posY == 79;
            }
        });
        // A 300 ms hold at the top lets any drift after the stop show.
        Thread.sleep(300);
        assertEquals(onTop, canvas.player.posY - lift.posY);
    }

    /** In the free-move state (action 1) left is as fast as right, up and down. */
    @Test
    public void freeMoveLeftIsAsFastAsTheOtherWays() throws Exception {
        final Player2 player = Play.stage(1);
        final int[] move = new int[2];
        // Key -3 stays held while handleKeyPress runs, so the move reads it as left.
        canvas.keyPressed(-3);
        try {
            Play.paused(new Runnable() {
                public void run() {
                    player.setState((byte) 0);
                    player.handleKeyPress(0);
                    player.handleKeyPress(0);
                    move[0] = player.animIndex;
                    move[1] = player.velX;
                }
            });
        } finally {
            canvas.keyReleased(-3);
        }
        assertEquals(1, move[0]);
        // Left velocity is -(moveSpeed + 4), the magnitude the other ways use.
        assertEquals(-GameCanvas.moveSpeed - 4, move[1]);
    }

    /** Drifting particles (mode 2), x at 2i and y at 2i+1, each move 2 left and 2 up. */
    @Test
    public void driftingParticlesEachMoveOneStep() throws Exception {
        for (int i = 0; i < DrawUtil.particlePos.length; ++i) {
            // Even slots (x) get 100 + i and odd slots (y) get 200. So slot 0 goes 100 → 98, slot
            // 2 goes 102 → 100, and every y goes 200 → 198.
            DrawUtil.particlePos[i] = (short) (i % 2 == 0 ? 100 + i : 200);
        }
        DrawUtil.frameTick = 1;
        DrawUtil.updateParticles(2);
        for (int i = 0; i < DrawUtil.particlePos.length; i += 2) {
            assertEquals(98 + i, DrawUtil.particlePos[i]);
            assertEquals(198, DrawUtil.particlePos[i + 1]);
        }
    }
}

/*
 * Boots the MIDlet in MicroEmulator's headless mode and drives its canvas by calling the key
 * handlers directly, then polling canvas and player fields while the game thread runs on its own.
 * The tests run in name order and share one canvas: a_ ends on state 3, the menu, which b_ starts
 * from. Each wait helper polls every 50 ms up to 200 times, about 10 seconds, then asserts, so a
 * timeout fails showing the expected value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Canvas;

import act_02.Twin;

/** Starts the MIDlet in MicroEmulator's headless mode and drives it with keys, job by job. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The emulator is started only if no earlier test class in this JVM has started it;
        // otherwise the running instance is reused.
        if (Twin.instance == null) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "act_02.Twin" });
        }
        // The MIDlet comes up on the emulator's own thread, so this waits up to 10 seconds for
        // both the instance and its canvas to exist.
        for (int i = 0; i < 200 && (Twin.instance == null || Twin.instance.canvas == null); ++i) {
            Thread.sleep(50);
        }
        canvas = Twin.instance.canvas;
        assertNotNull(canvas);
    }

    /** Presses and releases a key, then waits for the game to take it. */
    static void press(int keyCode) throws InterruptedException {
        // The 150 ms hold and 100 ms pause give the game thread time to see the key go down and
        // then up before the next press.
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void waitForState(int state) throws InterruptedException {
        for (int i = 0; i < 200 && canvas.state != state; ++i) {
            Thread.sleep(50);
        }
        assertEquals(state, canvas.state);
    }

    @Test
    public void a_startsThroughLogoAndSoundPromptToMenuAndAbout() throws Exception {
        if (canvas.state > 2) {
            // a job test has played in this JVM: back to the sound prompt, while the game thread stands still
            canvas.pauseGame();
            Thread.sleep(150);
            // Selection 0 on the sound prompt is the one the fire key (-5) picks below, which is
            // why music is expected on afterwards.
            canvas.menuIndex = 0;
            canvas.setState((byte) 2, (byte) 0);
            canvas.showNotify();
        }
        waitForState(2);
        press(-5);
        waitForState(3);
        assertTrue(canvas.musicOn);
        assertEquals(6, GameDataLoader.menuStrings.length);
        // Four presses of -2 move the menu selection to the entry that opens state 4; -7 then
        // leads back to the menu.
        for (int i = 0; i < 4; ++i) {
            press(-2);
        }
        press(-5);
        waitForState(4);
        press(-7);
        waitForState(3);
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is checked once more in the assertion, so the test passes if it becomes
        // true right at the last poll.
        for (int i = 0; i < 200 && !condition.call().booleanValue(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.call().booleanValue());
    }

    /** New game: the intro's script waits at each key, then leads to the town, where the player moves. */
    @Test
    public void b_newGameRunsTheIntroThenThePlayerWalksAndJumpsInTown() throws Exception {
        waitForState(3);
        while (canvas.menuIndex != 0) {
            press(-1);
        }
        press(-5);
        waitForState(18);
        assertEquals(21, GameCanvas.currentStage);
        waitFor("welcome message", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(canvas.currentDialog != null);
            }
        });
        press(-5);
        waitFor("key wait", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Player2.pendingScript != null);
            }
        });
        // A non-null pendingScript means the intro script is holding for a key, and element 1
        // holds the key code it waits for.
        Player2 player = canvas.player;
        int x = player.posX;
        Thread.sleep(500);
        assertEquals("the script holds until its key comes", x, player.posX);
        press(Canvas.KEY_NUM6);
        waitFor("walked and waits for up", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Player2.pendingScript != null && Player2.pendingScript[1] == Canvas.KEY_NUM2);
            }
        });
        assertTrue(player.posX > x);
        press(Canvas.KEY_NUM2);
        waitFor("waits for fire", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Player2.pendingScript != null && Player2.pendingScript[1] == -5);
            }
        });
        press(-5);
        waitFor("closing message", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(canvas.currentDialog != null);
            }
        });
        press(-5);
        waitFor("the town", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(GameCanvas.currentStage == 0 && canvas.activeSubmode == 9 && canvas.activeMode == 0);
            }
        });
        // The player is read again because the town stage may hold a different Player2 object than
        // the intro.
        player = canvas.player;
        Thread.sleep(800);
        x = player.posX;
        int camera = canvas.cameraX2;
        // The key is held for 2.5 seconds rather than tapped, so the walk covers more than 100
        // pixels and the camera has to follow.
        canvas.keyPressed(-4);
        Thread.sleep(2500);
        canvas.keyReleased(-4);
        assertTrue(player.posX > x + 100);
        assertTrue(canvas.cameraX2 > camera);
        Thread.sleep(500);
        int y = player.posY;
        press(-1);
        // A smaller posY shortly after the -1 press means the player has risen, that is, jumped.
        assertTrue(player.posY < y);
    }
}

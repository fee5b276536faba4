/*
 * Tests buying the special skills by SMS on stage 1. send opens the offer with key 7, pages to its
 * end, sends with the left soft key, and polls until status is no longer 3. One test checks that a
 * failed send leaves the skills locked. The other forces status 0 and the quota to stand for
 * payment, then checks that the unlock survives a reload from the store. After each test, lock
 * clears isExtraMode and typeTwoCount, saves the counts and deletes the 3win record, so the next
 * test starts locked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Special skills are bought by SMS (levelTimer 2). The stand-in's SMS connection is null,
 * so every send fails.
 */
public class SmsPayTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Play.start();
    }

    /** Skill key on stage 1 opens the offer; from its last page the left soft key sends. */
    private static SmsPayScreen send() throws Exception {
        Play.stage(1);
        Play.press(Canvas.KEY_NUM7);
        // activeMode 100 with levelTimer 2 is the skill offer, shown on screen 6.
        assertEquals(100, canvas.activeMode);
        assertEquals(2, canvas.levelTimer);
        assertEquals(6, SmsPayScreen.screen);
        // Five presses of -2 page to the offer's last page, from which -6 sends.
        for (int i = 0; i < 5; ++i) {
            Play.press(-2);
        }
        Play.press(-6);
        assertEquals("the status screen", 4, SmsPayScreen.screen);
        final SmsPayScreen pay = canvas.player.payScreen;
        Play.waitFor("the send ends", new Play.Until() {
            boolean ok() {
                return pay.status != 3;
            }
        });
        return pay;
    }

    /** Back on the status screen, then on the offer: play again. */
    private static void backToPlay() throws Exception {
        Play.press(-7);
        assertEquals(6, SmsPayScreen.screen);
        Play.press(-7);
        assertEquals(0, canvas.activeMode);
    }

    @Test
    public void aFailedSendLeavesTheSkillsLocked() throws Exception {
        // A snapshot of the count shows that a failed send adds nothing.
        int sent = SmsPayScreen.typeTwoCount;
        SmsPayScreen pay = send();
        assertTrue(pay.status != 0);
        assertEquals(sent, SmsPayScreen.typeTwoCount);
        backToPlay();
        assertFalse(GameCanvas.isExtraMode);
    }

    @Test
    public void aPaidResultUnlocksTheSkillsForGood() throws Exception {
        final SmsPayScreen pay = send();
        Play.paused(new Runnable() {
            public void run() {
                // Forces the result of a paid send: status 0 and typeTwoCount at quota, then
                // saveCounts persists them.
                pay.status = 0;
                SmsPayScreen.typeTwoCount = SmsPayScreen.quota;
                pay.saveCounts();
            }
        });
        backToPlay();
        assertTrue(GameCanvas.isExtraMode);
        Play.press(Canvas.KEY_NUM7);
        // Once the skills are unlocked, key 7 opens no offer and play stays in activeMode 0.
        assertEquals("no offer once paid", 0, canvas.activeMode);
        // Clears the flag and the count in memory, then reloads from the store. loadUnlockState
        // must return true and set isExtraMode again, and loadCounts must restore the quota.
        GameCanvas.isExtraMode = false;
        SmsPayScreen.typeTwoCount = 0;
        assertTrue(SmsPayScreen.loadUnlockState());
        assertTrue(GameCanvas.isExtraMode);
        pay.loadCounts();
        assertEquals(SmsPayScreen.quota, SmsPayScreen.typeTwoCount);
    }

    @After
    public void lock() throws Exception {
        GameCanvas.isExtraMode = false;
        SmsPayScreen.typeTwoCount = 0;
        // Saves the zeroed count so the next test reads a locked store.
        canvas.payScreen.saveCounts();
        // The 3win record is deleted too; if it does not exist, the exception is swallowed.
        try {
            RecordStore.deleteRecordStore("3win");
        } catch (Exception e) {
            // never unlocked
        }
    }
}

/*
 * Opens the town slot machine by placing the player at x 864 and pressing fire, then checks how
 * plays spend tickets and what they pay. Each test snapshots every property value before playing
 * and compares afterwards. Exactly one property may change, and the gain must be either 30 on
 * property 6 or a match for a row of SmallGame.reelPayouts. With no tickets, fire only sets the
 * private ticketUsedUp flag, which is read through reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The slot machine in town (the NPC of attackKind 14 at x 864) plays for tickets (property 16). */
public class SlotGameTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Play.start();
    }

    /** At the machine with this many tickets, fire opens it. */
    private static Player2 open(final int tickets) throws Exception {
        final Player2 player = Play.stage(0);
        Play.paused(new Runnable() {
            public void run() {
                player.properties[16].value = (short) tickets;
                // Resetting the play count here keeps each test independent of earlier plays.
                SmallGame.smallGameUsed = 0;
            }
        });
        Play.place(864);
        Play.press(-5);
        // activeMode 14 is the machine's screen, and back must bring it to 0.
        assertEquals(14, canvas.activeMode);
        return player;
    }

    private static int[] values(Player2 player) {
        // Copies the values into a plain array so that snapshots can be compared with
        // Arrays.equals.
        int[] values = new int[player.properties.length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = player.properties[i].value;
        }
        return values;
    }

    private static void back() throws InterruptedException {
        Play.press(-7);
        assertEquals(0, canvas.activeMode);
    }

    /** A ticket is two plays; a play pays its row of reelPayouts on three of a kind, else 30 money. */
    @Test
    public void aTicketPlaysAndThePlayPays() throws Exception {
        final Player2 player = open(1);
        final int[] before = values(player);
        // The first fire starts a play, counted as one play with ticketsBig at 1. Three more
        // presses carry it to the payout, which is detected as any change in the snapshot.
        Play.press(-5);
        assertEquals(1, SmallGame.smallGameUsed);
        assertEquals(1, SmallGame.ticketsBig);
        for (int i = 0; i < 3; ++i) {
            Play.press(-5);
        }
        Play.waitFor("the payout", new Play.Until() {
            boolean ok() {
                return !java.util.Arrays.equals(before, values(player));
            }
        });
        // A short settle time before the final snapshot is taken.
        Thread.sleep(300);
        int[] after = values(player);
        int changed = -1;
        for (int i = 0; i < after.length; ++i) {
            if (after[i] != before[i]) {
                // Fails if a second property also differs, so exactly one property pays.
                assertEquals("one property pays", -1, changed);
                changed = i;
            }
        }
        // For example, property 6 rising by 30 is the no-match payout. Otherwise the changed index
        // and the gain must equal columns 0 and 1 of some reelPayouts row.
        int gain = after[changed] - before[changed];
        boolean paid = changed == 6 && gain == 30;
        for (int w = 0; w < SmallGame.reelPayouts.length; ++w) {
            paid |= SmallGame.reelPayouts[w][0] == changed && SmallGame.reelPayouts[w][1] == gain;
        }
        assertTrue("property " + changed + " +" + gain, paid);
        back();
    }

    @Test
    public void withoutTicketsFireSaysSoAndChangesNothing() throws Exception {
        Player2 player = open(0);
        int[] before = values(player);
        Play.press(-5);
        // ticketUsedUp is private, so it is read by reflection from the canvas's SmallGame
        // instance.
        java.lang.reflect.Field usedUp = SmallGame.class.getDeclaredField("ticketUsedUp");
        usedUp.setAccessible(true);
        assertTrue(usedUp.getBoolean(canvas.smallGame));
        Thread.sleep(500);
        assertEquals(0, SmallGame.smallGameUsed);
        // Neither the play count nor any property has changed.
        assertTrue(java.util.Arrays.equals(before, values(player)));
        back();
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Kills drop EXP; EXP makes levels. */
public class CombatTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Play.start();
    }

    /** The first guard of stage 1 (type 7, 40 HP) falls to the player's swings, drops EXP orbs that fly into him. */
    @Test
    public void killingAGuardDropsExpForThePlayer() throws Exception {
        final Player2 player = Play.stage(1);
        final Actor guard = canvas.actors[0];
        final int exp = player.properties[5].value;
        // Up to 12 swings from 30 px left of the guard; animIndex 14 marks the dead guard, so the
        // loop stops at the kill.
        for (int i = 0; i < 12 && guard.animIndex != 14; ++i) {
            Play.place(guard.posX - 30);
            Play.swing();
        }
        assertEquals("the guard dies", 14, guard.animIndex);
        boolean drop = false;
        for (int i = 0; i < canvas.goods.length; ++i) {
            // Any active goods of subtype 2 counts as the EXP drop, wherever it lies in the array.
            drop |= canvas.goods[i].active && canvas.goods[i].subtype == 2;
        }
        assertTrue("an EXP drop", drop);
        Play.waitFor("EXP collected", new Play.Until() {
            boolean ok() {
                return player.properties[5].value > exp;
            }
        });
        Play.waitFor("the dead guard leaves", new Play.Until() {
            boolean ok() {
                return !guard.active;
            }
        });
    }

    /** An EXP orb (20 EXP, property 19) taking EXP to 500 * level * 2 raises the level by one. */
    @Test
    public void expReachingTheMarkRaisesTheLevelOnce() throws Exception {
        final Player2 player = Play.stage(0);
        // 980 + 20 = 1000, which is the mark 500 * 1 * 2 for level 1, so the level becomes 2.
        assertEquals(1000, orb(980, 80));
        assertEquals(2, player.properties[7].value);
        assertFalse(GameCanvas.isPaid);
        // 1000 + 20 = 1020 is under the level 2 mark 500 * 2 * 2 = 2000, so the level stays 2.
        assertEquals(1020, orb(1000, 80));
        assertEquals("EXP is not spent: the next mark is 2000", 2, player.properties[7].value);
    }

    /** An EXP drop that falls on the player gives the orb's EXP too (not the +10 of the lying EXP goods). */
    @Test
    public void aDropOnThePlayerGivesTheOrbsExp() throws Exception {
        Play.stage(0);
        // With dy 20 the orb starts on the player, and the gain must still be the orb's 20.
        assertEquals(20, orb(0, 20));
    }

    /** Sets EXP, drops one EXP orb dy above the player (as a kill does); the EXP once it is collected. */
    private static int orb(final int exp, final int dy) throws Exception {
        Play.paused(new Runnable() {
            public void run() {
                // The property value is a short, so the int is narrowed; tests keep EXP small
                // enough to fit.
                canvas.player.properties[5].value = (short) exp;
                canvas.spawnItem(canvas.player.posX, canvas.player.posY - dy, 2);
            }
        });
        Play.waitFor("orb collected", new Play.Until() {
            boolean ok() {
                return canvas.player.properties[5].value != exp;
            }
        });
        // Waits past the first change so any later gain from the same pickup shows in the returned
        // value.
        Thread.sleep(200);
        return canvas.player.properties[5].value;
    }

    /** Weapon 1 goods (as a stage lays them) picked up three times in a row stack up to what a byte holds. */
    @Test
    public void theSameWeaponThreeTimesKeepsItsAmmo() throws Exception {
        Play.stage(0);
        Play.paused(new Runnable() {
            public void run() {
                // Starts from empty so three pickups must climb to the cap.
                Player2.ammo[0] = 0;
            }
        });
        for (int i = 0; i < 3; ++i) {
            // Each round waits for ammo to change, so each of the three pickups has to alter it.
            final int ammo = Player2.ammo[0];
            Play.paused(new Runnable() {
                public void run() {
                    for (int k = 0; k < canvas.goods.length; ++k) {
                        // Takes the first free goods slot; with none free nothing is laid and the
                        // wait fails.
                        if (!canvas.goods[k].active) {
                            canvas.goods[k].init(canvas.player.posX, canvas.player.posY - 8, 4, 2);
                            break;
                        }
                    }
                }
            });
            Play.waitFor("weapon goods taken", new Play.Until() {
                boolean ok() {
                    return Player2.ammo[0] != ammo;
                }
            });
        }
        assertEquals(0, Player2.weaponKind);
        // 127 is Byte.MAX_VALUE, the most ammo can hold.
        assertEquals(127, Player2.ammo[0]);
    }

    /** A cost larger than the MP left is not taken: MP stays, never below 0. */
    @Test
    public void aCostAboveTheMpLeftLeavesIt() throws Exception {
        final Player2 player = Play.stage(0);
        // A one-slot array lets the anonymous Runnable hand the result back.
        final int[] mp = new int[1];
        Play.paused(new Runnable() {
            public void run() {
                player.properties[1].value = 3;
                // 5 is more than the 3 MP left, so nothing is taken and 3 comes back.
                mp[0] = player.changeProperty(1, -5);
            }
        });
        assertEquals(3, mp[0]);
        assertEquals(3, player.properties[1].value);
    }
}

package unnamed;

import static org.junit.Assert.assertTrue;

/** Shared by the job tests: the one MIDlet, stage jumps, keys and polling waits. */
final class Play {

    /** A condition polled until it holds. */
    abstract static class Until {
        abstract boolean ok() throws Exception;
    }

    static GameCanvas canvas;

    /** Starts the MIDlet if no class has, and passes the logo and the sound prompt. */
    static GameCanvas start() throws Exception {
        GameStartTest.startMidlet();
        canvas = GameStartTest.canvas;
        waitFor("past the logo", new Until() {
            boolean ok() {
                return canvas.state != 0;
            }
        });
        // State 2 is the sound prompt. Fire answers it and the menu (state 3) follows. Other
        // states skip the prompt.
        if (canvas.state == 2) {
            press(-5);
            GameStartTest.waitForState(3);
        }
        return canvas;
    }

    /** Runs the change while the game thread stands still, as when the phone hides the MIDlet. */
    static void paused(Runnable change) throws InterruptedException {
        canvas.pauseGame();
        // This gives the game thread time to stop before the change. Without it, the change can
        // race a frame in progress.
        Thread.sleep(150);
        try {
            change.run();
        } finally {
            // Resuming in finally means a failing change never leaves the game paused for later
            // tests.
            canvas.showNotify();
        }
    }

    /** Loads stage n for a fresh player (as a new game makes one) and waits for play. */
    static Player2 stage(final int n) throws Exception {
        paused(new Runnable() {
            public void run() {
                GameCanvas.currentStage = (byte) n;
                canvas.setMode((byte) 0, (byte) 0);
                // Dropping player and pet makes the stage load build fresh ones, as a new game
                // does.
                canvas.player = null;
                canvas.pet = null;
            }
        });
        waitPlay();
        // Lets the first frames of the stage run before the caller acts.
        Thread.sleep(200);
        return canvas.player;
    }

    static void waitPlay() throws Exception {
        waitFor("play", new Until() {
            boolean ok() {
                // All four must hold at once. Phase 0 also rules out an open dialog.
                return canvas.state == 18 && canvas.activeSubmode == 9 && canvas.player != null && canvas.activeMode == 0;
            }
        });
    }

    /** Puts the player on the floor at x, facing right, as a stage entry does. */
    static void place(final int x) throws InterruptedException {
        paused(new Runnable() {
            public void run() {
                canvas.player.setPosition(x, 208);
                canvas.player.setFacing((byte) 0, (byte) 1);
            }
        });
    }

    static void press(int keyCode) throws InterruptedException {
        GameStartTest.press(keyCode);
    }

    /** Holds a key until the condition holds. */
    static void hold(int keyCode, Until until) throws Exception {
        canvas.keyPressed(keyCode);
        try {
            waitFor("while holding " + keyCode, until);
        } finally {
            // Released in finally, so a timeout never leaves the key held into the next test.
            canvas.keyReleased(keyCode);
        }
    }

    /** One attack with fire; waits until it is over. */
    static void swing() throws Exception {
        press(-5);
        waitFor("swing over", new Until() {
            boolean ok() {
                // Animation frames 8 to 10 are the swing, and leaving that range means it ended.
                return canvas.player.animIndex < 8 || canvas.player.animIndex > 10;
            }
        });
    }

    static void waitFor(String what, Until until) throws Exception {
        // At most 300 polls, 50 ms apart, which is about 15 s.
        for (int i = 0; i < 300 && !until.ok(); ++i) {
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a condition that turns true during the last sleep
        // still passes. A failure reports state, submode, phase and stage.
        assertTrue(what + " (state " + canvas.state + "/" + canvas.activeSubmode + ", phase " + canvas.activeMode
                + ", stage " + GameCanvas.currentStage + ")", until.ok());
    }
}

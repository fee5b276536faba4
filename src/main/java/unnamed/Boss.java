/*
 * Runs a scripted boss or guard. stateMode 1 steps through GameDataLoader.stageScripts in
 * advanceStage, and stateMode 2 steps through sequenceTables or a custom script in
 * advanceSequence; onFrameEnd enters both. Each tick, update runs updateRoll or updateFrames for
 * end-of-animation transitions and per-frame spawns. updateAll then moves the boss, takes damage,
 * resolves walls and floors, runs the AI for the current opcode, advances the frame and checks for
 * falling off the map. hurt lowers property 0 and switches to action 14, which in stateMode 1 ends
 * in onDefeated and dropRewards, and the static spawnCounter, introDone, lastFrame and choice are
 * shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Boss extends Actor {

    /**
     * Player X captured by stage opcodes 55, 56 and 57; updateDodge measures distance from it and
     * updateSwipe picks a lane from it.
     */
    private int aimX;
    /**
     * Starts as the spawn Y taken in loadStats; opcodes 55 and 56 overwrite it with the player's
     * Y, and state 13 and updateChase compare posY against it.
     */
    private int baseY;
    /**
     * actionId and frameIndex saved before the contact sequence 2 starts; when sequence 2 runs
     * out, advanceSequence restores them and resumes at the saved entry.
     */
    private int savedState;
    private int savedFrame;
    /**
     * Damage number shown above the boss, where 0 hides it; hurt sets it and advanceFrame clears
     * it once flashCountdown runs out.
     */
    private int displayedDamage;

    /**
     * Horizontal and vertical speeds from the last move opcode; setMoveForState uses speedA
     * through applyFacing and speedB as it is for states 1, 2, 3, 7, 8, 9 and 19.
     */
    private short speedA;
    private short speedB;
    /**
     * Destination from the stage entry: an X for move opcodes and a Y for opcodes 3, 8 and 26.
     * Opcode 57 sets it to 0 so that updateSwipe's stop check waits until a lane is chosen.
     */
    private short targetPos;
    /**
     * Per-tick velY increase in state 7 and the rank given to setRank for the arc; opcode 7
     * replaces the default 3.
     */
    private short speedStep = 3;
    /**
     * Fifth value of opcode 7. For type 25, 0 makes landings near Y 288 bounce, and any other
     * value ends the entry on the first landing.
     */
    private short mode;

    /**
     * Ticks left for the damage number; hurt resets it to 5, and drawFlash lifts the number 4 px
     * for each tick it counts down.
     */
    private byte flashCountdown = 5;
    /**
     * Set to 20 by a bullet hit, counted down in advanceFrame, and left at -1 once it reaches 0.
     */
    private byte cooldown = -1;
    /**
     * Index passed to the type-1 constructor. It selects the starting facing, drop lanes,
     * spread-shot values, reward row, and the fixed damage of 70 for variant 6.
     */
    private byte variant;
    /**
     * Row in DrawUtil.statTable and GameDataLoader.byteGridA, read from column 4 of the spawn
     * data; most per-type branches test it.
     */
    public byte typeId;
    /**
     * Direction flag for opcode 26: 0 drives the boss up to targetPos and 1 drives it down to it.
     */
    private byte subState;

    /**
     * X stops for updateSwipe; lanes 0 and 2 are the targets and also the bounds that end the run.
     */
    private short[] laneX = {50, 175, 290};

    /**
     * From statTable column 3. It limits player contacts before hitCounter triggers sequence 2,
     * and loops of action 38 before the boss returns to state 0.
     */
    private byte maxHits;
    /**
     * Shared by updateChase contacts and updateFrames loops of action 38; setMoveForCmd(38) resets
     * it.
     */
    private byte hitCounter;
    /**
     * 1 after the constructor and 2 after placeAt; updateChase picks sequence 3 or 6 in phase 1
     * and sequence 5 otherwise.
     */
    private byte phase;

    /**
     * Script to jump to when some stage scripts end or steerToPlayer runs; it comes from column 6
     * of the boss data.
     */
    public byte nextAction;
    /**
     * Set by command opcode 111; checkMoveEnd finishes an opcode 111 entry only while this is
     * true.
     */
    public boolean ready;

    /**
     * statTable column 5, used as the horizontal speed for commands 1 and 36 (plus 5 for type 0).
     */
    private byte attackRange;

    /**
     * X ranges for updateSwipe: [0, 96) picks lane 0, [96, 255) skips the attack, and [255, 352]
     * picks lane 2.
     */
    private short[] boundsBuf = {0, 96, 255, 352};

    /**
     * Set when a contact sequence or the last loop of action 38 on script 2 ends; while true,
     * updateChase reacts to distance and loss of contact.
     */
    private boolean chasing = false;

    /**
     * Static. Type 21's hit animation sets it, and after that updateAI returns early for every
     * stateMode 2 boss.
     */
    public static boolean introDone = false;

    /**
     * Horizontal bounds applied by clampX in stateMode 2; -1 turns a side off.
     */
    public int minX;
    public int maxX;

    /**
     * statTable column 6; the number of items dropped by command 14.
     */
    public byte burstCount;
    /**
     * From column 3 of the spawn data; selects the row of sequenceTables and of DrawUtil.hitBoxes.
     */
    public byte sequenceId;

    /**
     * Index into offsets for type 24's volley; it is reset when action 15 ends.
     */
    public byte dropIndex = 0;
    /**
     * Vertical shifts applied before each of type 24's five shots: 0, then -30 four times, which
     * is -120 in total.
     */
    public byte[] offsets = {0, -30, -30, -30, -30};

    /**
     * Script read by advanceSequence while actionId is 3: a guard script, or attackFrames after
     * placeAt.
     */
    private short[][] customFrames = null;

    /**
     * Read by advanceSequence as entry 0 = state 36 and entry 1 = opcode 100, a wait of 10 ticks.
     */
    private static final short[][] attackFrames = {
            {0x24},
            {0x64, 0xA},
    };

    /**
     * Static count of stateMode 1 bosses. The constructor increments it, onDefeated decrements it,
     * and dropRewards ends the level once it is 0 or less.
     */
    public static byte spawnCounter = 0;
    /**
     * updateDodge uses waitingDone to make its choice once per wait and attackDone to allow one
     * repositioning move; updateRoll also sets attackDone and clears waitingDone for type 26.
     */
    public boolean waitingDone = false;
    public boolean attackDone = false;

    /**
     * Pairs of (frameNo, X offset) for the barrage. updateBarrage reads the entry at i*2 as
     * the trigger frame and the entry at i*2+1 as the offset, which gives five pairs.
     */
    public static final byte[] effectTable = new byte[]{4, 0x3C, 0xA, 0x28, 0x10, 0x14, 22, 0, 25, -30};

    /**
     * Four X positions for the warning effects at the end of actions 10 and 11; each effect is
     * drawn 11 px left of its entry, at Y 266.
     */
    public static final short[] spawnXs = new short[]{306, 226, 146, 76};

    /**
     * Static, so every boss shares it. It holds the frameTimer at which the last action 10 or 11
     * looped, and -1 means none has looped yet.
     */
    public static short lastFrame = -1;
    /**
     * Static result of updateBarrage's coin flip: 0 leads to action 10 and then state 1, and 1
     * leads to action 11 and then state 9.
     */
    public static short choice = 0;

    /**
     * Landings counted by type 25 in mode 0; the entry ends once the count exceeds 1.
     */
    public byte bounceCount;

    /**
     * hitBox keeps a copy of the last rectangle spawnHitboxes built; render reuses srcRectBuf as
     * the source rectangle for each part.
     */
    public int[] hitBox = new int[4];
    public short[] srcRectBuf = new short[4];

    /**
     * Leaves canMove false, so update does nothing until placeAt runs loadStats, which sets
     * canMove.
     */
    public Boss() {
        canMove = false;
    }

    /**
     * Returns the position of the current stage in GameCanvas.levelOrder, or -1 if it is not
     * listed.
     */
    public final int getLevelIndex() {
        for (int i = 0; i < GameCanvas.levelOrder.length; i++) {
            if (GameCanvas.levelOrder[i] == GameCanvas.currentStage) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Spawns from a data row. Type 1 reads bossData or altBossData and becomes stateMode 1; type 2
     * reads guardData plus a guard script and becomes stateMode 2. loadStats sets typeId before
     * setState indexes byteGridA with it, and frameIndex -1 makes onFrameEnd read entry 0 of the
     * chosen script.
     */
    public Boss(int type, int index, int table) {
        // Step marker printed by the catch, to show how far set-up got before an exception.
        int debug = 0;
        try {
            short[] data = null;
            stateMode = (byte) type;
            switch (type) {
                case 1:
                    variant = (byte) index;
                    data = table == 0 ? GameDataLoader.bossData[index] : GameDataLoader.altBossData[index];
                    // If the stage is listed in levelOrder and its task state is 1, the script in
                    // column 7 is used; otherwise the one in column 3.
                    if (getLevelIndex() != -1) {
                        if (SpriteObject.game.progress.getTaskState(getLevelIndex()) == 1) {
                            actionId = data[7];
                        } else {
                            actionId = data[3];
                        }
                    } else {
                        actionId = data[3];
                    }
                    nextAction = (byte) data[6];
                    facing = variant == 0 ? 0 : 1;
                    // Counts this boss so dropRewards can tell when the last one falls.
                    spawnCounter++;
                    break;
                case 2:
                    debug = 1;
                    data = table == 0 ? GameDataLoader.guardData[index] : GameDataLoader.guardData[index];
                    debug = 2;
                    customFrames = table == 0 ? GameDataLoader.guardScripts[index] : GameDataLoader.guardScripts[index];
                    debug = 3;
                    // Action 3 makes advanceSequence read customFrames instead of sequenceTables.
                    actionId = 3;
                    // Columns 5 and 6 are the clamp bounds used by clampX.
                    minX = data[5];
                    maxX = data[6];
                    break;
                default:
                    break;
            }
            targetX = posX = data[0];
            targetY = posY = data[1];
            debug = 4;
            loadStats(data);
            debug = 5;
            phase = 1;
            ready = true;
            setState((byte) 0);
            // With frameIndex at -1, onFrameEnd's increment lands on entry 0, so the first script
            // entry takes effect immediately.
            frameIndex = -1;
            onFrameEnd();
        } catch (Exception e) {
            System.out.println("boss init error = " + e + " type = " + type + " debug = " + debug + "index = " + index);
        }
    }

    /**
     * Rebuilds every property slot and fills it from a spawn row. Column 2 is both value and cap
     * of property 0, column 3 is the sequenceId and column 4 the typeId, and the rest comes from
     * the typeId's row of statTable.
     */
    private void loadStats(short[] stats) {
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new BoundedValue();
        }

        // baseY is taken here, after the caller has set posY.
        baseY = posY;

        properties[0].value = stats[2];
        properties[0].cap = stats[2];
        sequenceId = (byte) stats[3];

        typeId = (byte) stats[4];
        properties[3].value = readStat(0);
        properties[4].value = readStat(1);
        kind = readStat(2);
        maxHits = (byte) readStat(3);
        tableIndex = (byte) readStat(4);
        attackRange = (byte) readStat(5);
        burstCount = (byte) readStat(6);

        // Setting canMove lets update run; this wakes a boss built with the no-argument
        // constructor.
        isPaused = false;
        canMove = true;
    }

    /**
     * Reads a column (0 to 6) of the statTable row for typeId, so typeId must be set first, as
     * loadStats does.
     */
    private short readStat(int column) {
        return DrawUtil.statTable[typeId][column];
    }

    /**
     * Reuses this boss as a stateMode 2 attacker from row index of frames. frame[0] picks the
     * placement: 1 puts it 5 + 5 × index px left of cameraX2, and 2 puts it 5 + 10 × index px past
     * the right edge of a 320 px view. 3 uses frame[1] as X at cameraY2, and any other value is a
     * literal X with frame[1] as Y. Index 2 with code 2 gives cameraX2 + 345.
     */
    public final void placeAt(short[][] frames, int index) {
        short[] frame = frames[index];
        switch (frame[0]) {
            case 1:
                posX = SpriteObject.game.cameraX2 - 5 - index * 5;
                posY = frame[1];
                break;
            case 2:
                posX = SpriteObject.game.cameraX2 + 320 + 5 + index * 10;
                posY = frame[1];
                break;
            case 3:
                posX = frame[1];
                posY = SpriteObject.game.cameraY2;
                break;
            default:
                posX = frame[0];
                posY = frame[1];
                break;
        }

        // advanceSequence reads attackFrames only while actionId is 3; this boss starts on
        // sequence 5.
        customFrames = attackFrames;
        actionId = 5;
        minX = frame[6];
        maxX = frame[7];

        // loadStats runs after placement so that baseY records the placed Y.
        loadStats(frame);

        phase = 2;
        stateMode = 2;
        frameIndex = -1;
        displayedDamage = 0;
        onFrameEnd();
        // This runs after the first entry is read, so the boss starts in state 0 whatever that
        // entry set.
        setState((byte) 0);
    }

    /**
     * Computes the same placement as placeAt, but only spawns an effect there for game modes 17 to
     * 19, with Y offsets 32, 20 and 0; mode 17 also calls fillArea. Only posX and posY change on
     * the boss.
     */
    public final void drawPlacedAt(short[][] frames, int index) {
        short[] frame = frames[index];
        switch (frame[0]) {
            case 1:
                posX = SpriteObject.game.cameraX2 - 5 - index * 5;
                posY = frame[1];
                break;
            case 2:
                posX = SpriteObject.game.cameraX2 + 320 + 5 + index * 10;
                posY = frame[1];
                break;
            case 3:
                posX = frame[1];
                posY = SpriteObject.game.cameraY2;
                break;
            default:
                posX = frame[0];
                posY = frame[1];
                break;
        }
        switch (GameCanvas.gameMode) {
            case 17:
                SpriteObject.game.fillArea(1, 1, DrawUtil.offsetTables[1].length - 1, DrawUtil.stepTables[1].length - 1);
                Effect.spawnEffect(posX, posY + 32, 1, 13, 0, 0, 0, 17);
                return;
            case 18:
                Effect.spawnEffect(posX, posY + 20, 1, 13, 1, 0, 0, 18);
                return;
            case 19:
                Effect.spawnEffect(posX, posY, 1, 13, 2, 0, 0, 19);
                break;
            default:
                break;
        }
    }

    /**
     * Sets velocities for the new state according to stateMode, then passes the state and the
     * typeId's row of byteGridA to changeFrame, so typeId must already be loaded.
     */
    public final void setState(byte state) {
        switch (stateMode) {
            case 1:
                setMoveForState(state);
                break;
            case 2:
                setMoveForCmd(state);
                break;
            default:
                break;
        }

        changeFrame(state, GameDataLoader.byteGridA[typeId]);

    }

    /**
     * stateMode 1 velocities. Move states take speedA and speedB from the last move opcode, states
     * 4 and 18 start a fall at velY 2, and any state not listed stops the boss.
     */
    private void setMoveForState(int state) {
        switch (state) {
            case 1:
            case 9:
                // Type 24 keeps its current velocities in states 1 and 9.
                if (typeId != 24) {
                    velX = applyFacing(speedA);
                    velY = speedB;
                    return;
                }
                break;
            case 2:
            case 3:
            case 7:
            case 8:
            case 19:
                velX = applyFacing(speedA);
                velY = speedB;
                return;
            case 4:
            case 18:
                velX = 0;
                velY = 2;
                return;
            // State 13 differs by type. Type 26 stops horizontally but keeps velY, and type 22
            // moves at 5 except in variants 0, 4, 6 and 13. Other types move at 3 and head toward
            // baseY, with velY -1 while posY is greater than baseY and 4 otherwise.
            case 13:
                switch (typeId) {
                    case 26:
                        velX = 0;
                        return;
                    case 22:
                        if (variant != 4 && variant != 0 && variant != 6 && variant != 13) {
                            velX = applyFacing(5);
                        } else {
                            velX = 0;
                        }
                        return;
                    default:
                        velX = applyFacing(3);
                        if (posY > baseY) {
                            velY = -1;
                            return;
                        }
                        velY = 4;
                        return;
                }
            default:
                velY = 0;
                velX = 0;
        }
    }

    /**
     * stateMode 2 velocities per command; unlisted commands stop the boss.
     */
    private void setMoveForCmd(int cmd) {
        switch (cmd) {
            case 0:
                velX = 0;
                velY = 0;
                return;
            case 3:
                velX = 0;
                velY = 1;
                return;
            case 1:
                velX = applyFacing(attackRange);
                velY = 0;
                return;
            case 11:
                // Unless activeMode is 16, turns when its facing matches the player's facing.
                if (SpriteObject.game.activeMode != 16 && facing == SpriteObject.game.player.facing) {
                    if (facing == 1) {
                        setFacing((byte) 0, (byte) 0);
                    } else {
                        setFacing((byte) 0, (byte) 1);
                    }
                }
                velX = 0;
                return;
            case 36:
                if (typeId == 0) {
                    // Type 0 runs 5 faster than attackRange; type 20 stands still.
                    velX = applyFacing(attackRange + 5);
                } else if (typeId == 20) {
                    velX = 0;
                    velY = 0;
                } else {
                    velX = applyFacing(attackRange);
                }
                velY = 0;
                return;
            case 4:
                setRank(3);
                velX = applyFacing(3);
                // The vertical speed comes from computeArc over the fall height with 60 as the arc
                // argument. animIndex is pinned to 4 directly after setState.
                velY = (short) computeArc(getRank(), 60);
                animIndex = 4;
                return;
            case 38:
                hitCounter = 0;
                velY = 0;
                velX = 0;
                return;
            // Freezes the boss and drops burstCount items, stepping left and down. Item i lands at
            // posX - i × flg and posY + i × num with fresh random steps; the first four are type 2
            // and later ones a random dropTypes entry. For i = 2, flg 15 and num 20, the item
            // lands at posX - 30, posY + 40.
            case 14:
                velY = 0;
                velX = 0;
                canMove = false;
                int flg = 0;
                int num = 0;
                for (int i = 0; i < burstCount; i++) {
                    flg = DrawUtil.randomRange(10, 20);
                    num = DrawUtil.randomRange(10, 30);
                    byte type;
                    if (i > 3) {
                        type = DrawUtil.dropTypes[DrawUtil.randomBelow(3)];
                    } else {
                        type = 2;
                    }
                    SpriteObject.game.spawnItem(posX - i * flg, posY + i * num, type);
                }
                return;
            case 37:
                if (typeId != 20) {
                    // Negates the facing-adjusted speed, so the boss moves against applyFacing(4);
                    // type 20 keeps its velocities.
                    velX = -applyFacing(4);
                    velY = 0;
                    return;
                }
                break;
            default:
                velY = 0;
                velX = 0;
        }
    }

    /**
     * False in actions 14 and 24 for stateMode 1, in 14, 22 and 9 for stateMode 2, and in every
     * action for other modes.
     */
    public final boolean isActive() {
        switch (stateMode) {
            case 1:
                if (animIndex != 14 && animIndex != 24) {
                    return true;
                }
                return false;
            case 2:
                if (animIndex != 14 && animIndex != 22 && animIndex != 9) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * True only for a type 3 boss that is frozen.
     */
    public final boolean isDormant() {
        if (typeId != 3 || canMove) {
            return false;
        }
        return true;
    }

    /**
     * Reaction to a player hit. In stateMode 2 the boss turns when its facing matches the
     * player's, and a boss on script 3 switches to sequence 1. Type 19 ignores the hit in actions
     * 15, 26, 12, 57 and 2. Otherwise an effect spawns up to 5 px off around 30 px below posY,
     * flagged 1 when the player is to the right, and hurt applies the player's stat for its action
     * with stance 1.
     */
    public final void onDamaged(int v) {
        final int state = getFacingBit(0);
        switch (stateMode) {
            case 2:
                if (SpriteObject.game.activeMode != 16 && state == SpriteObject.game.player.facing) {
                    if (state == 1) {
                        setFacing((byte) 0, (byte) 0);
                    } else {
                        setFacing((byte) 0, (byte) 1);
                    }
                }
                if (actionId == 3) {
                    goToSequence(1);
                }
                break;
            default:
                break;
        }
        if (typeId == 19 && (animIndex == 15 || animIndex == 26 || animIndex == 12 || animIndex == 57 || animIndex == 2)) {
            return;
        }
        int posX2 = DrawUtil.randomInclusive(-5, 5);
        int posY2 = DrawUtil.randomInclusive(-5, 5);
        Effect.spawnEffect(posX + posX2, posY + 30 + posY2, 1, 15, 2, 0, SpriteObject.game.player.posX - posX > 0 ? 1 : 0, 12);
        hurt(SpriteObject.game.player.getMaxStat(SpriteObject.game.player.animIndex), 1);
    }

    private void updateAI() {
        if (stateMode == 2) {
            // Busy or finished actions return before any animation or AI; in stateMode 2,
            // introDone also stops everything here.
            if (animIndex == 22 || animIndex == 11 || animIndex == 3 || animIndex == 14 || introDone) {
                return;
            }
        } else if (stateMode == 1) {
            if (animIndex == 17 || animIndex == 14 || animIndex == 24 || animIndex == 14) {
                return;
            }
        }
        // updateAnimation runs before the activeMode 19 check, so phase timers keep advancing
        // even while AI decisions are suspended.
        updateAnimation();
        if (SpriteObject.game.activeMode == 19) {
            return;
        }
        switch (stateMode) {
            case 1:
                // frameData is the current stage entry. Opcodes 50 to 57 are driven tick by tick
                // here, and advanceStage restarts frameTimer at 1 for them.
                switch (frameData[0]) {
                    case 55:
                        // Opcode 55: on tick 2 the player's position is captured and the boss
                        // enters state 13, whose velY heads toward the captured Y. On other ticks
                        // the entry ends once posY is within 25 px of baseY.
                        switch (frameTimer) {
                            case 2:
                                aimX = SpriteObject.game.player.posX;
                                baseY = SpriteObject.game.player.posY;
                                faceTarget(aimX);
                                setState((byte) 13);
                                return;
                            default:
                                if (Math.abs(posY - baseY) > 25) {
                                    return;
                                }
                                onFrameEnd();
                                return;
                        }
                    case 50:
                        updateBarrage();
                        return;
                    case 56:
                        updateDodge();
                        return;
                    case 51:
                        // Opcode 51 turns toward the player and moves straight on to the next
                        // entry.
                        faceTarget(SpriteObject.game.player.posX);
                        onFrameEnd();
                        return;
                    case 53:
                        // Opcode 53: on tick 2 a boss right of X 125 enters state 15, otherwise
                        // the entry is skipped; on other ticks it ends once frameTimer passes
                        // frameDelay (60).
                        switch (frameTimer) {
                            case 2:
                                if (posX > 125) {
                                    setState((byte) 15);
                                    return;
                                }
                                onFrameEnd();
                                return;
                            default:
                                if (frameTimer <= frameDelay) {
                                    return;
                                }
                                onFrameEnd();
                                return;
                        }
                    case 54:
                        // Opcode 54: state 16 on tick 2; the entry ends once frameTimer passes
                        // frameDelay (60).
                        switch (frameTimer) {
                            case 2:
                                setState((byte) 16);
                                return;
                            default:
                                if (frameTimer <= frameDelay) {
                                    return;
                                }
                                onFrameEnd();
                                return;
                        }
                    case 57:
                        updateSwipe();
                        return;
                    default:
                        return;
                }
            case 2:
                updateChase();
                return;
            default:
                return;
        }
    }

    /**
     * stateMode 2 AI, keyed by the script number actionId. Contact with the player saves actionId
     * and frameIndex and starts sequence 2, which advanceSequence later unwinds back to the saved
     * entry.
     */
    private void updateChase() {
        switch (actionId) {
            case 5:
                // Turns only when the player is 30 px or more away, so facing holds steady while
                // they overlap.
                if (Math.abs(posX - SpriteObject.game.player.posX) >= 30) {
                    faceTarget(SpriteObject.game.player.posX);
                }
                if (getHitBox() == null || !SpriteObject.intersects(getHitBox(), SpriteObject.game.player.getAnchor(true)) || !SpriteObject.game.player.visible) {
                    return;
                }
                // Post-increment: with maxHits 2 the checks see 0, 1 and 2, so the third contact
                // starts sequence 2 and the first two only reset to state 0.
                if (hitCounter++ >= maxHits) {
                    hitCounter = 0;
                    faceTarget(SpriteObject.game.player.posX);
                    chasing = false;
                    savedState = actionId;
                    savedFrame = frameIndex;
                    goToSequence(2);
                    return;
                }
                setState((byte) 0);
                return;
            case 1:
            case 3:
                // Script 1 faces the player and switches to sequence 3 (phase 1) or 5 when 100 px
                // or more away. The checks below still run in the same tick after a sequence
                // change.
                if (actionId == 1) {
                    faceTarget(SpriteObject.game.player.posX);
                    if (Math.abs(posX - SpriteObject.game.player.posX) >= 100) {
                        if (phase == 1) {
                            goToSequence(3);
                        } else {
                            System.out.println(" find_way_demo to Free_demo ");
                            goToSequence(5);
                        }
                    }
                }
                // When posY is greater than baseY, the boss switches to sequence 5.
                if (posY > baseY) {
                    goToSequence(5);
                }
                // Once chasing, closing within 10 px switches to sequence 6 in phase 1, or to 5
                // otherwise.
                if (chasing && Math.abs(SpriteObject.game.player.posX - posX) <= 10) {
                    if (phase == 1) {
                        goToSequence(6);
                    } else {
                        goToSequence(5);
                    }
                }
                if (getHitBox() != null && SpriteObject.intersects(getHitBox(), SpriteObject.game.player.getAnchor(true)) && SpriteObject.game.player.visible) {
                    faceTarget(SpriteObject.game.player.posX);
                    chasing = false;
                    savedState = actionId;
                    savedFrame = frameIndex;
                    goToSequence(2);
                    return;
                }
                return;
            case 2:
                // Type 18 within 50 px in phase 1 starts sequence 6, then falls through to the
                // shared check.
                switch (typeId) {
                    case 18:
                        if (Math.abs(SpriteObject.game.player.posX - posX) <= 50 && phase == 1) {
                            goToSequence(6);
                        }
                    default:
                        // A chasing boss out of contact returns to sequence 3 (phase 1) or 5;
                        // without a hit box there is no check.
                        if (getHitBox() == null || !chasing || SpriteObject.intersects(getHitBox(), SpriteObject.game.player.getAnchor(true))) {
                            return;
                        }
                        if (phase == 1) {
                            goToSequence(3);
                            return;
                        } else {
                            goToSequence(5);
                            return;
                        }
                }
        }
    }

    /**
     * Opcode 57: on tick 10 the player's X is captured, and on tick 20 a lane is chosen from
     * boundsBuf and the boss runs toward it in state 2 at speed 10. For aimX 300 the target is
     * lane 290, faced from any posX at or left of 290. An aimX in [96, 255) skips the attack.
     */
    private void updateSwipe() {
        switch (frameTimer) {
            default:
                break;
            case 10:
                aimX = SpriteObject.game.player.posX;
                break;
            case 20:
                if (aimX < 0 || aimX >= boundsBuf[1]) {
                    if (aimX >= boundsBuf[1] && aimX < boundsBuf[2]) {
                        onFrameEnd();
                        return;
                    } else if (aimX >= boundsBuf[2] && aimX <= boundsBuf[3]) {
                        targetPos = laneX[2];
                        speedA = 0xA;
                        speedB = 0;
                    }
                } else {
                    targetPos = laneX[0];
                    speedA = 0xA;
                    speedB = 0;
                }
                faceTarget(targetPos);
                setState((byte) 2);
                break;
        }

        // targetPos stays 0 until a lane is chosen, which keeps this check off. The run ends in
        // state 0 at or beyond X 50 or 290 and moves to the next entry.
        if (targetPos != 0) {
            if (posX <= laneX[0] || posX >= laneX[2]) {
                setState((byte) 0);
                onFrameEnd();
            }
        }
    }

    /**
     * Opcode 56: on tick 2, baseY, targetPos and aimX take the player's position. Later ticks
     * either make one repositioning move (attackDone) when more than 25 px off baseY vertically or
     * more than 180 px from aimX, or one choice per wait (waitingDone). That choice is a state 1
     * run at speed 5 within 60 px, state 15 within 180 px, or state 0 farther away.
     */
    private void updateDodge() {
        switch (frameTimer) {
            default:
                if (Math.abs(posY - baseY) > 25 && !attackDone) {
                    if (posX < 60) {
                        velX = 5;
                    } else if (posX > 400) {
                        velX = -5;
                    } else {
                        velX = applyFacing(5);
                        velY = 0;
                    }

                    setState((byte) 2);

                    attackDone = true;
                    break;
                }

                if (Math.abs(posX - aimX) > 180 && !attackDone) {
                    faceTarget(SpriteObject.game.player.posX);
                    velX = applyFacing(5);
                    setState((byte) 2);
                    attackDone = true;
                    break;
                }

                if (!waitingDone) {
                    // attackDone is cleared here so that the next wait can reposition again.
                    attackDone = false;
                    setState((byte) 0);
                    velX = 0;
                    if (Math.abs(posX - aimX) < 60) {
                        faceTarget(SpriteObject.game.player.posX);
                        speedA = 5;
                        velX = applyFacing(5);
                        setState((byte) 1);
                    } else if (Math.abs(posX - aimX) < 180) {
                        faceTarget(SpriteObject.game.player.posX);
                        setState((byte) 15);
                    }
                    waitingDone = true;
                }
                break;
            case 2:
                targetPos = (short) (baseY = SpriteObject.game.player.posY);
                aimX = SpriteObject.game.player.posX;
                break;
        }

        // The wait ends once frameTimer passes frameDelay (30), and waitingDone is cleared for the
        // next entry.
        if (frameTimer > frameDelay) {
            onFrameEnd();
            waitingDone = false;
        }

    }

    /**
     * Opcode 50. Tick 2 flips choice and starts action 10 or 11, updateRoll stores frameTimer in
     * lastFrame when that action loops, and the next tick starts state 1 or 9. During actions 1
     * and 9, each effectTable pair fires when frameNo matches its trigger: action 9 spawns a
     * ground effect and action 1 a shot from cameraY2, offset from posX by the pair's X.
     */
    private void updateBarrage() {
        if (frameTimer == 2) {
            choice = (byte) DrawUtil.randomBelow(2);
            switch (choice) {
                default:
                    return;
                case 0:
                    setState((byte) 10);
                    return;
                case 1:
                    setState((byte) 11);
                    return;
            }
        }

        if (frameTimer == lastFrame + 1) {
            velX = applyFacing(10);
            switch (choice) {
                default:
                    return;
                case 0:
                    setState((byte) 1);
                    return;
                case 1:
                    setState((byte) 9);
                    return;
            }
        }

        try {
            // For frameNo 10 the pair's X is 40, so action 9 facing 0 spawns at this.posX -
            // applyFacing(40), and facing 1 adds 20 px.
            if (animIndex == 9 || animIndex == 1) {
                // This local posX shadows the field inside the block; the boss position is read as
                // this.posX.
                int posX;
                for (int i = 0; i < effectTable.length >> 1; i++) {
                    if (frameNo == effectTable[i << 1]) {
                        // The frameNo 25 pair uses its raw offset -30, plus 28 when facing 1:
                        // facing 1 spawns at this.posX + 2, facing 0 at this.posX + 30.
                        if (frameNo == 25) {
                            if (facing == 1) {
                                posX = effectTable[(i << 1) + 1] + 28;
                            } else {
                                posX = effectTable[(i << 1) + 1];
                            }
                            if (animIndex == 9) {
                                Effect.spawnEffect(this.posX - posX, posY, 1, 20, 0, 0, 0, 24);
                            } else {
                                Enemy.spawnAtAngle(30, 18, 34, this.posX - posX, SpriteObject.game.cameraY2, 1, 14, SpriteObject.game.enemyBullets, 3, 0);
                            }
                        } else if (animIndex == 9) {
                            if (facing == 0) {
                                Effect.spawnEffect(this.posX - applyFacing(effectTable[(i << 1) + 1]), posY, 1, 20, 0, 0, 0, 24);
                            } else {
                                Effect.spawnEffect(this.posX - applyFacing(effectTable[(i << 1) + 1]) + 20, posY, 1, 20, 0, 0, 0, 24);
                            }
                        } else {
                            if (facing == 0) {
                                Enemy.spawnAtAngle(30, 18, 34, this.posX - applyFacing(effectTable[(i << 1) + 1]), SpriteObject.game.cameraY2, 1, 14, SpriteObject.game.enemyBullets, 3, 0);
                            } else {
                                Enemy.spawnAtAngle(30, 18, 34, this.posX - applyFacing(effectTable[(i << 1) + 1]), SpriteObject.game.cameraY2, 1, 14, SpriteObject.game.enemyBullets, 3, 0);
                            }
                        }
                    }
                }
            }

            // After the run starts, reaching X 75 while facing 0 or X 290 while facing 1 clamps
            // posX there and moves to the next entry; posX 70 facing 0 becomes 75.
            if (lastFrame == -1 || frameTimer <= lastFrame + 1) {
                return;
            }
            if (posX < 75 && facing == 0) {
                posX = 75;
                onFrameEnd();
            }

            if (posX < 290 || facing != 1) {
                return;
            }
            posX = 290;
            onFrameEnd();
            return;
        } catch (Exception e) {
            System.out.println("    823 er  = " + e);
        }
    }


    /**
     * Faces 1 when targetValue is at or above posX, and 0 when it is below.
     */
    private void faceTarget(int targetValue) {
        if (posX <= targetValue) {
            setFacing((byte) 0, (byte) 1);
        } else {
            setFacing((byte) 0, (byte) 0);
        }
    }

    /**
     * A frozen boss skips all of this, including the frame advance. Otherwise the animation pass
     * for the stateMode runs before movement and AI.
     */
    public final void update() {
        int debug = 0;
        try {
            if (!canMove) {
                return;
            }

            switch (stateMode) {
                case 1:
                    updateRoll();
                    break;
                case 2:
                    updateFrames();
                    break;
                default:
                    break;
            }

            updateAll();
        } catch (Exception e) {
            System.out.println("update error  enemey =  " + e + "  debug =" + debug + " actionState = " + animIndex + " frameCounter = " + frameNo + " t.stat " + (frames.length - 1));
        }
    }

    /**
     * Command-mode animation. When the frame counter passes the last frame it wraps to 0 and
     * applies end-of-animation transitions, and after that frame is read for the (possibly
     * reset) counter.
     */
    private void updateFrames() {
        int limit = frames.length - 1;
        if (frameNo > limit) {
            // Actions 8, 11 and 13 return to state 0 when they loop.
            frameNo = 0;
            switch (animIndex) {
                case 8:
                case 11:
                case 13:
                    setState((byte) 0);
                    break;

                // Action 38 loops until hitCounter passes maxHits. Every loop restarts sequence 1,
                // and the final loop first returns to state 0 and, on script 2, sets chasing.
                case 38:
                    if (hitCounter++ >= maxHits) {
                        setState((byte) 0);
                        if (actionId == 2) {
                            chasing = true;
                        }
                    }
                    goToSequence(1);
                    break;
                default:
                    break;
            }
        }
        frame = frames[frameNo];
        switch (animIndex) {
            case 8:
                updateSpecialB();
                break;
            case 13:
                spawnHitFx();
                break;
            case 9:
                // On the second-to-last frame of action 9 the boss freezes and spawns an effect 20
                // px below. With canMove false, no later frame is reached.
                if (frameNo == limit - 1) {
                    canMove = false;
                    Effect.spawnEffect(posX, posY + 20, 1, 12, 8, 0, 0, 26);
                }
                break;
            default:
                break;
        }
        // Attack checks run here as well as in updateAll.
        applyQuake();
    }

    /**
     * For type 1 in action 8, the boss falls at 8 px per frame until stepToEdge(1) succeeds. Type
     * 12 fills an area on frame 6.
     */
    private void updateSpecialB() {
        switch (typeId) {
            case 1:
                if (!stepToEdge(1)) {
                    velX = 0;
                    velY = 8;
                    return;
                }
                velX = 0;
                velY = 0;
                break;
            case 12:
                if (frameNo == 6) {
                    SpriteObject.game.fillArea(-1, 5, -1, DrawUtil.stepTables[5].length - 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fires one projectile on one specific (frame, frameNo) pair for each type, so
     * each hit animation shoots once. Type 21 also sets the shared introDone flag, which suspends
     * updateAI for every guard.
     */
    private void spawnHitFx() {
        switch (typeId) {
            case 9:
                if (frame == 12 && frameNo == 7) {
                    Enemy.spawnMoving(0, applyFacing(10), 0, 28, posX + applyFacing(37), posY - 17, 1, 6, SpriteObject.game.enemyBullets, 2);
                    return;
                }
                break;
            case 18:
                if (frame == 11 && frameNo == 5) {
                    Enemy.spawnMoving(0, applyFacing(10), 0, 8, posX + applyFacing(37), posY - 17, 1, 5, SpriteObject.game.enemyBullets, 2);
                    return;
                }
                break;
            case 6:
                if (frame == 9 && frameNo == 12) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 28, posX + applyFacing(43), posY - 12, 1, 3, SpriteObject.game.enemyBullets, 0);
                    return;
                }
                break;
            case 2:
                if (frame == 7 && frameNo == 3) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 28, posX + applyFacing(21), posY - 5, 1, 2, SpriteObject.game.enemyBullets, 0);
                    return;
                }
                break;
            case 14:
                if (frame == 24 && frameNo == 9) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 28, posX + applyFacing(15), posY, 1, 1, SpriteObject.game.enemyBullets, 0);
                    return;
                }
                break;
            case 21:
                if (frame == 13 && frameNo == 6) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 28, posX + applyFacing(37), posY - 24, 1, 4, SpriteObject.game.enemyBullets, 5);
                    introDone = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * stateMode 1 animation pass: transitions when an action loops, then per-frame spawns for the
     * current action.
     */
    private void updateRoll() {
        int limit = frames.length - 1;
        if (frameNo > limit) {
            frameNo = 0;
            switch (animIndex) {
                default:
                    break;
                case 1:
                case 9:
                    // On stage 21, actions 1 and 9 loop without advancing the script.
                    if (GameCanvas.currentStage == 21) {
                        // Returning here also skips setting frame and the per-frame spawns below
                        // for that tick.
                        return;
                    }
                    // On other stages, types 22 and 25 move to the next entry, types 24 and 26
                    // keep looping, and all other types also set attackDone before advancing.
                    switch (typeId) {
                        default:
                            attackDone = true;
                            onFrameEnd();
                            break;
                        case 26:
                            break;
                        case 25:
                        case 22:
                            onFrameEnd();
                            break;
                        case 24:
                            break;
                    }
                    break;
                case 6:
                    setState((byte) 0);
                    break;
                // Stored for updateBarrage, which starts the run on the next tick.
                case 10:
                case 11:
                    lastFrame = frameTimer;
                    break;
                case 14:
                    onDefeated();
                    break;
                case 16:
                    onFrameEnd();
                    break;
                case 13:
                    if (typeId == 22) {
                        onFrameEnd();
                    }

                    break;
                case 17:
                    setState((byte) 0);
                    break;
                // Action 24 ends in action 14 if property 0 is at or below 0, otherwise in state
                // 0.
                case 24:
                    if (properties[0].value <= 0) {
                        setState((byte) 14);
                    } else {
                        setState((byte) 0);
                    }
                    break;
                // When action 15 ends, type 23 returns to state 0 and advances, and type 26 clears
                // waitingDone and advances. Type 24 resets dropIndex for the next volley and falls
                // in state 4, and other types just advance.
                case 15:
                    switch (typeId) {
                        case 23:
                            setState((byte) 0);
                            onFrameEnd();
                            break;
                        case 26:
                            waitingDone = false;
                            onFrameEnd();
                            break;
                        case 24:
                            dropIndex = 0;
                            setState((byte) 4);
                            break;
                        default:
                            onFrameEnd();
                            break;
                    }

                    break;
            }
        }

        frame = frames[frameNo];
        switch (animIndex) {
            case 10:
            case 11:
                try {
                    // Fires once, on the frame five from the end (frameNo 15 with 20 frames); each
                    // of the four effects is 11 px left of its spawnXs entry, at Y 266.
                    if (frameNo == frames.length - 5) {
                        for (int x = 0; x < spawnXs.length; x++) {
                            Effect.spawnEffect(spawnXs[x] - 11, 266, 7, 20, 2, 0, 0, 23);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("     1045 er = " + e);
                }
                return;
            case 14:
                // The second frame of action 14 sets blinkEnabled, except on stage 21; onDefeated
                // clears it.
                if (frameNo == 1 && GameCanvas.currentStage != 21) {
                    SpriteObject.game.blinkEnabled = true;
                    return;
                }
                return;
            case 1:
            case 9:
                spawnGroundStrike();
                return;
            case 15:
                spawnAttackEffects();
                return;
            case 16:
                spawnSpreadShots();
                return;
            case 6:
                switch (typeId) {
                    case 19:
                        if (frameNo == 22) {
                            SpriteObject.game.fillArea(-1, 4, -1, DrawUtil.stepTables[4].length - 1);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            // Type 19 in action 26 keeps steering toward targetPos: subState 0 sets velY -10 while
            // posY exceeds it, and subState 1 sets velY 10 while posY is below it. checkScriptEnd
            // stops the motion.
            case 26:
                if (typeId != 19) {
                    return;
                }
                switch (subState) {
                    case 0:
                        if (posY <= targetPos) {
                            return;
                        }
                        velY = -10;
                        velX = 0;
                        return;
                    case 1:
                        if (posY >= targetPos) {
                            return;
                        }
                        velY = 10;
                        velX = 0;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Runs when action 14 loops in stateMode 1. The static spawnCounter drops by one, and for
     * several types an organ is revealed and progress ticks, with each pet spawn guarded by a
     * flagBytes entry so it happens once. Every path stops the boss, deactivates it and calls
     * dropRewards.
     */
    private void onDefeated() {
        SpriteObject.game.flags = true;
        SpriteObject.game.blinkEnabled = false;
        spawnCounter--;
        switch (typeId) {
            case 19:
                if (GameCanvas.flagBytes[1] == 0) {
                    SpriteObject.game.pet.spawn(posX, posY - 60, 21, 13, 1, 37);
                    GameCanvas.isNetwork = true;
                    GameCanvas.flagBytes[1] = 1;
                }
                if (SpriteObject.game.progress.getCurrentTask() != 16) {
                    SpriteObject.game.progress.goodsNum++;
                    SpriteObject.game.progress.tick();
                    SpriteObject.game.organs[2].setVisible(true);
                }
                // Task 16 instead moves the game to phase 1.
                if (SpriteObject.game.progress.getCurrentTask() == 16) {
                    SpriteObject.game.setPhase((byte) 1);
                }
                break;
            case 20:
            case 23:
            case 24:
            case 25:
                SpriteObject.game.organs[0].setVisible(true);
                SpriteObject.game.progress.goodsNum++;
                SpriteObject.game.progress.tick();
                break;
            case 22:
                switch (GameCanvas.currentStage) {
                    case 12:
                        if (SpriteObject.game.progress.getCurrentTask() == 8 && GameCanvas.flagBytes[3] == 0) {
                            SpriteObject.game.pet.spawn(posX, posY - 60, 21, 15, 1, 37);
                            GameCanvas.isNetwork = true;
                            GameCanvas.flagBytes[3] = 1;
                        }
                        SpriteObject.game.organs[0].setVisible(true);
                        SpriteObject.game.progress.goodsNum++;
                        SpriteObject.game.progress.tick();
                        canMove = false;
                        active = false;
                        dropRewards();
                        return;
                    case 22:
                        SpriteObject.game.organs[0].setVisible(true);
                        SpriteObject.game.progress.goodsNum++;
                        SpriteObject.game.progress.tick();
                        canMove = false;
                        active = false;
                        dropRewards();
                        return;
                    case 25:
                        if (GameCanvas.flagBytes[2] == 0) {
                            SpriteObject.game.pet.spawn(posX, posY - 60, 21, 14, 1, 37);
                            GameCanvas.isNetwork = true;
                            GameCanvas.flagBytes[2] = 1;
                        }
                        SpriteObject.game.organs[0].setVisible(true);
                        SpriteObject.game.waveFoes[0].visible = true;
                        canMove = false;
                        active = false;
                        dropRewards();
                        return;
                    default:
                        canMove = false;
                        active = false;
                        dropRewards();
                        return;
                }
            default:
                break;
        }
        canMove = false;
        active = false;
        dropRewards();
    }

    /**
     * Per-frame shots of action 15. Each type fires on fixed frameNo values, some only while a
     * specific frame is drawn: type 22 every 10 frames from 11 to 51, and type 23 every 9 from 28
     * to 64.
     */
    private void spawnAttackEffects() {
        switch (typeId) {
            case 19:
                if (frameNo == 22 && frame == 23) {
                    Effect.spawnEffect(posX, posY - 10, 1, 12, 10, 0, 0, 31);
                }
                break;
            case 22:
                if (frameNo == 11) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 50, posX + applyFacing(60), posY - 8, 1, 13, SpriteObject.game.enemyBullets, 0);
                }
                if (frameNo == 21) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 50, posX + applyFacing(60), posY - 8, 1, 13, SpriteObject.game.enemyBullets, 0);
                }
                if (frameNo == 31) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 50, posX + applyFacing(60), posY - 8, 1, 13, SpriteObject.game.enemyBullets, 0);
                }
                if (frameNo == 41) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 50, posX + applyFacing(60), posY - 8, 1, 13, SpriteObject.game.enemyBullets, 0);
                }
                if (frameNo == 51) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 50, posX + applyFacing(60), posY - 8, 1, 13, SpriteObject.game.enemyBullets, 0);
                    return;
                }
                break;
            case 23:
                if (frame == 12 && frameNo == 28 || frame == 12 && frameNo == 37 || frame == 12 && frameNo == 46 || frame == 12 && frameNo == 55 || frame == 12 && frameNo == 64) {
                    Enemy.spawnMoving(0, applyFacing(10), 20, 24, posX + applyFacing(21), posY - 23, 1, 13, SpriteObject.game.enemyBullets, 0);
                    return;
                }
                break;
            case 24:
                // Type 24 moves before each shot by the offsets entry: 0, then -30, so over five
                // shots at frameNo 18 to 42 it rises 120 px. dropIndex advances per shot and is
                // reset when action 15 ends.
                if (frame == 44 && frameNo == 18 || frame == 44 && frameNo == 24 || frame == 44 && frameNo == 30 || frame == 44 && frameNo == 36 || frame == 44 && frameNo == 42) {
                    posY += offsets[dropIndex];
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 15, posX + applyFacing(45), posY - 28, 1, 10, SpriteObject.game.enemyBullets, 0);
                    dropIndex++;
                    return;
                }
                break;
            case 25:
                // Type 25 fires three shots, each faster (10, 18, 26) and 17 px higher than the
                // last.
                if (frame == 11 && frameNo == 5) {
                    Enemy.spawnMoving(0, applyFacing(10), 0, 16, posX + applyFacing(37), posY - 17, 1, 5, SpriteObject.game.enemyBullets, 2);
                }
                if (frame == 11 && frameNo == 16) {
                    Enemy.spawnMoving(0, applyFacing(18), 0, 16, posX + applyFacing(37), posY - 34, 1, 5, SpriteObject.game.enemyBullets, 2);
                }
                if (frame == 11 && frameNo == 27) {
                    Enemy.spawnMoving(0, applyFacing(26), 0, 10, posX + applyFacing(37), posY - 51, 1, 5, SpriteObject.game.enemyBullets, 2);
                    return;
                }
                break;
            case 26:
                if (frame == 9 && frameNo == 12) {
                    Enemy.spawnMoving(0, applyFacing(10), applyFacing(6), 20, posX + applyFacing(43), posY - 12, 1, 3, SpriteObject.game.enemyBullets, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame attacks of actions 1 and 9. Types 22 and 25 show warning effects first and drop
     * shots a few frames later at the same X from cameraY2; type 23 drives its own velX by frame.
     */
    private void spawnGroundStrike() {
        switch (typeId) {
            case 22: {
                short[] lanes = null;
                int groundY = 0;
                short[] nearLanes = {112, 160, 208, 320, 272, 224};
                short[] farLanes = {64, 112, 160, 304, 256, 208};
                short[] endLanes = {2762, 2812, 2862, 2762, 2812, 2862};
                int spread = 0;
                // Variants 2, 4, 8 and 13 use nearLanes at ground 352 with spread 50, and 0 and 6
                // use farLanes at 288 with spread 70. Variants 7 and 11 use endLanes and farLanes
                // with spread 70 and ground 0.
                if (variant != 4 && variant != 2 && variant != 8 && variant != 13) {
                    if (variant != 6 && variant != 0) {
                        if (variant == 7) {
                            spread = 70;
                            lanes = endLanes;
                        } else if (variant == 11) {
                            spread = 70;
                            lanes = farLanes;
                        }
                    } else {
                        lanes = farLanes;
                        groundY = 288;
                        spread = 70;
                    }
                } else {
                    lanes = nearLanes;
                    groundY = 352;
                    spread = 50;
                }
                // 前半为朝左的落点，后半为朝右的落点
                if (frameNo == 23) {
                    // For variant 4 facing 1, lanes 320, 272 and 224 give warnings at X 309, 261
                    // and 213, Y 330.
                    for (int i = 0; i < lanes.length / 2; i++) {
                        if (facing == 0) {
                            Effect.spawnEffect(lanes[i] - 11, groundY - 22, 7, 20, 2, 0, 0, 23);
                        } else {
                            Effect.spawnEffect(lanes[i + 3] - 11, groundY - 22, 7, 20, 2, 0, 0, 23);
                        }
                    }
                    return;
                }
                // Three frames after the warnings, one shot drops per lane with the variant's
                // spread, and then fillArea runs.
                if (frameNo == 26) {
                    for (int i = 0; i < lanes.length / 2; i++) {
                        if (facing == 0) {
                            Enemy.spawnSafe(30, 18, spread, lanes[i], SpriteObject.game.cameraY2, 1, 14, SpriteObject.game.enemyBullets, 3);
                        } else {
                            Enemy.spawnSafe(30, 18, spread, lanes[i + 3], SpriteObject.game.cameraY2, 1, 14, SpriteObject.game.enemyBullets, 3);
                        }
                    }
                    SpriteObject.game.fillArea(1, 1, DrawUtil.offsetTables[1].length - 1, DrawUtil.stepTables[1].length - 1);
                }
                break;
            }
            // Type 23 stops at frameNo 1 of frame 3 and runs at 10 from frameNo 20 of frame 4. At
            // frameNo 44 it reverses at -10 with a 10 px step and calls fillArea, and at 68 it
            // stops after another fillArea.
            case 23:
                try {
                    if (frame == 3 && frameNo == 1) {
                        velX = 0;
                        return;
                    }
                    if (frame == 4 && frameNo == 20) {
                        velX = 10;
                        return;
                    }
                    if (frame == 4 && frameNo == 44) {
                        SpriteObject.game.fillArea(-1, 0, -1, 7);
                        velX = -10;
                        posX -= 10;
                        return;
                    }
                    if (frame != 4 || frameNo != 68) {
                        break;
                    }
                    SpriteObject.game.fillArea(-1, 0, -1, 7);
                    velX = 0;
                    return;
                } catch (Exception e) {
                    System.out.println("    1273  er = " + e);
                    return;
                }
            case 25: {
                short[] lanes = {80, 176, 256};
                // Type 25 shows warnings at frameNo 8 at X 69, 165 and 245, and drops shots at the
                // lane X values on frameNo 12.
                if (frameNo == 8) {
                    for (int i = 0; i < lanes.length; i++) {
                        Effect.spawnEffect(lanes[i] - 11, 266, 7, 20, 2, 0, 0, 23);
                    }
                    return;
                }
                if (frameNo == 12) {
                    for (int i = 0; i < lanes.length; i++) {
                        Enemy.spawnSafe(30, 18, 45, lanes[i], SpriteObject.game.cameraY2, 1, 14, SpriteObject.game.enemyBullets, 3);
                    }
                    SpriteObject.game.fillArea(1, 1, DrawUtil.offsetTables[1].length - 1, DrawUtil.stepTables[1].length - 1);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private void spawnSpreadShots() {
        switch (typeId) {
            case 22:
                if (frame == 40 && frameNo == 11) {
                    // Type 22 fires five shots whose first argument steps by 2 from 30 (variant 0)
                    // or 20. The third argument is 30 for variants 4 and 8, 45 for 1, 60 for 13
                    // and 0 otherwise, so variant 1 gives 20, 22, 24, 26, 28 with 45. All start 55
                    // px ahead and 13 px above posY.
                    int y = variant == 0 ? 30 : 20;

                    int rg = 0;
                    if (variant == 4 || variant == 8) {
                        rg = 30;
                    } else if (variant == 1) {
                        rg = 45;
                    } else if (variant == 13) {
                        rg = 60;
                    }

                    Enemy.spawnSafe(0 + y, 10, rg, posX + applyFacing(55), posY - 23 + 10, 1, 12, SpriteObject.game.enemyBullets, 3);
                    Enemy.spawnSafe(2 + y, 10, rg, posX + applyFacing(55), posY - 23 + 10, 1, 12, SpriteObject.game.enemyBullets, 3);
                    Enemy.spawnSafe(4 + y, 10, rg, posX + applyFacing(55), posY - 23 + 10, 1, 12, SpriteObject.game.enemyBullets, 3);
                    Enemy.spawnSafe(6 + y, 10, rg, posX + applyFacing(55), posY - 23 + 10, 1, 12, SpriteObject.game.enemyBullets, 3);
                    Enemy.spawnSafe(8 + y, 10, rg, posX + applyFacing(55), posY - 23 + 10, 1, 12, SpriteObject.game.enemyBullets, 3);
                    return;
                }
                break;
            case 24:
                // Type 24 fires one shot every 10 frames from frameNo 16 to 56 while frame 33 is
                // drawn.
                if (frame == 33 && frameNo == 16) {
                    Enemy.spawnMoving(0, -1, 12, 20, posX + applyFacing(45), posY - 28, 1, 15, SpriteObject.game.enemyBullets, 6);
                }
                if (frame == 33 && frameNo == 26) {
                    Enemy.spawnMoving(0, -1, 12, 20, posX + applyFacing(45), posY - 28, 1, 15, SpriteObject.game.enemyBullets, 6);
                }
                if (frame == 33 && frameNo == 36) {
                    Enemy.spawnMoving(0, -1, 12, 20, posX + applyFacing(45), posY - 28, 1, 15, SpriteObject.game.enemyBullets, 6);
                }
                if (frame == 33 && frameNo == 46) {
                    Enemy.spawnMoving(0, -1, 12, 20, posX + applyFacing(45), posY - 28, 1, 15, SpriteObject.game.enemyBullets, 6);
                }
                if (frame == 33 && frameNo == 56) {
                    Enemy.spawnMoving(0, -1, 12, 20, posX + applyFacing(45), posY - 28, 1, 15, SpriteObject.game.enemyBullets, 6);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spawns rewards from DrawUtil.rewardTables, read as triplets of (dx, dy, item type) with dy
     * raised by 20. A variant past the end of the table picks one of 7 rows at random, and
     * Stage 21 always uses row 0. Once no bosses remain, the progress event is reported and
     * the level is exited.
     */
    private void dropRewards() {
        int randomRange;
        // The row is variant - 1, so variant 3 uses row 2; an item entry (10, 0, t) lands at posX
        // + 10, posY - 20.
        if (variant - 1 >= DrawUtil.rewardTables.length) {
            randomRange = DrawUtil.randomBelow(7);
        } else {
            randomRange = variant - 1;
        }
        if (GameCanvas.currentStage == 21) {
            randomRange = 0;
        }
        for (int i = 0; i < DrawUtil.rewardTables[randomRange].length / 3; i++) {
            SpriteObject.game.spawnItem(posX + DrawUtil.rewardTables[randomRange][i * 3], posY + DrawUtil.rewardTables[randomRange][(i * 3) + 1] - 20, DrawUtil.rewardTables[randomRange][(i * 3) + 2]);
        }

        // Only when spawnCounter, already lowered by onDefeated, is 0 or less is event 2 reported
        // with typeId and the level exited.
        if (spawnCounter <= 0) {
            SpriteObject.game.progress.onEvent(2, this.typeId);
            SpriteObject.game.exitLevel();
            if (GameCanvas.currentStage == 21) {
                return;
            }
        }
    }

    /**
     * The map is mapRows tiles of 16 px, so with 30 rows the boss stops at Y 480 or more, and a
     * stateMode 1 boss also ends the level.
     */
    private void checkBottomExit() {
        if (posY >= SpriteObject.game.mapRows * 16) {
            canMove = false;
            if (stateMode == 1) {
                SpriteObject.game.exitLevel();
            }
        }
    }


    /**
     * In activeMode 3 and 5 the boss is held still and only the frame and bottom checks run.
     * Otherwise attack checks, target computation with damage intake, the movement commit and the
     * AI run in that order.
     */
    private void updateAll() {
        if (SpriteObject.game.activeMode != 3 && SpriteObject.game.activeMode != 5) {
            applyQuake();
            moveAndCollide();
            updateMovement();
            updateAI();
        }
        advanceFrame();
        checkBottomExit();
    }


    public final void advanceFrame() {
        frameNo++;

        // 伤害数字显示倒计时
        if (displayedDamage != 0) {
            // After hurt sets the count to 5, it goes 4, 3, 2, 1, 0, and on the sixth tick the
            // number is cleared and the count reset.
            if (flashCountdown > 0) {
                flashCountdown--;
            } else {
                flashCountdown = 5;
                displayedDamage = 0;
            }
        }

        if (cooldown > 0) {
            cooldown--;
            return;
        }
        cooldown = -1;
    }


    /**
     * Sets the tentative position from velocity, which updateMovement later commits. prevX keeps
     * the old X for checkMoveEnd's crossing test, and damage intake runs before floor and clamp
     * checks adjust the target.
     */
    private void moveAndCollide() {
        targetX = posX + velX;
        targetY = posY + velY;
        prevX = posX;
        checkWalls();
        checkFloor();
        clampX();
    }

    /**
     * stateMode 2 only. With minX 100, a targetX of 95 puts both posX and targetX at 100.
     */
    private void clampX() {
        if (stateMode == 1) {
            return;
        }

        if (minX != -1 && targetX <= minX) {
            posX = targetX = minX;
        }

        if (maxX != -1 && targetX >= maxX) {
            posX = targetX = maxX;
        }
    }


    /**
     * When findPlatform returns 0, a boss in action 3 that is not rising returns to state 0, and
     * unless it is in action 4 or rising, targetY goes back to prevY. Any other result clears
     * platformIndex and onPlatform.
     */
    private void checkFloor() {
        if (findPlatform() == 0) {
            if (animIndex == 3 && velY >= 0) {
                setState((byte) 0);
            }
            if (animIndex == 4 || velY < 0) {
                return;
            }
            targetY = prevY;
        } else {
            platformIndex = -1;
            onPlatform = false;
        }
    }

    /**
     * Takes damage from effects, scene sprites and organs, then from bullets.
     */
    private void checkWalls() {
        checkHitboxes();
        checkPickups();
    }


    /**
     * Applies damage from nearby effect kinds 25, 30, 32 and 33, from scene sprites, and from
     * organs. The boss is immune while dying (14) or in action 9.
     */
    public final void checkHitboxes() {
        if (animIndex == 14 || animIndex == 9) {
            return;
        }

        int[] hitBox = getAnchor(true);

        Effect eff = SpriteObject.game.findEffectAt(hitBox, 25);
        Effect eff2 = SpriteObject.game.findEffectAt(hitBox, 30);
        Effect eff3 = SpriteObject.game.findEffectAt(hitBox, 32);
        Effect eff4 = SpriteObject.game.findEffectAt(hitBox, 33);

        if (eff != null) {
            // Effect kind 25 deals 10 plus property 18 and shows the number; kinds 30, 32 and 33
            // deal the effect's variant, with kind 30 not shown.
            int blood = 10 + this.properties[18].value;
            hurt(blood, 3);
        }

        if (eff2 != null) {
            hurt(eff2.variant, 2);
        }
        if (eff3 != null) {
            hurt(eff3.variant, 3);
        }
        if (eff4 != null) {
            hurt(eff4.variant, 3);
        }

        if (SpriteObject.game.sceneSprites != null) {
            // Scene sprites are tested against getAnchor(false), and the first match deals its
            // value without a shown number.
            int[] hb = getAnchor(false);
            Sprite ec = null;
            if ((ec = (Sprite) SpriteObject.game.findActorAt(hb, SpriteObject.game.sceneSprites)) != null) {
                hurt(ec.value, 2);
            }
        }

        applyTriggers(getAnchor(true));
    }


    /**
     * Takes the first bullet over the anchor, if canInteract accepts it. This starts a 20-tick
     * cooldown and sets player.disabled, and the bullet is removed for behaviorMode 2 and for
     * behaviorMode 0 kind 1 outside action 7. Damage is the bullet's spawnFlag, with its animIndex
     * as stance.
     */
    public final void checkPickups() {
        Enemy f1;
        if ((f1 = (Enemy) SpriteObject.game.findActorAt(getAnchor(true), SpriteObject.game.bullets)) != null && canInteract(f1)) {
            cooldown = 20;
            SpriteObject.game.player.disabled = true;

            switch (f1.behaviorMode) {
                case 0:
                    if (f1.kind == 1 && f1.animIndex != 7) {
                        f1.active = false;
                    }
                    break;
                case 2:
                    Effect.spawnEffect(posX, posY + 32, 1, 13, 4, 0, 0, 15);
                    f1.active = false;
                    break;
                default:
                    break;
            }

            // stateMode 1 ignores the damage during action 4; stateMode 2 flinches to state 11
            // before taking it.
            switch (stateMode) {
                case 1:
                    if (animIndex != 4) {
                        hurt(f1.spawnFlag, f1.animIndex);
                    }
                    break;
                case 2:
                    setState((byte) 11);
                    hurt(f1.spawnFlag, f1.animIndex);
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Organs overlapping the hitbox apply an area hit (subtype 9) or damage equal to their
     * stance (other subtypes except 8), without showing a damage number.
     */
    public final void applyTriggers(int[] hitbox) {
        if (SpriteObject.game.organs != null) {
            for (int i = 0; i < SpriteObject.game.organs.length; i++) {
                if (SpriteObject.game.organs[i].isActive() && SpriteObject.intersects(SpriteObject.game.organs[i].getHitBox(), hitbox)) {
                    switch (SpriteObject.game.organs[i].getSubtype()) {
                        case 8:
                            break;
                        case 9:
                            bounceOnFloor(SpriteObject.game.organs[i].getX(), SpriteObject.game.organs[i].getY(), SpriteObject.game.organs[i].getWidth(), SpriteObject.game.organs[i].getHeight(), SpriteObject.game.organs[i].getRange());
                            break;
                        default:
                            if (SpriteObject.game.organs[i].getStance() != 0) {
                                hurt(SpriteObject.game.organs[i].getStance(), 2);
                            }
                            break;
                    }
                }
            }
        }
    }


    /**
     * stateMode 2 refuses bullets in actions 14, 3 and 11; kinds 1 and 3 are also refused in 22,
     * and other kinds while idleTimer is positive. stateMode 1 refuses in 14 and 24 or while
     * idleTimer is positive, and other modes refuse every bullet.
     */
    private boolean canInteract(Enemy f1) {
        boolean result = false;
        switch (stateMode) {
            case 2:
                switch (f1.kind) {
                    case 1:
                    case 3:
                        if (animIndex == 14 || animIndex == 3 || animIndex == 11 || animIndex == 22) {
                            return false;
                        }
                        return true;
                    default:
                        if (animIndex == 14 || animIndex == 3 || f1.idleTimer > 0 || animIndex == 11) {
                            return false;
                        }
                        return true;
                }
            case 1:
                if (animIndex == 14 || animIndex == 24 || f1.idleTimer > 0) {
                    return false;
                }
                return true;
        }
        return result;
    }

    /**
     * Only in activeSubmode 9 are gravity, ground checks and the commit of targetX and targetY
     * applied; in any other submode the position is not changed here.
     */
    private void updateMovement() {
        if (SpriteObject.game.activeSubmode != 9) {
            return;
        }
        applyGravityStep();
        resolveGroundMove();
        posX = targetX;
        posY = targetY;
    }

    /**
     * Falling actions check the floor before walls, and other actions walls first. stateMode 2
     * type 1 and stateMode 1 types 1, 19 and 20 skip terrain checks here.
     */
    private void resolveGroundMove() {
        switch (stateMode) {
            case 2:
                if (typeId == 1) {
                    return;
                }
                switch (animIndex) {
                    default:
                        checkHorizontal();
                        checkVertical();
                        break;
                    case 3:
                    case 4:
                        checkVertical();
                        checkHorizontal();
                        break;
                }
                break;
            case 1:
                if (typeId == 20 || typeId == 19 || typeId == 1) {
                    return;
                }
                switch (animIndex) {
                    default:
                        checkHorizontal();
                        checkVertical();
                        break;
                    case 4:
                    case 18:
                        checkVertical();
                        checkHorizontal();
                        break;
                }
                break;
        }
    }

    /**
     * Only a moving boss for which stepToEdge(0) returns false is pushed back from a wall.
     */
    private void checkHorizontal() {
        switch (stateMode) {
            case 1:
            case 2:
                if (velX != 0 && !stepToEdge(0)) {
                    resolveWall(0);
                }
                break;
            default:
                break;
        }
    }

    private void checkVertical() {
        switch (stateMode) {
            default:
                return;
            case 1:
                checkVerticalState();
                return;
            case 2:
                checkVerticalCmd();
                return;
        }
    }

    /**
     * Rising only probes stepToEdge(1). Falling onto ground ends action 3 in state 0 or advances
     * the script in action 4, and falling without ground starts action 3 unless already in 3 or 4.
     * With velY zero or negative, resolveWall(1) checks whether the boss has walked off ground.
     */
    private void checkVerticalCmd() {
        if (velY < 0) {
            this.stepToEdge(1);
        }
        if (velY > 0) {
            if (stepToEdge(1)) {
                switch (animIndex) {
                    case 3:
                        setState((byte) 0);
                        velY = 0;
                        return;
                    case 4:
                        onFrameEnd();
                        break;
                    default:
                        break;
                }
                return;
            }
            if (animIndex != 3 && animIndex != 4) {
                setState((byte) 3);
                return;
            }
        } else {
            resolveWall(1);
        }
    }

    /**
     * Rising returns after the probe, so only velY 0 reaches resolveWall(1). A landing in any
     * action other than 4 and 7 returns to state 0.
     */
    private void checkVerticalState() {
        if (velY < 0) {
            this.stepToEdge(1);
            return;
        }

        if (velY > 0) {
            if (stepToEdge(1)) {
                switch (animIndex) {
                    case 4:
                    case 7:
                        // Variant 0 and action 7 each call fillArea, so variant 0 landing from
                        // action 7 calls it twice.
                        if (variant == 0) {
                            SpriteObject.game.fillArea(-1, 1, -1, 5);
                        }
                        if (animIndex == 7) {
                            SpriteObject.game.fillArea(-1, 1, -1, 5);
                        }
                        // Type 25 in mode 0 bounces on landings within 20 px of Y 288, at velX ±4
                        // and velY -2, and ends the entry after the second bounce; any other mode
                        // ends it on the first landing.
                        if (typeId == 25) {
                            switch (mode) {
                                case 0:
                                    if (Math.abs(288 - posY) < 20) {
                                        if (facing == 0) {
                                            velX = -4;
                                            velY = -2;
                                            bounceCount++;
                                        } else {
                                            velX = 4;
                                            velY = -2;
                                            bounceCount++;
                                        }
                                    }
                                    if (bounceCount > 1) {
                                        onFrameEnd();
                                        return;
                                    }
                                    break;
                                default:
                                    onFrameEnd();
                                    return;
                            }
                            break;
                        }
                        // Type 22 ends the entry on landing; other types stay in their action.
                        if (typeId == 22) {
                            onFrameEnd();
                            return;
                        }
                        break;
                    default:
                        setState((byte) 0);
                        return;
                }
            }
        } else {
            resolveWall(1);
        }

    }

    /**
     * Direction 0 pushes back from a side wall and 1 checks for walking off ground, dispatched by
     * stateMode.
     */
    private void resolveWall(int direction) {
        switch (stateMode) {
            default:
                return;
            case 1:
                resolveWallState(direction);
                return;
            case 2:
                resolveWallCmd(direction);
                return;
        }
    }


    /**
     * Direction 0: the sensor width is frameWidths plus frameMargins for the action. Rows from
     * start + 1 to end in the sensor's tile column are scanned, and each row where
     * Actor.isPassable is true snaps targetX to that tile's edge.
     */
    private void resolveWallState(int moveKind) {
        if (moveKind == 0) {
            int[] start;
            int[] end;
            int sensor = GameDataLoader.frameWidths[tableIndex][animIndex << 1] + GameDataLoader.frameMargins[tableIndex][animIndex << 1];
            if (facing == 1) {
                start = getSensor(2);
                end = getSensor(3);
            } else {
                start = getSensor(0);
                end = getSensor(1);
            }
            for (int y = start[1] + 1; y <= end[1]; y++) {
                int mapVal = SpriteObject.game.computeSlot(start[0], y);
                if (!Actor.isPassable(mapVal, this)) {
                    continue;
                }

                // With tile column 10 and sensor 12, facing 1 gives 160 - 12 + 1 = 149 and facing
                // 0 gives 176 + 12 - 2 = 186.
                if (facing == 1) {
                    targetX = start[0] * 16 - sensor + 1;
                } else {
                    targetX = start[0] * 16 + 16 + sensor - 2;
                }
            }
            return;
        }

        // Direction 1: an idle boss with no ground, platform or link starts falling in state 4,
        // except type 22.
        if (moveKind == 1) {
            switch (animIndex) {
                default:
                    return;
                case 0:
                    if (stepToEdge(1) || onPlatform) {
                        return;
                    }
                    if (hasLink()) {
                        return;
                    }
                    switch (typeId) {
                        default:
                            setState((byte) 4);
                            return;
                        case 22:
                            return;
                    }
            }
        }
    }

    /**
     * Same wall snap as resolveWallState; the ground check applies in actions 0, 1, 11, 30 and 36.
     */
    private void resolveWallCmd(int moveKind) {
        int[] start;

        if (moveKind == 0) {
            int[] end;
            int sensor2 = GameDataLoader.frameWidths[tableIndex][animIndex << 1] + GameDataLoader.frameMargins[tableIndex][animIndex << 1];
            if (facing == 1) {
                start = getSensor(2);
                end = getSensor(3);
            } else {
                start = getSensor(0);
                end = getSensor(1);
            }
            for (int y = start[1] + 1; y <= end[1]; y++) {
                int mapVal = SpriteObject.game.computeSlot(start[0], y);
                if (!Actor.isPassable(mapVal, this)) {
                    continue;
                }

                if (facing == 1) {
                    targetX = start[0] * 16 - sensor2 + 1;
                } else {
                    targetX = start[0] * 16 + 16 + sensor2 - 2;
                }
            }

            return;
        }

        if (moveKind == 1) {
            switch (animIndex) {
                default:
                    return;
                case 0:
                case 36:
                case 1:
                case 11:
                case 30:
                    if (stepToEdge(1) || onPlatform) {
                        return;
                    }
                    if (hasLink()) {
                        return;
                    }

                    // Types 2 to 6, 20 and 21 never fall from here; other types check ground,
                    // platform and link again before entering state 3.
                    switch (typeId) {
                        case 20:
                        case 21:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            return;
                        default:
                            if (!stepToEdge(1) && !onPlatform && !hasLink()) {
                                setState((byte) 3);
                            }
                            return;
                    }
            }
        }

    }


    /**
     * Adds gravity to velY with a cap per action. In stateMode 1, action 7 adds speedStep up to 16
     * and actions 4 and 18 add 2 up to 24. In stateMode 2, action 4 adds 4 up to 20 and action 3
     * adds 6 up to 28; from -10 in action 4 this gives -6, -2, 2, 6 and so on until 20.
     */
    private void applyGravityStep() {
        switch (stateMode) {
            case 1:
                switch (animIndex) {
                    case 7:
                        velY += speedStep;
                        if (velY >= 16) {
                            velY = 16;
                            break;
                        }
                        break;
                    case 4:
                    case 18:
                        velY += 2;
                        if (velY >= 24) {
                            velY = 24;
                            break;
                        }
                        break;
                }
                // stateMode 1 bosses other than types 19 and 20 then run tryAttack, which may snap
                // targetX against a wall.
                if (typeId != 20 && typeId != 19) {
                    tryAttack();
                    return;
                }
                return;
            case 2:
                switch (animIndex) {
                    case 4:
                        velY += 4;
                        if (velY >= 20) {
                            velY = 20;
                            return;
                        }
                        return;
                    case 3:
                        velY += 6;
                        if (velY >= 28) {
                            velY = 28;
                            return;
                        }
                        return;
                    default:
                }
                return;
        }
    }


    /**
     * Shifts screenX by one px, right on even frameNo and left on odd, for each drawn part; render
     * calls it after computing screenX.
     */
    public final void prepareDraw() {
        // 受击时左右抖动
        switch (stateMode) {
            default:
                break;
            case 2:
                switch (animIndex) {
                    case 11:
                        if (frameNo % 2 == 0) {
                            screenX++;
                        } else {
                            screenX--;
                        }
                        break;
                    default:
                        break;
                }
        }
    }


    /**
     * Pauses the game and jumps to the nextAction script.
     */
    public final void steerToPlayer() {
        GameCanvas.paused = true;
        goToSequence(nextAction);
    }

    /**
     * Returns the first stateMode 1 actor whose typeId matches, or null; only stateMode 1 actors
     * are cast.
     */
    public static final Boss findByType(int match) {
        for (int i = 0; i < SpriteObject.game.actors.length; i++) {
            if (SpriteObject.game.actors[i].stateMode == 1) {
                Boss t = (Boss) SpriteObject.game.actors[i];
                if (t.typeId == match) {
                    return t;
                }
            }
        }

        return null;

    }

    /**
     * Steps to the next script entry for the current stateMode; other modes do nothing.
     */
    public final void onFrameEnd() {
        switch (stateMode) {
            case 2:
                advanceSequence();
                return;
            case 1:
                advanceStage();
                return;
        }
    }

    /**
     * Reads the next command entry: from customFrames when actionId is 3, otherwise from
     * sequenceTables[sequenceId][actionId].
     */
    private void advanceSequence() {
        frameIndex++;
        // At the end of a script, 0 and 6 go to 3, 3 goes to 0, 4 goes to 5, 2 resumes the saved
        // script, and the others restart from entry 0.
        if (actionId != 3 && frameIndex >= GameDataLoader.sequenceTables[sequenceId][actionId].length || actionId == 3 && frameIndex >= customFrames.length) {
            switch (actionId) {
                case 0:
                    goToSequence(3);
                    return;
                case 2:
                    chasing = true;
                    actionId = (byte) savedState;
                    // frameIndex is set one before the saved entry so that the onFrameEnd
                    // increment reads it again.
                    frameIndex = (byte) (savedFrame - 1);
                    onFrameEnd();
                    return;
                case 3:
                    goToSequence(0);
                    return;
                case 4:
                    goToSequence(5);
                    return;
                case 6:
                    goToSequence(3);
                    return;
                default:
                    frameIndex = -1;
                    onFrameEnd();
                    return;
            }
        }
        frameData = actionId == 3 ? customFrames[frameIndex] : GameDataLoader.sequenceTables[sequenceId][actionId][frameIndex];
        // Opcode 111 sets ready from its argument, 101 sets facing, and 100 starts a wait of
        // frameData[1] ticks; any other non-negative opcode is passed to setState as a state.
        switch (frameData[0]) {
            case 111:
                ready = frameData[1] != 0;
                return;
            case 101:
                setFacing((byte) 0, (byte) frameData[1]);
                return;
            case 100:
                frameTimer = 1;
                frameDelay = frameData[1];
                return;
            default:
                if (frameData[0] >= 0) {
                    setState((byte) frameData[0]);
                    return;
                }
                // 负值指令
                int index = Math.abs(frameData[0]) - 1;
                SpriteObject.game.setPhase((byte) 5);
                SpriteObject.game.setMessage(index);
        }
    }

    /**
     * Reads the next stage entry from stageScripts[actionId]. Past the end, frameIndex returns to
     * -1 and the current stage decides what follows; on unlisted stages the next onFrameEnd
     * restarts the script at entry 0.
     */
    private void advanceStage() {
        frameIndex++;
        if (frameIndex >= GameDataLoader.stageScripts[actionId].length) {
            frameIndex = -1;
            switch (GameCanvas.currentStage) {
                default:
                    return;
                case 2:
                    // Stage 2 acts only when scratchBuffer flag 14 is set in activeMode 0 or flag
                    // 21 is set. For tasks 3, 10 and 16 it shows the HUD and queues scene 19, 20
                    // or 21 unless that flag is already 1, in which case it jumps to nextAction.
                    if (DrawUtil.scratchBuffer[14] == 1 && SpriteObject.game.activeMode == 0 || DrawUtil.scratchBuffer[21] == 1) {
                        switch (SpriteObject.game.progress.getCurrentTask()) {
                            default:
                                return;
                            case 3:
                                GameCanvas.hudVisible = true;
                                if (DrawUtil.scratchBuffer[19] != 1) {
                                    SpriteObject.game.nextScene = 19;
                                    return;
                                } else {
                                    goToSequence(nextAction);
                                    return;
                                }
                            case 10:
                                GameCanvas.hudVisible = true;
                                if (DrawUtil.scratchBuffer[20] != 1) {
                                    SpriteObject.game.nextScene = 20;
                                    return;
                                } else {
                                    goToSequence(nextAction);
                                    return;
                                }
                            case 16:
                                GameCanvas.hudVisible = true;
                                if (DrawUtil.scratchBuffer[21] != 1) {
                                    SpriteObject.game.nextScene = 21;
                                    return;
                                } else {
                                    goToSequence(nextAction);
                                    return;
                                }
                        }
                    } else {
                        return;
                    }
                case 8:
                    GameCanvas.hudVisible = true;
                    goToSequence(nextAction);
                    return;
                case 22:
                    // Stage 22, player at X 2718 or more: task 7 sets cameraX2 to 2718, pauses and
                    // queues scene 6, then jumps to nextAction once hudVisible. Task 13 sets the
                    // camera, pauses, shows the HUD and jumps at once.
                    if (SpriteObject.game.player.posX >= 2718 && !GameCanvas.paused && SpriteObject.game.progress.getCurrentTask() == 7) {
                        SpriteObject.game.cameraX2 = 2718;
                        GameCanvas.paused = true;
                        SpriteObject.game.nextScene = 6;
                    }
                    if (SpriteObject.game.player.posX >= 2718 && GameCanvas.hudVisible && SpriteObject.game.progress.getCurrentTask() == 7) {
                        goToSequence(nextAction);
                    }
                    if (SpriteObject.game.player.posX >= 2718 && SpriteObject.game.progress.getCurrentTask() == 13) {
                        SpriteObject.game.cameraX2 = 2718;
                        GameCanvas.paused = true;
                        GameCanvas.hudVisible = true;
                        goToSequence(nextAction);
                        return;
                    }
                    return;
                case 12:
                case 20:
                case 16:
                case 25:
                    goToSequence(nextAction);
                    return;
            }
        } else {
            frameData = GameDataLoader.stageScripts[actionId][frameIndex];
            // Timer and control opcodes set frameTimer and frameDelay and return without changing
            // state; updateAI and checkScriptEnd act on them.
            if (frameData[0] >= 0) {
                switch (frameData[0]) {
                    case 50:
                        frameTimer = 1;
                        frameDelay = 100;
                        return;
                    case 51:
                        return;
                    case 53:
                        frameTimer = 1;
                        frameDelay = 60;
                        return;
                    case 54:
                        frameTimer = 1;
                        frameDelay = 60;
                        return;
                    case 57:
                        targetPos = 0;
                        frameTimer = 1;
                        frameDelay = 100;
                        setState((byte) 12);
                        return;
                    case 55:
                    case 56:
                        frameTimer = 1;
                        frameDelay = 30;
                        return;
                    case 100:
                        frameTimer = 1;
                        frameDelay = frameData[1];
                        return;
                    case 101:
                        setFacing((byte) 0, (byte) frameData[1]);
                        return;
                    // Opcode 109 waits out its delay and then also needs a held key in
                    // checkScriptEnd.
                    case 109:
                        frameTimer = 1;
                        frameDelay = frameData[1];
                        SpriteObject.game.fillArea(-1, 0, -1, 7);
                        return;
                    case 110:
                        pendingState = frameData[1];
                        return;
                    case 105:
                        switch (actionId) {
                            case 1:
                                SpriteObject.game.player.collideSideWall(0, 250, 512, 1, 6);
                                // waveFoes is cleared before spawnGroup refills it, and the effect
                                // and activeActor read entry 0 of the new group.
                                SpriteObject.game.waveFoes = null;
                                SpriteObject.game.spawnGroup(3, 3);
                                Effect.spawnEffect(SpriteObject.game.waveFoes[0].posX + 8, SpriteObject.game.waveFoes[0].posY + 35, 1, 12, 7, 0, 0, 14);
                                SpriteObject.game.activeActor = SpriteObject.game.waveFoes[0];
                                GameCanvas.paused = false;
                                break;
                            default:
                                break;
                        }
                        frameTimer = 1;
                        frameDelay = frameData[1];
                        return;
                    case 104:
                        DrawUtil.fadeLevel = 0;
                        frameTimer = 1;
                        frameDelay = frameData[1];
                        GameCanvas.paused = true;
                        return;
                }
                // Other opcodes load their arguments and then become the state.
                switch (frameData[0]) {
                    // Opcode 7 is an arc. speedA is the horizontal speed, and speedStep is both
                    // the setRank value and the gravity step in state 7. speedB is the computeArc
                    // result for that rank and arc height, and mode is the landing rule read by
                    // checkVerticalState.
                    case 7:
                        speedA = frameData[1];
                        short arcHeight = frameData[2];
                        speedStep = frameData[3];
                        setRank(speedStep);
                        speedB = (short) computeArc(getRank(), arcHeight);
                        velY = speedB;
                        mode = frameData[4];
                        break;
                    // Move opcodes put the destination in targetPos and the speeds in speedA and
                    // speedB, and turn the boss toward the destination.
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                    case 19:
                        targetPos = frameData[1];
                        speedA = frameData[2];
                        speedB = frameData[3];
                        faceTarget(targetPos);
                        break;
                    case 5:
                        frameTimer = 1;
                        frameDelay = frameData[1];
                        break;
                    // Opcode 26 sets velY directly, a Y target and the direction flag subState
                    // used in action 26.
                    case 26:
                        velY = frameData[1];
                        targetPos = frameData[2];
                        subState = (byte) frameData[3];
                        faceTarget(targetPos);
                        break;
                    default:
                        break;
                }
                // The opcode number doubles as the state number.
                setState((byte) frameData[0]);
                return;
            } else {
                int index = Math.abs(frameData[0]) - 1;
                SpriteObject.game.setPhase((byte) 5);
                SpriteObject.game.setMessage(index);
            }
        }
    }


    /**
     * Checks the attack rectangle in attacking actions, passing getProValue(3), or 70 for variant
     * 6, to attackPlayer and 5 to damageBlocks.
     */
    private void applyQuake() {
        switch (stateMode) {
            case 1:
                switch (animIndex) {
                    case 1:
                    case 4:
                    case 7:
                    case 9:
                    case 13:
                    case 15:
                    case 16:
                    case 18:
                        if (variant == 6) {
                            SpriteObject.game.attackPlayer(getAttackRect(), 70);
                            SpriteObject.game.damageBlocks(getAttackRect(), 5);
                            return;
                        }
                        SpriteObject.game.attackPlayer(getAttackRect(), getProValue(3));
                        SpriteObject.game.damageBlocks(getAttackRect(), 5);
                        break;
                    // In action 6, type 19 uses its per-frame hit boxes instead, and type 20 also
                    // gets velX applyFacing(8).
                    case 6:
                        if (typeId == 19) {
                            spawnHitboxes();
                            return;
                        }
                        if (typeId == 20) {
                            velX = applyFacing(8);
                        }
                        if (variant == 6) {
                            SpriteObject.game.attackPlayer(getAttackRect(), 70);
                            SpriteObject.game.damageBlocks(getAttackRect(), 5);
                            return;
                        }
                        SpriteObject.game.attackPlayer(getAttackRect(), getProValue(3));
                        SpriteObject.game.damageBlocks(getAttackRect(), 5);
                        return;
                    default:
                        break;
                }
                return;
            case 2:
                switch (animIndex) {
                    case 4:
                    case 8:
                    case 13:
                    case 36:
                        SpriteObject.game.attackPlayer(getAttackRect(), getProValue(3));
                        SpriteObject.game.damageBlocks(getAttackRect(), 5);
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Acts only on frames that hitFrameIndex and hitFrameData mark with a value other than -1 for
     * the action. Each hitBoxes rectangle is offset by the position and copied to hitBox, so the
     * field keeps the last one; attackPlayer with 50 runs only from frameNo 22.
     */
    public final void spawnHitboxes() {
        byte hitSlot;
        if (GameDataLoader.hitFrameIndex == null || (hitSlot = GameDataLoader.hitFrameIndex[tableIndex][animIndex]) == -1 || GameDataLoader.hitFrameData[tableIndex][hitSlot][frameNo] == -1) {
            return;
        }
        int[] hb = new int[4];
        for (int i = 0; i < hitBoxes.length; i++) {
            hb[0] = posX + hitBoxes[i][0];
            hb[1] = posY + hitBoxes[i][1];
            hb[2] = hitBoxes[i][2];
            hb[3] = hitBoxes[i][3];
            hitBox[0] = hb[0];
            hitBox[1] = hb[1];
            hitBox[2] = hb[2];
            hitBox[3] = hb[3];

            if (frameNo >= 22) {
                SpriteObject.game.attackPlayer(hb, 50);
            }
        }
    }


    /**
     * Builds a new rectangle on each call from DrawUtil.hitBoxes[sequenceId], or returns null when
     * there is none. With offset 10 and width 20, facing 1 spans posX + 10 to posX + 30, and
     * facing 0 mirrors it to posX - 30 to posX - 10.
     */
    public final int[] getHitBox() {
        int[] hb = new int[4];
        if (DrawUtil.hitBoxes[sequenceId] == null) {
            return null;
        }
        hb[0] = posX + DrawUtil.hitBoxes[sequenceId][0];
        hb[1] = posY + DrawUtil.hitBoxes[sequenceId][1];
        hb[2] = DrawUtil.hitBoxes[sequenceId][2];
        hb[3] = DrawUtil.hitBoxes[sequenceId][3];
        if (facing == 0) {
            hb[0] = posX - DrawUtil.hitBoxes[sequenceId][0] - hb[2];
        }
        return hb;
    }

    /**
     * Draws each part of the current frame's layout. A layout holds four values per part: signed
     * image id, signed 1-based clip id, X offset and Y offset, and the clip id picks four values
     * from clipRects[kind]. The table is largeLayouts for kinds 3, 4, 7, 9 and 10, wideLayouts for
     * kind 5, and smallLayouts otherwise.
     */
    public final void render(Graphics graphics) {
        short[] layout;
        if ((kind == 3 || kind == 4 || kind == 9 || kind == 10 || kind == 7)) {
            layout = GameDataLoader.largeLayouts[kind][frame];
        } else if (kind == 5) {
            layout = GameDataLoader.wideLayouts[kind][frame];
        } else {
            layout = GameDataLoader.smallLayouts[kind][frame];
        }
        int cameraX = SpriteObject.game.cameraX2;
        int cameraY = SpriteObject.game.cameraY2;
        for (int i = 0; i < layout.length / 4; i++) {
            // Clip id -3 selects clipRects values 8 to 11.
            int clip = (Math.abs(layout[(i * 4) + 1]) - 1) * 4;
            for (int k = 0; k < 4; k++) {
                srcRectBuf[k] = GameDataLoader.clipRects[kind][clip + k];
            }

            // Facing 0 mirrors the part around posX, placing its left edge at posX - offset -
            // width.
            screenX = facing == 1 ? (posX + layout[(i * 4) + 2]) - cameraX : (posX - layout[(i * 4) + 2]) - srcRectBuf[2] - cameraX;
            screenY = (posY + layout[(i * 4) + 3]) - cameraY;
            // The signs of the first two values give the flip through SpriteObject.quadrant, and
            // the image id is the absolute value of the first.
            byte flip = SpriteObject.quadrant(layout[i * 4], layout[(i * 4) + 1]);
            Image image = getPartImage(Math.abs(layout[i * 4]));
            prepareDraw();
            if (facing == 1) {
                DrawUtil.drawSprite(graphics, srcRectBuf, screenX, screenY, flip, image);
            } else {
                DrawUtil.drawSpriteMirrored(graphics, srcRectBuf, screenX, screenY, flip, image);
            }
        }
    }

    /**
     * Variant 2 in action 11 swaps image 33 for image 10; every other case uses monsterImages at
     * idx.
     */
    public final Image getPartImage(int idx) {
        if (variant == 2) {
            if (animIndex != 11) {
                return SpriteObject.game.monsterImages[idx];
            }

            if (idx == 33) {
                return SpriteObject.game.monsterImages[10];
            }
            return SpriteObject.game.monsterImages[idx];
        }
        return SpriteObject.game.monsterImages[idx];
    }

    /**
     * Draws the boss, then its damage number except in activeMode 16.
     */
    public final void draw(Graphics graphics) {
        render(graphics);

        if (SpriteObject.game.activeMode != 16) {
            drawFlash(graphics);
        }
    }

    /**
     * 显示受到的伤害数字
     * */
    private void drawFlash(Graphics graphics) {
        if (displayedDamage != 0) {
            // Each digit is a tenth of the strip's width. The number sits 70 - 4 × flashCountdown
            // px above posY: 50 px when the count is 5, rising to 70 as it reaches 0.
            DrawUtil.drawNumber(graphics, SpriteObject.game.bannerImages[9], posX - SpriteObject.game.cameraX2, (posY - SpriteObject.game.cameraY2) - 70 + (flashCountdown << 2), DrawUtil.getImageWidth(SpriteObject.game.bannerImages[9]) / 10, DrawUtil.getImageHeight(SpriteObject.game.bannerImages[9]), displayedDamage, 17);
        }
    }

    /**
     * Done test for the current entry, dispatched by stateMode.
     */
    public final boolean hasFinishedFrame() {
        switch (stateMode) {
            default:
                return false;
            case 2:
                return checkMoveEnd();
            case 1:
                return checkScriptEnd();
        }
    }

    /**
     * Returns true when the current stage entry is done. Move opcodes snap to targetPos once it is
     * reached or passed in the facing direction. Timed opcodes wait on frameDelay, and the
     * per-frame opcodes 50 to 57 never finish here.
     */
    public final boolean checkScriptEnd() {
        switch (frameData[0]) {
            default:
                if (frameNo >= frames.length - 1) {
                    return true;
                }
                break;
            case 2:
            case 19:
                if ((facing != 1 || posX < targetPos) && (facing != 0 || posX > targetPos)) {
                    break;
                }
                posX = targetPos;
                setState((byte) 0);
                return true;
            case 5:
            case 100:
            case 104:
            case 105:
                if (frameTimer > frameDelay) {
                    return true;
                }
                break;
            case 10:
            case 11:
            // Actions 10 and 11 and opcode 110 never finish here.
            case 110:
                break;
            case 1:
            case 9:
                if (GameCanvas.currentStage == 21 && (facing == 1 && posX >= targetPos || facing == 0 && posX <= targetPos)) {
                    posX = targetPos;
                    setState((byte) 0);
                    return true;
                }
                // Types 22 to 25 never finish a move on reaching X, outside stage 21.
                if (typeId != 22 && typeId != 23 && typeId != 24 && typeId != 25 && (facing == 1 && posX >= targetPos || facing == 0 && posX <= targetPos)) {
                    posX = targetPos;
                    setState((byte) 0);
                    return true;
                }
                break;
            // A fall ends when the boss is descending onto a tile that Actor.canHang accepts in
            // the two rows at sensor 5, or onto a platform or link.
            case 18:
            case 4:
                if (velY >= 0) {
                    int[] walkY1 = getSensor(5);
                    int top = walkY1[1] - 1;
                    int bottom = walkY1[1];
                    int walkX = walkY1[0];
                    for (int y = top; y <= bottom; y++) {
                        int mapVal = SpriteObject.game.computeSlot(walkX, y);
                        if (Actor.canHang(mapVal, velY) || onPlatform || hasLink()) {
                            return true;
                        }
                    }
                }
                break;
            // Opcode 3 ends once posY is at or below targetPos in value, switching to state 5.
            case 3:
                if (posY > targetPos) {
                    break;
                }
                setState((byte) 5);
                return true;
            case 7:
                return false;
            // Opcode 8 never returns true; types 22 and 23 advance the script themselves. Both
            // stop rising at targetPos, and type 23 then patrols at speed 8 between X 50 and 340
            // toward the player, advancing within 20 px.
            case 8:
                switch (typeId) {
                    default:
                        break;
                    case 22:
                        if (posY <= targetPos) {
                            velY = 0;
                        }
                        if (velY == 0 && posY <= targetPos) {
                            onFrameEnd();
                        }
                        break;
                    case 23:
                        if (posY <= targetPos) {
                            velY = 0;
                        }
                        if (velY == 0 && posY <= targetPos) {
                            if (posX <= 50) {
                                velX = 8;
                            } else if (posX >= 340) {
                                velX = -8;
                            } else {
                                velX = posX - SpriteObject.game.player.posX >= 0 ? -8 : 8;
                                if (Math.abs(posX - SpriteObject.game.player.posX) <= 20) {
                                    onFrameEnd();
                                }
                            }
                        }
                        break;
                }
                break;
            case 26:
                if (typeId == 19) {
                    switch (subState) {
                        default:
                            break;
                        case 0:
                            if (posY <= targetPos) {
                                velX = 0;
                                velY = 0;
                                onFrameEnd();
                            }
                            break;
                        case 1:
                            if (posY >= targetPos) {
                                velX = 0;
                                velY = 0;
                                onFrameEnd();
                            }
                            break;
                    }
                }
                break;
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return false;
            case 109:
                if (SpriteObject.game.isKeyHeld() && frameTimer > frameDelay) {
                    return true;
                }
                break;
        }
        // An entry knocked back to state 0, for instance by a landing, is put back into its state,
        // unless it is opcode 100, 101 or 110.
        if (animIndex == 0 && animIndex != frameData[0] && frameData[0] != 100 && frameData[0] != 101 && frameData[0] != 110) {
            setState((byte) frameData[0]);
        }
        return false;
    }

    /**
     * Done test for command entries; nothing finishes during action 38.
     */
    public final boolean checkMoveEnd() {
        if (animIndex != 38) {
            switch (frameData[0]) {
                case 1: {
                    int dest = frameData[1];
                    if (posX == dest) {
                        setState((byte) 0);
                        return true;
                    }
                    // Turns toward dest when it lies on the other side of prevX from the facing.
                    if (prevX <= dest && facing == 0) {
                        setFacing((byte) 0, (byte) 1);
                    } else if (prevX >= dest && facing == 1) {
                        setFacing((byte) 0, (byte) 0);
                    }

                    velX = applyFacing(velX);
                    if (animIndex == 0) {
                        setState((byte) 1);
                    }

                    // A sign change means posX crossed dest this tick: prevX 95 and posX 105 with
                    // dest 100 give -5 × 5 = -25, so posX snaps to 100.
                    if ((prevX - dest) * (posX - dest) < 0) {
                        posX = frameData[1];
                        setState((byte) 0);
                        return true;
                    }
                    break;
                }
                case 100:
                    if (frameTimer > frameDelay) {
                        return true;
                    }
                    break;
                case 111:
                    if (ready) {
                        return true;
                    }
                    break;
                default:
                    if (frameNo >= frames.length - 1) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Starts a script from entry 0. stateMode 2 resets to state 0 first, so the new entry starts
     * from rest; stateMode 1 keeps the current state until the entry changes it.
     */
    public final void goToSequence(int sequence) {
        switch (stateMode) {
            case 1:
                frameIndex = -1;
                actionId = (short) sequence;
                onFrameEnd();
                return;
            case 2:
                frameIndex = -1;
                actionId = (short) sequence;
                setState((byte) 0);
                onFrameEnd();
                return;
            default:
        }
    }

    /**
     * Applies damage. Stance 2 leaves the damage number hidden, and any other stance shows it and
     * increments bannerValue. Type 19 ignores hits of other stances in actions 15, 26, 12, 57 and
     * 2.
     */
    private void hurt(int damage, int stance) {
        if (typeId == 19 && stance != 2) {
            if (animIndex == 15 || animIndex == 26 || animIndex == 12 || animIndex == 57 || animIndex == 2) {
                return;
            }
        }

        if (stance != 2) {
            SpriteObject.game.bannerValue++;
            // Zero damage sets the number to 0, which hides it.
            displayedDamage = damage;
            flashCountdown = 5;
        }

        // Positive damage with stance 1 calls changeProperty(1, 6) on the player unless it is in
        // action 13, and a stateMode 2 boss flinches in state 11.
        if (damage > 0) {
            if (stance == 1 && SpriteObject.game.player.animIndex != 13) {
                SpriteObject.game.player.changeProperty(1, 6);
            }

            switch (stateMode) {
                case 2:
                    setState((byte) 11);
                    break;
                default:
                    break;
            }
        }

        // Property 0 at or below 0 after the change puts either mode in action 14; in stateMode 1,
        // updateRoll then calls onDefeated when that action loops.
        if (changeProperty(0, -damage) <= 0) {
            switch (stateMode) {
                case 1:
                    setState((byte) 14);
                    break;
                case 2:
                    setState((byte) 14);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Snaps targetX against a wall ahead. Moving right scans the sensor 2 to 3 column, and moving
     * left scans sensors 0 to 1. On the first row where Actor.isPassable is true, targetX is
     * placed off that tile, 7 px farther in action 0, and true is returned.
     */
    public final boolean tryAttack() {
        int sensor = GameDataLoader.frameWidths[tableIndex][animIndex << 1] + GameDataLoader.frameMargins[tableIndex][animIndex << 1];
        int top = getSensor(2)[1];
        int bottom = getSensor(3)[1];
        int xpos = getSensor(2)[0];
        int bodyV = 0;
        if (velX > 0) {
            for (int y = top; y <= bottom; y++) {
                int state = SpriteObject.game.computeSlot(xpos, y);
                if (Actor.isPassable(state, this)) {
                    if (animIndex == 0) {
                        bodyV = 7;
                    }
                    // With column 10, sensor 12 and action 0, moving right gives 160 - 12 - 7 =
                    // 141 and moving left gives 176 + 12 + 7 = 195.
                    targetX = xpos * 16 - sensor - bodyV;
                    return true;
                }
            }
        }

        if (velX < 0) {
            int top2 = getSensor(0)[1];
            int bottom2 = getSensor(1)[1];
            int xpos2 = getSensor(0)[0];
            for (int y = top2; y <= bottom2; y++) {
                int mapVal = SpriteObject.game.computeSlot(xpos2, y);
                if (animIndex == 0) {
                    bodyV = 7;
                }
                if (Actor.isPassable(mapVal, this)) {
                    targetX = (xpos2 + 1) * 16 + sensor + bodyV;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Only stateMode 1 on script 1 responds: index 33 hides the boss when posY is 452 or less.
     */
    public final void applyAction(int index) {
        switch (stateMode) {
            case 1:
                switch (actionId) {
                    case 1:
                        switch (index) {
                            case 33:
                                if (posY <= 452) {
                                    visible = false;
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }
}

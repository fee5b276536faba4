/*
 * Drives the player character each game tick and through scripted cutscenes. update runs in a
 * fixed order: it advances the animation script and per-frame effects, then derives the target
 * position from velocity and runs the pickup, landing, hazard and damage checks. Next it
 * integrates and collides (only when game.stageIndex is 9), and last it ticks the blink, respawn,
 * frame and weapon-cooldown counters. Key handlers dispatch on animIndex and call setState, which
 * sets velocities for the new state and then loads its animation through changeFrame. onFrameEnd
 * starts each command from GameDataLoader.personScripts and hasFinishedFrame reports when it is
 * done. Many fields are static, so ammo, weapon, combo, guard and bonus tables are shared by every
 * instance and reachable from other classes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
    /**
     * Platform asset the player is riding. holdActor sets it together with the asset's listener
     * back-reference, and releaseHeld clears both, so the two always change together.
     */
    private Assets held = null;
    /**
     * Ticks counted by resetAfterDeath while respawning is set. Because of the post-increment, the
     * restore runs on the twelfth tick (old value 11 > 10), and then the count returns to 0.
     */
    private int idleTicks;
    /**
     * Ticks a horizontal key has been held in state 12, saturating at 4. Releasing the key or
     * jumping into state 21 resets it to 0.
     */
    private int holdTicks;
    /**
     * Static timer started at 1 by the ground key 2 branch. Once non-zero, handleKeyInput raises
     * it each call and clears it when the value before the raise is 3, so it reads 2, then 3, then
     * 0 over the next three calls.
     */
    public static int comboTimer = 0;
    /**
     * Static flag raised by keys 64 and 128 in state 18. handleKeyInput clears it once guardFrames
     * has counted down.
     */
    public static boolean guarding;
    /**
     * Countdown while guarding is set: 3, 2, 1, 0 on successive handleKeyInput calls. On the fifth
     * call guarding drops and this resets to 4.
     */
    public static int guardFrames = 4;
    /**
     * Number of state-21 entries since the last landing. handleAttackInput and handleFallInput
     * refuse another once it reaches maxJumps, and setState cases 0 and 12 reset it to 0.
     */
    public byte jumpsUsed = 0;
    /**
     * Raised by setState(8). While it is true, handleKeyInput burns comboFrames, and a key 16
     * press with frames left moves into state 9 instead of restarting state 8.
     */
    public boolean inCombo = false;
    /**
     * Set when key 16 is pressed during state 8 or 10. advanceScript reads it when that animation
     * ends, chains into state 9 or 52, and clears it.
     */
    public boolean queuedAttack = false;
    /**
     * Rounds held per weapon, indexed by weaponKind. The values are bytes, so checkGoods caps
     * stacking at 127.
     */
    public static byte[] ammo = new byte[3];
    /**
     * Rounds added by one weapon pickup, per weapon.
     */
    public static byte[] ammoCapacity = {50, 50, 50};
    /**
     * Ticks until the next shot. Firing sets it from ammoCost, update lowers it once per call, and
     * a shot needs it at 0.
     */
    public static byte cooldown = 0;
    /**
     * Follow-up selector used when state 24 ends in advanceScript: 0 goes to state 5, 1 to state 4
     * and 2 to state 12. Keys 64 and 128 set it to 1, and landing on a type 1 target sets it to 2.
     */
    private byte moveMode;
    /**
     * Limit on jumpsUsed. With 3, the player can enter state 21 three times before landing.
     */
    private byte maxJumps = 3;
    /**
     * Counts setState(5) requests since the last reset. Only the first request yields a jump, and
     * later ones return before the animation changes. It is reset by state 0, by the key 1 air
     * branch and by landing on a type 1 target.
     */
    private byte airAttackCount;
    /**
     * Frames left in which key 16 can chain a combo. It is set to 20 on entering state 8 or 10,
     * and refilled to 15 when it runs out and inCombo drops.
     */
    private byte comboFrames = 20;
    /**
     * Delay counter used by advanceFrame while disabled is set. On the first call 1 becomes 0; on
     * the second it becomes -1, disabled clears, this returns to 1 and the frame advances, so that
     * one frame costs two calls.
     */
    private byte landingFrames = 1;
    /**
     * Length of the post-hit blink. updateBlink counts hitState from 1 up to this value and then
     * back to 0.
     */
    private byte blinkPeriod = 30;
    public boolean crouching;
    /**
     * Sub-command of script command 111. Value 0 sets GameCanvas.paused while the delay is
     * non-zero, 2 marks the Boss in actors[1] ready, and 3 raises GameCanvas.showHint.
     */
    private byte scriptEvent;
    /**
     * Static flag set by exitLevel when the player dies with property 2 still above 0. It blocks
     * key handling and most per-tick checks until resetAfterDeath restores the player.
     */
    public static boolean respawning = false;
    /**
     * Per-slot additions to getMaxStat, read with attackKind as the index. applyBonus code 12
     * grows the slot at GameCanvas.armamentIndex.
     */
    public static byte[] healthBonus = {10, 20, 30};
    public static short[] speedTable = {100, 200, 300};
    /**
     * Level counters per armament slot, starting at 1 from the constructor. applyBonus code 12
     * raises one and adds five times the new level to healthBonus.
     */
    public static byte[] levelUps = new byte[3];
    /**
     * Grown by applyBonus code 13 by twice the level reached minus one.
     */
    public static byte[] damageBonus = {5};
    public static short[] knockback = {100};
    /**
     * flags[0] is the level counted by applyBonus code 13, set to 1 by the constructor.
     */
    public static byte[] flags = new byte[1];
    /**
     * Extra amounts getMaxStat adds per state: index 0 for states 8 and 9, index 2 for 10, index 3
     * for 52 and index 4 for 21.
     */
    public static final byte[] statOffsets = {1, 1, 4, 10, 8};
    /**
     * Per-weapon value, signed by facing through applyFacing, passed as the second argument of the
     * Enemy spawn call in state 44.
     */
    public static final byte[] jumpOffsets = {3, 15, 23};
    /**
     * Ticks given to cooldown after each shot, per weapon.
     */
    public static final byte[] ammoCost;
    /**
     * Selected weapon, 0 to 2, set by pickup codes 9 to 11. handleGroundInput will not fire while
     * it is -1.
     */
    public static byte weaponKind;
    /**
     * Weapon of the previous pickup, or -1 before the first one. A pickup of a different kind
     * zeroes that kind's count before the capacity is added.
     */
    public static byte prevWeapon;
    /**
     * Command row of a script 108 wait. hasFinishedFrame compares its second entry with
     * GameCanvas.tickKeyCode and nulls it once matched.
     */
    public static short[] pendingScript;
    public static short maxX;
    /**
     * Copied from properties[4] in the constructor, and recomputed by applyBonus code 13 as twice
     * (flags[0] - 1).
     */
    public static short bonusY;
    /**
     * Screen opened by ground keys 256 and 512, and by exitLevel when property 2 runs out.
     */
    public SmsPayScreen payScreen = new SmsPayScreen(game);
    /**
     * Reset to -1 at each state-1 key check and raised to 0 by a held vertical key.
     */
    public int hitIndex = -1;
    /**
     * Counts state-1 calls with a horizontal key, and is reset to -1 by a vertical key.
     */
    public int hitSerial = -1;
    /**
     * In handleFallInput, counts held keys 64, 128 and 1 across calls until it reaches 2, then
     * sets doubleTapped. It drops to 0 on a call with none of them held.
     */
    public int tapCount;
    /**
     * Once set, states 4 and 5 use the pushDir cycle instead of plain gravity. setState(0) clears
     * it.
     */
    public boolean doubleTapped;
    /**
     * Position saved on entering state 13 and restored by advanceScript when the state 13
     * animation ends, since updateEffects moves the player during it.
     */
    private int savedX;
    private int savedY;
    /**
     * Row of Enemy.angleTableRows to fire next during the state 13 volley, wrapping to 0 past the
     * last row.
     */
    private int eventIndex;
    /**
     * Set to -1 when no volley runs. State 13 sets it to 0 at frame 21 and back to -1 at frame 70.
     */
    private int eventStep = -1;
    /**
     * Cycle value for doubleTapped gravity in applyAcceleration, reset to 2 whenever ordinary
     * gravity applies.
     */
    public int pushDir = 2;
    /**
     * Half width of the shadow drawn while rising, shrunk each draw to no less than 5.
     */
    public int shadowWidth;
    /**
     * Static y of the last surface found by updateGround. drawShadow places the shadow there.
     */
    public static int groundY;

    // Bonus table: pairs of (property index or special code, amount), indexed by bonus id
    public static final short[][] actionTable =
            new short[][] {new short[0], new short[0], new short[0], new short[0], new short[] {6, 100, 20, 30},
                    new short[] {6, 200, 20, 40}, new short[] {7, 1, 6, 200, 20, 60},
                    new short[] {0, 5, 6, 150, 20, 40}, new short[] {12, 1, 6, 200, 20, 40},
                    new short[] {6, 200, 20, 80}, new short[] {6, 160, 20, 80},
                    new short[] {6, 200, 20, 70}, new short[] {13, 1, 6, 300, 20, 50},
                    new short[] {7, 1, 6, 200, 20, 90}, new short[] {6, 200, 20, 90},
                    new short[] {12, 1, 6, 200}, new short[] {13, 1, 6, 150, 20, 100}};

    static {
        // Only weapon 1 gets a nonzero cooldown, 20 ticks, so weapons 0 and 2 can fire on any
        // press while ammo lasts.
        ammoCost = new byte[] {0, 20, 0};
        weaponKind = 0;
        // prevWeapon -1 marks that no weapon has been picked up, so the first pickup counts as a
        // change.
        prevWeapon = -1;
    }

    /**
     * Builds the player with one BoundedValue per Actor.propertyTable entry. These must exist
     * before initProperties fills them and before bonusY reads properties[4]. It also resets the
     * static tables healthBonus, levelUps and flags and the weapon selection, so creating a player
     * resets those shared values.
     */
    public Player2() {
        stateMode = 0;
        kind = 0;
        attackKind = 0;
        maxX = 75;
        flipped = false;

        for (int i = 0; i < Actor.propertyTable.length; ++i) {
            properties[i] = new BoundedValue();
        }

        initProperties();
        bonusY = properties[4].value;
        healthBonus = new byte[] {10, 20, 30};

        for (int i = 0; i < levelUps.length; ++i) {
            levelUps[i] = 1;
        }

        for (int i = 0; i < flags.length; ++i) {
            flags[i] = 1;
        }

        weaponKind = 0;
    }

    public final void update() {
        // One-shot trigger for stage 22 during task 13. Once the player passes x 2788 it sets
        // GameCanvas.hudVisible, which is also its guard, and starts action 12 on actors[0].
        if (GameCanvas.currentStage == 22 && game.progress.getCurrentTask() == 13 && posX >= 2788
                && !GameCanvas.hudVisible) {
            GameCanvas.hudVisible = true;
            game.actors[0].setAction(12);
        }

        // updateAction runs first, so a state change at the end of an animation sets velocities
        // before updateOther turns them into targetX and targetY. applyPhysics then commits the
        // target.
        this.updateAction();
        this.updateOther();
        if (game.activeMode == 4 || game.activeMode == 16) {
            this.updateAnimation();
        }

        this.applyPhysics();
        this.updateBlink();
        this.resetAfterDeath();
        this.advanceFrame();
        respawnIfFallen();
        // Weapon cooldown drops once per update, and the clamp keeps it from going below 0.
        if (cooldown != 0) {
            --cooldown;
            if (cooldown <= 0) {
                cooldown = 0;
            }
        }
    }

    /**
     * Treats falling 48 pixels below the last 16-pixel map row as death; with mapRows 20 the limit
     * is y 368. Movement stops, and property 0 is drained only while getProBase(0) is still
     * positive, so exitLevel runs once per fall.
     */
    private void respawnIfFallen() {
        if (posY >= game.mapRows * 16 + 48) {
            velY = 0;
            velX = 0;
            if (getProBase(0) > 0) {
                changeProperty(0, -getProValue(0));
                exitLevel();
            }
        }
    }

    /**
     * Handles a death, with the visible flag preventing a second run. changeProperty(2, -1) takes
     * one from property 2 and its result picks the path. At 0 or below, the target position is
     * stored in game.playerX and playerY, and the game switches to mode 100 with SmsPayScreen on
     * screen 6 and resource 3. Otherwise respawning starts, and resetAfterDeath restores the
     * player later.
     */
    private void exitLevel() {
        if (visible) {
            visible = false;
            game.pet.visible = false;
            if (changeProperty(2, -1) <= 0) {
                game.playerX = targetX;
                game.playerY = targetY;
                game.levelTimer = 3;
                payScreen.scrollOffset = 0;
                payScreen.loadResource(3);
                SmsPayScreen.prevState = SmsPayScreen.screen;
                SmsPayScreen.setScreen(6);
                game.activeMode = 100;
            } else {
                respawning = true;
                game.busy = true;
                game.bufferBytes[3] = 1;
            }
        }
    }

    /**
     * Restores the player after a death once idleTicks passes 10. It resets the scroll and sets
     * emptyMarker and lastKeyRepeat to -1, which clampBounds treats as no x limit. It reloads the
     * position from tables.loadPoint, moves the camera there, refills property 0 to its cap and
     * clears respawning.
     */
    private void resetAfterDeath() {
        if (respawning && this.idleTicks++ > 10) {
            game.resetScroll();
            this.idleTicks = 0;
            this.setState((byte) 0);
            GameCanvas.emptyMarker = -1;
            GameCanvas.lastKeyRepeat = -1;
            tables.loadPoint(this);
            game.moveBy(posX, posY);
            visible = true;
            comboTimer = 0;
            onPlatform = false;
            respawning = false;
            // hitState 1 starts the post-respawn blink, during which checkHurt skips damage.
            hitState = 1;
            this.changeProperty(0, properties[0].cap);
            game.resetInfo();
        }

    }

    /**
     * While disabled is set, frameNo advances only after landingFrames runs out, holding one frame
     * before the flag clears. Otherwise frameNo advances every call.
     */
    public final void advanceFrame() {
        if (disabled) {
            --landingFrames;
            if (landingFrames < 0) {
                disabled = false;
                landingFrames = 1;
                ++frameNo;
            }
        } else {
            ++frameNo;
        }

    }

    /**
     * Key handling for states 0 and 1 that reads held keys rather than the pressed code. In state
     * 0, any of keys 1, 2, 4 or 8 enters state 1. In state 1, the first held key in the order 1,
     * 2, 4, 8 sets one velocity component to moveSpeed plus 4, signed per key; with moveSpeed 2,
     * key 4 gives velX -6. With none held, the player returns to state 0.
     */
    public final void handleKeyPress(int key) {
        if (!respawning) {
            switch (animIndex) {
                case 0:
                    if (GameCanvas.isKeyHeld(1)) {
                        this.setState((byte) 1);
                    } else if (GameCanvas.isKeyHeld(2)) {
                        this.setState((byte) 1);
                    } else if (GameCanvas.isKeyHeld(4)) {
                        this.setState((byte) 1);
                    } else if (GameCanvas.isKeyHeld(8)) {
                        this.setState((byte) 1);
                    }
                    break;
                case 1:
                    hitIndex = -1;
                    if (GameCanvas.isKeyHeld(1)) {
                        velY = -GameCanvas.moveSpeed - 4;
                        ++hitIndex;
                        hitSerial = -1;
                    } else if (GameCanvas.isKeyHeld(2)) {
                        velY = GameCanvas.moveSpeed + 4;
                        ++hitIndex;
                        hitSerial = -1;
                    } else if (GameCanvas.isKeyHeld(4)) {
                        velX = -GameCanvas.moveSpeed - 4;
                        ++hitSerial;
                        if (hitIndex == -1) {
                            velY = 0;
                        }
                    } else if (GameCanvas.isKeyHeld(8)) {
                        velX = GameCanvas.moveSpeed + 4;
                        ++hitSerial;
                        if (hitIndex == -1) {
                            velY = 0;
                        }
                    } else {
                        this.setState((byte) 0);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Main per-press dispatcher, ignored while respawning. It ticks comboTimer and routes the key
     * by animIndex to the ground, air, fall, attack or movement handlers. Afterwards it counts
     * down comboFrames and guardFrames, so those timers advance once per call of this method.
     */
    public final void handleKeyInput(int key) {
        if (!respawning) {
            if (comboTimer != 0 && comboTimer++ >= 3) {
                comboTimer = 0;
            }

            switch (animIndex) {
                case 0:
                    this.handleGroundInput(key);
                    break;
                case 1:
                    this.handleAirInput(key);
                    break;
                case 3:
                case 4:
                case 5:
                case 24:
                    this.handleFallInput(key);
                    break;
                case 8:
                    // In state 8, a key 16 press drops inCombo and queues the follow-up that
                    // advanceScript starts when the animation ends.
                    switch (key) {
                        case 16:
                            inCombo = false;
                            queuedAttack = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    switch (key) {
                        case 16:
                            queuedAttack = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    this.handleAttackInput(key);
                    break;
                case 18:
                    // In state 18, a held key 2 or 1 first switches to state 19. A 64 or 128 press
                    // in the same call then turns the player, raises guarding and goes to state 4.
                    if (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(1)) {
                        this.setState((byte) 19);
                    }

                    switch (key) {
                        case 64:
                            facing = 0;
                            guarding = true;
                            this.setState((byte) 4);
                            break;
                        case 128:
                            guarding = true;
                            facing = 1;
                            this.setState((byte) 4);
                            break;
                        default:
                            break;
                    }
                    break;
                case 19:
                    this.chooseIdleAction();
                    break;
                case 25:
                    // State 25 calls setState(25) again on every call while key 2 is held;
                    // releasing the key returns to state 0.
                    if (GameCanvas.isKeyHeld(2)) {
                        this.setState((byte) 25);
                    } else {
                        this.setState((byte) 0);
                    }
                    break;
                case 42:
                    // In state 42, a horizontal key starts state 43 and a held key 2 drops to
                    // state 3.
                    if (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(8)) {
                        this.setState((byte) 43);
                        break;
                    } else if (GameCanvas.isKeyHeld(2)) {
                        this.setState((byte) 3);
                    }
                    break;
                case 43:
                    this.handleMoveInput(key);
                    break;
                default:
                    break;
            }

            if (inCombo) {
                --comboFrames;
                if (comboFrames < 0) {
                    inCombo = false;
                    comboFrames = 15;
                }
            }

            if (guarding) {
                if (guardFrames > 0) {
                    --guardFrames;
                } else {
                    guarding = false;
                    guardFrames = 4;
                }
            }

        }
    }

    /**
     * State 19 handler. With key 1 held it moves up at 3 per tick, unless isInDanger(2) stops all
     * movement. With key 2 held it moves down at 3 and also switches to state 3 when
     * isInDanger(3). With neither key, it returns to state 18 unless isInDanger(2) is false and
     * isInDanger(3) is true, which gives state 3.
     */
    private void chooseIdleAction() {
        if (GameCanvas.isKeyHeld(1)) {
            if (this.isInDanger(2)) {
                velX = 0;
                velY = 0;
            } else {
                velY = -3;
                velX = 0;
            }
        } else if (GameCanvas.isKeyHeld(2)) {
            if (this.isInDanger(3)) {
                this.setState((byte) 3);
            }

            velY = 3;
            velX = 0;
        } else if (this.isInDanger(2)) {
            this.setState((byte) 18);
        } else if (this.isInDanger(3)) {
            this.setState((byte) 3);
        } else {
            this.setState((byte) 18);
        }

    }

    /**
     * State 43 handler. A horizontal key turns the player and moves it 3 per tick, dropping to
     * state 3 when isInDanger reports for the facing bit. With no key, isInDanger again gives
     * state 3, and otherwise the player returns to state 42.
     */
    private void handleMoveInput(int key) {
        if (GameCanvas.isKeyHeld(4)) {
            if (this.getFacingBit(0) == 1) {
                this.setFacing((byte) 0, (byte) 0);
            }

            if (this.isInDanger(this.getFacingBit(0))) {
                this.setState((byte) 3);
            }

            velX = -3;
        } else if (GameCanvas.isKeyHeld(8)) {
            if (this.getFacingBit(0) == 0) {
                this.setFacing((byte) 0, (byte) 1);
            }

            if (this.isInDanger(this.getFacingBit(0))) {
                this.setState((byte) 3);
            }

            velX = 3;
        } else if (this.isInDanger(this.getFacingBit(0))) {
            this.setState((byte) 3);
        } else {
            this.setState((byte) 42);
        }

    }

    /**
     * State 12 handler. A horizontal key turns the player and drifts it at 5 per tick, or stops it
     * when tryAttack returns true; with no key the drift stops and holdTicks clears. Key 16 starts
     * state 21 while jumpsUsed is below maxJumps, so with maxJumps 3 the fourth press is ignored.
     */
    private void handleAttackInput(int key) {
        if (GameCanvas.isKeyHeld(4)) {
            if (this.getFacingBit(0) == 1) {
                this.setFacing((byte) 0, (byte) 0);
            }

            ++holdTicks;
            if (holdTicks >= 4) {
                holdTicks = 4;
            }

            velX = this.tryAttack() ? 0 : -5;
        } else if (GameCanvas.isKeyHeld(8)) {
            if (this.getFacingBit(0) == 0) {
                this.setFacing((byte) 0, (byte) 1);
            }

            ++holdTicks;
            if (holdTicks >= 4) {
                holdTicks = 4;
            }

            velX = this.tryAttack() ? 0 : 5;
        } else {
            velX = 0;
            holdTicks = 0;
        }

        switch (key) {
            case 16:
                if (jumpsUsed >= maxJumps) {
                    return;
                }

                this.setState((byte) 21);
                ++jumpsUsed;
                holdTicks = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Ground handler for the pressed key code, followed by a held-key check that can override the
     * state just chosen. For example, pressing 64 selects state 4, but a held key 4 or 8 in the
     * same call replaces it at once with state 1.
     */
    private void handleGroundInput(int key) {
        switch (key) {
            case 1:
                this.setState((byte) 5);
                break;
            case 2: {
                int[] sensor = this.getSensor(5);
                // Key 2 drops into state 3 only over slot value 5 under sensor 5, outside stage 2
                // and while hasHolder is true. comboTimer then starts counting.
                if (game.findSlot(sensor[0], sensor[1]) == 5 && GameCanvas.currentStage != 2 && this.hasHolder()) {
                    this.setState((byte) 3);
                    comboTimer = 1;
                }
                break;
            }
            case 16:
                // Key 16 is ignored in stage 0 and when Sprite.checkGoal reports true. With
                // inCombo and frames left it chains into state 9; otherwise it starts state 8.
                if (Sprite.checkGoal() || GameCanvas.currentStage == 0) {
                    return;
                }

                if (inCombo) {
                    if (comboFrames > 0) {
                        this.setState((byte) 9);
                        inCombo = false;
                    }
                } else if (GameCanvas.currentStage != 0) {
                    this.setState((byte) 8);
                }
                break;
            case 32:
                if (GameCanvas.currentStage == 0) {
                    return;
                }

                if (weaponKind == -1) {
                    return;
                }

                // Firing needs ammo and a zero cooldown. With weapon 1 and 50 rounds, state 44
                // starts, ammo becomes 49 and cooldown 20, so the next shot waits 20 updates.
                if (ammo[weaponKind] > 0 && weaponKind != -1 && cooldown == 0) {
                    this.setState((byte) 44);
                    --ammo[weaponKind];
                    if (weaponKind != -1) {
                        cooldown = ammoCost[weaponKind];
                    }
                }
                break;
            case 64:
                if (facing == 1) {
                    this.setFacing((byte) 0, (byte) 0);
                }

                moveMode = 1;
                this.setState((byte) 4);
                break;
            case 128:
                if (facing == 0) {
                    this.setFacing((byte) 0, (byte) 1);
                }

                moveMode = 1;
                this.setState((byte) 4);
                break;
            case 256:
                if (GameCanvas.currentStage == 0) {
                    return;
                }

                // Keys 256 and 512 open SmsPayScreen with resource 2 unless the stage is 2,
                // GameCanvas.isExtraMode is set or SmsPayScreen.typeTwoCount is 1. Only in those
                // cases does a full property 1 allow state 13 or 53.
                if (GameCanvas.currentStage != 2 && !GameCanvas.isExtraMode && SmsPayScreen.typeTwoCount != 1) {
                    game.levelTimer = 2;
                    payScreen.scrollOffset = 0;
                    payScreen.loadResource(2);
                    SmsPayScreen.prevState = SmsPayScreen.screen;
                    SmsPayScreen.setScreen(6);
                    game.activeMode = 100;
                } else if (properties[1].value >= properties[1].cap) {
                    this.setState((byte) 13);
                    game.clearPending();
                }
                break;
            case 512:
                if (GameCanvas.currentStage == 0) {
                    return;
                }

                if (GameCanvas.currentStage != 2 && !GameCanvas.isExtraMode && SmsPayScreen.typeTwoCount != 1) {
                    game.levelTimer = 2;
                    payScreen.scrollOffset = 0;
                    payScreen.loadResource(2);
                    SmsPayScreen.prevState = SmsPayScreen.screen;
                    SmsPayScreen.setScreen(6);
                    game.activeMode = 100;
                } else if (properties[1].value >= properties[1].cap) {
                    this.setState((byte) 53);
                }
                break;
            default:
                break;
        }

        if (GameCanvas.isKeyHeld(4)) {
            if (facing == 1) {
                this.setFacing((byte) 0, (byte) 0);
            }

            this.setState((byte) 1);
        } else if (GameCanvas.isKeyHeld(8)) {
            if (facing == 0) {
                this.setFacing((byte) 0, (byte) 1);
            }

            this.setState((byte) 1);
        }

    }

    /**
     * State 1 handler. A held horizontal key turns the player and moves it at 6 per tick, but when
     * attackKind is 3, key 8 ends the method before the pressed code is handled. With no
     * horizontal key, the player returns to state 0 before the pressed key is handled.
     */
    private void handleAirInput(int key) {
        if (GameCanvas.isKeyHeld(4)) {
            if (facing == 1) {
                this.setFacing((byte) 0, (byte) 0);
            }

            velX = -6;
        } else if (GameCanvas.isKeyHeld(8)) {
            if (attackKind == 3) {
                return;
            }

            if (facing == 0) {
                this.setFacing((byte) 0, (byte) 1);
            }

            velX = 6;
        } else {
            this.setState((byte) 0);
        }

        switch (key) {
            case 1:
                // airAttackCount is cleared first, so setState(5) counts this as the first request
                // and performs the arc jump.
                airAttackCount = 0;
                this.setState((byte) 5);
                return;
            case 16:
                if (inCombo) {
                    if (comboFrames > 0) {
                        this.setState((byte) 9);
                        inCombo = false;
                        return;
                    }
                    break;
                }

                if (GameCanvas.currentStage != 0) {
                    this.setState((byte) 8);
                }
                break;
            case 64:
                if (facing == 1) {
                    this.setFacing((byte) 0, (byte) 0);
                }

                moveMode = 1;
                this.setState((byte) 4);
                return;
            case 128:
                if (facing == 0) {
                    this.setFacing((byte) 0, (byte) 1);
                }

                moveMode = 1;
                this.setState((byte) 4);
                return;
            default:
                break;
        }

    }

    /**
     * Handler for states 3, 4, 5 and 24. Horizontal keys steer at 6 per tick unless tryAttack
     * stops it. Each held key among 64, 128 and 1 adds to tapCount, so holding one for two calls,
     * or two of them in one call, sets doubleTapped; a call with none held clears the count. Key
     * 16 starts state 21 within the maxJumps limit, but not in stage 0.
     */
    private void handleFallInput(int key) {
        if (GameCanvas.isKeyHeld(4)) {
            if (facing == 1) {
                this.setFacing((byte) 0, (byte) 0);
            }

            velX = this.tryAttack() ? 0 : -6;
        } else if (GameCanvas.isKeyHeld(8)) {
            if (facing == 0) {
                this.setFacing((byte) 0, (byte) 1);
            }

            velX = this.tryAttack() ? 0 : 6;
        }

        int pressed = 0;
        if (GameCanvas.isKeyHeld(64)) {
            if (!doubleTapped) {
                ++tapCount;
                if (tapCount >= 2) {
                    doubleTapped = true;
                    tapCount = 0;
                }
            }

            pressed = 1;
        }

        if (GameCanvas.isKeyHeld(128)) {
            if (!doubleTapped) {
                ++tapCount;
                if (tapCount >= 2) {
                    doubleTapped = true;
                    tapCount = 0;
                }
            }

            pressed = 2;
        }

        if (GameCanvas.isKeyHeld(1)) {
            if (!doubleTapped) {
                ++tapCount;
                if (tapCount >= 2) {
                    doubleTapped = true;
                    tapCount = 0;
                }
            }

            pressed = 3;
        }

        if (pressed == 0) {
            tapCount = 0;
        }

        switch (key) {
            case 16:
                if (GameCanvas.currentStage == 0) {
                    return;
                }

                if (jumpsUsed >= maxJumps) {
                    return;
                }

                this.setState((byte) 21);
                ++jumpsUsed;
                break;
            default:
                break;
        }
    }

    /**
     * Post-hit blink. A non-zero hitState rises by one per tick and wraps to 0 at blinkPeriod, so
     * starting from 1 it lasts 29 ticks.
     */
    private void updateBlink() {
        if (hitState != 0) {
            ++hitState;
            if (hitState >= blinkPeriod) {
                hitState = 0;
            }
        }

    }

    /**
     * Enters a state. Each case sets velocities and state-specific counters, then changeFrame
     * loads the new animation from byteGridA for the current attackKind. Any exception is caught
     * and printed with the step reached, leaving whatever was set before the failure. States not
     * listed stop all movement.
     */
    public final void setState(byte newState) {
        int step = 0;

        try {
            switch (newState) {
                case 0:
                    // attackKind 18 keeps a forward drift of moveSpeed in state 0 except in mode
                    // 4.
                    if (attackKind == 18) {
                        if (game.activeMode != 4) {
                            velX = GameCanvas.moveSpeed;
                        } else {
                            velX = 0;
                        }

                        velY = 0;
                    } else {
                        velY = 0;
                        velX = 0;
                    }

                    // Landing clears the double-tap gravity mode, bufferBytes[1], the air-jump
                    // counter and the jump counter.
                    doubleTapped = false;
                    game.bufferBytes[1] = 0;
                    airAttackCount = 0;
                    jumpsUsed = 0;
                    break;
                case 1:
                    if (attackKind != 18) {
                        velX = this.applyFacing(6);
                        velY = 0;
                    }
                    break;
                case 3:
                    velX = velX;
                    velY = velY;
                    game.clearPending2();
                    break;
                case 4:
                    // State 4 arc: setRank(4), then computeArc turns the rank into an initial
                    // velY. Mode 16 uses a larger argument and faster horizontal speed.
                    if (game.activeMode == 16) {
                        velX = this.applyFacing(8);
                        this.setRank(4);
                        velY = this.computeArc(this.getRank(), 80);
                    } else {
                        velX = this.applyFacing(6);
                        this.setRank(4);
                        velY = this.computeArc(this.getRank(), 60);
                    }

                    game.isPausedAlt = false;
                    break;
                case 5:
                    // Only the first request since airAttackCount was reset performs the jump. The
                    // second and later ones return before changeFrame, so the current state and
                    // animation stay as they were.
                    if (++airAttackCount > 2) {
                        return;
                    }

                    if (airAttackCount == 2) {
                        return;
                    }

                    if (airAttackCount == 1) {
                        this.setRank(4);
                        velY = this.computeArc(this.getRank(), 60);
                    } else {
                        velY = -8;
                    }

                    animIndex = newState;
                    game.isPausedAlt = false;
                    break;
                case 8:
                    velY = 0;
                    velX = 0;
                    comboFrames = 20;
                    inCombo = true;
                    break;
                case 9:
                    velY = 0;
                    velX = 0;
                    break;
                case 10:
                    velY = 0;
                    velX = 0;
                    comboFrames = 20;
                    break;
                case 11:
                    // Knockback: hitState 1 starts the blink, the combo count clears, velX is
                    // applyFacing(5) negated, and a small arc is added unless attackKind is 18.
                    hitState = 1;
                    GameCanvas.comboCount = 0;
                    game.clearPending2();
                    velX = -this.applyFacing(5);
                    if (attackKind != 18) {
                        this.setRank(2);
                        velY = this.computeArc(this.getRank(), 25);
                    } else {
                        velY = 0;
                    }
                    break;
                case 12:
                    jumpsUsed = 0;
                    // Bounce state: the jump counter resets, and the arc is taller in stage 23.
                    if (game.activeMode == 4) {
                        velX = 8;
                    }

                    this.setRank(2);
                    if (GameCanvas.currentStage == 23) {
                        velY = this.computeArc(this.getRank(), 160);
                    } else {
                        velY = this.computeArc(this.getRank(), 120);
                    }

                    game.isPausedAlt = false;
                    break;
                case 13:
                    // The position is saved because updateEffects moves and hides the player
                    // during state 13; advanceScript restores it when the animation ends.
                    savedX = posX;
                    savedY = posY;
                    velY = 0;
                    velX = 0;
                    this.setProValue(1, 0, 2);
                    break;
                case 14: {
                    // The step values record how far the case got, for the message printed by the
                    // catch.
                    step = 1;
                    game.clearPending2();
                    step = 2;
                    velX = this.tryAttack() ? 0 : -this.applyFacing(4);
                    step = 3;
                    if (attackKind != 18) {
                        step = 4;
                        this.setRank(2);
                        step = 5;
                        velY = this.computeArc(this.getRank(), 40);
                        step = 6;
                    } else {
                        step = 7;
                        velY = 8;
                        step = 9;
                    }

                    step = 11;
                    // State 14 detaches from any holder the player was attached to.
                    if (holder != null) {
                        step = 12;
                        this.detach();
                        step = 13;
                    }
                    break;
                }
                case 21:
                    velX = velX;
                    velY = velY;
                    break;
                case 22:
                    velY = 0;
                    velX = 0;
                    break;
                case 43:
                    velX = this.applyFacing(3);
                    velY = 0;
                    break;
                case 52:
                    velY = 0;
                    velX = 0;
                    this.setRank(2);
                    break;
                case 53:
                    // showExit spawns an effect at the pet before setProValue resets property 1.
                    this.showExit();
                    velY = 0;
                    velX = 0;
                    this.setProValue(1, 0, 1);
                    break;
                default:
                    velY = 0;
                    velX = 0;
                    break;
            }

            step = 14;
            // changeFrame runs after the switch for every state except the early returns in case
            // 5.
            this.changeFrame(newState, GameDataLoader.byteGridA[attackKind]);
            step = 15;
        } catch (Exception e) {
            System.out.println(new StringBuffer("changeAction----------------------e===")
                    .append(e).append("   ").append("debug====").append(step)
                    .toString());
        }
    }

    /**
     * Reports whether the player is in state 13, the state key 256 enters when property 1 is full.
     */
    public final boolean isInDash() {
        if (animIndex == 13) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets both the current and the target position, so a later commit of targetX and targetY in
     * the same tick does not move the player back.
     */
    public final void setPosition(int x, int y) {
        targetX = x;
        posX = x;
        targetY = y;
        posY = y;
    }

    /**
     * Movement integration, active only when game.stageIndex is 9. Acceleration and tryAttack
     * adjust velocity, collision adjusts targetX and targetY, the target is committed to the
     * position, and only then are the stage limits enforced.
     */
    private void applyPhysics() {
        if (game.stageIndex == 9) {
            this.applyAcceleration();
            this.resolveCollision();
            posX = targetX;
            posY = targetY;
            this.clampBounds();
        }
    }

    /**
     * Advances the animation script before reading the current frame, because frameNo can run past
     * the end of frames until advanceScript wraps it. Exceptions are printed with the state and
     * swallowed.
     */
    private void updateAction() {
        int step = 0;

        try {
            this.advanceScript();
            frame = frames[frameNo];
            this.updateEffects();
        } catch (Exception e) {
            System.out.println(new StringBuffer("actionUpdate error ")
                    .append(e).append(" actionState = ").append(animIndex)
                    .append(" debug = ").append(0).toString());
        }

    }

    /**
     * Runs once the frame counter passes the last frame: it rewinds to frame 0 and picks the next
     * state from animIndex and attackKind. For example, state 8 with attackKind 0 goes to 9 if an
     * attack is queued and back to 0 otherwise, state 24 follows moveMode, and state 22 ends in
     * exitLevel. States with no case loop their animation.
     */
    public final void advanceScript() {
        if (frameNo >= frames.length) {
            frameNo = 0;
            switch (animIndex) {
                case 8:
                    switch (attackKind) {
                        case 0:
                        case 1:
                        case 18:
                            if (queuedAttack) {
                                this.setState((byte) 9);
                                queuedAttack = false;
                                return;
                            } else {
                                this.setState((byte) 0);
                                return;
                            }
                        case 2:
                            this.setState((byte) 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (attackKind) {
                        case 0:
                        case 1:
                            this.setState((byte) 0);
                            return;
                        case 2:
                            this.setState((byte) 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    switch (attackKind) {
                        case 0:
                        case 1:
                            if (queuedAttack) {
                                this.setState((byte) 52);
                                queuedAttack = false;
                            } else {
                                this.setState((byte) 0);
                            }

                            return;
                        case 2:
                            this.setState((byte) 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    if (attackKind == 18) {
                        this.setState((byte) 0);
                    }
                    break;
                case 13:
                    visible = true;
                    this.setPosition(savedX, savedY);
                    this.setState((byte) 0);
                    break;
                case 14:
                    if (attackKind == 18) {
                        this.setState((byte) 22);
                    }
                    break;
                case 17:
                    this.setState((byte) 0);
                    game.bufferBytes[1] = 0;
                    break;
                case 20:
                case 25:
                case 29:
                    this.setState((byte) 25);
                    break;
                case 21:
                    this.setState((byte) 3);
                    break;
                case 22:
                    this.exitLevel();
                    break;
                case 24:
                    switch (moveMode) {
                        case 0:
                            this.setState((byte) 5);
                            return;
                        case 1:
                            this.setState((byte) 4);
                            return;
                        case 2:
                            this.setState((byte) 12);
                            break;
                        default:
                            break;
                    }
                    break;
                case 44:
                    this.setState((byte) 0);
                    break;
                case 50:
                    if (attackKind == 18) {
                        velX = 0;
                        velY = 0;
                        // For attackKind 18, state 50 ends by placing the player at x 200, y 152
                        // with no velocity.
                        targetX = 200;
                        posX = 200;
                        targetY = 152;
                        posY = 152;
                        this.setState((byte) 0);
                    }
                    break;
                case 52:
                    this.setState((byte) 0);
                    break;
                case 53:
                    crouching = false;
                    this.setState((byte) 0);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Per-frame side effects of the current state. Attack states test their hitbox against
     * interactables and targets every frame, state 13 runs a timed sequence, state 44 spawns the
     * weapon projectile on one fixed frame, and state 52 also clears an area.
     */
    public final void updateEffects() {
        switch (animIndex) {
            case 8:
            case 9:
            case 10:
            case 21:
                switch (attackKind) {
                    case 0:
                    case 1:
                    case 2:
                        this.applyItemEffects();
                        break;
                    default:
                        break;
                }
                break;
            // State 13 with attackKind 0 runs this timeline. Frames 1 and 8 spawn an effect, the
            // player hides at frame 2, moves to 160, 120 from the camera origin at frame 8 and
            // reappears at 9, and frames 21 to 70 fire the volley. The tail is counted back from
            // frames.length: with 100 frames, frame 92 sets bufferBytes and fadeLevel 255, 93
            // spawns an effect and 96 hides the player.
            case 13:
                switch (attackKind) {
                    case 0:
                        if (frameNo == 1) {
                            Effect.spawnEffect(posX, posY, 1, 13, 3, 0, 0, 7);
                        } else if (frameNo == 2) {
                            visible = false;
                        } else if (frameNo == 8) {
                            this.setPosition(game.cameraX2 + 160, game.cameraY2 + 120);
                            Effect.spawnEffect(posX, posY, 1, 13, 3, 0, 0, 7);
                        } else if (frameNo == 9) {
                            visible = true;
                        } else if (frameNo == 14) {
                            game.bufferBytes[1] = 1;
                            game.fillArea(-1, 0, -1, 7);
                        } else if (frameNo == 21) {
                            eventIndex = 0;
                            eventStep = 0;
                        } else if (frameNo == 29) {
                            game.bufferBytes[1] = 2;
                        } else if (frameNo == 70) {
                            eventStep = -1;
                            eventIndex = 0;
                        } else if (frameNo == this.frames.length - 8) {
                            game.bufferBytes[1] = 0;
                            game.bufferBytes[0] = 1;
                            DrawUtil.fadeLevel = 255;
                        } else if (frameNo == this.frames.length - 7) {
                            Effect.spawnEffect(posX, posY, 1, 13, 3, 0, 0, 7);
                        } else if (frameNo == this.frames.length - 4) {
                            visible = false;
                        }

                        // During the volley, each tick fires one row of angleTableRows from 20
                        // pixels ahead, one bullet per angle. The tick after the last row only
                        // resets the index, so the rows repeat with a one-tick gap.
                        if (eventStep != -1) {
                            if (eventIndex < Enemy.angleTableRows.length) {
                                for (int i = 0; i < Enemy.angleTableRows[eventIndex].length; ++i) {
                                    Enemy.spawnAtAngle(0, this.applyFacing(10), 15 + properties[18].value,
                                            posX + this.applyFacing(20), posY, 2,
                                            Enemy.angleTableRows[eventIndex][i], game.bullets, 7, facing);
                                }

                                ++eventIndex;
                            } else {
                                eventIndex = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }

                this.applyItemEffects();
                break;
            case 44:
                // The projectile starts 20 pixels ahead in the facing direction. Each weapon
                // spawns on its own frame, 2, 4 or 2, with properties[17] added to its base value.
                int offset = facing == 1 ? 20 : -20;
                switch (weaponKind) {
                    case 0:
                        if (frameNo == 2) {
                            Enemy.spawnMoving(0, this.applyFacing(jumpOffsets[weaponKind]),
                                    -15, 25 + properties[17].value, posX + offset,
                                    posY - 33, 1, 8, game.bullets, 2);
                        }
                        break;
                    case 1:
                        if (frameNo == 4) {
                            Enemy.spawnAtAngle(0, this.applyFacing(jumpOffsets[weaponKind]),
                                    9 + properties[17].value, posX + offset,
                                    posY - 22, 1, 7, game.bullets, 4, facing);
                        }
                        break;
                    case 2:
                        if (frameNo == 2) {
                            Enemy.spawnAtAngle(0, this.applyFacing(jumpOffsets[weaponKind]),
                                    9 + properties[17].value, posX + offset,
                                    posY - 22, 1, 9, game.bullets, 0, facing);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 52:
                this.applyItemEffects();
                // While rising, state 52 holds frameNo at 0 and shows frame 57.
                if (velY < 0) {
                    frame = 57;
                    frameNo = 0;
                }

                switch (frameNo) {
                    case 5:
                        game.fillArea(-1, 0, -1, 7);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * True when the tile under sensor 6 is one Actor.canHang accepts at the current vertical
     * speed.
     */
    private boolean isOnTarget() {
        int[] sensor = this.getSensor(6);
        int tile = game.findSlot(sensor[0], sensor[1]);
        if (Actor.canHang(tile, velY)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the order in which the two axes are resolved, and is skipped in stage 3.
     * resolveVertical works on velX through stepToEdge(0) and snapToTile(0), while
     * resolveHorizontal works on velY. So states 3, 5, 14 and 20, and state 4 over a hang tile,
     * settle the y axis first, and all other states settle x first.
     */
    private void resolveCollision() {
        if (GameCanvas.currentStage != 3) {
            switch (animIndex) {
                case 3:
                case 5:
                case 14:
                case 20:
                    this.resolveHorizontal();
                    this.resolveVertical();
                    break;
                case 4:
                    if (this.isOnTarget()) {
                        this.resolveHorizontal();
                        this.resolveVertical();
                    } else {
                        this.resolveVertical();
                        this.resolveHorizontal();
                    }
                    break;
                default:
                    this.resolveVertical();
                    this.resolveHorizontal();
            }

        }
    }

    /**
     * X axis: when moving sideways and stepToEdge(0) reports contact, the y pass runs again before
     * snapToTile(0) pushes targetX out of a wall.
     */
    private void resolveVertical() {
        if (velX != 0 && this.stepToEdge(0)) {
            this.resolveHorizontal();
        }

        this.snapToTile(0);
    }

    /**
     * Y axis. Rising into contact in states 4 and 5 sets velY to 1, so the fall begins next tick.
     * Falling into contact lands the player: most jump and hit states return to 0, state 14 goes
     * to 22, and state 21 lands only outside mode 16, where it stops instead. With no vertical
     * speed, snapToTile(1) checks for ground unless attackKind is 18.
     */
    private void resolveHorizontal() {
        if (velY < 0) {
            if (this.stepToEdge(1)) {
                switch (animIndex) {
                    case 4:
                    case 5:
                        velY = 1;
                        break;
                    default:
                        break;
                }
            }
        } else if (velY > 0) {
            if (this.stepToEdge(1)) {
                switch (animIndex) {
                    case 3:
                    case 4:
                    case 5:
                    case 11:
                    case 12:
                        this.setState((byte) 0);
                        break;
                    case 14:
                        this.setState((byte) 22);
                        break;
                    case 21:
                        if (game.activeMode != 16) {
                            this.setState((byte) 0);
                        } else {
                            velX = 0;
                            velY = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (attackKind != 18) {
            this.snapToTile(1);
        }

    }

    /**
     * Corrects targetX against walls and starts falls, doing nothing while on a platform. For axis
     * 0 it scans the rows of the sensor column on the facing side. Where isPassable returns true,
     * it places targetX half a body width from the tile edge: facing right at column 10 with half
     * width 12 gives 10*16 - 12 = 148, and facing left at column 9 gives 10*16 + 12 = 172.
     */
    private void snapToTile(int axis) {
        if (!onPlatform) {
            if (axis == 0) {
                // halfWidth is frame width plus margin for this state. The frame tables hold two
                // entries per state, hence index animIndex*2.
                int halfWidth = GameDataLoader.frameWidths[kind][animIndex << 1] + GameDataLoader.frameMargins[kind][animIndex << 1];
                int topRow = this.getSensor(2)[1];
                int bottomRow = this.getSensor(3)[1];
                int column = this.getSensor(2)[0];
                if (facing == 1) {
                    for (int row = topRow; row <= bottomRow; ++row) {
                        if (Actor.isPassable(game.findSlot(column, row), this)) {
                            targetX = column * 16 - halfWidth;
                        }
                    }
                } else {
                    int leftTop = this.getSensor(0)[1];
                    int leftBottom = this.getSensor(1)[1];
                    int leftColumn = this.getSensor(0)[0];

                    for (int row = leftTop; row <= leftBottom; ++row) {
                        if (Actor.isPassable(game.findSlot(leftColumn, row), this)) {
                            targetX = (leftColumn + 1) * 16 + halfWidth;
                        }
                    }
                }
            } else if (axis == 1) {
                // Axis 1: in states 0, 1, 22 and 48 the player starts falling (state 3) when
                // stepToEdge(1) finds nothing, no link, holder, platform or held asset supports
                // it, and the sensor 5 slot is neither 5 nor -5.
                switch (animIndex) {
                    case 0:
                    case 1:
                    case 22:
                    case 48: {
                        int[] sensor = this.getSensor(5);
                        if (!this.stepToEdge(1) && !this.hasLink() && !this.hasHolder() && !onPlatform
                                && !this.isHolding() && game.findSlot(sensor[0], sensor[1]) != 5
                                && game.findSlot(sensor[0], sensor[1]) != -5) {
                            this.setState((byte) 3);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // In state 0, standing on a hangable tile while hasHolder is true also starts a
                // fall.
                switch (animIndex) {
                    case 0: {
                        int[] sensor = this.getSensor(6);
                        int tile = game.findSlot(sensor[0], sensor[1]);
                        if (tile != 5 && tile != -5 && Actor.canHang(tile, velY) && this.hasHolder()) {
                            this.setState((byte) 3);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Caps falling speed at 20 pixels per tick; upward speed is not limited here.
     */
    private void clampSpeed() {
        if (velY > 20) {
            velY = 20;
        }

    }

    /**
     * Per-state gravity: 3 per tick for falls, 2 for knockback, and getRank for rising bounces and
     * state 52. For doubleTapped states 4 and 5, pushDir adds 2, 1, 2 in a repeating cycle, 5 per
     * three ticks instead of 9. Attack states lose upward speed at 8 per tick and gain downward
     * speed at 1 up to 18. tryAttack runs afterwards, except in stage 3.
     */
    private void applyAcceleration() {
        if (GameCanvas.currentStage != 3) {
            switch (animIndex) {
                case 3:
                case 14:
                    velY += 3;
                    this.clampSpeed();
                    break;
                case 4:
                case 5:
                    if (!doubleTapped) {
                        velY += 3;
                        pushDir = 2;
                    } else {
                        int speed = velY;
                        int push;
                        if (pushDir > 0) {
                            push = pushDir--;
                        } else {
                            pushDir += 2;
                            push = pushDir;
                        }

                        velY = speed + push;
                    }

                    this.clampSpeed();
                    break;
                case 8:
                case 9:
                case 10:
                case 21:
                    if (velY < 0) {
                        velY += 8;
                    } else if (velY > 0) {
                        velY = velY > 18 ? 18 : velY + 1;
                    }
                    break;
                case 11:
                    velY += 2;
                    this.clampSpeed();
                    break;
                case 12:
                    if (velY < 0) {
                        velY += this.getRank();
                    } else {
                        velY += 6;
                    }

                    this.clampSpeed();
                    break;
                case 52:
                    velY += this.getRank();
                    this.clampSpeed();
                    break;
                default:
                    break;
            }

            this.tryAttack();
        }
    }

    /**
     * Steps the cutscene script by moving frameIndex to the next command of
     * personScripts[actionId]. Past the end, the stage decides what finishing does, mostly setting
     * game.scriptDone. Otherwise the command's first value selects the action. Codes 100 to 118
     * handled here set waits, camera locks, key waits, dialogs and demo-actor restarts. Other
     * non-negative codes enter that state, and negative codes run game event -code - 1 after
     * choosing a phase.
     */
    public final void onFrameEnd() {
        int step = 0;

        try {
            ++frameIndex;
            if (frameIndex >= GameDataLoader.personScripts[actionId].length) {
                switch (GameCanvas.currentStage) {
                    case 0:
                        // Stage 0 script 1 ends by spawning the pet beside the player, granting
                        // the first rewardTable entry and restarting the stage music.
                        if (actionId == 1) {
                            game.scriptDone = true;
                            game.pet.spawn(posX - (drawMode == 1 ? 20 : -20), posY - 30,
                                    21, 12, 1, 37);
                            game.player.properties[GameCanvas.rewardTable[0][1]].value +=
                                    GameCanvas.rewardTable[0][2];
                            GameCanvas.lastReward[0] = GameCanvas.rewardTable[0][2];
                            game.audio.playMusic(GameCanvas.currentStage);
                            GameCanvas.alertDelay = 0;
                            return;
                        }

                        // Script 23 restarts demo actor 0 on script 16 from the beginning.
                        // frameIndex -1 becomes 0 on the next call.
                        if (actionId == 23) {
                            game.progress.setTaskState(0, (byte) 0);
                            game.demoActors[0].actionId = 16;
                            game.demoActors[0].frameIndex = -1;
                            game.demoActors[0].onFrameEnd();
                            game.currentDialog =
                                    new MessageBox(MessageBox
                                            .wrapText(game.labelFor(115), GameCanvas.font, MessageBox.panelWidth),
                                            game);
                            game.setPhase((byte) 0);
                            return;
                        }
                        return;
                    case 2:
                    case 12:
                    case 20:
                    case 25:
                        game.scriptDone = true;
                        return;
                    case 21:
                        game.pet.spawned = false;
                        game.pet.visible = false;
                        game.scriptDone = true;
                        // The stage 21 script end returns to stage 0 and switches the mode through
                        // setMode.
                        GameCanvas.currentStage = 0;
                        game.setMode((byte) 0, (byte) 15);
                        break;
                    case 22:
                        GameCanvas.hudVisible = true;
                        game.scriptDone = true;
                        return;
                    default:
                        break;
                }
                return;
            }

            frameData = GameDataLoader.personScripts[actionId][frameIndex];
            switch (frameData[0]) {
                case 4:
                    // Command 4 enters state 4 and, when it has an argument, waits that many ticks
                    // through frameTimer and frameDelay.
                    this.setState((byte) frameData[0]);
                    if (frameData.length > 1) {
                        frameTimer = 1;
                        frameDelay = frameData[1];
                    }
                    return;
                case 13:
                case 53:
                    this.setState((byte) frameData[0]);
                    return;
                case 100:
                    frameTimer = 1;
                    frameDelay = frameData[1];
                    return;
                case 101:
                    this.setFacing((byte) 0, (byte) frameData[1]);
                    frameTimer = 1;
                    frameDelay = frameData[2];
                    return;
                case 104:
                    DrawUtil.fadeLevel = 0;
                    frameTimer = 1;
                    frameDelay = frameData[1];
                    return;
                case 105:
                    frameTimer = 1;
                    frameDelay = frameData[1];
                    return;
                case 106:
                    // Command 106 sets a camera target and speed and pauses the game;
                    // hasFinishedFrame ends it when the camera crosses the target.
                    cameraLockX = frameData[1];
                    cameraLockY = frameData[2];
                    cameraSpeedX = frameData[3];
                    cameraSpeedY = frameData[4];
                    GameCanvas.paused = true;
                    return;
                case 107:
                    frameTimer = 1;
                    frameDelay = frameData[1];
                    GameCanvas.paused = true;
                    return;
                case 108:
                    // Command 108 keeps the whole row so that hasFinishedFrame can compare its key
                    // code.
                    pendingScript = frameData;
                    return;
                case 109:
                    frameTimer = 1;
                    frameDelay = frameData[1];
                    game.fillArea(-1, 0, -1, 7);
                    return;
                case 110:
                    // Command 110 stores a state in pendingState, and hasFinishedFrame returns
                    // false for it.
                    pendingState = frameData[1];
                    return;
                case 111:
                    scriptEvent = (byte) frameData[1];
                    frameTimer = 1;
                    frameDelay = frameData[2];
                    switch (scriptEvent) {
                        case 0:
                            GameCanvas.paused = frameDelay != 0;
                            return;
                        case 1:
                            return;
                        case 2:
                            ((Boss) game.actors[1]).ready = true;
                            return;
                        case 3:
                            GameCanvas.showHint = true;
                            break;
                        default:
                            break;
                    }
                    return;
                case 112:
                    game.organs[2].setActive(true);
                    game.organs[2].setVisible(true);
                    game.organs[2].setMode(1);
                    return;
                case 113:
                    // Command 113 acts only on an organ of type 4: it sets the organ's mode and
                    // restarts demo actor 0 on the script with the same number.
                    switch (game.organs[frameData[1]].getType()) {
                        case 4:
                            game.organs[frameData[1]].setMode(frameData[2]);
                            game.demoActors[0].actionId = (byte) frameData[2];
                            game.demoActors[0].frameIndex = -1;
                            game.demoActors[0].onFrameEnd();
                            break;
                        default:
                            break;
                    }
                    return;
                case 114:
                    // Command 114 restarts a demo actor on script 2, 12, 13 or 17. Script 12 goes
                    // to the last demo actor and the others to the first. Setting frameIndex to -1
                    // makes the following onFrameEnd call start at command 0.
                    switch (frameData[1]) {
                        case 2:
                            game.demoActors[0].actionId = (byte) frameData[1];
                            game.demoActors[0].frameIndex = -1;
                            game.demoActors[0].onFrameEnd();
                            return;
                        case 12: {
                            int last = game.demoActors.length - 1;
                            game.demoActors[last].actionId = (byte) frameData[1];
                            game.demoActors[last].frameIndex = -1;
                            game.demoActors[last].onFrameEnd();
                            return;
                        }
                        case 13:
                            game.demoActors[0].actionId = (byte) frameData[1];
                            game.demoActors[0].frameIndex = -1;
                            game.demoActors[0].onFrameEnd();
                            return;
                        case 17:
                            game.demoActors[0].actionId = (byte) frameData[1];
                            game.demoActors[0].frameIndex = -1;
                            game.demoActors[0].onFrameEnd();
                            break;
                        default:
                            break;
                    }
                    return;
                case 115:
                    return;
                case 118:
                    game.currentDialog = new MessageBox(MessageBox.wrapText(game.labelFor(frameData[1]),
                            Font.getFont(0, 0, 8), MessageBox.textWidth), game);
                    return;
                default: {
                    if (frameData[0] >= 0) {
                        this.setState((byte) frameData[0]);
                        return;
                    }

                    step = 1;
                    // Negative codes name events, so -3 runs event 2. The phase is set to 19 in
                    // mode 16 and to 5 otherwise before the event runs.
                    int event = Math.abs(frameData[0]) - 1;
                    step = 3;
                    if (game.activeMode == 16) {
                        step = 4;
                        game.setPhase((byte) 19);
                    } else {
                        step = 5;
                        game.setPhase((byte) 5);
                    }

                    step = 6;
                    game.runEvent(event);
                    step = 7;
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("nextdemoAction error = ")
                    .append(e).append("  ap  = ").append(frameIndex)
                    .append(" dp = ").append(actionId)
                    .append(",debug ").append(step).toString());
        }

    }

    /**
     * Places the player for a scripted scene: it makes the player visible, points the camera at x,
     * y, sets facing and attackKind, then starts the action.
     */
    public final void applyState(int attack, int x, int y, int facing, int action) {
        game.player.visible = true;
        game.placeCamera(x, y);
        this.facing = facing;
        attackKind = (byte) attack;
        this.setAction(action);
    }

    /**
     * Uses the hitbox of the current attackKind for interactable objects first and hit targets
     * second.
     */
    private void applyItemEffects() {
        int[] box = this.getHitBoxFor(attackKind);
        game.checkInteractables(box);
        game.checkHitTargets(box);
    }

    /**
     * Marks each movable demo actor engaged while the player's anchor overlaps its contact bounds,
     * and sets its type from its own attackKind; an actor with attackKind 8 is left as it was.
     * Actors that cannot move or do not overlap are marked not engaged.
     */
    public final void checkEnemies() {
        if (game.demoActors != null) {
            for (int i = 0; i < game.demoActors.length; ++i) {
                if (game.demoActors[i].canMove
                        && intersects(this.getAnchor(true), game.demoActors[i].getContactBounds())) {
                    if (game.demoActors[i].attackKind != 8) {
                        game.demoActors[i].setType(game.demoActors[i].attackKind);
                        game.demoActors[i].engaged = true;
                    }
                } else {
                    game.demoActors[i].engaged = false;
                }
            }

        }
    }

    /**
     * Applies damage except when the damage is 0, in stage 21 or in state 53. The loss is damage
     * minus properties[4], at least 1: damage 30 against 10 gives 20, and damage 8 gives 1. In
     * mode 16 the player goes straight to state 14 without losing health. Otherwise it enters
     * state 11 knockback, and if property 0 drops to 0 or below, state 14 with the blink
     * cancelled.
     */
    public final void hitTarget(int damage) {
        if (damage != 0 && GameCanvas.currentStage != 21 && animIndex != 53) {
            DrawUtil.fading = true;
            int loss;
            if (damage - properties[4].value > 0) {
                loss = Math.abs(damage - properties[4].value);
            } else {
                loss = 1;
            }

            if (game.activeMode == 16) {
                this.setState((byte) 14);
            } else {
                this.setState((byte) 11);
                if (this.changeProperty(0, -loss) <= 0) {
                    this.setState((byte) 14);
                    hitState = 0;
                }
            }
        }

    }

    /**
     * Per-tick checks before physics. It derives targetX and targetY from velocity, keeps the
     * previous position and settles the ground. States 14 and 22, and respawning, stop there, so
     * no pickups, platform landings, hazards or damage happen while dying. Exceptions are printed
     * with the step reached.
     */
    private void updateOther() {
        int step = 0;

        try {
            targetX = posX + velX;
            targetY = posY + velY;
            step = 1;
            prevX = posX;
            prevY = posY;
            step = 2;
            this.updateGround();
            step = 3;
            if (animIndex == 14 || animIndex == 22 || respawning) {
                return;
            }

            this.updateFrames();
            step = 6;
            this.checkEnemies();
            this.checkGoods();
            step = 7;
            this.checkGenes();
            step = 9;
            this.findTransition();
            step = 101;
            this.checkHazard();
            step = 102;
            this.checkHurt();
            step = 11;
            this.updateFog();
            step = 13;
            Sprite.checkGoal();
        } catch (Exception e) {
            System.out.println(new StringBuffer("checkother erro =  ")
                    .append(e).append(" debug =  ").append(step).toString());
        }

    }

    /**
     * Enforces position limits after the commit. GameCanvas.emptyMarker and lastKeyRepeat act as
     * left and right x limits whenever either is not -1, kept half a body width inside: a right
     * limit of 500 with half width 12 caps posX at 488. Stage 3 limits y to 236 to 320, and stage
     * 22 while paused limits x to 2750 to 2970.
     */
    private void clampBounds() {
        if (GameCanvas.emptyMarker != -1 || GameCanvas.lastKeyRepeat != -1) {
            int halfWidth = GameDataLoader.frameWidths[kind][animIndex << 1] + GameDataLoader.frameMargins[kind][animIndex << 1];
            if (posX >= GameCanvas.lastKeyRepeat - halfWidth) {
                posX = targetX = GameCanvas.lastKeyRepeat - halfWidth;
            } else if (posX <= GameCanvas.emptyMarker + halfWidth) {
                posX = targetX = GameCanvas.emptyMarker + halfWidth;
            }
        }

        if (GameCanvas.currentStage == 3) {
            if (posY <= 236) {
                targetY = 236;
                posY = 236;
            } else if (posY >= 320) {
                targetY = 320;
                posY = 320;
            }
        }

        if (GameCanvas.currentStage == 22 && GameCanvas.paused) {
            if (posX <= 2750) {
                targetX = 2750;
                posX = 2750;
            } else if (posX >= 2970) {
                targetX = 2970;
                posX = 2970;
            }
        }

    }

    /**
     * When findPlatform returns 0, states 3, 4, 5 and 21 with no upward speed land in state 0.
     * targetY snaps to surfaceY, recorded in groundY, unless in state 4 or rising. Any other
     * result clears the platform link.
     */
    private void updateGround() {
        if (this.findPlatform() == 0) {
            if ((animIndex == 3 || animIndex == 4 || animIndex == 5 || animIndex == 21) && velY >= 0) {
                this.setState((byte) 0);
            }

            if (animIndex != 4 && velY >= 0) {
                targetY = surfaceY;
                groundY = targetY;
            }
        } else {
            platformIndex = -1;
            onPlatform = false;
        }

    }

    /**
     * Builds a 14-pixel-tall box near the feet for platform tests, from the target or the current
     * position. The box starts at the frame margin ahead when facing right, or at width plus
     * margin behind when facing left. Its top is the frame height above y, lowered by 25, or by 30
     * in state 3 and 40 in state 4; a height of 60 in state 0 puts the top at y - 35.
     */
    private int[] getHitbox(boolean useTarget) {
        int x = useTarget ? targetX : posX;
        int y = useTarget ? targetY : posY;
        int offset = facing == 1 ? GameDataLoader.frameMargins[tableIndex][animIndex << 1] : -(
                GameDataLoader.frameWidths[tableIndex][animIndex << 1] + GameDataLoader.frameMargins[tableIndex][animIndex << 1]);
        int lift = 25;
        if (animIndex == 3) {
            lift = 30;
        } else if (animIndex == 4) {
            lift = 40;
        }

        return new int[] {
                x + offset,
                y - GameDataLoader.frameWidths[tableIndex][(animIndex << 1) + 1] + lift,
                GameDataLoader.frameWidths[tableIndex][animIndex << 1], 14};
    }

    /**
     * Attaches the player to a platform sprite it lands on, returning true only when a new
     * attachment is made. While hasHolder is true, state 1 attaches to any overlapping map object
     * and detaches when the holder no longer overlaps or the player is more than 5 pixels below
     * its top. In other states it only tests the current holder.
     */
    private boolean findTransition() {
        int step = 0;

        try {
            step = 1;
            if (game.mapObjects == null) {
                return false;
            }

            if (this.hasHolder()) {
                if (animIndex == 1) {
                    step = 16;
                    for (int i = 0; i < game.mapObjects.length; ++i) {
                        if (intersects(game.mapObjects[i].getBounds(), this.getHitbox(true))) {
                            game.mapObjects[i].id = (byte) i;
                            game.mapObjects[i].phase = 2;
                            this.attach(game.mapObjects[i]);
                            step = 17;
                        } else if (holder != null && (!intersects(this.getHitbox(true), holder.getBounds())
                                || posY > holder.getBounds()[1] + 5)) {
                            this.detach();
                            step = 18;
                        }
                    }
                } else if (holder != null) {
                    if (intersects(this.getHitbox(true), holder.getBounds())
                            && posY <= holder.getBounds()[1] + 5) {
                        return false;
                    }

                    this.detach();
                    step = 19;
                    return false;
                }

                step = 30;
                return false;
            }

            step = 2;
            Assets target = game.findSpriteAt(this.getHitbox(true));
            step = 3;
            if (target == null) {
                step = 30;
                return false;
            }

            // Landing needs a falling or still player, a current-position anchor that does not
            // overlap the target moved 5 pixels down, and posY no more than 5 pixels below the
            // target's top.
            boolean falling = velY >= 0;
            step = 4;
            boolean outside = !overlapsRect(target.getBounds()[0], target.getBounds()[1] + 5,
                    target.getBounds()[2], target.getBounds()[3], this.getAnchor(false));
            step = 5;
            boolean above = posY <= target.getBounds()[1] + 5;
            if (!falling || !outside || !above) {
                step = 30;
                return false;
            }

            step = 6;
            this.attach(target);
            step = 7;
            switch (target.type) {
                // Type 1 targets bounce: the player is placed 1 pixel below the top, moveMode 2 is
                // recorded and state 12 starts, while the target advances its animation.
                case 1:
                    step = 8;
                    targetY = target.getBounds()[1] + 1;
                    airAttackCount = 0;
                    moveMode = 2;
                    this.setState((byte) 12);
                    target.setAnimation(target.animIndex + 1);
                    step = 9;
                    break;
                case 10:
                    // Type 10 reacts only in animation 46, moving to the next animation while the
                    // player lands. In other animations the attachment stays without a state
                    // change.
                    if (target.animIndex == 46) {
                        target.phase = 2;
                        target.setAnimation(target.animIndex + 1);
                        this.setState(this.mapAction((byte) 0));
                        targetY = target.getBounds()[1] + 1;
                    }
                    break;
                case 11:
                    step = 10;
                    // Type 11 in animation 18 is ignored. In phase 1 it goes to phase 2 and
                    // advances its animation unless it is in animation 41 or 53, and animation 1
                    // also clears an area.
                    if (target.animIndex != 18) {
                        if (target.phase == 1) {
                            target.phase = 2;
                            if (target.animIndex != 18 && target.animIndex != 41 && target.animIndex != 53) {
                                target.setAnimation(target.animIndex + 1);
                            }
                        }

                        if (target.animIndex == 1) {
                            game.fillArea(-1, 4, -1, 11);
                        }

                        this.setState(this.mapAction((byte) 0));
                        targetY = target.getBounds()[1] + 1;
                        step = 13;
                    }
                    break;
                default:
                    this.setState(this.mapAction((byte) 0));
                    step = 14;
                    targetY = target.getBounds()[1] + 1;
                    break;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("get trans =  ").append(e)
                    .append("    debug  = ")
                    .append(step).toString());
            return false;
        }

        step = 15;
        return true;
    }

    /**
     * In modes 0 and 4, passes the player's anchor to game.applyRects.
     */
    private void updateFog() {
        if (game.activeMode == 0 || game.activeMode == 4) {
            game.applyRects(this.getAnchor(true));
        }

    }

    /**
     * In mode 0, sets game.isAlive when game.enterRegion accepts the player's anchor.
     */
    private void updateFrames() {
        if (game.activeMode == 0 && game.enterRegion(this.getAnchor(true))) {
            game.isAlive = true;
        }

    }

    /**
     * Damage intake, skipped in states 13, 14 and 22. Enemy bullets deal their spawnFlag, scene
     * sprites deal their value except during knockback state 11, and effects deal fixed amounts.
     */
    private void checkHurt() {
        if (animIndex != 14 && animIndex != 22 && animIndex != 13) {
            int step = 0;

            try {
                step = 1;
                int[] box = this.getAnchor(true);
                // Bullets, scene sprites and effects hurt only outside the blink period. hitActors runs
                // every tick regardless.
                if (hitState == 0) {
                    step = 2;
                    Enemy enemy;
                    if ((enemy = (Enemy) game.findActorAt(box, game.enemyBullets)) != null) {
                        step = 3;
                        this.hitTarget(enemy.spawnFlag);
                    }

                    step = 4;
                    if (game.sceneSprites != null) {
                        step = 5;
                        Sprite sprite;
                        if ((sprite = (Sprite) game.findActorAt(box, game.sceneSprites)) != null
                                && animIndex != 11) {
                            step = 7;
                            this.hitTarget(sprite.value);
                        }
                    }

                    step = 8;
                    this.checkEffectHurt(box);
                }

                step = 9;
                game.hitActors(box);
            } catch (Exception e) {
                System.out.println(new StringBuffer(" actor checkOther = ")
                        .append(e)
                        .append("  bug = ").append(step).toString());
            }

        }
    }

    /**
     * Tests three effect kinds, 24, 26 and 31, dealing 30, 45 and 50. Each overlap calls hitTarget
     * on its own, so touching two kinds in one tick applies both hits.
     */
    public final void checkEffectHurt(int[] box) {
        int step = 0;

        try {
            step = 1;
            Effect small = game.findEffectAt(box, 24);
            Effect medium = game.findEffectAt(box, 26);
            Effect large = game.findEffectAt(box, 31);
            step = 2;
            if (small != null) {
                step = 3;
                this.hitTarget(30);
            }

            if (medium != null) {
                this.hitTarget(45);
            }

            if (large == null) {
                return;
            }

            this.hitTarget(50);
        } catch (Exception e) {
            System.out.println(new StringBuffer(" checkEffectHurt ex = ")
                    .append(e)
                    .append(" bug = ").append(step).toString());
        }

    }

    /**
     * Makes the player ride a platform it touches from above (posY not below the platform's posY),
     * and states 3 to 5 land in state 0. Once holding, the player lets go when its current anchor
     * no longer meets the platform.
     */
    private void checkHazard() {
        if (game.platforms != null) {
            if (!this.isHolding()) {
                Assets platform;
                if ((platform = (Assets) game.findActorAt(this.getAnchor(true),
                        game.platforms)) != null && posY <= platform.posY) {
                    this.holdActor(platform);
                    if (animIndex == 3 || animIndex == 4 || animIndex == 5) {
                        this.setState((byte) 0);
                    }
                }
            } else if (!intersects(this.getAnchor(false), held.getBounds())) {
                releaseHeld();
            }
        }

    }

    /**
     * In state 25, while Actor.isPaused is set, jitters screenX one pixel back and forth on
     * alternate frames.
     */
    public final void shake() {
        switch (animIndex) {
            case 25:
                if (Actor.isPaused) {
                    if (frameNo % 2 == 0) {
                        ++screenX;
                    } else {
                        --screenX;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws a 4-pixel-tall filled ellipse at groundY - 3 as the shadow. When not rising it is
     * width wide and centred on posX. While rising, shadowWidth shrinks each draw down to 5 and
     * the ellipse is twice that wide. offset shifts the shape.
     */
    public final void drawShadow(Graphics g, int width, int offset) {
        DrawUtil.resetClip(g);
        g.setColor(4210752);
        if (velY < 0) {
            if (velY > 0) {
                ++shadowWidth;
                if (shadowWidth > width >> 1) {
                    shadowWidth = width >> 1;
                }
            } else {
                --shadowWidth;
                if (shadowWidth < 5) {
                    shadowWidth = 5;
                }
            }

            g.fillArc(
                    posX - game.cameraX2 - shadowWidth - offset,
                    groundY - 3 - game.cameraY2 - offset, shadowWidth * 2, 4, 0,
                    360);
        } else {
            g.fillArc(
                    posX - width / 2 - game.cameraX2 - offset,
                    groundY - 3 - game.cameraY2 + offset, width, 4, 0, 360);
        }

    }

    /**
     * The shadow is drawn only in stages 0, 2, 4 and 21, with no vertical speed, outside the
     * listed states and without a holder, and it is drawn before the sprite.
     */
    public final void render(Graphics g) {
        if ((GameCanvas.currentStage == 0 || GameCanvas.currentStage == 4 || GameCanvas.currentStage == 21
                || GameCanvas.currentStage == 2)
                && velY == 0 && animIndex != 18 && animIndex != 19 && animIndex != 13 && animIndex != 43
                && animIndex != 43 && animIndex != 42 && !this.hasHolder() && animIndex != 48) {
            this.drawShadow(g, 40, 0);
        }

        super.render(g);
        // GameCanvas.debugTiles adds the debug overlay after the sprite.
        if (GameCanvas.debugTiles) {
            this.drawDebug(g);
        }

    }

    /**
     * Debug overlay: the anchor box in red, position and camera text, and the attack box for the
     * current frame from hitFrameData, mirrored when facing bit 0 is 0. With box x 10, width 20
     * and posX 100, it spans 110 to 130 facing right and 70 to 90 otherwise.
     */
    private void drawDebug(Graphics g) {
        g.setClip(0, 0, 320, 240);
        int[] rect = this.getAnchor(true);
        g.setColor(255, 0, 0);
        g.drawRect(rect[0] - game.cameraX2, rect[1] - game.cameraY2, rect[2], rect[3]);
        g.drawString(new StringBuffer("x").append(posX)
                .append(",y").append(posY).append(",scene= ")
                .append(GameCanvas.currentStage).toString(), 20, 80, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer("ga.scx").append(game.cameraX2)
                .append(",ga.scy").append(game.cameraY2).toString(), 20, 40, Graphics.TOP | Graphics.LEFT);
        byte frameSet;
        if (GameDataLoader.hitFrameIndex != null && (frameSet = GameDataLoader.hitFrameIndex[game.player.attackKind][animIndex]) != -1
                && GameDataLoader.hitFrameData[game.player.attackKind][frameSet][frameNo] != -1) {
            byte box = GameDataLoader.hitFrameData[game.player.attackKind][frameSet][frameNo];
            int[] hit = new int[4];
            hit[0] = posX + GameDataLoader.hitFrameBoxes[game.player.attackKind][box][0];
            hit[1] = posY + GameDataLoader.hitFrameBoxes[game.player.attackKind][box][1];
            hit[2] = GameDataLoader.hitFrameBoxes[game.player.attackKind][box][2];
            hit[3] = GameDataLoader.hitFrameBoxes[game.player.attackKind][box][3];
            if (this.getFacingBit(0) == 0) {
                hit[0] = posX - GameDataLoader.hitFrameBoxes[game.player.attackKind][box][0] - hit[2];
            }

            g.setColor(1633314);
            g.drawRect(hit[0] - game.cameraX2, hit[1] - game.cameraY2, hit[2], hit[3]);
        }

    }

    /**
     * Applies every active pickup whose phase is not 3 and that the anchor touches. Each itemTable
     * row holds (code, amount) pairs followed by three effect values; a length 7 row gives two
     * pairs, with effect type, frame and layer at 4, 5 and 6. Most codes add the amount to that
     * property. Code 0 records property 0 and the amount as gainBase and gainTarget, 9 to 11 give
     * a weapon, 14 counts into Projectile.scratch and 15 reports to the mission manager. Subtypes
     * 7 to 9 spawn a fading effect instead, and activate is then called on the pickup.
     */
    private void checkGoods() {
        int step = 0;

        try {
            step = 1;
            if (game.goods != null) {
                for (int i = 0; i < game.goods.length; ++i) {
                    if (game.goods[i].active
                            && intersects(this.getAnchor(false), game.goods[i].getBounds())
                            && game.goods != null && game.goods[i].phase != 3) {
                        step = 2;
                        short[] item = Projectile.itemTable[game.goods[i].subtype];
                        step = 3;
                        int count = item.length - 3;
                        step = 4;
                        short effectType = item[count];
                        step = 5;
                        short effectFrame = item[count + 1];
                        step = 6;
                        short effectLayer = item[count + 2];
                        step = 7;

                        for (int j = 0; j < count >> 1; ++j) {
                            step = 7;
                            switch (item[j << 1]) {
                                case 0:
                                    GameCanvas.gainBase = properties[0].value;
                                    GameCanvas.gainTarget = item[(j << 1) + 1];
                                    GameCanvas.pendingGain = 0;
                                    GameCanvas.isOnline = true;
                                    game.resetCounters();
                                    break;
                                case 6:
                                    step = 8;
                                    this.changeProperty(item[j << 1], item[(j << 1) + 1]);
                                    break;
                                case 8:
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                    // Codes 9 to 11 select weapon 0 to 2. Picking up a different
                                    // weapon from last time discards the old ammo before adding a
                                    // full capacity. Picking up the same weapon stacks onto the
                                    // existing count, up to the 127 a byte holds.
                                    weaponKind = (byte) (item[j << 1] - 9);
                                    if (weaponKind != prevWeapon) {
                                        ammo[weaponKind] = 0;
                                    }

                                    ammo[weaponKind] = (byte) Math.min(ammo[weaponKind] + ammoCapacity[weaponKind], 127);
                                    prevWeapon = weaponKind;
                                    cooldown = 0;
                                    GameCanvas.isLocal = true;
                                    game.resetCounters();
                                    break;
                                case 14:
                                    Projectile.scratch[2]++;
                                    break;
                                case 15: {
                                    game.hudTimer = 24;
                                    MissionManager progress = game.progress;
                                    progress.onEvent(1, game.goods[i].subtype);
                                    break;
                                }
                                case 16:
                                    GameCanvas.bufferReady = true;
                                    GameCanvas.shopPage = 0;
                                    this.changeProperty(item[j << 1], item[(j << 1) + 1]);
                                    break;
                                default:
                                    this.changeProperty(item[j << 1], item[(j << 1) + 1]);
                                    break;
                            }
                        }

                        if (game.goods[i].subtype != 7
                                && game.goods[i].subtype != 8
                                && game.goods[i].subtype != 9) {
                            Effect.spawnEffect(
                                    game.goods[i].posX + game.goods[i].width / 2,
                                    game.goods[i].posY + game.goods[i].height + 10,
                                    1, effectType, effectFrame, 0, 0, effectLayer);
                        } else {
                            Effect.spawnFading(
                                    game.goods[i].posX + game.goods[i].width / 2,
                                    game.goods[i].posY + game.goods[i].height + 10,
                                    30, true);
                        }

                        game.goods[i].activate();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("check goods ex= ").append(e)
                    .append(step).toString());
        }

    }

    /**
     * Spawns an effect at the pet's position when the pet exists and is visible.
     */
    public final void showExit() {
        if (game.pet != null && game.pet.visible) {
            Effect.spawnEffect(game.pet.posX, game.pet.posY, 1, 12, 11, 0, 0, 37);
        }

    }

    /**
     * Spawns an effect at 120, 320 from the camera origin, with its frame taken from the current
     * map's tileSource entry.
     */
    public final void showCursor() {
        Effect.spawnEffect(120 + game.cameraX2, 320 + game.cameraY2, 1, 22, 0,
                game.tileSource[game.mapIndex][game.mapFlags[game.mapIndex]], 0,
                33);
    }

    /**
     * In modes 0 and 16, hands the anchor to game.activateLevel; in stage 2 this happens only once
     * GameCanvas.counters[1] is 1.
     */
    private void checkGenes() {
        if (game.activeMode == 0 || game.activeMode == 16) {
            int step = 0;

            try {
                if (GameCanvas.currentStage == 2) {
                    if (GameCanvas.counters[1] == 1) {
                        game.activateLevel(this.getAnchor(true));
                    }
                    return;
                }

                game.activateLevel(this.getAnchor(true));
            } catch (Exception e) {
                System.out.println(new StringBuffer("checkGene error =  ").append(e)
                        .append(" debug = ").append(0).toString());
            }

        }
    }

    /**
     * Commands end by time (frameTimer past frameDelay, or reaching it for 104), by position,
     * fade, camera crossing, key code or animation end. An exception counts as not finished.
     */
    public final boolean hasFinishedFrame() {
        int step = 0;

        try {
            step = 10;
            // A true result means the current script command is done, and onFrameEnd may then
            // move on to the next one.
            switch (frameData[0]) {
                case 1:
                case 43: {
                    // Walk commands 1 and 43 head for x frameData[1]. Reaching it exactly, or
                    // crossing it as shown by the sign change of (targetX - target) * (prevX -
                    // target), stops the player there. Target 100, prevX 96 and targetX 102 give 2
                    // * -4 < 0, so posX snaps to 100.
                    short target = frameData[1];
                    if (posX == target) {
                        this.setState((byte) 0);
                        return true;
                    }

                    if (prevX < target && facing != 1) {
                        this.setFacing((byte) 0, (byte) 1);
                    } else if (prevX > target && facing != 0) {
                        this.setFacing((byte) 0, (byte) 0);
                    }

                    velX = this.applyFacing(velX);
                    if (animIndex == 0) {
                        this.setState((byte) 1);
                    }

                    if ((targetX - target) * (prevX - target) < 0) {
                        posX = frameData[1];
                        this.setState((byte) 0);
                        return true;
                    }
                    return false;
                }
                case 3:
                case 4:
                case 5:
                    // Commands 3 to 5 end on return to state 0, or when they carry an argument and
                    // the timer passes it.
                    if (animIndex == 0) {
                        return true;
                    }
                    if (frameData.length > 1 && frameTimer > frameDelay) {
                        return true;
                    }
                    return false;
                case 100:
                case 101:
                case 107:
                case 109:
                case 111:
                    if (frameTimer > frameDelay) {
                        return true;
                    }
                    return false;
                case 104:
                    if (frameTimer >= frameDelay) {
                        return true;
                    }
                    return false;
                case 105:
                    if (DrawUtil.fadeLevel <= 0) {
                        return true;
                    }
                    return false;
                case 106:
                    // Camera commands end when the lock lies between cameraX3 and cameraX2 (or the
                    // y pair). The camera is then set exactly on the lock and both locks are
                    // cleared; a lock of 0 or below is not tested.
                    if (cameraLockX > 0
                            && (game.cameraX3 - cameraLockX) * (game.cameraX2 - cameraLockX) <= 0) {
                        game.cameraX2 = cameraLockX;
                        cameraLockX = -1;
                        cameraLockY = -1;
                        return true;
                    }

                    if (cameraLockY > 0
                            && (game.cameraY3 - cameraLockY) * (game.cameraY2 - cameraLockY) <= 0) {
                        game.cameraY2 = cameraLockY;
                        cameraLockX = -1;
                        cameraLockY = -1;
                        return true;
                    }
                    return false;
                case 108: {
                    byte[] keys = {-1, -3, -4, -2};
                    // Codes 50, 52, 54 and 56 map through keys[code % 50 / 2] onto indices 0 to 3.
                    // For example, 54 % 50 / 2 = 2 picks keys[2] = -4. Any other code must match
                    // tickKeyCode directly. Both paths reset tickKeyCode and clear pendingScript, so
                    // the wait completes only once.
                    if (pendingScript[1] != 50 && pendingScript[1] != 52 && pendingScript[1] != 54
                            && pendingScript[1] != 56
                            || GameCanvas.tickKeyCode != keys[pendingScript[1] % 50 / 2]) {
                        if (pendingScript[1] == GameCanvas.tickKeyCode) {
                            GameCanvas.tickKeyCode = 0;
                            pendingScript = null;
                            return true;
                        }
                        return false;
                    }

                    GameCanvas.tickKeyCode = 0;
                    pendingScript = null;
                    return true;
                }
                case 110:
                    return false;
                case 115:
                    // Command 115 hides the player when its argument is 0 and shows it otherwise,
                    // finishing at once.
                    if (frameData[1] == 0) {
                        visible = false;
                        return true;
                    }

                    visible = true;
                    return true;
                default:
                    // Negative event commands finish at once, and state commands finish on the
                    // last animation frame.
                    if (frameData[0] < 0) {
                        return true;
                    }

                    step = 111;
                    if (frameNo >= frames.length - 1) {
                        break;
                    }
                    return false;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("demoActionFinish error = ")
                    .append(e).append("debug= ").append(step).toString());
            return false;
        }

        step = 21;
        return true;
    }

    /**
     * Timed hooks for script 18. In phase 1, the camera x picks the moment: at 448 effects appear
     * on actors 4 to 7, and at 538 those actors become visible. In phase 5, tick 56 spawns an
     * effect at the first box. Tick 66 hides all boxes, shows the player at the first box,
     * deactivates demo actor 0, unpauses and spawns the pet beside the player.
     */
    public final void applyAction(int phase) {
        switch (actionId) {
            case 18:
                if (phase == 1) {
                    if (game.cameraX2 == 448) {
                        for (int i = 4; i < 8; ++i) {
                            Effect.spawnEffect(((Boss) game.actors[i]).posX,
                                    ((Boss) game.actors[i]).posY, 1, 13, 2, 0, 0, 20);
                        }
                    }

                    if (game.cameraX2 == 538) {
                        for (int i = 4; i < 8; ++i) {
                            ((Boss) game.actors[i]).visible = true;
                        }
                    }
                } else if (phase == 5) {
                    switch (frameTimer) {
                        case 56:
                            Effect.spawnEffect(game.boxes[0].posX + 10, game.boxes[0].posY + 30,
                                    1, 13, 1, 0, 0, 7);
                            break;
                        case 66:
                            for (int i = 0; i < game.boxes.length; ++i) {
                                game.boxes[i].visible = false;
                            }

                            visible = true;
                            game.demoActors[0].active = false;
                            GameCanvas.paused = false;
                            this.setPosition(game.boxes[0].posX + 10, game.boxes[0].posY + 35);
                            game.pet.spawn(posX - (drawMode == 1 ? 20 : -20), posY - 30, 21, 12, 1, 37);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the platform's listener before dropping the reference. held is dereferenced, so
     * callers check isHolding first.
     */
    private void releaseHeld() {
        held.listener = null;
        held = null;
    }

    private boolean isHolding() {
        if (held != null) {
            return true;
        }
        return false;
    }

    /**
     * Links both ways: the player keeps the platform, and the platform's listener points at the
     * player.
     */
    private void holdActor(Assets target) {
        this.held = target;
        target.listener = this;
    }

    /**
     * Applies an upgrade from actionTable, where ids below 4 do nothing. For each (code, amount)
     * pair, code 0 raises the cap of property 0, 7 adds property 19 to property 5 and sets
     * GameCanvas.isPaid, 12 levels up the current armament, and 13 raises flags[0]. Other codes
     * add the amount to that property, so bonus 4 {6, 100, 20, 30} adds 100 to property 6 and 30
     * to property 20.
     */
    public final void applyBonus(int bonus) {
        if (bonus >= 4) {
            for (int i = 0; i < actionTable[bonus].length / 2; ++i) {
                switch (actionTable[bonus][i * 2]) {
                    case 0:
                        properties[actionTable[bonus][i * 2]].cap += actionTable[bonus][i * 2 + 1];
                        break;
                    case 7:
                        if (game.player.changeProperty(5, game.player.properties[19].value)
                                >= 500 * game.player.properties[7].value * 2) {
                            GameCanvas.isPaid = true;
                        }
                        GameCanvas.isPaid = true;
                        break;
                    case 12:
                        // levelUps going from 1 to 2 grows healthBonus by 10; the next level adds
                        // 15.
                        ++levelUps[GameCanvas.armamentIndex];
                        healthBonus[GameCanvas.armamentIndex] += levelUps[GameCanvas.armamentIndex] * 5;
                        break;
                    case 13:
                        // flags[0] going from 1 to 2 makes bonusY 2, so property 4 and damageBonus
                        // grow by 2; at level 3 they grow by 4.
                        ++flags[0];
                        bonusY = (short) ((flags[0] - 1) * 2);
                        damageBonus[0] += (flags[0] - 1) * 2;
                        properties[4].value += bonusY;
                        break;
                    default:
                        properties[actionTable[bonus][i * 2]].value += actionTable[bonus][i * 2 + 1];
                        break;
                }
            }
        }

    }

    /**
     * Sum of properties[3] and healthBonus for the current attackKind, plus a per-state extra: 1
     * for states 8 and 9, 4 for 10, 8 for 21, 10 for 52, and 15 plus properties[18] for 13. With
     * property 3 at 20 and attackKind 0, state 10 gives 20 + 10 + 4 = 34.
     */
    public final int getMaxStat(int stat) {
        switch (stat) {
            case 8:
            case 9:
                return properties[3].value + healthBonus[attackKind] + statOffsets[0];
            case 10:
                return properties[3].value + healthBonus[attackKind] + statOffsets[2];
            case 13:
                return properties[3].value + healthBonus[attackKind] + 15 + properties[18].value;
            case 21:
                return properties[3].value + healthBonus[attackKind] + statOffsets[4];
            case 52:
                return properties[3].value + healthBonus[attackKind] + statOffsets[3];
            default:
                return properties[3].value + healthBonus[attackKind];
        }
    }
}

/*
 * Provides the shared animation, tile collision, slope platform, hitbox and property logic for
 * animated actors on a grid of 16-unit tiles. Subclasses supply update, onFrameEnd, applyAction,
 * hasFinishedFrame and setState. updateAnimation drives the middle three each tick, and the
 * collision helpers call setState when they land or block the actor. Movement works on a proposed
 * targetX/targetY, which stepToEdge, findPlatform, tryAttack and the wall helpers clip against
 * tile codes, slope data and block coordinates. Geometry comes from GameDataLoader tables indexed
 * by tableIndex or kind plus animIndex, and getAnchor, getHitBoxFor and getSensor return reused
 * arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor
extends SpriteObject {
    /**
     * Extra delay counter read by updateAnimation: while non-zero it counts up each tick, and once
     * its old value exceeds frameDelay both fields are reset to 0.
     */
    public short frameTimer;
    public short frameDelay;
    public short actionIndex;
    public short actionId;
    public short frameIndex;
    public GameObject linkedCollidable;
    public Assets holder;
    public short[] frameData;
    /**
     * -1 in both lock fields means no camera lock; any other value makes updateAnimation shift the
     * camera by cameraSpeedX/cameraSpeedY every tick.
     */
    public short cameraLockX;
    public short cameraLockY;
    public short cameraSpeedX;
    public short cameraSpeedY;
    public static boolean isPaused = false;
    /**
     * Two packed direction bits managed by setFacing and getFacingBit; drawing and collision treat
     * facing == 1 as the unmirrored direction toward positive x and any other value as mirrored.
     */
    public int facing;
    public byte stateMode;
    public byte attackKind;
    public boolean canMove;
    public boolean flipped;
    public boolean disabled;
    public byte hitState;
    public BoundedValue[] properties;
    public static final short[][] propertyTable;
    public int pendingState;
    public int imageIndex;
    /**
     * Scratch clip rectangle that draw refills for each layout piece; index 2 is the piece width
     * used when mirroring.
     */
    public short[] frameBox;
    public short[][] hitBoxes;
    /**
     * bounds, attackBox and tileCoords are result arrays reused by getAnchor, getHitBoxFor and
     * getSensor, so a caller must copy any value it needs before the next call.
     */
    public int[] bounds;
    public int[] attackBox;
    public int[] tileCoords;
    public int stepCount;
    public int rank;

    public Actor() {
        this.disabled = false;
        // Only the array is allocated here; each slot must hold a BoundedValue before
        // initProperties runs, or init fails on a null slot.
        this.properties = new BoundedValue[21];
        this.frameBox = new short[4];
        this.hitBoxes = new short[][]{{-120, 20, 75, 50}, {58, 20, 75, 50}};
        this.bounds = new int[4];
        this.attackBox = new int[4];
        this.tileCoords = new int[2];
        this.stepCount = 0;
        this.holder = null;
        this.actionIndex = -1;
        // Camera locks start at -1, which updateAnimation reads as no lock.
        this.cameraLockX = -1;
        this.cameraLockY = -1;
        this.frameNo = 0;
        this.canMove = true;
        this.visible = true;
        this.active = true;
    }

    /**
     * Passes row i of propertyTable to slot i, three columns in order.
     */
    public final void initProperties() {
        for (int i = 0; i < propertyTable.length; ++i) {
            this.properties[i].init(propertyTable[i][0], propertyTable[i][1], propertyTable[i][2]);
        }
    }

    /**
     * Clips the proposed target against tile slots along the move: n == 0 checks the horizontal
     * move and n == 1 the vertical one. Slots are scanned from the current position toward the
     * target. The first slot whose code matches (isPassable horizontally, canHang vertically)
     * snaps targetX or targetY to that slot's border and returns true. No match, a zero velX or
     * any other n returns false.
     */
    public final boolean stepToEdge(int n) {
        int n2;
        int n3;
        int n4;
        int n5;
        int n6 = 0;
        if (n == 0) {
            // No horizontal clipping at all while onPlatform is set.
            if (this.onPlatform) {
                return false;
            }
            // Half-extent from frameWidths plus frameMargins offset; the same sum is used as the
            // pushback distance in the other collision helpers.
            n2 = GameDataLoader.frameWidths[this.tableIndex][this.animIndex << 1] + GameDataLoader.frameMargins[this.tableIndex][this.animIndex << 1];
            // Moving toward positive x: rows come from the top-right and bottom-right sensors, and
            // columns run from the slot of the current right edge to that of the target's right
            // edge. A hit at column 5 with extent 10 gives targetX = 80 - 10 = 70, so the edge
            // rests on the column's left border.
            if (this.velX > 0) {
                n6 = this.getSensor(2)[1];
                n5 = this.getSensor(3)[1];
                n4 = SpriteObject.game.getSlotX(this.targetX + n2);
                for (n3 = SpriteObject.game.getSlotX(this.posX + n2); n3 <= n4; ++n3) {
                    for (int i = n6; i <= n5; ++i) {
                        if (!Actor.isPassable(SpriteObject.game.computeSlot(n3, i), this)) continue;
                        this.targetX = n3 * 16 - n2;
                        return true;
                    }
                }
                return false;
            }
            // The negative-x case mirrors this with the left sensors and scans columns downward;
            // column 5 with extent 10 gives targetX = 96 + 10 = 106, the column's right border.
            if (this.velX < 0) {
                n6 = this.getSensor(0)[1];
                n5 = this.getSensor(1)[1];
                n4 = SpriteObject.game.getSlotX(this.targetX - n2);
                for (n3 = SpriteObject.game.getSlotX(this.posX - n2); n3 >= n4; --n3) {
                    for (int i = n6; i <= n5; ++i) {
                        if (!Actor.isPassable(SpriteObject.game.computeSlot(n3, i), this)) continue;
                        this.targetX = (n3 + 1) * 16 + n2;
                        return true;
                    }
                }
                return false;
            }
        } else if (n == 1) {
            // Falling or still: rows are scanned from the current foot row to one below the target
            // foot row in the target column, and the actor lands on top of the first row canHang
            // accepts (targetY = row * 16).
            if (this.velY >= 0) {
                int[] nArray = this.getSensor(5);
                n5 = nArray[1] + 1;
                n4 = SpriteObject.game.getSlotY(this.posY);
                n3 = nArray[0];
                if (this.velY >= 20) {
                    n5 = nArray[1] + 1;
                }
                for (int i = n4; i <= n5; ++i) {
                    if (!Actor.canHang(SpriteObject.game.computeSlot(n3, i), this.velY)) continue;
                    // Player2 lands only while Player2.comboTimer is 0, and then also stores the
                    // landing height in Player2.groundY; with a non-zero timer the scan stops at
                    // the first accepted row and returns false.
                    if (this instanceof Player2) {
                        if (Player2.comboTimer == 0) {
                            this.targetY = i * 16;
                            Player2.groundY = this.targetY;
                            return true;
                        }
                        return false;
                    }
                    this.targetY = i * 16;
                    return true;
                }
                return false;
            }
            // Rising: sensor 6 is the head point, targetY minus the frame height. Rows are scanned
            // upward from one below the current head row, and a hit puts the head just under that
            // row: row 3 with height 20 gives targetY = 64 + 20 = 84.
            int[] nArray = this.getSensor(6);
            byte by = GameDataLoader.frameWidths[this.tableIndex][(this.animIndex << 1) + 1];
            n5 = nArray[1];
            n4 = SpriteObject.game.getSlotY(this.posY - by);
            n3 = nArray[0];
            for (int i = n4 + 1; i >= n5; --i) {
                if (!Actor.canHang(SpriteObject.game.computeSlot(n3, i), this.velY)) continue;
                this.targetY = (i + 1) * 16 + GameDataLoader.frameWidths[this.tableIndex][this.animIndex * 2 + 1];
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Adds n2 to property n and reports the result. Slots 0 and 2 go through addValue and turn any
     * result of 0 or less into -1. Slot 1 and higher slots go through adjustValue, and its result
     * is returned as is. For any other n the adjustment happens only if some slot from 3 up has
     * base equal to n; otherwise -1 is returned. Any exception, for example from an unfilled slot,
     * is printed and yields 0.
     */
    public final int changeProperty(int n, int n2) {
        try {
            switch (n) {
                case 0: {
                    int n3 = this.properties[n].addValue(n2);
                    return n3 > 0 ? n3 : -1;
                }
                case 2: {
                    int n3 = this.properties[n].addValue(n2);
                    return n3 > 0 ? n3 : -1;
                }
                case 1: {
                    return this.properties[n].adjustValue(n2);
                }
                default: {
                    for (int i = 3; i < propertyTable.length; ++i) {
                        if (this.properties[i].base != n) continue;
                        return this.properties[n].adjustValue(n2);
                    }
                    break;
                }
            }
            return -1;
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("changeProperty =  ").append(exception).toString());
            return 0;
        }
    }

    /**
     * An index outside 0..20 or an unfilled slot prints the error and returns 0.
     */
    public final int getProValue(int n) {
        try {
            return this.properties[n].value;
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append("getProValue error ex = ").append(exception).toString());
            return 0;
        }
    }

    /**
     * Returns the cap field, the same field addProValue adds to; unlike getProValue, nothing is
     * caught here.
     */
    public final int getProBase(int n) {
        return this.properties[n].cap;
    }

    /**
     * Writes n2, truncated to a short, straight into value without going through addValue or
     * adjustValue; n3 is only printed.
     */
    public final void setProValue(int n, int n2, int n3) {
        this.properties[n].value = (short)n2;
        System.out.println(new StringBuffer().append("----------------------------which  ").append(n3).toString());
    }

    public final void addProValue(int n, int n2) {
        this.properties[n].cap += n2;
    }

    /**
     * Decides whether a vertical scan stops at a tile code: moving down or still (n2 >= 0) accepts
     * -5, -2, 2 and 5, and moving up accepts only -2 and 2.
     */
    public static final boolean canHang(int n, int n2) {
        if (n2 >= 0) {
            switch (n) {
                case -5: 
                case -2: 
                case 2: 
                case 5: {
                    return true;
                }
            }
            return false;
        }
        switch (n) {
            case -2: 
            case 2: {
                return true;
            }
        }
        return false;
    }

    /**
     * Switches to animation n. byArray remaps n to the action list actually stored for this
     * sprite, and -1 there means use n itself. Frames come from actionFrames[kind], and playback
     * restarts at frame 0. n3 counts completed steps so the printed message shows where a failure
     * happened; animIndex is already changed even if a later step throws.
     */
    public final void changeFrame(int n, byte[] byArray) {
        int n2 = 0;
        int n3 = 0;
        try {
            this.animIndex = (byte)n;
            ++n3;
            n2 = byArray[n];
            if (n2 == -1) {
                n2 = n;
            }
            ++n3;
            this.frames = GameDataLoader.actionFrames[this.kind][n2];
            this.frameNo = 0;
            ++n3;
            this.frame = this.frames[this.frameNo];
        }
        catch (Exception exception) {
            System.out.println(new StringBuffer().append(" changeFrame = ").append(exception).append(" trueActionList = ").append(n2).append(" debug = ").append(n3).append(" ac = ").append(n).append("trueActionList= ").append(n2).append(" pic = ").append(this.kind).toString());
        }
    }

    /**
     * True unless the animation is 11, 13, 14 or 22 or hitState is non-zero.
     */
    public final boolean isIdle() {
        if (this.animIndex != 14 && this.animIndex != 22 && this.animIndex != 13 && this.animIndex != 11 && this.hitState == 0) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether a horizontal scan stops at a tile code; the Boss branch and the general
     * branch accept the same codes, -1, -2 and 0.
     */
    public static final boolean isPassable(int n, SpriteObject spriteObject) {
        if (spriteObject instanceof Boss) {
            switch (n) {
                case -1: 
                case -2: 
                case 0: {
                    return true;
                }
            }
            return false;
        }
        switch (n) {
            case -1: 
            case -2: 
            case 0: {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the current frame as pieces of four shorts: signed image index, signed 1-based clip
     * id, x offset and y offset. The clip id selects four values from the clip table into
     * frameBox. The signs of the first two shorts pick the transform through quadrant, and the
     * image is monsterImages at the absolute image index. Screen positions are world positions
     * minus the camera.
     */
    public void draw(Graphics graphics) {
        short[] sArray = null;
        sArray = this.kind == 0 ? GameDataLoader.playerLayouts[this.kind][this.frame] : GameDataLoader.smallLayouts[this.kind][this.frame];
        int n = SpriteObject.game.cameraX2;
        int n2 = 0;
        int n3 = SpriteObject.game.cameraY2;
        Image image = null;
        for (int i = 0; i < sArray.length / 4; ++i) {
            n2 = i * 4;
            int n4 = (Math.abs(sArray[n2 + 1]) - 1) * 4;
            for (int j = 0; j < 4; ++j) {
                if (this.kind == 0) {
                    this.frameBox[j] = GameDataLoader.playerClipRects[this.kind][n4 + j];
                    continue;
                }
                this.frameBox[j] = GameDataLoader.clipRects[this.kind][n4 + j];
            }
            // A mirrored piece flips around posX and subtracts its width: posX 100, offset 10,
            // width 30 and camera 40 give 70 when facing is 1 and 100 - 10 - 30 - 40 = 20
            // otherwise.
            this.screenX = this.facing == 1 ? this.posX + sArray[n2 + 2] - n : this.posX - sArray[n2 + 2] - this.frameBox[2] - n;
            this.screenY = this.posY + sArray[n2 + 3] - n3;
            byte by = SpriteObject.quadrant(sArray[n2], sArray[n2 + 1]);
            this.imageIndex = Math.abs(sArray[n2]);
            image = SpriteObject.game.monsterImages[this.imageIndex];
            this.prepareDraw();
            if (this.facing == 1) {
                DrawUtil.drawSprite(graphics, this.frameBox, this.screenX, this.screenY, by, image);
                continue;
            }
            DrawUtil.drawSpriteMirrored(graphics, this.frameBox, this.screenX, this.screenY, by, image);
        }
    }

    @Override
    public abstract void update();

    @Override
    public void render(Graphics graphics) {
        this.draw(graphics);
    }

    public abstract void onFrameEnd();

    public abstract void applyAction(int action);

    public abstract boolean hasFinishedFrame();

    public abstract void setState(byte state);

    /**
     * Returns null for every actor, and being final it cannot be overridden; the body box comes
     * from getAnchor.
     */
    @Override
    public final int[] getBounds() {
        return null;
    }

    /**
     * Per-tick animation step, skipped while actionId is -1. When hasFinishedFrame reports true,
     * onFrameEnd runs first; applyAction then runs for the current frameIndex on every tick.
     */
    public final void updateAnimation() {
        boolean bl;
        if (this.actionId == -1) {
            return;
        }
        if (bl = this.hasFinishedFrame()) {
            this.onFrameEnd();
        }
        this.applyAction(this.frameIndex);
        // The post-increment compares the old value: frameTimer 1 with frameDelay 3 checks 1, 2,
        // 3, 4 and resets on the fourth tick, when 4 > 3.
        if (this.frameTimer != 0 && this.frameTimer++ > this.frameDelay) {
            this.frameTimer = 0;
            this.frameDelay = 0;
        }
        // While a lock is set, the old cameraX2 and cameraY2 are saved into columnIndex and
        // cameraX3 before the camera moves by the speed fields.
        if (this.cameraLockX != -1 || this.cameraLockY != -1) {
            SpriteObject.game.columnIndex = SpriteObject.game.cameraX2;
            SpriteObject.game.cameraX3 = SpriteObject.game.cameraY2;
            GameCanvas gameCanvas = SpriteObject.game;
            gameCanvas.cameraX2 += this.cameraSpeedX;
            GameCanvas gameCanvas2 = SpriteObject.game;
            gameCanvas2.cameraY2 += this.cameraSpeedY;
        }
    }

    /**
     * Finds the slope platform under the target point. Rows of slopeData hold x, y, width, height,
     * type and profile index. The first platform whose rectangle contains targetX/targetY ends the
     * search. It counts as found, setting onPlatform and platformIndex, only if targetY is close
     * enough to the surface computed there. Returns 0 when found and -1 otherwise, including when
     * no slope data is loaded. onPlatform is only ever set here, never cleared.
     */
    public final int findPlatform() {
        if (GameDataLoader.slopeData == null) {
            return -1;
        }
        int found = -1;
        this.surfaceY = 0;
        for (int i = 0; i < GameDataLoader.slopeData.length; ++i) {
            short platformStartX = GameDataLoader.slopeData[i][0];
            short platformStartY = GameDataLoader.slopeData[i][1];
            short platformWidth = GameDataLoader.slopeData[i][2];
            short platformHeight = GameDataLoader.slopeData[i][3];
            short type = GameDataLoader.slopeData[i][4];
            short dir = GameDataLoader.slopeData[i][5];
            if (this.targetX < platformStartX || this.targetX > platformStartX + platformWidth || this.targetY < platformStartY || this.targetY > platformStartY + platformHeight) {
                // leaving the current platform sideways snaps to its matching edge
                if (this.velY >= 0 && this.onPlatform && this.platformIndex == i) {
                    // Past the right edge the target takes the bottom y for type 1 and the top y
                    // otherwise; past the left edge it takes the opposite one.
                    if (this.targetX > platformStartX + platformWidth) {
                        this.targetY = type == 1 ? platformStartY + platformHeight : platformStartY;
                        continue;
                    }
                    if (this.targetX >= platformStartX) continue;
                    this.targetY = type == 1 ? platformStartY : platformStartY + platformHeight;
                    continue;
                }
                continue;
            }
            int surfaceOffset;
            // Square platforms are 45-degree slopes, so height grows one-for-one with x. Other
            // shapes use a height profile from slopeProfiles, with negative offsets clamped to 0.
            if (platformWidth == platformHeight) {
                surfaceOffset = this.targetX - platformStartX;
            } else {
                int dx = this.targetX - platformStartX <= 0 ? 0 : this.targetX - platformStartX;
                surfaceOffset = GameDataLoader.slopeProfiles[dir][dx];
            }
            // Type 0 measures the surface up from the bottom edge; other values measure down from
            // the top.
            this.surfaceY = type == 0 ? platformStartY + platformHeight - surfaceOffset : platformStartY + surfaceOffset;
            // The tolerance is 5 units above the surface when velY is positive or velX is 0, and
            // 13 when moving sideways without falling. Example: a 32 by 32 type 0 platform at
            // (100, 200) with targetX 110 gives offset 10 and surfaceY 222, so a falling actor
            // counts as on it for targetY 217 to 232.
            if (this.velY > 0 ? this.targetY >= this.surfaceY - 5 : this.velX != 0 ? this.targetY >= this.surfaceY - 13 : this.targetY >= this.surfaceY - 5) {
                found = i;
                this.platformIndex = (byte)i;
                this.onPlatform = true;
            }
            break;
        }
        if (found != -1) {
            return 0;
        }
        return -1;
    }

    /**
     * Filters a requested action by stateMode: mode 0 passes 0 and 5, mode 1 passes only 0, and
     * everything else returns -1.
     */
    public final byte mapAction(byte by) {
        switch (this.stateMode) {
            case 0: {
                switch (by) {
                    case 0: {
                        return 0;
                    }
                    case 5: {
                        return 5;
                    }
                }
                return -1;
            }
            case 1: {
                switch (by) {
                    case 0: {
                        return 0;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * Moves only the current position; targetX and targetY are left unchanged.
     */
    public final void moveBy(int n, int n2) {
        this.posX += n;
        this.posY += n2;
    }

    /**
     * Fills the shared bounds array with the body box (x, y, width, height), taken at the target
     * when bl is true and at the current position otherwise. The box's bottom sits on the anchor
     * y, and its x offset depends on facing: posX 100, width 20 and margin 4 give x 104 when
     * facing is 1 and 100 - 24 = 76 otherwise.
     */
    public int[] getAnchor(boolean bl) {
        int n = bl ? this.targetX : this.posX;
        int n2 = bl ? this.targetY : this.posY;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        n3 = this.facing == 1 ? GameDataLoader.frameMargins[this.tableIndex][this.animIndex << 1] : -(GameDataLoader.frameWidths[this.tableIndex][this.animIndex << 1] + GameDataLoader.frameMargins[this.tableIndex][this.animIndex << 1]);
        this.bounds[0] = n + n3 + n5;
        this.bounds[1] = n2 - GameDataLoader.frameWidths[this.tableIndex][(this.animIndex << 1) + 1] - n4;
        this.bounds[2] = GameDataLoader.frameWidths[this.tableIndex][this.animIndex << 1];
        this.bounds[3] = GameDataLoader.frameWidths[this.tableIndex][(this.animIndex << 1) + 1];
        return this.bounds;
    }

    /**
     * Resolves contact with a block at (n, n2) of width n3; n4 is not read. With n5 == 1, posY
     * relative to n2 picks the response. Within 2 units, a target left of n is pulled back by the
     * extent and state 3 is set. More than 3 units past n2, a prevX not past n pins the actor at n
     * minus the extent. Otherwise a target past n2 is placed at n2 + 1, and animation 3 switches
     * to state 0.
     */
    public final void collideSideWall(int n, int n2, int n3, int n4, int n5) {
        int n6 = GameDataLoader.frameWidths[this.tableIndex][this.animIndex << 1] + GameDataLoader.frameMargins[this.tableIndex][this.animIndex << 1];
        if (n5 == 1) {
            if (this.posY - 2 < n2 && this.posY + 2 > n2) {
                if (this.targetX < n) {
                    this.targetX = this.posX = this.targetX - n6;
                    this.setState((byte)3);
                }
            } else if (this.posY - 3 > n2) {
                if (this.prevX <= n) {
                    this.targetX = this.posX = n - n6;
                    this.velX = 0;
                }
            } else if (this.targetY > n2) {
                this.targetY = this.posY = n2 + 1;
                this.velY = 0;
                if (this.animIndex == 3) {
                    this.setState((byte)0);
                }
            }
        } else {
            // Other modes first settle a falling actor at n2 + 1. That leaves posY under n2 + 2,
            // so the side push below never runs in the same call. The push places the actor at n +
            // n3 + extent when prevX was past n, otherwise at n - extent.
            if (this.velY > 0 && this.posY <= n2) {
                this.targetY = this.posY = n2 + 1;
                this.setState((byte)0);
            }
            if (this.posY >= n2 + 2 && this.velX != 0) {
                if (this.prevX > n) {
                    this.targetX = this.posX = n + n3 + n6;
                    this.velX = 0;
                } else {
                    this.targetX = this.posX = n - n6;
                    this.velX = 0;
                }
            }
        }
    }

    /**
     * Reads the frame tables by kind, not tableIndex. For animation 1 the actor is pushed back
     * toward the side prevX came from, but only when prevY is greater than the midline n2 - n4 /
     * 2. For animation 3 it is placed at n2 - n4 + 1 and set to state 0. Other animations are left
     * alone, and n5 is not read. With n2 200 and n4 40 the midline is 180 and the landing y is
     * 161.
     */
    public final void landOnFloor(int n, int n2, int n3, int n4, int n5) {
        int n6 = GameDataLoader.frameWidths[this.kind][this.animIndex << 1] + GameDataLoader.frameMargins[this.kind][this.animIndex << 1];
        switch (this.animIndex) {
            case 1: {
                if (this.prevX > n && this.prevY > n2 - n4 / 2) {
                    this.targetX = this.posX = n + n3 + n6;
                    this.velX = 0;
                    break;
                }
                // prevX equal to n gets no push, and this left push also subtracts the block width
                // n3.
                if (this.prevX >= n || this.prevY <= n2 - n4 / 2) break;
                this.targetX = this.posX = n - n6 - n3;
                this.velX = 0;
                break;
            }
            case 3: {
                this.targetY = this.posY = n2 - n4 + 1;
                this.velY = 0;
                this.setState((byte)0);
                break;
            }
        }
    }

    /**
     * Same side push as landOnFloor, but the vertical placement covers animations 11, 3 and 4 and
     * lands 5 units lower, at n2 - n4 + 5: 165 for n2 200 and n4 40.
     */
    public final void bounceOnFloor(int n, int n2, int n3, int n4, int n5) {
        int n6 = GameDataLoader.frameWidths[this.kind][this.animIndex << 1] + GameDataLoader.frameMargins[this.kind][this.animIndex << 1];
        switch (this.animIndex) {
            case 1: {
                if (this.prevX > n && this.prevY > n2 - n4 / 2) {
                    this.targetX = this.posX = n + n3 + n6;
                    this.velX = 0;
                    break;
                }
                if (this.prevX >= n || this.prevY <= n2 - n4 / 2) break;
                this.targetX = this.posX = n - n6 - n3;
                this.velX = 0;
                break;
            }
            case 11: 
            case 3: 
            case 4: {
                this.targetY = this.posY = n2 - n4 + 5;
                this.velY = 0;
                this.setState((byte)0);
                break;
            }
        }
    }

    /**
     * Returns the active hit rectangle for hit table n on the current animation and frame, in the
     * shared attackBox. It returns null when hit data is not loaded, the actor is disabled or this
     * frame has no box. Offsets are relative to posX/posY, and facing 0 mirrors the box about
     * posX: offset 10 and width 30 at posX 100 give x 110 facing 1, and x 60 otherwise, spanning
     * 60 to 90.
     */
    public final int[] getHitBoxFor(int n) {
        byte by;
        if (GameDataLoader.hitFrameIndex == null) {
            return null;
        }
        // hitFrameIndex maps animation to a hit set; -1 in it or in the per-frame entry means no
        // active hitbox on this frame.
        if (!this.disabled && (by = GameDataLoader.hitFrameIndex[n][this.animIndex]) != -1 && GameDataLoader.hitFrameData[n][by][this.frameNo] != -1) {
            byte by2 = GameDataLoader.hitFrameData[n][by][this.frameNo];
            this.attackBox[0] = this.posX + GameDataLoader.hitFrameBoxes[n][by2][0];
            this.attackBox[1] = this.posY + GameDataLoader.hitFrameBoxes[n][by2][1];
            this.attackBox[2] = GameDataLoader.hitFrameBoxes[n][by2][2];
            this.attackBox[3] = GameDataLoader.hitFrameBoxes[n][by2][3];
            if (this.facing == 0) {
                this.attackBox[0] = this.posX - GameDataLoader.hitFrameBoxes[n][by2][0] - this.attackBox[2];
            }
            return this.attackBox;
        }
        return null;
    }

    /**
     * Like getHitBoxFor but uses this actor's tableIndex, ignores disabled and returns a new array
     * on each call.
     */
    public final int[] getAttackRect() {
        byte by;
        if (GameDataLoader.hitFrameIndex == null) {
            return null;
        }
        if ((by = GameDataLoader.hitFrameIndex[this.tableIndex][this.animIndex]) != -1 && GameDataLoader.hitFrameData[this.tableIndex][by][this.frameNo] != -1) {
            int[] nArray = new int[4];
            byte by2 = GameDataLoader.hitFrameData[this.tableIndex][by][this.frameNo];
            nArray[0] = this.posX + GameDataLoader.hitFrameBoxes[this.tableIndex][by2][0];
            nArray[1] = this.posY + GameDataLoader.hitFrameBoxes[this.tableIndex][by2][1];
            nArray[2] = GameDataLoader.hitFrameBoxes[this.tableIndex][by2][2];
            nArray[3] = GameDataLoader.hitFrameBoxes[this.tableIndex][by2][3];
            int n = this.posX - 15;
            if (this.facing == 0) {
                nArray[0] = this.posX - GameDataLoader.hitFrameBoxes[this.tableIndex][by2][0] - nArray[2];
                n = this.posX - 205;
            }
            // For table 23 with hit set 0, an 80 by 60 rectangle is also sent to onPlayerTouch
            // together with property 3's value. Its x is posX - 15 when facing is 1 and posX - 205
            // otherwise, and its y is posY - 140; both are offset by the camera values.
            if (this.tableIndex == 23) {
                if (by == 0) {
                    int[] nArray2 = new int[]{n + SpriteObject.game.cameraX2, this.posY - 140 + SpriteObject.game.cameraY2, 80, 60};
                    SpriteObject.game.onPlayerTouch(nArray2, this.getProValue(3));
                }
            }
            return nArray;
        }
        return null;
    }

    /**
     * Converts a probe point to tile slots in the shared tileCoords. Points 0 to 3 are the body
     * box corners: top-left, bottom-left, top-right and bottom-right. The bottom ones use height -
     * 1 so they stay inside the box. Corners are taken at the current position on stage 3 and at
     * the target elsewhere. Point 5 is the target foot, 6 the head, 7 one tile above the foot and
     * 4 one tile above the head; any other n maps point (0, 0).
     */
    public final int[] getSensor(int n) {
        int n2 = 0;
        int n3 = 0;
        int[] nArray = GameCanvas.currentStage == 3 ? this.getAnchor(false) : this.getAnchor(true);
        switch (n) {
            case 0: {
                n2 = nArray[0];
                n3 = nArray[1];
                break;
            }
            case 1: {
                n2 = nArray[0];
                n3 = nArray[1] + nArray[3] - 1;
                break;
            }
            case 2: {
                n2 = nArray[0] + nArray[2];
                n3 = nArray[1];
                break;
            }
            case 3: {
                n2 = nArray[0] + nArray[2];
                n3 = nArray[1] + nArray[3] - 1;
                break;
            }
            case 5: {
                n2 = this.targetX;
                n3 = this.targetY;
                break;
            }
            case 6: {
                n2 = this.targetX;
                n3 = this.targetY - GameDataLoader.frameWidths[this.tableIndex][(this.animIndex << 1) + 1];
                break;
            }
            case 7: {
                n2 = this.targetX;
                n3 = this.targetY - 16;
                break;
            }
            case 4: {
                n2 = this.targetX;
                n3 = this.targetY - GameDataLoader.frameWidths[this.tableIndex][(this.animIndex << 1) + 1] - 16;
            }
        }
        this.tileCoords[0] = SpriteObject.game.getSlotX(n2);
        this.tileCoords[1] = SpriteObject.game.getSlotY(n3);
        return this.tileCoords;
    }

    /**
     * Links both ways: the holder gets this actor as its listener.
     */
    public final void attach(Assets assets) {
        this.holder = assets;
        this.holder.listener = this;
    }

    /**
     * Requires a holder; with none attached the first line throws a NullPointerException.
     */
    public final void detach() {
        this.holder.listener = null;
        this.holder = null;
    }

    public final boolean hasHolder() {
        if (this.holder != null) {
            return true;
        }
        return false;
    }

    /**
     * An even n reads bit 0 of facing and an odd n reads bit 1.
     */
    public final int getFacingBit(int n) {
        if ((n & 1) == 0) {
            return this.facing & 1;
        }
        return this.facing >>> 1 & 1;
    }

    /**
     * Replaces the bit chosen by by's parity with by2, which must be 0 or 1 since it is ORed in
     * unmasked. Setting bit 1 makes facing 2 or 3, which the facing == 1 checks treat as mirrored.
     * Changing the player's facing also calls flipDirection on the canvas.
     */
    public final void setFacing(byte by, byte by2) {
        if ((by & 1) == 0) {
            this.facing &= 2;
            this.facing |= by2;
        } else {
            this.facing &= 1;
            this.facing |= by2 << 1;
        }
        if (this.equals(SpriteObject.game.player)) {
            SpriteObject.game.flipDirection();
        }
    }

    /**
     * Checks objects of kind 12 or 17 in game.organs against the previous position for side n.
     * Side 0 compares the left edge with an object's left x, 1 the right edge with its right x,
     * and 2 and 3 the top with its top and bottom y. The first match returns true; no objects or
     * no match returns false.
     */
    public final boolean isInDanger(int n) {
        byte by = GameDataLoader.frameWidths[this.kind][this.animIndex << 1];
        byte by2 = GameDataLoader.frameWidths[this.kind][(this.animIndex << 1) + 1];
        if (SpriteObject.game.organs != null) {
            for (int i = 0; i < SpriteObject.game.organs.length; ++i) {
                if (SpriteObject.game.organs[i].getKind() != 12 && SpriteObject.game.organs[i].getKind() != 17) continue;
                switch (n) {
                    case 0: {
                        if (this.prevX - by <= SpriteObject.game.organs[i].getX()) return true;
                        break;
                    }
                    case 1: {
                        if (this.prevX + by > SpriteObject.game.organs[i].getX() + SpriteObject.game.organs[i].getWidth()) return true;
                        break;
                    }
                    case 2: {
                        if (this.prevY - by2 <= SpriteObject.game.organs[i].getY()) return true;
                        break;
                    }
                    case 3: {
                        if (this.prevY - by2 >= SpriteObject.game.organs[i].getY() + SpriteObject.game.organs[i].getHeight()) return true;
                        break;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Checks only the single column of tiles that the edge sensor lands in and snaps targetX like
     * stepToEdge. In the general case facing must match the sign of velX. attackKind 18 drops that
     * rule for leftward moves and stores in GameCanvas.isHard whether its rightward scan matched.
     * A runtime exception is printed and gives false.
     */
    public boolean tryAttack() {
        try {
            int n;
            int n2;
            int n3;
            int n4;
            int n5 = 0;
            int n6 = GameDataLoader.frameWidths[this.tableIndex][this.animIndex << 1] + GameDataLoader.frameMargins[this.tableIndex][this.animIndex << 1];
            if (this.attackKind == 18) {
                n5 = this.getSensor(2)[1];
                n4 = this.getSensor(3)[1];
                n3 = this.getSensor(2)[0];
                if (this.velX > 0 && this.facing == 1) {
                    for (n2 = n5; n2 <= n4; ++n2) {
                        if (Actor.isPassable(SpriteObject.game.computeSlot(n3, n2), this)) {
                            this.targetX = n3 * 16 - n6;
                            GameCanvas.isHard = true;
                            return true;
                        }
                        GameCanvas.isHard = false;
                    }
                }
                if (this.velX < 0) {
                    n5 = this.getSensor(0)[1];
                    n4 = this.getSensor(1)[1];
                    n3 = this.getSensor(0)[0];
                    for (n2 = n5; n2 <= n4; ++n2) {
                        if (!Actor.isPassable(SpriteObject.game.computeSlot(n3, n2), this)) continue;
                        this.targetX = (n3 + 1) * 16 + n6;
                        return true;
                    }
                    return false;
                }
            } else {
                n5 = this.getSensor(2)[1];
                n4 = this.getSensor(3)[1];
                n3 = this.getSensor(2)[0];
                if (this.velX > 0 && this.facing == 1) {
                    for (n = n5; n <= n4; ++n) {
                        if (!Actor.isPassable(SpriteObject.game.computeSlot(n3, n), this)) continue;
                        this.targetX = n3 * 16 - n6;
                        return true;
                    }
                }
                if (this.velX < 0 && this.facing == 0) {
                    n5 = this.getSensor(0)[1];
                    n4 = this.getSensor(1)[1];
                    n3 = this.getSensor(0)[0];
                    for (n = n5; n <= n4; ++n) {
                        if (!Actor.isPassable(SpriteObject.game.computeSlot(n3, n), this)) continue;
                        this.targetX = (n3 + 1) * 16 + n6;
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
        catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
            System.out.println(new StringBuffer().append("attackPic ").append(this.tableIndex).toString());
            return false;
        }
    }

    /**
     * Gives |n| the sign of the facing: 7 or -7 becomes 7 when facing is 1 and -7 otherwise.
     */
    public final int applyFacing(int n) {
        int n2 = Math.abs(n);
        if (this.facing == 1) {
            return n2;
        }
        return -n2;
    }

    /**
     * Finds the speed at which the running sum of n, 2n, 3n, ... first reaches n2, and returns it
     * negated; stepCount becomes twice the number of steps. Example: n 2 and n2 10 give sums 2, 6,
     * 12, so the result is -6 with stepCount 6. n2 of 0 or less returns 0; with n2 positive, n
     * must be positive or the loop never ends.
     */
    public int computeArc(int n, int n2) {
        int n3 = 0;
        int n4 = 0;
        this.stepCount = 0;
        while (n3 < n2) {
            n3 += n4 += n;
            this.stepCount += 2;
        }
        return -n4;
    }

    public final boolean hasLink() {
        if (this.linkedCollidable != null) {
            return true;
        }
        return false;
    }

    /**
     * Starts action n, cast to a byte, at once: frameIndex goes to -1 and onFrameEnd runs without
     * waiting for hasFinishedFrame. An action of -1 makes updateAnimation skip this actor.
     */
    public final void setAction(int n) {
        this.frameIndex = -1;
        this.actionId = (byte)n;
        this.onFrameEnd();
    }

    public void setRank(int n) {
        this.rank = n;
    }

    public int getRank() {
        return this.rank;
    }

    static {
        // initProperties passes each row to BoundedValue.init in column order. The 21 rows, with
        // first column 0 to 20, match the 21 property slots. changeProperty's search from index 3
        // compares each slot's base with the requested index.
        propertyTable = new short[][]{{0, 500, 500}, {1, 0, 100}, {2, 1, 11}, {3, 4, 50}, {4, 4, 100},
                {5, 0, 9999}, {6, 0, 9999}, {7, 1, 100}, {8, 0, 4}, {9, 0, 0}, {10, 0, 0}, {11, 0, 0},
                {12, 0, 0}, {13, 0, 0}, {14, 0, 0}, {15, 0, 0}, {16, 0, 0}, {17, 0, 0}, {18, 0, 0},
                {19, 20, 20}, {20, 0, 9999}};
    }
}

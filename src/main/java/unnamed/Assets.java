/*
 * Builds a map object or a moving platform from one row of level data, chosen by the category
 * passed to the constructor, then moves and draws it each frame. Category 0 rows come from
 * objectData, and their type picks the behaviour: type 1 steps back through certain animations,
 * type 2 circles a base point, type 3 walks a waypoint path, type 10 hides and reappears, and type
 * 11 falls. Category 100 rows come from platformData and build a platform of tiles that shifts its
 * listener sideways. When an object moves, update passes the same displacement to listener through
 * moveBy, so a rider travels with it. The static reverse, timer, pendingReset and pathMode are
 * shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Assets
        extends SpriteObject {

    /**
     * Start point of the current path segment, as x then y; the position is measured from here
     * along angle.
     */
    private int[] startPos = new int[2];

    /**
     * End point of the current path segment; isPastSegment compares the position against it.
     */
    private int[] endPos = new int[2];

    /**
     * Centre of the type 2 ellipse, read from row entries 3 and 4.
     */
    private int baseX;

    private int baseY;

    /**
     * Pixels a type 11 object drops per frame once it is in phase 3; initFromData sets it to 12.
     */
    private int moveStep;

    /**
     * State for types 10 and 11: initFromData sets 1, and update acts only on phases 2 and 3.
     */
    public int phase;

    public int subPhase;

    /**
     * Row index into platformData, kept so render can read the tile positions in platformParts.
     */
    private byte variant;

    /**
     * For platforms, 0 shifts the listener left by stepX and 1 shifts it right; it also selects a
     * group of four animations in lookupFrame.
     */
    public byte dir;

    /**
     * Waypoints as flat x,y pairs, so waypoint k is at 2k and 2k+1.
     */
    public short[] path;

    private short[] partIds;

    /**
     * Frame counter for the type 11 wait, read and advanced through game.mapObjects[id].
     */
    private short counter;

    /**
     * Index into cosineTable, 0 to 39. Type 2 advances it every frame; for type 3 it is the
     * direction of the current segment.
     */
    private short angle = 0;

    /**
     * Pixels the listener is shifted on each platform update.
     */
    private short stepX;

    /**
     * Waypoint indices of the current segment; segEnd wraps to 0 after the last waypoint, so the
     * path loops.
     */
    private short segStart;

    /**
     * Either 0 or 100; it picks the constructor branch and the behaviour of getBounds, update and
     * render.
     */
    private short category;

    private short segEnd;

    /**
     * Full width and height of the type 2 ellipse; update halves them.
     */
    private short ampX;

    private short ampY;

    /**
     * Row index into objectData, and the index type 11 uses into game.mapObjects.
     */
    public short id;

    public short type;

    /**
     * While true, update returns before doing anything. It is read from row entry 6 and is set by
     * a type 3 path when it reaches its end.
     */
    public boolean done;

    /**
     * Actor carried by this object. It gets each frame's displacement through moveBy, and
     * initFromData clears it to null.
     */
    public Actor listener;

    /**
     * Shared direction for type 2: when true, angle counts down and wraps from 0 to 39.
     */
    public static boolean reverse = false;

    /**
     * Shared frame count for the hidden phase of type 10; initFromData resets it for every type 10
     * object.
     */
    public static int timer;

    /**
     * Frames spent holding at a waypoint before moving on to the next segment.
     */
    public int hitCount = 0;

    // fallback path used by resetPath(): header values followed by x/y waypoints
    public short[] data = new short[]{54, 3, 0, 175, 799, 5, 1,
            -1, 175, 799, 175, 482};

    /**
     * When set, the next update of a type 3 object showing animation 54 sets game state 14,
     * reloads the path from data, and clears the flag.
     */
    public static boolean pendingReset;

    /**
     * 1 after initFromData loads a type 3 path and 2 after resetPath; it picks the y threshold
     * (800 or 482) at which the path ends.
     */
    public static byte pathMode;

    /**
     * Category 0 reads row i of objectData and 100 reads row i of platformData. Any other category
     * loads no row, and getBounds returns null for it.
     */
    public Assets(int i, int i2) {
        category = (short) i2;

        switch (i2) {

            case 0:
                initFromData(i);
                break;

            case 100:
                loadConfig(i);
                break;
        }
    }

    /**
     * Row layout: x, y, width, height minus one, dir, stepX, then part ids. A row of length 9
     * gives three parts. kind 8 selects the frame tables used to draw the parts.
     */
    public final void loadConfig(int i) {
        short is[] = GameDataLoader.platformData[i];

        posX = is[0];

        posY = is[1];

        width = is[2];

        // The stored value is one less than the height. getBounds starts the box one pixel above
        // posY, so the box ends at posY + is[3].
        height = (short) (is[3] + 1);

        dir = (byte) is[4];

        stepX = is[5];

        partIds = new short[is.length - 6];

        System.arraycopy(is, 6, partIds, 0, partIds.length);

        // The row index is kept so render can read the matching tile offsets from platformParts.
        variant = (byte) i;

        kind = 8;
    }

    /**
     * Row layout: 0 animation, 1 type, 3 and 4 position, 5 speed (-1 marks an invisible object), 6
     * done flag, 8 and 9 type 2 amplitudes. Types 3 and 4 read waypoints from entry 8 onward.
     */
    private void initFromData(int i) {
        id = (short) i;

        short is[] = GameDataLoader.objectData[i];

        type = is[1];

        switch (type) {

            case 1:
                velY = 0;

                velX = 0;
                break;

            case 2:
                velX = is[5];

                baseX = is[3];

                baseY = is[4];

                ampX = is[8];

                ampY = is[9];
                break;

            case 3:
                // Waypoints start at entry 8, so a row of length 12 gives a path of four shorts,
                // which is two waypoints.
                path = new short[is.length - 8];

                System.arraycopy(is, 8, path, 0, path.length);

                // The first segment runs from waypoint 0 to waypoint 1.
                segStart = 0;

                segEnd = (short) (segStart + 1);

                // Direction index of the first segment, in the same 40-step range that indexes
                // cosineTable.
                angle = (short) DrawUtil.directionIndex(path[segEnd
                        << 1] - path[segStart << 1], path[(segEnd
                        << 1) + 1] - path[(segStart
                        << 1) + 1]);

                startPos[0] = path[segStart << 1];

                startPos[1] = path[(segStart << 1) + 1];

                endPos[0] = path[segEnd << 1];

                endPos[1] = path[(segEnd << 1) + 1];

                System.out.println((new StringBuffer())
                        .append("   beginPos  = ").append(startPos[1])
                        .append("     endPos[1]   = ").append(endPos[1])
                        .toString());

                // velX is the speed per frame, and velY adds it up as the distance travelled along
                // the current segment.
                velX = is[5];

                velY = 0;

                pathMode = 1;
                break;

            case 4:
                path = new short[is.length - 8];

                System.arraycopy(is, 8, path, 0, path.length);
                break;

            case 10:
                phase = 1;

                timer = 0;
                break;

            case 11:
                phase = 1;

                moveStep = 12;

                subPhase = 0;

                counter = 0;
                break;
        }
        // For type 2, this position is replaced on the first update by a point on the ellipse.
        posX = is[3];

        posY = is[4];

        done = is[6] != 0;

        kind = 0;

        animIndex = (byte) is[0];

        listener = null;

        active = true;

        // getBounds and render skip invisible objects, so an object with speed -1 has no box and
        // is not drawn.
        visible = is[5] != -1;
    }

    /**
     * Category 0 uses the superclass box while visible. Category 100 builds a box from posX, posY
     * - 1, width and height. Any other category returns null.
     */
    public final int[] getBounds() {
        switch (category) {

            default:
                return null;

            case 0:
                if (!visible) {
                    return null;
                }
                return super.getBounds();

            case 100:
                int i = posX;
                int i1 = posY - 1;
                int i2 = width;
                int i3 = height;
                return new int[]{i, i1, i2, i3};
        }
    }

    /**
     * Reloads the path from the data array and restarts at waypoint 0, taking position and speed
     * from data. With the default data, the path is {175,799,175,482}: the object starts at
     * (175,799) and moves straight up at 5 per frame toward (175,482), and pathMode 2 selects the
     * 482 threshold.
     */
    public final void resetPath() {

        short data[] = this.data;
        path = new short[data.length - 8];

        System.arraycopy(data, 8, path, 0, path.length);

        segStart = 0;

        segEnd = (short) (segStart + 1);

        angle = (short) DrawUtil.directionIndex(path[segEnd
                << 1] - path[segStart << 1], path[(segEnd
                << 1) + 1] - path[(segStart
                << 1) + 1]);

        startPos[0] = path[segStart << 1];

        startPos[1] = path[(segStart << 1) + 1];

        endPos[0] = path[segEnd << 1];

        endPos[1] = path[(segEnd << 1) + 1];

        velX = data[5];

        velY = 0;

        posX = data[3];

        posY = data[4];

        pathMode = 2;
    }

    /**
     * Runs one frame. It returns at once when done; otherwise it advances the animation, keeps the
     * old position in locals, moves by category and type, and passes the difference to listener.
     * Any exception is caught and printed, so the frame goes on.
     */
    public final void update() {
        try {
            if (done) return;

            advanceFrame();

            // The locals hold the position from before the move, so each moveBy gets new minus
            // old.
            int posX = this.posX;

            int posY = this.posY;

            switch (category) {

                default:
                    return;

                // Platforms do not move themselves; only the listener is shifted. A dir other than
                // 0 or 1 leaves the listener in place.
                case 100:
                    if (listener != null) {
                        switch (dir) {

                            case 0:
                                listener.moveBy(-stepX, 0);
                                break;

                            case 1:
                                listener.moveBy(stepX, 0);
                                break;
                        }
                    }
                    return;

                case 0:
                    switch (type) {

                        default:
                            break;

                        // When an animation in 13 to 41, 43, 45 to 47, 49 or 51 has played past
                        // its last frame, the animation one index below is set.
                        case 1:
                            if (animIndex >= 13 && animIndex < 42) {
                                if (frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1) {
                                    setAnimation(animIndex - 1);
                                }

                            } else {
                                if (animIndex >= 43 && animIndex < 44) {
                                    if (frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1) {
                                        setAnimation(animIndex - 1);
                                    }
                                    break;
                                }
                                if (animIndex >= 45 && animIndex < 48) {
                                    if (frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1) {
                                        setAnimation(animIndex - 1);
                                    }

                                } else {
                                    if (animIndex >= 49 && animIndex < 50) {
                                        if (frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1) {
                                            setAnimation(animIndex - 1);
                                        }
                                        break;
                                    }
                                    if (animIndex >= 51 && animIndex < 52 && frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1) {
                                        setAnimation(animIndex - 1);
                                    }
                                }
                            }
                            break;

                        case 2:
                            // elliptical motion around the base point; the table holds 40 steps
                            this.posX = baseX + (ampX / 2 * GameDataLoader.cosineTable[angle] >> 6);

                            // The y index is a quarter of the 40 steps ahead of x, which gives the
                            // other axis of the ellipse; % 40 wraps it. For example, angle 35
                            // reads entry 5.
                            this.posY = baseY + (ampY / 2 * GameDataLoader.cosineTable[(angle + 10) % 40] >> 6);

                            if (reverse) {
                                if (angle <= 0) {
                                    angle = 39;

                                } else {
                                    angle--;
                                }

                            } else {
                                angle++;

                                if (angle > GameDataLoader.cosineTable.length - 1) {
                                    angle = 0;
                                }
                            }

                            // The rider gets the same displacement the ellipse step just applied.
                            if (listener != null) {
                                listener.moveBy(this.posX - posX, this.posY - posY);
                            }
                            break;

                        case 3:

                            // The path with animation 54 ends once y is at or above the threshold
                            // and the player's holder is also showing animation 54; done then
                            // stops all later updates.
                            if (animIndex == 54) {
                                if (pendingReset) {
                                    SpriteObject.game.gameState = 14;

                                    resetPath();

                                    pendingReset = false;
                                }
                                switch (pathMode) {

                                    default:
                                        break;

                                    case 2:
                                        // 482 is the y of the last waypoint in the default data
                                        // path.
                                        if (this.posY <= 482) {
                                            if (SpriteObject.game.player.hasHolder()) {
                                                if (SpriteObject.game.player.holder.animIndex == 54) {
                                                    done = true;
                                                }
                                            }
                                        }
                                        break;

                                    case 1:
                                        if (this.posY <= 800) {
                                            if (SpriteObject.game.player.hasHolder()) {
                                                if (SpriteObject.game.player.holder.animIndex == 54) {
                                                    done = true;
                                                }
                                            }
                                        }
                                        break;
                                }
                            }

                            // number of frames to wait at a waypoint before moving on
                            int hitLimit = animIndex == 54
                                    ? 10
                                    : GameCanvas.currentStage == 0
                                    ? 30 : 10;
                            // With velX 5, the distance is 5, 10, 15 and so on along the segment
                            // until the end point is passed.
                            velY = velY + velX;

                            // The position is the start point plus the distance times the
                            // direction's table entries, divided by 64.
                            this.posX = startPos[0] + (velY * GameDataLoader.cosineTable[angle] >> 6);

                            this.posY = startPos[1] + (velY * GameDataLoader.cosineTable[(angle + 10) % 40] >> 6);

                            if (isPastSegment(angle)) {
                                // Animation 37 moves on at once; others hold at the end point for
                                // hitLimit frames. The rider takes the snap to the end point, and
                                // the early return keeps it from being moved during the hold.
                                if (animIndex == 37 || ++hitCount >= hitLimit) {
                                    // Starting a new segment clears the hold count, so the next
                                    // waypoint gets a fresh wait.
                                    hitCount = 0;

                                    this.posX = endPos[0];

                                    this.posY = endPos[1];

                                    // The end point becomes the new start. With two waypoints,
                                    // path.length / 2 - 1 is 1, so segEnd goes 1, 0, 1 and the
                                    // object shuttles back and forth.
                                    segStart = segEnd;

                                    segEnd = (short) (segEnd >= path.length / 2 - 1 ? 0 : segEnd + 1);

                                    // The direction must be recomputed for the new segment before
                                    // the next frame's movement uses angle.
                                    angle = (short) DrawUtil.directionIndex(path[segEnd
                                            << 1] - path[segStart << 1], path[(segEnd
                                            << 1) + 1] - path[(segStart
                                            << 1) + 1]);

                                    startPos[0] = endPos[0];

                                    startPos[1] = endPos[1];

                                    endPos[0] = path[segEnd << 1];

                                    endPos[1] = path[(segEnd << 1) + 1];

                                    // The distance restarts at 0, measured from the new start
                                    // point.
                                    velY = 0;

                                } else {
                                    this.posX = endPos[0];

                                    this.posY = endPos[1];

                                    if (listener != null) {
                                        listener.moveBy(this.posX - posX, this.posY - posY);
                                    }
                                    return;
                                }
                            }

                            if (listener != null) {
                                listener.moveBy(this.posX - posX, this.posY - posY);
                            }
                            break;

                        // Phase 2 hides the object once animation 47 has played past its last
                        // frame. Phase 3 waits on the shared timer: timer++ >= 10 first holds with
                        // timer at 10, on the eleventh frame, and then the object reappears with
                        // animation 46 in phase 1. Other phases do nothing.
                        case 10:
                            switch (phase) {

                                default:
                                    return;

                                case 2:
                                    if (animIndex == 47
                                            && frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1) {
                                        visible = false;

                                        phase = 3;
                                        return;
                                    }
                                    return;

                                case 3:
                                    if (timer++ >= 10) {
                                        visible = true;

                                        timer = 0;

                                        phase = 1;

                                        setAnimation(46);
                                    }
                                    break;
                            }
                            break;

                        case 11:

                            // Each falling object waits until its own counter passes 10, and only then
                            // starts falling.
                            if (phase == 2 && SpriteObject.game.mapObjects[id].counter++ >= 10) {
                                phase = 3;
                            }

                            if (phase == 3) {
                                // The object falls 12 pixels per frame through its game.mapObjects
                                // entry.
                                SpriteObject.game.mapObjects[id].posY += moveStep;

                                // A falling object is deactivated once it no longer overlaps any
                                // of the rectangles from buildRects.
                                if (!GameCanvas.intersects(SpriteObject.game.mapObjects[id].getBounds(), SpriteObject.game.buildRects())) {
                                    SpriteObject.game.mapObjects[id].active = false;
                                }

                            }

                            // While falling, the object returns here, so the listener is no longer
                            // moved.
                            if (phase == 3) {
                                return;
                            }
                            if (listener != null) {
                                listener.moveBy(this.posX - posX, this.posY - posY);
                            }
                            break;
                    }
                    return;

            }
        } catch (Exception exception) {
            System.out.println((new StringBuffer())
                    .append("    trans update er =").append(exception)
                    .toString());
        }
    }

    // true once the position has gone beyond the segment's end point in the given direction
    private boolean isPastSegment(int i) {

        // Each quarter of the 40 steps has its own test against the end point. 0 to 9: x larger or
        // y smaller. 10 to 19: x smaller or y smaller. 20 to 29: x smaller or y larger. 30 to 39:
        // x larger or y larger. An index outside 0 to 39 returns false. For example, end (175,482)
        // with posY 480 in 0 to 9 returns true.
        if (i >= 0 && i < 10) {

            if (posX > endPos[0] || posY < endPos[1])
                return true;

        } else if (i >= 10 && i < 20) {

            if (posX < endPos[0] || posY < endPos[1])
                return true;

        } else if (i >= 20 && i < 30) {

            if (posX < endPos[0] || posY > endPos[1])
                return true;

        } else if (i >= 30 && i < 40 && (posX > endPos[0]
                || posY > endPos[1])) {
            return true;
        }
        return false;
    }

    /**
     * Category 0 draws through the superclass while visible, and category 100 draws each part
     * tile. In every category, an outline of getBounds is then drawn when debugTiles is on.
     */
    public final void render(Graphics graphics) {
        switch (category) {

            default:
                break;

            case 0:
                if (!visible) {
                    return;
                }
                super.render(graphics);
                break;

            case 100:
                int partIndex1 = 0;
                short[] frameData = null;

                for (int i = 0; i < partIds.length; i++) {
                    // Platform parts use only frames 0 and 1; a frameNo of 2 or more is reset to
                    // 0.
                    frameNo = frameNo < 2 ? frameNo : 0;

                    frame = lookupFrame(partIds[i], frameNo);

                    // platformParts holds an x,y pair for each part, used as the tile's world
                    // position before the camera offset.
                    int x = GameDataLoader.platformParts[variant][i << 1];

                    int y = GameDataLoader.platformParts[variant][(i << 1) + 1];

                    // Part id 5 is five tiles wide, 80 pixels; the other parts are 16 by 16.
                    int width = partIds[i] == 5 ? 5 * 16 : 16;

                    int height = 16;

                    // Parts outside the 320 by 240 view at the camera position are skipped.
                    if (!SpriteObject.intersectsCoords(x, y, width, height, SpriteObject.game.cameraX2, SpriteObject.game.cameraY2, 320, 240)) {
                        continue;
                    }

                    // Each entry has four shorts: image index, frame index plus one, x offset and
                    // y offset. The signs of the first two go to quadrant to pick the transform,
                    // and their absolute values select the image and the frame data.
                    short poset[] = GameDataLoader.drawOtherFrames[kind][frame];

                    for (int si = 0; si < poset.length / 4; si++) {
                        int bi = si * 4;

                        partIndex1 = Math.abs(poset[bi + 1]) - 1;

                        frameData = GameDataLoader.drawFrames[kind][partIndex1];

                        int posX1 = x + poset[bi + 2] - SpriteObject.game.cameraX2;

                        int posY1 = y + poset[bi + 3] - SpriteObject.game.cameraY2;

                        byte tf = SpriteObject.quadrant(poset[bi], poset[bi + 1]);

                        Image sam;

                        // A part whose image slot is null is skipped.
                        if ((sam = SpriteObject.game.spriteImages[Math.abs(poset[bi])]) != null) {
                            DrawUtil.drawSprite(graphics, frameData, posX1, posY1, tf, sam);
                        }
                    }

                }

                break;
        }

        if (GameCanvas.debugTiles) {
            graphics.setColor(255, 255, 255);

            // The clip is widened to the whole 320 by 240 screen so the outline is not cut by an
            // earlier clip.
            graphics.setClip(0, 0, 320, 240);

            int ar[] = getBounds();
            if (ar != null) {
                graphics.drawRect(ar[0] - SpriteObject.game.cameraX2, ar[1] - SpriteObject.game.cameraY2, ar[2], ar[3]);
            }
        }
    }

    /**
     * Maps a part id to a slot in the dir's group of four animations: ids 20, 5, 1 and 10 give
     * slots 0 to 3, and the animation index is 4*dir + slot. For example, dir 1 and id 1 read
     * animation 6 at frame i2. Any other id returns frame 0.
     */
    private short lookupFrame(int i, int i2) {
        byte abyte0[] = new byte[]{20, 5, 1, 10};
        for (int i3 = 0; i3 < abyte0.length; i3++)
            if (i == abyte0[i3])
                return GameDataLoader.animFrames[kind][4 * dir + i3][i2];

        return 0;
    }
}

/*
 * Drives one level mechanism loaded from a row of GameDataLoader.organData: loadSprite reads the
 * shared fields plus mode-specific extras, and update runs the inherited update and then the step
 * for the current mode. Several fields are reused by mode, so velY is a speed per update for
 * movers but the on/blink/off selector for lasers, and center/amplitude hold the end points of
 * vertical or horizontal travel. getBounds and getHitBox replace the inherited rectangles for the
 * frame-driven and falling-platform modes. The GameObject setters either write finished, posY,
 * velY or active directly or do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 机关精灵
// 机关类型
// 0: 无效果
// 1: 上下移动（平台）
// 2: 持续移动
// 3: 移动到目标位置后停下
// 4: 移动到目标位置后消失
// 5: 播放一次Aanim后设状态为0
// 6: 按帧切换碰撞框
// 7: 按路径移动
// 8: 发射粒子/激光
// 9: 左右移动（平台）
// 10: 播放一次Aanim后删除
// 11: 玩家碰到后晃动并落下的平台
public final class OrganMover extends FrameObject implements GameObject {
    //机关类型
    private byte mode;
    /**
     * Signed travel distance from the start; its sign picks the direction in modes 2, 3, 4 and 11,
     * and it is the span of the swing in modes 1 and 9.
     */
    private int amplitude;
    /**
     * Far end of travel, the start plus amplitude on Y (on X for mode 9); for example posY 100
     * with amplitude 40 gives center 140.
     */
    private int center;
    /**
     * Direction flag for modes 1 and 9: true moves toward center (increasing coordinate), false
     * moves back toward the start.
     */
    private boolean forward = false;
    /**
     * pathPoints holds the x,y waypoint pairs copied for mode 7; pathOffsets holds eight x,y pairs
     * that mode 6 picks by frameIndex to shift its 30 by 25 box.
     */
    private int[] pathPoints, pathOffsets = new int[]{-15, -25, 18, -35, 36, -40, 18, -35, -15, -25, -45, -35, -60, -40, -45, -35};
    /**
     * Height table for mode 15, read only at odd indices (frameIndex*2+1) as the box height.
     */
    private int[] waveTable = new int[]{0, 16, 0, 16, 0, 16, 0, 16, 0, 48, 0, 80, 0, 112, 0, 148, 0, 170, 0, 198, 0, 195, 0, 198, 0, 195, 0, 198, 0, 195, 0, 198, 0, 170, 0, 148, 0, 148, 0, 112, 0, 80, 0, 48, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16};
    /**
     * range is the mode 8 value returned by getRange; hitWidth and hitHeight size the mode 11 hit
     * box.
     */
    private int range,hitWidth,hitHeight;
    /**
     * Even index into pathPoints of the current waypoint's x; its y sits at pathIndex+1.
     */
    private int pathIndex = 0;
    /**
     * Position in the mode 11 shake table.
     */
    private int bounceStep;
    /**
     * Mode 8 blink timer, counted up to 40 and back down to 0.
     */
    private int counter;
    /**
     * Frame-derived index that getBounds reads in modes 6 and 15; reset on every load.
     */
    private int frameIndex = 0;
    /**
     * Mode 8 blink direction: true while counting down through the dark half.
     */
    private boolean reversing = false;

    /**
     * Entries 0 to 8 of the row are position, animation, group, size, tag, speed and mode; entries
     * from 9 on are read only by the modes that need them. Re-activates the object and clears
     * resetPending, so the same instance can be reloaded.
     */
    public final void loadSprite(int index) {
        // 获取机关配置数据
        short[] data = GameDataLoader.organData[index];
        // kind 14 selects this object's row in the GameDataLoader animation offset and size
        // tables.
        kind = 14;
        posX = data[0];
        posY = data[1];
        animIndex = (byte) data[2];
        group = (byte) data[3];
        width = data[4];
        height = data[5];
        tag = (byte) data[6];
        velY = (byte) data[7];
        mode = (byte) data[8];
        resetPending = false;
        active = true;
        frameIndex = 0;
        switch (this.mode) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Vertical movers keep their far end; a negative amplitude puts center above the
                // start.
                amplitude = data[9];
                center = this.posY + amplitude;
                break;
            case 7: // 按路径移动
                // Every entry after index 8 becomes a waypoint coordinate, read by update in x,y
                // pairs.
                this.pathPoints = new int[data.length - 9];
                for (int idx = 0; idx < this.pathPoints.length; idx++) // 复制数据
                    this.pathPoints[idx] = data[idx + 9];
                break;
            case 8: // 发射粒子/激光
                range = data[9];
                break;
            case 13:
            case 14:
                // Modes 13 and 14 start inactive until setActive(true) is called.
                active = false;
                break;
            case 9:
                // center 是移动终点 amplitude是移动距离
                this.amplitude = data[9];
                this.center = this.posX + this.amplitude;
                break;
            case 11:
                this.hitWidth = data[9];
                this.hitHeight = data[10];
                // Mode 11 also keeps a fall end point, used after the shake finishes.
                amplitude = data[11];
                center = this.posY + amplitude;
        }
    }

    /**
     * The inherited update always runs before the mode step; any exception is printed with the
     * debug marker and the rest of this update is skipped rather than thrown.
     */
    public final void update() {
        // 异常时输出的调试状态
        int debug = 0;
        try {
            super.update();
            switch (this.mode) {
                // Swings between roughly the start and center, overshooting each end by up to
                // velY: with posY 100, amplitude 40 and velY 4 it first rises to 96, turns, then
                // descends until 144 before turning again.
                case 1: //上下移动平台
                    if (forward) {
                        this.posY += velY;
                        if (this.posY > center) forward = false;
                    } else {
                        this.posY -= velY;
                        if (this.posY < center - amplitude) forward = true;
                    }
                    break;
                // Moves one way only and snaps back to the start (center - amplitude) once center
                // is reached, giving an endless loop in either direction.
                case 2: //循环移动
                    if (amplitude > 0) {
                        this.posY += velY;
                        if (this.posY >= this.center)
                            this.posY = center - amplitude;
                    } else {
                        if (amplitude < 0) {
                            this.posY -= velY;
                            if (this.posY <= center)
                                this.posY = center - amplitude;
                        }
                    }
                    break;
                // The last step can carry posY past center by up to velY; amplitude 0 never moves.
                case 3: //移动到目标位置后停下
                    if (amplitude > 0) {
                        if (this.posY <= this.center) {
                            this.posY += velY;
                        }
                    } else if ( amplitude < 0) {
                        if (this.posY >= this.center) {
                            this.posY -= velY;
                        }
                    }
                    break;
                // Same travel as mode 3, but the update after center is passed deactivates the
                // object instead of holding it there.
                case 4:
                    if (amplitude > 0) {
                        if (this.posY <= this.center) { //向下移动
                            this.posY += velY;
                        } else {
                            active = false;
                        }
                    } else {
                        if (amplitude < 0) { //向上移动
                            if (this.posY >= this.center) {
                                this.posY -= velY;
                            } else {
                                active = false;
                            }
                        }
                    }
                    break;
                // When the inherited animation reports finished, rewinds to frame 0 and zeroes
                // tag, which getStance returns.
                case 5:
                    if ( finished) {
                        frameNo = 0;
                        tag = 0;
                    }
                    break;
                // Advances one more frame here, and each four frameNo values share one pathOffsets
                // pair: frameNo 9 gives frameIndex 2 and offsets (36, -40); frameNo must stay
                // below 32 to stay within the eight pairs.
                case 6:
                    updateFrame();
                    frameIndex = (short) (frameNo / 4);
                    break;
                // Once hit, the animation is held at frame 3 instead of running past it.
                case 13:
                    if ( isHit() && frameNo > 3) {
                        frameNo = 3;
                    }
                    break;
                // Only records how far the checks got in debug for the exception message; no state
                // changes.
                case 14:
                    debug = 1;
                    if (animIndex == 41) {
                        debug = 2;
                        if (active) {
                            debug = 3;
                            if (isSequenceEnded()) {
                                debug = 4;
                            }
                        }
                    }
                    break;
                // Each axis moves independently by velY toward the current waypoint and is clamped
                // so it lands exactly on it, so a diagonal leg straightens once one axis arrives.
                case 7: //按路径移动
                    //X轴移动
                    if (this.posX > pathPoints[pathIndex]) {
                        this.posX -= velY;
                        if (this.posX < pathPoints[pathIndex]) this.posX = pathPoints[pathIndex];
                    } else if (this.posX < pathPoints[pathIndex]) {
                        this.posX += velY;
                        if (this.posX > pathPoints[pathIndex]) this.posX = pathPoints[pathIndex];
                    }
                    //Y轴移动
                    if (this.posY > pathPoints[pathIndex + 1]) {
                        this.posY -= velY;
                        if (this.posY < pathPoints[pathIndex + 1]) this.posY = pathPoints[pathIndex + 1];
                    } else if (this.posY < pathPoints[pathIndex + 1]) {
                        this.posY += velY;
                        if (this.posY > pathPoints[pathIndex + 1]) this.posY = pathPoints[pathIndex + 1];
                    }
                    // On arrival moves to the next pair, wrapping after the last: with six entries
                    // pathIndex goes 0, 2, 4, then back to 0 because 4/2 >= 6/2 - 1.
                    if (this.posX == pathPoints[pathIndex] && this.posY == pathPoints[pathIndex + 1]) {
                        pathIndex = pathIndex / 2 >= (pathPoints.length / 2) - 1 ? 0 : pathIndex + 2;
                    }
                    break;
                // velY is read here as the laser state rather than a speed, so setStep switches it
                // between always on, blinking and off.
                case 8: //发射激光
                    switch (velY) {
                        case 0:
                            //常开
                            if ( frameNo == 3) frameNo = 0;
                            break;
                        case 1:
                            //闪烁
                            if (reversing) {
                                counter--;
                                this.tag = 0;
                                frameNo = 3;
                            } else {
                                counter++;
                                this.tag = 30;
                                if ( frameNo == 3) frameNo = 0;
                            }
                            if (counter >= 40) reversing = true;
                            else if (counter <= 0) reversing = false;

                            break;
                        case 2:
                            //关
                            frameNo = 3;
                            this.tag = 0;
                            break;
                    }
                    break;
                // Horizontal copy of mode 1: it first moves left, turns just left of the start,
                // and turns again just past center.
                case 9: //左右移动
                    if (forward) {
                        this.posX += velY;
                        if (this.posX > center) forward = false;
                    } else {
                        this.posX -= velY;
                        if (this.posX < center - amplitude) forward = true;
                    }
                    break;
                case 10: //播放一次动画后删除
                    if ( finished) {
                        this.tag = 0;
                        active = false;
                    }
                    break;
                // A touch between the hit box and the player's anchor rectangle starts the shake;
                // resetPending lets the touch count only once per load.
                case 11: {
                    // The offsets read, index 1 to 9, sum to zero, so the shake ends at the
                    // original posX.
                    final byte[] bounceTable = new byte[]{-5, 0, +5, 0, -5, 0, +5, 0, -5, 0};
                    if ( !resetPending
                            && SpriteObject.intersects(getHitBox(), SpriteObject.game.player.getAnchor( true))) {
                        finished = true;
                        resetPending = true;
                    }
                    if ( finished) {
                        // bounceStep is compared before its increment but used after it, so the
                        // table is read from index 1; on the tenth shaking update the shake ends,
                        // velY becomes 5 and the fall starts.
                        if (bounceStep++ < bounceTable.length - 1) {
                            this.posX += bounceTable[bounceStep];
                        } else {
                            bounceStep = 0;
                            velY=5;
                            stage++;
                            finished = false;
                        }
                    }
                    // Falls with acceleration, velY growing by 2 each update (5, 7, 9, ...), until
                    // posY passes center, then the platform deactivates.
                    if (velY>=5&&!finished) {
                        stage=stage>3?4:stage++;
                        if (amplitude > 0) {
                            if (this.posY <= this.center) {
                                this.posY += velY;
                                      velY += 2;
                            }else{
                                          active = false;
                            }
                        } else if ( amplitude < 0) {
                            if (this.posY >= this.center) {
                                this.posY -= velY;
                                      velY += 2;
                            } else {
                                      active = false;
                            }
                        }
                    }
                    break;
                }
                // Wraps the inherited frame counter to a cycle length per animation, 134 for
                // animation 48 and 164 for 49; getBounds turns it into a height.
                case 15:
                    switch (this.animIndex) {
                        case 48:
                            frameIndex = this.frame % 134;
                            break;
                        case 49:
                            frameIndex = this.frame % 164;
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("   OrganMoveTrane  update error == " + e + "  debug  = " + debug);
            return;
        }
        debug = 100;
    }

    /**
     * Only mode 11 has its own hit box, built from the animation offset plus the loaded hitWidth
     * and hitHeight; other modes use the inherited bounds rather than this class's getBounds, so
     * the mode 6 and 15 boxes do not apply to hits.
     */
    public final int[] getHitBox() {
        switch (this.mode) {
            case 11:
                return new int[]{this.posX + GameDataLoader.animOffsets[kind][animIndex << 1], this.posY + GameDataLoader.animOffsets[kind][(animIndex << 1) + 1], hitWidth, hitHeight};
        }
        return super.getBounds();
    }

    /**
     * Draws the sprite, then in tile-debug mode outlines getBounds shifted into camera space.
     */
    public final void render(Graphics cgx) {
        super.render(cgx);
        if (GameCanvas.debugTiles) {
            cgx.setColor(0xff00ff);
            getHitBox();
            cgx.setColor(0x9319e1);
            int[] bounds = getBounds();
            cgx.drawRect(bounds[0] - SpriteObject.game.cameraX2, bounds[1] - SpriteObject.game.cameraY2,
                    bounds[2], bounds[3]);
        }
    }

    /**
     * Mode 6 uses a fixed 30 by 25 box shifted by the pathOffsets pair of the current frame; mode
     * 15 takes its height from waveTable.
     */
    public final int[] getBounds() {
        switch (this.mode) {
            case 6:
                return new int[]{posX + pathOffsets[frameIndex * 2], posY + pathOffsets[frameIndex * 2 + 1], 30, 25};
            case 15:
                switch (this.animIndex) {
                    case 48:
                        // Animation 48 grows downward from posY.
                        return new int[]{this.posX, this.posY, GameDataLoader.animSizes[kind][animIndex << 1], waveTable[frameIndex * 2 + 1]};
                    case 49:
                        // Animation 49 keeps its bottom edge at posY plus the animation height
                        // plus 48 and grows upward: a table value of 198 puts the top 198 above
                        // that edge.
                        return new int[]{this.posX, this.posY - waveTable[frameIndex * 2 + 1] + GameDataLoader.animSizes[kind][(animIndex << 1) + 1] + 48, GameDataLoader.animSizes[kind][animIndex << 1], waveTable[frameIndex * 2 + 1]};
                }
                // Other mode 15 animations fall through to the inherited bounds.
                break;
        }
        return super.getBounds();
    }

    public final int getType() {
        return animIndex;
    }

    public final int getSubtype() {
        return 0;
    }

    /**
     * The inherited finished flag doubles as the hit flag, shared with the one-shot animation
     * checks of modes 5 and 10.
     */
    public final boolean isHit() {
        return finished;
    }

    public final int getRange() {
        return range;
    }

    public final boolean isActive() {
        return active;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * tag is the value that modes 5, 8 and 10 zero or set to 30.
     */
    public final int getStance() {
        return tag;
    }

    public final int getDepth() {
        return 0;
    }

    public final boolean isLocked() {
        return false;
    }

    public final int getPriority() {
        return 0;
    }

    public final int getLayer() {
        return group;
    }

    public final int getWidth() {
        return width;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final void setHit(boolean hit) {
        this.finished = hit;
    }

    public final void setFlipped(boolean flip) {
    }

    public final void setMode(int mode) {
    }

    public final void setLocked(boolean locked) {
    }

    public final void setY(int y) {
        this.posY = y;
    }

    /**
     * For mode 8 this changes the laser state, not a speed.
     */
    public final void setStep(int step) {
        this.velY = step;
    }

    public final void setPhase(int phase) {
    }

    public final void setVisible(boolean visible) {
    }

    /**
     * Returns the mechanism mode, not the kind field set to 14.
     */
    public final int getKind() {
        return mode;
    }

    public final void setActive( boolean active ){
         this.active = active;
    }

}

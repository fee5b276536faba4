/*
 * Models a breakable or sliding block loaded from an organData row: loadSprite reads position,
 * animation, layer and moveType plus distances for some types, and update runs the inherited
 * update followed by updateMove. Nothing moves until setHit(true) sets the inherited finished
 * flag; then moveType decides whether the block vanishes, shrinks through offsetX and offsetY, or
 * slides toward targetPos at velY per update. The inherited resetPending field is the lock flag
 * that gates type 1, and the trimmed size feeds getBounds, getHitBox and getClip alike.
 */
package unnamed;

// 滑动平台
public final class SlidingPlatform extends FrameObject implements GameObject {
    /**
     * Behaviour from 0 to 8 chosen at load; other values never move.
     */
    private int moveType=0;
    private int moveDist=0;
    /**
     * Stop coordinate: Y for types 5 and 6, X for types 7 and 8.
     */
    private int targetPos=0;
    /**
     * Type 5 wait, counted down only on updates while hit.
     */
    private int delay;
    /**
     * Type 1 direction set through setPhase: 0 retracts, 1 restores.
     */
    private byte dirMode;
    /**
     * Zero or negative change in height; the bounds shrink by it.
     */
    private int offsetY;
    /**
     * Cut taken from the left; the bounds start this far right and are this much narrower.
     */
    private int offsetX;

    public final void setLocked(boolean locked) {
        this.resetPending = locked;
    }

    public final boolean isLocked() {
        return resetPending;
    }

    public final void loadSprite(int index) {
        // 获取滑动平台数据
        short[] data = GameDataLoader.organData[index];
        //对象种类
        kind = 7;
        //坐标
        setX(data[0]);
        setY(data[1]);
        //动画
        animIndex = data[2];
        group = data[3];
        //平台类型
        moveType = data[4];
        //宽度
        width = GameDataLoader.animSizes[kind][animIndex << 1];
        //高度
        height = GameDataLoader.animSizes[kind][(animIndex << 1) + 1];
        //Y轴偏移量
        offsetY = 0;
        //X轴偏移量
        offsetX = 0;
        //移动速度
        velY = 2;
        dirMode = 0;
        // Starts locked so type 1 responds; type 1 unlocks itself after restoring.
        setLocked(true);

        switch (moveType) {
            case 5:
                moveDist = data[5];
                // Type 5 rises moveDist; type 6 drops moveDist at 16 per update; types 7 and 8
                // slide left or right.
                targetPos = this.posY - moveDist;
                delay = data[6];
                break;
            case 6:
                moveDist = data[5];
                targetPos = this.posY + moveDist;
                velY = 16;
                break;
            case 7:
                moveDist = data[5];
                targetPos = this.posX - moveDist;
                break;
            case 8:
                moveDist = data[5];
                targetPos = this.posX + moveDist;
                break;
        }
        active = true;
    }

    public final void update() {
        super.update();
        updateMove();
        return;
    }

    public final int[] getBounds() {

        // Null once the left cut has used up the full width (or width is 0), so callers must
        // handle a missing box.
        if ( width == offsetX) return null;
        return new int[]{posX + offsetX, posY + GameDataLoader.animOffsets[kind][(animIndex << 1) + 1], width - offsetX, height + offsetY};
    }

    public final int[] getHitBox() {
        if ( width == offsetX) return null;
        return new int[]{posX + offsetX, posY + GameDataLoader.animOffsets[kind][(animIndex << 1) + 1], width - offsetX, height + offsetY};
    }

    //更新滑动
    private void updateMove() {
        if ( isHit()) {
            switch (moveType) {
                //0: just hit it  to gone
                case 0:
                    active = false;
                    break;
                // Moves the top down by velY while the height shrinks by the same amount, keeping
                // the bottom edge fixed; with height 32 and velY 2 the 17th update passes -height,
                // so offsetY is clamped, posY gains the full height and the block deactivates.
                case 2:
                    posY += velY;
                    offsetY -= velY;
                    if (offsetY < -height) {
                        offsetY = -height;
                        posY += height;
                        active = false;
                    }
                    break;
                // Works only while locked: dirMode 0 raises the bottom edge by velY per update
                // until nothing is left and deactivates; dirMode 1 grows back 16 times faster (32
                // per update at velY 2), calls fillArea and unlocks so it stops.
                case 1:
                    if (isLocked())
                        switch (dirMode) {
                            case 0:
                                offsetY -= velY;
                                if (offsetY <= -height) {
                                    offsetY = -height;
                                    active = false;
                                }
                                break;
                            case 1:
                                offsetY += velY << 4;
                                if (offsetY >= 0) {
                                    offsetY = 0;
                                    SpriteObject.game.fillArea(-1,  0,   -1,  7);
                                    setLocked(false);
                                }
                                break;
                        }
                    break;
                // Shrinks from the right edge; at width 0 getBounds also returns null.
                case 3:
                    width -= velY;
                    if (width < 0) {
                        width = 0;
                        active = false;
                    }
                    break;
                // Cuts from the left until offsetX reaches width, after which the bounds are null.
                case 4:
                    offsetX += velY;
                    if (offsetX >= width) {
                        offsetX = this.width;
                        active = false;
                    }
                    break;
                // Waits delay hit updates, then rises velY per update until above targetPos: posY
                // 200, moveDist 50 and delay 10 wait ten updates and stop at 148.
                case 5:
                    if (posY >= targetPos) {
                        if (delay-- > 0) break;
                        posY -= velY;
                        break;
                    }
                    break;
                // Can pass targetPos by up to velY: from 100 toward 150 at 16 per update it stops
                // at 164.
                case 6:
                    if (posY <= targetPos) posY += velY;
                    break;
                // Types 7 and 8 stop up to one step past targetPos, to the left or right.
                case 7: //左右
                    if (posX >= targetPos) {
                        posX -= velY;
                        break;
                    }
                    break;
                case 8: //左右
                    if (posX <= targetPos) {
                        posX += velY;
                        break;
                    }
            }
        }
    }

    /**
     * Screen-space rectangle of the part still shown; also adds the offsets to the inherited
     * screenX and screenY.
     */
    public final short[] getClip() {
        screenY += offsetY;
        screenX += offsetX;
        return new short[]{(short)(this.posX -SpriteObject.game.cameraX2 + offsetX),  (short)(this.posY -SpriteObject.game.cameraY2), (short)(width - offsetX), (short)(height + offsetY)};
    }

    public final void setX(int x) {
        this.posX = x;
    }

    public final void setY(int y) {
        this.posY = y;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final boolean isActive() {
        return active;
    }

    public final int getRange() {
        return 0;
    }

    public final int getStance() {
        return 0;
    }

    public final int getPriority() {
        return 0;
    }

    public final int getLayer() {
        return group;
    }

    public final void setFlipped(boolean active) {
        this.active = active;
    }

    public final int getType() {
        return animIndex;
    }

    public final int getSubtype() {
        return 0;
    }

    public final int getDepth() {
        return 0;
    }

    public final void setMode(int mode) {
    }

    public final boolean isHit() {
        return finished;
    }

    public final void setHit(boolean hit) {
        this.finished = hit;
    }

    public final void setStep(int step) {
    }

    /**
     * Only type 1 reads this value.
     */
    public final void setPhase(int direction) {
        dirMode = (byte)direction;
    }

    public final void setVisible(boolean visible) {
    }

    public final int getKind() {
        return 0;
    }

    public final void setActive( boolean active ){
    }



}

/*
 * Moves an object back and forth along x between its loaded position and an end x from its
 * organData row, by velX each update. loadSprite sets the speed and end point that update relies
 * on. update keeps a reversing flag that flips at each end. Most GameObject methods are fixed
 * stubs; isActive, getStance, getHitBox and getBounds report real state.
 */
package unnamed;

public final class StepMover
extends FrameObject
implements GameObject {
    private int startPos;
    private int endPos;
    private boolean reversing;

    @Override
    public final void loadSprite(int n) {
        // Column 7 is the speed, truncated to a byte, and column 8 the end x. startPos is read
        // after super.loadSprite, so it holds the position that call leaves.
        short[] sArray = GameDataLoader.organData[n];
        super.loadSprite(n);
        this.velX = (byte)sArray[7];
        this.endPos = sArray[8];
        this.startPos = this.posX;
    }

    @Override
    public final void update() {
        super.update();
        // The end test comes before the move, so the object can pass endPos by up to velX - 1 and
        // turns on a tick with no movement. Start 0, end 10 and speed 4 visit 0, 4, 8, 12, then 8,
        // 4, 0 before turning again. Progress needs a positive velX.
        if (!this.reversing) {
            if (this.posX < this.endPos) {
                this.posX += this.velX;
            } else {
                this.reversing = true;
            }
        } else if (this.posX > this.startPos) {
            this.posX -= this.velX;
        } else {
            this.reversing = false;
        }
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    @Override
    public final void setFlipped(boolean bl) {
    }

    @Override
    public final void setLocked(boolean bl) {
    }

    @Override
    public final int getRange() {
        return 0;
    }

    @Override
    public final int getPriority() {
        return 0;
    }

    @Override
    public final int getLayer() {
        return 0;
    }

    @Override
    public final void setY(int n) {
    }

    /**
     * getX and getY report 0 even though posX/posY hold the live position used by getHitBox and
     * getBounds.
     */
    @Override
    public final int getX() {
        return 0;
    }

    @Override
    public final int getY() {
        return 0;
    }

    @Override
    public final int getWidth() {
        return 0;
    }

    @Override
    public final int getHeight() {
        return 0;
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    public final int getSubtype() {
        return 0;
    }

    @Override
    public final int getDepth() {
        return 0;
    }

    @Override
    public final void setMode(int n) {
    }

    @Override
    public final int getKind() {
        return 0;
    }

    @Override
    public final void setActive(boolean bl) {
    }

    @Override
    public final boolean isLocked() {
        return false;
    }

    @Override
    public final int getStance() {
        return this.tag;
    }

    /**
     * Both boxes are anchored at posX/posY and enlarged: width 8 and height 10 give a 32 by 20
     * rectangle.
     */
    @Override
    public final int[] getHitBox() {
        return new int[]{this.posX, this.posY, 24 + this.width, 2 * this.height};
    }

    @Override
    public final int[] getBounds() {
        return new int[]{this.posX, this.posY, 24 + this.width, 2 * this.height};
    }

    @Override
    public final void setHit(boolean bl) {
    }

    @Override
    public final void setStep(int n) {
    }

    @Override
    public final void setPhase(int n) {
    }

    @Override
    public final void setVisible(boolean bl) {
    }
}

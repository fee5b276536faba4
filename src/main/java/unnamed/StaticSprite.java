package unnamed;

/**
 * Record layout read from organData: x, y, subtype, group. Width and height come from animSizes
 * for kind 5, so loadSprite sets kind before reading them. Most GameObject getters return 0 and
 * most setters do nothing here.
 */
public final class StaticSprite extends FrameObject implements GameObject {

    public int  subtype;
    
    public final void loadSprite(int idx) {
        short[] actorInfo = GameDataLoader.organData[idx]; 
        kind = 5;
        this.animIndex = 0; 
        this.posX = actorInfo[0];
        this.posY = actorInfo[1];
        // Only the low byte of the table value is kept, so values above 127 become negative.
        this.subtype = (byte) actorInfo[2];
        group = actorInfo[3];
        // animSizes stores width and height in pairs per animation, at index 2*animIndex and
        // 2*animIndex+1; for animIndex 0 that is entries 0 and 1.
        width = GameDataLoader.animSizes[kind][animIndex << 1];
        height = GameDataLoader.animSizes[kind][(animIndex << 1) + 1];
        this.resetPending = false;
        active = true;
    }
    
    public final void update() {
       super.update();
    }
    
    public final int[] getBounds() {
        return (new int[] {
            posX, posY, width, height
        });
    }
    
    public final boolean isActive() {
        return active;
    }

    public final int getHeight() {
        return 0;
    }

    public final int getType() {
        return 0;
    }

    public final int getWidth() {
        return 0;
    }

    public final int getX() {
        return 0;
    }

    public final int getY() {
        return 0;
    }

    public final boolean isLocked() {
        return resetPending;
    }

    public final void setLocked(boolean flag1) {
        resetPending = flag1;
    }

    public final void setY(int a) {
        return;
    }

    public final void setMode(int mode) {
        return;
    }

    public final int getRange() {
        return 0;
    }

    public final int getStance() {
        return 0;
    }

    public final void setFlipped(boolean b) {
        return;
    }

    /**
     * Priority is the subtype read from the actor record.
     */
    public final int getPriority() {
    	return subtype;
    }

    public final int getLayer() {
        return group;
    }

    public final int getSubtype() {
        return 0;
    }

    public final int getDepth() {
    	return 0;
    }

    public final void setHit(boolean flag) {
        
    }

    public final void setStep(int i) {
        
    }

    public final void setPhase(int i) {
       
    }

    public final void setVisible(boolean flag) {
        
    }

    public final int getKind() {
        return 0;
    }

    public final void setActive(boolean flag) {

    }

    /**
     * Gives the same rectangle as getBounds, built from the raw position and size with no draw
     * offset.
     */
    public final int[] getHitBox() {
        return (new int[] {
            posX, posY, width, height
        });
    }

}

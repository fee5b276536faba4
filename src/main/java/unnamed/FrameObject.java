/*
 * Map objects are built from organData rows: loadSprite copies position, animation, group, size,
 * tag and vertical speed from an 8-entry row and marks the object active. Each update advances the
 * frame counter; isSequenceEnded reports when that counter has passed the last frame of the
 * current animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FrameObject extends SpriteObject {

    public int timer = 20;
    public void loadSprite(int idx) {
        short[] actorInfo = GameDataLoader.organData[idx];
        this.posX = actorInfo[0];
        this.posY = actorInfo[1];
        kind = 14;
        animIndex = (byte) actorInfo[2];
        group = (byte) actorInfo[3];
        width = actorInfo[4];
        height = actorInfo[5];
        tag = actorInfo[6];
        velY = actorInfo[7];
       
        this.resetPending = false;
        active = true;
    }
    public int stage = 0;
    public boolean finished = false;
    
    public void update() {
    	advanceFrame();
    }

    public void render(Graphics g) {
        super.render(g);
    }
    
   // 当前动画是否已播完
   public final boolean isSequenceEnded()
    {
        // For a 6-frame animation this is true from frameNo 6 onward; updateFrame later wraps the
        // counter.
        if (frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1)
            return true;
        else
            return false;
    }
   
    	public int group;
    	public boolean resetPending;
       	public short tag;

}

/*
 * Effect objects are short-lived animations placed in the world, and some of them change shared
 * game state at set frames. A spawn call fills in the object that game.labelFor returns from
 * game.effects; if that call returns null, the spawn is dropped. Each tick, update advances the
 * frame, then counts down the lifetime and settles the effect onto any platform, then runs the
 * per-type behaviour. In fading mode the lifetime drives fadeLevel up and back down before the
 * effect deactivates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Effect extends SpriteObject
{
	 public Effect(){	 
	        active = false;
	    }

	    /**
	     * targetX/targetY are copied from the position because updateLifetime copies the target
	     * back into posX/posY every tick; without this the effect would jump to a stale target.
	     * lifeTicks, animIndex, variant and effectType are narrowed to short and byte.
	     */
	    public static final void spawnEffect(int x, int y, int ticks, int kind, int ani, int variant, int mode, int type)
	    {
	    	Effect eff;
	        if ((eff = (Effect) game.labelFor(game.effects)) == null){
	            return;
	        }
	       
	        eff.posX = x;
	        eff.posY = y;
	        eff.targetX = eff.posX;
	        eff.targetY = eff.posY;
	        eff.kind = kind;
	        eff.lifeTicks = (short)ticks;
	        eff.animIndex = (byte)ani;
	        eff.variant = (byte)variant;
	        eff.active = true;
	        eff.frameNo = 0;
	        eff.effectType = (byte)type;
	        eff.drawMode = mode;
	    }
	    //淡入淡出 
	    public static final void spawnFading(int posX, int posY, int speed, boolean fadeOut)
	    {
	        // Only position, lifetime and fading are set here, so kind, animIndex, effectType and
	        // drawMode keep whatever values this object already holds.
	        Effect effect;
	        if ((effect = (Effect) SpriteObject.game.labelFor(SpriteObject.game.effects)) == null)
	            return;
	        effect.posX = posX;
	        effect.posY = posY;
	        effect.targetX = effect.posX;
	        effect.targetY = effect.posY;
	        effect.lifeTicks = (short)speed;
	        effect.fading = fadeOut;
	        effect.active = true;
	        effect.fadeLevel = 0;
	    }

	    /**
	     * Kind 2 takes its rectangle from game.buildRects instead of the animation offset and size
	     * tables.
	     */
	    public final int[] getBounds()
	    {
	        switch (kind)
	        {
	        case 2:
	            return SpriteObject.game.buildRects();

	        default:
	            return super.getBounds();
	        }
	    }

	    /**
	     * The frame is advanced first so the lifetime check sees the new frameNo. runEffect comes
	     * last, so any position it writes replaces the one updateLifetime just copied from the
	     * target.
	     */
	    public final void update()
	    {
	        advanceFrame();
	        updateLifetime();
	        runEffect();
	    }

	    private void runEffect()
	    {
	        switch (effectType)
	        {
	        // These types stick to the player's target position on every tick.
	        case 0:
	        case 2:
	        case 27:
	        case 38:
	        	 posX = SpriteObject.game.player.targetX;
	        	 posY = SpriteObject.game.player.targetY;
	        	 return;

	        // Each of these raises game.isDragging once, at one frame (frame 1 for type 17, frame
	        // 10 for types 18 and 19), and only while the flag is still false.
	        case 17:
	        	 if (frameNo == 1 && !SpriteObject.game.isDragging)
		            {
		                SpriteObject.game.isDragging = true;
		                return;
		            }
	        	 break;
	        case 18:
	        case 19:
	            if (frameNo == 10 && !SpriteObject.game.isDragging)
	            {
	                SpriteObject.game.isDragging = true;
	                return;
	            }
	            break;

	        case 31:
	            // The drop grows with the frame: at frame 1 posY moves 8, at frame 2 it moves 16,
	            // so the fall speeds up.
	            stepSize = 8;
	            posY += frameNo * stepSize;
	            return;

	        case 33:
	            // From frame 10 to frame 35, every fifth frame spawns two bullets at fixed
	            // camera-relative points, for 12 bullets in total. This check runs before the
	            // end-of-animation check.
	            if (frameNo == 10 || frameNo == 15 || frameNo == 20 || frameNo == 25 || frameNo == 30 || frameNo == 35)
	            {
	            	int gravity = 1;
	                int angle = 18;
	                Enemy.spawnMoving(0, 0, -20, 0,50+ SpriteObject.game.cameraX2, 276 + SpriteObject.game.cameraY2, gravity, angle,SpriteObject.game.bullets, 1);
	                Enemy.spawnMoving(0, 0, -20, 0,182+ SpriteObject.game.cameraX2, 276 + SpriteObject.game.cameraY2, gravity, angle,SpriteObject.game.bullets, 1);
	               return;
	            }
	            if (frameNo >= GameDataLoader.animFrames[kind][animIndex].length)
	            {
	                SpriteObject.game.bufferBytes[2] = 0;
	                return;
	            }
	            break;

	        case 37:
	            // At frame 3 the pet is hidden. At frame 14 it reappears shifted by (+11, -107),
	            // the player crouches and bufferBytes[2] is set to 1.
	            switch (frameNo)
	            {
	            case 3:
	                SpriteObject.game.pet.visible = false;
	                return;

	            case 14:
	                SpriteObject.game.pet.posX += 11 ;
	                SpriteObject.game.pet.posY -= 107;
	                SpriteObject.game.pet.visible = true;
	                SpriteObject.game.player.crouching = true;
	                SpriteObject.game.player.showCursor();
	                SpriteObject.game.bufferBytes[2] = 1;
	                return;
	            }
	            
	            return;

	        }
	    }

	    /**
	     * Example of a non-fading effect with lifeTicks 3 on a 4-frame animation: the countdown
	     * starts at frameNo 4 and gives 2, 1, then 0 at frameNo 6, which deactivates it. Kind 5 is
	     * never deactivated here. Example of a fading effect with speed 5: fadeLevel rises 1 to 4
	     * while lifeTicks stays positive, then falls one step per tick, and the effect deactivates
	     * on the tick that finds it at 0.
	     */
	    private void updateLifetime()
	    {    
		        if (!fading)
		        {
		            if (lifeTicks >= 0 && frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1)
		            {
		                lifeTicks--;
		                if (lifeTicks <= 0 && kind != 5)
		                {
		                    active = false;
		                    if (kind == 13){
		                	    bossDone = true;
		                	}
		                }
		            }
		        } else
		        {
		            lifeTicks--;
		            if (lifeTicks <= 0)
		            {
		                if (fadeLevel <= 0)
		                {
		                    fadeLevel = 0;
		                    active = false;
		                    fading = false;
		                } else
		                {
		                    fadeLevel--;
		                }
		            } else
		            if (fadeLevel < 9)
		            {
		                fadeLevel++;
		            } else
		            {
		                fadeLevel = 9;
		            }
		        }
		        // A return of 0 means findPlatform found a surface under the target, so the target
		        // is placed on it and falling stops. Otherwise the remembered platform is cleared.
		        if (findPlatform() == 0)
		        {
		            targetY = surfaceY;
		            velY = 0;
		        } else
		        {
		            platformIndex = -1;
		            onPlatform = false;
		        }
		        posX = targetX;
		        posY = targetY;
	    }

         private boolean fading;

        /**
         * Fading effects draw nothing here. An inactive kind 21 effect is also skipped.
         */
        public final void render(Graphics g)
	    {
	        if (kind == 21 && !active)
	            return;
	        if (!fading)
	        {
	            super.render(g);
	            return;
	        } else
	        {
	            return;
	        }
	    }

	    /**
	     * Set when a kind 13 effect expires; nothing in this class clears it.
	     */
	    public static boolean bossDone = false;

	    public byte effectType; // 种类
        private short lifeTicks; // 周期
        public byte variant;
        /**
         * Ranges from 0 to 9 during a fade.
         */
        private int fadeLevel;// 淡入淡出效果
	    private byte stepSize;
	 
}

/*
 * SpriteObject is the base for animated world objects. It holds position, a predicted target
 * position, velocity, and the animation state indexed into the GameDataLoader tables. setup stores
 * the shared game and table references that every instance reads, so it must run before any object
 * is updated or drawn. render resolves the current frame and draws each of its pieces through
 * DrawUtil in one of three placement modes. getBounds and the static rectangle tests handle
 * collision, and findPlatform places the target on sloped platforms from slopeData.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteObject {

    public abstract void update();

    public void prepareDraw()
    {
    }
    public void render(Graphics g)
    {
        // Runs first so that frame is valid for the current frameNo before it indexes the draw
        // tables.
        updateFrame();//更新图片
     
        short drawSet[] = null;
        short subframe[] = null;
       
        int p = 0;
        int l = 0;
        
        // The draw table depends on kind: 14 to 16 use drawLayerF, 17 to 22 and kind 5 use
        // drawLayerG, and every other kind uses drawOtherFrames.
        if (kind >= 14 && kind < 17 && kind != 5)
        {
        	drawSet = GameDataLoader.drawLayerF[kind][frame];
        } else { 
        if ((kind >= 17 && kind < 23)||kind == 5)
        {
        	drawSet = GameDataLoader.drawLayerG[kind][frame];
        }else{
        	 drawSet = GameDataLoader.drawOtherFrames[kind][frame];
        }
        }
        // Each piece takes 4 shorts: image id, 1-based subframe id, x offset and y offset. The
        // signs of the two ids feed quadrant and are dropped for the lookups. Example: ids -3 and
        // 7 draw image 3 with subframe row 6, quadrant 2.
        for (int i = 0; i < drawSet.length / 4; i++)
        {
            subframe = GameDataLoader.drawFrames[kind][Math.abs(drawSet[(i << 2) + 1]) - 1];
            byte byte0 = SpriteObject.quadrant(drawSet[i << 2], drawSet[(i << 2) + 1]);
            Image image = getImage(Math.abs(drawSet[i << 2]));
         // A piece whose image is missing is skipped without stopping the rest.
         if (image!=null){
        	   switch (drawMode)
               {
                case 0:
                    screenX = (posX + drawSet[(i << 2) + 2]) - game.cameraX2;
                    screenY = (posY + drawSet[(i << 2) + 3]) - game.cameraY2;
                    prepareDraw();
                    if (getClip() == null)
                    {
                    	DrawUtil.drawSprite(g, subframe, screenX, screenY, byte0, image);
                    } else
                    {
                        DrawUtil.drawSpriteClipped(g, subframe, screenX, screenY, byte0, image, getClip());
                    }
                    break;

                case 1:
                    // Mirrored placement negates the x offset and also subtracts subframe[2], so
                    // the piece extends leftward from posX.
                    screenX = (posX - drawSet[(i << 2) + 2] - subframe[2]) - game.cameraX2;
                    screenY = (posY + drawSet[(i << 2) + 3]) - game.cameraY2;
                    prepareDraw();
                    DrawUtil.drawSpriteMirrored(g, subframe, screenX, screenY, byte0, image);
                    break;
                   
                case 2:
                    // In this mode the y offset is negated and subframe[3] subtracted, mirroring
                    // the placement vertically.
                    screenX = posX + drawSet[(i << 2) + 2] - game.cameraX2;
                    int k2 = posY - drawSet[(i << 2) + 3];
                    int k3 = k2 - subframe[3];
                    screenY = k3 - game.cameraY2;
                    prepareDraw();
                    DrawUtil.drawSpriteRotated(g, subframe, screenX, screenY, byte0, image);
                    break;
                   
                }
         }
       }

    }

        /**
         * Both tables hold pairs per animation: an x,y offset at 2*animIndex and 2*animIndex+1,
         * and a width,height at the same indexes.
         */
        public int[] getBounds()
        {
            return (new int[] {
                posX + GameDataLoader.animOffsets[kind][animIndex << 1], posY + GameDataLoader.animOffsets[kind][(animIndex << 1) + 1], GameDataLoader.animSizes[kind][animIndex << 1], GameDataLoader.animSizes[kind][(animIndex << 1) + 1]
            });
        } 

        /**
         * A null clip makes render use the unclipped draw; subclasses can return a clip to use the
         * clipped one.
         */
        public short[] getClip()
            {
                return null;
            }

       /**
        * Encodes the signs of two values as 0 to 3: (+,+) is 0, (+,-) is 1, (-,+) is 2, (-,-) is
        * 3.
        */
       public static final byte quadrant(int x, int y)
        {
            if (x >= 0 && y >= 0)
                return 0;
            if (x >= 0 && y < 0)
                return 1;
            if (x < 0 && y >= 0)
                return 2;
            return 3;
        }

       /**
        * Only counts; the wrap or hold at the end of the animation happens in updateFrame.
        */
       public void advanceFrame()
       {
    	   try {
    	    frameNo++;
    	   }catch(Exception e) {
    		   System.out.println("   aaaaaaa er  = "+e);
    	   }
       }
        /**
         * Restarts at frame 0. frame is read with the new index before the field is updated.
         */
        public final void setAnimation(int animIndex)
       {
           frameNo = 0;
           frame = GameDataLoader.animFrames[kind][animIndex][frameNo];
           this.animIndex = (byte)animIndex;
       }
        
       /**
        * Example with 6 frames and frameNo 6: most kinds wrap to frame 0, while kind 5 holds at
        * frame 5 and keeps frame unchanged on that call.
        */
       public final void updateFrame()
       {
          if (frameNo > GameDataLoader.animFrames[kind][animIndex].length - 1) {
           if(kind == 5) {
        	   frameNo = (short)(GameDataLoader.animFrames[kind][animIndex].length - 1);
        	   return;
           }else {
               frameNo = 0;
           }   
          }
            frame = GameDataLoader.animFrames[kind][animIndex][frameNo];
       }
       public static final void setup(GameCanvas game, DrawUtil draw, GameDataLoader loader)
       {
           SpriteObject.game = game;
           SpriteObject.tables = loader;
       }
       
        /**
         * Ids 123 to 127 are redirected to pet and monster image slots; any other id indexes
         * spriteImages directly.
         */
        public final Image getImage(int imgindex)
        {
            Image i = null;
            switch (imgindex)
            {
        
            case 127:
                i = game.monsterImages[4];
                break;
        
            case 123:
            	i =  game.petImages[8];
                break;
                
            case 124:
            	i =  game.petImages[9];
                break;
                
            case 125:
            	i =  game.petImages[10];
                break;
                
            case 126:
            	i =  game.petImages[11];
                break;

            default:
                i = game.spriteImages[imgindex];
                break;
            }
          
            if (i != null)
                return i;
            else
                return null;
        }
 
    /**
     * The edges are strict, so rectangles that only touch do not overlap: (0,0,10,10) against
     * [10,0,5,5] is false. A null rectangle never overlaps.
     */
    public static final boolean overlapsRect(int i, int j, int k, int l, int[] ai)
    {
        if (ai == null)
            return false;
        int i1 = ai[0];
        int j1 = ai[1];
        int k1 = ai[2];
        int l1 = ai[3];
        return i < i1 + k1 && i + k > i1 && j < j1 + l1 && j + l > j1;
    }

    public static final boolean intersects(int aa1[], int aa2[])
    {
        if (aa1 == null || aa2 == null)
            return false;
        int i = aa1[0];
        int j = aa1[1];
        int k = aa1[2];
        int l = aa1[3];
        int i1 = aa2[0];
        int j1 = aa2[1];
        int k1 = aa2[2];
        int l1 = aa2[3];
        return i < i1 + k1 && i + k > i1 && j < j1 + l1 && j + l > j1;
    }

    /**
     * Each group of four arguments is x, y, width, height.
     */
    public static final boolean intersectsCoords(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        return intersects(new int[] {
            x1, y1, x2, y2
        }, new int[] {
            x3, y3, x4, y4
        });
    }
    
    /**
     * Both fields remember the platform last landed on, so the edge step below can set the target
     * to that platform's end height.
     */
    public boolean onPlatform;
    public byte platformIndex;
    /**
     * Returns 0 when a platform holds the target, -1 otherwise, and resets surfaceY to 0 on every
     * call. The scan stops at the first platform whose box contains the target, even if the object
     * does not land on it.
     */
    public int findPlatform()
    {
        if (GameDataLoader.slopeData == null)
            return -1;
        int platformStartX = 0;
        int platformStartY = 0;
        int platformWidth = 0;
        int platformHeight = 0;
        int type = 0;
        int dir = 0;
        int k = -1;
        surfaceY = 0;
        int i = 0;
        for (; i < GameDataLoader.slopeData.length; i ++ ) {
       	  	platformStartX = GameDataLoader.slopeData[i][0];
            platformStartY = GameDataLoader.slopeData[i][1];
            platformWidth = GameDataLoader.slopeData[i][2];
            platformHeight = GameDataLoader.slopeData[i][3];
            type = GameDataLoader.slopeData[i][4];
            dir = GameDataLoader.slopeData[i][5];
       	 
            boolean flag = false;
            boolean flag6 = false;
        //判断角色中心(目标点)是否在平台内
	      if (targetX >= platformStartX && targetX <= platformStartX + platformWidth) {
	         if (targetY >= platformStartY && targetY <= platformStartY + platformHeight)
	         {
	         // 平台内当前 x 处的表面高度偏移
	         int i_poxX = 0;
	         // A square platform is a 45-degree slope, so the offset equals the distance along x.
	         // Otherwise the offset comes from a lookup in slopeProfiles[dir].
	         if(platformWidth == platformHeight){
	       	   i_poxX = targetX - platformStartX;
	         }else {
	         i_poxX = targetX - platformStartX;
	         if (i_poxX <= 0)
	             i_poxX = 0;
	         i_poxX = GameDataLoader.slopeProfiles[dir][i_poxX];
	       }
	         
	         // Type 0 rises from the bottom and type 1 falls from the top. Example: a 40x40
	         // platform at (100,200) with targetX 110 gives offset 10, so the surface is at 230
	         // for type 0 and 210 for type 1.
	         if (type == 0)
		            surfaceY = platformStartY + platformHeight - i_poxX;
		        else
		            surfaceY = platformStartY + i_poxX;
	          // The landing tolerance is 5 px above the surface when falling or standing still,
	          // and 13 px when moving sideways with velY ≤ 0. Example: surface 230 with targetY
	          // 220 lands only when moving sideways.
	          if (velY > 0)
		            {
		                if (targetY >= surfaceY - 5)
		                    flag6 = true;
		            } else
		          if (velX!=0)
		            {
		                if (targetY >= surfaceY - 13)
		                    flag6 = true;
		            } else
		        if (targetY >= surfaceY - 5)
	     	            flag6 = true;
		          if (flag6)
		          {
		              k = i;
		              platformIndex = (byte) i;
		              onPlatform = true;
		          }
		          break;
		         }

            }else{// 离开上次所站平台的边缘时，把目标 y 放到平台端点
            	if(velY >= 0 && onPlatform && platformIndex == i){
            		 if (targetX > platformStartX + platformWidth)
            	        {
            	            if (type == 1)
            	                targetY = platformStartY + platformHeight;
            	            else
            	                targetY = platformStartY;
            	        } else
            	        if (targetX < platformStartX)
            	        {
            	            if (type == 1)
            	                targetY = platformStartY;
            	            else
            	                targetY = platformStartY + platformHeight;
            	        }
            	    } 
           }
        }
	       
        if( k == -1) { 
        	return -1; 
        }else {
        	return 0;
        }
   }

        public int tableIndex;
        /**
         * targetX/targetY hold the position predicted for this tick; subclasses copy it into
         * posX/posY after collision adjustments.
         */
        public int targetY;
        public int targetX;
        
        public static GameCanvas game;
        public int posX;
        public int posY;
        public static GameDataLoader tables;
        /**
         * render reads 0 as normal placement, 1 as mirrored on x and 2 as mirrored on y.
         */
        public int drawMode;

        public int kind;
   
        public short frames[];

        public short animIndex;
        public short frame;
        /**
         * Counts ticks within the current animation and can run past the end until updateFrame
         * wraps or clamps it.
         */
        public short frameNo;
        public boolean active;
        public boolean visible = true;
        public boolean animated;
        public short width;
        public short height;
        public int screenX;
        public int screenY;

   // 地面的y坐标
        public int surfaceY;
        // 上次的坐标
        public int prevY;
        public int prevX;
    // 当前速度x y
        public int velX;
        public int velY;

}

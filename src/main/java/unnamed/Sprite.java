/*
 * Models world objects of two kinds: category 2 objects are plain collision boxes read from
 * hazardData, and category 3 objects are animated scene pieces whose update behaviour depends on
 * the animation index. Some scroll left and wrap back to the right after a short pause. Those on
 * animations 47 and 49 fill the shared static counters goalA and goalB up to 450 and paint them as
 * progress bars. On stage 2, checkGoal marks a full counter as reached while the player stands in
 * the matching hit box; the next update resets it and plays animation 48 or 50, which spawns an
 * effect at frame 22 and then returns to 47 or 49.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite extends SpriteObject {

    /** 数据表中的附加值. */
    public short value;

    /** 47号动画的进度计数，满 450 后可触发. */
    public static short goalA;

    /** 49号动画的进度计数，满 450 后可触发. */
    public static short goalB;

    /** 动画帧计数. */
    public byte frameTick;

    /** goalB ok */
    public static boolean goalBReached;

    /** goalA ok */
    public static boolean goalAReached;

    /** Sprite的类型 */
    public byte category;

    /** 静默tick，也是一个计时器. */
    public short idleTicks;

    /** 触发区域 {minX, maxX, minY, maxY}. */
    public static int[][] hitBoxes = { { 0, 80, 310, 470 }, { 282, 362, 310, 470 } };

    /** index of hitBoxes[i].field it was in. */
    public static int hitIndex;

    /** set true if inbox. */
    public static boolean inBox;

    /**
     * Category 2 takes its box and value from hazardData and category 3 takes an animation from
     * sceneObjects; any other category leaves the position unset.
     */
    public Sprite(int kind1, int category1) {

      byte[] sizes = { 30, 40, 60, 50, 90, 10 };

      byte[] types = new byte[6];
      types[3] = 2;
      types[4] = 2;
      types[5] = 2;

      // null or not
      short[] frame = null;

      this.category = (byte) category1;

      switch (this.category) {
      case 2:
        // hazardData rows are read as {x, y, width, height, value}; the position is copied after
        // the switch.
        frame = GameDataLoader.hazardData[kind1];
        super.width = frame[2];
        super.height = frame[3];
        this.value = frame[4];
        break;
      case 3:
        // sceneObjects rows give {x, y, animation}; kind 4 selects the animation group, and
        // animSizes stores width and height as a pair starting at 2 * animIndex.
        frame = GameDataLoader.sceneObjects[kind1];
        super.kind = 4;
        super.animIndex = (byte) frame[2];
        super.posX = frame[0];
        super.posY = frame[1];
        super.width = GameDataLoader.animSizes[super.kind][super.animIndex << 1];
        super.height = GameDataLoader.animSizes[super.kind][(super.animIndex << 1) + 1];
        // Animations 27 and 28 start with velX 10 and the others with 4; the scrolling animations
        // move left by velX / 2 pixels per tick, so 5 or 2.
        if (super.animIndex != 27 && super.animIndex != 28) {
          velX = 4;
        } else {
          velX = 10;
        }
        idleTicks = 0;
        super.animated = true;
        break;
        default:
        break;
      }
      // frame stays null for any other category, so those sprites keep the inherited position.
      if (frame != null) {
        super.posX= frame[0];
        super.posY = frame[1];
      }

      super.active = true;
    }

    /** supoort collision */
    public final int[] getBounds() {
      // Category 2 returns a new {x, y, width, height} array built from its own fields; other
      // categories use the bounds of SpriteObject.
      int[] result;
      switch (category) {
        case 2:

          result = new int[4];
          // get left corner x
          result[0]= super.posX;
          // get top y.
          result[1] = super.posY;
          // boundBox 4 data.
          result[2] = super.width;
          result[3] = super.height;
          break;
        default:
          result = super.getBounds();
          break;
      }

      return result;
    }// ret.[x,y,width,height]

    /**
     * 返回True，如果主角在触发区域中并且对应的进度已满.
     * 
     * @return
     */
    public static final boolean checkGoal() {
      // Only stage 2 has goals. Box 0 checks goalB and box 1 checks goalA; a counter at 450 (90 *
      // 5) sets the flag that the matching sprite's update consumes, and true is returned on every
      // call until then.
      if (GameCanvas.currentStage == 2) {
        if (inHitBox()) {
          switch (hitIndex) {
          case 0:
            if (goalB >= 90 * 5) {
              goalBReached = true;
            } else {
              return false;
            }
            break;
          case 1:
            if (goalA >= 90 * 5) {
              goalAReached = true;
            } else {
              return false;
            }
            break;
          default:
            break;
          }
        } else {
          return false;
        }
        return true;
      }

      return false;
    }

    /**
     * 判断主角是否在触发区域中。
     * @return
     */
    public static final boolean inHitBox() {

      // Bounds are exclusive. The first box that contains the player wins and its index is stored
      // in hitIndex; on a miss inBox ends false and hitIndex keeps its old value.
      for (int i = 0; i < hitBoxes.length; i++) {
        // if in a box
        if ((game.player.posX > hitBoxes[i][0]&& (game.player.posX < hitBoxes[i][1] && (game.player.posY > hitBoxes[i][2]&& (game.player.posY < hitBoxes[i][3]))))){
          hitIndex = i;
          inBox = true;
          return true;
        } else {
          inBox = false;
        }

      }
      return false;
    }

    /**
     * On stage 2, animation 20 is drawn as a flat 352x272 colour fill offset by the camera instead
     * of its frames; every other case draws the frames and then the progress bar.
     */
    public final void render(Graphics g) {

      if (GameCanvas.currentStage == 2) {
        if (super.animIndex ==20 ) {
          g.setColor(0x80e0f0);
          g.fillRect(0 - game.cameraX2, 0 - game.cameraY2, 352,272);
        } else {
          super.render(g);
          paintProgress(g);
        }
        return;
      }
      super.render(g);
      paintProgress(g);
      return;

    }

    /**
     * 展示bar.
     * @param g
     */
    private void paintProgress(Graphics g) {
		// Only animations 47 and 49 have a bar, placed 110 pixels above the sprite in screen
		// space; the bar for 49 sits 5 pixels further right.
		if (category == 3){
		switch (super.animIndex)
			{
			case 47:
			{
				int x1 = super.posX - game.cameraX2;
				int y1 = super.posY - game.cameraY2-110;

		        // While filling, the bar is goal / 10 + 1 pixels wide, so 225 gives 23 and 449
		        // gives 45, matching the 45-pixel outline; three 2-pixel stripes shade it.
		        if(goalA < 450){
		        	DrawUtil.resetClip(g);
		        	
		        	g.setColor(0);
	                g.drawRect(x1-20, y1 + 20, 45, 5);
	                g.drawRect(x1-21, y1 + 19, 47, 7);
	                g.setColor(0xf55347);
	                g.fillRect(x1 -20, y1 + 20, goalA / 10 + 1, 2);
	                g.setColor(0xf14235);
	                g.fillRect(x1 -20, y1 + 20 + 2, goalA / 10 + 1, 2);
	                g.setColor(0xff0000);
	                g.fillRect(x1 -20, y1 + 20 + 4, goalA / 10 + 1, 2);
	                return;
		        }
		        // Once full, frame 53 is drawn whenever the player is in either hit box, since
		        // inBox is shared. The bar is then painted green except when frameTick is 0 or 5,
		        // so it blinks as frameTick cycles.
		        if(inBox)
		        	game.drawFrameAt(g,x1+game.cameraX2, y1+game.cameraY2, 53);
		        DrawUtil.resetClip(g);
		        if((frameTick) % 5 != 0){
		        	g.setColor(0xd5faca);
		        	g.fillRect(x1 - 21, y1 + 19, 47, 7);
		        	g.setColor(0xc4fbae);
		        	g.fillRect(x1 -20, y1 + 20, 46, 6);
		        	return;
		        }
		        break;
			}
			case 49:
			{
				int x1 = super.posX - game.cameraX2;
				int y1 = super.posY - game.cameraY2-110;
		        if(goalB < 450){
		        	DrawUtil.resetClip(g);
		        	
		        	g.setColor(0);
	                g.drawRect(x1-15, y1 + 20, 45, 5);
	                g.drawRect(x1-16, y1 + 19, 47, 7);
	                g.setColor(0xf55347);
	                g.fillRect(x1 -15, y1 + 20, goalB / 10 + 1, 2);
	                g.setColor(0xf14235);
	                g.fillRect(x1 -15, y1 + 20 + 2, goalB / 10 + 1, 2);
	                g.setColor(0xff0000);
	                g.fillRect(x1 -15, y1 + 20 + 4, goalB / 10 + 1, 2);
	                return;
		        }
		        if(inBox)
		        	game.drawFrameAt(g,x1+game.cameraX2, y1+game.cameraY2, 53);
		        DrawUtil.resetClip(g);
		        if((frameTick) % 5 != 0){
		        	g.setColor(0xd5faca);
		        	g.fillRect(x1 - 16, y1 + 19, 47, 7);
		        	g.setColor(0xc4fbae);
		        	g.fillRect(x1 -15, y1 + 20, 46, 6);
		        }
		        break;
			}
			default:
				break;
			}//end switch 
		}
    }

    /**
     * Advances the animation frame first, then applies the category 3 behaviour chosen by
     * animation index; other categories only animate.
     */
    public final void update() {

      super.advanceFrame();

      if(category == 3){
          // Animation 0 switches to 1 once Effect.bossDone is set.
          if(animIndex ==0){
              if (Effect.bossDone) {
                  setAnimation(1);
                  return;

                }
          }
          else if(animIndex== 22||animIndex== 23){
              // Leaving the left edge resets the sprite to 260 plus its width and parks it with
              // velX 0. The post-increment makes it wait 11 ticks, then it moves again at 1 pixel
              // per tick (velX 3, animation 23) or 2 pixels (velX 5), since velX / 2 is integer
              // division.
              if(super.posX<-width){
                  velX  = 0;
                  super.posX = 260+super.width;
              }
              if(velX  == 0){
                  if(idleTicks++ >=10){
                      idleTicks = 0;
                      if(animIndex == 23)
                          velX = 3;
                      else
                          velX = 5;
                  }
              }
              super.posX -= velX/2;
              return;
          }
         else if(super.animIndex ==24){
              // Same wrap and pause as above, resuming at velX 7, which moves 3 pixels per tick.
              if(super.posX<-width){
                  velX  = 0;
                  super.posX = 260+super.width;
              }
              if(velX  == 0){
                  if(idleTicks++ >=10){
                      idleTicks = 0;
                      velX = 7;
                  }
              }
              super.posX -= velX/2;
              return;
          }

          else if((animIndex ==27)||(animIndex ==28)){
              // These wrap at a fixed -352 instead of their width, reappear at 260 and resume at 5
              // pixels per tick.
              if(super.posX< -352){
                  velX  = 0;
                  super.posX = 260;
              }
              if(velX  == 0){
                  if(idleTicks++ >=10){
                      idleTicks = 0;
                      velX = 10;
                  }
              }
              super.posX -= velX/2;
              return;
          }


          else if(animIndex== 49||animIndex == 47){
              // Every sprite on 47 or 49 advances both counters up to 450, so the fill rate
              // depends on how many such sprites update.
              if(goalA < 450)
              ++goalA ;
              if(goalB < 450)
              ++goalB ;
              // frameTick cycles through 0 to 9; paintProgress uses it to blink the full bar.
              if(frameTick >=9){
                  frameTick = 0;
              }
              else
                  frameTick++;

              switch(animIndex){
              case 47:
                  // A reached goal is consumed here: the counter restarts from 0 and the burst
                  // animation plays.
                  if(Sprite.goalAReached){
                      Sprite.goalA = 0;
                      setAnimation(48);
                      Sprite.goalAReached = false;
                      break;
                  }
                  return;
              case 49:
                if(Sprite.goalBReached){
                    Sprite.goalB = 0;
                    setAnimation(50);
                    Sprite.goalBReached = false;
                    return;
                }
                return;
              default:
                break;
              }
              return;
          }

          else if(animIndex== 48||animIndex == 50){
              switch(animIndex){
              case 48:
                // When the frame counter runs past the last frame of 48 or 50, animIndex is set
                // straight back to 47 or 49 without calling setAnimation.
                if(frameNo > GameDataLoader.animFrames[kind][animIndex].length-1)
                {animIndex =47;
                   return;
                }
                   // Frame 22 spawns an effect 110 pixels left of and 120 pixels above the sprite;
                   // animation 50 places it 120 pixels to the right instead.
                   if(frameNo == 22 ){
                      Effect.spawnEffect(super.posX - 110, super.posY-120, 1, 12, 9, 10, 0, 30);
                      return;
                   }
                   break;
              case 50:
                    if(frameNo > GameDataLoader.animFrames[kind][animIndex].length-1)
                    {animIndex =49;
                       return;
                    }
                       if(frameNo == 22 ){
                          Effect.spawnEffect(super.posX + 120, super.posY-120, 1, 12, 9, 10, 0, 30);
                       }
                       break;
              default:
                   break;
              }
          }
      }
      return;

    }

}

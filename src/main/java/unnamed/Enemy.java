/*
 * Runs pooled moving enemies that the three spawn methods take from a caller's pool and set up
 * with a position, an origin, a behaviour mode and velocities. Each tick, update either counts
 * down a dying state or moves the enemy by the branch that behaviorMode selects. It then checks
 * for a platform and a solid tile, and deactivates the enemy once its bounds leave the rectangles
 * supplied by game. draw renders the current frame from multi-part sprite data. The static fields
 * dirChangeLimit, dirChangeCount, frameLimit and turnCounter are shared by every instance, so the
 * latest spawn or any moving enemy changes them for all the others.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends SpriteObject {
   /**
    * Horizontal start position, set at spawn; modes 4 and 5 measure how far the enemy has
    * travelled from it.
    */
   private int originX;
   private int patrolRange = 80;
   private byte baseSpeed;
   private short shortSpeed;
   public short spawnFlag;
   /**
    * Origin for the default polar mode, which places the enemy at this point plus the offset
    * computed from cosineTable every tick.
    */
   private short originShortX;
   private short originShortY;
   private byte angleIndex;
   private byte moveState;
   /**
    * Shared by all enemies and overwritten with baseSpeed by spawnAtAngle and spawnSafe; mode 4
    * uses it as the return speed.
    */
   private static int dirChangeLimit;
   private int stateTimer;
   /**
    * Shared counter of mode 4 out-of-range ticks, reset to zero by spawnAtAngle and spawnSafe.
    */
   private static int dirChangeCount;
   public int idleTimer = 4;
   public int facing;
   /**
    * Shared threshold for mode 6, set to 5 by spawnMoving and to 20 by spawnAtAngle, so the most
    * recent spawn decides it for every enemy.
    */
   public static byte frameLimit;
   /**
    * Indexed by the anim argument in spawnAtAngle when the mode is 7; the entry becomes
    * angleIndex, which moveAlongAngle reads each tick.
    */
   public static final byte[] angleTable = new byte[]{-59, 26, 21, 17, 11, 6, 0, 59, -26, -21, -17, -11, -6, 53, 48, 43, 38, 33, 30, -53, -48, -43, -38, -33, 30};
   public static final byte[][] angleTableRows = new byte[][]{{19, 0, 1}, {20, 2}, {21, 3}, {22, 4}, {23, 5}, {24, 6}, {17, 12}, {16, 11}, {15, 10}, {14, 9}, {13, 8}, {7}, {7, 8, 14}, {9, 15}, {10, 16}, {11, 17}, {12, 18}, {24, 6}, {23, 5}, {22, 4}, {21, 3}, {20, 2}, {19, 1}, new byte[1]};
   public byte behaviorMode;
   public int frameCounter;
   /**
    * Shared across all mode 5 enemies, so one enemy passing its range also pauses the others.
    */
   public static int turnCounter = 0;
   public int currentSize;
   public boolean isDying;

   /**
    * Pool entries start inactive; each spawn method sets active to true when it hands one out.
    */
   public Enemy() {
      super();
      this.active = false;
   }

   public final void update() {
      int actorIndex;
      // While dying the enemy does not move: stateTimer counts down, and once it drops below zero
      // the flag clears, kind 3 reloads its timers to 0 and 1 (other kinds to 2 and 3) and frameNo
      // steps on.
      if(this.isDying) {
         --this.stateTimer;
         if(this.stateTimer < 0) {
            this.isDying = false;
            this.stateTimer = this.kind == 3?0:2;
            this.idleTimer = this.kind == 3?1:3;
            ++this.frameNo;
         }
      } else {
         // idleTimer counts down by one per tick and is held at zero, never going negative.
         if(this.idleTimer <= 0) {
            this.idleTimer = 0;
         } else {
            --this.idleTimer;
         }

         this.advanceFrame();
         switch(this.behaviorMode) {
         case 0:
            this.posX += this.velX;
            break;
         case 1:
            this.posY += this.velY;
            break;
         // Ballistic arc with gravity adding 2 to velY per tick. Starting from velY -4, the values
         // run -4, -2, 0, 2, 4, which picks animIndex 2, 3, 4, 4 and 5. Odd velocities match no
         // case and keep the current animation, and kind 1 or animIndex 6 keeps its animation
         // throughout.
         case 2:
            this.posX += this.velX;
            this.posY += this.velY;
            if(this.behaviorMode == 2) {
               this.velY += 2;
            }

            if(this.kind != 1 && this.animIndex != 6) {
               if(this.velY == -4) {
                  this.animIndex = 2;
               } else if(this.velY == -2) {
                  this.animIndex = 3;
               } else if(this.velY == 0 || this.velY == 2) {
                  this.animIndex = 4;
               } else if(this.velY >= 4) {
                  this.animIndex = 5;
               }
            }
            break;
         case 4:
            this.posX += this.velX;
            this.posY += this.velY;
            // While the enemy is beyond patrolRange, each tick bumps the shared counter. The first
            // five such ticks hold velX at 0 in moveState 4; after that velX is reset to
            // -dirChangeLimit and moveState 3 makes it grow by one in magnitude per tick.
            if(Math.abs(this.posX - this.originX) >= this.patrolRange) {
               if(dirChangeCount++ >= 5) {
                  this.velX = -dirChangeLimit;
                  this.moveState = 3;
               } else {
                  this.velX = 0;
                  this.moveState = 4;
               }
            }

            if(this.moveState == 3) {
               if(this.velX <= 0) {
                  --this.velX;
               } else {
                  ++this.velX;
               }
            }
            break;
         case 5:
            // Looks for the first Boss with typeId 21. If that boss is inactive, this enemy is
            // dropped only when it lies outside buildRects. If the boss is active and its anchor
            // overlaps this enemy, Boss.introDone is cleared and the enemy is dropped.
            for(actorIndex = 0; actorIndex < game.actors.length; ++actorIndex) {
               if(game.actors[actorIndex] instanceof Boss && ((Boss)game.actors[actorIndex]).typeId == 21) {
                  if(!game.actors[actorIndex].active) {
                     if(!GameCanvas.intersects(this.getBounds(), game.buildRects())) {
                        this.active = false;
                     }
                     break;
                  }

                  if(intersects(this.getBounds(), game.actors[actorIndex].getAnchor(true))) {
                     Boss.introDone = false;
                     this.active = false;
                     break;
                  }
               }
            }

            // Once 100 or more from its origin, the enemy stops moving sideways while turnCounter
            // is 1 to 4, because the move below runs only when the counter is zero. On the fifth
            // tick velX flips, the counter resets and the motion resumes.
            if(Math.abs(this.posX - this.originX) >= 100) {
               ++turnCounter;
               if(turnCounter >= 5) {
                  this.velX = -this.velX;
                  turnCounter = 0;
               }
            }

            if(turnCounter <= 0) {
               this.posX += this.velX;
               this.velX += 2;
            }
            break;
         case 6:
            this.posX += this.velX;
            // The post-increment compares the old count, so with frameLimit 20 and frameCounter
            // reset to 0 at spawn, velX starts changing by one per tick from the 21st tick,
            // positive when facing is 1 and negative otherwise.
            if(this.frameCounter++ >= frameLimit) {
               this.velX += this.facing == 1?1:-1;
            }
            break;
         case 7:
            this.moveAlongAngle(this.angleIndex);
            break;
         default:
            this.shortSpeed += this.baseSpeed;
            // Polar motion: cosineTable holds a 40-step table where index + 10 gives the quarter-turn
            // offset, and >> 6 divides by 64. For example with shortSpeed 64 the radius step
            // equals the raw table value.
            this.velX = this.shortSpeed * GameDataLoader.cosineTable[this.angleIndex] >> 6;
            this.velY = this.shortSpeed * GameDataLoader.cosineTable[(this.angleIndex + 10) % 40] >> 6;
            // Here velX and velY hold the offset from the origin rather than a per-tick step,
            // because the position is recomputed from the origin instead of being added to.
            this.posX = this.originShortX + this.velX;
            this.posY = this.originShortY + this.velY;
         }

         // A zero result from findPlatform snaps the enemy to surfaceY, stops its vertical motion
         // and deactivates it; any other result clears the platform link.
         this.targetX = this.posX;
         this.targetY = this.posY;
         if(this.findPlatform() == 0) {
            this.targetY = this.surfaceY;
            this.velY = 0;
            this.active = false;
         } else {
            this.platformIndex = -1;
            this.onPlatform = false;
         }

         this.checkBlockCollision();
         // Mode 5 handles its own removal above, so it skips this culling. In menu state, mode 7
         // is tested against buildRects and other modes against collectIds. animIndex 16 is never
         // culled here.
         if(this.behaviorMode != 5) {
            if(GameCanvas.inMenuState()) {
               if(this.behaviorMode != 7) {
                  if(!GameCanvas.intersects(this.getBounds(), game.collectIds()) && this.animIndex != 16) {
                     this.active = false;
                  }
               } else if(!GameCanvas.intersects(this.getBounds(), game.buildRects()) && this.animIndex != 16) {
                  this.active = false;
               }
            } else if(!GameCanvas.intersects(this.getBounds(), game.buildRects()) && this.animIndex != 16) {
               this.active = false;
            }

            if(this.animIndex == 18 && this.posY <= 50) {
               this.active = false;
            }
         }
      }
   }

   // Steps along one of the angle table directions; the sign and range of the angle select the quadrant
   private void moveAlongAngle(int angle) {
      // Four angle ranges pick a quadrant from the same table index. For example, 5 uses sin[5]
      // and -cos[5], 35 uses -sin[5] and cos[5], -5 negates both, and -35 keeps both positive.
      if(angle < 0) {
         if(angle <= -30) {
            this.velX = DrawUtil.sinTable[-(angle + 30)] << 3;
            this.velY = DrawUtil.cosTable[-(angle + 30)] << 3;
         } else {
            this.velX = -DrawUtil.sinTable[-angle] << 3;
            this.velY = -DrawUtil.cosTable[-angle] << 3;
         }
      } else if(angle >= 30) {
         this.velX = -DrawUtil.sinTable[angle - 30] << 3;
         this.velY = DrawUtil.cosTable[angle - 30] << 3;
      } else {
         this.velX = DrawUtil.sinTable[angle] << 3;
         this.velY = -DrawUtil.cosTable[angle] << 3;
      }

      // Together with the << 3 above, this divides the table product by 64; the arithmetic shift
      // rounds negative values down.
      this.velX >>= 9;
      this.velY >>= 9;
      // The horizontal direction follows the player's facing, not the enemy's own.
      this.posX += game.player.facing == 1?this.velX:-this.velX;
      this.posY += this.velY;
   }

   private void checkBlockCollision() {
      if(!this.onPlatform) {
         // Only a falling kind 1 enemy that is not on a platform and shows animation 14, 5 or 8
         // can land on a tile.
         if(this.velY <= 0 || this.kind != 1 || this.animIndex != 14 && this.animIndex != 5 && this.animIndex != 8) {
            return;
         }

         // tileStart and tileEnd come from the same posX, so the loop tests one column; posY is
         // also converted with getSlotX to find the row.
         int tileStart = game.getSlotX(this.posX);
         int tileEnd = game.getSlotX(this.posX);
         int tileY = game.getSlotX(this.posY);
         int hit = 0;

         for(int col = tileStart; col <= tileEnd; ++col) {
            int tileId;
            if(Actor.canHang(tileId = game.computeSlot(col, tileY), this.velY)) {
               this.velY = 0;
               hit = 1;
               // Shifting by 4 multiplies the slot by 16 to place posY on the tile row that was
               // hit.
               this.posY = tileY << 4;
               break;
            }
         }

         // A landing stops the enemy, deactivates it and spawns an effect chosen by the animation;
         // animation 14 also calls game.fillArea.
         if(hit != 0) {
            this.posY = tileY << 4;
            this.velY = 0;
            this.baseSpeed = 0;
            this.active = false;
            switch(this.animIndex) {
            case 5:
               Effect.spawnEffect(this.posX, this.posY, 10, 12, 2, 6, 0, 24);
               break;
            case 6:
               Effect.spawnEffect(this.posX, this.posY, 1, 12, 3, 6, 0, 15);
               break;
            case 8:
               Effect.spawnEffect(this.posX, this.posY + 32, 1, 13, 4, 0, 0, 15);
               break;
            case 14:
               Effect.spawnEffect(this.posX, this.posY, 1, 20, 1, 0, 0, 15);
               game.fillArea(-1, 5, -1, DrawUtil.stepTables[5].length - 1);
            }
         }
      }

   }

   /**
    * updateFrame must run first so that frame indexes the right entry of drawOtherFrames.
    */
   public final void draw(Graphics graphics) {
      this.updateFrame();

      short[] parts = GameDataLoader.drawOtherFrames[this.kind][this.frame];
      Object unusedRef = null;
      int unusedCount = 0;

      // Each part takes four shorts: a signed image index, a signed frame number counted from 1,
      // and an x and a y offset. quadrant uses the signs of the first two to pick the draw
      // transform.
      for(int part = 0; part < parts.length / 4; ++part) {
         int base = part * 4;
         short[] frame = GameDataLoader.drawFrames[this.kind][Math.abs(parts[base + 1]) - 1];
         int drawY = this.posY + parts[base + 3] - game.cameraY2;
         byte transform = SpriteObject.quadrant(parts[base], parts[base + 1]);
         int imageIndex = Math.abs(parts[base]);
         this.currentSize = imageIndex;
         Image image;
         // Image index 75 is drawn from monsterImages[18] instead of spriteImages.
         if(this.currentSize == 75) {
            image = game.monsterImages[18];
         } else {
            image = game.spriteImages[imageIndex];
         }

         if(this.drawMode == 1) {
            DrawUtil.drawSprite(graphics, frame, this.posX + parts[base + 2] - game.cameraX2, drawY, transform, image);
         } else {
            // The mirrored path subtracts the part's x offset and element 2 of its frame record
            // from posX, so the part is flipped about the enemy's x position.
            DrawUtil.drawSpriteMirrored(graphics, frame, this.posX - parts[base + 2] - GameDataLoader.drawFrames[this.kind][Math.abs(parts[base + 1]) - 1][2] - game.cameraX2, drawY, transform, image);
         }
      }

      int[] bounds;
      // In debug mode the clip is reset to 320 by 240 and getBounds is outlined in red (0xFF0000).
      if(GameCanvas.debugTiles) {
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(16711680);
         bounds = this.getBounds();
         graphics.drawRect(bounds[0] - game.cameraX2, bounds[1] - game.cameraY2, bounds[2], bounds[3]);
      }

   }

   public final int[] getBounds() {
      return super.getBounds();
   }

   /**
    * Adds even steps 0, 2, 4 and so on until the running sum passes limit, and returns the next
    * step. For limit 100 the sum reaches 110 after adding 20, so it returns 22, or -22 when
    * direction is zero or negative.
    */
   public static final int triangularStep(int limit, int direction) {
      int step = 0;

      for(int sum = 0; sum <= limit; step += 2) {
         sum += step;
      }

      return direction > 0?step:-step;
   }

   public static final Enemy spawnMoving(int angle, int speedX, int speedY, int flag, int x, int y, int kind, int anim, Enemy[] pool, int mode) {
      Object unusedRef = null;
      Enemy enemy;
      // A null from chooseBlock means no enemy could be taken from the pool, and the caller gets
      // null.
      if((enemy = (Enemy)game.chooseBlock(pool)) == null) {
         return null;
      } else {
         enemy.posX = x;
         enemy.posY = y;
         enemy.originX = enemy.posX;
         enemy.originShortX = (short)x;
         enemy.originShortY = (short)y;
         enemy.behaviorMode = (byte)mode;
         enemy.angleIndex = (byte)angle;
         if(mode == 5) {
            // Mode 5 ignores the magnitude of speedX and uses only its sign, starting at a speed
            // of 22 from triangularStep(100, ...).
            enemy.velX = triangularStep(100, speedX);
         } else {
            enemy.velX = (byte)speedX;
         }

         enemy.velY = (byte)speedY;
         enemy.kind = kind;
         enemy.facing = 0;
         enemy.idleTimer = 0;
         // Sets the shared frameLimit for every enemy, not just this one.
         frameLimit = 5;
         enemy.spawnFlag = (byte)flag;
         enemy.animIndex = (byte)anim;
         enemy.isDying = false;
         enemy.active = true;
         enemy.frameNo = 0;
         // drawMode 1 draws the sprite normally; a negative speedX selects the mirrored path in
         // draw.
         enemy.drawMode = (byte)(speedX >= 0?1:0);
         return enemy;
      }
   }

   public static final Enemy spawnAtAngle(int angle, int speed, int flag, int x, int y, int kind, int anim, Enemy[] pool, int mode, int facing) {
      Object unusedRef = null;
      Enemy enemy;
      if((enemy = (Enemy)game.chooseBlock(pool)) == null) {
         return null;
      } else {
         enemy.posX = x;
         enemy.posY = y;
         enemy.originX = enemy.posX;
         enemy.originShortX = (short)x;
         enemy.originShortY = (short)y;
         enemy.behaviorMode = (byte)mode;
         enemy.angleIndex = (byte)angle;
         enemy.baseSpeed = (byte)speed;
         enemy.velX = enemy.baseSpeed;
         enemy.spawnFlag = (byte)flag;
         enemy.moveState = 1;
         // A starting radius of 5 for the default polar mode, which grows by baseSpeed every tick.
         enemy.shortSpeed = 5;
         enemy.facing = facing;
         // Resets the shared mode 4 state, which affects any other mode 4 enemies already moving.
         dirChangeLimit = enemy.baseSpeed;
         enemy.kind = kind;
         enemy.animIndex = (byte)anim;
         enemy.idleTimer = 0;
         enemy.stateTimer = enemy.kind == 3?0:2;
         enemy.active = true;
         enemy.isDying = false;
         dirChangeCount = 0;
         enemy.frameCounter = 0;
         frameLimit = 20;
         enemy.frameNo = 0;
         enemy.drawMode = (byte)facing;
         // In mode 7 the angle argument is replaced by angleTable[anim].
         if(enemy.behaviorMode == 7) {
            enemy.angleIndex = angleTable[anim];
         }

         return enemy;
      }
   }

   public static final Enemy spawnSafe(int angle, int speed, int flag, int x, int y, int kind, int anim, Enemy[] pool, int mode) {
      try {
         Object unusedRef = null;
         Enemy enemy;
         if((enemy = (Enemy)game.chooseBlock(pool)) != null) {
            enemy.posX = x;
            enemy.posY = y;
            enemy.originX = enemy.posX;
            enemy.originShortX = (short)x;
            enemy.originShortY = (short)y;
            enemy.behaviorMode = (byte)mode;
            enemy.angleIndex = (byte)angle;
            enemy.baseSpeed = (byte)speed;
            enemy.velX = enemy.baseSpeed;
            enemy.spawnFlag = (byte)flag;
            enemy.moveState = 1;
            enemy.shortSpeed = 5;
            // Sets the first polar offset at radius 5 straight away, rather than waiting for the
            // first update.
            enemy.velX = enemy.shortSpeed * GameDataLoader.cosineTable[enemy.angleIndex] >> 6;
            enemy.velY = enemy.shortSpeed * GameDataLoader.cosineTable[(enemy.angleIndex + 10) % 40] >> 6;
            dirChangeLimit = enemy.baseSpeed;
            enemy.kind = kind;
            enemy.animIndex = (byte)anim;
            enemy.active = true;
            enemy.idleTimer = 0;
            enemy.isDying = false;
            dirChangeCount = 0;
            enemy.frameNo = 0;
            enemy.drawMode = (byte)(speed >= 0?1:0);
         }

         return enemy;
      } catch (Exception ex) {
         System.out.println(new StringBuffer("genge erorr=  ").append(ex).toString());
         return null;
      }
   }

}

/*
 * Drives a switch object placed from a row of GameDataLoader.organData, with a stage that rises
 * through setMode and falls back over time. update lets the trigger animation advance only as far
 * as the stage allows. It marks the switch triggered when the phase's goal is reached and, once
 * the animation finishes, tells game to apply the switch's lock and auto trigger, then moves to
 * postAction. The GameObject accessors expose phase, stage, timer and the finished flag. The
 * static isPowered is shared by every switch.
 */
package unnamed;

public final class OrganSwitch extends FrameObject implements GameObject {
   /**
    * Shared by every switch, set through setVisible, and read by phase 2 switches as their trigger
    * condition.
    */
   public static boolean isPowered = false;
   public byte phase = 0;
   private byte lockX;
   private byte lockY;
   private byte lockId;
   private byte savedKind;
   private byte triggerKind;
   private byte postAction;
   public boolean triggered = false;

   public OrganSwitch() {
      super();
   }

   public final void loadSprite(int index) {
      short[] row = GameDataLoader.organData[index];
      this.kind = 6;
      this.posX = row[0];
      this.posY = row[1];
      this.lockX = (byte)row[2];
      this.group = (byte)row[3];
      this.lockY = (byte)row[4];
      this.lockId = (byte)row[5];
      this.animIndex = row[6];
      this.savedKind = (byte)row[6];
      this.triggerKind = (byte)row[7];
      this.postAction = (byte)row[8];
      // The data stores the phase one higher, so a stored 1 gives phase 0.
      this.phase = (byte)(row[9] - 1);
      // animSizes stores width and height pairs per animation, hence the shift by one.
      this.width = GameDataLoader.animSizes[this.kind][this.animIndex << 1];
      this.height = GameDataLoader.animSizes[this.kind][(this.animIndex << 1) + 1];
      this.resetPending = false;
      this.active = true;
   }

   public final int getType() {
      return this.animIndex;
   }

   public final void update() {
      int step = 0;
      // Every 20 ticks a phase 0 switch that has not finished loses one stage, never going below
      // 0, so it falls back unless it is pushed again.
      if(--this.timer <= 0) {
         if(this.phase == 0 && !this.isFinished()) {
            --this.stage;
         }

         if(this.stage <= 0) {
            this.stage = 0;
         }

         this.timer = 20;
      }

      try {
         super.update();
         if(this.animIndex == this.triggerKind) {
            if(this.phase == 0) {
               // Phase 0 lets the animation run only up to four frames per stage; at stage 2
               // frameNo is capped at 8.
               if(this.frameNo >= this.stage << 2) {
                  this.frameNo = (short)(this.stage << 2);
               }
            } else if(this.phase != 2 && this.phase != 0 && this.phase == 1 && this.frameNo >= this.stage * 5) {
               if(this.stage == 4) {
                  ++this.stage;
               }

               this.frameNo = (short)(this.stage * 5 - 1);
            }
         }

         step = 1;
         // The switch fires at stage 4 in phase 0, at stage 5 in phase 1, or whenever isPowered is
         // set in phase 2. Setting finished in phase 0 stops the stage from decaying.
         if(this.phase == 0 && this.stage == 4 || this.phase == 2 && isPowered || this.phase == 1 && this.stage == 5) {
            if(GameCanvas.currentStage == 10 && this.phase == 1) {
               Assets.reverse = true;
            }

            if(this.phase == 0 && this.stage == 4) {
               this.finished = true;
            }

            this.triggered = true;
         }

         // The lock is applied only after the trigger animation has played out, and triggered is
         // then cleared so it fires once per arming.
         if(this.animIndex == this.triggerKind && this.triggered && this.isSequenceEnded()) {
            step = 2;
            game.setTrigger(this.lockId, this.lockX, this.lockY);
            this.setAnimation(this.postAction);
            step = 8;
            this.triggerTarget();
            step = 9;
            this.triggered = false;
         }

         // step records how far update got and is printed if an exception is caught.
         step = 3;
         // A pending reset set through setLocked puts the trigger animation back when the switch
         // is showing its saved kind.
         if(this.resetPending) {
            if(this.animIndex == this.savedKind) {
               this.animIndex = this.triggerKind;
            }

            this.resetPending = false;
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer("OrganSwitch  update ex = ").append(ex).append("  bug = ").append(step).toString());
      }

   }

   public final void triggerTarget() {
      game.triggerAuto(this.lockX, this.lockY);
   }

   public final int[] getBounds() {
      return super.getBounds();
   }

   public final int getKind() {
      return 0;
   }

   public final boolean isActive() {
      return this.active;
   }

   public final int getHeight() {
      return this.height;
   }

   public final int getRange() {
      return 0;
   }

   public final boolean isLocked() {
      return false;
   }

   public final int getPriority() {
      return 0;
   }

   public final int getLayer() {
      return this.group;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getX() {
      return this.posX;
   }

   public final int getY() {
      return this.posY;
   }

   public final void setActive(boolean visible) {
   }

   public final void setLocked(boolean value) {
      this.resetPending = value;
   }

   public final void setStep(int speed) {
   }

   public final int getSubtype() {
      return this.phase;
   }

   public final int getDepth() {
      return this.stage;
   }

   public final void setMode(int stage) {
      this.stage = stage;
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final void setHit(boolean finished) {
      this.finished = finished;
   }

   public final void setY(int direction) {
   }

   public final void setPhase(int timer) {
      this.timer = timer;
   }

   /**
    * Sets the shared isPowered flag for every switch, not just this one.
    */
   public final void setVisible(boolean powered) {
      isPowered = powered;
   }

   public final int getStance() {
      return 0;
   }

   public final void setFlipped(boolean solid) {
   }

   public final int[] getHitBox() {
      return super.getBounds();
   }

}

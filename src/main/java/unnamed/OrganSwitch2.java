/*
 * OrganSwitch2 is a switch whose animation plays only as far as its progress value, stage, allows.
 * When phase and stage, or the armed flag, meet the trigger rule, it marks itself triggered. Once
 * the trigger animation has ended it notifies the game, switches animation and fires actions
 * through game.triggerAuto, according to actionCode. In phase 0 a 20-tick timer drains stage, so
 * progress decays unless it is refilled. Through GameObject, setMode writes stage, setPhase writes
 * timer, setVisible writes armed, setHit writes finished, and setLocked writes resetPending.
 */
package unnamed;

//机关开头 动画
public final class OrganSwitch2 extends FrameObject implements GameObject
{


    public OrganSwitch2() {
    	phase = 0;
        armed = false;
        triggered = false;
        effectId = 0;
    }

    public final void loadSprite(int idx)
    {
        // The row holds 11 entries: x, y, action code, group, first id, last id, reset animation
        // (also the starting one), trigger animation, next animation, phase plus 1, and effect id.
        // kind is set first because the size lookup depends on it.
        short s[] = GameDataLoader.organData[idx];

        this.kind = 6;
        posX = s[0];
        posY = s[1];
        actionCode = (byte)s[2];
        group = (byte)s[3];
      
        objId = (byte)s[4];
      
        objEndId = (byte)s[5];
        animIndex = s[6];
        resetAnim = (byte)s[6];
        triggerAnim = (byte)s[7];
        nextAnim = (byte)s[8];
        phase = (byte)(s[9] - 1);
        effectId = (byte)s[10];
        
        width = GameDataLoader.animSizes[kind][animIndex << 1];
        height = GameDataLoader.animSizes[kind][(animIndex << 1) + 1];
       
        this.resetPending = false;
        active = true;
    }
    
    public final void  update()
    {   
    	int i = 0;
    	
    	// Every 20 ticks, phase 0 drops stage by one until finished is set, and never below 0.
    	// Example: stage 3 becomes 2 after 20 ticks with no input.
    	timer--;
    	if(timer <=0) {
	          if(phase == 0&&!finished) {
	        	  stage--;
	          }
	          if(stage <= 0){ 
	             	stage=0;
	             }
	          timer = 20;
	            }
       
    	try {
		    super.update();
		    
		    // In phase 0 the frame is capped at stage*4, so stage 2 holds frameNo at 8. In phase 1
		    // the cap is stage*5-1; at stage 4, reaching frame 20 raises stage to 5 and holds
		    // frameNo at 24. Phases 2 and 3 are not capped.
		    if (animIndex == triggerAnim)
		    {
		        if (phase == 0)
		        {
		            if (frameNo >= stage * 4)
		                frameNo = (short)(stage * 4);
		            
		        } else
		       if (phase!=2)
		        {
		            if (phase == 1 && frameNo >= stage * 5)
		            {
		                if (stage == 4)
		                    stage++;
		                frameNo = (short)(stage * 5 - 1);
		            }
		        }
		    }
		    i = 1;
		    // The trigger rules are: phase 0 at stage 4, phase 1 at stage 5, or phase 2 or 3 while
		    // armed. Phase 0 reaching stage 4 also sets finished, which stops the decay.
		    if ((phase == 0 && stage == 4) || (phase == 2 && armed) || (phase == 1 && stage == 5) || (phase == 3 && armed))
		    {
		        if (GameCanvas.currentStage == 10 && phase == 1)
		            Assets.reverse = true;
		        
		        if(phase == 0&&stage==4) { 
		        	    finished = true;
		             }
		        triggered = true;
		    }
		    if (animIndex == triggerAnim && triggered && isSequenceEnded())
		    {
		        SpriteObject.game.setTrigger(effectId, actionCode, objId);
		        i = 2;
		        setAnimation(nextAnim);
		        i = 8;
		       
		        // One action fires per id from objId to objEndId inclusive, and objId moves along
		        // with them. Example: ids 2 to 4 fire 2, 3 and 4, and objId ends at 5. If objId is
		        // above objEndId, nothing fires.
		        if(actionCode == 5 || actionCode == 8 || actionCode == 11 || actionCode == 12) {
		        	
		        	                 System.out.println( "    objId  = "+objId +"                 objendId = "+objEndId  );
		        	                 if(objId != objEndId) { 
		      		        	   for(int g = objId; g < objEndId+1; g++) { 
		      		        		   fireAction();
		      		        		   objId++;  
		      		        		   }
		        	                 }else{
		        	                	 System.out.println("12121121"  );
		        	                	 fireAction(); 
		      		        	  }
		       
		        }else if(actionCode == 6 || actionCode == 7||actionCode == 3) { 
		        	fireAction();
		        }else if(actionCode == 9) {
		        	// Packs the two ids into one byte, first id in the high four bits: 3 and 5
		        	// give 0x35. The packed value also replaces objId.
		        	byte f = (byte)(objId << 4 |objEndId);
		        	objId = f; 
		        	fireAction();
		           }else if(actionCode == 10||actionCode==1) { 
		             // In stage 2 the switch deactivates and requests Assets.pendingReset. In
		             // every stage it then returns to its reset animation, fires the action and
		             // clears its progress.
		             if(GameCanvas.currentStage  ==2) {
		            	 Assets.pendingReset  = true;
			             	active  = false;
			             	System.out.println("   changeTransData   = "+Assets.pendingReset);
			     	 }
		             setAnimation(resetAnim);
		             fireAction();
		             stage = 0;
		             }
		        
		        i = 9;
		       
		        // Clearing this makes each trigger fire its actions once.
		        triggered = false;
		    }
		    i = 3;
		    // A pending reset moves a switch that shows its reset animation to the trigger
		    // animation without restarting frameNo, then clears the request.
		    if (resetPending)
		    {
		        if (animIndex == resetAnim) {
		            i = 4;
		            animIndex = triggerAnim;
		        }
		        resetPending = false;
		    }
    	}catch (Exception e) {
    		System.out.println("OrganSwitch  update ex1111 = "+e+"  bug = "+i);

    	}
   }

    public final void fireAction()
    {
        SpriteObject.game.triggerAuto(actionCode, objId);
    }

    public final void setY(int y) {
    
    }

    public final boolean isLocked() {
    	return this.resetPending;
    }
    public final void setVisible(boolean flag) {
    	   armed = flag;
    }
   
    public final void setFlipped(boolean flag) {
    	
    }
    
    public final int getX() {
    	 	return this.posX;
    }
    
    public final void setLocked(boolean flag) {
    	resetPending = flag;
    }
    
    public final void setStep(int pt) {}

    public final int getY() {
    	return this.posY;
    }
   
    public final void setPhase(int s) {
    	 timer = s;
    }
 public final void setMode(int s) {
	 stage = s;
    }
    public final int getType() {
    	return animIndex;
    }
    
    public final int getSubtype() {
    	return phase;
    }
    public final int getDepth() {
    	return stage;
    }
    
    public final int getStance() {
    	return 0;
    }

    public final int getPriority() {
    	return 0;
    }
    
    public final boolean isActive() {
    	return active;
    }
    public final int getWidth() {
    	return width;
    }
    
    public final int getHeight() {
    	return height;
    }
   
   public final int[] getHitBox() {
	   return getBounds();
   }
   
   public final int getLayer() { 
	   return group;
   }
    
   public final int getKind() {
		return 0;
   }
  
    public final int getRange() {
    	return 0;
    }
    public final void setActive(boolean flag) {
   
    }
     
    public final void setHit(boolean flag) {
    	this.finished = flag;
    }

    /**
     * After a trigger this may have been advanced past objEndId or replaced by a packed pair.
     */
    private byte objId;
    public byte objEndId;
    private byte resetAnim;
    private byte triggerAnim;
    private byte nextAnim;
    
    public byte phase;
    //是否能激活
    public boolean armed;
    public boolean triggered;
    public byte effectId;
	
    private byte actionCode;
    
}

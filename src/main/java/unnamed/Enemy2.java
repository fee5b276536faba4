/*
 * Enemy2 is a companion actor that follows the player and hovers near a point beside them. The
 * spawn methods set its position and tables and derive column from attackKind minus 12; they also
 * set player.flipped and choose a state through setState. Each update moves the actor: the current
 * frame is selected, the target becomes position plus velocity, the target is applied,
 * steerToPlayer sets the velocity for the next tick, and the frame counter advances. getAnchor
 * builds the collision box from per-table frame data, which the steering and the debug overlay
 * both use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Enemy2 extends Actor {

    public Enemy2()
    {
    	column = -1;
        visible = false;
        active = false;
        spawned = false;
    }

    /**
     * column indexes stepOffsets in pairs, and that table has 12 entries, so attackKind must lie
     * between 12 and 17. spawn selects state 2; spawnMode is the same but selects state 0.
     */
    public final void spawn(int posX, int posY, int kind, int attackKind, int facing, int tableIndex)
    {
        this.posX = posX;
        this.posY = posY;
        this.kind = kind;
        this.attackKind = (byte)attackKind;
        column = (byte)(this.attackKind - 12);
        this.facing = facing;
        visible = true;
        this.tableIndex = tableIndex;
        active = true;
        spawned = true;
        game.player.flipped = true;
        setState((byte)2);
    }
    
  public final void spawnMode(int posX, int posY, int kind, int attackKind, int facing, int tableIndex)
  {
	       this.posX = posX;
	       this.posY = posY;
	       this.kind = kind;
	       this.attackKind = (byte)attackKind;
	       column = (byte)(this.attackKind - 12);
	       this.facing = facing;
	       visible = true;
	       this.tableIndex = tableIndex;
	       active = true;
	       spawned = true;
	       game.player.flipped = true;
	       setState((byte)0);
  }
    
    /**
     * Fixed placement: attackKind 12 gives column 0, and the tables used are kind 21 and
     * tableIndex 37.
     */
    public final void spawnAt(int posX, int posY)
    {
        this.posX = posX;
        this.posY = posY;
        kind = 21;
        attackKind = 12;
        column = 0;
        facing = 1;
        visible = true;
        tableIndex = 37;
        active = true;
        spawned = true;
        game.player.flipped = true;
        setState((byte)0);
    }

    /**
     * The byteGridA row depends on attackKind, so attackKind must be set before this is called.
     */
    public final void setState(byte byte1)
    {
        changeFrame(byte1, GameDataLoader.byteGridA[attackKind]);
    }

    /**
     * The x offset follows player.drawMode: with player.posX 100 and drawMode 1 the actor goes to
     * x 80, otherwise to x 120, and always 30 above the player. spawn ends with its own
     * setState(2) call, made after the setState(state) call above.
     */
    public final void snapBehindPlayer(int attackKind, byte state)
    {
        this.attackKind = (byte)attackKind;
        column = (byte)(this.attackKind - 12);
        setState(state);
        spawn(game.player.posX - (game.player.drawMode == 1 ? 20 : -20), game.player.posY - 30, 21, this.attackKind, 1, 37);
    }

    public final boolean hasFinishedFrame()
    {
        return false;
    }

    public final void onFrameEnd()
    {
    }

    public final void update()
    {
        // i records the last step reached so that the exception message shows where update failed.
        int i = 0;
        try{
	        i = 1;
	        selectFrame();
	        i = 2;
	        advanceTarget();
	        i = 3;
	        applyTarget();
	        i = 4;
	        steerToPlayer();
	        i = 5;
	        advanceFrame();
        }catch(Exception e){
        	System.out.println("11111111111ex=  "+e+" debug  ="+i);
        }
    }
    
    private void applyTarget()
    {
        posX = targetX;
        posY = targetY;
    }

    private void advanceTarget()
    {
        // prevX/prevY must be saved here, before applyTarget overwrites posX/posY.
        targetX = posX + velX;
        targetY = posY + velY;
        prevX = posX;
        prevY = posY;
    }

    public final void selectFrame()
    {
        // A frameNo past the end of frames wraps to 0 before it is used as an index.
        if (frameNo >= frames.length)
            frameNo = 0;
        frame = frames[frameNo];
    }
    
    public final void stepFrame()
    {
        if (frameNo >= frames.length)
            frameNo = 0;
        frame = frames[frameNo];
        frameNo++;
    }

  
    public final void moveRight()
    {
        // Moves 6 px per call, only while GameCanvas.bufferReady is set, and stops at x 176.
        if (GameCanvas.bufferReady)
        {
            posX += 6;
            if (posX >= 176)
                posX = 176;
        }
    }

    // 碰撞矩形
    public final int[] getAnchor(boolean flag)
    {
        // flag chooses the predicted target position (true) or the current position (false). y is
        // the bottom edge: the box top is y minus the height. Example: column 1 with animIndex 2
        // reads width at index 12 and height at index 13.
        int[] box = new int[4];
        int x = flag ? targetX : posX;
        int y = flag ? targetY : posY;
        // frameWidths/frameMargins rows hold 8 bytes per column, two per animation, so the index
        // is column*8 + animIndex*2. When facing is not 1 the box is mirrored: its x offset is the
        // negated sum of width and offset.
        int offsetX = facing == 1 ? GameDataLoader.frameMargins[tableIndex][(column * 8) + (animIndex << 1)] : -(GameDataLoader.frameWidths[tableIndex][(column * 8) + (animIndex << 1)] + GameDataLoader.frameMargins[tableIndex][(column << 3) + (animIndex << 1)]);
        box[0] = x + offsetX;
        box[1] = y - GameDataLoader.frameWidths[tableIndex][(column * 8) + (animIndex << 1) + 1];
        box[2] = GameDataLoader.frameWidths[tableIndex][(column << 3) + (animIndex << 1)];
        box[3] = GameDataLoader.frameWidths[tableIndex][(column * 8) + (animIndex << 1) + 1];
        return box;
    }

    public final void render(Graphics g)
    {
        super.render(g);
        // The debug box is drawn at the predicted position, shifted by the camera.
        if (GameCanvas.debugTiles)
        {
        	 int[] x = this.getAnchor(true);
        	 g.setColor(0xffff00);
        	 DrawUtil.resetClip(g);
        	 g.drawRect(x[0]-SpriteObject.game.cameraX2, x[1]-SpriteObject.game.cameraY2, x[2], x[3]);
        }    
    }

    public final void applyAction(int action)
    {
    }
    
    public boolean spawned;

    /**
     * Nothing steers while animIndex is 0. The aim point is 50 above the player and sits to one
     * side: for column 0, the player's x minus 10 when the player faces 1, otherwise plus 15.
     * Speed is 3 when animIndex is 1; otherwise it is 10 while the actor is far away (|dx| ≥ 54 or
     * |dy| ≥ 30) and 3 when close.
     */
    private void steerToPlayer()
    {
    	if(animIndex!=0){
	       
	        if (animIndex != 1)
	        	facing = SpriteObject.game.player.facing;
	         
	        int i = SpriteObject.game.player.posX - (SpriteObject.game.player.facing != 1 ? -Enemy2.stepOffsets[(column << 1) + 1] : Enemy2.stepOffsets[column << 1]);
	        int j = SpriteObject.game.player.posY - 50;
	     
	        // height is reused as the 10 px size of the aim box and as the depth of the bobbing
	        // band below.
	        height = 10;
	       // If the 10x10 aim box does not hit the predicted box, the velocity points toward the
	       // aim. The direction index l picks a cosine from cosineTable, and l+10 modulo 40 reads the
	       // quarter-turn value. The result is scaled by v and divided by 64.
	       if (!SpriteObject.intersects(SpriteObject.game.computeRect(i, j, 10, height), getAnchor(true)) && j != posY){
	    	  int l = DrawUtil.directionIndex(i - posX, j - posY);
	    	  int v;
	    	  if (animIndex == 1) {
		          v = 3;   
	          }else {
	        	  if (Math.abs(i - posX) >=54||Math.abs(j - posY)>=30){
	        		   v = 10;  
	        	  }else {
	        		  v = 3; 
	        	  }
	          }
	    	  
 	          velX = ( v * GameDataLoader.cosineTable[l]) >> 6 ;
	          velY = ( v * GameDataLoader.cosineTable[(l + 10) % 40]) >> 6 ;
         }else{
	       // Inside the aim box, or when level with the aim, the actor bobs: it turns downward
	       // once it reaches the aim y, and upward once it reaches 10 below it, so it moves up and
	       // down 1 px per tick.
	       if (velY <= 0 && posY <= j)
	        {
	            velY = 1;
	            velX = 0;
	        }
	       if (velY >= 0) { 
	    	   if (posY >= j + height)
	    	   {
	    		   velY = -1;
	    		   velX = 0;
	    		   return;
	    	   }
	    	   velY = 1;
	           velX = 0;	   
           }
       }
    }
	    return; 
    }

    public byte column;
    /**
     * Pairs per column: the first is used when the player faces 1, the second (as a negated
     * offset) otherwise.
     */
    public static final byte stepOffsets[] = {
        10, 15, 10, 15, 10, 15, 10, 15, 10, 15, 
        10, 15
    };
	
}

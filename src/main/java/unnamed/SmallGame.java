/*
 * Runs a three-reel slot mini-game: init slices six symbol frames and derives the ticket counts,
 * handleKey starts a spin and then stops the reels one at a time, update scrolls the reels each
 * tick, and draw paints them with the ticket counters and, after a finished spin, the result
 * panel. Stopping a reel picks its result, and scheduleReel splits the remaining travel into
 * full-speed, one-slower and slowing phases so the offset lands exactly on that symbol. When the
 * last reel settles, advanceReels pays the reward from reelPayouts into the player's properties.
 * The result arrays and the winning symbol are static, so every instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 小游戏
 * 
 */
public final class SmallGame {

  // 小游戏图片
  public static Image[] images = new Image[8];

  // 转轴上的图标
  private Image[] frames = new Image[7];


  /**
   * Maps a reel position to a frame index; its length of 6 sets both the wheel height and the
   * modulus used to pick the visible symbol.
   */
  private static final int[] symbols = { 0, 1, 2, 3, 4, 5 };

  private static final int symbolCount = symbols.length;

  /**
   * Reels flagged here are skipped by advanceReels; resetReels clears all three flags.
   */
  private boolean[] reelDone;

  /**
   * Scroll offset of each reel in pixels, kept below wheelHeight by moveReel; an offset of n *
   * frameHeight centres symbol n in the window.
   */
  private int[] reelOffsets;

  /**
   * After a stop order a reel first runs this many ticks at full speed (reelLength), then
   * stopSteps ticks at one pixel slower, then slowSteps ticks of deceleration; scheduleReel fills
   * all three counters.
   */
  private int[] extraSpins;

  private int[] stopSteps;

  /**
   * Counts down from 4 * (reelLength - 1); the step is the ceiling of slowSteps / 4, so the speed
   * drops by one pixel every four ticks until it reaches 1.
   */
  private int[] slowSteps;

  // 每个转轴每帧移动的像素
  private static final int[] reelLength = { 8, 9, 7 };

  private int frameWidth;

  private int frameHeight;

  /**
   * One full cycle of the six symbols in pixels, 6 * 32 = 192 for the 32-pixel frames; moveReel
   * wraps offsets at this value.
   */
  private int wheelHeight;

  /**
   * Set once the third reel has its stop order; while it is true, the spin key only clears it,
   * dismissing the result panel, instead of starting a new spin.
   */
  private boolean resultReady;

  /**
   * True from startSpin until advanceReels finds every reel idle; update moves the reels only
   * while it is set.
   */
  private volatile boolean spinning = false;

  /**
   * True while a reel has no stop order yet and turns at full speed; the plan methods clear it
   * when the reel is stopped.
   */
  private boolean[] pendingReel;

  /**
   * Recomputed on each advanceReels pass; draw shows the result panel only when both this and
   * resultReady are true.
   */
  private boolean allStopped;

  /**
   * Marks reels that already have a stop order, so handleKey never stops one twice and stopReel
   * can tell when the third is done.
   */
  private static boolean[] reelStopped;

  /**
   * Symbol chosen for each reel, filled in order by stopReel; three equal values make a win.
   */
  private static int[] results;

  /**
   * Index of the winning symbol, or 6 when the reels differ; it selects the payout row and the row
   * that drawHeader highlights.
   */
  private static int winSymbol;

  /**
   * 剩余的游戏次数
   */
  public static short ticketsBig;

  /**
   * 游戏道具剩余
   */
  public static short ticketsSmall;

  /**
   * Spins played since the ticket counts were last derived; two spins use up one ticket of
   * property 16.
   */
  public static short smallGameUsed;

  /**
   * Set when a spin is tried with no spins left; it blocks further spins and shows the
   * out-of-tickets message until init runs again.
   */
  private boolean ticketUsedUp;

  public GameCanvas canvas;

  /**
   * 奖励：{属性下标, 增加的数量}，按中奖图标排列
   */
  public static byte[][] reelPayouts = {
      { 7, 1 },
      { 0, 5 },
      { 3, 2 },
      { 4, 2 },
      { 16, 5 },
      { 18, 1 } };

  public SmallGame(GameCanvas canvas1) {
	  canvas = canvas1;
  }

  /**
   * Must run before draw or update. It allocates the per-reel arrays, cuts six 28x32 frames side
   * by side from images[0] and derives both counters from property 16. Example: 3 tickets and 1
   * spin used give ticketsBig = 3 * 2 - 1 = 5 spins and ticketsSmall = 3 - 1 / 2 = 3 tickets.
   */
  public void init() {

    reelDone = new boolean[3];

    reelOffsets = new int[3];

    extraSpins = new int[3];

    stopSteps = new int[3];

    slowSteps = new int[3];

    reelStopped = new boolean[3];
    pendingReel = new boolean[3];
    results = new int[3];
    resultReady = false;
    spinning = false;

    reelIndex = 0;

    frames[0] = Image.createImage(images[0], 0, 0, 28, 32, 0);
    frames[1] = Image.createImage(images[0], 28, 0, 28, 32, 0);
    frames[2] = Image.createImage(images[0], 56, 0, 28, 32, 0);
    frames[3] = Image.createImage(images[0], 84, 0, 28, 32, 0);
    frames[4] = Image.createImage(images[0], 112, 0, 28, 32, 0);
    frames[5] = Image.createImage(images[0], 140, 0, 28, 32, 0);

    frameWidth = frames[0].getWidth();
    frameHeight = frames[0].getHeight();
    wheelHeight = symbols.length * frameHeight;
    ticketUsedUp=false;
	ticketsBig = (short)(canvas.player.properties[16].value * 2 - smallGameUsed);
	ticketsSmall = (short)(canvas.player.properties[16].value - smallGameUsed / 2);
	System.out.println("---------------->" + "smallGameNum=  " + ticketsBig + ",perObj.pro[PRO_TICKET_GOODS].proBaseValue= " + canvas.player.properties[16].value + ",useSmallGameNum =" + smallGameUsed + ".showGameTicket= " + ticketsSmall);
		
  }

  private static final byte RES_GAME_LIST = 1;

  private static final byte RES_TICKET_LIST = 2;

  private static final byte RES_TICKET = 3;

  private static final byte RES_TITLE = 4;

  private static final byte RES_HIGHLIGHT = 6;

  private static final byte RES_BACK = 5;

  private static final byte RES_TICKET_GOODS = 7;

  // 下一个要停止的转轴
  public int reelIndex;

  /**
   * Lays out the reel window from the frame size. Each reel is drawn as its centred symbol, with
   * the next symbol above and the previous one below, 18 pixels apart; the header, ticket
   * animations and counters follow. Any exception is printed, leaving the frame partly drawn.
   */
  public void draw(Graphics g) {

    try {
      int x = (320 - images[RES_GAME_LIST].getWidth() * 2) / 2;

      
      g.setClip(0, 0, 320, 240);

      int allReelWidth = frameWidth * 3 + 16 * 2;

      // The window is three frames plus gaps, capped so it fits above the ticket row: with
      // 32-pixel frames, 132 is capped to 156 - 32 - 2 = 122.
      int maxAllReelHeight = 156 - frameHeight - 2;

      int reelHeight = frameHeight * 3 + 36;

      if (reelHeight > maxAllReelHeight) {
        reelHeight = maxAllReelHeight;
      }

      int boxWidth = allReelWidth + 36 + 16 * 2;

      int boxHeight = reelHeight + 36 + 16 * 2;


      int reelLeftBoxX = (320 - boxWidth) / 2;
      int reelLeftBoxY = (240 - boxHeight - 16 - frameHeight) / 2;

      int border10 = 0;
      int border11 = 0;

      int reelX = reelLeftBoxX + 16 + 18;
      int reelY = reelLeftBoxY + 16 + 18;

      // Shifts the row so a symbol sits mid-window; with a height of 122 and 32-pixel frames, topY
      // = reelY + 29.
      int topY = reelY - (frameHeight - (reelHeight / 2));

      g.setClip(reelX, reelY-10, allReelWidth, reelHeight + 25);
      g.setColor(0, 0, 0);
      g.fillRect(reelX, reelY-10, allReelWidth, reelHeight + 25);
      for (int i = 0; i < 3; i++) {
        // Adding half a frame rounds to the nearest symbol: offset 64 gives y = 80, index 2 and
        // itemY = topY + 16, so a settled reel shows its result centred.
        int y = reelOffsets[i] + frameHeight / 2;
        int itemX = reelX + i * (frameWidth + 16);
        int index = (y / frameHeight) % symbolCount;
        int itemY = topY + y % frameHeight;
        g.drawImage(frames[symbols[index]], itemX, itemY, Graphics.TOP | Graphics.LEFT);
        int nextIndex = (index + 1) % symbols.length;

        // print the upper gem.
        int nextX = itemX;
        int nextY = itemY - frameHeight - 18;
        g.drawImage(frames[symbols[nextIndex]], nextX, nextY, Graphics.TOP | Graphics.LEFT);
        int previousIndex = (index + symbols.length - 1) % symbols.length;

        // print the lower gem.
        int previousX = itemX;
        int previousY = itemY + frameHeight + 18;
        g.drawImage(frames[symbols[previousIndex]], previousX, previousY, Graphics.TOP | Graphics.LEFT);
      } // end for reel.

      g.setClip(0, 0, 320, 240);

      g.drawImage(images[RES_GAME_LIST], x, 2, Graphics.TOP | Graphics.LEFT);
      // Transform 2 is the MIDP mirror transform, so a flipped copy placed to the right completes
      // the header.
      g.drawRegion(images[RES_GAME_LIST], 0, 0,images[RES_GAME_LIST].getWidth(),images[RES_GAME_LIST].getHeight(), 2, x + images[RES_GAME_LIST].getWidth(), 2, Graphics.TOP | Graphics.LEFT);
      
      int cycleindex = DrawUtil.nextCycleValue(1, 0);
      
      int interval = DrawUtil.getImageWidth(images[RES_TICKET]) / 6;
      
      DrawUtil.drawTiled(g, 124, 166, interval, DrawUtil.getImageHeight(images[RES_TICKET]), cycleindex, images[RES_TICKET]);
        
      for (int i = 0; i < 3; i++) {
    	  cycleindex = DrawUtil.nextCycleValue(0, 3);
    	  
    	  interval = DrawUtil.getImageWidth(images[RES_TICKET_LIST]) / 5;
    	  
          DrawUtil.drawTiled(g, 98 + i * 44, 76, interval, DrawUtil.getImageHeight(images[RES_TICKET_LIST]), cycleindex, images[RES_TICKET_LIST]);
      }
      
	  //画小数字
      DrawUtil.drawNumber(g, canvas.bannerImages[2], 172, 178, (canvas.bannerImages[2].getWidth()/10), canvas.bannerImages[2].getHeight(),ticketsBig,1);
      
      //游戏道具剩余
      
      g.drawImage(canvas.spriteImages[75], 115, 4, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[RES_TICKET_GOODS], 153, 11, Graphics.TOP | Graphics.LEFT);
      
      DrawUtil.drawNumber(g, canvas.bannerImages[2], 171, 10, (canvas.bannerImages[2].getWidth()/10), canvas.bannerImages[2].getHeight(),ticketsSmall,2);

      // Both flags are needed because resultReady turns true at the last stop order, while
      // allStopped becomes true only after the reels finish decelerating.
      if (resultReady && allStopped) {
        drawHeader(g);
      }
      
      if(ticketUsedUp){
    	  DrawUtil.resetClip(g);
    	  g.drawImage(canvas.dialogImages2[0], canvas.getWidth()/2, canvas.getHeight()/2, Graphics.HCENTER|Graphics.TOP);
    	  g.setColor(0xffffff);
    	  g.drawString("你的游戏票已经用光！", canvas.getWidth()/2, canvas.getHeight()/2+8, Graphics.HCENTER|Graphics.TOP);
      }
      
    }
    catch (Exception e) {
      System.out.println("drawSmallGame-------------" + "e" + e);
    }
  }

  /**
   * Key code 8192 leaves the mini-game: it clears the skip flags, stops sound 14 and returns the
   * canvas to phase 0. Key 16 starts a spin (or dismisses a shown result), or during a spin stops
   * the next reel in the order 0, 1, 2. Once reelIndex passes 2, further presses do nothing until
   * the spin ends.
   */
  public void handleKey(int keyCode) {
    switch (keyCode) {
          case 8192:
          {
              resetReels();

              canvas.audio.stopSound(14, false);

              canvas.setPhase((byte) 0);
          }

          break;
          case 16:
          {
              if (!spinning) {
                startSpin();
                return;
              }

              // 所有转轴都已停止。
              if (reelIndex > 2) {
                return;
              }

              boolean reelStop = reelStopped[reelIndex];

              //check reelIndex state,if spinning,then stop,if stop then ++reel.
              if (!reelStop) {
                stopReel(reelIndex);
                reelIndex++;
                return;
              }
          }
          break;
          default:
          break;
          }

      }
  /**
   * Without a pending result, a spin costs one of ticketsBig. When none remain, property 16 is set
   * to 0 and the game is locked. Example: with property 16 at 3 and 1 spin used, a spin leaves
   * ticketsBig at 4, smallGameUsed at 2 and ticketsSmall at 3 - 2 / 2 = 2.
   */
  private void startSpin() {
	  if(!resultReady){
	      if(ticketsBig <=0){
	        		if(canvas.player.properties[16].value > 0){
	        			canvas.player.properties[16].value--;
	        			
	        		}
	        		canvas.player.properties[16].value = 0;
	        		ticketUsedUp=true;
	        		smallGameUsed=0;
	            }
	        	
	        	if(!ticketUsedUp){
	              ticketsBig--;
	        	  smallGameUsed++;

	        	  
	        	  ticketsSmall = (short)(canvas.player.properties[16].value - smallGameUsed / 2);
	                  
	                  
	          reelIndex = 0;

	          spinning = true;

	              // Every reel restarts at full speed with no stop order, so all three keep
	              // spinning until the player stops them.
	              for (int index = 0; index < reelStopped.length; index++) {
	            reelStopped[index] = false;
	            pendingReel[index] = true;
	          }

	          for (int index = 0; index < results.length; index++) {
	            results[index] = 0;
	          }
	        }
	  }//end if(!resultReady)
	  else
          resultReady = false;
  }
  /**
   * Called once per tick; it does nothing between spins.
   */
  public void update() {
    if (spinning) {
      advanceReels();

    }
  }

  /**
   * 移动滚轴。
   */
  private void advanceReels() {

    // Assumed true and cleared by any reel still moving this tick, so it stays true only when
    // every reel has used up all its phases.
    allStopped = true;

    for (int i = 0; i < 3; i++) {
      if (reelDone[i]) {
        continue;
      }

      // 还没有停止指令：全速转动。
      if (pendingReel[i]) {
        allStopped = false;
        moveReel(i, reelLength[i]);
      }

      // step 1. 全速转完剩余的步数.
      else if (extraSpins[i] > 0) {
        allStopped = false;
        moveReel(i, reelLength[i]);

        extraSpins[i]--;
      } else if (stopSteps[i] > 0) { // step 2. 稍慢一点.
        allStopped = false;
        moveReel(i, reelLength[i] - 1);

        stopSteps[i]--;
      } else if (slowSteps[i] > 0) { // step 3. 最后慢速转动.
        allStopped = false;
        // Ceiling of slowSteps / 4: 28 remaining gives 7 and 4 remaining gives 1, so each speed
        // lasts four ticks.
        moveReel(i, (slowSteps[i] + 4 - 1) / 4);

        slowSteps[i]--;
      }
    }

    //end for.

    //all reel stopped.
    if (allStopped) {
      // Clearing spinning stops further calls, so the reward below is paid once per spin.
      spinning = false;

      boolean res = resultReady;
      if (res) {
        switch (winSymbol) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
          	  // Adds the row's amount to the player property the row names; for example, symbol 1
          	  // adds 5 to property 0.
          	  canvas.player.properties[reelPayouts[winSymbol][0]].value += reelPayouts[winSymbol][1];
          break;
        case 4:
          // Symbol 4 adds tickets to property 16, so both counters are derived again from the new
          // total: 3 tickets plus 5, with 2 spins used, give ticketsSmall 7 and ticketsBig 14.
          canvas.player.properties[reelPayouts[winSymbol][0]].value += reelPayouts[winSymbol][1];
          // 奖励的是游戏票，重新计算次数
          ticketsSmall= (short)(canvas.player.properties[16].value-smallGameUsed/2);
          ticketsBig= (short)(canvas.player.properties[16].value*2-smallGameUsed);

          
          break;
        default:
          break;
        }//end switch.

        // A losing spin (winSymbol 6) falls through the switch unpaid and instead gets 30 added to
        // property 6.
        if(results[0] != results[1] || results[1] != results[2]){
        	// 未中奖时的奖励
        	canvas.player.properties[6].value += 30; 
        }

      }
    }
  }

  /**
   * 画框。
   */
  private void drawHeader(Graphics g) {

    // Draws the title with a mirrored copy to its right, then the highlight bar on the row of
    // winSymbol (25 pixels per row from y 34), then the back image centred on the canvas.
    DrawUtil.resetClip(g);
    g.drawImage(images[RES_TITLE],   36, 27, Graphics.TOP | Graphics.LEFT);
    DrawUtil.drawTransformed(g, 0,0,  images[RES_TITLE].getWidth(),images[RES_TITLE].getHeight(), 36+images[RES_TITLE].getWidth(),27, 1, images[RES_TITLE]);

    DrawUtil.resetClip(g);
    g.drawImage(images[RES_HIGHLIGHT], 40, 34 + 25 * winSymbol, Graphics.TOP | Graphics.LEFT);
    DrawUtil.drawTransformed(g, 0,0,images[RES_HIGHLIGHT].getWidth(),images[RES_HIGHLIGHT].getHeight(), images[RES_HIGHLIGHT].getWidth(), 34 + 25 * winSymbol, 1, images[RES_HIGHLIGHT]);

    DrawUtil.resetClip(g);
    g.drawImage(images[RES_BACK], canvas.getWidth()/2,canvas.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);

  }

  private void moveReel(int reelIndex, int steps) {
    // The modulo keeps the offset within one revolution, so targets that scheduleReel pushes past
    // a full turn still land on the intended symbol.
    reelOffsets[reelIndex] = (reelOffsets[reelIndex] + steps) % wheelHeight;
  }

  /**
   * Marks the reel stopped, picks its result and schedules its deceleration. Reel 0 draws from
   * randomBelow(6); later reels pass the previous result and 5 to randomInclusive. After the third
   * reel, winSymbol and resultReady are set at once, although that reel keeps turning until
   * advanceReels finishes its phases.
   */
  private void stopReel(int reelIndex) {

    int tmp = 0;

    reelStopped[reelIndex] = true;

    int reelIndex2;
    switch (reelIndex) {
    case 0:
      // 随机摇。
      int r1 = DrawUtil.randomBelow(6);

      results[0] = r1;

      planFirstReel(reelIndex, r1);
      break;

    case 1:
      reelIndex2=1;
      int r2 = DrawUtil.randomInclusive(results[reelIndex2 - 1], 5);
      results[reelIndex2] = r2;
      planSecondReel(reelIndex, r2);
      break;
    case 2:

      reelIndex2=2;
      int r3 = DrawUtil.randomInclusive(results[reelIndex2 - 1], 5);

      results[reelIndex2] = r3;
      planThirdReel(reelIndex, r3);
      break;
    default:
      break;
    }// end switch.

    //all reel stoped.
    if (reelStopped[2]) {
      if (results[0] == results[1] && results[1] == results[2]) {
        winSymbol = results[0];
        System.out.println("wasWin!!!!!!!!!!!!!!!!!!!!!!!!!");
        resultReady = true;

      } else {
        // 6 表示没有中奖。
        winSymbol = 6;
        resultReady = true;
      } // end fi

    } // end fi.
  }

  /**
   * Each plan method converts the symbol to the pixel offset that centres it and then clears the
   * reel's pending flag, which switches advanceReels to the scheduled phases.
   */
  private void planFirstReel(int reelIndex, int symbolIndex) {
    int target = symbolIndex * frameHeight;
    scheduleReel(0, target);
    pendingReel[reelIndex] = false;
  }

  private void planSecondReel(int reelIndex, int symbolIndex) {
    int target = symbolIndex * frameHeight;
    int currentSymbolIndex = 1;
    scheduleReel(currentSymbolIndex, target);
    pendingReel[reelIndex] = false;
  }

  private void planThirdReel(int reelIndex, int symbolIndex) {
    int target = symbolIndex * frameHeight;
    final int currentSymbolIndex = 2;

    scheduleReel(currentSymbolIndex, target);
    pendingReel[reelIndex] = false;
  }

  /**
   * 转轴动作的具体实现。
   */
  private void scheduleReel(int reelIndex, int target) {

    // Splits the travel from the current offset to target so that extraSpins * L + stopSteps * (L
    // - 1) plus the slow-phase distance equals it exactly, where L is the reel's full speed.
    int total1 = 0;

    int totalWheel = reelLength[reelIndex] - 1;

    // 慢速阶段总共移动的距离
    if (totalWheel > 0) {
      //this must be a integer.
      int wheelStep = ((0 + 4) * totalWheel * (totalWheel + 1)) / 2;
      // The slow phase moves 4 * (1 + 2 + ... + (L - 1)) pixels; for reel 0, L = 8 gives 4 * 28 =
      // 112.
      total1 = wheelStep;
    }

    slowSteps[reelIndex] = (reelLength[reelIndex] - 1) * 4;

    for (;;) {
      // i is the distance the two faster phases must cover: roloutStep is the ceiling of i / L,
      // and stopSteps is the shortfall that one-slower ticks absorb. Example: L = 8, offset 50 and
      // target 64 give i = -98, so target grows to 256; then i = 94, roloutStep 12, stopSteps 2
      // and extraSpins 10, and 10 * 8 + 2 * 7 = 94.
      int i = target - reelOffsets[reelIndex] - total1;
      if (i >= 0) {
        int roloutStep = (i + reelLength[reelIndex] - 1) / reelLength[reelIndex];

        stopSteps[reelIndex] = roloutStep * reelLength[reelIndex] - i;

        extraSpins[reelIndex] = roloutStep - stopSteps[reelIndex];

        if (extraSpins[reelIndex] >= 0) {
          break;
        }
      }
      // A negative distance or too many slower ticks is solved by adding one more revolution; the
      // final offset is the same modulo wheelHeight.
      target += wheelHeight;
    }

  }

  /**
   * Clears only reelDone; offsets, results and the spin state are kept.
   */
  private void resetReels() {
    reelDone[0] = false;
    reelDone[1] = false;
    reelDone[2] = false;
  }
}

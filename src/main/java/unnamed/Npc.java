/*
 * Scripted non-player character. The constructor reads its start position, animation, script and
 * behaviour kind from a row of GameDataLoader.npcData, then loads the first step of its
 * personScripts script. Each update advances the animation frame. Then moveStep computes a target
 * position from the velocity, lands it on a surface and fires task triggers, and syncPosition
 * copies the target into the position only in activeSubmode 9. onFrameEnd loads and starts the
 * next script step, and hasFinishedFrame reports whether the current step is done, moving or
 * timing the NPC along the way. attackKind selects which task trigger runs on an engaged contact
 * and which marker paintOverlay draws, both reading and changing shared game and progress state
 * through SpriteObject.game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor
{
	
	/**
	 * Read by runTaskTrigger, which acts only on an engaged NPC, and by paintOverlay to pick the
	 * marker; handleHeroTask clears it after one firing.
	 */
	public boolean engaged = false;
	
	/**
	 * Y threshold for script step 5, copied from the step's argument in onFrameEnd;
	 * hasFinishedFrame ends that step once prevY reaches it.
	 */
	public int waitTicks;
	/**
	 * Size of one cell of banner image 17, recomputed on each paintOverlay call; the sheet is cut
	 * into six equal rows, so fh is a sixth of its height.
	 */
	public int fw;
	public int fh;
	/**
	 * Counts hero-task firings in activeMode 0; handleHeroTask shows a reminder once it reaches 1
	 * and then resets it to 0.
	 */
	public int idleCount = 0;
	/**
	 * Ground line for the shadow: set to targetY after every moveStep, or to surfaceY when
	 * checkLanding pins the NPC down.
	 */
	public int baseY;
	/**
	 * Set by computeArc to twice the number of speed steps it took.
	 */
	public int jumpCount = 0;
	/**
	 * Shared by setState(4), which writes 2 here as the arc step, and by setRank/getRank.
	 */
	public int offsetX;
	/**
	 * Phase of script step 116, equal to frameTimer divided by 5.
	 */
	public int frameIndex2;
	
	/**
	 * Eight width/height pairs; the shown code uses only their count, which fixes the timing of
	 * step 116.
	 */
	public int[][] frameSizes =
	{
		{14, 30},
		{17, 34},
		{14, 30},
		{20, 38},
		{14, 30},
		{23, 45},
		{14, 30},
		{27, 55}
	};
	
	public Npc ( final int i)
	{
		
		// Row layout: x, y, animation, kind, script id, facing, behaviour kind (attackKind), table
		// index; the byte casts keep only the low byte of those fields.
		final short[] objectGrid = GameDataLoader.npcData[i];
		posX = objectGrid[0];
		posY = objectGrid[1];
		
		animIndex = (byte)objectGrid[2];
		kind = objectGrid[3];
		actionId = (byte)objectGrid[4];
		facing = objectGrid[5];
		attackKind = (byte)objectGrid[6];
		tableIndex = (byte)objectGrid[7];
		// Starts at -1 so that the onFrameEnd call below advances to step 0 of the script.
		frameIndex = -1;
		// On stages 22 and 25 the NPC starts hidden; a script step with opcode 6 or 115 can show
		// it.
		if ((GameCanvas.currentStage == 25) || (GameCanvas.currentStage == 22))
		{
			visible = false;
		}
		
		
		active = true;
		
		canMove = true;
		// Zero velocity and the base frame are set first, so the first script step loaded next can
		// override them.
		setState((byte)0);
		onFrameEnd();
		
		onPlatform = false;
		
	}
	
	
	
	public final void update ()
	{
		// Once the frame list is used up, frameNo wraps to 0 and setNpcState reacts to the
		// animation that just ended; frame keeps its last value on that tick.
		if (frameNo  >= frames.length)
		{
			frameNo = 0;
			setNpcState(animIndex);
		}
		else
		{
			frame = frames[frameNo];
		}
		updateAnimation();
		// Order matters: moveStep fills targetX/targetY, and syncPosition then copies them into
		// the position.
		moveStep(); 
		syncPosition();
		frameNo++;
	}
	
	private void setNpcState (int npcState)
	{
		// Animations 2 and 3 return to state 0 when they finish, animation 4 deactivates the NPC,
		// and any other animation loops.
		switch (npcState)
		{
			case 3:
			{
				setState((byte)0);
				break;
			}
			case 2:
			{			
				setState((byte)0);
				break;
			}
			case 4:
			{
				active = false;
				break;
			}
			default:
			{
				break;
			}
		}
	}
	
	public final void setState (final byte dataSet)
	{
		// Each case sets the velocity for the state; changeFrame then picks frames for that state
		// using the byteGridA row for attackKind.
		switch (dataSet)
		{
			case 4:
			{
				// Jump: horizontal speed 4 against the facing direction and an upward start speed
				// from computeArc(2, 40), which is -12, with jumpCount 12.
				offsetX = 2;
				velX = -applyFacing(4);
				velY = computeArc(offsetX, 40);
				break;
			}
			case 1:
			{
				// Walk speed 8; hasFinishedFrame later passes velX through applyFacing to point it
				// the way the NPC faces.
				velX = 8;
				velY = 0;
				break;
			}
			case 0:
			case 8:
			{
				velY = 0;
				velX = 0;
				break;
			}
			case 5:
			{
				// State 5 moves straight down at 8 per tick.
				velX = 0;
				velY = 8;
				break;
			}
			case 2:
			{
				velY = 0;
				velX = 0;
				break;
			}
			case 3:
			{
				velY = 0;
				velX = 0;
				break;
			}
			default:
			{
				break;
			}
		}
		// Also runs for unmatched states, so an unknown state still changes frames and keeps the
		// current velocity.
		changeFrame(dataSet, GameDataLoader.byteGridA[attackKind]);
	}
	
	private void moveStep ()
	{
		// Only reported in the error message; it is already 4 before either call below can throw.
		int debugStep = 0;
		try
		{
			// Proposed position, which becomes the real position only in syncPosition; prevX/prevY
			// keep the old one for hasFinishedFrame's direction and overshoot checks.
			targetX = posX + velX;
			targetY = posY + velY;
			prevX = posX;
			prevY = posY;
			debugStep = 1;
			debugStep = 4; 
			checkLanding();
			runTaskTrigger();
			// Runs after checkLanding, so a snap to the surface also moves the shadow line.
			baseY = targetY;
			return;
		}
		catch (final Exception ex)
		{
			System.out.println(new StringBuffer().append("checkOthers").append(" ERROR=  ").append(ex).append("debug=  ").append(debugStep).toString());
			return;
		}
	}
	
	
	private void checkLanding()
	{
		// Only a findPlatform result of 0 leads to surfaceY being used; any other result detaches
		// the NPC from its platform.
		if (findPlatform() == 0)
		{
			// Landing: animations 4, 5 or 21 return to state 0 once vertical speed is zero or
			// downward.
			if (((((this.animIndex == 5) 
				|| (this.animIndex == 4)) 
				|| (this.animIndex == 5)) 
				|| (this.animIndex == 21)) && (this.velY >= 0))
			{
				setState((byte)0);
			}
			// Outside animation 4, an NPC that is not rising is placed at the surface height
			// instead of posY plus velY.
			if ((this.animIndex != 4) && (this.velY >= 0))
			{
				targetY = surfaceY;
				baseY = targetY;
			}
		}
		else
		{
			platformIndex = -1;
			onPlatform = false;
		}
	}
	
	
	
	public final void runTaskTrigger ()
	{
		// Triggers run only while the player is in animation 0 or 8 and no dialog is open.
		if (SpriteObject.game.player.animIndex != 0)
		{
			if (SpriteObject.game.player.animIndex != 8)
			{
				return;
			}
		}
		if (SpriteObject.game.currentDialog != null)
		{
			return;
		}
		// attackKind picks the trigger: kinds 6, 7, 9, 10 and 11 act only when engaged, and kind 8
		// never acts.
		switch(attackKind)
		{
			case 6:
			{
				if (this.engaged)
				{
					handleHeroTask();
				}
				break;
			}
			case 7:
			{
				
				if (this.engaged)
				{
					// Every trigger acts only when tickKey equals 16, so one engaged contact
					// produces at most one message per cycle of that counter.
					if (GameCanvas.tickKey == 16)
					{
						// Kind 7 shows the last entry of stringTable, switches the game to phase 3
						// and returns the player to state 0.
						final int i = GameCanvas.stringTable.length - 1;
						SpriteObject.game.setPhase((byte)3);
						SpriteObject.game.setMessage(i);
						SpriteObject.game.player.setState((byte)0);
					}
				}
				break;
			}
			case 9:
			{
				if (this.engaged)
				{
					checkSingleTask();
				}
				break;
			}
			case 8:
			{
				return;
			}
			case 10:
			{
				if (this.engaged)
				{
					checkDoubleTask();
				}
				break;
			}
			case 11:
			{
				if (this.engaged)
				{
					checkTimerTask();
				}
				break;
			}
			default:
			{
				break;
			}
		}
	
	}
	
	private void checkTimerTask()
	{
		// While task 1 is not started and not ended, each firing tick adds one to goodsNum and
		// calls tick(); the refill below runs only once that condition fails.
		if ((SpriteObject.game.progress.isNotStarted(1)) && (!SpriteObject.game.progress.isEnded(1)))
		{
			if (GameCanvas.tickKey == 16)
			{
				SpriteObject.game.progress.goodsNum += 1;
				SpriteObject.game.progress.tick();
			}
			return;
		}
		if (GameCanvas.tickKey != 16)
		{
			return;
		}
		// refill both player stats to their maximum
		if ((SpriteObject.game.player.properties[0].value != SpriteObject.game.player.properties[0].cap) || (SpriteObject.game.player.properties[1].value != SpriteObject.game.player.properties[1].cap))
		{
			SpriteObject.game.player.properties[0].value = SpriteObject.game.player.properties[0].cap;
			SpriteObject.game.player.properties[1].value = SpriteObject.game.player.properties[1].cap;
			// isBusy is set only when a stat was actually below its cap.
			GameCanvas.isBusy = true;
		}
	}
	
	private void checkDoubleTask()
	{
		// Both checks read task 2; when it is not started and not ended, both blocks run in the
		// same call, and setMessage(6) comes last.
		if (SpriteObject.game.progress.isNotStarted(2))
		{
			if (GameCanvas.tickKey == 16)
			{
				final int j = GameCanvas.stringTable.length - 3;
				SpriteObject.game.setPhase((byte)3);
				SpriteObject.game.setMessage(j);
				SpriteObject.game.player.setState((byte)0);
			}
		}
		if ((SpriteObject.game.progress.isNotStarted(2)) && (!SpriteObject.game.progress.isEnded(2)))
		{
			if (GameCanvas.tickKey == 16)
			{
				SpriteObject.game.setPhase((byte)3);
				SpriteObject.game.setMessage(6);
				SpriteObject.game.player.setState((byte)0);
				// Progress counts once per firing tick for as long as the task stays not started
				// and not ended.
				SpriteObject.game.progress.goodsNum += 1;
				SpriteObject.game.progress.tick();
			}
		}
	}
	
	private void checkSingleTask()
	{
		// Task 0 ended: shows the message at stringTable length minus 4, and the check below then
		// returns because it needs the task not ended.
		if (SpriteObject.game.progress.isEnded(0))
		{
			if (GameCanvas.tickKey == 16)
			{
				final int i = GameCanvas.stringTable.length - 4;
				SpriteObject.game.setPhase((byte)3);
				SpriteObject.game.setMessage(i);
				SpriteObject.game.player.setState((byte)0);
			}
		}
		// Only a task 0 that is not started and not ended goes on to message 3 and one step of
		// progress.
		if (!((SpriteObject.game.progress.isNotStarted(0)) && (!SpriteObject.game.progress.isEnded(0))))
		{
			return;
		}
		if (GameCanvas.tickKey != 16)
		{
			return;
		}
		SpriteObject.game.setPhase((byte)3);
		SpriteObject.game.setMessage(3);
		SpriteObject.game.player.setState((byte)0);
		SpriteObject.game.progress.goodsNum += 1;
		SpriteObject.game.progress.tick();
	}
	
	private void handleHeroTask()
	{
		// Acts only on a firing tick and clears engaged first, so each engagement gives at most
		// one pass.
		if (GameCanvas.tickKey == 16)
		{
			this.engaged = false;
			System.out.println(new StringBuffer().append("ga.task.getNewTaskId()=  ").append(SpriteObject.game.progress.getCurrentTask()).toString());
			// Task-table columns hold 1-based message numbers, hence the -1: column 2 while the
			// task is not started and not ended, column 4 once ended, column 0 when isNotStarted
			// is false.
			if (SpriteObject.game.progress.isNotStarted(SpriteObject.game.progress.getCurrentTask()))
			{
				if (SpriteObject.game.activeMode == 0)
				{
					// Only activeMode 0 counts up. Both thresholds below evaluate to 1 (2>>1 and
					// 4>>2), so in that mode idleCount goes from 0 to 1, the message is set and
					// the count returns to 0.
					this.idleCount += 1;
				}
				if (!SpriteObject.game.progress.isEnded(SpriteObject.game.progress.getCurrentTask()))
				{
					if (this.idleCount >= (0x0002 >> 1))
					{
						final int data = MissionManager.taskTable[SpriteObject.game.progress.getCurrentTask()][2] - 1;
						SpriteObject.game.setPhase((byte)3);
						SpriteObject.game.player.setState((byte)0);
						SpriteObject.game.setMessage(data);
						this.idleCount = 0;
					}
				}
				else
				{
					if (this.idleCount >= (0x0004 >> 2))
					{
						final int data = MissionManager.taskTable[SpriteObject.game.progress.getCurrentTask()][4] - 1;
						SpriteObject.game.setPhase((byte)3);
						SpriteObject.game.player.setState((byte)0);
						SpriteObject.game.setMessage(data);
						this.idleCount = 0;
					}
				}
				return;
			}
			final int data = MissionManager.taskTable[SpriteObject.game.progress.getCurrentTask()][0] - 1;
			SpriteObject.game.setPhase((byte)3);
			SpriteObject.game.player.setState((byte)0);
			// Marks the first alert slot as shown, and after setting the message puts the task
			// into state 0.
			GameCanvas.alertShown[0x0000] = 1;
			SpriteObject.game.setMessage(data);
			SpriteObject.game.progress.setTaskState(SpriteObject.game.progress.getCurrentTask(), (byte)0);
			return;
		}
	}
	
	
	
	
	
	
	
	public final void setType (final int data)
	{
		// Writes the value, cut to a byte, into both attackKind and the game's gameState.
		SpriteObject.game.gameState = this.attackKind = (byte)(data);
	}
	
	
	private void syncPosition()
	{
		// Only in activeSubmode 9 does the target from moveStep become the position; otherwise
		// posX/posY stay put, though script steps may still set them directly.
		if (!(SpriteObject.game.activeSubmode == 9))
		{
			return;
		}
		this.posX = targetX;
		this.posY = targetY;
	}
	
	public final void render (final javax.microedition.lcdui.Graphics g)
	{
		if (this.visible)
		{
			
			switch(attackKind)
			{
				case 6:
				{
					// Kind 6 idle: adds the value of nextCycleValue(5, 5) to posY itself before
					// drawing, so the change stays in the position.
					if (animIndex == 0)
					{
						posY += DrawUtil.nextCycleValue(5, 5);
					}
					break;
				}
				default:
				{
				}
			}
			super.render(g);
			paintOverlay(g);
		}
		// Debug view: draws the contact box from getContactBounds in screen coordinates after
		// subtracting the camera, with the clip reset to 320x240.
		if (GameCanvas.debugTiles)
		{
			g.setClip(0, 0, 320, 240);
			g.setColor(11250471);
			final int[] box = getContactBounds();
			g.drawRect(box[0] - SpriteObject.game.cameraX2, box[1] - SpriteObject.game.cameraY2, box[2], box[3]);
		}
	}
	
	public final void paintOverlay(final javax.microedition.lcdui.Graphics g)
	{
		// Markers and the shadow are drawn only on stage 0.
		if (GameCanvas.currentStage != 0)
		{
			return;
		}
		fw = SpriteObject.game.bannerImages[17].getWidth();
		fh = (SpriteObject.game.bannerImages[17].getHeight() / 6);
		DrawUtil.resetClip(g);
		// arr is the anchor box; index 2 serves as the width and index 3 as the height for
		// centring.
		final int arr[] = getAnchor(false);
		int OffeY = 0;
		if (attackKind == 6)
		{
			// The kind-6 bubble shows when the current task's state is -1, or 1 for any task but
			// 6, outside activeModes 4 and 5. The 29x29 cell is nextCycleValue(7, 7) times 29,
			// from image 67 when not engaged and 66 when engaged.
			if ((SpriteObject.game.progress.getTaskState(SpriteObject.game.progress.getCurrentTask()) == 1 && SpriteObject.game.progress.getCurrentTask() != 6) || SpriteObject.game.progress.getTaskState(SpriteObject.game.progress.getCurrentTask()) == -1)
			{
				if (SpriteObject.game.activeMode != 4 && SpriteObject.game.activeMode != 5)
				{
					if (animIndex == 0)
					{
						
						if (this.engaged == false)
						{
							// Subtracts the camera directly here, the same mapping that drawFrame
							// applies.
							g.drawRegion(SpriteObject.game.spriteImages[67], DrawUtil.nextCycleValue(7, 7) * 29, 0, 29, 29, 0, posX - SpriteObject.game.cameraX2 - arr[2] / 2 + 3, posY - SpriteObject.game.cameraY2 - arr[3] - 30 + DrawUtil.nextCycleValue(15, 6), Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							OffeY = 0;
							drawFrame(g, DrawUtil.nextCycleValue(7, 7) * 29, 0, 29, 29, posX - arr[2] / 2 + 1 + (3), posY - arr[3] - OffeY - 30 + DrawUtil.nextCycleValue(6, 6), SpriteObject.game.spriteImages[66]);
						}
					}
				}
			}
		}
		
		
		// Second marker pass for idle NPCs. Engaged kinds get an animated 29x29 cell from image 66
		// (kinds 9, 10 and 11 only while their task is not started); otherwise a row of banner 17
		// is drawn: 4 for kind 6, 2 for 7, 0 for 9, 1 for 10, 5 for 11.
		if (attackKind != 8)
		{
			if (animIndex == 0)
			{
				OffeY = 0;
				int OffeX = 0;
				switch(attackKind)
				{
					case 6:
					{
						if (engaged)
						{
							drawFrame(g, DrawUtil.nextCycleValue(7, 7) * 29, 0, 29, 29, posX - arr[2] / 2 + 1 + 0 + (3), posY - arr[3] - OffeY - 30 + DrawUtil.nextCycleValue(6, 6), SpriteObject.game.spriteImages[66]);
						}
						else
						{
							OffeY = 0;
							// A task in state -1 lifts the kind-6 banner 20 more pixels, unless
							// activeMode is 4 or 5.
							if (SpriteObject.game.progress.getTaskState(SpriteObject.game.progress.getCurrentTask()) == -1)
							{
								if (SpriteObject.game.activeMode == 4 || SpriteObject.game.activeMode == 5)
								{
									OffeY = 0;
								}
								else
								{
									OffeY = 20;
								}
							}
							drawFrame(g, 0, fh * 4, fw, fh, posX - fw / 2, posY - 90 - OffeY, SpriteObject.game.bannerImages[17]);
						}
						break;
					}
					case 7:
					{
						OffeX = 0;
						if (engaged)
						{
							OffeY = 0;
							drawFrame(g, DrawUtil.nextCycleValue(7, 7) * 29, 0, 29, 29, posX - arr[2] / 2 + 1 + OffeX, posY - arr[3] - OffeY - 30 + DrawUtil.nextCycleValue(6, 6), SpriteObject.game.spriteImages[66]);
						}
						else
						{
							drawFrame(g, 0, fh * 2, fw, fh, posX - fw / 2 + (5), posY - 50 + DrawUtil.nextCycleValue(12, 6), SpriteObject.game.bannerImages[17]);
						}
						break;
					}
					case 9:
					{
						if (engaged)
						{
							if (SpriteObject.game.progress.isNotStarted(0))
							{
								OffeY = 16; 
								drawFrame(g, DrawUtil.nextCycleValue(7, 7) * 29, 0, 29, 29, posX - arr[2] / 2 + 1 + OffeX, posY - arr[3] - OffeY - 30 + DrawUtil.nextCycleValue(6, 6), SpriteObject.game.spriteImages[66]);
							}
							else
							{
								drawFrame(g, 0, 0, fw, fh, posX - fw / 2 + (2), posY - 90 + DrawUtil.nextCycleValue(14, 6), SpriteObject.game.bannerImages[17]);
							}
						}
						else
						{
							drawFrame(g, 0, 0, fw, fh, posX - fw / 2 + (2), posY - 90 + DrawUtil.nextCycleValue(14, 6), SpriteObject.game.bannerImages[17]);
						}
						break;
					}
					case 10:
					{
						if (engaged == true)
						{
							if (SpriteObject.game.progress.isNotStarted(2) == true)
							{
								OffeX = -1; 
								OffeY = 0;
								drawFrame(g, DrawUtil.nextCycleValue(7, 7) * 29, 0, 29, 29, posX - arr[2] / 2 + 1 + OffeX, posY - arr[3] - OffeY - 30 + DrawUtil.nextCycleValue(6, 6), SpriteObject.game.spriteImages[66]);
							}
							else
							{
								drawFrame(g, 0, fh, fw, fh, posX - fw / 2 + (2), posY - 80 + DrawUtil.nextCycleValue(13, 6), SpriteObject.game.bannerImages[17]);
							}
						}
						else
						{
							drawFrame(g, 0, fh, fw, fh, posX - fw / 2 + (2), posY - 80 + DrawUtil.nextCycleValue(13, 6), SpriteObject.game.bannerImages[17]);
						}
						break;
					}
					case 11:
					{
						if (engaged)
						{
							if (SpriteObject.game.progress.isNotStarted(1) == true)
							{
								OffeX = 40; 
								OffeY = 0;
								drawFrame(g, DrawUtil.nextCycleValue(7, 7) * 29, 0, 29, 29, posX - arr[2] / 2 + 1 + OffeX, posY - arr[3] - OffeY - 30 + DrawUtil.nextCycleValue(6, 6), SpriteObject.game.spriteImages[66]);
							}
							else
							{
								drawFrame(g, 0, fh * 5, fw, fh, posX - fw / 2, posY - 100, SpriteObject.game.bannerImages[17]);
							}
						}
						else
						{
							drawFrame(g, 0, fh * 5, fw, fh, posX - fw / 2, posY - 100, SpriteObject.game.bannerImages[17]);
						}
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
		
		// Always true here because of the early return; kind 11 gets no shadow.
		if (GameCanvas.currentStage == 0)
		{
			if (attackKind != 11)
			{
				int shadYOff = 0;
				int shadXOff = 0;
				// Kind 7 narrows the shadow by 12 pixels and kind 9 raises it by 15.
				switch (attackKind)
				{
					case 7:
					{	
						shadXOff = 12;
						break;
					}
					case 9:
					{
						shadYOff = -15;
						break;
					}
					default:
					{
					}										
				}
				drawShadow(g, arr[2] - shadXOff, shadYOff);
			}
		}
	}
	
	public final void drawFrame (javax.microedition.lcdui.Graphics g, int x, int y, int width, int height, int x_dest, int y_dest, javax.microedition.lcdui.Image source)
	{
		// Copies the region (x, y, width, height) of source, untransformed, to the world point
		// minus the camera offset, anchored top-left.
		g.drawRegion(source, x, y, width, height, 0, x_dest - SpriteObject.game.cameraX2, y_dest - SpriteObject.game.cameraY2, Graphics.TOP | Graphics.LEFT);
	}
	
	public final void drawShadow (javax.microedition.lcdui.Graphics g, int shaWid, int offsetY)
	{
		// Drawn only when vertical speed is 0, so there is no shadow while the NPC jumps or falls.
		if (velY == 0)
		{
			DrawUtil.resetClip(g);
			g.setColor(4210752);
			// A filled ellipse 4 pixels high, centred on posX, with its top 3 pixels above baseY.
			g.fillArc(posX - shaWid / 2 - SpriteObject.game.cameraX2, (baseY - 3 - SpriteObject.game.cameraY2) + offsetY, shaWid, 4, 0, 360);
		}
	}
	
	public final void showEffect(int nType)
	{
		// Two effects 30 pixels below posY, then state 3, which stops the NPC.
		Effect.spawnEffect(posX, posY + (30), 1, 17, 0, 0, 1, 12);
		Effect.spawnEffect(posX, posY + (30), 1, 15, 2, 0, 1, 12);
		setState((byte) 3);	
	}
	
	
	// Accumulates speed by the given step until the covered distance reaches the target; jumpCount counts the steps twice.
	public final int computeArc(int temp, int waitTick)
	{
		// Example with step 2 and target 40: speed goes 2, 4, 6, 8, 10, 12 and distance 2, 6, 12,
		// 20, 30, 42, so the result is -12 and jumpCount is 12. A target of 0 or less returns 0.
		int distance = 0;
		int speed = 0;
		jumpCount = 0;
		while (distance < waitTick)
		{
			speed += temp;
			distance = speed + distance;
			jumpCount += 2;
		}
		return -speed;
	}
	
	
	
	
	
	
	
	public final void setRank(int nOff)
	{
		// This is the same field that setState(4) overwrites with 2.
		offsetX = nOff;
	}
	
	public final int getRank()
	{
		return offsetX;
	}
	
	
	public final boolean hasFinishedFrame()
	{
		try
		{
			
			// Interprets the step loaded by onFrameEnd (opcode frameData[0], arguments after it)
			// and returns true once it is complete; some steps also set velocity or position as
			// they go.
			switch(frameData[0])
			{
				case 115:
				{
					// Opcode 115 completes at once: argument 0 hides this NPC and shows the
					// player, and any other value shows the NPC.
					if (frameData[1] == 0)
					{
						this.visible = false;
						SpriteObject.game.player.visible = true;
						return true;
					}
					this.visible = true;
					return true;
				}
				
				case 1:
				{
					// Opcode 1 walks to X = frameData[1], then, if a third value exists, rises at
					// 5 per tick until posY reaches frameData[2].
					final short desX = frameData[1];
					if (this.posX == desX)
					{
						if (this.frameData.length <= 2)
						{
							setState((byte) 0);
							return true;
						}
						this.velY = -5;
						this.velX = 0;
						if (this.posY <= this.frameData[2])
						{
							this.posY = this.frameData[2];
							setState((byte) 0);
							return true;
						}
					}
					// Turns toward the target as seen from the previous X; facing bit 0 is set to
					// 1 when the target lies at a larger X.
					if ((this.prevX < desX) && (getFacingBit(0) != 1))
					{
						setFacing((byte) (0), (byte) 1);
					}
					else if ((this.prevX > desX) && (getFacingBit(0) != 0))
					{
						setFacing((byte) (0), (byte) 0);
					}
					this.velX = applyFacing( this.velX);
					if (this.animIndex == 0)
					{
						setState((byte) 1);
					}
					// Overshoot test: prevX and posX on opposite sides of desX give a negative
					// product. For example, prevX 96, posX 104 and desX 100 give -4 × 4 = -16, so
					// posX snaps to 100.
					if ((this.prevX - desX) * (this.posX - desX) < 0)
					{
						this.posX = this.frameData[1];
						if (this.frameData.length > 2)
						{
							this.velY = -5;
							this.velX = 0;
							if (this.posY <= this.frameData[2])
							{
								this.posY = this.frameData[2];
								setState((byte) 0);
								return true;
							}
							return false;
						}
						setState((byte) 0);
						return true;
					}
					return false;
				}
				case 5:
				{
					
					// Step 5 tracks a point 63 below organs[0] until prevY reaches waitTicks,
					// then jumps to the scripted Y.
					if (this.prevY >= this.waitTicks)
					{
						// waitTicks holds the same frameData[1] that onFrameEnd copied, so the
						// step ends by snapping to that value.
						this.targetY = this.frameData[1];
						this.posY = this.frameData[1];
						setState((byte) 0);
						return true;
					}
					final int ty = SpriteObject.game.organs[0].getY() + 63;
					this.prevY = ty;
					this.targetY = ty;
					this.posY = ty;
					return false;
				}
				case 100:
				{
					// Opcode 100 waits: onFrameEnd set frameTimer to 1 and frameDelay to the
					// argument, and the step ends once frameTimer exceeds it.
					if (this.frameTimer <= this.frameDelay)
					{
						return false;
					}
					return true;
				}
				case 7:
				{
					final short toX = frameData[1];
					final short toY = frameData[2];
					int aimX = 0;
					int aimY = 0;
					// Opcode 7 moves toward (toX, toY) at 5 per tick, with -1 leaving an axis out.
					// An axis counts as reached within 5 pixels, and finishing enters state 8,
					// which zeroes velocity.
					if (toX == -1 && toY == -1)
					{
						setState((byte) 8);
						return true;
					}
					else if (toX == -1)
					{
						velY = (prevY > toY ? -5 : 5);
						if (Math.abs(this.prevY - toY) <= 5)
						{
							setState((byte) 8);
							return true;
						}
						return false;
					}
					else if (toY == -1)
					{
						if ((this.prevX < toX) && (getFacingBit(0) != 1))
						{
							setFacing((byte) (0), (byte) 1);
						}
						else if ((this.prevX > toX) && (getFacingBit(0) != 0))
						{
							setFacing((byte) (0), (byte) 0);
						}
						velX = applyFacing( 5);
						if (Math.abs(this.prevX - toX) <= 5)
						{
							setState((byte) 8);
							return true;
						}
						return false;
					}
					else
					{
						// Both axes set: each stops on its own once within 5, and the step ends
						// only when both have.
						this.velY = (this.prevY > toY ? -5 : 5);
						if (this.prevX <= toX)
						{
							this.facing = 0;
							this.velX = 5;
						}
						else
						{
							this.facing = 1;
							this.velX = -5;
						}
						if (Math.abs(this.prevY - toY) <= 5)
						{
							this.velY = 0;
							aimY = 1;
						}
						if (Math.abs(this.prevX - toX) <= 5)
						{
							this.velX = 0;
							aimX = 1;
						}
						if ((aimX != 0) && (aimY != 0))
						{
							setState((byte) 8);
							return true;
						}
						return false;
					}
					
					
				}
				case 116:
				{
					
					// Opcode 116: the phase is frameTimer / 5. Effects spawn at frameTimer 2 and
					// at 35, which is (8 - 1) × 5. The step ends when the phase passes 8, first at
					// frameTimer 45 (45 / 5 = 9), and the phase resets to 0.
					if (this.frameTimer > 0)
					{
						if (this.frameTimer == 2)
						{
							Effect.spawnEffect(this.posX, this.posY + 20, 1, 13, 2, 0, 0, 0);
						}
						this.frameIndex2 = (this.frameTimer / 5);
						if (this.frameTimer == (this.frameSizes.length - 1) * 5)
						{
							Effect.spawnEffect(this.posX, this.posY + 20, 1, 13, 1, 0, 0, 0);
						}
					}
					if (this.frameIndex2 > this.frameSizes.length)
					{
						this.frameIndex2 = 0;
						return true;
					}
					return false;
				}
				
				default:
				{
					// Negative opcodes are dialog steps and end at once; other opcodes, used as
					// states, end on the last frame of the current animation.
					if (this.frameData[0] < 0)
					{
						return true;
					}
					if (this.frameNo < this.frames.length - 1)
					{
						return false;
					}
					return true;
				}
			}
			
			
		}
		catch (final Exception ex)
		{
			// Any exception reports the step as unfinished.
			System.out.println(new StringBuffer().append("npc demoActionFinish ex = ").append(ex).toString());
			return false;
		}
	}
	
	
	public final void onFrameEnd()
	{
		try
		{
			// Moves to the next step of personScripts[actionId]; past the end, frameIndex becomes
			// -1 and frameData keeps the last step.
			this.frameIndex++;
			final int len = GameDataLoader.personScripts[this.actionId].length;
			if (this.frameIndex >= len)
			{
				this.frameIndex = -1;
				return;
			}
			this.frameData = GameDataLoader.personScripts[this.actionId][this.frameIndex];
			// Start-of-step setup; opcodes not listed fall to the default, which treats a
			// non-negative opcode as a state, so opcode 1 starts walking through setState(1).
			switch (this.frameData[0])
			{
				case 6:
				{
					this.visible = this.frameData[1] != 0;
					break;
				}
				case 100:
				{
					this.frameTimer = 1;
					this.frameDelay = this.frameData[1];
					break;
				}
				case 116:
				{
					this.frameTimer = 1;
					this.frameDelay = this.frameData[1];
					break;
				}
				case 117:
				{
					// Opcode 117 deactivates this NPC and sets the player's action to 23.
					this.active = false;
					SpriteObject.game.player.setAction(23);
					break;	
				}
				case 101:
				{
					setFacing((byte) (0), (byte) this.frameData[1]);
					break;
				}
				case 115:
				{
					break;
				}
				case 5:
				{
					this.waitTicks = this.frameData[1];
					break;
				}
				case 106:
				{
					break;
				}				
				default:
				{
					if (this.frameData[0] >= 0)
					{
						setState((byte) frameData[0]);
					}
					else
					{
						// Negative opcode -n opens message n - 1 in phase 5; for example, -3 opens
						// message 2.
						final int dialogIndex = Math.abs(this.frameData[0]) - 1;
						SpriteObject.game.setPhase((byte) 5);
						SpriteObject.game.setMessage(dialogIndex);
					}
				}
			}
		}
		catch (final Exception ex)
		{
			System.out.println(new StringBuffer().append("nextDemoAction error = ").append(ex).toString());
			return;
		}
	}
	
	public final void applyAction(int index)
	{
		
	}
	
	
	public final int[] getContactBounds ()
	{
		// Returns {x, y, width, height}, the layout that render's debug box reads.
		int[] bounds = null;
		int[] bounds2 = getAnchor(false);
		switch (attackKind)
		{
			case 11:
			{
				// Kind 11 uses a fixed 55x78 box starting 30 pixels to the right of the anchor.
				bounds = new int[] {bounds2[0]+30, bounds2[1], 55, 78};
				break;						
			}
			default:
			{
				// Other kinds widen the anchor by 10 on each side and extend it 10 down; for
				// example, {100, 50, 20, 40} becomes {90, 50, 40, 50}.
				bounds = new int [] {
					bounds2[0] - 10, bounds2[1],
					bounds2[2] + 20, bounds2[3] +10 };
			} 
		}
		return bounds;
	}

  

	
	
}

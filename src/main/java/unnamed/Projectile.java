/*
 * Moves a pickup particle set up by init in one of two motions chosen by subt. Motion 1 bobs
 * through an offset table, then homes on the player and applies its reward on contact; motion 2
 * waits until phase is 3, then flies toward a fixed screen point and deactivates on reaching the
 * HUD rectangle. update advances the inherited frame and then the motion; phase goes 1, 2, 3 by
 * itself in motion 1 and can be jumped to 3 by activate. The static target is shared by all
 * instances and is reassigned by each motion 1 init.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 弹跳后飞向目标的道具粒子
 **/
public final class Projectile extends SpriteObject {
    public static int[] scratch = new int[3];
    /**
     * Index into the 40-step cosineTable giving the homing heading; the y component is read ten
     * steps later.
     */
    public int angleIndex = 0;
    /**
     * Multiplied by the table value and divided by 64 to give the motion 1 homing step.
     */
    public int speed = 10;
    /**
     * Position in the bob table during phase 1.
     */
    private int step;
    /**
     * Motion chosen by subt in init; values other than 1 and 2 leave the particle without motion.
     */
    private byte motion;
    public int phase;
    public short subtype;
    /**
     * Shared by every projectile: each motion 1 init sets it to the pet when spawned, else the
     * player, and type 2 collection spawns its effect there.
     */
    public static Actor target;
    public static final short[][] itemTable={{
                0,
                50,
                1,
                10,
                11,
                12,
                2,
        },{
                6,
                1,
                11,
                11,
                1,
        }, {
                5,
                10,
                15,
                0,
                0,
        }, {
                8,
                1,
                12,
                0,
                16,
        }, {
                9,
                100,
                12,
                0,
                16,
        }, {
                10,
                100,
                12,
                0,
                16,
        }, {
                11,
                100,
                12,
                0,
                16,
        }, new short[0], new short[0], {
                14,
                1,
                12,
                0,
                16,
        }, new short[0], new short[0], new short[0], new short[0], {
                15,
                1,
                12,
                0,
                16,
        }, {
                16,
                1,
                11,
                12,
                0,
                16,
        }};

    static {
        String[] shopNameTitles = {
                "一个小血的瓶子", "一个大血的瓶子", "一个加经验的瓶子", "一个加攻击力的瓶子", "一个加攻击力的瓶子", };
    }

    public Projectile(){
        active = false;
    }

    /**
     * Resets position and sets both target coordinates to the spawn point; type becomes both
     * subtype and animation index, truncated to a byte.
     */
    public final void init(int x, int y, int type, int subt) {
        this.posX = x;
        targetX = this.posX;
        this.posY = y;
        targetY = this.posY;
        animIndex = subtype = (byte)type;
        kind = 11;
        motion = (byte)subt;
        phase = 1;

        switch (subt) {
            // 粒子效果
            case 1:
                step = 0;
                velY = 0;
                target = SpriteObject.game.pet.spawned ? SpriteObject.game.pet : ( SpriteObject.game.player );
                break;
            case 2:

                // Motion 2 takes its size from the animation size table for kind 11; these
                // starting velocities are replaced as soon as phase 3 steering runs.
                width = GameDataLoader.animSizes[kind][animIndex << 1];
                height = GameDataLoader.animSizes[kind][(animIndex << 1) + 1];
                velX = 3;

                velY = 5;
                break;
        }
        active = true;
    }

    public final void update() {
        advanceFrame();
        updateMotion();
    }

    public final int[] getBounds() {
        return super.getBounds();
    }

    /**
     * Fixed 15 by 15 box at the position, used only for the HUD arrival test.
     */
    private int[] getHitRect() {
        return new int[]{ this.posX, this.posY, 15, 15 };
    }

    /**
     * HUD target in world coordinates: screen x 320 - barX and y barY, plus the camera, 20 by 14
     * in size.
     */
    private int[] getTargetRect() {
        return new int[]{
               320 - GameCanvas.barX+SpriteObject.game.cameraX2, GameCanvas.barY+SpriteObject.game.cameraY2, 20, 14
        };
    }

    private void updateMotion() {
        switch (motion) {
            case 1: //特效效果
                // Phase 1 applies one entry per update, starting at index 1 and ending with index
                // 0 on the update that switches to phase 2; the 19 entries sum to -17, so the
                // particle ends 17 pixels higher.
                final byte[] RAND_Y_OFFSETS_1 = {-1, -2, -3, -2, -1, 1, 2, 3, 2, 1, -1, -2, -3, -2, -1, -2, -3, -2, -1,};
                if (this.phase == 1) {
                    if ( step < RAND_Y_OFFSETS_1.length - 1) step++;
                    else {
                        step = 0;
                        this.phase = 2;
                    }
                    this.posY += RAND_Y_OFFSETS_1[step];
                } else if ( this.phase == 2) {
                    // Phase 2 lasts a single update.
                    this.phase = 3;
                } else if ( this.phase == 3) {
                    // 计算回收粒子方向
                    int angle = GameDataLoader.cosineTable[angleIndex] * speed >> 6;
                    velX = angle;
                    angle = GameDataLoader.cosineTable[(angleIndex + 10) % 40] * speed >> 6;
                    velY = angle;
                    this.posX += velX;
                    this.posY += velY;
                    // Only types 2, 3 and 13 steer toward the player and can be collected here;
                    // others keep flying on their heading.
                    switch (animIndex) {
                        case 2:
                            case 3:
                            case 13:
                                // 更新方向指示
                                angleIndex = DrawUtil.directionIndex(SpriteObject.game.player.posX - this.posX, ( SpriteObject.game.player.posY - 20 ) - this.posY);
                                // 碰到玩家时收集
                                if ( SpriteObject.intersects(getBounds(), SpriteObject.game.player.getAnchor( true) )) {
                                    switch (animIndex) {
                                        case 2:
                                            SpriteObject.game.player.properties[20].value+=1;
                                            Effect.spawnEffect( target.posX, target.posY,
                                            1, 11, 10, 0, 0, 0);
                                            // Type 2 also sets GameCanvas.isPaid when
                                            // properties[7] is below 10 and changeProperty(5,
                                            // properties[19]) returns at least 1000 times
                                            // properties[7]; properties[7] of 3 needs 3000, and
                                            // changeProperty runs only when the first test passes.
                                            if (SpriteObject.game.player.properties[7].value<10&&
                                                 SpriteObject.game.player.changeProperty(5,SpriteObject.game.player.properties[19].value)>=500 * SpriteObject.game.player.properties[7].value * 2) {
                                                GameCanvas.isPaid=true;
                                            }
                                            break;
                                        case 3:
                                            SpriteObject.game.player.changeProperty(1, 1);
                                            break;
                                        case 13:
                                            SpriteObject.game.player.changeProperty(0,10);
                                            break;
                                    }
                                    active = false;
                                }
                                break;
                        }
                }
                break;
            case 2:
                if (this.phase == 3) {
                    // Steers at speed 12 toward screen point (265, 24) converted to world space,
                    // recomputing the heading every update.
                    int tx = 265 +SpriteObject.game.cameraX2, ty = 4 +SpriteObject.game.cameraY2+20;
                    int angle = DrawUtil.directionIndex(tx - this.posX, ty - this.posY);
                    velX = 12 * GameDataLoader.cosineTable[angle] >> 6;
                    velY = 12 * GameDataLoader.cosineTable[(angle + 10) % 40] >> 6;

                    this.posX += velX;
                    this.posY += velY;
                    if ( SpriteObject.intersects(getHitRect(), getTargetRect())) {
                        active = false;
                    }
                }
                break;
        }
    }

    public final void render(Graphics g) {
        super.render(g);
    }

    /**
     * Branches on subtype (the type given to init), not on motion: subtype 1 jumps to homing phase
     * 3 and any other value deactivates the particle.
     */
    public final void activate() {
        switch (subtype) {
            case 1:
                this.phase = 3;
                break;
            default:
                active = false;
        }
    }
}

/*
 * Provides static drawing and math helpers for a 320x240 MIDP canvas, along with shared lookup
 * tables. The helpers draw clipped, mirrored or rotated image regions, digit strips, tiled frames,
 * arrows, drifting particles and screen fades, and they also pick random numbers and direction
 * steps. All state is static, and the constructor stores the GameCanvas instance in session, which
 * renderParticles and updateFadeLevel read, so an instance must exist before those run. Counters
 * such as frameTick, animIndex and cycleIndex persist between calls, so each call advances an
 * animation by one step. Several helpers leave a narrow clip set, and resetClip restores the full
 * screen.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {

  /**
   * The array reference is final but its four elements can still be reassigned by any caller.
   */
  public static final String[] menuTitles = {
    "\u7cfb\u7edf", "\u4efb\u52a1", "\u6b66\u5668", "\u72b6\u6001"
  };

  /**
   * Eight byte rows of differing lengths, and the last two rows are identical. Values above 127
   * are written through (byte) casts, so they read back negative; for example (byte)216 is -40.
   */
  public static final byte[][] rewardTables = {
    {(byte)216,(byte)0, (byte)2,(byte)227,
     (byte)227,(byte)2, (byte)29,(byte)29,
     (byte)2,(byte)227,(byte)29,(byte)2,
     (byte)29,(byte)227, (byte)2,(byte)40,(byte)0,(byte)2,(byte)0,(byte)216,(byte)2,
     (byte)0,(byte)40,(byte)2,
     (byte)243,(byte)242,(byte)13,(byte)13,(byte)14,(byte)13,(byte)243,(byte)14,(byte)13,(byte)13,
     (byte)242,(byte)13
    },
    {(byte)216,(byte)246,(byte)2,
     (byte)40,(byte)246,(byte)2, (byte)216,(byte)45,(byte)2,(byte)40,(byte)45,(byte)2,(byte)0,(byte)216,
     (byte)2,(byte)241,(byte)246,
     (byte)2,(byte)15,(byte)246,(byte)2,(byte)20,(byte)15,(byte)2,(byte)236,(byte)15,(byte)2,
     (byte)0,(byte)30,(byte)2
    },
    {(byte)0,(byte)237,(byte)2,
     (byte)239,(byte)224,(byte)2,(byte)17,(byte)224,
     (byte)2,(byte)226,(byte)237,(byte)2,(byte)30,(byte)237,
     (byte)2,(byte)224,(byte)253, (byte)2,(byte)32,(byte)253,(byte)2,
     (byte)239,(byte)9,(byte)2,(byte)17,(byte)9,
     (byte)2,(byte)0,(byte)24,(byte)2
    },
    {(byte)0,(byte)225,(byte)2,
     (byte)246,(byte)238,(byte)2,(byte)10,(byte)238,
     (byte)2,(byte)226,(byte)238,(byte)2,(byte)30,(byte)238,
     (byte)2,(byte)233,(byte)0,(byte)2,(byte)23,(byte)0,(byte)2,
     (byte)226,(byte)18,(byte)2,(byte)30,(byte)18,
     (byte)2,(byte)246,(byte)18,(byte)2,(byte)10,(byte)18,
     (byte)2,(byte)0,(byte)31,(byte)2
    },
    {(byte)0,(byte)220,(byte)2,
     (byte)249,(byte)235,(byte)2,(byte)245,(byte)243,
     (byte)2,(byte)226,(byte)250,(byte)2,(byte)211,(byte)0,(byte)2,
     (byte)226,(byte)6,(byte)2,(byte)245,(byte)13,(byte)2,
     (byte)249,(byte)21,(byte)2,(byte)0,(byte)36,(byte)2,
     (byte)7,(byte)21,(byte)2,(byte)11,(byte)13,(byte)2,
     (byte)30,(byte)6,(byte)2,(byte)45,(byte)0,(byte)2,
     (byte)30,(byte)250,(byte)2,(byte)11,(byte)243,(byte)2,
     (byte)7,(byte)235,(byte)2
    },
    {(byte)247,(byte)219,(byte)2,
     (byte)247,(byte)232,(byte)2,(byte)224,(byte)232,(byte)2,
     (byte)224,(byte)244,(byte)2,(byte)247,(byte)12,(byte)2,
     (byte)247,(byte)29,(byte)2,(byte)247,(byte)49,(byte)2,
     (byte)9,(byte)49,(byte)2, (byte)9,(byte)29,(byte)2,
     (byte)9,(byte)12,(byte)2, (byte)32,(byte)244,(byte)2,
     (byte)32,(byte)232,(byte)2, (byte)9,(byte)232,(byte)2,
     (byte)9,(byte)219,(byte)2
    },
    {(byte)0,(byte)223,(byte)2,
     (byte)232,(byte)232,(byte)2, (byte)232,(byte)247,(byte)2,
     (byte)232,(byte)9,(byte)2, (byte)232,(byte)232,(byte)2,
     (byte)247,(byte)24,(byte)2, (byte)0,(byte)33,(byte)2,
     (byte)9,(byte)24,(byte)2, (byte)24,(byte)24,(byte)2,
     (byte)24,(byte)9,(byte)2, (byte)24,(byte)247,(byte)2,
     (byte)24,(byte)232,(byte)2, (byte)9,(byte)232,(byte)2,
     (byte)247,(byte)232,(byte)2, (byte)223,(byte)0,(byte)2,
     (byte)33,(byte)0,(byte)2
    },
    {(byte)0,(byte)223,(byte)2,
     (byte)232,(byte)232,(byte)2, (byte)232,(byte)247,(byte)2,
     (byte)232,(byte)9,(byte)2, (byte)232,(byte)232,(byte)2,
     (byte)247,(byte)24,(byte)2, (byte)0,(byte)33,(byte)2,
     (byte)9,(byte)24,(byte)2, (byte)24,(byte)24,(byte)2,
     (byte)24,(byte)9,(byte)2, (byte)24,(byte)247,(byte)2,
     (byte)24,(byte)232,(byte)2, (byte)9,(byte)232,(byte)2,
     (byte)247,(byte)232,(byte)2, (byte)223,(byte)0,(byte)2,
     (byte)33,(byte)0,(byte)2
    }
  };

  /**
   * Holds 27 rows of seven shorts. Some rows carry -1 in the fourth and sixth positions where most
   * rows hold small positive values.
   */
  public static final short[][] statTable = {
    {22,0,1,8,3,2,3},{22,0,2,20,4,3,3},
    {26,0,3,8,5,2,3},{26,0,4,5,6,3,5},
    {28,0,7,5,7,2,5},{24,0,5,5,8,3,5},
    {28,0,5,1,9,2,5},{22,0,1,8,10,5,3},
    {22,0,1,8,11,2,3},{22,0,1,8,12,2,3},
    {25,0,6,8,13,2,6},{22,0,1,8,14,2,6},
    {22,0,7,8,15,2,5},{30,0,7,8,16,2,5},
    {22,0,3,8,17,2,3},{22,0,3,8,18,2,3},
    {22,0,3,8,19,2,3},{22,0,8,8,20,2,3},
    {22,0,8,8,21,2,5},{50,0,5,-1,22,-1,10},
    {26,0,6,8,23,2,3},{22,0,5,8,24,2,3},
    {50,0,9,-1,25,-1,10},{36,0,2,-1,26,-1,10},
    {40,0,10,-1,27,-1,10},{35,0,8,-1,38,-1,10},
    {55,0,5,-1,39,-1,10}
  };

  /**
   * Holds eleven entries of four shorts each, except the last, which is null, so reading its
   * elements would throw a NullPointerException.
   */
  public static final short[][] hitBoxes = {
    {10,-40,40,31},{-130,-43,260,60},{15,-36,80,30},
    {-30,-20,60,150},{-50,-20,130,160},{10,-50,20,31},
    {-2,-32,50,32},{0,-30,48,31},{-10,-30,50,30},
    {10,-40,90,31},null
  };

  /**
   * Five rows of six values, and every value is 0, 1 or 2.
   */
  public static byte[][] patterns = {
    {0,2,0,1,2,1},{0,1,0,2,0,1},
    {2,0,1,1,2,0},{1,2,0,2,1,0},
    {1,0,2,0,1,2}
  };

  /**
   * Each row follows the four-value order drawSprite reads as source x, y, width, height. The
   * first ten rows step x by 26 along y 0 with height 29, and the next ten repeat those x values
   * at y 29 with height 26.
   */
  public static short[][] poseOffsets = {
    {0,0,26,29},{26,0,26,29},{52,0,26,29},
    {78,0,26,29},{104,0,26,29},{130,0,26,29},
    {156,0,26,29},{182,0,26,29},{208,0,26,29},
    {234,0,26,29},{0,29,26,26},{26,29,26,26},
    {52,29,26,26},{78,29,26,26},{104,29,26,26},
    {130,29,26,26},{156,29,26,26},{182,29,26,26},
    {208,29,26,26},{234,29,26,26}
  };

  /**
   * Rows alternate between second values 1 to 10 paired with -29 and second values 11 to 20 paired
   * with -26.
   */
  public static short[][] slotRects = {
    {28,1,-13,-29},{28,11,-13,-26},{28,2,-13,-29},{28,12,-13,-26},
    {28,3,-13,-29},{28,13,-13,-26},{28,4,-13,-29},{28,14,-13,-26},
    {28,5,-13,-29},{28,15,-13,-26},{28,6,-13,-29},{28,16,-13,-26},
    {28,7,-13,-29},{28,17,-13,-26},{28,8,-13,-29},{28,18,-13,-26},
    {28,9,-13,-29},{28,19,-13,-26},{28,10,-13,-29},{28,20,-13,-26}
  };

  /**
   * Row 0 is empty, and row k for k from 1 to 10 holds 2k-2 twice, then 2k-1 twice; for example
   * row 3 is {4,4,5,5}.
   */
  public static int[][] indexTable = {
    {},{0,0,1,1},{2,2,3,3},{4,4,5,5},
    {6,6,7,7},{8,8,9,9},{10,10,11,11},
    {12,12,13,13},{14,14,15,15},{16,16,17,17},
    {18,18,19,19}
  };

  /**
   * Thirty entries falling from 0x200 (512) at index 0 to 0x1B (27) at index 29.
   */
  public static final short[] sinTable = {
    0x200,0x1FF,0x1FD,0x1FA,0x1F5,0x1EF,0x1E7,
    0x1DE,0x1D4,0x1C8,0x1BB,0x1AD,0x19E,0x18E,
    0x17C,0x16A,0x157,0x142,0x12D,0x117,0x100,
    0xE8,0xD0,0xB7,0x9E,0x85,0x6A,0x50,
    0x36,0x1B
  };

  /**
   * Mirrors sinTable: cosTable[i] equals sinTable[30 - i] for i from 1 to 29. For example,
   * cosTable[10] and sinTable[20] are both 0x100.
   */
  public static final short[] cosTable = {
    0x0,0x1B,0x36,0x50,0x6A,0x85,0x9E,
    0xB7,0xD0,0xE8,0x100,0x117,0x12D,0x142,
    0x157,0x16A,0x17C,0x18E,0x19E,0x1AD,0x1BB,
    0x1C8,0x1D4,0x1DE,0x1E7,0x1EF,0x1F5,0x1FA,
    0x1FD,0x1FF
  };

  /**
   * Packed 0xRRGGBB colours: black, pure red and white.
   */
  public static final int[] colorPalette = {0, 0xFF0000, 0xFFFFFF};

  /**
   * Each row interleaves zeros with a step value: 1 to 18 in row 0, -2, -4, -6 in row 1, and 1 to
   * 6 in row 2.
   */
  public static final byte[][] offsetTables = {
    {(byte)0,(byte)1,(byte)0,(byte)2,(byte)0,(byte)3,
     (byte)0,(byte)4,(byte)0,(byte)5,(byte)0,(byte)6,
     (byte)0,(byte)7,(byte)0,(byte)8,(byte)0,(byte)9,
     (byte)0,(byte)10,(byte)0,(byte)11,(byte)0,(byte)12,
     (byte)0,(byte)13,(byte)0,(byte)14,(byte)0,(byte)15,
     (byte)0,(byte)16,(byte)0,(byte)17,(byte)0,(byte)18},
    {(byte)0,(byte)-2,(byte)0,(byte)-4,(byte)0,(byte)-6},
    {(byte)0,(byte)1,(byte)0,(byte)2,(byte)0,
     (byte)3,(byte)0,(byte)4,(byte)0,(byte)5,
     (byte)0,(byte)6}
  };

  /**
   * Six rows, again interleaving zeros with step values; row 4 rises to 16 and falls back to 4.
   */
  public static final byte[][] stepTables = {
    {(byte)0,(byte)2,(byte)0,(byte)4,(byte)0,(byte)6,(byte)0,(byte)8,
     (byte)0,(byte)2,(byte)0,(byte)4,(byte)0,(byte)6,(byte)0,(byte)8,
     (byte)0,(byte)2,(byte)0,(byte)4,(byte)0,(byte)6,(byte)0,(byte)8,
     (byte)0,(byte)2,(byte)0,(byte)4,(byte)0,(byte)6,(byte)0,(byte)8},
    {(byte)0,(byte)2,(byte)0,(byte)4,(byte)0,(byte)6},
    {(byte)0,(byte)1,(byte)0,(byte)4,(byte)0,(byte)7},
    {(byte)0,(byte)2,(byte)0,(byte)4,(byte)0,
     (byte)6,(byte)0,(byte)8,(byte)0,(byte)10,(byte)0,(byte)12},
    {(byte)0,(byte)4,(byte)0,(byte)8,(byte)0,(byte)12,(byte)0,(byte)16,
     (byte)0,(byte)12,(byte)0,(byte)8,(byte)0,(byte)4},
    {(byte)0,(byte)2,(byte)0,(byte)4}
  };

  /**
   * Sixty bytes, all (byte)255, which reads as -1.
   */
  public static byte[] blankBuffer = {
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255
  };

  /**
   * Sixty bytes of -1 except index 20, which holds 5, and index 25, which holds 3.
   */
  public static final byte[] sentinelBytes = {
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)5,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)3,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255
  };

  /**
   * Thirty-seven bytes, zero on creation.
   */
  public static final byte[] scratchBuffer = new byte[37];

  /**
   * Seventeen bytes, all -1.
   */
  public static final byte[] markers = {
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255,(byte)255,
    (byte)255,(byte)255,(byte)255,(byte)255,(byte)255
  };
  public static byte[] dropTypes = {(byte)2,(byte)3,(byte)13};

  /**
   * Shared by randomBelow, randomRange and randomInclusive; it is created without an explicit
   * seed.
   */
  public static Random random = new Random();
  /**
   * Null until a DrawUtil is constructed, and read by renderParticles and updateFadeLevel.
   */
  public static GameCanvas session;
  /**
   * Holds 35 particles as coordinate pairs, with x at index 2i and y at index 2i+1; all start at
   * zero.
   */
  public static short[] particlePos = new short[70];
  /**
   * Lets updateParticles move particles on every second call only.
   */
  public static int frameTick;
  /**
   * Only element 0 is used here, by renderParticles, as its position in animFrames[0].
   */
  public static int[] animIndex = new int[3];
  /**
   * One read position per cycle id for nextCycleValue.
   */
  public static int[] cycleIndex = new int[20];
  /**
   * Thirteen sequences that repeat values to hold each one for two or three steps. Rows 5 and 6
   * include -2 and -1 written as (byte)254 and (byte)255.
   */
  public static byte[][] cycleSeqs = {
    {(byte)0,(byte)0,(byte)1,(byte)1,(byte)2,
     (byte)2,(byte)3,(byte)3,(byte)4,(byte)4,(byte)5,(byte)5},
    {(byte)0,(byte)0,(byte)1,(byte)1,(byte)2,(byte)2,(byte)3,(byte)3},
    {(byte)0,(byte)0,(byte)1,(byte)1,(byte)2,
     (byte)2,(byte)3,(byte)3,(byte)4,(byte)4},
    {(byte)0,(byte)0,(byte)0,(byte)1,(byte)1,
     (byte)1,(byte)2,(byte)2,(byte)2,(byte)3,(byte)3,(byte)3,(byte)4,(byte)4,(byte)4},
    {(byte)0,(byte)0,(byte)1,(byte)1,(byte)2,
     (byte)2,(byte)3,(byte)3,(byte)4,(byte)4,(byte)5,(byte)5,(byte)6,(byte)6},
    {(byte)254,(byte)254,(byte)255,(byte)255,(byte)0,(byte)0,(byte)1,(byte)1,
     (byte)2,(byte)2,(byte)1,(byte)1,(byte)0,(byte)0,(byte)255,(byte)255},
    {(byte)254,(byte)255,(byte)0,(byte)1,(byte)2,(byte)1,(byte)0,(byte)255,(byte)254},
    {(byte)0,(byte)1,(byte)2,(byte)1},
    {(byte)0,(byte)0,(byte)1,(byte)1,(byte)2,(byte)2,(byte)3,(byte)3},
    {(byte)0,(byte)0,(byte)0,(byte)1,(byte)1,
     (byte)1,(byte)2,(byte)2,(byte)2,(byte)3,(byte)3,(byte)3},
    {(byte)0,(byte)0,(byte)1,(byte)1,(byte)2,(byte)2,(byte)3,(byte)3},
    {(byte)0,(byte)0,(byte)1,(byte)1,(byte)2,
     (byte)2,(byte)3,(byte)3,(byte)4,(byte)4,(byte)5,(byte)5},
    {(byte)0,(byte)0,(byte)0,(byte)1,(byte)1,(byte)1}
  };
  /**
   * Tile indices passed to drawTiled; renderParticles cycles through row 0.
   */
  public static byte[][] animFrames = {
    {(byte)0,(byte)0,(byte)1,(byte)1},
    {(byte)0,(byte)0,(byte)1,(byte)1,(byte)0,(byte)0,(byte)2,(byte)2},
    {(byte)0},
    {(byte)1},
    {(byte)2}
  };

  /**
   * Built on the first drawFadeBands call that needs it and reused afterwards.
   */
  public static Image fadeImage = null;
  /**
   * Counts down by one per drawFadeBands call and is reset to fadeBand once it reaches zero.
   */
  public static int fadeSpan = 20;
  public static int fadeBand = 20;
  /**
   * Only drawFadeBands clears this flag here; nothing in this class sets it to true.
   */
  public static boolean fading = false;

  // Maps a direction vector to one of 40 angle steps by matching the squared table values.
  public static final int directionIndex(int dx, int dy) {
    // The zero vector returns 0, the same step as a vector pointing along +x.
    if (dx == 0 && dy == 0) {
      return 0;
    }
    // With screen y pointing down, straight up (dy < 0) gives step 10, left gives 20 and down
    // gives 30, so the 40 steps run in quarters of ten.
    if (dx == 0) {
      return dy < 0 ? 10 : 30;
    }
    if (dy == 0) {
      return dx < 0 ? 20 : 0;
    }
    int absDx = Math.abs(dx);
    int absDy = Math.abs(dy);
    // Exact diagonals land on the midpoint of each quarter: 5, 15, 25 or 35.
    if (absDx == absDy) {
      if (dx > 0) {
        return dy > 0 ? 35 : 5;
      }
      return dy > 0 ? 25 : 15;
    }
    // Picks the five-step octant that brackets the answer. For example, dx=3, dy=-1 points
    // up-right with |dx| > |dy|, so the search covers steps 0 to 5.
    int startIdx, endIdx;
    if (dx > 0) {
      if (dy > 0) {
        if (absDx > absDy) {
          startIdx = 35;
          endIdx = 40;
        } else {
          startIdx = 30;
          endIdx = 35;
        }
      } else if (absDx > absDy) {
        startIdx = 0;
        endIdx = 5;
      } else {
        startIdx = 5;
        endIdx = 10;
      }
    } else if (dy > 0) {
      if (absDx > absDy) {
        startIdx = 20;
        endIdx = 25;
      } else {
        startIdx = 25;
        endIdx = 30;
      }
    } else if (absDx > absDy) {
      startIdx = 15;
      endIdx = 20;
    } else {
      startIdx = 10;
      endIdx = 15;
    }

    // targetVal is dx²/(dx²+dy²) scaled by 4096. For dx=3, dy=-1 it is 9*4096/10 = 3686. cosineTable
    // entries must be on the scale where their square is comparable with this value.
    int targetSq = (dx * dx) << 12;
    long targetVal = targetSq / (dx * dx + dy * dy);

    // The loop walks forward, squaring each table entry. It stops when the target equals the
    // current square or lies between the previous and current squares, which is when the two
    // differences have the same sign and their product is positive.
    long prevVal = GameDataLoader.cosineTable[startIdx] * GameDataLoader.cosineTable[startIdx];
    int idx = startIdx + 1;
    boolean incrementing = true;
    long curVal;
    do {
      // In the 35 to 40 octant the index reaches 40, wraps to 0 and clears incrementing, so the
      // loop ends after checking that entry.
      if (idx >= 40) {
        idx -= 40;
        incrementing = false;
      }
      curVal = GameDataLoader.cosineTable[idx] * GameDataLoader.cosineTable[idx];
      if (targetVal == curVal || (curVal - targetVal) * (targetVal - prevVal) > 0L) {
        break;
      }
      idx++;
      prevVal = curVal;
    } while (idx <= endIdx && incrementing);
    // Of the two bracketing entries, keeps whichever square lies nearer the target.
    if (Math.abs(curVal - targetVal) > Math.abs(prevVal - targetVal)) {
      idx--;
    }
    // If the wrap left idx at 0 and the step back made it -1, this turns it into 39.
    if (idx < 0) {
      idx += 40;
    }
    return idx;
  }

  public static final int randomBelow(int bound) {
    // The unsigned shift clears the sign bit, so a positive bound yields 0 to bound-1; a bound of
    // zero throws ArithmeticException.
    return (random.nextInt() >>> 1) % bound;
  }

  public static final int randomRange(int low, int high) {
    // Masking the sign bit gives low up to high-1; for example (5, 8) yields 5, 6 or 7. Equal
    // bounds divide by zero.
    return (random.nextInt() & 0x7FFFFFFF) % (high - low) + low;
  }

  public static final void drawSprite(Graphics g, short[] srcRect, int dx, int dy, int flipCode, Image img) {
    // Unpacks srcRect as source x, y, width and height.
    drawTransformed(g, srcRect[0], srcRect[1], srcRect[2], srcRect[3], dx, dy, flipCode, img);
  }

  public static final void drawSpriteClipped(Graphics g, short[] srcRect, int dx, int dy, int flipCode, Image img, short[] clipRect) {
    drawRegionClipped(g, srcRect[0], srcRect[1], srcRect[2], srcRect[3], dx, dy, flipCode, img, clipRect);
  }

  public static final void drawRegionClipped(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy, int flipCode, Image img, short[] clipRect) {
    // Clipping to the overlap of the destination box and clipRect keeps any pixels outside
    // clipRect from being drawn.
    short[] destRect = {(short)dx, (short)dy, (short)sw, (short)sh};
    short[] iRect = intersectRect(clipRect, destRect);
    g.setClip(iRect[0], iRect[1], iRect[2], iRect[3]);
    // Code 0 draws the whole image offset so that the source point lands at (dx, dy), and the clip
    // shows only the region. Code 1 uses drawRegion transform 2, the MIDP mirror. Any other code
    // draws nothing.
    switch (flipCode) {
      case 0:
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        break;
      case 1:
        g.drawRegion(img, sx, sy, sw, sh, 2, dx, dy, Graphics.TOP | Graphics.LEFT);
        break;
      default:
        break;
    }
  }

  public static final short[] intersectRect(short[] rect1, short[] rect2) {
    int x = Math.max(rect1[0], rect2[0]);
    int y = Math.max(rect1[1], rect2[1]);
    int rightA = rect1[0] + rect1[2];
    int rightB = rect2[0] + rect2[2];
    int bottomA = rect1[1] + rect1[3];
    int bottomB = rect2[1] + rect2[3];
    // For {0,0,100,100} and {80,50,40,40} this gives {80,50,20,40}. Boxes that do not overlap give
    // a width or height of zero or less.
    int w = Math.min(rightA, rightB) - Math.max(rect1[0], rect2[0]);
    int h = Math.min(bottomA, bottomB) - Math.max(rect1[1], rect2[1]);
    int[] result = {x, y, w, h};
    return new short[]{(short)result[0], (short)result[1], (short)result[2], (short)result[3]};
  }

  public static final void drawSpriteMirrored(Graphics g, short[] srcRect, int dx, int dy, int flipCode, Image img) {
    // Swaps codes 0 and 1 and swaps codes 2 and 3 before drawing. A code outside 0 to 3 throws
    // ArrayIndexOutOfBoundsException.
    byte[] flipMap = {(byte)1, (byte)0, (byte)3, (byte)2};
    drawTransformed(g, srcRect[0], srcRect[1], srcRect[2], srcRect[3], dx, dy, flipMap[flipCode], img);
  }

  public static final void drawSpriteRotated(Graphics g, short[] srcRect, int dx, int dy, int angleCode, Image img) {
    // Maps 0 to 2, 1 to 3, 2 to 0 and 3 to 1.
    byte[] rotMap = {(byte)2, (byte)3, (byte)0, (byte)1};
    drawTransformed(g, srcRect[0], srcRect[1], srcRect[2], srcRect[3], dx, dy, rotMap[angleCode], img);
  }

  public static final void drawTransformed(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy, int flipCode, Image img) {
    // The clip stays set to the destination box after the call; resetClip restores the full
    // screen.
    g.setClip(dx, dy, sw, sh);
    // Code 1 uses MIDP transform 2 (mirror), code 2 uses transform 1 (mirror rotated 180) and code
    // 3 uses transform 3 (rotate 180). Code 0 offsets the whole image as in drawRegionClipped.
    switch (flipCode) {
      case 0:
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        break;
      case 1:
        g.drawRegion(img, sx, sy, sw, sh, 2, dx, dy, Graphics.TOP | Graphics.LEFT);
        break;
      case 2:
        g.drawRegion(img, sx, sy, sw, sh, 1, dx, dy, Graphics.TOP | Graphics.LEFT);
        break;
      case 3:
        g.drawRegion(img, sx, sy, sw, sh, 3, dx, dy, Graphics.TOP | Graphics.LEFT);
        break;
      default:
        break;
    }
  }

  public static final void drawTiled(Graphics g, int dx, int dy, int tileW, int tileH, int tileIndex, Image img) {
    int debug = 0;
    try {
      // Tiles are numbered row by row. For example, a 36-pixel-wide image with tileW 9 has 4
      // columns, so tileIndex 6 gives offX 18 and offY one tileH. An image narrower than one tile
      // is treated as 2 columns.
      int cols = img.getWidth() / tileW;
      if (cols == 0) {
        cols = 2;
      }
      debug = 1;
      g.setClip(dx, dy, tileW, tileH);
      debug = 2;
      int offX = (tileIndex % cols) * tileW;
      int offY = (tileIndex / cols) * tileH;
      g.drawImage(img, dx - offX, dy - offY, Graphics.TOP | Graphics.LEFT);
      debug = 3;
    } catch (Exception ex) {
      // Any exception is caught and printed together with debug, the last step reached, so a
      // drawing failure never reaches the caller.
      System.out.println("    373  error  = " + ex + "     debug  = " + debug);
    }
  }

  public static final void resetClip(Graphics g) {
    g.setClip(0, 0, 320, 240);
  }

  public static final void updateParticles(int mode) {
    // The counter goes 1, then 2, which resets it to 0, so positions change only on every second
    // call.
    if (++frameTick > 1) {
      frameTick = 0;
      int count = particlePos.length >> 1;
      for (int i = count - 1; i >= 0; i--) {
        switch (mode) {
          case 1:
            // The x coordinate is read at index 2i and the y coordinate at index 2i+1. A negative y
            // marks a particle for respawn with new random coordinates.
            particlePos[ i << 1 | 1] -= 2;
            // Both tests read y after its decrement, so x is re-randomised first and only then is
            // y replaced. Swapping these two lines would test the new y instead.
            particlePos[i << 1] = particlePos[i << 1 | 1] >= 0
                ? particlePos[i << 1] : (short)randomInclusive(0, 320);
            particlePos[i << 1 | 1] = particlePos[i << 1 | 1] >= 0
                ? particlePos[i << 1 | 1] : (short)randomInclusive(240, 100);
            break;
          case 2:
            // Mode 2 moves each particle diagonally by 2 on both axes and respawns it with x in
            // 320 to 360. Any other mode leaves positions unchanged but still advances frameTick.
            particlePos[i << 1] -= 2;
            particlePos[i << 1 | 1] -= 2;
            particlePos[i << 1] = particlePos[i << 1 | 1] >= 0
                ? particlePos[i << 1] : (short)randomInclusive(320, 360);
            particlePos[i << 1 | 1] = particlePos[i << 1 | 1] >= 0
                ? particlePos[i << 1 | 1] : (short)randomInclusive(240, 100);
            break;
        }
      }
    }
  }

  public static final int randomInclusive(int low, int high) {
    // Both ends are included; for example (0, 320) can return any of 321 values.
    return Math.abs(random.nextInt()) % (high - low + 1) + low;
  }

  public static final void renderParticles(Graphics g, int mode) {
    // Particles move at most once per call, while the frame index advances once per particle, so
    // neighbouring particles show different frames.
    updateParticles(mode);
    resetClip(g);
    for (int i = (particlePos.length >> 1) - 1; i >= 0; i--) {
      if (animIndex[0] >= animFrames[0].length - 1) {
        animIndex[0] = 0;
      } else {
        animIndex[0]++;
      }
      resetClip(g);
      // Each particle is drawn as a 9x9 tile from session.spriteImages[35], shifted 84 left and 10
      // up from its stored position, so session must already be set.
      drawTiled(g, particlePos[i << 1] - 84, particlePos[i << 1 | 1] - 10, 9, 9, animFrames[0][animIndex[0]], session.spriteImages[35]);
    }
  }

  public static final int getImageWidth(Image img) {
    return img.getWidth();
  }

  public static final int getImageHeight(Image img) {
    return img.getHeight();
  }

  public static final void clearCycles() {
    // Restarts every cycle. Because nextCycleValue advances before it reads, the first value
    // returned afterwards is element 1 of a sequence, not element 0.
    for (int i = 0; i < cycleIndex.length; i++) {
      cycleIndex[i] = 0;
    }
  }

  public static final int nextCycleValue(int cycleId, int seqIndex) {
    // For sequence 7, {0,1,2,1}, calls from a cleared counter return 1, 2, 1, then wrap to index 0
    // and return 0. The counter and sequence are chosen separately, and the reset test uses the
    // length of the sequence being read.
    if (cycleIndex[cycleId] >= cycleSeqs[seqIndex].length - 1) {
      cycleIndex[cycleId] = 0;
    } else {
      cycleIndex[cycleId]++;
    }
    return cycleSeqs[seqIndex][cycleIndex[cycleId]];
  }

  // Draws gradient bands closing in from all four screen edges, one step per call.
  public static final void drawFadeBands(Graphics g) {
    if (fading) {
      if (fadeSpan > 0) {
        if (fadeImage == null) {
          // The 6400 entries cover 20 columns by 320 rows. Row 0 fades alpha from 255 at x=0
          // towards 0 across the band at a fixed red of 197, and every later row copies row 0.
          int[] tmpBuf = new int[6400];
          for (int y = 0; y < 320; y++) {
            if (y == 0) {
              for (int x = 0; x < fadeBand; x++) {
                int a = (255 - 255 * x / fadeBand) & 0xFF;
                int r = (197 - 0 * x / fadeBand) & 0xFF;
                int gr = (0 - 0 * x / fadeBand) & 0xFF;
                int bl = (0 - 0 * x / fadeBand) & 0xFF;
                tmpBuf[x + y * 20] = a << 24 | r << 16 | gr << 8 | bl;
              }
            } else {
              System.arraycopy(tmpBuf, 0, tmpBuf, y * fadeBand, 20);
            }
          }
          fadeImage = Image.createRGBImage(tmpBuf, fadeBand, 320, true);
        }
        g.setClip(0, 0, 320, 240);
        // The four calls use transforms 0, 2 (mirror), 5 (rotate 90) and 7 (mirror rotated 90) to
        // place bands at the left, right, top and bottom; anchor 0 acts as TOP|LEFT. As fadeSpan
        // drops from 20 to 1, the left band moves from x=0 to x=-19 and the right band from x=300
        // to x=319.
        g.drawRegion(fadeImage, 0, 0, fadeBand, 240, 0, fadeSpan - fadeBand, 0, 0);
        g.drawRegion(fadeImage, 0, 0, fadeBand, 240, 2, 320 - fadeSpan, 0, 0);
        g.drawRegion(fadeImage, 0, 0, fadeBand, 320, 5, 0, fadeSpan - fadeBand, 0);
        g.drawRegion(fadeImage, 0, 0, fadeBand, 320, 7, 0, 240 - fadeSpan, 0);
        fadeSpan--;
      } else {
        // Ends the fade and restores fadeSpan so the next fade starts from full width; fadeImage
        // is kept for reuse.
        fading = false;
        fadeSpan = fadeBand;
      }
    }
  }

  /**
   * Alpha level, kept between 0 and 255 by updateFadeLevel, for a full-screen black overlay.
   */
  public static int fadeLevel;

  public static final void updateFadeLevel(Graphics g, boolean increase, int speed) {
    if (increase) {
      // With speed 20, a level of 220 becomes 240, and on the next call 240 is above 230, so it
      // jumps to 255.
      if (fadeLevel <= 230) {
        fadeLevel += speed;
      } else {
        fadeLevel = 255;
      }
    } else if (fadeLevel >= speed) {
      fadeLevel -= speed;
    } else {
      // Reaching zero also clears session.bufferBytes[0] and [3].
      fadeLevel = 0;
      session.bufferBytes[0] = 0;
      session.bufferBytes[3] = 0;
    }
    resetClip(g);
    // Builds and draws a new 76,800-pixel array on every call, whatever the level.
    int[] pixels = tintPixels(320, 240, fadeLevel);
    g.drawRGB(pixels, 0, 320, 0, 0, 320, 240, true);
  }

  public static final int[] tintPixels(int w, int h, int alpha) {
    int[] pixels = new int[w * h];
    for (int i = 0; i < pixels.length; i++) {
      // The fresh array holds zeros, so each pixel is black with the given alpha; for example,
      // alpha 128 gives 0x80000000.
      pixels[i] = alpha << 24 | pixels[i] & 0xFFFFFF;
    }
    return pixels;
  }

  public static final void drawArrow(Graphics g, int cx, int cy, int dir, int color) {
    resetClip(g);
    g.setColor(color);
    // Draws four lines of lengths 1, 3, 5 and 7 to form a triangle with its tip at (cx, cy). Dir 0
    // widens downward, 1 upward, 2 rightward and 3 leftward; any other value draws nothing.
    switch (dir) {
      case 0:
        for (int i = 0; i < 4; i++) {
          g.drawLine(cx - i, cy + i, cx + i, cy + i);
        }
        break;
      case 1:
        for (int i = 0; i < 4; i++) {
          g.drawLine(cx - i, cy - i, cx + i, cy - i);
        }
        break;
      case 2:
        g.setColor(color);
        for (int i = 0; i < 4; i++) {
          g.drawLine(cx + i, cy - i, cx + i, cy + i);
        }
        break;
      case 3:
        g.setColor(color);
        for (int i = 0; i < 4; i++) {
          g.drawLine(cx - i, cy - i, cx - i, cy + i);
        }
        break;
    }
  }

  public static final void drawNumber(Graphics g, Image img, int dx, int dy, int digitW, int digitH, int value, int align) {
    String str = value + "";
    int len = str.length();
    int x = dx;
    // For 123 with digitW 8, align 2 starts at dx+18 and draws 3, 2, 1 at dx+18, dx+9 and dx.
    // Align 1 starts at dx+4. Align 0 and 3 put the last digit at dx, so the number extends
    // leftward.
    if (align == 1) {
      x += (digitW + 1) * len / 2 - 1 - digitW;
    } else if (align == 2) {
      x += (digitW + 1) * (len - 1);
    } else if (align == 3) {
      x = dx;
    }
    // Draws from the last digit leftward with a 1-pixel gap, taking digit d from x = d*digitW in
    // the strip. The do-while draws a single 0 for the value zero.
    do {
      g.setClip(x, dy, digitW, digitH);
      g.drawImage(img, x - (value % 10) * digitW, dy, Graphics.TOP | Graphics.LEFT);
      value /= 10;
      x -= digitW + 1;
    } while (value != 0);
    g.setClip(0, 0, 320, 240);
  }

  public DrawUtil() {
    // Replaces any earlier value of the static session field with the current GameCanvas instance.
    session = GameCanvas.getInstance();
  }
}

/*
 * Loads and frees the game's images, tables and music, and keeps its save records. Binary table
 * files are read whole into dataBuffer and decoded through the readPos cursor, seekSection and the
 * read* helpers into public static arrays. Images come from length-prefixed PNG files whose header
 * is rebuilt before decoding, and some have palette entries recoloured on the way. startLoading
 * stores an action in the static pendingAction and runs this object on a new thread, whose run
 * method unloads and loads a stage's images and tables into the shared GameCanvas. Stage loads
 * index stageBacks, byteGridA, enemySheets and trackTable, so loadOtherData and loadCgData must
 * already have filled them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance is expected: the constructor stores itself in the static instance field, which
 * startLoading hands to each new thread, while nearly every table and image slot it fills is
 * static and shared.
 */
public final class GameDataLoader implements Runnable {
   /**
    * Per-stage int list read from SpData with readIntArray; it becomes null when the stage's
    * presence flag in that block is zero.
    */
   public static int[] indexTable;
   /**
    * Filled by loadCgData. Rows are used in pairs as source and target palettes for recolorImage:
    * findSlot picks rows 0 to 7 for enemies, paired with the row after, and loadMapRes uses rows 8
    * and 9.
    */
   public static int[][] trackTable;
   public static short[][][][] sequenceTables = (short[][][][])null;
   public static short[][][] guardWaves = (short[][][])null;
   public static short[][][] actionFrames;
   public static short[][][] drawFrames;
   public static short[][][] stageScripts;
   public static short[][][] personScripts;
   public static short[][][] guardScripts;
   public static short[][][] smallLayouts;
   public static short[][][] playerLayouts;
   public static short[][][] largeLayouts;
   public static short[][][] drawLayerD;
   public static short[][][] wideLayouts;
   public static short[][][] drawOtherFrames;
   public static short[][][] drawLayerF;
   public static short[][][] drawLayerG;
   public static short[][] organData;
   public static short[][] clipRects;
   public static short[][] playerClipRects;
   public static short[][] objectData;
   public static short[][] platformParts;
   public static short[][] hazardData;
   public static short[][] goodsData;
   public static short[][] npcData;
   public static short[][] platformData;
   public static Image[] logoImages = new Image[4];
   public static Image[] logoBackImages = new Image[8];
   public static short[][] sceneObjects;
   public static short[][] guardData;
   public static short[][] objectGridG;
   public static short[][] bossData;
   public static short[][] altBossData;
   public static short[][] otherGridC;
   public static short[][] otherGridD;
   public static short[][] slopeData;
   public static short[][] otherGridE;
   public static short[][] otherGridF;
   public static short[][] animSizes;
   public static short[][][] animFrames;
   public static byte[][][] hitFrameData;
   public static short[][][] hitFrameBoxes;
   public static byte[][] byteGridA;
   public static byte[][] byteGridB;
   public static byte[][] byteGridC;
   public static byte[][] frameWidths;
   public static short[][] animOffsets;
   public static byte[][] frameMargins;
   public static byte[][] hitFrameIndex;
   public static short[][] slopeProfiles;
   public static byte[][] enemySheets;
   /**
    * Per-stage rows read by loadOtherData(true): column 0 is the background image id under /res/,
    * and columns from 1 on are layer image ids under back/, with -1 in column 1 meaning no layers.
    */
   public static byte[][] stageBacks;
   public static byte[] cosineTable;
   public static String[] choiceStrings;
   public static String[] menuStrings;
   public static String[] stringTableC;
   public static String[] dialogStrings;
   /**
    * Fixed strings held in code, unlike the other string tables, which loadStringData reads from
    * /res/StringData.
    */
   public static String[] aboutStrings = new String[]{"\u5173\u4e8e\u4fe1\u606f", "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u53d1\u884c", "\u5ba2\u670d000-00000000"};
   public static String[] promptStrings;
   /**
    * Tile image ids that unloadPartial tests through isInIdTable while clearing tile slots;
    * searched linearly, so order does not matter.
    */
   private static final byte[] specialIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 10, 18, 19, 20, 21, 24, 25, 26, 29, 30, 31, 34, 35, 36, 37, 40, 41, 42, 55, 56, 58, 59, 60, 61, 62, 63, 68, 70, 71, 72, 75, 76, 77, 80, 81, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 82, 83, 84};
   /**
    * Tile image ids loaded by loadTileImages, which opens /res/t115.png and /res/t116.png through
    * buildPath and readPngBytes.
    */
   private static final byte[] tileKeys = new byte[]{115, 116};
   /**
    * Act image ids that loadLevelImages loads for every stage other than 0 and 3; unloadPartial
    * keeps exactly these act slots through isSpecialId, so they survive a reload of the current
    * stage.
    */
   private static final byte[] flagIds = new byte[]{0, 1, 4, 23, 29, 25};
   /**
    * Byte positions in /res/StringData where each string section starts, passed to readStringArray
    * as skip counts; loadStringData uses the first five in order.
    */
   private static final short[] sectionOffsets = new short[]{0, 1043, 1226, 1547, 2137, 2734, 2897};
   /**
    * Index-addressed path table. Entries starting with /res/ name whole resources; the rest are
    * folders that callers join with an id and pass to buildPath, e.g. buildPath(resourcePaths[1] +
    * 27) gives /res/act/27, and readPngBytes then opens /res/act/27.png. Entry 0 is the prefix
    * buildPath adds.
    */
   private static final String[] resourcePaths = new String[]{"/res/", "act/", "back/", "data/", "gm/", "menu/", "project/", "role/", "select/", "tell/", "/res/SpData", "/res/DrawActorData", "/res/DrawOtherData", "/res/OtherData", "/res/StringData", "/res/PersonData", "smallgame/", "tip/", "/res/trackInfor", "house/", "/res/CgInfor", "cg/", "treasure/", "armament/", "map/", "worldmap/", "statusBar/", "head/", "music/", "armLevel/", "pet/", "air/", "air/c", "magicBack/", "logo/", "logonew/"};
   /**
    * Read once by run when the loader thread starts: 0 reloads the current stage, 16 loads stage
    * 21, 18 loads world map images, and any other value loads nothing.
    */
   public static int pendingAction = -1;
   /**
    * Canvas whose image slot arrays and map fields the loaders fill and clear; set by the
    * constructor, so no loader may run before one instance exists.
    */
   public static GameCanvas gameState;
   /**
    * The single music player, created by loadMusic; playMusic and stopMusic call it directly, so
    * loadMusic must have run before either.
    */
   public static Player currentMusic;
   public static GameDataLoader instance;
   /**
    * Whole contents of the table file being decoded, consumed from readPos by every read* helper.
    * Each loader sets both, resets readPos to 0 and drops the buffer when done, so two loaders
    * must never run at once on the same instance.
    */
   public byte[] dataBuffer;
   public int readPos;

   /**
    * Has to run before startLoading, because the thread's Runnable is the static instance set here
    * and every loader reaches the canvas through gameState.
    */
   public GameDataLoader() {
      gameState = GameCanvas.getInstance();
      instance = this;
   }

   /**
    * Paths follow buildPath, e.g. logoImages[2] comes from /res/logo/2.png and logoBackImages[5]
    * from /res/logonew/logo5.png; the counts are the array lengths, 4 and 8.
    */
   public static final void loadLogoImages() {
      for(int i = 0; i < logoImages.length; ++i) {
         logoImages[i] = loadImage(buildPath(resourcePaths[34] + i));
      }

      for(int i = 0; i < logoBackImages.length; ++i) {
         logoBackImages[i] = loadImage(buildPath(resourcePaths[35] + "logo" + i));
      }

   }

   /**
    * The action goes into the static pendingAction before the thread starts, so run sees it; the
    * method returns at once while loading continues on the new thread.
    */
   public final void startLoading(int action) {
      pendingAction = action;
      (new Thread(instance)).start();
   }

   /**
    * Image load used by run for action 16. Unlike loadGame it loads status bar images 18 to 21 and
    * act image 27 itself and leaves out the air, extra, status bar sweep and post-load steps; an
    * exception skips the remaining steps and is only printed.
    */
   private void loadStage(int stage) {
      try {
         this.loadMapRes(stage);
         gameState.statusBarImages[18] = loadImage(buildPath(resourcePaths[26] + 18));
         gameState.statusBarImages[19] = loadImage(buildPath(resourcePaths[26] + 19));
         gameState.statusBarImages[20] = loadImage(buildPath(resourcePaths[26] + 20));
         gameState.statusBarImages[21] = loadImage(buildPath(resourcePaths[26] + 21));
         gameState.actImages[27] = loadImage(buildPath(resourcePaths[1] + 27));
         this.loadLevelImages(stage);
         this.loadEnemies(stage);
         this.loadNpcImages();
         this.loadTiles(stage);
         this.loadTileImages(stage);
      } catch (Exception e) {
         System.out.println("ex=  " + e);
      }
   }

   /**
    * Runs when options exist with sfxOn set, or on stage 21 whatever the options; a slot that is
    * already filled is kept, so calling it again reads no file.
    */
   public final void loadTileImages(int stage) {
      if ((gameState.options == null || !gameState.options.sfxOn) && stage != 21) {
         return;
      }

      for(int i = 0; i < tileKeys.length; ++i) {
         if (gameState.tileImages[tileKeys[i]] == null) {
            gameState.tileImages[tileKeys[i]] = loadImage(buildPath("t" + tileKeys[i]));
         }
      }

   }

   /**
    * Chooses how the background is read, then builds the layer arrays from the rest of the stage's
    * stageBacks row; any exception is printed and leaves the fields set so far in place.
    */
   public final void loadMapRes(int stage) {
      try {
         // Stage 23 swaps thirteen fixed colours in the background palette; each int is split into
         // red, green and blue bytes by recolorPng, and fromColors[k] is replaced by toColors[k].
         if (stage == 23) {
            int[] fromColors = new int[]{3154008, 4728920, 62455, 13664376, 9459808, 8927320, 8403016, 5779552, 12087392, 15249528, 7354464, 16306368, 9984056};
            int[] toColors = new int[]{3158048, 4737088, 65535, 11581640, 11055296, 9474208, 7897200, 6316128, 9478288, 12644592, 7895168, 16312568, 6842448};
            gameState.backImage = this.recolorImage(buildPath(String.valueOf(stageBacks[stage][0])), fromColors, toColors, false);
         } else if (gameState.stageInfo.getId() == 11) {
            if (stageBacks[stage][0] == 1) {
               gameState.backImage = this.recolorImage(buildPath(String.valueOf(stageBacks[stage][0])), trackTable[8], trackTable[9], false);
            } else {
               gameState.backImage = loadImage(buildPath(String.valueOf(stageBacks[stage][0])));
            }
         } else {
            gameState.backImage = loadImage(buildPath(String.valueOf(stageBacks[stage][0])));
         }

         // Width in 16-pixel columns, e.g. a 320-pixel image gives 20; the byte cast holds widths
         // up to 2047 pixels.
         gameState.backColumns = (byte)(gameState.backImage.getWidth() / 16);
         // This reads GameCanvas.currentStage, not the stage argument; when it is 23 no layer
         // arrays are built and no scrolling map is set up.
         if (GameCanvas.currentStage == 23) {
            return;
         }

         switch(stageBacks[stage][1]) {
         case -1:
            break;
         default:
            // One layer per column after the first, with all seven per-layer arrays sized alike;
            // e.g. a row {5, 2, 3} gives two layers loaded from /res/back/2 and /res/back/3.
            int layerCount = stageBacks[stage].length - 1;
            gameState.backLayerImages = new Image[layerCount];
            gameState.layerPosX = new short[layerCount];
            gameState.layerPosY = new short[layerCount];
            gameState.layerSpeedX = new short[layerCount];
            gameState.layerSpeedY = new short[layerCount];
            gameState.layerWidth = new short[layerCount];
            gameState.layerFlags = new byte[layerCount];
            gameState.layerModes = new byte[layerCount];

            for(int i = 1; i < stageBacks[stage].length; ++i) {
               gameState.backLayerImages[i - 1] = loadImage(buildPath(resourcePaths[2] + stageBacks[stage][i]));
            }

            // Stage 2 passes 0 to initRollMap where every other stage passes its background id
            // from column 0.
            if (stage == 2) {
               gameState.initRollMap(stage, 0);
            } else {
               gameState.initRollMap(stage, stageBacks[stage][0]);
            }
         }
      } catch (Exception e) {
         System.out.println("    loadMapRes er  = " + e);
      }

   }

   /**
    * Every image path goes through here, e.g. buildPath("t35") gives /res/t35, to which
    * readPngBytes appends .png.
    */
   public static final String buildPath(String name) {
      return resourcePaths[0] + name;
   }

   /**
    * When readPngBytes returns null after a read error, data.length throws inside the try, so the
    * result is null just as for bytes the platform cannot decode.
    */
   public static final Image loadImage(String s) {
      byte[] data = readPngBytes(s);

      try {
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         System.out.println("create image error ex = " + e + "  filename = " + s);
         return null;
      }
   }

   // The stored file begins with its total length instead of the PNG signature,
   // and four bytes at a quarter of that length are masked with the length.
   public static final byte[] readPngBytes(String path) {
      // Standard PNG signature, written over the first eight bytes once the rest of the data is in
      // place.
      byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};

      try {
         DataInputStream in = new DataInputStream(GameDataLoader.class.getResourceAsStream(path + ".png"));
         // The leading int is the full PNG size; the remaining file bytes fill positions 8 onward,
         // leaving room for the signature. For a size of 1000, the file holds the 4-byte size
         // followed by 992 bytes.
         byte[] data = new byte[in.readInt()];
         in.readFully(data, 8, data.length - 8);
         in.close();
         System.gc();
         int length = data.length;
         // Worked case: for a size of 1000 the bytes at 250 to 253 are XORed with 0, 0, 3 and 232,
         // the size's four bytes high first; applying the XOR again would give back the stored
         // bytes.
         data[length >> 2] = (byte)(data[length >> 2] ^ length >>> 24);
         data[(length >> 2) + 1] = (byte)(data[(length >> 2) + 1] ^ length >>> 16);
         data[(length >> 2) + 2] = (byte)(data[(length >> 2) + 2] ^ length >>> 8);
         data[(length >> 2) + 3] = (byte)(data[(length >> 2) + 3] ^ length);
         System.arraycopy(signature, 0, data, 0, 8);
         return data;
      } catch (IOException e) {
         System.out.println("create image error ex = " + e + "  filename = " + path);
         return null;
      }
   }

   /**
    * Decodes per-stage object tables from /res/SpData. The file starts with twenty 4-byte offsets,
    * and each table read seeks to its offset with the stage as section, so a stage whose flag in
    * that block is zero gets null for that table.
    */
   public final void loadObjectData(int stage) {
      // Progress marker only; the catch prints it to show how far decoding got before an
      // exception.
      int step = 0;

      try {
         this.readPos = 0;
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[10]));
         // The buffer is sized from available(), so decoding relies on it reporting the full
         // resource length; holding the whole file lets every table be found by absolute offset in
         // any order.
         this.dataBuffer = new byte[in.available()];
         in.readFully(this.dataBuffer);
         step = 1;
         int[] offsets = new int[20];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = this.readInt2();
         }

         step = 2;
         objectData = this.readShort2(stage, offsets[0]);
         step = 3;
         indexTable = this.readIntArray(stage, offsets[1]);
         platformParts = this.readShort2(stage, offsets[6]);
         step = 4;
         npcData = this.readShort2(stage, offsets[7]);
         step = 5;
         platformData = this.readShort2(stage, offsets[9]);
         step = 7;
         organData = this.readShort2(stage, offsets[11]);
         step = 8;
         goodsData = this.readShort2(stage, offsets[13]);
         step = 9;
         sceneObjects = this.readShort2(stage, offsets[14]);
         step = 10;
         hazardData = this.readShort2(stage, offsets[15]);
         int skippedStep = 11;
         step = 12;
         slopeData = this.readShort2(stage, offsets[17]);
         step = 13;
         objectGridG = this.readShort2(stage, offsets[18]);
         int skippedStep2 = 14;
         step = 15;
         // Dropped once all tables are built, since each table holds its own new arrays and the
         // buffer is only needed while reading.
         this.dataBuffer = (byte[])null;
         in.close();
      } catch (Exception e) {
         System.out.println("loadObjectData error ex = " + e + " debug = " + step);
      }

   }

   /**
    * Same pattern on /res/trackInfor with three offsets; guardData, guardScripts and guardWaves
    * are read for the stage and each is null when the stage has no block.
    */
   public final void loadTrackData(int stage) {
      int step = 0;

      try {
         this.readPos = 0;
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[18]));
         this.dataBuffer = new byte[in.available()];
         in.readFully(this.dataBuffer);
         int[] offsets = new int[3];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = this.readInt2();
         }

         guardData = this.readShort2(stage, offsets[0]);
         guardScripts = this.readShort3(stage, offsets[1]);
         guardWaves = this.readShort3(stage, offsets[2]);
         this.dataBuffer = (byte[])null;
         in.close();
      } catch (Exception e) {
         System.out.println("loadTrackData error ex = " + e + " debug = " + step);
      }

   }

   /**
    * Reads /res/CgInfor's single table into trackTable with section -1, so it is shared by all
    * stages; findSlot, loadEnemies and loadMapRes depend on it being loaded first.
    */
   public final void loadCgData() {
      try {
         this.readPos = 0;
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[20]));
         this.dataBuffer = new byte[in.available()];
         in.readFully(this.dataBuffer);
         int[] offsets = new int[1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = this.readInt2();
         }

         trackTable = this.readIntMatrix(-1, offsets[0]);
         this.dataBuffer = (byte[])null;
         in.close();
      } catch (Exception e) {
         System.out.println("loadTrackData error ex = " + e);
      }

   }

   /**
    * Eight offsets are read from /res/DrawActorData; tables 3 and 7 go through readShort3c because
    * their innermost lengths are stored as shorts rather than single bytes.
    */
   public final void loadDrawActorData() {
      try {
         this.readPos = 0;
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[11]));
         this.dataBuffer = new byte[in.available()];
         in.readFully(this.dataBuffer);
         int[] offsets = new int[8];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = this.readInt2();
         }

         drawFrames = this.readShort3(-1, offsets[0]);
         smallLayouts = this.readShort3(-1, offsets[1]);
         playerLayouts = this.readShort3(-1, offsets[2]);
         largeLayouts = this.readShort3c(-1, offsets[3]);
         wideLayouts = this.readShort3c(-1, offsets[7]);
         this.dataBuffer = (byte[])null;
         in.close();
      } catch (Exception e) {
         System.out.println("loadDrawData error ex = " + e);
      }

   }

   /**
    * Twelve stage-independent tables from /res/DrawOtherData. Each reader must match how its
    * table's lengths are stored: readShort3b takes a short middle count, readShort3c a short
    * innermost count, and the other readers single unsigned bytes.
    */
   public final void loadDrawOtherData() {
      try {
         this.readPos = 0;
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[12]));
         this.dataBuffer = new byte[in.available()];
         in.readFully(this.dataBuffer);
         int[] offsets = new int[12];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = this.readInt2();
         }

         drawLayerF = this.readShort3b(-1, offsets[0]);
         drawOtherFrames = this.readShort3(-1, offsets[1]);
         animFrames = this.readShort3(-1, offsets[2]);
         animSizes = this.readShort2(-1, offsets[3]);
         animOffsets = this.readShort2(-1, offsets[4]);
         frameWidths = this.readByte2(-1, offsets[5]);
         frameMargins = this.readByte2(-1, offsets[6]);
         hitFrameData = this.readByte3(-1, offsets[7]);
         hitFrameBoxes = this.readShort3(-1, offsets[8]);
         hitFrameIndex = this.readByte2(-1, offsets[9]);
         drawLayerG = this.readShort3c(-1, offsets[10]);
         drawLayerD = this.readShort3c(-1, offsets[11]);
         this.dataBuffer = (byte[])null;
         in.close();
      } catch (Exception e) {
         System.out.println("loadDrawData error ex = " + e);
      }

   }

   /**
    * With mapOnly set, only stageBacks and byteGridA are read. loadMapRes and loadTiles index those
    * two by stage, so this must run with true before any stage load.
    */
   public final void loadOtherData(boolean mapOnly) {
      try {
         this.readPos = 0;
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[13]));
         this.dataBuffer = new byte[in.available()];
         in.readFully(this.dataBuffer);
         int[] offsets = new int[15];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = this.readInt2();
         }

         if (!mapOnly) {
            this.readByte2(-1, offsets[0]);
         }

         if (mapOnly) {
            stageBacks = this.readByte2(-1, offsets[1]);
         } else {
            // The full pass fills the shared tables, enemySheets among them, but leaves stageBacks
            // and byteGridA as the map-only pass set them, so both passes are needed before a
            // stage with enemies loads.
            cosineTable = this.readByteArray(-1, offsets[2]);
            enemySheets = this.readByte2(-1, offsets[3]);
            clipRects = this.readShortJagged(-1, offsets[4]);
            actionFrames = this.readShort3(-1, offsets[5]);
            slopeProfiles = this.readShort2(-1, offsets[6]);
            otherGridC = this.readShort2(-1, offsets[7]);
            byteGridB = this.readByte2(-1, offsets[8]);
            byteGridC = this.readByte2(-1, offsets[9]);
         }

         if (mapOnly) {
            byteGridA = this.readByte2(-1, offsets[10]);
         }

         if (!mapOnly) {
            otherGridD = this.readShort2(-1, offsets[11]);
         }

         if (!mapOnly) {
            playerClipRects = this.readShortJagged(-1, offsets[12]);
         }

         if (!mapOnly) {
            otherGridE = this.readShort2(-1, offsets[13]);
            otherGridF = this.readShort2(-1, offsets[14]);
         }

         this.dataBuffer = (byte[])null;
         in.close();
      } catch (Exception e) {
         System.out.println("loadOtherData error ex = " + e);
      }

   }

   /**
    * Six offsets from /res/PersonData; sequenceTables is four levels deep with an unsigned-byte
    * count at each level, so no level holds more than 255 entries.
    */
   public final void loadPersonData() {
      try {
         this.readPos = 0;
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resourcePaths[15]));
         this.dataBuffer = new byte[in.available()];
         in.readFully(this.dataBuffer);
         int[] offsets = new int[6];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = this.readInt2();
         }

         personScripts = this.readShort3(-1, offsets[0]);
         stageScripts = this.readShort3(-1, offsets[1]);
         sequenceTables = this.readShort4(-1, offsets[2]);
         bossData = this.readShort2(-1, offsets[3]);
         altBossData = this.readShort2(-1, offsets[4]);
         this.readByteJagged(-1, offsets[5]);
         this.dataBuffer = (byte[])null;
         in.close();
      } catch (Exception e) {
         System.out.println("loadPersonData error ex = " + e);
      }

   }

   /**
    * Opens the file afresh and skips offset bytes, then reads a short count and that many strings
    * in DataInputStream's readUTF form, each with a 2-byte length prefix; any failure returns
    * null.
    */
   public static final String[] readStringArray(String path, int offset) {
      try {
         DataInputStream in = new DataInputStream(GameDataLoader.class.getResourceAsStream(path));
         in.skip(offset);
         String[] strings = new String[in.readShort()];

         for(int i = 0; i < strings.length; ++i) {
            strings[i] = in.readUTF();
         }

         in.close();
         return strings;
      } catch (Exception e) {
         System.out.println("Read Dialog Error: " + e + " path = " + path);
         return null;
      }
   }

   /**
    * Each section reopens /res/StringData and skips to its sectionOffsets entry, e.g. menuStrings
    * start 1043 bytes in; a failed section leaves its array null without stopping the others.
    */
   public final void loadStringData() {
      try {
         String path = resourcePaths[14];
         dialogStrings = readStringArray(path, sectionOffsets[0]);
         menuStrings = readStringArray(path, sectionOffsets[1]);
         choiceStrings = readStringArray(path, sectionOffsets[2]);
         stringTableC = readStringArray(path, sectionOffsets[3]);
         promptStrings = readStringArray(path, sectionOffsets[4]);
      } catch (Exception e) {
         System.out.println("loadStringData error ex = " + e);
      }

   }

   /**
    * Opens /res/music/music.mid and builds a MIDI player, realizing and prefetching it so
    * playMusic only has to start it; the stream is closed once prefetch has completed.
    */
   private final void loadMusic() {
      Object unused = null;
      InputStream in = this.getClass().getResourceAsStream(buildPath(resourcePaths[28] + "music.mid"));

      try {
         currentMusic = Manager.createPlayer(in, "audio/midi");
         currentMusic.realize();
         currentMusic.prefetch();
         in.close();
      } catch (Exception e) {
         System.out.println("loadMusic = " + e);
      }

   }

   /**
    * A loop count of -1 repeats the tune indefinitely; musicPlaying is set only when start does
    * not throw.
    */
   public final void playMusic() {
      try {
         currentMusic.setLoopCount(-1);
         currentMusic.start();
         gameState.musicPlaying = true;
      } catch (MediaException e) {
         System.out.println("playeMusic = " + e);
      }

   }

   /** The game has one tune: every scene plays it while the music is on. */
   public final void playMusic(int scene) {
      if (gameState.musicOn) {
         this.playMusic();
      }
   }

   /** Stops the tune; the sound id is not used, the game has one tune. */
   public final void stopSound(int id, boolean clearFlag) {
      this.stopMusic(clearFlag);
   }

   /**
    * Stops the player; musicPlaying is cleared only when clearFlag is true, so with false the flag
    * keeps its value.
    */
   public final void stopMusic(boolean clearFlag) {
      try {
         currentMusic.stop();
         if (!clearFlag) {
            return;
         }

         gameState.musicPlaying = false;
      } catch (Exception e) {
         System.out.println("stopMusic = " + e);
      }

   }

   /**
    * Pattern of every read* helper: seekSection positions readPos or reports the block absent,
    * giving null, then an unsigned-byte count (0 to 255) precedes the values, here big-endian
    * 4-byte ints.
    */
   private int[] readIntArray(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         int[] values = new int[this.readUnsignedByte()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = this.readInt2();
         }

         return values;
      }
   }

   /**
    * A row count, then for each row its own count and values, so rows may differ in length; up to
    * 255 rows of up to 255 ints.
    */
   private int[][] readIntMatrix(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         int[][] values = new int[this.readUnsignedByte()][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new int[this.readUnsignedByte()];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = this.readInt2();
            }
         }

         return values;
      }
   }

   /**
    * One unsigned-byte count followed by that many signed bytes.
    */
   public final byte[] readByteArray(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         byte[] values = new byte[this.readUnsignedByte()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = this.readByte();
         }

         return values;
      }
   }

   /**
    * Four nested levels, each preceded by an unsigned-byte count, with big-endian shorts at the
    * innermost level.
    */
   private short[][][][] readShort4(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         short[][][][] values = new short[this.readUnsignedByte()][][][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new short[this.readUnsignedByte()][][];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = new short[this.readUnsignedByte()][];

               for(int k = 0; k < values[i][j].length; ++k) {
                  values[i][j][k] = new short[this.readUnsignedByte()];

                  for(int l = 0; l < values[i][j][k].length; ++l) {
                     values[i][j][k][l] = this.readShort();
                  }
               }
            }
         }

         return values;
      }
   }

   /**
    * Example: bytes 02 | 01 00 05 | 02 FF FF 00 01 give two rows, {5} and {-1, 1}; the row count
    * and each row length are unsigned bytes.
    */
   private short[][] readShort2(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         short[][] values = new short[this.readUnsignedByte()][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new short[this.readUnsignedByte()];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = this.readShort();
            }
         }

         return values;
      }
   }

   private byte[][] readByte2(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         byte[][] values = new byte[this.readUnsignedByte()][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new byte[this.readUnsignedByte()];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = this.readByte();
            }
         }

         return values;
      }
   }

   /**
    * Differs from readByte2 only in row lengths, read as signed shorts so rows can exceed 255
    * bytes; a negative length throws, and the calling loader's catch reports it.
    */
   private byte[][] readByteJagged(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         byte[][] values = new byte[this.readUnsignedByte()][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new byte[this.readShort()];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = this.readByte();
            }
         }

         return values;
      }
   }

   /**
    * Like readShort2 except each row length is a signed short, allowing rows longer than 255
    * values.
    */
   private short[][] readShortJagged(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         short[][] values = new short[this.readUnsignedByte()][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new short[this.readShort()];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = this.readShort();
            }
         }

         return values;
      }
   }

   /**
    * Three levels, every count an unsigned byte, then big-endian shorts.
    */
   private short[][][] readShort3(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         short[][][] values = new short[this.readUnsignedByte()][][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new short[this.readUnsignedByte()][];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = new short[this.readUnsignedByte()];

               for(int k = 0; k < values[i][j].length; ++k) {
                  values[i][j][k] = this.readShort();
               }
            }
         }

         return values;
      }
   }

   /**
    * Same as readShort3 except the middle count is a short, so each outer entry may hold more than
    * 255 rows.
    */
   private short[][][] readShort3b(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         short[][][] values = new short[this.readUnsignedByte()][][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new short[this.readShort()][];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = new short[this.readUnsignedByte()];

               for(int k = 0; k < values[i][j].length; ++k) {
                  values[i][j][k] = this.readShort();
               }
            }
         }

         return values;
      }
   }

   /**
    * Same as readShort3 except the innermost length is a short, so a single row may hold more than
    * 255 values.
    */
   private short[][][] readShort3c(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         short[][][] values = new short[this.readUnsignedByte()][][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new short[this.readUnsignedByte()][];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = new short[this.readShort()];

               for(int k = 0; k < values[i][j].length; ++k) {
                  values[i][j][k] = this.readShort();
               }
            }
         }

         return values;
      }
   }

   /**
    * Three levels of unsigned-byte counts ending in signed bytes.
    */
   private byte[][][] readByte3(int section, int offset) {
      if (!this.seekSection(section, offset)) {
         return null;
      } else {
         byte[][][] values = new byte[this.readUnsignedByte()][][];

         for(int i = 0; i < values.length; ++i) {
            values[i] = new byte[this.readUnsignedByte()][];

            for(int j = 0; j < values[i].length; ++j) {
               values[i][j] = new byte[this.readUnsignedByte()];

               for(int k = 0; k < values[i][j].length; ++k) {
                  values[i][j][k] = this.readByte();
               }
            }
         }

         return values;
      }
   }

   // Moves readPos to the block at offset; with a section other than -1 the block
   // holds a presence flag and a sub-offset per section. Returns false if absent.
   private boolean seekSection(int section, int offset) {
      // With a section, the block holds a count N, N presence bytes and N 4-byte sub-offsets, and
      // the section's data starts its sub-offset past that table. E.g. N = 3 at offset 100 puts
      // flags at 101 to 103 and sub-offsets at 104 to 115, so a sub-offset of 20 moves readPos to
      // 136.
      int step = 0;

      try {
         step = 0;
         this.readPos = offset;
         if (section == -1) {
            return true;
         } else {
            step = 1;
            int count = this.readUnsignedByte();
            step = 2;
            byte[] present = new byte[count];

            for(int i = 0; i < present.length; ++i) {
               present[i] = this.readByte();
            }

            step = 3;
            // A section index at or beyond N throws here; the catch prints and returns false, so
            // the caller returns null just as for an absent section.
            if (present[section] == 0) {
               return false;
            } else {
               step = 4;
               int[] subOffsets = new int[count];
               step = 5;

               for(int i = 0; i < subOffsets.length; ++i) {
                  subOffsets[i] = this.readInt2();
               }

               step = 6;
               this.readPos += subOffsets[section];
               return true;
            }
         }
      } catch (Exception e) {
         System.out.println("Error in beforeReadProcess =  start = " + offset + "bug = " + step + " sp = " + section + "ex=  " + e);
         return false;
      }
   }

   /**
    * Big-endian; masking each byte with 255 stops sign extension, e.g. 00 00 01 2C gives 300.
    */
   private int readInt2() {
      return (this.dataBuffer[this.readPos++] & 255) << 24 | (this.dataBuffer[this.readPos++] & 255) << 16 | (this.dataBuffer[this.readPos++] & 255) << 8 | this.dataBuffer[this.readPos++] & 255;
   }

   /**
    * Big-endian, then cast to short, so FF FE gives -2 and any value from 0x8000 up comes out
    * negative.
    */
   private short readShort() {
      return (short)((this.dataBuffer[this.readPos++] & 255) << 8 | this.dataBuffer[this.readPos++] & 255);
   }

   private byte readByte() {
      return this.dataBuffer[this.readPos++];
   }

   /**
    * All counts use this, so a stored C8 means 200 rather than -56.
    */
   private int readUnsignedByte() {
      return this.dataBuffer[this.readPos++] & 255;
   }

   /**
    * Loads the assets of one state; where a slot is assigned without a null test, passing false
    * clears it instead of loading. States without a case do nothing.
    */
   public final void loadResourcesFor(int state, boolean load) {
      switch(state) {
      case 0:
         loadLogoImages();
         break;
      case 1:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      default:
         break;
      // actImages[0] is dropped and the music player created; musicImages[0] is loaded or cleared
      // according to load.
      case 2:
         gameState.actImages[0] = null;
         this.loadMusic();
         gameState.musicImages[0] = load ? loadImage(buildPath(resourcePaths[28] + 0)) : null;
         break;
      case 3:
         // Frees every logo image except the last logoImages entry, then fills the gm, music, tile
         // 35, dialog, tip and menu slots that are still empty.
         for(int i = 0; i < logoImages.length - 1; ++i) {
            logoImages[i] = null;
         }

         for(int i = 0; i < logoBackImages.length; ++i) {
            logoBackImages[i] = null;
         }

         if (gameState.gmImages[0] == null) {
            gameState.gmImages[0] = loadImage(buildPath(resourcePaths[4] + 0));
         }

         if (gameState.musicImages[0] == null) {
            gameState.musicImages[0] = load ? loadImage(buildPath(resourcePaths[28] + 0)) : null;
         }

         if (gameState.tileImages[35] == null) {
            gameState.tileImages[35] = loadImage(buildPath("t35"));
         }

         for(int i = 0; i < gameState.dialogImages.length; ++i) {
            if (gameState.dialogImages[i] == null) {
               gameState.dialogImages[i] = loadImage(buildPath("dialog" + i));
            }
         }

         if (gameState.tipImages[0] == null) {
            gameState.tipImages[0] = loadImage(buildPath(resourcePaths[17] + 0));
         }

         for(int i = 0; i < gameState.menuImages.length; ++i) {
            if (gameState.menuImages[i] == null) {
               gameState.menuImages[i] = load ? loadImage(buildPath(resourcePaths[5] + i)) : null;
            }
         }
         break;
      case 15:
         // Every musicImages slot except 1 and 3 is loaded, or cleared when load is false.
         for(int i = 0; i < gameState.musicImages.length; ++i) {
            if(i != 1 && i != 3) {
               gameState.musicImages[i] = load ? loadImage(buildPath(resourcePaths[28] + i)) : null;
            }
         }
      }

   }

   /**
    * Slots assigned without a null test (cases 1, 2, 18 and gmImages[0] in 20 and 21) are cleared
    * when load is false; slots behind a null test are only written while empty, so false leaves a
    * loaded image there. Case 0 clears its groups whatever load is.
    */
   public final void loadSceneImages(int state, boolean load) {
      switch(state) {
      case 0:
         gameState.backImage = null;

         for(int i = 0; i < gameState.actImages.length; ++i) {
            gameState.actImages[i] = null;
         }

         for(int i = 0; i < gameState.tileImages.length; ++i) {
            gameState.tileImages[i] = null;
         }

         for(int i = 0; i < gameState.statusBarImages.length; ++i) {
            gameState.statusBarImages[i] = null;
         }

         for(int i = 0; i < gameState.tipImages.length; ++i) {
            gameState.tipImages[i] = null;
         }

         for(int i = 0; i < gameState.airImages.length; ++i) {
            gameState.airImages[i] = null;
         }

         for(int i = 0; i < gameState.dialogImages.length; ++i) {
            gameState.dialogImages[i] = null;
         }

         for(int i = 0; i < gameState.magicBackImages.length; ++i) {
            gameState.magicBackImages[i] = null;
         }
         break;
      case 1:
         gameState.winImages[0] = load ? loadImage(buildPath("win")) : null;
         break;
      case 2:
         for(int i = 0; i < gameState.projectImages.length; ++i) {
            gameState.projectImages[i] = load ? loadImage(buildPath(resourcePaths[6] + i)) : null;
         }
         break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 15:
      case 16:
      case 17:
      case 19:
      case 23:
      case 24:
      case 25:
      case 26:
      default:
         break;
      case 7:
         for(int i = 0; i < gameState.gmImages.length; ++i) {
            if(gameState.gmImages[i] == null) {
               gameState.gmImages[i] = load ? loadImage(buildPath(resourcePaths[4] + i)) : null;
            }
         }

         if(gameState.menuImages[4] == null) {
            gameState.menuImages[4] = load ? loadImage(buildPath(resourcePaths[5] + 4)) : null;
         }

         if(gameState.menuImages[6] == null) {
            gameState.menuImages[6] = load ? loadImage(buildPath(resourcePaths[5] + 6)) : null;
         }

         if(gameState.musicImages[1] == null) {
            gameState.musicImages[1] = load ? loadImage(buildPath(resourcePaths[28] + 1)) : null;
         }

         gameState.armLevelImages[5] = loadImage(buildPath(resourcePaths[29] + 5));
         if(gameState.menuImages[6] == null) {
            gameState.menuImages[6] = load ? loadImage(buildPath(resourcePaths[5] + 6)) : null;
         }

         if(gameState.menuImages[0] == null) {
            gameState.menuImages[0] = load ? loadImage(buildPath(resourcePaths[5] + 0)) : null;
         }
         break;
      case 14:
         for(int i = 0; i < SmallGame.images.length; ++i) {
            if(SmallGame.images[i] == null) {
               SmallGame.images[i] = load ? loadImage(buildPath(resourcePaths[16] + i)) : null;
            }
         }
         break;
      case 18:
         for(int i = 0; i < gameState.worldMapImages.length; ++i) {
            gameState.worldMapImages[i] = load ? loadImage(buildPath(resourcePaths[25] + i)) : null;
         }

         for(int i = 0; i < gameState.worldMapMarkImages.length; ++i) {
            gameState.worldMapMarkImages[i] = load ? loadImage(buildPath(resourcePaths[25] + "w" + i)) : null;
         }
         break;
      case 20:
      case 21:
         gameState.gmImages[0] = load ? loadImage(buildPath(resourcePaths[4] + 0)) : null;

         for(int i = 0; i < gameState.armLevelImages.length; ++i) {
            // armLevelImages indices 1, 2, 3, 7, 13 and 15 are left untouched by this state.
            if(gameState.armLevelImages[i] == null && i != 1 && i != 2 && i != 3 && i != 7 && i != 13 && i != 15) {
               gameState.armLevelImages[i] = load ? loadImage(buildPath(resourcePaths[29] + i)) : null;
            }
         }
         break;
      case 22:
         for(int i = 0; i < gameState.petImages.length; ++i) {
            if(gameState.petImages[i] == null) {
               gameState.petImages[i] = load ? loadImage(buildPath(resourcePaths[30] + i)) : null;
            }
         }

         if(gameState.musicImages[0] == null) {
            gameState.musicImages[0] = load ? loadImage(buildPath(resourcePaths[28] + 0)) : null;
         }
      }

   }

   /**
    * Linear search of flagIds, the act image ids loadLevelImages loads for most stages and
    * unloadPartial keeps.
    */
   public final boolean isSpecialId(int id) {
      for(int i = 0; i < flagIds.length; ++i) {
         if(flagIds[i] == id) {
            return true;
         }
      }

      return false;
   }

   /**
    * Linear search of specialIds; duplicates in the table would not change the result.
    */
   public final boolean isInIdTable(int id) {
      for(int i = 0; i < specialIds.length; ++i) {
         if(specialIds[i] == id) {
            return true;
         }
      }

      return false;
   }

   /**
    * Drops map links, triggers and layer images, then calls loadSceneImages with false for eight
    * states. State 0 nulls the background and the whole act, tile, status bar, tip, air, dialog
    * and magic back arrays; the others clear only their unconditionally assigned slots. System.gc
    * then requests collection of the freed images.
    */
   public final void unloadAll() {
      gameState.mapLinks = null;
      gameState.mapTriggers = null;
      gameState.backLayerImages = null;
      this.dataBuffer = (byte[])null;
      this.loadSceneImages(18, false);
      this.loadSceneImages(21, false);
      this.loadSceneImages(0, false);
      this.loadSceneImages(7, false);
      this.loadSceneImages(1, false);
      this.loadSceneImages(2, false);
      this.loadSceneImages(22, false);
      this.loadSceneImages(14, false);
      System.gc();
   }

   /**
    * Keeps the act images whose index is in flagIds and clears the others, then frees world map,
    * win and project images plus the background and its layers before a stage reload.
    */
   public final void unloadPartial() {
      for(int i = 0; i < gameState.actImages.length; ++i) {
         if(!this.isSpecialId(i)) {
            gameState.actImages[i] = null;
         }
      }

      for(int i = 0; i < gameState.tileImages.length; ++i) {
         if(!this.isInIdTable(i)) {
            for(int k = 0; k < tileKeys.length; ++k) {
               if(i != tileKeys[k]) {
                  gameState.tileImages[i] = null;
               }
            }
         }
      }

      this.loadSceneImages(18, false);
      this.loadSceneImages(7, false);
      this.loadSceneImages(1, false);
      this.loadSceneImages(2, false);
      gameState.backImage = null;
      gameState.backLayerImages = null;
   }

   /**
    * Full image load for a stage, in order: air images (stage 2 only), magic back images,
    * background and layers, level act images, extras, status bar, stage-0 extras, tiles, enemies
    * and tiles 115 and 116. An exception ends the remaining steps, and step shows which was
    * reached.
    */
   private void loadGame(int stage) {
      int step = 0;

      try {
         this.loadWorldImages(stage);
         this.loadNpcImages();
         this.loadMapRes(stage);
         step = 1;
         this.loadLevelImages(stage);
         int skippedStep = 2;
         step = 4;
         this.loadExtraImages();
         step = 5;
         this.loadPlayerImagesB();
         step = 6;
         this.loadPostLoad(stage);
         step = 7;
         this.loadTiles(stage);
         step = 8;
         this.loadEnemies(stage);
         step = 9;
         this.loadTileImages(stage);
      } catch (Exception e) {
         System.out.println("loadgame = " + e + " sp =  " + stage + "debug =  " + step);
      }

   }

   /**
    * Loads armLevel image 10 and every empty dialog and tip slot; filled slots are kept as they
    * are.
    */
   private void loadExtraImages() {
      if(gameState.armLevelImages[10] == null) {
         gameState.armLevelImages[10] = loadImage(buildPath(resourcePaths[29] + 10));
      }

      for(int i = 0; i < gameState.dialogImages.length; ++i) {
         if(gameState.dialogImages[i] == null) {
            gameState.dialogImages[i] = loadImage(buildPath("dialog" + i));
         }
      }

      for(int i = 0; i < gameState.tipImages.length; ++i) {
         if(gameState.tipImages[i] == null) {
            gameState.tipImages[i] = loadImage(buildPath(resourcePaths[17] + i));
         }
      }

   }

   // Index into trackTable of the source palette used to recolour this enemy, or -1.
   public final int findSlot(int enemyIndex) {
      // Enemy 8 gives row 0 on stage info 6 and row 2 elsewhere; enemy 15 gives row 4 on info 8,
      // -1 on info 4 and row 6 elsewhere; any other id gives -1. The caller pairs row r with row r
      // + 1.
      byte[] recoloredIds = new byte[]{8, 15};

      for(int i = 0; i < recoloredIds.length; ++i) {
         if(enemyIndex == recoloredIds[i]) {
            if(i == 0) {
               if(gameState.stageInfo.getId() == 6) {
                  return i * 2;
               }

               return i * 2 + 2;
            }

            if(gameState.stageInfo.getId() == 8) {
               return i * 2 + 2;
            }

            if(gameState.stageInfo.getId() != 4) {
               return i * 2 + 4;
            }
         }
      }

      return -1;
   }

   /**
    * Recolouring applies only while GameCanvas.inMenuState() is true and findSlot returns a row.
    * E.g. row {8, 2, 5} on stage 5 loads /res/act/8, recoloured with trackTable rows 0 and 1 when
    * the stage info id is 6.
    */
   private void loadEnemies(int stage) {
      int step = 0;

      try {
         for(int i = 0; i < enemySheets.length; ++i) {
            for(int j = 1; j < enemySheets[i].length; ++j) {
               // Column 0 of each enemySheets row is the act image id; the remaining columns list
               // the stages that use it.
               if(enemySheets[i][j] == stage) {
                  step = 1;
                  if(GameCanvas.inMenuState()) {
                     step = 2;
                     int slot = this.findSlot(enemySheets[i][0]);
                     step = 3;
                     if(slot != -1) {
                        step = 4;
                        gameState.actImages[enemySheets[i][0]] = this.recolorImage(buildPath(resourcePaths[1] + enemySheets[i][0]), trackTable[slot], trackTable[slot + 1], false);
                     } else {
                        step = 5;
                        gameState.actImages[enemySheets[i][0]] = loadImage(buildPath(resourcePaths[1] + enemySheets[i][0]));
                     }
                  } else {
                     step = 6;
                     gameState.actImages[enemySheets[i][0]] = loadImage(buildPath(resourcePaths[1] + enemySheets[i][0]));
                  }
               }
            }
         }
      } catch (Exception e) {
         System.out.println("  laodEnemey er= " + e + "     ,  debug  =   " + step);
         return;
      }

      step = 10;
   }

   /**
    * Loads tile image t<id> for each id in byteGridA[stage], replacing whatever the slot held;
    * byteGridA is only filled by loadOtherData(true).
    */
   private void loadTiles(int stage) {
      for(int i = 0; i < byteGridA[stage].length; ++i) {
         gameState.tileImages[byteGridA[stage][i]] = loadImage(buildPath("t" + byteGridA[stage][i]));
      }

   }

   /**
    * Only stage 0 loads the state 20 and state 14 scene images, both with load true.
    */
   private void loadPostLoad(int stage) {
      if(stage == 0) {
         this.loadSceneImages(20, true);
         this.loadSceneImages(14, true);
      }

   }

   /**
    * Only stage 2 loads air images, filling empty slots from air/<index>; other stages leave the
    * slots as they are.
    */
   public final void loadWorldImages(int stage) {
      if(stage == 2) {
         for(int i = 0; i < gameState.airImages.length; ++i) {
            if(gameState.airImages[i] == null) {
               gameState.airImages[i] = loadImage(buildPath(resourcePaths[31] + i));
            }
         }
      }

   }

   /**
    * Fills empty magicBackImages slots from /res/magicBack/<index>; filled slots are not reloaded.
    */
   public final void loadNpcImages() {
      for(int i = 0; i < gameState.magicBackImages.length; ++i) {
         if(gameState.magicBackImages[i] == null) {
            gameState.magicBackImages[i] = loadImage(buildPath(resourcePaths[33] + i));
         }
      }

   }

   /**
    * The count is the full array length in either branch; every empty status bar slot except index
    * 1 is loaded.
    */
   private void loadPlayerImagesB() {
      int count;
      if(GameCanvas.inMenuState()) {
         count = gameState.statusBarImages.length;
      } else {
         count = gameState.statusBarImages.length;
      }

      for(int i = 0; i < count; ++i) {
         if(gameState.statusBarImages[i] == null && i != 1) {
            gameState.statusBarImages[i] = loadImage(buildPath(resourcePaths[26] + i));
         }
      }

   }

   /**
    * Stages 0 and 3 have their own act id lists; every other stage uses flagIds. Each listed slot
    * is reloaded even if it already holds an image.
    */
   private void loadLevelImages(int stage) {
      switch(stage) {
      case 0:
         byte[] firstIds = new byte[]{0, 1, 23, 25};
         byte[] ids0 = firstIds;

         for(int i = 0; i < ids0.length; ++i) {
            gameState.actImages[ids0[i]] = loadImage(buildPath(resourcePaths[1] + ids0[i]));
         }

         return;
      case 3:
         byte[] thirdIds = new byte[]{0, 1, 4, 23, 29, 26};
         byte[] ids3 = thirdIds;

         for(int i = 0; i < ids3.length; ++i) {
            gameState.actImages[ids3[i]] = loadImage(buildPath(resourcePaths[1] + ids3[i]));
         }

         return;
      default:
         for(int i = 0; i < flagIds.length; ++i) {
            gameState.actImages[flagIds[i]] = loadImage(buildPath(resourcePaths[1] + flagIds[i]));
         }

         return;
      }
   }

   /**
    * Reads the unmasked PNG bytes, rewrites the palette in place and decodes the result; any
    * exception, including a failed decode, yields null. With allBytes true every palette entry is
    * painted with toPalette[0].
    */
   private Image recolorImage(String path, int[] fromPalette, int[] toPalette, boolean allBytes) {
      try {
         byte[] data = readPngBytes(path);
         this.recolorPng(data, fromPalette, toPalette, allBytes);
         Image image = Image.createImage(data, 0, data.length);
         return image;
      } catch (Exception e) {
         System.out.println("getColoredImage error " + e);
         return null;
      }
   }

   // Rewrites the PLTE chunk entries and recomputes its CRC.
   private void recolorPng(byte[] bytes, int[] fromPalette, int[] toPalette, boolean allBytes) {
      int step = 0;

      try {
         int unusedFlag = 1;
         int plteStart = 0;
         int crc = -1;
         step = 2;

         for(int i = 0; i < bytes.length; ++i) {
            // Takes the first P, L, T, E byte run; if none is found, plteStart stays 0 and reading
            // bytes[-4] throws, which the catch reports with the bytes still unchanged.
            if(bytes[i] == 80 && bytes[i + 1] == 76 && bytes[i + 2] == 84 && bytes[i + 3] == 69) {
               plteStart = i;
               break;
            }
         }

         step = 3;
         // The four bytes before the chunk type are its big-endian data length, and entries are
         // RGB triples, so a 48-byte chunk holds 16 colours starting at plteStart + 4.
         int plteLength = (bytes[plteStart - 4] & 255) << 24 | (bytes[plteStart - 3] & 255) << 16 | (bytes[plteStart - 2] & 255) << 8 | bytes[plteStart - 1] & 255;
         step = 30;
         if(!allBytes) {
            step = 4;

            // Mappings run in array order, so an entry changed to a colour that appears later in
            // fromPalette is changed again by that later mapping.
            for(int c = 0; c < fromPalette.length; ++c) {
               for(int entry = 0; entry < plteLength / 3; ++entry) {
                  int pos = plteStart + 4 + entry * 3;
                  int red = bytes[pos] & 255;
                  int green = bytes[pos + 1] & 255;
                  int blue = bytes[pos + 2] & 255;
                  if(red == (fromPalette[c] >> 16 & 255) && green == (fromPalette[c] >> 8 & 255) && blue == (fromPalette[c] & 255)) {
                     bytes[pos] = (byte)(toPalette[c] >> 16 & 255);
                     bytes[pos + 1] = (byte)(toPalette[c] >> 8 & 255);
                     bytes[pos + 2] = (byte)(toPalette[c] & 255);
                  }
               }
            }
         } else {
            step = 5;

            for(int entry = 0; entry < plteLength / 3; ++entry) {
               int pos = plteStart + 4 + entry * 3;
               bytes[pos] = (byte)(toPalette[0] >> 16 & 255);
               bytes[pos + 1] = (byte)(toPalette[0] >> 8 & 255);
               bytes[pos + 2] = (byte)(toPalette[0] & 255);
            }
         }

         step = 6;

         // The CRC covers the 4 type bytes and the data, starting from all ones and inverted at
         // the end as PNG chunks require; for 48 data bytes it spans 52 bytes and is stored at
         // plteStart + 52.
         for(int i = plteStart; i < plteStart + plteLength + 4; ++i) {
            crc = this.crc32Update(bytes[i], crc);
         }

         int checksum = ~crc;
         step = 7;
         bytes[plteStart + 4 + plteLength] = (byte)(checksum >> 24);
         bytes[plteStart + 4 + plteLength + 1] = (byte)(checksum >> 16);
         bytes[plteStart + 4 + plteLength + 2] = (byte)(checksum >> 8);
         bytes[plteStart + 4 + plteLength + 3] = (byte)(checksum);
      } catch (Exception e) {
         System.out.println("imgConvert error " + e + " debug= " + step);
      }

   }

   /**
    * One byte of bitwise CRC-32: the byte is XORed into the low bits, then each of eight shifts
    * XORs in the reflected CRC-32 polynomial used by PNG when the bit shifted out was 1.
    */
   private int crc32Update(byte b, int crc) {
      int value = crc ^ b & 255;

      for(int i = 0; i < 8; ++i) {
         if((value & 1) != 0) {
            value = value >>> 1 ^ -306674912;
         } else {
            value >>>= 1;
         }
      }

      return value;
   }

   /**
    * Stage 3 uses a fixed 20 by 200 size and reads no file, so mapCells and the other map arrays
    * keep whatever the previous load left.
    */
   private void loadMapData(int stage) {
      if(stage == 3) {
         gameState.mapWidth = 20;
         gameState.mapHeight = 200;
      } else {
         int step = 0;

         try {
            int unused = 0;
            // Layout of /res/data/newbig<stage>.bin: short width, short height, then int-prefixed
            // blocks of cells, links, triggers and attributes, read strictly in that order.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(buildPath(resourcePaths[3] + "newbig" + stage + ".bin")));
            step = 1;
            gameState.mapWidth = in.readShort();
            gameState.mapHeight = in.readShort();
            step = 2;
            int cellCount = in.readInt();
            gameState.mapCells = new byte[cellCount];
            step = 3;
            in.readFully(gameState.mapCells);
            step = 6;
            int linkCount = in.readInt();
            // The link count is in bytes, stored as pairs: a count of 10 gives five 2-byte links,
            // while an odd count would leave one byte unread and shift every field after it.
            gameState.mapLinks = new byte[linkCount / 2][2];
            step = 7;

            for(int i = 0; i < linkCount / 2; ++i) {
               in.readFully(gameState.mapLinks[i]);
            }

            step = 8;
            int triggerCount = in.readInt();
            gameState.mapTriggers = new byte[triggerCount];
            in.readFully(gameState.mapTriggers);
            step = 9;
            int attributeCount = in.readInt();
            gameState.mapAttributes = new byte[attributeCount];
            step = 10;
            in.readFully(gameState.mapAttributes);
            step = 11;
            in.close();
            step = 20;
         } catch (IOException e) {
            System.out.println("readMapData error ex = " + e + "   debug  = " + step);
         }

      }
   }

   /**
    * Keeps one record in store saveScene: the first save adds it, and later saves overwrite record
    * 1 with the current stage as a single byte.
    */
   public final void saveScene() {
      Object unused = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // loadScene reads this back with readByte, so a stage number from 128 to 255 would return
         // negative.
         out.writeByte(GameCanvas.currentStage);
         byte[] data = bytes.toByteArray();
         RecordStore store;
         if((store = RecordStore.openRecordStore("saveScene", true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         bytes.close();
         out.close();
      } catch (Exception e) {
         System.out.println("saveSceneInfor error = " + e);
      }

   }

   public final boolean loadScene() {
      try {
         RecordStore store;
         // Opening with create true makes an empty store when none exists, which counts as no
         // saved scene.
         if((store = RecordStore.openRecordStore("saveScene", true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         } else {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            // The stored stage is copied to both currentStage and lastMode.
            GameCanvas.currentStage = gameState.lastMode = in.readByte();
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         System.out.println("getSceneId error " + e);
         return false;
      }
   }

   /**
    * Eight bytes: x and y as shorts and facing as an int, in the order loadPoint reads them;
    * writeShort keeps only the low 16 bits of each position.
    */
   public final void savePoint(Actor player2) {
      try {
         Object unused = null;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(player2.posX);
         out.writeShort(player2.posY);
         out.writeInt(player2.facing);
         byte[] data = bytes.toByteArray();
         RecordStore store;
         if((store = RecordStore.openRecordStore("savePoint", true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         bytes.close();
         out.close();
      } catch (RecordStoreException e) {
         System.out.println("savePointInfor error = " + e);
      } catch (IOException e) {
         System.out.println("savePointInfor error = " + e);
      }

   }

   public final boolean loadPoint(Player2 player2) {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore("savePoint", true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         } else {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            player2.posX = in.readShort();
            player2.posY = in.readShort();
            player2.facing = in.readInt();
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         System.out.println("getSavePointInfor error = " + e);
         return false;
      }
   }

   /**
    * Serialises player progress into record 1 of savePer and returns the bytes, or null on
    * failure. No array sizes are stored: loadPerson reads as many values as each array now holds,
    * so any change to a length, a field type or this order must be made in loadPerson too, and
    * older records would then be read misaligned.
    */
   public final byte[] savePerson(Actor player2) {
      Object unused = null;
      int debug = 0;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeShort(player2.posX);
         out.writeShort(player2.posY);
         out.writeInt(player2.facing);
         out.writeByte(gameState.options.slotIndex);
         out.writeShort(Player2.maxX);
         out.writeByte(MissionManager.currentTask);

         int i;
         // One short per entry of Actor.propertyTable, taken from the player's property at the
         // same index.
         for(i = 0; i < Actor.propertyTable.length; ++i) {
            out.writeShort(player2.properties[i].value);
         }

         for(i = 0; i < GameCanvas.counterBuf.length; ++i) {
            out.writeInt(GameCanvas.counterBuf[i]);
         }

         for(i = 0; i < GameCanvas.achieved.length; ++i) {
            out.writeBoolean(GameCanvas.achieved[i]);
         }

         for(i = 0; i < Player2.healthBonus.length; ++i) {
            out.writeByte(Player2.healthBonus[i]);
         }

         for(i = 0; i < GameCanvas.flagBytes.length; ++i) {
            out.writeByte(GameCanvas.flagBytes[i]);
         }

         for(i = 0; i < DrawUtil.scratchBuffer.length; ++i) {
            out.writeByte(DrawUtil.scratchBuffer[i]);
         }

         for(i = 0; i < GameCanvas.alertShown.length; ++i) {
            out.writeByte(GameCanvas.alertShown[i]);
         }

         for(i = 0; i < MissionManager.taskStates.length; ++i) {
            out.writeByte(MissionManager.taskStates[i]);
         }

         for(i = 0; i < Player2.levelUps.length; ++i) {
            out.writeByte(Player2.levelUps[i]);
         }

         for(i = 0; i < Player2.flags.length; ++i) {
            out.writeByte(Player2.flags[i]);
         }

         for(i = 0; i < GameCanvas.expTable.length; ++i) {
            out.writeShort(GameCanvas.expTable[i]);
         }

         for(i = 0; i < GameCanvas.counters.length; ++i) {
            out.writeInt(GameCanvas.counters[i]);
         }

         for(i = 0; i < GameCanvas.doneFlags.length; ++i) {
            out.writeByte(GameCanvas.doneFlags[i]);
         }

         out.writeByte(player2.attackKind);
         out.writeByte(Player2.weaponKind);

         for(i = 0; i < Player2.ammo.length; ++i) {
            out.writeByte(Player2.ammo[i]);
         }

         for(i = 0; i < gameState.mapFlags.length; ++i) {
            out.writeByte(gameState.mapFlags[i]);
         }

         for(i = 0; i < GameCanvas.itemCounts.length; ++i) {
            out.writeInt(GameCanvas.itemCounts[i]);
         }

         out.writeShort(SmallGame.ticketsBig);
         out.writeShort(SmallGame.smallGameUsed);
         out.writeBoolean(player2.flipped);
         out.writeBoolean(gameState.options.sfxOn);
         out.writeByte(gameState.mapLoadState);
         byte[] data = bytes.toByteArray();
         RecordStore store;
         if((store = RecordStore.openRecordStore("savePer", true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         bytes.close();
         out.close();
         return data;
      } catch (Exception e) {
         System.out.println("savePersonInfo error " + e + " debug = " + debug);
         return null;
      }
   }

   /**
    * Mirrors savePerson field by field; a record shorter than the current layout throws
    * EOFException, which turns into false after the fields read so far have already been
    * overwritten.
    */
   public final boolean loadPerson(Actor player2) {
      int debug = 0;

      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore("savePer", true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         } else {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            player2.posX = in.readShort();
            player2.posY = in.readShort();
            player2.facing = in.readInt();
            gameState.options.slotIndex = in.readByte();
            Player2.maxX = in.readShort();
            MissionManager.currentTask = in.readByte();

            int i;
            for(i = 0; i < Actor.propertyTable.length; ++i) {
               player2.properties[i].value = in.readShort();
            }

            for(i = 0; i < GameCanvas.counterBuf.length; ++i) {
               GameCanvas.counterBuf[i] = in.readInt();
            }

            for(i = 0; i < GameCanvas.achieved.length; ++i) {
               GameCanvas.achieved[i] = in.readBoolean();
            }

            for(i = 0; i < Player2.healthBonus.length; ++i) {
               Player2.healthBonus[i] = in.readByte();
            }

            for(i = 0; i < GameCanvas.flagBytes.length; ++i) {
               GameCanvas.flagBytes[i] = in.readByte();
            }

            for(i = 0; i < DrawUtil.scratchBuffer.length; ++i) {
               DrawUtil.scratchBuffer[i] = in.readByte();
            }

            for(i = 0; i < GameCanvas.alertShown.length; ++i) {
               GameCanvas.alertShown[i] = in.readByte();
            }

            for(i = 0; i < MissionManager.taskStates.length; ++i) {
               MissionManager.taskStates[i] = in.readByte();
            }

            for(i = 0; i < Player2.levelUps.length; ++i) {
               Player2.levelUps[i] = in.readByte();
            }

            for(i = 0; i < Player2.flags.length; ++i) {
               Player2.flags[i] = in.readByte();
            }

            for(i = 0; i < GameCanvas.expTable.length; ++i) {
               GameCanvas.expTable[i] = in.readShort();
            }

            for(i = 0; i < GameCanvas.counters.length; ++i) {
               GameCanvas.counters[i] = in.readInt();
            }

            for(i = 0; i < GameCanvas.doneFlags.length; ++i) {
               GameCanvas.doneFlags[i] = in.readByte();
            }

            player2.attackKind = in.readByte();
            Player2.weaponKind = in.readByte();

            for(i = 0; i < Player2.ammo.length; ++i) {
               Player2.ammo[i] = in.readByte();
            }

            for(i = 0; i < gameState.mapFlags.length; ++i) {
               gameState.mapFlags[i] = in.readByte();
            }

            for(i = 0; i < GameCanvas.itemCounts.length; ++i) {
               GameCanvas.itemCounts[i] = in.readInt();
            }

            SmallGame.ticketsBig = in.readShort();
            SmallGame.smallGameUsed = in.readShort();
            player2.flipped = in.readBoolean();
            gameState.options.sfxOn = in.readBoolean();
            gameState.mapLoadState = in.readByte();
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         System.out.println("getPersonInfo error = " + e + " debug = " + debug);
         return false;
      }
   }

   /**
    * isMusicOn stays false while loading and is set true only when the chosen action finishes
    * without throwing; an exception leaves it false.
    */
   public final void run() {
      try {
         GameCanvas.isMusicOn = false;
         switch(pendingAction) {
         case 0:
            // Frees the previous stage's images before loading the current stage's map file,
            // images and per-stage object and guard tables.
            this.unloadPartial();
            this.loadMapData(GameCanvas.currentStage);
            this.loadGame(GameCanvas.currentStage);
            this.loadObjectData(GameCanvas.currentStage);
            this.loadTrackData(GameCanvas.currentStage);
            break;
         case 16:
            // Stage 21 is the fixed target for action 16, whatever the current stage.
            this.loadMapData(21);
            this.loadStage(21);
            this.loadObjectData(21);
            this.loadTrackData(21);
            gameState.loadGameData();
            break;
         case 18:
            // Clears stage images, then loads the world map images and their marks.
            this.unloadPartial();
            this.loadSceneImages(18, true);
         }

         GameCanvas.isMusicOn = true;
         System.gc();
      } catch (Exception e) {
         System.out.println("---------------------->e " + e);
      }

   }
}

package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: it creates the loader, the drawing helper and the game's objects, runs the
 * game thread and hands keys, ticks and painting to the current state.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Sound and save slot settings. */
    public static class Options {
        public boolean sfxOn;
        public byte slotIndex;
    }

    /** The stage being played. */
    public static class StageInfo {
        int id;

        public int getId() {
            return id;
        }
    }

    private static GameCanvas instance;

    // ---- keys ----

    /** The name of the key a script waits for, as the phone shows it. */
    private String keyName(int keyCode) {
        try {
            // getKeyName throws IllegalArgumentException for a code the device does not know. The
            // code is then shown as a character.
            return getKeyName(keyCode);
        } catch (IllegalArgumentException e) {
            return String.valueOf((char) keyCode);
        }
    }
    /** The key pressed this tick (game-key mask). */
    public static int tickKey;
    /** The raw key code of the last press. */
    public static int tickKeyCode;
    private static int heldKeys;

    // ---- state shared with the loader, the saves and the player ----
    public static byte currentStage;
    public static byte gameMode;
    public static boolean paused;
    public static boolean hudVisible;
    public static boolean isExtraMode;
    public static boolean isPaid;
    public static boolean isMusicOn;
    public static boolean bufferReady;
    public static boolean debugTiles;
    public static boolean isBusy;
    public static boolean isHard;
    public static boolean isNetwork;
    public static boolean isOnline;
    public static boolean isLocal;
    public static boolean showHint;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String[] stringTable;
    /**
     * Sized for the 320 x 240 screen that every drawing routine here assumes.
     */
    public static int[] backBuffer = new int[320 * 240];
    public static int barX = 60;
    public static int barY = 14;
    public static int alertDelay;
    public static int armamentIndex;
    public static int comboCount;
    public static int moveSpeed = 4;
    public static int emptyMarker = -1;
    public static int lastKeyRepeat = -1;
    public static int gainBase;
    public static int gainTarget;
    public static int pendingGain;
    public static int shopPage;
    public static int[] lastReward = new int[1];
    public static short[][] rewardTable = { { 0, 0, 0 } };
    public static byte[] levelOrder = { 21, 0, 1 };
    public static boolean[] achieved = new boolean[16];
    public static byte[] alertShown = new byte[16];
    public static int[] counterBuf = new int[8];
    public static int[] counters = new int[8];
    public static byte[] doneFlags = new byte[16];
    public static short[] expTable = new short[8];
    public static byte[] flagBytes = new byte[8];
    public static int[] itemCounts = new int[8];

    // ---- helpers ----
    public GameDataLoader loader;
    public DrawUtil draw;
    public GameDataLoader audio;
    public SmsPayScreen payScreen;
    public SmallGame smallGame;
    public MissionManager progress;
    public Options options = new Options();
    public StageInfo stageInfo = new StageInfo();

    // ---- objects of the stage ----
    public Player2 player;
    public Actor[] actors;
    public Actor[] waveFoes;
    public Actor activeActor;
    public Npc[] demoActors;
    public GameObject[] organs;
    public Assets[] platforms;
    public Assets[] mapObjects;
    public Sprite[] sceneSprites;
    public SpriteObject[] boxes;
    public Projectile[] goods;
    public Effect[] effects;
    public Enemy[] bullets;
    public Enemy[] enemyBullets;
    public Enemy2 pet;
    public MessageBox currentDialog;

    // ---- play state ----
    public byte activeMode;
    public byte activeSubmode = 9;
    public int stageIndex = 9;
    public byte gameState;
    public byte lastMode;
    public byte mapLoadState;
    public int levelTimer;
    public int scrollMode;
    public int nextScene = -1;
    public int mapIndex;
    public int mapRows;
    public int playerX;
    public int playerY;
    public int cameraX;
    public int cameraX2;
    public int cameraY2;
    public int cameraX3;
    public int cameraY3;
    public int columnIndex;
    public int endTick;
    public int hudTimer;
    public int bannerValue;
    public boolean busy;
    public boolean busy2;
    public boolean flags;
    public boolean blinkEnabled;
    public boolean isAlive;
    public boolean isDragging;
    public boolean isPausedAlt;
    public boolean scriptDone;
    public boolean dangerFlag;
    public boolean musicOn;
    public boolean musicPlaying;
    public byte[] bufferBytes = new byte[4];
    public byte[] mapFlags = new byte[8];
    public byte[][] tileSource = { { 0 } };

    // ---- map ----
    public short mapWidth;
    public short mapHeight;
    public byte[] mapCells;
    public byte[] mapAttributes;
    public byte[][] mapLinks;
    public byte[] mapTriggers;

    // ---- images ----
    public Image backImage;
    public byte backColumns;
    public Image[] backLayerImages;
    public byte[] layerFlags;
    public byte[] layerModes;
    public short[] layerPosX;
    public short[] layerPosY;
    public short[] layerSpeedX;
    public short[] layerSpeedY;
    public short[] layerWidth;
    public Image[] tileImages = new Image[128];
    /**
     * Each paired image field names the same array, so filling one fills the other.
     */
    public Image[] spriteImages = tileImages;
    public Image[] actImages = new Image[30];
    public Image[] monsterImages = actImages;
    public Image[] statusBarImages = new Image[22];
    public Image[] bannerImages = statusBarImages;
    public Image[] dialogImages = new Image[2];
    public Image[] buttonImages = dialogImages;
    public Image[] tipImages = new Image[1];
    public Image[] dialogImages2 = tipImages;
    public Image[] menuImages = new Image[7];
    public Image[] musicImages = new Image[4];
    public Image[] gmImages = new Image[1];
    public Image[] armLevelImages = new Image[16];
    public Image[] petImages = new Image[12];
    public Image[] airImages = new Image[4];
    public Image[] magicBackImages = new Image[4];
    public Image[] projectImages = new Image[4];
    public Image[] winImages = new Image[1];
    public Image[] worldMapImages = new Image[1];
    public Image[] worldMapMarkImages = new Image[2];

    /** Top-level state: 0 logo, 2 sound prompt, 3 main menu, 4 about, 15 sound, 18 game. */
    byte state;
    private int stateTicks;
    int menuIndex;
    private boolean soundChoice = true;
    private boolean running = true;
    private boolean suspended;
    private int pressedKey;
    private int pressedRaw;
    private static final int TICK_MS = 60;

    public GameCanvas() {
        // Set first, so objects created below can already reach the canvas through getInstance.
        instance = this;
        setFullScreenMode(true);
        loader = new GameDataLoader();
        draw = new DrawUtil();
        SpriteObject.setup(this, draw, loader);
        audio = loader;
        payScreen = new SmsPayScreen(this);
        progress = new MissionManager(this);
        smallGame = new SmallGame(this);
        // The game thread starts last, once every helper exists. The tables load on that thread,
        // not here.
        new Thread(this).start();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /** The global tables, loaded once in the order the loader needs them. */
    private void loadTables() {
        loader.loadOtherData(true);
        loader.loadOtherData(false);
        loader.loadDrawActorData();
        loader.loadDrawOtherData();
        loader.loadPersonData();
        loader.loadStringData();
        loader.loadCgData();
        stringTable = GameDataLoader.dialogStrings;
    }

    public void run() {
        // The tables load before the first state, whose resources setState then loads.
        loadTables();
        setState((byte) 0, (byte) 0);
        while (running) {
            long start = System.currentTimeMillis();
            // While suspended, nothing ticks or paints, but the loop keeps sleeping until
            // showNotify or a key resumes it.
            if (!suspended) {
                // A press is copied into tickKey for one tick and the pending slot is cleared, so
                // each press is seen once. A second press before the tick replaces the first.
                tickKey = pressedKey;
                pressedKey = 0;
                tickKeyCode = pressedRaw;
                pressedRaw = 0;
                // An exception in one tick is printed, and the loop goes on with the next tick.
                try {
                    tick();
                } catch (Exception e) {
                    System.out.println("tick error " + e);
                }
                // Cleared after the tick so that the paint and later key callbacks see no leftover
                // key.
                tickKey = 0;
                repaint();
                serviceRepaints();
            }
            // Ticks aim at 60 ms. A 45 ms tick sleeps 15 ms, and a slower tick still sleeps 5 ms
            // so other threads get to run.
            long wait = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One logic step of the current state. */
    private void tick() {
        ++stateTicks;
        switch (state) {
        case 0:
            // The logo leaves after 48 ticks (about 2.9 s), or on a key after 8 ticks.
            if (stateTicks > 48 || tickKey != 0 && stateTicks > 8) {
                setState((byte) 2, (byte) 0);
            }
            break;
        case 2:
            if (tickKey == 1 || tickKey == 2 || tickKey == 4 || tickKey == 8) {
                soundChoice = !soundChoice;
            } else if (tickKey == 16 || tickKey == 4096) {
                musicOn = soundChoice;
                if (musicOn) {
                    loader.playMusic();
                }
                setState((byte) 3, (byte) 3);
            }
            break;
        case 3:
            tickMenu();
            break;
        case 4:
            if (tickKey == 8192 || tickKey == 16 || tickKey == 4096) {
                setState((byte) 3, (byte) 3);
            }
            break;
        case 18:
            tickGame();
            break;
        case 15:
            if (tickKey == 1 || tickKey == 2 || tickKey == 4 || tickKey == 8 || tickKey == 16 || tickKey == 4096) {
                toggleMusic();
            } else if (tickKey == 8192) {
                setState((byte) 3, (byte) 3);
            }
            break;
        }
    }

    private void toggleMusic() {
        musicOn = !musicOn;
        if (musicOn) {
            loader.playMusic();
        } else {
            loader.stopMusic(true);
        }
    }

    private void tickMenu() {
        if (activeMode == 100 || activeMode == 101) {
            if (tickKey == 4 || tickKey == 8) {
                // scrollMode cycles through 1 to 4. Right maps s to s % 4 + 1, so 4 becomes 1.
                // Left maps s to (s + 2) % 4 + 1, so 1 becomes 4.
                scrollMode = (scrollMode + (tickKey == 4 ? 2 : 0)) % 4 + 1;
            } else if (SmsPayScreen.screen == 6 && tickKey == 8192) {
                SmsPayScreen.setScreen(0);
                tickKey = 0;
            }
            payScreen.handleInput();
            return;
        }
        int count = menuLabels().length;
        if (noSaveTicks > 0) {
            --noSaveTicks;
        }
        if (tickKey == 1 || tickKey == 4) {
            // Adding count - 1 steps back without a negative remainder. With 6 entries, 0 goes to
            // 5.
            menuIndex = (menuIndex + count - 1) % count;
        } else if (tickKey == 2 || tickKey == 8) {
            menuIndex = (menuIndex + 1) % count;
        } else if (tickKey == 16 || tickKey == 4096) {
            switch (menuIndex) {
            case 0:
                player = null;
                pet = null;
                currentStage = 21;
                // A new game clears every mission task to -1 and starts at task 0 on stage 21.
                for (int i = 0; i < MissionManager.taskStates.length; ++i) {
                    MissionManager.taskStates[i] = -1;
                }
                MissionManager.currentTask = 0;
                // isMusicOn is cleared before the loader starts, and tickGame waits for it to be
                // set again.
                isMusicOn = false;
                loader.startLoading(16);
                setState((byte) 18, (byte) 16);
                break;
            case 1:
                if (loader.loadScene()) {
                    player = new Player2();
                    pet = null;
                    loader.loadPerson(player);
                    // loadGameData consumes this flag and loads the saved point once the stage is
                    // built.
                    continuing = true;
                    setMode((byte) 0, (byte) 0);
                } else {
                    // With no save to continue, promptStrings[2] shows under the menu for 30
                    // ticks, about 1.8 s.
                    noSaveTicks = 30;
                }
                break;
            case 2:
                scrollMode = 1;
                SmsPayScreen.setScreen(0);
                setPhase((byte) 100);
                break;
            case 3:
                setState((byte) 15, (byte) 0);
                break;
            case 4:
                setState((byte) 4, (byte) 0);
                break;
            case 5:
                running = false;
                act_02.Twin.instance.destroyApp(true);
                break;
            }
        }
    }

    private static String[] menuLabels() {
        return GameDataLoader.menuStrings;
    }

    /** Text of the given entry of a string table, or an empty string when it is missing. */
    private static String text(String[] table, int index) {
        // Only the upper bound is checked. A missing table or an index past its end gives an empty
        // string.
        return table != null && index < table.length ? table[index] : "";
    }

    protected void paint(Graphics g) {
        DrawUtil.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setFont(font);
        switch (state) {
        case 0:
            // The logo frame advances every 12 ticks and holds the fourth frame from tick 36. The
            // back image cycles through 8 frames, one per tick.
            drawCentered(g, GameDataLoader.logoImages[Math.min(stateTicks / 12, 3)], 120);
            drawCentered(g, GameDataLoader.logoBackImages[stateTicks % 8], 200);
            break;
        case 2:
            drawCentered(g, musicImages[0], 100);
            g.setColor(0xFFFFFF);
            g.drawString(text(menuLabels(), 3), 160, 150, Graphics.TOP | Graphics.HCENTER);
            drawChoice(g, text(GameDataLoader.choiceStrings, 0), 120, 180, soundChoice);
            drawChoice(g, text(GameDataLoader.choiceStrings, 1), 200, 180, !soundChoice);
            break;
        case 3:
            drawMenu(g);
            // The menu is drawn first and then covered, so the pay screen shows alone.
            if (activeMode == 100 || activeMode == 101) {
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                payScreen.draw(g);
            }
            break;
        case 4:
            drawCentered(g, gmImages[0], 120);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < GameDataLoader.aboutStrings.length; ++i) {
                g.drawString(GameDataLoader.aboutStrings[i], 160, 70 + i * 30, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 18:
            // Until submode 9, the loading prompt shows, or the world map once the load is done.
            if (activeSubmode == 9) {
                drawGame(g);
            } else if (activeSubmode == 18 && isMusicOn) {
                drawWorldMap(g);
            } else {
                g.setColor(0xFFFFFF);
                g.drawString(text(GameDataLoader.promptStrings, 0), 160, 112, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 15:
            drawCentered(g, musicImages[2] != null ? musicImages[2] : musicImages[0], 100);
            g.setColor(0xFFFFFF);
            g.drawString(text(menuLabels(), 3), 160, 150, Graphics.TOP | Graphics.HCENTER);
            drawChoice(g, text(GameDataLoader.choiceStrings, musicOn ? 0 : 1), 160, 180, true);
            break;
        }
        if (suspended) {
            g.setColor(0xFFFFFF);
            g.drawString("||", 160, 112, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawMenu(Graphics g) {
        drawCentered(g, gmImages[0], 120);
        String[] labels = menuLabels();
        for (int i = 0; labels != null && i < labels.length; ++i) {
            int y = 40 + i * 28;
            Image button = menuImages[i];
            if (button != null) {
                g.drawImage(button, 160, y, Graphics.TOP | Graphics.HCENTER);
            }
            drawChoice(g, labels[i], 160, y + 4, i == menuIndex);
        }
        if (noSaveTicks > 0) {
            g.setColor(0xFFFFFF);
            g.drawString(text(GameDataLoader.promptStrings, 2), 160, 222, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawChoice(Graphics g, String label, int x, int y, boolean selected) {
        g.setColor(selected ? 0xFFE000 : 0xA0A0A0);
        g.drawString(selected ? "> " + label + " <" : label, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawCentered(Graphics g, Image img, int y) {
        if (img != null) {
            g.drawImage(img, 160, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void pauseGame() {
        suspended = true;
        if (musicOn) {
            loader.stopMusic(false);
        }
        repaint();
    }

    private void resumeGame() {
        // Only a suspended canvas resumes, so a showNotify with no hideNotify before it does not
        // start the music again.
        if (suspended) {
            suspended = false;
            if (musicOn) {
                loader.playMusic();
            }
        }
    }

    protected void hideNotify() {
        pauseGame();
    }

    protected void showNotify() {
        resumeGame();
    }

    // ---- keys ----

    /** The game-key code of a MIDP key code (see README). */
    private static int keyMask(int keyCode) {
        // Each direction and fire accepts either its negative device code or its number key. Any
        // other code gives 0, which every check treats as no key.
        switch (keyCode) {
        case -1: case KEY_NUM2: return 1;
        case -2: case KEY_NUM8: return 2;
        case -3: case KEY_NUM4: return 4;
        case -4: case KEY_NUM6: return 8;
        case -5: case KEY_NUM5: return 16;
        case KEY_NUM0: return 32;
        case KEY_NUM1: return 64;
        case KEY_NUM3: return 128;
        case KEY_NUM7: return 256;
        case KEY_NUM9: return 512;
        case -6: case -21: return 4096;
        case -7: case -22: return 8192;
        default: return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        if (suspended) {
            // A key pressed while suspended only resumes the game. It is not stored, so it does
            // not act in the game.
            resumeGame();
            return;
        }
        pressedRaw = keyCode;
        pressedKey = keyMask(keyCode);
        heldKeys |= pressedKey;
    }

    /** A released key is no longer held; keyReleased(0), the game's own call, drops this tick's key. */
    public void keyReleased(int keyCode) {
        // keyMask(0) is 0, so this call leaves heldKeys alone and only drops the current tick's
        // key.
        if (keyCode == 0) {
            tickKey = 0;
        }
        heldKeys &= ~keyMask(keyCode);
    }

    public static boolean isKeyHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    public boolean isKeyHeld() {
        return heldKeys != 0;
    }

    // ---- states and phases ----

    public void setState(byte state, byte next) {
        this.state = state;
        activeSubmode = next;
        stageIndex = next;
        // stateTicks restarts with each state, so every state's timers count from that state's
        // start.
        stateTicks = 0;
        loader.loadResourcesFor(state, true);
    }

    /** Starts the loader's action (0 loads stage currentStage) behind the loading screen. */
    public void setMode(byte action, byte next) {
        isMusicOn = false;
        loader.startLoading(action);
        setState((byte) 18, action);
    }

    /** Leaves for a stage; the player arrives at the target map's exit zone number entry. */
    private void travel(int stage, int entry) {
        if (stage < 0) {
            for (int i = 0; i < levelOrder.length; ++i) {
                // The world map opens on the stage just left. If that stage appears more than
                // once, the last match wins.
                if (levelOrder[i] == currentStage) {
                    mapIndex = i;
                }
            }
            setMode((byte) 18, (byte) 0);
            return;
        }
        currentStage = (byte) stage;
        arrivalEntry = entry;
        setMode((byte) 0, (byte) 0);
    }

    /** The world map: the stages of levelOrder that the player has been to can be chosen. */
    private void tickWorldMap() {
        int count = levelOrder.length;
        if (tickKey == 4 || tickKey == 1) {
            // Skips stages not yet visited. At least one mapFlags entry within levelOrder must be
            // set, or the loop never ends; loadGameData sets the current stage's entry.
            do {
                mapIndex = (mapIndex + count - 1) % count;
            } while (mapFlags[mapIndex] == 0);
        } else if (tickKey == 8 || tickKey == 2) {
            do {
                mapIndex = (mapIndex + 1) % count;
            } while (mapFlags[mapIndex] == 0);
        } else if (tickKey == 16 || tickKey == 4096) {
            travel(levelOrder[mapIndex], 0);
        }
    }

    private void drawWorldMap(Graphics g) {
        drawCentered(g, worldMapImages[0], 120);
        for (int i = 0; i < levelOrder.length; ++i) {
            if (mapFlags[i] != 0) {
                // Marks spread over 240 px from x 40, so three stages sit at 40, 160 and 280.
                int x = 40 + i * 240 / Math.max(levelOrder.length - 1, 1);
                Image mark = worldMapMarkImages[i == mapIndex ? 1 : 0];
                if (mark != null) {
                    g.drawImage(mark, x, 120, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawChoice(g, String.valueOf(levelOrder[i]), x, 140, i == mapIndex);
            }
        }
    }

    /** Sets the in-level phase; a message phase (3, 5, 19) remembers the phase it interrupts. */
    public void setPhase(byte phase) {
        // A message over a message keeps the phase from before the first one, so the last close
        // returns there.
        if ((phase == 3 || phase == 5 || phase == 19) && activeMode != 3 && activeMode != 5 && activeMode != 19) {
            phaseBeforeMessage = activeMode;
        }
        activeMode = phase;
    }

    private byte phaseBeforeMessage;

    /** Shows message index of the dialog table; it stays until a key closes it. */
    public void setMessage(int index) {
        currentDialog = new MessageBox(MessageBox.wrapText(labelFor(index), font, MessageBox.textWidth), this);
        // With closeAt at its maximum the box never times out. Only a key, or drawHud dropping it,
        // ends the message.
        currentDialog.closeAt = Integer.MAX_VALUE;
    }

    /** A script's message event: event is the index of the message to show. */
    public void runEvent(int event) {
        setMessage(event);
    }


    // ---- play ----

    /** One tick of state 18: waits for the loader, then runs the stage. */
    private void tickGame() {
        if (activeSubmode != 9) {
            // Proceeds only once isMusicOn is set again and at least two ticks of state 18 have
            // passed, so the loading screen has been painted.
            if (isMusicOn && stateTicks > 1) {
                if (activeSubmode == 18) {
                    tickWorldMap();
                    return;
                }
                // Only submode 16, the new game's loader action, skips building the stage objects
                // here.
                if (activeSubmode != 16) {
                    loadGameData();
                }
                resetGame();
                // From submode 9 on, tickGame runs the stage and paint draws it.
                activeSubmode = 9;
                stageIndex = 9;
            }
            return;
        }
        if (activeMode == 100 || activeMode == 101) {
            player.payScreen.handleInput();
            return;
        }
        if (activeMode == 14) {
            smallGame.handleKey(tickKey);
            smallGame.update();
            return;
        }
        if (activeMode == 7) {
            tickGameMenu();
            return;
        }
        // Key 4096 opens the in-game menu only from phase 0, after the menu's images are loaded.
        if (activeMode == 0 && tickKey == 4096) {
            loader.loadSceneImages(7, true);
            menuPage = 0;
            setPhase((byte) 7);
            return;
        }
        if (activeMode == 2) {
            if (tickKey == 16 || tickKey == 4096 || tickKey == 8192) {
                loader.loadResourcesFor(3, true);
                setState((byte) 3, (byte) 3);
                setPhase((byte) 0);
            }
            return;
        }
        // A message phase closes when drawHud has dropped the dialog or on key 16, 4096 or 8192.
        // tickKey is cleared so the same press does not also act on the player this tick.
        if ((activeMode == 3 || activeMode == 5 || activeMode == 19)
                && (currentDialog == null || tickKey == 16 || tickKey == 4096 || tickKey == 8192)) {
            currentDialog = null;
            setPhase(phaseBeforeMessage);
            tickKey = 0;
        }
        // A cutscene holds the stage: nothing else updates until it ends.
        if (nextScene >= 0) {
            tickCutscene();
            return;
        }
        // A script in phase 4 or 16 ends when it reports done or its frame runs past the script's
        // length. The player then goes back to phase 0.
        if ((activeMode == 4 || activeMode == 16) && player.actionId != -1 && (scriptDone || player.frameIndex >= GameDataLoader.personScripts[player.actionId].length)) {
            scriptDone = false;
            player.actionId = -1;
            setPhase((byte) 0);
        }
        // Keys reach the player only in phases 0 and 16; in other phases he updates without input.
        // Stage 3 uses handleKeyPress instead of handleKeyInput.
        if (activeMode == 0 || activeMode == 16) {
            if (currentStage == 3) {
                player.handleKeyPress(tickKey);
            } else {
                player.handleKeyInput(tickKey);
            }
        }
        player.update();
        updateAll(demoActors);
        if (isBusy) {
            // A healer refilled HP and MP: its line is the one before the talker's.
            isBusy = false;
            setPhase((byte) 3);
            setMessage(stringTable.length - 2);
        }
        updateAll(actors);
        updateAll(sceneSprites);
        updateAll(platforms);
        updateAll(mapObjects);
        updateAll(bullets);
        updateAll(enemyBullets);
        updateAll(effects);
        updateAll(goods);
        updateAll(drops);
        for (int i = 0; organs != null && i < organs.length; ++i) {
            organs[i].update();
        }
        if (pet.active) {
            pet.update();
        }
        // The small game starts only on key 16, not 4096. It also needs phase 0, gameState 14 and
        // an engaged NPC of kind 14.
        if (tickKey == 16 && activeMode == 0 && gameState == 14 && touching(14)) {
            loader.loadSceneImages(14, true);
            smallGame.init();
            setPhase((byte) 14);
        }
        updateCombat();
        followPlayer();
        if (shakeTicks > 0) {
            --shakeTicks;
        }
    }

    private Image cutscene;

    /** Shows the cutscene image cg/<nextScene> until a key or 100 ticks; it is then seen. */
    private void tickCutscene() {
        if (cutscene == null) {
            cutscene = GameDataLoader.loadImage(GameDataLoader.buildPath("cg/" + nextScene));
            // stateTicks restarts when the image loads, so the 100 ticks (6 s) count from the
            // start of the cutscene.
            stateTicks = 0;
        }
        if (tickKey != 0 || stateTicks > 100) {
            // The scene is marked as seen at index nextScene. paused is cleared so the camera
            // follows the player again.
            DrawUtil.scratchBuffer[nextScene] = 1;
            nextScene = -1;
            cutscene = null;
            paused = false;
        }
    }

    /** Whether the player touches an NPC of the given kind. */
    private boolean touching(int kind) {
        for (int i = 0; demoActors != null && i < demoActors.length; ++i) {
            if (demoActors[i].engaged && demoActors[i].attackKind == kind) {
                return true;
            }
        }
        return false;
    }

    private int menuPage;
    private int menuRow;

    /** The in-game menu: left and right turn the pages, back closes it. */
    private void tickGameMenu() {
        if (tickKey == 4 || tickKey == 8) {
            // Adding 3 steps back one page among the 4 pages. Rows wrap among 3 the same way,
            // adding 2 to go up.
            menuPage = (menuPage + (tickKey == 4 ? 3 : 1)) % 4;
            menuRow = 0;
        } else if (tickKey == 8192) {
            setPhase((byte) 0);
        } else if (tickKey == 1 || tickKey == 2) {
            menuRow = (menuRow + (tickKey == 1 ? 2 : 1)) % 3;
        } else if (tickKey == 16 || tickKey == 4096) {
            if (menuPage == 0) {
                toggleMusic();
            } else if (menuPage == 2 && Player2.ammo[menuRow] > 0) {
                Player2.weaponKind = (byte) menuRow;
                GameCanvas.armamentIndex = menuRow;
            }
        }
    }

    private void drawGameMenu(Graphics g) {
        drawCentered(g, gmImages[0], 120);
        for (int i = 0; i < 4; ++i) {
            drawChoice(g, DrawUtil.menuTitles[i], 40 + i * 80, 20, i == menuPage);
        }
        g.setColor(0xFFFFFF);
        int anchor = Graphics.TOP | Graphics.LEFT;
        switch (menuPage) {
        case 0:
            drawChoice(g, text(menuLabels(), 3) + ": " + text(GameDataLoader.choiceStrings, musicOn ? 0 : 1), 160, 60, true);
            break;
        case 1: {
            int task = progress.getCurrentTask();
            // Task table entries are one-based string indices: column 2 while the task is not
            // started, column 0 otherwise.
            String[] lines = MessageBox.wrapText(labelFor(MissionManager.taskTable[task][progress.isNotStarted(task) ? 2 : 0] - 1),
                    font, 280);
            for (int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], 20, 60 + i * 18, anchor);
            }
            break;
        }
        case 2:
            for (int i = 0; i < 3; ++i) {
                drawChoice(g, (i == Player2.weaponKind ? "* " : "") + (i + 1) + ": " + Player2.ammo[i] + "/" + Player2.ammoCapacity[i]
                        + "  Lv" + Player2.levelUps[i] + "  +" + Player2.healthBonus[i], 160, 60 + i * 24, i == menuRow);
            }
            break;
        default:
            for (int i = 0; i < 8; ++i) {
                BoundedValue value = player.properties[i];
                // The eight properties sit in two columns of four: 0 to 3 at x 40 and 4 to 7 at x
                // 170, in rows 24 px apart from y 60.
                g.drawString(i + ": " + value.value + (value.cap != 0 ? " / " + value.cap : ""), 40 + i / 4 * 130, 60 + i % 4 * 24, anchor);
            }
            g.drawString("ATK " + player.getMaxStat(0), 40, 160, anchor);
        }
    }

    private static void updateAll(SpriteObject[] objects) {
        for (int i = 0; objects != null && i < objects.length; ++i) {
            if (objects[i] != null && objects[i].active) {
                objects[i].update();
            }
        }
    }

    private static void renderAll(Graphics g, SpriteObject[] objects) {
        for (int i = 0; objects != null && i < objects.length; ++i) {
            if (objects[i] != null && objects[i].active && objects[i].visible) {
                // Enemy and Boss draw through draw(g); every other object draws through render(g).
                if (objects[i] instanceof Enemy) {
                    ((Enemy) objects[i]).draw(g);
                } else if (objects[i] instanceof Boss) {
                    ((Boss) objects[i]).draw(g);
                } else {
                    objects[i].render(g);
                }
            }
        }
    }

    /** The camera keeps the player in view inside the map, unless a script moves it. */
    private void followPlayer() {
        // A camera lock of -1 on both axes means the camera is free. A script lock or a pause
        // leaves the camera where it is.
        if (player.cameraLockX != -1 || player.cameraLockY != -1 || paused) {
            return;
        }
        columnIndex = cameraX2;
        cameraX3 = cameraY2;
        cameraY3 = cameraY2;
        moveBy(player.posX, player.posY);
    }

    private static int clamp(int value, int max) {
        // Keeps value within 0..max. When the map is smaller than the screen, max is negative and
        // the result is 0.
        return value > max ? Math.max(max, 0) : Math.max(value, 0);
    }

    private static int rows(short[][] table) {
        return table == null ? 0 : table.length;
    }

    /** Builds the objects of the loaded stage from the loader's tables. */
    public void loadGameData() {
        mapRows = mapHeight;
        stageInfo.id = currentStage;
        // A new pet is built whenever either the player or the pet is missing. An existing player
        // is kept.
        if (player == null || pet == null) {
            player = player == null ? new Player2() : player;
            pet = new Enemy2();
        }
        int entry = arrivalEntry * 4;
        // Each zone takes four bytes, so entry n starts at byte 4n. An entry with no complete zone
        // falls back to (48, 32).
        if (mapTriggers != null && entry + 3 < mapTriggers.length) {
            // The arrival point is the exit zone's bottom centre in pixels: x = (col * 2 + width)
            // * 8 and y = (row + height) * 16. Zone bytes {5, 3, 2, 4} give x 96 and y 112. The
            // bytes are read unsigned, so each field runs from 0 to 255 tiles.
            player.setPosition((((mapTriggers[entry] & 0xFF) << 1) + (mapTriggers[entry + 2] & 0xFF)) << 3,
                    ((mapTriggers[entry + 1] & 0xFF) + (mapTriggers[entry + 3] & 0xFF)) << 4);
        } else {
            player.setPosition(48, 32);
        }
        // The saved point loads after the zone position, so a continued game overrides the arrival
        // point.
        if (continuing) {
            loader.loadPoint(player);
            continuing = false;
        }
        // Reset so that a later rebuild that did not come through travel uses zone 0.
        arrivalEntry = 0;
        // The exits start disarmed on arrival, so a player placed inside an exit zone does not
        // leave again at once. enterRegion arms them once he stands outside every zone.
        exitsArmed = false;
        for (int i = 0; i < levelOrder.length; ++i) {
            if (levelOrder[i] == currentStage) {
                mapFlags[i] = 1;
            }
        }
        player.visible = true;
        player.setState((byte) 3);
        // The pools are filled completely here, because chooseBlock and the update loops read
        // every slot with no null check. bullets holds 24 objects; the other pools hold 32.
        bullets = new Enemy[24];
        enemyBullets = new Enemy[32];
        effects = new Effect[32];
        goods = new Projectile[32];
        drops = new Projectile[32];
        swingState = -1;
        for (int i = 0; i < 32; ++i) {
            if (i < bullets.length) {
                bullets[i] = new Enemy();
            }
            enemyBullets[i] = new Enemy();
            effects[i] = new Effect();
            goods[i] = new Projectile();
            drops[i] = new Projectile();
        }
        if (pet.spawned) {
            // A spawned pet starts 20 px left of the player and 30 px above him.
            pet.posX = player.posX - 20;
            pet.posY = player.posY - 30;
        }
        demoActors = new Npc[rows(GameDataLoader.npcData)];
        for (int i = 0; i < demoActors.length; ++i) {
            demoActors[i] = new Npc(i);
        }
        placeFoes();
        placeGoods();
        mapObjects = new Assets[rows(GameDataLoader.objectData)];
        for (int i = 0; i < mapObjects.length; ++i) {
            mapObjects[i] = new Assets(i, 0);
        }
        platforms = new Assets[rows(GameDataLoader.platformData)];
        for (int i = 0; i < platforms.length; ++i) {
            platforms[i] = new Assets(i, 100);
            platforms[i].active = true;
        }
        // Hazard rows come first as kind 2, then scene objects as kind 3 with their own row
        // numbers. With 3 hazards, slots 3 and 4 are scene rows 0 and 1.
        sceneSprites = new Sprite[rows(GameDataLoader.hazardData) + rows(GameDataLoader.sceneObjects)];
        for (int i = 0; i < sceneSprites.length; ++i) {
            int sceneRow = i - rows(GameDataLoader.hazardData);
            sceneSprites[i] = sceneRow < 0 ? new Sprite(i, 2) : new Sprite(sceneRow, 3);
        }
        // Every stage build saves the scene, point and person, so a continue resumes at the last
        // stage entered.
        loader.saveScene();
        loader.savePoint(player);
        loader.savePerson(player);
        // Without this reset, these statics would carry the previous stage's state into this one.
        Assets.reverse = false;
        Assets.pendingReset = false;
        OrganSwitch.isPowered = false;
        organs = new GameObject[rows(GameDataLoader.organData)];
        for (int i = 0; i < organs.length; ++i) {
            // Column 3 of an organData row chooses the class, and the row number goes to
            // loadSprite.
            organs[i] = newOrgan(GameDataLoader.organData[i][3]);
            organs[i].loadSprite(i);
        }
    }

    /** The organ class of an organData row: column 3 (group) names it. */
    private static GameObject newOrgan(int group) {
        switch (group) {
        case 1:
            return new OrganSwitch();
        case 2:
            return new OrganSwitch2();
        case 3:
            return new SlidingPlatform();
        case 4:
            return new StaticSprite();
        case 5:
            return new StepMover();
        default:
            return new OrganMover();
        }
    }

    /** Starts play on the built stage: camera on the player, normal phase, no dialog. */
    public void resetGame() {
        activeMode = 0;
        currentDialog = null;
        paused = false;
        scriptDone = false;
        player.actionId = -1;
        // Clears the bytes that drawGame reads for its fades.
        for (int i = 0; i < bufferBytes.length; ++i) {
            bufferBytes[i] = 0;
        }
        short[][][] scripts = GameDataLoader.personScripts;
        // A stage with a non-empty person script runs that script from the start, in phase 16.
        if (scripts != null && currentStage < scripts.length && scripts[currentStage].length > 0) {
            // The stage's script runs beside play: its key waits are met by the player's own keys.
            activeMode = 16;
            player.setAction(currentStage);
        }
        followPlayer();
    }

    private int shakeTicks;
    /** Drops of defeated foes: they fly into the player (Projectile), apart from the goods. */
    private Projectile[] drops;
    private int arrivalEntry;
    private boolean continuing;
    private int noSaveTicks;
    private boolean exitsArmed;

    private void drawGame(Graphics g) {
        int shakeX = 0;
        int shakeY = 0;
        if (shakeTicks > 0) {
            // While shaking, the field alternates 2 px right and 2 px left each tick. The y offset
            // never changes.
            shakeX = (shakeTicks & 1) == 0 ? 2 : -2;
        }
        g.translate(shakeX, shakeY);
        g.setColor(0x203048);
        g.fillRect(0, 0, 320, 240);
        drawMap(g);
        renderAll(g, sceneSprites);
        renderAll(g, mapObjects);
        renderAll(g, platforms);
        for (int i = 0; organs != null && i < organs.length; ++i) {
            if (organs[i].isActive()) {
                organs[i].render(g);
            }
        }
        renderAll(g, demoActors);
        renderAll(g, actors);
        renderAll(g, goods);
        renderAll(g, drops);
        if (pet.visible) {
            pet.render(g);
        }
        if (player.visible) {
            player.render(g);
        }
        renderAll(g, bullets);
        renderAll(g, enemyBullets);
        renderAll(g, effects);
        // The shake offset is undone before the HUD, so only the play field moves.
        g.translate(-shakeX, -shakeY);
        DrawUtil.resetClip(g);
        drawHud(g);
        DrawUtil.drawFadeBands(g);
        if (bufferBytes[0] != 0 && fadeStart) {
            DrawUtil.fadeLevel = 255;
        }
        // fadeStart remembers whether bufferBytes[0] was 0 on the last frame. fadeLevel is
        // therefore set to 255 only on the frame it turns non-zero, not on every frame while it
        // stays set.
        fadeStart = bufferBytes[0] == 0;
        if (bufferBytes[0] != 0 || bufferBytes[3] != 0) {
            DrawUtil.updateFadeLevel(g, Player2.respawning, 40);
        }
        if (nextScene >= 0) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            drawCentered(g, cutscene, 120);
        } else if (Player2.pendingScript != null && (activeMode == 4 || activeMode == 16)) {
            drawCentered(g, tipImages[0], 60);
            g.setColor(0xFFFFFF);
            // The prompt names the key the pending script waits for.
            g.drawString(text(GameDataLoader.promptStrings, 4) + " " + keyName(Player2.pendingScript[1]), 160, 54,
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (activeMode == 100 || activeMode == 101) {
            player.payScreen.draw(g);
        } else if (activeMode == 14) {
            smallGame.draw(g);
        } else if (activeMode == 7) {
            drawGameMenu(g);
        } else if (activeMode == 2) {
            g.setColor(0);
            g.fillRect(0, 90, 320, 60);
            g.setColor(0xFF4040);
            g.drawString(text(GameDataLoader.promptStrings, 1), 160, 112, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private boolean fadeStart = true;

    /** Draws the visible map cells: mapAttributes holds the tile of the background sheet. */
    private void drawMap(Graphics g) {
        if (mapCells == null || backImage == null || backColumns == 0) {
            return;
        }
        // Cells are 16 px. The loops cover 21 columns and 16 rows from the first visible cell, one
        // more of each than 320 x 240 holds, to draw the partial cells at the edges.
        int firstCol = cameraX2 >> 4;
        int firstRow = cameraY2 >> 4;
        for (int row = firstRow; row <= firstRow + 15 && row < mapHeight; ++row) {
            for (int col = firstCol; col <= firstCol + 20 && col < mapWidth; ++col) {
                int tile = mapAttributes[row * mapWidth + col] & 0xFF;
                // Tile 0 is an empty cell; tile n is frame n - 1 of the background sheet.
                if (tile != 0) {
                    DrawUtil.drawTiled(g, col * 16 - cameraX2, row * 16 - cameraY2, 16, 16, tile - 1, backImage);
                }
            }
        }
    }

    /** HP and MP bars, lives, money and level. */
    private void drawHud(Graphics g) {
        BoundedValue hp = player.properties[0];
        BoundedValue mp = player.properties[1];
        g.setColor(0x400000);
        g.fillRect(4, 4, 102, 8);
        g.fillRect(4, 14, 102, 6);
        g.setColor(0xE02020);
        // Bars are 100 px when full. The cap is taken as at least 1, so a zero cap does not divide
        // by zero. HP 30 of 120 fills 25 px.
        g.fillRect(5, 5, hp.value * 100 / Math.max(hp.cap, 1), 6);
        g.setColor(0x2060E0);
        g.fillRect(5, 15, mp.value * 100 / Math.max(mp.cap, 1), 4);
        g.setColor(0xFFFFFF);
        g.drawString("x" + player.properties[2].value + "  Lv" + player.properties[7].value + "  $" + player.properties[6].value,
                110, 2, Graphics.TOP | Graphics.LEFT);
        drawCombat(g);
        if (currentDialog != null) {
            currentDialog.drawPanel(g);
            // Dropping the invisible dialog here is what lets tickGame close a message phase.
            if (!currentDialog.visible) {
                currentDialog = null;
            }
        }
    }

    /** Undoes the death after a paid revive: the player stands again where he fell, full HP. */
    public void revivePlayer(int x, int y) {
        // A fall inside the map revives the player at the given point. Below the last row, the
        // saved point is loaded instead.
        if (y < mapRows * 16) {
            player.setPosition(x, y);
        } else {
            loader.loadPoint(player);
        }
        player.changeProperty(2, Actor.propertyTable[2][1]);
        player.changeProperty(0, player.properties[0].cap);
        player.setState((byte) 0);
        player.visible = true;
        pet.visible = pet.spawned;
        moveBy(player.posX, player.posY);
    }

    /** The respawn starts: scripted camera moves and the shake stop. */
    public void resetScroll() {
        player.cameraLockX = -1;
        player.cameraLockY = -1;
        shakeTicks = 0;
    }

    /** The respawn ends: the HUD's transient messages are cleared. */
    public void resetInfo() {
        hudTimer = 0;
        bannerValue = 0;
        currentDialog = null;
    }

    public void clearPending() {
    }

    public void clearPending2() {
    }

    public void flipDirection() {
    }

    public void initRollMap(int stage, int start) {
    }

    public static boolean inMenuState() {
        return false;
    }

    // ---- camera ----

    /** Centres the camera on a point (the player after a respawn). */
    public void moveBy(int x, int y) {
        // The point sits 160 px from the left of the view and 150 px from the top. A map 40
        // columns wide allows at most 640 - 320 = 320, so a player at x 500 gives 340, which is
        // clamped to 320.
        cameraX2 = clamp(x - 160, mapWidth * 16 - 320);
        cameraY2 = clamp(y - 150, mapHeight * 16 - 240);
    }

    public void placeCamera(int x, int y) {
        cameraX2 = x;
        cameraY2 = y;
    }

    public int[] buildRects() {
        return new int[] { cameraX2, cameraY2, 320, 240 };
    }

    public int[] collectIds() {
        return buildRects();
    }

    public int[] computeRect(int x, int y, int w, int h) {
        return new int[] { x, y, w, h };
    }

    public void fillArea(int xTable, int yTable, int xIndex, int yIndex) {
        // The shake length comes from the larger index. setTrigger's call gives effectId + 1
        // ticks, so 6 gives 7.
        shakeTicks = Math.max(xIndex, yIndex) + 1;
    }

    public static void fillBackBuffer(int argb) {
        for (int i = backBuffer.length - 1; i >= 0; --i) {
            backBuffer[i] = argb;
        }
    }

    // ---- map ----

    public int getSlotX(int x) {
        // Shifting by 4 divides by the 16 px cell and also rounds down for negative x: -1 gives
        // cell -1, not 0.
        return x >> 4;
    }

    public int getSlotY(int y) {
        return y >> 4;
    }

    /** The collision code of a map cell; outside the map, columns are walls and rows are air. */
    public int computeSlot(int col, int row) {
        if (col < 0 || col >= mapWidth) {
            return 0;
        }
        if (row < 0 || row >= mapHeight) {
            return 1;
        }
        // Cells are stored row by row, mapWidth cells per row.
        return mapCells[row * mapWidth + col];
    }

    public int findSlot(int col, int row) {
        return computeSlot(col, row);
    }

    // ---- objects ----

    public static boolean intersects(int[] a, int[] b) {
        return SpriteObject.intersects(a, b);
    }

    /** The first free object of a pool, or null when all are in use. */
    public SpriteObject chooseBlock(SpriteObject[] pool) {
        for (int i = 0; pool != null && i < pool.length; ++i) {
            // Every slot must be non-null. A null pool gives null, the same as a full one.
            if (!pool[i].active) {
                return pool[i];
            }
        }
        return null;
    }

    public SpriteObject labelFor(SpriteObject[] pool) {
        return chooseBlock(pool);
    }

    /** A text of the dialog table. */
    public String labelFor(int id) {
        return text(stringTable, id);
    }

    /** The first active object whose bounds meet rect. */
    public SpriteObject findActorAt(int[] rect, SpriteObject[] objects) {
        for (int i = 0; objects != null && i < objects.length; ++i) {
            if (objects[i] != null && objects[i].active && intersects(rect, objects[i].getBounds())) {
                return objects[i];
            }
        }
        return null;
    }

    /** The first active effect of the given type whose bounds meet rect. */
    public Effect findEffectAt(int[] rect, int effectType) {
        for (int i = 0; effects != null && i < effects.length; ++i) {
            if (effects[i].active && effects[i].effectType == effectType && intersects(rect, effects[i].getBounds())) {
                return effects[i];
            }
        }
        return null;
    }



    public void onPlayerTouch(int[] rect, int power) {
    }

    /** The exit zone (mapTriggers: col, row, width, height in tiles) that box meets, or -1. */
    private int exitAt(int[] box) {
        for (int i = 0; mapTriggers != null && i + 3 < mapTriggers.length; i += 4) {
            // Zones are stored in tiles and compared in pixels: bytes {5, 3, 2, 4} give the rect
            // 80, 48, 32, 64. The zone number is the byte offset divided by 4.
            int[] zone = { (mapTriggers[i] & 0xFF) << 4, (mapTriggers[i + 1] & 0xFF) << 4,
                    (mapTriggers[i + 2] & 0xFF) << 4, (mapTriggers[i + 3] & 0xFF) << 4 };
            if (intersects(box, zone)) {
                return i >> 2;
            }
        }
        return -1;
    }

    /** Whether the player stands in an exit zone; leaving every zone arms the exits again. */
    public boolean enterRegion(int[] box) {
        boolean inside = exitAt(box) != -1;
        if (!inside) {
            exitsArmed = true;
        }
        return inside;
    }

    /** Walking into an armed exit zone leaves for the stage its map link names. */
    public void activateLevel(int[] box) {
        int exit = exitAt(box);
        if (exit != -1 && exitsArmed && mapLinks != null && exit < mapLinks.length) {
            // The exits are disarmed before travel, so the same zone cannot fire again before the
            // player leaves it. A negative stage in mapLinks goes to the world map.
            exitsArmed = false;
            travel(mapLinks[exit][0], mapLinks[exit][1]);
        }
    }

    /**
     * Links the player to the ladder (organ kind 12) or rope (kind 17) its box meets; up or down
     * on a ladder starts the climb, a rope is caught in the air.
     */
    public void applyRects(int[] box) {
        // Cleared first, so the link lasts only while the box meets a ladder or rope. If several
        // meet it, the last one in organs wins.
        player.linkedCollidable = null;
        for (int i = 0; organs != null && i < organs.length; ++i) {
            int kind = organs[i].getKind();
            if ((kind == 12 || kind == 17) && organs[i].isActive() && intersects(box, organs[i].getBounds())) {
                player.linkedCollidable = organs[i];
                int state = player.animIndex;
                if (kind == 12 && (state <= 1 || state >= 3 && state <= 5) && (isKeyHeld(1) || isKeyHeld(2))) {
                    // Starting a climb snaps the player to the ladder's centre x.
                    player.setPosition(organs[i].getX() + organs[i].getWidth() / 2, player.posY);
                    player.setState((byte) 19);
                } else if (kind == 17 && state >= 3 && state <= 5) {
                    // A caught rope puts the player 40 px below the rope's bottom edge.
                    player.setPosition(player.posX, organs[i].getY() + organs[i].getHeight() + 40);
                    player.setState((byte) 42);
                }
            }
        }
    }



    /** The platform (an Assets of bounds, the objectData objects) that box meets, or null. */
    public Assets findSpriteAt(int[] box) {
        return (Assets) findActorAt(box, mapObjects);
    }

    /** The player's attack state and frame at the last attack box, so one swing counts once. */
    private int swingState = -1;
    private int swingFrame;

    /**
     * The player's attack box hits organs: a switch (group 1, 2) is woken from its reset
     * animation and gains a stage, up to 4, with its decay timer restarted; a sliding platform
     * (group 3) starts its move. A swing is one run of an attack state, the hit-stop included.
     */
    public void checkInteractables(int[] box) {
        if (box == null) {
            return;
        }
        // A new swing is a change of attack state, or the same state starting over at a lower
        // frame number. Only the first box of a swing hits, so a box that lasts several frames
        // raises a switch by one stage, not one per frame.
        boolean newSwing = player.animIndex != swingState || player.frameNo < swingFrame;
        swingState = player.animIndex;
        swingFrame = player.frameNo;
        for (int i = 0; newSwing && organs != null && i < organs.length; ++i) {
            GameObject organ = organs[i];
            if (organ.isActive() && intersects(box, organ.getHitBox())) {
                switch (organ.getLayer()) {
                case 1:
                case 2:
                    organ.setLocked(true);
                    // Stages stop at 4. Further hits still lock the switch and restart its timer.
                    if (organ.getDepth() < 4) {
                        organ.setMode(organ.getDepth() + 1);
                    }
                    organ.setPhase(20);
                    break;
                case 3:
                    organ.setHit(true);
                    break;
                }
            }
        }
    }

    /** A switch fired: a non-zero effectId shakes the screen for that many ticks. */
    public void setTrigger(byte effectId, byte actionCode, byte objId) {
        if (effectId > 0) {
            fillArea(-1, 0, -1, effectId);
        }
    }

    /**
     * A switch's action on the organ or map object numbered objId:
     * 1 runs platform objId, 10 reverses the turning platforms, 3 sets organ objId's speed to 2
     * (a still mover starts, a laser turns off), 5 switches the organ on, 6 off, 7 hits it (a
     * sliding platform moves, a one-shot mover plays), 8 runs and shows platform objId, 9 swaps
     * two shutters (objId = high id << 4 | low id: the high one closes, the low one comes
     * back), 11 arms or powers switch objId, 12 drops platform objId.
     */
    public void triggerAuto(byte actionCode, byte objId) {
        // An id that is out of range or negative gives null, so actions on a missing organ or
        // platform do nothing.
        GameObject organ = organs != null && objId >= 0 && objId < organs.length ? organs[objId] : null;
        Assets platform = mapObjects != null && objId >= 0 && objId < mapObjects.length ? mapObjects[objId] : null;
        switch (actionCode) {
        case 1:
        case 8:
            if (platform != null) {
                platform.done = false;
                platform.visible = true;
            }
            break;
        case 10:
            Assets.reverse = !Assets.reverse;
            break;
        case 9:
            // The high nibble's shutter closes and the low nibble's comes back: objId 0x52 closes
            // shutter 5 and brings back shutter 2. The mask keeps both ids in 0..15.
            moveShutter(objId >> 4 & 15, 0);
            moveShutter(objId & 15, 1);
            break;
        case 12:
            if (platform != null) {
                platform.phase = 2;
            }
            break;
        default:
            if (organ == null) {
                break;
            }
            if (actionCode == 3) {
                organ.setStep(2);
            } else if (actionCode == 5 || actionCode == 6) {
                organ.setActive(actionCode == 5);
            } else if (actionCode == 7) {
                organ.setHit(true);
            } else if (actionCode == 11) {
                organ.setVisible(true);
            }
            break;
        }
    }

    /** Starts a shutter (sliding platform type 1): direction 0 closes it, 1 brings it back. */
    private void moveShutter(int id, int direction) {
        // An id past the end of organs is ignored.
        if (organs != null && id < organs.length) {
            organs[id].setPhase(direction);
            organs[id].setLocked(true);
            organs[id].setHit(true);
            if (direction == 1) {
                organs[id].setFlipped(true);
            }
        }
    }

    public void drawFrameAt(Graphics g, int x, int y, int frameId) {
    }
    // ---- combat ----

    /** Per actor: ticks since a guard died (it blinks, then leaves). */
    private byte[] deadTicks;
    /** Ticks left before the combo count drops back to 0. */
    private int comboTicks;

    /**
     * The stage's foes: guards first, one per guardData row (stateMode 2, patrol script
     * guardScripts[i]), then the bosses: rows of the global tables bossData (table 0) and
     * altBossData (table 1) whose column 5 (unread by Boss) names this stage. The row index is the
     * boss's variant, so row 0 (variant 0 has no rewardTables row) is left to stage 21.
     */
    private void placeFoes() {
        // Reset so that the previous stage's intro and spawn count do not carry over.
        Boss.spawnCounter = 0;
        Boss.introDone = false;
        Boss.lastFrame = -1;
        int guards = rows(GameDataLoader.guardData);
        // The array is sized by stageRows, which uses the same test as the filling loop below. The
        // two must agree, or the loop writes past the end or leaves null slots that later loops
        // dereference.
        actors = new Actor[guards + stageRows(GameDataLoader.bossData) + stageRows(GameDataLoader.altBossData)];
        for (int i = 0; i < guards; ++i) {
            actors[i] = new Boss(2, i, 0);
        }
        int n = guards;
        for (int t = 0; t < 2; ++t) {
            short[][] table = t == 0 ? GameDataLoader.bossData : GameDataLoader.altBossData;
            for (int i = 0; table != null && i < table.length; ++i) {
                if (table[i].length > 5 && table[i][5] == currentStage) {
                    actors[n++] = new Boss(1, i, t);
                }
            }
        }
        deadTicks = new byte[actors.length];
    }

    /**
     * Counts the rows placeFoes will fill. Its test must match that loop's test.
     */
    private static int stageRows(short[][] table) {
        int n = 0;
        for (int i = 0; table != null && i < table.length; ++i) {
            if (table[i].length > 5 && table[i][5] == currentStage) {
                ++n;
            }
        }
        return n;
    }

    /** Goods lying on the stage: goodsData rows {x, y, goods type = Projectile.itemTable row}. */
    private void placeGoods() {
        for (int i = 0; i < rows(GameDataLoader.goodsData); ++i) {
            Projectile p = (Projectile) chooseBlock(goods);
            if (p != null) {
                // Goods rows beyond the free pool slots are not placed.
                p.init(GameDataLoader.goodsData[i][0], GameDataLoader.goodsData[i][1], GameDataLoader.goodsData[i][2], 2);
            }
        }
    }

    /** A drop (type 2 EXP, 3 MP, 13 HP: DrawUtil.dropTypes, rewardTables): it bobs, then flies into the player. */
    public void spawnItem(int x, int y, int type) {
        // A drop with no free pool slot is lost.
        Projectile p = (Projectile) chooseBlock(drops);
        if (p != null) {
            p.init(x, y, type, 1);
        }
    }

    /** Whether a guard or boss is on the stage and can be hit. */
    private boolean isFoe(Actor a) {
        return a != null && a.active && a.visible && a instanceof Boss && ((Boss) a).isActive();
    }

    /**
     * The player's attack box (null on frames without one, and during the hit-stop) hits every
     * living guard and boss it meets. A hit stops the player's frame for a tick, as a shot's hit
     * does in Boss.checkPickups.
     */
    public void checkHitTargets(int[] box) {
        if (box == null) {
            return;
        }
        boolean hit = false;
        for (int i = 0; actors != null && i < actors.length; ++i) {
            if (isFoe(actors[i]) && intersects(box, actors[i].getAnchor(true))) {
                ((Boss) actors[i]).onDamaged(0);
                hit = true;
            }
        }
        if (hit) {
            // Set once, however many foes the box met.
            player.disabled = true;
        }
    }

    /**
     * The player's body (box, at his target position) against the living guards and bosses: they
     * are solid, so a step into one is taken back. It runs during the blink too, so it does no
     * damage: foes hurt only with their strike rects (attackPlayer) and shots.
     */
    public void hitActors(int[] box) {
        for (int i = 0; actors != null && i < actors.length; ++i) {
            if (isFoe(actors[i]) && intersects(box, actors[i].getAnchor(false))) {
                int step = player.targetX - player.posX;
                // Only a step toward the foe is taken back. A step away is kept, so a player who
                // overlaps a foe can still walk out of it.
                if (step > 0 && actors[i].posX > player.posX || step < 0 && actors[i].posX < player.posX) {
                    player.targetX = player.posX;
                }
            }
        }
    }

    /** A foe's strike rect (null on frames without one) hurts the player unless he blinks or dies. */
    public void attackPlayer(int[] rect, int damage) {
        if (rect != null && player.visible && player.isIdle() && !Player2.respawning && intersects(rect, player.getAnchor(true))) {
            player.hitTarget(damage);
        }
    }

    /**
     * A foe's strike breaks the blocks it meets: sliding platforms (organ group 3), whose hit flag
     * makes them vanish, collapse or move by their type. Blocks have no hit points.
     */
    public void damageBlocks(int[] rect, int damage) {
        // A strike with no damage breaks nothing.
        for (int i = 0; rect != null && damage > 0 && organs != null && i < organs.length; ++i) {
            if (organs[i] instanceof SlidingPlatform && organs[i].isActive() && intersects(rect, organs[i].getHitBox())) {
                organs[i].setHit(true);
            }
        }
    }

    /**
     * Boss script 105: count foes of wave guardWaves[wave] enter (Boss.placeAt). waveFoes holds
     * them, and they join actors so they are updated, drawn and hit.
     */
    public void spawnGroup(int wave, int count) {
        short[][] rows = GameDataLoader.guardWaves != null && wave < GameDataLoader.guardWaves.length ? GameDataLoader.guardWaves[wave] : null;
        int n = rows == null ? 0 : Math.min(count, rows.length);
        // waveFoes holds only the latest wave. The count is clipped to the wave's rows.
        waveFoes = new Actor[n];
        // actors and deadTicks are parallel by index, so both grow together and old entries keep
        // their positions. Five actors and a wave of 3 give 8 of each, with the new foes at 5 to
        // 7.
        Actor[] all = new Actor[actors.length + n];
        byte[] ticks = new byte[all.length];
        System.arraycopy(actors, 0, all, 0, actors.length);
        System.arraycopy(deadTicks, 0, ticks, 0, deadTicks.length);
        for (int i = 0; i < n; ++i) {
            Boss b = new Boss();
            b.placeAt(rows, i);
            waveFoes[i] = b;
            all[actors.length + i] = b;
        }
        actors = all;
        deadTicks = ticks;
    }

    /**
     * Boss: the stage's last boss is down (after its drops and MissionManager.onEvent(2, type)) or
     * fell off the map. Nothing closes the exits during a fight, so nothing opens here: the death
     * blink stops and the arena clamp is released. A revisit is the boss row's business (column 7).
     */
    public void exitLevel() {
        blinkEnabled = false;
        emptyMarker = -1;
        lastKeyRepeat = -1;
    }

    /** A heal or weapon pickup: its HUD note shows for 24 ticks. */
    public void resetCounters() {
        hudTimer = 24;
    }

    /** Per play tick: level-up, healing over time, combo count, dead guards, HUD note. */
    private void updateCombat() {
        checkLevelUp();
        if (isOnline) {
            // Healing arrives in steps of at most 5 HP per tick until pendingGain reaches
            // gainTarget. A target of 23 arrives as 5, 5, 5, 5, 3 over five ticks.
            int step = Math.min(5, gainTarget - pendingGain);
            pendingGain += step;
            player.changeProperty(0, step);
            if (pendingGain >= gainTarget) {
                isOnline = false;
            }
        }
        // Each hit restarts a 40-tick window (2.4 s). The count drops to 0 only when a window runs
        // out with no new hit.
        if (bannerValue > 0) {
            comboCount += bannerValue;
            bannerValue = 0;
            comboTicks = 40;
        } else if (comboTicks > 0 && --comboTicks == 0) {
            comboCount = 0;
        }
        if (hudTimer > 0 && --hudTimer == 0) {
            isLocal = false;
        }
        // A guard's death (state 14) freezes it after its drops; it blinks and leaves, and the
        // kill counts for the missions as a boss's does in Boss.dropRewards.
        for (int i = 0; actors != null && i < actors.length; ++i) {
            Actor a = actors[i];
            if (a.active && a.stateMode == 2 && !a.canMove && a.animIndex == 14) {
                // A dead guard shows for two ticks and hides for two. On the seventeenth tick it
                // leaves, and the kill is reported once because it is no longer active. deadTicks
                // never passes 17, so the byte cannot overflow.
                a.visible = (deadTicks[i] & 2) == 0;
                if (++deadTicks[i] > 16) {
                    a.active = false;
                    // Guards are built as Boss in placeFoes, so this cast holds for them.
                    progress.onEvent(2, ((Boss) a).typeId);
                }
            }
        }
    }

    /**
     * isPaid is the level-up request: Projectile sets it when an EXP orb takes property 5 to
     * 500 * level * 2 (level below 10), Player2.applyBonus for a level reward. One level each:
     * property 7 +1 (10 at most). EXP is not spent: the next mark is 1000 higher.
     */
    private void checkLevelUp() {
        if (isPaid) {
            isPaid = false;
            // The level stops at 10, but a request at level 10 is still consumed.
            if (player.properties[7].value < 10) {
                player.changeProperty(7, 1);
                Effect.spawnEffect(player.posX, player.posY, 1, 13, 3, 0, 0, 0);
            }
        }
    }

    /** Ammo of the current weapon, and the combo count while it lasts. */
    private void drawCombat(Graphics g) {
        // Nothing shows unless the weapon kind is 0 or more and that weapon has ammo.
        if (Player2.weaponKind >= 0 && Player2.ammo[Player2.weaponKind] > 0) {
            g.drawString("W" + (Player2.weaponKind + 1) + " " + Player2.ammo[Player2.weaponKind], 4, 22, Graphics.TOP | Graphics.LEFT);
        }
        // A single hit shows no combo.
        if (comboCount > 1) {
            g.drawString(comboCount + " HITS", 316, 40, Graphics.TOP | Graphics.RIGHT);
        }
    }
}

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen that drives the game through the static state number: update() advances the timers and
 * then runs the state machine, and each drawX method paints one state. Most fields are static, so
 * every instance shares them.
 */
public final class GameScreen extends BaseCanvas implements Updatable {

    private Menu sound;
    private FontRenderer font;
    private FontRenderer fontAlt;
    private FontRenderer fontLarge;
    private ScoreBoard textRenderer;
    private TextTable indexMap;
    public static Random random;
    public static boolean active;
    public static int state;
    public static int counter;
    public static int leftTextId;
    public static int rightTextId;
    public static int imageId;
    public static int imageY;
    public static int firstIndex;
    public static int lastIndex;
    public static int rangeStart;
    public static int hits;
    public static int baseX;
    public static int bonus;
    public static int selection;
    public static int gameMode;
    public static int killCount;
    public static int flags[];
    public static Image paintPathActors;
    public static Image backgroundImage;
    public static Image coinImage;
    public static Image doorImage;
    public static Image bannerImage;
    public static Image doorImageD;
    public static int animStep;
    /**
     * labels and scores are parallel high-score tables: entry i of each belongs to the same place,
     * in descending score order. Both must keep the same length.
     */
    public static String[] labels = { "AAAA", "AAAA", "AAAA" };
    public static int[] scores = new int[3];
    public static int energy;
    public static int animTimer;
    public static int currentTime;
    public int boardHeight = 432;
    public int delay;
    public boolean nameEntryShown;
    public static int nextState;
    public Image overlayImage;
    public boolean confirmPending;
    public static int targetValue;
    public static int pageIndex;
    public static int layerCount;
    public int layerIndex;
    public Image backImage;
    public Image overlayImage2;
    public Image rightArrowImage;
    public static String nameText = "ANON";
    public static StringBuffer nameBuffer = new StringBuffer( GameScreen.nameText );
    public static int cursorIndex;
    public static int blinkTimer2;
    public static char nameChar = 'A';
    public Image arrowUp;
    public Image arrowRight;
    public Image arrowDown;
    public Image arrowLeft;
    public static int hitTileX;
    public static int hitTileY;
    public static int lineRecordCount;
    public static short[][] lineRecords;
    public static int arcCount;
    public static short[][] arcRecords;
    public static int itemCount;
    public static int doorCount;
    public static int pathCount;
    public static short[][] pathNodes;
    public static short[][] pathLinks;
    public static int sectorCount;
    public static short[][] enemyData;
    public static int entityIndex;
    public static short[][] entityRecords;
    public Actor[] enemySprites;
    public static int animIndex;
    public static int gemCount;
    public static short[][] enemies;
    public static int coinCount;
    public static int panY;
    public static int exitCount;
    public static short[][] blocks;
    public static int objectCount;
    public static short[][] coinMap;
    public Actor chainSprite;
    public static int gadgetCount;
    public static short[][] gadgetRecords;
    public Actor faceSprite;
    public int blinkTimer;
    public boolean blinkOn;
    public static short cursorX;
    public static short cursorY;
    public static boolean entered;
    public static int pathStartX;
    public static int pathStartY;
    public static int controlMode;
    public static int introTicks;
    public static int buildMode;
    public boolean showPrompt;
    public int idleTicks;
    public Actor timerSprite;
    public Actor activeSprite;
    public Actor cursorSprite;
    public Actor keySprite;
    public Actor[] enemySpriteArray;
    public Actor[] enemyArr;
    public Actor[] batchSprites;
    public AnimSet[] extraTileSet;
    public AnimSet[] frameBank;
    public AnimSet[] altFrameBank;
    public AnimSet[] bufferTileSet;
    public AnimSet[] itemTiles;
    public Image leftCap;
    public Image rightCap;
    public Image bottomCap;
    public Image tileImageD;
    public Image hintImage;
    public Image popupImageWide;
    public static GameStage dialog;
    public static int bonusLevel;
    public static int playerX;
    public static int playerY;
    public static int focusX;
    public static int focusY;
    public static int facing;
    public static int stepSize = 6;
    public static Hitbox playerBox;
    public static Hitbox enemyBox;
    public static Hitbox bodyBox;
    public static int mineAX;
    public static int mineAY;
    public static int mineBX;
    public static int mineBY;
    public static int mineCX;
    public static int mineCY;
    public static boolean paused;
    public static boolean alerted;
    public static boolean blocked;
    public static int freezeTimer;
    public static int repeatDelay;
    public static int repeatLimit = 4;
    public static int timeBonus;
    public static int score;
    public int cursorDelay;
    public boolean cursorActive;
    public static int dragX;
    public static int dragY;
    public static int listLength;
    public static int visibleRows;
    public int listHeight;
    public Image arrowUpImage;
    public Image arrowDownImage;
    public static int viewPixelHeight;
    public boolean[][] blockMap;
    public static int stepX;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public Camera camera;
    public int tilesetId;
    public boolean[] flagMap;
    public AnimSet[] flagTiles;
    public static int placedTileCount;
    public Particle[] sprites;
    public boolean controlsHidden;
    public int touchX;
    public int touchY;
    public GameScreen(MIDlet dlet) {

        super(dlet);
        int[] offsets = new int[]{0, -this.boardHeight, -2 * this.boardHeight, -3 * this.boardHeight, -4 * this.boardHeight, -5 * this.boardHeight, -6 * this.boardHeight, -7 * this.boardHeight};
        this.delay = 78;
        // layerIndex is the number of entries per page in drawPageMenu. It matches the three rows
        // (i = 0..2) that method draws.
        this.layerIndex = 3;
        this.blinkTimer = 0;
        this.blinkOn = false;
        this.cursorDelay = 0;
        this.cursorActive = false;
        this.listHeight = 0;
    }

    

    /**
     * id 0 sets up fonts, images, the sound player and the saved data. id 1 stops the sound and
     * pauses a running level. id 5 starts the track for the current state. id 3 saves. Every id is
     * passed on to the superclass afterwards.
     */
    public final void onEvent(int id) {
        if (id == 0) {
            this.setFrameInterval(50);
            this.setKeyRepeatDelay(500);
            this.setActive(true);
            this.sound = new Menu(this, 8);
            this.sound.addTrack(0, 1040, -1, 0);

            font = FontRenderer.create(Resources.loadAnimSets(1026));
            fontLarge = FontRenderer.create(Resources.loadAnimSets(1024));
            fontAlt = FontRenderer.create(Resources.loadAnimSets(1025));
            textRenderer = new ScoreBoard(this);
            indexMap = new TextTable(1041);
            paintPathActors = Resources.loadImage(1039);
            arrowUpImage = Resources.loadImage(1038);
            arrowDownImage = Resources.loadImage(1031);
            Resources.releaseCache();
            random = new Random();
            // Nine increments leave killCount at 9, which sizes flags and sets how many flag ints
            // are read and written.
            killCount = 0;
            ++killCount;
            ++killCount;
            ++killCount;
            ++killCount;
            ++killCount;
            ++killCount;
            ++killCount;
            ++killCount;
            ++killCount;
            // flags must exist before persistScores(0), because loading writes into flags[i].
            flags = new int[killCount];
            this.persistScores(0);

            // Each pass writes nine entries, so killCount must stay a multiple of nine. Any other
            // value overruns flags inside the pass.
            int i = 0;
            while (i < killCount) {
                flags[i++] = 20;
                flags[i++] = 21;
                flags[i++] = 22;
                flags[i++] = 23;
                flags[i++] = 24;
                flags[i++] = 25;
                flags[i++] = 26;
                flags[i++] = 27;
                flags[i++] = 28;
            }
        } else if (id == 1) {
            this.closeMenu();
            // Only a level in play (state 14) moves to state 12, with the drag offsets cleared so
            // no stale drag remains afterwards.
            if (state == 14) {
                dragX = 0;
                dragY = 0;
                state = 12;
                this.enterState();
            }
        } else if (id == 2) {
        } else if (id == 5) {
            switch (state) {
                case 3:
                    this.showMenu(0);
                    break;
                case 4:
                    this.showMenu(0);
                    break;
                case 14:
                    // Game modes come in groups of three that share a track: modes 0-2 use track
                    // 2, 3-5 use track 3, and 6-8 use track 4.
                    switch (gameMode) {
                        case 0:
                        case 1:
                        case 2:
                            this.showMenu(2);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            this.showMenu(3);
                            break;
                        case 6:
                        case 7:
                        case 8:
                            this.showMenu(4);
                            break;
                    }
                    break;
                case 16:
                    this.showMenu(6);
                    break;
                case 20:
                    this.showMenu(7);
            }
        } else if (id == 3) {
            this.persistScores(1);
        }
        super.onEvent(id);
    }

    private void closeMenu() {
        this.sound.stop();
    }

    // Plays the given track, unless the game is paused or sound is off.
    private void showMenu(int index) {
        if (state == 12) {
            return;
        }
        if (!active) {
            return;
        }
        this.closeMenu();
        this.sound.setLooping(true);
        this.sound.play(index);
    }

    /**
     * Inserts score at the first place holding a lower score, then saves. Lower entries shift down
     * one and the last one is dropped. A score of 0 is never inserted, and a tie goes below the
     * existing entry. Example: scores {500, 300, 100} and score 300 give {500, 300, 300}.
     */
    private void insertHighScore() {
        int rank = 0;

        while (rank < scores.length) {
            if (scores[rank] < score && score != 0) {
                // Shifting from the bottom upwards keeps each entry from being overwritten before
                // it has been copied.
                int slot = scores.length - 1;
                while (slot > rank) {
                    scores[slot] = scores[slot - 1];
                    labels[slot] = labels[slot - 1];
                    --slot;
                }
                labels[rank] = nameText;
                scores[rank] = score;
                this.persistScores(1);
                break;
            }
            ++rank;
        }
    }

    // Mode 0 loads the saved progress and high scores, mode 1 saves them.
    private void persistScores(int mode) {
        if (mode == 0) {
            BaseCanvas.readBuffer = BaseCanvas.readRecord(0);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.readBuffer != null) {
                // The record layout is animStep, then killCount flag ints, the label strings, then
                // the score ints. Saving below must use the same order and counts, or loading
                // misreads every later field.
                animStep = BaseCanvas.readInt();
                int i = 0;
                while (i < killCount) {
                    flags[i] = BaseCanvas.readInt();
                    ++i;
                }
                i = 0;
                while (i < labels.length) {
                    labels[i] = BaseCanvas.readString();
                    ++i;
                }
                i = 0;
                while (i < scores.length) {
                    scores[i] = BaseCanvas.readInt();
                    ++i;
                }
            } else {
                // With no saved record, animStep starts at 1 and flags, labels and scores keep the
                // values they already hold.
                animStep = 1;
            }
            // Clearing the buffer releases the record data once its fields are copied out.
            BaseCanvas.readBuffer = null;
        } else if (mode == 1) {
            // The whole record (13 ints and three strings at the current sizes) has to fit in this
            // 256-byte buffer.
            BaseCanvas.writeBuffer = new byte[256];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeInt(animStep);
            for (int i = 0; i < killCount; i++) {
                BaseCanvas.writeInt(flags[i]);
            }
            for (int i = 0; i < labels.length; i++) {
                BaseCanvas.writeString(labels[i]);
            }
            for (int i = 0; i < scores.length; i++) {
                BaseCanvas.writeInt(scores[i]);
            }
            BaseCanvas.saveRecord(0, BaseCanvas.writeBuffer);
            BaseCanvas.writeBuffer = null;
        }
    }

    /**
     * Timers and scrolling only run while a level is in play (state 14) and bonusLevel is 0 or 4.
     * Key handling and the state machine run every frame.
     */
    public final void update() {
        energy = super.elapsedTime;

        ++animTimer;
        if (state == 14) {
            if (bonusLevel == 0 || bonusLevel == 4) {
                // The level clock advances on every tenth frame, and not while paused.
                if (!paused && animTimer % 10 == 0) {
                    ++currentTime;
                }

                // Modes 6-8 drain itemCount faster, by 3, 2 and 9 per tick. The amount can pass
                // zero: 5 - 9 gives -4, and the > 0 test then stops further ticks.
                if (!paused && itemCount > 0 && animTimer % 10 == 0) {
                    switch (gameMode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            --itemCount;
                            break;
                        case 6:
                            itemCount -= 3;
                            break;
                        case 7:
                            itemCount -= 2;
                            break;
                        case 8:
                            itemCount -= 9;
                            break;
                    }
                }
                if (coinCount != 0 || panY != 0) {
                    // coinCount and panY act as scroll deltas. x is clamped to
                    // 0..stepX*mapCols-240 and y to 0..tileHeight*mapRows-368. Example: stepX 16
                    // and mapCols 30 allow x up to 480 - 240 = 240. If the map is smaller than the
                    // view, the upper bound goes negative and wins over 0.
                    this.camera.scrollTo(
                            Math.min(stepX * mapCols - 240, Math.max(0, this.camera.x + coinCount)),
                            Math.min(tileHeight * mapRows - 368, Math.max(0, this.camera.y + panY))
                    );
                    // The sprite is drawn in screen space, so it is placed again whenever the
                    // camera moves.
                    this.activeSprite.setX(playerX - this.camera.x);
                    this.activeSprite.setY(playerY - this.camera.y);
                }
                if (freezeTimer == 0) {
                    this.prepareLevel();
                    this.activeSprite.setX(playerX - this.camera.x);
                    this.activeSprite.setY(playerY - this.camera.y);
                }
            }
        }
        ((BaseCanvas) this).processKeys();
        this.runStateMachine();
        // Input is cleared outside play so that presses made on menus and loading screens don't
        // carry over into the next state.
        if (state != 14) {
            this.clearInput();
        }
    }


    private static void drawBackground(Graphics graphics) {
        graphics.setColor(66, 33, 8);
        // Fills the whole 240 x 400 screen. All draw methods call this first, so each state
        // repaints from scratch.
        graphics.fillRect(0, 0, 240, 400);
    }

    private void drawSplash(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 400);
        // Anchor 17 is HCENTER | TOP, so the image is centred on x = 120.
        graphics.drawImage(paintPathActors, 120, 180, 17);
        // After 50 frames the splash image is dropped and the state moves on. counter is not reset
        // here, so the title screen also waits until counter reaches the next multiple of 50,
        // which is 50 frames later.
        if (++counter % 50 == 0) {
            paintPathActors = null;
            state = 2;
            this.enterState();
        }
    }

    private void drawTitle(Graphics graphics) {
        graphics.setColor(155, 155, 0);
        GameScreen.drawBackground(graphics);
        // The banner's bottom edge sits at y = 180, whatever its height.
        graphics.drawImage(backgroundImage, 120, 180 - backgroundImage.getHeight(), 17);
        graphics.drawImage(coinImage, 120, 200, 17);
        if (++counter % 50 == 0) {
            backgroundImage = null;
            coinImage = null;
            counter = 0;
            state = 0;
            this.enterState();
        }
    }

    private void loadOverlayImage() {
        switch (nextState) {
            case 3: {
                this.overlayImage = Resources.loadImage(25600);
                break;
            }
        }
    }

    private void clearOverlay() {
        this.overlayImage = null;
    }

    private void drawLevelStart(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        // Anchor 20 is TOP | LEFT, so (25, 60) is the image's top-left corner.
        graphics.drawImage(doorImage, 25, 60, 20);
        this.drawTextAligned(graphics, this.indexMap.get(imageId), 240, 120, 20, 17, 0);
        this.drawScrollBar(graphics, 68, 230, 150, 100);
        this.drawScores(graphics);
    }

    private void drawRetry(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.drawTextAligned(graphics, this.indexMap.get(imageId), 240, 120, 20, 17, 0);
        this.drawScrollBar(graphics, 69, 190, 150, 100);
        this.drawScores(graphics);
    }

    private void drawWarning(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.drawTextAligned(graphics, this.indexMap.get(imageId), 240, 120, 2, 17, 0);
        this.drawScrollBar(graphics, 70, 190, 150, 100);
        this.drawScores(graphics);
    }

    private void drawCaution(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.drawTextAligned(graphics, this.indexMap.get(imageId), 240, 120, 2, 17, 0);
        this.drawScrollBar(graphics, 71, 190, 150, 100);
        this.drawScores(graphics);
    }

    private void drawBonus(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        graphics.drawImage(bannerImage, 25, 60, 20);
        this.drawTextAligned(graphics, this.indexMap.get(imageId), 240, 120, 35, 17, 0);
        this.drawScrollBar(graphics, 72, 250, 200, 100);
        this.drawScores(graphics);
    }

    private void drawGameOverScreen(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        graphics.drawImage(doorImageD, 25, 60, 20);
        // delay values 76 and 77 select the time-over heading. delay is also drawn below as a text
        // id.
        this.drawTextAligned(graphics, delay == 76 || delay == 77 ? "TIME OVER" : "GAME OVER", 240, 120, 35, 17, 0);
        this.drawScrollBar(graphics, this.delay, 250, 200, 100);
        this.drawScrollBar(graphics, 54, 300, 200, 100);
        this.drawScores(graphics);
    }

    private void drawLevelComplete(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        graphics.drawImage(bannerImage, 25, 35, 20);
        this.drawText(graphics, "LEVEL COMPLETE", 120, 15, 17, 0);
        this.drawText(graphics, new StringBuffer("Level Score: ").append(timeBonus).toString(), 120, 220, 17, 0);
        this.drawText(graphics, new StringBuffer("Total Score: ").append(score).toString(), 120, 240, 17, 0);
        this.drawScores(graphics);
    }

    private void drawMessage(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        // States 2, 11 and 18 show only the message text, at width 180. States 6, 9 and 10 add
        // their own text, ids 35, 36 and 37.
        if (state == 2 || state == 11 || state == 18) {
            this.drawTextAligned(graphics, this.indexMap.get(imageId), 180, 120, imageY, 17, 0);
        } else {
            this.nameEntryShown = true;
            switch (state) {
                case 6: {
                    if (!this.nameEntryShown) break;
                    this.drawTextAligned(graphics, this.indexMap.get(imageId), 240, 120, imageY, 17, 1);
                    this.drawScrollBar(graphics, 35, 100, 150, 240);
                    break;
                }
                case 9: {
                    if (!this.nameEntryShown) break;
                    this.drawTextAligned(graphics, this.indexMap.get(imageId), 240, 120, imageY, 17, 1);
                    this.drawScrollBar(graphics, 36, 100, 150, 240);
                    break;
                }
                case 10: {
                    if (!this.nameEntryShown) break;
                    this.drawTextAligned(graphics, this.indexMap.get(imageId), 240, 120, imageY, 17, 1);
                    this.drawScrollBar(graphics, 37, 100, 150, 240);
                }
            }
        }
        this.drawScores(graphics);
    }

    // Loads the next state's resources step by step, one step per frame.
    private void drawCountdown(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.drawTextAligned(graphics, "Celsius...", 180, 120, 200, 17, 0);
        // counter runs from 1 to 21, with one step per frame. When it reaches 21, the next call
        // resets it and enters nextState, so one load takes 22 frames.
        if (counter < 21) {
            ++counter;
            
            switch (nextState) {
                case 3: 
                case 4: 
                case 16: 
                case 20: 
                    // Menu states load their overlay on step 5 and free the loader cache right
                    // after.
                    switch (counter) {
                        case 5:
                            this.loadOverlayImage();
                            Resources.releaseCache();
                    }
                    break;
                case 14: 
                    this.clearOverlay();
                    switch (gameMode) {
                        case 0:
                            switch (counter) {
                                // Levels load in three steps: step 2 loads the level data, step 10
                                // loads the assets, and step 18 clears the buffers and prepares
                                // and resets the level. Data ids go up by 1024 per mode: 4096,
                                // 5120 and 6144 for modes 0-2, and 8192, 9216 and 10240 for modes
                                // 3-5.
                                case 2:
                                    gameMode = 0;
                                    this.loadLevelData(4096);
                                    break;
                                case 10: 
                                    this.loadLevelAssets();
                                    break;
                                case 18:
                                    this.clearBuffers();
                                    Resources.releaseCache();
                                    this.prepareLevel();
                                    this.resetLevel();
                            }
                            break;
                        case 1: 
                            switch (counter) {
                                case 2: 
                                    gameMode = 1;
                                    this.loadLevelData(5120);
                                    break;
                                case 10: 
                                    this.loadLevelAssets();                                    
                                    break;
                                case 18: 
                                    this.clearBuffers();
                                    Resources.releaseCache();
                                    this.prepareLevel();
                                    this.resetLevel();
                            }
                            break;
                        case 2: 
                            switch (counter) {
                                case 2: 
                                    gameMode = 2;                                    
                                    this.loadLevelData(6144);
                                    break;
                                case 10: 
                                    this.loadLevelAssets();
                                    break;
                                case 18: 
                                    this.clearBuffers();
                                    Resources.releaseCache();
                                    this.prepareLevel();
                                    this.resetLevel();
                            }
                            break;
                        case 3: 
                            switch (counter) {
                                case 2: 
                                    gameMode = 3;                                    
                                    this.loadLevelData(8192);
                                    break;
                                case 10:
                                    this.loadLevelAssets();
                                    break;
                                case 18: 
                                    this.clearBuffers();
                                    Resources.releaseCache();
                                    this.prepareLevel();
                                    this.resetLevel();
                            }
                            break;
                        case 4: 
                            switch (counter) {
                                case 2: 
                                    gameMode = 4;
                                    this.loadLevelData(9216);
                                    break;
                                case 10: 
                                    this.loadLevelAssets();
                                    break;
                                case 18: 
                                    this.clearBuffers();
                                    Resources.releaseCache();
                                    this.prepareLevel();
                                    this.resetLevel();
                            }
                            break;
                        case 5: 
                            switch (counter) {
                                case 2: 
                                    gameMode = 5;
                                    this.loadLevelData(10240);
                                    break;
                                case 10: 
                                    this.loadLevelAssets();
                                    break;
                                case 18: 
                                    this.clearBuffers();
                                    Resources.releaseCache();
                                    this.prepareLevel();
                                    this.resetLevel();
                            }
                            break;
                        case 6: 
                            // In modes 6-8, bonusLevel 1 only loads the face sprite on step 5 and
                            // sets bonusLevel to 3. The level itself is loaded only in a pass
                            // where bonusLevel is 4.
                            if (bonusLevel == 1) {
                                switch (counter) {
                                    case 5: {
                                        this.itemTiles = Resources.loadAnimSets(16385);
                                        SpriteModel spriteModel = Resources.loadSpriteModel(16384);
                                        spriteModel.parts = this.itemTiles;
                                        this.faceSprite = new Actor();
                                        this.faceSprite.model = spriteModel;
                                        this.faceSprite.setAnimation(1);
                                        bonusLevel = 3;
                                        Resources.releaseCache();
                                    }
                                }
                                break;
                            }
                            // Modes 6-8 use data ids 12288, 13312 and 14336. They free the cache
                            // right after the assets, on step 10, rather than on step 18.
                            if (bonusLevel != 4) break;
                            switch (counter) {
                                case 2: {
                                    GameScreen.gameMode = 6;                            
                                    this.loadLevelData(12288);
                                    break;
                                }
                                case 10: {
                                    this.loadLevelAssets();
                                    Resources.releaseCache();
                                    break;
                                }
                                case 18: {
                                    this.clearBuffers();
                                    this.prepareLevel();
                                    this.resetLevel();
                                }
                            }
                            break;
                        case 7: {
                            if (bonusLevel == 1) {
                                switch (counter) {
                                    case 5: {
                                        this.itemTiles = Resources.loadAnimSets(16385);
                                        SpriteModel spriteModel = Resources.loadSpriteModel(16384);
                                        spriteModel.parts = this.itemTiles;
                                        this.faceSprite = new Actor();
                                        this.faceSprite.model = spriteModel;
                                        this.faceSprite.setAnimation(1);
                                        bonusLevel = 3;
                                        Resources.releaseCache();
                                    }
                                }
                                break;
                            }
                            if (bonusLevel != 4) break;
                            switch (counter) {
                                case 2: {
                                    GameScreen.gameMode = 7;                            
                                    this.loadLevelData(13312);
                                    break;
                                }
                                case 10: {
                                    this.loadLevelAssets();
                                    Resources.releaseCache();
                                    break;
                                }
                                case 18: {
                                    this.clearBuffers();
                                    this.prepareLevel();
                                    this.resetLevel();
                                }
                            }
                            break;
                        }
                        case 8: {
                            if (bonusLevel == 1) {
                                switch (counter) {
                                    case 5: {
                                        this.itemTiles = Resources.loadAnimSets(16385);
                                        SpriteModel spriteModel = Resources.loadSpriteModel(16384);
                                        spriteModel.parts = this.itemTiles;
                                        this.faceSprite = new Actor();
                                        this.faceSprite.model = spriteModel;
                                        this.faceSprite.setAnimation(1);
                                        bonusLevel = 3;
                                        Resources.releaseCache();
                                    }
                                }
                                break;
                            }
                            if (bonusLevel != 4) break;
                            switch (counter) {
                                case 2: {
                                    GameScreen.gameMode = 8;                            
                                    this.loadLevelData(14336);
                                    break;
                                }
                                case 10: {
                                    this.loadLevelAssets();
                                    Resources.releaseCache();
                                    break;
                                }
                                case 18: {
                                    this.clearBuffers();
                                    this.prepareLevel();
                                    this.resetLevel();
                                }
                            }                    
                        }
                    }
                    break;
            }
        } else {
            // counter is reset before switching, because the next state's screens count from it
            // too.
            counter = 0;
            state = nextState;
            this.enterState();
        }
    }

    private void drawOverlay(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        graphics.drawImage(this.overlayImage, 0, 0, 20);
        this.drawScores(graphics);
    }

    private void drawLevelList(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.confirmPending = true;
        if (!this.confirmPending) {
            return;
        }
        int pad = 0;
        if (this.cursorActive && this.cursorDelay > 0) {
            --this.cursorDelay;
        }
        int row = 0;
        // Draws text ids firstIndex..lastIndex inclusive, one row each at y = baseX + row * bonus.
        // The selected row uses style 2.
        while (row <= GameScreen.lastIndex - GameScreen.firstIndex) {
            this.drawText(graphics, this.indexMap.get(row + GameScreen.firstIndex), 120, GameScreen.baseX + row * GameScreen.bonus, 17, row == GameScreen.selection ? 2 : 1);
            this.drawScores(graphics);
            ++row;
        }

    }

    private void drawLevelSelect(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.nameEntryShown = true;
        if (!this.nameEntryShown) {
            return;
        }
        int pad = 0;
        int row = 0;
        // At animStep 1 only the first entry is listed.
        while (row <= (GameScreen.animStep == 1 ? 0 : (GameScreen.lastIndex - GameScreen.firstIndex))) {
            this.drawText(graphics, this.indexMap.get(row + GameScreen.firstIndex), 120, GameScreen.baseX + row * GameScreen.bonus, 17, row == GameScreen.selection ? 2 : 1);
            ++row;
        }
        this.drawScores(graphics);
    }

    private void drawNameList(Graphics graphics) {

        GameScreen.drawBackground(graphics);
        this.nameEntryShown = true;
        if (!this.nameEntryShown) {
            return;
        }

        this.drawTextAligned(graphics, this.indexMap.get(imageId), 180, 120, imageY, 17, 1);
        int i = 0;
        while (i < scores.length) {
            // Rows land at y = 160, 200 and 240, with names left-anchored at x 70 and scores at x
            // 140.
            this.drawText(graphics, labels[i], 70, 200 + (i - 1) * 40, 20, 0);
            this.drawText(graphics, new StringBuffer().append(scores[i]).toString(), 140, 200 + (i - 1) * 40, 20, 0);
            ++i;
        }

        this.drawScores(graphics);
    }

    private void drawLevelMenu(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        int pad = 0;
        if (this.cursorActive && this.cursorDelay > 0) {
            --this.cursorDelay;
        }
        int row = 0;
        while (row <= GameScreen.lastIndex - GameScreen.firstIndex) {
            int style = row == GameScreen.selection ? 2 : 1;
            // The row for text id 56 also shows text id 33 or 34, chosen by the active flag.
            if (row == 56 - GameScreen.firstIndex) {
                this.drawText(graphics, new StringBuffer(String.valueOf(this.indexMap.get(row + firstIndex))).append(" ").append(this.indexMap.get(active ? 33 : 34)).toString(), 120, baseX + row * bonus, 17, style);
            } else {
                this.drawText(graphics, this.indexMap.get(row + GameScreen.firstIndex), 120, GameScreen.baseX + row * GameScreen.bonus, 17, style);
            }
            ++row;
        }
        this.drawScores(graphics);
    }

    private void drawWorldMenu(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.nameEntryShown = true;
        if (this.nameEntryShown) {
            int pad = 0;
            if (this.cursorActive && this.cursorDelay > 0) {
                --this.cursorDelay;
            }
            int row = 0;
            while (row <= GameScreen.lastIndex - GameScreen.firstIndex) {
                int style = row == GameScreen.selection ? 2 : 1;
                // The row for text id 29 also shows text id 33 or 34, chosen by the active flag.
                if (row == 29 - GameScreen.firstIndex) {
                    this.drawText(graphics, new StringBuffer(String.valueOf(this.indexMap.get(row + firstIndex))).append(" ").append(this.indexMap.get(active ? 33 : 34)).toString(), 120, baseX + row * bonus, 17, style);
                } else {
                    this.drawText(graphics, this.indexMap.get(row + GameScreen.firstIndex), 120, GameScreen.baseX + row * GameScreen.bonus, 17, style);
                }
                ++row;
            }
        }
        this.drawScores(graphics);
    }

    private void drawLevelGrid(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.nameEntryShown = true;
        if (!this.nameEntryShown) {
            return;
        }
        int pad = 0;
        int row = 0;
        // Shows one row per page reached: (animStep - 1) / pageSize + 1 rows. Example: animStep 7
        // with a page size of 3 gives rows 0..2. lastIndex must not be below firstIndex, or the
        // page size can be zero.
        while (row <= (GameScreen.animStep - 1) / (GameScreen.lastIndex - GameScreen.firstIndex + 1)) {
            this.drawText(graphics, this.indexMap.get(row + GameScreen.firstIndex), 120, GameScreen.baseX + row * GameScreen.bonus, 17, row == GameScreen.selection ? 2 : 1);
            ++row;
        }
        this.drawScores(graphics);
    }

    /**
     * layerCount is the page shown, from 0 to 2. Entry layerIndex * layerCount + i is locked when
     * it is at least animStep. Example: page 1, row 2 is entry 5, so it is locked while animStep
     * is 5 or less.
     */
    private void drawPageMenu(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.nameEntryShown = true;
        if (!this.nameEntryShown) {
            return;
        }
        int pad = 0;
        // The arrow images are loaded on first use and kept for later frames.
        if (this.overlayImage2 == null) {
            this.overlayImage2 = Resources.loadImage(1035);
        }
        if (this.rightArrowImage == null) {
            this.rightArrowImage = Resources.loadImage(1037);
        }
        // The left arrow appears from page 1 on, and the right arrow up to page 1, so paging stays
        // within 0..2.
        if (GameScreen.layerCount > 0) {
            graphics.drawImage(this.overlayImage2, 15, 60, 20);
        }
        if (GameScreen.layerCount < 2) {
            graphics.drawImage(this.rightArrowImage, 215, 60, 20);
        }
        // The page heading is text id rangeStart + layerCount.
        this.drawText(graphics, this.indexMap.get(GameScreen.layerCount + GameScreen.rangeStart), 120, baseX - 80, 17, 2);
        if (this.cursorActive && this.cursorDelay > 0) {
            --this.cursorDelay;
        }
        int i = 0;
        while (i <= 2) {
            if (GameScreen.selection != i || GameScreen.layerCount != GameScreen.pageIndex) {
                this.drawText(graphics, this.indexMap.get(i + GameScreen.firstIndex), 120, GameScreen.baseX + 30 + i * GameScreen.bonus, 17, 1);
            }
            // Entries not reached yet are marked with the lock image.
            if (this.layerIndex * GameScreen.layerCount + i >= GameScreen.animStep) {
                if (this.backImage == null) {
                    this.backImage = Resources.loadImage(1036);
                }
                graphics.drawImage(this.backImage, 40, GameScreen.baseX + 28 + i * GameScreen.bonus, 20);
            }
            ++i;
        }
        int row = 0;
        // On the page holding the last reached entry, rows stop at (animStep - 1) % pageSize.
        // Example: page size 3 and animStep 5 give page 1 and rows 0..1. Other pages draw every
        // row.
        while (row <= (GameScreen.pageIndex == (GameScreen.animStep - 1) / (GameScreen.lastIndex - GameScreen.firstIndex + 1) ? (GameScreen.animStep - 1) % (GameScreen.lastIndex - GameScreen.firstIndex + 1) : (GameScreen.lastIndex - GameScreen.firstIndex))) {
            int style;
            if (row == GameScreen.selection && GameScreen.layerCount == GameScreen.pageIndex) {
                style = 2;
            } else {
                style = 1;
            }
            this.drawText(graphics, this.indexMap.get(row + GameScreen.firstIndex), 120, GameScreen.baseX + 30 + row * GameScreen.bonus, 17, style);
            ++row;
        }
        this.drawScores(graphics);
    }

}

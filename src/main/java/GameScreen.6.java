import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Updatable {

    private static final int DIR_UP = 0;
    private static final int DIR_DOWN = 1;
    private static final int DIR_LEFT = 2;
    private static final int DIR_RIGHT = 3;

    private static final int POSE_UP = 0;
    private static final int POSE_DOWN = 1;
    private static final int POSE_LEFT = 2;
    private static final int POSE_RIGHT = 3;
    private static final int POSE_UP_MOVING = 4;
    private static final int POSE_DOWN_MOVING = 5;
    private static final int POSE_LEFT_MOVING = 6;
    private static final int POSE_RIGHT_MOVING = 7;

    private static final int CAST_COST = 50;

    private static final int SCREEN_WIDTH = 240;
    private static final int HUD_Y = 384;

    private Menu sound;
    private TextTable indexMap;
    public static Random random;
    public static boolean optionEnabled;
    public static int state = 0;
    public static int statusDelay;
    public static int leftTextId;
    public static int rightTextId;
    public static int menuIndex;
    public static int menuCount;
    public static int tick;
    public static int scrollPos;
    public static int scrollMax;
    public static int levelIndex;
    public static int gameMode;
    public static int totalScore;
    public static int[] flags;
    public static Image frameImage;
    public static Image backgroundImage;
    public static Image coinImage;
    public static Image doorImage;
    public static Image bannerImage;
    public static Image doorOpenImage;
    public static int animStep;
    public static String[] labels = { "AAAA", "AAAA", "AAAA" };
    public static int[] scores = new int[3];
    public static int energy;
    public static int highScore;
    public static int currentTime;
    public int boardHeight = 432;
    public int outcome;
    public static int phase;
    public Image backImage;
    public boolean confirmPending;
    public Image overlayImage;
    public Image arrowUp;
    public Image arrowRight;
    public Image arrowDown;
    public Image arrowLeft;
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
    public static boolean entered;
    public static int controlMode;
    public static int introTicks;
    public static int buildMode;
    public boolean showPrompt;
    public int idleTicks;
    public Actor timerSprite;
    public Actor activeSprite;
    public Actor keySprite;
    public Actor cursorSprite;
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
    public Image popupImageWide;
    public Image tileImage;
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

    // three probe points sampled each frame to test walls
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
    public boolean[][] blockMap;
    public static int stepX;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public Camera camera;
    public boolean[] flagMap;
    public AnimSet[] flagTiles;
    public static int placedTileCount;
    public boolean controlsHidden;
    public int touchX;
    public int touchY;

    private void drawGame(Graphics g) {
        paintBackground(g);

        camera.paint(g);

        // Probe points are recomputed on every draw, from the sprite's current box and the camera.
        updateHitBoxes();

        if (blocks != null) drawBlocks(g);
        if (cursorSprite != null) drawCursor(g);
        if (entityRecords != null) drawEntities(g);

        if (lineRecords != null) drawHazards(g);

        if (coinMap != null) drawAndCheckObjects(g);

        if (enemies != null) drawEnemySprites(g);

        // draw player; outside ticks 20..180 it only shows every fourth tick
        if (introTicks == 0 || (introTicks >= 20 && introTicks <= 180) || ((introTicks < 20 || introTicks > 180) && introTicks % 4 == 0)) {
            // A zero introTicks always draws, so the player stays visible once the counter is back
            // at 0.
            drawActiveSprite(g);
        }

        if (keySprite != null && !entered) drawKey(g);

        if (enemyData != null) drawEnemies(g);

        if (arcRecords != null) drawTurrets(g);

        if (timerSprite != null) {
            g.translate(0, 80); // Move down 80 pixels
            drawTimer(g);
            g.translate(0, -80); // Move back up
        }

        if (freezeTimer == 1) {
            // blinkTimer cycles through 0..10, eleven frames. blinkOn is true on 6..10, and those
            // five frames blank the prompt.
            if (blinkTimer < 10) { //determines the frequency of blinking
                blinkTimer++;
            } else {
                blinkTimer = 0;
            }
            blinkOn = blinkTimer > 5;


            faceSprite.paint(g);
            drawTextAligned(g, indexMap.get(40), 240, 120, 10, 17, 0);
            drawText(g, blinkOn ? "" : "Tap Ok", 120, 380, 17, 0);
        }

        if (gadgetRecords != null) drawTriggers(g);

        if (controlsHidden || showPrompt) {
            drawText(g, blinkOn ? "" : "Tap Ok", 120, 380, 17, 0);
        }

        idleTicks++;
        // idleTicks is raised first, so the arrows show on ticks 5, 10, 15, 20 and 25. Each image
        // is loaded the first time it is needed, and clearLevel() resets the count for the next
        // level.
        if (idleTicks < 30 && idleTicks % 5 == 0) {
            if (arrowUp == null) arrowUp = Resources.loadImage(1027);
            if (arrowRight == null) arrowRight = Resources.loadImage(1028);
            if (arrowDown == null) arrowDown = Resources.loadImage(1029);
            if (arrowLeft == null) arrowLeft = Resources.loadImage(1030);
            g.drawImage(arrowUp, 110, 90, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowDown, 110, 310, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowRight, 200, 210, Graphics.TOP | Graphics.LEFT);
            g.drawImage(arrowLeft, 25, 210, Graphics.TOP | Graphics.LEFT);
        }

        // small green marker in the bottom-right corner
        g.setColor(0, 255, 0);
        // Six rows shrinking from 11 pixels to 1, centred on x 232 from y 392 downwards, form a
        // downward triangle.
        for (int i = 0; i < 6; i++) {
            g.drawLine(232 - (5 - i), 392 + i, 232 + (5 - i), 392 + i);
        }
    }

    private void drawTimer(Graphics g) {

        timerSprite.paint(g);

        boolean hasBeenTouched = timerSprite.setLevel(energy);

        if (timerSprite.pose == 4 || (!hasBeenTouched && timerSprite.pose == 0)) {
            // One tile every 3 pixels, so an itemCount of 20 draws 7 tiles at offsets 0 to 18.
            for (int i = 0; i < itemCount; i+=3) {
                itemTiles[9].paint(g, timerSprite.x+i, timerSprite.y+0, 0);
            }

            if (itemCount == 20) {
                timerSprite.setPose(4);
            }
        }

        //draw number
        int minutes = (currentTime / 60) % 60;  // Get minutes
        int seconds = currentTime % 60;        // Get seconds

        String formattedTime =
                (minutes < 10 ? "0" : "") + minutes + ":" +
                        (seconds < 10 ? "0" : "") + seconds;

        drawText(g,formattedTime,190,301, Graphics.TOP | Graphics.LEFT, 0);
    }

    private void drawScores(Graphics g) {
        g.setColor(0xffffff);
        if (leftTextId != -1) {
            drawText(g, indexMap.get(leftTextId), 5, HUD_Y, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (rightTextId != -1) {
            drawText(g, indexMap.get(rightTextId), SCREEN_WIDTH - 5, HUD_Y, Graphics.TOP | Graphics.RIGHT, 0);
        }
    }

    public final void paintScreen(Graphics g) {
        switch (state) {
            case 0:
                paintTitle(g);
                break;
            case 1:
                paintSplash(g);
                break;
            case 2:
            case 6:
            case 9:
            case 10:
            case 11:
            case 18:
            case 19:
                paintMenu(g);
                break;
            case 3:
                paintCredits(g);
                break;
            case 4:
                paintHelp(g);
                break;
            case 5:
                paintLevelSelect(g);
                break;
            case 7:
                paintResults(g);
                break;
            case 8:
                paintLoading(g);
                break;
            case 12:
                paintSummary(g);
                break;
            case 13:
                paintStage(g);
                break;
            case 14:

                // While a dialog exists it replaces the game view; the level is drawn only when
                // dialog is null.
                if (dialog != null) {
                    dialog.paint(g);

                    if (dialog != null && !dialog.running) {
                        drawText(g, "Press Ok/5", 120, 380, 17, 0);
                        tickScroll();
                        break;
                    } else {
                        break;
                    }
                } else {
                    drawGame(g);
                    break;
                }


            case 15:
                drawNameEntry(g);
                break;
            case 16:
                paintGameOver(g);
                break;
            case 20:
                paintTransition(g);
                break;
            case 21:
                paintBackgroundCase(g);
                break;
            case 22:
                paintWin(g);
                break;
            case 23:
                paintLose(g);
                break;
            case 24:
                paintIntroScreen(g);
                break;
            case 25:
                paintEnd(g);
                break;
            case 26:
                paintSettings(g);
                break;
            case 27:
                paintOptions(g);
                break;
        }
    }



    /**
     * Any freeze, or energy below CAST_COST (50), blocks all four directions, including turning on
     * the spot.
     */
    private static boolean canAct() {  // if can move
        if (freezeTimer != 0) {
            return false;
        }

        return energy >= CAST_COST;
    }

    //----------prepare scene-------------------------------------

    private void loadLevelAssets() {

        itemTiles = Resources.loadAnimSets(16385);
        SpriteModel item = Resources.loadModel(16384);
        item.parts = itemTiles;

        // timerSprite and faceSprite share one model and its tile set.
        timerSprite = new Actor();
        timerSprite.model = item;

        faceSprite = new Actor();
        faceSprite.model = item;

        popupImageWide = Resources.loadImage(2056);
        tileImage = Resources.loadImage(2063);
        Resources.loadImage(2062);
        leftCap = Resources.loadImage(2059);
        rightCap = Resources.loadImage(2060);
        bottomCap = Resources.loadImage(2061);
        tileImageD = Resources.loadImage(2058);

        switch (gameMode) {
            case 0:
            case 1:
            case 2:
            {
                frameBank = Resources.loadAnimSets(2053);
                SpriteModel playerModel = Resources.loadModel(2049);
                playerModel.parts = frameBank;
                activeSprite = new Actor();
                activeSprite.model = playerModel;
                playerBox = new Hitbox();

                if (enemyData != null && enemyData.length > 0) {
                    altFrameBank = Resources.loadAnimSets(2052);
                    SpriteModel enemyModel = Resources.loadModel(2048);
                    enemyModel.parts = altFrameBank;
                    enemySpriteArray = new Actor[enemyData.length];
                    for (int i = 0; i < enemySpriteArray.length; i++) {
                        enemySpriteArray[i] = new Actor();
                        enemySpriteArray[i].model = enemyModel;
                    }
                    enemyBox = new Hitbox();
                }


                if (enemies != null && enemies.length > 0) {
                    AnimSet[] minionTiles = Resources.loadAnimSets(15362);
                    SpriteModel minionModel = Resources.loadModel(15360);
                    minionModel.parts = minionTiles;
                    enemyArr = new Actor[enemies.length];
                    for (int i = 0; i < enemyArr.length; i++) {
                        enemyArr[i] = new Actor();
                        enemyArr[i].model = minionModel;
                    }
                    bodyBox = new Hitbox();
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            {
                frameBank = Resources.loadAnimSets(2053);
                SpriteModel playerModel = Resources.loadModel(2049);
                playerModel.parts = frameBank;
                activeSprite = new Actor();
                activeSprite.model = playerModel;
                playerBox = new Hitbox();

                if (enemyData != null && enemyData.length > 0) {
                    altFrameBank = Resources.loadAnimSets(2052);
                    SpriteModel enemyModel = Resources.loadModel(2048);
                    enemyModel.parts = altFrameBank;
                    enemySpriteArray = new Actor[enemyData.length];
                    for (int i = 0; i < enemySpriteArray.length; i++) {
                        enemySpriteArray[i] = new Actor();
                        enemySpriteArray[i].model = enemyModel;
                    }
                    enemyBox = new Hitbox();
                }


                if (enemies != null && enemies.length > 0) {
                    AnimSet[] minionTiles = Resources.loadAnimSets(15362);
                    SpriteModel minionModel = Resources.loadModel(15360);
                    minionModel.parts = minionTiles;
                    enemyArr = new Actor[enemies.length];
                    for (int i = 0; i < enemyArr.length; i++) {
                        enemyArr[i] = new Actor();
                        enemyArr[i].model = minionModel;
                    }
                    bodyBox = new Hitbox();
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            {
                frameBank = Resources.loadAnimSets(2053);
                SpriteModel playerModel = Resources.loadModel(2049);
                playerModel.parts = frameBank;
                activeSprite = new Actor();
                activeSprite.model = playerModel;
                playerBox = new Hitbox();

                if (enemyData != null && enemyData.length > 0) {
                    altFrameBank = Resources.loadAnimSets(2052);
                    SpriteModel enemyModel = Resources.loadModel(2048);
                    enemyModel.parts = altFrameBank;
                    enemySpriteArray = new Actor[enemyData.length];
                    for (int i = 0; i < enemySpriteArray.length; i++) {
                        enemySpriteArray[i] = new Actor();
                        enemySpriteArray[i].model = enemyModel;
                    }
                    enemyBox = new Hitbox();
                }


                // Modes 6..8 differ from the other groups only in the minion resources loaded
                // here.
                if (enemies != null && enemies.length > 0) {
                    AnimSet[] minionTiles = Resources.loadAnimSets(11266);
                    SpriteModel minionModel = Resources.loadModel(11264);
                    minionModel.parts = minionTiles;
                    enemyArr = new Actor[enemies.length];
                    for (int i = 0; i < enemyArr.length; i++) {
                        enemyArr[i] = new Actor();
                        enemyArr[i].model = minionModel;
                    }
                    bodyBox = new Hitbox();
                }
                break;
            }
        }
        loadStageSprites();
    }

    private void resetLevel() {

        itemCount = 0;
        currentTime = 0;
        coinCount = 0;
        panY = 0;
        freezeTimer = 0;
        paused = false;
        alerted = false;
        blocked = false;

        buildMode = 0;
        entered = false;

        timerSprite.setPose(2);
        faceSprite.setPose(1);
        switch (facing) {
            case DIR_UP:
                activeSprite.setPose(POSE_UP);
                break;
            case DIR_DOWN:
                activeSprite.setPose(POSE_DOWN);
                break;
            case DIR_LEFT:
                activeSprite.setPose(POSE_LEFT);
                break;
            case DIR_RIGHT:
                activeSprite.setPose(POSE_RIGHT);
                break;
        }

        activeSprite.setX(playerX - camera.x);
        activeSprite.setY(playerY - camera.y);
        activeSprite.setLevel(energy);

        updateHitBoxes();
        // The focus is the world position of the player box centre.
        focusX = playerBox.x + playerBox.width / 2 + camera.x;
        focusY = playerBox.y + playerBox.height / 2 + camera.y;


        //---------------make enemy----------------------------

        if (enemyData != null && enemyData.length > 0) {

            pathNodes = new short[pathCount][];

            // First pass: count waypoints per path
            int count = 0;

            for (int i = 0; i < pathCount; i++) {
                for (int j = 0; j < pathLinks.length; j++) {
                    if (pathLinks[j][1] == i) {
                        count++;
                    }
                }

                // Each path gets three shorts per link row that names it. Rows are counted before
                // the waypoint-0 rows are skipped, so those rows still reserve a slot. Path
                // indices in pathLinks must be below pathCount.
                pathNodes[i] = new short[count * 3]; //break into x y angle
                count = 0;
            }

            // Second pass: fill waypoints
            int index = 0;
            for (int i = 0; i < pathLinks.length; i++) {
                if (pathLinks[i][0] == 0) continue;

                index = pathLinks[i][0] - 1;
                // pathLinks rows hold a 1-based waypoint number in [0], the path index in [1], and
                // x, y, angle in [2..4]. Waypoint n lands at offsets 3*(n-1) to 3*(n-1)+2, so
                // waypoint 2 of path 1 fills pathNodes[1][3..5].
                pathNodes[pathLinks[i][1]][index * 3] = pathLinks[i][2];
                pathNodes[pathLinks[i][1]][index * 3 + 1] = pathLinks[i][3];
                pathNodes[pathLinks[i][1]][index * 3 + 2] = pathLinks[i][4];
            }

            // Initialize all enemies with their first waypoint and initial state from enemyData
            for (int i = 0; i < enemyData.length; i++) {
                // enemyData[i][8] picks the path and [9] is a 1-based starting waypoint, which
                // must be at least 1. Starting at waypoint 2 reads x, y, angle from offsets 3, 4,
                // 5 and points the next target at 6, 7, 8.
                enemyData[i][0] = pathNodes[enemyData[i][8]][0 + 3 * (enemyData[i][9] - 1)]; // x
                enemyData[i][1] = pathNodes[enemyData[i][8]][1 + 3 * (enemyData[i][9] - 1)]; // y
                enemyData[i][3] = pathNodes[enemyData[i][8]][2 + 3 * (enemyData[i][9] - 1)]; // angle

                enemyData[i][13] = (short) (0 + 3 * (enemyData[i][9] - 1) + 3); // next x
                enemyData[i][14] = (short) (1 + 3 * (enemyData[i][9] - 1) + 3); // next y
                enemyData[i][15] = (short) (2 + 3 * (enemyData[i][9] - 1) + 3); // next angle

                // If next node is out of bounds, reset to the start of the path
                if (enemyData[i][15] >= pathNodes[enemyData[i][8]].length) {
                    enemyData[i][13] = 0;
                    enemyData[i][14] = 1;
                    enemyData[i][15] = 2;
                }

                // enemySpriteArray is sized from enemyData in loadLevelAssets(), so that must run
                // first, and enemyData must keep the same length until the level is cleared.
                enemySpriteArray[i].setPose(enemyData[i][2]);

                // Set the Actor's position based on enemyData's first two values
                enemySpriteArray[i].setX(enemyData[i][0] - camera.x);
                enemySpriteArray[i].setY(enemyData[i][1] - camera.y);
            }
        }

        if (enemyArr != null && enemyArr.length > 0) {

            for (int i = 0; i < enemyArr.length; i++) {
                // Minion pose comes from the type in enemies[i][0]; a type outside 0..7 keeps the
                // sprite's current pose.
                switch (enemies[i][0]) {
                    case 0:
                        enemyArr[i].setPose(9);
                        break;
                    case 1:
                        enemyArr[i].setPose(7);
                        break;
                    case 2:
                        enemyArr[i].setPose(8);
                        break;
                    case 3:
                        enemyArr[i].setPose(6);
                        break;
                    case 4:
                        enemyArr[i].setPose(8);
                        break;
                    case 5:
                        enemyArr[i].setPose(6);
                        break;
                    case 6:
                        enemyArr[i].setPose(8);
                        break;
                    case 7:
                        enemyArr[i].setPose(6);
                        break;
                }
                enemyArr[i].setX(enemies[i][1] - camera.x);
                enemyArr[i].setY(enemies[i][2] - camera.y);
            }
        }
    }

    /**
     * Only modes 0..8 drop their assets; for any other mode the fields stay as they are. flagTiles
     * and flagMap are left for clearBuffers().
     */
    private void clearLevel() {
        // The dialog is discarded only for mode 6 and above.
        if (gameMode >= 6) dialog = null;

        switch (gameMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                leftCap = null;
                rightCap = null;
                bottomCap = null;
                tileImageD = null;
                popupImageWide = null;
                tileImage = null;
                extraTileSet = null;
                frameBank = null;
                altFrameBank = null;
                bufferTileSet = null;
                batchSprites = null;
                itemTiles = null;
                timerSprite = null;
                cursorSprite = null;
                enemySprites = null;
                activeSprite = null;
                keySprite = null;
                chainSprite = null;
                playerBox = null;
                enemyBox = null;
                bodyBox = null;

                // The camera is reset before the reference is dropped.
                if (camera != null) camera.reset(0);
                camera = null;
                blockMap = null;
                pathNodes = null;
                pathLinks = null;
                gadgetRecords = null;
                arcRecords = null;
                lineRecords = null;
                enemyData = null;
                enemies = null;
                entityRecords = null;
                blocks = null;
                coinMap = null;
                enemySpriteArray = null;
                enemyArr = null;

                placedTileCount = 0;
                pathCount = 0;
                arcCount = 0;
                lineRecordCount = 0;
                sectorCount = 0;
                doorCount = 0;
                gadgetCount = 0;
                gemCount = 0;
                exitCount = 0;
                entityIndex = 0;
                objectCount = 0;
                idleTicks = 0;
                break;
        }
    }

    private void clearBuffers() {
        flagTiles = null;
        flagMap = null;
    }

    /**
     * Places three probe points in world coordinates, a quarter of the box beyond the side being
     * faced, at one quarter, one half and three quarters across it. Facing right with a 32 by 32
     * box at x 100, y 50 and the camera at 0, the probes sit at x 140 and y 58, 66, 74. Needs
     * activeSprite, playerBox and camera to be set.
     */
    private void updateHitBoxes() {

        activeSprite.fitTo(playerBox);

        int copyX = playerBox.width / 4;
        int copyY = playerBox.height / 4;

        int copyA = playerBox.width / 4;
        int copyB = playerBox.height / 4;

        switch (facing) {
            case DIR_UP:
                mineAX = playerBox.x + copyX + camera.x;
                mineAY = playerBox.y - copyB + camera.y;
                mineBX = playerBox.x + playerBox.width / 2 + camera.x;
                mineBY = playerBox.y - copyB + camera.y;
                mineCX = playerBox.x - copyX + playerBox.width + camera.x;
                mineCY = playerBox.y - copyB + camera.y;
                break;
            case DIR_DOWN:
                mineAX = playerBox.x + copyX + camera.x;
                mineAY = playerBox.y + playerBox.height + copyB + camera.y;
                mineBX = playerBox.x + playerBox.width / 2 + camera.x;
                mineBY = playerBox.y + playerBox.height + copyB + camera.y;
                mineCX = playerBox.x - copyX + playerBox.width + camera.x;
                mineCY = playerBox.y + playerBox.height + copyB + camera.y;
                break;
            case DIR_LEFT:
                mineAX = playerBox.x - copyA + camera.x;
                mineAY = playerBox.y + copyY + camera.y;
                mineBX = playerBox.x - copyA + camera.x;
                mineBY = playerBox.y + playerBox.height / 2 + camera.y;
                mineCX = playerBox.x - copyA + camera.x;
                mineCY = playerBox.y - copyY + playerBox.height + camera.y;
                break;
            case DIR_RIGHT:
                mineAX = playerBox.x + playerBox.width + copyA + camera.x;
                mineAY = playerBox.y + copyY + camera.y;
                mineBX = playerBox.x + playerBox.width + copyA + camera.x;
                mineBY = playerBox.y + playerBox.height / 2 + camera.y;
                mineCX = playerBox.x + playerBox.width + copyA + camera.x;
                mineCY = playerBox.y - copyY + playerBox.height + camera.y;
                break;
        }
    }



    // leave the level and switch to the stage screen
    private void restartLevel() {
        clearInput();
        clearLevel();
        phase = 20;
        statusDelay = 0;
        state = 13;
        enterPhase();

    }

    /**
     * Edges that only touch count as overlapping. A 1 by 1 point at x 79 overlaps a box starting
     * at x 80, since 79 + 1 is not less than 80.
     */
    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax + aw < bx) return false;
        if (bx + bw < ax) return false;
        if (ay + ah < by) return false;
        if (by + bh < ay) return false;
        return true;
    }

    private void updateGame() {

        if (bonusLevel == 3) {
            sound.play(5);
            // Moving bonusLevel to 4 makes this branch run only once.
            bonusLevel = 4;
            phase = 14;
            statusDelay = 0;
            state = 13;
            enterPhase();
            return;
        } else if (bonusLevel == 2) {
            sound.play(5);
            restartLevel();
            return;
        }


        // Applies only once the player has entered. The phase 20 set here ends the level further
        // down in this same update.
        if (itemCount <= 0 && entered) {

            outcome = outcome == 77 ? 77 : 76;

            phase = 20;
        }

        if (phase == 20) {
            switch (gameMode) {
                case 0:
                case 1:
                case 2:
                    sound.play(2);
                    break;
                case 3:
                case 4:
                case 5:
                    sound.play(3);
                    break;
                case 6:
                case 7:
                case 8:
                    sound.play(4);
                    break;
            }

            // restartLevel() nulls the camera, sprites and boxes, so nothing may touch them
            // afterwards; each caller returns at once.
            restartLevel();
            return;
        } else if (phase == 16) {
            // animStep rises only when the cleared mode is animStep - 1; for example mode 2 with
            // animStep 3 gives 4. It never passes 9, and mode 8 never raises it.
            if (gameMode < 8 && gameMode == animStep - 1) animStep++;
            if (animStep > 9) {
                animStep = 9;
            }
            advanceStage(1);

            clearInput();
            clearLevel();
            phase = 16;
            statusDelay = 0;
            state = 13;
            enterPhase();
            return;

        }

        // While paused or alerted, input is ignored and the player is held on frame 0.
        if (paused || alerted) {
            activeSprite.setFrame(0);
            return;
        }

        boolean moveUp, moveDown, moveLeft, moveRight, dash;

        moveUp = isUpKey() || isUp();
        moveDown = isDownKey() || isDown();
        moveLeft = isLeftKey() || isLeft();
        moveRight = isRightKey() || isRight();

        int nextX = playerX;
        int nextY = playerY;
        boolean moved = false;

        dash = isDashKey() || isAltDashKey();

        // Touch is read only when no dash key is held, so dash overrides touch steering for that
        // update.
        if (!dash) {
            touchX = Input.getTouchX();
            touchY = Input.getTouchY();

            // On a touch count of exactly three the touch is cleared, but the coordinates already
            // read are still used this update.
            if (Input.getTouchCount() == 3) {
                Input.clearTouch();
            }

            // The touch area is a 3 by 3 grid of 80 by 133 cells on the 240-wide screen. Top
            // middle is up, bottom middle is down, and middle left and right are sideways. Because
            // overlaps() counts touching edges, a tap on a shared border such as x 160 can trigger
            // two zones.
            if (overlaps(touchX, touchY, 1, 1, 80, 0, 80, 133)) {
                moveUp = true;
            }
            if (!controlsHidden && overlaps(touchX, touchY, 1, 1, 80, 266, 80, 133)) {
                moveDown = true;
            }
            if (overlaps(touchX, touchY, 1, 1, 0, 133, 80, 133)) {
                moveLeft = true;
            }
            if (overlaps(touchX, touchY, 1, 1, 160, 133, 80, 133)) {
                moveRight = true;
            }

        }

        // Execute Movement; a press in a new direction only turns the player
        if (moveUp && canAct()) {
            if (facing == DIR_UP) {
                nextY -= stepSize;
                moved = true;
                repeatDelay = repeatLimit;
            } else facing = DIR_UP;

            if (buildMode == 1) {
                switch (controlMode) {
                    case 0:
                        if (activeSprite.pose != POSE_UP_MOVING) activeSprite.setPose(POSE_UP_MOVING);
                        break;
                    case 1:
                        if (activeSprite.pose != POSE_UP) activeSprite.setPose(POSE_UP);
                        break;
                }
            } else {
                if (activeSprite.pose != POSE_UP) activeSprite.setPose(POSE_UP);
            }
        } else if (moveDown && canAct()) {
            if (facing == DIR_DOWN) {
                nextY += stepSize;
                moved = true;
                repeatDelay = repeatLimit;
            } else facing = DIR_DOWN;

            if (buildMode == 1) {
                switch (controlMode) {
                    case 0:
                        if (activeSprite.pose != POSE_DOWN_MOVING) activeSprite.setPose(POSE_DOWN_MOVING);
                        break;
                    case 1:
                        if (activeSprite.pose != POSE_DOWN) activeSprite.setPose(POSE_DOWN);
                        break;
                }
            } else {
                if (activeSprite.pose != POSE_DOWN) activeSprite.setPose(POSE_DOWN);
            }
        } else if (moveLeft && canAct()) {
            if (facing == DIR_LEFT) {
                nextX -= stepSize;
                moved = true;
                repeatDelay = repeatLimit;
            } else facing = DIR_LEFT;

            if (buildMode == 1) {
                switch (controlMode) {
                    case 0:
                        if (activeSprite.pose != POSE_LEFT_MOVING) activeSprite.setPose(POSE_LEFT_MOVING);
                        break;
                    case 1:
                        if (activeSprite.pose != POSE_LEFT) activeSprite.setPose(POSE_LEFT);
                        break;
                }
            } else {
                if (activeSprite.pose != POSE_LEFT) activeSprite.setPose(POSE_LEFT);
            }
        } else if (moveRight && canAct()) {
            if (facing == DIR_RIGHT) {
                nextX += stepSize;
                moved = true;
                repeatDelay = repeatLimit;
            } else facing = DIR_RIGHT;

            if (buildMode == 1) {
                switch (controlMode) {
                    case 0:
                        if (activeSprite.pose != POSE_RIGHT_MOVING) activeSprite.setPose(POSE_RIGHT_MOVING);
                        break;
                    case 1:
                        if (activeSprite.pose != POSE_RIGHT) activeSprite.setPose(POSE_RIGHT);
                        break;
                }
            }
            else {
                if (activeSprite.pose != POSE_RIGHT) activeSprite.setPose(POSE_RIGHT);
            }

        } else if (repeatDelay > 0) {
            repeatDelay--;
        } else {
            activeSprite.setFrame(0); // Idle
        }
        // Movement Collision Checking
        if (moved) {
            // The probes come from the sprite's current position, because nextX and nextY are
            // applied only further down. The test therefore looks a quarter box ahead of where the
            // player stands now.
            updateHitBoxes(); // sets mineAX, mineAY, etc.

            // Boundary check
            if (mineAX < stepX || mineAX > (mapCols - 1) * stepX || mineAY < tileHeight || mineAY > (mapRows - 1) * tileHeight
                    || mineBX < stepX || mineBX > (mapCols - 1) * stepX || mineBY < tileHeight || mineBY > (mapRows - 1) * tileHeight
                    || mineCX < stepX || mineCX > (mapCols - 1) * stepX || mineCY < tileHeight || mineCY > (mapRows - 1) * tileHeight) {
                moved = false;
            } else {
                // Grid translation of the probe points
                int gridAX = mineAX / stepX;
                int gridAY = mineAY / tileHeight;
                int gridBX = mineBX / stepX;
                int gridBY = mineBY / tileHeight;
                int gridCX = mineCX / stepX;
                int gridCY = mineCY / tileHeight;

                // Check against the wall map
                if (blockMap[gridAX][gridAY] ||
                        blockMap[gridBX][gridBY] ||
                        blockMap[gridCX][gridCY]) {
                    moved = false;
                }
            }
        }

        // blocked vetoes this update's step and is cleared straight after, so it holds for a
        // single update.
        if (blocked) {
            moved = false;
            activeSprite.setFrame(0); // Force Idle Pose
        }

        blocked = false;

        // While freezeTimer is set, canAct() refuses every direction, so nextX and nextY still
        // equal the stored position. This branch then only re-places the sprite against the
        // current camera and refits the box.
        if (moved || freezeTimer != 0) {
            playerX = nextX;
            playerY = nextY;
            activeSprite.setX(playerX - camera.x);
            activeSprite.setY(playerY - camera.y);

            // During a freeze the sprite level is not refreshed from energy.
            if (freezeTimer == 0) {
                activeSprite.setLevel(energy);
            }

            activeSprite.fitTo(playerBox);
            focusX = playerBox.x + playerBox.width / 2 + camera.x;
            focusY = playerBox.y + playerBox.height / 2 + camera.y;
        }

        // freezeTimer is zeroed at the end of every update, so a non-zero value holds only for the
        // draws up to the next update.
        freezeTimer = 0;
    }

}

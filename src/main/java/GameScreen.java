/*
 * Runs a MIDP canvas game as one large state machine: update() advances the level clocks and the
 * camera each frame and then runStateMachine() acts on the polled input for the current state,
 * while paintScreen() draws that same state. Nearly all shared data lives in static fields that
 * both paths read and write. Menus, story pages, high scores and name entry are plain screens, and
 * state 13 is a loading screen that fills level tables step by step before entering nextState.
 * Level data arrives through the public methods initTileset, setTileFlag, initMap, setTile,
 * prepareEntityType, placeEntity and readPlayerData, and each table or map must exist before it is
 * filled; resetLevel then derives patrol paths and start poses. During play the drawing pass also
 * runs the hazards, enemies, switches and dialogs and records results in blocked, freezeTimer and
 * nextState, which updateGame reads to move the player or end the level.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements Updatable {

    /**
     * Music player created in onEvent(0). Tracks are loaded into numbered slots (slot 0 at
     * start-up, slots 2 to 7 by enterState), and playTrack passes the slot number to request on
     * channel 0.
     */
    private SoundControl sound;
    /**
     * Font for id 0 and any unknown id in drawText and drawTextAligned; drawScrollText and
     * drawNameEntry also measure and draw with it.
     */
    private FontRenderer font;
    /**
     * Font for id 1; menus draw their unselected rows with it.
     */
    private FontRenderer fontAlt;
    /**
     * Font for id 2; the selected menu row and the page heading use it.
     */
    private FontRenderer fontLarge;
    /**
     * Wraps and draws multi-line text. setText fixes the font, the text and the wrap width, and
     * afterwards width, getLineHeight and getLineCount describe the wrapped block, which the
     * layout code uses for centring and scrolling.
     */
    private ScoreBoard textRenderer;
    /**
     * Text table; every numeric text id in this class, such as the menu rows 14 to 19 or the
     * dialog texts from 38 up, is looked up here with get.
     */
    private TextTable texts;
    public static Random random;
    /**
     * Chosen on the sound prompt (state 2) and toggled from the options and pause menus. While it
     * is false playTrack returns without playing anything.
     */
    public static boolean soundOn;
    /**
     * Current screen. paintScreen chooses the drawing method and runStateMachine the input
     * handling by this value, and enterState must run after each change so that the layout fields
     * and touch zones match the new screen.
     */
    public static int state;
    /**
     * Frame counter shared by the splash and title screens, which move on every 50th frame, and by
     * drawLoading, which uses it as its step number from 1 to 21.
     */
    public static int counter;
    /**
     * Text ids drawn at the bottom left and bottom right by drawScores; enterState resets both to
     * -1, which hides them.
     */
    public static int leftTextId;
    public static int rightTextId;
    /**
     * Heading text id and its y position for message and story screens; enterState sets both to -1
     * before each screen's setup.
     */
    public static int textId;
    public static int textY;
    /**
     * Inclusive range of text ids that forms the current menu list. Row i shows text firstIndex +
     * i, so a list has lastIndex - firstIndex + 1 rows and selection is counted from firstIndex.
     */
    public static int firstIndex;
    public static int lastIndex;
    /**
     * Text ids of the page headings on the page menu (60 to 62). runStateMachine also uses
     * rangeEnd - rangeStart + 1 as the page size when turning pages.
     */
    public static int rangeStart;
    public static int rangeEnd;
    /**
     * Y of the first menu row and the spacing between rows. The drawing methods and setTouchZones
     * both place row i at listTop + i * rowHeight plus their own offsets, so tap zones follow the
     * drawn rows.
     */
    public static int listTop;
    public static int rowHeight;
    /**
     * Highlighted row, counted from 0 relative to firstIndex; digit keys, row taps and the up and
     * down keys change it.
     */
    public static int selection;
    /**
     * Current level, 0 to 8. Levels form the groups 0 to 2, 3 to 5 and 6 to 8, which pick the
     * music slot, the loading resources and the graphics of the enemies table; modes 6 to 8 also
     * go through bonusLevel.
     */
    public static int gameMode;
    /**
     * Number of ints in flags and also the number of flag values persistScores reads and writes,
     * so the record layout follows this count.
     */
    public static int flagCount;
    /**
     * Level order table indexed by page * 3 + row on the page menu. The values 20 to 28 written in
     * onEvent(0) are turned into gameMode 0 to 8 by runStateMachine.
     */
    public static int flags[];
    public static Image splashImage;
    public static Image backgroundImage;
    public static Image coinImage;
    public static Image storyImage;
    public static Image bannerImage;
    public static Image gameOverImage;
    /**
     * Number of levels reached, 1 to 9. It limits which rows the level menus list and accept, and
     * updateGame raises it when the newest reached level is cleared.
     */
    public static int levelsUnlocked;
    /**
     * Names of the three high-score entries, kept in the same order as scores and saved together
     * with them.
     */
    public static String[] labels = { "AAAA", "AAAA", "AAAA" };
    /**
     * Three best scores in descending order; insertHighScore keeps that order by shifting lower
     * entries down.
     */
    public static int[] scores = new int[3];
    /**
     * Copied from elapsedTime at the start of each update. Sprites animate by it, and canAct only
     * lets the player act when it is at least CAST_COST.
     */
    public static int frameTime;
    /**
     * Counts update calls. Level code uses animTimer % 10 for clock ticks, animTimer % 5 for
     * hazard, turret and enemy timers and animTimer / FRAME_RATE for bobbing hints.
     */
    public static int animTimer;
    /**
     * Level clock, raised on every tenth unpaused update during play and shown by drawTimer as
     * minutes and seconds; enterState(16) subtracts it when computing the bonus.
     */
    public static int currentTime;
    public int boardHeight = 432;
    /**
     * Text id of the last game-over reason: 73 is set by drawEnemies, 74 by drawTurrets, 75 by
     * drawHazards, and 76 or 77 by the time-out in updateGame. 78 is the value from the
     * constructor and after a retry.
     */
    public int gameOverTextId;
    /**
     * Set true by several drawing methods every frame and reset by enterState. Some screens accept
     * confirm or start scrolling only when it is true, so input waits until the screen has been
     * drawn once.
     */
    public boolean screenShown;
    /**
     * Screen to enter after the loading state 13. During play it also works as a request: drawing
     * code sets 16 or 20 and updateGame then ends the level accordingly.
     */
    public static int nextState;
    /**
     * Image drawn by drawOverlay in state 3; drawLoading loads it at step 5 when the target is
     * state 3, and confirming in state 3 drops it.
     */
    public Image overlayImage;
    public boolean confirmPending;
    /**
     * Set to 0 by the level select screen; the page intro screens 24 to 26 start a level only
     * while it is 0.
     */
    public static int targetValue;
    /**
     * pageIndex is the page whose entries can be started and shownPage the page on screen, both 0
     * to 2; leaving the page menu resets both to 0.
     */
    public static int pageIndex;
    public static int shownPage;
    public int pageSize;
    public Image lockImage;
    public Image leftArrowImage;
    public Image rightArrowImage;
    /**
     * Four-letter name used for the next high score; it starts as ANON and is rebuilt from
     * nameBuffer after every edit.
     */
    public static String nameText = "ANON";
    /**
     * Editable copy of the name. Name entry replaces one character at cursorIndex with setCharAt,
     * so the buffer has to stay four characters long.
     */
    public static StringBuffer nameBuffer = new StringBuffer( GameScreen.nameText );
    /**
     * Position 0 to 3 of the character being edited on the name entry screen.
     */
    public static int cursorIndex;
    /**
     * Counts name entry frames; the cursor bar is drawn on even counts only, so it blinks.
     */
    public static int blinkTimer2;
    /**
     * Character under the cursor; up and down step it through A to Z and a space.
     */
    public static char nameChar = 'A';
    public Image arrowUp;
    public Image arrowRight;
    public Image arrowDown;
    public Image arrowLeft;
    /**
     * World pixel position where traceMove stopped on a wall, block, enemy or the player, or where
     * it left the map, clamped to the map size. Beam rays and enemy view cones are cut there.
     */
    public static int hitTileX;
    public static int hitTileY;
    /**
     * Number of beam rows filled by placeEntity type 14; the beams table itself is sized by
     * prepareEntityType type 14.
     */
    public static int beamCount;
    /**
     * One row of 14 shorts per beam: 0 type, 1 and 2 world x and y, 3 length, 4 angle of rotating
     * types, 5 state, 6 timer, 7 player hit this frame, 8 and 9 travel range below and above the
     * base, 10 current offset, 11 link id matched by switches.
     */
    public static short[][] beams;
    /**
     * Number of turret rows filled so far.
     */
    public static int turretCount;
    /**
     * One row of 14 shorts per turret: 1 and 2 world x and y, 3 state (0 off, 1 sweeping, 2
     * spotted, 3 alarm), 4 half arc in degrees, 5 centre angle, 6 and 7 sweep stops, 8 radius, 9
     * radius cut, 10 alarm timer, 11 player seen, 12 sweep direction, 13 link id.
     */
    public static short[][] turrets;
    /**
     * Counts down once every ten unpaused frames in a level, faster in modes 6 to 8. drawTimer
     * draws it as a bar, and once the player has entered, a value not above zero makes updateGame
     * end the level with a time-over text.
     */
    public static int timeLeft;
    /**
     * pathLinkCount counts rows in pathLinks, and pathCount is one more than the highest path id
     * seen.
     */
    public static int pathLinkCount;
    public static int pathCount;
    /**
     * Per path id, node triples of x, y and direction built from pathLinks by resetLevel; walking
     * enemies index it with their path id from enemyData column 8.
     */
    public static short[][] pathNodes;
    /**
     * Raw waypoints, five shorts each: 0 position in its path counting from 1 (rows with 0 are
     * skipped), 1 path id, 2 and 3 world x and y, 4 direction.
     */
    public static short[][] pathLinks;
    public static int enemyDataCount;
    /**
     * Patrolling enemies, 20 shorts each: 0 and 1 world x and y, 2 state, 3 facing (0 up, 1 down,
     * 2 left, 3 right), 4 arc width, 5 and 6 arc start and end, 7 view range, 8 path id, 9 start
     * node from 1, 10 range lost to walls, 11 timer, 12 spotted, 13 to 15 next node indices, 16
     * group, 17 held, 18 and 19 timer limits.
     */
    public static short[][] enemyData;
    public static int entityCount;
    /**
     * Switch records, five shorts each; updateEntities lists the columns.
     */
    public static short[][] entityRecords;
    /**
     * One actor per switch record, all sharing one model. prepareEntityType type 24 creates them
     * only while this field is null, and clearLevel sets it back to null.
     */
    public Actor[] entitySprites;
    /**
     * Index in the enemies table of the last placed record of kind 6 or 7.
     */
    public static int animIndex;
    public static int enemyCount;
    /**
     * Second enemy table, five shorts per record: 0 kind, 1 and 2 world x and y, 3 state, 4 link
     * id. enemyArr holds the actor for each record at the same index.
     */
    public static short[][] enemies;
    /**
     * Camera pan step per update in pixels, set to plus or minus one tile while a pan runs and
     * back to 0 on arrival; update adds it to the camera position.
     */
    public static int scrollDX;
    public static int scrollDY;
    public static int blockCount;
    /**
     * Blocking pickups; updateBlocks lists the columns, and traceMove also stops on them.
     */
    public static short[][] blocks;
    public static int obstacleCount;
    /**
     * Map objects, 150 rows of 8 shorts allocated by initMap and filled by placeEntity: 0 to 3
     * rectangle, 4 kind, 5 link id, 7 door open flag. Only the first obstacleCount rows are in
     * use.
     */
    public static short[][] obstacles;
    /**
     * Single actor that drawAndCheckObjects moves to and paints at every kind-1 object.
     */
    public Actor gateSprite;
    public static int dialogCount;
    /**
     * Dialog triggers, 8 shorts each: 0 text offset from 38, 1 to 4 trigger rectangle, 5 state (0
     * waiting, 1 open, 2 closed), 6 link id, 7 pan step (0 towards the target, 1 back, 2 done).
     */
    public static short[][] dialogs;
    /**
     * Portrait actor drawn with open dialogs and with the frozen-view prompt; loadLevelAssets and
     * the bonus step of drawLoading create it.
     */
    public Actor faceSprite;
    /**
     * Cycles through 0 to 10; blinkOn is true for counts 6 to 10, and the Tap Ok text is replaced
     * by an empty string while blinkOn is true.
     */
    public int blinkTimer;
    public boolean blinkOn;
    /**
     * World position of the single marker sprite placed by entity type 32.
     */
    public static short markerX;
    public static short markerY;
    /**
     * Set when the player confirms at an object of kind 1, 2 or 3. Afterwards those objects no
     * longer prompt, kind-3 barriers stop blocking and a kind-1 object reopens its linked dialog;
     * the time-out check in updateGame also applies only then.
     */
    public static boolean entered;
    /**
     * World position of the transform button placed by entity type 11.
     */
    public static int buttonX;
    public static int buttonY;
    /**
     * Read from the level data; during the transformation 0 selects the moving hero poses 4 to 7
     * and 1 the standing poses 0 to 3.
     */
    public static int heroForm;
    /**
     * Countdown of the transformation, set to 200 on the button tap. The hero sprite changes at
     * 180 and again at 0, and drawGame makes the hero flicker outside 20 to 180.
     */
    public static int introTicks;
    /**
     * 0 waiting at the button, 1 transforming, 2 finished. During phase 1 turrets and enemy cones
     * ignore the player, and touching an enemy only holds it and blocks the player.
     */
    public static int transformPhase;
    /**
     * Set while the player stands at an object or button that waits for a tap; drawGame then shows
     * the Tap Ok text.
     */
    public boolean showPrompt;
    /**
     * Counts drawGame frames since clearLevel set it to 0; the arrow hints appear on counts 5, 10,
     * 15, 20 and 25.
     */
    public int idleTicks;
    /**
     * Actor drawing the time bar and clock; it shares the item model with faceSprite.
     */
    public Actor timerSprite;
    /**
     * Player actor. Its screen position is kept at playerX and playerY minus the camera, and
     * playerBox is filled from its bounds.
     */
    public Actor heroSprite;
    public Actor markerSprite;
    public Actor buttonSprite;
    /**
     * Actors for the enemyData rows at the same index; loadLevelAssets builds them only when
     * enemyData has rows.
     */
    public Actor[] enemySpriteArray;
    /**
     * Actors for the enemies table at the same index; loadLevelAssets builds them only when that
     * table has rows.
     */
    public Actor[] enemyArr;
    /**
     * Actors for kind-3 barriers, indexed by obstacle row rather than by barrier count.
     */
    public Actor[] barrierSprites;
    /**
     * Pickup animations indexed by blocks column 0.
     */
    public AnimSet[] blockTiles;
    /**
     * Hero frames for the normal player model, used from loading and again when the transformation
     * ends.
     */
    public AnimSet[] heroFrames;
    /**
     * Frames shared by the enemyData actors and by the hero during the middle part of the
     * transformation.
     */
    public AnimSet[] altHeroFrames;
    public AnimSet[] barrierTiles;
    public AnimSet[] itemTiles;
    /**
     * Beam end images: leftCap and rightCap mark the ends of horizontal beams, tileImageD and
     * bottomCap the ends of vertical ones.
     */
    public Image leftCap;
    public Image rightCap;
    public Image bottomCap;
    public Image tileImageD;
    /**
     * Pointer image drawn over a pan target; it bobs by half a tile every ten updates.
     */
    public Image hintImage;
    /**
     * Wider popup drawn centred over an exit door, or over a linked enemy in modes 1 and 5.
     */
    public Image popupImageWide;
    /**
     * While set in state 14 it takes over both the tick and the paint instead of the level;
     * clearLevel drops it for modes 6 to 8.
     */
    public static GameStage stage;
    /**
     * Flow flag for modes 6 to 8: 1 makes loading build the portrait and then sets 3, 3 makes
     * updateGame release slot 5 and reload with 4, 2 sends the level through restartLevel, and 4
     * loads the level itself. Modes 0 to 5 use 0.
     */
    public static int bonusLevel;
    /**
     * Player world position; heroSprite is placed at it minus the camera and playerBox follows
     * from the sprite.
     */
    public static int playerX;
    public static int playerY;
    /**
     * World centre of playerBox, refreshed after every move. updateCameraScroll centres on it, and
     * turrets, beams and blocks measure distances from it.
     */
    public static int focusX;
    public static int focusY;
    /**
     * Direction the player faces, one of DIR_UP to DIR_RIGHT; updateHitBoxes puts the probe points
     * on that side.
     */
    public static int facing;
    /**
     * Pixels moved per step.
     */
    public static int stepSize = 6;
    /**
     * Player bounds in screen coordinates, refilled from heroSprite by updateHitBoxes and after
     * each move.
     */
    public static Hitbox playerBox;
    /**
     * Scratch box for the bounds of an enemyData actor; drawEnemies widens it for walkers.
     */
    public static Hitbox enemyBox;
    /**
     * Scratch box for the bounds of an enemies actor; updateEnemies trims it by the player's
     * facing.
     */
    public static Hitbox bodyBox;
    /**
     * Three probe points in world coordinates just ahead of the player, set by updateHitBoxes.
     * Blocking tests check whether any of them lies in a rectangle.
     */
    public static int frontAX;
    public static int frontAY;
    public static int frontBX;
    public static int frontBY;
    public static int frontCX;
    public static int frontCY;
    /**
     * True while a dialog is open. The clocks, hazards, turrets and enemy logic stop, and
     * updateGame keeps the hero idle.
     */
    public static boolean paused;
    /**
     * Set when a beam, turret or enemy catches the player or the transformation starts; while it
     * is true updateGame keeps the hero on frame 0 and does not move it.
     */
    public static boolean alerted;
    /**
     * Collects contact hits found during the drawing pass. updateGame cancels the step when it is
     * set and then clears it, so each drawing pass must set it again.
     */
    public static boolean blocked;
    /**
     * 1 while the camera pans or a prompt holds the view. It stops movement and hazard timers, and
     * updateGame clears it at the end of every call, so the drawing pass must keep setting it.
     */
    public static int freezeTimer;
    /**
     * Frames left before the walk animation falls back to frame 0 after the last step; each step
     * reloads it with repeatLimit.
     */
    public static int repeatDelay;
    public static int repeatLimit = 4;
    /**
     * Bonus for the last cleared level, computed by enterState(16) and added to score.
     */
    public static int timeBonus;
    /**
     * Running total for a run; reset when play starts from the level select and written to the
     * table by insertHighScore.
     */
    public static int score;
    /**
     * After a digit key or a row tap picks an entry, cursorActive is set and cursorDelay counts 10
     * drawn frames before runStateMachine acts on it, so the highlight is seen first.
     */
    public int cursorDelay;
    public boolean cursorActive;
    /**
     * scrollLine is the number of lines scrolled and textTop the y at which the text block is
     * drawn; each scroll step moves textTop by one line height.
     */
    public static int scrollLine;
    public static int textTop;
    /**
     * Line count of the last scroll text and the number of lines its box holds, stored by
     * drawScrollText for tickScroll.
     */
    public static int listLength;
    public static int visibleRows;
    /**
     * Height of the last scroll box after rounding down to whole lines.
     */
    public int listHeight;
    public Image arrowUpImage;
    public Image arrowDownImage;
    /**
     * Map height in pixels; the camera view is this or 368 high, whichever is smaller.
     */
    public static int mapPixelHeight;
    /**
     * Solid tiles indexed [column][row], copied from flagMap as tiles are placed; movement and
     * traceMove treat true as a wall.
     */
    public boolean[][] blockMap;
    /**
     * Tile size in pixels from initTileset; collision, pan steps and clamping all work in these
     * units.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Map size in tiles from initMap.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Scrolling tile view. Its x and y are the world position of the screen's top-left corner, and
     * world coordinates become screen coordinates by subtracting them.
     */
    public Camera camera;
    /**
     * Tileset id stored by initTileset for initMap to load.
     */
    public int tilesetId;
    /**
     * Solid flag per tile number, read by setTile; initTileset sets index 0 to true.
     */
    public boolean[] flagMap;
    /**
     * Animations of the entity type prepared last; placeEntity picks from them by a bit-packed
     * index.
     */
    public AnimSet[] entityTiles;
    /**
     * Number of static sprites handed to the camera by placeEntity.
     */
    public static int placedTileCount;
    /**
     * Copy of the tap zones built by setTouchZones for the current state.
     */
    public Particle[] touchZones;
    /**
     * True while a probe touches an unpressed switch; the down touch area and the back zone are
     * then disabled.
     */
    public boolean controlsHidden;
    /**
     * Last touch position read by updateGame.
     */
    public int touchX;
    public int touchY;

    // columns of an obstacles record
    private static final int COORD_X   = 0;
    private static final int COORD_Y   = 1;
    private static final int COORD_W   = 2;
    private static final int COORD_H   = 3;
    private static final int COORD_ALT = 4;

    // columns of an entityRecords record
    private static final int ECOL_ID = 1;
    private static final int ECOL_X  = 2;
    private static final int ECOL_Y  = 3;

    /**
     * Half the 240-pixel screen width; pans subtract it from a target x to centre it.
     */
    private static final int VIEWPORT_HALF_W = 120;
    /**
     * Divisor of animTimer for bobbing hints, so the offset flips every ten updates.
     */
    private static final int FRAME_RATE = 10;

    /**
     * Values of facing.
     */
    private static final int DIR_UP = 0;
    private static final int DIR_DOWN = 1;
    private static final int DIR_LEFT = 2;
    private static final int DIR_RIGHT = 3;

    /**
     * Hero sprite states; the moving set 4 to 7 is only chosen during the transformation when
     * heroForm is 0.
     */
    private static final int POSE_UP = 0;
    private static final int POSE_DOWN = 1;
    private static final int POSE_LEFT = 2;
    private static final int POSE_RIGHT = 3;
    private static final int POSE_UP_MOVING = 4;
    private static final int POSE_DOWN_MOVING = 5;
    private static final int POSE_LEFT_MOVING = 6;
    private static final int POSE_RIGHT_MOVING = 7;

    /**
     * Lowest frameTime at which canAct lets the player act.
     */
    private static final int CAST_COST = 50;

    /**
     * Screen width and the y of the HUD texts drawn by drawScores.
     */
    private static final int SCREEN_WIDTH = 240;
    private static final int HUD_Y = 384;

    // round(10000 * sin(i degrees)) for i = 0..90
    private static final short[] SIN_TABLE = {0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000};
    /**
     * Only sets instance defaults; fonts, texts, sound and saved data are loaded later in
     * onEvent(0).
     */
    public GameScreen(MIDlet dlet) {

        super(dlet);
        // 78 is the default game-over text id; only 76 and 77 switch drawGameOverScreen to the
        // time-over heading.
        this.gameOverTextId = 78;
        // pageSize is the number of entries per page in drawPageMenu. It matches the three rows
        // (i = 0..2) that method draws.
        this.pageSize = 3;
        this.blinkTimer = 0;
        this.blinkOn = false;
        this.cursorDelay = 0;
        this.cursorActive = false;
        this.listHeight = 0;
    }

    

    /**
     * Handles canvas events and then passes every id on to the base class: 0 initialises, 1 stops
     * the music and pauses a running level, 5 restarts the music for the current screen, 3 saves,
     * and 2 or any other id does nothing here.
     */
    public final void onEvent(int id) {
        if (id == 0) {
            // Start-up order matters: the fonts, the text renderer and the text table must exist
            // before any screen draws, and flags must be allocated before persistScores(0) writes
            // into it.
            this.setFrameInterval(50);
            this.setKeyRepeatDelay(500);
            this.setActive(true);
            this.sound = new SoundPlayer(this, 8);
            this.sound.load(0, 1040, -1, 0);

            font = FontRenderer.create(Resources.loadAnims(1026));
            fontLarge = FontRenderer.create(Resources.loadAnims(1024));
            fontAlt = FontRenderer.create(Resources.loadAnims(1025));
            textRenderer = new ScoreBoard(this);
            texts = new TextTable(1041);
            splashImage = Resources.loadImage(1039);
            arrowUpImage = Resources.loadImage(1038);
            arrowDownImage = Resources.loadImage(1031);
            // Releases the loader cache once the start-up resources are held in fields.
            Resources.releaseCache();
            random = new Random();
            // Nine increments leave flagCount at 9, which sizes flags and sets how many flag ints
            // are read and written.
            flagCount = 0;
            ++flagCount;
            ++flagCount;
            ++flagCount;
            ++flagCount;
            ++flagCount;
            ++flagCount;
            ++flagCount;
            ++flagCount;
            ++flagCount;
            flags = new int[flagCount];
            // Runs before the loop below, so any flag values read here are then replaced with 20
            // to 28 in order, while levelsUnlocked, labels and scores keep the loaded values.
            this.persistScores(0);

            // Each pass writes nine entries, so flagCount must stay a multiple of nine. Any other
            // value overruns flags inside the pass.
            int i = 0;
            while (i < flagCount) {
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
            this.stopTrack();
            // Only a level in play (state 14) moves to state 12, with the text scroll cleared so
            // no stale scroll remains afterwards.
            if (state == 14) {
                scrollLine = 0;
                textTop = 0;
                state = 12;
                this.enterState();
            }
        } else if (id == 2) {
        } else if (id == 5) {
            // Only screens that have music restart it: the overlay and main menu, a level by its
            // mode group, the level complete screen and game over. playTrack still checks soundOn
            // and the pause state.
            switch (state) {
                case 3:
                    this.playTrack(0);
                    break;
                case 4:
                    this.playTrack(0);
                    break;
                case 14:
                    switch (gameMode) {
                        case 0:
                        case 1:
                        case 2:
                            this.playTrack(2);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            this.playTrack(3);
                            break;
                        case 6:
                        case 7:
                        case 8:
                            this.playTrack(4);
                            break;
                    }
                    break;
                case 16:
                    this.playTrack(6);
                    break;
                case 20:
                    this.playTrack(7);
            }
        } else if (id == 3) {
            this.persistScores(1);
        }
        // Every id also reaches the base class, including the ones handled above.
        super.onEvent(id);
    }

    /**
     * Stops whatever plays on channel 0; playTrack requests every track on that channel.
     */
    private void stopTrack() {
        this.sound.stopPlayback(0);
    }

    // Plays the given track, unless the game is paused or sound is off.
    private void playTrack(int index) {
        if (state == 12) {
            return;
        }
        if (!soundOn) {
            return;
        }
        // The old track is stopped before the new slot is requested on channel 0.
        this.stopTrack();
        this.sound.setEnabled(true);
        this.sound.request(0, index);
    }

    /**
     * Puts score into the table if it beats an entry: the first rank with a lower score takes it,
     * lower ranks shift down and the last one drops out. Scores 500, 300, 100 with score 400
     * become 500, 400, 300 with nameText at rank 1. A score of 0, or one not above any entry,
     * changes nothing, and a tie goes below the existing entry.
     */
    private void insertHighScore() {
        int rank = 0;

        while (rank < scores.length) {
            if (scores[rank] < score && score != 0) {
                int slot = scores.length - 1;
                while (slot > rank) {
                    scores[slot] = scores[slot - 1];
                    labels[slot] = labels[slot - 1];
                    --slot;
                }
                labels[rank] = nameText;
                scores[rank] = score;
                // The table is saved right after an insert.
                this.persistScores(1);
                break;
            }
            ++rank;
        }
    }

    // Mode 0 loads the saved progress and high scores, mode 1 saves them.
    private void persistScores(int mode) {
        // readRecord(0) gives null when no record was stored; readBuffer is dropped afterwards in
        // both cases.
        if (mode == 0) {
            BaseCanvas.readBuffer = BaseCanvas.readRecord(0);
            BaseCanvas.readPos = 0;
            if (BaseCanvas.readBuffer != null) {
                // The record layout is levelsUnlocked, then flagCount flag ints, the label strings,
                // then the score ints. Saving below must use the same order and counts, or loading
                // misreads every later field.
                levelsUnlocked = BaseCanvas.readInt();
                int i = 0;
                while (i < flagCount) {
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
                // With no saved record, levelsUnlocked starts at 1 and flags, labels and scores
                // keep the values they already hold.
                levelsUnlocked = 1;
            }
            BaseCanvas.readBuffer = null;
        } else if (mode == 1) {
            // The record is built in a fresh 256-byte buffer in the same field order that loading
            // reads, stored as record 0 and then released.
            BaseCanvas.writeBuffer = new byte[256];
            BaseCanvas.writePos = 0;
            BaseCanvas.writeInt(levelsUnlocked);
            for (int i = 0; i < flagCount; i++) {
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
     * Runs once per frame: advances the level clocks and camera while a level plays, then the
     * input handling and the state machine. paintScreen draws separately and relies on the values
     * set here.
     */
    public final void update() {
        // Must come first, because canAct and every animate call read frameTime.
        frameTime = super.elapsedTime;

        ++animTimer;
        // The clocks and camera only run in a level that is not in a bonus transition, that is
        // with bonusLevel 0 or 4.
        if (state == 14) {
            if (bonusLevel == 0 || bonusLevel == 4) {
                // The clock stops while a dialog is open.
                if (!paused && animTimer % 10 == 0) {
                    ++currentTime;
                }

                // Modes 6-8 drain timeLeft faster, by 3, 2 and 9 per tick. The amount can pass
                // zero: 5 - 9 gives -4, and the > 0 test then stops further ticks.
                if (!paused && timeLeft > 0 && animTimer % 10 == 0) {
                    switch (gameMode) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            --timeLeft;
                            break;
                        case 6:
                            timeLeft -= 3;
                            break;
                        case 7:
                            timeLeft -= 2;
                            break;
                        case 8:
                            timeLeft -= 9;
                            break;
                    }
                }
                if (scrollDX != 0 || scrollDY != 0) {
                    // scrollDX and scrollDY act as scroll deltas. x is clamped to
                    // 0..tileWidth*mapCols-240 and y to 0..tileHeight*mapRows-368. Example:
                    // tileWidth 16 and mapCols 30 allow x up to 480 - 240 = 240. If the map is
                    // smaller than the view, the upper bound goes negative and wins over 0.
                    this.camera.scrollTo(
                            Math.min(tileWidth * mapCols - 240, Math.max(0, this.camera.x + scrollDX)),
                            Math.min(tileHeight * mapRows - 368, Math.max(0, this.camera.y + scrollDY))
                    );
                    this.heroSprite.setX(playerX - this.camera.x);
                    this.heroSprite.setY(playerY - this.camera.y);
                }
                // Without a freeze the camera recentres on the player after any pan step, so a pan
                // only holds while freezeTimer is 1.
                if (freezeTimer == 0) {
                    this.updateCameraScroll();
                    this.heroSprite.setX(playerX - this.camera.x);
                    this.heroSprite.setY(playerY - this.camera.y);
                }
            }
        }
        // runStateMachine acts on the input polled for the current state after the base class key
        // processing.
        this.processKeys();
        this.runStateMachine();
        // Outside a level all inputs are cleared after the state machine has read them; in a level
        // they are left for the drawing pass and the next update.
        if (state != 14) {
            this.clearInput();
        }
    }


    /**
     * Fills the whole 240 by 400 screen with the brown backdrop that every screen starts from.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setColor(66, 33, 8);
        graphics.fillRect(0, 0, 240, 400);
    }

    /**
     * Shows the splash image on white; every 50th call it drops the image and moves to the sound
     * prompt, state 2.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 400);
        graphics.drawImage(splashImage, 120, 180, 17);
        if (++counter % 50 == 0) {
            splashImage = null;
            state = 2;
            this.enterState();
        }
    }

    /**
     * Draws the two title images; after 50 calls it drops both, resets counter and moves to state
     * 0, the splash.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setColor(155, 155, 0);
        GameScreen.drawBackground(graphics);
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

    /**
     * Only state 3 has an overlay image; for any other target nothing is loaded.
     */
    private void loadOverlayImage() {
        switch (nextState) {
            case 3: {
                this.overlayImage = Resources.loadImage(25600);
                break;
            }
        }
    }

    /**
     * Drops the overlay before a level loads.
     */
    private void clearOverlay() {
        this.overlayImage = null;
    }

    /**
     * Story screen (state 21): image, heading textId wrapped to 240 and scrollable text 68 in a
     * 150 by 100 box starting at y 230.
     */
    private void drawLevelStart(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        graphics.drawImage(storyImage, 25, 60, 20);
        this.drawTextAligned(graphics, this.texts.get(textId), 240, 120, 20, 17, 0);
        this.drawScrollText(graphics, 68, 230, 150, 100);
        this.drawScores(graphics);
    }

    /**
     * Page intro of state 24 with scroll text 69; states 25 and 26 below use texts 70 and 71 with
     * the heading at y 2.
     */
    private void drawRetry(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.drawTextAligned(graphics, this.texts.get(textId), 240, 120, 20, 17, 0);
        this.drawScrollText(graphics, 69, 190, 150, 100);
        this.drawScores(graphics);
    }

    private void drawWarning(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.drawTextAligned(graphics, this.texts.get(textId), 240, 120, 2, 17, 0);
        this.drawScrollText(graphics, 70, 190, 150, 100);
        this.drawScores(graphics);
    }

    private void drawCaution(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.drawTextAligned(graphics, this.texts.get(textId), 240, 120, 2, 17, 0);
        this.drawScrollText(graphics, 71, 190, 150, 100);
        this.drawScores(graphics);
    }

    /**
     * Ending screen (state 27) with the banner and scroll text 72.
     */
    private void drawEnding(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        graphics.drawImage(bannerImage, 25, 60, 20);
        this.drawTextAligned(graphics, this.texts.get(textId), 240, 120, 35, 17, 0);
        this.drawScrollText(graphics, 72, 250, 200, 100);
        this.drawScores(graphics);
    }

    /**
     * Game over screen: the reason text gameOverTextId and text 54 scroll below the heading.
     */
    private void drawGameOverScreen(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        graphics.drawImage(gameOverImage, 25, 60, 20);
        // gameOverTextId values 76 and 77 select the time-over heading. gameOverTextId is also
        // drawn below as a text id.
        this.drawTextAligned(graphics, gameOverTextId == 76 || gameOverTextId == 77 ? "TIME OVER" : "GAME OVER", 240, 120, 35, 17, 0);
        this.drawScrollText(graphics, this.gameOverTextId, 250, 200, 100);
        this.drawScrollText(graphics, 54, 300, 200, 100);
        this.drawScores(graphics);
    }

    /**
     * Shows the bonus of the cleared level and the running total over the banner.
     */
    private void drawLevelComplete(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        graphics.drawImage(bannerImage, 25, 35, 20);
        this.drawText(graphics, "LEVEL COMPLETE", 120, 15, 17, 0);
        this.drawText(graphics, new StringBuffer("Level Score: ").append(timeBonus).toString(), 120, 220, 17, 0);
        this.drawText(graphics, new StringBuffer("Total Score: ").append(score).toString(), 120, 240, 17, 0);
        this.drawScores(graphics);
    }

    /**
     * States 2, 11 and 18 are confirm prompts that show textId at textY; states 6, 9 and 10 show a
     * heading and the scrollable texts 35, 36 or 37. State 19 also comes here and gets only the
     * backdrop and the HUD.
     */
    private void drawMessage(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        if (state == 2 || state == 11 || state == 18) {
            this.drawTextAligned(graphics, this.texts.get(textId), 180, 120, textY, 17, 0);
        } else {
            // Setting screenShown here lets runStateMachine start scrolling these pages from the
            // next frame.
            this.screenShown = true;
            switch (state) {
                case 6: {
                    if (!this.screenShown) break;
                    this.drawTextAligned(graphics, this.texts.get(textId), 240, 120, textY, 17, 1);
                    this.drawScrollText(graphics, 35, 100, 150, 240);
                    break;
                }
                case 9: {
                    if (!this.screenShown) break;
                    this.drawTextAligned(graphics, this.texts.get(textId), 240, 120, textY, 17, 1);
                    this.drawScrollText(graphics, 36, 100, 150, 240);
                    break;
                }
                case 10: {
                    if (!this.screenShown) break;
                    this.drawTextAligned(graphics, this.texts.get(textId), 240, 120, textY, 17, 1);
                    this.drawScrollText(graphics, 37, 100, 150, 240);
                }
            }
        }
        this.drawScores(graphics);
    }

    // Loads the next state's resources step by step, one step per frame.
    private void drawLoading(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.drawTextAligned(graphics, "Celsius...", 180, 120, 200, 17, 0);
        // counter runs 1 to 21, one step per frame, and the call after step 21 resets it and
        // enters nextState, so a load takes 22 frames.
        if (counter < 21) {
            ++counter;
            
            // Menu and result screens only have the overlay step; a level (target 14) does its
            // work at steps 2, 10 and 18.
            switch (nextState) {
                case 3: 
                case 4: 
                case 16: 
                case 20: 
                    switch (counter) {
                        case 5:
                            this.loadOverlayImage();
                            Resources.releaseCache();
                    }
                    break;
                // Steps per mode: 2 reads the level data, 10 builds actors and images, 18 drops
                // the loading tables, centres the camera and resets the level. The order matters,
                // since loadLevelAssets sizes actor arrays from the tables read at step 2 and
                // resetLevel needs those actors.
                case 14: 
                    this.clearOverlay();
                    switch (gameMode) {
                        case 0:
                            switch (counter) {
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
                                    this.updateCameraScroll();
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
                                    this.updateCameraScroll();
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
                                    this.updateCameraScroll();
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
                                    this.updateCameraScroll();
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
                                    this.updateCameraScroll();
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
                                    this.updateCameraScroll();
                                    this.resetLevel();
                            }
                            break;
                        case 6: 
                            if (bonusLevel == 1) {
                                switch (counter) {
                                    case 5: {
                                        this.itemTiles = Resources.loadAnims(16385);
                                        SpriteModel spriteModel = Resources.loadModel(16384);
                                        spriteModel.parts = this.itemTiles;
                                        this.faceSprite = new Actor();
                                        this.faceSprite.model = spriteModel;
                                        this.faceSprite.setState(1);
                                        bonusLevel = 3;
                                        Resources.releaseCache();
                                    }
                                }
                                break;
                            }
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
                                    this.updateCameraScroll();
                                    this.resetLevel();
                                }
                            }
                            break;
                        case 7: {
                            if (bonusLevel == 1) {
                                switch (counter) {
                                    case 5: {
                                        this.itemTiles = Resources.loadAnims(16385);
                                        SpriteModel spriteModel = Resources.loadModel(16384);
                                        spriteModel.parts = this.itemTiles;
                                        this.faceSprite = new Actor();
                                        this.faceSprite.model = spriteModel;
                                        this.faceSprite.setState(1);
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
                                    this.updateCameraScroll();
                                    this.resetLevel();
                                }
                            }
                            break;
                        }
                        case 8: {
                            if (bonusLevel == 1) {
                                switch (counter) {
                                    case 5: {
                                        this.itemTiles = Resources.loadAnims(16385);
                                        SpriteModel spriteModel = Resources.loadModel(16384);
                                        spriteModel.parts = this.itemTiles;
                                        this.faceSprite = new Actor();
                                        this.faceSprite.model = spriteModel;
                                        this.faceSprite.setState(1);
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
                                    this.updateCameraScroll();
                                    this.resetLevel();
                                }
                            }                    
                        }
                    }
                    break;
            }
        } else {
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

    private void drawMainMenu(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.confirmPending = true;
        if (!this.confirmPending) {
            return;
        }
        if (this.cursorActive && this.cursorDelay > 0) {
            --this.cursorDelay;
        }
        int row = 0;
        // Draws text ids firstIndex..lastIndex inclusive, one row each at y = listTop + row *
        // rowHeight. The selected row uses style 2.
        while (row <= GameScreen.lastIndex - GameScreen.firstIndex) {
            this.drawText(graphics, this.texts.get(row + GameScreen.firstIndex), 120, GameScreen.listTop + row * GameScreen.rowHeight, 17, row == GameScreen.selection ? 2 : 1);
            this.drawScores(graphics);
            ++row;
        }

    }

    private void drawLevelSelect(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.screenShown = true;
        if (!this.screenShown) {
            return;
        }
        int row = 0;
        // At levelsUnlocked 1 only the first entry is listed.
        while (row <= (GameScreen.levelsUnlocked == 1 ? 0 : (GameScreen.lastIndex - GameScreen.firstIndex))) {
            this.drawText(graphics, this.texts.get(row + GameScreen.firstIndex), 120, GameScreen.listTop + row * GameScreen.rowHeight, 17, row == GameScreen.selection ? 2 : 1);
            ++row;
        }
        this.drawScores(graphics);
    }

    private void drawHighScores(Graphics graphics) {

        GameScreen.drawBackground(graphics);
        this.screenShown = true;
        if (!this.screenShown) {
            return;
        }

        this.drawTextAligned(graphics, this.texts.get(textId), 180, 120, textY, 17, 1);
        int i = 0;
        while (i < scores.length) {
            this.drawText(graphics, labels[i], 70, 200 + (i - 1) * 40, 20, 0);
            this.drawText(graphics, new StringBuffer().append(scores[i]).toString(), 140, 200 + (i - 1) * 40, 20, 0);
            ++i;
        }

        this.drawScores(graphics);
    }

    private void drawPauseMenu(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        if (this.cursorActive && this.cursorDelay > 0) {
            --this.cursorDelay;
        }
        int row = 0;
        while (row <= GameScreen.lastIndex - GameScreen.firstIndex) {
            int style = row == GameScreen.selection ? 2 : 1;
            // The row for text id 56 also shows text id 33 or 34, chosen by soundOn.
            if (row == 56 - GameScreen.firstIndex) {
                this.drawText(graphics, new StringBuffer(String.valueOf(this.texts.get(row + firstIndex))).append(" ").append(this.texts.get(soundOn ? 33 : 34)).toString(), 120, listTop + row * rowHeight, 17, style);
            } else {
                this.drawText(graphics, this.texts.get(row + GameScreen.firstIndex), 120, GameScreen.listTop + row * GameScreen.rowHeight, 17, style);
            }
            ++row;
        }
        this.drawScores(graphics);
    }

    private void drawOptions(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.screenShown = true;
        if (this.screenShown) {
            if (this.cursorActive && this.cursorDelay > 0) {
                --this.cursorDelay;
            }
            int row = 0;
            while (row <= GameScreen.lastIndex - GameScreen.firstIndex) {
                int style = row == GameScreen.selection ? 2 : 1;
                // The row for text id 29 also shows text id 33 or 34, chosen by soundOn.
                if (row == 29 - GameScreen.firstIndex) {
                    this.drawText(graphics, new StringBuffer(String.valueOf(this.texts.get(row + firstIndex))).append(" ").append(this.texts.get(soundOn ? 33 : 34)).toString(), 120, listTop + row * rowHeight, 17, style);
                } else {
                    this.drawText(graphics, this.texts.get(row + GameScreen.firstIndex), 120, GameScreen.listTop + row * GameScreen.rowHeight, 17, style);
                }
                ++row;
            }
        }
        this.drawScores(graphics);
    }

    private void drawLevelGrid(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.screenShown = true;
        if (!this.screenShown) {
            return;
        }
        int row = 0;
        // Shows one row per page reached: (levelsUnlocked - 1) / pageSize + 1 rows. Example:
        // levelsUnlocked 7 with a page size of 3 gives rows 0..2. lastIndex must not be below
        // firstIndex, or the page size can be zero.
        while (row <= (GameScreen.levelsUnlocked - 1) / (GameScreen.lastIndex - GameScreen.firstIndex + 1)) {
            this.drawText(graphics, this.texts.get(row + GameScreen.firstIndex), 120, GameScreen.listTop + row * GameScreen.rowHeight, 17, row == GameScreen.selection ? 2 : 1);
            ++row;
        }
        this.drawScores(graphics);
    }

    /**
     * shownPage is the page shown, from 0 to 2. Entry pageSize * shownPage + i is locked when it is
     * at least levelsUnlocked. Example: page 1, row 2 is entry 5, so it is locked while
     * levelsUnlocked is 5 or less.
     */
    private void drawPageMenu(Graphics graphics) {
        GameScreen.drawBackground(graphics);
        this.screenShown = true;
        if (!this.screenShown) {
            return;
        }
        if (this.leftArrowImage == null) {
            this.leftArrowImage = Resources.loadImage(1035);
        }
        if (this.rightArrowImage == null) {
            this.rightArrowImage = Resources.loadImage(1037);
        }
        if (GameScreen.shownPage > 0) {
            graphics.drawImage(this.leftArrowImage, 15, 60, 20);
        }
        if (GameScreen.shownPage < 2) {
            graphics.drawImage(this.rightArrowImage, 215, 60, 20);
        }
        // The page heading is text id rangeStart + shownPage.
        this.drawText(graphics, this.texts.get(GameScreen.shownPage + GameScreen.rangeStart), 120, listTop - 80, 17, 2);
        if (this.cursorActive && this.cursorDelay > 0) {
            --this.cursorDelay;
        }
        int i = 0;
        while (i <= 2) {
            if (GameScreen.selection != i || GameScreen.shownPage != GameScreen.pageIndex) {
                this.drawText(graphics, this.texts.get(i + GameScreen.firstIndex), 120, GameScreen.listTop + 30 + i * GameScreen.rowHeight, 17, 1);
            }
            // Entries not reached yet are marked with the lock image.
            if (this.pageSize * GameScreen.shownPage + i >= GameScreen.levelsUnlocked) {
                if (this.lockImage == null) {
                    this.lockImage = Resources.loadImage(1036);
                }
                graphics.drawImage(this.lockImage, 40, GameScreen.listTop + 28 + i * GameScreen.rowHeight, 20);
            }
            ++i;
        }
        int row = 0;
        // On the page holding the last reached entry, rows stop at (levelsUnlocked - 1) % pageSize.
        // Example: page size 3 and levelsUnlocked 5 give page 1 and rows 0..1. Other pages draw
        // every row.
        while (row <= (GameScreen.pageIndex == (GameScreen.levelsUnlocked - 1) / (GameScreen.lastIndex - GameScreen.firstIndex + 1) ? (GameScreen.levelsUnlocked - 1) % (GameScreen.lastIndex - GameScreen.firstIndex + 1) : (GameScreen.lastIndex - GameScreen.firstIndex))) {
            int style;
            if (row == GameScreen.selection && GameScreen.shownPage == GameScreen.pageIndex) {
                style = 2;
            } else {
                style = 1;
            }
            this.drawText(graphics, this.texts.get(row + GameScreen.firstIndex), 120, GameScreen.listTop + 30 + row * GameScreen.rowHeight, 17, style);
            ++row;
        }
        this.drawScores(graphics);
    }



    private void drawNameEntry(Graphics graphics) {
        if (arrowUp == null) {
            arrowUp = Resources.loadImage(1027);
        }
        if (arrowRight == null) {
            arrowRight = Resources.loadImage(1028);
        }
        if (arrowDown == null) {
            arrowDown = Resources.loadImage(1029);
        }
        if (arrowLeft == null) {
            arrowLeft = Resources.loadImage(1030);
        }
        // Paint backdrop.
        drawBackground(graphics);
        screenShown = true;
        // Name entry and display new high score.
        if (screenShown) {
            blinkTimer2++;
            // Calculate position of the text.
            int nameWidth = font.stringWidth("WWWW");
            int nameHeight = font.stringHeight("WWWW");
            // Display message.
            drawText(graphics, "Enter your Name", 120, 200 - nameHeight / 2 - 30, 17, 0);
            // Display the text.
            drawText(graphics, nameText, 120 - nameWidth / 2, 200 - nameHeight / 2, 20, 0);
            // Display rectangle.
            graphics.setColor(16777215);
            graphics.drawRect(120 - nameWidth / 2 - 2, 200 - nameHeight / 2 - 3, nameWidth + 4, nameHeight + 7);
            // Display text cursor.
            if (blinkTimer2 % 2 == 0) {
                graphics.setColor(65280);
                graphics.fillRect(120 - nameWidth / 2 + font.substringWidth(nameText, 0, cursorIndex), 200 + nameHeight / 2 + 1, font.substringWidth(nameText, cursorIndex, 1), 3);
            }
            // Display score.
            drawText(graphics, new StringBuffer("Your Score: ").append(score).toString(), 120, 240, 17, 0);
            // Display instructions.
            graphics.drawImage(arrowUp, 110, 110, 20);
            graphics.drawImage(arrowDown, 110, 290, 20);
            graphics.drawImage(arrowRight, 200, 200, 20);
            graphics.drawImage(arrowLeft, 25, 200, 20);
            // Draw scores.
            drawScores(graphics);
        }
    }

    private static int distance(int p1, int p2, int p3, int p4) {
        int xd = p1 - p3;
        int yd = p2 - p4;
        return isqrt(xd * xd + yd * yd);
    }

    private static boolean inRect(int p1, int p2, int p3, int p4, int p5, int p6) {
        if (p1 <= p3) {
            return false;
        }
        if (p1 >= p3 + p5) {
            return false;
        }
        if (p2 <= p4) {
            return false;
        }

        if (p2 >= p4 + p6) {
            return false;
        }

        return true;
    }

    // Returns 0 if the destination is reached, 1 on a wall, block, enemy or map edge, 2 on the player.
    private int traceMove(int startX, int startY, int endX, int endY, int step) {
        // One way or another we should have a minimum step size.
        if (step < tileWidth / 4) {
            step = tileWidth / 4;
        }
        // Starting point.
        int placeX = startX << 8;
        int placeY = startY << 8;
        // Destination point.
        int destX = endX << 8;
        int destY = endY << 8;
        // Difference between end point and starting point.
        int diffX = destX - placeX;
        int diffY = destY - placeY;
        // Linear step size.
        int stepX;
        int stepY;
        // Step along the larger difference.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (diffX < 0) {
                stepX = -(step << 8);
            } else {
                stepX = (step << 8);
            }
            if (diffY == 0) {
                stepY = 0;
            } else {
                stepY = diffY * stepX / diffX;
            }
        } else {
            if (diffY < 0) {
                stepY = -(step << 8);
            } else {
                stepY = step << 8;
            }
            if (diffX == 0) {
                stepX = 0;
            } else {
                stepX = diffX * stepY / diffY;
            }
        }
        // Loop from start to destination.
        do {
            if (inRect(placeX >> 8, placeY >> 8, (destX >> 8) - 3, (destY >> 8) - 3, 6, 6)) {
                return 0;
            }
            // When this loop ends, we're at our destination.
            if ((placeX == destX || Math.abs(diffX) <= Math.abs(diffY)) && (placeY == destY || Math.abs(diffX) > Math.abs(diffY))) {
                return 0;
            }
            // Advance one step.
            placeX += stepX;
            placeY += stepY;
            // Still inside the map?
            if (placeX >> 8 >= this.tileWidth && placeX >> 8 < mapCols * this.tileWidth && placeY >> 8 >= tileHeight && placeY >> 8 < mapRows * tileHeight) {
                // Check for collision with wall.
                if (blockMap[(placeX >> 8) / this.tileWidth][(placeY >> 8) / tileHeight]) {
                    hitTileX = placeX >> 8;
                    hitTileY = placeY >> 8;
                    return 1;
                }
                // Player?
                heroSprite.getBounds(playerBox);
                // Check collision on the player.
                if (playerBox.width > 0 && playerBox.height > 0 && inRect((placeX >> 8) - camera.x, (placeY >> 8) - camera.y, playerBox.x, playerBox.y, playerBox.width, playerBox.height)) {
                    // The wall test runs first, so a wall stops the trace before the player is
                    // checked. playerBox is refilled from heroSprite on every step and holds
                    // screen coordinates, hence the camera is subtracted from the sample.
                    hitTileX = placeX >> 8;
                    hitTileY = placeY >> 8;
                    return 2;
                }
                // Extra blocks?
                if (blocks != null) {
                    // Check collision on these blocks.
                    for (int i = 0; i < blocks.length; i++) {
                        if (inRect((placeX >> 8) - camera.x, (placeY >> 8) - camera.y, blocks[i][1] - camera.x, blocks[i][2] - camera.y, blocks[i][3], blocks[i][4])) {
                            hitTileX = placeX >> 8;
                            hitTileY = placeY >> 8;
                            return 1;
                        }
                    }
                }
                if (enemies != null) {
                    // Loop through these enemies.
                    for (int i = 0; i < enemies.length; i++) {
                        // Only enemies near the view are checked.
                        if (distance(enemies[i][1], enemies[i][2], camera.x + 120, camera.y + 200) <= 400) {
                            Bounds box = enemyArr[i].getBounds();
                            // Check the collision.
                            if (box.width > 0 && box.height > 0 && inRect((placeX >> 8) - camera.x, (placeY >> 8) - camera.y, enemies[i][1] + box.x - camera.x, enemies[i][2] + box.y - camera.y, box.width, box.height)) {
                                hitTileX = placeX >> 8;
                                hitTileY = placeY >> 8;
                                return 1;
                            }
                        }
                    }
                }
            } else {
                // place is outside of the map so clamp it.
                hitTileX = placeX >> 8;
                hitTileY = placeY >> 8;
                if (placeX >> 8 < 0) {
                    hitTileX = 0;
                }
                if (placeX >> 8 >= mapCols * this.tileWidth) {
                    hitTileX = mapCols * this.tileWidth;
                }
                if (placeY >> 8 < 0) {
                    hitTileY = 0;
                }
                if (placeY >> 8 >= mapRows * tileHeight) {
                    hitTileY = mapRows * tileHeight;
                }
                return 1;
            }
        } while (true);
    }

    /**
     * Updates and draws every beam once per call. Type 0 is a vertical and type 1 a
     * horizontal fixed beam, types 2 and 3 shift along [10], types 4 and 5 rotate four rays. A
     * record in state 8 whose timer passes 6 catches the player.
     */
    private void drawHazards(Graphics g) {
        // Draw beams and rotating lasers.
        for (int i = 0; i < beams.length; i++) {
            // State 9 records are skipped.
            if (beams[i][5] == 9) {
                continue;
            }
            // Check distance.
            if (beams[i][0] < 2 || beams[i][0] > 3) {
                int distance = 0;
                int dist2 = 0;
                switch (beams[i][0]) {
                    case 0: {
                        if (beams[i][2] > focusY) {
                            distance = distance(beams[i][1], beams[i][2], camera.x + 120, camera.y + 200);
                        }
                        if (beams[i][2] <= focusY) {
                            dist2 = distance(beams[i][1], beams[i][2] + beams[i][3], camera.x + 120, camera.y + 200);
                        }
                        break;
                    }
                    case 1: {
                        if (beams[i][1] > focusX) {
                            distance = distance(beams[i][1], beams[i][2], camera.x + 120, camera.y + 200);
                        }
                        if (beams[i][1] <= focusX) {
                            dist2 = distance(beams[i][1] + beams[i][3], beams[i][2], camera.x + 120, camera.y + 200);
                        }
                        break;
                    }
                    case 4:
                    case 5: {
                        distance = distance(beams[i][1], beams[i][2], camera.x + 120, camera.y + 200);
                        break;
                    }
                    default:
                        break;
                }
                if (distance > 600 || dist2 > 600) {
                    continue;
                }
            }

            // Increment timer.
            if (!paused && freezeTimer == 0
                    && (beams[i][5] == 8 || beams[i][5] == 7 || (beams[i][0] == 0 || beams[i][0] == 1) && beams[i][5] == 0)
                    && animTimer % 5 == 0) {
                beams[i][6]++;
            }
            switch (beams[i][0]) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    // Update timers and look for the player.
                    if (!paused && freezeTimer == 0) {
                        Hitbox box = new Hitbox();
                        switch (beams[i][0]) {
                            case 0:
                            case 1: {
                                if (beams[i][5] == 0 && (beams[i][11] > 0 || beams[i][6] <= 6)) {
                                    if (beams[i][0] == 1) {
                                        box.set(beams[i][1] - camera.x, beams[i][2] - camera.y, beams[i][3], 1);
                                    }
                                    if (beams[i][0] == 0) {
                                        box.set(beams[i][1] - camera.x, beams[i][2] - camera.y, 1, beams[i][3]);
                                    }
                                    if (box.intersects(playerBox)) {
                                        beams[i][7] = 1;
                                    } else {
                                        beams[i][7] = 0;
                                    }
                                    if (beams[i][7] == 1 && beams[i][5] <= 6) {
                                        beams[i][5] = 7;
                                    }
                                } else {
                                    beams[i][7] = 0;
                                }
                                break;
                            }
                            case 2: {
                                box.set(beams[i][1] + beams[i][10] - camera.x, beams[i][2] - camera.y, 1, beams[i][3]);
                                if (box.intersects(playerBox)) {
                                    beams[i][7] = 1;
                                } else {
                                    beams[i][7] = 0;
                                }
                                if (beams[i][7] == 1 && beams[i][5] <= 6) {
                                    beams[i][5] = 7;
                                }
                                break;
                            }
                            case 3: {
                                box.set(beams[i][1] - camera.x, beams[i][2] + beams[i][10] - camera.y, beams[i][3], 1);
                                if (box.intersects(playerBox)) {
                                    beams[i][7] = 1;
                                } else {
                                    beams[i][7] = 0;
                                }
                                if (beams[i][7] == 1 && beams[i][5] <= 6) {
                                    beams[i][5] = 7;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Movement.
                        switch (beams[i][5]) {
                            case 0: {
                                switch (beams[i][0]) {
                                    case 0:
                                    case 1: {
                                        if (beams[i][6] > 18) {
                                            beams[i][6] = 0;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (beams[i][8] == 0 && beams[i][9] > 0) {
                                            beams[i][5] = 6;
                                        }
                                        if (beams[i][9] == 0 && beams[i][8] > 0) {
                                            beams[i][5] = 5;
                                        }
                                        if (beams[i][8] > 0 && beams[i][9] > 0) {
                                            beams[i][5] = 6;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (beams[i][8] == 0 && beams[i][9] > 0) {
                                            beams[i][5] = 4;
                                        }
                                        if (beams[i][9] == 0 && beams[i][8] > 0) {
                                            beams[i][5] = 3;
                                        }
                                        if (beams[i][8] > 0 && beams[i][9] > 0) {
                                            beams[i][5] = 4;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 3: {
                                if (beams[i][10] <= -beams[i][8]) {
                                    if (beams[i][8] > 0 && beams[i][9] > 0) {
                                        beams[i][5] = 4;
                                    } else {
                                        beams[i][10] = 0;
                                    }
                                } else {
                                    beams[i][10] -= 2;
                                }
                                break;
                            }
                            case 4: {
                                if (beams[i][10] >= beams[i][9]) {
                                    if (beams[i][8] > 0 && beams[i][9] > 0) {
                                        beams[i][5] = 3;
                                    } else {
                                        beams[i][10] = 0;
                                    }
                                } else {
                                    beams[i][10] += 2;
                                }
                                break;
                            }
                            case 5: {
                                if (beams[i][10] <= -beams[i][8]) {
                                    if (beams[i][8] > 0 && beams[i][9] > 0) {
                                        beams[i][5] = 6;
                                    } else {
                                        beams[i][10] = 0;
                                    }
                                } else {
                                    beams[i][10] -= 2;
                                }
                                break;
                            }
                            case 6: {
                                if (beams[i][10] >= beams[i][9]) {
                                    if (beams[i][8] > 0 && beams[i][9] > 0) {
                                        beams[i][5] = 5;
                                    } else {
                                        beams[i][10] = 0;
                                    }
                                } else {
                                    beams[i][10] += 2;
                                }
                                break;
                            }
                            case 7: {
                                // Check if player was hit and change state appropriately.
                                if (beams[i][7] == 0) {
                                    switch (beams[i][0]) {
                                        case 0:
                                        case 1: {
                                            beams[i][5] = 0;
                                            break;
                                        }
                                        case 2: {
                                            beams[i][5] = 5;
                                            break;
                                        }
                                        case 3: {
                                            beams[i][5] = 3;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    beams[i][6] = 0;
                                } else {
                                    beams[i][5] = 8;
                                    alerted = true;
                                }
                                break;
                            }
                            case 8: {
                                if (beams[i][6] > 6) {
                                    gameOverTextId = 75;
                                    nextState = 20;
                                    return;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Draw the beam; it blinks once the player is caught.
                    if (beams[i][5] == 8 || beams[i][0] == 2 || beams[i][0] == 3 || (beams[i][0] == 0 || beams[i][0] == 1)
                            && beams[i][5] == 0
                            && (beams[i][11] == 0 && beams[i][6] <= 6 || beams[i][11] > 0 && beams[i][6] % 3 == 0)) {
                        if (beams[i][5] == 8 && beams[i][6] % 2 == 0) {
                            break;
                        }
                        g.setColor(0xff0000);
                        // Draw line.
                        if (beams[i][0] == 0) {
                            g.fillRect(beams[i][1] - camera.x, beams[i][2] - camera.y, 3, beams[i][3]);
                        }
                        if (beams[i][0] == 1) {
                            g.fillRect(beams[i][1] - camera.x, beams[i][2] - camera.y, beams[i][3], 3);
                        }
                        if (beams[i][0] == 2) {
                            g.fillRect(beams[i][1] + beams[i][10] - camera.x, beams[i][2] - camera.y, 3, beams[i][3]);
                        }
                        if (beams[i][0] == 3) {
                            g.fillRect(beams[i][1] - camera.x, beams[i][2] + beams[i][10] - camera.y, beams[i][3], 3);
                        }
                    }
                    // Draw tiles at endpoints.
                    if (beams[i][0] == 0) {
                        g.drawImage(tileImageD, beams[i][1] - camera.x, beams[i][2] - camera.y, 20);
                        g.drawImage(bottomCap, beams[i][1] - camera.x, beams[i][2] - camera.y + beams[i][3] - bottomCap.getHeight(), 20);
                    }
                    if (beams[i][0] == 1) {
                        g.drawImage(leftCap, beams[i][1] - camera.x, beams[i][2] - camera.y, 20);
                        g.drawImage(rightCap, beams[i][1] - camera.x + beams[i][3] - rightCap.getWidth(), beams[i][2] - camera.y, 20);
                    }
                    if (beams[i][0] == 2) {
                        g.drawImage(tileImageD, beams[i][1] + beams[i][10] - camera.x, beams[i][2] - camera.y, 20);
                        g.drawImage(bottomCap, beams[i][1] + beams[i][10] - camera.x, beams[i][2] - camera.y + beams[i][3] - bottomCap.getHeight(), 20);
                    }
                    if (beams[i][0] == 3) {
                        g.drawImage(leftCap, beams[i][1] - camera.x, beams[i][2] + beams[i][10] - camera.y, 20);
                        g.drawImage(rightCap, beams[i][1] - camera.x + beams[i][3] - rightCap.getWidth(), beams[i][2] + beams[i][10] - camera.y, 20);
                    }
                    break;
                }
                case 4:
                case 5: {
                    if (!paused && freezeTimer == 0) {
                        switch (beams[i][5]) {
                            case 0: {
                                if (beams[i][0] == 4) {
                                    beams[i][5] = 1;
                                }
                                if (beams[i][0] == 5) {
                                    beams[i][5] = 2;
                                }
                                break;
                            }
                            case 1:
                            case 2: {
                                // Rotate.
                                if (beams[i][0] == 4) {
                                    if (beams[i][4] > 0) {
                                        beams[i][4]--;
                                    } else {
                                        beams[i][4] = 360;
                                    }
                                }
                                if (beams[i][0] != 5) {
                                    break;
                                }
                                if (beams[i][4] < 360) {
                                    beams[i][4]++;
                                    break;
                                }
                                beams[i][4] = 0;
                                break;
                            }
                            case 7: {
                                // Check if player was hit and change state appropriately.
                                if (beams[i][7] == 0) {
                                    switch (beams[i][0]) {
                                        case 4: {
                                            beams[i][5] = 1;
                                            break;
                                        }
                                        case 5: {
                                            beams[i][5] = 2;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    beams[i][6] = 0;
                                } else {
                                    beams[i][5] = 8;
                                    alerted = true;
                                }
                                break;
                            }
                            case 8: {
                                if (beams[i][6] > 6) {
                                    gameOverTextId = 75;
                                    nextState = 20;
                                    return;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Four rays, 90 degrees apart, each cut short by the first obstacle.
                    int hitRay = 0;
                    for (int ray = 0; ray < 4; ray++) {
                        int angle;
                        if ((angle = beams[i][4] + ray * 90) > 360) {
                            angle %= 360;
                        }
                        // scaledCos gives the x offset and scaledSin the y offset, the same pairing
                        // drawTurrets uses; [3] is the ray length.
                        int endX = beams[i][1] + (scaledCos(beams[i][3] << 8, angle) >> 8);
                        int endY = beams[i][2] + (scaledSin(beams[i][3] << 8, angle) >> 8);
                        int hit;
                        if ((hit = traceMove(beams[i][1], beams[i][2], endX, endY, 1)) == 1) {
                            endX = hitTileX;
                            endY = hitTileY;
                        }
                        if (hit == 2) {
                            hitRay = ray;
                            beams[i][7] = 1;
                        }
                        if (hitRay == ray && hit != 2) {
                            beams[i][7] = 0;
                        }
                        if (beams[i][7] == 1 && beams[i][5] <= 6) {
                            beams[i][5] = 7;
                        }
                        if (beams[i][5] == 8 && beams[i][6] % 2 == 0) {
                            break;
                        }
                        g.setColor(0xff0000);
                        g.drawLine(beams[i][1] - camera.x, beams[i][2] - camera.y, endX - camera.x, endY - camera.y);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void drawTurrets(Graphics g) {
        int arcStartX;
        int arcStartY;
        int arcEndX;
        int arcEndY;
        int halfSize;
        int[] cornersX;
        // Draw turrets.
        for (int turret = 0; turret < turrets.length; turret++) {
            if (turrets[turret][3] == 0) {
                continue;
            }
            // Check distance.
            int distance = distance(turrets[turret][1], turrets[turret][2], camera.x + 120, camera.y + 200);
            if (distance > 600) {
                continue;
            }
            // Blinks while the alarm is on.
            if (turrets[turret][3] != 3 || turrets[turret][3] == 3 && (turrets[turret][10] & 1) == 0) {
                int centerAngle;
                int startAngle = (centerAngle = turrets[turret][5]) - turrets[turret][4] >= 0 ? centerAngle - turrets[turret][4] : 360 + (centerAngle - turrets[turret][4]);
                int endAngle = centerAngle + turrets[turret][4] <= 360 ? centerAngle + turrets[turret][4] : centerAngle + turrets[turret][4] - 360;
                int turretX = turrets[turret][1];
                int turretY = turrets[turret][2];
                int turretRadius = turrets[turret][8];
                // Yellow while idle or patrolling, red once the alarm is raised.
                if (turrets[turret][3] <= 1) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xff0000);
                }
                // Angle the lines for the arc.
                arcStartX = turretX + (scaledCos(turretRadius << 8, startAngle) >> 8);
                arcStartY = turretY + (scaledSin(turretRadius << 8, startAngle) >> 8);
                arcEndX = turretX + (scaledCos(turretRadius << 8, endAngle) >> 8);
                arcEndY = turretY + (scaledSin(turretRadius << 8, endAngle) >> 8);
                turrets[turret][9] = 0;
                // Draw arc.
                g.drawLine(turretX - camera.x, turretY - camera.y, arcStartX - camera.x, arcStartY - camera.y);
                g.drawLine(turretX - camera.x, turretY - camera.y, arcEndX - camera.x, arcEndY - camera.y);
                g.drawLine(arcStartX - camera.x, arcStartY - camera.y, arcEndX - camera.x, arcEndY - camera.y);
                if (!paused && freezeTimer == 0) {
                    if (transformPhase != 1 && (turrets[turret][3] == 1 || turrets[turret][3] == 2)) {
                        halfSize = 4;
                        cornersX = new int[]{focusX - halfSize, focusX + halfSize, focusX - halfSize, focusX + halfSize};
                        int[] cornersY = {focusY - halfSize, focusY - halfSize, focusY + halfSize, focusY + halfSize};
                        for (int corner = 0; corner < 4; corner++) {
                            int cornerDistance;
                            int actDist;
                            if ((cornerDistance = distance(cornersX[corner], cornersY[corner], turrets[turret][1], turrets[turret][2])) > turrets[turret][8] - turrets[turret][9]) {
                                actDist = turrets[turret][8] - turrets[turret][9] - 16;
                            } else {
                                actDist = cornerDistance;
                            }
                            int actArc;
                            int actX = turrets[turret][1] + (scaledCos(actDist << 8, actArc = angleBetween(cornersX[corner], cornersY[corner], turrets[turret][1], turrets[turret][2], 1)) >> 8);
                            int actY = turrets[turret][2] + (scaledSin(actDist << 8, actArc) >> 8);
                            // Is the player inside the arc?
                            if ((startAngle >= endAngle && (actArc >= startAngle && actArc <= 360 || actArc >= 0 && actArc <= endAngle)
                                    || startAngle < endAngle && actArc >= startAngle && actArc <= endAngle) && inRect(actX - camera.x, actY - camera.y, playerBox.x, playerBox.y, playerBox.width, playerBox.height)) {
                                // [11] is 1 when any corner sees the player; otherwise the last
                                // corner leaves it 0. With transformPhase 1 or outside states 1 and
                                // 2 it keeps its last value.
                                turrets[turret][11] = 1;
                                break;
                            }
                            turrets[turret][11] = 0;
                        }
                    }
                    // Sweep back and forth between the two stop angles.
                    if (turrets[turret][3] == 1) {
                        if (turrets[turret][5] == turrets[turret][6]) {
                            turrets[turret][12] = 1;
                        }
                        if (turrets[turret][5] == turrets[turret][7]) {
                            turrets[turret][12] = 0;
                        }
                        // Increase or decrease the angle, wrapping at 0 and 360.
                        if (turrets[turret][12] == 1) {
                            if (turrets[turret][5] >= 360) {
                                turrets[turret][5] = 0;
                            } else {
                                turrets[turret][5]++;
                            }
                        } else if (turrets[turret][5] <= 0) {
                            turrets[turret][5] = 360;
                        } else {
                            turrets[turret][5]--;
                        }
                    }
                }
            }
            if (paused || freezeTimer != 0) {
                continue;
            }
            // Alarm timer.
            if ((turrets[turret][3] == 3 || turrets[turret][3] == 2) && animTimer % 5 == 0) {
                turrets[turret][10]++;
            }
            switch (turrets[turret][3]) {
                // Player spotted.
                case 1: {
                    if (turrets[turret][11] != 1) {
                        break;
                    }
                    turrets[turret][3] = 2;
                    break;
                }
                // Raise the alarm.
                case 2: {
                    alerted = true;
                    turrets[turret][3] = 3;
                    break;
                }
                // Caught once the alarm timer runs out.
                case 3: {
                    if (turrets[turret][10] > 5) {
                        gameOverTextId = 74;
                        nextState = 20;
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

	/** Draws every enemy near the camera and runs its view cone and state machine. */
	private void drawEnemies(Graphics graphics)
	{
		for (int enemy = 0; enemy < enemyData.length; enemy++)
		{
			int dist = distance(enemyData[enemy][0], enemyData[enemy][1], camera.x + 120, camera.y + 200);

			if (enemyData[enemy][16] > 1 || dist <= 400 * (gameMode == 5 ? 2 : 1) + 200)
			{
				enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
				enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);
				enemySpriteArray[enemy].paint(graphics);

				if (enemyData[enemy][2] != 33 || enemyData[enemy][2] == 33 && (enemyData[enemy][11] & 1) == 0)
				{
					short startAngle = enemyData[enemy][5];
					short endAngle = enemyData[enemy][6];
					int start = startAngle < 0 ? 360 + startAngle : (int) startAngle;
					int end = endAngle > 360 ? endAngle - 360 : (int) endAngle;

					// States 8..19 have no view cone
					if (enemyData[enemy][2] < 8 || enemyData[enemy][2] > 19)
					{
						short originX = enemyData[enemy][0];
						short originY = enemyData[enemy][1];

						if (enemyData[enemy][2] >= 32)
						{
							graphics.setColor(16711680);
						}
						else
						{
							graphics.setColor(65280);
						}

						int leftX = originX + (scaledCos(enemyData[enemy][7] << 8, start) >> 8);
						int leftY = originY + (scaledSin(enemyData[enemy][7] << 8, start) >> 8);
						int rightX = originX + (scaledCos(enemyData[enemy][7] << 8, end) >> 8);
						int rightY = originY + (scaledSin(enemyData[enemy][7] << 8, end) >> 8);

						if (enemyData[enemy][16] <= 1)
						{
							enemyData[enemy][10] = 0;

							if (enemyData[enemy][2] < 32)
							{
								// Clip the cone edges against walls
								if (traceMove(originX, originY, leftX, leftY, tileWidth / 4) == 1)
								{
									leftX = hitTileX;
									leftY = hitTileY;
								}

								if (traceMove(originX, originY, rightX, rightY, tileWidth / 4) == 1)
								{
									rightX = hitTileX;
									rightY = hitTileY;
								}

								switch (enemyData[enemy][3])
								{
									case 0:
									case 1:
										if (leftY < rightY)
										{
											rightY = leftY;
										}
										else
										{
											leftY = rightY;
										}

										enemyData[enemy][10] = (short) (enemyData[enemy][7] - distance(originX, originY, leftX, leftY));

										break;

									case 2:
									case 3:
										if (leftX < rightX)
										{
											rightX = leftX;
										}
										else
										{
											leftX = rightX;
										}

										enemyData[enemy][10] = (short) (enemyData[enemy][7] - distance(originX, originY, leftX, leftY));

										break;

									default:
										break;
								}
							}
						}

						int camX = camera.x;
						int camY = camera.y;
						graphics.drawLine(originX - camX, originY - camY, leftX - camX, leftY - camY);
						graphics.drawLine(originX - camX, originY - camY, rightX - camX, rightY - camY);
						graphics.drawLine(leftX - camX, leftY - camY, rightX - camX, rightY - camY);
					}

					if (!paused && freezeTimer == 0 && enemyData[enemy][2] < 32)
					{
						// Test the four corners of the player against the enemy
						int[] cornersX = {playerX - 4, playerX + 4, playerX - 4, playerX + 4};
						int[] cornersY = {playerY - 4, playerY - 4, playerY + 4, playerY + 4};

						for (int corner = 0; corner < 4; corner++)
						{
							int cornerDist;
							int reach;

							// Reach is the smaller of the corner distance and [7]-[10]-16. For
							// example, with [7]=100 and [10]=20, a corner 80 px away gives reach
							// 64, so the tip stops short of the player and cannot pass the
							// inRect test.
							if ((cornerDist = distance(cornersX[corner], cornersY[corner], enemyData[enemy][0], enemyData[enemy][1])) > enemyData[enemy][7] - enemyData[enemy][10] - 16)
							{
								reach = enemyData[enemy][7] - enemyData[enemy][10] - 16;
							}
							else
							{
								reach = cornerDist;
							}

							int angle = angleBetween(cornersX[corner], cornersY[corner], enemyData[enemy][0], enemyData[enemy][1], 1);
							int tipX = enemyData[enemy][0] + (scaledCos(reach << 8, angle) >> 8);
							int tipY = enemyData[enemy][1] + (scaledSin(reach << 8, angle) >> 8);
							enemySpriteArray[enemy].getBounds(enemyBox);

							if (enemyData[enemy][16] <= 1)
							{
								// Grows the box by half a tile on each side. For example, tileWidth
								// 16 adds 8 px left and right.
								enemyBox.x -= tileWidth / 2;
								enemyBox.y -= tileHeight / 2;
								enemyBox.width += tileWidth * 1;
								enemyBox.height += tileHeight * 1;
							}

							// Both boxes are in screen coordinates, which is why the
							// positions subtract the camera.
							if (enemyBox.intersects(playerBox))
							{
								if (transformPhase == 1)
								{
									enemyData[enemy][17] = 1;

									if (!blocked && (inRect(frontAX - camera.x, frontAY - camera.y, enemyBox.x, enemyBox.y, enemyBox.width, enemyBox.height)
											|| inRect(frontBX - camera.x, frontBY - camera.y, enemyBox.x, enemyBox.y, enemyBox.width, enemyBox.height)
											|| inRect(frontCX - camera.x, frontCY - camera.y, enemyBox.x, enemyBox.y, enemyBox.width, enemyBox.height)))
									{
										blocked = true;

										if (introTicks > 20)
										{
											introTicks = 20;
										}
									}
								}
								else
								{
									// Turn towards the player and die
									if ((angle >= 315 && angle <= 360 || angle >= 0 && angle < 45) && enemyData[enemy][3] != 3)
									{
										enemyData[enemy][3] = 3;
										enemyData[enemy][5] = (short) (360 - enemyData[enemy][4] / 2);
										enemyData[enemy][6] = (short) (0 + enemyData[enemy][4] / 2);

										switch (enemyData[enemy][16])
										{
											case 0:
												enemySpriteArray[enemy].setState(0 + enemyData[enemy][3]);
												break;

											case 1:
												enemySpriteArray[enemy].setState(4 + enemyData[enemy][3]);
												break;

											case 2:
												enemySpriteArray[enemy].setState(20 + enemyData[enemy][3]);
												break;

											case 3:
												enemySpriteArray[enemy].setState(24 + enemyData[enemy][3]);
												break;

											case 4:
												enemySpriteArray[enemy].setState(28 + enemyData[enemy][3]);
												break;

											default:
												break;
										}

										enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
										enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);
										enemyData[enemy][12] = 1;
										enemyData[enemy][2] = 32;

										break;
									}

									if (angle >= 45 && angle < 135 && enemyData[enemy][3] != 0)
									{
										enemyData[enemy][3] = 0;
										enemyData[enemy][5] = (short) (90 - enemyData[enemy][4] / 2);
										enemyData[enemy][6] = (short) (90 + enemyData[enemy][4] / 2);

										switch (enemyData[enemy][16])
										{
											case 0:
												enemySpriteArray[enemy].setState(0 + enemyData[enemy][3]);
												break;

											case 1:
												enemySpriteArray[enemy].setState(4 + enemyData[enemy][3]);
												break;

											case 2:
												enemySpriteArray[enemy].setState(20 + enemyData[enemy][3]);
												break;

											case 3:
												enemySpriteArray[enemy].setState(24 + enemyData[enemy][3]);
												break;

											case 4:
												enemySpriteArray[enemy].setState(28 + enemyData[enemy][3]);
												break;

											default:
												break;
										}

										enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
										enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);
										enemyData[enemy][12] = 1;
										enemyData[enemy][2] = 32;

										break;
									}

									if (angle >= 135 && angle < 225 && enemyData[enemy][3] != 2)
									{
										enemyData[enemy][3] = 2;
										enemyData[enemy][5] = (short) (180 - enemyData[enemy][4] / 2);
										enemyData[enemy][6] = (short) (180 + enemyData[enemy][4] / 2);

										switch (enemyData[enemy][16])
										{
											case 0:
												enemySpriteArray[enemy].setState(0 + enemyData[enemy][3]);
												break;

											case 1:
												enemySpriteArray[enemy].setState(4 + enemyData[enemy][3]);
												break;

											case 2:
												enemySpriteArray[enemy].setState(20 + enemyData[enemy][3]);
												break;

											case 3:
												enemySpriteArray[enemy].setState(24 + enemyData[enemy][3]);
												break;

											case 4:
												enemySpriteArray[enemy].setState(28 + enemyData[enemy][3]);
												break;

											default:
												break;
										}

										enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
										enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);
										enemyData[enemy][12] = 1;
										enemyData[enemy][2] = 32;

										break;
									}

									if (angle >= 225 && angle < 315 && enemyData[enemy][3] != 1)
									{
										enemyData[enemy][3] = 1;
										enemyData[enemy][5] = (short) (270 - enemyData[enemy][4] / 2);
										enemyData[enemy][6] = (short) (270 + enemyData[enemy][4] / 2);

										switch (enemyData[enemy][16])
										{
											case 0:
												enemySpriteArray[enemy].setState(0 + enemyData[enemy][3]);
												break;

											case 1:
												enemySpriteArray[enemy].setState(4 + enemyData[enemy][3]);
												break;

											case 2:
												enemySpriteArray[enemy].setState(20 + enemyData[enemy][3]);
												break;

											case 3:
												enemySpriteArray[enemy].setState(24 + enemyData[enemy][3]);
												break;

											case 4:
												enemySpriteArray[enemy].setState(28 + enemyData[enemy][3]);
												break;

											default:
												break;
										}

										enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
										enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);
										enemyData[enemy][12] = 1;
										enemyData[enemy][2] = 32;

										break;
									}
								}
							}
							else if (transformPhase != 1 && (enemyData[enemy][2] < 8 || enemyData[enemy][2] > 19) && (start >= end
									&& (angle >= start && angle <= 360 || angle >= 0 && angle <= end) || start < end && angle >= start && angle <= end)
									&& inRect(tipX - camera.x, tipY - camera.y, playerBox.x, playerBox.y, playerBox.width, playerBox.height))
							{
								// Player is inside the view cone
								enemyData[enemy][12] = 1;

								break;
							}
						}
					}
				}

				if (!paused && freezeTimer == 0)
				{
					if ((enemyData[enemy][2] == 33 || enemyData[enemy][2] == 32 || enemyData[enemy][2] >= 20 && enemyData[enemy][2] <= 31
							|| enemyData[enemy][2] >= 8 && enemyData[enemy][2] <= 19) && animTimer % 5 == 0)
					{
						enemyData[enemy][11]++;
					}

					switch (enemyData[enemy][2])
					{
						// Walking along the path
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
							if (enemyData[enemy][17] == 0)
							{
								moveEnemy(enemy);
							}

							if (enemyData[enemy][12] == 1)
							{
								enemyData[enemy][2] = 32;
							}

							break;

						case 8:
						case 9:
						case 10:
						case 11:
							if (enemyData[enemy][12] == 1)
							{
								enemyData[enemy][2] = 32;

								if (enemySpriteArray[enemy].state != 20 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setState(20 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] == enemyData[enemy][18] - 2)
							{
								enemySpriteArray[enemy].setState(20 + enemyData[enemy][3]);
							}
							else if (enemyData[enemy][11] > enemyData[enemy][18])
							{
								enemyData[enemy][2] = (short) (20 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						case 12:
						case 13:
						case 14:
						case 15:
							if (enemyData[enemy][12] == 1)
							{
								enemyData[enemy][2] = 32;

								if (enemySpriteArray[enemy].state != 24 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setState(24 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] == enemyData[enemy][18] - 2)
							{
								enemySpriteArray[enemy].setState(24 + enemyData[enemy][3]);
							}
							else if (enemyData[enemy][11] > enemyData[enemy][18])
							{
								enemyData[enemy][2] = (short) (24 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						case 16:
						case 17:
						case 18:
						case 19:
							if (enemyData[enemy][12] == 1)
							{
								enemyData[enemy][2] = 32;

								if (enemySpriteArray[enemy].state != 28 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setState(28 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] == enemyData[enemy][18] - 2)
							{
								enemySpriteArray[enemy].setState(28 + enemyData[enemy][3]);
							}
							else if (enemyData[enemy][11] > enemyData[enemy][18])
							{
								enemyData[enemy][2] = (short) (28 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						case 20:
						case 21:
						case 22:
						case 23:
							if (enemyData[enemy][12] == 1)
							{
								enemyData[enemy][2] = 32;

								if (enemySpriteArray[enemy].state != 20 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setState(20 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] > enemyData[enemy][19])
							{
								enemyData[enemy][2] = (short) (8 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
								enemySpriteArray[enemy].setState(8 + enemyData[enemy][3]);
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						case 24:
						case 25:
						case 26:
						case 27:
							if (enemyData[enemy][12] == 1)
							{
								enemyData[enemy][2] = 32;

								if (enemySpriteArray[enemy].state != 24 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setState(24 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] > enemyData[enemy][19])
							{
								enemyData[enemy][2] = (short) (12 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
								enemySpriteArray[enemy].setState(12 + enemyData[enemy][3]);
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						case 28:
						case 29:
						case 30:
						case 31:
							if (enemyData[enemy][12] == 1)
							{
								enemyData[enemy][2] = 32;

								if (enemySpriteArray[enemy].state != 28 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setState(28 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] > enemyData[enemy][19])
							{
								enemyData[enemy][2] = (short) (16 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
								enemySpriteArray[enemy].setState(16 + enemyData[enemy][3]);
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						// Enemy spotted the player or was hit
						case 32:
							switch (enemyData[enemy][16])
							{
								case 0:
									if (enemySpriteArray[enemy].state != 0 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setState(0 + enemyData[enemy][3]);
									}

									break;

								case 1:
									if (enemySpriteArray[enemy].state != 4 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setState(4 + enemyData[enemy][3]);
									}

									break;

								case 2:
									if (enemySpriteArray[enemy].state != 20 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setState(20 + enemyData[enemy][3]);
									}

									break;

								case 3:
									if (enemySpriteArray[enemy].state != 24 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setState(24 + enemyData[enemy][3]);
									}

									break;

								case 4:
									if (enemySpriteArray[enemy].state != 28 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setState(28 + enemyData[enemy][3]);
									}

									break;

								default:
									break;
							}

							enemyData[enemy][11] = 0;
							enemyData[enemy][2] = 33;
							alerted = true;
							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						case 33:
							if (enemyData[enemy][11] > 5)
							{
								gameOverTextId = 73;
								nextState = 20;

								return;
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						default:
							break;
					}

					if (enemyData[enemy][2] < 32 && enemyData[enemy][17] == 0)
					{
						enemySpriteArray[enemy].animate(frameTime);
					}

					enemyData[enemy][17] = 0;
				}
			}
		}
	}

	/** Turns the enemy towards its next path node and moves the node indices on. */
	private void advanceAlongPath(int index)
	{
		enemyData[index][3] = pathNodes[enemyData[index][8]][enemyData[index][15]];

		switch (enemyData[index][3])
		{
			case 0:
				enemyData[index][5] = (short) (90 - enemyData[index][4] / 2);
				enemyData[index][6] = (short) (90 + enemyData[index][4] / 2);

				break;

			case 1:
				enemyData[index][5] = (short) (270 - enemyData[index][4] / 2);
				enemyData[index][6] = (short) (270 + enemyData[index][4] / 2);

				break;

			case 2:
				enemyData[index][5] = (short) (180 - enemyData[index][4] / 2);
				enemyData[index][6] = (short) (180 + enemyData[index][4] / 2);

				break;

			case 3:
				enemyData[index][5] = (short) (360 - enemyData[index][4] / 2);
				enemyData[index][6] = (short) (0 + enemyData[index][4] / 2);

				break;

			default:
				break;
		}

		enemyData[index][13] += 3;
		enemyData[index][14] += 3;
		enemyData[index][15] += 3;

		// Wrap back to the first node
		if (enemyData[index][15] >= pathNodes[enemyData[index][8]].length)
		{
			enemyData[index][13] = 0;
			enemyData[index][14] = 1;
			enemyData[index][15] = 2;
		}

		enemySpriteArray[index].setState((enemyData[index][16] == 0 ? 0 : 4) + enemyData[index][3]);
		enemySpriteArray[index].setX(enemyData[index][0] - camera.x);
		enemySpriteArray[index].setY(enemyData[index][1] - camera.y);
	}

	/** Steps the enemy 3 pixels towards its current path node. */
	private void moveEnemy(int index)
	{
		switch (enemyData[index][3])
		{
			case 0:
				if (enemyData[index][1] <= pathNodes[enemyData[index][8]][enemyData[index][14]])
				{
					advanceAlongPath(index);

					return;
				}

				enemyData[index][1] -= 3;
				enemySpriteArray[index].setX(enemyData[index][0] - camera.x);
				enemySpriteArray[index].setY(enemyData[index][1] - camera.y);

				return;

			case 1:
				if (enemyData[index][1] >= pathNodes[enemyData[index][8]][enemyData[index][14]])
				{
					advanceAlongPath(index);

					return;
				}

				enemyData[index][1] += 3;
				enemySpriteArray[index].setX(enemyData[index][0] - camera.x);
				enemySpriteArray[index].setY(enemyData[index][1] - camera.y);

				return;

			case 2:
				if (enemyData[index][0] <= pathNodes[enemyData[index][8]][enemyData[index][13]])
				{
					advanceAlongPath(index);

					return;
				}

				enemyData[index][0] -= 3;
				enemySpriteArray[index].setX(enemyData[index][0] - camera.x);
				enemySpriteArray[index].setY(enemyData[index][1] - camera.y);

				break;

			case 3:
				if (enemyData[index][0] >= pathNodes[enemyData[index][8]][enemyData[index][13]])
				{
					advanceAlongPath(index);

					return;
				}

				enemyData[index][0] += 3;
				enemySpriteArray[index].setX(enemyData[index][0] - camera.x);
				enemySpriteArray[index].setY(enemyData[index][1] - camera.y);

				return;

			default:
				break;
		}
	}

    /**
     * Positions, tests, paints and advances every entity record once per frame. Columns: 0 kind; 1
     * link id, matched against enemies column 4, beams column 11 and turrets column 13; 2
     * and 3 world x and y; 4 state, 0 waiting for a press and 1 used.
     */
    private void updateEntities(Graphics g) {
        for (int entIdx = 0; entIdx < entityRecords.length; entIdx++) {
            entitySprites[entIdx].x = (short) (entityRecords[entIdx][2] - camera.x);
            entitySprites[entIdx].y = (short) (entityRecords[entIdx][3] - camera.y);
            int spriteWidth = entitySprites[entIdx].getWidth(0);
            int spriteHeight = entitySprites[entIdx].getHeight(0);
            switch (entityRecords[entIdx][4]) {
                case 0:
                    if (inRect(frontAX - camera.x, frontAY - camera.y, entityRecords[entIdx][2] - camera.x, entityRecords[entIdx][3] - camera.y, spriteWidth, spriteHeight)
                            || inRect(frontBX - camera.x, frontBY - camera.y, entityRecords[entIdx][2] - camera.x, entityRecords[entIdx][3] - camera.y, spriteWidth, spriteHeight)
                            || inRect(frontCX - camera.x, frontCY - camera.y, entityRecords[entIdx][2] - camera.x, entityRecords[entIdx][3] - camera.y, spriteWidth, spriteHeight)) {
                        controlsHidden = true;
                        blocked = true;
                        if (isFire() || isKey5()) {
                            controlsHidden = false;
                            clearInput();
                            entityRecords[entIdx][4] = 1;
                            entitySprites[entIdx].setState(1);
                            switch (entityRecords[entIdx][0]) {
                                case 0:
                                    for (int l = 0; l < enemies.length; l++) {
                                        if (entityRecords[entIdx][1] == enemies[l][4]) {
                                            enemies[l][3] = 0;
                                            switch (enemies[l][0]) {
                                                default:
                                                    break;

                                                case 0:
                                                case 2:
                                                case 4:
                                                    if (enemyArr[l].state != 2) {
                                                        enemyArr[l].setState(2);
                                                    }
                                                    break;

                                                case 1:
                                                case 3:
                                                case 5:
                                                    if (enemyArr[l].state != 3) {
                                                        enemyArr[l].setState(3);
                                                    }
                                                    break;
                                            }
                                        }
                                    }

                                    break;

                                case 2:
                                    for (int mi = 0; mi < beams.length; mi++) {
                                        if (entityRecords[entIdx][1] == beams[mi][11]) {
                                            entitySprites[entIdx].setState(1);
                                            beams[mi][5] = 9;
                                        }
                                    }

                                    break;

                                case 3:
                                    for (int ni = 0; ni < turrets.length; ni++) {
                                        if (entityRecords[entIdx][1] == turrets[ni][13]) {
                                            turrets[ni][3] = 0;
                                        }
                                    }

                                    break;

                                case 4:
                                    for (int oi = 0; oi < entityRecords.length; oi++) {
                                        if (entityRecords[oi][0] != 4) {
                                            continue;
                                        }
                                        for (int pi = 0; pi < beams.length; pi++) {
                                            if (entityRecords[oi][1] != beams[pi][11]) {
                                                continue;
                                            }
                                            short swapped = beams[pi][8];
                                            beams[pi][8] = beams[pi][9];
                                            beams[pi][9] = swapped;
                                            switch (beams[pi][0]) {
                                                case 2:
                                                    if (beams[pi][8] == 0 && beams[pi][9] > 0) {
                                                        beams[pi][5] = 6;
                                                        beams[pi][1] -= beams[pi][9];
                                                        beams[pi][10] = 0;
                                                    }
                                                    if (beams[pi][9] == 0 && beams[pi][8] > 0) {
                                                        beams[pi][5] = 5;
                                                        beams[pi][1] += beams[pi][8];
                                                        beams[pi][10] = 0;
                                                    }
                                                    if (beams[pi][8] > 0 && beams[pi][9] > 0) {
                                                        beams[pi][5] = 6;
                                                    }
                                                    break;

                                                case 3:
                                                    if (beams[pi][8] == 0 && beams[pi][9] > 0) {
                                                        beams[pi][5] = 4;
                                                        beams[pi][2] -= beams[pi][9];
                                                        beams[pi][10] = 0;
                                                    }
                                                    if (beams[pi][9] == 0 && beams[pi][8] > 0) {
                                                        beams[pi][5] = 3;
                                                        beams[pi][2] += beams[pi][8];
                                                        beams[pi][10] = 0;
                                                    }
                                                    if (beams[pi][8] > 0 && beams[pi][9] > 0) {
                                                        beams[pi][5] = 4;
                                                    }
                                                    break;
                                            }
                                        }

                                    }

                                    break;
                            }
                        }
                    } else {
                        controlsHidden = false;
                    }
                    break;

                case 1:
                    if (inRect(frontAX - camera.x, frontAY - camera.y, entityRecords[entIdx][2] - camera.x, entityRecords[entIdx][3] - camera.y, spriteWidth, spriteHeight)
                            || inRect(frontBX - camera.x, frontBY - camera.y, entityRecords[entIdx][2] - camera.x, entityRecords[entIdx][3] - camera.y, spriteWidth, spriteHeight)
                            || inRect(frontCX - camera.x, frontCY - camera.y, entityRecords[entIdx][2] - camera.x, entityRecords[entIdx][3] - camera.y, spriteWidth, spriteHeight)) {
                        blocked = true;
                    }
                    break;
            }
            // Applied again each frame while gameMode is 4, so an entity whose linked line has
            // column 5 at 9 keeps its sprite in state 1. beams may be null here.
            if (beams != null
                    && gameMode == 4) {
                for (int mi = 0; mi < beams.length; mi++) {
                    if (entityRecords[entIdx][1] == beams[mi][11]
                            && beams[mi][5] == 9) {
                        entitySprites[entIdx].setState(1);
                    }
                }

            }
            entitySprites[entIdx].paint(g);
            entitySprites[entIdx].animate(frameTime);
        }

    }

    /**
     * Runs the state machine of each enemy record. Columns: 0 kind (0, 2, 4 use tileWidth; 1, 3, 5
     * use tileHeight; 6 and 7 are handled only in state 7); 1 and 2 world x and y; 3 state; 4 link
     * id matching entityRecords column 1. States with no case here are still painted and advanced.
     */
    private void updateEnemies(Graphics g) {
        for (int enemyIdx = 0; enemyIdx < enemies.length; enemyIdx++) {
            if (enemies[enemyIdx][3] > 1
                    || distance(enemies[enemyIdx][1], enemies[enemyIdx][2], camera.x + 120, camera.y + 200) <= 400) {
                enemyArr[enemyIdx].setX(enemies[enemyIdx][1] - camera.x);
                enemyArr[enemyIdx].setY(enemies[enemyIdx][2] - camera.y);
                boolean advanced = enemyArr[enemyIdx].animate(frameTime);
                enemyArr[enemyIdx].paint(g);
                switch (enemies[enemyIdx][3]) {
                    default:
                        break;

                    case 0:
                        enemyArr[enemyIdx].getBounds(bodyBox);
                        boolean touchedByEnemy = false;
                        if (enemyData != null) {
                            for (int dataIdx = 0; dataIdx < enemyData.length; dataIdx++) {
                                switch (enemyData[dataIdx][16]) {
                                    case 0:
                                    case 1:
                                        enemySpriteArray[dataIdx].getBounds(enemyBox);
                                        switch (enemies[enemyIdx][0]) {
                                            case 0:
                                                switch (enemyData[dataIdx][3]) {
                                                    case 2:
                                                    case 3:
                                                        if (enemyBox.intersects(bodyBox)) {
                                                            enemyData[dataIdx][17] = 1;
                                                            touchedByEnemy = true;
                                                        }
                                                        break;
                                                }
                                                break;

                                            case 1:
                                                switch (facing) {
                                                    case 2:
                                                    case 3:
                                                        if (enemyBox.intersects(bodyBox)) {
                                                            enemyData[dataIdx][17] = 1;
                                                            touchedByEnemy = true;
                                                        }
                                                        break;
                                                }
                                                break;
                                        }
                                        break;
                                }
                            }
                        }
                        enemyArr[enemyIdx].getBounds(bodyBox);
                        boolean touchedPlayer = false;
                        switch (enemies[enemyIdx][0]) {
                            default:
                                break;

                            case 0:
                            case 2:
                            case 4:
                                switch (facing) {
                                    default:
                                        break;

                                    case 0:
                                    case 1:
                                        bodyBox.width = 0;
                                        bodyBox.height = 0;
                                        break;

                                    case 2:
                                        if (frontBX > enemies[enemyIdx][1]) {
                                            // Multiplying before dividing keeps the half step for
                                            // odd values: tileWidth 15 gives 22, where 15 / 2 * 3
                                            // would give 21. The box is only changed when frontBX
                                            // lies on this side of the enemy.
                                            bodyBox.width -= (tileWidth * 3) / 2;
                                        }
                                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                                            blocked = true;
                                            touchedPlayer = true;
                                        }
                                        break;

                                    case 3:
                                        if (frontBX < enemies[enemyIdx][1]) {
                                            bodyBox.x += (tileWidth * 3) / 2;
                                        }
                                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                                            blocked = true;
                                            touchedPlayer = true;
                                        }
                                        break;
                                }
                                break;

                            case 1:
                            case 3:
                            case 5:
                                switch (facing) {
                                    default:
                                        break;

                                    case 0:
                                        if (frontBY > enemies[enemyIdx][2]) {
                                            bodyBox.height -= (tileHeight * 3) / 2;
                                        }
                                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                                            blocked = true;
                                            touchedPlayer = true;
                                        }
                                        break;

                                    case 1:
                                        if (frontBY < enemies[enemyIdx][2]) {
                                            bodyBox.y += (tileHeight * 3) / 2;
                                        }
                                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                                            blocked = true;
                                            touchedPlayer = true;
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        bodyBox.width = 0;
                                        bodyBox.height = 0;
                                        break;
                                }
                                break;
                        }
                        if (!touchedPlayer && !touchedByEnemy) {
                            switch (enemies[enemyIdx][0]) {
                                default:
                                    break;

                                case 0:
                                case 2:
                                case 4:
                                    if (enemyArr[enemyIdx].state == 4
                                            && enemyArr[enemyIdx].getFrame() == 0) {
                                        enemyArr[enemyIdx].setState(9);
                                    }
                                    if (enemyArr[enemyIdx].state == 2
                                            && enemyArr[enemyIdx].getFrame() == 8) {
                                        enemyArr[enemyIdx].setState(4);
                                    }
                                    break;

                                case 1:
                                case 3:
                                case 5:
                                    if (enemyArr[enemyIdx].state == 5
                                            && enemyArr[enemyIdx].getFrame() == 9) {
                                        enemyArr[enemyIdx].setState(7);
                                    }
                                    if (enemyArr[enemyIdx].state == 3
                                            && enemyArr[enemyIdx].getFrame() == 17) {
                                        enemyArr[enemyIdx].setState(5);
                                    }
                                    break;
                            }
                        } else {
                            switch (enemies[enemyIdx][0]) {
                                default:
                                    break;

                                case 0:
                                case 2:
                                case 4:
                                    if (enemyArr[enemyIdx].state != 2) {
                                        enemyArr[enemyIdx].setState(2);
                                    } else if (enemyArr[enemyIdx].state == 2
                                            && enemyArr[enemyIdx].getFrame() == 8) {
                                        enemies[enemyIdx][3] = 1;
                                    }
                                    break;

                                case 1:
                                case 3:
                                case 5:
                                    if (enemyArr[enemyIdx].state != 3) {
                                        enemyArr[enemyIdx].setState(3);
                                    } else if (enemyArr[enemyIdx].state == 3
                                            && enemyArr[enemyIdx].getFrame() == 17) {
                                        enemies[enemyIdx][3] = 1;
                                    }
                                    break;
                            }
                        }
                        break;

                    case 1:
                        enemyArr[enemyIdx].getBounds(bodyBox);
                        boolean enemyOverlap = false;
                        if (enemyData != null) {
                            for (int dataIdx = 0; dataIdx < enemyData.length; dataIdx++) {
                                switch (enemyData[dataIdx][16]) {
                                    case 0:
                                    case 1:
                                        switch (enemies[enemyIdx][0]) {
                                            default:
                                                break;

                                            case 0:
                                            case 2:
                                            case 4:
                                                if (enemyArr[enemyIdx].state == 2
                                                        && enemyArr[enemyIdx].getFrame() == 8) {
                                                    enemyData[dataIdx][17] = 0;
                                                }
                                                break;

                                            case 1:
                                            case 3:
                                            case 5:
                                                if (enemyArr[enemyIdx].state == 3
                                                        && enemyArr[enemyIdx].getFrame() == 17) {
                                                    enemyData[dataIdx][17] = 0;
                                                }
                                                break;
                                        }
                                        enemySpriteArray[dataIdx].getBounds(enemyBox);
                                        if (enemyBox.intersects(bodyBox)) {
                                            enemyOverlap = true;
                                        }
                                        break;
                                }
                            }

                        }
                        boolean playerOverlap = false;
                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                            switch (enemies[enemyIdx][0]) {
                                default:
                                    break;

                                case 0:
                                case 2:
                                case 4:
                                    if (advanced
                                            && enemyArr[enemyIdx].state == 2) {
                                        blocked = true;
                                    }
                                    break;

                                case 1:
                                case 3:
                                case 5:
                                    if (advanced
                                            && enemyArr[enemyIdx].state == 3) {
                                        blocked = true;
                                    }
                                    break;
                            }
                            playerOverlap = true;
                        }
                        if (!enemyOverlap && !playerOverlap) {
                            enemies[enemyIdx][3] = 0;
                        }
                        break;

                    case 2:
                        enemyArr[enemyIdx].getBounds(bodyBox);
                        switch (enemies[enemyIdx][0]) {
                            default:
                                break;

                            case 0:
                            case 2:
                            case 4:
                                switch (facing) {
                                    default:
                                        break;

                                    case 0:
                                    case 1:
                                        bodyBox.width = 0;
                                        bodyBox.height = 0;
                                        break;

                                    case 2:
                                        if (frontBX > enemies[enemyIdx][1]) {
                                            bodyBox.width -= (tileWidth * 3) / 2;
                                        }
                                        break;

                                    case 3:
                                        if (frontBX < enemies[enemyIdx][1]) {
                                            bodyBox.x += (tileWidth * 3) / 2;
                                        }
                                        break;
                                }
                                break;

                            case 1:
                            case 3:
                            case 5:
                                switch (facing) {
                                    default:
                                        break;

                                    case 0:
                                        if (frontBY > enemies[enemyIdx][2]) {
                                            bodyBox.height -= (tileHeight * 3) / 2;
                                        }
                                        break;

                                    case 1:
                                        if (frontBY < enemies[enemyIdx][2]) {
                                            bodyBox.y += (tileHeight * 3) / 2;
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        bodyBox.width = 0;
                                        bodyBox.height = 0;
                                        break;
                                }
                                break;
                        }
                        if (!blocked && (inRect(frontAX - camera.x, frontAY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)
                                || inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)
                                || inRect(frontCX - camera.x, frontCY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height))) {
                            blocked = true;
                            for (int recIdx = 0; recIdx < entityRecords.length; recIdx++) {
                                if (enemies[enemyIdx][4] != entityRecords[recIdx][1]) {
                                    continue;
                                }
                                if (playerX > entityRecords[recIdx][2]) {
                                    // The offsets are one tileWidth or tileHeight in size, signed
                                    // from entity minus player. When the coordinates are equal, the
                                    // previous value is kept.
                                    scrollDX = -tileWidth;
                                }
                                if (playerX < entityRecords[recIdx][2]) {
                                    scrollDX = tileWidth;
                                }
                                if (playerY > entityRecords[recIdx][3]) {
                                    scrollDY = -tileHeight;
                                }
                                if (playerY < entityRecords[recIdx][3]) {
                                    scrollDY = tileHeight;
                                }
                                // The camera target is clamped to 0 .. tileWidth * mapCols - 240.
                                // For example, tileWidth 16 and mapCols 40 give a limit of 400; an
                                // entity at x 50 gives 0, at x 300 gives 180, and at x 600 gives
                                // 400.
                                int targetX = Math.min(tileWidth * mapCols - 240, Math.max(0, entityRecords[recIdx][2] - 120));
                                // Being within one tileWidth of the target on either side counts as
                                // arrived, and scrollDX is zeroed.
                                if (camera.x >= targetX - tileWidth
                                        && camera.x <= targetX + tileWidth) {
                                    scrollDX = 0;
                                }
                                int targetY = Math.min(tileHeight * mapRows - 368, Math.max(0, entityRecords[recIdx][3] - 200));
                                if (camera.y >= targetY - tileHeight
                                        && camera.y <= targetY + tileHeight) {
                                    scrollDY = 0;
                                }
                                freezeTimer = 1;
                                if (scrollDX == 0
                                        && scrollDY == 0) {
                                    g.drawImage(hintImage, entityRecords[recIdx][2] - camera.x, entityRecords[recIdx][3] - camera.y - hintImage.getHeight() - ((animTimer / 10) % 2) * (tileHeight / 2), 20);
                                    if (isFire() || isKey5()) {
                                        enemies[enemyIdx][3] = 4;
                                        clearInput();
                                    }
                                }
                            }

                        }
                        break;

                    case 4:
                        enemyArr[enemyIdx].getBounds(bodyBox);
                        switch (enemies[enemyIdx][0]) {
                            default:
                                break;

                            case 0:
                            case 2:
                            case 4:
                                switch (facing) {
                                    default:
                                        break;

                                    case 0:
                                    case 1:
                                        bodyBox.width = 0;
                                        bodyBox.height = 0;
                                        break;

                                    case 2:
                                        if (frontBX > enemies[enemyIdx][1]) {
                                            bodyBox.width -= (tileWidth * 3) / 2;
                                        }
                                        break;

                                    case 3:
                                        if (frontBX < enemies[enemyIdx][1]) {
                                            bodyBox.x += (tileWidth * 3) / 2;
                                        }
                                        break;
                                }
                                break;

                            case 1:
                            case 3:
                            case 5:
                                switch (facing) {
                                    default:
                                        break;

                                    case 0:
                                        if (frontBY > enemies[enemyIdx][2]) {
                                            bodyBox.height -= (tileHeight * 3) / 2;
                                        }
                                        break;

                                    case 1:
                                        if (frontBY < enemies[enemyIdx][2]) {
                                            bodyBox.y += (tileHeight * 3) / 2;
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        bodyBox.width = 0;
                                        bodyBox.height = 0;
                                        break;
                                }
                                break;
                        }
                        if (!blocked && (inRect(frontAX - camera.x, frontAY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)
                                || inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)
                                || inRect(frontCX - camera.x, frontCY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height))) {
                            blocked = true;
                            for (int recIdx = 0; recIdx < entityRecords.length; recIdx++) {
                                if (enemies[enemyIdx][4] != entityRecords[recIdx][1]) {
                                    continue;
                                }
                                if (playerX > entityRecords[recIdx][2]) {
                                    scrollDX = tileWidth;
                                }
                                if (playerX < entityRecords[recIdx][2]) {
                                    scrollDX = -tileWidth;
                                }
                                if (playerY > entityRecords[recIdx][3]) {
                                    scrollDY = tileHeight;
                                }
                                if (playerY < entityRecords[recIdx][3]) {
                                    scrollDY = -tileHeight;
                                }
                                int targetX = Math.min(tileWidth * mapCols - 240, Math.max(0, playerX - 120));
                                if (camera.x >= targetX - tileWidth
                                        && camera.x <= targetX + tileWidth) {
                                    scrollDX = 0;
                                }
                                int targetY = Math.min(tileHeight * mapRows - 368, Math.max(0, playerY - 200));
                                if (camera.y >= targetY - tileHeight
                                        && camera.y <= targetY + tileHeight) {
                                    scrollDY = 0;
                                }
                                freezeTimer = 1;
                                if (scrollDX == 0
                                        && scrollDY == 0) {
                                    freezeTimer = 0;
                                }
                            }

                        }
                        break;

                    case 7:
                        enemyArr[enemyIdx].getBounds(bodyBox);
                        boolean playerHit = false;
                        switch (enemies[enemyIdx][0]) {
                            default:
                                break;

                            case 6:
                                switch (facing) {
                                    default:
                                        break;

                                    case 0:
                                    case 1:
                                        bodyBox.width = 0;
                                        bodyBox.height = 0;
                                        break;

                                    case 2:
                                        if (frontBX > enemies[enemyIdx][1]) {
                                            bodyBox.width -= (tileWidth * 3) / 2;
                                        }
                                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                                            blocked = true;
                                            playerHit = true;
                                        }
                                        break;

                                    case 3:
                                        if (frontBX < enemies[enemyIdx][1]) {
                                            bodyBox.x += (tileWidth * 3) / 2;
                                        }
                                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                                            blocked = true;
                                            playerHit = true;
                                        }
                                        break;
                                }
                                break;

                            case 7:
                                switch (facing) {
                                    default:
                                        break;

                                    case 0:
                                        if (frontBY > enemies[enemyIdx][2]) {
                                            bodyBox.height -= (tileHeight * 3) / 2;
                                        }
                                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                                            blocked = true;
                                            playerHit = true;
                                        }
                                        break;

                                    case 1:
                                        if (frontBY < enemies[enemyIdx][2]) {
                                            bodyBox.y += (tileHeight * 3) / 2;
                                        }
                                        if (inRect(frontBX - camera.x, frontBY - camera.y, bodyBox.x, bodyBox.y, bodyBox.width, bodyBox.height)) {
                                            blocked = true;
                                            playerHit = true;
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        bodyBox.width = 0;
                                        bodyBox.height = 0;
                                        break;
                                }
                                break;
                        }
                        if (playerHit) {
                            nextState = 16;
                            return;
                        }
                        break;
                }
            }
        }

    }

    /**
     * Paints blocks within 400 of the screen point, then sets blocked when a front point lies in
     * any block within 600 of focusX, focusY. Columns: 0 index into blockTiles; 1 and 2 world x
     * and y; 3 and 4 width and height.
     */
    private void updateBlocks(Graphics g) {
        for (int i = 0; i < blocks.length; i++) {
            if (distance(blocks[i][1], blocks[i][2], camera.x + 120, camera.y + 200) <= 400) {
                blockTiles[blocks[i][0]].draw(g, blocks[i][1] - camera.x, blocks[i][2] - camera.y, 0);
            }
        }

        for (int i = 0; i < blocks.length; i++) {
            if (distance(blocks[i][1], blocks[i][2], focusX, focusY) <= 600) {
                if (inRect(frontAX - camera.x, frontAY - camera.y, blocks[i][1] - camera.x, blocks[i][2] - camera.y, blocks[i][3], blocks[i][4])
                        || inRect(frontBX - camera.x, frontBY - camera.y, blocks[i][1] - camera.x, blocks[i][2] - camera.y, blocks[i][3], blocks[i][4])
                        || inRect(frontCX - camera.x, frontCY - camera.y, blocks[i][1] - camera.x, blocks[i][2] - camera.y, blocks[i][3], blocks[i][4])) {
                    blocked = true;
                    break;
                }
            }
        }

    }

    /**
     * Draws the map objects near the camera and checks whether one of the three probe points
     * touches an object; touching an object may start the level or open an exit door.
     */
    private void drawAndCheckObjects(Graphics g) {
        // Only the first obstacleCount rows of obstacles are visited, and barrierSprites needs an
        // entry at every index whose row has kind 3. Any one of the three front points inside an
        // object's rectangle counts as touching it. The point and the rectangle are both shifted by
        // the camera, so the test is made in screen coordinates.
        for (int i = 0; i < obstacleCount; i++) {
            if (obstacles[i][COORD_ALT] != 0 || (distance(obstacles[i][COORD_X], obstacles[i][COORD_Y], camera.x + 120, camera.y + 200) <= 400)) {
                if ((obstacles[i][COORD_ALT] == 1)) 
                {
                    // One gateSprite is moved and painted for each kind-1 object in turn, so all
                    // of them share its animation state.
                    gateSprite.setX(obstacles[i][COORD_X] - camera.x);
                    gateSprite.setY(obstacles[i][COORD_Y] - camera.y);
                    gateSprite.paint(g);
                    gateSprite.animate(frameTime);
                }

                if ((obstacles[i][COORD_ALT] == 3)) 
                {
                    barrierSprites[i].setX(obstacles[i][COORD_X] - camera.x);
                    barrierSprites[i].setY(obstacles[i][COORD_Y] - camera.y);
                    barrierSprites[i].paint(g);
                    barrierSprites[i].animate(frameTime);
                }
                // test whether the player touches the object
                if (inRect(frontAX - camera.x, frontAY - camera.y, obstacles[i][COORD_X] - camera.x, obstacles[i][COORD_Y] - camera.y, obstacles[i][COORD_W], obstacles[i][COORD_H]) 
                        || 
                    inRect(frontBX - camera.x, frontBY - camera.y, obstacles[i][COORD_X] - camera.x, obstacles[i][COORD_Y] - camera.y, obstacles[i][COORD_W], obstacles[i][COORD_H]) 
                        || 
                    inRect(frontCX - camera.x, frontCY - camera.y, obstacles[i][COORD_X] - camera.x, obstacles[i][COORD_Y] - camera.y, obstacles[i][COORD_W], obstacles[i][COORD_H])) {                                         
                    // at a door, leave only if it has been opened
                    if ((obstacles[i][COORD_ALT] == 4)) {
                        if (obstacles[i][7] == 1) {
                            nextState = 16;
                            return;
                        }
                    } else {
                        if (entered == false || (entered == true && obstacles[i][COORD_ALT] != 3)) {
                            blocked = true;
                        }
                    }
                    switch (obstacles[i][COORD_ALT]) {
                        case 1:
                            if (!entered) {
                                showPrompt = true;
                                // if tap or touch
                                if (!isFire() && !isKey5()) {
                                    break;
                                }
                                showPrompt = false;
                                clearInput();
                                entered = true;
                                timeLeft = 103;
                                nextState = 16;
                                return;
                            }
                            // reset the dialog linked to this object
                            if (obstacles[i][5] > 0) {
                                for (int ii = 0; ii < dialogs.length; ii++) {
                                    if (dialogs[ii][6] == obstacles[i][5]) {
                                        obstacles[i][5] = 0;
                                        dialogs[ii][5] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (!entered) {
                                showPrompt = true;
                                // if tap or touch
                                if (!isFire() && !isKey5()) {
                                    break;
                                }
                                showPrompt = false;
                                clearInput();
                                entered = true;
                                timeLeft = 103;
                                nextState = 16;
                                return;
                            }
                            break;
                        case 3:
                            if (!entered) {
                                showPrompt = true;
                                // if tap or touch
                                if (!isFire() && !isKey5()) {
                                    break;
                                }
                                showPrompt = false;
                                clearInput();
                                entered = true;
                                timeLeft = 103;
                                nextState = 16;
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Opens the dialogs whose trigger area the player enters. A dialog linked to an object
     * pans the camera to that object, waits for a tap and pans back to the hero.
     */
    private void drawTriggers(Graphics g) {
        // blink blinkTimer for the "Tap Ok" prompt
        if (blinkTimer < 10) {
            blinkTimer++;
        } else {
            blinkTimer = 0;
        }
        blinkOn = blinkTimer > 5;

        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i][5] == 2) {
                continue;
            }

            if (dialogs[i][5] == 0) {
                Hitbox targetBox = new Hitbox();
                targetBox.set(dialogs[i][1] - camera.x, dialogs[i][2] - camera.y, dialogs[i][3], dialogs[i][4]);
                if (targetBox.intersects(playerBox)) {
                    scrollLine = 0;
                    textTop = 0;
                    dialogs[i][5] = 1;
                    paused = true;
                    clearInput();
                }
            } else if (dialogs[i][5] == 1) {
                // show dialog
                faceSprite.paint(g);
                drawScrollText(g, 38 + dialogs[i][0], 5, 220, 55);
                tickScroll();

                if (dialogs[i][6] > 0) { // if an object is linked to the dialog
                    switch (38 + dialogs[i][0]) {
                        case 46:
                        case 47:
                            if (dialogs[i][7] == 0) {
                                blocked = true;
                                for (int ii = 0; ii < entityRecords.length; ii++) {
                                    if (dialogs[i][6] == entityRecords[ii][ECOL_ID]) {
                                        // pan direction from the hero towards the entity
                                        if (playerX > entityRecords[ii][ECOL_X]) {
                                            scrollDX = -tileWidth;
                                        }
                                        if (playerX < entityRecords[ii][ECOL_X]) {
                                            scrollDX = +tileWidth;
                                        }
                                        if (playerY > entityRecords[ii][ECOL_Y]) {
                                            scrollDY = -tileHeight;
                                        }
                                        if (playerY < entityRecords[ii][ECOL_Y]) {
                                            scrollDY = tileHeight;
                                        }
                                        // stop panning once the camera is within a tile of its target
                                        int preX = Math.max(0, entityRecords[ii][ECOL_X] - VIEWPORT_HALF_W);
                                        preX = Math.min(tileWidth * mapCols - 240, preX);
                                        // The window spans one step on each side and is 2 *
                                        // tileWidth + 1 wide, so a camera that moves at most
                                        // tileWidth per frame cannot jump over it.
                                        if (camera.x >= preX - tileWidth && camera.x <= preX + tileWidth) {
                                            scrollDX = 0;
                                        }
                                        int preY = Math.max(0, entityRecords[ii][ECOL_Y] - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= (preY - tileHeight) && camera.y <= (preY + tileHeight)) {
                                            scrollDY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (scrollDX == 0 && scrollDY == 0) {
                                            // point to the entity
                                            g.drawImage(hintImage, entityRecords[ii][ECOL_X] - camera.x, entityRecords[ii][ECOL_Y] - camera.y - ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), g.LEFT | g.TOP);
                                            drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                                            if (isFire() || isKey5()) {
                                                dialogs[i][7] = 1;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            if (dialogs[i][7] == 1) {
                                blocked = true;
                                for (int ii = 0; ii < entityRecords.length; ii++) {
                                    if (dialogs[i][6] == entityRecords[ii][ECOL_ID]) {
                                        // pan back towards the hero
                                        if (playerX > entityRecords[ii][ECOL_X]) {
                                            scrollDX = +tileWidth;
                                        }
                                        if (playerX < entityRecords[ii][ECOL_X]) {
                                            scrollDX = -tileWidth;
                                        }
                                        if (playerY > entityRecords[ii][ECOL_Y]) {
                                            scrollDY = tileHeight;
                                        }
                                        if (playerY < entityRecords[ii][ECOL_Y]) {
                                            scrollDY = -tileHeight;
                                        }
                                        int preX = Math.max(0, playerX - VIEWPORT_HALF_W);
                                        preX = Math.min(tileWidth * mapCols - 240, preX);
                                        if (camera.x >= preX - tileWidth && camera.x <= preX + tileWidth) {
                                            scrollDX = 0;
                                        }
                                        int preY = Math.max(0, playerY - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= (preY - tileHeight) && camera.y <= (preY + tileHeight)) {
                                            scrollDY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (scrollDX == 0 && scrollDY == 0) {
                                            new StringBuffer("mapPannedTo ").append(freezeTimer).toString();
                                            // close the dialog once the camera is back
                                            if (paused) {
                                                freezeTimer = 0;
                                                dialogs[i][7] = 2;
                                                dialogs[i][5] = 2;
                                                paused = false;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 48:
                            if (dialogs[i][7] == 0) {
                                blocked = true;
                                for (int ii = 0; ii < entityRecords.length; ii++) {
                                    if (dialogs[i][6] == entityRecords[ii][ECOL_ID]) {
                                        // pan direction from the hero towards the entity
                                        if (playerX > entityRecords[ii][ECOL_X]) {
                                            scrollDX = -tileWidth;
                                        }
                                        if (playerX < entityRecords[ii][ECOL_X]) {
                                            scrollDX = +tileWidth;
                                        }
                                        if (playerY > entityRecords[ii][ECOL_Y]) {
                                            scrollDY = -tileHeight;
                                        }
                                        if (playerY < entityRecords[ii][ECOL_Y]) {
                                            scrollDY = tileHeight;
                                        }
                                        int preX = Math.max(0, entityRecords[ii][ECOL_X] - VIEWPORT_HALF_W);
                                        preX = Math.min(tileWidth * mapCols - 240, preX);
                                        if (camera.x >= preX - tileWidth && camera.x <= preX + tileWidth) {
                                            scrollDX = 0;
                                        }
                                        int preY = Math.max(0, entityRecords[ii][ECOL_Y] - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= (preY - tileHeight) && camera.y <= (preY + tileHeight)) {
                                            scrollDY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (scrollDX == 0 && scrollDY == 0) {
                                            // point to the entity
                                            g.drawImage(hintImage, entityRecords[ii][ECOL_X] - camera.x, entityRecords[ii][ECOL_Y] - camera.y - ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), g.LEFT | g.TOP);
                                            drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                                            if (isFire() || isKey5()) {
                                                dialogs[i][7] = 1;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            if (dialogs[i][7] == 1) {
                                blocked = true;
                                for (int ii = 0; ii < entityRecords.length; ii++) {
                                    if (dialogs[i][6] == entityRecords[ii][ECOL_ID]) {
                                        // pan back towards the hero
                                        if (playerX > entityRecords[ii][ECOL_X]) {
                                            scrollDX = +tileWidth;
                                        }
                                        if (playerX < entityRecords[ii][ECOL_X]) {
                                            scrollDX = -tileWidth;
                                        }
                                        if (playerY > entityRecords[ii][ECOL_Y]) {
                                            scrollDY = tileHeight;
                                        }
                                        if (playerY < entityRecords[ii][ECOL_Y]) {
                                            scrollDY = -tileHeight;
                                        }
                                        int preX = Math.max(0, playerX - VIEWPORT_HALF_W);
                                        preX = Math.min(tileWidth * mapCols - 240, preX);
                                        if (camera.x >= preX - tileWidth && camera.x <= preX + tileWidth) {
                                            scrollDX = 0;
                                        }
                                        int preY = Math.max(0, playerY - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= (preY - tileHeight) && camera.y <= (preY + tileHeight)) {
                                            scrollDY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (scrollDX == 0 && scrollDY == 0) {
                                            new StringBuffer("mapPannedTo ").append(freezeTimer).toString();
                                            // close the dialog once the camera is back
                                            if (paused) {
                                                freezeTimer = 0;
                                                dialogs[i][7] = 2;
                                                dialogs[i][5] = 2;
                                                paused = false;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 49:
                            if (dialogs[i][7] == 0) {
                                blocked = true;
                                if (gameMode >= 6) {
                                    // pan to the linked exit door
                                    for (int ii = 0; ii < obstacles.length; ii++) {
                                        if (obstacles[ii][COORD_ALT] == 4 && dialogs[i][6] == obstacles[ii][5]) {
                                            if (playerX > obstacles[ii][COORD_X]) {
                                                scrollDX = -tileWidth;
                                            }
                                            if (playerX < obstacles[ii][COORD_X]) {
                                                scrollDX = +tileWidth;
                                            }
                                            if (playerY > obstacles[ii][COORD_Y]) {
                                                scrollDY = -tileHeight;
                                            }
                                            if (playerY < obstacles[ii][COORD_Y]) {
                                                scrollDY = +tileHeight;
                                            }
                                            int preX = Math.max(0, obstacles[ii][COORD_X] - VIEWPORT_HALF_W);
                                            preX = Math.min(tileWidth * mapCols - 240, preX);
                                            // Unlike the entity case, this window is one-sided: x
                                            // must lie from preX - tileWidth up to preX. In the
                                            // same way, y below must lie from preY up to preY +
                                            // tileHeight.
                                            if (camera.x >= preX - tileWidth && camera.x <= preX) {
                                                scrollDX = 0;
                                            }
                                            int preY = Math.max(0, obstacles[ii][COORD_Y] - 200);
                                            preY = Math.min(tileHeight * mapRows - 368, preY);
                                            if (camera.y >= preY && camera.y <= (preY + tileHeight)) {
                                                scrollDY = 0;
                                            }
                                            freezeTimer = 1;
                                            if (scrollDX == 0 && scrollDY == 0) {
                                                // The popup is centred on the door's column: with
                                                // tileWidth 16 and a 64-wide image, x is door x + 8
                                                // - 32. The animTimer term sways it sideways by
                                                // tileHeight / 2, and it sits one tileHeight below
                                                // the door's y.
                                                g.drawImage(popupImageWide, obstacles[ii][COORD_X] + tileWidth / 2 - popupImageWide.getWidth() / 2 - camera.x + ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), obstacles[ii][COORD_Y] - camera.y + tileHeight, g.LEFT | g.TOP);
                                                drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                                                if (isFire() || isKey5()) {
                                                    dialogs[i][7] = 1;
                                                    clearInput();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                // pan to the linked monster
                                for (int ii = 0; ii < enemies.length; ii++) {
                                    if (dialogs[i][6] == enemies[ii][4]) {
                                        if (playerX > enemies[ii][1]) {
                                            scrollDX = -tileWidth;
                                        }
                                        if (playerX < enemies[ii][1]) {
                                            scrollDX = +tileWidth;
                                        }
                                        if (playerY > enemies[ii][2]) {
                                            scrollDY = -tileHeight;
                                        }
                                        if (playerY < enemies[ii][2]) {
                                            scrollDY = tileHeight;
                                        }
                                        int preX = Math.max(0, enemies[ii][1] - VIEWPORT_HALF_W);
                                        preX = Math.min(tileWidth * mapCols - 240, preX);
                                        if (camera.x >= preX - tileWidth && camera.x <= preX) {
                                            scrollDX = 0;
                                        }
                                        int preY = Math.max(0, enemies[ii][2] - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= preY && camera.y <= (preY + tileHeight)) {
                                            scrollDY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (scrollDX == 0 && scrollDY == 0) {
                                            if (enemies[ii][3] != 0) {
                                                switch (enemies[ii][0]) {
                                                    case 6:
                                                        if (enemyArr[ii].state != 2) {
                                                            enemyArr[ii].setState(2);
                                                        }
                                                        break;
                                                    case 7:
                                                        if (enemyArr[ii].state != 3) {
                                                            enemyArr[ii].setState(3);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                enemies[ii][3] = 0;
                                            } else {
                                                // move to the next animation when the current one ends
                                                switch (enemies[ii][0]) {
                                                    case 6:
                                                        if (enemyArr[ii].state == 4 && enemyArr[ii].getFrame() == 0) {
                                                            enemyArr[ii].setState(9);
                                                        }
                                                        if (enemyArr[ii].state == 2 && enemyArr[ii].getFrame() == 8) {
                                                            enemyArr[ii].setState(4);
                                                        }
                                                        break;
                                                    case 7:
                                                        if (enemyArr[ii].state == 5 && enemyArr[ii].getFrame() == 9) {
                                                            enemyArr[ii].setState(7);
                                                        }
                                                        if (enemyArr[ii].state == 3 && enemyArr[ii].getFrame() == 17) {
                                                            enemyArr[ii].setState(5);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            switch (gameMode) {
                                                case 0:
                                                case 2:
                                                case 3:
                                                case 4:
                                                    g.drawImage(hintImage, enemies[ii][1] + tileWidth / 2 - camera.x, enemies[ii][2] - tileHeight - camera.y - hintImage.getHeight() - ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), g.LEFT | g.TOP);
                                                    break;
                                                case 1:
                                                case 5:
                                                    g.drawImage(popupImageWide, enemies[ii][1] + tileWidth / 2 - popupImageWide.getWidth() / 2 - camera.x + ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), enemies[ii][2] - tileHeight - camera.y, g.LEFT | g.TOP);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                                            if (isFire() || isKey5()) {
                                                dialogs[i][7] = 1;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            if (dialogs[i][7] == 1) {
                                blocked = true;
                                if (gameMode >= 6) {
                                    // pan back from the exit door and open it
                                    for (int ii = 0; ii < obstacles.length; ii++) {
                                        if (obstacles[ii][COORD_ALT] == 4 && dialogs[i][6] == obstacles[ii][5]) {
                                            if (playerX > obstacles[ii][COORD_X]) {
                                                scrollDX = +tileWidth;
                                            }
                                            if (playerX < obstacles[ii][COORD_X]) {
                                                scrollDX = -tileWidth;
                                            }
                                            if (playerY > obstacles[ii][COORD_Y]) {
                                                scrollDY = tileHeight;
                                            }
                                            if (playerY < obstacles[ii][COORD_Y]) {
                                                scrollDY = -tileHeight;
                                            }
                                            int preX = Math.max(0, playerX - VIEWPORT_HALF_W);
                                            preX = Math.min(tileWidth * mapCols - 240, preX);
                                            if (camera.x >= preX - tileWidth && camera.x <= preX + tileWidth) {
                                                scrollDX = 0;
                                            }
                                            int preY = Math.max(0, playerY - 200);
                                            preY = Math.min(tileHeight * mapRows - 368, preY);
                                            if (camera.y >= preY - tileHeight && camera.y <= preY + tileHeight) {
                                                scrollDY = 0;
                                            }
                                            freezeTimer = 1;
                                            if (scrollDX == 0 && scrollDY == 0 && paused) {
                                                new StringBuffer(String.valueOf(animIndex)).append(" mapPannedTo exit door ").append(freezeTimer).toString();
                                                obstacles[ii][7] = 1;
                                                freezeTimer = 0;
                                                dialogs[i][7] = 2;
                                                dialogs[i][5] = 2;
                                                paused = false;
                                                clearInput();
                                            }
                                        }
                                    }
                                    break;
                                }
                                // pan back from the monster and restart it
                                for (int ii = 0; ii < enemies.length; ii++) {
                                    if (dialogs[i][6] == enemies[ii][4]) {
                                        if (playerX > enemies[ii][1]) {
                                            scrollDX = +tileWidth;
                                        }
                                        if (playerX < enemies[ii][1]) {
                                            scrollDX = -tileWidth;
                                        }
                                        if (playerY > enemies[ii][2]) {
                                            scrollDY = tileHeight;
                                        }
                                        if (playerY < enemies[ii][2]) {
                                            scrollDY = -tileHeight;
                                        }
                                        int preX = Math.max(0, playerX - VIEWPORT_HALF_W);
                                        preX = Math.min(tileWidth * mapCols - 240, preX);
                                        if (camera.x >= preX - tileWidth && camera.x <= preX + tileWidth) {
                                            scrollDX = 0;
                                        }
                                        int preY = Math.max(0, playerY - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= preY - tileHeight && camera.y <= preY + tileHeight) {
                                            scrollDY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (scrollDX == 0 && scrollDY == 0 && paused) {
                                            switch (enemies[ii][0]) {
                                                case 6:
                                                    if (enemyArr[ii].state != 9) {
                                                        enemyArr[ii].setState(9);
                                                    }
                                                    break;
                                                case 7:
                                                    if (enemyArr[ii].state != 7) {
                                                        enemyArr[ii].setState(7);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            enemies[ii][3] = 7;
                                            freezeTimer = 0;
                                            dialogs[i][7] = 2;
                                            dialogs[i][5] = 2;
                                            paused = false;
                                            clearInput();
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // plain dialog: close it on tap
                    drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                    if (paused && (isFire() || isKey5())) {
                        dialogs[i][5] = 2;
                        paused = false;
                        clearInput();
                    }
                }
            }
        }
    }

    private void drawMarker(Graphics g) {
        markerSprite.setX(markerX - camera.x);
        markerSprite.setY(markerY - camera.y);
        markerSprite.paint(g);
        markerSprite.animate(frameTime);
    }

    /**
     * Phase 0: shows the button and starts the transformation when it is tapped while the
     * player touches it. Phase 1: counts down, swapping the hero sprite at 180 and loading
     * the final hero sprite at the end.
     */
    private void updateHeroTransform(Graphics g) {
        switch (transformPhase) {
            case 0:
                {
                    buttonSprite.setX(buttonX - camera.x);
                    buttonSprite.setY(buttonY - camera.y);
                    buttonSprite.paint(g);
                    Hitbox buttonBox = new Hitbox();
                    buttonSprite.getBounds(buttonBox);
                    // showPrompt is set while the player overlaps the button and cleared on any
                    // N or E press.
                    if (playerBox.intersects(buttonBox)) {
                        showPrompt = true;
                    }
                    buttonSprite.animate(frameTime);
                    if (!isFire() && !isKey5()) {
                        break;
                    }
                    showPrompt = false;
                    Hitbox tapBox = new Hitbox();
                    buttonSprite.getBounds(tapBox);
                    if (playerBox.intersects(tapBox)) {
                        clearInput();
                        transformPhase = 1;
                        introTicks = 200;
                        alerted = true;
                        return;
                    }
                    break;
                }
            case 1:
                {
                    if (introTicks > 0) {
                        if (introTicks == 180) {
                            heroSprite = null;
                            SpriteModel sheet = Resources.loadModel(2048);
                            sheet.parts = altHeroFrames;
                            heroSprite = new Actor();
                            heroSprite.model = sheet;
                            Resources.releaseCache();
                            switch (heroForm) {
                                case 0:
                                    switch (facing) {
                                        case 0:
                                            heroSprite.setState(4);
                                            break;
                                        case 1:
                                            heroSprite.setState(5);
                                            break;
                                        case 2:
                                            heroSprite.setState(6);
                                            break;
                                        case 3:
                                            heroSprite.setState(7);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (facing) {
                                        case 0:
                                            heroSprite.setState(0);
                                            break;
                                        case 1:
                                            heroSprite.setState(1);
                                            break;
                                        case 2:
                                            heroSprite.setState(2);
                                            break;
                                        case 3:
                                            heroSprite.setState(3);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            heroSprite.setX(playerX - camera.x);
                            heroSprite.setY(playerY - camera.y);
                            heroSprite.animate(frameTime);
                            updateHitBoxes();
                            focusX = playerBox.x + playerBox.width / 2 + camera.x;
                            focusY = playerBox.y + playerBox.height / 2 + camera.y;
                            // alerted is true from the tap until this swap, which is 20
                            // unpaused calls.
                            alerted = false;
                        }
                        // the countdown waits while a dialog is open
                        if (!paused) {
                            introTicks--;
                            return;
                        }
                        break;
                    }
                    transformPhase = 2;
                    introTicks = 0;
                    heroSprite = null;
                    SpriteModel sheet = Resources.loadModel(2049);
                    sheet.parts = heroFrames;
                    heroSprite = new Actor();
                    heroSprite.model = sheet;
                    Resources.releaseCache();
                    switch (facing) {
                        case 0:
                            heroSprite.setState(0);
                            break;
                        case 1:
                            heroSprite.setState(1);
                            break;
                        case 2:
                            heroSprite.setState(2);
                            break;
                        case 3:
                            heroSprite.setState(3);
                            break;
                        default:
                            break;
                    }
                    heroSprite.setX(playerX - camera.x);
                    heroSprite.setY(playerY - camera.y);
                    heroSprite.animate(frameTime);
                    updateHitBoxes();
                    focusX = playerBox.x + playerBox.width / 2 + camera.x;
                    focusY = playerBox.y + playerBox.height / 2 + camera.y;
                    break;
                }
            default:
                break;
        }
    }

    private void drawHero(Graphics g) {
        heroSprite.paint(g);
    }

    private void drawGame(Graphics g) {
        drawBackground(g);

        camera.paint(g);

        updateHitBoxes();

        if (blocks != null) updateBlocks(g);
        if (markerSprite != null) drawMarker(g);
        if (entityRecords != null) updateEntities(g);

        if (beams != null) drawHazards(g);

        if (obstacles != null) drawAndCheckObjects(g);

        if (enemies != null) updateEnemies(g);

        // draw player; outside ticks 20..180 it only shows every fourth tick
        if (introTicks == 0 || (introTicks >= 20 && introTicks <= 180) || ((introTicks < 20 || introTicks > 180) && introTicks % 4 == 0)) {
            drawHero(g);
        }

        if (buttonSprite != null && !entered) updateHeroTransform(g);

        if (enemyData != null) drawEnemies(g);

        if (turrets != null) drawTurrets(g);

        if (timerSprite != null) {
            g.translate(0, 80); // Move down 80 pixels
            drawTimer(g);
            g.translate(0, -80); // Move back up
        }

        if (freezeTimer == 1) {
            if (blinkTimer < 10) { //determines the frequency of blinking
                blinkTimer++;
            } else {
                blinkTimer = 0;
            }
            blinkOn = blinkTimer > 5;


            faceSprite.paint(g);
            drawTextAligned(g, texts.get(40), 240, 120, 10, 17, 0);
            drawText(g, blinkOn ? "" : "Tap Ok", 120, 380, 17, 0);
        }

        if (dialogs != null) drawTriggers(g);

        if (controlsHidden || showPrompt) {
            drawText(g, blinkOn ? "" : "Tap Ok", 120, 380, 17, 0);
        }

        idleTicks++;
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
        for (int i = 0; i < 6; i++) {
            g.drawLine(232 - (5 - i), 392 + i, 232 + (5 - i), 392 + i);
        }
    }

    private void drawTimer(Graphics g) {

        timerSprite.paint(g);

        boolean stillRunning = timerSprite.animate(frameTime);

        if (timerSprite.state == 4 || (!stillRunning && timerSprite.state == 0)) {
            // One tile every 3 pixels, so a timeLeft of 20 draws 7 tiles at offsets 0 to 18.
            for (int i = 0; i < timeLeft; i+=3) {
                itemTiles[9].draw(g, timerSprite.x+i, timerSprite.y+0, 0);
            }

            if (timeLeft == 20) {
                timerSprite.setState(4);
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
            drawText(g, texts.get(leftTextId), 5, HUD_Y, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (rightTextId != -1) {
            drawText(g, texts.get(rightTextId), SCREEN_WIDTH - 5, HUD_Y, Graphics.TOP | Graphics.RIGHT, 0);
        }
    }

    public final void paintScreen(Graphics g) {
        switch (state) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawTitle(g);
                break;
            case 2:
            case 6:
            case 9:
            case 10:
            case 11:
            case 18:
            case 19:
                drawMessage(g);
                break;
            case 3:
                drawOverlay(g);
                break;
            case 4:
                drawMainMenu(g);
                break;
            case 5:
                drawLevelSelect(g);
                break;
            case 7:
                drawHighScores(g);
                break;
            case 8:
                drawOptions(g);
                break;
            case 12:
                drawPauseMenu(g);
                break;
            case 13:
                drawLoading(g);
                break;
            case 14:

                // While a stage exists it replaces the game view; the level is drawn only when
                // dialog is null.
                if (stage != null) {
                    stage.paint(g);

                    if (stage != null && !stage.running) {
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
                drawLevelComplete(g);
                break;
            case 20:
                drawGameOverScreen(g);
                break;
            case 21:
                drawLevelStart(g);
                break;
            case 22:
                drawPageMenu(g);
                break;
            case 23:
                drawLevelGrid(g);
                break;
            case 24:
                drawRetry(g);
                break;
            case 25:
                drawWarning(g);
                break;
            case 26:
                drawCaution(g);
                break;
            case 27:
                drawEnding(g);
                break;
        }
    }



    /**
     * Any freeze, or a frame time below CAST_COST (50), blocks all four directions, including
     * turning on the spot.
     */
    private static boolean canAct() {  // if can move
        if (freezeTimer != 0) {
            return false;
        }

        return frameTime >= CAST_COST;
    }

    //----------prepare scene-------------------------------------

    private void loadLevelAssets() {

        itemTiles = Resources.loadAnims(16385);
        SpriteModel item = Resources.loadModel(16384);
        item.parts = itemTiles;

        timerSprite = new Actor();
        timerSprite.model = item;

        faceSprite = new Actor();
        faceSprite.model = item;

        popupImageWide = Resources.loadImage(2056);
        hintImage = Resources.loadImage(2063);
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
                heroFrames = Resources.loadAnims(2053);
                SpriteModel playerModel = Resources.loadModel(2049);
                playerModel.parts = heroFrames;
                heroSprite = new Actor();
                heroSprite.model = playerModel;
                playerBox = new Hitbox();

                if (enemyData != null && enemyData.length > 0) {
                    altHeroFrames = Resources.loadAnims(2052);
                    SpriteModel enemyModel = Resources.loadModel(2048);
                    enemyModel.parts = altHeroFrames;
                    enemySpriteArray = new Actor[enemyData.length];
                    for (int i = 0; i < enemySpriteArray.length; i++) {
                        enemySpriteArray[i] = new Actor();
                        enemySpriteArray[i].model = enemyModel;
                    }
                    enemyBox = new Hitbox();
                }


                if (enemies != null && enemies.length > 0) {
                    AnimSet[] minionTiles = Resources.loadAnims(15362);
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
                heroFrames = Resources.loadAnims(2053);
                SpriteModel playerModel = Resources.loadModel(2049);
                playerModel.parts = heroFrames;
                heroSprite = new Actor();
                heroSprite.model = playerModel;
                playerBox = new Hitbox();

                if (enemyData != null && enemyData.length > 0) {
                    altHeroFrames = Resources.loadAnims(2052);
                    SpriteModel enemyModel = Resources.loadModel(2048);
                    enemyModel.parts = altHeroFrames;
                    enemySpriteArray = new Actor[enemyData.length];
                    for (int i = 0; i < enemySpriteArray.length; i++) {
                        enemySpriteArray[i] = new Actor();
                        enemySpriteArray[i].model = enemyModel;
                    }
                    enemyBox = new Hitbox();
                }


                if (enemies != null && enemies.length > 0) {
                    AnimSet[] minionTiles = Resources.loadAnims(15362);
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
                heroFrames = Resources.loadAnims(2053);
                SpriteModel playerModel = Resources.loadModel(2049);
                playerModel.parts = heroFrames;
                heroSprite = new Actor();
                heroSprite.model = playerModel;
                playerBox = new Hitbox();

                if (enemyData != null && enemyData.length > 0) {
                    altHeroFrames = Resources.loadAnims(2052);
                    SpriteModel enemyModel = Resources.loadModel(2048);
                    enemyModel.parts = altHeroFrames;
                    enemySpriteArray = new Actor[enemyData.length];
                    for (int i = 0; i < enemySpriteArray.length; i++) {
                        enemySpriteArray[i] = new Actor();
                        enemySpriteArray[i].model = enemyModel;
                    }
                    enemyBox = new Hitbox();
                }


                if (enemies != null && enemies.length > 0) {
                    AnimSet[] minionTiles = Resources.loadAnims(11266);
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
        setTouchZones();
    }

    private void resetLevel() {

        timeLeft = 0;
        currentTime = 0;
        scrollDX = 0;
        scrollDY = 0;
        freezeTimer = 0;
        paused = false;
        alerted = false;
        blocked = false;

        transformPhase = 0;
        entered = false;

        timerSprite.setState(2);
        faceSprite.setState(1);
        switch (facing) {
            case DIR_UP:
                heroSprite.setState(POSE_UP);
                break;
            case DIR_DOWN:
                heroSprite.setState(POSE_DOWN);
                break;
            case DIR_LEFT:
                heroSprite.setState(POSE_LEFT);
                break;
            case DIR_RIGHT:
                heroSprite.setState(POSE_RIGHT);
                break;
        }

        heroSprite.setX(playerX - camera.x);
        heroSprite.setY(playerY - camera.y);
        heroSprite.animate(frameTime);

        updateHitBoxes();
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

                pathNodes[i] = new short[count * 3]; //break into x y angle
                count = 0;
            }

            // Second pass: fill waypoints
            int index = 0;
            for (int i = 0; i < pathLinks.length; i++) {
                if (pathLinks[i][0] == 0) continue;

                index = pathLinks[i][0] - 1;
                pathNodes[pathLinks[i][1]][index * 3] = pathLinks[i][2];
                pathNodes[pathLinks[i][1]][index * 3 + 1] = pathLinks[i][3];
                pathNodes[pathLinks[i][1]][index * 3 + 2] = pathLinks[i][4];
            }

            // Initialize all enemies with their first waypoint and initial state from enemyData
            for (int i = 0; i < enemyData.length; i++) {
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

                enemySpriteArray[i].setState(enemyData[i][2]);

                // Set the Actor's position based on enemyData's first two values
                enemySpriteArray[i].setX(enemyData[i][0] - camera.x);
                enemySpriteArray[i].setY(enemyData[i][1] - camera.y);
            }
        }

        if (enemyArr != null && enemyArr.length > 0) {

            for (int i = 0; i < enemyArr.length; i++) {
                switch (enemies[i][0]) {
                    case 0:
                        enemyArr[i].setState(9);
                        break;
                    case 1:
                        enemyArr[i].setState(7);
                        break;
                    case 2:
                        enemyArr[i].setState(8);
                        break;
                    case 3:
                        enemyArr[i].setState(6);
                        break;
                    case 4:
                        enemyArr[i].setState(8);
                        break;
                    case 5:
                        enemyArr[i].setState(6);
                        break;
                    case 6:
                        enemyArr[i].setState(8);
                        break;
                    case 7:
                        enemyArr[i].setState(6);
                        break;
                }
                enemyArr[i].setX(enemies[i][1] - camera.x);
                enemyArr[i].setY(enemies[i][2] - camera.y);
            }
        }
    }

    /**
     * Only modes 0..8 drop their assets; for any other mode the fields stay as they are.
     * entityTiles and flagMap are left for clearBuffers().
     */
    private void clearLevel() {
        if (gameMode >= 6) stage = null;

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
                hintImage = null;
                blockTiles = null;
                heroFrames = null;
                altHeroFrames = null;
                barrierTiles = null;
                barrierSprites = null;
                itemTiles = null;
                timerSprite = null;
                markerSprite = null;
                entitySprites = null;
                heroSprite = null;
                buttonSprite = null;
                gateSprite = null;
                playerBox = null;
                enemyBox = null;
                bodyBox = null;

                if (camera != null) camera.reset(0);
                camera = null;
                blockMap = null;
                pathNodes = null;
                pathLinks = null;
                dialogs = null;
                turrets = null;
                beams = null;
                enemyData = null;
                enemies = null;
                entityRecords = null;
                blocks = null;
                obstacles = null;
                enemySpriteArray = null;
                enemyArr = null;

                placedTileCount = 0;
                pathCount = 0;
                turretCount = 0;
                beamCount = 0;
                enemyDataCount = 0;
                pathLinkCount = 0;
                dialogCount = 0;
                enemyCount = 0;
                blockCount = 0;
                entityCount = 0;
                obstacleCount = 0;
                idleTicks = 0;
                break;
        }
    }

    private void clearBuffers() {
        entityTiles = null;
        flagMap = null;
    }

    /**
     * Places three probe points in world coordinates, a quarter of the box beyond the side being
     * faced, at one quarter, one half and three quarters across it. Facing right with a 32 by 32
     * box at x 100, y 50 and the camera at 0, the probes sit at x 140 and y 58, 66, 74. Needs
     * heroSprite, playerBox and camera to be set.
     */
    private void updateHitBoxes() {

        heroSprite.getBounds(playerBox);

        int quarterWidth = playerBox.width / 4;
        int quarterHeight = playerBox.height / 4;

        switch (facing) {
            case DIR_UP:
                frontAX = playerBox.x + quarterWidth + camera.x;
                frontAY = playerBox.y - quarterHeight + camera.y;
                frontBX = playerBox.x + playerBox.width / 2 + camera.x;
                frontBY = playerBox.y - quarterHeight + camera.y;
                frontCX = playerBox.x - quarterWidth + playerBox.width + camera.x;
                frontCY = playerBox.y - quarterHeight + camera.y;
                break;
            case DIR_DOWN:
                frontAX = playerBox.x + quarterWidth + camera.x;
                frontAY = playerBox.y + playerBox.height + quarterHeight + camera.y;
                frontBX = playerBox.x + playerBox.width / 2 + camera.x;
                frontBY = playerBox.y + playerBox.height + quarterHeight + camera.y;
                frontCX = playerBox.x - quarterWidth + playerBox.width + camera.x;
                frontCY = playerBox.y + playerBox.height + quarterHeight + camera.y;
                break;
            case DIR_LEFT:
                frontAX = playerBox.x - quarterWidth + camera.x;
                frontAY = playerBox.y + quarterHeight + camera.y;
                frontBX = playerBox.x - quarterWidth + camera.x;
                frontBY = playerBox.y + playerBox.height / 2 + camera.y;
                frontCX = playerBox.x - quarterWidth + camera.x;
                frontCY = playerBox.y - quarterHeight + playerBox.height + camera.y;
                break;
            case DIR_RIGHT:
                frontAX = playerBox.x + playerBox.width + quarterWidth + camera.x;
                frontAY = playerBox.y + quarterHeight + camera.y;
                frontBX = playerBox.x + playerBox.width + quarterWidth + camera.x;
                frontBY = playerBox.y + playerBox.height / 2 + camera.y;
                frontCX = playerBox.x + playerBox.width + quarterWidth + camera.x;
                frontCY = playerBox.y - quarterHeight + playerBox.height + camera.y;
                break;
        }
    }



    // leave the level and switch to the stage screen
    private void restartLevel() {
        clearInput();
        clearLevel();
        nextState = 20;
        counter = 0;
        state = 13;
        enterState();

    }

    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax + aw < bx) return false;
        if (bx + bw < ax) return false;
        if (ay + ah < by) return false;
        if (by + bh < ay) return false;
        return true;
    }

    private void updateGame() {

        if (bonusLevel == 3) {
            sound.release(5);
            bonusLevel = 4;
            nextState = 14;
            counter = 0;
            state = 13;
            enterState();
            return;
        } else if (bonusLevel == 2) {
            sound.release(5);
            restartLevel();
            return;
        }


        // Applies only once the player has entered. The nextState 20 set here ends the level further
        // down in this same update.
        if (timeLeft <= 0 && entered) {

            gameOverTextId = gameOverTextId == 77 ? 77 : 76;

            nextState = 20;
        }

        if (nextState == 20) {
            switch (gameMode) {
                case 0:
                case 1:
                case 2:
                    sound.release(2);
                    break;
                case 3:
                case 4:
                case 5:
                    sound.release(3);
                    break;
                case 6:
                case 7:
                case 8:
                    sound.release(4);
                    break;
            }

            restartLevel();
            return;
        } else if (nextState == 16) {
            // levelsUnlocked rises only when the cleared mode is levelsUnlocked - 1; for example
            // mode 2 with levelsUnlocked 3 gives 4. It never passes 9, and mode 8 never raises it.
            if (gameMode < 8 && gameMode == levelsUnlocked - 1) levelsUnlocked++;
            if (levelsUnlocked > 9) {
                levelsUnlocked = 9;
            }
            persistScores(1);

            clearInput();
            clearLevel();
            nextState = 16;
            counter = 0;
            state = 13;
            enterState();
            return;

        }

        if (paused || alerted) {
            heroSprite.setFrame(0);
            return;
        }

        boolean moveUp, moveDown, moveLeft, moveRight, dash;

        moveUp = isKey2() || isUp();
        moveDown = isKey8() || isDown();
        moveLeft = isKey4() || isLeft();
        moveRight = isKey6() || isRight();

        int nextX = playerX;
        int nextY = playerY;
        boolean moved = false;

        dash = isFire() || isKey5();

        if (!dash) {
            touchX = Input.getTouchX();
            touchY = Input.getTouchY();

            if (Input.getTouchCount() == 3) {
                Input.clearTouch();
            }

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

            if (transformPhase == 1) {
                switch (heroForm) {
                    case 0:
                        if (heroSprite.state != POSE_UP_MOVING) heroSprite.setState(POSE_UP_MOVING);
                        break;
                    case 1:
                        if (heroSprite.state != POSE_UP) heroSprite.setState(POSE_UP);
                        break;
                }
            } else {
                if (heroSprite.state != POSE_UP) heroSprite.setState(POSE_UP);
            }
        } else if (moveDown && canAct()) {
            if (facing == DIR_DOWN) {
                nextY += stepSize;
                moved = true;
                repeatDelay = repeatLimit;
            } else facing = DIR_DOWN;

            if (transformPhase == 1) {
                switch (heroForm) {
                    case 0:
                        if (heroSprite.state != POSE_DOWN_MOVING) heroSprite.setState(POSE_DOWN_MOVING);
                        break;
                    case 1:
                        if (heroSprite.state != POSE_DOWN) heroSprite.setState(POSE_DOWN);
                        break;
                }
            } else {
                if (heroSprite.state != POSE_DOWN) heroSprite.setState(POSE_DOWN);
            }
        } else if (moveLeft && canAct()) {
            if (facing == DIR_LEFT) {
                nextX -= stepSize;
                moved = true;
                repeatDelay = repeatLimit;
            } else facing = DIR_LEFT;

            if (transformPhase == 1) {
                switch (heroForm) {
                    case 0:
                        if (heroSprite.state != POSE_LEFT_MOVING) heroSprite.setState(POSE_LEFT_MOVING);
                        break;
                    case 1:
                        if (heroSprite.state != POSE_LEFT) heroSprite.setState(POSE_LEFT);
                        break;
                }
            } else {
                if (heroSprite.state != POSE_LEFT) heroSprite.setState(POSE_LEFT);
            }
        } else if (moveRight && canAct()) {
            if (facing == DIR_RIGHT) {
                nextX += stepSize;
                moved = true;
                repeatDelay = repeatLimit;
            } else facing = DIR_RIGHT;

            if (transformPhase == 1) {
                switch (heroForm) {
                    case 0:
                        if (heroSprite.state != POSE_RIGHT_MOVING) heroSprite.setState(POSE_RIGHT_MOVING);
                        break;
                    case 1:
                        if (heroSprite.state != POSE_RIGHT) heroSprite.setState(POSE_RIGHT);
                        break;
                }
            }
            else {
                if (heroSprite.state != POSE_RIGHT) heroSprite.setState(POSE_RIGHT);
            }

        } else if (repeatDelay > 0) {
            repeatDelay--;
        } else {
            heroSprite.setFrame(0); // Idle
        }
        // Movement Collision Checking
        if (moved) {
            updateHitBoxes(); // sets frontAX, frontAY, etc.

            // Boundary check
            if (frontAX < tileWidth || frontAX > (mapCols - 1) * tileWidth || frontAY < tileHeight || frontAY > (mapRows - 1) * tileHeight
                    || frontBX < tileWidth || frontBX > (mapCols - 1) * tileWidth || frontBY < tileHeight || frontBY > (mapRows - 1) * tileHeight
                    || frontCX < tileWidth || frontCX > (mapCols - 1) * tileWidth || frontCY < tileHeight || frontCY > (mapRows - 1) * tileHeight) {
                moved = false;
            } else {
                // Grid translation of the probe points
                int gridAX = frontAX / tileWidth;
                int gridAY = frontAY / tileHeight;
                int gridBX = frontBX / tileWidth;
                int gridBY = frontBY / tileHeight;
                int gridCX = frontCX / tileWidth;
                int gridCY = frontCY / tileHeight;

                // Check against the wall map
                if (blockMap[gridAX][gridAY] ||
                        blockMap[gridBX][gridBY] ||
                        blockMap[gridCX][gridCY]) {
                    moved = false;
                }
            }
        }

        if (blocked) {
            moved = false;
            heroSprite.setFrame(0); // Force Idle Pose
        }

        blocked = false;

        if (moved || freezeTimer != 0) {
            playerX = nextX;
            playerY = nextY;
            heroSprite.setX(playerX - camera.x);
            heroSprite.setY(playerY - camera.y);

            // During a freeze the sprite level is not refreshed from frameTime.
            if (freezeTimer == 0) {
                heroSprite.animate(frameTime);
            }

            heroSprite.getBounds(playerBox);
            focusX = playerBox.x + playerBox.width / 2 + camera.x;
            focusY = playerBox.y + playerBox.height / 2 + camera.y;
        }

        freezeTimer = 0;
    }

   // Scrolls the text box by one line; in game the keys 2 and 8 scroll as well.
   private void tickScroll() {
      if (this.isDown()) {
         if (listLength > visibleRows + scrollLine) {
            ++scrollLine;
            textTop -= textRenderer.getLineHeight();
         }
      } else if (this.isUp() && scrollLine > 0) {
         --scrollLine;
         textTop += textRenderer.getLineHeight();
      }

      if (state == 14) {
         if (this.isKey8()) {
            if (listLength > visibleRows + scrollLine) {
               ++scrollLine;
               textTop -= textRenderer.getLineHeight();
            }
         } else if (this.isKey2() && scrollLine > 0) {
            --scrollLine;
            textTop += textRenderer.getLineHeight();
         }
      }

   }

   private void runStateMachine() {
      Input.setEnabled(true);
      this.setTouchZones();
      Input.poll();
      boolean confirmPressed = this.isConfirm();
      boolean backPressed = this.isBack();
      boolean moveUp = this.isUp();
      boolean moveDown = this.isDown();
      boolean moveLeft = this.isLeft();
      boolean moveRight = this.isRight();
      switch(state) {
      case 2:
         // Confirm sets soundOn and back clears it. Either way the flow continues to state 3.
         if (confirmPressed) {
            soundOn = true;
            counter = 0;
            nextState = 3;
            state = 13;
            this.enterState();
            return;
         }

         if (backPressed) {
            soundOn = false;
            counter = 0;
            nextState = 3;
            state = 13;
            this.enterState();
            return;
         }
         break;
      case 3:
         if (confirmPressed) {
            this.overlayImage = null;
            nextState = 4;
            state = 13;
            this.enterState();
            return;
         }
         break;
      case 4:
         if (!this.cursorActive) {
            // digit keys pick a menu entry directly
            for(byte i = 0; i <= lastIndex - firstIndex; ++i) {
               if (this.isPressed((byte)(17 + i)) && !this.isKey0()) {
                  selection = i;
                  this.cursorDelay = 10;
                  this.cursorActive = true;
               }
            }
         }

         if (this.cursorActive && this.cursorDelay == 0) {
            switch(selection + 14) {
            case 14:
               state = 5;
               this.enterState();
               return;
            case 15:
               state = 6;
               this.enterState();
               return;
            case 16:
               state = 7;
               this.enterState();
               return;
            case 17:
               state = 8;
               this.enterState();
               return;
            case 18:
               state = 9;
               this.enterState();
               return;
            case 19:
               state = 11;
               this.enterState();
               return;
            default:
               return;
            }
         }
         break;
      case 5:
         if (moveUp) {
            // Up and down only move while levelsUnlocked is above 1, and they wrap between the
            // first and last entry.
            if (levelsUnlocked > 1) {
               if (selection > 0) {
                  --selection;
                  return;
               }

               selection = lastIndex - firstIndex;
               return;
            }
         } else if (moveDown) {
            if (levelsUnlocked > 1) {
               if (selection < lastIndex - firstIndex) {
                  ++selection;
                  return;
               }

               selection = 0;
               return;
            }
         } else if (confirmPressed && this.screenShown) {
            score = 0;
            switch(selection + 31) {
            case 31:
               targetValue = 0;
               state = 21;
               this.enterState();
               return;
            case 32:
               targetValue = 0;
               state = 23;
               this.enterState();
               return;
            default:
               return;
            }
         } else if (backPressed) {
            this.screenShown = false;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 6:
      case 9:
      case 10:
         if (this.screenShown) {
            this.tickScroll();
         }

         if (backPressed) {
            this.screenShown = false;
            scrollLine = 0;
            textTop = 0;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 7:
         if (backPressed) {
            this.screenShown = false;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 8:
         if (!this.cursorActive) {
            for(byte i = 0; i <= lastIndex - firstIndex; ++i) {
               if (this.isPressed((byte)(17 + i)) && !this.isKey0()) {
                  selection = i;
                  this.cursorDelay = 10;
                  this.cursorActive = true;
               }
            }
         }

         if (this.cursorActive && this.cursorDelay == 0) {
            // selection+29 matches entries 29..30 of state 8. Entry 29 toggles soundOn without
            // leaving the screen.
            switch(selection + 29) {
            case 29:
               soundOn = !soundOn;
               this.cursorActive = false;
               return;
            case 30:
               state = 18;
               this.cursorActive = false;
               this.enterState();
               return;
            default:
               return;
            }
         }

         if (backPressed) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 11:
         if (confirmPressed) {
            this.persistScores(1);
            this.changeState(3);
            return;
         }

         if (backPressed) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 12:
         if (!this.cursorActive) {
            for(byte i = 0; i <= lastIndex - firstIndex; ++i) {
               if (this.isPressed((byte)(17 + i)) && !this.isKey0()) {
                  selection = i;
                  this.cursorDelay = 10;
                  this.cursorActive = true;
               }
            }
         }

         if (this.cursorActive && this.cursorDelay == 0) {
            switch(selection + 55) {
            case 55:
               state = 14;
               this.cursorActive = false;
               this.setTouchZones();
               this.enterState();
               break;
            case 56:
               soundOn = !soundOn;
               this.cursorActive = false;
               break;
            case 57:
               this.clearLevel();
               nextState = 4;
               state = 13;
               this.cursorActive = false;
               this.enterState();
            }

            this.clearInput();
         }
         break;
      case 14:
         // While a stage exists it receives the tick instead of the game update.
         if (stage != null) {
            stage.tick();
         } else {
            this.updateGame();
         }

         if (backPressed && !this.controlsHidden) {
            state = 12;
            this.enterState();
            return;
         }
         break;
      case 15:
         if (moveUp) {
            if (nameChar == ' ') {
               nameChar = 65;
            } else if (nameChar < 90) {
               ++nameChar;
            } else {
               nameChar = ' ';
            }

            nameBuffer.setCharAt(cursorIndex, nameChar);
            nameText = nameBuffer.toString();
            this.clearInput();
         }

         if (moveDown) {
            if (nameChar == ' ') {
               nameChar = 'Z';
            } else if (nameChar > 65) {
               --nameChar;
            } else {
               nameChar = ' ';
            }

            nameBuffer.setCharAt(cursorIndex, nameChar);
            nameText = nameBuffer.toString();
            this.clearInput();
         }

         if (moveLeft && cursorIndex > 0) {
            --cursorIndex;
            nameChar = nameBuffer.charAt(cursorIndex);
         }

         if (moveRight && cursorIndex < 3) {
            ++cursorIndex;
            nameChar = nameBuffer.charAt(cursorIndex);
         }

         if (confirmPressed) {
            nameText = nameBuffer.toString();
            this.insertHighScore();
            state = 7;
            this.enterState();
            return;
         }
         break;
      case 16:
         if (confirmPressed) {
            this.sound.release(6);
            if (gameMode == 8) {
               state = 27;
               this.enterState();
               return;
            }

            if (gameMode < 8) {
               if (gameMode == 2) {
                  pageIndex = 1;
                  shownPage = 1;
                  selection = 0;
                  state = 22;
                  this.enterState();
                  return;
               }

               if (gameMode == 5) {
                  pageIndex = 2;
                  shownPage = 2;
                  selection = 0;
                  state = 22;
                  this.enterState();
                  return;
               }

               if (gameMode < 8) {
                  ++gameMode;
               }

               if (gameMode >= 6) {
                  bonusLevel = 4;
               } else {
                  bonusLevel = 0;
               }

               nextState = 14;
               state = 13;
               this.enterState();
               return;
            }
         } else if (backPressed) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 18:
         if (confirmPressed) {
            labels = new String[]{"AAAA", "AAAA", "AAAA"};
            scores = new int[3];
            this.persistScores(1);
            state = 7;
            this.enterState();
            return;
         }

         if (backPressed) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 20:
         this.tickScroll();
         if (confirmPressed) {
            this.sound.release(7);
            gameOverImage = null;
            if (gameMode >= 6) {
               bonusLevel = 4;
            }

            nextState = 14;
            state = 13;
            this.enterState();
            this.gameOverTextId = 78;
            return;
         }

         if (backPressed) {
            this.sound.release(7);
            gameOverImage = null;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 21:
         this.tickScroll();
         if (confirmPressed) {
            storyImage = null;
            state = 22;
            this.enterState();
            return;
         }

         if (backPressed) {
            storyImage = null;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 22:
         if (!this.cursorActive) {
            // The last page may be only partly filled. With three entries per page and
            // levelsUnlocked=5, the last page is (5-1)/3=1 and its last row is (5-1)%3=1, so page 1
            // accepts rows 0..1 and the other pages accept rows 0..2.
            for(byte i = 0; i <= (pageIndex == (levelsUnlocked - 1) / (lastIndex - firstIndex + 1) ? (levelsUnlocked - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex); ++i) {
               if (this.isPressed((byte)(17 + i)) && !this.isKey0()) {
                  selection = i;
                  this.cursorDelay = 10;
                  this.cursorActive = true;
               }
            }
         }

         if (moveLeft) {
            if (shownPage > 0) {
               --shownPage;
            }

            // shownPage is the page on screen (0..2). pageIndex is only raised up to the last
            // filled page, (levelsUnlocked-1)/3, and never past 2. An entry runs only while both
            // are equal. rangeEnd-rangeStart+1 is 3, the same as the page size.
            if (shownPage < (levelsUnlocked - 1) / (rangeEnd - rangeStart + 1)) {
               pageIndex = shownPage;
            }

            selection = 0;
            this.cursorActive = false;
         } else if (moveRight) {
            if (pageIndex < (levelsUnlocked - 1) / (rangeEnd - rangeStart + 1) && pageIndex < 2) {
               ++pageIndex;
            }

            if (shownPage < 2) {
               ++shownPage;
            }

            selection = 0;
            this.cursorActive = false;
         }

         switch(shownPage) {
         case 0:
            firstIndex = 20;
            lastIndex = 22;
            break;
         case 1:
            firstIndex = 23;
            lastIndex = 25;
            break;
         case 2:
            firstIndex = 26;
            lastIndex = 28;
         }

         if (moveUp) {
            if (selection > 0) {
               --selection;
               return;
            }

            selection = pageIndex == (levelsUnlocked - 1) / (lastIndex - firstIndex + 1) ? (levelsUnlocked - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex;
            return;
         }

         if (moveDown) {
            if (selection < (pageIndex == (levelsUnlocked - 1) / (lastIndex - firstIndex + 1) ? (levelsUnlocked - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex)) {
               ++selection;
               return;
            }

            selection = 0;
            return;
         }

         if (this.cursorActive && this.cursorDelay == 0 && shownPage == pageIndex) {
            bonusLevel = 0;
            switch(pageIndex) {
            case 0:
               switch(flags[selection + 0]) {
               case 20:
                  gameMode = 0;
                  break;
               case 21:
                  gameMode = 1;
                  break;
               case 22:
                  gameMode = 2;
               }
               break;
            case 1:
               switch(flags[selection + 3]) {
               case 23:
                  gameMode = 3;
                  break;
               case 24:
                  gameMode = 4;
                  break;
               case 25:
                  gameMode = 5;
               }
               break;
            case 2:
               switch(flags[selection + 6]) {
               case 26:
                  gameMode = 6;
                  bonusLevel = 4;
                  break;
               case 27:
                  gameMode = 7;
                  bonusLevel = 4;
                  break;
               case 28:
                  gameMode = 8;
                  bonusLevel = 4;
               }
            }

            nextState = 14;
            state = 13;
            this.enterState();
            pageIndex = 0;
            selection = 0;
            shownPage = 0;
            return;
         }

         if (backPressed) {
            state = 4;
            this.enterState();
            pageIndex = 0;
            selection = 0;
            shownPage = 0;
            return;
         }
         break;
      case 23:
         if (moveUp) {
            if (selection > 0) {
               --selection;
               return;
            }

            // The last selectable row is (levelsUnlocked-1)/3. With levelsUnlocked=7 that allows
            // rows 0..2, and row r then opens state 24+r.
            selection = (levelsUnlocked - 1) / (lastIndex - firstIndex + 1);
            return;
         }

         if (moveDown) {
            if (selection < (levelsUnlocked - 1) / (lastIndex - firstIndex + 1)) {
               ++selection;
               return;
            }

            selection = 0;
            return;
         }

         if (confirmPressed && this.screenShown) {
            pageIndex = selection + 0;
            state = 24 + selection;
            this.enterState();
            return;
         }

         if (backPressed) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 24:
         this.tickScroll();
         if (confirmPressed) {
            if (targetValue == 0) {
               bonusLevel = 0;
               gameMode = 0;
               nextState = 14;
               state = 13;
               this.enterState();
               return;
            }

            if (targetValue == 0) {
               pageIndex = 0;
               state = 22;
               this.enterState();
               return;
            }
         } else if (backPressed) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 25:
         this.tickScroll();
         if (confirmPressed) {
            if (targetValue == 0) {
               bonusLevel = 0;
               gameMode = 3;
               nextState = 14;
               state = 13;
               this.enterState();
               return;
            }

            if (targetValue == 0) {
               pageIndex = 1;
               state = 22;
               this.enterState();
               return;
            }
         } else if (backPressed) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 26:
         this.tickScroll();
         if (confirmPressed) {
            if (targetValue == 0) {
               bonusLevel = 4;
               gameMode = 6;
               nextState = 14;
               state = 13;
               this.enterState();
               return;
            }

            if (targetValue == 0) {
               pageIndex = 2;
               state = 22;
               this.enterState();
               return;
            }
         } else if (backPressed) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 27:
         this.tickScroll();
         if (confirmPressed) {
            bannerImage = null;
            state = 15;
            this.enterState();
            return;
         }
         break;
      default:
         return;
      }

   }

   private void enterState() {
      leftTextId = -1;
      rightTextId = -1;
      textId = -1;
      textY = -1;
      firstIndex = -1;
      lastIndex = -1;
      listTop = -1;
      rowHeight = -1;
      this.screenShown = false;
      this.confirmPending = false;
      scrollLine = 0;
      textTop = 0;
      this.resetScreen();
      switch(state) {
      case 2:
         leftTextId = 12;
         rightTextId = 13;
         textId = 0;
         textY = 200;
         break;
      case 3:
         leftTextId = 6;
         rightTextId = -1;
         this.playTrack(0);
         break;
      case 4:
         leftTextId = -1;
         rightTextId = -1;
         firstIndex = 14;
         lastIndex = 19;
         rowHeight = 30;
         listTop = 200 - ((lastIndex - firstIndex) / 2 + 1) * rowHeight + rowHeight / 2;
         selection = 0;
         this.cursorDelay = 0;
         this.cursorActive = false;
         this.playTrack(0);
         break;
      case 5:
         leftTextId = 3;
         rightTextId = 10;
         firstIndex = 31;
         lastIndex = 32;
         rowHeight = 25;
         listTop = 200 - ((lastIndex - firstIndex) / 2 + 1) * rowHeight;
         selection = 0;
         scrollLine = 0;
         textTop = 0;
         break;
      case 6:
         leftTextId = -1;
         rightTextId = 10;
         textId = 15;
         textY = 20;
         selection = 0;
         break;
      case 7:
         leftTextId = -1;
         rightTextId = 10;
         textId = 16;
         textY = 20;
         selection = 0;
         break;
      case 8:
         leftTextId = -1;
         rightTextId = 10;
         firstIndex = 29;
         lastIndex = 30;
         rowHeight = 25;
         listTop = 200 - ((lastIndex - firstIndex) / 2 + 1) * rowHeight;
         selection = 0;
         this.cursorDelay = 0;
         this.cursorActive = false;
         break;
      case 9:
         leftTextId = -1;
         rightTextId = 10;
         textId = 18;
         textY = 20;
         selection = 0;
         break;
      case 11:
         leftTextId = 12;
         rightTextId = 13;
         textId = 1;
         textY = 200;
         break;
      case 12:
         leftTextId = -1;
         rightTextId = -1;
         firstIndex = 55;
         lastIndex = 57;
         rowHeight = 30;
         listTop = 200 - ((lastIndex - firstIndex) / 2 + 1) * rowHeight + rowHeight / 2;
         selection = 0;
         this.cursorDelay = 0;
         this.cursorActive = false;
         break;
      case 13:
         leftTextId = -1;
         rightTextId = -1;
         counter = 0;
         break;
      case 14:
         leftTextId = -1;
         rightTextId = 4;
         switch(gameMode) {
         case 0:
         case 1:
         case 2:
            this.sound.load(2, 3082, -1, 0);
            this.playTrack(2);
            break;
         case 3:
         case 4:
         case 5:
            this.sound.load(3, 7196, -1, 0);
            this.playTrack(3);
            break;
         case 6:
         case 7:
         case 8:
            if (bonusLevel == 1) {
               this.sound.load(5, 30744, -1, 0);
               this.playTrack(5);
            } else if (bonusLevel == 4) {
               this.sound.load(4, 11275, -1, 0);
               this.playTrack(4);
            }
         }
         break;
      case 15:
         leftTextId = 6;
         rightTextId = -1;
         break;
      case 16:
         leftTextId = 11;
         rightTextId = 4;
         // A faster finish gives a larger bonus. For example, currentTime 1000 and timeLeft 400
         // give 3600-600=3000. The bonus turns negative, and lowers score, once the difference
         // passes 3600.
         timeBonus = 3600 - (currentTime - timeLeft);
         score += timeBonus;
         this.sound.load(6, 19457, 1, 0);
         // The image is loaded before Resources.releaseCache().
         bannerImage = Resources.loadImage(19456);
         Resources.releaseCache();
         this.playTrack(6);
         break;
      case 18:
         leftTextId = 12;
         rightTextId = 13;
         textId = 2;
         textY = 200;
         break;
      case 20:
         textId = 54;
         textY = 200;
         leftTextId = 12;
         rightTextId = 13;
         gameOverImage = Resources.loadImage(18432);
         this.sound.load(7, 18433, 1, 0);
         Resources.releaseCache();
         this.playTrack(7);
         break;
      case 21:
         textId = 63;
         textY = 10;
         leftTextId = 6;
         rightTextId = 4;
         storyImage = Resources.loadImage(17408);
         Resources.releaseCache();
         break;
      case 22:
         leftTextId = -1;
         rightTextId = 10;
         rangeStart = 60;
         rangeEnd = 62;
         switch(pageIndex) {
         case 0:
            firstIndex = 20;
            lastIndex = 22;
            break;
         case 1:
            firstIndex = 23;
            lastIndex = 25;
            break;
         case 2:
            firstIndex = 26;
            lastIndex = 28;
         }

         rowHeight = 30;
         listTop = 200 - ((lastIndex - firstIndex) / 2 + 1) * rowHeight;
         selection = 0;
         this.cursorDelay = 0;
         this.cursorActive = false;
         break;
      case 23:
         leftTextId = 3;
         rightTextId = 10;
         firstIndex = 60;
         lastIndex = 62;
         rowHeight = 25;
         listTop = 200 - ((lastIndex - firstIndex) / 2 + 1) * rowHeight;
         selection = 0;
         scrollLine = 0;
         textTop = 0;
         break;
      case 24:
         textId = 64;
         textY = 10;
         leftTextId = 6;
         rightTextId = 4;
         Resources.releaseCache();
         break;
      case 25:
         textId = 65;
         textY = 10;
         leftTextId = 6;
         rightTextId = 4;
         Resources.releaseCache();
         break;
      case 26:
         textId = 66;
         textY = 10;
         leftTextId = 6;
         rightTextId = 4;
         Resources.releaseCache();
         break;
      case 27:
         textId = 67;
         textY = 10;
         leftTextId = 6;
         rightTextId = -1;
         bannerImage = Resources.loadImage(19456);
         Resources.releaseCache();
      }

      // Touch zones are set again after the switch so they match the new state.
      this.setTouchZones();
   }

   public final void clearInput() {
      super.clearInputs();
   }

   public final boolean isKey1() {
      return this.isHeld((byte)17);
   }

   public final boolean isKey2() {
      return this.isHeld((byte)18);
   }

   private boolean isKey4() {
      return this.isHeld((byte)20);
   }

   public final boolean isKey5() {
      return this.isHeld((byte)21);
   }

   public final boolean isKey6() {
      return this.isHeld((byte)22);
   }

   public final boolean isKey7() {
      return this.isHeld((byte)23);
   }

   public final boolean isKey8() {
      return this.isHeld((byte)24);
   }

   public final boolean isKey9() {
      return this.isHeld((byte)25);
   }

   public final boolean isKey0() {
      return this.isHeld((byte)16);
   }

   public final boolean isUp() {
      return this.isHeld((byte)1);
   }

   public final boolean isDown() {
      return this.isHeld((byte)6);
   }

   private boolean isLeft() {
      return this.isHeld((byte)2);
   }

   public final boolean isRight() {
      return this.isHeld((byte)5);
   }

   private boolean isConfirm() {
      return this.isHeld((byte)27) || this.isHeld((byte)8);
   }

   private boolean isBack() {
      return this.isHeld((byte)29);
   }

   public final boolean isFire() {
      return this.isHeld((byte)8);
   }

   // Draws a clipped, scrollable text block with arrows when more lines are above or below.
   private void drawScrollText(Graphics g, int textIndex, int top, int width, int height) {
      this.textRenderer.setText(this.font, this.texts.get(textIndex), width);
      if (scrollLine == 0) {
         textTop = top;
      }

      height = height / this.textRenderer.getLineHeight() * this.textRenderer.getLineHeight();
      this.processKeys();
      listHeight = height;
      g.setClip(0, top, 240, height);
      this.textRenderer.draw(g, 120 - this.textRenderer.width / 2, textTop, 17);
      g.setClip(0, 0, 240, 400);
      listLength = this.textRenderer.getLineCount();
      visibleRows = height / this.textRenderer.getLineHeight();
      if (listLength > visibleRows + scrollLine) {
         if (state == 14) {
            g.drawImage(this.arrowDownImage, 114, top + height + 1, 24);
         } else {
            g.drawImage(this.arrowDownImage, 120, top + height + 25, 24);
         }
      }

      if (scrollLine > 0) {
         if (state == 14) {
            g.drawImage(this.arrowUpImage, 132, top + height + 1, 24);
         } else {
            g.drawImage(this.arrowUpImage, 120, top - 25, 24);
         }
      }

   }

   private void drawTextAligned(Graphics g, String text, int width, int x, int y, int anchor, int fontId) {
      switch(fontId) {
      case 1:
         this.textRenderer.setText(this.fontAlt, text, width);
         break;
      case 2:
         this.textRenderer.setText(this.fontLarge, text, width);
         break;
      default:
         this.textRenderer.setText(this.font, text, width);
      }

      this.textRenderer.draw(g, anchor == 17 ? x - this.textRenderer.width / 2 : x, y, anchor);
   }

   private void drawText(Graphics g, String text, int x, int y, int anchor, int fontId) {
      switch(fontId) {
      case 1:
         this.fontAlt.drawString(g, text, x, y, anchor);
         break;
      case 2:
         this.fontLarge.drawString(g, text, x, y, anchor);
         break;
      default:
         this.font.drawString(g, text, x, y, anchor);
      }

   }

   private static void resetStats() {
      placedTileCount = 0;
      pathCount = 0;
      turretCount = 0;
      beamCount = 0;
      enemyDataCount = 0;
      pathLinkCount = 0;
      dialogCount = 0;
      enemyCount = 0;
      blockCount = 0;
      entityCount = 0;
      obstacleCount = 0;
   }

   public final void readPlayerData() {
      playerX = this.readBits(32);
      playerY = this.readBits(32);
      facing = this.readBits(2);
   }

   public final void initTileset(int entityId, int flagCount, int tilesetId, int tileWidth, int tileHeight, int tilesetEntityId) {
      this.flagMap = new boolean[flagCount + 1];
      this.flagMap[0] = true;
      this.tilesetId = tilesetId;
      GameScreen.tileWidth = tileWidth;
      GameScreen.tileHeight = tileHeight;
   }
	
	public final void setTileFlag(int tilesetEntityId, int tileIndex) {
		// flagMap is indexed by tile number. A tile's flag must be set before setTile uses that
		// number, because setTile copies the flag at placement time.
		flagMap[tileIndex] = readFlag();
	}
	
	public final void initMap(int columns, int rows) {
		mapCols= columns;
		mapRows= rows;
		mapPixelHeight = rows * tileHeight;
		camera = Camera.create(240, Math.min(mapPixelHeight, 368));
		this.camera.setMap(columns, rows, Resources.loadTileset(tilesetId), tileWidth, tileHeight);
		// blockMap is indexed [column][row], matching the argument order of setTile.
		blockMap = new boolean[columns][];
		for(int i= 0; i < columns; i++)
			blockMap[i] = new boolean[rows];
		// resetStats runs only after the camera map and blockMap exist, because setTile writes to
		// both.
		resetStats();
		camera.setSpriteCapacity(200);
		obstacles = new short[150][];
		for(int i= 0; i < obstacles.length; i++)
			obstacles[i] = new short[8];
	}
	
	public final void setTile(int column, int row, int tileIndex) {
		this.camera.setTile(column, row, tileIndex);
		blockMap[column][row] = this.flagMap[tileIndex];
	}
	
	// Loads the graphics for an entity type and allocates its table before its entities are placed.
	public final void prepareEntityType(int type, int count) {
		// Types that only allocate a table (12, 14, 16, 17, 21) leave entityTiles as the previous
		// type set it. Type 27 does the same, since it loads into barrierTiles. Unlisted types do
		// nothing. Each table must be sized for every entity placeEntity will add, since it fills
		// them by index.
		switch(type) {
			case 1:
				entityTiles = Resources.loadAnims(7170);
				return;
			case 2:
				entityTiles = Resources.loadAnims(2051);
				turrets = new short[count][];
				return;
			case 3:
				entityTiles = Resources.loadAnims(7171);
				return;
			case 4:
				entityTiles = Resources.loadAnims(7172);
				return;
			case 5:
				entityTiles = Resources.loadAnims(7173);
				return;
			case 6:
				entityTiles = Resources.loadAnims(7174);
				return;
			case 7:
				entityTiles = Resources.loadAnims(7175);
				return;
			case 8:
				entityTiles = Resources.loadAnims(3073);
				return;
			case 9:
				entityTiles = Resources.loadAnims(15361);
				return;
			case 10:
				entityTiles = Resources.loadAnims(3074);
				return;
			case 11:
				{
					entityTiles= Resources.loadAnims(32769);
					SpriteModel model;
					(model= Resources.loadModel(32768)).parts= entityTiles;
					buttonSprite= new Actor();
					buttonSprite.model= model;
				}
				return;
			case 12:
				enemies= new short[count][];
				return;
			case 13:
				entityTiles = Resources.loadAnims(15364);
				return;
			case 14:
				beams= new short[count][];
				return;
			case 15:
				{
					entityTiles= Resources.loadAnims(3075);
					SpriteModel model;
					(model= Resources.loadModel(3072)).parts= entityTiles;
					gateSprite= new Actor();
					gateSprite.model= model;
				}
				return;
			case 16:
				pathLinks= new short[count][];
				return;
			case 17:
				dialogs= new short[count][];
				return;
			case 18:
				entityTiles = Resources.loadAnims(7177);
				return;
			case 19:
				entityTiles = Resources.loadAnims(7178);
				return;
			case 20:
				entityTiles = Resources.loadAnims(7176);
				return;
			case 21:
				enemyData = new short[count][];
				return;
			case 22:
				entityTiles = Resources.loadAnims(3076);
				return;
			case 23:
				entityTiles = Resources.loadAnims(7180);
				return;
			case 24:
				{
					// Switch actors and their model are built only on the first call; later calls
					// reuse them and replace only the entityRecords table.
					if(entitySprites == null) {
						entityTiles = Resources.loadAnims(2054);
						SpriteModel model;
						(model = Resources.loadModel(2050)).parts = entityTiles;
						entitySprites = new Actor[count];
						for(int i = 0; i < count; i++) {
							entitySprites[i] = new Actor();
							entitySprites[i].model = model;
						}
					}
					entityRecords = new short[count][];
				}
				return;
			case 25:
				entityTiles = Resources.loadAnims(7181);
				return;
			case 26:
				entityTiles = Resources.loadAnims(15366);
				return;
			case 27:
				{
					barrierTiles = Resources.loadAnims(11267);
					SpriteModel model;
					(model = Resources.loadModel(11265)).parts = barrierTiles;
					barrierSprites = new Actor[count];
					for(int i = 0; i < count; i++) {
						barrierSprites[i] = new Actor();
						barrierSprites[i].model = model;
					}
				}
				break;
			case 28:
				entityTiles = Resources.loadAnims(11269);
				return;
			case 29:
				entityTiles = Resources.loadAnims(11268);
				return;
			case 30:
				entityTiles = Resources.loadAnims(15367);
				return;
			case 31:
				{
					// The pickup animations load only once, but the blocks table is replaced on
					// every call.
					if(blockTiles == null)
						blockTiles = Resources.loadAnims(15368);
					blocks = new short[count][];
				}
				return;
			case 32:
				{
					entityTiles= Resources.loadAnims(7169);
					SpriteModel model;
					(model= Resources.loadModel(7168)).parts= entityTiles;
					markerSprite= new Actor();
					markerSprite.model= model;
				}
				return;
			case 33:
				entityTiles = Resources.loadAnims(15363);
				return;
			case 34:
				entityTiles = Resources.loadAnims(15365);
				return;
			case 35:
				entityTiles = Resources.loadAnims(7179);
				return;
			default:
		}
	}
	
	// Places one entity of the given type, reading its extra parameters from the level data.
	public final void placeEntity(int type, int x, int y) {
		switch(type) {
			case 1:
				{
					AnimSet animSet= entityTiles[readBits(1)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 2:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					turrets[turretCount]= new short[14];
					turrets[turretCount][1]= (short)(x + 0);
					turrets[turretCount][2]= (short)(y + 0);
					turrets[turretCount][3]= 1;
					turrets[turretCount][4]= (short)readBits(16);
					turrets[turretCount][8]= (short)readBits(16);
					turrets[turretCount][6]= (short)readBits(16);
					turrets[turretCount][7]= (short)readBits(16);
					turrets[turretCount][13]= (short)readBits(16);
					if(turrets[turretCount][6] >= turrets[turretCount][7])
						turrets[turretCount][5]= (short)((Math.abs(turrets[turretCount][6] + turrets[turretCount][7])) % 360 / 2);
					else
						turrets[turretCount][5]= (short)(Math.abs(turrets[turretCount][6] + turrets[turretCount][7]) / 2);
					turrets[turretCount][9]= 0;
					turrets[turretCount][10]= 0;
					turrets[turretCount][12]= 0;
				}
				turretCount += 1;
				return;
			case 3:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
				}
				return;
			case 4:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
				}
				return;
			case 5:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
				}
				return;
			case 6:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
				}
				return;
			case 7:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
				}
				return;
			case 8:
				{
					AnimSet animSet= entityTiles[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 9:
				{
					AnimSet animSet= entityTiles[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 10:
				{
					AnimSet animSet= entityTiles[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
				}
				return;
			case 11:
				heroForm= readBits(1);
				buttonSprite.setState(heroForm);
				buttonX= (short)x;
				buttonY= (short)y;
				transformPhase= 2;
				return;
			case 12:
				readBits(1);
				enemies[enemyCount]= new short[5];
				enemies[enemyCount][1]= (short)x;
				enemies[enemyCount][2]= (short)y;
				enemies[enemyCount][0]= (short)readBits(3);
				enemies[enemyCount][4]= (short)readBits(16);
				switch(enemies[enemyCount][0]) {
					case 0:
						enemies[enemyCount][3]= 0;
						break;
					case 1:
						enemies[enemyCount][3]= 0;
						break;
					case 2:
						enemies[enemyCount][3]= 2;
						break;
					case 3:
						enemies[enemyCount][3]= 2;
						break;
					case 4:
						enemies[enemyCount][3]= 3;
						break;
					case 5:
						enemies[enemyCount][3]= 3;
						break;
					case 6:
						// A later marker of kind 6 or 7 overwrites animIndex, so only the
						// last one placed is kept. Kinds outside 0..7 leave [3] at 0.
						animIndex= enemyCount;
						enemies[enemyCount][3]= 6;
						break;
					case 7:
						animIndex= enemyCount;
						enemies[enemyCount][3]= 6;
						break;
				}
				enemyCount += 1;
				return;
			case 13:
				{
					AnimSet animSet= entityTiles[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 14:
				beams[beamCount]= new short[14];
				beams[beamCount][1]= (short)x;
				beams[beamCount][2]= (short)y;
				beams[beamCount][0]= (short)readBits(3);
				beams[beamCount][3]= (short)readBits(16);
				beams[beamCount][4]= (short)readBits(16);
				beams[beamCount][8]= (short)readBits(16);
				beams[beamCount][9]= (short)readBits(16);
				beams[beamCount][11]= (short)readBits(16);
				beams[beamCount][5]= 0;
				beams[beamCount][6]= 0;
				beams[beamCount][7]= 0;
				beamCount += 1;
				return;
			case 15:
				readBits(0);
				gateSprite.setState(0);
				gateSprite.x= (short)x;
				gateSprite.y= (short)y;
				obstacles[obstacleCount][0]= (short)x;
				obstacles[obstacleCount][1]= (short)y;
				obstacles[obstacleCount][2]= (short)gateSprite.getWidth(0);
				obstacles[obstacleCount][3]= (short)gateSprite.getHeight(0);
				obstacles[obstacleCount][4]= 1;
				obstacles[obstacleCount][5]= (short)readBits(16);
				obstacleCount += 1;
				return;
			case 16:
				pathLinks[pathLinkCount]= new short[5];
				pathLinks[pathLinkCount][4]= (short)readBits(2);
				pathLinks[pathLinkCount][0]= (short)readBits(16);
				pathLinks[pathLinkCount][1]= (short)readBits(16);
				pathLinks[pathLinkCount][2]= (short)x;
				pathLinks[pathLinkCount][3]= (short)y;
				// pathCount ends as one more than the highest group id seen in [1]. Groups
				// 0 and 3 give 4, even though 1 and 2 are unused.
				if(pathCount <= pathLinks[pathLinkCount][1])
					pathCount= pathLinks[pathLinkCount][1] + 1;
				pathLinkCount += 1;
				return;
			case 17:
				dialogs[dialogCount]= new short[8];
				dialogs[dialogCount][0]= (short)readBits(4);
				dialogs[dialogCount][1]= (short)(x - readBits(16));
				dialogs[dialogCount][2]= (short)(y - readBits(16));
				dialogs[dialogCount][3]= (short)readBits(16);
				dialogs[dialogCount][4]= (short)readBits(16);
				dialogs[dialogCount][6]= (short)readBits(16);
				if(dialogs[dialogCount][0] == 11)
					dialogs[dialogCount][5]= 2;
				else
					dialogs[dialogCount][5]= 0;
				dialogCount += 1;
				return;
			case 18:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 19:
				{
					AnimSet animSet= entityTiles[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 20:
				{
					AnimSet animSet= entityTiles[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 21:
				enemyData[enemyDataCount]= new short[20];
				enemyData[enemyDataCount][0]= (short)x;
				enemyData[enemyDataCount][1]= (short)y;
				enemyData[enemyDataCount][2]= (short)readBits(5);
				enemyData[enemyDataCount][4]= (short)readBits(16);
				enemyData[enemyDataCount][7]= (short)readBits(16);
				enemyData[enemyDataCount][8]= (short)readBits(16);
				enemyData[enemyDataCount][9]= (short)readBits(16);
				enemyData[enemyDataCount][11]= (short)readBits(16);
				enemyData[enemyDataCount][18]= (short)readBits(16);
				enemyData[enemyDataCount][19]= (short)readBits(16);
				enemyData[enemyDataCount][10]= 0;
				enemyData[enemyDataCount][17]= 0;
				switch(enemyData[enemyDataCount][2]) {
					case 0:
					case 1:
					case 2:
					case 3:
						enemyData[enemyDataCount][16]= 0;
						break;
					case 4:
					case 5:
					case 6:
					case 7:
						enemyData[enemyDataCount][16]= 1;
						break;
					case 8:
					case 9:
					case 10:
					case 11:
						enemyData[enemyDataCount][16]= 2;
						break;
					case 12:
					case 13:
					case 14:
					case 15:
						enemyData[enemyDataCount][16]= 3;
						break;
					case 16:
					case 17:
					case 18:
					case 19:
						enemyData[enemyDataCount][16]= 4;
						break;
				}
				// The facing direction decides the centre of the view arc, which spans [4] degrees.
				switch(enemyData[enemyDataCount][2]) {
					case 0:
					case 4:
					case 8:
					case 12:
					case 16:
						enemyData[enemyDataCount][3]= 0;
						enemyData[enemyDataCount][5]= (short)(90 - enemyData[enemyDataCount][4] / 2);
						enemyData[enemyDataCount][6]= (short)(90 + enemyData[enemyDataCount][4] / 2);
						break;
					case 1:
					case 5:
					case 9:
					case 13:
					case 17:
						enemyData[enemyDataCount][3]= 1;
						enemyData[enemyDataCount][5]= (short)(270 - enemyData[enemyDataCount][4] / 2);
						enemyData[enemyDataCount][6]= (short)(270 + enemyData[enemyDataCount][4] / 2);
						break;
					case 2:
					case 6:
					case 10:
					case 14:
					case 18:
						enemyData[enemyDataCount][3]= 2;
						enemyData[enemyDataCount][5]= (short)(180 - enemyData[enemyDataCount][4] / 2);
						enemyData[enemyDataCount][6]= (short)(180 + enemyData[enemyDataCount][4] / 2);
						break;
					case 3:
					case 7:
					case 11:
					case 15:
					case 19:
						enemyData[enemyDataCount][3]= 3;
						enemyData[enemyDataCount][5]= (short)(360 - enemyData[enemyDataCount][4] / 2);
						enemyData[enemyDataCount][6]= (short)(0 + enemyData[enemyDataCount][4] / 2);
						break;
				}
				enemyData[enemyDataCount][13]= 0;
				enemyData[enemyDataCount][14]= 0;
				enemyData[enemyDataCount][15]= 0;
				enemyData[enemyDataCount][12]= 0;
				enemyDataCount++;
				return;
			case 22:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 23:
				{
					AnimSet animSet= entityTiles[readBits(1)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 24:
				readBits(0);
				entitySprites[entityCount].setState(0);
				entitySprites[entityCount].x= (short)x;
				entitySprites[entityCount].y= (short)y;
				entityRecords[entityCount]= new short[5];
				entityRecords[entityCount][0]= (short)readBits(3);
				entityRecords[entityCount][1]= (short)readBits(16);
				entityRecords[entityCount][2]= (short)x;
				entityRecords[entityCount][3]= (short)y;
				entityRecords[entityCount][4]= 0;
				entityCount += 1;
				return;
			case 25:
				{
					AnimSet animSet= entityTiles[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 26:
				{
					AnimSet animSet= entityTiles[readBits(2)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 27:
				barrierSprites[obstacleCount].setState((short)readBits(4));
				barrierSprites[obstacleCount].x= (short)x;
				barrierSprites[obstacleCount].y= (short)y;
				obstacles[obstacleCount][0]= (short)x;
				obstacles[obstacleCount][1]= (short)y;
				obstacles[obstacleCount][2]= (short)barrierSprites[obstacleCount].getWidth(0);
				obstacles[obstacleCount][3]= (short)barrierSprites[obstacleCount].getHeight(0);
				obstacles[obstacleCount][4]= 3;
				obstacles[obstacleCount][5]= (short)readBits(16);
				obstacleCount += 1;
				break;
			case 28:
				{
					AnimSet animSet= entityTiles[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 5;
					obstacleCount += 1;
				}
				return;
			case 29:
				{
					AnimSet animSet= entityTiles[readBits(0)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.fullWidth;
					obstacles[obstacleCount][3]= animSet.fullHeight;
					obstacles[obstacleCount][4]= 4;
					obstacles[obstacleCount][5]= (short)readBits(16);
					obstacleCount += 1;
				}
				return;
			case 30:
				{
					AnimSet animSet= entityTiles[readBits(1)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 31:
				{
					// [0] is the pickup kind and indexes blockTiles, so it must be below
					// blockTiles.length. Width and height are copied once from that animation.
					blocks[blockCount]= new short[5];
					blocks[blockCount][0]= (short)readBits(3);
					AnimSet animSet= blockTiles[blocks[blockCount][0]];
					blocks[blockCount][1]= (short)x;
					blocks[blockCount][2]= (short)y;
					blocks[blockCount][3]= animSet.width;
					blocks[blockCount][4]= animSet.height;
					blockCount += 1;
				}
				return;
			case 32:
				markerSprite.setState(readBits(4));
				markerX= (short)x;
				markerY= (short)y;
				return;
			case 33:
				{
					AnimSet animSet= entityTiles[readBits(3)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 0;
					obstacleCount += 1;
				}
				return;
			case 34:
				{
					AnimSet animSet= entityTiles[readBits(4)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
				}
				return;
			case 35:
				{
					AnimSet animSet= entityTiles[readBits(1)];
					this.camera.addSprite(animSet, x, y, 0);
					++placedTileCount;
					obstacles[obstacleCount][0]= (short)(x + animSet.offsetX);
					obstacles[obstacleCount][1]= (short)(y + animSet.offsetY);
					obstacles[obstacleCount][2]= animSet.width;
					obstacles[obstacleCount][3]= animSet.height;
					obstacles[obstacleCount][4]= 2;
					obstacles[obstacleCount][5]= (short)readBits(16);
					obstacleCount += 1;
				}
				return;
		}
	}
	
	// Centres the view on the focus point, clamped to the map bounds.
	private void updateCameraScroll() {
		int scrollX= focusX - 120;
		int scrollY= focusY - 200;
		scrollX= Math.max(0, Math.min(scrollX, tileWidth * mapCols - 240));
		scrollY= Math.max(0, Math.min(scrollY, tileHeight * mapRows - 400 + 32));
		this.camera.scrollTo(scrollX, scrollY);
	}
	
	// Returns value * cos(angle) using the fixed-point table scaled by 10000.
	private static int scaledCos(int value, int angle) {
		if(angle >= 360)
			angle %= 360;
		if(angle < 0)
			angle= 360 + angle % 360;
		if(angle <= 90)
			return (value * SIN_TABLE[90 - angle]) / 10000;
		else if(angle > 90 && angle <= 180)
			return (value * -SIN_TABLE[angle - 90]) / 10000;
		else if(angle > 180 && angle <= 270)
			return (value * -SIN_TABLE[270 - angle]) / 10000;
		else if(angle > 270 && angle <= 360)
			return (value * SIN_TABLE[angle - 270]) / 10000;
		else return 0;
	}

    private static int scaledSin(int angleStep, int angle) {
        if (angle >= 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 + (angle % 360);
        }
        if ((angle <= 90)) {
            return -(angleStep * SIN_TABLE[angle]) / 10000;
        } else if (angle > 90 && angle <= 180) {
            return -(angleStep * SIN_TABLE[180 - angle]) / 10000;
        } else if (angle > 180 && angle <= 270) {
            return (angleStep * SIN_TABLE[angle - 180]) / 10000;
        } else if (angle > 270 && angle <= 360) {
            return (angleStep * SIN_TABLE[360 - angle]) / 10000;
        }
        return 0;
    }

    /* Integer square root, bit by bit */
    private static int isqrt(int x) {
        long temp, g = 0;
        for (int b = 0x20000; b != 0; b >>= 1) {
            if (((temp = g | b) * temp) <= x) {
                g = temp;
            }
        }
        return (int) g;
    }

    private static int angleBetween(int x1, int y1, int x2, int y2, int error) {
        int n = 0;

        long r = isqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        int found = 0;
        int y = y2 - y1;
        if (y < 0) {
            y *= -1;
        }
        int dx = x2 - x1;
        int i = 0;
        for (i = 0; i < 91; i++) {
            if (Math.abs(y) >= r * SIN_TABLE[i] / 10000 - error && Math.abs(y) <= r * SIN_TABLE[i] / 10000 + error) {
                found = i;
                break;
            }
        }
        int angle = found;
        if (x2 > x1) {
            angle = 180 - found;
            if (y2 < y1) {
                angle = 180 + found;
            }

        } else if (y2 < y1) {
            angle = 360 - found;
        }

        if (Math.abs(dx) < 21) {
            if (angle > 90 - 7 && angle < 90 + 7) {
                angle = 90 + (dx / 3);
            } else if (angle > 270 - 6 && angle < 270 + 7) {
                angle = 270 + (dx / 4);
            }
        }
        return angle;
    }

    public final void paintOverlay(Graphics g) {
        faceSprite.paint(g);
        drawScrollText(g, 59, 3, 240, 55);

    }

    /**
     * Rebuilds the touch zones for the current state. Unlisted states yield an empty array.
     */
    private void setTouchZones() {
        clearTouchZones();
        this.touchZones = null;
        switch (state) {
            case 2:
            case 11:
            case 16:
            case 18:
            case 20:
            case 21:
                addTouchZone((byte) 27, 1, 360, 50, 40);
                addTouchZone((byte) 29, 200, 360, 50, 40);
                break;
            case 3:
            case 27:
                addTouchZone((byte) 8, 1, 360, 50, 40);
                break;
            case 4:
                // One row per index from firstIndex to lastIndex, none if last is below first.
                // With listTop 100 and rowHeight 30, the rows sit at y 90, 120 and so on.
                for (int i = 0; i <= lastIndex - firstIndex; i++) {
                    addTouchZone((byte) (17 + i), 0, listTop - (rowHeight - rowHeight / 3) + i * rowHeight + 10, 240, rowHeight);
                }
                break;
            case 6:
            case 9:
            case 10:
                addTouchZone((byte) 29, 200, 360, 50, 40);
                addTouchZone((byte) 1, 0, 55, 240, 200);
                addTouchZone((byte) 6, 0, 200, 240, 150);
                break;
            case 7:
                addTouchZone((byte) 29, 200, 360, 50, 40);
                break;
            case 8:
                for (int i = 0; i <= lastIndex - firstIndex; i++) {
                    addTouchZone((byte) (17 + i), 0, listTop - (rowHeight - rowHeight / 3) + i * rowHeight + 10, 240, rowHeight);
                }

                addTouchZone((byte) 29, 200, 360, 50, 40);
                break;
            case 12:
                for (int i = 0; i <= lastIndex - firstIndex; i++) {
                    addTouchZone((byte) (17 + i), 0, listTop - (rowHeight - rowHeight / 3) + i * rowHeight + 10, 240, rowHeight);
                }
                break;
            case 14:
                clearTouchZones();
                addTouchZone((byte) 8, 80, 375, 80, 25);
                if (!controlsHidden) {
                    addTouchZone((byte) 29, 200, 360, 50, 40);
                }
                break;
            case 15:
                addTouchZone((byte) 1, 95, 95, 50, 50);
                addTouchZone((byte) 6, 95, 275, 50, 50);
                addTouchZone((byte) 2, 5, 185, 50, 50);
                addTouchZone((byte) 5, 180, 185, 50, 50);
                addTouchZone((byte) 8, 1, 360, 50, 40);
                break;
            case 22:
                addTouchZone((byte) 2, 0, 45, 80, 45);
                addTouchZone((byte) 5, 160, 45, 140, 45);
                for (int i = 0; i <= lastIndex - firstIndex; i++) {
                    addTouchZone((byte) (17 + i), 0, listTop - (rowHeight - rowHeight / 3) + i * rowHeight + 42, 240, rowHeight);
                }
                addTouchZone((byte) 27, 1, 380, 50, 20);
                addTouchZone((byte) 29, 200, 380, 50, 20);
                break;
            default:
                break;
        }
        this.touchZones = new Particle[SpriteManager.count((byte) 0)];
        SpriteManager.copyTo(this.touchZones, (byte) 0);
    }

    /* Очищает массив спрайтов*/
    private static void clearTouchZones() {
        SpriteManager.clear((byte) 0);
    }

    /* Добавляет спрайт в массив спрайтов*/
    private static void addTouchZone(byte buttonId, int x, int y, int width, int height) {
        SpriteManager.add(Particle.create(buttonId, x, y, width, height));

    }
}

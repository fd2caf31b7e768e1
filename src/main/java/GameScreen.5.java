import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main play screen. The drawing and checking methods below read and write level state that is
 * held mostly in static fields.
 */
public final class GameScreen extends BaseCanvas implements Updatable {

    // columns of a coinMap record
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
     * Half of the 240 used as the view width in the camera clamps of drawTriggers.
     */
    private static final int VIEWPORT_HALF_W = 120;
    /**
     * Divisor for animTimer in the pointer offsets, so the offset flips every 10 ticks.
     */
    private static final int FRAME_RATE = 10;

    public static boolean initialized;
    public static int state = 0;
    public static int levelIndex;
    public static int levelCount;
    public static int gameMode;
    public static Image backgroundImage;
    public static Image hudImage;
    public static Image panelImage;
    public static Image iconImage;
    public static int frameCounter;
    public static int energy;
    public static int animTimer;
    public int selectedIndex;
    public static int result;
    public static int itemCount;
    public static short[][] entityRecords;
    public static int animIndex;
    /**
     * Column 0 is the kind (6 and 7 are animated here), columns 1 and 2 are x and y, and a nonzero
     * column 3 starts the arrival animation. Column 4 is the link id matched against gadgetRecords
     * column 6. enemyArr holds the Actor for each row at the same index.
     */
    public static short[][] enemies;
    /**
     * Horizontal camera pan step; drawTriggers sets it to -stepX, 0 or +stepX.
     */
    public static int coinCount;
    /**
     * Vertical camera pan step; drawTriggers sets it to -tileHeight, 0 or +tileHeight.
     */
    public static int panY;
    public static int objectCount;
    /**
     * COORD_ALT holds the kind: 1 to 3 enter the level and 4 is a door. Column 5 links to
     * gadgetRecords column 6, and column 7 is 1 once a door is opened.
     */
    public static short[][] coinMap;
    public Actor chainSprite;
    /**
     * Rows are laid out as follows. Column 0 plus 38 selects the dialog, and columns 1 to 4 are
     * the trigger area x, y, w and h in world coordinates. Column 5 is the state (0 armed, 1 open,
     * 2 done), column 6 the link id, and column 7 the pan phase.
     */
    public static short[][] gadgetRecords;
    public Actor faceSprite;
    public int counter;
    public boolean blinkOn;
    public static short markerX;
    public static short markerY;
    public static boolean entered;
    public static int buttonX;
    public static int buttonY;
    public static int heroForm;
    public static int transformTimer;
    public static int transformPhase;
    public boolean buttonHovered;
    public Actor heroSprite;
    public Actor markerSprite;
    public Actor buttonSprite;
    public Actor[] enemyArr;
    public Actor[] batchSprites;
    public SpriteFrame[] heroFrames;
    public SpriteFrame[] altHeroFrames;
    public Image hintImage;
    public Image popupImageWide;
    public static int playerX;
    public static int playerY;
    /**
     * playerCenterX and playerCenterY are in world coordinates.
     */
    public static int playerCenterX;
    public static int playerCenterY;
    public static int facing;
    /**
     * Kept in screen coordinates; adding the camera gives world positions.
     */
    public static Hitbox playerBox;
    public static int mineAX;
    public static int mineAY;
    public static int mineBX;
    public static int mineBY;
    public static int mineCX;
    public static int mineCY;
    public static boolean paused;
    public static boolean transforming;
    public static boolean blocked;
    public static int freezeTimer;
    public static int dragX;
    public static int dragY;
    public static int stepX;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public Camera camera;
    public boolean showPrompt;

    /**
     * Draws the map objects near the camera and checks whether one of the three probe points
     * touches an object; touching an object may start the level or open an exit door.
     */
    private void drawAndCheckObjects(Graphics g) {
        // Only the first objectCount rows of coinMap are visited, and batchSprites needs an entry
        // at every index whose row has kind 3. Any one of the three mine points inside an object's
        // rectangle counts as touching it. The point and the rectangle are both shifted by the
        // camera, so the test is made in screen coordinates.
        for (int i = 0; i < objectCount; i++) {
            // Objects of kind 0 are handled only within distance 400 of the point 120 right and
            // 200 down from the camera. Every other kind is handled wherever it is.
            if (coinMap[i][COORD_ALT] != 0 || (distance(coinMap[i][COORD_X], coinMap[i][COORD_Y], camera.x + 120, camera.y + 200) <= 400)) {
                if ((coinMap[i][COORD_ALT] == 1)) 
                {
                    // One chainSprite is moved and painted for each kind-1 object in turn, so all
                    // of them share its animation state.
                    chainSprite.setX(coinMap[i][COORD_X] - camera.x);
                    chainSprite.setY(coinMap[i][COORD_Y] - camera.y);
                    chainSprite.paint(g);
                    chainSprite.setDepth(energy);
                }

                if ((coinMap[i][COORD_ALT] == 3)) 
                {
                    batchSprites[i].setX(coinMap[i][COORD_X] - camera.x);
                    batchSprites[i].setY(coinMap[i][COORD_Y] - camera.y);
                    batchSprites[i].paint(g);
                    batchSprites[i].setDepth(energy);
                }
                // test whether the player touches the object
                if (inRect(mineAX - camera.x, mineAY - camera.y, coinMap[i][COORD_X] - camera.x, coinMap[i][COORD_Y] - camera.y, coinMap[i][COORD_W], coinMap[i][COORD_H]) 
                        || 
                    inRect(mineBX - camera.x, mineBY - camera.y, coinMap[i][COORD_X] - camera.x, coinMap[i][COORD_Y] - camera.y, coinMap[i][COORD_W], coinMap[i][COORD_H]) 
                        || 
                    inRect(mineCX - camera.x, mineCY - camera.y, coinMap[i][COORD_X] - camera.x, coinMap[i][COORD_Y] - camera.y, coinMap[i][COORD_W], coinMap[i][COORD_H])) {                                         
                    // at a door, leave only if it has been opened
                    if ((coinMap[i][COORD_ALT] == 4)) {
                        // drawTriggers sets column 7 of a door row to 1 when the linked dialog
                        // closes. Until then, touching the door does nothing and does not set
                        // blocked either.
                        if (coinMap[i][7] == 1) {
                            result = 16;
                            return;
                        }
                    } else {
                        // This reduces to: set blocked unless entered is true and the object has
                        // kind 3. After entering, kind-3 objects stop blocking. blocked is never
                        // cleared in this method.
                        if (entered == false || (entered == true && coinMap[i][COORD_ALT] != 3)) {
                            blocked = true;
                        }
                    }
                    // Kinds 1 to 3 act the same before entering. The prompt shows while the object
                    // is touched, and an N or E press clears input, sets entered and returns at
                    // once, skipping the remaining objects this frame.
                    switch (coinMap[i][COORD_ALT]) {
                        case 1:
                            if (!entered) {
                                showPrompt = true;
                                // if tap or touch
                                if (!isKeyN() && !isKeyE()) {
                                    break;
                                }
                                showPrompt = false;
                                clearInput();
                                entered = true;
                                itemCount = 103;
                                result = 16;
                                return;
                            }
                            // reset the dialog linked to this object
                            if (coinMap[i][5] > 0) {
                                for (int ii = 0; ii < gadgetRecords.length; ii++) {
                                    if (gadgetRecords[ii][6] == coinMap[i][5]) {
                                        coinMap[i][5] = 0;
                                        gadgetRecords[ii][5] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (!entered) {
                                showPrompt = true;
                                // if tap or touch
                                if (!isKeyN() && !isKeyE()) {
                                    break;
                                }
                                showPrompt = false;
                                clearInput();
                                entered = true;
                                itemCount = 103;
                                result = 16;
                                return;
                            }
                            break;
                        case 3:
                            if (!entered) {
                                showPrompt = true;
                                // if tap or touch
                                if (!isKeyN() && !isKeyE()) {
                                    break;
                                }
                                showPrompt = false;
                                clearInput();
                                entered = true;
                                itemCount = 103;
                                result = 16;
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
        // blink counter for the "Tap Ok" prompt
        if (counter < 10) {
            counter++;
        } else {
            counter = 0;
        }
        blinkOn = counter > 5;

        for (int i = 0; i < gadgetRecords.length; i++) {
            // State 2 dialogs are done and skipped. drawAndCheckObjects can put one back to 0.
            if (gadgetRecords[i][5] == 2) {
                continue;
            }

            if (gadgetRecords[i][5] == 0) {
                // The trigger area is stored in world coordinates and shifted by the camera,
                // because playerBox is in screen coordinates.
                Hitbox targetBox = new Hitbox();
                targetBox.setBounds(gadgetRecords[i][1] - camera.x, gadgetRecords[i][2] - camera.y, gadgetRecords[i][3], gadgetRecords[i][4]);
                if (targetBox.intersects(playerBox)) {
                    dragX = 0;
                    dragY = 0;
                    // Opening a dialog sets state 1, pauses, and zeroes the drag. Input is then
                    // cleared so that input from before the dialog opened is not read as a tap on
                    // it.
                    gadgetRecords[i][5] = 1;
                    paused = true;
                    clearInput();
                }
            } else if (gadgetRecords[i][5] == 1) {
                // show dialog
                faceSprite.paint(g);
                drawScrollBar(g, 38 + gadgetRecords[i][0], 5, 220, 55);
                tickScroll();

                // Column 6 above 0 links the dialog to an entity, door or enemy by id. A value of
                // 0 or below makes a plain dialog.
                if (gadgetRecords[i][6] > 0) { // if an object is linked to the dialog
                    // Column 0 plus 38 picks the behaviour. 46, 47 and 48 pan to the entityRecords
                    // row whose ECOL_ID equals column 6. 49 pans to a door or an enemy carrying
                    // that link id. Any other value only shows the dialog text.
                    switch (38 + gadgetRecords[i][0]) {
                        case 46:
                        case 47:
                            // Column 7 is the pan phase. 0 moves the camera to the linked target
                            // and waits for a tap, 1 moves it back to the hero and closes the
                            // dialog, and 2 marks it done. blocked stays true in both active
                            // phases.
                            if (gadgetRecords[i][7] == 0) {
                                blocked = true;
                                // If no row carries the id, nothing moves and the phase stays 0.
                                for (int ii = 0; ii < entityRecords.length; ii++) {
                                    if (gadgetRecords[i][6] == entityRecords[ii][ECOL_ID]) {
                                        // pan direction from the hero towards the entity
                                        if (playerX > entityRecords[ii][ECOL_X]) {
                                            // When a coordinate equals the target's, its step
                                            // keeps the value from the previous frame. The window
                                            // check below is what sets it to 0.
                                            coinCount = -stepX;
                                        }
                                        if (playerX < entityRecords[ii][ECOL_X]) {
                                            coinCount = +stepX;
                                        }
                                        if (playerY > entityRecords[ii][ECOL_Y]) {
                                            panY = -tileHeight;
                                        }
                                        if (playerY < entityRecords[ii][ECOL_Y]) {
                                            panY = tileHeight;
                                        }
                                        // stop panning once the camera is within a tile of its target
                                        int preX = Math.max(0, entityRecords[ii][ECOL_X] - 240 / 2);
                                        preX = Math.min(stepX * mapCols - 240, preX);
                                        // The window spans one step on each side and is 2 * stepX
                                        // + 1 wide, so a camera that moves at most stepX per frame
                                        // cannot jump over it.
                                        if (camera.x >= preX - stepX && camera.x <= preX + stepX) {
                                            coinCount = 0;
                                        }
                                        int preY = Math.max(0, entityRecords[ii][ECOL_Y] - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= (preY - tileHeight) && camera.y <= (preY + tileHeight)) {
                                            panY = 0;
                                        }
                                        freezeTimer = 1;
                                        // Both steps at 0 means the camera has arrived. From then
                                        // on, every frame draws the pointer and waits for the tap.
                                        if (coinCount == 0 && panY == 0) {
                                            // point to the entity
                                            g.drawImage(hintImage, entityRecords[ii][ECOL_X] - camera.x, entityRecords[ii][ECOL_Y] - camera.y - ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), g.LEFT | g.TOP);
                                            drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                                            if (isKeyN() || isKeyE()) {
                                                gadgetRecords[i][7] = 1;
                                                // Clearing input keeps the same press from being
                                                // read again in phase 1.
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                                // Leaving the case here means a tap that sets phase 1 is acted on
                                // only from the next frame.
                                break;
                            }
                            if (gadgetRecords[i][7] == 1) {
                                blocked = true;
                                for (int ii = 0; ii < entityRecords.length; ii++) {
                                    if (gadgetRecords[i][6] == entityRecords[ii][ECOL_ID]) {
                                        // pan back towards the hero
                                        if (playerX > entityRecords[ii][ECOL_X]) {
                                            coinCount = +stepX;
                                        }
                                        if (playerX < entityRecords[ii][ECOL_X]) {
                                            coinCount = -stepX;
                                        }
                                        if (playerY > entityRecords[ii][ECOL_Y]) {
                                            panY = tileHeight;
                                        }
                                        if (playerY < entityRecords[ii][ECOL_Y]) {
                                            panY = -tileHeight;
                                        }
                                        // The return target uses the hero position with the same
                                        // clamps as the outward target.
                                        int preX = Math.max(0, playerX - 240 / 2);
                                        preX = Math.min(stepX * mapCols - 240, preX);
                                        if (camera.x >= preX - stepX && camera.x <= preX + stepX) {
                                            coinCount = 0;
                                        }
                                        int preY = Math.max(0, playerY - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= (preY - tileHeight) && camera.y <= (preY + tileHeight)) {
                                            panY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (coinCount == 0 && panY == 0) {
                                            new StringBuffer("mapPannedTo ").append(freezeTimer).toString();
                                            // close the dialog once the camera is back
                                            if (paused) {
                                                freezeTimer = 0;
                                                gadgetRecords[i][7] = 2;
                                                gadgetRecords[i][5] = 2;
                                                paused = false;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 48:
                            if (gadgetRecords[i][7] == 0) {
                                blocked = true;
                                for (int ii = 0; ii < entityRecords.length; ii++) {
                                    if (gadgetRecords[i][6] == entityRecords[ii][ECOL_ID]) {
                                        // pan direction from the hero towards the entity
                                        if (playerX > entityRecords[ii][ECOL_X]) {
                                            coinCount = -stepX;
                                        }
                                        if (playerX < entityRecords[ii][ECOL_X]) {
                                            coinCount = +stepX;
                                        }
                                        if (playerY > entityRecords[ii][ECOL_Y]) {
                                            panY = -tileHeight;
                                        }
                                        if (playerY < entityRecords[ii][ECOL_Y]) {
                                            panY = tileHeight;
                                        }
                                        int preX = Math.max(0, entityRecords[ii][ECOL_X] - 240 / 2);
                                        preX = Math.min(stepX * mapCols - 240, preX);
                                        if (camera.x >= preX - stepX && camera.x <= preX + stepX) {
                                            coinCount = 0;
                                        }
                                        int preY = Math.max(0, entityRecords[ii][ECOL_Y] - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= (preY - tileHeight) && camera.y <= (preY + tileHeight)) {
                                            panY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (coinCount == 0 && panY == 0) {
                                            // point to the entity
                                            g.drawImage(hintImage, entityRecords[ii][ECOL_X] - camera.x, entityRecords[ii][ECOL_Y] - camera.y - ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), g.LEFT | g.TOP);
                                            drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                                            if (isKeyN() || isKeyE()) {
                                                gadgetRecords[i][7] = 1;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            if (gadgetRecords[i][7] == 1) {
                                blocked = true;
                                for (int ii = 0; ii < entityRecords.length; ii++) {
                                    if (gadgetRecords[i][6] == entityRecords[ii][ECOL_ID]) {
                                        // pan back towards the hero
                                        if (playerX > entityRecords[ii][ECOL_X]) {
                                            coinCount = +stepX;
                                        }
                                        if (playerX < entityRecords[ii][ECOL_X]) {
                                            coinCount = -stepX;
                                        }
                                        if (playerY > entityRecords[ii][ECOL_Y]) {
                                            panY = tileHeight;
                                        }
                                        if (playerY < entityRecords[ii][ECOL_Y]) {
                                            panY = -tileHeight;
                                        }
                                        int preX = Math.max(0, playerX - 240 / 2);
                                        preX = Math.min(stepX * mapCols - 240, preX);
                                        if (camera.x >= preX - stepX && camera.x <= preX + stepX) {
                                            coinCount = 0;
                                        }
                                        int preY = Math.max(0, playerY - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= (preY - tileHeight) && camera.y <= (preY + tileHeight)) {
                                            panY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (coinCount == 0 && panY == 0) {
                                            new StringBuffer("mapPannedTo ").append(freezeTimer).toString();
                                            // close the dialog once the camera is back
                                            if (paused) {
                                                freezeTimer = 0;
                                                gadgetRecords[i][7] = 2;
                                                gadgetRecords[i][5] = 2;
                                                paused = false;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 49:
                            if (gadgetRecords[i][7] == 0) {
                                blocked = true;
                                if (gameMode >= 6) {
                                    // pan to the linked exit door
                                    for (int ii = 0; ii < coinMap.length; ii++) {
                                        if (coinMap[ii][COORD_ALT] == 4 && gadgetRecords[i][6] == coinMap[ii][5]) {
                                            if (playerX > coinMap[ii][COORD_X]) {
                                                coinCount = -stepX;
                                            }
                                            if (playerX < coinMap[ii][COORD_X]) {
                                                coinCount = +stepX;
                                            }
                                            if (playerY > coinMap[ii][COORD_Y]) {
                                                panY = -tileHeight;
                                            }
                                            if (playerY < coinMap[ii][COORD_Y]) {
                                                panY = +tileHeight;
                                            }
                                            int preX = Math.max(0, coinMap[ii][COORD_X] - 240 / 2);
                                            preX = Math.min(stepX * mapCols - 240, preX);
                                            // Unlike the entity case, this window is one-sided: x
                                            // must lie from preX - stepX up to preX. In the same
                                            // way, y below must lie from preY up to preY +
                                            // tileHeight.
                                            if (camera.x >= preX - stepX && camera.x <= preX) {
                                                coinCount = 0;
                                            }
                                            int preY = Math.max(0, coinMap[ii][COORD_Y] - 200);
                                            preY = Math.min(tileHeight * mapRows - 368, preY);
                                            if (camera.y >= preY && camera.y <= (preY + tileHeight)) {
                                                panY = 0;
                                            }
                                            freezeTimer = 1;
                                            if (coinCount == 0 && panY == 0) {
                                                // The popup is centred on the door's column: with
                                                // stepX 16 and a 64-wide image, x is door x + 8 -
                                                // 32. The animTimer term sways it sideways by
                                                // tileHeight / 2, and it sits one tileHeight below
                                                // the door's y.
                                                g.drawImage(popupImageWide, coinMap[ii][COORD_X] + stepX / 2 - popupImageWide.getWidth() / 2 - camera.x + ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), coinMap[ii][COORD_Y] - camera.y + tileHeight, g.LEFT | g.TOP);
                                                drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                                                if (isKeyN() || isKeyE()) {
                                                    gadgetRecords[i][7] = 1;
                                                    clearInput();
                                                }
                                            }
                                        }
                                    }
                                    // Ending the case here means that with a mode of 6 or more,
                                    // this dialog never pans to an enemy.
                                    break;
                                }
                                // pan to the linked monster
                                for (int ii = 0; ii < enemies.length; ii++) {
                                    if (gadgetRecords[i][6] == enemies[ii][4]) {
                                        if (playerX > enemies[ii][1]) {
                                            coinCount = -stepX;
                                        }
                                        if (playerX < enemies[ii][1]) {
                                            coinCount = +stepX;
                                        }
                                        if (playerY > enemies[ii][2]) {
                                            panY = -tileHeight;
                                        }
                                        if (playerY < enemies[ii][2]) {
                                            panY = tileHeight;
                                        }
                                        int preX = Math.max(0, enemies[ii][1] - 240 / 2);
                                        preX = Math.min(stepX * mapCols - 240, preX);
                                        if (camera.x >= preX - stepX && camera.x <= preX) {
                                            coinCount = 0;
                                        }
                                        int preY = Math.max(0, enemies[ii][2] - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= preY && camera.y <= (preY + tileHeight)) {
                                            panY = 0;
                                        }
                                        freezeTimer = 1;
                                        if (coinCount == 0 && panY == 0) {
                                            // A nonzero column 3 starts the enemy's arrival
                                            // animation once. It is then cleared, so later frames
                                            // only advance the chain below.
                                            if (enemies[ii][3] != 0) {
                                                switch (enemies[ii][0]) {
                                                    case 6:
                                                        if (enemyArr[ii].pose != 2) {
                                                            enemyArr[ii].setAnim(2);
                                                        }
                                                        break;
                                                    case 7:
                                                        if (enemyArr[ii].pose != 3) {
                                                            enemyArr[ii].setAnim(3);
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
                                                        if (enemyArr[ii].pose == 4 && enemyArr[ii].getFrame() == 0) {
                                                            enemyArr[ii].setAnim(9);
                                                        }
                                                        if (enemyArr[ii].pose == 2 && enemyArr[ii].getFrame() == 8) {
                                                            enemyArr[ii].setAnim(4);
                                                        }
                                                        break;
                                                    case 7:
                                                        if (enemyArr[ii].pose == 5 && enemyArr[ii].getFrame() == 9) {
                                                            enemyArr[ii].setAnim(7);
                                                        }
                                                        if (enemyArr[ii].pose == 3 && enemyArr[ii].getFrame() == 17) {
                                                            enemyArr[ii].setAnim(5);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Modes 0, 2, 3 and 4 draw the hint above the enemy,
                                            // bobbing up and down. Modes 1 and 5 draw the wide
                                            // popup centred over it, swaying sideways. Other modes
                                            // draw no pointer.
                                            switch (gameMode) {
                                                case 0:
                                                case 2:
                                                case 3:
                                                case 4:
                                                    g.drawImage(hintImage, enemies[ii][1] + stepX / 2 - camera.x, enemies[ii][2] - tileHeight - camera.y - hintImage.getHeight() - ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), g.LEFT | g.TOP);
                                                    break;
                                                case 1:
                                                case 5:
                                                    g.drawImage(popupImageWide, enemies[ii][1] + stepX / 2 - popupImageWide.getWidth() / 2 - camera.x + ((animTimer / FRAME_RATE) % 2 * (tileHeight / 2)), enemies[ii][2] - tileHeight - camera.y, g.LEFT | g.TOP);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            drawText(g, blinkOn ? ("") : ("Tap Ok"), VIEWPORT_HALF_W, 380, Graphics.TOP | Graphics.HCENTER, 0);
                                            if (isKeyN() || isKeyE()) {
                                                gadgetRecords[i][7] = 1;
                                                clearInput();
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            if (gadgetRecords[i][7] == 1) {
                                blocked = true;
                                if (gameMode >= 6) {
                                    // pan back from the exit door and open it
                                    for (int ii = 0; ii < coinMap.length; ii++) {
                                        if (coinMap[ii][COORD_ALT] == 4 && gadgetRecords[i][6] == coinMap[ii][5]) {
                                            if (playerX > coinMap[ii][COORD_X]) {
                                                coinCount = +stepX;
                                            }
                                            if (playerX < coinMap[ii][COORD_X]) {
                                                coinCount = -stepX;
                                            }
                                            if (playerY > coinMap[ii][COORD_Y]) {
                                                panY = tileHeight;
                                            }
                                            if (playerY < coinMap[ii][COORD_Y]) {
                                                panY = -tileHeight;
                                            }
                                            int preX = Math.max(0, playerX - 240 / 2);
                                            preX = Math.min(stepX * mapCols - 240, preX);
                                            if (camera.x >= preX - stepX && camera.x <= preX + stepX) {
                                                coinCount = 0;
                                            }
                                            int preY = Math.max(0, playerY - 200);
                                            preY = Math.min(tileHeight * mapRows - 368, preY);
                                            if (camera.y >= preY - tileHeight && camera.y <= preY + tileHeight) {
                                                panY = 0;
                                            }
                                            freezeTimer = 1;
                                            // Closing here also opens the door. Setting column 7
                                            // of the door row to 1 lets drawAndCheckObjects end
                                            // the level when the player touches it.
                                            if (coinCount == 0 && panY == 0 && paused) {
                                                new StringBuffer(String.valueOf(animIndex)).append(" mapPannedTo exit door ").append(freezeTimer).toString();
                                                coinMap[ii][7] = 1;
                                                freezeTimer = 0;
                                                gadgetRecords[i][7] = 2;
                                                gadgetRecords[i][5] = 2;
                                                paused = false;
                                                clearInput();
                                            }
                                        }
                                    }
                                    break;
                                }
                                // pan back from the monster and restart it
                                for (int ii = 0; ii < enemies.length; ii++) {
                                    if (gadgetRecords[i][6] == enemies[ii][4]) {
                                        if (playerX > enemies[ii][1]) {
                                            coinCount = +stepX;
                                        }
                                        if (playerX < enemies[ii][1]) {
                                            coinCount = -stepX;
                                        }
                                        if (playerY > enemies[ii][2]) {
                                            panY = tileHeight;
                                        }
                                        if (playerY < enemies[ii][2]) {
                                            panY = -tileHeight;
                                        }
                                        int preX = Math.max(0, playerX - 240 / 2);
                                        preX = Math.min(stepX * mapCols - 240, preX);
                                        if (camera.x >= preX - stepX && camera.x <= preX + stepX) {
                                            coinCount = 0;
                                        }
                                        int preY = Math.max(0, playerY - 200);
                                        preY = Math.min(tileHeight * mapRows - 368, preY);
                                        if (camera.y >= preY - tileHeight && camera.y <= preY + tileHeight) {
                                            panY = 0;
                                        }
                                        freezeTimer = 1;
                                        // As with the other linked dialogs, closing needs the
                                        // camera back at the hero and paused still set.
                                        if (coinCount == 0 && panY == 0 && paused) {
                                            switch (enemies[animIndex][0]) {
                                                case 6:
                                                    if (enemyArr[animIndex].pose != 9) {
                                                        enemyArr[animIndex].setAnim(9);
                                                    }
                                                    break;
                                                case 7:
                                                    if (enemyArr[animIndex].pose != 5) {
                                                        enemyArr[animIndex].setAnim(7);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            enemies[animIndex][3] = 7;
                                            freezeTimer = 0;
                                            gadgetRecords[i][7] = 2;
                                            gadgetRecords[i][5] = 2;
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
                    // A plain dialog closes on the first N or E press while paused. Its state 2
                    // keeps it from opening again.
                    if (paused && (isKeyN() || isKeyE())) {
                        gadgetRecords[i][5] = 2;
                        paused = false;
                        clearInput();
                    }
                }
            }
        }
    }

    private void drawMarker(Graphics g) {
        // The marker position is in world coordinates and is shifted by the camera for drawing.
        markerSprite.setX(markerX - camera.x);
        markerSprite.setY(markerY - camera.y);
        markerSprite.paint(g);
        markerSprite.setDepth(energy);
    }

    /**
     * Phase 0: shows the button and starts the transformation when it is tapped while the
     * player touches it. Phase 1: counts down, swapping the hero sprite at 180 and loading
     * the final hero sprite at the end.
     */
    private void updateHeroTransform(Graphics g) {
        // Phase 2 falls to default, so after the final sprite is loaded this method does nothing.
        switch (transformPhase) {
            case 0:
                {
                    buttonSprite.setX(buttonX - camera.x);
                    buttonSprite.setY(buttonY - camera.y);
                    buttonSprite.paint(g);
                    Hitbox buttonBox = new Hitbox();
                    buttonSprite.getBounds(buttonBox);
                    // buttonHovered is set while the player overlaps the button and cleared on any
                    // N or E press.
                    if (playerBox.intersects(buttonBox)) {
                        buttonHovered = true;
                    }
                    buttonSprite.setDepth(energy);
                    if (!isKeyN() && !isKeyE()) {
                        break;
                    }
                    buttonHovered = false;
                    Hitbox tapBox = new Hitbox();
                    buttonSprite.getBounds(tapBox);
                    // The press starts the transformation only if the player overlaps the button.
                    // Otherwise the input is not cleared here.
                    if (playerBox.intersects(tapBox)) {
                        clearInput();
                        transformPhase = 1;
                        transformTimer = 200;
                        transforming = true;
                        return;
                    }
                    break;
                }
            case 1:
                {
                    // The timer runs from 200 down to 0, one step per unpaused call. The swap at
                    // 180 comes on the 21st such call, and the final load on the 201st, when the
                    // timer is already 0 on entry.
                    if (transformTimer > 0) {
                        if (transformTimer == 180) {
                            // Dropping the old Actor first means it is not referenced from here
                            // while the new sheet loads.
                            heroSprite = null;
                            SpriteSheet sheet = Resources.loadSheet(2048);
                            // The sheet's frames are taken from altHeroFrames.
                            sheet.frames = altHeroFrames;
                            heroSprite = new Actor();
                            heroSprite.sheet = sheet;
                            Resources.finishLoading();
                            // heroForm 0 uses animations 4 to 7 and form 1 uses 0 to 3, in facing
                            // order 0 to 3. Any other form or facing leaves setAnim uncalled.
                            switch (heroForm) {
                                case 0:
                                    switch (facing) {
                                        case 0:
                                            heroSprite.setAnim(4);
                                            break;
                                        case 1:
                                            heroSprite.setAnim(5);
                                            break;
                                        case 2:
                                            heroSprite.setAnim(6);
                                            break;
                                        case 3:
                                            heroSprite.setAnim(7);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (facing) {
                                        case 0:
                                            heroSprite.setAnim(0);
                                            break;
                                        case 1:
                                            heroSprite.setAnim(1);
                                            break;
                                        case 2:
                                            heroSprite.setAnim(2);
                                            break;
                                        case 3:
                                            heroSprite.setAnim(3);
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
                            heroSprite.setDepth(energy);
                            updatePlayerBox();
                            // playerBox is in screen coordinates, so the camera is added back to
                            // get the centre in world coordinates.
                            playerCenterX = playerBox.x + playerBox.width / 2 + camera.x;
                            playerCenterY = playerBox.y + playerBox.height / 2 + camera.y;
                            // transforming is true from the tap until this swap, which is 20
                            // unpaused calls.
                            transforming = false;
                        }
                        // the countdown waits while a dialog is open
                        if (!paused) {
                            transformTimer--;
                            return;
                        }
                        break;
                    }
                    // Moving to phase 2 before loading makes the final load run once.
                    transformPhase = 2;
                    transformTimer = 0;
                    heroSprite = null;
                    SpriteSheet sheet = Resources.loadSheet(2049);
                    sheet.frames = heroFrames;
                    heroSprite = new Actor();
                    heroSprite.sheet = sheet;
                    Resources.finishLoading();
                    // The final sprite uses animations 0 to 3 in facing order.
                    switch (facing) {
                        case 0:
                            heroSprite.setAnim(0);
                            break;
                        case 1:
                            heroSprite.setAnim(1);
                            break;
                        case 2:
                            heroSprite.setAnim(2);
                            break;
                        case 3:
                            heroSprite.setAnim(3);
                            break;
                        default:
                            break;
                    }
                    heroSprite.setX(playerX - camera.x);
                    heroSprite.setY(playerY - camera.y);
                    heroSprite.setDepth(energy);
                    updatePlayerBox();
                    playerCenterX = playerBox.x + playerBox.width / 2 + camera.x;
                    playerCenterY = playerBox.y + playerBox.height / 2 + camera.y;
                    break;
                }
            default:
                break;
        }
    }

    private void drawHero(Graphics g) {
        heroSprite.paint(g);
    }

}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Updatable {
    private FontRenderer font;
    public static boolean active;
    public static int state = 0;
    public static int leftTextId;
    public static int bonus;
    public static int energy;
    public static int animTimer;
    // Countdown set when a hazard catches the player.
    public int delay;
    public boolean nameEntryShown;
    public static int resumeDelay;
    public static String nameText = "ANON";
    public static int cursorIndex;
    public static int blinkTimer2;
    public Image arrowUp;
    public Image arrowRight;
    public Image arrowDown;
    public Image arrowLeft;
    /**
     * Pixel where the last traceMove stopped on a wall, block, enemy, the player or the map edge;
     * meaningful only after a return of 1 or 2.
     */
    public static int hitTileX;
    public static int hitTileY;
    // Beams and rotating lasers: [0] type, [1] x, [2] y, [3] length, [5] state, [6] timer, [7] player hit.
    public static short[][] lineRecords;
    // Turrets: [1] x, [2] y, [3] state, [4] half arc, [5] angle, [8] radius.
    public static short[][] arcRecords;
    /**
     * [1] and [2] are world positions; index-parallel to enemyArr.
     */
    public static short[][] enemies;
    /**
     * [1] x, [2] y, [3] width, [4] height in world pixels; may be null.
     */
    public static short[][] blocks;
    public static int buildMode;
    public Actor activeSprite;
    public Actor[] enemyArr;
    public Image leftCap;
    public Image rightCap;
    public Image bottomCap;
    public Image tileImageD;
    public static int focusX;
    public static int focusY;
    /**
     * Screen coordinates, shared by traceMove, the beams and the turrets.
     */
    public static Hitbox playerBox;
    public static boolean paused;
    public static boolean alerted;
    public static int freezeTimer;
    public static int score;
    /**
     * Solid map cells, indexed [column][row].
     */
    public boolean[][] blockMap;
    /**
     * Width of one map column in pixels; tileHeight is the row height.
     */
    public static int stepX;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public Camera camera;

    /**
     * Draws the high-score name screen: prompt, current name in a box, a blinking underline at
     * cursorIndex, the score, four arrows and the score list.
     */
    private void drawNameEntry(Graphics graphics) {
        // Arrow images load on the first draw only and are reused afterwards.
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
        paintBackdrop(graphics);
        nameEntryShown = true;
        // Name entry and display new high score.
        if (nameEntryShown) {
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
            // 16777215 is 0xFFFFFF, white; 65280 below is 0x00FF00, green.
            graphics.drawRect(120 - nameWidth / 2 - 2, 200 - nameHeight / 2 - 3, nameWidth + 4, nameHeight + 7);
            // Display text cursor.
            if (blinkTimer2 % 2 == 0) {
                // The underline shows every other call and is as wide as the character at
                // cursorIndex, which must be below the name's length.
                graphics.setColor(65280);
                graphics.fillRect(120 - nameWidth / 2 + font.substringWidth(nameText, 0, cursorIndex), 200 + nameHeight / 2 + 1, font.substringWidth(nameText, cursorIndex, 1), 3);
            }
            // Display score.
            drawText(graphics, new StringBuffer("Your Score: ").append(score).toString(), 120, 240, 17, 0);
            // Display instructions.
            graphics.drawImage(arrowUp, 110, 110, 20);
            // Anchor 20 is TOP | LEFT, so each arrow's top-left corner sits at the given point.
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
        // Each axis difference must stay within 32767 in magnitude, or the sum of squares can
        // overflow an int.
        return isqrt(xd * xd + yd * yd);
    }

    private static boolean inRect(int p1, int p2, int p3, int p4, int p5, int p6) {
        // Edges are exclusive: with p3 = 10 and p5 = 6, only x from 11 to 15 is inside, and a zero
        // or negative size contains no point.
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
        if (step < stepX / 4) {
            // The step is never shorter than a quarter of a column. With a 16 px column any
            // request below 4 px, including the 1 passed by drawHazards, becomes 4 px.
            step = stepX / 4;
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
        // The local stepX shadows the field of the same name; the map checks below use this.stepX
        // as the width of one map column in pixels.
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
                // The minor axis moves in proportion. Example: diffX = 100 px and diffY = 40 px
                // are 25600 and 10240, and step 4 gives stepX = 1024 and stepY = 10240 * 1024 /
                // 25600 = 409, about 1.6 px per step. The product must fit an int, so the minor
                // pixel difference times the step must stay below 32768.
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
            // Arrival also counts when the sample lies strictly inside the 6x6 box centred on the
            // destination, that is within 2 px on each axis. This runs before the first step, so a
            // start within 2 px of the end returns 0 at once.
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
            if (placeX >> 8 >= this.stepX && placeX >> 8 < mapCols * this.stepX && placeY >> 8 >= tileHeight && placeY >> 8 < mapRows * tileHeight) {
                // Check for collision with wall.
                if (blockMap[(placeX >> 8) / this.stepX][(placeY >> 8) / tileHeight]) {
                    // hitTileX/Y hold the first sampled pixel inside the wall cell, not the cell's
                    // corner. Samples left of the first column or above the first row count as
                    // outside the map.
                    hitTileX = placeX >> 8;
                    hitTileY = placeY >> 8;
                    return 1;
                }
                // Player?
                activeSprite.getHitbox(playerBox);
                // Check collision on the player.
                if (playerBox.width > 0 && playerBox.height > 0 && inRect((placeX >> 8) - camera.x, (placeY >> 8) - camera.y, playerBox.x, playerBox.y, playerBox.width, playerBox.height)) {
                    // The wall test runs first, so a wall stops the trace before the player is
                    // checked. playerBox is refilled from activeSprite on every step and holds
                    // screen coordinates, hence the camera is subtracted from the sample.
                    hitTileX = placeX >> 8;
                    hitTileY = placeY >> 8;
                    return 2;
                }
                // Extra blocks?
                if (blocks != null) {
                    // Check collision on these blocks.
                    for (int i = 0; i < blocks.length; i++) {
                        // The camera is subtracted on both sides, so this is the same test as in
                        // world space.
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
                        int distance;
                        // Only enemies near the view are checked.
                        if ((distance = distance(enemies[i][1], enemies[i][2], camera.x + 120, camera.y + 200)) <= 400) {
                            // enemyArr must be index-parallel to enemies and at least as long.
                            // Only enemies within 400 px of (camera.x + 120, camera.y + 200) are
                            // tested; their bounds are offsets from the enemy's [1], [2].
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
                // Only coordinates below 0 or past the far edge are clamped, to 0 or to the map
                // size; a sample inside the first column or row keeps its raw position.
                if (placeX >> 8 < 0) {
                    hitTileX = 0;
                }
                if (placeX >> 8 >= mapCols * this.stepX) {
                    hitTileX = mapCols * this.stepX;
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
     * Updates and draws every lineRecords entry once per call. Type 0 is a vertical and type 1 a
     * horizontal fixed beam, types 2 and 3 shift along [10], types 4 and 5 rotate four rays. A
     * record in state 8 whose timer passes 6 catches the player.
     */
    private void drawHazards(Graphics g) {
        // Draw beams and rotating lasers.
        for (int i = 0; i < lineRecords.length; i++) {
            // State 9 records are skipped.
            if (lineRecords[i][5] == 9) {
                continue;
            }
            // Check distance.
            if (lineRecords[i][0] < 2 || lineRecords[i][0] > 3) {
                // Moving beams (types 2 and 3) are never culled. Fixed beams measure from their
                // start when the start lies below or right of focus, and from the far end
                // otherwise.
                int distance = 0;
                int dist2 = 0;
                switch (lineRecords[i][0]) {
                    case 0: {
                        if (lineRecords[i][2] > focusY) {
                            distance = distance(lineRecords[i][1], lineRecords[i][2], camera.x + 120, camera.y + 200);
                        }
                        if (lineRecords[i][2] <= focusY) {
                            dist2 = distance(lineRecords[i][1], lineRecords[i][2] + lineRecords[i][3], camera.x + 120, camera.y + 200);
                        }
                        break;
                    }
                    case 1: {
                        if (lineRecords[i][1] > focusX) {
                            distance = distance(lineRecords[i][1], lineRecords[i][2], camera.x + 120, camera.y + 200);
                        }
                        if (lineRecords[i][1] <= focusX) {
                            dist2 = distance(lineRecords[i][1] + lineRecords[i][3], lineRecords[i][2], camera.x + 120, camera.y + 200);
                        }
                        break;
                    }
                    case 4:
                    case 5: {
                        distance = distance(lineRecords[i][1], lineRecords[i][2], camera.x + 120, camera.y + 200);
                        break;
                    }
                    default:
                        break;
                }
                // A record more than 600 px from (camera.x + 120, camera.y + 200) is neither
                // updated nor drawn this call.
                if (distance > 600 || dist2 > 600) {
                    continue;
                }
            }

            // Increment timer.
            if (!paused && freezeTimer == 0
                    && (lineRecords[i][5] == 8 || lineRecords[i][5] == 7 || (lineRecords[i][0] == 0 || lineRecords[i][0] == 1) && lineRecords[i][5] == 0)
                    && animTimer % 5 == 0) {
                // [6] ticks once every 5 animTimer counts, only in states 7 and 8 or for a fixed
                // beam in state 0, and never while paused or frozen.
                lineRecords[i][6]++;
            }
            switch (lineRecords[i][0]) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    // Update timers and look for the player.
                    if (!paused && freezeTimer == 0) {
                        Hitbox box = new Hitbox();
                        switch (lineRecords[i][0]) {
                            case 0:
                            case 1: {
                                // A fixed beam can hit only during ticks 0 to 6 of its cycle, or
                                // at any time when [11] is positive; outside that window [7] is
                                // cleared.
                                if (lineRecords[i][5] == 0 && (lineRecords[i][11] > 0 || lineRecords[i][6] <= 6)) {
                                    if (lineRecords[i][0] == 1) {
                                        box.set(lineRecords[i][1] - camera.x, lineRecords[i][2] - camera.y, lineRecords[i][3], 1);
                                    }
                                    if (lineRecords[i][0] == 0) {
                                        box.set(lineRecords[i][1] - camera.x, lineRecords[i][2] - camera.y, 1, lineRecords[i][3]);
                                    }
                                    if (box.intersects(playerBox)) {
                                        lineRecords[i][7] = 1;
                                    } else {
                                        lineRecords[i][7] = 0;
                                    }
                                    // State 7 set here is resolved by the movement switch below in
                                    // the same update with [7] still 1, so touching a beam leads
                                    // straight to state 8.
                                    if (lineRecords[i][7] == 1 && lineRecords[i][5] <= 6) {
                                        lineRecords[i][5] = 7;
                                    }
                                } else {
                                    lineRecords[i][7] = 0;
                                }
                                break;
                            }
                            case 2: {
                                // Type 2 is a vertical beam offset along x by [10]; type 3 is
                                // horizontal and offset along y. Hit boxes are 1 px thick while
                                // the drawn beam is 3 px.
                                box.set(lineRecords[i][1] + lineRecords[i][10] - camera.x, lineRecords[i][2] - camera.y, 1, lineRecords[i][3]);
                                if (box.intersects(playerBox)) {
                                    lineRecords[i][7] = 1;
                                } else {
                                    lineRecords[i][7] = 0;
                                }
                                if (lineRecords[i][7] == 1 && lineRecords[i][5] <= 6) {
                                    lineRecords[i][5] = 7;
                                }
                                break;
                            }
                            case 3: {
                                box.set(lineRecords[i][1] - camera.x, lineRecords[i][2] + lineRecords[i][10] - camera.y, lineRecords[i][3], 1);
                                if (box.intersects(playerBox)) {
                                    lineRecords[i][7] = 1;
                                } else {
                                    lineRecords[i][7] = 0;
                                }
                                if (lineRecords[i][7] == 1 && lineRecords[i][5] <= 6) {
                                    lineRecords[i][5] = 7;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Movement.
                        switch (lineRecords[i][5]) {
                            case 0: {
                                switch (lineRecords[i][0]) {
                                    case 0:
                                    case 1: {
                                        // The cycle covers ticks 0 to 18: 19 ticks or 95 animTimer
                                        // counts, of which the first 35 are live.
                                        if (lineRecords[i][6] > 18) {
                                            lineRecords[i][6] = 0;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // Type 2 picks its first direction from the limits: state
                                        // 6 grows [10] toward [9], state 5 shrinks it toward -[8],
                                        // and with both limits set it starts growing. Type 3 uses
                                        // states 4 and 3 the same way.
                                        if (lineRecords[i][8] == 0 && lineRecords[i][9] > 0) {
                                            lineRecords[i][5] = 6;
                                        }
                                        if (lineRecords[i][9] == 0 && lineRecords[i][8] > 0) {
                                            lineRecords[i][5] = 5;
                                        }
                                        if (lineRecords[i][8] > 0 && lineRecords[i][9] > 0) {
                                            lineRecords[i][5] = 6;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (lineRecords[i][8] == 0 && lineRecords[i][9] > 0) {
                                            lineRecords[i][5] = 4;
                                        }
                                        if (lineRecords[i][9] == 0 && lineRecords[i][8] > 0) {
                                            lineRecords[i][5] = 3;
                                        }
                                        if (lineRecords[i][8] > 0 && lineRecords[i][9] > 0) {
                                            lineRecords[i][5] = 4;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 3: {
                                // [10] moves 2 px per update and stops at the first value at or
                                // past the limit, so a limit of 5 ends at -6 or 6.
                                if (lineRecords[i][10] <= -lineRecords[i][8]) {
                                    if (lineRecords[i][8] > 0 && lineRecords[i][9] > 0) {
                                        lineRecords[i][5] = 4;
                                    } else {
                                        // With only one limit set, the offset jumps back to 0 and
                                        // sweeps the same way again.
                                        lineRecords[i][10] = 0;
                                    }
                                } else {
                                    lineRecords[i][10] -= 2;
                                }
                                break;
                            }
                            case 4: {
                                if (lineRecords[i][10] >= lineRecords[i][9]) {
                                    if (lineRecords[i][8] > 0 && lineRecords[i][9] > 0) {
                                        lineRecords[i][5] = 3;
                                    } else {
                                        lineRecords[i][10] = 0;
                                    }
                                } else {
                                    lineRecords[i][10] += 2;
                                }
                                break;
                            }
                            case 5: {
                                if (lineRecords[i][10] <= -lineRecords[i][8]) {
                                    if (lineRecords[i][8] > 0 && lineRecords[i][9] > 0) {
                                        lineRecords[i][5] = 6;
                                    } else {
                                        lineRecords[i][10] = 0;
                                    }
                                } else {
                                    lineRecords[i][10] -= 2;
                                }
                                break;
                            }
                            case 6: {
                                if (lineRecords[i][10] >= lineRecords[i][9]) {
                                    if (lineRecords[i][8] > 0 && lineRecords[i][9] > 0) {
                                        lineRecords[i][5] = 5;
                                    } else {
                                        lineRecords[i][10] = 0;
                                    }
                                } else {
                                    lineRecords[i][10] += 2;
                                }
                                break;
                            }
                            case 7: {
                                // Check if player was hit and change state appropriately.
                                if (lineRecords[i][7] == 0) {
                                    switch (lineRecords[i][0]) {
                                        case 0:
                                        case 1: {
                                            lineRecords[i][5] = 0;
                                            break;
                                        }
                                        case 2: {
                                            lineRecords[i][5] = 5;
                                            break;
                                        }
                                        case 3: {
                                            lineRecords[i][5] = 3;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    lineRecords[i][6] = 0;
                                } else {
                                    lineRecords[i][5] = 8;
                                    alerted = true;
                                }
                                break;
                            }
                            case 8: {
                                // After 7 ticks in state 8 the catch countdowns are set and the
                                // method returns, so later records are neither updated nor drawn
                                // this call.
                                if (lineRecords[i][6] > 6) {
                                    delay = 75;
                                    resumeDelay = 20;
                                    return;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // Draw the beam; it blinks once the player is caught.
                    if (lineRecords[i][5] == 8 || lineRecords[i][0] == 2 || lineRecords[i][0] == 3 || (lineRecords[i][0] == 0 || lineRecords[i][0] == 1)
                            && lineRecords[i][5] == 0
                            && (lineRecords[i][11] == 0 && lineRecords[i][6] <= 6 || lineRecords[i][11] > 0 && lineRecords[i][6] % 3 == 0)) {
                        if (lineRecords[i][5] == 8 && lineRecords[i][6] % 2 == 0) {
                            // This break leaves the whole type switch, so on even ticks in state 8
                            // neither the beam nor its end caps are drawn, which makes them blink.
                            break;
                        }
                        g.setColor(0xff0000);
                        // Draw line.
                        if (lineRecords[i][0] == 0) {
                            g.fillRect(lineRecords[i][1] - camera.x, lineRecords[i][2] - camera.y, 3, lineRecords[i][3]);
                        }
                        if (lineRecords[i][0] == 1) {
                            g.fillRect(lineRecords[i][1] - camera.x, lineRecords[i][2] - camera.y, lineRecords[i][3], 3);
                        }
                        if (lineRecords[i][0] == 2) {
                            g.fillRect(lineRecords[i][1] + lineRecords[i][10] - camera.x, lineRecords[i][2] - camera.y, 3, lineRecords[i][3]);
                        }
                        if (lineRecords[i][0] == 3) {
                            g.fillRect(lineRecords[i][1] - camera.x, lineRecords[i][2] + lineRecords[i][10] - camera.y, lineRecords[i][3], 3);
                        }
                    }
                    // Draw tiles at endpoints.
                    if (lineRecords[i][0] == 0) {
                        g.drawImage(tileImageD, lineRecords[i][1] - camera.x, lineRecords[i][2] - camera.y, 20);
                        g.drawImage(bottomCap, lineRecords[i][1] - camera.x, lineRecords[i][2] - camera.y + lineRecords[i][3] - bottomCap.getHeight(), 20);
                    }
                    if (lineRecords[i][0] == 1) {
                        g.drawImage(leftCap, lineRecords[i][1] - camera.x, lineRecords[i][2] - camera.y, 20);
                        g.drawImage(rightCap, lineRecords[i][1] - camera.x + lineRecords[i][3] - rightCap.getWidth(), lineRecords[i][2] - camera.y, 20);
                    }
                    if (lineRecords[i][0] == 2) {
                        g.drawImage(tileImageD, lineRecords[i][1] + lineRecords[i][10] - camera.x, lineRecords[i][2] - camera.y, 20);
                        g.drawImage(bottomCap, lineRecords[i][1] + lineRecords[i][10] - camera.x, lineRecords[i][2] - camera.y + lineRecords[i][3] - bottomCap.getHeight(), 20);
                    }
                    if (lineRecords[i][0] == 3) {
                        g.drawImage(leftCap, lineRecords[i][1] - camera.x, lineRecords[i][2] + lineRecords[i][10] - camera.y, 20);
                        g.drawImage(rightCap, lineRecords[i][1] - camera.x + lineRecords[i][3] - rightCap.getWidth(), lineRecords[i][2] + lineRecords[i][10] - camera.y, 20);
                    }
                    break;
                }
                case 4:
                case 5: {
                    if (!paused && freezeTimer == 0) {
                        switch (lineRecords[i][5]) {
                            case 0: {
                                if (lineRecords[i][0] == 4) {
                                    lineRecords[i][5] = 1;
                                }
                                if (lineRecords[i][0] == 5) {
                                    lineRecords[i][5] = 2;
                                }
                                break;
                            }
                            case 1:
                            case 2: {
                                // Rotate.
                                if (lineRecords[i][0] == 4) {
                                    // [4] runs from 360 down to 0 for type 4 and from 0 up to 360
                                    // for type 5, one degree per update; both 0 and 360 are
                                    // visited.
                                    if (lineRecords[i][4] > 0) {
                                        lineRecords[i][4]--;
                                    } else {
                                        lineRecords[i][4] = 360;
                                    }
                                }
                                if (lineRecords[i][0] != 5) {
                                    break;
                                }
                                if (lineRecords[i][4] < 360) {
                                    lineRecords[i][4]++;
                                    break;
                                }
                                lineRecords[i][4] = 0;
                                break;
                            }
                            case 7: {
                                // Check if player was hit and change state appropriately.
                                if (lineRecords[i][7] == 0) {
                                    switch (lineRecords[i][0]) {
                                        case 4: {
                                            lineRecords[i][5] = 1;
                                            break;
                                        }
                                        case 5: {
                                            lineRecords[i][5] = 2;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    lineRecords[i][6] = 0;
                                } else {
                                    lineRecords[i][5] = 8;
                                    alerted = true;
                                }
                                break;
                            }
                            case 8: {
                                if (lineRecords[i][6] > 6) {
                                    delay = 75;
                                    resumeDelay = 20;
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
                        // The angle is reduced only above 360, so 360 stays; [4] = 300 with ray 1
                        // gives 390, reduced to 30.
                        if ((angle = lineRecords[i][4] + ray * 90) > 360) {
                            angle %= 360;
                        }
                        // projectY gives the x offset and projectX the y offset, the same pairing
                        // drawTurrets uses; [3] is the ray length.
                        int endX = lineRecords[i][1] + (projectY(lineRecords[i][3] << 8, angle) >> 8);
                        int endY = lineRecords[i][2] + (projectX(lineRecords[i][3] << 8, angle) >> 8);
                        int hit;
                        // A ray that meets a wall, block, enemy or the map edge is cut at
                        // hitTileX/Y; a ray that reaches the player is still drawn at full length.
                        if ((hit = traceMove(lineRecords[i][1], lineRecords[i][2], endX, endY, 1)) == 1) {
                            endX = hitTileX;
                            endY = hitTileY;
                        }
                        if (hit == 2) {
                            hitRay = ray;
                            lineRecords[i][7] = 1;
                        }
                        // hitRay starts at 0, so ray 0 clears [7] when it misses and any later ray
                        // that reaches the player sets it; after all four rays [7] is 1 exactly
                        // when some ray hit the player.
                        if (hitRay == ray && hit != 2) {
                            lineRecords[i][7] = 0;
                        }
                        // State 7 is set after this update's state switch, so it is resolved on
                        // the next update with the [7] found now.
                        if (lineRecords[i][7] == 1 && lineRecords[i][5] <= 6) {
                            lineRecords[i][5] = 7;
                        }
                        if (lineRecords[i][5] == 8 && lineRecords[i][6] % 2 == 0) {
                            // On even ticks in state 8 the loop stops before drawing, so the rays
                            // blink and the remaining rays are not traced.
                            break;
                        }
                        g.setColor(0xff0000);
                        g.drawLine(lineRecords[i][1] - camera.x, lineRecords[i][2] - camera.y, endX - camera.x, endY - camera.y);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws each turret's sight triangle, tests it against the player, sweeps turrets in state 1
     * and runs the alarm. State 0 is skipped, 1 sweeps and looks, 2 raises alerted, 3 counts down
     * to the catch.
     */
    private void drawTurrets(Graphics g) {
        int endX1;
        int placeY;
        int destX;
        int destY;
        int j1;
        int[] placeX;
        // Draw turrets.
        for (int i1 = 0; i1 < arcRecords.length; i1++) {
            if (arcRecords[i1][3] == 0) {
                continue;
            }
            // Check distance.
            int distance = distance(arcRecords[i1][1], arcRecords[i1][2], camera.x + 120, camera.y + 200);
            if (distance > 600) {
                continue;
            }
            // Blinks while the alarm is on.
            if (arcRecords[i1][3] != 3 || arcRecords[i1][3] == 3 && (arcRecords[i1][10] & 1) == 0) {
                // In state 3 the triangle is hidden on odd alarm ticks, and while hidden no sight
                // test or sweep runs.
                int placeX1;
                // The view spans [5] minus to [5] plus the half arc [4], wrapped into 0 to 360.
                // Example: [5] = 100, [4] = 30 gives 70 to 130; [5] = 10 gives 340 to 40.
                int startAngle = (placeX1 = arcRecords[i1][5]) - arcRecords[i1][4] >= 0 ? placeX1 - arcRecords[i1][4] : 360 + (placeX1 - arcRecords[i1][4]);
                int endAngle = placeX1 + arcRecords[i1][4] <= 360 ? placeX1 + arcRecords[i1][4] : placeX1 + arcRecords[i1][4] - 360;
                int turretX = arcRecords[i1][1];
                int turretY = arcRecords[i1][2];
                int turretRadius = arcRecords[i1][8];
                // Yellow while idle or patrolling, red once the alarm is raised.
                if (arcRecords[i1][3] <= 1) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(0xff0000);
                }
                int startX = turretX;
                int startY = turretY;
                // Angle the lines for the arc.
                endX1 = turretX + (projectY(turretRadius << 8, startAngle) >> 8);
                placeY = turretY + (projectX(turretRadius << 8, startAngle) >> 8);
                destX = turretX + (projectY(turretRadius << 8, endAngle) >> 8);
                destY = turretY + (projectX(turretRadius << 8, endAngle) >> 8);
                // [9] is cleared on every draw, so the reach below is the full radius [8].
                arcRecords[i1][9] = 0;
                // Draw arc.
                g.drawLine(startX - camera.x, startY - camera.y, endX1 - camera.x, placeY - camera.y);
                g.drawLine(startX - camera.x, startY - camera.y, destX - camera.x, destY - camera.y);
                g.drawLine(endX1 - camera.x, placeY - camera.y, destX - camera.x, destY - camera.y);
                if (!paused && freezeTimer == 0) {
                    if (buildMode != 1 && (arcRecords[i1][3] == 1 || arcRecords[i1][3] == 2)) {
                        // Four sample points at the corners of an 8x8 square around focus.
                        j1 = 4;
                        placeX = new int[]{focusX - j1, focusX + j1, focusX - j1, focusX + j1};
                        int[] placeY1 = {focusY - j1, focusY - j1, focusY + j1, focusY + j1};
                        for (int k1 = 0; k1 < 4; k1++) {
                            int distance2;
                            int actDist;
                            // A corner beyond the radius is pulled back to 16 px short of it on
                            // the same bearing, so it counts only if the player box reaches that
                            // far.
                            if ((distance2 = distance(placeX[k1], placeY1[k1], arcRecords[i1][1], arcRecords[i1][2])) > arcRecords[i1][8] - arcRecords[i1][9]) {
                                actDist = arcRecords[i1][8] - arcRecords[i1][9] - 16;
                            } else {
                                actDist = distance2;
                            }
                            int actArc;
                            int actX = arcRecords[i1][1] + (projectY(actDist << 8, actArc = angleBetween(placeX[k1], placeY1[k1], arcRecords[i1][1], arcRecords[i1][2], 1)) >> 8);
                            int actY = arcRecords[i1][2] + (projectX(actDist << 8, actArc) >> 8);
                            // Is the player inside the arc?
                            if (actArc >= startAngle && actArc <= endAngle && inRect(actX - camera.x, actY - camera.y, playerBox.x, playerBox.y, playerBox.width, playerBox.height)) {
                                // [11] is 1 when any corner sees the player; otherwise the last
                                // corner leaves it 0. With buildMode 1 or outside states 1 and 2
                                // it keeps its last value.
                                arcRecords[i1][11] = 1;
                                break;
                            }
                            arcRecords[i1][11] = 0;
                        }
                    }
                    // Sweep back and forth between the two stop angles.
                    if (arcRecords[i1][3] == 1) {
                        // Reaching stop angle [6] turns the sweep upward and [7] turns it
                        // downward. The test is exact, and one-degree steps over 0 to 360 reach
                        // every integer stop.
                        if (arcRecords[i1][5] == arcRecords[i1][6]) {
                            arcRecords[i1][12] = 1;
                        }
                        if (arcRecords[i1][5] == arcRecords[i1][7]) {
                            arcRecords[i1][12] = 0;
                        }
                        // Increase or decrease the angle, wrapping at 0 and 360.
                        if (arcRecords[i1][12] == 1) {
                            // 360 steps to 0 going up and 0 steps to 360 going down, so 0 and 360
                            // are separate positions.
                            if (arcRecords[i1][5] >= 360) {
                                arcRecords[i1][5] = 0;
                            } else {
                                arcRecords[i1][5]++;
                            }
                        } else if (arcRecords[i1][5] <= 0) {
                            arcRecords[i1][5] = 360;
                        } else {
                            arcRecords[i1][5]--;
                        }
                    }
                }
            }
            // Paused or frozen turrets are still drawn, but their states and timers do not
            // advance.
            if (paused || freezeTimer != 0) {
                continue;
            }
            // Alarm timer.
            if ((arcRecords[i1][3] == 3 || arcRecords[i1][3] == 2) && animTimer % 5 == 0) {
                // [10] is not reset here, so the count continues from whatever the record holds
                // when it reaches state 2.
                arcRecords[i1][10]++;
            }
            switch (arcRecords[i1][3]) {
                // Player spotted.
                case 1: {
                    if (arcRecords[i1][11] != 1) {
                        break;
                    }
                    arcRecords[i1][3] = 2;
                    break;
                }
                // Raise the alarm.
                case 2: {
                    alerted = true;
                    arcRecords[i1][3] = 3;
                    break;
                }
                // Caught once the alarm timer runs out.
                case 3: {
                    // From 0 this is six ticks, about 30 animTimer counts; the method then returns
                    // without updating the remaining turrets.
                    if (arcRecords[i1][10] > 5) {
                        delay = 74;
                        resumeDelay = 20;
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}

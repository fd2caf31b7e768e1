import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Updates and paints the level's record tables each frame, in screen coordinates taken relative to
 * camera.loadActorX and loadActorY.
 */
public final class GameScreen extends BaseCanvas implements Updatable {

    /**
     * Positions, tests, paints and advances every entity record once per frame. Columns: 0 kind; 1
     * link id, matched against enemies column 4, lineRecords column 11 and arcRecords column 13; 2
     * and 3 world x and y; 4 state, 0 waiting for a press and 1 used.
     */
    private void updateEntities(Graphics g) {
        for (int entIdx = 0; entIdx < entityRecords.length; entIdx++) {
            // The short cast wraps any screen offset outside -32768..32767.
            enemySprites[entIdx].posX = (short) (entityRecords[entIdx][2] - camera.loadActorX);
            enemySprites[entIdx].posY = (short) (entityRecords[entIdx][3] - camera.loadActorY);
            int spriteWidth = enemySprites[entIdx].getWidth(0);
            int spriteHeight = enemySprites[entIdx].getHeight(0);
            switch (entityRecords[entIdx][4]) {
                case 0:
                    // Both the point and the rectangle are shifted by the same camera offset. Any
                    // one of the three points is enough. Width and height come from frame 0
                    // whatever the current frame.
                    if (inRect(mineAX - camera.loadActorX, mineAY - camera.loadActorY, entityRecords[entIdx][2] - camera.loadActorX, entityRecords[entIdx][3] - camera.loadActorY, spriteWidth, spriteHeight)
                            || inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, entityRecords[entIdx][2] - camera.loadActorX, entityRecords[entIdx][3] - camera.loadActorY, spriteWidth, spriteHeight)
                            || inRect(mineCX - camera.loadActorX, mineCY - camera.loadActorY, entityRecords[entIdx][2] - camera.loadActorX, entityRecords[entIdx][3] - camera.loadActorY, spriteWidth, spriteHeight)) {
                        controlsHidden = true;
                        blocked = true;
                        if (isKeyN() || isKeyE()) {
                            controlsHidden = false;
                            clearInput();
                            entityRecords[entIdx][4] = 1;
                            // The record moves to state 1 at once. On later frames only the
                            // blocked check of case 1 applies, so the press is handled once.
                            enemySprites[entIdx].setState(1);
                            switch (entityRecords[entIdx][0]) {
                                case 0:
                                    for (int l = 0; l < enemies.length; l++) {
                                        if (entityRecords[entIdx][1] == enemies[l][4]) {
                                            // Linked enemy records are reset to state 0, and their
                                            // actors are put into state 2 or 3 unless already
                                            // there.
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
                                    for (int mi = 0; mi < lineRecords.length; mi++) {
                                        if (entityRecords[entIdx][1] == lineRecords[mi][11]) {
                                            enemySprites[entIdx].setState(1);
                                            lineRecords[mi][5] = 9;
                                        }
                                    }

                                    break;

                                case 3:
                                    for (int ni = 0; ni < arcRecords.length; ni++) {
                                        if (entityRecords[entIdx][1] == arcRecords[ni][13]) {
                                            arcRecords[ni][3] = 0;
                                        }
                                    }

                                    break;

                                case 4:
                                    // Every record of kind 4 is processed here, not only the one
                                    // just pressed, so one press toggles the linked lines of all
                                    // kind-4 records at once.
                                    for (int oi = 0; oi < entityRecords.length; oi++) {
                                        if (entityRecords[oi][0] != 4) {
                                            continue;
                                        }
                                        for (int pi = 0; pi < lineRecords.length; pi++) {
                                            if (entityRecords[oi][1] != lineRecords[pi][11]) {
                                                continue;
                                            }
                                            // Swapping columns 8 and 9 makes each press a toggle.
                                            // For example, 8=0 and 9=32 become 8=32 and 9=0, so
                                            // the second branch adds 32 to column 1. The next
                                            // press swaps them back and the first branch subtracts
                                            // 32, returning column 1 to its start. When both are
                                            // zero nothing changes; when both are positive only
                                            // column 5 is set.
                                            short swapped = lineRecords[pi][8];
                                            lineRecords[pi][8] = lineRecords[pi][9];
                                            lineRecords[pi][9] = swapped;
                                            switch (lineRecords[pi][0]) {
                                                case 2:
                                                    // These two tests need opposite columns to be zero,
                                                    // so at most one of them fires for a swap.
                                                    if (lineRecords[pi][8] == 0 && lineRecords[pi][9] > 0) {
                                                        lineRecords[pi][5] = 6;
                                                        lineRecords[pi][1] -= lineRecords[pi][9];
                                                        lineRecords[pi][10] = 0;
                                                    }
                                                    if (lineRecords[pi][9] == 0 && lineRecords[pi][8] > 0) {
                                                        lineRecords[pi][5] = 5;
                                                        lineRecords[pi][1] += lineRecords[pi][8];
                                                        lineRecords[pi][10] = 0;
                                                    }
                                                    if (lineRecords[pi][8] > 0 && lineRecords[pi][9] > 0) {
                                                        lineRecords[pi][5] = 6;
                                                    }
                                                    break;

                                                // Kind 3 mirrors kind 2 but moves column 2 and uses
                                                // column 5 values 4 and 3 in place of 6 and 5.
                                                case 3:
                                                    if (lineRecords[pi][8] == 0 && lineRecords[pi][9] > 0) {
                                                        lineRecords[pi][5] = 4;
                                                        lineRecords[pi][2] -= lineRecords[pi][9];
                                                        lineRecords[pi][10] = 0;
                                                    }
                                                    if (lineRecords[pi][9] == 0 && lineRecords[pi][8] > 0) {
                                                        lineRecords[pi][5] = 3;
                                                        lineRecords[pi][2] += lineRecords[pi][8];
                                                        lineRecords[pi][10] = 0;
                                                    }
                                                    if (lineRecords[pi][8] > 0 && lineRecords[pi][9] > 0) {
                                                        lineRecords[pi][5] = 4;
                                                    }
                                                    break;
                                            }
                                        }

                                    }

                                    break;
                            }
                        }
                    } else {
                        // Every state-0 record writes controlsHidden, so the value left after the
                        // loop comes from the last state-0 record checked.
                        controlsHidden = false;
                    }
                    break;

                case 1:
                    if (inRect(mineAX - camera.loadActorX, mineAY - camera.loadActorY, entityRecords[entIdx][2] - camera.loadActorX, entityRecords[entIdx][3] - camera.loadActorY, spriteWidth, spriteHeight)
                            || inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, entityRecords[entIdx][2] - camera.loadActorX, entityRecords[entIdx][3] - camera.loadActorY, spriteWidth, spriteHeight)
                            || inRect(mineCX - camera.loadActorX, mineCY - camera.loadActorY, entityRecords[entIdx][2] - camera.loadActorX, entityRecords[entIdx][3] - camera.loadActorY, spriteWidth, spriteHeight)) {
                        blocked = true;
                    }
                    break;
            }
            // Applied again each frame while gameMode is 4, so an entity whose linked line has
            // column 5 at 9 keeps its sprite in state 1. lineRecords may be null here.
            if (lineRecords != null
                    && gameMode == 4) {
                for (int mi = 0; mi < lineRecords.length; mi++) {
                    if (entityRecords[entIdx][1] == lineRecords[mi][11]
                            && lineRecords[mi][5] == 9) {
                        enemySprites[entIdx].setState(1);
                    }
                }

            }
            // Paint comes before advance, so a state set above shows in this frame's drawing.
            enemySprites[entIdx].paint(g);
            enemySprites[entIdx].advance(energy);
        }

    }

    /**
     * Runs the state machine of each enemy record. Columns: 0 kind (0, 2, 4 use stepX; 1, 3, 5 use
     * tileHeight; 6 and 7 are handled only in state 7); 1 and 2 world x and y; 3 state; 4 link id
     * matching entityRecords column 1. States with no case here are still painted and advanced.
     */
    private void updateEnemies(Graphics g) {
        for (int enemyIdx = 0; enemyIdx < enemies.length; enemyIdx++) {
            int dist = 0;
            // Records in a state above 1 are always updated, however far away they are. Through
            // short-circuiting, distance is only computed for states 0 and 1, which are skipped
            // when farther than 400 from the point (camera + 120, camera + 200).
            if (enemies[enemyIdx][3] > 1
                    || (dist = distance(enemies[enemyIdx][1], enemies[enemyIdx][2], camera.loadActorX + 120, camera.loadActorY + 200)) <= 400) {
                enemyArr[enemyIdx].setX(enemies[enemyIdx][1] - camera.loadActorX);
                enemyArr[enemyIdx].setY(enemies[enemyIdx][2] - camera.loadActorY);
                // Enemy actors advance before they are painted, the reverse of the entity sprites.
                // The result is kept for the state-1 blocked test.
                boolean advanced = enemyArr[enemyIdx].advance(energy);
                enemyArr[enemyIdx].paint(g);
                switch (enemies[enemyIdx][3]) {
                    default:
                        break;

                    case 0:
                        enemyArr[enemyIdx].setHitbox(bodyBox);
                        boolean touchedByEnemy = false;
                        if (enemyData != null) {
                            for (int dataIdx = 0; dataIdx < enemyData.length; dataIdx++) {
                                // Only enemyData rows whose column 16 is 0 or 1 take part. Kind 0
                                // also needs enemyData column 3 to be 2 or 3; kind 1 tests the
                                // shared facing instead. Other kinds never set touchedByEnemy.
                                switch (enemyData[dataIdx][16]) {
                                    case 0:
                                    case 1:
                                        enemySpriteArray[dataIdx].setHitbox(enemyBox);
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
                        // The adjustments below change bodyBox in place, starting from the actor's
                        // own box.
                        enemyArr[enemyIdx].setHitbox(bodyBox);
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
                                        // For facing 0 or 1 a horizontal kind gets an empty box,
                                        // and no overlap test follows in this branch.
                                        bodyBox.dx = 0;
                                        bodyBox.dy = 0;
                                        break;

                                    case 2:
                                        if (mineBX > enemies[enemyIdx][1]) {
                                            // Multiplying before dividing keeps the half step for
                                            // odd values: stepX 15 gives 22, where 15 / 2 * 3
                                            // would give 21. The box is only changed when mineBX
                                            // lies on this side of the enemy.
                                            bodyBox.dx -= (stepX * 3) / 2;
                                        }
                                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
                                            blocked = true;
                                            touchedPlayer = true;
                                        }
                                        break;

                                    case 3:
                                        if (mineBX < enemies[enemyIdx][1]) {
                                            bodyBox.x += (stepX * 3) / 2;
                                        }
                                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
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
                                        if (mineBY > enemies[enemyIdx][2]) {
                                            // Same arithmetic with tileHeight: 16 gives 24 and 15
                                            // gives 22.
                                            bodyBox.dy -= (tileHeight * 3) / 2;
                                        }
                                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
                                            blocked = true;
                                            touchedPlayer = true;
                                        }
                                        break;

                                    case 1:
                                        if (mineBY < enemies[enemyIdx][2]) {
                                            bodyBox.y += (tileHeight * 3) / 2;
                                        }
                                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
                                            blocked = true;
                                            touchedPlayer = true;
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        bodyBox.dx = 0;
                                        bodyBox.dy = 0;
                                        break;
                                }
                                break;
                        }
                        // When nothing touches the record, the actor steps through its states at
                        // fixed frames: 2, 4, 9 for kinds 0, 2 and 4, and 3, 5, 7 for kinds 1, 3
                        // and 5.
                        if (!touchedPlayer && !touchedByEnemy) {
                            switch (enemies[enemyIdx][0]) {
                                default:
                                    break;

                                case 0:
                                case 2:
                                case 4:
                                    // The state-4 check runs before the 2-to-4 step, so an actor
                                    // moved into state 4 this frame is not also moved on to 9 in
                                    // the same frame.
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
                                    // Same ordering as above: 5-to-7 is tested before 3-to-5.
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
                                    // When touched, setState is called only on entry into state 2.
                                    // The record moves to state 1 only when that animation reaches
                                    // frame 8.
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
                                    // Same as above with state 3 and frame 17.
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

                    // Record state 1 lasts while an enemyData box or point mineB overlaps bodyBox;
                    // once neither does, the record drops back to state 0.
                    case 1:
                        enemyArr[enemyIdx].setHitbox(bodyBox);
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
                                                // Column 17, set to 1 on contact in state 0, is
                                                // cleared for every taking-part row when the actor
                                                // is at frame 8 of state 2 (frame 17 of state 3).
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
                                        enemySpriteArray[dataIdx].setHitbox(enemyBox);
                                        if (enemyBox.intersects(bodyBox)) {
                                            enemyOverlap = true;
                                        }
                                        break;
                                }
                            }

                        }
                        boolean playerOverlap = false;
                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
                            switch (enemies[enemyIdx][0]) {
                                default:
                                    break;

                                case 0:
                                case 2:
                                case 4:
                                    // blocked is only set on a frame where advance returned true
                                    // and the actor is still in state 2.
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
                            // playerOverlap counts any overlap, whether or not blocked was set.
                            playerOverlap = true;
                        }
                        if (!enemyOverlap && !playerOverlap) {
                            enemies[enemyIdx][3] = 0;
                        }
                        break;

                    case 2:
                        enemyArr[enemyIdx].setHitbox(bodyBox);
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
                                        bodyBox.dx = 0;
                                        bodyBox.dy = 0;
                                        break;

                                    case 2:
                                        if (mineBX > enemies[enemyIdx][1]) {
                                            bodyBox.dx -= (stepX * 3) / 2;
                                        }
                                        break;

                                    case 3:
                                        if (mineBX < enemies[enemyIdx][1]) {
                                            bodyBox.x += (stepX * 3) / 2;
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
                                        if (mineBY > enemies[enemyIdx][2]) {
                                            bodyBox.dy -= (tileHeight * 3) / 2;
                                        }
                                        break;

                                    case 1:
                                        if (mineBY < enemies[enemyIdx][2]) {
                                            bodyBox.y += (tileHeight * 3) / 2;
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        bodyBox.dx = 0;
                                        bodyBox.dy = 0;
                                        break;
                                }
                                break;
                        }
                        // This only acts when nothing earlier this frame set blocked. Setting
                        // blocked at once makes later state-2 and state-4 records in the same pass
                        // skip as well.
                        if (!blocked && (inRect(mineAX - camera.loadActorX, mineAY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)
                                || inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)
                                || inRect(mineCX - camera.loadActorX, mineCY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy))) {
                            blocked = true;
                            for (int recIdx = 0; recIdx < entityRecords.length; recIdx++) {
                                if (enemies[enemyIdx][4] != entityRecords[recIdx][1]) {
                                    continue;
                                }
                                if (playerX > entityRecords[recIdx][2]) {
                                    // The offsets are one stepX or tileHeight in size, signed from
                                    // entity minus player. When the coordinates are equal, the
                                    // previous value is kept.
                                    coinCount = -stepX;
                                }
                                if (playerX < entityRecords[recIdx][2]) {
                                    coinCount = stepX;
                                }
                                if (playerY > entityRecords[recIdx][3]) {
                                    panY = -tileHeight;
                                }
                                if (playerY < entityRecords[recIdx][3]) {
                                    panY = tileHeight;
                                }
                                // The camera target is clamped to 0 .. stepX * mapCols - 240. For
                                // example, stepX 16 and mapCols 40 give a limit of 400; an entity
                                // at x 50 gives 0, at x 300 gives 180, and at x 600 gives 400.
                                int targetX = Math.min(stepX * mapCols - 240, Math.max(0, entityRecords[recIdx][2] - 120));
                                // Being within one stepX of the target on either side counts as
                                // arrived, and coinCount is zeroed.
                                if (camera.loadActorX >= targetX - stepX
                                        && camera.loadActorX <= targetX + stepX) {
                                    coinCount = 0;
                                }
                                // Same clamp vertically with 200 and 368. For example, tileHeight
                                // 16 and mapRows 30 give a limit of 112, so an entity at y 250
                                // gives min(112, 50) = 50.
                                int targetY = Math.min(tileHeight * mapRows - 368, Math.max(0, entityRecords[recIdx][3] - 200));
                                if (camera.loadActorY >= targetY - tileHeight
                                        && camera.loadActorY <= targetY + tileHeight) {
                                    panY = 0;
                                }
                                freezeTimer = 1;
                                // The hint is drawn, and a press accepted, only once both offsets
                                // are zero. The press moves the record to state 4.
                                if (coinCount == 0
                                        && panY == 0) {
                                    // (animTimer / 10) % 2 flips every 10 ticks, lifting the hint
                                    // by tileHeight / 2 on alternate spans. With tileHeight 16,
                                    // animTimer 0-9 gives 0 and 10-19 gives 8. Anchor 20 is
                                    // Graphics.TOP | Graphics.LEFT (16 + 4), so the top-left of
                                    // the image sits hintImage.getHeight() above the entity.
                                    g.drawImage(hintImage, entityRecords[recIdx][2] - camera.loadActorX, entityRecords[recIdx][3] - camera.loadActorY - hintImage.getHeight() - ((animTimer / 10) % 2) * (tileHeight / 2), 20);
                                    if (isKeyN() || isKeyE()) {
                                        enemies[enemyIdx][3] = 4;
                                        clearInput();
                                    }
                                }
                            }

                        }
                        break;

                    case 4:
                        enemyArr[enemyIdx].setHitbox(bodyBox);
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
                                        bodyBox.dx = 0;
                                        bodyBox.dy = 0;
                                        break;

                                    case 2:
                                        if (mineBX > enemies[enemyIdx][1]) {
                                            bodyBox.dx -= (stepX * 3) / 2;
                                        }
                                        break;

                                    case 3:
                                        if (mineBX < enemies[enemyIdx][1]) {
                                            bodyBox.x += (stepX * 3) / 2;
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
                                        if (mineBY > enemies[enemyIdx][2]) {
                                            bodyBox.dy -= (tileHeight * 3) / 2;
                                        }
                                        break;

                                    case 1:
                                        if (mineBY < enemies[enemyIdx][2]) {
                                            bodyBox.y += (tileHeight * 3) / 2;
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        bodyBox.dx = 0;
                                        bodyBox.dy = 0;
                                        break;
                                }
                                break;
                        }
                        if (!blocked && (inRect(mineAX - camera.loadActorX, mineAY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)
                                || inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)
                                || inRect(mineCX - camera.loadActorX, mineCY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy))) {
                            blocked = true;
                            for (int recIdx = 0; recIdx < entityRecords.length; recIdx++) {
                                if (enemies[enemyIdx][4] != entityRecords[recIdx][1]) {
                                    continue;
                                }
                                // Signs here are the reverse of state 2, and the targets below are
                                // centred on playerX and playerY rather than on the linked entity.
                                if (playerX > entityRecords[recIdx][2]) {
                                    coinCount = stepX;
                                }
                                if (playerX < entityRecords[recIdx][2]) {
                                    coinCount = -stepX;
                                }
                                if (playerY > entityRecords[recIdx][3]) {
                                    panY = tileHeight;
                                }
                                if (playerY < entityRecords[recIdx][3]) {
                                    panY = -tileHeight;
                                }
                                int targetX = Math.min(stepX * mapCols - 240, Math.max(0, playerX - 120));
                                if (camera.loadActorX >= targetX - stepX
                                        && camera.loadActorX <= targetX + stepX) {
                                    coinCount = 0;
                                }
                                int targetY = Math.min(tileHeight * mapRows - 368, Math.max(0, playerY - 200));
                                if (camera.loadActorY >= targetY - tileHeight
                                        && camera.loadActorY <= targetY + tileHeight) {
                                    panY = 0;
                                }
                                freezeTimer = 1;
                                if (coinCount == 0
                                        && panY == 0) {
                                    // Unlike state 2, freezeTimer returns to 0 once both offsets
                                    // are zero. The record's own state is never changed in this
                                    // case.
                                    freezeTimer = 0;
                                }
                            }

                        }
                        break;

                    case 7:
                        enemyArr[enemyIdx].setHitbox(bodyBox);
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
                                        bodyBox.dx = 0;
                                        bodyBox.dy = 0;
                                        break;

                                    case 2:
                                        if (mineBX > enemies[enemyIdx][1]) {
                                            bodyBox.dx -= (stepX * 3) / 2;
                                        }
                                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
                                            blocked = true;
                                            playerHit = true;
                                        }
                                        break;

                                    case 3:
                                        if (mineBX < enemies[enemyIdx][1]) {
                                            bodyBox.x += (stepX * 3) / 2;
                                        }
                                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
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
                                        if (mineBY > enemies[enemyIdx][2]) {
                                            bodyBox.dy -= (tileHeight * 3) / 2;
                                        }
                                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
                                            blocked = true;
                                            playerHit = true;
                                        }
                                        break;

                                    case 1:
                                        if (mineBY < enemies[enemyIdx][2]) {
                                            bodyBox.y += (tileHeight * 3) / 2;
                                        }
                                        if (inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, bodyBox.x, bodyBox.y, bodyBox.dx, bodyBox.dy)) {
                                            blocked = true;
                                            playerHit = true;
                                        }
                                        break;

                                    case 2:
                                    case 3:
                                        bodyBox.dx = 0;
                                        bodyBox.dy = 0;
                                        break;
                                }
                                break;
                        }
                        if (playerHit) {
                            restartDelay = 16;
                            // Returning here leaves the remaining enemy records unmoved, unpainted
                            // and unadvanced until the next call; the current one has already been
                            // painted.
                            return;
                        }
                        break;
                }
            }
        }

    }

    /**
     * Paints blocks within 400 of the screen point, then sets blocked when a mine point lies in
     * any block within 600 of focusX, focusY. Columns: 0 index into extraTileSet; 1 and 2 world x
     * and y; 3 and 4 width and height.
     */
    private void updateBlocks(Graphics g) {
        for (int i = 0; i < blocks.length; i++) {
            int dist;
            if ((dist = distance(blocks[i][1], blocks[i][2], camera.loadActorX + 120, camera.loadActorY + 200)) <= 400) {
                extraTileSet[blocks[i][0]].paint(g, blocks[i][1] - camera.loadActorX, blocks[i][2] - camera.loadActorY, 0);
            }
        }

        for (int i = 0; i < blocks.length; i++) {
            int dist;
            if ((dist = distance(blocks[i][1], blocks[i][2], focusX, focusY)) <= 600) {
                if (inRect(mineAX - camera.loadActorX, mineAY - camera.loadActorY, blocks[i][1] - camera.loadActorX, blocks[i][2] - camera.loadActorY, blocks[i][3], blocks[i][4])
                        || inRect(mineBX - camera.loadActorX, mineBY - camera.loadActorY, blocks[i][1] - camera.loadActorX, blocks[i][2] - camera.loadActorY, blocks[i][3], blocks[i][4])
                        || inRect(mineCX - camera.loadActorX, mineCY - camera.loadActorY, blocks[i][1] - camera.loadActorX, blocks[i][2] - camera.loadActorY, blocks[i][3], blocks[i][4])) {
                    blocked = true;
                    // The first hit is enough, since further hits would only set the same flag.
                    break;
                }
            }
        }

    }

    public static int state = 0;
    public static int counter;
    public boolean controlsHidden;
    public static int gameMode;
    public static int energy;
    public static int animTimer;

    /**
     * Shared record tables, one row per object, with columns as the update methods use them.
     */
    public static short[][] lineRecords, arcRecords, enemyData, entityRecords, enemies, blocks;
    public Actor[] enemyArr;
    public AnimSet[] extraTileSet;
    public Image hintImage;

    public static int playerX, playerY, focusX, focusY, facing;
    public static Hitbox enemyBox;
    public static Hitbox bodyBox;
    public static int mineAX, mineAY, mineBX, mineBY, mineCX, mineCY;
    /**
     * These methods only ever set blocked to true; none of them clears it.
     */
    public static boolean blocked;
    public static int coinCount, panY, freezeTimer;
    public static int stepX, tileHeight, mapCols, mapRows;
    public static Image paintPathActors, backgroundImage;
    public Camera camera;

    public static int[] flags;
    public Actor[] enemySprites, enemySpriteArray;

    public static int restartDelay;
}

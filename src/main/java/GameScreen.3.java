import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Updatable
{
	public static int state = 0;
	public static int counter;
	public static int gameMode;
	public static int killCount;
	public static int energy;
	public static int animTimer;
	public int delay;
	public static int returnState;
	public static int hitTileX;
	public static int hitTileY;

	// Level data
	public static short[][] pathNodes;
	/**
	 * Each row holds one enemy: [0],[1] world x,y; [2] state; [3] facing 0..3; [4] cone width in
	 * degrees; [5],[6] cone start and end angle; [7] cone length; [8] path row; [10] how far walls
	 * shortened the cone; [11] tick counter; [12] spotted flag; [13]..[15] indexes into the path
	 * row; [16] animation set; [17] one-frame hold; [18],[19] phase lengths in ticks.
	 */
	public static short[][] enemyData;

	public static int alarmTimer;
	public static int buildMode;

	// Sprite arrays
	public Actor[] enemySpriteArray;

	public static int playerX;
	public static int playerY;
	public static Hitbox playerBox;
	public static Hitbox enemyBox;

	// Mine positions (world coordinates)
	public static int mineAX;
	public static int mineAY;
	public static int mineBX;
	public static int mineBY;
	public static int mineCX;
	public static int mineCY;

	// Game state flags
	public static boolean paused;
	public static boolean enemyKilled;
	public static boolean alerted;
	public static int freezeTimer;

	// Tile grid
	public static int stepX;
	public static int tileHeight;

	// Camera
	public Camera camera;

	/** Draws every enemy near the camera and runs its view cone and state machine. */
	private void drawEnemies(Graphics graphics)
	{
		for (int enemy = 0; enemy < enemyData.length; enemy++)
		{
			// The distance is measured from a point offset 120, 200 from the camera origin.
			int dist = distance(enemyData[enemy][0], enemyData[enemy][1], camera.x + 120, camera.y + 200);

			// Enemies with [16] above 1 are always handled; the others only within 600 px, or 1000
			// in mode 5.
			if (enemyData[enemy][16] > 1 || dist <= 400 * (gameMode == 5 ? 2 : 1) + 200)
			{
				// Sprites take screen coordinates: world position minus camera.
				enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
				enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);
				enemySpriteArray[enemy].paint(graphics);

				// In state 33 the cone and detection run only while [11] is even, so they blink as
				// [11] counts up.
				if (enemyData[enemy][2] != 33 || enemyData[enemy][2] == 33 && (enemyData[enemy][11] & 1) == 0)
				{
					short startAngle = enemyData[enemy][5];
					short endAngle = enemyData[enemy][6];
					// Folds angles back into 0..360: start -30 becomes 330 and end 390 becomes 30.
					// A start greater than the end then marks a cone that crosses 0.
					int start = startAngle < 0 ? 360 + startAngle : (int) startAngle;
					int end = endAngle > 360 ? endAngle - 360 : (int) endAngle;

					// States 8..19 have no view cone
					if (enemyData[enemy][2] < 8 || enemyData[enemy][2] > 19)
					{
						short ex = enemyData[enemy][0];
						short ey = enemyData[enemy][1];

						if (enemyData[enemy][2] >= 32)
						{
							// Red for states 32 and above, green otherwise.
							graphics.setColor(16711680);
						}
						else
						{
							graphics.setColor(65280);
						}

						short originX = ex;
						short originY = ey;
						// The length is shifted up 8 bits before the trig call and the result
						// shifted down, keeping 8 fractional bits until truncation to pixels.
						int leftX = ex + (cosTimes(enemyData[enemy][7] << 8, start) >> 8);
						int leftY = ey + (sinTimes(enemyData[enemy][7] << 8, start) >> 8);
						int rightX = ex + (cosTimes(enemyData[enemy][7] << 8, end) >> 8);
						int rightY = ey + (sinTimes(enemyData[enemy][7] << 8, end) >> 8);

						if (enemyData[enemy][16] <= 1)
						{
							// Cleared every frame, so a shortening from an earlier wall hit never
							// lingers. It stays 0 for enemies that skip clipping.
							enemyData[enemy][10] = 0;

							if (enemyData[enemy][2] < 32)
							{
								// Clip the cone edges against walls
								if (castRay(originX, originY, leftX, leftY, stepX / 4) == 1)
								{
									leftX = hitTileX;
									leftY = hitTileY;
								}

								if (castRay(originX, originY, rightX, rightY, stepX / 4) == 1)
								{
									rightX = hitTileX;
									rightY = hitTileY;
								}

								// For vertical facings both edge ends take the smaller Y, and for
								// horizontal facings the smaller X, so the far edge is straight.
								// [10] is measured to the left end only.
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

					// Detection runs only while unpaused, unfrozen and before state 32.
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
							// pointInRect test.
							if ((cornerDist = distance(cornersX[corner], cornersY[corner], enemyData[enemy][0], enemyData[enemy][1])) > enemyData[enemy][7] - enemyData[enemy][10] - 16)
							{
								reach = enemyData[enemy][7] - enemyData[enemy][10] - 16;
							}
							else
							{
								reach = cornerDist;
							}

							int angle = angleTo(cornersX[corner], cornersY[corner], enemyData[enemy][0], enemyData[enemy][1], 1);
							int tipX = enemyData[enemy][0] + (cosTimes(reach << 8, angle) >> 8);
							int tipY = enemyData[enemy][1] + (sinTimes(reach << 8, angle) >> 8);
							enemySpriteArray[enemy].getBounds(enemyBox);

							if (enemyData[enemy][16] <= 1)
							{
								// Grows the box by half a tile on each side. For example, stepX 16
								// adds 8 px left and right.
								enemyBox.x -= stepX / 2;
								enemyBox.y -= tileHeight / 2;
								enemyBox.width += stepX * 1;
								enemyBox.height += tileHeight * 1;
							}

							// Both boxes are in screen coordinates, which is why the mine and tip
							// positions subtract the camera.
							if (enemyBox.intersects(playerBox))
							{
								if (buildMode == 1)
								{
									// Holds the enemy still and unanimated for this frame only,
									// because [17] is cleared at the end of every update.
									enemyData[enemy][17] = 1;

									if (!alerted && (pointInRect(mineAX - camera.x, mineAY - camera.y, enemyBox.x, enemyBox.y, enemyBox.width, enemyBox.height)
											|| pointInRect(mineBX - camera.x, mineBY - camera.y, enemyBox.x, enemyBox.y, enemyBox.width, enemyBox.height)
											|| pointInRect(mineCX - camera.x, mineCY - camera.y, enemyBox.x, enemyBox.y, enemyBox.width, enemyBox.height)))
									{
										alerted = true;

										// Raising the alarm only ever shortens the timer, to at
										// most 20.
										if (alarmTimer > 20)
										{
											alarmTimer = 20;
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

										// Animation base by [16]: 0, 4, 20, 24 or 28, plus the
										// facing.
										switch (enemyData[enemy][16])
										{
											case 0:
												enemySpriteArray[enemy].setAnimation(0 + enemyData[enemy][3]);
												break;

											case 1:
												enemySpriteArray[enemy].setAnimation(4 + enemyData[enemy][3]);
												break;

											case 2:
												enemySpriteArray[enemy].setAnimation(20 + enemyData[enemy][3]);
												break;

											case 3:
												enemySpriteArray[enemy].setAnimation(24 + enemyData[enemy][3]);
												break;

											case 4:
												enemySpriteArray[enemy].setAnimation(28 + enemyData[enemy][3]);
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
												enemySpriteArray[enemy].setAnimation(0 + enemyData[enemy][3]);
												break;

											case 1:
												enemySpriteArray[enemy].setAnimation(4 + enemyData[enemy][3]);
												break;

											case 2:
												enemySpriteArray[enemy].setAnimation(20 + enemyData[enemy][3]);
												break;

											case 3:
												enemySpriteArray[enemy].setAnimation(24 + enemyData[enemy][3]);
												break;

											case 4:
												enemySpriteArray[enemy].setAnimation(28 + enemyData[enemy][3]);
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
												enemySpriteArray[enemy].setAnimation(0 + enemyData[enemy][3]);
												break;

											case 1:
												enemySpriteArray[enemy].setAnimation(4 + enemyData[enemy][3]);
												break;

											case 2:
												enemySpriteArray[enemy].setAnimation(20 + enemyData[enemy][3]);
												break;

											case 3:
												enemySpriteArray[enemy].setAnimation(24 + enemyData[enemy][3]);
												break;

											case 4:
												enemySpriteArray[enemy].setAnimation(28 + enemyData[enemy][3]);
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
												enemySpriteArray[enemy].setAnimation(0 + enemyData[enemy][3]);
												break;

											case 1:
												enemySpriteArray[enemy].setAnimation(4 + enemyData[enemy][3]);
												break;

											case 2:
												enemySpriteArray[enemy].setAnimation(20 + enemyData[enemy][3]);
												break;

											case 3:
												enemySpriteArray[enemy].setAnimation(24 + enemyData[enemy][3]);
												break;

											case 4:
												enemySpriteArray[enemy].setAnimation(28 + enemyData[enemy][3]);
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
							else if (buildMode != 1 && (enemyData[enemy][2] < 8 || enemyData[enemy][2] > 19) && (start >= end
									&& (angle >= start && angle <= 360 || angle >= 0 && angle <= end) || start < end && angle >= start && angle <= end)
									&& pointInRect(tipX - camera.x, tipY - camera.y, playerBox.x, playerBox.y, playerBox.width, playerBox.height))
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
					// [11] advances once per multiple of 5 of animTimer in states 8..33; walking
					// states 0..7 never count.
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

							// A spotted walker goes straight to state 32 without waiting for its
							// path.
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

								// Checked first so an animation already running is not set again.
								if (enemySpriteArray[enemy].animation != 20 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setAnimation(20 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] == enemyData[enemy][18] - 2)
							{
								enemySpriteArray[enemy].setAnimation(20 + enemyData[enemy][3]);
							}
							else if (enemyData[enemy][11] > enemyData[enemy][18])
							{
								// States 8..11 alternate with 20..23, lasting [18] and [19] ticks;
								// 12..15 pair with 24..27 and 16..19 with 28..31. The facing is
								// added to every base.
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

								if (enemySpriteArray[enemy].animation != 24 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setAnimation(24 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] == enemyData[enemy][18] - 2)
							{
								enemySpriteArray[enemy].setAnimation(24 + enemyData[enemy][3]);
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

								if (enemySpriteArray[enemy].animation != 28 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setAnimation(28 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] == enemyData[enemy][18] - 2)
							{
								enemySpriteArray[enemy].setAnimation(28 + enemyData[enemy][3]);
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

								if (enemySpriteArray[enemy].animation != 20 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setAnimation(20 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] > enemyData[enemy][19])
							{
								enemyData[enemy][2] = (short) (8 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
								enemySpriteArray[enemy].setAnimation(8 + enemyData[enemy][3]);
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

								if (enemySpriteArray[enemy].animation != 24 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setAnimation(24 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] > enemyData[enemy][19])
							{
								enemyData[enemy][2] = (short) (12 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
								enemySpriteArray[enemy].setAnimation(12 + enemyData[enemy][3]);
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

								if (enemySpriteArray[enemy].animation != 28 + enemyData[enemy][3])
								{
									enemySpriteArray[enemy].setAnimation(28 + enemyData[enemy][3]);
								}
							}
							else if (enemyData[enemy][11] > enemyData[enemy][19])
							{
								enemyData[enemy][2] = (short) (16 + enemyData[enemy][3]);
								enemyData[enemy][11] = 0;
								enemySpriteArray[enemy].setAnimation(16 + enemyData[enemy][3]);
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						// Enemy spotted the player or was hit
						case 32:
							switch (enemyData[enemy][16])
							{
								case 0:
									if (enemySpriteArray[enemy].animation != 0 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setAnimation(0 + enemyData[enemy][3]);
									}

									break;

								case 1:
									if (enemySpriteArray[enemy].animation != 4 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setAnimation(4 + enemyData[enemy][3]);
									}

									break;

								case 2:
									if (enemySpriteArray[enemy].animation != 20 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setAnimation(20 + enemyData[enemy][3]);
									}

									break;

								case 3:
									if (enemySpriteArray[enemy].animation != 24 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setAnimation(24 + enemyData[enemy][3]);
									}

									break;

								case 4:
									if (enemySpriteArray[enemy].animation != 28 + enemyData[enemy][3])
									{
										enemySpriteArray[enemy].setAnimation(28 + enemyData[enemy][3]);
									}

									break;

								default:
									break;
							}

							enemyData[enemy][11] = 0;
							// State 32 lasts a single update: it picks the matching animation,
							// resets the counter and moves on to 33.
							enemyData[enemy][2] = 33;
							enemyKilled = true;
							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						case 33:
							// After six counter ticks, the return leaves the whole method, so the
							// enemies after this one are neither drawn nor updated this frame.
							if (enemyData[enemy][11] > 5)
							{
								delay = 73;
								returnState = 20;

								return;
							}

							enemySpriteArray[enemy].setX(enemyData[enemy][0] - camera.x);
							enemySpriteArray[enemy].setY(enemyData[enemy][1] - camera.y);

							break;

						default:
							break;
					}

					// Enemies in states 32 and 33, or held by [17], are not animated.
					if (enemyData[enemy][2] < 32 && enemyData[enemy][17] == 0)
					{
						enemySpriteArray[enemy].animate(energy);
					}

					enemyData[enemy][17] = 0;
				}
			}
		}
	}

	/** Turns the enemy towards its next path node and moves the node indices on. */
	private void advanceAlongPath(int index)
	{
		// A path row is read in triples (x, y, facing): arriving at a triple's x or y applies that
		// triple's facing, then all three indexes move on by 3, so the row length should be a
		// multiple of 3.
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

		// Only two bases are used here: 0 when [16] is 0, otherwise 4.
		enemySpriteArray[index].setAnimation((enemyData[index][16] == 0 ? 0 : 4) + enemyData[index][3]);
		enemySpriteArray[index].setX(enemyData[index][0] - camera.x);
		enemySpriteArray[index].setY(enemyData[index][1] - camera.y);
	}

	/** Steps the enemy 3 pixels towards its current path node. */
	private void moveEnemy(int index)
	{
		// Facing 0 moves up (y falls) and 1 down, 2 moves left and 3 right, matching cone centres
		// 90, 270, 180 and 0. Other values do not move.
		switch (enemyData[index][3])
		{
			case 0:
				// The arrival test uses <= or >= because steps are 3 px. For example, at y 101
				// with a node at 100, the enemy moves to 98 and arrives next frame; it is not
				// snapped back.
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
}

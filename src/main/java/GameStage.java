/*
 * Runs one side-scrolling chase stage in which the hero keeps ahead of a rider, dodges obstacles
 * and moving effects, and reaches a bonus. Each frame, paint calls update for spawning and win
 * checks, draws the wrapping tile background, moves the effects, steps the obstacles and hero,
 * then the rider, and finally draws the progress HUD. tick reads keys through handleInput, which
 * sets hero states and scrollPending; updatePlayer uses scrollPending to advance distance and
 * scroll obstacles. The stage ends by setting GameScreen.bonusLevel and clearing GameScreen.stage:
 * 3 when the hero touches the bonus, 2 when the hero's state 8 or 9 animation ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameStage {

	public GameScreen canvas;
	public Actor obstacles[];
	public Actor hero;
	public Actor rider;
	public Actor hud;
	public Actor bonus;
        public Bounds[] hudIcons;
	public Vector effects;
	private Hitbox scratchA = new Hitbox();
	private Hitbox scratchB = new Hitbox();
	/**
	 * Static scratch arrays shared by collides and firstGroupCollides; every call overwrites them,
	 * so boxes must not be kept between calls.
	 */
	private static Hitbox firstHitboxes[] = new Hitbox[16];

	private static Hitbox secondHitboxes[] = new Hitbox[16];
	static {
		for (int i = 0; i < firstHitboxes.length; i++) {
			firstHitboxes[i] = new Hitbox();
			secondHitboxes[i] = new Hitbox();
		}
	}
	public boolean chaseStarted;
	public boolean finishing;
	public int tick;
	public int distance;
	public int resetY;
	public int minX;
	public boolean running;
	public int frameCount;
	public boolean scrollPending;
	public int obstacleSpacing;
	public int obstacleOffsets[];
	public Bounds tiles[];
	public int tileWidth;
	public int tileOffsets[];
	public byte nextAction;

	/**
	 * Drawing order sets layering: background first, player layer and obstacles next, rider over
	 * them, HUD last. Until running is set, nothing moves and the canvas overlay is drawn on top.
	 */
	public final void paint(Graphics graphics) {
		if (running) {
			update();
		}
		paintBackground(graphics);
		if (running) {
                    paintEffects(graphics);
		}
		if (running) {
                    updateEffects();
		}
		if (running && finishing) {
			bonus.paint(graphics);
			bonus.animate(40);
			if (hero.state == 3 || hero.state == 5)
				bonus.setX(bonus.x - 10);
		}
		// every few frames the player layer is shifted one pixel down
		int shakeOffset = 0;
		// frameCount runs 1..11 and resets on the 11th frame, so one frame in eleven draws the
		// player layer 1 pixel lower.
		if (++frameCount > 10) {
			frameCount = 0;
			shakeOffset = 1;
		}
		if (!running)
			shakeOffset = 0;
		graphics.translate(0, shakeOffset);
		updatePlayer(graphics);
		// The translation is undone before the rider and HUD, so only hero, obstacles and distance
		// scrolling are shifted.
		graphics.translate(0, -shakeOffset);
		updateRider(graphics);
		if (running)
			paintHud(graphics);
		if (!running) {
                    canvas.paintOverlay(graphics);
		}
	}

	private void updateRider(Graphics graphics) {
		// The rider only chases once chaseStarted is set, after distance passes 1875.
		if (rider.state == 0 && chaseStarted) {
			rider.paint(graphics);
			if (!running)
				return;
			// The rider falls back 8 per frame while the hero is in state 2, 2 per frame in states
			// 3 or 5, and otherwise gains 4 per frame.
			if (hero.state == 3 || hero.state == 5 || hero.state == 2) {
				if (hero.state == 2) {
					if (distance > 3750)
						rider.setX(rider.x - 8);
					else
						rider.setX(rider.x - 8);
				} else {
					if (distance > 3750)
						rider.setX(rider.x - 2);
					else
						rider.setX(rider.x - 2);
				}
			} else {
				if (distance > 3750)
					rider.setX(rider.x + 4);
				else
					rider.setX(rider.x + 4);
			}
			rider.animate(GameScreen.frameTime);
			// obstacles must be at least as long as obstacleOffsets.
			for (int i = 0; i < obstacleOffsets.length; i++) {
				// An obstacle hit sends the rider to state 3 while the hero is in 3 or 5, to state
				// 4 while the hero is in 2, and otherwise to state 5; each of these plays once and
				// returns to state 0 below.
				if (collides(obstacles[i], rider)) {
					if (hero.state == 5 || hero.state == 3) {
						if (rider.state != 3)
							rider.setState(3);
					} else if (hero.state == 2)
						rider.setState(4);
					else
						rider.setState(5);
				}
				// While finishing, a bonus overlapping an obstacle is pushed 100 right each frame
				// until it is clear.
				if (collides(obstacles[i], bonus) && finishing)
					bonus.setX(bonus.x + 100);
			}

		} else if (rider.state == 4) {
			rider.paint(graphics);
			// animate returning false marks the end of the one-shot animation, after which the
			// rider chases again from resetY.
			if (!rider.animate(50)) {
				rider.setState(0);
				rider.setY(resetY);
			}
		} else if (rider.state == 5) {
			rider.paint(graphics);
			if (!rider.animate(GameScreen.frameTime)) {
				rider.setState(0);
				rider.setY(resetY);
			}
		} else if (rider.state == 6) {
			rider.paint(graphics);
			if (hero.state == 3 || hero.state == 5)
				rider.setX(rider.x - 15);
			if (!rider.animate(GameScreen.frameTime)) {
				rider.setState(0);
			}
		} else if (rider.state == 3) {
			rider.paint(graphics);
			if (!rider.animate(GameScreen.frameTime)) {
				rider.setState(0);
				rider.setY(resetY);
			}
		} else if (rider.state == 2) {
			rider.paint(graphics);
			rider.animate(GameScreen.frameTime);
		} else {
			rider.paint(graphics);
			rider.animate(GameScreen.frameTime);
		}
		// Only a touch by the rider's first hitbox group counts as a catch; the hero goes to state
		// 9, whose finished animation ends the stage with bonusLevel 2.
		if (firstGroupCollides(rider, hero)) {
			rider.setState(2);
			hero.setState(9);
			rider.setY(resetY);
			hero.setY(resetY);
			hero.setX(rider.x + 45);
		}
	}

	private void paintHud(Graphics graphics) {
		graphics.setColor(155, 0, 155);
		graphics.fillRect(10, 10, 220, 10);
		// distance is scaled onto the 220-pixel bar; distance 2500 gives 110, so the marker sits
		// at x 120.
		int progressX = distance * 220 / 5000;
		graphics.setColor(0, 155, 155);
		graphics.fillRect(10 + progressX, 10, 10, 10);
		hud.paint(graphics);
		// The hero-rider gap uses the same scale: a gap of 500 gives 22 pixels, and the rider icon
		// is drawn only while it stays right of the bar start at x 10.
		int gapX = (hero.x - rider.x) * 220 / 5000;
		if (hero.state != 0 && hero.state != 2) {
			hudIcons[1].draw(graphics, 10 + progressX, 20, 0);
			if (10 + progressX - gapX > 10)
				hudIcons[2].draw(graphics, 10 + progressX - gapX, 20, 0);
		}
	}

	private void update() {
		// Once a captured hero (state 2) has the rider past x -240, the hero re-enters at x 240 in
		// state 0, moved 80 right for each obstacle it overlaps.
		if (hero.state == 2 && rider.state == 0 && rider.x < -240) {
			hero.setY(resetY);
			hero.setX(240);
			hero.setState(0);
			for (int i = 0; i < obstacleOffsets.length; i++)
				if (collides(obstacles[i], hero))
					hero.setX(hero.x + 80);

		}
		tick++;
		// The first matching range wins: 80 frames for distance 1667..4165, 30 from 4166 up,
		// otherwise 150.
		int spawnInterval = 150;
		if (distance > 1666 && distance < 4166)
			spawnInterval = 80;
		else if (distance > 4166 && distance < 3750)
			spawnInterval = 40;
		else if (distance > 3750)
			spawnInterval = 30;
		// Effects spawn only past distance 625 and stop once finishing is set.
		if (tick % spawnInterval == 0 && distance > 625 && !finishing) {
                        effects.addElement(new Effect(randomRange(1, 2)));
		}
		// finishing is never cleared here; it shows the bonus and ends spawning.
		if (distance > 4375)
			finishing = true;
		if (collides(bonus, hero)) {
			GameScreen.bonusLevel = 3;
			GameScreen.stage = null;
			return;

		}
	}

	private static int randomRange(int l, int h) {
		// Picks from l to h inclusive: for 1 and 2, nextInt % 2 gives -1, 0 or 1, its absolute
		// value 0 or 1, and adding 1 gives 1 or 2.
		return Math.abs(GameScreen.random.nextInt() % ((h + 1) - l)) + l;
	}

	private void paintEffects(Graphics graphics) {
		for (int i = 0; i < effects.size(); i++) {
			Effect effect = ((Effect) effects.elementAt(i));
			effect.paint(graphics);
		}

	}

	private void updateEffects() {
		for (int i = 0; i < effects.size(); i++) {
			Effect effect = ((Effect) effects.elementAt(i));
			effect.tick();
			if (effect.actor.x < -120) {
				// i-- keeps the loop on the element that shifts into the removed slot.
				effects.removeElementAt(i--);
				continue;
			}
			// Any effect touching the hero knocks it into state 8; the rider is hit only after
			// chaseStarted.
			if (collides(effect.actor, hero))
				hero.setState(8);
			// A kind 1 effect sends the rider to state 6, which pushes it 15 left per frame while
			// the hero is in state 3 or 5; other kinds send it to state 3.
			if (collides(effect.actor, rider) && chaseStarted)
				if (effect.kind == 1)
					rider.setState(6);
				else
					rider.setState(3);
		}

	}

	private void updatePlayer(Graphics graphics) {
		for (int i = 0; i < obstacleOffsets.length; i++) {
			// Obstacle positions come from obstacleOffsets every frame, so the offsets are what
			// scrolling changes.
			obstacles[i].setX(obstacleOffsets[i]);
			obstacles[i].paint(graphics);
			obstacles[i].animate(GameScreen.frameTime);
		}

		for (int i = 0; i < obstacleOffsets.length; i++) {
			hero.getBounds(scratchA);
			obstacles[i].getBounds(scratchB);
			// Only the first overlapping obstacle is handled: a hero whose y is above the
			// obstacle's bottom edge crashes into state 8, otherwise the hero is pushed 32 right.
			if (scratchA.intersects(scratchB)) {
				if (hero.y < scratchB.y + scratchB.height) {
					if (hero.state != 8)
						hero.setState(8);
				} else {
					hero.x += 32;
				}
				break;
			}
		}

		// States 0, 2 and 5 scroll every frame; in states 0 and 2 obstacles scroll but distance
		// does not grow.
		if (hero.state == 2 || hero.state == 0)
			scrollPending = true;
		if (hero.state == 5)
			scrollPending = true;
		if (!running)
			scrollPending = false;
		if (scrollPending) {
			if (hero.state != 2 && hero.state != 0)
				distance += 10;
			if (distance > 1875)
				chaseStarted = true;
			for (int i = 0; i < obstacleOffsets.length; i++) {
				obstacleOffsets[i] -= 10;
				// An obstacle fully off the left edge jumps 3 * obstacleSpacing right; with
				// obstacleSpacing 100, offset -100 becomes 200.
				if (obstacleOffsets[i] + obstacleSpacing <= 0)
					obstacleOffsets[i] += 3 * obstacleSpacing;
			}

			// scrollPending is cleared after one step, so a right press from handleInput scrolls
			// once per tick.
			scrollPending = !scrollPending;
		}
		if (hero.state == 5) {
			hero.paint(graphics);
			if (!hero.animate(GameScreen.frameTime)) {
				hero.setY(resetY);
				hero.setState(1);
			}
		} else if (hero.state == 4) {
			hero.paint(graphics);
			if (!hero.animate(GameScreen.frameTime)) {
				hero.setY(resetY);
				hero.setState(1);
			}
		} else if (hero.state == 3) {
			hero.paint(graphics);
			if (!hero.animate(GameScreen.frameTime))
				hero.setState(1);
		} else if (hero.state == 0) {
			// Walking back in, the hero moves 10 left per frame; at minX it becomes state 1 and
			// the rider restarts in state 0 at resetY.
			hero.paint(graphics);
			hero.setX(hero.x - 10);
			if (hero.x < minX) {
				hero.setX(minX);
				hero.setState(1);
				rider.setState(0);
				rider.setY(resetY);
			}
			hero.animate(GameScreen.frameTime);
		} else if (hero.state == 7) {
			hero.paint(graphics);
			if (!hero.animate(GameScreen.frameTime))
				hero.setState(1);
		} else if (hero.state == 9) {
			hero.paint(graphics);
			if (!hero.animate(GameScreen.frameTime)) {
				GameScreen.bonusLevel = 2;
				GameScreen.stage = null;
			}
		} else if (hero.state == 8) {
			// The crash moves the hero 5 left and 10 down per frame; when it ends, the hero is
			// reset and the stage ends with bonusLevel 2.
			hero.paint(graphics);
			hero.setX(hero.x - 5);
			hero.setY(hero.y + 10);
			if (!hero.animate(GameScreen.frameTime)) {
				hero.setState(1);
				hero.setY(resetY);
				hero.setX(minX);
				GameScreen.bonusLevel = 2;
				GameScreen.stage = null;
			}
		} else if (hero.state == 9) {
			hero.paint(graphics);
			hero.animate(GameScreen.frameTime);
		} else {
			hero.paint(graphics);
			hero.animate(GameScreen.frameTime);
		}
	}

	private void paintBackground(Graphics graphics) {
		int scrollSpeed = 10;
		if (!running)
			scrollSpeed = 0;
		for (int j = 0; j < tileOffsets.length; j++) {
			// Tiles are drawn in reverse index order; tiles scroll 10 per frame only while
			// running.
			tiles[tileOffsets.length - j - 1].draw(graphics, tileOffsets[j], 0, 0);
			tileOffsets[j] -= scrollSpeed;
			// With 3 tiles 240 wide, a tile reaching x -240 jumps to 480, behind the other two.
			if (tileOffsets[j] + tileWidth <= 0)
				tileOffsets[j] += tileOffsets.length * tileWidth;
		}

	}

	/**
	 * Before running, fire or key 5 starts the stage. Afterwards input is ignored while the hero
	 * is in state 0, 2 or 8 or the rider is in state 2, and holding key 0 or 1 blocks every other
	 * key.
	 */
	private byte handleInput() {
		if (!running) {
			if (canvas.isFire() || (canvas.isKey5()))
				running = true;
			return 0;
		}
		if (hero.state != 8 && rider.state != 2 && hero.state != 2 && hero.state != 0) {
			if (!canvas.isKey0() && !canvas.isKey1()) {
				// Up or key 2 jumps into state 5 unless the hero is in state 3, 4 or 5; right or
				// key 6 scrolls and enters state 3 unless in 4 or 5; holding key 7 skips the down
				// checks.
				if (!canvas.isUp() && !canvas.isKey2() || hero.state == 5 || hero.state == 4 || hero.state == 3) {
					if (!canvas.isKey6() && !canvas.isRight() || hero.state == 5 || hero.state == 4) {
						if (!canvas.isKey7()) {
							if (!canvas.isKey8() && !(canvas.isDown())) {
								// Down or key 8 enters state 7 from states 1, 3 or 7; with none of
								// these keys and no key 9, state 3 falls back to 1.
								if (!canvas.isKey9() && hero.state == 3)
									hero.setState(1);
							} else if (hero.state == 3 || hero.state == 7 || hero.state == 1)
								hero.setState(7);
						}
					} else {
						scrollPending = true;
						if (hero.state != 3)
							hero.setState(3);
					}
				} else {
					hero.setState(5);
					canvas.clearInput();
				}
			}

			return nextAction;
		} else {
			return 0;
		}
	}

	public final void tick() {
		// Input is read per tick, while all movement happens in paint.
		handleInput();
	}

	private static boolean collides(Actor a, Actor b) {
		for (int groupCountA = a.getHitboxGroupCount(), i = 0; i < groupCountA; i++) {
 			int boxCountA = a.getHitboxes(firstHitboxes, i);

			for (int j = 0; j < boxCountA; j++) {
				Hitbox boxA = firstHitboxes[j];
				// Box offsets are relative, so the actor's position is added in place after each
				// fresh fill.
				boxA.x += a.x;
				boxA.y += a.y;
 				int groupCountB = b.getHitboxGroupCount();
 
 				for (int m = 0; m < groupCountB; m++) {
					// secondHitboxes is refilled for every box of a, so b's position is never
					// added twice.
					int boxCountB = b.getHitboxes(secondHitboxes, m);

					for (int k = 0; k < boxCountB; k++) {
						Hitbox boxB = secondHitboxes[k];
						boxB.x += b.x;
						boxB.y += b.y;
						if (boxB.intersects(boxA))
							return true;
					}

				}

			}

		}

		return false;
	}

	// true only when the first hitbox group of a is the one that touches b
	private static boolean firstGroupCollides(Actor a, Actor b) {
		int groupCountA = a.getHitboxGroupCount();
		for (int i = 0; i < groupCountA; i++) {
			int boxCountA = a.getHitboxes(firstHitboxes, i);
			for (int j = 0; j < boxCountA; j++) {
				Hitbox boxA = firstHitboxes[j];
				boxA.x += a.x;
				boxA.y += a.y;
				int groupCountB = b.getHitboxGroupCount();
				for (int m = 0; m < groupCountB; m++) {
					int boxCountB = b.getHitboxes(secondHitboxes, m);
					for (int k = 0; k < boxCountB; k++) {
						Hitbox boxB = secondHitboxes[k];
						boxB.x += b.x;
						boxB.y += b.y;
						if (boxB.intersects(boxA))
							return i == 0;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Inner class, so tick reads the stage's hero state.
	 */
	private final class Effect {
		public int startX;
		public int kind;
		public Actor actor;

		Effect(int kind) {
			startX = 0;
			this.kind = 0;
			// Every effect starts at x 360 with the kind drawn at its spawn; its model is loaded
			// anew for each spawn.
			startX = 360;
			this.kind = kind;
			// kind selects which animation and model resources build the effect's actor, which
			// starts at x 360, y 0.
			switch (kind) {
			case 1: {
				AnimSet[] set = Resources.loadAnims(30729);
				SpriteModel flame;
				(flame = Resources.loadModel(30721)).parts = set;
				actor = new Actor();
				actor.model = flame;
				actor.setState(0);
				actor.setX(startX);
				actor.setY(0);
				break;
			}
			case 2: {
				AnimSet[] set = Resources.loadAnims(30733);
				SpriteModel flame;
				(flame = Resources.loadModel(30725)).parts = set;
				actor = new Actor();
				actor.model = flame;
				actor.setState(0);
				actor.setX(startX);
				actor.setY(0);
				break;
			}
			default:
				break;
			}
		}

		public final void paint(Graphics graphics) {
			actor.paint(graphics);
		}

		public final void tick() {
			// Effects move 12 left per frame while the hero is in state 3, otherwise 8.
			if (hero.state == 3)
				actor.setX(actor.x - 12);
			else
				actor.setX(actor.x - 8);
			actor.animate(40);
		}
	}
}

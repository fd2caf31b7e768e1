/*
 * Runs one side-scrolling level: each call to paint2 spawns and moves hazard effects, scrolls the
 * background layers and the enemies placed at bgOffsets, and steps the hero and ally through
 * numbered state machines. handleInput, reached through update, changes hero states and the
 * one-frame scrolling flag that paintActors reads. The methods share progress in distance, which
 * starts spawning, wakes the ally and ends the level. Collision tests write into static scratch
 * rectangles. Leaving the level sets GameScreen.bonusLevel (3 on reaching the goal, 2 after hero
 * state 8 or 9 finishes) and clears GameScreen.soundPlayer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameLevel
{

  public static int screenHeight = 272;

  /**
   * For each frame index of sprite1 it fills hurtBoxes, shifts each box by sprite1's offset, then
   * refills attackBoxes from every frame of sprite2 and tests each pair. It returns true at the
   * first overlap. The shared static arrays are overwritten on each call.
   */
  public static boolean collides(Sprite sprite1, Sprite sprite2)
  {
    boolean collides;
    collides = false;
    int  n1 = sprite1.frameCount();
    for (int l = 0; l < n1; l++)
    {
      int n2 = sprite1.collectRects(hurtBoxes, l);
      for (int i1 = 0; i1 < n2; i1++)
      {
        Rect rect1 = hurtBoxes[i1];
        rect1.x += sprite1.offsetX;
        rect1.y += sprite1.offsetY;
        int  n3 = sprite2.frameCount();
        for (int j1 = 0; j1 < n3; j1++)
        {
          int n4 = sprite2.collectRects(attackBoxes, j1);
          for (int i2 = 0; i2 < n4; i2++)
          {
            Rect rect2 = attackBoxes[i2];
            rect2.x += sprite2.offsetX;
            rect2.y += sprite2.offsetY;
            if (rect2.overlaps(rect1))
              return true;
          }

        }

      }

    }

    return collides;
  }

  /**
   * Same search as collides, but it stops at the first overlapping pair. If that pair was found
   * while scanning a later frame of sprite1, it returns false without looking further.
   */
  public static boolean collidesAtStart(Sprite sprite1, Sprite sprite2)
  {
    boolean flag;
    flag = false;
    int  n1 = sprite1.frameCount();
    for (int k1 = 0; k1 < n1; k1++)
    {
      int n2 = sprite1.collectRects(hurtBoxes, k1);
      for (int i2 = 0; i2 < n2; i2++)
      {
        Rect rect1 = hurtBoxes[i2];
        rect1.x += sprite1.offsetX;
        rect1.y += sprite1.offsetY;
        int  n3 = sprite2.frameCount();
        for (int j2 = 0; j2 < n3; j2++)
        {
          int n4 = sprite2.collectRects(attackBoxes, j2);
          for (int l2 = 0; l2 < n4; l2++)
          {
            Rect rect2 = attackBoxes[l2];
            rect2.x += sprite2.offsetX;
            rect2.y += sprite2.offsetY;
            if (rect2.overlaps(rect1))
            {
              // Only a hit in the first frame of the first sprite counts
              if (k1 == 0)
                flag = true;
              return flag;
            }
          }

        }

      }

    }

    return flag;
  }

  public void updateSpawns()
  {
    // When hero is in state 2 and the ally has walked past x -240, the hero is put back on the
    // ground at x 240 in state 0. It is then pushed 80 pixels right for each enemy it overlaps.
    if (hero.getState() == 2 && ally.getState() == 0 && ally.getX() < -240)
    {
      hero.setY(groundY);
      hero.setX(240);
      hero.setState(0);
      for (int i = 0; i < bgOffsets.length; i++)
        if (collides(enemies[i], hero))
          hero.setX(hero.getX() + 80);

    }
    spawnTimer++;
    // The spawn interval in frames shrinks with progress. For example, distance 2000 gives 80, so
    // an effect spawns every 80th frame, and distance 4200 gives 30.
    int j = 150;
    if (distance > 1666 && distance < 4166)
      j = 80;
    else
    if (distance > 4166 && distance < 3750)
      j = 40;
    else
    if (distance > 3750)
      j = 30;
    // Nothing spawns before distance 625 or after the level has ended.
    if (spawnTimer % j == 0 && distance > 625 && !levelEnded)
    {
      sprites.addElement(new Effect(randomInt(1, 2)));
    }
    if (distance > 4375)
      levelEnded = true;
    if (collides(goal, hero))
    {
      GameScreen.bonusLevel = 3;
      GameScreen.soundPlayer = null;
      return;
    } else
    {
      return;
    }
  }

  /**
   * The remainder of nextInt() lies between -(j-i) and j-i, so its absolute value plus i falls in
   * i..j inclusive. For example, (1, 2) yields 1 or 2.
   */
  public int randomInt(int i, int j)
  {
    int k = GameScreen.random.nextInt() % (j + 1 - i);
    return Math.abs(k) + i;
  }

  public void paintSprites(Graphics g)
  {
    for (int i = 0; i < sprites.size(); i++)
    {
      Effect effect = (Effect)sprites.elementAt(i);
      effect.paint(g);
    }
  }

  public void updateSprites()
  {
    for (int i = 0; i < sprites.size(); i++)
    {
      Effect effect = (Effect)sprites.elementAt(i);
      effect.update();
      if (effect.sprite.getX() < -120)
      {
        // Decrementing i keeps the element that shifts into this index from being skipped. Effects
        // are dropped once they pass x -120.
        sprites.removeElementAt(i--);
        continue;
      }
      // A hit puts the hero in state 8. A hit on the ally counts only while allyActive, and kind 1
      // gives ally state 6 while other kinds give state 3.
      if (collides(effect.sprite, hero))
        hero.setState(8);
      if (collides(effect.sprite, ally) && allyActive)
        if (effect.kind == 1)
          ally.setState(6);
        else
          ally.setState(3);
    }

  }

  public void paintActors(Graphics g)
  {
    for (int i = 0; i < bgOffsets.length; i++)
    {
      // Enemies are positioned from bgOffsets each frame, so they move with the scrolled offsets
      // below.
      enemies[i].setX(bgOffsets[i]);
      enemies[i].paint(g);
      enemies[i].step(GameScreen.animSpeed);
    }

    for (int j = 0; j < bgOffsets.length; j++)
    {
      hero.getBounds(heroBox);
      enemies[j].getBounds(enemyBox);
      // Only the first overlapping enemy is handled. If the hero's offsetY is above that enemy's
      // bottom edge, the hero switches to state 8. Otherwise the hero is pushed 32 pixels right.
      if (heroBox.overlaps(enemyBox))
      {
        if (hero.offsetY < enemyBox.y + enemyBox.height)
        {
          if (hero.getState() != 8)
            hero.setState(8);
        } else
        {
          hero.offsetX += 32;
        }
        break;
      }
    }

    if (hero.getState() == 2 || hero.getState() == 0)
      scrolling = true;
    if (hero.getState() == 5)
      scrolling = true;
    if (!running)
      scrolling = false;
    // Progress grows by 10 per scrolling frame, except in hero states 2 and 0, and past 1875 the
    // ally becomes active.
    if (scrolling)
    {
      if (hero.getState() != 2 && hero.getState() != 0)
        distance += 10;
      if (distance > 1875)
        allyActive = true;
      for (int k = 0; k < bgOffsets.length; k++)
      {
        bgOffsets[k] -= 10;
        // An offset that has moved scrollStep past the left edge jumps forward by three
        // scrollSteps. For example, with scrollStep 200, -200 becomes 400.
        if (bgOffsets[k] + scrollStep <= 0)
          bgOffsets[k] += 3 * scrollStep;
      }

      // Scrolling is cleared after one frame, so the hero's state or handleInput must set it again
      // on the next frame.
      scrolling = !scrolling;
    }
    if (hero.getState() == 5)
    {
      hero.paint(g);
      // States 5 and 4 play their animation until step returns false, then return the hero to
      // groundY in state 1.
      if (!hero.step(GameScreen.animSpeed))
      {
        hero.setY(groundY);
        hero.setState(1);
      }
    } else
    if (hero.getState() == 4)
    {
      hero.paint(g);
      if (!hero.step(GameScreen.animSpeed))
      {
        hero.setY(groundY);
        hero.setState(1);
      }
    } else
    if (hero.getState() == 3)
    {
      hero.paint(g);
      if (!hero.step(GameScreen.animSpeed))
        hero.setState(1);
    } else
    if (hero.getState() == 0)
    {
      hero.paint(g);
      // In state 0 the hero walks left 10 pixels a frame. On reaching minX it settles in state 1,
      // and the ally is reset to state 0 on the ground.
      hero.setX(hero.getX() - 10);
      if (hero.getX() < minX)
      {
        hero.setX(minX);
        hero.setState(1);
        ally.setState(0);
        ally.setY(groundY);
      }
      hero.step(GameScreen.animSpeed);
    } else
    if (hero.getState() == 7)
    {
      hero.paint(g);
      if (!hero.step(GameScreen.animSpeed))
        hero.setState(1);
    } else
    if (hero.getState() == 9)
    {
      hero.paint(g);
      if (!hero.step(GameScreen.animSpeed))
      {
        GameScreen.bonusLevel = 2;
        GameScreen.soundPlayer = null;
        return;
      }
    } else
    if (hero.getState() == 8)
    {
      hero.paint(g);
      // In state 8 the hero drifts 5 left and 10 down each frame. When the animation ends it is
      // reset, and the level exits with bonusLevel 2.
      hero.setX(hero.getX() - 5);
      hero.setY(hero.getY() + 10);
      if (!hero.step(GameScreen.animSpeed))
      {
        hero.setState(1);
        hero.setY(groundY);
        hero.setX(minX);
        GameScreen.bonusLevel = 2;
        GameScreen.soundPlayer = null;
        return;
      }
    } else
    if (hero.getState() == 9)
    {
      hero.paint(g);
      hero.step(GameScreen.animSpeed);
    } else
    {
      hero.paint(g);
      heroDone = hero.step(GameScreen.animSpeed);
    }
  }

  public void paintAlly(Graphics g)
  {
    // In state 0 the ally only moves while it is active and the game is running. It drifts left 8
    // a frame when the hero is in state 2, left 2 in states 3 or 5, and otherwise right 4.
    if (ally.getState() == 0 && allyActive)
    {
      ally.paint(g);
      if (!running)
        return;
      if (hero.getState() == 3 || hero.getState() == 5 || hero.getState() == 2)
      {
        if (hero.getState() == 2)
        {
          if (distance > 3750)
            ally.setX(ally.getX() - 8);
          else
            ally.setX(ally.getX() - 8);
        } else
        if (distance > 3750)
          ally.setX(ally.getX() - 2);
        else
          ally.setX(ally.getX() - 2);
      } else
      if (hero.getState() == 2)
      {
        if (distance > 3750)
          ally.setX(ally.getX() + 4);
        else
          ally.setX(ally.getX() + 4);
      } else
      if (distance > 3750)
        ally.setX(ally.getX() + 4);
      else
        ally.setX(ally.getX() + 4);
      ally.step(GameScreen.animSpeed);
      for (int i = 0; i < bgOffsets.length; i++)
      {
        // An enemy hit on the ally picks its reaction from the hero's state: 3 after hero states 5
        // or 3, 4 after state 2, and 5 otherwise. Once the level has ended, the goal is pushed 100
        // right for each enemy that overlaps it.
        if (collides(enemies[i], ally))
          if (hero.getState() == 5 || hero.getState() == 3)
          {
            if (ally.getState() != 3)
              ally.setState(3);
          } else
          if (hero.getState() == 2)
            ally.setState(4);
          else
            ally.setState(5);
        if (collides(enemies[i], goal) && levelEnded)
          goal.setX(goal.getX() + 100);
      }

    } else
    if (ally.getState() == 4)
    {
      ally.paint(g);
      // State 4 always steps with 50 rather than GameScreen.animSpeed.
      if (!ally.step(50))
      {
        ally.setState(0);
        ally.setY(groundY);
      }
    } else
    if (ally.getState() == 5)
    {
      ally.paint(g);
      if (!ally.step(GameScreen.animSpeed))
      {
        ally.setState(0);
        ally.setY(groundY);
      }
    } else
    if (ally.getState() == 6)
    {
      ally.paint(g);
      // In state 6 the ally is pushed back 15 a frame while the hero is in states 3 or 5. Unlike
      // states 3, 4 and 5, it returns to state 0 without a reset of y.
      if (hero.getState() == 3 || hero.getState() == 5)
        ally.setX(ally.getX() - 15);
      if (!ally.step(GameScreen.animSpeed))
        ally.setState(0);
    } else
    if (ally.getState() == 3)
    {
      ally.paint(g);
      if (!ally.step(GameScreen.animSpeed))
      {
        ally.setState(0);
        ally.setY(groundY);
      }
    } else
    if (ally.getState() == 2)
    {
      ally.paint(g);
      ally.step(GameScreen.animSpeed);
    } else
    {
      ally.paint(g);
      ally.step(GameScreen.animSpeed);
    }
    // The check runs after every ally branch. A first-frame contact puts ally state 2 and hero
    // state 9 side by side, 45 apart, and the end of hero state 9 then exits the level.
    if (collidesAtStart(ally, hero))
    {
      ally.setState(2);
      hero.setState(9);
      ally.setY(groundY);
      hero.setY(groundY);
      hero.setX(ally.getX() + 45);
    }
  }

  public void paintHud(Graphics g)
  {
    g.setColor(155, 0, 155);
    g.fillRect(10, 10, 220, 10);
    // Progress maps onto a 220-pixel bar. For example, distance 2500 gives 110, so the marker sits
    // at x 120.
    int i = distance * 220 / 5000;
    g.setColor(0, 155, 155);
    g.fillRect(10 + i, 10, 10, 10);
    marker.paint(g);
    int anchor = 0;
    // The hero-to-ally gap uses the same scale. The ally icon is drawn only while it would land
    // right of the bar's start at x 10.
    int j = (hero.getX() - ally.getX()) * 220 / 5000;
    if (hero.getState() != 0 && hero.getState() != 2)
    {
      hudIcons[1].draw(g, 10 + i, 20, anchor);
      if (10 + i - j > 10)
        hudIcons[2].draw(g, 10 + i - j, 20, anchor);
    }
  }

  public void paintBackground(Graphics g)
  {
    int i = 10;
    if (!running)
      i = 0;
    for (int j = 0; j < layerOffsets.length; j++)
    {
      // Layers are drawn in reverse array order. Each offset moves left 10 while running and wraps
      // by the total strip width. For example, with 2 layers of width 240, -240 becomes 240.
      bgLayers[layerOffsets.length - j - 1].draw(g, layerOffsets[j], 0, 0);
      layerOffsets[j] -= i;
      if (layerOffsets[j] + layerWidth <= 0)
        layerOffsets[j] += layerOffsets.length * layerWidth;
    }

  }

  public byte handleInput()
  {
    // Before play starts, only alt-select or key 21 are read, and they set running.
    if (!running)
    {
      if (game.isAltSelectPressed() || game.isKey21Pressed())
        running = true;
      return 0;
    }
    // Keys are only handled while neither the hero nor the ally is in a scripted state
    if (hero.getState() != 8 && ally.getState() != 2 && hero.getState() != 2 && hero.getState() != 0)
    {
      // Keys are checked in priority order. Keys 16 and 17 block the rest. Up or key 18 sets state
      // 5, unless the hero is in state 5, 4 or 3. Right or key 22 sets scrolling and state 3,
      // unless in state 5 or 4. Key 23 blocks what follows. Down or key 24 sets state 7 from
      // states 3, 7 or 1. With no key held, state 3 falls back to 1 unless key 25 is pressed.
      if (!game.isKey16Pressed() && !game.isKey17Pressed())
      {
        if (!game.isUpPressed() && !game.isKey18Pressed() || hero.getState() == 5 || hero.getState() == 4 || hero.getState() == 3)
        {
          if (!game.isKey22Pressed() && !game.isRightPressed() || hero.getState() == 5 || hero.getState() == 4)
          {
            if (!game.isKey23Pressed())
            {
              if (!game.isKey24Pressed() && !game.isDownPressed())
              {
                if (!game.isKey25Pressed() && hero.getState() == 3)
                  hero.setState(1);
              } else
              if (hero.getState() == 3 || hero.getState() == 7 || hero.getState() == 1)
                hero.setState(7);
            }
          } else
          {
            scrolling = true;
            if (hero.getState() != 3)
              hero.setState(3);
          }
        } else
        {
          hero.setState(5);
          game.requestRedraw();
        }
      }
      return pendingAction;
    }
    return 0;
  }

  public void update()
  {
    // Only input is handled here. All movement and state stepping happens in paint2.
    handleInput();
  }

  public void paint2(Graphics g)
  {
    // Spawns and effects update before the actors are drawn, so hits set this frame show in the
    // same frame.
    if (running)
      updateSpawns();
    paintBackground(g);
    if (running)
      paintSprites(g);
    if (running)
      updateSprites();
    if (running && levelEnded)
    {
      goal.paint(g);
      goal.step(40);
      if (hero.getState() == 3 || hero.getState() == 5)
        goal.setX(goal.getX() - 10);
    }
    frameCounter++;
    int i = 0;
    // Every eleventh frame the actors are drawn one pixel lower. The translate is undone before
    // the ally and HUD are drawn.
    if (frameCounter > 10)
    {
      i = 1;
      frameCounter = 0;
    }
    if (!running)
      i = 0;
    g.translate(0, i);
    paintActors(g);
    g.translate(0, -i);
    paintAlly(g);
    if (running)
      paintHud(g);
    // While not running, the screen's own frame is painted over the scene.
    if (!running)
      game.paintFrame(g);
  }

  private static Rect hurtBoxes[] = new Rect[16];
  private static Rect attackBoxes[] = new Rect[16];
  /**
   * Fills both scratch arrays with Rect objects so collectRects can write into existing boxes.
   */
  static
  {
    for (int i = 0; i < hurtBoxes.length; i++)
    {
      hurtBoxes[i] = new Rect();
      attackBoxes[i] = new Rect();
    }
  }
  public Hitbox bgLayers[];
  /**
   * X positions of the enemies, shifted together with the scroll and wrapped by 3 * scrollStep.
   */
  public int bgOffsets[];
  public int layerWidth;
  public int layerOffsets[];
  public Sprite enemies[];
  public Sprite hero;
  public Sprite ally;
  public Sprite marker;
  public Sprite goal;
  public int minX;
  /**
   * One-frame request to scroll, cleared inside paintActors after it is used.
   */
  public boolean scrolling;
  public boolean running;
  public int frameCounter;
  public Hitbox hudIcons[];
  private Rect enemyBox = new Rect();
  private Rect heroBox = new Rect();
  public boolean heroDone;
  public Vector sprites;
  public boolean allyActive;
  public int spawnTimer;
  /**
   * Level progress in pixels scrolled. Thresholds at 625, 1875, 3750 and 4375 start spawning, wake
   * the ally, raise the ally speed threshold and end the level.
   */
  public int distance;
  public boolean levelEnded;
  public GameScreen game;
  public byte pendingAction;
  public int scrollStep;
  public int groundY;


  private class Effect
  {
    /**
     * Kinds 1 and 2 load different frames and clips and start at x = angle (360), y 0. Any other
     * kind leaves sprite null.
     */
    Effect(int k)
    {
      angle = 0;
      timer = 0;
      kind = 0;
      kindOne = 1;
      kindTwo = 2;
      angle = 360;
      timer = 0;
      kind = k;
      int i = 0;
      switch (kind)
      {
      case 1:
        i = 30729;
        int k = 30721;
        DecorSprite adecorsprite[] = ResourceLoader.loadFrames(i);
        SoundClip soundclip = ResourceLoader.loadClip(k);
        soundclip.setFrames(adecorsprite);
        sprite = new Sprite();
        sprite.setClip(soundclip);
        sprite.setState(0);
        sprite.setX(angle);
        sprite.setY(0);
        break;

      case 2:
        i = 30733;
        k = 30725;
        DecorSprite adecorsprite1[] = ResourceLoader.loadFrames(i);
        SoundClip soundclip1 = ResourceLoader.loadClip(k);
        soundclip1.setFrames(adecorsprite1);
        sprite = new Sprite();
        sprite.setClip(soundclip1);
        sprite.setState(0);
        sprite.setX(angle);
        sprite.setY(0);
        break;
      }
    }
    public void paint(Graphics g)
    {
      sprite.paint(g);
    }

    public void update()
    {
      // Effects move left 12 a frame while the hero is in state 3 and 8 otherwise.
      if (hero.getState() == 3)
        sprite.setX(sprite.getX() - 12);
      else
        sprite.setX(sprite.getX() - 8);
      sprite.step(40);
    }

    public int angle;
    public int timer;
    public int kind;
    public final int kindOne;
    public final int kindTwo;
    public Sprite sprite;
  }

}

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Updatable {
   private Menu sound;
   private FontRenderer font;
   private FontRenderer fontAlt;
   private FontRenderer fontLarge;
   private ScoreBoard textRenderer;
   private TextTable indexMap;
   public static Random random;
   public static boolean active;
   public static int state = 0;
   public static int counter;
   public static int leftTextId;
   public static int rightTextId;
   public static int textId;
   public static int textY;
   public static int firstIndex;
   public static int lastIndex;
   public static int rangeStart;
   public static int rangeEnd;
   public static int baseX;
   public static int bonus;
   public static int selection;
   public static int gameMode;
   public static int[] flags;
   public static Image backgroundImage;
   public static Image coinImage;
   public static Image doorImage;
   public static Image bannerImage;
   public static Image doorImageD;
   public static int animStep;
   public static String[] labels = new String[]{"AAAA", "AAAA", "AAAA"};
   public static int[] scores = new int[3];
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
   public Image backImage;
   public static String nameText = "ANON";
   public static StringBuffer nameBuffer = new StringBuffer("ANON");
   public static int cursorIndex;
   public static char nameChar = 'A';
   public static int lineRecordCount;
   public static int arcCount;
   public static int itemCount;
   public static int doorCount;
   public static int pathCount;
   public static int sectorCount;
   public static int entityIndex;
   public static int gemCount;
   public static int exitCount;
   public static int objectCount;
   public static int gadgetCount;
   public static GameStage dialog;
   public static int bonusLevel;
   public static int playerX;
   public static int playerY;
   public static int facing;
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
   public static int stepX;
   public static int tileHeight;
   public int tilesetId;
   public boolean[] flagMap;
   public static int placedTileCount;
   public boolean controlsHidden;

   // Scrolls the text box by one line; in game the keys 2 and 8 scroll as well.
   private void tickScroll() {
      if (this.isDown()) {
         if (listLength > visibleRows + dragX) {
            ++dragX;
            dragY -= textRenderer.getLineHeight();
         }
      } else if (this.isUp() && dragX > 0) {
         --dragX;
         dragY += textRenderer.getLineHeight();
      }

      if (state == 14) {
         if (this.isKey8()) {
            if (listLength > visibleRows + dragX) {
               ++dragX;
               dragY -= textRenderer.getLineHeight();
            }
         } else if (this.isKey2() && dragX > 0) {
            --dragX;
            dragY += textRenderer.getLineHeight();
         }
      }

   }

   private void runStateMachine() {
      // Input is enabled and polled once, then every flag is read up front, so all branches below
      // see the same snapshot for this tick.
      Input.setEnabled(true);
      this.loadStageSprites();
      Input.poll();
      boolean menuSelect = this.isConfirm();
      boolean statsBack = this.isBack();
      boolean moveUp = this.isUp();
      boolean moveDown = this.isDown();
      boolean moveLeft = this.isLeft();
      boolean moveRight = this.isRight();
      switch(state) {
      case 2:
         // Confirm sets active and back clears it. Either way the flow continues to state 3.
         if (menuSelect) {
            active = true;
            counter = 0;
            nextState = 3;
            // Screen changes go through state 13 with nextState as the destination. Entering state
            // 13 resets counter.
            state = 13;
            this.enterState();
            return;
         }

         if (statsBack) {
            active = false;
            counter = 0;
            nextState = 3;
            state = 13;
            this.enterState();
            return;
         }
         break;
      case 3:
         if (menuSelect) {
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
               // Button 17+i is digit key 1+i, so key 1 picks the first entry. Any digit is
               // ignored while key 0 is held. The action does not run now: it runs on a later
               // tick, once cursorDelay is back at 0.
               if (this.isPressed((byte)(17 + i)) && !this.isKey0()) {
                  selection = i;
                  this.cursorDelay = 10;
                  this.cursorActive = true;
               }
            }
         }

         if (this.cursorActive && this.cursorDelay == 0) {
            // selection+14 gives entry ids 14..19, matching firstIndex..lastIndex set for state 4.
            switch(selection + 14) {
            case 14:
               state = 21;
               this.enterState();
               return;
            case 15:
               state = 6;
               this.enterState();
               return;
            case 16:
               state = 15;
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
            // Up and down only move while animStep is above 1, and they wrap between the first and
            // last entry.
            if (animStep > 1) {
               if (selection > 0) {
                  --selection;
                  return;
               }

               selection = lastIndex - firstIndex;
               return;
            }
         } else if (moveDown) {
            if (animStep > 1) {
               if (selection < lastIndex - firstIndex) {
                  ++selection;
                  return;
               }

               selection = 0;
               return;
            }
         } else if (menuSelect && this.nameEntryShown) {
            score = 0;
            // selection+31 matches entries 31..32 set up for state 5.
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
         } else if (statsBack) {
            this.nameEntryShown = false;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 6:
      case 9:
      case 10:
         if (this.nameEntryShown) {
            this.tickScroll();
         }

         if (statsBack) {
            this.nameEntryShown = false;
            dragX = 0;
            dragY = 0;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 7:
         if (statsBack) {
            this.nameEntryShown = false;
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
            // selection+29 matches entries 29..30 of state 8. Entry 29 toggles active without
            // leaving the screen.
            switch(selection + 29) {
            case 29:
               active = !active;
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

         if (statsBack) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 11:
         if (menuSelect) {
            this.selectSlot(1);
            this.switchMode(3);
            return;
         }

         if (statsBack) {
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
            // selection+55 matches entries 55..57 of state 12.
            switch(selection + 55) {
            case 55:
               state = 14;
               this.cursorActive = false;
               this.loadStageSprites();
               this.enterState();
               break;
            case 56:
               active = !active;
               this.cursorActive = false;
               break;
            case 57:
               this.clearLevel();
               nextState = 4;
               state = 13;
               this.cursorActive = false;
               this.enterState();
            }

            // Inputs are cleared after the choice so that the held key is not read again on the
            // next tick.
            this.clearInput();
         }
         break;
      case 14:
         // While a dialog exists it receives the tick instead of the game update.
         if (dialog != null) {
            dialog.tick();
         } else {
            this.updateGame();
         }

         // Back opens the state 12 menu only when controlsHidden is false.
         if (statsBack && !this.controlsHidden) {
            state = 12;
            this.enterState();
            return;
         }
         break;
      case 15:
         if (moveUp) {
            // Up cycles space, 'A'..'Z', space. Down runs the same cycle in reverse. Each change
            // is written into the buffer at the cursor.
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

         // nameBuffer starts with four characters, so cursorIndex stays in 0..3. A larger index
         // would make charAt and setCharAt throw.
         if (moveRight && cursorIndex < 3) {
            ++cursorIndex;
            nameChar = nameBuffer.charAt(cursorIndex);
         }

         // The name is committed and saved before the score table (state 7) is shown.
         if (menuSelect) {
            nameText = nameBuffer.toString();
            this.saveScore();
            state = 7;
            this.enterState();
            return;
         }
         break;
      case 16:
         if (menuSelect) {
            this.sound.play(6);
            // Mode 8 is the last and leads to state 27. Modes 2 and 5 end a group and open the
            // level list on the next page. Any other mode below 8 moves to the next mode, and
            // modes 6 and up play with bonusLevel 4. A gameMode above 8 does nothing here.
            if (gameMode == 8) {
               state = 27;
               this.enterState();
               return;
            }

            if (gameMode < 8) {
               if (gameMode == 2) {
                  pageIndex = 1;
                  layerCount = 1;
                  selection = 0;
                  state = 22;
                  this.enterState();
                  return;
               }

               if (gameMode == 5) {
                  pageIndex = 2;
                  layerCount = 2;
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
         } else if (statsBack) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 18:
         if (menuSelect) {
            // Clears the score table to three "AAAA" entries with zero points, then shows it.
            labels = new String[]{"AAAA", "AAAA", "AAAA"};
            scores = new int[3];
            this.selectSlot(1);
            state = 7;
            this.enterState();
            return;
         }

         if (statsBack) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 20:
         this.tickScroll();
         if (menuSelect) {
            this.sound.play(7);
            doorImageD = null;
            if (gameMode >= 6) {
               bonusLevel = 4;
            }

            nextState = 14;
            state = 13;
            this.enterState();
            this.delay = 78;
            return;
         }

         if (statsBack) {
            this.sound.play(7);
            doorImageD = null;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 21:
         this.tickScroll();
         if (menuSelect) {
            doorImage = null;
            state = 22;
            this.enterState();
            return;
         }

         if (statsBack) {
            doorImage = null;
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 22:
         if (!this.cursorActive) {
            // The last page may be only partly filled. With three entries per page and animStep=5,
            // the last page is (5-1)/3=1 and its last row is (5-1)%3=1, so page 1 accepts rows
            // 0..1 and the other pages accept rows 0..2.
            for(byte i = 0; i <= (pageIndex == (animStep - 1) / (lastIndex - firstIndex + 1) ? (animStep - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex); ++i) {
               if (this.isPressed((byte)(17 + i)) && !this.isKey0()) {
                  selection = i;
                  this.cursorDelay = 10;
                  this.cursorActive = true;
               }
            }
         }

         if (moveLeft) {
            if (layerCount > 0) {
               --layerCount;
            }

            // layerCount is the page on screen (0..2). pageIndex is only raised up to the last
            // filled page, (animStep-1)/3, and never past 2. An entry runs only while both are
            // equal. rangeEnd-rangeStart+1 is 3, the same as the page size.
            if (layerCount < (animStep - 1) / (rangeEnd - rangeStart + 1)) {
               pageIndex = layerCount;
            }

            selection = 0;
            this.cursorActive = false;
         } else if (moveRight) {
            if (pageIndex < (animStep - 1) / (rangeEnd - rangeStart + 1) && pageIndex < 2) {
               ++pageIndex;
            }

            if (layerCount < 2) {
               ++layerCount;
            }

            selection = 0;
            this.cursorActive = false;
         }

         // firstIndex and lastIndex are reset on every tick from the page on screen: 20..22,
         // 23..25 or 26..28. The selection bounds below depend on them.
         switch(layerCount) {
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

            selection = pageIndex == (animStep - 1) / (lastIndex - firstIndex + 1) ? (animStep - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex;
            return;
         }

         if (moveDown) {
            if (selection < (pageIndex == (animStep - 1) / (lastIndex - firstIndex + 1) ? (animStep - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex)) {
               ++selection;
               return;
            }

            selection = 0;
            return;
         }

         if (this.cursorActive && this.cursorDelay == 0 && layerCount == pageIndex) {
            bonusLevel = 0;
            switch(pageIndex) {
            case 0:
               // flags[selection + page*3] holds the entry id, and ids 20..28 map to gameMode
               // 0..8. Page 2 also sets bonusLevel 4. An id that matches no case leaves gameMode
               // unchanged but still starts the game.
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
            // Reset after enterState so that the next visit to state 22 opens at page 0. Callers
            // that want another page set pageIndex first, as state 16 does.
            pageIndex = 0;
            selection = 0;
            layerCount = 0;
            return;
         }

         if (statsBack) {
            state = 4;
            this.enterState();
            pageIndex = 0;
            selection = 0;
            layerCount = 0;
            return;
         }
         break;
      case 23:
         if (moveUp) {
            if (selection > 0) {
               --selection;
               return;
            }

            // The last selectable row is (animStep-1)/3. With animStep=7 that allows rows 0..2,
            // and row r then opens state 24+r.
            selection = (animStep - 1) / (lastIndex - firstIndex + 1);
            return;
         }

         if (moveDown) {
            if (selection < (animStep - 1) / (lastIndex - firstIndex + 1)) {
               ++selection;
               return;
            }

            selection = 0;
            return;
         }

         if (menuSelect && this.nameEntryShown) {
            pageIndex = selection + 0;
            state = 24 + selection;
            this.enterState();
            return;
         }

         if (statsBack) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 24:
         // States 24, 25 and 26 start gameMode 0, 3 and 6 in that order, and only 26 uses
         // bonusLevel 4.
         this.tickScroll();
         if (menuSelect) {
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
         } else if (statsBack) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 25:
         this.tickScroll();
         if (menuSelect) {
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
         } else if (statsBack) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 26:
         this.tickScroll();
         if (menuSelect) {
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
         } else if (statsBack) {
            state = 4;
            this.enterState();
            return;
         }
         break;
      case 27:
         this.tickScroll();
         if (menuSelect) {
            // The banner image is dropped before moving on to name entry.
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
      // Every layout field is cleared to -1 first, so a state that sets none of them shows no text
      // or menu. Per-state setup must come after this block.
      leftTextId = -1;
      rightTextId = -1;
      textId = -1;
      textY = -1;
      firstIndex = -1;
      lastIndex = -1;
      baseX = -1;
      bonus = -1;
      this.nameEntryShown = false;
      this.confirmPending = false;
      dragX = 0;
      dragY = 0;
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
         this.startTrack(0);
         break;
      case 4:
         leftTextId = -1;
         rightTextId = -1;
         firstIndex = 14;
         lastIndex = 19;
         bonus = 30;
         // Centres the row of entries near x=200. State 4 (entries 14..19, spacing 30) gives
         // 200-3*30+15=125. State 12 (55..57) gives 200-2*30+15=155. Without the half-spacing
         // term, state 5 (31..32, spacing 25) gives 200-25=175.
         baseX = 200 - ((lastIndex - firstIndex) / 2 + 1) * bonus + bonus / 2;
         selection = 0;
         this.cursorDelay = 0;
         this.cursorActive = false;
         this.startTrack(0);
         break;
      case 5:
         leftTextId = 3;
         rightTextId = 10;
         firstIndex = 31;
         lastIndex = 32;
         bonus = 25;
         baseX = 200 - ((lastIndex - firstIndex) / 2 + 1) * bonus;
         selection = 0;
         dragX = 0;
         dragY = 0;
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
         bonus = 25;
         baseX = 200 - ((lastIndex - firstIndex) / 2 + 1) * bonus;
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
         bonus = 30;
         baseX = 200 - ((lastIndex - firstIndex) / 2 + 1) * bonus + bonus / 2;
         selection = 0;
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
            this.sound.play(2, 3082, -1, 0);
            this.startTrack(2);
            break;
         case 3:
         case 4:
         case 5:
            this.sound.play(3, 7196, -1, 0);
            this.startTrack(3);
            break;
         case 6:
         case 7:
         case 8:
            if (bonusLevel == 1) {
               this.sound.play(5, 30744, -1, 0);
               this.startTrack(5);
            } else if (bonusLevel == 4) {
               this.sound.play(4, 11275, -1, 0);
               this.startTrack(4);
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
         // A faster finish gives a larger bonus. For example, currentTime 1000 and itemCount 400
         // give 3600-600=3000. The bonus turns negative, and lowers score, once the difference
         // passes 3600.
         timeBonus = 3600 - (currentTime - itemCount);
         score += timeBonus;
         this.sound.play(6, 19457, 1, 0);
         // The image is loaded before Resources.release().
         bannerImage = Resources.loadImage(19456);
         Resources.release();
         this.startTrack(6);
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
         doorImageD = Resources.loadImage(18432);
         this.sound.play(7, 18433, 1, 0);
         Resources.release();
         this.startTrack(7);
         break;
      case 21:
         textId = 63;
         textY = 10;
         leftTextId = 6;
         rightTextId = 4;
         doorImage = Resources.loadImage(17408);
         Resources.release();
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

         bonus = 30;
         baseX = 200 - ((lastIndex - firstIndex) / 2 + 1) * bonus;
         selection = 0;
         this.cursorDelay = 0;
         this.cursorActive = false;
         break;
      case 23:
         leftTextId = 3;
         rightTextId = 10;
         firstIndex = 60;
         lastIndex = 62;
         bonus = 25;
         baseX = 200 - ((lastIndex - firstIndex) / 2 + 1) * bonus;
         selection = 0;
         dragX = 0;
         dragY = 0;
         break;
      case 24:
         textId = 64;
         textY = 10;
         leftTextId = 6;
         rightTextId = 4;
         Resources.release();
         break;
      case 25:
         textId = 65;
         textY = 10;
         leftTextId = 6;
         rightTextId = 4;
         Resources.release();
         break;
      case 26:
         textId = 66;
         textY = 10;
         leftTextId = 6;
         rightTextId = 4;
         Resources.release();
         break;
      case 27:
         textId = 67;
         textY = 10;
         leftTextId = 6;
         rightTextId = -1;
         bannerImage = Resources.loadImage(19456);
         Resources.release();
      }

      // Sprites are loaded again after the switch so they match the new state.
      this.loadStageSprites();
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
      // Either button 27 or fire (button 8) counts as confirm.
      return !this.isHeld((byte)27) && !this.isHeld((byte)8) ? false : true;
   }

   private boolean isBack() {
      return this.isHeld((byte)29);
   }

   public final boolean isFire() {
      return this.isHeld((byte)8);
   }

   // Draws a clipped, scrollable text block with arrows when more lines are above or below.
   private void drawScrollBar(Graphics g, int textIndex, int top, int width, int height) {
      this.textRenderer.setText(this.font, this.indexMap.get(textIndex), width);
      // The text returns to the box top only when scrolled to the first line. Otherwise the offset
      // set by tickScroll is kept.
      if (dragX == 0) {
         dragY = top;
      }

      // Rounds the box down to whole lines so no partial line shows. For example, height 100 with
      // a line height of 12 becomes 96, or 8 rows.
      height = height / this.textRenderer.getLineHeight() * this.textRenderer.getLineHeight();
      this.pollInputs();
      listHeight = height;
      // Text outside the box is clipped, then the clip is restored to the full 240x400 area so
      // later drawing is not cut.
      g.setClip(0, top, 240, height);
      this.textRenderer.draw(g, 120 - this.textRenderer.width / 2, dragY, 17);
      g.setClip(0, 0, 240, 400);
      listLength = this.textRenderer.getLineCount();
      visibleRows = height / this.textRenderer.getLineHeight();
      if (listLength > visibleRows + dragX) {
         // In state 14 both arrows sit side by side just below the box. On other screens the up
         // arrow goes above the box and the down arrow below it.
         if (state == 14) {
            g.drawImage(this.arrowDownImage, 114, top + height + 1, 24);
         } else {
            g.drawImage(this.arrowDownImage, 120, top + height + 25, 24);
         }
      }

      if (dragX > 0) {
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

      // Anchor 17 is Graphics.HCENTER|TOP. The renderer is given the left edge, so x is shifted
      // left by half the text width.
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
      arcCount = 0;
      lineRecordCount = 0;
      sectorCount = 0;
      doorCount = 0;
      gadgetCount = 0;
      gemCount = 0;
      exitCount = 0;
      entityIndex = 0;
      objectCount = 0;
   }

   public final void readPlayerData() {
      // The fields are read in stream order: 32 bits for X, 32 for Y, then 2 for facing. Changing
      // this order shifts every later read.
      playerX = this.readBits(32);
      playerY = this.readBits(32);
      facing = this.readBits(2);
   }

   public final void initTileset(int entityId, int flagCount, int tilesetId, int stepX, int tileHeight, int tilesetEntityId) {
      new StringBuffer(String.valueOf(entityId)).append(" tilesetEntityId ").append(tilesetEntityId).toString();
      // flagMap has flagCount+1 slots, with slot 0 set to true from the start.
      this.flagMap = new boolean[flagCount + 1];
      this.flagMap[0] = true;
      this.tilesetId = tilesetId;
      GameScreen.stepX = stepX;
      GameScreen.tileHeight = tileHeight;
   }

}

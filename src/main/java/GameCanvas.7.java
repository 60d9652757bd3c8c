import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  static int state;
  public static byte[] rawData;
  // pending key events: bit 31 = pressed, low bits = key mask
  static int[] keyQueue;
  static int keyQueueTail;
  static int keyQueueHead;
  static boolean keyRepeatEnabled;
  static int keysDown;
  static int keysPrev;
  static int keyRepeatTimer;
  static Actor focusActor;
  private static int[] groupCounts;
  public static int loadState;
  private static Object[] resources;
  private static int releasedCount;
  private static int requestedCount;
  private static byte[] resourceFlags;
  int phase;
  int[] phaseData;
  int stepCount;
  int stepLimit;
  int[] stepData;
  static boolean soundOn;
  static Graphics screenGraphics;
  static Image screenImage;
  static Actor playerActor;
  static int originX;
  static int originY;
  static int[] clipRect;
  static int offsetX;
  static int offsetY;
  static int tick;
  static boolean vibrationOn;
  boolean ready;
  static boolean running;
  static boolean paused;
  static boolean needsRepaint;
  static boolean hudVisible;
  static boolean targetLocked;
  static boolean panelShown;
  static boolean inGame;
  static boolean listMenuClosed;
  static boolean gameOver;
  static boolean levelComplete;
  static boolean buttonMenuClosed;
  static boolean loadFinished;
  static boolean tutorialShown;
  static boolean demoMode;
  static boolean firstStart;
  static boolean quitRequested;
  static boolean musicPending;
  static boolean effectsPending;
  static int[] aimVector;
  static int[] velocity;
  static byte gameMode;
  static int menuSelection;
  static int frameTime;
  static long currentTime;
  static long keyHoldStart;
  static long idleSince;
  static int selectedUnit;
  static int messageId;
  static int currentMenu;
  static int listLength;
  static int menuLastIndex;
  static int levelIndex;
  static int teamMode;
  static int resultType;
  static int outcome;
  static Sprite[] spritePool;
  static Sprite markerSprite;
  static Sprite centerImage;
  static Sprite overlaySprite;
  static Sprite lowerImage;
  static Actor[] actors;
  static Sprite bottomIcon;
  static Actor cursorActor;
  static Sprite headerSprite;
  static Actor aimOrigin;
  static Sprite sideSprite;
  static Sprite popupImage;
  static Actor mascotActor;
  static Sprite effectSprite;
  static Sprite[] edgeSprites;
  static Sprite[] menuItems;
  static Sprite menuPanel;
  static Sprite menuCursor;
  static Sprite nextArrow;
  static Sprite prevArrow;
  static Sprite centerIcon;
  static Sprite[] barSprites;
  static int[][] levelData;
  static Sprite[] pictureSprites;
  static String[] spriteTexts;
  static Sprite aimSprite;
  static int scrollX;
  static int targetCursor;
  static int currentSlot;
  static int targetCount;
  static byte[] resourceData;
  static int[][] targetList;

  /**
   * Digits '0' to '9' map to bits 0 to 9, '#' to bit 10 and '*' to bit 11. Soft, direction and
   * fire keys use bits 14 to 21. Unmapped codes give 0, which queueKey ignores.
   */
  static final int keyCodeToMask(int keyCode) {
    switch (keyCode) {
    case -7: // SOFT_KEY_RIGHT
      return 32768;
      
    case -6: // SOFT_KEY_LEFT
      return 16384;
      
    case -5: // KEY_FIRE
    case 8:
      return 2097152;
      
    case -4: // KEY_RIGHT
      return 524288;
      
    case -3: // KEY_LEFT
      return 262144;
      
    case -2: // KEY_DOWN
      return 1048576;
      
    case -1: // KEY_UP
      return 131072;
      
    case 49:
      return 2;
      
    case 50:
      return 4;
      
    case 51:
      return 8;
      
    case 52:
      return 16;
      
    case 53:
      return 32;
      
    case 54:
      return 64;
      
    case 55:
      return 128;
      
    case 56:
      return 256;
      
    case 57:
      return 512;
      
    case 48:
      return 1;
      
    case 42: // KEY_STAR
      return 2048;
      
    case 35: // KEY_POUND
      return 1024;
    }
    return 0;
  }
  
  static final void queueKey(int mask, int pressed) {

    // Any new event restarts the repeat delay.
    keyRepeatTimer = 0;
    // queue full: drop everything
    if ((keyQueueTail + 1 & 0xf) == keyQueueHead) {
      keyQueueHead = keyQueueTail;
      keysDown = 0;
      keysPrev = 0;
      keyRepeatTimer = 0;
      return;
    }
    // Only masks from 1 to 8388607 are stored. A 0 from an unmapped key is dropped, and so is any
    // mask using bit 31, which carries the press flag; pressed must be 0 or 1.
    if (mask > 0 && mask < 8388608) {
      keyQueue[keyQueueTail] = pressed << 31 | mask;
      keyQueueTail = keyQueueTail + 1 & 0xf;
    }
  }
  

  /**
   * True on the frame a key goes down, and on every later frame once it has been held for more
   * than 300 ms after keyHoldStart.
   */
  static final boolean isKeyPressed(int mask) {

    if ((keysDown & ~keysPrev & mask) == 0) {

      if ((keysDown & mask) == 0 || keyHoldStart + 300L >= currentTime)
        return false;

    }
    return true;
  }

  /**
   * When processAll is true, every queued event is applied this frame. Otherwise, further events
   * for a key that already changed this frame follow the deferral rules below.
   */
  static final void updateKeys(boolean processAll) {
    int toggled = 0;
    int blocked = 0;
    int repeat = 0;
    // Once more than 1000 ms have passed since idleSince, the queue and all key state are
    // discarded. Setting -1 here makes this happen once, and -1 skips the check.
    if (idleSince != -1L && currentTime - idleSince > 1000L) {
      idleSince = -1L;
      keyQueueHead = keyQueueTail;
      keysDown = 0;
      keysPrev = 0;
      keyRepeatTimer = 0;
      return;
    }
    if (keysDown != 0) {
      // Each frame adds at most 127 ms, so a single long stall cannot trigger a repeat; reaching
      // 400 needs at least four frames of holding.
      keyRepeatTimer += Math.min(frameTime, 127);
      if (keyRepeatTimer >= 400 && keyRepeatEnabled) {
        keyRepeatTimer = 0;
        repeat = 1;
      }
    }
    // Events are consumed oldest first. toggled collects the keys that flip this frame and is
    // applied after the loop, so keysPrev still holds the previous frame's state.
    while (keyQueueHead != keyQueueTail && blocked == 0) {
      int pressed = keyQueue[keyQueueHead] >>> 31;
      int mask = keyQueue[keyQueueHead] & 0x7fffffff;
      // a key already changed this frame: defer its further events
      if ((toggled & mask) != 0 && !processAll) {
        // A press for a key already toggled this frame flips it back only when its pending state
        // is up, so a release followed by a press within one frame leaves keysDown unchanged.
        if (pressed == 1) {
          if (((keysDown ^ toggled) & mask) == 0) {
            toggled ^= mask;
          }
          keyQueueHead = keyQueueHead + 1 & 0xf;
          continue;
        }
        int scan;
        for (scan = keyQueueHead; scan != keyQueueTail && keyQueue[scan] != keyQueue[keyQueueHead]; scan = scan + 1 & 0xf) {}
        if (scan == keyQueueTail) {
          blocked = 1;
          continue;
        }
        keyQueueHead = keyQueueHead + 1 & 0xf;
        continue;
      }
      // Toggle only when the event differs from the key's pending state, so a second press of a
      // held key, or a release of a key that is up, is dropped.
      if (((keysDown ^ toggled) & mask) != (pressed == 1 ? mask : 0)) {
        toggled ^= mask;
      }
      keyQueueHead = keyQueueHead + 1 & 0xf;
    }
    keysPrev = keysDown;
    keysDown ^= toggled;
    if (repeat != 0) {
      // On a repeat tick every held key looks newly pressed, so isKeyPressed fires for it again.
      keysPrev = ~keysDown;
    }
    // A newly pressed soft key queues its own release, so soft keys stay in keysDown for one frame
    // only and act as taps.
    if ((keysDown & ~keysPrev & 0x4000) != 0) {
      queueKey(16384, 0);
    }
    if ((keysDown & ~keysPrev & 0x8000) != 0) {
      queueKey(32768, 0);
    }
  }
  

  final void initObject(int id) {

    switch (id) {
    case 16:
      effectSprite = new Sprite();
      effectSprite.typeId = 16;
      effectSprite.layer = 1;
      effectSprite.visible = true;
      return;
    case 17:
      return;
    case 24:
      if (cursorActor == null)
        cursorActor = new Actor(512, new Sprite());
      cursorActor.actorId = 24;
      cursorActor.sprite.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
      return;
    case 27:
      barSprites = new Sprite[2];
      for (int idx = 0; idx < 2; idx++) {
        barSprites[idx] = new Sprite();
        barSprites[idx].configure(27, 0, 0, 0, 0, 0, 1, 1, false);
      }
      return;
    case 35:
      resetBonus();
      placeBar(-1, 4, 20, 11);
      return;
    case 41:
      if (menuCursor == null)
        menuCursor = new Sprite();
      menuCursor.configure(41, 0, 0, -99, -99, -99, 5, 2, true);
      return;
    case 43:
      if (aimSprite == null)
        aimSprite = new Sprite();
      aimSprite.configure(43, 25, 115, 0, -99, -99, -99, 2, true);
      return;
    case 46:
    case 47:
    case 48:
    case 49:
    case 50:
    case 51:
    case 52:
    case 53:
    case 54:
      selectSlot(id - 46);
      return;
    case 55:
      if (sideSprite == null)
        sideSprite = new Sprite();
      sideSprite.active = false;
      sideSprite.configure(55, 14, 110, 0, -99, -99, 0, 2, false);
      return;
    case 58: {
      // Each object id has a 9-byte record at 9 * id in resourceData: big-endian ints at +0 and +4
      // and a flag byte at +8. For id 58 these are 522, 526 and 530.
      int second = readIntBE(resourceData, 526);
      int first = readIntBE(resourceData, 522);
      byte flags = resourceData[530];
      if (prevArrow == null) {
        prevArrow = new Sprite(first, second, -1, 0, false, flags);
      }
      prevArrow.setFrame(0);
      prevArrow.layer = 2;
      prevArrow.anchor = 2;
      if (nextArrow == null) {
        nextArrow = new Sprite(first, second, -1, 0, false, flags);
      }
      nextArrow.setFrame(1);
      nextArrow.layer = 2;
      nextArrow.anchor = 2;
      return;
    }

    case 59: {
      int second = readIntBE(resourceData, 535);
      int first = readIntBE(resourceData, 531);
      byte flags = resourceData[539];
      if (headerSprite == null)
        headerSprite = new Sprite(first, second, -1, 0, false, flags);
      headerSprite.configure(59, 95, 60, 0, -99, -99, -99, 2, headerSprite.visible);
      return;
    }
    case 60:
      if (menuPanel == null)
        menuPanel = new Sprite();
      menuPanel.configure(60, 0, 0, 0, 0, 0, 4, 2, true);
      return;
    case 61:
      edgeSprites = new Sprite[2];
      for (int idx = 0; idx < 2; idx++) {
        edgeSprites[idx] = new Sprite();
        edgeSprites[idx].configure(61, 0, 0, 0, -99, -99, 1, 1, true);
      }
      edgeSprites[0].setPosition(scrollX - 92 + 10, 258);
      edgeSprites[1].setPosition(scrollX + 210, 257);
      return;
    case 63: {
      int second = readIntBE(resourceData, 571);
      int first = readIntBE(resourceData, 567);
      byte flags = resourceData[575];
      if (bottomIcon == null)
        bottomIcon = new Sprite(first, second, -1, 0, false, flags);
      bottomIcon.width = 0;
      bottomIcon.setFrame(0);
      bottomIcon.setPosition(105, 185);
      bottomIcon.layer = 2;
      bottomIcon.active = false;
      return;
    }
    case 64: {
      int second = readIntBE(resourceData, 580);
      int first = readIntBE(resourceData, 576);
      byte flags = resourceData[584];
      if (centerIcon == null)
        centerIcon = new Sprite(first, second, -1, 0, false, flags);
      centerIcon.width = 0;
      centerIcon.setFrame(0);
      centerIcon.setPosition(120, 135);
      centerIcon.layer = 2;
      centerIcon.active = false;
      return;
    }

    case 66: {
      int second = readIntBE(resourceData, 598);
      int first = readIntBE(resourceData, 594);
      byte flags = resourceData[602];
      if (mascotActor == null)
        mascotActor = new Actor(512, new Sprite(first, second, -1, 0, false,
                                                flags));
      mascotActor.actorId = 66;
      mascotActor.sprite.layer = 1;
      mascotActor.sprite.typeId = 66;
      mascotActor.sprite.setPosition(73, 190);
      return;
    }

    case 67:
    case 68:
    case 69:
    case 70:
    case 71:
    case 72: {
      // Same record layout as above; id 67 reads offsets 603, 607 and 611.
      int offset = 9 * id;
      int second = readIntBE(resourceData, offset + 4);
      int first = readIntBE(resourceData, offset + 0);
      byte flags = resourceData[offset + 8];
      int slot = id - 67;
      // An existing sprite is reused and only reconfigured, so initialising again does not
      // allocate a new one.
      if (pictureSprites[slot] == null) {
        pictureSprites[slot] = new Sprite(first, second, -1, 0, false, flags);
      }
      pictureSprites[slot].configure(id, 120, 140, 0, 0, -99, -99, 2, false);
      return;
    }

    case 73:
      if (lowerImage == null)
        lowerImage = new Sprite(139, 130);
      lowerImage.setPosition(110, 190);
      lowerImage.layer = 1;
      lowerImage.active = false;
      return;
    case 76:
      if (centerImage == null)
        centerImage = new Sprite(161, 125);
      centerImage.setPosition(120, 160);
      centerImage.layer = 1;
      centerImage.active = false;
      return;
    case 77:
      overlaySprite = new Sprite();
      overlaySprite.typeId = 77;
      overlaySprite.layer = 1;
      overlaySprite.anchor = 2;
      overlaySprite.visible = false;
      return;
    case 83:
      markerSprite = new Sprite();
      markerSprite.configure(83, 0, 0, -99, -99, -99, 0, 0, false);
      markerSprite.active = true;
      return;
    case 85:
      clearSoundState();
      loadAllMidi();
      return;
    case 86:
      // Resource 16 is requested only while loadTables runs and is released by the second
      // loadResources pass.
      setFlag(16);
      loadResources(-1);
      loadTables();
      clearFlag(16);
      loadResources(-1);
      return;
    case 87:
      resetHelp();
      return;
    case 88:
      checkContinue();
      return;
    case 91:
      if (popupImage == null)
        popupImage = new Sprite(152, 71);
      popupImage.setPosition(120, 160);
      popupImage.layer = 1;
      popupImage.active = false;
      return;
    }
  }
  
  final void openMenu(int menuId) {

    menuSelection = 0;
    currentMenu = menuId;
    menuPanel.visible = true;
    switch (menuId) {

    case 0:
      int itemCount = 1;
      
      switch (messageId) {
      case 22: {
        String text = clipText(getString(22), getSlotWidth(currentSlot));
        layoutPanel(screenGraphics, 1, 22, true, false, true);
        layoutMenuItems(1, 22, false, false, -1);
        menuLastIndex = 0;
        setSpriteText(menuItems[0], fitText(text, 125));
        menuPanel.height += 15;
        break;
      }
        
      case 24:
        layoutPanel(screenGraphics, 1, 24, true, false, true);
        layoutMenuItems(1, 24, false, false, -1);
        menuLastIndex = 0;
        if (outcome == 1 && gameMode != 3 && resultType != 4 && resultType != 5) {
          itemCount = 3;
          layoutPanel(screenGraphics, 3, 24, false, false, true);
          layoutMenuItems(3, 24, false, false, -1);
          setSpriteText(menuItems[0], fitText(getString(24), 125));
          setSpriteText(menuItems[2], new StringBuffer().append(Integer.toString(levelData[levelIndex][5])).append(getString(25)).toString());
        } else if (resultType == 4 && outcome == 1) {
          String text;
          int lineCount;
          text = fitText(clipText(getString(23), getSlotWidth(currentSlot - 1)),
                         125);
          // A text longer than three tokens gets one extra row per token past the third, so 5
          // tokens give 3 rows.
          if ((lineCount = extractTokens(text)) > 3) {
            itemCount = 1 + (lineCount - 3);
            layoutPanel(screenGraphics, itemCount, 24, true, false, true);
            layoutMenuItems(itemCount, 24, false, false, -1);
            menuLastIndex = 0;
          }
          setSpriteText(menuItems[0], text);
        } else
          setSpriteText(menuItems[0], fitText(getString(24), 125));
        menuPanel.height += 15;
        break;
      
      default:
        layoutPanel(screenGraphics, 1, messageId, true, false, true);
        layoutMenuItems(1, messageId, false, false, -1);
        menuLastIndex = 0;
        setSpriteText(menuItems[0], fitText(getString(messageId), 125));
        break;
      }
      
      for (int idx = 0; idx < itemCount; idx++) {
        menuItems[idx].pendingAnim = 1;
        menuItems[idx].posX = 120;
        menuItems[idx].visible = true;
      }
      menuPanel.active = true;
      return;
    
    case 1:
      layoutPanel(screenGraphics, 7, 33, true, true, true);
      layoutMenuItems(7, 33, true, true, -1);
      menuLastIndex = 6;
      listMenuClosed = false;
      for (int idx = 0; idx < 8; idx++) {
        menuItems[idx].visible = true;
      }
      return;
    case 3:
      layoutPanel(screenGraphics, 4, 0, true, false, true);
      layoutMenuItems(8, 0, true, false, -1);
      menuLastIndex = 3;
      for (int idx = 0; idx < 8; idx++) {
        if (idx < 3)
          setSpriteText(menuItems[idx], getString(0 + idx));
        menuItems[idx].visible = true;
      }
      if (markerSprite != null && !markerSprite.active) {
        vibrationOn = false;
      }
      setSpriteText(menuItems[3], getString(soundOn ? 131074 : 131075));
      setSpriteText(menuItems[4], getString(vibrationOn ? 131074 : 131075));
      // The value labels share the y of rows 0 to 2 and sit to their right.
      for (int idx = 0; idx < 3; idx++) {
        menuItems[3 + idx].posX = 165;
        menuItems[3 + idx].posY = menuItems[idx].posY;
      }
      menuItems[3].typeId = 90;
      menuItems[4].typeId = 90;
      menuItems[3].posX = 172;
      menuItems[4].posX = 172;
      menuItems[3].pendingAnim |= 1;
      menuItems[4].pendingAnim |= 1;
      menuItems[5].typeId = 81;
      setSpriteText(menuItems[7], getString(4));
      menuPanel.posX = 0;
      menuPanel.dirty = true;
      menuItems[4].active = false;
      return;
    
    case 4:
      layoutPanel(screenGraphics, 4, 45, true, true, true);
      layoutMenuItems(4, 45, true, true, -1);
      menuLastIndex = 3;
      menuPanel.dirty = true;
      return;
    
    case 6:
      createMenuButtons(10, 5, true);
      menuLastIndex = 10;
      // Resets the clip to the full 240 x 320 screen before image 60 is drawn straight onto it.
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.drawImage(getImage(60), 0, 0, Graphics.TOP | Graphics.LEFT);
      buttonMenuClosed = false;
      if (soundOn) {
        menuPanel.visible = false;
      }
      return;
    
    case 7:
      layoutPanel(screenGraphics, 4, 15, true, true, true);
      layoutMenuItems(4, 15, true, true, -1);
      menuLastIndex = 3;
      return;
    case 8:
      layoutPanel(screenGraphics, 6, 65, true, true, true);
      layoutMenuItems(6, 65, true, true, -1);
      for (int idx = 0; idx < 7; idx++) {
        menuItems[idx].visible = true;
      }
      menuLastIndex = 5;
      return;
    
    case 9:
      layoutPanel(screenGraphics, 3, 19, true, true, true);
      layoutMenuItems(3, 19, true, true, -1);
      menuLastIndex = 2;
      return;
    case 10: 
      layoutPanel(screenGraphics, 7, 71, true, true, true);
      layoutMenuItems(7, 71, true, false, -1);
      // Widening by 12 and moving left by 6 keeps the panel centered, and the items shift left
      // with it.
      menuPanel.posX -= 6;
      menuPanel.width += 12;
      for (int idx = 0; idx < 7; idx++) {
        menuItems[idx].visible = true;
        if (idx < 6)
          setSpriteText(menuItems[idx], getString(71 + idx));
        menuItems[idx].posX -= 6;
      }
      menuCursor.posX = menuItems[0].posX - 8 - 2;
      setSpriteText(menuItems[6], getString(86));
      menuLastIndex = 6;
      break;
    }
  }
  
  static final void layoutPromptItems() {

    int spacing = Sprite2.cache[35].frameInfo[2] & 0xff;
    menuItems[0] = allocSprite(getString(131077));
    menuItems[0].typeId = 39;
    menuItems[0].posX = 120;
    // Item 0 sits half a spacing above y 160, and items 1 and 2 sit two and four spacings below
    // it. A spacing of 14 gives 153, 188 and 216.
    menuItems[0].posY = 160 - (spacing >> 1);
    menuItems[1] = allocSprite(getString(131091));
    menuItems[1].typeId = 39;
    menuItems[1].posX = 115;
    menuItems[1].posY = 160 + (spacing << 1);
    menuItems[2] = allocSprite(getString(131092));
    menuItems[2].typeId = 39;
    menuItems[2].posX = 115;
    menuItems[2].posY = 160 + (spacing << 2);
    for (int idx = 0; idx < 3; idx++) {
      menuItems[idx].pendingAnim = 1;
      menuItems[idx].layer = 2;
      menuItems[idx].anchor = 6;
      menuItems[idx].visible = true;
      menuItems[idx].refresh();
    }
    // The cursor goes half of item 1's text width plus 10 px left of that item's x.
    menuCursor.posX = menuItems[1].posX - (textWidth(spriteTexts[menuItems[1].height]) >> 1) - 8 - 2;
    menuCursor.posY = menuItems[1].posY + 1;
    menuCursor.refresh();
    menuCursor.visible = true;
  }
  

  static final void closeMenu() {

    if (currentMenu == 1)
      listMenuClosed = true;
    else if (currentMenu == 6)
      buttonMenuClosed = true;
    // Every item laid out by the last menu goes back to the pool.
    for (int idx = 0; idx < listLength; idx++) {
      menuItems[idx].visible = false;
      releaseSprite(menuItems[idx]);
    }
    if (panelShown)
      menuPanel.hide();
    if (currentMenu != 0)
      menuCursor.hide();
  }
  

  static final void layoutMenuItems(int count, int textStart, boolean withTitle,
                                    boolean useText, int top) {

    int maxWidth = 0;
    // The last entry is the title, so it is left out of the width used to center the rows.
    for (int idx = 0; idx < count - 1; idx++) {
      int labelWidth;
      if ((labelWidth = measureLabel(getString(textStart + idx))) > maxWidth)
        maxWidth = labelWidth;
    }
    // Centers the widest label on x = 120, expressed relative to the panel's x.
    int itemX = 120 - menuPanel.posX - (maxWidth >> 1);
    int itemY;
    if (top == -1) {
      if (withTitle)
        itemY = menuPanel.posY + 12 + 20;
      else
        itemY = menuPanel.posY + 12;
    } else {
      if (withTitle)
        itemY = top + 12 + 20;
      else
        itemY = top + 12;
    }
    
    for (int idx = 0; idx < count; idx++) {
      if (useText)
        menuItems[idx] = allocSprite(fitText(getString(textStart + idx), 125));
      else
        menuItems[idx] = allocSprite((String) null);
      menuItems[idx].configure(39, itemX, itemY + idx * 14, -99, -99, 0,
                               6, 2, true);
      menuItems[idx].refresh();
    }
    // the last entry is the title, placed at the top of the panel
    if (withTitle) {
      menuItems[count - 1].posX = 120;
      menuItems[count - 1].posY = menuPanel.posY + 12;
      menuItems[count - 1].pendingAnim |= 1;
    }
    listLength = count;
    // Result messages (textStart 24) leave the cursor where it is.
    if (textStart != 24) {
      menuCursor.posX = menuItems[0].posX - 8 - 2;
      menuCursor.posY = menuItems[0].posY + 1;
      menuCursor.refresh();
    }
    menuCursor.visible = true;
    panelShown = true;
  }
  
  static final void createMenuButtons(int count, int textStart, boolean useText) {
    for (int row = 0; row < count; row++) {
      if (useText) {
        menuItems[row] = allocSprite(getString(textStart + row));
      } else {
        menuItems[row] = allocSprite((String) null);
      }
      menuItems[row].configure(39, 120, 240, -99, -99, 1, 6, 2, false);
    }
    menuItems[0].refresh();
    listLength = count;
    // These buttons have no panel, so closeMenu leaves menuPanel alone.
    panelShown = false;
  }
  
  static final void layoutPanel(Graphics graphics, int itemCount, int menuIndex, boolean withTitle, boolean useText, boolean centered) {
    int panelWidth = 240;
    // Each panel has 12 px of padding above and below and 14 px per row. Four rows give 80, which
    // when centered puts the top at 155 - 40 = 115.
    int panelHeight = 12 + (itemCount * 14) + 12;
    int xOffset = 0;
    
    if (withTitle) {
      String text = fitText(getString(menuIndex + itemCount - 1), 125);
      // The title is the last string of the range, and each token it splits into adds 6 px.
      panelHeight += (extractTokens(text) + 1) * 6;
    }
    
    menuPanel.posX = xOffset;
    
    if (currentMenu == 3) {
      menuPanel.posX = 25;
    } else if (currentMenu == 0) {
      panelHeight += 14;
      if (messageId == 30 || messageId == 31 || messageId == 41 || messageId == 42) {
        panelHeight += 14;
      }
    }
    
    if (!centered) {
      menuPanel.posY = 75;
    } else {
      menuPanel.posY = 155 - (panelHeight >> 1);
    }
    
    menuPanel.width = panelWidth;
    menuPanel.height = panelHeight;
    menuPanel.active = false;
    menuPanel.layer = 2;
    menuPanel.refresh();
  }
  
  static final int highestSetBit(int value) {
    // Returns the index of the highest set bit, or -1 for 0. For example, 0x50 gives 6, and any
    // negative value gives 31.
    int bitNum = 31;
    while (value != 0) {
      if ((value & 0x80000000) != 0) {
        return bitNum;
      }
      value <<= 1;
      bitNum--;
    }
    return -1;
  }
  
  static final void rotateAim(int angle) {

    rotateVec(aimVector, angle);
    // Manual rotation drops the chosen target, so the next cycleTarget starts again from the
    // nearest angle.
    targetCursor = -1;
    fireAtTarget();
  }
  
  static final void cycleTarget(int direction) {

    if (targetCount <= 0)
      return;
    if (targetCursor < 0) {
      // start from the target nearest to the current aim angle
      int targetAngle = atan2Deg(aimVector[1], aimVector[0]);
      targetCursor = -1;
      // targetList rows hold an angle and an actor index in ascending angle order. This loop finds
      // the first target whose angle is not below the aim angle.
      while (targetAngle > targetList[++targetCursor][0] && targetCursor < targetCount) {}
      targetCursor += direction;
      // On a forward step the found target itself comes next, so the +1 is undone. A backward step
      // lands on the target just below the aim angle.
      if (direction > 0)
        targetCursor--;
    } else {
      targetCursor += direction;
    }
    // Adding targetCount first keeps the index non-negative, so -1 wraps to the last target.
    targetCursor = (targetCursor + targetCount) % targetCount;
    Actor target = actors[targetList[targetCursor][1]];
    setVec(aimVector, target.worldX - aimOrigin.worldX, target.worldY - aimOrigin.worldY);
    if (selectedUnit > 0) {
      Actor own;
      // With teamMode 2 the own unit is always actors[3]; otherwise it is the selected unit.
      targetLocked = (own = actors[teamMode == 2 ? 3 : selectedUnit]).actorId == targetList[targetCursor][1];
    }
  }
  

  static final void addVelocity(int dx, int dy) {

    velocity[0] += dx;
    velocity[1] += dy;
    int length;
    // Multiplying by the limit and then dividing by the length caps the length at 180224 and keeps
    // the direction. Multiplying first stops integer division from collapsing the components.
    if ((length = lenVec(velocity)) > 180224) {
      mulVec(velocity, 180224);
      divVec(velocity, length);
    }
    aimSprite.dirty = true;
  }
  
  final void playEffect(int id) {

    if (getCurrentSound() != 0)
      playSoundIfOn(id, true, 1);
  }
  
  static final Sprite allocSprite(String text) {

    for (int idx = 0; idx < 25; idx++) {
      if (spritePool[idx].typeId == -1) {
        spriteTexts[idx] = text;
        // -1 marks a free slot, and -2 marks one that has been handed out but not yet configured.
        spritePool[idx].typeId = -2;
        // height stores the pool index, which is the key into spriteTexts used by setSpriteText
        // and releaseSprite.
        spritePool[idx].height = idx;
        spritePool[idx].pendingAnim = 0;
        return spritePool[idx];
      }
    }
    // When all 25 slots are taken, the shared spritePool[25] is returned. The result is never
    // null, but separate callers may get the same object.
    return spritePool[25];
  }
  
  static final void setSpriteText(Sprite s, String string) {

    if (s != null)
      spriteTexts[s.height] = string;
  }
  
  static final void releaseSprite(Sprite sprite) {

    sprite.hide();
    spriteTexts[sprite.height] = null;
    sprite.typeId = -1;
    sprite.pendingAnim = 0;
    sprite.width = 0;
  }
  

  /**
   * Subtracts the group sizes in turn. For id 40, group 0 (36) leaves 4 and group 1 (24) goes
   * negative, so the result is 1. The sizes total 168, the length of resources, so valid ids are 0
   * to 167.
   */
  private static final int groupOf(int resourceId) {

    int group = -1;
    do {
      group++;
    } while ((resourceId -= groupCounts[group]) >= 0);
    return group;
  }
  

  public static final void clearFlag(int id) {

    // Only a resource whose bit 0 is set is released, so repeated calls are harmless.
    if ((resourceFlags[id] & 1) != 0) {
      resourceFlags[id] &= ~1;
      releasedCount++;
      int group = groupOf(id);
      if ((resourceFlags[id] & 2) != 0)
        groupCounts[group + 34]++;
      else
        groupCounts[group + 17]--;
      if (loadState == 1)
        loadState = 2;
    }
  }
  

  private static final int getRequestedCount() {

    return requestedCount;
  }
  

  public static final byte[] getBytes(int id) {

    return (byte[]) resources[id];
  }
  

  public static final Image getImage(int id) {

    return (Image) resources[id];
  }
  

  public static final String getString(int id) {

    // The upper 16 bits pick a String[] resource and the lower 16 bits an entry in it. 131074 is
    // 0x20002, which is entry 2 of resource 2; ids below 65536 come from resource 0.
    return ((String[]) resources[id >>> 16])[id & 0xffff];
  }
  

  public static final void initResources() {

    loadState = 1;
    resources = new Object[168];
    resourceFlags = new byte[168];
    // Entries 17 to 33 and 34 to 50 are per-group counters kept by setFlag and clearFlag.
    groupCounts = new int[51];
    // groupCounts[0..16] hold the resource count of each group
    groupCounts[0] = 36;
    groupCounts[1] = 24;
    groupCounts[2] = 6;
    groupCounts[3] = 5;
    groupCounts[4] = 4;
    groupCounts[5] = 14;
    groupCounts[6] = 4;
    groupCounts[7] = 5;
    groupCounts[8] = 6;
    groupCounts[9] = 6;
    groupCounts[10] = 7;
    groupCounts[11] = 8;
    groupCounts[12] = 5;
    groupCounts[13] = 6;
    groupCounts[14] = 29;
    groupCounts[15] = 2;
    groupCounts[16] = 1;
  }
  

  public static final void setFlag(int id) {

    // Bit 0 of resourceFlags marks a requested resource, and setting it twice has no effect.
    // groupCounts[17+g] rises for entries without bit 1, groupCounts[34+g] falls for entries with
    // it, and clearFlag reverses exactly the same step.
    if ((resourceFlags[id] & 1) == 0) {
      resourceFlags[id] |= 1;
      requestedCount++;
      int group = groupOf(id);
      if ((resourceFlags[id] & 2) == 0)
        groupCounts[group + 17]++;
      else
        groupCounts[group + 34]--;
      // Any change moves loadState from 1 to 2; other states are left as they are.
      if (loadState == 1)
        loadState = 2;
    }
  }
  

  // reads a big-endian 7-bit variable-length integer
  private static final int readVarInt(DataInputStream stream) {

    // Each byte adds 7 bits, and a negative byte (top bit set) means another byte follows. The
    // bytes 0x81 0x05 give 1 << 7 | 5 = 133. A read failure ends the loop and returns the bits
    // gathered so far, which is 0 if none were read.
    int result = 0;
    try {
      int readByte;
      do {
        readByte = stream.readByte();
        result = result << 7 | readByte & 0x7f;
      } while (readByte < 0);
    } catch (Exception e) {
    }
    return result;
  }

}

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class GameCanvas
  extends Canvas
  implements Runnable
{
  static int gameState;

  /** Maps a character byte to its glyph index in the font sprite; negative for a blank. */
  public static byte[] charMap;

  static int[] scratchBuffer;

  static int frameCounter;

  /** Key flags mask */
  static int pressedKeys;

  /** Key flags mask of the previous frame */
  static int lastKeys;

  static int keyState;

  public static int displayMode;

  int viewWidth;

  int viewHeight;

  int[] viewBuffer;

  static Actor focusActor;

  static int[] pixelTable;

  static Random random;

  static boolean paused;

  static boolean soundOn;

  static Graphics screenGraphics;

  static int tickCount;

  static Actor targetActor;

  static int shakeOffset;

  static int fadeLevel;

  static int scrollPosition;

  /** Font images: index 0 is the loaded font, the others are recoloured copies. */
  private static Image[] fontImages;

  static boolean musicOn;

  boolean running;

  static boolean keyRepeat;

  static boolean loaded;

  static boolean suspended;

  static boolean needsRepaint;

  static boolean paintPending;

  static boolean hardMode;

  boolean shown;

  static boolean menuOpen;

  static boolean dialogOpen;

  static boolean bufferReady;

  static boolean rankingShown;

  static boolean cursorActive;

  static boolean shakeEnabled;

  static boolean listDirty;

  static boolean panelDirty;

  static boolean textDirty;

  boolean cursorDirty;

  static boolean saveNeeded;

  static boolean gameOver;

  static boolean levelComplete;

  static boolean tutorialShown;

  static boolean hintShown;

  static boolean turnEnded;

  static boolean stageRunning;

  static boolean scoreChanged;

  static boolean bonusActive;

  static boolean stageStarted;

  static boolean drawingSprite;

  static boolean soundPending;

  static boolean drawingList;

  private static byte charSpacing;

  /** Vertical spacing between rendered text lines. */
  private static byte lineHeight;

  private static byte spaceWidth;

  private static byte tabWidth;

  static int worldArea;

  static int[] lightMap;

  private static int paletteId;

  static boolean isAlt;

  /** Visual offsets, in 14-bit fixed point */
  static int[] offsetVector;

  static int scrollX;

  static int pulseLevel;

  static int[] hitPoints;

  static int menuIndex;

  /** Index of the font image currently in use. */
  private static int textX;

  private static int readPos;

  private static int nextPos;

  static int speedX;

  static int blinkPhase;

  static int menuSize;

  static int direction;

  static int spawnCount;

  static int mode;

  byte stage;

  static int cameraX;

  static int linkCount;

  static byte selectedSlot;

  static int timer;

  static int[][] linkTable;

  static Sprite selectedButton;

  static Actor cursorActor;

  static int[] flagBits;

  static Actor[] actors;

  static int[] animTable;

  static int[] rect;

  static Sprite markerSprite;

  static Actor rootActor;

  private static Sprite spriteRenderer;

  /** Key code array */
  static int[] keyCodes;

  static Sprite[] buttons;

  static Sprite cursor;

  static byte[] tileData;

  static Sprite[] slots;

  static boolean bounceUp;

  static int panelX;

  static int[] portraitIds;

  static int stepCount;

  static int hoverIndex;

  static int textIndex;

  static byte fadeTimer;

  static int activeCount;

  static int textCount;

  static int unlockMask;

  static int[][] paletteTable;

  static int digitIndex;

  static int[] digits;

  static String[] messages;

  static int maskColor;

  static int[][] frameTables;

  static int[] levelData;

  final void updateShake()
  {
    int offset = shakeOffset;

    // While fadeTimer counts down, the offset alternates each frame between 0 and -2 (direction 0)
    // or between 0 and +2 (otherwise). At 0 the offset is reset once and fadeTimer drops to -1;
    // below zero nothing changes.
    if (fadeTimer > 0)
    {
      if (direction == 0)
      {
        offset += ((offset >= 0) ? -2 : 2);
      }
      else
      {
        offset += ((offset <= 0) ? 2 : -2);
      }

      fadeTimer -= 1;
    }
    else if (fadeTimer == 0)
    {
      fadeTimer -= 1;
      offset = 0;
    }

    // 92 for direction 0, 0 for direction 1.
    panelX = 92 - direction * 92;
    shakeOffset = offset;
  }

  final void handleMenuSelect(int slot)
  {
    switch (menuIndex)
    {
      case 0:
      {
        soundOn = !soundOn;
        // soundOn and paused toggle together, and stopAllSounds runs when paused becomes false.
        // The label on buttons[3] follows soundOn.
        paused = !paused;

        if (!paused)
        {
          stopAllSounds();
        }

        setSpriteText(buttons[3], getString(soundOn ? 131074 : 131075));
        refreshScreen(true);

        return;
      }
      case 1:
      {
        musicOn = !musicOn;

        if (selectedButton != null)
        {
          selectedButton.visible = musicOn;
        }

        setSpriteText(buttons[4], getString(musicOn ? 131074 : 131075));
        refreshScreen(true);

        return;
      }
      case 2:
      {
        // 处理按键
        if (((pressedKeys & keyCodes[5]) != 0))
        {
          digitIndex += 1;

          if (digitIndex >= 10)
          {
            digitIndex = 0;
          }

          // Digits whose bit is clear in unlockMask are skipped: digitIndex still moves, so the
          // next press continues past them, but digits[slot] keeps its last unlocked value.
          if ((unlockMask & (1 << digitIndex)) != 0)
          {
            digits[slot] = digitIndex;
          }
        }
        else if (((pressedKeys & keyCodes[4]) != 0))
        {
          digitIndex -= 1;

          if (digitIndex < 0)
          {
            digitIndex = 9;
          }

          if ((unlockMask & (1 << digitIndex)) != 0)
          {
            digits[slot] = digitIndex;
          }
        }

        // 重绘屏幕
        refreshScreen(true);

        Sprite.loadFrameTables(digits[slot]);

        break;
      }
    }
  }

  final void updateMenu()
  {
    int previousIndex = menuIndex;
    boolean wasActive = cursorActive;

    // Up and down wrap menuIndex over 0..2. The other branches react only to keys newly pressed
    // this frame (pressedKeys & ~lastKeys), so a held key does not repeat.
    if (isFlagHeld(keyCodes[2]))
    {
      menuIndex -= 1;

      if (menuIndex < 0)
      {
        menuIndex = 2;
      }

      cursorActive = false;
    }
    else if (isFlagHeld(keyCodes[3]))
    {
      menuIndex += 1;

      if (menuIndex > 2)
      {
        menuIndex = 0;
      }

      cursorActive = false;
    }
    else if ((pressedKeys & ~lastKeys & keyCodes[4]) != 0 && cursorActive)
    {
      cursorActive = false;
    }
    else if ((pressedKeys & ~lastKeys & keyCodes[5]) != 0 && !isInfantryType(menuIndex) && !cursorActive)
    {
      cursorActive = true;
    }

    // Archer and cavalry entries always end with the cursor active and infantry entries with it
    // inactive, whatever key was handled above.
    if (isArcherType(menuIndex) || isCavalryType(menuIndex))
    {
      if (!cursorActive)
      {
        cursorActive = true;
      }
    }

    if (cursorActive && isInfantryType(menuIndex))
    {
      cursorActive = false;
    }

    // Only a change of entry or cursor state repaints the previous card; the current frame is
    // repainted on every call.
    if (menuIndex != previousIndex || cursorActive != wasActive)
    {
      paintUnitCard(screenGraphics, previousIndex);
    }

    paintCardFrame(screenGraphics, menuIndex, cursorActive, true);
  }

  final void updatePulse()
  {
    // The step grows with the level: 491 at 0 and 491 + 1474 = 1965 at 16384, so the pulse moves
    // faster near the top. pulseLevel bounces between 0 and 16384.
    int step = (int) ((pulseLevel * 1474L) >> 14) + 491;

    if (bounceUp)
    {
      pulseLevel += step;

      if (pulseLevel > 16384)
      {
        pulseLevel = 16384;
        bounceUp = false;
      }
    }
        else
    {
      pulseLevel -= step;

      if (pulseLevel < 0)
      {
        pulseLevel = 0;
        bounceUp = true;
      }
    }
  }

  final void moveCursor()
  {
    int step = 0;

    if ((pressedKeys & ~lastKeys & (keyCodes[5] | keyCodes[3])) != 0)
    {
      step = 1;
    }
        else
    if ((pressedKeys & ~lastKeys & (keyCodes[4] | keyCodes[2])) != 0)
    {
      step = -1;
    }

    if (step != 0)
    {
      cursor.drawBar(screenGraphics, 0, 0);
      slots[menuIndex].needsRedraw = true;
      // Adding menuSize before % keeps the index non-negative, since Java's % keeps the sign; with
      // menuSize 4, 0 + (-1) + 4 = 3. menuSize must be positive.
      menuIndex = (menuIndex + step + menuSize) % menuSize;
      cursor.posY = slots[menuIndex].posY + 1;
      cursor.needsRedraw = true;
      slots[menuIndex].needsRedraw = true;
    }
  }

  final int scrollMessages()
  {
    // Speed is about speedX * 341 / 16384 per frame; speedX 96 gives 32736 >> 14 = 1. Values below
    // 1 are raised to 1 so the messages always move.
    int speed = (int) ((speedX << 14) * 341L >> 14) >> 14;

    if (speed <= 0)
    {
      speed = 1;
    }

    int remaining = activeCount;

    for (
      int index = 0
      ; index < activeCount
      ; index++
    )
    {
      buttons[index].posY -= speed;

      // A sprite that passes above y 72 is reused for the next message and moved 160 px down. Once
      // no messages are left it is released and not counted in the return value.
      if (buttons[index].posY < 72)
      {
        if (textIndex < textCount)
        {
          setSpriteText(buttons[index], messages[textIndex++]);
          buttons[index].posY += 160;
        }
            else
        {
          releaseSprite(buttons[index]);
          remaining--;
        }
      }
    }

    return remaining;
  }

  private final void runStage()
  {
    switch (stage)
    {
      case 0:
      {
        stageStarted = true;
        stageRunning = true;
        setHitPoints(hitPoints[0]);
        selectLevel();

        // Hard mode starts the timer at 56 and clears spawnCount. Normal mode uses 60 and leaves
        // spawnCount unchanged.
        if (hardMode)
        {
          spawnCount = 0;
          timer = 56;
        }
        else
        {
          timer = 60;
        }

        stepCount = 1;
        setStep(2);
        break;
      }

      case 1:
      {
        if (insertRanking())
        {
          nextMessage(65609, 0);
          setStep(68);
        }
            else
        {
          setStep(52);
        }

        break;
      }

      default:
      {
        popPath();

        break;
      }
    }
  }

  /**
   * 这里会绘制一个加号标识到锚点位置
   */
  final static void drawSelection(Graphics graphics, int x, int y)
  {
    // 16711680 is 0xFF0000. This draws a 5 px cross at the point plus four short ticks 8 px out.
    graphics.setColor(16711680);
    graphics.drawLine(x - 2, y, x + 2, y);
    graphics.drawLine(x, y - 2, x, y + 2);
    graphics.drawLine(x - 2, y - 8, x + 2, y - 8);
    graphics.drawLine(x, y - 8, x, y - 8 + 2);
    graphics.drawLine(x - 2, y + 8, x + 2, y + 8);
    graphics.drawLine(x, y + 8, x, y + 8 - 2);
    graphics.drawLine(x - 8, y, x - 8 + 2, y);
    graphics.drawLine(x - 8, y - 2, x - 8, y + 2);
    graphics.drawLine(x + 8, y, x + 8 - 2, y);
    graphics.drawLine(x + 8, y - 2, x + 8, y + 2);
  }

  final static void drawMarker(Graphics graphics, int x, int y)
  {
    graphics.setClip(x, y, 190, 90);
    drawBorder(graphics, x, y, 189, 89);
    graphics.setColor(0);
    // The inner clip keeps the 189 × 89 fill 2 px inside the border.
    graphics.setClip(x + 2, y + 2, 186, 86);
    graphics.fillRect(x + 2, y + 2, 189, 89);
    graphics.drawImage(getImage(portraitIds[0]), 95 + x, 45 + y, 3);
    drawSelection(graphics, 95 + x, 45 + y);
    // The shifts turn the 14-bit offsets into pixels. The dot and sprite follow them from the
    // centre (95, 45) of the 190 × 90 box.
    int offsetX = offsetVector[0] >> 14;
    int offsetY = offsetVector[1] >> 14;
    graphics.setColor(31886);
    // Starting the 7 × 7 circle at -3 keeps its centre on the offset point.
    graphics.fillArc(95 - 3 + x + offsetX, 45 - 3 + y + offsetY, 7, 7, 0, 360);

    markerSprite.setAnimation(isAlt ? 1 : 0);
    drawingSprite = true;

    // The frame index is read as an unsigned byte.
    int frameIndex = Sprite2.cache[markerSprite.type].sections[markerSprite.animIndex][1 + markerSprite.frame] & 0xff;
    markerSprite.drawParts(frameIndex, 95 + x + offsetX, 45 + y + offsetY, graphics);
    drawingSprite = false;

    drawText(graphics, getString(131113), 25 + x, 10 + y, 0);
    drawText(graphics, getString((isAlt) ? 131115 : 131114), 130 + x, 10 + y, 0);
    drawCentered(graphics, getString(131116), 120, 77 + y, 0);
  }

  final static void drawColorBox(Graphics graphics, int x, int y, int width, int height, int color)
  {
    graphics.setClip(x, y, width, height);
    graphics.setColor(16777215);
    // The outline spans height rows, and the fill covers the height - 2 rows inside it.
    graphics.drawRect(x, y, width, height - 1);
    graphics.setColor(color);
    graphics.fillRect(x, y + 1, width, height - 2);
  }

  /**
   * Draws the kind number above each visible actor in the list.
   */
  final static void drawFrame(Graphics graphics)
  {
    Actor actor = rootActor.listNext;

    int kind;

    // Starts after rootActor and stops at the first actor whose kind exceeds 15, so later actors
    // are not labelled. Each label sits 4 px above the sprite.
    while (actor != null && (kind = actor.kind) <= 15)
    {
      if (!actor.hidden)
      {
        drawCentered(graphics, Integer.toString(kind), actor.sprite.posX, actor.sprite.posY - 4, 0);
      }

      actor = actor.listNext;
    }
  }

  private final void setPaletteId(int id)
  {
    // The copy is rebuilt only when the id changes. An id other than 0–2 leaves both colours 0,
    // which makes both key colours fully transparent in the alpha-processed copy.
    if (paletteId != id)
    {
      int firstColor = 0;
      int secondColor = 0;

      paletteId = id;

      switch (paletteId)
      {
        case (0):
        {
          firstColor = -12648245;
          secondColor = -1;

          break;
        }

        case 1:
        {
          firstColor = -1;
          secondColor = -8387323;

          break;
        }

        case (2):
        {
          firstColor = -16776961;
          secondColor = -1;

          break;
        }
      }

      // Only fontImages[1] is recoloured; fontImages[0] stays the source for every rebuild.
      fontImages[1] = recolorImage(firstColor, secondColor);
      System.gc();
    }
  }

  private final static int countTokens(String string)
  {
    // The count is separators plus one: "a|b" and "|" both give 2, and an empty string gives 0.
    int count = 1;
    int index = 0;
    byte[] bytes = string.getBytes();

    while (index < bytes.length)
    {
      if (bytes[index] == 124 || bytes[index] == 127)
      {
        count++;
      }

      index++;
    }

    if (bytes.length == 0)
    {
      count = 0;
    }

    return (count);
  }

  public final static int drawLines(Graphics graphics, String string, int x, int y, int font)
  {
    int lines = 0;

    // Resetting readPos makes nextLine start at the beginning of the string.
    readPos = 0;

    String line;

    while ((line = nextLine(string)) != null)
    {
      drawCentered(graphics, line, x, y, font);
      // A font switch inside a line carries over to the following lines.
      font = textX;
      y += lineHeight;
      lines++;
    }

    return (lines);
  }

  public final static int drawCentered(Graphics graphics, String string, int x, int y, int font)
  {
    int width = textWidth(string);

    drawText(graphics, string, x - (width >> 1), y, font);

    return (width);
  }

  /**
   * Draws text with the sprite font. "_1"/"_2" switch the font image, "%t" inserts a tab,
   * '|' and '\177' start a new line and "^u", "^d", "^l", "^r" select special glyphs.
   */
  public final static void drawText(Graphics graphics, String string, int x, int y, int font)
  {
    int charX = 0;
    int charY = 0;
    int tabX = 0;

    setFontIndex(font);
    byte[] bytes = string.getBytes();

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    for (
      int index = 0
      ; index < bytes.length
      ; index++
    )
    {
      // The caller's clip is restored before each byte, so every glyph is clipped to it whatever
      // the previous draw left set.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);

      if (bytes[index] == '_')
      {
        index += 1;

        // A '_' or '^' as the last byte ends drawing.
        if (index >= bytes.length)
        {
          return;
        }

        switch (bytes[index])
        {
          case (49):
          {
            setFontIndex(1);

            break;
          }

          case (50):
          {
            setFontIndex(2);

            break;
          }

          default:
          {
            setFontIndex(0);

            break;
          }
        }
      }
            else if (bytes[index] == '%' && index + 1 < bytes.length && bytes[index + 1] == 't')
      {
        index += 1;
        tabX += tabWidth;
      }
            else if (bytes[index] == '|')
      {
        charX = 0;
        charY += lineHeight;
        tabX = 0;
      }
            else if (bytes[index] == '\177')
      {
        // Unlike '|', '\177' keeps the current tab indent.
        charX = 0;
        charY += lineHeight;
      }
            else
      {
        // The glyph is looked up for '^' itself first. If the next byte is not u, d, l or r, that
        // byte is consumed and the glyph for '^' is drawn.
        byte glyph = charMap[bytes[index] & 0xFF];

        if (bytes[index] == '^')
        {
          index += 1;

          if (index >= bytes.length)
          {
            return;
          }

          switch (bytes[index])
          {
            case 117:
            {
              glyph = 73;

              break;
            }

            case 100:
            {
              glyph = 74;

              break;
            }

            case 108:
            {
              glyph = 75;

              break;
            }

            case 114:
            {
              glyph = 76;

              break;
            }
          }
        }

        if (glyph >= 0)
        {
          int glyphOffsetY = 0;

          // Glyphs from 56 up, except 64 and 72, are drawn 3 px higher.
          if (glyph >= 56 && glyph != 64 && glyph != 72)
          {
            glyphOffsetY = -3;
          }

          spriteRenderer.spriteSet.drawFrame(spriteRenderer, glyph, x + charX + tabX, y + charY + glyphOffsetY, 0, graphics);

          // The advance is the unsigned byte at frameInfo[glyph * 3 + 1] plus charSpacing, which
          // is -1 after resetTextMetrics, so neighbouring glyphs overlap by a pixel.
          charX += Sprite2.cache[35].frameInfo[glyph * 3 + 1] & 0xFF;
          charX += charSpacing;
        }
        else
        {
          charX += spaceWidth;
        }
      }
    }
  }

  /**
   * Draws text one glyph below the other.
   */
  public final static void drawTextSimple(Graphics graphics, String string, int x, int y, int font)
  {
    int charY = 0;

    setFontIndex(font);
    byte[] bytes = string.getBytes();

    for (
      int index = 0
      ; index < bytes.length
      ; index++
    )
    {
      if (bytes[index] == '_')
      {
        index += 1;

        if (index >= bytes.length)
        {
          return;
        }

        switch (bytes[index])
        {
          case 49:
          {
            setFontIndex(1);

            break;
          }

          case 50:
          {
            setFontIndex(2);

            break;
          }

          default:
          {
            setFontIndex(0);

            break;
          }
        }

        continue;
      }

      byte glyph = charMap[bytes[index] & 0xFF];

      if (bytes[index] == '^')
      {
        index += 1;

        if (index >= bytes.length)
        {
          return;
        }

        switch (bytes[index])
        {
          case 117:
          {
            glyph = 73;

            break;
          }

          case 100:
          {
            glyph = 74;

            break;
          }

          case 108:
          {
            glyph = 75;

            break;
          }

          case 114:
          {
            glyph = 76;

            break;
          }
        }
      }

      if (glyph < 0)
      {
        charY += spaceWidth;
      }
      else
      {
        spriteRenderer.spriteSet.drawFrame(spriteRenderer, glyph, x + 0, y + charY, 0, graphics);
        // Advances by the byte at glyph * 3 + 2 rather than the horizontal one. '%t', '|' and
        // '\177' get no special handling here.
        charY += Sprite2.cache[35].frameInfo[glyph * 3 + 2] & 0xFF;
        charY += charSpacing;
      }
    }
  }

  /**
   * Returns the next '|'- or '\177'-separated line of the string, or null when done.
   * Reading restarts from the beginning when readPos is 0.
   */
  private final static String nextLine(String string)
  {
    if (readPos == 0)
    {
      nextPos = 0;
    }

    if (nextPos == -1)
    {
      return (null);
    }

    String line;
    int found = 0;

    byte[] bytes = string.getBytes();

    // Scan state lives in the static readPos and nextPos, so drawLines and maxWidth each reset
    // readPos to 0 and one scan must finish before another starts. A trailing separator yields a
    // final empty line, and an empty string yields one empty line.
    readPos = nextPos;

    while (readPos < bytes.length)
    {
      if (bytes[readPos] == 124 || bytes[readPos] == 127)
      {
        found = 1;

        break;
      }

      readPos++;
    }

    if (found != 0)
    {
      if (readPos - nextPos == 0)
      {
        line = "";

        nextPos = readPos + 1;
        // Advancing readPos here is required. An empty first segment would otherwise leave readPos
        // at 0, the next call would restart from the beginning, and it would return the same empty
        // line forever.
        readPos += 1;
      }
            else
      {
        line = string.substring(nextPos, readPos);
        nextPos = readPos + 1;
      }
    }
        else
    {
      line = string.substring(nextPos, bytes.length);
      nextPos = -1;
    }

    return (line);
  }

  public final static int textWidth(String string)
  {
    int width = 0;
    byte[] bytes = string.getBytes();
    int index = 0;

    while (index < bytes.length)
    {
      // '_' and the byte after it add no width. Every other byte, separators included, is measured
      // as a glyph or a space.
      if ((bytes[index]) == '_')
      {
        index += 1;
      }
      else
      {
        byte glyph = charMap[bytes[index] & 0xFF];

        if (glyph >= 0)
        {
          width += Sprite2.cache[35].frameInfo[glyph * 3 + 1] & 0xFF;
          width += charSpacing;
        }
          else
        {
          width += spaceWidth;
        }
      }

      index++;
    }

    return (width);
  }

  private final void loadFonts()
  {
    loadResources(15);
    flushResources(-1);
    charMap = getBytes2(15);

    // charMap is reloaded on every call, but the font image, renderer and recoloured copy are
    // built only while fontImages[0] is still null.
    if ((fontImages[0] == null))
    {
      loadResources(137);
      loadResources(70);

      flushResources(-1);

      fontImages[0] = getImage(70);
      spriteRenderer = new Sprite(137, -1);
      spriteRenderer.image = fontImages[0];

      clearFlag(70);
      clearFlag(137);

      flushResources(-1);

      setPaletteId(0);
      resetTextMetrics();
    }
  }

  private final static int maxWidth(String string)
  {
    // An empty string returns 0 before readPos is touched.
    if ((string.length() == 0))
    {
      return 0;
    }

    int widest = 0;
    readPos = 0;

    String line;

    while ((line = nextLine(string)) != null)
    {
      int width;

      if ((width = textWidth(line)) > widest)
      {
        widest = width;
      }
    }

    return (widest);
  }

  /**
   * Copies the base font image, replacing its two key colours with the given ones.
   */
  private final Image recolorImage(int firstColor, int secondColor)
  {
    int[] pixels = new int[fontImages[0].getWidth() * fontImages[0].getHeight()];

    fontImages[0].getRGB(pixels, 0, fontImages[0].getWidth(), 0, 0, fontImages[0].getWidth(), fontImages[0].getHeight());

    for (
      int iter = pixels.length - 1
      ; iter >= 0
      ; iter--
    )
    {
      // Only pixels exactly equal to one of the two ARGB key values, alpha included, are replaced.
      // The true flag keeps the alpha channel.
      if (pixels[iter] == -65434)
      {
        pixels[iter] = firstColor;
      }
            else
      if (pixels[iter] == -12776555)
      {
        pixels[iter] = secondColor;
      }
    }

    Image image = Image.createRGBImage(pixels, fontImages[0].getWidth(), fontImages[0].getHeight(), true);
    System.gc();

    return (image);
  }

  private final static void resetTextMetrics()
  {
    // Spacing -1 overlaps glyphs by one pixel; space 4, tab 20 and line height 11 are added
    // directly to drawing coordinates.
    byte spacing = -1;
    byte space = 4;
    byte tab = 20;
    byte height = 11;

    setTextMetrics(spacing, space, tab, height);
  }

  private final static void setFontIndex(int font)
  {
    if (textX != font)
    {
      textX = font;
      spriteRenderer.image = fontImages[textX];
    }
  }

  private final static void setTextMetrics(int spacing, int space, int tab, int height)
  {
    charSpacing = (byte) spacing;
    spaceWidth = (byte) space;
    tabWidth = (byte) tab;
    lineHeight = (byte) height;
  }

  final void drawList(boolean advance)
  {
    boolean drawn = false;
    // Rows are 72 px tall and 75 px apart, with row 4 at scrollPosition - 85. The list scrolls in
    // 10 px steps until scrollPosition passes 385; at 385, row 4 sits at y 300 and row 0 at y 0.
    int listTop = -85 + scrollPosition - 300;

    if (listTop <= 0)
    {
      if (advance)
      {
        scrollPosition += 10;
      }

      screenGraphics.setClip(0, 0, 240, 304);
      refreshScreen(true);

      for (
        int row = 4
        ; row >= 0
        ; row--
      )
      {
        int rowY = -85 + scrollPosition - (4 - row) * 75;

        // A row is drawn only if it overlaps the 304 px list area.
        if ((rowY > 0 || rowY + 72 > 0) && (rowY < 304 || rowY + 72 < 304))
        {
          drawBox(screenGraphics, 0, rowY, 240, 72, row);
        }
      }

      drawn = true;
    }

    if (hoverIndex != -1)
    {
      int rowY = -85 + scrollPosition - (4 - hoverIndex) * 75;

      if ((rowY > 0 || rowY + 72 > 0) && (rowY < 304 || rowY + 72 < 304))
      {
        // Red brightness runs from 255 down to 15 in steps of 16 over 16 blink phases.
        int color = scaleColor(16711680, 255 - (blinkPhase & 15) * 16);
        screenGraphics.setColor(color);
        screenGraphics.setClip(1, rowY - 4, 240, 75);
        screenGraphics.drawRect(1, rowY - 3, 237, 73);
        drawn = true;
      }
    }

    if (drawn)
    {
      drawingList = true;
      // The refresh area is the 16 px strip below the list.
      rect[0] = 0;
      rect[1] = 304;
      rect[2] = 240;
      rect[3] = 16;
      refreshScreen(true);
      drawingList = false;
    }
  }

  static final void loadPixelTables()
  {
    if (pixelTable == null)
    {
      loadResources(24);
      loadResources(19);
      flushResources(-1);

      byte[] data = getBytes2(24);
      // Big-endian 4-byte ints; trailing bytes short of a full int are ignored.
      int count = data.length >> 2;
      pixelTable = new int[count];

      int offset = 0;
      int index = 0;

      while (index < count)
      {
        pixelTable[index] = readIntBE(data, offset);

        offset += 4;
        index++;
      }
    }

    if ((levelData == null))
    {
      byte[] data = getBytes2(19);
      int count = data.length >> 2;
      levelData = new int[count];

      int offset = 0;
      int index = 0;

      while (index < count)
      {
        levelData[index] = readIntBE(data, offset);

        offset += 4;
        index++;
      }

      clearFlag(19);
      clearFlag(24);
    }
  }

  /**
   * Queues the first actor of the given kind at its position and the four neighbouring cells.
   */
  static final void linkActors(int kind)
  {
    int result = 0;

    int[] params = {16384, 0, 1638, 16384};

    linkCount = 0;
    cursorActor = Actor.listHead;

    while (cursorActor != null)
    {
      if (!(cursorActor.kind == kind))
      {
        cursorActor = cursorActor.next;

        continue;
      }

      // Only the first actor of the kind is queued, at its position and 69632 away in each axis
      // direction. Only the last queueEntry result is stored; it stays 0 if no actor matches.
      int[] point = makePair(cursorActor.x, cursorActor.y);
      queueEntry(cursorActor, point, null, params, null);
      point[0] = cursorActor.x + 69632;
      point[1] = cursorActor.y;
      queueEntry(cursorActor, point, null, params, null);
      point[0] = cursorActor.x - 69632;
      point[1] = cursorActor.y;
      queueEntry(cursorActor, point, null, params, null);
      point[0] = cursorActor.x;
      point[1] = cursorActor.y + 69632;
      queueEntry(cursorActor, point, null, params, null);
      point[0] = cursorActor.x;
      point[1] = cursorActor.y - 69632;
      result = queueEntry(cursorActor, point, null, params, null);

      break;
    }

    linkTable[0][0] = 0;
    linkTable[0][1] = result;
  }

  final static void linkAll()
  {
    int result = 0;

    int[] params = {16384, 0, 1638, 16384};

    linkCount = 0;

    Actor actor = Actor.allHead;

    while (actor != null)
    {
      // Only the last actor's result reaches linkTable; an empty list stores 0.
      result = queueEntry(actor, actor.steps, null, params, null);

      actor = actor.next;
    }

    linkTable[0][0] = 0;
    linkTable[0][1] = result;
  }

  static final void loadLayouts()
  {
    // frameTables is replaced on every call, so loadIntArray reloads all five tables each time.
    frameTables = new int[5][];

    frameTables[0] = loadIntArray(frameTables[0], 33);
    frameTables[1] = loadIntArray(frameTables[1], 31);
    frameTables[2] = loadIntArray(frameTables[2], 27);
    frameTables[3] = loadIntArray(frameTables[3], 32);
    frameTables[4] = loadIntArray(frameTables[4], 28);

    maskColor = 0xC040;

    animTable = loadIntArray(animTable, 34);

    if (tileData == null)
    {
      tileData = new byte[(animTable.length)];
    }

    if (paletteTable == null)
    {
      loadResources(22);
      flushResources(-1);

      byte[] data = getBytes2(22);

      // The resource must hold at least 8 × 4 × 4 = 128 bytes.
      paletteTable = new int[8][4];
      int offset = 0;
      int row = 0;

      while (row < 8)
      {
        int column = 0;

        while (column < 4)
        {
          paletteTable[row][column] = readIntBE(data, offset);
          offset += 4;
          column++;
        }

        row++;
      }

      clearFlag(22);
      flushResources(-1);
    }
  }

  static final void resetLevel()
  {
    cameraX = 0;
    // 147456 is 9 × 16384.
    worldArea = 147456;

    if (!bufferReady)
    {
      setVec(lightMap, 0, (1 << 14));
    }

    resetBuffer(0);
    setVec(offsetVector, 0, 0);
    isAlt = false;
    scrollX = 0;
    pulseLevel = 0;
    bounceUp = true;

    byte matches = 0;
    byte lastMatch = 0;

    // Outside these modes selectedSlot keeps its previous value.
    if (shakeEnabled && (mode == 0 || mode == 1))
    {
      int index = 1;

      // Slots 1..15 are tested against flagBits[direction * 4], and the scan stops once a second
      // match is found.
      while (index < 16 && matches <= 1)
      {
        if (!actors[index].frozen && (flagBits[(direction << 2) + 0] & (1 << actors[index].kind)) != 0)
        {
          matches++;
          lastMatch = (byte) index;
        }

        ++index;
      }

      // Preselect the slot only when exactly one actor qualifies
      if (matches == 1)
      {
        selectedSlot = lastMatch;
      }
          else
      {
        selectedSlot = 0;
      }
    }
  }

  static final int[] loadIntArray(int[] array, int resourceId)
  {
    // Only a null array is loaded; a non-null one is returned unchanged.
    if (array == null)
    {
      loadResources(resourceId);
      flushResources(-1);

      byte[] data = getBytes2(resourceId);
      array = new int[(data.length >> 2)];

      int offset = 0;

      for (
        int index = 0
        ; index < array.length
        ; index++
      )
      {
        array[index] = readIntBE(data, offset);
        offset += 4;
      }

      clearFlag(resourceId);
      flushResources(-1);
      return (array);
    }

    return (array);
  }

  static final boolean isMovable(Actor actor)
  {
    if (actor.state == 1 && !actor.frozen && actor != rootActor)
    {
      return (true);
    }

    return (false);
  }

  final static void jitterActors()
  {
    Actor actor = rootActor;

    while (actor != null && actor.kind <= 15)
    {
      // random.nextInt() & 0x28 is 0, 8, 32 or 40, and the multiply and shift give 163 times that
      // (0, 1304, 5216 or 6520), so actors only ever move in the positive direction. The walk
      // includes rootActor and stops at the first actor whose kind exceeds 15.
      int amount = (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14);
      actor.translate(0, amount);
      amount = (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14);
      actor.translate(amount, 0);
      actor = actor.listNext;
    }
  }
}

import com.samsung.util.AudioClip;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  static Sprite currentFrame;
  static int frameCounter;
  public static byte[] levelBytes;
  static int[] animCounters;
  static int baseTick;
  static int frameCount;
  static boolean hasTouch;
  static int pressedKeys;
  static int heldKeys;
  static int frameTimer2;
  static Actor activeUnit;
  public static int sessionId;
  private static Object[] midiCache;
  int[] itemIds;
  int mapWidth;
  int[] cellValues;
  int itemIndex;
  int[] cellFlags;
  static Actor focusedActor;
  static int[] pixelTable;
  static boolean paused;
  static boolean soundOn;
  static boolean aiActive;
  static Image backBuffer;
  static Actor selectedActor;
  static int[] levelScores;
  static int colorKey;
  private AudioClip[] midiClips;
  static boolean colorOn;
  boolean pendingRedraw;
  static boolean musicOn;
  static boolean easyMode;
  static boolean bossLevel;
  static boolean flipX;
  static boolean flipY;
  static boolean gameOver;
  static boolean inputLock;
  static boolean wasTouched;
  static boolean finished;
  static boolean gameEnded;
  static boolean inBattle;
  static boolean animating;
  static boolean busy;
  static boolean musicLoaded;
  static boolean drawPending;
  static boolean invalidated;
  static boolean initialized;
  static boolean suspended;
  static boolean doubleHit;
  static boolean dialogOpen;
  static boolean hasColor;
  static boolean hasTrail;
  boolean forceFlag;
  volatile boolean running;
  static boolean debugMode;
  static boolean hasSfx;
  static boolean keyLocked;
  static boolean flashActive;
  static boolean showDialog;
  static boolean attackFailed;
  static boolean newCache;
  static boolean soundBlocked;
  private int currentSound;
  static int deltaTime;
  static int blinkPhase;
  static long lastTime;
  static long nowTime;
  static long holdStart;
  long lastMs;
  static int bitmask;
  static int pivot;
  static int slotA;
  static int timerB;
  static int clearedMask;
  static int slotCounter;
  static int hitCount;
  static int actionCount2;
  static int mode;
  static int eventFlags;
  static int slotB;
  static int slotC;
  private byte activeSounds;
  static Sprite[] labelWidgets;
  static Actor[] units;
  static Sprite[] panels;
  static Actor anchorCell;
  static Actor selectedCell;
  static Sprite selectedItem;
  static int[][] rankingValues;
  static String[] rankingNames;
  static boolean[] menuFlags;
  static Actor[] eventObjects;
  static Sprite[] itemSprites;
  private DelayedDispatcher keys = new DelayedDispatcher(this);
  static int recordCount;
  static int recordPos2;
  boolean stopped;
  static byte[] dataBytes;
  static int[] levelData;

  private final boolean hasSave(int slot) {
    boolean found = false;

    try {
      String stores[];

      if (
        (stores = RecordStore.listRecordStores()) != null) {
        for (int index = 0; index < stores.length; index++) {
          byte record[];
          if (stores[index].compareTo("GLPool2DSaveBeta") == 0) {
            record = loadRecord(slot);
            // A first byte of -1 marks an emptied slot. Any exception counts as no save.
            if (record != null && record[0] != -1)
              found = true;
          }
        }
      }
    } catch (Exception e) {
    }

    return found;
  }

  private static final byte[] loadRecord(int recordId) {
    byte record[] = null;
    try {
      RecordStore recordstore = RecordStore.openRecordStore(
        "GLPool2DSaveBeta", false);
      int lastId = recordstore.getNumRecords() - 1;
      try {
        Thread.sleep(100L);
      } catch (Exception e) {
      }
      // Ids above count - 1 return null, as does any store error.
      if (recordId <= lastId)
        record = recordstore.getRecord(recordId);
      recordstore.closeRecordStore();
    } catch (Exception e) {
    }
    return record;
  }

  private static final boolean saveRecord(int recordId, byte data[], int length) {
    try {
      RecordStore recordstore = RecordStore.openRecordStore(
        "GLPool2DSaveBeta", true);
      // Pads with empty records until the store holds recordId + 1 of them. This gives setRecord a
      // target, and later lets loadRecord's count check pass for this id.
      while (recordstore.getNumRecords() < recordId + 1)
        recordstore.addRecord(null, 0, 0);
      recordstore.setRecord(recordId, data, 0, length);
      recordstore.closeRecordStore();
      return true;
    } catch (Throwable throwable) {
      // Any failure, including running out of storage, is reported only as false.
      return false;
    }
  }

  /**
   * Reads one entry of a level resource and creates its object. Returns the
   * next entry index, or -1 once all entries have been read.
   */
  static final int loadLevelEntry(int resourceId, int entry) {
    // Resource layout: byte 0 is the entry count n, then seven columns of n bytes each (extra-byte
    // count, variant in the low nibble, kind, x low, x high, y low, y high), then all extra bytes
    // back to back. With n = 3 the kind column starts at byte 7 and the extras at byte 22.
    byte data[] = loadResource(resourceId);
    byte extra[] = null;
    // recordPos2 is 0 only before the first entry, so the header is read once per pass. After that
    // it is 1 + the entry index and addresses that entry's row in every column.
    if (recordPos2 == 0) {
      recordCount = data[recordPos2++] & 255;
      // frameCounter walks the extras area and only moves forward, so entries must be read in
      // order starting at 0.
      frameCounter = recordPos2 + recordCount * 7;
    }
    if (entry < recordCount) {
      int variant = data[recordPos2 + recordCount * 1] & 15;
      byte kind = data[recordPos2 + recordCount * 2];
      int lowX = data[recordPos2 + recordCount * 3] & 255;
      int x = lowX | (data[recordPos2 + recordCount * 4] & 255) << 8;
      int lowY = data[recordPos2 + recordCount * 5] & 255;
      int y = lowY | (data[recordPos2 + recordCount * 6] & 255) << 8;
      int extraCount = data[recordPos2 + recordCount * 0] & 255;
      if (extraCount > 0) {
        extra = new byte[extraCount];
        for (int index = 0; index < extraCount; index++)
          extra[index] = data[frameCounter++];

      }
      recordPos2++;
      currentFrame = null;
      if (kind != 25 && kind != 26) {
        // dataBytes holds 9 bytes per kind: two ints at +0 and +4 and one byte at +8. Kind 3 uses
        // bytes 27 to 35.
        final int offset = 9 * kind;
        final int secondValue = readIntBE(dataBytes, offset + 4);
        final int firstValue = readIntBE(dataBytes, offset + 0);
        final byte lastByte = dataBytes[offset + 8];
        currentFrame = new Sprite(firstValue, secondValue, -1, 0, false, lastByte);
        currentFrame.typeId = kind;
        currentFrame.animStep = 0;
        currentFrame.variant = variant;
        currentFrame.posX = x;
        currentFrame.posY = y;
      }
      activeUnit = null;
      if (kind >= 0 && kind <= 15) {
        currentFrame.drawMode = 1;
        currentFrame.solid = true;
        activeUnit = new Actor(1, null);
        // Positions use 14 fractional bits and y is negated, so x = 100, y = 20 becomes (1638400,
        // -327680).
        activeUnit.setPos(x << 14, -y << 14);
        setVec(activeUnit.pos, x << 14, -y << 14);
        units[kind] = activeUnit;
      } else {
        // Kind 25 adds the signed extra bytes 0 and 1 to pos only and stores the actor by extra
        // byte 2. It gets no sprite and is not linked into the actor list.
        if (kind == 25) {
          byte offsetX = extra[0];
          byte offsetY = extra[1];
          byte slot = extra[2];
          activeUnit = new Actor(2, null);
          activeUnit.setPos(x << 14, -y << 14);
          setVec(activeUnit.pos, x + offsetX << 14, -(y + offsetY) << 14);
          eventObjects[slot] = activeUnit;
          entry++;
          if (entry >= recordCount) {
            entry = -1;
            recordPos2 = 0;
          }
          return entry;
        }
        // Kind 26 entries form a path. levelScores holds the previous point, so each point after
        // the first builds a segment actor running from it to this point. dir is the unit
        // direction of the segment and facing is perpendicular to it.
        if (kind == 26) {

          if (levelScores != null) {
            activeUnit = new Actor(8, null);
            copyVec(activeUnit.pos, levelScores);
            setVec(activeUnit.offset, x << 14, -y << 14);
            // Every fourth segment goes to pool slots from 18 up, and the rest fill slots from 0
            // up.
            if (slotCounter++ % 4 == 0) {
              Actor.pool[18 + slotA++] = activeUnit;
            } else {
              Actor.pool[slotB++] = activeUnit;
            }
            copyVec(activeUnit.dir, activeUnit.offset);
            subVec(activeUnit.dir, levelScores);
            normalizeVec(activeUnit.dir);
            copyVec(activeUnit.facing, activeUnit.dir);
            rotate90Vec(activeUnit.facing);
          }
          // Flag 2 clear adds a bonus actor at the point. Flag 1 set ends the path, so the next
          // point starts a new one.
          if ((extra[0] & 2) == 0) {
            activeUnit = new Actor(16, null);
            activeUnit.setPos(x << 14, -y << 14);
            Actor.bonus[slotC++] = activeUnit;
          }
          if ((extra[0] & 1) != 0)
            levelScores = null;
          else
            levelScores = makePair(x << 14, -y << 14);
          activeUnit.type = kind;
          entry++;
          if (entry >= recordCount) {
            entry = -1;
            recordPos2 = 0;
          }
          return entry;
        }
      }
      activeUnit.sprite = currentFrame;
      activeUnit.type = kind;

      // focusedActor is the head and selectedActor the tail of a singly linked actor list. New
      // actors are appended at the tail.
      if (selectedActor == null) {
        focusedActor = activeUnit;
        selectedActor = focusedActor;
        activeUnit.next = null;
      } else {
        selectedActor.next = activeUnit;
        activeUnit.next = null;
        selectedActor = activeUnit;
      }
      switch (kind) {
        case 0:
          anchorCell = activeUnit;
          break;

        case 8:
          selectedCell = activeUnit;
          break;
      }
    }
    entry++;
    // After the last entry the cursor is reset so that the next call starts a fresh pass. A return
    // of -1 tells the caller to stop.
    if (entry >= recordCount) {
      entry = -1;
      recordPos2 = 0;
    }
    return entry;
  }

  static final int readFirstByte(int resourceId) {
    byte data[] = loadResource(resourceId);
    int value = data[recordPos2++] & 255;
    // Resets the cursor, so a following loadLevelEntry reads the header again.
    recordPos2 = 0;
    return value;
  }

  /**
   * Puts every actor listed in the level resource back to its start state. All actors are hidden
   * first, and only kinds 0 to 15 are shown again. Extra bytes are not read.
   */
  static final void restoreLevel(int resourceId) {
    for (Actor actor = focusedActor; actor != null; actor = actor.next) {
      actor.hidden = true;
      actor.updated = true;
      actor.sprite.removeFromLayer();
    }
    int pos = 0;
    requestResource(resourceId);
    flushResources(-1);
    byte data[] = loadResource(resourceId);
    pos++;
    int count = data[0] & 255;
    for (int index = 0; index < count; index++) {
      byte variant = data[pos + count * 1];
      byte kind = data[pos + count * 2];
      int lowX = data[pos + count * 3] & 255;
      int x = lowX | (data[pos + count * 4] & 255) << 8;
      int lowY = data[pos + count * 5] & 255;
      int y = lowY | (data[pos + count * 6] & 255) << 8;
      pos++;

      Actor actor = focusedActor;
      // Linear search by type. An actor of every listed kind must already be in the list, or this
      // runs off the end.
      for (; actor.type != kind; actor = actor.next)
        ;
      actor.updated = false;
      actor.target = null;
      actor.state = 3;
      if (kind != 25 && kind != 26) {
        actor.sprite.variant = variant;
        actor.sprite.posX = x;
        actor.sprite.posY = y;
        actor.sprite.animTimer = 0;
        actor.sprite.animFrame = 0;
        actor.sprite.pendingAnim = -1;
      }
      if (kind >= 0 && kind <= 15) {
        actor.setPos(x << 14, -y << 14);
        setVec(actor.pos, x << 14, -y << 14);
        actor.hidden = false;
      }
      actor.update();
    }

  }

  static final void resetCounters() {
    pivot = 0;
    doubleHit = false;
    hasTrail = false;
    clearedMask = 0;
    timerB = 0;
    actionCount2 = 0;
  }

  final void showMenuOptions(int leftTextId, int rightTextId) {
    if (leftTextId != -1) {
      menuFlags[0] = true;
      setLabelText(labelWidgets[0], getText(leftTextId));
      labelWidgets[0].posX = 2;
      labelWidgets[0].posY = 310;
      labelWidgets[0].pendingAnim = 0;
      labelWidgets[0].reinsert();
    } else {
      hideMenuOption(0);
    }
    if (rightTextId != -1) {
      menuFlags[1] = true;
      setLabelText(labelWidgets[1], getText(rightTextId));
      // Right-aligns the label with a 2-pixel margin from x 238.
      labelWidgets[1].posX = 238 - measureLabel(getText(rightTextId)) - 2;
      labelWidgets[1].posY = 310;
      labelWidgets[1].pendingAnim = 0;
      labelWidgets[1].reinsert();
    } else {
      hideMenuOption(1);
    }
  }

  final void drawUnitInfo(Graphics g, int x, int y, int width, int height, int unitType) {
    // Four text lines are stacked upward from the bottom. A height of 85 gives 20 pixels per line.
    int linesHeight = (height - 5) / 4;
    // The low 16 bits of rankingValues[unitType][0] select the panel.
    panels[rankingValues[unitType][0] & 65535].setFlag(false, (byte) 1);
    Sprite panel = panels[rankingValues[unitType][0] & 65535];
    x += 10;
    int bottom = y + (height - 5);
    panel.drawParts(0, x, bottom - 0, g);
    String calString = wrapText(new StringBuffer().append(getText(122).trim()).append(" ").toString(), rankingValues[unitType][2]);
    x += 70;
    int lineY = bottom - (Sprite2.cache[35].frameInfo[2] & 0xff);
    drawText(g, calString, x, lineY, 0);
    lineY -= linesHeight;
    drawText(g, new StringBuffer().append(getText(120).trim()).append(" ").append(wrapText(getText(131136), rankingValues[unitType][1])).toString(), x, lineY, 0);
    lineY -= linesHeight;
    drawText(g, new StringBuffer().append(getText(55).trim()).append(" ").append(rankingNames[unitType]).toString(), x, lineY, 0);
    drawText(g, new StringBuffer().append(getText(121).trim()).append(" ").append(getText(123 + unitType)).toString(), x, lineY - linesHeight, 0);

  }

  static final boolean isMenuFlagSet(int index) {
    return menuFlags[index];
  }

  /**
   * Maps sound indexes 0 to 13 to resource ids and returns -1 for anything else. loadAllMidi must
   * request the same ids.
   */
  private final int soundIdFor(int soundIndex) {
    switch (soundIndex) {
      case 0:
        return 78;
      case 1:
        return 77;
      case 2:
        return 79;
      case 3:
        return 80;
      case 4:
        return 81;
      case 5:
        return 83;
      case 6:
        return 84;
      case 7:
        return 85;
      case 8:
        return 86;
      case 9:
        return 87;
      case 10:
        return 88;
      case 11:
        return 75;
      case 12:
        return 76;
      case 13:
        return 82;
    }
    return -1;
  }

  private final void clearSoundState() {
    activeSounds = 0;
    currentSound = -1;
  }

  private final void loadAllMidi() {
    requestResource(78);
    requestResource(81);
    requestResource(79);
    requestResource(80);
    requestResource(77);
    requestResource(86);
    requestResource(87);
    requestResource(84);
    requestResource(83);
    requestResource(88);
    requestResource(76);
    requestResource(75);
    requestResource(82);
    requestResource(85);

    flushResources(-1);
  }

  final void queueSound(int soundIndex) {
    // Sounds are suppressed while the last cell value is 26.
    if (mapWidth >= 1 && cellValues[mapWidth - 1] == 26)
      return;
    playSound(soundIndex, true, 1);
  }

  public final void playSoundIfOn(int soundIndex, boolean flag, int count) {
    // Plays only while paused is true.
    if (paused && soundIndex != -1) {
      playSound(soundIndex, flag, count);
    }
  }

  public final int getCurrentSound() {
    // Only indexes 0 to 9 with a loaded clip are reported.
    if (currentSound <= 9 && currentSound != -1
      && midiClips[currentSound] != null) {
      return currentSound;
    } else {
      return -1;
    }
  }

  public final void playSound(int currentSound, boolean flag, int count) {
    if (soundOn && currentSound != -1) {
      try {
        prepareSound(currentSound);
        if (midiClips[currentSound] != null) {
          midiClips[currentSound].play(1, 5);
          this.currentSound = currentSound;
        }
      } catch (Exception exception) {
      }
    }
  }

  private final void prepareSound(int soundIndex) {
    int resourceId;
    if ((resourceId = soundIdFor(soundIndex)) != -1) {
      // The cache check is per resource id, but loadAllMidi requests all fourteen sound resources
      // in one flush.
      if (midiCache[resourceId] == null) {
        loadAllMidi();
      }
      if (midiClips[soundIndex] == null) {
        try {
          stopAllSounds();
          if (midiClips[soundIndex] == null) {
            if (soundIndex >= 11) {
              // no clip is loaded for indices 11 and above
            } else {
              midiClips[soundIndex] = loadClip(resourceId, "audio/midi");
            }
            // Counted even when no clip was created for indexes 11 and up.
            activeSounds++;
          }
        } catch (Exception exception) {
        }
      } else {
        try {
          // An already loaded clip is stopped so playSound restarts it.
          midiClips[soundIndex].stop();
        } catch (Exception exception) {
        }
      }
    } else {
      stopAllSounds();
    }
  }

  private final void stopAllSounds() {
    try {
      for (int index = 0; index < 14; index++) {
        if (midiClips[index] != null) {
          midiClips[index].stop();
          // Clip 13 stays loaded while fewer than six clips are counted, and all others are
          // released. The count is clamped at 0.
          if (activeSounds < 6 && index > 12) {
            continue;
          }
          midiClips[index] = null;
          activeSounds--;
          activeSounds = activeSounds < 0 ? (byte) 0 : activeSounds;
        }
      }

      currentSound = -1;
    } catch (Exception exception) {
    }
  }

  final void advanceTimeline(int steps) {
    // hitCount is the stage index. A stage whose condition is false is skipped and does not count
    // toward steps. A stage that runs does not increment hitCount here. From stage 9 on, the loop
    // ends after one pass.
    for (int done = 0; done < steps; ) {
      byte advanced = 0;
      switch (hitCount) {
        case 0:
          advanced = 1;
          playTrack(1, 0, false);
          break;

        case 1:
          advanced = 1;
          playTrackFlag(1, false);
          break;

        case 2:
          if (hasSfx) {
            advanced = 1;
            playTrackFlag(1, true);
          }
          break;

        case 3:
          if (hasSfx) {
            advanced = 1;
            playTrack(2, 0, true);
          }
          break;

        case 4:
          if (hasSfx) {
            advanced = 1;
            playTrackFlag(2, false);
          }
          break;

        case 5:
          if (debugMode) {
            advanced = 1;
            playTrack(3, 1, false);
          }
          break;

        case 6:
          if (debugMode) {
            advanced = 1;
            playTrackFlag(3, false);
          }
          break;

        case 8:
          if (debugMode) {
            if (hasSfx) {
              advanced = 1;
              playTrack(4, 1, true);
            }
          }
          break;

        case 9:
          if (debugMode) {
            if (hasSfx) {
              advanced = 1;
              playTrackFlag(4, false);
            }
          }
          break;

        case 7:
          if (debugMode) {
            if (hasSfx) {
              advanced = 1;
              playTrackFlag(3, true);
            }
          }
          break;
      }
      done += advanced;
      if (hitCount >= 9) {
        done = steps;
        hitCount++;
      }
      if (advanced == 0) {
        hitCount++;
      }
    }

  }

  /** Waits until at least 33 ms have passed since the previous frame. */
  final void waitFrame() {
    // aiActive skips the wait. deltaTime keeps the measured gap since the previous frame.
    blinkPhase++;
    lastMs = lastTime;
    lastTime = System.currentTimeMillis();
    deltaTime = (int) (lastTime - lastMs);
    while (deltaTime < 33 && !aiActive) {
      Thread.yield();
      lastTime = System.currentTimeMillis();
      deltaTime = (int) (lastTime - lastMs);
    }
  }

  // Vector helpers below work on 2-element fixed-point vectors with 14 fractional bits.

  static final void addVec(int p[], int q[]) {
    p[0] += q[0];
    p[1] += q[1];
  }

  static final void divVec(int p[], int divisor) {
    // Shifting by 28 before dividing keeps 14 fractional bits in the quotient. For example, 2.0
    // (32768) divided by 4.0 (65536) gives 8192, which is 0.5.
    p[0] = (int) ((((long) p[0] << 28) / divisor) >> 14);
    p[1] = (int) ((((long) p[1] << 28) / divisor) >> 14);
  }

  static final int dotVec(int p[], int q[]) {
    return (int) (((long) p[0] * (long) q[0]) >> 14) + (int) (((long) p[1] * (long) q[1]) >> 14);
  }

  static final int lenVec(int p[]) {
    // Axis-aligned vectors skip the square root.
    if (p[0] == 0) {
      return Math.abs(p[1]);
    }
    if (p[1] == 0) {
      return Math.abs(p[0]);
    }
    return sqrtFixed((int) (((long) p[0] * (long) p[0]) >> 14) + (int) (((long) p[1] * (long) p[1]) >> 14));
  }

  static final void mulVec(int p[], int factor) {
    p[0] = (int) (((long) p[0] * (long) factor) >> 14);
    p[1] = (int) (((long) p[1] * (long) factor) >> 14);
  }

  static final void rotate90Vec(int p[]) {
    int x = p[0];
    p[0] = -p[1];
    p[1] = x;
  }

  static final void normalizeVec(int p[]) {
    int length;
    // A zero vector stays zero instead of dividing by zero.
    if ((length = lenVec(p)) != 0) {
      p[0] = (int) ((((long) p[0] << 28) / length) >> 14);
      p[1] = (int) ((((long) p[1] << 28) / length) >> 14);
    } else {
      p[0] = 0;
      p[1] = 0;
    }
  }

  static final void rotateVec(int p[], int angle) {
    int cos = sinInterp(angle);
    int sin = lookupCos(angle);
    int x = p[0];
    p[0] = (int) (((long) x * (long) cos) >> 14) - (int) (((long) p[1] * (long) sin) >> 14);
    p[1] = (int) (((long) x * (long) sin) >> 14) + (int) (((long) p[1] * (long) cos) >> 14);
  }

  static final void copyVec(int p[], int q[]) {
    p[0] = q[0];
    p[1] = q[1];
  }

  static final void setVec(int p[], int x, int y) {
    p[0] = x;
    p[1] = y;
  }

  static final int lenSqVec(int p[]) {
    return (int) (((long) p[0] * (long) p[0]) >> 14) + (int) (((long) p[1] * (long) p[1]) >> 14);
  }

  static final void subVec(int p[], int q[]) {
    p[0] -= q[0];
    p[1] -= q[1];
  }

  /**
   * Little-endian: 0x01020304 is written as 04 03 02 01.
   */
  private static final void writeInt(ByteArrayOutputStream bytearrayoutputstream, int value) {
    bytearrayoutputstream.write(value & 255);
    bytearrayoutputstream.write(value >> 8 & 255);
    bytearrayoutputstream.write(value >> 16 & 255);
    bytearrayoutputstream.write(value >> 24 & 255);
  }

  final void beginStage() {
    prepareStage();
    eventFlags |= 1;
    if (mode != 1) {
      eventFlags |= 2;
    }
    openMenuAt(-1);
  }

  static final int countActiveChannels() {
    int count = 0;
    for (int bit = 0; bit <= 16; bit++) {
      // Outside mode 1 this counts the set bits 0 to 16 of bitmask. In mode 1 it counts units 0 to
      // 15 ranked at most eventObjects[2].
      if ((bitmask >> bit & 1) != 0 && mode != 1) {
        count++;
        continue;
      }
      if (bit < 16 && mode == 1 && units[bit].rank <= eventObjects[2].rank) {
        count++;
      }
    }

    return count;
  }

  /** Angle of the vector (dx, dy) in 256 steps per full turn. */
  static final int atan2Deg(int dy, int dx) {
    // A vertical vector gives 64 for positive dy and 192 for negative dy. (0, 0) also returns 64.
    if (dx == 0) {
      if (dy < 0) {
        return 192;
      }
      return 64;
    }
    // Negative dx mirrors the angle about the vertical axis: 128 − atan(dy/|dx|).
    if (dx < 0) {
      return (128 - atanFixed((int) ((((long) dy << 28) / -dx) >> 14))) & 255;
    } else {
      return atanFixed((int) ((((long) dy << 28) / dx) >> 14)) & 255;
    }
  }

  /**
   * Ratio has 14 fractional bits. Beyond ±1.0 the code uses atan(r) = quarter turn − atan(1/r).
   * Here 2^42 / r >> 14 is 1/r with 14 fractional bits, so the polynomial only sees |r| ≤ 1.
   */
  static final int atanFixed(int ratio) {
    if (ratio > 16384) {
      return 64 - atanFixed((int) ((4398046511104L / ratio) >> 14));
    }
    if (ratio < -16384) {
      return 192 - atanFixed((int) ((4398046511104L / ratio) >> 14));
    } else {
      // Moves the ratio to 16 fractional bits for the polynomial. The result is masked to 0..255.
      int scaled = ratio << 2;
      long square = (long) scaled * scaled >> 16;
      long poly = 1365L * square >> 16;
      poly = (poly - 5579L) * square >> 16;
      poly = (poly + 11805L) * square >> 16;
      poly = (poly - 21646L) * square >> 16;
      poly = (poly + 65527L) * scaled >> 16;
      return (int) ((poly << 8) / 411775L & 255L);
    }
  }

  static final int sinLookup(int angle) {
    int step;
    // pixelTable holds a quarter wave over indexes 0 to 64, so it needs 65 entries. The other
    // quarters reuse it mirrored and negated.
    if ((step = angle & 255) < 64) {
      return pixelTable[64 - step];
    }
    if (step < 128) {
      return -pixelTable[step - 64];
    }
    if (step < 192) {
      return -pixelTable[192 - step];
    } else {
      return pixelTable[step - 192];
    }
  }

  /**
   * The angle has 14 fractional bits over 256 steps per turn. The fraction interpolates linearly
   * toward the next step, and step 255 wraps to 0.
   */
  static final int sinInterp(int angle) {
    int fraction = angle & 16383;
    int base = sinLookup((angle >>= 14) & 255);
    return base + (int) (((long) fraction * (long) (sinLookup((angle & 255) + 1) - base)) >> 14);
  }

  /**
   * For a value with 14 fractional bits, the root is the integer square root of the raw value
   * shifted left by 7. For example, 65536 (4.0) gives 256 << 7 = 32768 (2.0). Zero returns 1, not
   * 0, and a negative input returns the negated root.
   */
  static final int sqrtFixed(int value) {
    int abs = Math.abs(value);
    if (abs == 0) {
      return 1;
    }
    // levelData seeds the root, and every index used here stays below 256. The seed is refined by
    // one Newton step and at most one decrement.
    if (abs >= 65536) {
      int guess;
      if (abs >= 0x1000000) {
        if (abs >= 0x10000000) {
          if (abs >= 0x40000000) {
            if (abs >= 0x7fffffff) {
              return 1023;
            }
            guess = levelData[abs >> 24] << 8;
          } else {
            guess = levelData[abs >> 22] << 7;
          }
        } else if (abs >= 0x4000000) {
          guess = levelData[abs >> 20] << 6;
        } else {
          guess = levelData[abs >> 18] << 5;
        }
      } else if (abs >= 0x100000) {
        if (abs >= 0x400000) {
          guess = levelData[abs >> 16] << 4;
        } else {
          guess = levelData[abs >> 14] << 3;
        }
      } else if (abs >= 0x40000) {
        guess = levelData[abs >> 12] << 2;
      } else {
        guess = levelData[abs >> 10] << 1;
      }
      int root;
      if ((root = (guess + 1 + abs / guess) / 2) * root > abs) {
        root--;
      }
      int result = root << 7;
      if (value > 0) {
        return result;
      } else {
        return -result;
      }
    }
    if (abs >= 256) {
      int root;
      if (abs >= 4096) {
        if (abs >= 16384) {
          root = (levelData[abs >> 8] >> 0) + 1;
        } else {
          root = (levelData[abs >> 6] >> 1) + 1;
        }
      } else if (abs >= 1024) {
        root = (levelData[abs >> 4] >> 2) + 1;
      } else {
        root = (levelData[abs >> 2] >> 3) + 1;
      }
      if (root * root > abs) {
        root--;
      }
      int result = root << 7;
      if (value > 0) {
        return result;
      } else {
        return -result;
      }
    } else {
      int result = levelData[abs] >> 4 << 7;
      if (value > 0) {
        return result;
      } else {
        return -result;
      }
    }
  }

  final void clearSounds() {
    for (int index = 0; index <= 5; index++) {
      itemSprites[index] = null;
    }

    selectedItem = null;
    releaseResource(94);
    releaseResource(134);
    releaseResource(61);
    releaseResource(135);
    releaseResource(95);
    releaseResource(97);
    releaseResource(71);
    flushResources(-1);
    initialized = false;
  }

  /**
   * Creates a new Random on each call. For bound > 0 the result is in 0..bound−1. For bound ≤ 0
   * the raw value is returned, with its sign flipped if negative.
   */
  static final int randomInt(int bound) {
    Random random = new Random();
    int value = random.nextInt();
    if (bound > 0)
      value %= bound;
    if (value < 0)
      value = -value;
    return value;
  }

  public final void hideNotify() {
    GameMidlet.paused = true;
    if (stopped)
      forceFlag = true;
    stopAllSounds();
    stopAllSounds();
    // Clears held-key state so keys held while hidden do not stay pressed on return.
    holdStart = -1L;
    frameCount = baseTick;
    pressedKeys = 0;
    heldKeys = 0;
    frameTimer2 = 0;
  }

  protected final void keyPressed(int keyCode) {
    pushEvent(mapKeyCode(keyCode), 1);
    nowTime = lastTime;
    holdStart = lastTime;
    // Key codes -6 and -7 still produce an event but are not handed to the delayed dispatcher.
    if (keyCode == -6 || keyCode == -7) {
      return;
    }
    keys.setPending(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    pushEvent(mapKeyCode(keyCode), 0);
    // -1 marks that no key is held.
    holdStart = -1L;
    if (keyCode == -6 || keyCode == -7) {
      return;
    }
    keys.clearPending(keyCode);
  }

}

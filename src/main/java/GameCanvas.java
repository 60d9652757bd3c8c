import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas. It begins with the character stat table loader, the queue of shot
// entries and the helpers that plan direct shots and shots rebounding off the edges.
// Positions and vectors are fixed-point values with 14 fractional bits.
public final class GameCanvas extends Canvas implements Runnable {
	static Sprite entrySprite;
	static int frameCounter;
	private static DataInputStream dataStream;
	public static byte[] glyphMap;
	static int[] keyQueue;
	static int keyQueueTail;
	static int keyQueueHead;
	static boolean keyRepeatEnabled;
	static int keysDown;
	static int keysPrev;
	static int keyRepeatTimer;
	static Actor entryActor;
	private static int[] groupCounts;
	private static int currentFile;
	private static int entriesLeft;
	private static int currentEntry;
	public static int loadState;
	private static Object[] resources;
	private static int releaseCount;
	private static int loadCount;
	private static byte[] resourceFlags;
	int aiDepth;
	int[] aiStack;
	int stateDepth;
	int[] stateStack;
	int ruleDepth;
	int[] ruleStack;
	static Actor actorListHead;
	static int[] sinTable;
	static Random random;
	static boolean soundEnabled;
	static boolean soundChoice;
	static boolean skipFrameWait;
	static Graphics graphics;
	static int value16;
	static Image backBuffer;
	static Actor actorListTail;
	static int shakeX;
	static int shakeY;
	static int[] lastPathPoint;
	static int splashBallX;
	static int splashCueX;
	static int listScroll;
	private static Image[] fontImages;
	private AudioClip[] soundClips;
	static boolean musicOn;
	boolean running;
	static boolean pushOutReplyPending;
	static boolean aimTipPending;
	static boolean groupChoicePending;
	static boolean pushOutOfferPending;
	static boolean prePlayPrompt;
	static boolean ballPlaced;
	static boolean musicPending;
	static boolean targetLocked;
	static boolean isTransition;
	static boolean contactSoundsOn;
	static boolean ballInHand;
	static boolean stepPending;
	static boolean dirty2;
	static boolean careerFinished;
	static boolean backLocked;
	static boolean panelShown;
	static boolean tutorialMessageShown;
	static boolean viewLocked;
	static boolean trainingMode;
	static boolean shotReady;
	static boolean keepResources;
	boolean activated;
	static boolean aiPaused;
	static boolean aiPassesBack;
	static boolean scriptResume;
	static boolean placeInBaulk;
	static boolean moveResume;
	static boolean bankPot;
	static boolean breakDone;
	static boolean careerIntroShown;
	static boolean powerResume;
	static boolean combinationPot;
	static boolean tossResultShown;
	static boolean keepSides;
	static boolean deleteMode;
	static boolean showBadge;
	boolean pauseRequested;
	static boolean moveFinished;
	static boolean menuRefresh;
	static boolean jumpUsed;
	static boolean matchStarted;
	static boolean playResume;
	static boolean resultAcknowledged;
	static boolean celebrationDone;
	boolean reviewMode;
	static boolean aimRequested;
	static boolean shotResume;
	static boolean pushOut;
	static boolean aimTipShown;
	static boolean freeMoveResume;
	static boolean keepMenu;
	static boolean flightResume;
	static boolean aimResume;
	static boolean viewResume;
	static boolean openTable;
	static boolean coinShown;
	static boolean jumpLocked;
	static boolean menuRebuild;
	private static boolean inMainMenu = false;
	volatile boolean painting;
	static boolean aimDirty;
	static boolean messageStart;
	static boolean backgroundDirty;
	static boolean sceneDirty;
	static boolean planComboShots;
	static boolean showBallNumbers;
	static boolean returnsPending;
	static boolean planBankShots;
	static boolean reactionVisible;
	static boolean reactionPending;
	static boolean betRefresh;
	static boolean[] hintPending;
	static boolean trainingFinished;
	static boolean groupIconsShown;
	static boolean overlayHidden;
	static boolean confirmWithSelect;
	static boolean mainMenuActive;
	static boolean intersectClip;
	static boolean attractMode;
	static boolean showTrail;
	static boolean flightActive;
	static boolean spinPanelHidden;
	static boolean clipToViewRect;
	static boolean nineBallPotted;
	static boolean contactMade;
	static boolean firstHitFlag;
	private static byte charSpacing;
	private static byte lineHeight;
	private static byte spaceWidth;
	private static byte tabWidth;
	static int tossTimer;
	static int[] aimColors;
	static int cueDistance;
	static int[] shotVector;
	private static int paletteId;
	static boolean jumpShot;
	static int[] spinOffset;
	static int shotPower;
	static int powerLevel;
	static int bestScore;
	static int shotDelay;
	static byte playKind;
	static byte turnResult;
	static int eventBallA;
	static int eventBallB;
	static int[] playerCharacters;
	static int collisionCursor;
	static int cushionMask;
	static int pottedMask;
	static int firstHitBall;
	static int shotPottedMask;
	static int moveSpeed;
	static int rotateSpeed;
	static int menuSelection;
	private int currentSound;
	private static int currentFont;
	static int carouselOffset;
	static int carouselVelocity;
	static int carouselBase;
	static int currentColor;
	static int firstPulseColor;
	static int secondPulseColor;
	static int targetColor;
	static byte replanCount;
	static int selectedIndex;
	static int planPhase;
	static int carouselLeft;
	static int menuPhase;
	static int stake;
	static int dialogTicks;
	private static int readPos;
	private static int nextPos;
	static int deltaTime;
	static int tick;
	static int ruleMessageId;
	static boolean logoVisible;
	static boolean spinPanelShown;
	static boolean fromSpinPanel;
	static long frameTime;
	static long keyPressTime;
	static long keyHoldStart;
	long lastMs;
	static long timerDeadline;
	static int lessonBall;
	static int returnMask;
	static int bet;
	static int score;
	static int bitmask;
	static int bankedMask;
	static int roundContactMask;
	static int roundTargetMask;
	static int roundShots;
	static short[] flightStart;
	static short[] flightPositions;
	static byte[] flightSteps;
	static int flightDelay;
	static int flightIndex;
	static int flightCount;
	static int flightTimer;
	static int savedContacts;
	static int badgeFrame;
	static int powerThreshold;
	static int round;
	static int upperSegmentSlot;
	static int dialogId;
	static int objectContactMask;
	static int roundCursor;
	static int dialogTextId;
	static int messageLineCount;
	static int currentMenu;
	static int listLength;
	static int menuChoiceCount;
	static int cushionSegmentCount;
	static int currentPlayer;
	static int saveSlot;
	static int lesson;
	static int cueCushionHits;
	static int secondMessageId;
	static int viewSide;
	static int menuMusic;
	static int[] foulStreaks;
	static int gameType;
	static int aiStage;
	int bannerState;
	static int prevListOffset;
	static int lastPlayer;
	static int maxBet;
	static int failCount;
	static int menuGameMode;
	static int minBet;
	static int comboCount;
	static int roundCount;
	static byte tossCall;
	static int gameMode;
	static int resultFlags;
	static int reactionTimer;
	static int reactionFrame;
	static int reactionType;
	byte pageKind;
	static int bestSlot;
	static int potStreak;
	static long contactSoundTime;
	static int subMenu;
	static int splashFrame;
	static int tutorialStep;
	static int trainingPhase;
	static int winner;
	static int frameContacts;
	static int lowerSegmentSlot;
	static int collisionCount;
	static int linkCount;
	static byte shotsLeft;
	static int slotCount;
	private byte activeSounds;
	static byte targetBallNumber;
	static int nextState;
	static int[] savedPosition;
	static int[] characterStats;
	static int[][] entryRanges;
	static Sprite betLabel;
	static Sprite[] spritePool;
	static Sprite[] softkeyLabels;
	static Sprite aimMarker;
	static Sprite cupAnimation;
	static Sprite thoughtBubble;
	static Sprite versusBanner;
	static Actor listCursor;
	static int[] playerMasks;
	static Sprite moveLabel;
	static Actor movingActor;
	static Actor[] balls;
	static int[] rounds;
	static int[] characterMessageBase;
	static Sprite[] characterSprites;
	static Sprite panelSprite;
	static int[] clipRect;
	static int[] viewRect;
	static Sprite markerSprite;
	static Actor[][] collisionPairs;
	static int eventType;
	// Each entry: [0] actor, [1] position, [2] vector, [3] linked entry, [4] parameters.
	static Object[][] entries;
	static Actor actor6;
	static Sprite coinSprite;
	static Actor cueStick;
	static Actor cueBall;
	static Sprite messageText;
	static Sprite messageFrame;
	static Actor eightBall;
	static Sprite popupImage;
	static Sprite targetRing;
	private static Sprite spriteRenderer;
	static Actor guideActor;
	static int[][] rankingValues;
	static String[] rankingNames;
	static Sprite selectionFrame;
	static Sprite[] groupIcons;
	static boolean[] softkeyShown;
	Sprite[] bannerTexts;
	static int[] keyCodes;
	static Sprite[] menuButtons;
	static Sprite menuPanel;
	static Sprite menuCue;
	static Sprite menuCursor;
	static Sprite arrowDown;
	static Sprite arrowUp;
	static Sprite celebrationBanner;
	static Sprite[] nameLabels;
	static String[] playerNames;
	static String[] placeholders;
	static int[] playerTypes;
	static Actor[] pockets;
	static Sprite[] iconWidgets;
	static int[][] careerRecords;
	static StringBuffer[][] careerNames;
	static Sprite slotTitle;
	static Sprite[] reactionSprites;
	static Sprite reactionSprite;
	static String[] reactionTexts;
	// Three ints per slot: entry index, score, score multiplier.
	static int[] shotSlots;
	static String[] spriteTexts;
	static byte[] unlockedRounds;
	static Sprite spinPanel;
	static Sprite[] panelItems;
	static int celebrationTimer;
	static boolean bounceUp;
	private DelayedDispatcher ticker = new DelayedDispatcher(this);
	static int tableX;
	static int tableY;
	static int frameDelta;
	static int recordCount;
	static int recordPos;
	static long lastFrameTime;
	static Actor[] currentCollision;
	static int[] ballImageIds;
	static int sceneIndex;
	static boolean aimMoving;
	static boolean compactLayout;
	static boolean hitTarget;
	static boolean[] eightBallTipPending;
	static boolean strongShot;
	boolean pauseOnHide;
	static boolean[] sceneLoaded;
	static boolean hitOther;
	static int loadedCount;
	static int statBase;
	static int loadLayer;
	static int loadIndex;
	static int panelTimer;
	static int loadStep;
	static int levelEntryIndex;
	static int levelLayoutId;
	static int sceneCount;
	static int messageIndex;
	static int loadProgress;
	static int levelEntryCount;
	static int loadTotal;
	static int highlightIndex;
	static int nextLineIndex;
	static int targetIndex;
	static int prizeMode;
	static byte shakeTimer;
	static int savedCharacter;
	static int ghostBallSize;
	static int attempts;
	static int page;
	private static int frameTimer;
	static int linesPerPage;
	static int pageCount;
	static int textItemCount;
	static int pathIndex;
	static int lineCount;
	static int unlockFlags;
	static int targetCount;
	static int ruleSet;
	static int savedPlayerType;
	static int characterUnlockMask;
	static int roundUnlockMask;
	static int skinUnlockMask;
	static byte[] objectRecords;
	static int[][] betLimits;
	static byte[] skinData;
	static String[] messageTexts;
	static int[] messageSides;
	static int skinChoice;
	static int[] skins;
	static int[][] sortedTargets;
	static int[][][] layerData;
	static String[] pages;
	static String textBody;
	static String textTitle;
	static int[][] counters;
	static int maskColor;
	static Image tableImage;
	static int[][] tutorialMessages;
	static Sprite creditsSprite;
	static int[] sqrtTable;
	static boolean resetRoundRules;

	// The aim guide that Sprite.drawAimGuide draws while aiming: the ghost ball, the hit point on
	// the target ball and the ball it hits (written and read by Sprite alone).
	static int aimX;
	static int aimY;
	static int aimDirX;
	static int aimDirY;
	static int hitX;
	static int hitY;
	static int highlightColor;
	static boolean aimContact;
	static boolean isMapSingle;
	static Actor targetBall;

	static {
		currentFile = 0;
		currentEntry = 0;
		entriesLeft = 0;
		dataStream = null;
		loadCount = 0;
		releaseCount = 0;
		fontImages = new Image[] { null, null };
		currentFont = -1;
		readPos = 0;
		nextPos = 0;
		paletteId = -1;
		keyQueue = new int[16];
		keyHoldStart = -1L;
		actorListHead = null;
		actorListTail = null;
		recordPos = 0;
		lastPathPoint = null;
		playerMasks = new int[8];
		foulStreaks = new int[2];
		entryRanges = new int[5][2];
		// routeBanked stops queuing at 58 of these 60 rows, since it adds two at a time.
		entries = new Object[60][5];
		shotSlots = new int[24];
		value16 = 0;
		eightBallTipPending = new boolean[2];
		highlightIndex = -1;
		backgroundDirty = true;
		panelShown = false;
		savedPosition = makePair(0, 0);
		splashBallX = 40;
		splashCueX = -128;
		characterMessageBase = new int[] { 0, -327680, -262144, -196608, -393216, -524288, -65536, -458752, -131072 };
		spinOffset = makePair(0, 0);
		bounceUp = true;
		shotVector = makePair(0, 0);
		cueDistance = 147456;
		spriteTexts = new String[25];
		spritePool = new Sprite[25];
		characterSprites = new Sprite[9];
		softkeyLabels = new Sprite[2];
		panelItems = new Sprite[3];
		menuButtons = new Sprite[12];
		clipRect = new int[4];
		viewRect = new int[4];
		placeholders = new String[] { "%a", "%p" };
		collisionPairs = new Actor[75][2];
		skinUnlockMask = 1;
		roundUnlockMask = 63;
		characterUnlockMask = 7;
		playerTypes = new int[2];
		playerNames = new String[2];
		rotateSpeed = 4096;
		moveSpeed = 16384;
		counters = new int[2][4];
		playerCharacters = new int[2];
		flightStart = new short[32];
		flightPositions = new short[32];
		flightSteps = new byte[160];
		pockets = new Actor[6];
		balls = new Actor[16];
		sortedTargets = new int[15][2];
		musicOn = true;
		skins = new int[2];
		shotDelay = 750;
		tableX = 92 - currentPlayer * 92;
		tableY = 30;
		reactionSprites = new Sprite[6];
		reactionTexts = new String[5];
		combinationPot = true;
		celebrationDone = true;
		hintPending = new boolean[2];
		keyCodes = new int[32];
		softkeyShown = new boolean[2];
		careerRecords = new int[3][7];
		careerNames = new StringBuffer[3][1];
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 1; ++col) {
				careerNames[row][col] = new StringBuffer(5);
			}
		}
		messageTexts = new String[4];
		messageSides = new int[4];
		soundChoice = true;
		soundEnabled = true;
		frameTime = System.currentTimeMillis();
		lastFrameTime = 0L;
		frameDelta = 0;
		frameTimer = 2000;
		keepResources = true;
	}

	public GameCanvas() {
		soundClips = new AudioClip[14];
		ruleStack = new int[8];
		aiStack = new int[8];
		pauseOnHide = false;
		bannerTexts = new Sprite[2];
		stateStack = new int[8];
		running = true;
		random = new Random();
		setFullScreenMode(true);
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		new Thread(this).start();
		ticker.setDelay(5L);
		ticker.start();
	}

	// Reads the 9 x 14 character stat table.
	static final void loadTables() {
		int offset = 0;
		byte[] data = getBytes(16);
		characterStats = new int[126];

		// Fields are read in stat order. Each character takes 12 four-byte ints and 2 single bytes,
		// 50 bytes per character and 450 for all nine.
		for (int unit = 0; unit < 9; ++unit) {
			for (int stat = 0; stat < 14; ++stat) {
				if (stat <= 6) {
					// Percentages become fractions, e.g. (50 << 14) / 100 = 8192, i.e. 0.5. Values
					// of 131072 or more overflow the shift.
					characterStats[unit * 14 + stat] = (readIntBE(data, offset) << 14) / 100;
					offset += 4;
				} else {
					if (stat == 11) {
						characterStats[unit * 14 + stat] = (readIntBE(data, offset) << 14) / 100;
						offset += 4;
					} else {
						if (stat <= 10) {
							// Stats 7 to 10 are whole numbers, converted straight to fixed point.
							characterStats[unit * 14 + stat] = readIntBE(data, offset) << 14;
							offset += 4;
						} else {
							// Stats 12 and 13 are unsigned bytes, 0 to 255, kept as plain
							// integers.
							characterStats[unit * 14 + stat] = data[offset++] & 255;
						}
					}
				}
			}
		}

		clearPlanner();
	}

	/**
	 * Fills row linkCount of entries and returns its index. The row's position and vector arrays
	 * are allocated once and reused, and a null position or vector becomes zero. params and next
	 * are stored as given. linkCount is not bounds-checked here, so callers keep it below 60.
	 */
	static final int queueEntry(Actor actor, int[] position, int[] vector, int[] params,
			Object[] next) {
		Object[] entry;
		(entry = entries[linkCount])[0] = actor;
		if (entry[1] == null) {
			entry[1] = new int[2];
		}

		if (position != null) {
			copyVec((int[]) entry[1], position);
		} else {
			setVec((int[]) entry[1], 0, 0);
		}

		if (entry[2] == null) {
			entry[2] = new int[2];
		}

		if (vector != null) {
			copyVec((int[]) entry[2], vector);
		} else {
			setVec((int[]) entry[2], 0, 0);
		}

		entry[4] = params;
		entry[3] = next;
		return linkCount++;
	}

	/**
	 * Walks the cue ball from the entry at entryRanges[1][0] + pathIndex until it leaves the
	 * table, then recurses into the next entry. A start index of 0 sets pathIndex to -1, which
	 * marks the end of the path.
	 */
	static final void moveAlongPath() {
		int first;
		if ((first = entryRanges[1][0]) != 0) {
			Object[] entry;
			Actor actor;
			if (gameMode == 2) {
				int index = first + pathIndex;
				actor = (Actor) (entry = entries[index])[0];
				if (index > entryRanges[1][1]) {
					pathIndex = -1;
				}

				// In 9-ball, a missing ball or one other than the target ball ends the call and
				// leaves pathIndex as it is.
				if (actor == null || actor.slotIndex != targetBallNumber || pathIndex == -1) {
					return;
				}
			} else {
				int index;
				if ((index = first + pathIndex) > entryRanges[1][1]) {
					pathIndex = -1;
					return;
				}

				actor = (Actor) (entry = entries[index])[0];
			}

			int[] step;
			normalizeVec(step = copyPair((int[]) entry[2]));
			// -278528 is -17.0 in 14-bit fixed point.
			mulVec(step, -278528);
			cueBall.setPosition(actor.posX, actor.posY);

			while (step != null && pathIndex != -1) {
				cueBall.posX += step[0];
				cueBall.posY += step[1];
				// y is negated, so this is the same rectangle routeBanked uses, and touching an
				// edge counts as leaving. Clearing step ends this loop once the recursive call has
				// handled the next entry.
				if (-cueBall.posY <= 331776 || -cueBall.posY >= 3895296 || cueBall.posX <= 364544
						|| cueBall.posX >= 2043904) {
					++pathIndex;
					step = null;
					moveAlongPath();
				}

				if (!Actor.isOverlapping(cueBall)) {
					break;
				}
			}
			return;
		}
		pathIndex = -1;
	}

	/**
	 * This stores only the entry index, and scoreSlot fills in the score and multiplier. shotSlots
	 * has room for 8 slots.
	 */
	static final int addSlot(int entryIndex) {
		shotSlots[slotCount * 3 + 0] = entryIndex;
		return slotCount++;
	}

	static final void applySlot(int slot) {
		Object[] entry;
		int[] params = (int[]) (entry = entries[shotSlots[slot * 3 + 0]])[4];
		if (ballInHand) {
			Object[] next;
			// With ball in hand, the shot aims from the cue ball's current position at the
			// linked ball, instead of using the stored vector.
			if ((next = (Object[]) entry[3]) != null) {
				Actor target = (Actor) next[0];
				setVec(shotVector, target.posX - cueBall.posX, target.posY - cueBall.posY);
			} else {
				copyVec(shotVector, (int[]) entry[2]);
			}
		} else {
			copyVec(shotVector, (int[]) entry[2]);
		}

		int unitType = playerCharacters[currentPlayer];
		int spread;
		if ((spread = characterStats[unitType * 14 + 11]) != 0) {
			// Masking to 24 bits keeps the random value non-negative. The remainder then lies in 0
			// to 2 * spread - 2, and the deviation in 2 - spread to spread. For example, spread 5
			// gives -3 to 5.
			int deviation = spread - (random.nextInt() & 16777215) % ((spread << 1) - 1);
			rotateVec(shotVector, deviation);
		}

		// The power roll comes from params[2] of the queued entry. The spin offset and jumpShot
		// are reset for the new shot.
		shotPower = rollSpread(params[2]);
		setVec(spinOffset, 0, 0);
		jumpShot = false;
	}

	// Scores the shot chain queued in the given slot; 0 means the shot is rejected.
	final int scoreSlot(int slot) {
		int base = slot * 3;
		Object[] entry;
		Object[] next;
		// entry[3] must be non-null here, and every shot entry is queued with a linked target.
		Actor previous = (Actor) (next = (Object[]) (entry = entries[shotSlots[base + 0]])[3])[0];
		shotSlots[base + 1] = baseScore(entry);
		if (shotSlots[base + 1] == 0) {
			shotSlots[base + 2] = 0;
			return 0;
		}

		// Stat 6 of the current character is the lowest base score accepted, and anything below
		// it scores 0.
		if (shotSlots[base + 1] < characterStats[playerCharacters[currentPlayer] * 14 + 6]) {
			shotSlots[base + 2] = 0;
			return 0;
		}

		int hitsKindEight = 0;
		int links = -1;
		int distance = 0;
		Object[] link = entries[shotSlots[base + 0]];
		collisionCount = 0;

		// links ends as the entry count minus one. distance ends as the sum of every stored vector
		// length, the target's own entry included.
		for (; link != null; link = (Object[]) link[3]) {
			Actor current = (Actor) link[0];
			distance += lenVec((int[]) link[2]);
			++links;
			if (current.kind == 8) {
				hitsKindEight = 1;
			}

			// When current is not kind 1, it is linked from previous and previous stays the same
			// for the next step. A kind 1 actor is linked to previous and becomes the new
			// previous.
			if (previous != null && current != null) {
				if (current.kind != 1) {
					addCollision(previous, current);
					current = previous;
				} else {
					addCollision(current, previous);
				}
			}

			previous = current;
		}

		runRules();
		// The multiplier starts at 1.0. Flag 8 makes it 4.0 and skips every reduction. Otherwise
		// each matching flag halves or quarters it, and flag 16 without flag 32 rejects the shot.
		// For example, flags 64, 2 and 8192 outside 9-ball take it from 16384 to 4096.
		shotSlots[base + 2] = 16384;
		if ((resultFlags & 8) != 0) {
			shotSlots[base + 2] <<= 2;
		} else {
			if ((resultFlags & 64) != 0) {
				shotSlots[base + 2] >>= 1;
			}

			if ((resultFlags & 8192) == 0 && gameMode != 2) {
				shotSlots[base + 2] >>= 1;
			} else {
				if ((resultFlags & 8192) == 0 && (resultFlags & 131072) == 0 && gameMode == 2) {
					shotSlots[base + 2] >>= 1;
				}
			}

			if ((resultFlags & 262144) != 0 || (resultFlags & 16384) != 0) {
				shotSlots[base + 2] >>= 1;
			}

			if ((resultFlags & 2) != 0) {
				shotSlots[base + 2] >>= 1;
			}

			if ((resultFlags & 32) != 0) {
				shotSlots[base + 2] >>= 2;
			} else {
				if ((resultFlags & 16) != 0) {
					shotSlots[base + 2] = 0;
					return 0;
				}
			}
		}

		if (hitsKindEight != 0) {
			// Any kind 8 actor in the chain halves the base score, since 8192 is 0.5.
			shotSlots[base + 1] = (int) (shotSlots[base + 1] * 8192L >> 14);
		}

		if (distance > 0) {
			shotSlots[base + 1] = (int) ((long) shotSlots[base + 1]
					* (16384 - (int) (((long) distance << 28) / 41943040L >> 14)) >> 14);
		}

		if (links > 1) {
			// 2^42 / ((links - 1) << 14) >> 14 works out to 1.0 / (links - 1). The shift applies
			// after the subtraction. So links 2 keeps the score, 3 halves it and 4 takes a third.
			shotSlots[base + 1] = (int) ((long) shotSlots[base + 1]
					* (int) (4398046511104L / (links - 1 << 14) >> 14) >> 14);
		}

		int score = shotSlots[base + 1];

		// The loop covers only index 2, so the result is the adjusted base score times the
		// multiplier, e.g. 20000 at 0.5 gives 10000. base + 1 keeps the score without it.
		for (int index = 2; index < 3; ++index) {
			score = (int) ((long) score * shotSlots[base + index] >> 14);
		}

		return score;
	}

	// Tries shots that rebound off each of the four edges towards the target position.
	final void routeBanked(Actor actor, Object[] target) {
		actor.snapshot.posX = actor.posX;
		actor.snapshot.posY = actor.posY;
		actor.snapshot.velocity[0] = 0;
		actor.snapshot.velocity[1] = 0;
		int[] goal;
		if ((goal = (int[]) target[1])[0] >= 364544 && goal[0] <= 2043904 && goal[1] >= -3895296
				&& goal[1] <= -331776) {
			int[] bounce = new int[2];

			for (int side = 0; side < 4; ++side) {
				// Each side can queue two entries, so stopping at 58 keeps linkCount within the 60
				// rows of entries.
				if (linkCount >= 58) {
					actor.snapshot.velocity[0] = 0;
					actor.snapshot.velocity[1] = 0;
					return;
				}

				actor.snapshot.setPosition(actor.posX, actor.posY);
				switch (side) {
					case 0 : {
						int dy = goal[1] - actor.snapshot.posY;
						int toEdge;
						// The contact point splits the vertical gap in the ratio of the two
						// horizontal distances to the edge, as in a mirror reflection. Both
						// distances are negative, so the ratio is positive. A shooter at x 30.0
						// and a goal at 40.0, against the edge at 22.25, give 7.75 / 25.5, about
						// 0.3 of the way along dy.
						int total = (toEdge = 364544 - actor.snapshot.posX) + 364544 - goal[0];
						bounce[0] = 364544;
						bounce[1] = actor.snapshot.posY
								+ (int) ((long) dy * (int) (((long) toEdge << 28) / total >> 14) >> 14);
						break;
					}
					case 1 : {
						int dx = goal[0] - actor.snapshot.posX;
						int toEdge;
						// This is the same reflection rule against the horizontal edge at y
						// -331776, scaling dx instead of dy.
						int total = (toEdge = -331776 - actor.snapshot.posY) - 331776 - goal[1];
						bounce[0] = actor.snapshot.posX
								+ (int) ((long) dx * (int) (((long) toEdge << 28) / total >> 14) >> 14);
						bounce[1] = -331776;
						break;
					}
					case 2 : {
						int dy = goal[1] - actor.snapshot.posY;
						int toEdge;
						int total = (toEdge = 2043904 - actor.snapshot.posX) + 2043904 - goal[0];
						bounce[0] = 2043904;
						bounce[1] = actor.snapshot.posY
								+ (int) ((long) dy * (int) (((long) toEdge << 28) / total >> 14) >> 14);
						break;
					}
					case 3 : {
						int dx = goal[0] - actor.snapshot.posX;
						int toEdge;
						int total = (toEdge = -3895296 - actor.snapshot.posY) + (-3895296 - goal[1]);
						bounce[0] = actor.snapshot.posX
								+ (int) ((long) dx * (int) (((long) toEdge << 28) / total >> 14) >> 14);
						bounce[1] = -3895296;
						break;
					}
					default :
						break;
				}

				// Bounces off the side edges only count with y between -475136 and -3751936 and
				// outside the band -2293760 to -1949696. Bounces off the top and bottom edges only
				// count with x between 458752 and 1933312. A rejected point clears the probe
				// vector.
				if (side != 0 && side != 2
						|| bounce[1] <= -475136 && (bounce[1] >= -1949696 || bounce[1] <= -2293760)
								&& bounce[1] >= -3751936) {
					if (side != 1 && side != 3 || bounce[0] >= 458752 && bounce[0] <= 1933312) {
						if (bounce[0] >= 364544 && bounce[0] <= 2043904 && bounce[1] >= -3895296
								&& bounce[1] <= -331776) {
							setVec(actor.snapshot.velocity, bounce[0] - actor.snapshot.posX, bounce[1] - actor.snapshot.posY);
							if (bounce[0] > 294912 && bounce[0] < 2113536 && bounce[1] > -3964928
									&& bounce[1] < -262144 && canReachTarget(actor)) {
								actor.snapshot.setPosition(bounce[0], bounce[1]);
								setVec(actor.snapshot.velocity, goal[0] - bounce[0], goal[1] - bounce[1]);
								if (canReachTarget(actor)) {
									actor.snapshot.setPosition(bounce[0], bounce[1]);
									setVec(actor.snapshot.velocity, goal[0] - bounce[0], goal[1] - bounce[1]);
									// The wall entry is queued first and links to the target. The
									// shot entry then links to the wall entry, giving the chain
									// shot, wall, target that scoreSlot walks.
									int bounceEntry = queueEntry(Actor.wall, bounce, actor.snapshot.velocity, null,
											target);
									actor.snapshot.setPosition(actor.posX, actor.posY);
									setVec(actor.snapshot.velocity, bounce[0] - actor.snapshot.posX,
											bounce[1] - actor.snapshot.posY);
									int shotEntry = queueEntry(actor, null, actor.snapshot.velocity, null,
											entries[bounceEntry]);
									// Once 8 slots are filled, the cue ball's further shots take
									// the branch used for other balls and are not scored.
									if (actor == cueBall && slotCount < 8) {
										int slot = addSlot(shotEntry);
										int score;
										if ((score = scoreSlot(slot)) == 0) {
											// Taking back two entries works only because the wall
											// and shot entries are the last two queued.
											--slotCount;
											linkCount -= 2;
										} else if (bestScore < score) {
											bestScore = score;
											bestSlot = slot;
										}
									} else {
										int[] aim = (int[]) entries[shotEntry][1];
										setVec(actor.snapshot.velocity, bounce[0] - actor.snapshot.posX,
												bounce[1] - actor.snapshot.posY);
										actor.snapshot.posX = actor.posX;
										actor.snapshot.posY = actor.posY;
										copyVec(aim, actor.snapshot.velocity);
										normalizeVec(aim);
										// -139264 is -8.5 in 14-bit fixed point. If the resulting
										// aim point lies outside the table, both entries are
										// dropped.
										mulVec(aim, -139264);
										setVec(aim, actor.snapshot.posX + aim[0], actor.snapshot.posY + aim[1]);
										if (aim[0] < 364544 || aim[0] > 2043904 || aim[1] < -3895296
												|| aim[1] > -331776) {
											linkCount -= 2;
										}
									}
								}
							}
						} else {
							setVec(actor.snapshot.velocity, 0, 0);
						}
					} else {
						setVec(actor.snapshot.velocity, 0, 0);
					}
				} else {
					setVec(actor.snapshot.velocity, 0, 0);
				}
			}

			actor.snapshot.posX = actor.posX;
			actor.snapshot.posY = actor.posY;
			setVec(actor.snapshot.velocity, 0, 0);
		}
	}

	/**
	 * Tries a straight shot from the actor to the target position. The probe vector is always
	 * cleared on return.
	 */
	final void routeDirect(Actor actor, Object[] target) {
		actor.snapshot.posX = actor.posX;
		actor.snapshot.posY = actor.posY;
		actor.snapshot.velocity[0] = 0;
		actor.snapshot.velocity[1] = 0;
		int[] goal = (int[]) target[1];
		setVec(actor.snapshot.velocity, goal[0] - actor.snapshot.posX, goal[1] - actor.snapshot.posY);
		if (canReachTarget(actor)) {
			int shotEntry = queueEntry(actor, null, actor.snapshot.velocity, null, target);
			if (actor == cueBall && slotCount < 8) {
				int slot = addSlot(shotEntry);
				int score;
				// A rejected shot removes its slot and its single entry, which are the last ones
				// queued.
				if ((score = scoreSlot(slot)) == 0) {
					--slotCount;
					--linkCount;
				} else {
					if (bestScore < score) {
						bestScore = score;
						bestSlot = slot;
					}
				}
			} else {
				int[] aim;
				(aim = (int[]) entries[shotEntry][1])[0] = actor.snapshot.velocity[0];
				aim[1] = actor.snapshot.velocity[1];
				normalizeVec(aim);
				mulVec(aim, -139264);
				aim[0] = actor.snapshot.posX + aim[0];
				aim[1] = actor.snapshot.posY + aim[1];
				if (aim[0] < 364544 || aim[0] > 2043904 || aim[1] < -3895296 || aim[1] > -331776) {
					--linkCount;
				}
			}
		}

		actor.snapshot.velocity[0] = 0;
		actor.snapshot.velocity[1] = 0;
	}

	/**
	 * Almost all state is static, so every instance shares it. Drawing assumes a 240 by 320 screen.
	 */
    // Sets the current rule state and runs the rules on it
    private final void setRuleState(int value)
    {
        ruleStack[ruleDepth] = value;
        updateRules(value, 0, false);
    }

    /**
     * Leaves the current state and enters the given one.
     * @param position the new state
     */
    private final void replaceState(int position) {
        // Leave event 2 runs on the old state before the slot is overwritten; enter event 0
        // runs on the new one afterwards.
        runStateEvent(stateStack[stateDepth], 2, false);
        stateStack[stateDepth] = position;
        runStateEvent(position, 0, false);
    }

    // Draws up to maxLines lines of the text, after skipping skipLines lines
    static final void drawTextLines(Graphics graphics, String text, int x, int y, int style, int skipLines, int maxLines) {
        // Reading restarts from the start of the text on every call. If the text has no more than
        // skipLines lines, nothing is drawn.
        readPos = 0;
        for (int line = 0; line < skipLines; line++) {
            if (nextLine(text) == null) {
                return;
            }
        }
        for (int line = 0; line < maxLines; line++) {
            String lineText;
            if ((lineText = nextLine(text)) == null) {
                return;
            }
            drawText(graphics, lineText, x, y, style);
            // Only the first line uses the passed style; the following lines use currentFont.
            style = currentFont;
            // Lines are spaced 1.25 line heights apart, because the shift applies after the
            // multiply. For example, lineHeight 8 gives 10 pixels.
            y += 5 * lineHeight >> 2;
        }
    }

    static final String formatInt(String text, int value) {
        // Only the first "%i" is replaced; for example, "Score %i" with 42 gives "Score 42".
        return replaceFirst(text, "%i", Integer.toString(value));
    }

    static final String replaceAll(String text, String[] tokens, String[] replacements) {
        int copied = 0;
        int length = text.length();
        int[] tokenLengths = new int[tokens.length];
        StringBuffer buffer = new StringBuffer(length);
        for (int token = 0; token < tokens.length; token++) {
            tokenLengths[token] = tokens[token].length();
        }
        for (int pos = 0; pos < length; pos++) {
            int token = 0;
            while (token < tokens.length) {
                if (pos + tokenLengths[token] > length || !text.regionMatches(false, pos, tokens[token], 0, tokenLengths[token])) {
                    token++;
                    continue;
                }
                if (copied < pos) {
                    buffer.append(text.substring(copied, pos));
                }
                buffer.append(replacements[token]);
                // Text that has been replaced is never scanned again. Tokens are tried in array
                // order at each position, so an earlier token wins over a later one with the same
                // prefix. Matching is case-sensitive.
                pos = copied = pos + tokenLengths[token];
                break;
            }
        }
        if (copied < length) {
            buffer.append(text.substring(copied, length));
        }
        return buffer.toString();
    }

    static final String replaceFirst(String text, String token, String replacement) {
        int indexOf;
        // When the token is absent, the same instance is returned.
        if ((indexOf = text.indexOf(token)) < 0) {
            return text;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer(text)).delete(indexOf, indexOf + token.length());
        buffer.insert(indexOf, replacement);
        return buffer.toString();
    }

    // Marks line breaks (127) at separators so that no line is wider than maxWidth
    static final String wrapText(String text, int maxWidth) {
        int wordWidth = 0;
        // Starting at minus one space makes the space added with the first word cancel out. For
        // example, with spaceWidth 4 and a first word of width 20, lineWidth becomes -4 + 20 + 4 =
        // 20.
        int lineWidth = -spaceWidth;
        int indent = 0;
        int lastBreak = -1;
        if (text.length() == 0) {
            return text;
        }
        // Bytes come from the platform default encoding. Each byte is masked to 0..255 before
        // indexing glyphMap, so glyphMap needs 256 entries.
        byte[] bytes = text.getBytes();
        for (int index = 0; index < bytes.length; index++) {
            if (bytes[index] != 32 && bytes[index] != 124 && bytes[index] != 127 && bytes[index] != 45) {
                if (bytes[index] == 37 && index + 1 < bytes.length && bytes[index + 1] == 116) {
                    indent += tabWidth;
                } else if (bytes[index] != 95) {
                    byte glyph;
                    if ((glyph = glyphMap[bytes[index] & 0xff]) >= 0) {
                        int width;
                        wordWidth = (width = wordWidth + (SpriteData.cache[35].frameInfo[glyph * 3 + 1] & 0xff)) + charSpacing;
                    } else {
                        wordWidth += spaceWidth;
                    }
                }
            } else {
                // On overflow the previous separator byte itself becomes the break (a hyphen is
                // replaced too), and the new line starts with just this word. A word wider than
                // maxWidth still gets a line of its own and is never split.
                if (indent + lineWidth + wordWidth + spaceWidth > maxWidth) {
                    if (lastBreak >= 0) {
                        bytes[lastBreak] = 127;
                    }
                    lineWidth = wordWidth;
                } else {
                    lineWidth += wordWidth + spaceWidth;
                }
                // A '|' starts a new line and also drops any tab indent; an existing 127 starts a
                // new line but keeps the indent.
                if (bytes[index] == 124) {
                    lineWidth = -spaceWidth;
                    indent = 0;
                } else if (bytes[index] == 127) {
                    lineWidth = -spaceWidth;
                }
                wordWidth = 0;
                lastBreak = index;
            }
        }
        // The last word has no separator after it, so it is checked here once the scan ends.
        if (lineWidth + wordWidth + spaceWidth > maxWidth && lastBreak >= 0) {
            bytes[lastBreak] = 127;
        }
        return new String(bytes);
    }

    /**
     * redraws all that has been changed
     */
    final void refreshScreen() {
        aimDirty = false;
        switch (stateStack[stateDepth]) {
            default: {
                if (backgroundDirty) {
                    aimDirty = true;
                    backgroundDirty = false;
                    this.showTitle();
                }
                return;
            }
            case 37:
            case 74: {
                backgroundDirty = false;
                if (clipToViewRect) {
                    graphics.setClip(viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                graphics.drawImage(getImage(60), 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 28:
            case 29:
            case 36:
            case 38:
            case 70: {
                if (menuGameMode != 5 && stateStack[stateDepth] == 38 && subMenu != 5) {
                    aimDirty = true;
                    backgroundDirty = false;
                    graphics.setClip(0, 0, 240, 320);
                    // Only the path with a previous state other than 53 and spinPanelHidden
                    // clear reaches showTitle; every other path through this group draws the
                    // scanline background. This group also draws whether or not a redraw was
                    // requested.
                    drawBackground(graphics);
                    return;
                }
                if (stateDepth != 0 && (stateStack[stateDepth - 1] != 53 || menuGameMode != 1 && menuGameMode != 2)) {
                    if (stateDepth != 0 && !spinPanelHidden && stateStack[stateDepth - 1] != 53) {
                        if (!spinPanelHidden && stateStack[stateDepth - 1] != 53) {
                            aimDirty = true;
                            backgroundDirty = false;
                            this.showTitle();
                            return;
                        }
                        aimDirty = true;
                        backgroundDirty = false;
                        graphics.setClip(0, 0, 240, 320);
                        drawBackground(graphics);
                        return;
                    }
                    aimDirty = true;
                    backgroundDirty = false;
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground(graphics);
                    return;
                }
                aimDirty = true;
                backgroundDirty = false;
                graphics.setClip(0, 0, 240, 320);
                drawBackground(graphics);
                return;
            }
            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 73: {
                if (backgroundDirty) {
                    aimDirty = true;
                    backgroundDirty = false;
                    if (clipToViewRect) {
                        graphics.setClip(viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
                    } else {
                        graphics.setClip(0, 0, 240, 320);
                    }
                    drawBackground(graphics);
                }
                return;
            }
        }
    }

    /**
     * Sets the pending-redraw flag and refreshes the screen.
     *
     * @param request
     */
    final void requestRedraw(boolean request) {
        // Every branch of refreshScreen that draws also clears the flag, so after a call with true
        // the flag is always false again; a call with false draws nothing in the default and
        // overlay-position groups.
        backgroundDirty = request;
        this.refreshScreen();
    }

    // The step added grows with the current score
    static final void addScore(int amount) {
        if (score < 100) {
            score += amount * 10;
            return;
        }
        // The multiplier is chosen by the score before adding, so crossing a threshold within one
        // call does not change it. For example, 90 plus 3 gives 120.
        if (score < 500) {
            score += amount * 25;
            return;
        }
        if (score < 1000) {
            score += amount * 50;
            return;
        }
        score += amount * 100;
    }

    static final void openPanel(int value) {
        tableImage = getImage(121);
        panelTimer = scale(value, 155);
    }

    final void updateButtonStates() {
        // skinData holds one 24-byte record per skin; the animation id is read from its start.
        int offset = skinChoice * 24;
        int animId = readIntBE(skinData, offset);
        menuButtons[5].frame = 0;
        menuButtons[3].visible = false;
        menuButtons[4].visible = false;

        if (menuSelection == 0) {
            menuButtons[3].visible = true;
        } else if (menuSelection == 1) {
            menuButtons[4].visible = true;
        } else if (menuSelection == 2) {
            menuButtons[5].frame = 1;
        }

        menuButtons[5].redraw = true;
        menuButtons[4].redraw = true;
        menuButtons[3].redraw = true;
        menuButtons[5].pendingAnim = animId;

        // This runs after the cursor cases, so a set bit for skinChoice in skinUnlockMask hides button
        // 5 whatever the cursor selects; for example, skinChoice 2 with skinUnlockMask 4 hides it.
        menuButtons[5].visible = ((1 << skinChoice) & skinUnlockMask) == 0;
    }

    static final void selectCharacter(int id) {
        playerCharacters[currentPlayer] = id;
        // A side with no owner shares side 0's palette; any other side uses palette id + 1.
        skins[currentPlayer] = playerTypes[currentPlayer] == -1 ? skins[0] : id + 1;
        Sprite.loadFrameTables(skins[currentPlayer]);
        playerNames[currentPlayer] = getString(131126 + id);
        // In menuGameMode 1, side 0 is labelled with the profile name rather than the character name.
        if (menuGameMode == 1 && currentPlayer == 0) {
            setSpriteText(nameLabels[currentPlayer], careerNames[saveSlot][0].toString());
            return;
        }
        setSpriteText(nameLabels[currentPlayer], playerNames[currentPlayer]);
    }

    // The second side may not pick the character the first side already chose
    static final boolean isSelectable(int id) {
        if (currentPlayer == 0) {
            return isUnlocked(id);
        }
        if (isUnlocked(id) && id != playerCharacters[0]) {
            return true;
        }
        return false;
    }

    static final boolean isUnlocked(int id) {
        // Java masks the shift count to five bits, so ids are taken modulo 32; for example, id 33
        // tests the same bit as id 1.
        if ((characterUnlockMask & 1 << id) != 0) {
            return true;
        }
        return false;
    }

    static final void loadCharacter(int id) {
        // A sprite is built only once per id. Its resource is loaded only when the cache slot is
        // empty.
        if (characterSprites[id] == null) {
            int column = 0;
            int row = 0;
            // Character records are 9 bytes each, starting at record 46, with the sprite id at
            // offset 0, the resource id at 4 and the flags byte at 8.
            int offset = 9 * (46 + id);
            int resourceId = readIntBE(objectRecords, offset + 4);
            int spriteId = readIntBE(objectRecords, offset + 0);
            byte flags = objectRecords[offset + 8];
            if (resources[resourceId] == null) {
                requestResource(resourceId);
            }
            characterSprites[id] = new Sprite(spriteId, resourceId, -1, 0, false, flags);
            characterSprites[id].setStateFull(46, 0, 0, -99, -99, -99, 1, 1, true);
        }
    }

    static final void unloadCharacter(int id) {
        characterSprites[id] = null;
        int resourceId;
        // The resource is released even when no sprite was loaded for this id.
        releaseResource(resourceId = readIntBE(objectRecords, 9 * (46 + id) + 4));
        loadResources(-1);
    }

    static final void unloadAllCharacters() {
        for (int id = 0; id < 9; id++) {
            characterSprites[id] = null;
            int resourceId;
            releaseResource(resourceId = readIntBE(objectRecords, 9 * (46 + id) + 4));
        }
        // Purging once after all nine releases avoids a purge per character. characterSprites
        // needs at least 9 entries.
        loadResources(-1);
    }

    final void assignGroups(int first, int second) {
        openTable = false;
        confirmWithSelect = true;
        hintPending[0] = true;
        hintPending[1] = true;
        // Each side owns four consecutive playerMasks, starting at side << 2; for example, side 1
        // uses indices 4 to 7.
        playerMasks[(first << 2) + 0] = 254;
        playerMasks[(second << 2) + 0] = 65024;
        playerMasks[(first << 2) + 1] = 254;
        playerMasks[(second << 2) + 1] = 65024;
        groupIcons[first].frame = 3;
        groupIcons[second].frame = 11;
        if (gameMode == 1) {
            groupIcons[first].frame = 1;
            groupIcons[second].frame = 3;
        }
        // Both group icons are started while hidden.
        groupIcons[0].visible = false;
        groupIcons[1].visible = false;
        groupIcons[0].reinsert();
        groupIcons[1].reinsert();
    }

    // Adds the pair unless the list is full or the pair was just added
    static final void addCollision(Actor first, Actor second) {
        // Rows must hold at least 75 pairs. Only the immediately preceding pair is compared, so a
        // repeat with another pair between them is stored again, and (a, b) differs from (b, a).
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        if (collisionCount > 0 && first == collisionPairs[collisionCount - 1][0] && second == collisionPairs[collisionCount - 1][1]) {
            return;
        }
        collisionPairs[collisionCount][0] = first;
        collisionPairs[collisionCount][1] = second;
        collisionCount++;
    }

    final void prepareShot() {
        showSoftkeys(-1, 131094);
        backgroundDirty = true;
        cueStick.controller.animIndex = 9;
        int index = 0;
        // For example, shotPower 10 gives 10 * 205 + 49152 = 51202.
        powerThreshold = shotPower * 205 + 49152;
        Actor.saveSnapshots();
        collisionCount = 0;
        launchBall(cueBall.snapshot, false);
        // The flight and flightCount are kept once the break stands.
        if (!breakDone) {
            resetFlight();
            flightCount = 0;
        }
    }

    final void startRound() {
        gameMode = 3;
        gameType = 4;
        playKind = 5;
        currentPlayer = 0;
        lastPlayer = 1;
        clearScene();
        restoreLevel(rounds[round]);
        applyScene();
        setupRoundGoals();
        // The attempt is counted before the messages below check the new value. In menuGameMode 1 the
        // count is also saved to slot 5 of the profile.
        attempts--;
        if (menuGameMode == 1) {
            careerRecords[saveSlot][5] = attempts;
        }
        clearTimer();
        resetInput();
        breakDone = true;
        if (round == 9) {
            panelShown = true;
            musicPending = false;
        } else {
            musicPending = true;
            panelShown = false;
        }
        Sprite.loadFrameTables(skins[0]);
        requestRedraw(true);
        // The event mask is cleared only for a fresh round. The resumed flag is consumed here
        // either way.
        if (!stepPending) {
            clearCollisions();
            resultFlags = 0;
            resultFlags |= 0x2000;
        }
        stepPending = false;
        if (isStandardMode() && !groupIcons[0].isLastFrame()) {
            groupIcons[0].visible = true;
            groupIcons[0].frame = (short) badgeFrame;
            groupIcons[0].reinsert();
        }
        if (mainMenuActive && subMenu != 3) {
            mainMenuActive = false;
            queueMessage(117, 0);
        }
        if (attempts == 2) {
            if (round <= 14) {
                if (menuGameMode == 3) {
                    queueMessage(71 + round, 0);
                }
                queueMessage(87 + round, 1);
            }
            return;
        }
        // Reached only when attempts is not 2, after the decrement. Any multiple of three,
        // including 0, queues the level message; for example, 4 attempts drop to 3 and queue 102 +
        // round.
        if (attempts % 3 == 0) {
            queueMessage(102 + round, 1);
        }
    }

    final void finishRound() {
        resetInput();
        cueStick.controller.halt();
        pushOut = false;
        setTimer(3000L);
        if (gameType != 4) {
            popupImage.reinsert();
            popupImage.animIndex = 0;
        }
    }

    final void startLag() {
        resultAcknowledged = true;
        aimMarker.removeFromLayer();
        iconWidgets[lastPlayer].removeFromLayer();
        playKind = 3;
        restoreLevel(59);
        applyScene();
        resetInput();
        setVec(spinOffset, 0, 0);
        jumpShot = false;
        shotResume = false;
        breakDone = true;
        eightBall.setPosition(0, 0);
        requestRedraw(true);
        cueStick.controller.restart();
        cueStick.controller.animIndex = 1;
        cueStick.updateSprite();
        collisionCount = 0;
        showSoftkeys(-1, 131094);
        shotPower = 0;
        powerLevel = 0;
        characterSprites[playerCharacters[currentPlayer]].setAnimation(0);
        if (playerTypes[1] != -1) {
            queueMessage(917504 + characterMessageBase[playerCharacters[1]], 1);
        }
    }

    final void startLesson() {
        currentPlayer = 0;
        // Side 1 is always character 4, so side 0 falls back to character 0 when it holds 4, and
        // always in menuGameMode 9. currentPlayer is set before each selectCharacter call because that
        // method writes to the current side; it is left at 1 afterwards.
        if (menuGameMode != 9 && playerCharacters[0] != 4) {
            selectCharacter(playerCharacters[0]);
        } else {
            selectCharacter(0);
        }
        currentPlayer = 1;
        selectCharacter(4);
        clearScene();
        restoreLevel(tutorialMessages[lesson][0]);
        prepareScene();
        applyScene();
        resetInput();
        requestRedraw(true);
        queueMessage(65 + lesson, 0);
        if (menuGameMode == 9) {
            showSoftkeys(131089, 131094);
        } else {
            showSoftkeys(-1, 131094);
            if (lesson == 0) {
                queueMessage(65539, 1);
            }
        }
        queueMessage(tutorialMessages[lesson][1], 1);
    }

    final void finishMatch() {
        addEarnings(saveSlot, gameType);
        resetInput();
        cueStick.controller.halt();
        showBadge = false;
        setTimer(3000L);
        popupImage.reinsert();
        popupImage.animIndex = 2;
    }

    static final void showSpinPanel() {
        setCamera(0, 0);
        spinPanel.reinsert();
        cueStick.controller.active = true;
        spinPanelShown = true;
        fromSpinPanel = true;
        if (playKind == 56 && !jumpShot) {
            if (lesson == 1) {
                // Side 2 is used when the spin panel's animation has already finished, side 1
                // while it still runs.
                queueMessage(65547, spinPanel.isLastFrame() ? 2 : 1);
                return;
            }
            if (lesson == 2) {
                queueMessage(65552, spinPanel.isLastFrame() ? 2 : 1);
            }
        }
    }

    final void showReaction() {
        requestRedraw(true);
        if (reactionType != -1) {
            reactionSprite = reactionSprites[reactionType];
            reactionSprite.setAnimation(reactionFrame);
            reactionSprite.visible = reactionVisible;
            reactionSprite.reinsert();
        }
        reactionTimer = 1500;
        showReactionTexts();
        // Reaction -1 shows no sprite and plays no sound, but still deactivates the current side
        // below. Type 5 animates the other side, so sides are only ever 0 and 1.
        switch (reactionType) {
            case 0:
            case 1:
                characterSprites[playerCharacters[currentPlayer]].animIndex = 2;
                playSound(11, true, 1);
                break;
            case 2:
            case 3:
            case 4:
                characterSprites[playerCharacters[currentPlayer]].animIndex = 2;
                playSound(11, true, 1);
                break;
            case 5:
                characterSprites[playerCharacters[1 - currentPlayer]].animIndex = 1;
                characterSprites[playerCharacters[1 - currentPlayer]].active = false;
                playSound(13, true, 1);
                break;
            default:
                break;
        }
        characterSprites[playerCharacters[currentPlayer]].active = false;
    }

    static final void createPanel() {
        panelSprite = new Sprite();
        panelSprite.setStateFull(82, 0, 0, -99, -99, -99, 7, 2, true);
        // This rectangle is the clip refreshScreen uses while an overlay is shown.
        viewRect[0] = 30;
        viewRect[1] = 230;
        viewRect[2] = 210;
        viewRect[3] = 39;
        panelSprite.reinsert();
    }

    static final void createMenuCue() {
        menuCue = new Sprite();
        menuCue.setStateFull(24, 50, 249, -99, -99, 0, 0, 2, false);
    }

    final void playTurnHint() {
        // By operator precedence, side 0 gets its hint in any gameType, and side 1 only in gameType 2.
        // assignGroups re-arms both flags, so each hint plays at most once per group assignment.
        if (gameType == 2 && hintPending[currentPlayer] || currentPlayer == 0 && hintPending[0]) {
            hintPending[currentPlayer] = false;
            // Frames 1, 3 and 11 are the ones assignGroups assigns to the group icons.
            switch (groupIcons[currentPlayer].frame) {
                case 1:
                    queueMessage(65603, 0);
                    return;
                case 3:
                    queueMessage(gameMode == 1 ? 65602 : 65605, 0);
                    return;
                case 11:
                    queueMessage(65604, 0);
                    break;
                default:
                    break;
            }
        }
    }

    // Background image overlaid with horizontal scanlines
    final void drawBackground(Graphics graphics) {
        graphics.drawImage(getImage(60), 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(4350852);
        // A line on every other row gives 160 scanlines over the 320-pixel height.
        for (int lineY = 0; lineY < 320; lineY += 2) {
            graphics.drawLine(0, lineY, 240, lineY);
        }
    }

    static final void drawRecordBox(Graphics graphics) {
        int boxY = 115;
        int boxHeight = 90;
        // Below the record threshold the box moves down 12 pixels and shrinks by 20.
        if (careerRecords[saveSlot][3] < minBet) {
            boxY += 12;
            boxHeight -= 20;
        }
        drawColorBox(graphics, 0, boxY, 240, boxHeight, 0);
        drawCentered(graphics, getString(131080), 120, boxY + 5, 0);
        // Two tiers share each threshold row; for example, a value of 5 in slot 4 uses row 2.
        int tier = careerRecords[saveSlot][4] >> 1;
        if (careerRecords[saveSlot][3] >= betLimits[tier][0]) {
            drawCentered(graphics, new StringBuffer().append(getString(131081)).append(formatInt(getString(131136), betLimits[tier][0])).toString(), 120, boxY + 38,
                    0);
            drawCentered(graphics, new StringBuffer().append(getString(131082)).append(formatInt(getString(131136), betLimits[tier][1])).toString(), 120, boxY + 50,
                    0);
            drawCentered(graphics, new StringBuffer().append(getString(131083)).append(formatInt(getString(131136), careerRecords[saveSlot][3])).toString(), 120, boxY + 74,
                    0);
        }
    }

    static final void drawRoundBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        // The extra pixel keeps the outline inside the clip.
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x, y, width - 2, height - 2, 17, 17);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x, y, width - 2, height - 2, 17, 17);
    }

    static final void drawColorSwatch(Graphics graphics, int x, int y, int color) {
        // drawRect covers one pixel more than its size in each direction, so the 15 by 11 clip
        // just fits the 14 by 10 outline.
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(x, y, 14, 10);
    }

    static final void drawPin(Graphics graphics, int x, int y) {
        // A five-column pin: a centre column 9 pixels tall, neighbours from y+2 to y+6, and single
        // outer dots at y+4, in the current color.
        graphics.drawLine(x, y, x, y + 8);
        graphics.drawLine(x - 1, y + 2, x - 1, y + 6);
        graphics.drawLine(x - 2, y + 4, x - 2, y + 4);
        graphics.drawLine(x + 1, y + 2, x + 1, y + 6);
        graphics.drawLine(x + 2, y + 4, x + 2, y + 4);
    }

    static final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(7902195);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(16775679);
        graphics.drawRect(x, y, width, height);
    }

    final void showTitle() {
        Sprite.drawSideBorders();
        drawTable(graphics, tableImage);
    }

    final void drawSideDoors(Graphics graphics) {
        // Each door is centred on y 160 inside a 60-pixel window. The right door ends at
        // splashCueX.
        graphics.setClip(splashBallX, 130, 60, 60);
        graphics.drawImage(getImage(117), splashBallX, 160, Graphics.VCENTER | Graphics.LEFT);
        graphics.setClip(splashCueX - 60, 130, 60, 60);
        graphics.drawImage(getImage(167), splashCueX, 160, Graphics.VCENTER | Graphics.RIGHT);
    }

    // Draws the quarter image four times, mirrored and rotated, to build the whole table
    static final void drawTable(Graphics graphics, Image image) {
        graphics.setClip(tableX, 0, 148 + tableX, 320);
        graphics.setColor(7345408);
        graphics.fillRect(tableX, 30, 6, 6);
        graphics.setColor(8932246);
        graphics.fillRect(tableX + 148 - 4, 30, 6, 6);
        graphics.setColor(10166528);
        graphics.fillRect(tableX, 286, 6, 6);
        graphics.setColor(3539840);
        graphics.fillRect(tableX + 148 - 4, 286, 6, 6);
        graphics.drawImage(image, tableX, 30, Graphics.TOP | Graphics.LEFT);
        // Transforms 2, 1 and 3 are the MIDP Sprite mirror, mirror-rotate-180 (a vertical flip)
        // and rotate-180, so one quarter image yields all four corners.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, tableX + 74, 30, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, tableX, 160, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, tableX + 74, 160, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(getImage(124), tableX + 40, 155, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(getImage(122), tableX, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(getImage(123), tableX, 290, Graphics.TOP | Graphics.LEFT);
        int top = 187 + tableY;
        graphics.setClip(18 + tableX, top, 111, 242 - top + 1);
        fillTriangle(graphics, 18 + tableX, top, 129 + tableX, top, 56 + tableX, top - 13, 12381900);
        graphics.setClip(tableX, 30, 129 + tableX + 18, 350);
        drawPin(graphics, 73 + tableX, tableY + 130 - 30);
        drawPin(graphics, 73 + tableX, tableY + 130 + 30);
    }

    final void drawHighlight() {
        if (gameMode == 1) {
            if (placeInBaulk) {
                int offset = 0;
                graphics.setClip(18 + tableX, 217, 111, 26);
                graphics.drawLine(56 + tableX, 217, 92 + tableX, 217);
                // A 360-degree arc is a full circle, centred at y 222; the clip from y 217 cuts
                // off its top.
                graphics.drawArc(56 + tableX, 204, 36, 36, 180, 360);
            } else {
                int offset = 0;
                graphics.setClip(18 + tableX, 46, 111, 197);
                graphics.drawRect(18 + tableX, 46, 110, 196);
            }
            return;
        }
        int top;
        if (placeInBaulk) {
            top = 186;
        } else {
            top = 16;
        }
        // For example, placeInBaulk gives a rectangle at y 216 with height 56.
        graphics.setClip(18 + tableX, top + 30, 111, 242 - top + 1);
        graphics.drawRect(18 + tableX, top + 30, 110, 242 - top);
    }

    // Moves the current color halfway toward the target; once reached, the target switches between the two pulse colors
    final void pulseHighlight() {
        if (targetColor != currentColor) {
            int[] target = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
            int[] current = {(currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff};
            for (int channel = 0; channel < 3; channel++) {
                if (current[channel] < target[channel]) {
                    // Each channel moves half the gap plus one, which never overshoots and always
                    // arrives. For example, 0 toward 255 goes 128, 192, 224, 240, 248, 252, 254,
                    // 255, taking eight calls.
                    current[channel] += (target[channel] - current[channel] >> 1) + 1;
                } else if (current[channel] > target[channel]) {
                    current[channel] -= (current[channel] - target[channel] >> 1) + 1;
                }
            }
            currentColor = current[0] << 16 | current[1] << 8 | current[2];
        } else {
            // The target flips only on a call where the colors already match, so that frame
            // redraws the unchanged color. A target that matches neither pulse color becomes
            // firstPulseColor.
            targetColor = targetColor == firstPulseColor ? secondPulseColor : firstPulseColor;
        }
        graphics.setColor(currentColor);
        drawHighlight();
    }

    static final void cleanup() {
        // prepareReset runs before any sprite below is reset.
        GameMidlet.game.prepareReset();
        if (groupIcons != null) {
            if (groupIcons[0] != null) {
                groupIcons[0].removeFromLayer();
            }

            if (groupIcons[1] != null) {
                groupIcons[1].removeFromLayer();
            }
        }

        if (cueStick != null && cueStick.controller != null) {
            cueStick.controller.removeFromLayer();
            if (fromSpinPanel) {
                cueStick.controller.visible = false;
            }
        }

        if (aimMarker != null) {
            aimMarker.removeFromLayer();
            if (fromSpinPanel) {
                aimMarker.visible = false;
            }
        }

        hideActors();
        if (nameLabels != null) {
            if (nameLabels[0] != null) {
                nameLabels[0].removeFromLayer();
            }

            if (nameLabels[1] != null) {
                nameLabels[1].removeFromLayer();
            }
        }

        if (characterSprites != null) {
            for (int i = 0; i < characterSprites.length; ++i) {
                if (characterSprites[i] != null) {
                    characterSprites[i].removeFromLayer();
                }
            }
        }

        // fromSpinPanel hid the cue and aim marker above and is consumed here, after slotTitle
        // leaves the layer.
        if (fromSpinPanel) {
            if (slotTitle != null) {
                slotTitle.removeFromLayer();
            }

            fromSpinPanel = false;
        }

        stopBalls();
        cueDistance = 147456;
        shotReady = false;
        shotPower = 0;
        powerLevel = 0;
    }

    static final void drawBonus(Graphics g) {
        if (careerRecords[saveSlot][4] == 15) {
            drawLines(g, wrapText(new StringBuffer().append(getString(131112)).append(formatInt(getString(131136), 5000)).toString(), 115), 120, 138, 0);
        }
    }

    // Returns one "%t" for every "%t" found after the last '|' in the text.
    static final String extractTokens(String text) {
        if (text == null) {
            return "";
        } else {
            String token = new StringBuffer().append('%').append('t').toString();
            String result = "";
            int length = text.length();
            // With no '|' lastIndexOf gives -1 and the search below starts at 0, so the whole text
            // is scanned; "a|%t and %t" yields "%t%t".
            int lastBar = text.lastIndexOf(124, length);
            int pos = text.indexOf(token, lastBar);
            if (pos == -1) {
                return result;
            } else {
                // pos is an index into the text, so this test always holds; the loop ends on the
                // break when no further token is found.
                while (pos <= length) {
                    result = new StringBuffer().append(result).append(token).toString();
                    pos = text.indexOf(token, pos + 1);
                    if (pos == -1) {
                        break;
                    }
                }

                return result;
            }
        }
    }

    static final boolean updateOffscreenFlags() {
        boolean result = false;

        for (int i = 15; i >= 0; --i) {
            int bit = returnMask >> i;
            bit &= 1;
            // Bit i of returnMask marks ball i as already flagged; balls dropping into a pocket
            // are never tested.
            if (bit == 0 && balls[i].target == null) {
                Actor unit = balls[i];
                // The horizontal test widens posX by 69632 on both sides; the vertical test works
                // on -posY.
                if (unit.posX - 69632 < 294912 || unit.posX + 69632 > 2113536 || -unit.posY + 69632 < 262144 || -unit.posY - 69632 > 3964928) {
                    if (i == 0) {
                        ballInHand = true;
                        ballPlaced = false;
                        if ((resultFlags & 4096) != 0) {
                            // Ball 0 (the cue ball) is visited last, so with event flag 4096 set this replaces
                            // any true set for other balls, and bit 0 of returnMask stays
                            // clear.
                            result = false;
                            continue;
                        }
                    }

                    returnMask |= 1 << i;
                    returnsPending = true;
                    result = true;
                }
            }
        }

        return result;
    }

    static final void drawPulse(Graphics g, int unitIndex) {
        if (targetColor != currentColor) {
            int[] dx = new int[3];
            int[] dy = new int[3];
            dx[0] = (targetColor & 16711680) >> 16;
            dx[1] = (targetColor & '\uff00') >> 8;
            dx[2] = targetColor & 255;
            dy[0] = (currentColor & 16711680) >> 16;
            dy[1] = (currentColor & '\uff00') >> 8;
            dy[2] = currentColor & 255;
            // Move each channel halfway towards the goal colour.
            for (int i = 0; i < 3; ++i) {
                if (dy[i] < dx[i]) {
                    // Shift binds looser than subtraction, so the step is half the gap plus one. A
                    // gap of 255 moves 128 and a gap of 1 moves 1, so currentColor's channel lands
                    // exactly on targetColor's and never passes it.
                    dy[i] += (dx[i] - dy[i] >> 1) + 1;
                } else if (dy[i] > dx[i]) {
                    dy[i] -= (dy[i] - dx[i] >> 1) + 1;
                }
            }

            currentColor = dy[0] << 16 | dy[1] << 8 | dy[2];
        } else {
            // Once currentColor has caught up, targetColor flips between maskColor and white,
            // so the ring keeps fading back and forth.
            targetColor = targetColor == maskColor ? 16777215 : maskColor;
        }

        g.setColor(currentColor);
        // Resets the clip to the full 240 by 320 area so an earlier clip cannot cut off the ring.
        g.setClip(0, 0, 240, 320);
        int ringOffset = unitIndex <= 8 ? 2 : 1;
        g.drawArc(balls[unitIndex].controller.posX - 4 - 1, balls[unitIndex].controller.posY - 4 - ringOffset, 10, 10, 0, 360);
    }

    static final int getChallengePrize(int mode) {
        // The upper bits of the career record's fifth field select the betLimits row; bit 0 is a
        // separate flag read in selectLevel.
        int tier = careerRecords[saveSlot][4] >> 1;
        int prize = betLimits[tier][3];
        if (mode == 2) {
            return prize;
        } else {
            // Mode 2 gives the full prize, 1 half, anything else a fifth: a prize of 100 gives
            // 100, 50 or 20.
            return mode == 1 ? prize / 2 : prize / 5;
        }
    }

    static final byte getLowestBall() {
        // 15 is also the result when every actor is hidden; the walk ends at the first actor whose
        // index is above 15.
        byte min = 15;

        for (Actor actor = cueBall.nextLoaded; actor != null && actor.slotIndex <= 15; actor = actor.nextLoaded) {
            if (actor.slotIndex <= min && !actor.finished) {
                min = (byte) actor.slotIndex;
            }
        }

        return min;
    }

    static final void nextCollision() {
        // Once the collision list is used up, eventBallA and eventBallB become -1 and currentCollision
        // null, so callers can tell nothing is left.
        if (collisionCursor >= collisionCount) {
            eventBallA = -1;
            eventBallB = -1;
            eventType = 0;
            currentCollision = null;
        } else {
            eventType = collisionPairs[collisionCursor][1].kind;
            eventBallA = collisionPairs[collisionCursor][0].slotIndex;
            eventBallB = collisionPairs[collisionCursor][1].slotIndex;
            currentCollision = collisionPairs[collisionCursor++];
        }
    }

    // Blocks of 4-byte records end with a -1 marker.
    static final int blockOffset(byte[] data, int skip) {
        int blockCount = 0;
        int totalRecords = 0;
        int recordsInBlock = 0;
        boolean inTarget = false;

        int recordOffset;
        // The loop stops right after the marker that closes block number skip, so totalRecords
        // covers blocks 0 to skip and recordsInBlock only the last of them.
        for (recordOffset = 0; recordOffset < data.length - 1 && blockCount <= skip; recordOffset += 4) {
            int word = readIntBE(data, recordOffset);
            if (word == -1) {
                ++blockCount;
                if (blockCount <= skip) {
                    recordsInBlock = 0;
                } else {
                    inTarget = true;
                }
            } else if (!inTarget) {
                ++recordsInBlock;
                ++totalRecords;
            }
        }

        // Records in the blocks before the target, plus one marker word per earlier block, times
        // four bytes gives the target block's first byte. With blocks of 2 and 3 records and skip
        // 1 that is (5 - 3 + 1) * 4 = 12.
        recordOffset = (totalRecords - recordsInBlock + skip) * 4;
        return recordOffset;
    }

    static final void randomSpotInD(int[] vec) {
        int dx = randomInt(18);
        // The vertical bound shrinks as the horizontal offset grows, so a large offset on one axis
        // leaves room only for a small one on the other. Example: dx 5, side 0 and dy 3 give 70 <<
        // 14 and -190 << 14.
        int dy = randomInt(18 - dx);
        dy = -dy;
        int side = randomInt(2);
        if (side < 1) {
            dx = -dx;
        }

        dx += 74 + 1;
        // The shift applies after the subtraction, so y is (dy - 187) << 14.
        setVec(vec, dx << 14, dy - 187 << 14);
    }

    static final void hideActors() {
        for (Actor actor = actorListHead; actor != null; actor = actor.nextLoaded) {
            actor.controller.removeFromLayer();
        }
    }

    static final void hideBallsFrom(Actor start) {
        for (Actor actor = start; actor != null && actor.slotIndex <= 15; actor = actor.nextLoaded) {
            if (!actor.finished) {
                actor.controller.removeFromLayer();
            }
        }
    }

    final void resetTurn() {
        hideActors();
        resetHand();
        if (guideActor != null) {
            if (guideActor.controller.isInLayer()) {
                guideActor.controller.removeFromLayer();
            } else {
                aimMarker.removeFromLayer();
                cueStick.controller.removeFromLayer();
            }
        }
    }

    static final void applyTheme() {
        for (Actor actor = cueBall.nextLoaded; actor != null && actor.slotIndex <= 15; actor = actor.nextLoaded) {
            int theme;
            // Actor 8 keeps its image; 1 to 7 get image 106 and every other index up to 15 gets
            // 104.
            switch (actor.slotIndex) {
                case 8:
                    break;
                default:
                    if (actor.slotIndex >= 1 && actor.slotIndex < 8) {
                        theme = 106;
                    } else {
                        theme = 104;
                    }

                    actor.controller.image = getImage(theme);
            }
        }

        playerMasks[1] = 65278;
        playerMasks[5] = 65278;
        playerMasks[0] = 65278;
        playerMasks[4] = 65278;
        openTable = true;
    }

    static final void applyThemeFromData() {
        int index = 1;
        for (Actor actor = cueBall.nextLoaded; actor != null && actor.slotIndex <= 15; actor = actor.nextLoaded) {
            // Image ids sit 9 bytes apart starting at offset 13: the nth actor after cueBall
            // reads offset 9 * n + 4. index counts actors visited, not actor.slotIndex.
            actor.controller.image = getImage(readIntBE(objectRecords, 9 * ((0) + index) + 4));
            ++index;
        }

        playerMasks[1] = 65278;
        playerMasks[5] = 65278;
        playerMasks[0] = 65278;
        playerMasks[4] = 65278;
        openTable = true;
    }

    static final void resetState() {
        // keepSides acts as a one-shot skip: when set, the layout and actor reset is skipped once
        // and the flag cleared.
        if (!keepSides) {
            viewSide = 1;
            currentPlayer = 0;
            tableX = 0;

            for (Actor actor = actorListHead; actor != null; actor = actor.nextLoaded) {
                actor.updateSprite();
            }
        } else {
            keepSides = false;
        }

        resetQueue();
        hintPending[0] = false;
        hintPending[0] = false;
        groupIconsShown = false;
        foulStreaks[0] = 0;
        foulStreaks[1] = 0;
        pushOut = false;
        pushOutOfferPending = false;
        pushOutReplyPending = false;
        // initStage sets playKind to 56; in that case viewLocked, jumpLocked, stepPending,
        // lessonBall and potStreak survive this reset.
        if (playKind != 56) {
            viewLocked = false;
            jumpLocked = false;
            stepPending = false;
            lessonBall = 0;
            potStreak = 0;
        }

        for (int i = 0; i < 4; ++i) {
            counters[0][i] = 0;
            counters[1][i] = 0;
        }

        updateActors();
        characterSprites[playerCharacters[0]].setAnimation(0);
        characterSprites[playerCharacters[1]].setAnimation(0);
        cueDistance = 147456;
        setVec(shotVector, 0, 16384);
        resetBuffer(0);
        showActors();
        turnResult = 0;
        resetCounters();
        groupIcons[0].setPosition(tableX - 92 + 10, 288);
        groupIcons[1].setPosition(tableX + 210, 287);
        iconWidgets[0].setPosition(76, 42);
        iconWidgets[1].setPosition(155, 41);
        groupIcons[0].frame = 0;
        groupIcons[1].frame = 0;
        characterSprites[playerCharacters[0]].visible = true;
        characterSprites[playerCharacters[1]].visible = true;
        matchStarted = false;
        isTransition = false;
        shotPower = 0;
        powerLevel = 0;
        setBallSprites(true, true, true, false);
    }

    static final void startRound(boolean withOpponent) {
        resetQueue();
        if (resetRoundRules) {
            gameType = 0;
            gameMode = 0;
            ruleSet = 0;
        }

        showBadge = true;
        currentPlayer = 1;
        int count = characterCount(characterUnlockMask);
        int first = count - 1;
        if (count == 9) {
            first = randomInt(count);
        }

        // currentPlayer and the playerTypes entry are set before each selectCharacter call; the first
        // character goes to side 1, the second to side 0.
        playerTypes[1] = 0;
        selectCharacter(first);
        if (withOpponent) {
            currentPlayer = 0;
            int range = count - 1;
            int step = randomInt(range);
            // Adding step + 1 modulo count steps away from first: with count 4, first 3 and step 1
            // the pick is 1. With nine characters this pick is replaced by a redraw that only rejects
            // playerCharacters[1].
            int second = (first + step + 1) % count;
            if (count == 9) {
                do {
                    second = randomInt(count);
                } while (second == playerCharacters[1]);
            }

            playerTypes[0] = -1;
            selectCharacter(second);
        }

        currentPlayer = 0;
        lastPlayer = 1;
        nextState = 4;
        matchStarted = false;
        shotPower = 0;
        powerLevel = 0;
    }

    static final void selectLevel() {
        if (!keepSides) {
            viewSide = 1;
            currentPlayer = 0;
            tableX = 0;

            for (Actor actor = actorListHead; actor != null; actor = actor.nextLoaded) {
                actor.updateSprite();
            }
        } else {
            keepSides = false;
        }

        resetQueue();
        // Bit 0 of the career record's fifth field says whether a challenge round comes first;
        // the remaining bits give the opponent number, the same bits getChallengePrize reads.
        int opponentFirst = (careerRecords[saveSlot][4] & 1) != 0 ? 1 : 0;
        int opponent = careerRecords[saveSlot][4] >> 1;
        // The old opponent sprite is reset before playerCharacters[1] is overwritten, since
        // afterwards it can no longer be reached through that index.
        if (characterSprites[playerCharacters[1]] != null) {
            characterSprites[playerCharacters[1]].removeFromLayer();
        }

        playerCharacters[1] = opponent;
        // The raw number skips the player's own index: with player 3, raw 3 becomes 4 and raw 2
        // stays 2, so the two never match.
        if (opponent >= playerCharacters[0]) {
            ++playerCharacters[1];
        }

        currentPlayer = 1;
        GameCanvas.lastPlayer = 0;
        selectCharacter(playerCharacters[1]);
        if (opponentFirst != 0) {
            currentPlayer = 0;
            GameCanvas.lastPlayer = 1;
            round = 6 + playerCharacters[1];
            gameMode = 3;
            prePlayPrompt = true;
            nextState = 63;
        } else {
            gameType = 1;
            gameMode = careerRecords[saveSlot][2];
            foulStreaks[0] = 0;
            foulStreaks[1] = 0;
            nextState = 60;
            // A won career match leads once through the status screen (state 67).
            careerIntroShown = false;
        }

        matchStarted = false;
        shotPower = 0;
        powerLevel = 0;
    }

    static final void initStage() {
        resetQueue();
        // lesson 0 or below sets both flags, 1 sets only jumpLocked, 2 and above neither.
        // lessonBall keeps its old value for lessons outside 0 to 4.
        viewLocked = lesson < 1;
        jumpLocked = lesson < 2;
        switch (lesson) {
            case 0:
            case 1:
                lessonBall = 3;
                break;
            case 2:
            case 3:
                lessonBall = 9;
                break;
            case 4:
                lessonBall = 2;
                break;
            default:
                break;
        }

        trainingPhase = 0;
        tutorialStep = 0;
        breakDone = true;
        gameMode = 21;
        gameType = 5;
        playKind = 56;
        playerTypes[0] = -1;
        playerTypes[1] = 0;
        currentPlayer = 0;
        lastPlayer = 1;
        trainingFinished = false;
        tutorialMessageShown = false;
        matchStarted = false;
        shotPower = 0;
        powerLevel = 0;
    }

    final void layoutVersus() {
        if (playerTypes[1] != -1) {
            viewSide = 1;
            currentPlayer = 0;
            tableX = 0;
        } else {
            viewSide = 0;
            currentPlayer = 0;
            tableX = 92;
        }

        nameLabels[0].setStateFull(39, 50, 194, -99, -99, -99, -99, 2, false);
        nameLabels[0].reinsert();
        // Right-aligned labels end 50 pixels from the 240-pixel edge: a 60-pixel label starts at
        // 130.
        nameLabels[1].setStateFull(39, 240 - textWidth(playerNames[1]) - 10 - 40, 194, -99, -99, -99, -99, 2, false);
        nameLabels[1].reinsert();
        String title = getString(131117);
        menuButtons[0] = allocSprite(title);
        menuButtons[0].setStateFull(39, 50, 104, -99, -99, -99, -99, 2, false);
        menuButtons[0].reinsert();
        String subtitle = getString(playerTypes[1] == -1 ? 131118 : 131119);
        menuButtons[1] = allocSprite(subtitle);
        menuButtons[1].setStateFull(39, 240 - textWidth(subtitle) - 10 - 40, 104, -99, -99, -99, -99, 2, false);
        menuButtons[1].reinsert();
        versusBanner.frame = 0;
        versusBanner.frameTick = 0;
        versusBanner.reinsert();
        int player = playerCharacters[0];
        // The player sprite starts left of the screen at -40 and the mirrored opponent right of it
        // at 280.
        characterSprites[player].setStateFull(characterSprites[player].type, -40, 190, -99, 0, -99, -99, 2, false);
        characterSprites[player].setMirror(false, (byte) 1);
        characterSprites[player].reinsert();
        int opponent = playerCharacters[1];
        characterSprites[opponent].setStateFull(characterSprites[opponent].type, 280, 190, -99, 0, -99, -99, 2, false);
        characterSprites[opponent].setMirror(true, (byte) 1);
        characterSprites[opponent].reinsert();
    }

    private final void updateStatus() {
        switch (pageKind) {
            case 0:
                textBody = formatInt(getString(65536), 5000);
                return;
            case 1:
                textBody = formatInt(getString(65537), 5000);
                stopAllSounds();
                playSoundIfOn(1, true, 1);
                return;
            case 2:
                {
                    requestResource(5);
                    loadResources(-1);
                    // getAppProperty reads the MIDlet-Version attribute from the application
                    // descriptor or manifest.
                    textBody = replaceFirst(getString(327680), "%s", GameMidlet.instance.getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    static final void computeLevelStats(int level) {
        statBase = 0;
        loadedCount = 0;
        loadTotal = 0;
        loadProgress = 0;
        levelEntryIndex = 0;
        levelEntryCount = 0;
        // loadTotal is only computed when sceneIndex is not loaded; the second addition runs after
        // requestResource has been called for every entry of the level's layers.
        if (!isSceneLoaded(sceneIndex)) {
            loadTotal = countSceneEntries(level);
        }

        for (int layer = 0; layer < 3; ++layer) {
            if (hasSceneEntry(layer, level, 0)) {
                for (int idx = 0; idx < layerData[layer][level].length; ++idx) {
                    requestResource(layerData[layer][level][idx]);
                }
            }
        }

        if (!isSceneLoaded(sceneIndex)) {
            loadTotal = loadTotal + getRequestedCount();
        }
    }

    static final void layoutCharacterSelect() {
        menuChoiceCount = 9;
        menuSelection = 0;
        // Moves menuSelection to the lowest index among 0 to 8 for which isSelectable holds.
        while (!isSelectable(menuSelection) && menuSelection < 9) {
            ++menuSelection;
        }

        selectionFrame.setPosition(20, 93);
        selectionFrame.reinsert();
        // All nine sprites share one position; taken ones get state 4, and only the selected one
        // is refreshed.
        for (int idx = 8; idx >= 0; --idx) {
            characterSprites[idx].setPosition(165, 175);
            characterSprites[idx].setAnimation(isSelectable(idx) ? 0 : 4);
            characterSprites[idx].setMirror(false, (byte) 1);
        }

        characterSprites[menuSelection].reinsert();
        if (playerTypes[currentPlayer] == -1) {
            if (gameType == 2) {
                menuButtons[1] = allocSprite(new StringBuffer().append(getString(currentPlayer == 0 ? 131117 : 131118)).append("|").append(getString(50)).toString());
                menuButtons[1].setPosition(120, 10);
            } else {
                menuButtons[1] = allocSprite(getString(50));
                menuButtons[1].setPosition(120, 20);
            }
        } else {
            menuButtons[1] = allocSprite(getString(51));
            menuButtons[1].setPosition(120, 20);
        }

        menuButtons[1].pendingAnim = 1;
        menuButtons[0] = allocSprite(getString(262144 + menuSelection));
        menuButtons[0].setPosition(31, 168);
        menuButtons[2] = allocSprite(getString(52));
        menuButtons[2].setPosition(23, 79);
        menuButtons[3] = allocSprite(getString(53));
        menuButtons[3].setPosition(23, 230);
        String upperText = getString(262154);
        String lowerText = getString(262155 + menuSelection);
        menuButtons[4] = allocSprite(upperText);
        menuButtons[4].setPosition(210 - textWidth(upperText), 178);
        menuButtons[5] = allocSprite(lowerText);
        // The second string sits one lineHeight below the first, both right-aligned to x 210.
        menuButtons[5].setPosition(210 - textWidth(lowerText), 178 + lineHeight);

        for (int i = 0; i < 6; ++i) {
            menuButtons[i].type = 39;
            menuButtons[i].visible = true;
            menuButtons[i].reinsert();
        }
    }

    final void startLevel() {
        gameMode = ruleSet;
        playKind = 4;
        if (gameMode == 0) {
            applyThemeFromData();
            restoreLevel(37);
        } else if (gameMode == 1) {
            applyThemeFromData();
            restoreLevel(37);
            // UK rules load like 8-ball, then applyTheme overrides the images and player masks
            // taken from the data.
            applyTheme();
        } else if (gameMode == 2) {
            applyThemeFromData();
            restoreLevel(44);
        }

        resetSprites();
        breakDone = false;
        shotReady = false;
        resetState();
        if (menuGameMode == 1) {
            // In menuGameMode 1 each start uses up one from the career record's sixth field, which
            // never drops below 0.
            if (careerRecords[saveSlot][5] > 0) {
                int[] row = careerRecords[saveSlot];
                --row[5];
            } else {
                careerRecords[saveSlot][5] = 0;
            }
        }

        if (gameMode == 2) {
            groupIconsShown = true;
            openTable = false;
            targetBallNumber = 1;
            // Each side's mask sits at (side << 2) + 1, so side 0 uses entry 1 and side 1 entry 5;
            // both get 1 << targetBallNumber, here 2.
            playerMasks[(currentPlayer << 2) + 1] = 1 << targetBallNumber;
            playerMasks[(1 - currentPlayer << 2) + 1] = 1 << targetBallNumber;
            groupIcons[0].frame = (short) targetBallNumber;
            groupIcons[1].frame = (short) targetBallNumber;
            queueMessage(65566, 0);
        } else {
            targetBallNumber = 0;
        }

        paintSprites();
        matchStarted = true;
        spotCueBall(true);
        if (menuGameMode == 0) {
            queueMessage(917504 + characterMessageBase[playerCharacters[1]], 1);
            stopAllSounds();
            // A short pause separates stopping all sounds from starting the next one; an interrupt
            // during it is ignored.
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }

            playSound(4, true, 1);
        }
    }

    final void initKeyCodes() {
        keyCodes[0] = 2097184;
        keyCodes[1] = 32768;
        keyCodes[2] = 131076;
        keyCodes[3] = 1048832;
        keyCodes[4] = 262160;
        keyCodes[5] = 524352;
        keyCodes[6] = 2129952;
        keyCodes[7] = 16384;
        keyCodes[8] = 131076;
        keyCodes[9] = 1048832;
        keyCodes[10] = 262160;
        keyCodes[11] = 524352;
        keyCodes[12] = 1310992;
        keyCodes[13] = 655428;
        keyCodes[14] = 1024;
        keyCodes[15] = 2;
        keyCodes[16] = 8;
        keyCodes[17] = 1;
        keyCodes[18] = 512;
        keyCodes[19] = 131076;
        keyCodes[20] = 1048832;
        keyCodes[21] = 262160;
        keyCodes[22] = 524352;
        keyCodes[23] = 2048;
        keyCodes[24] = 2;
        keyCodes[25] = 512;
        keyCodes[26] = 128;
        keyCodes[27] = 8;
        keyCodes[28] = 2;
        keyCodes[29] = 512;
        keyCodes[30] = 128;
        keyCodes[31] = 8;
    }

    final void initWidgets() {
        for (int i = 0; i < 25; ++i) {
            spritePool[i] = new Sprite();
            spritePool[i].type = -1;
        }

        if (nameLabels == null) {
            nameLabels = new Sprite[2];
        }

        for (int i = 0; i < 2; ++i) {
            nameLabels[i] = allocSprite("");
            nameLabels[i].setStateFull(39, 0, 0, -99, -99, -99, 1, 1, true);
        }

        for (int i = 0; i < 2; ++i) {
            softkeyLabels[i] = allocSprite("");
            softkeyLabels[i].setStateFull(39, 0, 309, -99, -99, 0, 8, 2, false);
            panelItems[i] = allocSprite("");
            panelItems[i].setStateFull(39, panelItems[i].posX, 309, -99, -99, 0, 8, 2, panelItems[i].visible);
            panelItems[i] = allocSprite("");
        }

        panelItems[2] = allocSprite("");
        panelItems[2].setStateFull(39, 115, 309, -99, -99, 0, 8, 2, panelItems[0].visible);
    }

    final void resetCueBall() {
        aimTipShown = false;
        guideActor.controller.reinsert();
        guideActor.controller.visible = false;
        showSoftkeys(-1, 131094);
        cueStick.controller.animIndex = 0;
        cueBall.finished = false;
        cueBall.target = null;
        cueBall.captured = false;
        cueBall.airPhase = 0;
        cueBall.airTime = 0;
        cueBall.controller.setAnimation(2);
        cueBall.controller.setAnimation(2);
        cueBall.controller.reinsert();
        cueBall.weight = 3;
        // In a started match before the break stands the cue ball is spotted; otherwise it moves
        // to its start position unless freeMoveResume holds.
        if (matchStarted && !breakDone) {
            cueStick.controller.removeFromLayer();
            placeInBaulk = true;
            spotCueBall(true);
        } else if (!freeMoveResume) {
            cueBall.posX = 1196032;
            cueBall.posY = -3112960;
        }

        firstPulseColor = maskColor;
        secondPulseColor = 16777215;
    }

    final void layoutResultMenu() {
        menuChoiceCount = 2;
        menuSelection = 1;
        // The cursor starts on the second item; screen 22, and screens 24 or 28 in the listed
        // modes, start it on the first.
        if (dialogTextId != 24 && dialogTextId != 28) {
            if (dialogTextId == 22) {
                menuSelection = 0;
            }
        } else if (menuGameMode == 0 || menuGameMode == 9 || menuGameMode == 3 || menuGameMode == 1 || gameType == 4 || gameType == 5 || playKind == 3) {
            menuSelection = 0;
        }

        int lowerTextId;
        int upperTextId;
        if (dialogTextId == 41) {
            lowerTextId = 131099;
            upperTextId = 131100;
        } else if (dialogTextId == 43) {
            if (characterSprites[playerCharacters[1]] != null) {
                characterSprites[playerCharacters[1]].visible = true;
            }

            if (characterSprites[playerCharacters[0]] != null) {
                characterSprites[playerCharacters[0]].visible = true;
            }

            lowerTextId = 131101;
            upperTextId = 131102;
        } else {
            lowerTextId = 131092;
            upperTextId = 131091;
        }

        int extraHeight = 0;
        if (dialogTextId == 30 || dialogTextId == 31 || dialogTextId == 41 || dialogTextId == 42) {
            menuChoiceCount = 3;
            setSpriteText(panelItems[2], getString(44));
            panelItems[2].setStateFull(39, 115, menuPanel.posY + menuPanel.animIndex - 11 - 3 + 0, -99, -99, 1, 8, 2, true);
            panelItems[2].reinsert();
            extraHeight = 11;
        }

        setSpriteText(panelItems[1], getString(lowerTextId));
        // Items stack upward from the panel's bottom in 11-pixel steps. With the panel at y 200
        // and height 80, item 2 sits at 266, item 1 at 255 and item 0 at 244.
        panelItems[1].setStateFull(39, 115, menuPanel.posY + menuPanel.animIndex - 11 - 3 - extraHeight + 0, -99, -99, 1, 8, 2, true);
        panelItems[1].reinsert();
        setSpriteText(panelItems[0], getString(upperTextId));
        panelItems[0].setStateFull(39, 115, menuPanel.posY + menuPanel.animIndex - 22 - 3 - extraHeight + 0 + 0, -99, -99, 1, 8, 2, true);
        panelItems[0].reinsert();
        menuCursor.posY = panelItems[menuSelection].posY + 1;
        menuCursor.visible = true;
        menuCursor.reinsert();
    }

    final void buildPageList() {
        // Lines are split once and kept while lines is non-null; later calls only rebuild the
        // visible rows.
        if (pages == null) {
            String text = wrapText(textBody, 220);
            lineCount = countLines(text);
            pages = new String[lineCount];
            int startIndex = 0;

            // Lines are separated by '|' or by the DEL character.
            for (int i = 0; i < lineCount; ++i) {
                int barIndex = text.indexOf(124, startIndex);
                int delIndex = text.indexOf(127, startIndex);
                int end;
                if (barIndex != -1 && delIndex != -1) {
                    // When only one separator is found the other index is -1, so max picks the
                    // found one. "ab|cd" gives "ab", then the next line starts at index 3.
                    end = Math.min(barIndex, delIndex);
                } else {
                    end = Math.max(barIndex, delIndex);
                }

                if (end == -1) {
                    end = text.length();
                }

                pages[i] = text.substring(startIndex, end);
                startIndex = end + 1;
            }
        }

        // At most eight rows are shown, 20 pixels apart from y 227; nextLineIndex ends as the index of
        // the first line not shown.
        textItemCount = Math.min(lineCount, 8);
        nextLineIndex = 0;
        int layoutY = 227;

        for (int i = 0; i < textItemCount; ++i) {
            menuButtons[i] = allocSprite(pages[nextLineIndex]);
            menuButtons[i].setStateFull(39, 120, layoutY, -99, -99, 1, 8, 1, false);
            menuButtons[i].reinsert();
            layoutY += 20;
            ++nextLineIndex;
        }
    }

    /**
     * Only target kinds 1, 2 and 8/16/32/64 change the masks and pot flags; kinds 128 and 256
     * only play a sound. Only the pair is added when actor.snapshot is null.
     */
    static final void applyEffect(Actor actor, Actor target) {
        addCollision(actor, target);
        if (actor.snapshot == null) {
            return;
        }
        switch (target.kind) {
            case 1: {
                int actorBit = actor.slotIndex;
                int targetBit = target.slotIndex;
                // Tests whether the actor's bit is already set in bankedMask.
                int actorFlag = (bankedMask >> actorBit) & 1;
                // Kind 1 spreads a set bit across the pair. If the actor's bit is set, the
                // target's bit is set too; otherwise the actor takes the target's bit. If neither
                // is set, both stay clear.
                if (actorFlag != 0) {
                    bankedMask |= (actorFlag << targetBit);
                } else {
                    int targetFlag = (bankedMask >> targetBit) & 1;
                    if (targetFlag != 0) {
                        bankedMask |= (targetFlag << actorBit);
                    }
                }
                // Bit 0 never counts as an object ball contact, so both bits must be nonzero.
                if (actorBit != 0 && targetBit != 0) {
                    objectContactMask |= (1 << targetBit);
                    objectContactMask |= (1 << actorBit);
                    break;
                }
                break;
            }
            case 2: {
                int bit = actor.slotIndex;
                // playerMasks hold four words per side, and (currentPlayer << 2) + 0 picks the first
                // word of the active side. In 9-ball every pot counts, whatever that word
                // holds.
                if (gameMode == 2 || (playerMasks[(currentPlayer << 2) + 0] & (1 << bit)) != 0) {
                    comboCount++;
                    // Bit 0 can never raise bankPot or combinationPot.
                    if (bit != 0 && (bankedMask & (1 << bit)) != 0) {
                        bankPot = true;
                    }
                    if (bit != 0 && (objectContactMask & (1 << bit)) != 0) {
                        combinationPot = true;
                    }
                }
                break;
            }
            case 8:
            case 16:
            case 32:
            case 64: {
                int bit = actor.slotIndex;
                bankedMask |= (1 << bit);
                break;
            }
        }
        if (contactSoundsOn) {
            switch (target.kind) {
                case 1:
                    GameMidlet.game.playSound(9, false, 1);
                    break;
                case 2:
                    GameMidlet.game.playSound(6, true, 1);
                    break;
                case 128:
                    GameMidlet.game.playSound(8, true, 1);
                    break;
                case 256:
                    GameMidlet.game.playSound(8, true, 1);
                    break;
                case 8:
                case 16:
                case 32:
                case 64:
                    break;
            }
        }
    }

    final void resetSprites() {
        Sprite[] cursorSpriteArray = GameCanvas.characterSprites;
        int[] cursorSprites = GameCanvas.playerCharacters;
        cursorSpriteArray[cursorSprites[0]].removeFromLayer();
        cursorSpriteArray[cursorSprites[1]].removeFromLayer();
        
        Sprite[] iconWidgets = GameCanvas.iconWidgets;
        if (iconWidgets != null) {
            iconWidgets[0].removeFromLayer();
            iconWidgets[1].removeFromLayer();
        }
        
        Sprite[] buttonWidgets = GameCanvas.groupIcons;
        if (buttonWidgets != null) {
            // gameType 4 and rounds 1 to 5 leave groupIcons[0] in its layer. paintSprites uses a
            // different rule and only checks gameType 4.
            if (gameType != 4 && !isStandardMode()) {
                buttonWidgets[0].removeFromLayer();
            }
            buttonWidgets[1].removeFromLayer();
        }
        
        Sprite[] bottomButtons = GameCanvas.nameLabels;
        if (bottomButtons != null) {
            bottomButtons[0].removeFromLayer();
            bottomButtons[1].removeFromLayer();
        }
    }

    static final void paintSprites() {
        Sprite[] cursorSprites = characterSprites;
        cursorSprites[playerCharacters[0]].reinsert();
        cursorSprites[playerCharacters[1]].reinsert();
        // The side icon is shown only while the current state is 17.
        if (GameMidlet.game.stateStack[GameMidlet.game.stateDepth] == 17) {
            iconWidgets[currentPlayer].reinsert();
        }
        if (openTable || !groupIconsShown) {
            if (gameType != 4) {
                groupIcons[0].removeFromLayer();
            }
            groupIcons[1].removeFromLayer();
        } else {
            // The widgets are re-added to the layer but stay hidden.
            groupIcons[0].visible = false;
            groupIcons[1].visible = false;
            groupIcons[0].reinsert();
            groupIcons[1].reinsert();
        }
        nameLabels[0].reinsert();
        nameLabels[1].reinsert();
        layoutSprites();
    }

    static final void layoutSprites() {
        Sprite[] cursorSpriteArray = GameCanvas.characterSprites;
        // Left-hand widgets sit 92 px left of tableX, and right-hand widgets sit to the right of
        // it.
        cursorSpriteArray[playerCharacters[0]].setPosition(tableX + 8 - 92, 238);
        cursorSpriteArray[playerCharacters[1]].setPosition(tableX + 231, 238);
        
        cursorSpriteArray[playerCharacters[0]].setMirror(false, (byte) 1);
        cursorSpriteArray[playerCharacters[1]].setMirror(true, (byte) 1);
        
        GameCanvas.iconWidgets[0].setPosition(76, 42);
        GameCanvas.iconWidgets[1].setPosition(155, 41);
        
        GameCanvas.groupIcons[0].setPosition(tableX - 92 + 10, 258);
        GameCanvas.groupIcons[1].setPosition(tableX + 230 - 20, 257);
        
        GameCanvas.nameLabels[0].setPosition(tableX + 10 - 92, 244);
        GameCanvas.nameLabels[1].setPosition(tableX + 173, 244);
        
        GameCanvas.cueStick.updateSprite();
    }

    // Moves the cue ball with the direction keys; placed in baulk under UK rules it is kept
    // within a radius of 294912 around the centre, elsewhere it is clamped to a box.
    static final boolean handleMovement() {
        boolean moved = false;
        Actor cursor = cueBall;
        // Directions are tested in a fixed order (right, left, down, up), so at most one axis
        // moves per call.
        if (isKeyPressed(keyCodes[11])) {
            moved = true;
            cursor.translate(moveSpeed, 0);
            if (placeInBaulk && gameMode == 1) {
                int[] vec = {
                    cursor.posX - 1228800,
                    cursor.posY + 3063808
                };
                int len = lenVec(vec);
                if (len > 294912) {
                    // 79164837199872 equals 294912 << 28, so scale is (294912 << 14) / len, the
                    // ratio radius/len with 14 fraction bits. For example, len 589824 gives scale
                    // 8192, half of 16384. This is applied to the offset from the centre (1228800,
                    // -3063808).
                    long div = 79164837199872L / len;
                    int scale = (int)(div >> 14);
                    mulVec(vec, scale);
                    cursor.posX = vec[0] + 1228800;
                    cursor.posY = vec[1] - 3063808;
                }
            } else if (cursor.posX > 2043904) {
                cursor.posX = 2043904;
            }
        } else if (isKeyPressed(keyCodes[10])) {
            moved = true;
            cursor.translate(-moveSpeed, 0);
            if (placeInBaulk && gameMode == 1) {
                int[] vec = {
                    cursor.posX - 1228800,
                    cursor.posY + 3063808
                };
                int len = lenVec(vec);
                if (len > 294912) {
                    long div = 79164837199872L / len;
                    int scale = (int)(div >> 14);
                    mulVec(vec, scale);
                    cursor.posX = vec[0] + 1228800;
                    cursor.posY = vec[1] - 3063808;
                }
            } else if (cursor.posX < 364544) {
                cursor.posX = 364544;
            }
        } else if (isKeyPressed(keyCodes[8])) {
            moved = true;
            cursor.translate(0, moveSpeed);
            // In baulk, moving down only caps Y at -3080192; no radius check is made.
            if (placeInBaulk) {
                if (cursor.posY > -3080192) {
                    cursor.posY = -3080192;
                }
            } else if (cursor.posY > -331776) {
                cursor.posY = -331776;
            }
        } else if (isKeyPressed(keyCodes[9])) {
            moved = true;
            cursor.translate(0, -moveSpeed);
            if (placeInBaulk && gameMode == 1) {
                if (gameMode == 1) {
                    int[] vec = {
                        cursor.posX - 1228800,
                        cursor.posY + 3063808
                    };
                    int len = lenVec(vec);
                    if (len > 294912) {
                        long div = 79164837199872L / len;
                        int scale = (int)(div >> 14);
                        mulVec(vec, scale);
                        cursor.posX = vec[0] + 1228800;
                        cursor.posY = vec[1] - 3063808;
                    }
                }
            } else if (cursor.posY < -3895296) {
                cursor.posY = -3895296;
            }
        }
        return moved;
    }

    static final boolean isSceneLoaded(int row) {
        boolean[] tiles = sceneLoaded;
        if (tiles != null) {
            // Returns false only when the table exists, row is in range and that row is not yet
            // loaded. A null table or an index past the end counts as loaded. row must not be
            // negative.
            if (row < tiles.length && !tiles[row]) {
                return false;
            }
            return true;
        }
        return true;
    }

    static final boolean hasSceneEntry(int layer, int row, int col) {
        int[][][] layers = layerData;
        // Only upper bounds are checked, so callers must not pass negative indices.
        if (layers != null && layer < layers.length) {
            if (layers[layer] != null && row < layers[layer].length) {
                if (layers[layer][row] != null && col < layers[layer][row].length) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    final void closeMusicBanner() {
        // Calling this again on a closed banner has no effect.
        if (bannerState == 0) {
            return;
        }
        bannerState = 0;
        bannerTexts[0].removeFromLayer();
        bannerTexts[1].removeFromLayer();
        menuPanel.removeFromLayer();
        releaseSprite(bannerTexts[0]);
        releaseSprite(bannerTexts[1]);
        clearTimer();
    }

    final void openMusicBanner() {
        // The banner opens only with music on, no banner showing and a nonzero current sound.
        if (soundChoice && bannerState == 0 && getCurrentSound() != 0) {
            menuPanel.setStateFull(-99, 0, 320, 119, 26, -99, -99, -99, false);
            menuPanel.reinsert();
            bannerTexts[0] = allocSprite(getString(131078));
            bannerTexts[0].setStateFull(39, menuPanel.posX + 3, menuPanel.posY + 3, 0, -99, 0, 8, 2, false);
            bannerTexts[0].reinsert();
            bannerTexts[1] = allocSprite(getString(131079));
            bannerTexts[1].setStateFull(39, menuPanel.posX + 3, menuPanel.posY + 14, 0, -99, 0, 8, 2, false);
            bannerTexts[1].reinsert();
            bannerState = 1;
        }
    }

    final void updateMusicBanner() {
        if (!soundChoice) {
            return;
        }
        switch (bannerState) {
            case 1:
                // State 1 slides the banner up 2 px per frame. Once the panel reaches y 294, the
                // banner is held for 4000 ms.
                bannerTexts[0].posY = bannerTexts[0].posY - 2;
                bannerTexts[1].posY = bannerTexts[1].posY - 2;
                menuPanel.posY = menuPanel.posY - 2;
                if (menuPanel.posY <= 294) {
                    setTimer(4000L);
                    bannerState = 2;
                }
                break;
            case 2:
                // keysDown & ~keysPrev keeps only keys newly pressed this frame, so a key held
                // since before the banner appeared does not close it.
                if (timeExpired() || (keysDown & (~keysPrev)) != 0) {
                    bannerTexts[0].posY++;
                    bannerTexts[0].posY++;
                    bannerTexts[1].posY++;
                    bannerTexts[1].posY++;
                    menuPanel.posY++;
                    menuPanel.posY++;
                    closeMusicBanner();
                }
                break;
            case 3:
                // State 3 slides the banner down 2 px per frame and closes it once the panel is
                // below y 320.
                bannerTexts[0].posY++;
                bannerTexts[0].posY++;
                bannerTexts[1].posY++;
                bannerTexts[1].posY++;
                menuPanel.posY++;
                menuPanel.posY++;
                if (menuPanel.posY > 320) {
                    closeMusicBanner();
                }

        }
    }

    // Builds the entry lists of one scene layer from an index resource and a table resource
    // (9-byte records, with ids at bytes 4 and 0).
    static final byte[] loadSceneObjectLayer(int layer, int tableId, int indexId, boolean release) {
        requestResource(tableId);
        requestResource(indexId);
        loadResources(-1);
        byte[] tableData = getBytes(tableId);
        byte[] indexData = getBytes(indexId);
        // The layer is built only once; later calls just update sceneCount and the release step.
        if (layerData[layer] == null && layerData[layer] == null) {
            // The first pass only counts ids so that each row array can be sized exactly. Rows
            // with no ids stay null.
            layerData[layer] = new int[countRecords(indexData)][];
            int countRow = 0;
            while (countRow < layerData[layer].length) {
                int col = 0;
                int len = recordLength(indexData, countRow);
                int start;
                int cur = start = blockOffset(indexData, countRow);
                while (cur < len * 4 + start) {
                    // Each index entry is scaled by 9, and two ids are read at that offset plus 4
                    // and plus 0. A -1 in either place means that id is absent.
                    int off = readIntBE(indexData, cur) * 9;
                    int firstId = readIntBE(tableData, off + 4);
                    int secondId = readIntBE(tableData, off + 0);
                    if (firstId != -1) {
                        col++;
                    }
                    if (secondId != -1) {
                        col++;
                    }
                    cur += 4;
                }
                if (layerData[layer][countRow] == null && col > 0) {
                    layerData[layer][countRow] = new int[col];
                }
                countRow++;
            }
            int fillRow = 0;
            // The second pass fills the rows in the same order the first pass counted: the +4 id
            // first, then the +0 id.
            while (fillRow < layerData[layer].length) {
                int col = 0;
                int len = recordLength(indexData, fillRow);
                int start;
                int cur = start = blockOffset(indexData, fillRow);
                while (cur < len * 4 + start) {
                    int off = readIntBE(indexData, cur) * 9;
                    int firstId = readIntBE(tableData, off + 4);
                    int secondId = readIntBE(tableData, off + 0);
                    if (firstId != -1) {
                        layerData[layer][fillRow][col++] = firstId;
                    }
                    if (secondId != -1) {
                        layerData[layer][fillRow][col++] = secondId;
                    }
                    cur += 4;
                }
                fillRow++;
            }
        }
        if (sceneCount < layerData[layer].length) {
            sceneCount = layerData[layer].length;
        }
        // When release is set, the table resource is released and null is returned instead of its
        // bytes.
        if (release) {
            releaseResource(tableId);
            loadResources(-1);
            tableData = null;
        }
        return tableData;
    }

    static final byte[] loadSceneLayer(int layer, int resourceId, boolean release) {
        requestResource(resourceId);
        loadResources(-1);
        byte[] data = getBytes(resourceId);
        if (layerData[layer] == null) {
            if (layerData[layer] == null) {
                // Rows are sized from their record lengths. An empty record leaves its row null,
                // and the fill loop below never writes into it.
                layerData[layer] = new int[countRecords(data)][];
                int idx = 0;
                int len = layerData[layer].length;
                while (idx < len) {
                    int recLen = recordLength(data, idx);
                    if (recLen != 0) {
                        layerData[layer][idx] = new int[recordLength(data, idx)];
                    }
                    idx++;
                }
            }
            int row = 0;
            int col = 0;
            int offset = 0;
            while (offset < data.length - 1) {
                int value = readIntBE(data, offset);
                // A -1 marker ends a row, and the following values go into the next row, starting
                // at column 0.
                if (value == -1) {
                    row++;
                    col = 0;
                } else {
                    layerData[layer][row][col++] = readIntBE(data, offset);
                }
                offset += 4;
            }
            if (sceneCount < layerData[layer].length) {
                sceneCount = layerData[layer].length;
            }
        }
        // With release set, the resource is freed and null is returned.
        if (release) {
            releaseResource(resourceId);
            loadResources(-1);
            data = null;
        }
        return data;
    }

    static final void initSceneTables() {
        if (layerData == null) {
            // Five layers are built once. Layer 1 comes from a table and index pair and keeps its
            // table bytes in objectRecords; layers 0, 2, 3 and 4 each come from one resource.
            layerData = new int[5][][];
            objectRecords = loadSceneObjectLayer(1, 136, 18, false);
            loadSceneLayer(0, 20, true);
            loadSceneLayer(2, 23, true);
            loadSceneLayer(3, 25, true);
            loadSceneLayer(4, 18, true);
            // Sized to the largest row count of any layer, so every row index valid in a layer has
            // a flag.
            sceneLoaded = new boolean[sceneCount];
        }
    }

    final void requestSceneEntry(int layer, int row, int col) {
        if (!hasSceneEntry(layer, row, col)) {
            return;
        }
        int ref = layerData[layer][row][col];
        requestResource(ref);
        // Every (loadTotal / 4)-th column flushes the load queue. loadTotal must be at least 4,
        // or this divides by zero for any column past 0.
        if (col != 0 && col % (loadTotal / 4) == 0) {
            loadResources(-1);
        }
    }

    static final void loadSceneLevelEntry(int layer, int row, int col) {
        if (!hasSceneEntry(layer, row, col)) {
            return;
        }
        // One layout's entries are spread over several calls. levelEntryIndex 0 starts a new one and
        // reads its entry count into levelEntryCount.
        if (levelEntryIndex == 0) {
            levelLayoutId = layerData[layer][row][col];
            levelEntryCount = readFirstByte(levelLayoutId);
        }
        loadLevelEntry(levelLayoutId, levelEntryIndex);
        levelEntryIndex++;
        if (levelEntryIndex >= levelEntryCount) {
            loadedCount += levelEntryIndex;
            levelEntryIndex = 0;
        } else {
            // Undoes the caller's loadIndex++ so that the same column is revisited until all
            // levelEntryCount entries are loaded.
            loadIndex--;
        }
    }

    final void updateLoading() {
        switch (loadStep) {
            case 0:
                loadProgress += loadResources(-1);
                if (loadProgress == -1) {
                    loadStep++;
                }
                break;
            case 1:
                initSceneTables();
                loadStep++;
                break;
            case 2:
                computeLevelStats(sceneIndex);
                loadStep++;
                break;
            case 3:
                // Waits for the resource queue to drain (-1), then starts phase 4 at layer 3,
                // column 0.
                int loaded = loadResources(-1);
                if (loaded == -1) {
                    loadProgress += getRequestedCount();
                    loadLayer = 3;
                    loadIndex = 0;
                    loadStep++;
                } else {
                    loadProgress += loaded;
                    break;
                }
                break;
            case 4:
                // Phase 4 walks row sceneIndex through layers 3 and 4, one column per frame. Layer 3
                // uses loadSceneLevelEntry and layer 4 uses initObject.
                if (!isSceneLoaded(sceneIndex)) {
                    switch (loadLayer) {
                        case 3:
                            loadSceneLevelEntry(loadLayer, sceneIndex, loadIndex);
                            break;
                        case 4:
                            if (hasSceneEntry(loadLayer, sceneIndex, loadIndex)) {
                                initObject(layerData[loadLayer][sceneIndex][loadIndex]);
                            }
                            break;
                        default:
                            requestSceneEntry(loadLayer, sceneIndex, loadIndex);
                            break;
                    }
                    loadIndex++;
                    loadProgress++;
                    // When the current layer has no more columns, the walk moves on to the next
                    // layer.
                    if (!hasSceneEntry(loadLayer, sceneIndex, loadIndex)) {
                        loadLayer++;
                        loadedCount += loadIndex - 1;
                        loadIndex = 0;
                    }
                    if (!isSceneLoaded(sceneIndex)) {
                        // Past layer 4, the row is marked loaded so later loads skip it.
                        if (loadLayer == 5) {
                            loadStep++;
                            sceneLoaded[sceneIndex] = true;
                        }
                    } else {
                        loadStep++;
                    }
                }
        }

        if (loadStep < 3) {
            return;
        }

        // progress bar
        int barWidth = 78 * loadProgress / loadTotal;
        Graphics g = graphics;
        g.setClip(0, 0, 240, 320);

        // A 0xFF3333 outline is drawn, then a white fill inside it.
        g.setColor(16724787);
        g.drawRect(80, 270, 80, 14);

        g.setColor(16777215);
        g.fillRect(81, 271, barWidth, 13);
    }

    static final void shiftListForward(int newText) {
        // Rows shift up by one label, and the new text goes in the last row. Copying in ascending
        // order reads each lower neighbour before it is overwritten.
        for (int i = 0; i < menuChoiceCount - 1; i++) {
            Sprite[] buttons = GameCanvas.menuButtons;
            setSpriteText(buttons[i], spriteTexts[buttons[i + 1].animIndex]);
        }

        Sprite[] buttons = GameCanvas.menuButtons;
        setSpriteText(buttons[menuChoiceCount - 1], getString(newText));
    }

    static final void shiftListBackward(int newText) {
        // Rows shift down by one label, and the new text goes in row 0. Copying in descending
        // order reads each upper neighbour before it is overwritten.
        for (int i = menuChoiceCount - 1; i > 0; i--) {
            Sprite[] buttons = GameCanvas.menuButtons;
            setSpriteText(buttons[i], spriteTexts[buttons[i - 1].animIndex]);
        }

        Sprite[] buttons = GameCanvas.menuButtons;
        setSpriteText(buttons[0], getString(newText));
    }

    final int keyStep(int negativeKey, int positiveKey) {
        // If both keys are held, negativeKey wins and gives -1.
        if (isKeyPressed(negativeKey)) {
            return -1;
        }
        if (isKeyPressed(positiveKey)) {
            return 1;
        }
        return 0;
    }

    final int moveSelection(boolean carousel, boolean verticalOnly) {
        // The result is a step in -2..2. Adding menuChoiceCount before the modulo keeps the index
        // non-negative; for example, menuSelection 0 with step -1 and menuChoiceCount 6 gives 5.
        int step = keyStep(keyCodes[2], keyCodes[3]);
        if (!verticalOnly) {
            step += keyStep(keyCodes[4], keyCodes[5]);
        }
        if (step != 0) {
            if (panelShown) {
                menuCursor.drawBar(graphics, 0, 0);
                menuButtons[menuSelection].redraw = true;
                menuSelection = (menuSelection + step + menuChoiceCount) % menuChoiceCount;
                menuCursor.posX = menuButtons[menuSelection].posX - 8 - 2;
                menuCursor.posY = menuButtons[menuSelection].posY + 1;
                menuCursor.redraw = true;
                menuButtons[menuSelection].redraw = true;
            } else if (!carousel) {
                menuButtons[menuSelection].removeFromLayer();
                menuSelection = (menuSelection + step + menuChoiceCount) % menuChoiceCount;
                menuButtons[menuSelection].reinsert();
            } else if (step < 0) {
                carouselVelocity = -12;
                menuButtons[(menuSelection - 2 + menuChoiceCount) % menuChoiceCount].reinsert();
                menuSelection = (menuSelection - 1 + menuChoiceCount) % menuChoiceCount;
            } else {
                carouselVelocity = 12;
                menuButtons[(menuSelection + 2 + menuChoiceCount) % menuChoiceCount].reinsert();
                menuSelection = (menuSelection + 1 + menuChoiceCount) % menuChoiceCount;
            }
        }
        return step;
    }

    final void updateCursor() {
        prevListOffset = roundCursor;
        int downBits = keyCodes[3] | keyCodes[5];
        int upBits = keyCodes[2] | keyCodes[4];
        // Down is tested first. menuSelection is the row in a 6-row window, while roundCursor is the
        // absolute item index in 0..roundCount-1.
        if (isKeyPressed(downBits)) {
            menuSelection++;
            roundCursor++;
            // Past the last visible row, with items still left, labels scroll up and the cursor is
            // pulled back to row 5. Label text ids are 71 plus the round in unlockedRounds.
            if (roundCursor != prevListOffset && menuSelection > 5 && roundCursor >= 6 && roundCursor < roundCount) {
                shiftListForward(71 + unlockedRounds[roundCursor]);
                requestRedraw(true);
            }
            if (menuSelection >= 6) {
                menuSelection--;
            }
            if (roundCursor >= roundCount) {
                roundCursor--;
            }
            // The up indicator shows once the window has scrolled, and the down indicator hides at
            // the last item.
            if (roundCursor >= 6) {
                if (!arrowUp.isInLayer()) {
                    arrowUp.reinsert();
                }
            }
            if (roundCursor >= roundCount - 1 && arrowDown.isInLayer()) {
                arrowDown.removeFromLayer();
            }
            // The pointer sits 10 px left of the selected button and 1 px lower.
            menuCursor.posX = menuButtons[menuSelection].posX - 8 - 2;
            menuCursor.posY = menuButtons[menuSelection].posY + 1;
            sceneDirty = true;
            return;
        }
        if (isKeyPressed(upBits)) {
            menuSelection--;
            roundCursor--;
            if (roundCursor != prevListOffset && menuSelection < 0 && roundCursor >= 0) {
                shiftListBackward(71 + unlockedRounds[roundCursor]);
                requestRedraw(true);
            }
            if (menuSelection < 0) {
                menuSelection++;
            }
            if (roundCursor < 0) {
                roundCursor++;
            }
            if (roundCursor <= 0 && arrowUp.isInLayer()) {
                arrowUp.removeFromLayer();
            }
            if (roundCursor < roundCount - 6 && !arrowDown.isInLayer()) {
                arrowDown.reinsert();
            }
            menuCursor.posX = menuButtons[menuSelection].posX - 8 - 2;
            menuCursor.posY = menuButtons[menuSelection].posY + 1;
            sceneDirty = true;
        }
    }

    final void updateCarousel() {
        if (menuRebuild || freeMoveResume) {
            openMenu(6);
            menuSelection = menuGameMode;
            menuButtons[0].removeFromLayer();
            // Centres a label of frame height h in a 39 px slot; for example, h 11 gives 230 + 14
            // = 244.
            carouselBase = 230 + (39 - (SpriteData.cache[35].frameInfo[2] & 0xff) >> 1);
            int rowY = carouselBase;
            int maxWidth = 0;
            int row = 0;
            int index = menuSelection;
            while (row < listLength) {
                if (index >= listLength) {
                    index = 0;
                }
                // Items from the selection onward go below carouselBase at 12 px spacing. With
                // listLength 6, rows 0..2 sit at base, +12 and +24, and rows 3..5 at base-36, -24
                // and -12, so earlier items sit above.
                menuButtons[index].posY = rowY;
                menuButtons[index].active = true;
                // after the middle row, wrap around to the top of the wheel
                if (row == (listLength >> 1) - 1) {
                    rowY = carouselBase - (listLength >> 1) * 12;
                } else {
                    rowY += 12;
                }
                int width;
                if ((width = maxWidth(spriteTexts[menuButtons[row].animIndex])) > maxWidth) {
                    maxWidth = width;
                }
                row++;
                index++;
            }
            // The menu cue is centred on the 240 px width, offset 15 px left of the widest label.
            menuCue.posX = 120 - (maxWidth >> 1) - 15;
            menuCue.posY = 249;
            carouselLeft = menuCue.posX;
            if (menuRebuild) {
                if (musicPending) {
                    startMenuMusic(0);
                }
                musicPending = false;
            }
        }
        // Only the selected button and its two neighbours are kept in the layer.
        menuButtons[(menuSelection + 1 + menuChoiceCount) % menuChoiceCount].reinsert();
        menuButtons[menuSelection].reinsert();
        menuButtons[(menuSelection - 1 + menuChoiceCount) % menuChoiceCount].reinsert();
        if (menuRebuild) {
            menuPhase = 0;
            Sprite.loadFrameTables(0);
            viewRect[0] = 30;
            viewRect[1] = 230;
            viewRect[2] = 210;
            viewRect[3] = 39;
            menuRebuild = false;
            carouselOffset = 0;
            menuCue.reinsert();
            arrowUp.setPosition(120, viewRect[1] - 4);
            arrowUp.reinsert();
            arrowDown.setPosition(120, viewRect[1] + viewRect[3] + 2);
            arrowDown.reinsert();
            showSoftkeys(-1, 131090);
        } else {
            mainMenuActive = true;
        }
        int step = 0;
        int confirm = 0;
        if ((keysDown & ~keysPrev & keyCodes[6]) != 0) {
            confirm = 1;
        }
        // A new move is accepted only when the wheel is still and nothing is confirmed. The
        // buttons two rows away leave the layer first.
        if (carouselVelocity == 0 && menuPhase < 2 && confirm == 0) {
            panelSprite.redraw = true;
            menuButtons[(menuSelection + 2 + menuChoiceCount) % menuChoiceCount].removeFromLayer();
            menuButtons[(menuSelection - 2 + menuChoiceCount) % menuChoiceCount].removeFromLayer();
            moveSelection(true, false);
        } else if (carouselVelocity < 0 && menuPhase < 2) {
            // Velocity ±12 is consumed at 6 px per frame, so one move scrolls exactly one 12 px
            // row in two frames.
            step = 6;
        } else if (carouselVelocity > 0 && menuPhase < 2) {
            step = -6;
        }
        carouselVelocity += step;
        if (step != 0) {
            menuPhase = 1;
            panelSprite.redraw = true;
            int top = carouselBase - (listLength >> 1) * 12;
            int bottom = carouselBase + (listLength >> 1) * 12;
            for (int k = 0; k < listLength; k++) {
                menuButtons[k].posY += step;
                // Buttons leaving either end of the wheel wrap by its full height, (listLength >>
                // 1) * 24.
                if (menuButtons[k].posY >= bottom) {
                    menuButtons[k].posY -= bottom - top;
                } else if (menuButtons[k].posY < top) {
                    menuButtons[k].posY += bottom - top;
                }
                menuButtons[k].redraw = true;
            }
            requestRedraw(true);
        }
        if (carouselVelocity == 0 && menuPhase == 1) {
            menuPhase = 0;
        }
        if (carouselVelocity == 0 && menuPhase == 0 && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
            // Confirming item 0 blocks the thread for about 300 ms around queueing sound 5.
            if (menuSelection == 0) {
                stopAllSounds();
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {}
                queueSound(5);
                try {
                    Thread.sleep(250L);
                } catch (Exception ignored) {}
            }
            menuPhase = 3;
        }
        // States: 0 idle, 1 scrolling. In state 2 the offset advances 24 per step and jumps to
        // state 3 in the 184..200 window. In state 3 the menu cue slides right 24 px until it reaches
        // the selected label's left edge. In state 4 the selection and pointer slide right 40 px
        // until off screen, ending in state 5.
        if (menuPhase != 0 && menuPhase != 1) {
            if (menuPhase == 2) {
                carouselOffset += 24;
                if (carouselOffset >= 184 && carouselOffset <= 200) {
                    menuPhase = 3;
                    carouselOffset = menuCue.posX;
                }
                menuCue.redraw = true;
            } else if (menuPhase == 3) {
                menuCue.posX += 24;
                if (menuCue.posX >= menuButtons[menuSelection].posX - (maxWidth(spriteTexts[menuButtons[menuSelection].animIndex]) >> 1)) {
                    menuCue.posX = menuButtons[menuSelection].posX - (maxWidth(spriteTexts[menuButtons[menuSelection].animIndex]) >> 1);
                    menuPhase = 4;
                }
                menuButtons[(menuSelection + 1 + menuChoiceCount) % menuChoiceCount].redraw = true;
                menuButtons[menuSelection].redraw = true;
                menuButtons[(menuSelection - 1 + menuChoiceCount) % menuChoiceCount].redraw = true;
                requestRedraw(true);
            } else if (menuPhase == 4) {
                menuButtons[menuSelection].posX += 40;
                if (menuButtons[menuSelection].posX - 120 > 240) {
                    menuPhase = 5;
                }
                menuButtons[(menuSelection + 1 + menuChoiceCount) % menuChoiceCount].redraw = true;
                menuButtons[menuSelection].redraw = true;
                menuButtons[(menuSelection - 1 + menuChoiceCount) % menuChoiceCount].redraw = true;
                menuCursor.posX += 40;
                requestRedraw(true);
            }
        } else {
            carouselOffset += 6;
        }
        if (menuPhase <= 2) {
            // Keeps the phase in 1..256.
            if (carouselOffset > 256) {
                carouselOffset -= 256;
            }
            int sin = lookupSin(carouselOffset);
            // A sine value of 16384 maps to 10 px of horizontal bob.
            int wave = sin * 10 >> 14;
            menuCue.posX = carouselLeft + wave;
        }
    }

    // Number of records in the data, each record ending with a -1 marker.
    static final int countRecords(byte[] data) {
        int count = 0;
        // Example: ints 5, 7, -1, 9, -1 give 2. Trailing values with no final marker are not
        // counted.
        for (int pos = 0; pos < data.length - 1; pos += 4) {
            if (readIntBE(data, pos) == -1) {
                count++;
            }
        }
        return count;
    }

    static final int recordLength(byte[] data, int recordIdx) {
        int record = 0;
        int length = 0;
        // For 5, 7, -1, 9, -1, record 0 has length 2 and record 1 has length 1. An index past the
        // last record returns the count of trailing unterminated values, which is 0 here.
        for (int pos = 0; pos < data.length - 1 && record <= recordIdx; pos += 4) {
            if (readIntBE(data, pos) == -1) {
                if (++record <= recordIdx) {
                    length = 0;
                }
            } else {
                length++;
            }
        }
        return length;
    }

    static final void switchPlayer() {
        lastPlayer = currentPlayer;
        // Alternates between 0 and 1, and lastPlayer keeps the previous value.
        if (++currentPlayer > 1) {
            currentPlayer = 0;
        }
    }

  static final int countSceneEntries(int row) {
    if (layerData == null) {
      return 0;
    }
    int count = 0;
    // Counts from layer 3 onward, matching the layers walked in loading phase 4. Each row
    // contributes its length minus one.
    int layer = 3;
    while (layer < layerData.length) {
      if (layerData[layer] != null && row < layerData[layer].length && layerData[layer][row] != null) {
        count += layerData[layer][row].length - 1;
        if (layer == 3) {
          int idx = 0;
          while (idx < layerData[layer][row].length) {
            requestResource(layerData[layer][row][idx]);
            // Layer 3 entries are queued and the queue drained one by one before their first byte is
            // read, so this call blocks on loading.
            loadResources(-1);
            count += readFirstByte(layerData[layer][row][idx] );
            idx++;
          }
        }
      }
      layer++;
    }
    return count;
  }


	/**
	 * Shared game state. Each careerRecords row holds: [0] the card kind (0..4), [1] the character, [2]
	 * the rule set, [3] the score, [4] a flag in bit 0 with a level above it, [5], and [6] a bit
	 * set.
	 */
    private final void loadSettings() {
        if (!hasSave(6)) {
            musicOn = true;
            trainingMode = true;
            return;
        }
        overlayHidden = false;
        byte[] record = loadRecord(6);
        // record 6: a flag byte followed by little-endian ints; bytes 5..8 are skipped
        byte flags = record[0];
        musicOn = (flags & 1) != 0;
        trainingMode = (flags & 2) != 0;
        // Bytes 1..4 are little-endian, so the bytes 01 02 00 00 give 0x0201 = 513.
        skinUnlockMask = (record[1] & 255) + ((record[2] & 255) << 8) + ((record[3] & 255) << 16) + ((record[4] & 255) << 24);
        roundUnlockMask = (record[9] & 255) + ((record[10] & 255) << 8) + ((record[11] & 255) << 16) + ((record[12] & 255) << 24);
        characterUnlockMask = (record[13] & 255) + ((record[14] & 255) << 8) + ((record[15] & 255) << 16) + ((record[16] & 255) << 24);
        skins[0] = (record[17] & 255) + ((record[18] & 255) << 8) + ((record[19] & 255) << 16) + ((record[20] & 255) << 24);
    }

    /**
     * The write order must match the offsets read by loadSettings: flag byte 0, skinUnlockMask at 1..4,
     * zero at 5..8, roundUnlockMask at 9..12, characterUnlockMask at 13..16, skins[0] at 17..20, and a
     * trailing zero at 21..24 that is never read. That is 25 bytes in all.
     */
    final void saveSettings() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write((musicOn ? 1 : 0) | (trainingMode ? 2 : 0));
        writeInt(byteArrayOutputStream, skinUnlockMask);
        writeInt(byteArrayOutputStream, 0);
        writeInt(byteArrayOutputStream, roundUnlockMask);
        writeInt(byteArrayOutputStream, characterUnlockMask);
        writeInt(byteArrayOutputStream, skins[0]);
        writeInt(byteArrayOutputStream, 0);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        saveRecord(6, byteArray, byteArray.length);
    }

    /**
     * With currentPlayer in 0..1 this toggles 1 -> 0 -> 1. lastPlayer keeps the side that just ended.
     */
    static final void cycleTurn() {
        lastPlayer = currentPlayer;
        currentPlayer--;
        if (currentPlayer < 0) {
            currentPlayer = 1;
        }
    }

    /**
     * Only matchKind == 1 and matchKind == 4 (the latter with menuGameMode 1) change the score.
     * paintSummary shows the same bonus per matchKind, so the two must stay in step.
     */
    static final void addEarnings(int slot, int matchKind) {
        if (matchKind != 1) {
            if (matchKind == 4 && menuGameMode == 1) {
                int level = careerRecords[slot][4] >> 1;
                int[] row = careerRecords[slot];
                row[3] = row[3] + getChallengePrize(prizeMode);
                int[] sameRow = careerRecords[slot];
                // Bit (level) of row[6] is set, and it counts toward the completion percentage.
                sameRow[6] = (1 << level) | sameRow[6];
                return;
            }
            return;
        }
        // matchKind == 1 adds the bet, the level's slot bonus, and all four counters[1] totals to
        // the score.
        int level = careerRecords[slot][4] >> 1;
        careerRecords[slot][3] = careerRecords[slot][3] + bet;
        careerRecords[slot][3] = careerRecords[slot][3] + betLimits[level][2];
        for (int i = 0; i < 4; i++) {
            int[] row = careerRecords[slot];
            row[3] = row[3] + counters[1][i];
        }
    }

    static final void selectCareer(int slot) {
        saveSlot = slot;
        selectCharacter(careerRecords[saveSlot][1]);
        gameMode = careerRecords[saveSlot][2];
        ruleSet = careerRecords[saveSlot][2];
        setSpriteText(nameLabels[currentPlayer], careerNames[saveSlot][0].toString());
    }

    static final void clearName(int slot, int cell) {
        careerNames[slot][cell].delete(0, careerNames[slot][cell].length());
    }

    static final void paintCareerCard(Graphics graphics, int slot) {
        int y = 35 + (slot * 85);
        int x = 10 + (compactLayout ? 6 : 0);
        boolean opponentFirst = (careerRecords[slot][4] & 1) != 0;
        int level = careerRecords[slot][4] >> 1;
        // Completion is (level + set bits of row[6]) * 100 / 16. For example, level 3 with 5 bits
        // gives 800 / 16 = 50.
        int percent = ((level + countBits(careerRecords[slot][6])) * 100) / 16;
        int character = level;
        // Indexes skip the career's own character. With character 2, level 2 becomes 3, so string
        // 131129 is used.
        if (level >= careerRecords[slot][1]) {
            character++;
        }
        // Kinds 0 and 1 return early with only the box. Kinds 2..4 go on to the shared portrait,
        // name and score drawing below.
        switch (careerRecords[slot][0]) {
            case 0:
                drawRoundBox(graphics, x, y, 199, 77, 0, 16777215);
                drawCentered(graphics, formatInt(getString(59), slot + 1), x + ((199 - 1) / 2), y + 33, 0);
                return;
            case 1:
                drawRoundBox(graphics, x, y, 199, 77, 0, 16777215);
                graphics.setColor(3355545);
                // The clip is left set to the portrait box. Later painters must reset it
                // themselves, as paintNameCursor does.
                graphics.setClip(x + 10, y + 2, 50, 72);
                graphics.drawRect(x + 10, y + 2, 50 - 1, 72 - 1);
                return;
            case 2:
                int nameId = 131126 + character;
                drawRoundBox(graphics, x, y, 199, 77, 0, 16777215);
                if (opponentFirst) {
                    drawText(graphics, new StringBuffer().append(getString(nameId)).append(getString(57)).toString(), x + 70, y + 31, 0);
                } else {
                    drawText(graphics, new StringBuffer().append(getString(56)).append(level + 1).append(": ").append(getString(nameId)).toString(), x + 70, y + 31, 0);
                }
                break;
            case 3:
                drawRoundBox(graphics, x, y, 199, 77, 0, 8355711);
                drawText(graphics, getString(60), x + 70, y + 31, 0);
                break;
            case 4:
                drawRoundBox(graphics, x, y, 199, 77, 0, 8355711);
                drawText(graphics, getString(61), x + 70, y + 31, 0);
                break;
            default:
                break;
        }
        characterSprites[careerRecords[slot][1]].setMirror(false, (byte) 1);
        characterSprites[careerRecords[slot][1]].drawParts(0, x + 10, y + 2 + 72, graphics);
        graphics.setColor(3355545);
        graphics.setClip(x + 10, y + 2, 50, 72);
        graphics.drawRect(x + 10, y + 2, 50 - 1, 72 - 1);
        drawText(graphics, careerNames[slot][0].toString(), x + 70, y + 5, 0);
        drawText(graphics, getString(careerRecords[slot][2] + 15), x + 70, y + 18, 0);
        drawText(graphics, formatInt(getString(131136), careerRecords[slot][3]), x + 70, y + 44, 0);
        drawText(graphics, new StringBuffer().append(percent).append("%").toString(), x + 146, y + 44, 0);
        drawRoundBox(graphics, x + 202, y + 0, 18, 77, 0, 16777215);
        drawTextVertical(graphics, getString(58), x + 206, y + 12, 0);
    }

    /**
     * compactLayout must be set before any card is painted. The card, bar, cursor and frame
     * painters all shift right by 6 only when all three cards are kind 0 or 1.
     */
    static final void paintCareerCards(Graphics graphics) {
        int boxOnlyCount = 0;
        for (int slot = 0; slot < 3; slot++) {
            if (careerRecords[slot][0] == 0 || careerRecords[slot][0] == 1) {
                boxOnlyCount++;
            }
        }
        compactLayout = boxOnlyCount == 3;
        for (int slot = 0; slot < 3; slot++) {
            paintCareerCard(graphics, slot);
        }
    }

    static final void paintNameCursor(Graphics graphics, int slot, int charIndex) {
        // The cursor sits over the centre of a 9 px name slot. paintCareerName puts slot n at x 80 + 10n,
        // so its centre is 84 + 10n, and 6 more in compact layout.
        int baseX = 84 + (10 * charIndex);
        int y = 35 + (slot * 85) + 35 + 2;
        int x = baseX + (compactLayout ? 6 : 0);
        graphics.setClip(0, 0, 240, 320);
        // The cursor shows red whenever tick has bit 0 or bit 2 set.
        graphics.setColor((tick & 5) == 0 ? 3355545 : 16711680);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y, x, y + 1);
        graphics.drawLine(x - 1, y - 14, x + 1, y - 14);
        graphics.drawLine(x, y - 14, x, y - 15);
    }

    static final void paintCareerName(Graphics graphics, int slot) {
        int y = 35 + (slot * 85);
        int x = 10 + (compactLayout ? 6 : 0);
        graphics.setColor(3355545);
        int charX = x + 70;
        // Only five name characters are shown. Empty slots still get their underline.
        for (int charIndex = 0; charIndex < 5; charIndex++) {
            graphics.setClip(charX, y + 35, 9, 1);
            graphics.drawLine(charX, y + 35, (charX + 9) - 1, y + 35);
            // The character under menuSelection is hidden in one phase out of every 8, which makes it
            // blink.
            if (charIndex < careerNames[slot][0].length() && (charIndex != menuSelection || (tick & 7) != 0)) {
                drawCentered(graphics, new StringBuffer().append("").append(careerNames[slot][0].charAt(charIndex)).toString(), charX + 4, y + 25, 0);
            }
            charX += 10;
        }
    }

    static final void paintCardFrame(Graphics graphics, int slot, boolean sideTab, boolean highlight) {
        graphics.setColor(0);
        if (highlight) {
            // The highlight fades from 255 down to 15 in steps of 16 over a 16-phase cycle.
            graphics.setColor(scaleColor(16711680, 255 - ((tick & 15) * 16)));
        }
        int x = 10 + (compactLayout ? 6 : 0);
        graphics.setClip(0, 0, 240, 320);
        // sideTab selects the narrow side tab at +202 instead of the main card.
        if (!sideTab) {
            graphics.drawRoundRect(x, 35 + (slot * 85), 199 - 2, 77 - 2, 17, 17);
            graphics.drawRoundRect(x + 1, 36 + (slot * 85), 199 - 4, 77 - 4, 14, 14);
        } else {
            graphics.drawRoundRect(x + 202, 35 + (slot * 85), 18 - 2, 77 - 2, 17, 17);
            graphics.drawRoundRect(x + 202 + 1, 36 + (slot * 85), 18 - 4, 77 - 4, 14, 14);
        }
    }

    static final boolean isCareerFinished(int slot) {
        return careerRecords[slot][0] == 4;
    }

    static final boolean isSlotEmpty(int slot) {
        return careerRecords[slot][0] == 0;
    }

    static final boolean isCareerLost(int slot) {
        return careerRecords[slot][0] == 3;
    }

    /**
     * The career in a slot uses record slot + 1. The record holds 7 little-endian ints (28 bytes),
     * then a length byte and one byte per name character. A negative length byte gives an empty
     * name.
     */
    final boolean loadCareer(int slot) {
        if (!hasSave(slot + 1)) {
            return false;
        }
        byte[] record = loadRecord(slot + 1);
        int pos = 0;
        for (int i = 0; i < 7; i++) {
            careerRecords[slot][i] = (record[pos] & 255) + ((record[pos + 1] & 255) << 8) + ((record[pos + 2] & 255) << 16) + ((record[pos + 3] & 255) << 24);
            pos += 4;
        }
        for (int cell = 0; cell < 1; cell++) {
            int lengthPos = pos;
            pos++;
            byte length = record[lengthPos];
            clearName(slot, cell);
            for (int j = 0; j < length; j++) {
                careerNames[slot][cell].append((char) record[pos]);
                pos++;
            }
        }
        return true;
    }

    /**
     * Entries [1] and [2] are left unchanged. The score starts at 150.
     */
    final void resetCareer(int slot) {
        careerRecords[slot][0] = 0;
        careerRecords[slot][3] = 150;
        careerRecords[slot][4] = 0;
        careerRecords[slot][5] = 3;
        careerRecords[slot][6] = 0;
        for (int cell = 0; cell < 1; cell++) {
            clearName(slot, cell);
        }
    }

    /**
     * The layout must match loadCareer. write keeps only the low 8 bits of each char, and the length
     * is cast to byte, so only names of up to 127 characters, each with char values up to 255,
     * load back unchanged.
     */
    private final void saveCareer(int slot) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < 7; i++) {
            writeInt(byteArrayOutputStream, careerRecords[slot][i]);
        }
        for (int cell = 0; cell < 1; cell++) {
            byte length = (byte) careerNames[slot][cell].length();
            char[] chars = new char[length];
            careerNames[slot][cell].getChars(0, length, chars, 0);
            byteArrayOutputStream.write(length);
            for (int j = 0; j < length; j++) {
                byteArrayOutputStream.write(chars[j]);
            }
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        saveRecord(1 + slot, byteArray, byteArray.length);
    }

    /**
     * The loop ends only when ruleStack[ruleDepth] holds -1, so updateRules must advance
     * ruleDepth and eventually write that sentinel.
     */
    final void runRules() {
        ruleDepth = 0;
        ruleStack[0] = 0;
        updateRules(0, 0, false);
        while (ruleStack[ruleDepth] != -1) {
            updateRules(ruleStack[ruleDepth], 1, true);
        }
    }

    /**
     * The ranking is loaded once. A non-null rankingValues means the arrays are filled. Each
     * record 4 entry holds the score int, the percentage int, one byte for [0], a name length byte
     * and the name bytes.
     */
    private final void loadRanking() {
        if (rankingValues != null) {
            return;
        }
        rankingNames = new String[5];
        rankingValues = new int[5][3];
        if (!hasSave(4)) {
            resetRanking();
            return;
        }
        int pos = 0;
        byte[] record = loadRecord(4);
        for (int rank = 0; rank < 5; rank++) {
            rankingValues[rank][1] = (record[pos] & 255) + ((record[pos + 1] & 255) << 8) + ((record[pos + 2] & 255) << 16) + ((record[pos + 3] & 255) << 24);
            int percentPos = pos + 4;
            rankingValues[rank][2] = (record[percentPos] & 255) + ((record[percentPos + 1] & 255) << 8) + ((record[percentPos + 2] & 255) << 16) + ((record[percentPos + 3] & 255) << 24);
            pos = percentPos + 4;
            rankingValues[rank][0] = record[pos];
            byte nameLength = record[pos + 1];
            pos += 2;
            rankingNames[rank] = "";
            for (int j = 0; j < nameLength; j++) {
                rankingNames[rank] = new StringBuffer().append(rankingNames[rank]).append((char) record[pos]).toString();
                pos++;
            }
        }
    }

    /**
     * The arrays must already exist, which loadRanking ensures before calling this. Resource 30
     * uses its own layout: a text id int, a score int, then one byte each for [0] and [2].
     */
    final void resetRanking() {
        requestResource(30);
        loadResources(-1);
        byte[] data = getBytes(30);
        int pos = 0;
        for (int rank = 0; rank < 5; rank++) {
            int textId = readIntBE(data, pos);
            pos += 4;
            rankingNames[rank] = getString(textId);
            rankingValues[rank][1] = readIntBE(data, pos);
            pos += 4;
            rankingValues[rank][0] = data[pos++];
            rankingValues[rank][2] = data[pos++];
        }
    }

    /**
     * The order must match loadRanking, which reads each name byte back as one char.
     */
    private final void saveRanking() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            writeInt(byteArrayOutputStream, rankingValues[i][1]);
            writeInt(byteArrayOutputStream, rankingValues[i][2]);
            byteArrayOutputStream.write(rankingValues[i][0]);
            byte[] bytes = rankingNames[i].getBytes();
            byteArrayOutputStream.write((byte) bytes.length);
            for (int j = 0; j < bytes.length; j++) {
                byteArrayOutputStream.write(bytes[j]);
            }
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        saveRecord(4, byteArray, byteArray.length);
    }

    final boolean insertRanking() {
        loadRanking();
        int rank = 0;
        // The table is kept sorted high to low. A new score equal to an existing one goes above
        // it.
        while (rank < 5 && careerRecords[saveSlot][3] < rankingValues[rank][1]) {
            rank++;
        }
        // A score below all five entries is not stored, and highlightIndex becomes -1.
        if (rank >= 5) {
            highlightIndex = -1;
            return false;
        }
        // Rows are shifted from the bottom up, so the fifth entry is dropped and no row is
        // overwritten before it is copied.
        for (int j = 4; j > rank; j--) {
            rankingNames[j] = rankingNames[j - 1];
            rankingValues[j][1] = rankingValues[j - 1][1];
            rankingValues[j][0] = rankingValues[j - 1][0];
            rankingValues[j][2] = rankingValues[j - 1][2];
        }
        int level = careerRecords[saveSlot][4] >> 1;
        int percent = ((level + countBits(careerRecords[saveSlot][6])) * 100) / 16;
        rankingNames[rank] = careerNames[saveSlot][0].toString();
        rankingValues[rank][1] = careerRecords[saveSlot][3];
        rankingValues[rank][0] = playerCharacters[0];
        rankingValues[rank][2] = percent;
        saveRanking();
        highlightIndex = rank;
        return true;
    }

    static final void setBallSprites(boolean active, boolean includeFirst, boolean redraw, boolean remove) {
        // Ball 0 is included only when includeFirst is true. Otherwise balls 1..15 are set.
        for (int i = includeFirst ? 0 : 1; i < 16; i++) {
            balls[i].controller.active = active;
            balls[i].controller.redraw = redraw;
            if (remove) {
                balls[i].controller.removeFromLayer();
            }
        }
    }

    static final void showActors() {
        for (Actor actor = actorListHead; actor != null; actor = actor.nextLoaded) {
            if (!actor.finished) {
                // Type 0 sprites are given priority 1 before they are reinserted.
                if (actor.controller.type == 0) {
                    actor.controller.priority = 1;
                }
                actor.controller.reinsert();
            }
        }
    }

    static final void showBallsFrom(Actor first) {
        // The walk stops at the first actor whose slot is above 15, even if later actors have
        // lower slots.
        for (Actor actor = first; actor != null && actor.slotIndex <= 15; actor = actor.nextLoaded) {
            if (!actor.finished) {
                actor.controller.reinsert();
            }
        }
    }

    final void showPlaySprites() {
        showActors();
        paintSprites();
        // With aimResume the hand (guideActor) is shown, and the aim marker and cue leave the
        // layer.
        if (aimResume) {
            guideActor.controller.reinsert();
            aimMarker.removeFromLayer();
            cueStick.controller.removeFromLayer();
            return;
        }
        if (playerTypes[viewSide] == -1) {
            aimMarker.animIndex = 0;
            aimMarker.reinsert();
            aimMarker.active = true;
            cueStick.controller.reinsert();
            cueStick.controller.active = true;
        } else {
            cueStick.controller.reinsert();
            cueStick.controller.active = true;
        }
        // The cue ball sprite's active flag follows aimMarker. In the branch where it is not set,
        // aimMarker keeps its earlier state.
        cueBall.controller.active = aimMarker.active;
    }

    static final void paintSummary(Graphics graphics, int slot, int matchKind) {
        int summaryWidth = summaryWidth();
        // The block is centred on x = 120. For a label width of 80, labelX = 120 - 63 = 57, and the
        // box starts 15 px to the left of that.
        int labelX = 120 - ((summaryWidth + 20 + 26) >> 1);
        int valueX = labelX + summaryWidth + 20;
        int y = 60 + 30;
        graphics.setClip(labelX - 15, 60, 160, 190);
        graphics.setColor(16777215);
        graphics.fillRoundRect(labelX - 15, 60, 159, 189, 12, 12);
        graphics.setColor(0);
        graphics.drawRoundRect(labelX - 15, 60, 159, 189, 12, 12);
        int pointsTotal = 0;
        drawCentered(graphics, getString(47), 120, 70, 0);
        for (int i = 0; i < 4; i++) {
            drawText(graphics, new StringBuffer().append(getString(131103 + i)).append(" x").append(counters[0][i]).toString(), labelX, y, 0);
            drawText(graphics, new StringBuffer().append(": ").append(formatInt(getString(131136), counters[1][i])).toString(), valueX, y, 0);
            pointsTotal += counters[1][i];
            y += 10;
        }
        int scoreWidth = textWidth(formatInt(new StringBuffer().append(": ").append(getString(131136)).toString(), careerRecords[slot][3]));
        // maxLabelWidth covers every label in this lower block, so all value columns line up.
        int blockWidth = maxLabelWidth() + 20 + scoreWidth;
        int lowerLabelX = 120 - (blockWidth >> 1);
        int lowerValueX = (lowerLabelX + blockWidth) - scoreWidth;
        y += 20;
        drawCentered(graphics, getString(131108), 120, y, 0);
        y += 10;
        String stakeText = getString(131109);
        y += 10;
        drawText(graphics, stakeText, lowerLabelX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(formatInt(getString(131136), stake)).toString(), lowerValueX, y, 0);
        String betText = getString(131110);
        y += 10;
        drawText(graphics, betText, lowerLabelX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(formatInt(getString(131136), bet)).toString(), lowerValueX, y, 0);
        String pointsText = getString(131107);
        y += 10;
        drawText(graphics, pointsText, lowerLabelX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(formatInt(getString(131136), pointsTotal)).toString(), lowerValueX, y, 0);
        // This must show the same bonus that addEarnings added for the same matchKind.
        int bonus = matchKind == 4 ? getChallengePrize(prizeMode) : betLimits[careerRecords[slot][4] >> 1][2];
        String bonusText = getString(131111);
        y += 10;
        drawText(graphics, bonusText, lowerLabelX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(formatInt(getString(131136), bonus)).toString(), lowerValueX, y, 0);
        y += 20;
        drawText(graphics, getString(131085), lowerLabelX, y, 0);
        drawText(graphics, new StringBuffer().append(": ").append(formatInt(getString(131136), careerRecords[slot][3])).toString(), lowerValueX, y, 0);
    }

    static final int summaryWidth() {
        int widest = 0;
        for (int i = 0; i < 4; i++) {
            int width = textWidth(new StringBuffer().append(getString(131103 + i)).append(" x").append(counters[0][i]).toString());
            if (width > widest) {
                widest = width;
            }
        }
        return widest;
    }

    static final void stopBalls() {
        if (balls != null) {
            for (int i = 0; i < 16; i++) {
                balls[i].speed = 0;
                setVec(balls[i].velocity, 0, 0);
                setVec(balls[i].force, 0, 0);
                balls[i].airTime = 0;
                balls[i].airPhase = 0;
                balls[i].sideSpin = 0;
            }
        }
    }

    static final int maxLabelWidth() {
        int pointsWidth = textWidth(getString(131107));
        int scoreWidth = textWidth(getString(131085));
        int widest = scoreWidth > pointsWidth ? scoreWidth : pointsWidth;
        for (int i = 0; i < 4; i++) {
            int width = textWidth(getString(131108 + i));
            if (width > widest) {
                widest = width;
            }
        }
        return widest;
    }

    /**
     * The deadline has passed only once frameTime is strictly past it. After clearTimer this is
     * true whenever frameTime is positive.
     */
    static final boolean timeExpired() {
        return timerDeadline < frameTime;
    }

    static final void setTimer(long millis) {
        timerDeadline = frameTime + millis;
    }

    static final void clearTimer() {
        timerDeadline = 0L;
    }

    /**
     * When skipOwn is set, indexes skip the player's own character playerCharacters[0]. With 2, level = 0, 1,
     * 2 map to 0, 1, 3. teamIndex skips one further, so character = 1 gives teamIndex = 2.
     */
    static final boolean grantUnlocks(int level, boolean skipOwn) {
        unlockFlags = 0;
        int character = level < playerCharacters[0] ? level : level + 1;
        if (!skipOwn) {
            character = level;
        }
        int teamIndex = character == playerCharacters[0] - 1 ? character + 1 : character;
        int oldSkinMask = skinUnlockMask;
        skins[0] = character + 1;
        // Each mask change sets its own bit in unlockFlags (1, 8, 4), and drawUnlocks draws only
        // those lines. Frame tables are loaded only for a newly gained bit.
        skinUnlockMask |= 1 << (character + 1);
        if (skinUnlockMask != oldSkinMask) {
            Sprite.loadFrameTables(character + 1);
            unlockFlags |= 1;
        }
        int oldRoundMask = roundUnlockMask;
        // Java masks shift counts to 5 bits, so character of 26 or more wraps to a low bit.
        roundUnlockMask |= 1 << (6 + character);
        if (roundUnlockMask != oldRoundMask) {
            unlockFlags |= 8;
        }
        int oldTeamMask = characterUnlockMask;
        // characterUnlockMask has room for teamIndex values 0..7 only.
        if (teamIndex < 8) {
            characterUnlockMask |= 1 << (teamIndex + 1);
        }
        if (characterUnlockMask != oldTeamMask) {
            unlockFlags |= 4;
        }
        return unlockFlags != 0;
    }

    static final void drawUnlocks(Graphics graphics, int x, int top) {
        int y = top + 4;
        drawCentered(graphics, getString(131120), x + 77, y, 0);
        y += 20;
        if ((unlockFlags & 8) != 0) {
            // This shows the item for the highest set bit, not necessarily the bit just gained.
            int lastRound = highestSetBit(roundUnlockMask);
            String roundText = getString(131121);
            textWidth(roundText);
            drawText(graphics, roundText, x, y, 0);
            y += 11;
            drawText(graphics, getString(71 + lastRound), x + 20, y, 0);
            y += 16;
        }
        if ((unlockFlags & 1) != 0) {
            int skin = playerCharacters[1] + 1;
            String skinText = getString(131122);
            int labelWidth = textWidth(skinText);
            drawText(graphics, skinText, x, y, 0);
            drawColorSwatch(graphics, x + labelWidth + 4, y - 1, Sprite.xTables[skin][5]);
            y += 16;
        }
        if ((unlockFlags & 4) != 0) {
            int lastTeam = highestSetBit(characterUnlockMask);
            String teamText = getString(131124);
            int labelWidth = textWidth(teamText);
            drawText(graphics, teamText, x, y, 0);
            // It uses the same 131126-based strings as the card text in paintCareerCard.
            drawText(graphics, getString(131126 + lastTeam), x + labelWidth + 4, y, 0);
            y += 16;
        }
        y += 16;
        drawText(graphics, wrapText(getString(131125), 235), x, y, 0);
    }

    static final void buildSortedTargets() {
        targetCount = 0;
        targetIndex = -1;
        for (int i = 0; i < 16; i++) {
            Actor actor = balls[i];
            // Targets are balls still on the table other than the cue ball whose slot bit is set in the active
            // side's mask at 1 + side * 4. For side 1 that is index 5. sortedTargets needs room for
            // up to 16 rows.
            if (!actor.captured && actor != cueBall && (playerMasks[1 + (currentPlayer << 2)] & (1 << actor.slotIndex)) != 0) {
                int angle = atan2Deg(actor.posY - cueBall.posY, actor.posX - cueBall.posX);
                sortedTargets[targetCount][1] = i;
                sortedTargets[targetCount][0] = angle;
                targetCount++;
            }
        }
        // selection sort by angle
        for (int i = 0; i < targetCount; i++) {
            int min = i;
            for (int j = i + 1; j < targetCount; j++) {
                if (sortedTargets[j][0] < sortedTargets[min][0]) {
                    min = j;
                }
            }
            // Whole rows are swapped, so each angle stays paired with its ball index.
            int[] row = sortedTargets[i];
            sortedTargets[i] = sortedTargets[min];
            sortedTargets[min] = row;
        }
    }


  final void updateShake()
  {
    int offset = shakeX;

    // While shakeTimer counts down, the offset alternates each frame between 0 and -2 (side 0)
    // or between 0 and +2 (otherwise). At 0 the offset is reset once and shakeTimer drops to -1;
    // below zero nothing changes.
    if (shakeTimer > 0)
    {
      if (currentPlayer == 0)
      {
        offset += ((offset >= 0) ? -2 : 2);
      }
      else
      {
        offset += ((offset <= 0) ? 2 : -2);
      }

      shakeTimer -= 1;
    }
    else if (shakeTimer == 0)
    {
      shakeTimer -= 1;
      offset = 0;
    }

    // 92 for side 0, 0 for side 1.
    tableX = 92 - currentPlayer * 92;
    shakeX = offset;
  }

  final void handleMenuSelect(int slot)
  {
    switch (menuSelection)
    {
      case 0:
      {
        soundChoice = !soundChoice;
        // soundChoice and soundEnabled toggle together, and stopAllSounds runs when soundEnabled
        // becomes false. The label on menuButtons[3] follows soundChoice.
        soundEnabled = !soundEnabled;

        if (!soundEnabled)
        {
          stopAllSounds();
        }

        setSpriteText(menuButtons[3], getString(soundChoice ? 131074 : 131075));
        requestRedraw(true);

        return;
      }
      case 1:
      {
        musicOn = !musicOn;

        if (cupAnimation != null)
        {
          cupAnimation.visible = musicOn;
        }

        setSpriteText(menuButtons[4], getString(musicOn ? 131074 : 131075));
        requestRedraw(true);

        return;
      }
      case 2:
      {
        // 处理按键
        if (((keysDown & keyCodes[5]) != 0))
        {
          skinChoice += 1;

          if (skinChoice >= 10)
          {
            skinChoice = 0;
          }

          // Skins whose bit is clear in skinUnlockMask are skipped: skinChoice still moves, so the
          // next press continues past them, but skins[slot] keeps its last unlocked value.
          if ((skinUnlockMask & (1 << skinChoice)) != 0)
          {
            skins[slot] = skinChoice;
          }
        }
        else if (((keysDown & keyCodes[4]) != 0))
        {
          skinChoice -= 1;

          if (skinChoice < 0)
          {
            skinChoice = 9;
          }

          if ((skinUnlockMask & (1 << skinChoice)) != 0)
          {
            skins[slot] = skinChoice;
          }
        }

        // 重绘屏幕
        requestRedraw(true);

        Sprite.loadFrameTables(skins[slot]);

        break;
      }
    }
  }

  final void updateCareerMenu()
  {
    int previousIndex = menuSelection;
    boolean wasActive = deleteMode;

    // Up and down wrap menuSelection over 0..2. The other branches react only to keys newly pressed
    // this frame (keysDown & ~keysPrev), so a held key does not repeat.
    if (isKeyPressed(keyCodes[2]))
    {
      menuSelection -= 1;

      if (menuSelection < 0)
      {
        menuSelection = 2;
      }

      deleteMode = false;
    }
    else if (isKeyPressed(keyCodes[3]))
    {
      menuSelection += 1;

      if (menuSelection > 2)
      {
        menuSelection = 0;
      }

      deleteMode = false;
    }
    else if ((keysDown & ~keysPrev & keyCodes[4]) != 0 && deleteMode)
    {
      deleteMode = false;
    }
    else if ((keysDown & ~keysPrev & keyCodes[5]) != 0 && !isSlotEmpty(menuSelection) && !deleteMode)
    {
      deleteMode = true;
    }

    // Finished and lost careers always end with deleteMode set and empty slots with it
    // clear, whatever key was handled above.
    if (isCareerFinished(menuSelection) || isCareerLost(menuSelection))
    {
      if (!deleteMode)
      {
        deleteMode = true;
      }
    }

    if (deleteMode && isSlotEmpty(menuSelection))
    {
      deleteMode = false;
    }

    // Only a change of slot or delete mode repaints the previous card; the current frame is
    // repainted on every call.
    if (menuSelection != previousIndex || deleteMode != wasActive)
    {
      paintCareerCard(graphics, previousIndex);
    }

    paintCardFrame(graphics, menuSelection, deleteMode, true);
  }

  final void updatePulse()
  {
    // The step grows with the level: 491 at 0 and 491 + 1474 = 1965 at 16384, so the pulse moves
    // faster near the top. powerLevel bounces between 0 and 16384.
    int step = (int) ((powerLevel * 1474L) >> 14) + 491;

    if (bounceUp)
    {
      powerLevel += step;

      if (powerLevel > 16384)
      {
        powerLevel = 16384;
        bounceUp = false;
      }
    }
        else
    {
      powerLevel -= step;

      if (powerLevel < 0)
      {
        powerLevel = 0;
        bounceUp = true;
      }
    }
  }

  final void moveCursor()
  {
    int step = 0;

    if ((keysDown & ~keysPrev & (keyCodes[5] | keyCodes[3])) != 0)
    {
      step = 1;
    }
        else
    if ((keysDown & ~keysPrev & (keyCodes[4] | keyCodes[2])) != 0)
    {
      step = -1;
    }

    if (step != 0)
    {
      menuCursor.drawBar(graphics, 0, 0);
      panelItems[menuSelection].redraw = true;
      // Adding menuChoiceCount before % keeps the index non-negative, since Java's % keeps the sign; with
      // menuChoiceCount 4, 0 + (-1) + 4 = 3. menuChoiceCount must be positive.
      menuSelection = (menuSelection + step + menuChoiceCount) % menuChoiceCount;
      menuCursor.posY = panelItems[menuSelection].posY + 1;
      menuCursor.redraw = true;
      panelItems[menuSelection].redraw = true;
    }
  }

  final int scrollMessages()
  {
    // Speed is about deltaTime * 341 / 16384 per frame; deltaTime 96 gives 32736 >> 14 = 1. Values below
    // 1 are raised to 1 so the messages always move.
    int speed = (int) ((deltaTime << 14) * 341L >> 14) >> 14;

    if (speed <= 0)
    {
      speed = 1;
    }

    int remaining = textItemCount;

    for (
      int index = 0
      ; index < textItemCount
      ; index++
    )
    {
      menuButtons[index].posY -= speed;

      // A sprite that passes above y 72 is reused for the next message and moved 160 px down. Once
      // no messages are left it is released and not counted in the return value.
      if (menuButtons[index].posY < 72)
      {
        if (nextLineIndex < lineCount)
        {
          setSpriteText(menuButtons[index], pages[nextLineIndex++]);
          menuButtons[index].posY += 160;
        }
            else
        {
          releaseSprite(menuButtons[index]);
          remaining--;
        }
      }
    }

    return remaining;
  }

  private final void runStage()
  {
    switch (pageKind)
    {
      case 0:
      {
        confirmWithSelect = true;
        betRefresh = true;
        selectCharacter(playerCharacters[0]);
        selectLevel();

        // Training mode goes on to state 56 and clears lesson. Otherwise the next state is 60 and
        // lesson is unchanged.
        if (trainingMode)
        {
          lesson = 0;
          nextState = 56;
        }
        else
        {
          nextState = 60;
        }

        sceneIndex = 1;
        replaceState(2);
        break;
      }

      case 1:
      {
        if (insertRanking())
        {
          queueMessage(65609, 0);
          replaceState(68);
        }
            else
        {
          replaceState(52);
        }

        break;
      }

      default:
      {
        popState();

        break;
      }
    }
  }

  /**
   * 这里会绘制一个加号标识到锚点位置
   */
  final static void drawCrosshair(Graphics graphics, int x, int y)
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

  final static void drawSpinPanel(Graphics graphics, int x, int y)
  {
    graphics.setClip(x, y, 190, 90);
    drawFrame(graphics, x, y, 189, 89);
    graphics.setColor(0);
    // The inner clip keeps the 189 × 89 fill 2 px inside the border.
    graphics.setClip(x + 2, y + 2, 186, 86);
    graphics.fillRect(x + 2, y + 2, 189, 89);
    graphics.drawImage(getImage(ballImageIds[0]), 95 + x, 45 + y, Graphics.HCENTER | Graphics.VCENTER);
    drawCrosshair(graphics, 95 + x, 45 + y);
    // The shifts turn the 14-bit offsets into pixels. The dot and sprite follow them from the
    // centre (95, 45) of the 190 × 90 box.
    int offsetX = spinOffset[0] >> 14;
    int offsetY = spinOffset[1] >> 14;
    graphics.setColor(31886);
    // Starting the 7 × 7 circle at -3 keeps its centre on the offset point.
    graphics.fillArc(95 - 3 + x + offsetX, 45 - 3 + y + offsetY, 7, 7, 0, 360);

    markerSprite.setAnimation(jumpShot ? 1 : 0);
    intersectClip = true;

    // The frame index is read as an unsigned byte.
    int frameIndex = SpriteData.cache[markerSprite.type].sections[markerSprite.animIndex][1 + markerSprite.frame] & 0xff;
    markerSprite.drawParts(frameIndex, 95 + x + offsetX, 45 + y + offsetY, graphics);
    intersectClip = false;

    drawText(graphics, getString(131113), 25 + x, 10 + y, 0);
    drawText(graphics, getString((jumpShot) ? 131115 : 131114), 130 + x, 10 + y, 0);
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
   * Draws the ball number above each visible ball in the list.
   */
  final static void drawBallNumbers(Graphics graphics)
  {
    Actor actor = cueBall.nextLoaded;

    int kind;

    // Starts after cueBall and stops at the first actor whose slotIndex exceeds 15, so later actors
    // are not labelled. Each label sits 4 px above the sprite.
    while (actor != null && (kind = actor.slotIndex) <= 15)
    {
      if (!actor.finished)
      {
        drawCentered(graphics, Integer.toString(kind), actor.controller.posX, actor.controller.posY - 4, 0);
      }

      actor = actor.nextLoaded;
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

  private final static int countLines(String text)
  {
    // The count is separators plus one: "a|b" and "|" both give 2, and an empty string gives 0.
    int count = 1;
    int index = 0;
    byte[] bytes = text.getBytes();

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

  public final static int drawLines(Graphics graphics, String text, int x, int y, int font)
  {
    int lines = 0;

    // Resetting readPos makes nextLine start at the beginning of the text.
    readPos = 0;

    String line;

    while ((line = nextLine(text)) != null)
    {
      drawCentered(graphics, line, x, y, font);
      // A font switch inside a line carries over to the following lines.
      font = currentFont;
      y += lineHeight;
      lines++;
    }

    return (lines);
  }

  public final static int drawCentered(Graphics graphics, String text, int x, int y, int font)
  {
    int width = textWidth(text);

    drawText(graphics, text, x - (width >> 1), y, font);

    return (width);
  }

  /**
   * Draws text with the sprite font. "_1"/"_2" switch the font image, "%t" inserts a tab,
   * '|' and '\177' start a new line and "^u", "^d", "^l", "^r" select special glyphs.
   */
  public final static void drawText(Graphics graphics, String text, int x, int y, int font)
  {
    int charX = 0;
    int charY = 0;
    int tabX = 0;

    setFontIndex(font);
    byte[] bytes = text.getBytes();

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
        byte glyph = glyphMap[bytes[index] & 0xFF];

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
          charX += SpriteData.cache[35].frameInfo[glyph * 3 + 1] & 0xFF;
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
  public final static void drawTextVertical(Graphics graphics, String text, int x, int y, int font)
  {
    int charY = 0;

    setFontIndex(font);
    byte[] bytes = text.getBytes();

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

      byte glyph = glyphMap[bytes[index] & 0xFF];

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
        charY += SpriteData.cache[35].frameInfo[glyph * 3 + 2] & 0xFF;
        charY += charSpacing;
      }
    }
  }

  /**
   * Returns the next '|'- or '\177'-separated line of the string, or null when done.
   * Reading restarts from the beginning when readPos is 0.
   */
  private final static String nextLine(String text)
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

    byte[] bytes = text.getBytes();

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
        line = text.substring(nextPos, readPos);
        nextPos = readPos + 1;
      }
    }
        else
    {
      line = text.substring(nextPos, bytes.length);
      nextPos = -1;
    }

    return (line);
  }

  public final static int textWidth(String text)
  {
    int width = 0;
    byte[] bytes = text.getBytes();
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
        byte glyph = glyphMap[bytes[index] & 0xFF];

        if (glyph >= 0)
        {
          width += SpriteData.cache[35].frameInfo[glyph * 3 + 1] & 0xFF;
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
    requestResource(15);
    loadResources(-1);
    glyphMap = getBytes(15);

    // glyphMap is reloaded on every call, but the font image, renderer and recoloured copy are
    // built only while fontImages[0] is still null.
    if ((fontImages[0] == null))
    {
      requestResource(137);
      requestResource(70);

      loadResources(-1);

      fontImages[0] = getImage(70);
      spriteRenderer = new Sprite(137, -1);
      spriteRenderer.image = fontImages[0];

      releaseResource(70);
      releaseResource(137);

      loadResources(-1);

      setPaletteId(0);
      resetTextMetrics();
    }
  }

  private final static int maxWidth(String text)
  {
    // An empty string returns 0 before readPos is touched.
    if ((text.length() == 0))
    {
      return 0;
    }

    int widest = 0;
    readPos = 0;

    String line;

    while ((line = nextLine(text)) != null)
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
    if (currentFont != font)
    {
      currentFont = font;
      spriteRenderer.image = fontImages[currentFont];
    }
  }

  private final static void setTextMetrics(int spacing, int space, int tab, int height)
  {
    charSpacing = (byte) spacing;
    spaceWidth = (byte) space;
    tabWidth = (byte) tab;
    lineHeight = (byte) height;
  }

  final void drawRankingList(boolean advance)
  {
    boolean drawn = false;
    // Rows are 72 px tall and 75 px apart, with row 4 at listScroll - 85. The list scrolls in
    // 10 px steps until listScroll passes 385; at 385, row 4 sits at y 300 and row 0 at y 0.
    int listTop = -85 + listScroll - 300;

    if (listTop <= 0)
    {
      if (advance)
      {
        listScroll += 10;
      }

      graphics.setClip(0, 0, 240, 304);
      requestRedraw(true);

      for (
        int row = 4
        ; row >= 0
        ; row--
      )
      {
        int rowY = -85 + listScroll - (4 - row) * 75;

        // A row is drawn only if it overlaps the 304 px list area.
        if ((rowY > 0 || rowY + 72 > 0) && (rowY < 304 || rowY + 72 < 304))
        {
          drawRankingEntry(graphics, 0, rowY, 240, 72, row);
        }
      }

      drawn = true;
    }

    if (highlightIndex != -1)
    {
      int rowY = -85 + listScroll - (4 - highlightIndex) * 75;

      if ((rowY > 0 || rowY + 72 > 0) && (rowY < 304 || rowY + 72 < 304))
      {
        // Red brightness runs from 255 down to 15 in steps of 16 over 16 blink phases.
        int color = scaleColor(16711680, 255 - (tick & 15) * 16);
        graphics.setColor(color);
        graphics.setClip(1, rowY - 4, 240, 75);
        graphics.drawRect(1, rowY - 3, 237, 73);
        drawn = true;
      }
    }

    if (drawn)
    {
      clipToViewRect = true;
      // The refresh area is the 16 px strip below the list.
      viewRect[0] = 0;
      viewRect[1] = 304;
      viewRect[2] = 240;
      viewRect[3] = 16;
      requestRedraw(true);
      clipToViewRect = false;
    }
  }

  static final void loadMathTables()
  {
    if (sinTable == null)
    {
      requestResource(24);
      requestResource(19);
      loadResources(-1);

      byte[] data = getBytes(24);
      // Big-endian 4-byte ints; trailing bytes short of a full int are ignored.
      int count = data.length >> 2;
      sinTable = new int[count];

      int offset = 0;
      int index = 0;

      while (index < count)
      {
        sinTable[index] = readIntBE(data, offset);

        offset += 4;
        index++;
      }
    }

    if ((sqrtTable == null))
    {
      byte[] data = getBytes(19);
      int count = data.length >> 2;
      sqrtTable = new int[count];

      int offset = 0;
      int index = 0;

      while (index < count)
      {
        sqrtTable[index] = readIntBE(data, offset);

        offset += 4;
        index++;
      }

      releaseResource(19);
      releaseResource(24);
    }
  }

  /**
   * Queues the first actor of the given kind at its position and at the four points around it.
   */
  static final void queueBallSpots(int kind)
  {
    int result = 0;

    int[] params = {16384, 0, 1638, 16384};

    linkCount = 0;
    listCursor = Actor.ballList;

    while (listCursor != null)
    {
      if (!(listCursor.slotIndex == kind))
      {
        listCursor = listCursor.next;

        continue;
      }

      // Only the first actor of the kind is queued, at its position and 69632 away in each axis
      // direction. Only the last queueEntry result is stored; it stays 0 if no actor matches.
      int[] point = makePair(listCursor.posX, listCursor.posY);
      queueEntry(listCursor, point, null, params, null);
      point[0] = listCursor.posX + 69632;
      point[1] = listCursor.posY;
      queueEntry(listCursor, point, null, params, null);
      point[0] = listCursor.posX - 69632;
      point[1] = listCursor.posY;
      queueEntry(listCursor, point, null, params, null);
      point[0] = listCursor.posX;
      point[1] = listCursor.posY + 69632;
      queueEntry(listCursor, point, null, params, null);
      point[0] = listCursor.posX;
      point[1] = listCursor.posY - 69632;
      result = queueEntry(listCursor, point, null, params, null);

      break;
    }

    entryRanges[0][0] = 0;
    entryRanges[0][1] = result;
  }

  final static void queuePockets()
  {
    int result = 0;

    int[] params = {16384, 0, 1638, 16384};

    linkCount = 0;

    Actor actor = Actor.pocketList;

    while (actor != null)
    {
      // Only the last actor's result reaches entryRanges; an empty list stores 0.
      result = queueEntry(actor, actor.startPoint, null, params, null);

      actor = actor.next;
    }

    entryRanges[0][0] = 0;
    entryRanges[0][1] = result;
  }

  static final void loadLayouts()
  {
    // tutorialMessages is replaced on every call, so loadIntArray reloads all five tables each time.
    tutorialMessages = new int[5][];

    tutorialMessages[0] = loadIntArray(tutorialMessages[0], 33);
    tutorialMessages[1] = loadIntArray(tutorialMessages[1], 31);
    tutorialMessages[2] = loadIntArray(tutorialMessages[2], 27);
    tutorialMessages[3] = loadIntArray(tutorialMessages[3], 32);
    tutorialMessages[4] = loadIntArray(tutorialMessages[4], 28);

    maskColor = 0xC040;

    rounds = loadIntArray(rounds, 34);

    if (unlockedRounds == null)
    {
      unlockedRounds = new byte[(rounds.length)];
    }

    if (betLimits == null)
    {
      requestResource(22);
      loadResources(-1);

      byte[] data = getBytes(22);

      // The resource must hold at least 8 × 4 × 4 = 128 bytes.
      betLimits = new int[8][4];
      int offset = 0;
      int row = 0;

      while (row < 8)
      {
        int column = 0;

        while (column < 4)
        {
          betLimits[row][column] = readIntBE(data, offset);
          offset += 4;
          column++;
        }

        row++;
      }

      releaseResource(22);
      loadResources(-1);
    }
  }

  static final void resetShot()
  {
    collisionCount = 0;
    // 147456 is 9 × 16384.
    cueDistance = 147456;

    if (!breakDone)
    {
      setVec(shotVector, 0, (1 << 14));
    }

    resetBuffer(0);
    setVec(spinOffset, 0, 0);
    jumpShot = false;
    shotPower = 0;
    powerLevel = 0;
    bounceUp = true;

    byte matches = 0;
    byte lastMatch = 0;

    // In 9-ball, or before the match has started, targetBallNumber keeps its previous value.
    if (matchStarted && (gameMode == 0 || gameMode == 1))
    {
      int index = 1;

      // Slots 1..15 are tested against playerMasks[currentPlayer * 4], and the scan stops once a second
      // match is found.
      while (index < 16 && matches <= 1)
      {
        if (!balls[index].captured && (playerMasks[(currentPlayer << 2) + 0] & (1 << balls[index].slotIndex)) != 0)
        {
          matches++;
          lastMatch = (byte) index;
        }

        ++index;
      }

      // Preselect the target ball only when exactly one ball qualifies
      if (matches == 1)
      {
        targetBallNumber = lastMatch;
      }
          else
      {
        targetBallNumber = 0;
      }
    }
  }

  static final int[] loadIntArray(int[] values, int resourceId)
  {
    // Only a null array is loaded; a non-null one is returned unchanged.
    if (values == null)
    {
      requestResource(resourceId);
      loadResources(-1);

      byte[] data = getBytes(resourceId);
      values = new int[(data.length >> 2)];

      int offset = 0;

      for (
        int index = 0
        ; index < values.length
        ; index++
      )
      {
        values[index] = readIntBE(data, offset);
        offset += 4;
      }

      releaseResource(resourceId);
      loadResources(-1);
      return (values);
    }

    return (values);
  }

  static final boolean isMovable(Actor actor)
  {
    if (actor.weight == 1 && !actor.captured && actor != cueBall)
    {
      return (true);
    }

    return (false);
  }

  final static void jitterActors()
  {
    Actor actor = cueBall;

    while (actor != null && actor.slotIndex <= 15)
    {
      // random.nextInt() & 0x28 is 0, 8, 32 or 40, and the multiply and shift give 163 times that
      // (0, 1304, 5216 or 6520), so actors only ever move in the positive direction. The walk
      // includes cueBall and stops at the first actor whose slotIndex exceeds 15.
      int amount = (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14);
      actor.translate(0, amount);
      amount = (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14);
      actor.translate(amount, 0);
      actor = actor.nextLoaded;
    }
  }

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
      
    case Canvas.KEY_NUM1:
      return 2;
      
    case Canvas.KEY_NUM2:
      return 4;
      
    case Canvas.KEY_NUM3:
      return 8;
      
    case Canvas.KEY_NUM4:
      return 16;
      
    case Canvas.KEY_NUM5:
      return 32;
      
    case Canvas.KEY_NUM6:
      return 64;
      
    case Canvas.KEY_NUM7:
      return 128;
      
    case Canvas.KEY_NUM8:
      return 256;
      
    case Canvas.KEY_NUM9:
      return 512;
      
    case Canvas.KEY_NUM0:
      return 1;
      
    case Canvas.KEY_STAR:
      return 2048;
      
    case Canvas.KEY_POUND:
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
   * than 300 ms after keyPressTime.
   */
  static final boolean isKeyPressed(int mask) {

    if ((keysDown & ~keysPrev & mask) == 0) {

      if ((keysDown & mask) == 0 || keyPressTime + 300L >= frameTime)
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
    // Once more than 1000 ms have passed since keyHoldStart, the queue and all key state are
    // discarded. Setting -1 here makes this happen once, and -1 skips the check.
    if (keyHoldStart != -1L && frameTime - keyHoldStart > 1000L) {
      keyHoldStart = -1L;
      keyQueueHead = keyQueueTail;
      keysDown = 0;
      keysPrev = 0;
      keyRepeatTimer = 0;
      return;
    }
    if (keysDown != 0) {
      // Each frame adds at most 127 ms, so a single long stall cannot trigger a repeat; reaching
      // 400 needs at least four frames of holding.
      keyRepeatTimer += Math.min(deltaTime, 127);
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
      selectionFrame = new Sprite();
      selectionFrame.type = 16;
      selectionFrame.layer = 1;
      selectionFrame.visible = true;
      return;
    case 17:
      return;
    case 24:
      if (cueStick == null)
        cueStick = new Actor(512, new Sprite());
      cueStick.slotIndex = 24;
      cueStick.controller.setStateFull(24, 0, 0, -99, 0, 0, 3, 1, false);
      return;
    case 27:
      iconWidgets = new Sprite[2];
      for (int idx = 0; idx < 2; idx++) {
        iconWidgets[idx] = new Sprite();
        iconWidgets[idx].setStateFull(27, 0, 0, 0, 0, 0, 1, 1, false);
      }
      return;
    case 35:
      loadFonts();
      setTextMetrics(-1, 4, 20, 11);
      return;
    case 41:
      if (menuCursor == null)
        menuCursor = new Sprite();
      menuCursor.setStateFull(41, 0, 0, -99, -99, -99, 5, 2, true);
      return;
    case 43:
      if (spinPanel == null)
        spinPanel = new Sprite();
      spinPanel.setStateFull(43, 25, 115, 0, -99, -99, -99, 2, true);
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
      loadCharacter(id - 46);
      return;
    case 55:
      if (messageFrame == null)
        messageFrame = new Sprite();
      messageFrame.active = false;
      messageFrame.setStateFull(55, 14, 110, 0, -99, -99, 0, 2, false);
      return;
    case 58: {
      // Each object id has a 9-byte record at 9 * id in objectRecords: big-endian ints at +0 and +4
      // and a flag byte at +8. For id 58 these are 522, 526 and 530.
      int second = readIntBE(objectRecords, 526);
      int first = readIntBE(objectRecords, 522);
      byte flags = objectRecords[530];
      if (arrowUp == null) {
        arrowUp = new Sprite(first, second, -1, 0, false, flags);
      }
      arrowUp.setAnimation(0);
      arrowUp.layer = 2;
      arrowUp.priority = 2;
      if (arrowDown == null) {
        arrowDown = new Sprite(first, second, -1, 0, false, flags);
      }
      arrowDown.setAnimation(1);
      arrowDown.layer = 2;
      arrowDown.priority = 2;
      return;
    }

    case 59: {
      int second = readIntBE(objectRecords, 535);
      int first = readIntBE(objectRecords, 531);
      byte flags = objectRecords[539];
      if (coinSprite == null)
        coinSprite = new Sprite(first, second, -1, 0, false, flags);
      coinSprite.setStateFull(59, 95, 60, 0, -99, -99, -99, 2, coinSprite.visible);
      return;
    }
    case 60:
      if (menuPanel == null)
        menuPanel = new Sprite();
      menuPanel.setStateFull(60, 0, 0, 0, 0, 0, 4, 2, true);
      return;
    case 61:
      groupIcons = new Sprite[2];
      for (int idx = 0; idx < 2; idx++) {
        groupIcons[idx] = new Sprite();
        groupIcons[idx].setStateFull(61, 0, 0, 0, -99, -99, 1, 1, true);
      }
      groupIcons[0].setPosition(tableX - 92 + 10, 258);
      groupIcons[1].setPosition(tableX + 210, 257);
      return;
    case 63: {
      int second = readIntBE(objectRecords, 571);
      int first = readIntBE(objectRecords, 567);
      byte flags = objectRecords[575];
      if (markerSprite == null)
        markerSprite = new Sprite(first, second, -1, 0, false, flags);
      markerSprite.frame = 0;
      markerSprite.setAnimation(0);
      markerSprite.setPosition(105, 185);
      markerSprite.layer = 2;
      markerSprite.active = false;
      return;
    }
    case 64: {
      int second = readIntBE(objectRecords, 580);
      int first = readIntBE(objectRecords, 576);
      byte flags = objectRecords[584];
      if (celebrationBanner == null)
        celebrationBanner = new Sprite(first, second, -1, 0, false, flags);
      celebrationBanner.frame = 0;
      celebrationBanner.setAnimation(0);
      celebrationBanner.setPosition(120, 135);
      celebrationBanner.layer = 2;
      celebrationBanner.active = false;
      return;
    }

    case 66: {
      int second = readIntBE(objectRecords, 598);
      int first = readIntBE(objectRecords, 594);
      byte flags = objectRecords[602];
      if (guideActor == null)
        guideActor = new Actor(512, new Sprite(first, second, -1, 0, false,
                                                flags));
      guideActor.slotIndex = 66;
      guideActor.controller.layer = 1;
      guideActor.controller.type = 66;
      guideActor.controller.setPosition(73, 190);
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
      int second = readIntBE(objectRecords, offset + 4);
      int first = readIntBE(objectRecords, offset + 0);
      byte flags = objectRecords[offset + 8];
      int slot = id - 67;
      // An existing sprite is reused and only reconfigured, so initialising again does not
      // allocate a new one.
      if (reactionSprites[slot] == null) {
        reactionSprites[slot] = new Sprite(first, second, -1, 0, false, flags);
      }
      reactionSprites[slot].setStateFull(id, 120, 140, 0, 0, -99, -99, 2, false);
      return;
    }

    case 73:
      if (versusBanner == null)
        versusBanner = new Sprite(139, 130);
      versusBanner.setPosition(110, 190);
      versusBanner.layer = 1;
      versusBanner.active = false;
      return;
    case 76:
      if (cupAnimation == null)
        cupAnimation = new Sprite(161, 125);
      cupAnimation.setPosition(120, 160);
      cupAnimation.layer = 1;
      cupAnimation.active = false;
      return;
    case 77:
      thoughtBubble = new Sprite();
      thoughtBubble.type = 77;
      thoughtBubble.layer = 1;
      thoughtBubble.priority = 2;
      thoughtBubble.visible = false;
      return;
    case 83:
      aimMarker = new Sprite();
      aimMarker.setStateFull(83, 0, 0, -99, -99, -99, 0, 0, false);
      aimMarker.active = true;
      return;
    case 85:
      clearSoundState();
      loadAllMidi();
      return;
    case 86:
      // Resource 16 is requested only while loadTables runs and is released by the second
      // loadResources pass.
      requestResource(16);
      loadResources(-1);
      loadTables();
      releaseResource(16);
      loadResources(-1);
      return;
    case 87:
      loadLayouts();
      return;
    case 88:
      loadSettings();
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
      
      switch (dialogTextId) {
      case 22: {
        String text = formatInt(getString(22), getChallengePrize(prizeMode));
        layoutPanel(graphics, 1, 22, true, false, true);
        layoutMenuItems(1, 22, false, false, -1);
        menuChoiceCount = 0;
        setSpriteText(menuButtons[0], wrapText(text, 125));
        menuPanel.animIndex += 15;
        break;
      }
        
      case 24:
        layoutPanel(graphics, 1, 24, true, false, true);
        layoutMenuItems(1, 24, false, false, -1);
        menuChoiceCount = 0;
        if (menuGameMode == 1 && playKind != 3 && gameType != 4 && gameType != 5) {
          itemCount = 3;
          layoutPanel(graphics, 3, 24, false, false, true);
          layoutMenuItems(3, 24, false, false, -1);
          setSpriteText(menuButtons[0], wrapText(getString(24), 125));
          setSpriteText(menuButtons[2], new StringBuffer().append(Integer.toString(careerRecords[saveSlot][5])).append(getString(25)).toString());
        } else if (gameType == 4 && menuGameMode == 1) {
          String text;
          int lineCount;
          text = wrapText(formatInt(getString(23), getChallengePrize(prizeMode - 1)),
                         125);
          // A text longer than three lines gets one extra row per line past the third, so 5
          // lines give 3 rows.
          if ((lineCount = countLines(text)) > 3) {
            itemCount = 1 + (lineCount - 3);
            layoutPanel(graphics, itemCount, 24, true, false, true);
            layoutMenuItems(itemCount, 24, false, false, -1);
            menuChoiceCount = 0;
          }
          setSpriteText(menuButtons[0], text);
        } else
          setSpriteText(menuButtons[0], wrapText(getString(24), 125));
        menuPanel.animIndex += 15;
        break;
      
      default:
        layoutPanel(graphics, 1, dialogTextId, true, false, true);
        layoutMenuItems(1, dialogTextId, false, false, -1);
        menuChoiceCount = 0;
        setSpriteText(menuButtons[0], wrapText(getString(dialogTextId), 125));
        break;
      }
      
      for (int idx = 0; idx < itemCount; idx++) {
        menuButtons[idx].pendingAnim = 1;
        menuButtons[idx].posX = 120;
        menuButtons[idx].visible = true;
      }
      menuPanel.active = true;
      return;
    
    case 1:
      layoutPanel(graphics, 7, 33, true, true, true);
      layoutMenuItems(7, 33, true, true, -1);
      menuChoiceCount = 6;
      menuRefresh = false;
      for (int idx = 0; idx < 8; idx++) {
        menuButtons[idx].visible = true;
      }
      return;
    case 3:
      layoutPanel(graphics, 4, 0, true, false, true);
      layoutMenuItems(8, 0, true, false, -1);
      menuChoiceCount = 3;
      for (int idx = 0; idx < 8; idx++) {
        if (idx < 3)
          setSpriteText(menuButtons[idx], getString(0 + idx));
        menuButtons[idx].visible = true;
      }
      if (aimMarker != null && !aimMarker.active) {
        musicOn = false;
      }
      setSpriteText(menuButtons[3], getString(soundChoice ? 131074 : 131075));
      setSpriteText(menuButtons[4], getString(musicOn ? 131074 : 131075));
      // The value labels share the y of rows 0 to 2 and sit to their right.
      for (int idx = 0; idx < 3; idx++) {
        menuButtons[3 + idx].posX = 165;
        menuButtons[3 + idx].posY = menuButtons[idx].posY;
      }
      menuButtons[3].type = 90;
      menuButtons[4].type = 90;
      menuButtons[3].posX = 172;
      menuButtons[4].posX = 172;
      menuButtons[3].pendingAnim |= 1;
      menuButtons[4].pendingAnim |= 1;
      menuButtons[5].type = 81;
      setSpriteText(menuButtons[7], getString(4));
      menuPanel.posX = 0;
      menuPanel.redraw = true;
      menuButtons[4].active = false;
      return;
    
    case 4:
      layoutPanel(graphics, 4, 45, true, true, true);
      layoutMenuItems(4, 45, true, true, -1);
      menuChoiceCount = 3;
      menuPanel.redraw = true;
      return;
    
    case 6:
      createMenuButtons(10, 5, true);
      menuChoiceCount = 10;
      // Resets the clip to the full 240 x 320 screen before image 60 is drawn straight onto it.
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(getImage(60), 0, 0, Graphics.TOP | Graphics.LEFT);
      keepMenu = false;
      if (soundChoice) {
        menuPanel.visible = false;
      }
      return;
    
    case 7:
      layoutPanel(graphics, 4, 15, true, true, true);
      layoutMenuItems(4, 15, true, true, -1);
      menuChoiceCount = 3;
      return;
    case 8:
      layoutPanel(graphics, 6, 65, true, true, true);
      layoutMenuItems(6, 65, true, true, -1);
      for (int idx = 0; idx < 7; idx++) {
        menuButtons[idx].visible = true;
      }
      menuChoiceCount = 5;
      return;
    
    case 9:
      layoutPanel(graphics, 3, 19, true, true, true);
      layoutMenuItems(3, 19, true, true, -1);
      menuChoiceCount = 2;
      return;
    case 10: 
      layoutPanel(graphics, 7, 71, true, true, true);
      layoutMenuItems(7, 71, true, false, -1);
      // Widening by 12 and moving left by 6 keeps the panel centered, and the items shift left
      // with it.
      menuPanel.posX -= 6;
      menuPanel.frame += 12;
      for (int idx = 0; idx < 7; idx++) {
        menuButtons[idx].visible = true;
        if (idx < 6)
          setSpriteText(menuButtons[idx], getString(71 + idx));
        menuButtons[idx].posX -= 6;
      }
      menuCursor.posX = menuButtons[0].posX - 8 - 2;
      setSpriteText(menuButtons[6], getString(86));
      menuChoiceCount = 6;
      break;
    }
  }
  
  static final void layoutPromptItems() {

    int spacing = SpriteData.cache[35].frameInfo[2] & 0xff;
    menuButtons[0] = allocSprite(getString(131077));
    menuButtons[0].type = 39;
    menuButtons[0].posX = 120;
    // Item 0 sits half a spacing above y 160, and items 1 and 2 sit two and four spacings below
    // it. A spacing of 14 gives 153, 188 and 216.
    menuButtons[0].posY = 160 - (spacing >> 1);
    menuButtons[1] = allocSprite(getString(131091));
    menuButtons[1].type = 39;
    menuButtons[1].posX = 115;
    menuButtons[1].posY = 160 + (spacing << 1);
    menuButtons[2] = allocSprite(getString(131092));
    menuButtons[2].type = 39;
    menuButtons[2].posX = 115;
    menuButtons[2].posY = 160 + (spacing << 2);
    for (int idx = 0; idx < 3; idx++) {
      menuButtons[idx].pendingAnim = 1;
      menuButtons[idx].layer = 2;
      menuButtons[idx].priority = 6;
      menuButtons[idx].visible = true;
      menuButtons[idx].reinsert();
    }
    // The cursor goes half of item 1's text width plus 10 px left of that item's x.
    menuCursor.posX = menuButtons[1].posX - (textWidth(spriteTexts[menuButtons[1].animIndex]) >> 1) - 8 - 2;
    menuCursor.posY = menuButtons[1].posY + 1;
    menuCursor.reinsert();
    menuCursor.visible = true;
  }
  
  static final void closeMenu() {

    if (currentMenu == 1)
      menuRefresh = true;
    else if (currentMenu == 6)
      keepMenu = true;
    // Every item laid out by the last menu goes back to the pool.
    for (int idx = 0; idx < listLength; idx++) {
      menuButtons[idx].visible = false;
      releaseSprite(menuButtons[idx]);
    }
    if (panelShown)
      menuPanel.removeFromLayer();
    if (currentMenu != 0)
      menuCursor.removeFromLayer();
  }
  
  static final void layoutMenuItems(int count, int textStart, boolean withTitle,
                                    boolean useText, int top) {

    int maxWidth = 0;
    // The last entry is the title, so it is left out of the width used to center the rows.
    for (int idx = 0; idx < count - 1; idx++) {
      int labelWidth;
      if ((labelWidth = maxWidth(getString(textStart + idx))) > maxWidth)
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
        menuButtons[idx] = allocSprite(wrapText(getString(textStart + idx), 125));
      else
        menuButtons[idx] = allocSprite(null);
      // Drawn straight onto the screen, like the panel under them, so the panel does not hide them.
      menuButtons[idx].setStateFull(39, itemX, itemY + idx * 14, -99, -99, 0,
                               6, 2, false);
      menuButtons[idx].reinsert();
    }
    // the last entry is the title, placed at the top of the panel
    if (withTitle) {
      menuButtons[count - 1].posX = 120;
      menuButtons[count - 1].posY = menuPanel.posY + 12;
      menuButtons[count - 1].pendingAnim |= 1;
    }
    listLength = count;
    // Result messages (textStart 24) leave the cursor where it is.
    if (textStart != 24) {
      menuCursor.posX = menuButtons[0].posX - 8 - 2;
      menuCursor.posY = menuButtons[0].posY + 1;
      menuCursor.reinsert();
    }
    menuCursor.visible = true;
    panelShown = true;
  }
  
  static final void createMenuButtons(int count, int textStart, boolean useText) {
    for (int row = 0; row < count; row++) {
      if (useText) {
        menuButtons[row] = allocSprite(getString(textStart + row));
      } else {
        menuButtons[row] = allocSprite(null);
      }
      menuButtons[row].setStateFull(39, 120, 240, -99, -99, 1, 6, 2, false);
    }
    menuButtons[0].reinsert();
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
      String text = wrapText(getString(menuIndex + itemCount - 1), 125);
      // The title is the last string of the range, and each line it wraps into adds 6 px.
      panelHeight += (countLines(text) + 1) * 6;
    }
    
    menuPanel.posX = xOffset;
    
    if (currentMenu == 3) {
      menuPanel.posX = 25;
    } else if (currentMenu == 0) {
      panelHeight += 14;
      if (dialogTextId == 30 || dialogTextId == 31 || dialogTextId == 41 || dialogTextId == 42) {
        panelHeight += 14;
      }
    }
    
    if (!centered) {
      menuPanel.posY = 75;
    } else {
      menuPanel.posY = 155 - (panelHeight >> 1);
    }
    
    menuPanel.frame = (short) panelWidth;
    menuPanel.animIndex = panelHeight;
    menuPanel.active = false;
    menuPanel.layer = 2;
    menuPanel.reinsert();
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

    rotateVec(shotVector, angle);
    // Manual rotation drops the chosen target, so the next cycleTarget starts again from the
    // nearest angle.
    targetIndex = -1;
    updateAimLock();
  }
  
  static final void cycleTarget(int direction) {

    if (targetCount <= 0)
      return;
    if (targetIndex < 0) {
      // start from the target nearest to the current aim angle
      int targetAngle = atan2Deg(shotVector[1], shotVector[0]);
      targetIndex = -1;
      // sortedTargets rows hold an angle and an actor index in ascending angle order. This loop finds
      // the first target whose angle is not below the aim angle.
      while (targetAngle > sortedTargets[++targetIndex][0] && targetIndex < targetCount) {}
      targetIndex += direction;
      // On a forward step the found target itself comes next, so the +1 is undone. A backward step
      // lands on the target just below the aim angle.
      if (direction > 0)
        targetIndex--;
    } else {
      targetIndex += direction;
    }
    // Adding targetCount first keeps the index non-negative, so -1 wraps to the last target.
    targetIndex = (targetIndex + targetCount) % targetCount;
    Actor target = balls[sortedTargets[targetIndex][1]];
    setVec(shotVector, target.posX - cueBall.posX, target.posY - cueBall.posY);
    if (lessonBall > 0) {
      Actor own;
      // With lesson 2 the own ball is always balls[3]; otherwise it is balls[lessonBall].
      targetLocked = (own = balls[lesson == 2 ? 3 : lessonBall]).slotIndex == sortedTargets[targetIndex][1];
    }
  }
  
  static final void addSpin(int dx, int dy) {

    spinOffset[0] += dx;
    spinOffset[1] += dy;
    int length;
    // Multiplying by the limit and then dividing by the length caps the length at 180224 and keeps
    // the direction. Multiplying first stops integer division from collapsing the components.
    if ((length = lenVec(spinOffset)) > 180224) {
      mulVec(spinOffset, 180224);
      divVec(spinOffset, length);
    }
    spinPanel.redraw = true;
  }
  
  final void playEffect(int id) {

    if (getCurrentSound() != 0)
      playSoundIfOn(id, true, 1);
  }
  
  static final Sprite allocSprite(String text) {

    for (int idx = 0; idx < 25; idx++) {
      if (spritePool[idx].type == -1) {
        spriteTexts[idx] = text;
        // -1 marks a free slot, and -2 marks one that has been handed out but not yet configured.
        spritePool[idx].type = -2;
        // animIndex stores the pool index, which is the key into spriteTexts used by setSpriteText
        // and releaseSprite.
        spritePool[idx].animIndex = idx;
        spritePool[idx].pendingAnim = 0;
        return spritePool[idx];
      }
    }
    // When all 25 slots are taken, the shared spritePool[25] is returned. The result is never
    // null, but separate callers may get the same object.
    return spritePool[25];
  }
  
  static final void setSpriteText(Sprite sprite, String text) {

    if (sprite != null)
      spriteTexts[sprite.animIndex] = text;
  }
  
  static final void releaseSprite(Sprite sprite) {

    sprite.removeFromLayer();
    spriteTexts[sprite.animIndex] = null;
    sprite.type = -1;
    sprite.pendingAnim = 0;
    sprite.frame = 0;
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
  
  public static final void releaseResource(int id) {

    // Only a resource whose bit 0 is set is released, so repeated calls are harmless.
    if ((resourceFlags[id] & 1) != 0) {
      resourceFlags[id] &= ~1;
      releaseCount++;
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

    return loadCount;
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
    // Entries 17 to 33 and 34 to 50 are per-group counters kept by requestResource and releaseResource.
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
  
  public static final void requestResource(int id) {

    // Bit 0 of resourceFlags marks a requested resource, and setting it twice has no effect.
    // groupCounts[17+g] rises for entries without bit 1, groupCounts[34+g] falls for entries with
    // it, and releaseResource reverses exactly the same step.
    if ((resourceFlags[id] & 1) == 0) {
      resourceFlags[id] |= 1;
      loadCount++;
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


	// Loads or releases the entries of the numbered resource files; stops early when the time limit runs out
	public static final int loadResources(int timeLimit)
	{
		// groupCounts holds three rows of 17 ints: entries per file at [file], entries still to
		// load at [file+17] and entries still to release at [file+34]. Entry numbers run on across
		// files, so file 1 starts after all of file 0's entries. Returns how many entries this
		// call loaded, or -1 if loading had already finished.
		int loaded = 0;
		// Status 1 means everything is loaded. It is 3 while releasing, 4 while loading, and 2
		// when the time limit paused the load.
		if (loadState != 1)
		{
			loadState = 3;
			int entry = 0;
			if (releaseCount > 0)
			{
				for (int file = 0; file < 17; file++)
				{
					int remaining = groupCounts[file];
					while (groupCounts[file + 34] > 0)
					{
						// Only entries whose low two flag bits are exactly 2 are dropped, and each
						// one lowers the file's release count.
						if ((resourceFlags[entry] & 3) == 2)
						{
							releaseCount--;
							resources[entry] = null;
							resourceFlags[entry] &= ~2;
							groupCounts[file + 34]--;
						}
						entry++;
						remaining--;
					}
					// Step over the rest of this file's entries so the entry number stays aligned
					// with the global numbering.
					entry += remaining;
				}
				System.gc();
			}
			loadState = 4;
			// Resume where a timed-out call stopped: the same file, the same entry number, and the
			// same open stream with its count of entries left.
			int entryIndex = currentEntry;
			long startTime = System.currentTimeMillis();
			int file = currentFile;
			fileLoop: while (true)
			{
				if (file >= 17)
				{
					loadState = 1;
					break;
				}
				int left;
				if (currentFile == file && dataStream != null)
					left = entriesLeft;
				else
					entriesLeft = left = groupCounts[file];
				// A file with nothing to load is never opened; its entries are stepped over at the
				// bottom of the loop.
				if (groupCounts[file + 17] > 0)
				{
					try
					{
						if (currentFile != file || dataStream == null)
						{
							// Files are read from the jar root by number, "/0" to "/16".
							dataStream = new DataInputStream(new Object().getClass()
									.getResourceAsStream("/" + String.valueOf(file)));
							currentFile = file;
						}
						while (groupCounts[file + 17] > 0)
						{
							// Each entry starts with its size, which covers the kind byte and the
							// payload. An unwanted entry is skipped whole by this size.
							int size = readVarInt(dataStream);
							if ((resourceFlags[entryIndex] & 3) == 1)
							{
								loaded++;
								loadCount--;
								int length = size;
								int kind = dataStream.readUnsignedByte();
								// The kind byte counts toward the size, so the payload is one byte
								// shorter.
								length--;
								switch (kind)
								{
								case 3: {
									// Kind 3 is a counted list of strings, each with its own size
									// prefix, decoded with the platform default charset.
									String[] strings = new String[readVarInt(dataStream)];
									for (int k = 0; k < strings.length; k++)
									{
										byte[] bytes = new byte[readVarInt(dataStream)];
										dataStream.read(bytes);
										strings[k] = new String(bytes);
									}
									resources[entryIndex] = strings;
									break;
								}
								// Kind 4 is decoded as an image; any other kind is kept as raw
								// bytes.
								case 4: {
									byte[] bytes = new byte[length];
									dataStream.read(bytes);
									resources[entryIndex] = Image.createImage(bytes, 0, length);
									break;
								}
								default: {
									byte[] bytes = new byte[length];
									dataStream.read(bytes);
									resources[entryIndex] = bytes;
									break;
								}
								}
								// Sets flag bits 1 and 2 (values 2 and 4). The release walk later needs
								// bit 1 set and bit 0 clear.
								resourceFlags[entryIndex] |= 6;
								groupCounts[file + 17]--;
								System.gc();
								Thread.yield();
								long now = System.currentTimeMillis();
								// A limit of -1 never pauses. Otherwise the position after this
								// entry is saved, and the method returns with status 2 and the
								// stream still open for the next call.
								if (timeLimit != -1 && now - startTime >= timeLimit)
								{
									entryIndex++;
									currentEntry = entryIndex;
									left--;
									entriesLeft = left;
									if (entriesLeft == 0)
									{
										if (loadCount == 0)
										{
											loadState = 1;
											break fileLoop;
										}
										currentFile++;
										currentEntry++;
										entriesLeft = 0;
										try
										{
											if (dataStream != null)
											{
												dataStream.close();
												dataStream = null;
												System.gc();
											}
										}
										catch (Exception e) {}
										loadState = 2;
										break fileLoop;
									}
									loadState = 2;
									return loaded;
								}
							}
							else
							{
								dataStream.skip(size);
							}
							entryIndex++;
							left--;
							entriesLeft = left;
						}
						dataStream.close();
						dataStream = null;
						System.gc();
					}
					catch (Exception e) {}
				}
				// Step over the entries after the last one to load, or all of them when the file
				// had none to load. After a read failure, the file's unread entries stay pending.
				// Example: a file of 5 entries whose loads end at the second leaves left at 3, so
				// the entry number moves on by 3.
				currentEntry = entryIndex += left;
				entriesLeft = left;
				file++;
			}
		}
		else
		{
			loaded = -1;
		}
		// Every exit except the timed return resets the resume position and closes the stream, so
		// the next call starts again at file 0.
		currentFile = 0;
		currentEntry = 0;
		entriesLeft = 0;
		try
		{
			if (dataStream != null)
			{
				dataStream.close();
				dataStream = null;
				System.gc();
			}
		}
		catch (Exception e) {}
		return loaded;
	}
	
	/**
	 * Walks the list from cueBall and stops at the first actor whose slotIndex is above 15. Balls 9
	 * to 15 get a random animation from 2 to 5; the mask keeps 0 to 3 even for negative ints. All
	 * other balls get 2.
	 */
	static final void updateActors()
	{
		Actor actor=cueBall;
		
		while (actor !=null && actor.slotIndex<=15)
		{
			if(actor.slotIndex>8)
				actor.controller.setAnimation((random.nextInt() & 0x3)+2);
			else
				actor.controller.setAnimation(2);
					
			actor=actor.nextLoaded;	
		}
		
	}
	
	final void hideSoftkey(int item)
	{
		if (isSoftkeyShown(item))
		{
			softkeyLabels[item].removeFromLayer();
			softkeyShown[item] = false;
		}

	}
	
	/**
	 * Applies the outcome bits in resultFlags for the current player: fouls, turn hand-over, the
	 * switch to the 8-ball once a group is cleared, the 9-ball target ball, bonuses and queued
	 * messages. shotsLeft is spent first, so a player holding 1 shot reaches 0 here.
	 */
	final void applyShotResult()
	{

		int player=currentPlayer;
		
		shotsLeft--;
		if ((resultFlags & 0x01) == 0 && matchStarted!=false && updateOffscreenFlags()==true)
		{
			resultFlags |= 0x00004202;
			ruleMessageId=0x00010030;
			System.out.println("R1+ m_pCollisionOneType="+eventType+"   m_nGameMode="+gameType);
		}
		
		// foulStreaks counts consecutive calls that have bit 0x4000 in 9-ball. Any other call
		// resets it, and the third in a row queues both the event and the hint message.
		if ((resultFlags & 0x00004000)!=0 && gameMode==2)
		{
			ballInHand=true;
			ballPlaced=false;
			foulStreaks[player]++;
			
			if (foulStreaks[player]==3)
			{
				ruleMessageId=0x00010031;  
				secondMessageId=0x00010037;
				resultFlags |=0x00000608;
				resultFlags |=0x00000200;
				resultFlags |=0x00000400;
				
			}
			else
			{
				
				if ((resultFlags & 0x00000040)==0)
				{
				ruleMessageId=0x00010030;
				System.out.println("R2");
				resultFlags |=0x00000200;
				}
			}
			
		}
		else
			foulStreaks[player]=0;

		if ((resultFlags & 0x00010000)!=0)
			jumpUsed=false;
		
		if ((resultFlags & 0x00000008)!=0)
		{
			characterSprites[playerCharacters[currentPlayer]].animIndex=2;
			characterSprites[playerCharacters[currentPlayer]].redraw=true;
			characterSprites[playerCharacters[1-currentPlayer]].animIndex=1;
			characterSprites[playerCharacters[1-currentPlayer]].redraw=true;
			if (gameType==5 || gameType==4)
			{
				if (playerCharacters[1]==8 || playerCharacters[1]==3 )
					characterSprites[playerCharacters[1-currentPlayer]].animIndex=1;
				else
					characterSprites[playerCharacters[1-currentPlayer]].animIndex=2;
			}
			turnResult = 2;
			if (gameType==1)
				celebrationDone=false;
			if (gameType==1 && careerRecords[saveSlot][3]<minBet && currentPlayer!=0)
		   	   celebrationDone=true;
			
		}
		
		if ((resultFlags & 0x00000010)!=0)
		{
			characterSprites[playerCharacters[currentPlayer]].animIndex=1;
			characterSprites[playerCharacters[currentPlayer]].redraw=true;
			characterSprites[playerCharacters[1-currentPlayer]].animIndex=2;
			characterSprites[playerCharacters[1-currentPlayer]].redraw=true;
			if (gameType==5 || gameType==4)
			{
				if (playerCharacters[1]==7 || playerCharacters[1]==3 || playerCharacters[1]==8 )
					characterSprites[playerCharacters[1]].animIndex=2;
				else
					characterSprites[playerCharacters[1]].animIndex=1;
			}
				
			else
			{
			if (playerCharacters[1]==7 )
				 characterSprites[playerCharacters[1]].animIndex=2;
			}
			turnResult = 3;
			if (gameType==1)
				celebrationDone=false;
			if (gameType==1 && careerRecords[saveSlot][3]<minBet && currentPlayer==0)
		   	   celebrationDone=true;	
		}
		if ((resultFlags & 0x00000020)!=0)
			turnResult = 1;
		
		// The cue ball position is saved before the level is restored and put back afterwards, so
		// the cue ball does not move.
		if ((resultFlags &0x00000001)!=0 ||  (breakDone == false && (resultFlags & 0x00010000)!=0 ))
		{
			breakDone=false;
			if (gameMode == 1)
			  placeInBaulk=true;
			ballInHand=true;
			ballPlaced=false;
			aimRequested = true;
			int[] pos=new int[2];
			pos[0]=cueBall.posX;
			pos[1]=cueBall.posY;
			
			if (gameMode == 0)
			{
				applyThemeFromData();
				restoreLevel(37);
			}
			else
			if (gameMode == 1)
			{
				applyThemeFromData();
				restoreLevel(37);
				applyTheme();
			}
			else
			if (gameMode == 2)
			{
				restoreLevel(44);
			}
			resetRound();
			updateActors();
			showActors();
			cueBall.setPosition(pos[0],pos[1]);
			cueBall.controller.removeFromLayer();
		}
		
		if ( (resultFlags & 0x00000040)!=0 || (resultFlags & 0x00004000)!=0)
		{
			if (gameMode == 1)
			  placeInBaulk=true;
			ballInHand=true;
			ballPlaced=false;
			
			if ((resultFlags & 0x00001000)!=0)
			{
				aimTipShown=true;
				
			}
			
			if ((resultFlags & 0x00000040)!=0)
			{
				aimTipShown=true;
				reactionPending=true;
				reactionType=5;
				reactionFrame=0;
				reactionVisible=false;
				
			}
		}
		 
		if ((resultFlags & 0x00000080)!=0)
		{
			int first,second;
			if ((resultFlags & 0x00000100)!=0)
			{
				first = 1 - currentPlayer;
				second = currentPlayer;
			}
			else
			{
				first =  currentPlayer;
				second = 1 - currentPlayer;
			}
			assignGroups(first, second);
			
		}
		
		// Блокировка клеток
		if (matchStarted!=false && breakDone!=false && (gameMode == 0 || gameMode == 1))
		{
			// A player's group is cleared only when no live kind-1 ball's slotIndex is in its
			// first mask word. Its mask words then become 0x100 (the 8-ball) and its group icon
			// frame 8. slotIndex must stay below 32 for the bit test.
			boolean currentCleared=true,otherCleared=true;
			Actor actor = actorListHead; 
			while (actor !=null)
			{			
				if (actor.kind==1 && !actor.captured)
				{
					
					if ((playerMasks[(currentPlayer<<2)+0] & 1 << actor.slotIndex)!=0)
					   currentCleared=false;
					
					if ((playerMasks[((1-currentPlayer)<<2)+0] & 1 << actor.slotIndex)!=0)
					   otherCleared=false;
					
				}
				actor=actor.nextLoaded;
			}
			if (currentCleared!=false && (resultFlags & 0x00000008)==0 && (resultFlags & 0x00000010)==0)
			{
					eightBallTipPending[currentPlayer]=true;
					playerMasks[(currentPlayer<<2)+1]=0x00000100;
					playerMasks[(currentPlayer<<2)+0]=0x00000100;
	                groupIcons[currentPlayer].frame = 8;				
			}
			if (otherCleared!=false && (resultFlags & 0x00000010)==0 && (resultFlags & 0x00000008)==0)
			{
					eightBallTipPending[1-currentPlayer]=true;
					playerMasks[((1-currentPlayer)<<2)+1]=0x00000100;
					playerMasks[((1-currentPlayer)<<2)+0]=0x00000100;
                    groupIcons[1-currentPlayer].frame = 8;					}
			
		}
		
		if ((resultFlags & 0x00000002)!=0)
		{
			potStreak = 0;
			
			// Once shots run out, the current player's widgets are cleared around
			// switchPlayer. The count is refilled to 2 in UK rules with bit 0x40000,
			// otherwise to 1.
			if (shotsLeft<=0)
			{
			
			characterSprites[playerCharacters[currentPlayer]].animIndex=0;
			characterSprites[playerCharacters[currentPlayer]].redraw=true;	
			iconWidgets[currentPlayer].removeFromLayer();
			switchPlayer();
			characterSprites[playerCharacters[currentPlayer]].animIndex=0;
			characterSprites[playerCharacters[currentPlayer]].redraw=true;	
			iconWidgets[currentPlayer].reinsert();
			
				if (gameMode == 1   && matchStarted !=false && (resultFlags & 0x00040000)!=0)
					shotsLeft=2;
				else
					shotsLeft=1;
			}
			
		}
		else
		{
		 // A call without bit 0x2 lengthens potStreak, used by the bonus below.
		 potStreak++;	
		 lastPlayer=currentPlayer;
		 
		 if (shotsLeft<=0)
		 {
			  shotsLeft=1;
		  
		 }
		}
		
		// matchStarted changes only after the checks above, so those checks see the value from the
		// previous call.
		if ((resultFlags & 0x00000800)!=0)
			matchStarted=false;
		else
		    matchStarted=true;
		
		if ((resultFlags & 0x00020000)!=0 && gameMode == 2)
		{
        
			groupIconsShown = true;
			byte ballTypeOld=targetBallNumber;
			targetBallNumber=getLowestBall();
			groupIcons[currentPlayer].frame = targetBallNumber;
            groupIcons[1-currentPlayer].frame = targetBallNumber;
            
            if (breakDone==true)
            {
            	if (ballTypeOld!=targetBallNumber || targetBallNumber==1)
            	{
            		groupIcons[0].active=false;
            		groupIcons[currentPlayer].reinsert();
            		groupIcons[1-currentPlayer].reinsert();
            		groupIcons[currentPlayer].redraw=true;
            		groupIcons[1-currentPlayer].redraw=true;
            		// Both sides' second mask word becomes the single bit of the new target ball.
            		// currentPlayer<<2|1 equals currentPlayer*4+1.
            		playerMasks[currentPlayer<<2|1]=(1  << targetBallNumber);
            		playerMasks[(1-currentPlayer)<<2|1]=(1  << targetBallNumber);
            		
            	}
            }
            else
            {
                  if     (ballTypeOld!=targetBallNumber || targetBallNumber==1)
                   {
                      playerMasks[currentPlayer<<2|1]=(1 << targetBallNumber) ;
                      playerMasks[(  1-currentPlayer)<<2|1]=(1  << targetBallNumber) ;
                   }            	
            }
           
		}
		
		if (playerTypes[player]==-1 && (gameMode == 2 ||  (resultFlags & 0x00002000)!=0)  && (resultFlags &2)==0 )
		  if (comboCount>0 && breakDone!=false && (resultFlags &0x10)==0 && playKind!=3 && playKind!=56)
		  {
			 // The bonus weight adds comboCount-1, potStreak-1, 1 for a bank pot and 2 for a
			 // combination pot. It maps to reactionType 0 to 3, and 4 or more also gives 3. Example:
			 // comboCount of 3 plus a combination pot gives weight 4, so reactionType 3.
			 // counters[0] keeps counts and counters[1] keeps points for each bonus kind.
			 int weight=0; 
			 reactionType=-1;
			 int textIndex=0;
			 if (comboCount>1)
			 {
				 counters[0][3] += comboCount-1;
				 counters[1][3]+=(comboCount-1)*500; 
				 weight+=(comboCount-1) ;
				 reactionTexts[textIndex++]=getString(0x00020022)+" X"+comboCount   ;  
				 reactionPending=true;
			 }
			
			 if (potStreak>1)
			 {
				 // A streak of exactly 2 adds 2 and 200; each longer streak adds 1 and 100.
				 if (potStreak==2) 
				 {
					 counters[0][2] += 2;
					 counters[1][2]+= 200;
				 }
				 else
				 {
					 counters[0][2]++;
					 counters[1][2]+=100;
				 }
				 weight+=(potStreak-1) ;
				 reactionTexts[textIndex++]=getString(0x00020021)+" x"+potStreak ;
				 reactionPending=true;
			 }
			 if (bankPot)
			 {
				 counters[0][0]++;
				 counters[1][0]+=100;
				 weight++;
				 reactionTexts[textIndex++]=getString(0x0002001f) +"!";
				 reactionPending=true;
			 }
			
			 if (combinationPot!=false)
			 {
				 counters[0][1] += 1; 
				 counters[1][1] += 200;
				 weight+=2;
				 reactionTexts[textIndex]=getString(0x00020020)+"!";
				 reactionPending=true;
			 }
		       switch (weight)
		       {
			     case 0:  {break;}
			     case 1:  { reactionType=0; break;}
			     case 2:  { reactionType=1; break;}
		 	     case 3:  { reactionType=2; break;}
		 	     default: { reactionType=3; break;}
		       }
		       if (reactionType !=-1)
		       {
		    	   reactionPending=true;
		    	   reactionFrame=0;
		    	   reactionVisible=false;
		       }		 
		  }
		
		resetCounters();
		
		// With neither 0x8000 nor 0x1 set, play goes on and the break stands. If it had not stood yet and
		// matchStarted is set, 9-ball offers the push-out and UK rules the group choice.
		if ((resultFlags & 0x00008000)==0 && (resultFlags &0x00000001)==0 && (breakDone ==true || (resultFlags &0x00040000)==0 ))
		{
			if (breakDone == false && matchStarted != false && gameMode == 2)
				pushOutOfferPending=true;
			if (breakDone == false && matchStarted != false && gameMode == 1)
				groupChoicePending=true;
			breakDone=true;
			if (gameMode == 0 || gameMode == 2)
			  placeInBaulk=false;
			if (pushOut!=false && gameMode == 2)
			{		
			   pushOut=false;
			   pushOutOfferPending=false;
			   if ((resultFlags & 0x00000040)!=0)
			      pushOutReplyPending=false;        
			   else
			      pushOutReplyPending=true;        
			}
			
		}  
		else
		{
			breakDone=false;
			if (gameMode == 1)
			  placeInBaulk=true;
			ballInHand=true;
			ballPlaced=false;
		}
		// Messages are queued last, so they carry the final ruleMessageId and secondMessageId.
		if ((resultFlags &0x00000200)!=0)
			queueMessage(ruleMessageId,0);   
		if ((resultFlags &0x00000400)!=0)
			queueMessage(secondMessageId,0);
	}
	
	/**
	 * In UK rules with jumpUsed set, adds bits 0x2, 0x40, 0x200, 0x10000 and 0x40000 for
	 * applyShotResult. Dropping 2 shots to 1 lets the decrement in applyShotResult reach 0, so its
	 * no-shots-left branch runs.
	 */
	static final void handleRetry()
	{
	  if (gameMode == 1)
	  {	
			if (jumpUsed == true)
			{
				if (shotsLeft == 2)
					shotsLeft--;
				
				resultFlags |= 0x00050242;
				ruleMessageId=0x00010030;
				System.out.println("R3");
			}
	  }	
	}
	
	static final boolean isStandardMode()
	{
		if (round >= 1 && round <= 5) { 
			return true;
		} else { 
			return false;
		}
	}
	
	/**
	 * Defaults are roundContactMask -1 and roundShots 1. roundTargetMask is not reset here, so case 12 and any
	 * index above 14 keep the mask from the previous call.
	 */
	static final void setupRoundGoals()
	{
		roundContactMask = -1;
		roundShots = 1;
		switch (round) { 
		case 0:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundTargetMask = 256;	
			break;
		}
		case 1:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundShots = 3;
			break;
		}
		case 2:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundShots = 5;
			break;
		}
		case 3:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundShots = 10;
			break;
		}
		case 4:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundShots = 5;
			roundTargetMask = 15872;
			break;
		}
		case 5:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundShots = 8;
			roundTargetMask = 510;
			break;
		}
		case 6:
		case 7:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundTargetMask = 12;
			break;
		}
		case 8:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundTargetMask = 66;
			break;
		}
		case 9:{
			placeInBaulk = true;
			roundTargetMask = -1;
			roundContactMask = -1;
			roundTargetMask = 12;
			break;
		}
		case 10:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundTargetMask = 16;
			roundContactMask = 17;
			break;
		}
		case 11:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundTargetMask = 2;
			roundContactMask = 7;
			break;
		}
		case 12:{				
			break;
		}
		case 13:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundTargetMask = 48;
			roundContactMask = 49;
			break;
		}
		case 14:{
			roundTargetMask = -1;
			roundContactMask = -1;
			roundTargetMask = 8;
			break;
		}
		}
	
	}

	/**
	 * Flags 0 initialises a state, 1 updates it with keydown, and 2 finalises it.
	 * aiStack[aiDepth] holds the current state; -1 is stored when leaving through states 0,
	 * 5 or 6.
	 */
	final void runAiState(int state, int event, boolean allowTransition)
	{
		switch (state) {
		
		case 0:{
			if (event == 1) {
				if (allowTransition) {
					if (matchStarted!=false && breakDone!=false) {
						runAiState(aiStack[aiDepth], 2, false); // finalize
						aiStack[aiDepth] = 1;
						runAiState(1, 0, false);  // init
					} else {
						runAiState(aiStack[aiDepth], 2, false); // finalize
						aiStack[aiDepth] = -1;
						runAiState(-1, 0, false); // init
					}
				}
			}
			if (event == 0) { // init
				if (matchStarted==false) {
					setVec(shotVector, 0, 0x04000);
					// characterStats has 14 ints per character. Offsets 3 and 4 are scaled by 100>>14 into a
					// range, and a roll within it sets shotPower. Example: 8192 and 16384 give 50
					// and 100, and a roll of 75 gives 0x4000*75/100 = 12288.
					shotPower = 0x4000*(randomInt(((characterStats[14*playerCharacters[currentPlayer]+4]*100)>>14) -
							((characterStats[14*playerCharacters[currentPlayer]+3]*100)>>14)) +
							((characterStats[14*playerCharacters[currentPlayer]+3]*100)>>14)) /100;
				} else if (breakDone==false) {
					if (gameMode == 1){
						int[] pos=makePair(0,0);
						randomSpotInD(pos);
						 cueBall.setPosition(pos[0], pos[1]);
					}
					else
					{
					 cueBall.posX=characterStats[14*playerCharacters[currentPlayer]+9];
					 cueBall.posY=characterStats[14*playerCharacters[currentPlayer]+10];
					}
					int[] toSpot=makePair(1204224-cueBall.posX,-1146880-cueBall.posY);
					setVec(shotVector, toSpot[0], toSpot[1]);
					shotPower = rollSpread(characterStats[14*playerCharacters[currentPlayer]+1]);
				}
				else
					if ( breakDone==true && ballInHand && gameMode == 1 && aimTipShown)
					{
						int[] pos=makePair(0,0);
						randomSpotInD(pos);
						cueBall.setPosition(pos[0], pos[1]);
					}
				
				startPlanning();
				replanCount=0;
				isTransition=false;
				pathIndex= 0;
				aiPassesBack=false;
			}
			break;
		}
		
		case 1:{
			if(event ==1) {
				advancePlanning(2);
				if (aiPaused){ 
					aiPaused=false;
					thoughtBubble.visible = false;
					backLocked=false;
				}
				if(allowTransition) {
					// Only a key newly pressed this frame (pressed but not held before), or
					// pauseRequested, pauses the computer player. The next update resumes it.
					if((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested == true) { 
						pauseRequested = false;
						aiPaused=true;
						thoughtBubble.visible = true;
						thoughtBubble.removeFromLayer();
						backLocked=true;
						pushState(0x001a);
					} else 
					if (gameMode == 1 || ballInHand==false) {
						// Stay in this state while every limit holds; breaking any limit moves to
						// state 5. With ball in hand outside UK rules, the stricter aiStage
						// limit of 2 applies and the cue ball is moved along the path.
						if(aiStage < 9 && bestScore < 8192 && linkCount < 60 && slotCount < 8) {
						} else {
							skipFrameWait= false;
							aiStack[aiDepth] = 5;
							runAiState(5, 0, false); // init
							return;
						}
					} else {
						if(aiStage < 2 && bestScore < 8192 && linkCount < 60 && slotCount < 8) {
						} else {
							 
							// && binds first: leave when pathIndex is -1, or when bestScore reaches 8192
							// with pathIndex not 0.
							if(pathIndex == -1 || bestScore >= 8192  && pathIndex!= 0) {
								skipFrameWait= false;
								aiStack[aiDepth] = 5;
								runAiState(5, 0, false); // init
								return;
							}
							 
							moveAlongPath();
							 
							if(pathIndex != -1) { 
								pathIndex++;
								 
								tryCueShots(1, false);
							}
						}
					}
				}
			}
			if(event ==0){ // init
				skipFrameWait = true;					planPhase = 0;
				// Re-plan 1 forces combination shots on and re-plan 2 bank shots. Otherwise both come
				// from the character's stats at offsets 12 and 13.
				if(replanCount == 1) {
					planBankShots = characterStats[14*playerCharacters[currentPlayer]+12] != 0;
					planComboShots = true;
				} else if (replanCount == 2) {
					planBankShots = true;
					planComboShots = characterStats[14*playerCharacters[currentPlayer]+13] != 0;
				} else {
					planBankShots = characterStats[14*playerCharacters[currentPlayer]+12]!= 0;
					planComboShots = characterStats[14*playerCharacters[currentPlayer]+13]!= 0;
				}
				slotCount = 0;
				linkCount = entryRanges[0][1] + 1;
				aiStage = 0;
				failCount = 0;
				bestSlot = -1;
				bestScore = 0;
				// Rows 1 to 4 of entryRanges are cleared on every init; row 0 supplies linkCount.
				for(int k = 1; k < 5; k++) {
					entryRanges[k][0] = 0;
					entryRanges[k][1] = 0;
				}
				Actor.saveSnapshots(); 
				listCursor=Actor.ballList;
			}
			break;
		}
		
		case 3:{
			if (event == 1) {
				tryCueShots(1, false);
				if (allowTransition) {
					aiStack[aiDepth] = 5;
					runAiState(5, 0, false); // init
				}
			}
			if (event == 0) { // init
				planPhase = 1;
				slotCount = 0;
				linkCount = entryRanges[0][1] + 1;
				// entryRanges[1][0] is set to linkCount as a marker. If queueing leaves it equal,
				// row 1 is cleared; otherwise row 1 ends at linkCount-1.
				entryRanges[1][0] = linkCount;
				Actor.saveSnapshots(); 
				listCursor=Actor.ballList;
				if (ballInHand)
				{
					cueBall.posX=1196032;
		    		cueBall.posY=-3112960;

				}
				
				while (listCursor!=null)
				{
					
					if (!listCursor.captured)
					{
						int type=listCursor.slotIndex;
						if ((playerMasks[(currentPlayer<<2)+0] & 1 << type)!=0)
						{

							// The target lies 139264 units from the ball along the normalised
							// cue-ball-to-ball direction, negated, so it is toward the cue ball.
							int dpos[]=makePair(listCursor.posX-cueBall.posX,listCursor.posY-cueBall.posY);
							normalizeVec(dpos);
							mulVec(dpos,-139264);
							dpos[0]+=listCursor.posX;
							dpos[1]+=listCursor.posY;
							int dvel[]={16384,0,3276,16384};
							queueEntry(listCursor,dpos,null,dvel,null);
							
						}
					}
					listCursor=listCursor.next;
				}
				if (entryRanges[1][0] == linkCount) {
					entryRanges[1][0] = 0;
					entryRanges[1][1] = 0;
				} else {
					entryRanges[1][1] = linkCount-1;
				}	
				bestScore = 0;
				
			}
			break;
		}
		
		case 5:{
			if (event == 1) {
				selectedIndex=bestSlot;
				if (allowTransition) {
					// A negative bestSlot in phase 1 replays state 1, at most three times as
					// counted by replanCount. In 9-ball the pot ball is set first, and
					// target ball 9 leaves isTransition false.
					if (selectedIndex<0 && replanCount < 3 &&  planPhase == 1) {
						if (gameMode == 2){
							setPotBall(targetBallNumber);
							isTransition = targetBallNumber != 9;
						} 
						replanCount++;
						runAiState(aiStack[aiDepth], 2, false); // finalize
						aiStack[aiDepth] = 1;
						runAiState(1, 0, false);  // init
					} else if (selectedIndex<0 &&  planPhase != 1) 
					{
					    if ( gameMode == 1  && !aimTipShown && breakDone && ballInHand && gameMode == 1 )
					    {
					    	aimTipShown=true;
					    	int[] pos = makePair(0,0);
							randomSpotInD(pos);
							cueBall.setPosition(pos[0], pos[1]);
							startPlanning();  
							runAiState(aiStack[aiDepth], 2, false); // finalize
							aiStack[aiDepth] = 1;
							runAiState(1, 0, false);  // init
						}
					    else
					    {
						isTransition = false;
						aiStack[aiDepth] = 3;
						runAiState(3, 0, false);
					    }
					} 
					else if (pushOutReplyPending && selectedIndex<0) { 
						aiPassesBack = true;
						runAiState(aiStack[aiDepth], 2, false); // finalize
						aiStack[aiDepth] = -1;
						runAiState(-1, 0, false); // init
					} else { 
						aiStack[aiDepth]=6;
						runAiState(6, 0, false); // init
					}
					
				}
			}
			break;
		}
		
		case 6:{
			if (event == 1) {
				if (allowTransition) {
					runAiState(aiStack[aiDepth], 2, false); // finalize
					aiStack[aiDepth] = -1;
					runAiState(-1, 0, false); // init
				}
			}
			if (event == 0) { // init
				if (selectedIndex<0) {  
					listCursor=Actor.ballList;
					while (listCursor!=null)
					{
							if (!listCursor.captured)
							{
								int type=listCursor.slotIndex;
								// 9-ball matches against the second mask word and the others
								// against the first. The first live match sets the aim and ends
								// the search, leaving listCursor on that actor.
								if (((gameMode==2) && (((playerMasks[(currentPlayer<<2)+1] & 1 << type)!=0) )) || ((gameMode!=2) && ( ((playerMasks[(currentPlayer<<2)+0] & 1 << type)!=0) )))
								{
									int dpos[]=makePair(listCursor.posX-cueBall.posX,listCursor.posY-cueBall.posY);
									setVec(shotVector, dpos[0], dpos[1]);
									break;
								}
							}
							listCursor=listCursor.next;
					}
					shotPower = 0x3000;
				} else {
					applySlot(selectedIndex);
				}
			}
			break;
		}
		
		}
	
	}


	/**
	 * Runs the game as a stack of numbered states. Each state has an enter, an update and a leave
	 * phase, and most game and menu data lives in the static fields below.
	 */
    // Phase 0 enters a state, phase 1 updates it, phase 2 leaves it.
    final void runStateEvent(int id, int phase, boolean allowTransition) {
        // allowTransition is false when a state is run on behalf of another: as the state below a
        // pushed one, or while the stack is rebuilt by hand. In that case the state updates but
        // must not change the stack.
        switch (id) {
            case 0:
                if (phase == 1) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if (splashFrame == 13) {
                        logoVisible = true;
                    }
                    if (logoVisible) {
                        splashBallX += 15;
                        // The clip widens by 14 pixels per frame from frame 13, uncovering the
                        // logo from the left. It is 84 wide at frame 13 and 294 at frame 28, which
                        // is past the 240-pixel screen.
                        graphics.setClip(0, 160 - getImage(133).getHeight(), 40 + (splashFrame - 12) * 14 + 30, 160 + getImage(133).getHeight());
                        graphics.drawImage(getImage(133), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    drawSideDoors(graphics);
                    // splashCueX rises by 14 for the first 12 frames, then falls by 3 per frame.
                    if (splashFrame < 12) {
                        splashCueX += 14;
                    } else {
                        splashCueX -= 3;
                    }
                    splashFrame++;
                    // Once splashFrame reaches 29, the splash hands over to the loading state with
                    // sceneIndex 0, which then opens state 1.
                    if (allowTransition && splashFrame >= 29) {
                        sceneIndex = 0;
                        nextState = 1;
                        replaceState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    ghostBallSize = 9;
                    aimColors = loadIntArray(aimColors, 26);
                    requestResource(117);
                    requestResource(167);
                    ballImageIds = loadIntArray(ballImageIds, 29);
                    requestResource(133);
                    loadResources(-1);
                    return;
                }
                if (phase == 2) {
                    loadData();
                    loadStrings();
                    loadFonts();
                    releaseResource(117);
                    releaseResource(133);
                    requestResource(18);
                    requestResource(20);
                    requestResource(25);
                    requestResource(23);
                    requestResource(136);
                    // loadStep -1 makes the next entry of the loading state begin at step 0. Any
                    // other value makes it begin at step 2.
                    loadStep = -1;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    // keysDown & ~keysPrev keeps only keys newly pressed this frame. One press
                    // toggles the choice once, however long it is held.
                    if ((keysDown & ~keysPrev & (keyCodes[3] | keyCodes[5] | keyCodes[2] | keyCodes[4])) != 0) {
                        soundChoice = !soundChoice;
                        menuCursor.drawBar(graphics, 0, 0);
                        if (!soundChoice) {
                            // The cursor sits one pixel below the chosen item.
                            menuCursor.posY = menuButtons[2].posY + 1;
                        } else {
                            menuCursor.posY = menuButtons[1].posY + 1;
                        }
                        menuCursor.redraw = true;
                        menuButtons[1].redraw = true;
                        menuButtons[2].redraw = true;
                    }
                    if (allowTransition && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
                        replaceState(74);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    Sprite.loadFrameTables(skins[currentPlayer]);
                    soundChoice = true;
                    initWidgets();
                    // The table image (image 121, loaded with scene 0) is taken once.
                    openPanel(0);
                    layoutPromptItems();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);
                    showSoftkeys(-1, 131090);
                    keyRepeatEnabled = true;
                    return;
                }
                if (phase == 2) {
                    // The toggled choice reaches soundEnabled only when this state is left, after
                    // Select has moved on to state 74.
                    soundEnabled = soundChoice;
                    hideSoftkey(1);
                    menuCursor.removeFromLayer();
                    releaseSprite(menuButtons[0]);
                    releaseSprite(menuButtons[1]);
                    releaseSprite(menuButtons[2]);
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    updateLoading();
                    // Loading ends once loadStep reaches 5. updateLoading runs every frame until
                    // then.
                    if (allowTransition && loadStep >= 5) {
                        replaceState(nextState);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    showSoftkeys(-1, -1);
                    // sceneIndex 1 stops sounds and re-arms music for the state that follows the
                    // load.
                    if (sceneIndex == 1) {
                        stopAllSounds();
                        pauseOnHide = true;
                        musicPending = true;
                    }
                    // For any sceneIndex other than 0, data that isSceneLoaded already reports skips the
                    // load and moves straight to nextState. sceneIndex 0 always runs the steps.
                    if (isSceneLoaded(sceneIndex) && sceneIndex != 0) {
                        replaceState(nextState);
                        return;
                    }
                    if (loadStep == -1) {
                        loadStep = 0;
                    } else {
                        loadStep = 2;
                    }
                    skipFrameWait = true;
                    return;
                }
                if (phase == 2) {
                    skipFrameWait = false;
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    if (playResume) {
                        playResume = false;
                        showSoftkeys(-1, 131094);
                    }
                    refreshScreen();
                    cueStick.updateSprite();
                    if (allowTransition) {
                        // The checks run in a fixed order each frame: pending messages first, then
                        // panning the view to the current side, then the next aim or shot state.
                        // Each push returns, so at most one happens per frame.
                        if (!messagesDone()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != currentPlayer) {
                            viewSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        if (!shotReady) {
                            resetShot();
                            // A playerTypes entry of -1 goes to the human's state 16; any other value
                            // goes to the computer's state 44. playResume restores the softkeys when
                            // this state is resumed.
                            if (playerTypes[currentPlayer] == -1) {
                                playResume = true;
                                pushState(16);
                                return;
                            }
                            playResume = true;
                            pushState(44);
                            return;
                        }
                        playResume = true;
                        pushState(19);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    loadCharacter(playerCharacters[0]);
                    loadCharacter(playerCharacters[1]);
                    fromSpinPanel = false;
                    playResume = false;
                    startLag();
                    // In menuGameMode 2, gameType becomes 3 when side 1's playerTypes entry is not -1,
                    // and 2 otherwise. State 72 applies the same rule when it is left.
                    if (menuGameMode == 2) {
                        gameType = playerTypes[1] != -1 ? 3 : 2;
                    }
                    return;
                }
                if (phase == 2) {
                    cueStick.controller.removeFromLayer();
                    aimMarker.removeFromLayer();
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    refreshScreen();
                    if (allowTransition) {
                        if (!messagesDone()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != currentPlayer) {
                            viewSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        if (returnsPending) {
                            int[] position = new int[2];
                            // step is local, so every update starts its search upward again, even
                            // if an earlier search reversed it.
                            int step = 139264;
                            // Slots are scanned from 15 down to 1, so slot 0 is never returned by
                            // this loop. Only the highest pending slot is handled per update,
                            // because the branch returns after pushing the move state.
                            for (int slot = 15; slot > 0; slot--) {
                                if ((returnMask >> slot & 1) != 0) {
                                    Actor actor = balls[slot];
                                    // The ball is placed on a fixed entry column at x 1204224,
                                    // starting at y -1146880. It then slides along y in steps of
                                    // 139264 until Actor.isOverlapping reports a free spot.
                                    int startY = -1146880;
                                    // The ball's current position is remembered so it can be
                                    // animated from there to the entry spot.
                                    setVec(position, actor.posX, actor.posY);
                                    actor.posX = 1204224;
                                    actor.posY = startY;
                                    // Search along the entry line for a free spot.
                                    while (Actor.isOverlapping(actor)) {
                                        actor.posY += step;
                                        // Going up from -1146880 takes six steps to reach -311296,
                                        // which is at or past -331776. The search then jumps to
                                        // -1286144 and the step turns negative, so it carries on
                                        // downward from there. The loop ends only when isOverlapping
                                        // returns false.
                                        if (actor.posY >= -331776) {
                                            actor.posY = -1286144;
                                            step = -step;
                                        }
                                    }
                                    actor.finished = false;
                                    actor.captured = false;
                                    actor.target = null;
                                    actor.weight = 3;
                                    actor.controller.setAnimation(2);
                                    // startPoint records the entry spot as the end of the move, and
                                    // the ball is put back at its remembered position, so it slides
                                    // from there back onto the table.
                                    setVec(actor.startPoint, actor.posX, actor.posY);
                                    actor.setPosition(position[0], position[1]);
                                    movingActor = actor;
                                    // nextState -1 tells the move state to pop back here when the
                                    // move ends, instead of pushing another state.
                                    nextState = -1;
                                    // The bit is cleared before the push, so the next update of
                                    // this state moves on to the next pending slot. Once no bits
                                    // remain, the loop falls through and returnsPending is
                                    // cleared.
                                    returnMask &= ~(1 << slot);
                                    pushState(58);
                                    return;
                                }
                            }
                            returnsPending = false;
                        }
                        // Before the break stands, aimRequested sends the cue ball through a placement state.
                        // That is state 8 when playerTypes is -1 and state 43 otherwise.
                        if (aimRequested && !breakDone) {
                            movingActor = cueBall;
                            nextState = playerTypes[currentPlayer] == -1 ? 8 : 43;
                            ballInHand = true;
                        }
                        if (ballInHand && !ballPlaced) {
                            resetShot();
                            movingActor = cueBall;
                            nextState = playerTypes[currentPlayer] == -1 ? 8 : 43;
                            // State 43 is placed on the stack and entered directly, without
                            // calling pushState.
                            if (nextState == 43) {
                                stateDepth++;
                                stateStack[stateDepth] = 43;
                                runStateEvent(43, 0, false);
                                return;
                            }
                            // On the state-8 path the ball's move ends at the fixed spot that
                            // state 43 also uses once the break stands.
                            setVec(cueBall.startPoint, 1196032, -3112960);
                            pushState(58);
                            return;
                        }
                        // With no shot ready, contactSoundsOn is cleared and an aim state is pushed.
                        // Once shotReady is set, the power state 18 follows instead.
                        if (!shotReady) {
                            contactSoundsOn = false;
                            resetShot();
                            if (playerTypes[currentPlayer] == -1) {
                                pushState(9);
                                return;
                            }
                            pushState(44);
                            return;
                        }
                        pushState(18);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    unloadAllCharacters();
                    loadCharacter(playerCharacters[0]);
                    // Sprite slots 0 up to the larger character index are filled. Both playing characters
                    // load their own sprite, and every other slot shares side 0's character sprite once that
                    // is loaded, so lookups by a lower index find one. With characters 2 and 5, slots
                    // 0, 1, 3 and 4 share character 2's sprite.
                    int last = playerCharacters[0] > playerCharacters[1] ? playerCharacters[0] : playerCharacters[1];
                    for (int slot = 0; slot <= last; slot++) {
                        if (playerCharacters[0] != slot && playerCharacters[1] != slot) {
                            if (characterSprites[playerCharacters[0]] != null) {
                                characterSprites[slot] = characterSprites[playerCharacters[0]];
                            }
                        } else {
                            loadCharacter(slot);
                        }
                    }
                    ballPlaced = false;
                    startLevel();
                    return;
                }
                if (phase == 2) {
                    stopAllSounds();
                    resetSprites();
                    // Balls still rolling when play is quit must not roll on in the next frame.
                    stopBalls();
                    return;
                }
                return;
            case 5:
                if (phase == 1) {
                    refreshScreen();
                    if (allowTransition) {
                        // A pause is deferred while dialogTextId is still 22, the value set for the
                        // pre-play prompt just below.
                        if (pauseRequested && dialogTextId != 22) {
                            pauseRequested = false;
                            pushState(26);
                            return;
                        }
                        if (!messagesDone()) {
                            pushState(40);
                            return;
                        }
                        if (prePlayPrompt) {
                            prePlayPrompt = false;
                            dialogTextId = 22;
                            pushState(28);
                            return;
                        }
                        if (viewSide != currentPlayer) {
                            viewSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        if (returnsPending) {
                            int[] position = new int[2];
                            int step = 139264;
                            for (int slot = 15; slot > 0; slot--) {
                                if ((returnMask >> slot & 1) != 0) {
                                    Actor actor = balls[slot];
                                    int startY = -1146880;
                                    setVec(position, actor.posX, actor.posY);
                                    actor.posX = 1204224;
                                    actor.posY = startY;
                                    while (Actor.isOverlapping(actor)) {
                                        actor.posY += step;
                                        if (actor.posY >= -331776) {
                                            actor.posY = -1286144;
                                            step = -step;
                                        }
                                    }
                                    actor.finished = false;
                                    actor.captured = false;
                                    actor.target = null;
                                    actor.weight = 3;
                                    actor.controller.setAnimation(2);
                                    setVec(actor.startPoint, actor.posX, actor.posY);
                                    actor.setPosition(position[0], position[1]);
                                    movingActor = actor;
                                    nextState = -1;
                                    returnMask &= ~(1 << slot);
                                    pushState(58);
                                    return;
                                }
                            }
                            returnsPending = false;
                        }
                        if (ballInHand && !ballPlaced) {
                            movingActor = cueBall;
                            nextState = 8;
                            pushState(58);
                            return;
                        }
                        // Here contactSoundsOn follows shotReady: false while aiming, true once a shot
                        // is set.
                        contactSoundsOn = shotReady;
                        if (!shotReady) {
                            resetShot();
                            pushState(9);
                            return;
                        }
                        pushState(18);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    loadCharacter(playerCharacters[0]);
                    loadCharacter(playerCharacters[1]);
                    startRound();
                    return;
                }
                if (phase == 2) {
                    stopAllSounds();
                    if (groupIcons[0].isInLayer()) {
                        groupIcons[0].removeFromLayer();
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    if (allowTransition) {
                        if (!messagesDone()) {
                            pushState(40);
                            return;
                        }
                        // playKind 3 is the value set by state 72. turnResult 2 restarts play in
                        // state 4; any other result plays music and asks through dialog 24.
                        if (playKind == 3) {
                            sceneDirty = true;
                            if (turnResult == 2) {
                                resetState(4);
                                return;
                            }
                            stopAllSounds();
                            playSoundIfOn(3, true, 1);
                            dialogTextId = 24;
                            pushState(28);
                            return;
                        }
                        // playKind 56 simply returns to the state below.
                        if (playKind == 56) {
                            popState();
                            return;
                        }
                        if (gameType != 1) {
                            if (winner == 0 && gameType != 2) {
                                // This replaces the two top stack entries with one. The leave
                                // phase runs for this state, the slot is cleared to -1 and the
                                // depth drops, then the leave phase runs for the state below.
                                // State 7 takes that lower slot and is entered. The two blocks
                                // that follow repeat the pattern, one for state 7 and one for
                                // state 61.
                                runStateEvent(stateStack[stateDepth], 2, false);
                                stateStack[stateDepth--] = -1;
                                runStateEvent(stateStack[stateDepth], 2, false);
                                stateStack[stateDepth] = 7;
                                runStateEvent(7, 0, false);
                                return;
                            }
                            // In gameType 2 the cup screen follows a win by the side being viewed,
                            // not a win by side 0.
                            if (winner == viewSide && gameType == 2) {
                                runStateEvent(stateStack[stateDepth], 2, false);
                                stateStack[stateDepth--] = -1;
                                runStateEvent(stateStack[stateDepth], 2, false);
                                stateStack[stateDepth] = 7;
                                runStateEvent(7, 0, false);
                                return;
                            }
                            runStateEvent(stateStack[stateDepth], 2, false);
                            stateStack[stateDepth--] = -1;
                            runStateEvent(stateStack[stateDepth], 2, false);
                            stateStack[stateDepth] = 61;
                            runStateEvent(61, 0, false);
                            return;
                        }
                        // gameType 1 runs the celebration state 57 once before the result. Its
                        // leave phase sets celebrationDone.
                        if (!celebrationDone) {
                            pushState(57);
                            return;
                        }
                        if (winner == 0) {
                            replaceState(7);
                            return;
                        }
                        runStateEvent(stateStack[stateDepth], 2, false);
                        stateStack[stateDepth--] = -1;
                        runStateEvent(stateStack[stateDepth], 2, false);
                        stateStack[stateDepth] = 61;
                        runStateEvent(61, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    cueStick.controller.animIndex = 1;
                    // Side 0 wins when side 0 ends with turnResult 2 or side 1 ends with
                    // turnResult 3. Every other combination, including turnResult 0, sets winner
                    // to 1.
                    if (currentPlayer == 0 && turnResult == 2 || currentPlayer == 1 && turnResult == 3) {
                        winner = 0;
                    } else {
                        winner = 1;
                    }
                    // A result message is queued only outside playKind 3. Its id is offset by
                    // characterMessageBase for side 1's character.
                    if (playKind != 3 && (gameType == 1 || gameType == 0)) {
                        if (winner == 0) {
                            queueMessage(917506 + characterMessageBase[playerCharacters[1]], 1);
                        } else {
                            queueMessage(917505 + characterMessageBase[playerCharacters[1]], 1);
                        }
                    }
                    if (playKind != 3 && gameType == 4) {
                        if (winner == 0) {
                            queueMessage(917507 + characterMessageBase[playerCharacters[1]], 1);
                            return;
                        }
                        queueMessage(917508 + characterMessageBase[playerCharacters[1]], 1);
                    }
                    return;
                }
                if (phase == 2) {
                    characterSprites[playerCharacters[1]].setAnimation(0);
                    characterSprites[playerCharacters[0]].setAnimation(0);
                    cueStick.controller.removeFromLayer();
                    resetPlayers();
                    if (gameType != 5) {
                        resetSprites();
                    }
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    // Any newly pressed key, or the timer running out, closes the result.
                    if (allowTransition && ((keysDown & ~keysPrev) != 0 || timeExpired())) {
                        switch (gameType) {
                            case 0:
                                {
                                    popupImage.removeFromLayer();
                                    // A result that grants unlocks for side 1's character saves progress and
                                    // shows the unlock screen. Otherwise dialog 28 asks what comes next.
                                    if (grantUnlocks(playerCharacters[1], false)) {
                                        saveSettings();
                                        replaceState(64);
                                        return;
                                    }
                                    dialogTextId = 28;
                                    pushState(28);
                                    return;
                                }
                            case 1:
                                {
                                    popupImage.removeFromLayer();
                                    int level;
                                    // The prefix increment binds before the shift, so level is the
                                    // new counter value halved. A counter going from 15 to 16
                                    // gives level 8, which ends the career. careerFinished keeps
                                    // the ending from running twice.
                                    if ((level = ++careerRecords[saveSlot][4] >> 1) > 7 && !careerFinished) {
                                        stopAllSounds();
                                        careerRecords[saveSlot][0] = 4;
                                        careerFinished = true;
                                        pageKind = 1;
                                        confirmWithSelect = true;
                                        saveCareer(saveSlot);
                                        saveSettings();
                                        resetState(66);
                                        return;
                                    }
                                    attempts = 3;
                                    careerRecords[saveSlot][5] = attempts;
                                    selectLevel();
                                    if (!careerIntroShown) {
                                        careerIntroShown = true;
                                        replaceState(67);
                                        return;
                                    }
                                    // When the intro was shown earlier, control leaves the switch
                                    // into the shared block below. For menuGameMode 1 that block runs
                                    // the same counter step and end-of-career test.
                                    break;
                                }
                            case 2:
                            case 3:
                                {
                                    popupImage.removeFromLayer();
                                    dialogTextId = 28;
                                    pushState(28);
                                    return;
                                }
                            case 4:
                                break;
                            case 5:
                                {
                                    popupImage.removeFromLayer();
                                    resetState(37);
                                    return;
                                }
                            default:
                                return;
                        }
                        attempts = 3;
                        popupImage.removeFromLayer();
                        if (menuGameMode == 1) {
                            int level;
                            if ((level = ++careerRecords[saveSlot][4] >> 1) > 7 && !careerFinished) {
                                stopAllSounds();
                                careerRecords[saveSlot][0] = 4;
                                careerFinished = true;
                                pageKind = 1;
                                confirmWithSelect = true;
                                saveCareer(saveSlot);
                                saveSettings();
                                resetState(66);
                                return;
                            }
                            careerRecords[saveSlot][5] = 3;
                            selectLevel();
                            sceneIndex = 1;
                            resetState(2);
                            return;
                        }
                        // The next round is taken only if its bit is set in roundUnlockMask.
                        // Otherwise the increment is undone and the round list opens instead. For
                        // example, from round 5 with bit 6 set, round becomes 6 and play
                        // continues.
                        if ((roundUnlockMask & 1 << ++round) == 0) {
                            round--;
                            subMenu = 3;
                            resetState(38);
                            return;
                        }
                        gameMode = 3;
                        nextState = 5;
                        sceneIndex = 1;
                        // From round 6 on, side 1 is given character round - 6 before side 0 is chosen.
                        // Side 0 gets character 4 at round 6 and character 0 otherwise, so round 7 pairs
                        // character 0 against character 1.
                        if (round >= 6) {
                            currentPlayer = 1;
                            characterSprites[playerCharacters[currentPlayer]].removeFromLayer();
                            selectCharacter(0 + (round - 6));
                        }
                        currentPlayer = 0;
                        lastPlayer = 1;
                        characterSprites[playerCharacters[currentPlayer]].removeFromLayer();
                        selectCharacter(round == 6 ? 4 : 0);
                        resetState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    requestRedraw(true);
                    showSoftkeys(-1, 131093);
                    stopAllSounds();
                    playSoundIfOn(2, true, 1);
                    finishMatch();
                    if (characterSprites[playerCharacters[1]] != null) {
                        characterSprites[playerCharacters[1]].active = true;
                    }
                    return;
                }
                if (phase == 2) {
                    if (menuGameMode == 1) {
                        saveCareer(saveSlot);
                        saveSettings();
                    }
                    stopAllSounds();
                    clearTimer();
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    // moveLabel blinks as bit 3 of tick flips every 8 frames: 8 frames shown, then
                    // 8 frames hidden.
                    if ((tick & 8) != 0) {
                        moveLabel.reinsert();
                    } else {
                        moveLabel.removeFromLayer();
                    }
                    // After a pause the ball and guide were left locked. They are unlocked here on
                    // the first frame back.
                    if (freeMoveResume) {
                        freeMoveResume = false;
                        cueBall.controller.active = false;
                        guideActor.controller.active = false;
                    }
                    if (!messagesDone()) {
                        moveLabel.removeFromLayer();
                        pushState(40);
                        return;
                    }
                    refreshScreen();
                    updateFreeMove();
                    if (isDragging()) {
                        // While dragging, the speed ramps by 4096 per frame from 16384 to the cap
                        // of 65536, which takes 12 frames. It drops back to 16384 on release.
                        moveSpeed = Math.min(moveSpeed + 4096, 65536);
                    } else {
                        moveSpeed = 16384;
                    }
                    cueBall.updateSprite();
                    guideActor.updateSprite();
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            freeMoveResume = true;
                            cueBall.controller.active = true;
                            guideActor.controller.active = true;
                            moveLabel.removeFromLayer();
                            pushState(26);
                            return;
                        }
                        // The placement is accepted only where the ball is not blocked.
                        if ((keysDown & ~keysPrev & keyCodes[0]) != 0 && !Actor.isOverlapping(cueBall)) {
                            guideActor.controller.setAnimation(0);
                            playSound(8, false, 1);
                            ballPlaced = true;
                            aimDirty = true;
                            popState();
                            return;
                        }
                        // This test uses keysDown alone, not a new press, so holding key 18
                        // triggers it on any frame. UK rules never get it.
                        if (gameMode != 1 && (keysDown & keyCodes[18]) != 0) {
                            moveLabel.removeFromLayer();
                            pushState(42);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    resetCueBall();
                    moveLabel = allocSprite(wrapText(getString(131073), 148));
                    moveLabel.setStateFull(39, 73 + tableX - 1, 230 + tableY, -99, -99, 1, 8, 2, false);
                    return;
                }
                if (phase == 2) {
                    releaseSprite(moveLabel);
                    cueBall.controller.setPriority(1);
                    cueStick.updateSprite();
                    if (aimRequested) {
                        aimRequested = false;
                        requestRedraw(true);
                        cueStick.controller.reinsert();
                    }
                    // Leaving marks the guide as resting and sets ballPlaced. The parent state's
                    // ballInHand && !ballPlaced test then no longer routes back here.
                    guideActor.captured = true;
                    ballPlaced = true;
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    // The state below is updated first with transitions off, so the scene keeps
                    // running under this view without changing the stack. States 10 and 16 through
                    // 22 and 44 do the same.
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    if (allowTransition) {
                        if (viewResume) {
                            aimDirty = true;
                            viewResume = false;
                            cueStick.controller.active = false;
                        }
                        if (!messagesDone()) {
                            viewResume = true;
                            cueBall.controller.active = true;
                            pushState(40);
                            return;
                        }
                        if (viewSide != currentPlayer) {
                            viewResume = true;
                            cueBall.controller.active = true;
                            viewSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        if (aimRequested && ballInHand) {
                            cueBall.startPoint[0] = cueBall.posX;
                            cueBall.startPoint[1] = cueBall.posY;
                            movingActor = cueBall;
                            viewResume = true;
                            pushState(58);
                            return;
                        }
                        if (stepPending && lessonBall > 0) {
                            // Lesson 4 alternates lessonBall between 3 and 0 on each step.
                            // Every other lesson clears it.
                            if (lesson == 4) {
                                if (lessonBall != 3) {
                                    lessonBall = 3;
                                } else {
                                    lessonBall = 0;
                                }
                            } else {
                                lessonBall = 0;
                            }
                            stepPending = false;
                            // tutorialStep is raised before it is used, so the first step shows
                            // entry 2 of the lesson's message list.
                            tutorialStep++;
                            viewResume = true;
                            cueBall.controller.active = true;
                            queueMessage(tutorialMessages[lesson][1 + tutorialStep], 1);
                            pushState(40);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[0]) != 0) {
                            replaceState(17);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[17]) != 0 && !viewLocked) {
                            replaceState(10);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            if (targetRing != null) {
                                targetRing.removeFromLayer();
                            }
                            viewResume = true;
                            cueBall.controller.active = true;
                            pushState(26);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            if (gameType == 5 && !trainingMode) {
                                subMenu = 9;
                                resetState(38);
                                return;
                            }
                            if (ballInHand) {
                                aimRequested = true;
                            }
                        }
                        if (gameMode != 1 && (keysDown & keyCodes[18]) != 0) {
                            viewResume = true;
                            pushState(42);
                            return;
                        }
                    }
                    if (ballInHand && !isSoftkeyShown(0)) {
                        showSoftkeys(131095, 131094);
                    }
                    // An aim move from the last frame is stopped before this frame's keys are
                    // read. Movement therefore lasts only while a key keeps it going.
                    if (aimMoving) {
                        endAimMove();
                    }
                    aimMoving = false;
                    // Keys 12 and 13, held, rotate at a speed that ramps from 4096 by 4096 per
                    // frame, reaching 65536 after 15 frames. Key 14 rotates a fixed 2097152 per
                    // press, and keys 15 and 16 cycle the target. Only the first matching key acts in
                    // a frame.
                    if (isKeyDown(keyCodes[12])) {
                        aimMoving = true;
                        rotateAim(rotateSpeed);
                    } else if (isKeyDown(keyCodes[13])) {
                        aimMoving = true;
                        rotateAim(-rotateSpeed);
                    } else if ((keysDown & ~keysPrev & keyCodes[14]) != 0) {
                        aimMoving = true;
                        rotateAim(2097152);
                    } else if ((keysDown & ~keysPrev & keyCodes[15]) != 0) {
                        aimMoving = true;
                        cycleTarget(1);
                    } else if ((keysDown & ~keysPrev & keyCodes[16]) != 0) {
                        aimMoving = true;
                        cycleTarget(-1);
                    }
                    if (aimMoving) {
                        aimMarker.animIndex = 0;
                        aimDirty = true;
                        rotateSpeed = Math.min(rotateSpeed + 4096, 65536);
                        cueStick.updateSprite();
                    } else {
                        rotateSpeed = 4096;
                    }
                    // The target ring shows after the break in 8-ball or UK rules, and always in
                    // 9-ball, but only while targetBallNumber is non-zero. The sprite is created
                    // once and kept.
                    if ((breakDone && (gameMode == 0 || gameMode == 1) || gameMode == 2) && targetBallNumber != 0) {
                        if (targetRing == null) {
                            targetRing = new Sprite();
                            targetRing.setStateFull(89, 0, 0, -99, -99, -99, 1, 0, true);
                        }
                        targetRing.frame = (short) targetBallNumber;
                        if (playerTypes[currentPlayer] == -1) {
                            // For a playerTypes entry of -1 the ring blinks on alternate frames.
                            if ((tick & 1) == 0) {
                                targetRing.reinsert();
                            } else {
                                targetRing.removeFromLayer();
                            }
                        }
                        targetRing.redraw = true;
                    }
                    return;
                }
                if (phase == 0) {
                    aimDirty = true;
                    viewResume = false;
                    // Softkeys: outside gameType 5 the left key appears only with ball in hand. In
                    // gameType 5, ball in hand uses 131089 instead of 131095.
                    if (!ballInHand && gameType != 5) {
                        showSoftkeys(-1, 131094);
                    } else if (gameType != 5) {
                        showSoftkeys(131095, 131094);
                    } else if (ballInHand) {
                        showSoftkeys(131089, 131094);
                    } else {
                        showSoftkeys(-1, 131094);
                    }
                    jumpUsed = false;
                    resetShot();
                    setBallSprites(true, true, true, false);
                    iconWidgets[0].removeFromLayer();
                    iconWidgets[1].removeFromLayer();
                    cueStick.controller.reinsert();
                    cueStick.updateSprite();
                    aimMarker.animIndex = 0;
                    aimMarker.reinsert();
                    cueBall.controller.active = false;
                    fromSpinPanel = false;
                    buildSortedTargets();
                    requestRedraw(true);
                    return;
                }
                if (phase == 2) {
                    viewResume = false;
                    if (targetRing != null && targetRing.isInLayer()) {
                        targetRing.removeFromLayer();
                    }
                    aimMarker.removeFromLayer();
                    cueBall.controller.active = true;
                    cueStick.controller.animIndex = 1;
                    requestRedraw(true);
                    return;
                }
                return;
            case 10:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    if (!isSoftkeyShown(0)) {
                        showSoftkeys(131098, 131094);
                    }
                    // Held direction keys move the spin offset by 16384 per frame, on one axis per frame,
                    // testing right, left, up and down in that order.
                    if (isKeyDown(keyCodes[22])) {
                        addSpin(16384, 0);
                    } else if (isKeyDown(keyCodes[21])) {
                        addSpin(-16384, 0);
                    } else if (isKeyDown(keyCodes[19])) {
                        addSpin(0, -16384);
                    } else if (isKeyDown(keyCodes[20])) {
                        addSpin(0, 16384);
                    }
                    if (allowTransition) {
                        if (!messagesDone()) {
                            pushState(40);
                            return;
                        }
                        if (viewSide != currentPlayer) {
                            viewSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            pushState(26);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0 || (keysDown & ~keysPrev & keyCodes[17]) != 0) {
                            spinPanel.removeFromLayer();
                            cueStick.controller.active = false;
                            aimMarker.active = false;
                            cueBall.controller.active = false;
                            spinPanelShown = false;
                            fromSpinPanel = false;
                            sceneDirty = true;
                            replaceState(9);
                            return;
                        }
                        // Key 23 toggles the jump shot unless jumpLocked is set. In lesson 3 during
                        // playKind 56, switching it on queues a message.
                        if ((keysDown & ~keysPrev & keyCodes[23]) != 0 && !jumpLocked) {
                            jumpShot = !jumpShot;
                            if (playKind == 56 && lesson == 3 && jumpShot) {
                                queueMessage(65557, spinPanel.isInLayer() ? 2 : 1);
                            }
                            spinPanel.redraw = true;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[0]) != 0) {
                            spinPanel.removeFromLayer();
                            spinPanelShown = false;
                            replaceState(17);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    requestRedraw(true);
                    showSoftkeys(131098, 131094);
                    showSpinPanel();
                    return;
                }
                return;
            case 16:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    cueStick.updateSprite();
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[0]) != 0) {
                            replaceState(17);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            pushState(26);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    powerLevel = 0;
                    cueBall.controller.redraw = true;
                    requestRedraw(true);
                    keyRepeatEnabled = false;
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    if (aimResume) {
                        showSoftkeys(131098, 131094);
                        aimResume = false;
                        iconWidgets[currentPlayer].reinsert();
                        cueStick.controller.active = false;
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            aimResume = true;
                            iconWidgets[currentPlayer].removeFromLayer();
                            cueStick.controller.active = true;
                            pushState(26);
                            return;
                        }
                        // Select sets shotReady and pops. The play state below sees shotReady and
                        // pushes the power state.
                        if ((keysDown & ~keysPrev & keyCodes[0]) != 0) {
                            shotReady = true;
                            popState();
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            powerLevel = 0;
                            cueStick.updateSprite();
                            sceneDirty = true;
                            // Back clears the power gauge. A power state entered from the spin panel goes back to
                            // the spin panel instead of popping.
                            if (fromSpinPanel) {
                                replaceState(10);
                                return;
                            }
                            if (gameType == 5) {
                                trainingPhase = 0;
                            }
                            popState();
                            return;
                        }
                    }
                    cueStick.updateSprite();
                    updatePulse();
                    // shotPower keeps this frame's powerLevel. The shot state reads it for strongShot,
                    // and the scripted states restore powerLevel from it.
                    shotPower = powerLevel;
                    keyRepeatEnabled = false;
                    return;
                }
                if (phase == 0) {
                    aimResume = false;
                    showSoftkeys(131098, 131094);
                    iconWidgets[currentPlayer].active = false;
                    iconWidgets[currentPlayer].reinsert();
                    cueStick.controller.animIndex = 5;
                    bounceUp = true;
                    powerLevel = 0;
                    cueStick.updateSprite();
                    requestRedraw(true);
                    return;
                }
                if (phase == 2) {
                    cueStick.controller.animIndex = 1;
                    keyRepeatEnabled = true;
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    if (powerResume) {
                        powerResume = false;
                        iconWidgets[currentPlayer].active = false;
                    }
                    cueStick.updateSprite();
                    // The cue shows animation 9 when cueDistance is exactly 69632, and animation 8
                    // whenever cueDistance is above powerThreshold.
                    if (cueDistance == 69632) {
                        cueStick.controller.animIndex = 9;
                    } else if (cueDistance > powerThreshold) {
                        cueStick.controller.animIndex = 8;
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[1]) == 0 && !pauseRequested) {
                            // Before the break stands, a preview runs until flightCount equals 3. When
                            // flightTimer runs out, the flight is computed at count 0, stepped,
                            // and the timer is set to 50. Otherwise physics advances up to twice
                            // per frame, stopping once the timer goes negative.
                            if (flightDelay != -1 && !breakDone && flightCount != 3) {
                                if (flightTimer <= 0) {
                                    if (flightCount < 3) {
                                        if (flightCount == 0) {
                                            computeFlight();
                                        }
                                        stepFlight();
                                    }
                                    flightTimer = 50;
                                    return;
                                }
                                for (int i = 0; i < 2; i++) {
                                    flightTimer = Actor.advance(Actor.snapshotList, flightTimer, true);
                                    if (flightTimer < 0) {
                                        return;
                                    }
                                }
                                return;
                            }
                            // With no preview running, cueDistance above powerThreshold moves on to the
                            // shot. frameContacts is saved first so state 20 can restore it after its
                            // replay.
                            if (cueDistance > powerThreshold) {
                                savedContacts = frameContacts;
                                replaceState(19);
                                return;
                            }
                            return;
                        }
                        powerResume = true;
                        iconWidgets[currentPlayer].active = true;
                        pushState(26);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    initPower();
                    return;
                }
                if (phase == 2) {
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    if (shotResume) {
                        cueStick.controller.animIndex = 4;
                        iconWidgets[currentPlayer].active = false;
                        shotResume = false;
                    }
                    cueStick.updateSprite();
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            shotResume = true;
                            cueStick.controller.animIndex = 0;
                            iconWidgets[currentPlayer].active = true;
                            pushState(26);
                            return;
                        }
                        // The shot fires once cueDistance is at or below 69632. Before the break stands, it
                        // goes to the replay state 20; after it, straight to the live flight state 21.
                        if (cueDistance <= 69632) {
                            if (powerLevel > 8192) {
                                // Once the break stands, with a playerTypes entry of -1, powerLevel above 15485
                                // and no jump used, shakeTimer is set to 8. powerLevel at or
                                // below 8192 clears shakeTimer.
                                if (playerTypes[currentPlayer] == -1 && breakDone && powerLevel > 15485 && !jumpUsed) {
                                    shakeTimer = 8;
                                }
                                playSound(10, true, 1);
                            } else {
                                shakeTimer = 0;
                                playSound(10, true, 1);
                            }
                            if (!breakDone) {
                                replaceState(20);
                                return;
                            }
                            replaceState(21);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    iconWidgets[currentPlayer].active = false;
                    // shotPower at or above 13108 marks strongShot for this shot. The leave phase
                    // clears it again.
                    if (shotPower >= 13108) {
                        strongShot = true;
                    }
                    shotResume = false;
                    cueStick.controller.animIndex = 4;
                    showSoftkeys(-1, 131094);
                    return;
                }
                if (phase == 2) {
                    powerLevel = 0;
                    cueStick.controller.animIndex = 10;
                    aimMarker.removeFromLayer();
                    aimMarker.active = false;
                    // Leaving sets shotDelay to 750 and locks the name labels and group icon 1 for the
                    // flight.
                    shotDelay = 750;
                    sceneDirty = true;
                    nameLabels[0].active = true;
                    nameLabels[0].redraw = true;
                    groupIcons[0].redraw = true;
                    groupIcons[1].active = true;
                    nameLabels[1].active = true;
                    nameLabels[1].redraw = true;
                    groupIcons[1].redraw = true;
                    strongShot = false;
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    updateShake();
                    if (allowTransition) {
                        if (flightDelay != -1 && !breakDone) {
                            // flightDelay counts frames in which physics is stepped by 50 before
                            // the recorded flights are replayed.
                            if (flightDelay > 0) {
                                Actor.advanceBalls(50);
                                cueStick.updateSprite();
                                flightDelay--;
                                return;
                            }
                            if (flightIndex < flightCount) {
                                if (flightIndex == 0) {
                                    // On the first replay frame, 32 entries of trajectory are
                                    // copied into flightPositions.
                                    System.arraycopy(flightStart, 0, flightPositions, 0, 32);
                                    if (cueBall.sideSpin >= 9780) {
                                        shakeTimer = 8;
                                    }
                                }
                                // Contacts play a sound and stamp contactSoundTime. State 21 sets
                                // contactSoundsOn again 600 ms later.
                                if (frameContacts > 0) {
                                    playSound(5, true, 1);
                                    contactSoundTime = frameTime;
                                    contactSoundsOn = false;
                                }
                                replayFlight();
                                return;
                            }
                            // After the replay, each moving actor goes back to its saved frame and
                            // non-resting actors are updated. frameContacts then returns to the value
                            // saved before the replay.
                            for (Actor moving = Actor.ballList; moving != null; moving = moving.next) {
                                moving.copyFrom(moving.snapshot);
                            }
                            for (Actor actor = actorListHead; actor != null; actor = actor.nextLoaded) {
                                if (!actor.captured) {
                                    actor.updateSprite();
                                }
                            }
                            frameContacts = savedContacts;
                            replaceState(21);
                            return;
                        }
                        replaceState(21);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    showSoftkeys(-1, 131094);
                    flightActive = true;
                    intersectClip = true;
                    contactSoundsOn = true;
                    launchBall(cueBall, false);
                    flightIndex = 0;
                    setBallSprites(false, true, false, false);
                    return;
                }
                if (phase == 2) {
                    flightActive = false;
                    intersectClip = false;
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    updateShake();
                    // Coming back from a pause unlocks the balls still in play. The trail
                    // is restored only when shakeTimer is zero or below.
                    if (flightResume) {
                        flightResume = false;
                        for (int i = 0; i < 16; i++) {
                            if (!balls[i].captured) {
                                balls[i].controller.active = false;
                            }
                        }
                        iconWidgets[currentPlayer].reinsert();
                        requestRedraw(true);
                        if (shakeTimer <= 0) {
                            showTrail = true;
                        }
                    }
                    if (cueStick.controller.animIndex == 11) {
                        cueStick.controller.animIndex = 0;
                        cueStick.controller.removeFromLayer();
                    } else if (cueStick.controller.animIndex != 0) {
                        cueStick.updateSprite();
                    }
                    // contactSoundsOn is raised again 600 ms after the last contact sound.
                    if (!contactSoundsOn && contactSoundTime + 600L <= frameTime) {
                        contactSoundsOn = true;
                    }
                    // Actor.movingMask is cleared before the step so the step can mark what still
                    // moves. A mask of zero ends the flight below.
                    Actor.movingMask = 0;
                    Actor.advanceBalls(50);
                    // Only one ball is tested per frame, chosen by the low four bits of tick.
                    // Each of the 16 balls is therefore checked once every 16 frames.
                    int index = tick & 0xf;
                    Actor actor;
                    // Off-table bounds allow a margin of 69632 on every side. A ball is off the
                    // table when posX is below -69632 or above 2478080, or when posY is above
                    // 102400 or below -4329472. finished keeps a ball from being hidden a second
                    // time.
                    if (((actor = balls[index]).posX + 69632 < 0 || actor.posX - 69632 > 2408448 || -actor.posY + 69632 < -32768
                            || -actor.posY - 69632 > 4259840) && !actor.finished) {
                        actor.finished = true;
                        actor.controller.removeFromLayer();
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            flightResume = true;
                            setBallSprites(true, true, false, false);
                            iconWidgets[currentPlayer].removeFromLayer();
                            showTrail = false;
                            pushState(26);
                            return;
                        }
                        if (Actor.movingMask == 0) {
                            setBallSprites(true, true, true, false);
                            endFlight();
                            replaceState(22);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    shakeX = 0;
                    flightResume = false;
                    showSoftkeys(-1, 131094);
                    flightActive = true;
                    intersectClip = true;
                    // Once the break stands, state 20 is skipped, so the setup that state 20 does is done here:
                    // frameContacts and resultFlags are cleared and the cue ball is launched.
                    if (breakDone) {
                        contactSoundsOn = true;
                    }
                    Actor.saveSnapshots();
                    clipToViewRect = false;
                    if (breakDone) {
                        sceneDirty = true;
                        showTrail = false;
                        frameContacts = 0;
                        resultFlags = 0;
                        launchBall(cueBall, false);
                        setBallSprites(false, true, false, false);
                    }
                    aimTipShown = false;
                    ballInHand = false;
                    return;
                }
                if (phase == 2) {
                    shakeX = 0;
                    flightActive = false;
                    intersectClip = false;
                    showTrail = false;
                    cueStick.controller.animIndex = 0;
                    cueStick.controller.removeFromLayer();
                    shakeTimer = 0;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    if (allowTransition) {
                        // Outside review mode each check below can take the frame: reaction, group
                        // choice, messages, side pan, tips, the toss setup, the tutorial message,
                        // end of match, and finally the return to play.
                        if (!this.reviewMode) {
                            if (reactionPending && gameType != 4 && matchStarted && gameType != 5) {
                                pushState(55);
                                return;
                            }
                            // In UK rules the group choice is offered as dialog 41 to a side whose
                            // playerTypes is -1. For any other side the groups are assigned at
                            // random and a message says which way.
                            if (groupChoicePending && playerTypes[viewSide] == -1 && gameMode == 1 && turnResult == 0) {
                                groupChoicePending = false;
                                dialogTextId = 41;
                                pushState(28);
                                return;
                            }
                            if (groupChoicePending && playerTypes[viewSide] != -1 && gameMode == 1 && turnResult == 0) {
                                groupChoicePending = false;
                                int side = randomInt(2);
                                assignGroups(side, 1 - side);
                                queueMessage(side == 1 ? 65607 : 65606, 1);
                            }
                            if (!messagesDone()) {
                                pushState(40);
                                return;
                            }
                            if (viewSide != currentPlayer) {
                                viewSide = currentPlayer;
                                pushState(65);
                                return;
                            }
                            // playerMasks holds four ints per side. Bit 0x100 of a side's first
                            // int triggers a one-time message for that side.
                            if (eightBallTipPending[currentPlayer] && (playerMasks[(currentPlayer << 2) + 0] & 0x100) != 0) {
                                eightBallTipPending[currentPlayer] = false;
                                queueMessage(65589, 0);
                            }
                            if (aimTipPending && ballInHand && playerTypes[currentPlayer] == -1 && gameMode == 1 && !aimTipShown && breakDone) {
                                aimTipPending = false;
                                dialogTextId = 42;
                                pushState(28);
                                return;
                            }
                            if (aimTipPending && ballInHand && playerTypes[currentPlayer] != -1 && gameMode == 1) {
                                aimTipPending = false;
                            }
                            if (pushOutOfferPending && playerTypes[currentPlayer] == -1 && turnResult == 0) {
                                dialogTextId = 30;
                                pushState(28);
                                return;
                            }
                            if (pushOutOfferPending && playerTypes[currentPlayer] != -1 && turnResult == 0) {
                                pushOutOfferPending = false;
                                pushOut = false;
                            }
                            if (pushOutReplyPending && playerTypes[currentPlayer] == -1 && !aiPassesBack && turnResult == 0) {
                                dialogTextId = 31;
                                pushState(28);
                                return;
                            }
                            if (aiPassesBack && playerTypes[currentPlayer] != -1 && turnResult == 0) {
                                pushOutReplyPending = false;
                                aiPassesBack = false;
                                iconWidgets[currentPlayer].removeFromLayer();
                                cycleTurn();
                            } else if (gameType == 4 && showBadge && badgeFrame > 0) {
                                groupIcons[0].frame = (short) badgeFrame;
                                groupIcons[0].redraw = true;
                                showBadge = false;
                                requestRedraw(true);
                            }
                            // In playKind 3 before the match has started, the 8-ball is placed
                            // 155648 to the right of the cue ball and the toss is prepared. coinShown
                            // limits this to once.
                            if (playKind == 3) {
                                keepSides = true;
                                if (!matchStarted && !coinShown) {
                                    coinShown = true;
                                    eightBall.setPosition(cueBall.posX + 139264 + 16384, cueBall.posY);
                                    initObject(59);
                                    eightBall.updateSprite();
                                    eightBall.captured = false;
                                    eightBall.finished = false;
                                    eightBall.controller.reinsert();
                                    prepareToss();
                                    cueStick.controller.reinsert();
                                    popState();
                                    return;
                                }
                            }
                            if (gameType == 5) {
                                int length = tutorialMessages[lesson].length;
                                // gameType 5 queues the lesson's last message, or the one before
                                // it when turnResult is 2.
                                int fromEnd = turnResult == 2 ? 2 : 1;
                                int messageId;
                                queueMessage(messageId = tutorialMessages[lesson][length - fromEnd], 1);
                            }
                            // Any non-zero turnResult ends the match through state 6.
                            if (turnResult != 0) {
                                replaceState(6);
                                return;
                            }
                            if (messagesDone()) {
                                popState();
                                return;
                            }
                            return;
                        }
                        // In review mode, key 7 pushes the dialog again with the dialogTextId it
                        // already had.
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            this.reviewMode = false;
                            pushState(28);
                            return;
                        }
                        if (gameMode != 1 && (keysDown & keyCodes[18]) != 0) {
                            pushState(42);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    if (!aiPassesBack) {
                        checkRules();
                    }
                    // Group icon frame 8 is set only when the side's first mask int equals exactly 256.
                    if (playKind != 3 && (gameMode == 0 || gameMode == 1) && playerMasks[(currentPlayer << 2) + 0] == 256 && groupIcons[currentPlayer].frame != 8) {
                        groupIcons[currentPlayer].frame = 8;
                    }
                    aimTipPending = true;
                    showBadge = hasBadge();
                    requestRedraw(true);
                    return;
                }
                if (phase == 2) {
                    // Leaving resets cueDistance to 147456 and clears shotReady before clearCollisions runs.
                    cueDistance = 147456;
                    shotReady = false;
                    clearCollisions();
                    showBadge = false;
                    return;
                }
                return;
            case 26:
                if (phase == 1) {
                    if (menuRefresh) {
                        openMenu(1);
                        showSoftkeys(131089, 131090);
                        requestRedraw(true);
                        backgroundDirty = true;
                    }
                    updateMenu(false, false);
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            popState();
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            // Selection 1 also sets selection to 5 before the skin menu opens.
                            if (menuSelection == 0) {
                                popState();
                                return;
                            }
                            if (menuSelection == 1) {
                                closeMenu();
                                menuSelection = 5;
                                subMenu = 5;
                                pushState(38);
                                return;
                            }
                            if (menuSelection == 2) {
                                closeMenu();
                                subMenu = 6;
                                pushState(29);
                                return;
                            }
                            if (menuSelection == 3) {
                                overlayHidden = false;
                                closeMenu();
                                dialogTextId = 32;
                                pushState(28);
                                return;
                            }
                            if (menuSelection == 4) {
                                overlayHidden = false;
                                closeMenu();
                                dialogTextId = 26;
                                pushState(28);
                                return;
                            }
                            if (menuSelection == 5) {
                                closeMenu();
                                dialogTextId = 29;
                                pushState(28);
                                return;
                            }
                        }
                    }
                    return;
                }
                // Pausing locks the play sprites and hides the spin panel and the thought bubble. It
                // records each in spinPanelHidden and overlayHidden, so the leave phase restores only
                // what was visible.
                if (phase == 0) {
                    pauseOnHide = false;
                    shakeTimer = -1;
                    shakeX = 0;
                    spinPanelHidden = false;
                    if (spinPanel != null && spinPanel.isInLayer()) {
                        spinPanelShown = false;
                        spinPanelHidden = true;
                        spinPanel.active = true;
                        spinPanel.removeFromLayer();
                    }
                    cueStick.controller.active = true;
                    aimMarker.active = true;
                    cueBall.controller.active = true;
                    if (thoughtBubble != null && thoughtBubble.isInLayer()) {
                        overlayHidden = true;
                        thoughtBubble.removeFromLayer();
                    }
                    refreshScreen();
                    backgroundDirty = true;
                    openMenu(1);
                    showSoftkeys(131089, 131090);
                    return;
                }
                if (phase == 2) {
                    if (spinPanelHidden) {
                        spinPanelShown = true;
                        spinPanel.reinsert();
                        spinPanelHidden = false;
                        aimMarker.removeFromLayer();
                    }
                    cueStick.controller.active = false;
                    aimMarker.active = false;
                    cueBall.controller.active = false;
                    if (overlayHidden) {
                        cueBall.controller.active = true;
                        cueStick.controller.active = true;
                        overlayHidden = false;
                        thoughtBubble.reinsert();
                    }
                    showSoftkeys(-1, 131094);
                    // With menuRefresh set, the menu items are kept when the pause ends.
                    if (!menuRefresh) {
                        closeMenu();
                    }
                    sceneDirty = true;
                    if (freeMoveResume) {
                        cueBall.controller.active = false;
                        guideActor.controller.active = false;
                    }
                    // The leave phase runs before the depth drops, so stateStack[stateDepth - 1] is
                    // the state being resumed. For the live flight, the aim marker and cue stay
                    // hidden.
                    if (stateStack[stateDepth - 1] == 21) {
                        aimMarker.removeFromLayer();
                        cueStick.controller.removeFromLayer();
                        setBallSprites(false, true, false, false);
                    }
                    if (moveResume) {
                        cueStick.controller.removeFromLayer();
                        aimMarker.removeFromLayer();
                        if (movingActor != null) {
                            movingActor.controller.removeFromLayer();
                        }
                    }
                    if (spinPanel.isInLayer()) {
                        cueBall.controller.active = true;
                        cueStick.controller.active = true;
                        spinPanel.redraw = true;
                    }
                    if (stateStack[stateDepth - 1] == 55) {
                        reactionSprite.active = false;
                        characterSprites[playerCharacters[viewSide]].active = false;
                        showReactionTexts();
                    }
                    requestRedraw(true);
                    pauseRequested = false;
                    pauseOnHide = true;
                    musicPending = true;
                    return;
                }
                return;
            case 28:
                if (phase == 1) {
                    moveCursor();
                    if (allowTransition) {
                        if (menuSelection == 0 && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            // Selection 0 is the first option, 1 the second, and 2 closes the
                            // dialog into review mode.
                            dialogSwitch: switch (dialogTextId) {
                                case 22:
                                    popState();
                                    return;
                                case 24:
                                case 28:
                                case 32:
                                    {
                                        setBallSprites(true, true, false, false);
                                        powerLevel = 0;
                                        shotPower = 0;
                                        resetMatch();
                                        cueDistance = 147456;
                                        shotReady = false;
                                        skipFrameWait = false;
                                        shotResume = false;
                                        guideActor.controller.active = false;
                                        iconWidgets[0].active = false;
                                        iconWidgets[1].active = false;
                                        iconWidgets[0].removeFromLayer();
                                        iconWidgets[1].removeFromLayer();
                                        switch (gameType) {
                                            case 0:
                                                currentPlayer = 0;
                                                lastPlayer = 1;
                                                startRound(true);
                                                resetState(4);
                                                return;
                                            case 1:
                                                hideBallsFrom(cueBall);
                                                coinShown = false;
                                                currentPlayer = 1;
                                                lastPlayer = 0;
                                                resetState(35);
                                                return;
                                            case 2:
                                            case 3:
                                                coinShown = false;
                                                if (playerTypes[1] == -1) {
                                                    viewSide = 0;
                                                    currentPlayer = 0;
                                                    tableX = 92;
                                                    for (Actor actor = actorListHead; actor != null; actor = actor.nextLoaded) {
                                                        actor.updateSprite();
                                                    }
                                                } else {
                                                    currentPlayer = 1;
                                                    lastPlayer = 0;
                                                }
                                                keepSides = true;
                                                resetState(ruleSet == 1 ? 72 : 3);
                                                return;
                                            case 4:
                                                currentPlayer = 0;
                                                lastPlayer = 1;
                                                resetState(5);
                                                return;
                                            case 5:
                                                resetState(56);
                                                return;
                                            default:
                                                // The label lets an unknown gameType leave the outer
                                                // switch instead of falling through into the
                                                // handling for dialog 26.
                                                break dialogSwitch;
                                        }
                                    }
                                case 26:
                                    {
                                        if (spinPanelShown) {
                                            spinPanel.removeFromLayer();
                                            cueStick.controller.active = false;
                                            aimMarker.active = false;
                                            spinPanelShown = false;
                                        }
                                        currentPlayer = 0;
                                        lastPlayer = 1;
                                        placeInBaulk = false;
                                        // Quitting a tutorial in training mode first shows message
                                        // 65540. State 40 then sees trainingFinished and resets
                                        // the stack to state 37.
                                        if (gameType == 5 && trainingMode) {
                                            trainingFinished = true;
                                            tutorialMessageShown = true;
                                            queueMessage(65540, 0);
                                            for (int i = 0; i < menuChoiceCount; i++) {
                                                panelItems[i].removeFromLayer();
                                            }
                                            if (menuButtons[0] != null) {
                                                closeMenu();
                                                menuCursor.removeFromLayer();
                                            }
                                            showSoftkeys(-1, 131093);
                                            nextState = 37;
                                            requestRedraw(true);
                                            pushState(40);
                                            return;
                                        }
                                        skipFrameWait = false;
                                        guideActor.controller.active = false;
                                        iconWidgets[0].removeFromLayer();
                                        iconWidgets[1].removeFromLayer();
                                        stopAllSounds();
                                        resetState(37);
                                        return;
                                    }
                                case 27:
                                    // Confirming dialog 27 resets and saves the slot, turns delete
                                    // mode off, and reloads the slot list with sceneIndex 2.
                                    deleteMode = false;
                                    setSpriteText(slotTitle, getString(54));
                                    resetCareer(saveSlot);
                                    saveCareer(saveSlot);
                                    nextState = 53;
                                    sceneIndex = 2;
                                    resetState(2);
                                    return;
                                case 29:
                                    stopAllSounds();
                                    resetState(41);
                                    return;
                                case 30:
                                    requestRedraw(true);
                                    pushOut = true;
                                    pushOutOfferPending = false;
                                    popState();
                                    return;
                                case 31:
                                    requestRedraw(true);
                                    pushOutReplyPending = false;
                                    popState();
                                    return;
                                case 41:
                                    requestRedraw(true);
                                    assignGroups(viewSide, 1 - viewSide);
                                    popState();
                                    return;
                                case 42:
                                    requestRedraw(true);
                                    popState();
                                    return;
                                case 43:
                                    coinSprite.visible = false;
                                    coinSprite.reinsert();
                                    // The first option sets tossCall to 0 and the second to 1.
                                    // State 72 compares it with a random 0 or 1.
                                    tossCall = 0;
                                    requestRedraw(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (menuSelection == 1 && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            switch (dialogTextId) {
                                case 22:
                                case 24:
                                    stopAllSounds();
                                    switch (gameType) {
                                        case 1:
                                            currentPlayer = 0;
                                            lastPlayer = 1;
                                            resetState(37);
                                            return;
                                        case 4:
                                            if (menuGameMode == 1) {
                                                int level;
                                                if ((level = ++careerRecords[saveSlot][4] >> 1) > 7 && !careerFinished) {
                                                    careerRecords[saveSlot][0] = 4;
                                                    careerFinished = true;
                                                    pageKind = 1;
                                                    saveCareer(saveSlot);
                                                    saveSettings();
                                                    confirmWithSelect = true;
                                                    resetState(66);
                                                    return;
                                                }
                                                gameType = 1;
                                                careerRecords[saveSlot][5] = 3;
                                                gameMode = careerRecords[saveSlot][2];
                                                selectLevel();
                                                sceneIndex = 1;
                                                resetState(2);
                                                return;
                                            }
                                            currentPlayer = 0;
                                            lastPlayer = 1;
                                            subMenu = 3;
                                            saveCareer(saveSlot);
                                            saveSettings();
                                            resetState(38);
                                            return;
                                        case 5:
                                            if (menuGameMode != 9) {
                                                if (lesson == 0) {
                                                    trainingPhase = 0;
                                                    lesson = 1;
                                                    replaceState(56);
                                                    return;
                                                }
                                                trainingMode = false;
                                                saveSettings();
                                                if (menuGameMode == 1) {
                                                    selectCharacter(playerCharacters[0]);
                                                    selectLevel();
                                                } else if (menuGameMode == 0) {
                                                    startRound(false);
                                                    nextState = 4;
                                                } else if (menuGameMode == 2) {
                                                    currentPlayer = 1;
                                                    selectCharacter(savedCharacter);
                                                    playerTypes[1] = savedPlayerType;
                                                    nextState = 60;
                                                } else if (menuGameMode == 3) {
                                                    nextState = 5;
                                                }
                                                sceneIndex = 1;
                                                if (!tutorialMessageShown) {
                                                    trainingFinished = true;
                                                    tutorialMessageShown = true;
                                                    queueMessage(65540, 0);
                                                    showSoftkeys(-1, 131093);
                                                    for (int i = 0; i < menuChoiceCount; i++) {
                                                        panelItems[i].removeFromLayer();
                                                    }
                                                    if (menuButtons[0] != null) {
                                                        closeMenu();
                                                        menuCursor.removeFromLayer();
                                                    }
                                                    requestRedraw(true);
                                                    pushState(40);
                                                    return;
                                                }
                                                resetState(2);
                                                return;
                                            }
                                            subMenu = 9;
                                            replaceState(38);
                                            return;
                                        default:
                                            resetSprites();
                                            requestRedraw(true);
                                            resetState(37);
                                            return;
                                    }
                                case 26:
                                case 32:
                                    popState();
                                    return;
                                case 27:
                                    deleteMode = !deleteMode;
                                    setSpriteText(slotTitle, getString(54));
                                    nextState = 53;
                                    sceneIndex = 2;
                                    resetState(2);
                                    return;
                                case 28:
                                    stopAllSounds();
                                    resetState(37);
                                    return;
                                case 29:
                                    popState();
                                    return;
                                case 30:
                                    requestRedraw(true);
                                    pushOut = false;
                                    pushOutOfferPending = false;
                                    popState();
                                    return;
                                case 31:
                                    {
                                        requestRedraw(true);
                                        pushOutReplyPending = false;
                                        iconWidgets[currentPlayer].removeFromLayer();
                                        cycleTurn();
                                        popState();
                                        return;
                                    }
                                case 41:
                                    requestRedraw(true);
                                    assignGroups(1 - viewSide, viewSide);
                                    popState();
                                    return;
                                case 42:
                                    requestRedraw(true);
                                    ballInHand = false;
                                    popState();
                                    return;
                                case 43:
                                    coinSprite.visible = false;
                                    coinSprite.reinsert();
                                    tossCall = 1;
                                    requestRedraw(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (menuSelection == 2 && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            showSoftkeys(131089, -1);
                            // Review mode closes the dialog and returns to the state below. State
                            // 22 pushes the dialog again when key 7 is pressed.
                            this.reviewMode = true;
                            requestRedraw(true);
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    pauseOnHide = true;
                    openMenu(0);
                    menuPanel.redraw = true;
                    layoutResultMenu();
                    showSoftkeys(-1, 131090);
                    requestRedraw(true);
                    return;
                }
                if (phase == 2) {
                    for (int i = 0; i < menuChoiceCount; i++) {
                        panelItems[i].removeFromLayer();
                    }
                    if (menuButtons[0] != null) {
                        closeMenu();
                        menuCursor.removeFromLayer();
                    }
                    if (pauseRequested) {
                        pauseRequested = false;
                    }
                    return;
                }
                return;
            case 29:
                if (phase == 1) {
                    updateMenu(false, false);
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            replaceState(70);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    requestRedraw(true);
                    openMenu(4);
                    showSoftkeys(131089, 131090);
                    menuCursor.reinsert();
                    return;
                }
                if (phase == 2) {
                    closeMenu();
                    menuCursor.removeFromLayer();
                    return;
                }
                return;
            case 32:
                if (phase == 1) {
                    int direction = 0;
                    if ((keysDown & ~keysPrev & (keyCodes[2] | keyCodes[4])) != 0) {
                        direction = -1;
                    }
                    if ((keysDown & ~keysPrev & (keyCodes[3] | keyCodes[5])) != 0) {
                        direction = 1;
                    }
                    if (direction != 0) {
                        characterSprites[menuSelection].removeFromLayer();
                        // Adding menuChoiceCount before the modulo keeps the index non-negative. With 9
                        // characters, stepping left from 0 gives 8, not -1.
                        menuSelection = (menuSelection + direction + menuChoiceCount) % menuChoiceCount;
                        // Side 1 in gameType 2, and any side whose playerTypes entry is not -1,
                        // skip the character already held by side 0. Each test skips at most one extra
                        // step in the chosen direction.
                        if (gameType == 2 && playerCharacters[0] == menuSelection && currentPlayer == 1) {
                            menuSelection = (menuSelection + direction + menuChoiceCount) % menuChoiceCount;
                        }
                        if (playerTypes[currentPlayer] != -1 && menuSelection == playerCharacters[0]) {
                            menuSelection = (menuSelection + direction + menuChoiceCount) % menuChoiceCount;
                        }
                        characterSprites[menuSelection].reinsert();
                        selectionFrame.redraw = true;
                        // A locked character shows text 262153, hides the two info items and removes
                        // the right softkey. Select below is also refused for it.
                        setSpriteText(menuButtons[0], isUnlocked(menuSelection) ? getString(262144 + menuSelection) : getString(262153));
                        if (isUnlocked(menuSelection)) {
                            if (!isSoftkeyShown(1)) {
                                showSoftkeys(131089, 131090);
                            }
                            setSpriteText(menuButtons[4], getString(262154));
                            menuButtons[4].reinsert();
                            setSpriteText(menuButtons[5], getString(262155 + menuSelection));
                            menuButtons[5].setPosition(210 - textWidth(getString(262155 + menuSelection)), 178 + lineHeight);
                            menuButtons[5].reinsert();
                        } else {
                            if (isSoftkeyShown(1)) {
                                showSoftkeys(131089, -1);
                            }
                            menuButtons[4].removeFromLayer();
                            menuButtons[5].removeFromLayer();
                        }
                        menuButtons[0].redraw = true;
                        menuButtons[4].redraw = true;
                        menuButtons[5].redraw = true;
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[6]) != 0 && isUnlocked(menuSelection)) {
                            selectCharacter(menuSelection);
                            replaceState(33);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            selectionFrame.removeFromLayer();
                            characterSprites[menuSelection].removeFromLayer();
                            if (gameType == 1) {
                                replaceState(34);
                                return;
                            }
                            // Back from side 0 leaves the character list. From side 1 it steps back to
                            // the previous side and re-enters the list.
                            if (currentPlayer == 0) {
                                replaceState(38);
                                return;
                            }
                            cycleTurn();
                            replaceState(32);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    releaseCharacters();
                    requestRedraw(true);
                    for (int i = 0; i < 9; i++) {
                        loadCharacter(i);
                    }
                    layoutCharacterSelect();
                    showSoftkeys(131089, 131090);
                    return;
                }
                if (phase == 2) {
                    releaseSprite(menuButtons[0]);
                    releaseSprite(menuButtons[1]);
                    releaseSprite(menuButtons[2]);
                    releaseSprite(menuButtons[3]);
                    releaseSprite(menuButtons[4]);
                    releaseSprite(menuButtons[5]);
                    return;
                }
                return;
            case 33:
                if (phase == 1) {
                    int frameX = 0;
                    int frameY = 0;
                    // The frame colour changes on one frame in four.
                    graphics.setColor((tick & 3) == 0 ? 3355545 : 16711680);
                    // drawRect covers width + 1 by height + 1 pixels, so the 48 by 72 outer
                    // rectangle needs a 49 by 73 clip.
                    graphics.setClip(165, 102, 49, 73);
                    graphics.drawRect(165, 102, 48, 72);
                    graphics.drawRect(166, 103, 46, 70);
                    // After one second in a career, side 0 goes to the rule-set menu and side 1
                    // to the versus screen. Other games return to the character list while
                    // currentPlayer is 0 and go to state 36 after that.
                    if (allowTransition && timeExpired()) {
                        if (gameType == 1) {
                            if (currentPlayer == 0) {
                                replaceState(36);
                                return;
                            }
                            nextState = 60;
                            sceneIndex = 1;
                            replaceState(2);
                            return;
                        }
                        if (currentPlayer == 0) {
                            replaceState(32);
                            return;
                        }
                        replaceState(36);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setTimer(1000L);
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    cycleTurn();
                    selectionFrame.removeFromLayer();
                    characterSprites[menuSelection].removeFromLayer();
                    requestRedraw(true);
                    unloadAllCharacters();
                    loadCharacter(playerCharacters[0]);
                    loadCharacter(playerCharacters[1]);
                    freeImages();
                    return;
                }
                return;
            case 34:
                if (phase == 1) {
                    int column = 0;
                    int finished = 0;
                    if ((keysDown & ~keysPrev & keyCodes[4]) != 0 && menuSelection > 0) {
                        menuSelection--;
                    }
                    if ((keysDown & ~keysPrev & (keyCodes[0] | keyCodes[5])) != 0) {
                        // A name holds at most five characters, at positions 0 to 4. Moving right
                        // from position 4 finishes entry instead of moving on.
                        if (menuSelection < 4) {
                            menuSelection++;
                            // Moving onto the position just past the end appends 'a', so charAt
                            // below always has a character to read.
                            if (menuSelection == careerNames[saveSlot][0].length()) {
                                careerNames[saveSlot][0].append('a');
                            }
                        } else {
                            finished = 1;
                        }
                    }
                    char current = careerNames[saveSlot][0].charAt(menuSelection);
                    if ((keysDown & ~keysPrev & keyCodes[2]) != 0) {
                        char next;
                        // Key 2 steps one letter back and wraps. 'a' becomes a space, except at
                        // position 0 where it becomes 'z', and a space becomes 'z'. Position 0
                        // therefore never reaches a space through this cycle.
                        if (current == 'a') {
                            if (menuSelection == 0) {
                                next = 'z';
                            } else {
                                next = ' ';
                            }
                        } else if (current == ' ') {
                            next = 'z';
                        } else {
                            next = (char) (current - 1);
                        }
                        careerNames[saveSlot][0].setCharAt(menuSelection, next);
                    } else if ((keysDown & ~keysPrev & keyCodes[3]) != 0) {
                        char next;
                        // Key 3 steps forward the same way. 'z' becomes a space, except at
                        // position 0 where it becomes 'a', and a space becomes 'a'.
                        if (current == 'z') {
                            if (menuSelection == 0) {
                                next = 'a';
                            } else {
                                next = ' ';
                            }
                        } else if (current == ' ') {
                            next = 'a';
                        } else {
                            next = (char) (current + 1);
                        }
                        careerNames[saveSlot][0].setCharAt(menuSelection, next);
                    }
                    paintCareerCard(graphics, saveSlot);
                    paintCareerName(graphics, saveSlot);
                    paintNameCursor(graphics, saveSlot, menuSelection);
                    if (allowTransition) {
                        String name;
                        // Finishing trims spaces from both ends and stores the result, so "ab  "
                        // is kept as "ab". A name that is empty after trimming is refused, and
                        // entry simply continues.
                        if ((finished != 0 || (keysDown & ~keysPrev & keyCodes[1]) != 0) && (name = careerNames[saveSlot][0].toString().trim()).length() != 0) {
                            careerNames[saveSlot][0] = new StringBuffer(name);
                            replaceState(32);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            // Back puts the slot back to state 0 and reopens the slot list through
                            // the loading state with sceneIndex 2.
                            careerRecords[saveSlot][0] = 0;
                            nextState = 53;
                            sceneIndex = 2;
                            resetState(2);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    requestRedraw(true);
                    menuSelection = 0;
                    showSoftkeys(131089, 64);
                    // Entry marks the slot with state 1. An empty name is seeded with 'a' so that
                    // position 0 exists for the edit keys.
                    careerRecords[saveSlot][0] = 1;
                    if (careerNames[saveSlot][0].length() == 0) {
                        careerNames[saveSlot][0].append('a');
                    }
                    paintCareerCards(graphics);
                    paintCareerName(graphics, saveSlot);
                    drawLines(graphics, getString(63), 120, 5, 0);
                    return;
                }
                if (phase == 2) {
                    requestRedraw(true);
                    unloadAllCharacters();
                    return;
                }
                return;
            case 35:
                if (phase == 1) {
                    if (!messagesDone()) {
                        pushState(40);
                        return;
                    }
                    if (betRefresh) {
                        showSoftkeys(-1, 131090);
                        drawRecordBox(graphics);
                        betLabel.reinsert();
                        betRefresh = false;
                    }
                    // isKeyDown is a held test, so the bet keeps changing on every frame the key
                    // is down. After each change it is clamped to the range minBet to maxBet.
                    if (careerRecords[saveSlot][3] >= minBet && isKeyDown(keyCodes[2] | keyCodes[5])) {
                        changeBet(1);
                        if (bet > maxBet) {
                            bet = maxBet;
                        }
                        setSpriteText(betLabel, new StringBuffer().append("^l ").append(formatInt(getString(131136), bet)).append(" ^r").toString());
                    } else if (careerRecords[saveSlot][3] >= minBet && isKeyDown(keyCodes[3] | keyCodes[4])) {
                        changeBet(-1);
                        if (bet < minBet) {
                            bet = minBet;
                        }
                        setSpriteText(betLabel, new StringBuffer().append("^l ").append(formatInt(getString(131136), bet)).append(" ^r").toString());
                    }
                    if (allowTransition && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
                        coinShown = false;
                        keepSides = true;
                        replaceState(ruleSet == 1 ? 72 : 3);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    loadCharacter(playerCharacters[0]);
                    loadCharacter(playerCharacters[1]);
                    requestRedraw(true);
                    int level = careerRecords[saveSlot][4] >> 1;
                    bet = 0;
                    stake = 0;
                    minBet = betLimits[level][0];
                    // maxBet is capped by the money in careerRecords[saveSlot][3]. When the money is
                    // below minBet the bet keys do nothing, and the label shows wrapped text
                    // 131084 instead of the amount.
                    maxBet = Math.min(betLimits[level][1], careerRecords[saveSlot][3]);
                    bet = minBet;
                    betLabel = careerRecords[saveSlot][3] >= minBet
                            ? allocSprite(new StringBuffer().append("^l ").append(formatInt(getString(131136), bet)).append(" ^r").toString())
                            : allocSprite(wrapText(getString(131084), 115));
                    int labelY = careerRecords[saveSlot][3] >= minBet ? 115 : 127;
                    betLabel.setStateFull(39, 120, labelY + 21, -99, -99, 1, -99, 2, false);
                    if (betRefresh) {
                        showSoftkeys(-1, 131093);
                        queueMessage(65538, 0);
                        return;
                    }
                    showSoftkeys(131089, 131090);
                    betRefresh = true;
                    return;
                }
                if (phase == 2) {
                    requestRedraw(true);
                    releaseSprite(betLabel);
                    betLabel = null;
                    // On leaving, stake takes the money. A career that could not afford minBet has
                    // bet forced to 0, so the result screen takes nothing.
                    stake = careerRecords[saveSlot][3];
                    if (stake < minBet) {
                        bet = 0;
                    }
                    betRefresh = false;
                    return;
                }
                return;
            case 36:
                if (phase == 1) {
                    updateMenu(false, false);
                    if (menuRebuild) {
                        menuRebuild = false;
                        if (menuGameMode == 9) {
                            releaseHelpTexts();
                        }
                        requestRedraw(true);
                        showSoftkeys(131089, 131090);
                        openMenu(7);
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            if (menuGameMode == 9) {
                                loadHelpTexts();
                            }
                            shotsLeft = 1;
                            if (menuGameMode == 1 || menuGameMode == 2) {
                                stopAllSounds();
                                // The two sleeps block this thread for about 300 ms in all: 50
                                // before the effect and 250 after it.
                                try {
                                    Thread.sleep(50L);
                                } catch (Exception ignored) {}
                                playEffect(5);
                                try {
                                    Thread.sleep(250L);
                                } catch (Exception ignored) {}
                            }
                            // Selections 0 to 2 set ruleSet and gameMode to the same value.
                            // placeInBaulk is set only for 0 and 1 and left unchanged for 2.
                            switch (menuSelection) {
                                case 0:
                                    ruleSet = 0;
                                    gameMode = 0;
                                    placeInBaulk = false;
                                    break;
                                case 1:
                                    ruleSet = 1;
                                    gameMode = 1;
                                    placeInBaulk = true;
                                    break;
                                case 2:
                                    ruleSet = 2;
                                    gameMode = 2;
                                    break;
                                default:
                                    break;
                            }
                            // In menuGameMode 6 or 9 the rule text is shown through state 69.
                            // menuRebuild makes the list rebuild when that text closes.
                            if (menuGameMode == 6 || menuGameMode == 9) {
                                menuRebuild = true;
                                closeMenu();
                                textTitle = getString(196608 + (ruleSet << 1));
                                textBody = getString(196608 + (ruleSet << 1) + 1);
                                confirmWithSelect = false;
                                pageKind = 3;
                                pushState(69);
                                return;
                            }
                            switch (gameType) {
                                case 1:
                                    // A new career stores its character, its gameMode and state 2 in
                                    // the slot before the intro text.
                                    careerRecords[saveSlot][1] = playerCharacters[0];
                                    careerRecords[saveSlot][2] = gameMode;
                                    careerRecords[saveSlot][0] = 2;
                                    saveCareer(saveSlot);
                                    pageKind = 0;
                                    confirmWithSelect = true;
                                    nextState = 66;
                                    sceneIndex = 1;
                                    replaceState(2);
                                    return;
                                case 2:
                                case 3:
                                    if (gameType == 3 && trainingMode) {
                                        savedCharacter = playerCharacters[1];
                                        savedPlayerType = playerTypes[1];
                                        lesson = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 60;
                                    }
                                    coinShown = false;
                                    sceneIndex = 1;
                                    replaceState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            if (menuGameMode == 1) {
                                if (careerRecords[saveSlot][0] == 1) {
                                    careerRecords[saveSlot][0] = 0;
                                }
                                replaceState(53);
                                return;
                            }
                            if (menuGameMode != 6 && menuGameMode != 9) {
                                cycleTurn();
                                replaceState(32);
                                return;
                            }
                            if (menuGameMode == 6) {
                                popState();
                                return;
                            }
                            replaceState(29);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    requestRedraw(true);
                    menuRebuild = false;
                    showSoftkeys(131089, 131090);
                    openMenu(7);
                    menuPanel.redraw = true;
                    return;
                }
                if (phase == 2) {
                    // Help from the main menu pops back to its wheel, which is rebuilt (and its
                    // chosen item dropped) only while menuRebuild is set.
                    menuRebuild = true;
                    closeMenu();
                    textBody = null;
                    requestRedraw(true);
                    return;
                }
                return;
            case 37:
                if (phase == 1) {
                    updateCarousel();
                    updateMusicBanner();
                    showSoftkeys(-1, 131090);
                    // menuPhase 5 acts on the chosen item. menuGameMode and subMenu both take the
                    // selection index.
                    if (allowTransition && menuPhase == 5) {
                        menuRebuild = true;
                        attractMode = false;
                        for (int i = 0; i < listLength; i++) {
                            menuButtons[i].removeFromLayer();
                        }
                        menuCue.removeFromLayer();
                        arrowUp.removeFromLayer();
                        arrowDown.removeFromLayer();
                        viewRect[0] = 0;
                        viewRect[1] = 0;
                        viewRect[2] = 240;
                        viewRect[3] = 320;
                        menuGameMode = menuSelection;
                        subMenu = menuGameMode;
                        resetGame();
                        switch (menuSelection) {
                            case 0:
                                startRound(true);
                                musicPending = true;
                                sceneIndex = 1;
                                replaceState(2);
                                return;
                            case 1:
                                gameType = 1;
                                matchStarted = false;
                                currentPlayer = 0;
                                playerNames[0] = "";
                                playerNames[1] = "";
                                playerTypes[0] = -1;
                                playerTypes[1] = 0;
                                nextState = 53;
                                sceneIndex = 2;
                                replaceState(2);
                                return;
                            case 2:
                            case 3:
                            case 9:
                                closeMenu();
                                pushState(38);
                                return;
                            case 4:
                                replaceState(52);
                                return;
                            case 5:
                                closeMenu();
                                pushState(38);
                                return;
                            case 6:
                                closeMenu();
                                pushState(29);
                                return;
                            case 7:
                                closeMenu();
                                pageKind = 2;
                                confirmWithSelect = false;
                                pushState(66);
                                return;
                            case 8:
                                closeMenu();
                                dialogTextId = 29;
                                pushState(28);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    inMainMenu = true;
                    unloadAllCharacters();
                    if (!keepResources) {
                        freeImages();
                    }
                    pauseOnHide = false;
                    shotsLeft = 1;
                    showSoftkeys(-1, 131090);
                    keyHoldStart = -1L;
                    keyQueueHead = keyQueueTail;
                    keysDown = 0;
                    keysPrev = 0;
                    keyRepeatTimer = 0;
                    keysDown ^= keysDown;
                    keysDown &= ~keyCodes[6];
                    // A key still held from the title must not repeat into the menu as a new press.
                    ticker.setPending(0);
                    currentPlayer = 0;
                    Sprite.loadFrameTables(skins[currentPlayer]);
                    menuRebuild = true;
                    loadPopupSprites();
                    // The rule texts stay loaded in the menus (help reads them there); a help visit
                    // during play releases them when it ends.
                    loadHelpTexts();
                    layoutMainMenu();
                    menuCue.reinsert();
                    arrowUp.setPosition(120, viewRect[1] - 4);
                    arrowUp.reinsert();
                    arrowDown.setPosition(120, viewRect[1] + viewRect[3]);
                    arrowDown.reinsert();
                    setVec(shotVector, 16384, 0);
                    if (cueBall != null) {
                        cueBall.controller.removeFromLayer();
                    }
                    freeMoveResume = false;
                    ballInHand = false;
                    playMenuMusic(menuMusic);
                    mainMenuActive = true;
                    requestRedraw(true);
                    return;
                }
                if (phase == 2) {
                    menuCue.removeFromLayer();
                    menuCue = null;
                    panelSprite.removeFromLayer();
                    panelSprite = null;
                    if (!keepMenu) {
                        closeMenu();
                    }
                    mainMenuActive = false;
                    hideSoftkey(1);
                    menuRebuild = false;
                    arrowUp.removeFromLayer();
                    arrowDown.removeFromLayer();
                    requestRedraw(true);
                    inMainMenu = false;
                    return;
                }
                return;
            case 38:
                if (phase == 1) {
                    switch (subMenu) {
                        case 3:
                            updateCursor();
                            break;
                        case 5:
                            {
                                updateMenu(false, true);
                                int player = 0;
                                if (playerTypes[currentPlayer] == -1) {
                                    player = currentPlayer;
                                }
                                if (menuSelection < menuChoiceCount && (keysDown & ~keysPrev & (keyCodes[6] | keyCodes[4] | keyCodes[5])) != 0) {
                                    handleMenuSelect(player);
                                    playEffect(5);
                                }
                                updateButtonStates();
                                break;
                            }
                        default:
                            {
                                updateMenu(false, false);
                                break;
                            }
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            menuSwitch: switch (subMenu) {
                                case 2:
                                    switch (menuSelection) {
                                        case 0:
                                            gameType = 3;
                                            matchStarted = false;
                                            currentPlayer = 0;
                                            playerNames[0] = "";
                                            playerNames[1] = "";
                                            playerTypes[0] = -1;
                                            playerTypes[1] = 0;
                                            resetState(32);
                                            return;
                                        case 1:
                                            gameType = 2;
                                            matchStarted = false;
                                            currentPlayer = 0;
                                            playerNames[0] = getString(131117);
                                            playerNames[1] = getString(131118);
                                            playerTypes[0] = -1;
                                            playerTypes[1] = -1;
                                            resetState(32);
                                            return;
                                        default:
                                            break menuSwitch;
                                    }
                                case 3:
                                    currentPlayer = 1;
                                    selectCharacter(4);
                                    // Side 1 is set up first (character 4, or character round - 6 from round
                                    // 6 on), then side 0. This is the same pairing the cup screen
                                    // uses.
                                    round = unlockedRounds[roundCursor];
                                    if (round >= 6) {
                                        selectCharacter(0 + (round - 6));
                                    }
                                    currentPlayer = 0;
                                    lastPlayer = 1;
                                    selectCharacter(round == 6 ? 4 : 0);
                                    if (trainingMode) {
                                        lesson = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 5;
                                    }
                                    sceneIndex = 1;
                                    stopAllSounds();
                                    try {
                                        Thread.sleep(50L);
                                    } catch (Exception ignored) {}
                                    playEffect(5);
                                    try {
                                        Thread.sleep(250L);
                                    } catch (Exception ignored) {}
                                    resetState(2);
                                    return;
                                case 9:
                                    trainingMode = false;
                                    tutorialMessageShown = true;
                                    trainingFinished = false;
                                    lesson = menuSelection;
                                    currentPlayer = 0;
                                    selectCharacter(0);
                                    nextState = 56;
                                    sceneIndex = 1;
                                    stopAllSounds();
                                    try {
                                        Thread.sleep(50L);
                                    } catch (Exception ignored) {}
                                    playEffect(5);
                                    try {
                                        Thread.sleep(250L);
                                    } catch (Exception ignored) {}
                                    resetState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            // The skin menu was reached by a push, so Back saves and pops.
                            // subMenus 2, 3 and 9 reset the stack to the main menu; others switch
                            // to it.
                            if (subMenu == 5) {
                                saveSettings();
                                popState();
                                return;
                            }
                            if (subMenu != 3 && subMenu != 9 && subMenu != 2) {
                                replaceState(37);
                                return;
                            }
                            resetState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    switch (subMenu) {
                        case 2:
                            openMenu(9);
                            menuCursor.reinsert();
                            break;
                        case 3:
                            round = 0;
                            roundCursor = 0;
                            roundCount = 0;
                            openMenu(10);
                            // The list of unlocked rounds is built from roundUnlockMask. A mask of
                            // binary 1011 gives rounds 0, 1 and 3, with roundCount 3.
                            for (int i = 0; i < rounds.length; i++) {
                                if ((roundUnlockMask & 1 << i) != 0) {
                                    unlockedRounds[roundCount++] = (byte) i;
                                }
                            }
                            arrowDown.setPosition(120, menuButtons[5].posY + (SpriteData.cache[35].frameInfo[2] & 0xff) + 2);
                            arrowUp.setPosition(120, menuButtons[0].posY - 3);
                            arrowUp.priority = 7;
                            arrowDown.priority = 7;
                            // Six rows fit on screen, so the down arrow shows only when there are
                            // more than six rounds.
                            if (roundCount > 6) {
                                arrowDown.reinsert();
                            }
                            break;
                        case 5:
                            {
                                openMenu(3);
                                int player = 0;
                                if (playerTypes[currentPlayer] == -1) {
                                    player = currentPlayer;
                                    Sprite.loadFrameTables(skins[player]);
                                } else {
                                    Sprite.loadFrameTables(skins[0]);
                                }
                                skinChoice = skins[player];
                                int frameOffset = Sprite.xTables[skinChoice][5];
                                menuButtons[5].pendingAnim = frameOffset;
                                // A skin whose bit is missing from skinUnlockMask loops its
                                // preview. The leave phase keeps the choice only when the bit is
                                // set.
                                menuButtons[5].visible = (1 << skinChoice & skinUnlockMask) == 0;
                                break;
                            }
                        case 9:
                            openMenu(8);
                            break;
                        default:
                            break;
                    }
                    requestRedraw(true);
                    if (subMenu != 5) {
                        showSoftkeys(131089, 131090);
                        return;
                    }
                    showSoftkeys(131089, -1);
                    return;
                }
                if (phase == 2) {
                    switch (subMenu) {
                        case 2:
                            {
                                menuCursor.removeFromLayer();
                                break;
                            }
                        case 3:
                            {
                                attempts = 3;
                                arrowUp.priority = 7;
                                arrowDown.priority = 7;
                                arrowUp.removeFromLayer();
                                arrowDown.removeFromLayer();
                                break;
                            }
                        case 5:
                            {
                                int player = 0;
                                if (playerTypes[currentPlayer] == -1) {
                                    player = currentPlayer;
                                }
                                if ((1 << skinChoice & skinUnlockMask) != 0) {
                                    skins[player] = skinChoice;
                                }
                                Sprite.loadFrameTables(skins[player]);
                                break;
                            }
                        default:
                            break;
                    }
                    closeMenu();
                    return;
                }
                return;
            case 40:
                if (phase == 1) {
                    if (allowTransition) {
                        // A message for side 1 or side 2 first pans the view to that side; side 2
                        // maps to view side 0.
                        if (messageSides[messageIndex] == 1 && viewSide != 1) {
                            viewSide = 1;
                            pushState(65);
                            return;
                        }
                        if (messageSides[messageIndex] == 2 && viewSide != 0) {
                            viewSide = 0;
                            pushState(65);
                            return;
                        }
                        if (messageStart) {
                            messageStart = false;
                            showMessage(messageTexts[messageIndex], messageSides[messageIndex]);
                            layoutMessage();
                        }
                        // Key 2 pages back. Any other newly pressed key pages forward, or closes
                        // the message on its last page.
                        if ((keysDown & ~keysPrev & keyCodes[2]) != 0) {
                            previousMessagePage();
                            messageText.redraw = true;
                            messageFrame.redraw = true;
                            return;
                        }
                        if ((keysDown & ~keysPrev) != 0) {
                            messageText.redraw = true;
                            messageFrame.redraw = true;
                            // Four lines are visible at a time, so the message closes once offset
                            // + 4 reaches messageLineCount. With 10 lines it closes from offset 6.
                            if (messageText.pendingAnim + 4 >= messageLineCount) {
                                requestRedraw(true);
                                // After a finished tutorial, the stack is reset to nextState
                                // instead of popping.
                                if (trainingFinished) {
                                    trainingFinished = false;
                                    trainingMode = false;
                                    stopAllSounds();
                                    resetState(nextState);
                                    return;
                                }
                                popState();
                                return;
                            }
                            nextMessagePage();
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    messageStart = true;
                    messageIndex = nextMessage();
                    // The cursor and aim marker are frozen while a message shows. The leave phase
                    // unfreezes them unless the spin panel is visible.
                    if (cueStick.controller.isInLayer()) {
                        cueStick.controller.active = true;
                        aimMarker.active = true;
                        if (!spinPanel.isInLayer()) {
                            cueStick.controller.redraw = true;
                            aimMarker.redraw = true;
                        }
                    }
                    showSoftkeys(-1, 131093);
                    return;
                }
                if (phase == 2) {
                    messageIndex = -1;
                    clearMessage();
                    if (cueStick != null && !spinPanel.isInLayer()) {
                        cueStick.controller.active = false;
                        aimMarker.active = false;
                    }
                    pauseRequested = false;
                    return;
                }
                return;
            case 41:
                if (phase == 1) {
                    if (allowTransition) {
                        // This runs its own leave phase, clears the top slot, and enters id -1,
                        // which matches no case and does nothing.
                        runStateEvent(stateStack[stateDepth], 2, false);
                        stateStack[stateDepth] = -1;
                        runStateEvent(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    return;
                }
                if (phase == 2) {
                    running = false;
                    return;
                }
                return;
            case 42:
                if (phase == 1) {
                    refreshScreen();
                    if (allowTransition) {
                        // Holding key 18 moves timerDeadline one second past the current time on each
                        // frame and returns early. The state cannot pop while the key is held.
                        if ((keysDown & keyCodes[18]) != 0) {
                            timerDeadline = frameTime + 1000L;
                            showBallNumbers = true;
                            return;
                        }
                        if (!timeExpired()) {
                            showBallNumbers = true;
                            return;
                        }
                        refreshScreen();
                        popState();
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setTimer(1000L);
                    // The balls after the cue ball in the list stay hidden until this state is left.
                    hideBallsFrom(cueBall.nextLoaded);
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    requestRedraw(true);
                    showBallsFrom(cueBall.nextLoaded);
                    return;
                }
                return;
            case 43:
                if (phase == 1) {
                    runAiState(aiStack[aiDepth], 1, true);
                    cueStick.updateSprite();
                    // An aiStack entry of -1 marks the end of the script. The box switches to
                    // animation 2 and a 500 ms timer starts.
                    if (aiStack[aiDepth] == -1 && thoughtBubble.animIndex != 2) {
                        thoughtBubble.setAnimation(2);
                        setTimer(500L);
                    } else if (dialogTicks > 3 && thoughtBubble.animIndex == 0) {
                        thoughtBubble.setAnimation(1);
                        thoughtBubble.visible = true;
                    }
                    refreshScreen();
                    if (allowTransition && aiStack[aiDepth] == -1 && timeExpired()) {
                        // A blocked ball is pushed 65536 along x on each frame until it is free.
                        // The first free pass animates it back to savedPosition through state 58;
                        // the next pass accepts it.
                        if (!Actor.isOverlapping(cueBall)) {
                            if (!ballPlaced) {
                                ballPlaced = true;
                                nextState = -1;
                                setVec(cueBall.startPoint, cueBall.posX, cueBall.posY);
                                cueBall.setPosition(savedPosition[0], savedPosition[1]);
                                pushState(58);
                                return;
                            }
                            guideActor.controller.setAnimation(0);
                            playSound(8, false, 1);
                            shotReady = true;
                            powerLevel = shotPower;
                            popState();
                            return;
                        }
                        cueBall.translate(65536, 0);
                    }
                    return;
                }
                if (phase == 0) {
                    cueStick.controller.animIndex = 0;
                    showSoftkeys(-1, 131094);
                    cueBall.captured = false;
                    cueBall.finished = false;
                    cueBall.airTime = 0;
                    cueBall.airPhase = 0;
                    cueBall.controller.setAnimation(2);
                    cueBall.weight = 3;
                    setVec(savedPosition, cueBall.posX, cueBall.posY);
                    if (breakDone) {
                        // After the break the cue ball starts from a fixed spot. Before it, the start comes
                        // from characterStats, which holds 14 ints per character; entries 9 and 10 of side
                        // 1's block are used.
                        cueBall.posX = 1196032;
                        cueBall.posY = -3112960;
                    } else {
                        cueBall.posX = characterStats[playerCharacters[1] * 14 + 9];
                        cueBall.posY = characterStats[playerCharacters[1] * 14 + 10];
                    }
                    sceneDirty = true;
                    aiDepth = 0;
                    aiStack[0] = 0;
                    runAiState(0, 0, false);
                    thoughtBubble.setPosition(tableX + 160, tableY + 136);
                    thoughtBubble.setAnimation(0);
                    thoughtBubble.visible = false;
                    thoughtBubble.reinsert();
                    return;
                }
                if (phase == 2) {
                    cueStick.updateSprite();
                    if (aimRequested) {
                        aimRequested = false;
                        requestRedraw(true);
                    }
                    cueStick.controller.reinsert();
                    guideActor.captured = true;
                    thoughtBubble.removeFromLayer();
                    dialogTicks = 0;
                    clearTimer();
                    ballPlaced = true;
                    return;
                }
                return;
            case 44:
                if (phase == 1) {
                    runStateEvent(stateStack[stateDepth - 1], 1, false);
                    runAiState(aiStack[aiDepth], 1, true);
                    if (scriptResume) {
                        scriptResume = false;
                        thoughtBubble.reinsert();
                        cueStick.controller.reinsert();
                    }
                    cueStick.updateSprite();
                    if (aiStack[aiDepth] == -1 && thoughtBubble.animIndex != 2) {
                        thoughtBubble.setAnimation(2);
                        setTimer(500L);
                    } else if (dialogTicks >= 3 && thoughtBubble.animIndex == 0) {
                        thoughtBubble.setAnimation(1);
                        thoughtBubble.visible = true;
                    }
                    if (allowTransition) {
                        // && binds tighter than ||, so backLocked blocks only the key. A pending
                        // pause request still pauses.
                        if (!backLocked && (keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            scriptResume = true;
                            thoughtBubble.removeFromLayer();
                            dialogTicks = 0;
                            cueStick.controller.removeFromLayer();
                            pushState(26);
                            return;
                        }
                        if (aiStack[aiDepth] == -1 && timeExpired()) {
                            // When the computer passes back after a push-out, the script goes to the result state 22
                            // without firing a shot.
                            if (aiPassesBack) {
                                queueMessage(65608, 1);
                                replaceState(22);
                                return;
                            }
                            pushOutReplyPending = false;
                            iconWidgets[currentPlayer].reinsert();
                            shotReady = true;
                            powerLevel = shotPower;
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    backLocked = false;
                    showSoftkeys(-1, 131094);
                    scriptResume = false;
                    aiDepth = 0;
                    aiStack[0] = 0;
                    runAiState(0, 0, false);
                    cueStick.updateSprite();
                    cueStick.controller.reinsert();
                    aimMarker.removeFromLayer();
                    thoughtBubble.setPosition(tableX + 160, tableY + 136);
                    thoughtBubble.setAnimation(0);
                    thoughtBubble.visible = false;
                    thoughtBubble.reinsert();
                    cueStick.controller.active = true;
                    cueStick.controller.redraw = true;
                    return;
                }
                if (phase == 2) {
                    thoughtBubble.removeFromLayer();
                    cueStick.controller.active = false;
                    requestRedraw(true);
                    dialogTicks = 0;
                    clearTimer();
                    return;
                }
                return;
            case 52:
                if (phase == 1) {
                    drawRankingList(timeExpired());
                    if (allowTransition && (keysDown & ~keysPrev & keyCodes[7]) != 0) {
                        replaceState(37);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    releaseCharacters();
                    for (int i = 0; i < 9; i++) {
                        loadCharacter(i);
                    }
                    characterSprites[playerCharacters[0]].setMirror(false, (byte) 1);
                    requestRedraw(true);
                    loadRanking();
                    showSoftkeys(131089, -1);
                    hideSoftkey(1);
                    listScroll = 0;
                    drawRankingList(false);
                    setTimer(500L);
                    return;
                }
                if (phase == 2) {
                    highlightIndex = -1;
                    clearTimer();
                    requestRedraw(true);
                    unloadAllCharacters();
                    freeImages();
                    return;
                }
                return;
            case 53:
                if (phase == 1) {
                    if (slotTitle == null) {
                        slotTitle = allocSprite(getString(54));
                        slotTitle.setStateFull(39, 120, 15, -99, -99, 1, -99, 2, true);
                    }
                    slotTitle.reinsert();
                    updateCareerMenu();
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            saveSlot = menuSelection;
                            if (deleteMode) {
                                if (slotTitle != null) {
                                    releaseSprite(slotTitle);
                                    slotTitle = null;
                                }
                                dialogTextId = 27;
                                pushState(28);
                                return;
                            }
                            // Delete mode opens confirm dialog 27. Otherwise an occupied slot
                            // loads its career, and an empty one starts name entry for a new
                            // career.
                            if (!isSlotEmpty(menuSelection)) {
                                stopAllSounds();
                                try {
                                    Thread.sleep(50L);
                                } catch (Exception ignored) {}
                                playEffect(5);
                                try {
                                    Thread.sleep(250L);
                                } catch (Exception ignored) {}
                                selectCareer(menuSelection);
                                selectLevel();
                                sceneIndex = 1;
                                resetState(2);
                                return;
                            }
                            resetCareer(menuSelection);
                            replaceState(34);
                            return;
                        }
                        if ((keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            replaceState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    requestRedraw(true);
                    menuSelection = 0;
                    deleteMode = false;
                    currentPlayer = 0;
                    // The money of saveSlot is set to 150 before the three slots are loaded.
                    careerRecords[saveSlot][3] = 150;
                    for (int i = 0; i < 3; i++) {
                        loadCareer(i);
                        loadCharacter(careerRecords[i][1]);
                    }
                    paintCareerCards(graphics);
                    showSoftkeys(131089, 131090);
                    if (slotTitle == null) {
                        slotTitle = allocSprite(getString(54));
                        slotTitle.setStateFull(39, 120, 15, -99, -99, 1, -99, 2, true);
                    }
                    slotTitle.reinsert();
                    careerFinished = false;
                    return;
                }
                if (phase == 2) {
                    if (slotTitle != null) {
                        releaseSprite(slotTitle);
                        slotTitle = null;
                    }
                    requestRedraw(true);
                    return;
                }
                return;
            case 55:
                if (phase == 1) {
                    if (pauseRequested) {
                        reactionSprite.active = true;
                        characterSprites[playerCharacters[viewSide]].active = true;
                        for (int i = 0; i < reactionTexts.length; i++) {
                            if (reactionTexts[i] != null) {
                                releaseSprite(menuButtons[i]);
                            }
                        }
                        refreshScreen();
                        pushState(26);
                        return;
                    }
                    if (reactionSprite != null) {
                        // The countdown runs only after the reaction animation has finished. When
                        // it runs out, animation 1 plays once, and the state ends when that
                        // finishes too. Without a sprite, only the timer counts.
                        if (reactionSprite.isLastFrame() && reactionTimer > 0) {
                            reactionTimer -= deltaTime;
                            if (reactionTimer <= 0) {
                                reactionSprite.setAnimation(1);
                                reactionSprite.visible = false;
                            }
                        }
                    } else {
                        reactionTimer -= deltaTime;
                    }
                    if (allowTransition) {
                        if (reactionSprite != null) {
                            if (reactionTimer <= 0 && reactionSprite.isLastFrame()) {
                                popState();
                                return;
                            }
                            return;
                        }
                        if (reactionTimer <= 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    showReaction();
                    return;
                }
                if (phase == 2) {
                    if (reactionSprite != null) {
                        reactionSprite.removeFromLayer();
                        reactionSprite = null;
                    }
                    reactionPending = false;
                    characterSprites[playerCharacters[currentPlayer]].animIndex = 0;
                    characterSprites[playerCharacters[currentPlayer]].active = true;
                    if (reactionType == 5) {
                        characterSprites[playerCharacters[1 - currentPlayer]].animIndex = 0;
                        characterSprites[playerCharacters[1 - currentPlayer]].active = true;
                    }
                    for (int i = 0; i < reactionTexts.length; i++) {
                        if (reactionTexts[i] != null) {
                            menuButtons[i].removeFromLayer();
                            releaseSprite(menuButtons[i]);
                            reactionTexts[i] = null;
                        }
                    }
                    requestRedraw(true);
                    return;
                }
                return;
            case 56:
                if (phase == 1) {
                    if (!isSoftkeyShown(1)) {
                        showSoftkeys(-1, 131094);
                    }
                    if (!isSoftkeyShown(0) && !trainingMode) {
                        if (!musicOn) {
                            musicOn = true;
                            aimMarker.visible = false;
                        }
                        if (menuGameMode == 9) {
                            showSoftkeys(131089, 131094);
                        } else {
                            showSoftkeys(-1, 131094);
                        }
                    }
                    refreshScreen();
                    if (allowTransition) {
                        if (!messagesDone()) {
                            pushState(40);
                            return;
                        }
                        // The side pan is skipped in training phase 3.
                        if (viewSide != currentPlayer && trainingPhase != 3) {
                            viewSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        // Training phases run 0 (aim state 9), then 1 (power state 18), then 3
                        // (result). Each pushed state returns here when it is done.
                        switch (trainingPhase) {
                            case 0:
                                contactSoundsOn = false;
                                trainingPhase = 1;
                                pushState(9);
                                return;
                            case 1:
                                trainingPhase = 3;
                                pushState(18);
                                return;
                            case 3:
                                if (turnResult == 3) {
                                    dialogTextId = 24;
                                    pushState(28);
                                    return;
                                }
                                if (trainingMode) {
                                    // Lesson 0 is followed directly by lesson 1 in this same
                                    // state.
                                    if (lesson == 0) {
                                        trainingPhase = 0;
                                        lesson = 1;
                                        replaceState(56);
                                        return;
                                    }
                                    saveSettings();
                                    if (!tutorialMessageShown) {
                                        tutorialMessageShown = true;
                                        queueMessage(65540, 0);
                                        showSoftkeys(-1, 131093);
                                        pushState(40);
                                        return;
                                    }
                                    trainingMode = false;
                                    if (menuGameMode == 1) {
                                        selectCharacter(playerCharacters[0]);
                                        selectLevel();
                                    } else if (menuGameMode == 0) {
                                        startRound(false);
                                        nextState = 4;
                                    } else if (menuGameMode == 2) {
                                        resetRoundRules = false;
                                        startRound(false);
                                        resetRoundRules = true;
                                        currentPlayer = 1;
                                        selectCharacter(savedCharacter);
                                        playerTypes[1] = savedPlayerType;
                                        nextState = 60;
                                    } else if (menuGameMode == 3) {
                                        nextState = 5;
                                    }
                                    sceneIndex = 1;
                                    resetState(2);
                                    return;
                                }
                                subMenu = 9;
                                replaceState(38);
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    loadCharacter(playerCharacters[currentPlayer]);
                    loadCharacter(4);
                    if (!musicOn) {
                        musicOn = true;
                        aimMarker.visible = false;
                    }
                    initStage();
                    startLesson();
                    return;
                }
                if (phase == 2) {
                    if (!aimMarker.visible) {
                        musicOn = false;
                        aimMarker.visible = true;
                    }
                    stopAllSounds();
                    return;
                }
                return;
            case 57:
                if (phase == 1) {
                    if (allowTransition) {
                        // The 1500 ms countdown starts only once the animation has finished.
                        if (celebrationBanner.isLastFrame() && celebrationTimer > 0) {
                            celebrationTimer -= deltaTime;
                            if (celebrationTimer <= 0) {
                                celebrationDone = true;
                            }
                        }
                        if (celebrationDone) {
                            // Once done, the banner moves 30 across and 80 down per frame, toward
                            // the top left for winner 0. Starting from 155, 200 it is past both
                            // edges after 6 frames; starting from 85, 0 it also takes 6 frames.
                            celebrationBanner.setPosition(celebrationBanner.posX + (winner == 0 ? -30 : 30), celebrationBanner.posY + (winner == 0 ? -80 : 80));
                        }
                        if (celebrationDone && (winner == 0 ? celebrationBanner.posX < 0 : celebrationBanner.posX > 240) && (winner == 0 ? celebrationBanner.posY < 0 : celebrationBanner.posY > 320)) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    celebrationBanner.setPosition(winner == 0 ? 155 : 85, winner == 0 ? 200 : 0);
                    celebrationBanner.setAnimation(winner == 0 ? 0 : 1);
                    characterSprites[playerCharacters[currentPlayer]].animIndex = 2;
                    characterSprites[playerCharacters[currentPlayer]].active = false;
                    celebrationTimer = 1500;
                    celebrationBanner.visible = false;
                    celebrationBanner.reinsert();
                    playSound(7, true, 1);
                    return;
                }
                if (phase == 2) {
                    celebrationBanner.setAnimation(0);
                    celebrationBanner.removeFromLayer();
                    characterSprites[playerCharacters[currentPlayer]].animIndex = 0;
                    celebrationDone = true;
                    return;
                }
                return;
            case 58:
                if (phase == 1) {
                    if (moveResume) {
                        moveResume = false;
                        cueBall.controller.active = false;
                        guideActor.controller.active = false;
                        guideActor.controller.reinsert();
                        if (overlayHidden) {
                            overlayHidden = false;
                            thoughtBubble.reinsert();
                        }
                    }
                    refreshScreen();
                    guideActor.updateSprite();
                    movingActor.updateSprite();
                    if (ballInHand && !breakDone) {
                        placeInBaulk = true;
                        updateFreeMove();
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & keyCodes[1]) != 0 || pauseRequested) {
                            moveResume = true;
                            cueBall.controller.active = true;
                            guideActor.controller.active = true;
                            if (thoughtBubble.isInLayer()) {
                                overlayHidden = true;
                            }
                            thoughtBubble.removeFromLayer();
                            guideActor.controller.removeFromLayer();
                            pauseRequested = false;
                            pushState(26);
                            return;
                        }
                        // A resting guide ends the move at once. Otherwise the move ends when
                        // moveFinished is set and the guide shows animation 1: a nextState of -1
                        // pops, and any other value is pushed on top.
                        if (guideActor.captured) {
                            popState();
                            return;
                        }
                        if (moveFinished && guideActor.controller.animIndex == 1) {
                            if (nextState != -1) {
                                pushState(nextState);
                                return;
                            }
                            popState();
                            return;
                        }
                        if (guideActor.controller.animIndex == 1) {
                            movingActor.controller.reinsert();
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    moveFinished = false;
                    guideActor.controller.setAnimation(0);
                    guideActor.captured = false;
                    guideActor.controller.reinsert();
                    guideActor.controller.active = false;
                    cueBall.controller.active = false;
                    cueBall.controller.redraw = true;
                    cueStick.controller.removeFromLayer();
                    aimMarker.removeFromLayer();
                    sceneDirty = true;
                    return;
                }
                if (phase == 2) {
                    movingActor.controller.reinsert();
                    movingActor.updateSprite();
                    movingActor.controller.active = true;
                    movingActor.controller.redraw = true;
                    guideActor.controller.removeFromLayer();
                    cueBall.controller.active = true;
                    cueBall.controller.redraw = true;
                    if (!ballInHand) {
                        showSoftkeys(131095, -1);
                    }
                    // Going back to the aim view, outside gameType 5, brings back the marker and
                    // cursor and unlocks the ball.
                    if (stateStack[stateDepth - 1] == 9 && gameType != 5) {
                        aimMarker.animIndex = 0;
                        aimMarker.reinsert();
                        cueStick.controller.reinsert();
                        cueBall.controller.active = false;
                    }
                    requestRedraw(true);
                    return;
                }
                return;
            case 60:
                if (phase == 1) {
                    // The versus screen slides 4 pixels per frame until side 0's sprite reaches x
                    // 0, moving the sprites and labels in opposite directions.
                    if (characterSprites[playerCharacters[0]].posX < 0) {
                        characterSprites[playerCharacters[0]].posX += 4;
                        characterSprites[playerCharacters[1]].posX -= 4;
                        nameLabels[0].posX -= 4;
                        nameLabels[1].posX += 4;
                        menuButtons[0].posX -= 4;
                        menuButtons[1].posX += 4;
                    }
                    if (allowTransition && ((keysDown & ~keysPrev & keyCodes[6]) != 0 || timeExpired())) {
                        if (gameType == 1) {
                            currentPlayer = 1;
                            lastPlayer = 0;
                            nextState = 35;
                            sceneIndex = 1;
                            replaceState(2);
                            return;
                        }
                        // Side 1 starts when its playerTypes entry is not -1; otherwise side 0
                        // starts.
                        if (playerTypes[1] != -1) {
                            currentPlayer = 1;
                            lastPlayer = 0;
                        } else {
                            currentPlayer = 0;
                            lastPlayer = 1;
                        }
                        keepSides = true;
                        nextState = ruleSet == 1 ? 72 : 3;
                        sceneIndex = 1;
                        replaceState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    unloadAllCharacters();
                    loadCharacter(playerCharacters[0]);
                    loadCharacter(playerCharacters[1]);
                    showSoftkeys(-1, 131093);
                    layoutVersus();
                    requestRedraw(true);
                    stopAllSounds();
                    playSoundIfOn(4, true, 1);
                    // An 8-second timer, or Select, ends the screen.
                    setTimer(8000L);
                    return;
                }
                if (phase == 2) {
                    characterSprites[playerCharacters[0]].layer = 1;
                    characterSprites[playerCharacters[1]].layer = 1;
                    nameLabels[0].layer = 1;
                    nameLabels[1].layer = 1;
                    releaseSprite(menuButtons[0]);
                    releaseSprite(menuButtons[1]);
                    nameLabels[0].active = true;
                    nameLabels[1].active = true;
                    nameLabels[0].removeFromLayer();
                    nameLabels[1].removeFromLayer();
                    versusBanner.removeFromLayer();
                    characterSprites[playerCharacters[0]].removeFromLayer();
                    characterSprites[playerCharacters[1]].removeFromLayer();
                    clearTimer();
                    requestRedraw(true);
                    if (menuGameMode == 1) {
                        saveCareer(saveSlot);
                        saveSettings();
                    }
                    return;
                }
                return;
            case 61:
                if (phase == 1) {
                    // gameType 4 acknowledges the result at once. Other types wait for the timer
                    // or a key.
                    if (timeExpired() || (keysDown & ~keysPrev) != 0 || gameType == 4) {
                        resultAcknowledged = true;
                        if (gameType != 4) {
                            popupImage.removeFromLayer();
                        }
                    }
                    if (allowTransition && ((keysDown & ~keysPrev) != 0 || resultAcknowledged)) {
                        // The bet is taken from the money here and then zeroed, so a later pass
                        // through this code subtracts nothing.
                        careerRecords[saveSlot][3] -= bet;
                        bet = 0;
                        // In a career, careerRecords[saveSlot][5] at 0 ends the run. gameType 1 records
                        // slot state 3 and shows the record message or the ranking list; other
                        // types advance the career counter.
                        if (menuGameMode == 1 && gameType != 4 && careerRecords[saveSlot][5] == 0) {
                            if (gameType == 1) {
                                careerRecords[saveSlot][0] = 3;
                                if (insertRanking()) {
                                    queueMessage(65609, 0);
                                    replaceState(68);
                                    return;
                                }
                                replaceState(52);
                                return;
                            }
                            int level;
                            if ((level = ++careerRecords[saveSlot][4] >> 1) > 7 && !careerFinished) {
                                stopAllSounds();
                                careerRecords[saveSlot][0] = 4;
                                careerFinished = true;
                                pageKind = 1;
                                confirmWithSelect = true;
                                saveCareer(saveSlot);
                                saveSettings();
                                resetState(66);
                                return;
                            }
                            selectLevel();
                            gameType = 1;
                            careerRecords[saveSlot][5] = 3;
                            gameMode = careerRecords[saveSlot][2];
                            sceneIndex = 1;
                            resetState(2);
                            return;
                        }
                        dialogTextId = 24;
                        pushState(28);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    // Each result waits for its own key or timer.
                    resultAcknowledged = false;
                    loadCharacter(playerCharacters[0]);
                    loadCharacter(playerCharacters[1]);
                    showSoftkeys(-1, 131093);
                    stopAllSounds();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ignored) {}
                    playSoundIfOn(3, true, 1);
                    requestRedraw(true);
                    finishRound();
                    if (characterSprites[playerCharacters[1]] != null) {
                        characterSprites[playerCharacters[1]].active = true;
                    }
                    return;
                }
                if (phase == 2) {
                    if (menuGameMode == 1) {
                        saveCareer(saveSlot);
                        saveSettings();
                    }
                    stopAllSounds();
                    clearTimer();
                    return;
                }
                return;
            case 63:
                if (phase == 1) {
                    // After 2 seconds the cup switches to animation 1 and plays it once. The state
                    // moves on when that animation finishes.
                    if (timeExpired() && cupAnimation.animIndex != 1) {
                        cupAnimation.setAnimation(1);
                        cupAnimation.visible = false;
                    }
                    if (allowTransition && cupAnimation.isLastFrame() && cupAnimation.animIndex == 1) {
                        replaceState(5);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    requestRedraw(true);
                    setTimer(2000L);
                    cupAnimation.setAnimation(0);
                    cupAnimation.visible = false;
                    cupAnimation.reinsert();
                    return;
                }
                if (phase == 2) {
                    cupAnimation.removeFromLayer();
                    requestRedraw(true);
                    clearTimer();
                    return;
                }
                return;
            case 64:
                if (phase == 1) {
                    if (allowTransition && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
                        if (gameType == 0) {
                            // In gameType 0, character 8 goes straight to the main menu instead of
                            // asking with dialog 28.
                            if (playerCharacters[1] == 8) {
                                pushState(37);
                                return;
                            }
                            dialogTextId = 28;
                            pushState(28);
                            return;
                        }
                        resetState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    showSoftkeys(-1, 131093);
                    requestRedraw(true);
                    drawUnlocks(graphics, 43, 90);
                    saveSettings();
                    return;
                }
                if (phase == 2) {
                    pauseRequested = false;
                    requestRedraw(true);
                    return;
                }
                return;
            case 65:
                // This runs in every phase, before the phase is tested.
                cueStick.updateSprite();
                if (phase == 1) {
                    int arrived = 0;
                    if (viewSide == 0) {
                        // The view pans 24 pixels per frame, to 92 for side 0 or to 0 for side 1,
                        // and is clamped there. Going from 0 to 92 takes 4 frames: 24, 48, 72,
                        // then 96 clamped to 92.
                        tableX += 24;
                        if (tableX >= 92) {
                            tableX = 92;
                            arrived = 1;
                        }
                    } else {
                        tableX -= 24;
                        if (tableX <= 0) {
                            tableX = 0;
                            arrived = 1;
                        }
                    }
                    for (Actor actor = actorListHead; actor != null; actor = actor.nextLoaded) {
                        if (!actor.captured) {
                            actor.updateSprite();
                        }
                    }
                    layoutSprites();
                    requestRedraw(true);
                    if (allowTransition && arrived != 0) {
                        popState();
                        return;
                    }
                    return;
                }
                return;
            case 66:
                if (phase == 1) {
                    int remaining = scrollMessages();
                    if (allowTransition) {
                        // && binds first, so a remaining value of 0 closes the text in either key
                        // mode.
                        if (confirmWithSelect && (keysDown & ~keysPrev & keyCodes[6]) != 0 || remaining == 0) {
                            runStage();
                            return;
                        }
                        if (!confirmWithSelect && (keysDown & ~keysPrev & keyCodes[7]) != 0 || remaining == 0) {
                            runStage();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    updateStatus();
                    if (confirmWithSelect) {
                        showSoftkeys(-1, 131093);
                    } else {
                        showSoftkeys(131089, -1);
                    }
                    graphics.setClip(0, 0, 240, 320);
                    drawBackground(graphics);
                    buildPageList();
                    if (creditsSprite == null) {
                        creditsSprite = new Sprite();
                        creditsSprite.type = 78;
                        creditsSprite.layer = 2;
                        creditsSprite.active = false;
                    }
                    creditsSprite.reinsert();
                    return;
                }
                if (phase == 2) {
                    for (int i = 0; i < textItemCount; i++) {
                        releaseSprite(menuButtons[i]);
                    }
                    for (int i = 0; i < lineCount; i++) {
                        pages[i] = null;
                    }
                    pages = null;
                    textBody = null;
                    // Softkey 1 or softkey 0 is hidden according to the mode, and softkey 1 is hidden
                    // again in both cases.
                    if (confirmWithSelect) {
                        hideSoftkey(1);
                    } else {
                        hideSoftkey(0);
                    }
                    hideSoftkey(1);
                    creditsSprite.removeFromLayer();
                    return;
                }
                return;
            case 67:
                if (phase == 1) {
                    if (allowTransition && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
                        // A counter of 14 or more, which is level 7, passes through the bonus
                        // screen 73 first.
                        if (careerRecords[saveSlot][4] >= 14) {
                            replaceState(73);
                            return;
                        }
                        int level;
                        // level is the counter halved, and grantUnlocks decides whether the unlock
                        // screen shows.
                        if (grantUnlocks(level = careerRecords[saveSlot][4] >> 1, true)) {
                            saveSettings();
                            replaceState(64);
                            return;
                        }
                        resetState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    showSoftkeys(-1, 131093);
                    requestRedraw(true);
                    paintSummary(graphics, saveSlot, gameType);
                    return;
                }
                if (phase == 2) {
                    requestRedraw(true);
                    return;
                }
                return;
            case 68:
                if (phase == 1) {
                    if (allowTransition && ((keysDown & ~keysPrev) != 0 || timeExpired())) {
                        replaceState(52);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setTimer(3000L);
                    requestRedraw(true);
                    showSoftkeys(-1, 131093);
                    messageIndex = nextMessage();
                    showMessage(messageTexts[messageIndex], messageSides[messageIndex]);
                    layoutMessage();
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    clearMessage();
                    messageIndex = -1;
                    requestRedraw(true);
                    return;
                }
                return;
            case 69:
                if (phase == 1) {
                    if (pageCount > 1) {
                        // With more than one page, each frame hides the up arrow on the first page
                        // and the down arrow on the last. The paging code below shows them again
                        // when moving away from an end.
                        if (page == pageCount - 1) {
                            arrowDown.removeFromLayer();
                        }
                        if (page == 0) {
                            arrowUp.removeFromLayer();
                        }
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrev & (keyCodes[3] | keyCodes[5])) != 0 && page < pageCount - 1) {
                            page++;
                            requestRedraw(true);
                            drawLines(graphics, textTitle, 120, 15, 0);
                            if (pageKind == 2) {
                                drawCentered(graphics, pages[page], 120, 40, 0);
                            } else {
                                drawText(graphics, pages[page], 10, 40, 0);
                            }
                            // Stepping forward from page 0 to page 1 is the only forward move that
                            // needs the up arrow back.
                            if (pageCount > 1 && page == 1) {
                                arrowUp.reinsert();
                            }
                        }
                        if ((keysDown & ~keysPrev & (keyCodes[2] | keyCodes[4])) != 0 && page > 0) {
                            page--;
                            requestRedraw(true);
                            drawLines(graphics, textTitle, 120, 15, 0);
                            if (pageKind == 2) {
                                drawCentered(graphics, pages[page], 120, 40, 0);
                            } else {
                                drawText(graphics, pages[page], 10, 40, 0);
                            }
                            // Stepping back from the last page to the one before it is the only
                            // backward move that needs the down arrow back.
                            if (pageCount > 1 && page == pageCount - 2) {
                                arrowDown.reinsert();
                            }
                        }
                        if (confirmWithSelect && (keysDown & ~keysPrev & keyCodes[6]) != 0) {
                            runStage();
                            return;
                        }
                        if (!confirmWithSelect && (keysDown & ~keysPrev & keyCodes[7]) != 0) {
                            runStage();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    updateStatus();
                    requestRedraw(true);
                    if (confirmWithSelect) {
                        showSoftkeys(-1, 131093);
                    } else {
                        showSoftkeys(131089, -1);
                    }
                    linesPerPage = 24;
                    // The split runs only while pages is null. Entering again with pages still set
                    // reuses the earlier split and skips the counting below.
                    if (pages == null) {
                        // Split the wrapped text into pages at '|' (124) and 127 line breaks.
                        String text;
                        // The text is wrapped to a width of 210 first. The line count and the page
                        // split both work on the wrapped text, not on textBody.
                        lineCount = countLines(text = wrapText(textBody, 210));
                        // The page count rounds up. At 24 lines per page, 48 lines give 2 pages
                        // and 50 lines give 3.
                        if (lineCount % linesPerPage == 0) {
                            pageCount = lineCount / linesPerPage;
                        } else {
                            pageCount = lineCount / linesPerPage + 1;
                        }
                        // Fifteen spare entries are added to the array. pageCount keeps this
                        // padded size until after the loop, so with 50 lines the array has 18
                        // slots and pageCount reads 18 until it is reset.
                        pages = new String[pageCount += 15];
                        int pageStart = 0;
                        int lineEnd = -1;
                        int linesOnPage = 0;
                        page = 0;
                        int previousEnd = 0;
                        String prefix = "";
                        int pendingChars = 0;
                        int pendingLines = 0;
                        int lastBar = 0;
                        for (int line = 0; line < lineCount; line++) {
                            // A line ends at whichever of character 124 or character 127 comes
                            // first after the previous end. When only one of them is found, max
                            // picks it, because indexOf returns -1 for the other.
                            int barIndex = text.indexOf(124, lineEnd + 1);
                            int breakIndex = text.indexOf(127, lineEnd + 1);
                            if (barIndex != -1 && breakIndex != -1) {
                                lineEnd = Math.min(barIndex, breakIndex);
                            } else {
                                lineEnd = Math.max(barIndex, breakIndex);
                            }
                            linesOnPage++;
                            // With no further break, the rest of the text is treated as one line.
                            // linesOnPage is forced to a full page so that remainder is written
                            // out as the last page below.
                            if (lineEnd == -1) {
                                lineEnd = text.length();
                                linesOnPage = linesPerPage;
                            } else if (lineEnd - lastBar == 1 && linesOnPage == 1) {
                                linesOnPage = 0;
                                continue;
                            }
                            // Pending tally. When this line's next 124 lies beyond the one
                            // recorded for the previous line, and not directly after it, the
                            // line's characters and one line are added to the pending tally. When
                            // it is the same 124, the adjacent one, or none at all, the tally
                            // restarts at zero.
                            if (lastBar < barIndex && barIndex - lastBar != 1) {
                                pendingChars += lineEnd - previousEnd;
                                pendingLines++;
                            } else {
                                pendingChars = 0;
                                pendingLines = 0;
                            }
                            lastBar = barIndex;
                            previousEnd = lineEnd;
                            if (linesOnPage >= linesPerPage) {
                                // When a page fills, the loop index and the cut point both step
                                // back by the pending tally. The lines after the cut are then read
                                // again and counted toward the next page.
                                line -= pendingLines;
                                lineEnd -= pendingChars;
                                // A cut at or before pageStart writes nothing. A step-back that
                                // reaches the start of the page therefore leaves no empty entry
                                // and does not advance page.
                                if (pageStart < lineEnd) {
                                    pages[page++] = new StringBuffer().append(prefix).append(text.substring(pageStart, lineEnd)).toString();
                                    // If the page just written holds a 124, the result of
                                    // lastColorCode for that page becomes the prefix of every
                                    // later page. It stays until another page containing a 124
                                    // replaces it.
                                    if (pages[page - 1].indexOf(124, 0) != -1) {
                                        prefix = lastColorCode(text.substring(pageStart, lineEnd));
                                    }
                                }
                                // The next page starts one character past the cut, so the break
                                // character itself is not copied.
                                pageStart = lineEnd + 1;
                                linesOnPage = 0;
                            }
                        }
                    }
                    // This test runs before pageCount is overwritten, so pageCount - 15 is the
                    // rounded-up estimate. The down arrow appears only when that estimate is above
                    // one.
                    if (pageCount - 15 > 1) {
                        arrowDown.setPosition(120, 310);
                        arrowUp.setPosition(120, 8);
                        arrowUp.priority = 7;
                        arrowDown.priority = 7;
                        arrowDown.reinsert();
                    }
                    // From here on, pageCount is the number of entries actually filled. Skipped
                    // lines and step-backs can make this differ from the estimate.
                    pageCount = page;
                    page = 0;
                    drawLines(graphics, textTitle, 120, 15, 0);
                    if (pageKind == 2) {
                        drawCentered(graphics, pages[page], 120, 40, 0);
                        return;
                    }
                    drawText(graphics, pages[page], 10, 40, 0);
                    return;
                }
                if (phase == 2) {
                    requestRedraw(true);
                    pages = null;
                    textTitle = null;
                    textBody = null;
                    hideSoftkey(0);
                    arrowUp.removeFromLayer();
                    arrowDown.removeFromLayer();
                    return;
                }
                return;
            case 70:
                if (phase == 1) {
                    if (allowTransition) {
                        // When a text has been set, it is shown through state 69; without one, the
                        // help menu returns. Selection 1 in menuGameMode 6 or 9 goes to state 36
                        // instead.
                        if (textBody != null) {
                            if (menuSelection == 1 && (menuGameMode == 6 || menuGameMode == 9)) {
                                replaceState(36);
                                return;
                            }
                            confirmWithSelect = false;
                            pageKind = 3;
                            pushState(69);
                            return;
                        }
                        replaceState(29);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    if (inMainMenu) {
                        loadCharacter(playerCharacters[0]);
                        loadCharacter(playerCharacters[1]);
                    }
                    textBody = null;
                    if (spinPanelShown) {
                        spinPanel.removeFromLayer();
                    }
                    if (menuGameMode != 6 && menuGameMode != 9) {
                        loadHelpTexts();
                        if (groupIcons[currentPlayer].isInLayer()) {
                            groupIcons[currentPlayer].removeFromLayer();
                        }
                    }
                    switch (menuSelection) {
                        case 0:
                            textTitle = getString(45);
                            textBody = getString(49);
                            loadHelpTexts();
                            return;
                        case 1:
                            if (menuGameMode != 6 && menuGameMode != 9) {
                                loadHelpTexts();
                                if (gameType == 4) {
                                    textTitle = getString(71 + round);
                                    textBody = getString(87 + round);
                                } else {
                                    textTitle = getString(196608 + (ruleSet << 1));
                                    textBody = getString(196608 + (ruleSet << 1) + 1);
                                }
                                return;
                            }
                            textTitle = getString(196608 + (ruleSet << 1));
                            textBody = getString(196608);
                            return;
                        case 2:
                            loadHelpTexts();
                            textTitle = getString(118);
                            textBody = getString(119);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (phase == 2) {
                    if (!mainMenuActive) {
                        releaseHelpTexts();
                    }
                    if (menuGameMode != 6 && menuGameMode != 9) {
                        if (playKind == 3 || powerResume || shotResume || powerResume || flightResume || spinPanelShown || freeMoveResume || aimResume) {
                            aimMarker.removeFromLayer();
                            if (aimResume) {
                                cueStick.controller.active = true;
                            }
                        }
                        if (iconWidgets[currentPlayer].isInLayer()) {
                            iconWidgets[currentPlayer].removeFromLayer();
                        }
                        if (flightResume || freeMoveResume) {
                            cueStick.controller.removeFromLayer();
                        }
                        if (hasBadge() && gameType == 4) {
                            groupIcons[currentPlayer].reinsert();
                        }
                    }
                    if (spinPanelShown) {
                        spinPanel.reinsert();
                    }
                    textBody = null;
                    if (inMainMenu) {
                        unloadCharacter(playerCharacters[0]);
                        unloadCharacter(playerCharacters[1]);
                    }
                    return;
                }
                return;
            case 72:
                if (phase == 1) {
                    refreshScreen();
                    if (allowTransition) {
                        if (!messagesDone()) {
                            pushState(40);
                            return;
                        }
                        // Until a call is made, dialog 43 asks for it.
                        if (tossCall == -1) {
                            dialogTextId = 43;
                            pushState(28);
                            return;
                        }
                        // The sound starts on the first frame after the call, while tossTimer
                        // still holds its starting value of 4000.
                        if (tossCall != -1 && tossTimer == 4000) {
                            playSound(12, true, 1);
                        }
                        if (tossTimer > 0) {
                            tossTimer -= deltaTime;
                            if (coinSprite.isLastFrame() || tossTimer <= 0) {
                                tossTimer = 0;
                                int side;
                                // The coin lands on a random 0 or 1, and a match with tossCall
                                // gives side 0 the first turn. A 0 ends on animation 3 and a 1 on
                                // animation 1; the next step advances it by one.
                                if ((side = randomInt(2)) == tossCall) {
                                    currentPlayer = 0;
                                } else {
                                    currentPlayer = 1;
                                }
                                coinSprite.visible = false;
                                coinSprite.setAnimation(side == 0 ? 3 : 1);
                                setTimer(3000L);
                            }
                            return;
                        }
                        if (coinSprite.isLastFrame() && !tossResultShown) {
                            tossResultShown = true;
                            coinSprite.visible = false;
                            coinSprite.setAnimation(coinSprite.animIndex + 1);
                            // Text 131101 shows when the coin has reached animation 2, which
                            // follows a result of 1. Text 131102 shows otherwise.
                            drawLines(graphics, getString(coinSprite.animIndex == 2 ? 131101 : 131102), 120, 187, 0);
                            return;
                        }
                        if (timeExpired() || (keysDown & ~keysPrev) != 0) {
                            coinSprite.removeFromLayer();
                            clearTimer();
                            // turnResult 2 together with playKind 3 makes state 6 restart play in
                            // state 4.
                            turnResult = 2;
                            pushState(6);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    loadCharacter(playerCharacters[0]);
                    loadCharacter(playerCharacters[1]);
                    coinSprite.visible = false;
                    coinSprite.setAnimation(0);
                    tossTimer = 4000;
                    tossResultShown = false;
                    tossCall = -1;
                    aimMarker.removeFromLayer();
                    iconWidgets[lastPlayer].removeFromLayer();
                    playKind = 3;
                    groupIconsShown = false;
                    initToss();
                    matchStarted = false;
                    breakDone = true;
                    requestRedraw(true);
                    showSoftkeys(-1, 131094);
                    characterSprites[playerCharacters[currentPlayer]].setAnimation(0);
                    if (playerTypes[1] != -1) {
                        queueMessage(917504 + characterMessageBase[playerCharacters[1]], 1);
                    }
                    return;
                }
                if (phase == 2) {
                    cueStick.controller.removeFromLayer();
                    aimMarker.removeFromLayer();
                    matchStarted = true;
                    playKind = 4;
                    // Leaving forces gameMode 1 (UK rules). gameType is derived from menuGameMode: for
                    // menuGameMode 2 it is 3 or 2 by side 1's playerTypes entry, and 1 otherwise.
                    gameMode = 1;
                    if (menuGameMode == 2) {
                        gameType = playerTypes[1] != -1 ? 3 : 2;
                        return;
                    }
                    gameType = 1;
                    return;
                }
                return;
            case 73:
                if (phase == 1) {
                    if (allowTransition && ((keysDown & ~keysPrev & keyCodes[6]) != 0 || timeExpired())) {
                        int level;
                        if (grantUnlocks(level = careerRecords[saveSlot][4] >> 1, true)) {
                            saveSettings();
                            replaceState(64);
                            return;
                        }
                        resetState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    showSoftkeys(-1, 131093);
                    setTimer(10000L);
                    requestRedraw(true);
                    // 5000 is added to the money each time this state is entered.
                    careerRecords[saveSlot][3] += 5000;
                    drawBonus(graphics);
                    return;
                }
                if (phase == 2) {
                    requestRedraw(true);
                    clearTimer();
                    return;
                }
                return;
            case 74:
                if (phase == 1) {
                    // Visibility changes only on every 8th tick. The label shows while bit 3 is
                    // clear, giving 8 ticks on and 8 off.
                    if ((tick & 7) == 0) {
                        if ((tick & 8) == 0) {
                            menuButtons[0].reinsert();
                        } else {
                            menuButtons[0].removeFromLayer();
                        }
                    }
                    updateMusicBanner();
                    if (allowTransition && (keysDown & ~keysPrev) != 0) {
                        replaceState(37);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    attractMode = false;
                    sceneDirty = true;
                    refreshScreen();
                    menuButtons[0] = allocSprite(getString(131072));
                    menuButtons[0].setStateFull(39, 120, 240, -99, -99, 1, -99, -99, false);
                    pauseOnHide = false;
                    initTitle();
                    startMenuMusic(0);
                    musicPending = false;
                    return;
                }
                if (phase == 2) {
                    sceneDirty = true;
                    refreshScreen();
                    menuButtons[0].removeFromLayer();
                    releaseSprite(menuButtons[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

	/**
	 * Canvas that also runs as a Runnable. Nearly all game and rule state is static. It is shared by
	 * every instance and carries over from one shot to the next until a rule state resets it.
	 */
    // Обработка состояния правил: phase 1 — разбор событий удара, phase 0 — вход в состояние
    final void updateRules(int state, int phase, boolean flag) {
        switch (state) {
            case 0:
                if (phase == 1) {
                    // Chooses the first rule state of a shot. playKind 5, and playKind 4 with a
                    // gameMode outside 0-2, fall through to the round check below. Any other
                    // unlisted playKind leaves the state unchanged.
                    switch (playKind) {
                        case 3:
                            setRuleState(22);
                            return;
                        case 4:
                            switch (gameMode) {
                                case 0:
                                    if (!breakDone) {
                                        setRuleState(1);
                                        return;
                                    }
                                    if (openTable) {
                                        setRuleState(6);
                                        return;
                                    }
                                    setRuleState(11);
                                    return;
                                case 1:
                                    if (!breakDone) {
                                        setRuleState(1);
                                        return;
                                    }
                                    if (openTable) {
                                        setRuleState(6);
                                        return;
                                    }
                                    setRuleState(11);
                                    return;
                                case 2:
                                    setRuleState(23);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            break;
                        case 56:
                            setRuleState(21);
                            return;
                        default:
                            return;
                    }
                    if (round == 12) {
                        setRuleState(19);
                        return;
                    }
                    setRuleState(18);
                    return;
                }
                if (phase == 0) {
                    // Clears the flags left by earlier states, so the shot starts from zero.
                    collisionCursor = 0;
                    resultFlags = 0;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    nextCollision();
                    // jumpUsed is not cleared here. Under gameMode 1 these bits and messages are
                    // applied again on every event while in state 1. Because of |= and the
                    // shotsLeft guard, the repeats change nothing further.
                    if (gameMode == 1 && jumpUsed) {
                        // shotsLeft only steps from 2 to 1 here and in every matching check below.
                        // Several qualifying events in one shot cost at most one step and never
                        // take it below 1.
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        resultFlags |= 0x50602;
                        ruleMessageId = 65584;
                        System.out.println("R4");
                        secondMessageId = 65588;
                    }
                    // Reaching the end in state 1 means no event of type 2 or 128 occurred, since
                    // either one leaves this state. The minimum count is 2 under gameMode 1 and 4
                    // otherwise. contactMade chooses between bit 0x1 and bit 0x8000.
                    if (currentCollision == null) {
                        int cushionCount = countCushionBalls();
                        if (gameMode == 1) {
                            if (cushionCount < 2) {
                                if (contactMade) {
                                    resultFlags |= 1;
                                } else {
                                    resultFlags |= 0x8000;
                                }
                                resultFlags |= 0x40600;
                                ruleMessageId = 65582;
                                secondMessageId = 65588;
                                if (shotsLeft == 2) {
                                    shotsLeft--;
                                }
                            }
                        } else if (cushionCount < 4) {
                            if (contactMade) {
                                resultFlags |= 1;
                            } else {
                                resultFlags |= 0x8000;
                            }
                            resultFlags |= 0x600;
                            ruleMessageId = 65582;
                            secondMessageId = 65588;
                        }
                        resultFlags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    // eventType is matched both by exact value (1, 2, 128, 256) and by the mask
                    // 0x78, which covers the values 8, 16, 32 and 64 (bits 3-6).
                    if ((eventType & 0x78) != 0) {
                        if (gameMode == 1) {
                            // Under gameMode 1 this mask is a tally, not a set of balls. Each event
                            // shifts in one more 1, so three events give 0b111 whichever balls
                            // were involved.
                            cushionMask <<= 1;
                            cushionMask |= 1;
                        } else {
                            // Other rule sets keep one bit per ball number, so repeats by the same
                            // ball count once. Java masks the shift count to 0-31.
                            cushionMask |= 1 << eventBallA;
                        }
                    }
                    if (eventType == 2) {
                        if (eventBallA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(3);
                            return;
                        }
                        // Ball 8 ends state 1 through handleEightOnBreak, except under gameMode 2,
                        // where it is treated like any other pot.
                        if (gameMode != 2 && eventBallA == 8) {
                            handleEightOnBreak();
                            return;
                        }
                        // Sets bits 0-19. A count of set bits over cushionMask, such as the 17
                        // that the loop in state 24 gets from bits 0-16, then meets any minimum
                        // used at the end of the shot.
                        cushionMask |= 0xfffff;
                        setRuleState(2);
                        return;
                    }
                    // Unlike eventType 2, eventType 128 moves to state 4 whatever eventBallA is.
                    if (eventType == 128) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(4);
                        return;
                    }
                    if (eventType == 1) {
                        // Under gameMode 2 only the first contact is recorded. firstHitBall is
                        // whichever ball of the pair is not 0. firstHitFlag is true when that ball
                        // equals targetBallNumber.
                        if (gameMode == 2) {
                            if (!contactMade) {
                                contactMade = true;
                                firstHitBall = eventBallA;
                                if (firstHitBall == 0) {
                                    firstHitBall = eventBallB;
                                }
                                firstHitFlag = firstHitBall == targetBallNumber;
                            }
                            return;
                        }
                        contactMade = true;
                    }
                    return;
                }
                if (phase == 0) {
                    resultFlags |= 0x2000;
                    contactMade = false;
                    cushionMask = 0;
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        int cushionCount;
                        // The minimum of 4 applies only when gameMode is not 1. Under gameMode 1
                        // this end of shot adds no penalty bits. Under gameMode 2, meeting the
                        // minimum adds 0x20000.
                        if ((cushionCount = countCushionBalls()) < 4 && gameMode != 1) {
                            resultFlags |= 0x603;
                            ruleMessageId = 65582;
                            secondMessageId = 65588;
                        } else if (gameMode == 2) {
                            resultFlags |= 0x20000;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (gameMode == 1) {
                            cushionMask <<= 1;
                            cushionMask |= 1;
                        } else {
                            cushionMask |= 1 << eventBallA;
                        }
                    }
                    if (eventType == 2) {
                        if (eventBallA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(3);
                            return;
                        }
                        if (gameMode != 2 && eventBallA == 8) {
                            resultFlags |= 0x200;
                            ruleMessageId = 65583;
                            if (gameMode != 1) {
                                resultFlags |= 0x400;
                                secondMessageId = 65590;
                            }
                            handleEightOnBreak();
                            return;
                        }
                        cushionMask |= 0xfffff;
                    }
                    return;
                }
                return;
            // Entered after ball 0 is potted. Here ball 8 triggers handleEightOnBreak under every
            // gameMode, unlike in states 1 and 2.
            case 3:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        int cushionCount = countCushionBalls();
                        if (gameMode == 1) {
                            if (cushionCount < 2) {
                                resultFlags |= 0x40643;
                                ruleMessageId = 65582;
                                secondMessageId = 65588;
                            } else {
                                resultFlags |= 0x42;
                            }
                        } else if (cushionCount < 4) {
                            ruleMessageId = 65582;
                            secondMessageId = 65588;
                            resultFlags |= 0x643;
                        } else {
                            resultFlags |= 0x42;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (gameMode == 1) {
                            cushionMask <<= 1;
                            cushionMask |= 1;
                        } else {
                            cushionMask |= 1 << eventBallA;
                        }
                    }
                    if (eventType == 2) {
                        if (eventBallA == 8) {
                            resultFlags |= 0x600;
                            ruleMessageId = 65583;
                            secondMessageId = 65590;
                            handleEightOnBreak();
                            return;
                        }
                        if (eventBallA != 0) {
                            cushionMask |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            // Reacts only to ball 8 being potted. Otherwise it waits for the end of the shot,
            // where it always adds 0x1643.
            case 4:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        resultFlags |= 0x1643;
                        ruleMessageId = 65581;
                        secondMessageId = 65587;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBallA == 8) {
                        resultFlags |= 0x600;
                        ruleMessageId = 65583;
                        secondMessageId = 65590;
                        handleEightOnBreak();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    nextCollision();
                    // trackContacts() runs on every pass, including the one that finds currentCollision
                    // null.
                    trackContacts();
                    if (currentCollision == null) {
                        if (gameMode == 1 && (resultFlags & 0x40000) != 0) {
                            resultFlags |= 0x44000;
                        }
                        // cushionMask is cleared on entry and again at the first contact. Zero
                        // here means no 0x78-type event was recorded since the later of those two
                        // points.
                        if (cushionMask == 0 && shotsLeft == 1) {
                            resultFlags |= 0x44200;
                            ruleMessageId = 65584;
                            System.out.println("R5");
                        }
                        resultFlags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBallA;
                    }
                    if (eventType == 2) {
                        if (eventBallA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(8);
                            return;
                        }
                        if (eventBallA == 8) {
                            resultFlags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                        if (gameMode == 0) {
                            // 0xfe00 covers bits 9-15. A pot of ball 9-15 adds 0x100; a pot of
                            // ball 1-7 does not.
                            if ((1 << eventBallA & 0xfe00) != 0) {
                                resultFlags |= 0x100;
                            }
                        } else if ((1 << eventBallA & 0xfe00) != 0) {
                            resultFlags |= 0x100;
                        }
                        resultFlags |= 0x80;
                        setRuleState(7);
                        return;
                    }
                    if (eventType == 128 && eventBallA == 0) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(9);
                        return;
                    }
                    if (eventType == 1) {
                        // A contact between balls 0 and 8, in either order, is taken only as the
                        // first contact. Under gameModes 0 and 1 it goes straight to state 7 with
                        // firstHitFlag set. Under other rule sets contactMade becomes true but
                        // firstHitBall is not updated.
                        if (eventBallA == 0 && eventBallB == 8 || eventBallA == 8 && eventBallB == 0) {
                            if (!contactMade) {
                                contactMade = true;
                                if (gameMode == 0 || gameMode == 1) {
                                    firstHitFlag = true;
                                    resultFlags |= 0x4000;
                                    setRuleState(7);
                                    return;
                                }
                            }
                            return;
                        }
                        if (!contactMade) {
                            // Clearing the mask here means only ball events after the first
                            // contact count in the end-of-shot check.
                            cushionMask = 0;
                            contactMade = true;
                            firstHitBall = eventBallA;
                            if (firstHitBall == 0) {
                                firstHitBall = eventBallB;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    cushionMask = 0;
                    resultFlags |= 0x2000;
                    contactMade = false;
                    // 65278 is 0xFEFE: bits 1-7 and 9-15 set, bits 0 and 8 clear. It is written to
                    // slot 0 of the current player on every entry into state 6.
                    playerMasks[(currentPlayer << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    nextCollision();
                    trackContacts();
                    if (currentCollision == null) {
                        // When state 6 moves here after a pot, firstHitFlag is not set there, so
                        // it keeps the value it already held.
                        if (firstHitFlag && shotsLeft == 1) {
                            resultFlags &= ~0x80;
                            resultFlags |= 0x44202;
                            ruleMessageId = 65584;
                            System.out.println("R6");
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBallA == 0) {
                            // Potting ball 0 removes bit 0x80, which state 6 added for the earlier
                            // pot.
                            resultFlags &= ~0x80;
                            resultFlags |= 2;
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(8);
                            return;
                        }
                        if (eventBallA == 8) {
                            resultFlags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        resultFlags |= 0x40042;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBallA == 8) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        resultFlags |= 0x41642;
                        ruleMessageId = 65581;
                        secondMessageId = 65587;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBallA == 8) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (phase == 1) {
                    nextCollision();
                    trackContacts();
                    if (currentCollision == null) {
                        if (gameMode == 1 && (resultFlags & 0x40000) != 0) {
                            resultFlags |= 0x44000;
                        }
                        // && binds tighter than ||. The penalty needs shotsLeft 1 and either no
                        // contact at all, or no ball event since the first contact and no pot in
                        // this state.
                        if (shotsLeft == 1 && (!contactMade || cushionMask == 0 && pottedMask == 0)) {
                            resultFlags |= 0x44200;
                            ruleMessageId = 65584;
                            System.out.println("R7");
                        }
                        resultFlags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBallA;
                    }
                    if (eventType == 2) {
                        pottedMask |= 1 << eventBallA;
                        if (eventBallA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (eventBallA == 8) {
                            setRuleState(13);
                            return;
                        }
                        // A pot of a ball whose bit is in the current player's slot 0 goes to
                        // state 12 with 0x2000. Any other ball except 0 and 8 goes to state 17.
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBallA) != 0) {
                            resultFlags |= 0x2000;
                            setRuleState(12);
                            return;
                        }
                        setRuleState(17);
                        return;
                    }
                    if (eventType == 128 && eventBallA == 0) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(15);
                        return;
                    }
                    if (eventType == 1 && !contactMade) {
                        cushionMask = 0;
                        contactMade = true;
                        firstHitBall = eventBallA;
                        if (firstHitBall == 0) {
                            firstHitBall = eventBallB;
                        }
                        // Here firstHitFlag is true when the first ball hit is absent from slot 1.
                        // That is the opposite sense from gameMode 2 in state 1, where true means
                        // targetBallNumber was hit. Under gameMode 0 the penalty applies at the contact
                        // itself; otherwise only when shotsLeft is 1.
                        firstHitFlag = (playerMasks[(currentPlayer << 2) + 1] & 1 << firstHitBall) == 0;
                        if (firstHitFlag && (shotsLeft == 1 || gameMode == 0)) {
                            resultFlags |= 0x44200;
                            ruleMessageId = 65584;
                            System.out.println("R7");
                            resultFlags |= 2;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    cushionMask = 0;
                    pottedMask = 0;
                    contactMade = false;
                    return;
                }
                return;
            case 12:
                if (phase == 1) {
                    nextCollision();
                    trackContacts();
                    if (currentCollision == null) {
                        // firstHitFlag carries over from the first contact recorded in state 11.
                        if (firstHitFlag) {
                            if (shotsLeft == 1) {
                                resultFlags |= 0x44200;
                                ruleMessageId = 65584;
                                System.out.println("R8");
                            }
                            resultFlags |= 2;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBallA;
                    }
                    if (eventType == 2) {
                        pottedMask |= 1 << eventBallA;
                        if (eventBallA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (eventBallA == 8) {
                            resultFlags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 13:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        // Walks the balls through nextLoaded, starting at actorListHead. Any ball still on
                        // the table, other than cueBall, whose bit is in slot 0 ends the shot with
                        // 0x10. When firstHitFlag is set, the first such ball does so regardless
                        // of slot 0. Bit 8 is added only when no ball qualifies.
                        for (Actor ball = actorListHead; ball != null; ball = ball.nextLoaded) {
                            if (isOnTable(ball) && ball != cueBall && ((playerMasks[(currentPlayer << 2) + 0] & 1 << ball.slotIndex) != 0 || firstHitFlag)) {
                                resultFlags |= 0x10;
                                setRuleState(-1);
                                return;
                            }
                        }
                        resultFlags |= 8;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBallA == 0) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    // 8192 is 0x2000. The assignment drops every flag set earlier in the shot,
                    // including those from state 11.
                    resultFlags = 8192;
                    return;
                }
                return;
            case 14:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        resultFlags |= 0x40042;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBallA == 8) {
                            resultFlags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                        // After ball 0 is potted, an own-group pot still adds 0x2000 but does not
                        // change the state.
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBallA) != 0) {
                            resultFlags |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        resultFlags |= 0x41642;
                        ruleMessageId = 65581;
                        secondMessageId = 65587;
                        setRuleState(-1);
                        return;
                    }
                    // Order matters. A pot of any ball whose bit is in slot 0 returns before the
                    // ball-8 check. Ball 8 reaches that check only while bit 8 of slot 0 is clear,
                    // as state 6 leaves it.
                    if (eventType == 2 && (playerMasks[(currentPlayer << 2) + 0] & 1 << eventBallA) != 0) {
                        resultFlags |= 0x2000;
                        return;
                    }
                    if (eventType == 2 && eventBallA == 8) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        resultFlags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBallA;
                    }
                    if (eventType == 2) {
                        if (eventBallA == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (eventBallA == 8) {
                            // Ball 8 ends the shot: bit 8 if its bit is in slot 0, bit 0x10
                            // otherwise.
                            if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBallA) != 0) {
                                resultFlags |= 8;
                            } else {
                                resultFlags |= 0x10;
                            }
                            setRuleState(-1);
                            return;
                        }
                        // Every other non-zero pot adds 0x2000. Only under gameMode 1 does an
                        // own-group pot move on to state 12.
                        resultFlags |= 0x2000;
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBallA) != 0 && gameMode == 1) {
                            setRuleState(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        // roundShots drops once per shot, at its end, before the checks below.
                        roundShots--;
                        int ballIndex;
                        // Finds the lowest ball 1-15 that is in roundTargetMask and not yet pocketed;
                        // bit 0 is never checked. Example: roundTargetMask 0b110 with ball 1 pocketed
                        // stops at 2. A result of 16 means every target is pocketed. balls must
                        // have at least 16 entries.
                        for (ballIndex = 1; ballIndex < 16 && ((roundTargetMask & 1 << ballIndex) == 0 || balls[ballIndex].captured); ballIndex++) {}
                        if (ballIndex == 16) {
                            // Rounds 2 and 14 succeed only if the targets went into the required
                            // pockets and none went elsewhere. Other rounds succeed as soon as all
                            // targets are down.
                            if (round != 14 && round != 2 || hitTarget && !hitOther) {
                                resultFlags |= 8;
                            } else {
                                resultFlags |= 0x200;
                                ruleMessageId = 65577;
                                resultFlags |= 0x10;
                            }
                        } else if (roundShots == 0) {
                            resultFlags |= 0x200;
                            switch (round) {
                                case 0:
                                    ruleMessageId = 65572;
                                    break;
                                case 10:
                                    ruleMessageId = 65573;
                                    break;
                                case 11:
                                    ruleMessageId = 65574;
                                    break;
                                case 13:
                                    ruleMessageId = 65575;
                                    break;
                                case 14:
                                    ruleMessageId = 65576;
                                    break;
                                default:
                                    ruleMessageId = 65569;
                                    break;
                            }
                            resultFlags |= 0x10;
                        } else {
                            // prePlayPrompt is set whenever targets remain and attempts are left,
                            // even when this round-2 check also adds failure bits.
                            if (round == 2 && (!hitTarget || hitOther)) {
                                resultFlags |= 0x200;
                                if (hitOther) {
                                    ruleMessageId = 65577;
                                } else {
                                    ruleMessageId = 65571;
                                }
                                resultFlags |= 0x10;
                            }
                            prePlayPrompt = true;
                        }
                        setRuleState(-1);
                        return;
                    }
                    // The hit flags are updated before the ball-0 check below. Pockets are
                    // compared by reference. Round 14 accepts only pockets[2]. Round 2 accepts any
                    // pocket except pockets[0] and pockets[1]. Every other round always sets
                    // hitOther.
                    if (eventType == 2 && (roundTargetMask & 1 << eventBallA) != 0) {
                        if (round == 14 && currentCollision[0].target == pockets[2] || round == 2 && currentCollision[0].target != pockets[0] && currentCollision[0].target != pockets[1]) {
                            hitTarget = true;
                        } else {
                            hitOther = true;
                        }
                    }
                    if (eventType == 2 && eventBallA == 0) {
                        resultFlags |= 0x200;
                        ruleMessageId = 65580;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 128 && eventBallA == 0) {
                        System.out.println("regula");
                        resultFlags |= 0x200;
                        ruleMessageId = 65568;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // roundContactMask 15 turns this check off. Any other value requires both balls
                    // of a contact to have their bits set in it.
                    if (eventType == 1 && roundContactMask != 15 && ((roundContactMask & 1 << eventBallA) == 0 || (roundContactMask & 1 << eventBallB) == 0)) {
                        resultFlags |= 0x200;
                        ruleMessageId = 65579;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    hitTarget = false;
                    hitOther = false;
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        resultFlags |= 0x210;
                        ruleMessageId = 65571;
                        setRuleState(-1);
                        return;
                    }
                    // In state 19 any 0x78-type event fails at once. The first pot of a non-zero
                    // ball moves to state 20.
                    if ((eventType & 0x78) != 0) {
                        resultFlags |= 0x200;
                        ruleMessageId = 65578;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBallA == 0) {
                            resultFlags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                        setRuleState(20);
                        return;
                    }
                    if (eventType == 128 && eventBallA == 0) {
                        resultFlags |= 0x210;
                        ruleMessageId = 65568;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    resultFlags = 0;
                    resultFlags |= 0x2000;
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        // The shot succeeds only if balls 2, 3, 4, 6, 9, 10 and 11 are all
                        // pocketed. Otherwise no result bit is added.
                        if (balls[2].captured && balls[3].captured && balls[4].captured && balls[6].captured && balls[9].captured && balls[10].captured && balls[11].captured) {
                            resultFlags |= 8;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        resultFlags |= 0x210;
                        ruleMessageId = 65578;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBallA == 0) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        // Success needs ball 3 pocketed, and ball 1 as well when lesson is 1.
                        if (balls[3].captured && (lesson != 1 || balls[1].captured)) {
                            resultFlags |= 8;
                        } else {
                            resultFlags |= 0x10;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (lesson != 2 && eventType == 256) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // This fails a first contact whose eventBallA is not 3 in two cases. When
                    // lesson is 1, eventBallA must also differ from 1. When lesson is
                    // neither 1 nor 2, that extra condition does not apply.
                    if ((lesson == 1 && eventBallA != 1 || lesson != 2 && lesson != 1) && eventType == 1 && eventBallA != 3 && !contactMade) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // On lesson 2, any event fails the shot unless jumpUsed is set. This check
                    // comes before the pot checks below.
                    if (lesson == 2 && !jumpUsed) {
                        jumpUsed = false;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBallA == 0) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 128 && eventBallA == 0) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 1) {
                        contactMade = true;
                    }
                    return;
                }
                if (phase == 0) {
                    firstHitFlag = false;
                    contactMade = false;
                    resultFlags = 0;
                    resultFlags |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        // The shot is valid with 1 to 3 events on ball 0, as counted by
                        // cueCushionHits.
                        if (cueCushionHits >= 1 && cueCushionHits < 4) {
                            if (coinShown) {
                                resultFlags &= ~0x800;
                                // The coordinates are compared directly. Equal values get a third
                                // set of flags.
                                if (cueBall.controller.posY > eightBall.controller.posY) {
                                    resultFlags |= 0x60a;
                                    ruleMessageId = 65593;
                                    secondMessageId = 65598;
                                } else if (cueBall.controller.posY < eightBall.controller.posY) {
                                    resultFlags |= 0x608;
                                    ruleMessageId = 65593;
                                    secondMessageId = 65598;
                                } else {
                                    resultFlags |= 0xe22;
                                    ruleMessageId = 65595;
                                    secondMessageId = 65600;
                                }
                            } else {
                                // On the first lag shot (coinShown clear) only 0x802 is added, and bit
                                // 0x800 is kept.
                                resultFlags |= 0x802;
                            }
                            setRuleState(-1);
                            return;
                        }
                        // A count of 0, or 4 or more, clears 0x800 after adding 0x60a, which does
                        // not contain that bit.
                        resultFlags |= 0x60a;
                        ruleMessageId = 65596;
                        secondMessageId = 65601;
                        resultFlags &= ~0x800;
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0 && eventBallA == 0) {
                        cueCushionHits++;
                    }
                    return;
                }
                if (phase == 0) {
                    cueCushionHits = 0;
                    resultFlags |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (phase == 1) {
                    nextCollision();
                    // breakDone selects which end-of-shot and ball-0 checks apply. In both cases a
                    // contact still reaches the first-hit check below.
                    if (breakDone) {
                        if (currentCollision == null) {
                            if (!pushOut) {
                                resultFlags |= 0x4200;
                                ruleMessageId = 65584;
                                System.out.println("R9");
                            }
                            resultFlags |= 2;
                            setRuleState(-1);
                            return;
                        }
                        if (eventType == 2 && eventBallA == 0) {
                            resultFlags |= 0x40;
                            setRuleState(25);
                            return;
                        }
                        if (eventType == 128 && eventBallA == 0) {
                            ruleMessageId = 65581;
                            resultFlags |= 0x200;
                            setRuleState(25);
                            return;
                        }
                    } else {
                        if (currentCollision == null) {
                            resultFlags |= 0xc202;
                            ruleMessageId = 65584;
                            System.out.println("R10");
                            setRuleState(-1);
                            return;
                        }
                        if (eventBallA == 0 && (eventType == 2 || eventType == 128)) {
                            ruleMessageId = 65582;
                            resultFlags |= 0x442;
                            setRuleState(-1);
                            return;
                        }
                    }
                    if (eventType == 1) {
                        firstHitBall = eventBallA == 0 ? eventBallB : eventBallA;
                        // Once pushOut is set, every first contact leads to state 24.
                        if (!pushOut && firstHitBall != targetBallNumber) {
                            setRuleState(25);
                            return;
                        }
                        setRuleState(24);
                        return;
                    }
                    // A pot of ball 9 before contact is recorded only while pushOut is set.
                    if (eventType == 2 && eventBallA == 9 && pushOut) {
                        shotPottedMask |= 1 << eventBallA;
                        nineBallPotted = true;
                    }
                    return;
                }
                if (phase == 0) {
                    shotPottedMask = 0;
                    return;
                }
                return;
            case 24:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        if (shotPottedMask == 0) {
                            if (!breakDone) {
                                int cushionBalls = 0;
                                // Counts bits 0-16 inclusive. Example: cushionMask 0b1011 gives 3,
                                // which is below the minimum of 4.
                                for (int bit = 0; bit <= 16; bit++) {
                                    cushionBalls += cushionMask >> bit & 1;
                                }
                                if (cushionBalls < 4) {
                                    resultFlags |= 0x4202;
                                    ruleMessageId = 65584;
                                    System.out.println("R11");
                                    setRuleState(-1);
                                    return;
                                }
                                // 0x4600 is bits 9, 10 and 14. Clearing it removes what entry
                                // added with 0x4202, except bit 1.
                                resultFlags &= ~0x4600;
                                resultFlags |= 2;
                                setRuleState(-1);
                                return;
                            }
                            if (cushionMask == 0 && !pushOut) {
                                resultFlags |= 0x4200;
                                ruleMessageId = 65584;
                                System.out.println("R12");
                            } else {
                                resultFlags &= ~0x4600;
                            }
                            resultFlags |= 2;
                            setRuleState(-1);
                            return;
                        }
                        // Bit 9 means ball 9 was potted during this shot, possibly before contact
                        // via state 23.
                        if ((shotPottedMask >> 9 & 1) != 0) {
                            if (!pushOut) {
                                resultFlags |= 8;
                                resultFlags &= ~2;
                            } else {
                                nineBallPotted = true;
                            }
                        } else {
                            // Only a pot of targetBallNumber adds 0x20000. shotPottedMask is then
                            // cleared.
                            if ((shotPottedMask >> targetBallNumber & 1) != 0) {
                                resultFlags |= 0x20000;
                            }
                            shotPottedMask = 0;
                            if (!pushOut) {
                                resultFlags &= ~2;
                            }
                        }
                        resultFlags &= ~0x4600;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBallA == 0) {
                        resultFlags |= 0x40;
                        setRuleState(25);
                        return;
                    }
                    if (eventType == 2 && eventBallA != 0) {
                        shotPottedMask |= 1 << eventBallA;
                        return;
                    }
                    // Any 0x78-type ball event also withdraws the provisional bits set on entry.
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBallA;
                        resultFlags &= ~0x4600;
                    }
                    return;
                }
                if (phase == 0) {
                    cushionMask = 0;
                    // Entry adds 0x4202 provisionally. A later ball event, or an end with pots,
                    // clears bits 9 and 14 again through ~0x4600.
                    ruleMessageId = 65584;
                    System.out.println("R13");
                    resultFlags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (phase == 1) {
                    nextCollision();
                    if (currentCollision == null) {
                        if (shotPottedMask == 0) {
                            int cushionBalls = 0;
                            int bit = 0;
                            resultFlags |= 2;
                        } else if ((shotPottedMask >> 9 & 1) != 0) {
                            nineBallPotted = true;
                            resultFlags |= 2;
                            resultFlags &= ~0x400;
                        } else {
                            // Before the break, any pot of a non-zero ball adds 0x20000, even if
                            // it is not targetBallNumber.
                            if ((shotPottedMask >> targetBallNumber & 1) != 0 || !breakDone) {
                                resultFlags |= 0x20000;
                            }
                            shotPottedMask = 0;
                            resultFlags |= 2;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBallA != 0) {
                        shotPottedMask |= 1 << eventBallA;
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry adds 0x4000, which state 25 never clears.
                    resultFlags |= 0x4000;
                    return;
                }
                return;
            default:
                return;
        }
    }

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
      RecordStore store = RecordStore.openRecordStore(
        "GLPool2DSaveBeta", false);
      int lastId = store.getNumRecords() - 1;
      try {
        Thread.sleep(100L);
      } catch (Exception e) {
      }
      // Ids above count - 1 return null, as does any store error.
      if (recordId <= lastId)
        record = store.getRecord(recordId);
      store.closeRecordStore();
    } catch (Exception e) {
    }
    return record;
  }

  private static final boolean saveRecord(int recordId, byte data[], int length) {
    try {
      RecordStore store = RecordStore.openRecordStore(
        "GLPool2DSaveBeta", true);
      // Pads with empty records until the store holds recordId + 1 of them. This gives setRecord a
      // target, and later lets loadRecord's count check pass for this id.
      while (store.getNumRecords() < recordId + 1)
        store.addRecord(null, 0, 0);
      store.setRecord(recordId, data, 0, length);
      store.closeRecordStore();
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
    byte data[] = getBytes(resourceId);
    byte extra[] = null;
    // recordPos is 0 only before the first entry, so the header is read once per pass. After that
    // it is 1 + the entry index and addresses that entry's row in every column.
    if (recordPos == 0) {
      recordCount = data[recordPos++] & 255;
      // frameCounter walks the extras area and only moves forward, so entries must be read in
      // order starting at 0.
      frameCounter = recordPos + recordCount * 7;
    }
    if (entry < recordCount) {
      int variant = data[recordPos + recordCount * 1] & 15;
      byte kind = data[recordPos + recordCount * 2];
      int lowX = data[recordPos + recordCount * 3] & 255;
      int x = lowX | (data[recordPos + recordCount * 4] & 255) << 8;
      int lowY = data[recordPos + recordCount * 5] & 255;
      int y = lowY | (data[recordPos + recordCount * 6] & 255) << 8;
      int extraCount = data[recordPos + recordCount * 0] & 255;
      if (extraCount > 0) {
        extra = new byte[extraCount];
        for (int index = 0; index < extraCount; index++)
          extra[index] = data[frameCounter++];

      }
      recordPos++;
      entrySprite = null;
      if (kind != 25 && kind != 26) {
        // objectRecords holds 9 bytes per kind: two ints at +0 and +4 and one byte at +8. Kind 3 uses
        // bytes 27 to 35.
        final int offset = 9 * kind;
        final int secondValue = readIntBE(objectRecords, offset + 4);
        final int firstValue = readIntBE(objectRecords, offset + 0);
        final byte lastByte = objectRecords[offset + 8];
        entrySprite = new Sprite(firstValue, secondValue, -1, 0, false, lastByte);
        entrySprite.type = kind;
        entrySprite.frame = 0;
        entrySprite.animIndex = variant;
        entrySprite.posX = x;
        entrySprite.posY = y;
      }
      entryActor = null;
      if (kind >= 0 && kind <= 15) {
        entrySprite.priority = 1;
        entrySprite.active = true;
        entryActor = new Actor(1, null);
        // Positions use 14 fractional bits and y is negated, so x = 100, y = 20 becomes (1638400,
        // -327680).
        entryActor.setPosition(x << 14, -y << 14);
        setVec(entryActor.startPoint, x << 14, -y << 14);
        balls[kind] = entryActor;
      } else {
        // Kind 25 adds the signed extra bytes 0 and 1 to startPoint only and stores the actor in
        // pockets[] by extra byte 2. It gets no sprite and is not linked into the actor list.
        if (kind == 25) {
          byte offsetX = extra[0];
          byte offsetY = extra[1];
          byte slot = extra[2];
          entryActor = new Actor(2, null);
          entryActor.setPosition(x << 14, -y << 14);
          setVec(entryActor.startPoint, x + offsetX << 14, -(y + offsetY) << 14);
          pockets[slot] = entryActor;
          entry++;
          if (entry >= recordCount) {
            entry = -1;
            recordPos = 0;
          }
          return entry;
        }
        // Kind 26 entries form a path. lastPathPoint holds the previous point, so each point after
        // the first builds a segment actor running from it to this point. heading is the unit
        // direction of the segment and cushionNormal is perpendicular to it.
        if (kind == 26) {

          if (lastPathPoint != null) {
            entryActor = new Actor(8, null);
            copyVec(entryActor.startPoint, lastPathPoint);
            setVec(entryActor.endPoint, x << 14, -y << 14);
            // Every fourth segment goes to pool slots from 18 up, and the rest fill slots from 0
            // up.
            if (cushionSegmentCount++ % 4 == 0) {
              Actor.cushionSegments[18 + upperSegmentSlot++] = entryActor;
            } else {
              Actor.cushionSegments[lowerSegmentSlot++] = entryActor;
            }
            copyVec(entryActor.heading, entryActor.endPoint);
            subVec(entryActor.heading, lastPathPoint);
            normalizeVec(entryActor.heading);
            copyVec(entryActor.cushionNormal, entryActor.heading);
            rotate90Vec(entryActor.cushionNormal);
          }
          // Flag 2 clear adds a cushion point actor (Actor.cushionPoints) at the point. Flag 1 set
          // ends the path, so the next point starts a new one.
          if ((extra[0] & 2) == 0) {
            entryActor = new Actor(16, null);
            entryActor.setPosition(x << 14, -y << 14);
            Actor.cushionPoints[collisionCount++] = entryActor;
          }
          if ((extra[0] & 1) != 0)
            lastPathPoint = null;
          else
            lastPathPoint = makePair(x << 14, -y << 14);
          entryActor.slotIndex = kind;
          entry++;
          if (entry >= recordCount) {
            entry = -1;
            recordPos = 0;
          }
          return entry;
        }
      }
      entryActor.controller = entrySprite;
      entryActor.slotIndex = kind;

      // actorListHead is the head and actorListTail the tail of a singly linked actor list. New
      // actors are appended at the tail.
      if (actorListTail == null) {
        actorListHead = entryActor;
        actorListTail = actorListHead;
        entryActor.nextLoaded = null;
      } else {
        actorListTail.nextLoaded = entryActor;
        entryActor.nextLoaded = null;
        actorListTail = entryActor;
      }
      switch (kind) {
        case 0:
          cueBall = entryActor;
          break;

        case 8:
          eightBall = entryActor;
          break;
      }
    }
    entry++;
    // After the last entry the cursor is reset so that the next call starts a fresh pass. A return
    // of -1 tells the caller to stop.
    if (entry >= recordCount) {
      entry = -1;
      recordPos = 0;
    }
    return entry;
  }

  static final int readFirstByte(int resourceId) {
    byte data[] = getBytes(resourceId);
    int value = data[recordPos++] & 255;
    // Resets the cursor, so a following loadLevelEntry reads the header again.
    recordPos = 0;
    return value;
  }

  /**
   * Puts every actor listed in the level resource back to its start state. All actors are hidden
   * first, and only kinds 0 to 15 are shown again. Extra bytes are not read.
   */
  static final void restoreLevel(int resourceId) {
    for (Actor actor = actorListHead; actor != null; actor = actor.nextLoaded) {
      actor.finished = true;
      actor.captured = true;
      actor.controller.removeFromLayer();
    }
    int pos = 0;
    requestResource(resourceId);
    loadResources(-1);
    byte data[] = getBytes(resourceId);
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

      Actor actor = actorListHead;
      // Linear search by type. An actor of every listed kind must already be in the list, or this
      // runs off the end.
      for (; actor.slotIndex != kind; actor = actor.nextLoaded)
        ;
      actor.captured = false;
      actor.target = null;
      actor.weight = 3;
      if (kind != 25 && kind != 26) {
        actor.controller.animIndex = variant;
        actor.controller.posX = x;
        actor.controller.posY = y;
        actor.controller.frameTick = 0;
        actor.controller.frame = 0;
        actor.controller.pendingAnim = -1;
      }
      if (kind >= 0 && kind <= 15) {
        actor.setPosition(x << 14, -y << 14);
        setVec(actor.startPoint, x << 14, -y << 14);
        actor.finished = false;
      }
      actor.updateSprite();
    }

  }

  static final void resetCounters() {
    bankedMask = 0;
    bankPot = false;
    combinationPot = false;
    objectContactMask = 0;
    dialogId = 0;
    comboCount = 0;
  }

  final void showSoftkeys(int leftTextId, int rightTextId) {
    if (leftTextId != -1) {
      softkeyShown[0] = true;
      setSpriteText(softkeyLabels[0], getString(leftTextId));
      softkeyLabels[0].posX = 2;
      softkeyLabels[0].posY = 310;
      softkeyLabels[0].pendingAnim = 0;
      softkeyLabels[0].reinsert();
    } else {
      hideSoftkey(0);
    }
    if (rightTextId != -1) {
      softkeyShown[1] = true;
      setSpriteText(softkeyLabels[1], getString(rightTextId));
      // Right-aligns the label with a 2-pixel margin from x 238.
      softkeyLabels[1].posX = 238 - maxWidth(getString(rightTextId)) - 2;
      softkeyLabels[1].posY = 310;
      softkeyLabels[1].pendingAnim = 0;
      softkeyLabels[1].reinsert();
    } else {
      hideSoftkey(1);
    }
  }

  final void drawRankingEntry(Graphics g, int x, int y, int width, int height, int rank) {
    // Four text lines are stacked upward from the bottom. A height of 85 gives 20 pixels per line.
    int linesHeight = (height - 5) / 4;
    // The low 16 bits of rankingValues[rank][0] select the character whose sprite is drawn.
    characterSprites[rankingValues[rank][0] & 65535].setMirror(false, (byte) 1);
    Sprite panel = characterSprites[rankingValues[rank][0] & 65535];
    x += 10;
    int bottom = y + (height - 5);
    panel.drawParts(0, x, bottom - 0, g);
    String percentText = formatInt(new StringBuffer().append(getString(122).trim()).append(" ").toString(), rankingValues[rank][2]);
    x += 70;
    int lineY = bottom - (SpriteData.cache[35].frameInfo[2] & 0xff);
    drawText(g, percentText, x, lineY, 0);
    lineY -= linesHeight;
    drawText(g, new StringBuffer().append(getString(120).trim()).append(" ").append(formatInt(getString(131136), rankingValues[rank][1])).toString(), x, lineY, 0);
    lineY -= linesHeight;
    drawText(g, new StringBuffer().append(getString(55).trim()).append(" ").append(rankingNames[rank]).toString(), x, lineY, 0);
    drawText(g, new StringBuffer().append(getString(121).trim()).append(" ").append(getString(123 + rank)).toString(), x, lineY - linesHeight, 0);

  }

  static final boolean isSoftkeyShown(int index) {
    return softkeyShown[index];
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

    loadResources(-1);
  }

  final void queueSound(int soundIndex) {
    // Sounds are suppressed while the state below the top of the stack is 26.
    if (stateDepth >= 1 && stateStack[stateDepth - 1] == 26)
      return;
    playSound(soundIndex, true, 1);
  }

  public final void playSoundIfOn(int soundIndex, boolean flag, int count) {
    // Plays only while soundEnabled is true.
    if (soundEnabled && soundIndex != -1) {
      playSound(soundIndex, flag, count);
    }
  }

  public final int getCurrentSound() {
    // Only indexes 0 to 9 with a loaded clip are reported.
    if (currentSound <= 9 && currentSound != -1
      && soundClips[currentSound] != null) {
      return currentSound;
    } else {
      return -1;
    }
  }

  public final void playSound(int currentSound, boolean flag, int count) {
    if (soundChoice && currentSound != -1) {
      try {
        prepareSound(currentSound);
        if (soundClips[currentSound] != null) {
          soundClips[currentSound].play(1, 5);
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
      if (resources[resourceId] == null) {
        loadAllMidi();
      }
      if (soundClips[soundIndex] == null) {
        try {
          stopAllSounds();
          if (soundClips[soundIndex] == null) {
            if (soundIndex >= 11) {
              // no clip is loaded for indices 11 and above
            } else {
              soundClips[soundIndex] = loadClip(resourceId, "audio/midi");
            }
            // Counted even when no clip was created for indexes 11 and up.
            activeSounds++;
          }
        } catch (Exception exception) {
        }
      } else {
        try {
          // An already loaded clip is stopped so playSound restarts it.
          soundClips[soundIndex].stop();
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
        if (soundClips[index] != null) {
          soundClips[index].stop();
          // Clip 13 stays loaded while fewer than six clips are counted, and all others are
          // released. The count is clamped at 0.
          if (activeSounds < 6 && index > 12) {
            continue;
          }
          soundClips[index] = null;
          activeSounds--;
          activeSounds = activeSounds < 0 ? 0 : activeSounds;
        }
      }

      currentSound = -1;
    } catch (Exception exception) {
    }
  }

  final void advancePlanning(int steps) {
    // aiStage is the stage index. A stage whose condition is false is skipped and does not count
    // toward steps. A stage that runs does not increment aiStage here. From stage 9 on, the loop
    // ends after one pass.
    for (int done = 0; done < steps; ) {
      byte advanced = 0;
      switch (aiStage) {
        case 0:
          advanced = 1;
          buildShotRow(1, 0, false);
          break;

        case 1:
          advanced = 1;
          tryCueShotsStage(1, false);
          break;

        case 2:
          if (planBankShots) {
            advanced = 1;
            tryCueShotsStage(1, true);
          }
          break;

        case 3:
          if (planBankShots) {
            advanced = 1;
            buildShotRow(2, 0, true);
          }
          break;

        case 4:
          if (planBankShots) {
            advanced = 1;
            tryCueShotsStage(2, false);
          }
          break;

        case 5:
          if (planComboShots) {
            advanced = 1;
            buildShotRow(3, 1, false);
          }
          break;

        case 6:
          if (planComboShots) {
            advanced = 1;
            tryCueShotsStage(3, false);
          }
          break;

        case 8:
          if (planComboShots) {
            if (planBankShots) {
              advanced = 1;
              buildShotRow(4, 1, true);
            }
          }
          break;

        case 9:
          if (planComboShots) {
            if (planBankShots) {
              advanced = 1;
              tryCueShotsStage(4, false);
            }
          }
          break;

        case 7:
          if (planComboShots) {
            if (planBankShots) {
              advanced = 1;
              tryCueShotsStage(3, true);
            }
          }
          break;
      }
      done += advanced;
      if (aiStage >= 9) {
        done = steps;
        aiStage++;
      }
      if (advanced == 0) {
        aiStage++;
      }
    }

  }

  /** Waits until at least 33 ms have passed since the previous frame. */
  final void waitFrame() {
    // skipFrameWait skips the wait. deltaTime keeps the measured gap since the previous frame.
    tick++;
    lastMs = frameTime;
    frameTime = System.currentTimeMillis();
    deltaTime = (int) (frameTime - lastMs);
    while (deltaTime < 33 && !skipFrameWait) {
      Thread.yield();
      frameTime = System.currentTimeMillis();
      deltaTime = (int) (frameTime - lastMs);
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
  private static final void writeInt(ByteArrayOutputStream out, int value) {
    out.write(value & 255);
    out.write(value >> 8 & 255);
    out.write(value >> 16 & 255);
    out.write(value >> 24 & 255);
  }

  final void handleEightOnBreak() {
    flagEightOnBreak();
    resultFlags |= 1;
    if (gameMode != 1) {
      resultFlags |= 2;
    }
    setRuleState(-1);
  }

  static final int countActiveChannels() {
    int count = 0;
    for (int bit = 0; bit <= 16; bit++) {
      // Outside gameMode 1 this counts the set bits 0 to 16 of bitmask. In gameMode 1 it counts balls
      // 0 to 15 whose posY is at most pockets[2].posY.
      if ((bitmask >> bit & 1) != 0 && gameMode != 1) {
        count++;
        continue;
      }
      if (bit < 16 && gameMode == 1 && balls[bit].posY <= pockets[2].posY) {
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
    // sinTable holds a quarter wave over indexes 0 to 64, so it needs 65 entries. The other
    // quarters reuse it mirrored and negated.
    if ((step = angle & 255) < 64) {
      return sinTable[64 - step];
    }
    if (step < 128) {
      return -sinTable[step - 64];
    }
    if (step < 192) {
      return -sinTable[192 - step];
    } else {
      return sinTable[step - 192];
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
    // sqrtTable seeds the root, and every index used here stays below 256. The seed is refined by
    // one Newton step and at most one decrement.
    if (abs >= 65536) {
      int guess;
      if (abs >= 0x1000000) {
        if (abs >= 0x10000000) {
          if (abs >= 0x40000000) {
            if (abs >= 0x7fffffff) {
              return 1023;
            }
            guess = sqrtTable[abs >> 24] << 8;
          } else {
            guess = sqrtTable[abs >> 22] << 7;
          }
        } else if (abs >= 0x4000000) {
          guess = sqrtTable[abs >> 20] << 6;
        } else {
          guess = sqrtTable[abs >> 18] << 5;
        }
      } else if (abs >= 0x100000) {
        if (abs >= 0x400000) {
          guess = sqrtTable[abs >> 16] << 4;
        } else {
          guess = sqrtTable[abs >> 14] << 3;
        }
      } else if (abs >= 0x40000) {
        guess = sqrtTable[abs >> 12] << 2;
      } else {
        guess = sqrtTable[abs >> 10] << 1;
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
          root = (sqrtTable[abs >> 8] >> 0) + 1;
        } else {
          root = (sqrtTable[abs >> 6] >> 1) + 1;
        }
      } else if (abs >= 1024) {
        root = (sqrtTable[abs >> 4] >> 2) + 1;
      } else {
        root = (sqrtTable[abs >> 2] >> 3) + 1;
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
      int result = sqrtTable[abs] >> 4 << 7;
      if (value > 0) {
        return result;
      } else {
        return -result;
      }
    }
  }

  // Leaving the character and ranking screens: drops the images no longer requested (the
  // characters that unloadAllCharacters let go). The in-play pictures stay for the next match.
  static final void freeImages() {
    loadResources(-1);
  }

  final void releasePopupSprites() {
    for (int index = 0; index <= 5; index++) {
      reactionSprites[index] = null;
    }

    popupImage = null;
    releaseResource(94);
    releaseResource(134);
    releaseResource(61);
    releaseResource(135);
    releaseResource(95);
    releaseResource(97);
    releaseResource(71);
    loadResources(-1);
    keepResources = false;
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
    if (pauseOnHide)
      pauseRequested = true;
    stopAllSounds();
    stopAllSounds();
    // Clears held-key state so keys held while hidden do not stay pressed on return.
    keyHoldStart = -1L;
    keyQueueHead = keyQueueTail;
    keysDown = 0;
    keysPrev = 0;
    keyRepeatTimer = 0;
  }

  protected final void keyPressed(int keyCode) {
    queueKey(keyCodeToMask(keyCode), 1);
    keyPressTime = frameTime;
    keyHoldStart = frameTime;
    // Key codes -6 and -7 still produce an event but are not handed to the delayed dispatcher.
    if (keyCode == -6 || keyCode == -7) {
      return;
    }
    ticker.setPending(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    queueKey(keyCodeToMask(keyCode), 0);
    // -1 marks that no key is held.
    keyHoldStart = -1L;
    if (keyCode == -6 || keyCode == -7) {
      return;
    }
    ticker.clearPending(keyCode);
  }


    final void loadPopupSprites()
    {
        requestResource(94);
        requestResource(134);
        requestResource(61);
        requestResource(135);
        requestResource(95);
        requestResource(97);
        requestResource(71);

        for (int id = 67; id <= 72; id++)
            initObject(id);

        initObject(91);
         
        loadResources(-1);
        keepResources = true;

    }

    static final int[] copyPair(int[] src)
    {
        return (new int[] { src[0], src[1] });
    }

    static final int[] makePair(int x, int y)
    {
        return (new int[] { x, y });
    }

    public final void paint(Graphics g)
    {
        // painting is set while a frame is drawn, so a repaint that arrives during drawing, or
        // while paused, is dropped.
        if (painting || GameMidlet.paused)
            return;

        try
        {

            // Once showNotify raises this flag, the next paint only clears it and yields, which
            // skips one frame.
            if (GameMidlet.initialized)
            {
                GameMidlet.initialized = false;
                Thread.yield();
                return;
            }

            painting = true;
            try
            {
                waitFrame();
                updateKeys(true);
                runStateEvent(stateStack[stateDepth], 1, true);
            }
            catch (Exception exception)
            {
            }
            try
            {
                // Layers are drawn into the off-screen buffer before that buffer is copied to the
                // screen. Layers drawn straight onto g come after the copy, so they appear on top.
                Sprite.drawLayers(null, true);
                Sprite.drawLayers(graphics, true);

                if (flightActive)
                    g.setClip(10 + tableX, 8 + tableY, 127, 312);

                g.drawImage(backBuffer, shakeX, shakeY, Graphics.TOP | Graphics.LEFT);

            }
            catch (Exception ignored)
            {
            }
            try
            {
                Sprite.drawLayers(null, false);
                Sprite.drawLayers(g, false);

            }
            catch (Exception ignored)
            {
            }
            sceneDirty = false;

            try
            {
                if (stateStack[stateDepth] == 2)
                {
                    // This resets the clip to the full 240x320 screen so the text is not cut by
                    // the narrower clip above.
                    g.setClip(0, 0, 240, 320);

                    g.setColor(16777215);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // TOP | HCENTER centres the text on x=120.
                    g.drawString("Loading", 120, 290, Graphics.TOP | Graphics.HCENTER);
                }
                if (showBallNumbers)
                {
                    drawBallNumbers(g);
                    showBallNumbers = false;
                }
            }
            catch (Exception ignored)
            {
            }

            if (GameMidlet.initialized)
            {
                GameMidlet.initialized = false;
                painting = false;
                return;
            }
        }
        catch (Exception ignored)
        {
        }

        painting = false;
    }

    public final void pressKey(int keyCode)
    {
        queueKey(keyCodeToMask(keyCode), 1);
    }

    static final int readIntBE(byte[] data, int pos)
    {
        // Masking each byte with 255 stops sign extension. Bytes 0x12 0x34 0x56 0x78 give
        // 0x12345678. pos+3 must be inside data.
        return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | (data[pos + 3] & 255) << 0;
    }

    static final int readShortLE(byte[] data, int pos)
    {
        // The result is unsigned, 0..65535. Bytes 0x34 0x12 give 0x1234.
        return (data[pos] & 255) << 0 | (data[pos + 1] & 255) << 8;
    }

    /**
     * Sine from a quarter-wave table; the angle has 256 steps per full turn.
     */
    static final int lookupSin(int idx)
    {
        // The angle wraps to 0..255 and each quadrant mirrors or negates the table, so sinTable
        // needs indices 0..64. For example, idx 200 gives angle 200, which returns -sinTable[56].
        int angle = idx & 0xff;
        if (angle < 64)
            return sinTable[angle];
        if (angle < 128)
            return sinTable[128 - angle];
        if (angle < 192)
            return -sinTable[angle - 128];
        else
            return -sinTable[256 - angle];
    }

    static final int lookupCos(int idx)
    {
        return sinInterp(0x100000 - idx);
    }

    /**
     * Main loop: repaints each frame and sleeps briefly after every 2000 ms of frame time.
     */
    public final void run()
    {
        while (running && GameMidlet.instance != null)
        {

            if (painting)
                Thread.yield();

            GameMidlet.instance.started = true;
            lastFrameTime = System.currentTimeMillis();

            if (!GameMidlet.instance.started)
                continue;

            if (GameMidlet.paused)
            {
                try
                {
                    Thread.sleep(200L);
                }
                catch (Exception exception)
                {

                }

                continue;
            }
            long currentTime;
            frameDelta = (int) ((currentTime = System.currentTimeMillis()) - lastFrameTime);

            // Clamping to at least 40 ms means every frame uses up at least 40 ms of the 2000 ms
            // budget, so the 55 ms sleep comes after at most 50 frames.
            if (frameDelta < 40)
                frameDelta = 40;
            lastFrameTime = currentTime;

            repaint();
            serviceRepaints();

            frameTimer -= frameDelta;

            if (frameTimer <= 0)
            {
                frameTimer = 2000;
                try
                {
                    Thread.sleep(55L);
                }
                catch (Exception _ex)
                {
                }
            }

        }

        if (GameMidlet.instance != null)
            GameMidlet.instance.destroyApp(true);
    }

    public final void showNotify()
    {
        if (activated)
        {
            GameMidlet.initialized = true;
            GameMidlet.paused = false;
            keyHoldStart = -1L;
            keyQueueHead = keyQueueTail;
            keysDown = 0;
            keysPrev = 0;
            keyRepeatTimer = 0;
            keysDown ^= keysDown;

            // This shifts the stored time by the time elapsed since frameTime. For example, 5000
            // with frameTime 10000 and now 13000 becomes 8000. A value of 0 is left as it is.
            if (timerDeadline != 0L)
                timerDeadline = (timerDeadline - frameTime) + System.currentTimeMillis();

        }
    }

    public final void activate()
    {
        // Return from paused state back to the game canvas
        if (GameMidlet.paused)
            Display.getDisplay(GameMidlet.instance).setCurrent(this);

        // First-time initialisation: create the off-screen buffer and tables
        if (backBuffer == null)
        {
            backBuffer = Image.createImage(240, 320);
            graphics = backBuffer.getGraphics();
            initTables();
            stateDepth = 0;
            // paint reads stateStack[stateDepth], so slot 0 must be set before the first state
            // event runs.
            stateStack[0] = 0;
            runStateEvent(0, 0, false);
        }
        GameMidlet.paused = false;
        activated = true;
        repaint();
    }


	static final boolean isOnTable(Actor ball) {
		return !ball.captured;
	}

    // The state below is not left; an overlay state keeps running its updates.
    final void pushState(int id) {
        stateStack[++stateDepth] = id;
        runStateEvent(id, 0, false);
    }

    final void popState() {
        runStateEvent(stateStack[stateDepth], 2, false);
        stateStack[stateDepth--] = -1;
    }

    // Every stacked state is left, top first, before the root is replaced by id.
    final void resetState(int id) {
        while (stateDepth > 0) {
            popState();
        }
        replaceState(id);
    }

    // Ring over messageTexts/messageSides: messageHead is the next message to show, messageTail the
    // next free slot.
    static int messageHead;
    static int messageTail;

    // The text is fetched and its name tokens filled in when queued: %a is the side to play, %p
    // the other side.
    static final void queueMessage(int id, int side) {
        if (messageTail - messageHead < 4) {
            messageTexts[messageTail & 3] = replaceAll(getString(id), placeholders, new String[] { playerNames[currentPlayer], playerNames[1 - currentPlayer] });
            messageSides[messageTail & 3] = side;
            messageTail++;
        }
    }

    static final int nextMessage() {
        int index = messageHead & 3;
        if (messageHead != messageTail) {
            messageHead++;
        }
        return index;
    }

    static final boolean messagesDone() {
        return messageHead == messageTail;
    }

    static final void resetQueue() {
        messageHead = 0;
        messageTail = 0;
    }

    // Side 0 is a game message on a full-width bar; a side's own line gets the rounded box.
    final void showMessage(String text, int side) {
        initObject(55);
        messageFrame.visible = side == 0;
        text = wrapText(text, 196);
        messageLineCount = countLines(text);
        if (messageText == null) {
            messageText = allocSprite(text);
        } else {
            setSpriteText(messageText, text);
        }
        // Type 79 draws four lines in font frame after skipping pendingAnim lines.
        messageText.setStateFull(79, 0, 0, 0, -99, 0, 1, 2, true);
    }

    // The box is sized for up to four lines and the text sits 8 px in from its corner.
    static final void layoutMessage() {
        int lines = messageLineCount < 4 ? messageLineCount : 4;
        messageFrame.frame = 212;
        messageFrame.animIndex = lines * (5 * lineHeight >> 2) + 10;
        messageFrame.active = true;
        messageText.setPosition(messageFrame.posX + 8, messageFrame.posY + 6);
        messageFrame.reinsert();
        messageText.reinsert();
    }

    static final void clearMessage() {
        messageFrame.removeFromLayer();
        if (messageText != null) {
            releaseSprite(messageText);
            messageText = null;
        }
    }

    static final void nextMessagePage() {
        messageText.pendingAnim += 4;
    }

    static final void previousMessagePage() {
        if (messageText.pendingAnim >= 4) {
            messageText.pendingAnim -= 4;
        }
    }

    // Once at start-up: the resource tables, the key table, the sprite pool and the saved unlocks.
    final void initTables() {
        initResources();
        initKeyCodes();
        initWidgets();
        loadSettings();
    }

    static final void loadData() {
        loadMathTables();
        loadLayouts();
    }

    // Every string table except 5, the about text, which is loaded when it is shown.
    static final void loadStrings() {
        for (int id = 0; id <= 14; id++) {
            if (id != 5) {
                requestResource(id);
            }
        }
        loadResources(-1);
    }

    // Table 3 holds the rule texts.
    static final void loadHelpTexts() {
        requestResource(3);
        loadResources(-1);
    }

    static final void releaseHelpTexts() {
        releaseResource(3);
        loadResources(-1);
    }

    static final boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    // Any of the ball-placement keys 8 to 11 held.
    static final boolean isDragging() {
        return isKeyDown(keyCodes[8] | keyCodes[9] | keyCodes[10] | keyCodes[11]);
    }

    static final void resetInput() {
        keyHoldStart = -1L;
        keyQueueHead = keyQueueTail;
        keysDown = 0;
        keysPrev = 0;
        keyRepeatTimer = 0;
    }

    static final AudioClip loadClip(int resourceId, String type) {
        return new AudioClip(type, getBytes(resourceId));
    }

    // A track that is still the current sound is left playing.
    final void playMenuMusic(int track) {
        if (getCurrentSound() != track) {
            playSoundIfOn(track, true, 1);
        }
    }


	static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
		graphics.setColor(color);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// The (boolean, boolean) cursor mover of the menus; updateCareerMenu() is the career slot list.
	final void updateMenu(boolean carousel, boolean verticalOnly) {
		moveSelection(carousel, verticalOnly);
	}

	// Creates the main-menu frame (panelSprite, which also sets the wheel window viewRect) and the cue pointer menuCue.
	static final void layoutMainMenu() {
		createPanel();
		createMenuCue();
	}

	// Draws the title background (image 60, through refreshScreen's case 74).
	final void initTitle() {
		requestRedraw(true);
	}

	// Opens the music banner (openMusicBanner, animated by updateMusicBanner) and starts the track unless it already plays.
	final void startMenuMusic(int track) {
		openMusicBanner();
		if (getCurrentSound() != track) {
			playSoundIfOn(track, true, 1);
		}
	}

	// Frees all nine characters, so that sprites shared between slots during a match are built again one per slot.
	static final void releaseCharacters() {
		for (int id = 0; id < 9; id++) {
			if (characterSprites[id] != null) {
				characterSprites[id].removeFromLayer();
			}
		}
		unloadAllCharacters();
	}

	static final void changeBet(int direction) {
		int step = (maxBet - minBet) >> 5;
		bet += direction * (step > 0 ? step : 1);
	}

	// Shows the bonus lines of the reaction below its marker; state 55 releases them on leaving and before a pause.
	static final void showReactionTexts() {
		for (int i = 0; i < reactionTexts.length; i++) {
			if (reactionTexts[i] != null) {
				menuButtons[i] = allocSprite(reactionTexts[i]);
				menuButtons[i].setStateFull(39, 120, 170 + i * (lineHeight + 2), 0, -99, 1, 6, 2, false);
				menuButtons[i].reinsert();
			}
		}
	}


	// Number of selectable opponents: every character up to the highest unlocked one.
	static final int characterCount(int unlockMask) {
		return highestSetBit(unlockMask) + 1;
	}

	static final int countBits(int value) {
		int count = 0;
		while (value != 0) {
			count += value & 1;
			value >>>= 1;
		}
		return count;
	}

	// Fills the recorded shot trajectory and its replay copy with value.
	static final void resetBuffer(int value) {
		for (int i = 0; i < flightStart.length; i++) {
			flightStart[i] = (short) value;
			flightPositions[i] = (short) value;
		}
	}

	// Clears the recorded flights so that the next shot is previewed afresh.
	final void resetFlight() {
		flightIndex = 0;
		flightTimer = 0;
		resetBuffer(0);
	}

	// Stops every ball and takes the cue, its aim marker and the hand off the table.
	final void clearScene() {
		stopBalls();
		cueStick.controller.removeFromLayer();
		aimMarker.removeFromLayer();
		guideActor.controller.removeFromLayer();
	}

	// A lesson is always shot by side 0, though selectCharacter(4) left currentPlayer at 1: the
	// one-shot keepSides skip must not keep it there through resetState.
	final void prepareScene() {
		keepSides = false;
		currentPlayer = 0;
		lastPlayer = 1;
	}

	// Sets up the scene restoreLevel has just placed the way startLevel sets up a frame.
	final void applyScene() {
		applyThemeFromData();
		resetSprites();
		resetState();
		paintSprites();
	}

	// The coin is tossed over the racked table (the toss is used for rule set 1 only).
	// resetState is left to the play state, so the keepSides skip set before the toss survives
	// and the winner of the toss breaks.
	final void initToss() {
		clearScene();
		applyThemeFromData();
		restoreLevel(37);
		applyTheme();
		showActors();
		paintSprites();
	}

	// The second lag shot starts from the spot of the first.
	final void prepareToss() {
		cueBall.setPosition(cueBall.startPoint[0], cueBall.startPoint[1]);
		cueBall.finished = false;
		cueBall.captured = false;
		cueBall.target = null;
		cueBall.updateSprite();
		cueBall.controller.reinsert();
	}

	// Puts the cue ball on the kitchen spot; clearReturns also drops the balls still waiting to
	// be put back on the table.
	final void spotCueBall(boolean clearReturns) {
		cueBall.setPosition(1196032, -3112960);
		setVec(cueBall.startPoint, 1196032, -3112960);
		cueBall.updateSprite();
		if (clearReturns) {
			returnMask = 0;
			returnsPending = false;
		}
	}

	// Puts the hand that carries balls at rest.
	final void resetHand() {
		if (guideActor != null) {
			guideActor.captured = true;
			guideActor.controller.setAnimation(0);
		}
	}

	final void resetPlayers() {
		for (int side = 0; side < 2; side++) {
			eightBallTipPending[side] = false;
			hintPending[side] = false;
			foulStreaks[side] = 0;
		}
	}

	// Drops what the last frame left pending before it is played again.
	final void resetMatch() {
		stopAllSounds();
		clearTimer();
		turnResult = 0;
		coinShown = false;
		reactionPending = false;
		groupChoicePending = false;
		aimTipPending = false;
		aiPassesBack = false;
		ballInHand = false;
		aimRequested = false;
		returnsPending = false;
		returnMask = 0;
	}

	// resetRoundRules is true except while versus borrows startRound (quick match defaults).
	final void resetGame() {
		resetRoundRules = true;
		turnResult = 0;
		matchStarted = false;
		keepSides = false;
		coinShown = false;
	}

	final void prepareReset() {
		stopAllSounds();
		pauseRequested = false;
		reviewMode = false;
	}

	// The font switch ("_" and the byte after it) set last in the text, or "" if it sets none.
	static final String lastColorCode(String text) {
		int index = text.lastIndexOf('_');
		if (index == -1 || index + 1 >= text.length()) {
			return "";
		}
		return text.substring(index, index + 2);
	}

	static final void drawTextEnd(Graphics graphics, String text, int x, int y, int font) {
		drawText(graphics, text, x - textWidth(text), y, font);
	}

	// Scales each channel of an 0xRRGGBB colour by level / 255.
	static final int scaleColor(int color, int level) {
		int red = (color >> 16 & 255) * level / 255;
		int green = (color >> 8 & 255) * level / 255;
		int blue = (color & 255) * level / 255;
		return red << 16 | green << 8 | blue;
	}

	// Draws the line in the colours of pattern {length, colour, length, colour, ...}, lengths in
	// pixels along the longer axis. fit stretches one pass of the pattern over the whole line;
	// otherwise the pattern repeats.
	static final void drawPatternLine(Graphics graphics, int x1, int y1, int x2, int y2, int[] pattern, boolean fit) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		int total = 0;
		for (int i = 0; i < pattern.length; i += 2) {
			total += pattern[i];
		}
		if (steps == 0 || total <= 0) {
			graphics.setColor(pattern[1]);
			graphics.drawLine(x1, y1, x1, y1);
			return;
		}
		int length = 0;
		int from = 0;
		int i = 0;
		while (from < steps) {
			length += pattern[i];
			int to = fit ? length * steps / total : length;
			if (to > steps) {
				to = steps;
			}
			// Each run ends on the first pixel of the next, which the next run draws over.
			if (to > from) {
				graphics.setColor(pattern[i + 1]);
				graphics.drawLine(x1 + dx * from / steps, y1 + dy * from / steps, x1 + dx * to / steps, y1 + dy * to / steps);
				from = to;
			}
			i = (i + 2) % pattern.length;
			if (fit && i == 0) {
				break;
			}
		}
	}


	// Moves the screen image, which paint draws at (shakeX, shakeY), to (x, y).
	static final void setCamera(int x, int y) {
		shakeX = x;
		shakeY = y;
	}

	// Runs after every frame in which the aim moved. In a lesson, an aim locked on the lesson's
	// ball (cycleTarget, updateAimLock) completes the step, which state 9 then announces.
	static final void endAimMove() {
		if (targetLocked) {
			targetLocked = false;
			stepPending = true;
		}
	}

	// After a manual turn of the aim: in a lesson the aim is locked while its line runs through
	// the lesson's ball, ahead of the cue ball and within one ball width (139264).
	static final void updateAimLock() {
		if (lessonBall > 0) {
			Actor own = balls[lesson == 2 ? 3 : lessonBall];
			int[] toBall = makePair(own.posX - cueBall.posX, own.posY - cueBall.posY);
			int[] aim = copyPair(shotVector);
			normalizeVec(aim);
			int along = dotVec(aim, toBall);
			rotate90Vec(aim);
			targetLocked = along > 0 && Math.abs(dotVec(aim, toBall)) < 139264;
		}
	}

	// Ball in hand: moves the cue ball with the keys and pulses the outline of where it may go
	// (colours set by resetCueBall).
	final void updateFreeMove() {
		handleMovement();
		pulseHighlight();
	}

	// Power state enter. flightDelay 0 arms the break preview of states 18 and 20 (endFlight
	// disarms it with -1), and a jump shot is noted for the rules.
	final void initPower() {
		prepareShot();
		flightDelay = 0;
		flightTimer = 0;
		jumpUsed = jumpShot;
	}

	// Starts the ball along shotVector: shotPower gives the speed, spinOffset the spin (its y,
	// up on the panel, follow or draw; its x the side that bends a cushion rebound) and jumpShot
	// a jump. For the aim line (aimOnly) only the direction and a fixed speed are set.
	static final void launchBall(Actor ball, boolean aimOnly) {
		copyVec(ball.heading, shotVector);
		normalizeVec(ball.heading);
		ball.velocityStale = true;
		if (aimOnly) {
			ball.speed = 1228800;
			return;
		}
		ball.speed = 327680 + (int) ((long) shotPower * 2129920L >> 14);
		copyVec(ball.force, ball.heading);
		mulVec(ball.force, (int) (-(long) spinOffset[1] * ball.speed / 180224));
		ball.sideSpin = spinOffset[0] >> 4;
		ball.airTime = jumpShot ? 600 : 0;
		ball.airPhase = ball.airTime / 3;
	}

	// Break preview: moves the snapshots (Actor.snapshotList) 50 a frame up to the frame of the first
	// contact. flightDelay counts these frames, which state 20 runs live before the replay.
	static final void computeFlight() {
		frameContacts = 0;
		for (flightDelay = 0; flightDelay < 100; flightDelay++) {
			for (Actor part = Actor.snapshotList; part != null; part = part.next) {
				part.velocityStale = true;
			}
			Actor.movingMask = 0;
			if (Actor.findNearestPair(Actor.snapshotList, 50, true, true, false) <= 50 || Actor.movingMask == 0) {
				return;
			}
			for (Actor part = Actor.snapshotList; part != null; part = part.next) {
				part.step(50);
			}
		}
	}

	// Records the snapshot balls' screen positions as flight frame flightCount: the first in
	// flightStart, later ones as byte steps in flightSteps from the frame before (kept in flightPositions), and
	// the contact count so far at flightSteps[128 + frame].
	static final void stepFlight() {
		for (int i = 0; i < 16; i++) {
			Actor ball = balls[i].snapshot;
			int x = ball.posX >> 14;
			int y = -(ball.posY >> 14);
			if (flightCount == 0) {
				flightStart[i << 1] = (short) x;
				flightStart[(i << 1) + 1] = (short) y;
			} else {
				flightSteps[(flightCount - 1 << 5) + (i << 1)] = (byte) (x - flightPositions[i << 1]);
				flightSteps[(flightCount - 1 << 5) + (i << 1) + 1] = (byte) (y - flightPositions[(i << 1) + 1]);
			}
			flightPositions[i << 1] = (short) x;
			flightPositions[(i << 1) + 1] = (short) y;
		}
		flightSteps[128 + flightCount] = (byte) collisionCount;
		flightCount++;
	}

	// Shows flight frame flightIndex on the ball sprites (flightPositions starts as a copy of flightStart).
	// frameContacts becomes the contacts of the next frame, which state 20 sounds before showing it.
	static final void replayFlight() {
		for (int i = 0; i < 32; i++) {
			if (flightIndex > 0) {
				flightPositions[i] += flightSteps[(flightIndex - 1 << 5) + i];
			}
			if ((i & 1) != 0) {
				balls[i >> 1].controller.setPosition(flightPositions[i - 1] + tableX, flightPositions[i] + tableY);
			}
		}
		flightIndex++;
		frameContacts = flightIndex < flightCount ? flightSteps[128 + flightIndex] - flightSteps[127 + flightIndex] : 0;
	}

	// The balls have stopped: the recorded flight is used up and the preview disarmed.
	static final void endFlight() {
		flightDelay = -1;
		flightCount = 0;
	}


	// Judges the shot just played: the rules machine walks the contacts recorded during the
	// flight and applyShotResult applies the result bits it leaves in resultFlags.
	final void checkRules() {
		runRules();
		applyShotResult();
	}

	// Empties the contact list that nextCollision walks.
	static final void clearCollisions() {
		collisionCount = 0;
		collisionCursor = 0;
		currentCollision = null;
	}

	// At the first ball contact of an open-table or group shot, notes the ball hit; firstHitFlag
	// is set when its bit is clear in slot 0 of the player's masks (a foul first hit).
	static final void trackContacts() {
		if (eventType == 1 && !contactMade) {
			firstHitBall = eventBallA == 0 ? eventBallB : eventBallA;
			firstHitFlag = (playerMasks[(currentPlayer << 2) + 0] & 1 << firstHitBall) == 0;
		}
	}

	// Bits 0-16 of cushionMask, counted as rule state 24 does.
	static final int countCushionBalls() {
		int count = 0;
		for (int bit = 0; bit <= 16; bit++) {
			count += cushionMask >> bit & 1;
		}
		return count;
	}

	// Queues the messages of ball 8 potted on the break, as rule state 2 does before it calls
	// handleEightOnBreak.
	final void flagEightOnBreak() {
		resultFlags |= 0x200;
		ruleMessageId = 65583;
		if (gameMode != 1) {
			resultFlags |= 0x400;
			secondMessageId = 65590;
		}
	}

	// The balls were racked again: none keeps moving or waits to be put back, and in 9-ball the
	// lowest ball is the target again.
	final void resetRound() {
		stopBalls();
		returnMask = 0;
		returnsPending = false;
		if (gameMode == 2) {
			targetBallNumber = getLowestBall();
			playerMasks[1] = 1 << targetBallNumber;
			playerMasks[5] = 1 << targetBallNumber;
			groupIcons[0].frame = targetBallNumber;
			groupIcons[1].frame = targetBallNumber;
		}
	}

	// True while the current side's group icon is shown.
	final boolean hasBadge() {
		return groupIcons[currentPlayer].visible;
	}

	// The balls the computer may pot while it plans; 0 means slot 0 of its masks.
	static int potBallMask;

	// Starts a planning pass of the computer: row 0 of the entries holds the pockets, and any ball
	// chosen by setPotBall is forgotten.
	final void startPlanning() {
		queuePockets();
		potBallMask = 0;
	}

	// Before the computer plans again, lets it pot only the given ball.
	final void setPotBall(byte type) {
		potBallMask = 1 << type;
	}

	// The ball a planned path is aimed at, which canReachTarget does not count as an obstacle.
	static Actor routeTarget;

	// Builds entry row `row`: every ball the player may use, played straight (or off a cushion with
	// bank) towards each entry of row `from`. Row 0 holds pockets, so its balls are those the player
	// may pot (slot 0); the other rows hold balls, hit by a ball the player may hit first (slot 1).
	final void buildShotRow(int row, int from, boolean bank) {
		int first = entryRanges[from][0];
		int last = entryRanges[from][1];
		int mask = from == 0 ? (potBallMask != 0 ? potBallMask : playerMasks[(currentPlayer << 2) + 0])
				: playerMasks[(currentPlayer << 2) + 1];
		entryRanges[row][0] = linkCount;
		if (from == 0 || first != 0) {
			// Rows stop at 48 entries, so the cue ball's shots still find room.
			for (listCursor = Actor.ballList; listCursor != null && linkCount < 48; listCursor = listCursor.next) {
				Actor ball = listCursor;
				if (ball == cueBall || ball.captured || ball.finished || (mask & 1 << ball.slotIndex) == 0) {
					continue;
				}
				for (int index = first; index <= last && linkCount < 48; ++index) {
					Object[] target = entries[index];
					Actor aim = (Actor) target[0];
					if (aim != ball && aim != Actor.wall) {
						routeTarget = aim.kind == 1 ? aim : null;
						if (bank) {
							routeBanked(ball, target);
						} else {
							routeDirect(ball, target);
						}
					}
				}
			}
		}
		if (entryRanges[row][0] == linkCount) {
			entryRanges[row][0] = 0;
			entryRanges[row][1] = 0;
		} else {
			entryRanges[row][1] = linkCount - 1;
		}
		listCursor = Actor.ballList;
		aiStage++;
	}

	final void tryCueShotsStage(int row, boolean bank) {
		tryCueShots(row, bank);
		aiStage++;
	}

	// Tries the cue ball at every entry of the row whose ball the player may hit first (slot 1),
	// straight or off a cushion; scoreSlot scores each shot and keeps the best. The rules run for
	// every try, so the visits left are kept.
	final void tryCueShots(int row, boolean bank) {
		byte visits = shotsLeft;
		int mask = playerMasks[(currentPlayer << 2) + 1];
		int last = entryRanges[row][1];
		for (int index = entryRanges[row][0]; index != 0 && index <= last && linkCount < 58 && slotCount < 8; ++index) {
			Object[] target = entries[index];
			Actor aim = (Actor) target[0];
			if (aim.kind == 1 && (mask & 1 << aim.slotIndex) != 0) {
				routeTarget = aim;
				if (bank) {
					routeBanked(cueBall, target);
				} else {
					routeDirect(cueBall, target);
				}
			}
		}
		shotsLeft = visits;
	}

	// True when actor.snapshot can travel its whole velocity vector without meeting a ball on the
	// table, routeTarget and the actor itself aside.
	static final boolean canReachTarget(Actor actor) {
		Actor probe = actor.snapshot;
		for (Actor other = Actor.ballList; other != null; other = other.next) {
			if (other != actor && other != routeTarget && !other.captured && !other.finished
					&& Actor.timeToImpact(16384, probe, other) != 0x7fffffff) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Base score of the shot chain (1.0 = 16384): the product of the cut factors where a ball hits
	 * a ball, or 0 when a cut is impossible or the shot needs more than full power. The power it
	 * needs goes to params[2] of the shot entry, which applySlot rolls. A ball at speed s runs
	 * s * s / 393216 before it stops (24 * distance in 14-bit squares); a ball hit at a cut keeps
	 * cos of its speed, a cushion about 70%. Power p gives speed 327680 + 130 * p (launchBall).
	 */
	static final int baseScore(Object[] shot) {
		Object[][] chain = new Object[8][];
		int count = 0;
		for (Object[] link = shot; link != null && count < 8; link = (Object[]) link[3]) {
			chain[count++] = link;
		}
		int[] goal = (int[]) chain[count - 1][4];
		int score = goal != null ? goal[0] : 16384;
		long speedSq = 0L;
		for (int i = count - 2; i >= 0; --i) {
			int[] path = (int[]) chain[i][2];
			int[] onward = (int[]) chain[i + 1][2];
			int kind = ((Actor) chain[i + 1][0]).kind;
			if (kind == 1 && (onward[0] != 0 || onward[1] != 0)) {
				int[] in = copyPair(path);
				int[] out = copyPair(onward);
				normalizeVec(in);
				normalizeVec(out);
				int cut = dotVec(in, out);
				if (cut <= 0) {
					return 0;
				}
				score = (int) ((long) score * cut >> 14);
				speedSq = (speedSq << 28) / ((long) cut * cut);
			} else if (kind == 8) {
				speedSq <<= 1;
			}
			speedSq += 24L * lenVec(path);
			if (speedSq > 368640000L) {
				return 0;
			}
		}
		int power = (sqrtFixed((int) speedSq) - 327680) / 130;
		if (power < 0) {
			power = 0;
		}
		power += goal != null ? goal[2] : 0;
		if (power > 16384) {
			power = 16384;
		}
		shot[4] = new int[] { score, 0, power, 16384 };
		return score;
	}

	// A power roll within an eighth of base either way.
	static final int rollSpread(int base) {
		int spread = base >> 3;
		return base - spread + (random.nextInt() & 16777215) % ((spread << 1) + 1);
	}

	static final int scale(int value, int percent) {
		return value * percent / 100;
	}

	// Empties the planner's entries and rows, which may still name actors of a level loaded
	// before the table.
	static final void clearPlanner() {
		for (int row = 0; row < entries.length; ++row) {
			entries[row][0] = null;
			entries[row][3] = null;
			entries[row][4] = null;
		}
		for (int row = 0; row < 5; ++row) {
			entryRanges[row][0] = 0;
			entryRanges[row][1] = 0;
		}
		linkCount = 0;
		slotCount = 0;
	}
}

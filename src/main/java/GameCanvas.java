import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas. This part holds the unit stat table loader, the queue of shot
// entries and the helpers that plan direct shots and shots rebounding off the edges.
// Positions and vectors are fixed-point values with 14 fractional bits.
public final class GameCanvas extends Canvas implements Runnable {
	static Sprite sprite1;
	static int value1;
	private static DataInputStream dataStream;
	public static byte[] levelBytes;
	static int[] values1;
	static int value2;
	static int value3;
	static boolean flag1;
	static int value4;
	static int value5;
	static int value6;
	static Actor actor1;
	private static int[] values2;
	private static int value7;
	private static int value8;
	private static int value9;
	public static int value10;
	private static Object[] objects1;
	private static int value11;
	private static int value12;
	private static byte[] bytes1;
	int value13;
	int[] values3;
	int value14;
	int[] values4;
	int value15;
	int[] values5;
	static Actor actor2;
	static int[] values6;
	static Random random;
	static boolean flag2;
	static boolean flag3;
	static boolean flag4;
	static Graphics graphics;
	static int value16;
	static Image image1;
	static Actor actor3;
	static int value17;
	static int value18;
	static int[] levelScores;
	static int levelFlag;
	static int cameraY;
	static int value19;
	private static Image[] images;
	private AudioClip[] soundClips;
	static boolean flag5;
	boolean flag6;
	static boolean flag7;
	static boolean flag8;
	static boolean flag9;
	static boolean flag10;
	static boolean flag11;
	static boolean flag12;
	static boolean flag13;
	static boolean flag14;
	static boolean flag15;
	static boolean flag16;
	static boolean trackTargets;
	static boolean flag17;
	static boolean flag18;
	static boolean flag19;
	static boolean flag20;
	static boolean flag21;
	static boolean flag22;
	static boolean flag23;
	static boolean flag24;
	static boolean flag25;
	static boolean flag26;
	boolean flag27;
	static boolean flag28;
	static boolean flag29;
	static boolean flag30;
	static boolean flag31;
	static boolean flag32;
	static boolean flag33;
	static boolean flag34;
	static boolean flag35;
	static boolean flag36;
	static boolean flag37;
	static boolean flag38;
	static boolean flag39;
	static boolean flag40;
	static boolean flag41;
	boolean flag42;
	static boolean flag43;
	static boolean flag44;
	static boolean flag45;
	static boolean flag46;
	static boolean flag47;
	static boolean flag48;
	static boolean flag49;
	boolean flag50;
	static boolean flag51;
	static boolean flag52;
	static boolean flag53;
	static boolean flag54;
	static boolean flag55;
	static boolean flag56;
	static boolean flag57;
	static boolean flag58;
	static boolean flag59;
	static boolean flag60;
	static boolean flag61;
	static boolean flag62;
	static boolean flag63;
	private static boolean flag64 = false;
	volatile boolean flag65;
	static boolean flag66;
	static boolean flag67;
	static boolean flag68;
	static boolean flag69;
	static boolean flag70;
	static boolean flag71;
	static boolean flag72;
	static boolean flag73;
	static boolean flag74;
	static boolean flag75;
	static boolean flag76;
	static boolean[] flagSet1;
	static boolean flag77;
	static boolean flag78;
	static boolean flag79;
	static boolean flag80;
	static boolean flag81;
	static boolean flag82;
	static boolean flag83;
	static boolean flag84;
	static boolean flag85;
	static boolean flag86;
	static boolean flag87;
	static boolean flag88;
	static boolean flag89;
	static boolean flag90;
	private static byte byteValue1;
	private static byte byteValue2;
	private static byte byteValue3;
	private static byte byteValue4;
	static int value20;
	static int[] values7;
	static int value21;
	static int[] shotVector;
	private static int value22;
	static boolean shotFired;
	static int[] shotOffset;
	static int shotPower;
	static int value23;
	static int bestScore;
	static int value24;
	static byte byteValue5;
	static byte byteValue6;
	static int value25;
	static int value26;
	static int[] unitTypes;
	static int value27;
	static int value28;
	static int value29;
	static int value30;
	static int value31;
	static int value32;
	static int value33;
	static int value34;
	private int value35;
	private static int value36;
	static int value37;
	static int value38;
	static int value39;
	static int value40;
	static int value41;
	static int value42;
	static int value43;
	static byte byteValue7;
	static int value44;
	static int value45;
	static int value46;
	static int value47;
	static int value48;
	static int value49;
	private static int value50;
	private static int value51;
	static int value52;
	static int value53;
	static int value54;
	static boolean flag91;
	static boolean flag92;
	static boolean flag93;
	static long startTime;
	static long longValue1;
	static long longValue2;
	long longValue3;
	static long longValue4;
	static int value55;
	static int value56;
	static int value57;
	static int value58;
	static int value59;
	static int value60;
	static int value61;
	static int value62;
	static int value63;
	static short[] shorts1;
	static short[] shorts2;
	static byte[] bytes2;
	static int value64;
	static int value65;
	static int value66;
	static int value67;
	static int value68;
	static int value69;
	static int value70;
	static int value71;
	static int value72;
	static int value73;
	static int value74;
	static int value75;
	static int value76;
	static int value77;
	static int value78;
	static int value79;
	static int value80;
	static int value81;
	static int currentPlayer;
	static int value82;
	static int value83;
	static int value84;
	static int value85;
	static int value86;
	static int value87;
	static int[] values8;
	static int value88;
	static int value89;
	int value90;
	static int value91;
	static int value92;
	static int value93;
	static int value94;
	static int value95;
	static int value96;
	static int value97;
	static int value98;
	static byte byteValue8;
	static int gameMode;
	static int modifierFlags;
	static int value99;
	static int value100;
	static int value101;
	byte byteValue9;
	static int bestSlot;
	static int value102;
	static long longValue5;
	static int value103;
	static int value104;
	static int value105;
	static int value106;
	static int value107;
	static int value108;
	static int value109;
	static int chainLength;
	static int linkCount;
	static byte byteValue10;
	static int slotCount;
	private byte byteValue11;
	static byte currentTeam;
	static int value110;
	static int[] values9;
	static int[] unitStats;
	static int[][] entryRanges;
	static Sprite sprite2;
	static Sprite[] spriteSet1;
	static Sprite[] hitBox1;
	static Sprite sprite3;
	static Sprite sprite4;
	static Sprite sprite5;
	static Sprite sprite6;
	static Actor actor4;
	static int[] values10;
	static Sprite sprite7;
	static Actor actor5;
	static Actor[] actorSet1;
	static int[] values11;
	static int[] values12;
	static Sprite[] spriteSet2;
	static Sprite sprite8;
	static int[] values13;
	static int[] values14;
	static Sprite sprite9;
	static Actor[][] actorGrid1;
	static int value111;
	// Each entry: [0] actor, [1] position, [2] vector, [3] linked entry, [4] parameters.
	static Object[][] entries;
	static Actor actor6;
	static Sprite sprite10;
	static Actor actor7;
	static Actor gameActor;
	static Sprite sprite11;
	static Sprite sprite12;
	static Actor actor8;
	static Sprite sprite13;
	static Sprite sprite14;
	private static Sprite sprite15;
	static Actor actor9;
	static int[][] table1;
	static String[] texts1;
	static Sprite sprite16;
	static Sprite[] spriteSet3;
	static boolean[] flagSet2;
	Sprite[] spriteSet4;
	static int[] values15;
	static Sprite[] menuButtons;
	static Sprite sprite17;
	static Sprite sprite18;
	static Sprite sprite19;
	static Sprite sprite20;
	static Sprite sprite21;
	static Sprite sprite22;
	static Sprite[] spriteSet5;
	static String[] texts2;
	static String[] placeholders;
	static int[] values16;
	static Actor[] actorSet2;
	static Sprite[] spriteSet6;
	static int[][] table2;
	static StringBuffer[][] textBuffers;
	static Sprite sprite23;
	static Sprite[] spriteSet7;
	static Sprite sprite24;
	static String[] texts3;
	// Three ints per slot: entry index, score, score multiplier.
	static int[] eventQueue;
	static String[] texts4;
	static byte[] bytes3;
	static Sprite sprite25;
	static Sprite[] hitBox2;
	static int value112;
	static boolean flag94;
	private Ticker ticker = new Ticker(this);
	static int value113;
	static int value114;
	static int value115;
	static int value116;
	static int value117;
	static long longValue6;
	static Actor[] actorSet3;
	static int[] values17;
	static int value118;
	static boolean flag95;
	static boolean flag96;
	static boolean flag97;
	static boolean[] flagsArray;
	static boolean flag98;
	boolean flag99;
	static boolean[] flagSet3;
	static boolean flag100;
	static int value119;
	static int value120;
	static int value121;
	static int value122;
	static int value123;
	static int value124;
	static int value125;
	static int value126;
	static int value127;
	static int value128;
	static int value129;
	static int value130;
	static int value131;
	static int value132;
	static int value133;
	static int value134;
	static int value135;
	static byte byteValue12;
	static int value136;
	static int value137;
	static int value138;
	static int value139;
	private static int value140;
	static int value141;
	static int value142;
	static int value143;
	static int pathIndex;
	static int value144;
	static int value145;
	static int value146;
	static int value147;
	static int value148;
	static int value149;
	static int value150;
	static int value151;
	static byte[] bytes4;
	static int[][] table3;
	static byte[] bytes5;
	static String[] texts5;
	static int[] values18;
	static int value152;
	static int[] values19;
	static int[][] table4;
	static int[][][] cube1;
	static String[] texts6;
	static String text1;
	static String text2;
	static int[][] table5;
	static int value153;
	static Image image2;
	static int[][] table6;
	static Sprite sprite26;
	static int[] values20;
	static boolean flag101;

	static {
		value7 = 0;
		value9 = 0;
		value8 = 0;
		dataStream = null;
		value12 = 0;
		value11 = 0;
		images = new Image[] { null, null };
		value36 = -1;
		value50 = 0;
		value51 = 0;
		value22 = -1;
		values1 = new int[16];
		longValue2 = -1L;
		actor2 = null;
		actor3 = null;
		value117 = 0;
		levelScores = null;
		values10 = new int[8];
		values8 = new int[2];
		entryRanges = new int[5][2];
		// applyAttack stops queuing at 58 of these 60 rows, since it adds two at a time.
		entries = new Object[60][5];
		eventQueue = new int[24];
		value16 = 0;
		flagsArray = new boolean[2];
		value132 = -1;
		flag68 = true;
		flag21 = false;
		values9 = makePair(0, 0);
		levelFlag = 40;
		cameraY = -128;
		values12 = new int[] { 0, -327680, -262144, -196608, -393216, -524288, -65536, -458752, -131072 };
		shotOffset = makePair(0, 0);
		flag94 = true;
		shotVector = makePair(0, 0);
		value21 = 147456;
		texts4 = new String[25];
		spriteSet1 = new Sprite[25];
		spriteSet2 = new Sprite[9];
		hitBox1 = new Sprite[2];
		hitBox2 = new Sprite[3];
		menuButtons = new Sprite[12];
		values13 = new int[4];
		values14 = new int[4];
		placeholders = new String[] { "%a", "%p" };
		actorGrid1 = new Actor[75][2];
		value151 = 1;
		value150 = 7;
		value149 = 63;
		values16 = new int[2];
		texts2 = new String[2];
		value33 = 4096;
		value32 = 16384;
		table5 = new int[2][4];
		unitTypes = new int[2];
		shorts1 = new short[32];
		shorts2 = new short[32];
		bytes2 = new byte[160];
		actorSet2 = new Actor[6];
		actorSet1 = new Actor[16];
		table4 = new int[15][2];
		flag5 = true;
		values19 = new int[2];
		value24 = 750;
		value113 = 92 - currentPlayer * 92;
		value114 = 30;
		spriteSet7 = new Sprite[6];
		texts3 = new String[5];
		flag37 = true;
		flag49 = true;
		flagSet1 = new boolean[2];
		values15 = new int[32];
		flagSet2 = new boolean[2];
		table2 = new int[3][7];
		textBuffers = new StringBuffer[3][1];
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 1; ++col) {
				textBuffers[row][col] = new StringBuffer(5);
			}
		}
		texts5 = new String[4];
		values18 = new int[4];
		flag3 = true;
		flag2 = true;
		startTime = System.currentTimeMillis();
		longValue6 = 0L;
		value115 = 0;
		value140 = 2000;
		flag26 = true;
	}

	public GameCanvas() {
		soundClips = new AudioClip[14];
		values5 = new int[8];
		values3 = new int[8];
		flag99 = false;
		spriteSet4 = new Sprite[2];
		values4 = new int[8];
		flag6 = true;
		random = new Random();
		setFullScreenMode(true);
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		new Thread(this).start();
		ticker.setDelay(5L);
		ticker.start();
	}

	// Reads the 9 x 14 unit stat table.
	static final void loadTables() {
		int offset = 0;
		byte[] data = readBytes(16);
		unitStats = new int[126];

		// Fields are read in stat order. Each unit takes 12 four-byte ints and 2 single bytes, 50
		// bytes per unit and 450 for all nine.
		for (int unit = 0; unit < 9; ++unit) {
			for (int stat = 0; stat < 14; ++stat) {
				if (stat <= 6) {
					// Percentages become fractions, e.g. (50 << 14) / 100 = 8192, i.e. 0.5. Values
					// of 131072 or more overflow the shift.
					unitStats[unit * 14 + stat] = (readIntBE(data, offset) << 14) / 100;
					offset += 4;
				} else {
					if (stat == 11) {
						unitStats[unit * 14 + stat] = (readIntBE(data, offset) << 14) / 100;
						offset += 4;
					} else {
						if (stat <= 10) {
							// Stats 7 to 10 are whole numbers, converted straight to fixed point.
							unitStats[unit * 14 + stat] = readIntBE(data, offset) << 14;
							offset += 4;
						} else {
							// Stats 12 and 13 are unsigned bytes, 0 to 255, kept as plain
							// integers.
							unitStats[unit * 14 + stat] = data[offset++] & 255;
						}
					}
				}
			}
		}

		finishInit();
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
	 * Walks the game actor from the entry at entryRanges[1][0] + pathIndex until it leaves the
	 * field, then recurses into the next entry. A start index of 0 sets pathIndex to -1, which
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

				// In mode 2, a missing actor or one from another team ends the call and leaves
				// pathIndex as it is.
				if (actor == null || actor.team != currentTeam || pathIndex == -1) {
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
			gameActor.setPosition(actor.x, actor.y);

			while (step != null && pathIndex != -1) {
				gameActor.x += step[0];
				gameActor.y += step[1];
				// y is negated, so this is the same rectangle applyAttack uses, and touching an
				// edge counts as leaving. Clearing step ends this loop once the recursive call has
				// handled the next entry.
				if (-gameActor.y <= 331776 || -gameActor.y >= 3895296 || gameActor.x <= 364544
						|| gameActor.x >= 2043904) {
					++pathIndex;
					step = null;
					moveAlongPath();
				}

				if (!Actor.updateActor(gameActor)) {
					break;
				}
			}
			return;
		}
		pathIndex = -1;
	}

	/**
	 * This stores only the entry index, and cellAt fills in the score and multiplier. eventQueue
	 * has room for 8 slots.
	 */
	static final int addSlot(int entryIndex) {
		eventQueue[slotCount * 3 + 0] = entryIndex;
		return slotCount++;
	}

	static final void applySlot(int slot) {
		Object[] entry;
		int[] params = (int[]) (entry = entries[eventQueue[slot * 3 + 0]])[4];
		if (trackTargets) {
			Object[] next;
			// With target tracking, the shot aims from the game actor's current position at the
			// linked actor, instead of using the stored vector.
			if ((next = (Object[]) entry[3]) != null) {
				Actor target = (Actor) next[0];
				setVec(shotVector, target.x - gameActor.x, target.y - gameActor.y);
			} else {
				copyVec(shotVector, (int[]) entry[2]);
			}
		} else {
			copyVec(shotVector, (int[]) entry[2]);
		}

		int unitType = unitTypes[currentPlayer];
		int spread;
		if ((spread = unitStats[unitType * 14 + 11]) != 0) {
			// Masking to 24 bits keeps the random value non-negative. The remainder then lies in 0
			// to 2 * spread - 2, and the deviation in 2 - spread to spread. For example, spread 5
			// gives -3 to 5.
			int deviation = spread - (random.nextInt() & 16777215) % ((spread << 1) - 1);
			deflectVec(shotVector, deviation);
		}

		// The power roll comes from params[2] of the queued entry. The offset and fired flag are
		// reset for the new shot.
		shotPower = rollSpread(params[2]);
		setVec(shotOffset, 0, 0);
		shotFired = false;
	}

	// Scores the shot chain queued in the given slot; 0 means the shot is rejected.
	final int cellAt(int slot) {
		int base = slot * 3;
		Object[] entry;
		Object[] next;
		// entry[3] must be non-null here, and every shot entry is queued with a linked target.
		Actor previous = (Actor) (next = (Object[]) (entry = entries[eventQueue[base + 0]])[3])[0];
		eventQueue[base + 1] = computeDamage(entry);
		if (eventQueue[base + 1] == 0) {
			eventQueue[base + 2] = 0;
			return 0;
		}

		// Stat 6 of the current unit type is the lowest damage accepted, and anything below it
		// scores 0.
		if (eventQueue[base + 1] < unitStats[unitTypes[currentPlayer] * 14 + 6]) {
			eventQueue[base + 2] = 0;
			return 0;
		}

		int hitsKindEight = 0;
		int links = -1;
		int distance = 0;
		Object[] link = entries[eventQueue[base + 0]];
		chainLength = 0;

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
					linkActors(previous, current);
					current = previous;
				} else {
					linkActors(current, previous);
				}
			}

			previous = current;
		}

		traverseRoutes();
		// The multiplier starts at 1.0. Flag 8 makes it 4.0 and skips every reduction. Otherwise
		// each matching flag halves or quarters it, and flag 16 without flag 32 rejects the shot.
		// For example, flags 64, 2 and 8192 outside mode 2 take it from 16384 to 4096.
		eventQueue[base + 2] = 16384;
		if ((modifierFlags & 8) != 0) {
			eventQueue[base + 2] <<= 2;
		} else {
			if ((modifierFlags & 64) != 0) {
				eventQueue[base + 2] >>= 1;
			}

			if ((modifierFlags & 8192) == 0 && gameMode != 2) {
				eventQueue[base + 2] >>= 1;
			} else {
				if ((modifierFlags & 8192) == 0 && (modifierFlags & 131072) == 0 && gameMode == 2) {
					eventQueue[base + 2] >>= 1;
				}
			}

			if ((modifierFlags & 262144) != 0 || (modifierFlags & 16384) != 0) {
				eventQueue[base + 2] >>= 1;
			}

			if ((modifierFlags & 2) != 0) {
				eventQueue[base + 2] >>= 1;
			}

			if ((modifierFlags & 32) != 0) {
				eventQueue[base + 2] >>= 2;
			} else {
				if ((modifierFlags & 16) != 0) {
					eventQueue[base + 2] = 0;
					return 0;
				}
			}
		}

		if (hitsKindEight != 0) {
			// Any kind 8 actor in the chain halves the damage, since 8192 is 0.5.
			eventQueue[base + 1] = (int) (eventQueue[base + 1] * 8192L >> 14);
		}

		if (distance > 0) {
			eventQueue[base + 1] = (int) ((long) eventQueue[base + 1]
					* (16384 - (int) (((long) distance << 28) / 41943040L >> 14)) >> 14);
		}

		if (links > 1) {
			// 2^42 / ((links - 1) << 14) >> 14 works out to 1.0 / (links - 1). The shift applies
			// after the subtraction. So links 2 keeps the score, 3 halves it and 4 takes a third.
			eventQueue[base + 1] = (int) ((long) eventQueue[base + 1]
					* (int) (4398046511104L / (links - 1 << 14) >> 14) >> 14);
		}

		int score = eventQueue[base + 1];

		// The loop covers only index 2, so the result is the adjusted damage times the multiplier,
		// e.g. 20000 at 0.5 gives 10000. The unscaled damage stays in base + 1.
		for (int index = 2; index < 3; ++index) {
			score = (int) ((long) score * eventQueue[base + index] >> 14);
		}

		return score;
	}

	// Tries shots that rebound off each of the four edges towards the target position.
	final void applyAttack(Actor actor, Object[] target) {
		actor.probe.x = actor.x;
		actor.probe.y = actor.y;
		actor.probe.vector[0] = 0;
		actor.probe.vector[1] = 0;
		int[] goal;
		if ((goal = (int[]) target[1])[0] >= 364544 && goal[0] <= 2043904 && goal[1] >= -3895296
				&& goal[1] <= -331776) {
			int[] bounce = new int[2];

			for (int side = 0; side < 4; ++side) {
				// Each side can queue two entries, so stopping at 58 keeps linkCount within the 60
				// rows of entries.
				if (linkCount >= 58) {
					actor.probe.vector[0] = 0;
					actor.probe.vector[1] = 0;
					return;
				}

				actor.probe.setPosition(actor.x, actor.y);
				switch (side) {
					case 0 : {
						int dy = goal[1] - actor.probe.y;
						int toEdge;
						// The contact point splits the vertical gap in the ratio of the two
						// horizontal distances to the edge, as in a mirror reflection. Both
						// distances are negative, so the ratio is positive. A shooter at x 30.0
						// and a goal at 40.0, against the edge at 22.25, give 7.75 / 25.5, about
						// 0.3 of the way along dy.
						int total = (toEdge = 364544 - actor.probe.x) + 364544 - goal[0];
						bounce[0] = 364544;
						bounce[1] = actor.probe.y
								+ (int) ((long) dy * (int) (((long) toEdge << 28) / total >> 14) >> 14);
						break;
					}
					case 1 : {
						int dx = goal[0] - actor.probe.x;
						int toEdge;
						// This is the same reflection rule against the horizontal edge at y
						// -331776, scaling dx instead of dy.
						int total = (toEdge = -331776 - actor.probe.y) - 331776 - goal[1];
						bounce[0] = actor.probe.x
								+ (int) ((long) dx * (int) (((long) toEdge << 28) / total >> 14) >> 14);
						bounce[1] = -331776;
						break;
					}
					case 2 : {
						int dy = goal[1] - actor.probe.y;
						int toEdge;
						int total = (toEdge = 2043904 - actor.probe.x) + 2043904 - goal[0];
						bounce[0] = 2043904;
						bounce[1] = actor.probe.y
								+ (int) ((long) dy * (int) (((long) toEdge << 28) / total >> 14) >> 14);
						break;
					}
					case 3 : {
						int dx = goal[0] - actor.probe.x;
						int toEdge;
						int total = (toEdge = -3895296 - actor.probe.y) + (-3895296 - goal[1]);
						bounce[0] = actor.probe.x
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
							setVec(actor.probe.vector, bounce[0] - actor.probe.x, bounce[1] - actor.probe.y);
							if (bounce[0] > 294912 && bounce[0] < 2113536 && bounce[1] > -3964928
									&& bounce[1] < -262144 && canReachTarget(actor)) {
								actor.probe.setPosition(bounce[0], bounce[1]);
								setVec(actor.probe.vector, goal[0] - bounce[0], goal[1] - bounce[1]);
								if (canReachTarget(actor)) {
									actor.probe.setPosition(bounce[0], bounce[1]);
									setVec(actor.probe.vector, goal[0] - bounce[0], goal[1] - bounce[1]);
									// The wall entry is queued first and links to the target. The
									// shot entry then links to the wall entry, giving the chain
									// shot, wall, target that cellAt walks.
									int bounceEntry = queueEntry(Actor.wall, bounce, actor.probe.vector, null,
											target);
									actor.probe.setPosition(actor.x, actor.y);
									setVec(actor.probe.vector, bounce[0] - actor.probe.x,
											bounce[1] - actor.probe.y);
									int shotEntry = queueEntry(actor, null, actor.probe.vector, null,
											entries[bounceEntry]);
									// Once the game actor holds 8 slots, its further shots take
									// the branch used for other actors and are not scored.
									if (actor == gameActor && slotCount < 8) {
										int slot = addSlot(shotEntry);
										int score;
										if ((score = cellAt(slot)) == 0) {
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
										setVec(actor.probe.vector, bounce[0] - actor.probe.x,
												bounce[1] - actor.probe.y);
										actor.probe.x = actor.x;
										actor.probe.y = actor.y;
										copyVec(aim, actor.probe.vector);
										normalizeVec(aim);
										// -139264 is -8.5 in 14-bit fixed point. If the resulting
										// aim point lies outside the field, both entries are
										// dropped.
										mulVec(aim, -139264);
										setVec(aim, actor.probe.x + aim[0], actor.probe.y + aim[1]);
										if (aim[0] < 364544 || aim[0] > 2043904 || aim[1] < -3895296
												|| aim[1] > -331776) {
											linkCount -= 2;
										}
									}
								}
							}
						} else {
							setVec(actor.probe.vector, 0, 0);
						}
					} else {
						setVec(actor.probe.vector, 0, 0);
					}
				} else {
					setVec(actor.probe.vector, 0, 0);
				}
			}

			actor.probe.x = actor.x;
			actor.probe.y = actor.y;
			setVec(actor.probe.vector, 0, 0);
		}
	}

	/**
	 * Tries a straight shot from the actor to the target position. The probe vector is always
	 * cleared on return.
	 */
	final void routeDirect(Actor actor, Object[] target) {
		actor.probe.x = actor.x;
		actor.probe.y = actor.y;
		actor.probe.vector[0] = 0;
		actor.probe.vector[1] = 0;
		int[] goal = (int[]) target[1];
		setVec(actor.probe.vector, goal[0] - actor.probe.x, goal[1] - actor.probe.y);
		if (canReachTarget(actor)) {
			int shotEntry = queueEntry(actor, null, actor.probe.vector, null, target);
			if (actor == gameActor) {
				int slot = addSlot(shotEntry);
				int score;
				// A rejected shot removes its slot and its single entry, which are the last ones
				// queued.
				if ((score = cellAt(slot)) == 0) {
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
				(aim = (int[]) entries[shotEntry][1])[0] = actor.probe.vector[0];
				aim[1] = actor.probe.vector[1];
				normalizeVec(aim);
				mulVec(aim, -139264);
				aim[0] = actor.probe.x + aim[0];
				aim[1] = actor.probe.y + aim[1];
				if (aim[0] < 364544 || aim[0] > 2043904 || aim[1] < -3895296 || aim[1] > -331776) {
					--linkCount;
				}
			}
		}

		actor.probe.vector[0] = 0;
		actor.probe.vector[1] = 0;
	}
}

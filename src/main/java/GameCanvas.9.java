import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game as a stack of numbered states. Each state has an enter, an update and a leave
 * phase, and most game and menu data lives in the static fields below.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int frameCounter;
    public static byte[] data;
    static int[] valueTable;
    static int initialKeyState;
    static int keyState;
    static boolean fullRedraw;
    /**
     * keysDown holds the keys down this frame and keysPrevious those of the frame before. keysDown
     * & ~keysPrevious tests for a new press, while keysDown alone tests a held key.
     */
    static int keysDown;
    static int keysPrevious;
    static int keysReleased;
    static Actor selectedActor;
    public static int sessionId;
    int scriptIndex;
    int[] scriptSteps;
    /**
     * stateDepth indexes the top of menuStack, which holds state ids; a cleared slot holds -1.
     */
    int stateDepth;
    int[] menuStack;
    int savedValue;
    int[] savedValues;
    static Actor actorList;
    static int[] intBuffer;
    static Random random;
    static boolean soundOn;
    static boolean soundChoice;
    static boolean loadingActive;
    static Graphics g;
    static int drawMode;
    static Image bufferImage;
    static Actor spareActor;
    static int subCounter;
    static int spareCount;
    static int splashProgress;
    static int splashOffset;
    static int listScroll;
    static boolean animationPaused;
    boolean callPending;
    static boolean powerTipPending;
    static boolean aimTipPending;
    static boolean swapTipPending;
    static boolean ruleTipPending;
    static boolean prePlayPrompt;
    static boolean shotTaken;
    static boolean musicPending;
    static boolean refreshPending;
    static boolean syncPending;
    static boolean timerReady;
    static boolean aimMode;
    static boolean stepPending;
    static boolean helpVisible;
    static boolean careerFinished;
    static boolean backLocked;
    static boolean idleState;
    static boolean tutorialMessageShown;
    static boolean viewLocked;
    static boolean trainingMode;
    static boolean shotReady;
    static boolean keepResources;
    boolean overlayActive;
    static boolean soundFlag;
    static boolean powerShotActive;
    static boolean scriptResume;
    static boolean assistMode;
    static boolean moveResume;
    static boolean extraOption;
    static boolean setPieceMode;
    static boolean careerIntroShown;
    static boolean powerResume;
    static boolean tossResultShown;
    static boolean kickoffReady;
    static boolean deleteMode;
    static boolean showBadge;
    boolean pauseRequested;
    static boolean moveFinished;
    static boolean menuRefresh;
    static boolean curlUsed;
    static boolean matchStarted;
    static boolean playResume;
    static boolean resultAcknowledged;
    static boolean celebrationDone;
    boolean reviewMode;
    static boolean aimRequested;
    static boolean shotResume;
    static boolean ruleAccepted;
    static boolean aimTipShown;
    static boolean freeMoveResume;
    static boolean keepMenu;
    static boolean flightResume;
    static boolean aimResume;
    static boolean viewResume;
    static boolean menuFlag;
    static boolean coinShown;
    static boolean gridLocked;
    static boolean menuRebuild;
    private static boolean inMainMenu = false;
    static boolean cameraDirty;
    static boolean messageStart;
    static boolean menuDirty;
    static boolean sceneDirty;
    static boolean hideRequested;
    static boolean returnsPending;
    static boolean zoomActive;
    static boolean reactionPending;
    static boolean betRefresh;
    static boolean trainingFinished;
    static boolean tossBonus;
    static boolean overlayHidden;
    static boolean confirmWithSelect;
    static boolean mainMenuActive;
    static boolean trackingCamera;
    static boolean attractMode;
    static boolean showTrail;
    static boolean flightActive;
    static boolean gridHidden;
    static boolean collisionFlag;
    private static byte infoOffsetY;
    static int tossTimer;
    static int[] splashTable;
    static int power;
    static int[] menuVector;
    static boolean gridVisible;
    static int lastSpin;
    static int spin;
    static int shotDelay;
    static byte turnState;
    static byte turnResult;
    static int[] teams;
    static int moveSpeed;
    static int rotateSpeed;
    static int selection;
    static int menuPhase;
    static int stake;
    static int dialogTicks;
    static int deltaTime;
    static int tick;
    static boolean logoVisible;
    static boolean gridShown;
    static boolean fromGridView;
    static long currentTime;
    static long lastInputTime;
    static long hideUntil;
    static int tutorialSteps;
    static int returnMask;
    static int bet;
    static short[] trajectory;
    static short[] savedTrajectory;
    static int flightDelay;
    static int flightIndex;
    static int flightCount;
    static int flightTimer;
    static int savedPoints;
    static int badgeFrame;
    static int powerThreshold;
    static int round;
    static int roundCursor;
    static int dialogId;
    static int messageLines;
    static int menuItemCount;
    static int teamCount;
    static int currentPlayer;
    static int saveSlot;
    static int lesson;
    static int viewSide;
    static int gameType;
    static int opponent;
    static int maxBet;
    static int gameMode;
    static int minBet;
    static int roundCount;
    static byte tossCall;
    static int difficulty;
    static int bonus;
    static int reactionTimer;
    static int reactionType;
    byte textMode;
    static long pointsTime;
    static int subMenu;
    static int splashFrame;
    static int tutorialStep;
    static int trainingPhase;
    static int winner;
    static int points;
    static byte settingsChanged;
    static byte arrowFrame;
    static int nextState;
    static int[] savedPosition;
    static int[] teamData;
    static Sprite betLabel;
    static Sprite aimMarker;
    static Sprite cupAnimation;
    static Sprite messageBox;
    static Sprite versusBanner;
    static int[] playerFlags;
    static Sprite moveLabel;
    static Actor movingActor;
    static Actor[] pieces;
    static int[] rounds;
    static int[] teamMessageBase;
    static Sprite[] teamSprites;
    static Sprite menuBackground;
    static int[] viewRect;
    static Sprite coin;
    static Actor cursorActor;
    static Actor ball;
    static Sprite messageText;
    static Sprite messageArrow;
    static Actor coinActor;
    static Sprite resultText;
    static Sprite arrowSprite;
    static Actor guideActor;
    static Sprite selectionFrame;
    static Sprite[] badges;
    static int[] keyCodes;
    static Sprite[] menuItems;
    static Sprite menuTitle;
    static Sprite menuLogo;
    static Sprite menuCursor;
    static Sprite arrowDown;
    static Sprite arrowUp;
    static Sprite celebration;
    static Sprite[] teamLabels;
    static String[] playerNames;
    static int[] playerTypes;
    static Sprite[] playerIndicators;
    static int[][] careers;
    static StringBuffer[][] careerNames;
    static Sprite slotTitle;
    static Sprite reactionSprite;
    static String[] reactionTexts;
    static byte[] unlockedRounds;
    static Sprite grid;
    static Sprite[] teamIcons;
    static int celebrationTimer;
    static boolean spinReset;
    static int viewX;
    static int viewY;
    static int[] loadTable;
    static int loadType;
    static boolean cameraMoving;
    static boolean[] specialTip;
    static boolean strongSpin;
    boolean musicAllowed;
    static int loadStep;
    static int messageIndex;
    static int highlightIndex;
    static byte effectFrames;
    static int savedTeam;
    static int splashStage;
    static int attempts;
    static int page;
    static int linesPerPage;
    static int pageCount;
    static int textItemCount;
    static int lineCount;
    static int ruleSet;
    static int savedPlayerType;
    static int unlockedMask;

    // Phase 0 enters a state, phase 1 updates it, phase 2 leaves it.
    final void runStateEvent(int id, int phase, boolean allowTransition) {
        // allowTransition is false when a state is run on behalf of another: as the state below a
        // pushed one, or while the stack is rebuilt by hand. In that case the state updates but
        // must not change the stack.
        switch (id) {
            case 0:
                if (phase == 1) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    if (splashFrame == 13) {
                        logoVisible = true;
                    }
                    if (logoVisible) {
                        splashProgress += 15;
                        // The clip widens by 14 pixels per frame from frame 13, uncovering the
                        // logo from the left. It is 84 wide at frame 13 and 294 at frame 28, which
                        // is past the 240-pixel screen.
                        g.setClip(0, 160 - getImage(133).getHeight(), 40 + (splashFrame - 12) * 14 + 30, 160 + getImage(133).getHeight());
                        g.drawImage(getImage(133), 120, 160, 3);
                    }
                    drawSplash(g);
                    // splashOffset rises by 14 for the first 12 frames, then falls by 3 per frame.
                    if (splashFrame < 12) {
                        splashOffset += 14;
                    } else {
                        splashOffset -= 3;
                    }
                    splashFrame++;
                    // Once splashFrame reaches 29, the splash hands over to the loading state with
                    // loadType 0, which then opens state 1.
                    if (allowTransition && splashFrame >= 29) {
                        loadType = 0;
                        nextState = 1;
                        setState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    splashStage = 9;
                    splashTable = resizeTable(splashTable, 26);
                    loadImage(117);
                    loadImage(167);
                    loadTable = resizeTable(loadTable, 29);
                    loadImage(133);
                    loadImages(-1);
                    return;
                }
                if (phase == 2) {
                    loadData();
                    loadStrings();
                    loadFonts();
                    releaseImage(117);
                    releaseImage(133);
                    loadImage(18);
                    loadImage(20);
                    loadImage(25);
                    loadImage(23);
                    loadImage(136);
                    // loadStep -1 makes the next entry of the loading state begin at step 0. Any
                    // other value makes it begin at step 2.
                    loadStep = -1;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    // keysDown & ~keysPrevious keeps only keys newly pressed this frame. One press
                    // toggles the choice once, however long it is held.
                    if ((keysDown & ~keysPrevious & (keyCodes[3] | keyCodes[5] | keyCodes[2] | keyCodes[4])) != 0) {
                        soundChoice = !soundChoice;
                        menuCursor.paint(g, 0, 0);
                        if (!soundChoice) {
                            // The cursor sits one pixel below the chosen item.
                            menuCursor.y = menuItems[2].y + 1;
                        } else {
                            menuCursor.y = menuItems[1].y + 1;
                        }
                        menuCursor.dirty = true;
                        menuItems[1].dirty = true;
                        menuItems[2].dirty = true;
                    }
                    if (allowTransition && (keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                        setState(74);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    Sprite.selectSkin(skins[currentPlayer]);
                    soundChoice = true;
                    prepareSoundMenu();
                    layoutSoundMenu();
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(0, 0, 240, 320);
                    setSoftkeys(-1, 131090);
                    fullRedraw = true;
                    return;
                }
                if (phase == 2) {
                    // The toggled choice reaches soundOn only when this state is left, after
                    // Select has moved on to state 74.
                    soundOn = soundChoice;
                    releaseMenu(1);
                    menuCursor.hide();
                    releaseSprite(menuItems[0]);
                    releaseSprite(menuItems[1]);
                    releaseSprite(menuItems[2]);
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    drawLoading();
                    // Loading ends once loadStep reaches 5. drawLoading runs every frame until
                    // then.
                    if (allowTransition && loadStep >= 5) {
                        setState(nextState);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftkeys(-1, -1);
                    // loadType 1 stops sounds and re-arms music for the state that follows the
                    // load.
                    if (loadType == 1) {
                        stopSounds();
                        musicAllowed = true;
                        musicPending = true;
                    }
                    // For any loadType other than 0, data that isLoaded already reports skips the
                    // load and moves straight to nextState. loadType 0 always runs the steps.
                    if (isLoaded(loadType) && loadType != 0) {
                        setState(nextState);
                        return;
                    }
                    if (loadStep == -1) {
                        loadStep = 0;
                    } else {
                        loadStep = 2;
                    }
                    loadingActive = true;
                    return;
                }
                if (phase == 2) {
                    loadingActive = false;
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    if (playResume) {
                        playResume = false;
                        setSoftkeys(-1, 131094);
                    }
                    updateGame();
                    cursorActor.update();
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
                            resetAim();
                            // A playerTypes entry of -1 goes to the spin state 16; any other value
                            // goes to the scripted state 44. playResume restores the softkeys when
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
                    loadTeam(teams[0]);
                    loadTeam(teams[1]);
                    fromGridView = false;
                    playResume = false;
                    startPlay();
                    // In gameMode 2, gameType becomes 3 when side 1's playerTypes entry is not -1,
                    // and 2 otherwise. State 72 applies the same rule when it is left.
                    if (gameMode == 2) {
                        gameType = playerTypes[1] != -1 ? 3 : 2;
                    }
                    return;
                }
                if (phase == 2) {
                    cursorActor.sprite.hide();
                    aimMarker.hide();
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    updateGame();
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
                                    Actor actor = pieces[slot];
                                    // The piece is placed on a fixed entry column at x 1204224,
                                    // starting at y -1146880. It then slides along y in steps of
                                    // 139264 until Actor.isBlocked reports a free spot.
                                    int startY = -1146880;
                                    // The piece's current position is remembered so it can be
                                    // animated back there from the entry spot.
                                    setPoint(position, actor.posX, actor.posY);
                                    actor.posX = 1204224;
                                    actor.posY = startY;
                                    // Search along the entry line for a free spot.
                                    while (Actor.isBlocked(actor)) {
                                        actor.posY += step;
                                        // Going up from -1146880 takes six steps to reach -311296,
                                        // which is at or past -331776. The search then jumps to
                                        // -1286144 and the step turns negative, so it carries on
                                        // downward from there. The loop ends only when isBlocked
                                        // returns false.
                                        if (actor.posY >= -331776) {
                                            actor.posY = -1286144;
                                            step = -step;
                                        }
                                    }
                                    actor.offField = false;
                                    actor.resting = false;
                                    actor.path = null;
                                    actor.state = 3;
                                    actor.sprite.setAnimation(2);
                                    // start records the entry spot as the origin of the move, and
                                    // moveTo targets the remembered position, so the piece walks
                                    // back onto the field.
                                    setPoint(actor.start, actor.posX, actor.posY);
                                    actor.moveTo(position[0], position[1]);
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
                        // Outside set pieces, a requested aim sends the ball through an aim state.
                        // That is state 8 when playerTypes is -1 and state 43 otherwise.
                        if (aimRequested && !setPieceMode) {
                            movingActor = ball;
                            nextState = playerTypes[currentPlayer] == -1 ? 8 : 43;
                            aimMode = true;
                        }
                        if (aimMode && !shotTaken) {
                            resetAim();
                            movingActor = ball;
                            nextState = playerTypes[currentPlayer] == -1 ? 8 : 43;
                            // State 43 is placed on the stack and entered directly, without
                            // calling pushState.
                            if (nextState == 43) {
                                stateDepth++;
                                menuStack[stateDepth] = 43;
                                runStateEvent(43, 0, false);
                                return;
                            }
                            // On the state-8 path the ball's move starts from the fixed spot that
                            // state 43 also uses for set pieces.
                            setPoint(ball.start, 1196032, -3112960);
                            pushState(58);
                            return;
                        }
                        // With no shot ready, timerReady is cleared and an aim state is pushed.
                        // Once shotReady is set, the power state 18 follows instead.
                        if (!shotReady) {
                            timerReady = false;
                            resetAim();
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
                    releaseTeams();
                    loadTeam(teams[0]);
                    // Sprite slots 0 up to the larger team index are filled. Both playing teams
                    // load their own sprite, and every other slot shares team 0's sprite once that
                    // is loaded, so lookups by a lower index find one. With teams 2 and 5, slots
                    // 0, 1, 3 and 4 share team 2's sprite.
                    int last = teams[0] > teams[1] ? teams[0] : teams[1];
                    for (int slot = 0; slot <= last; slot++) {
                        if (teams[0] != slot && teams[1] != slot) {
                            if (teamSprites[teams[0]] != null) {
                                teamSprites[slot] = teamSprites[teams[0]];
                            }
                        } else {
                            loadTeam(slot);
                        }
                    }
                    shotTaken = false;
                    startTurn();
                    return;
                }
                if (phase == 2) {
                    stopEffects();
                    hideHud();
                    return;
                }
                return;
            case 5:
                if (phase == 1) {
                    updateGame();
                    if (allowTransition) {
                        // A pause is deferred while dialogId is still 22, the value set for the
                        // pre-play prompt just below.
                        if (pauseRequested && dialogId != 22) {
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
                            dialogId = 22;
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
                                    Actor actor = pieces[slot];
                                    int startY = -1146880;
                                    setPoint(position, actor.posX, actor.posY);
                                    actor.posX = 1204224;
                                    actor.posY = startY;
                                    while (Actor.isBlocked(actor)) {
                                        actor.posY += step;
                                        if (actor.posY >= -331776) {
                                            actor.posY = -1286144;
                                            step = -step;
                                        }
                                    }
                                    actor.offField = false;
                                    actor.resting = false;
                                    actor.path = null;
                                    actor.state = 3;
                                    actor.sprite.setAnimation(2);
                                    setPoint(actor.start, actor.posX, actor.posY);
                                    actor.moveTo(position[0], position[1]);
                                    movingActor = actor;
                                    nextState = -1;
                                    returnMask &= ~(1 << slot);
                                    pushState(58);
                                    return;
                                }
                            }
                            returnsPending = false;
                        }
                        if (aimMode && !shotTaken) {
                            movingActor = ball;
                            nextState = 8;
                            pushState(58);
                            return;
                        }
                        // Here timerReady follows shotReady: false while aiming, true once a shot
                        // is set.
                        timerReady = shotReady;
                        if (!shotReady) {
                            resetAim();
                            pushState(9);
                            return;
                        }
                        pushState(18);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    loadTeam(teams[0]);
                    loadTeam(teams[1]);
                    initPracticeTurn();
                    return;
                }
                if (phase == 2) {
                    stopEffects();
                    if (badges[0].isVisible()) {
                        badges[0].hide();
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
                        // turnState 3 is the value set by state 72. turnResult 2 restarts play in
                        // state 4; any other result plays music and asks through dialog 24.
                        if (turnState == 3) {
                            sceneDirty = true;
                            if (turnResult == 2) {
                                resetState(4);
                                return;
                            }
                            stopSounds();
                            playMusic(3, true, 1);
                            dialogId = 24;
                            pushState(28);
                            return;
                        }
                        // turnState 56 simply returns to the state below.
                        if (turnState == 56) {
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
                                runStateEvent(menuStack[stateDepth], 2, false);
                                menuStack[stateDepth--] = -1;
                                runStateEvent(menuStack[stateDepth], 2, false);
                                menuStack[stateDepth] = 7;
                                runStateEvent(7, 0, false);
                                return;
                            }
                            // In gameType 2 the cup screen follows a win by the side being viewed,
                            // not a win by side 0.
                            if (winner == viewSide && gameType == 2) {
                                runStateEvent(menuStack[stateDepth], 2, false);
                                menuStack[stateDepth--] = -1;
                                runStateEvent(menuStack[stateDepth], 2, false);
                                menuStack[stateDepth] = 7;
                                runStateEvent(7, 0, false);
                                return;
                            }
                            runStateEvent(menuStack[stateDepth], 2, false);
                            menuStack[stateDepth--] = -1;
                            runStateEvent(menuStack[stateDepth], 2, false);
                            menuStack[stateDepth] = 61;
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
                            setState(7);
                            return;
                        }
                        runStateEvent(menuStack[stateDepth], 2, false);
                        menuStack[stateDepth--] = -1;
                        runStateEvent(menuStack[stateDepth], 2, false);
                        menuStack[stateDepth] = 61;
                        runStateEvent(61, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    cursorActor.sprite.animation = 1;
                    // Side 0 wins when side 0 ends with turnResult 2 or side 1 ends with
                    // turnResult 3. Every other combination, including turnResult 0, sets winner
                    // to 1.
                    if (currentPlayer == 0 && turnResult == 2 || currentPlayer == 1 && turnResult == 3) {
                        winner = 0;
                    } else {
                        winner = 1;
                    }
                    // A result message is queued only outside turnState 3. Its id is offset by
                    // teamMessageBase for side 1's team.
                    if (turnState != 3 && (gameType == 1 || gameType == 0)) {
                        if (winner == 0) {
                            queueMessage(917506 + teamMessageBase[teams[1]], 1);
                        } else {
                            queueMessage(917505 + teamMessageBase[teams[1]], 1);
                        }
                    }
                    if (turnState != 3 && gameType == 4) {
                        if (winner == 0) {
                            queueMessage(917507 + teamMessageBase[teams[1]], 1);
                            return;
                        }
                        queueMessage(917508 + teamMessageBase[teams[1]], 1);
                    }
                    return;
                }
                if (phase == 2) {
                    teamSprites[teams[1]].setAnimation(0);
                    teamSprites[teams[0]].setAnimation(0);
                    cursorActor.sprite.hide();
                    resetPlayers();
                    if (gameType != 5) {
                        hideHud();
                    }
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    // Any newly pressed key, or the timer running out, closes the result.
                    if (allowTransition && ((keysDown & ~keysPrevious) != 0 || timerExpired())) {
                        switch (gameType) {
                            case 0:
                                {
                                    resultText.hide();
                                    // A result that unlocks side 1's team saves progress and shows
                                    // the unlock screen. Otherwise dialog 28 asks what comes next.
                                    if (checkUnlock(teams[1], false)) {
                                        saveProgress();
                                        setState(64);
                                        return;
                                    }
                                    dialogId = 28;
                                    pushState(28);
                                    return;
                                }
                            case 1:
                                {
                                    resultText.hide();
                                    int level;
                                    // The prefix increment binds before the shift, so level is the
                                    // new counter value halved. A counter going from 15 to 16
                                    // gives level 8, which ends the career. careerFinished keeps
                                    // the ending from running twice.
                                    if ((level = ++careers[saveSlot][4] >> 1) > 7 && !careerFinished) {
                                        stopEffects();
                                        careers[saveSlot][0] = 4;
                                        careerFinished = true;
                                        textMode = 1;
                                        confirmWithSelect = true;
                                        saveCareer(saveSlot);
                                        saveProgress();
                                        resetState(66);
                                        return;
                                    }
                                    attempts = 3;
                                    careers[saveSlot][5] = attempts;
                                    prepareCareerMatch();
                                    if (!careerIntroShown) {
                                        careerIntroShown = true;
                                        setState(67);
                                        return;
                                    }
                                    // When the intro was shown earlier, control leaves the switch
                                    // into the shared block below. For gameMode 1 that block runs
                                    // the same counter step and end-of-career test.
                                    break;
                                }
                            case 2:
                            case 3:
                                {
                                    resultText.hide();
                                    dialogId = 28;
                                    pushState(28);
                                    return;
                                }
                            case 4:
                                break;
                            case 5:
                                {
                                    resultText.hide();
                                    resetState(37);
                                    return;
                                }
                            default:
                                return;
                        }
                        attempts = 3;
                        resultText.hide();
                        if (gameMode == 1) {
                            int level;
                            if ((level = ++careers[saveSlot][4] >> 1) > 7 && !careerFinished) {
                                stopEffects();
                                careers[saveSlot][0] = 4;
                                careerFinished = true;
                                textMode = 1;
                                confirmWithSelect = true;
                                saveCareer(saveSlot);
                                saveProgress();
                                resetState(66);
                                return;
                            }
                            careers[saveSlot][5] = 3;
                            prepareCareerMatch();
                            loadType = 1;
                            resetState(2);
                            return;
                        }
                        // The next round is taken only if its bit is set in unlockedMask.
                        // Otherwise the increment is undone and the round list opens instead. For
                        // example, from round 5 with bit 6 set, round becomes 6 and play
                        // continues.
                        if ((unlockedMask & 1 << ++round) == 0) {
                            round--;
                            subMenu = 3;
                            resetState(38);
                            return;
                        }
                        difficulty = 3;
                        nextState = 5;
                        loadType = 1;
                        // From round 6 on, side 1 is given team round - 6 before side 0 is chosen.
                        // Side 0 gets team 4 at round 6 and team 0 otherwise, so round 7 pairs
                        // team 0 against team 1.
                        if (round >= 6) {
                            currentPlayer = 1;
                            teamSprites[teams[currentPlayer]].hide();
                            selectTeam(0 + (round - 6));
                        }
                        currentPlayer = 0;
                        opponent = 1;
                        teamSprites[teams[currentPlayer]].hide();
                        selectTeam(round == 6 ? 4 : 0);
                        resetState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    invalidate(true);
                    setSoftkeys(-1, 131093);
                    stopSounds();
                    playMusic(2, true, 1);
                    showCupResult();
                    if (teamSprites[teams[1]] != null) {
                        teamSprites[teams[1]].locked = true;
                    }
                    return;
                }
                if (phase == 2) {
                    if (gameMode == 1) {
                        saveCareer(saveSlot);
                        saveProgress();
                    }
                    stopEffects();
                    clearTimer();
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    // moveLabel blinks as bit 3 of tick flips every 8 frames: 8 frames shown, then
                    // 8 frames hidden.
                    if ((tick & 8) != 0) {
                        moveLabel.show();
                    } else {
                        moveLabel.hide();
                    }
                    // After a pause the ball and guide were left locked. They are unlocked here on
                    // the first frame back.
                    if (freeMoveResume) {
                        freeMoveResume = false;
                        ball.sprite.locked = false;
                        guideActor.sprite.locked = false;
                    }
                    if (!messagesDone()) {
                        moveLabel.hide();
                        pushState(40);
                        return;
                    }
                    updateGame();
                    updateFreeMove();
                    if (isDragging()) {
                        // While dragging, the speed ramps by 4096 per frame from 16384 to the cap
                        // of 65536, which takes 12 frames. It drops back to 16384 on release.
                        moveSpeed = Math.min(moveSpeed + 4096, 65536);
                    } else {
                        moveSpeed = 16384;
                    }
                    ball.update();
                    guideActor.update();
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            freeMoveResume = true;
                            ball.sprite.locked = true;
                            guideActor.sprite.locked = true;
                            moveLabel.hide();
                            pushState(26);
                            return;
                        }
                        // The placement is accepted only where the ball is not blocked.
                        if ((keysDown & ~keysPrevious & keyCodes[0]) != 0 && !Actor.isBlocked(ball)) {
                            guideActor.sprite.setAnimation(0);
                            playSound(8, false, 1);
                            shotTaken = true;
                            cameraDirty = true;
                            popState();
                            return;
                        }
                        // This test uses keysDown alone, not a new press, so holding key 18
                        // triggers it on any frame. Difficulty 1 never gets it.
                        if (difficulty != 1 && (keysDown & keyCodes[18]) != 0) {
                            moveLabel.hide();
                            pushState(42);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    startFreeMove();
                    moveLabel = createLabel(wrapText(getText(131073), 148));
                    moveLabel.init(39, 73 + viewX - 1, 230 + viewY, -99, -99, 1, 8, 2, false);
                    return;
                }
                if (phase == 2) {
                    releaseSprite(moveLabel);
                    ball.sprite.setPriority(1);
                    cursorActor.update();
                    if (aimRequested) {
                        aimRequested = false;
                        invalidate(true);
                        cursorActor.sprite.show();
                    }
                    // Leaving marks the guide as resting and sets shotTaken. The parent state's
                    // aimMode && !shotTaken test then no longer routes back here.
                    guideActor.resting = true;
                    shotTaken = true;
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    // The state below is updated first with transitions off, so the scene keeps
                    // running under this view without changing the stack. States 10 and 16 through
                    // 22 and 44 do the same.
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    if (allowTransition) {
                        if (viewResume) {
                            cameraDirty = true;
                            viewResume = false;
                            cursorActor.sprite.locked = false;
                        }
                        if (!messagesDone()) {
                            viewResume = true;
                            ball.sprite.locked = true;
                            pushState(40);
                            return;
                        }
                        if (viewSide != currentPlayer) {
                            viewResume = true;
                            ball.sprite.locked = true;
                            viewSide = currentPlayer;
                            pushState(65);
                            return;
                        }
                        if (aimRequested && aimMode) {
                            ball.start[0] = ball.posX;
                            ball.start[1] = ball.posY;
                            movingActor = ball;
                            viewResume = true;
                            pushState(58);
                            return;
                        }
                        if (stepPending && tutorialSteps > 0) {
                            // Lesson 4 alternates tutorialSteps between 3 and 0 on each step.
                            // Every other lesson clears it.
                            if (lesson == 4) {
                                if (tutorialSteps != 3) {
                                    tutorialSteps = 3;
                                } else {
                                    tutorialSteps = 0;
                                }
                            } else {
                                tutorialSteps = 0;
                            }
                            stepPending = false;
                            // tutorialStep is raised before it is used, so the first step shows
                            // entry 2 of the lesson's message list.
                            tutorialStep++;
                            viewResume = true;
                            ball.sprite.locked = true;
                            queueMessage(tutorialMessages[lesson][1 + tutorialStep], 1);
                            pushState(40);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[0]) != 0) {
                            setState(17);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[17]) != 0 && !viewLocked) {
                            setState(10);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            if (arrowSprite != null) {
                                arrowSprite.hide();
                            }
                            viewResume = true;
                            ball.sprite.locked = true;
                            pushState(26);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            if (gameType == 5 && !trainingMode) {
                                subMenu = 9;
                                resetState(38);
                                return;
                            }
                            if (aimMode) {
                                aimRequested = true;
                            }
                        }
                        if (difficulty != 1 && (keysDown & keyCodes[18]) != 0) {
                            viewResume = true;
                            pushState(42);
                            return;
                        }
                    }
                    if (aimMode && !isSoftkeyShown(0)) {
                        setSoftkeys(131095, 131094);
                    }
                    // A camera move from the last frame is stopped before this frame's keys are
                    // read. Movement therefore lasts only while a key keeps it going.
                    if (cameraMoving) {
                        stopCamera();
                    }
                    cameraMoving = false;
                    // Keys 12 and 13, held, rotate at a speed that ramps from 4096 by 4096 per
                    // frame, reaching 65536 after 15 frames. Key 14 rotates a fixed 2097152 per
                    // press, and keys 15 and 16 switch camera. Only the first matching key acts in
                    // a frame.
                    if (isKeyDown(keyCodes[12])) {
                        cameraMoving = true;
                        rotateCamera(rotateSpeed);
                    } else if (isKeyDown(keyCodes[13])) {
                        cameraMoving = true;
                        rotateCamera(-rotateSpeed);
                    } else if ((keysDown & ~keysPrevious & keyCodes[14]) != 0) {
                        cameraMoving = true;
                        rotateCamera(2097152);
                    } else if ((keysDown & ~keysPrevious & keyCodes[15]) != 0) {
                        cameraMoving = true;
                        switchCamera(1);
                    } else if ((keysDown & ~keysPrevious & keyCodes[16]) != 0) {
                        cameraMoving = true;
                        switchCamera(-1);
                    }
                    if (cameraMoving) {
                        aimMarker.animation = 0;
                        cameraDirty = true;
                        rotateSpeed = Math.min(rotateSpeed + 4096, 65536);
                        cursorActor.update();
                    } else {
                        rotateSpeed = 4096;
                    }
                    // The arrow hint shows in set pieces at difficulty 0 or 1, and always at
                    // difficulty 2, but only while arrowFrame is non-zero. The sprite is created
                    // once and kept.
                    if ((setPieceMode && (difficulty == 0 || difficulty == 1) || difficulty == 2) && arrowFrame != 0) {
                        if (arrowSprite == null) {
                            arrowSprite = new Sprite();
                            arrowSprite.init(89, 0, 0, -99, -99, -99, 1, 0, true);
                        }
                        arrowSprite.frame = (short) arrowFrame;
                        if (playerTypes[currentPlayer] == -1) {
                            // For a playerTypes entry of -1 the arrow blinks on alternate frames.
                            if ((tick & 1) == 0) {
                                arrowSprite.show();
                            } else {
                                arrowSprite.hide();
                            }
                        }
                        arrowSprite.dirty = true;
                    }
                    return;
                }
                if (phase == 0) {
                    cameraDirty = true;
                    viewResume = false;
                    // Softkeys: outside gameType 5 the left key appears only in aim mode. In
                    // gameType 5, aim mode uses 131089 instead of 131095.
                    if (!aimMode && gameType != 5) {
                        setSoftkeys(-1, 131094);
                    } else if (gameType != 5) {
                        setSoftkeys(131095, 131094);
                    } else if (aimMode) {
                        setSoftkeys(131089, 131094);
                    } else {
                        setSoftkeys(-1, 131094);
                    }
                    curlUsed = false;
                    resetAim();
                    showHud(true, true, true, false);
                    playerIndicators[0].hide();
                    playerIndicators[1].hide();
                    cursorActor.sprite.show();
                    cursorActor.update();
                    aimMarker.animation = 0;
                    aimMarker.show();
                    ball.sprite.locked = false;
                    fromGridView = false;
                    initAim();
                    invalidate(true);
                    return;
                }
                if (phase == 2) {
                    viewResume = false;
                    if (arrowSprite != null && arrowSprite.isVisible()) {
                        arrowSprite.hide();
                    }
                    aimMarker.hide();
                    ball.sprite.locked = true;
                    cursorActor.sprite.animation = 1;
                    invalidate(true);
                    return;
                }
                return;
            case 10:
                if (phase == 1) {
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    if (!isSoftkeyShown(0)) {
                        setSoftkeys(131098, 131094);
                    }
                    // Held direction keys pan the view by 16384 per frame, on one axis per frame,
                    // testing right, left, up and down in that order.
                    if (isKeyDown(keyCodes[22])) {
                        panView(16384, 0);
                    } else if (isKeyDown(keyCodes[21])) {
                        panView(-16384, 0);
                    } else if (isKeyDown(keyCodes[19])) {
                        panView(0, -16384);
                    } else if (isKeyDown(keyCodes[20])) {
                        panView(0, 16384);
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
                        if ((keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            pushState(26);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0 || (keysDown & ~keysPrevious & keyCodes[17]) != 0) {
                            grid.hide();
                            cursorActor.sprite.locked = false;
                            aimMarker.locked = false;
                            ball.sprite.locked = false;
                            gridShown = false;
                            fromGridView = false;
                            sceneDirty = true;
                            setState(9);
                            return;
                        }
                        // Key 23 toggles the grid unless gridLocked is set. In lesson 3 during
                        // turnState 56, switching it on queues a message.
                        if ((keysDown & ~keysPrevious & keyCodes[23]) != 0 && !gridLocked) {
                            gridVisible = !gridVisible;
                            if (turnState == 56 && lesson == 3 && gridVisible) {
                                queueMessage(65557, grid.isVisible() ? 2 : 1);
                            }
                            grid.dirty = true;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[0]) != 0) {
                            grid.hide();
                            gridShown = false;
                            setState(17);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    invalidate(true);
                    setSoftkeys(131098, 131094);
                    initView();
                    return;
                }
                return;
            case 16:
                if (phase == 1) {
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    cursorActor.update();
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[0]) != 0) {
                            setState(17);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            pushState(26);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    spin = 0;
                    ball.sprite.dirty = true;
                    invalidate(true);
                    fullRedraw = false;
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    if (aimResume) {
                        setSoftkeys(131098, 131094);
                        aimResume = false;
                        playerIndicators[currentPlayer].show();
                        cursorActor.sprite.locked = false;
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            aimResume = true;
                            playerIndicators[currentPlayer].hide();
                            cursorActor.sprite.locked = true;
                            pushState(26);
                            return;
                        }
                        // Select sets shotReady and pops. The play state below sees shotReady and
                        // pushes the power state.
                        if ((keysDown & ~keysPrevious & keyCodes[0]) != 0) {
                            shotReady = true;
                            popState();
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            spin = 0;
                            cursorActor.update();
                            sceneDirty = true;
                            // Back clears the spin. Spin entered from the grid view goes back to
                            // the grid view instead of popping.
                            if (fromGridView) {
                                setState(10);
                                return;
                            }
                            if (gameType == 5) {
                                trainingPhase = 0;
                            }
                            popState();
                            return;
                        }
                    }
                    cursorActor.update();
                    updateSpin();
                    // lastSpin keeps this frame's spin. The shot state reads it for strongSpin,
                    // and the scripted states restore spin from it.
                    lastSpin = spin;
                    fullRedraw = false;
                    return;
                }
                if (phase == 0) {
                    aimResume = false;
                    setSoftkeys(131098, 131094);
                    playerIndicators[currentPlayer].locked = false;
                    playerIndicators[currentPlayer].show();
                    cursorActor.sprite.animation = 5;
                    spinReset = true;
                    spin = 0;
                    cursorActor.update();
                    invalidate(true);
                    return;
                }
                if (phase == 2) {
                    cursorActor.sprite.animation = 1;
                    fullRedraw = true;
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    if (powerResume) {
                        powerResume = false;
                        playerIndicators[currentPlayer].locked = false;
                    }
                    cursorActor.update();
                    // The cursor shows animation 9 when power is exactly 69632, and animation 8
                    // whenever power is above powerThreshold.
                    if (power == 69632) {
                        cursorActor.sprite.animation = 9;
                    } else if (power > powerThreshold) {
                        cursorActor.sprite.animation = 8;
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[1]) == 0 && !pauseRequested) {
                            // Outside set pieces, a preview runs until flightCount equals 3. When
                            // flightTimer runs out, the flight is computed at count 0, stepped,
                            // and the timer is set to 50. Otherwise physics advances up to twice
                            // per frame, stopping once the timer goes negative.
                            if (flightDelay != -1 && !setPieceMode && flightCount != 3) {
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
                                    flightTimer = Actor.advance(Actor.physics, flightTimer, true);
                                    if (flightTimer < 0) {
                                        return;
                                    }
                                }
                                return;
                            }
                            // With no preview running, power above powerThreshold moves on to the
                            // shot. points is saved first so state 20 can restore it after its
                            // replay.
                            if (power > powerThreshold) {
                                savedPoints = points;
                                setState(19);
                                return;
                            }
                            return;
                        }
                        powerResume = true;
                        playerIndicators[currentPlayer].locked = true;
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
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    if (shotResume) {
                        cursorActor.sprite.animation = 4;
                        playerIndicators[currentPlayer].locked = false;
                        shotResume = false;
                    }
                    cursorActor.update();
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            shotResume = true;
                            cursorActor.sprite.animation = 0;
                            playerIndicators[currentPlayer].locked = true;
                            pushState(26);
                            return;
                        }
                        // The shot fires once power is at or below 69632. Open play goes to the
                        // replay state 20; set pieces go straight to the live flight state 21.
                        if (power <= 69632) {
                            if (spin > 8192) {
                                // In a set piece with a playerTypes entry of -1, spin above 15485
                                // and curl not yet used, effectFrames is set to 8. Spin at or
                                // below 8192 clears effectFrames.
                                if (playerTypes[currentPlayer] == -1 && setPieceMode && spin > 15485 && !curlUsed) {
                                    effectFrames = 8;
                                }
                                playSound(10, true, 1);
                            } else {
                                effectFrames = 0;
                                playSound(10, true, 1);
                            }
                            if (!setPieceMode) {
                                setState(20);
                                return;
                            }
                            setState(21);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    playerIndicators[currentPlayer].locked = false;
                    // lastSpin at or above 13108 marks strongSpin for this shot. The leave phase
                    // clears it again.
                    if (lastSpin >= 13108) {
                        strongSpin = true;
                    }
                    shotResume = false;
                    cursorActor.sprite.animation = 4;
                    setSoftkeys(-1, 131094);
                    return;
                }
                if (phase == 2) {
                    spin = 0;
                    cursorActor.sprite.animation = 10;
                    aimMarker.hide();
                    aimMarker.locked = false;
                    // Leaving sets shotDelay to 750 and locks the team labels and badge 1 for the
                    // flight.
                    shotDelay = 750;
                    sceneDirty = true;
                    teamLabels[0].locked = true;
                    teamLabels[0].dirty = true;
                    badges[0].dirty = true;
                    badges[1].locked = true;
                    teamLabels[1].locked = true;
                    teamLabels[1].dirty = true;
                    badges[1].dirty = true;
                    strongSpin = false;
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    updateBall();
                    if (allowTransition) {
                        if (flightDelay != -1 && !setPieceMode) {
                            // flightDelay counts frames in which physics is stepped by 50 before
                            // the recorded flights are replayed.
                            if (flightDelay > 0) {
                                Actor.step(50);
                                cursorActor.update();
                                flightDelay--;
                                return;
                            }
                            if (flightIndex < flightCount) {
                                if (flightIndex == 0) {
                                    // On the first replay frame, 32 entries of trajectory are
                                    // copied into savedTrajectory.
                                    System.arraycopy(trajectory, 0, savedTrajectory, 0, 32);
                                    if (ball.speed >= 9780) {
                                        effectFrames = 8;
                                    }
                                }
                                // Points play a sound and stamp pointsTime. State 21 sets
                                // timerReady again 600 ms later.
                                if (points > 0) {
                                    playSound(5, true, 1);
                                    pointsTime = currentTime;
                                    timerReady = false;
                                }
                                replayFlight();
                                return;
                            }
                            // After the replay, each moving actor goes back to its saved frame and
                            // non-resting actors are updated. points then returns to the value
                            // saved before the replay.
                            for (Actor moving = Actor.movingList; moving != null; moving = moving.nextMoving) {
                                moving.setFrame(moving.savedFrame);
                            }
                            for (Actor actor = actorList; actor != null; actor = actor.next) {
                                if (!actor.resting) {
                                    actor.update();
                                }
                            }
                            points = savedPoints;
                            setState(21);
                            return;
                        }
                        setState(21);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftkeys(-1, 131094);
                    flightActive = true;
                    trackingCamera = true;
                    timerReady = true;
                    followActor(ball, false);
                    flightIndex = 0;
                    showHud(false, true, false, false);
                    return;
                }
                if (phase == 2) {
                    flightActive = false;
                    trackingCamera = false;
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    updateBall();
                    // Coming back from a pause unlocks the pieces that are still moving. The trail
                    // is restored only when effectFrames is zero or below.
                    if (flightResume) {
                        flightResume = false;
                        for (int i = 0; i < 16; i++) {
                            if (!pieces[i].resting) {
                                pieces[i].sprite.locked = false;
                            }
                        }
                        playerIndicators[currentPlayer].show();
                        invalidate(true);
                        if (effectFrames <= 0) {
                            showTrail = true;
                        }
                    }
                    if (cursorActor.sprite.animation == 11) {
                        cursorActor.sprite.animation = 0;
                        cursorActor.sprite.hide();
                    } else if (cursorActor.sprite.animation != 0) {
                        cursorActor.update();
                    }
                    // timerReady is raised again 600 ms after the last points were scored.
                    if (!timerReady && pointsTime + 600L <= currentTime) {
                        timerReady = true;
                    }
                    // activeCount is cleared before the step so the step can count what still
                    // moves. A count of zero ends the flight below.
                    Actor.activeCount = 0;
                    Actor.step(50);
                    // Only one piece is tested per frame, chosen by the low four bits of tick.
                    // Each of the 16 pieces is therefore checked once every 16 frames.
                    int index = tick & 0xf;
                    Actor actor;
                    // Off-field bounds allow a margin of 69632 on every side. A piece is off the
                    // field when posX is below -69632 or above 2478080, or when posY is above
                    // 102400 or below -4329472. offField keeps a piece from being hidden a second
                    // time.
                    if (((actor = pieces[index]).posX + 69632 < 0 || actor.posX - 69632 > 2408448 || -actor.posY + 69632 < -32768
                            || -actor.posY - 69632 > 4259840) && !actor.offField) {
                        actor.offField = true;
                        actor.sprite.hide();
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            flightResume = true;
                            showHud(true, true, false, false);
                            playerIndicators[currentPlayer].hide();
                            showTrail = false;
                            pushState(26);
                            return;
                        }
                        if (Actor.activeCount == 0) {
                            showHud(true, true, true, false);
                            endFlight();
                            setState(22);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    subCounter = 0;
                    flightResume = false;
                    setSoftkeys(-1, 131094);
                    flightActive = true;
                    trackingCamera = true;
                    // Set pieces skip state 20, so the setup that state 20 does is done here:
                    // points and bonus are cleared and the camera follows the ball.
                    if (setPieceMode) {
                        timerReady = true;
                    }
                    Actor.resetAll();
                    collisionFlag = false;
                    if (setPieceMode) {
                        sceneDirty = true;
                        showTrail = false;
                        points = 0;
                        bonus = 0;
                        followActor(ball, false);
                        showHud(false, true, false, false);
                    }
                    aimTipShown = false;
                    aimMode = false;
                    return;
                }
                if (phase == 2) {
                    subCounter = 0;
                    flightActive = false;
                    trackingCamera = false;
                    showTrail = false;
                    cursorActor.sprite.animation = 0;
                    cursorActor.sprite.hide();
                    effectFrames = 0;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    if (allowTransition) {
                        // Outside review mode each check below can take the frame: reaction, swap
                        // tip, messages, side pan, tips, the kickoff coin, the tutorial message,
                        // end of match, and finally the return to play.
                        if (!this.reviewMode) {
                            if (reactionPending && gameType != 4 && matchStarted && gameType != 5) {
                                pushState(55);
                                return;
                            }
                            // At difficulty 1 the swap tip is offered as dialog 41 to a side whose
                            // playerTypes is -1. For any other side the sides are swapped at
                            // random and a message says which way.
                            if (swapTipPending && playerTypes[viewSide] == -1 && difficulty == 1 && turnResult == 0) {
                                swapTipPending = false;
                                dialogId = 41;
                                pushState(28);
                                return;
                            }
                            if (swapTipPending && playerTypes[viewSide] != -1 && difficulty == 1 && turnResult == 0) {
                                swapTipPending = false;
                                int side = randomInt(2);
                                swapSides(side, 1 - side);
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
                            // playerFlags holds four ints per side. Bit 0x100 of a side's first
                            // int triggers a one-time message for that side.
                            if (specialTip[currentPlayer] && (playerFlags[(currentPlayer << 2) + 0] & 0x100) != 0) {
                                specialTip[currentPlayer] = false;
                                queueMessage(65589, 0);
                            }
                            if (aimTipPending && aimMode && playerTypes[currentPlayer] == -1 && difficulty == 1 && !aimTipShown && setPieceMode) {
                                aimTipPending = false;
                                dialogId = 42;
                                pushState(28);
                                return;
                            }
                            if (aimTipPending && aimMode && playerTypes[currentPlayer] != -1 && difficulty == 1) {
                                aimTipPending = false;
                            }
                            if (ruleTipPending && playerTypes[currentPlayer] == -1 && turnResult == 0) {
                                dialogId = 30;
                                pushState(28);
                                return;
                            }
                            if (ruleTipPending && playerTypes[currentPlayer] != -1 && turnResult == 0) {
                                ruleTipPending = false;
                                ruleAccepted = false;
                            }
                            if (powerTipPending && playerTypes[currentPlayer] == -1 && !powerShotActive && turnResult == 0) {
                                dialogId = 31;
                                pushState(28);
                                return;
                            }
                            if (powerShotActive && playerTypes[currentPlayer] != -1 && turnResult == 0) {
                                powerTipPending = false;
                                powerShotActive = false;
                                playerIndicators[currentPlayer].hide();
                                consumePower();
                            } else if (gameType == 4 && showBadge && badgeFrame > 0) {
                                badges[0].frame = (short) badgeFrame;
                                badges[0].dirty = true;
                                showBadge = false;
                                invalidate(true);
                            }
                            // In turnState 3 before the match has started, the coin is placed
                            // 155648 to the right of the ball and the toss is prepared. coinShown
                            // limits this to once.
                            if (turnState == 3) {
                                kickoffReady = true;
                                if (!matchStarted && !coinShown) {
                                    coinShown = true;
                                    coinActor.moveTo(ball.posX + 139264 + 16384, ball.posY);
                                    setupCoin(59);
                                    coinActor.update();
                                    coinActor.resting = false;
                                    coinActor.offField = false;
                                    coinActor.sprite.show();
                                    prepareToss();
                                    cursorActor.sprite.show();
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
                                setState(6);
                                return;
                            }
                            if (messagesDone()) {
                                popState();
                                return;
                            }
                            return;
                        }
                        // In review mode, key 7 pushes the dialog again with the dialogId it
                        // already had.
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            this.reviewMode = false;
                            pushState(28);
                            return;
                        }
                        if (difficulty != 1 && (keysDown & keyCodes[18]) != 0) {
                            pushState(42);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    if (!powerShotActive) {
                        checkRules();
                    }
                    // Badge frame 8 is set only when the side's first flag int equals exactly 256.
                    if (turnState != 3 && (difficulty == 0 || difficulty == 1) && playerFlags[(currentPlayer << 2) + 0] == 256 && badges[currentPlayer].frame != 8) {
                        badges[currentPlayer].frame = 8;
                    }
                    aimTipPending = true;
                    showBadge = hasBadge();
                    invalidate(true);
                    return;
                }
                if (phase == 2) {
                    // Leaving resets power to 147456 and clears shotReady before endTurn runs.
                    power = 147456;
                    shotReady = false;
                    endTurn();
                    showBadge = false;
                    return;
                }
                return;
            case 26:
                if (phase == 1) {
                    if (menuRefresh) {
                        buildMenu(1);
                        setSoftkeys(131089, 131090);
                        invalidate(true);
                        menuDirty = true;
                    }
                    updateMenu(false, false);
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            popState();
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            // Selection 1 also sets selection to 5 before the skin menu opens.
                            if (selection == 0) {
                                popState();
                                return;
                            }
                            if (selection == 1) {
                                releaseMenuItems();
                                selection = 5;
                                subMenu = 5;
                                pushState(38);
                                return;
                            }
                            if (selection == 2) {
                                releaseMenuItems();
                                subMenu = 6;
                                pushState(29);
                                return;
                            }
                            if (selection == 3) {
                                overlayHidden = false;
                                releaseMenuItems();
                                dialogId = 32;
                                pushState(28);
                                return;
                            }
                            if (selection == 4) {
                                overlayHidden = false;
                                releaseMenuItems();
                                dialogId = 26;
                                pushState(28);
                                return;
                            }
                            if (selection == 5) {
                                releaseMenuItems();
                                dialogId = 29;
                                pushState(28);
                                return;
                            }
                        }
                    }
                    return;
                }
                // Pausing locks the play sprites and hides the grid and the message box. It
                // records each in gridHidden and overlayHidden, so the leave phase restores only
                // what was visible.
                if (phase == 0) {
                    musicAllowed = false;
                    effectFrames = -1;
                    subCounter = 0;
                    gridHidden = false;
                    if (grid != null && grid.isVisible()) {
                        gridShown = false;
                        gridHidden = true;
                        grid.locked = true;
                        grid.hide();
                    }
                    cursorActor.sprite.locked = true;
                    aimMarker.locked = true;
                    ball.sprite.locked = true;
                    if (messageBox != null && messageBox.isVisible()) {
                        overlayHidden = true;
                        messageBox.hide();
                    }
                    updateGame();
                    menuDirty = true;
                    buildMenu(1);
                    setSoftkeys(131089, 131090);
                    return;
                }
                if (phase == 2) {
                    if (gridHidden) {
                        gridShown = true;
                        grid.show();
                        gridHidden = false;
                        aimMarker.hide();
                    }
                    cursorActor.sprite.locked = false;
                    aimMarker.locked = false;
                    ball.sprite.locked = false;
                    if (overlayHidden) {
                        ball.sprite.locked = true;
                        cursorActor.sprite.locked = true;
                        overlayHidden = false;
                        messageBox.show();
                    }
                    setSoftkeys(-1, 131094);
                    // With menuRefresh set, the menu items are kept when the pause ends.
                    if (!menuRefresh) {
                        releaseMenuItems();
                    }
                    sceneDirty = true;
                    if (freeMoveResume) {
                        ball.sprite.locked = false;
                        guideActor.sprite.locked = false;
                    }
                    // The leave phase runs before the depth drops, so menuStack[stateDepth - 1] is
                    // the state being resumed. For the live flight, the aim marker and cursor stay
                    // hidden.
                    if (menuStack[stateDepth - 1] == 21) {
                        aimMarker.hide();
                        cursorActor.sprite.hide();
                        showHud(false, true, false, false);
                    }
                    if (moveResume) {
                        cursorActor.sprite.hide();
                        aimMarker.hide();
                        if (movingActor != null) {
                            movingActor.sprite.hide();
                        }
                    }
                    if (grid.isVisible()) {
                        ball.sprite.locked = true;
                        cursorActor.sprite.locked = true;
                        grid.dirty = true;
                    }
                    if (menuStack[stateDepth - 1] == 55) {
                        reactionSprite.locked = false;
                        teamSprites[teams[viewSide]].locked = false;
                        restoreReaction();
                    }
                    invalidate(true);
                    pauseRequested = false;
                    musicAllowed = true;
                    musicPending = true;
                    return;
                }
                return;
            case 28:
                if (phase == 1) {
                    updateDialog();
                    if (allowTransition) {
                        if (selection == 0 && (keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            // Selection 0 is the first option, 1 the second, and 2 closes the
                            // dialog into review mode.
                            dialogSwitch: switch (dialogId) {
                                case 22:
                                    popState();
                                    return;
                                case 24:
                                case 28:
                                case 32:
                                    {
                                        showHud(true, true, false, false);
                                        spin = 0;
                                        lastSpin = 0;
                                        resetMatch();
                                        power = 147456;
                                        shotReady = false;
                                        loadingActive = false;
                                        shotResume = false;
                                        guideActor.sprite.locked = false;
                                        playerIndicators[0].locked = false;
                                        playerIndicators[1].locked = false;
                                        playerIndicators[0].hide();
                                        playerIndicators[1].hide();
                                        switch (gameType) {
                                            case 0:
                                                currentPlayer = 0;
                                                opponent = 1;
                                                startMatch(true);
                                                resetState(4);
                                                return;
                                            case 1:
                                                hideActor(ball);
                                                coinShown = false;
                                                currentPlayer = 1;
                                                opponent = 0;
                                                resetState(35);
                                                return;
                                            case 2:
                                            case 3:
                                                coinShown = false;
                                                if (playerTypes[1] == -1) {
                                                    viewSide = 0;
                                                    currentPlayer = 0;
                                                    viewX = 92;
                                                    for (Actor actor = actorList; actor != null; actor = actor.next) {
                                                        actor.update();
                                                    }
                                                } else {
                                                    currentPlayer = 1;
                                                    opponent = 0;
                                                }
                                                kickoffReady = true;
                                                resetState(ruleSet == 1 ? 72 : 3);
                                                return;
                                            case 4:
                                                currentPlayer = 0;
                                                opponent = 1;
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
                                        if (gridShown) {
                                            grid.hide();
                                            cursorActor.sprite.locked = false;
                                            aimMarker.locked = false;
                                            gridShown = false;
                                        }
                                        currentPlayer = 0;
                                        opponent = 1;
                                        assistMode = false;
                                        // Quitting a tutorial in training mode first shows message
                                        // 65540. State 40 then sees trainingFinished and resets
                                        // the stack to state 37.
                                        if (gameType == 5 && trainingMode) {
                                            trainingFinished = true;
                                            tutorialMessageShown = true;
                                            queueMessage(65540, 0);
                                            for (int i = 0; i < teamCount; i++) {
                                                teamIcons[i].hide();
                                            }
                                            if (menuItems[0] != null) {
                                                releaseMenuItems();
                                                menuCursor.hide();
                                            }
                                            setSoftkeys(-1, 131093);
                                            nextState = 37;
                                            invalidate(true);
                                            pushState(40);
                                            return;
                                        }
                                        loadingActive = false;
                                        guideActor.sprite.locked = false;
                                        playerIndicators[0].hide();
                                        playerIndicators[1].hide();
                                        stopEffects();
                                        resetState(37);
                                        return;
                                    }
                                case 27:
                                    // Confirming dialog 27 resets and saves the slot, turns delete
                                    // mode off, and reloads the slot list with loadType 2.
                                    deleteMode = false;
                                    setLabel(slotTitle, getText(54));
                                    resetCareer(saveSlot);
                                    saveCareer(saveSlot);
                                    nextState = 53;
                                    loadType = 2;
                                    resetState(2);
                                    return;
                                case 29:
                                    stopEffects();
                                    resetState(41);
                                    return;
                                case 30:
                                    invalidate(true);
                                    ruleAccepted = true;
                                    ruleTipPending = false;
                                    popState();
                                    return;
                                case 31:
                                    invalidate(true);
                                    powerTipPending = false;
                                    popState();
                                    return;
                                case 41:
                                    invalidate(true);
                                    swapSides(viewSide, 1 - viewSide);
                                    popState();
                                    return;
                                case 42:
                                    invalidate(true);
                                    popState();
                                    return;
                                case 43:
                                    coin.looping = false;
                                    coin.show();
                                    // The first option sets tossCall to 0 and the second to 1.
                                    // State 72 compares it with a random 0 or 1.
                                    tossCall = 0;
                                    invalidate(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (selection == 1 && (keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            switch (dialogId) {
                                case 22:
                                case 24:
                                    stopEffects();
                                    switch (gameType) {
                                        case 1:
                                            currentPlayer = 0;
                                            opponent = 1;
                                            resetState(37);
                                            return;
                                        case 4:
                                            if (gameMode == 1) {
                                                int level;
                                                if ((level = ++careers[saveSlot][4] >> 1) > 7 && !careerFinished) {
                                                    careers[saveSlot][0] = 4;
                                                    careerFinished = true;
                                                    textMode = 1;
                                                    saveCareer(saveSlot);
                                                    saveProgress();
                                                    confirmWithSelect = true;
                                                    resetState(66);
                                                    return;
                                                }
                                                gameType = 1;
                                                careers[saveSlot][5] = 3;
                                                difficulty = careers[saveSlot][2];
                                                prepareCareerMatch();
                                                loadType = 1;
                                                resetState(2);
                                                return;
                                            }
                                            currentPlayer = 0;
                                            opponent = 1;
                                            subMenu = 3;
                                            saveCareer(saveSlot);
                                            saveProgress();
                                            resetState(38);
                                            return;
                                        case 5:
                                            if (gameMode != 9) {
                                                if (lesson == 0) {
                                                    trainingPhase = 0;
                                                    lesson = 1;
                                                    setState(56);
                                                    return;
                                                }
                                                trainingMode = false;
                                                saveProgress();
                                                if (gameMode == 1) {
                                                    selectTeam(teams[0]);
                                                    prepareCareerMatch();
                                                } else if (gameMode == 0) {
                                                    startMatch(false);
                                                    nextState = 4;
                                                } else if (gameMode == 2) {
                                                    currentPlayer = 1;
                                                    selectTeam(savedTeam);
                                                    playerTypes[1] = savedPlayerType;
                                                    nextState = 60;
                                                } else if (gameMode == 3) {
                                                    nextState = 5;
                                                }
                                                loadType = 1;
                                                if (!tutorialMessageShown) {
                                                    trainingFinished = true;
                                                    tutorialMessageShown = true;
                                                    queueMessage(65540, 0);
                                                    setSoftkeys(-1, 131093);
                                                    for (int i = 0; i < teamCount; i++) {
                                                        teamIcons[i].hide();
                                                    }
                                                    if (menuItems[0] != null) {
                                                        releaseMenuItems();
                                                        menuCursor.hide();
                                                    }
                                                    invalidate(true);
                                                    pushState(40);
                                                    return;
                                                }
                                                resetState(2);
                                                return;
                                            }
                                            subMenu = 9;
                                            setState(38);
                                            return;
                                        default:
                                            hideHud();
                                            invalidate(true);
                                            resetState(37);
                                            return;
                                    }
                                case 26:
                                case 32:
                                    popState();
                                    return;
                                case 27:
                                    deleteMode = !deleteMode;
                                    setLabel(slotTitle, getText(54));
                                    nextState = 53;
                                    loadType = 2;
                                    resetState(2);
                                    return;
                                case 28:
                                    stopEffects();
                                    resetState(37);
                                    return;
                                case 29:
                                    popState();
                                    return;
                                case 30:
                                    invalidate(true);
                                    ruleAccepted = false;
                                    ruleTipPending = false;
                                    popState();
                                    return;
                                case 31:
                                    {
                                        invalidate(true);
                                        powerTipPending = false;
                                        playerIndicators[currentPlayer].hide();
                                        consumePower();
                                        popState();
                                        return;
                                    }
                                case 41:
                                    invalidate(true);
                                    swapSides(1 - viewSide, viewSide);
                                    popState();
                                    return;
                                case 42:
                                    invalidate(true);
                                    aimMode = false;
                                    popState();
                                    return;
                                case 43:
                                    coin.looping = false;
                                    coin.show();
                                    tossCall = 1;
                                    invalidate(true);
                                    popState();
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (selection == 2 && (keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            setSoftkeys(131089, -1);
                            // Review mode closes the dialog and returns to the state below. State
                            // 22 pushes the dialog again when key 7 is pressed.
                            this.reviewMode = true;
                            invalidate(true);
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    musicAllowed = true;
                    buildMenu(0);
                    menuTitle.dirty = true;
                    buildDialog();
                    setSoftkeys(-1, 131090);
                    invalidate(true);
                    return;
                }
                if (phase == 2) {
                    for (int i = 0; i < teamCount; i++) {
                        teamIcons[i].hide();
                    }
                    if (menuItems[0] != null) {
                        releaseMenuItems();
                        menuCursor.hide();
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
                        if ((keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            setState(70);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    invalidate(true);
                    buildMenu(4);
                    setSoftkeys(131089, 131090);
                    menuCursor.show();
                    return;
                }
                if (phase == 2) {
                    releaseMenuItems();
                    menuCursor.hide();
                    return;
                }
                return;
            case 32:
                if (phase == 1) {
                    int direction = 0;
                    if ((keysDown & ~keysPrevious & (keyCodes[2] | keyCodes[4])) != 0) {
                        direction = -1;
                    }
                    if ((keysDown & ~keysPrevious & (keyCodes[3] | keyCodes[5])) != 0) {
                        direction = 1;
                    }
                    if (direction != 0) {
                        teamSprites[selection].hide();
                        // Adding teamCount before the modulo keeps the index non-negative. With 9
                        // teams, stepping left from 0 gives 8, not -1.
                        selection = (selection + direction + teamCount) % teamCount;
                        // Side 1 in gameType 2, and any side whose playerTypes entry is not -1,
                        // skip the team already held by side 0. Each test skips at most one extra
                        // step in the chosen direction.
                        if (gameType == 2 && teams[0] == selection && currentPlayer == 1) {
                            selection = (selection + direction + teamCount) % teamCount;
                        }
                        if (playerTypes[currentPlayer] != -1 && selection == teams[0]) {
                            selection = (selection + direction + teamCount) % teamCount;
                        }
                        teamSprites[selection].show();
                        selectionFrame.dirty = true;
                        // A locked team shows text 262153, hides the two info items and removes
                        // the right softkey. Select below is also refused for it.
                        setLabel(menuItems[0], isTeamUnlocked(selection) ? getText(262144 + selection) : getText(262153));
                        if (isTeamUnlocked(selection)) {
                            if (!isSoftkeyShown(1)) {
                                setSoftkeys(131089, 131090);
                            }
                            setLabel(menuItems[4], getText(262154));
                            menuItems[4].show();
                            setLabel(menuItems[5], getText(262155 + selection));
                            menuItems[5].setPosition(210 - textWidth(getText(262155 + selection)), 178 + infoOffsetY);
                            menuItems[5].show();
                        } else {
                            if (isSoftkeyShown(1)) {
                                setSoftkeys(131089, -1);
                            }
                            menuItems[4].hide();
                            menuItems[5].hide();
                        }
                        menuItems[0].dirty = true;
                        menuItems[4].dirty = true;
                        menuItems[5].dirty = true;
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[6]) != 0 && isTeamUnlocked(selection)) {
                            selectTeam(selection);
                            setState(33);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            selectionFrame.hide();
                            teamSprites[selection].hide();
                            if (gameType == 1) {
                                setState(34);
                                return;
                            }
                            // Back from side 0 leaves the team list. From side 1 it steps back to
                            // the previous side and re-enters the list.
                            if (currentPlayer == 0) {
                                setState(38);
                                return;
                            }
                            previousPlayer();
                            setState(32);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    prepareTeamSelect();
                    invalidate(true);
                    for (int i = 0; i < 9; i++) {
                        loadTeam(i);
                    }
                    layoutTeamSelect();
                    setSoftkeys(131089, 131090);
                    return;
                }
                if (phase == 2) {
                    releaseSprite(menuItems[0]);
                    releaseSprite(menuItems[1]);
                    releaseSprite(menuItems[2]);
                    releaseSprite(menuItems[3]);
                    releaseSprite(menuItems[4]);
                    releaseSprite(menuItems[5]);
                    return;
                }
                return;
            case 33:
                if (phase == 1) {
                    int frameX = 0;
                    int frameY = 0;
                    // The frame colour changes on one frame in four.
                    g.setColor((tick & 3) == 0 ? 3355545 : 16711680);
                    // drawRect covers width + 1 by height + 1 pixels, so the 48 by 72 outer
                    // rectangle needs a 49 by 73 clip.
                    g.setClip(165, 102, 49, 73);
                    g.drawRect(165, 102, 48, 72);
                    g.drawRect(166, 103, 46, 70);
                    // After one second in a career, side 0 goes to the difficulty menu and side 1
                    // to the versus screen. Other games return to the team list while
                    // currentPlayer is 0 and go to state 36 after that.
                    if (allowTransition && timerExpired()) {
                        if (gameType == 1) {
                            if (currentPlayer == 0) {
                                setState(36);
                                return;
                            }
                            nextState = 60;
                            loadType = 1;
                            setState(2);
                            return;
                        }
                        if (currentPlayer == 0) {
                            setState(32);
                            return;
                        }
                        setState(36);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    startTimer(1000L);
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    consumePower();
                    selectionFrame.hide();
                    teamSprites[selection].hide();
                    invalidate(true);
                    releaseTeams();
                    loadTeam(teams[0]);
                    loadTeam(teams[1]);
                    freeImages();
                    return;
                }
                return;
            case 34:
                if (phase == 1) {
                    int column = 0;
                    int finished = 0;
                    if ((keysDown & ~keysPrevious & keyCodes[4]) != 0 && selection > 0) {
                        selection--;
                    }
                    if ((keysDown & ~keysPrevious & (keyCodes[0] | keyCodes[5])) != 0) {
                        // A name holds at most five characters, at positions 0 to 4. Moving right
                        // from position 4 finishes entry instead of moving on.
                        if (selection < 4) {
                            selection++;
                            // Moving onto the position just past the end appends 'a', so charAt
                            // below always has a character to read.
                            if (selection == careerNames[saveSlot][0].length()) {
                                careerNames[saveSlot][0].append('a');
                            }
                        } else {
                            finished = 1;
                        }
                    }
                    char current = careerNames[saveSlot][0].charAt(selection);
                    if ((keysDown & ~keysPrevious & keyCodes[2]) != 0) {
                        char next;
                        // Key 2 steps one letter back and wraps. 'a' becomes a space, except at
                        // position 0 where it becomes 'z', and a space becomes 'z'. Position 0
                        // therefore never reaches a space through this cycle.
                        if (current == 'a') {
                            if (selection == 0) {
                                next = 'z';
                            } else {
                                next = ' ';
                            }
                        } else if (current == ' ') {
                            next = 'z';
                        } else {
                            next = (char) (current - 1);
                        }
                        careerNames[saveSlot][0].setCharAt(selection, next);
                    } else if ((keysDown & ~keysPrevious & keyCodes[3]) != 0) {
                        char next;
                        // Key 3 steps forward the same way. 'z' becomes a space, except at
                        // position 0 where it becomes 'a', and a space becomes 'a'.
                        if (current == 'z') {
                            if (selection == 0) {
                                next = 'a';
                            } else {
                                next = ' ';
                            }
                        } else if (current == ' ') {
                            next = 'a';
                        } else {
                            next = (char) (current + 1);
                        }
                        careerNames[saveSlot][0].setCharAt(selection, next);
                    }
                    drawCareerBox(g, saveSlot);
                    drawCareerName(g, saveSlot);
                    drawNameCursor(g, saveSlot, selection);
                    if (allowTransition) {
                        String name;
                        // Finishing trims spaces from both ends and stores the result, so "ab  "
                        // is kept as "ab". A name that is empty after trimming is refused, and
                        // entry simply continues.
                        if ((finished != 0 || (keysDown & ~keysPrevious & keyCodes[1]) != 0) && (name = careerNames[saveSlot][0].toString().trim()).length() != 0) {
                            careerNames[saveSlot][0] = new StringBuffer(name);
                            setState(32);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            // Back puts the slot back to state 0 and reopens the slot list through
                            // the loading state with loadType 2.
                            careers[saveSlot][0] = 0;
                            nextState = 53;
                            loadType = 2;
                            resetState(2);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    invalidate(true);
                    selection = 0;
                    setSoftkeys(131089, 64);
                    // Entry marks the slot with state 1. An empty name is seeded with 'a' so that
                    // position 0 exists for the edit keys.
                    careers[saveSlot][0] = 1;
                    if (careerNames[saveSlot][0].length() == 0) {
                        careerNames[saveSlot][0].append('a');
                    }
                    clearScreen(g);
                    drawCareerName(g, saveSlot);
                    drawTitle(g, getText(63), 120, 5, 0);
                    return;
                }
                if (phase == 2) {
                    invalidate(true);
                    releaseTeams();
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
                        setSoftkeys(-1, 131090);
                        drawBetPanel(g);
                        betLabel.show();
                        betRefresh = false;
                    }
                    // isKeyDown is a held test, so the bet keeps changing on every frame the key
                    // is down. After each change it is clamped to the range minBet to maxBet.
                    if (careers[saveSlot][3] >= minBet && isKeyDown(keyCodes[2] | keyCodes[5])) {
                        changeBet(1);
                        if (bet > maxBet) {
                            bet = maxBet;
                        }
                        setLabel(betLabel, new StringBuffer().append("^l ").append(formatNumber(getText(131136), bet)).append(" ^r").toString());
                    } else if (careers[saveSlot][3] >= minBet && isKeyDown(keyCodes[3] | keyCodes[4])) {
                        changeBet(-1);
                        if (bet < minBet) {
                            bet = minBet;
                        }
                        setLabel(betLabel, new StringBuffer().append("^l ").append(formatNumber(getText(131136), bet)).append(" ^r").toString());
                    }
                    if (allowTransition && (keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                        coinShown = false;
                        kickoffReady = true;
                        setState(ruleSet == 1 ? 72 : 3);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    loadTeam(teams[0]);
                    loadTeam(teams[1]);
                    invalidate(true);
                    int level = careers[saveSlot][4] >> 1;
                    bet = 0;
                    stake = 0;
                    minBet = betLimits[level][0];
                    // maxBet is capped by the money in careers[saveSlot][3]. When the money is
                    // below minBet the bet keys do nothing, and the label shows wrapped text
                    // 131084 instead of the amount.
                    maxBet = Math.min(betLimits[level][1], careers[saveSlot][3]);
                    bet = minBet;
                    betLabel = careers[saveSlot][3] >= minBet
                            ? createLabel(new StringBuffer().append("^l ").append(formatNumber(getText(131136), bet)).append(" ^r").toString())
                            : createLabel(wrapText(getText(131084), 115));
                    int labelY = careers[saveSlot][3] >= minBet ? 115 : 127;
                    betLabel.init(39, 120, labelY + 21, -99, -99, 1, -99, 2, false);
                    if (betRefresh) {
                        setSoftkeys(-1, 131093);
                        queueMessage(65538, 0);
                        return;
                    }
                    setSoftkeys(131089, 131090);
                    betRefresh = true;
                    return;
                }
                if (phase == 2) {
                    invalidate(true);
                    releaseSprite(betLabel);
                    betLabel = null;
                    // On leaving, stake takes the money. A career that could not afford minBet has
                    // bet forced to 0, so the result screen takes nothing.
                    stake = careers[saveSlot][3];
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
                        if (gameMode == 9) {
                            releaseHelpTexts();
                        }
                        invalidate(true);
                        setSoftkeys(131089, 131090);
                        buildMenu(7);
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            if (gameMode == 9) {
                                loadHelpTexts();
                            }
                            settingsChanged = 1;
                            if (gameMode == 1 || gameMode == 2) {
                                stopSounds();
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
                            // Selections 0 to 2 set ruleSet and difficulty to the same value.
                            // assistMode is set only for 0 and 1 and left unchanged for 2.
                            switch (selection) {
                                case 0:
                                    ruleSet = 0;
                                    difficulty = 0;
                                    assistMode = false;
                                    break;
                                case 1:
                                    ruleSet = 1;
                                    difficulty = 1;
                                    assistMode = true;
                                    break;
                                case 2:
                                    ruleSet = 2;
                                    difficulty = 2;
                                    break;
                                default:
                                    break;
                            }
                            // In gameMode 6 or 9 the rule text is shown through state 69.
                            // menuRebuild makes the list rebuild when that text closes.
                            if (gameMode == 6 || gameMode == 9) {
                                menuRebuild = true;
                                releaseMenuItems();
                                textTitle = getText(196608 + (ruleSet << 1));
                                textBody = getText(196608 + (ruleSet << 1) + 1);
                                confirmWithSelect = false;
                                textMode = 3;
                                pushState(69);
                                return;
                            }
                            switch (gameType) {
                                case 1:
                                    // A new career stores its team, its difficulty and state 2 in
                                    // the slot before the intro text.
                                    careers[saveSlot][1] = teams[0];
                                    careers[saveSlot][2] = difficulty;
                                    careers[saveSlot][0] = 2;
                                    saveCareer(saveSlot);
                                    textMode = 0;
                                    confirmWithSelect = true;
                                    nextState = 66;
                                    loadType = 1;
                                    setState(2);
                                    return;
                                case 2:
                                case 3:
                                    if (gameType == 3 && trainingMode) {
                                        savedTeam = teams[1];
                                        savedPlayerType = playerTypes[1];
                                        lesson = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 60;
                                    }
                                    coinShown = false;
                                    loadType = 1;
                                    setState(2);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            if (gameMode == 1) {
                                if (careers[saveSlot][0] == 1) {
                                    careers[saveSlot][0] = 0;
                                }
                                setState(53);
                                return;
                            }
                            if (gameMode != 6 && gameMode != 9) {
                                previousPlayer();
                                setState(32);
                                return;
                            }
                            if (gameMode == 6) {
                                popState();
                                return;
                            }
                            setState(29);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    invalidate(true);
                    menuRebuild = false;
                    setSoftkeys(131089, 131090);
                    buildMenu(7);
                    menuTitle.dirty = true;
                    return;
                }
                if (phase == 2) {
                    menuRebuild = false;
                    releaseMenuItems();
                    textBody = null;
                    invalidate(true);
                    return;
                }
                return;
            case 37:
                if (phase == 1) {
                    updateMainMenu();
                    animateMenu();
                    setSoftkeys(-1, 131090);
                    // menuPhase 5 acts on the chosen item. gameMode and subMenu both take the
                    // selection index.
                    if (allowTransition && menuPhase == 5) {
                        menuRebuild = true;
                        attractMode = false;
                        for (int i = 0; i < menuItemCount; i++) {
                            menuItems[i].hide();
                        }
                        menuLogo.hide();
                        arrowUp.hide();
                        arrowDown.hide();
                        viewRect[0] = 0;
                        viewRect[1] = 0;
                        viewRect[2] = 240;
                        viewRect[3] = 320;
                        gameMode = selection;
                        subMenu = gameMode;
                        resetGame();
                        switch (selection) {
                            case 0:
                                startMatch(true);
                                musicPending = true;
                                loadType = 1;
                                setState(2);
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
                                loadType = 2;
                                setState(2);
                                return;
                            case 2:
                            case 3:
                            case 9:
                                releaseMenuItems();
                                pushState(38);
                                return;
                            case 4:
                                setState(52);
                                return;
                            case 5:
                                releaseMenuItems();
                                pushState(38);
                                return;
                            case 6:
                                releaseMenuItems();
                                pushState(29);
                                return;
                            case 7:
                                releaseMenuItems();
                                textMode = 2;
                                confirmWithSelect = false;
                                pushState(66);
                                return;
                            case 8:
                                releaseMenuItems();
                                dialogId = 29;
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
                    releaseTeams();
                    if (!keepResources) {
                        freeImages();
                    }
                    musicAllowed = false;
                    settingsChanged = 1;
                    setSoftkeys(-1, 131090);
                    lastInputTime = -1L;
                    keyState = initialKeyState;
                    keysDown = 0;
                    keysPrevious = 0;
                    keysReleased = 0;
                    keysDown ^= keysDown;
                    keysDown &= ~keyCodes[6];
                    currentPlayer = 0;
                    Sprite.selectSkin(skins[currentPlayer]);
                    menuRebuild = true;
                    loadMenu();
                    layoutMainMenu();
                    menuLogo.show();
                    arrowUp.setPosition(120, viewRect[1] - 4);
                    arrowUp.show();
                    arrowDown.setPosition(120, viewRect[1] + viewRect[3]);
                    arrowDown.show();
                    setPoint(menuVector, 16384, 0);
                    if (ball != null) {
                        ball.sprite.hide();
                    }
                    freeMoveResume = false;
                    aimMode = false;
                    playMenuMusic(menuMusic);
                    mainMenuActive = true;
                    invalidate(true);
                    return;
                }
                if (phase == 2) {
                    menuLogo.hide();
                    menuLogo = null;
                    menuBackground.hide();
                    menuBackground = null;
                    if (!keepMenu) {
                        releaseMenuItems();
                    }
                    mainMenuActive = false;
                    releaseMenu(1);
                    menuRebuild = false;
                    arrowUp.hide();
                    arrowDown.hide();
                    invalidate(true);
                    inMainMenu = false;
                    return;
                }
                return;
            case 38:
                if (phase == 1) {
                    switch (subMenu) {
                        case 3:
                            updateRoundSelect();
                            break;
                        case 5:
                            {
                                updateMenu(false, true);
                                int player = 0;
                                if (playerTypes[currentPlayer] == -1) {
                                    player = currentPlayer;
                                }
                                if (selection < teamCount && (keysDown & ~keysPrevious & (keyCodes[6] | keyCodes[4] | keyCodes[5])) != 0) {
                                    changeSkin(player);
                                    playEffect(5);
                                }
                                drawSkin();
                                break;
                            }
                        default:
                            {
                                updateMenu(false, false);
                                break;
                            }
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            menuSwitch: switch (subMenu) {
                                case 2:
                                    switch (selection) {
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
                                            playerNames[0] = getText(131117);
                                            playerNames[1] = getText(131118);
                                            playerTypes[0] = -1;
                                            playerTypes[1] = -1;
                                            resetState(32);
                                            return;
                                        default:
                                            break menuSwitch;
                                    }
                                case 3:
                                    currentPlayer = 1;
                                    selectTeam(4);
                                    // Side 1 is set up first (team 4, or team round - 6 from round
                                    // 6 on), then side 0. This is the same pairing the cup screen
                                    // uses.
                                    round = unlockedRounds[roundCursor];
                                    if (round >= 6) {
                                        selectTeam(0 + (round - 6));
                                    }
                                    currentPlayer = 0;
                                    opponent = 1;
                                    selectTeam(round == 6 ? 4 : 0);
                                    if (trainingMode) {
                                        lesson = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 5;
                                    }
                                    loadType = 1;
                                    stopSounds();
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
                                    lesson = selection;
                                    currentPlayer = 0;
                                    selectTeam(0);
                                    nextState = 56;
                                    loadType = 1;
                                    stopSounds();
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
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            // The skin menu was reached by a push, so Back saves and pops.
                            // subMenus 2, 3 and 9 reset the stack to the main menu; others switch
                            // to it.
                            if (subMenu == 5) {
                                saveProgress();
                                popState();
                                return;
                            }
                            if (subMenu != 3 && subMenu != 9 && subMenu != 2) {
                                setState(37);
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
                            buildMenu(9);
                            menuCursor.show();
                            break;
                        case 3:
                            round = 0;
                            roundCursor = 0;
                            roundCount = 0;
                            buildMenu(10);
                            // The list of unlocked rounds is built from unlockedMask. A mask of
                            // binary 1011 gives rounds 0, 1 and 3, with roundCount 3.
                            for (int i = 0; i < rounds.length; i++) {
                                if ((unlockedMask & 1 << i) != 0) {
                                    unlockedRounds[roundCount++] = (byte) i;
                                }
                            }
                            arrowDown.setPosition(120, menuItems[5].y + (ImageData.entries[35].bounds[2] & 0xff) + 2);
                            arrowUp.setPosition(120, menuItems[0].y - 3);
                            arrowUp.anchor = 7;
                            arrowDown.anchor = 7;
                            // Six rows fit on screen, so the down arrow shows only when there are
                            // more than six rounds.
                            if (roundCount > 6) {
                                arrowDown.show();
                            }
                            break;
                        case 5:
                            {
                                buildMenu(3);
                                int player = 0;
                                if (playerTypes[currentPlayer] == -1) {
                                    player = currentPlayer;
                                    Sprite.selectSkin(skins[player]);
                                } else {
                                    Sprite.selectSkin(skins[0]);
                                }
                                skinChoice = skins[player];
                                int frameOffset = Sprite.skinFrames[skinChoice][5];
                                menuItems[5].offset = frameOffset;
                                // A skin whose bit is missing from unlockedSkins loops its
                                // preview. The leave phase keeps the choice only when the bit is
                                // set.
                                menuItems[5].looping = (1 << skinChoice & unlockedSkins) == 0;
                                break;
                            }
                        case 9:
                            buildMenu(8);
                            break;
                        default:
                            break;
                    }
                    invalidate(true);
                    if (subMenu != 5) {
                        setSoftkeys(131089, 131090);
                        return;
                    }
                    setSoftkeys(131089, -1);
                    return;
                }
                if (phase == 2) {
                    switch (subMenu) {
                        case 2:
                            {
                                menuCursor.hide();
                                break;
                            }
                        case 3:
                            {
                                attempts = 3;
                                arrowUp.anchor = 7;
                                arrowDown.anchor = 7;
                                arrowUp.hide();
                                arrowDown.hide();
                                break;
                            }
                        case 5:
                            {
                                int player = 0;
                                if (playerTypes[currentPlayer] == -1) {
                                    player = currentPlayer;
                                }
                                if ((1 << skinChoice & unlockedSkins) != 0) {
                                    skins[player] = skinChoice;
                                }
                                Sprite.selectSkin(skins[player]);
                                break;
                            }
                        default:
                            break;
                    }
                    releaseMenuItems();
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
                            showMessage(messageIds[messageIndex], messageSides[messageIndex]);
                            layoutMessage();
                        }
                        // Key 2 pages back. Any other newly pressed key pages forward, or closes
                        // the message on its last page.
                        if ((keysDown & ~keysPrevious & keyCodes[2]) != 0) {
                            previousMessagePage();
                            messageText.dirty = true;
                            messageArrow.dirty = true;
                            return;
                        }
                        if ((keysDown & ~keysPrevious) != 0) {
                            messageText.dirty = true;
                            messageArrow.dirty = true;
                            // Four lines are visible at a time, so the message closes once offset
                            // + 4 reaches messageLines. With 10 lines it closes from offset 6.
                            if (messageText.offset + 4 >= messageLines) {
                                invalidate(true);
                                // After a finished tutorial, the stack is reset to nextState
                                // instead of popping.
                                if (trainingFinished) {
                                    trainingFinished = false;
                                    trainingMode = false;
                                    stopEffects();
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
                    // unfreezes them unless the grid is visible.
                    if (cursorActor.sprite.isVisible()) {
                        cursorActor.sprite.locked = true;
                        aimMarker.locked = true;
                        if (!grid.isVisible()) {
                            cursorActor.sprite.dirty = true;
                            aimMarker.dirty = true;
                        }
                    }
                    setSoftkeys(-1, 131093);
                    return;
                }
                if (phase == 2) {
                    messageIndex = -1;
                    clearMessage();
                    if (cursorActor != null && !grid.isVisible()) {
                        cursorActor.sprite.locked = false;
                        aimMarker.locked = false;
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
                        runStateEvent(menuStack[stateDepth], 2, false);
                        menuStack[stateDepth] = -1;
                        runStateEvent(-1, 0, false);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    return;
                }
                if (phase == 2) {
                    callPending = false;
                    return;
                }
                return;
            case 42:
                if (phase == 1) {
                    updateGame();
                    if (allowTransition) {
                        // Holding key 18 moves hideUntil one second past the current time on each
                        // frame and returns early. The state cannot pop while the key is held.
                        if ((keysDown & keyCodes[18]) != 0) {
                            hideUntil = currentTime + 1000L;
                            hideRequested = true;
                            return;
                        }
                        if (!timerExpired()) {
                            hideRequested = true;
                            return;
                        }
                        updateGame();
                        popState();
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    startTimer(1000L);
                    // The actor after the ball in the list stays hidden until this state is left.
                    hideActor(ball.next);
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    invalidate(true);
                    showActor(ball.next);
                    return;
                }
                return;
            case 43:
                if (phase == 1) {
                    runScriptEvent(scriptSteps[scriptIndex], 1, true);
                    cursorActor.update();
                    // A scriptSteps entry of -1 marks the end of the script. The box switches to
                    // animation 2 and a 500 ms timer starts.
                    if (scriptSteps[scriptIndex] == -1 && messageBox.animation != 2) {
                        messageBox.setAnimation(2);
                        startTimer(500L);
                    } else if (dialogTicks > 3 && messageBox.animation == 0) {
                        messageBox.setAnimation(1);
                        messageBox.looping = true;
                    }
                    updateGame();
                    if (allowTransition && scriptSteps[scriptIndex] == -1 && timerExpired()) {
                        // A blocked ball is pushed 65536 along x on each frame until it is free.
                        // The first free pass animates it back to savedPosition through state 58;
                        // the next pass accepts it.
                        if (!Actor.isBlocked(ball)) {
                            if (!shotTaken) {
                                shotTaken = true;
                                nextState = -1;
                                setPoint(ball.start, ball.posX, ball.posY);
                                ball.moveTo(savedPosition[0], savedPosition[1]);
                                pushState(58);
                                return;
                            }
                            guideActor.sprite.setAnimation(0);
                            playSound(8, false, 1);
                            shotReady = true;
                            spin = lastSpin;
                            popState();
                            return;
                        }
                        ball.push(65536, 0);
                    }
                    return;
                }
                if (phase == 0) {
                    cursorActor.sprite.animation = 0;
                    setSoftkeys(-1, 131094);
                    ball.resting = false;
                    ball.offField = false;
                    ball.velocityX = 0;
                    ball.velocityY = 0;
                    ball.sprite.setAnimation(2);
                    ball.state = 3;
                    setPoint(savedPosition, ball.posX, ball.posY);
                    if (setPieceMode) {
                        // Set pieces start from a fixed spot. Otherwise the start comes from
                        // teamData, which holds 14 ints per team; entries 9 and 10 of side 1's
                        // block are used.
                        ball.posX = 1196032;
                        ball.posY = -3112960;
                    } else {
                        ball.posX = teamData[teams[1] * 14 + 9];
                        ball.posY = teamData[teams[1] * 14 + 10];
                    }
                    sceneDirty = true;
                    scriptIndex = 0;
                    scriptSteps[0] = 0;
                    runScriptEvent(0, 0, false);
                    messageBox.setPosition(viewX + 160, viewY + 136);
                    messageBox.setAnimation(0);
                    messageBox.looping = false;
                    messageBox.show();
                    return;
                }
                if (phase == 2) {
                    cursorActor.update();
                    if (aimRequested) {
                        aimRequested = false;
                        invalidate(true);
                    }
                    cursorActor.sprite.show();
                    guideActor.resting = true;
                    messageBox.hide();
                    dialogTicks = 0;
                    clearTimer();
                    shotTaken = true;
                    return;
                }
                return;
            case 44:
                if (phase == 1) {
                    runStateEvent(menuStack[stateDepth - 1], 1, false);
                    runScriptEvent(scriptSteps[scriptIndex], 1, true);
                    if (scriptResume) {
                        scriptResume = false;
                        messageBox.show();
                        cursorActor.sprite.show();
                    }
                    cursorActor.update();
                    if (scriptSteps[scriptIndex] == -1 && messageBox.animation != 2) {
                        messageBox.setAnimation(2);
                        startTimer(500L);
                    } else if (dialogTicks >= 3 && messageBox.animation == 0) {
                        messageBox.setAnimation(1);
                        messageBox.looping = true;
                    }
                    if (allowTransition) {
                        // && binds tighter than ||, so backLocked blocks only the key. A pending
                        // pause request still pauses.
                        if (!backLocked && (keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            scriptResume = true;
                            messageBox.hide();
                            dialogTicks = 0;
                            cursorActor.sprite.hide();
                            pushState(26);
                            return;
                        }
                        if (scriptSteps[scriptIndex] == -1 && timerExpired()) {
                            // With a power shot active, the script goes to the result state 22
                            // without firing a shot.
                            if (powerShotActive) {
                                queueMessage(65608, 1);
                                setState(22);
                                return;
                            }
                            powerTipPending = false;
                            playerIndicators[currentPlayer].show();
                            shotReady = true;
                            spin = lastSpin;
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    backLocked = false;
                    setSoftkeys(-1, 131094);
                    scriptResume = false;
                    scriptIndex = 0;
                    scriptSteps[0] = 0;
                    runScriptEvent(0, 0, false);
                    cursorActor.update();
                    cursorActor.sprite.show();
                    aimMarker.hide();
                    messageBox.setPosition(viewX + 160, viewY + 136);
                    messageBox.setAnimation(0);
                    messageBox.looping = false;
                    messageBox.show();
                    cursorActor.sprite.locked = true;
                    cursorActor.sprite.dirty = true;
                    return;
                }
                if (phase == 2) {
                    messageBox.hide();
                    cursorActor.sprite.locked = false;
                    invalidate(true);
                    dialogTicks = 0;
                    clearTimer();
                    return;
                }
                return;
            case 52:
                if (phase == 1) {
                    drawTrophies(timerExpired());
                    if (allowTransition && (keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                        setState(37);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    prepareTeamSelect();
                    for (int i = 0; i < 9; i++) {
                        loadTeam(i);
                    }
                    teamSprites[teams[0]].setMirror(false, (byte) 1);
                    invalidate(true);
                    initTrophyRoom();
                    setSoftkeys(131089, -1);
                    releaseMenu(1);
                    listScroll = 0;
                    drawTrophies(false);
                    startTimer(500L);
                    return;
                }
                if (phase == 2) {
                    highlightIndex = -1;
                    clearTimer();
                    invalidate(true);
                    releaseTeams();
                    freeImages();
                    return;
                }
                return;
            case 53:
                if (phase == 1) {
                    if (slotTitle == null) {
                        slotTitle = createLabel(getText(54));
                        slotTitle.init(39, 120, 15, -99, -99, 1, -99, 2, true);
                    }
                    slotTitle.show();
                    updateCareerMenu();
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            saveSlot = selection;
                            if (deleteMode) {
                                if (slotTitle != null) {
                                    releaseSprite(slotTitle);
                                    slotTitle = null;
                                }
                                dialogId = 27;
                                pushState(28);
                                return;
                            }
                            // Delete mode opens confirm dialog 27. Otherwise an occupied slot
                            // loads its career, and an empty one starts name entry for a new
                            // career.
                            if (!isSlotEmpty(selection)) {
                                stopSounds();
                                try {
                                    Thread.sleep(50L);
                                } catch (Exception ignored) {}
                                playEffect(5);
                                try {
                                    Thread.sleep(250L);
                                } catch (Exception ignored) {}
                                loadCareer(selection);
                                prepareCareerMatch();
                                loadType = 1;
                                resetState(2);
                                return;
                            }
                            resetCareer(selection);
                            setState(34);
                            return;
                        }
                        if ((keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            setState(37);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    invalidate(true);
                    selection = 0;
                    deleteMode = false;
                    currentPlayer = 0;
                    // The money of saveSlot is set to 150 before the three slots are loaded.
                    careers[saveSlot][3] = 150;
                    for (int i = 0; i < 3; i++) {
                        loadCareerSlot(i);
                        loadTeam(careers[i][1]);
                    }
                    clearScreen(g);
                    setSoftkeys(131089, 131090);
                    if (slotTitle == null) {
                        slotTitle = createLabel(getText(54));
                        slotTitle.init(39, 120, 15, -99, -99, 1, -99, 2, true);
                    }
                    slotTitle.show();
                    careerFinished = false;
                    return;
                }
                if (phase == 2) {
                    if (slotTitle != null) {
                        releaseSprite(slotTitle);
                        slotTitle = null;
                    }
                    invalidate(true);
                    return;
                }
                return;
            case 55:
                if (phase == 1) {
                    if (pauseRequested) {
                        reactionSprite.locked = true;
                        teamSprites[teams[viewSide]].locked = true;
                        for (int i = 0; i < reactionTexts.length; i++) {
                            if (reactionTexts[i] != null) {
                                releaseSprite(menuItems[i]);
                            }
                        }
                        updateGame();
                        pushState(26);
                        return;
                    }
                    if (reactionSprite != null) {
                        // The countdown runs only after the reaction animation has finished. When
                        // it runs out, animation 1 plays once, and the state ends when that
                        // finishes too. Without a sprite, only the timer counts.
                        if (reactionSprite.isFinished() && reactionTimer > 0) {
                            reactionTimer -= deltaTime;
                            if (reactionTimer <= 0) {
                                reactionSprite.setAnimation(1);
                                reactionSprite.looping = false;
                            }
                        }
                    } else {
                        reactionTimer -= deltaTime;
                    }
                    if (allowTransition) {
                        if (reactionSprite != null) {
                            if (reactionTimer <= 0 && reactionSprite.isFinished()) {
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
                        reactionSprite.hide();
                        reactionSprite = null;
                    }
                    reactionPending = false;
                    teamSprites[teams[currentPlayer]].animation = 0;
                    teamSprites[teams[currentPlayer]].locked = true;
                    if (reactionType == 5) {
                        teamSprites[teams[1 - currentPlayer]].animation = 0;
                        teamSprites[teams[1 - currentPlayer]].locked = true;
                    }
                    for (int i = 0; i < reactionTexts.length; i++) {
                        if (reactionTexts[i] != null) {
                            menuItems[i].hide();
                            releaseSprite(menuItems[i]);
                            reactionTexts[i] = null;
                        }
                    }
                    invalidate(true);
                    return;
                }
                return;
            case 56:
                if (phase == 1) {
                    if (!isSoftkeyShown(1)) {
                        setSoftkeys(-1, 131094);
                    }
                    if (!isSoftkeyShown(0) && !trainingMode) {
                        if (!animationPaused) {
                            animationPaused = true;
                            aimMarker.looping = false;
                        }
                        if (gameMode == 9) {
                            setSoftkeys(131089, 131094);
                        } else {
                            setSoftkeys(-1, 131094);
                        }
                    }
                    updateGame();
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
                                timerReady = false;
                                trainingPhase = 1;
                                pushState(9);
                                return;
                            case 1:
                                trainingPhase = 3;
                                pushState(18);
                                return;
                            case 3:
                                if (turnResult == 3) {
                                    dialogId = 24;
                                    pushState(28);
                                    return;
                                }
                                if (trainingMode) {
                                    // Lesson 0 is followed directly by lesson 1 in this same
                                    // state.
                                    if (lesson == 0) {
                                        trainingPhase = 0;
                                        lesson = 1;
                                        setState(56);
                                        return;
                                    }
                                    saveProgress();
                                    if (!tutorialMessageShown) {
                                        tutorialMessageShown = true;
                                        queueMessage(65540, 0);
                                        setSoftkeys(-1, 131093);
                                        pushState(40);
                                        return;
                                    }
                                    trainingMode = false;
                                    if (gameMode == 1) {
                                        selectTeam(teams[0]);
                                        prepareCareerMatch();
                                    } else if (gameMode == 0) {
                                        startMatch(false);
                                        nextState = 4;
                                    } else if (gameMode == 2) {
                                        announceEnabled = false;
                                        startMatch(false);
                                        announceEnabled = true;
                                        currentPlayer = 1;
                                        selectTeam(savedTeam);
                                        playerTypes[1] = savedPlayerType;
                                        nextState = 60;
                                    } else if (gameMode == 3) {
                                        nextState = 5;
                                    }
                                    loadType = 1;
                                    resetState(2);
                                    return;
                                }
                                subMenu = 9;
                                setState(38);
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    loadTeam(teams[currentPlayer]);
                    loadTeam(4);
                    if (!animationPaused) {
                        animationPaused = true;
                        aimMarker.looping = false;
                    }
                    startTraining();
                    return;
                }
                if (phase == 2) {
                    if (!aimMarker.looping) {
                        animationPaused = false;
                        aimMarker.looping = true;
                    }
                    stopEffects();
                    return;
                }
                return;
            case 57:
                if (phase == 1) {
                    if (allowTransition) {
                        // The 1500 ms countdown starts only once the animation has finished.
                        if (celebration.isFinished() && celebrationTimer > 0) {
                            celebrationTimer -= deltaTime;
                            if (celebrationTimer <= 0) {
                                celebrationDone = true;
                            }
                        }
                        if (celebrationDone) {
                            // Once done, the banner moves 30 across and 80 down per frame, toward
                            // the top left for winner 0. Starting from 155, 200 it is past both
                            // edges after 6 frames; starting from 85, 0 it also takes 6 frames.
                            celebration.setPosition(celebration.x + (winner == 0 ? -30 : 30), celebration.y + (winner == 0 ? -80 : 80));
                        }
                        if (celebrationDone && (winner == 0 ? celebration.x < 0 : celebration.x > 240) && (winner == 0 ? celebration.y < 0 : celebration.y > 320)) {
                            popState();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    celebration.setPosition(winner == 0 ? 155 : 85, winner == 0 ? 200 : 0);
                    celebration.setAnimation(winner == 0 ? 0 : 1);
                    teamSprites[teams[currentPlayer]].animation = 2;
                    teamSprites[teams[currentPlayer]].locked = false;
                    celebrationTimer = 1500;
                    celebration.looping = false;
                    celebration.show();
                    playSound(7, true, 1);
                    return;
                }
                if (phase == 2) {
                    celebration.setAnimation(0);
                    celebration.hide();
                    teamSprites[teams[currentPlayer]].animation = 0;
                    celebrationDone = true;
                    return;
                }
                return;
            case 58:
                if (phase == 1) {
                    if (moveResume) {
                        moveResume = false;
                        ball.sprite.locked = false;
                        guideActor.sprite.locked = false;
                        guideActor.sprite.show();
                        if (overlayHidden) {
                            overlayHidden = false;
                            messageBox.show();
                        }
                    }
                    updateGame();
                    guideActor.update();
                    movingActor.update();
                    if (aimMode && !setPieceMode) {
                        assistMode = true;
                        updateFreeMove();
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & keyCodes[1]) != 0 || pauseRequested) {
                            moveResume = true;
                            ball.sprite.locked = true;
                            guideActor.sprite.locked = true;
                            if (messageBox.isVisible()) {
                                overlayHidden = true;
                            }
                            messageBox.hide();
                            guideActor.sprite.hide();
                            pauseRequested = false;
                            pushState(26);
                            return;
                        }
                        // A resting guide ends the move at once. Otherwise the move ends when
                        // moveFinished is set and the guide shows animation 1: a nextState of -1
                        // pops, and any other value is pushed on top.
                        if (guideActor.resting) {
                            popState();
                            return;
                        }
                        if (moveFinished && guideActor.sprite.animation == 1) {
                            if (nextState != -1) {
                                pushState(nextState);
                                return;
                            }
                            popState();
                            return;
                        }
                        if (guideActor.sprite.animation == 1) {
                            movingActor.sprite.show();
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    moveFinished = false;
                    guideActor.sprite.setAnimation(0);
                    guideActor.resting = false;
                    guideActor.sprite.show();
                    guideActor.sprite.locked = false;
                    ball.sprite.locked = false;
                    ball.sprite.dirty = true;
                    cursorActor.sprite.hide();
                    aimMarker.hide();
                    sceneDirty = true;
                    return;
                }
                if (phase == 2) {
                    movingActor.sprite.show();
                    movingActor.update();
                    movingActor.sprite.locked = true;
                    movingActor.sprite.dirty = true;
                    guideActor.sprite.hide();
                    ball.sprite.locked = true;
                    ball.sprite.dirty = true;
                    if (!aimMode) {
                        setSoftkeys(131095, -1);
                    }
                    // Going back to the aim view, outside gameType 5, brings back the marker and
                    // cursor and unlocks the ball.
                    if (menuStack[stateDepth - 1] == 9 && gameType != 5) {
                        aimMarker.animation = 0;
                        aimMarker.show();
                        cursorActor.sprite.show();
                        ball.sprite.locked = false;
                    }
                    invalidate(true);
                    return;
                }
                return;
            case 60:
                if (phase == 1) {
                    // The versus screen slides 4 pixels per frame until side 0's sprite reaches x
                    // 0, moving the sprites and labels in opposite directions.
                    if (teamSprites[teams[0]].x < 0) {
                        teamSprites[teams[0]].x += 4;
                        teamSprites[teams[1]].x -= 4;
                        teamLabels[0].x -= 4;
                        teamLabels[1].x += 4;
                        menuItems[0].x -= 4;
                        menuItems[1].x += 4;
                    }
                    if (allowTransition && ((keysDown & ~keysPrevious & keyCodes[6]) != 0 || timerExpired())) {
                        if (gameType == 1) {
                            currentPlayer = 1;
                            opponent = 0;
                            nextState = 35;
                            loadType = 1;
                            setState(2);
                            return;
                        }
                        // Side 1 starts when its playerTypes entry is not -1; otherwise side 0
                        // starts.
                        if (playerTypes[1] != -1) {
                            currentPlayer = 1;
                            opponent = 0;
                        } else {
                            currentPlayer = 0;
                            opponent = 1;
                        }
                        kickoffReady = true;
                        nextState = ruleSet == 1 ? 72 : 3;
                        loadType = 1;
                        setState(2);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    releaseTeams();
                    loadTeam(teams[0]);
                    loadTeam(teams[1]);
                    setSoftkeys(-1, 131093);
                    layoutVersus();
                    invalidate(true);
                    stopSounds();
                    playMusic(4, true, 1);
                    // An 8-second timer, or Select, ends the screen.
                    startTimer(8000L);
                    return;
                }
                if (phase == 2) {
                    teamSprites[teams[0]].layer = 1;
                    teamSprites[teams[1]].layer = 1;
                    teamLabels[0].layer = 1;
                    teamLabels[1].layer = 1;
                    releaseSprite(menuItems[0]);
                    releaseSprite(menuItems[1]);
                    teamLabels[0].locked = true;
                    teamLabels[1].locked = true;
                    teamLabels[0].hide();
                    teamLabels[1].hide();
                    versusBanner.hide();
                    teamSprites[teams[0]].hide();
                    teamSprites[teams[1]].hide();
                    clearTimer();
                    invalidate(true);
                    if (gameMode == 1) {
                        saveCareer(saveSlot);
                        saveProgress();
                    }
                    return;
                }
                return;
            case 61:
                if (phase == 1) {
                    // gameType 4 acknowledges the result at once. Other types wait for the timer
                    // or a key.
                    if (timerExpired() || (keysDown & ~keysPrevious) != 0 || gameType == 4) {
                        resultAcknowledged = true;
                        if (gameType != 4) {
                            resultText.hide();
                        }
                    }
                    if (allowTransition && ((keysDown & ~keysPrevious) != 0 || resultAcknowledged)) {
                        // The bet is taken from the money here and then zeroed, so a later pass
                        // through this code subtracts nothing.
                        careers[saveSlot][3] -= bet;
                        bet = 0;
                        // In a career, careers[saveSlot][5] at 0 ends the run. gameType 1 records
                        // slot state 3 and shows the record message or the trophy room; other
                        // types advance the career counter.
                        if (gameMode == 1 && gameType != 4 && careers[saveSlot][5] == 0) {
                            if (gameType == 1) {
                                careers[saveSlot][0] = 3;
                                if (isNewRecord()) {
                                    queueMessage(65609, 0);
                                    setState(68);
                                    return;
                                }
                                setState(52);
                                return;
                            }
                            int level;
                            if ((level = ++careers[saveSlot][4] >> 1) > 7 && !careerFinished) {
                                stopEffects();
                                careers[saveSlot][0] = 4;
                                careerFinished = true;
                                textMode = 1;
                                confirmWithSelect = true;
                                saveCareer(saveSlot);
                                saveProgress();
                                resetState(66);
                                return;
                            }
                            prepareCareerMatch();
                            gameType = 1;
                            careers[saveSlot][5] = 3;
                            difficulty = careers[saveSlot][2];
                            loadType = 1;
                            resetState(2);
                            return;
                        }
                        dialogId = 24;
                        pushState(28);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    loadTeam(teams[0]);
                    loadTeam(teams[1]);
                    setSoftkeys(-1, 131093);
                    stopSounds();
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ignored) {}
                    playMusic(3, true, 1);
                    invalidate(true);
                    showMatchResult();
                    if (teamSprites[teams[1]] != null) {
                        teamSprites[teams[1]].locked = true;
                    }
                    return;
                }
                if (phase == 2) {
                    if (gameMode == 1) {
                        saveCareer(saveSlot);
                        saveProgress();
                    }
                    stopEffects();
                    clearTimer();
                    return;
                }
                return;
            case 63:
                if (phase == 1) {
                    // After 2 seconds the cup switches to animation 1 and plays it once. The state
                    // moves on when that animation finishes.
                    if (timerExpired() && cupAnimation.animation != 1) {
                        cupAnimation.setAnimation(1);
                        cupAnimation.looping = false;
                    }
                    if (allowTransition && cupAnimation.isFinished() && cupAnimation.animation == 1) {
                        setState(5);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    invalidate(true);
                    startTimer(2000L);
                    cupAnimation.setAnimation(0);
                    cupAnimation.looping = false;
                    cupAnimation.show();
                    return;
                }
                if (phase == 2) {
                    cupAnimation.hide();
                    invalidate(true);
                    clearTimer();
                    return;
                }
                return;
            case 64:
                if (phase == 1) {
                    if (allowTransition && (keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                        if (gameType == 0) {
                            // In gameType 0, team 8 goes straight to the main menu instead of
                            // asking with dialog 28.
                            if (teams[1] == 8) {
                                pushState(37);
                                return;
                            }
                            dialogId = 28;
                            pushState(28);
                            return;
                        }
                        resetState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftkeys(-1, 131093);
                    invalidate(true);
                    drawCup(g, 43, 90);
                    saveProgress();
                    return;
                }
                if (phase == 2) {
                    pauseRequested = false;
                    invalidate(true);
                    return;
                }
                return;
            case 65:
                // This runs in every phase, before the phase is tested.
                cursorActor.update();
                if (phase == 1) {
                    int arrived = 0;
                    if (viewSide == 0) {
                        // The view pans 24 pixels per frame, to 92 for side 0 or to 0 for side 1,
                        // and is clamped there. Going from 0 to 92 takes 4 frames: 24, 48, 72,
                        // then 96 clamped to 92.
                        viewX += 24;
                        if (viewX >= 92) {
                            viewX = 92;
                            arrived = 1;
                        }
                    } else {
                        viewX -= 24;
                        if (viewX <= 0) {
                            viewX = 0;
                            arrived = 1;
                        }
                    }
                    for (Actor actor = actorList; actor != null; actor = actor.next) {
                        if (!actor.resting) {
                            actor.update();
                        }
                    }
                    updateView();
                    invalidate(true);
                    if (allowTransition && arrived != 0) {
                        popState();
                        return;
                    }
                    return;
                }
                return;
            case 66:
                if (phase == 1) {
                    int remaining = scrollCredits();
                    if (allowTransition) {
                        // && binds first, so a remaining value of 0 closes the text in either key
                        // mode.
                        if (confirmWithSelect && (keysDown & ~keysPrevious & keyCodes[6]) != 0 || remaining == 0) {
                            closeText();
                            return;
                        }
                        if (!confirmWithSelect && (keysDown & ~keysPrevious & keyCodes[7]) != 0 || remaining == 0) {
                            closeText();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    prepareText();
                    if (confirmWithSelect) {
                        setSoftkeys(-1, 131093);
                    } else {
                        setSoftkeys(131089, -1);
                    }
                    g.setClip(0, 0, 240, 320);
                    drawBackground(g);
                    layoutCredits();
                    if (creditsSprite == null) {
                        creditsSprite = new Sprite();
                        creditsSprite.type = 78;
                        creditsSprite.layer = 2;
                        creditsSprite.locked = false;
                    }
                    creditsSprite.show();
                    return;
                }
                if (phase == 2) {
                    for (int i = 0; i < textItemCount; i++) {
                        releaseSprite(menuItems[i]);
                    }
                    for (int i = 0; i < lineCount; i++) {
                        pages[i] = null;
                    }
                    pages = null;
                    textBody = null;
                    // Menu 1 or menu 0 is released according to the mode, and menu 1 is released
                    // again in both cases.
                    if (confirmWithSelect) {
                        releaseMenu(1);
                    } else {
                        releaseMenu(0);
                    }
                    releaseMenu(1);
                    creditsSprite.hide();
                    return;
                }
                return;
            case 67:
                if (phase == 1) {
                    if (allowTransition && (keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                        // A counter of 14 or more, which is level 7, passes through the bonus
                        // screen 73 first.
                        if (careers[saveSlot][4] >= 14) {
                            setState(73);
                            return;
                        }
                        int level;
                        // level is the counter halved, and checkUnlock decides whether the unlock
                        // screen shows.
                        if (checkUnlock(level = careers[saveSlot][4] >> 1, true)) {
                            saveProgress();
                            setState(64);
                            return;
                        }
                        resetState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftkeys(-1, 131093);
                    invalidate(true);
                    drawCareerStatus(g, saveSlot, gameType);
                    return;
                }
                if (phase == 2) {
                    invalidate(true);
                    return;
                }
                return;
            case 68:
                if (phase == 1) {
                    if (allowTransition && ((keysDown & ~keysPrevious) != 0 || timerExpired())) {
                        setState(52);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    startTimer(3000L);
                    invalidate(true);
                    setSoftkeys(-1, 131093);
                    messageIndex = nextMessage();
                    showMessage(messageIds[messageIndex], messageSides[messageIndex]);
                    layoutMessage();
                    return;
                }
                if (phase == 2) {
                    clearTimer();
                    clearMessage();
                    messageIndex = -1;
                    invalidate(true);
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
                            arrowDown.hide();
                        }
                        if (page == 0) {
                            arrowUp.hide();
                        }
                    }
                    if (allowTransition) {
                        if ((keysDown & ~keysPrevious & (keyCodes[3] | keyCodes[5])) != 0 && page < pageCount - 1) {
                            page++;
                            invalidate(true);
                            drawTitle(g, textTitle, 120, 15, 0);
                            if (textMode == 2) {
                                drawCentered(g, pages[page], 120, 40, 0);
                            } else {
                                drawLeft(g, pages[page], 10, 40, 0);
                            }
                            // Stepping forward from page 0 to page 1 is the only forward move that
                            // needs the up arrow back.
                            if (pageCount > 1 && page == 1) {
                                arrowUp.show();
                            }
                        }
                        if ((keysDown & ~keysPrevious & (keyCodes[2] | keyCodes[4])) != 0 && page > 0) {
                            page--;
                            invalidate(true);
                            drawTitle(g, textTitle, 120, 15, 0);
                            if (textMode == 2) {
                                drawCentered(g, pages[page], 120, 40, 0);
                            } else {
                                drawLeft(g, pages[page], 10, 40, 0);
                            }
                            // Stepping back from the last page to the one before it is the only
                            // backward move that needs the down arrow back.
                            if (pageCount > 1 && page == pageCount - 2) {
                                arrowDown.show();
                            }
                        }
                        if (confirmWithSelect && (keysDown & ~keysPrevious & keyCodes[6]) != 0) {
                            closeText();
                            return;
                        }
                        if (!confirmWithSelect && (keysDown & ~keysPrevious & keyCodes[7]) != 0) {
                            closeText();
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    prepareText();
                    invalidate(true);
                    if (confirmWithSelect) {
                        setSoftkeys(-1, 131093);
                    } else {
                        setSoftkeys(131089, -1);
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
                        arrowUp.anchor = 7;
                        arrowDown.anchor = 7;
                        arrowDown.show();
                    }
                    // From here on, pageCount is the number of entries actually filled. Skipped
                    // lines and step-backs can make this differ from the estimate.
                    pageCount = page;
                    page = 0;
                    drawTitle(g, textTitle, 120, 15, 0);
                    if (textMode == 2) {
                        drawCentered(g, pages[page], 120, 40, 0);
                        return;
                    }
                    drawLeft(g, pages[page], 10, 40, 0);
                    return;
                }
                if (phase == 2) {
                    invalidate(true);
                    pages = null;
                    textTitle = null;
                    textBody = null;
                    releaseMenu(0);
                    arrowUp.hide();
                    arrowDown.hide();
                    return;
                }
                return;
            case 70:
                if (phase == 1) {
                    if (allowTransition) {
                        // When a text has been set, it is shown through state 69; without one, the
                        // help menu returns. Selection 1 in gameMode 6 or 9 goes to state 36
                        // instead.
                        if (textBody != null) {
                            if (selection == 1 && (gameMode == 6 || gameMode == 9)) {
                                setState(36);
                                return;
                            }
                            confirmWithSelect = false;
                            textMode = 3;
                            pushState(69);
                            return;
                        }
                        setState(29);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    if (inMainMenu) {
                        loadTeam(teams[0]);
                        loadTeam(teams[1]);
                    }
                    textBody = null;
                    if (gridShown) {
                        grid.hide();
                    }
                    if (gameMode != 6 && gameMode != 9) {
                        loadHelpTexts();
                        if (badges[currentPlayer].isVisible()) {
                            badges[currentPlayer].hide();
                        }
                    }
                    switch (selection) {
                        case 0:
                            textTitle = getText(45);
                            textBody = getText(49);
                            loadHelpTexts();
                            return;
                        case 1:
                            if (gameMode != 6 && gameMode != 9) {
                                loadHelpTexts();
                                if (gameType == 4) {
                                    textTitle = getText(71 + round);
                                    textBody = getText(87 + round);
                                } else {
                                    textTitle = getText(196608 + (ruleSet << 1));
                                    textBody = getText(196608 + (ruleSet << 1) + 1);
                                }
                                return;
                            }
                            textTitle = getText(196608 + (ruleSet << 1));
                            textBody = getText(196608);
                            return;
                        case 2:
                            loadHelpTexts();
                            textTitle = getText(118);
                            textBody = getText(119);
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
                    if (gameMode != 6 && gameMode != 9) {
                        if (turnState == 3 || powerResume || shotResume || powerResume || flightResume || gridShown || freeMoveResume || aimResume) {
                            aimMarker.hide();
                            if (aimResume) {
                                cursorActor.sprite.locked = true;
                            }
                        }
                        if (playerIndicators[currentPlayer].isVisible()) {
                            playerIndicators[currentPlayer].hide();
                        }
                        if (flightResume || freeMoveResume) {
                            cursorActor.sprite.hide();
                        }
                        if (hasBadge() && gameType == 4) {
                            badges[currentPlayer].show();
                        }
                    }
                    if (gridShown) {
                        grid.show();
                    }
                    textBody = null;
                    if (inMainMenu) {
                        reloadTeam(teams[0]);
                        reloadTeam(teams[1]);
                    }
                    return;
                }
                return;
            case 72:
                if (phase == 1) {
                    updateGame();
                    if (allowTransition) {
                        if (!messagesDone()) {
                            pushState(40);
                            return;
                        }
                        // Until a call is made, dialog 43 asks for it.
                        if (tossCall == -1) {
                            dialogId = 43;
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
                            if (coin.isFinished() || tossTimer <= 0) {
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
                                coin.looping = false;
                                coin.setAnimation(side == 0 ? 3 : 1);
                                startTimer(3000L);
                            }
                            return;
                        }
                        if (coin.isFinished() && !tossResultShown) {
                            tossResultShown = true;
                            coin.looping = false;
                            coin.setAnimation(coin.animation + 1);
                            // Text 131101 shows when the coin has reached animation 2, which
                            // follows a result of 1. Text 131102 shows otherwise.
                            drawTitle(g, getText(coin.animation == 2 ? 131101 : 131102), 120, 187, 0);
                            return;
                        }
                        if (timerExpired() || (keysDown & ~keysPrevious) != 0) {
                            coin.hide();
                            clearTimer();
                            // turnResult 2 together with turnState 3 makes state 6 restart play in
                            // state 4.
                            turnResult = 2;
                            pushState(6);
                            return;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    loadTeam(teams[0]);
                    loadTeam(teams[1]);
                    coin.looping = false;
                    coin.setAnimation(0);
                    tossTimer = 4000;
                    tossResultShown = false;
                    tossCall = -1;
                    aimMarker.hide();
                    playerIndicators[opponent].hide();
                    turnState = 3;
                    tossBonus = false;
                    initToss();
                    matchStarted = false;
                    setPieceMode = true;
                    invalidate(true);
                    setSoftkeys(-1, 131094);
                    teamSprites[teams[currentPlayer]].setAnimation(0);
                    if (playerTypes[1] != -1) {
                        queueMessage(917504 + teamMessageBase[teams[1]], 1);
                    }
                    return;
                }
                if (phase == 2) {
                    cursorActor.sprite.hide();
                    aimMarker.hide();
                    matchStarted = true;
                    turnState = 4;
                    // Leaving forces difficulty 1. gameType is derived from gameMode: for gameMode
                    // 2 it is 3 or 2 by side 1's playerTypes entry, and 1 otherwise.
                    difficulty = 1;
                    if (gameMode == 2) {
                        gameType = playerTypes[1] != -1 ? 3 : 2;
                        return;
                    }
                    gameType = 1;
                    return;
                }
                return;
            case 73:
                if (phase == 1) {
                    if (allowTransition && ((keysDown & ~keysPrevious & keyCodes[6]) != 0 || timerExpired())) {
                        int level;
                        if (checkUnlock(level = careers[saveSlot][4] >> 1, true)) {
                            saveProgress();
                            setState(64);
                            return;
                        }
                        resetState(63);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    setSoftkeys(-1, 131093);
                    startTimer(10000L);
                    invalidate(true);
                    // 5000 is added to the money each time this state is entered.
                    careers[saveSlot][3] += 5000;
                    drawBonus(g);
                    return;
                }
                if (phase == 2) {
                    invalidate(true);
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
                            menuItems[0].show();
                        } else {
                            menuItems[0].hide();
                        }
                    }
                    animateMenu();
                    if (allowTransition && (keysDown & ~keysPrevious) != 0) {
                        setState(37);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    attractMode = false;
                    sceneDirty = true;
                    updateGame();
                    menuItems[0] = createLabel(getText(131072));
                    menuItems[0].init(39, 120, 240, -99, -99, 1, -99, -99, false);
                    musicAllowed = false;
                    initTitle();
                    startDemo(0);
                    musicPending = false;
                    return;
                }
                if (phase == 2) {
                    sceneDirty = true;
                    updateGame();
                    menuItems[0].hide();
                    releaseSprite(menuItems[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }
}

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that also runs as a Runnable. Nearly all game and rule state is static. It is shared by
 * every instance and carries over from one shot to the next until a rule state resets it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int[] intTable;
    static int counter;
    int offset;
    int[] buffer;
    int[] values;
    static GameObject firstBall;
    static boolean active;
    static int[] table;
    static boolean initialized;
    boolean running;
    static boolean continueTurn;
    static boolean visible;
    static boolean breakDone;
    static boolean shotFlag;
    static boolean groupChosen;
    static boolean openTable;
    static boolean finalRound;
    static boolean soundEnabled;
    static boolean vibraEnabled;
    static boolean nineBallPotted;
    static boolean contactMade;
    static boolean firstHitFlag;
    static byte gameType;
    static int eventBall;
    static int otherBall;
    static int stepCounter;
    static int cushionMask;
    static int pottedMask;
    static int firstHitBall;
    static int shotPottedMask;
    static int messageId;
    static int allowedHitMask;
    static int targetMask;
    static int attemptsLeft;
    static int level;
    static int currentPlayer;
    static int lessonStep;
    static int cueCushionHits;
    static int secondMessageId;
    static int ruleSet;
    static int resultFlags;
    static byte shotsLeft;
    static byte targetBall;
    /**
     * Holds four ints per player, read at index (currentPlayer << 2) + slot. updateRules reads
     * only slots 0 and 1.
     */
    static int[] playerMasks;
    static GameObject[] balls;
    static int eventType;
    static GameObject lagBall;
    static GameObject cueBall;
    static GameObject[] pockets;
    static GameObject[] events;
    static boolean hitTarget;
    static boolean hitOther;

    // Обработка состояния правил: phase 1 — разбор событий удара, phase 0 — вход в состояние
    final void updateRules(int state, int phase, boolean flag) {
        switch (state) {
            case 0:
                if (phase == 1) {
                    // Chooses the first rule state of a shot. gameType 5, and gameType 4 with a
                    // ruleSet outside 0-2, fall through to the level check below. Any other
                    // unlisted gameType leaves the state unchanged.
                    switch (gameType) {
                        case 3:
                            setRuleState(22);
                            return;
                        case 4:
                            switch (ruleSet) {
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
                    if (level == 12) {
                        setRuleState(19);
                        return;
                    }
                    setRuleState(18);
                    return;
                }
                if (phase == 0) {
                    // Clears the flags left by earlier states, so the shot starts from zero.
                    stepCounter = 0;
                    resultFlags = 0;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    nextEvent();
                    // shotFlag is not cleared here. Under ruleSet 1 these bits and messages are
                    // applied again on every event while in state 1. Because of |= and the
                    // shotsLeft guard, the repeats change nothing further.
                    if (ruleSet == 1 && shotFlag) {
                        // shotsLeft only steps from 2 to 1 here and in every matching check below.
                        // Several qualifying events in one shot cost at most one step and never
                        // take it below 1.
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        resultFlags |= 0x50602;
                        messageId = 65584;
                        System.out.println("R4");
                        secondMessageId = 65588;
                    }
                    // Reaching the end in state 1 means no event of type 2 or 128 occurred, since
                    // either one leaves this state. The minimum count is 2 under ruleSet 1 and 4
                    // otherwise. contactMade chooses between bit 0x1 and bit 0x8000.
                    if (events == null) {
                        int cushionCount = countCushionBalls();
                        if (ruleSet == 1) {
                            if (cushionCount < 2) {
                                if (contactMade) {
                                    resultFlags |= 1;
                                } else {
                                    resultFlags |= 0x8000;
                                }
                                resultFlags |= 0x40600;
                                messageId = 65582;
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
                            messageId = 65582;
                            secondMessageId = 65588;
                        }
                        resultFlags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    // eventType is matched both by exact value (1, 2, 128, 256) and by the mask
                    // 0x78, which covers the values 8, 16, 32 and 64 (bits 3-6).
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            // Under ruleSet 1 this mask is a tally, not a set of balls. Each event
                            // shifts in one more 1, so three events give 0b111 whichever balls
                            // were involved.
                            cushionMask <<= 1;
                            cushionMask |= 1;
                        } else {
                            // Other rule sets keep one bit per ball number, so repeats by the same
                            // ball count once. Java masks the shift count to 0-31.
                            cushionMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(3);
                            return;
                        }
                        // Ball 8 ends state 1 through onEightBallPotted, except under ruleSet 2,
                        // where it is treated like any other pot.
                        if (ruleSet != 2 && eventBall == 8) {
                            onEightBallPotted();
                            return;
                        }
                        // Sets bits 0-19. A count of set bits over cushionMask, such as the 17
                        // that the loop in state 24 gets from bits 0-16, then meets any minimum
                        // used at the end of the shot.
                        cushionMask |= 0xfffff;
                        setRuleState(2);
                        return;
                    }
                    // Unlike eventType 2, eventType 128 moves to state 4 whatever eventBall is.
                    if (eventType == 128) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(4);
                        return;
                    }
                    if (eventType == 1) {
                        // Under ruleSet 2 only the first contact is recorded. firstHitBall is
                        // whichever ball of the pair is not 0. firstHitFlag is true when that ball
                        // equals targetBall.
                        if (ruleSet == 2) {
                            if (!contactMade) {
                                contactMade = true;
                                firstHitBall = eventBall;
                                if (firstHitBall == 0) {
                                    firstHitBall = otherBall;
                                }
                                firstHitFlag = firstHitBall == targetBall;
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
                    nextEvent();
                    if (events == null) {
                        int cushionCount;
                        // The minimum of 4 applies only when ruleSet is not 1. Under ruleSet 1
                        // this end of shot adds no penalty bits. Under ruleSet 2, meeting the
                        // minimum adds 0x20000.
                        if ((cushionCount = countCushionBalls()) < 4 && ruleSet != 1) {
                            resultFlags |= 0x603;
                            messageId = 65582;
                            secondMessageId = 65588;
                        } else if (ruleSet == 2) {
                            resultFlags |= 0x20000;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            cushionMask <<= 1;
                            cushionMask |= 1;
                        } else {
                            cushionMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(3);
                            return;
                        }
                        if (ruleSet != 2 && eventBall == 8) {
                            resultFlags |= 0x200;
                            messageId = 65583;
                            if (ruleSet != 1) {
                                resultFlags |= 0x400;
                                secondMessageId = 65590;
                            }
                            onEightBallPotted();
                            return;
                        }
                        cushionMask |= 0xfffff;
                    }
                    return;
                }
                return;
            // Entered after ball 0 is potted. Here ball 8 triggers onEightBallPotted under every
            // ruleSet, unlike in states 1 and 2.
            case 3:
                if (phase == 1) {
                    nextEvent();
                    if (events == null) {
                        int cushionCount = countCushionBalls();
                        if (ruleSet == 1) {
                            if (cushionCount < 2) {
                                resultFlags |= 0x40643;
                                messageId = 65582;
                                secondMessageId = 65588;
                            } else {
                                resultFlags |= 0x42;
                            }
                        } else if (cushionCount < 4) {
                            messageId = 65582;
                            secondMessageId = 65588;
                            resultFlags |= 0x643;
                        } else {
                            resultFlags |= 0x42;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            cushionMask <<= 1;
                            cushionMask |= 1;
                        } else {
                            cushionMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        if (eventBall == 8) {
                            resultFlags |= 0x600;
                            messageId = 65583;
                            secondMessageId = 65590;
                            onEightBallPotted();
                            return;
                        }
                        if (eventBall != 0) {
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
                    nextEvent();
                    if (events == null) {
                        resultFlags |= 0x1643;
                        messageId = 65581;
                        secondMessageId = 65587;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        resultFlags |= 0x600;
                        messageId = 65583;
                        secondMessageId = 65590;
                        onEightBallPotted();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    nextEvent();
                    // trackContacts() runs on every pass, including the one that finds events
                    // null.
                    trackContacts();
                    if (events == null) {
                        if (ruleSet == 1 && (resultFlags & 0x40000) != 0) {
                            resultFlags |= 0x44000;
                        }
                        // cushionMask is cleared on entry and again at the first contact. Zero
                        // here means no 0x78-type event was recorded since the later of those two
                        // points.
                        if (cushionMask == 0 && shotsLeft == 1) {
                            resultFlags |= 0x44200;
                            messageId = 65584;
                            System.out.println("R5");
                        }
                        resultFlags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(8);
                            return;
                        }
                        if (eventBall == 8) {
                            resultFlags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                        if (ruleSet == 0) {
                            // 0xfe00 covers bits 9-15. A pot of ball 9-15 adds 0x100; a pot of
                            // ball 1-7 does not.
                            if ((1 << eventBall & 0xfe00) != 0) {
                                resultFlags |= 0x100;
                            }
                        } else if ((1 << eventBall & 0xfe00) != 0) {
                            resultFlags |= 0x100;
                        }
                        resultFlags |= 0x80;
                        setRuleState(7);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(9);
                        return;
                    }
                    if (eventType == 1) {
                        // A contact between balls 0 and 8, in either order, is taken only as the
                        // first contact. Under ruleSets 0 and 1 it goes straight to state 7 with
                        // firstHitFlag set. Under other rule sets contactMade becomes true but
                        // firstHitBall is not updated.
                        if (eventBall == 0 && otherBall == 8 || eventBall == 8 && otherBall == 0) {
                            if (!contactMade) {
                                contactMade = true;
                                if (ruleSet == 0 || ruleSet == 1) {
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
                            firstHitBall = eventBall;
                            if (firstHitBall == 0) {
                                firstHitBall = otherBall;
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
                    nextEvent();
                    trackContacts();
                    if (events == null) {
                        // When state 6 moves here after a pot, firstHitFlag is not set there, so
                        // it keeps the value it already held.
                        if (firstHitFlag && shotsLeft == 1) {
                            resultFlags &= ~0x80;
                            resultFlags |= 0x44202;
                            messageId = 65584;
                            System.out.println("R6");
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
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
                        if (eventBall == 8) {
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
                    nextEvent();
                    if (events == null) {
                        resultFlags |= 0x40042;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    nextEvent();
                    if (events == null) {
                        resultFlags |= 0x41642;
                        messageId = 65581;
                        secondMessageId = 65587;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (phase == 1) {
                    nextEvent();
                    trackContacts();
                    if (events == null) {
                        if (ruleSet == 1 && (resultFlags & 0x40000) != 0) {
                            resultFlags |= 0x44000;
                        }
                        // && binds tighter than ||. The penalty needs shotsLeft 1 and either no
                        // contact at all, or no ball event since the first contact and no pot in
                        // this state.
                        if (shotsLeft == 1 && (!contactMade || cushionMask == 0 && pottedMask == 0)) {
                            resultFlags |= 0x44200;
                            messageId = 65584;
                            System.out.println("R7");
                        }
                        resultFlags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        pottedMask |= 1 << eventBall;
                        if (eventBall == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (eventBall == 8) {
                            setRuleState(13);
                            return;
                        }
                        // A pot of a ball whose bit is in the current player's slot 0 goes to
                        // state 12 with 0x2000. Any other ball except 0 and 8 goes to state 17.
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                            resultFlags |= 0x2000;
                            setRuleState(12);
                            return;
                        }
                        setRuleState(17);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        if (shotsLeft == 2) {
                            shotsLeft--;
                        }
                        setRuleState(15);
                        return;
                    }
                    if (eventType == 1 && !contactMade) {
                        cushionMask = 0;
                        contactMade = true;
                        firstHitBall = eventBall;
                        if (firstHitBall == 0) {
                            firstHitBall = otherBall;
                        }
                        // Here firstHitFlag is true when the first ball hit is absent from slot 1.
                        // That is the opposite sense from ruleSet 2 in state 1, where true means
                        // targetBall was hit. Under ruleSet 0 the penalty applies at the contact
                        // itself; otherwise only when shotsLeft is 1.
                        firstHitFlag = (playerMasks[(currentPlayer << 2) + 1] & 1 << firstHitBall) == 0;
                        if (firstHitFlag && (shotsLeft == 1 || ruleSet == 0)) {
                            resultFlags |= 0x44200;
                            messageId = 65584;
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
                    nextEvent();
                    trackContacts();
                    if (events == null) {
                        // firstHitFlag carries over from the first contact recorded in state 11.
                        if (firstHitFlag) {
                            if (shotsLeft == 1) {
                                resultFlags |= 0x44200;
                                messageId = 65584;
                                System.out.println("R8");
                            }
                            resultFlags |= 2;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        pottedMask |= 1 << eventBall;
                        if (eventBall == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (eventBall == 8) {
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
                    nextEvent();
                    if (events == null) {
                        // Walks the balls through next, starting at firstBall. Any ball still on
                        // the table, other than cueBall, whose bit is in slot 0 ends the shot with
                        // 0x10. When firstHitFlag is set, the first such ball does so regardless
                        // of slot 0. Bit 8 is added only when no ball qualifies.
                        for (GameObject ball = firstBall; ball != null; ball = ball.next) {
                            if (isOnTable(ball) && ball != cueBall && ((playerMasks[(currentPlayer << 2) + 0] & 1 << ball.number) != 0 || firstHitFlag)) {
                                resultFlags |= 0x10;
                                setRuleState(-1);
                                return;
                            }
                        }
                        resultFlags |= 8;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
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
                    nextEvent();
                    if (events == null) {
                        resultFlags |= 0x40042;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBall == 8) {
                            resultFlags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                        // After ball 0 is potted, an own-group pot still adds 0x2000 but does not
                        // change the state.
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                            resultFlags |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (phase == 1) {
                    nextEvent();
                    if (events == null) {
                        resultFlags |= 0x41642;
                        messageId = 65581;
                        secondMessageId = 65587;
                        setRuleState(-1);
                        return;
                    }
                    // Order matters. A pot of any ball whose bit is in slot 0 returns before the
                    // ball-8 check. Ball 8 reaches that check only while bit 8 of slot 0 is clear,
                    // as state 6 leaves it.
                    if (eventType == 2 && (playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                        resultFlags |= 0x2000;
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    nextEvent();
                    if (events == null) {
                        resultFlags |= 2;
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotsLeft == 2) {
                                shotsLeft--;
                            }
                            setRuleState(14);
                            return;
                        }
                        if (eventBall == 8) {
                            // Ball 8 ends the shot: bit 8 if its bit is in slot 0, bit 0x10
                            // otherwise.
                            if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                                resultFlags |= 8;
                            } else {
                                resultFlags |= 0x10;
                            }
                            setRuleState(-1);
                            return;
                        }
                        // Every other non-zero pot adds 0x2000. Only under ruleSet 1 does an
                        // own-group pot move on to state 12.
                        resultFlags |= 0x2000;
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0 && ruleSet == 1) {
                            setRuleState(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    nextEvent();
                    if (events == null) {
                        // attemptsLeft drops once per shot, at its end, before the checks below.
                        attemptsLeft--;
                        int ballIndex;
                        // Finds the lowest ball 1-15 that is in targetMask and not yet pocketed;
                        // bit 0 is never checked. Example: targetMask 0b110 with ball 1 pocketed
                        // stops at 2. A result of 16 means every target is pocketed. balls must
                        // have at least 16 entries.
                        for (ballIndex = 1; ballIndex < 16 && ((targetMask & 1 << ballIndex) == 0 || balls[ballIndex].pocketed); ballIndex++) {}
                        if (ballIndex == 16) {
                            // Levels 2 and 14 succeed only if the targets went into the required
                            // pockets and none went elsewhere. Other levels succeed as soon as all
                            // targets are down.
                            if (level != 14 && level != 2 || hitTarget && !hitOther) {
                                resultFlags |= 8;
                            } else {
                                resultFlags |= 0x200;
                                messageId = 65577;
                                resultFlags |= 0x10;
                            }
                        } else if (attemptsLeft == 0) {
                            resultFlags |= 0x200;
                            switch (level) {
                                case 0:
                                    messageId = 65572;
                                    break;
                                case 10:
                                    messageId = 65573;
                                    break;
                                case 11:
                                    messageId = 65574;
                                    break;
                                case 13:
                                    messageId = 65575;
                                    break;
                                case 14:
                                    messageId = 65576;
                                    break;
                                default:
                                    messageId = 65569;
                                    break;
                            }
                            resultFlags |= 0x10;
                        } else {
                            // continueTurn is set whenever targets remain and attempts are left,
                            // even when this level-2 check also adds failure bits.
                            if (level == 2 && (!hitTarget || hitOther)) {
                                resultFlags |= 0x200;
                                if (hitOther) {
                                    messageId = 65577;
                                } else {
                                    messageId = 65571;
                                }
                                resultFlags |= 0x10;
                            }
                            continueTurn = true;
                        }
                        setRuleState(-1);
                        return;
                    }
                    // The hit flags are updated before the ball-0 check below. Pockets are
                    // compared by reference. Level 14 accepts only pockets[2]. Level 2 accepts any
                    // pocket except pockets[0] and pockets[1]. Every other level always sets
                    // hitOther.
                    if (eventType == 2 && (targetMask & 1 << eventBall) != 0) {
                        if (level == 14 && events[0].pocket == pockets[2] || level == 2 && events[0].pocket != pockets[0] && events[0].pocket != pockets[1]) {
                            hitTarget = true;
                        } else {
                            hitOther = true;
                        }
                    }
                    if (eventType == 2 && eventBall == 0) {
                        resultFlags |= 0x200;
                        messageId = 65580;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        System.out.println("regula");
                        resultFlags |= 0x200;
                        messageId = 65568;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // allowedHitMask 15 turns this check off. Any other value requires both balls
                    // of a contact to have their bits set in it.
                    if (eventType == 1 && allowedHitMask != 15 && ((allowedHitMask & 1 << eventBall) == 0 || (allowedHitMask & 1 << otherBall) == 0)) {
                        resultFlags |= 0x200;
                        messageId = 65579;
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
                    nextEvent();
                    if (events == null) {
                        resultFlags |= 0x210;
                        messageId = 65571;
                        setRuleState(-1);
                        return;
                    }
                    // In state 19 any 0x78-type event fails at once. The first pot of a non-zero
                    // ball moves to state 20.
                    if ((eventType & 0x78) != 0) {
                        resultFlags |= 0x200;
                        messageId = 65578;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            resultFlags |= 0x10;
                            setRuleState(-1);
                            return;
                        }
                        setRuleState(20);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        resultFlags |= 0x210;
                        messageId = 65568;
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
                    nextEvent();
                    if (events == null) {
                        // The shot succeeds only if balls 2, 3, 4, 6, 9, 10 and 11 are all
                        // pocketed. Otherwise no result bit is added.
                        if (balls[2].pocketed && balls[3].pocketed && balls[4].pocketed && balls[6].pocketed && balls[9].pocketed && balls[10].pocketed && balls[11].pocketed) {
                            resultFlags |= 8;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        resultFlags |= 0x210;
                        messageId = 65578;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    nextEvent();
                    if (events == null) {
                        // Success needs ball 3 pocketed, and ball 1 as well when lessonStep is 1.
                        if (balls[3].pocketed && (lessonStep != 1 || balls[1].pocketed)) {
                            resultFlags |= 8;
                        } else {
                            resultFlags |= 0x10;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (lessonStep != 2 && eventType == 256) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // This fails a first contact whose eventBall is not 3 in two cases. When
                    // lessonStep is 1, eventBall must also differ from 1. When lessonStep is
                    // neither 1 nor 2, that extra condition does not apply.
                    if ((lessonStep == 1 && eventBall != 1 || lessonStep != 2 && lessonStep != 1) && eventType == 1 && eventBall != 3 && !contactMade) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    // On lessonStep 2, any event fails the shot unless shotFlag is set. This check
                    // comes before the pot checks below.
                    if (lessonStep == 2 && !shotFlag) {
                        shotFlag = false;
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        resultFlags |= 0x10;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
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
                    nextEvent();
                    if (events == null) {
                        // The shot is valid with 1 to 3 events on ball 0, as counted by
                        // cueCushionHits.
                        if (cueCushionHits >= 1 && cueCushionHits < 4) {
                            if (finalRound) {
                                resultFlags &= ~0x800;
                                // The coordinates are compared directly. Equal values get a third
                                // set of flags.
                                if (cueBall.position.coord > lagBall.position.coord) {
                                    resultFlags |= 0x60a;
                                    messageId = 65593;
                                    secondMessageId = 65598;
                                } else if (cueBall.position.coord < lagBall.position.coord) {
                                    resultFlags |= 0x608;
                                    messageId = 65593;
                                    secondMessageId = 65598;
                                } else {
                                    resultFlags |= 0xe22;
                                    messageId = 65595;
                                    secondMessageId = 65600;
                                }
                            } else {
                                // Outside the final round only 0x802 is added, and bit 0x800 is
                                // kept.
                                resultFlags |= 0x802;
                            }
                            setRuleState(-1);
                            return;
                        }
                        // A count of 0, or 4 or more, clears 0x800 after adding 0x60a, which does
                        // not contain that bit.
                        resultFlags |= 0x60a;
                        messageId = 65596;
                        secondMessageId = 65601;
                        resultFlags &= ~0x800;
                        setRuleState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0 && eventBall == 0) {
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
                    nextEvent();
                    // breakDone selects which end-of-shot and ball-0 checks apply. In both cases a
                    // contact still reaches the first-hit check below.
                    if (breakDone) {
                        if (events == null) {
                            if (!groupChosen) {
                                resultFlags |= 0x4200;
                                messageId = 65584;
                                System.out.println("R9");
                            }
                            resultFlags |= 2;
                            setRuleState(-1);
                            return;
                        }
                        if (eventType == 2 && eventBall == 0) {
                            resultFlags |= 0x40;
                            setRuleState(25);
                            return;
                        }
                        if (eventType == 128 && eventBall == 0) {
                            messageId = 65581;
                            resultFlags |= 0x200;
                            setRuleState(25);
                            return;
                        }
                    } else {
                        if (events == null) {
                            resultFlags |= 0xc202;
                            messageId = 65584;
                            System.out.println("R10");
                            setRuleState(-1);
                            return;
                        }
                        if (eventBall == 0 && (eventType == 2 || eventType == 128)) {
                            messageId = 65582;
                            resultFlags |= 0x442;
                            setRuleState(-1);
                            return;
                        }
                    }
                    if (eventType == 1) {
                        firstHitBall = eventBall == 0 ? otherBall : eventBall;
                        // Once groupChosen is set, every first contact leads to state 24.
                        if (!groupChosen && firstHitBall != targetBall) {
                            setRuleState(25);
                            return;
                        }
                        setRuleState(24);
                        return;
                    }
                    // A pot of ball 9 before contact is recorded only while groupChosen is set.
                    if (eventType == 2 && eventBall == 9 && groupChosen) {
                        shotPottedMask |= 1 << eventBall;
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
                    nextEvent();
                    if (events == null) {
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
                                    messageId = 65584;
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
                            if (cushionMask == 0 && !groupChosen) {
                                resultFlags |= 0x4200;
                                messageId = 65584;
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
                            if (!groupChosen) {
                                resultFlags |= 8;
                                resultFlags &= ~2;
                            } else {
                                nineBallPotted = true;
                            }
                        } else {
                            // Only a pot of targetBall adds 0x20000. shotPottedMask is then
                            // cleared.
                            if ((shotPottedMask >> targetBall & 1) != 0) {
                                resultFlags |= 0x20000;
                            }
                            shotPottedMask = 0;
                            if (!groupChosen) {
                                resultFlags &= ~2;
                            }
                        }
                        resultFlags &= ~0x4600;
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        resultFlags |= 0x40;
                        setRuleState(25);
                        return;
                    }
                    if (eventType == 2 && eventBall != 0) {
                        shotPottedMask |= 1 << eventBall;
                        return;
                    }
                    // Any 0x78-type ball event also withdraws the provisional bits set on entry.
                    if ((eventType & 0x78) != 0) {
                        cushionMask |= 1 << eventBall;
                        resultFlags &= ~0x4600;
                    }
                    return;
                }
                if (phase == 0) {
                    cushionMask = 0;
                    // Entry adds 0x4202 provisionally. A later ball event, or an end with pots,
                    // clears bits 9 and 14 again through ~0x4600.
                    messageId = 65584;
                    System.out.println("R13");
                    resultFlags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (phase == 1) {
                    nextEvent();
                    if (events == null) {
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
                            // it is not targetBall.
                            if ((shotPottedMask >> targetBall & 1) != 0 || !breakDone) {
                                resultFlags |= 0x20000;
                            }
                            shotPottedMask = 0;
                            resultFlags |= 2;
                        }
                        setRuleState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall != 0) {
                        shotPottedMask |= 1 << eventBall;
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
}

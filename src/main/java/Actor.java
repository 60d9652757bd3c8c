public class Actor {
    public int slotIndex;

    public Actor nextLoaded;

    public int[] cushionNormal;

    // Actor pairs matching the entries of contactTimes
    public static Actor[][] pairs = new Actor[7][2];

    public Actor next;

    public int[] force;

    public int speed;

    public int posX;

    public boolean velocityStale;

    public static int movingMask;

    public int weight = 3;

    public boolean captured;

    public boolean finished;

    public int airPhase;

    public Sprite controller;

    public int[] startPoint;
    public int[] endPoint;

    public static int searchRange;

    // Nothing in this program sets these three flags, so they stay false: every partner and every
    // pocket and cushion is searched, and head-on contacts keep their full speed.
    public static boolean distanceLimited;
    public static boolean clampBounds;
    public static boolean aimLocked;

    public Actor snapshot;

    public int kind;

    public int posY;

    public int airTime;

    public int sideSpin;

    public static Actor landingMarker = new Actor(256, null);

    public int[] velocity;

    public static Actor contactSecond;

    public static int pairCount;

    public static Actor[] cushionSegments = new Actor[24];

    // Pending contact times, sorted ascending
    public static int[] contactTimes = new int[7];

    public static Actor[] spareList = new Actor[0];

    public int[] heading;

    public Actor target;

    public static Actor[] cushionPoints = new Actor[12];

    public static int allowedSlotMask;

    public static Actor ballList;

    public static int frameTimer;

    public static Actor contactFirst;

    public static Actor[] reserveList = new Actor[0];

    public static Actor cushionPointList;

    public static int cushionPartMask;

    public static Actor offTableMarker = new Actor(128, null);

    // The cushion contact that the computer player's bank shots queue (GameCanvas.routeBanked);
    // scoreSlot reads only its kind. It is not in cushionSegments, so the physics never meets it.
    public static Actor wall = new Actor(8, null);

    public static int resetCountdown;

    public static Actor pocketList;

    public static Actor cushionList;

    public static Actor snapshotList;

    /**
     * Per-frame sprite update for kind 1 actors, the slot 66 sprite and kind 512 sprites. Screen y
     * is -(posY >> 14) + tableY, so posY grows upward on screen.
     */
    public void updateSprite() {
        if (kind == 1) {
            if (airTime > 0) {
                if (controller.layer == 1) {
                    controller.setLayer(2);
                }
                // Animation 3 while airTime exceeds twice airPhase, 4 in the middle band, 3 again
                // in the last band.
                if (airTime > (airPhase << 1)) {
                    controller.setAnimation(3);
                } else if (airTime > airPhase) {
                    controller.setAnimation(4);
                } else {
                    controller.setAnimation(3);
                }
            } else if (captured) {
                if (!finished) {
                    rollIntoPocket();
                }
            } else if ((speed == 0) && (force[0] == 0) && (force[1] == 0)) {
                if (controller.animIndex == 0) {
                    // nextInt() & 0x3 is 0 to 3 even for negative values, so slots above 8 pick an
                    // idle animation from 2 to 5.
                    controller.setAnimation(slotIndex > 8 ? 2 + (GameCanvas.random.nextInt() & 0x3) : 2);
                }
            } else if (controller.animIndex != 0) {
                controller.setAnimation(0);
            }
            controller.setPosition((posX >> 14) + GameCanvas.tableX, -(posY >> 14) + GameCanvas.tableY);
        } else if (slotIndex == 66) {
            switch (controller.animIndex) {
                case 0:
                    // Moves a third of the remaining gap per frame. Integer division gives 0 once
                    // the gap is under 3 pixels on both axes, and the sprite then snaps onto the
                    // actor.
                    int moveX = ((GameCanvas.movingActor.posX >> 14) + GameCanvas.tableX - controller.posX) / 3;
                    int moveY = (-(GameCanvas.movingActor.posY >> 14) - controller.posY + GameCanvas.tableY) / 3;
                    controller.setPosition(controller.posX + moveX, controller.posY + moveY);
                    if ((moveX == 0) && (moveY == 0)) {
                        GameCanvas.movingActor.controller.active = false;
                        controller.setPosition((GameCanvas.movingActor.posX >> 14) + GameCanvas.tableX, -(GameCanvas.movingActor.posY >> 14) + GameCanvas.tableY);
                        controller.setAnimation(1);
                    }
                    break;
                case 1:
                    GameCanvas.movingActor.controller.active = false;
                    if (!GameCanvas.moveFinished) {
                        // Same easing for movingActor toward its startPoint; pixel steps are
                        // shifted back to 14-bit positions with y negated.
                        int spawnMoveX = ((GameCanvas.movingActor.startPoint[0] >> 14) + GameCanvas.tableX - controller.posX) / 3;
                        int spawnMoveY = (-(GameCanvas.movingActor.startPoint[1] >> 14) - controller.posY + GameCanvas.tableY) / 3;
                        GameCanvas.movingActor.setPosition(GameCanvas.movingActor.posX + (spawnMoveX << 14), GameCanvas.movingActor.posY + (-spawnMoveY << 14));
                        if ((GameCanvas.movingActor != null) && (controller != null)) {
                            controller.setPosition((GameCanvas.movingActor.posX >> 14) + GameCanvas.tableX, -(GameCanvas.movingActor.posY >> 14) + GameCanvas.tableY);
                        }
                        if ((spawnMoveX == 0) && (spawnMoveY == 0)) {
                            GameCanvas.movingActor.setPosition(GameCanvas.movingActor.startPoint[0], GameCanvas.movingActor.startPoint[1]);
                            GameCanvas.moveFinished = true;
                        }
                    } else {
                        controller.setPosition((GameCanvas.movingActor.posX >> 14) + GameCanvas.tableX, -(GameCanvas.movingActor.posY >> 14) + GameCanvas.tableY);
                    }
                    break;
            }
        } else if (kind == 512) {
            switch (controller.animIndex) {
                case 3:
                    controller.active = false;
                    GameCanvas.cueDistance += 32768;
                    break;
                case 8:
                    controller.active = false;
                    GameCanvas.cueDistance -= 40960;
                    // cueDistance never falls below 69632 here.
                    if (GameCanvas.cueDistance < 69632) {
                        GameCanvas.cueDistance = 69632;
                    }
                    break;
                case 9:
                    controller.active = false;
                    GameCanvas.cueDistance += 40960;
                    break;
                case 4:
                    GameCanvas.cueDistance -= (GameCanvas.strongShot) ? 1638400 : 245760;
                    if (GameCanvas.cueDistance < 69632) {
                        GameCanvas.cueDistance = 69632;
                    }
                    break;
                case 10:
                    controller.active = false;
                    GameCanvas canvas = GameMidlet.game;
                    GameCanvas.shotDelay -= GameCanvas.frameDelta;
                    // Running out of time or Sprite.fullAlpha reaching zero moves to animation 11,
                    // which, like 10, skips the placement below.
                    if ((GameCanvas.shotDelay <= 0) || (Sprite.fullAlpha <= 0)) {
                        frameTimer = 0;
                        controller.animIndex = 11;
                    }
                    break;
                case 5:
                    controller.active = false;
                    GameCanvas.cueDistance = 147456;
                    GameCanvas.cueDistance = 147456 + (GameCanvas.powerLevel * 30);
                    break;
            }
            if ((controller.animIndex != 10) && (controller.animIndex != 11)) {
                // Places the sprite cueDistance behind cueBall, opposite the direction of
                // shotVector.
                int[] offsetVec = GameCanvas.copyPair(GameCanvas.shotVector);
                GameCanvas.normalizeVec(offsetVec);
                GameCanvas.mulVec(offsetVec, -GameCanvas.cueDistance);
                controller.setPosition((GameCanvas.cueBall.posX + offsetVec[0] >> 14) + GameCanvas.tableX, -(GameCanvas.cueBall.posY + offsetVec[1] >> 14) + GameCanvas.tableY);
            }
        }
    }

    /**
     * Halves the gap to target each call until isAtPocket holds, then plays animation 1. Once
     * that animation reaches its last frame, finished is set and the sprite leaves its layer. A
     * null target goes straight to animation 1.
     */
    public void rollIntoPocket() {
        if (controller.animIndex == 1) {
            if (!finished && controller.isLastFrame()) {
                finished = true;
                controller.removeFromLayer();
                return;
            }
        } else {
            if ((target != null) && !isAtPocket()) {
                int dx = target.posX - posX;
                int dy = target.posY - posY;
                posX += dx >> 1;
                posY += dy >> 1;
                return;
            }
            controller.setAnimation(1);
        }
    }

    /**
     * 200704 is 57344² >> 14.
     */
    public boolean isAtPocket() {
        int[] offset = new int[2];
        offset[0] = target.posX - posX;
        offset[1] = target.posY - posY;
        return GameCanvas.lenSqVec(offset) < 200704;
    }

    /**
     * Puts the actor at the head of the list for its kind: 1 ballList, 2 pocketList, 8 cushionList,
     * 16 cushionPointList, 128 the offTableMarker chain. Kind 512 and other kinds are not listed. Each call
     * also resets the static searchRange.
     */
    public Actor(int kind, Sprite controller) {
        this.kind = kind;
        searchRange = 567488;
        switch (this.kind) {
            case 1:
                startPoint = new int[2];
                endPoint = new int[2];
                heading = GameCanvas.makePair(0, 0);
                velocity = new int[2];
                force = new int[2];
                next = ballList;
                ballList = this;
                // The snapshot is built before controller and slotIndex are set, so it holds null
                // and 0 for them until saveSnapshots overwrites it.
                snapshot = new Actor(this);
                snapshot.next = snapshotList;
                snapshotList = snapshot;
                break;
            case 2:
                startPoint = new int[2];
                next = pocketList;
                pocketList = this;
                break;
            case 8:
                startPoint = new int[2];
                endPoint = new int[2];
                heading = GameCanvas.makePair(0, 0);
                cushionNormal = new int[2];
                next = cushionList;
                cushionList = this;
                break;
            case 16:
                next = cushionPointList;
                cushionPointList = this;
                break;
            case 128:
                next = offTableMarker;
                offTableMarker = this;
                break;
            case 512:
                startPoint = new int[2];
                endPoint = new int[2];
                break;
        }
        if (controller != null) {
            this.controller = controller;
            slotIndex = this.controller.type;
        }
    }

    /**
     * Builds a new actor without putting it in any list; slotIndex is not copied.
     */
    public Actor(Actor source) {
        controller = source.controller;
        nextLoaded = source.nextLoaded;
        finished = source.finished;
        weight = source.weight;
        kind = source.kind;
        posX = source.posX;
        posY = source.posY;
        captured = source.captured;
        airTime = source.airTime;
        airPhase = source.airPhase;
        sideSpin = source.sideSpin;
        target = source.target;
        searchRange = 567488;
        speed = source.speed;
        if (source.heading != null) {
            heading = GameCanvas.copyPair(source.heading);
        }
        if (source.velocity != null) {
            velocity = GameCanvas.copyPair(source.velocity);
        }
        if (source.force != null) {
            force = GameCanvas.copyPair(source.force);
        }
        if (source.startPoint != null) {
            startPoint = GameCanvas.copyPair(source.startPoint);
        }
        if (source.endPoint != null) {
            endPoint = GameCanvas.copyPair(source.endPoint);
        }
        if (source.cushionNormal != null) {
            cushionNormal = GameCanvas.copyPair(source.cushionNormal);
        }
    }

    /**
     * Only kind 1 copies motion state, writing into this actor's existing heading, velocity and
     * force arrays, so both actors must already have them.
     */
    public void copyFrom(Actor source) {
        slotIndex = source.slotIndex;
        controller = source.controller;
        nextLoaded = source.nextLoaded;
        finished = source.finished;
        weight = source.weight;
        kind = source.kind;
        posX = source.posX;
        posY = source.posY;
        switch (kind) {
            case 1:
                speed = source.speed;
                heading[0] = source.heading[0];
                heading[1] = source.heading[1];
                captured = source.captured;
                airTime = source.airTime;
                airPhase = source.airPhase;
                sideSpin = source.sideSpin;
                target = source.target;
                velocity[0] = source.velocity[0];
                velocity[1] = source.velocity[1];
                force[0] = source.force[0];
                force[1] = source.force[1];
                break;
            default:
                return;
        }
    }

    public void setPosition(int newX, int newY) {
        posX = newX;
        posY = newY;
    }

    public void translate(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Sizes velocity for a move of timeStep: (heading × speed >> 14) × timeStep >> 10. While
     * airTime runs, the actor moves at a third of that. E.g. heading 16384, speed 32768, timeStep
     * 16: 32768 × 16 >> 10 = 512.
     */
    public void integrate(int timeStep) {
        if (airTime == 0) {
            velocity[0] = ((int) (((long) heading[0] * speed) >> 14) * timeStep) >> 10;
            velocity[1] = ((int) (((long) heading[1] * speed) >> 14) * timeStep) >> 10;
            return;
        }
        // airTime runs out this step. It is already 0, so timeToPocket makes a rest test of
        // cueBall against the pockets, and the first hit drops cueBall into that pocket.
        if (airTime <= timeStep) {
            airTime = 0;
            airPhase = 0;
            target = null;
            for (Actor candidate = pocketList; candidate != null; candidate = candidate.next) {
                if (timeToPocket(airTime, GameCanvas.cueBall, candidate) == 0) {
                    GameCanvas.applyEffect(GameCanvas.cueBall, candidate);
                    dropIntoPocket(GameCanvas.cueBall, candidate);
                    captured = true;
                    break;
                }
            }
            // Within 69632 of the table limits the actor stops and offTableMarker's effect runs;
            // elsewhere landingMarker's effect runs and speed halves.
            if (!captured && ((posX - 69632 <= 294912) || (posX + 69632 >= 2113536) || (-posY - 69632 <= 262144) || (-posY + 69632 >= 3964928))) {
                speed = 0;
                GameCanvas.applyEffect(GameCanvas.cueBall, offTableMarker);
                captured = true;
            } else if (!captured) {
                GameCanvas.applyEffect(GameCanvas.cueBall, landingMarker);
                speed >>= 1;
            }
        } else {
            airTime -= timeStep;
        }
        velocity[0] = ((int) (((long) heading[0] * speed) >> 14) / 3 * timeStep) >> 10;
        velocity[1] = ((int) (((long) heading[1] * speed) >> 14) / 3 * timeStep) >> 10;
    }

    /**
     * Moves by the velocity from integrate, then applies decay. timeStep is rescaled to timeStep ×
     * 16 through << 14 >> 10, so 16 becomes 256; values of 131072 or more overflow the shift.
     */
    public void step(int timeStep) {
        posX += velocity[0];
        posY += velocity[1];
        timeStep = (timeStep << 14) >> 10;
        if (speed != 0) {
            // Slows by 12 per rescaled unit: a rescaled 256 takes 3072 off speed. Speeds below
            // 16384 stop the actor.
            speed -= (int) ((196608L * timeStep) >> 14);
            if (speed < 16384) {
                speed = 0;
                velocity[0] = 0;
                velocity[1] = 0;
            }
        }
        if ((force[0] != 0) || (force[1] != 0)) {
            int initialForce = GameCanvas.lenVec(force);
            int friction;
            if (initialForce != 0) {
                int[] frictionDelta = new int[2];
                frictionDelta[0] = -force[0];
                frictionDelta[1] = -force[1];
                GameCanvas.divVec(frictionDelta, initialForce);
                // Force shrinks along its own direction by 150 per rescaled unit (2457600 >> 14)
                // and never passes zero; a rescaled 256 removes 38400.
                friction = (int) ((2457600L * timeStep) >> 14);
                GameCanvas.mulVec(frictionDelta, friction);
                if (friction > initialForce) {
                    force[0] = 0;
                    force[1] = 0;
                } else {
                    GameCanvas.addVec(force, frictionDelta);
                }
            } else {
                force[0] = 0;
                force[1] = 0;
            }
            int[] appliedForce = new int[2];
            appliedForce[0] = force[0];
            appliedForce[1] = force[1];
            // The remaining force is added as a velocity change, and heading is rebuilt from the
            // sum and divided by the new speed.
            GameCanvas.mulVec(appliedForce, timeStep);
            GameCanvas.mulVec(heading, speed);
            GameCanvas.addVec(heading, appliedForce);
            speed = GameCanvas.lenVec(heading);
            if (speed != 0) {
                GameCanvas.divVec(heading, speed);
            }
        }
    }

    public boolean isMoving() {
        return (speed != 0) || (force[0] != 0) || (force[1] != 0);
    }

    public static void advanceBalls(int remainingTime) {
        solveCollisions(ballList, remainingTime);
    }

    public static void resetPairs() {
        allowedSlotMask = 0xffffffff;
        pairCount = 0;
        resetCountdown = 0xffffffff;
    }

    /**
     * Splits remainingTime into intervals that end at each earliest contact. Each pass moves every
     * actor up to the first contact, resolves that one pair, then trims the sorted list so only the
     * slots touched by that pair are searched again. When no listed contact falls inside the
     * remaining budget, all actors move the rest of the way, update their sprites, and the method returns.
     */
    public static void solveCollisions(Actor firstActor, int remainingTime) {
        int timeBudget = remainingTime;
        resetPairs();
        while (timeBudget > 0) {
            findNearestPair(firstActor, timeBudget, true, true, true);
            int contactTime = contactTimes[0];
            contactFirst = pairs[0][0];
            contactSecond = pairs[0][1];
            // A contact exactly at timeBudget still counts as a collision.
            int contactInBudget = ((pairCount > 0) && (contactTime <= timeBudget)) ? 1 : 0;
            Actor movingActor = firstActor;
            while (movingActor != null) {
                if (contactInBudget != 0) {
                    movingActor.integrate(contactTime);
                    movingActor.step(contactTime);
                } else {
                    // No integrate here: findNearestPair already sized each velocity for
                    // timeBudget, so step covers exactly the remaining time.
                    movingActor.step(timeBudget);
                    movingActor.updateSprite();
                }
                // Marks the velocity stale so the next search recomputes it for the new budget.
                movingActor.velocityStale = true;
                movingActor = movingActor.next;
            }
            if (contactInBudget == 0) {
                return;
            }
            GameCanvas.applyEffect(contactFirst, contactSecond);
            switch (contactSecond.kind) {
                case 1:
                    collideBalls(contactFirst, contactSecond);
                    break;
                case 2:
                    dropIntoPocket(contactFirst, contactSecond);
                    break;
                case 8:
                    bounceOffCushion(contactFirst, contactSecond);
                    break;
                case 16:
                    bounceOffPoint(contactFirst, contactSecond);
                    break;
                case 32:
                    bounceOffCushion(contactFirst, contactSecond);
                    break;
                case 64:
                    bounceOffCushion(contactFirst, contactSecond);
                    break;
            }
            // 0xffffffff is the "list never overflowed" sentinel. After the list first fills,
            // resetCountdown counts down from 7, and at 0 the whole list is discarded and rebuilt,
            // since a full list has dropped later contacts that only a full search finds again.
            if ((resetCountdown == 0xffffffff) || (--resetCountdown != 0)) {
                // Only the slots of the resolved pair are searched as sources on the next pass.
                // Java uses just the low five bits of a shift count, so slots 32 apart share one
                // bit; slot 66 lands on the bit of slot 2.
                allowedSlotMask = 1 << pairs[0][0].slotIndex;
                if (pairs[0][1].kind == 1) {
                    allowedSlotMask |= 1 << pairs[0][1].slotIndex;
                }
                Actor dominantActor = pairs[0][0];
                Actor affectedActor = pairs[0][1];
                // Compacts the list in place. Entry 0, the resolved pair, is always skipped. Also
                // skipped are entries whose second actor is the resolved first actor and, when the
                // second actor is kind 1, every entry that names it. Survivors keep their order and
                // have contactTime subtracted so their times count from the new start. E.g. times
                // {4, 9, 12} with 4 resolved and nothing else removed become {5, 8}, and the freed
                // tail slots are set to 0x7fffffff.
                int insertIndex = 0;
                int readIndex = 0;
                int oldPairCount = pairCount;
                while (insertIndex < oldPairCount) {
                    readIndex++;
                    while ((readIndex < oldPairCount) && ((pairs[readIndex][1] == dominantActor) || ((affectedActor.kind == 1) && ((pairs[readIndex][0] == affectedActor) || (pairs[readIndex][1] == affectedActor))))) {
                        readIndex++;
                        pairCount--;
                    }
                    if (readIndex == oldPairCount) {
                        for (; insertIndex < oldPairCount; insertIndex++) {
                            contactTimes[insertIndex] = 0x7fffffff;
                        }
                        break;
                    } else {
                        contactTimes[insertIndex] = contactTimes[readIndex] - contactTime;
                        pairs[insertIndex][0] = pairs[readIndex][0];
                        pairs[insertIndex][1] = pairs[readIndex][1];
                        insertIndex++;
                    }
                }
                // Accounts for entry 0; removals found in the loop were already subtracted.
                pairCount--;
                timeBudget -= contactTime;
            } else {
                resetPairs();
                timeBudget -= contactTime;
            }
        }
    }

    public static void computeCushionMask(Actor sourceActor) {
        cushionPartMask = 0xffffff;
        int rightEdge = sourceActor.posX + 69632;
        int leftEdge = sourceActor.posX - 69632;
        int topEdge = sourceActor.posY + 69632;
        int bottomEdge = sourceActor.posY - 69632;
        if (sourceActor.heading[0] < 0) {
            cushionPartMask &= (rightEdge < cushionPoints[1].posX) ? 0xf81e78 : 0xfffe7f;
        } else {
            cushionPartMask &= (leftEdge > cushionPoints[0].posX) ? 0x7e3c7 : 0xfff3ff;
        }
        boolean movingDown = sourceActor.heading[1] < 0;
        if (movingDown) {
            if (topEdge < cushionPoints[4].posY) {
                cushionPartMask &= 0x1e070c;
            } else if (topEdge < cushionPoints[3].posY) {
                cushionPartMask &= 0x3f071e;
            } else if (topEdge < cushionPoints[2].posY) {
                cushionPartMask &= 0x7f8f9e;
            } else {
                cushionPartMask &= 0xffffbf;
            }
        } else if (bottomEdge > cushionPoints[3].posY) {
            cushionPartMask &= 0x8078e1;
        } else if (bottomEdge > cushionPoints[4].posY) {
            cushionPartMask &= 0xc0f8f3;
        } else if (bottomEdge > cushionPoints[5].posY) {
            cushionPartMask &= 0xe1fdf3;
        } else {
            cushionPartMask &= 0xfffdff;
        }
    }

    /**
     * Keeps contactTimes and pairs sorted ascending with at most 7 entries; an equal time goes after
     * the existing ones. When full, a cost not below the last entry is discarded, otherwise the
     * last entry falls off. E.g. a full list ending in 20 given cost 15 drops 20 and slots 15 in
     * order.
     */
    public static void insertPair(int timeCost, Actor firstActor, Actor secondActor) {
        int insertIndex = pairCount - 1;
        // The first overflow starts the countdown that solveCollisions uses to force a full
        // rebuild.
        if (pairCount == 7) {
            if (resetCountdown == 0xffffffff) {
                resetCountdown = 7;
            }
            if (timeCost >= contactTimes[insertIndex]) {
                return;
            }
            // Starts one slot lower so the shift loop never writes index 7.
            insertIndex--;
        }
        while ((insertIndex >= 0) && (timeCost < contactTimes[insertIndex])) {
            contactTimes[insertIndex + 1] = contactTimes[insertIndex];
            pairs[insertIndex + 1][0] = pairs[insertIndex][0];
            pairs[insertIndex + 1][1] = pairs[insertIndex][1];
            insertIndex--;
        }
        insertIndex++;
        contactTimes[insertIndex] = timeCost;
        pairs[insertIndex][0] = firstActor;
        pairs[insertIndex][1] = secondActor;
        if (pairCount < 7) {
            pairCount++;
        }
    }

    // Finds the earliest contact of the listed actors and records it in contactFirst/contactSecond
    public static int findNearestPair(Actor firstActor, int timeStep, boolean resyncNeeded, boolean includeStaticTargets, boolean checkAllPairs) {
        int actorRadius = searchRange;
        int nearbyRadius = searchRange;
        int closestTime = 0x7fffffff;
        // Shifted before first use, so the first listed actor takes bit 1 of movingMask and bit 0
        // is never set here.
        int actorMask = 1;
        Actor sourceActor = firstActor;
        while (sourceActor != null) {
            actorMask <<= 1;
            if (resyncNeeded && sourceActor.velocityStale) {
                sourceActor.integrate(timeStep);
                sourceActor.velocityStale = false;
            }
            // Queues the previous source actor's best contact before the search moves on to this
            // actor.
            if (checkAllPairs && (closestTime != 0x7fffffff)) {
                insertPair(closestTime, contactFirst, contactSecond);
                closestTime = 0x7fffffff;
            }
            if (!checkAllPairs || ((allowedSlotMask & (1 << sourceActor.slotIndex)) != 0)) {
                if (sourceActor.captured) {
                    if (!sourceActor.finished) {
                        movingMask |= actorMask;
                        growClipRect(sourceActor.endPoint[0], sourceActor.endPoint[1]);
                    }
                } else if (sourceActor.airTime > 0) {
                    movingMask |= actorMask;
                    growClipRect(sourceActor.endPoint[0], sourceActor.endPoint[1]);
                } else {
                    boolean actorMoving = !((sourceActor.speed == 0) && (sourceActor.force[0] == 0) && (sourceActor.force[1] == 0));
                    if (actorMoving) {
                        movingMask |= actorMask;
                        growClipRect(sourceActor.endPoint[0], sourceActor.endPoint[1]);
                    }
                    // sweepMaxX holds the larger x of the swept span and sweepMinX the smaller;
                    // likewise sweepMaxY is the larger y and sweepMinY the smaller. The overlap
                    // tests below rely on this order.
                    int sweepMaxX = (sourceActor.velocity[0] > 0) ? (sourceActor.posX + sourceActor.velocity[0]) : sourceActor.posX;
                    int sweepMinX = (sourceActor.velocity[0] > 0) ? sourceActor.posX : (sourceActor.posX + sourceActor.velocity[0]);
                    int sweepMaxY = (sourceActor.velocity[1] > 0) ? (sourceActor.posY + sourceActor.velocity[1]) : sourceActor.posY;
                    int sweepMinY = (sourceActor.velocity[1] > 0) ? sourceActor.posY : (sourceActor.posY + sourceActor.velocity[1]);
                    Actor targetActor;
                    // With a restricted slot mask each source is tested against the whole list, so
                    // partners listed before it are covered too.
                    if (checkAllPairs && (allowedSlotMask != 0xffffffff)) {
                        targetActor = firstActor;
                    } else {
                        targetActor = sourceActor.next;
                    }
                    while (targetActor != null) {
                        // Avoids testing a pair twice: when both actors are in allowed slots, the
                        // pair is tested only from the actor with the higher slotIndex.
                        if (!checkAllPairs || (allowedSlotMask == 0xffffffff) || (sourceActor.slotIndex > targetActor.slotIndex) || ((allowedSlotMask & (1 << targetActor.slotIndex)) == 0)) {
                            if (resyncNeeded && targetActor.velocityStale) {
                                targetActor.integrate(timeStep);
                                targetActor.velocityStale = false;
                            }
                            if (!targetActor.captured && (targetActor != sourceActor) && (targetActor.airTime <= 0)) {
                                boolean targetMoving = !((targetActor.speed == 0) && (targetActor.force[0] == 0) && (targetActor.force[1] == 0));
                                if (targetMoving || actorMoving) {
                                    // With distanceLimited, only partners inside a square of
                                    // half-width searchRange (567488) around the source are
                                    // considered.
                                    if (!distanceLimited || (((sourceActor.posY - targetActor.posY >= 0) ? (sourceActor.posY - targetActor.posY) : -(sourceActor.posY - targetActor.posY)) <= nearbyRadius) && (((sourceActor.posX - targetActor.posX >= 0) ? (sourceActor.posX - targetActor.posX) : -(sourceActor.posX - targetActor.posX)) <= nearbyRadius)) {
                                        int targetMaxX = (targetActor.velocity[0] > 0) ? (targetActor.posX + targetActor.velocity[0]) : targetActor.posX;
                                        int targetMinX = (targetActor.velocity[0] > 0) ? targetActor.posX : (targetActor.posX + targetActor.velocity[0]);
                                        int targetMaxY = (targetActor.velocity[1] > 0) ? (targetActor.posY + targetActor.velocity[1]) : targetActor.posY;
                                        int targetMinY = (targetActor.velocity[1] > 0) ? targetActor.posY : (targetActor.posY + targetActor.velocity[1]);
                                        // Swept boxes padded by 69632 on each actor must overlap
                                        // before the exact swept-circle test runs.
                                        if ((sweepMaxX + 69632 >= targetMinX - 69632) && (targetMaxX + 69632 >= sweepMinX - 69632) && (sweepMaxY + 69632 >= targetMinY - 69632) && (targetMaxY + 69632 >= sweepMinY - 69632)) {
                                            int impactTime = timeToImpact(timeStep, sourceActor, targetActor);
                                            if (impactTime < 0x7fffffff) {
                                                if (impactTime < closestTime) {
                                                    closestTime = impactTime;
                                                    contactFirst = sourceActor;
                                                    contactSecond = targetActor;
                                                }
                                                if ((closestTime == 0) && !checkAllPairs) {
                                                    return closestTime;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        targetActor = targetActor.next;
                    }
                    // If no actor contact was found, the pockets and cushions are always
                    // searched.
                    if (closestTime == 0x7fffffff) {
                        includeStaticTargets = true;
                    }
                    // With clampBounds, pockets and cushions are searched only near the table limits,
                    // which are the same 262144, 3964928 (on -posY) and 294912, 2113536 (on posX)
                    // as the edge test in integrate.
                    if (actorMoving
                            && includeStaticTargets
                            && (!clampBounds
                            || (-sourceActor.posY <= 262144 + actorRadius)
                            || (-sourceActor.posY >= 3964928 - actorRadius)
                            || (sourceActor.posX <= 294912 + actorRadius)
                            || (sourceActor.posX >= 2113536 - actorRadius))) {
                        Actor targetItem = pocketList;
                        while (targetItem != null) {
                            if (!distanceLimited || (((sourceActor.posY - targetItem.posY >= 0) ? (sourceActor.posY - targetItem.posY) : -(sourceActor.posY - targetItem.posY)) <= actorRadius) && (((sourceActor.posX - targetItem.posX >= 0) ? (sourceActor.posX - targetItem.posX) : -(sourceActor.posX - targetItem.posX)) <= actorRadius)) {
                                // Pockets use a half-extent of 131072 here, matching timeToPocket's
                                // contact distance (131072² >> 14 = 1048576).
                                if ((sweepMaxX + 69632 >= targetItem.posX - 131072)
                                        && (targetItem.posX + 131072 >= sweepMinX - 69632)
                                        && (sweepMaxY + 69632 >= targetItem.posY - 131072)
                                        && (targetItem.posY + 131072 >= sweepMinY - 69632)) {
                                    int targetHitTime = timeToPocket(timeStep, sourceActor, targetItem);
                                    if (targetHitTime < 0x7fffffff) {
                                        if (targetHitTime < closestTime) {
                                            closestTime = targetHitTime;
                                            contactFirst = sourceActor;
                                            contactSecond = targetItem;
                                        }
                                        if ((closestTime == 0) && !checkAllPairs) {
                                            return closestTime;
                                        }
                                    }
                                }
                            }
                            targetItem = targetItem.next;
                        }
                        computeCushionMask(sourceActor);
                        Actor boundsProbe = null;
                        int cellBit = -1;
                        // Maps cushion segments to bits of cushionPartMask: segments 0-17 share
                        // bits 0-5 in groups of three, and segments 18-23 take bits 6-11 one each.
                        // E.g. segment 4 uses bit 1, segment 19 uses bit 7.
                        for (int cellIndex = 0; cellIndex < 24; cellIndex++) {
                            if ((cellBit >= 6) || (cellIndex % 3 == 0)) {
                                cellBit++;
                            }
                            if ((cushionPartMask & (1 << cellBit)) != 0) {
                                Actor cellMarker = cushionSegments[cellIndex];
                                // By operator precedence this reads (both y ends within range) OR
                                // (both x ends within range).
                                if (!distanceLimited || (((sourceActor.posY - cellMarker.startPoint[1] >= 0) ? (sourceActor.posY - cellMarker.startPoint[1]) : -(sourceActor.posY - cellMarker.startPoint[1])) <= actorRadius) && (((sourceActor.posY - cellMarker.endPoint[1] >= 0) ? (sourceActor.posY - cellMarker.endPoint[1]) : -(sourceActor.posY - cellMarker.endPoint[1])) <= actorRadius) || (((sourceActor.posX - cellMarker.startPoint[0] >= 0) ? (sourceActor.posX - cellMarker.startPoint[0]) : -(sourceActor.posX - cellMarker.startPoint[0])) <= actorRadius) && (((sourceActor.posX - cellMarker.endPoint[0] >= 0) ? (sourceActor.posX - cellMarker.endPoint[0]) : -(sourceActor.posX - cellMarker.endPoint[0])) <= actorRadius)) {
                                    int boundsRight = (cellMarker.startPoint[0] > cellMarker.endPoint[0]) ? cellMarker.startPoint[0] : cellMarker.endPoint[0];
                                    int boundsLeft = (cellMarker.startPoint[0] > cellMarker.endPoint[0]) ? cellMarker.endPoint[0] : cellMarker.startPoint[0];
                                    int boundsTop = (cellMarker.startPoint[1] > cellMarker.endPoint[1]) ? cellMarker.startPoint[1] : cellMarker.endPoint[1];
                                    int boundsBottom = (cellMarker.startPoint[1] > cellMarker.endPoint[1]) ? cellMarker.endPoint[1] : cellMarker.startPoint[1];
                                    if ((sweepMaxX + 69632 >= boundsLeft)
                                            && (boundsRight >= sweepMinX - 69632)
                                            && (sweepMaxY + 69632 >= boundsBottom)
                                            && (boundsTop >= sweepMinY - 69632)) {
                                        int boundsHitTime = timeToCushion(timeStep, sourceActor, cellMarker);
                                        if (boundsHitTime < 0x7fffffff) {
                                            if (boundsHitTime < closestTime) {
                                                closestTime = boundsHitTime;
                                                contactFirst = sourceActor;
                                                contactSecond = cellMarker;
                                            }
                                            if ((closestTime == 0) && !checkAllPairs) {
                                                return closestTime;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        boundsProbe = null;
                        // Cushion points use mask bits 12..23
                        int borderBit = 12;
                        for (int borderIndex = 0; borderIndex < 12; borderIndex++) {
                            if ((cushionPartMask & (1 << borderBit++)) == 0) {
                                continue;
                            }
                            Actor borderMarker = cushionPoints[borderIndex];
                            if (!distanceLimited || (((sourceActor.posY - borderMarker.posY >= 0) ? (sourceActor.posY - borderMarker.posY) : -(sourceActor.posY - borderMarker.posY)) <= actorRadius) && (((sourceActor.posX - borderMarker.posX >= 0) ? (sourceActor.posX - borderMarker.posX) : -(sourceActor.posX - borderMarker.posX)) <= actorRadius)) {
                                if ((sweepMaxX + 69632 >= borderMarker.posX)
                                        && (borderMarker.posX >= sweepMinX - 69632)
                                        && (sweepMaxY + 69632 >= borderMarker.posY)
                                        && (borderMarker.posY >= sweepMinY - 69632)) {
                                    int pointHitTime = timeToCushionPoint(timeStep, sourceActor, borderMarker);
                                    if (pointHitTime < 0x7fffffff) {
                                        if (pointHitTime < closestTime) {
                                            closestTime = pointHitTime;
                                            contactFirst = sourceActor;
                                            contactSecond = borderMarker;
                                        }
                                        if ((closestTime == 0) && !checkAllPairs) {
                                            return closestTime;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            sourceActor = sourceActor.next;
        }
        // Queues the last source actor's contact, which the loop top never reached.
        if (checkAllPairs && (closestTime != 0x7fffffff)) {
            insertPair(closestTime, contactFirst, contactSecond);
        }
        return closestTime;
    }

    /**
     * Swept-circle test between two actors over timeStep. Returns 0x7fffffff for no contact,
     * otherwise a time in the units of timeStep. With timeStep 0 it only checks present overlap.
     * 1183744 is (2 × 69632)² >> 14, the squared contact distance for two half-extents of 69632.
     */
    public static int timeToImpact(int timeStep, Actor firstActor, Actor secondActor) {
        int collisionTime = 0x7fffffff;
        int closestSquared = 0;
        int[] centerDelta = new int[2];
        centerDelta[0] = secondActor.posX - firstActor.posX;
        centerDelta[1] = secondActor.posY - firstActor.posY;
        int distanceSquared = GameCanvas.lenSqVec(centerDelta);
        if (timeStep == 0) {
            if (distanceSquared < 1183744) {
                collisionTime = 0;
            }
        } else {
            int[] relativeVelocity = new int[2];
            relativeVelocity[0] = firstActor.velocity[0];
            relativeVelocity[1] = firstActor.velocity[1];
            GameCanvas.subVec(relativeVelocity, secondActor.velocity);
            // Only actors closing on each other can collide; separating pairs report no contact.
            if (GameCanvas.dotVec(centerDelta, relativeVelocity) > 0) {
                int speedSquared = GameCanvas.lenSqVec(relativeVelocity);
                int speed;
                if (GameCanvas.dotVec(relativeVelocity, centerDelta) > 0) {
                    int[] direction = new int[2];
                    direction[0] = relativeVelocity[0];
                    direction[1] = relativeVelocity[1];
                    speed = GameCanvas.sqrtFixed(speedSquared);
                    GameCanvas.divVec(direction, speed);
                    int projection = GameCanvas.dotVec(direction, centerDelta);
                    // Squared closest-approach distance: the squared centre distance less the
                    // squared projection onto the motion direction.
                    closestSquared = distanceSquared - (int) ((projection * (long) projection) >> 14);
                    if (closestSquared <= 1183744) {
                        int entryDistance = projection - GameCanvas.sqrtFixed(1183744 - closestSquared);
                        if (entryDistance <= speed) {
                            // Fraction of the step in 14-bit fixed point, scaled by timeStep. E.g.
                            // entryDistance 8192, speed 16384, timeStep 16: fraction 8192 (one
                            // half), time 16 × 8192 >> 14 = 8.
                            collisionTime = timeStep * (int) ((((long) entryDistance << 28) / speed) >> 14) >> 14;
                            // Starting inside contact range gives a negative time; 1 is returned
                            // so callers still see a contact.
                            if (collisionTime < 0) {
                                collisionTime = 1;
                            }
                        }
                    }
                }
            }
        }
        return collisionTime;
    }

    /**
     * Exchanges the velocity components along the centre line, as for equal weights, and keeps the
     * parts across it. The heading arrays briefly hold speed-scaled velocity and become heading
     * plus speed again at the end.
     */
    public static void collideBalls(Actor firstActor, Actor secondActor) {
        int[] impulse = new int[2];
        int[] delta = new int[2];
        GameCanvas.mulVec(firstActor.heading, firstActor.speed);
        GameCanvas.mulVec(secondActor.heading, secondActor.speed);
        int[] firstHeading = firstActor.heading;
        int[] secondHeading = secondActor.heading;
        delta[0] = secondActor.posX - firstActor.posX;
        delta[1] = secondActor.posY - firstActor.posY;
        GameCanvas.normalizeVec(delta);
        int firstDot = GameCanvas.dotVec(delta, firstHeading);
        int secondDot = GameCanvas.dotVec(delta, secondHeading);
        int closingSpeed = firstDot - secondDot;
        impulse[0] = delta[0];
        impulse[1] = delta[1];
        GameCanvas.mulVec(impulse, closingSpeed);
        GameCanvas.subVec(firstHeading, impulse);
        GameCanvas.addVec(secondHeading, impulse);
        // aimLocked keeps 15360/16384 (93.75%) of each velocity.
        if (aimLocked) {
            GameCanvas.mulVec(firstHeading, 15360);
            GameCanvas.mulVec(secondHeading, 15360);
        }
        firstActor.speed = GameCanvas.lenVec(firstHeading);
        if (firstActor.speed != 0) {
            GameCanvas.divVec(firstHeading, firstActor.speed);
        }
        secondActor.speed = GameCanvas.lenVec(secondHeading);
        if (secondActor.speed != 0) {
            GameCanvas.divVec(secondHeading, secondActor.speed);
        }
    }

    /**
     * Points the ball straight at the pocket with speed 5734/16384 (about 35%) of the distance,
     * clears force and sets captured. E.g. 163840 away gives speed about 57340.
     */
    public static void dropIntoPocket(Actor chaserActor, Actor targetActor) {
        chaserActor.heading[0] = (int) (((targetActor.posX - chaserActor.posX) * 5734L) >> 14);
        chaserActor.heading[1] = (int) (((targetActor.posY - chaserActor.posY) * 5734L) >> 14);
        chaserActor.speed = GameCanvas.lenVec(chaserActor.heading);
        if (chaserActor.speed != 0) {
            GameCanvas.divVec(chaserActor.heading, chaserActor.speed);
        }
        chaserActor.force[0] = 0;
        chaserActor.force[1] = 0;
        chaserActor.target = targetActor;
        chaserActor.captured = true;
    }

    public static int timeToCushion(int timeStep, Actor firstActor, Actor secondActor) {
        return timeToBoundsEdge(timeStep, firstActor, secondActor.startPoint, secondActor.endPoint, secondActor.cushionNormal);
    }

    public static int timeToCushionPoint(int timeStep, Actor firstActor, Actor secondActor) {
        int[] pathStart = new int[2];
        int[] pathEnd = new int[2];
        pathStart[0] = firstActor.posX;
        pathStart[1] = firstActor.posY;
        pathEnd[0] = secondActor.posX;
        pathEnd[1] = secondActor.posY;
        return sweepTime(pathStart, pathEnd, firstActor.velocity, timeStep, 69632, 295936);
    }

    /**
     * Mirrors the heading about pointActor.cushionNormal, adds movingActor.sideSpin as a sideways push
     * and clears it. It then keeps 16384 − 0.49 × cos of the speed, where cos is the incoming
     * heading's component along the normal. A head-on hit (cos 16384) keeps 16384 − 8028 = 8356,
     * about 51%; a grazing hit keeps nearly all.
     */
    public static void bounceOffCushion(Actor movingActor, Actor pointActor) {
        // The division by speed below needs a nonzero speed.
        if (movingActor.speed == 0) {
            return;
        }
        Actor boundActor = null;
        Actor nextPoint = null;
        int[] sideVector = new int[2];
        int[] normalVector = new int[2];
        GameCanvas.mulVec(movingActor.heading, movingActor.speed);
        sideVector[0] = pointActor.heading[0];
        sideVector[1] = pointActor.heading[1];
        normalVector[0] = pointActor.cushionNormal[0];
        normalVector[1] = pointActor.cushionNormal[1];
        int normalDot = GameCanvas.dotVec(movingActor.heading, normalVector);
        int speedScale = (int) ((((long) normalDot << 28) / movingActor.speed) >> 14);
        speedScale = (int) ((speedScale * 8028L) >> 14);
        GameCanvas.mulVec(normalVector, -normalDot << 1);
        GameCanvas.addVec(movingActor.heading, normalVector);
        sideVector[0] = movingActor.heading[0];
        sideVector[1] = movingActor.heading[1];
        GameCanvas.rotate90Vec(sideVector);
        GameCanvas.mulVec(sideVector, movingActor.sideSpin);
        GameCanvas.addVec(movingActor.heading, sideVector);
        movingActor.sideSpin = 0;
        speedScale = 16384 - speedScale;
        GameCanvas.mulVec(movingActor.heading, speedScale);
        movingActor.speed = GameCanvas.lenVec(movingActor.heading);
        if (movingActor.speed != 0) {
            GameCanvas.divVec(movingActor.heading, movingActor.speed);
        }
    }

    /**
     * Like timeToImpact but against a pocket: only firstActor's velocity counts, and
     * contact is at 131072 (1048576 = 131072² >> 14).
     */
    public static int timeToPocket(int timeStep, Actor firstActor, Actor secondActor) {
        int collisionTime = 0x7fffffff;
        int[] centerDelta = new int[2];
        centerDelta[0] = secondActor.posX - firstActor.posX;
        centerDelta[1] = secondActor.posY - firstActor.posY;
        int distanceSquared = GameCanvas.lenSqVec(centerDelta);
        if (timeStep == 0) {
            if (distanceSquared < 1048576) {
                collisionTime = 0;
            }
        } else {
            int[] velocity = firstActor.velocity;
            int velocitySquared = GameCanvas.lenSqVec(velocity);
            // Rejects actors too far away to reach contact range within this step.
            if (distanceSquared - 1048576 <= velocitySquared) {
                int[] direction = new int[2];
                direction[0] = velocity[0];
                direction[1] = velocity[1];
                int speed = GameCanvas.sqrtFixed(velocitySquared);
                GameCanvas.divVec(direction, speed);
                int targetDot = GameCanvas.dotVec(direction, centerDelta);
                // Pockets behind the direction of travel are never hit.
                if (targetDot > 0) {
                    int closestSquared = distanceSquared - (int) ((targetDot * (long) targetDot) >> 14);
                    if (closestSquared <= 1048576) {
                        int entryDistance = GameCanvas.sqrtFixed(1048576 - closestSquared);
                        entryDistance = targetDot - entryDistance;
                        if (entryDistance <= speed) {
                            collisionTime = timeStep * (int) ((((long) entryDistance << 28) / speed) >> 14) >> 14;
                            if (collisionTime < 0) {
                                collisionTime = 1;
                            }
                        }
                    }
                }
            }
        }
        return collisionTime;
    }

    /**
     * Rest test (timeStep 0) against every ball not captured and every pocket.
     */
    public static boolean isOverlapping(Actor actor) {
        for (Actor other = ballList; other != null; other = other.next) {
            if (other != actor && !other.captured && timeToImpact(0, actor, other) == 0) {
                return true;
            }
        }
        for (Actor candidate = pocketList; candidate != null; candidate = candidate.next) {
            if (candidate != actor && timeToPocket(0, actor, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every actor in ballList must have a snapshot; only the kind 1 constructor creates one.
     */
    public static void saveSnapshots() {
        Actor activeActor = ballList;
        while (activeActor != null) {
            activeActor.snapshot.copyFrom(activeActor);
            activeActor = activeActor.next;
        }
    }

    /**
     * One contact step for the list starting at firstActor, returning at the first contact at time 0.
     * Returns timeStep minus the contact time; a negative result means no contact inside timeStep,
     * and all actors have then moved the full timeStep. The resyncNeeded argument is passed on as
     * includeStaticTargets; velocities are always resynced here.
     */
    public static int advance(Actor firstActor, int timeStep, boolean resyncNeeded) {
        int earliestTime = 0x7fffffff;
        int collisionTime = findNearestPair(firstActor, timeStep, true, resyncNeeded, false);
        timeStep -= collisionTime;
        // No contact gives collisionTime 0x7fffffff, so this branch also covers that case.
        if (timeStep < 0) {
            Actor residualActor = firstActor;
            while (residualActor != null) {
                // collisionTime + timeStep equals the original timeStep, for which the search
                // already sized the velocities.
                residualActor.step(collisionTime + timeStep);
                residualActor.velocityStale = true;
                residualActor = residualActor.next;
            }
            return timeStep;
        }
        Actor movingActor = firstActor;
        while (movingActor != null) {
            movingActor.integrate(collisionTime);
            movingActor.step(collisionTime);
            movingActor.velocityStale = true;
            movingActor = movingActor.next;
        }
        // Actors are moved to the contact first, then the pair effect runs, then the response
        // changes heading and speed.
        GameCanvas.applyEffect(contactFirst, contactSecond);
        switch (contactSecond.kind) {
            case 1:
                collideBalls(contactFirst, contactSecond);
                break;
            case 2:
                dropIntoPocket(contactFirst, contactSecond);
                break;
            case 8:
                bounceOffCushion(contactFirst, contactSecond);
                break;
            case 16:
                bounceOffPoint(contactFirst, contactSecond);
                break;
            case 32:
                bounceOffCushion(contactFirst, contactSecond);
                break;
            case 64:
                bounceOffCushion(contactFirst, contactSecond);
                break;
        }
        return timeStep;
    }

    /**
     * Returns 0 when both roots are negative; otherwise it uses rootA if that is non-negative,
     * else rootB.
     */
    public static int computeBounce(int inputSpeed, int dampingScale) {
        int linearDrag = 196608;
        int speedSquared = (int) (((long) inputSpeed * inputSpeed) >> 14);
        int dragSquared = (int) (((int) ((linearDrag * (long) dampingScale) >> 14) * 32768L) >> 14);
        int discriminant = GameCanvas.sqrtFixed(speedSquared + dragSquared);
        int rootA = (int) ((((long) (-inputSpeed + discriminant) << 28) / linearDrag) >> 14);
        int rootB = (int) ((((long) (-inputSpeed - discriminant) << 28) / linearDrag) >> 14);
        if ((rootA < 0) && (rootB < 0)) {
            return 0;
        }
        if (rootA < 0) {
            rootA = rootB;
        }
        rootA = (int) (((long) (rootA >> 8) * linearDrag) >> 14);
        return inputSpeed + rootA;
    }

    /**
     * Grows GameCanvas.clipRect, held as {minX, minY, maxX, maxY}, to include the point.
     */
    public static void growClipRect(int x, int y) {
        if (x < GameCanvas.clipRect[0]) {
            GameCanvas.clipRect[0] = x;
        }
        if (x > GameCanvas.clipRect[2]) {
            GameCanvas.clipRect[2] = x;
        }
        if (y < GameCanvas.clipRect[1]) {
            GameCanvas.clipRect[1] = y;
        }
        if (y > GameCanvas.clipRect[3]) {
            GameCanvas.clipRect[3] = y;
        }
    }

    /**
     * Time until an actor of half-extent 69632, moving by its velocity, touches the edge from
     * edgeStart to edgeEnd with normal edgeNormal. Returns 0x7fffffff for no hit.
     */
    public static int timeToBoundsEdge(int timeStep, Actor movingActor, int[] edgeStart, int[] edgeEnd, int[] edgeNormal) {
        int hitTime = 0x7fffffff;
        // An actor within 2 whole units (integer parts after >> 14) of an axis-aligned edge line
        // gets time 1 at once, whatever its velocity or position along the edge.
        if (edgeStart[0] == edgeEnd[0]
                && ((((edgeStart[0] >> 14) - (movingActor.posX >> 14)) >= 0) ? ((edgeStart[0] >> 14) - (movingActor.posX >> 14)) : -((edgeStart[0] >> 14) - (movingActor.posX >> 14))) < 2) {
            hitTime = 1;
            return hitTime;
        }
        if (edgeStart[1] == edgeEnd[1]
                && ((((edgeStart[1] >> 14) - (movingActor.posY >> 14)) >= 0) ? ((edgeStart[1] >> 14) - (movingActor.posY >> 14)) : -((edgeStart[1] >> 14) - (movingActor.posY >> 14))) < 2) {
            hitTime = 1;
            return hitTime;
        }
        Actor reflectPoint = null;
        Actor startOffset = null;
        Actor endOffset = null;
        Actor bounds = null;
        int[] normal = new int[2];
        normal[0] = edgeNormal[0];
        normal[1] = edgeNormal[1];
        int[] velocity = new int[2];
        velocity[0] = movingActor.velocity[0];
        velocity[1] = movingActor.velocity[1];
        int velocityDot = GameCanvas.dotVec(normal, velocity);
        // Only motion along the normal can reach the edge.
        if (velocityDot > 0) {
            int[] startVector = new int[2];
            startVector[0] = edgeStart[0] - movingActor.posX;
            startVector[1] = edgeStart[1] - movingActor.posY;
            // Distance to the edge line along the normal, less the 69632 half-extent.
            int edgeGap = GameCanvas.dotVec(normal, startVector) - 69632;
            if (velocityDot >= edgeGap) {
                // Fraction of the step, in 14-bit fixed point, at which the actor's side reaches
                // the line; e.g. edgeGap 4096 and velocityDot 16384 give 4096, a quarter of the
                // step.
                int hitFraction = (int) ((((long) edgeGap << 28) / velocityDot) >> 14);
                if (hitFraction >= 0) {
                    GameCanvas.mulVec(velocity, hitFraction);
                    int[] projectedPosition = new int[2];
                    projectedPosition[0] = movingActor.posX + velocity[0];
                    projectedPosition[1] = movingActor.posY + velocity[1];
                    GameCanvas.mulVec(normal, 69632);
                    GameCanvas.addVec(projectedPosition, normal);
                    // The contact point counts when it lies strictly inside the edge's span in x
                    // or in y.
                    if (((edgeStart[0] < edgeEnd[0]) ? ((edgeStart[0] < projectedPosition[0]) && (projectedPosition[0] < edgeEnd[0])) : ((edgeEnd[0] < projectedPosition[0]) && (projectedPosition[0] < edgeStart[0])))
                            || ((((edgeStart[1] < edgeEnd[1]) ? ((edgeStart[1] < projectedPosition[1]) && (projectedPosition[1] < edgeEnd[1])) : ((edgeEnd[1] < projectedPosition[1]) && (projectedPosition[1] < edgeStart[1]))) ? 1 : 0) != 0)) {
                        hitTime = (timeStep * hitFraction) >> 14;
                        if (hitTime < 0) {
                            hitTime = 1;
                        }
                    }
                }
            }
        }
        return hitTime;
    }

    /**
     * pathVector is the same array as pathEnd, so pathEnd is overwritten with the offset to the
     * point; callers pass a scratch array. radiusSquared is compared with squared lengths: timeToCushionPoint
     * passes 295936, which is 69632² >> 14.
     */
    public static int sweepTime(int[] pathStart, int[] pathEnd, int[] velocity, int timeStep, int radius, int radiusSquared) {
        int[] pathVector = pathEnd;
        GameCanvas.subVec(pathVector, pathStart);
        int velocitySquared = GameCanvas.lenSqVec(velocity);
        int pathDistanceSquared = GameCanvas.lenSqVec(pathVector);
        if (pathDistanceSquared - radiusSquared > velocitySquared) {
            return 0x7fffffff;
        }
        int[] direction = new int[2];
        direction[0] = velocity[0];
        direction[1] = velocity[1];
        int velocityLength = GameCanvas.sqrtFixed(velocitySquared);
        GameCanvas.divVec(direction, velocityLength);
        int projectedLength = GameCanvas.dotVec(direction, pathVector);
        if (projectedLength < 0) {
            return 0x7fffffff;
        }
        int closestSquared = pathDistanceSquared - (int) ((projectedLength * (long) projectedLength) >> 14);
        if (closestSquared > radiusSquared) {
            return 0x7fffffff;
        }
        projectedLength -= GameCanvas.sqrtFixed(radiusSquared - closestSquared);
        if (projectedLength > velocityLength) {
            return 0x7fffffff;
        }
        // Same fixed-point time formula as timeToImpact; a negative time becomes 1.
        int projectedTime = timeStep * (int) ((((long) projectedLength << 28) / velocityLength) >> 14) >> 14;
        if (projectedTime < 0) {
            projectedTime = 1;
        }
        return projectedTime;
    }

    /**
     * Like bounceOffCushion, but the normal runs from the actor to pointActor's position, and no sideSpin is
     * applied.
     */
    public static void bounceOffPoint(Actor movingActor, Actor pointActor) {
        if (movingActor.speed == 0) {
            return;
        }
        int[] normalPoint = new int[2];
        normalPoint[0] = pointActor.posX - movingActor.posX;
        normalPoint[1] = pointActor.posY - movingActor.posY;
        GameCanvas.normalizeVec(normalPoint);
        GameCanvas.mulVec(movingActor.heading, movingActor.speed);
        int movingDirection = GameCanvas.dotVec(normalPoint, movingActor.heading);
        GameCanvas.mulVec(normalPoint, -movingDirection << 1);
        GameCanvas.addVec(movingActor.heading, normalPoint);
        movingDirection = (int) ((((long) movingDirection << 28) / movingActor.speed) >> 14);
        int directionBias = movingDirection;
        directionBias = (int) ((directionBias * 8028L) >> 14);
        movingDirection = 16384 - directionBias;
        GameCanvas.mulVec(movingActor.heading, movingDirection);
        movingActor.speed = GameCanvas.lenVec(movingActor.heading);
        if (movingActor.speed != 0) {
            GameCanvas.divVec(movingActor.heading, movingActor.speed);
        }
    }
}

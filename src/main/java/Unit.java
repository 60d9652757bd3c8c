public class Unit {
    public int slotIndex;

    public Unit partner;

    public int[] aimVector;

    // Unit pairs matching the entries of distances
    public static Unit[][] pairs = new Unit[7][2];

    public Unit next;

    public int[] force;

    public int speed;

    public int posX;

    public boolean needsUpdate;

    public static int blockedMask;

    public int weight = 3;

    public boolean catchupMode;

    public boolean finished;

    public int timeout;

    public Sprite controller;

    public int[] boundsMin;
    public int[] boundsMax;

    public static int searchRange;

    public Unit snapshot;

    public int kind;

    public int posY;

    public int countdown;

    public int drift;

    public static Unit fallbackMarker = new Unit(256, null);

    public int[] velocity;

    public static Unit reflectionTarget;

    public static int pairCount;

    public static Unit[] cellMarkers = new Unit[24];

    // Pending contact times, sorted ascending
    public static int[] distances = new int[7];

    public static Unit[] spareList = new Unit[0];

    public int[] heading;

    public Unit target;

    public static Unit[] borderMarkers = new Unit[12];

    public static int allowedSlotMask;

    public static Unit unitList;

    public static int frameTimer;

    public static Unit collisionAnchor;

    public static Unit[] reserveList = new Unit[0];

    public static Unit pickupList;

    public static int allowedMask;

    public static Unit exitMarker = new Unit(128, null);

    public static int resetCountdown;

    public static Unit targetList;

    public static Unit bulletList;

    public static Unit unitTail;

    /**
     * Per-frame sprite update for kind 1 units, the slot 66 sprite and kind 512 sprites. Screen y
     * is -(posY >> 14) + boardY, so posY grows upward on screen.
     */
    public void updateAi() {
        if (kind == 1) {
            if (countdown > 0) {
                if (controller.layer == 1) {
                    controller.setLayer(2);
                }
                // Sequence 3 while countdown exceeds twice timeout, 4 in the middle band, 3 again
                // in the last band.
                if (countdown > (timeout << 1)) {
                    controller.setSequence(3);
                } else if (countdown > timeout) {
                    controller.setSequence(4);
                } else {
                    controller.setSequence(3);
                }
            } else if (catchupMode) {
                if (!finished) {
                    approachTarget();
                }
            } else if ((speed == 0) && (force[0] == 0) && (force[1] == 0)) {
                if (controller.sequenceIndex == 0) {
                    // nextInt() & 0x3 is 0 to 3 even for negative values, so slots above 8 pick an
                    // idle sequence from 2 to 5.
                    controller.setSequence(slotIndex > 8 ? 2 + (GameCanvas.random.nextInt() & 0x3) : 2);
                }
            } else if (controller.sequenceIndex != 0) {
                controller.setSequence(0);
            }
            controller.setPosition((posX >> 14) + GameCanvas.boardX, -(posY >> 14) + GameCanvas.boardY);
        } else if (slotIndex == 66) {
            switch (controller.sequenceIndex) {
                case 0:
                    // Moves a third of the remaining gap per frame. Integer division gives 0 once
                    // the gap is under 3 pixels on both axes, and the sprite then snaps onto the
                    // actor.
                    int moveX = ((GameCanvas.activeActor.posX >> 14) + GameCanvas.boardX - controller.x) / 3;
                    int moveY = (-(GameCanvas.activeActor.posY >> 14) - controller.y + GameCanvas.boardY) / 3;
                    controller.setPosition(controller.x + moveX, controller.y + moveY);
                    if ((moveX == 0) && (moveY == 0)) {
                        GameCanvas.activeActor.controller.active = false;
                        controller.setPosition((GameCanvas.activeActor.posX >> 14) + GameCanvas.boardX, -(GameCanvas.activeActor.posY >> 14) + GameCanvas.boardY);
                        controller.setSequence(1);
                    }
                    break;
                case 1:
                    GameCanvas.activeActor.controller.active = false;
                    if (!GameCanvas.moveDone) {
                        // Same easing for activeActor toward its boundsMin; pixel steps are
                        // shifted back to 14-bit positions with y negated.
                        int spawnMoveX = ((GameCanvas.activeActor.boundsMin[0] >> 14) + GameCanvas.boardX - controller.x) / 3;
                        int spawnMoveY = (-(GameCanvas.activeActor.boundsMin[1] >> 14) - controller.y + GameCanvas.boardY) / 3;
                        GameCanvas.activeActor.setPosition(GameCanvas.activeActor.posX + (spawnMoveX << 14), GameCanvas.activeActor.posY + (-spawnMoveY << 14));
                        if ((GameCanvas.activeActor != null) && (controller != null)) {
                            controller.setPosition((GameCanvas.activeActor.posX >> 14) + GameCanvas.boardX, -(GameCanvas.activeActor.posY >> 14) + GameCanvas.boardY);
                        }
                        if ((spawnMoveX == 0) && (spawnMoveY == 0)) {
                            GameCanvas.activeActor.setPosition(GameCanvas.activeActor.boundsMin[0], GameCanvas.activeActor.boundsMin[1]);
                            GameCanvas.moveDone = true;
                        }
                    } else {
                        controller.setPosition((GameCanvas.activeActor.posX >> 14) + GameCanvas.boardX, -(GameCanvas.activeActor.posY >> 14) + GameCanvas.boardY);
                    }
                    break;
            }
        } else if (kind == 512) {
            switch (controller.sequenceIndex) {
                case 3:
                    controller.active = false;
                    GameCanvas.fixedScale += 32768;
                    break;
                case 8:
                    controller.active = false;
                    GameCanvas.fixedScale -= 40960;
                    // fixedScale never falls below 40960 here.
                    if (GameCanvas.fixedScale < 40960) {
                        GameCanvas.fixedScale = 40960;
                    }
                    break;
                case 9:
                    controller.active = false;
                    GameCanvas.fixedScale += 40960;
                    break;
                case 4:
                    GameCanvas.fixedScale -= (GameCanvas.bossDefeated) ? 1638400 : 245760;
                    if (GameCanvas.fixedScale < 40960) {
                        GameCanvas.fixedScale = 40960;
                    }
                    break;
                case 10:
                    controller.active = false;
                    GameCanvas canvas = GameMidlet.canvas;
                    GameCanvas.timeLeft -= GameCanvas.frameDelta;
                    // Running out of time or Sprite.maxValue reaching zero moves to sequence 11,
                    // which, like 10, skips the placement below.
                    if ((GameCanvas.timeLeft <= 0) || (Sprite.maxValue <= 0)) {
                        Sprite.maxValue = 0;
                        frameTimer = 0;
                        controller.sequenceIndex = 11;
                    }
                    break;
                case 5:
                    controller.active = false;
                    GameCanvas.fixedScale = 131072;
                    GameCanvas.fixedScale = 131072 + (GameCanvas.hitChance * 30);
                    break;
            }
            if ((controller.sequenceIndex != 10) && (controller.sequenceIndex != 11)) {
                // Places the sprite fixedScale behind the player, opposite the direction of
                // aimVector.
                int[] offsetVec = GameCanvas.copyVec(GameCanvas.aimVector);
                GameCanvas.normalizeVec(offsetVec);
                GameCanvas.scaleVec(offsetVec, -GameCanvas.fixedScale);
                controller.setPosition((GameCanvas.playerActor.posX + offsetVec[0] >> 14) + GameCanvas.boardX, -(GameCanvas.playerActor.posY + offsetVec[1] >> 14) + GameCanvas.boardY);
            }
        }
    }

    /**
     * Halves the gap to target each call until isNearTarget holds, then plays sequence 1. Once
     * that sequence reaches its last frame, finished is set and the sprite leaves its list. A null
     * target goes straight to sequence 1.
     */
    public void approachTarget() {
        if (controller.sequenceIndex == 1) {
            if (!finished && controller.isLastFrame()) {
                finished = true;
                controller.removeFromList();
                return;
            }
        } else {
            if ((target != null) && !isNearTarget()) {
                int dx = target.posX - posX;
                int dy = target.posY - posY;
                posX += dx >> 1;
                posY += dy >> 1;
                return;
            }
            controller.setSequence(1);
        }
    }

    /**
     * 200704 is 57344² >> 14.
     */
    public boolean isNearTarget() {
        int[] offset = new int[2];
        offset[0] = target.posX - posX;
        offset[1] = target.posY - posY;
        return GameCanvas.vecLengthSquared(offset) < 200704;
    }

    /**
     * Puts the unit at the head of the list for its kind: 1 unitList, 2 targetList, 8 bulletList,
     * 16 pickupList, 128 the exitMarker chain. Kind 512 and other kinds are not listed. Each call
     * also resets the static searchRange.
     */
    public Unit(int kind, Sprite controller) {
        this.kind = kind;
        searchRange = 567488;
        switch (this.kind) {
            case 1:
                boundsMin = new int[2];
                boundsMax = new int[2];
                heading = GameCanvas.newVec(0, 0);
                velocity = new int[2];
                force = new int[2];
                next = unitList;
                unitList = this;
                // The snapshot is built before controller and slotIndex are set, so it holds null
                // and 0 for them until saveSnapshots overwrites it.
                snapshot = new Unit(this);
                snapshot.next = unitTail;
                unitTail = snapshot;
                break;
            case 2:
                boundsMin = new int[2];
                next = targetList;
                targetList = this;
                break;
            case 8:
                boundsMin = new int[2];
                boundsMax = new int[2];
                heading = GameCanvas.newVec(0, 0);
                aimVector = new int[2];
                next = bulletList;
                bulletList = this;
                break;
            case 16:
                next = pickupList;
                pickupList = this;
                break;
            case 128:
                next = exitMarker;
                exitMarker = this;
                break;
            case 512:
                boundsMin = new int[2];
                boundsMax = new int[2];
                break;
        }
        if (controller != null) {
            this.controller = controller;
            slotIndex = this.controller.kind;
        }
    }

    /**
     * Builds a new unit without putting it in any list; slotIndex is not copied.
     */
    public Unit(Unit source) {
        controller = source.controller;
        partner = source.partner;
        finished = source.finished;
        weight = source.weight;
        kind = source.kind;
        posX = source.posX;
        posY = source.posY;
        catchupMode = source.catchupMode;
        countdown = source.countdown;
        timeout = source.timeout;
        drift = source.drift;
        target = source.target;
        searchRange = 567488;
        speed = source.speed;
        if (source.heading != null) {
            heading = GameCanvas.copyVec(source.heading);
        }
        if (source.velocity != null) {
            velocity = GameCanvas.copyVec(source.velocity);
        }
        if (source.force != null) {
            force = GameCanvas.copyVec(source.force);
        }
        if (source.boundsMin != null) {
            boundsMin = GameCanvas.copyVec(source.boundsMin);
        }
        if (source.boundsMax != null) {
            boundsMax = GameCanvas.copyVec(source.boundsMax);
        }
        if (source.aimVector != null) {
            aimVector = GameCanvas.copyVec(source.aimVector);
        }
    }

    /**
     * Only kind 1 copies motion state, writing into this unit's existing heading, velocity and
     * force arrays, so both units must already have them.
     */
    public void copyFrom(Unit source) {
        slotIndex = source.slotIndex;
        controller = source.controller;
        partner = source.partner;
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
                catchupMode = source.catchupMode;
                countdown = source.countdown;
                timeout = source.timeout;
                drift = source.drift;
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
     * countdown runs, the unit moves at a third of that. E.g. heading 16384, speed 32768, timeStep
     * 16: 32768 × 16 >> 10 = 512.
     */
    public void integrate(int timeStep) {
        if (countdown == 0) {
            velocity[0] = ((int) (((long) heading[0] * (long) speed) >> 14) * timeStep) >> 10;
            velocity[1] = ((int) (((long) heading[1] * (long) speed) >> 14) * timeStep) >> 10;
            return;
        }
        // Countdown ends this step. countdown is already 0, so timeToBody makes a rest test of the
        // player unit against static targets, and the first hit starts a chase.
        if (countdown <= timeStep) {
            countdown = 0;
            timeout = 0;
            target = null;
            for (Unit candidate = targetList; candidate != null; candidate = candidate.next) {
                if (timeToBody(countdown, GameCanvas.playerActor, candidate) == 0) {
                    GameCanvas.applyPairEffect(GameCanvas.playerActor, candidate);
                    startChase(GameCanvas.playerActor, candidate);
                    catchupMode = true;
                    break;
                }
            }
            // Within 40960 of the board limits the unit stops and exitMarker's effect runs;
            // elsewhere fallbackMarker's effect runs and speed halves.
            if (!catchupMode && ((posX - 40960 <= 180224) || (posX + 40960 >= 1310720) || (-posY - 40960 <= 163840) || (-posY + 40960 >= 2539520))) {
                speed = 0;
                GameCanvas.applyPairEffect(GameCanvas.playerActor, exitMarker);
                catchupMode = true;
            } else if (!catchupMode) {
                GameCanvas.applyPairEffect(GameCanvas.playerActor, fallbackMarker);
                speed >>= 1;
            }
        } else {
            countdown -= timeStep;
        }
        velocity[0] = ((int) (((long) heading[0] * (long) speed) >> 14) / 3 * timeStep) >> 10;
        velocity[1] = ((int) (((long) heading[1] * (long) speed) >> 14) / 3 * timeStep) >> 10;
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
            // 16384 stop the unit.
            speed -= (int) ((196608L * (long) timeStep) >> 14);
            if (speed < 16384) {
                speed = 0;
                velocity[0] = 0;
                velocity[1] = 0;
            }
        }
        if ((force[0] != 0) || (force[1] != 0)) {
            int initialForce = GameCanvas.vecLength(force);
            int friction;
            if (initialForce != 0) {
                int[] frictionDelta = new int[2];
                frictionDelta[0] = -force[0];
                frictionDelta[1] = -force[1];
                GameCanvas.divVec(frictionDelta, initialForce);
                // Force shrinks along its own direction by 150 per rescaled unit (2457600 >> 14)
                // and never passes zero; a rescaled 256 removes 38400.
                friction = (int) ((2457600L * (long) timeStep) >> 14);
                GameCanvas.scaleVec(frictionDelta, friction);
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
            GameCanvas.scaleVec(appliedForce, timeStep);
            GameCanvas.scaleVec(heading, speed);
            GameCanvas.addVec(heading, appliedForce);
            speed = GameCanvas.vecLength(heading);
            if (speed != 0) {
                GameCanvas.divVec(heading, speed);
            }
        }
    }

    public boolean isMoving() {
        return (speed != 0) || (force[0] != 0) || (force[1] != 0);
    }

    public static void advanceUnits(int remainingTime) {
        solveCollisions(unitList, remainingTime);
    }

    public static void resetPairs() {
        allowedSlotMask = 0xffffffff;
        pairCount = 0;
        resetCountdown = 0xffffffff;
    }

    /**
     * Splits remainingTime into intervals that end at each earliest contact. Each pass moves every
     * unit up to the first contact, resolves that one pair, then trims the sorted list so only the
     * slots touched by that pair are searched again. When no listed contact falls inside the
     * remaining budget, all units move the rest of the way, run their AI, and the method returns.
     */
    public static void solveCollisions(Unit firstActor, int remainingTime) {
        int timeBudget = remainingTime;
        resetPairs();
        while (timeBudget > 0) {
            findNearestPair(firstActor, timeBudget, true, true, true);
            int pairResult = distances[0];
            collisionAnchor = pairs[0][0];
            reflectionTarget = pairs[0][1];
            // A contact exactly at timeBudget still counts as a collision.
            int collisionTimeStep = ((pairCount > 0) && (pairResult <= timeBudget)) ? 1 : 0;
            Unit movingActor = firstActor;
            while (movingActor != null) {
                if (collisionTimeStep != 0) {
                    movingActor.integrate(pairResult);
                    movingActor.step(pairResult);
                } else {
                    // No integrate here: findNearestPair already sized each velocity for
                    // timeBudget, so step covers exactly the remaining time.
                    movingActor.step(timeBudget);
                    movingActor.updateAi();
                }
                // Marks the velocity stale so the next search recomputes it for the new budget.
                movingActor.needsUpdate = true;
                movingActor = movingActor.next;
            }
            if (collisionTimeStep == 0) {
                return;
            }
            GameCanvas.applyPairEffect(collisionAnchor, reflectionTarget);
            switch (reflectionTarget.kind) {
                case 1:
                    resolveHeadOn(collisionAnchor, reflectionTarget);
                    break;
                case 2:
                    startChase(collisionAnchor, reflectionTarget);
                    break;
                case 8:
                    deflect(collisionAnchor, reflectionTarget);
                    break;
                case 16:
                    reflect(collisionAnchor, reflectionTarget);
                    break;
                case 32:
                    deflect(collisionAnchor, reflectionTarget);
                    break;
                case 64:
                    deflect(collisionAnchor, reflectionTarget);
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
                Unit dominantActor = pairs[0][0];
                Unit affectedActor = pairs[0][1];
                // Compacts the list in place. Entry 0, the resolved pair, is always skipped. Also
                // skipped are entries whose second unit is the resolved first unit and, when the
                // second unit is kind 1, every entry that names it. Survivors keep their order and
                // have pairResult subtracted so their times count from the new start. E.g. times
                // {4, 9, 12} with 4 resolved and nothing else removed become {5, 8}, and the freed
                // tail slots are set to 0x7fffffff.
                int insertIndex = 0;
                int readIndex = 0;
                int pairCapacity = pairCount;
                while (insertIndex < pairCapacity) {
                    readIndex++;
                    while ((readIndex < pairCapacity) && ((pairs[readIndex][1] == dominantActor) || ((affectedActor.kind == 1) && ((pairs[readIndex][0] == affectedActor) || (pairs[readIndex][1] == affectedActor))))) {
                        readIndex++;
                        pairCount--;
                    }
                    if (readIndex == pairCapacity) {
                        for (; insertIndex < pairCapacity; insertIndex++) {
                            distances[insertIndex] = 0x7fffffff;
                        }
                        break;
                    } else {
                        distances[insertIndex] = distances[readIndex] - pairResult;
                        pairs[insertIndex][0] = pairs[readIndex][0];
                        pairs[insertIndex][1] = pairs[readIndex][1];
                        insertIndex++;
                    }
                }
                // Accounts for entry 0; removals found in the loop were already subtracted.
                pairCount--;
                timeBudget -= pairResult;
            } else {
                resetPairs();
                timeBudget -= pairResult;
            }
        }
    }

    public static void computeBlockedMask(Unit sourceActor) {
        allowedMask = 0xffffff;
        int rightEdge = sourceActor.posX + 40960;
        int leftEdge = sourceActor.posX - 40960;
        int topEdge = sourceActor.posY + 40960;
        int bottomEdge = sourceActor.posY - 40960;
        if (sourceActor.heading[0] < 0) {
            allowedMask &= (rightEdge < borderMarkers[1].posX) ? 0xf81e78 : 0xfffe7f;
        } else {
            allowedMask &= (leftEdge > borderMarkers[0].posX) ? 0x7e3c7 : 0xfff3ff;
        }
        boolean movingDown = sourceActor.heading[1] < 0;
        if (movingDown) {
            if (topEdge < borderMarkers[4].posY) {
                allowedMask &= 0x1e070c;
            } else if (topEdge < borderMarkers[3].posY) {
                allowedMask &= 0x3f071e;
            } else if (topEdge < borderMarkers[2].posY) {
                allowedMask &= 0x7f8f9e;
            } else {
                allowedMask &= 0xffffbf;
            }
        } else if (bottomEdge > borderMarkers[3].posY) {
            allowedMask &= 0x8078e1;
        } else if (bottomEdge > borderMarkers[4].posY) {
            allowedMask &= 0xc0f8f3;
        } else if (bottomEdge > borderMarkers[5].posY) {
            allowedMask &= 0xe1fdf3;
        } else {
            allowedMask &= 0xfffdff;
        }
    }

    /**
     * Keeps distances and pairs sorted ascending with at most 7 entries; an equal time goes after
     * the existing ones. When full, a cost not below the last entry is discarded, otherwise the
     * last entry falls off. E.g. a full list ending in 20 given cost 15 drops 20 and slots 15 in
     * order.
     */
    public static void insertPair(int timeCost, Unit firstActor, Unit secondActor) {
        int insertIndex = pairCount - 1;
        // The first overflow starts the countdown that solveCollisions uses to force a full
        // rebuild.
        if (pairCount == 7) {
            if (resetCountdown == 0xffffffff) {
                resetCountdown = 7;
            }
            if (timeCost >= distances[insertIndex]) {
                return;
            }
            // Starts one slot lower so the shift loop never writes index 7.
            insertIndex--;
        }
        while ((insertIndex >= 0) && (timeCost < distances[insertIndex])) {
            distances[insertIndex + 1] = distances[insertIndex];
            pairs[insertIndex + 1][0] = pairs[insertIndex][0];
            pairs[insertIndex + 1][1] = pairs[insertIndex][1];
            insertIndex--;
        }
        insertIndex++;
        distances[insertIndex] = timeCost;
        pairs[insertIndex][0] = firstActor;
        pairs[insertIndex][1] = secondActor;
        if (pairCount < 7) {
            pairCount++;
        }
    }

    // Finds the earliest contact of the listed units and records it in collisionAnchor/reflectionTarget
    public static int findNearestPair(Unit firstActor, int timeStep, boolean resyncNeeded, boolean includeStaticTargets, boolean checkAllPairs) {
        int actorRadius = searchRange;
        int nearbyRadius = searchRange;
        int closestTime = 0x7fffffff;
        // Shifted before first use, so the first listed unit takes bit 1 of blockedMask and bit 0
        // is never set here.
        int actorMask = 1;
        Unit sourceActor = firstActor;
        while (sourceActor != null) {
            actorMask <<= 1;
            if (resyncNeeded && sourceActor.needsUpdate) {
                sourceActor.integrate(timeStep);
                sourceActor.needsUpdate = false;
            }
            // Queues the previous source unit's best contact before the search moves on to this
            // unit.
            if (checkAllPairs && (closestTime != 0x7fffffff)) {
                insertPair(closestTime, collisionAnchor, reflectionTarget);
                closestTime = 0x7fffffff;
            }
            if (!checkAllPairs || ((allowedSlotMask & (1 << sourceActor.slotIndex)) != 0)) {
                if (sourceActor.catchupMode) {
                    if (!sourceActor.finished) {
                        blockedMask |= actorMask;
                        expandBorders(sourceActor.boundsMax[0], sourceActor.boundsMax[1]);
                    }
                } else if (sourceActor.countdown > 0) {
                    blockedMask |= actorMask;
                    expandBorders(sourceActor.boundsMax[0], sourceActor.boundsMax[1]);
                } else {
                    boolean actorMoving = !((sourceActor.speed == 0) && (sourceActor.force[0] == 0) && (sourceActor.force[1] == 0));
                    if (actorMoving) {
                        blockedMask |= actorMask;
                        expandBorders(sourceActor.boundsMax[0], sourceActor.boundsMax[1]);
                    }
                    // leftEdge holds the larger x of the swept span and rightEdge the smaller;
                    // likewise bottomEdge is the larger y and topEdge the smaller. The overlap
                    // tests below rely on this order.
                    int leftEdge = (sourceActor.velocity[0] > 0) ? (sourceActor.posX + sourceActor.velocity[0]) : sourceActor.posX;
                    int rightEdge = (sourceActor.velocity[0] > 0) ? sourceActor.posX : (sourceActor.posX + sourceActor.velocity[0]);
                    int bottomEdge = (sourceActor.velocity[1] > 0) ? (sourceActor.posY + sourceActor.velocity[1]) : sourceActor.posY;
                    int topEdge = (sourceActor.velocity[1] > 0) ? sourceActor.posY : (sourceActor.posY + sourceActor.velocity[1]);
                    Unit targetActor;
                    // With a restricted slot mask each source is tested against the whole list, so
                    // partners listed before it are covered too.
                    if (checkAllPairs && (allowedSlotMask != 0xffffffff)) {
                        targetActor = firstActor;
                    } else {
                        targetActor = sourceActor.next;
                    }
                    while (targetActor != null) {
                        // Avoids testing a pair twice: when both units are in allowed slots, the
                        // pair is tested only from the unit with the higher slotIndex.
                        if (!checkAllPairs || (allowedSlotMask == 0xffffffff) || (sourceActor.slotIndex > targetActor.slotIndex) || ((allowedSlotMask & (1 << targetActor.slotIndex)) == 0)) {
                            if (resyncNeeded && targetActor.needsUpdate) {
                                targetActor.integrate(timeStep);
                                targetActor.needsUpdate = false;
                            }
                            if (!targetActor.catchupMode && (targetActor != sourceActor) && (targetActor.countdown <= 0)) {
                                boolean targetMoving = !((targetActor.speed == 0) && (targetActor.force[0] == 0) && (targetActor.force[1] == 0));
                                if (targetMoving || actorMoving) {
                                    // With distanceLimited, only partners inside a square of
                                    // half-width searchRange (567488) around the source are
                                    // considered.
                                    if (!GameCanvas.distanceLimited || (((sourceActor.posY - targetActor.posY >= 0) ? (sourceActor.posY - targetActor.posY) : -(sourceActor.posY - targetActor.posY)) <= nearbyRadius) && (((sourceActor.posX - targetActor.posX >= 0) ? (sourceActor.posX - targetActor.posX) : -(sourceActor.posX - targetActor.posX)) <= nearbyRadius)) {
                                        int targetLeft = (targetActor.velocity[0] > 0) ? (targetActor.posX + targetActor.velocity[0]) : targetActor.posX;
                                        int targetRight = (targetActor.velocity[0] > 0) ? targetActor.posX : (targetActor.posX + targetActor.velocity[0]);
                                        int targetBottom = (targetActor.velocity[1] > 0) ? (targetActor.posY + targetActor.velocity[1]) : targetActor.posY;
                                        int targetTop = (targetActor.velocity[1] > 0) ? targetActor.posY : (targetActor.posY + targetActor.velocity[1]);
                                        // Swept boxes padded by 40960 on each unit must overlap
                                        // before the exact swept-circle test runs.
                                        if ((leftEdge + 40960 >= targetRight - 40960) && (targetLeft + 40960 >= rightEdge - 40960) && (bottomEdge + 40960 >= targetTop - 40960) && (targetBottom + 40960 >= topEdge - 40960)) {
                                            int impactTime = timeToImpact(timeStep, sourceActor, targetActor);
                                            if (impactTime < 0x7fffffff) {
                                                if (impactTime < closestTime) {
                                                    closestTime = impactTime;
                                                    collisionAnchor = sourceActor;
                                                    reflectionTarget = targetActor;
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
                    // If no unit contact was found, static targets and the board parts are always
                    // searched.
                    if (closestTime == 0x7fffffff) {
                        includeStaticTargets = true;
                    }
                    // With clampBounds, static parts are searched only near the board limits,
                    // which are the same 163840, 2539520 (on -posY) and 180224, 1310720 (on posX)
                    // as the edge test in integrate.
                    if (actorMoving
                            && includeStaticTargets
                            && (!GameCanvas.clampBounds
                            || (-sourceActor.posY <= 163840 + actorRadius)
                            || (-sourceActor.posY >= 2539520 - actorRadius)
                            || (sourceActor.posX <= 180224 + actorRadius)
                            || (sourceActor.posX >= 1310720 - actorRadius))) {
                        Unit targetItem = targetList;
                        while (targetItem != null) {
                            if (!GameCanvas.distanceLimited || (((sourceActor.posY - targetItem.posY >= 0) ? (sourceActor.posY - targetItem.posY) : -(sourceActor.posY - targetItem.posY)) <= actorRadius) && (((sourceActor.posX - targetItem.posX >= 0) ? (sourceActor.posX - targetItem.posX) : -(sourceActor.posX - targetItem.posX)) <= actorRadius)) {
                                // Targets use a half-extent of 98304 here, matching timeToBody's
                                // contact distance (98304² >> 14 = 589824).
                                if ((leftEdge + 40960 >= targetItem.posX - 98304)
                                        && (targetItem.posX + 98304 >= rightEdge - 40960)
                                        && (bottomEdge + 40960 >= targetItem.posY - 98304)
                                        && (targetItem.posY + 98304 >= topEdge - 40960)) {
                                    int targetHitTime = timeToBody(timeStep, sourceActor, targetItem);
                                    if (targetHitTime < 0x7fffffff) {
                                        if (targetHitTime < closestTime) {
                                            closestTime = targetHitTime;
                                            collisionAnchor = sourceActor;
                                            reflectionTarget = targetItem;
                                        }
                                        if ((closestTime == 0) && !checkAllPairs) {
                                            return closestTime;
                                        }
                                    }
                                }
                            }
                            targetItem = targetItem.next;
                        }
                        computeBlockedMask(sourceActor);
                        Unit boundsProbe = null;
                        int cellMask = -1;
                        // Maps cells to bits of allowedMask: cells 0-17 share bits 0-5 in groups
                        // of three, and cells 18-23 take bits 6-11 one each. E.g. cell 4 uses bit
                        // 1, cell 19 uses bit 7.
                        for (int cellIndex = 0; cellIndex < 24; cellIndex++) {
                            if ((cellMask >= 6) || (cellIndex % 3 == 0)) {
                                cellMask++;
                            }
                            if ((allowedMask & (1 << cellMask)) != 0) {
                                Unit cellMarker = cellMarkers[cellIndex];
                                // By operator precedence this reads (both y ends within range) OR
                                // (both x ends within range).
                                if (!GameCanvas.distanceLimited || (((sourceActor.posY - cellMarker.boundsMin[1] >= 0) ? (sourceActor.posY - cellMarker.boundsMin[1]) : -(sourceActor.posY - cellMarker.boundsMin[1])) <= actorRadius) && (((sourceActor.posY - cellMarker.boundsMax[1] >= 0) ? (sourceActor.posY - cellMarker.boundsMax[1]) : -(sourceActor.posY - cellMarker.boundsMax[1])) <= actorRadius) || (((sourceActor.posX - cellMarker.boundsMin[0] >= 0) ? (sourceActor.posX - cellMarker.boundsMin[0]) : -(sourceActor.posX - cellMarker.boundsMin[0])) <= actorRadius) && (((sourceActor.posX - cellMarker.boundsMax[0] >= 0) ? (sourceActor.posX - cellMarker.boundsMax[0]) : -(sourceActor.posX - cellMarker.boundsMax[0])) <= actorRadius)) {
                                    int boundsRight = (cellMarker.boundsMin[0] > cellMarker.boundsMax[0]) ? cellMarker.boundsMin[0] : cellMarker.boundsMax[0];
                                    int boundsLeft = (cellMarker.boundsMin[0] > cellMarker.boundsMax[0]) ? cellMarker.boundsMax[0] : cellMarker.boundsMin[0];
                                    int boundsTop = (cellMarker.boundsMin[1] > cellMarker.boundsMax[1]) ? cellMarker.boundsMin[1] : cellMarker.boundsMax[1];
                                    int boundsBottom = (cellMarker.boundsMin[1] > cellMarker.boundsMax[1]) ? cellMarker.boundsMax[1] : cellMarker.boundsMin[1];
                                    if ((leftEdge + 40960 >= boundsLeft)
                                            && (boundsRight >= rightEdge - 40960)
                                            && (bottomEdge + 40960 >= boundsBottom)
                                            && (boundsTop >= topEdge - 40960)) {
                                        int boundsHitTime = timeToBoundsHit(timeStep, sourceActor, cellMarker);
                                        if (boundsHitTime < 0x7fffffff) {
                                            if (boundsHitTime < closestTime) {
                                                closestTime = boundsHitTime;
                                                collisionAnchor = sourceActor;
                                                reflectionTarget = cellMarker;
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
                        // Border markers use mask bits 12..23
                        int borderMask = 12;
                        for (int borderIndex = 0; borderIndex < 12; borderIndex++) {
                            if ((allowedMask & (1 << borderMask++)) == 0) {
                                continue;
                            }
                            Unit borderMarker = borderMarkers[borderIndex];
                            if (!GameCanvas.distanceLimited || (((sourceActor.posY - borderMarker.posY >= 0) ? (sourceActor.posY - borderMarker.posY) : -(sourceActor.posY - borderMarker.posY)) <= actorRadius) && (((sourceActor.posX - borderMarker.posX >= 0) ? (sourceActor.posX - borderMarker.posX) : -(sourceActor.posX - borderMarker.posX)) <= actorRadius)) {
                                if ((leftEdge + 40960 >= borderMarker.posX)
                                        && (borderMarker.posX >= rightEdge - 40960)
                                        && (bottomEdge + 40960 >= borderMarker.posY)
                                        && (borderMarker.posY >= topEdge - 40960)) {
                                    int pointHitTime = timeToPoint(timeStep, sourceActor, borderMarker);
                                    if (pointHitTime < 0x7fffffff) {
                                        if (pointHitTime < closestTime) {
                                            closestTime = pointHitTime;
                                            collisionAnchor = sourceActor;
                                            reflectionTarget = borderMarker;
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
        // Queues the last source unit's contact, which the loop top never reached.
        if (checkAllPairs && (closestTime != 0x7fffffff)) {
            insertPair(closestTime, collisionAnchor, reflectionTarget);
        }
        return closestTime;
    }

    /**
     * Swept-circle test between two units over timeStep. Returns 0x7fffffff for no contact,
     * otherwise a time in the units of timeStep. With timeStep 0 it only checks present overlap.
     * 409600 is (2 × 40960)² >> 14, the squared contact distance for two half-extents of 40960.
     */
    public static int timeToImpact(int timeStep, Unit firstActor, Unit secondActor) {
        int collisionTime = 0x7fffffff;
        int radiusProduct = 0;
        int[] centerDelta = new int[2];
        centerDelta[0] = secondActor.posX - firstActor.posX;
        centerDelta[1] = secondActor.posY - firstActor.posY;
        int distanceSquared = GameCanvas.vecLengthSquared(centerDelta);
        if (timeStep == 0) {
            if (distanceSquared < 409600) {
                collisionTime = 0;
            }
        } else {
            int[] relativeVelocity = new int[2];
            relativeVelocity[0] = firstActor.velocity[0];
            relativeVelocity[1] = firstActor.velocity[1];
            GameCanvas.subVec(relativeVelocity, secondActor.velocity);
            // Only units closing on each other can collide; separating pairs report no contact.
            if (GameCanvas.dotVec(centerDelta, relativeVelocity) > 0) {
                int speedSquared = GameCanvas.vecLengthSquared(relativeVelocity);
                int speed;
                if (GameCanvas.dotVec(relativeVelocity, centerDelta) > 0) {
                    int[] direction = new int[2];
                    direction[0] = relativeVelocity[0];
                    direction[1] = relativeVelocity[1];
                    speed = GameCanvas.sqrt(speedSquared);
                    GameCanvas.divVec(direction, speed);
                    int actorsTouching = GameCanvas.dotVec(direction, centerDelta);
                    // Squared closest-approach distance: the squared centre distance less the
                    // squared projection onto the motion direction.
                    radiusProduct = distanceSquared - (int) ((actorsTouching * (long) actorsTouching) >> 14);
                    if (radiusProduct <= 409600) {
                        int entryDistance = actorsTouching - GameCanvas.sqrt(409600 - radiusProduct);
                        if (entryDistance <= speed) {
                            // Fraction of the step in 14-bit fixed point, scaled by timeStep. E.g.
                            // entryDistance 8192, speed 16384, timeStep 16: fraction 8192 (one
                            // half), time 16 × 8192 >> 14 = 8.
                            collisionTime = timeStep * (int) ((((long) entryDistance << 28) / (long) speed) >> 14) >> 14;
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
    public static void resolveHeadOn(Unit firstActor, Unit secondActor) {
        int[] impulse = new int[2];
        int[] delta = new int[2];
        GameCanvas.scaleVec(firstActor.heading, firstActor.speed);
        GameCanvas.scaleVec(secondActor.heading, secondActor.speed);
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
        GameCanvas.scaleVec(impulse, closingSpeed);
        GameCanvas.subVec(firstHeading, impulse);
        GameCanvas.addVec(secondHeading, impulse);
        // aimLocked keeps 15360/16384 (93.75%) of each velocity.
        if (GameCanvas.aimLocked) {
            GameCanvas.scaleVec(firstHeading, 15360);
            GameCanvas.scaleVec(secondHeading, 15360);
        }
        firstActor.speed = GameCanvas.vecLength(firstHeading);
        if (firstActor.speed != 0) {
            GameCanvas.divVec(firstHeading, firstActor.speed);
        }
        secondActor.speed = GameCanvas.vecLength(secondHeading);
        if (secondActor.speed != 0) {
            GameCanvas.divVec(secondHeading, secondActor.speed);
        }
    }

    /**
     * Points the chaser straight at the target with speed 5734/16384 (about 35%) of the distance,
     * clears force and enters catch-up mode. E.g. 163840 away gives speed about 57340.
     */
    public static void startChase(Unit chaserActor, Unit targetActor) {
        chaserActor.heading[0] = (int) (((targetActor.posX - chaserActor.posX) * 5734L) >> 14);
        chaserActor.heading[1] = (int) (((targetActor.posY - chaserActor.posY) * 5734L) >> 14);
        chaserActor.speed = GameCanvas.vecLength(chaserActor.heading);
        if (chaserActor.speed != 0) {
            GameCanvas.divVec(chaserActor.heading, chaserActor.speed);
        }
        chaserActor.force[0] = 0;
        chaserActor.force[1] = 0;
        chaserActor.target = targetActor;
        chaserActor.catchupMode = true;
    }

    public static int timeToBoundsHit(int timeStep, Unit firstActor, Unit secondActor) {
        return timeToBoundsEdge(timeStep, firstActor, secondActor.boundsMin, secondActor.boundsMax, secondActor.aimVector);
    }

    public static int timeToPoint(int timeStep, Unit firstActor, Unit secondActor) {
        int[] pathStart = new int[2];
        int[] pathEnd = new int[2];
        pathStart[0] = firstActor.posX;
        pathStart[1] = firstActor.posY;
        pathEnd[0] = secondActor.posX;
        pathEnd[1] = secondActor.posY;
        return sweepTime(pathStart, pathEnd, firstActor.velocity, timeStep, 40960, 102400);
    }

    /**
     * Mirrors the heading about pointActor.aimVector, adds movingActor.drift as a sideways push
     * and clears it. It then keeps 16384 − 0.49 × cos of the speed, where cos is the incoming
     * heading's component along the normal. A head-on hit (cos 16384) keeps 16384 − 8028 = 8356,
     * about 51%; a grazing hit keeps nearly all.
     */
    public static void deflect(Unit movingActor, Unit pointActor) {
        // The division by speed below needs a nonzero speed.
        if (movingActor.speed == 0) {
            return;
        }
        Unit boundActor = null;
        Unit nextPoint = null;
        int[] normalPoint = new int[2];
        int[] normalVector = new int[2];
        GameCanvas.scaleVec(movingActor.heading, movingActor.speed);
        normalPoint[0] = pointActor.heading[0];
        normalPoint[1] = pointActor.heading[1];
        normalVector[0] = pointActor.aimVector[0];
        normalVector[1] = pointActor.aimVector[1];
        int normalDot = GameCanvas.dotVec(movingActor.heading, normalVector);
        int speedScale = (int) ((((long) normalDot << 28) / movingActor.speed) >> 14);
        int reflectionScale = speedScale;
        speedScale = (int) ((reflectionScale * 8028L) >> 14);
        GameCanvas.scaleVec(normalVector, -normalDot << 1);
        GameCanvas.addVec(movingActor.heading, normalVector);
        normalPoint[0] = movingActor.heading[0];
        normalPoint[1] = movingActor.heading[1];
        GameCanvas.perpVec(normalPoint);
        GameCanvas.scaleVec(normalPoint, movingActor.drift);
        GameCanvas.addVec(movingActor.heading, normalPoint);
        movingActor.drift = 0;
        speedScale = 16384 - speedScale;
        GameCanvas.scaleVec(movingActor.heading, speedScale);
        movingActor.speed = GameCanvas.vecLength(movingActor.heading);
        if (movingActor.speed != 0) {
            GameCanvas.divVec(movingActor.heading, movingActor.speed);
        }
    }

    /**
     * Like timeToImpact but against a static target: only firstActor's velocity counts, and
     * contact is at 98304 (589824 = 98304² >> 14).
     */
    public static int timeToBody(int timeStep, Unit firstActor, Unit secondActor) {
        int collisionTime = 0x7fffffff;
        int[] centerDelta = new int[2];
        centerDelta[0] = secondActor.posX - firstActor.posX;
        centerDelta[1] = secondActor.posY - firstActor.posY;
        int distanceSquared = GameCanvas.vecLengthSquared(centerDelta);
        if (timeStep == 0) {
            if (distanceSquared < 589824) {
                collisionTime = 0;
            }
        } else {
            int[] velocity = firstActor.velocity;
            int velocitySquared = GameCanvas.vecLengthSquared(velocity);
            // Rejects units too far away to reach contact range within this step.
            if (distanceSquared - 589824 <= velocitySquared) {
                int[] direction = new int[2];
                direction[0] = velocity[0];
                direction[1] = velocity[1];
                int speed = GameCanvas.sqrt(velocitySquared);
                GameCanvas.divVec(direction, speed);
                int targetDot = GameCanvas.dotVec(direction, centerDelta);
                // Targets behind the direction of travel are never hit.
                if (targetDot > 0) {
                    int dot = distanceSquared - (int) ((targetDot * (long) targetDot) >> 14);
                    if (dot <= 589824) {
                        int entryDistance = GameCanvas.sqrt(589824 - dot);
                        entryDistance = targetDot - entryDistance;
                        if (entryDistance <= speed) {
                            collisionTime = timeStep * (int) ((((long) entryDistance << 28) / (long) speed) >> 14) >> 14;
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
     * Rest test (timeStep 0) against every unit not in catch-up and every static target.
     */
    public static boolean isOverlapping(Unit unit) {
        for (Unit other = unitList; other != null; other = other.next) {
            if (other != unit && !other.catchupMode && timeToImpact(0, unit, other) == 0) {
                return true;
            }
        }
        for (Unit candidate = targetList; candidate != null; candidate = candidate.next) {
            if (candidate != unit && timeToBody(0, unit, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every unit in unitList must have a snapshot; only the kind 1 constructor creates one.
     */
    public static void saveSnapshots() {
        Unit activeActor = unitList;
        while (activeActor != null) {
            activeActor.snapshot.copyFrom(activeActor);
            activeActor = activeActor.next;
        }
    }

    /**
     * One contact step for the list starting at unit, returning at the first contact at time 0.
     * Returns timeStep minus the contact time; a negative result means no contact inside timeStep,
     * and all units have then moved the full timeStep. The resyncNeeded argument is passed on as
     * includeStaticTargets; velocities are always resynced here.
     */
    public static int advance(Unit unit, int timeStep, boolean resyncNeeded) {
        int earliestTime = 0x7fffffff;
        int collisionTime = findNearestPair(unit, timeStep, true, resyncNeeded, false);
        timeStep -= collisionTime;
        // No contact gives collisionTime 0x7fffffff, so this branch also covers that case.
        if (timeStep < 0) {
            Unit residualActor = unit;
            while (residualActor != null) {
                // collisionTime + timeStep equals the original timeStep, for which the search
                // already sized the velocities.
                residualActor.step(collisionTime + timeStep);
                residualActor.needsUpdate = true;
                residualActor = residualActor.next;
            }
            return timeStep;
        }
        Unit movingActor = unit;
        while (movingActor != null) {
            movingActor.integrate(collisionTime);
            movingActor.step(collisionTime);
            movingActor.needsUpdate = true;
            movingActor = movingActor.next;
        }
        // Units are moved to the contact first, then the pair effect runs, then the response
        // changes heading and speed.
        GameCanvas.applyPairEffect(collisionAnchor, reflectionTarget);
        switch (reflectionTarget.kind) {
            case 1:
                resolveHeadOn(collisionAnchor, reflectionTarget);
                break;
            case 2:
                startChase(collisionAnchor, reflectionTarget);
                break;
            case 8:
                deflect(collisionAnchor, reflectionTarget);
                break;
            case 16:
                reflect(collisionAnchor, reflectionTarget);
                break;
            case 32:
                deflect(collisionAnchor, reflectionTarget);
                break;
            case 64:
                deflect(collisionAnchor, reflectionTarget);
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
        int speedSquared = (int) (((long) inputSpeed * (long) inputSpeed) >> 14);
        int dragSquared = (int) (((int) ((linearDrag * (long) dampingScale) >> 14) * 32768L) >> 14);
        int discriminant = GameCanvas.sqrt(speedSquared + dragSquared);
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
    public static void expandBorders(int x, int y) {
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
     * Time until a unit of half-extent 40960, moving by its velocity, touches the edge from
     * edgeStart to edgeEnd with normal vector. Returns 0x7fffffff for no hit.
     */
    public static int timeToBoundsEdge(int timeStep, Unit firstPoint, int[] edgeStart, int[] edgeEnd, int[] vector) {
        int hitTime = 0x7fffffff;
        // A unit within 2 whole units (integer parts after >> 14) of an axis-aligned edge line
        // gets time 1 at once, whatever its velocity or position along the edge.
        if (edgeStart[0] == edgeEnd[0]
                && ((((edgeStart[0] >> 14) - (firstPoint.posX >> 14)) >= 0) ? ((edgeStart[0] >> 14) - (firstPoint.posX >> 14)) : -((edgeStart[0] >> 14) - (firstPoint.posX >> 14))) < 2) {
            hitTime = 1;
            return hitTime;
        }
        if (edgeStart[1] == edgeEnd[1]
                && ((((edgeStart[1] >> 14) - (firstPoint.posY >> 14)) >= 0) ? ((edgeStart[1] >> 14) - (firstPoint.posY >> 14)) : -((edgeStart[1] >> 14) - (firstPoint.posY >> 14))) < 2) {
            hitTime = 1;
            return hitTime;
        }
        Unit reflectPoint = null;
        Unit startOffset = null;
        Unit endOffset = null;
        Unit bounds = null;
        int[] normal = new int[2];
        normal[0] = vector[0];
        normal[1] = vector[1];
        int[] velocity = new int[2];
        velocity[0] = firstPoint.velocity[0];
        velocity[1] = firstPoint.velocity[1];
        int velocityDot = GameCanvas.dotVec(normal, velocity);
        // Only motion along the normal can reach the edge.
        if (velocityDot > 0) {
            int[] startVector = new int[2];
            startVector[0] = edgeStart[0] - firstPoint.posX;
            startVector[1] = edgeStart[1] - firstPoint.posY;
            // Distance to the edge line along the normal, less the 40960 half-extent.
            int velocityThreshold = GameCanvas.dotVec(normal, startVector) - 40960;
            if (velocityDot >= velocityThreshold) {
                // Fraction of the step, in 14-bit fixed point, at which the unit's side reaches
                // the line; e.g. threshold 4096 and velocityDot 16384 give 4096, a quarter of the
                // step.
                int velocityTime = (int) ((((long) velocityThreshold << 28) / (long) velocityDot) >> 14);
                if (velocityTime >= 0) {
                    GameCanvas.scaleVec(velocity, velocityTime);
                    int[] projectedPosition = new int[2];
                    projectedPosition[0] = firstPoint.posX + velocity[0];
                    projectedPosition[1] = firstPoint.posY + velocity[1];
                    GameCanvas.scaleVec(normal, 40960);
                    GameCanvas.addVec(projectedPosition, normal);
                    // The contact point counts when it lies strictly inside the edge's span in x
                    // or in y.
                    if (((edgeStart[0] < edgeEnd[0]) ? ((edgeStart[0] < projectedPosition[0]) && (projectedPosition[0] < edgeEnd[0])) : ((edgeEnd[0] < projectedPosition[0]) && (projectedPosition[0] < edgeStart[0])))
                            || ((((edgeStart[1] < edgeEnd[1]) ? ((edgeStart[1] < projectedPosition[1]) && (projectedPosition[1] < edgeEnd[1])) : ((edgeEnd[1] < projectedPosition[1]) && (projectedPosition[1] < edgeStart[1]))) ? 1 : 0) != 0)) {
                        hitTime = (timeStep * velocityTime) >> 14;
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
     * point; callers pass a scratch array. yRadius is compared with squared lengths: timeToPoint
     * passes 102400, which is 40960² >> 14.
     */
    public static int sweepTime(int[] pathStart, int[] pathEnd, int[] velocity, int timeStep, int xRadius, int yRadius) {
        int[] pathVector = pathEnd;
        GameCanvas.subVec(pathVector, pathStart);
        int velocitySquared = GameCanvas.vecLengthSquared(velocity);
        int pathDistanceSquared = GameCanvas.vecLengthSquared(pathVector);
        if (pathDistanceSquared - yRadius > velocitySquared) {
            return 0x7fffffff;
        }
        int[] direction = new int[2];
        direction[0] = velocity[0];
        direction[1] = velocity[1];
        int velocityLength = GameCanvas.sqrt(velocitySquared);
        GameCanvas.divVec(direction, velocityLength);
        int projectedLength = GameCanvas.dotVec(direction, pathVector);
        if (projectedLength < 0) {
            return 0x7fffffff;
        }
        int movingDistance = pathDistanceSquared - (int) ((projectedLength * (long) projectedLength) >> 14);
        if (movingDistance > yRadius) {
            return 0x7fffffff;
        }
        projectedLength -= GameCanvas.sqrt(yRadius - movingDistance);
        if (projectedLength > velocityLength) {
            return 0x7fffffff;
        }
        // Same fixed-point time formula as timeToImpact; a negative time becomes 1.
        int projectedTime = timeStep * (int) ((((long) projectedLength << 28) / (long) velocityLength) >> 14) >> 14;
        if (projectedTime < 0) {
            projectedTime = 1;
        }
        return projectedTime;
    }

    /**
     * Like deflect, but the normal runs from the unit to pointActor's position, and no drift is
     * applied.
     */
    public static void reflect(Unit movingActor, Unit pointActor) {
        if (movingActor.speed == 0) {
            return;
        }
        int[] normalPoint = new int[2];
        normalPoint[0] = pointActor.posX - movingActor.posX;
        normalPoint[1] = pointActor.posY - movingActor.posY;
        GameCanvas.normalizeVec(normalPoint);
        GameCanvas.scaleVec(movingActor.heading, movingActor.speed);
        int movingDirection = GameCanvas.dotVec(normalPoint, movingActor.heading);
        GameCanvas.scaleVec(normalPoint, -movingDirection << 1);
        GameCanvas.addVec(movingActor.heading, normalPoint);
        movingDirection = (int) ((((long) movingDirection << 28) / movingActor.speed) >> 14);
        int directionBias = movingDirection;
        directionBias = (int) ((directionBias * 8028L) >> 14);
        movingDirection = 16384 - directionBias;
        GameCanvas.scaleVec(movingActor.heading, movingDirection);
        movingActor.speed = GameCanvas.vecLength(movingActor.heading);
        if (movingActor.speed != 0) {
            GameCanvas.divVec(movingActor.heading, movingActor.speed);
        }
    }
}

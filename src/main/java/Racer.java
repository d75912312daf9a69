/*
 * Models one car in a race: its stats, lateral lane and track tile position, speed, heading, item
 * queue, and the timers and frame counters behind its visual effects. Steering and braking arrive
 * as bits through applyControl. updateTurn turns heading from those bits, accelerate moves speed
 * toward getMaxSpeed, advance turns distance into tile steps that trigger pickups, item grants and
 * lap counting, and move shifts the lane and clamps it at the walls. Items wait in the two-entry
 * actionQueue until executeOrder spends the entry at index 1, and updateEffects ticks the shield,
 * slow, crash, stun and projectile animations those items start. hitMarkers, popupTimer, popupType
 * and spinPhase are static, so every Racer shares them, and each constructor or reset clears the
 * marker and popup state for all of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Racer {

    private CarCanvas game = null;
    /**
     * Racer hit by this car's item 2; reset clears it.
     */
    private Racer target = null;
    /**
     * Stats are indexed 0 to 3, and getStat adds the two arrays. The code reads index 0 as the top
     * speed for getMaxSpeed and acceleration, and index 2 as the turn rate. boostStats stays zero
     * except for role 7.
     */
    private short[] baseStats = null, boostStats = null;
    /**
     * Row into GameData.carStats and GameData.animationData2. Kind 4 trims the drawn shadow by 2
     * pixels, and kind 7 changes the layer order in drawCar.
     */
    public byte kind;
    /**
     * Several role values change behaviour: 7 randomises boostStats, 6 and 1 shift item use
     * counts, 4 can turn a crash into a shield, 3 lengthens frenzy, 0 speeds up the bonus, and 2
     * is passed to wakeFollowingCars.
     */
    public byte role;
    private boolean finished = false;
    private boolean human;
    /**
     * trackPos counts whole track tiles and wraps at the track length in advance. lane is the
     * lateral position, which move keeps inside the walls.
     */
    public int trackPos, lane;
    public byte lap = 0;
    /**
     * Grows by dt / 10 per accelerate call until the car finishes, so it is in units of ten dt.
     * Passing a milestone takes 300 off it.
     */
    private int raceTime = 0;
    /**
     * Race position, used from 1 upward to pick the item odds row and the marker sprite shown over
     * other cars.
     */
    public byte place = 0;
    /**
     * Where the car was last drawn. screenY includes the crash bounce but not the tilt offset.
     */
    public short screenX = 0, screenY = 0;
    /**
     * Anchor offset of the collision dust; collidesWith sets it for the human car and draw reads
     * it.
     */
    private byte[] bumpOffset = new byte[2];
    /**
     * Static rising score markers shared by every Racer. -1 is a free entry; any other value is
     * the pixel rise above the car.
     */
    private static byte[] hitMarkers = new byte[6];
    /**
     * Static popup shown above the human car. popupTimer is the rise in pixels or -1, and
     * popupType chooses what game.drawScore shows.
     */
    private static byte popupTimer = 0, popupType = 0;
    /**
     * Counts down by one per updateTurn call of a human car and stops at zero.
     */
    public byte cooldown = 0;
    /**
     * Each level adds 5 to the matching base stat, but only when applyUpgrades runs.
     */
    private byte[] upgradeLevels = new byte[4];
    public int speed = 0;
    /**
     * driftY holds a pending lateral push from nudge, which move pays out 20 units per call. bonus
     * is stored at 100 times the value getBonus reports, and pendingBonus is bonus still waiting
     * to drain in.
     */
    private int speedPenalty = 0, driftY = 0, driftX = 0, bonus = 0, pendingBonus = 0;
    private boolean inputChanged = false;
    /**
     * frenzyStart is the raceTime from which the current frenzy is measured. bonusClock collects
     * dt / 10 until it passes 100.
     */
    private int frenzyStart = 0, bonusClock = 0;
    /**
     * 0, 1 or 2, depending on how long a turn has been held. It picks the steering sprite frame,
     * and applyControl clears it.
     */
    private byte turnStage;
    /**
     * Each of these is an index into a frameSequences row or a table, with -1 meaning the effect
     * is off; tick instead cycles from 0 to 17.
     */
    private byte burstFrame = -1, tick = 0, rightWallFlash = -1, leftWallFlash = -1, dustFrame = -1, wheelFrameA = -1, wheelFrameB = -1, effectIndex = -1;
    public byte tailFrame = -1;
    /**
     * Progress inside the current tile, from 0 up to 155 once advance has run. getTiltOffset and
     * the slope lift in draw both scale with it.
     */
    private int moveAccum = 0;
    /**
     * Bit 8 is brake, and bits 2 and 4 are the two steering directions; applyControl clears one
     * direction when the other is pressed. Control 1 also sets bit 1.
     */
    public byte actionFlags;
    /**
     * Bit 1 marks contact with the wall at the lane minimum, bit 2 contact with the wall at the
     * maximum, and bit 4 is frenzy.
     */
    private byte statusFlags;
    /**
     * Kept between 0 and 360 by updateTurn's wrapping.
     */
    public short heading = 0;
    private long turnStartTime;
    /**
     * Two item entries of {type, uses left}, where a type of -1 marks an empty entry. executeOrder
     * spends index 1, and index 0 holds the next item.
     */
    public byte[][] actionQueue = new byte[2][2];
    /**
     * Bit 1 is the shield. While it is set, power-ups, projectiles and stuns do not crash the car,
     * and crashes do not zero its speed.
     */
    private byte hitFlags = 0;
    /**
     * Bit 1 runs the crash animation, bit 2 the animation of item 3, bit 4 halves top speed, bit 8
     * runs the projectiles tracked in the slot arrays, and bit 16 runs the stun animation.
     */
    public byte animFlags = 0;
    /**
     * Millisecond countdowns: entry 0 ends the shield and entry 1 ends the speed halving.
     */
    private short[] effectTimers = new short[2];
    /**
     * Frame counters for the animations: index 0 for the shield, 2 for the crash, 3 for item 3, 4
     * for projectiles and 6 for the stun.
     */
    public byte[] animFrames = new byte[7];
    private byte bounceY = 0;
    private boolean crashed = false;
    /**
     * Static, and advanced only by a human car's updateEffects, cycling 0 to 3 to pick the
     * spinning shadow frame.
     */
    private static byte spinPhase = 0;
    /**
     * Milliseconds of boost left. While it is above zero, top speed is 150 percent, the same as
     * during frenzy.
     */
    public short boostTimer = 0;
    /**
     * Three projectile slots, where slotDistance -1 marks a free slot. slotDistance is how many
     * tiles behind the projectile starts, slotLateral is its current lane, slotFrame is its step
     * from 0 to 14, and slotFollow makes the distance come from game.getTrackValue at each step.
     */
    private boolean[] slotFromPlayer = new boolean[3];
    private short[] slotDistance = new short[3], slotLateral = new short[3];
    private byte[] slotFrame = new byte[3];
    private boolean[] slotFollow = new boolean[3];
    private boolean stunnedByHuman = false;
    /**
     * Source rectangles {x, y, width, height} in the icon image. Entries 0 to 4 and 5 to 9 are the
     * inner and outer tail pairs, and entries 6 to 9 also serve as the wheel markers.
     */
    private static final short[][] iconRects = {{1, 1, 19, 23}, {21, 1, 24, 26}, {46, 1, 26, 27}, {73, 1, 25, 26}, {99, 1, 23, 22}, {123, 0, 30, 28}, {1, 28, 33, 17}, {35, 27, 33, 21}, {68, 28, 34, 26}, {103, 28, 32, 26}};
    /**
     * Five frames each, as {x, y, width, height}: row 0 for the burst drawn above the car from
     * burstImgA, and row 1 for the one drawn at its base from burstImgB.
     */
    private static final byte[][][] burstRects = {
        {{0, 0, 23, 79}, {24, 1, 27, 78}, {53, 0, 34, 73}, {88, 0, 38, 73}, {127, 0, 28, 73}},
        {{1, 1, 19, 17}, {21, 1, 20, 20}, {43, 2, 18, 22}, {62, 3, 23, 21}, {87, 0, 22, 23}}};
    /**
     * Wall arrow frames as {x, y, width, height}, indexed by the values in frameSequences row 0.
     */
    private static final short[][] arrowRects = {{0, 6, 19, 17}, {21, 1, 55, 42}, {78, 3, 57, 44}, {136, 4, 62, 45}, {200, 6, 64, 47}};
    /**
     * Dust frames as {x, y, width, height, anchorX, anchorY}; the last two are subtracted from the
     * draw position.
     */
    private static final short[][] indicatorRects = {
        {0, 5, 38, 26, 19, 13}, {42, 5, 40, 32, 22, 15}, {88, 4, 55, 37, 31, 18}, {151, 0, 58, 45, 31, 26}};
    /**
     * Frame order per effect: row 0 is the wall arrows, 1 the collision dust, 2 the wheel markers,
     * 3 the burst and 5 the tail. A -1 in row 5 draws nothing.
     */
    private static final byte[][] frameSequences = {{0, 1, 2, 3, 4}, {0, 0, 1, 2, 3}, {6, 7, 8, 9}, {0, 1, 2, 3, 4}, {18, 18, 18, 19, 19, 20, 20}, {0, 1, 2, 3, 4, -1, -1}, {0, 1, 2}};

    /**
     * Every stat read goes through this sum, so both upgrades and role 7 randomness count.
     */
    private int getStat(int statIndex) {
        return baseStats[statIndex] + boostStats[statIndex];
    }

    /**
     * Index 0 arms the 5000 ms shield timer and any other index arms the 3000 ms slow timer. A
     * timer that is already running is restarted, not extended.
     */
    public final void setEffectTimer(int timerIndex) {
        if (timerIndex == 0) {
            effectTimers[0] = 5000;
        } else {
            effectTimers[1] = 3000;
        }
    }

    /**
     * Records a control press into actionFlags. inputChanged tells updateTurn to restart the turn
     * timer, except when the same steering direction is pressed again.
     */
    public final void applyControl(byte control) {
        inputChanged = true;

        if ((actionFlags & 4) == 4 && control == 4) {
            inputChanged = false;
        }
        if ((actionFlags & 2) == 2 && control == 2) {
            inputChanged = false;
        }

        turnStage = 0;
        actionFlags |= control;

        // Opposite directions cancel: for example, flags 4 with control 2 become 6 and then 2.
        // Control 1 clears one direction, 4 before 2, but keeps bit 1.
        if (control == 1 && (actionFlags & 4) == 4) {
            actionFlags ^= 4;
        } else if (control == 1 && (actionFlags & 2) == 2) {
            actionFlags ^= 2;
        } else if (control == 2 && (actionFlags & 4) == 4) {
            actionFlags ^= 4;
        } else if (control == 4 && (actionFlags & 2) == 2) {
            actionFlags ^= 2;
        }
    }

    /**
     * Clears only bit 8. The XOR runs after the check, so it can never set the bit.
     */
    public final void clearBrake(byte brakeFlag) {
        if ((actionFlags & 8) == 8) {
            actionFlags ^= 8;
        }
    }

    public final boolean isBraking() {
        return (actionFlags & 8) == 8;
    }

    /**
     * ORs the status bits in. Status 4 starts frenzy and restarts the burst animation from frame
     * 0.
     */
    public final void addStatus(byte status) {
        statusFlags |= status;
        if (status == 4) {
            burstFrame = 0;
        }
        // Steering away from a wall that is already touched moves the lane 2 more units back
        // toward the track (steering bit 2 lowers lane, bit 4 raises it).
        if (status == 2 && (actionFlags & 2) == 2) {
            lane -= 2;
        }
        if (status == 1 && (actionFlags & 4) == 4) {
            lane += 2;
        }
    }

    /**
     * Clears the bits only when all of them are set, so the XOR never turns a bit on.
     */
    private void clearStatus(byte status) {
        if ((statusFlags & status) == status) {
            statusFlags ^= status;
        }
    }

    /**
     * Copies the car's base stats, fills the upgrade levels, and marks every item entry,
     * projectile slot and shared marker as empty. The stats do not include upgrades until
     * applyUpgrades is called.
     */
    public Racer(byte carType, boolean isPlayer, byte[] enhancements, byte botRole, CarCanvas game) {
        this.game = game;
        kind = carType;
        this.role = botRole;
        baseStats = new short[4];
        boostStats = new short[4];
        for (int i = 0; i < baseStats.length; i++) {
            baseStats[i] = GameData.carStats[carType][i];
        }
        // Role 7 gets every stat shifted by the same percentage, 20 minus a roll from randomInt(0,
        // 40). For example, a stat of 200 with a roll of 30 gives -10 percent, so the boost is
        // -20.
        if (this.role == 7) {
            int randomFactor = 20 - BaseCanvas.randomInt(0, 40);
            for (int j = 0; j < boostStats.length; j++) {
                boostStats[j] = (byte) (GameData.carStats[carType][j] * randomFactor / 100);
            }
        }
        human = isPlayer;
        // With null, every level is 0. Otherwise the first four entries are copied, so the array
        // needs at least four.
        if (enhancements == null) {
            for (int i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i] = 0;
            }
        } else {
            for (int i = 0; i < upgradeLevels.length; i++) {
                upgradeLevels[i] = enhancements[i];
            }
        }
        for (int i = 0; i < actionQueue.length; i++) {
            for (int j = 0; j < actionQueue[i].length; j++) {
                actionQueue[i][j] = -1;
            }
        }
        // hitMarkers and the popup are static, so building any racer clears them for the human car
        // too.
        for (int i = 0; i < hitMarkers.length; i++) {
            hitMarkers[i] = -1;
        }
        for (int i = 0; i < slotFromPlayer.length; i++) {
            slotFromPlayer[i] = false;
            slotDistance[i] = -1;
            slotLateral[i] = 0;
            slotFrame[i] = -1;
        }
        popupTimer = -1;
        popupType = -1;
    }

    public final int getLane() {
        return lane;
    }

    /**
     * Queues an 80 unit lateral push that move pays out at 20 per call. Direction 2 raises lane by
     * 80 over four calls, and direction 3 lowers it. Directions 0 and 1 change only driftX.
     */
    private void nudge(int dir, int amount) {
        switch (dir) {
            case 0:
                driftX += 80;
                break;
            case 1:
                driftX -= 80;
                break;
            case 2:
                driftY -= 80;
                break;
            case 3:
                driftY += 80;
                break;
        }
    }

    public final byte getLap() {
        return lap;
    }

    /**
     * bonus is stored times 100, so 10000 reads as 100.
     */
    public final int getBonus() {
        return bonus / 100;
    }

    public final boolean isFrenzy() {
        return (statusFlags & 4) == 4;
    }

    /**
     * Starts the frenzy timing over from the current raceTime.
     */
    public final void resetCombo() {
        bonus = 0;
        frenzyStart = raceTime;
        bonusClock = 0;
    }

    /**
     * Clears race state for a restart. kind, place, heading, trackPos and the stats are kept. Speed
     * restarts at 1.
     */
    public final void reset() {
        // actionFlags, pendingBonus, speedPenalty, driftY, cooldown and upgradeLevels carry over
        // unchanged.
        for (int i = 0; i < actionQueue.length; i++) {
            for (int j = 0; j < actionQueue[i].length; j++) {
                actionQueue[i][j] = -1;
            }
        }
        for (int i = 0; i < animFrames.length; i++) {
            animFrames[i] = -1;
        }
        for (int i = 0; i < effectTimers.length; i++) {
            effectTimers[i] = 0;
        }
        for (int i = 0; i < slotFromPlayer.length; i++) {
            slotFromPlayer[i] = false;
            slotDistance[i] = -1;
            slotLateral[i] = 0;
            slotFrame[i] = -1;
            slotFollow[i] = false;
        }
        resetCombo();
        statusFlags = 0;
        bounceY = 0;
        hitFlags = 0;
        finished = false;
        moveAccum = 0;
        crashed = false;
        animFlags = 0;
        tailFrame = -1;
        rightWallFlash = -1;
        leftWallFlash = -1;
        dustFrame = -1;
        burstFrame = -1;
        for (int i = 0; i < hitMarkers.length; i++) {
            hitMarkers[i] = -1;
        }
        popupTimer = -1;
        popupType = -1;
        wheelFrameA = -1;
        effectIndex = -1;
        wheelFrameB = -1;
        speed = 1;
        // resetCombo above set frenzyStart to the old raceTime. With raceTime also zeroed below,
        // frenzy timing restarts at zero.
        frenzyStart = 0;
        bonusClock = 0;
        lane = 0;
        lap = 0;
        raceTime = 0;
        boostTimer = 0;
        target = null;
    }

    public final void addSlot(boolean fromPlayer, short distance, short lateral, boolean isTailing) {
        // A free slot is marked by slotDistance == -1. When all three are busy, the new entry is
        // dropped.
        for (int i = 0; i < slotFromPlayer.length; i++) {
            if (slotDistance[i] == -1) {
                slotDistance[i] = distance;
                slotLateral[i] = lateral;
                slotFromPlayer[i] = fromPlayer;
                slotFrame[i] = 0;
                slotFollow[i] = isTailing;
                break;
            }
        }
    }

    public final int getHeading() {
        return heading;
    }

    /**
     * Applies one lateral step, adding any drift from nudge, then clamps against the walls at plus
     * and minus maxDrift.
     */
    public final void move(int amount, int maxDrift) {
        if (driftY < 0) {
            driftY += 20;
            amount -= 20;
        }
        if (driftY > 0) {
            driftY -= 20;
            amount += 20;
        }
        // A positive amount lowers lane. For example, amount 10 with driftY -80 becomes -10 after
        // the drift, so lane rises by 10 and driftY is left at -60.
        lane -= amount;
        // The clamp keeps the full car width, column 2 of frame 0, inside each wall. With maxDrift
        // 100 and width 30, a lane of 75 becomes 70 and sets wall bit 2.
        if (lane + GameData.animationData2[kind][0][2] >= maxDrift) {
            lane = maxDrift - GameData.animationData2[kind][0][2];
            addStatus((byte) 2);
            // The flash index doubles as an "already counted" mark, so a human's contact with a
            // wall increments challengeCounts[0] only once.
            if (rightWallFlash == -1) {
                rightWallFlash = 0;
                if (human) {
                    game.challengeCounts[0]++;
                }
            }
        } else if (lane - GameData.animationData2[kind][0][2] <= -maxDrift) {
            lane = -maxDrift + GameData.animationData2[kind][0][2];
            addStatus((byte) 1);
            if (leftWallFlash == -1) {
                leftWallFlash = 0;
                if (human) {
                    game.challengeCounts[0]++;
                }
            }
        } else {
            // Away from both walls, the wall bits clear and the flash marks reset, so the next
            // contact shows the arrow and counts again.
            clearStatus((byte) 2);
            clearStatus((byte) 1);
            leftWallFlash = -1;
            rightWallFlash = -1;
        }
    }

    public final int getRaceTime() {
        return raceTime;
    }

    /**
     * Converts distance into whole track tiles: every 155 units of moveAccum is one tile, and the
     * loop runs while more than 155 is left, so exactly 155 carries over. For example, moveAccum
     * 100 plus distance 400 gives 500, which steps three tiles and leaves 35.
     */
    public final void advance(int distance, int trackLength) {
        moveAccum += distance;
        while (moveAccum > 155) {
            trackPos++;
            // The last argument tells the track whether the back item entry is already taken.
            if (game.track.tryCollectPickup(trackPos, lane, GameData.animationData2[kind][0][2], actionQueue[0][0] != -1)) {
                // An item is granted only when the back entry is free, so a racer holds at most
                // two.
                if (actionQueue[0][0] == -1) {
                    int lottery = BaseCanvas.randomInt(0, 100);
                    int itemType = 0;
                    int carCount = game.cars.length;
                    for (int i = 0; i < GameData.thresholdTable[0].length; i++) {
                        // Picks the first item column whose threshold is above the roll. The row
                        // comes from the car count minus 2 and place minus 1, so this needs at
                        // least two cars and a place of 1 or more.
                        if (lottery < GameData.thresholdTable[GameData.opponentTiers[carCount - 2][place - 1]][i]) {
                            itemType = i;
                            break;
                        }
                    }
                    // items that last a single use keep a count of 1
                    int useCount = 1;
                    // Role 6 always gets 3 uses of a multi-use item. Other racers roll: the first
                    // accuracyValues entry above the roll sets the count to its index mod 3 plus
                    // 1, with role 1 skipping the first three entries. With no match, the count
                    // stays 0.
                    if (role != 6 || GameData.difficultyParams[itemType][1] <= 1) {
                        if (GameData.difficultyParams[itemType][1] > 1) {
                            useCount = 0;
                            int roll = BaseCanvas.randomInt(0, 100);
                            int start = role == 1 ? 3 : 0;
                            for (int i = start; i < GameData.accuracyValues.length; i++) {
                                if (roll < GameData.accuracyValues[i]) {
                                    useCount = i % 3 + 1;
                                    break;
                                }
                            }
                        }
                    } else {
                        useCount = 3;
                    }
                    // Only the human car sets the popup, since the popup is shared by every racer.
                    if (human) {
                        popupTimer = 0;
                        popupType = (byte) itemType;
                    }
                    // The held item moves to the back entry and the new one becomes the next to
                    // use. This branch only runs when the back entry was empty, so nothing is
                    // lost.
                    if (actionQueue[1][0] != -1) {
                        actionQueue[0][0] = actionQueue[1][0];
                        actionQueue[0][1] = actionQueue[1][1];
                    }
                    actionQueue[1][0] = (byte) itemType;
                    actionQueue[1][1] = (byte) useCount;
                }
            }
            // A power-up removed at this tile starts the crash animation unless the shield is up.
            if (game.removePowerUp((short) trackPos, lane, GameData.animationData2[kind][0][2]) && (hitFlags & 1) != 1) {
                animFlags |= 1;
            }
            if (human) {
                // A hit effect counts toward challenge 1 in game mode 2 and adds 10 score
                // otherwise. It also starts one rising marker in the first free entry of the six
                // shared ones; with all six busy, no marker appears.
                if (game.track.tryHitEffect(lap, trackPos, lane, GameData.animationData2[kind][0][2])) {
                    if (game.gameMode == 2) {
                        game.challengeCounts[1]++;
                    } else {
                        game.addScore(10);
                    }
                    for (int i = 0; i < hitMarkers.length; i++) {
                        if (hitMarkers[i] == -1) {
                            hitMarkers[i] = 0;
                            break;
                        }
                    }
                }
                // Passing a milestone takes 300 off raceTime, which at dt / 10 per call is worth
                // 3000 dt, and shows popup type 100.
                if (game.track.tryPassMilestone(trackPos, lane, GameData.animationData2[kind][0][2])) {
                    raceTime -= 300;
                    popupType = 100;
                    popupTimer = 0;
                }
            }
            // Near an obstacle, the boost timer restarts at 2000 ms and the burst animation
            // restarts from frame 0.
            if (game.track.isNearObstacle(trackPos, lane, GameData.animationData2[kind][0][2])) {
                boostTimer = 2000;
                burstFrame = 0;
            }
            // The tile is paid for before the lap check, so an early return below still leaves
            // moveAccum reduced.
            moveAccum -= 155;
            // Wrapping uses modulo, so a trackPos equal to trackLength becomes 0, and the lap
            // count goes up once for the tile step that crosses.
            if (trackPos >= trackLength) {
                trackPos %= trackLength;
                lap++;
                // The first crossing makes lap 1, so the time recorded when lap becomes 2 gets
                // index 0.
                if (human && lap > 1) {
                    game.recordLapTime(raceTime, lap - 2);
                }
                // The race ends for this car once lap passes raceLaps; with 3 laps, that is at lap
                // 4. The human car then stops stepping and starts the game's transition.
                if (lap > RoadRenderer.raceLaps) {
                    if (!finished) {
                        finished = true;
                    }
                    if (human) {
                        game.beginTransition();
                        return;
                    }
                } else if (human) {
                    CarCanvas.shownLap = lap;
                }
            }
        }
    }

    /**
     * Rebuilds baseStats from the car table and adds 5 per upgrade level, so level 2 gives +10.
     * Calling it twice gives the same result, and boostStats is left as it is.
     */
    public final void applyUpgrades() {
        for (int i = 0; i < baseStats.length; i++) {
            baseStats[i] = GameData.carStats[kind][i];
        }
        for (int i = 0; i < upgradeLevels.length; i++) {
            baseStats[i] += upgradeLevels[i] * 5;
        }
    }

    /**
     * Width of frame 1, used for collision overlap. move's wall clamp uses frame 0 instead.
     */
    private int getBodyWidth() {
        return GameData.animationData2[kind][1][2];
    }

    /**
     * Turns heading by the turn stat while a steering bit is set and keeps it within 30 degrees of
     * targetHeading. For the human car, it also advances most effect frame counters once per call.
     */
    public final void updateTurn(int targetHeading) {
        long elapsed = 0;
        // For example, a turn stat of 100 gives 7 degrees per call.
        int turnSpeed = 3 + getStat(2) / 25;
        // A new direction restarts the held-turn timer and the wheel markers.
        if (inputChanged) {
            inputChanged = false;
            turnStartTime = 0;
            wheelFrameB = -1;
            wheelFrameA = -1;
        }
        // Bit 2 raises heading and bit 4 lowers it. Holding for more than 600 ms of wall-clock
        // time moves turnStage to 1, and more than 800 ms moves it to 2. The first call of a hold
        // only records the start time.
        if ((actionFlags & 2) == 2) {
            if (turnStartTime == 0) {
                turnStartTime = System.currentTimeMillis();
                wheelFrameB = 0;
            } else {
                elapsed = System.currentTimeMillis() - turnStartTime;
                if (elapsed > 800) {
                    turnStage = 2;
                } else if (elapsed > 600) {
                    turnStage = 1;
                }
            }
            heading += turnSpeed;
            // Exactly 360 is left as it is; only values above it wrap.
            if (heading > 360) {
                heading -= 360;
            }
            wheelFrameA = -1;
        } else if ((actionFlags & 4) == 4) {
            if (turnStartTime == 0) {
                turnStartTime = System.currentTimeMillis();
                wheelFrameA = 0;
            } else {
                elapsed = System.currentTimeMillis() - turnStartTime;
                if (elapsed > 800) {
                    turnStage = 2;
                } else if (elapsed > 600) {
                    turnStage = 1;
                }
            }
            heading -= turnSpeed;
            if (heading < 0) {
                heading = (short) (360 + heading);
            }
            wheelFrameB = -1;
        }
        // Shifts targetHeading by 360 so the gap is within 180 either way. For example, target 10
        // and heading 350 become 370 and 350, a gap of 20, so no clamp happens.
        if (targetHeading - heading < -180) {
            targetHeading += 360;
        } else if (targetHeading - heading > 180) {
            targetHeading -= 360;
        }
        // Heading is then held at most 30 degrees from the target, so target 100 and heading 50
        // set heading to 70.
        if (targetHeading - heading > 30) {
            heading = (short) (targetHeading - 30);
        } else if (targetHeading - heading < -30 && targetHeading - heading > -180) {
            heading = (short) (targetHeading + 30);
        }
        if (human) {
            // Looping effects restart at frame 0 after their last frame, while the dust and
            // effectIndex return to -1 once played.
            if (burstFrame != -1) {
                burstFrame++;
                if (burstFrame >= frameSequences[3].length) {
                    burstFrame = 0;
                }
            }
            if (rightWallFlash != -1) {
                rightWallFlash++;
                if (rightWallFlash >= frameSequences[0].length) {
                    rightWallFlash = 0;
                }
            }
            if (leftWallFlash != -1) {
                leftWallFlash++;
                if (leftWallFlash >= frameSequences[0].length) {
                    leftWallFlash = 0;
                }
            }
            if (dustFrame != -1) {
                dustFrame++;
                if (dustFrame >= frameSequences[1].length) {
                    dustFrame = -1;
                }
            }
            if (human) {
                // Markers and the popup rise 7 pixels per call and vanish once above 40, so each
                // one shows for six calls.
                for (int i = 0; i < hitMarkers.length; i++) {
                    if (hitMarkers[i] != -1) {
                        hitMarkers[i] += 7;
                        if (hitMarkers[i] > 40) {
                            hitMarkers[i] = -1;
                        }
                    }
                }
                if (popupTimer != -1) {
                    popupTimer += 7;
                    if (popupTimer > 40) {
                        popupTimer = -1;
                        popupType = -1;
                    }
                }
            }
            if (wheelFrameA != -1) {
                wheelFrameA++;
                if (wheelFrameA >= frameSequences[2].length) {
                    wheelFrameA = 0;
                }
            }
            if (wheelFrameB != -1) {
                wheelFrameB++;
                if (wheelFrameB >= frameSequences[2].length) {
                    wheelFrameB = 0;
                }
            }
            if (tailFrame != -1) {
                tailFrame++;
                if (tailFrame >= frameSequences[5].length) {
                    tailFrame = 0;
                }
            }
            // tick runs from 0 to 17 and drives the puffs drawn at the car base.
            tick++;
            tick %= 18;
            if (effectIndex >= 0) {
                effectIndex++;
                if (effectIndex >= GameData.flagRects.length) {
                    effectIndex = -1;
                }
            }
            // Decrements to zero and stays there.
            if (cooldown > 0) {
                cooldown--;
                if (cooldown < 0) {
                    cooldown = 0;
                }
            }
        }
    }

    /**
     * Advances the item effects by one call, with dt in milliseconds, and applies their results:
     * ending the shield or slow, crashing or shielding the car, and crediting the game for hits.
     */
    public final void updateEffects(int dt) {
        for (int i = 0; i < effectTimers.length; i++) {
            // Only running timers count down; reaching zero ends that timer's effect.
            if (effectTimers[i] != 0) {
                effectTimers[i] -= dt;
                if (effectTimers[i] <= 0) {
                    effectTimers[i] = 0;
                    if (i == 0 && (hitFlags & 1) == 1) {
                        hitFlags ^= 1;
                    } else if (i == 1 && (animFlags & 4) == 4) {
                        animFlags ^= 4;
                    }
                }
            }
        }

        // After a crash animation, the bounce plays out with speed held at 0. bounceY rises by 5
        // while below 11 and drops by 25 otherwise. For example, 15 goes to -10, which clamps to 0
        // and ends the crash.
        if (crashed && bounceY != 0) {
            speed = 0;
            if (bounceY < 11) {
                bounceY += 5;
            } else {
                bounceY -= 25;
            }
            if (bounceY <= 0) {
                bounceY = 0;
                crashed = false;
            }
        }

        // The shield animation loops for as long as the shield lasts.
        if ((hitFlags & 1) == 1) {
            animFrames[0]++;
            if (animFrames[0] >= GameData.pickupTypes[0].length) {
                animFrames[0] = 0;
            }
        }

        // Role 4, only while the crash animation is at frame 0, has a chance of a roll below 15
        // from randomInt(0, 100). On that roll, the crash is cancelled and a 5000 ms shield is
        // raised instead.
        if (animFrames[2] == 0 && role == 4 && (animFlags & 1) == 1 && BaseCanvas.randomInt(0, 100) < 15) {
            animFrames[2] = 0;
            animFlags ^= 1;
            setEffectTimer(0);
            animFrames[0] = -1;
            if ((hitFlags & 1) != 1) {
                hitFlags |= 1;
            }
        }

        // Each crash frame lifts the car 5 pixels unless it is shielded. At the last frame,
        // crashed is set and the bounce above begins on the next call.
        if ((animFlags & 1) == 1) {
            animFrames[2]++;
            if ((hitFlags & 1) != 1) {
                bounceY += 5;
            }
            if (animFrames[2] >= GameData.pickupTypes[2].length) {
                animFrames[2] = 0;
                animFlags ^= 1;
                crashed = true;
            }
        }

        // When item 3's animation ends on the human car, game.stopOtherCars is called with this
        // racer.
        if ((animFlags & 2) == 2) {
            animFrames[3]++;
            if (animFrames[3] >= GameData.pickupTypes[3].length) {
                animFrames[3] = 0;
                animFlags ^= 2;
                if (human) {
                    game.stopOtherCars(this);
                }
            }
        }

        // Projectiles advance one step per call. A slot finishing after step 14 crashes this car
        // if it is unshielded, crediting addSlotItem(1) when the shot came from the player; a
        // shielded human car gets addSlotItem(0) instead.
        if ((animFlags & 8) == 8) {
            animFrames[4]++;
            animFrames[4] %= GameData.pickupTypes[4].length;
            boolean active = false;
            for (int i = 0; i < slotFrame.length; i++) {
                if (slotDistance[i] != -1) {
                    active = true;
                    slotFrame[i]++;
                    // Pulls slotLateral toward lane so the gap shrinks to 1/(14 - slotFrame) of
                    // itself each frame, reaching lane at frame 14. For example, lane 40, target
                    // 10 and frame 4 give 40 - 30/10 = 37. The frame >= 14 branch also keeps the
                    // divisor above zero.
                    slotLateral[i] = slotFrame[i] >= 14 ? (short) lane : lane > slotLateral[i] ? (short) (lane - BaseCanvas.absValue(lane - slotLateral[i]) / (14 - slotFrame[i])) : (short) (lane + BaseCanvas.absValue(lane - slotLateral[i]) / (14 - slotFrame[i]));
                    if (slotFollow[i]) {
                        slotDistance[i] = game.getTrackValue(slotFrame[i]);
                    }
                    if (slotFrame[i] > 14) {
                        slotFrame[i] = 0;
                        slotDistance[i] = -1;
                        slotLateral[i] = 0;
                        if ((hitFlags & 1) != 1) {
                            animFlags |= 1;
                            animFrames[2] = 0;
                            if (slotFromPlayer[i]) {
                                game.addSlotItem(1);
                            }
                        } else if (human) {
                            game.addSlotItem(0);
                        }
                    }
                }
            }
            // Bit 8 is cleared on the first call that finds no slot in use.
            if (!active) {
                animFlags ^= 8;
            }
        }

        // At the end of the stun animation the target crashes unless shielded. addSlotItem(1) is
        // credited only when a human caused the stun.
        if ((animFlags & 16) == 16) {
            animFrames[6]++;
            if (animFrames[6] >= GameData.pickupTypes[5].length) {
                animFrames[6] = -1;
                animFlags ^= 16;
                if ((hitFlags & 1) != 1) {
                    animFlags |= 1;
                    animFrames[2] = 0;
                    if (stunnedByHuman) {
                        stunnedByHuman = false;
                        game.addSlotItem(1);
                    }
                } else {
                    stunnedByHuman = false;
                    if (human) {
                        game.addSlotItem(0);
                    }
                }
            }
        }

        // Only a human car advances the shared spin phase, so it moves once per human call rather
        // than once per racer.
        if (human) {
            spinPhase = (byte) (++spinPhase % 4);
        }

        // When the boost runs out, the burst stops unless frenzy is still on.
        if (boostTimer > 0) {
            boostTimer -= dt;
            if (boostTimer <= 0) {
                boostTimer = 0;
                if ((statusFlags & 4) != 4) {
                    burstFrame = -1;
                }
            }
        }
    }

    /**
     * Top speed comes from stat 0. It is raised to 150 percent during boost or frenzy and halved
     * while the slow effect is on; for example, 400 becomes 600, then 300 if the car is also
     * slowed.
     */
    public final int getMaxSpeed() {
        int maxSpeed = getStat(0);
        if ((statusFlags & 4) == 4 || boostTimer > 0) {
            maxSpeed = getStat(0) * 150 / 100;
        }
        if ((animFlags & 4) == 4) {
            maxSpeed /= 2;
        }
        return maxSpeed;
    }

    /**
     * Moves speed one step toward the current top speed, counts race time, and ends frenzy once it
     * has run long enough. Nothing happens for a dt of zero or less.
     */
    public final void accelerate(int dt) {
        if (dt <= 0) {
            return;
        }
        if (!finished) {
            // For example, dt 35 adds 3, so remainders below 10 are lost.
            raceTime += dt / 10;
        }
        // A positive speedPenalty lowers the top speed. The result never drops below 50.
        int maxSpeed = getMaxSpeed() - speedPenalty;
        if (maxSpeed < 50) {
            maxSpeed = 50;
        }
        if ((statusFlags & 4) == 4) {
            // Frenzy ends once raceTime has grown more than 500 past frenzyStart (700 for role 3).
            // The burst animation stays only while boostTimer still runs.
            if (raceTime - frenzyStart > (role == 3 ? 700 : 500)) {
                frenzyStart = 0;
                clearStatus((byte) 4);
                if (boostTimer <= 0) {
                    burstFrame = -1;
                }
            }
        }
        // During a crash or bounce, the target speed is 0 unless the car is shielded; the 50 floor
        // above does not apply to this case.
        if ((animFlags & 1) == 1 || bounceY != 0) {
            if ((hitFlags & 1) != 1) {
                maxSpeed = 0;
            }
        }
        // Braking or touching a wall slows the car. The tail effect starts when braking and is
        // turned off by wall contact alone.
        if ((actionFlags & 8) == 8 || (statusFlags & 1) == 1 || (statusFlags & 2) == 2) {
            if ((actionFlags & 8) == 8) {
                if (tailFrame == -1) {
                    tailFrame = 0;
                }
            } else if ((actionFlags & 8) != 8) {
                tailFrame = -1;
            }
            // Unless braking, the car slows only at or above half the top speed. It loses a
            // twenty-fifth of its speed, at least 1, and never goes below 0; for example, 300
            // loses 12.
            if (speed >= maxSpeed / 2 || (actionFlags & 8) == 8) {
                if (speed / 5 / 5 > 0) {
                    speed -= speed / 5 / 5;
                } else {
                    speed--;
                }
                if (speed < 0) {
                    speed = 0;
                }
            }
        } else {
            // Below top speed, the tail shows while under half of it and stops once above half and
            // at its last, blank frame.
            if (speed <= maxSpeed) {
                if (speed < maxSpeed / 2 && tailFrame == -1) {
                    tailFrame = 0;
                } else if (speed > maxSpeed / 2 && tailFrame == frameSequences[5].length - 1) {
                    tailFrame = -1;
                }
                // The gain is maxSpeed times a per-mille rate of 20, plus 1 for every 20 stat
                // points over 300. For example, stat 400 with maxSpeed 400 gives 400 * 25 / 1000 =
                // 10 per call, capped so speed lands exactly on the top.
                int accel = maxSpeed * (getStat(0) - 300 > 0 ? 20 + (getStat(0) - 300) / 20 : 20) / 1000;
                if (accel + speed > maxSpeed) {
                    accel = maxSpeed - speed;
                }
                speed += accel;
            } else if (speed - maxSpeed < speed / 5 / 5) {
                speed = maxSpeed;
            } else {
                speed -= speed / 5 / 5;
            }
        }
    }

    /**
     * Clamped to the range -100 to 200, so 250 is stored as 200. A negative penalty raises top
     * speed in accelerate.
     */
    public final void setSpeedPenalty(int penalty) {
        speedPenalty = penalty;
        if (speedPenalty > 200) {
            speedPenalty = 200;
        }
        if (speedPenalty < -100) {
            speedPenalty = -100;
        }
    }

    /**
     * pendingBonus drains into bonus 500 at a time. About every 1000 ms of dt adds 300 more, or 500
     * for role 0. bonus is capped at 10000, so getBonus never exceeds 100.
     */
    public final void addBonusTick(int dt) {
        // Item 1 adds 5000 here, which drains in over 10 calls of 500.
        if (pendingBonus > 0) {
            bonus += 500;
            pendingBonus -= 500;
            if (bonus > 10000) {
                bonus = 10000;
            }
        }
        // bonusClock must pass 100 before it fires, and the excess carries into the next period.
        bonusClock += dt / 10;
        if (bonusClock > 100) {
            bonusClock -= 100;
            bonus += 300;
            if (role == 0) {
                bonus += 200;
            }
            if (bonus > 10000) {
                bonus = 10000;
            }
        }
    }

    /**
     * Draws the car at x, y, the base point of its sprite. The human car gets a shadow, bursts,
     * steering frames, wall arrows, wheel markers, tail, puffs, dust and overlays. Other cars get
     * a slope-adjusted sprite chosen by roadRow, with a place marker.
     */
    public final void draw(Graphics g, int x, int y, int roadRow, Image carImg, Image wheelsImg, Image partsImg, Image iconImg, Image burstImgA, Image burstImgB, Image arrowImg, Image effectImg, Image dustImg, Image shadowImg, Image markerImg, Image bubbleImg) {
        int widthTrim = 0;
        screenX = (short) x;
        screenY = (short) (y - bounceY);
        if (human) {
            int frame = 0;
            // The human car is lifted by the tilt offset and then by the crash bounce.
            y -= getTiltOffset();
            if (kind == 4) {
                widthTrim = 2;
            }

            y -= bounceY;
            g.setColor(0x444444);
            // Dark rounded shadow under the car, 2 pixels narrower for kind 4.
            g.fillRoundRect(x - GameData.animationData2[kind][0][2] / 2, y - GameData.animationData2[kind][0][3] * 3 / 4 - 4, GameData.animationData2[kind][0][2] - widthTrim, GameData.animationData2[kind][0][3], GameData.animationData2[kind][0][2] - widthTrim, GameData.animationData2[kind][0][3]);

            if ((statusFlags & 4) == 4 || boostTimer > 0) {
                // burstFrame 0 maps to value 0 and draws nothing. The two copies sit on either
                // side of x, the left one drawn with transform 2.
                if (burstFrame != -1 && frameSequences[3][burstFrame] != 0) {
                    BaseCanvas.drawRegion(g, burstImgA, burstRects[0][burstFrame][0], burstRects[0][burstFrame][1], burstRects[0][burstFrame][2], burstRects[0][burstFrame][3], x - burstRects[0][burstFrame][2], y - GameData.animationData2[kind][0][3] - 12, 2);
                    BaseCanvas.drawRegion(g, burstImgA, burstRects[0][burstFrame][0], burstRects[0][burstFrame][1], burstRects[0][burstFrame][2], burstRects[0][burstFrame][3], x, y - GameData.animationData2[kind][0][3] - 12);
                }
            }

            // Steering frames 4 to 6 only size the arrows and markers; the car itself uses frames
            // 1 to 3.
            if ((actionFlags & 4) == 4 || (actionFlags & 2) == 2) {
                frame = 4 + turnStage;
            }

            // Wall arrows sit at the car's sides, half a frame width from x; the right one is
            // drawn with transform 2.
            if (rightWallFlash != -1) {
                drawArrow(g, x + GameData.animationData2[kind][frame][2] / 2, y - GameData.animationData2[kind][frame][3] / 2, false, frameSequences[0][rightWallFlash], arrowImg);
            }
            if (leftWallFlash != -1) {
                drawArrow(g, x - GameData.animationData2[kind][frame][2] / 2, y - GameData.animationData2[kind][frame][3] / 2, true, frameSequences[0][leftWallFlash], arrowImg);
            }
            if (wheelFrameA != -1) {
                drawMarker(g, x - GameData.animationData2[kind][frame][2] / 2 - 10, y - iconRects[0][3], true, frameSequences[2][wheelFrameA], iconImg);
            }
            if (wheelFrameB != -1) {
                drawMarker(g, x - GameData.animationData2[kind][frame][2] / 2 + 10, y - iconRects[0][3], false, frameSequences[2][wheelFrameB], iconImg);
            }

            // Overlays are clipped to a 360 by 360 area before the game draws them.
            g.setClip(0, 0, 360, 360);
            if ((animFlags & 2) == 2) {
                game.drawTrack(GameData.pickupTypes[3][animFrames[3]]);
            }
            if ((animFlags & 1) == 1) {
                game.drawIcon(x, y, GameData.pickupTypes[2][animFrames[2]]);
            }
            if ((animFlags & 4) == 4) {
                game.drawArrow(x, y - GameData.animationData2[kind][0][3] - 60, 3);
            }
            if (effectIndex >= 0) {
                BaseCanvas.drawRegion(g, effectImg, GameData.flagRects[effectIndex][0], GameData.flagRects[effectIndex][1], GameData.flagRects[effectIndex][2], GameData.flagRects[effectIndex][3], x - GameData.flagRects[effectIndex][2], y - GameData.flagRects[effectIndex][3]);
                BaseCanvas.drawRegion(g, effectImg, GameData.flagRects[effectIndex][0], GameData.flagRects[effectIndex][1], GameData.flagRects[effectIndex][2], GameData.flagRects[effectIndex][3], x, y - GameData.flagRects[effectIndex][3], 2);
            }
            // Bit 4 draws the turn frames as they are, and bit 2 draws the same frames with
            // transform 2. Driving straight also clears turnStartTime, so the next turn is timed
            // from zero.
            if ((actionFlags & 4) == 4) {
                drawParts(g, x, y, 1 + turnStage, partsImg);
                drawCar(g, carImg, wheelsImg, kind, role, 1 + turnStage, x, y, 0);
            } else if ((actionFlags & 2) == 2) {
                drawParts(g, x, y, 1 + turnStage, partsImg);
                drawCar(g, carImg, wheelsImg, kind, role, 1 + turnStage, x, y, 2);
            } else {
                drawParts(g, x, y, 0, partsImg);
                drawCar(g, carImg, wheelsImg, kind, role, 0, x, y, 0);
                turnStartTime = 0;
            }

            // The tail draws an inner pair and an outer pair from iconRects entries value and
            // value + 5. The outer pair spreads 3 pixels further per value, so value 2 moves each
            // outer piece 6 pixels out.
            if (tailFrame != -1 && frameSequences[5][tailFrame] != -1) {
                BaseCanvas.drawRegion(g, iconImg, iconRects[frameSequences[5][tailFrame]][0], iconRects[frameSequences[5][tailFrame]][1], iconRects[frameSequences[5][tailFrame]][2], iconRects[frameSequences[5][tailFrame]][3], x - iconRects[frameSequences[5][tailFrame]][2], y + 8 - iconRects[frameSequences[5][tailFrame]][3]);
                BaseCanvas.drawRegion(g, iconImg, iconRects[frameSequences[5][tailFrame]][0], iconRects[frameSequences[5][tailFrame]][1], iconRects[frameSequences[5][tailFrame]][2], iconRects[frameSequences[5][tailFrame]][3], x, y + 8 - iconRects[frameSequences[5][tailFrame]][3], 2);
                BaseCanvas.drawRegion(g, iconImg, iconRects[frameSequences[5][tailFrame] + 5][0], iconRects[frameSequences[5][tailFrame] + 5][1], iconRects[frameSequences[5][tailFrame] + 5][2], iconRects[frameSequences[5][tailFrame] + 5][3], x - iconRects[frameSequences[5][tailFrame] + 5][2] - frameSequences[5][tailFrame] * 3, y + 8 - iconRects[frameSequences[5][tailFrame] + 5][3]);
                BaseCanvas.drawRegion(g, iconImg, iconRects[frameSequences[5][tailFrame] + 5][0], iconRects[frameSequences[5][tailFrame] + 5][1], iconRects[frameSequences[5][tailFrame] + 5][2], iconRects[frameSequences[5][tailFrame] + 5][3], x + frameSequences[5][tailFrame] * 3, y + 8 - iconRects[frameSequences[5][tailFrame] + 5][3], 2);
            }
            // During boost or frenzy, the base burst shifts 10 pixels toward the steering side.
            if ((statusFlags & 4) == 4 || boostTimer > 0) {
                if ((actionFlags & 4) == 4) {
                    BaseCanvas.drawRegion(g, burstImgB, burstRects[1][burstFrame][0], burstRects[1][burstFrame][1], burstRects[1][burstFrame][2], burstRects[1][burstFrame][3], x - burstRects[1][burstFrame][2] - 10, y - 12);
                    BaseCanvas.drawRegion(g, burstImgB, burstRects[1][burstFrame][0], burstRects[1][burstFrame][1], burstRects[1][burstFrame][2], burstRects[1][burstFrame][3], x - 10, y - 12);
                } else if ((actionFlags & 2) == 2) {
                    BaseCanvas.drawRegion(g, burstImgB, burstRects[1][burstFrame][0], burstRects[1][burstFrame][1], burstRects[1][burstFrame][2], burstRects[1][burstFrame][3], x - burstRects[1][burstFrame][2] + 10, y - 12);
                    BaseCanvas.drawRegion(g, burstImgB, burstRects[1][burstFrame][0], burstRects[1][burstFrame][1], burstRects[1][burstFrame][2], burstRects[1][burstFrame][3], x + 10, y - 12);
                } else {
                    BaseCanvas.drawRegion(g, burstImgB, burstRects[1][burstFrame][0], burstRects[1][burstFrame][1], burstRects[1][burstFrame][2], burstRects[1][burstFrame][3], x - burstRects[1][burstFrame][2], y - 8);
                    BaseCanvas.drawRegion(g, burstImgB, burstRects[1][burstFrame][0], burstRects[1][burstFrame][1], burstRects[1][burstFrame][2], burstRects[1][burstFrame][3], x, y - 8);
                }
            } else if (tick < 4 && (actionFlags & 4) != 4 && (actionFlags & 2) != 2) {
                // When the car is neither boosting nor steering, puffs show for ticks 0 to 3, 4 of
                // every 18, sinking 3 pixels per tick.
                BaseCanvas.drawRegion(g, bubbleImg, GameData.iconRects[tick][0], GameData.iconRects[tick][1], GameData.iconRects[tick][2], GameData.iconRects[tick][3], x - GameData.iconRects[tick][2], y - 8 + tick * 3);
                BaseCanvas.drawRegion(g, bubbleImg, GameData.iconRects[tick][0], GameData.iconRects[tick][1], GameData.iconRects[tick][2], GameData.iconRects[tick][3], x, y - 8 + tick * 3);
            }
            // Dust is placed at bumpOffset from the car, less the frame's anchor.
            if (dustFrame != -1) {
                BaseCanvas.drawRegion(g, dustImg, indicatorRects[frameSequences[1][dustFrame]][0], indicatorRects[frameSequences[1][dustFrame]][1], indicatorRects[frameSequences[1][dustFrame]][2], indicatorRects[frameSequences[1][dustFrame]][3], x - bumpOffset[0] - indicatorRects[frameSequences[1][dustFrame]][4], y - bumpOffset[1] - indicatorRects[frameSequences[1][dustFrame]][5]);
            }
            // Stun and projectile effects share a shadow frame taken from the shared spinPhase,
            // centred at half the car's height.
            if ((animFlags & 16) == 16 || (animFlags & 8) == 8) {
                int phase = spinPhase;
                BaseCanvas.drawRegion(g, shadowImg, GameData.shadowRects[phase][0], GameData.shadowRects[phase][1], GameData.shadowRects[phase][2], GameData.shadowRects[phase][3], x - GameData.shadowRects[phase][2] / 2, y - GameData.animationData2[kind][0][3] / 2 - GameData.shadowRects[phase][3] / 2);
            }
            if ((hitFlags & 1) == 1 && animFrames[0] != -1) {
                game.drawFrame(x, y, 0, GameData.pickupTypes[0][animFrames[0]]);
            }
            // Each marker is drawn higher as its value rises, starting from the car's top.
            for (int i = 0; i < hitMarkers.length; i++) {
                if (hitMarkers[i] != -1) {
                    game.drawLapCounter(x, y - GameData.animationData2[kind][0][3] - hitMarkers[i]);
                }
            }
            if (popupType != -1 && popupTimer != -1) {
                game.drawScore(x, y - GameData.animationData2[kind][0][3] - popupTimer, popupType);
            }
        } else {
            // Other cars rise with the slope in proportion to how far they are into their tile.
            y -= moveAccum * game.track.getSlopeAt(trackPos) / 155;
            int level = BaseCanvas.getFrameIndex(roadRow);
            // Level 0 uses frame 0, and any other level maps to frame level + 3, so level 2 uses
            // frame 5.
            int frame = level == 0 ? level : level + 3;
            y -= bounceY;
            if (kind == 4) {
                widthTrim = 2;
            }
            g.setColor(0x444444);
            g.fillRoundRect(x - GameData.animationData2[kind][frame][2] / 2, y - GameData.animationData2[kind][frame][3] / 4, GameData.animationData2[kind][frame][2] - widthTrim, GameData.animationData2[kind][frame][3] / 2, GameData.animationData2[kind][frame][2] - widthTrim, GameData.animationData2[kind][frame][3] / 2);
            drawParts(g, x, y, frame, partsImg);
            drawCar(g, carImg, wheelsImg, kind, role, frame, x, y, 0);
            if ((hitFlags & 1) == 1 && animFrames[0] != -1) {
                game.drawFrame(x, y, level >> 1, GameData.pickupTypes[0][animFrames[0]]);
            } else if ((animFlags & 1) == 1) {
                game.drawIcon(x, y, GameData.pickupTypes[2][animFrames[2]]);
            }
            // markerRects[0] is drawn first and markerRects[place] 5 pixels lower, both (5 -
            // level) * 13 pixels above the sprite top, so level 1 places them 52 pixels up. Adding
            // bounceY back cancels the earlier lift, so the marker does not bounce.
            BaseCanvas.drawRegion(g, markerImg, GameData.markerRects[0][0], GameData.markerRects[0][1], GameData.markerRects[0][2], GameData.markerRects[0][3], x - (GameData.markerRects[0][2] >> 1), y - GameData.animationData2[kind][level][3] - (5 - level) * 13 + bounceY);
            BaseCanvas.drawRegion(g, markerImg, GameData.markerRects[place][0], GameData.markerRects[place][1], GameData.markerRects[place][2], GameData.markerRects[place][3], x - (GameData.markerRects[place][2] >> 1), y - GameData.animationData2[kind][level][3] - (5 - level) * 13 + bounceY + 5);
            // The last argument falls from 3 as level grows.
            if ((animFlags & 4) == 4) {
                game.drawArrow(x, y - GameData.animationData2[kind][level][3] - (5 - level) * 13, 3 - level);
            }
        }
    }

    public final void drawSlots() {
        if ((animFlags & 8) == 8) {
            for (int i = 0; i < slotFrame.length; i++) {
                if (slotDistance[i] != -1) {
                    // Draws each projectile at a track index that slides from slotDistance tiles
                    // behind up to trackPos over 14 frames. For example, slotDistance 28 at frame 7
                    // is drawn 14 tiles behind.
                    game.drawSignal(game.track.wrapIndex(trackPos - slotDistance[i] * (14 - slotFrame[i]) / 14), GameData.pickupTypes[4][animFrames[4]], slotLateral[i]);
                }
            }
        }
    }

    /**
     * Draws the part list animationData[kind][frame], made of triplets of cursorRects index, x and
     * y. The parts are placed from the top-left of a frame anchored at its bottom centre.
     */
    private void drawParts(Graphics g, int x, int y, int frame, Image img) {
        x -= GameData.animationData2[kind][frame][2] / 2;
        y -= GameData.animationData2[kind][frame][3];
        // When steering with bit 2, each part's x is mirrored within the frame width: width 40,
        // offset 5 and a part 10 wide give 25.
        if ((actionFlags & 2) == 2) {
            for (int i = 0; i < GameData.animationData[kind][frame].length; i += 3) {
                int mirroredX = GameData.animationData2[kind][frame][2] - GameData.animationData[kind][frame][i + 1] - GameData.cursorRects[GameData.animationData[kind][frame][i]][2];
                BaseCanvas.drawRegion(g, img, GameData.cursorRects[GameData.animationData[kind][frame][i]][0], GameData.cursorRects[GameData.animationData[kind][frame][i]][1], GameData.cursorRects[GameData.animationData[kind][frame][i]][2], GameData.cursorRects[GameData.animationData[kind][frame][i]][3], x + mirroredX, y + GameData.animationData[kind][frame][i + 2], 2);
            }
        } else {
            for (int i = 0; i < GameData.animationData[kind][frame].length; i += 3) {
                BaseCanvas.drawRegion(g, img, GameData.cursorRects[GameData.animationData[kind][frame][i]][0], GameData.cursorRects[GameData.animationData[kind][frame][i]][1], GameData.cursorRects[GameData.animationData[kind][frame][i]][2], GameData.cursorRects[GameData.animationData[kind][frame][i]][3], x + GameData.animationData[kind][frame][i + 1], y + GameData.animationData[kind][frame][i + 2]);
            }
        }
    }

    /**
     * Centres the frame on x, y; passing unmirrored as false adds transform 2.
     */
    private static void drawArrow(Graphics g, int x, int y, boolean unmirrored, int frame, Image img) {
        if (!unmirrored) {
            BaseCanvas.drawRegion(g, img, arrowRects[frame][0], arrowRects[frame][1], arrowRects[frame][2], arrowRects[frame][3], x - arrowRects[frame][2] / 2, y - arrowRects[frame][3] / 2, 2);
        } else {
            BaseCanvas.drawRegion(g, img, arrowRects[frame][0], arrowRects[frame][1], arrowRects[frame][2], arrowRects[frame][3], x - arrowRects[frame][2] / 2, y - arrowRects[frame][3] / 2);
        }
    }

    /**
     * A plain marker starts half its width right of x; a mirrored one starts half its width left
     * of x and uses transform 2.
     */
    private static void drawMarker(Graphics g, int x, int y, boolean mirrored, int frame, Image img) {
        if (!mirrored) {
            BaseCanvas.drawRegion(g, img, iconRects[frame][0], iconRects[frame][1], iconRects[frame][2], iconRects[frame][3], x + iconRects[frame][2] / 2, y);
        } else {
            BaseCanvas.drawRegion(g, img, iconRects[frame][0], iconRects[frame][1], iconRects[frame][2], iconRects[frame][3], x - iconRects[frame][2] / 2, y, 2);
        }
    }

    /**
     * Tests overlap with another racer: within one tile along the track and by body width across
     * it. The human car also sets up the dust and the side push as a side effect, and true is
     * returned either way.
     */
    public final boolean collidesWith(Racer other) {
        if (other.trackPos < trackPos - 1 || other.trackPos > trackPos + 1) {
            return false;
        }
        // Positions are compared on one scale: the car further ahead adds 155 per tile of gap to
        // its moveAccum. For example, this car at tile 10 with 20 and the other at tile 9 with 120
        // give 175 against 120, a gap of 55. That is inside the 80 allowed when the other car is
        // behind; 70 is allowed when it is level or ahead.
        int tileGap = other.trackPos - trackPos;
        boolean behind = tileGap < 0;
        tileGap = BaseCanvas.absValue(tileGap);
        int combinedDist;
        if (behind) {
            combinedDist = moveAccum + tileGap * 155;
            if (BaseCanvas.absValue(combinedDist - other.moveAccum) > 80) {
                return false;
            }
        } else {
            combinedDist = other.moveAccum + tileGap * 155;
            if (BaseCanvas.absValue(combinedDist - moveAccum) > 70) {
                return false;
            }
        }
        // A crashed car never collides.
        if (crashed || other.crashed) {
            return false;
        }
        // Across the track, the half body widths must overlap; edges that just touch still count.
        if (lane + (getBodyWidth() / 2) < other.lane - (other.getBodyWidth() / 2)) {
            return false;
        }
        if (lane - (getBodyWidth() / 2) > other.lane + (other.getBodyWidth() / 2)) {
            return false;
        }
        if (human) {
            // Lanes more than 25 apart count as a side hit. If this car steers toward the other,
            // the other car is pushed away by 80; otherwise this car is pushed away. The dust is
            // offset half a width to one side.
            if (BaseCanvas.absValue(lane - other.lane) > 25) {
                if (lane > other.lane) {
                    bumpOffset[0] = (byte) (GameData.animationData2[kind][0][2] >> 1);
                    bumpOffset[1] = (byte) (GameData.animationData2[kind][0][3] >> 1);
                    if ((actionFlags & 2) == 2) {
                        other.nudge(3, 80);
                    } else {
                        nudge(2, 80);
                    }
                } else {
                    bumpOffset[0] = (byte) -(GameData.animationData2[kind][0][2] >> 1);
                    bumpOffset[1] = (byte) (GameData.animationData2[kind][0][3] >> 1);
                    if ((actionFlags & 4) == 4) {
                        other.nudge(2, 80);
                    } else {
                        nudge(3, 80);
                    }
                }
            } else if (behind) {
                // When the lanes are nearly level, the dust sits at the car's base if the other
                // car is behind and at its top if it is ahead.
                bumpOffset[0] = 0;
                bumpOffset[1] = 0;
            } else {
                bumpOffset[0] = 0;
                bumpOffset[1] = (byte) GameData.animationData2[kind][0][3];
            }
            dustFrame = 0;
        }
        return true;
    }

    /**
     * When the back entry holds an item, swaps the two entries so the held item becomes the next
     * to use. With the back entry empty, nothing changes.
     */
    public final void swapOrders() {
        if (actionQueue[0][0] != -1) {
            byte[] tmp = new byte[2];
            tmp[0] = actionQueue[0][0];
            tmp[1] = actionQueue[0][1];
            actionQueue[0][0] = actionQueue[1][0];
            actionQueue[0][1] = actionQueue[1][1];
            actionQueue[1][0] = tmp[0];
            actionQueue[1][1] = tmp[1];
        }
    }

    /**
     * Spends one use of the item in entry 1; opponent is only used by item 2. When the uses run
     * out, the back entry moves forward and its slot is emptied.
     */
    public final void executeOrder(Racer opponent) {
        if (actionQueue[1][0] != -1) {
            byte item = actionQueue[1][0];
            switch (item) {
                case 0:
                    // Raises the 5000 ms shield. Frame -1 hides the shield art until updateEffects
                    // steps it to 0.
                    setEffectTimer(0);
                    animFrames[0] = -1;
                    hitFlags |= 1;
                    break;
                case 1:
                    // Adds 5000 to pendingBonus, which shows as 50 on getBonus once it has drained
                    // in.
                    pendingBonus += 5000;
                    if (human) {
                        popupTimer = 0;
                        popupType = 7;
                    }
                    break;
                // With no opponent, only the flag effect plays. The stun credit goes to
                // challengeCounts[2] and the stunnedByHuman mark only when a human fires.
                case 2:
                    if (opponent != null) {
                        target = opponent;
                        // Restarts the opponent's stun animation from frame 0, even when it is
                        // already stunned.
                        target.animFrames[6] = 0;
                        if (human) {
                            target.stunnedByHuman = true;
                            game.challengeCounts[2]++;
                        } else {
                            target.stunnedByHuman = false;
                        }
                        if ((target.animFlags & 16) != 16) {
                            target.animFlags |= 16;
                        }
                    } else {
                        effectIndex = 0;
                    }
                    break;
                case 3:
                    // Restarts item 3's animation; the human car also gets addSlotItem(2).
                    animFrames[3] = 0;
                    if ((animFlags & 2) != 2) {
                        animFlags |= 2;
                    }
                    if (human) {
                        game.addSlotItem(2);
                    }
                    break;
                case 4:
                    game.wakeFollowingCars(place, role == 2, human, trackPos, (short) lane);
                    if (human) {
                        game.challengeCounts[2]++;
                    }
                    break;
                case 5:
                    game.addPowerUp((short) trackPos, (short) lane, (short) 0);
                    if (human) {
                        popupTimer = 0;
                        popupType = 6;
                    }
                    break;
                default:
                    // Any other item type only plays the flag effect.
                    effectIndex = 0;
                    break;
            }
            // A count of 0 from the item roll also ends here after one use, because the decrement
            // takes it below zero.
            actionQueue[1][1]--;
            if (actionQueue[1][1] <= 0) {
                if (actionQueue[0][0] != -1) {
                    // [0][1] is copied but not cleared; the -1 type alone marks the back entry as
                    // empty.
                    actionQueue[1][0] = actionQueue[0][0];
                    actionQueue[0][0] = -1;
                    actionQueue[1][1] = actionQueue[0][1];
                } else {
                    actionQueue[1][0] = -1;
                }
            }
        }
    }

    /**
     * The same test that raises top speed and shows the bursts.
     */
    public final boolean isBoosting() {
        return (statusFlags & 4) == 4 || boostTimer > 0;
    }

    /**
     * Scales progress within the tile to 0 to 25 pixels: 62 gives 10 and 155 gives 25.
     */
    public final int getTiltOffset() {
        return moveAccum * 25 / 155;
    }

    /**
     * Steps the tail and tick counters the way updateTurn does for the human car, without the
     * other effects.
     */
    public final void advanceTail() {
        if (tailFrame != -1) {
            tailFrame++;
            if (tailFrame >= frameSequences[5].length) {
                tailFrame = 0;
            }
        }
        tick++;
        tick %= 18;
    }

    /**
     * Draws carSpriteRects[idx] with its bottom centre at cx, cy.
     */
    private static void drawIcon(Graphics g, Image img, int idx, int cx, int cy, int transform) {
        cx -= GameData.carSpriteRects[idx][2] >> 1;
        cy -= GameData.carSpriteRects[idx][3];
        BaseCanvas.drawRegion(g, img, GameData.carSpriteRects[idx][0], GameData.carSpriteRects[idx][1], GameData.carSpriteRects[idx][2], GameData.carSpriteRects[idx][3], cx, cy, transform);
    }

    /**
     * Draws the car body from animationData2 columns 0 to 3, with its bottom centre at x, y. It
     * also draws the carSpriteRects frame from the second image at the anchor given in columns 4
     * and 5.
     */
    private static void drawCar(Graphics g, Image bodyImg, Image traceImg, int kind, int role, int frame, int x, int y, int transform) {
        x -= GameData.animationData2[kind][frame][2] >> 1;
        y -= GameData.animationData2[kind][frame][3];
        int tx;
        // With a transform, the anchor x is mirrored across the frame width: width 40 and anchor
        // 12 give 28.
        if (transform == 0) {
            tx = GameData.animationData2[kind][frame][4];
        } else {
            tx = GameData.animationData2[kind][frame][2] - GameData.animationData2[kind][frame][4];
        }
        // Kind 7 draws the body first, so the second image lies on top; every other kind draws the
        // second image underneath the body.
        if (kind == 7) {
            BaseCanvas.drawRegion(g, bodyImg, GameData.animationData2[kind][frame][0], GameData.animationData2[kind][frame][1], GameData.animationData2[kind][frame][2], GameData.animationData2[kind][frame][3], x, y, transform);
            drawIcon(g, traceImg, frame, x + tx, y + GameData.animationData2[kind][frame][5], transform);
        } else {
            drawIcon(g, traceImg, frame, x + tx, y + GameData.animationData2[kind][frame][5], transform);
            BaseCanvas.drawRegion(g, bodyImg, GameData.animationData2[kind][frame][0], GameData.animationData2[kind][frame][1], GameData.animationData2[kind][frame][2], GameData.animationData2[kind][frame][3], x, y, transform);
        }
    }
}

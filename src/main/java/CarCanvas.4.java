import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the race and the car-select and prompt screens. All layout assumes a 360x360 screen centred
 * on 180.
 */
public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener {
    private CarMidlet midlet = null;

    public RoadRenderer track = null;

    public Car[] cars = null;

    private Font font = null;

    private Thread gameThread = null;

    private Graphics graphics = null;

    private Image hudImage = null;

    private Image coinImage = null;

    private Image bgOverlayImage = null;

    private Image dotImage = null;

    private Image arrowImage = null;

    private Image bridgeImage = null;

    private Image fuelBarImage = null;

    private Image barrierImage = null;

    private Image scoreImage = null;

    private Image badgeImage = null;

    private Image[] carBodyImages = new Image[8];

    private Image[] carWheelImages = new Image[8];

    private Image backImage = null;

    private Image helpImage = null;

    private Image[] numberImages = new Image[6];

    private Image blockImage = null;

    private Image carImage = null;

    private Image buttonImage = null;

    private Image boardImage = null;

    private Image exitImage = null;

    private Image alertImage = null;

    private Image charImage = null;

    private Image[] buttonImages = new Image[2];

    private Image pauseIconImage = null;

    private Image dustImage = null;

    private Image boxImage = null;

    private Image backIconImage = null;

    private Image[] arrowImages = new Image[4];

    private Image[] arrowImages2 = new Image[3];

    private Image pitImage = null;

    private byte arrowFlag = 0;

    private byte[] hintCodes = new byte[6];

    private int elapsedMillis = 0;

    private int keyFlags = 0;

    private boolean touchPending = false;

    private boolean touchEnabled = true;

    private short[] pointerPos = new short[2];

    private boolean blinkOn = false;

    private byte animFrame2 = 0;

    private int frameCounter = 0;

    private int dirtyFlags = 0;

    private int screenId = 0;

    private byte difficulty = 0;

    private byte flagState = 0;

    private short boostTimer = 0;

    private byte damage = 0;

    private byte[] controlKeys = new byte[12];

    private byte[] lineEnds = new byte[4];

    private short[] focusPoint = new short[2];

    private int penaltyTimer = 0;

    private byte fuelLevel = 0;

    private boolean[] carOwned = null;

    private byte carryA = 0;

    private int stageCount = 0;

    private byte[] carIndexMap = null;

    private byte[][] mapData = null;

    private int score = 0;

    private long elapsedMillis2 = 0L;

    private int frameDelta = 0;

    private byte animFrame3 = 0;

    public byte[] raceOptions = new byte[3];

    private String lastTitle = null;

    private String hintText = null;

    private byte flashTimer = 0;

    public static byte focusedItem = -1;

    private byte carOffsetX = 0;

    private byte blinkState = 0;

    public byte gameMode = 0;

    private int[] currentPos = new int[4];

    private int[] lapSplits = new int[4];

    private byte animStep2 = 0;

    private byte focusedCar = -1;

    /**
     * Car-select update. Bits 128 or 16 confirm, 256 cancels, 1 and 2 switch rows, 4 and 8 step
     * left and right. keyFlags is cleared at the end, so each press acts once.
     */
    private void updateControls() {
        byte[] row = null;
        // The texts are compared by reference. Other screens null these, so returning here picks
        // them up again.
        if (lastTitle != GameData.leftSoftKeyText) {
            this.lastTitle = GameData.leftSoftKeyText;
        }
        if (this.hintText != GameData.rightSoftKeyText) {
            this.hintText = GameData.rightSoftKeyText;
        }
        if ((this.keyFlags & 128) == 128 || (this.keyFlags & 16) == 16) {
            if (this.gameMode == 0) {
                enterScene(GameData.firstModeScene);
            } else if (this.gameMode == 1) {
                // In mode 1 the chosen car index is kept in carryA before leaving.
                this.carryA = this.flashTimer;
                enterScene(GameData.secondModeScene);
            } else {
                enterScene(GameData.otherModeScene);
            }
        } else if ((this.keyFlags & 256) == 256) {
            enterScene(GameData.cancelScene);
        } else if ((this.keyFlags & 1) == 1) {
            byte previous = this.flashTimer;
            // Runs once. Slots 0-3 and 4-7 form two rows of four, so up and down jump by 4, and
            // only onto an owned car.
            do {
                if (this.flashTimer > 3) {
                    if (this.carOwned[this.flashTimer - 4]) {
                        this.flashTimer = (byte) (this.flashTimer - 4);
                    }
                } else if (this.carOwned[this.flashTimer + 4])
                    this.flashTimer = (byte) (this.flashTimer + 4);
            } while (false);
            // carIndexMap must hold the new index for one of the first stageCount entries, or row
            // stays null when the stats are rebuilt.
            if (previous != this.flashTimer) {
                int m;
                for (m = 0; m < this.stageCount; m++) {
                    if (this.carIndexMap[m] == this.flashTimer)
                        row = this.mapData[m];
                }
                for (m = 0; m < 4; m++) {
                    // The target stat is 5 times the owned row's value plus the car's base: row
                    // value 3 and base 40 give 55.
                    this.lapSplits[m] = 5 * row[m] + GameData.carStats[this.flashTimer][m];
                } 
                this.animStep2 = 0;
            } 
        } else if ((this.keyFlags & 4) == 4) {
            byte previous = this.flashTimer;
            do {
                // With only one entry there is nothing to step to. Otherwise the wrap over 0-7
                // ends at the next owned slot and comes back to the current one at worst.
                if (this.stageCount > 1) {
                    do {
                        this.flashTimer = (byte) (this.flashTimer - 1);
                        if (this.flashTimer < 0)
                            this.flashTimer = 7;
                    } while (!this.carOwned[this.flashTimer]);
                }
            } while (false);
            if (previous != this.flashTimer) {
                int m;
                for (m = 0; m < this.stageCount; m++) {
                    if (this.carIndexMap[m] == this.flashTimer)
                        row = this.mapData[m];
                }
                for (m = 0; m < 4; m++) {
                    this.lapSplits[m] = 5 * row[m] + GameData.carStats[this.flashTimer][m];
                } 
                this.animStep2 = 0;
            } 
        } else if ((this.keyFlags & 8) == 8) {
            byte previous = this.flashTimer;
            do {
                if (this.stageCount > 1) {
                    do {
                        this.flashTimer = (byte) (this.flashTimer + 1);
                        if (this.flashTimer > 7)
                            this.flashTimer = 0;
                    } while (!this.carOwned[this.flashTimer]);
                }
            } while (false);
            if (previous != this.flashTimer) {
                int m;
                for (m = 0; m < this.stageCount; m++) {
                    if (this.carIndexMap[m] == this.flashTimer)
                        row = this.mapData[m];
                }
                for (m = 0; m < 4; m++) {
                    this.lapSplits[m] = 5 * row[m] + GameData.carStats[this.flashTimer][m];
                } 
                this.animStep2 = 0;
            } 
        } else if ((this.keyFlags & 2) == 2) {
            byte previous = this.flashTimer;
            do {
                if (this.flashTimer > 3) {
                    if (this.carOwned[this.flashTimer - 4]) {
                        this.flashTimer = (byte) (this.flashTimer - 4);
                    }
                } else if (this.carOwned[this.flashTimer + 4])
                    this.flashTimer = (byte) (this.flashTimer + 4);
            } while (false);
            if (previous != this.flashTimer) {
                int m;
                for (m = 0; m < this.stageCount; m++) {
                    if (this.carIndexMap[m] == this.flashTimer)
                        row = this.mapData[m];
                }
                for (m = 0; m < 4; m++) {
                    this.lapSplits[m] = 5 * row[m] + GameData.carStats[this.flashTimer][m];
                } 
                this.animStep2 = 0;
            } 
        } 
        // animStep2 is shared by all four stats and counts up once per differing stat each frame.
        // A new selection resets it to restart the easing.
        for (int i = 0; i < 4; i++) {
            if (this.currentPos[i] != this.lapSplits[i]) {
                this.animStep2 = (byte) (this.animStep2 + 1);
                this.currentPos[i] = approach(this.currentPos[i], this.lapSplits[i], 20, this.animStep2);
            } 
        } 
        updateBanner();
        this.animFrame2 = (byte) (this.animFrame2 + 1);
        // animFrame2 cycles 0, 1, 2.
        this.animFrame2 = (byte) (this.animFrame2 % 3);
        this.keyFlags = 0;
    }

    /**
     * Prompt screen. A touch on the bottom-left or bottom-right button sets the same bits as the
     * keys, so touch and keys share one path below.
     */
    private void handleTouch() {
        if (this.lastTitle != null)
            this.lastTitle = null;
        if (this.hintText != null)
            this.hintText = null;
        if (this.touchEnabled && this.touchPending) {
            if (hitsButton(this.pointerPos[0], this.pointerPos[1], 1, 358 - buttonHeight, buttonWidth + 1, buttonHeight + 1)) {
                this.keyFlags |= 0x80;
            } else if (hitsButton(this.pointerPos[0], this.pointerPos[1], 358 - buttonWidth, 358 - buttonHeight, buttonWidth + 1, buttonHeight + 1)) {
                this.keyFlags |= 0x100;
            } 
            this.touchPending = false;
        } 
        if ((this.keyFlags & 0x80) == 128) {
            // Confirm sets arrowFlag to 3 and cancel sets it to 0, before both go to the same
            // scene.
            this.arrowFlag = 3;
            enterScene(GameData.promptDoneScene);
        } else if ((this.keyFlags & 0x100) == 256) {
            this.arrowFlag = 0;
            enterScene(GameData.promptDoneScene);
        } 
        this.animFrame3 = (byte) (this.animFrame3 + 1);
        // animFrame3 cycles 0 to 3.
        this.animFrame3 = (byte) (this.animFrame3 % 4);
        this.keyFlags = 0;
    }

    /**
     * One race step: timing, the time limit, car movement and AI, then ranking and track updates.
     */
    private void updateGame() {
        if (this.lastTitle != null)
            this.lastTitle = null;
        if (this.hintText != null)
            this.hintText = null;
        // The first frame only records the clock and uses a delta of 0, so time spent before the
        // race does not count toward the limit. Later frames advance the stored time by exactly
        // the delta that was added.
        if (this.elapsedMillis2 == 0L) {
            this.elapsedMillis2 = System.currentTimeMillis();
            do {
                this.frameDelta = 0;
                break;
            } while (false);
        } else {
            this.frameDelta = (int)(System.currentTimeMillis() - this.elapsedMillis2);
            this.elapsedMillis2 += this.frameDelta;
        }
        this.elapsedMillis += this.frameDelta;
        // Any key press or the end of the time limit leaves the race
        if (this.keyFlags != 0 || this.elapsedMillis > 26000) {
            enterScene(GameData.raceOverScene);
            return;
        }
        this.keyFlags = 0;
        int[] offsets = new int[2];
        int i;
        for (i = 0; i < this.cars.length; i++) {
            this.cars[i].addBonusTick(this.frameDelta);
            this.cars[i].updateTurn(this.track.getDirectionAt(this.cars[i].trackPos));
            boolean forward = moveCar(offsets, i);
            this.cars[i].advance(abs(offsets[1]), this.track.getLane());
            if (!forward)
                offsets[0] = -offsets[0];
            // The lateral offset is divided by 7 for the player and by 10 for the others, so an
            // offset of 70 moves the player 10 and an opponent 7. It is negated first when moveCar
            // reports the car is not going forward.
            this.cars[i].move((i == 0) ? (offsets[0] / 7) : (offsets[0] / 10), RoadRenderer.getScale());
            this.cars[i].updateEffects(this.frameDelta);
            this.cars[i].accelerate(this.frameDelta);
            // Only car 0 counts the penalty down, clamped at 0. Car 0 is handled first in the
            // loop, so the timer ticks before this frame's collisions are tested. A collision arms
            // 1000 ms only while the timer is 0, so further contacts are ignored until it runs
            // out.
            if (i == 0) {
                if (this.penaltyTimer > 0)
                    this.penaltyTimer -= this.frameDelta;
                if (this.penaltyTimer < 0)
                    this.penaltyTimer = 0;
            } else if (this.penaltyTimer == 0 && this.cars[0].collidesWith(this.cars[i])) {
                this.penaltyTimer = 1000;
            } 
            updateCarSpeed(i);
        } 
        // Scripted opponent actions start at 5, 8, 12 and 15 seconds of race time. An actionQueue
        // slot whose first entry is -1 is empty, and that blocks the step.
        if (this.elapsedMillis > 5000 && (this.cars[7]).actionQueue[0][0] != -1) {
            updateCarAi(7);
            updateCarAi(5);
            updateCarAi(4);
            updateCarAi(3);
            updateCarAi(1);
            updateCarAi(0);
        } 
        if (this.elapsedMillis > 8000 && (this.cars[2]).actionQueue[0][0] != -1)
            updateCarAi(2);
        if (this.elapsedMillis > 12000 && (this.cars[6]).actionQueue[0][0] != -1)
            updateCarAi(2);
        if (this.elapsedMillis > 15000 && (this.cars[7]).actionQueue[1][0] != -1) {
            updateCarAi(7);
            updateCarAi(5);
            updateCarAi(4);
            updateCarAi(3);
            updateCarAi(6);
        } 
        // After 19 s a full bonus of 100 adds status 4 to the player and resets the combo.
        if (this.elapsedMillis > 19000 && this.cars[0].getBonus() == 100) {
            this.cars[0].addStatus((byte)4);
            this.cars[0].resetCombo();
        } 
        // Ranking runs after every car has moved this frame and before the track advances.
        rankEntries();
        this.track.updateTrack();
        this.track.updatePickups(this.frameDelta);
        this.track.updateEffects();
        // Toggled every update, so blinking text shows on every other frame.
        this.blinkOn = !this.blinkOn;
    }

    private void drawGame() {
        this.track.drawFinishGate(this.graphics, 180, 360, ((this.dirtyFlags & 0x2) != 2));
        // The scene is skipped while dirtyFlags bit 2 is set, or bit 4 is set, except on screen
        // 21.
        if ((this.dirtyFlags & 0x2) != 2 && ((this.dirtyFlags & 0x4) != 4 || this.screenId == 21)) {
            // Rows go from 19 down to 0, so each later row paints over the earlier ones.
            for (int row = 19; row >= 0; row--) {
                int trackIdx = this.track.wrapIndex(row + this.track.trackPosition);
                drawItemShadows(trackIdx, row);
                for (int carIdx = 0; carIdx < this.cars.length; carIdx++) {
                    // Runs once per car for each of the 20 rows.
                    this.cars[carIdx].fireSlots();
                    if (this.cars[carIdx].trackPos == trackIdx) {
                        // The lane is scaled by this row's road width relative to maxScale, so the
                        // same lane sits closer to the centre on narrower rows.
                        int offsetX = this.track.getSegmentWidth(row) * this.cars[carIdx].getLane() / RoadRenderer.maxScale;
                        if (carIdx == 0) {
                            // The player stays at x 180. Opponents are shifted by minus the
                            // player's lane so the view follows the player.
                            this.cars[carIdx].draw(this.graphics, 180, 360 - this.track.roadPoints[row][1] - this.carOffsetX - this.blinkState, 0, this.carBodyImages[(this.cars[carIdx]).kind], this.carWheelImages[(this.cars[carIdx]).role], this.buttonImage, this.charImage, this.buttonImages[0], this.buttonImages[1], this.pauseIconImage, this.dustImage, this.boxImage, this.carImage, null, this.pitImage);
                        } else {
                            this.cars[carIdx].draw(this.graphics, 180 + this.track.roadPoints[row][0] + offsetX - this.cars[0].getLane(), 360 - this.track.roadPoints[row][1], row, this.carBodyImages[(this.cars[carIdx]).kind], this.carWheelImages[(this.cars[carIdx]).role], this.buttonImage, null, null, null, null, null, null, null, this.backIconImage, null);
                        } 
                    } 
                    if (carIdx == this.focusedCar) {
                        // The marker moves only when the target drifts more than 7 px on either
                        // axis, which holds it still against small jitter.
                        if (abs(this.focusPoint[0] - (this.cars[carIdx]).screenX) > 7 || abs(this.focusPoint[1] - (this.cars[carIdx]).screenY) > 7) {
                            this.focusPoint[0] = (this.cars[carIdx]).screenX;
                            this.focusPoint[1] = (this.cars[carIdx]).screenY;
                        } 
                        drawSprite(this.graphics, this.carImage, GameData.markerRects[this.difficulty][0], GameData.markerRects[this.difficulty][1], GameData.markerRects[this.difficulty][2], GameData.markerRects[this.difficulty][3], this.focusPoint[0] - GameData.markerRects[this.difficulty][2] / 2, this.focusPoint[1] - GameData.markerRects[this.difficulty][3] / 2);
                    } 
                } 
                this.track.drawMilestoneImages(this.graphics, 180, 360, trackIdx, row, this.helpImage);
                this.track.drawEffects(this.graphics, 180, 360, this.cars[0].getLap(), trackIdx, row, this.exitImage);
                this.track.drawPickups(this.graphics, 180, 360, trackIdx, row, this.arrowImages);
            } 
            this.track.drawOverlay(this.graphics, 180, 360);
            drawSprite(this.graphics, this.backImage, GameData.hudGlyphRects[0][0], GameData.hudGlyphRects[0][1], GameData.hudGlyphRects[0][2], GameData.hudGlyphRects[0][3], 10, 10);
            int cursorX = 10 + GameData.hudGlyphRects[0][2];
            byte lapGlyph = this.cars[0].getLap();
            // The lap is clamped to 1..hitRange. Digit n is hudGlyphRects[n + 3], the same offset
            // used for hitRange and skin.
            if (this.cars[0].getLap() == 0)
                lapGlyph = 1;
            if (this.cars[0].getLap() > RoadRenderer.hitRange)
                lapGlyph = RoadRenderer.hitRange;
            drawSprite(this.graphics, this.backImage, GameData.hudGlyphRects[lapGlyph + 3][0], GameData.hudGlyphRects[lapGlyph + 3][1], GameData.hudGlyphRects[lapGlyph + 3][2], GameData.hudGlyphRects[lapGlyph + 3][3], cursorX, 10);
            cursorX += GameData.hudGlyphRects[lapGlyph + 3][2];
            drawSprite(this.graphics, this.backImage, GameData.hudGlyphRects[3][0], GameData.hudGlyphRects[3][1], GameData.hudGlyphRects[3][2], GameData.hudGlyphRects[3][3], cursorX, 10);
            cursorX += GameData.hudGlyphRects[3][2];
            drawSprite(this.graphics, this.backImage, GameData.hudGlyphRects[RoadRenderer.hitRange + 3][0], GameData.hudGlyphRects[RoadRenderer.hitRange + 3][1], GameData.hudGlyphRects[RoadRenderer.hitRange + 3][2], GameData.hudGlyphRects[RoadRenderer.hitRange + 3][3], cursorX, 10);
            cursorX += GameData.hudGlyphRects[RoadRenderer.hitRange + 3][2];
            drawSprite(this.graphics, this.backImage, GameData.hudGlyphRects[1][0], GameData.hudGlyphRects[1][1], GameData.hudGlyphRects[1][2], GameData.hudGlyphRects[1][3], cursorX, 10);
            this.track.drawMinimap(this.graphics, 10, 35);
            for (int k = 1; k < this.cars.length; k++)
                this.track.drawMinimapMarker(this.graphics, 10, 35, this.cars[k].trackPos, false);
            this.track.drawMinimapMarker(this.graphics, 10, 35, this.cars[0].trackPos, true);
            int rightX = 360 - this.scoreImage.getWidth() - 5;
            drawImage(this.graphics, this.scoreImage, rightX, 0);
            drawImage(this.graphics, this.boardImage, rightX + GameData.hudLayout[3][0], 0 + GameData.hudLayout[3][1]);
            drawSprite(this.graphics, this.backImage, GameData.hudGlyphRects[0][0], GameData.hudGlyphRects[0][1], GameData.hudGlyphRects[0][2], GameData.hudGlyphRects[0][3], rightX + 10, 15);
            drawSprite(this.graphics, this.backImage, GameData.hudGlyphRects[(this.cars[0]).skin + 3][0], GameData.hudGlyphRects[(this.cars[0]).skin + 3][1], GameData.hudGlyphRects[(this.cars[0]).skin + 3][2], GameData.hudGlyphRects[(this.cars[0]).skin + 3][3], rightX + 10 + GameData.hudGlyphRects[0][2], 15);
            drawSprite(this.graphics, this.backImage, GameData.hudGlyphRects[2][0], GameData.hudGlyphRects[2][1], GameData.hudGlyphRects[2][2], GameData.hudGlyphRects[2][3], rightX + 10 + GameData.hudGlyphRects[0][2] + GameData.hudGlyphRects[(this.cars[0]).skin + 3][2], 15);
            drawTime(this.graphics, rightX + 10, 30, this.cars[0].getScore());
            int textY = 0 + this.scoreImage.getHeight() + 5;
            drawText(String.valueOf(GameData.scoreLabel) + this.score, this.graphics, 16711680, 360 - this.font.stringWidth(String.valueOf(GameData.scoreLabel) + this.score), textY);
            int bottomY = 360 - this.bridgeImage.getHeight();
            drawImage(this.graphics, this.bridgeImage, 0, bottomY);
            this.graphics.setColor(16711680);
            int pad = 0;
            // The needle sweeps 160 units at top speed, or 210 in frenzy or boost: speed 50 of 100
            // gives 80 or 105. sin and cos are scaled so >> 16 yields pixels over the hudLayout[6]
            // length.
            int angle = (this.cars[0].isFrenzy() || (this.cars[0]).boostTimer > 0) ? (this.cars[0].speed * 210 / this.cars[0].getMaxSpeed()) : (this.cars[0].speed * 160 / this.cars[0].getMaxSpeed());
            int sinV = RoadRenderer.sin(angle);
            int cosV = RoadRenderer.cos(angle);
            int dxA = (GameData.hudLayout[6][2] - GameData.hudLayout[6][0]) * cosV >> 16;
            int dyA = (GameData.hudLayout[6][2] - GameData.hudLayout[6][0]) * sinV >> 16;
            this.graphics.drawLine(0 + GameData.hudLayout[6][0], bottomY + GameData.hudLayout[6][1], dxA + GameData.hudLayout[6][0], dyA + bottomY + GameData.hudLayout[6][1]);
            drawNumber(this.graphics, 20 + GameData.hudLayout[2][0], bottomY + GameData.hudLayout[2][1], this.cars[0].speed);
            // The bar is clipped to a width proportional to the bonus out of 100: width 46 at
            // bonus 50 shows 23 px. The clip is reset to the full 360x360 afterwards so later
            // drawing is not cut.
            int fillWidth = this.fuelBarImage.getWidth() * this.cars[0].getBonus() / 100;
            this.graphics.setClip(0 + GameData.hudLayout[1][0], bottomY + GameData.hudLayout[1][1], fillWidth, 12);
            // fuelLevel picks a row 13 px apart in the strip, each 12 px tall.
            drawSprite(this.graphics, this.fuelBarImage, 0, this.fuelLevel * 13, 46, 12, 0 + GameData.hudLayout[1][0], bottomY + GameData.hudLayout[1][1]);
            this.graphics.setClip(0, 0, 360, 360);
            int barrierX = 360 - this.barrierImage.getWidth();
            int barrierY = 360 - this.barrierImage.getHeight();
            drawImage(this.graphics, this.barrierImage, barrierX, barrierY);
            // actionQueue[n][0] picks one of the 6 number images and [n][1] picks a 7 px column of
            // blockImage.
            if ((this.cars[0]).actionQueue[1][0] != -1) {
                drawImage(this.graphics, this.numberImages[(this.cars[0]).actionQueue[1][0]], barrierX + GameData.hudLayout[4][0], barrierY + GameData.hudLayout[4][1]);
                drawSprite(this.graphics, this.blockImage, (this.cars[0]).actionQueue[1][1] * 7, 0, 7, 10, barrierX + GameData.hudLayout[4][0] + 18, barrierY + GameData.hudLayout[4][1] + 18);
            } 
            if ((this.cars[0]).actionQueue[0][0] != -1) {
                drawImage(this.graphics, this.numberImages[(this.cars[0]).actionQueue[0][0]], barrierX + GameData.hudLayout[5][0], barrierY + GameData.hudLayout[5][1]);
                drawSprite(this.graphics, this.blockImage, (this.cars[0]).actionQueue[0][1] * 7, 0, 7, 10, barrierX + GameData.hudLayout[5][0] + 15, barrierY + GameData.hudLayout[5][1] + 15);
            } 
            // flagState 0 or 1 picks the top or bottom half of alertImage, and 2 hides it. damage
            // 2 draws the flipped form. (360 - w) >> 1 centres it: width 100 gives 130.
            if (this.boostTimer != 0 && this.flagState != 2 && this.damage == 1) {
                drawSprite(this.graphics, this.alertImage, 0, this.flagState * (this.alertImage.getHeight() >> 1), this.alertImage.getWidth(), this.alertImage.getHeight() >> 1, 360 - this.alertImage.getWidth() >> 1, 360 - this.alertImage.getHeight() >> 1);
            } else if (this.boostTimer != 0 && this.flagState != 2 && this.damage == 2) {
                drawSpriteFlipped(this.graphics, this.alertImage, 0, this.flagState * (this.alertImage.getHeight() >> 1), this.alertImage.getWidth(), this.alertImage.getHeight() >> 1, 360 - this.alertImage.getWidth() >> 1, 360 - this.alertImage.getHeight() >> 1, 2);
            } 
            // hintCodes is read as three pairs: entry i is a position and entry i+3 is the
            // arrowImages2 index drawn there. -1 marks an empty pair. Values above 61 draw at x 0,
            // and only on even values, so the arrow blinks. Values of 61 or less slide in from the
            // left: code 41 draws at x -20.
            for (int i = 0; i < this.hintCodes.length / 2; i++) {
                if (this.hintCodes[i] != -1)
                    if (this.hintCodes[i] > 61 && this.hintCodes[i] % 2 == 0) {
                        drawImage(this.graphics, this.arrowImages2[this.hintCodes[i + 3]], 0, 200);
                    } else if (this.hintCodes[i] <= 61) {
                        drawImage(this.graphics, this.arrowImages2[this.hintCodes[i + 3]], this.hintCodes[i] - 61, 200);
                    }  
            } 
            if (this.cars[0].getBonus() == 100 && this.blinkOn)
                drawOutlinedText(GameData.noticeTexts[1], 360 - this.font.stringWidth(GameData.noticeTexts[1]) >> 1, 340 - buttonHeight);
            // focusedItem is 1-based into badgeRects. Rects 4 and 5 flank the centred badge with a
            // 5 px gap on each side.
            if (this.focusedItem != -1) {
                drawSprite(this.graphics, this.badgeImage, GameData.badgeRects[4][0], (GameData.badgeRects[4])[1], GameData.badgeRects[4][2], GameData.badgeRects[4][3], 180 - GameData.badgeRects[4][2] - 5 - ((GameData.badgeRects[this.focusedItem - 1])[2] >> 1), 360 - GameData.badgeRects[4][3] >> 1);
                drawSprite(this.graphics, this.badgeImage, GameData.badgeRects[this.focusedItem - 1][0], (GameData.badgeRects[this.focusedItem - 1])[1], GameData.badgeRects[this.focusedItem - 1][2], GameData.badgeRects[this.focusedItem - 1][3], 360 - GameData.badgeRects[this.focusedItem - 1][2] >> 1, 360 - GameData.badgeRects[this.focusedItem - 1][3] >> 1);
                drawSprite(this.graphics, this.badgeImage, GameData.badgeRects[5][0], GameData.badgeRects[5][1], GameData.badgeRects[5][2], GameData.badgeRects[5][3], 185 + ((GameData.badgeRects[this.focusedItem - 1])[2] >> 1), 360 - GameData.badgeRects[5][3] >> 1);
            } 
            if (this.cars[0].isBoosting()) {
                this.graphics.setColor(16777215);
                int i;
                // Speed lines are drawn 50 px above the car's screen point, and trail lines at it.
                for (i = 0; i < shuffleSlotsCount(); i++)
                    this.graphics.drawLine(this.cars[0].screenX + (GameData.boostLines[this.controlKeys[i]])[0], this.cars[0].screenY + (GameData.boostLines[this.controlKeys[i]])[1] - 50, this.cars[0].screenX + (GameData.boostLines[this.controlKeys[i]])[2], this.cars[0].screenY + (GameData.boostLines[this.controlKeys[i]])[3] - 50);
                this.graphics.setColor(10526880);
                for (i = 0; i < shuffleLanesCount(); i++)
                    this.graphics.drawLine(this.cars[0].screenX + (GameData.boostTrailLines[this.lineEnds[i]])[0], this.cars[0].screenY + (GameData.boostTrailLines[this.lineEnds[i]])[1], this.cars[0].screenX + (GameData.boostTrailLines[this.lineEnds[i]])[2], this.cars[0].screenY + (GameData.boostTrailLines[this.lineEnds[i]])[3]);
            } 
            if (this.blinkOn)
                drawOutlinedText(GameData.blinkText, 360 - this.font.stringWidth(GameData.blinkText) >> 1, 180);
            return;
        } 
    }

    /**
     * Both title screens differ only in the right soft key text. Anchor 20 is TOP | LEFT.
     */
    private void drawTitleScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        drawImage(this.graphics, this.hudImage, 360 - this.hudImage.getWidth() >> 1, 360 - this.hudImage.getHeight() >> 1);
        this.graphics.setColor(16777215);
        this.graphics.drawString(GameData.leftSoftKeyText, 5, 360 - buttonHeight - 5, 20);
        this.graphics.drawString(GameData.rightSoftKeyText, 360 - this.font.stringWidth(GameData.rightSoftKeyText) - 5, 360 - buttonHeight - 5, 20);
    }

    private void drawTitleScreenAlt() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 360, 360);
        drawImage(this.graphics, this.hudImage, 360 - this.hudImage.getWidth() >> 1, 360 - this.hudImage.getHeight() >> 1);
        this.graphics.setColor(16777215);
        this.graphics.drawString(GameData.leftSoftKeyText, 5, 360 - buttonHeight - 5, 20);
        this.graphics.drawString(GameData.altRightSoftKeyText, 360 - this.font.stringWidth(GameData.altRightSoftKeyText) - 5, 360 - buttonHeight - 5, 20);
    }

    /**
     * Confirm opens the platform request. A ConnectionNotFoundException is only printed and the
     * screen stays. Cancel sets frameCounter to linkBackScreen.
     */
    private void handleAction() {
        if (this.lastTitle != null)
            this.lastTitle = null;
        if (this.hintText != null)
            this.hintText = null;
        handlePointerPress();
        if ((this.keyFlags & 0x80) == 128) {
            try {
                this.midlet.platformRequest("http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
            } catch (ConnectionNotFoundException ex) {
                ConnectionNotFoundException exCopy = ex;
                ex.printStackTrace();
            } 
        } else if ((this.keyFlags & 0x100) == 256) {
            this.frameCounter = GameData.linkBackScreen;
        } 
    }

    private void handleActionAndExit() {
        if (this.lastTitle != null)
            this.lastTitle = null;
        if (this.hintText != null)
            this.hintText = null;
        handlePointerPress();
        if ((this.keyFlags & 0x80) == 128) {
            try {
                this.midlet.platformRequest("http://portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentID=YOUR_CONTENT_ID");
            } catch (ConnectionNotFoundException ex) {
                ConnectionNotFoundException exCopy = ex;
                ex.printStackTrace();
            } 
            // The request outcome does not matter: the MIDlet exits after it either way.
            this.midlet.exit();
        } else if ((this.keyFlags & 0x100) == 256) {
            this.midlet.exit();
        } 
    }
}

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the car racing menus and race view. Each screen has a draw method and an input
 * method; the input methods read the pending bits in sls and then clear them.
 */
public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener {

    /**
     * All layout maths assumes a fixed 360x360 screen. Clips are always reset to this full area
     * after a partial draw.
     */
    private static final short SCREEN_WIDTH  = 360;
    private static final short SCREEN_HEIGHT = 360;

private CarMidlet midlet = null;
public RoadRenderer track = null;
public Racer[] cars = null;

private Font font = null;
private Graphics graphics = null;

private Image selBarImg = null;
private Image[] hudImages = new Image[2];
private Image  bgField       = null;
private Image[] frameParts   = new Image[3];
private Image  arrowImage3   = null;
private Image[] arrayCar     = new Image[8];
private Image[] carPic       = new Image[8];
private Image popImg1 = null;
private Image garageList               = null;
private Image bgChallenge              = null;
private Image dotImg1                  = null;
private Image garageBar                = null;
private Image carType                  = null;
private Image[] carViews = new Image[8];
private Image bgSetting                = null;
private Image carNameImg               = null;
private Image jackImage                = null;
private Image[] title        = new Image[6];
private Image bgOverlay                = null;
private Image dotImage                 = null;
private Image arrowImage               = null;
private Image scoreViewImg             = null;
private Image arrowImage2              = null;
private Image aboutImg                = null;
private Image flagImage              = null;
private Image background               = null;
private Image stateImage               = null;
/**
 * Slide-in offsets for the menu animations. Index 0 and 1 move the outer and inner car columns, 2
 * moves the large car picture, and 3 moves the panel and stat rows.
 */
private short[] saved           = new short[4];
private byte showCar            = 0;
/**
 * Input bits waiting to be handled. 0x80 or 0x10 confirms, 0x100 goes back, and 1, 2, 4 and 8 move
 * the selection. Only the first matching bit acts, and the handler clears all of them.
 */
private int sls             = 0;
private boolean touchPending           = false;
private boolean touchEnabled           = true;
private short[] keyPos          = new short[2];
private boolean isFetch                = false;
private byte blinkPhase          = 0;
private int dialogState                = 0;
private boolean isChanged              = false;
private int cost                       = 0;
private int speedNum                   = 0;
private boolean[] lock              = null;
private boolean[] passed              = null;
private byte convLevel2;
private byte newLevel             = 0;
private byte counterCar          = 0;
private byte titles             = 4;
/**
 * -1 means no level is selected yet. Confirm and the description scroll are ignored in that state.
 */
private byte screenMap          = -1;
private byte listTop            = 0;
private short scoreCar              = 0;
public byte[] stats          = new byte[3];
private String leftLabel          = null;
private String rightLabel                = null;
private byte selCar2               = 0;
private byte carCount              = 8;
private byte infoCar                = 0;
private byte vol               = 1;
private byte state             = 0;
private short flashCar              = 0;
private short selCar3              = 0;
private byte confirmSelCar          = 0;
public static byte selectedMode = -1;
public byte MapTypenew = 0;
private int[] carStats = new int[4];

/**
 * Sets the cost, and speedNum as cost / 5, then opens the purchase dialog for the current mode.
 * For example, a cost of 20 gives speedNum 4. Dialog 25 means the conditions were not met, and
 * dialog 24 means there is nothing to pay.
 */
private void prepareUpgrade() {
    if (this.MapTypenew == 1) {
        // convLevel2 advances only when the place threshold is met. A failed attempt stays on the
        // same row.
        if (this.cars[0].place <= GameData.MapValuesv[this.convLevel2][9]) {
            this.cost = GameData.MapValuesbnew[this.convLevel2][1];
            this.speedNum = this.cost / 5;
            this.convLevel2++;
            showDialog(20, new StringBuffer().append(GameData.MapStarStar).append(this.cost).append(
                    GameData.MapStarStarF).toString());
            return;
        }
        showDialog(25, new StringBuffer().append(GameData.MapCarCarCar[1]).append(
                GameData.MapCarCarCar2[0]).toString());
        return;
    }

    if (this.MapTypenew == 2) {
        // the challenge can only be bought when every condition of its rules is met
        this.cost = 20;
        // A rule value of 0 (or -1 for column 4) disables that rule. The score is compared in
        // hundreds.
        if ((GameData.obj[this.screenMap][1] != 0)
                && ((this.cars[0].getScore() / 100) >= GameData.obj[this.screenMap][1])) {
            this.cost = 0;
        }
        if ((GameData.obj[this.screenMap][4] != -1)
                && (this.stats[0] > GameData.obj[this.screenMap][4])) {
            this.cost = 0;
        }

        if ((GameData.obj[this.screenMap][5] != 0)
                && (this.stats[2] < GameData.obj[this.screenMap][5])) {
            this.cost = 0;
        }

        if ((GameData.obj[this.screenMap][6] != 0)
                && (this.cars[0].place > GameData.obj[this.screenMap][6])) {
            this.cost = 0;
        }
        if ((GameData.obj[this.screenMap][8] != 0)
                && (this.stats[1] < GameData.obj[this.screenMap][8])) {
            this.cost = 0;
        }
        if (this.cost == 0) {
            showDialog(25, new StringBuffer().append(GameData.MapCarCarCar[1]).append(
                    GameData.MapCarCarCar2[0]).toString());
            return;
        }

        // A level that is already passed starts straight away, with no dialog and no charge.
        if (this.passed[this.screenMap]) {
            enterScene(GameData.GAME_VIEW);
            return;
        }
        this.cost = GameData.levelCosts[this.screenMap][1];
        this.speedNum = (this.cost / 5);
        showDialog(20, new StringBuffer().append(GameData.MapStarStar).append(this.cost).append(
                GameData.MapStarStarF).toString());
        return;
    }

    this.cost = 0;

    // Only places 1 to 3 earn a cost. The column is (place - 1) * 2 + 1, so places 1, 2 and 3 read
    // columns 1, 3 and 5. The row is the car count minus 2, so at least two cars are required.
    if (this.cars[0].place < 4) {
        this.cost = GameData.eachMapre[this.cars.length - 2][(this.cars[0].place - 1 << 1) + 1];
    }

    if (this.cost == 0) {
        showDialog(24, null);
        return;
    }

    this.speedNum = (this.cost / 5);
    showDialog(20, new StringBuffer().append(GameData.MapStarStar).append(this.cost).append(
            GameData.MapStarStarF).toString());
}

/**
 * Fills position with the movement for car i this tick and returns whether the track direction is
 * greater than the car's heading (raw difference, not normalized).
 */
private boolean moveCar(int[] position, int i) {
    int angle = normalizeAngle(track.getDirectionAt(cars[i].trackPos) - cars[i].getHeading());
   
    position[0] = 0;
    position[1] = 0;
    // At an angle of 5 or less the car moves straight ahead by its speed. Larger angles rotate the
    // speed vector.
    if (angle > 5) {
        // compute the sin and cos.
        int sin = RoadRenderer.sin(angle);
        int cos = RoadRenderer.cos(angle);
        
        int x = position[0];
        // The shift divides by 65536, so sin and cos act as factors scaled by 2^16.
        position[0] = (x * cos - cars[i].speed * sin) >> 16;
        position[1] = (x * sin + cars[i].speed * cos) >> 16;
    } else {
        position[0] = 0;
        position[1] = cars[i].speed;
    }
    
    // For the player car, when the last segment's direction is under 15 and neither flag bit 0x2
    // nor 0x4 is set, the car drives straight and its heading snaps to the track direction.
    if (i == 0 && normalizeAngle(track.segments[track.segments.length - 1][0]) < 15&&((cars[0].flags&0x00000002)!=0x00000002)&&((cars[0].flags&0x00000004)!=0x00000004)) {
        position[0] = 0;
        position[1] = cars[i].speed;
        cars[i].heading = (short) track.getDirectionAt(cars[i].trackPos);
    }
    
    return track.getDirectionAt(cars[i].trackPos) - cars[i].getHeading() > 0;
}

/**
 * Draws the car grid, the picture and name of the selected car, and its description. The
 * description is drawn only while no dialog is shown.
 */
private void drawCarList() {
    
    drawImage(graphics, bgField, 0, 0);
    
    drawPanel((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1,
            0 - saved[3],
            SCREEN_HEIGHT>>1,
            popImg1,
            frameParts[1],
            frameParts[2],
            0);
    drawImage(graphics, arrowImage3, 0, SCREEN_HEIGHT - arrowImage3.getHeight());
    for (int i = 0; i < GameData.carRects.length; i++) {
        // Columns 0 and 1 move left by the slide offsets and columns 2 and 3 move right, so the
        // grid opens from the centre.
        if (i % 4 == 0) {
            drawImage(graphics, arrayCar[i],
                    GameData.carRects[i][0] - saved[0],
                    GameData.carRects[i][1]);
        } else if (i % 4 == 1) {
            drawImage(graphics, arrayCar[i],
                    GameData.carRects[i][0] - saved[1],
                    GameData.carRects[i][1]);
        } else if (i % 4 == 2) {
            drawImage(graphics, arrayCar[i],
                    GameData.carRects[i][0] + saved[1],
                    GameData.carRects[i][1]);
        } else {
            drawImage(graphics, arrayCar[i],
                    GameData.carRects[i][0] + saved[0],
                    GameData.carRects[i][1]);
        }
        if (i == selCar2 && isFetch) {
            // The highlight frame is offset 3 px up and left of the car cell. counterCar (0-3)
            // picks the animation frame.
            drawRegion(graphics, bgChallenge,
                    GameData.titleFrames[counterCar][0],
                    GameData.titleFrames[counterCar][1],
                    GameData.titleFrames[counterCar][2],
                    GameData.titleFrames[counterCar][3],
                    GameData.carRects[i][0] -3,
                    GameData.carRects[i][1] - 3);
        }
    }

    drawImage(graphics, carPic[selCar2],
            GameData.mainRects[1][0] - saved[2],
            GameData.mainRects[1][1]);
    drawRegion(graphics, garageList, 
            GameData.titleRects[selCar2][0],
            GameData.titleRects[selCar2][1],
            GameData.titleRects[selCar2][2],
            GameData.titleRects[selCar2][3],
                    GameData.mainRects[1][0]  + 10,
                    GameData.mainRects[1][1]+ carPic[selCar2].getHeight() - 5
                            - GameData.titleRects[selCar2][3]);
    if(dialogState == 0) {
        // The clip keeps the scrolling description inside its box. It must be reset afterwards or
        // the banner would be cut.
        graphics.setClip(GameData.mainRects[2][0], GameData.mainRects[2][1], GameData.mainRects[2][2], GameData.mainRects[2][3]);
        drawWrappedText( GameData.carDescriptions[selCar2], graphics, GameData.bgColorTwo,
                GameData.mainRects[2][0], 
                flashCar+GameData.mainRects[2][1],
                GameData.mainRects[2][2]);
        graphics.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    }
    drawBanner(graphics);
}

private void RoadInteraction() {
    // Labels are compared by reference, so they must hold the GameData strings themselves for the
    // softkey drawing to match.
    if (leftLabel != GameData.MapPadPad) {
        leftLabel = GameData.MapPadPad;
    }
    if (rightLabel != GameData.MapRERERERE) {
        rightLabel = GameData.MapRERERERE;
    }
    if (((sls & 0x80) == 128)
            || ((sls & 0x10) == 16)) {
        if (this.MapTypenew == 1) {
            this.newLevel = this.selCar2;
        }
        enterScene(GameData.C2_VIEW);
    } else if ((sls & 0x100) == 256) {
        enterScene(GameData.MAP_VIEW);
    } else if ((sls & 4) == 4) {

        selCar2--;
        if (selCar2< 0) {
            // Stepping back from index 0 wraps to the last car.
            selCar2 = (byte) (carCount - 1);
        }
        // 30 restarts the description scroll, so it shows from the top again for the new car.
        flashCar= 30;
        selCar3= measureTextHeight( GameData.carDescriptions[selCar2],
                GameData.mainRects[2][2]);
    } else if ((sls & 1) == 1) {

        // Vertical moves jump between the two rows of four. For example, 2 becomes 6 and 6 becomes
        // 2.
        if (selCar2> 3) {
            selCar2-= 4;
        } else {
            selCar2+= 4;
        }
        flashCar= 30;
        selCar3= measureTextHeight( GameData.carDescriptions[selCar2],
                GameData.mainRects[2][2]);
    } else if ((sls & 8) == 8) {

        selCar2++;
        if (selCar2>= carCount) {
            selCar2 = 0;
        }
        flashCar= 30;
        selCar3= measureTextHeight( GameData.carDescriptions[selCar2],
                GameData.mainRects[2][2]);
    } else if ((sls & 2) == 2) {

        if (selCar2> 3) {
            selCar2-= 4;
        } else {
            selCar2+= 4;
        }
        flashCar= 30;
        selCar3= measureTextHeight( GameData.carDescriptions[selCar2],
                GameData.mainRects[2][2]);
    }

    flashCar--;
    // The scroll wraps once the text has moved past its full measured height. For example, a
    // height of 100 resets at -101.
    if (flashCar< -selCar3) {
        flashCar= 0;
    }
    updateBanner();
    isFetch = true;
    counterCar++;
    counterCar %= 4;
    sls = 0;
}

/**
 * Three option rows. Row 0 is the mode image, row 1 is vol and row 2 is the map choice.
 * allOptions[1..3] hold the labels and [4..6] the value boxes.
 */
private void drawOptionsMenu() {
    drawImage(graphics, bgField, 0, 0);
    drawPanel((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1,
            0,
            300,
            scoreViewImg, 
            frameParts[1], 
            frameParts[2], 
            0);
    drawImage(graphics, arrowImage3, 0, SCREEN_HEIGHT - arrowImage3.getHeight());
    drawImage(graphics, title[state],
            (SCREEN_WIDTH - title[state].getWidth()) >> 1,
            GameData.allOptions[0][1]);
    for (int i = 0; i < 3; i++) {
        // The label strips in bgOverlay are 20 px tall and start at y = 1.
        drawRegion(graphics, bgOverlay,
                0,
                1 + i * 20,
                bgOverlay.getWidth(),
                20,
                GameData.allOptions[i + 1][0],
                GameData.allOptions[i + 1][1]);
        drawImage(graphics, dotImage,
                GameData.allOptions[i + 4][0],
                GameData.allOptions[i + 4][1]);
        if (i == infoCar) {
            drawRegion(graphics, arrowImage,
                    0,
                    GameData.arrowRects[counterCar][0],
                    arrowImage.getWidth(),
                    GameData.arrowRects[counterCar][1],
                    (SCREEN_WIDTH - arrowImage.getWidth()) >> 1,
                    GameData.allOptions[i + 4][1] - 8);
            // The side arrows are skipped on frame 3, so they blink once every four ticks.
            if (counterCar < 3) {
                drawRegion(graphics, arrowImage2,
                        GameData.arrowImageX[counterCar][0],
                        GameData.arrowImageX[counterCar][1],
                        GameData.arrowImageX[counterCar][2],
                        GameData.arrowImageX[counterCar][3],
                        GameData.allOptions[i + 4][0] + 6,
                        GameData.allOptions[i + 4][1] + 10);
                drawRegionFlipped(graphics, arrowImage2,
                        GameData.arrowImageX[counterCar][0],
                        GameData.arrowImageX[counterCar][1],
                        GameData.arrowImageX[counterCar][2],
                        GameData.arrowImageX[counterCar][3],
                        GameData.allOptions[i + 4][0] + 103,
                        GameData.allOptions[i + 4][1] + 10, 2);

            }
        }

    }
    drawRegion(graphics, jackImage,
            GameData.modeRects[state][0],
            GameData.modeRects[state][1],
            GameData.modeRects[state][2],
            GameData.modeRects[state][3],
            (GameData.allOptions[4][0] + 58) - (GameData.modeRects[state][2] >> 1),
            GameData.allOptions[4][1] + 6);
    drawNumber(graphics, GameData.allOptions[5][0] + 58,
            GameData.allOptions[5][1] + 8, vol);
    drawNumber(graphics, GameData.allOptions[6][0] + 58,
            GameData.allOptions[6][1] + 8, RoadRenderer.mapChoice);
}

private void RealInteractive() {
    if (leftLabel != GameData.MapPadPad) {
        leftLabel = GameData.MapPadPad;
    }
    if (rightLabel != GameData.MapRERERERE) {
        rightLabel = GameData.MapRERERERE;
    }
    if (((sls & 0x80) == 128)
            || ((sls & 0x10) == 16)) {
        enterScene(GameData.MAIN_VIEW);
    } else if ((sls & 0x100) == 256) {
        enterScene(GameData.C2_VIEW);
    } else if ((sls & 4) == 4) {

        // Values wrap at their ends: state 0-5, vol 1-7 and mapChoice 1-3.
        if (infoCar== 0) {
            state--;
            if (state< 0) {
                state= 5;
            }
        } else if (infoCar== 1) {
            vol--;
            if (vol< 1) {
                vol= 7;
            }
        } else {
            RoadRenderer.mapChoice--;
            if (RoadRenderer.mapChoice < 1) {
                RoadRenderer.mapChoice = 3;
            }
        }
    } else if ((sls & 1) == 1) {

        infoCar--;
        if (infoCar< 0) {
            infoCar= 2;
        }
    } else if ((sls & 8) == 8) {

        if (infoCar== 0) {
            state++;
            if (state> 5) {
                state = 0;
            }
        } else if (infoCar== 1) {
            vol++;
            if (vol> 7) {
                vol = 1;
            }
        } else {
            RoadRenderer.mapChoice++;
            if (RoadRenderer.mapChoice> 3) {
                RoadRenderer.mapChoice = 1;
            }
        }
    } else if ((sls & 2) == 2) {

        infoCar++;
        if (infoCar> 2) {
            infoCar= 0;
        }
    }
    counterCar++;
    counterCar %= 4;
    blinkPhase++;
    blinkPhase %= 3;
    updateBanner();
    sls = 0;
}

/**
 * Draws the visible level rows listTop to listTop + titles - 1, each r px tall. With listTop at
 * most 26 and titles 4, the level tables need 30 entries.
 */
private void drawLevelList() {
    drawImage(graphics, bgField, 0, 0);
    drawPanel((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1,
            0, 
            SCREEN_HEIGHT - 100, 
            aboutImg, 
            frameParts[1], 
            frameParts[2], 
            0);
    drawImage(graphics, arrowImage3, 0, SCREEN_HEIGHT - arrowImage3.getHeight());

    int border;
    int border2;
    int r;

    border = frameParts[0].getHeight() + 10;
    border2 = ((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1) + frameParts[1].getWidth() + 10;
    // Row height is the panel's inner height divided by the number of visible rows.
    r = ((SCREEN_HEIGHT - 100 - frameParts[2].getHeight() - frameParts[0].getHeight() - 10) / titles);

    for (int i = listTop; i < titles + listTop; i++) {
        drawRegion(graphics, flagImage, GameData.infoRects[0][0], GameData.infoRects[0][1], GameData.infoRects[0][2], GameData.infoRects[0][3], border2, border);
        drawNumber(graphics, border2 + GameData.infoRects[0][2] + GameData.progressWidths[8][2], border, i + 1);
        drawRegion(graphics, flagImage, GameData.infoRects[1][0], GameData.infoRects[1][1], GameData.infoRects[1][2], GameData.infoRects[1][3], border2 + GameData.infoRects[0][2] + 30, border);
        drawScore(graphics, 260, border, GameData.levelCosts[i][1]);
        int y;
        int x;

        x = border2;
        y = border;

        // one star per difficulty point of the level
        for (byte d = GameData.levelStars[i]; d > 0; d--) {
            drawImage(graphics, background, x, y + GameData.infoRects[0][3]);
            x += background.getWidth() + 3;
        }

        if (passed[i]) {
            drawRegion(graphics, flagImage, GameData.infoRects[2][0], GameData.infoRects[2][1], GameData.infoRects[2][2], GameData.infoRects[2][3], 285 - GameData.infoRects[2][2], border + GameData.infoRects[0][3] - 4);
        }
        
        if (i == screenMap) {
            // Blink cycle: phase 0 draws the red outer ring, phase 1 the yellow inner ring, and
            // phase 2 both.
            if (blinkPhase == 0) {
                graphics.setColor(0xFF0000);
                graphics.drawRoundRect(border2 - 2, border - 1, 200, 36, 20, 20);
            } else if (blinkPhase == 1) {
                graphics.setColor(0xFFFF00);
                graphics.drawRoundRect(border2 - 1, border, 198, 34, 18, 18);
            } else {
                graphics.setColor(0xFF0000);
                graphics.drawRoundRect(border2 - 2, border - 1, 200, 36, 20, 20);
                graphics.setColor(0xFFFF00);
                graphics.drawRoundRect(border2 - 1, border, 198, 34, 18, 18);
            }
        }

        border += r;
    }
    if(screenMap != -1) {
        graphics.setClip(30, 264, 300, 30);
        // Drawn at x = 300 - scoreCar, so the text enters from the right and scrolls left through
        // the clip strip.
        drawTextLine(GameData.levelDescriptions[screenMap], graphics, GameData.bgColorTwo, 300-scoreCar,
                265);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    drawBanner(graphics);
}

private void scoreButton() {
    if (leftLabel != GameData.MapPadPad) {
        leftLabel = GameData.MapPadPad;
    }
    if (rightLabel != GameData.MapRERERERE) {
        rightLabel = GameData.MapRERERERE;
    }
    if (((sls & 0x80) == 128)
            || ((sls & 0x10) == 16)) {
        // Confirm does nothing until a level is selected.
        if(screenMap != -1){
            enterScene(GameData.MAIN_VIEW);
        }
    } else if ((sls & 0x100) == 256) {
        enterScene(isChanged ? GameData.GAME_MENU_VIEW : GameData.MAP_VIEW);
    } else if ((sls & 4) == 4) {

        // Paging moves by 4, with the selection clamped to 0-29 and the window top to 0-26.
        screenMap-= 4;
        if (screenMap< 0) {
            screenMap= 0;
        }

        listTop -= 4;
        if (listTop < 0) {
            listTop = 0;
        }
        scoreCar = 0;
    } else if ((sls & 1) == 1) {

        screenMap--;
        if (screenMap< listTop) {
            // The window moves up by 4 when the selection leaves its top, but never below 0. From
            // -1, the first move up selects level 0.
            listTop -= listTop - 4 < 0 ? listTop : 4;
        }
        if (screenMap< 0) {
            screenMap= 0;
        }

        scoreCar = 0;

    } else if ((sls & 8) == 8) {

        screenMap+= 4;
        if (screenMap> 29) {
            screenMap= 29;
        }

        listTop += 4;
        if (listTop > 26) {
            listTop = 26;
        }

        scoreCar = 0;
    } else if ((sls & 2) == 2) {

        screenMap++;
        if (screenMap> listTop + 3) {
            // The window moves down by 4 when the selection passes its bottom, but stops at 26.
            // For example, listTop 24 moves by 2.
            listTop += listTop + 4 >= 28 ? 26 - listTop : 4;
        }
        if (screenMap> 29) {
            screenMap= 29;
        }
        scoreCar = 0;
        if (listTop > 26) {
            listTop = 26;
        }
    }

    // scroll the description of the selected level
    if (!(screenMap== -1)) {
        scoreCar += 5;
        // Restarts once the text has fully left the strip, which is its width plus the 300 px
        // starting offset.
        if (scoreCar > font.stringWidth(GameData.levelDescriptions[screenMap])
                + 300) {
            scoreCar = 0;
        }
    }
    updateBanner();
    blinkPhase++;
    blinkPhase %= 3;
    sls = 0;
}


/**
 * Turns a pending touch into softkey bits. Both hit boxes use the size of softkeyRects[0] and sit
 * in the bottom corners. The left key wins, and a key with a null label is ignored.
 */
private void handlePointerPress() {
    int Cordsy = 359;
    int Cordsx = 360;

    Cordsy -= GameData.softkeyRects[0][3];
    Cordsx -= GameData.softkeyRects[0][2];
    // touchPending is kept when input is disabled, so the touch is handled once input is enabled
    // again.
    if (!touchEnabled || !touchPending) {
        return;
    }
    if (leftLabel != null
            && isPointInside(keyPos[0], keyPos[1], 0,
                    Cordsy, GameData.softkeyRects[0][2], GameData.softkeyRects[0][3])) {
        sls |= 0x80;
    } else if (rightLabel != null
            && isPointInside(keyPos[0], keyPos[1], Cordsx,
                    Cordsy, GameData.softkeyRects[0][2], GameData.softkeyRects[0][3])) {
        sls |= 0x100;
    }
    
    touchPending = false;
}

private void drawSelectionCursor() {
    if (leftLabel == null && rightLabel == null) {
        return;
    }
    int y = SCREEN_HEIGHT - 4;
    int x = SCREEN_WIDTH - 8;

    y -= GameData.softkeyRects[0][3];
    x -= GameData.softkeyRects[0][2];
    // Labels are matched by reference against the GameData strings.
    if (leftLabel == GameData.MapPadPad) {

        drawRegion(graphics, selBarImg,
                GameData.softkeyRects[0][0], GameData.softkeyRects[0][1], GameData.softkeyRects[0][2],
                GameData.softkeyRects[0][3], 8, y);
    } else if (leftLabel == GameData.MapRoundRound) {

        drawRegion(graphics, selBarImg,
                GameData.softkeyRects[2][0], GameData.softkeyRects[2][1], GameData.softkeyRects[2][2],
                GameData.softkeyRects[2][3], 0, y + 4);
    }
    if (rightLabel == GameData.MapRERERERE) {

        drawRegion(graphics, selBarImg,
                GameData.softkeyRects[1][0], GameData.softkeyRects[1][1], GameData.softkeyRects[1][2],
                GameData.softkeyRects[1][3],
                x, y);
        return;
    }
    if (rightLabel != GameData.MapVideoVideo && rightLabel == GameData.MapRoundRoundRight) {

        drawRegion(graphics, selBarImg,
                GameData.softkeyRects[3][0], GameData.softkeyRects[3][1], GameData.softkeyRects[3][2],
                GameData.softkeyRects[3][3],
                x + 8, y + 4);
    }
}

/**
 * Draws a vertical frame: the top piece, the content image, side tiles repeated down both edges
 * (the right side at +228), and the bottom piece.
 */
private void drawPanel(int posX, int posY, int height,
        Image image1, Image image2, Image image3, int flag) {
    int count;
    if (height == 0) {
        count = 0;
    } else {
        // Counts the side tiles needed, plus one. For example, height 300 with a 40 px top, a 20
        // px bottom and 50 px tiles gives 4 + 1 = 5.
        count = ((height - image3.getHeight() - frameParts[0]
                .getHeight()) / image2.getHeight()) + 1;
    }

    drawImage(graphics, frameParts[0], posX, posY);
    drawImage(graphics, image1, posX + GameData.mainRects[0][0], posY
            + GameData.mainRects[0][1]);
    for (int i = 0; i < count; i++) {
        // The last tile is aligned to sit just above the bottom piece, so any remainder is covered
        // by overlap rather than left as a gap.
        if (i == count - 1) {
            drawImage(graphics, image2, posX, posY + height
                    - image3.getHeight() - image2.getHeight());
            drawImage(graphics, image2, posX + 228,
                    posY + height - image3.getHeight()
                            - image2.getHeight());
        } else {
            drawImage(graphics, image2, posX, posY + frameParts[0]
                    .getHeight() + image2.getHeight() * i);
            drawImage(graphics, image2, posX + 228,
                    posY + frameParts[0].getHeight()
                            + image2.getHeight() * i);

        }
    }
    drawImage(graphics, image3, posX, posY + height
            - image3.getHeight());
}

private void drawCarSelect() {
    drawImage(graphics, bgField, 0, 0);
    drawPanel((SCREEN_WIDTH - frameParts[0].getWidth()) >> 1,
            0, 
            SCREEN_HEIGHT - 60, 
            bgSetting, 
            frameParts[1], 
            frameParts[2], 
            0);
    drawImage(graphics, arrowImage3, 0, SCREEN_HEIGHT - arrowImage3.getHeight());
    drawImage(graphics, carViews[confirmSelCar],
            (SCREEN_WIDTH - carViews[confirmSelCar].getWidth()) >> 1,
            GameData.menuRects[0][1] - saved[2]);
    drawRegion(graphics, carNameImg, 
            GameData.trackRects[confirmSelCar][0],
            GameData.trackRects[confirmSelCar][1], 
            GameData.trackRects[confirmSelCar][2],
            GameData.trackRects[confirmSelCar][3], 
            (SCREEN_WIDTH - carViews[confirmSelCar]
                    .getWidth()) >> 1,
                    (GameData.menuRects[0][1] + carViews[confirmSelCar].getHeight() - 5 
                            - GameData.trackRects[confirmSelCar][3] - saved[2]));

    // At -1 each dot shows its state: the source frame at x 0 is the selected car, 25 is unlocked
    // and 50 is locked. Otherwise all dots use the unlocked frame and slide with the grid offsets.
    if (showCar == -1) {
        for (int i = 0; i < 8; i++) {
            if (confirmSelCar == i) {
                drawRegion(graphics, dotImg1, 0, 0, 24, 24,
                        GameData.menuRects[i + 1][0],
                        GameData.menuRects[i + 1][1]);
            } else if (!lock[i]) {
                drawRegion(graphics, dotImg1, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0],
                        GameData.menuRects[i + 1][1]);
            } else {
                drawRegion(graphics, dotImg1, 50, 0, 24, 24,
                        GameData.menuRects[i + 1][0],
                        GameData.menuRects[i + 1][1]);
            }
        }
    } else {
        for (int i = 0; i < 8; i++) {
            if (i % 4 == 0) {
                drawRegion(graphics, dotImg1, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0] - saved[0],
                        GameData.menuRects[i + 1][1]);
            } else if (i % 4 == 1) {
                drawRegion(graphics, dotImg1, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0] - saved[1],
                        GameData.menuRects[i + 1][1]);
            } else if (i % 4 == 2) {
                drawRegion(graphics, dotImg1, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0] + saved[1],
                        GameData.menuRects[i + 1][1]);
            } else {
                drawRegion(graphics, dotImg1, 25, 0, 24, 24,
                        GameData.menuRects[i + 1][0] + saved[0],
                        GameData.menuRects[i + 1][1]);
            }
        }
    }

    for (int i = 0; i < 4; i++) {
        // Even stat rows slide in from the left and odd rows from the right. Labels use menuRects
        // 9-12 and bars use 13-16.
        if (i % 2 == 0) {
            drawRegion(graphics, carType,
                    GameData.digitRects[i][0], GameData.digitRects[i][1],
                    GameData.digitRects[i][2], GameData.digitRects[i][3],
                            GameData.menuRects[i + 9][0] - saved[3],
                            GameData.menuRects[i + 9][1]);

            drawRegion(graphics, garageBar, 
                    GameData.hudRects[0][0], 
                    GameData.hudRects[0][1], 
                    GameData.hudRects[0][2],
                    GameData.hudRects[0][3], 
                    GameData.menuRects[i + 13][0] - saved[3],
                    GameData.menuRects[i + 13][1]);
        } else {
            drawRegion(graphics, carType,
                    GameData.digitRects[i][0], GameData.digitRects[i][1],
                    GameData.digitRects[i][2], GameData.digitRects[i][3],
                            GameData.menuRects[i + 9][0] + saved[3],
                            GameData.menuRects[i + 9][1]);
            drawRegion(graphics, garageBar, GameData.hudRects[0][0],
                    GameData.hudRects[0][1], GameData.hudRects[0][2],
                    GameData.hudRects[0][3],
                    GameData.menuRects[i + 13][0] + saved[3],
                    GameData.menuRects[i + 13][1]);
        }
    }
    // fill each stat bar in proportion to its value out of 350
    for (int i = 0; i < 4; i++) {
        // Clip width is stat * bar width / 350. For example, 175 on a 100 px bar shows 50 px.
        graphics.setClip(GameData.menuRects[i + 13][0] + 8,
                GameData.menuRects[i + 13][1] + 2, carStats[i]
                        * GameData.hudRects[1][2] / 350,
                GameData.hudRects[1][3]);
        drawRegion(graphics, garageBar,
                GameData.hudRects[1][0], GameData.hudRects[1][1],
                GameData.hudRects[1][2], GameData.hudRects[1][3],
                GameData.menuRects[i + 13][0] + 8,
                GameData.menuRects[i + 13][1]);
    }
    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

    drawBanner(graphics);
}
}

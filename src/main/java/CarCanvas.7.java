import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that composes every game screen through a 360 × 360 graphics context chosen by
 * introPhase. It then copies backBuffer to the screen.
 */
public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener {
    public RoadRenderer track = null;
    public Racer[] cars = null;
    private Display display = null;
    private boolean activeCar = true;
    private Font font = null;
    private Thread thread = null;
    private Graphics graphics = null;
    private Image titleImage = null;
    private Image footerImage = null;
    private Image backBuffer = null;
    private Image arrowImage2 = null;
    private Image[] frameImages2 = new Image[2];
    private Image[] labelImages = new Image[2];
    private Image backgroundImage = null;
    private Image background = null;
    private Image[] frameParts = new Image[3];
    private Image arrowImage3 = null;
    private Image barImage = null;
    private Image arrowImage4 = null;
    private Image coinImage = null;
    private Image[] carImages = new Image[8];
    private Image shopImage = null;
    private Image garageLabel = null;
    private Image menuImage = null;
    private Image logoImage = null;
    private Image hintImage = null;
    private Image bridgeImage = null;
    private Image gaugeImage = null;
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
    private Image pitImage = null;
    private Image dustImage = null;
    private Image boxImage = null;
    private Image backIconImage = null;
    private Image[] arrowImages = new Image[4];
    private Image[] arrowImages2 = new Image[3];
    private Image overlayImage = null;
    private Image fadeImage = null;
    private Image bombImage = null;
    private Image upgradeTitleImage = null;
    private Image cursorImage3 = null;
    private Image doorImage = null;
    private Image[] buttonImages2 = new Image[2];
    private Image[] cornerImages = new Image[2];
    private byte blinkPhase = 0;
    // first half: slide positions, second half: image indices into arrowImages2
    private byte[] popupState = new byte[6];
    private boolean boostReady = false;
    private int introPhase = 0;
    private int dirtyFlags = 0;
    private int screenId = 0;
    private byte phase = 0;
    private byte difficulty = 0;
    private byte timer = 0;
    private short boostTrap = 0;
    private byte trapType = 0;
    private byte[] rainLineIndices = new byte[12];
    private byte[] lineEnds = new byte[4];
    /**
     * The last drawn position of the marker, changed only after a move of more than 7 px.
     */
    private short[] quickFilter = new short[2];
    private byte fuelLevel = 0;
    private boolean[] carOwned = null;
    private int stageCount = 0;
    private byte[] carIndexMap = null;
    private byte[][] mapData = null;
    private int score = 0;
    private boolean musicEnabled = false;
    private byte cursorRow = 0;
    private byte itemCount = 0;
    private byte visibleRows = 4;
    private byte cursorColumn = 0;
    private byte cursorRow2 = -1;
    private short[] barValues = null;
    private byte selectedCar = 0;
    private byte animFrame3 = 0;
    private byte activeSlot = 0;
    private byte carSlot = 0;
    private byte[] carOrder = null;
    private byte cursor = 0;
    private byte maxSlots = 3;
    private byte bonusCount = 0;
    private byte selectedRival = -1;
    public byte[] carColors = new byte[3];
    private String lastTitle = null;
    private String infoText = null;
    /**
     * Static, so the focus value is shared by every instance. It counts from 1, and −1 means none.
     */
    public static byte focusedItem = -1;
    private byte carOffsetX = 0;
    /**
     * Vertical shake offsets indexed by effectMode, and −1 means no shake.
     */
    private byte[] introShift = {5, -5, 5, -5};
    private byte effectMode = -1;
    private byte carOffsetY = 0;
    private long timerStart = 0L;
    public byte gameMode = 0;
    private int[] currentPos = new int[4];
    private byte carState = -1;

    protected final void paint(Graphics screen) {
        byte shakeOffset = 0;
        // Every frame starts from white with a full clip. This way a clip left over from a bar
        // draw in the last frame cannot cut off this one.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 360, 360);
        graphics.setClip(0, 0, 360, 360);
        // A portrait screen gets only the warning. The method returns before the blit, so nothing
        // else reaches the display.
        if (getWidth() < getHeight()) {
            screen.setColor(0);
            screen.fillRect(0, 0, getWidth(), getHeight());
            screen.setColor(16711680);
            // Anchor 20 is TOP | LEFT. Subtracting the string width and halving centres the text.
            screen.drawString("游戏不支持竖屏!", (getWidth() - font.stringWidth("游戏不支持竖屏!")) >> 1, getHeight() >> 1, 20);
            return;
        }
        // While activeCar is false, a black screen asks for the left soft key and no scene is
        // drawn.
        if (!activeCar) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 360, 360);
            graphics.setColor(16777215);
            graphics.drawString("按左软键继续", (360 - font.stringWidth("按左软键继续")) >> 1, 180, 20);
        } else if (introPhase == 0) {
            // Phase 0 hands drawing to IntroScreen, and its return value sets musicEnabled.
            musicEnabled = IntroScreen.drawFrame(graphics);
        } else {
            if (introPhase == GameData.stateLoading) {
                CarCanvas canvas = this;
                graphics.setColor(0);
                canvas.graphics.fillRect(0, 0, 360, 360);
                for (int i = 0; i < 7; ++i) {
                    // Seven frames are laid out 25 px apart from x = 92. The selected one is
                    // raised 10 px.
                    drawSprite(canvas.graphics, canvas.buttonImages2[0], GameData.bannerImage2[i][0], GameData.bannerImage2[i][1], GameData.bannerImage2[i][2], GameData.bannerImage2[i][3], 92 + i * 25, 280 - (canvas.selectedCar == i ? 10 : 0));
                }
            } else if (introPhase == GameData.stateMenu) {
                CarCanvas canvas = this;
                drawSprite(graphics, canvas.backgroundImage, 0, 0);
                int top = 10 + canvas.background.getHeight();
                // The top margin is mirrored at the bottom. Example: a 30 px arrow gives top = 40,
                // and with 4 visible rows each row is (360 − 80) / 4 = 70 px.
                int rowHeight = (360 - (top << 1)) / canvas.visibleRows;
                int firstRowY = top + (rowHeight >> 1) - (canvas.frameImages2[0].getHeight() >> 1);
                // cursorColumn is the index of the first visible item. The up arrow appears only
                // when scrolled, and the down arrow only when items remain below the window.
                // blinkPhase moves each arrow 2 px per step, outward.
                if (canvas.cursorColumn > 0) {
                    drawSprite(canvas.graphics, canvas.background, (360 - canvas.background.getWidth()) >> 1, 10 - (canvas.blinkPhase << 1), 1);
                }

                if (canvas.cursorColumn + canvas.visibleRows < canvas.itemCount) {
                    drawSprite(canvas.graphics, canvas.background, (360 - canvas.background.getWidth()) >> 1, 350 - canvas.background.getHeight() + (canvas.blinkPhase << 1));
                }

                for (int row = 0; row < canvas.visibleRows; ++row) {
                    drawSprite(canvas.graphics, canvas.frameImages2[0], canvas.barValues[row] - 1 - (canvas.frameImages2[0].getWidth() >> 1), firstRowY + row * rowHeight);
                    // Item labels are drawn only while cursorRow2 is −1.
                    if (canvas.cursorRow2 == -1) {
                        // The highlighted row is the cursor position minus the scroll offset.
                        // levelSelect is read at row + cursorColumn, so every visible row needs an
                        // entry there.
                        if (row == canvas.cursorRow - canvas.cursorColumn) {
                            drawSprite(canvas.graphics, canvas.frameImages2[1], (360 - canvas.frameImages2[1].getWidth()) >> 1, firstRowY + row * rowHeight);
                        }

                        if (row == canvas.cursorRow - canvas.cursorColumn) {
                            // Item 9 is plain text, red when selected and black otherwise. Item 3
                            // always uses one fixed rectangle. Other items take a 21 px strip at
                            // id × 21, so id 2 starts at source y 42.
                            if (GameData.levelSelect[row + canvas.cursorColumn] == 9) {
                                canvas.graphics.setColor(16711680);
                                canvas.graphics.drawString(GameData.moreGamesLabel, (360 - canvas.font.stringWidth(GameData.moreGamesLabel)) >> 1, firstRowY + row * rowHeight + 5, 20);
                            } else if (GameData.levelSelect[row + canvas.cursorColumn] == 3) {
                                drawSprite(canvas.graphics, canvas.labelImages[0], 40, 64, 40, 19, 160, firstRowY + row * rowHeight + 5);
                            } else {
                                drawSprite(canvas.graphics, canvas.labelImages[0], 0, GameData.levelSelect[row + canvas.cursorColumn] * 21, canvas.labelImages[0].getWidth(), 21, (360 - canvas.labelImages[0].getWidth()) >> 1, firstRowY + row * rowHeight + 5);
                            }
                        } else if (GameData.levelSelect[row + canvas.cursorColumn] == 9) {
                            canvas.graphics.setColor(0);
                            canvas.graphics.drawString(GameData.moreGamesLabel, (360 - canvas.font.stringWidth(GameData.moreGamesLabel)) >> 1, firstRowY + row * rowHeight + 5, 20);
                        } else if (GameData.levelSelect[row + canvas.cursorColumn] == 3) {
                            drawSprite(canvas.graphics, canvas.labelImages[0], 40, 64, 40, 19, 160, firstRowY + row * rowHeight + 5);
                        } else {
                            drawSprite(canvas.graphics, canvas.labelImages[1], 0, GameData.levelSelect[row + canvas.cursorColumn] * 21, canvas.labelImages[0].getWidth(), 21, (360 - canvas.labelImages[0].getWidth()) >> 1, firstRowY + row * rowHeight + 5);
                        }
                    }
                }

                canvas.drawBanner(canvas.graphics);
            } else if (introPhase == GameData.stateShop) {
                CarCanvas canvas = this;
                drawSprite(graphics, canvas.backgroundImage, 0, 0);
                canvas.drawPanel((360 - canvas.frameParts[0].getWidth()) >> 1, 0, 180, canvas.fadeImage, canvas.frameParts[1], canvas.frameParts[2], 0);
                drawSprite(canvas.graphics, canvas.arrowImage3, 0, 360 - canvas.arrowImage3.getHeight());
                int rowY = canvas.frameParts[0].getHeight() + 5;
                drawSprite(canvas.graphics, canvas.bombImage, GameData.signRects[0][0], GameData.signRects[0][1], GameData.signRects[0][2], GameData.signRects[0][3], 130 - (GameData.signRects[0][2] >> 1), rowY);
                drawSprite(canvas.graphics, canvas.bombImage, GameData.signRects[1][0], GameData.signRects[1][1], GameData.signRects[1][2], GameData.signRects[1][3], 220 - (GameData.signRects[1][2] >> 1), rowY);
                rowY += 35;
                if (canvas.bonusCount != 0) {
                    drawSprite(canvas.graphics, canvas.arrowImage2, GameData.finishRects[0][0], GameData.finishRects[0][1], GameData.finishRects[0][2], GameData.finishRects[0][3], 180, rowY - 10);
                }

                // bonusCount is the scroll offset into carOrder, and maxSlots rows show from it
                // onward, 23 px apart. carOrder needs at least bonusCount + maxSlots entries.
                for (int slot = canvas.bonusCount; slot < canvas.bonusCount + canvas.maxSlots; ++slot) {
                    drawSprite(canvas.graphics, canvas.garageLabel, GameData.trackRects[canvas.carOrder[slot]][0], GameData.trackRects[canvas.carOrder[slot]][1], GameData.trackRects[canvas.carOrder[slot]][2], GameData.trackRects[canvas.carOrder[slot]][3], 130 - (GameData.trackRects[canvas.carOrder[slot]][2] >> 1), rowY);
                    // An owned car shows a sign where an unowned one shows its price.
                    if (canvas.carOwned[canvas.carOrder[slot]]) {
                        drawSprite(canvas.graphics, canvas.bombImage, GameData.signRects[2][0], GameData.signRects[2][1], GameData.signRects[2][2], GameData.signRects[2][3], 220 - (GameData.signRects[2][2] >> 1), rowY);
                    } else {
                        canvas.drawScore(canvas.graphics, 250, rowY, GameData.carPrices[canvas.carOrder[slot]]);
                    }

                    if (canvas.cursor == slot) {
                        drawSprite(canvas.graphics, canvas.coinImage, 130 - (canvas.coinImage.getWidth() >> 1), rowY - 5);
                    }

                    rowY += 23;
                }

                if (canvas.bonusCount + canvas.maxSlots != canvas.carOrder.length) {
                    drawSprite(canvas.graphics, canvas.arrowImage2, GameData.finishRects[0][0], GameData.finishRects[0][1], GameData.finishRects[0][2], GameData.finishRects[0][3], 180, rowY, 1);
                }

                int barY = 200;
                // The preview picture and the row highlight use cursor directly as an index into
                // carImages, not through carOrder.
                drawSprite(canvas.graphics, canvas.carImages[canvas.cursor], 73, 200);

                for (int stat = 0; stat < 4; ++stat) {
                    drawSprite(canvas.graphics, canvas.barImage, GameData.hudRects[0][0], GameData.hudRects[0][1], GameData.hudRects[0][2], GameData.hudRects[0][3], 73 + canvas.carImages[canvas.cursor].getWidth() + 3, barY + 13);
                    drawSprite(canvas.graphics, canvas.arrowImage4, GameData.digitRects[stat][0], GameData.digitRects[stat][1], GameData.digitRects[stat][2], GameData.digitRects[stat][3], 73 + canvas.carImages[canvas.cursor].getWidth() + 3, barY);
                    // The clip width scales currentPos against a full bar of 350 units. Example: a
                    // 100 px bar with a value of 175 shows 50 px. The clip must be reset before
                    // the next stat, or later draws would be cut off.
                    canvas.graphics.setClip(73 + canvas.carImages[canvas.cursor].getWidth() + 3 + 8, barY + 13 + 2, canvas.currentPos[stat] * GameData.hudRects[1][2] / 350, GameData.hudRects[1][3]);
                    drawSprite(canvas.graphics, canvas.barImage, GameData.hudRects[1][0], GameData.hudRects[1][1], GameData.hudRects[1][2], GameData.hudRects[1][3], 73 + canvas.carImages[canvas.cursor].getWidth() + 3 + 8, barY + 13 + 2);
                    canvas.graphics.setClip(0, 0, 360, 360);
                    barY += 24;
                }

                canvas.drawScore(canvas.graphics, 180, 330, canvas.score);
                canvas.drawBanner(canvas.graphics);
            } else if (introPhase == GameData.stateUpgrade) {
                CarCanvas canvas = this;
                drawSprite(graphics, canvas.backgroundImage, 0, 0);
                canvas.drawPanel((360 - canvas.frameParts[0].getWidth()) >> 1, 0, 180, canvas.upgradeTitleImage, canvas.frameParts[1], canvas.frameParts[2], 0);
                drawSprite(canvas.graphics, canvas.arrowImage3, 0, 360 - canvas.arrowImage3.getHeight());
                int carY = canvas.frameParts[0].getHeight() + 10;
                drawSprite(canvas.graphics, canvas.carImages[canvas.carSlot], (360 - canvas.carImages[canvas.carSlot].getWidth()) >> 1, carY);
                drawSprite(canvas.graphics, canvas.garageLabel, GameData.trackRects[canvas.carIndexMap[canvas.carSlot]][0], GameData.trackRects[canvas.carIndexMap[canvas.carSlot]][1], GameData.trackRects[canvas.carIndexMap[canvas.carSlot]][2], GameData.trackRects[canvas.carIndexMap[canvas.carSlot]][3], (360 - GameData.trackRects[canvas.carIndexMap[canvas.carSlot]][2]) >> 1, carY + 60);
                // The left and right arrows appear only when more than one stage exists. They
                // drift outward by blinkPhase.
                if (canvas.stageCount > 1) {
                    drawSprite(canvas.graphics, canvas.arrowImage2, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 50 - GameData.finishRects[1][2] - canvas.blinkPhase, carY + 30, 2);
                    drawSprite(canvas.graphics, canvas.arrowImage2, GameData.finishRects[1][0], GameData.finishRects[1][1], GameData.finishRects[1][2], GameData.finishRects[1][3], 310 + canvas.blinkPhase, carY + 30);
                }

                int barY = 200;

                for (int stat = 0; stat < 4; ++stat) {
                    drawSprite(canvas.graphics, canvas.barImage, GameData.hudRects[0][0], GameData.hudRects[0][1], GameData.hudRects[0][2], GameData.hudRects[0][3], 73, barY + 13);
                    drawSprite(canvas.graphics, canvas.arrowImage4, GameData.digitRects[stat][0], GameData.digitRects[stat][1], GameData.digitRects[stat][2], GameData.digitRects[stat][3], 73, barY);
                    if (canvas.mapData[canvas.carSlot][stat] != GameData.carUpgrades[canvas.carIndexMap[canvas.carSlot]][stat]) {
                        // preview of the next upgrade level
                        canvas.graphics.setClip(81, barY + 13 + 2, (GameData.carStats[canvas.carIndexMap[canvas.carSlot]][stat] + 5 * (canvas.mapData[canvas.carSlot][stat] + 1)) * GameData.hudRects[1][2] / 350, GameData.hudRects[1][3]);
                        drawSprite(canvas.graphics, canvas.barImage, GameData.hudRects[2][0], GameData.hudRects[2][1], GameData.hudRects[2][2], GameData.hudRects[2][3], 81, barY + 13 + 2);
                    }

                    // Each upgrade level adds 5 units to the base stat, and 350 units fill the
                    // whole bar. The clip, not the source rectangle, sets the bar's length. That
                    // is why the clip is reset right after the draw.
                    canvas.graphics.setClip(81, barY + 13 + 2, (GameData.carStats[canvas.carIndexMap[canvas.carSlot]][stat] + 5 * canvas.mapData[canvas.carSlot][stat]) * GameData.hudRects[1][2] / 350, GameData.hudRects[1][3]);
                    drawSprite(canvas.graphics, canvas.barImage, GameData.hudRects[1][0], GameData.hudRects[1][1], GameData.hudRects[1][2], GameData.hudRects[1][3], 81, barY + 13 + 2);
                    canvas.graphics.setClip(0, 0, 360, 360);

                    // Pips below the owned level are filled, and the rest are empty. On the active
                    // stat, the price and marker sit on the first pip not yet bought. A stat at
                    // its maximum shows cursorImage3 instead.
                    for (int pip = 0; pip < GameData.carUpgrades[canvas.carIndexMap[canvas.carSlot]][stat]; ++pip) {
                        if (pip < canvas.mapData[canvas.carSlot][stat]) {
                            drawSprite(canvas.graphics, canvas.doorImage, GameData.fontRects[1][0], GameData.fontRects[1][1], GameData.fontRects[1][2], GameData.fontRects[1][3], 73 + GameData.hudRects[0][2] + 2 + pip * GameData.fontRects[1][2], barY + 13);
                        } else {
                            drawSprite(canvas.graphics, canvas.doorImage, GameData.fontRects[2][0], GameData.fontRects[2][1], GameData.fontRects[2][2], GameData.fontRects[2][3], 73 + GameData.hudRects[0][2] + 2 + pip * GameData.fontRects[1][2], barY + 13);
                        }

                        if (pip == canvas.mapData[canvas.carSlot][stat] && canvas.activeSlot == stat) {
                            canvas.drawScore(canvas.graphics, 73 + GameData.hudRects[0][2] + 15 + pip * 13, barY, GameData.carPriceTable[canvas.carIndexMap[canvas.carSlot]]);
                            drawSprite(canvas.graphics, canvas.doorImage, GameData.fontRects[0][0], GameData.fontRects[0][1], GameData.fontRects[0][2], GameData.fontRects[0][3], 73 + GameData.hudRects[0][2] + pip * GameData.fontRects[1][2], barY + 11);
                        }
                    }

                    if (stat == canvas.activeSlot && canvas.mapData[canvas.carSlot][canvas.activeSlot] == GameData.carUpgrades[canvas.carIndexMap[canvas.carSlot]][canvas.activeSlot]) {
                        drawSprite(canvas.graphics, canvas.cursorImage3, 93, barY + 2);
                    }

                    barY += 24;
                }

                canvas.drawScore(canvas.graphics, 180, 330, canvas.score);
                canvas.drawBanner(canvas.graphics);
            } else if (introPhase == GameData.stateRace) {
                CarCanvas canvas = this;
                if (track != null) {
                    canvas.track.drawRoad(canvas.graphics, 180, 360, (canvas.dirtyFlags & 2) != 2);
                    // The road scene is skipped while bit 2 is set. It is also skipped under the
                    // bit-4 overlay, unless screenId is 21.
                    if ((canvas.dirtyFlags & 2) != 2 && ((canvas.dirtyFlags & 4) != 4 || canvas.screenId == 21)) {
                        // road segments are drawn back to front
                        for (int segment = 19; segment >= 0; --segment) {
                            // The loop index counts screen segments, while wrapIndex turns it into
                            // a track index. Cars, pickups and effects match on the track index
                            // but are placed with the screen segment.
                            int segmentIndex = canvas.track.wrapIndex(segment + canvas.track.trackPosition);
                            canvas.drawItemShadows(segmentIndex, segment);

                            for (int carIndex = 0; carIndex < canvas.cars.length; ++carIndex) {
                                if (canvas.cars[carIndex].trackPos == segmentIndex) {
                                    // The lane is scaled by this segment's width over maxScale. A
                                    // rival's lateral offset therefore narrows with distance. It
                                    // is also taken relative to the player's lane, so the player
                                    // stays at x = 180.
                                    int laneOffset = canvas.track.getSegmentWidth(segment) * canvas.cars[carIndex].getLane() / RoadRenderer.maxScale;
                                    if (carIndex == 0) {
                                        // The player car alone gets the full set of effect images.
                                        // It is drawn at a fixed x of 180, lifted by carOffsetX
                                        // and carOffsetY.
                                        canvas.cars[carIndex].draw(canvas.graphics, 180, 360 - canvas.track.roadPoints[segment][1] - canvas.carOffsetX - canvas.carOffsetY, 0, canvas.carBodyImages[canvas.cars[carIndex].kind], canvas.carWheelImages[canvas.cars[carIndex].role], canvas.buttonImage, canvas.charImage, canvas.buttonImages[0], canvas.buttonImages[1], canvas.pitImage, canvas.dustImage, canvas.boxImage, canvas.carImage, null, canvas.overlayImage);
                                    } else {
                                        canvas.cars[carIndex].draw(canvas.graphics, 180 + canvas.track.roadPoints[segment][0] + laneOffset - canvas.cars[0].getLane(), 360 - canvas.track.roadPoints[segment][1], segment, canvas.carBodyImages[canvas.cars[carIndex].kind], canvas.carWheelImages[canvas.cars[carIndex].role], canvas.buttonImage, null, null, null, null, null, null, null, canvas.backIconImage, null);
                                    }
                                }

                                if (carIndex == canvas.carState) {
                                    if (absValue(canvas.quickFilter[0] - canvas.cars[carIndex].screenX) > 7 || absValue(canvas.quickFilter[1] - canvas.cars[carIndex].screenY) > 7) {
                                        canvas.quickFilter[0] = canvas.cars[carIndex].screenX;
                                        canvas.quickFilter[1] = canvas.cars[carIndex].screenY;
                                    }

                                    drawSprite(canvas.graphics, canvas.carImage, GameData.shadowRects[canvas.difficulty][0], GameData.shadowRects[canvas.difficulty][1], GameData.shadowRects[canvas.difficulty][2], GameData.shadowRects[canvas.difficulty][3], canvas.quickFilter[0] - GameData.shadowRects[canvas.difficulty][2] / 2, canvas.quickFilter[1] - GameData.shadowRects[canvas.difficulty][3] / 2);
                                }
                            }

                            canvas.track.drawPickups(canvas.graphics, 180, 360, segmentIndex, segment, canvas.helpImage);
                            canvas.track.drawEffects(canvas.graphics, 180, 360, canvas.cars[0].getLap(), segmentIndex, segment, canvas.exitImage);
                            canvas.track.drawMilestoneImages(canvas.graphics, 180, 360, segmentIndex, segment, canvas.arrowImages);
                        }

                        // Slot firing runs only after every segment has been drawn, so it happens
                        // once per frame, after the cars are placed.
                        for (int carIndex = 0; carIndex < canvas.cars.length; ++carIndex) {
                            canvas.cars[carIndex].fireSlots();
                        }

                        canvas.track.drawFinishGate(canvas.graphics, 180, 360);
                        drawSprite(canvas.graphics, canvas.backImage, GameData.roadRects[0][0], GameData.roadRects[0][1], GameData.roadRects[0][2], GameData.roadRects[0][3], 10, 10);
                        int hudX = 10 + GameData.roadRects[0][2];
                        byte lap = canvas.cars[0].getLap();
                        // Lap 0 is shown as 1, and laps past hitRange are held at hitRange. This
                        // keeps the roadRects glyph index within lap + 3. The row then reads
                        // current lap, roadRects[3], and then the total.
                        if (canvas.cars[0].getLap() == 0) {
                            lap = 1;
                        }

                        if (canvas.cars[0].getLap() > RoadRenderer.hitRange) {
                            lap = RoadRenderer.hitRange;
                        }

                        drawSprite(canvas.graphics, canvas.backImage, GameData.roadRects[lap + 3][0], GameData.roadRects[lap + 3][1], GameData.roadRects[lap + 3][2], GameData.roadRects[lap + 3][3], hudX, 10);
                        hudX += GameData.roadRects[lap + 3][2];
                        drawSprite(canvas.graphics, canvas.backImage, GameData.roadRects[3][0], GameData.roadRects[3][1], GameData.roadRects[3][2], GameData.roadRects[3][3], hudX, 10);
                        hudX += GameData.roadRects[3][2];
                        drawSprite(canvas.graphics, canvas.backImage, GameData.roadRects[RoadRenderer.hitRange + 3][0], GameData.roadRects[RoadRenderer.hitRange + 3][1], GameData.roadRects[RoadRenderer.hitRange + 3][2], GameData.roadRects[RoadRenderer.hitRange + 3][3], hudX, 10);
                        hudX += GameData.roadRects[RoadRenderer.hitRange + 3][2];
                        drawSprite(canvas.graphics, canvas.backImage, GameData.roadRects[1][0], GameData.roadRects[1][1], GameData.roadRects[1][2], GameData.roadRects[1][3], hudX, 10);
                        canvas.track.drawMinimap(canvas.graphics, 10, 35);

                        for (int carIndex = 1; carIndex < canvas.cars.length; ++carIndex) {
                            canvas.track.drawMinimapMarker(canvas.graphics, 10, 35, canvas.cars[carIndex].trackPos, false);
                        }

                        canvas.track.drawMinimapMarker(canvas.graphics, 10, 35, canvas.cars[0].trackPos, true);
                        int panelX = 360 - canvas.scoreImage.getWidth() - 5;
                        drawSprite(canvas.graphics, canvas.scoreImage, panelX, 0);
                        drawSprite(canvas.graphics, canvas.boardImage, panelX + GameData.badgeRects[3][0], 0 + GameData.badgeRects[3][1]);
                        drawSprite(canvas.graphics, canvas.backImage, GameData.roadRects[0][0], GameData.roadRects[0][1], GameData.roadRects[0][2], GameData.roadRects[0][3], panelX + 10, 15);
                        drawSprite(canvas.graphics, canvas.backImage, GameData.roadRects[canvas.cars[0].skin + 3][0], GameData.roadRects[canvas.cars[0].skin + 3][1], GameData.roadRects[canvas.cars[0].skin + 3][2], GameData.roadRects[canvas.cars[0].skin + 3][3], panelX + 10 + GameData.roadRects[0][2], 15);
                        drawSprite(canvas.graphics, canvas.backImage, GameData.roadRects[2][0], GameData.roadRects[2][1], GameData.roadRects[2][2], GameData.roadRects[2][3], panelX + 10 + GameData.roadRects[0][2] + GameData.roadRects[canvas.cars[0].skin + 3][2], 15);
                        // The lap time comes from the player car's getScore, and the running total
                        // is drawn right-aligned below the panel.
                        canvas.drawTime(canvas.graphics, panelX + 10, 30, canvas.cars[0].getScore());
                        int totalY = 0 + (canvas.scoreImage.getHeight() + 5);
                        drawColoredText(new StringBuffer().append(GameData.totalLabel).append(canvas.score).toString(), canvas.graphics, 16711680, 360 - canvas.font.stringWidth(new StringBuffer().append(GameData.totalLabel).append(canvas.score).toString()), totalY);
                        int gaugeY = 360 - canvas.bridgeImage.getHeight();
                        drawSprite(canvas.graphics, canvas.bridgeImage, 0, gaugeY);
                        canvas.graphics.setColor(16711680);
                        int needleAngle;
                        if (!canvas.cars[0].isFrenzy() && canvas.cars[0].boostTimer <= 0) {
                            // The needle sweeps up to 160 units at top speed. It may sweep up to
                            // 210 while frenzy or a boost timer is active, so it can pass the
                            // normal maximum.
                            needleAngle = canvas.cars[0].speed * 160 / canvas.cars[0].getMaxSpeed();
                        } else {
                            needleAngle = canvas.cars[0].speed * 210 / canvas.cars[0].getMaxSpeed();
                        }

                        int sinValue = RoadRenderer.sin(needleAngle);
                        int cosValue = RoadRenderer.cos(needleAngle);
                        // sin and cos come back scaled by 65536, and the shift by 16 undoes that.
                        // Example: a length of 40 with cos equal to 65536 gives needleX = 40.
                        int needleX = (GameData.badgeRects[6][2] - GameData.badgeRects[6][0]) * cosValue >> 16;
                        int needleY = (GameData.badgeRects[6][2] - GameData.badgeRects[6][0]) * sinValue >> 16;
                        canvas.graphics.drawLine(0 + GameData.badgeRects[6][0], gaugeY + GameData.badgeRects[6][1], needleX + GameData.badgeRects[6][0], needleY + gaugeY + GameData.badgeRects[6][1]);
                        canvas.drawNumber(canvas.graphics, GameData.badgeRects[2][0] + 20, gaugeY + GameData.badgeRects[2][1], canvas.cars[0].speed);
                        // getBonus is read as a percentage: the clip shows bonus/100 of the bar
                        // width. Source rows in fuelBarImage are 13 px apart and 12 px tall,
                        // selected by fuelLevel.
                        int fuelWidth = canvas.fuelBarImage.getWidth() * canvas.cars[0].getBonus() / 100;
                        canvas.graphics.setClip(0 + GameData.badgeRects[1][0], gaugeY + GameData.badgeRects[1][1], fuelWidth, 12);
                        drawSprite(canvas.graphics, canvas.fuelBarImage, 0, canvas.fuelLevel * 13, 46, 12, 0 + GameData.badgeRects[1][0], gaugeY + GameData.badgeRects[1][1]);
                        canvas.graphics.setClip(0, 0, 360, 360);
                        int itemX = 360 - canvas.barrierImage.getWidth();
                        int itemY = 360 - canvas.barrierImage.getHeight();
                        drawSprite(canvas.graphics, canvas.barrierImage, itemX, itemY);
                        // An action queue entry of −1 is empty. Otherwise index 0 picks the icon
                        // and index 1 picks a 7 px wide count glyph from blockImage.
                        if (canvas.cars[0].actionQueue[1][0] != -1) {
                            drawSprite(canvas.graphics, canvas.numberImages[canvas.cars[0].actionQueue[1][0]], itemX + GameData.badgeRects[4][0], itemY + GameData.badgeRects[4][1]);
                            drawSprite(canvas.graphics, canvas.blockImage, canvas.cars[0].actionQueue[1][1] * 7, 0, 7, 10, itemX + GameData.badgeRects[4][0] + 18, itemY + GameData.badgeRects[4][1] + 18);
                        }

                        if (canvas.cars[0].actionQueue[0][0] != -1) {
                            drawSprite(canvas.graphics, canvas.numberImages[canvas.cars[0].actionQueue[0][0]], itemX + GameData.badgeRects[5][0], itemY + GameData.badgeRects[5][1]);
                            drawSprite(canvas.graphics, canvas.blockImage, canvas.cars[0].actionQueue[0][1] * 7, 0, 7, 10, itemX + GameData.badgeRects[5][0] + 15, itemY + GameData.badgeRects[5][1] + 15);
                        }

                        if (canvas.boostTrap != 0 && canvas.timer != 2 && canvas.trapType == 1) {
                            // In `360 - w >> 1` the subtraction binds tighter than the shift, so
                            // this centres the image. timer picks the upper or lower half of
                            // alertImage, and a timer of 2 shows nothing.
                            drawSprite(canvas.graphics, canvas.alertImage, 0, canvas.timer * (canvas.alertImage.getHeight() >> 1), canvas.alertImage.getWidth(), canvas.alertImage.getHeight() >> 1, 360 - canvas.alertImage.getWidth() >> 1, 360 - canvas.alertImage.getHeight() >> 1);
                        } else if (canvas.boostTrap != 0 && canvas.timer != 2 && canvas.trapType == 2) {
                            drawSprite(canvas.graphics, canvas.alertImage, 0, canvas.timer * (canvas.alertImage.getHeight() >> 1), canvas.alertImage.getWidth(), canvas.alertImage.getHeight() >> 1, 360 - canvas.alertImage.getWidth() >> 1, 360 - canvas.alertImage.getHeight() >> 1, 2);
                        }

                        for (int popup = 0; popup < canvas.popupState.length / 2; ++popup) {
                            if (canvas.popupState[popup] != -1) {
                                // A popup past 61 is drawn at x = 0 only on even values, so it
                                // flashes. At 61 or below it slides in from the left at x = value
                                // − 61. A value of −1 marks a free popup slot.
                                if (canvas.popupState[popup] > 61 && canvas.popupState[popup] % 2 == 0) {
                                    drawSprite(canvas.graphics, canvas.arrowImages2[canvas.popupState[popup + 3]], 0, 200);
                                } else if (canvas.popupState[popup] <= 61) {
                                    drawSprite(canvas.graphics, canvas.arrowImages2[canvas.popupState[popup + 3]], canvas.popupState[popup] - 61, 200);
                                }
                            }
                        }

                        // The boost hint shows only with a full bonus and boostReady set.
                        if (canvas.cars[0].getBonus() == 100 && canvas.boostReady) {
                            canvas.drawOutlinedText(GameData.keyMenuOptions[1], 360 - canvas.font.stringWidth(GameData.keyMenuOptions[1]) >> 1, 340 - buttonHeight);
                        }

                        if (canvas.gameMode == 2) {
                            int lineY = 80;
                            // Each challenge line is shown only when its eventScripts column is
                            // set. Column 4 uses −1 for unset, and the others use 0. Lines stack
                            // by buttonHeight + 2 and turn red above difficulty 1. selectedRival
                            // must index a valid row whenever gameMode is 2.
                            if (GameData.eventScripts[canvas.selectedRival][1] != 0) {
                                int textX = 360 - canvas.font.stringWidth(new StringBuffer().append(GameData.challengeRules[0]).append(GameData.eventScripts[canvas.selectedRival][1]).append(GameData.challengeRules[1]).toString());
                                drawColoredText(new StringBuffer().append(GameData.challengeRules[0]).append(GameData.eventScripts[canvas.selectedRival][1]).append(GameData.challengeRules[1]).toString(), canvas.graphics, canvas.difficulty > 1 ? 16711680 : 16777215, textX, 80);
                                lineY = 80 + (buttonHeight + 2);
                            }

                            if (GameData.eventScripts[canvas.selectedRival][4] != -1) {
                                int textX = 360 - canvas.font.stringWidth(new StringBuffer().append(GameData.challengeRules[2]).append(GameData.eventScripts[canvas.selectedRival][4]).append(GameData.challengeRules[3]).toString());
                                drawColoredText(new StringBuffer().append(GameData.challengeRules[2]).append(GameData.eventScripts[canvas.selectedRival][4]).append(GameData.challengeRules[3]).toString(), canvas.graphics, canvas.difficulty > 1 ? 16711680 : 16777215, textX, lineY);
                                lineY += buttonHeight + 2;
                            }

                            if (GameData.eventScripts[canvas.selectedRival][5] != 0) {
                                int textX = 360 - canvas.font.stringWidth(new StringBuffer().append(GameData.challengeRules[4]).append(canvas.carColors[2]).append(GameData.challengeRules[7]).append(GameData.eventScripts[canvas.selectedRival][5]).append(GameData.challengeRules[3]).toString());
                                drawColoredText(new StringBuffer().append(GameData.challengeRules[4]).append(canvas.carColors[2]).append(GameData.challengeRules[7]).append(GameData.eventScripts[canvas.selectedRival][5]).append(GameData.challengeRules[3]).toString(), canvas.graphics, canvas.difficulty > 1 ? 16711680 : 16777215, textX, lineY);
                                lineY += buttonHeight + 2;
                            }

                            if (GameData.eventScripts[canvas.selectedRival][6] != 0) {
                                // A value of 1 in column 6 uses a fixed message. Any other value
                                // is inserted into a sentence.
                                if (GameData.eventScripts[canvas.selectedRival][6] == 1) {
                                    int textX = 360 - canvas.font.stringWidth(GameData.challengeRules[5]);
                                    drawColoredText(GameData.challengeRules[5], canvas.graphics, canvas.difficulty > 1 ? 16711680 : 16777215, textX, lineY);
                                } else {
                                    int textX = 360 - canvas.font.stringWidth(new StringBuffer().append(GameData.challengeRules[8]).append(GameData.eventScripts[canvas.selectedRival][6]).append(GameData.challengeRules[9]).toString());
                                    drawColoredText(new StringBuffer().append(GameData.challengeRules[8]).append(GameData.eventScripts[canvas.selectedRival][6]).append(GameData.challengeRules[9]).toString(), canvas.graphics, canvas.difficulty > 1 ? 16711680 : 16777215, textX, lineY);
                                }

                                lineY += buttonHeight + 2;
                            }

                            if (GameData.eventScripts[canvas.selectedRival][8] != 0) {
                                int textX = 360 - canvas.font.stringWidth(new StringBuffer().append(GameData.challengeRules[6]).append(canvas.carColors[1]).append(GameData.challengeRules[7]).append(GameData.eventScripts[canvas.selectedRival][8]).toString());
                                drawColoredText(new StringBuffer().append(GameData.challengeRules[6]).append(canvas.carColors[1]).append(GameData.challengeRules[7]).append(GameData.eventScripts[canvas.selectedRival][8]).toString(), canvas.graphics, canvas.difficulty > 1 ? 16711680 : 16777215, textX, lineY);
                            }
                        }

                        if (canvas.phase == 1 && canvas.timerStart != 0L) {
                            // start countdown: 2, 1, 0, then the "go" frame
                            int countdown = 2 - (int) ((System.currentTimeMillis() - canvas.timerStart) / 1000L);
                            if (countdown < -1) {
                                countdown = -1;
                            }

                            if (countdown == -1) {
                                drawSprite(canvas.graphics, canvas.badgeImage, GameData.tileRects[3][0], GameData.tileRects[3][1], GameData.tileRects[3][2], GameData.tileRects[3][3], 360 - GameData.tileRects[3][2] >> 1, 360 - GameData.tileRects[3][3] >> 1);
                            } else {
                                drawSprite(canvas.graphics, canvas.badgeImage, GameData.tileRects[countdown][0], GameData.tileRects[countdown][1], GameData.tileRects[countdown][2], GameData.tileRects[countdown][3], 360 - GameData.tileRects[countdown][2] >> 1, 360 - GameData.tileRects[countdown][3] >> 1);
                            }
                        }

                        if (focusedItem != -1) {
                            // focusedItem counts from 1, so tile focusedItem − 1 is centred.
                            // tileRects[4] and tileRects[5] sit 5 px to either side of it.
                            drawSprite(canvas.graphics, canvas.badgeImage, GameData.tileRects[4][0], GameData.tileRects[4][1], GameData.tileRects[4][2], GameData.tileRects[4][3], 180 - GameData.tileRects[4][2] - 5 - (GameData.tileRects[focusedItem - 1][2] >> 1), 360 - GameData.tileRects[4][3] >> 1);
                            drawSprite(canvas.graphics, canvas.badgeImage, GameData.tileRects[focusedItem - 1][0], GameData.tileRects[focusedItem - 1][1], GameData.tileRects[focusedItem - 1][2], GameData.tileRects[focusedItem - 1][3], 360 - GameData.tileRects[focusedItem - 1][2] >> 1, 360 - GameData.tileRects[focusedItem - 1][3] >> 1);
                            drawSprite(canvas.graphics, canvas.badgeImage, GameData.tileRects[5][0], GameData.tileRects[5][1], GameData.tileRects[5][2], GameData.tileRects[5][3], 185 + (GameData.tileRects[focusedItem - 1][2] >> 1), 360 - GameData.tileRects[5][3] >> 1);
                        }

                        if (canvas.cars[0].actionFlags() && canvas.phase == 3) {
                            canvas.graphics.setColor(16777215);

                            // The loop bound calls shuffleSlots on every pass, not once.
                            // rainLineIndices holds 12 entries and lineEnds holds 4, which caps
                            // what these loops may read.
                            for (int line = 0; line < canvas.shuffleSlots(); ++line) {
                                canvas.graphics.drawLine(canvas.cars[0].screenX + GameData.offsetTable[canvas.rainLineIndices[line]][0], canvas.cars[0].screenY + GameData.offsetTable[canvas.rainLineIndices[line]][1] - 50, canvas.cars[0].screenX + GameData.offsetTable[canvas.rainLineIndices[line]][2], canvas.cars[0].screenY + GameData.offsetTable[canvas.rainLineIndices[line]][3] - 50);
                            }

                            canvas.graphics.setColor(10526880);

                            for (int line = 0; line < canvas.shuffleLanes(); ++line) {
                                canvas.graphics.drawLine(canvas.cars[0].screenX + GameData.lightRects[canvas.lineEnds[line]][0], canvas.cars[0].screenY + GameData.lightRects[canvas.lineEnds[line]][1], canvas.cars[0].screenX + GameData.lightRects[canvas.lineEnds[line]][2], canvas.cars[0].screenY + GameData.lightRects[canvas.lineEnds[line]][3]);
                            }
                        }
                    }
                }
            } else if (introPhase == GameData.stateBlank) {
                CarCanvas canvas = this;
                graphics.setColor(742588);
                canvas.graphics.fillRect(0, 0, 360, 360);
            } else if (introPhase == GameData.stateTrackScene) {
                drawTrackScene();
            } else if (introPhase == GameData.stateOptions) {
                drawOptionsMenu();
            } else if (introPhase == GameData.stateLevelList) {
                drawLevelList();
            } else if (introPhase == GameData.stateSplash) {
                CarCanvas canvas = this;
                if (titleImage != null) {
                    drawSprite(canvas.graphics, canvas.titleImage, (360 - canvas.titleImage.getWidth()) >> 1, (360 - canvas.titleImage.getHeight()) >> 1);
                }

                drawSprite(canvas.graphics, canvas.footerImage, (360 - canvas.footerImage.getWidth()) >> 1, 340 - canvas.footerImage.getHeight());
            } else if (introPhase == GameData.stateCarSelect) {
                drawCarSelect();
            } else if (introPhase == GameData.stateSoundPrompt) {
                CarCanvas canvas = this;
                graphics.setColor(0);
                canvas.graphics.fillRect(0, 0, 360, 360);
                drawColoredText(GameData.musicOptions[0], canvas.graphics, GameData.bgColorOne, (360 - canvas.font.stringWidth(GameData.musicOptions[0])) >> 1, 180);
                // Each string is drawn twice, 1 px apart, in two colours to give a shadow. The
                // prompt line is red while animFrame3 / 2 is 0.
                drawColoredText(GameData.musicOptions[0], canvas.graphics, GameData.bgColorTwo, ((360 - canvas.font.stringWidth(GameData.musicOptions[0])) >> 1) + 1, 181);
                if (canvas.animFrame3 / 2 == 0) {
                    drawColoredText(GameData.musicOptions[1], canvas.graphics, 16711680, (360 - canvas.font.stringWidth(GameData.musicOptions[1])) >> 1, 210);
                } else {
                    drawColoredText(GameData.musicOptions[1], canvas.graphics, 16777215, (360 - canvas.font.stringWidth(GameData.musicOptions[1])) >> 1, 210);
                }

                drawColoredText(GameData.yesLabel, canvas.graphics, GameData.bgColorOne, 2, 358 - buttonHeight);
                drawColoredText(GameData.yesLabel, canvas.graphics, GameData.bgColorTwo, 3, 359 - buttonHeight);
                drawColoredText(GameData.noLabel, canvas.graphics, GameData.bgColorOne, 358 - buttonWidth, 358 - buttonHeight);
                drawColoredText(GameData.noLabel, canvas.graphics, GameData.bgColorTwo, 359 - buttonWidth, 359 - buttonHeight);
            } else if (introPhase == GameData.stateGame) {
                drawGame();
            } else if (introPhase == GameData.stateHelp) {
                drawHelpText();
            } else if (introPhase == GameData.stateSelectedCar) {
                drawSelectedCarText();
            } else if (introPhase == GameData.stateTitle) {
                drawTitleScreen();
            } else if (introPhase == GameData.stateTitleAlt) {
                drawTitleScreenAlt();
            } else if (introPhase == GameData.stateSelectionCursor) {
                drawSelectionCursor();
            }

            // The overlay from paintScreen is drawn over whatever scene was drawn above. Screen 7
            // then blanks it into the exit confirmation and clears lastTitle and infoText.
            // paintFrame draws last, on top of everything.
            if ((dirtyFlags & 4) == 4) {
                paintScreen();
                if (screenId == 7) {
                    lastTitle = null;
                    infoText = null;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 360, 360);
                    graphics.setColor(16777215);
                    graphics.drawString("确定退出", (360 - font.stringWidth("确定退出")) >> 1, (360 - buttonWidth) >> 1, 20);
                    graphics.drawString(GameData.yesLabel, 2, 360 - buttonHeight, 20);
                    graphics.drawString(GameData.noLabel, 358 - buttonWidth, 360 - buttonHeight, 20);
                }
            }

            if ((dirtyFlags & 2) == 2) {
                paintFrame();
            }
        }

        // updateShake must run before effectMode is read, so the offset matches this frame.
        // introShift alternates ±5 px vertically, and −1 means no shake.
        if (activeCar) {
            updateShake();
            if (effectMode != -1) {
                shakeOffset = introShift[effectMode];
            }

            // The 360 × 360 scene is blitted at x = 140 on the real screen. It is shaken only
            // while activeCar is true.
            drawSprite(screen, backBuffer, 140, shakeOffset + 0);
        } else {
            drawSprite(screen, backBuffer, 140, 0);
        }

        screen.drawImage(cornerImages[0], 0, 0, 20);
        screen.drawImage(cornerImages[1], 500, 0, 20);
    }
}

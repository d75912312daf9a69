import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the menu, help, records, shop, dialog and result screens, laid out for a fixed 360 by
 * 360 pixel area.
 */
public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener {
    public RoadRenderer track = null;
    public Racer[] cars = null;

    private boolean active = false;
    private Display display = null;
    private Font font = null;
    private Thread gameThread = null;
    private Graphics graphics = null;
    private Image arrowImage2 = null;
    private Image[] frameImages2 = new Image[2];
    private Image coinImage = null;
    private Image coinImage2 = null;
    private Image bridgeImage = null;
    private Image glyphs = null;
    private Image backImage = null;
    /**
     * Picked by the digit after "@" in help lines and messages.
     */
    private Image[] numberImages = new Image[6];
    private Image cursorImage2 = null;
    private Image boardImage = null;
    private Image borderImage2 = null;
    private byte arrowFlag = 0;
    private short[] effectValues = new short[4];
    private byte cursorMode = 0;
    private byte animStep = 0;
    private byte animFrame = 0;
    private int keyFlags = 0;
    private int[] highScores = null;
    private byte bestIndex = 0;
    private int dirtyFlags = 0;
    private int screenId = 0;
    private int animFlags = 0;
    private byte phase = 0;
    private boolean[] carOwned = null;
    private int stageCount = 0;
    private byte[] carIndexMap = null;
    private byte[][] mapData = null;
    private int score = 0;
    private byte cursorRow2 = -1;
    private String messageText = null;
    private String[] labels = null;
    private int listIndex = 0;
    private short dialogX = 0;
    private short dialogY = 0;
    private short areaWidth = 0;
    private short areaHeight = 0;
    private byte barTotal = 0;
    private byte barProgress = 0;
    private byte barDisplay = 0;
    private byte cursorPhase = 0;
    private byte animFrame3 = 0;
    private byte itemScroll = 0;
    private byte currentPage = 0;
    private String[][] pageLines = null;
    private byte textPage = 0;
    /**
     * -1 means no record row is highlighted, since row indexes start at 0.
     */
    private byte highlightIndex = -1;
    private int[][] bestTimes = null;
    private String[][] bestNames = null;
    private byte[] carOrder = null;
    private byte cursor = 0;
    /**
     * Number of cars visible in the shop list at once.
     */
    private byte maxSlots = 3;
    private byte bonusCount = 0;
    private String lastTitle = null;
    private String hintText = null;
    private byte introStep = -1;
    /**
     * Displayed stat values, which handleInput moves towards lapSplits, one per stat.
     */
    private int[] currentPos = new int[4];
    private int[] lapSplits = new int[4];
    private byte animStep2 = 0;


    private void paintScreen() {
        // Centres the frame, which is two corners plus barProgress edge tiles wide. With corners
        // 10 wide, edge tiles 8 wide and barProgress 5, the width is 60 and left is 150.
        int left = (360 - (GameData.frameRects[0][2] << 1) - this.barProgress * GameData.frameRects[1][2]) >> 1;
        int top = (360 - (GameData.frameRects[0][3] << 1) - this.barDisplay * GameData.frameRects[2][3]) >> 1;
        this.graphics.setColor(1514012);
        // The background fill is drawn first and 8 px in, so the border tiles paint over its
        // edges.
        this.graphics.fillRect(left + 8, top + 8, GameData.frameRects[0][2] + this.barProgress * GameData.frameRects[1][2], GameData.frameRects[0][3] + this.barDisplay * GameData.frameRects[3][3]);
        drawRegion(this.graphics, this.borderImage2, GameData.frameRects[0][0], GameData.frameRects[0][1], GameData.frameRects[0][2], GameData.frameRects[0][3], left, top);
        drawRegion(this.graphics, this.borderImage2, GameData.frameRects[2][0], GameData.frameRects[2][1], GameData.frameRects[2][2], GameData.frameRects[2][3], left + GameData.frameRects[0][2] + this.barProgress * GameData.frameRects[1][2], top);

        for (int i = 0; i < this.barProgress; ++i) {
            drawRegion(this.graphics, this.borderImage2, GameData.frameRects[1][0], GameData.frameRects[1][1], GameData.frameRects[1][2], GameData.frameRects[1][3], left + GameData.frameRects[0][2] + i * GameData.frameRects[1][2], top);
            drawRegion(this.graphics, this.borderImage2, GameData.frameRects[5][0], GameData.frameRects[5][1], GameData.frameRects[5][2], GameData.frameRects[5][3], left + GameData.frameRects[0][2] + i * GameData.frameRects[1][2], top + GameData.frameRects[0][3] + this.barDisplay * GameData.frameRects[3][3]);
        }

        for (int i = 0; i < this.barDisplay; ++i) {
            drawRegion(this.graphics, this.borderImage2, GameData.frameRects[3][0], GameData.frameRects[3][1], GameData.frameRects[3][2], GameData.frameRects[3][3], left, top + GameData.frameRects[0][3] + i * GameData.frameRects[3][3]);
            drawRegion(this.graphics, this.borderImage2, GameData.frameRects[7][0], GameData.frameRects[7][1], GameData.frameRects[7][2], GameData.frameRects[7][3], left + GameData.frameRects[0][2] + this.barProgress * GameData.frameRects[1][2], top + GameData.frameRects[0][3] + i * GameData.frameRects[3][3]);
        }

        drawRegion(this.graphics, this.borderImage2, GameData.frameRects[4][0], GameData.frameRects[4][1], GameData.frameRects[4][2], GameData.frameRects[4][3], left, top + GameData.frameRects[0][3] + this.barDisplay * GameData.frameRects[3][3]);
        drawRegion(this.graphics, this.borderImage2, GameData.frameRects[6][0], GameData.frameRects[6][1], GameData.frameRects[6][2], GameData.frameRects[6][3], left + GameData.frameRects[0][2] + this.barProgress * GameData.frameRects[1][2], top + GameData.frameRects[0][3] + this.barDisplay * GameData.frameRects[3][3]);

        // Contents are drawn only once the frame has finished growing
        if (this.barTotal == this.barProgress) {
            if (this.screenId == 6) {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 360, 360);
                int y = 20;
                int x = 10;
                this.graphics.setColor(GameData.textColor);

                for (int i = 0; i < GameData.aboutText.length(); ++i) {
                    // The wrap test runs before each character, so one character may still reach
                    // past x 340.
                    if (x > 340) {
                        x = 10;
                        y += lineHeight + 1;
                    }

                    if (GameData.aboutText.charAt(i) == '\n') {
                        x = 10;
                        y += lineHeight + 1;
                    } else {
                        drawChars(GameData.aboutText, this.graphics, i, 1, x, y);
                        x += this.font.charWidth(GameData.aboutText.charAt(i));
                    }
                }
            } else if (this.screenId == 2) {
                int y = (360 - lineHeight) >> 1;
                // Right-aligns the label against the centre line, and the value and arrows start
                // at x 180.
                int x = 180 - this.font.stringWidth(GameData.optionLabel);
                drawText(GameData.optionLabel, this.graphics, GameData.textColor, x, y);
                // The left arrow shows only above 0 and the right arrow only below 9, marking the
                // ends of the value range.
                if (this.arrowFlag != 0) {
                    drawRegionTransformed(this.graphics, this.arrowImage2, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 180, y, 2);
                }

                x = 180 + (GameData.arrowRects[1][2] + 5);
                drawNumber(this.graphics, x, y, this.arrowFlag);
                x += 17;
                if (this.arrowFlag != 9) {
                    drawRegion(this.graphics, this.arrowImage2, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], x, y);
                }
            } else if (this.screenId == 5) {
                // Titles are drawn twice, shadow colour first and text colour one pixel down and
                // right, so the text sits on its shadow.
                drawText(GameData.recordsTitle, this.graphics, GameData.shadowColor, (360 - this.font.stringWidth(GameData.recordsTitle)) >> 1, 20);
                drawText(GameData.recordsTitle, this.graphics, GameData.textColor, ((360 - this.font.stringWidth(GameData.recordsTitle)) >> 1) + 1, 21);
                int y = 20 + (lineHeight + 12);
                this.graphics.setColor(GameData.textColor);
                this.graphics.drawRect(130, y, 100, 34);
                this.graphics.drawRect(132, y + 2, 96, 30);
                this.graphics.drawLine(10, y - 5, 350, y - 5);
                // The side arrows move outward by half of cursorPhase. Transform 2 gives the
                // left-hand copy of the same arrow.
                drawRegionTransformed(this.graphics, this.arrowImage2, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 120 - GameData.arrowRects[1][2] - this.cursorPhase / 2, y + 10, 2);
                drawRegion(this.graphics, this.arrowImage2, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 240 + this.cursorPhase / 2, y + 10);
                y += 10;
                drawRegion(this.graphics, this.coinImage2, GameData.trackRects[this.textPage][0], GameData.trackRects[this.textPage][1], GameData.trackRects[this.textPage][2], GameData.trackRects[this.textPage][3], (360 - GameData.trackRects[this.textPage][2]) >> 1, y);
                // Uses entry 0's height for every page, so the header stays at the same place
                // whichever track image is shown.
                int headerY = y + (GameData.trackRects[0][3] + 21);
                this.graphics.drawLine(10, headerY - 5, 350, headerY - 5);
                int[] columns = {55, 160, 280};
                drawText(GameData.recordColumns[0], this.graphics, GameData.textColor, columns[0] - (this.font.stringWidth(GameData.recordColumns[0]) >> 1), headerY);
                drawText(GameData.recordColumns[1], this.graphics, GameData.textColor, columns[1] - (this.font.stringWidth(GameData.recordColumns[1]) >> 1), headerY);
                drawText(GameData.recordColumns[2], this.graphics, GameData.textColor, columns[2] - (this.font.stringWidth(GameData.recordColumns[2]) >> 1), headerY);
                int rowY = headerY + (lineHeight + 8);
                // Spreads five rows down to y 340. With rowY 150 the step is 190 / 5 = 38.
                int rowStep = (340 - rowY) / 5;

                for (int row = 0; row < this.bestTimes[this.textPage].length; ++row) {
                    // A row is highlighted only on the page of the current track theme, so the
                    // mark does not show on other tracks' tables.
                    if (this.highlightIndex == row && this.track.theme == this.textPage) {
                        this.graphics.setColor(5723991);
                        this.graphics.fillRect(12, rowY + row * rowStep - 4, 336, lineHeight + 8);
                    }

                    drawNumber(this.graphics, columns[0], rowY + row * rowStep, row + 1);
                    // A time of -1 marks an empty slot, shown as a zero time with the empty-record
                    // label.
                    if (this.bestTimes[this.textPage][row] == -1) {
                        drawTime(this.graphics, columns[1] - 15, rowY + row * rowStep, 0);
                        drawText(GameData.emptyRecord, this.graphics, GameData.textColor, columns[2], rowY + row * rowStep);
                    } else {
                        drawTime(this.graphics, columns[1] - 15, rowY + row * rowStep, this.bestTimes[this.textPage][row]);
                        drawText(this.bestNames[this.textPage][row], this.graphics, GameData.textColor, columns[2] - (this.font.stringWidth(this.bestNames[this.textPage][row]) >> 1), rowY + row * rowStep);
                    }
                }
            } else if (this.screenId == 3) {
                drawText(GameData.helpTitle, this.graphics, GameData.shadowColor, (360 - this.font.stringWidth(GameData.helpTitle)) >> 1, 20);
                drawText(GameData.helpTitle, this.graphics, GameData.textColor, ((360 - this.font.stringWidth(GameData.helpTitle)) >> 1) + 1, 21);
                int y = 20 + (lineHeight + 12);
                this.graphics.setColor(GameData.textColor);
                this.graphics.drawRect(130, y, 100, 34);
                this.graphics.drawRect(132, y + 2, 96, 30);
                this.graphics.drawLine(10, y - 5, 350, y - 5);
                drawRegionTransformed(this.graphics, this.arrowImage2, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 120 - GameData.arrowRects[1][2] - this.cursorPhase / 2, y + 10, 2);
                drawRegion(this.graphics, this.arrowImage2, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], 240 + this.cursorPhase / 2, y + 10);
                y += 10;
                drawText(GameData.helpPageTitles[this.currentPage], this.graphics, GameData.textColor, (360 - this.font.stringWidth(GameData.helpPageTitles[this.currentPage])) >> 1, y);
                int lineY = y + (lineHeight + 21);
                this.graphics.drawLine(10, lineY - 5, 350, lineY - 5);
                int textY = 114;
                // With lineHeight 20, 210 / 21 gives 10 lines on a page.
                int visibleLines = 210 / (lineHeight + 1);
                if (visibleLines >= this.pageLines[this.currentPage].length) {
                    visibleLines = this.pageLines[this.currentPage].length - 1;
                }

                if (this.itemScroll != 0) {
                    drawRegion(this.graphics, this.arrowImage2, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], (360 - GameData.arrowRects[0][2]) >> 1, 104);
                }

                // The down arrow appears only while lines remain below the window, and the up
                // arrow above only when scrolled.
                if (this.itemScroll + visibleLines < this.pageLines[this.currentPage].length) {
                    drawRegionTransformed(this.graphics, this.arrowImage2, GameData.arrowRects[0][0], GameData.arrowRects[0][1], GameData.arrowRects[0][2], GameData.arrowRects[0][3], (360 - GameData.arrowRects[0][2]) >> 1, 340, 1);
                }

                // Null entries draw nothing but still take up a line.
                for (int line = this.itemScroll; line < this.itemScroll + visibleLines && line < this.pageLines[this.currentPage].length; ++line) {
                    String text = this.pageLines[this.currentPage][line];
                    if (text != null) {
                        // "@<digit>" lines show one of the picture images instead of text
                        if (text.charAt(0) == '@') {
                            // The character after "@" is an ASCII digit used as an index, so only
                            // "0" to "5" fit the six images.
                            drawImage(this.graphics, this.numberImages[text.charAt(1) - 48], (360 - this.numberImages[text.charAt(1) - 48].getWidth()) >> 1, textY + 10);
                        } else {
                            drawText(text, this.graphics, GameData.shadowColor, 20, textY);
                            drawText(text, this.graphics, GameData.textColor, 21, textY + 1);
                        }
                    }

                    textY += lineHeight + 1;
                }
            } else if (this.screenId == 26) {
                // messageText must not be empty. A message starting with "@" and a digit shows the
                // numberImages entry for that digit above its text.
                if (this.messageText.charAt(0) != '@') {
                    int y = this.dialogY + (lineHeight << 1) + 5;
                    int x = this.dialogX + 15;
                    drawText(this.messageText, this.graphics, GameData.shadowColor, x, y);
                    drawText(this.messageText, this.graphics, GameData.textColor, x + 1, y + 1);
                    // Plain messages end the whole paint here, and nothing after this branch runs
                    // for screen 26.
                    return;
                }

                int imageY = this.dialogY + 5;
                drawImage(this.graphics, this.numberImages[this.messageText.charAt(1) - 48], (360 - this.numberImages[this.messageText.charAt(1) - 48].getWidth()) >> 1, imageY);
                int y = imageY + (this.numberImages[this.messageText.charAt(1) - 48].getHeight() + 3);
                int x = this.dialogX + 15;

                // Text starts at index 3, after the "@", the digit and one separator character.
                for (int i = 3; i < this.messageText.length(); ++i) {
                    if (this.messageText.charAt(i) == '\n') {
                        x = this.dialogX + 15;
                        // A line break leaves a blank line, while an automatic wrap below advances
                        // only one line.
                        y += 2 * (lineHeight + 1);
                    } else {
                        this.graphics.setColor(GameData.shadowColor);
                        drawChars(this.messageText, this.graphics, i, 1, x, y);
                        this.graphics.setColor(GameData.textColor);
                        drawChars(this.messageText, this.graphics, i, 1, x + 1, y + 1);
                        // Advances by the fixed glyphWidth, not by the character's own width.
                        x += glyphWidth;
                        if (x > this.dialogX + this.areaWidth - 25) {
                            x = this.dialogX + 15;
                            y += lineHeight + 1;
                        }
                    }
                }
            } else if (this.screenId == 16) {
                drawImage(this.graphics, this.boardImage, 180 - this.boardImage.getWidth() - 10, 120);
                drawRegion(this.graphics, this.backImage, GameData.scoreRects[0][0], GameData.scoreRects[0][1], GameData.scoreRects[0][2], GameData.scoreRects[0][3], 180, 120);
                drawRegion(this.graphics, this.backImage, GameData.scoreRects[this.cars[0].skin + 3][0], GameData.scoreRects[this.cars[0].skin + 3][1], GameData.scoreRects[this.cars[0].skin + 3][2], GameData.scoreRects[this.cars[0].skin + 3][3], 180 + GameData.scoreRects[0][2], 120);
                drawRegion(this.graphics, this.backImage, GameData.scoreRects[2][0], GameData.scoreRects[2][1], GameData.scoreRects[2][2], GameData.scoreRects[2][3], 180 + GameData.scoreRects[0][2] + GameData.scoreRects[this.cars[0].skin + 3][2], 120);
                int y = 120 + this.boardImage.getHeight();
                drawTime(this.graphics, 180, y - 20, this.cars[0].getScore());
                y += 10;

                // Rows appear one per animFrame step, capped at the number of scores. The cursor
                // marks bestIndex only once animFrame reaches 4 and there is more than one score.
                for (int i = 0; i < this.animFrame && i < this.highScores.length; ++i) {
                    int x = 20 + this.cursorImage2.getWidth();
                    drawRegion(this.graphics, this.backImage, GameData.scoreRects[0][0], GameData.scoreRects[0][1], GameData.scoreRects[0][2], GameData.scoreRects[0][3], x, y);
                    x += GameData.scoreRects[0][2];
                    drawRegion(this.graphics, this.backImage, GameData.scoreRects[i + 4][0], GameData.scoreRects[i + 4][1], GameData.scoreRects[i + 4][2], GameData.scoreRects[i + 4][3], x, y);
                    x += GameData.scoreRects[i + 4][2];
                    drawRegion(this.graphics, this.backImage, GameData.scoreRects[1][0], GameData.scoreRects[1][1], GameData.scoreRects[1][2], GameData.scoreRects[1][3], x, y);
                    drawTime(this.graphics, 180, y, this.highScores[i]);
                    if (i == this.bestIndex && this.highScores.length > 1 && this.animFrame == 4) {
                        drawImage(this.graphics, this.cursorImage2, 20, y);
                    }

                    y += 30;
                }
            } else if (this.screenId == 15) {
                drawText(this.messageText, this.graphics, GameData.shadowColor, (360 - this.font.stringWidth(this.messageText)) >> 1, (360 - lineHeight) >> 1);
                drawText(this.messageText, this.graphics, GameData.textColor, ((360 - this.font.stringWidth(this.messageText)) >> 1) + 1, ((360 - lineHeight) >> 1) + 1);
            } else if (this.screenId == 8) {
                int startX = this.dialogX + 15;
                int startY = this.dialogY + 6;
                int maxWidth = this.areaWidth - 30;
                this.graphics.setColor(GameData.textColor);
                int x = startX;
                int y = startY;

                for (int i = 0; i < this.messageText.length(); ++i) {
                    if (this.messageText.charAt(i) == '\n') {
                        // Lines after a break blink between red and white
                        if (this.animFrame3 / 2 == 0) {
                            this.graphics.setColor(16711680);
                        } else {
                            this.graphics.setColor(16777215);
                        }

                        x = startX;
                        y += lineHeight + 1;
                    } else {
                        drawChars(this.messageText, this.graphics, i, 1, x, y);
                        x += glyphWidth;
                        if (x >= startX + maxWidth) {
                            x = startX;
                            y += lineHeight + 1;
                        }
                    }
                }
            } else {
                int buttonY = this.dialogY + this.areaHeight - 2 - lineHeight;
                if (this.labels != null) {
                    // Labels are laid out upward from the bottom of the dialog, so the last label
                    // sits lowest and labels[0] highest.
                    for (int i = this.labels.length - 1; i >= 0; --i) {
                        int labelX = (360 - this.font.stringWidth(this.labels[i])) >> 1;
                        drawText(this.labels[i], this.graphics, GameData.shadowColor, labelX - 1, buttonY - 1);
                        drawText(this.labels[i], this.graphics, GameData.textColor, labelX, buttonY);
                        // The entry at listIndex gets an arrow on each side.
                        if (i == this.listIndex) {
                            drawRegionTransformed(this.graphics, this.arrowImage2, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], labelX - 10 - GameData.arrowRects[1][2], buttonY, 2);
                            drawRegion(this.graphics, this.arrowImage2, GameData.arrowRects[1][0], GameData.arrowRects[1][1], GameData.arrowRects[1][2], GameData.arrowRects[1][3], labelX + this.font.stringWidth(this.labels[i]) + 10, buttonY);
                        }

                        buttonY -= lineHeight + 3;
                    }
                }

                int x = this.dialogX + 15;
                int y = this.dialogY + 6;
                int maxWidth = this.areaWidth - 30;
                if (this.messageText != null) {
                    drawWrappedText(this.messageText, this.graphics, GameData.shadowColor, x - 1, y - 1, maxWidth);
                    drawWrappedText(this.messageText, this.graphics, GameData.textColor, x, y, maxWidth);
                }

                if (this.screenId == 20) {
                    y += 80;
                    drawText(new StringBuffer().append(GameData.scoreLabel).append(this.score).toString(), this.graphics, GameData.textColor, x, y - lineHeight - 5);
                }
            }
        }
    }

    /**
     * flag is one bit of animFlags. Flags 1, 2, 4, 8 and 16 reset their own counters, and any flag
     * also sets bit 1 of dirtyFlags.
     */
    private void setState(short flag) {
        // Clearing an already set bit and then setting it again below leaves the bit set either
        // way. What the call changes is the counters reset for that flag, so its animation starts
        // over.
        if ((this.animFlags & flag) == flag) {
            this.animFlags ^= flag;
        }

        switch (flag) {
        case 1:
            this.introStep = 0;
            this.effectValues[0] = 240;
            this.effectValues[1] = 240;
            this.effectValues[2] = 240;
            this.effectValues[3] = 100;
            break;
        case 2:
            this.cursorMode = -1;
            this.effectValues[0] = 240;
            this.effectValues[1] = 240;
            this.effectValues[2] = 240;
            this.effectValues[3] = 100;
            break;
        case 4:
            this.cursorRow2 = 0;
            break;
        case 8:
            // Restarting the frame at zero width also hides the dialog contents, since paintScreen
            // draws them only once barProgress reaches barTotal.
            this.barProgress = 0;
            break;
        case 16:
            this.animStep = 0;
            this.animFrame = 0;
            break;
        default:
            break;
        }

        this.dirtyFlags |= 1;
        this.animFlags |= flag;
    }

    /**
     * Paints the bordered panel along the bottom of the 360 by 360 area, from y 270 to the bottom
     * edge.
     */
    private void paintFrame() {
        this.graphics.setColor(1514012);
        this.graphics.fillRect(3, 278, 354, 80);
        // One extra tile covers the remainder of 354 / tile width. Corners are drawn last so they
        // sit over any tile overhang.
        byte columns = (byte) (354 / GameData.frameRects[1][2] + 1);
        byte rows = (byte) (90 / GameData.frameRects[3][3] + 1);

        for (int i = 0; i < columns; ++i) {
            drawRegion(this.graphics, this.borderImage2, GameData.frameRects[1][0], GameData.frameRects[1][1], GameData.frameRects[1][2], GameData.frameRects[1][3], GameData.frameRects[0][0] + i * GameData.frameRects[1][2], 270);
            drawRegion(this.graphics, this.borderImage2, GameData.frameRects[5][0], GameData.frameRects[5][1], GameData.frameRects[5][2], GameData.frameRects[5][3], GameData.frameRects[0][0] + i * GameData.frameRects[1][2], 360 - GameData.frameRects[5][3]);
        }

        for (int i = 0; i < rows; ++i) {
            drawRegion(this.graphics, this.borderImage2, GameData.frameRects[3][0], GameData.frameRects[3][1], GameData.frameRects[3][2], GameData.frameRects[3][3], 0, 270 + GameData.frameRects[0][3] + i * GameData.frameRects[3][3]);
            drawRegion(this.graphics, this.borderImage2, GameData.frameRects[7][0], GameData.frameRects[7][1], GameData.frameRects[7][2], GameData.frameRects[7][3], 360 - GameData.frameRects[7][2], 270 + GameData.frameRects[0][3] + i * GameData.frameRects[3][3]);
        }

        drawRegion(this.graphics, this.borderImage2, GameData.frameRects[0][0], GameData.frameRects[0][1], GameData.frameRects[0][2], GameData.frameRects[0][3], 0, 270);
        drawRegion(this.graphics, this.borderImage2, GameData.frameRects[4][0], GameData.frameRects[4][1], GameData.frameRects[4][2], GameData.frameRects[4][3], 0, 360 - GameData.frameRects[4][3]);
        drawRegion(this.graphics, this.borderImage2, GameData.frameRects[2][0], GameData.frameRects[2][1], GameData.frameRects[2][2], GameData.frameRects[0][3], 360 - GameData.frameRects[2][2], 270);
        drawRegion(this.graphics, this.borderImage2, GameData.frameRects[6][0], GameData.frameRects[6][1], GameData.frameRects[6][2], GameData.frameRects[6][3], 360 - GameData.frameRects[6][2], 360 - GameData.frameRects[6][3]);
    }

    /**
     * Handles one call of shop input: buying, leaving, moving the cursor, then easing the stat
     * bars.
     */
    private void handleInput() {
        byte previous;
        if (this.lastTitle != GameData.shopTitle) {
            this.lastTitle = GameData.shopTitle;
        }

        if (this.hintText != GameData.shopHintAlt) {
            this.hintText = GameData.shopHint;
        }

        this.handlePointerPress();
        // Only one branch runs per call, in this order: select (128 or 16), back (256), left (1),
        // right (2).
        if ((this.keyFlags & 128) == 128 || (this.keyFlags & 16) == 16) {
            if (!this.carOwned[this.carOrder[this.cursor]]) {
                // If taking the price succeeds, the same amount is added straight back. So this
                // only tests that the car is affordable, and the balance is unchanged when dialog
                // 22 opens.
                if (this.addScore(-GameData.carPrices[this.carOrder[this.cursor]])) {
                    this.addScore(GameData.carPrices[this.carOrder[this.cursor]]);
                    this.showDialog(22, GameData.purchasedText);
                } else {
                    this.showDialog(15, GameData.notEnoughMoneyText);
                }
            } else {
                this.showDialog(15, GameData.alreadyOwnedText);
            }
        } else if ((this.keyFlags & 256) == 256) {
            this.enterScene(GameData.mainMenuScene);
        } else if ((this.keyFlags & 1) == 1) {
            previous = this.cursor;
            --this.cursor;
            if (this.cursor < 0) {
                this.cursor = 0;
            }

            // Keeps the window start from lying past the cursor when moving back.
            if (this.cursor < this.bonusCount) {
                this.bonusCount = this.cursor;
            }

            // Stat targets reload and the bar animation restarts only when the cursor really
            // moved, not when it was held at an end of the list.
            if (previous != this.cursor) {
                for (int i = 0; i < this.lapSplits.length; ++i) {
                    this.lapSplits[i] = GameData.carStats[this.carOrder[this.cursor]][i];
                }

                this.animStep2 = 0;
            }
        } else if ((this.keyFlags & 2) == 2) {
            previous = this.cursor;
            ++this.cursor;
            if (this.cursor >= this.carOrder.length) {
                this.cursor = (byte) (this.carOrder.length - 1);
            }

            // The list shows maxSlots cars starting at bonusCount, and moving past its last slot
            // scrolls it by one. With maxSlots 3 and bonusCount 0, reaching cursor 3 makes
            // bonusCount 1, so cars 1 to 3 show.
            if (this.cursor >= this.bonusCount + this.maxSlots) {
                ++this.bonusCount;
            }

            if (previous != this.cursor) {
                for (int i = 0; i < this.lapSplits.length; ++i) {
                    this.lapSplits[i] = GameData.carStats[this.carOrder[this.cursor]][i];
                }

                this.animStep2 = 0;
            }
        }

        // Move the displayed stat bars towards the selected car's values
        for (int i = 0; i < this.lapSplits.length; ++i) {
            if (this.currentPos[i] != this.lapSplits[i]) {
                // animStep2 grows by one for each stat still moving on each call and goes back to
                // 0 when the car changes; approach receives it as the step count.
                ++this.animStep2;
                this.currentPos[i] = approach(this.currentPos[i], this.lapSplits[i], 20, this.animStep2);
            }
        }

        this.updateBanner();
        // Clearing the flags here means each press is acted on in one call only.
        this.keyFlags = 0;
    }

    private void addPageId(byte pageId) {
        // A page id already present is ignored, so each id appears once.
        for (int i = 0; i < this.carIndexMap.length; ++i) {
            if (this.carIndexMap[i] == pageId) {
                return;
            }
        }

        // Expects stageCount to equal the lengths of both mapData and carIndexMap. Each call grows
        // both by one entry, and the new mapData row is four zero bytes.
        ++this.stageCount;
        byte[][] grown = new byte[this.stageCount][4];
        System.arraycopy(this.mapData, 0, grown, 0, this.mapData.length);

        for (int i = 0; i < this.mapData.length; ++i) {
            System.arraycopy(this.mapData[i], 0, grown[i], 0, this.mapData[i].length);
        }

        for (int i = 0; i < 4; ++i) {
            grown[this.mapData.length][i] = 0;
        }

        this.mapData = grown;
        byte[] ids = new byte[this.stageCount];
        System.arraycopy(this.carIndexMap, 0, ids, 0, this.carIndexMap.length);
        ids[this.stageCount - 1] = pageId;
        this.carIndexMap = ids;
    }

    /**
     * Screen 16 never reads messageText, so no text is passed.
     */
    public final void beginTransition() {
        this.phase = 2;
        this.animStep = -1;
        this.showDialog(16, (String) null);
    }

}

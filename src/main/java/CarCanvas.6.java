import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// Holds the per-frame update loop, which drives the menus, the race, the shop and the intro
// screens from the key and touch flags.
public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener {
    private CarMidlet midlet = null;
    public RoadRenderer track = null;
    public Racer[] cars = null;
    private boolean active = false;
    private Display display = null;
    /**
     * false while paused. Only the 0x80 key sets it back.
     */
    private boolean active2 = true;
    private Image background = null;
    private byte arrowFlag = 0;
    private byte blinkPhase = 0;
    private short[] effectValues = new short[4];
    private byte cursorMode = 0;
    private byte effectSteps = 15;
    private int bannerX = 240;
    private byte animStep = 0;
    private byte animSteps = 10;
    private byte animFrame = 0;
    private byte[] hintCodes = new byte[6];
    private short scrollTarget = 0;
    private byte exitTimer = 0;
    private byte menuSelection = 0;
    private byte lastKey = -1;
    private MidiPlayer dialog = null;
    /**
     * Key bits: 0x1 and 0x2 move up and down in lists, 0x4 and 0x8 move left and right, 0x10 and
     * 0x80 confirm, and 0x100 goes back. 0x20 and 0x40 swap orders in a race. Each branch of
     * update clears the bits it reads, so a press acts for one frame only.
     */
    private int keyFlags = 0;
    private boolean touchPending = false;
    private boolean touchEnabled = true;
    private short[] pointerPos = new short[2];
    private int[] highScores = null;
    private byte bestIndex = 0;
    private boolean gameOver = false;
    private boolean blinkOn = false;
    private int frameCounter = 0;
    /**
     * frameCounter holds the current GameData.STATE_ value and selects the branch of update.
     * nextState is the target the loading state switches to once it is no longer -1.
     */
    private int nextState = -1;
    /**
     * Bit 4 is an open dialog identified by screenId. Bit 1 is a transition that runs the
     * animFlags animations. Bit 2 is a skip-only transition.
     */
    private int dirtyFlags = 0;
    private int screenId = 0;
    private int animFlags = 0;
    private byte phase = 0;
    private byte difficulty = 0;
    private int distance = 0;
    private int elapsedTime = 0;
    private int lapCount = 0;
    private byte flagState = 0;
    private short boostTimer = 0;
    private byte damage = 0;
    private long menuStartMillis = 0L;
    private int penaltyTimer = 0;
    private byte fuelLevel = 0;
    private boolean[] carOwned = null;
    private boolean[] clearFlags = null;
    private byte currentLevel = 0;
    private byte carryA = 0;
    private byte carryB = 0;
    private int stageCount = 0;
    private byte[] carIndexMap = null;
    private byte[][] mapData = null;
    private boolean[] achieved = new boolean[8];
    private boolean musicOn = false;
    private byte cursorRow = 0;
    private byte itemCount = 0;
    private byte visibleRows = 4;
    private byte cursorColumn = 0;
    private byte cursorRow2 = -1;
    private byte maxRows = 9;
    private short[] barValues = null;
    private byte[] menuCodes = null;
    private byte gameSpeedStep = 0;
    private byte selectedCar = 0;
    private long elapsedMillis2 = 0L;
    private int frameDelta = 0;
    private byte currentLap = 0;
    private String[] labels = null;
    private int listIndex = 0;
    private byte barTotal = 0;
    private byte barFull = 0;
    private byte barProgress = 0;
    private byte barDisplay = 0;
    private byte cursorPhase = 0;
    private byte animFrame3 = 0;
    private byte itemScroll = 0;
    private byte currentPage = 0;
    private String[][] pageLines = null;
    private byte textPage = 0;
    private byte highlightIndex = -1;
    private Form form = null;
    private Command okCommand = null;
    private TextField nameField = null;
    private byte activeSlot = 0;
    private byte carSlot = 0;
    private byte[] carOrder = null;
    private byte cursor = 0;
    private byte driverIndex = -1;
    private String lastTitle = null;
    private String hintText = null;
    public static byte focusedItem = -1;
    private byte carOffsetX = 0;
    private byte effectMode = -1;
    private byte blinkState = 0;
    private long startTime = 0L;
    private long bestLapMillis = 0L;
    public byte gameMode = 0;
    private byte introStep = -1;
    private byte introSteps = 15;
    private byte focusedCar = -1;

    public final void run() {
        long timeMillis2;
        long timeMillis = 0;
        while (true) {
            timeMillis = System.currentTimeMillis();
            update();
            // A collection is forced once the used heap passes 700000 bytes.
            if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > 700000) {
                System.gc();
            }
            // The frame is capped at 100 ms, about 10 updates per second. A 30 ms update sleeps 70
            // ms, and a 100 ms or longer update does not sleep at all. An interrupt only cuts that
            // sleep short, and the loop never exits.
            timeMillis2 = System.currentTimeMillis() - timeMillis;
            try {
                if (timeMillis2 < 100) {
                    Thread.sleep(100 - timeMillis2);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private void update() {
        if (!this.active2) {
            // While paused, every key except 0x80 is dropped, and 0x80 resumes the game.
            if ((this.keyFlags & 0x80) == 128) {
                this.active2 = true;
                if (this.frameCounter == GameData.STATE_RACE && this.phase == 3) {
                    // Clearing the frame clock makes the first racing frame after a resume measure
                    // a delta of 0, not the whole length of the pause.
                    this.elapsedMillis2 = 0L;
                }
                resumeGame();
            }
            this.keyFlags = 0;
        } else if (this.frameCounter == 0) {
            // Input here is accepted only after the intro timer passes 20. The 0x80 choice starts
            // with level 3, the value later passed to setVolume. The 0x100 choice starts with 0.
            if (IntroScreen.askPhase && IntroScreen.timer > 20) {
                if (this.touchEnabled && this.touchPending) {
                    // A tap inside the first rectangle becomes the 0x80 key bit and a tap inside
                    // the second becomes 0x100, so touch and keys share one path. The pending tap
                    // is consumed in either case.
                    if (pointInRect(this.pointerPos[0], this.pointerPos[1], 0, 332, 24, 28)) {
                        this.keyFlags |= 0x80;
                    } else if (pointInRect(this.pointerPos[0], this.pointerPos[1], 336, 332, 24, 28)) {
                        this.keyFlags |= 0x100;
                    }
                    this.touchPending = false;
                }
                if ((this.keyFlags & 0x80) == 128) {
                    this.arrowFlag = (byte) 3;
                    IntroScreen.askPhase = false;
                    this.lastKey = (byte) 3;
                    updateSelection(false);
                } else if ((this.keyFlags & 0x100) == 256) {
                    this.arrowFlag = (byte) 0;
                    IntroScreen.askPhase = false;
                }
            }
            this.keyFlags = 0;
            if (this.musicOn) {
                enterScene(GameData.STATE_LOGO);
            }
        } else if (this.dirtyFlags != 0) {
            // Dialog box: the bar slides in first, then the keys act on the current dialog.
            dialogInput:
            if ((this.dirtyFlags & 4) == 4) {
                if (this.screenId == 7) {
                    if ((this.keyFlags & 0x80) == 128) {
                        this.dirtyFlags ^= 4;
                        this.frameCounter = GameData.STATE_EXIT;
                    } else if ((this.keyFlags & 0x100) == 256) {
                        this.dirtyFlags ^= 4;
                        this.screenId = 0;
                    }
                    this.keyFlags = 0;
                } else {
                    this.barProgress = (byte) (this.barProgress + 4);
                    // The bar grows 4 units per frame and is scaled into display units. For
                    // example, barTotal 40 and barFull 200 give barDisplay 60 after three frames.
                    // barTotal must not be 0. It must also stay at most 124, because a byte
                    // barProgress that passes 127 wraps negative and never reaches the total.
                    this.barDisplay = (byte) ((this.barProgress * this.barFull) / this.barTotal);
                    if (this.barProgress >= this.barTotal) {
                        this.barProgress = this.barTotal;
                        this.barDisplay = this.barFull;
                    }
                    // Every key press is dropped until the bar has fully slid in, so a dialog
                    // cannot be answered while it is still opening.
                    if (this.barProgress != this.barTotal) {
                        this.keyFlags = 0;
                    } else {
                        int length = this.labels == null ? 0 : this.labels.length;
                        if (this.barTotal != this.barProgress) {
                            this.keyFlags = 0;
                            this.lastTitle = null;
                            this.hintText = null;
                        } else {
                            if (this.screenId == 16 && this.animStep == -1) {
                                setState((short) 16);
                            }
                            // hintText and lastTitle are compared by reference against the
                            // GameData label constants. They double as flags: a null lastTitle
                            // makes confirm do nothing, and a null hintText makes back do nothing.
                            // Assign only the constants themselves or null.
                            if (this.hintText != GameData.backLabel) {
                                if (this.screenId == 20 || this.screenId == 16 || this.screenId == 8 || this.screenId == 5 || this.screenId == 25 || this.screenId == 24) {
                                    this.hintText = null;
                                } else {
                                    this.hintText = GameData.backLabel;
                                }
                            }
                            if (this.lastTitle != GameData.confirmLabel) {
                                if (this.screenId == 7 || this.screenId == 4 || this.screenId == 10 || this.screenId == 20 || this.screenId == 21 || this.screenId == 28 || this.screenId == 16 || this.screenId == 22 || this.screenId == 12 || this.screenId == 29 || this.screenId == 27 || this.screenId == 24 || this.screenId == 8 || this.screenId == 5 || this.screenId == 25 || this.screenId == 17) {
                                    this.lastTitle = GameData.confirmLabel;
                                } else {
                                    this.lastTitle = null;
                                }
                            }
                            if (this.screenId == 26) {
                                this.barProgress = this.barTotal;
                                this.barDisplay = this.barFull;
                                // While menuStartMillis is nonzero, this dialog swallows keys for
                                // 1000 ms after that time, then clears the stamp so keys work
                                // again.
                                if (this.menuStartMillis != 0L) {
                                    this.keyFlags = 0;
                                    if (System.currentTimeMillis() - this.menuStartMillis > 1000L) {
                                        this.menuStartMillis = 0L;
                                    }
                                }
                            }
                            // The reward counts down by elapsedTime each frame and is added to the
                            // score as it goes. Keys are swallowed until distance reaches 0, so
                            // the dialog cannot be closed mid-count. For example, distance 300 and
                            // elapsedTime 100 give three frames of +100, and confirm works only
                            // from the third.
                            if (this.barTotal == this.barProgress && this.screenId == 20 && this.distance != 0) {
                                if (this.distance - this.elapsedTime >= 0) {
                                    addScore(this.elapsedTime);
                                } else {
                                    addScore(this.elapsedTime - this.distance);
                                }
                                this.distance -= this.elapsedTime;
                                if (this.distance < 0) {
                                    this.distance = 0;
                                }
                                if (this.distance != 0) {
                                    this.keyFlags = 0;
                                }
                            }
                            // Confirm is the 0x80 bit or the 0x10 bit. XOR with 4 clears the
                            // dialog bit, which is known to be set inside this branch. Screen 26
                            // is the one dialog that stays open on confirm.
                            if ((this.keyFlags & 0x80) == 128 || (this.keyFlags & 0x10) == 16) {
                                if (this.lastTitle == null) {
                                    break dialogInput;
                                }
                                if (this.screenId != 26) {
                                    this.dirtyFlags ^= 4;
                                }
                                // During a race, confirming screen 2, screen 3, or screen 28 with
                                // a nonzero choice returns to dialog 21, the in-race menu that the
                                // 0x80 key opens.
                                if (this.frameCounter == GameData.STATE_RACE && (this.screenId == 2 || this.screenId == 3 || (this.screenId == 28 && this.listIndex != 0))) {
                                    showDialog(21, null);
                                }
                                if (this.screenId == 7) {
                                    if (this.listIndex == 0) {
                                        enterScene(GameData.STATE_EXTRAS);
                                    }
                                } else if (this.screenId == 4) {
                                    switch (this.listIndex) {
                                        case 0:
                                            enterScene(GameData.STATE_CAR_SHOP);
                                            break;
                                        case 1:
                                            enterScene(GameData.STATE_UPGRADE);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (this.screenId == 10) {
                                    switch (this.listIndex) {
                                        case 0:
                                            enterScene(GameData.STATE_RACE);
                                            break;
                                        case 1:
                                            this.midlet.quit();
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (this.screenId == 20) {
                                    if (this.gameMode == 1) {
                                        saveState();
                                        if (this.currentLevel == 8) {
                                            enterScene(GameData.STATE_ENDING);
                                        } else {
                                            enterScene(GameData.STATE_STORY_INTRO);
                                        }
                                    } else if (this.gameMode == 2) {
                                        // The driver's clear flag is saved only the first time
                                        // that event is won. When every flag is set and car 6 is
                                        // not yet owned, the flow detours through the unlock scene
                                        // with car 6 selected.
                                        if (!this.clearFlags[this.driverIndex]) {
                                            this.clearFlags[this.driverIndex] = true;
                                            saveState();
                                        }
                                        boolean z = true;
                                        for (int i = 0; i < this.clearFlags.length; i++) {
                                            if (!this.clearFlags[i]) {
                                                z = false;
                                            }
                                        }
                                        if (z && !this.carOwned[6]) {
                                            this.menuSelection = (byte) 6;
                                            enterScene(GameData.STATE_UNLOCK);
                                        } else {
                                            enterScene(GameData.STATE_EVENTS);
                                        }
                                    } else {
                                        saveState();
                                        showDialog(24, null);
                                    }
                                } else if (this.screenId == 21) {
                                    if (this.listIndex == 1) {
                                        showDialog(3, null);
                                    } else if (this.listIndex == 2) {
                                        showDialog(2, null);
                                    } else if (this.listIndex == 3) {
                                        showDialog(28, null);
                                    }
                                } else if (this.screenId == 22) {
                                    if (this.listIndex == 0) {
                                        // The price is taken and the car marked as owned in the
                                        // same confirm, and the result is saved before the success
                                        // message appears.
                                        addScore(-GameData.carPrices[this.carOrder[this.cursor]]);
                                        addPageId(this.carOrder[this.cursor]);
                                        this.carOwned[this.carOrder[this.cursor]] = true;
                                        saveState();
                                        showDialog(15, GameData.purchaseSuccessText);
                                    }
                                } else if (this.screenId == 24) {
                                    switch (this.listIndex) {
                                        case 0:
                                            resetRace();
                                            break;
                                        case 1:
                                            enterScene(GameData.STATE_CAREER);
                                            break;
                                        case 2:
                                            showDialog(17, GameData.exitMatchPrompt);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (this.screenId == 25) {
                                    if (this.listIndex == 0) {
                                        resetRace();
                                    } else {
                                        enterScene(GameData.STATE_MENU);
                                    }
                                } else if (this.screenId == 5) {
                                    if (this.frameCounter == GameData.STATE_RACE) {
                                        prepareUpgrade();
                                    } else {
                                        this.dirtyFlags = 0;
                                    }
                                } else if (this.screenId == 27) {
                                    if (this.listIndex == 0) {
                                        enterScene(GameData.STATE_MENU);
                                    }
                                } else if (this.screenId == 28) {
                                    if (this.listIndex == 0) {
                                        if (this.gameMode == 0) {
                                            enterScene(GameData.STATE_MENU);
                                        } else if (this.gameMode == 1) {
                                            enterScene(GameData.STATE_MENU);
                                        } else {
                                            enterScene(GameData.STATE_EVENTS);
                                        }
                                    }
                                } else if (this.screenId == 29) {
                                    // Progress is wiped and saved. frameCounter is then set
                                    // directly rather than through enterScene, so the prologue
                                    // starts on the next frame.
                                    if (this.listIndex == 0) {
                                        this.currentLevel = (byte) 0;
                                        this.carryB = (byte) 0;
                                        this.carryA = (byte) 0;
                                        saveState();
                                        this.dirtyFlags = 0;
                                        this.frameCounter = GameData.STATE_PROLOGUE;
                                    }
                                } else if (this.screenId == 16) {
                                    if (this.gameOver) {
                                        int i2 = this.highScores[this.bestIndex];
                                        if (this.form == null) {
                                            this.form = new Form(GameData.rankingLabel);
                                            this.nameField = new TextField("", "", 100, 0);
                                            this.form.setCommandListener(this);
                                            this.okCommand = new Command(GameData.confirmLabel, 4, 0);
                                        } else {
                                            // The form is built once and reused. Items are deleted
                                            // from the last index down, so the indices still to be
                                            // deleted stay valid while the form shrinks.
                                            for (int size = this.form.size() - 1; size >= 0; size--) {
                                                this.form.delete(size);
                                            }
                                        }
                                        this.nameField.setString("");
                                        this.form.append("所用时间:");
                                        // Time is kept in hundredths of a second: mm:ss:hh.
                                        String str = new StringBuffer().append("").append(i2 / 6000 / 10).append(i2 / 6000 % 10).append(":").append(i2 % 6000 / 100 / 10).append(i2 % 6000 / 100 % 10).append(":").append(i2 % 100 / 10).append(i2 % 10).toString();
                                        this.form.append(str);
                                        this.form.append("姓名:(不超过2个字)");
                                        this.form.append(this.nameField);
                                        this.form.addCommand(this.okCommand);
                                        this.display.setCurrent(this.form);
                                        repaint();
                                    } else {
                                        prepareUpgrade();
                                    }
                                } else if (this.screenId != 2) {
                                    if (this.screenId == 12) {
                                        if (this.listIndex == 0) {
                                            // active stays false until the first start from this
                                            // dialog, which sets it, saves it, and plays the
                                            // prologue. Later starts go to the career screen at
                                            // level 0, or to the story intro otherwise.
                                            if (this.active && this.currentLevel == 0) {
                                                enterScene(GameData.STATE_CAREER);
                                            } else if (!this.active) {
                                                this.active = true;
                                                saveState();
                                                this.frameCounter = GameData.STATE_PROLOGUE;
                                            } else {
                                                enterScene(GameData.STATE_STORY_INTRO);
                                            }
                                        } else {
                                            showDialog(29, null);
                                        }
                                    } else if (this.screenId == 8) {
                                        // currentLap is currentLevel+1, as set on the story intro
                                        // screen, and only values 1 to 8 start a race.
                                        if (this.currentLap > 0 && this.currentLap < 9) {
                                            enterScene(GameData.STATE_RACE);
                                        }
                                    } else if (this.screenId == 17) {
                                        if (this.listIndex == 0) {
                                            enterScene(GameData.STATE_MENU);
                                        } else {
                                            showDialog(24, null);
                                        }
                                    }
                                }
                            } else if ((this.keyFlags & 0x100) == 256) {
                                if (this.hintText == null) {
                                    this.keyFlags = 0;
                                    break dialogInput;
                                }
                                this.dirtyFlags ^= 4;
                                if (this.screenId == 2) {
                                    // Closing this dialog with arrowFlag at 0 stops and drops the
                                    // player, so a level of 0 leaves nothing playing.
                                    if (this.arrowFlag == 0) {
                                        if (this.dialog != null) {
                                            this.dialog.stop();
                                        }
                                        this.dialog = null;
                                    }
                                } else if (this.screenId == 17) {
                                    showDialog(24, null);
                                }
                            } else if ((this.keyFlags & 4) == 4) {
                                if (this.screenId == 3) {
                                    // pageLines must hold at least 3 pages, because currentPage
                                    // cycles 0 to 2 and indexes pageLines when scrolling.
                                    this.currentPage = (byte) (this.currentPage - 1);
                                    if (this.currentPage < 0) {
                                        this.currentPage = (byte) 2;
                                    }
                                    this.itemScroll = (byte) 0;
                                } else if (this.screenId == 5) {
                                    // textPage cycles through 6 pages, 0 to 5, in both directions.
                                    this.textPage = (byte) (this.textPage - 1);
                                    if (this.textPage < 0) {
                                        this.textPage = (byte) 5;
                                    }
                                } else if (this.screenId == 2) {
                                    // arrowFlag is the level passed to setVolume and is kept
                                    // within 0 to 9. At 0 the player's volume is left unchanged
                                    // here.
                                    this.arrowFlag = (byte) (this.arrowFlag - 1);
                                    if (this.arrowFlag < 0) {
                                        this.arrowFlag = (byte) 0;
                                    }
                                    if (this.arrowFlag != 0 && this.dialog != null) {
                                        this.dialog.setVolume(this.arrowFlag);
                                    }
                                }
                            } else if ((this.keyFlags & 1) == 1) {
                                // The list wraps at both ends. With no labels, listIndex is left
                                // alone.
                                if (length != 0) {
                                    this.listIndex--;
                                    if (this.listIndex < 0) {
                                        this.listIndex = length - 1;
                                    }
                                }
                                if (this.screenId == 3) {
                                    this.itemScroll = (byte) (this.itemScroll - 1);
                                    if (this.itemScroll < 0) {
                                        this.itemScroll = (byte) 0;
                                    }
                                }
                            } else if ((this.keyFlags & 8) == 8) {
                                if (this.screenId == 3) {
                                    this.currentPage = (byte) (this.currentPage + 1);
                                    if (this.currentPage > 2) {
                                        this.currentPage = (byte) 0;
                                    }
                                    this.itemScroll = (byte) 0;
                                } else if (this.screenId == 5) {
                                    this.textPage = (byte) (this.textPage + 1);
                                    if (this.textPage > 5) {
                                        this.textPage = (byte) 0;
                                    }
                                } else if (this.screenId == 2) {
                                    this.arrowFlag = (byte) (this.arrowFlag + 1);
                                    if (this.arrowFlag > 9) {
                                        this.arrowFlag = (byte) 9;
                                    }
                                    // Raising the level from 0 creates the player through
                                    // updateSelection(true) before the level is applied.
                                    if (this.dialog == null) {
                                        updateSelection(true);
                                    }
                                    this.dialog.setVolume(this.arrowFlag);
                                }
                            } else if ((this.keyFlags & 2) == 2) {
                                if (length != 0) {
                                    this.listIndex++;
                                    if (this.listIndex >= length) {
                                        this.listIndex = 0;
                                    }
                                }
                                if (this.screenId == 3) {
                                    // This gives the number of text rows that fit in 210 pixels.
                                    // Scrolling is clamped so the last page stays full. For
                                    // example, lineHeight 20 fits 10 rows, so 25 lines allow
                                    // itemScroll of at most 15, and a page shorter than 10 rows
                                    // stays at 0.
                                    int height = 210 / (lineHeight + 1);
                                    this.itemScroll = (byte) (this.itemScroll + 1);
                                    if (this.itemScroll + height >= this.pageLines[this.currentPage].length) {
                                        this.itemScroll = (byte) (this.pageLines[this.currentPage].length - height);
                                        if (this.itemScroll < 0) {
                                            this.itemScroll = (byte) 0;
                                        }
                                    }
                                }
                            }
                            this.cursorPhase = (byte) (this.cursorPhase + 1);
                            if (this.cursorPhase > 3) {
                                this.cursorPhase = (byte) 0;
                            }
                            this.animFrame3 = (byte) (this.animFrame3 + 1);
                            this.animFrame3 = (byte) (this.animFrame3 % 4);
                            this.keyFlags = 0;
                        }
                    }
                }
            }
            // This test is not an else of the dialog block, so a dialog and the transition
            // animations can both run in the same frame. Each animation below is driven by its own
            // animFlags bit and clears that bit with XOR when it finishes. Keys are discarded for
            // the whole transition.
            if ((this.dirtyFlags & 1) == 1) {
                if (this.lastTitle != null) {
                    this.lastTitle = null;
                }
                if (this.hintText != null) {
                    this.hintText = null;
                }
                if ((this.animFlags & 1) == 1) {
                    // introStep rests at -1 between runs, so the first frame after the bit is set
                    // lands on step 0. It runs steps 0 to introSteps-1 and then returns to -1.
                    // Step 4 has no case, so the values from step 3 hold for one extra frame.
                    this.introStep = (byte) (this.introStep + 1);
                    if (this.introStep >= this.introSteps) {
                        this.introStep = (byte) -1;
                        this.animFlags ^= 1;
                    } else {
                        switch (this.introStep) {
                            case 0:
                                this.effectValues[0] = 200;
                                this.effectValues[1] = 200;
                                this.effectValues[2] = 100;
                                this.effectValues[3] = 100;
                                break;
                            case 1:
                                this.effectValues[3] = 5;
                                break;
                            case 2:
                                this.effectValues[3] = 0;
                                break;
                            case 3:
                                this.effectValues[0] = 110;
                                this.effectValues[1] = 130;
                                this.effectValues[2] = 70;
                                this.effectValues[3] = 5;
                                break;
                            case 5:
                                this.effectValues[0] = 90;
                                this.effectValues[1] = 30;
                                this.effectValues[2] = 50;
                                this.effectValues[3] = 0;
                                break;
                            case 6:
                                this.effectValues[0] = 70;
                                this.effectValues[1] = 20;
                                this.effectValues[2] = 30;
                                break;
                            case 7:
                                this.effectValues[0] = 50;
                                this.effectValues[1] = 10;
                                this.effectValues[2] = 20;
                                break;
                            case 8:
                                this.effectValues[0] = 10;
                                this.effectValues[1] = 5;
                                this.effectValues[2] = 5;
                                break;
                            case 9:
                                this.effectValues[0] = 0;
                                this.effectValues[1] = 0;
                                this.effectValues[2] = 0;
                                break;
                            case 10:
                                this.effectValues[0] = 10;
                                this.effectValues[1] = 5;
                                this.effectValues[2] = 5;
                                this.effectMode = (byte) 0;
                                break;
                            case 11:
                                this.effectValues[0] = 0;
                                this.effectValues[1] = 0;
                                this.effectValues[2] = 0;
                                this.effectMode = (byte) 1;
                                break;
                            case 12:
                                this.effectMode = (byte) 2;
                                break;
                            case 13:
                                this.effectMode = (byte) 3;
                                break;
                            case 14:
                                this.effectMode = (byte) -1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((this.animFlags & 4) == 4) {
                    // Bars grow 35 per step and are capped at 180, with one more bar joining on
                    // each of the first four steps. Bar 0 reads 35, 70, 105, 140, 175, then 180 at
                    // step 6, and step 7 forces every bar to 180. barValues needs at least 4
                    // entries and at least menuCodes.length entries.
                    this.cursorRow2 = (byte) (this.cursorRow2 + 1);
                    if (this.cursorRow2 >= this.maxRows) {
                        this.cursorRow2 = (byte) -1;
                        this.animFlags ^= 4;
                    } else {
                        this.visibleRows = (byte) 4;
                        switch (this.cursorRow2) {
                            case 0:
                                for (int i3 = 0; i3 < this.menuCodes.length; i3++) {
                                    this.barValues[i3] = 0;
                                }
                                break;
                            case 1:
                                this.barValues[0] += 35;
                                break;
                            case 2:
                                for (int i4 = 0; i4 < 2; i4++) {
                                    this.barValues[i4] += 35;
                                    if (this.barValues[i4] >= 180) {
                                        this.barValues[i4] = 180;
                                    }
                                }
                                break;
                            case 3:
                                for (int i6 = 0; i6 < 3; i6++) {
                                    this.barValues[i6] += 35;
                                    if (this.barValues[i6] >= 180) {
                                        this.barValues[i6] = 180;
                                    }
                                }
                                break;
                            case 4:
                                for (int i8 = 0; i8 < 4; i8++) {
                                    this.barValues[i8] += 35;
                                    if (this.barValues[i8] >= 180) {
                                        this.barValues[i8] = 180;
                                    }
                                }
                                break;
                            case 5:
                                for (int i10 = 0; i10 < 4; i10++) {
                                    this.barValues[i10] += 35;
                                    if (this.barValues[i10] >= 180) {
                                        this.barValues[i10] = 180;
                                    }
                                }
                                break;
                            case 6:
                                for (int i12 = 0; i12 < 4; i12++) {
                                    this.barValues[i12] += 35;
                                    if (this.barValues[i12] >= 180) {
                                        this.barValues[i12] = 180;
                                    }
                                }
                                break;
                            case 7:
                                for (int i14 = 0; i14 < 4; i14++) {
                                    this.barValues[i14] = 180;
                                }
                                break;
                            case 8:
                                // On the last step, a selected menu entry with code 3 opens dialog
                                // 4 automatically.
                                if (this.menuCodes[this.cursorRow] == 3) {
                                    showDialog(4, null);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((this.animFlags & 8) == 8) {
                    this.barProgress = (byte) (this.barProgress + 4);
                    this.barDisplay = (byte) ((this.barProgress * this.barFull) / this.barTotal);
                    boolean z2 = false;
                    if (this.barProgress >= this.barTotal) {
                        this.barProgress = this.barTotal;
                        this.barDisplay = this.barFull;
                        z2 = true;
                    }
                    if (z2) {
                        this.animFlags ^= 8;
                    }
                }
                if ((this.animFlags & 16) == 16) {
                    // animStep rests at 0, not -1, so case 0 is never reached by this increment.
                    // The run covers steps 1 to animSteps-1, and frames advance every second step.
                    this.animStep = (byte) (this.animStep + 1);
                    if (this.animStep >= this.animSteps) {
                        this.animStep = (byte) 0;
                        this.animFlags ^= 16;
                    } else {
                        switch (this.animStep) {
                            case 0:
                                this.animFrame = (byte) 0;
                                break;
                            case 1:
                                this.animFrame = (byte) 0;
                                break;
                            case 2:
                                this.animFrame = (byte) 1;
                                break;
                            case 3:
                                this.animFrame = (byte) 1;
                                break;
                            case 4:
                                this.animFrame = (byte) 2;
                                break;
                            case 5:
                                this.animFrame = (byte) 2;
                                break;
                            case 6:
                                this.animFrame = (byte) 3;
                                break;
                            case 7:
                                this.animFrame = (byte) 3;
                                break;
                            case 8:
                                this.effectMode = (byte) 1;
                                break;
                            case 9:
                                this.animFrame = (byte) 4;
                                this.effectMode = (byte) -1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if ((this.animFlags & 2) == 2) {
                    // This step sequence sets the same first three effect values as the introStep
                    // sequence. The difference is that effectValues[3] falls by 10 per step here,
                    // from 100 down to 0, rather than dropping straight to 5 and then 0.
                    this.cursorMode = (byte) (this.cursorMode + 1);
                    if (this.cursorMode >= this.effectSteps) {
                        this.cursorMode = (byte) -1;
                        this.animFlags ^= 2;
                    } else {
                        switch (this.cursorMode) {
                            case 0:
                                this.effectValues[0] = 200;
                                this.effectValues[1] = 200;
                                this.effectValues[2] = 100;
                                this.effectValues[3] = 100;
                                break;
                            case 1:
                                this.effectValues[3] = 90;
                                break;
                            case 2:
                                this.effectValues[3] = 80;
                                break;
                            case 3:
                                this.effectValues[0] = 110;
                                this.effectValues[1] = 130;
                                this.effectValues[2] = 70;
                                this.effectValues[3] = 70;
                                break;
                            case 5:
                                this.effectValues[0] = 90;
                                this.effectValues[1] = 30;
                                this.effectValues[2] = 50;
                                this.effectValues[3] = 60;
                                break;
                            case 6:
                                this.effectValues[0] = 70;
                                this.effectValues[1] = 20;
                                this.effectValues[2] = 30;
                                this.effectValues[3] = 50;
                                break;
                            case 7:
                                this.effectValues[0] = 50;
                                this.effectValues[1] = 10;
                                this.effectValues[2] = 20;
                                this.effectValues[3] = 40;
                                break;
                            case 8:
                                this.effectValues[0] = 10;
                                this.effectValues[1] = 5;
                                this.effectValues[2] = 5;
                                this.effectValues[3] = 30;
                                break;
                            case 9:
                                this.effectValues[0] = 0;
                                this.effectValues[1] = 0;
                                this.effectValues[2] = 0;
                                this.effectValues[3] = 20;
                                break;
                            case 10:
                                this.effectValues[0] = 10;
                                this.effectValues[1] = 5;
                                this.effectValues[2] = 5;
                                this.effectValues[3] = 0;
                                this.effectMode = (byte) 0;
                                break;
                            case 11:
                                this.effectValues[0] = 0;
                                this.effectValues[1] = 0;
                                this.effectValues[2] = 0;
                                this.effectMode = (byte) 1;
                                break;
                            case 12:
                                this.effectMode = (byte) 2;
                                break;
                            case 13:
                                this.effectMode = (byte) 3;
                                break;
                            case 14:
                                this.effectMode = (byte) -1;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The transition bit in dirtyFlags is cleared only once every animation bit is
                // off, so the longest running animation sets the length of the transition.
                if (this.animFlags == 0) {
                    this.dirtyFlags ^= 1;
                }
                this.keyFlags = 0;
            } else if ((this.dirtyFlags & 2) == 2) {
                if (this.lastTitle != null) {
                    this.lastTitle = null;
                }
                if (this.hintText != GameData.skipLabel) {
                    this.hintText = GameData.skipLabel;
                }
                // On skip-only transitions, every key is discarded whatever was pressed.
                if ((this.keyFlags & 0x80) != 128 && (this.keyFlags & 0x10) != 16 && (this.keyFlags & 0x100) == 256) {
                    this.keyFlags = 0;
                }
                this.keyFlags = 0;
            }
        } else if (this.frameCounter == GameData.STATE_LOADING) {
            // The bar fills 5 per frame, so it takes 20 frames, about 2 seconds, to reach 100.
            // selectedCar cycles 0 to 7 as an animation index. The switch happens only once
            // nextState is not -1; until then the bar waits at 100.
            this.gameSpeedStep = (byte) (this.gameSpeedStep + 5);
            this.selectedCar = (byte) (this.selectedCar + 1);
            this.selectedCar = (byte) (this.selectedCar % 8);
            if (this.gameSpeedStep >= 100 && this.nextState != -1) {
                this.frameCounter = this.nextState;
                if (this.frameCounter == GameData.STATE_MENU) {
                    setState((short) 4);
                } else if (this.frameCounter != GameData.STATE_CAR_SHOP && this.frameCounter != GameData.STATE_UPGRADE) {
                    if (this.frameCounter == GameData.STATE_CAREER) {
                        setState((short) 1);
                    } else if (this.frameCounter != GameData.STATE_EVENTS && this.frameCounter == GameData.STATE_CUTSCENE) {
                        setState((short) 2);
                    }
                }
                // The extras state is the only target that skips updateSelection.
                if (this.frameCounter != GameData.STATE_EXTRAS) {
                    updateSelection(true);
                }
            }
            if (this.gameSpeedStep >= 100) {
                this.gameSpeedStep = (byte) 100;
            }
        } else if (this.frameCounter == GameData.STATE_MENU) {
            if (this.lastTitle != null) {
                this.lastTitle = null;
            }
            if (this.hintText != null) {
                this.hintText = null;
            }
            if ((this.keyFlags & 0x80) == 128 || (this.keyFlags & 0x10) == 16) {
                this.keyFlags = 0;
                // menuCodes maps each row to an action. Code 9 and any unlisted code do nothing on
                // confirm.
                switch (this.menuCodes[this.cursorRow]) {
                    case 0:
                        this.gameMode = (byte) 0;
                        enterScene(GameData.STATE_CAREER);
                        break;
                    case 1:
                        this.gameMode = (byte) 1;
                        showDialog(12, null);
                        break;
                    case 2:
                        this.textPage = (byte) 0;
                        this.highlightIndex = (byte) -1;
                        showDialog(5, null);
                        break;
                    case 3:
                        showDialog(4, null);
                        break;
                    case 4:
                        showDialog(2, null);
                        break;
                    case 5:
                        showDialog(3, null);
                        break;
                    case 6:
                        showDialog(6, null);
                        break;
                    case 7:
                        showDialog(7, null);
                        break;
                    case 8:
                        this.frameCounter = GameData.STATE_EXTRAS;
                        break;
                    case 10:
                        this.gameMode = (byte) 2;
                        enterScene(GameData.STATE_CAREER);
                        break;
                    default:
                        break;
                }
            } else if ((this.keyFlags & 1) == 1) {
                // The cursor clamps to 0 to itemCount-1 rather than wrapping. cursorColumn is the
                // first visible row and moves by one to keep the cursor among visibleRows rows.
                // For example, with 4 visible rows, moving from row 3 to row 4 moves the top row
                // from 0 to 1.
                byte b3 = this.cursorRow;
                this.cursorRow = (byte) (this.cursorRow - 1);
                if (this.cursorRow < 0) {
                    this.cursorRow = (byte) 0;
                }
                if (this.cursorRow - this.cursorColumn < 0) {
                    this.cursorColumn = (byte) (this.cursorColumn - 1);
                }
                // The banner restarts from x 360 only when the row actually changed, so pressing
                // against either end does not restart it.
                if (b3 != this.cursorRow) {
                    this.bannerX = 360;
                }
                setBannerIndex(this.menuCodes[this.cursorRow]);
            } else if ((this.keyFlags & 2) == 2) {
                byte b4 = this.cursorRow;
                this.cursorRow = (byte) (this.cursorRow + 1);
                if (this.cursorRow >= this.itemCount) {
                    this.cursorRow = (byte) (this.itemCount - 1);
                }
                if (this.cursorRow - this.cursorColumn >= this.visibleRows) {
                    this.cursorColumn = (byte) (this.cursorColumn + 1);
                }
                if (b4 != this.cursorRow) {
                    this.bannerX = 360;
                }
                setBannerIndex(this.menuCodes[this.cursorRow]);
            }
            this.blinkPhase = (byte) (this.blinkPhase + 1);
            if (this.blinkPhase > 3) {
                this.blinkPhase = (byte) 0;
            }
            updateBanner();
            this.keyFlags = 0;
        } else if (this.frameCounter == GameData.STATE_CAR_SHOP) {
            handleInput();
        } else if (this.frameCounter == GameData.STATE_UPGRADE) {
            if (this.lastTitle != GameData.confirmLabel) {
                this.lastTitle = GameData.confirmLabel;
            }
            if (this.hintText != GameData.backLabel) {
                this.hintText = GameData.backLabel;
            }
            updateControls();
            if ((this.keyFlags & 0x80) == 128 || (this.keyFlags & 0x10) == 16) {
                // Only slots 0 to 3 can be upgraded, and only while below the car's maximum for
                // that slot. When addScore refuses the price, nothing is raised and the
                // not-enough-coins dialog shows. mapData is indexed by slot, while the price and
                // limit tables are indexed by the car id from carIndexMap.
                if (this.activeSlot < 4 && this.mapData[this.carSlot][this.activeSlot] < GameData.carUpgrades[this.carIndexMap[this.carSlot]][this.activeSlot]) {
                    if (addScore(-GameData.carPriceTable[this.carIndexMap[this.carSlot]])) {
                        this.mapData[this.carSlot][this.activeSlot] = (byte) (this.mapData[this.carSlot][this.activeSlot] + 1);
                        saveState();
                    } else {
                        showDialog(15, GameData.notEnoughCoinsText);
                    }
                }
            } else if ((this.keyFlags & 0x100) == 256) {
                enterScene(GameData.STATE_MENU);
            } else if ((this.keyFlags & 4) == 4) {
                // carSlot wraps over stageCount entries, while activeSlot is clamped to 0 to 3
                // without wrapping.
                this.carSlot = (byte) (this.carSlot - 1);
                if (this.carSlot < 0) {
                    this.carSlot = (byte) (this.stageCount - 1);
                }
            } else if ((this.keyFlags & 8) == 8) {
                this.carSlot = (byte) (this.carSlot + 1);
                if (this.carSlot == this.stageCount) {
                    this.carSlot = (byte) 0;
                }
            } else if ((this.keyFlags & 1) == 1) {
                this.activeSlot = (byte) (this.activeSlot - 1);
                if (this.activeSlot < 0) {
                    this.activeSlot = (byte) 0;
                }
            } else if ((this.keyFlags & 2) == 2) {
                this.activeSlot = (byte) (this.activeSlot + 1);
                if (this.activeSlot > 3) {
                    this.activeSlot = (byte) 3;
                }
            }
            this.blinkPhase = (byte) (this.blinkPhase + 1);
            if (this.blinkPhase > 3) {
                this.blinkPhase = (byte) 0;
            }
            updateBanner();
            this.keyFlags = 0;
        } else if (this.frameCounter == GameData.STATE_RACE) {
            this.lastTitle = null;
            this.hintText = null;
            raceSwitch:
            switch (this.phase) {
                case 1:
                    // Countdown before the start.
                    this.penaltyTimer = 0;
                    // A zero startTime means the countdown has not begun. The first frame stamps
                    // it, and after 4000 ms every car is reset and upgraded, placed on the grid,
                    // and the race clock cleared before phase 3 begins.
                    if (this.startTime == 0L) {
                        this.startTime = System.currentTimeMillis();
                        this.cars[0].tailFrame = 0;
                    } else if (System.currentTimeMillis() - this.startTime >= 4000L) {
                        for (int length2 = this.cars.length - 1; length2 >= 0; length2--) {
                            this.cars[length2].reset();
                            this.cars[length2].applyUpgrades();
                        }
                        layoutCars();
                        this.startTime = 0L;
                        this.elapsedMillis2 = 0L;
                        // In event mode, a script flag preloads the player's second action slot
                        // before the start.
                        if (this.gameMode == 2 && GameData.eventScripts[this.driverIndex][3] != 0) {
                            this.cars[0].actionQueue[1][0] = 4;
                            this.cars[0].actionQueue[1][1] = 3;
                        }
                        this.phase = (byte) 3;
                    } else {
                        this.cars[0].advanceTail();
                    }
                    this.difficulty = (byte) (this.difficulty + 1);
                    this.difficulty = (byte) (this.difficulty % 4);
                    break;
                case 3:
                    if (this.lastTitle != GameData.menuLabel) {
                        this.lastTitle = GameData.menuLabel;
                    }
                    if (this.hintText != GameData.pauseLabel) {
                        this.hintText = GameData.pauseLabel;
                    }
                    updateControls();
                    // A zero clock means the race has just started or resumed, and that frame gets
                    // a delta of 0. After that, frameDelta is the real milliseconds since the last
                    // race frame, and the clock is moved forward by exactly that amount.
                    if (this.elapsedMillis2 == 0L) {
                        this.elapsedMillis2 = System.currentTimeMillis();
                        this.frameDelta = 0;
                    } else {
                        this.frameDelta = (int) (System.currentTimeMillis() - this.elapsedMillis2);
                        this.elapsedMillis2 += (long) this.frameDelta;
                    }
                    // focusedItem is static and stays set for 3000 ms from the first frame it is
                    // seen here, then it is cleared.
                    if (focusedItem != -1) {
                        if (this.bestLapMillis == 0L) {
                            this.bestLapMillis = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - this.bestLapMillis > 3000L) {
                            focusedItem = (byte) -1;
                            this.bestLapMillis = 0L;
                        }
                    }
                    if ((this.keyFlags & 0x80) == 128) {
                        showDialog(21, null);
                        this.keyFlags = 0;
                        break;
                    }
                    if ((this.keyFlags & 0x100) == 256) {
                        showDialog(15, GameData.pauseLabel);
                        this.keyFlags = 0;
                        break;
                    }
                    // Pressing left and right together cancels both, so neither steers.
                    if ((this.keyFlags & 4) == 4 && (this.keyFlags & 8) == 8) {
                        this.keyFlags ^= 4;
                        this.keyFlags ^= 8;
                    }
                    if ((this.keyFlags & 0x20) == 32) {
                        this.keyFlags ^= 0x20;
                        this.cars[0].swapOrders();
                    } else if ((this.keyFlags & 0x40) == 64) {
                        this.keyFlags ^= 0x40;
                        this.cars[0].swapOrders();
                    } else if ((this.keyFlags & 0x10) == 16) {
                        Racer racer = this.cars[0];
                        racer.executeOrder(this.focusedCar == -1 ? null : this.cars[this.focusedCar]);
                        this.keyFlags ^= 0x10;
                    }
                    // The 0x1 bit triggers only when the bonus is exactly 100. It is consumed
                    // whether or not it fires, while the 0x2 bit stays held from frame to frame.
                    if ((this.keyFlags & 1) == 1) {
                        if (this.cars[0].getBonus() == 100) {
                            this.cars[0].addStatus((byte) 4);
                            this.cars[0].resetCombo();
                        }
                        this.keyFlags ^= 1;
                    }
                    if ((this.keyFlags & 2) == 2) {
                        this.cars[0].applyControl((byte) 8);
                    } else {
                        this.cars[0].clearBrake((byte) 8);
                    }
                    if ((this.keyFlags & 4) == 4) {
                        this.cars[0].applyControl((byte) 2);
                    } else if ((this.keyFlags & 8) == 8) {
                        this.cars[0].applyControl((byte) 4);
                    } else {
                        this.cars[0].applyControl((byte) 1);
                    }
                    // A turn in the 15 cells starting 10 ahead of the player sets a 2000 ms timer.
                    // damage is 2 for direction 2 and 1 for any other nonzero direction. The timer
                    // then counts down by real frame time and stops at 0.
                    int turnDirection = this.track.getTurnDirection(this.cars[0].trackPos + 10, 15);
                    if (turnDirection != 0) {
                        this.boostTimer = (short) 2000;
                        this.damage = (byte) 1;
                        if (turnDirection == 2) {
                            this.damage = (byte) 2;
                        }
                    }
                    if (this.boostTimer > 0) {
                        this.boostTimer = (short) (this.boostTimer - this.frameDelta);
                        if (this.boostTimer <= 0) {
                            this.boostTimer = (short) 0;
                        }
                    }
                    // These counters only cycle for animation: flagState 0 to 2, fuelLevel 0 to 3
                    // only while the bonus is full, lapCount 0 to 5, and difficulty 0 to 3.
                    this.flagState = (byte) (this.flagState + 1);
                    this.flagState = (byte) (this.flagState % 3);
                    if (this.cars[0].getBonus() == 100) {
                        this.fuelLevel = (byte) (this.fuelLevel + 1);
                        this.fuelLevel = (byte) (this.fuelLevel % 4);
                    } else {
                        this.fuelLevel = (byte) 0;
                    }
                    this.lapCount++;
                    if (this.lapCount > 5) {
                        this.lapCount = 0;
                    }
                    this.difficulty = (byte) (this.difficulty + 1);
                    this.difficulty = (byte) (this.difficulty % 4);
                    // actionQueue[1][0] indexes achieved, so it must be -1 or 0 to 7. Each entry
                    // is saved and announced only once, because the flag is set before the dialog
                    // opens.
                    if (this.cars[0].actionQueue[1][0] != -1 && !this.achieved[this.cars[0].actionQueue[1][0]]) {
                        this.achieved[this.cars[0].actionQueue[1][0]] = true;
                        saveState();
                        showDialog(26, new StringBuffer().append(GameData.itemTexts[this.cars[0].actionQueue[1][0]]).append(GameData.optionsLabel[0]).toString());
                    } else if (this.cars[0].actionQueue[0][0] != -1) {
                        showHint((byte) 3);
                    }
                    int[] iArr = new int[2];
                    // The offset rises 2 per frame up to 10 under frenzy or boost and falls 1 per
                    // frame down to -5 while braking. Otherwise it returns toward 0, by 2 from
                    // above and by 1 from below. From 10 it reaches 0 in 5 frames.
                    if (this.cars[0].isFrenzy() || this.cars[0].boostTimer > 0) {
                        this.carOffsetX = (byte) (this.carOffsetX + 2);
                        if (this.carOffsetX >= 10) {
                            this.carOffsetX = (byte) 10;
                        }
                    } else if (this.cars[0].isBraking()) {
                        this.carOffsetX = (byte) (this.carOffsetX - 1);
                        if (this.carOffsetX <= -5) {
                            this.carOffsetX = (byte) -5;
                        }
                    } else if (this.carOffsetX > 0) {
                        this.carOffsetX = (byte) (this.carOffsetX - 2);
                    } else if (this.carOffsetX < 0) {
                        this.carOffsetX = (byte) (this.carOffsetX + 1);
                    }
                    for (int i15 = 0; i15 < this.cars.length; i15++) {
                        this.cars[i15].addBonusTick(this.frameDelta);
                        if (i15 == 0 && this.cars[i15].getBonus() == 100) {
                            showHint((byte) 1);
                        }
                        this.cars[i15].updateTurn(this.track.getDirectionAt(this.cars[i15].trackPos));
                        boolean moveCar = moveCar(iArr, i15);
                        this.cars[i15].advance(scaleOffset(iArr[1]), this.track.getTrackLength());
                        // When moveCar returns false, the sideways amount is reversed after the
                        // forward move has been applied.
                        if (!moveCar) {
                            iArr[0] = -iArr[0];
                        }
                        Racer racer2 = this.cars[i15];
                        // The player's sideways amount is divided by 7 and the rivals' by 10, so
                        // the same value steers the player harder. For example, 70 gives 10 for
                        // the player and 7 for a rival.
                        int i16 = i15 == 0 ? iArr[0] / 7 : iArr[0] / 10;
                        racer2.move(i16, RoadRenderer.getHalfMaxScale());
                        this.cars[i15].updateEffects(this.frameDelta);
                        this.cars[i15].accelerate(this.frameDelta);
                        // The player is index 0, so the penalty timer counts down before any rival
                        // is checked in the same frame. A new collision sets 1000 ms only while
                        // the timer is at 0.
                        if (i15 == 0) {
                            if (this.penaltyTimer > 0) {
                                this.penaltyTimer -= this.frameDelta;
                            }
                            if (this.penaltyTimer < 0) {
                                this.penaltyTimer = 0;
                            }
                        } else {
                            if (this.penaltyTimer == 0 && this.cars[0].collidesWith(this.cars[i15])) {
                                this.penaltyTimer = 1000;
                            }
                            updateCarSpeed(i15);
                            updateCarAi(i15);
                        }
                    }
                    this.blinkOn = !this.blinkOn;
                    // Only the first half of hintCodes is advanced. Each active code rises 5 per
                    // frame and is retired to -1 once it passes 80, which takes 17 frames from 0.
                    for (int i17 = 0; i17 < this.hintCodes.length / 2; i17++) {
                        if (this.hintCodes[i17] != -1) {
                            this.hintCodes[i17] = (byte) (this.hintCodes[i17] + 5);
                            if (this.hintCodes[i17] > 80) {
                                this.hintCodes[i17] = -1;
                            }
                        }
                    }
                    rankEntries();
                    this.track.updatePickups(this.frameDelta);
                    this.track.updateEffects();
                    if (this.cars[0].speed > 0) {
                        this.blinkState = (byte) ((this.blinkState + 1) % 2);
                    } else {
                        this.blinkState = (byte) 0;
                    }
                    // Look ahead along the track for the nearest rival in front of the player.
                    if (this.cars[0].actionQueue[1][0] == 2) {
                        // Offsets are scanned from 19 downward, so the first match is the rival
                        // furthest ahead inside the window, not the closest one. The scan stops
                        // when it reaches the player's own cell, and offsets below 3 never match.
                        // A match breaks out of the whole switch, which skips the reset of
                        // focusedCar to -1 below; with no match, focusedCar is cleared every
                        // frame.
                        for (int i19 = 19; i19 > 0 && this.cars[0].trackPos != this.track.wrapIndex(this.track.trackPosition + i19); i19--) {
                            if (i19 >= 3) {
                                for (int i20 = 1; i20 < this.cars.length; i20++) {
                                    if (this.cars[i20].trackPos == this.track.wrapIndex(this.track.trackPosition + i19)) {
                                        this.focusedCar = (byte) i20;
                                        break raceSwitch;
                                    }
                                }
                            }
                        }
                    }
                    this.focusedCar = (byte) -1;
                    break;
                default:
                    break;
            }
            if (this.track != null) {
                this.track.updateTrack();
            }
        } else if (this.frameCounter == GameData.STATE_STORY_INTRO) {
            // Both branches show introTexts[currentLevel+1], and only the second also drops the
            // frame's keys.
            if (this.currentLevel == 0) {
                showDialog(8, GameData.introTexts[1]);
                this.currentLap = (byte) (this.currentLevel + 1);
            } else {
                this.currentLap = (byte) (this.currentLevel + 1);
                showDialog(8, GameData.introTexts[this.currentLevel + 1]);
                this.keyFlags = 0;
            }
        } else if (this.frameCounter == GameData.STATE_CAREER) {
            handleGarageInput();
        } else if (this.frameCounter == GameData.STATE_RANKINGS) {
            updateRankings();
        } else if (this.frameCounter == GameData.STATE_EVENTS) {
            updateEventSelect();
        } else if (this.frameCounter == GameData.STATE_ABOUT) {
            // Any key at all leaves the about screen.
            if (this.keyFlags != 0) {
                this.keyFlags = 0;
                enterScene(GameData.STATE_MENU);
            }
        } else if (this.frameCounter == GameData.STATE_CUTSCENE) {
            updateCutscene();
        } else if (this.frameCounter == GameData.STATE_HELP) {
            updateHelp();
        } else if (this.frameCounter == GameData.STATE_LOGO) {
            updateLogo();
        } else if (this.frameCounter == GameData.STATE_PROLOGUE) {
            if (this.lastTitle != null) {
                this.lastTitle = null;
            }
            if (this.hintText != null) {
                this.hintText = null;
            }
            if ((this.keyFlags & 0x100) == 256) {
                enterScene(GameData.STATE_CAREER);
            } else {
                // The text scrolls up 3 per frame until it stops at 20. After that, 31 more
                // frames, about 3 seconds, pass before moving on to the career screen. The 0x100
                // key skips straight there.
                this.scrollTarget = (short) (this.scrollTarget - 3);
                if (this.scrollTarget < 20) {
                    this.scrollTarget = (short) 20;
                    this.exitTimer = (byte) (this.exitTimer + 1);
                    if (this.exitTimer > 30) {
                        enterScene(GameData.STATE_CAREER);
                    }
                }
            }
        } else if (this.frameCounter == GameData.STATE_ENDING) {
            handleBackKey();
        } else if (this.frameCounter == GameData.STATE_UNLOCK) {
            updateUnlock();
        } else if (this.frameCounter == GameData.STATE_EXTRAS) {
            updateExtras();
        } else if (this.frameCounter == GameData.STATE_EXIT) {
            updateExit();
        }
        // serviceRepaints waits until the paint has finished, so drawing counts toward the 100 ms
        // frame time measured in run.
        repaint();
        serviceRepaints();
    }
}

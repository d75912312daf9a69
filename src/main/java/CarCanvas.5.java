import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener
{
    public RoadRenderer track = null;
    public Racer[] cars = null;
    private boolean loaded = false;
    private Image titleImage = null;
    private Image footerImage = null;
    private Image hudImage = null;
    private Image backdropImage = null;
    private Image arrowImage2 = null;
    private Image[] frameImages2 = new Image[2];
    private Image[] labelImages = new Image[2];
    private Image backgroundImage = null;
    private Image background = null;
    private Image[] frameParts = new Image[3];
    private Image arrowImage3 = null;
    private Image[] carFrames = new Image[8];
    private Image[] digitImagesB = new Image[8];
    private Image cloudImage = null;
    private Image bannerImage = null;
    private Image bottomImage = null;
    private Image groundImage = null;
    private Image barImage = null;
    private Image arrowImage4 = null;
    private Image coinImage = null;
    private Image[] carImages = new Image[8];
    private Image bannerImage2 = null;
    private Image garageLabel = null;
    private Image coinImage2 = null;
    private Image[] digitImages = new Image[6];
    private Image bgOverlayImage = null;
    private Image dotImage = null;
    private Image arrowImage = null;
    private Image cursorImage = null;
    private Image arrowSmall = null;
    private Image aboutImage = null;
    private Image flagImage = null;
    private Image labelImage = null;
    private Image bridgeImage = null;
    private Image glyphs = null;
    private Image fuelBarImage = null;
    private Image barrierImage = null;
    private Image scoreImage = null;
    private Image[] frameImages = new Image[2];
    private Image buildImage = null;
    private Image rideImage = null;
    private Image ambulanceImage = null;
    private Image fireTruckImage = null;
    private Image badgeImage = null;
    private Image[] carBodyImages = new Image[8];
    private Image[] carWheelImages = new Image[8];
    private Image crashImage = null;
    private Image backImage = null;
    private Image fieldImage = null;
    private Image creditsImage = null;
    private Image helpImage = null;
    private Image[] numberImages = new Image[6];
    private Image blockImage = null;
    private Image carImage = null;
    private Image buttonImage = null;
    private Image cursorImage2 = null;
    private Image boardImage = null;
    private Image exitImage = null;
    private Image alertImage = null;
    private Image charImage = null;
    private Image[] buttonImages = new Image[2];
    private Image pauseIconImage = null;
    private Image dustImage = null;
    private Image boxImage = null;
    private Image backIconImage = null;
    private Image scoreImage2 = null;
    private Image[] arrowImages = new Image[4];
    private Image[] arrowImages2 = new Image[3];
    private Image pitImage = null;
    private Image fadeImage = null;
    private Image bombImage = null;
    private Image borderImage = null;
    private Image cursorImage3 = null;
    private Image doorImage = null;
    private Image[] buttonImages2 = new Image[2];
    private Image borderImage2 = null;
    private Image[] arrowButtonImages = new Image[2];
    private Image overlayImage = null;
    private Image screenImage = null;
    private byte bannerY = -26;
    private int bannerX = 240;
    private byte bannerTextIndex = 0;
    private byte bannerTimer = 0;
    private byte[] hintCode = new byte[6];
    private short scrollTarget = 0;
    private byte exitTimer = 0;
    private byte menuSelection = 0;
    private short[][] levelMap = null;
    private int elapsedMillis = 0;
    private byte lastKey = -1;
    private int keyFlags = 0;
    /**
     * Sized per race by RoadRenderer.hitRange, or null in the demo.
     */
    private int[] highScores = null;
    private boolean blinkOn = false;
    private int frameCounter = 0;
    /**
     * -1 while a scene is being entered, otherwise the scene id passed to enterScene.
     */
    private int nextState = -1;
    private int dirtyFlags = 0;
    private int animFlags = 0;
    private byte phase = 0;
    private boolean introPlaying = false;
    private short sceneTick = 0;
    private byte sceneStep = 0;
    private boolean[] carOwned = null;
    private boolean[] professionClear = null;
    private byte currentLevel;
    private int endScreenState = 0;
    private byte[] ownedCarIds = null;
    private byte[][] mapData = null;
    private byte cursorRow = 0;
    private byte itemCount = 0;
    private byte visibleRows = 4;
    private byte cursorColumn = 0;
    private short[] barValues = null;
    private byte[] menuCodes = null;
    private byte sceneSubState = 0;
    private long raceTime = 0L;
    private short mapScrollX = 0;
    private String[][] pageLines = null;
    private byte textPage = 0;
    /**
     * 6 rows of 5 best times, with matching names in bestNames. A time of -1 marks an empty slot.
     */
    private int[][] bestTimes = null;
    private String[][] bestNames = null;
    private byte upgradeLevel = 0;
    private byte carSlot = 0;
    private byte[] carOrder = null;
    private byte cursor = 0;
    private byte shopCursor = 0;
    private byte challengeIndex = -1;
    private byte levelScroll = 0;
    private short challengeScroll = 0;
    public byte[] carColors = new byte[3];
    private String lastTitle = null;
    private String hintText = null;
    private byte selectedCar = 0;
    private byte cursorRow3 = 0;
    private byte optionValue = 1;
    private byte optionIndex = 0;
    private short horizonY = 0;
    private short horizonX = 0;
    private byte flashTimer = 0;
    public static byte focusedItem = -1;
    private long raceStartTime = 0L;
    private long racePausedTime = 0L;
    public byte gameMode = 0;
    private int[] currentPos = new int[4];
    private int[] lapSplits = new int[4];
    private byte animStep2 = 0;
    private byte focusedCar = -1;
    private RecordStore saveStore;
    
    /**
     * Switches to a scene by releasing every scene-specific image, requesting collection, and
     * loading only the images the new scene uses, with update() calls interleaved between loads.
     * nextState is -1 from the start until the last line, so the scene being built never reads as
     * current while it is half loaded. Field values not reset in a branch carry over from the
     * previous scene.
     */
    private void enterScene(int scene) {
        clearSelection();
        sceneTick = 0;
        sceneStep = 0;

        if (lastTitle != null) lastTitle = null;
        if (hintText != null) hintText = null;

        nextState = -1;
        sceneSubState = 0;
        System.gc();
        clearAssets();

        // The softkey images are loaded on the first call only and are never in the release list
        // below, so they persist across every scene.
        if (buttonImages2[0] == null) {
            buttonImages2[0] = loadImage(BaseCanvas.IMG_SOFTKEY_LEFT);
            buttonImages2[1] = loadImage(BaseCanvas.IMG_SOFTKEY_RIGHT);
        }

        frameCounter = GameData.initialFrameCount;
        update();
        animFlags = 0;
        dirtyFlags = 0;
        animFlags = 0;
        // The race and demo scenes reset lastKey to 2, and the main menu and title reset it to 0.
        // Every other scene keeps 1.
        lastKey = 1;
        // Dropping cars and track before the collection requests lets their objects be reclaimed
        // together with the images.
        cars = null;
        track = null;

        // release the images of the previous scene
        System.gc();
        unloadImage(bridgeImage); bridgeImage = null;
        unloadImage(glyphs); glyphs = null;
        unloadImage(fuelBarImage); fuelBarImage = null;
        unloadImage(barrierImage); barrierImage = null;
        unloadImage(scoreImage); scoreImage = null;
        unloadImage(exitImage); exitImage = null;
        unloadImage(frameImages[0]); frameImages[0] = null;
        unloadImage(frameImages[1]); frameImages[1] = null;
        unloadImage(buildImage); buildImage = null;
        unloadImage(rideImage); rideImage = null;
        unloadImage(ambulanceImage); ambulanceImage = null;
        unloadImage(fireTruckImage); fireTruckImage = null;
        unloadImage(titleImage); titleImage = null;
        hudImage = null;
        backgroundImage = null;
        unloadImage(flagImage); flagImage = null;
        unloadImage(labelImage); labelImage = null;
        unloadImage(footerImage); footerImage = null;
        unloadImage(groundImage); groundImage = null;
        unloadImage(coinImage); coinImage = null;
        unloadImage(barImage); barImage = null;
        unloadImage(cursorImage); cursorImage = null;
        unloadImage(arrowImage4); arrowImage4 = null;
        unloadImage(bannerImage2); bannerImage2 = null;
        unloadImage(garageLabel); garageLabel = null;
        unloadImage(labelImages[0]); labelImages[0] = null;
        unloadImage(labelImages[1]); labelImages[1] = null;
        unloadImage(frameImages2[0]); frameImages2[0] = null;
        unloadImage(frameImages2[1]); frameImages2[1] = null;
        unloadImage(cursorImage3); cursorImage3 = null;
        unloadImage(doorImage); doorImage = null;

        for (int i = 0; i < arrowImages.length; i++) {
            unloadImage(arrowImages[i]);
            arrowImages[i] = null;
        }

        unloadImage(scoreImage2); scoreImage2 = null;

        for (int i = 0; i < frameParts.length; i++) {
            unloadImage(frameParts[i]);
            frameParts[i] = null;
        }

        for (int i = 0; i < arrowImages2.length; i++) {
            unloadImage(arrowImages2[i]);
            arrowImages2[i] = null;
        }

        unloadImage(arrowImage3); arrowImage3 = null;
        unloadImage(background); background = null;
        unloadImage(alertImage); alertImage = null;
        unloadImage(crashImage); crashImage = null;
        unloadImage(badgeImage); badgeImage = null;
        unloadImage(aboutImage); aboutImage = null;
        unloadImage(fadeImage); fadeImage = null;
        unloadImage(bombImage); bombImage = null;
        unloadImage(backImage); backImage = null;
        unloadImage(borderImage); borderImage = null;
        unloadImage(charImage); charImage = null;
        unloadImage(buttonImages[0]); buttonImages[0] = null;
        unloadImage(buttonImages[1]); buttonImages[1] = null;
        unloadImage(pauseIconImage); pauseIconImage = null;
        unloadImage(dustImage); dustImage = null;
        unloadImage(pitImage); pitImage = null;
        unloadImage(backIconImage); backIconImage = null;
        unloadImage(boxImage); boxImage = null;
        // Collection is requested between batches of releases, so freed images can be reclaimed
        // before the next scene starts loading.
        System.gc();

        for (int i = 0; i < carFrames.length; i++) {
            unloadImage(carFrames[i]);
            carFrames[i] = null;
        }

        for (int i = 0; i < digitImagesB.length; i++) {
            unloadImage(digitImagesB[i]);
            digitImagesB[i] = null;
        }

        System.gc();
        unloadImage(bottomImage); bottomImage = null;

        // carImages is reallocated per scene with a different length (carOrder.length,
        // endScreenState or 8). It is nulled here, so it can be null on entry.
        if (carImages != null) {
            for (int i = 0; i < carImages.length; i++) {
                unloadImage(carImages[i]);
                carImages[i] = null;
            }
            carImages = null;
        }

        System.gc();
        unloadImage(boardImage); boardImage = null;
        System.gc();
        unloadImage(fieldImage); fieldImage = null;
        unloadImage(creditsImage); creditsImage = null;
        System.gc();

        for (int i = 0; i < arrowButtonImages.length; i++) {
            unloadImage(arrowButtonImages[i]);
            arrowButtonImages[i] = null;
        }

        unloadImage(overlayImage); overlayImage = null;
        unloadImage(screenImage); screenImage = null;
        unloadImage(coinImage2);
        System.gc();
        coinImage2 = null;

        for (int i = 0; i < digitImages.length; i++) {
            unloadImage(digitImages[i]);
            digitImages[i] = null;
        }

        unloadImage(bgOverlayImage); bgOverlayImage = null;
        unloadImage(arrowImage); arrowImage = null;
        unloadImage(arrowSmall); arrowSmall = null;
        unloadImage(dotImage); dotImage = null;
        unloadImage(helpImage); helpImage = null;

        for (int i = 0; i < numberImages.length; i++) {
            unloadImage(numberImages[i]);
            numberImages[i] = null;
        }

        unloadImage(blockImage); blockImage = null;
        unloadImage(carImage); carImage = null;

        for (int i = 0; i < carBodyImages.length; i++) {
            unloadImage(carBodyImages[i]);
            carBodyImages[i] = null;
        }

        for (int i = 0; i < carWheelImages.length; i++) {
            unloadImage(carWheelImages[i]);
            carWheelImages[i] = null;
        }

        unloadImage(buttonImage); buttonImage = null;
        unloadImage(cursorImage2); cursorImage2 = null;
        unloadImage(cloudImage); cloudImage = null;
        unloadImage(bannerImage); bannerImage = null;
        System.gc();
        update();

        if (scene == GameData.sceneMainMenu) {
            textPage = 0;
            update();
            backgroundImage = loadImage("/menuback0.png");
            update();
            introPlaying = false;
            frameImages2[0] = loadImage(BaseCanvas.IMG_MENU_FRAME_LEFT);
            update();
            frameImages2[1] = loadImage(BaseCanvas.IMG_MENU_FRAME_RIGHT);
            update();
            labelImages[0] = loadImage(BaseCanvas.IMG_LABEL_LEFT);
            update();
            labelImages[1] = loadImage(BaseCanvas.IMG_LABEL_RIGHT);
            update();
            background = loadImage(BaseCanvas.IMG_BACKGROUND);
            update();
            coinImage2 = loadImage(BaseCanvas.IMG_COIN_ICON);
            update();
            hudImage = loadImage("/last.png");

            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = loadImage(BaseCanvas.IMG_NUMBER_BASE + i);
            }

            update();
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            update();
            menuCodes = new byte[11];

            // Best times are read only on the first entry to the main menu, while bestTimes is
            // still null. A time of -1 with an empty name marks an unused slot.
            if (bestTimes == null) {
                bestTimes = new int[6][5];
                bestNames = new String[6][5];

                for (int i = 0; i < bestTimes.length; i++) {
                    for (int j = 0; j < bestTimes[i].length; j++) {
                        bestTimes[i][j] = -1;
                        bestNames[i][j] = "";
                    }
                }

                // read the saved best times and names
                try {
                    // With the create flag set, the first run gets an empty store and the defaults
                    // above stay.
                    saveStore = RecordStore.openRecordStore(GameData.recordStoreName, true);

                    if (saveStore.getNumRecords() > 0) {
                        // Record 1 holds 6 rows of 5 entries, row by row, each an int time
                        // followed by a UTF name. If reading fails partway, the entries read so
                        // far are kept and the rest keep their defaults.
                        byte[] record = saveStore.getRecord(1);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));

                        for (int i = 0; i < bestTimes.length; i++) {
                            for (int j = 0; j < bestTimes[i].length; j++) {
                                bestTimes[i][j] = stream.readInt();
                                bestNames[i][j] = stream.readUTF();
                            }
                        }

                        saveStore.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }

            // menuCodes maps each menu row to a banner text index. It has 11 slots, but only 10
            // rows are in use, and slot 10 stays 0.
            itemCount = 10;
            menuCodes[2] = 1;
            menuCodes[0] = 0;
            menuCodes[3] = 10;
            menuCodes[4] = 2;
            menuCodes[5] = 3;
            menuCodes[6] = 4;
            menuCodes[7] = 5;
            menuCodes[8] = 6;
            menuCodes[1] = 8;
            menuCodes[9] = 7;
            barValues = new short[visibleRows];
            lastKey = 0;
            // Each menu scene restarts the banner at x 360, y -26, with its own text index: 9
            // shop, 10 upgrades, 11 car select, 12 challenges and garage.
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 30;
            scrollTarget = 360;
            exitTimer = 0;
            // cursorRow is not reset here, so the banner shows the text for the row kept from
            // before, which must be below 11.
            setBannerIndex(menuCodes[cursorRow]);
            update();
        } else if (scene == GameData.sceneCarShop) {
            backgroundImage = loadImage("/menuback0.png");
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            fadeImage = loadImage(BaseCanvas.IMG_FADE);
            update();
            bombImage = loadImage(BaseCanvas.IMG_BOMB);
            update();
            garageLabel = loadImage(BaseCanvas.IMG_GARAGE_LABEL);
            update();
            // buildUnlockList must run before the car images are sized, because carOrder sets
            // their count and ids. carOrder also needs at least one entry for the stats copy
            // below.
            buildUnlockList();
            carImages = new Image[carOrder.length];

            for (int i = 0; i < carImages.length; i++) {
                carImages[i] = loadImage(BaseCanvas.IMG_CAR_BASE + carOrder[i]);
                update();
            }

            barImage = loadImage(BaseCanvas.IMG_BAR);
            update();
            arrowImage4 = loadImage(BaseCanvas.IMG_SIDE_ARROW);
            update();
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            coinImage = loadImage(BaseCanvas.IMG_COIN);
            cursor = 0;

            for (int i = 0; i < currentPos.length; i++) {
                currentPos[i] = 0;
                // Each car has 4 stats. The bars start from the first listed car's base values.
                lapSplits[i] = GameData.carStats[carOrder[0]][i];
            }

            animStep2 = 0;
            update();
            shopCursor = 0;
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 9;
            update();
        } else if (scene == GameData.sceneUpgrades) {
            backgroundImage = loadImage("/menuback0.png");
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            borderImage = loadImage(BaseCanvas.IMG_BORDER);
            update();
            // Here endScreenState is the number of owned cars to show, so ownedCarIds must have at
            // least that many entries.
            carImages = new Image[endScreenState];

            for (int i = 0; i < carImages.length; i++) {
                carImages[i] = loadImage(BaseCanvas.IMG_CAR_BASE + ownedCarIds[i]);
                update();
            }

            barImage = loadImage(BaseCanvas.IMG_BAR);
            update();
            arrowImage4 = loadImage(BaseCanvas.IMG_SIDE_ARROW);
            update();
            garageLabel = loadImage(BaseCanvas.IMG_GARAGE_LABEL);
            update();
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            cursorImage3 = loadImage(BaseCanvas.IMG_UPGRADE_CURSOR);
            update();
            doorImage = loadImage(BaseCanvas.IMG_DOOR);
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 10;
            carSlot = 0;
            upgradeLevel = 0;

            // count the leading upgrades that are already bought
            for (int i = 0; i < 4 && GameData.carUpgrades[carSlot][i] == mapData[carSlot][i]; i++) {
                upgradeLevel++;
            }
        } else if (scene == GameData.sceneRace) {
            levelMap = null;
            boardImage = null;
            raceTime = 0L;
            track = null;
            cursorRow = 0;
            cursorColumn = 0;
            lastKey = 2;
            focusedCar = -1;
            update();
            bridgeImage = loadImage(BaseCanvas.IMG_BRIDGE);
            update();
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            update();
            fuelBarImage = loadImage(BaseCanvas.IMG_FUEL_BAR);
            update();
            barrierImage = loadImage(BaseCanvas.IMG_BARRIER);
            update();
            scoreImage = loadImage(BaseCanvas.IMG_SCORE);
            frameImages[0] = loadImage(BaseCanvas.IMG_FRAME_LEFT);
            frameImages[1] = loadImage(BaseCanvas.IMG_FRAME_RIGHT);
            buildImage = loadImage(BaseCanvas.IMG_BUILD);
            rideImage = loadImage(BaseCanvas.IMG_RIDE);
            ambulanceImage = loadImage(BaseCanvas.IMG_AMBULANCE);
            fireTruckImage = loadImage(BaseCanvas.IMG_FIRE_TRUCK);
            exitImage = loadImage(BaseCanvas.IMG_EXIT);
            helpImage = loadImage(BaseCanvas.IMG_HELP);
            carImage = loadImage(BaseCanvas.IMG_CAR);

            // gameMode 1 builds the race from currentLevel, and 2 from the challengeData row at
            // challengeIndex. Any other value uses optionIndex and optionValue as left by the race
            // setup scene. The last case does not set hitRange, so it keeps the value set earlier,
            // 3 from race setup.
            if (gameMode == 1) {
                RoadRenderer.hitRange = 3;
                // The track index is the level's track entry modulo 6. An entry of 8 gives field
                // and track 2.
                fieldImage = loadImage(BaseCanvas.IMG_FIELD_BASE + GameData.levelTracks[currentLevel] % 6);
                // buildPanel, buildLevel and setupRace must fill cars, since cars was nulled above
                // and the RoadRenderer constructor receives cars[0].
                buildPanel(currentLevel);
                buildBoard(GameData.levelTracks[currentLevel] % 6);
                track = new RoadRenderer((byte) (GameData.levelTracks[currentLevel] % 6), currentLevel, cars[0], fieldImage, creditsImage);
                track.loadTrack();
                track.initPickups(true);
                track.initEffects(true);
                update();
                update();
                update();
                update();
                update();
                charImage = loadImage(BaseCanvas.IMG_CHAR);
                boxImage = loadImage(BaseCanvas.IMG_BOX);
                update();
                pauseIconImage = loadImage(BaseCanvas.IMG_PAUSE_ICON);
                update();
                backIconImage = loadImage(BaseCanvas.IMG_BACK_ICON);
                selectedCar = 0;
                phase = 1;
            } else if (gameMode == 2) {
                RoadRenderer.hitRange = 1;
                // challengeData columns used here: 0 is the level passed to buildLevel, and 2 is
                // the field and track index. A non-zero 3 overrides car 0's second style with 4
                // and 3. Column 7 must equal 1 to enable pickups, while a non-zero 8 enables
                // effects and a non-zero 9 computes milestones.
                fieldImage = loadImage(BaseCanvas.IMG_FIELD_BASE + GameData.challengeData[challengeIndex][2]);
                buildLevel(GameData.challengeData[challengeIndex][0], flashTimer, selectedCar);
                update();
                buildBoard(GameData.challengeData[challengeIndex][2]);
                track = new RoadRenderer(GameData.challengeData[challengeIndex][2], GameData.challengeData[challengeIndex][2], cars[0], fieldImage, creditsImage);
                track.loadTrack();
                update();

                if (GameData.challengeData[challengeIndex][3] != 0) {
                    cars[0].styles[1][0] = 4;
                    cars[0].styles[1][1] = 3;
                }

                update();

                if (GameData.challengeData[challengeIndex][7] == 1) {
                    track.initPickups(true);
                } else {
                    track.initPickups(false);
                }

                update();
                update();

                if (GameData.challengeData[challengeIndex][8] != 0) {
                    track.initEffects(true);
                } else {
                    track.initEffects(false);
                }

                if (GameData.challengeData[challengeIndex][9] != 0) {
                    track.computeMilestones();
                }

                // Car colours are cleared only for challenge races.
                for (int i = 0; i < carColors.length; i++) {
                    carColors[i] = 0;
                }

                charImage = loadImage(BaseCanvas.IMG_CHAR);
                update();
                boxImage = loadImage(BaseCanvas.IMG_BOX);
                pauseIconImage = loadImage(BaseCanvas.IMG_PAUSE_ICON);
                update();
                backIconImage = loadImage(BaseCanvas.IMG_BACK_ICON);
                // The board image and the build call both read selectedCar before it is reset to
                // 0. Keep this order.
                boardImage = loadImage(BaseCanvas.IMG_CAR_FRAME_BASE + selectedCar);
                selectedCar = 0;
                update();
                phase = 1;
            } else {
                fieldImage = loadImage(BaseCanvas.IMG_FIELD_BASE + optionIndex);
                setupRace((int) optionValue, flashTimer, selectedCar);
                buildBoard(optionIndex);
                track = new RoadRenderer(optionIndex, optionIndex, cars[0], fieldImage, creditsImage);
                track.loadTrack();
                track.initPickups(true);
                track.initEffects(true);
                update();
                update();
                charImage = loadImage(BaseCanvas.IMG_CHAR);
                update();
                boxImage = loadImage(BaseCanvas.IMG_BOX);
                update();
                pauseIconImage = loadImage(BaseCanvas.IMG_PAUSE_ICON);
                update();
                backIconImage = loadImage(BaseCanvas.IMG_BACK_ICON);
                // As in the challenge branch, selectedCar is read for the board image before being
                // reset.
                boardImage = loadImage(BaseCanvas.IMG_CAR_FRAME_BASE + selectedCar);
                selectedCar = 0;
                phase = 1;
            }

            // Race timing starts from zero on every race entry.
            raceStartTime = 0L;
            racePausedTime = 0L;
            focusedItem = -1;

            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = loadImage(BaseCanvas.IMG_ARROWS_BASE + i);
            }

            buttonImage = loadImage(BaseCanvas.IMG_BUTTON);
            dustImage = loadImage(BaseCanvas.IMG_DUST);
            pitImage = loadImage(BaseCanvas.IMG_PIT);
            blockImage = loadImage(BaseCanvas.IMG_BLOCK);
            buttonImages[0] = loadImage(BaseCanvas.IMG_BUTTON_LEFT);
            coinImage2 = loadImage(BaseCanvas.IMG_COIN_ICON);
            buttonImages[1] = loadImage(BaseCanvas.IMG_BUTTON_RIGHT);
            backImage = loadImage(BaseCanvas.IMG_BACK);
            badgeImage = loadImage(BaseCanvas.IMG_BADGE);
            update();
            cursorImage2 = loadImage(BaseCanvas.IMG_RACE_CURSOR);
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            alertImage = loadImage(BaseCanvas.IMG_ALERT);
            scoreImage2 = loadImage(BaseCanvas.IMG_SCORE_PANEL);

            for (int i = 0; i < arrowImages2.length; i++) {
                arrowImages2[i] = loadImage(BaseCanvas.IMG_ARROW_SET_BASE + i);
            }

            // A hint code of -1 marks an empty slot.
            for (int i = 0; i < hintCode.length; i++) {
                hintCode[i] = -1;
            }

            update();

            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = loadImage(BaseCanvas.IMG_NUMBER_BASE + i);
            }

            update();

            // Upgrades are applied to every car, last to first, before layoutCars positions them.
            if (cars != null) {
                for (int i = cars.length - 1; i >= 0; i--) {
                    cars[i].applyUpgrades();
                }

                layoutCars();
            }

            update();
            // One high score slot per hitRange: 3 for levels and free races, 1 for challenges.
            highScores = new int[RoadRenderer.hitRange];
        } else if (scene == GameData.sceneCarSelect) {
            backgroundImage = loadImage("/menuback0.png");
            update();
            update();
            bannerImage = loadImage(BaseCanvas.IMG_BANNER);
            update();
            cloudImage = loadImage(BaseCanvas.IMG_CLOUD);

            // The bound 8 matches the lengths of digitImagesB and carFrames.
            for (int i = 0; i < 8; i++) {
                digitImagesB[i] = loadImage(BaseCanvas.IMG_SMALL_DIGIT_BASE + i);
                carFrames[i] = loadImage(BaseCanvas.IMG_CAR_FRAME_BASE + i);
                update();
            }

            update();
            bottomImage = loadImage(BaseCanvas.IMG_BOTTOM);
            update();
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 11;
            raceTime = 0L;
            horizonY = 30;
            horizonX = measureTextHeight(GameData.promptTexts[0], GameData.panelRects[2][2]);
            selectedCar = 0;
            blinkOn = false;
            update();
        } else if (scene == GameData.sceneRaceSetup) {
            update();
            backgroundImage = loadImage("/menuback0.png");
            update();

            for (int i = 0; i < digitImages.length; i++) {
                digitImages[i] = loadImage(BaseCanvas.IMG_DIGIT_BASE + i);
            }

            update();
            coinImage2 = loadImage(BaseCanvas.IMG_COIN_ICON);
            update();
            bgOverlayImage = loadImage(BaseCanvas.IMG_BG_OVERLAY);
            update();
            dotImage = loadImage(BaseCanvas.IMG_DOT);
            update();
            arrowImage = loadImage(BaseCanvas.IMG_ARROW);
            update();
            arrowSmall = loadImage(BaseCanvas.IMG_ARROW_SMALL);
            update();
            cursorRow3 = 0;
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            cursorImage = loadImage(BaseCanvas.IMG_CURSOR);
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            // These values feed the race scene's default branch. optionIndex picks the field and
            // track, and optionValue is passed to setupRace.
            RoadRenderer.hitRange = 3;
            optionIndex = 0;
            optionValue = 5;
            blinkOn = false;
        } else if (scene == GameData.sceneMap) {
            cars = null;
            track = null;
            System.gc();
            update();
            introPlaying = true;
            arrowButtonImages[0] = loadImage(BaseCanvas.IMG_ARROW_BUTTON_LEFT);
            arrowButtonImages[1] = loadImage(BaseCanvas.IMG_ARROW_BUTTON_RIGHT);
            update();
            overlayImage = loadImage(BaseCanvas.IMG_OVERLAY);
            update();
            update();

            // scroll the map so that the previous level stays in view
            if (GameData.mapPoints[currentLevel][0] < 360) {
                mapScrollX = 0;
            } else {
                mapScrollX = (short) (-GameData.mapPoints[currentLevel - 1][0] - 20);
            }

            // The scroll offset is kept within -360..0 whichever branch produced it.
            if (mapScrollX > 0) {
                mapScrollX = 0;
            } else if (mapScrollX < -360) {
                mapScrollX = -360;
            }
        } else if (scene == GameData.sceneChallenges) {
            backgroundImage = loadImage("/menuback0.png");
            update();
            aboutImage = loadImage(BaseCanvas.IMG_ABOUT);
            update();
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            flagImage = loadImage(BaseCanvas.IMG_FLAG);
            labelImage = loadImage(BaseCanvas.IMG_LABEL);
            challengeScroll = 0;
            update();
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            update();
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 12;
            challengeIndex = 0;
            levelScroll = 0;

            // start at the first challenge that is not cleared yet
            for (int i = 0; i < 29; i++) {
                if (!professionClear[i]) {
                    levelScroll = (byte) i;

                    if (levelScroll > 26) {
                        levelScroll = 26;
                    }

                    break;
                }
            }

            challengeIndex = levelScroll;
            update();
        } else if (scene == GameData.sceneTitle) {
            cars = null;
            track = null;
            System.gc();
            update();
            lastKey = 0;
            String allText = "";
            borderImage2 = loadImage(BaseCanvas.IMG_TITLE_BORDER);
            update();
            arrowImage2 = loadImage(BaseCanvas.IMG_TITLE_ARROW);
            update();

            // The item texts are joined without a separator before splitting into lines.
            for (int i = 0; i < GameData.itemTexts.length; i++) {
                allText = allText + GameData.itemTexts[i];
            }

            // Page 2 always ends up holding the joined item texts. controlGuideTexts may have at
            // most 3 entries, and a third would be overwritten.
            pageLines = new String[3][];

            for (int i = 0; i < GameData.controlGuideTexts.length; i++) {
                pageLines[i] = splitLines(GameData.controlGuideTexts[i]);
            }

            update();
            pageLines[2] = splitLines(allText);
            backdropImage = loadImage(BaseCanvas.IMG_BACKDROP);
            // Both flag arrays are sized from the game data before loadState fills them, so their
            // lengths follow carStats and challengeDescriptions.
            carOwned = new boolean[GameData.carStats.length];
            professionClear = new boolean[GameData.challengeDescriptions.length];
            loadState();
            update();
            titleImage = loadImage("/title.png");
            footerImage = loadImage(BaseCanvas.IMG_FOOTER);
            update();
        } else if (scene == GameData.sceneGarage) {
            backgroundImage = loadImage("/menuback0.png");
            update();
            frameParts[0] = loadImage(BaseCanvas.IMG_FRAME_PART_LEFT);
            update();
            frameParts[1] = loadImage(BaseCanvas.IMG_FRAME_PART_MIDDLE);
            update();
            frameParts[2] = loadImage(BaseCanvas.IMG_FRAME_PART_RIGHT);
            update();
            arrowImage3 = loadImage(BaseCanvas.IMG_MENU_ARROW);
            update();
            groundImage = loadImage(BaseCanvas.IMG_GROUND);
            update();
            barImage = loadImage(BaseCanvas.IMG_BAR);
            update();
            arrowImage4 = loadImage(BaseCanvas.IMG_SIDE_ARROW);
            update();
            garageLabel = loadImage(BaseCanvas.IMG_GARAGE_LABEL);
            update();
            bannerImage2 = loadImage(BaseCanvas.IMG_GARAGE_BANNER);
            update();
            // Garage slots match car ids 0..7. Unowned cars leave a null image, and carOwned needs
            // at least 8 entries.
            carImages = new Image[8];

            for (int i = 0; i < 8; i++) {
                if (carOwned[i]) {
                    carImages[i] = loadImage(BaseCanvas.IMG_CAR_BASE + i);
                }
            }

            update();
            bannerX = 360;
            bannerY = -26;
            bannerTimer = 0;
            bannerTextIndex = 12;
            flashTimer = 0;
            update();
            animStep2 = 0;
            update();

            for (int i = 0; i < currentPos.length; i++) {
                currentPos[i] = 0;
                // Each upgrade step adds 5 to the base stat. A base of 10 with 2 steps shows 20.
                lapSplits[i] = GameData.carStats[0][i] + 5 * mapData[0][i];
            }

            update();
        } else if (scene == GameData.sceneDemo) {
            levelMap = null;
            boardImage = null;
            raceTime = 0L;
            track = null;
            cursorRow = 0;
            cursorColumn = 0;
            lastKey = 2;
            focusedCar = -1;
            highScores = null;
            update();
            bridgeImage = loadImage(BaseCanvas.IMG_BRIDGE);
            update();
            glyphs = loadImage(BaseCanvas.IMG_GLYPHS);
            update();
            fuelBarImage = loadImage(BaseCanvas.IMG_FUEL_BAR);
            update();
            barrierImage = loadImage(BaseCanvas.IMG_BARRIER);
            update();
            scoreImage = loadImage(BaseCanvas.IMG_SCORE);
            frameImages[0] = loadImage(BaseCanvas.IMG_FRAME_LEFT);
            frameImages[1] = loadImage(BaseCanvas.IMG_FRAME_RIGHT);
            buildImage = loadImage(BaseCanvas.IMG_BUILD);
            rideImage = loadImage(BaseCanvas.IMG_RIDE);
            ambulanceImage = loadImage(BaseCanvas.IMG_AMBULANCE);
            fireTruckImage = loadImage(BaseCanvas.IMG_FIRE_TRUCK);
            exitImage = loadImage(BaseCanvas.IMG_EXIT);
            helpImage = loadImage(BaseCanvas.IMG_HELP);
            carImage = loadImage(BaseCanvas.IMG_CAR);
            charImage = loadImage(BaseCanvas.IMG_CHAR);
            boxImage = loadImage(BaseCanvas.IMG_BOX);
            pauseIconImage = loadImage(BaseCanvas.IMG_PAUSE_ICON);
            backIconImage = loadImage(BaseCanvas.IMG_BACK_ICON);
            boardImage = loadImage(BaseCanvas.IMG_CAR_FRAME_BASE + selectedCar);

            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = loadImage(BaseCanvas.IMG_ARROWS_BASE + i);
            }

            buttonImage = loadImage(BaseCanvas.IMG_BUTTON);
            dustImage = loadImage(BaseCanvas.IMG_DUST);
            pitImage = loadImage(BaseCanvas.IMG_PIT);
            blockImage = loadImage(BaseCanvas.IMG_BLOCK);
            buttonImages[0] = loadImage(BaseCanvas.IMG_BUTTON_LEFT);
            coinImage2 = loadImage(BaseCanvas.IMG_COIN_ICON);
            buttonImages[1] = loadImage(BaseCanvas.IMG_BUTTON_RIGHT);
            backImage = loadImage(BaseCanvas.IMG_BACK);
            badgeImage = loadImage(BaseCanvas.IMG_BADGE);
            update();
            cursorImage2 = loadImage(BaseCanvas.IMG_RACE_CURSOR);
            crashImage = loadImage(BaseCanvas.IMG_CRASH);
            update();
            alertImage = loadImage(BaseCanvas.IMG_ALERT);
            scoreImage2 = loadImage(BaseCanvas.IMG_SCORE_PANEL);
            helpImage = loadImage(BaseCanvas.IMG_HELP);
            carImage = loadImage(BaseCanvas.IMG_CAR);
            blockImage = loadImage(BaseCanvas.IMG_BLOCK);

            for (int i = 0; i < arrowImages2.length; i++) {
                arrowImages2[i] = loadImage(BaseCanvas.IMG_ARROW_SET_BASE + i);
            }

            for (int i = 0; i < hintCode.length; i++) {
                hintCode[i] = -1;
            }

            update();

            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = loadImage(BaseCanvas.IMG_NUMBER_BASE + i);
            }

            // demo race: the player's car and seven computer cars
            RoadRenderer.hitRange = 3;
            // The demo always runs 8 cars: index 0 is the player's car, and 1..7 are computer
            // cars.
            cars = new Racer[8];
            byte[] zeroes = {0, 0, 0, 0};
            cars[0] = new Racer((byte) 0, true, zeroes, (byte) 0, this);
            loadNumberImage(0);
            loadLabelImage(0);

            for (int i = 1; i < cars.length; i++) {
                cars[i] = new Racer((byte) i, false, zeroes, (byte) i, this);
                loadNumberImage(i);
                loadLabelImage(i);
            }

            int index = 150;

            for (int i = 1; i < cars.length; i++) {
                if (i < 5) {
                    cars[i].skin = (byte) i;
                    cars[i].trackPos = index;
                } else {
                    cars[i].skin = (byte) (i + 1);
                    cars[i].trackPos = index - 4;
                }

                // All computer cars start the demo at the same speed.
                cars[i].speed = 200;
                index -= 4;
            }

            cars[0].lane = 0;
            cars[1].lane = -120;
            cars[2].lane = -20;
            cars[3].lane = -80;
            cars[4].lane = 30;
            cars[5].lane = 0;
            cars[6].lane = -20;
            cars[7].lane = 120;
            cars[0].skin = 5;
            cars[0].trackPos = 134;
            cars[1].styles[0][0] = 5;
            cars[1].styles[0][1] = 1;
            cars[1].styles[1][0] = 5;
            cars[1].styles[1][1] = 1;
            cars[0].styles[0][0] = 3;
            cars[0].styles[0][1] = 1;
            cars[0].styles[1][0] = 2;
            cars[0].styles[1][1] = 1;
            cars[2].styles[0][0] = 1;
            cars[2].styles[0][1] = 0;
            cars[2].styles[1][0] = 1;
            cars[2].styles[1][1] = 1;
            cars[3].styles[0][0] = 0;
            cars[3].styles[0][1] = 1;
            cars[3].styles[1][0] = 0;
            cars[3].styles[1][1] = 1;
            cars[4].styles[0][0] = 0;
            cars[4].styles[0][1] = 1;
            cars[4].styles[1][0] = 0;
            cars[4].styles[1][1] = 1;
            cars[5].styles[0][0] = 0;
            cars[5].styles[0][1] = 1;
            cars[5].styles[1][0] = 0;
            cars[5].styles[1][1] = 1;
            cars[6].styles[0][0] = 4;
            cars[6].styles[0][1] = 1;
            cars[6].styles[1][0] = 4;
            cars[6].styles[1][1] = 1;
            cars[7].styles[0][0] = 2;
            cars[7].styles[0][1] = 1;
            cars[7].styles[1][0] = 2;
            cars[7].styles[1][1] = 1;
            fieldImage = loadImage(BaseCanvas.IMG_DEMO_FIELD);
            buildBoard(2);
            // The demo always uses track and field 2, with pickups and effects on.
            track = new RoadRenderer((byte) 2, (byte) 2, cars[0], fieldImage, creditsImage);
            track.loadTrack();
            track.initPickups(true);
            track.initEffects(true);
            elapsedMillis = 0;
            raceTime = 0L;
            cars[0].addBonusTick(100000);
        } else if (scene == GameData.sceneHelpPage) {
            // The help page picture is picked by menuSelection added to screenImageBase.
            screenImage = loadImage(screenImageBase + menuSelection);
            update();
            update();
            garageLabel = loadImage(BaseCanvas.IMG_GARAGE_LABEL);
            update();
        } else if (scene == GameData.sceneExit) {
            scrollTarget = 360;
            exitTimer = 0;
        }

        // nextState is published only after every image and object is in place. keyFlags is
        // cleared afterwards, so any bits set during loading are discarded.
        refresh();
        nextState = scene;
        keyFlags = 0;
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * keyFlags holds one bit per held key: 1 for '2'/-1, 2 for '8'/-2, 4 for '4'/-3, 8 for '6'/-4,
 * 0x10 for '5'/-5, 0x20 for '1', 0x40 for '3', 0x80 for -6 and 0x100 for -7.
 */
public final class CarCanvas extends BaseCanvas implements Runnable, CommandListener {

    public Racer[] cars = null;
    private boolean active = false;
    private Graphics graphics = null;
    private Image arrowImage = null;
    private Image arrowImage2 = null;
    private Image glyphs = null;
    private Image[] frameImages = new Image[2];
    private Image buildImage = null;
    private Image crashImage = null;
    private Image boardImage = null;
    private Image borderImage = null;
    private byte arrowFlag = 0;
    private byte lastKey = -1;
    private MidiPlayer dialog = null;
    private int keyFlags = 0;
    private boolean touchPending = false;
    private short[] pointerPos = new short[2];
    private boolean[] carOwned = null;
    private boolean[] clearFlags = null;
    private byte currentLevel;
    private byte carryA = 0;
    private byte carryB = 0;
    private boolean finished;
    private int stageCount = 0;
    private byte[] carIndexMap = null;
    private byte[][] mapData = null;
    private int score = 0;
    private boolean[] achieved = new boolean[8];
    private boolean[] bonusFlags = new boolean[4];
    private int[][] bestTimes = null;
    private String[][] bestNames = null;
    private byte[] carOrder = null;
    private byte driverIndex = -1;
    private byte[] blinkPattern = null;
    private RecordStore saveStore;

    private void updateSelection(boolean reverse) {
        if (arrowFlag == 0) {
            return;
        }

        if (dialog == null) {
            dialog = new MidiPlayer();
        }

        // The same lastKey value is passed for both arguments. If the load fails, trackIndex is
        // reset to -1 and the load is tried once more before playing anyway.
        if (dialog.loadTrack(lastKey, lastKey)) {
            dialog.setVolume(arrowFlag);
            dialog.start(reverse ? -1 : 1);
        } else {
            // Reset the track and load it again before starting
            dialog.trackIndex = -1;
            dialog.loadTrack(lastKey, lastKey);
            dialog.setVolume(arrowFlag);
            dialog.start(reverse ? -1 : 1);
        }

    }

    private void clearSelection() {
        if(dialog != null)
            dialog.stop();
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            keyFlags |= 0x80;
        } else if (keyCode == -7) {
            keyFlags |= 0x100;
        } else if (keyCode == 50 || keyCode == -1) {
            keyFlags |= 1;
        } else if (keyCode == 56 || keyCode == -2) {
            keyFlags |= 2;
        } else if (keyCode == 52 || keyCode == -3) {
            keyFlags |= 4;
        } else if (keyCode == 54 || keyCode == -4) {
            keyFlags |= 8;
        } else if (keyCode == 49) {
            keyFlags |= 0x20;
        } else if (keyCode == 51) {
            keyFlags |= 0x40;
        } else if (keyCode == 53 || keyCode == -5) {
            keyFlags |= 0x10;
        } else {
            // A key not listed above replaces every held bit with 983040 (0xF0000, bits 16 to 19)
            // instead of adding a bit. The touch codes 48 and 55 also land here.
            keyFlags = 983040;
        }
    }

    protected final void pointerPressed(int x, int y) {
        touchPending = true;

        /*
         * Find the touched area
         */
        boolean touched = false;
        int index = -1;
        // The first rectangle that contains the point wins, so the order of layoutRects decides
        // overlaps.
        for (int i = 0; i < GameData.layoutRects.length; i++) {
            touched = inRect(x, y, GameData.layoutRects[i][0], GameData.layoutRects[i][1], GameData.layoutRects[i][2], GameData.layoutRects[i][3]);
            if (touched) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            /*
             * Map the touched area to a virtual key
             */
            touchPending = false;

            switch (index) {
                case 0:
                    keyPressed(-6);
                    break;
                case 1:
                    keyPressed(-7);
                    break;
                case 2:
                    keyPressed(-1);
                    break;
                case 3:
                    keyPressed(-2);
                    break;
                case 4:
                    keyPressed(-3);
                    break;
                case 5:
                    keyPressed(-4);
                    break;
                case 6:
                    keyPressed(49);
                    break;
                case 7:
                    keyPressed(51);
                    break;
                case 8:
                    keyPressed(-5);
                    break;
                case 9:
                    keyPressed(48);
                    break;
                default:
                    keyPressed(55);
            }

        } else {
            /*
             * Remember the touched point
             */
            pointerPos[0] = (short) (x - 140);
            pointerPos[1] = (short) y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        touchPending = false;
        // Lifting the finger clears every flag, including those held by physical keys.
        keyFlags = 0;
    }

    protected final void keyReleased(int keyCode) {
        if (keyFlags == 0) {
            return;
        }

        /* clear the flag of the released key */
        if (keyCode == -6 && (keyFlags & 0x80) == 0x80) {
            keyFlags ^= 0x80;
        } else if (keyCode == -7 && (keyFlags & 0x100) == 0x100) {
            keyFlags ^= 0x100;
        } else if ((keyCode == 50 || keyCode == -1) && (keyFlags & 1) == 1) {
            keyFlags ^= 1;
        } else if ((keyCode == 56 || keyCode == -2) && (keyFlags & 2) == 2) {
            keyFlags ^= 2;
        } else if ((keyCode == 52 || keyCode == -3) && (keyFlags & 4) == 4) {
            keyFlags ^= 4;
        } else if ((keyCode == 54 || keyCode == -4) && (keyFlags & 8) == 8) {
            keyFlags ^= 8;
        } else if (keyCode == 49 && (keyFlags & 0x20) == 0x20) {
            keyFlags ^= 0x20;
        } else if (keyCode == 51 && (keyFlags & 0x40) == 0x40) {
            keyFlags ^= 0x40;
        } else if ((keyCode == 53 || keyCode == -5) && (keyFlags & 0x10) == 0x10) {
            keyFlags ^= 0x10;
        }
    }

    /**
     * Best times and names go to a separate store keyed by GameData.randomKey, as one record
     * written row by row. Any failure is dropped silently.
     */
    private void saveScores() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        try {
            for (int i = 0; i < bestTimes.length; i++) {
                for (int j = 0; j < bestTimes[i].length; j++) {
                    dataOut.writeInt(bestTimes[i][j]);
                    dataOut.writeUTF(bestNames[i][j]);
                }
            }
            dataOut.close();
            byte[] bytes = buffer.toByteArray();
            saveStore = RecordStore.openRecordStore(GameData.randomKey, true);
            if (saveStore.getNumRecords() > 0) { // update the stored set
                saveStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                saveStore.addRecord(bytes, 0, bytes.length);
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the layout saveState writes, field for field and in the same order; any change to one
     * method must be made in the other. Returns true only when a saved record was read; both a
     * fresh default state and an exception give false.
     */
    private boolean loadState() {
        try {
            saveStore = RecordStore.openRecordStore(GameData.productIdentifier, true);
            if (saveStore.getNumRecords() > 0) {
                byte[] bytes = saveStore.getRecord(1);
                DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(bytes));
                active = dataIn.readBoolean();
                for (int i = 0; i < carOwned.length; i++) {
                    carOwned[i] = dataIn.readBoolean();
                }
                for (int i = 0; i < clearFlags.length; i++) {
                    clearFlags[i] = dataIn.readBoolean();
                }
                finished = dataIn.readBoolean();
                currentLevel = dataIn.readByte();
                carryA = dataIn.readByte();
                carryB = dataIn.readByte();
                stageCount = dataIn.readInt();
                mapData = new byte[stageCount][4];
                carIndexMap = new byte[stageCount];
                for (int i = 0; i < stageCount; i++) {
                    for (int j = 0; j < 4; j++) {
                        mapData[i][j] = dataIn.readByte();
                    }
                }
                for (int i = 0; i < stageCount; i++) {
                    carIndexMap[i] = dataIn.readByte();
                }
                score = dataIn.readInt();
                for (int i = 0; i < 8; i++) {
                    achieved[i] = dataIn.readBoolean();
                }
                for (int i = 0; i < bonusFlags.length; i++) {
                    bonusFlags[i] = dataIn.readBoolean();
                }
                saveStore.closeRecordStore();
                return true;
            }
            // No record yet: only car 0 is owned, and one stage exists, mapping to car 0 with all
            // four mapData bytes zero.
            active = false;
            for (int i = 1; i < carOwned.length; i++) {
                carOwned[i] = false;
            }
            carOwned[0] = true;
            for (int i = 0; i < clearFlags.length; i++) {
                clearFlags[i] = false;
            }
            stageCount = 1;
            carIndexMap = new byte[stageCount];
            carIndexMap[0] = (byte) 0;
            mapData = new byte[stageCount][4];
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < stageCount; i++) {
                    mapData[i][j] = 0;
                }
            }
            currentLevel = 0;
            finished = false;
            score = 0;
            for (int i = 0; i < 8; i++) {
                achieved[i] = false;
            }
            for (int i = 0; i < bonusFlags.length; i++) {
                bonusFlags[i] = false;
            }
            saveStore.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Stores everything as the single record 1 of the productIdentifier store, so later saves
     * overwrite it. carOwned, clearFlags and bonusFlags are written at their current lengths, so
     * loadState must have arrays of the same lengths ready before it reads.
     */
    private void saveState() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        try {
            dataOut.writeBoolean(active);
            for (int i = 0; i < carOwned.length; i++) {
                dataOut.writeBoolean(carOwned[i]);
            }
            for (int i = 0; i < clearFlags.length; i++) {
                dataOut.writeBoolean(clearFlags[i]);
            }
            dataOut.writeBoolean(finished);
            dataOut.writeByte(currentLevel);
            dataOut.writeByte(carryA);
            dataOut.writeByte(carryB);
            dataOut.writeInt(stageCount);
            for (int i = 0; i < stageCount; i++) {
                for (int j = 0; j < 4; j++) {
                    dataOut.writeByte(mapData[i][j]);
                }
            }
            for (int i = 0; i < stageCount; i++) {
                dataOut.writeByte(carIndexMap[i]);
            }
            dataOut.writeInt(score);
            for (int i = 0; i < 8; i++) {
                dataOut.writeBoolean(achieved[i]);
            }
            for (int i = 0; i < bonusFlags.length; i++) {
                dataOut.writeBoolean(bonusFlags[i]);
            }
            dataOut.close();
            byte[] bytes = buffer.toByteArray();
            saveStore = RecordStore.openRecordStore(GameData.productIdentifier, true);
            if (saveStore.getNumRecords() > 0) { // update the stored set
                saveStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                saveStore.addRecord(bytes, 0, bytes.length);
            }
            saveStore.closeRecordStore();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    private static void drawWrappedText(String text, Graphics graphics, int color, int x, int y, int width) {
        int left = x;

        graphics.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            // A newline breaks the line only when something has been drawn on it.
            if (text.charAt(i) == '\n' && left != x) {
                left = x;
                y += lineHeight + 1;
            } else if (text.charAt(i) == '@') {
                graphics.setColor(0xFF0000);
            } else {
                drawChar(text, graphics, i, 1, left, y);
                left += charWidth;
                // Wraps as soon as the next character would pass x + width.
                if (left + charWidth > width + x) {
                    left = x;
                    y += lineHeight + 1;
                }
            }
        }
    }

    /**
     * Estimates from length alone and ignores newlines. Example: 50 chars, width 120, charWidth 6
     * gives 20 per line, 50 / 20 + 1 = 3 lines. width must be at least charWidth, or the division
     * by zero throws.
     */
    private static short measureTextHeight(String text, int width) {
        int length = text.length() / (width / charWidth) + 1;
        return (short) (length * (lineHeight + 1));
    }

    /**
     * Right-aligned: x is where the last digit goes, and each earlier digit is drawn 11 pixels
     * further left. number must not be negative, because '-' gives a negative table index.
     */
    private void drawNumber(Graphics graphics, int x, int y, int number) {
        String value = "" + number;
        char[] data = value.toCharArray();
        for (int i = data.length - 1; i >= 0; i--) {
            drawSprite(graphics, glyphs, GameData.numberRects[data[i] - '0'][0], GameData.numberRects[data[i] - '0'][1],
                    GameData.numberRects[data[i] - '0'][2], GameData.numberRects[data[i] - '0'][3], x, y);
            x -= 11;
        }
    }

    /**
     * Same right alignment with a 7-pixel step; coinRects[10] is drawn one step left of the first
     * digit.
     */
    private void drawScore(Graphics graphics, int x, int y, int number) {
        String value = "" + number;
        char[] data = value.toCharArray();
        for (int i = data.length - 1; i >= 0; i--) {
            drawSprite(graphics, crashImage, GameData.coinRects[data[i] - '0'][0], GameData.coinRects[data[i] - '0'][1],
                    GameData.coinRects[data[i] - '0'][2], GameData.coinRects[data[i] - '0'][3], x, y);
            x -= 7;
        }
        drawSprite(graphics, crashImage, GameData.coinRects[10][0], GameData.coinRects[10][1],
                GameData.coinRects[10][2], GameData.coinRects[10][3], x, y);
    }

    private void drawTime(Graphics graphics, int x, int y, int runTime) {
        if (glyphs == null) {
            System.err.println("time number is null");
            return;
        }

        // runTime counts hundredths of a second (6000 per minute). Example: 12345 is drawn as 02,
        // entry 10, 03, entry 10, 45. runTime must stay below 600000, or this first index goes
        // past 9.
        int index = runTime / 60000;
        drawSprite(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        index = (runTime / 6000) % 10;
        drawSprite(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        drawSprite(graphics, glyphs, GameData.numberRects[10][0], GameData.numberRects[10][1],
                GameData.numberRects[10][2], GameData.numberRects[10][3], x, y);
        x += GameData.numberRects[10][2];

        // seconds
        index = ((runTime % 6000) / 100) / 10;
        drawSprite(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        index = ((runTime % 6000) / 100) % 10;
        drawSprite(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        drawSprite(graphics, glyphs, GameData.numberRects[10][0], GameData.numberRects[10][1],
                GameData.numberRects[10][2], GameData.numberRects[10][3], x, y);
        x += GameData.numberRects[10][2];

        // fractions
        index = (runTime % 100) / 10;
        drawSprite(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
        x += GameData.numberRects[index][2];

        index = (runTime % 100) % 10;
        drawSprite(graphics, glyphs, GameData.numberRects[index][0], GameData.numberRects[index][1],
                GameData.numberRects[index][2], GameData.numberRects[index][3], x, y);
    }

    /**
     * Ranks by lap, then trackPos, larger first, and stores each car's 1-based place in skin.
     */
    private void rankEntries() {
        byte[] indices = new byte[cars.length];
        for (int i = 0; i < cars.length; i++) {
            indices[i] = (byte) i;
        }
        byte side;
        for (int row = 0; row < cars.length; row++) {
            for (int col = row + 1; col < cars.length; col++) {
                if (cars[col].lap > cars[indices[row]].lap
                        || (cars[col].lap == cars[indices[row]].lap && cars[col].trackPos > cars[indices[row]].trackPos)) {
                    side = indices[row];
                    indices[row] = indices[col];
                    indices[col] = side;
                }
            }
        }
        for (int i = 0; i < cars.length; i++) {
            cars[indices[i]].skin = (byte) (i + 1);
        }
    }

    /**
     * Refuses any change that would take score below zero and leaves it untouched. Example: score
     * 50, delta -80 gives false. The result is capped at 99999999, eight digits.
     */
    public final boolean addScore(int delta) {
        if (score < -delta) {
            return false;
        }
        score += delta;
        if (score > 99999999) {
            score = 99999999;
        }
        return true;
    }

    /**
     * First pass counts the cars with a positive price and the second fills carOrder with their
     * indices in ascending order.
     */
    private void buildUnlockList() {
        int i = 0;
        for (int j = 0; j < GameData.carPrices.length; j++) {
            if (GameData.carPrices[j] > 0) {
                i++;
            }
        }
        carOrder = new byte[i];
        int l = 0;
        for (int k = 0; k < GameData.carPrices.length; k++) {
            if (GameData.carPrices[k] > 0) {
                carOrder[l] = (byte) k;
                l++;
            }
        }
    }

    /**
     * level must be at least 1 (stageIndexes[level - 1]), and index must be 0..7 because of the
     * tmp swap. driverIndex must be set from its initial -1 before this runs. If no stage maps to
     * player, cars[0] stays null.
     */
    private void buildLevel(int level, int player, int index) {
        cars = null;
        cars = new Racer[level + 1];
        byte[] tmp = new byte[8];
        // {0,1,2,3,4,5,6,7}
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = (byte) i;
        }
        // invert opponent and player positions
        tmp[0] = (byte) index;
        tmp[index] = 0;

        byte[] skins = new byte[4];

        for (int i = 0; i < stageCount; i++) {
            if (carIndexMap[i] == player) {
                cars[0] = new Racer((byte) player, true, this.mapData[i], (byte) index, this);
                loadNumberImage(player);
                loadLabelImage(index);
                break;
            }
        }
        for (int i = 1; i < cars.length; i++) {
            for (int j = 0; j < skins.length; j++) {
                // Each opponent stat is the smaller of the driver cap and that car's upgrade
                // value.
                skins[j] = GameData.eventScripts[driverIndex][11] <= GameData.carUpgrades[GameData.stageIndexes[level - 1][i - 1]][j]
                        ? GameData.eventScripts[driverIndex][11]
                        : GameData.carUpgrades[GameData.stageIndexes[level - 1][i - 1]][j];
            }

            cars[i] = new Racer(GameData.stageIndexes[level - 1][i - 1], false, skins, (byte) tmp[i], this);

            loadNumberImage(GameData.stageIndexes[level - 1][i - 1]);
            loadLabelImage(tmp[i]);
        }
    }

    /**
     * Opponents are random car indices from pickRandom(0, rewardTable[level - 1][0]). Each stat is
     * capped at rewardTable[level - 1][1], and every blinkPattern entry gets rewardTable[level -
     * 1][2].
     */
    private void buildBoard(int level, byte Player, byte PlayerSkin) {

        byte[] tmp = new byte[8];
        // {0,1,2,3,4,5,6,7}
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = (byte) i;
        }
        // invert opponent and player positions
        tmp[0] = PlayerSkin;
        tmp[PlayerSkin] = 0;
        cars = null;
        cars = new Racer[level + 1];

        byte[] tmpCarIdxArray = new byte[level]; // Car indices, player excluded, randomized
        for (int i = 0; i < tmpCarIdxArray.length; i++) {
            tmpCarIdxArray[i] = (byte) pickRandom(0, GameData.rewardTable[level - 1][0]);
        }

        byte[][] skins = new byte[level][4];
        blinkPattern = new byte[level];
        for (int i = 0; i < skins.length; i++) {
            for (int j = 0; j < skins[i].length; j++) {
                skins[i][j] = GameData.rewardTable[level - 1][1] <= GameData.carUpgrades[tmpCarIdxArray[i]][j]
                        ? GameData.rewardTable[level - 1][1]
                        : GameData.carUpgrades[tmpCarIdxArray[i]][j];
            }
            blinkPattern[i] = GameData.rewardTable[level - 1][2];
        }

        // Prepare loading images
        loadNumberImage(Player);
        loadLabelImage(PlayerSkin);
        for (int i = 1; i < cars.length; i++) {
            loadNumberImage(tmpCarIdxArray[i - 1]);
            loadLabelImage(tmp[i]);
        }

        // Stays null when no stage maps to Player.
        byte[] skin = null;
        for (int i = 0; i < stageCount; i++) {
            if (carIndexMap[i] == Player) {
                skin = mapData[i];
                break;
            }
        }
        cars[0] = new Racer(Player, true, skin, PlayerSkin, this);
        for (int i = 1; i < cars.length; i++) {
            cars[i] = new Racer(tmpCarIdxArray[i - 1], false, skins[i - 1], (byte) tmp[i], this);
        }
    }

    /**
     * Always a full grid of eight. trackSegments[roadIdx][0..6] are the opponent cars and entry 7
     * is their stat cap. carryA is the player's car and carryB its label slot, so carryB must be
     * 0..7.
     */
    private void buildPanel(byte roadIdx) {
        cars = null;
        cars = new Racer[8];
        byte opponentIdx[] = new byte[8];
        // Array: {0,1,2,3,4,5,6,7}
        for (int i = 0; i < opponentIdx.length; i++) {
            opponentIdx[i] = (byte) i;
        }
        // invert opponent and player positions
        opponentIdx[0] = (byte) carryB;
        opponentIdx[carryB] = 0;
        // load the corresponding skin
        boardImage = loadImage(iconBase + carryB);
        for (int i = 0; i < opponentIdx.length; i++) {
            loadLabelImage(i);
        }
        byte[] gridCars = new byte[8];
        gridCars[0] = carryA; // prepare player's car index
        for (int i = 0; i < 7; i++) {
            gridCars[i + 1] = GameData.trackSegments[roadIdx][i]; // the opponents' cars for this road
        }

        byte[] playerSkin = null;
        // Retrieve skin for the Player
        for (int i = 0; i < stageCount; i++) {
            if (carIndexMap[i] == carryA) {
                playerSkin = mapData[i];
                break;
            }
        }
        cars[0] = new Racer(carryA, true, playerSkin, carryB, this);
        // Prepare loading images
        loadNumberImage(carryA);

        byte[][] indices = new byte[7][4];
        for (int i = 1; i < gridCars.length; i++) {
            for (int j = 0; j < indices[i - 1].length; j++) {
                indices[i - 1][j] = GameData.trackSegments[roadIdx][7] <= GameData.carUpgrades[gridCars[i]][j]
                        ? GameData.trackSegments[roadIdx][7]
                        : GameData.carUpgrades[gridCars[i]][j];
            }
        }

        for (int i = 1; i < cars.length; i++) {
            cars[i] = new Racer(gridCars[i], false, indices[i - 1], (byte) opponentIdx[i], this);
            loadNumberImage(gridCars[i]);
        }
    }

    /**
     * Anchored at bottom centre. Example: a 20 x 30 frame at (100, 200) is drawn from (90, 170).
     */
    public final void drawFrame(int x, int y, int idx, int dir) {
        drawSprite(graphics, frameImages[idx], GameData.animFrames[idx][dir][0], GameData.animFrames[idx][dir][1],
                GameData.animFrames[idx][dir][2], GameData.animFrames[idx][dir][3],
                x - (GameData.animFrames[idx][dir][2] >> 1),
                y - (GameData.animFrames[idx][dir][3]));
    }

    /**
     * Anchored at the centre of the icon rectangle.
     */
    public final void drawIcon(int x, int y, int type) {
        drawSprite(graphics, buildImage, GameData.obstacleRects[type][0], GameData.obstacleRects[type][1],
                GameData.obstacleRects[type][2], GameData.obstacleRects[type][3],
                x - (GameData.obstacleRects[type][2] >> 1),
                y - (GameData.obstacleRects[type][3] >> 1));
    }
}

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

final public class CarCanvas extends BaseCanvas implements Runnable, CommandListener {

  public RoadRenderer track = null;
  // Carros
  public Racer[] cars = null;

  // Display
  private Display display = null;

  private boolean active2 = true;
  // Fonte
  private Font font = null;
  // Gráficos
  private Graphics graphics = null;

  // Imagens
  private Image rideImage = null;
  private Image ambulanceImage = null;
  private Image fireTruckImage = null;
  private Image carBodyImages[] = new Image[8];
  private Image carWheelImages[] = new Image[8];
  private Image creditsImage = null;
  private Image scoreImage2 = null;
  private Image arrowImages[] = new Image[4];
  private byte arrowFlag = (byte) 0;
  // Power-ups: primeira metade é o estado, segunda metade o tipo
  private byte hintCodes[] = new byte[6];
  // Itens na pista: {segmento, deslocamento lateral, 0}
  private short[][] levelMap = null;

  private int[] highScores = null;

  private byte bestIndex = (byte) 0;
  private boolean gameOver = false;
  private int frameCounter = 0;
  private int dirtyFlags = 0;
  private byte phase = (byte) 0;
  private short boostTimer = (short) 0;
  private byte damage = (byte) 0;
  private byte controlKeys[] = new byte[12];
  private byte lineEnds[] = new byte[4];
  private boolean bonusFlags[] = new boolean[4];

  // Recordes
  private byte textPage = (byte) 0;
  private byte highlightIndex = (byte) -1;
  private int bestTimes[][] = null;
  private String bestNames[][] = null;

  // Formulário de recordes
  private Form form = null;
  private Alert alert;
  private Command okCommand = null;
  private TextField nameField = null;
  private byte driverIndex = (byte) -1;

  public byte[] carColors = new byte[3];
  public static byte focusedItem = -1;
  private long bestLapMillis = 0L;

  public byte gameMode = (byte) 0;
  private byte focusedCar = (byte) -1;
  private int hitMargin = 40;

  public final void drawTrack(int skinIdx) {
    // Subtraction binds before the shift, so this centres the sprite. A 100-pixel-wide rect is
    // drawn at x 130 on the 360-wide screen.
    drawSprite(graphics, rideImage, GameData.playerRects[skinIdx][0], GameData.playerRects[skinIdx][1], GameData.playerRects[skinIdx][2], GameData.playerRects[skinIdx][3], 360 - GameData.playerRects[skinIdx][2] >> 1, 400 - GameData.playerRects[skinIdx][3] >> 1);
  }

  public final void drawArrow(int cx, int cy, int fx) {
    // The arrow is anchored at its bottom centre on (cx, cy).
    drawImageAt(graphics, arrowImages[fx], cx - (arrowImages[fx].getWidth() >> 1), cy - arrowImages[fx].getHeight());
  }

  private void drawItemShadows(int itemId, int row) {
    if (levelMap == null) {
      return;
    }
    int smoke = findSmokeIndex(row);
    graphics.setColor(4473924);

    for (int i = 0; i < levelMap.length; ++i) {
      if (levelMap[i][0] == itemId) {
        int offset = track.getSegmentWidth(i) * levelMap[i][1] / RoadRenderer.maxScale;
        graphics.fillRoundRect(180 + track.roadPoints[row][0] + offset - cars[0].getOffsetX() - (GameData.smokeRects[smoke][2] >> 1), 360 - track.roadPoints[row][1] - GameData.smokeRects[smoke][3] + (GameData.smokeRects[i][3] << 1) / 3, GameData.smokeRects[smoke][2], GameData.smokeRects[smoke][3] / 2, GameData.smokeRects[smoke][2], GameData.smokeRects[smoke][3] / 2);
        drawSprite(graphics, fireTruckImage, GameData.smokeRects[smoke][0], GameData.smokeRects[smoke][1], GameData.smokeRects[smoke][2], GameData.smokeRects[smoke][3], 180 + track.roadPoints[row][0] + offset - cars[0].getOffsetX() - (GameData.smokeRects[smoke][2] >> 1), 360 - track.roadPoints[row][1] - GameData.smokeRects[smoke][3]);
      }
    }
  }

  //Para outros carros
  public final void stopOtherCars(Racer racer) {
    for (int i = 0; i < cars.length; ++i) {
      if (cars[i] != racer) {
        cars[i].animFlags |= 4;
        cars[i].setEffectTimer(1);
      }
    }
  }

  public final void wakeFollowingCars(int carSkin, boolean includeSecond, boolean hard, int position, short strength) {
    int prevSkin = carSkin - 1;
    boolean farBehind = false;
    // Skins run from 1 to cars.length, so the skin before 1 wraps around to the highest one.
    if (prevSkin == 0) {
      prevSkin = cars.length;
    }

    int distance;
    for (int i = 0; i < cars.length; ++i) {
      if (cars[i].skin == prevSkin && cars[i].skin != carSkin) {
        // This is the distance measured forward from position to the car, adding the track length
        // when the car's trackPos is not ahead of position.
        distance = cars[i].trackPos > position ? cars[i].trackPos - position : position + track.getTrackLength() - cars[i].trackPos;
        if (distance > 40 && hard) {
          farBehind = true;
        }

        cars[i].animFrames[4] = 0;
        cars[i].animFlags |= 8;
        cars[i].addSlot(hard, (short) (cars[i].trackPos > position ? cars[i].trackPos - position : position + track.getTrackLength() - cars[i].trackPos), strength, farBehind);
      }
    }

    if (includeSecond) {
      int secondSkin = prevSkin - 1;
      if (secondSkin == 0) {
        secondSkin = cars.length;
      }

      for (int i = 0; i < cars.length; ++i) {
        if (cars[i].skin == secondSkin && cars[i].skin != carSkin && secondSkin != prevSkin) {
          distance = cars[i].trackPos > position ? cars[i].trackPos - position : position + track.getTrackLength() - cars[i].trackPos;
          if (distance > 40 && hard) {
            farBehind = true;
          }

          cars[i].animFrames[4] = 0;
          cars[i].animFlags |= 8;
          cars[i].addSlot(hard, (short) (cars[i].trackPos > position ? cars[i].trackPos - position : position + track.getTrackLength() - cars[i].trackPos), strength, farBehind);
        }
      }
    }

  }

  //Adiciona o item na caixa 
  public final void addSlotItem(int items) {
    // Slots in the first half hold -1 when empty. When every slot is taken, the item is dropped.
    for (int i = 0; i < hintCodes.length / 2; ++i) {
      if (hintCodes[i] == -1) {
        hintCodes[i] = 0;
        hintCodes[i + hintCodes.length / 2] = (byte) items;
        break;
      }
    }

  }

  public final void drawSignal(int segment, int spriteIdx, int lateral) {
    // Rows are drawn from far to near, so nearer sprites end up on top. The lateral offset is
    // scaled by that row's segment width over maxScale.
    for (int row = 19; row >= 0; --row) {
      if (segment == track.wrapIndex(row + track.trackPosition)) {
        int offset = track.getSegmentWidth(row) * lateral / RoadRenderer.maxScale;
        int x = 180 + track.roadPoints[row][0] - cars[0].getOffsetX() + offset;
        int y = 360 - track.roadPoints[row][1];
        drawSprite(graphics, ambulanceImage, GameData.opponentRects[spriteIdx][0], GameData.opponentRects[spriteIdx][1], GameData.opponentRects[spriteIdx][2], GameData.opponentRects[spriteIdx][3], x - (GameData.opponentRects[spriteIdx][2] >> 1), y);
      }
    }

  }

  private void updateCarSpeed(int carIdx) {
    // There is a dead zone of ±20 around the centre. Outside it the car is steered back toward the
    // middle.
    if (cars[carIdx].getOffsetX() < -20) {
      cars[carIdx].applyControl((byte) 4);
    } else if (cars[carIdx].getOffsetX() > 20) {
      cars[carIdx].applyControl((byte) 2);
    } else {
      cars[carIdx].applyControl((byte) 1);
    }

    for (int i = 1; i < cars.length; ++i) {
      // Laps are counted in, so a car one lap up at segment 10, with the player at 190 on a
      // 200-segment track, has a gap of 20.
      int gap = (cars[i].getLap() - cars[0].getLap()) * track.getTrackLength() + cars[i].trackPos - cars[0].trackPos;
      // Only cars whose skin is within 2 of the player's get the gap as a bonus. All others are
      // reset to 0.
      if (circularDistance(cars[i].skin - cars[0].skin) < 3) {
        cars[i].setSpeedBonus(gap);
      } else {
        cars[i].setSpeedBonus(0);
      }
    }

  }

  private void updateCarAi(int carIdx) {
    if (cars[carIdx].getBonus() == 100 && frameCounter == GameData.countdownStart) {
      cars[carIdx].addStatus((byte) 4);
      cars[carIdx].resetCombo();
    } else {
      if (cars[carIdx].actionQueue[1][0] != -1 && cars[carIdx].cooldown == 0) {
        // The cooldown keeps a queued order from running again for the next 10 ticks.
        cars[carIdx].cooldown = 10;
        switch (cars[carIdx].actionQueue[1][0]) {
          case 0:
          case 1:
          case 3:
          case 4:
          case 5:
            cars[carIdx].executeOrder(null);
            break;
          case 2:
            // Rows 19 down to 3 ahead are searched, so any car on one of those rows gets the
            // order.
            for (int ahead = 19; ahead > 2; --ahead) {
              for (int other = 0; other < cars.length; ++other) {
                if (cars[other].trackPos == track.wrapIndex(ahead + cars[carIdx].trackPos)) {
                  cars[carIdx].executeOrder(cars[other]);
                }
              }
            }
        }
      }

    }
  }

  private void loadNumberImage(int index) {
    // Images load on first use and are kept for later calls.
    if (carBodyImages[index] == null) {
      carBodyImages[index] = loadImage(BaseCanvas.CAR_BODY_IMAGE + index);
    }

  }

  private void loadLabelImage(int index) {
    if (carWheelImages[index] == null) {
      carWheelImages[index] = loadImage(BaseCanvas.CAR_WHEEL_IMAGE + index);
    }

  }

  private void resetRace() {
    int i;
    for (i = cars.length - 1; i >= 0; --i) {
      cars[i].reset();
      cars[i].applyUpgrades();
    }

    // -1 marks every power-up slot as empty, which addSlotItem relies on.
    for (i = 0; i < hintCodes.length; ++i) {
      hintCodes[i] = -1;
    }

    layoutCars();
    frameCounter = GameData.countdownStart;
    dirtyFlags = 0;
    phase = (byte) 1;
    focusedItem = -1;
    bestLapMillis = 0L;
    track.clearEffects();
    if (gameMode == 2 && GameData.eventScripts[driverIndex][3] != 0) {
      cars[0].actionQueue[1][0] = 4;
      cars[0].actionQueue[1][1] = 3;
    } else if (gameMode == 2) {
      for (i = 0; i < carColors.length; ++i) {
        carColors[i] = 0;
      }
    }

    focusedCar = -1;
    boostTimer = 0;
    damage = (byte) 0;
    levelMap = null;
    refreshSelection();
  }

  private void layoutCars() {
    int lane = RoadRenderer.maxScale >> 2;
    int spacing = cars.length - 1;
    // The last car starts 3 segments before the line with skin 1. Each earlier car is placed
    // spacing segments behind the next one.
    cars[cars.length - 1].trackPos = track.getTrackLength() - 3;
    cars[cars.length - 1].skin = 1;
    cars[cars.length - 1].lane = lane;
    lane -= RoadRenderer.maxScale >> 1;

    for (int i = cars.length - 2; i >= 0; --i) {
      switch (track.theme) {
        case 0:
          cars[i].heading = 307;
          break;
        case 1:
          cars[i].heading = 339;
          break;
        case 2:
          cars[i].heading = 90;
          break;
        case 3:
          cars[i].heading = 90;
          break;
        case 4:
          cars[i].heading = 90;
          break;
        case 5:
          cars[i].heading = 307;
      }

      cars[i].trackPos = cars[i + 1].trackPos - spacing;
      cars[i].lane = lane;
      cars[i].skin = (byte) (cars.length - i);
      // Car 0 is always placed in lane 0 and returns early. The lines after the loop run only when
      // there is a single car.
      if (i == 0) {
        cars[i].lane = 0;
        cars[i].trackPos = cars[i + 1].trackPos - spacing;
        track.updateTrack();
        return;
      }

      lane -= RoadRenderer.maxScale >> 1;
      // Unary minus binds before the shift. Once the lane passes minus a quarter of maxScale, it
      // wraps to plus a quarter, and the gap between rows shrinks by half the car count, but never
      // below 1.
      if (lane < -RoadRenderer.maxScale >> 2) {
        lane = RoadRenderer.maxScale >> 2;
        spacing -= cars.length / 2;
        if (spacing < 1) {
          spacing = 1;
        }
      }
    }

    track.updateTrack();
    track.currentAngle = track.getTargetAngle();
  }

  // Grava o nome digitado no quadro de recordes
  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      String name;
      // The limit counts bytes in the platform's default encoding, not characters, so a single
      // multi-byte character can already use up the two-byte budget.
      if ((name = nameField.getString()).getBytes().length > 2) {
        if (alert == null) {
          alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc72\u4e2a\u5b57", null, AlertType.WARNING);
        }
        alert.setTimeout(1000);
        display.setCurrent(alert, form);
        return;
      }
      // The new time goes into the first free slot (-1), or else overwrites the last slot, which
      // the sort below keeps as the slowest entry.
      for (int i = 0; i < bestTimes[textPage].length; i++) {
        if (bestTimes[textPage][i] == -1 || i == bestTimes[textPage].length - 1) {
          bestTimes[textPage][i] = highScores[bestIndex];
          bestNames[textPage][i] = name;
          highlightIndex = (byte) i;
          break;
        }
      }
      // Ordenação por seleção, acompanhando a linha destacada
      for (int i = 0; i < bestTimes[textPage].length - 1; i++) {
        int min = i;
        for (int j = i + 1; j < bestTimes[textPage].length; j++) {
          if (bestTimes[textPage][j] != -1 && bestTimes[textPage][min] > bestTimes[textPage][j]) {
            min = j;
          }
        }
        if (min != i) {
          if (highlightIndex == min) {
            highlightIndex = (byte) i;
          }
          int time = bestTimes[textPage][min];
          bestTimes[textPage][min] = bestTimes[textPage][i];
          bestTimes[textPage][i] = time;
          String swapName = bestNames[textPage][min];
          bestNames[textPage][min] = bestNames[textPage][i];
          bestNames[textPage][i] = swapName;
        }
      }
      saveRecords();
      showDialog(5, null);
      display.setCurrent(this);
      active2 = true;
      refreshSelection();
      return;
    }
  }

  private byte shuffleSlots() {
    int i;
    for (i = 0; i < controlKeys.length; ++i) {
      controlKeys[i] = (byte) i;
    }

    for (i = 0; i < controlKeys.length; ++i) {
      int swapIdx = indexInRange(i, GameData.offsetTable.length);
      byte tmp = controlKeys[i];
      controlKeys[i] = controlKeys[swapIdx];
      controlKeys[swapIdx] = tmp;
    }

    return (byte) indexInRange(3, GameData.offsetTable.length);
  }

  private byte shuffleLanes() {
    int i;
    for (i = 0; i < lineEnds.length; ++i) {
      lineEnds[i] = (byte) i;
    }

    for (i = 0; i < lineEnds.length; ++i) {
      int swapIdx = indexInRange(i, lineEnds.length);
      byte tmp = lineEnds[i];
      lineEnds[i] = lineEnds[swapIdx];
      lineEnds[swapIdx] = tmp;
    }

    return (byte) indexInRange(0, lineEnds.length);
  }

  public final void drawLapCounter(int x, int y) {
    // Only 1 or 10 is shown. The units tile is centred on x, and for 10 a "1" tile is placed to
    // its left, one digit-width over.
    int laps = gameMode == 2 ? 1 : 10;
    drawSprite(graphics, scoreImage2, GameData.trackTileRects[laps % 10][0], GameData.trackTileRects[laps % 10][1], GameData.trackTileRects[laps % 10][2], GameData.trackTileRects[laps % 10][3], x - (GameData.trackTileRects[laps % 10][2] >> 1), y);
    if (laps >= 10) {
      drawSprite(graphics, scoreImage2, GameData.trackTileRects[1][0], GameData.trackTileRects[1][1], GameData.trackTileRects[1][2], GameData.trackTileRects[1][3], x - (GameData.trackTileRects[1][2] >> 1) - GameData.trackTileRects[0][2], y);
    }
  }

  /**
   * 比分
   */
  public final void drawScore(int x, int y, int rank) {
    int width = 0;
    // Rank 100 shows the reward text in red instead of tiles.
    if (rank == 100) {
      drawTextColored(GameData.rewardTimeText, graphics, 16711680, x - (font.stringWidth(GameData.rewardTimeText) >> 1), y);
    } else {
      if (rank < 6) {
        width = GameData.trackTileRects[10][2] + GameData.trackTileRects[rank + 11][2];
        drawSprite(graphics, scoreImage2, GameData.trackTileRects[10][0], GameData.trackTileRects[10][1], GameData.trackTileRects[10][2], GameData.trackTileRects[10][3], x - (width >> 1), y);
        drawSprite(graphics, scoreImage2, GameData.trackTileRects[rank + 11][0], GameData.trackTileRects[rank + 11][1], GameData.trackTileRects[rank + 11][2], GameData.trackTileRects[rank + 11][3], x - (width >> 1) + GameData.trackTileRects[10][2], y);
      } else {
        // Shift binds after subtraction, so ranks from 6 up use a pair of tiles each. For example,
        // rank 7 uses tiles 19 and 20.
        width = GameData.trackTileRects[17 + (rank - 6 << 1)][2] + GameData.trackTileRects[18 + (rank - 6 << 1)][2];
        drawSprite(graphics, scoreImage2, GameData.trackTileRects[17 + (rank - 6 << 1)][0], GameData.trackTileRects[17 + (rank - 6 << 1)][1], GameData.trackTileRects[17 + (rank - 6 << 1)][2], GameData.trackTileRects[17 + (rank - 6 << 1)][3], x - (width >> 1), y);
        drawSprite(graphics, scoreImage2, GameData.trackTileRects[18 + (rank - 6 << 1)][0], GameData.trackTileRects[18 + (rank - 6 << 1)][1], GameData.trackTileRects[18 + (rank - 6 << 1)][2], GameData.trackTileRects[18 + (rank - 6 << 1)][3], x - (width >> 1) + GameData.trackTileRects[17 + (rank - 6 << 1)][2], y);
      }
    }

  }

  /**
   *   这个函数主要是在一些字符串周围先画一圈描边，在正中间画另外一个颜色的字符串
   */
  private void drawOutlinedText(String text, int x, int y) {
    // The text is drawn at four diagonal one-pixel offsets first to form the outline, and then
    // once more in the centre.
    drawTextColored(text, graphics, GameData.glyphs, x - 1, y - 1);
    drawTextColored(text, graphics, GameData.glyphs, x + 1, y - 1);
    drawTextColored(text, graphics, GameData.glyphs, x - 1, y + 1);
    drawTextColored(text, graphics, GameData.glyphs, x + 1, y + 1);
    drawTextColored(text, graphics, GameData.bgColorOne, x, y);
  }

  private void loadRaceImage(int theme) {
    switch (theme) {
      case 0:
        creditsImage = loadImage(BaseCanvas.RACE_IMAGE_THEME_0);
        break;
      case 1:
        creditsImage = null;
        break;
      case 2:
        creditsImage = null;
        break;
      case 3:
        creditsImage = loadImage(BaseCanvas.RACE_IMAGE_THEME_3);
        break;
      case 4:
        creditsImage = loadImage(BaseCanvas.RACE_IMAGE_THEME_4);
        break;
      case 5:
        creditsImage = loadImage(BaseCanvas.RACE_IMAGE_THEME_5);
    }

  }

  private void showHint(byte hint) {
    // Each hint is shown only once, and the flag is saved so it stays shown across sessions.
    if (!bonusFlags[hint]) {
      showDialog(26, GameData.keyMenuOptions[hint]);
      bonusFlags[hint] = true;
      saveState();
    }

  }

  private void refreshSelection() {
    if (arrowFlag != 0) {
      updateSelection(true);
    }

  }

  protected final void hideNotify() {
    this.clearSelection();
    // This is cleared on hide and set again once a name has been saved.
    active2 = false;
  }

  protected final void showNotify() {
  }

  public final boolean removePowerUp(short itemId, int lateral, int range) {
    if (levelMap == null) {
      return false;
    }
    for (int i = 0; i < levelMap.length; ++i) {
      // Only the first matching item is removed. The hit window is half of range plus hitMargin,
      // so a range of 20 allows a lateral distance of 30.
      if (levelMap[i][0] == itemId && BaseCanvas.circularDistance(lateral) <= (range + hitMargin) >> 1) {
        int removed = i;
        // Removing the last item sets the map back to null, which is the state every reader checks
        // for.
        if (levelMap.length == 1) {
          levelMap = null;
        } else {
          short[][] shrunk = new short[levelMap.length - 1][3];

          for (int j = 0; j < removed; ++j) {
            shrunk[j][0] = levelMap[j][0];
            shrunk[j][1] = levelMap[j][1];
            shrunk[j][2] = levelMap[j][2];
          }

          for (int j = removed + 1; j < levelMap.length; ++j) {
            shrunk[j - 1][0] = levelMap[j][0];
            shrunk[j - 1][1] = levelMap[j][1];
            shrunk[j - 1][2] = levelMap[j][2];
          }

          levelMap = shrunk;
        }
        return true;
      }
    }
    return false;
  }

  public final void addPowerUp(short itemId, short lateral, short unused) {
    if (levelMap == null) {
      levelMap = new short[1][3];
      levelMap[0][0] = itemId;
      levelMap[0][1] = lateral;
      levelMap[0][2] = 0;
    } else {
      short[][] grown = new short[levelMap.length + 1][3];

      for (int i = 0; i < levelMap.length; ++i) {
        grown[i][0] = levelMap[i][0];
        grown[i][1] = levelMap[i][1];
        grown[i][2] = levelMap[i][2];
      }

      grown[levelMap.length][0] = itemId;
      grown[levelMap.length][1] = lateral;
      grown[levelMap.length][2] = 0;
      levelMap = grown;
    }
  }

  public final void recordLapTime(int time, int lap) {
    highScores[lap] = time;
    int i;
    if (lap != 0) {
      // Earlier entries already hold split times, so subtracting them turns the cumulative time
      // into this lap's split. For example, 30000 then 65000 gives 30000 and 35000. Laps must be
      // recorded in order from 0.
      for (i = 0; i < lap; ++i) {
        highScores[lap] -= highScores[i];
      }
    } 

    if (gameMode == 2) {
      gameOver = false;
    } else if (lap == highScores.length - 1) {
      bestIndex = (byte) 0;      
      for (i = 1; i < highScores.length; ++i) {
        if (highScores[i] < highScores[bestIndex]) {
          bestIndex = (byte) i;
        }
      }
 
      for (i = 0; i < bestTimes[track.theme].length; ++i) {
        if (bestTimes[track.theme][i] == -1 || bestTimes[track.theme][i] > highScores[bestIndex]) {
          textPage = track.theme;
          gameOver = true;
          return;
        }
      }
 
      gameOver = false;
    }

  }

  public final short getTrackValue(int ahead) {
    // Each step ahead covers two segments, wrapped onto the track.
    return (short) track.wrapIndex(cars[0].trackPos + (ahead << 1));
  }
}

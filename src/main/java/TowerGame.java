/*
 * Runs two linked games on a 176 by 208 screen: a stacking round, where a block swinging on a
 * crane rope is dropped onto a swaying tower, and a city builder, where each finished round
 * becomes a building on an isometric grid. The host screen calls one paint or run method per state
 * and calls tick for the round's logic. loadTables and loadRecords must run before any round,
 * because drawing, physics and item spawning index the arrays they fill. A round starts with init,
 * ends in endRound, and its results screen passes the tower to saveCell. saveCell writes it into
 * the cell arrays and recomputes totalScore, which checkUnlock compares against the tier and stage
 * thresholds. The city persists through saveState and loadState in GameCanvas storage.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TowerGame {
  /**
   * Shared image banks that every draw method reads, so they must be assigned before the first
   * paint. Several loops call getImage once and then draw currentImage repeatedly.
   */
  public static ResourceBank sprites, icons;
  /**
   * Supplies the digit images, sounds and uiImages bank used by the drawing code.
   */
  public GameScreen host;
  /**
   * Holds the text lines looked up by index for building names, descriptions and messages; it must
   * be set before setLevel, loadState or any message.
   */
  public TextList text;

  /**
   * Building kind of the current round: 0 in endless and city-free play, 1 to 5 for tower tiers, 7
   * to 10 for the special buildings started from the build menu.
   */
  private int level;
  /**
   * targetIndex is the index of the final (roof) block, so a round needs targetIndex + 1 blocks;
   * pathLength counts the blocks placed so far.
   */
  private int pathLength, targetIndex, lives, bonusTier;
  /**
   * Stored x of each placed block, bottom first; the sway in trendOffsets is added when drawing.
   */
  private int[] pathPos;
  /**
   * frame indexes the rope path tables and wraps at pathFrames; phase counts 0 to 31 for the
   * rope-top jiggle; streak counts consecutive landings toward an extra life.
   */
  private int frame, phase, streak;
  /**
   * True while a released block is falling; no new block can be dropped until it lands, misses or
   * the slide animation finishes.
   */
  private boolean dropping;
  /**
   * dropX and dropY are the falling block's screen position and dropSpeed its fall per tick.
   * slideOffset is the remaining scroll in pixels after the tower grows (positive) or shrinks
   * (negative).
   */
  private int dropY, dropX, dropSpeed, slideOffset;

  /**
   * Up to five falling blocks knocked off the tower, moved by the step tables until their timer
   * passes stepCount.
   */
  private int[] unitX, unitY;
  private byte[] unitDir, unitTimer;
  /**
   * Slot of the falling block that was the roof block, drawn with the level sprite; -1 when none.
   */
  private int selectedUnit;

  /**
   * shakeTime counts down the jolt frames and shakeY is the vertical jolt added to the tower and
   * background.
   */
  private int shakeTime, shakeY;
  /**
   * trendStep selects one of four sway phases; trendCooldown holds the sway at its extremes for a
   * couple of ticks.
   */
  private int trendStep, trendCooldown;
  /**
   * Sway of the five topmost visible blocks in 1/1024 pixel units; index 4 is the top block and
   * index 0 the lowest one tracked.
   */
  private int[] trendOffsets;
  /**
   * spikeTimer makes the new top block lean for a few frames after landing; flashTime plays the
   * six-frame perfect-hit effect; noticeTimer shows the height badge.
   */
  private int spikeTimer, flashTime, noticeTimer;
  /**
   * comboTimer runs down from 100 after a perfect hit; comboPending counts further perfect hits
   * within that window, and the largest count is kept in peakCombo. hitCount counts all perfect
   * hits.
   */
  private int comboTimer, comboPending, hitCount, peakCombo;
  /**
   * baseScore collects combo bonuses on top of computeScore; scoreCache is the round's final score
   * fixed by endRound.
   */
  private int baseScore, scoreCache;
  /**
   * Screen y of the falling lost-life icon; 0 means no icon is falling.
   */
  private int lostLifeY;
  private int lostLifeSpeed = 0;

  /**
   * Length of the rope-swing path tables, read by loadTables.
   */
  private int pathFrames;
  private byte[] pathX, pathY, pathDir;
  /**
   * Row tables give the hanging or drawn block's x and y offsets for each tilt, centred at index
   * rowShift.
   */
  private int rowCount, rowShift;
  private byte[] rowOffsetX, rowOffsetY, rowWidth, rowHeight;
  private int stepCount;
  private byte[] stepDelta, stepDy, stepFrame;
  /**
   * levelDensity caps the sway difficulty of short towers; drawCommands holds six 21-byte frames
   * of the perfect-hit effect.
   */
  private byte[] levelDensity, drawCommands;
  /**
   * Per-tier thresholds: roof scores decide silver or gold roofs in computeScore, and unlock
   * scores decide when checkUnlock raises silverTier and goldTier.
   */
  private short[] silverRoofScore, goldRoofScore, silverUnlock, goldUnlock;
  private short[] angleTable;
  /**
   * Number of steps in the path a gained-score label follows to the counter.
   */
  private int labelSteps;
  private byte[] labelIcon, labelDx, labelDy;

  /**
   * Counts for the item spawn records: entityCount spawns, cellCount image offsets, burstLimit
   * animation frames.
   */
  public int entityCount, burstLimit, cellCount, backdropKinds;
  private short[] spawnMinY, spawnMaxY;
  public byte[] spawnKind, spawnLane, spawnPeriod,
          spawnHold, spawnFrames, spawnDuration, spawnCell,
          cellX, cellY, frameImage, frameDx, frameDy, frameHold;

  /**
   * Four flying score labels: labelPoints is the amount carried (0 means the slot is free), slotX
   * and slotY the position, slotFrame the step along the label path.
   */
  private int[] labelPoints, slotX, slotY;
  private byte[] slotFrame;
  /**
   * pendingScore is the score shown on the counter and lags the real score while labels fly;
   * scoreDelta and scoreShow drive the floating loss number.
   */
  private int prevScore, pendingScore, scoreDelta, scoreShow;
  /**
   * tickCount drives the blinking HUD icon; spawnTick is the clock tested against each spawn's
   * period.
   */
  private int tickCount, spawnTick;

  /**
   * Four on-screen items: itemSlot is the spawn record index or -1 for a free slot, itemStep the
   * animation step, itemHits draws spent on the current frame, itemDir the horizontal direction.
   */
  private int[] itemX, itemY;
  private byte[] itemSlot, itemStep, itemHits, itemDir;

  /**
   * menuSel is the pause menu choice; menuShift runs the pause menu slide, counting away from 0 in
   * either direction until the animation ends.
   */
  private int menuSel, menuShift;
  /**
   * drawCount and scrollPos drive the results screen's scroll down the tower; animTick drives its
   * count-up; newRecords has one bit per beaten endless record.
   */
  private int drawCount, scrollPos, animTick, newRecords;
  /**
   * Cursor cell on the city grid, combined as cursorCol + (cursorRow << 3).
   */
  private int cursorCol, cursorRow;
  public int buildChoice, prevChoice;
  /**
   * pulseFrame animates the build menu cursor; textOffset scrolls long descriptions; slideSteps
   * counts down the eight-frame column slide.
   */
  private int pulseFrame, textOffset, slideSteps;

  /**
   * Text of the open message box and the first line shown, counting from 1.
   */
  private String message;
  private int messageLine;
  /**
   * State that paintMessage requests once the message is confirmed.
   */
  private int nextScreen = 0;
  /**
   * Frame counter shared by the build and demolish animations.
   */
  private int actionTimer;

  /**
   * City score target for each levelIndex; checkUnlock grows the grid once totalScore reaches
   * scoreLevels[levelIndex], and the MAX_VALUE entry stops further growth.
   */
  private int[] scoreLevels = {0, 0, 0, 1500, 5000, 15000, 50000, 100000, Integer.MAX_VALUE};
  /**
   * Threshold for each unlockStage, which starts at 1; for example totalScore 300 raises
   * unlockStage from 1 to 2, unlocking tower tier 2 in the build menu.
   */
  private int[] stageLevels = {0, 300, 2500, 6500, 13500, Integer.MAX_VALUE, Integer.MAX_VALUE};

  // grid cells are indexed as col + (row << 3)
  private byte[] cellType, cellFlag, cellHeight;
  /**
   * Score of the round that built each cell; only tower cells 1 to 5 pass their value to
   * computeTotal.
   */
  private int[] cellValue;
  // projected cell positions, 20-bit fixed point
  private long[] cellScreenX, cellDepth, cellBaseX, cellBaseY;

  /**
   * City score: tower values plus neighbour bonuses, times the multiplier from type-10 cells.
   */
  private int totalScore;
  public int levelIndex;
  public int unlockStage;
  public int silverTier;
  public int goldTier;
  /**
   * Bit i is set while one special building of choice 7 + i may be placed; checkUnlock sets bits
   * and runBuild clears them.
   */
  private int unlockedBits;
  /**
   * Active grid size; each is capped at 6 by checkUnlock and loadState, so all cell and corner
   * indices stay below 64.
   */
  private int gridCols = 5, gridRows = 5;
  /**
   * View angle in degrees; 10 is the resting angle that runBuild returns to in 5-degree steps.
   */
  public int rotation = 10;
  /**
   * Pan of the grid view in pixels, changed by keys and by drawScene keeping the selected cell
   * visible.
   */
  private int offsetX = 0, offsetY = 0;
  private int flashFrame, pulseTick;

  /**
   * Allocates fixed-size arrays: five knocked-off blocks, five sway slots, four items, four score
   * labels and 64 grid cells (an 8 by 8 index space).
   */
  public TowerGame(GameScreen host) {
    this.host = host;

    unitX = new int[5];
    unitY = new int[5];
    unitTimer = new byte[5];
    unitDir = new byte[5];
    trendOffsets = new int[5];

    itemX = new int[4];
    itemY = new int[4];
    itemSlot = new byte[4];
    itemDir = new byte[4];
    itemStep = new byte[4];
    itemHits = new byte[4];

    labelPoints = new int[4];
    slotX = new int[4];
    slotY = new int[4];
    slotFrame = new byte[4];

    cellType = new byte[64];
    cellHeight = new byte[64];
    cellFlag = new byte[64];
    cellValue = new int[64];
    cellScreenX = new long[64];
    cellDepth = new long[64];
    cellBaseX = new long[64];
    cellBaseY = new long[64];
  }

  // ===========================================
  // Static Data Loading
  // ===========================================

  public final void loadTables(DataInputStream raw) throws Exception {
    // Reads the round tables in a fixed order: row offsets, knock-off steps, rope path, density,
    // effect commands, tier thresholds, angles and label path; the stream must match this order
    // exactly.
    rowCount = raw.readUnsignedByte();
    // rowShift is the centre index of the row tables, so rowShift + trend may use trends from
    // -rowShift to +rowShift. drawTower's landing wobble uses -5..5, which needs at least 11 rows.
    rowShift = (rowCount - 1) >> 1;
    rowOffsetX = new byte[rowCount];
    rowOffsetY = new byte[rowCount];
    rowWidth = new byte[rowCount];
    rowHeight = new byte[rowCount];
    raw.readFully(rowOffsetX);
    raw.readFully(rowOffsetY);
    raw.readFully(rowWidth);
    raw.readFully(rowHeight);

    // Step tables move each knocked-off block: x change times its direction, y change, and tilt
    // frame.
    stepCount = raw.readUnsignedByte();
    stepDelta = new byte[stepCount];
    stepDy = new byte[stepCount];
    stepFrame = new byte[stepCount];
    raw.readFully(stepDelta);
    raw.readFully(stepDy);
    raw.readFully(stepFrame);

    // Rope path: pathX and pathY place the rope end relative to x 88 and y 48, and pathDir gives
    // the hanging block's tilt for each frame.
    pathFrames = raw.readUnsignedByte();
    pathX = new byte[pathFrames];
    pathY = new byte[pathFrames];
    pathDir = new byte[pathFrames];
    raw.readFully(pathX);
    raw.readFully(pathY);
    raw.readFully(pathDir);

    // Indexed by pathLength, used by computeDifficulty only for towers of 1 to 14 blocks.
    levelDensity = new byte[15];
    raw.readFully(levelDensity);

    // Six frames of 21 bytes, each three 7-byte records: icon x, icon y, icon index (negative for
    // none), then a line's two end points, all relative to the top block.
    drawCommands = new byte[126];
    raw.readFully(drawCommands);

    // Index 0 of these six-entry tables is unused by tier lookups, since tiers and levels count
    // from 1.
    silverRoofScore = new short[6];
    goldRoofScore = new short[6];
    silverUnlock = new short[6];
    goldUnlock = new short[6];
    for (int i = 0; i < 6; i++) {
      silverRoofScore[i] = raw.readShort();
      goldRoofScore[i] = raw.readShort();
      silverUnlock[i] = raw.readShort();
      goldUnlock[i] = raw.readShort();
    }

    // Indexed by |sx| + |sz| * 10 in setRotation, giving the base angle of a cell's offset from
    // the grid centre.
    angleTable = new short[100];
    for (int i = 0; i < 100; i++) angleTable[i] = raw.readShort();

    // Read as a signed byte, unlike the other counts.
    labelSteps = raw.readByte();
    labelIcon = new byte[labelSteps];
    labelDx = new byte[labelSteps];
    labelDy = new byte[labelSteps];
    raw.readFully(labelIcon);
    raw.readFully(labelDx);
    raw.readFully(labelDy);
  }

  /**
   * Reads spawn counts, then each spawn record field by field, then the shared image offset and
   * animation frame tables.
   */
  public final void loadRecords(DataInputStream raw) throws Exception {
    entityCount = raw.readByte();
    cellCount = raw.readByte();
    burstLimit = raw.readByte();
    backdropKinds = raw.readInt();

    // Per spawn: world height range, kind (entry edge), lane (behind or in front of the tower),
    // period in ticks, steps before removal, first frame, duration and first image index.
    spawnMinY = new short[entityCount];
    spawnMaxY = new short[entityCount];
    spawnKind = new byte[entityCount];
    spawnLane = new byte[entityCount];
    spawnPeriod = new byte[entityCount];
    spawnHold = new byte[entityCount];
    spawnFrames = new byte[entityCount];
    spawnDuration = new byte[entityCount];
    spawnCell = new byte[entityCount];

    cellX = new byte[cellCount];
    cellY = new byte[cellCount];
    frameImage = new byte[burstLimit];
    frameDx = new byte[burstLimit];
    frameDy = new byte[burstLimit];
    frameHold = new byte[burstLimit];

    // Each record's fields are interleaved in the stream, unlike the column-wise tables read
    // afterwards.
    for (int i = 0; i < entityCount; i++) {
      spawnMinY[i] = raw.readShort();
      spawnMaxY[i] = raw.readShort();
      spawnKind[i] = raw.readByte();
      spawnLane[i] = raw.readByte();
      spawnPeriod[i] = raw.readByte();
      spawnHold[i] = raw.readByte();
      spawnFrames[i] = raw.readByte();
      spawnDuration[i] = raw.readByte();
      spawnCell[i] = raw.readByte();
    }

    raw.readFully(cellX);
    raw.readFully(cellY);
    raw.readFully(frameImage);
    raw.readFully(frameDx);
    raw.readFully(frameDy);
    raw.readFully(frameHold);
  }

  /**
   * limit is the target block count and lvl the building kind; with a limit of 30 the round needs
   * 31 blocks, indices 0 to 30, and index 30 is drawn as the roof.
   */
  public final void init(int limit, int lvl) {
    level = lvl;

    pathLength = 0;
    lives = 3;
    // targetIndex doubles as the roof block index and the cap on the HUD height meter.
    targetIndex = limit;
    streak = 0;
    bonusTier = 0;
    // Endless mode has no roof, and its 999 target is never expected to be reached.
    if (limit == 0) {
      // endless mode starts with a pre-built base
      targetIndex = 999;
      // pathPos has room for targetIndex + 1 blocks, the count at which tick ends the round.
      pathPos = new int[targetIndex + 1];
      for (int i = 0; i < 6; i++) pathPos[i] = 93;
      pathLength = 6;
    } else {
      // A fresh array also clears positions left from a previous round.
      pathPos = new int[targetIndex + 1];
    }

    // Marks all four item slots free so spawnItems can fill them.
    for (int i = 0; i < 4; i++) itemSlot[i] = -1;
    baseScore = 0;
    frame = phase = 0;
    dropping = false;
    slideOffset = 0;
    shakeTime = 0;
    shakeY = 0;

    // Timer -1 marks a free knocked-off slot.
    for (int i = 0; i < 5; i++) unitTimer[i] = -1;
    selectedUnit = -1;

    trendCooldown = 0;
    for (int i = 0; i <= 4; i++) trendOffsets[i] = 0;

    spikeTimer = 0;

    comboTimer = 0;
    comboPending = 0;
    peakCombo = 0;

    hitCount = 0;

    noticeTimer = 0;
    lostLifeY = 0;

    // Clears the flying labels so no points from a previous round reach the counter.
    labelPoints = new int[4];
    prevScore = 0;

    pendingScore = 0;
    scoreDelta = 0;
    scoreShow = 0;
  }

  // ===========================================
  // Rendering & Effects
  // ===========================================

  // sparkle effect around a point
  private static void drawSparkle(Graphics layer, int baseX, int baseY) {
    // Three random words give independent bit fields for sprite choice, x offset and y offset.
    int gA = GameCanvas.nextRandom(),
        gB = GameCanvas.nextRandom(),
        gC = GameCanvas.nextRandom();

    // Sparkle i takes bits 4i..4i+3 of gC for sprite 131 to 136 (modulo 6), and bits 5i..5i+4 of
    // gA and gB as offsets; for i = 2 it uses gA bits 10..14, giving an x offset of -16 to 15.
    for (int i = 0; i < 4; i++) {
      int sprite = 131 + ((gC >> (i << 2) & 15) % 6);
      layer.drawImage(
          icons.getImage(sprite),
          baseX + ((gA >> (i * 5) & 31) - 16),
          baseY + ((gB >> (i * 5) & 31) - 5),
          3);
    }
  }

  /**
   * Non-negative variants draw tilt sprite 39 + variant hung from its top centre.
   */
  private void drawBlock(Graphics layer, int variant, int x, int y) {
    // A negative variant draws the level's roof sprite anchored at its bottom centre 22 pixels
    // lower, so its base lines up with a normal block's bottom.
    if (variant >= 0) {
      layer.drawImage(sprites.getImage(39 + variant), x, y, 17);
    } else {
      layer.drawImage(sprites.getImage(52 + level - 1), x, y + 22, 33);
    }
  }

  /**
   * Draws the rope from the jiggling top point to the path's rope end, then the hanging block or
   * the pause menu, depending on the state.
   */
  private void drawCrane(Graphics layer) {
    // phaseBit runs 0,1,2,3 every eight phases, giving a rope-top jiggle of 0, -1, 0, +1 pixels;
    // this local offsetX hides the grid pan field of the same name.
    int phaseBit = phase >> 3,
        offsetX = (phaseBit & 1) * ((phaseBit & 2) - 1),
        baseX = pathX[frame] + 88 + offsetX,
        baseY = 48 - pathY[frame];

    // The two lines one pixel apart draw a two-pixel-wide rope.
    layer.setColor(0);
    layer.drawLine(88 + offsetX, 0 - 22, baseX, baseY);
    layer.drawLine(87 + offsetX, 0 - 22, baseX - 1, baseY);

    // In state 16 a block hangs only when no slide animation is running.
    if (GameScreen.currentState == 16) {
      if (slideOffset == 0) {
        if (dropping) {
          // The variant is -1 when the hanging block is the final target block, which is drawn with
          // the level's sprite.
          drawBlock(layer, (targetIndex == pathLength) ? -1 : 6, dropX, dropY);
          if (comboTimer > 0) drawSparkle(layer, dropX, dropY);
        } else {
          // The hanging block's tilt comes from the rope path, and rowOffsetX/Y shift it by tilt
          // so it hangs off the rope end.
          byte row = pathDir[frame];
          // Once pathLength passes targetIndex the round is complete, and no further block hangs
          // from the rope.
          if (targetIndex >= pathLength) {
            drawBlock(
                layer,
                (targetIndex == pathLength) ? -1 : 6 + row,
                baseX + offsetX + rowOffsetX[rowShift + row],
                baseY - rowOffsetY[rowShift + row]);
            if (comboTimer > 0) drawSparkle(layer,
                    baseX + offsetX + rowOffsetX[rowShift + row],
                    baseY - rowOffsetY[rowShift + row]);
          }
        }
      }

      // Icon 100 is drawn at the rope end over the block.
      layer.drawImage(icons.getImage(100), baseX, baseY, 3);
    } else if (GameScreen.currentState == 20) {
      // pause menu slide animation, frames packed as nibbles
      int m = 0;
      // Each frame while animating, menuShift reads a 4-bit image step from a packed constant and
      // moves one step further from zero.
      if (menuShift < 0) {
        m = (19084065 >> (-menuShift * 4)) & 0xF;
        menuShift--;
      }
      if (menuShift > 0) {
        m = (72561492 >> (menuShift * 4)) & 0xF;
        menuShift++;
      }
      layer.drawImage(icons.getImage(109 + m), baseX, baseY, 17);

      // A 0 step ends the slide and shows the selected label, a 15-pixel row of image 95; choice 1
      // uses row 3 when sound is off.
      if (m == 0) {
        menuShift = 0;
        // The choice label row is menuSel times 15 pixels of image 95.
        GameCanvas.drawImageClipped(icons.getImage(95), baseX - 30, baseY + 38, 0, 15 * (menuSel != 1 ? menuSel : (GameCanvas.soundVolume == 0 ? 3 : menuSel)), 60, 15);
      }
      // Icons 117 and 118 sit either side of the menu, at x 10 and 166.
      layer.drawImage(icons.getImage(117), 10, baseY + 45, 3);
      layer.drawImage(icons.getImage(118), 176 - 10, baseY + 45, 3);
    }
  }

  /**
   * Draws the visible blocks from the top down, then the perfect-hit effect and knocked-off
   * blocks.
   */
  private void drawTower(Graphics layer) {
    layer.setColor(0);
    // top is where the top block is drawn; during a positive slide it starts higher and moves down
    // as slideOffset falls.
    int top = 120 - slideOffset,
        row = top,
        index = pathLength - 1,
        n = 4;

    // slideOffset never exceeds 22, so at most five rows (from 98) fit above 208 and n stays
    // within 0..4; index counts down from the top block.
    while (row < 208 && index >= 0) {
      int trend = 0;

      if (flashTime <= 0) {
        // For a freshly landed top block, trend leans it by half the spike toward the side it
        // overhangs the block below.
        if (n == 4 && spikeTimer > 0) {
          int spike = spikeTimer >> 1;
          trend = pathPos[index] > pathPos[index - 1] ? spike : -spike;
        } else {
          // Otherwise tilt grows with sway: for n = 4 the thresholds are 9 and 13 pixels, so a
          // sway of 10 pixels gives tilt 1, and the sign follows the sway.
          if (Math.abs(trendOffsets[n]) > ((13 - n) << 10)) trend++;
          if (Math.abs(trendOffsets[n]) > ((17 - n) << 10)) trend++;
          trend = trendOffsets[n] > 0 ? trend : -trend;
        }
      }

      // The block's x is its stored position plus the current sway plus the tilt's row width.
      drawBlock(
          layer,
          (index == targetIndex) ? -1 : (6 + trend),
          pathPos[index] + (trendOffsets[n] >> 10) + rowWidth[rowShift + trend],
          row + shakeY - rowHeight[rowShift + trend]);
      if (comboTimer > 0) drawSparkle(layer,
              pathPos[index] + (trendOffsets[n] >> 10) + rowWidth[rowShift + trend],
              row + shakeY - rowHeight[rowShift + trend]);

      // Each block is 22 pixels tall.
      row += 22;
      index--;
      n--;
    }
    // spikeTimer counts down once per frame, so the lean fades over several frames.
    if (spikeTimer > 0) spikeTimer--;

    // The flash plays frames 0 to 5 of drawCommands as flashTime runs from 6 to 1.
    if (flashTime > 0) {
      // Frame offsets are 0, 21, ... 105, the last ending at byte 125 of the 126-byte table.
      int cmd = (6 - flashTime) * 21;
      flashTime--;

      int px = pathPos[pathLength - 1] + (trendOffsets[4] >> 10);
      layer.setColor(0xFFFF00);
      // Each frame draws three lines and up to three icons, placed from the top block's drawn x.
      for (int k = 0; k < 3; k++) {
        int o = cmd + k * 7;
        layer.drawLine(
                px + drawCommands[o + 3],
                top + drawCommands[o + 4],
                px + drawCommands[o + 5],
                top + drawCommands[o + 6]);
        // A negative icon index draws only the line.
        int t = drawCommands[o + 2];
        if (t >= 0) layer.drawImage(icons.getImage(128 + t), px + drawCommands[o],
                top + drawCommands[o + 1], 20);
      }
    }

    // Knocked-off blocks tilt by their current step frame times their direction; the former roof
    // block keeps its roof sprite.
    for (int i = 0; i < 5; i++) {
      if (unitTimer[i] >= 0)
        drawBlock(
            layer,
            (i == selectedUnit)
                ? -1
                : (6 + (stepFrame[unitTimer[i]] * unitDir[i])),
            unitX[i],
            unitY[i] + shakeY);
    }
  }

  /**
   * Draws the height meter, score counter, lives, combo bar and flying score labels, and turns
   * score changes into flying labels or a floating loss.
   */
  private void drawHud(Graphics layer) {
    tickCount++;

    int yOffset = 187;

    // The height meter is drawn only in building rounds, which have a real target.
    if (level > 0) {
      layer.setColor(0xFF0000);

      // Meter height is two pixels per target block, capped at 50 blocks; a target of 30 gives a
      // 60-pixel bar.
      int hp = (targetIndex > 50 ? 50 : targetIndex) << 1;

      layer.setColor(0x4490C5);
      layer.fillRect(159, 198 - hp - 1, 8, hp + 2);
      layer.setColor(0xCEF5FF);
      layer.drawRect(158, 198 - hp - 2, 8 + 1, hp + 3);
      layer.setColor(0x86DBFC);
      layer.drawRect(157, 198 - hp - 3, 8 + 3, hp + 5);
      layer.setColor(0x1470D8);
      layer.drawRect(156, 198 - hp - 4, 8 + 5, hp + 7);
      // The fill shows pathLength % 50 times two pixels, so 12 blocks fill 24 pixels.
      GameCanvas.drawImageClipped(icons.getImage(142), 159 + 1, 198 - ((pathLength % 50) << 1), 0, 0, 6, ((pathLength % 50) << 1));
      // The counter and its icon sit just above the meter's top.
      yOffset = 198 - hp - 14 + 3;
      layer.drawImage(icons.getImage(101), 156, yOffset - 3, 20);

      // The shown height stops at targetIndex.
      GameScreen.drawNumber(layer, host.smallDigitImage, 157, yOffset, pathLength > targetIndex ? targetIndex : pathLength, 3, true, 20, 4, 6);
    }
    // Shows the tower height for 5 frames after every fifth block; icon 97 for the first two
    // frames and then icon 98.
    if (noticeTimer > 0) {
      layer.drawImage(icons.getImage(noticeTimer > 3 ? 97 : 98), 176 - 32, yOffset, 3);
      noticeTimer--;
      GameScreen.drawNumber(layer, host.heightDigitImage, 176 - 32, yOffset - 5, pathLength, 0, false, 17, 11, 10);
    }

    // Score is recomputed every frame from the whole tower, so any landing or loss shows as a
    // difference from prevScore.
    int curScore = baseScore + computeScore();

    // The counter shows pendingScore, which lags curScore while labels fly.
    GameScreen.drawNumber(layer, host.digitImage, 18, 196, pendingScore, 0, false, 20, 9, 10);
    // A gain takes the first free label slot; if all four are in flight it goes straight to
    // pendingScore.
    if (prevScore != curScore) {
      if (prevScore < curScore) {
        // gained points fly from the top of the tower to the score counter
        for (int j = 0; j < 4; j++) {
          if (labelPoints[j] == 0) {
            labelPoints[j] = (curScore - prevScore);
            slotY[j] = 120;
            slotX[j] = pathPos[pathLength - 1] - 22;
            slotFrame[j] = 0;
            break;
          }
          if (j == 3) pendingScore += curScore - prevScore;
        }
      } else {
        // A loss shows as a floating number for four frames and leaves the counter at once.
        scoreDelta = (prevScore - curScore);
        scoreShow = 4;
        pendingScore -= scoreDelta;
      }

      prevScore = curScore;
    }

    // Icon 124 or 125 alternates every four frames.
    layer.drawImage(icons.getImage(124 + ((tickCount >> 2) & 1)), 2, 208 - 2, Graphics.BOTTOM | Graphics.LEFT);

    // lives
    icons.getImage(102);
    // Draws one life icon per remaining life, nine pixels apart.
    for (int i = 0; i < lives; i++) {
      layer.drawImage(icons.currentImage, 2 + (9 * i), 2, 20);
    }

    // falling icon of a lost life
    if (lostLifeY > 0) {
      // The lost-life icon accelerates by 2 each frame from a speed of 10, so it leaves the
      // 208-pixel screen after about ten frames.
      lostLifeY += lostLifeSpeed;
      lostLifeSpeed += 2;
      layer.drawImage(icons.getImage(103), 2 + 9 * lives, lostLifeY, 20);
      if (lostLifeY > 208) {
        lostLifeY = 0;
      }
    }

    // Combo bar height is comboTimer * 80 / 100, so a fresh combo of 100 fills 80 pixels, growing
    // up from y 107.
    if (comboTimer > 0) {
      layer.setColor(0xFFFFFF);
      layer.drawImage(icons.getImage(143), 5, 26, 20);
      // The bar shrinks from the top as comboTimer counts down.
      GameCanvas.drawImageClipped(icons.getImage(144), 5 + 1, 107 - comboTimer * 80 / 100, 0, 0, 7, comboTimer * 80 / 100);
    }

    // Each active label moves one step along the label path per frame.
    for (int k = 0; k < 4; k++)
      if (labelPoints[k] != 0) {
        if (labelIcon[slotFrame[k]] >= 0)
          layer.drawImage(icons.getImage(48 + labelIcon[slotFrame[k]]), slotX[k], slotY[k], 3);
        else GameScreen.drawNumber(layer, host.digitImage, slotX[k], slotY[k], labelPoints[k], 0, false, 17, 9, 10);

        slotFrame[k]++;
        // The shown score (pendingScore) rises when a label finishes its path, or at once when
        // all four labels are in flight. Losses are subtracted at once.
        if (slotFrame[k] >= labelSteps) {
          pendingScore += labelPoints[k];
          labelPoints[k] = 0;
        } else {
          // Steps with no vertical move slide sideways by labelDx.
          if (labelDy[slotFrame[k]] == 0) {
            slotX[k] += labelDx[slotFrame[k]];
          } else {
            // Vertical steps move by labelDy times 7.6 pixels.
            slotY[k] += labelDy[slotFrame[k]] * 76 / 10;
            // x then halves its distance to 16, so from 100 it moves to 58, then 37.
            slotX[k] -= (slotX[k] - 2 - 14) >> 1;
          }
        }
      }

    // The loss number starts at y 120 and rises 6 pixels per frame, to 102 by its last frame.
    if (scoreShow > 0) {
      // lost points float away
      int xe = GameScreen.drawNumber(layer, host.lossDigitImage, 88, 120 + (scoreShow - 4) * 6, scoreDelta, 0, false, 17, 9, 10);
      layer.drawImage(icons.getImage(94), xe, 120 + (scoreShow - 4) * 6 + 5, 10);
      scoreShow--;
    }
  }

  // draws the scrolling background and returns the scroll distance
  private int drawBackground(Graphics layer) {
    // extra is the world height of the tower top: 22 pixels per block up to seven blocks, then 11
    // per block, so ten blocks give 132 + 33 = 165.
    GameCanvas.fillScreen(0xC0F1B);
    // Beyond seven blocks the slide scroll is halved to match the halved per-block scroll; shakeY
    // jolts the view.
    int extra = (pathLength <= 1) ? 0 : (pathLength < 8 ? (pathLength - 1) * 22 : 11 * (pathLength - 7) + 132),
        scroll = extra + (shakeY - (pathLength < 8 ? slideOffset : (slideOffset >> 1))),
        screenY = 153 + scroll;

    // Background tiles are 55 pixels tall and stacked upward from y 153, tile 29 at the bottom;
    // tiles wholly below the view are skipped and the loop stops above it.
    for (int i = 0; i < 30; i++) {
      if ((i * 55) + 55 >= scroll) {
        if ((i * 55) >= scroll + 208) {
          break;
        }
        // Tile 30 - i - 1 keeps the bottom tile at the highest image index.
        layer.drawImage(host.uiImages.getImage(30 - i - 1), 0, screenY, 20);
      }
      screenY -= 55;
    }
    // The scroll is the world height at the screen's bottom edge; items convert between world and
    // screen with it.
    return scroll;
  }

  // isometric view of the building grid
  private void drawScene(Graphics layer, int selected) {
    // pulseTick wraps at 16 and flashFrame at 4, for the cursor pulse and roof blink.
    pulseTick++;
    pulseTick &= 15;
    flashFrame++;
    flashFrame &= 3;

    // origin places the ground art relative to the grid centre at 88,104 plus the pan.
    int originX = 88 + offsetX - 169,
        originY = 104 + offsetY - 88;
    layer.setColor(0x3CADE9);
    layer.fillRect(0, 0, 176, 208);

    icons.getImage(96);
    // Ground tiles form a 10 by 5 block of 34 by 36 pixels, leaving out the two top corners, which
    // the corner pieces drawn next fill.
    for (int i = 0; i < 10; i++) {
      for (int j = 0; j < 5; j++)
        if (!(j == 0 && (i == 0 || i == 10 - 1)))
          layer.drawImage(icons.currentImage, originX + 34 * i, originY + 36 * j, 20);
    }
    layer.drawImage(icons.getImage(87), originX, originY + 30, 20);
    layer.drawImage(icons.getImage(88), originX + 40 - 6, originY, 20);
    layer.drawImage(icons.getImage(89), originX + 188, originY, 20);
    layer.drawImage(icons.getImage(90), originX + 188 + 110, originY + 30, 20);

    layer.drawImage(icons.getImage(74), originX, originY + 94, 20);
    layer.drawImage(icons.getImage(75), originX + 81, originY + 94 + 68, 20);
    layer.drawImage(icons.getImage(76), originX + 169, originY + 94 + 68, 20);
    layer.drawImage(icons.getImage(77), originX + 169 + 88, originY + 94, 20);

    // One bit per active cell of the 8-wide index space, so up to 64 cells fit in a long.
    long mask = 0;
    for (int x = 0; x < gridCols; x++)
      for (int y = 0; y < gridRows; y++) { mask |= (1L << (x + (y << 3))); }

    // grid border lines
    layer.setColor(0x6DB402);
    // Lines along one axis join border corner i in the first row to the matching corner in the
    // last row; the corners come from setRotation.
    for (int i = 0; i <= gridCols; i++) {
      int a = i, b = i + (gridRows << 3);
      layer.drawLine(
          (int) ((cellBaseX[a] + (88L << 20)) >> 20) + offsetX,
          (int) ((cellBaseY[a] + (104L << 20)) >> 20) + offsetY - 6,
          (int) ((cellBaseX[b] + (88L << 20)) >> 20) + offsetX,
          (int) ((cellBaseY[b] + (104L << 20)) >> 20) + offsetY - 6);
    }

    // Lines along the other axis join the first and last corner of each row.
    for (int i = 0; i <= gridRows; i++) {
      int a = i << 3, b = gridCols + (i << 3);
      layer.drawLine(
          (int) ((cellBaseX[a] + (88L << 20)) >> 20) + offsetX,
          (int) ((cellBaseY[a] + (104L << 20)) >> 20) + offsetY - 6,
          (int) ((cellBaseX[b] + (88L << 20)) >> 20) + offsetX,
          (int) ((cellBaseY[b] + (104L << 20)) >> 20) + offsetY - 6);
    }

    // draw cells back to front
    while (mask != 0) {
      // Each pass draws the remaining cell with the smallest depth, that is, the one highest on
      // screen, so nearer cells overlap farther ones.
      long minD = Long.MAX_VALUE;
      int bestCell = -1;
      for (int k = 0; k < 64; k++) {
        if ((mask & (1L << k)) == 0) continue;
        if (cellDepth[k] < minD) { minD = cellDepth[k]; bestCell = k; }
      }
      // Stops if no bit is left in the grid range, though mask starts with only grid bits set.
      if (bestCell < 0) break;
      mask -= (1L << bestCell);
      drawCell(layer, bestCell, selected == bestCell);
    }

    // The selected cell gets a marker, its height and value for tower cells, and its name.
    if (selected >= 0) {
      // The marker sits above the cell's projected centre, raised by the building height plus 20.
      int ux = (int) ((cellScreenX[selected] + (88L << 20)) >> 20) + offsetX,
          uy = (int) ((cellDepth[selected] + (104L << 20)) >> 20) + offsetY - cellHeight[selected] - 20;
      layer.drawImage(icons.getImage(99), ux, uy, 33);

      // Height and value are shown only for tower types 1 to 5.
      if (cellType[selected] > 0 && cellType[selected] <= 5) {
        GameScreen.drawNumber(layer, host.cellDigitImage, ux - 19, uy - 18, cellHeight[selected], 0, false, 20, 4, 6);
        GameScreen.drawNumber(layer, host.cellDigitImage, ux + 11, uy - 18, cellValue[selected], 0, false, 20, 4, 6);
      }
      layer.setColor(0);
      // Building names are the even text lines, indexed by type times two.
      String infoText = cellType[selected] > 0 ? text.getLine(cellType[selected] * 2) : "空地";
      layer.drawString(infoText, ux, uy - 41, 17);

      // keep the selected cell on screen
      if (ux < 30) offsetX += 4;
      // The pan moves 4 pixels per frame until the selected cell is back inside the margins.
      if (ux > 176 - 30) offsetX -= 4;
      if (uy < 71) offsetY += 4;
      if (uy + cellHeight[selected] + 40 > 189) offsetY -= 4;
    }

    // State 49 adds six fixed icons around the screen edges.
    if (GameScreen.currentState == 49) {
      layer.drawImage(icons.getImage(47), 88, 37, 3);
      layer.drawImage(icons.getImage(42), 88, 179, 3);
      layer.drawImage(icons.getImage(43), 10, 104, 3);
      layer.drawImage(icons.getImage(45), 166, 104, 3);
      layer.drawImage(icons.getImage(46), 10, 179, 3);
      layer.drawImage(icons.getImage(44), 166, 179, 3);
    }
  }

  /**
   * Draws and animates the items in one lane; paintGame calls it with lane -1 before the tower and
   * lane 1 after it, so items pass behind or in front.
   */
  private void drawItems(Graphics layer, int scroll, int lane) {
    int used = 0;
    // Items in the given lane are drawn highest itemY first, and the used bits keep each slot to
    // one draw per call. The draw also advances the item's motion, so each item moves only in the
    // call for its lane.
    for (int j = 0, n; j < 4; j++) {
      // Each pass finds the unused item with the highest itemY among those in this lane.
      int best = Integer.MIN_VALUE, key = -1;
      for (int i = 0; i < 4; i++) {
        if (itemSlot[i] >= 0)
          if ((used & (1 << i)) <= 0)
            if (spawnLane[itemSlot[i]] == lane)
              if (itemY[i] > best) {
                best = itemY[i];
                key = i;
              }
      }
      // Stops when every item in the lane has been drawn.
      if (key < 0) break;

      n = itemSlot[key];
      // The item's animation frame is its spawn's first frame plus its step.
      int frame = itemStep[key] + spawnFrames[n];

      used = used | (1 << key);
      itemHits[key]++;
      // Movement is per draw: x by frameDx times the item's direction, and y (world height) by
      // frameDy.
      itemX[key] += frameDx[frame] * itemDir[key];
      itemY[key] += frameDy[frame];

      // Screen y is 208 - (itemY - scroll), so an item at world height scroll sits at the bottom
      // edge; cellX/Y give each image's offset.
      layer.drawImage(icons.getImage(0 + spawnCell[n] + frameImage[frame]),
              itemX[key] + cellX[spawnCell[n] + frameImage[frame]],
              208 - (itemY[key] - scroll) + cellY[spawnCell[n] + frameImage[frame]],
              20);

      // A frame shows for frameHold[frame] draws. After spawnHold steps the slot is freed (-1).
      if (itemHits[key] >= frameHold[frame]) {
        itemHits[key] = 0;
        itemStep[key]++;
        if (itemStep[key] >= spawnHold[n]) itemSlot[key] = -1;
      }
    }
  }

  /**
   * Builds a mask of spawns due this tick whose height range suits the view, then fills free item
   * slots from it at random.
   */
  private void spawnItems(int scroll) {
    spawnTick++;

    int mask = 0;
    // Ready spawns are kept as bits of an int.
    for (int i = 0; i < entityCount; i++) {
      // A spawn is due only when spawnTick is a multiple of its period.
      if ((spawnTick % spawnPeriod[i]) == 0)
        switch (spawnKind[i]) {
          case 4:
            // Kind 4 needs the bottom edge of the view within its height range.
            if (spawnMinY[i] > scroll || spawnMaxY[i] < scroll) continue;
            break;
          case 8:
            // Kind 8 spawns regardless of height.
            break;
          default:
            // Other kinds need their height range to overlap the visible band scroll..scroll+208.
            if ((spawnMinY[i] > scroll + 208) || (spawnMaxY[i] < scroll)) continue;
            break;
        }
      else continue;
      mask = mask | (1 << i);
    }

    // Each free slot takes one ready spawn, and each spawn fills at most one slot per tick.
    for (int i = 0; i < 4; i++) {
      if (mask == 0) break;
      if (itemSlot[i] < 0) {
        // pick a random ready spawn, searching forward then backward
        int start = GameCanvas.randomRange(0, entityCount - 1);
        // The forward search from a random start, then backward, finds a ready spawn whenever the
        // mask has one.
        int candidate = -1;
        for (int k = start; k < entityCount; k++) {
          if ((mask & (1 << k)) != 0) { candidate = k; break; }
        }
        if (candidate < 0)
          for (int k = start - 1; k >= 0; k--) {
            if ((mask & (1 << k)) != 0) { candidate = k; break; }
          }

        // An empty result also ends the filling.
        if (candidate < 0) break;
        mask -= 1 << candidate;

        // A random direction, kept only by kind 3; kinds 1 and 2 override it.
        itemDir[i] = ((GameCanvas.nextRandom() & 1) == 1) ? (byte) 1 : (byte) -1;

        // Kind 1 enters from the right edge heading left, kind 2 from the left heading right, kind
        // 3 from a random side, each at a random height within both its range and the view.
        switch (spawnKind[candidate]) {
          case 1: itemX[i] = 176;
            itemY[i] = GameCanvas.randomRange(Math.max(scroll, spawnMinY[candidate]), Math.min(spawnMaxY[candidate], scroll + 208));
            itemDir[i] = -1;
            break;
          case 2: itemX[i] = 0;
            itemY[i] = GameCanvas.randomRange(Math.max(scroll, spawnMinY[candidate]), Math.min(spawnMaxY[candidate], scroll + 208));
            itemDir[i] = 1;
            break;
          case 3: itemX[i] = (itemDir[i] == 1 ? 0 : 176);
            itemY[i] = GameCanvas.randomRange(Math.max(scroll, spawnMinY[candidate]), Math.min(spawnMaxY[candidate], scroll + 208));
            break;
          // Kind 4 starts at the bottom edge of the view and kind 8 at the top edge, both at a
          // random x from 16 to 160.
          case 4: itemX[i] = GameCanvas.randomRange(16, 160); itemY[i] = scroll; break;
          case 8: itemX[i] = GameCanvas.randomRange(16, 160); itemY[i] = scroll + 208; break;
          default:
            break;
        }

        // The slot is filled last; other kinds leave itemX and itemY as they were.
        itemSlot[i] = (byte) candidate;
        itemStep[i] = 0;
        itemHits[i] = 0;
      }
    }
  }

  // shows each hint message only once, remembered in a stored bit mask
  private void recordMilestone(int field) {
    // Field 40 uses bit 0, 41 bit 1 and 42 bit 2 of the stored mask.
    int flags = GameCanvas.readBits(9028, 0);

    // Once a message's bit is set it is never shown again, so the call made every frame by
    // paintGame only reads storage after the first time.
    if ((flags & (1 << (field - 40))) > 0) return;
    message = text.getLine(field);
    messageLine = 1;
    GameScreen.requestState(23);

    // The bit is saved at once so the message stays shown-once even after a restart.
    GameCanvas.writeBits(flags | (1 << (field - 40)), 9028, 0);
    GameCanvas.saveRecords();
  }

  // ===========================================
  // Tower Game Screens
  // ===========================================

  public final void paintDialog(Graphics g) {
    // Draws the frozen round behind the message box.
    drawBackground(g);
    drawCrane(g);
    drawTower(g);
    drawHud(g);

    // Confirmation is possible only when drawMessage reports the last line visible.
    boolean confirmed = drawMessage(g, 27, 20);
    if (confirmed) GameScreen.drawLeftButton("确定", 0xFFFFFF);
    // Any confirm key returns to play once the whole message has been seen.
    switch (GameCanvas.savedKey) {
      case -7:
      case -6:
      case 53:
        if (confirmed) GameScreen.requestState(16);
        break;
      default: break;
    }
  }

  /**
   * Layers are background, back-lane items, crane, tower, front-lane items, then the HUD; new
   * items spawn after drawing so they first appear next frame.
   */
  public final void paintGame(Graphics g) {
    int baseY = drawBackground(g);
    drawItems(g, baseY, -1);
    drawCrane(g);
    drawTower(g);
    drawItems(g, baseY, 1);
    spawnItems(baseY);

    drawHud(g);
    // Offers the shown-once hint for field 41 every frame.
    recordMilestone(41);
  }

  /**
   * Pause menu with three choices: 0 resumes, 1 toggles sound, 2 ends the round; left and right
   * wrap the choice and start the slide.
   */
  public final void runMenu(Graphics g) {
    switch (GameCanvas.savedKey) {
      case -7:
        GameScreen.requestState(16);
        break;
      case -6:
      case -5:
      case 53:
        // menuSel 2 ends the round immediately with the tower as it stands.
        switch (menuSel) {
          case 0:
            GameScreen.requestState(16);
            break;
          case 1: GameCanvas.toggleSound(host.soundClick); break;
          case 2: endRound(); break;
          default: break;
        }
        break;
      // The slide direction is set only when no slide is running.
      case -4:
      case 54:
        menuSel = GameCanvas.wrapIncrement(menuSel, 3, true);
        if (menuShift == 0) menuShift = -1;
        break;
      case -3:
      case 52:
        menuSel = GameCanvas.wrapDecrement(menuSel, 3, true);
        if (menuShift == 0) menuShift = 1;
        break;
    }
    // The rope keeps moving along its path while paused.
    drawBackground(g);
    frame++;
    frame %= pathFrames;
    drawCrane(g);
  }

  /**
   * Scrolls down the finished tower while counting up the results, and leaves on a confirm key.
   */
  public final void paintResults(Graphics g) {
    animTick++;

    // With one block or none there is nothing to scroll, so scrollPos is pinned to 0.
    if (drawCount <= 1) scrollPos = 0;

    // background scrolls down the finished tower
    int extra = (drawCount <= 1) ? 0 : (drawCount < 8 ? 22 * (drawCount - 1) : 11 * (drawCount - 7) + 132),
        scroll = extra - (drawCount < 8 ? scrollPos : scrollPos >> 1),
        screenY = 153 + scroll;
    // Same tiling as drawBackground, using the scroll for the block that drawCount points at.
    for (int i = 0; i < 30; i++) {
      if ((i * 55) + 55 >= scroll) {
        if ((i * 55) > scroll + 208) {
          break;
        }
        g.drawImage(host.uiImages.getImage(30 - i - 1), 0, screenY, 20);
      }
      screenY -= 55;
    }

    // Blocks are drawn untilted, from the top block down, starting from the row that matches
    // drawCount.
    int y = 120 - (scrollPos + (pathLength - drawCount) * 22);
    // Only rows above the screen bottom are drawn.
    for (int i = pathLength - 1; y < 208 && i >= 0; i--, y += 22) drawBlock(g,
            (i == targetIndex) ? -1 : 6, pathPos[i] + rowWidth[rowShift], y - rowHeight[rowShift]);

    // Building rounds of levels 1 to 6 and endless mode show height, score and perfect hits;
    // levels 7 and above show only a roof icon.
    if (level < 7) {
      g.drawImage(icons.getImage(127), 5, 76, 20);

      // After 16 frames the full numbers show.
      if (animTick > 16) {
        GameScreen.drawNumber(g, host.resultDigitImage, 159, 97, Math.min(targetIndex, pathLength), 0, false, 24, 14, 15);
        GameScreen.drawNumber(g, host.resultDigitImage, 159, 77, scoreCache, 0, false, 24, 14, 15);
        GameScreen.drawNumber(g, host.resultDigitImage, 159, 117, hitCount, 0, false, 24, 14, 15);
        // Endless mode marks each beaten record with a blinking icon; building rounds show the
        // roof earned, icon 104 + bonusTier.
        if (level <= 0) {
          // blinking marks on new records
          GameScreen.menuFrame++;
          GameScreen.menuFrame &= 7;
          for (int o = 0; o < 3; o++) {
            if ((newRecords & (1 << o)) > 0) g.drawImage(icons.getImage(120 + (GameScreen.menuFrame < 4 ? GameScreen.menuFrame : 0)), 157, 71 + 20 * o, 20);
          }
        } else {
          // bonusTier is 0 to 3, selecting icons 104 to 107.
          g.drawImage(icons.getImage(104 + bonusTier), 145, 157, 3);
        }
      } else {
        // numbers count up during the first frames
        GameScreen.drawNumber(g, host.resultDigitImage, 159, 97, Math.min(targetIndex, pathLength) * animTick >> 4, 0, false, 24, 14, 15);
        // Count-up shows value * animTick / 16, so a score of 800 shows 400 at frame 8.
        GameScreen.drawNumber(g, host.resultDigitImage, 159, 77, (scoreCache) * animTick >> 4, 0, false, 24, 14, 15);
        GameScreen.drawNumber(g, host.resultDigitImage, 159, 117, (hitCount * animTick >> 4), 0, false, 24, 14, 15);
      }
    } else {
      // Levels 7 and above show icon 105 when the roof was reached, else 104.
      g.drawImage(icons.getImage((bonusTier > 0 ? 105 : 104)), 145, 104, 3);
    }

    // Scrolls 4 pixels per frame and moves to the next block every 22 pixels, about every six
    // frames.
    scrollPos += 4;
    if (scrollPos >= 22) {
      scrollPos -= 22;
      drawCount--;
    }
    // Any of the four confirm or soft keys leaves the results.
    boolean exit = false;
    switch (GameCanvas.savedKey) {
      case -7: case -6:
      case -5:
      case 53: exit = true; break;
    }
    // Building rounds save the cell if the tower has blocks: levels below 7 always, levels 7 and
    // above only when the roof was reached. Endless mode goes to state 64.
    if (exit) {
      if (level > 0) {
        // An empty tower builds nothing and returns to state 49.
        if (pathLength == 0)
          GameScreen.requestState(49);
        else if (level < 7) {
          saveCell();
          GameScreen.requestState(51);
        } else if (bonusTier > 0) {
          saveCell();
          GameScreen.requestState(51);
        } else GameScreen.requestState(49);
      } else GameScreen.requestState(64);
    }
  }

  /**
   * Key handler for the stacking round: soft key -6 opens the pause menu, 0 ends the round, 5 or
   * fire drops the block.
   */
  public final void handleKey() {
    int key = GameCanvas.savedKey;
    switch (key) {
      // The pause menu opens with choice 0 and no slide running.
      case -6: menuSel = 0; menuShift = 0; GameScreen.requestState(20); return;
      // Key 0 ends the round at once with the tower as it stands.
      case 48:
        endRound();
        break;
      case 53: case -5:
        // drop the block hanging from the swinging rope
        if (!dropping) {
          // This is the same rope-end formula as drawCrane, so the block is released exactly
          // where it was drawn.
          int phaseBit = phase >> 3,
              offsetX = (phaseBit & 1) * ((phaseBit & 2) - 1),
              baseX = pathX[frame] + 88 + offsetX,
              baseY = 48 - pathY[frame];

          // Releasing starts the fall at 2 pixels per tick; tick accelerates it.
          dropX = baseX;
          dropY = baseY;
          // The return skips the rest of the switch once the block is released.
          dropSpeed = 2;
          dropping = true;
          return;
        }
        break;
    }
  }

  /**
   * Scores the whole tower from scratch: 4 for the first block, then each block by its offset from
   * the one below, times a multiplier that grows every 20 blocks.
   */
  private int computeScore() {
    switch (pathLength) {
      case 0: return 0;
      case 1: return 2 + 2;
      default:
        // bonusTier is reset on every call and set again only if the tower reaches the final
        // block.
        int pts = 2 + 2;
        bonusTier = 0;
        // n is 1 for blocks 1 to 19 and 2 for blocks 20 to 39.
        for (int i = 1, distance; i < pathLength; i++) {
          distance = Math.abs(pathPos[i] - pathPos[i - 1]);
          // For levels 7 to 10 both tier tests fail, since the tiers stop at 5, so the roof tables
          // are never indexed and the roof gives five times the level, with bonusTier 1.
          int n = 1 + i / 20;
          // The final block multiplies n by level * 15 for gold, *10 for silver, else *5, if that
          // tier is unlocked and the points so far reach its roof score; level 2, block 20, gold,
          // exact fit gives 2 * 30 * 4 = 240.
          if (i == targetIndex) {
            if (goldTier >= level && pts + baseScore >= goldRoofScore[level]) {
              n = n * level * 15; bonusTier = 3;
            }
            else if (silverTier >= level && pts + baseScore >= silverRoofScore[level]) {
              n = n * level * 10; bonusTier = 2;
            }
            else {
              n = n * level * 5; bonusTier = 1;
            }
          }
          // Offset bands: 8 or more scores 1, 5 to 7 scores 2, 1 to 4 scores 3, an exact fit
          // scores 4, each times n.
          if (distance >= 8) {
            pts += 1 * n;
          } else if (distance >= 5) {
            pts += 2 * n;
          } else if (distance >= 1) {
            pts += 3 * n;
          } else {
            if (distance == 0) pts += 4 * n;
          }
        }
        return pts;
    }
  }

  /**
   * Difficulty from 0 to 10: the average offset between neighbouring blocks plus one per ten
   * blocks.
   */
  private int computeDifficulty() {
    if (pathLength == 0) return 0;
    int damage = 0;
    for (int i = 1; i < pathLength; i++) {
      damage += Math.abs(pathPos[i] - pathPos[i - 1]);
    }
    // Towers of up to 14 blocks have the average capped by levelDensity; 20 blocks with total
    // offset 60 give 3 + 2 = 5.
    int avg = pathLength > 14 ? (damage / pathLength)
            : Math.min(levelDensity[pathLength], (damage / pathLength));
    int trend = pathLength / 10, difficulty = avg + trend;
    return Math.min(10, difficulty);
  }

  // sways the top of the tower back and forth
  private void updateSway() {
    // Sway amplitude runs from dmg pixels at the lowest tracked block to 2 * dmg at the top; speed
    // sets how many ticks a swing takes.
    int dmg = computeDifficulty(),
        min = dmg,
        max = dmg << 1,
        speed = (2 * dmg + 10) / 3;
    // pick marks that the current phase is done and trendStep should advance.
    boolean pick = false;
    // The hold at each extreme lasts two ticks, then the next phase begins.
    if (trendCooldown > 0) {
      trendCooldown--;
      pick = (trendCooldown == 0);
    } else
      switch (trendStep) {
        // Phase 0 swings every tracked block out to its positive amplitude, clamping there.
        case 0:
          for (int i = 0; i <= 4; i++) {
            // Block i's amplitude is min + (max - min) * i / 4; with dmg 4, speed 6, and the top
            // block moves 8192 / 6 = 1365 units (about 1.3 pixels) per tick.
            int o = ((max - min) * i / 4) + min;
            // Offsets are in 1/1024 pixel units, matching the >> 10 used when drawing.
            trendOffsets[i] += ((o << 10) / speed);
            if (trendOffsets[i] >= (o << 10)) trendOffsets[i] = (o << 10);
          }
          // Only the lowest tracked block is tested to end each phase.
          pick = trendOffsets[0] >= (min << 10);
          // Returning here leaves trendStep unchanged until the hold ends.
          if (pick) { trendCooldown = 2; return; }
          break;
        // Phase 1 swings back until the lowest block passes 0; offsets are not clamped here.
        case 1:
          for (int i = 0; i <= 4; i++) {
            int o = ((max - min) * i / 4) + min;
            trendOffsets[i] -= ((o << 10) / speed);
          }
          // With dmg 0 every step is 0 and this test passes at once, so the phases cycle without
          // moving.
          pick = trendOffsets[0] <= (0);
          break;
        case 2:
          for (int i = 0; i <= 4; i++) {
            int o = ((max - min) * i / 4) + min;
            trendOffsets[i] -= ((o << 10) / speed);
            if (trendOffsets[i] <= -(o << 10)) trendOffsets[i] = -(o << 10);
          }
          // Phase 2 mirrors phase 0 on the negative side and then holds.
          pick = trendOffsets[0] <= -(min << 10);
          if (pick) { trendCooldown = 2; return; }
          break;
        case 3:
          for (int i = 0; i <= 4; i++) {
            int o = ((max - min) * i / 4) + min;
            trendOffsets[i] += ((o << 10) / speed);
          }
          pick = trendOffsets[0] >= (0);
          break;
      }
    // trendStep cycles 0 to 3 and back to 0.
    if (pick) {
      trendStep++;
      trendStep &= 3;
    }
  }

  /**
   * Freezes the round's results and hands over to the results screen.
   */
  private void endRound() {
    // A combo still in progress counts toward peakCombo.
    if (comboPending > 0) {
      peakCombo = Math.max(comboPending, peakCombo);
      comboPending = 0;
    }
    // The final score is fixed here, and paintResults and saveCell use this cached value.
    scoreCache = baseScore + computeScore();
    actionTimer = 0;
    // The results scroll starts at the top block.
    drawCount = pathLength;
    scrollPos = 0;
    animTick = 0;
    // Only endless mode keeps records, each replaced when beaten.
    if (level == 0) {
      // records: score, height, perfect hits
      newRecords = 0;
      // Record slots: 0 is score, 1 is height, 2 is perfect hits. A set bit in newRecords marks a
      // new record to blink on the results screen.
      if (GameCanvas.readBits(8644, 1) < pathLength) {
        newRecords |= (1 << 1);
        GameCanvas.writeBits(pathLength, 8644, 1);
      }
      if (GameCanvas.readBits(8644, 0) < scoreCache) {
        newRecords |= (1 << 0);
        GameCanvas.writeBits(scoreCache, 8644, 0);
      }
      if (GameCanvas.readBits(8644, 2) < hitCount) {
        newRecords |= (1 << 2);
        GameCanvas.writeBits(hitCount, 8644, 2);
      }
      GameCanvas.saveRecords();
    }
    // State 56 follows; paintResults later picks the next screen.
    GameScreen.requestState(56);
  }

  // ===========================================
  // Game Logic
  // ===========================================

  public final void tick() {
    // Runs one frame of round logic: effects and animations always advance, but drops, landings
    // and round end are handled only in play states when no slide is running.
    if (shakeTime > 0) {
      // The sign alternates with the parity of shakeTime: odd frames push shakeY down by 1 to 3
      // pixels and even frames push it up. The screen therefore jolts back and forth for the 7
      // frames set by resetShake.
      shakeY = 1 - ((shakeTime & 1) << 1) > 0 ? GameCanvas.randomRange(shakeY + 1, 3 + shakeY)
              : GameCanvas.randomRange(shakeY - 3, shakeY - 1);
      shakeTime--;
    } else shakeY = 0;

    // When the combo window closes the pending count is folded into peakCombo.
    if (comboTimer > 0) {
      comboTimer--;
      if (comboTimer == 0) {
        peakCombo = Math.max(comboPending, peakCombo);
        comboPending = 0;
      }
    }
    // The rope path keeps cycling every tick.
    frame++;
    frame %= pathFrames;

    // The rope-top jiggle advances only in state 16.
    if (GameScreen.currentState == 16) {
      phase++;
      phase &= 31;
    }

    boolean unitActive = false;

    // Knocked-off blocks step through the step tables and are freed after stepCount steps.
    for (int i = 0; i < 5; i++) {
      if (unitTimer[i] >= 0) {
        unitActive = true;
        // The timer is advanced before use, so step 0 of the tables is never applied.
        unitTimer[i]++;
        if (unitTimer[i] >= stepCount) {
          if (selectedUnit == i) selectedUnit = -1;
          unitTimer[i] = -1;
        } else {
          // Horizontal steps follow the block's fall direction.
          unitX[i] += stepDelta[unitTimer[i]] * unitDir[i];
          unitY[i] += stepDy[unitTimer[i]];
        }
      }
    }

    // Sway runs every tick, even during slides.
    updateSway();

    // A tower-growth slide closes 4 pixels a tick (22, 18, ... 2 then 0) and a shrink slide 5; no
    // new drop is handled until it ends, and ending it clears dropping.
    if (slideOffset > 0) {
      slideOffset -= 4;
      if (slideOffset <= 0) {
        slideOffset = 0;
        dropping = false;
      }
      return;
    } else if (slideOffset < 0) {
      // A slide of -66 for three knocked-off blocks takes about 14 ticks.
      slideOffset += 5;
      if (slideOffset >= 0) {
        slideOffset = 0;
        dropping = false;
      }
      return;
    }

    // Round logic runs only in states 16 and 32.
    if (GameScreen.currentState == 16 || GameScreen.currentState == 32) {
      // After the last life, the round ends only once the falling-life icon has left the screen
      // (lostLifeY back to 0).
      if (lives <= 0) { if (lostLifeY == 0) endRound(); return; }
      // The round ends once the final block is placed and all knocked-off blocks have finished
      // falling.
      if (pathLength > targetIndex) {
        if (!unitActive) endRound();
        return;
      }
    } else return;

    // The block falls 2, 6, 10, 14, then 16 pixels a tick, capped at 16.
    if (dropping) {
      dropY += dropSpeed;
      dropSpeed += 4;
      if (dropSpeed > 16) dropSpeed = 16;

      // fell off the screen
      if (dropY >= 208) {
        // A block that reaches the screen bottom costs a life and breaks the streak.
        GameCanvas.playSound(host.soundCrash);
        resetShake();
        streak = 0;
        lives--;
        lostLifeY = 2;
        lostLifeSpeed = 10;
        dropping = false;
        return;
      }

      // From y 98, each 22-pixel band is a row counted down from the top block: row 0 is y 98 to
      // 119.
      if (dropY >= 98) {
        // Row 1 covers y 120 to 141, the band the first block settles in.
        int row = (dropY - 98) / 22;

        if (pathLength == 0) {
          // The first block only settles when it reaches the second row band (dropY 120..141).
          // Until then it keeps falling.
          if (row == 1) {
            pathPos[pathLength] = dropX;
            pathLength++;
            dropping = false;
            GameCanvas.playSound(host.soundLand);
            resetShake();
          }
          return;
        }
        // A block lower than the stack's height has nothing to hit in that row and keeps falling.
        if (row >= pathLength) {
          return;
        }

        // Row 0 is the top block, and trendOffsets[4] is the top block's sway. dropY stays below
        // 208 here, so row = (dropY - 98) / 22 is at most 4 and 4 - row stays in range.
        int n = trendOffsets[4 - row],
            screenXQ = pathPos[pathLength - row - 1],
            realX = screenXQ + (n >> 10);

        // A block more than 22 pixels off the block in its row passes it and keeps falling.
        if (!GameCanvas.inRange(dropX - realX, -22, 22)) { return; }

        // Only a block meeting the top block within 10 pixels lands; any other contact is a miss.
        boolean hitSign = false;
        if (row == 0)
          hitSign = GameCanvas.inRange(dropX - realX, -10, 10);

        if (hitSign) {
          // Every 50 landings in a row give an extra life.
          streak++;
          if (streak >= 50) {
            streak = 0;
            lives++;
          }

          // perfect placement
          if (hitSign = GameCanvas.inRange(dropX - realX, -1, 1)) {
            // A perfect hit inside the combo window adds a bonus growing with the combo count: 12
            // blocks and the third hit give 2 * 4 * 3 = 24.
            if (comboTimer > 0) {
              comboPending++;
              // No combo bonus is given for the final block.
              if (pathLength < targetIndex) baseScore += (pathLength / 10 + 1) * (comboPending + 1) * comboPending;
            }

            GameCanvas.playSound(host.soundHit);

            // A perfect hit snaps the stored x to the block below, so computeScore sees an exact
            // fit.
            pathPos[pathLength] = (screenXQ);
            hitCount++;
            // Each perfect hit restarts the 100-tick combo window and the six-frame flash.
            flashTime = 6;
            comboTimer = 100;
            if (GameScreen.currentState == 16) recordMilestone(40);
          } else {
            GameCanvas.playSound(host.soundLand);
            // The stored position excludes the current sway, so adding trendOffsets back when
            // drawing puts the block exactly at dropX.
            pathPos[pathLength] = (dropX - (n >> 10));
          }
          // The lean lasts about as many frames as the offset in pixels.
          spikeTimer = Math.abs(pathPos[pathLength] - pathPos[pathLength - 1]);

          // The block count rises before the notice check, so the badge shows at heights 5, 10, 15
          // and so on.
          pathLength++;
          if (pathLength % 5 == 0) noticeTimer = 5;
          // A 22-pixel slide scrolls the view to the new top, and dropping stays true until it
          // ends.
          slideOffset = 22;
          // Sway slots shift down one block so each offset stays with its block as the new block
          // takes index 4.
          for (int j = 0; j < 4; j++) {
            trendOffsets[j] = trendOffsets[j + 1];
          }
          // The new block keeps its drawn x: a perfect hit stores the block below's x and carries
          // dropX - screenXQ as sway; otherwise it inherits the old top's sway.
          trendOffsets[4] = hitSign ? ((dropX - screenXQ) << 10) : n;
          return;
        }

        // missed: the block and some blocks below it fall off
        streak = 0;
        // A miss costs a life and starts the falling-life icon.
        GameCanvas.playSound(host.soundCrash);
        lives--;
        lostLifeSpeed = 10;
        lostLifeY = 2;
        // The dropped block flies off to the side it hit from.
        int dir = (dropX - realX) > 0 ? 1 : -1;
        // The dropped block becomes a falling effect, with the roof sprite if it was the final
        // block.
        spawnEffect(dropX, row * 22 + 98, dir, targetIndex == pathLength);
        dropping = false;
        int dropped = 0;
        // Up to three blocks below the top may be knocked off, top first.
        for (int i = 1; i <= 3; i++) {
          // The bottom block is never knocked off.
          if (pathLength - i <= 0) break;
          // In a row-0 miss, knocking stops at the first block within 2 pixels of the block under
          // it; misses lower down knock off blocks whatever their alignment.
          if (row == 0 && GameCanvas.inRange(pathPos[pathLength - i] - pathPos[pathLength - i - 1], -2, 2))
            break;

          dir = (pathPos[pathLength - i] - pathPos[pathLength - i - 1]) > 0 ? 1 : -1;

          // Knocked-off blocks start at their own row's height and fall to the side they overhung.
          spawnEffect(pathPos[pathLength - i], 98 + 22 * i, dir, false);
          dropped++;
          // Sway slots shift up so each keeps matching its block, with 0 for the newly exposed
          // lowest slot.
          for (int j = 4; j > 0; j--) {
            trendOffsets[j] = trendOffsets[j - 1];
          }
          trendOffsets[0] = 0;
        }

        resetShake();
        // pathLength drops by the number of knocked-off blocks, and the negative slide scrolls the
        // view down to the new top.
        pathLength -= dropped;
        slideOffset = -22 * dropped;

        // Offers the shown-once hint for field 42.
        recordMilestone(42);
      }
    }
  }

  /**
   * Takes the first free of 5 effect slots and does nothing when all are busy. target marks it as
   * the target block, drawn with the level's sprite.
   */
  private void spawnEffect(int x, int y, int dir, boolean target) {
    // Setting the timer to 0 claims the slot; tick frees it after stepCount steps.
    for (int k = 0; k < 5; k++) {
      if (unitTimer[k] < 0) {
        unitX[k] = x;
        unitY[k] = y;
        unitTimer[k] = 0;
        unitDir[k] = (byte) dir;

        if (target) {
          selectedUnit = k;
        }
        break;
      }
    }
  }

  /**
   * Starts a seven-frame jolt that tick plays out.
   */
  private void resetShake() { shakeTime = 7; shakeY = 0; }

  // ===========================================
  // Builder Mini-Game
  // ===========================================

  public final void setLevel(int lvl) {
    // Starts a new city of levelIndex by levelIndex cells with nothing built and the first tier
    // unlocked.
    this.levelIndex = lvl;
    cellType = new byte[64];
    cellHeight = new byte[64];
    cellFlag = new byte[64];
    cellValue = new int[64];

    unlockedBits = 0;
    unlockStage = 1;
    silverTier = 0;
    goldTier = 0;

    // Unlike loadState, the grid size here is not capped at 6.
    gridCols = levelIndex;
    gridRows = levelIndex;
    totalScore = 0;
    // Reprojects the grid for the new size at the resting angle.
    setRotation(10);

    bonusTier = 0;
    level = 0;
    scoreCache = 0;
    // Shows the level's text, then moves to state 49.
    showMessage(text.getLine(21 + levelIndex), 49);
  }

  // a building of tier t needs a neighbour of every lower tier
  private boolean canPlace(int col, int row, int t) {
    // Only empty cells can be built on.
    if (cellType[col + (row << 3)] != 0) return false;
    // Tier 3 at a cell needs a tier-1 and a tier-2 neighbour among its four sides; cells outside
    // the grid count as empty.
    for (int i = 1; i < t; i++) {
      if (cellType(col - 1, row) != i && cellType(col + 1, row) != i && cellType(col, row - 1) != i && cellType(col, row + 1) != i) return false;
    }
    return true;
  }

  /**
   * Cursor selection on the grid for the chosen building: confirm starts a round or a demolition,
   * arrows move the cursor with wrap-around.
   */
  public final void runBuild(Graphics g) {
    // The cursor cell uses the same col + (row << 3) index as the cell arrays.
    int cell = cursorCol + (cursorRow << 3),
        key = GameCanvas.savedKey;

    switch (key) {
      case -7: GameScreen.requestState(49); break;
      case -6: case -5: case 53:
        switch (buildChoice) {
          case 1: case 2: case 3: case 4: case 5:
            // Towers need an empty cell with the required neighbours; the round's target is ten
            // blocks per tier.
            if (canPlace(cursorCol, cursorRow, buildChoice))
            {
              GameCanvas.playSound(host.soundClick);
              // Tier 3 starts init(30, 3), a 31-block round at level 3.
              init(buildChoice * 10, buildChoice);
              GameScreen.requestState(16);
            }
            else {
              GameCanvas.playSound(host.soundCrash);
              showMessage("不能建在这里!!" + text.getLine(0 + buildChoice * 2 + 1), 50);
            }
            break;
          // Choice 6 demolishes any non-empty cell.
          case 6:
            if (cellType[cell] > 0) {
              actionTimer = 0;
              GameScreen.requestState(55);
            }
            break;
          // Special buildings only need an empty cell.
          case 7: case 8: case 9: case 10:
            if (cellType[cell] == 0) {
              GameCanvas.playSound(host.soundClick);
              // paintBuildMenu moves on to the cursor only for a special choice whose unlocked bit
              // is set, so this subtraction clears that bit.
              unlockedBits -= (1 << (buildChoice - 7));
              // Choice 7 starts a 10-block round at level 7, choice 10 a 40-block round at level
              // 10.
              init((buildChoice - 7 + 1) * 10, buildChoice);
              GameScreen.requestState(16);
            }
            break;
        }
        break;
      case -4: case 54:
        // Cursor moves wrap within the active grid.
        cursorCol = GameCanvas.wrapIncrement(cursorCol, gridCols, false);
        GameCanvas.playSound(host.soundMenu);
        break;
      case -3: case 52:
        cursorCol = GameCanvas.wrapDecrement(cursorCol, gridCols, false);
        GameCanvas.playSound(host.soundMenu);
        break;
      case -2: case 56:
        cursorRow = GameCanvas.wrapIncrement(cursorRow, gridRows, false);
        GameCanvas.playSound(host.soundMenu);
        break;
      case -1: case 50:
        cursorRow = GameCanvas.wrapDecrement(cursorRow, gridRows, false);
        GameCanvas.playSound(host.soundMenu);
        break;
    }
    // The scene is drawn after input, so the cursor and rotation changes show in the same frame.
    GameCanvas.fillScreen(0x00FF00);
    // Any rotation left by the grid view steps back toward 10 degrees, 5 per frame: 355, 0, 5, 10.
    if (rotation != 10) {
      rotation += 5;
      rotation %= 360;
      setRotation(rotation);
    }
    // The cursor cell is passed as the selected cell.
    drawScene(g, cell);
    drawStatus(g);
    GameScreen.drawLeftButton
      (buildChoice == 6 ? "拆除" : "建设", 0xFFFFFF);
    GameScreen.drawRightButton
            ("取消", 0xFFFFFF);
  }

  /**
   * Build menu with two columns of six choices, 0 to 5 and 6 to 11, drawn over the city; it shows
   * the selected choice's description and locks unavailable choices.
   */
  public final void paintBuildMenu(Graphics g) {
    GameCanvas.fillScreen(0x00FF00);
    drawScene(g, -1);
    drawStatus(g);

    // slide between the two columns of choices
    int xOffset = 48;
    // groupID is the choice whose text is shown, the previous one for the first half of a slide.
    int groupID = buildChoice;
    // slideSteps 8 to 5 slide the old text out to the left (x 48 down to -40), and 4 to 1 bring
    // the new text in from -70 to 19.
    if (slideSteps > 0) {
      // The second half shows the new choice.
      if (slideSteps <= 4) { xOffset = 48 - slideSteps * 118 / 4; }
      else { xOffset = 48 - (8 - slideSteps) * 118 / 4; groupID = prevChoice; }
      slideSteps--;
    }
    g.drawImage(host.uiImages.getImage(33), xOffset, 66, 20);

    // bits of choices that are not available yet
    int tokens = 0;
    // tokens has a bit per locked choice: tower tiers above unlockStage, and specials whose
    // unlocked bit is clear; unlockStage 2 locks choices 3, 4 and 5.
    for (int i = unlockStage + 1; i <= 5; i++) tokens |= 1 << i;
    // Special choices 7 to 10 use unlockedBits 0 to 3.
    for (int i = 0; i < 4; i++) {
      if ((unlockedBits & (1 << i)) <= 0) { tokens |= 1 << (i + 7); }
    }
    // Descriptions are the odd text lines after each name.
    String header = (tokens & (1 << groupID)) == 0 ? text.getLine(groupID * 2 + 1) : "没有建设该建筑的资质或指标.";
    // wrapText returns the line count in element 0 and each line's length after it.
    byte[] partition = TextList.wrapText(header, 105, 7);

    g.setColor(0x5C75);
    // The name is drawn only for unlocked choices.
    if ((tokens & (1 << groupID)) == 0)
      g.drawString(text.getLine(groupID * 2), xOffset - 48 + 61, 73, 20);
    // The clip confines the description to a 99-pixel-tall box.
    g.setClip(0, 87, 176, 99);
    int scrollPx = 0;
    // Only descriptions taller than the box start at textOffset; shorter ones start at the box
    // top.
    int lineY = partition[0] * 14 > 99 ? textOffset : 0;
    // Lines more than one line above the box are skipped, but their lengths still advance the
    // substring start.
    for (int i = 1; i <= partition[0]; i++, lineY += 14) {
      if (lineY >= -14) {
        g.drawSubstring(header, scrollPx, partition[i], xOffset - 48 + 61, 87 + lineY, 20);
        if (lineY > 99) break;
      }
      // scrollPx is the start of the next line within the header string.
      scrollPx += partition[i];
    }
    g.setClip(0, 0, 176, 208);

    // long descriptions scroll up
    if (partition[0] * 14 > 99)
    {
      // Tall descriptions scroll 4 pixels a frame and restart from the box bottom once every line
      // has left the top.
      textOffset -= 4;
      if (-textOffset >= partition[0] * 14) textOffset = 99;
    }

    g.drawImage(host.uiImages.getImage(30), 0, 66, 20);
    // Icon 145 marks each locked choice with currentImage.
    icons.getImage(145);

    // Locked tiers are marked in the left column, 19 pixels per row.
    for (int i = unlockStage + 1; i <= 5; i++) {
      g.drawImage(icons.currentImage, 4, 72 + i * 19, 20); }
    // Locked specials are marked in the right column, rows 1 to 4.
    for (int i = 0; i < 4; i++) {
      if ((unlockedBits & (1 << i)) <= 0) {
        g.drawImage(icons.currentImage, 30, 91 + i * 19, 20);
      }
    }
    // The cursor cycles six frames and sits in column buildChoice / 6, row buildChoice % 6.
    pulseFrame++; pulseFrame %= 6;
    g.drawImage(icons.getImage(67 + pulseFrame), 4 + (buildChoice / 6) * 26 - 2, 72 + (buildChoice % 6) * 19 - 2, 20);

    GameScreen.drawLeftButton(
        "选择", 0xFFFFFF);
    GameScreen.drawRightButton(
        "取消", 0xFFFFFF);
    // Confirm on 0 saves the city, on 11 goes to state 2, and on any unlocked choice opens cursor
    // selection from cell 0.
    switch (GameCanvas.savedKey) {
      case -7: GameScreen.requestState(49); break;
      case -6: case -5: case 53:
        switch (buildChoice) {
          // Choice 0 saves the city before showing its message.
          case 0: saveState(); showMessage(text.getLine(38), 49); return;
          case 11: GameScreen.requestState(2); return;
        }
        // Locked choices ignore confirm.
        if ((tokens & (1 << buildChoice)) == 0) {
          cursorCol = 0;
          cursorRow = 0;
          GameScreen.requestState(50);
        }
        break;
      // Left and right jump six choices, switching column in the same row, and restart the slide
      // and scroll.
      case -4: case -3: case 52: case 54:
        prevChoice = buildChoice;
        // The modulo keeps the choice in 0..11.
        buildChoice += 6; buildChoice %= 12;
        textOffset = 49;
        slideSteps = 8;
        GameCanvas.playSound(host.soundMenu);
        break;
      // Down stops at the bottom of each column (5 and 11) without sound or slide.
      case -2: case 56:
        prevChoice = buildChoice;
        buildChoice++;
        // Leaving the choice at the column end also keeps the text and slide as they are.
        if (buildChoice == 6) buildChoice = 5;
        else if (buildChoice == 12) buildChoice = 11;
        else {
          textOffset = 49;
          slideSteps = 8;
          GameCanvas.playSound(host.soundMenu);
        }
        break;
      // Up stops at the top of each column (0 and 6).
      case -1: case 50:
        prevChoice = buildChoice;
        buildChoice--;
        if (buildChoice == -1) buildChoice = 0;
        else if (buildChoice == 5) buildChoice = 6;
        else {
          textOffset = 49;
          slideSteps = 8;
          GameCanvas.playSound(host.soundMenu);
        }
        break;
    }
  }

  // ===========================================
  // Status Messages
  // ===========================================

  // draws the message box; returns true once the last line is visible
  private boolean drawMessage(Graphics g, int x, int anchor) {
    // The box image is drawn centred at x 88, whatever x and anchor the text uses.
    g.drawImage(host.uiImages.getImage(33), 88, 42, 17);

    // Lines wrap to 113 pixels.
    byte[] lines = TextList.wrapText(message, 113, 7);
    g.setColor(0x5C75);
    int offset = 0;
    int y = 49;
    int sum = 0;
    int shown = 0;
    // Lines before messageLine are skipped but their lengths still move the substring start.
    for (int i = 1; i <= lines[0]; i++) {
      // messageLine counts from 1, matching wrapText's first length at index 1.
      if (i < messageLine) {
        offset += lines[i];
      } else {
        g.drawSubstring(message, offset, lines[i], x, y, anchor);
        y += 14; sum += 14;
        offset += lines[i];
        shown++;
        // Seven 14-pixel lines fit: the sum reaches 98 after the seventh and the loop stops.
        if (sum > 94) break;
      }
    }
    // Icons 93 and 92 mark more text above and below.
    if (messageLine > 1)
      g.drawImage(icons.getImage(93), 88, 43, 17);
    // More text below means lines remain after the visible window.
    if (messageLine + shown <= lines[0])
      g.drawImage(icons.getImage(92), 88, 159, 17);
    switch (GameCanvas.savedKey) {
      case -1: case 50:
        if (messageLine > 1) messageLine--;
        break;
      case -2: case 56:
        if (messageLine + shown <= lines[0]) messageLine++;
        break;
    }

    if (messageLine + shown > lines[0]) { return true; }
    else return false;
  }

  /**
   * Opens the message state and records where to go once it is confirmed.
   */
  private void showMessage(String string, int next) {
    message = string;
    messageLine = 1;
    nextScreen = next;
    GameScreen.requestState(54);
  }

  /**
   * Full-screen message over a tiled strip, drawn with 22-pixel tiles across the 176-pixel width.
   */
  public final void paintMessage(Graphics g) {
    host.uiImages.getImage(32);
    // getImage selects image 32, then the loop draws currentImage.
    for (int i = 0; i < 176; i += 22) g.drawImage(host.uiImages.currentImage, i, 0, 20);

    drawStatus(g);
    boolean confirmed = drawMessage(g, 88, 17);
    if (confirmed) GameScreen.drawLeftButton(
            "确定", 0xFFFFFF);
    // Confirm keys act only once the message has been read to the end.
    switch (GameCanvas.savedKey) {
      case -6: case -7: case 53:
        if (confirmed) GameScreen.requestState(nextScreen);
        break;
    }
  }

  /**
   * Shows an unlock message and, on confirm, asks checkUnlock for the next one, so several unlocks
   * earned at once are shown one after another.
   */
  public final void paintUnlock(Graphics g) {
    host.uiImages.getImage(32);
    for (int i = 0; i < 176; i += 22) g.drawImage(host.uiImages.currentImage, i, 0, 20);
    drawStatus(g);
    boolean confirmed = (drawMessage(g, 27, 20));
    if (confirmed) GameScreen.drawLeftButton(
            "确定", 0xFFFFFF);
    switch (GameCanvas.savedKey) {
      case -7: case -6:
        if (confirmed) {
          // With force false, checkUnlock skips the roof tiers, which paintBuilt already offered.
          if (checkUnlock(false))
            GameScreen.requestState(53);
          else GameScreen.requestState(49);
        }
        break;
    }
  }

  /**
   * Demolition animation on the cursor cell: sound on frame 4, and on frame 13 the cell is cleared
   * and the city total recomputed.
   */
  public final void paintDemolish(Graphics g) {
    int cell = cursorCol + (cursorRow << 3);

    drawScene(g, cell);

    // drawCell's state-55 branch uses this timer for the falling and dust images.
    actionTimer++;
    if (actionTimer == 4) GameCanvas.playSound(host.soundCrash);
    drawStatus(g);
    // The cell stays drawn while the timer runs; the total changes only once it is cleared.
    if (actionTimer > 12) {
      cellType[cell] = 0;
      cellValue[cell] = 0; cellHeight[cell] = 0;
      computeTotal();

      GameScreen.requestState(49);
    }
  }

  /**
   * Build animation on the cursor cell: the building appears on frame 2 with a sound, and after
   * frame 10 checkUnlock decides between the unlock message and the grid.
   */
  public final void paintBuilt(Graphics g) {
    int cell = cursorCol + (cursorRow << 3);

    // A negative type matches no case in drawCell, so the building is hidden for the first 2
    // frames. It then reappears with the impact sound.
    if (actionTimer < 2)
      cellType[cell] = (byte) (-Math.abs(cellType[cell]));
    else
      cellType[cell] = (byte) (Math.abs(cellType[cell]));

    // The sound plays on the frame the building reappears.
    if (actionTimer == 2) GameCanvas.playSound(host.soundHit);
    drawScene(g, cell);
    actionTimer++;
    drawStatus(g);
    // force true lets roof tier unlocks be offered first.
    if (actionTimer > 10) {
      if (checkUnlock(true)) GameScreen.requestState(53);
      else GameScreen.requestState(49);
    }
  }

  // ===========================================
  // Economy
  // ===========================================

  private boolean checkUnlock(boolean force) {
    // Makes one unlock per call and builds its message, checking roof tiers (when forced), then
    // stages, then grid growth, then a gold-roof reward; callers call again to chain further
    // unlocks.
    messageLine = 1;
    // Silver is checked before gold, and each raises its tier by one.
    if (force) {
      // The next silver tier unlocks when totalScore reaches silverUnlock[silverTier + 1]; tier 5
      // is the last.
      if (silverTier < 5 && totalScore >= silverUnlock[1 + silverTier]) {
        silverTier++;
        StringBuffer sb = new StringBuffer();
        sb.append(text.getLine(33)).append(silverUnlock[silverTier]).append(text.getLine(34))
            .append(text.getLine(0 + silverTier * 2)).append(text.getLine(35))
            .append(silverRoofScore[silverTier]).append(text.getLine(36))
            .append("银顶").append(text.getLine(37));
        message = sb.toString();
        return true;
      } else if (goldTier < 5 && totalScore >= goldUnlock[1 + goldTier]) {
        goldTier++;
        StringBuffer sb2 = new StringBuffer();
        sb2.append(text.getLine(33)).append(goldUnlock[goldTier]).append(text.getLine(34))
            .append(text.getLine(0 + goldTier * 2)).append(text.getLine(35))
            .append(goldRoofScore[goldTier]).append(text.getLine(36))
            .append("金顶").append(text.getLine(37));
        message = sb2.toString();
        return true;
      }
    }
    // With totalScore 2600 and unlockStage 1, successive calls raise the stage to 2 and then 3,
    // and the next call fails the 6500 threshold.
    if (totalScore >= stageLevels[unlockStage]) {
      message = text.getLine(28 + unlockStage);
      unlockStage++;
      return true;
    } else if (totalScore >= scoreLevels[levelIndex]) {
      levelIndex++;
      message = text.getLine(21 + levelIndex);
      // Growth caps at 6, since the cell arrays hold an 8 by 8 index space and corners reach one
      // past the last cell.
      gridCols = Math.min(6, levelIndex);
      gridRows = Math.min(6, levelIndex);
      // The current angle is kept while cells are projected for the new size.
      setRotation(rotation);
      return true;
    } else if (bonusTier == 3) {
      // The negated value becomes a negative flag only if saveCell runs again before bonusTier is
      // reset.
      bonusTier = -bonusTier;
      // Only levels 2 to 5 give a special building: bit level - 2, so a level 2 roof unlocks
      // choice 7.
      if (level > 1) {
        // metal is the special building's choice number, whose name and description are text lines
        // metal * 2 and metal * 2 + 1.
        int metal = level + 5;
        unlockedBits |= (1 << metal - 7);
        StringBuffer sb3 = new StringBuffer();
        sb3.append("得到一个 ").append(text.getLine(metal * 2 + 0)).append(" 指标.").append(text.getLine(metal * 2 + 1 + 0));
        message = sb3.toString();
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the finished round into the cursor cell and recomputes the city total.
   */
  private void saveCell() {
    int cell = cursorCol + (cursorRow << 3);
    cellType[cell] = (byte) level;
    // Towers store their height, capped at the target; special buildings store (choice - 5) * 10,
    // so choice 7 stores 20.
    cellHeight[cell] = level < 7 ? (byte) Math.min(pathLength, targetIndex) : (byte) ((buildChoice - 7 + 2) * 10);
    cellValue[cell] = (scoreCache);
    // bonusTier becomes the cell's roof flag: 0 none, 1 plain roof, 2 silver, 3 gold.
    cellFlag[cell] = (byte) bonusTier;
    computeTotal();
  }

  // ===========================================
  // Persistence
  // ===========================================

  public final boolean loadState() {
    // A stored levelIndex below 3 is treated as no saved city.
    if (GameCanvas.readByte(6161) < 3) return false;

    cellType = new byte[64];
    cellHeight = new byte[64];
    cellFlag = new byte[64];
    cellValue = new int[64];

    // Cell data is read from the same slots saveState writes.
    for (int i = 0; i < 64; i++) cellType[i] = (byte) GameCanvas.readBits(17, i);
    for (int i = 0; i < 64; i++) cellHeight[i] = (byte) GameCanvas.readBits(1042, i);
    for (int i = 0; i < 64; i++) cellFlag[i] = (byte) GameCanvas.readBits(3089, i);
    for (int i = 0; i < 64; i++) cellValue[i] = GameCanvas.readBits(4114, i);
    levelIndex = GameCanvas.readByte(6161);
    unlockStage = GameCanvas.readByte(6177);
    silverTier = GameCanvas.readByte(6193);
    goldTier = GameCanvas.readByte(6209);
    unlockedBits = GameCanvas.readByte(6225);
    // The grid size is rebuilt from levelIndex, capped at 6 like checkUnlock.
    gridCols = Math.min(6, levelIndex);
    gridRows = Math.min(6, levelIndex);

    totalScore = 0;
    computeTotal();
    // The total is recomputed rather than stored, so it always matches the loaded cells.
    setRotation(10);

    bonusTier = 0;
    level = 0;
    scoreCache = 0;
    showMessage(text.getLine(39), 49);
    return true;
  }

  /**
   * Writes every cell and the progress bytes, then commits them with saveRecords.
   */
  private void saveState() {
    for (int i = 0; i < 64; i++) GameCanvas.writeBits(cellType[i], 17, i);
    for (int i = 0; i < 64; i++) GameCanvas.writeBits(cellHeight[i], 1042, i);
    for (int i = 0; i < 64; i++) GameCanvas.writeBits(cellFlag[i], 3089, i);
    for (int i = 0; i < 64; i++) GameCanvas.writeBits(cellValue[i], 4114, i);
    GameCanvas.writeByte((byte) levelIndex, 6161);
    GameCanvas.writeByte((byte) unlockStage, 6177);
    GameCanvas.writeByte((byte) silverTier, 6193);
    GameCanvas.writeByte((byte) goldTier, 6209);
    GameCanvas.writeByte((byte) unlockedBits, 6225);
    GameCanvas.saveRecords();
  }

  // ===========================================
  // Grid View
  // ===========================================

  public final void paintCity(Graphics g) {
    // Scrolling and rotating grid view; pan and rotate keys come from keyPress when it holds one
    // of them, other keys from savedKey.
    int key = GameCanvas.savedKey;
    // When keyPress matches one of the listed keys it replaces savedKey.
    switch (GameCanvas.keyPress) {
      case -1: case -2: case -3: case -4:
      case 35: case 42:
      case 50:
      case 54: case 52:
      case 56:
        key = GameCanvas.keyPress;
    }
    // Soft key -6 opens the build menu with choice 0 and its text and slide reset.
    switch (key) {
      case -6: GameScreen.requestState(48); buildChoice = 0; slideSteps = 0; textOffset = 49; break;
      case -3: case 52: offsetX += 10; break;
      case -4: case 54: offsetX -= 10; break;
      case -1: case 50: offsetY += 5; break;
      case -2: case 56: offsetY -= 5; break;
      // A negative argument adds its size to the current angle, so key # turns by 355 degrees
      // (back 5) and key * turns forward 5.
      case 35: setRotation(-355); break;
      case 42: setRotation(-5); break;
    }
    drawScene(g, -1);
    drawStatus(g);
    GameScreen.drawLeftButton(
            "建设", 0xFFFFFF);
  }

  /**
   * Draws one cell's building at its projected centre, plus the selection pulse and build or
   * demolish effects.
   */
  private void drawCell(Graphics g, int cellIndex, boolean selected) {
    // Projected positions are in 20-bit fixed point around the centre 88,104 and are shifted down
    // to pixels before the pan is added.
    int cx = (int) ((cellScreenX[cellIndex] + (88L << 20)) >> 20) + offsetX,
        ct = (int) ((cellDepth[cellIndex] + (104L << 20)) >> 20) + offsetY;

    // Cells more than 20 pixels off either side are skipped.
    if (cx < -20) return;
    if (cx > 176 + 20) return;

    // The selection back piece is drawn before the building and the front piece after it, so the
    // building sits inside.
    if (selected) {
      g.drawImage(icons.getImage(78), cx, ct - 20, 17);
      switch (GameScreen.currentState) {
        case 50:
          if (pulseTick < 8)
            g.drawImage(icons.getImage(78 + (pulseTick & 0xE)), cx, ct - 20 - pulseTick * 5, 17);
          break;
      }
    }

    // Negative types match no case and draw nothing, which the build and demolish animations use
    // to hide a cell.
    switch (cellType[cellIndex]) {
      case 0: g.drawImage(sprites.getImage(30), cx, ct, 33); break;
      case 1: case 2: case 3: case 4: case 5:
        // gh rounds the height up to tens: height 23 gives 3, selecting height sprite type * 6 - 6
        // + 2.
        int gh = (cellHeight[cellIndex] + 9) / 10;

        // A cell with a roof flag uses the roofed sprite type * 7 - 6 instead of a height sprite.
        if (cellFlag[cellIndex] > 0) {
          g.drawImage(sprites.getImage(0 + cellType[cellIndex] * 7 - 6), cx, ct, 33);
          // Silver (flag 2) or gold (flag 3) adds a topping blinking every two frames, raised 10
          // pixels per tier.
          if (cellFlag[cellIndex] > 1)
            g.drawImage(sprites.getImage((cellFlag[cellIndex] == 2 ? 35 : 37) + (flashFrame >> 1)), cx, ct - 10 * cellType[cellIndex], 33);
        }
        else g.drawImage(sprites.getImage(0 + cellType[cellIndex] * 6 - 6 + gh - 1), cx, ct, 33);
        break;
      // Special buildings 7 to 10 use sprites 31 to 34.
      case 7: case 8: case 9: case 10: g.drawImage(sprites.getImage(31 + (cellType[cellIndex] - 7)), cx, ct, 33);
        break;
    }
    if (selected) {
      g.drawImage(icons.getImage(79), cx, ct - 5, 17);
      switch (GameScreen.currentState) {
        case 50:
          if (pulseTick < 8)
            g.drawImage(icons.getImage(79 + (pulseTick & 0xE)), cx, ct - 5 - pulseTick * 5, 17);
          break;
        // State 51 plays five build frames from icon 62.
        case 51:
          if (actionTimer < 5)
            g.drawImage(icons.getImage(62 + actionTimer), cx, ct, 33);
          break;
        // State 55 drops icon 141 onto the cell over frames 0 to 5, then hides the building and
        // shakes the view.
        case 55:
          if (actionTimer <= 5) g.drawImage(icons.getImage(141), cx, ct - 50 + 10 * actionTimer, 33);
          else {
            // During the animation the cell is set to -1 so drawCell draws nothing until it is
            // cleared.
            cellType[cellIndex] = -1;
            if (actionTimer - 6 < 4) {
              g.drawImage(icons.getImage(141), cx, ct - 5 * (actionTimer & 1), 33);
              g.drawImage(icons.getImage(137 + actionTimer - 6), cx, ct, 33);
            } else {
              g.drawImage(icons.getImage(141), cx, ct, 33);
            }

            // The random pan drift shakes the whole view during demolition.
            offsetX += GameCanvas.randomRange(-2, 2);
            offsetY += GameCanvas.randomRange(-2, 2);
          }
          break;
      }
    }
  }

  /**
   * City score: sum of tower values, plus bonuses from special buildings 7 to 9, times one plus
   * the number of type-10 cells.
   */
  private int computeTotal() {
    int val = 0;
    int baseTotal = 0;
    int mul = 1;

    // Only cells inside the active grid count.
    for (int col = 0; col < gridCols; col++) {
      for (int row = 0; row < gridRows; row++) {
        int idx = col + (row << 3);
        if (cellType[idx] == 0) continue;
        switch (cellType[idx]) {
          case 1: case 2: case 3: case 4: case 5:
            baseTotal += cellValue[idx];
            break;
          // Type 7 adds 30% of its four neighbours' tower values, type 8 60% and type 9 100%; two
          // towers worth 500 and 300 next to a type 8 add 480.
          case 7: val += (+ cellValue(col - 1, row) + cellValue(col + 1, row)
                  + cellValue(col, row - 1) + cellValue(col, row + 1)) * 3 / 10;
            break;
          case 8: val += (+ cellValue(col - 1, row) + cellValue(col + 1, row)
                  + cellValue(col, row - 1) + cellValue(col, row + 1)) * 6 / 10;
            break;
          case 9: val += (+ cellValue(col - 1, row) + cellValue(col + 1, row)
                  + cellValue(col, row - 1) + cellValue(col, row + 1));
            break;
          // Each type-10 cell adds 1 to the multiplier, so in the example one type 10 gives (800 +
          // 480) * 2 = 2560.
          case 10: mul += 1;
            break;
        }
      }
    }
    // The total is stored in totalScore and also returned.
    totalScore = (baseTotal + val) * mul;
    return totalScore;
  }

  /**
   * Returns a cell's tower value, or 0 outside the grid, when empty or for special types; negative
   * types during animations are below 6 and still count.
   */
  private int cellValue(int col, int row) {
    if (GameCanvas.pointInRect(col, row, 0, 0, gridCols, gridRows))
      if (cellType[col + (row << 3)] == 0) return 0;
      else {
        if (cellType[col + (row << 3)] < 6)
          return (cellValue[col + (row << 3)]);
      }
    return 0;
  }

  /**
   * Returns a cell's type, or 0 outside the grid so canPlace treats edges as empty.
   */
  private int cellType(int col, int row) {
    if (GameCanvas.pointInRect(col, row, 0, 0, gridCols, gridRows))
      return cellType[col + (row << 3)];
    else return 0;
  }

  /**
   * Draws the city score bar and the current score against the level target.
   */
  private void drawStatus(Graphics g) {
    g.setColor(0x791BA);
    g.fillRect(5 + 40, 5 + 5, 100, 9);

    g.setColor(0xFF0000);
    // Bar width is the percentage of the level target: 750 of 1500 fills 50 pixels.
    g.fillRect(5 + 40, 5 + 5, totalScore * 100 / scoreLevels[levelIndex], 9);
    g.drawImage(icons.getImage(126), 0, 0, 20);

    GameScreen.drawNumber(g, host.smallDigitImage, 91, 12, totalScore, 0, false, 24, 4, 6);
    GameScreen.drawNumber(g, host.smallDigitImage, 99, 12, scoreLevels[levelIndex], 0, false, 20, 4, 6);
  }

  // projects the grid cells and corners for the current rotation;
  // a negative argument turns the view by that amount
  public final void setRotation(int rot) {
    // A non-negative argument sets the angle directly; a negative one adds its size.
    if (rot < 0)
      rotation -= rot;
    else
      rotation = rot;
    rotation %= 360;

    // cx and cy centre the grid: cells are 40 units apart, so a 5-wide grid spans -80 to 80.
    int cx = (gridCols - 1) * 20,
        cy = (gridRows - 1) * 20;

    // Projects each cell centre by finding its angle and radius from the grid centre, adding the
    // view angle, and squashing depth by half.
    for (int col = 0; col < gridCols; col++) {
      for (int row = 0; row < gridRows; row++) {

        // sx and sz are offsets from the centre in half-cell steps; in a 5-wide grid column 0 has
        // mx -80 and sx -4.
        int idx = col + (row << 3),
            mx = col * 40 - cx,
            mz = row * 40 - cy,
            sx = col * 2 + 1 - gridCols,
            sz = row * 2 + 1 - gridRows;

        // Combines the two offsets into one angleTable index.
        int dirGeom = Math.abs(sx) + Math.abs(sz) * 10;
        long dir, magL;

        // The table gives the angle for positive offsets, and the sign tests mirror it into the
        // other quadrants.
        int angle = angleTable[dirGeom];

        // A negative x mirrors the angle across the vertical axis, and a negative z flips its
        // sign.
        if (sx < 0) angle = 180 - angle;
        if (sz < 0) angle = -angle;

        // The radius is mx times the secant of the cell's angle; cells on an axis use their plain
        // distance scaled by 1024 like the secant product.
        if (mx != 0 && mz != 0) dir = mx * GameCanvas.sec(GameCanvas.normalizeAngle(angle));
        else dir = (mz + mx) << 10;
        magL = Math.abs(dir);

        // The view angle turns every cell by the same amount.
        angle += rotation;
        int p = GameCanvas.normalizeAngle(angle);

        // x is cos times radius, and depth is half of sin times radius, giving the flattened
        // isometric grid.
        cellScreenX[idx] = GameCanvas.cos(p) * magL;
        // The centre cell of an odd grid has radius 0 and stays at the view centre.
        cellDepth[idx] = GameCanvas.sin(p) * magL >> 1;
      }
    }

    // border corners
    for (int col = 0; col <= gridCols; col++) {
      for (int row = 0; row <= gridRows; row++) {
        // Only corners on the border are projected, since drawScene uses only those.
        if (col == 0 || row == 0 || col == gridCols || row == gridRows) {

          // Corners sit half a cell (20 units) before each cell centre, and their offsets use
          // whole steps from the centre.
          int idx = col + (row << 3),
              mx = col * 40 - cx - 20,
              mz = row * 40 - cy - 20,
              sx = col * 2 - gridCols,
              sz = row * 2 - gridRows;
          int dirGeom = Math.abs(sx) + Math.abs(sz) * 10;
          long dir, magL;

          int angle = angleTable[dirGeom];

          if (sx < 0) angle = 180 - angle;
          if (sz < 0) angle = -angle;

          // Corners use the same radius rule as cell centres.
          if (mx != 0 && mz != 0) dir = mx * GameCanvas.sec(GameCanvas.normalizeAngle(angle));
          else dir = (mz + mx) << 10;
          magL = Math.abs(dir);

          angle += rotation;
          int p = GameCanvas.normalizeAngle(angle);

          cellBaseX[idx] = GameCanvas.cos(p) * magL;
          // Corner depth is halved like cell depth so the border lines meet the cells.
          cellBaseY[idx] = GameCanvas.sin(p) * magL >> 1;
        }
      }
    }
  }
}

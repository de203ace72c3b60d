/*
 * Drives the front-end screens from a numeric state. paint picks one painter per frame. Each
 * painter reads GameCanvas.savedKey, acts on it and then draws. Any transition it wants goes
 * through requestState and is applied by switchState, which also records previousState and resets
 * the shared frame counters. loadResources and loadSounds must both run before any painting: the
 * first creates TowerGame.icons and the text list, the second creates uiImages, the sound players
 * and the slot arrays. The menu screens share an animated backdrop of up to four moving sprites,
 * and the in-game states hand their work to TowerGame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the front-end state machine. A state change is only requested through nextState and takes
 * effect at the next switchState() call, so handlers never switch state in the middle of a paint.
 */
public final class GameScreen {
    /**
     * Static so other classes can read it. It is -1 from the constructor until the first
     * switchState, and paint draws nothing for it.
     */
    public static int currentState;
    /**
     * -1 means no change is pending. requestState writes it and switchState consumes it, so of
     * several requests in one frame the last one wins.
     */
    public static int nextState = -1;
    /**
     * State that was active before the last switch; paintList and paintPause return to it.
     */
    public static int previousState = -1;
    /**
     * Animation counter, reset to 0 on each switch. Each painter wraps it to its own cycle:
     * paintBackdrop and paintRecords to 0..7, paintList to 0..3.
     */
    public static int menuFrame;
    /**
     * Bobbing offset, 0..3, for the option arrows in paintOptions.
     */
    public static int cursorFrame;
    /**
     * Highlighted entry of the current menu: 0..4 in paintOptions, 0..2 in the city and quick
     * menus.
     */
    private int selected;
    public TowerGame world;
    private int tick;
    /**
     * Parallel arrays with one entry per backdrop sprite slot, four slots in all. slotY counts
     * upward from the screen bottom, because drawNotes draws at 208 - slotY.
     */
    private int[] slotX;
    private int[] slotY;
    /**
     * Index of the entity kind shown in the slot, or -1 when the slot is free.
     */
    private byte[] slotItem;
    /**
     * Animation step within the kind's frame sequence. slotFrame counts the frames spent on that
     * step, slotDir (+1 or -1) mirrors horizontal motion, and slotLane decides whether the sprite
     * draws behind (-1) or in front of (1) the title image.
     */
    private byte[] slotStep;
    private byte[] slotFrame;
    private byte[] slotDir;
    private byte[] slotLane;
    private TextList list;
    /**
     * Page index, not a line index: the first line shown is topLine * 11.
     */
    private int topLine;
    /**
     * Number of 11-line pages; lineCount is the total number of lines in list.
     */
    private int pageCount;
    private int lineCount;
    public ResourceBank uiImages;
    public SoundPlayer soundMain;
    public SoundPlayer soundCrash;
    public SoundPlayer soundLand;
    public SoundPlayer soundHit;
    public SoundPlayer soundMenu;
    public SoundPlayer soundClick;
    public Image cellDigitImage;
    public Image digitImage;
    public Image smallDigitImage;
    public Image heightDigitImage;
    public Image resultDigitImage;
    public Image lossDigitImage;
    /**
     * Three labels of exactly six characters each, separators included. paintRecords slices them
     * by row*6, so the widths must stay fixed.
     */
    private String scoreLabels = "\u6700\u9ad8\u4eba\u53e3  \u6700\u9ad8\u5c42\u6570  \u6700\u9ad8\u5b8c\u5168\u543b\u5408";

    public GameScreen(GameCanvas canvas) {
        // No state yet; a requestState followed by switchState starts the screens.
        GameScreen.currentState = -1;
    }

    public final void loadResources() throws Exception {
        // The bundled data is read in a fixed sequence. Each getStream and readImage call advances
        // the bank's cursor by one entry, so the order of these calls must match the order of the
        // entries in the resource.
        GameCanvas.loadRecords();
        world = new TowerGame(this);
        // Index 0 loads no image data up front, so the entries are read one after another from the
        // open stream.
        ResourceBank bank = new ResourceBank('r', 0, 0);
        world.loadRecords(bank.getStream());
        GameCanvas.loadTrigTables(bank.getStream());
        world.loadTables(bank.getStream());
        cellDigitImage = bank.readImage();
        digitImage = bank.readImage();
        smallDigitImage = bank.readImage();
        heightDigitImage = bank.readImage();
        resultDigitImage = bank.readImage();
        // Read only to move the stream past this entry; the image is not kept.
        bank.readImage();
        lossDigitImage = bank.readImage();
        world.text = new TextList(bank.getStream());
        list = new TextList(bank.getStream());
        lineCount = list.lineCount;
        // Rounds up. For example, 25 lines give 25 / 11 = 2 full pages with a remainder of 3, so
        // pageCount becomes 3. Zero lines give zero pages.
        pageCount = list.lineCount / 11;
        if (lineCount % 11 != 0) {
            pageCount++;
        }
        bank.close();
        // A bank with a positive index loads its image bytes into memory in its constructor, so
        // the stream can be closed at once. The last argument sizes the image cache.
        TowerGame.sprites = new ResourceBank('d', 62, 16);
        TowerGame.sprites.close();
        TowerGame.icons = new ResourceBank('s', 147, 40);
        TowerGame.icons.close();
    }

    public final void loadSounds() throws Exception {
        uiImages = new ResourceBank('b', 40, 5);
        uiImages.close();
        // Ids below 100 load as MIDI and the rest as WAV; see SoundPlayer.
        soundMain = new SoundPlayer(0);
        soundCrash = new SoundPlayer(101);
        soundLand = new SoundPlayer(102);
        soundHit = new SoundPlayer(103);
        soundMenu = new SoundPlayer(4);
        soundClick = new SoundPlayer(5);
        // Four backdrop slots, all marked free by the -1 stored in slotItem below.
        slotX = new int[4];
        slotY = new int[4];
        slotItem = new byte[4];
        slotDir = new byte[4];
        slotStep = new byte[4];
        slotFrame = new byte[4];
        slotLane = new byte[4];
        for (int index = 0; index < 4; index++) {
            slotItem[index] = -1;
        }
    }

    public final void switchState() {
        // Nothing is pending, so the state stays and its counters keep running.
        if (nextState < 0) {
            return;
        }
        // Remembered before currentState is overwritten, so the pause and list screens can go
        // back.
        previousState = currentState;
        currentState = nextState;
        nextState = -1;
        // Each state starts its animations from zero; states that need other start values set them
        // below.
        menuFrame = 0;
        cursorFrame = 0;
        switch (currentState) {
            case 0:
                GameCanvas.playMusic(soundMain);
                return;
            case 2:
                GameCanvas.stopSound();
                selected = 0;
                return;
            case 3:
                return;
            case 4:
                topLine = 0;
                return;
            case 5:
                return;
            case 16:
                return;
            case 17:
                return;
            case 18:
                return;
            case 19:
                return;
            case 20:
                selected = 0;
                return;
            case 21:
                return;
            case 48:
                // On entering state 48, reapplies the world's current rotation and resets the
                // build choice to its first entry.
                world.setRotation(world.rotation);
                world.buildChoice = 0;
                return;
            case 52:
                selected = 0;
                return;
            case 64:
                selected = 0;
                return;
            case 65:
                // Overrides the reset above, so this state's counter starts at -20.
                menuFrame = -20;
                break;
            default:
                break;
        }
    }

    public static void requestState(int state) {
        nextState = state;
    }

    /**
     * Draws a soft-key label on the icon 73 plate at the bottom left. Anchor 20 is TOP|LEFT.
     */
    public static void drawLeftButton(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawImage(TowerGame.icons.getImage(73), -4, 189, 20);
        GameCanvas.graphics.drawString(text, 6, 193, 20);
    }

    public static void drawRightButton(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawImage(TowerGame.icons.getImage(73), 130, 189, 20);
        // Anchor 24 is TOP|RIGHT, so the text ends at x 170, inside the right plate.
        GameCanvas.graphics.drawString(text, 170, 193, 24);
    }

    public static void showPaused() {
        GameCanvas.fillScreen(0);
        GameCanvas.graphics.setColor(16777215);
        // Anchor 33 is BOTTOM|HCENTER, so the text is centred on x 88, half the 176-pixel screen
        // width.
        GameCanvas.graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d", 88, 104, 33);
        drawLeftButton("\u7ee7\u7eed", 16777215);
    }

    /**
     * Dispatches on state. Each painter reads GameCanvas.savedKey itself, so input is handled once
     * per frame inside the paint.
     */
    public final void paint(Graphics graphics) {
        switch (currentState) {
            case 0:
                paintPrompt();
                return;
            case 1:
                return;
            case 2:
                paintOptions(graphics);
                return;
            case 3:
                return;
            case 4:
                paintList(graphics);
                return;
            case 5:
                return;
            case 6:
                paintPause(graphics);
                return;
            case 7:
                paintSoundPrompt(graphics);
                return;
            case 16:
                // Handles input first, then runs one world step, then draws, so each frame paints
                // the state produced by this frame's key.
                world.handleKey();
                world.tick();
                world.paintGame(graphics);
                return;
            case 17:
                return;
            case 18:
                return;
            case 19:
                return;
            case 20:
                world.runMenu(graphics);
                return;
            case 21:
                return;
            case 23:
                world.paintDialog(graphics);
                return;
            case 48:
                world.paintBuildMenu(graphics);
                return;
            case 49:
                world.paintCity(graphics);
                return;
            case 50:
                world.runBuild(graphics);
                return;
            case 51:
                world.paintBuilt(graphics);
                return;
            case 52:
                paintCityMenu(graphics);
                return;
            case 53:
                world.paintUnlock(graphics);
                return;
            case 54:
                world.paintMessage(graphics);
                return;
            case 55:
                world.paintDemolish(graphics);
                return;
            case 56:
                world.paintResults(graphics);
                return;
            case 64:
                paintQuickMenu(graphics);
                return;
            case 66:
                paintRecords(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Advances and draws every active slot in the given lane, one animation frame per call. A
     * slot's frame row is spawnFrames[item] + slotStep. The sprite moves by frameDx * slotDir and
     * by frameDy, and moves on to the next step after frameHold frames. The slot is freed once the
     * step reaches spawnHold[item]. Example: spawnFrames 10 and step 2 give frame row 12; frameDx
     * 3 with slotDir -1 lowers x by 3.
     */
    private void drawNotes(Graphics graphics, int lane) {
        int done = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (slotItem[slot] >= 0 && (done & 1 << slot) <= 0 && slotLane[slot] == lane) {
                byte item = slotItem[slot];
                int frame = slotStep[slot] + world.spawnFrames[item];
                done |= 1 << slot;
                slotFrame[slot]++;
                slotX[slot] += world.frameDx[frame] * slotDir[slot];
                slotY[slot] += world.frameDy[frame];
                // Both the icon id and the cellX/cellY offsets are indexed by spawnCell[item] +
                // frameImage[frame], so each offset matches the icon drawn.
                graphics.drawImage(TowerGame.icons.getImage(0 + world.spawnCell[item] + world.frameImage[frame]), slotX[slot] + world.cellX[world.spawnCell[item] + world.frameImage[frame]], 208 - slotY[slot] + world.cellY[world.spawnCell[item] + world.frameImage[frame]], 20);
                if (slotFrame[slot] >= world.frameHold[frame]) {
                    slotFrame[slot] = 0;
                    slotStep[slot]++;
                    if (slotStep[slot] >= world.spawnHold[item]) {
                        slotItem[slot] = -1;
                    }
                }
            }
        }
    }

    /**
     * Each tick, the kinds enabled in world.backdropKinds whose period divides the tick are
     * eligible. Each free slot takes one, searching upward from a random start and then downward,
     * so no kind is favoured by its index.
     */
    private void spawnNotes() {
        // tick counts calls, so a kind with spawnPeriod 30 becomes eligible on calls 30, 60, 90
        // and so on.
        tick++;
        int mask = 0;
        for (int kind = 0; kind < world.entityCount; kind++) {
            if ((1 << kind & world.backdropKinds) != 0 && tick % world.spawnPeriod[kind] == 0) {
                mask |= 1 << kind;
            }
        }
        // Stops as soon as no eligible kind remains; occupied slots are skipped.
        for (int slot = 0; slot < 4; slot++) {
            if (mask == 0) {
                return;
            }
            if (slotItem[slot] < 0) {
                int start = GameCanvas.randomRange(0, world.entityCount - 1);
                int pick = -1;
                // Example with mask 0b1010 and five kinds: start 2 finds kind 3 on the way up.
                // Start 4 finds nothing on the way up, then kind 3 on the way down.
                for (int probe = start; probe < world.entityCount; probe++) {
                    if ((mask & 1 << probe) != 0) {
                        pick = probe;
                        break;
                    }
                }
                if (pick < 0) {
                    for (int probe = start - 1; probe >= 0; probe--) {
                        if ((mask & 1 << probe) != 0) {
                            pick = probe;
                            break;
                        }
                    }
                }
                if (pick < 0) {
                    return;
                }
                // Removes the picked kind, so each kind fills at most one slot per tick.
                mask -= 1 << pick;
                slotDir[slot] = (GameCanvas.nextRandom() & 1) == 1 ? (byte) 1 : (byte) -1;
                // spawnKind chooses the entry point. Kind 1 enters at the right edge moving left,
                // and kind 2 at the left edge moving right. Kind 3 enters at the edge that matches
                // its random direction. Kind 4 starts at a random x within 64 pixels of the
                // bottom, and kind 8 at a random x at the top (slotY 208 draws at screen y 0). Any
                // other kind keeps the position left in the slot.
                switch (world.spawnKind[pick]) {
                    case 1:
                        slotX[slot] = 176;
                        slotY[slot] = GameCanvas.randomRange(0, 208);
                        slotDir[slot] = -1;
                        break;
                    case 2:
                        slotX[slot] = 0;
                        slotY[slot] = GameCanvas.randomRange(0, 208);
                        slotDir[slot] = 1;
                        break;
                    case 3:
                        slotX[slot] = slotDir[slot] == 1 ? 0 : 176;
                        slotY[slot] = GameCanvas.randomRange(0, 208);
                        break;
                    case 4:
                        slotX[slot] = GameCanvas.randomRange(16, 160);
                        slotY[slot] = GameCanvas.randomRange(0, 64);
                        break;
                    case 8:
                        slotX[slot] = GameCanvas.randomRange(16, 160);
                        slotY[slot] = 208;
                        break;
                    default:
                        break;
                }
                slotItem[slot] = (byte) pick;
                slotStep[slot] = 0;
                slotFrame[slot] = 0;
                // Random layer: -1 draws behind the title image, 1 in front of it.
                slotLane[slot] = (GameCanvas.nextRandom() & 1) == 1 ? (byte) 1 : (byte) -1;
            }
        }
    }

    /**
     * Counts menuFrame through 0..7 and cycles the fill colour by (menuFrame % 6) / 2: frames 0,
     * 1, 6 and 7 give the first colour, 2 and 3 the second, 4 and 5 the third. It then draws
     * background image 31, the lane -1 sprites, title image 39 and the lane 1 sprites. Spawning
     * comes last, so new sprites first appear on the next frame.
     */
    private void paintBackdrop(Graphics graphics) {
        menuFrame++;
        menuFrame &= 7;
        GameCanvas.fillScreen(menuFrame % 6/2 == 0 ? 492202 : menuFrame % 6 / 2 == 1 ? 495530 : 499626);
        GameCanvas.graphics.drawImage(uiImages.getImage(31), 0, 0, 20);
        drawNotes(graphics, -1);
        GameCanvas.graphics.drawImage(uiImages.getImage(39), 88, 40, 17);
        drawNotes(graphics, 1);
        spawnNotes();
    }

    /**
     * Any saved key other than 268435455 requests state 2. The text blinks because it is drawn
     * only while menuFrame, already advanced by paintBackdrop, is below 4, which is half of each
     * 8-frame cycle.
     */
    private void paintPrompt() {
        if (GameCanvas.savedKey != 268435455) {
            requestState(2);
        }
        paintBackdrop(GameCanvas.graphics);
        if (menuFrame < 4) {
            // Four black copies offset by one pixel in each direction, then a white copy on top,
            // give the text an outline.
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 87, 168, 17);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 89, 168, 17);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 169, 17);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 167, 17);
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 88, 168, 17);
        }
    }

    /**
     * Paged text viewer. 4 and 6 (or -3 and -4) change the page, and -7 goes back to
     * previousState. Up to 11 lines are drawn 14 pixels apart starting at y 24, and the frame
     * images are then drawn over them.
     */
    private void paintList(Graphics graphics) {
        switch (GameCanvas.savedKey) {
            case -7:
                requestState(previousState);
                break;
            case -4:
            case 54:
                topLine = GameCanvas.wrapIncrement(topLine, pageCount, false);
                break;
            case -3:
            case 52:
                topLine = GameCanvas.wrapDecrement(topLine, pageCount, false);
                break;
            default:
                break;
        }
        graphics.setColor(6205920);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        int y = 24;
        int line = topLine * 11;
        for (int row = 0; row < 11 && line < lineCount; row++, line++) {
            graphics.drawString(list.getLine(line), 10, y, 20);
            y += 14;
        }
        graphics.drawImage(uiImages.getImage(35), 0, 0, 20);
        graphics.drawImage(uiImages.getImage(37), 0, 24, 20);
        graphics.drawImage(uiImages.getImage(38), 171, 24, 20);
        graphics.drawImage(uiImages.getImage(36), 0, 183, 20);
        graphics.setColor(0);
        // Shows a 1-based page number; for example, topLine 0 of 3 pages reads "- 1/3 -".
        graphics.drawString("- " + (topLine + 1) + "/" + pageCount + " -", 88, 194, 17);
        menuFrame++;
        menuFrame &= 3;
        // The bobbing arrows, offset 0..3 by menuFrame, appear only where another page exists in
        // that direction.
        if (topLine > 0) {
            graphics.drawImage(TowerGame.icons.getImage(117), 2 + menuFrame, 104, 3);
        }
        if (topLine < pageCount - 1) {
            graphics.drawImage(TowerGame.icons.getImage(118), 173 - menuFrame, 104, 3);
        }
        GameCanvas.drawImageClipped(TowerGame.icons.getImage(108), 59, 4, 0, 45, 86, 15);
        drawRightButton("\u8fd4\u56de", 16777215);
    }

    /**
     * Main menu with five entries. Keys are read into option before drawing, so actions run first.
     * Entry 2 toggles sound in place and entry 4 stops the program; the other entries request a
     * state.
     */
    private void paintOptions(Graphics graphics) {
        int option = -1;
        switch (GameCanvas.savedKey) {
            case -6:
            case -5:
            case 53:
                option = selected;
                break;
            case -4:
            case 54:
                GameCanvas.playSound(soundMenu);
                selected = GameCanvas.wrapIncrement(selected, 5, true);
                break;
            case -3:
            case 52:
                GameCanvas.playSound(soundMenu);
                selected = GameCanvas.wrapDecrement(selected, 5, true);
                break;
            default:
                break;
        }
        switch (option) {
            case 0:
                GameCanvas.playSound(soundClick);
                requestState(52);
                break;
            case 1:
                GameCanvas.playSound(soundClick);
                requestState(64);
                break;
            case 2:
                GameCanvas.toggleSound(soundClick);
                break;
            case 3:
                GameCanvas.playSound(soundClick);
                requestState(4);
                break;
            case 4:
                GameCanvas.stop();
                break;
            default:
                break;
        }
        paintBackdrop(GameCanvas.graphics);
        cursorFrame++;
        cursorFrame &= 3;
        drawBox(graphics, 1, 168);
        // Takes label row 15 * selected from the strip in icon 108, but the sound entry shows row
        // 5 while soundVolume is 0. Example: selected 2 gives source y 30 with sound on and 75
        // with sound off.
        GameCanvas.drawImageClipped(TowerGame.icons.getImage(108), 59, 169, 0, 15 * (selected != 2 ? selected : GameCanvas.soundVolume == 0 ? 5 : selected), 86, 15);
        graphics.drawImage(TowerGame.icons.getImage(117), 35 + cursorFrame, 176, 3);
        graphics.drawImage(TowerGame.icons.getImage(118), 141 - cursorFrame, 176, 3);
    }

    /**
     * Three-entry menu. Entry 0 restores the saved world and starts level 3 when loadState reports
     * false. Entry 1 starts level 3 directly, and entry 2 returns to the options menu. The click
     * sound plays on every confirm.
     */
    private void paintCityMenu(Graphics graphics) {
        int option = -1;
        switch (GameCanvas.savedKey) {
            case -6:
            case -5:
            case 53:
                option = selected;
                GameCanvas.playSound(soundClick);
                break;
            case -2:
            case 56:
                GameCanvas.playSound(soundMenu);
                selected = GameCanvas.wrapIncrement(selected, 3, true);
                break;
            case -1:
            case 50:
                GameCanvas.playSound(soundMenu);
                selected = GameCanvas.wrapDecrement(selected, 3, true);
                break;
            default:
                break;
        }
        switch (option) {
            case 0:
                if (!world.loadState()) {
                    world.setLevel(3);
                }
                break;
            case 1:
                world.setLevel(3);
                break;
            case 2:
                requestState(2);
                break;
            default:
                break;
        }
        paintBackdrop(GameCanvas.graphics);
        drawBox(graphics, 3, 151);
        // The highlight moves 17 pixels per row; for example, selected 2 puts it at 151 + 34 - 2 =
        // 183.
        graphics.drawImage(TowerGame.icons.getImage(119), 88, 151 + 17 * selected - 2, 17);
        // Called only to set currentImage, which the loop below draws from. Each row uses source y
        // 15 * row and screen y 152 + 17 * row.
        TowerGame.icons.getImage(91);
        for (int row = 0; row < 3; row++) {
            GameCanvas.drawImageClipped(TowerGame.icons.currentImage, 59, 152 + 17 * row, 0, 15 * row, 86, 15);
        }
    }

    /**
     * Same layout as paintCityMenu, with labels from icon 86. Entry 0 initialises the world with
     * 999 and 0 and enters state 16. Entry 1 shows the records, and entry 2 returns to options.
     */
    private void paintQuickMenu(Graphics graphics) {
        int option = -1;
        switch (GameCanvas.savedKey) {
            case -6:
            case -5:
            case 53:
                option = selected;
                GameCanvas.playSound(soundClick);
                break;
            case -2:
            case 56:
                GameCanvas.playSound(soundMenu);
                selected = GameCanvas.wrapIncrement(selected, 3, true);
                break;
            case -1:
            case 50:
                GameCanvas.playSound(soundMenu);
                selected = GameCanvas.wrapDecrement(selected, 3, true);
                break;
            default:
                break;
        }
        switch (option) {
            case 0:
                world.init(999, 0);
                requestState(16);
                break;
            case 1:
                requestState(66);
                break;
            case 2:
                requestState(2);
                break;
            default:
                break;
        }
        paintBackdrop(GameCanvas.graphics);
        drawBox(graphics, 3, 151);
        graphics.drawImage(TowerGame.icons.getImage(119), 88, 151 + 17 * selected - 2, 17);
        // Sets currentImage for the loop, as in paintCityMenu.
        TowerGame.icons.getImage(86);
        for (int row = 0; row < 3; row++) {
            GameCanvas.drawImageClipped(TowerGame.icons.currentImage, 59, 152 + 17 * row, 0, 15 * row, 86, 15);
        }
    }

    /**
     * -7 quits to the options menu, and select resumes the paused state through previousState.
     * Only two 16-pixel bands are filled, one for the title and one for the soft keys.
     */
    private void paintPause(Graphics graphics) {
        switch (GameCanvas.savedKey) {
            case -7:
                requestState(2);
                break;
            case -6:
            case -5:
            case 53:
                requestState(previousState);
                break;
            default:
                break;
        }
        graphics.setColor(6205920);
        graphics.fillRect(0, 90, 176, 16);
        graphics.fillRect(0, 191, 176, 16);
        graphics.setColor(16777215);
        graphics.drawString("\u6682        \u505c", 88, 91, 17);
        drawLeftButton("\u7ee7\u7eed", 16777215);
        drawRightButton("\u9000\u51fa", 16777215);
    }

    /**
     * -7 sets soundVolume to 0 and select sets it to 255; both then continue to state 0.
     * SoundPlayer passes this value to VolumeControl.setLevel, which caps levels at 100.
     */
    private void paintSoundPrompt(Graphics graphics) {
        GameCanvas.fillScreen(0);
        switch (GameCanvas.savedKey) {
            case -7:
                GameCanvas.soundVolume = 0;
                requestState(0);
                break;
            case -6:
            case -5:
            case 53:
                GameCanvas.soundVolume = 255;
                requestState(0);
                break;
            default:
                break;
        }
        GameCanvas.fillScreen(6205920);
        graphics.setColor(0);
        graphics.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 88, 91, 17);
        graphics.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 88, 89, 17);
        graphics.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 87, 90, 17);
        graphics.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 89, 90, 17);
        graphics.setColor(16777215);
        graphics.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 88, 90, 17);
        graphics.drawImage(uiImages.getImage(35), 0, 0, 20);
        graphics.drawImage(uiImages.getImage(37), 0, 24, 20);
        graphics.drawImage(uiImages.getImage(38), 171, 24, 20);
        graphics.drawImage(uiImages.getImage(36), 0, 183, 20);
        drawLeftButton("\u6253\u5f00", 16777215);
        drawRightButton("\u5173\u95ed", 16777215);
    }

    // Draws a number from a vertical strip of digit glyphs, clipping each cell; returns the left edge.
    public static int drawNumber(Graphics graphics, Image image, int x, int y, int value, int minDigits, boolean zeroPad, int align, int cellWidth, int cellHeight) {
        String digits;
        int length = (digits = Long.toString(value)).length();
        if (minDigits > length) {
            // Pads on the left up to minDigits with '0' or '@'. Each character picks its strip row
            // as char - '0', so '@' selects row 16. Example: 7 with minDigits 3 and zeroPad gives
            // "007".
            digits = (zeroPad ? "0000000000000000" : "@@@@@@@@@@@@@@@@").substring(0, minDigits - length) + digits;
            length = minDigits;
        }
        // The mask 0xd keeps the HCENTER (1), LEFT (4) and RIGHT (8) anchor bits. A centred number
        // shifts left by half its width and a right-aligned one by its full width. Example: 1234
        // right-aligned (align 24) at x 162 with 9-pixel cells starts at 162 - 36 = 126.
        switch (align & 0xd) {
            case 1:
                x -= cellWidth * length >> 1;
                break;
            case 8:
                x -= cellWidth * length;
                break;
            default:
                break;
        }
        int startX = x;
        // Clips to the number's box. Each glyph is drawn shifted up by digit * cellHeight, so only
        // that digit's cell shows inside the clip.
        graphics.setClip(x, y, cellWidth * length, cellHeight);
        for (int k = 0; k < length; k++) {
            graphics.drawImage(image, x, y - (digits.charAt(k) - 48) * cellHeight, 20);
            x += cellWidth;
        }
        // Restores the full 176x208 screen clip, not whatever clip the caller had before.
        graphics.setClip(0, 0, 176, 208);
        return startX;
    }

    /**
     * Draws a menu panel 86 pixels wide and 17 pixels per row, starting at y, with icon 116 above
     * and icon 115 below, both centred on x 88. Example: 3 rows at y 151 fill y 151 to 201, with
     * the lower ornament at 202.
     */
    private void drawBox(Graphics graphics, int rows, int y) {
        graphics.setColor(13564671);
        graphics.fillRect(45, y, 86, 17 * rows);
        graphics.setColor(4496837);
        graphics.drawRect(45, y - 1, 85, 17 * rows + 1);
        graphics.drawImage(TowerGame.icons.getImage(116), 88, y - 6, 17);
        graphics.drawImage(TowerGame.icons.getImage(115), 88, y + 17 * rows, 17);
    }

    /**
     * Draws three record rows 38 pixels apart, at y 24, 62 and 100. Each row has a plate, a
     * six-character label and a right-aligned value from GameCanvas.readBits(8644, row). -7
     * returns to the quick menu.
     */
    private void paintRecords(Graphics graphics) {
        switch (GameCanvas.savedKey) {
            case -7:
                requestState(64);
                break;
            default:
                break;
        }
        GameCanvas.fillScreen(6205920);
        // Sets uiImages.currentImage, which the loop draws once per row.
        uiImages.getImage(34);
        int y = 24;
        graphics.setColor(29695);
        menuFrame++;
        menuFrame &= 7;
        int row = 0;
        while (row < 3) {
            graphics.drawImage(uiImages.currentImage, 7, y, 20);
            graphics.drawSubstring(scoreLabels, row * 6, 6, 26, 4 + y, 20);
            drawNumber(graphics, digitImage, 162, 21 + y, GameCanvas.readBits(8644, row), 0, false, 24, 9, 10);
            row++;
            y += 38;
        }
        graphics.drawImage(uiImages.getImage(35), 0, 0, 20);
        graphics.drawImage(uiImages.getImage(37), 0, 24, 20);
        graphics.drawImage(uiImages.getImage(38), 171, 24, 20);
        graphics.drawImage(uiImages.getImage(36), 0, 183, 20);
        // The title reuses row 1 of the quick-menu label strip.
        GameCanvas.drawImageClipped(TowerGame.icons.getImage(86), 59, 4, 0, 15, 86, 15);
        drawRightButton("\u8fd4\u56de", 16777215);
    }
}

/*
 * Runs a MIDP full-screen canvas that owns the game loop, the save record, the shared image cache
 * and the switch between a menu screen and a play screen. A background thread started by the
 * constructor ticks about every 50 ms. Each tick advances frameCounter, hands the last key pressed
 * to the active screen, runs timed scene logic in updateLogic and requests a repaint. The first
 * paint reads the real screen size and builds the menu screen; later paints delegate to whichever
 * of menuScreen or gameScreen matches screenMode, or draw a pause box instead. Scene changes go
 * through loadSceneAssets, which registers image paths in a 93-slot static table, drops images no
 * longer registered and loads the new ones, while settings, progress and score history are packed
 * into one record by saveData and read back by loadData in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
        extends Canvas
        implements Runnable {


    SoundPlayer sound;
    StringTable textScript;
    BitmapFont font;
    NetClient netClient;
    /**
     * Eight played-once flags stored in the save record right after coins. Each stops at 1 and
     * hides the matching hint.
     */
    public static int[] playedOnce = new int[8];
    /**
     * Image cache shared through static fields; slot n holds the image loaded from imagePaths[n],
     * and a null path marks the slot as not needed by the current scene.
     */
    public static Image[] images = new Image[93];
    public static String[] imagePaths = new String[93];
    /**
     * 0 shows menuScreen and 1 shows gameScreen; the paint, key and logic switches do nothing for
     * any other value.
     */
    public int screenMode;
    /**
     * Scene index last passed to loadSceneAssets; its meaning depends on screenMode, e.g. 0 is the
     * title scene in the menu but stage loading in play.
     */
    public int subState;
    public int previousScreen;
    private RecordStore recordStore;
    Random random;
    Thread thread;
    public GameScreen2 menuScreen;
    public GameScreen gameScreen;
    /**
     * Counts ticks since the last scene or screen change; updateLogic fires one-off steps when it
     * reaches given values.
     */
    int frameCounter;
    boolean running;
    Image backBuffer;
    Graphics backGraphics;
    Image[] menuArrows;
    Image[] menuArrowsAlt;
    Image titleImage;
    boolean cheatEnabled;
    int animTimer;
    /**
     * Number of filled heart slots drawMenuBar shows out of four; a negative value is raised to 0
     * when drawn, and anything above 4 still shows four.
     */
    int heartCount;
    boolean vibrateEnabled;
    /**
     * Saved sound setting; at zero, music is not resumed when the pause state ends.
     */
    public static int soundLevel;
    boolean paused;
    boolean allCleared;
    int coins;
    int[] scores;
    int[] records;
    /**
     * Per mode, five dated score slots of four ints each, with month, day and score at indexes 0
     * to 2 and the newest slot last (see recordScore).
     */
    int[][][] history;
    int topScore;
    int[] modePoints;
    int[] progress;
    int currentIndex;
    int[] unlocks;
    public static int finalModeCleared = 0;
    byte[] savedName;
    /**
     * Saved flag read in menu scene 20: 0 submits the score and 1 loads scores.
     */
    byte registration;
    boolean initialized = false;
    /**
     * Source rectangles {x, y, width, height} in images[86] used by drawMenuBar: rows 0 to 2 are
     * the left cap, middle tile and right cap, row 4 the empty heart slot, row 3 the filled heart
     * drawn over it, and row 6 the corner piece.
     */
    int[][] layout = {
            {0, 18, 18, 18},
            {9, 18, 18, 18},
            {18, 18, 18, 18},
            {38, 18, 15, 18},
            {70, 18, 15, 18},
            {87, 18, 106, 32},
            {164, 0, 72, 18}
    };
    int[][] glyphRects;
    int screenWidth;
    int screenHeight;
    Date now;
    Calendar calendar;
    LBrain midlet;
    /**
     * visible and focused both true means the pause box is up: paint draws it, tickFrame stops
     * counting and every key except -5 is dropped.
     */
    boolean visible;
    boolean focused;
    /**
     * Last key code from keyPressed, consumed and reset to 0 once per frame by run; 0 means no key
     * is waiting.
     */
    public static int pendingKey = 0;
    public static boolean leftSoftKey = false;
    public static boolean rightSoftKey = false;
    /**
     * Per corner of the menu bar, an index into iconRects, or 9999 for no icon.
     */
    public static int[] selectedIcons = new int[2];
    /**
     * Source rectangles {x, y, width, height} in images[86] for the corner icons chosen by
     * setSelectedIcon.
     */
    public static final int[][] iconRects = {
            {193, 29, 43, 10},
            {49, 0, 25, 10},
            {74, 0, 49, 10},
            {123, 0, 41, 10},
            {0, 10, 30, 8},
            {31, 10, 51, 8},
            {82, 10, 28, 8},
            {110, 10, 23, 8},
            {193, 19, 43, 10},
            {0, 0, 49, 10}
    };
    boolean dirty;

    /**
     * After a hideNotify, visible is already true, so this call only sets focused; that makes the
     * pause box appear, and it stays until a -5 key clears it.
     */
    public final void showNotify() {
        if (!midlet.started) {
            return;
        }
        updateVisibility(true, true);
    }

    /**
     * Leaving the screen raises the pause state: music pauses and, during play, the pause start
     * time is noted.
     */
    public final void hideNotify() {
        updateVisibility(true, false);
    }

    /**
     * Sets focused every time but acts only when visible changes and setup has finished. Turning
     * visible on pauses sound. Turning it off resumes music when soundLevel is above zero and, in
     * play, moves GameScreen.phaseStart forward by the paused time. Example: paused at 10 000 ms
     * and resumed at 13 000 ms, phaseStart gains 3 000.
     */
    private void updateVisibility(boolean visibleNow, boolean focusedNow) {
        focused = focusedNow;
        if (visible == visibleNow) {
            return;
        }
        if (!midlet.started) {
            return;
        }
        visible = visibleNow;
        if (visible) {
            if (screenMode == 1) {
                GameScreen.pauseStartMillis = System.currentTimeMillis();
            }
            sound.pause();
            return;
        }
        // Music resumes only while soundLevel is above zero.
        if (soundLevel > 0) {
            sound.resume();
        }
        if (screenMode == 1) {
            // exclude the paused time from the running phase timer
            GameScreen.phaseStart += System.currentTimeMillis() - GameScreen.pauseStartMillis;
        }
    }

    /**
     * Each pass ticks the counter, handles at most one key, runs timed logic and repaints, then
     * sleeps for what is left of a 50 ms frame. Example: a pass taking 35 ms sleeps 15 ms; one
     * taking 60 ms gives -10, which becomes a fixed 10 ms sleep.
     */
    public final void run() {
        while (running) {
            long startMillis = System.currentTimeMillis();
            tickFrame();
            if (pendingKey != 0) {
                handleKeyEvent(pendingKey);
            }
            // Keys pressed between two passes overwrite each other in pendingKey, so only the last
            // is handled. The soft-key flags can be read by the screens during handleKeyEvent and
            // are cleared right after.
            pendingKey = 0;
            leftSoftKey = false;
            rightSoftKey = false;
            updateLogic();
            repaint(0, 0, getWidth(), getHeight());


            try {
                long sleepMillis = 50L - (System.currentTimeMillis() - startMillis);
                if (sleepMillis < 0L) {
                    sleepMillis = 10L;
                }
                Thread.sleep(sleepMillis);
            } catch (InterruptedException ex) {
            }
        }
    }

    public GameCanvas(Display display, LBrain brain) {
        this.glyphRects = new int[][]{
                {0, 0, 10, 15},
                {10, 0, 8, 15},
                {18, 0, 9, 15},

                {27, 0, 11, 15},
                {38, 0, 8, 15},
                {46, 0, 5, 15},

                {51, 0, 16, 15},
                {67, 0, 18, 18}
        };
        // sentinel size; the real size is taken on the first paint
        this.screenWidth = 9999;
        this.screenHeight = 9999;


        this.calendar = Calendar.getInstance();

        this.midlet = brain;
        setFullScreenMode(true);
        // Defaults come first and the save then overrides them; loadData fills the arrays
        // allocated here, and when no save exists its saveData call writes these defaults.
        initFields();
        loadData();
        this.random = new Random();
        this.sound = new SoundPlayer();
        this.textScript = new StringTable("/res/text.scr", 10000);
        this.font = new BitmapFont("/res/img/font/0_font.png", (byte) 9, (byte) 12, (byte) 9);
        new TextInput("", 12, 12);
        this.netClient = new NetClient();
        this.running = true;
        this.thread = new Thread(this);
        // The loop thread starts last, after every field it reads has been set.
        this.thread.start();
    }

    /**
     * Runs once from the first paint, after the real screen size is known. menuScreen must exist
     * before loadSceneAssets(29), because that method only takes its menu branch when menuScreen
     * is non-null. Any exception is swallowed, and paint still marks the app started afterwards.
     */
    private void setupScreen(Graphics graphics) {
        try {
            this.menuScreen = new GameScreen2(this, this.screenWidth, this.screenHeight);
            BitmapFont.setGraphics(graphics);
            this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
            this.backGraphics = this.backBuffer.getGraphics();
            // Slots 86 to 88 are kept by clearImagePaths, so the menu bar and panel images stay
            // loaded across every scene.
            setImagePath(86, "/res/img/menuIcon.png");
            setImagePath(87, "/res/img/run.png");
            setImagePath(88, "/res/img/mbox.png");
            loadImages();
            try {
                // getAppProperty returns null when the property is absent. The resulting exception
                // lands in the catch, so a missing property disables the cheat just like any value
                // other than ON.
                if (midlet.getAppProperty("Cheat-OnOff").equals("ON")) {
                    this.cheatEnabled = true;
                    SpriteUtil.enabled = true;
                    GameScreen2.drawCost = 10;
                } else {
                    this.cheatEnabled = false;
                    SpriteUtil.enabled = false;
                }
            } catch (Exception ex) {
                this.cheatEnabled = false;
                SpriteUtil.enabled = false;
            }
            this.screenMode = 0;
            // Scene 29 is the first scene loaded.
            loadSceneAssets(29);
            this.frameCounter = 0;
            this.heartCount = 4;
            // allCleared is true once the first three progress entries reach 5; paint recomputes
            // it every frame.
            if ((this.progress[0] >= 5) && (this.progress[1] >= 5) && (this.progress[2] >= 5)) {
                this.allCleared = true;
            } else {
                this.allCleared = false;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected final void paint(Graphics graphics) {
        // Before setup, only a call that still sees the 9999 sentinel sizes does anything. It
        // reads the size, runs setupScreen and sets midlet.started, so later calls take this first
        // branch.
        if (this.midlet.started) {
            // The host hands every paint a new Graphics, so the font draws on this one.
            BitmapFont.setGraphics(graphics);
            // While paused, the whole screen is replaced by a plain fill and a centred 120×30 box
            // with the pause text. On a 240×320 screen the box spans x 60 to 180 and y 140 to 170.
            if ((this.visible) && (this.focused)) {
                graphics.setColor(224, 236, 232);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                drawPanel(graphics, this.screenWidth / 2 - 60, this.screenHeight / 2 - 20, 120, 30, true);
                drawTextCentered(getText(Strings.pauseText), this.screenWidth / 2, this.screenHeight / 2 - 10, Strings.pauseTextStyle);
                return;
            }
            if ((this.progress[0] >= 5) && (this.progress[1] >= 5) && (this.progress[2] >= 5)) {
                this.allCleared = true;
            } else {
                this.allCleared = false;
            }
            // Exceptions from either screen's drawing are dropped here rather than passed to the
            // host.
            try {
                switch (this.screenMode) {
                    case 0:
                        this.menuScreen.paint(graphics);
                        break;
                    case 1:
                        this.gameScreen.render(graphics);
                        break;
                }
            } catch (Exception ex) {
            }
        } else if ((this.screenWidth == 9999) && (this.screenHeight == 9999)) {
            this.screenWidth = getWidth();
            this.screenHeight = getHeight();
            setupScreen(graphics);
            this.midlet.started = true;
        }
    }

    /**
     * Tiles images[88] over the box, clipped to it, then resets the clip to the full screen and
     * draws a border. One extra column and row cover a partial tile: w 120 with a 16-pixel tile
     * gives 7 full columns plus one, 128 pixels wide, of which the clip keeps 120. With fill set,
     * images[88] must already be loaded.
     */
    public final void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean fill) {
        if (fill) {
            graphics.setClip(x, y, w, h);


            int cols = w / images[88].getWidth();
            int rows = h / images[88].getHeight();
            for (int col = 0; col < cols + 1; col++) {
                for (int row = 0; row < rows + 1; row++) {
                    graphics.drawImage(images[88], x + col * images[88].getWidth(), y + row * images[88].getHeight(), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        graphics.setColor(9988168);
        graphics.drawRect(x, y, w, h);
        // The second rectangle is inset one pixel on every side, giving a two-color double border.
        graphics.setColor(15253504);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Opens the store without creating it, so on a first run the open throws and the catch writes
     * the defaults from initFields. A short or unreadable record also ends in the catch; fields
     * read before the failure keep their loaded values and are saved along with the rest. The read
     * order must match saveData field for field.
     */
    private void loadData() {
        DataInputStream in = null;
        try {
            this.recordStore = RecordStore.openRecordStore("savedata", false);


            // Record 1 is the only record this class reads or writes.
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.recordStore.getRecord(1));
            // Record layout: 4 ints, 8 played-once flags, 5 x (3 + 20) ints, top score, 5 point
            // ints, 6 unlock ints, 1 registration byte, 12 name bytes = 569 bytes.
            if ((in = new DataInputStream(bytes)).readInt() == 1) {
                this.vibrateEnabled = true;
            } else {
                this.vibrateEnabled = false;
            }
            finalModeCleared = in.readInt();
            soundLevel = in.readInt();
            this.coins = in.readInt();
            for (int idx = 0; idx < 8; idx++) {
                playedOnce[idx] = in.readInt();
            }
            for (int idx = 0; idx < 5; idx++) {
                this.progress[idx] = in.readInt();
                this.scores[idx] = in.readInt();
                this.records[idx] = in.readInt();
                for (int idy = 0; idy < 5; idy++) {
                    for (int idz = 0; idz < 4; idz++) {
                        this.history[idx][idy][idz] = in.readInt();
                    }
                }
            }
            this.topScore = in.readInt();
            // A stored top score of 0 is read as unset and becomes 100.
            if (this.topScore == 0) {
                this.topScore = 100;
            }
            for (int idx = 0; idx < 5; idx++) {
                this.modePoints[idx] = in.readInt();
            }
            for (int idx = 0; idx < 6; idx++) {
                this.unlocks[idx] = in.readInt();
            }
            this.registration = in.readByte();
            if (this.savedName == null) {
                this.savedName = new byte[12];
            }
            for (int idx = 0; idx < 12; idx++) {
                this.savedName[idx] = in.readByte();
            }
            bytes.close();
            in.close();
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            // no usable save yet: write the defaults
            saveData();
        }
    }

    /**
     * Serialises every persisted field in the order loadData reads them, then stores the bytes in
     * record 1, adding the record when the store is empty. A newly created store gives its first
     * record the id 1, which is the id loadData reads and setRecord replaces. Stream and store
     * errors are swallowed, and callers get no sign of a failed save.
     */
    public final void saveData() {
        DataOutputStream out = null;
        ByteArrayOutputStream buffer = null;
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
        try {
            // Only a stored 1 reads back as vibration on.
            out.writeInt(this.vibrateEnabled ? 1 : 0);
            out.writeInt(finalModeCleared);
            out.writeInt(soundLevel);
            out.writeInt(this.coins);
            for (int idx = 0; idx < 8; idx++) {
                out.writeInt(playedOnce[idx]);
            }
            for (int idx = 0; idx < 5; idx++) {
                out.writeInt(this.progress[idx]);
                out.writeInt(this.scores[idx]);
                out.writeInt(this.records[idx]);
                for (int idy = 0; idy < 5; idy++) {
                    for (int idz = 0; idz < 4; idz++) {
                        out.writeInt(this.history[idx][idy][idz]);
                    }
                }
            }
            out.writeInt(this.topScore);
            for (int idx = 0; idx < 5; idx++) {
                out.writeInt(this.modePoints[idx]);
            }
            for (int idx = 0; idx < 6; idx++) {
                out.writeInt(this.unlocks[idx]);
            }
            out.writeByte(this.registration);
            for (int idx = 0; idx < 12; idx++) {
                out.writeByte(this.savedName[idx]);
            }
            byte[] data = buffer.toByteArray();
            out.close();
            buffer.close();
            try {
                this.recordStore = RecordStore.openRecordStore("savedata", true);
                if (this.recordStore.getNumRecords() == 0) {
                    this.recordStore.addRecord(data, 0, data.length);
                } else {
                    this.recordStore.setRecord(1, data, 0, data.length);
                }
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            } catch (Exception ex) {
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Defaults for a first run: sound level 5, top score 100, vibration on, all progress, scores
     * and history zero.
     */
    private void initFields() {
        this.heartCount = 4;
        this.vibrateEnabled = true;
        finalModeCleared = 0;
        soundLevel = 5;
        this.paused = false;
        this.allCleared = false;
        for (int idx = 0; idx < 8; idx++) {
            playedOnce[idx] = 0;
        }
        this.coins = 0;
        this.topScore = 100;
        // These sizes fix the record layout: loadData and saveData loop over 5 modes, 5 history
        // slots of 4 ints, 6 unlocks and 12 name bytes.
        this.modePoints = new int[5];
        this.progress = new int[5];
        this.currentIndex = 0;
        this.scores = new int[5];
        this.records = new int[5];
        this.history = new int[5][5][4];
        this.unlocks = new int[6];
        this.savedName = new byte[12];
        for (int idx = 0; idx < 6; idx++) {
            this.unlocks[idx] = 0;
        }
        for (int idx = 0; idx < 5; idx++) {
            for (int idy = 0; idy < 5; idy++) {
                this.history[idx][idy][0] = 0;
                this.history[idx][idy][1] = 0;
                this.history[idx][idy][2] = 0;
                this.history[idx][idy][3] = 0;
            }
        }
    }

    /**
     * Keeps a five-day score history for the current mode in history[currentIndex], newest in slot
     * 4. On a new day, slots 1 to 4 move down to 0 to 3, dropping the oldest, and slot 4 gets
     * today's month, day and score. Example: dates 3/1, 3/2, 3/4, 3/5, 3/7 played on 3/9 become
     * 3/2, 3/4, 3/5, 3/7, 3/9. No year is stored, so the same month and day a year later counts as
     * the same day.
     */
    public final void recordScore() {
        int[] current = new int[2];
        getDate(current);
        // slot 4 holds the latest day; same day only updates the score
        if ((this.history[this.currentIndex][4][0] == current[0]) && (this.history[this.currentIndex][4][1] == current[1])) {
            this.history[this.currentIndex][4][2] = this.scores[this.currentIndex];
            return;
        }
        // arraycopy moves row references, which leaves slots 3 and 4 pointing at the same array;
        // the new array below separates them before slot 4 is written.
        System.arraycopy(this.history[this.currentIndex], 1, this.history[this.currentIndex], 0, 4);
        this.history[this.currentIndex][4] = new int[4];
        this.history[this.currentIndex][4][0] = current[0];
        this.history[this.currentIndex][4][1] = current[1];
        this.history[this.currentIndex][4][2] = this.scores[this.currentIndex];
    }

    /**
     * MONTH is counted from 0, so date[0] is 1 to 12; DAY_OF_MONTH gives date[1] as 1 to 31.
     * Stored history uses the same values.
     */
    public final void getDate(int[] date) {
        this.now = new Date();
        this.calendar.setTime(this.now);
        date[0] = (this.calendar.get(Calendar.MONTH) + 1);
        date[1] = (this.calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns a value from min to max inclusive; max must be at least min. Example: randomRange(4,
     * 8) takes |n| % 5 + 4, giving 4 to 8.
     */
    public final int randomRange(int min, int max) {
        return Math.abs(this.random.nextInt()) % (max + 1 - min) + min;
    }

    /**
     * Drops the references held by this canvas, including the static images array itself, which
     * every user of that static field shares.
     */
    public final void releaseResources() {
        this.now = null;
        this.calendar = null;
        this.random = null;
        this.thread = null;
        this.menuScreen = null;
        this.backBuffer = null;
        this.backGraphics = null;
        for (int idx = 0; idx < 93; idx++) {
            images[idx] = null;
        }
        images = null;
        this.gameScreen = null;
    }

    /**
     * Frees any cached image whose slot no longer has a path. Scenes call it after clearImagePaths
     * and their setImagePath calls, so images a scene keeps are not freed and reloaded.
     */
    public static void unloadUnusedImages() {
        for (int idx = 0; idx < 93; idx++) {
            if (imagePaths[idx] == null) {
                images[idx] = null;
            }
        }
    }

    /**
     * Loads only slots that have a path and no image yet, so images kept from the previous scene
     * are reused. A failed load leaves the slot null, and the next call tries it again.
     */
    private static void loadImages() {
        for (int idx = 0; idx < 93; idx++) {
            if ((imagePaths[idx] != null) && (images[idx] == null)) {
                try {
                    images[idx] = Image.createImage(imagePaths[idx]);
                } catch (IOException ex) {
                }
            }
        }
    }

    public static void clearImagePaths() {
        // slots 86-88 hold the shared menu icon, run and box images
        for (int idx = 0; idx < 93; idx++) {
            if ((idx != 86) && (idx != 87) && (idx != 88)) {
                imagePaths[idx] = null;
            }
        }
    }

    private static void setImagePath(int index, String path) {
        imagePaths[index] = path;
    }

    /**
     * Runs on the host's event thread and only records the key for the loop thread. -6 is stored
     * as -5 with leftSoftKey set, and -7 as -8 with rightSoftKey set; other codes pass through
     * unchanged.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        if (keyCode == -6) {
            pendingKey = -5;
            leftSoftKey = true;
            return;
        }
        if (keyCode == -7) {
            pendingKey = -8;
            rightSoftKey = true;
            return;
        }
        pendingKey = keyCode;
    }

    /**
     * While the pause box is up, only -5 (including a remapped -6) clears it, and every other key
     * is dropped. Otherwise the key goes to the active screen; menu keys are also ignored while
     * paused is set.
     */
    private void handleKeyEvent(int keyCode) {
        if ((this.visible) && (this.focused)) {
            if (keyCode == -5) {
                updateVisibility(false, false);
            }
            return;
        }
        switch (this.screenMode) {
            case 0:
                if (!this.paused) {
                    this.menuScreen.handleKey(keyCode);
                }
                break;
            case 1:
                this.gameScreen.onKey(keyCode);
                break;
        }
    }

    /**
     * Stops counting while the pause box is up. Past 9 999 999 the counter restarts at 10, not 0,
     * so the one-off checks on frames 1 and 8 in updateLogic do not fire again.
     */
    private void tickFrame() {
        if ((this.visible) && (this.focused)) {
            return;
        }
        this.frameCounter += 1;
        if (this.frameCounter > 9999999) {
            this.frameCounter = 10;
        }
    }

    /**
     * Indexes 2 and above are ignored. A value of 9999 hides the icon in drawMenuBar; other values
     * index iconRects.
     */
    public static void setSelectedIcon(int index, int value) {
        if (index < 2) {
            selectedIcons[index] = value;
        }
    }

    /**
     * Draws a bar of sprites from images[86] at height offset: middle tiles between two caps, four
     * heart slots around the centre, then a corner piece at each edge holding the selected icons.
     * On a 240-pixel screen, count is (240 − 144) / 18 = 5, so four tiles are drawn at x 90, 108,
     * 126 and 144, between caps at 72 and 168.
     */
    public final void drawMenuBar(Graphics graphics, int offset) {
        int count = (this.screenWidth - this.layout[6][2] * 2) / this.layout[1][2];
        for (int idx = 0; idx < count - 1; idx++) {
            SpriteUtil.drawSprite(graphics, images[86], 86, this.layout[1], this.layout[6][2] + (idx + 1) * this.layout[1][2], offset, 3, 0);
        }
        SpriteUtil.drawSprite(graphics, images[86], 86, this.layout[0], this.layout[6][2], offset, 3, 0);
        SpriteUtil.drawSprite(graphics, images[86], 86, this.layout[2], this.screenWidth - this.layout[6][2], offset, 2, 0);
        if (this.heartCount < 0) {
            this.heartCount = 0;
        }
        // Slots are 25 pixels apart, starting 50 left of centre; on a 240 screen they sit at 70,
        // 95, 120 and 145. Each slot draws layout[4], then layout[3] on top when heartCount
        // exceeds the slot index, so a heartCount of 2 fills the first two.
        int centerX = this.screenWidth / 2 - (this.layout[3][2] + 10) * 2;
        for (int idx = 0; idx < 4; idx++) {
            SpriteUtil.drawSprite(graphics, images[86], 86, this.layout[4], centerX + idx * (this.layout[3][2] + 10), offset, 3, 0);
            if (this.heartCount > idx) {
                SpriteUtil.drawSprite(graphics, images[86], 86, this.layout[3], centerX + idx * (this.layout[3][2] + 10), offset, 3, 0);
            }
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        SpriteUtil.drawSprite(graphics, images[86], 86, this.layout[6], 0, offset, 3, 0);
        // Each icon is centred in its corner piece: half the piece's width (36) in from the screen
        // edge, and half its height (9) below offset.
        if (selectedIcons[0] != 9999) {
            SpriteUtil.drawSprite(graphics, images[86], 86, iconRects[selectedIcons[0]], this.layout[6][2] / 2, offset + this.layout[6][3] / 2, 4, 4);
        }
        SpriteUtil.drawSprite(graphics, images[86], 86, this.layout[6], this.screenWidth, offset, 2, 0);
        if (selectedIcons[1] != 9999) {
            SpriteUtil.drawSprite(graphics, images[86], 86, iconRects[selectedIcons[1]], this.screenWidth - this.layout[6][2] / 2, offset + this.layout[6][3] / 2, 4, 4);
        }
    }

    /**
     * Sets subState, restarts frameCounter and prepares the images and corner icons for that
     * scene. The menu branch runs whenever menuScreen exists, otherwise the play branch. Most
     * cases clear the path table, register the scene's images, free the rest and load the new
     * ones. Cases that only set icons keep the current images, and an index with no case changes
     * nothing beyond subState and the counter.
     */
    public final void loadSceneAssets(int index) {
        this.subState = index;
        this.frameCounter = 0;
        if (this.menuScreen != null) {
            this.font.setColor(0, 0, 0);
            switch (this.subState) {
                case 0:
                    try {
                        this.titleImage = Image.createImage("/res/img/title.png");
                    } catch (Exception ex) {
                    }
                    clearImagePaths();
                    setImagePath(6, "/res/img/tree.png");
                    setImagePath(7, "/res/img/copy_gv.png");
                    setImagePath(9, "/res/img/anyKey.png");
                    unloadUnusedImages();
                    loadImages();
                    this.sound.play(9, true);
                    break;
                case 1:
                    if (this.titleImage == null) {
                        try {
                            this.titleImage = Image.createImage("/res/img/title.png");
                        } catch (Exception ex) {
                        }
                    }
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(15, "/res/img/startMenu.png");
                    setImagePath(32, "/res/img/menuStr.png");
                    this.menuArrows = new Image[4];
                    this.menuArrowsAlt = new Image[2];
                    try {
                        for (int idx = 0; idx < 4; idx++) {
                            this.menuArrows[idx] = Image.createImage("/res/img/menu_arrow_" + idx + ".png");
                            if (idx < 2) {
                                this.menuArrowsAlt[idx] = Image.createImage("/res/img/menu_arrow" + idx + ".png");
                            }
                        }
                    } catch (Exception ex) {
                    }
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 5);
                    setSelectedIcon(1, 4);
                    break;
                case 2:
                    this.sound.stopPlayback(false);
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(10, "/res/img/option.png");
                    setImagePath(11, "/res/img/optionBar.png");
                    setImagePath(32, "/res/img/menuStr.png");
                    unloadUnusedImages();
                    loadImages();
                    // The left icon follows menuScreen.musicOn: 5 when music is on, 1 when it is
                    // off.
                    if (this.menuScreen.musicOn) {
                        setSelectedIcon(0, 5);
                    } else {
                        setSelectedIcon(0, 1);
                    }
                    setSelectedIcon(1, 2);
                    break;
                case 3:
                    clearImagePaths();


                    setImagePath(14, "/res/img/winder.png");
                    setImagePath(13, "/res/img/helpMenu.png");
                    setImagePath(12, "/res/img/menu.png");
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 5);
                    setSelectedIcon(1, 2);
                    break;
                case 4:
                    setSelectedIcon(0, 1);
                    setSelectedIcon(1, 2);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    setSelectedIcon(0, 9999);
                    break;
                case 11:
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(15, "/res/img/startMenu.png");
                    String step;
                    for (int idx = 0; idx < 5; idx++) {
                        step = "/res/img/startAni" + idx + ".png";
                        setImagePath(16 + idx, step);
                        step = "/res/img/startImg" + idx + ".png";
                        setImagePath(21 + idx, step);
                    }
                    setImagePath(26, "/res/img/lock.png");
                    setImagePath(27, "/res/img/v.png");
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 5);
                    setSelectedIcon(1, 2);
                    break;
                case 12:
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(15, "/res/img/startMenu.png");


                    setImagePath(28, "/res/img/graphIcon.png");
                    setImagePath(14, "/res/img/winder.png");
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 5);
                    setSelectedIcon(1, 2);
                    break;
                case 13:
                    clearImagePaths();
                    setImagePath(15, "/res/img/startMenu.png");
                    setImagePath(34, "/res/img/graphIcon1.png");
                    setImagePath(35, "/res/img/lv.png");
                    setImagePath(36, "/res/img/score.png");
                    setImagePath(37, "/res/img/num0.png");
                    setImagePath(38, "/res/img/num4.png");
                    setImagePath(12, "/res/img/menu.png");
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 9999);
                    break;
                case 14:
                    try {
                        clearImagePaths();
                        setImagePath(12, "/res/img/menu.png");


                        setImagePath(28, "/res/img/graphIcon.png");
                        setImagePath(14, "/res/img/winder.png");
                        setImagePath(40, "/res/img/qMenu.png");
                        unloadUnusedImages();
                        loadImages();
                        setSelectedIcon(0, 5);
                        setSelectedIcon(1, 2);
                    } catch (Exception ex) {
                    }
                    break;
                case 15:
                    clearImagePaths();
                    setImagePath(37, "/res/img/num0.png");
                    setImagePath(40, "/res/img/qMenu.png");
                    setImagePath(41, "/res/img/itemBox.png");
                    setImagePath(42, "/res/img/q.png");
                    setImagePath(43, "/res/img/item.png");
                    setImagePath(44, "/res/img/itemSel.png");
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 9999);
                    break;
                case 16:
                    clearImagePaths();
                    setImagePath(37, "/res/img/num0.png");


                    setImagePath(42, "/res/img/q.png");
                    setImagePath(41, "/res/img/itemBox.png");
                    setImagePath(45, "/res/img/head.png");
                    setImagePath(46, "/res/img/handle.png");
                    setImagePath(47, "/res/img/ball.png");
                    setImagePath(43, "/res/img/item.png");
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 9);
                    setSelectedIcon(1, 2);
                    break;
                case 18:
                case 19:
                    setSelectedIcon(0, 1);
                    setSelectedIcon(1, 9999);
                    break;
                case 20:
                    this.sound.stopPlayback(false);
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(28, "/res/img/graphIcon.png");
                    setImagePath(14, "/res/img/winder.png");
                    setImagePath(40, "/res/img/qMenu.png");
                    unloadUnusedImages();
                    loadImages();
                    break;
                case 23:
                    setSelectedIcon(0, 6);
                    setSelectedIcon(1, 7);
                    break;
                case 29:
                    clearImagePaths();
                    setImagePath(2, "/res/img/gamevil2.png");


                    setImagePath(10, "/res/img/option.png");
                    setImagePath(32, "/res/img/menuStr.png");
                    unloadUnusedImages();
                    loadImages();
                    break;
                case 32:
                    setSelectedIcon(0, 6);
                    setSelectedIcon(1, 7);
                    break;
                case 33:
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 1);
                    setSelectedIcon(1, 2);
                    break;
                case 35:
                    clearImagePaths();
                    setImagePath(0, "/res/img/gamevil_outro0.png");
                    setImagePath(1, "/res/img/gamevil_outro1.png");
                    unloadUnusedImages();
                    loadImages();
                    break;
                case 36:
                    setSelectedIcon(0, 6);
                    setSelectedIcon(1, 7);
                    break;
            }
        } else if (this.gameScreen != null) {
            switch (this.subState) {
                case 0:
                    // Entering play releases the title and menu arrow images, which are held
                    // outside the shared table.
                    if (this.menuArrows != null) {
                        this.menuArrows = null;
                        this.menuArrowsAlt = null;
                        this.titleImage = null;
                    }
                    this.sound.stopPlayback(false);
                    clearImagePaths();
                    // One of four backgrounds, back0 to back3, is picked at random for slot 51,
                    // and slots 89 to 92 get start0 to start3.
                    setImagePath(51, "/res/img/back" + randomRange(0, 3) + ".png");
                    for (int idx = 0; idx < 4; idx++) {
                        setImagePath(89 + idx, "/res/img/start" + idx + ".png");
                    }
                    setImagePath(60, "/res/img/stage.png");
                    setImagePath(64, "/res/img/num2.png");
                    setImagePath(30, "/res/img/backw.png");
                    unloadUnusedImages();
                    loadImages();
                    setSelectedIcon(0, 9999);
                    setSelectedIcon(1, 9999);
                    break;
                case 1:
                    break;
                case 2:
                    this.sound.play(0, true);
                    // phaseStart marks when this phase began; updateVisibility shifts it forward
                    // by any paused time.
                    GameScreen.phaseStart = System.currentTimeMillis();
                    break;
                case 3:
                    this.sound.stopPlayback(false);
                    break;
                case 4:
                    // This case adds one path without clearing the table, so the images already
                    // loaded stay in use.
                    setImagePath(38, "/res/img/num4.png");
                    loadImages();
                    setSelectedIcon(0, 6);
                    setSelectedIcon(1, 7);
                    this.sound.play(2, false);
                    break;
                case 6:
                    // Paths are cleared but unloadUnusedImages is not called, so the loaded images
                    // stay cached until the next scene that frees them.
                    clearImagePaths();
                    // With unlocks[3] set, track 3 plays when the 0-to-3 roll comes up 1, one time
                    // in four; otherwise track 1 plays.
                    if ((this.unlocks[3] == 1) && (randomRange(0, 3) == 1)) {
                        this.sound.play(3, true);
                    } else {
                        this.sound.play(1, true);
                    }
                    break;
                case 37:
                    clearImagePaths();
                    setImagePath(0, "/res/img/gamevil_outro0.png");
                    setImagePath(1, "/res/img/gamevil_outro1.png");
                    unloadUnusedImages();
                    loadImages();
                    break;
            }
        }
    }

    /**
     * Switches between the menu (0) and play (1) screens. The old screen object is dropped before
     * the new one is built, so only one of menuScreen and gameScreen is non-null, and
     * loadSceneAssets picks its branch by that. Sound stops on every switch and the menu restarts
     * track 9; the play screen starts no sound here.
     */
    public final void setScreen(int screen) {
        this.previousScreen = this.screenMode;
        this.screenMode = screen;
        this.frameCounter = 0;
        this.animTimer = 0;
        this.sound.stopPlayback(false);
        switch (this.previousScreen) {
            case 0:
                this.menuScreen = null;
                break;
            case 1:
                this.gameScreen = null;
                break;
        }
        switch (this.screenMode) {
            case 0:
                this.menuScreen = new GameScreen2(this, this.screenWidth, this.screenHeight);
                this.sound.play(9, true);
                break;
            case 1:
                this.gameScreen = new GameScreen(this, this.screenWidth, this.screenHeight);
                break;
        }
    }

    // mode 0 wraps around the range, any other mode clamps to it
    public static int wrapIndex(int index, int min, int max, int mode) {
        int result = index;
        if (index > max) {
            if (mode == 0) {
                result = min + (index - (max + 1));
            } else {
                result = max;
            }
        } else if (index < min) {
            if (mode == 0) {
                result = max + 1 + index - min;
            } else {
                result = min;
            }
        }
        return result;
    }

    /**
     * Has no effect while vibration is switched off in the saved settings.
     */
    public final void vibrate(int ms) {
        if (this.vibrateEnabled) {
            Display.getDisplay(this.midlet).vibrate(ms);
        }
    }

    public final String getText(int index) {
        return this.textScript.getString(index);
    }

    /**
     * Passes 16 as the font's mode argument, while drawTextCentered passes 17 and measureText 18.
     * Exceptions while drawing are swallowed.
     */
    public final void drawText(String text, int x, int y, int style) {
        try {
            this.font.drawWrappedText(text, x, y, style, BitmapFont.getHeight(), 16);
        } catch (Exception ex) {
        }
    }

    public final void drawTextCentered(String text, int x, int y, int style) {
        try {
            this.font.drawWrappedText(text, x, y, style, BitmapFont.getHeight(), 17);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns whatever drawWrappedText returns for mode 18; unlike the two draw helpers, it lets
     * exceptions reach the caller.
     */
    public final int measureText(String text, int x, int y, int style) {
        return this.font.drawWrappedText(text, x, y, style, BitmapFont.getHeight(), 18);
    }

    /**
     * Width and height shrink by one because drawRect covers w+1 by h+1 pixels, so the outline
     * fits exactly inside the w×h box. The clip is left at that box and the color reset to black,
     * so later drawing outside the box needs the clip reset first.
     */
    public static void drawRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.setClip(x, y, w, h);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(0);
    }

    /**
     * Unlike drawRectColor, this opens the clip to the full screen before drawing.
     */
    public final void drawLineColor(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.setColor(0);
    }

    /**
     * Runs once per frame after key handling and drives the timed steps. In play, these are the
     * staged stage load, the win sound and the countdown steps; in menu scene 20, they are the
     * wait states of menuScreen.
     */
    private void updateLogic() {
        if (this.screenMode == 1) {
            switch (this.subState) {
                case 0:
                    // spread the stage asset loading over several frames
                    if (this.frameCounter == 8) {
                        // With unlocks[2] set, the background index range grows from 4–7 to 4–8;
                        // the chosen index names the image for slot 52.
                        if (this.unlocks[2] == 1) {
                            GameScreen.screenId = randomRange(4, 8);
                        } else {
                            GameScreen.screenId = randomRange(4, 7);
                        }
                        setImagePath(52, "/res/img/back" + GameScreen.screenId + ".png");
                    } else if (this.frameCounter == 16) {
                        setImagePath(31, "/res/img/timer.png");
                        setImagePath(61, "/res/img/level.png");
                        setImagePath(62, "/res/img/num0.png");
                        setImagePath(42, "/res/img/q.png");
                        setImagePath(65, "/res/img/iq.png");
                        setImagePath(66, "/res/img/first.png");
                        setImagePath(64, "/res/img/num2.png");
                        setImagePath(69, "/res/img/result.png");
                        setImagePath(75, "/res/img/fail.png");
                        setImagePath(74, "/res/img/flower.png");
                        unloadUnusedImages();
                        loadImages();
                    } else if (this.frameCounter == 22) {
                        saveData();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // frameCounter is 1 only on the first tick after loadSceneAssets(3) resets it,
                    // so the win sound plays once per result.
                    if ((this.gameScreen.lastWin) && (this.frameCounter == 1)) {
                        if (this.unlocks[3] == 1) {
                            this.sound.play(3, false);
                        } else {
                            this.sound.play(7, false);
                        }
                    }
                    break;
                case 4:
                    // This reduces to countdownX < 0 and stepCount != 9: each time the scroll
                    // passes 0 it restarts at 240 and advances one step, stopping at step 9.
                    if (!(((this.gameScreen.stepCount == 9) && (this.gameScreen.countdownX < 120)) || (this.gameScreen.countdownX >= 0))) {
                        this.sound.play(2, false);
                        this.gameScreen.countdownX = 240;
                        this.gameScreen.stepCount += 1;
                    }
                    break;
            }
            return;
        }
        // The menu wait states advance only after five frames in scene 20; state 0 does nothing
        // here.
        if ((this.screenMode == 0) && (this.subState == 20) && (this.frameCounter > 5)) {
            switch (this.menuScreen.subState) {
                case 0:
                    break;
                // Waits 11 frames (waitFrames above 10) before moving to state 3.
                case 2:
                    this.menuScreen.waitFrames += 1;
                    if (this.menuScreen.waitFrames > 10) {
                        this.menuScreen.waitFrames = 0;
                        this.menuScreen.subState = 3;
                    }
                    break;
                case 3:
                    // waitFrames is not reset in this case, so while menuScreen.subState stays 3
                    // the call below repeats on every later frame.
                    this.menuScreen.waitFrames += 1;
                    if (this.menuScreen.waitFrames > 5) {
                        // Registration 0 submits the score and registration 1 loads scores. Any
                        // other value does nothing here.
                        if (this.registration == 0) {
                            this.menuScreen.submitScore();
                        } else if (this.registration == 1) {
                            this.menuScreen.loadScores();
                            setSelectedIcon(0, 9999);
                            setSelectedIcon(1, 2);
                        }
                    }
                    break;
            }
        }
    }

}

/*
 * Runs a MIDP game as a full-screen canvas that owns the update thread, the pause handling, the
 * saved progress and a shared table of 93 image slots. The first paint records the screen size and
 * calls initGame, which loads saved data and starts run. run then calls tick, handleKey for the
 * latest key, updateStage and repaint about every 50 ms. state sends painting and keys to the menu
 * screen (0) or the game screen (1), and subState picks the images loadScreenImages registers and
 * the timed actions updateStage performs. Progress is kept as one record in the "savedata" record
 * store, written and read in one fixed field order.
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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainCanvas extends Canvas
        implements Runnable {
    AudioManager audio;
    TextScript textScript;
    FontRenderer fontRenderer;
    MessageBox messageBox;
    ProgressData progress;
    /**
     * Eight ints saved and loaded as a block right after score; initGame resets all of them to 0.
     */
    public static int[] unlockFlags = new int[8];
    /**
     * Loaded images by slot; loadImages fills a slot only when imagePaths holds a path for it and
     * the slot is still null.
     */
    public static Image[] images = new Image[93];
    /**
     * Paths of the images the current screen needs, parallel to images; clearImagePaths empties
     * every slot except 86, 87 and 88.
     */
    public static String[] imagePaths = new String[93];
    /**
     * 0 routes paint and keys to menuScreen, 1 to gameScreen; any other value draws and handles
     * nothing here.
     */
    public int state;
    /**
     * Step within the current state; set only through loadScreenImages, which also resets
     * frameCounter and animTicks.
     */
    public int subState;
    public int previousState;
    private RecordStore recordStore;
    Random random;
    Thread gameThread;
    public GameScreen2 menuScreen;
    public GameScreen gameScreen;
    /**
     * Frames since the last state or sub-state change; the stage intro in updateStage keys its
     * steps to the values 8, 16 and 22.
     */
    int frameCounter;
    boolean running;
    Image backBuffer;
    Graphics backGraphics;
    Image[] menuArrows;
    Image[] menuArrowIcons;
    Image titleImage;
    boolean cheatEnabled;
    int stateTicks;
    int menuCount;
    boolean vibrationOn;
    /**
     * Saved with progress; after a pause, updateVisibility resumes audio only while this is above
     * zero.
     */
    public static int energy;
    boolean inputLocked;
    boolean bonusUnlocked;
    int score;
    int[] stageScores;
    int[] stageTimes;
    /**
     * Per stage, five dated rows of four ints with month, day and score at indexes 0 to 2;
     * recordStage keeps row 4 as the newest.
     */
    int[][][] records;
    /**
     * A stored 0 is read back as 100, the same default initGame sets.
     */
    int bonusTimer;
    int[] counters;
    /**
     * run sets bonusUnlocked on each updating frame in which the first three entries are all at
     * least 5.
     */
    int[] stageStars;
    int currentStage;
    int[] unlocks;
    public static int difficulty = 0;
    /**
     * Twelve bytes saved after endingType; loadGame allocates 12 when the array is still null.
     */
    byte[] codes;
    /**
     * In menu sub-state 20, 0 leads to menuScreen.checkServerUpdate and 1 to
     * menuScreen.loadScores.
     */
    byte endingType;
    boolean started;
    int[][] hudRects;
    int[][] digitRects;
    /**
     * Both dimensions start at 9999 so paint can tell that the real size has not been read yet.
     */
    int screenWidth;
    int screenHeight;
    Date now;
    Calendar calendar;
    LBrain host;
    /**
     * True while the game is paused; updateVisibility sets it and pauses or resumes audio when it
     * changes.
     */
    boolean shown;
    /**
     * Together with shown, true means the pause panel is drawn and only the resume key is handled.
     */
    boolean focused;
    /**
     * Gates the body of run; entering the pause clears it, and showNotify sets it again.
     */
    boolean updating;
    public int animTicks;
    /**
     * True while the game's play timer runs, from game sub-state 2 until sub-state 3 or 6 or a
     * return to the menu.
     */
    public boolean timing;
    /**
     * Key stored by keyPressed for the next frame; each press overwrites it, so only the last key
     * pressed between two frames is handled.
     */
    public static int pendingKey = 0;
    public static boolean leftSoftKey = false;
    public static boolean rightSoftKey = false;
    /**
     * Icon for the left (0) and right (1) soft key in drawMenuBar; 9999 hides it, and any other
     * value indexes softKeyRects.
     */
    public static int[] softKeyIcons = new int[2];
    /**
     * Four-int source regions in images[86] for the soft key icons, picked by softKeyIcons values
     * 0 to 9.
     */
    public static final int[][] softKeyRects = {
            {210, 0, 43, 10},
            {51, 0, 25, 10},
            {76, 0, 49, 10},
            {125, 0, 41, 10},
            {0, 10, 30, 8},
            {31, 10, 51, 8},
            {83, 10, 26, 8},
            {110, 10, 23, 8},
            {167, 0, 44, 10},
            {0, 0, 49, 10}
    };
    /**
     * In game sub-state 3, updateStage plays sound 5 when gameScreen.ready is true and clears this
     * flag so the sound does not repeat.
     */
    boolean hintPending;

    /**
     * Ignored until the first paint has initialised the game. Setting updating first lets the loop
     * run again when the canvas returns while already paused, so the pause panel is drawn and the
     * resume key is read; if the pause begins in this call, updateVisibility clears updating
     * again.
     */
    public final void showNotify() {
        if (!host.initialized)
            return;
        updating = true;
        updateVisibility(true, true);
    }

    /**
     * Drops focus and asks for the paused state, so once initialised, hiding the canvas always
     * leaves the game paused.
     */
    public final void hideNotify() {
        updateVisibility(true, false);
    }

    /**
     * Stores focus on every call but changes the pause state only when visible differs from shown
     * and the game is initialised. On resume in the game, the pause length is added to
     * GameScreen.totalPlayTime, moving that start time forward so paused time is not counted. A
     * pause from 10000 to 13000 ms moves it 3000 ms later.
     */
    private void updateVisibility(boolean visible, boolean focus) {
        focused = focus;
        if (shown == visible)
            return;
        if (!host.initialized)
            return;
        shown = visible;
        if (shown) {
            // entering the pause state: stop updates and remember when the pause began
            updating = false;
            if (state == 1)
                GameScreen.pauseStart = System.currentTimeMillis();
            audio.pause();
        } else {
            // Audio stays stopped after the pause once energy has reached zero.
            if (energy > 0)
                audio.resume();
            if (state == 1)
                GameScreen.totalPlayTime += System.currentTimeMillis() - GameScreen.pauseStart;
        }
    }

    /**
     * Loops until running is false and does work only while updating is true. Each frame refreshes
     * bonusUnlocked, advances the counters, hands the pending key to handleKey, clears the key and
     * soft key flags, runs updateStage and requests a repaint, so each key is seen in one frame
     * only.
     */
    public final void run() {
        while (running) {
            if (updating) {
                if (stageStars[0] >= 5 && stageStars[1] >= 5 && stageStars[2] >= 5)
                    bonusUnlocked = true;
                else
                    bonusUnlocked = false;
                long start = System.currentTimeMillis();
                tick();
                if (pendingKey != 0)
                    handleKey(pendingKey);
                pendingKey = 0;
                leftSoftKey = false;
                rightSoftKey = false;
                updateStage();
                repaint();
                try {
                    long delay;
                    // Aims at 50 ms per frame with at least 10 ms of sleep: a frame that took 15
                    // ms sleeps 35 ms, and one that took 45 ms sleeps 10 ms instead of 5.
                    if ((delay = 50L - (System.currentTimeMillis() - start)) < 10L)
                        delay = 10L;
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    InterruptedException caught = e;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Before initialisation, only a call that still sees the 9999 sentinel size does any work.
     * While paused and focused, the pause panel replaces the current screen's paint.
     */
    protected final synchronized void paint(Graphics g) {
        if (!host.initialized) {
            // the first paint provides the real screen size and triggers initialisation
            if (screenWidth == 9999 && screenHeight == 9999) {
                screenWidth = getWidth();
                screenHeight = getHeight();
                initGame(g);
                host.initialized = true;
            }
            return;
        }
        if (shown && focused) {
            g.setColor(224, 236, 232);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // A 140 by 30 panel centred horizontally, its top 20 pixels above the middle, with the
            // message 10 pixels above the middle.
            drawPanel(g, screenWidth / 2 - 70, screenHeight / 2 - 20, 140, 30, true);
            drawTextAlt(getText(TextIds.PAUSE_MESSAGE),
                    screenWidth / 2, screenHeight / 2 - 10,
                    TextIds.PAUSE_MESSAGE_STYLE);
            return;
        }
        switch (state) {
            case 0:
                menuScreen.paint(g);
                return;
            case 1:
                gameScreen.paint(g);
                break;
            default:
                break;
        }
    }

    /**
     * Tiles images[88] across the rectangle when fill is set, anchored by 20 (Graphics.TOP |
     * Graphics.LEFT), then draws a two-line frame. One extra tile per row and column covers any
     * remainder, and the clip cuts it off: w 140 with a 32-pixel tile gives 4 + 1 = 5 columns
     * covering 160 pixels, clipped to 140.
     */
    public final void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill) {
        if (fill) {
            g.setClip(x, y, w, h);
            int i = w / images[88].getWidth();
            int j = h / images[88].getHeight();
            for (int k = 0; k < i + 1; k++) {
                for (int l = 0; l < j + 1; l++)
                    g.drawImage(images[88], x + k * images[88].getWidth(), y + l * images[88].getHeight(), 20);
            }
        }
        // drawRect reaches x + w and y + h, just outside the fill clip, so the clip is widened to
        // the whole screen before the frame is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(9988168);
        g.drawRect(x, y, w, h);
        g.setColor(15253504);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * Reads record 1 of "savedata" in the order saveGame writes it: 139 ints, then endingType and
     * 12 code bytes, 569 bytes in all. Fields read before an exception keep their new values, and
     * the rest keep what initGame set. An IOException is printed and returns; any other exception,
     * such as a missing store, is printed with an ERROR prefix.
     */
    private void loadGame() {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            recordStore = RecordStore.openRecordStore("savedata", false);
            byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
            dataStream = new DataInputStream(byteStream);
            try {
                int vibrationFlag;
                if ((vibrationFlag = dataStream.readInt()) == 1)
                    vibrationOn = true;
                else
                    vibrationOn = false;
                difficulty = dataStream.readInt();
                energy = dataStream.readInt();
                score = dataStream.readInt();
                for (int l = 0; l < 8; l++)
                    unlockFlags[l] = dataStream.readInt();
                // Per stage: stars, score, time, then the 5 by 4 records block, the same nesting
                // as saveGame.
                for (int i1 = 0; i1 < 5; i1++) {
                    stageStars[i1] = dataStream.readInt();
                    stageScores[i1] = dataStream.readInt();
                    stageTimes[i1] = dataStream.readInt();
                    for (int j1 = 0; j1 < 5; j1++) {
                        for (int k1 = 0; k1 < 4; k1++)
                            records[i1][j1][k1] = dataStream.readInt();
                    }
                }
                bonusTimer = dataStream.readInt();
                if (bonusTimer == 0)
                    bonusTimer = 100;
                for (int j = 0; j < 5; j++)
                    counters[j] = dataStream.readInt();
                for (int k = 0; k < 6; k++)
                    unlocks[k] = dataStream.readInt();
                endingType = dataStream.readByte();
                if (codes == null)
                    codes = new byte[12];
                for (int i2 = 0; i2 < codes.length; i2++)
                    codes[i2] = dataStream.readByte();
                byteStream.close();
                dataStream.close();
                recordStore.closeRecordStore();
            } catch (IOException e) {
                IOException caught = e;
                e.printStackTrace();
                return;
            }
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("ERROR").append(e).toString());
        }
    }

    /**
     * Encodes the same fields in the same order loadGame reads them and stores the result as one
     * record. Errors while opening the store or writing the record are ignored; an IOException
     * while encoding is printed, and then nothing is stored.
     */
    public final void saveGame() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        byte data[] = null;
        try {
            recordStore = RecordStore.openRecordStore("savedata", true);
        } catch (Exception e) {
        }
        byteOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteOut);
        try {
            dataOut.writeInt(vibrationOn ? 1 : 0);
            dataOut.writeInt(difficulty);
            dataOut.writeInt(energy);
            dataOut.writeInt(score);
            for (int i = 0; i < 8; i++)
                dataOut.writeInt(unlockFlags[i]);
            for (int l = 0; l < 5; l++) {
                dataOut.writeInt(stageStars[l]);
                dataOut.writeInt(stageScores[l]);
                dataOut.writeInt(stageTimes[l]);
                for (int i1 = 0; i1 < 5; i1++) {
                    for (int j1 = 0; j1 < 4; j1++)
                        dataOut.writeInt(records[l][i1][j1]);
                }
            }
            dataOut.writeInt(bonusTimer);
            for (int j = 0; j < 5; j++)
                dataOut.writeInt(counters[j]);
            for (int k = 0; k < 6; k++)
                dataOut.writeInt(unlocks[k]);
            dataOut.writeByte(endingType);
            for (int i2 = 0; i2 < 12; i2++)
                dataOut.writeByte(codes[i2]);
            data = byteOut.toByteArray();
            dataOut.close();
            byteOut.close();
            try {
                // a single save record is kept at id 1
                if (recordStore.getNextRecordID() == 2)
                    recordStore.setRecord(1, data, 0, data.length);
                else
                    recordStore.addRecord(data, 0, data.length);
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        } catch (IOException e) {
            IOException caught = e;
            e.printStackTrace();
            return;
        }
    }

    /**
     * Only creates helpers; screen-sized objects wait for the first paint, which reads the size
     * after full-screen mode has been set here.
     */
    public MainCanvas(Display d, LBrain b) {
        started = false;
        // Four-int regions in images[86] used by drawMenuBar: 0 and 2 are the bar's end pieces, 1
        // the repeated middle, 4 drawn for every slot and 3 over filled slots, and 6 the corner
        // piece whose width sets the bar's margins.
        hudRects = new int[][]{
                {0, 29, 20, 26},
                {10, 29, 20, 26},
                {30, 29, 20, 26},
                {72, 29, 20, 26},
                {51, 29, 20, 26},
                {148, 24, 108, 31},
                {256, 29, 60, 26}
        };
        digitRects = new int[][]{
                {0, 0, 14, 22},
                {15, 0, 12, 22},
                {28, 0, 12, 22},
                {41, 0, 15, 22},
                {58, 0, 12, 22},
                {73, 0, 6, 22},
                {81, 0, 22, 22},
                {102, 0, 24, 24}
        };
        screenWidth = 9999;
        screenHeight = 9999;
        calendar = Calendar.getInstance();
        host = b;
        setFullScreenMode(true);
        random = new Random();
        audio = new AudioManager();
        textScript = new TextScript("/res/text.scr", 10000);
        fontRenderer = new FontRenderer("/res/img/font/0_font.png", (byte) 9, (byte) 12, (byte) 9);
        messageBox = new MessageBox("", 12, 12);
        progress = new ProgressData();
    }

    /**
     * Runs once, from the first paint, and hands that paint's Graphics to
     * FontRenderer.setGraphics; the text methods draw through FontRenderer.getGraphics. It
     * registers slots 86 to 88, reads the cheat setting, sets default progress and then loads the
     * save over those defaults. The thread starts last, so run sees every field already set.
     */
    private void initGame(Graphics g) {
        menuScreen = new GameScreen2(this, screenWidth, screenHeight);
        FontRenderer.setGraphics(g);
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        new Preloader();
        setImagePath(86, "/res/img/menuIcon.png");
        setImagePath(87, "/res/img/run.png");
        setImagePath(88, "/res/img/mbox.png");
        loadImages();
        try {
            // getAppProperty returns null when the attribute is absent, and the resulting
            // NullPointerException is caught, so a missing attribute turns cheats off just like
            // any value other than ON.
            if (((MIDlet) host).getAppProperty("Cheat-OnOff").equals("ON")) {
                cheatEnabled = true;
                SpriteDrawer.cheatMode = true;
                GameScreen2.scrollUnit = 10;
            } else {
                cheatEnabled = false;
                SpriteDrawer.cheatMode = false;
            }
        } catch (Exception e) {
            cheatEnabled = false;
            SpriteDrawer.cheatMode = false;
        }
        menuCount = 4;
        vibrationOn = true;
        difficulty = 0;
        energy = 5;
        inputLocked = false;
        bonusUnlocked = false;
        for (int i = 0; i < 8; i++)
            unlockFlags[i] = 0;
        score = 0;
        bonusTimer = 100;
        counters = new int[5];
        stageStars = new int[5];
        currentStage = 0;
        stageScores = new int[5];
        stageTimes = new int[5];
        records = new int[5][5][4];
        unlocks = new int[6];
        for (int j = 0; j < 6; j++)
            unlocks[j] = 0;
        codes = new byte[12];
        for (int k = 0; k < 5; k++) {
            for (int l = 0; l < 5; l++) {
                records[k][l][0] = 0;
                records[k][l][1] = 0;
                records[k][l][2] = 0;
                records[k][l][3] = 0;
            }
        }
        // The open only checks whether a store exists: when it does not, saveGame writes the
        // defaults set above, so the following loadGame has a record to read.
        try {
            recordStore = RecordStore.openRecordStore("savedata", false);
        } catch (RecordStoreFullException e) {
            RecordStoreFullException caught = e;
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            // no save yet: write the defaults
            saveGame();
        } catch (RecordStoreException e) {
            RecordStoreException caught = e;
            e.printStackTrace();
        }
        loadGame();
        state = 0;
        // menuScreen exists at this point, so sub-state 29 takes the menu branch of
        // loadScreenImages.
        loadScreenImages(29);
        frameCounter = 0;
        updating = true;
        running = true;
        if (difficulty == 1) ;
        menuCount = 4;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Stores stageScores[currentStage] in the dated history of the current stage. When row 4
     * carries today's month and day, only its score is replaced, so several plays on one day keep
     * the last score. Playing on 3/6 with rows dated 3/1 to 3/5 leaves rows 3/2 to 3/6.
     */
    public final void recordStage() {
        int today[] = new int[2];
        fillDate(today);
        if (records[currentStage][4][0] == today[0] && records[currentStage][4][1] == today[1]) {
            records[currentStage][4][2] = stageScores[currentStage];
            return;
        }
        // On a new day the rows move down by one index, dropping row 0, before a new row 4 takes
        // today's entry.
        System.arraycopy(records[currentStage], 1, records[currentStage], 0, 4);
        // After the copy, rows 3 and 4 refer to the same array, so row 4 needs a fresh array;
        // writing into the shared one would change row 3 too.
        records[currentStage][4] = new int[4];
        records[currentStage][4][0] = today[0];
        records[currentStage][4][1] = today[1];
        records[currentStage][4][2] = stageScores[currentStage];
    }

    /**
     * Writes the month as 1 to 12 into date[0], since Calendar.MONTH (field 2) counts from 0, and
     * the day of the month (field 5) into date[1].
     */
    public final void fillDate(int date[]) {
        now = new Date();
        calendar.setTime(now);
        date[0] = calendar.get(2) + 1;
        date[1] = calendar.get(5);
    }

    /**
     * Returns a value from minValue to maxValue inclusive; randomRange(4, 7) takes a non-negative
     * value modulo 4 and adds 4.
     */
    public final int randomRange(int minValue, int maxValue) {
        return Math.abs(random.nextInt()) % (maxValue + 1 - minValue) + minValue;
    }

    /**
     * Drops references to the thread, the screens, the buffers and every image; the static images
     * array itself is set to null.
     */
    public final void releaseResources() {
        now = null;
        calendar = null;
        random = null;
        gameThread = null;
        menuScreen = null;
        backBuffer = null;
        backGraphics = null;
        for (int i = 0; i < 93; i++)
            images[i] = null;
        images = null;
        if (menuScreen != null)
            menuScreen = null;
        if (gameScreen != null)
            gameScreen = null;
    }

    /**
     * Frees each image whose path slot is empty; screens call this after registering their paths,
     * so images still registered stay loaded and are not read again.
     */
    public static void unloadUnusedImages() {
        for (int i = 0; i < 93; i++) {
            if (imagePaths[i] == null)
                images[i] = null;
        }
    }

    /**
     * Loads every registered slot that has no image yet; a failing load prints its trace and
     * leaves that slot null without stopping the others.
     */
    private static void loadImages() {
        for (int i = 0; i < 93; i++) {
            if (imagePaths[i] == null || images[i] != null)
                continue;
            try {
                images[i] = Image.createImage(imagePaths[i]);
            } catch (IOException e) {
                IOException caught = e;
                e.printStackTrace();
            }
        }
    }

    /**
     * Slots 86, 87 and 88 are registered once in initGame and keep their paths, so their images
     * survive every screen change.
     */
    public static void clearImagePaths() {
        for (int i = 0; i < 93; i++) {
            if (i != 86 && i != 87 && i != 88)
                imagePaths[i] = null;
        }
    }

    private static void setImagePath(int index, String path) {
        imagePaths[index] = path;
    }

    /**
     * Codes -6 and -7 are stored as -5 and -8 and raise leftSoftKey or rightSoftKey; every other
     * code is stored as it is.
     */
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
     * While paused, only -5, the value -6 is mapped to, resumes the game; all other keys are
     * dropped. inputLocked blocks every key on the menu, but in the game it still lets -8 through.
     */
    private void handleKey(int keyCode) {
        int k = keyCode;
        if (shown && focused) {
            if (k == -5)
                updateVisibility(false, false);
            return;
        }
        switch (state) {
            case 0:
                if (inputLocked)
                    return;
                menuScreen.keyPressed(k);
                return;
            case 1:
                if (inputLocked && keyCode != -8)
                    return;
                gameScreen.handleKey(k);
                return;
            default:
                return;
        }
    }

    /**
     * paint and tick are both synchronized on this canvas, so the counter never moves while a
     * paint holds the lock. After 9999999 it wraps back to 10.
     */
    private synchronized void tick() {
        if (shown && focused)
            return;
        if (!inputLocked) {
            frameCounter++;
            if (frameCounter > 9999999)
                frameCounter = 10;
        }
    }

    /**
     * Indexes 2 and above are ignored; a value of 9999 hides the icon.
     */
    public static void setSoftKeyIcon(int index, int value) {
        if (index < 2)
            softKeyIcons[index] = value;
    }

    /**
     * Draws a bar at y from images[86]: repeated middle tiles, two end pieces, four slots with the
     * first menuCount filled, and two corner pieces holding the soft key icons. With screenWidth
     * 240 the tile count is (240 - 120) / 20 = 6, so five middle tiles are drawn, at x 80, 100,
     * 120, 140 and 160.
     */
    public final void drawMenuBar(Graphics g, int y) {
        int i = (screenWidth - hudRects[6][2] * 2) / hudRects[1][2];
        for (int j = 0; j < i - 1; j++)
            SpriteDrawer.drawRegion(g, images[86], 86, hudRects[1], hudRects[6][2] + (j + 1) * hudRects[1][2], y, 3, 0);

        SpriteDrawer.drawRegion(g, images[86], 86, hudRects[0], hudRects[6][2], y, 3, 0);
        SpriteDrawer.drawRegion(g, images[86], 86, hudRects[2], screenWidth - hudRects[6][2], y, 2, 0);
        // The clamp changes the field itself, not only the drawing.
        if (menuCount < 0)
            menuCount = 0;
        // The four 20-pixel slots sit 22 pixels apart, starting 44 pixels left of centre: 76, 98,
        // 120 and 142 on a 240-wide screen.
        int k = screenWidth / 2 - (hudRects[3][2] + 2) * 2;
        for (int l = 0; l < 4; l++) {
            SpriteDrawer.drawRegion(g, images[86], 86, hudRects[4], k + l * (hudRects[3][2] + 2), y, 3, 0);
            if (menuCount > l)
                SpriteDrawer.drawRegion(g, images[86], 86, hudRects[3], k + l * (hudRects[3][2] + 2), y, 3, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        SpriteDrawer.drawRegion(g, images[86], 86, hudRects[6], 0, y, 3, 0);
        // Each icon is placed at the centre of its 60 by 26 corner piece, 30 pixels in from the
        // screen edge and 13 pixels below y.
        if (softKeyIcons[0] != 9999)
            SpriteDrawer.drawRegion(g, images[86], 86, softKeyRects[softKeyIcons[0]], hudRects[6][2] / 2, y + hudRects[6][3] / 2, 4, 4);
        SpriteDrawer.drawRegion(g, images[86], 86, hudRects[6], screenWidth, y, 2, 0);
        if (softKeyIcons[1] != 9999)
            SpriteDrawer.drawRegion(g, images[86], 86, softKeyRects[softKeyIcons[1]], screenWidth - hudRects[6][2] / 2, y + hudRects[6][3] / 2, 4, 4);
    }

    /**
     * Sets subState, resets the frame counters, then prepares that step. Most cases clear the
     * registry, register the step's images, free the rest, load what is missing and set the soft
     * key icons. Every menu case returns, so the game cases run only when menuScreen is null, as
     * it is once setState has left state 0. Sub-states a branch does not list only reset the
     * counters.
     */
    public final void loadScreenImages(int newSubState) {
        subState = newSubState;
        frameCounter = 0;
        animTicks = 0;
        if (menuScreen != null) {
            switch (subState) {
                case 0:
                    try {
                        titleImage = Image.createImage("/res/img/title.png");
                    } catch (Exception e) {
                    }
                    clearImagePaths();
                    setImagePath(6, "/res/img/tree.png");
                    setImagePath(7, "/res/img/copy_st.png");
                    setImagePath(9, "/res/img/anyKey.png");
                    unloadUnusedImages();
                    loadImages();
                    audio.play(9, true);
                    return;

                case 1:
                    if (titleImage == null) {
                        try {
                            titleImage = Image.createImage("/res/img/title.png");
                        } catch (Exception e) {
                        }
                    }
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(15, "/res/img/startMenu.png");
                    setImagePath(31, "/res/img/menuStr.png");
                    // Only entries 0 and 1 of menuArrowIcons are loaded; a failing load ends the
                    // loop and leaves the later arrows null.
                    menuArrows = new Image[4];
                    menuArrowIcons = new Image[3];
                    int i = 0;
                    try {
                        for (; i < 4; i++) {
                            menuArrows[i] = Image.createImage((new StringBuffer()).append("/res/img/menu_arrow_").append(i).append(".png").toString());
                            if (i < 2)
                                menuArrowIcons[i] = Image.createImage((new StringBuffer()).append("/res/img/menu_arrow").append(i).append(".png").toString());
                        }

                    } catch (Exception e) {
                    }
                    unloadUnusedImages();
                    loadImages();
                    setSoftKeyIcon(0, 5);
                    setSoftKeyIcon(1, 4);
                    return;

                case 2:
                    audio.stop(false);
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(10, "/res/img/option.png");
                    setImagePath(11, "/res/img/optionBar.png");
                    setImagePath(31, "/res/img/menuStr.png");
                    unloadUnusedImages();
                    loadImages();
                    // The left soft key icon follows menuScreen.optionToggle as it is when this
                    // step is entered.
                    if (menuScreen.optionToggle)
                        setSoftKeyIcon(0, 5);
                    else
                        setSoftKeyIcon(0, 1);
                    setSoftKeyIcon(1, 2);
                    return;

                case 3:
                    clearImagePaths();
                    setImagePath(14, "/res/img/winder.png");
                    setImagePath(13, "/res/img/helpMenu.png");
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(50, "/res/img/udarrows.png");
                    unloadUnusedImages();
                    loadImages();
                    setSoftKeyIcon(0, 5);
                    setSoftKeyIcon(1, 2);
                    return;

                case 4:
                    setSoftKeyIcon(0, 1);
                    setSoftKeyIcon(1, 2);
                    return;

                case 5:
                case 6:
                    setSoftKeyIcon(0, 9999);
                    return;

                case 11:
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(15, "/res/img/startMenu.png");
                    // Registers slots 16 to 20 and 21 to 25 for five numbered image pairs.
                    for (int j = 0; j < 5; j++) {
                        setImagePath(16 + j, (new StringBuffer()).append("/res/img/startAni").append(j).append(".png").toString());
                        setImagePath(21 + j, (new StringBuffer()).append("/res/img/startImg").append(j).append(".png").toString());
                    }

                    setImagePath(26, "/res/img/lock.png");
                    setImagePath(27, "/res/img/v.png");
                    unloadUnusedImages();
                    loadImages();
                    setSoftKeyIcon(0, 5);
                    setSoftKeyIcon(1, 2);
                    return;

                case 12:
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(15, "/res/img/startMenu.png");
                    setImagePath(28, "/res/img/graphIcon.png");
                    setImagePath(14, "/res/img/winder.png");
                    unloadUnusedImages();
                    loadImages();
                    setSoftKeyIcon(0, 5);
                    setSoftKeyIcon(1, 2);
                    return;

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
                    setSoftKeyIcon(0, 9999);
                    return;

                case 14:
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(28, "/res/img/graphIcon.png");
                    setImagePath(14, "/res/img/winder.png");
                    setImagePath(40, "/res/img/qMenu.png");
                    unloadUnusedImages();
                    loadImages();
                    setSoftKeyIcon(0, 5);
                    setSoftKeyIcon(1, 2);
                    return;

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
                    setSoftKeyIcon(0, 9999);
                    return;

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
                    setSoftKeyIcon(0, 9);
                    setSoftKeyIcon(1, 2);
                    return;

                case 18:
                case 19:
                    setSoftKeyIcon(0, 1);
                    setSoftKeyIcon(1, 9999);
                    return;

                default:
                    return;

                case 20:
                    audio.stop(false);
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(28, "/res/img/graphIcon.png");
                    setImagePath(14, "/res/img/winder.png");
                    setImagePath(40, "/res/img/qMenu.png");
                    unloadUnusedImages();
                    loadImages();
                    return;

                case 23:
                case 32:
                case 36:
                    setSoftKeyIcon(0, 6);
                    setSoftKeyIcon(1, 7);
                    return;

                case 31:
                    return;

                case 29:
                    clearImagePaths();
                    setImagePath(2, "/res/img/studio2.png");
                    setImagePath(10, "/res/img/option.png");
                    setImagePath(31, "/res/img/menuStr.png");
                    unloadUnusedImages();
                    loadImages();
                    return;

                case 33:
                    clearImagePaths();
                    setImagePath(12, "/res/img/menu.png");
                    setImagePath(50, "/res/img/udarrows.png");
                    unloadUnusedImages();
                    loadImages();
                    setSoftKeyIcon(0, 1);
                    setSoftKeyIcon(1, 2);
                    return;

                case 35:
                    clearImagePaths();
                    setImagePath(0, "/res/img/studio_outro0.png");
                    setImagePath(1, "/res/img/studio_outro1.png");
                    unloadUnusedImages();
                    loadImages();
                    return;
            }
        }
        if (gameScreen != null)
            switch (subState) {
                case 0:
                    // Entering the game drops the title and arrow images and requests collection
                    // before the game images are loaded.
                    audio.stop(false);
                    if (menuArrows != null) {
                        menuArrows = null;
                        menuArrowIcons = null;
                        titleImage = null;
                        System.gc();
                    }
                    clearImagePaths();
                    // Slot 51 gets one of four numbered backgrounds, 0 to 3, chosen at random.
                    imagePaths[51] = (new StringBuffer()).append("/res/img/back").append(randomRange(0, 3)).append(".png").toString();
                    setImagePath(63, "/res/img/backw.png");
                    setImagePath(60, "/res/img/stage.png");
                    for (int k = 0; k < 4; k++)
                        setImagePath(89 + k, (new StringBuffer()).append("/res/img/start").append(k).append(".png").toString());

                    setImagePath(60, "/res/img/stage.png");
                    setImagePath(64, "/res/img/num2.png");
                    unloadUnusedImages();
                    loadImages();
                    setSoftKeyIcon(0, 9999);
                    setSoftKeyIcon(1, 9999);
                    return;

                case 1:
                    audio.play(6, false);
                    return;

                case 2:
                    // totalPlayTime holds the start time from here; updateVisibility adds each
                    // paused span to it.
                    timing = true;
                    GameScreen.totalPlayTime = System.currentTimeMillis();
                    return;

                case 3:
                    timing = false;
                    return;

                case 4:
                    setSoftKeyIcon(0, 6);
                    setSoftKeyIcon(1, 7);
                    // Adds slot 38 without clearing any other path, so loadImages reads at most
                    // this one image.
                    setImagePath(38, "/res/img/num4.png");
                    loadImages();
                    audio.play(2, false);
                    return;

                default:
                    return;

                case 6:
                    timing = false;
                    // With unlocks[3] set, randomRange(0, 3) == 1 picks sound 3 one time in four;
                    // otherwise sound 1 plays.
                    if (unlocks[3] == 1 && randomRange(0, 3) == 1)
                        audio.play(3, true);
                    else
                        audio.play(1, true);
                    return;

                case 37:
                    clearImagePaths();
                    setImagePath(0, "/res/img/studio_outro0.png");
                    setImagePath(1, "/res/img/studio_outro1.png");
                    unloadUnusedImages();
                    loadImages();
                    return;
            }
    }

    /**
     * Switches between the menu (0) and the game (1). It stops audio, drops the object of the
     * state being left and creates a new one for the state entered, so each entry starts from a
     * fresh screen, and entering 0 restarts audio 9. Images are registered and loaded through
     * loadScreenImages.
     */
    public final void setState(int targetState) {
        previousState = state;
        state = targetState;
        frameCounter = 0;
        stateTicks = 0;
        audio.stop(false);
        switch (previousState) {
            case 0:
                menuScreen = null;
                break;

            case 1:
                gameScreen = null;
                break;
        }
        switch (state) {
            default:
                return;

            case 0:
                timing = false;
                menuScreen = new GameScreen2(this, screenWidth, screenHeight);
                timing = false;
                audio.play(9, true);
                return;

            case 1:
                animTicks = 0;
                gameScreen = new GameScreen(this, screenWidth, screenHeight);
                break;
        }
    }

    /**
     * With range 0 to 4 and mode 0, 5 becomes 0, 7 becomes 2 and -1 becomes 4; in any other mode 5
     * becomes 4 and -1 becomes 0. Values inside the range are returned unchanged.
     */
    public static int wrapIndex(int value, int minValue, int maxValue, int mode) {
        int l = 0;
        int j = value;
        // mode 0 wraps around the range, any other mode clamps to it
        if (value > maxValue) {
            if (mode == 0)
                j = minValue + (value - (maxValue + 1));
            else
                j = maxValue;
        } else if (value < minValue) {
            if (mode == 0)
                j = maxValue + 1 + value - minValue;
            else
                j = minValue;
        }
        return j;
    }

    /**
     * Does nothing while vibration is off; alertId goes straight to Display.vibrate, which MIDP
     * reads as a duration in milliseconds.
     */
    public final void vibrate2(int alertId) {
        if (vibrationOn)
            Display.getDisplay(host).vibrate(alertId);
    }

    public final String getText(int index) {
        return textScript.getString(index);
    }

    /**
     * Exceptions from the renderer are swallowed, so a failed draw leaves nothing on screen and
     * raises no error.
     */
    public final void drawText(String text, int x, int y, int style) {
        try {
            fontRenderer.drawString(text, x, y, style, FontRenderer.getGraphics(), 16);
        } catch (Exception ex) {
        }
    }

    /**
     * Same as drawText except that the last renderer argument is 17 instead of 16; exceptions are
     * swallowed here as well.
     */
    public final void drawTextAlt(String text, int x, int y, int style) {
        try {
            fontRenderer.drawString(text, x, y, style, FontRenderer.getGraphics(), 17);
            return;
        } catch (Exception ex) {
        }
    }

    /**
     * Returns drawString's result for the argument 18; unlike the two drawing methods, it lets
     * exceptions through.
     */
    public final int getTextWidth(String text, int x, int y, int mode) {
        return fontRenderer.drawString(text, x, y, mode, FontRenderer.getGraphics(), 18);
    }

    /**
     * Leaves the clip at the whole screen and the colour at 0 (black) afterwards, whatever the
     * caller had set.
     */
    public final void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(0);
    }

    /**
     * Runs the timed actions for the current state and sub-state once per frame, after the key has
     * been handled; nothing runs while the pause panel is up.
     */
    private void updateStage() {
        if (shown && focused)
            return;
        if (state == 1) {
            switch (subState) {
                default:
                    break;

                case 0:
                    // stage images are queued over several frames while the intro runs
                    if (frameCounter == 8) {
                        // With unlocks[2] set, scene 8 joins the random choice of 4 to 7; the
                        // chosen scene's image goes into slot 52 and is loaded at frame 16.
                        if (unlocks[2] == 1)
                            GameScreen.currentScene = randomRange(4, 8);
                        else
                            GameScreen.currentScene = randomRange(4, 7);
                        setImagePath(52, (new StringBuffer()).append("/res/img/back").append(GameScreen.currentScene).append(".png").toString());
                    } else if (frameCounter == 16) {
                        setImagePath(30, "/res/img/timer.png");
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
                    } else if (frameCounter == 22)
                        saveGame();
                    break;

                case 2:
                    // While timing and not paused, sound 0 plays when animTicks is 0, 6, 12 and so
                    // on, and animTicks wraps to 0 past 10000.
                    if (shown || !timing) break;
                    if (animTicks % 6 == 0)
                        audio.play(0, false);
                    animTicks++;
                    if (animTicks > 10000)
                        animTicks = 0;
                    break;

                case 3:
                    // Once the result is shown, frameCounter 1 plays one sound chosen by
                    // unlocks[3]; before that, hintPending makes sound 5 play once when gameScreen
                    // is ready.
                    if (gameScreen.resultShown) {
                        if (frameCounter == 1)
                            if (unlocks[3] == 1)
                                audio.play(3, false);
                            else
                                audio.play(7, false);
                    } else if (gameScreen.ready && hintPending) {
                        hintPending = false;
                        audio.play(5, false);
                    }
                    break;

                case 4:
                    // The step advances only when slideX is below 0, except at animStep 9. For
                    // example, slideX -5 at step 3 plays sound 2, sets slideX to 240 and moves to
                    // step 4, while at step 9 a negative slideX stays as it is.
                    if ((gameScreen.animStep == 9 && gameScreen.slideX < 120 || gameScreen.slideX >= 0)) break;
                    audio.play(2, false);
                    gameScreen.slideX = 240;
                    gameScreen.animStep++;
                    break;

            }
            return;
        }
        // Menu sub-state 20 starts its countdown only after its first 5 frames.
        if (state == 0 && subState == 20 && frameCounter > 5) {
            switch (menuScreen.subState) {
                case 0:
                    return;
                case 2:
                    // Step 2 waits 11 frames, then resets the counter and moves menuScreen to step
                    // 3.
                    menuScreen.pendingValue++;
                    if (menuScreen.pendingValue > 10) {
                        menuScreen.pendingValue = 0;
                        menuScreen.subState = 3;
                    }
                    break;
                case 3:
                    menuScreen.pendingValue++;
                    // Step 3 waits until pendingValue passes 5; from then on, the action chosen by
                    // endingType runs on every frame while menuScreen.subState stays 3.
                    if (menuScreen.pendingValue <= 5)
                        break;
                    if (endingType == 0)
                        menuScreen.checkServerUpdate();
                    else if (endingType == 1) {
                        menuScreen.loadScores();
                        setSoftKeyIcon(0, 9999);
                        setSoftKeyIcon(1, 2);
                    }
                    break;
            }
        }
    }

}

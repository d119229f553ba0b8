/*
 * Draws and drives the menu-side screens of the game: intro, title carousel, settings, help, mode
 * select, statistics chart, coin draw and collection, online ranking, about and exit. paint and
 * handleKey both branch on game.subState; key handlers change the cursor fields here or call
 * game.loadSceneAssets to switch state, and the draw methods read those fields together with
 * game.frameCounter to animate. Several steps advance inside paint rather than in the key handlers
 * (title scrolling, the coin spend, the data-reset drain, the mode-start delay, the logo and exit
 * timers), so they depend on paint running once per frame. For the ranking, handleKey moves the
 * local subState through its stages, and submitScore and loadScores do the network exchanges and
 * leave their outcome in subState for drawNameEntry to show.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One instance holds the cursor and animation state of all these screens. The fields keep their
 * values across state switches, so most entry paths in handleTitleKey reset the fields their
 * target screen reads before loading it.
 */
final class GameScreen2 {
    /**
     * Coin cost of one draw in the coin game. The spend animation takes drawCost / 10 per frame
     * for ten frames, e.g. 300 gives 30 x 10 = 300. The snap at the end of the animation corrects
     * any other value.
     */
    public static int drawCost = 300;
    /**
     * Balance captured before a draw starts, so the animation can finish on exactly savedCoins -
     * drawCost.
     */
    int savedCoins = 0;
    /**
     * Source rectangles {x, y, w, h} in image 12 for the nine title carousel labels, indexed by
     * tileIndex 0..8. Entry 8 is also drawn on the exit confirmation, and drawHeaderBar and
     * drawFadeIn draw the entry for the current tileIndex.
     */
    public static int[][] tileRects = {
            {8, 0, 61, 10}, {4, 10, 69, 10}, {0, 20, 78, 10}, {3, 80, 73, 19},
            {0, 40, 78, 10}, {14, 50, 49, 10}, {9, 70, 62, 10}, {8, 99, 62, 19}, {18, 60, 41, 10}
    };
    /**
     * Source rectangles {x, y, w, h} in image 13. The help list draws entries 0..2, and
     * drawInfoPages draws the entry for pageIndex above the page text.
     */
    public static int[][] iconRects = {
            {5, 0, 70, 18}, {0, 17, 82, 17}, {13, 50, 55, 17}, {11, 43, 52, 13},
            {22, 56, 33, 13}
    };
    /**
     * Two frames in image 14 for the selection arrows; draw code picks arrowRects[frameCounter %
     * 2], so the arrows swap frames on every paint.
     */
    int[][] arrowRects = {{0, 0, 23, 26}, {23, 0, 28, 26}};
    /**
     * Five label sprites in image 15, indexed by mode (drawScoreBoard) or by statistics category
     * (drawSelectList, drawStatsChart). Entry [2] is the width and [3] the height, and both size
     * the frames and highlight boxes drawn around a label.
     */
    int[][] labelRects = {{0, 0, 65, 10}, {65, 0, 67, 10}, {132, 0, 143, 10}, {275, 0, 97, 10}, {372, 0, 58, 12}};
    /**
     * Animation frames per mode for images 16..20. Rows 0..3 hold four frames and row 4 holds six.
     * Frame 0 is drawn for modes that are not selected; drawScoreBoard cycles the selected mode
     * through frames from 1 upward.
     */
    int[][][] frameRects = {
            {{0, 0, 15, 18}, {15, 0, 15, 18}, {30, 0, 15, 18}, {45, 0, 15, 18}},
            {{0, 0, 10, 18}, {10, 0, 10, 18}, {20, 0, 10, 18}, {30, 0, 10, 18}},
            {{0, 0, 15, 17}, {15, 0, 15, 17}, {30, 0, 16, 17}, {46, 0, 16, 17}},
            {{0, 0, 19, 10}, {19, 0, 19, 10}, {38, 0, 15, 10}, {53, 0, 11, 10}},
            {{0, 0, 18, 18}, {18, 0, 18, 18}, {36, 0, 19, 18}, {55, 0, 19, 18}, {74, 0, 19, 18}, {93, 0, 19, 18}}
    };

    /**
     * Rectangles in image 34: entries 0..3 are the four category tabs on the statistics chart,
     * each 41 wide, and entry 4 is drawn at the lower right corner of the chart panel.
     */
    static final int[][] buttonRects = {{0, 0, 41, 11}, {0, 11, 41, 11}, {0, 22, 41, 11}, {0, 33, 41, 11}, {0, 44, 33, 26}};

    /**
     * Ten digit glyphs in image 37, one per digit value, passed to SpriteUtil.drawNumber for the
     * coin balance and the chart counters.
     */
    int[][] digitRects = {
            {0, 0, 9, 9}, {9, 0, 8, 9}, {17, 0, 9, 9}, {26, 0, 9, 9}, {35, 0, 9, 9},
            {44, 0, 9, 9}, {53, 0, 9, 9}, {62, 0, 9, 9}, {71, 0, 9, 9}, {80, 0, 9, 9}
    };
    /**
     * Glyphs in image 38 for the chart point labels. Entries 0..9 are digits for drawNumber; entry
     * 10 is drawn between the two numbers of a history entry, and entry 11 replaces both numbers
     * when the entry's date matches game.getDate.
     */
    int[][] smallDigitRects = {
            {0, 0, 3, 5}, {3, 0, 3, 5}, {6, 0, 4, 5}, {10, 0, 3, 5},
            {13, 0, 4, 5}, {17, 0, 4, 5}, {21, 0, 3, 5}, {24, 0, 3, 5},
            {27, 0, 3, 5}, {30, 0, 3, 5}, {33, 0, 4, 5}, {37, 0, 19, 5}
    };
    /**
     * Rectangles in image 40 for the coin menu rows. drawLevelList picks titleRects[(slot + 1) %
     * 2], so row 0 shows entry 1 and row 1 shows entry 0.
     */
    int[][] titleRects = {{133, 0, 146, 15}, {0, 0, 133, 15}, {138, 0, 67, 15}};
    /**
     * Offsets of the six collection slots relative to the slot board image 41. Unlocked icons are
     * drawn at board x + 82 plus the offset and the blinking cursor at board x + 80 plus the
     * offset, so the cursor frame sits 2 pixels left of the icon.
     */
    int[][] iconOffsets = {{1, 21}, {31, 2}, {30, 41}, {93, 4}, {94, 42}, {123, 22}};
    /**
     * Two rectangles in image 46 for the draw machine part. Entry 1 is drawn, lower, only during
     * the first four frames of state 17; entry 0 the rest of the time.
     */
    int[][] panelRects = {{1, 0, 24, 12}, {0, 14, 23, 13}};
    /**
     * Rectangles in image 32 for prompt texts, filled in by the constructor: entry 0 on the sound
     * choice screen, 1 on the exit confirmation, 2..4 under the three settings entries.
     */
    int[][] menuRects;
    int width, height;
    /**
     * tileIndex is the title carousel selection 0..8. pendingMove is 9999 while the carousel is
     * idle, 2 while it scrolls to the next tile and 3 while it scrolls to the previous one;
     * scrollOffset is the pixel shift of that scroll.
     */
    int tileIndex, pendingMove, scrollOffset;
    /**
     * pageIndex is shared by the help list, the help pages and the about pages. confirmTick holds
     * 999999 until a mode is confirmed, then the frame of confirmation; submenuIndex is the
     * settings entry 0..2 and difficultyIndex the mode 0..4.
     */
    int pageIndex, savedTick, submenuIndex, difficultyIndex, confirmTick;
    /**
     * selectedIndex is the statistics list cursor 0..3; colorIndex is the category shown by the
     * chart, copied from selectedIndex when the chart opens and changed by left and right there.
     */
    int selectedIndex, colorIndex;
    /**
     * cursorRow is the coin menu row 0..1; cursorCol is the collection slot 0..5, reset to 0 when
     * the collection opens.
     */
    int cursorRow, cursorCol;
    /**
     * On the third settings entry, true lets select open the reset confirmation. The reset flips
     * it to false, which shows the reset hint, and the next select sets it back to true.
     */
    boolean musicOn;
    GameCanvas game;
    /**
     * Set by the draw in drawCoinGame: false when the draw unlocked a slot, true when it did not,
     * in which case state 19 awards the consolation points.
     */
    boolean hasCredit;
    /**
     * slidePage is the sub-page within a help page. charCol 0..11 and charRow 0..3 are the name
     * entry cursor, where row 3 is the confirm button.
     */
    int slidePage, charCol, charRow;
    /**
     * Name typed so far; inputLength counts the entries appended to it and is used as the cut
     * point when one is deleted.
     */
    String inputText;
    int inputLength;
    /**
     * subState is the ranking stage: 0 name entry, 1 score shown, 2 and 3 connecting, 4
     * leaderboard, 5 and 6 the two submit results, 7 and 8 connection messages. resultCode holds
     * the byte read back by submitScore.
     */
    int resultCode, subState, waitFrames;
    /**
     * Sum of modePoints for modes 0..3, computed when the ranking opens; it is shown on stage 1
     * and on the leaderboard and sent by loadScores.
     */
    int totalScore;
    /**
     * Static tables with row 0 for the top list and row 1 for the entries around the player's
     * rank. A rank of 0 marks the end of a row's entries.
     */
    private static int[][] ranks = new int[2][10];
    /**
     * Player names for the entries in ranks, same two rows and indices.
     */
    private static String[][] names = new String[2][10];
    /**
     * Scores for the entries in ranks; drawLeaderboard shows a negative value as 0.
     */
    private static long[][] scoreValues = new long[2][10];
    /**
     * Player's rank read by loadScores. A rank of 0 ends the exchange with stage 8; otherwise the
     * leaderboard row with this rank is drawn in red.
     */
    int rank;
    /**
     * leaderboardPage chooses row 0 or 1 of the tables. listEnd is recomputed on every leaderboard
     * paint and stops further scrolling; scrollRow selects the block of five rows shown on page 0.
     */
    public static int leaderboardPage;
    public static boolean listEnd;
    public static int scrollRow;

    /**
     * Sets the idle sentinels (pendingMove 9999, confirmTick 999999) and starts game.frameCounter
     * at 0 so the first screen's frame-based animations start from their beginning.
     */
    public GameScreen2(GameCanvas game, int width, int height) {
        this.menuRects = new int[][]{
                {0, 0, 146, 10}, {1, 10, 145, 10}, {33, 20, 71, 10}, {32, 30, 73, 10}, {18, 40, 108, 10}
        };
        this.slidePage = 0;
        this.inputText = "";
        this.game = game;
        this.width = width;
        this.height = height;
        game.frameCounter = 0;
        tileIndex = 0;
        pendingMove = 9999;
        scrollOffset = 0;
        submenuIndex = 0;
        pageIndex = 0;
        difficultyIndex = 0;
        confirmTick = 999999;
        musicOn = true;
    }

    /**
     * Draws a white rounded box spanning from x to width - 1 - x, with a colored header strip of
     * headerHeight pixels at its top. Its top edge is top + offset + 3; the calls in paint pass
     * 10, 30, 25, 26, 90, which gives a box from y 58 that is 90 tall with a 26 pixel header.
     */
    private void drawTitlePanel(Graphics g, int x, int top, int offset, int headerHeight, int boxHeight) {
        g.setColor(255, 255, 255);
        g.fillRoundRect(x, top + offset + 3, width - 1 - x * 2, boxHeight, 15, 15);
        g.setColor(0, 0, 0);
        g.drawRoundRect(x, top + offset + 3, width - 1 - x * 2, boxHeight, 15, 15);
        g.setColor(0, 0, 0);
        g.drawRect(x, top + offset + 3, width - 1 - x * 2, headerHeight);
        g.setColor(120, 209, 216);
        g.fillRect(x + 1, top + offset + 4, width - 1 - x * 2 - 1, headerHeight - 1);
    }

    /**
     * Draws the screen for game.subState. Most states draw the background first and then their own
     * panel; states without a case draw nothing.
     */
    public final void paint(Graphics g) {
        switch (game.subState) {
            case 0: // 인트로
                drawIntroBalls(g);
                // The continue prompt blinks once the balls have landed at frame 18: it shows
                // while frameCounter % 10 is below 5, so five frames on and five off.
                if (game.frameCounter >= 18 && game.frameCounter % 10 < 5) {
                    SpriteUtil.drawImageAt(g, GameCanvas.images[9], 9, width / 2, height - 40, Graphics.HCENTER | Graphics.BOTTOM);
                }
                SpriteUtil.drawImageAt(g, GameCanvas.images[7], 7, width / 2, height - 5, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            case 1: // 메인 메뉴
                drawBackground(g);
                drawTitleScroll(g);
                return;
            case 2: // 설정
            case 23: // 데이터 초기화 확인
            case 24: // 데이터 초기화
                drawMainMenu(g);
                return;
            case 3: // 도움말 목록
                drawBackground(g);
                drawMenuItems(g);
                return;
            case 4: // 도움말 페이지
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                drawBackground(g);
                drawInfoPages(g);
                return;
            case 10: // 메인 메뉴로 전환
                drawBackground(g);
                drawFadeIn(g);
                game.drawMenuBar(g, height - game.layout[6][3]);
                return;
            case 11: // 모드 선택
                drawBackground(g);
                drawScoreBoard(g);
                return;
            case 12: // 통계 항목 선택
                drawBackground(g);
                drawSelectList(g);
                return;
            case 13: // 통계 그래프
                drawStatsChart(g);
                return;
            case 14: // 코인 메뉴
                // Any exception while drawing the coin menu ends this paint with the frame left as
                // drawn so far.
                try {
                    drawBackground(g);
                    drawLevelList(g);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 15: // 수집품 보기
                drawSlotMenu(g);
                return;
            case 16: // 코인 게임
            case 17:
            case 18:
            case 19:
                drawCoinGame(g);
                return;
            case 20: // 온라인 랭킹
                drawBackground(g);
                drawNameEntry(g);
                break;
            case 29: // 로고
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                SpriteUtil.drawImageAt(g, GameCanvas.images[2], 2, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                // The logo stays for 30 frames, then paint itself moves on to the sound choice
                // screen; a key press in handleKey skips straight there.
                if (game.frameCounter >= 30) {
                    game.loadSceneAssets(31);
                    return;
                }
                break;
            case 31: // 사운드 선택
                g.setColor(0xE0ECE8);
                g.fillRect(0, 0, width, height);
                drawTitlePanel(g, 10, 30, 25, 26, 90);
                // The sound choice screen draws a speaker icon from image 10, its prompt, and both
                // soft key areas: the bar sprite from game.layout[6] at each bottom corner with an
                // icon from GameCanvas.iconRects centred in each half.
                SpriteUtil.drawImageRegion(g, GameCanvas.images[10], 10, 36, 0, 36, 37, width / 2, 58, 4, 4);
                SpriteUtil.drawSprite(g, GameCanvas.images[32], 32, menuRects[0], width / 2, 107, 4, 4);
                SpriteUtil.drawSprite(g, GameCanvas.images[86], 86, game.layout[6], 0, height - game.layout[6][3], 3, 0);
                SpriteUtil.drawSprite(g, GameCanvas.images[86], 86, GameCanvas.iconRects[6], game.layout[6][2] / 2, height - game.layout[6][3] + game.layout[6][3] / 2, 4, 4);
                SpriteUtil.drawSprite(g, GameCanvas.images[86], 86, game.layout[6], width, height - game.layout[6][3], 2, 0);
                SpriteUtil.drawSprite(g, GameCanvas.images[86], 86, GameCanvas.iconRects[7], width - game.layout[6][2] / 2, height - game.layout[6][3] + game.layout[6][3] / 2, 4, 4);
                return;
            case 32: // 종료 확인
                drawBackground(g);
                drawTitleScroll(g);
                drawTitlePanel(g, 10, 30, 25, 26, 90);
                SpriteUtil.drawSprite(g, GameCanvas.images[12], 12, tileRects[8], width / 2, 70, 4, 4);
                SpriteUtil.drawSprite(g, GameCanvas.images[32], 32, menuRects[1], width / 2, 109, 4, 4);
                return;
            case 33: // 정보
                drawHeaderBar(g);
                game.drawMenuBar(g, height - game.layout[6][3]);
                if (game.frameCounter > 5) {
                    // About page 0 shows the MIDlet description and version from the application
                    // properties plus the ABOUT text; pages 1..3 show text ABOUT + pageIndex, and
                    // the counter reads pageIndex + 1 of 4.
                    if (pageIndex == 0) {
                        String desc = game.midlet.getAppProperty("MIDlet-Description");
                        String ver = "v" + game.midlet.getAppProperty("MIDlet-Version");
                        drawText(desc, width >> 1, 75, 1);
                        drawText(ver, width >> 1, 87, 1);
                        drawText(game.getText(Strings.ABOUT), width >> 1, 99, 1);
                    } else {
                        drawText(game.getText(Strings.ABOUT + pageIndex), width >> 1, 60, 1);
                    }
                    g.drawImage(game.menuArrows[0], width / 2 - 60, height - game.layout[6][3] - 9, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(game.menuArrows[1], width / 2 + 60, height - game.layout[6][3] - 9, Graphics.RIGHT | Graphics.TOP);
                    drawText("(" + (pageIndex + 1) + "/4)", width >> 1, height - game.layout[6][3] - 11, 1);
                    return;
                }
                break;
            case 35: // 종료
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                SpriteUtil.drawImageAt(g, GameCanvas.images[0], 0, width / 2, height / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                SpriteUtil.drawImageAt(g, GameCanvas.images[1], 1, width / 2, height - 5, Graphics.HCENTER | Graphics.BOTTOM);
                // The exit screen shows for 20 frames before notifyDestroyed ends the MIDlet from
                // inside paint.
                if (game.frameCounter >= 20) {
                    game.midlet.notifyDestroyed();
                    return;
                }
                break;
            case 36: // 더 많은 게임
                drawHeaderBar(g);
                game.drawMenuBar(g, height - game.layout[6][3]);
                if (game.frameCounter > 5) {
                    drawText(game.getText(Strings.MORE_GAMES), width >> 1, 75, 1);
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Routes a key to the handler of the current state. Keys arrive as device codes; the negative
     * codes -1..-5 are the moves and select named in the case comments, and -8 is used as back
     * throughout.
     */
    public final void handleKey(int key) {
        // 문자 키 코드를 방향키 코드로 변환 (이름 입력 화면 제외)
        if (game.subState != 20) {
            // Outside the name entry screen, five character key codes are turned into the move and
            // select codes -1..-5, so those keys act like the direction keys and select. The name
            // entry screen is left out so its keys reach it unchanged.
            switch (key) {
                case 116:
                    key = -1;
                    break;
                case 98:
                    key = -2;
                    break;
                case 102:
                    key = -3;
                    break;
                case 104:
                    key = -4;
                    break;
                case 103:
                    key = -5;
                    break;
            }
        }
        switch (game.subState) {
            case 0: // 인트로
                // Keys are ignored until frame 18, the frame on which the last ball lands and the
                // prompt starts blinking.
                if (game.frameCounter < 18) return;
                boolean shouldProceed = false;
                switch (key) {
                    case 109:
                    case 110:
                    case 117:
                    case 106:
                    case -1:
                    case -2:
                    case -3:
                    case -4:
                    case -5:
                    case -6:
                    case -7:
                    case -10:
                        shouldProceed = true;
                        break;
                }
                if (shouldProceed) {
                    game.loadSceneAssets(1);
                    return;
                }
                return;
            case 1: // 메인 메뉴
                // The frame guards in this switch ignore keys while the entry animation runs: the
                // title bar grows for frames 0..2, and drawHeaderBar slides for frames 0..5,
                // before which the items are not drawn.
                if (game.frameCounter > 3) {
                    handleTitleKey(key);
                    return;
                }
                return;
            case 2: // 설정
                if (game.frameCounter > 5) {
                    handleMainMenuKey(key);
                    return;
                }
                return;
            case 3: // 도움말 목록
                if (game.frameCounter > 5) {
                    handleTabKey(key);
                    return;
                }
                return;
            case 4: // 도움말 페이지
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Help pages take keys at once; handleTimerKey keeps frameCounter when it goes
                // back, so no entry animation replays.
                handleTimerKey(key);
                return;
            case 11: // 모드 선택
                handleWaitKey(key);
                return;
            case 12: // 통계 항목 선택
                handleSelectKey(key);
                return;
            case 13: // 통계 그래프
                handleValueKey(key);
                return;
            case 14: // 코인 메뉴
                handleMenuKey(key);
                return;
            case 15: // 수집품 보기
                handleCoinKey(key);
                return;
            // State 16 is the coin game's idle screen. State 17, the spend animation, has no case
            // here, so keys are ignored until drawCoinGame moves to 19.
            case 16: // 코인 게임
                handleResultKey(key);
                return;
            // State 18 is the not-enough-coins message; select returns to the idle coin game
            // without saving.
            case 18:
                if (key == -5) {
                    game.loadSceneAssets(16);
                    return;
                }
                return;
            // State 19 shows the draw result; select saves the changed coins, unlocks and points
            // before returning to the idle coin game.
            case 19:
                if (key == -5) {
                    game.saveData();
                    game.loadSceneAssets(16);
                    return;
                }
                return;
            case 20: // 온라인 랭킹
                switch (subState) {
                    case 0: // 이름 입력
                        switch (key) {
                            case -8: // 지움(뒤로)
                                // Back with an empty name leaves the ranking for the title
                                // transition 10, after resetting the cursor, the font colour and
                                // starting sound 9.
                                if (inputLength == 0) {
                                    charCol = 0;
                                    charRow = 0;
                                    game.font.setColor(0, 0, 0);
                                    game.sound.play(9, true);
                                    game.loadSceneAssets(10);
                                    return;
                                }
                                inputLength--;
                                // Deleting cuts inputText to the new count, which removes the last
                                // entry when each appended entry is one character.
                                inputText = inputText.substring(0, inputLength);
                                return;
                            case -5: // 선택
                                // Row 3 is the confirm button; it does nothing until at least four
                                // entries are typed.
                                if (charRow == 3) {
                                    if (inputLength >= 4) {
                                        charCol = 0;
                                        charRow = 0;
                                        byte[] nameBytes = inputText.getBytes();
                                        // The name's bytes go into game.savedName, which
                                        // submitScore and loadScores turn back into the player
                                        // name. A fresh array takes them, so no byte of an
                                        // earlier, longer name stays. It must be at least as long
                                        // as the encoded name (up to 12 entries), or arraycopy
                                        // throws.
                                        game.savedName = new byte[game.savedName.length];
                                        // The name's bytes are copied from index 0, so the rest of
                                        // the fresh array stays zero. The stage then moves to
                                        // connecting (2) and both soft key icons are set to 9999.
                                        System.arraycopy(nameBytes, 0, game.savedName, 0, nameBytes.length);
                                        inputLength = 0;
                                        inputText = "";
                                        subState = 2;
                                        GameCanvas.setSelectedIcon(0, 9999);
                                        GameCanvas.setSelectedIcon(1, 9999);
                                        return;
                                    }
                                    return;
                                }
                                // Appends the character at charCol + charRow * 12 of the 36-entry
                                // grid, e.g. row 2, column 5 gives CHARSET + 29, up to twelve
                                // entries.
                                if (inputLength < 12) {
                                    inputText = inputText + game.getText(Strings.CHARSET + (charCol + charRow * 12));
                                    inputLength++;
                                    return;
                                }
                                return;
                            case -4: // 오른쪽
                                // Left and right wrap within a character row, column 11 to 0 and
                                // back; on the confirm row they do nothing.
                                if (charRow < 3) {
                                    if (charCol == 11) {
                                        charCol = 0;
                                        return;
                                    } else {
                                        charCol++;
                                        return;
                                    }
                                }
                                return;
                            case -3: // 왼쪽
                                if (charRow < 3) {
                                    if (charCol == 0) {
                                        charCol = 11;
                                        return;
                                    } else {
                                        charCol--;
                                        return;
                                    }
                                }
                                return;
                            case -2: // 아래
                                // The confirm row 3 is only reachable once at least four
                                // characters exist. Before that, vertical movement cycles through
                                // rows 0..2, and from row 3 (left there by a deletion) to row 0.
                                if (inputLength >= 4) {
                                    if (charRow == 3) {
                                        charRow = 0;
                                        return;
                                    } else {
                                        charRow++;
                                        return;
                                    }
                                } else if (charRow >= 2) {
                                    charRow = 0;
                                    return;
                                } else {
                                    charRow++;
                                    return;
                                }
                            case -1: // 위
                                // Up from row 0 wraps to the confirm row only when it is reachable
                                // (four or more entries), otherwise to row 2.
                                if (charRow == 0) {
                                    if (inputLength >= 4) {
                                        charRow = 3;
                                        return;
                                    } else {
                                        charRow = 2;
                                        return;
                                    }
                                } else {
                                    charRow--;
                                    return;
                                }
                            default:
                                return;
                        }
                    case 1: // 점수 확인
                        if (key == -5) {
                            // registration 0 means no name has been registered yet, so the player
                            // enters one first. After a successful registration submitScore saves
                            // registration 1, and later visits skip straight to connecting.
                            if (game.registration == 0) {
                                subState = 0;
                                GameCanvas.setSelectedIcon(0, 1);
                                GameCanvas.setSelectedIcon(1, 2);
                                return;
                            }
                            subState = 2;
                            GameCanvas.setSelectedIcon(0, 9999);
                            GameCanvas.setSelectedIcon(1, 9999);
                            return;
                        } else if (key == -8) {
                            game.font.setColor(0, 0, 0);
                            game.sound.play(9, true);
                            game.loadSceneAssets(10);
                            return;
                        } else {
                            return;
                        }
                    // While connecting, keys are ignored; the stage leaves 2 and 3 only through
                    // submitScore or loadScores.
                    case 2: // 접속 중
                    case 3:
                        return;
                    case 4: // 랭킹 목록
                        switch (key) {
                            case -8:
                                game.font.setColor(0, 0, 0);
                                game.sound.play(9, true);
                                game.loadSceneAssets(10);
                                return;
                            case -4: // 다음 페이지
                                // Switching pages resets scrollRow so each page starts at its
                                // first block of five rows.
                                if (leaderboardPage == 0) {
                                    leaderboardPage = 1;
                                    scrollRow = 0;
                                    return;
                                }
                                return;
                            case -3: // 이전 페이지
                                if (leaderboardPage == 1) {
                                    leaderboardPage = 0;
                                    scrollRow = 0;
                                    return;
                                }
                                return;
                            case -2: // 아래로
                                // Down scrolls only on page 0 and only while listEnd is false;
                                // listEnd was set by the last leaderboard paint from the rows it
                                // drew.
                                if (leaderboardPage == 0 && !listEnd) {
                                    scrollRow++;
                                    return;
                                }
                                return;
                            case -1: // 위로
                                if (leaderboardPage == 0 && scrollRow > 0) {
                                    scrollRow--;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 5: // 결과 / 오류 메시지
                    case 6:
                    case 7:
                    case 8:
                        // Each result or error stage closes on select and returns to the title
                        // transition 10.
                        if (key == -5) {
                            game.font.setColor(0, 0, 0);
                            game.sound.play(9, true);
                            game.loadSceneAssets(10);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 23: // 데이터 초기화 확인
                // frameCounter is set to 10 after loadSceneAssets. drawMainMenu drains the gauge
                // by frameCounter - 10 in state 24, so starting at 10 makes the drain start from a
                // full gauge.
                if (key == -5) {
                    game.loadSceneAssets(24);
                    game.frameCounter = 10;
                    return;
                } else if (key == -8) {
                    // Back from the reset confirmation restores the settings soft key icons 5 and
                    // 2 and returns to settings at frame 10, past the header slide-in.
                    GameCanvas.setSelectedIcon(0, 5);
                    GameCanvas.setSelectedIcon(1, 2);
                    game.loadSceneAssets(2);
                    game.frameCounter = 10;
                    return;
                } else {
                    return;
                }
            case 29: // 로고
                game.loadSceneAssets(31);
                return;
            case 31: // 사운드 선택
                switch (key) {
                    case -8:
                        // soundLevel 0 means sound off. On confirm, sound is switched on at half
                        // the maximum level unless a level is already set.
                        GameCanvas.soundLevel = 0;
                        // Both choices lead to the intro state 0; only the sound level differs.
                        game.loadSceneAssets(0);
                        return;
                    case -5:
                        if (GameCanvas.soundLevel == 0) {
                            GameCanvas.soundLevel = SoundPlayer.defaultVolume / 2;
                        }
                        game.loadSceneAssets(0);
                        return;
                    default:
                        return;
                }
            case 32: // 종료 확인
                switch (key) {
                    case -8:
                        // Back from the exit confirmation returns to the title with frameCounter
                        // 20, past the title bar's three growing frames, so the carousel appears
                        // at once.
                        game.loadSceneAssets(1);
                        game.frameCounter = 20;
                        return;
                    case -5:
                        // Confirming exit stops playback and starts the exit screen from frame 0,
                        // which paint closes after 20 frames.
                        game.sound.stopPlayback(false);
                        game.loadSceneAssets(35);
                        game.frameCounter = 0;
                        return;
                    default:
                        return;
                }
            case 33: // 정보
                if (game.frameCounter > 5) {
                    switch (key) {
                        // Leaving the about pages resets pageIndex so the next visit opens on page
                        // 0; pageIndex is also used by the help screens.
                        case -8:
                            pageIndex = 0;
                            game.loadSceneAssets(10);
                            return;
                        case -4:
                        case -5:
                            // Right and select step forward through pages 0..3 with wrap; left
                            // steps back with wrap.
                            if (pageIndex == 3) {
                                pageIndex = 0;
                                return;
                            } else {
                                pageIndex++;
                                return;
                            }
                        case -3:
                            if (pageIndex == 0) {
                                pageIndex = 3;
                                return;
                            } else {
                                pageIndex--;
                                return;
                            }
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 36: // 더 많은 게임
                if (game.frameCounter > 5) {
                    switch (key) {
                        case -8:
                            game.loadSceneAssets(10);
                            return;
                        case -5:
                            // Select opens the more-games link only when GameCanvas.leftSoftKey is
                            // true; otherwise it does nothing.
                            if (GameCanvas.leftSoftKey) {
                                openMoreGames();
                                return;
                            } else {
                                return;
                            }
                        default:
                            return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Draws the ranking stage chosen by subState under the header bar; nothing is drawn in the
     * panel until frame 6.
     */
    private void drawNameEntry(Graphics g) {
        int y = height / 2;
        int x = width / 2;
        drawHeaderBar(g);
        game.drawMenuBar(g, height - game.layout[6][3]);
        if (game.frameCounter > 5) {
            switch (subState) {
                case 0: // 이름 입력
                    game.drawTextCentered(game.getText(Strings.NAME_ENTRY), x, y - 45, Strings.TEXT_WIDTH);
                    game.drawText(inputText, x - game.font.measureWidth(inputText) / 2, y + 3, Strings.TEXT_WIDTH);
                    game.drawLineColor(g, x - 70, y + 15, x + 70, y + 15, 0);
                    // The grid has 12 columns 12 pixels apart and 3 rows 11 pixels apart, with
                    // character r * 12 + i centred at x - 70 + i * 12. Entry 36 below the grid is
                    // the confirm button row.
                    for (int i = 0; i < 12; i++) {
                        for (int r = 0; r < 3; r++) {
                            game.drawTextCentered(game.getText(Strings.CHARSET + (r * 12 + i)), x - 70 + i * 12, y + 28 + r * 11, 120);
                        }
                    }
                    game.drawTextCentered(game.getText(Strings.CHARSET + 36), x, y + 59 + 6, 120);
                    if (game.frameCounter % 4 < 2) {
                        // The red cursor blinks, two frames on, two off. For a character it is a
                        // 13 x 13 box from x - 76 + charCol * 12, 6 pixels left of the glyph
                        // centre, so column 0 gives a box from x - 76 to x - 63 around the glyph
                        // at x - 70.
                        if (charRow == 3) {
                            GameCanvas.drawRectColor(g, x - 43, (y + 57) + 6, 86, 14, 0xFF0000);
                            return;
                        } else {
                            GameCanvas.drawRectColor(g, (x - 76) + charCol * 12, (y + 26) + charRow * 11, 13, 13, 0xFF0000);
                            return;
                        }
                    } else {
                        return;
                    }
                case 1: // 점수 확인
                    game.drawTextCentered(game.getText(Strings.BONUS_TITLE), x, y - 45, Strings.TEXT_WIDTH);
                    game.drawTextCentered("" + totalScore, x, y - 33, Strings.TEXT_WIDTH);
                    game.drawTextCentered(game.getText(Strings.BONUS_TEXT), x, y - 10, Strings.TEXT_WIDTH);
                    return;
                case 2: // 접속 중
                    game.drawTextCentered(game.getText(Strings.CONNECTING), x - 7, y - 20, Strings.TEXT_WIDTH);
                    drawCursorDots();
                    return;
                case 3:
                    game.drawTextCentered(game.getText(Strings.CONNECTING), x - 7, y - 20, Strings.TEXT_WIDTH);
                    drawCursorDots();
                    return;
                case 4: // 랭킹 목록
                    drawLeaderboard(g);
                    return;
                case 5:
                    game.drawTextCentered(game.getText(Strings.SUBMIT_RESULT), x, y - 20, Strings.TEXT_WIDTH);
                    return;
                case 6:
                    game.drawTextCentered(game.getText(Strings.SUBMIT_RESULT), x, y - 20, Strings.TEXT_WIDTH);
                    return;
                case 7:
                    // Stages 7 and 8 set the soft key icons from inside paint, to 1 on the left
                    // and 9999 on the right, before drawing their connection message.
                    GameCanvas.setSelectedIcon(0, 1);
                    GameCanvas.setSelectedIcon(1, 9999);
                    game.drawTextCentered(game.getText(Strings.CONNECTING + 1), x, y - 20, Strings.TEXT_WIDTH);
                    return;
                case 8:
                    GameCanvas.setSelectedIcon(0, 1);
                    GameCanvas.setSelectedIcon(1, 9999);
                    game.drawTextCentered(game.getText(Strings.CONNECTING + 2), x, y - 20, Strings.TEXT_WIDTH);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Shows 0, 1, 2 or 3 dots after the connecting text, by frameCounter % 4, so the dots grow
     * over four frames and then clear.
     */
    private void drawCursorDots() {
        if (game.frameCounter % 4 == 1) {
            game.drawText(".", width / 2 + 33, height / 2 - 20, Strings.TEXT_WIDTH);
        } else if (game.frameCounter % 4 == 2) {
            game.drawText("..", width / 2 + 33, height / 2 - 20, Strings.TEXT_WIDTH);
        } else if (game.frameCounter % 4 == 3) {
            game.drawText("...", width / 2 + 33, height / 2 - 20, Strings.TEXT_WIDTH);
        }
    }

    /**
     * Back returns to the coin menu. Any other key starts a draw if the balance is strictly above
     * drawCost, or else shows the not-enough-coins message.
     */
    private void handleResultKey(int key) {
        // The coin menu opens at frame 5, one frame before its rows appear, with the header bar
        // almost in place.
        if (key == -8) {
            game.loadSceneAssets(14);
            game.frameCounter = 5;
        } else if (game.coins > drawCost) {
            // The balance is saved before state 17 starts so drawCoinGame can correct the balance
            // to exactly one drawCost less at the end.
            savedCoins = game.coins;
            game.loadSceneAssets(17);
        } else {
            game.loadSceneAssets(18);
        }
    }

    /**
     * Draws the coin game for states 16..19. State 17 also spends the coins and draws the result
     * inside this paint, and state 19 awards consolation points, so game data changes here as well
     * as in the key handlers.
     */
    private void drawCoinGame(Graphics g) {
        // The background tile is 24 x 32 and shifts up and left by frameCounter mod its size; one
        // extra column and row cover the gap the shift leaves at the right and bottom edges.
        int cols = width / 24 + 1;
        int frame = game.frameCounter;
        int rows = height / 32 + 1;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                SpriteUtil.drawImageRegion(g, GameCanvas.images[88], 88, 0, 0, 24, 32, i * 24 - game.frameCounter % 24, j * 32 - game.frameCounter % 32, 3, 0);
            }
        }
        SpriteUtil.drawImageAt(g, GameCanvas.images[42], 42, 7, 7, Graphics.LEFT | Graphics.TOP);
        SpriteUtil.drawNumber(g, GameCanvas.images[37], 37, digitRects, 15, 10, 3, game.coins);
        // The slot board sits 10 pixels above the menu bar, and the machine image is placed 80
        // pixels in from the right edge and 10 pixels above the board.
        int slotY = (height - GameCanvas.images[41].getHeight()) - game.layout[6][3] - 10;
        SpriteUtil.drawImageAt(g, GameCanvas.images[41], 41, 80, slotY, Graphics.LEFT | Graphics.TOP);
        for (int slot = 0; slot < 6; slot++) {
            if (game.unlocks[slot] == 1) {
                SpriteUtil.drawImageRegion(g, GameCanvas.images[43], 43, slot * 26, 0, 26, 26, 82 + iconOffsets[slot][0], slotY + iconOffsets[slot][1], 3, 0);
            }
        }
        int animX = this.width - GameCanvas.images[45].getWidth() - 80;
        int animY = slotY - GameCanvas.images[45].getHeight() - 10;
        SpriteUtil.drawImageAt(g, GameCanvas.images[45], 45, animX, animY, Graphics.LEFT | Graphics.TOP);
        if (game.subState == 17 && frame < 4) {
            SpriteUtil.drawSprite(g, GameCanvas.images[46], 46, panelRects[1], animX + 61, animY + 45, 3, 0);
        } else {
            SpriteUtil.drawSprite(g, GameCanvas.images[46], 46, panelRects[0], animX + 61, animY + 30, 3, 0);
        }
        if (game.subState == 17) {
            // Ten paints (frames 0..9) each take drawCost / 10 from the balance. The balance
            // changes inside paint, not in the key handler.
            if (frame >= 0 && frame <= 9) {
                game.coins -= drawCost / 10;
            }
            // The coin sprite moves 4 pixels left and 3 down per frame from frame 2: frame 2 is at
            // offset 0, frame 6 at (-16, +12). From frame 7 it stays at (-16, +12), the same spot
            // state 19 draws it.
            if (frame >= 2 && frame < 7) {
                SpriteUtil.drawImageAt(g, GameCanvas.images[47], 47, (animX + 23) - (((frame + 2) - 4) * 4), animY + 50 + (((frame + 2) - 4) * 3), Graphics.LEFT | Graphics.TOP);
            } else if (frame >= 2) {
                SpriteUtil.drawImageAt(g, GameCanvas.images[47], 47, (animX + 23) - 16, animY + 50 + 12, Graphics.LEFT | Graphics.TOP);
            }
            if (frame >= 9) {
                // The balance is forced to exactly savedCoins - drawCost, whatever the per-frame
                // decrements added up to. Then the result stage 19 starts.
                if (savedCoins - drawCost != game.coins) {
                    game.coins = savedCoins - drawCost;
                }
                game.loadSceneAssets(19);
                // 첫 번째 잠긴 슬롯만 추첨하고 반복을 끝낸다
                for (int slot = 0; slot < 6; slot++) {
                    if (game.unlocks[slot] == 0) {
                        if (game.randomRange(0, 8) == 5) {
                            game.unlocks[slot] = 1;
                            hasCredit = false;
                        } else {
                            hasCredit = true;
                        }
                        slot = 6;
                    } else {
                        hasCredit = true;
                    }
                }
            }
        }
        if (game.subState == 19) {
            SpriteUtil.drawImageAt(g, GameCanvas.images[47], 47, (animX + 23) - 16, animY + 50 + 12, Graphics.LEFT | Graphics.TOP);
            // Nothing is drawn on frame 0 of state 19; from frame 1 the consolation panel shows
            // the current records[0].
            if (hasCredit) {
                if (game.frameCounter >= 1) {
                    // Awarding runs only while frameCounter is exactly 1. records[0] grows by 10
                    // each time, so successive consolations give 10, 20, 30 and so on. The sum
                    // goes to the lowest of modePoints[0..2], and ties go to the first index, e.g.
                    // {50, 20, 20} adds to index 1.
                    if (game.frameCounter == 1) {
                        game.records[0] += 10;
                        int minIdx = 0;
                        int minVal = game.modePoints[0];
                        for (int i = 0; i < 3; i++) {
                            if (minVal > game.modePoints[i]) {
                                minIdx = i;
                                minVal = game.modePoints[i];
                            }
                        }
                        game.modePoints[minIdx] += game.records[0];
                    }
                    game.drawPanel(g, (this.width - 280) / 2, (height - game.layout[6][3]) - 58, 280, 52, true);
                    game.drawTextCentered(game.getText(Strings.ITEM_BONUS), this.width / 2, ((height - game.layout[6][3]) - 57) + 5 + 5, Strings.TEXT_WIDTH);
                    game.drawTextCentered(game.records[0] + " points.", this.width / 2, ((height - game.layout[6][3]) - 57) + 5 + 29, Strings.TEXT_WIDTH);
                }
            } else {
                game.drawPanel(g, (this.width - 280) / 2, (height - game.layout[6][3]) - 58, 280, 52, true);
                game.drawTextCentered(game.getText(Strings.NO_ITEM), this.width / 2, ((height - game.layout[6][3]) - 57) + 5 + 8, Strings.TEXT_WIDTH);
            }
        }
        // State 18 draws the not-enough-coins message over the idle machine.
        if (game.subState == 18) {
            game.drawPanel(g, (this.width - 280) / 2, (height - game.layout[6][3]) - 58, 280, 52, true);
            drawText(game.getText(Strings.NOT_ENOUGH_COINS), this.width / 2, ((height - game.layout[6][3]) - 57) + 3, 1);
        }
        game.drawMenuBar(g, height - game.layout[6][3]);
    }

    /**
     * All four directions step through the six slots in one line: right and down move forward,
     * left and up back, and the result goes through GameCanvas.wrapIndex with bounds 0 and 5.
     */
    private void handleCoinKey(int key) {
        switch (key) {
            case -8: // 뒤로
                game.loadSceneAssets(14);
                game.frameCounter = 5;
                break;
            case -4:
            case -2:
                cursorCol++;
                break;
            case -3:
            case -1:
                cursorCol--;
                break;
        }
        cursorCol = GameCanvas.wrapIndex(cursorCol, 0, 5, 0);
    }

    /**
     * Draws the collection view: the same scrolling background, the slot board at y 30 with
     * unlocked icons, a blinking frame on the selected slot, and a two-colour box with the slot's
     * item name, or the locked text when it is still locked.
     */
    private void drawSlotMenu(Graphics g) {
        int cols = width / 24 + 1;
        for (int i = 0; i < cols; i++) {
            int rows = height / 32 + 1;
            for (int r = 0; r < rows; r++) {
                SpriteUtil.drawImageRegion(g, GameCanvas.images[88], 88, 0, 0, 24, 32, i * 24 - game.frameCounter % 24, r * 32 - game.frameCounter % 32, 3, 0);
            }
        }
        SpriteUtil.drawImageAt(g, GameCanvas.images[41], 41, 80, 30, Graphics.LEFT | Graphics.TOP);
        SpriteUtil.drawImageAt(g, GameCanvas.images[42], 42, 7, 7, Graphics.LEFT | Graphics.TOP);
        SpriteUtil.drawNumber(g, GameCanvas.images[37], 37, digitRects, 15, 10, 3, game.coins);
        for (int i = 0; i < 6; i++) {
            if (game.unlocks[i] == 1) {
                SpriteUtil.drawImageRegion(g, GameCanvas.images[43], 43, i * 26, 0, 26, 26, 82 + iconOffsets[i][0], 30 + iconOffsets[i][1], 3, 0);
            }
            if (cursorCol == i && game.frameCounter % 4 < 2) {
                SpriteUtil.drawImageAt(g, GameCanvas.images[44], 44, 80 + iconOffsets[i][0], 30 + iconOffsets[i][1], Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(0x986848);
        g.drawRect(5, (height - game.layout[6][3]) - 58, width - 10, 52);
        g.setColor(0xE8C000);
        g.drawRect(6, (height - game.layout[6][3]) - 57, width - 12, 50);
        g.setColor(0, 0, 0);
        if (game.unlocks[cursorCol] == 1) {
            drawText(game.getText(Strings.ITEM_NAMES + cursorCol), width / 2, ((height + 4) - game.layout[6][3]) - 57 + 5, 1);
        } else {
            drawText(game.getText(Strings.ITEM_LOCKED), width / 2, ((height + 10) - game.layout[6][3]) - 57 + 5, 1);
        }
        game.drawMenuBar(g, height - game.layout[6][3]);
    }

    /**
     * Coin menu: up and down move between two rows; select on row 0 opens the coin game (16), on
     * row 1 the collection (15) with the cursor reset to slot 0; back goes to the title transition
     * 10.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -8: // 뒤로
                game.loadSceneAssets(10);
                break;
            case -5: // 선택
                switch (cursorRow) {
                    case 0:
                        game.loadSceneAssets(16);
                        cursorRow = GameCanvas.wrapIndex(cursorRow, 0, 1, 0);
                        return;
                    case 1:
                        cursorCol = 0;
                        game.loadSceneAssets(15);
                        cursorRow = GameCanvas.wrapIndex(cursorRow, 0, 1, 0);
                        return;
                    default:
                        cursorRow = GameCanvas.wrapIndex(cursorRow, 0, 1, 0);
                        return;
                }
            case -2: // 아래
                cursorRow++;
                break;
            case -1: // 위
                cursorRow--;
                break;
            default:
                break;
        }
        cursorRow = GameCanvas.wrapIndex(cursorRow, 0, 1, 0);
    }

    /**
     * Draws the two coin menu rows 50 pixels apart from y 80. Each row frame is a left cap,
     * repeated 9 pixel middle pieces and a right cap around the label. Example: a label 133 wide
     * gives halfWidth 133 / 2 + 9 = 75 and 133 / 9 = 14 middle pieces.
     */
    private void drawLevelList(Graphics g) {
        drawHeaderBar(g);
        game.drawMenuBar(g, height - game.layout[6][3]);
        if (game.frameCounter > 5) {
            for (int slot = 0; slot < 2; slot++) {
                int halfWidth = titleRects[(slot + 1) % 2][2] / 2 + 9;
                for (int j = 0; j < titleRects[(slot + 1) % 2][2] / 9; j++) {
                    SpriteUtil.drawImageRegion(g, GameCanvas.images[28], 28, 20, 0, 10, 26, (width / 2 - halfWidth) + 10 + j * 9, 80 + slot * 50, 3, 4);
                }

                SpriteUtil.drawImageRegion(g, GameCanvas.images[28], 28, 0, 0, 18, 26, width / 2 - halfWidth, 80 + slot * 50, 3, 4);
                SpriteUtil.drawImageRegion(g, GameCanvas.images[28], 28, 88, 0, 18, 26, width / 2 + halfWidth, 80 + slot * 50, 2, 4);
                SpriteUtil.drawSprite(g, GameCanvas.images[40], 40, titleRects[(slot + 1) % 2], width / 2, 80 + slot * 50, 4, 4);
                if (cursorRow == slot) {
                    SpriteUtil.drawSprite(g, GameCanvas.images[14], 14, arrowRects[game.frameCounter % 2], (width / 2 - halfWidth) - 20, 80 + slot * 50, 4, 4);
                    SpriteUtil.drawSprite(g, GameCanvas.images[14], 14, arrowRects[game.frameCounter % 2], (width / 2 + halfWidth) + 20, 80 + slot * 50, 4, 4);
                }
            }
        }
    }

    /**
     * Left and right step the chart category with bounds 0 and 3 passed to wrapIndex; back returns
     * to the category list at frame 5.
     */
    private void handleValueKey(int key) {
        switch (key) {
            case -8: // 뒤로
                game.loadSceneAssets(12);
                game.frameCounter = 5;
                break;
            case -4: // 우
                colorIndex++;
                break;
            case -3: // 좌
                colorIndex--;
                break;
        }
        colorIndex = GameCanvas.wrapIndex(colorIndex, 0, 3, 0);
    }

    /**
     * Draws the statistics chart for colorIndex: a header band in the category colour, the tabs,
     * the mode counters, and a line graph of history[colorIndex][0..4][2] over an 11 pixel grid.
     * boxW and contentH derive the plot box from the screen size.
     */
    private void drawStatsChart(Graphics g) {
        int[] headerColors = {0xD05858, 0xA0CC90, 0xD8D470, 0x78C4D8};
        int contentH = height - 20 - 30 - game.layout[6][3] - 15;
        int boxW = width - 1 - 60 - 20;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        g.setColor(headerColors[colorIndex]);
        g.fillRect(30, 20, width - 1 - 60, 30);
        g.setColor(0, 0, 0);
        g.drawRect(30, 20, width - 1 - 60, 30);
        g.setColor(0xC0C0A8);
        g.fillRect(30, 50, width - 1 - 60, contentH);
        g.setColor(0, 0, 0);
        g.drawRect(30, 50, width - 1 - 60, contentH);
        g.setColor(0xFFFFFF);
        g.fillRect(40, 80, boxW, contentH - 35);
        g.setColor(0x808080);

        for (int col = 1; col < boxW / 11 + 1; col++) {
            g.drawLine(40 + col * 11, 80, 40 + col * 11, 80 + contentH - 35);
        }

        for (int row = 0; row < (contentH - 35) / 11 + 1; row++) {
            g.drawLine(40, 80 + row * 11, 40 + boxW, 80 + row * 11);
        }

        g.setColor(0);
        g.drawRect(40, 80, boxW, contentH - 35);
        SpriteUtil.drawSprite(g, GameCanvas.images[34], 34, buttonRects[4], 30 + width - 1 - 60, 50 + contentH, 2, 1);

        // The four tabs are drawn from col 3 down to 0, tab 3 - col at x offset col * 20. The
        // selected tab is then drawn again at its own position, so it appears on top of its
        // neighbours.
        for (int col = 3; col >= 0; col--) {
            SpriteUtil.drawSprite(g, GameCanvas.images[34], 34, buttonRects[3 - col], width - 3 - col * (buttonRects[col][2] / 2) - 30, 21, 2, 1);
        }

        SpriteUtil.drawSprite(g, GameCanvas.images[34], 34, buttonRects[colorIndex], width - 3 - (3 - colorIndex) * (buttonRects[colorIndex][2] / 2) - 30, 21, 2, 1);
        g.drawImage(game.menuArrowsAlt[0], (width / 2) - 90 - game.frameCounter % 3, 35, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(game.menuArrowsAlt[1], (width / 2) + 90 + game.frameCounter % 3, 35, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xFFFFFF);
        // The category label gets a white box with a black border and a red inner border; all
        // sizes come from the label's labelRects width and height.
        g.fillRect((width / 2) - (labelRects[colorIndex][2] / 2) - 8, (35 - (labelRects[colorIndex][3] / 2)) - 5, labelRects[colorIndex][2] + 15, labelRects[colorIndex][3] + 9);
        g.setColor(0, 0, 0);
        g.drawRect((width / 2) - (labelRects[colorIndex][2] / 2) - 8, (35 - (labelRects[colorIndex][3] / 2)) - 5, labelRects[colorIndex][2] + 15, labelRects[colorIndex][3] + 9);
        g.setColor(0xFF0000);
        g.drawRect((width / 2) - (labelRects[colorIndex][2] / 2) - 5, (35 - (labelRects[colorIndex][3] / 2)) - 3, labelRects[colorIndex][2] + 9, labelRects[colorIndex][3] + 5);
        SpriteUtil.drawSprite(g, GameCanvas.images[15], 15, labelRects[colorIndex], width / 2, 35, 4, 4);
        SpriteUtil.drawImageAt(g, GameCanvas.images[35], 35, 60, 55, Graphics.RIGHT | Graphics.TOP);
        SpriteUtil.drawNumber(g, GameCanvas.images[37], 37, digitRects, 57, 57, 3, game.scores[colorIndex]);
        SpriteUtil.drawImageAt(g, GameCanvas.images[36], 36, 144, 55, Graphics.RIGHT | Graphics.TOP);
        SpriteUtil.drawNumber(g, GameCanvas.images[37], 37, digitRects, 139, 57, 3, game.modePoints[colorIndex]);
        g.setColor(0xFF0000);
        // Finds the smallest and largest of the five plotted values for the vertical scale.
        int maxHist = 0;
        int minHist = 999999999;
        for (int i = 0; i < 5; i++) {
            if (maxHist < game.history[colorIndex][i][2]) {
                maxHist = game.history[colorIndex][i][2];
            }
            if (minHist > game.history[colorIndex][i][2]) {
                minHist = game.history[colorIndex][i][2];
            }
        }
        // The scale maps the spread between min and max to 60 pixels: range = (max - min) * 1000 /
        // 60, then each point is (value - min) * 1000 / range above the bottom line. Example: min
        // 100, max 160 gives range 1000, so 160 sits 60 pixels up. Equal values give range 0,
        // which is set to 1 so the points lie on the bottom line.
        int range = (maxHist - minHist) * 1000 / 60;
        int[][] dataPoints = new int[5][2];
        if (range == 0) {
            range = 1;
        }
        for (int i = 0; i < 5; i++) {
            // Points are spaced by whole grid cells: with width 240, boxW is 159, 159 / 11 / 5 is
            // 2, so x steps 22 pixels: 51, 73, 95, 117, 139.
            dataPoints[i][0] = 51 + i * 11 * (boxW / 11 / 5);
            dataPoints[i][1] = 44 + contentH - 35 - (game.history[colorIndex][i][2] - minHist) * 1000 / range + 15;
            g.drawRect(dataPoints[i][0] - 1, dataPoints[i][1] - 1, 2, 2);
            int[] date = new int[2];
            game.getDate(date);
            // A point whose first two history fields match the two values from game.getDate gets
            // the single glyph 11; other points show the two fields as numbers with glyph 10
            // between them.
            if (game.history[colorIndex][i][0] == date[0] && game.history[colorIndex][i][1] == date[1]) {
                SpriteUtil.drawSprite(g, GameCanvas.images[38], 38, smallDigitRects[11], dataPoints[i][0], dataPoints[i][1] + 5, 4, 0);
            } else {
                SpriteUtil.drawSprite(g, GameCanvas.images[38], 38, smallDigitRects[10], dataPoints[i][0], dataPoints[i][1] + 5, 4, 0);
                SpriteUtil.drawNumber(g, GameCanvas.images[38], 38, smallDigitRects, dataPoints[i][0] - 4, dataPoints[i][1] + 5, 2, game.history[colorIndex][i][0]);
                SpriteUtil.drawNumber(g, GameCanvas.images[38], 38, smallDigitRects, dataPoints[i][0] + 4, dataPoints[i][1] + 5, 3, game.history[colorIndex][i][1]);
            }
        }
        for (int i = 0; i < 4; i++) {
            g.drawLine(dataPoints[i][0], dataPoints[i][1], dataPoints[i + 1][0], dataPoints[i + 1][1]);
        }
        game.drawMenuBar(g, height - game.layout[6][3]);
    }

    /**
     * Draws the four statistics categories 32 pixels apart from y 70, each label framed with caps
     * and 9 pixel middle pieces as in drawLevelList, with blinking arrows 25 pixels beyond the
     * selected row's frame.
     */
    private void drawSelectList(Graphics g) {
        drawHeaderBar(g);
        game.drawMenuBar(g, height - game.layout[6][3]);
        if (game.frameCounter > 5) {
            for (int slot = 0; slot < 4; slot++) {
                int halfWidth = labelRects[slot][2] / 2 + 9;
                for (int j = 0; j < labelRects[slot][2] / 9; j++) {
                    SpriteUtil.drawImageRegion(g, GameCanvas.images[28], 28, 20, 0, 10, 26, (width / 2 - halfWidth) + 10 + j * 9, 70 + slot * 32, 3, 4);
                }

                SpriteUtil.drawImageRegion(g, GameCanvas.images[28], 28, 0, 0, 18, 26, width / 2 - halfWidth, 70 + slot * 32, 3, 4);
                SpriteUtil.drawImageRegion(g, GameCanvas.images[28], 28, 88, 0, 18, 26, width / 2 + halfWidth, 70 + slot * 32, 2, 4);
                SpriteUtil.drawSprite(g, GameCanvas.images[15], 15, labelRects[slot], width / 2, 70 + slot * 32, 4, 4);
                if (selectedIndex == slot) {
                    SpriteUtil.drawSprite(g, GameCanvas.images[14], 14, arrowRects[game.frameCounter % 2], (width / 2 - halfWidth) - 25, 70 + slot * 32, 4, 4);
                    SpriteUtil.drawSprite(g, GameCanvas.images[14], 14, arrowRects[game.frameCounter % 2], (width / 2 + halfWidth) + 25, 70 + slot * 32, 4, 4);
                }
            }
        }
    }

    /**
     * Up and down step the category with bounds 0 and 3; select copies it to colorIndex so the
     * chart opens on the chosen category.
     */
    private void handleSelectKey(int key) {
        switch (key) {
            case -8: // 뒤로
                game.loadSceneAssets(10);
                break;
            case -5: // 선택
                colorIndex = selectedIndex;
                game.loadSceneAssets(13);
                break;
            case -2: // 아래
                selectedIndex++;
                break;
            case -1: // 위
                selectedIndex--;
                break;
        }
        selectedIndex = GameCanvas.wrapIndex(selectedIndex, 0, 3, 0);
    }

    private void handleWaitKey(int key) {
        // Keys are taken only while no mode has been confirmed; after select records confirmTick,
        // drawScoreBoard starts the game ten frames later and the menu stays frozen in between.
        if (confirmTick == 999999) {
            switch (key) {
                case -8: // 뒤로
                    game.loadSceneAssets(10);
                    break;
                case -5: // 선택
                    // Select does nothing on mode 3 until game.allCleared is true; the mode list
                    // draws a lock image over mode 3 in that case.
                    if (!game.allCleared && difficultyIndex == 3) {
                        break;
                    } else {
                        confirmTick = game.frameCounter;
                        break;
                    }
                case -4: // 우
                    difficultyIndex++;
                    break;
                case -3: // 좌
                    difficultyIndex--;
                    break;
            }
            difficultyIndex = GameCanvas.wrapIndex(difficultyIndex, 0, 4, 0);
        }
    }

    /**
     * Like drawText, but narrows the text width by 50 pixels per unit of scale, e.g. scale 1 gives
     * TEXT_WIDTH - 50. Align 0 and 1 draw left-aligned and centred; align 2 goes through
     * game.measureText, which drawLeaderboard also uses for its right-hand column.
     */
    private void drawTextScaled(String text, int x, int y, int align, int scale) {
        if (align == 0) { // 좌측 정렬
            game.drawText(text, x, y, Strings.TEXT_WIDTH - scale * 50);
        } else if (align == 1) { // 중앙 정렬
            game.drawTextCentered(text, x, y, Strings.TEXT_WIDTH - scale * 50);
        } else if (align == 2) { // 우측 정렬
            game.measureText(text, x, y, Strings.TEXT_WIDTH - scale * 50);
        }
    }

    private void drawText(String text, int x, int y, int align) {
        if (align == 0) { // 좌측 정렬
            game.drawText(text, x, y, Strings.TEXT_WIDTH);
        } else if (align == 1) { // 중앙 정렬
            game.drawTextCentered(text, x, y, Strings.TEXT_WIDTH);
        } else if (align == 2) { // 우측 정렬
            game.measureText(text, x, y, Strings.TEXT_WIDTH);
        }
    }

    /**
     * Draws the mode selection: the mode label with arrows, the five mode characters, a picture
     * for the selected mode, its name and info text, and, after confirmation, the marker and the
     * start of the game.
     */
    private void drawScoreBoard(Graphics g) {
        drawHeaderBar(g);
        game.drawMenuBar(g, height - game.layout[6][3]);
        int boxY = 70;
        int boxW = width - 1 - 60;
        int boxH = ((height - (boxY + (game.layout[6][3] + 2))) - 10);
        int boxX = 30;
        if (game.frameCounter > 5) {
            g.setColor(0x78C4D8);
            g.fillRect(boxX, boxY - 28, boxW, 25);
            g.setColor(0, 0, 0);
            g.drawRect(boxX, boxY - 28, boxW, 25);
            g.setColor(0xFFFFFF);
            g.fillRoundRect(boxX, boxY, boxW, boxH, 15, 15);
            g.setColor(0, 0, 0);
            g.drawRoundRect(boxX, boxY, boxW, boxH, 15, 15);
            g.setColor(0, 0, 0);
            g.drawRect(boxX, boxY, boxW, 21);
            g.setColor(0x78D1D8);
            g.fillRect(boxX + 1, boxY + 1, boxW - 1, 20);
            g.setColor(0xFFFFFF);
            g.fillRect((width / 2 - labelRects[difficultyIndex][2] / 2) - 8, (54 - labelRects[difficultyIndex][3] / 2) - 4, labelRects[difficultyIndex][2] + 15, labelRects[difficultyIndex][3] + 9);
            g.setColor(0, 0, 0);
            g.drawRect((width / 2 - labelRects[difficultyIndex][2] / 2) - 8, (54 - labelRects[difficultyIndex][3] / 2) - 4, labelRects[difficultyIndex][2] + 15, labelRects[difficultyIndex][3] + 9);
            g.setColor(0xFF0000);
            g.drawRect((width / 2 - labelRects[difficultyIndex][2] / 2) - 5, (54 - labelRects[difficultyIndex][3] / 2) - 2, labelRects[difficultyIndex][2] + 9, labelRects[difficultyIndex][3] + 5);
            SpriteUtil.drawSprite(g, GameCanvas.images[15], 15, labelRects[difficultyIndex], width / 2, 55, 4, 4);
            g.drawImage(game.menuArrowsAlt[0], (width / 2) - 90 - game.frameCounter % 3, 55, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(game.menuArrowsAlt[1], (width / 2) + 90 + game.frameCounter % 3, 55, Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < 5; i++) {
                if (difficultyIndex == i) {
                    if (i == 3) {
                        // The selected character animates with frameCounter / 2, so each frame
                        // shows for two paints: mode 3 alternates frames 2 and 3, mode 4 cycles
                        // frames 1..5, the others cycle frames 1..3. Example: frameCounter 7 gives
                        // 3 % 3 + 1 = frame 1, or 3 % 5 + 1 = frame 4 for mode 4.
                        SpriteUtil.drawSprite(g, GameCanvas.images[16 + i], 16 + i, frameRects[i][(game.frameCounter / 2) % 2 + 2], (width / 2) - 68 + i * 33, 90, 4, 1);
                    } else {
                        SpriteUtil.drawSprite(g, GameCanvas.images[16 + i], 16 + i, frameRects[i][(game.frameCounter / 2) % (difficultyIndex == 4 ? 5 : 3) + 1], (width / 2) - 68 + i * 33, 90, 4, 1);
                    }
                } else {
                    SpriteUtil.drawSprite(g, GameCanvas.images[16 + i], 16 + i, frameRects[i][0], (width / 2) - 68 + i * 33, 90, 4, 1);
                }
            }
            SpriteUtil.drawImageAt(g, GameCanvas.images[21 + difficultyIndex], 21 + difficultyIndex, (width - 5) - 30, (boxY + boxH) - 5, Graphics.RIGHT | Graphics.BOTTOM);
            if (difficultyIndex == 3 && !game.allCleared) {
                SpriteUtil.drawImageAt(g, GameCanvas.images[26], 26, width - 50, (boxY + boxH) - 20, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(0);
            // With mode 3 unlocked, its name and info come from entry 5 of the text tables instead
            // of entry 3.
            if (difficultyIndex == 3 && game.allCleared) {
                drawTextScaled(game.getText(Strings.MODE_NAMES + 5), width / 2, 96, 1, 1);
                drawTextScaled(game.getText(Strings.MODE_INFO + 5), boxX + 10, 116, 0, 1);
            } else {
                drawTextScaled(game.getText(Strings.MODE_NAMES + difficultyIndex), width / 2, 96, 1, 1);
                drawTextScaled(game.getText(Strings.MODE_INFO + difficultyIndex), boxX + 10, 116, 0, 1);
            }
            if (confirmTick != 999999) {
                SpriteUtil.drawImageAt(g, GameCanvas.images[27], 27, (width / 2 - 68) + difficultyIndex * 33, 93, Graphics.HCENTER | Graphics.BOTTOM);
                // The game starts on the first paint more than ten frames after confirmation: it
                // records the mode in game.currentIndex, sets four hearts and switches the screen
                // with state 0.
                if (confirmTick + 10 < game.frameCounter) {
                    game.currentIndex = difficultyIndex;
                    // Modes 0..3 restart their modePoints value at 0; mode 4 keeps its value.
                    if (difficultyIndex < 4) {
                        game.modePoints[difficultyIndex] = 0;
                    }
                    game.heartCount = 4;
                    game.setScreen(1);
                    game.loadSceneAssets(0);
                }
            }
        }
    }

    /**
     * Help page keys. Back returns to the help list while keeping frameCounter, so the list does
     * not replay its slide-in. Right and select move to the next sub-page, left to the previous.
     */
    private void handleTimerKey(int key) {
        switch (key) {
            case -8:
                savedTick = game.frameCounter;
                game.loadSceneAssets(3);
                game.frameCounter = savedTick;
                break;
            case -4:
            case -5:
                slidePage++;
                break;
            case -3:
                slidePage--;
                break;
        }
        // The sub-page bounds passed to wrapIndex depend on the page: 0..3 for page 0, and 0..0
        // for pages 1 and 2, which have a single text.
        switch (pageIndex) {
            case 0:
                slidePage = GameCanvas.wrapIndex(slidePage, 0, 3, 0);
                return;
            case 1:
                slidePage = GameCanvas.wrapIndex(slidePage, 0, 0, 0);
                return;
            case 2:
                slidePage = GameCanvas.wrapIndex(slidePage, 0, 0, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the help page for pageIndex under its icon: page 0 shows HELP + slidePage with page
     * arrows and an n/4 counter, page 1 the controls text, page 2 INFO + slidePage.
     */
    private void drawInfoPages(Graphics g) {
        drawHeaderBar(g);
        game.drawMenuBar(g, height - game.layout[6][3]);
        SpriteUtil.drawSprite(g, GameCanvas.images[13], 13, iconRects[pageIndex], width / 2, 50, 4, 4);
        switch (pageIndex) {
            case 0:
                drawText(game.getText(Strings.HELP + slidePage), width >> 1, 70, 1);
                g.drawImage(game.menuArrows[0], (width / 2) - 40, height - game.layout[6][3] - 9, Graphics.LEFT | Graphics.TOP);
                g.drawImage(game.menuArrows[1], (width / 2) + 40, height - game.layout[6][3] - 9, Graphics.RIGHT | Graphics.TOP);
                drawText("(" + (slidePage + 1) + "/4)", width >> 1, (height - game.layout[6][3]) - 10, 1);
                return;
            case 1:
                drawText(game.getText(Strings.CONTROLS), width >> 1, 70, 1);
                return;
            case 2:
                drawText(game.getText(Strings.INFO + slidePage), width >> 1, 70, 1);
                return;
            default:
                return;
        }
    }

    /**
     * Help list: up and down choose among three topics; select opens state 4 + pageIndex (4, 5 or
     * 6) at the current frame count and starts at sub-page 0.
     */
    private void handleTabKey(int key) {
        switch (key) {
            case -8:
                game.loadSceneAssets(10);
                break;
            case -5:
                savedTick = game.frameCounter;
                game.loadSceneAssets(4 + pageIndex);
                game.frameCounter = savedTick;
                slidePage = 0;
                break;
            case -2:
                pageIndex++;
                break;
            case -1:
                pageIndex--;
                break;
        }
        pageIndex = GameCanvas.wrapIndex(pageIndex, 0, 2, 0);
    }

    /**
     * Draws the three help topics 35 pixels apart from y 75, with blinking arrows 60 pixels left
     * and right of the centre of the selected one.
     */
    private void drawMenuItems(Graphics g) {
        int yStart = 75;
        int yStep = 35;
        drawHeaderBar(g);
        game.drawMenuBar(g, height - game.layout[6][3]);
        if (game.frameCounter > 5) {
            for (int i = 0; i < 3; i++) {
                SpriteUtil.drawSprite(g, GameCanvas.images[13], 13, iconRects[i], width / 2, yStart + i * yStep, 4, 4);
                if (pageIndex == i) {
                    SpriteUtil.drawSprite(g, GameCanvas.images[14], 14, arrowRects[game.frameCounter % 2], (width / 2 - 60), yStart + i * yStep, 4, 4);
                    SpriteUtil.drawSprite(g, GameCanvas.images[14], 14, arrowRects[game.frameCounter % 2], (width / 2 + 60), yStart + i * yStep, 4, 4);
                }
            }
        }
    }

    /**
     * Settings keys. Left and right move among the three entries and set the soft key icons;
     * select, up and down all act on the current entry: toggle sound between off and level 1,
     * toggle vibration with a 500 ms buzz when switched on, or start the reset.
     */
    private void handleMainMenuKey(int key) {
        switch (key) {
            case -8: // 뒤로
                game.sound.play(9, true);
                game.loadSceneAssets(10);
                break;
            case -5: // 선택
                switch (submenuIndex) {
                    case 0: // 소리
                        if (GameCanvas.soundLevel == 0) {
                            GameCanvas.soundLevel = 1;
                            game.sound.play(7, false);
                        } else {
                            GameCanvas.soundLevel = 0;
                            game.sound.stopPlayback(false);
                        }
                        break;
                    case 1: // 진동
                        game.vibrateEnabled = !game.vibrateEnabled;
                        if (game.vibrateEnabled) {
                            game.vibrate(500);
                        }
                        break;
                    case 2: // 데이터 초기화
                        if (musicOn) {
                            game.loadSceneAssets(23);
                            game.frameCounter = 10;
                            break;
                        } else {
                            // After a finished reset, musicOn is false and select only sets it
                            // back to true and restores the left icon; up and down do nothing on
                            // this entry in that case.
                            musicOn = true;
                            GameCanvas.setSelectedIcon(0, 5);
                            break;
                        }
                }
                break;
            case -4: // 오른쪽
                submenuIndex++;
                if (musicOn) {
                    GameCanvas.setSelectedIcon(0, 5);
                } else {
                    GameCanvas.setSelectedIcon(0, 1);
                }
                GameCanvas.setSelectedIcon(1, 2);
                break;
            case -3: // 왼쪽
                submenuIndex--;
                if (musicOn) {
                    GameCanvas.setSelectedIcon(0, 5);
                } else {
                    GameCanvas.setSelectedIcon(0, 1);
                }
                GameCanvas.setSelectedIcon(1, 2);
                break;
            case -2: // 아래
                switch (submenuIndex) {
                    case 0:
                        if (GameCanvas.soundLevel == 0) {
                            GameCanvas.soundLevel = 1;
                            game.sound.play(7, false);
                        } else {
                            GameCanvas.soundLevel = 0;
                            game.sound.stopPlayback(false);
                        }
                        break;
                    case 1:
                        game.vibrateEnabled = !game.vibrateEnabled;
                        if (game.vibrateEnabled) {
                            game.vibrate(500);
                        }
                        break;
                    case 2:
                        if (musicOn) {
                            game.loadSceneAssets(23);
                            game.frameCounter = 10;
                        }
                        break;
                }
                break;
            case -1: // 위
                switch (submenuIndex) {
                    case 0:
                        if (GameCanvas.soundLevel == 0) {
                            GameCanvas.soundLevel = 1;
                            game.sound.play(7, false);
                        } else {
                            GameCanvas.soundLevel = 0;
                            game.sound.stopPlayback(false);
                        }
                        break;
                    case 1:
                        game.vibrateEnabled = !game.vibrateEnabled;
                        if (game.vibrateEnabled) {
                            game.vibrate(500);
                        }
                        break;
                    case 2:
                        if (musicOn) {
                            game.loadSceneAssets(23);
                            game.frameCounter = 10;
                        }
                        break;
                }
                break;
        }
        submenuIndex = GameCanvas.wrapIndex(submenuIndex, 0, 2, 0);
    }

    /**
     * Draws the settings screen, also used by the reset confirmation (23) and the reset itself
     * (24). Three icons stand width / 4 apart, at width / 4, width / 2 and 3 * width / 4, e.g. 60,
     * 120 and 180 for width 240, with a gauge under the selected one.
     */
    private void drawMainMenu(Graphics g) {
        int w = 36;
        int h = 37;
        drawBackground(g);
        drawHeaderBar(g);
        game.drawMenuBar(g, height - game.layout[6][3]);
        int[][] iconRects = {{w, 0, w, h}, {0, 0, w, h}, {w * 2, 0, w, h}};
        int[][] soundRects = {{1, 0, 14, 8}, {1, 8, 6, 45}, {9, 8, 6, 45}};
        if (game.frameCounter >= 6) {
            for (int i = 0; i < 3; i++) {
                SpriteUtil.drawSprite(g, GameCanvas.images[10], 10, iconRects[i], width / 2 - width / 4 + i * (width / 4), height / 3, 4, 4);
            }

            SpriteUtil.drawSprite(g, GameCanvas.images[11], 11, soundRects[1], width / 2 - width / 4 + submenuIndex * (width / 4), (height / 4) * 2, 4, 0);
            // fillHeight is the gauge level, 0..SoundPlayer.defaultVolume, under the highlighted icon: full
            // when the setting is on, empty when it is off.
            int fillHeight = 0;
            g.setFont(Font.getFont(0, 0, Font.SIZE_LARGE));
            switch (submenuIndex) {
                case 0: // 소리
                    if (GameCanvas.soundLevel == 0) {
                        fillHeight = 0;
                    } else {
                        fillHeight = SoundPlayer.defaultVolume;
                    }
                    SpriteUtil.drawSprite(g, GameCanvas.images[32], 32, menuRects[2], width / 2, (height / 4) * 3 + 10, 4, 4);
                    break;
                case 1: // 진동
                    if (game.vibrateEnabled) {
                        fillHeight = SoundPlayer.defaultVolume;
                    } else {
                        fillHeight = 0;
                    }
                    SpriteUtil.drawSprite(g, GameCanvas.images[32], 32, menuRects[3], width / 2, (height / 4) * 3 + 10, 4, 4);
                    break;
                case 2: // 데이터 초기화
                    if (musicOn) {
                        fillHeight = SoundPlayer.defaultVolume;
                    } else {
                        fillHeight = 0;
                    }
                    if (musicOn) {
                        SpriteUtil.drawSprite(g, GameCanvas.images[32], 32, menuRects[4], width / 2, (height / 4) * 3 + 10, 4, 4);
                    } else {
                        game.drawPanel(g, (width - 240) / 2, (height - game.layout[6][3]) - 58, 240, 40, true);
                        game.drawTextCentered(game.getText(Strings.RESET_HINT), width / 2, ((height - game.layout[6][3]) - 58) + 12, Strings.TEXT_WIDTH);
                    }
                    break;
            }
            if (game.subState == 24) {
                // During the reset the gauge drains by frameCounter - 10; the state starts at
                // frame 10, so frame 13 shows it three units lower. The reset completes on the
                // first paint where frameCounter exceeds SoundPlayer.defaultVolume + 8.
                fillHeight -= game.frameCounter - 10;
                if (game.frameCounter - SoundPlayer.defaultVolume > 8) {
                    // musicOn is flipped and the scene goes back to settings before the data is
                    // cleared.
                    musicOn = !musicOn;
                    game.loadSceneAssets(2);
                    game.frameCounter = 10;
                    // Wipes the balance, the per-mode counters for five modes, the 5 x 5 x 4
                    // history, all six unlocks, registration and the stored name, then saves.
                    // The scene is switched back to settings at frame 10 before the wipe.
                    game.coins = 0;
                    for (int i = 0; i < 5; i++) {
                        game.progress[i] = 0;
                        game.scores[i] = 0;
                        game.records[i] = 0;
                        game.modePoints[i] = 0;
                        for (int j = 0; j < 5; j++) {
                            for (int k = 0; k < 4; k++) {
                                game.history[i][j][k] = 0;
                            }
                        }
                    }
                    for (int i = 0; i < 6; i++) {
                        game.unlocks[i] = 0;
                    }
                    // registration 0 makes the next ranking visit ask for a name again.
                    game.registration = 0;
                    for (int i = 0; i < game.savedName.length; i++) {
                        game.savedName[i] = 0;
                    }
                    game.saveData();
                }
            }
            // Each gauge unit is 45 / defaultVolume pixels, using integer division. The clip keeps
            // only the bottom fillHeight * heightStep pixels of the gauge image, so the gauge
            // fills from the bottom; the clip is reset to the full screen right after.
            int heightStep = soundRects[1][3] / SoundPlayer.defaultVolume;
            g.setClip((width / 2 - width / 4 + submenuIndex * (width / 4)) - soundRects[1][2] / 2, ((height / 4) * 2 + soundRects[1][3]) - fillHeight * heightStep, soundRects[1][2], fillHeight * heightStep);
            SpriteUtil.drawImageAt(g, GameCanvas.images[11], 11, (width / 2 - width / 4 + submenuIndex * (width / 4)) + soundRects[2][2] - 2, (height / 4) * 2 - soundRects[2][1], Graphics.RIGHT | Graphics.TOP);
            g.setClip(0, 0, width, height);
            // While musicOn is true, a marker sprite is drawn at the top edge of the filled part
            // of the gauge.
            if (musicOn) {
                SpriteUtil.drawSprite(g, GameCanvas.images[11], 11, soundRects[0], (width / 2 - width / 4 + submenuIndex * (width / 4)) - soundRects[1][2] / 2 + soundRects[0][2] / 4, ((height / 4) * 2 + soundRects[1][3]) - fillHeight * heightStep, 4, 4);
            }
            // In state 23 the confirmation panel and text are drawn over the settings screen.
            if (game.subState == 23) {
                game.drawPanel(g, (width - 240) / 2, (height - game.layout[6][3]) - 58, 240, 40, true);
                g.setColor(0);
                drawText(game.getText(Strings.RESET_CONFIRM), width >> 1, ((height - game.layout[6][3]) - 58) + 12, 1);
            }
        }
    }

    /**
     * Draws the light bar with the current title tile. During frames 0..5 it rises by slotH per
     * frame from its place just above the menu bar; from frame 6 on it stays at the top. Example:
     * height 320 with a 20 pixel menu bar gives slotH 46 and a final tile y of 300 - 276 = 24.
     */
    private void drawHeaderBar(Graphics g) {
        int barX = 0;
        int barY = height - (game.layout[6][3] + 19 + 18);
        int slotH = (((height - game.layout[6][3]) - 20) / 6);
        if (game.frameCounter < 6) {
            g.setColor(0xE0ECE8);
            g.fillRect(barX, barY - game.frameCounter * slotH, width, 37 + game.frameCounter * slotH);
            SpriteUtil.drawSprite(g, GameCanvas.images[86], 86, game.layout[5], width / 2, (height - game.layout[6][3]) - game.frameCounter * slotH, 4, 4);
            SpriteUtil.drawSprite(g, GameCanvas.images[12], 12, tileRects[tileIndex], width / 2, (height - game.layout[6][3]) - game.frameCounter * slotH, 4, 4);
            return;
        }
        g.setColor(0xE0ECE8);
        g.fillRect(barX, barY - 6 * slotH, width, 37 + 6 * slotH);
        SpriteUtil.drawSprite(g, GameCanvas.images[86], 86, game.layout[5], width / 2, (height - game.layout[6][3]) - 6 * slotH, 4, 4);
        SpriteUtil.drawSprite(g, GameCanvas.images[12], 12, tileRects[tileIndex], width / 2, (height - game.layout[6][3]) - 6 * slotH, 4, 4);
    }

    /**
     * Runs the header bar animation backwards on the way to the title: heightIndex = 6 -
     * frameCounter falls each frame. At 0 it loads the title at frame 4, past the title bar's
     * growing frames, and draws the title in the same paint.
     */
    private void drawFadeIn(Graphics g) {
        int slotH = (height - game.layout[6][3] - 10) / 6;
        int heightIndex = 6 - game.frameCounter;
        if (heightIndex <= 0) {
            game.loadSceneAssets(1);
            game.frameCounter = 4;
            drawTitleScroll(g);
            return;
        }
        g.setColor(0xE0ECE8);
        g.fillRect(0, height - (game.layout[6][3] + 19 + 18) - heightIndex * slotH, width, 37 + heightIndex * slotH);
        SpriteUtil.drawSprite(g, GameCanvas.images[86], 86, game.layout[5], width / 2, (height - game.layout[6][3]) - heightIndex * slotH, 4, 4);
        SpriteUtil.drawSprite(g, GameCanvas.images[12], 12, tileRects[tileIndex], width / 2, (height - game.layout[6][3]) - heightIndex * slotH, 4, 4);
    }

    /**
     * Title keys. Back opens the exit confirmation with tileIndex set to the exit tile 8. Select
     * or up opens the screen of the current tile, but only while no scroll is running. Left and
     * right only start a scroll; drawTitleScroll changes tileIndex when the scroll finishes.
     */
    private void handleTitleKey(int key) {
        switch (key) {
            case -8:
                game.loadSceneAssets(32);
                tileIndex = 8;
                game.frameCounter = 20;
                break;
            case -5:
            case -1:
                if (pendingMove == 9999) {
                    // Tiles map to screens: 0 mode select, 1 statistics, 2 coin menu, 3 online
                    // ranking, 4 settings, 5 help, 6 about, 7 more games, 8 exit confirmation.
                    // Each path resets the cursor fields its screen reads.
                    switch (tileIndex) {
                        case 0:
                            difficultyIndex = 0;
                            confirmTick = 999999;
                            game.loadSceneAssets(11);
                            break;
                        case 1:
                            selectedIndex = 0;
                            game.loadSceneAssets(12);
                            break;
                        case 2:
                            cursorRow = 0;
                            game.loadSceneAssets(14);
                            break;
                        case 3:
                            subState = 1;
                            GameCanvas.setSelectedIcon(0, 6);
                            GameCanvas.setSelectedIcon(1, 7);
                            // initialized tells loadScores whether to open its own connection. It
                            // is true when a name still has to be registered first (registration
                            // 0) and false when the player is already registered.
                            if (game.registration == 0) {
                                game.initialized = true;
                            } else if (game.registration == 1) {
                                game.initialized = false;
                            }
                            cursorRow = 0;
                            // The total sent to the ranking is the sum of modePoints for modes
                            // 0..3; mode 4 is left out.
                            totalScore = game.modePoints[0] + game.modePoints[1] + game.modePoints[2] + game.modePoints[3];
                            game.loadSceneAssets(20);
                            break;
                        case 4:
                            submenuIndex = 0;
                            musicOn = true;
                            game.loadSceneAssets(2);
                            break;
                        case 5:
                            pageIndex = 0;
                            slidePage = 0;
                            game.loadSceneAssets(3);
                            break;
                        case 6:
                            game.loadSceneAssets(33);
                            break;
                        case 7:
                            game.loadSceneAssets(36);
                            break;
                        case 8:
                            game.loadSceneAssets(32);
                            game.frameCounter = 20;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -4: // 오른쪽
                if (pendingMove == 9999) {
                    pendingMove = 2;
                    scrollOffset = 0;
                }
                break;
            case -3: // 왼쪽
                if (pendingMove == 9999) {
                    pendingMove = 3;
                    scrollOffset = 0;
                }
                break;
            default:
                break;
        }
        tileIndex = GameCanvas.wrapIndex(tileIndex, 0, 8, 0);
    }

    /**
     * Draws the title bar and the tile carousel and advances a running scroll. For frames 0..2 the
     * bar grows 6 pixels up and down per frame around its line and the menu bar rises; nothing
     * else is drawn yet.
     */
    private void drawTitleScroll(Graphics g) {

        if (game.frameCounter < 3) {
            g.setColor(0xE0ECE8);
            g.fillRect(0, height - (game.layout[6][3] + 19 + game.frameCounter * 6), width, 1 + game.frameCounter * 6 * 2);
            game.drawMenuBar(g, height - 2 - game.frameCounter * (game.layout[6][3] / 3));
            return;
        }
        g.setColor(0xE0ECE8);
        g.fillRect(0, height - (game.layout[6][3] + 19 + 18), width, 37);
        game.drawMenuBar(g, height - game.layout[6][3]);
        // The side arrows are hidden while a scroll runs.
        if (pendingMove != 3 && pendingMove != 2) {
            g.drawImage(game.menuArrowsAlt[0], (width / 2) - 73 - game.frameCounter % 3, height - 35, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(game.menuArrowsAlt[1], (width / 2) + 73 + game.frameCounter % 3, height - 35, Graphics.HCENTER | Graphics.VCENTER);
        }
        switch (pendingMove) {
            case 2:
                // A scroll moves width / 10 per paint and ends once it passes half the width.
                // Example: width 240 moves 24 per paint; after five paints the offset is -120, not
                // yet below -120, so the sixth paint steps tileIndex and resets the scroll.
                scrollOffset -= (width / 2 / 5);
                if (scrollOffset < (-(width / 2))) {
                    tileIndex++;
                    pendingMove = 9999;
                    scrollOffset = 0;
                    tileIndex = GameCanvas.wrapIndex(tileIndex, 0, 8, 0);
                    break;
                }
                break;
            case 3:
                scrollOffset += (width / 2 / 5);
                if (scrollOffset > width / 2) {
                    tileIndex--;
                    pendingMove = 9999;
                    scrollOffset = 0;
                    tileIndex = GameCanvas.wrapIndex(tileIndex, 0, 8, 0);
                    break;
                }
                break;
        }
        // Five tiles are drawn half a screen apart at x = i * width / 2 + scrollOffset for i =
        // -1..3, tile i showing label tileIndex - 1 + i, so tile i = 1 at the centre is the
        // current one and the outer tiles come in during a scroll.
        for (int i = -1; i < 4; i++) {
            SpriteUtil.drawSprite(g, GameCanvas.images[86], 86, game.layout[5], (width / 2) - (width / 2) + i * (width / 2) + scrollOffset, height - 35, 4, 4);
            SpriteUtil.drawSprite(g, GameCanvas.images[12], 12, tileRects[GameCanvas.wrapIndex((tileIndex - 1) + i, 0, 8, 0)], (width / 2) - (width / 2) + i * (width / 2) + scrollOffset, height - 35, 4, 4);
        }
    }

    private void drawBackground(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        g.drawImage(game.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Four balls rise one at a time from the bottom, each by one fifth of the image height per
     * frame: the first during frames 0..4, the second 5..8, the third 9..12, the fourth 13..17.
     * The first and fourth stop five steps up, the other two four steps up.
     */
    private void drawIntroBalls(Graphics g) {
        int ballH = GameCanvas.images[6].getHeight() / 5;
        drawBackground(g);
        if (game.frameCounter < 5) {
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, width / 10, height - ballH * game.frameCounter, Graphics.HCENTER | Graphics.TOP);
        } else if (game.frameCounter < 9) {
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, width / 10, height - ballH * 5, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 3 / 4, height - ballH * (game.frameCounter - 5), Graphics.HCENTER | Graphics.TOP);
        } else if (game.frameCounter < 13) {
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, width / 10, height - ballH * 5, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 3 / 4, height - ballH * 4, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 1 / 4, height - ballH * (game.frameCounter - 9), Graphics.HCENTER | Graphics.TOP);
        } else if (game.frameCounter < 18) {
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, width / 10, height - ballH * 5, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 3 / 4, height - ballH * 4, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 1 / 4, height - ballH * 4, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 2 / 4, height - ballH * (game.frameCounter - 13), Graphics.HCENTER | Graphics.TOP);
        } else {
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, width / 10, height - ballH * 5, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 3 / 4, height - ballH * 4, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 1 / 4, height - ballH * 4, Graphics.HCENTER | Graphics.TOP);
            SpriteUtil.drawImageAt(g, GameCanvas.images[6], 6, (width / 10) + width * 2 / 4, height - ballH * 5, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the leaderboard page: a page counter with blinking page arrows, the player's rank and
     * total on page 0 or a heading on page 1, dashed row separators, and up to five entries from
     * the block chosen by scrollRow.
     */
    private void drawLeaderboard(Graphics g) {
        game.font.setColor(0, 0, 0);
        game.drawTextCentered((leaderboardPage + 1) + "/2", (width / 2) + 43, (height / 2) - 72 - 7, Strings.TEXT_WIDTH);
        if (leaderboardPage != 0 && game.frameCounter / 3 % 3 < 2) {
            g.drawImage(game.menuArrows[0], (width / 2) + 35 - 12, (height / 2) - 71 - 6, Graphics.RIGHT | Graphics.TOP);
        }
        if (leaderboardPage != 1 && game.frameCounter / 3 % 3 < 2) {
            g.drawImage(game.menuArrows[1], (width / 2) + 73 - 12, (height / 2) - 71 - 6, Graphics.LEFT | Graphics.TOP);
        }
        if (leaderboardPage == 0) {
            game.drawTextCentered(game.getText(Strings.NAME_ENTRY + 2) + rank, width / 2, (height / 2) - 55 - 10, Strings.TEXT_WIDTH);
            game.drawTextCentered(game.getText(Strings.NAME_ENTRY + 3) + totalScore, width / 2, (height / 2) - 43 - 10, Strings.TEXT_WIDTH);
        } else if (leaderboardPage == 1) {
            game.drawTextCentered(game.getText(Strings.NAME_ENTRY + 4), width / 2, (height / 2) - 50 - 8, Strings.TEXT_WIDTH);
        }
        g.setClip(0, 0, width, height);
        g.setColor(0, 0, 0);
        g.drawLine((width / 2) - 74 - 20, (height / 2) - 29 - 8, width / 2 + 73 + 20, (height / 2) - 29 - 8);
        g.setColor(128, 128, 128);
        // Each of the four separators is 36 dashes 3 pixels long, one every 5 pixels.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 36; col++) {
                g.drawLine((width / 2) - 74 - 20 + col * 5, (height / 2) - 9 + 25 * row, (width / 2) - 71 - 20 + col * 5, (height / 2) - 9 + 25 * row);
            }
        }
        listEnd = false;
        int numRows = 0;
        int startIdx = scrollRow * 5;
        int endIdx = startIdx + 5;
        int idx = startIdx;
        // Rows come from indices scrollRow * 5 to scrollRow * 5 + 4, rank on the left and name and
        // score right-aligned. A rank of 0 ends the list; the row matching the player's rank is
        // drawn in red.
        while (idx < endIdx) {
            if (ranks[leaderboardPage][idx] == 0) {
                listEnd = true;
                break;
            }
            numRows++;
            if (rank == ranks[leaderboardPage][idx]) {
                game.font.setColor(255, 0, 0);
            } else {
                game.font.setColor(0, 0, 0);
            }
            game.drawText("" + ranks[leaderboardPage][idx], (width / 2) - 72 - 20, (height / 2) - 25 - 4 + 25 * (idx - startIdx), Strings.TEXT_WIDTH);
            game.measureText(names[leaderboardPage][idx], (width / 2) + 69 + 20, (height / 2) - 25 - 4 + 25 * (idx - startIdx), Strings.TEXT_WIDTH);
            if (scoreValues[leaderboardPage][idx] < 0L) {
                game.measureText("0", (width / 2) + 69 + 20, (height / 2) - 15 - 4 + 25 * (idx - startIdx), Strings.TEXT_WIDTH);
            } else {
                game.measureText("" + scoreValues[leaderboardPage][idx], (width / 2) + 69 + 20, (height / 2) - 15 - 4 + 25 * (idx - startIdx), Strings.TEXT_WIDTH);
            }
            idx++;
        }
        // The idx >= 10 test comes first, so the check of the next entry never reads past the
        // ten-entry row. A full block of five followed by a 0 rank also counts as the end, which
        // hides the down arrow.
        if (idx >= 10) {
            listEnd = true;
        } else if (!listEnd && numRows == 5 && ranks[leaderboardPage][idx] == 0) {
            listEnd = true;
        }
        // The scroll arrows show only on page 0, blinking with the page arrows: visible for two of
        // every three three-frame steps.
        if (leaderboardPage == 0 && game.frameCounter / 3 % 3 < 2) {
            if (scrollRow > 0) {
                g.drawImage(game.menuArrows[2], width / 2, (height / 2) - 40 + 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (!listEnd) {
                g.drawImage(game.menuArrows[3], width / 2, (height / 2) + 77 + 15, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Registers the player name with the ranking server. connect returning 1 goes on; 2 leads to
     * stage 7, anything else to stage 8. The result byte after the query picks the stage: 0 goes
     * to connecting, 1 to stage 5, 2 to stage 6, any other value to 8. Every path except success
     * disconnects first.
     */
    public final void submitScore() {
        resultCode = 1;
        String appVersion = "" + game.midlet.getAppProperty("MIDlet-Version");
        String serverUrl = game.midlet.getAppProperty("Server-URL");
        // The name is rebuilt from game.savedName, the bytes that the name entry confirm step
        // wrote.
        String playerName = new String(game.savedName);
        int responseCode = game.netClient.connect(playerName, 12732, appVersion, serverUrl, 11014);
        if (responseCode == 2) {
            game.netClient.disconnect();
            subState = 7;
            return;
        } else if (responseCode != 1) {
            game.netClient.disconnect();
            subState = 8;
            return;
        }
        // Query type 1 carries the player name; a status other than 1 ends with stage 8.
        game.netClient.sendQuery((byte) 1, playerName);
        if (NetClient.getStatus() != 1) {
            game.netClient.disconnect();
            subState = 8;
            return;
        }
        resultCode = NetClient.readByte();

        if (resultCode == 0) {
            // Registration succeeded. registration 1 is saved so the name is not asked for again,
            // and the stage moves on to connecting.
            game.registration = 1;
            game.saveData();

            subState = 2;
            GameCanvas.setSelectedIcon(0, 9999);
            GameCanvas.setSelectedIcon(1, 9999);
            return;
        } else if (resultCode == 1) {
            GameCanvas.setSelectedIcon(0, 1);
            GameCanvas.setSelectedIcon(1, 9999);

            game.netClient.disconnect();
            subState = 5;
            return;
        } else if (resultCode == 2) {
            GameCanvas.setSelectedIcon(0, 1);
            GameCanvas.setSelectedIcon(1, 9999);

            game.netClient.disconnect();
            subState = 6;
            return;
        } else {
            game.netClient.disconnect();
            subState = 8;
            return;
        }
    }

    /**
     * Sends totalScore and fills the two leaderboard rows. It connects only when game.initialized
     * is false; when it is true, the connection submitScore left open on success is used. A failed
     * status at any step disconnects and sets stage 8; full success disconnects and shows the
     * leaderboard (4).
     */
    public final void loadScores() {
        if (!game.initialized) {
            String appVersion = "" + game.midlet.getAppProperty("MIDlet-Version");
            String playerName = new String(game.savedName);
            String serverUrl = game.midlet.getAppProperty("Server-URL");
            int responseCode = game.netClient.connect(playerName, 12732, appVersion, serverUrl, 11014);
            if (responseCode == 2) {
                game.netClient.disconnect();
                subState = 7;
                return;
            } else if (responseCode != 1) {
                game.netClient.disconnect();
                subState = 8;
                return;
            }
        }
        game.netClient.addValue(0, totalScore);
        game.netClient.sendMessage("NONE", 0, 0);
        if (NetClient.getStatus() != 1) {
            game.netClient.disconnect();
            subState = 8;
            return;
        }
        // The first request fetches the top list; row 0 is cleared first so entries from an
        // earlier load do not remain past the new count, which is capped at the table size 10.
        game.netClient.addByte(0).addPair(0, 0).sendAck(0, 1, 1, 10);
        if (NetClient.getStatus() != 1) {
            game.netClient.disconnect();
            subState = 8;
            return;
        }
        for (int i = 0; i < 10; i++) {
            ranks[0][i] = 0;
        }
        int count = NetClient.readCount();
        if (count > 10) {
            count = 10;
        }

        for (int j = 0; j < count; j++) {
            ranks[0][j] = NetClient.readIntAt(j);
            names[0][j] = NetClient.readString(j);
            scoreValues[0][j] = NetClient.readLongAt(j, 0);
        }
        try {
            // game.topScore is raised to the top entry's value when that is larger. Any exception
            // here is ignored.
            if (scoreValues[0][0] > game.topScore) {
                // The top entry's score is narrowed to int when stored.
                game.topScore = (int) scoreValues[0][0];
            }
        } catch (Exception e) {
        }
        rank = NetClient.readInt();
        if (rank == 0) {
            game.netClient.disconnect();
            subState = 8;
            return;
        }
        // The second request fetches the entries around the player into row 1, again cleared
        // beforehand so a 0 rank marks where the new entries end.
        game.netClient.addByte(0).addPair(0, 0).sendAck(-1, 1, 1, 5);
        if (NetClient.getStatus() != 1) {
            game.netClient.disconnect();
            subState = 8;
            return;
        }
        for (int i = 0; i < 10; i++) {
            ranks[1][i] = 0;
        }
        for (int i = 0; i < NetClient.readCount(); i++) {
            ranks[1][i] = NetClient.readIntAt(i);
            names[1][i] = NetClient.readString(i);
            scoreValues[1][i] = NetClient.readLongAt(i, 0);
        }
        game.netClient.disconnect();
        subState = 4;
    }

    /**
     * Asks the platform to open the MoreGame-URL property. Any exception is ignored, and the
     * MIDlet is destroyed afterwards whether or not the request succeeded.
     */
    private void openMoreGames() {
        String url = game.midlet.getAppProperty("MoreGame-URL");
        try {
            game.midlet.platformRequest(url);
        } catch (Exception e) {
        }
        game.midlet.destroyApp(true);
    }

}

/*
 * Runs the game on its own thread. Each frame of the loop latches keys and runs the current
 * screen's logic (updateGame), then its animation and any full-screen fade (updateScreen), applies
 * a pending pause, repaints synchronously and sleeps to fill an 80 ms frame. paint switches on
 * screenState to the screen objects and draws the fade overlay last. Screens change directly
 * through setScreen, or through startBattle and startDialog: these switch to loading screen 5,
 * where advanceLoading feeds one entry of an actionSequences row per frame to enterScreen, then
 * plays the chosen music and shows pendingScreen. The canvas also owns helpers the screens share:
 * '$'-coloured text wrapping and drawing, table-driven sprites and digit fonts, panels,
 * record-store slots, music and volume, pause, help pages and the promo page.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import src.GameMidlet;

/**
 * Runnable because the constructor starts a thread on this object. run drives logic and repainting
 * each frame until stopGame clears running, and then exitGame shuts the MIDlet down.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Owning MIDlet. It is used to destroy the app when the loop ends, to open URLs, as an
     * argument to PurchaseHelper and to read application properties.
     */
    public GameMidlet midlet;
    /**
     * Created by loading step 0 and dropped by step 22. Screen 1 input and drawing go through it,
     * and paintCredits and the 131072-key handlers read its fields, so those paths need it
     * non-null.
     */
    public MenuScreen titleScreen;
    /**
     * Save-slot store. prepareSaveRecords brings it to SAVE_RECORD_COUNT records before slots are
     * read or written through readSaveBytes and writeSaveBytes.
     */
    public RmsStore saveStore;
    public RmsStore smsStore;
    /**
     * Built in the constructor and restored there with loadState, before any loading sequence
     * runs. Screen 17 updates and renders it.
     */
    public ShopScreen menuScreen;
    public MidiPlayer soundPlayer;
    /**
     * Created by loading step 11. Its drawX and drawY are the world offset the scene painters
     * translate by. Each negative translate is undone before the HUD is drawn in screen space.
     */
    public Camera gameView;
    public SplashScreen loadingScreen;
    public WorldScreen worldScreen;
    public Effects battleScreen;
    public HudScreen hudScreen;
    /**
     * Loop flag for run. Once stopGame clears it, the current frame finishes and exitGame runs on
     * the game thread.
     */
    public boolean running;

    public long frameStartTime;
    public long frameElapsed;
    /**
     * Frame counter, reset to 0 once it passes 99999. drawIconButton derives its 1 px arrow bob
     * from it.
     */
    public int tickCount;
    /**
     * Current screen id. paint, updateGame and updateScreen each switch on it; 5 is the loading
     * screen and 10 the pause screen.
     */
    public byte screenState;
    /**
     * Screen that advanceLoading switches to once the current sequence row is used up.
     */
    public byte pendingScreen;
    /**
     * Screen that was active before the last setScreen call. Screen 6 keeps drawing and updating
     * that scene (2 or 3) beneath its window; after a loading run it is 5.
     */
    public byte previousScreen;
    /**
     * Screen the pause screen returns to when resumeFromPause sees its key.
     */
    public byte savedScreen;

    /**
     * Index of the next entry in the current sequence row. paintLoading also uses it as the
     * numerator of the progress bar.
     */
    public byte sequenceStep;
    /**
     * Transform used by drawSpriteCulled for pieces of a mirrored sprite (transform 1). Entry n
     * replaces a piece's own transform n, pairing 0 with 2, 1 with 3, 4 with 5 and 6 with 7, so a
     * lookup applied twice gives back the original.
     */
    public final byte[] flipTable = {2, 3, 0, 1, 5, 4, 7, 6};

    // Loading sequences: one row per sequence id, each entry a step handled by enterScreen
    public final byte[][] actionSequences = {
            {96, 11, 1, 2, 3, 0, 99, 97, 14, 24, 25, 12, 13, 8, 6, 23,
                    95},
            {22, 7, 9, 21, 5, 5, 5,
                    5, 5, 5, 16, 20,
                    26, 93},
            {18, 10, 29, 17, 19,
                    94},
            {33, 7,
                    9, 21, 5, 5,
                    5, 5, 5, 5,
                    26, 93},
            {4, 27,
                    94},
            {18, 30,
                    27, 94},
            {28, 7, 9, 21, 5,
                    5, 5, 5, 5,
                    5, 26, 93},
            {28,
                    15, 10, 29, 17,
                    19, 94},
            {18, 30,
                    7, 9, 21, 5, 5,
                    5, 5, 5, 5, 26, 93},
            {4, 15, 10,
                    29, 17, 19,
                    94},
            {22, 98,
                    7, 9, 21, 5, 5,
                    5, 5, 5, 5, 20,
                    31, 93},
            {22, 15, 98,
                    10, 29, 17,
                    20, 32, 94},
            {34, 1, 2,
                    3, 0, 97, 14,
                    8, 6, 95},
            {18, 30, 7,
                    35, 21, 5, 5,
                    5, 5, 5, 5,
                    26, 93},
            {33, 7, 9, 21, 5,
                    5, 5, 5, 5,
                    5, 36, 26,
                    93},
            {4, 15, 10, 29, 17,
                    20, 19, 94}
    };

    /**
     * Row of actionSequences the loading screen is working through; set by startBattle and
     * startDialog.
     */
    public byte sequenceId;
    /**
     * Music id chosen by sequence steps 92 to 95 and 100. advanceLoading plays and loops it at the
     * end of the row unless it is -1.
     */
    public byte pendingMusic;
    /**
     * 0 when loading was started by startBattle: a step runs every frame and the bar and tip are
     * drawn. 1 when started by startDialog: each step waits until hudScreen.actionResult is -1,
     * and the HUD overlay is painted instead.
     */
    public byte sequenceMode;

    // Extra frame wait in ms
    public short frameDelay;

    /**
     * Countdown for the corner transition. requestFadeOut sets it to 3, and updateTransition draws
     * the corners at 3 and 1 and skips 2, so it lasts three painted frames.
     */
    public byte transitionSteps;
    /**
     * True during the white flash that follows screen 16. While it is set on screen 3, run adds
     * 200 ms to each frame and paintWorldScene takes its fading branch.
     */
    public boolean fading;
    /**
     * Flash frames painted so far; updateFadeIn ends the flash when it reaches 10.
     */
    public byte fadeTimer;

    // One row of ARGB pixels used for the full-screen fade
    public int[] frameBuffer;
    /**
     * Graphics of the paint call in progress. paint stores it at the start of every call, and all
     * drawing helpers here draw through it, so they only make sense when reached from paint.
     */
    public Graphics graphics;

    /**
     * Record count prepareSaveRecords expects saveStore to hold.
     */
    private static final byte SAVE_RECORD_COUNT = 9;

    // Text colours selected by '$' followed by a digit
    public final int[] fontColors = {16646122, 6674541, 4044011, 11689977, 16359727, 15348043, 16777215, 0};

    /**
     * Pool for the loading-page text (startBattle) and the scrolling tip bar (updateMarquee). Both
     * choose an entry with GameUtil.random(tipTexts.length).
     */
    public final String[] tipTexts = {"\u4e0d\u540c\u7684\u6b66\u5668\u62e5\u6709\u4e0d\u540c\u7684\u5fc5\u6740\u6280\u3002",
            "\u7279\u6280\u53d1\u52a8\u540e\uff0c\u6309\u4e0b\u76f8\u5e94\u6309\u952e\uff0c\u4f1a\u6709\u8ffd\u52a0\u653b\u51fb\u3002",
            "\u5251\u8c31\u53ef\u4ee5\u901a\u8fc7\u5b8c\u6210\u652f\u7ebf\u4efb\u52a1\u5b8c\u6210\u3002",
            "\u968f\u65f6\u6ce8\u610f\u6e05\u7406\u81ea\u5df1\u5305\u5185\u7684\u7269\u54c1\uff0c\u786e\u4fdd\u62e5\u6709\u5145\u8db3\u7684\u7a7a\u95f4\u3002",
            "\u6b66\u5668\u7684\u54c1\u8d28\u6309\u7167\u767d\u7eff\u84dd\u7d2b\u6a59\u7ea2\u9010\u6b65\u63d0\u5347\u3002",
            "\u5916\u51fa\u5192\u9669\u65f6\uff0c\u8bf7\u4fdd\u8bc1\u836f\u54c1\u7684\u5145\u8db3\u3002",
            "\u70b9\u51fb0\u952e\u6309\u94ae\u53ef\u6253\u5f00\u8ff7\u4f60\u5730\u56fe\u3002",
            "\u6bcf\u79cd\u6b66\u5668\u90fd\u6709\u81ea\u5df1\u7684\u7279\u70b9\uff0c\u800c\u4e0d\u5355\u53ea\u662f\u63d0\u5347\u653b\u51fb\u529b\u3002",
            "\u53cc\u51fb\u65b9\u5411\u952e\u7684\u51b2\u523a\uff0c\u4e5f\u53ef\u5bf9\u76ee\u6807\u9020\u6210\u4f24\u5bb3\u3002",
            "1\u952e\u67e5\u770b\u4efb\u52a1\uff0c3\u952e\u66f4\u6362\u6b66\u5668\u3002",
            "\u63097\u30019\u952e\u53ef\u53d1\u52a8\u7279\u6b8a\u6280\u80fd\u653b\u51fb\u3002",
            "\u8fbe\u6210\u5c0f\u6e38\u620f\u7684\u79ef\u5206\u76ee\u6807\uff0c\u53ef\u4ee5\u83b7\u5f97\u76f8\u5e94\u7684\u79f0\u53f7\u3002",
            "\u6b66\u6597\u724c\u662f\u53c2\u52a0\u6bd4\u6b66\u5927\u4f1a\u7684\u552f\u4e00\u51ed\u8bc1\u3002",
            "\u968f\u7740\u6bd4\u6b66\u5927\u4f1a\u7ea7\u522b\u7684\u63d0\u9ad8\uff0c\u53c2\u8d5b\u9700\u8981\u7684\u6b66\u6597\u724c\u6570\u91cf\u4e5f\u8d8a\u6765\u8d8a\u591a\u3002",
            "\u795e\u79d8\u5546\u4eba\u51fa\u552e\u5404\u79cd\u7a00\u6709\u7d20\u6750\u800c\u4e14\u662f\u9650\u91cf\u7684\u54e6",
            "\u94dc\u77ff\uff1a\u6881\u5c71\u5c0f\u9053\u7684\u5c71\u8d3c\u6389\u843d\u3002",
            "\u94c1\u77ff\uff1a\u4e8c\u9f99\u5c71\u7684\u5b98\u5175\uff0c\u6f14\u6b66\u5802\u7684\u5b98\u5175\uff0c\u91ce\u732a\u6797\u7684\u5c71\u8d3c\u548c\u91ce\u732a\u6389\u843d\u3002",
            "\u94a2\u77ff\uff1a\u767d\u864e\u5802\u5c0f\u5175\u6389\u843d\u3002",
            "\u94f6\u77ff\uff1a\u8349\u6599\u573a\u53ca\u767d\u864e\u5c71\u5747\u6709\u51e0\u7387\u6389\u843d\u3002",
            "\u91d1\u77ff\uff1a\u8521\u4eac\u6240\u7387\u9886\u7684\u7cbe\u9510\u90e8\u961f\u624d\u6709\u53ef\u80fd\u6389\u843d\u3002",
            "\u767d\u91d1\u77ff\uff1a\u6240\u6709\u9ad8\u7ea7\u5934\u9886\uff0c\u6bd4\u6b66\u5927\u4f1a\u4e2d\u7ea7\u4ee5\u4e0a\u5934\u9886\u6389\u843d\u3002",
            "\u73cd\u73e0\uff1a\u4e8c\u9f99\u5c71\u7684\u7206\u5f39\u5175\u548c\u83dc\u519c\u6389\u843d\u3002",
            "\u7389\u77f3\uff1a\u91ce\u732a\u6797\u7684\u83dc\u519c\u548c\u6f14\u6b66\u5802\u7684\u7206\u5f39\u5175\u6389\u843d\u3002",
            "\u6c34\u6676\uff1a\u4e8c\u9f99\u5c71\u53ca\u8349\u6599\u573a\u6389\u843d\u3002",
            "\u94bb\u77f3\uff1a\u8521\u4eac\u6240\u7387\u9886\u7684\u7cbe\u9510\u90e8\u961f\u624d\u6709\u53ef\u80fd\u6389\u843d\u3002",
            "\u9668\u661f\uff1a\u6240\u6709\u9ad8\u7ea7\u5934\u9886\uff0c\u6bd4\u6b66\u5927\u4f1a\u4e2d\u7ea7\u4ee5\u4e0a\u5934\u9886\u6389\u843d\u3002",
            "\u7384\u6b66\u62a4\u7b26\uff1a\u9c81\u667a\u6df1\u6613\u6389\u843d\u3002",
            "\u767d\u864e\u4e4b\u6012\uff1a\u8521\u9999\u6613\u6389\u843d\u3002",
            "\u9752\u9f99\u7389\u4f69\uff1a\u6797\u51b2\u6613\u6389\u843d\u3002",
            "\u6731\u96c0\u4e4b\u7fbd\uff1a\u674e\u5e94\u6613\u6389\u843d\u3002",
            "\u72e1\u8bc8\u4e4b\u5fc3\uff1a\u9646\u8c26\u6613\u6389\u843d\u3002 ",
            "\u9738\u738b\u4e4b\u8840\uff1a\u8521\u4eac\u6613\u6389\u843d\u3002",
            "\u6b66\u5668\u4e0d\u662f\u4e07\u80fd\u7684\uff0c\u6ca1\u6709\u6b66\u5668\u662f\u4e07\u4e07\u4e0d\u80fd\u7684\u3002",
            "\u94b1\u4e0d\u662f\u4e07\u80fd\u7684\uff0c\u6ca1\u6709\u94b1\u4e5f\u662f\u4e07\u4e07\u4e0d\u80fd\u7684\u3002",
            "\u591a\u4f7f\u75287\u30019\u952e\u7684\u7279\u6280\u653b\u51fb\u4f1a\u8ba9\u6e38\u620f\u66f4\u8f7b\u677e\u3002",
            "\u652f\u7ebf\u4efb\u52a1\u4f1a\u5f97\u5230\u7a00\u6709\u94f8\u9020\u79d8\u7c4d\u3002",
            "\u674e\u5bb6\u5e84\u6709\u5956\u52b1\u4e30\u539a\u7684\u652f\u7ebf\u4efb\u52a1\u3002",
            "\u5c11\u6797\u5bfa\u8fbe\u6469\u9662\u6709\u5f88\u591a\u652f\u7ebf\u4efb\u52a1\u3002",
            "\u795e\u79d8\u5546\u4eba\u4f1a\u51fa\u552e\u6781\u5176\u7a00\u6709\u7684\u73cd\u8d35\u6750\u6599\u3002",
            "\u9ad8\u7ea7\u5fc5\u6740\u6280\u53d1\u52a8\u540e\uff0c\u6309\u4e0b\u76f8\u5e94\u6309\u952e\uff0c\u4f1a\u6709\u8ffd\u52a0\u653b\u51fb\u3002",
            "\u4e0d\u540c\u7684\u6b66\u5668\u9644\u52a0\u5c5e\u6027\u548c\u7279\u6b8a\u6280\u80fd\u90fd\u4f1a\u6709\u533a\u522b\u3002",
            "\u5f53\u611f\u89c9\u654c\u4eba\u96be\u6253\u65f6\uff0c\u8bf4\u660e\u9700\u8981\u953b\u9020\u66f4\u9ad8\u7ea7\u7684\u6b66\u5668\u4e86\u3002"};

    /**
     * Scratch position and on-screen size written by drawSpriteCulled and drawSpriteAt on each
     * call. They are overwritten by the next sprite, so nothing should read them between calls.
     */
    public int drawX;
    public int drawY;
    public int spriteW;
    public int spriteH;
    /**
     * Start of the current frame's five-short record in a sprite table, frameIndex × 5; frame 3
     * starts at entry 15.
     */
    public int frameOffset;

    // Loading resources
    public Image loadingImage;
    /**
     * Current loading tip, wrapped to 220 px by setLoadingText. Only mode-0 loading draws it.
     */
    public String[] tipLines;

    // UI resources
    public Image[] uiImages;
    /**
     * Sprite table from ui.data with five shorts per frame: image index, source x, source y, width
     * and height. drawSpriteFromTable reads it.
     */
    public short[] uiSprites;
    /**
     * Frame sets from ui.data. Each row is groups of four shorts, one per piece: frame index,
     * transform, x offset and y offset. drawSpriteFrame walks them.
     */
    public short[][] uiFrames;
    /**
     * Byte rows from ui.data. drawAnchoredSprite reads the even entries of a row as frame-set ids.
     */
    public byte[][] uiAnchors;

    // Id of the music currently playing
    public int currentMusic = -1;

    // Set by hideNotify so the next frame switches to the pause screen
    public boolean pauseRequested;

    /**
     * x of the scrolling tip. It moves 4 px left per painted frame from 240 until its right end
     * has passed the left edge.
     */
    public int marqueeX;
    public int marqueeWidth;
    /**
     * Frames waited in tip phase 0; when it reaches 100 the next tip starts scrolling.
     */
    public byte tipTimer;
    /**
     * 0 while waiting, 1 while a tip scrolls.
     */
    public byte tipPhase;
    public String marqueeText;

    /**
     * Text scrolled by paintMarquee, set through showStatusLine.
     */
    public String statusText;

    public Image[] qqImages;

    /**
     * Loaded by loadQQImages and cleared by releaseQQResources. paintCredits reads its width to
     * place images, so it needs loading step 97 to have succeeded.
     */
    public Image qqLoadingImage = null;
    public String headerText = "\u6e29\u99a8\u63d0\u793a\uff1a\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u6e38\u620f\u8fc7\u7a0b\u4e2d\u4f1a\u6536\u53d6\u90e8\u5206\u529f\u80fd\u8d39\uff0c\u5177\u4f53\u8d44\u8d39\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u786e\u8ba4\uff01";
    /**
     * x of the promo header text. 260 starts it 20 px beyond the right edge of the 240 px screen.
     */
    public int headerX = 260;
    public int logoTimer = 0;
    public int logoPeriod = 90;
    public int logoBarWidth = 108;
    public int logoIndex = 0;
    /**
     * Width of the header's first character in the small font. paintCredits uses it as the width
     * of every header character when deciding when the scroll restarts.
     */
    public int headerCharWidth;
    public int logoCount = 3;

    /**
     * Page shown by the help and about screens. handleHelpKeys wraps it at both ends.
     */
    public byte helpPageIndex;
    /**
     * 0 when idle, 1 while a status line scrolls.
     */
    public byte statusPhase;

    /**
     * Loaded by loadUiData and drawn four times by drawTransition.
     */
    public Image cornerImage;
    /**
     * Built by initHelpText and initAboutText, and dropped when handleHelpKeys leaves through the
     * 131072 key. resetHelp or resetAbout must therefore run again before the next paintHelp or
     * paintAbout.
     */
    public String[] helpTitles;
    public String[][] helpPages;

    /**
     * Hold the camera offset while paintWorldScene halves it for one drawing call.
     */
    public int savedCameraX;
    public int savedCameraY;
    /**
     * Index of the first visible help line; 10 lines are shown at a time.
     */
    public byte helpScroll;

    /**
     * Promo-page animation counter that cycles through 0 to 3.
     */
    public int bobTimer = 0;
    public int statusWidth;
    /**
     * x of the status line. It moves 4 px left per frame from 240.
     */
    public int statusX;

    /* ---------------- Boot / lifetime ---------------- */

    public MainCanvas(GameMidlet midlet) {
        // Field initialisers such as headerText, tipTexts and currentMusic = -1 have already run
        // when the constructor body starts. That is why headerText can be measured below.
        setFullScreenMode(true);
        this.midlet = midlet;

        // Two separate stores: "shws3" for save slots, and "shws3sms" for the bytes passed through
        // writeSmsBytes and readSmsBytes.
        saveStore = new RmsStore("shws3");
        smsStore = new RmsStore("shws3sms");
        soundPlayer = new MidiPlayer();

        loadingScreen = new SplashScreen(this);
        menuScreen = new ShopScreen(this);
        // Shop state is restored before the thread starts, so it is in place before any screen
        // reaches menuScreen.
        menuScreen.loadState();

        loadLoadingImage();

        // One row as wide as the 240 px screen. The fade painters draw this row 320 times to cover
        // the whole screen.
        frameBuffer = new int[240];
        // One character of the small font: the promo page's header scrolls until all of headerText
        // has passed the left edge.
        headerCharWidth = Font.getFont(0, 0, Font.SIZE_SMALL).charWidth(headerText.charAt(0));
        // Screen 0 is the splash. The camera, HUD, world, effects and title objects are created
        // later, by loading steps 11, 1, 2, 3 and 0.
        screenState = 0;

        // Started last, once the fields above are set, because the new thread immediately begins
        // calling updateGame and paint.
        startThread();
    }

    private void startThread() {
        // Must be true before start, or run would fall straight out of its loop and call exitGame.
        running = true;
        new Thread(this).start();
    }

    /* ---------------- Render dispatcher ---------------- */

    public final void paint(Graphics gg) {
        // Every paint stores the new Graphics, resets the font and the full 240 × 320 clip, and
        // clears to black. A screen painter therefore never inherits a clip or colour from the
        // previous frame.
        graphics = gg;
        graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        graphics.setClip(0, 0, 240, 320);
        fillRectColor(0, 0, 0, 240, 320);

        switch (screenState) {
            case 0 -> loadingScreen.paint();
            case 1 -> titleScreen.render();
            // updateMarquee both draws and advances the tip, so the tip moves only as fast as
            // paints happen on screen 2.
            case 2 -> {
                paintBattleScene();
                updateMarquee();
                drawScrollingBar();
                worldScreen.drawLayers();
                hudScreen.drawCrossfade();
            }
            case 3 -> {
                paintWorldScene();
                drawScrollingBar();
                hudScreen.drawCrossfade();
            }
            case 5 -> paintLoading();
            // The scene the window was opened over (previousScreen) is redrawn first, so the
            // window sits on a live background. Other previous screens leave only the black clear.
            case 6 -> {
                switch (previousScreen) {
                    case 2 -> paintBattleScene();
                    case 3 -> paintWorldScene();
                    default -> {
                    }
                }
                // Graphics translation accumulates, so the HUD frame is shifted by the negative
                // camera shake and the opposite translate restores the origin for the overlay
                // drawn next.
                graphics.translate(-gameView.shakeX, -gameView.shakeY);
                hudScreen.drawHudFrame();
                graphics.translate(gameView.shakeX, gameView.shakeY);
            }
            case 7 -> {
                hudScreen.drawBackground();
                hudScreen.drawHud();
            }
            case 8 -> worldScreen.drawRoom(battleScreen.cameraTarget);
            case 9 -> paintSoundPrompt();
            case 10 -> paintPause();
            case 11 -> hudScreen.paintOverlay();
            case 12 -> {
                worldScreen.drawOverlay();
                paintMarquee();
                hudScreen.drawHud();
            }
            case 13 -> {
                paintBattleScene();
                hudScreen.paintStatus();
            }
            case 14 -> hudScreen.paintShop();
            case 15 -> {
                paintTransition();
                hudScreen.drawPlayerBox(battleScreen.playerHero);
            }
            case 16 -> paintEffectScreen();
            case 17 -> menuScreen.render();
            case 18 -> paintCredits();
        }

        // Drawn after every screen so a running fade covers all of it. It does nothing on screen 5
        // or when no effect is active.
        paintTransitionEffect();
    }

    /**
     * Any exception leaves the loop, is printed, and still reaches exitGame, so a crash ends the
     * MIDlet rather than freezing it.
     */
    @Override
    public final void run() {
        try {
            while (running) {
                frameStartTime = System.currentTimeMillis();

                updateGame();
                updateScreen();

                // A pause requested by hideNotify is applied only after a full logic step and
                // never on loading screen 5. The request stays set until loading has finished.
                // Music stops and held keys are flushed so nothing is still down on return.
                if (pauseRequested && screenState != 5) {
                    pauseRequested = false;
                    savedScreen = screenState;
                    screenState = 10;
                    soundPlayer.stop();
                    KeyState.flushHeld();
                }

                tickCount++;
                tickCount = tickCount > 99999 ? 0 : tickCount;

                // serviceRepaints blocks until the requested paint has run, so within a frame
                // logic and drawing never overlap.
                repaint();
                serviceRepaints();

                // 80ms per frame, 200ms longer while the white flash is shown
                frameDelay = 0;
                if (fading && screenState == 3) {
                    frameDelay = 200;
                }

                // Pads the frame to its budget. For example, a frame that took 30 ms sleeps 50 ms,
                // or 250 ms during the flash on screen 3. A frame already over budget does not
                // sleep.
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                if (frameElapsed < 80 + frameDelay) {
                    Thread.sleep(80 + frameDelay - frameElapsed);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        exitGame();
    }

    public final void keyPressed(int keyCode) {
        // Key events only update KeyState. updateGame calls latchState or resetPending at the
        // start of each frame, so screens see input once per frame.
        KeyState.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        KeyState.releaseKey(keyCode);
    }

    /* ---------------- Drawing helpers ---------------- */

    public final void fillRectColor(int color, int x, int y, int w, int h) {
        // Colour comes first, then x, y, width and height; the colour stays set on graphics
        // afterwards.
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRectColor(int color, int x, int y, int w, int h) {
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    public final void fillArcColor(int color, int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.setColor(color);
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    /**
     * Transform 0 draws the image directly. Any other value draws the whole image through
     * drawRegion with that transform and the same anchor.
     */
    public final void drawImageRegion(Image img, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            graphics.drawImage(img, x, y, anchor);
        } else {
            graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Draws a source rectangle with no culling; drawSpriteCulled does the visibility test before
     * calling it.
     */
    private void drawSourceRegion(Image img, int x, int y, int anchor, int transform, short srcX, short srcY, short w, short h) {
        graphics.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
    }

    /**
     * index chooses the source image from imgs; no bounds check is made here.
     */
    public final void drawSpriteIndexed(Image[] imgs, int x, int y, int anchor, int transform, short index, short srcX, short srcY, short w, short h) {
        graphics.drawRegion(imgs[index], srcX, srcY, w, h, transform, x, y, anchor);
    }

    /**
     * Draws one table piece at (offX + col, offY + row) when it overlaps the camera view. With
     * transform 1 the sprite is mirrored about offX: the piece's transform goes through flipTable
     * and x becomes offX − col − width. For example, col 10, width 20 and offX 100 give x 70,
     * against 110 unmirrored. The ignored argument is not read.
     */
    public final void drawSpriteCulled(Image img, int col, int row, int anchor, int frameIndex, int offX, int offY, int transform, short ignored, short srcX, short srcY, short srcW, short srcH) {
        if (transform == 1) {
            byte flipped = flipTable[frameIndex];
            // Transforms 4 to 7 turn the region a quarter turn, so its on-screen width and height
            // trade places. The culling test needs the on-screen size, not the source size.
            spriteW = pickDimension(flipped, srcW, srcH);
            spriteH = pickOtherDimension(flipped, srcW, srcH);
            drawX = offX - col - spriteW;
            drawY = offY + row;
            if (gameView.overlaps(drawX, drawY, spriteW, spriteH)) {
                drawSourceRegion(img, drawX, drawY, anchor, flipped, srcX, srcY, srcW, srcH);
            }
        } else {
            spriteW = pickDimension(frameIndex, srcW, srcH);
            spriteH = pickOtherDimension(frameIndex, srcW, srcH);
            drawX = offX + col;
            drawY = offY + row;
            if (gameView.overlaps(drawX, drawY, spriteW, spriteH)) {
                drawSourceRegion(img, drawX, drawY, anchor, frameIndex, srcX, srcY, srcW, srcH);
            }
        }
    }

    /**
     * Unculled variant: frameIndex is passed to drawRegion as the transform, and ignored is not
     * read.
     */
    public final void drawSpriteAt(Image img, int col, int row, int anchor, int frameIndex, int offX, int offY,
                                   short ignored, short srcX, short srcY, short srcW, short srcH) {
        drawX = offX + col;
        drawY = offY + row;
        drawSourceRegion(img, drawX, drawY, anchor, frameIndex, srcX, srcY, srcW, srcH);
    }

    /**
     * Returns other for transforms 4 to 7 and orig for the rest. pickOtherDimension does the
     * reverse, so together they give (h, w) for quarter-turned frames and (w, h) otherwise.
     */
    public static short pickDimension(int frameIndex, short orig, short other) {
        switch (frameIndex) {
            case 4, 5, 6, 7:
                orig = other;
                break;
        }
        return orig;
    }

    public static short pickOtherDimension(int frameIndex, short orig, short other) {
        switch (frameIndex) {
            case 4:
            case 5:
            case 6:
            case 7:
                other = orig;
        }
        return other;
    }

    /* ---------------- Logic dispatch ---------------- */

    private void updateGame() {
        // Keys are latched only while KeyState.keysEnabled; otherwise resetPending runs, so
        // presses made while input is disabled are not latched.
        if (KeyState.keysEnabled) {
            KeyState.latchState();
        } else {
            KeyState.resetPending();
        }

        // While a full-screen effect runs, no screen logic runs and input is ignored. updateScreen
        // still animates the scene behind the fade.
        if (effectActive) {
            return;
        }

        // Screens 0, 5 and 16 have no case here. Their progress happens in updateScreen (splash
        // tick, loading step) or in paint (the flash counter).
        switch (screenState) {
            case 1 -> titleScreen.handleInput();
            // On screens 2, 3, 7 and 12 a locked HUD takes the frame's logic instead of the scene.
            case 2 -> {
                if (hudScreen.hudLocked) {
                    hudScreen.tickLocked();
                } else {
                    battleScreen.tickFrame();
                }
            }
            case 3 -> {
                if (hudScreen.hudLocked) {
                    hudScreen.tickLocked();
                } else {
                    battleScreen.tickBattle();
                }
            }
            case 6 -> hudScreen.tickWindow();
            case 7 -> {
                if (hudScreen.hudLocked) {
                    hudScreen.tickLocked();
                } else {
                    hudScreen.tickHud();
                }
            }
            case 8 -> worldScreen.tickIdle();
            case 9 -> checkSoundOption();
            case 10 -> resumeFromPause();
            case 11 -> hudScreen.tickWait();
            case 12 -> {
                if (hudScreen.hudLocked) {
                    hudScreen.tickLocked();
                } else {
                    worldScreen.tickMenu();
                }
            }
            case 13 -> hudScreen.tickEvent();
            case 14 -> hudScreen.tickDialog();
            case 15 -> hudScreen.tickStatus(battleScreen.playerHero);
            case 17 -> menuScreen.update();
            case 18 -> hudScreen.tickResult();
        }
    }

    /**
     * The full-screen effect runs first. If its midpoint action changes screenState (setScreen or
     * startBattle), the switch below already runs the new screen's update in this same frame.
     */
    private void updateScreen() {
        updateTransitionEffect();

        switch (screenState) {
            case 0 -> loadingScreen.tick();
            case 1 -> titleScreen.updateBackground();
            // On screen 2 the world follows the hero only when no effect runs. Player and actor
            // syncing and the camera collision check run either way, so the scene stays consistent
            // behind a fade.
            case 2 -> {
                if (effectActive) {
                    battleScreen.syncPlayer();
                    battleScreen.syncAll();
                    gameView.onCollision(battleScreen.playerHero);
                } else {
                    worldScreen.followHero(battleScreen.playerHero);
                    battleScreen.syncPlayer();
                    battleScreen.syncAll();
                    gameView.onCollision(battleScreen.playerHero);
                    if (!worldScreen.menuOpen && !effectActive) {
                        hudScreen.updateFadeIn();
                        hudScreen.updateOverlay();
                    }
                }
                hudScreen.updateBars();
                hudScreen.updateHud();
            }
            // On screen 3, worldScreen.inBattle picks the hero and camera updates (updateHeroA
            // with updateIfActive, or updateHeroB with followTarget). Without an effect, enemies
            // update as well. Bullets and the HUD fades update only outside inBattle.
            case 3 -> {
                if (effectActive) {
                    if (worldScreen.inBattle) {
                        battleScreen.updateHeroA();
                        battleScreen.updateEffects();
                        gameView.updateIfActive();
                    } else {
                        battleScreen.updateHeroB();
                        battleScreen.updateEffects();
                        gameView.followTarget();
                    }
                } else {
                    worldScreen.placeHero(battleScreen.cameraTarget);
                    if (worldScreen.inBattle) {
                        battleScreen.updateHeroA();
                        battleScreen.updateEnemies();
                        battleScreen.updateEffects();
                        gameView.updateIfActive();
                    } else {
                        battleScreen.updateHeroB();
                        battleScreen.updateEnemies();
                        battleScreen.updateBullets();
                        battleScreen.updateEffects();
                        gameView.followTarget();
                        if (!effectActive) {
                            hudScreen.updateFadeIn();
                            hudScreen.updateOverlay();
                        }
                    }
                }
                worldScreen.finishFrame();
                hudScreen.updateBars();
                hudScreen.updateHud();
            }
            case 5 -> updateLoadingStep();
            // Screen 6 keeps the scene beneath it moving with the same calls as screens 2 and 3,
            // leaving out enemies and HUD fades, then updates its own window.
            case 6 -> {
                switch (previousScreen) {
                    case 2 -> {
                        battleScreen.syncPlayer();
                        battleScreen.syncAll();
                        gameView.onCollision(battleScreen.playerHero);
                    }
                    case 3 -> {
                        if (worldScreen.inBattle) {
                            battleScreen.updateHeroA();
                            battleScreen.updateEffects();
                            gameView.updateIfActive();
                        } else {
                            battleScreen.updateHeroB();
                            battleScreen.updateEffects();
                            gameView.followTarget();
                        }
                        worldScreen.finishFrame();
                    }
                }
                hudScreen.updateWindow();
                hudScreen.updateHud();
            }
            case 7 -> {
                hudScreen.updateHudFrame();
                hudScreen.updateHud();
            }
            case 8 -> hudScreen.updateHud();
            case 11 -> hudScreen.updateHud();
            case 12 -> {
                hudScreen.updateOverlay();
                hudScreen.updateHud();
            }
            case 13 -> {
                battleScreen.syncPlayer();
                battleScreen.syncAll();
                hudScreen.updateInfo();
                hudScreen.updateHud();
            }
            case 14 -> {
                hudScreen.updateCursor();
                hudScreen.updateHud();
            }
            case 15 -> {
                battleScreen.syncPlayer();
                battleScreen.syncAll();
                hudScreen.updateTarget(battleScreen.playerHero);
                hudScreen.updateHud();
            }
            case 16 -> hudScreen.updateHud();
        }
    }

    /**
     * Records the old screen for screen 6 and resets the HUD whenever screen 2 or 3 is entered,
     * including at the end of a loading run.
     */
    public final void setScreen(int screenId) {
        previousScreen = screenState;
        screenState = (byte) screenId;

        switch (screenState) {
            case 2, 3 -> hudScreen.resetHud();
        }
    }

    /**
     * Performs one loading step, with ids taken from actionSequences. Steps 0 to 3 and 11 create
     * the title, HUD, world, effects and camera objects, 34 drops world, effects and HUD, 22 and
     * 96 drop title and splash, and 92 to 95 and 100 only choose pendingMusic. Rows must create an
     * object before later steps call into it, as row 0 does with 11, 1, 2, 3 and 0 ahead of 99 and
     * 97. Ids without a case do nothing.
     */
    private void enterScreen(byte sceneId) {
        switch (sceneId) {
            case 0 -> titleScreen = new MenuScreen(this);
            case 1 -> {
                hudScreen = new HudScreen(this);
                menuScreen.clearGiftFlags();
            }
            case 2 -> worldScreen = new WorldScreen(this);
            case 3 -> battleScreen = new Effects(this);
            case 4 -> {
                worldScreen.resetWorld();
                battleScreen.resetEffects();
            }
            case 5 -> battleScreen.initBattle();
            case 6 -> battleScreen.initTurn();
            case 7 -> battleScreen.startTurn();
            case 8 -> battleScreen.endTurn();
            // Builds the room named by worldScreen.roomId. The tiles load first because the camera
            // bounds use the world size they set; heroes, enemies and the HUD mode follow.
            case 9 -> {
                worldScreen.setupRoom(worldScreen.roomId);
                worldScreen.loadRoomTiles(worldScreen.roomId);
                gameView.setBounds(0, 0, 240, 320, worldScreen.worldWidth, worldScreen.worldHeight);
                worldScreen.placeHeroes();
                worldScreen.placeEnemies();
                worldScreen.buildWorld();
                battleScreen.setHero(worldScreen.currentRoom);
                hudScreen.startHudMode(3, (byte) 0, worldScreen.currentRoom);
            }
            // Same order for the other room kind: room drawing and objects first, then bounds from
            // the new world size, then placement and the HUD mode.
            case 10 -> {
                worldScreen.drawRoom(worldScreen.roomId);
                worldScreen.loadRoomObjects(worldScreen.roomId);
                gameView.setBounds(0, 0, 240, 320, worldScreen.worldWidth, worldScreen.worldHeight);
                worldScreen.placeObjects();
                worldScreen.prepareRoom();
                hudScreen.startHudMode(3, (byte) 1, worldScreen.currentRoom);
            }
            case 11 -> gameView = new Camera(this);
            case 12 -> loadEffData();
            case 13 -> loadPopData();
            case 14 -> {
                hudScreen.initIcons();
                hudScreen.initBars();
                hudScreen.initText();
                hudScreen.initLayout();
            }
            case 15 -> battleScreen.loadEffects();
            case 16 -> hudScreen.initResult();
            case 17 -> {
                battleScreen.loadSprites();
                battleScreen.loadBuffs();
                battleScreen.loadHud();
            }
            case 18 -> {
                worldScreen.initWorld();
                battleScreen.resetBattle();
                hudScreen.initMenu();
            }
            case 19 -> {
                battleScreen.spawnPlayer();
                gameView.centerOn(battleScreen.playerHero);
                resetBottomBar();
            }
            case 20 -> {
                battleScreen.setStep(hudScreen.getSelectedIndex());
                battleScreen.tickWave();
            }
            case 21 -> {
                battleScreen.initWave();
                battleScreen.spawnWave();
                battleScreen.startWave();
            }
            case 22 -> {
                titleScreen = null;
                releaseQQImages();
                releaseQQResources();
            }
            case 23 -> loadDoorData();
            case 24 -> loadItemIconData();
            case 25 -> loadFaceData();
            // The camera target is set and snapped to before the scene loads. The flash, corner
            // transition and bottom bar are reset, so the new scene starts clean.
            case 26 -> {
                battleScreen.clearSprites();
                gameView.target = battleScreen.cameraTarget;
                gameView.snapToTarget();
                worldScreen.loadScene();
                battleScreen.clearBullets();
                battleScreen.clearSummary();
                resetFade();
                resetBottomBar();
            }
            case 27 -> worldScreen.startStory();
            case 28 -> worldScreen.endStory();
            case 29 -> hudScreen.resetMenu();
            case 30 -> battleScreen.updatePopup();
            case 31 -> {
                gameView.target = battleScreen.cameraTarget;
                gameView.snapToTarget();
                worldScreen.loadScene();
                battleScreen.clearBullets();
                battleScreen.clearSummary();
                resetBottomBar();
            }
            case 32 -> {
                gameView.centerOn(battleScreen.playerHero);
                resetBottomBar();
            }
            case 33 -> battleScreen.finishBattle();
            case 34 -> {
                worldScreen = null;
                battleScreen = null;
                hudScreen = null;
            }
            // Loads fixed room 90 at map phase 0. The hero comes from the HUD item table entry
            // under the grid cell at gridRow and gridCol.
            case 35 -> {
                worldScreen.roomId = 90;
                worldScreen.mapPhase = 0;
                worldScreen.setupRoom(worldScreen.roomId);
                worldScreen.loadRoomTiles(worldScreen.roomId);
                gameView.setBounds(0, 0, 240, 320, worldScreen.worldWidth, worldScreen.worldHeight);
                worldScreen.placeHeroes();
                worldScreen.placeEnemies();
                worldScreen.buildWorld();
                battleScreen.setHero(hudScreen.itemTable[hudScreen.itemGrid[hudScreen.gridRow][hudScreen.gridCol]]);
            }
            case 36 -> {
                battleScreen.setStep(worldScreen.stepIndex);
                battleScreen.tickWave();
            }
            case 92 -> pendingMusic = 5;
            // Music 2 when the effects report the current room blocked; otherwise the room's entry
            // in worldScreen.roomFlags.
            case 93 -> {
                if (battleScreen.isBlocked(worldScreen.currentRoom)) {
                    pendingMusic = 2;
                } else {
                    pendingMusic = worldScreen.roomFlags[worldScreen.currentRoom];
                }
            }
            case 94 -> pendingMusic = 3;
            case 95 -> pendingMusic = 4;
            case 96 -> loadingScreen = null;
            case 97 -> {
                loadQQResources();
                loadQQImages();
                titleScreen.loadResources();
            }
            case 98 -> hudScreen.initShop();
            case 99 -> loadUiData();
            case 100 -> pendingMusic = -1;
        }
    }

    /**
     * Starts a mode-0 loading run. Screen 5 feeds actionSequences[sequenceIdx] to enterScreen one
     * step per frame, then shows screen mode. A random tip is wrapped for the loading page and
     * music stops; the current screen is not recorded. For example, the sound prompt calls
     * startBattle(1, 0), which runs row 0 and then shows screen 1.
     */
    public final void startBattle(int mode, int sequenceIdx) {
        pendingScreen = (byte) mode;
        sequenceId = (byte) sequenceIdx;
        sequenceMode = 0;
        screenState = 5;
        sequenceStep = 0;
        setLoadingText(tipTexts[GameUtil.random(tipTexts.length)]);
        soundPlayer.stop();
    }

    /**
     * Like startBattle, but in mode 1 and without a new tip. Each step waits until
     * hudScreen.actionResult is -1, so hudScreen must exist when this is called.
     */
    public final void startDialog(int mode, int sequenceIdx) {
        pendingScreen = (byte) mode;
        sequenceId = (byte) sequenceIdx;
        sequenceMode = 1;
        screenState = 5;
        sequenceStep = 0;
        soundPlayer.stop();
    }

    private void updateLoadingStep() {
        switch (sequenceMode) {
            case 0 -> advanceLoading();
            case 1 -> {
                if (hudScreen.actionResult == -1) {
                    advanceLoading();
                }
            }
        }
    }

    /**
     * Performs at most one step per call, so a 14-entry row takes 14 frames, about 1.1 s at 80 ms.
     * Every row ends with step 93, 94 or 95, so the music is chosen before this point. When the
     * row is used up, the music starts looping, the screen switches, and screens 2, 3 and 8 get
     * one positioning pass so their first painted frame is already placed.
     */
    private void advanceLoading() {
        if (sequenceStep < actionSequences[sequenceId].length) {
            enterScreen(actionSequences[sequenceId][sequenceStep]);
            sequenceStep++;
            return;
        }

        if (pendingMusic > -1) {
            playMusic(pendingMusic);
            soundPlayer.loop();
        }

        setScreen(pendingScreen);
        switch (pendingScreen) {
            case 2 -> {
                worldScreen.placeHero(battleScreen.playerHero);
                battleScreen.syncAll();
            }
            case 3, 8 -> {
                worldScreen.drawLayerAt(battleScreen.cameraTarget, 1);
                battleScreen.updateEffects();
            }
        }

        // Requests a collection after a run of steps that allocate and drop resources.
        System.gc();
    }

    /**
     * Draws the text one character at a time, switching colour at each '$' plus digit; those two
     * characters are not drawn. The colour is 0 until the first code, which wrapText with flags 0
     * puts at the start of every line. Anchor 17 (TOP|HCENTER) moves x left by half the measured
     * width; any other anchor draws left-aligned from x.
     */
    private void drawAlignedText(String text, int x, int y, int anchor) {
        int colorIndex = 0;
        int colorValue = 0;

        switch (anchor) {
            case 17 -> x -= measureText(text) >> 1;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '$') {
                i++;
                // The digit after '$' indexes fontColors, so only codes 0 to 7 have a colour.
                colorIndex = Integer.parseInt(String.valueOf(text.charAt(i)));
                colorValue = fontColors[colorIndex];
            } else {
                graphics.setColor(colorValue);
                graphics.drawChar(ch, x, y, 20);
                x += Font.getFont(0, 0, Font.SIZE_SMALL).charWidth(ch);
            }
        }
    }

    public final void drawColoredString(String text, int x, int y, int anchor, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // Splits text at '|' or where a line gets wider than maxWidth; '$' plus a digit selects a colour
    public final String[] wrapText(String text, int maxWidth, int flags) {
        // Scans with index, while the open line starts at lineStart and has width lineWidth. A '|'
        // ends the line, a '$' skips its digit without adding width, and a character that pushes
        // the width past maxWidth ends the line before it. Example with 10 px characters and
        // maxWidth 25: "abc" gives "$0ab" and "$0c".
        final int DEFAULT_COLOR_INDEX = 0;
        char currentColor = DEFAULT_COLOR_INDEX + '0';
        ObjectList lines = new ObjectList();
        int lineStart = 0;
        int lineWidth = 0;
        int index = -1;
        String line = null;

        while (lineStart < text.length()) {
            if (++index <= text.length() - 1) {
                char ch = text.charAt(index);
                if (ch == '|') {
                    line = text.substring(lineStart, index);
                    addWrappedLine(lines, line, currentColor, flags);

                    // Carries colour across lines: the last code in a finished line becomes the
                    // next line's prefix, so "$7x|y" gives "$7x" and "$7y".
                    int colorPos = line.lastIndexOf('$');
                    if (colorPos > -1) {
                        currentColor = line.charAt(colorPos + 1);
                    }
                    lineStart = index + 1;
                    lineWidth = 0;
                } else if (ch == '$') {
                    index++;
                } else {
                    lineWidth += Font.getFont(0, 0, Font.SIZE_SMALL).charWidth(text.charAt(index));
                    if (lineWidth > maxWidth) {
                        line = text.substring(lineStart, index);
                        addWrappedLine(lines, line, currentColor, flags);

                        int colorPos = line.lastIndexOf('$');
                        if (colorPos > -1) {
                            currentColor = line.charAt(colorPos + 1);
                        }

                        // Steps back so the character that overflowed is read again and measured
                        // as the first character of the new line.
                        lineStart = index;
                        index--;
                        lineWidth = 0;
                    }
                }
            } else {
                // End of text: the remainder becomes the last line. Text ending in '|' leaves
                // lineStart at the end, so no empty line is added, and empty text gives an empty
                // array.
                line = text.substring(lineStart);
                addWrappedLine(lines, line, currentColor, flags);

                int colorPos = line.lastIndexOf('$');
                if (colorPos > -1) {
                    currentColor = line.charAt(colorPos + 1);
                }
                break;
            }
        }

        String[] result = new String[lines.size];
        for (int i = 0; i < lines.size; i++) {
            result[i] = (String) lines.get(i);
        }

        return result;
    }

    /**
     * With flags 0, a line that does not already start with a colour code gets '$' plus the
     * carried digit in front. Any other flags value keeps lines as cut.
     */
    private static void addWrappedLine(ObjectList lines, String line, char currentColor, int flags) {
        if (flags == 0 && line.charAt(0) != '$') {
            StringBuffer buf = new StringBuffer("$");
            buf.append(currentColor);
            buf.append(line);
            line = buf.toString();
        }
        lines.add(line);
    }

    /**
     * Draws count lines from startIndex, 22 px apart. Indices outside the array are skipped, so
     * scrolling past either end leaves blank rows, not errors.
     */
    public final void drawLines(String[] lines, int x, int y, int anchor, int startIndex, int count, int color) {
        graphics.setColor(color);
        for (int i = 0; i < count; i++) {
            int lineIndex = i + startIndex;
            if (lineIndex > -1 && lineIndex < lines.length) {
                drawAlignedText(lines[lineIndex], x, y + i * 22, anchor);
            }
        }
    }

    /**
     * Typewriter variant. drawnChars is counted across all rows, so maxVisibleChars caps the whole
     * block, and colour codes do not count. For example, lines "ab" and "cd" with a cap of 3 draw
     * a, b and c.
     */
    public final void drawLinesLimited(String[] lines, int x, int y, int anchor, int startIndex, int count, int color, byte maxVisibleChars) {
        int colorValue = 0;
        int drawnChars = 0;

        graphics.setColor(color);
        for (int row = 0; row < count; row++) {
            int lineIndex = row + startIndex;
            if (lineIndex > -1 && lineIndex < lines.length) {
                String line = lines[lineIndex];
                int currentX = x;

                switch (anchor) {
                    case 17 -> currentX -= measureText(line) >> 1;
                }

                for (int col = 0; col < line.length() && drawnChars < maxVisibleChars; col++) {
                    char ch = line.charAt(col);
                    if (ch == '$') {
                        col++;
                        int colorIndex = Integer.parseInt(String.valueOf(line.charAt(col)));
                        colorValue = fontColors[colorIndex];
                    } else {
                        graphics.setColor(colorValue);
                        graphics.drawChar(ch, currentX, y + row * 22, 20);
                        currentX += Font.getFont(0, 0, Font.SIZE_SMALL).charWidth(ch);
                        drawnChars++;
                    }
                }
            }
        }
    }

    /**
     * Draws every character, '$' included, so it expects lines without colour codes. Rows are
     * white except the last row of the block when highlight is 0 or more, which gets highlight ×
     * 0x111111: 8 gives grey 0x888888 and 15 gives white.
     */
    public final void drawLinesLastHighlight(String[] lines, int x, int y, int anchor, int startIndex, int count, int highlight) {
        for (int row = 0; row < count; row++) {
            int lineIndex = row + startIndex;
            if (lineIndex > -1 && lineIndex < lines.length) {
                String line = lines[lineIndex];
                int currentX = x;

                switch (anchor) {
                    case 17 -> currentX -= measureText(line) >> 1;
                }

                int colorValue = 16777215;
                if (row == count - 1 && highlight > -1) {
                    colorValue = highlight * 1118481;
                }

                for (int col = 0; col < line.length(); col++) {
                    char ch = line.charAt(col);
                    graphics.setColor(colorValue);
                    graphics.drawChar(ch, currentX, y + row * 22, 20);
                    currentX += Font.getFont(0, 0, Font.SIZE_SMALL).charWidth(ch);
                }
            }
        }
    }

    /**
     * Same grey rule as drawLinesLastHighlight, applied to every row. Characters, '$' included,
     * are drawn as they are.
     */
    public final void drawLinesTinted(String[] lines, int x, int y, int anchor, int startIndex, int count, int highlight) {
        int colorValue = 16777215;

        if (highlight > -1) {
            colorValue = highlight * 1118481;
        }

        for (int row = 0; row < count; row++) {
            int lineIndex = row + startIndex;
            if (lineIndex > -1 && lineIndex < lines.length) {
                String line = lines[lineIndex];
                int currentX = x;

                switch (anchor) {
                    case 17 -> currentX -= measureText(line) >> 1;
                }

                for (int col = 0; col < line.length(); col++) {
                    char ch = line.charAt(col);
                    graphics.setColor(colorValue);
                    graphics.drawChar(ch, currentX, y + row * 22, 20);
                    currentX += Font.getFont(0, 0, Font.SIZE_SMALL).charWidth(ch);
                }
            }
        }
    }

    /**
     * Width in the small font, skipping each '$' and the digit after it, so it matches how far
     * drawAlignedText advances.
     */
    public static int measureText(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '$') {
                i++;
            } else {
                width += Font.getFont(0, 0, Font.SIZE_SMALL).charWidth(text.charAt(i));
            }
        }

        return width;
    }

    /**
     * Counts the characters that would be drawn; a '$' code counts as none, the same rule
     * drawLinesLimited uses for its cap.
     */
    public static int countVisibleChars(String text) {
        int count = 0;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '$') {
                i++;
            } else {
                count++;
            }
        }

        return count;
    }

    private void loadLoadingImage() {
        // Loaded once in the constructor and drawn by mode-0 loading.
        loadingImage = GameUtil.loadImage("/ui/loading.png");
    }

    private void setLoadingText(String text) {
        tipLines = null;
        // 220 px leaves 10 px margins when the lines are drawn from x 10 on the 240 px screen.
        tipLines = wrapText(text, 220, 0);
    }

    private void paintLoading() {
        fillRectColor(0, 0, 0, 240, 320);

        switch (sequenceMode) {
            case 0 -> {
                // The step fraction becomes an integer percent and then a share of 200 px. For
                // example, step 7 of a 14-entry row gives 50 percent, so the bar is 100 px wide.
                int width = 200 * (sequenceStep * 100 / actionSequences[sequenceId].length) / 100;
                fillRectColor(16757764, 20, 222, width, 58);

                // Placed by its bottom centre (anchor 33) at x 120, y 280.
                drawImageRegion(loadingImage, 120, 280, 33, 0);
                // tipLines is set only by startBattle, the only place that selects mode 0.
                drawLines(tipLines, 10, 20, 20, 0, tipLines.length, 16777215);
            }
            case 1 -> hudScreen.paintOverlay();
        }
    }

    private void loadUiData() {
        // GameUtil exposes the parsed arrays through its own fields, so they are copied into the
        // ui fields before releaseData runs. This step (99) must run before any sprite, panel or
        // digit helper, since all of them index these arrays.
        GameUtil.loadDataFile("/data/ui.data");

        uiSprites = GameUtil.shortsA;
        uiFrames = GameUtil.shortRows;
        uiAnchors = GameUtil.byteRows;
        GameUtil.releaseData();

        uiImages = new Image[7];
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = GameUtil.loadImage("/ui/ui" + i + ".png");
        }

        // Corner image for drawTransition, loaded with the UI set.
        cornerImage = GameUtil.loadImage("/ui/screen.png");
    }

    public final void drawAnchoredSprite(int set, int index, int x, int y, int anchor) {
        // Reads the row's even entries: index 2 reads entry 4, which is then used as a frame-set
        // id.
        drawSpriteFrame(uiAnchors[set][index * 2], x, y, anchor);
    }

    public final void drawSpriteFrame(int set, int x, int y, int anchor) {
        // Each group of four shorts is one piece: frame index, transform and offsets. Every piece
        // is drawn with the same anchor, relative to (x, y).
        for (int i = 0; i < uiFrames[set].length; i += 4) {
            drawSpriteFromTable(uiImages, uiSprites, uiFrames[set][i], uiFrames[set][i + 2], uiFrames[set][i + 3], anchor, uiFrames[set][i + 1], x, y);
        }
    }

    public final void drawSpriteDirect(int frameIndex, int x, int y, int anchor, int frameId) {
        // One frame at (x, y) with no offset; frameId is the transform.
        drawSpriteFromTable(uiImages, uiSprites, frameIndex, 0, 0, anchor, frameId, x, y);
    }

    /**
     * drawSpriteFrame for any image, table and frame set, such as effFrames with effImages.
     */
    public final void drawFrameSet(Image[] imgs, short[] table, short[][] frames, int set, int x, int y, int anchor) {
        for (int i = 0; i < frames[set].length; i += 4) {
            drawSpriteFromTable(imgs, table, frames[set][i], frames[set][i + 2], frames[set][i + 3], anchor, frames[set][i + 1], x, y);
        }
    }

    public final void drawSpriteFromTable(Image[] imgs, short[] table, int frameIndex, int col, int row, int anchor, int transform, int x, int y) {
        // The image index is passed both to choose the image and as drawSpriteAt's unread
        // argument; the next four shorts are the source rectangle.
        frameOffset = frameIndex * 5;
        drawSpriteAt(imgs[table[frameOffset]], col, row, anchor, transform, x, y, table[frameOffset], table[frameOffset + 1], table[frameOffset + 2], table[frameOffset + 3], table[frameOffset + 4]);
    }

    public final void drawPanelA() {
        // Full-screen panel: a 3 px edge colour around the fill, with frame set 5 drawn at the
        // centre.
        fillRectColor(5717554, 0, 0, 240, 320);
        fillRectColor(14535817, 3, 3, 234, 314);

        drawSpriteFrame(5, 120, 160, 20);
    }

    public final void drawPanelB() {
        fillRectColor(5717554, 0, 0, 240, 320);
        fillRectColor(14535817, 3, 3, 234, 314);

        drawSpriteFrame(34, 120, 160, 20);
    }

    public final void drawPanelC() {
        // Band panel 152 px tall from y 66 with a 10 px inner margin, titled by frame set 32 at
        // its top.
        fillRectColor(15388040, 0, 66, 240, 152);
        fillRectColor(8874583, 10, 76, 220, 132);

        drawSpriteFrame(32, 120, 66, 20);
    }

    public final void drawPanelD() {
        fillRectColor(15388040, 0, 66, 240, 100);
        fillRectColor(8874583, 10, 76, 220, 80);

        drawSpriteFrame(8, 120, 66, 20);
    }

    public final void drawPanelE() {
        drawSpriteFrame(9, 120, 92, 20);
    }

    public final void drawPanelF() {
        fillRectColor(8874583, 18, 212, 204, 70);

        drawSpriteFrame(14, 120, 202, 20);
    }

    public final void drawPanelG() {
        fillRectColor(8874583, 18, 234, 204, 48);

        drawSpriteFrame(11, 120, 224, 20);
    }

    public final void drawPanelH() {
        fillRectColor(8874583, 20, 50, 200, 230);

        drawSpriteFrame(30, 120, 160, 20);
    }

    public final void drawFrame() {
        // The two overlapping fills make a rectangle with its four corners notched by one pixel.
        fillRectColor(10260090, 10, 41, 220, 90);
        fillRectColor(10260090, 11, 40, 218, 92);
        fillRectColor(8874583, 20, 150, 200, 130);

        drawSpriteFrame(33, 120, 160, 20);
    }

    public final void drawSmallNumber(int x, int y) {
        drawSpriteFrame(12, x, y, 20);
    }

    public final void drawMediumNumber(int x, int y) {
        drawSpriteFrame(6, x, y, 20);
    }

    public final void drawLargeNumber(int x, int y) {
        // Frame set 7. The callers here pass (240, 320), the bottom-right corner of the screen.
        drawSpriteFrame(7, x, y, 20);
    }

    /**
     * Draws value with digit sprites: frame fontBaseOffset + digit, spaced fontCharWidth apart.
     * Anchors 17, 33 and 40 become a left x with TOP|LEFT or BOTTOM|LEFT, and others pass through
     * unchanged. For example, 120 in font 1 (8 px), anchor 33 at x 100, is 24 px wide and starts
     * at 88, which is the returned x.
     */
    public final int drawNumberCentered(int fontType, int value, int x, int y, int anchor) {
        String numText = Integer.toString(value);
        int digitOffset = fontBaseOffset(fontType);
        int charWidth = fontCharWidth(fontType);

        switch (anchor) {
            case 17 -> {
                x -= numText.length() * charWidth >> 1;
                anchor = 20;
            }
            case 33 -> {
                x -= numText.length() * charWidth >> 1;
                anchor = 36;
            }
            case 40 -> {
                x -= numText.length() * charWidth;
                anchor = 36;
            }
        }

        int drawX = x;
        for (int i = 0; i < numText.length(); i++) {
            drawSpriteDirect(digitOffset + Integer.parseInt(String.valueOf(numText.charAt(i))), drawX, y, anchor, 0);
            drawX += charWidth;
        }

        return x;
    }

    /**
     * Draws two numbers with a separator sprite, frame fontBaseOffset + 10, between them; the
     * width counts one extra character for it. For example, 3 and 4 in font 1 centred at 120 take
     * 24 px and start at 108.
     */
    public final void drawNumberPair(int fontType, int first, int second, int x, int y, int anchor) {
        String firstText = Integer.toString(first);
        String secondText = Integer.toString(second);
        int digitOffset = fontBaseOffset(fontType);
        int charWidth = fontCharWidth(fontType);

        switch (anchor) {
            case 17 -> {
                x -= (firstText.length() + 1 + secondText.length()) * charWidth >> 1;
                anchor = 20;
            }
            case 33 -> {
                x -= (firstText.length() + 1 + secondText.length()) * charWidth >> 1;
                anchor = 36;
            }
            case 40 -> {
                x -= (firstText.length() + 1 + secondText.length()) * charWidth;
                anchor = 36;
            }
        }

        int drawX = x;
        for (int i = 0; i < firstText.length(); i++) {
            drawSpriteDirect(digitOffset + Integer.parseInt(String.valueOf(firstText.charAt(i))), drawX, y, anchor, 0);
            drawX += charWidth;
        }

        drawSpriteDirect(digitOffset + 10, drawX, y, anchor, 0);
        drawX += charWidth;

        for (int i = 0; i < secondText.length(); i++) {
            drawSpriteDirect(digitOffset + Integer.parseInt(String.valueOf(secondText.charAt(i))), drawX, y, anchor, 0);
            drawX += charWidth;
        }
    }

    /**
     * Font 0 digits start at frame 11 and font 1 digits at frame 50; any other type gives 0.
     */
    public static int fontBaseOffset(int fontType) {
        int baseOffset = 0;

        switch (fontType) {
            case 0 -> baseOffset = 11;
            case 1 -> baseOffset = 50;
        }

        return baseOffset;
    }

    /**
     * 6 px for font 0 and 8 px for font 1. Any other type gives 0, which would draw every digit at
     * the same x.
     */
    public static int fontCharWidth(int fontType) {
        int charWidth = 0;

        switch (fontType) {
            case 0 -> charWidth = 6;
            case 1 -> charWidth = 8;
        }

        return charWidth;
    }

    public final void prepareSaveRecords() {
        // If the store does not hold exactly nine records, nine one-byte records are appended. On
        // a new store this creates the slots before the first read or write.
        if (saveStore.getRecordCount() != SAVE_RECORD_COUNT) {
            byte[] blankRecord = new byte[]{0};
            for (int i = 0; i < SAVE_RECORD_COUNT; i++) {
                saveStore.addRecord(blankRecord);
            }
        }
    }

    public final void writeSaveBytes(byte[] payload, int slot) {
        // Slot numbers go straight to RmsStore; no range check is made here.
        saveStore.setRecord(slot, payload);
    }

    public final byte[] readSaveBytes(int slot) {
        return saveStore.readRecord(slot);
    }

    public final void writeSmsBytes(byte[] payload, int slot) {
        smsStore.setRecord(slot, payload);
    }

    public final byte[] readSmsBytes(int slot) {
        return smsStore.readRecord(slot);
    }

    public final void stopGame() {
        // Only clears the flag. The loop finishes its frame, then exitGame stops sound and
        // destroys the MIDlet.
        running = false;
    }

    private void exitGame() {
        soundPlayer.stop();
        // Runs on the game thread after the loop has ended.
        midlet.destroyApp(true);
    }

    // When set, currentMusic is recorded as 5
    public boolean useFallbackMusic;

    /**
     * currentMusic is what resume and volume changes replay, so with useFallbackMusic set they
     * replay 5, while this call still plays musicId. For example, musicId 3 loads "/data/3.m".
     */
    private void playMusic(int musicId) {
        if (useFallbackMusic) {
            currentMusic = 5;
        } else {
            currentMusic = musicId;
        }
        // Build the MIDI path directly from the map music id.
        soundPlayer.play("/data/" + musicId + ".m");
    }

    private void checkSoundOption() {
        // Sound prompt
        if (KeyState.isPressed(65536)) {
            // Either answer sets a volume (2 or 0) and starts loading row 0, with screen 1 as the
            // target.
            soundPlayer.volume = 2;
            startBattle(1, 0);
        } else if (KeyState.isPressed(131072)) {
            soundPlayer.volume = 0;
            startBattle(1, 0);
        }
    }

    private void paintSoundPrompt() {
        // The prompt is centred by its bottom edge at (120, 160), with the two answers at the
        // bottom corners.
        drawOutlinedString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 120, 160, 33, 16777215, 0x3A41);
        drawOutlinedString("\u662f", 10, 310, 36, 14876636, 0x3A41);
        drawOutlinedString("\u5426", 230, 310, 40, 16777215, 0x3A41);
    }

    /**
     * Volume changes by one per press and is clamped to 0..4. Each change replays currentMusic so
     * the new level takes effect, then loops it. The 131072 key returns to the owning menu by
     * resetting titleScreen.menuState on screen 1 or hudScreen.hudIndex on screen 7.
     */
    public final void handleMenuKeys() {
        // Skip while any of these keys is pressed
        if (KeyState.isPressed(327712)) {
            return;
        }

        if (KeyState.isPressed(16400)) {
            // [4]
            soundPlayer.volume--;
            soundPlayer.volume = soundPlayer.volume < 0 ? 0 : soundPlayer.volume;
            playMusic(currentMusic);
            soundPlayer.applyVolume();
            soundPlayer.loop();
        } else if (KeyState.isPressed(32832)) {
            // [6]
            soundPlayer.volume++;
            soundPlayer.volume = soundPlayer.volume > 4 ? 4 : soundPlayer.volume;
            playMusic(currentMusic);
            soundPlayer.applyVolume();
            soundPlayer.loop();
        } else if (KeyState.isPressed(131072)) {
            // [RSK]
            switch (screenState) {
                case 1 -> titleScreen.menuState = 0;
                case 7 -> hudScreen.hudIndex = 0;
            }
        }
    }

    public final void paintMenu() {
        // Bar i sits at x 140 + 10i with its bottom at y 120, and each bar is 5 px taller than the
        // last. For example, volume 3 draws heights 5, 10 and 15.
        int barHeight = 5;
        drawPanelA();

        drawOutlinedString("\u97f3\u91cf\u8bbe\u7f6e", 60, 120, 33, 16777215, 0);
        if (soundPlayer.volume == 0) {
            drawOutlinedString("\u9759\u97f3", 160, 120, 33, 16777215, 0);
        } else {
            for (int i = 0; i < soundPlayer.volume; i++) {
                fillRectColor(65280, 140 + i * 10, 120 - barHeight, 5, barHeight);
                drawRectColor(0, 140 + i * 10, 120 - barHeight, 5, barHeight);
                barHeight += 5;
            }
        }

        drawIconButton(2, 135, 120, 40);
        drawIconButton(3, 185, 120, 36);
        drawLargeNumber(240, 320);
    }

    public final void hideNotify() {
        // Flush held/released key bits and clear latched input
        KeyState.clearLatched();
        // Request pause unless already paused
        if (screenState != 10) {
            // Only records the request; run applies it on the game thread after the next logic
            // step, since hideNotify is called by the platform.
            pauseRequested = true;
        }
    }

    /**
     * Playback was stopped on pause, so resume reloads currentMusic and restores volume and
     * looping. At -1 (no music recorded yet, as on the splash or the sound prompt) nothing starts.
     */
    private void resumeFromPause() {
        // Unpause on [RSK]
        if (KeyState.isPressed(131072)) {
            // Returns to savedScreen; previousScreen keeps its old value. Music restarts only if
            // some music was recorded before the pause.
            screenState = savedScreen;
            if (currentMusic > -1) {
                playMusic(currentMusic);
                soundPlayer.applyVolume();
                soundPlayer.loop();
            }
        }
    }

    private void paintPause() {
        // Black cover: the paused scene is not redrawn behind the text.
        fillRectColor(0, 0, 0, 240, 320);

        drawOutlinedString("\u6e38\u620f\u6682\u505c", 120, 160, 33, 14876636, 0x3A41);
        drawOutlinedString("\u8fd4\u56de", 230, 310, 40, 14876636, 0x3A41);
    }

    /**
     * Called from paint on screen 2. Phase 0 waits 100 frames, then loadTipText starts a scroll.
     * Phase 1 moves the text 4 px per frame until its right end passes x 0, then goes back to
     * waiting. For example, a 200 px tip takes about 110 frames to cross.
     */
    private void updateMarquee() {
        switch (tipPhase) {
            case 0:
                if (++tipTimer == 100) {
                    tipTimer = 0;
                    loadTipText(GameUtil.random(tipTexts.length));
                }
                break;

            case 1:
                drawSpriteFrame(48, 0, 0, 20);
                drawOutlinedString(marqueeText, marqueeX, 2, 20, 16777215, 0);

                marqueeX -= 4;
                if (marqueeX < -marqueeWidth) {
                    marqueeX = 240;
                    tipPhase = 0;
                }
                break;
        }
    }

    private void loadTipText(int index) {
        marqueeText = tipTexts[index];
        // Width is measured once here, so the end-of-scroll test needs no per-frame measuring.
        marqueeWidth = measureText(marqueeText);
        marqueeX = 240;
        tipPhase = 1;
    }

    /**
     * Bottom status line set by showStatusLine. It scrolls the same way and stops after one pass.
     */
    private void paintMarquee() {
        // Used by the scene painters and screen 12. It stays in phase 0 until showStatusLine
        // starts a pass, and after one pass it goes quiet again.
        switch (statusPhase) {
            case 0:
                break;

            case 1:
                drawSpriteFrame(48, 0, 268, 20);
                drawOutlinedString(statusText, statusX, 292, 36, 16772434, 0);

                statusX -= 4;
                if (statusX < -statusWidth) {
                    statusX = 240;
                    statusPhase = 0;
                }
                break;
        }
    }

    public final void showStatusLine(String text) {
        // A new line replaces any line already scrolling and restarts from the right edge.
        statusText = text;
        statusWidth = measureText(statusText);
        statusX = 240;
        statusPhase = 1;
    }

    public final void drawOutlinedString(String text, int x, int y, int anchor, int fontColor, int edgeColor) {
        // The edge colour is drawn at one-pixel offsets up, down, left and right, then the text in
        // fontColor on top, which gives a 1 px outline.
        graphics.setColor(edgeColor);
        graphics.drawString(text, x, y - 1, anchor);

        graphics.setColor(edgeColor);
        graphics.drawString(text, x, y + 1, anchor);

        graphics.setColor(edgeColor);
        graphics.drawString(text, x - 1, y, anchor);

        graphics.setColor(edgeColor);
        graphics.drawString(text, x + 1, y, anchor);

        graphics.setColor(fontColor);
        graphics.drawString(text, x, y, anchor);
    }

    public final void handleHelpKeys() {
        // The nested tests fix a priority: the first mask scrolls up; otherwise the second scrolls
        // down; otherwise left and right change page, resetting the scroll; otherwise the 131072
        // key leaves. Each test also fires through KeyState.repeatFired(..., 10) while the key is
        // held.
        if (!KeyState.isPressed(4100) && !KeyState.repeatFired(4100, 10)) {
            if (!KeyState.isPressed(8448) && !KeyState.repeatFired(8448, 10)) {
                // left
                if (KeyState.isPressed(16400) || KeyState.repeatFired(16400, 10)) {
                    // Wraps the page: with 4 pages, left from 0 goes to 3 and right from 3 goes to
                    // 0.
                    helpPageIndex = --helpPageIndex < 0 ? (byte) (helpPages.length - 1) : helpPageIndex;
                    helpScroll = 0;
                } else if (KeyState.isPressed(32832) || KeyState.repeatFired(32832, 10)) {
                    // right
                    helpPageIndex = ++helpPageIndex > helpPages.length - 1 ? (byte) 0 : helpPageIndex;
                    helpScroll = 0;
                } else if (KeyState.isPressed(131072)) {
                    // rsk
                    switch (screenState) {
                        case 1:
                            titleScreen.menuState = 0;
                            break;
                        case 7:
                            hudScreen.hudIndex = 0;
                            break;
                    }
                    // recycle some resources to save memory
                    helpTitles = null;
                    helpPages = null;
                }
                return;
            }
            // Scrolling stops when the last line reaches the tenth visible row: a 14-line page
            // stops at 4, and a 6-line page cannot scroll.
            byte maxScroll = (byte) (helpPages[helpPageIndex].length - 10);
            maxScroll = maxScroll < 0 ? 0 : maxScroll;
            helpScroll = ++helpScroll > maxScroll ? maxScroll : helpScroll;
            return;
        }
        helpScroll = --helpScroll < 0 ? 0 : helpScroll;
    }

    /**
     * Must run before paintHelp, which reads helpPages and helpTitles.
     */
    public final void resetHelp() {
        // Rebuilds the wrapped pages, because handleHelpKeys drops them on exit.
        initHelpText();
        helpPageIndex = 0;
        helpScroll = 0;
    }

    /**
     * Each page is wrapped once here, so paintHelp only draws slices and scrolling never re-wraps.
     */
    private void initHelpText() {
        // Help pages
        String[] pageTitles = new String[]{
                "\u6e38\u620f\u4ecb\u7ecd",
                "\u6e38\u620f\u64cd\u4f5c",
                "\u6389\u843d\u5217\u8868",
                "\u5176\u4ed6"
        };
        String intro;
        // The page starts with code $7, so it is drawn in fontColors[7], 0, until another code
        // appears.
        intro = "$7\u5317\u5b8b\u5e74\u95f4\uff0c\u7687\u5e1d\u660f\u5eb8\uff0c\u5978\u81e3\u5f53\u9053\uff0c\u6c11\u4e0d\u804a\u751f\uff0c\u5404\u5730\u82f1\u96c4\u7eb7\u7eb7\u63ed\u7aff\u800c\u8d77\u3002\u4f20\u8bf4\u6bcf\u5f53\u51e1\u95f4\u9677\u5165\u6df7\u4e71\uff0c\u5996\u5b7d\u5f53\u9053\u4e4b\u65f6\uff0c\u5929\u5ead\u6597\u90e8\u4fbf\u4f1a\u6d3e\u4e0b\u4e09\u5341\u516d\u5929\u7f61\uff0c\u4e03\u5341\u4e8c\u5730\u715e\u66ff\u5929\u884c\u9053\uff0c\u60e9\u6cbb\u7f6a\u6076\u3002\u4e3b\u4eba\u516c\u65e0\u53cc\uff0c\u4ece\u5c0f\u5728\u6881\u5c71\u811a\u4e0b\u957f\u5927\u3002\u67d0\u4e00\u5929\uff0c\u5728\u5434\u7528\u5927\u53d4\u7684\u6307\u70b9\u4e0b\uff0c\u4e3a\u96c6\u9f50\u5bb6\u4f20\u6d41\u6563\u7684\u795e\u79d8\u94f8\u5251\u8c31\uff0c\u5bfb\u627e\u8c1c\u6837\u7684\u5c11\u5973\uff0c\u8e0f\u4e0a\u4e86\u60e9\u5978\u9664\u6076\u7684\u9053\u8def\u3002";

        String view = "$7\u65c5\u884c\u4e2d\uff1a|2\u30014\u30016\u30018\u952e\u79fb\u52a8\u3002|5\u952e\u5bf9\u8bdd\u3002|0\u952e\u5f00\u5173\u5730\u56fe\u3002|1\u952e\u5feb\u901f\u6253\u5f00\u65e5\u5fd7\u5217\u8868\u3002|3\u952e\u5feb\u901f\u6253\u5f00\u6b66\u5668\u80cc\u5305\u3002|\u6218\u6597\u4e2d\uff1a|2\u30014\u30016\u30018\u952e\u79fb\u52a8\u3002|\u53cc\u51fb\u65b9\u5411\u952e\u53d1\u52a8\u51b2\u523a\u6280\u80fd\u3002|5\u952e\u653b\u51fb\u3002|7\u30019\u952e\u53d1\u52a8\u7279\u6b8a\u6280\u80fd\u3002|*\u3001#\u952e\u4f7f\u7528\u56de\u590d\u9053\u5177\u3002|0\u952e\u5f00\u5173\u5730\u56fe\u3002|1\u952e\u5feb\u901f\u6253\u5f00\u65e5\u5fd7\u5217\u8868\u3002|3\u952e\u5feb\u901f\u6253\u5f00\u6b66\u5668\u80cc\u5305\u3002";
        String mapInfo = "$7\u94dc\u77ff\uff1a\u6881\u5c71\u5c0f\u9053\u7684\u5c71\u8d3c\u6389\u843d\u3002|\u94c1\u77ff\uff1a\u4e8c\u9f99\u5c71\u3001\u6f14\u6b66\u5802\u7684\u5b98\u5175\uff0c\u91ce\u732a\u6797\u7684\u5c71\u8d3c\u548c\u91ce\u732a\u6389\u843d\u3002|\u94a2\u77ff\uff1a\u767d\u864e\u5802\u5c0f\u5175\u6389\u843d\u3002|\u94f6\u77ff\uff1a\u8349\u6599\u573a\u53ca\u767d\u864e\u5c71\u5747\u6709\u51e0\u7387\u6389\u843d\u3002|\u91d1\u77ff\uff1a\u8521\u4eac\u6240\u7387\u9886\u7684\u7cbe\u9510\u90e8\u961f\u624d\u6709\u53ef\u80fd\u6389\u843d\u3002|\u767d\u91d1\u77ff\uff1a\u6240\u6709\u9ad8\u7ea7\u5934\u9886\uff0c\u6bd4\u6b66\u5927\u4f1a\u4e2d\u7ea7\u4ee5\u4e0a\u9996\u9886\u6389\u843d\u3002|\u73cd\u73e0\uff1a\u4e8c\u9f99\u5c71\u7684\u7206\u5f39\u5175\u548c\u83dc\u519c\u6389\u843d\u3002|\u7389\u77f3\uff1a\u91ce\u732a\u6797\u7684\u83dc\u519c\u548c\u6f14\u6b66\u5802\u7684\u7206\u5f39\u5175\u6389\u843d\u3002|\u6c34\u6676\uff1a\u4e8c\u9f99\u5c71\u53ca\u8349\u6599\u573a\u6389\u843d\u3002|\u94bb\u77f3\uff1a\u8521\u4eac\u6240\u7387\u9886\u7684\u7cbe\u9510\u90e8\u961f\u624d\u6709\u53ef\u80fd\u6389\u843d\u3002|\u9668\u661f\uff1a\u6240\u6709\u9ad8\u7ea7\u5934\u9886\uff0c\u6bd4\u6b66\u5927\u4f1a\u4e2d\u7ea7\u4ee5\u4e0a\u9996\u9886\u6389\u843d\u3002|\u7384\u6b66\u62a4\u7b26\uff1a\u9c81\u667a\u6df1\u6613\u6389\u843d\u3002|\u767d\u864e\u4e4b\u6012\uff1a\u8521\u9999\u6613\u6389\u843d\u3002|\u9752\u9f99\u7389\u4f69\uff1a\u6797\u51b2\u6613\u6389\u843d\u3002|\u6731\u96c0\u4e4b\u7fbd\uff1a\u674e\u5e94\u6613\u6389\u843d\u3002|\u72e1\u8bc8\u4e4b\u5fc3\uff1a\u9646\u8c26\u6613\u6389\u843d\u3002 |\u9738\u738b\u4e4b\u8840\uff1a\u8521\u4eac\u6613\u6389\u843d\u3002";
        String heroDesc = "$7\u5b58\u6863\u5904\u4e0d\u4ec5\u53ef\u4ee5\u4fdd\u5b58\u8fdb\u5ea6\uff0c\u8fd8\u80fd\u6062\u590d\u6ee1\u8840\u3002\u4e0d\u540c\u7684\u6b66\u5668\u62e5\u6709\u4e0d\u540c\u7684\u653b\u51fb\u6548\u679c\u548c\u6280\u80fd\u3002\u65e5\u5fd7\u4e2d\u53ef\u4ee5\u53c2\u770b\u4efb\u52a1\u5730\u56fe\u4e0a\u6807\u51fa\u53f9\u53f7\u7684\u5730\u65b9\uff0c\u53ef\u4ee5\u63a5\u5230\u4efb\u52a1\u3002\u5251\u8c31\u4e2d\u53ef\u4ee5\u67e5\u770b\u6b66\u5668\u83b7\u5f97\u65b9\u5f0f\u3002\u6e38\u620f\u4e2d\u4f1a\u63d0\u793a\u795e\u79d8\u5546\u4eba\u7684\u4f4d\u7f6e\uff0c\u795e\u79d8\u5546\u4eba\u53ef\u4ee5\u8d2d\u4e70\u5230\u7a00\u6709\u6750\u6599\u3002";

        // Page order matches pageTitles. Each page is wrapped to 220 px up front.
        String[] pageTexts = {intro, view, mapInfo, heroDesc};
        // Page order follows pageTexts, which matches the order of the titles.
        helpPages = new String[pageTexts.length][];
        for (int i = 0; i < pageTexts.length; i++) {
            helpPages[i] = wrapText(pageTexts[i], 220, 0);
        }

        helpTitles = pageTitles;
    }

    public final void paintHelp() {
        // Shows 10 lines from helpScroll at y 40, 22 px apart. The page counter and side arrows
        // appear only for more than one page, the up arrow only while scrolled, and the down arrow
        // only while lines remain below.
        drawPanelA();

        drawOutlinedString(helpTitles[helpPageIndex], 120, 5, 17, 16777215, 0);
        drawLines(helpPages[helpPageIndex], 10, 40, 20, helpScroll, 10, 0);
        if (helpPages.length > 1) {
            drawNumberPair(1, helpPageIndex + 1, helpPages.length, 120, 285, 33);

            drawIconButton(2, 105, 280, 10);
            drawIconButton(3, 135, 280, 6);
        }

        if (helpScroll != 0) {
            drawIconButton(0, 120, 40, 33);
        }
        if (helpPages[helpPageIndex].length > 10 && helpScroll != helpPages[helpPageIndex].length - 10) {
            drawIconButton(1, 120, 290, 17);
        }

        drawLargeNumber(240, 320);
    }

    public final void resetAbout() {
        // One page only, so the page keys in handleHelpKeys wrap back to page 0; helpTitles is not
        // set, and paintAbout does not read it.
        initAboutText();
        helpPageIndex = 0;
        helpScroll = 0;
    }

    private void initAboutText() {
        String text = "$7\u5f00\u53d1\u5546\uff1a|\u793a\u4f8b\u8f6f\u4ef6|\u5ba2\u670d\u7535\u8bdd\uff1a|000-00000000|\u5ba2\u670d\u90ae\u7bb1\uff1a|support@mail.example";
        // Replaces helpPages with a single wrapped page.
        helpPages = new String[1][];
        helpPages[0] = wrapText(text, 220, 0);
    }

    public final void paintAbout() {
        // Same layout as paintHelp without a title, and with the page counter and arrows lower.
        drawPanelA();

        drawLines(helpPages[helpPageIndex], 10, 40, 20, helpScroll, 10, 0);
        if (helpPages.length > 1) {
            drawNumberPair(1, helpPageIndex + 1, helpPages.length, 120, 315, 33);

            drawIconButton(2, 105, 310, 10);
            drawIconButton(3, 135, 310, 6);
        }

        if (helpScroll != 0) {
            drawIconButton(0, 120, 40, 33);
        }

        if (helpPages[helpPageIndex].length > 10 && helpScroll != helpPages[helpPageIndex].length - 10) {
            drawIconButton(1, 120, 290, 17);
        }

        drawLargeNumber(240, 320);
    }

    /* ---------------- Transition effects ---------------- */

    private void resetFade() {
        // Clears both the flash and the corner transition. Loading step 26 and an in-place room
        // reload call it.
        fading = false;
        fadeTimer = 0;
        transitionSteps = 0;
    }

    private void startFade() {
        // Starts the flash; fadeTimer counts the painted frames up to 10.
        fading = true;
        fadeTimer = 0;
    }

    private void updateFadeIn() {
        // Draws and times at once because paintWorldScene calls it. With 200 ms added to each
        // frame on screen 3, ten frames last about 2.8 s.
        fillRectColor(0xffffff, 0, 0, 240, 320);
        fadeTimer++;
        if (fadeTimer == 10) {
            fading = false;
        }
    }

    public final void requestFadeOut() {
        // Ignored while a transition is running, so repeated requests do not restart it.
        if (transitionSteps == 0) {
            transitionSteps = 3;
        }
    }

    /**
     * Called only from paintWorldScene's non-fading branch, inside the camera translation, so the
     * corners are placed in world coordinates.
     */
    private void updateTransition() {
        switch (transitionSteps) {
            case 0:
                break;
            case 1:
                drawTransition();
                transitionSteps--;
                break;
            case 2:
                transitionSteps--;
                break;
            case 3:
                drawTransition();
                transitionSteps--;
        }
    }

    /**
     * Four copies of cornerImage at the corners of the 240 × 320 view, drawn plain and with
     * transforms 2, 6 and 3. Coordinates are world space because the graphics is translated by the
     * camera.
     */
    private void drawTransition() {
        // Anchors TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT pin each copy by its own
        // corner, so all four stay inside the view whatever the image size.
        drawImageRegion(cornerImage, gameView.drawX, gameView.drawY, 20, 0);
        drawImageRegion(cornerImage, gameView.drawX + 240, gameView.drawY, 24, 2);
        drawImageRegion(cornerImage, gameView.drawX, gameView.drawY + 320, 36, 6);
        drawImageRegion(cornerImage, gameView.drawX + 240, gameView.drawY + 320, 40, 3);
    }

    /**
     * Fading: a white fill first, then the world drawn in the camera frame. Otherwise the drawing
     * done by setLayerMode(0) uses half the camera offset, so it scrolls at half speed; a camera
     * at (400, 100) draws it at (200, 50). The full offset is then restored for the layers,
     * sprites and corners. Both branches end with the translation back at zero before the HUD.
     */
    public final void paintWorldScene() {
        if (fading) {
            updateFadeIn();

            graphics.translate(-gameView.drawX, -gameView.drawY);
            battleScreen.cacheSprites();
            worldScreen.drawLayerAt(0, battleScreen.cameraTarget);
            battleScreen.buildDrawList();

            worldScreen.setLayerMode(2);
            worldScreen.drawLayerAt(1, battleScreen.cameraTarget);

            hudScreen.drawWorldLayer();
            graphics.translate(gameView.drawX, gameView.drawY);
        } else {
            worldScreen.clearLayers();
            // The camera's drawX and drawY must be restored before the next translate, or the main
            // layers would be drawn at the halved offset.
            savedCameraX = gameView.drawX;
            savedCameraY = gameView.drawY;
            gameView.drawX = gameView.drawX / 2;
            gameView.drawY = gameView.drawY / 2;
            graphics.translate(-gameView.drawX, -gameView.drawY);
            worldScreen.setLayerMode(0);
            graphics.translate(gameView.drawX, gameView.drawY);
            gameView.drawX = savedCameraX;
            gameView.drawY = savedCameraY;

            graphics.translate(-gameView.drawX, -gameView.drawY);
            worldScreen.setLayerMode(1);

            battleScreen.cacheSprites();
            worldScreen.drawLayerAt(0, battleScreen.cameraTarget);
            updateTransition();
            battleScreen.buildDrawList();

            worldScreen.setLayerMode(2);
            worldScreen.drawLayerAt(1, battleScreen.cameraTarget);

            hudScreen.drawWorldLayer();
            graphics.translate(gameView.drawX, gameView.drawY);
        }

        // Runs after the translation is undone, so target markers, status line and HUD are drawn
        // in screen space.
        battleScreen.endFrame();
        if (!worldScreen.inBattle) {
            hudScreen.drawTarget(battleScreen.cameraTarget);
        }

        paintMarquee();
        hudScreen.drawHud();
        hudScreen.drawEffects();
    }

    public final void paintBattleScene() {
        // Layers and sprites are drawn in the camera frame, then the translation is reversed
        // before the status line and HUD.
        worldScreen.clearLayers();
        graphics.translate(-gameView.drawX, -gameView.drawY);
        worldScreen.setLayerMode(0);
        battleScreen.stepMove();
        battleScreen.stepTurn();

        battleScreen.setPhase((byte) 0);

        worldScreen.setLayerMode(1);
        battleScreen.drawSprites();
        battleScreen.drawOverlay();
        hudScreen.drawBattleHud();

        hudScreen.drawWorldLayer();
        graphics.translate(gameView.drawX, gameView.drawY);
        paintMarquee();
        hudScreen.drawHud();
        hudScreen.drawEffects();
    }

    private void paintTransition() {
        // Map background only, in the camera frame; screen 15 then draws the player box over it.
        worldScreen.clearLayers();
        graphics.translate(-gameView.drawX, -gameView.drawY);
        worldScreen.setLayerMode(0);
        hudScreen.drawMapLayer();
        battleScreen.setPhase((byte) 0);
        worldScreen.setLayerMode(1);
        graphics.translate(gameView.drawX, gameView.drawY);
    }

    public final void drawIconButton(int type, int x, int y, int anchor) {
        switch (type) {
            case 0:
                // up
                drawSpriteDirect(21, x, y - tickCount / 2 % 2, anchor, 0);
                break;
            case 1:
                // down
                drawSpriteDirect(22, x, y + tickCount / 2 % 2, anchor, 0);
                break;
            case 2:
                // left
                drawSpriteDirect(23, x - tickCount / 2 % 2, y, anchor, 0);
                break;
            case 3:
                // right
                drawSpriteDirect(24, x + tickCount / 2 % 2, y, anchor, 0);
                break;
        }
    }

    /* ---------------- Full-screen transition effects ---------------- */

    public int effectStep;
    /**
     * 0 is a fade through black with an action at the midpoint; 1 is a short opaque black cover.
     */
    public int effectType;
    /**
     * Frames counted within one half of a type-0 fade, 7 per half.
     */
    public int effectTimer;
    /**
     * Together with effectParam, chooses the action run once at the black midpoint of a type-0
     * fade.
     */
    public int effectArg;
    public int effectParam;
    /**
     * While true, updateGame skips all screen logic, and updateScreen and paint run the effect,
     * except on screen 5.
     */
    public boolean effectActive;

    /**
     * A new call replaces any running effect. Type 0 starts from a fully transparent row and type
     * 1 from opaque black; other types keep the row as it was.
     */
    public final void startEffect(int effectId, byte nextSlot, int param) {
        effectType = effectId;
        effectArg = nextSlot;
        effectParam = param;
        effectTimer = 0;
        effectStep = 0;

        switch (effectType) {
            case 0: // Fade through black
                for (int i = 0; i < frameBuffer.length; i++) {
                    frameBuffer[i] = 0x00000000; // Transparent
                }
                break;
            case 1: // Start from black
                for (int i = 0; i < frameBuffer.length; i++) {
                    frameBuffer[i] = 0xFF000000; // Black
                }
                break;
        }

        effectActive = true;
    }

    /**
     * Type 0: step 0 raises alpha by 0x22 per frame for 7 frames (0x00 to 0xEE); step 2 runs once
     * over a solid black screen and performs the action; step 1 lowers alpha for 7 frames and
     * ends. Type 1 goes 0, 2 (placing the hero), 1, then done. Nothing advances on screen 5, so if
     * the action starts loading, the fade-in resumes once loading finishes.
     */
    private void updateTransitionEffect() {
        if (!effectActive || screenState == 5) {
            return;
        }

        switch (effectType) {
            case 0:
                switch (effectStep) {
                    case 0:
                        // Alpha is the top byte. Past 0x7F the int turns negative, but the bit
                        // pattern drawRGB reads is still the intended alpha.
                        int color = frameBuffer[0] + 0x22000000;
                        for (int i = 0; i < frameBuffer.length; i++) {
                            frameBuffer[i] = color;
                        }

                        effectTimer++;
                        if (effectTimer == 7) {
                            effectTimer = 0;
                            effectStep = 2;
                        }
                        break;

                    case 1:
                        color = frameBuffer[0] - 0x22000000;
                        for (int i = 0; i < frameBuffer.length; i++) {
                            frameBuffer[i] = color;
                        }

                        effectTimer++;
                        if (effectTimer == 7) {
                            effectActive = false;
                        }
                        break;

                    case 2:
                        // Values with no case do nothing, but the fade still moves on to its
                        // second half.
                        switch (effectArg) {
                            case 2:
                                switch (effectParam) {
                                    case 0:
                                        startBattle(2, 2);
                                        break;
                                    case 2:
                                        startBattle(2, 7);
                                        break;
                                    case 4:
                                        startBattle(2, 9);
                                        break;
                                    case 5:
                                        worldScreen.followHero(battleScreen.playerHero);
                                        gameView.centerOn(battleScreen.playerHero);
                                        break;
                                    case 6:
                                        setScreen(2);
                                        hudScreen.startIntro();
                                        break;
                                    case 7:
                                        setScreen(2);
                                        break;
                                    case 8:
                                        setScreen(2);
                                        hudScreen.startOutro();
                                        break;
                                    case 9:
                                        startBattle(2, 15);
                                        break;
                                }
                                break;

                            case 3:
                                switch (effectParam) {
                                    case 0:
                                        startBattle(3, 3);
                                        break;
                                    case 1:
                                        // Rebuilds the current room in place with no loading run:
                                        // tiles, hero, bounds, wave and camera snap, then the
                                        // flash reset and HUD mode.
                                        worldScreen.setupRoom(worldScreen.roomId);
                                        worldScreen.loadRoomTiles(worldScreen.roomId);
                                        battleScreen.setHero(worldScreen.currentRoom);
                                        gameView.setBounds(0, 0, 240, 320, worldScreen.worldWidth, worldScreen.worldHeight);
                                        battleScreen.resetBattleState();
                                        battleScreen.initWave();
                                        battleScreen.spawnWave();
                                        battleScreen.startWave();
                                        battleScreen.clearSprites();
                                        gameView.snapToTarget();
                                        battleScreen.clearBullets();
                                        battleScreen.clearSummary();
                                        resetFade();
                                        hudScreen.startHudMode(3, (byte) 0, worldScreen.currentRoom);
                                        worldScreen.drawLayerAt(battleScreen.cameraTarget, 1);
                                        break;
                                    case 2:
                                        startBattle(8, 6);
                                        break;
                                    case 4:
                                        startBattle(3, 8);
                                        break;
                                    case 5:
                                        worldScreen.placeHero(battleScreen.cameraTarget);
                                        break;
                                    case 6:
                                        startBattle(1, 12);
                                        break;
                                }
                                break;

                            case 12:
                                switch (effectParam) {
                                    case 0:
                                        switch (screenState) {
                                            case 2:
                                                startBattle(12, 5);
                                                break;
                                            case 3:
                                                startBattle(12, 4);
                                                break;
                                        }
                                        break;
                                }
                                break;

                            case 13:
                                switch (effectParam) {
                                    case 0:
                                        hudScreen.startMenuAnim();
                                        setScreen(13);
                                        break;
                                }
                                break;

                            case 14:
                                switch (effectParam) {
                                    case 0:
                                        hudScreen.startSubmenu();
                                        setScreen(14);
                                        break;
                                }
                                break;

                            case 15:
                                switch (effectParam) {
                                    case 0:
                                        hudScreen.startItemPick();
                                        setScreen(15);
                                        break;
                                }
                                break;
                        }
                        effectStep = 1;
                        break;
                }
                break;

            case 1:
                switch (effectStep) {
                    case 0:
                        effectStep = 2;
                        break;
                    case 1:
                        effectActive = false;
                        break;
                    case 2:
                        worldScreen.placeHero(battleScreen.cameraTarget);
                        effectStep = 1;
                        break;
                }
                break;
        }
    }

    /**
     * 320 drawRGB calls of the same 240-pixel row cover the screen with alpha processing on, so
     * the stored alpha sets the blend. Type 0's midpoint paints solid black instead.
     */
    private void paintTransitionEffect() {
        if (!effectActive || screenState == 5) {
            return;
        }

        switch (effectType) {
            case 0:
                switch (effectStep) {
                    case 0:
                    case 1:
                        for (int i = 0; i < 320; i++) {
                            graphics.drawRGB(frameBuffer, 0, 240, 0, i, 240, 1, true);
                        }
                        break;
                    case 2:
                        fillRectColor(0, 0, 0, 240, 320);
                        break;
                }
                break;

            case 1:
                switch (effectStep) {
                    case 0:
                    case 1:
                    case 2:
                        for (int i = 0; i < 320; i++) {
                            graphics.drawRGB(frameBuffer, 0, 240, 0, i, 240, 1, true);
                        }
                        break;
                }
                break;
        }
    }

    public static void collectGarbage() {
        // Only a request; the VM decides when memory is freed.
        System.gc();
    }

    /* Effect, popup number, debuff and batternum sprite data */
    public byte flashCount;

    /**
     * Loaded by step 12 (eff.data and eff0.png to eff2.png) and read by other classes through
     * these public fields.
     */
    public Image[] effImages;
    public short[] effData;
    public short[] effIndex;
    public short[][] effFrames;
    public byte[][] effBytes;
    public Image[] popImages;
    public short[] popData;
    public Image[] debuffImages;
    public short[] debuffData;
    public short[][] debuffFrames;
    public byte[][] debuffBytes;
    public Image[] batteryImages;
    public short[] batteryData;
    public short[][] batteryFrames;
    public byte[][] batteryBytes;

    /**
     * Fills the row with translucent white (alpha 0x66), restarts the flash counter and opens
     * screen 16. The row is drawn only while an effect is active.
     */
    public final void resetFrameBuffer() {
        for (int i = 0; i < frameBuffer.length; i++) {
            frameBuffer[i] = 0x66FFFFFF;
        }
        flashCount = 0;
        setScreen(16);
    }

    private void paintEffectScreen() {
        // effects flash
        if (flashCount < 10 || flashCount % 2 != 0) {
            // Counts 0 to 9 paint white; after that odd counts paint white and even black, so 10
            // is black, 11 white, and so on up to 16 black. When the count reaches 17, the flash
            // starts and screen 3 takes over. The count is kept in paint, so it counts painted
            // frames.
            fillRectColor(0xFFFFFF, 0, 0, 240, 320);
        } else {
            fillRectColor(0, 0, 0, 240, 320);
        }
        graphics.translate(-gameView.drawX, -gameView.drawY);
        battleScreen.drawBattleFrame();
        graphics.translate(gameView.drawX, gameView.drawY);
        flashCount++;
        if (flashCount == 17) {
            startFade();
            setScreen(3);
        }
    }

    private void loadEffData() {
        // Load effect sprite data
        GameUtil.loadDataFile("/data/eff.data");
        effData = GameUtil.shortsA;
        effIndex = GameUtil.shortsB;
        effFrames = GameUtil.shortRows;
        effBytes = GameUtil.byteRows;
        GameUtil.releaseData();
        effImages = new Image[3];
        for (int i = 0; i < effImages.length; i++) {
            effImages[i] = GameUtil.loadImage("/ui/eff" + i + ".png");
        }
    }

    private void loadPopData() {
        // Load popup number, debuff and batternum data
        GameUtil.loadDataFile("/data/popnum.data");
        popData = GameUtil.shortsA;

        GameUtil.loadDataFile("/data/debuff.data");
        debuffData = GameUtil.shortsA;
        debuffFrames = GameUtil.shortRows;
        debuffBytes = GameUtil.byteRows;

        GameUtil.loadDataFile("/data/batternum.data");
        batteryData = GameUtil.shortsA;
        batteryFrames = GameUtil.shortRows;
        batteryBytes = GameUtil.byteRows;

        GameUtil.releaseData();
        popImages = new Image[1];
        popImages[0] = GameUtil.loadImage("/ui/popnum.png");

        debuffImages = new Image[1];
        debuffImages[0] = GameUtil.loadImage("/ui/debuff.png");

        batteryImages = new Image[1];
        batteryImages[0] = GameUtil.loadImage("/ui/batternum.png");
    }

    /* Face portrait data */
    public short[] faceData;
    public short[][] faceFrames;
    public byte[][] faceBytes;
    public Image[] faceImages;

    private void loadFaceData() {
        // Portrait data and image for loading step 25.
        GameUtil.loadDataFile("/data/face.data");
        faceData = GameUtil.shortsA;
        faceFrames = GameUtil.shortRows;
        faceBytes = GameUtil.byteRows;

        GameUtil.releaseData();

        faceImages = new Image[1];
        faceImages[0] = GameUtil.loadImage("/ui/face.png");
    }

    /* Item/mission icons */
    public short[] itemData;
    public short[] itemIndex;
    public short[][] itemFrames;
    public byte[][] itemBytes;
    public Image[] itemIcons;

    public short[] missionData;
    public short[][] missionFrames;
    public Image[] missionIcons;

    private void loadItemIconData() {
        // Two files in a row, item icons then mission icons, each copied out before the next load;
        // this is loading step 24.
        GameUtil.loadDataFile("/data/itemicon.data");
        itemData = GameUtil.shortsA;
        itemIndex = GameUtil.shortsB;
        itemFrames = GameUtil.shortRows;
        itemBytes = GameUtil.byteRows;

        GameUtil.loadDataFile("/data/missionicon.data");
        missionData = GameUtil.shortsA;
        missionFrames = GameUtil.shortRows;

        GameUtil.releaseData();

        itemIcons = new Image[1];
        itemIcons[0] = GameUtil.loadImage("/role/itemicon.png");

        missionIcons = new Image[1];
        missionIcons[0] = GameUtil.loadImage("/ui/missionicon.png");
    }

    /* Door sprite data */
    public short[] doorData;
    public short[][] doorFrames;
    public byte[][] doorBytes;
    public Image[] doorImages;

    private void loadDoorData() {
        // Load door data
        GameUtil.loadDataFile("/data/rdoor.data");
        doorData = GameUtil.shortsA;
        doorFrames = GameUtil.shortRows;
        doorBytes = GameUtil.byteRows;
        GameUtil.releaseData();
        doorImages = new Image[1];
        doorImages[0] = GameUtil.loadImage("/role/rdoor.png");
    }

    /* Bottom bar that slides in and out */
    public byte barTimer;
    /**
     * Vertical offset of the bar: 32 puts it fully below the screen and 0 fully on screen.
     */
    public short barOffset;

    /**
     * Starts a 100-frame cycle that slides in over the first 4 frames and out over the last 4.
     */
    public final void resetBottomBar() {
        barOffset = 32;
        barTimer = 100;
    }

    /**
     * barTimer 100 to 97 moves the offset from 32 to 0 in 8 px steps, 96 to 5 holds it, and 4 to 1
     * moves it back to 32; at 0 nothing is drawn. It counts only while drawn, out of battle with
     * the menu closed, so those states pause it. The pieces are bottom-anchored at y 320 plus the
     * offset.
     */
    private void drawScrollingBar() {
        if (barTimer > 0 && !worldScreen.inBattle && !worldScreen.menuOpen) {
            drawSpriteDirect(4, 0, 320 + barOffset, 36, 0);
            drawSpriteDirect(3, 240, 320 + barOffset, 40, 0);
            drawSpriteDirect(0, 96, 320 + barOffset, 40, 0);
            drawSpriteDirect(1, 120, 320 + barOffset, 33, 0);
            drawSpriteDirect(2, 144, 320 + barOffset, 36, 0);

            if (barTimer > 96) {
                barOffset -= 8;
            } else if (barTimer < 5) {
                barOffset += 8;
            }
            barTimer--;
        }
    }

    /**
     * Result of the last requestPurchase.
     */
    public boolean purchaseOk;

    /**
     * Delegates to PurchaseHelper.purchase, passing ybcode before txt_cost. On success with cpid 0
     * to 6, it also calls sendSmsCode with smsCommand; other cpid values only return the result.
     */
    public final boolean requestPurchase(String txt_name, String txt_cost, String ybcode, String smsCommand, String fsmsg_type, int playid, int cpid) {
        purchaseOk = PurchaseHelper.purchase(midlet, this, txt_name, ybcode, txt_cost, smsCommand, fsmsg_type, playid);
        if (purchaseOk) {
            switch (cpid) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    PurchaseHelper.sendSmsCode(smsCommand, 0);
                    break;
            }
        }
        return purchaseOk;
    }

    /* Promotion page images */
    public Image[] qq_zqImages;
    public Image[] zqImages;
    public Image[][] logoButtons;

    /**
     * On an exception the stack trace is printed, and any image not yet loaded stays null.
     */
    private void loadQQImages() {
        qq_zqImages = new Image[2];
        try {
            qq_zqImages[0] = Image.createImage("/qq/5.png");
            qq_zqImages[1] = Image.createImage("/qq/6.png");
            qqLoadingImage = Image.createImage("/qq/loading.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing once the array is already null, so calling it twice is harmless.
     */
    private void releaseQQImages() {
        if (qq_zqImages != null) {
            for (byte i = 0; i < qq_zqImages.length; i++) {
                qq_zqImages[i] = null;
            }
            qq_zqImages = null;
            collectGarbage();
        }
    }

    /**
     * String concatenation joins the two digits, so i 1 and j 0 load "/qq/10.png".
     */
    private void loadQQResources() {

        zqImages = GameUtil.loadImages("/qq", 5);

        logoButtons = new Image[3][2];
        for (int i = 0; i < logoButtons.length; i++) {
            for (int j = 0; j < logoButtons[i].length; j++) {
                logoButtons[i][j] = GameUtil.loadImage("/qq/" + i + j + ".png");
            }
        }
    }

    /**
     * Expects the five zqImages entries and the 3 × 2 buttons that loadQQResources set up; loading
     * step 22 calls it right after releaseQQImages.
     */
    private void releaseQQResources() {
        for (int i = 0; i < 3; i++) {
            if (zqImages[i] != null) {
                zqImages[i] = null;
            }
        }
        if (zqImages[3] != null) {
            zqImages[3] = null;
        }
        if (zqImages[4] != null) {
            zqImages[4] = null;
        }
        if (qqLoadingImage != null) {
            qqLoadingImage = null;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                if (logoButtons[i][j] != null) {
                    logoButtons[i][j] = null;
                }
            }
        }
        collectGarbage();
    }

    /**
     * Stops sound and the loop, hands url to the platform, then ends the MIDlet; any exception
     * along the way is dropped.
     */
    public final void openUrl(String url) {
        try {
            soundPlayer.stop();
            stopGame();
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        } catch (Exception ignored) {
        }
    }

    /**
     * The logo index cycles 0, 1, 2. logoTimer grows by logoCount - 1 = 2 per frame until it
     * reaches logoPeriod 90 (45 frames), then the next logo shows. The bar width is logoTimer × 108
     * / 90; for example 45 gives 54 px.
     */
    private void paintCredits() {
        // Paints the promo page on screen 18: a scrolling header, a cycling logo with its text
        // lines, bobbing images, logo buttons and a progress bar.
        bobTimer++;

        // bobTimer runs 0 to 3, two frames in each position, so the images below shift 2 px back and
        // forth.
        if (bobTimer >= 4) {
            bobTimer = 0;
        }

        if (logoTimer < logoPeriod) {
            logoTimer += logoCount - 1;
        } else if (logoTimer >= logoPeriod) {
            // After the last logo, index 2, the cycle returns to 0, and the timer restarts for
            // each logo.
            if (logoIndex < logoCount - 1) {
                logoIndex++;
            } else if (logoIndex >= logoCount - 1) {
                logoIndex = 0;
            }
            logoTimer = 0;
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(0xFFFFFF);
        graphics.drawString(headerText, headerX, 3, 0);

        // The header scrolls 5 px per frame from 260 and restarts once x passes −(character count
        // × headerCharWidth). For example, 40 characters at 12 px restart below −480.
        if (headerX >= -headerText.length() * headerCharWidth) {
            headerX -= 5;
        } else {
            headerX = 260;
        }

        // Centred horizontally with (240 − width) >> 1, 30 px from the top.
        graphics.drawImage(zqImages[logoIndex],
                (240 - zqImages[logoIndex].getWidth()) >> 1, 30, 0);

        String[] greeting = null;

        switch (logoIndex) {
            case 0:
                greeting = new String[]{"\u641e\u7b11RPG\u5e74\u5ea6\u5de8\u732e",
                        "\u534e\u4e3d\u52a8\u4eba\u7684\u8fc7\u573aCG",
                        "\u6781\u5177\u4e2a\u6027\u7684\u89d2\u8272\u8bbe\u5b9a",
                        "\u5e9e\u5927\u6709\u8da3\u7684\u6cd5\u5b9d\u5347\u7ea7",
                        "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
                break;
            case 1:
                greeting = new String[]{"\u5e74\u5ea6\u52a8\u4f5c\u9769\u65b0\u529b\u4f5c",
                        "\u9b3c\u6ce3\u5f0f\u7684\u65e0\u9650\u8fde\u51fb\u7cfb\u7edf",
                        "\u683c\u6597\u6e38\u620f\u822c\u7684\u723d\u5feb\u6218\u6597",
                        "\u4f53\u9a8c\u4ea6\u771f\u4ea6\u5e7b\u7684\u68a6\u5883\u4e16\u754c",
                        "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
                break;
            case 2:
                greeting = new String[]{"\u4f60\u7684\u654c\u4eba\u4e5f\u662f\u4f60\u7684\u6b66\u5668",
                        "\u4e0a\u5e1d\u4e4b\u5b50\u66b4\u8650\u6076\u9b54\u6492\u65e6\uff01",
                        "\u795e\u9a6c\u90fd\u662f\u6d6e\u4e91\u2026\u2026\uff01",
                        "\u8d85\u70ed\u8840\u4e0d\u662f\u6d6e\u4e91\uff01",
                        "\u514d\u8d39\u4e0b\u8f7d\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
                break;
        }

        if (greeting != null) {
            for (int i = 0; i < greeting.length; i++) {
                // Lines start 5 px below the logo's bottom edge, 19 px apart, centred at x 120 by
                // TOP|HCENTER.
                graphics.drawString(greeting[i], 120, zqImages[logoIndex].getHeight() + 35 + i * 19, 17);
            }
        }

        // Frames with bobTimer 0 and 1 use the base positions; 2 and 3 shift the left image 2 px
        // left and the right image 2 px right.
        if (bobTimer < 2) {
            graphics.drawImage(zqImages[3], ((240 - qqLoadingImage.getWidth()) >> 1) - 32, 230, 0);
            graphics.drawImage(zqImages[4], 182, 230, 0);
        } else {
            graphics.drawImage(zqImages[3], ((240 - qqLoadingImage.getWidth()) >> 1) - 32 - 2, 230, 0);
            graphics.drawImage(zqImages[4], 184, 230, 0);
        }

        for (int i = 0; i < 3; i++) {
            graphics.drawImage(logoButtons[i][0], 65 + i * 40, 225, 0);
        }
        // All three buttons are drawn with their first image, then the current logo's second image
        // covers its slot.
        graphics.drawImage(logoButtons[logoIndex][1], 65 + logoIndex * 40, 225, 0);

        graphics.setColor(14614564);
        // Example: logoTimer 45 gives a 54 px bar under the loading image.
        graphics.fillRect(65, 268, logoTimer * logoBarWidth / logoPeriod, 3);
        graphics.drawImage(qqLoadingImage, (240 - qqLoadingImage.getWidth()) >> 1, 265, 0);
        graphics.setClip(0, 0, 240, 320);

        graphics.setColor(0xffffff);

        // Right-hand label depends on the title screen's selected item and startRequested, so
        // titleScreen must still exist here.
        if (titleScreen.menuItems[titleScreen.selectedIndex] == 8 && titleScreen.startRequested) {

            graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 318, 36);
            graphics.drawString("\u9000\u51fa", 238, 318, 40);

        } else {

            graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 318, 36);
            graphics.drawString("\u8fd4\u56de", 238, 318, 40);

        }
    }

    public final String getAppProperty(String key) {
        // Passes through to the MIDlet, so other classes can read application properties through
        // the canvas.
        return midlet.getAppProperty(key);
    }
}

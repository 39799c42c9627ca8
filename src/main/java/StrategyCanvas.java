/*
 * Runs the main screen of a turn-based strategy game on a MIDP canvas as a small state machine
 * driven by the integer state. A background thread started in the constructor ticks frame counters
 * and calls repaint, so paint draws whatever the current state selects, while keyPressed reads the
 * same state to decide what each key does and where to move next. Pop-up menus live in the shared
 * menu field, dialogs are rendered into offscreenImage and copied to the screen, and messageQueue
 * holds notices shown over any screen until a key on the map dismisses them. Game data lives in
 * the WarGame singleton; saveGame packs it into a fixed byte layout for SaveManager and loadGame
 * unpacks it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable supplies the animation loop in run. The public methods near the end (showMessage,
 * showEnding, onTurnEnd, setState, startBattle) let other code queue messages or switch this
 * canvas into the ending, map or battle state; MapRenderer is given this object as its listener in
 * the constructor.
 */
public class StrategyCanvas extends Canvas implements Runnable, BattleListener {

    /**
     * State codes compared against state in paint and keyPressed. stateMarch is 4 and
     * stateArmyMenu is 41, so the numbers are not in order.
     */
    final int stateIdle = 0;
    final int stateMap = 1;
    final int stateRulerChoice = 2;
    final int stateBattle = 3;
    final int stateResult = 6;
    final int stateSmallMap = 7;
    final int stateMarch = 4;
    final int stateArmyMenu = 41;

    /**
     * Initial state: paint draws nothing and keyPressed ignores every key until run switches to
     * the ruler choice on its second pass.
     */
    final int stateNone = -1;
    final int stateCityInfo = 5;
    final int stateCommandMenu = 10;
    final int stateOrderMenu = 11;
    final int stateDevelopChoice = 12;
    final int stateGeneralMenu = 13;
    final int stateMilitaryMenu = 14;
    final int stateDevelopDone = 15;
    final int stateGeneralList = 16;
    final int stateGeneralInfo = 17;
    final int stateRecruitResult = 18;
    final int stateMessage = 19;
    final int stateConscriptPick = 20;
    /**
     * In this state paint only copies the back buffer, and any key returns to the map.
     */
    final int stateBlank = 21;
    final int stateMarchPick = 22;
    /**
     * Has no branch of its own in paint or keyPressed; a key pressed in this state reaches the
     * final else and returns to the map.
     */
    final int stateDefault = 23;
    final int stateHireMenu = 24;
    final int stateSaveLoadMenu = 30;

    /**
     * Compared with the raw keyCode rather than a game action. In most states this key returns
     * straight to stateMap; on the map itself it opens the month, save and load menu.
     */
    final int keyBack = -8;
    /**
     * Ruler shown on the choice screen, kept in 0..6 by the wrap-around LEFT and RIGHT handling
     * and handed to selectNation when FIRE is pressed.
     */
    int nationIndex;

    int blinkPhase;
    int splashTicks;
    int headerTicker;
    /**
     * 140 x 140 back buffer. drawDialog and drawSkills draw into it at its origin and paint copies
     * it to the screen at (5, 10) inside a 118 x 115 clip. keyPressed replaces it with a new image
     * on every key, so whatever a state shows from it must be drawn again during that key press
     * or, for city info, on every frame.
     */
    private Image offscreenImage;
    /**
     * Milliseconds run sleeps after each frame. paint sets it to 66 on the map and to 1000 in
     * battle, and run reads it fresh on each pass.
     */
    private int frameDelay;
    /**
     * Round number handed to BattleScreen.drawRound; paint raises it once per battle frame and
     * resets it to zero whenever the map is drawn.
     */
    private int battleRound;
    /**
     * FIFO of pending notice strings. paint shows only element 0, and a key press in the map state
     * removes it, so each key reveals the next notice.
     */
    private Vector messageQueue;

    private SanMIDlet midlet;
    /**
     * Draws the map, owns the cursor and scroll position, and supplies cityAtCursor, armyAtCursor
     * and the march target and attack moves; saveGame writes its cursorIndex and viewOffset fields
     * directly.
     */
    private MapRenderer mapPanel;
    /**
     * Stays null until startBattle creates it; paint and keyPressed in the battle state both call
     * into it, so that state must only be entered through startBattle.
     */
    private BattleScreen battleScreen;

    /**
     * Written by key handling, by the public callbacks and once by the animation thread when it
     * enters the ruler choice. Values with no matching branch draw nothing and send the next key
     * back to the map.
     */
    public int state;

    //弹出菜单
    private ListMenu menu;

    //选择中的城镇
    private City selectedCity;

    //结局画面
    Image resultImage;

    //闲置的图片
    Image spareImage;

    //开始界面及加载界面的图片
    Image titleBackground;
    /**
     * Sprite strips shown on the ruler choice screen. The code shows one cell of a strip by
     * clipping to the cell and drawing the whole image at a shifted x. All of these except
     * armyIcon and cityIcon are set to null once a ruler is chosen.
     */
    Image turnArrows;
    Image barHorizontal;
    Image barVertical;
    Image numberDigits;
    Image selectBar;
    Image armyIcon;
    Image cityIcon;
    Image crossMark;

    //对话窗的图片
    Image messageBox;

    /**
     * 0 after a win and 1 after a loss, set by showEnding; paint passes the matching type to
     * drawEnding.
     */
    int resultIndex;
    /**
     * Recruitment candidate kept between key presses. recruitGeneral offers it again while it is
     * non-null; assignGeneral clears it after a successful hire and the start of a new month
     * clears it too.
     */
    Unit pickedGeneral;

    /**
     * Registers this canvas with WarGame before anything else, builds the map renderer, loads the
     * interface images and starts the frame thread last, once every field it reads has been set.
     * An image that fails to load is reported and stays null.
     */
    public StrategyCanvas(SanMIDlet app) {

        // 66 ms between frames gives about 15 frames a second on the map.
        frameDelay = 66;
        messageQueue = new Vector();

        //记录应用程序
        midlet = app;
        WarGame.getInstance().setDisplay(this);
        // Keeps the canvas inert until run has completed its first two passes and switches to the
        // ruler choice.
        state = stateNone;
        menu = null;
        pickedGeneral = null;

        //以《三国志》游戏图片初始化地图
        mapPanel = new MapRenderer("/map.png", "/map.dat", 300);
        // Lets the map renderer call back into this canvas, for example to start a battle from a
        // march.
        mapPanel.setListener(this);

        //载入开始界面及加载界面的图片
        try {
            titleBackground = Image.createImage("/titleb.png");
            turnArrows = Image.createImage("/turn.png");
            barHorizontal = Image.createImage("/bar1.png");
            barVertical = Image.createImage("/bar3.png");
            numberDigits = Image.createImage("/number.png");
            selectBar = Image.createImage("/select.png");
            crossMark = Image.createImage("/x.png");
            armyIcon = Image.createImage("/army.png");
            cityIcon = Image.createImage("/city.png");
            messageBox = Image.createImage("/msg.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设置后备缓存区
        offscreenImage = Image.createImage(140, 140);

        //启动动画循环线程
        new Thread(this).start();
    }

    /**
     * Endless frame loop on its own thread; it never exits. Each pass updates the blink, splash
     * and header counters, paints one frame and sleeps for frameDelay.
     */
    public void run() {

        while (true) {

            Runtime runtime = Runtime.getRuntime();
            // A garbage collection is forced only when less than 5000 bytes of heap remain free,
            // so on ordinary frames no gc call is made.
            if (runtime.freeMemory() < 5000) {
                runtime.gc();
            }
            // blinkPhase cycles 0, 1, 2. The ruler choice uses it to move the side arrows one
            // pixel per frame.
            if (blinkPhase == 0)
                blinkPhase = 1;
            else if (blinkPhase == 1)
                blinkPhase = 2;
            else
                blinkPhase = 0;

            // splashTicks stops at 3, so it equals 2 on exactly one frame. The ruler choice is
            // therefore entered only once, on the second pass of the loop, and only while no other
            // state has been set (a game loaded from the title menu is already on the main map).
            if (splashTicks < 3)
                splashTicks++;

            if (splashTicks == 2 && state == stateNone) {
                state = this.stateRulerChoice;
            }
            // headerTicker counts 0..20 and wraps. The main screen header shows a different line in
            // each of the bands 0-5, 6-10, 11-15 and 16-20.
            if (headerTicker < 20)
                headerTicker++;
            else
                headerTicker = 0;

            //呼叫paint,刷新画面
            repaint();
            // Blocks until paint has finished, so a frame always completes before the sleep; the
            // real frame period is frameDelay plus the painting time.
            serviceRepaints();
            try {
                // frameDelay is read again on each pass, so a change made inside paint (1000 in
                // battle, 66 on the map) applies to the sleep right after that frame.
                Thread.sleep(frameDelay);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dispatches on state: the map, battle, march, ruler choice, ending and small map states draw
     * their own screens; the menu states all draw menu at (10, 30) except the month, save and load
     * menu at (80, 40); the dialog states copy the back buffer. After that, any queued message is
     * drawn on top whatever the state.
     */
    public void paint(Graphics g) {

        if (state == stateRulerChoice) {
            drawRulerChoice(g);
        } else if (state == stateMap) {
            // Defeat and victory checks run on every main map frame, not only on key presses.
            WarGame.getInstance().checkDefeat();

            WarGame.getInstance().checkVictory();

            // Returning to the main map resets the frame delay to 66 ms and restarts the battle
            // round counter. This undoes the one second pace used in battle.
            frameDelay = 66;
            battleRound = 0;
            // Clears the top 60 pixels to white and then limits drawing to the top 20 pixels for
            // the header line; mapPanel.paint sets its own area afterwards.
            g.setClip(0, 0, 128, 60);
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 128, 60);
            g.setClip(0, 0, 128, 20);
            g.setColor(0, 0, 0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // Picks the header line by band: with headerTicker at 8, for example, the remaining
            // action count is shown, and at 12 the current nation's gold and food.
            if (headerTicker >= 0 && headerTicker <= 5)
                g.drawString("www.studio.example",
                        4, 4, Graphics.LEFT | Graphics.TOP);
            else if (headerTicker >= 6 && headerTicker <= 10)
                g.drawString(" \u672c\u6708\u5269\u4f59\u4ee4\u724c:  "
                        + WarGame.getInstance().actions,
                        0, 4, Graphics.LEFT | Graphics.TOP);
            else if (headerTicker >= 11 && headerTicker <= 15)
                g.drawString(" \u91d1:  "
                        + WarGame.getInstance().getCurrentNation().gold + "  \u7cae:  "
                        + WarGame.getInstance().getCurrentNation().food,
                        0, 4, Graphics.LEFT | Graphics.TOP);
            else if (headerTicker >= 16 && headerTicker <= 20)
                g.drawString(" \u516c\u5143" + WarGame.getInstance().getDateText(),
                        0, 4, Graphics.LEFT | Graphics.TOP);

            mapPanel.paint(g);

        } else if (state == stateBattle) {

            // In battle, one frame and one battle round pass per second. battleRound counts the
            // rounds already drawn.
            frameDelay = 1000;

            // The first battle frame draws round 0 because battleRound is reset on every map frame
            // and only raised after drawRound.
            battleScreen.drawMap(g);
            battleScreen.drawRound(battleRound);
            battleRound++;

        } else if (state == stateMarch) {

            mapPanel.drawMarchTargets(g);
        } else if (state == stateArmyMenu) {

            // The menu states all rely on the key handler having built menu before switching
            // state, since paint calls it without a null check.
            menu.paint(g, 10, 30);
        } else if (state == stateCommandMenu) {

            menu.paint(g, 10, 30);
        } else if (state == stateOrderMenu) {

            menu.paint(g, 10, 30);
        } else if (state == stateDevelopChoice) {

            menu.paint(g, 10, 30);
        } else if (state == stateGeneralMenu) {

            menu.paint(g, 10, 30);
        } else if (state == stateMilitaryMenu) {

            menu.paint(g, 10, 30);
        } else if (state == stateConscriptPick) {

            menu.paint(g, 10, 30);
        } else if (state == stateMarchPick) {

            menu.paint(g, 10, 30);
        } else if (state == stateBlank) {

            // Screens whose content was drawn into the back buffer during key handling are shown
            // by copying that buffer into the dialog area.
            g.setClip(5, 10, 118, 115);
            g.drawImage(offscreenImage, 5, 10, Graphics.TOP | Graphics.LEFT);
        } else if (state == stateGeneralList) {

            menu.paint(g, 10, 30);
        } else if (state == stateGeneralInfo) {

            g.setClip(5, 10, 118, 115);
            g.drawImage(offscreenImage, 5, 10, Graphics.TOP | Graphics.LEFT);
        } else if (state == stateCityInfo) {

            // City info is redrawn into the buffer on every frame, so it stays visible even though
            // keyPressed swaps the buffer for a new image.
            drawCityInfo();
            g.setClip(5, 10, 118, 115);
            g.drawImage(offscreenImage, 5, 10, Graphics.TOP | Graphics.LEFT);
        } else if (state == stateDevelopDone) {

            g.setClip(5, 10, 118, 115);
            g.drawImage(offscreenImage, 5, 10, Graphics.TOP | Graphics.LEFT);
        } else if (state == stateRecruitResult) {

            menu.paint(g, 10, 30);
        } else if (state == stateHireMenu) {
            menu.paint(g, 10, 30);
        } else if (state == stateMessage) {
            g.setClip(5, 10, 118, 115);
            g.drawImage(offscreenImage, 5, 10, Graphics.TOP | Graphics.LEFT);
        } else if (state == stateSaveLoadMenu) {

            menu.paint(g, 80, 40);
        } else if (state == stateResult) {
            // resultIndex 0 selects the victory text and any other value the defeat text.
            if (resultIndex == 0)
                drawEnding(g, 0);
            else
                drawEnding(g, 1);
        } else if (state == stateSmallMap) {
            drawSmallMap(g);
        }

        // Only the head of the queue is shown; the remaining notices wait until keys on the map
        // remove the ones in front of them.
        if (messageQueue.size() > 0) {
            String line1 = "";
            String line2 = "";
            String line3 = "";
            String text = (String) messageQueue.elementAt(0);
            // Splits the notice into lines of at most seven characters. A 17-character text gives
            // characters 0..6, 7..13 and 14..16; a text longer than 21 characters keeps everything
            // past 14 on the third line, and an empty text gives three empty lines.
            if (text.length() <= 7)
                line1 = text.substring(0, text.length());
            else if (text.length() > 7 & text.length() <= 14) {
                line1 = text.substring(0, 7);
                line2 = text.substring(7, text.length());
            } else {
                line1 = text.substring(0, 7);
                line2 = text.substring(7, 14);
                line3 = text.substring(14, text.length());
            }

            // The back buffer is blitted before drawDialog redraws it. The dialog text for the
            // head message therefore appears on the following frame.
            g.setClip(5, 10, 118, 115);
            g.drawImage(offscreenImage, 5, 10, Graphics.TOP | Graphics.LEFT);
            // The fourth row is passed as null so it stays blank.
            drawDialog(line1, line2, line3, null);
        }
    }

    /**
     * Draws the static frame first, then the side arrows at positions chosen by blinkPhase, then
     * the ruler name and cropped strip cells for nationIndex. Each crop clips to a cell and draws
     * the strip at an x shifted left, so the visible strip column is clip x minus draw x: for
     * nationIndex 2 the city icon is drawn at -10 under a clip starting at 30, which shows strip
     * columns 40..59.
     */
    private void drawRulerChoice(Graphics g) {

        // Clears the whole canvas, since the title screen does not cover every pixel.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setClip(0, 65, 128, 64);
        g.drawImage(titleBackground, 0, 65,
                Graphics.TOP | Graphics.LEFT);

        g.setClip(25, 12, 77, 22);
        g.drawImage(selectBar, 25, 12,
                Graphics.TOP | Graphics.LEFT);

        g.setClip(20, 50, 88, 50);
        // Ten copies of the vertical bar stepped 5 pixels apart fill the clipped box from y 50 to
        // y 99.
        g.drawImage(barVertical, 20, 50,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 55,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 60,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 65,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 70,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 75,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 80,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 85,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 90,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(barVertical, 20, 95,
                Graphics.TOP | Graphics.LEFT);

        g.setClip(20, 40, 88, 10);
        g.drawImage(barHorizontal, 20, 40,
                Graphics.TOP | Graphics.LEFT);

        g.setClip(20, 95, 88, 10);
        // The image is placed at y 85 while the clip starts at 95, so only rows 10..19 of the
        // horizontal bar appear.
        g.drawImage(barHorizontal, 20, 85,
                Graphics.TOP | Graphics.LEFT);

        g.setClip(58, 55, 11, 11);
        g.drawImage(crossMark, 58, 55,
                Graphics.TOP | Graphics.LEFT);

        g.setClip(58, 80, 11, 11);
        g.drawImage(crossMark, 58, 80,
                Graphics.TOP | Graphics.LEFT);

        g.setClip(20, 108, 88, 19);
        g.drawImage(barHorizontal, 20, 108,
                Graphics.TOP | Graphics.LEFT);

        // Phase 0, 1 and 2 put the left arrow at x 8, 7 and 6 and the right clip at 108, 109 and
        // 110. The right arrow is drawn 10 pixels left of its clip, so it always shows columns
        // 10..20 of turnArrows while moving outward with the left one.
        if (blinkPhase == 0) {

            g.setClip(8, 113, 11, 9);
            g.drawImage(turnArrows, 8, 113,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(108, 113, 11, 9);
            g.drawImage(turnArrows, 98, 113,
                    Graphics.TOP | Graphics.LEFT);

        } else if (blinkPhase == 1) {
            g.setClip(7, 113, 11, 9);
            g.drawImage(turnArrows, 7, 113,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(109, 113, 11, 9);
            g.drawImage(turnArrows, 99, 113,
                    Graphics.TOP | Graphics.LEFT);

        } else {
            g.setClip(6, 113, 11, 9);
            g.drawImage(turnArrows, 6, 113,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(110, 113, 11, 9);
            g.drawImage(turnArrows, 100, 113,
                    Graphics.TOP | Graphics.LEFT);

        }
        // Each case draws the same elements and differs only in the name and the crop offsets.
        // City and army icons step 20 pixels per case, so case 0 shows strip columns 0..19 and
        // case 1 shows columns 20..39. The digit strip is cropped to 13 columns; a draw x of 67
        // under a clip at 80, for example, shows columns 13..25.
        switch (nationIndex) {

            //曹操
            case 0:

                g.setClip(52, 111, 30, 20);
                g.setColor(0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("\u66f9\u64cd", 52, 111,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 50, 20, 20);
                g.drawImage(cityIcon, 30, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 75, 20, 20);
                g.drawImage(armyIcon, 30, 75,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 50, 13, 19);
                g.drawImage(numberDigits, 67, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 75, 13, 19);
                g.drawImage(numberDigits, 41, 75,
                        Graphics.TOP | Graphics.LEFT);
                break;

            //刘备
            case 1:

                g.setClip(52, 111, 30, 20);
                g.setColor(0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("\u5218\u5907", 52, 111,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 50, 20, 20);
                g.drawImage(cityIcon, 10, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 75, 20, 20);
                g.drawImage(armyIcon, 10, 75,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 50, 13, 19);
                g.drawImage(numberDigits, 80, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 75, 13, 19);
                g.drawImage(numberDigits, 54, 75,
                        Graphics.TOP | Graphics.LEFT);
                break;

            //袁绍
            case 2:

                g.setClip(52, 111, 30, 20);
                g.setColor(0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("\u8881\u7ecd", 52, 111,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 50, 20, 20);
                g.drawImage(cityIcon, -10, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 75, 20, 20);
                g.drawImage(armyIcon, -10, 75,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 50, 13, 19);
                g.drawImage(numberDigits, 54, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 75, 13, 19);
                g.drawImage(numberDigits, 41, 75,
                        Graphics.TOP | Graphics.LEFT);
                break;

            //马腾
            case 3:

                g.setClip(52, 111, 30, 20);
                g.setColor(0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("\u9a6c\u817e", 52, 111,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 50, 20, 20);
                g.drawImage(cityIcon, -30, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 75, 20, 20);
                g.drawImage(armyIcon, -30, 75,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 50, 13, 19);
                g.drawImage(numberDigits, 80, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 75, 13, 19);
                g.drawImage(numberDigits, 54, 75,
                        Graphics.TOP | Graphics.LEFT);
                break;

            //孙策
            case 4:

                g.setClip(52, 111, 30, 20);
                g.setColor(0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("\u5b59\u7b56", 52, 111,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 50, 20, 20);
                g.drawImage(cityIcon, -50, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 75, 20, 20);
                g.drawImage(armyIcon, -50, 75,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 50, 13, 19);
                g.drawImage(numberDigits, 54, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 75, 13, 19);
                g.drawImage(numberDigits, 41, 75,
                        Graphics.TOP | Graphics.LEFT);
                break;

            //董卓
            case 5:

                g.setClip(52, 111, 30, 20);
                g.setColor(0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("\u8463\u5353", 52, 111,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 50, 20, 20);
                g.drawImage(cityIcon, -70, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 75, 20, 20);
                g.drawImage(armyIcon, -70, 75,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 50, 13, 19);
                g.drawImage(numberDigits, 67, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 75, 13, 19);
                g.drawImage(numberDigits, 54, 75,
                        Graphics.TOP | Graphics.LEFT);
                break;

            //刘璋
            case 6:

                g.setClip(52, 111, 30, 20);
                g.setColor(0, 0, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("\u5218\u748b", 52, 111,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 50, 20, 20);
                g.drawImage(cityIcon, -90, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(30, 75, 20, 20);
                g.drawImage(armyIcon, -90, 75,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 50, 13, 19);
                g.drawImage(numberDigits, 80, 50,
                        Graphics.TOP | Graphics.LEFT);
                g.setClip(80, 75, 13, 19);
                g.drawImage(numberDigits, 54, 75,
                        Graphics.TOP | Graphics.LEFT);
                break;

        }
    }

    /**
     * Clears the top 20 pixels to white and draws a fixed title string in bold black at (45, 2);
     * it draws directly on the given Graphics, not into the back buffer.
     */
    private void drawHeader(Graphics g) {

        //设置裁剪区为顶部20个像素的高度,并清除为白色
        g.setClip(0, 0, 128, 20);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 20);
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM));
        g.drawString("\u4e09\u56fd\u5fd7", 45, 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the message box image at the buffer origin and then up to four text rows at y 12, 28,
     * 44 and 60, each 16 pixels apart and indented 16 pixels. A null argument skips its row. It
     * does not clear the buffer first, so it relies on the box image or a freshly created buffer.
     * After paint copies the buffer to (5, 10), the first row appears at screen position (21, 22).
     */
    private void drawDialog(String line1, String line2, String line3, String line4) {
        Graphics g = offscreenImage.getGraphics();
        g.setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
        g.setClip(0, 0, 128, 128);
        g.drawImage(messageBox, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (line1 != null) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(line1, 16, 12, Graphics.TOP | Graphics.LEFT);
        }
        if (line2 != null) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(line2, 16, 28, Graphics.TOP | Graphics.LEFT);
        }
        if (line3 != null) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(line3, 16, 44, Graphics.TOP | Graphics.LEFT);
        }
        if (line4 != null) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(line4, 16, 60, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Starts a new game for the chosen ruler: food is set to 2000, that ruler's armies get 1000
     * soldiers each and the map is centred on the ruler's unit. The value 0xFF instead routes to
     * loadGame; the ruler choice screen only passes 0..6, so that branch is reached only by
     * callers passing 0xFF.
     */
    public void selectNation(int nationIndex) {

        // init runs before the writes below, so the food and soldier values set here take effect
        // over anything init stores in those fields.
        WarGame.getInstance().init(nationIndex);
        if (nationIndex != 0xFF) {

            //设置初始粮食
            WarGame.getInstance().nations[nationIndex].food = 2000;

            //补满本国武将的兵力
            for (int i = 0; i < WarGame.armyCount; i++) {

                // Armies whose owner equals the chosen index belong to that nation, and each of
                // them starts with 1000 soldiers.
                if (WarGame.getInstance().armies[i].owner == nationIndex)
                    WarGame.getInstance().armies[i].soldiers = 1000;
            }
            //地图定位到所选国君主的位置
            mapPanel.centerOn(WarGame.getInstance().nations[nationIndex].unit.x,
                    WarGame.getInstance().nations[nationIndex].unit.y);
        } else {

            // On this path init has already run with 0xFF; loadGame then runs init again with the
            // saved nation if a save exists.
            loadGame();
        }
    }

    /**
     * Runs on the UI thread. Every key first gets a new back buffer, then the branch for the
     * current state decides what the key does. Most menu branches handle FIRE (act on the selected
     * item), UP and DOWN (move the selection) and the back key (return to the map); the dialog
     * states return to the map on any key.
     */
    protected void keyPressed(int keyCode) {

        //刷新后备画布
        offscreenImage = null;
        // The old buffer and anything drawn in it are dropped here, so a dialog state entered
        // below must draw its content during this same call.
        offscreenImage = Image.createImage(140, 140);

        //获得事件类型
        int gameAction = getGameAction(keyCode);

        //空状态不处理按键
        if (state == stateNone) {

        } else if (state == stateRulerChoice) {

            // Choosing a ruler with FIRE starts the game.
            if (gameAction == FIRE) {
                // selectNation is called before the state change, so the new game data exists
                // before the first map frame runs the victory and defeat checks.
                this.selectNation(nationIndex);
                this.state = stateMap;

                //释放标题画面的图片
                //回收内存
                titleBackground = null;
                turnArrows = null;
                barHorizontal = null;
                barVertical = null;
                numberDigits = null;
                selectBar = null;
                crossMark = null;

                return;
            }
            if (gameAction == LEFT) {
                // Wraps at both ends: LEFT from 0 goes to 6 and RIGHT from 6 goes to 0.
                nationIndex = (nationIndex == 0) ? (6) : (nationIndex - 1);
            }
            if (gameAction == RIGHT) {
                nationIndex = (nationIndex == 6) ? (0) : (nationIndex + 1);
            }
        } else if (state == stateMap) {

            // The handler does not return after opening this menu, so if a notice is queued the
            // same key also removes it before returning.
            if (keyCode == keyBack) {

                menu = new ListMenu(new String[]{"\u4e0b\u6708", "\u5730\u56fe",
                        "\u8bfb\u53d6", "\u50a8\u5b58"});
                state = stateSaveLoadMenu;
            }

            // 有消息时按键清除消息
            if (messageQueue.size() > 0) {

                // The return stops the key that dismisses a notice from also selecting or moving
                // the cursor.
                messageQueue.removeElementAt(0);
                return;
            }
            if (gameAction == FIRE) {

                // onCitySelected sets the next state itself depending on what lies under the
                // cursor.
                onCitySelected();
            }
            if (gameAction == UP) {

                mapPanel.moveUp();
            }
            if (gameAction == DOWN) {

                mapPanel.moveDown();
            }
            if (gameAction == LEFT) {

                mapPanel.moveLeft();
            }
            if (gameAction == RIGHT) {

                mapPanel.moveRight();
            }

        } else if (state == stateCommandMenu) {

            if (gameAction == FIRE) {

                // Item 0 opens the city info dialog, which paint redraws every frame, item 1 opens
                // the order submenu and item 2 returns to the map.
                switch (menu.getSelectedIndex()) {

                    case 0:

                        state = stateCityInfo;
                        break;

                    //内政菜单
                    case 1:

                        // Painting one map frame synchronously before building the next menu makes
                        // the new menu appear over a freshly drawn map, and that frame also runs
                        // the victory and defeat checks.
                        state = stateMap;
                        repaint();
                        serviceRepaints();

                        menu = new ListMenu(new String[]{"\u5f00\u53d1", "\u6b66\u5c06",
                                "\u519b\u4e8b"});
                        state = stateOrderMenu;
                        break;

                    case 2:

                        state = stateMap;
                        break;
                }
            }
            if (gameAction == UP) {

                menu.selectPrevious();
            }
            if (gameAction == DOWN) {

                menu.selectNext();
            }
            if (keyCode == keyBack) {

                state = stateMap;
            }
        } else if (state == stateOrderMenu) {

            if (gameAction == FIRE) {

                // Item 0 leads to the development choice, item 1 to the general submenu (view or
                // recruit) and item 2 to the military submenu (conscript or march), each behind
                // one synchronous map frame.
                switch (menu.getSelectedIndex()) {

                    //开发
                    case 0:

                        state = stateMap;
                        repaint();
                        serviceRepaints();

                        menu = new ListMenu(new String[]{"\u519c\u4e1a", "\u5546\u4e1a"});

                        state = stateDevelopChoice;
                        break;

                    case 1:

                        state = stateMap;
                        repaint();
                        serviceRepaints();

                        menu = new ListMenu(new String[]{"\u67e5\u770b", "\u62db\u52df"});

                        state = stateGeneralMenu;
                        break;

                    case 2:

                        state = stateMap;
                        repaint();
                        serviceRepaints();

                        menu = new ListMenu(new String[]{"\u5f81\u5175", "\u51fa\u5f81"});

                        state = stateMilitaryMenu;
                        break;
                }
            }
            if (gameAction == UP) {

                menu.selectPrevious();
            }
            if (gameAction == DOWN) {

                menu.selectNext();
            }
            if (keyCode == keyBack) {

                state = stateMap;
            }
        } else if (state == stateDevelopChoice) {

            if (gameAction == FIRE) {

                switch (menu.getSelectedIndex()) {

                    case 0:

                        // The state is switched first and developCity then draws its outcome into
                        // the new buffer, which the development-done state shows until the next
                        // key.
                        this.state = stateDevelopDone;
                        developCity(selectedCity, 0);
                        break;
                    case 1:

                        this.state = stateDevelopDone;
                        developCity(selectedCity, 1);
                        break;
                }
            }
            if (gameAction == UP) {

                menu.selectPrevious();
            }
            if (gameAction == DOWN) {

                menu.selectNext();
            }
            if (keyCode == keyBack) {

                state = stateMap;
            }
        } else if (state == stateGeneralMenu) {

            //用户选择了菜单项目
            if (gameAction == FIRE) {

                // The list of names is built in the order getArmiesAt returns the city's armies;
                // later handlers query getArmiesAt again and use the menu index on that result, so
                // they rely on the same order.
                int index = menu.getSelectedIndex();

                //查找城内的官将
                Vector officers = WarGame.getInstance().getArmiesAt(selectedCity.index);
                String[] names = new String[officers.size()];
                for (int i = 0; i < officers.size(); i++) {

                    names[i] = ((Unit) officers.elementAt(i)).name;
                }
                switch (index) {

                    case 0:

                        state = stateMap;
                        repaint();
                        serviceRepaints();

                        menu = new ListMenu(names);
                        state = stateGeneralList;
                        break;

                    case 1:

                        // recruitGeneral chooses the next state itself: a message dialog when no
                        // candidate exists, otherwise the recruit result menu.
                        recruitGeneral(selectedCity);
                        break;
                }
            }
            if (gameAction == UP) {
                menu.selectPrevious();
            }
            if (gameAction == DOWN) {
                menu.selectNext();
            }
            if (keyCode == keyBack) {
                state = stateMap;
            }
        } else if (state == stateMilitaryMenu) {

            if (gameAction == FIRE) {

                int index = menu.getSelectedIndex();

                //查找城内的官将
                Vector officers = WarGame.getInstance().getArmiesAt(selectedCity.index);
                String[] names = new String[officers.size()];
                for (int i = 0; i < officers.size(); i++) {

                    names[i] = ((Unit) officers.elementAt(i)).name;
                }
                switch (index) {

                    case 0:

                        state = stateMap;
                        repaint();
                        serviceRepaints();

                        menu = new ListMenu(names);
                        state = stateConscriptPick;
                        break;

                    case 1:

                        state = stateMap;
                        repaint();
                        serviceRepaints();

                        menu = new ListMenu(names);
                        state = stateMarchPick;
                        break;
                }
            }
            if (gameAction == UP) {

                menu.selectPrevious();
            }
            if (gameAction == DOWN) {

                menu.selectNext();
            }
            if (keyCode == keyBack) {

                state = stateMap;
            }
        } else if (state == stateGeneralList) {
            if (gameAction == FIRE) {
                int index = menu.getSelectedIndex();
                Vector officers = WarGame.getInstance().getArmiesAt(selectedCity.index);
                // The info dialog is drawn into this key's buffer and the general info state keeps
                // showing it until the next key.
                showGeneralInfo((Unit) officers.elementAt(index));
                state = stateGeneralInfo;
            }
            if (gameAction == UP) {
                menu.selectPrevious();
            }
            if (gameAction == DOWN) {
                menu.selectNext();
            }
            if (keyCode == keyBack) {
                state = stateMap;
            }
        } else if (state == stateDevelopDone)
            state = stateMap;
        else if (state == stateGeneralInfo)
            state = stateMap;
        else if (state == stateRecruitResult) {

            // FIRE opens the view and hire menu for pickedGeneral, which recruitGeneral set before
            // entering this state.
            if (gameAction == FIRE) {

                state = stateMap;
                repaint();
                serviceRepaints();

                //显示对话菜单
                menu = new ListMenu(new String[]{"\u67e5\u770b", "\u96c7\u4f63"});
                state = stateHireMenu;
            } else if (keyCode == keyBack) {

                state = stateMap;
            }
        } else if (state == stateHireMenu) {
            if (gameAction == FIRE) {

                // Item 0 shows the candidate's details, including the fee, which is maxSoldiers,
                // the same amount assignGeneral charges; item 1 attempts the hire and shows its
                // outcome as a message state.
                switch (menu.getSelectedIndex()) {

                    case 0:

                        //显示询问窗口
                        drawDialog(pickedGeneral.name,
                                "\u5b98\u8854: " + pickedGeneral.rankName(),
                                "\u7edf\u5fa1: " + Integer.toString(pickedGeneral.bonus)
                                        + "\u7ea7",
                                "\u4f63\u91d1: " + Integer.toString(pickedGeneral.maxSoldiers())
                                        + "\u4e24");

                        //显示技能
                        drawSkills(pickedGeneral);
                        // The general info state is reused only to show the dialog just drawn; the
                        // next key returns to the map.
                        state = stateGeneralInfo;
                        break;

                    case 1:

                        this.assignGeneral(selectedCity, pickedGeneral);
                        state = stateMessage;
                        break;
                }
            }
            if (gameAction == UP) {

                menu.selectPrevious();
            }
            if (gameAction == DOWN) {

                menu.selectNext();
            } else if (keyCode == keyBack) {

                state = stateMap;
            }

        } else if (state == stateMessage) {
            state = stateMap;
        } else if (state == stateBlank)
            state = stateMap;
        else if (state == stateConscriptPick) {

            if (gameAction == FIRE) {

                int index = menu.getSelectedIndex();
                Vector officers = WarGame.getInstance().getArmiesAt(selectedCity.index);
                // The gold check and charge use the city currently under the map cursor, while the
                // general list was built from selectedCity.
                this.conscript(mapPanel.cityAtCursor(), (Unit) officers.elementAt(index));
                state = stateGeneralInfo;
            }
            if (gameAction == UP) {

                menu.selectPrevious();
            }
            if (gameAction == DOWN) {

                menu.selectNext();
            }
            if (keyCode == keyBack) {

                state = stateMap;
            }
        } else if (state == stateMarchPick) {

            if (gameAction == FIRE) {

                int index = menu.getSelectedIndex();

                // With no actions left this month the march is refused and a notice is queued;
                // otherwise the chosen army becomes the selected army and the march state shows
                // its targets.
                if (WarGame.getInstance().getActions() == 0) {

                    messageQueue.addElement("\u672c\u6708\u5df2\u65e0\u4ee4\u724c");
                    state = stateMap;
                } else {

                    Vector officers = WarGame.getInstance().getArmiesAt(selectedCity.index);
                    WarGame.getInstance().setSelectedArmy((Unit) officers.elementAt(index));
                    state = stateMarch;
                }
            }
            if (gameAction == UP) {

                menu.selectPrevious();
            }
            if (gameAction == DOWN) {

                menu.selectNext();
            }
            if (keyCode == keyBack) {

                state = stateMap;
            }
        } else if (state == stateSaveLoadMenu) {

            if (gameAction == FIRE) {

                // Item 0 ends the month and starts the next, item 1 shows the small map, item 2
                // loads and item 3 saves; each returns to the map except the small map.
                switch (menu.getSelectedIndex()) {

                    //开始新月
                    case 0:

                        startTurn();
                        // Clearing the candidate makes the next recruit attempt search for a new
                        // free general.
                        pickedGeneral = null;
                        state = stateMap;
                        break;

                    case 1:

                        state = stateSmallMap;
                        break;

                    //读取
                    case 2:

                        loadGame();
                        state = stateMap;
                        break;

                    //储存
                    case 3:

                        saveGame();
                        state = stateMap;
                        break;
                }
            } else if (gameAction == UP) {

                menu.selectPrevious();
            } else if (gameAction == DOWN) {

                menu.selectNext();
            }
            if (keyCode == keyBack) {

                state = stateMap;
            }
        } else if (state == stateCityInfo) {

            state = stateMap;
        } else if (state == stateMarch) {

            // FIRE does nothing here; a direction key asks the map renderer to attack that way,
            // and any move into battle comes back through startBattle.
            if (gameAction != FIRE) {
                if (gameAction == LEFT)
                    mapPanel.attackLeft();
                else if (gameAction == RIGHT)
                    mapPanel.attackRight();
                else if (gameAction == UP)
                    mapPanel.attackUp();
                else if (gameAction == DOWN)
                    mapPanel.attackDown();
                else if (keyCode == keyBack)
                    state = stateMap;
            }
        } else if (state == stateArmyMenu) {

            if (gameAction == FIRE) {

                // Item 0 shows the selected army's details; item 1 starts a move only while
                // actions remain this month, otherwise a notice is queued and the map returns.
                switch (menu.getSelectedIndex()) {

                    case 0:

                        showGeneralInfo(WarGame.getInstance().getSelectedArmy());
                        state = stateGeneralInfo;
                        break;

                    case 1:

                        if (WarGame.getInstance().getActions() == 0) {

                            queueMessage("\u672c\u6708\u5df2\u65e0\u4ee4\u724c");
                            state = stateMap;
                            break;
                        } else
                            state = stateMarch;
                        break;
                }
            } else if (gameAction == UP) {

                menu.selectPrevious();
            } else if (gameAction == DOWN) {

                menu.selectNext();
            }
            if (keyCode == keyBack)
                state = stateMap;
        } else if (state == stateBattle) {

            // The battle screen is left only once checkBattleEnd reports the end, and any result
            // text is queued for the main map.
            if (battleScreen.checkBattleEnd()) {

                if (battleScreen.getResultText() != null)
                    messageQueue.addElement(battleScreen.getResultText());
                state = stateMap;
            }
        } else if (state == stateResult) {
            // Any key on the ending screen closes the application through the MIDlet.
            midlet.quit();
        } else
            state = stateMap;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: no actions left, no
     * armies in the city, less than 50 gold, then the cap of 1000 on the chosen value. On success
     * the value grows, one action is used and 50 gold is paid. For example, with 120 gold and
     * population 600, farming succeeds and leaves 70 gold; with population 1000 the cap message is
     * shown and nothing is spent.
     */
    public void developCity(City city, int opt) {

        if (WarGame.getInstance().getActions() == 0)
            drawDialog(null, "\u672c\u6708\u5df2\u65e0\u4ee4\u724c", null, null);
        else if (WarGame.getInstance().getArmiesAt(city.index).isEmpty())
            drawDialog("\u57ce\u5185\u6ca1\u6709\u6b66\u5c06", null, "\u65e0\u6cd5\u6267\u884c\u5f00\u53d1", null);
        else if (WarGame.getInstance().nations[city.owner].gold < 50)
            drawDialog("\u6ca1\u6709\u8db3\u591f\u91d1\u94b1", "\u652f\u6301\u5f00\u53d1", "\u5f00\u53d1\u9700\u898150\u91d1", null);
        else if (opt == 0 && city.population >= 1000)
            drawDialog(null, "\u519c\u4e1a\u5f00\u53d1\u5df2\u6ee1", null, null);
        else if (opt == 1 && city.wealth >= 1000)
            drawDialog(null, "\u5546\u4e1a\u5f00\u53d1\u5df2\u6ee1", null, null);
        else if (opt == 0) {

            // m is the increase returned by growPopulation and is shown in the success dialog.
            int m = city.growPopulation();
            WarGame.getInstance().useAction();
            WarGame.getInstance().nations[city.owner].gold -= 50;
            drawDialog(city.name + "\u5f00\u53d1\u519c\u4e1a", "\u6708\u4ea7\u7cae\u589e\u52a0" + m + "\u62c5", "\u4f7f\u7528\u4e00\u679a\u4ee4\u724c", "\u6d88\u801750\u91d1");
        } else if (opt == 1) {

            int money = city.growWealth();
            WarGame.getInstance().useAction();
            WarGame.getInstance().nations[selectedCity.owner].gold -= 50;
            drawDialog(selectedCity.name + "\u5f00\u53d1\u5546\u4e1a", "\u6708\u4ea7\u91d1\u589e\u52a0" + money + "\u4e24", "\u4f7f\u7528\u4e00\u679a\u4ee4\u724c", "\u6d88\u801750\u91d1");
        }

    }

    /**
     * Shows the selected city's population, wealth and number of stationed armies; paint calls it
     * on every frame while city info is open.
     */
    private void drawCityInfo() {

        drawDialog("\u6708\u4ea7\u7cae:" + selectedCity.population,
                "\u6708\u4ea7\u91d1:" + selectedCity.wealth,
                "\u6b66\u5c06:" + WarGame.getInstance().getArmiesAt(selectedCity.index).size() + "\u4eba",
                null);
    }

    /**
     * Draws the general's name, rank, bonus and soldier count into the back buffer and then the
     * skill icons below them.
     */
    private void showGeneralInfo(Unit general) {

        drawDialog(general.name,
                "\u5b98\u8854: " + general.rankName(),
                "\u7edf\u5fa1: " + Integer.toString(general.bonus) + "\u7ea7",
                "\u519b\u961f: " + Integer.toString(general.soldiers));
        drawSkills(general);
    }

    /**
     * Loads the skill strip on each call and draws one 14-pixel icon per flag that equals exactly
     * 1, left to right from x 48 with no gaps. Icon k sits at strip column k * 14. For a general
     * with cavalry and heal only, cavalry is drawn at x 48 showing columns 14..27 and heal at x 62
     * showing columns 56..69.
     */
    private void drawSkills(Unit general) {

        Graphics g = offscreenImage.getGraphics();

        //绘制技能
        g.setClip(16, 80, 120, 20);
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString("\u6280\u80fd: ", 16, 80,
                Graphics.TOP | Graphics.LEFT);
        // The icons start 32 pixels right of the label.
        int x = 16 + 32;
        int y = 80;

        //加载技能图片
        Image skills = null;
        try {

            skills = Image.createImage("/skill.png");
        } catch (Exception e) {
        }

        if (general.hasCharge == 1) {

            g.setClip(x, y, 14, 14);
            g.drawImage(skills, x - (0 * 14), y,
                    Graphics.TOP | Graphics.LEFT);
            x += 14;
        }
        if (general.hasCavalry == 1) {

            g.setClip(x, y, 14, 14);
            g.drawImage(skills, x - (1 * 14), y,
                    Graphics.TOP | Graphics.LEFT);
            x += 14;
        }
        if (general.hasArchers == 1) {

            g.setClip(x, y, 14, 14);
            g.drawImage(skills, x - (2 * 14), y,
                    Graphics.TOP | Graphics.LEFT);
            x += 14;
        }
        if (general.hasCounter == 1) {

            g.setClip(x, y, 14, 14);
            g.drawImage(skills, x - (3 * 14), y,
                    Graphics.TOP | Graphics.LEFT);
            x += 14;
        }
        if (general.hasHeal == 1) {

            g.setClip(x, y, 14, 14);
            g.drawImage(skills, x - (4 * 14), y,
                    Graphics.TOP | Graphics.LEFT);
            x += 14;
        }
        if (general.hasFireDragon == 1) {

            g.setClip(x, y, 14, 14);
            g.drawImage(skills, x - (5 * 14), y,
                    Graphics.TOP | Graphics.LEFT);
            x += 14;
        }
        skills = null;
    }

    /**
     * On the first call it looks up a free army for the city; on later calls it offers the same
     * stored candidate again, whichever city is selected. Either way the candidate's name appears
     * as a one-item menu behind one synchronous map frame. Exceptions are printed and the state is
     * left as it was.
     */
    private void recruitGeneral(City city) {

        try {
            //选定
            if (pickedGeneral == null) {

                Unit general =
                        WarGame.getInstance().findFreeArmy(city.index);
                // The candidate also becomes the selected army; the hire option reads pickedGeneral.
                WarGame.getInstance().setSelectedArmy(general);
                // With no candidate a notice dialog is drawn into the buffer and the general info
                // state shows it until the next key.
                if (general == null) {

                    drawDialog(null, "\u65e0\u53ef\u62db\u52df\u6b66\u5c06", null, null);
                    state = stateGeneralInfo;
                } else {

                    pickedGeneral = general;

                    state = stateMap;
                    repaint();
                    serviceRepaints();
                    menu = new ListMenu(new String[]{general.name});
                    state = stateRecruitResult;
                }
            } else {

                state = stateMap;
                repaint();
                serviceRepaints();
                menu = new ListMenu(new String[]{pickedGeneral.name});
                state = stateRecruitResult;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * A null general goes straight back to the map. Otherwise the fee is maxSoldiers: the hire
     * moves the general to the city, gives it the city's owner and pays the fee, so 1000 gold and
     * a fee of 800 leave 200. A failed hire keeps pickedGeneral, so the same candidate is offered
     * again.
     */
    private void assignGeneral(City city, Unit general) {

        if (general == null) {
            state = stateMap;
            return;
        }

        // The nation's gold is read and charged through the object getNation returns for the
        // city's owner.
        Army nation = WarGame.getInstance().getNation(city.owner);

        //检查是否有财力
        if (nation.gold < general.maxSoldiers()) {

            drawDialog("\u4f63\u91d1\u4e0d\u8db3", null, "\u65e0\u6cd5\u62db\u52df\u8be5\u5c06", null);
        } else {

            //雇佣该武将
            general.owner = city.owner;
            general.x = city.x;
            general.y = city.y;
            nation.gold -= general.maxSoldiers();
            drawDialog(general.name + ":", "\u613f\u4e3a\u4e3b\u516c\u6548\u529b",
                    "\u82b1\u8d39" + general.maxSoldiers() + "\u91d1", null);
            pickedGeneral = null;
        }

    }

    /**
     * Needs 500 gold before regenerate is even called; the 500 is charged only when regenerate
     * reports a positive number of new soldiers. For example, 700 gold and a gain of 300 leave 200
     * gold, while a gain of 0 costs nothing and reports the army as full.
     */
    public void conscript(City city, Unit general) {

        if (WarGame.getInstance().nations[city.owner].gold < 500) {

            drawDialog("\u4e0d\u8db3500\u91d1", null, "\u65e0\u6cd5\u5f81\u5175", null);
        } else {

            int m = general.regenerate();
            if (m > 0) {

                WarGame.getInstance().nations[city.owner].gold -= 500;
                // The fourth row is an empty string, so it draws nothing visible.
                drawDialog(general.name + ":\u7980\u544a\u4e3b\u516c", "\u5f81\u5f97" + m + "\u5175",
                        "\u82b1\u8d39500\u4e24", "");
            } else {

                drawDialog(general.name + ":\u7980\u544a\u4e3b\u516c", "\u672b\u5c06\u5df2\u7ecf\u5175\u6ee1", "\u65e0\u6cd5\u5f81\u5175", null);
            }
        }

    }

    /**
     * What happens depends on what is under the cursor: an own city opens the command menu, a
     * foreign city queues a notice with its garrison and a neutral city (owner 0xFF) queues a
     * neutral notice. With no city, an own army opens the army menu, an enemy army leaves the
     * state unchanged and an empty spot queues a hint.
     */
    private void onCitySelected() {

        //是否是城镇
        selectedCity = mapPanel.cityAtCursor();
        if (selectedCity != null) {

            //是否为中立城
            if (selectedCity.owner != 0xFF) {

                //是否为本国城镇
                if (WarGame.getInstance().getCurrentNation().slot == selectedCity.owner) {

                    menu = new ListMenu(new String[]{"\u4fe1\u606f", "\u4e0b\u4ee4"});
                    state = stateCommandMenu;
                } else {

                    //获得城主的信息
                    Army nation = WarGame.getInstance().getNation(selectedCity.owner);

                    //查看城中的守军信息
                    Vector generals = WarGame.getInstance().getArmiesAt(selectedCity.index);
                    int totalTroops = 0;

                    //计算城中所有的兵力
                    for (int i = 0; i < generals.size(); i++) {

                        // The garrison total is the sum of each stationed army's soldiers, so two
                        // armies of 300 and 450 report 750.
                        totalTroops += ((Unit) generals.elementAt(i)).soldiers;
                    }
                    messageQueue.addElement(selectedCity.describe(WarGame.getInstance())
                            + "\u5c06\u9886" + generals.size() + "\u4eba\u5b88\u519b:" +
                            totalTroops + "\u4eba");
                    state = stateMap;
                }
            } else {
                messageQueue.addElement(selectedCity.describe(WarGame.getInstance())
                        + "\u4e2d\u7acb\u57ce\u65e0\u5b88\u519b");
                state = stateMap;
            }
        } else {


            Unit army = mapPanel.armyAtCursor();
            if (army != null) {
                //选择自己的部队
                if (WarGame.getInstance().getCurrentNation().slot == army.owner) {

                    WarGame.getInstance().setSelectedArmy(army);
                    menu = new ListMenu(new String[]{"\u4fe1\u606f", "\u79fb\u52a8"});
                    state = stateArmyMenu;
                } else {
                    return;
                }
            } else {
                messageQueue.addElement("\u8bf7\u9009\u57ce\u6216\u90e8\u961f");
                state = stateMap;
            }
        }
    }

    /**
     * Ends the month through WarGame and then queues notices in display order: the desertion
     * notice, a food warning, then the start-of-month prompt.
     */
    private void startTurn() {

        //结束月次
        WarGame.getInstance().endTurn();

        // desertion 1 is reported once and then cleared, so the message is not queued again next
        // month.
        if (WarGame.getInstance().desertion == 1) {

            queueMessage("\u5927\u4e8b\u4e0d\u597d,\u519b\u7cae\u4e0d\u591f,\u672c\u56fd\u534a\u6570\u519b\u961f\u9003\u4ea1");
            WarGame.getInstance().desertion = 0;
        }

        // A result of 0 gives the no-food warning, 1 to 3 gives a warning with that number of
        // months, and anything above 3 or below 0 gives no warning.
        if (WarGame.getInstance().monthsOfFood(WarGame.getInstance().getCurrentNation()) == 0) {

            queueMessage("\u672c\u56fd\u5e93\u5b58\u7684\u7cae\u98df\u96be\u4ee5\u652f\u6301\u672c\u6708\u7684\u519b\u7cae");
        } else if (WarGame.getInstance().monthsOfFood(WarGame.getInstance().getCurrentNation()) <= 3 &&
                WarGame.getInstance().monthsOfFood(WarGame.getInstance().getCurrentNation()) >= 0) {

            queueMessage("\u672c\u56fd\u5e93\u5b58\u7684\u7cae\u98df\u8fd8\u80fd\u652f\u6491\u519b\u7cae" +
                    WarGame.getInstance().monthsOfFood(WarGame.getInstance().getCurrentNation()) + "\u4e2a\u6708");
        }

        //显示新月的开始消息
        queueMessage("\u56de\u5408\u5f00\u59cb,\u8bf7\u4e3b\u516c\u4e0b\u4ee4");
    }

    /**
     * Loads the small map image on every frame, draws it at y 30 and overlays one coloured square
     * per town.
     */
    public void drawSmallMap(Graphics g) {
        g.setClip(0, 0, 128, 128);
        Image map = null;
        try {
            map = Image.createImage("/smap.png");
        } catch (Exception e) {
        }

        g.drawImage(map, 0, 30, Graphics.TOP | Graphics.LEFT);
        map = null;

        // Each of the 20 towns is shown as a 6 x 6 square coloured by owner, with white for owner
        // 255. An owner outside these cases keeps the previous colour. Position is x * 6 + 4
        // and y * 6 + 32, so x 3 and y 2 give (22, 44).
        for (int t = 0; t < WarGame.townCount; t++) {

            switch (WarGame.getInstance().towns[t].owner) {

                case 0:
                    g.setColor(0, 0, 159);
                    break;

                case 1:
                    g.setColor(0, 227, 57);
                    break;

                case 2:
                    g.setColor(245, 178, 73);
                    break;

                case 3:
                    g.setColor(0, 219, 219);
                    break;

                case 4:
                    g.setColor(255, 0, 0);
                    break;

                case 5:
                    g.setColor(132, 132, 132);
                    break;

                case 6:
                    g.setColor(138, 56, 148);
                    break;

                case 255:
                    g.setColor(255, 255, 255);
                    break;
            }
            // 12 + 20 is the 32-pixel vertical offset described above; the 30-pixel image offset
            // places the squares 2 pixels further down.
            g.fillRect(WarGame.getInstance().towns[t].x * 6 + 4,
                    WarGame.getInstance().towns[t].y * 6 + 12 + 20,
                    6, 6);
        }
    }

    /**
     * Appends to the tail, so notices are shown in the order they were queued.
     */
    public void queueMessage(String text) {

        messageQueue.addElement(text);
    }

    /**
     * Draws on a black 128 x 128 screen in white: the date at the top, then three text lines for
     * type 0 or one line otherwise, and the result image centred. A 64 x 48 image, for example,
     * lands at (32, 40).
     */
    private void drawEnding(Graphics g, int type) {

        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        g.setClip(0, 0, 128, 128);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);

        g.setColor(255, 255, 255);

        g.drawString(WarGame.getInstance().getDateText(), 5, 5,
                Graphics.LEFT | Graphics.TOP);

        if (type == 0) {

            g.drawString(WarGame.getInstance().getCurrentNation().unit.name + "\u5b9a\u5929\u4e0b\uff0c\u6210\u7acb\u9738\u4e1a",
                    5, 21, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u82e5\u5e72\u5e74\u540e", 5, 90,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString("\u5317\u65b9\u5308\u5974\u5d1b\u8d77\uff0e\uff0e\uff0e", 5, 106,
                    Graphics.LEFT | Graphics.TOP);
        } else {

            g.drawString(WarGame.getInstance().getCurrentNation().unit.name + "\u4ea1\uff0c\u4e00\u4ee3\u5c06\u661f\u9668\u843d",
                    5, 21, Graphics.LEFT | Graphics.TOP);
        }

        //绘制胜利或失败的图片
        g.drawImage(resultImage, (128 - resultImage.getWidth()) / 2,
                (128 - resultImage.getHeight()) / 2,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes a fixed 1767-byte image: five ints for the globals at 0..19, 16-byte nation records
     * from 20, 16-byte town records from 132, 16-byte army records from 452, timer bytes from 1732
     * and the two plan tables at 1753 and 1760. The offsets leave room for 7 nation records, 20
     * town records, 80 army records, 21 timer bytes and 7 bytes per plan table.
     */
    public void saveGame() {

        final int RMS_SIZE = 1767;
        byte[] rms = new byte[RMS_SIZE];

        //转储全局变量
        System.arraycopy(ByteUtils.intToBytes(WarGame.getInstance().turn), 0, rms, 0, 4);
        System.arraycopy(ByteUtils.intToBytes(WarGame.getInstance().currentNation), 0, rms, 4, 4);
        System.arraycopy(ByteUtils.intToBytes(WarGame.getInstance().getActions()), 0, rms, 8, 4);
        System.arraycopy(ByteUtils.intToBytes(mapPanel.cursorIndex), 0, rms, 12, 4);
        System.arraycopy(ByteUtils.intToBytes(mapPanel.viewOffset), 0, rms, 16, 4);

        //转储国家数据
        for (int i = 0; i < WarGame.nationCount; i++) {

            System.arraycopy(ByteUtils.intToBytes(WarGame.getInstance().nations[i].slot),
                    0, rms, 20 + (i * 16), 4);
            if (WarGame.getInstance().nations[i].unit != null) {

                System.arraycopy(ByteUtils.intToBytes(WarGame.getInstance().nations[i].unit.index),
                        0, rms, 24 + (i * 16), 4);
            } else {

                // 999 marks a nation without a unit; loadGame turns it back into null.
                System.arraycopy(ByteUtils.intToBytes(999),
                        0, rms, 24 + (i * 16), 4);
            }
            System.arraycopy(ByteUtils.intToBytes(WarGame.getInstance().nations[i].food),
                    0, rms, 28 + (i * 16), 4);
            System.arraycopy(ByteUtils.intToBytes(WarGame.getInstance().nations[i].gold),
                    0, rms, 32 + (i * 16), 4);
        }

        //转储城镇的数据索引
        for (int i = 0; i < WarGame.townCount; i++) {

            // Each town record starts with its own index, stored as one byte.
            rms[132 + (i * 16)] = (byte) i;
            byte[] name = ByteUtils.stringToBytes(WarGame.getInstance().towns[i].name);
            // The name gets the six bytes 133..138 of its record. The x write at offset 139
            // comes after this copy, so it wins over anything that runs past six bytes.
            System.arraycopy(name, 0, rms, 133 + (i * 16), name.length);
            rms[139 + (i * 16)] = (byte) WarGame.getInstance().towns[i].x;
            rms[140 + (i * 16)] = (byte) WarGame.getInstance().towns[i].y;
            rms[141 + (i * 16)] = (byte) WarGame.getInstance().towns[i].owner;
            // Population and wealth are split into high and low bytes, so values from 0 to 65535
            // survive; 1000 is stored as 0x03 then 0xE8.
            rms[142 + (i * 16)] = (byte) ((WarGame.getInstance().towns[i].population >>> 8) & 0xFF);
            rms[143 + (i * 16)] = (byte) (WarGame.getInstance().towns[i].population & 0xFF);
            rms[144 + (i * 16)] = (byte) ((WarGame.getInstance().towns[i].wealth >>> 8) & 0xFF);
            rms[145 + (i * 16)] = (byte) (WarGame.getInstance().towns[i].wealth & 0xFF);
        }

        //转储士官数据
        for (int i = 0; i < WarGame.armyCount; i++) {

            rms[452 + (i * 16)] = (byte) i;
            byte[] name = ByteUtils.stringToBytes(WarGame.getInstance().armies[i].name);
            System.arraycopy(name, 0, rms, 453 + (i * 16), name.length);
            // Position, owner and morale keep only their low 8 bits.
            rms[459 + (i * 16)] = (byte) WarGame.getInstance().armies[i].x;
            rms[460 + (i * 16)] = (byte) WarGame.getInstance().armies[i].y;
            rms[461 + (i * 16)] = (byte) WarGame.getInstance().armies[i].owner;
            rms[462 + (i * 16)] = (byte) WarGame.getInstance().armies[i].morale;
            // Rank goes into the high four bits and bonus into the low four, so rank 2 with bonus
            // 5 becomes 0x25; both survive only while each is in 0..15.
            rms[463 + (i * 16)] = (byte) ((WarGame.getInstance().armies[i].rank << 4
                    | WarGame.getInstance().armies[i].bonus) & 0xFF);
            // Skill flags occupy bits 7 down to 2 in the order charge, cavalry, archers, counter,
            // heal, fire dragon; charge and heal alone give 0x88.
            rms[464 + (i * 16)] = (byte) ((WarGame.getInstance().armies[i].hasCharge << 7) |
                    (WarGame.getInstance().armies[i].hasCavalry << 6) |
                    (WarGame.getInstance().armies[i].hasArchers << 5) |
                    (WarGame.getInstance().armies[i].hasCounter << 4) |
                    (WarGame.getInstance().armies[i].hasHeal << 3) |
                    (WarGame.getInstance().armies[i].hasFireDragon << 2));
            // Kills are kept as a single byte, losing anything above the low 8 bits.
            rms[465 + (i * 16)] = (byte) WarGame.getInstance().armies[i].kills;
            rms[466 + (i * 16)] = (byte) ((WarGame.getInstance().armies[i].soldiers >>> 8) & 0xFF);
            rms[467 + (i * 16)] = (byte) (WarGame.getInstance().armies[i].soldiers & 0xFF);
        }

        //转储战争的计时器
        for (int i = 0; i < WarGame.getInstance().warTimers.length; i++)
            rms[1732 + i] = (byte) (WarGame.getInstance().warTimers[i][1] & 0xFF);
        // A missing entry is written as -1, which loadGame reads back as 0xFF and restores as
        // null.
        for (int i = 0; i < WarGame.nationCount; i++)
            if (WarGame.getInstance().nationTowns[i] == null)
                rms[1753 + i] = -1;
            else
                rms[1753 + i] = (byte) (WarGame.getInstance().nationTowns[i].index & 0xFF);

        for (int i = 0; i < WarGame.nationCount; i++)
            if (WarGame.getInstance().nationArmies[i] == null)
                rms[1760 + i] = -1;
            else
                rms[1760 + i] = (byte) (WarGame.getInstance().nationArmies[i].index & 0xFF);

        //保存数据
        String result = new SaveManager().save(rms);
        // The string returned by SaveManager becomes a map notice, so the outcome is shown to the
        // player.
        queueMessage(result);

        //清除内存
        rms = null;
    }

    /**
     * When SaveManager finds a save, the game is reinitialised for the saved nation, the globals
     * and map position are restored, and each nation, town and army rebuilds itself from its slice
     * of the stored data. Without a save only a notice is queued; the caller sets the state either
     * way.
     */
    public void loadGame() {

        SaveManager mgr = new SaveManager();
        boolean result = mgr.load();
        if (result) {

            int nation = mgr.getNation();
            // init runs first so that every value restored below takes effect over its defaults.
            WarGame.getInstance().init(nation);
            mapPanel.cursorIndex = mgr.getCursorIndex();
            mapPanel.viewOffset = mgr.getViewOffset();
            WarGame.getInstance().turn = mgr.getTurn();
            WarGame.getInstance().currentNation = mgr.getNation();
            WarGame.getInstance().actions = mgr.getActions();

            //加载存盘文件中的数据
            byte[] nationData = mgr.getNationData();
            byte[] townData = mgr.getTownData();
            byte[] armyData = mgr.getArmyData();
            byte[] warTimerData = mgr.getWarTimerData();
            byte[] planData = mgr.getPlanData();

            //还原国家数据
            for (int i = 0; i < WarGame.nationCount; i++) {

                // A nation's unit is resolved to an entry of armies before the army records are
                // loaded; the link still holds because those entries are filled by calling load on
                // the existing objects.
                WarGame.getInstance().nations[i].load(i, nationData);
                // After load, unit holds only the stored index. It is then replaced with the
                // matching entry from armies, or with null for the 999 marker.
                if (WarGame.getInstance().nations[i].unit.index == 999) {

                    WarGame.getInstance().nations[i].unit = null;
                } else {

                    WarGame.getInstance().nations[i]
                            .unit = WarGame.getInstance().armies[WarGame.getInstance().nations[i].unit.index];
                }
            }

            //还原城镇数据
            for (int i = 0; i < WarGame.townCount; i++) {

                WarGame.getInstance().towns[i].load(i, townData);
            }

            //还原武将数据
            for (int i = 0; i < WarGame.armyCount; i++) {

                WarGame.getInstance().armies[i].load(i, armyData);
            }

            // Only the second column of each timer row is restored, one unsigned byte each, so
            // values are 0..255.
            for (int i = 0; i < WarGame.getInstance().warTimers.length; i++)
                WarGame.getInstance().warTimers[i][1] = (warTimerData[i] & 0xFF);

            for (int i = 0; i < WarGame.nationCount; i++) {

                // planData holds the seven town bytes followed by the seven army bytes, matching
                // offsets 1753 and 1760 in saveGame. That is why the army byte is read at i + 7.
                if ((planData[i] & 0xFF) == 0xFF)
                    WarGame.getInstance().nationTowns[i] = null;
                else
                    WarGame.getInstance().nationTowns[i] = WarGame.getInstance().getTown(planData[i] & 0xFF);

                if ((planData[i + 7] & 0xFF) == 0xFF)
                    WarGame.getInstance().nationArmies[i] = null;
                else
                    WarGame.getInstance().nationArmies[i] = WarGame.getInstance().getArmy(planData[i + 7] & 0xFF);
            }
        } else {
            // The caller still switches to the map, so this notice appears there.
            queueMessage("\u76ee\u524d\u6ca1\u6709\u5b58\u76d8\u8bb0\u5f55\u3002");
        }
        mgr = null;
    }


    /**
     * Same effect as queueMessage: the text waits in the notice queue.
     */
    public void showMessage(String message) {

        queueMessage(message);
    }

    /**
     * Switches to the ending screen and loads the matching picture; a win stores resultIndex 0
     * with the win image and a loss stores 1 with the fail image.
     */
    public void showEnding(boolean win) {

        state = stateResult;
        String path;
        if (!win) {

            resultIndex = 1;
            path = "/fail.png";
        } else {

            resultIndex = 0;
            path = "/win.png";
        }
        try {

            resultImage = Image.createImage(path);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the canvas to the main map.
     */
    public void onTurnEnd() {

        state = stateMap;
    }

    /**
     * Accepts any value; one without a branch in paint leaves only queued notices drawn, and the
     * next key falls through to the final else and returns to the map.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Creates a new BattleScreen for the two armies and switches to the battle state, where frames
     * slow to one per second.
     */
    public void startBattle(Unit sourceArmy, Unit destArmy) {

        // Each battle gets a fresh BattleScreen. paint then advances it one round per frame while
        // in the battle state.
        battleScreen = new BattleScreen();
        battleScreen.setCombatants(sourceArmy, destArmy);
        state = stateBattle;
    }

}

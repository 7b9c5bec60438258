/*
 * Runs the menu and front-end screens of the game as a state machine on static fields, drawing to
 * the shared canvasGraphics on a 176×208 screen. Each screen has a show method that calls setState
 * to set screenState, the soft-key labels and the start time, and then fills menuItems with string
 * ids. updateState handles keys and drawing for the current state on each call. Startup runs from
 * the logo (20) to the splash (21), the briefing image (22), the language picker (23) and the main
 * menu (1). Starting a level moves to the loading state (12), which loads images step by step.
 * Sound and unlocked-level settings are kept in a three-byte record store.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuScreen {
    /**
     * Rows of the language picker in state 23. The three arrays here are indexed by the same
     * languageIndex, so they must stay the same length.
     */
    private static String[] languageNames = {"中文", "Français", "Deutsch", "Italiano", "Español", "?esky"};
    private static String[] selectLabels = {"选择", "Sélect.", "Ausw.", "Selez.", "Selec.", "Vybrat"};
    private static String[] quitLabels = {"退出", "Quitt.", "Verl.", "Uscire", "Salir", "Konec"};
    /**
     * Position of the last main-menu row, which opens the submenu. It is 5 when cod3le.hasUrl adds
     * an extra row, otherwise 4.
     */
    private static int backIndex;
    static byte maxLevel;
    /**
     * Height of the body area between the header and the footer bands. layoutMenu sets it, and the
     * scrolling text in state 5 uses it.
     */
    private static int listHeight;
    private static int textOffset;
    /**
     * Number of menu rows shown at once, at most 5, worked out by layoutMenu from the font line
     * height.
     */
    private static int visibleCount;
    private static int menuCenterX;
    private static int menuLeft;
    private static int menuWidth;
    private static int pageStep;
    static long stateStart;
    /**
     * Pixel scroll position of the auto-scrolling text in state 5. It starts negative, so the text
     * holds still before it moves.
     */
    private static int scrollOffset;
    static boolean soundOn;
    /**
     * Loading step in state 12. Step 0 loads the tileset, and steps 1 to loadOrder.length load the
     * images listed in loadOrder.
     */
    private static short loadStep;
    /**
     * images[i] for i from 1 to imageNames.length is loaded from imageNames[i - 1]. images[0]
     * holds the tileset, which is loaded separately in state 12.
     */
    private static final String[] imageNames = {"rifle", "soldiers_grey", "tank", "weapon_icons", "missile", "exp", "mg42", "fe", "handson", "actlogo", "buymore", "codlogo"};
    private static final int imageCount;
    public static Image[] images;
    /**
     * Image indexes loaded by the loading screen after the tileset, one per update.
     */
    private static final short[] loadOrder = {2, 1, 3, 4, 5, 6, 7};
    private static final String[] fontPaths = {"/fsmall"};
    public static TextRenderer[] fonts = new TextRenderer[fontPaths.length];
    static int screenState;
    static int selectedIndex;
    public static int lineHeight;
    public static Graphics canvasGraphics;
    /**
     * String ids passed to GameCore.getString for each row of the current list. When it is null,
     * drawFrame draws no list.
     */
    static int[] menuItems;
    private static int leftLabelId;
    private static int rightLabelId;
    public static int listLength;
    public static int scrollPos;
    private static boolean titleFlag;
    /**
     * Starts far in the past, so the first drawLoadBar call always sees more than 2 s elapsed and
     * clears the screen.
     */
    static long lastTick = -1000000L;
    /**
     * Height of the level intro image. The default of 80 is used by the bar position when that
     * image fails to load.
     */
    static int imageHeight = 80;
    static int languageIndex = 0;
    /**
     * Edge detection for the language picker: a held key moves the selection only once, until
     * every key in the mask is released.
     */
    static boolean keyReleased = true;
    protected static byte[] textData;
    static Image menuBackground = null;

    static {
        // Two slots beyond the named images: images[0] for the tileset, plus one more slot (14 in
        // all for 12 names).
        imageCount = imageNames.length + 2;
        images = new Image[imageCount];
    }

    /**
     * Loads image 8, reads the saved settings and enters the logo state. Fonts are not built yet;
     * the first update in state 20 builds them.
     */
    public static void startApp() {
        loadImage(8);
        loadSettings();
        showTitle(false);
    }

    private static void layoutMenu() {
        // Shift binds looser than addition, so this is 204 − 2·(lineHeight + 5), which removes the
        // header and footer bands. For lineHeight 12, it gives 204 − 34 = 170.
        listHeight = 204 - (lineHeight + 4 + 1 << 1);
        byte listWidth = GameCore.config[1977];
        textOffset = GameCore.config[1978];
        visibleCount = 0;
        menuLeft = listWidth + 8;
        menuCenterX = menuLeft >> 1;
        menuWidth = 176 - menuLeft - 2;
        // Number of text lines per page in the help view. For listHeight 170 and lineHeight 12, it
        // gives (170 − 6) / 12 = 13.
        pageStep = (listHeight - 6) / lineHeight;
        GameCore.redrawFlag = 1;
        // Fits rows of lineHeight plus a 4-pixel gap into listHeight, up to 5. For lineHeight 12,
        // y goes 170→158→154→142… and the cap of 5 is reached well before y reaches 1.
        for (int y = listHeight; y > 1 && visibleCount < 5; y -= 4) {
            if ((y -= lineHeight) > 1) {
                visibleCount++;
            }
        }
    }

    private static void showTitle(boolean title) {
        titleFlag = title;
        loadImage(9);
        setState(20, -1, -1);
        resetClip();
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(0, 0, 176, 208);
        canvasGraphics.drawImage(images[9], 88, 102, 3);
        // The logo image is released once drawn, so a later call reloads it through loadImage.
        images[9] = null;
        if (title) {
            canvasGraphics.setColor(0);
            canvasGraphics.setFont(Font.getFont(0, 0, 8));
            try {
                Image image = Image.createImage("/cprhom.png");
                canvasGraphics.drawImage(image, 88, 1, 17);
            } catch (Exception ex) {
                canvasGraphics.drawString("© 2006 Example Studio", 88, 0, 17);
            }
            canvasGraphics.drawString("www.examplestudio.example", 88, 204, 33);
            return;
        }
        cod3le.soundPlayer.clear();
    }

    private static void showSplash() {
        loadImage(10);
        setState(21, -1, -1);
        resetClip();
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 176, 208);
        canvasGraphics.drawImage(images[10], 88, 51, 3);
        images[10] = null;
        // Draws the font's text block over the lower part of the splash. The numbers are the
        // position and box passed to TextRenderer.
        fonts[0].drawTextBlock(canvasGraphics, 91, 88, 153, 176, 3);
    }

    private static void showBriefing() {
        loadImage(12);
        setState(22, -1, -1);
        resetClip();
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 176, 208);
        canvasGraphics.drawImage(images[12], 88, 102, 3);
        images[12] = null;
    }

    /**
     * Builds the main menu, then selects row index. setState clears menuItems and selectedIndex,
     * so both must be assigned after it. When hasUrl is set, string 88 becomes row 4 and the back
     * row moves to 5.
     */
    private static void openMenu(int index, boolean music) {
        setState(1, 7, -1);
        if (cod3le.hasUrl) {
            menuItems = new int[6];
            menuItems[4] = 88;
            backIndex = 5;
        } else {
            menuItems = new int[5];
            backIndex = 4;
        }
        menuItems[0] = 1;
        menuItems[1] = 79;
        menuItems[2] = 73;
        menuItems[3] = 74;
        menuItems[backIndex] = 2;
        selectedIndex = index;
        GameCore.redrawFlag = 1;
        // Music starts only when the caller asks for it, so returning from submenus keeps the
        // track that is already playing.
        if (soundOn && music) {
            cod3le.soundPlayer.playMusic(0, -1);
        }
    }

    /**
     * Two-row submenu with the second row selected by default. State 6 treats row 0 as the confirm
     * choice.
     */
    private static void showSubmenu() {
        setState(6, 7, 6);
        menuItems = new int[]{82, 83};
        selectedIndex = 1;
    }

    /**
     * Draws image 11 on a solid background. For labelId 9, it enters state 9 and draws string 89
     * wrapped to the screen width. Any other id enters state 10, which times out after 3 s.
     */
    private static void showMessage(int labelId) {
        loadImage(11);
        resetClip();
        canvasGraphics.setColor(7171438);
        canvasGraphics.fillRect(0, 0, 176, 208);
        canvasGraphics.drawImage(images[11], 88, 108, 3);
        images[11] = null;
        if (labelId == 9) {
            setState(9, 88, 6);
            byte[] bytes = fonts[0].toUtf8Bytes(GameCore.getString(89));
            fonts[0].wrapText(bytes, 176);
            fonts[0].drawBytes(canvasGraphics, bytes, 88, 1, 176, 208, 0, 17);
        } else {
            setState(10, 88, 2);
        }
        drawSoftKeys();
    }

    private static void showHelp() {
        setState(2, -1, 6);
        menuItems = null;
        scrollPos = 0;
        // Wraps help string 71 to menuWidth. listLength becomes the wrapped length that state 2
        // pages through.
        loadText(GameCore.getString(71), menuWidth);
    }

    /**
     * Lists string ids 66 to 66 + maxLevel, one row per unlocked level. For maxLevel 2, the rows
     * are 66, 67 and 68.
     */
    private static void showLevels(int index) {
        setState(3, 7, 6);
        menuItems = new int[maxLevel + 1];
        for (int i = 0; i <= maxLevel; i++) {
            menuItems[i] = 66 + i;
        }
        selectedIndex = index;
    }

    private static void showSoundMenu() {
        setState(4, 7, 6);
        menuItems = new int[1];
        if (soundOn) {
            menuItems[0] = 80;
        } else {
            menuItems[0] = 81;
        }
        selectedIndex = 0;
    }

    /**
     * Draws the loading background and returns the y where the level caption is drawn. On stage 1
     * it also frames the level intro image, whose name is built from GameCore.language + 1.
     */
    private static int drawLoadBar(int stage, Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        // The screen is cleared only when more than 2 s have passed since the previous call, so
        // quick successive steps draw on top of the last frame.
        if (System.currentTimeMillis() - lastTick > 2000L) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
        lastTick = System.currentTimeMillis();
        if (stage == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            try {
                Image image;
                int imageWidth = (image = Image.createImage(new StringBuffer("/levint").append(GameCore.language + 1).append(".png").toString())).getWidth();
                imageHeight = image.getHeight();
                // Centres a box 6 pixels wider than the image. The image sits 3 pixels inside, and
                // the box has a one-pixel lighter outline.
                int boxX = (176 - imageWidth >> 1) - 3;
                int boxW = imageWidth + 6;
                int boxH = imageHeight + 6;
                graphics.setColor(80, 64, 0);
                graphics.fillRect(boxX, 3, boxW, boxH);
                graphics.setColor(128, 96, 0);
                graphics.drawRect(boxX + 1, 4, boxW - 2, boxH - 2);
                graphics.drawImage(image, boxX + 3, 6, 20);
            } catch (Exception ex) {
            }
        }
        int barX;
        int barY;
        int barBottom;
        // Returns ((204 − imageHeight − 6) >> 1) + imageHeight + 6. For the default height of 80,
        // this is 59 + 86 = 145.
        return barBottom = (barY = (barX = 204 - imageHeight - 6) >> 1) + (imageHeight + 6);
    }

    /**
     * Runs one update of the current screen. Each state either reacts to a key by calling a show
     * method, which changes state, or redraws its frame. The clip is reset before and after,
     * because several steps narrow it.
     */
    public static void updateState() {
        resetClip();
        switch (screenState) {
            case 1:
                if (GameCore.keyPressed(2101280)) {
                    if (selectedIndex == 0) {
                        // With no unlocked levels beyond the first, the level list is skipped and
                        // loading starts at once.
                        if (maxLevel > 0) {
                            showLevels(0);
                            break;
                        } else {
                            startLoad();
                            break;
                        }
                    } else if (selectedIndex == 1) {
                        showSoundMenu();
                        break;
                    } else if (selectedIndex == 2) {
                        showHelp();
                        break;
                    } else if (selectedIndex == 3) {
                        showScore();
                        break;
                    } else if (selectedIndex == 4) {
                        // Row 4 is the back row only when there is no extra hasUrl row. Otherwise
                        // row 4 is the string-88 entry, which opens message 9.
                        if (backIndex == selectedIndex) {
                            showSubmenu();
                            break;
                        } else {
                            showMessage(9);
                            break;
                        }
                    } else if (selectedIndex == 5) {
                        showSubmenu();
                        break;
                    } else {
                        break;
                    }
                } else {
                    drawFrame(0);
                    break;
                }
            case 2: {
                if (GameCore.keyPressed(524288)) {
                    // A redrawFlag of 1 (as openMenu sets it) means help was opened from the main
                    // menu. Otherwise it came from the menu built by openMenuAt and returns there.
                    if (GameCore.redrawFlag == 1) {
                        openMenu(2, false);
                        break;
                    } else {
                        openMenuAt(2);
                        break;
                    }
                }
                boolean hasPrev = scrollPos > 0;
                boolean hasNext = scrollPos + pageStep < listLength;
                if (GameCore.keyPressed(8196) && hasPrev) {
                    scrollPos -= pageStep;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                } else if (GameCore.keyPressed(33024) && hasNext) {
                    scrollPos += pageStep;
                    // Clamps the last page so it ends exactly at the final line. For listLength 30
                    // and pageStep 13, scrollPos goes 0 → 13 → 17.
                    if (scrollPos + pageStep >= listLength) {
                        scrollPos = listLength - pageStep;
                    }
                }
                drawFrame(73);
                int top = 0;
                int areaHeight = pageStep * lineHeight;
                int areaTop;
                // Centres the text area vertically. For pageStep 13 and lineHeight 12, areaHeight
                // is 156 and areaTop is (204 − 156) >> 1 = 24.
                drawScrollbar(areaTop = 204 - areaHeight >> 1, areaHeight, hasPrev, hasNext);
                int totalHeight;
                // totalHeight is the number of scroll positions. When the text fits on one page,
                // it is not positive and no thumb sprite is drawn.
                if ((totalHeight = listLength - pageStep + 1) > 0) {
                    int thumbStep;
                    // Uses 16.16 fixed point so the thumb moves by fractions of a pixel per line.
                    // For areaHeight 156, textOffset 8, totalHeight 18 and scrollPos 13, this
                    // gives 148 · 13 / 18 → 106 pixels.
                    int thumbOffset = (thumbStep = (areaHeight - textOffset << 16) / totalHeight) * scrollPos >> 16;
                    GameCore.drawSprite(1975, menuCenterX, areaTop + thumbOffset, 0, 8, false, -1);
                }
                canvasGraphics.setClip(0, areaTop, 176, areaHeight);
                // The pixel offset into the wrapped text is lineHeight · scrollPos, so paging
                // moves by whole lines.
                fonts[0].drawBytes(canvasGraphics, textData, menuLeft, areaTop, menuWidth, areaHeight, lineHeight * scrollPos, 20);
                break;
            }
            case 3:
                if (GameCore.keyPressed(2101280)) {
                    // The chosen row index is stored in GameCore.language, which the loading
                    // screen uses to pick the intro image, the tileset and the caption string.
                    GameCore.language = selectedIndex;
                    startLoad();
                    break;
                } else if (GameCore.keyPressed(524288)) {
                    openMenu(0, false);
                    break;
                } else {
                    drawFrame(76);
                    break;
                }
            case 4:
                if (GameCore.keyPressed(2101280)) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        menuItems[0] = 80;
                        cod3le.soundPlayer.playMusic(0, -1);
                    } else {
                        menuItems[0] = 81;
                        cod3le.soundPlayer.stopAll();
                    }
                    saveSettings();
                    break;
                } else if (GameCore.keyPressed(524288)) {
                    openMenu(1, false);
                    break;
                } else {
                    drawFrame(79);
                    break;
                }
            case 5:
                if (GameCore.keyPressed(524288)) {
                    openMenu(3, false);
                    break;
                } else {
                    int fullHeight;
                    int scrollDelta;
                    // Text that fits is centred and closes after 3 s. Longer text waits 2 s, then
                    // moves up 2 pixels per update and closes one line height after its end has
                    // scrolled in.
                    if ((fullHeight = listLength * lineHeight) < listHeight) {
                        if (GameCore.currentTime - stateStart > 3000L) {
                            openMenu(3, false);
                            break;
                        } else {
                            // Centring offset: half of the unused height. For listHeight 170 and
                            // fullHeight 120, it is 25.
                            scrollDelta = listHeight - fullHeight >> 1;
                        }
                    } else {
                        if (GameCore.currentTime - stateStart > 2000L) {
                            scrollOffset += 2;
                        }
                        int overflow = fullHeight - listHeight;
                        if (scrollOffset > overflow + lineHeight) {
                            openMenu(3, false);
                            break;
                        } else {
                            if (scrollOffset > overflow) {
                                // Once scrolling passes the overflow, the text holds at its end
                                // for one more line height before the menu returns.
                                scrollDelta = -overflow;
                            } else {
                                scrollDelta = -scrollOffset;
                            }
                        }
                    }
                    drawFrame(74);
                    int topY = lineHeight + 4 + 1;
                    canvasGraphics.setClip(0, topY, 176, listHeight);
                    canvasGraphics.setColor(16777215);
                    // Passes topY − scrollDelta as the offset argument. A positive scrollDelta
                    // from a negative starting scrollOffset therefore shows the text lower at
                    // first.
                    fonts[0].drawBytes(canvasGraphics, textData, 88, topY, 176, listHeight, topY - scrollDelta, 17);
                    break;
                }
            case 6:
                if (GameCore.keyPressed(2101280)) {
                    // A redrawFlag of 1 means the submenu came from the main menu: row 0 leaves
                    // the game (through the state-10 message when buyOnExit is set), and any other
                    // row returns to the back row. Otherwise row 0 restarts at the main menu with
                    // music.
                    if (GameCore.redrawFlag == 1) {
                        if (selectedIndex == 0) {
                            if (cod3le.buyOnExit) {
                                showMessage(10);
                                break;
                            } else {
                                showTitle(true);
                                break;
                            }
                        } else {
                            openMenu(backIndex, false);
                            break;
                        }
                    } else if (selectedIndex == 0) {
                        openMenu(0, true);
                        break;
                    } else {
                        openMenuAt(3);
                        break;
                    }
                } else if (GameCore.keyPressed(524288)) {
                    if (GameCore.redrawFlag == 1) {
                        openMenu(backIndex, false);
                        break;
                    } else {
                        openMenuAt(3);
                        break;
                    }
                } else {
                    drawFrame(5);
                    break;
                }
            case 7:
                if (GameCore.keyPressed(2101280)) {
                    if (selectedIndex == 0) {
                        startLoad();
                        break;
                    } else {
                        openMenu(0, true);
                        break;
                    }
                } else {
                    drawFrame(86);
                    break;
                }
            case 9:
                if (GameCore.keyPressed(2101280)) {
                    // Sets cod3le.started and stops the main loop by clearing GameCore.running.
                    cod3le.started = true;
                    GameCore.running = false;
                    break;
                } else if (GameCore.keyPressed(524288)) {
                    openMenu(4, false);
                    break;
                } else {
                    break;
                }
            case 10:
                if (GameCore.keyPressed(2101280)) {
                    cod3le.started = true;
                    GameCore.running = false;
                    break;
                } else if (GameCore.keyPressed(524288) || GameCore.currentTime - stateStart > 3000L) {
                    GameCore.running = false;
                    break;
                } else {
                    break;
                }
            case 11:
                if (GameCore.currentTime - stateStart > 5000L) {
                    openMenu(0, true);
                    break;
                } else {
                    drawFrame(-1);
                    resetClip();
                    // The message is centred vertically: (204 − lineHeight) >> 1, with a
                    // top-centre anchor.
                    drawText(GameCore.getString(90), 88, 204 - lineHeight >> 1, 17);
                    break;
                }
            case 12:
                // The menu background is dropped while loading, so its memory is free for level
                // images.
                menuBackground = null;
                // Each update does one step, so the bar can be redrawn between loads. Steps 0 to
                // loadOrder.length run, and the step after them finishes loading.
                if (loadStep <= loadOrder.length) {
                    boolean loaded = false;
                    if (loadStep == 0) {
                        if (images[0] == null) {
                            try {
                                if (GameCore.language == 3) {
                                    images[0] = Image.createImage("/tileset_02.png");
                                } else {
                                    images[0] = Image.createImage("/tileset_01.png");
                                }
                                loaded = true;
                            } catch (Exception ex) {
                                System.out.println("tile load failed");
                            }
                        } else {
                            loaded = true;
                        }
                    } else {
                        short imageId;
                        if (!(loaded = loadImage(imageId = loadOrder[loadStep - 1]))) {
                            System.out.println(new StringBuffer(" Load image ").append(imageId).append(" failed").toString());
                        }
                    }
                    // A failed load leaves loadStep unchanged, so the same step is retried on the
                    // next update.
                    if (!loaded) {
                        break;
                    }
                    loadStep ++;
                    int barY = drawLoadBar(loadStep, canvasGraphics);
                    resetClip();
                    fonts[0].drawString(canvasGraphics, GameCore.getString(66 + GameCore.language), 88, barY, 33);
                    barY += 2;
                    int barStep;
                    int barWidth;
                    // Each step adds 160 / 7 = 22 pixels. Because 22 · 7 is only 154, the width is
                    // forced to the full 160 at the last image step and beyond.
                    if ((barWidth = (barStep = 160 / loadOrder.length) * loadStep) > 160 || loadStep == loadOrder.length) {
                        barWidth = 160;
                    }
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.drawRect(7, barY, 161, 8);
                    canvasGraphics.setColor(13421772);
                    canvasGraphics.fillRect(8, barY + 1, barWidth, 7);
                    break;
                }
                // All steps are done: the game state is cleared, then assets are loaded and
                // prepared before the wait below.
                GameCore.clearState();
                GameCore.loadAssets();
                GameCore.prepare();
                // Keep the loading screen visible for at least 1.5 s after the last bar update
                do {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                } while (System.currentTimeMillis() - lastTick < 1500L);
                break;
            case 13:
                if (GameCore.keyPressed(2101280)) {
                    switch (selectedIndex) {
                        case 0:
                            GameCore.menuActive = false;
                            break;
                        case 1:
                            soundOn = !soundOn;
                            // The sound row here is row 1, so the in-game menu updates
                            // menuItems[1] in place instead of rebuilding the list.
                            menuItems[1] = soundOn ? 80 : 81;
                            saveSettings();
                            break;
                        case 2:
                            showHelp();
                            break;
                        case 3:
                            showSubmenu();
                            break;
                        default:
                            break;
                    }
                    break;
                } else {
                    drawFrame(3);
                    break;
                }
            case 14:
                if (GameCore.keyPressed(2101280)) {
                    openMenu(0, true);
                    break;
                } else {
                    drawFrame(3);
                    break;
                }
            case 20:
                // The first update after startApp builds every font from fontPaths. Only after
                // that is lineHeight known, so layoutMenu must run here before any menu is drawn.
                // The 3 s timer counts from setState, so font building time is included.
                if (fonts[0] == null) {
                    for (int fi = 0; fi < fontPaths.length; fi++) {
                        fonts[fi] = new TextRenderer(fontPaths[fi]);
                        fonts[fi].setInput(GameCore.fontData, 0);
                    }
                    lineHeight = fonts[0].getLineHeight();
                    layoutMenu();
                } else if (GameCore.currentTime - stateStart > 3000L) {
                    if (titleFlag) {
                        GameCore.running = false;
                    } else {
                        showSplash();
                    }
                }
                break;
            case 21:
                if (GameCore.currentTime - stateStart > 3000L) {
                    showBriefing();
                }
                break;
            case 22:
                if (GameCore.currentTime - stateStart > 3000L) {
                    showLanguageMenu();
                }
                break;
            case 23: {
                // When buyOnExit is set, the quit label is blanked and the quit key does nothing,
                // so a language must be chosen.
                int hasBack = 1;
                if (cod3le.buyOnExit) {
                    hasBack = 0;
                }
                canvasGraphics.setColor(0);
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.fillRect(0, 0, 176, 208);
                canvasGraphics.setColor(16777215);
                String rightText = selectLabels[languageIndex];
                String leftText = quitLabels[languageIndex];
                if (hasBack == 0) {
                    leftText = "";
                }
                canvasGraphics.drawString(leftText, 1, 203, 36);
                canvasGraphics.drawString(rightText, 175, 203, 40);
                int pressed;
                // 41220 is 33024 | 8196, the two masks used for next and previous elsewhere.
                // pressed is zero only when neither key is down, which re-arms keyReleased.
                if ((pressed = 41220 & GameCore.keyState) == 0) {
                    keyReleased = true;
                }
                if (pressed > 0 && keyReleased) {
                    // Only an exact match moves the selection, so holding both keys together
                    // changes nothing.
                    if (pressed == 33024) {
                        languageIndex ++;
                    }
                    if (pressed == 8196) {
                        languageIndex --;
                    }
                    keyReleased = false;
                }
                // Wraps in both directions, so stepping back from the first language selects the
                // last one.
                if (languageIndex < 0) {
                    languageIndex = selectLabels.length - 1;
                }
                if (languageIndex >= selectLabels.length) {
                    languageIndex = 0;
                }
                int rowHeight;
                // Spaces six rows over nine slots: rowHeight = 204 / 9 = 22, with rows at y = 22,
                // 44, … 132.
                int rowY = rowHeight = 204 / (languageNames.length + 3);
                for (int row = 0; row < languageNames.length; row++) {
                    if (row == languageIndex) {
                        canvasGraphics.setColor(16777215);
                    } else {
                        canvasGraphics.setColor(32768);
                    }
                    canvasGraphics.drawString(languageNames[row], 88, rowY, 17);
                    rowY += rowHeight;
                }
                // 2625568 is 2101280 | 524288. The 524288 bit takes precedence and goes back to
                // the title when allowed. Any other bit of the mask confirms the language and
                // opens the main menu.
                if ((GameCore.keyState & 2625568) > 0) {
                    if ((GameCore.keyState & 524288) > 0) {
                        if (hasBack != 0) {
                            showTitle(true);
                            // Returns at once, because showTitle has already drawn a full screen
                            // that the trailing clip reset would not affect.
                            return;
                        }
                    } else {
                        GameCore.setLanguage(languageIndex);
                        openMenu(0, true);
                    }
                }
                break;
            }
            default:
                break;
        }
        resetClip();
    }

    private static void showScore() {
        setState(5, -1, 6);
        // Builds the scrolling text from string 87, the version, a blank line and string 92,
        // wrapped to 174 pixels.
        loadText(new StringBuffer(String.valueOf(GameCore.getString(87))).append(" ").append(cod3le.version).append("\n\n").append(GameCore.getString(92)).toString(), 174);
        // Starts two lines and a gap below the resting position. For lineHeight 12, that is −28,
        // so about 14 scroll steps pass before the text reaches its normal position.
        scrollOffset = -(lineHeight + 4 + lineHeight);
    }

    /**
     * Moves the selection on the next and previous keys with wrap-around, then draws a window of
     * up to visibleCount rows centred on the selection. The selected row also gets sprite 1975 at
     * menuCenterX.
     */
    private static void drawMenuList() {
        int length = menuItems.length;
        int visible;
        if ((visible = visibleCount) > length) {
            visible = length;
        }
        if (GameCore.keyPressed(33024)) {
            selectedIndex++;
            if (selectedIndex == length) {
                selectedIndex = 0;
            }
        } else if (GameCore.keyPressed(8196)) {
            if (selectedIndex == 0) {
                selectedIndex = length - 1;
            } else {
                selectedIndex--;
            }
        }
        resetClip();
        int start;
        // Keeps the selection in the middle of the window where possible. For 6 items, 5 visible
        // and selection 5, start = 3, which is clamped to 6 − 5 = 1.
        if ((start = selectedIndex - (visible >> 1)) < 0) {
            start = 0;
        } else if (start + visible > length) {
            start = length - visible;
        }
        // The last row has no trailing gap. For 5 rows with lineHeight 12, this is 5 · 16 − 4 = 76
        // pixels, centred from y = 64.
        int listPixels = visible * (lineHeight + 4) - 4;
        int y;
        drawScrollbar(y = 204 - listPixels >> 1, listPixels, start > 0, start + visible < length);
        int drawn = 0;
        do {
            if (drawn >= visible || start >= length) {
                return;
            }
            if (start == selectedIndex) {
                drawText(GameCore.getString(menuItems[start]), menuLeft, y, 20);
                GameCore.drawSprite(1975, menuCenterX, y + (lineHeight >> 1) - (textOffset >> 1), 0, 8, false, -1);
                resetClip();
            } else {
                drawText(GameCore.getString(menuItems[start]), menuLeft, y, 20);
            }
            y += lineHeight + 4;
            start++;
            drawn++;
        } while (true);
    }

    /**
     * Draws a one-pixel vertical line at menuCenterX. Only when bit 4 of GameCore.inputFlags is
     * set, it adds triangles 3, 5 and 7 pixels wide at either end to show that more rows lie above
     * or below.
     */
    private static void drawScrollbar(int top, int height, boolean above, boolean below) {
        resetClip();
        canvasGraphics.setColor(176, 164, 161);
        canvasGraphics.fillRect(menuCenterX, top, 1, height);
        if ((GameCore.inputFlags & 4) != 0) {
            for (int step = 1; step < 4; step++) {
                int width = (step << 1) + 1;
                if (above) {
                    canvasGraphics.fillRect(menuCenterX - step, top + step, width, 1);
                }
                if (below) {
                    canvasGraphics.fillRect(menuCenterX - step, top + height - 1 - step, width, 1);
                }
            }
        }
    }

    /**
     * Switches the screen and resets the list, the selection and the timer. The label ids go to
     * the right and left soft keys, in that order. Callers must fill menuItems and selectedIndex
     * after this call, because it clears them.
     */
    private static void setState(int newState, int rightId, int leftId) {
        menuItems = null;
        System.gc();
        screenState = newState;
        selectedIndex = 0;
        GameCore.refresh();
        leftLabelId = leftId;
        rightLabelId = rightId;
        stateStart = System.currentTimeMillis();
    }

    private static void resetScreen() {
        menuItems = null;
        GameCore.resetTime = System.currentTimeMillis();
        GameCore.refresh();
        System.gc();
    }

    private static void drawText(String text, int x, int y, int anchor) {
        fonts[0].drawString(canvasGraphics, text, x, y, anchor);
    }

    /**
     * Stops the music, drops the tileset so step 0 reloads it for the current language, and enters
     * the loading state from step 0.
     */
    public static void startLoad() {
        cod3le.soundPlayer.stopMusic();
        images[0] = null;
        setState(12, -1, -1);
        resetScreen();
        loadStep = 0;
        GameCore.redrawFlag = 1;
    }

    /**
     * Enters the language picker without touching the soft-key labels or menuItems, since state 23
     * draws its own labels.
     */
    private static void showLanguageMenu() {
        screenState = 23;
        selectedIndex = 0;
        GameCore.refresh();
        stateStart = System.currentTimeMillis();
        selectedIndex = 0;
    }

    public static void loadText(String text, int width) {
        textData = fonts[0].toUtf8Bytes(text);
        // listLength holds what wrapText returns for the width given. The help and score states
        // treat it as the number of wrapped lines.
        listLength = fonts[0].wrapText(textData, width);
        try {
            System.out.println(new String(textData, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true if the image is already loaded or loads now. A failed load leaves the slot
     * null, so a later call tries again.
     */
    private static boolean loadImage(int index) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(new StringBuffer("/").append(imageNames[index - 1]).append(".png").toString());
            } catch (Exception ex) {
                System.out.println(new StringBuffer("Failed to load ").append(imageNames[index - 1]).append(".png").toString());
                return false;
            }
        }
        return true;
    }

    private static void drawBackground(Graphics graphics) {
        // Whenever the main menu is drawn, images 0 to 3 are released.
        if (screenState == 1) {
            images[0] = null;
            images[2] = null;
            images[1] = null;
            images[3] = null;
        }
        // While the tileset is loaded, the menu background is not shown, and drawFrame fills the
        // body with a solid colour instead.
        if (images[0] != null) {
            menuBackground = null;
            return;
        }
        if (screenState == 12) {
            menuBackground = null;
        } else {
            try {
                // The background is loaded once and reused. If loading fails, nothing is drawn and
                // the solid fill in drawFrame covers the body.
                if (menuBackground == null) {
                    menuBackground = Image.createImage("/menubg.png");
                }
            } catch (Exception ex) {
                return;
            }
            graphics.drawImage(menuBackground, 0, 0, 20);
        }
    }

    /**
     * Draws the shared layout: a black header lineHeight + 4 tall, white rules, the body and a
     * black footer to the bottom. For lineHeight 12, the body runs from y 17 to 186. It then draws
     * the title, the soft keys and the list, if any.
     */
    private static void drawFrame(int titleId) {
        resetClip();
        drawBackground(canvasGraphics);
        int top = lineHeight + 4;
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 176, top);
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(0, top, 176, 1);
        top++;
        canvasGraphics.setColor(4866093);
        int bodyH = 204 - top - lineHeight - 4 - 1;
        // The body is filled only when there is no background image, so the image is not painted
        // over.
        if (menuBackground == null) {
            canvasGraphics.fillRect(0, top, 176, bodyH);
        }
        int bottomTop = top + bodyH;
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(0, bottomTop, 176, 1);
        bottomTop++;
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, bottomTop, 176, 208 - bottomTop);
        if (titleId != -1) {
            drawCenteredText(GameCore.getString(titleId));
        }
        drawSoftKeys();
        if (menuItems != null) {
            drawMenuList();
        }
    }

    private static void drawSoftKeys() {
        if (leftLabelId != -1) {
            fonts[0].drawString(canvasGraphics, GameCore.getString(leftLabelId), 1, 192, 36);
        }
        if (rightLabelId != -1) {
            fonts[0].drawString(canvasGraphics, GameCore.getString(rightLabelId), 175, 192, 40);
        }
    }

    private static void drawCenteredText(String text) {
        resetClip();
        fonts[0].drawString(canvasGraphics, text, 88, 2, 17);
    }

    // Record layout: format marker 6, sound flag, highest unlocked level
    private static void loadSettings() {
        Object unused = null;
        byte[] data = (byte[]) null;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("save", false)) != null) {
                int numRecords;
                if ((numRecords = store.getNumRecords()) > 0) {
                    data = store.getRecord(1);
                }
                store.closeRecordStore();
                if (data[0] != 6) {
                    resetSettings();
                } else {
                    soundOn = data[1] == 1;
                    maxLevel = data[2];
                }
            } else {
                resetSettings();
            }
        } catch (RecordStoreNotFoundException ex) {
            resetSettings();
        } catch (Exception ex) {
            resetSettings();
        }
    }

    private static void resetSettings() {
        maxLevel = 0;
        soundOn = true;
        saveSettings();
    }

    /**
     * Writes the three-byte record. A store that already has records is deleted and recreated, so
     * the single record is always record 1, which loadSettings reads. Failures are ignored and the
     * settings stay only in memory.
     */
    public static void saveSettings() {
        byte[] data;
        (data = new byte[3])[0] = 6;
        data[1] = (byte)(soundOn ? 1 : 0);
        data[2] = maxLevel;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("save", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.closeRecordStore();
                RecordStore.deleteRecordStore("save");
                (store = RecordStore.openRecordStore("save", true)).addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Restores the clip to the full 176×208 screen, which drawing calls narrow while showing
     * scrolling text.
     */
    static void resetClip() {
        canvasGraphics.setClip(0, 0, 176, 208);
        canvasGraphics.clipRect(0, 0, 176, 208);
    }

    static void showOptions() {
        GameCore.redrawFlag = 1;
        // Two-row screen in state 7: row 0 starts loading, and row 1 goes back to the main menu
        // with music.
        setState(7, 7, -1);
        menuItems = new int[]{85, 77};
    }

    static void showPrompt() {
        GameCore.redrawFlag = 1;
        setState(11, -1, -1);
    }

    /**
     * Builds the four-row menu of state 13. Row 1 shows the current sound setting, and state 13
     * toggles it in place.
     */
    static void openMenuAt(int index) {
        setState(13, 7, -1);
        menuItems = new int[]{78, 80, 73, 77};
        if (!soundOn) {
            menuItems[1] = 81;
        }
        selectedIndex = index;
    }

    static void showQuitConfirm() {
        // Ignored during the startup states (20 and above), so the startup sequence cannot be
        // replaced by this screen.
        if (screenState < 20) {
            setState(14, 7, -1);
            menuItems = new int[]{78};
            selectedIndex = 0;
        }
    }

    /**
     * Plays sound effect soundId only while sound is enabled in the settings.
     */
    static void playSound(int soundId) {
        if (soundOn) {
            cod3le.soundPlayer.playSound2(soundId);
        }
    }
}

/*
 * Runs the main menu: it loads and releases the background, title and word images, scrolls a tiled
 * bottom layer, twinkles a fixed set of star pixels, and draws three labels stacked around the
 * current choice. The choices form a cycle of seven entries, 0..6, except that entry 0 is left out
 * when the canvas has no save. selectedIndex and the three reelFrames move in step, so the middle
 * label shows the current entry with its neighbours above and below. Confirming a choice writes
 * GameCanvas.nextState. loadImages must run before update or render, since both read the loaded
 * layers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    // Reference to the host canvas
    public static GameCanvas game;
    /**
     * The current menu entry: 0..6 with a save and 1..6 without. It is static and shared, and each
     * constructor resets it.
     */
    public static int selectedIndex;

    // Background layers
    public Image mapLayer0;
    public Image mapLayer1;

    // Indices into the menu label table and the word sprite rows (0..6)
    public int[] reelFrames = new int[3];

    // Scroll offset of the tiled bottom background layer
    public int scrollOffset;

    // Sparkle star animation state
    public int[] starTargets = new int[GameData.starPositions.length >> 1];
    /**
     * One target and one timer per (x, y) pair in GameData.starPositions, so 13 of each. A star
     * stays dark until its timer reaches its target.
     */
    public int[] starTimers  = new int[GameData.starPositions.length >> 1];

    /**
     * With a save the reels start at entries 6, 0, 1 around entry 0; without one they start at 6,
     * 1, 2 around entry 1, because entry 0 is then left out of the cycle.
     */
    public MenuScreen(GameCanvas canvas) {
        game = canvas;
        this.scrollOffset = 0;
        if (canvas.hasSave) {
            this.reelFrames[0] = 6;
            this.reelFrames[1] = 0;
            this.reelFrames[2] = 1;
            selectedIndex      = 0;
        } else {
            this.reelFrames[0] = 6;
            this.reelFrames[1] = 1;
            this.reelFrames[2] = 2;
            selectedIndex      = 1;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Image management                                                     */
    /* ------------------------------------------------------------------ */

    public final void releaseImages() {
        // Drops the menu's own layers and the shared title and word images, so the garbage
        // collector can reclaim them before another screen loads its art.
        this.mapLayer0 = null;
        this.mapLayer1 = null;
        game.wordImage  = null;
        game.wordImage2 = null;
        game.titleImage = null;
        System.gc();
    }

    public final void loadImages() {
        // The canvas frees its images first. The menu art is then loaded only when mapLayer0 is
        // null, so a second call without releaseImages keeps the current layers.
        game.releaseImages();
        if (this.mapLayer0 == null) {
            System.gc();
            this.mapLayer0 = GameCanvas.imageLoader.loadImage("baseMap0");
            this.mapLayer1 = GameCanvas.imageLoader.loadImage("baseMap1");
            // The title image name carries the language index as a suffix; the word reel sheets
            // are loaded here only for language index 1.
            game.titleImage = GameCanvas.imageLoader.loadImage("kungfu" + game.langIndex);
            if (game.langIndex == 1) {
                game.wordImage  = GameCanvas.imageLoader.loadImage("word4");
                game.wordImage2 = GameCanvas.imageLoader.loadImage("word41");
            }
        }
        // Each star gets a fresh flash target, raised to at least 10 frames, and a random starting
        // count toward it.
        for (int i = 0; i < this.starTargets.length; i++) {
            this.starTargets[i] = MenuDrawer.randomInt(50);
            if (this.starTargets[i] < 10) {
                this.starTargets[i] = 10;
            }
            this.starTimers[i]  = MenuDrawer.randomInt(30);
        }
        // Coming back from a loaded scene frees the current level's stage through sceneHost and
        // clears the flag, so this release happens once per loaded scene.
        if (GameCanvas.sceneLoaded) {
            if (GameCanvas.sceneHost != null) {
                GameCanvas.sceneHost.releaseStage(GameCanvas.levelOrder[GameCanvas.currentLevel]);
                GameCanvas.sceneHost = null;
            }
            GameCanvas.sceneLoaded = false;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Update / animate                                                     */
    /* ------------------------------------------------------------------ */

    public final int update() {
        // The menu track starts only when sound is on and soundMode is not already 1; setting
        // soundMode to 1 stops later frames from restarting it.
        if (game.soundOn && game.soundMode != 1) {
            GameCanvas.soundPlayer.selectTrack(0);
            GameCanvas.soundPlayer.setVolume(game.volume);
            GameCanvas.soundPlayer.play(-1);
            game.soundMode = 1;
        }
        // Scrolls the bottom layer by one pixel per call; the return value is always -1.
        this.advanceScroll();
        return -1;
    }

    public final void advanceScroll() {
        ++this.scrollOffset;
        // The wrap is by equality, so scrollOffset runs through 0..width-1 of mapLayer1, and
        // mapLayer1 must be loaded before the first call.
        if (this.scrollOffset == this.mapLayer1.getWidth()) {
            this.scrollOffset = 0;
        }
    }

    /* ------------------------------------------------------------------ */
    /* Rendering                                                            */
    /* ------------------------------------------------------------------ */

    public final void drawBackground(Graphics graphics) {
        graphics.drawImage(this.mapLayer0, 0, 0, 0);
        // Three copies of the bottom layer are laid side by side, shifted left by scrollOffset and
        // aligned to the bottom of the 320-pixel screen. Example: a 100-pixel-wide layer at offset
        // 30 is drawn at x -30, 70 and 170.
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(this.mapLayer1,
                    this.mapLayer1.getWidth() * i - this.scrollOffset,
                    320 - this.mapLayer1.getHeight(), 0);
        }
        // Anchor 17 (HCENTER|TOP) centres the title on x 120, the middle of the 240-pixel screen.
        graphics.drawImage(game.titleImage, 120, 3, 17);
    }

    public final void render(Graphics graphics) {
        // Full-screen black background
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        this.drawBackground(graphics);
        this.drawStars(graphics);

        // Banner behind the menu labels
        graphics.drawImage(game.bannerImage, 0,
                       (320 - game.bannerImage.getHeight() >> 1) + 1, 0);

        // Shift binds more loosely than minus, so the labels sit 25 pixels above, at, and 26
        // pixels below (320 - bannerHeight) / 2. Example: a 60-pixel banner puts them at y 105,
        // 130 and 156, with the banner itself at 131.
        if (game.langIndex == 0) {
            // Bitmap font labels
            GameCanvas.fontRenderer.drawStringWithImage(graphics,
                    MenuText.labels[game.langIndex][this.reelFrames[0]], 120,
                    (320 - game.bannerImage.getHeight() >> 1) - 25, 17,
                    GameCanvas.fontImageSmall, 13, 23);
            // Language 0 draws the MenuText labels with the bitmap font in 13 by 23 cells: the
            // middle label uses fontImageLight and its neighbours use fontImageSmall.
            GameCanvas.fontRenderer.drawStringWithImage(graphics,
                    MenuText.labels[game.langIndex][this.reelFrames[1]], 120,
                    320 - game.bannerImage.getHeight() >> 1, 17,
                    GameCanvas.fontImageLight, 13, 23);
            GameCanvas.fontRenderer.drawStringWithImage(graphics,
                    MenuText.labels[game.langIndex][this.reelFrames[2]], 120,
                    (320 - game.bannerImage.getHeight() >> 1) + 26, 17,
                    GameCanvas.fontImageSmall, 13, 23);

        } else {
            // Sprite-sheet word reels (12 rows per sheet)
            // Top reel
            graphics.setClip(240 - game.wordImage2.getWidth() >> 1,
                         (320 - game.bannerImage.getHeight() >> 1) - 25 + 1,
                         game.wordImage2.getWidth(),
                         game.wordImage2.getHeight() / 12);
            // Each word sheet holds 12 rows. The clip shows one row, and the sheet, centred at
            // (240 - width) / 2, is drawn shifted up by reelFrames * height / 12 so that the
            // wanted row lands in the clip; e.g. with a 240-pixel sheet, frame 3 shifts it up 60
            // pixels.
            graphics.drawImage(game.wordImage2,
                           240 - game.wordImage2.getWidth() >> 1,
                           (320 - game.bannerImage.getHeight() >> 1) - 25 + 1
                               - this.reelFrames[0] * game.wordImage2.getHeight() / 12,
                           0);
            // Middle (selected) reel
            graphics.setClip(240 - game.wordImage.getWidth() >> 1,
                         (320 - game.bannerImage.getHeight() >> 1) + 1,
                         game.wordImage.getWidth(),
                         game.wordImage.getHeight() / 12);
            // The middle row uses wordImage and the outer rows use wordImage2, each with the same
            // one-row clip and shift.
            graphics.drawImage(game.wordImage,
                           240 - game.wordImage.getWidth() >> 1,
                           (320 - game.bannerImage.getHeight() >> 1) + 1
                               - this.reelFrames[1] * game.wordImage.getHeight() / 12,
                           0);
            // Bottom reel
            graphics.setClip(240 - game.wordImage2.getWidth() >> 1,
                         (320 - game.bannerImage.getHeight() >> 1) + 26 + 1,
                         game.wordImage2.getWidth(),
                         game.wordImage2.getHeight() / 12);
            graphics.drawImage(game.wordImage2,
                           240 - game.wordImage2.getWidth() >> 1,
                           (320 - game.bannerImage.getHeight() >> 1) + 26 + 1
                               - this.reelFrames[2] * game.wordImage2.getHeight() / 12,
                           0);
        }

        // The soft key label is drawn last, so it sits above the rest of the menu.
        MenuDrawer.drawSoftKey(graphics, game.softKeyImage, 1);
    }

    /**
     * Each star counts frames up to its target, then shows a 2 by 2 pixel for three frames, in one
     * colour, then a second colour, then the first again, before it draws a new target. Example:
     * with target 12 the star is drawn while its timer is 12, 13 and 14; after the reset the timer
     * is incremented to 1, not 0.
     */
    private void drawStars(Graphics graphics) {
        for (int i = 0; i < GameData.starPositions.length >> 1; i++) {
            if (this.starTimers[i] >= this.starTargets[i]) {
                graphics.setClip(0, 0, 240, 320);
                if (this.starTimers[i] == this.starTargets[i]) {
                    graphics.setColor(8684419);
                } else if (this.starTimers[i] == this.starTargets[i] + 1) {
                    graphics.setColor(16777215);
                } else if (this.starTimers[i] == this.starTargets[i] + 2) {
                    graphics.setColor(8684419);
                }
                graphics.fillRect(GameData.starPositions[i * 2],
                              GameData.starPositions[i * 2 + 1], 2, 2);
                // On the third flash frame the star picks a new target, again at least 10.
                if (this.starTimers[i] == this.starTargets[i] + 2) {
                    this.starTargets[i] = MenuDrawer.randomInt(50);
                    if (this.starTargets[i] < 10) {
                        this.starTargets[i] = 10;
                    }
                    this.starTimers[i] = 0;
                }
                this.starTimers[i]++;
            } else {
                this.starTimers[i]++;
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /* Input handling                                                       */
    /* ------------------------------------------------------------------ */

    public final void handleKey(int keyCode) {
        // Codes 2 and 8 come from KeyCodeMapper, and 50 and 56 are KEY_NUM2 and KEY_NUM8, so both
        // the mapped codes and the digit keys move the selection.
        switch (keyCode) {
            case 2:
            case 50: {
                // UP
                if (game.hasSave) {
                    // Up wraps from the first entry to 6: from 0 with a save, from 1 without.
                    if (MenuScreen.selectedIndex > 0) {
                        --MenuScreen.selectedIndex;
                    } else {
                        MenuScreen.selectedIndex = 6;
                    }
                } else if (MenuScreen.selectedIndex > 1) {
                    --MenuScreen.selectedIndex;
                } else {
                    MenuScreen.selectedIndex = 6;
                }
                // The three reels step with the same wrap rule, which keeps reelFrames[1] equal to
                // selectedIndex and the outer reels one entry to either side. Example without a
                // save: reels 1, 2, 3 around entry 2 become 6, 1, 2 after up.
                for (int i = 0; i < 3; i++) {
                    if (game.hasSave) {
                        if (this.reelFrames[i] > 0) {
                            --this.reelFrames[i];
                        } else {
                            this.reelFrames[i] = 6;
                        }
                    } else if (this.reelFrames[i] > 1) {
                        --this.reelFrames[i];
                    } else {
                        this.reelFrames[i] = 6;
                    }
                }
                break;
            }
            case 8:
            case 56: {
                // DOWN
                if (game.hasSave) {
                    // Down wraps from 6 back to 0 with a save, or to 1 without.
                    if (MenuScreen.selectedIndex < 6) {
                        ++MenuScreen.selectedIndex;
                    } else {
                        MenuScreen.selectedIndex = 0;
                    }
                } else if (MenuScreen.selectedIndex < 6) {
                    ++MenuScreen.selectedIndex;
                } else {
                    MenuScreen.selectedIndex = 1;
                }
                // Example with a save: reels 5, 6, 0 around entry 6 become 6, 0, 1, and
                // selectedIndex becomes 0.
                for (int i = 0; i < 3; i++) {
                    if (game.hasSave) {
                        if (this.reelFrames[i] < 6) {
                            ++this.reelFrames[i];
                        } else {
                            this.reelFrames[i] = 0;
                        }
                    } else if (this.reelFrames[i] < 6) {
                        ++this.reelFrames[i];
                    } else {
                        this.reelFrames[i] = 1;
                    }
                }
                break;
            }
            // Code 10 confirms the choice. KeyCodeMapper produces it from -6 and -21, and also
            // from -5 or KEY_NUM5 when keyProfile is not 110, -5 or -16.
            case 10: {
                switch (MenuScreen.selectedIndex) {
                    case 0: {
                        GameCanvas.nextState = -15;
                        break;
                    }
                    case 1: {
                        // Entry 1 leads to a different state depending on whether a save exists.
                        if (!game.hasSave) {
                            GameCanvas.nextState = -17;
                        } else {
                            GameCanvas.nextState = -24;
                        }
                        break;
                    }
                    case 2: {
                        // Entries 2 to 6 open a panel: before the state change they set panelOpen,
                        // start panelSize at 0 and clear inputReady; entry 2 also clears
                        // fromResult.
                        game.panelOpen      = true;
                        game.panelSize      = 0;
                        game.inputReady     = false;
                        game.fromResult     = false;
                        GameCanvas.nextState = -18;
                        break;
                    }
                    case 3: {
                        game.panelOpen      = true;
                        game.panelSize      = 0;
                        game.inputReady     = false;
                        GameCanvas.nextState = -10;
                        break;
                    }
                    case 4: {
                        game.panelOpen      = true;
                        game.panelSize      = 0;
                        game.inputReady     = false;
                        GameCanvas.nextState = -11;
                        break;
                    }
                    case 5: {
                        game.panelOpen      = true;
                        game.panelSize      = 0;
                        game.inputReady     = false;
                        GameCanvas.nextState = -8;
                        break;
                    }
                    case 6: {
                        game.panelOpen      = true;
                        game.panelSize      = 0;
                        game.inputReady     = false;
                        GameCanvas.nextState = -7;
                    }
                }
            }
        }
    }
}

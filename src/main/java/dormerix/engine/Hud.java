/*
 * Draws the race overlay for the player's car: the background strip, a numeric value, a speed bar
 * with its number, a boost bar with a blinking icon and hint text, and a timed turn warning. It
 * reads shared state from RaceManager instead of taking arguments: frameDelta, lastSpeed,
 * hintMessages and the engine's car 0 and road. Values are therefore as current as the last
 * RaceManager.updateRace call. Only hintTimer and steerDirection carry state from one frame to the
 * next.
 */
package dormerix.engine;

import dormerix.core.GameConfig;
import dormerix.core.TextUtil;
import dormerix.graphics.GameImage;
import dormerix.graphics.Graphics;
import dormerix.graphics.ImageLoader;
import dormerix.system.SystemUi;

final class Hud
{
    private GameImage hudBackground;
    private GameImage boostIcon;
    private GameImage boostOffIcon;
    private GameImage speedBar;
    private GameImage boostBar;
    private GameImage[] leftTurnIcons;
    private GameImage[] rightTurnIcons;
    private int lineSpacing;
    /**
     * Milliseconds left to show the current turn icon.
     */
    private int hintTimer;
    /**
     * The sign picks right (positive) or left (negative), and a magnitude of 1 or 2 picks the
     * image; 0 means no icon.
     */
    private int steerDirection;
    static int centerX;
    static int centerY;
    
    /**
     * GameConfig.font and the screen size must already be set, because lineSpacing and
     * centerX/centerY are derived from them here.
     */
    public Hud()
    {
        this.lineSpacing = GameConfig.font.lineHeight() / 6;
        SystemUi.screenInfo.init();
        SystemUi.fontInfo.init();
        this.hintTimer = 0;
        this.steerDirection = 0;
        centerX = GameConfig.screenWidth / 2;
        centerY = GameConfig.screenHeight / 2;
        this.hudBackground = ImageLoader.load("/HUD/hud_bg.png");
        this.boostIcon = ImageLoader.load("/HUD/icobooston.png");
        this.speedBar = ImageLoader.load("/HUD/speedbar.png");
        this.boostBar = ImageLoader.load("/HUD/boostbar.png");
        this.boostOffIcon = ImageLoader.load("/HUD/icoboostoff.png");
        (this.leftTurnIcons = new GameImage[2])[0] = ImageLoader.load("/HUD/hud_easy_left.png");
        this.leftTurnIcons[1] = ImageLoader.load("/HUD/hud_turn_left.png");
        (this.rightTurnIcons = new GameImage[2])[0] = ImageLoader.load("/HUD/hud_easy_right.png");
        this.rightTurnIcons[1] = ImageLoader.load("/HUD/hud_turn_right.png");
    }
    
    public final void drawSpeedValue(final int n) {
        TextUtil.drawText(GameConfig.font.format(Integer.toString(n)), this.boostOffIcon.getWidth() * 160 / 100, this.hudBackground.getHeight() / 2, 10, 1);
    }
    
    /**
     * The icon for the previous hint is drawn before the road is asked for a new one, so a new
     * hint appears on the next call and then lasts 2000 ms of frameDelta. Hints must stay within
     * -2 to 2, since each icon array has two entries.
     */
    public final void updateSteerHint() {
        this.hintTimer -= RaceManager.frameDelta;
        if (this.hintTimer > 0) {
            if (this.steerDirection > 0) {
                Graphics.drawImage(this.rightTurnIcons[this.steerDirection - 1], GameConfig.screenWidth / 2, GameConfig.screenHeight / 4, 3);
            }
            else if (this.steerDirection < 0) {
                Graphics.drawImage(this.leftTurnIcons[-this.steerDirection - 1], GameConfig.screenWidth / 2, GameConfig.screenHeight / 4, 3);
            }
        }
        else {
            this.hintTimer = (this.steerDirection = 0);
        }
        final int steerHint;
        if ((steerHint = RaceManager.raceEngine.getRoad().getSteerHint(RaceManager.raceEngine.getCar(0).lastProgress, RaceManager.raceEngine.getCar(0).progress)) != 0) {
            this.hintTimer = 2000;
            this.steerDirection = steerHint;
        }
    }
    
    public final void drawSpeedBar() {
        // The displayed number is lastSpeed / 4096 / 6. The bar is full when that value reaches
        // 170, so 85 fills half the bar's width.
        TextUtil.drawText(GameConfig.font.format("" + RaceManager.getLastSpeed() / 4096L / 6L), this.hudBackground.getWidth() - this.hudBackground.getHeight() / 3, this.hudBackground.getHeight() / 3, 3, 1);
        // Vertical offset of the bar: 1 on 160-pixel-high screens, 2 on 220, otherwise 5.
        int n = 5;
        if (GameConfig.screenHeight == 160) {
            n = 1;
        }
        else if (GameConfig.screenHeight == 220) {
            n = 2;
        }
        Graphics.drawClippedImage(this.speedBar, 0, 0, (int)(this.speedBar.getWidth() * RaceManager.getLastSpeed() / 4096L / 6L / 170L), this.speedBar.getHeight() / 2, 0, GameConfig.screenWidth * 27 / 100, n, 6);
    }
    
    public final void drawBoostBar() {
        GameImage boostOffIcon = this.boostOffIcon;
        long n;
        // The speed factor is capped at 4096, which fills the bar. A factor of 2048 on a 100-pixel
        // bar draws 50 pixels.
        if ((n = RaceManager.raceEngine.getCar(0).getSpeedFactor()) >= 4096L) {
            n = 4096L;
            // blink the hint texts and the boost icon while the bar is full
            if (GameConfig.currentTime() % 400L < 200L) {
                if (!GameConfig.hideTexts) {
                    // One wrapped hint line per message, the first one line below the baseline
                    // plus lineSpacing. The text shows only in the first 200 ms of each 400 ms
                    // window.
                    for (int i = 0; i < RaceManager.hintMessages.size(); ++i) {
                        TextUtil.drawText((String)RaceManager.hintMessages.elementAt(i), GameConfig.screenWidth / 2, SystemUi.fontInfo.getBaseline() + this.lineSpacing + GameConfig.font.lineHeight() * (i + 1), 17, 0);
                    }
                }
                boostOffIcon = ((boostOffIcon == this.boostOffIcon) ? this.boostIcon : this.boostOffIcon);
            }
        }
        int n3 = (int)(this.boostBar.getWidth() * n / 4096L);
        int n4 = 5;
        if (GameConfig.screenHeight == 160) {
            n4 = 1;
        }
        else if (GameConfig.screenHeight == 220) {
            n4 = 2;
        }
        // Placed just below the speed bar, which is drawn with half its image height.
        Graphics.drawClippedImage(this.boostBar, 0, 0, n3, this.boostBar.getHeight(), 0, GameConfig.screenWidth * 28 / 100, n4 + this.speedBar.getHeight() / 2 + 1, 6);
        // n3 is reused for the icon's y: half the background height on 160-high screens and a
        // third elsewhere, fixed at 13 on 220-high screens. On 220-high screens the icon also
        // moves 8 pixels in from the right edge.
        n3 = this.hudBackground.getHeight() / ((GameConfig.screenHeight == 160) ? 2 : 3);
        if (GameConfig.screenHeight == 220) {
            n3 = 13;
        }
        Graphics.drawImage(boostOffIcon, GameConfig.screenWidth - ((GameConfig.screenHeight == 220) ? 8 : 0), n3, 24);
    }
    
    static void drawBackground(final Hud hud) {
        Graphics.drawImage(hud.hudBackground, 1, 0, 20);
    }
}

/*
 * Turns three-digit codes typed on the digit keys into debug toggles and one-off actions, and
 * draws two optional debug overlays. Digit keys (codes 48 to 57) build the number held in
 * cheatCode. Key code 35 applies whatever code is held, and key code 42 clears it. Most codes flip
 * one of the static flags. Of those flags, drawDebugInfo reads only showScreenSize and showMemory,
 * so those two show up only through its drawing.
 */
package dormerix.engine;

import dormerix.core.GameConfig;
import dormerix.graphics.Graphics;

public final class DebugCheats
{
    /**
     * Code being typed, 0 to 999. Applying it does not clear it, so pressing 35 again applies the
     * same code again.
     */
    private static int cheatCode;
    /**
     * Digits entered so far, 0 to 3. At 3 the next digit starts a new code.
     */
    private static int digitLen;
    private static boolean cameraFollow;
    private static boolean isSoundOn;
    private static boolean showScreenSize;
    private static boolean showMemory;
    private static boolean autoSteer;
    private static boolean showHud;
    private static boolean showCollision;
    private static boolean infiniteBoost;
    private static boolean showTrackInfo;
    private static boolean driftOn;
    private static boolean showRaceStats;
    private static boolean noDamage;
    private static boolean showAi;
    private static boolean showTrail;
    
    /**
     * The ifs run one after another and place each digit by its position. Pressing 49, 50, 51
     * gives 100, then 120, then 123, and a following 35 toggles cameraFollow. A fourth digit first
     * resets the code, so 1, 2, 3, 4 leaves 400 with one digit entered. Other key codes are
     * ignored.
     */
    public static void handleCheatKey(final int keyCode) {
        switch (keyCode) {
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // collect a three-digit code, one digit per key press
                final int digit = keyCode - 48;
                if (digitLen == 3) {
                    cheatCode = (digitLen = 0);
                }
                if (digitLen == 0) {
                    cheatCode += digit * 100;
                }
                if (digitLen == 1) {
                    cheatCode += digit * 10;
                }
                if (digitLen == 2) {
                    cheatCode += digit;
                }
                ++digitLen;
                break;
            case 35:
                // Unlisted codes do nothing. Toggling codes undo themselves when applied twice.
                // 888 and 300 run actions, and 789 and 790 set maxGear to a fixed value rather
                // than toggling it.
                switch (cheatCode) {
                    case 123: {
                        cameraFollow = !cameraFollow;
                        break;
                    }
                    case 888: {
                        Unlocks.unlockAll();
                        break;
                    }
                    case 666: {
                        driftOn = !driftOn;
                        break;
                    }
                    case 555: {
                        showRaceStats = !showRaceStats;
                        break;
                    }
                    case 444: {
                        DebugCheats.isSoundOn = !DebugCheats.isSoundOn;
                        break;
                    }
                    case 100: {
                        autoSteer = !autoSteer;
                        break;
                    }
                    case 101: {
                        showHud = !showHud;
                        break;
                    }
                    case 102: {
                        showCollision = !showCollision;
                        break;
                    }
                    case 103: {
                        infiniteBoost = !infiniteBoost;
                        break;
                    }
                    case 104: {
                        showTrackInfo = !showTrackInfo;
                        break;
                    }
                    case 777: {
                        showMemory = !showMemory;
                        break;
                    }
                    case 222: {
                        noDamage = !noDamage;
                        break;
                    }
                    case 300: {
                        Config.addScore(5000);
                        break;
                    }
                    case 789: {
                        Config.maxGear = 5;
                        break;
                    }
                    case 790: {
                        Config.maxGear = 8;
                        break;
                    }
                    case 765: {
                        showTrail = !showTrail;
                        break;
                    }
                    case 999: {
                        showScreenSize = !showScreenSize;
                        break;
                    }
                    case 111: {
                        showAi = !showAi;
                        break;
                    }
                }
                break;
            case 42: {
                // Resetting both values makes the next digit the hundreds digit again.
                digitLen = (cheatCode = 0);
                break;
            }
        }
    }
    
    public static void drawDebugInfo() {
        if (showScreenSize) {
            Graphics.setColor(16740464);
            Graphics.drawString(new StringBuffer().append("W: ").append(GameConfig.screenWidth).toString(), 0, 110, 0);
            Graphics.drawString(new StringBuffer().append("H: ").append(GameConfig.screenHeight).toString(), 0, 125, 0);
        }
        if (showMemory) {
            final long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
            final long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
            // Used share of the heap scaled to the screen width. With 512 KB free of 2048 KB on a
            // 240-pixel screen, (1 - 0.25) * 240 = 180 pixels.
            final int usedWidth = (int)((1.0f - (float)freeKb / totalKb) * GameConfig.screenWidth);
            Graphics.setColor(4255808);
            // The full-width strip is drawn first and the used part is drawn over it in a second
            // color, so the leftover length shows free memory.
            Graphics.fillRect(0, 0, GameConfig.screenWidth, 8);
            Graphics.setColor(16728128);
            Graphics.fillRect(0, 0, usedWidth, 8);
            Graphics.drawString(new StringBuffer().append("totalMem: ").append(totalKb).toString(), 0, 16, 0);
        }
    }
    
    static {
        // isSoundOn, autoSteer, showHud, showCollision, showTrackInfo, showAi and showTrail start
        // true; the other flags start false.
        digitLen = 0;
        cameraFollow = false;
        DebugCheats.isSoundOn = true;
        showScreenSize = false;
        showMemory = false;
        autoSteer = true;
        showHud = true;
        showCollision = true;
        infiniteBoost = false;
        showTrackInfo = true;
        driftOn = false;
        showRaceStats = false;
        noDamage = false;
        showAi = true;
        showTrail = true;
    }
}

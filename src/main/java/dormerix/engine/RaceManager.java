/*
 * Runs a race as shared static state: it builds the track and cars, advances the engine each frame
 * and draws the race overlay. The engine's game state drives both updateRace and drawRaceHud: 0 is
 * the countdown, 1 is racing, and 2 is the pause after the finish before a result screen is set.
 * m_nGameMode picks the variant: 0 and 2 use one car, 1 uses two cars with the throttle held and
 * no steering input, and 2 counts down to award times. duration is reused as the countdown clock,
 * the race clock and the post-finish wait, and is zeroed at each state change. restartRace must
 * run before a race is updated, and updateRace before drawRaceHud so that frameDelta and lastSpeed
 * belong to the current frame.
 */
package dormerix.engine;

import dormerix.core.GameConfig;
import dormerix.core.TextUtil;
import dormerix.ui.ScreenManager;
import dormerix.screens.BonusScreen;
import dormerix.screens.ResultScreen;
import dormerix.screens.TimeAttackScreen;
import dormerix.graphics.GameImage;
import dormerix.graphics.Graphics;
import dormerix.graphics.ImageLoader;
import dormerix.system.SystemContext;

import java.io.DataInputStream;
import java.util.Vector;

public final class RaceManager {
  /**
   * Value shown by Hud.drawSpeedValue in mode 0. It is recomputed from car 0's lapTime at
   * checkpoints and reset to 1 by restartRace.
   */
  public static int speedLevel = 1;
  public static MenuState menuState = new MenuState();
  /**
   * Wrapped boost hint lines, filled by initHints and drawn by Hud.drawBoostBar while the boost
   * bar is full.
   */
  public static Vector hintMessages = new Vector();
  
  private static GameImage[] startImages;
  public static GameImage tachoImage;
  
  public static boolean paused = false;
  public static int raceNumber = 0;
  public static int m_nGameMode = 0;
  public static int m_nSelectedTrack = 0;
  public static RaceEngine raceEngine;
  private static long lastSpeed = 0L;
  private static int countdownTimer = 0;
  public static int duration = 0;
  public static int tachoValue;
  public static int frameDelta = 0;
  /**
   * Gives 8 down to 1 for indices 0 to 7 and 0 for every later index.
   */
  public static final int[] rankTable = { 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * The three award tables are indexed by m_nSelectedTrack * 3 + m_nGameMode and hold
   * milliseconds, compared against duration or the last lap time.
   */
  public static final int[] goldTimes = new int[15];
  public static final int[] silverTimes = new int[15];
  public static final int[] bronzeTimes = new int[15];
  public static int[] bestTime = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static int[] stageLimits = { 131072000, 61440000, 122880000, 131072000, 61440000, 131072000, 131072000, 61440000, 131072000, 144588800, 61440000, 144588800, 139264000, 61440000, 139264000 };
  public static int unusedFlag = 1;
  public static int startFlag;
  
  static {
    // Copying into the final arrays fills the 15 entries in place.
    System.arraycopy(new int[] { 200000, 20000, 200000, 200000, 20000, 200000, 200000, 20000, 200000, 200000, 20000, 200000, 200000, 20000, 200000 }, 0, goldTimes, 0, 15);
    System.arraycopy(new int[] { 25000, 25000, 210000, 25000, 25000, 210000, 25000, 25000, 210000, 25000, 25000, 210000, 25000, 25000, 210000 }, 0, silverTimes, 0, 15);
    System.arraycopy(new int[] { 30000, 30000, 225000, 30000, 30000, 225000, 30000, 30000, 225000, 30000, 30000, 225000, 30000, 30000, 225000 }, 0, bronzeTimes, 0, 15);
    
    startImages = null;
    tachoImage = null;
    tachoValue = 0;
    // The engine and Hud are created when the class is first used, so the font and screen size
    // must be ready by then. The later hud declaration has no initializer, so the value set here
    // is kept.
    raceEngine = new RaceEngine();
    hud = new Hud();
  }
  
  /**
   * The projection sizes come from the screen height. At 320 pixels, distance is 80, screenY 82
   * and horizon 120. At 220 pixels they are 55, 56 and 174. The last createTrack argument scales
   * with width, giving 4096 at 240 pixels. The track is created with these sizes before the level
   * data for the selected track is read from the stream.
   */
  public static void loadState(DataInputStream dis)
  {
    int distance = 80 * GameConfig.screenHeight / 320;
    
    int screenY = 82 * GameConfig.screenHeight / 320;
    // Keeps screenY strictly greater than distance even when integer division makes them equal. At
    // a height of 100, both come out as 25, so screenY becomes 26.
    if (screenY <= distance) {
      screenY = distance + 1;
    }
    int horizon = 38400 / GameConfig.screenHeight;
    
    raceEngine.createTrack(GameConfig.screenWidth, GameConfig.screenHeight, distance, screenY, horizon, (GameConfig.screenWidth << 12) / 240, 21);
    raceEngine.loadLevel(dis, m_nSelectedTrack);
  }
  
  /**
   * Prepares a new race, rebuilding scenery only when the track index changed. It also resets
   * timers, pause and the player's handling scales, and loads the start images once.
   */
  public static void restartRace() {
    speedLevel = 1;
    int nTrackIndex = m_nSelectedTrack;
    // Mode 1 always uses track index 10, whatever track is selected.
    if (m_nGameMode == 1) {
      nTrackIndex = 10;
    }
    if (nTrackIndex != RoadModel.lastTrackIndex) {
      System.out.println("nTrackIndex != CGTrack.m_nLastTrackIndex");
      System.out.println("=========================================");
      System.out.println("============ SL = " + m_nSelectedTrack);
      System.out.println("=========================================");
      

      RaceStage stage = new RaceStageEasy();
      
      // Tracks 0-2 use the easy stage, 3-5 medium, 6-8 hard, and any higher index the easy stage.
      if (m_nSelectedTrack < 3)
      {
        stage = new RaceStageEasy();
      } else if (m_nSelectedTrack < 6)
      {
        stage = new RaceStageMedium();
      } else if (m_nSelectedTrack < 9)
      {
        stage = new RaceStageHard();
      } else {
        stage = new RaceStageEasy();
      }
      
      // A track-loading exception is only logged, so the stage setup below still runs.
      try
      {
        raceEngine.m_RoadModel.loadTrack(0);
      }
      catch (Exception localException) {
        System.out.println("Fatal error = " + localException.getMessage());
        localException.printStackTrace();
      }
      
      System.out.println("selectedTrack = " + m_nSelectedTrack);
      
      stage.setupRoad();
      stage.setupScenery();
      stage.setupObjects();
    } else {
      System.out.println("nTrackIndex == CGTrack.m_nLastTrackIndex");
    }
    
    RoadModel.lastTrackIndex = nTrackIndex;
    if (m_nGameMode == 1) {
      RoadModel.lastTrackIndex = 10;
    }
    raceEngine.cameraY = 0;
    
    // Mode 1 gets two cars; every other mode gets one.
    if (m_nGameMode == 0)
    {
      raceEngine.createCars(1);
    } else if (m_nGameMode == 1)
    {
      raceEngine.createCars(2);
    }
    else {
      raceEngine.createCars(1);
    }
    
    unusedFlag = 1;
    raceEngine.applyCarInput(unusedFlag);
    if (m_nGameMode == 1) {
      raceEngine.getCar(0).setThrottleOn(true);
    }
    // Higher difficulty gives the player's car lower speed and grip scales with the same drift
    // scale. A difficulty outside 0 to 2 leaves the scales unchanged.
    if (Config.difficulty == 0)
    {
      raceEngine.getCar(0).setSpeedScale(6553L);
      
      raceEngine.getCar(0).setGripScale(5324L);
      
      raceEngine.getCar(0).setDriftScale(9011L);
    }
    else if (Config.difficulty == 1)
    {
      raceEngine.getCar(0).setSpeedScale(6144L);
      
      raceEngine.getCar(0).setGripScale(4915L);
      
      raceEngine.getCar(0).setDriftScale(9011L);
    }
    else if (Config.difficulty == 2)
    {
      raceEngine.getCar(0).setSpeedScale(5734L);
      
      raceEngine.getCar(0).setGripScale(4505L);
      
      raceEngine.getCar(0).setDriftScale(9011L);
    }
    

    duration = 0;
    lastSpeed = 0L;
    paused = false;
    countdownTimer = 0;
    
    // Start images are loaded once and reused by later races, while the tachometer image is
    // reloaded on each call.
    if (startImages == null)
    {
      startImages = new GameImage[4];
      startImages[0] = ImageLoader.load("/gameplay/start_01.png");
      startImages[1] = ImageLoader.load("/gameplay/start_02.png");
      startImages[2] = ImageLoader.load("/gameplay/start_03.png");
      startImages[3] = ImageLoader.load("/gameplay/start_04.png");
    }
    tachoImage = ImageLoader.load("/gameplay/tacho.png");
    
    tachoValue = 0;
  }
  
  /**
   * Wraps the boost hint into hintMessages at "+" marks within the screen width.
   * GameImage.wrapWidth and wrapLines are 10 and 7 only during wrapping, and are then set to 4 and
   * 4. The result is always 1.
   */
  public static int initHints()
  {
    MathUtil.reset();
    GameImage.wrapWidth = 10;
    GameImage.wrapLines = 7;
    
    String str1 = GameConfig.textStore.getString(SystemContext.language, "ID_PRESS_2_TO_BOOST");
    
    hintMessages = TextUtil.wrapText(str1, "+", GameConfig.screenWidth, 0);
    
    String str2 = GameConfig.textStore.getString(SystemContext.language, "ID_KEY_TO_PIT");
    
    TextUtil.wrapText(str2, "+", GameConfig.screenWidth, 0);
    GameImage.wrapWidth = 4;
    GameImage.wrapLines = 4;
    
    return 1;
  }
  
  public static void enableCountdown()
  {
    // Starts a timer that updateRace advances by each frame's delta and clears once it passes
    // 2000. Starting at 1 with 50 ms frames, it clears after 40 frames.
    countdownTimer = 1;
  }
  
  private static Hud hud;
  
  /**
   * Advances one frame: it stores the delta, samples speed, acts on the current game state, then
   * updates the engine. The state checks use the state from before this frame's engine update.
   */
  public static void updateRace(int deltaMs)
  {
    if (paused)
    {
      // A zero delta while paused also freezes Hud's turn-hint timer.
      frameDelta = 0;
      return;
    }
    frameDelta = deltaMs;
    
    // Milliseconds scaled by 4096/1000 for the engine. A 50 ms frame gives 204800 / 1000 = 204.
    raceEngine.frameDelta = ((deltaMs << 12) / 1000);
    
    duration += deltaMs;
    

    // Speed is taken before the engine update, so the overlay shows the speed from the start of
    // this frame.
    lastSpeed = raceEngine.getPlayer().speed;
    
    if ((countdownTimer > 0) && (
      (countdownTimer += deltaMs) > 2000))
    {
      countdownTimer = 0;
    }
    

    if (raceEngine.getGameState() == 0)
    {

      // After 3000 ms of countdown the race starts and duration restarts at 0, so it then measures
      // race time.
      if (duration >= 3000)
      {
        raceEngine.start();
        duration = 0;
      }
      
    }
    else if (raceEngine.getGameState() == 1)
    {
      // Accelerate input has priority over brake. It triggers the nitro and snaps the speed to a
      // step. With neither pressed the car still calls accelerate.
      if ((GameConfig.isAccelDown()) || (TouchControlScreen.accelPressed))
      {
        raceEngine.getPlayer().activateNitro();
        raceEngine.getPlayer().snapToSpeedStep();
      } else if ((GameConfig.isBrakeDown()) || (TouchControlScreen.brakePressed))
      {
        raceEngine.getPlayer().brake();
        
        raceEngine.getPlayer().setBraking(1);
      }
      else {
        raceEngine.getPlayer().accelerate();
      }
      

      // In mode 1 steering input is not read at all.
      if (m_nGameMode != 1)
      {
        if ((GameConfig.isRightDown()) || (TouchControlScreen.rightPressed))
        {
          raceEngine.getPlayer().turnRight();
        }
        else {
          if ((GameConfig.isLeftDown()) || (TouchControlScreen.leftPressed))
          {
            raceEngine.getPlayer().turnLeft();
          } else {
            raceEngine.getPlayer().releaseSteer(0);
          }
        }
      }
    } else if (raceEngine.getGameState() == 2)
    {
      


      // Results appear 2000 ms after the finish. Modes 0 and 2 first load rival times from tables
      // indexed by difficulty and track, and clear debris.
      if (duration >= 2000)
      {
        GameConfig.pendingScreen = 3;
        


        if (m_nGameMode == 0)
        {
          raceEngine.setRivalTimes(RaceEngine.fastestRivalTimes[Config.difficulty][m_nSelectedTrack], RaceEngine.slowestRivalTimes[Config.difficulty][m_nSelectedTrack]);
          
          raceEngine.clearDebris();
          ScreenManager.setScreen(new ResultScreen());
        }
        else if (m_nGameMode == 1)
        {
          ScreenManager.setScreen(new TimeAttackScreen());
        }
        else if (m_nGameMode == 2)
        {
          raceEngine.setRivalTimes(RaceEngine.fastestRivalTimes[Config.difficulty][m_nSelectedTrack], RaceEngine.slowestRivalTimes[Config.difficulty][m_nSelectedTrack]);
          
          raceEngine.clearDebris();
          ScreenManager.setScreen(new BonusScreen());
        }
      }
    }
    
    int previousState = raceEngine.getGameState();
    

    raceEngine.update();
    
    // Restarting duration on the 1 to 2 transition makes the 2000 ms results delay count from the
    // finish line.
    if ((previousState == 1) && (raceEngine.getGameState() == 2))
    {
      duration = 0;
      System.out.println("FINISH!!!");
    }
  }
  
  /**
   * Draws the overlay for the current game state, or nothing while paused. It relies on duration
   * having been advanced by updateRace.
   */
  public static void drawRaceHud()
  {
    if (paused) {
      return;
    }
    

    // The countdown shows image 0, 1, then 2 for successive 1000 ms spans of duration. If an image
    // is missing it falls back to the text 03, 02 or 01.
    if (raceEngine.getGameState() == 0) {
      if (duration < 1000)
      {
        if ((startImages != null) && (startImages[0] != null))
        {
          Graphics.drawImage(startImages[0], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
        }
        else
        {
          TextUtil.drawText(GameConfig.font.format("03"), GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3, 0);
        }
        
      } else if (duration < 2000)
      {
        if ((startImages != null) && (startImages[1] != null))
        {
          Graphics.drawImage(startImages[1], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
        }
        else
        {
          TextUtil.drawText(GameConfig.font.format("02"), GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3, 0);
        }
        

      }
      else if ((startImages != null) && (startImages[2] != null))
      {
        Graphics.drawImage(startImages[2], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
      }
      else
      {
        TextUtil.drawText(GameConfig.font.format("01"), GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3, 0);

      }
      


    }
    else if (raceEngine.getGameState() == 1) {
      // The first 1000 ms of racing show image 3, or the text GO if it is missing.
      if (duration < 1000)
      {
        if ((startImages != null) && (startImages[3] != null))
        {
          Graphics.drawImage(startImages[3], GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3);
        }
        else
        {
          TextUtil.drawText(GameConfig.font.format("GO"), GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, 3, 0);
        }
        
      }
      

      if (m_nGameMode == 0)
      {
        Hud.drawBackground(hud);
        
        TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(duration)), GameConfig.screenWidth / 2, GameConfig.font.lineHeight(), 17, 0);
        

        if (raceEngine.getCar(0).checkpointTime > 0L)
        {
          // Converts lapTime from 4096-per-second units to signed milliseconds. The gauge gets the
          // magnitude plus a flag for negative values.
          int i1 = (int)(1000.0F * raceEngine.getCar(0).lapTime / 4096.0F);
          
          long l1 = Math.abs(i1);
          GameConfig.getGauge(0).drawGauge(l1, i1 < 0, GameConfig.screenWidth / 2, GameConfig.screenHeight / 3, 3);
          

          // level from the signed value, thresholds in milliseconds
          int i2 = 1;
          // A lapTime of 20480 gives 5000 ms and level 3. Any value up to 2000, including
          // negatives, stays at level 1, and anything over 12000 is level 6.
          if ((i1 > 2000) && (i1 <= 4000)) {
            i2 = 2;
          } else if ((i1 > 4000) && (i1 <= 7000)) {
            i2 = 3;
          } else if ((i1 > 7000) && (i1 <= 9000)) {
            i2 = 4;
          } else if ((i1 > 9000) && (i1 <= 12000)) {
            i2 = 5;
          } else if (i1 > 12000) {
            i2 = 6;
          }
          speedLevel = i2;
        }
        

        if (raceEngine.getPlayer().getStage() != 2)
        {
          hud.drawSpeedValue(speedLevel);
        }
        
      }
      else if (m_nGameMode == 1)
      {
        TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(duration)), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
        

        // The gear-up prompt needs both the held throttle and the car sitting on a speed step.
        if ((raceEngine.getCar(0).isThrottleOn()) && (raceEngine.getCar(0).isAtSpeedStep()))
        {
          TextUtil.drawText(GameConfig.textStore.getString(SystemContext.language, "TID_GEAR_UP"), GameConfig.screenWidth / 2, 4 * GameConfig.font.lineHeight() / 2, 17, 0);
        }
      }
      else if (m_nGameMode == 2) {
        // Award time left is the next unreached threshold minus duration. On track 0, index 2
        // gives gold at 200000: at 150000 ms, 50000 ms remain; at 205000 ms, the silver target
        // leaves 5000. Past bronze the display reads 00:00:00.
        int i3 = m_nSelectedTrack * 3 + m_nGameMode;
        if (duration < goldTimes[i3])
        {
          TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(goldTimes[i3] - duration)), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
          TextUtil.drawText(GameConfig.textStore.getString(SystemContext.language, "TID_TIME_TO_GOLD_AWARD"), GameConfig.screenWidth / 2, 3 * GameConfig.font.lineHeight() / 2, 17, 0);

        }
        else if (duration < silverTimes[i3])
        {
          TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(silverTimes[i3] - duration)), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
          TextUtil.drawText(GameConfig.textStore.getString(SystemContext.language, "TID_TIME_TO_SILVER_AWARD"), GameConfig.screenWidth / 2, 3 * GameConfig.font.lineHeight() / 2, 17, 0);

        }
        else if (duration < bronzeTimes[i3])
        {
          TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(bronzeTimes[i3] - duration)), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
          TextUtil.drawText(GameConfig.textStore.getString(SystemContext.language, "TID_TIME_TO_BRONZE_AWARD"), GameConfig.screenWidth / 2, 3 * GameConfig.font.lineHeight() / 2, 17, 0);
        }
        else
        {
          TextUtil.drawText(GameConfig.font.format("00:00:00"), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
        }
      }
      
      // Drawn for every mode while racing. updateSteerHint also counts down its own timer, so it
      // must be called once per drawn frame.
      hud.drawSpeedBar();
      hud.updateSteerHint();
      hud.drawBoostBar();

    }
    else if (raceEngine.getGameState() == 2)
    {
      // After the finish, modes 0 and 1 show the last lap time. Mode 2 compares that lap time,
      // instead of duration, with the same award thresholds.
      if (m_nGameMode == 0)
      {
        TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(raceEngine.getCar(0).getLastLapTime())), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);

      }
      else if (m_nGameMode == 1)
      {
        TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(raceEngine.getCar(0).getLastLapTime())), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
      }
      else if (m_nGameMode == 2) {
        int i2 = m_nSelectedTrack * 3 + m_nGameMode;
        if (raceEngine.getCar(0).getLastLapTime() < goldTimes[i2])
        {
          TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(goldTimes[i2] - raceEngine.getCar(0).getLastLapTime())), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
          TextUtil.drawText(GameConfig.textStore.getString(SystemContext.language, "TID_TIME_TO_GOLD_AWARD"), GameConfig.screenWidth / 2, 3 * GameConfig.font.lineHeight() / 2, 17, 0);

        }
        else if (raceEngine.getCar(0).getLastLapTime() < silverTimes[i2])
        {
          TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(silverTimes[i2] - raceEngine.getCar(0).getLastLapTime())), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
          TextUtil.drawText(GameConfig.textStore.getString(SystemContext.language, "TID_TIME_TO_SILVER_AWARD"), GameConfig.screenWidth / 2, 3 * GameConfig.font.lineHeight() / 2, 17, 0);

        }
        else if (raceEngine.getCar(0).getLastLapTime() < bronzeTimes[i2])
        {
          TextUtil.drawText(GameConfig.font.format(TextUtil.formatTime(bronzeTimes[i2] - raceEngine.getCar(0).getLastLapTime())), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
          TextUtil.drawText(GameConfig.textStore.getString(SystemContext.language, "TID_TIME_TO_BRONZE_AWARD"), GameConfig.screenWidth / 2, 3 * GameConfig.font.lineHeight() / 2, 17, 0);
        }
        else
        {
          TextUtil.drawText(GameConfig.font.format("00:00:00"), GameConfig.screenWidth / 2, GameConfig.font.lineHeight() / 2, 17, 0);
        }
      }
    }
  }
  
  /**
   * Package-level access so Hud can draw the speed sampled in updateRace.
   */
  static long getLastSpeed() {
    return lastSpeed;
  }
}

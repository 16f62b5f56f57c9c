/*
 * Race screen that runs the race through RaceManager and adds on-screen touch buttons. enter
 * resets race state and seeds randomness. load is called repeatedly and advances one step per call
 * through opening, reading and restarting the race. layoutButtons loads and positions the button
 * images, while tick and render forward to the race update and HUD drawing. Pointer presses set
 * the four static button flags, which stay set until any release clears them all. The back button,
 * by pointer or back key, is marked on press and opens PauseMenu on release.
 */
package dormerix.engine;

import java.io.DataInputStream;
import java.io.InputStream;
import dormerix.core.GameConfig;
import dormerix.core.KeyEvent;
import dormerix.core.Logger;
import dormerix.core.PointerEvent;
import dormerix.core.RandomUtil;
import dormerix.graphics.GameImage;
import dormerix.graphics.Graphics;
import dormerix.graphics.ImageLoader;
import dormerix.screen.BaseScreen;
import dormerix.screens.PauseMenu;
import dormerix.system.Resources;
import dormerix.system.SystemImages;
import dormerix.ui.MenuManager;

public final class TouchControlScreen extends BaseScreen
{
	private DataInputStream stream;
	/**
	 * Current loading step. 0 opens the resource, 1 only advances, 2 reads the race state, and 3
	 * restarts the race; from 4 on, load does nothing more.
	 */
	private int state;
	private GameImage[] buttonImages;
	private int buttonBaseX;
	private int leftButtonY;
	private int rightButtonX;
	private int rightButtonY;
	private int accelButtonX;
	private int accelButtonY;
	private int unusedOffset;
	private int brakeButtonY;
	/**
	 * Set by a press inside its rectangle and cleared together with the other three flags on a
	 * pointer release outside the back button.
	 */
	public static boolean accelPressed = false; // accelerator touch button held
	public static boolean brakePressed = false; // brake touch button held
	public static boolean leftPressed = false; // left touch button held
	public static boolean rightPressed = false; // right touch button held

	public TouchControlScreen()
	{
		super();
		this.stream = null;
		this.state = 0;
		this.buttonImages = null;
	}

	public final int enter()
	{
		RaceState.reset();
		RaceState.init();
		GameConfig.keyState.clear();
		RaceStats.reset();
		RandomUtil.init();
		// Seeds from the current millisecond count modulo 1000.
		RandomUtil.setSeed(((int)System.currentTimeMillis()) % 1000);
		return RaceManager.initHints();
	}

	public final int release()
	{
		ImageLoader.unloadAll();
		this.stream = null;
		this.state = 0;
		return 1;
	}

	/**
	 * Returns 1 while steps succeed. Returns 0 if the resource cannot be opened; state still moves
	 * to 1, so later calls pass the reading and restarting steps with stream null. Also returns 0
	 * when any step throws.
	 */
	public final int load(final String resourcePath)
	{
		try
		{
			if (this.state == 0)
			{
				final InputStream inputStream = Resources.openStream(resourcePath);
				if (inputStream == null)
				{
					System.out.println(new StringBuffer().append("is = NULL !!!  ").append(resourcePath).toString());
					this.state = 1;
					return 0;
				}

				this.stream = new DataInputStream(inputStream);
				this.state = 1;
			}
			else if (this.state == 1)
			{
				this.state = 2;
			}
			else if (this.state == 2)
			{
				if (this.stream != null)
				{
					RaceManager.loadState(this.stream);
				}
				this.state = 3;
			}
			else if (this.state == 3)
			{
				if (this.stream != null)
				{
					RaceManager.restartRace();
				}
				this.state = 4;
			}

			return 1;
		}
		catch (Exception e)
		{
			Logger.log(16, new StringBuffer().append("Engine ").append(resourcePath).append(" loading error!!!").toString());
			System.out.println(new StringBuffer().append("Err message = ").append(e.getMessage()).toString());
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Positions come from screen size. Left and right share a row above the back button, the
	 * tachometer image, the button's own height and two font lines. The accelerator sits directly
	 * above the right button, and the brake sits at the bottom-left edge. Without a touch screen,
	 * buttonImages stays null. Always returns 1.
	 */
	public final int layoutButtons()
	{
		GameConfig.softKeyLayout = 4;
		GameConfig.updateLayout();
		// Detectare touch screen
		if (GameConfig.hasTouchScreen)
		{
			this.buttonImages = new GameImage[4];
			// Buton left
			this.buttonImages[0] = ImageLoader.load("/Touch_left.png");
			// Buton right
			this.buttonImages[1] = ImageLoader.load("/Touch_right.png");
			// Buton accelerator
			this.buttonImages[2] = ImageLoader.load("/Touch_accel.png");
			// Buton frana
			this.buttonImages[3] = ImageLoader.load("/Touch_Brake.png");
			// Buton left pozitionare
			this.buttonBaseX = 0;
			// Example: screen height 320, back button 30, tachometer 60, button 40 and line height
			// 12 give 320-30-60-40-24 = 166.
			this.leftButtonY = GameConfig.screenHeight - SystemImages.backButton.getHeight() - RaceManager.tachoImage.getHeight() - this.buttonImages[0].getHeight() - (GameConfig.font.lineHeight() << 1);
			// Buton right pozitionare
			this.rightButtonX = GameConfig.screenWidth - this.buttonImages[1].getWidth();
			this.rightButtonY = this.leftButtonY;
			this.unusedOffset = 0;
			// buton Accelerator pozitionare
			this.accelButtonX = GameConfig.screenWidth - this.buttonImages[1].getWidth();
			this.accelButtonY = this.leftButtonY - this.buttonImages[1].getHeight();
			this.brakeButtonY = GameConfig.screenHeight - this.buttonImages[3].getHeight();
		}
		else
		{
			this.buttonImages = null;
		}
		return 1;
	}

	public final void tick(final long timeDelta)
	{
		RaceManager.updateRace((int)timeDelta);
	}

	public final void render()
	{
		try
		{
			RaceManager.drawRaceHud();
		}
		catch (Exception ex)
		{
			// HUD drawing errors are swallowed so the back button and touch buttons still draw.
			ex.getMessage();
		}
		// render back button
		if (BaseScreen.backPressed)
		{
			Graphics.drawImage(SystemImages.backButtonPressed, GameConfig.screenWidth, GameConfig.screenHeight, 40);
		}
		else
		{
			Graphics.drawImage(SystemImages.backButton, GameConfig.screenWidth, GameConfig.screenHeight, 40);
		}
		// render the touch buttons
		if (GameConfig.hasTouchScreen && RaceManager.raceEngine.getGameState() == 1)
		{
			// In game mode 1 the steering buttons are neither drawn nor hit-tested.
			if (RaceManager.m_nGameMode != 1)
			{
				Graphics.drawImage(this.buttonImages[0], 0, this.leftButtonY, 20);
				Graphics.drawImage(this.buttonImages[1], this.rightButtonX, this.rightButtonY, 20);
			}
			// The accelerator is drawn only at speed 4096 or more, and then only during the first
			// 200 of every 400 time units, so it blinks.
			if (RaceManager.raceEngine.getPlayer().speed >= 4096L)
			{
				if ((GameConfig.currentTime() % 400L) < 200L)
				{
					Graphics.drawImage(this.buttonImages[2], this.accelButtonX, this.accelButtonY, 20);
				}
			}
			Graphics.drawImage(this.buttonImages[3], 0, this.brakeButtonY, 20);
		}
	}

	public final void onPointer(final PointerEvent pointerEvent)
	{
		// Any exception, for example from buttonImages being null on a device without a touch
		// screen, ends the handler silently; the back button checks come before any buttonImages
		// access.
		try
		{
			// Action 1 is a press. A press in the bottom-right back area marks back and stops.
			// Otherwise each button rectangle is tested on its own, so overlapping rectangles can
			// set several flags at once.
			if (pointerEvent.action == 1)
			{
				if (pointerEvent.y > GameConfig.screenHeight - SystemImages.backButton.getHeight() && pointerEvent.x > GameConfig.screenWidth - SystemImages.backButton.getWidth())
				{
					BaseScreen.backPressed = true;
					return;
				}
				BaseScreen.backPressed = false;
				if (RaceManager.m_nGameMode != 1)
				{
					if (pointerEvent.x >= 0 && pointerEvent.x <= 0 + this.buttonImages[0].getWidth() && pointerEvent.y >= this.leftButtonY && pointerEvent.y <= this.leftButtonY + this.buttonImages[0].getHeight())
					{
						leftPressed = true;
					}
					if (pointerEvent.x >= this.rightButtonX && pointerEvent.x <= this.rightButtonX + this.buttonImages[0].getWidth() && pointerEvent.y >= this.rightButtonY && pointerEvent.y <= this.rightButtonY + this.buttonImages[0].getHeight())
					{
						rightPressed = true;
					}
				}
				if (pointerEvent.x >= this.accelButtonX && pointerEvent.x <= this.accelButtonX + this.buttonImages[2].getWidth() && pointerEvent.y >= this.accelButtonY && pointerEvent.y <= this.accelButtonY + this.buttonImages[2].getHeight())
				{
					accelPressed = true;
					// Pressing the accelerator also dismisses the hint when it is the only hint
					// and still active.
					if (RaceManager.raceEngine.getHintCount() == 1 && RaceManager.raceEngine.getHint(0).isActive())
					{
						RaceManager.raceEngine.getHint(0).dismiss();
					}
				}
				if (pointerEvent.x >= 0 && pointerEvent.x <= 0 + this.buttonImages[3].getWidth() && pointerEvent.y >= this.brakeButtonY && pointerEvent.y <= this.brakeButtonY + this.buttonImages[3].getHeight())
				{
					brakePressed = true;
				}
				int markerLeft = Hud.centerX - SystemImages.centerMarker.getWidth() / 2;
				int markerRight = Hud.centerX + SystemImages.centerMarker.getWidth() / 2;
				int markerTop = Hud.centerY - SystemImages.centerMarker.getHeight() / 2;
				int markerBottom = Hud.centerY + SystemImages.centerMarker.getHeight() / 2;
				if (pointerEvent.x >= markerLeft
						&& pointerEvent.x <= markerRight
						&& pointerEvent.y >= markerTop
						&& pointerEvent.y <= markerBottom)
				{
					System.out.println("=================P:PPPPP::::PPPPP===============================");
				}
				return;
			}
			// Apart from presses, only action 0, a release, is handled.
			if (pointerEvent.action != 0)
			{
				return;
			}
			// The pause menu opens only when back was marked by an earlier press and the release
			// is also inside the back area.
			if (BaseScreen.backPressed && pointerEvent.y > GameConfig.screenHeight - SystemImages.backButton.getHeight() && pointerEvent.x > GameConfig.screenWidth - SystemImages.backButton.getWidth())
			{
				BaseScreen.backPressed = false;
				MenuManager.showMenu(new PauseMenu());
				return;
			}
			// Any other release clears all four flags at once, so a flag set by one finger is
			// dropped by any release.
			leftPressed = false;
			rightPressed = false;
			accelPressed = false;
			brakePressed = false;
		}
		catch (Exception ex)
		{
		}
	}

	public final void onKey(final KeyEvent keyEvent)
	{
		// On press, key code 1 dismisses a sole active hint the same way the accelerator button
		// does. The back key marks back as pressed only while no menu is open.
		if (keyEvent.pressed)
		{
			if (keyEvent.keyCode == 1 && RaceManager.raceEngine.getHintCount() == 1 && RaceManager.raceEngine.getHint(0).isActive())
			{
				RaceManager.raceEngine.getHint(0).dismiss();
			}
			if (MenuManager.getActiveMenu() == null
					&& keyEvent.keyCode == GameConfig.backKey)
			{
				BaseScreen.backPressed = true;
			}
			if (keyEvent.keyCode == 56)
			{
				System.out.println("K 8");
			}
			return;
		}
		// Releasing the back key with no menu open shows PauseMenu, whether or not its press was
		// marked.
		if (MenuManager.getActiveMenu() == null && keyEvent.keyCode == GameConfig.backKey)
		{
			BaseScreen.backPressed = false;
			MenuManager.showMenu(new PauseMenu());
		}
	}
}

package dormerix.app;

import javax.microedition.lcdui.game.GameCanvas;

import dormerix.core.GameConfig;
import dormerix.core.KeyEvent;
import dormerix.core.PointerEvent;
import dormerix.engine.DebugCheats;
import dormerix.engine.RaceManager;
import dormerix.engine.TouchControlScreen;
import dormerix.graphics.Graphics;
import dormerix.ui.MenuManager;
import dormerix.ui.ScreenManager;

/**
 * The race's canvas: it keeps GameConfig current, runs the frames of the screen
 * that ScreenManager shows and hands it the keys and the pointer.
 */
public final class RaceCanvas extends GameCanvas implements Runnable
{
	/**
	 * Volatile so the frame thread sees the false that destroyApp writes from another thread and
	 * leaves its loop.
	 */
	volatile boolean running = true;

	private long lastFrame;

	public RaceCanvas()
	{
		// false keeps key events coming, so keyPressed and keyReleased below are called.
		super( false );
		setFullScreenMode( true );
	}

	/**
	 * The level's data; the drag race runs on level 10's road.
	 */
	static String levelPath()
	{
		// Drag race mode 1 always runs on level 10's road, whatever track is selected.
		return "/levels/level" + ( RaceManager.m_nGameMode == 1 ? 10 : RaceManager.m_nSelectedTrack ) + ".txt";
	}

	/**
	 * Shows the race screen and loads it through all its states.
	 */
	void startRace()
	{
		updateScreen();
		TouchControlScreen screen = new TouchControlScreen();
		ScreenManager.setScreen( screen );
		int state = 0;
		// Each call that returns 1 counts one state; load is called at most four times and stops
		// at the first result other than 1.
		while ( state < 4 && screen.load( levelPath() ) == 1 )
		{
			state++;
		}
		screen.layoutButtons();
		// Without this the first frame's delta would be counted from 0, the whole clock time.
		lastFrame = System.currentTimeMillis();
	}

	private void updateScreen()
	{
		GameConfig.screenWidth = getWidth();
		GameConfig.screenHeight = getHeight();
		GameConfig.hasTouchScreen = hasPointerEvents();
	}

	/**
	 * One frame: the screen moves on by the time since the last frame and draws, then the menu and the debug overlay.
	 */
	void frame( long now )
	{
		GameConfig.setTime( now );
		Graphics.g = getGraphics();
		// tick gets the time since the previous frame, so lastFrame is moved on only after it.
		ScreenManager.current.tick( now - lastFrame );
		lastFrame = now;
		ScreenManager.current.render();
		// Drawing order matters: the menu goes over the screen, the debug info over both, and
		// flushGraphics shows the lot.
		if ( MenuManager.getActiveMenu() != null )
		{
			MenuManager.getActiveMenu().render();
		}
		DebugCheats.drawDebugInfo();
		flushGraphics();
	}

	public void run()
	{
		while ( running )
		{
			long now = System.currentTimeMillis();
			frame( now );
			// Aims at 33 ms a frame: a frame that took 20 ms sleeps 13. It never sleeps under 5
			// ms, even after a slow frame.
			long wait = 33 - ( System.currentTimeMillis() - now );
			try
			{
				Thread.sleep( wait > 5 ? wait : 5 );
			}
			catch ( InterruptedException e )
			{
				// An interrupt ends the loop for good.
				return;
			}
		}
	}

	private static int code( int keyCode, int gameAction )
	{
		// A negative code with a game action becomes that action; number keys and codes without an
		// action keep their own code.
		return ( keyCode < 0 && gameAction != 0 ) ? gameAction : keyCode;
	}

	private static void handOn( KeyEvent keyEvent )
	{
		// An open menu takes the input instead of the screen.
		if ( MenuManager.getActiveMenu() != null )
		{
			MenuManager.getActiveMenu().onKey( keyEvent );
		}
		else
		{
			ScreenManager.current.onKey( keyEvent );
		}
	}

	protected void keyPressed( int keyCode )
	{
		int code = code( keyCode, getGameAction( keyCode ) );
		GameConfig.keyState.put( new Integer( code ), Boolean.TRUE );
		// The cheat handler gets the device's raw code, not the mapped one.
		DebugCheats.handleCheatKey( keyCode );
		handOn( new KeyEvent( true, code ) );
	}

	protected void keyReleased( int keyCode )
	{
		int code = code( keyCode, getGameAction( keyCode ) );
		// Removed under the same mapped code it was stored under, so a press and its release
		// match.
		GameConfig.keyState.remove( new Integer( code ) );
		handOn( new KeyEvent( false, code ) );
	}

	private static void handOn( PointerEvent pointerEvent )
	{
		if ( MenuManager.getActiveMenu() != null )
		{
			MenuManager.getActiveMenu().onPointer( pointerEvent );
		}
		else
		{
			ScreenManager.current.onPointer( pointerEvent );
		}
	}

	protected void pointerPressed( int x, int y )
	{
		handOn( new PointerEvent( 1, x, y ) );
	}

	protected void pointerReleased( int x, int y )
	{
		handOn( new PointerEvent( 0, x, y ) );
	}

	protected void sizeChanged( int w, int h )
	{
		updateScreen();
	}
}

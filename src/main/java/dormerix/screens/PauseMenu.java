/*
 * Sets RaceManager.paused while the menu is shown. Choosing the first item clears the flag and
 * hides the menu through MenuManager.showMenu(null); the second exits the MIDlet. Keys move
 * between the two items and choose, and a pointer event on an item's row chooses it directly.
 */
package dormerix.screens;

import dormerix.app.RacerMidlet;
import dormerix.core.GameConfig;
import dormerix.core.KeyEvent;
import dormerix.core.PointerEvent;
import dormerix.core.TextUtil;
import dormerix.engine.RaceManager;
import dormerix.graphics.Graphics;
import dormerix.screen.BaseScreen;
import dormerix.system.SystemContext;
import dormerix.ui.MenuManager;

/**
 * The menu over the race: go on with the race, or leave the game. The race stands still while it is shown.
 */
public final class PauseMenu extends BaseScreen
{
	private static final String[] ITEMS = { "ID_CONTINUE", "ID_EXIT" };

	private int selected = 0;

	public int enter()
	{
		RaceManager.paused = true;
		return 1;
	}

	private int itemY( int item )
	{
		return GameConfig.screenHeight / 2 + ( 2 * item - 1 ) * GameConfig.font.lineHeight();
	}

	public void render()
	{
		int lineHeight = GameConfig.font.lineHeight();
		// The panel starts one line above item 0 and spans five lines, so it covers both items
		// with a margin.
		Graphics.fillRect( 0x202040, 0, itemY( 0 ) - lineHeight, GameConfig.screenWidth, 5 * lineHeight );
		for ( int i = 0; i < ITEMS.length; i++ )
		{
			String text = GameConfig.textStore.getString( SystemContext.language, ITEMS[i] );
			TextUtil.drawText( text, GameConfig.screenWidth / 2, itemY( i ), 17, i == selected ? 1 : 0 );
		}
	}

	private void choose( int item )
	{
		if ( item == 0 )
		{
			RaceManager.paused = false;
			MenuManager.showMenu( null );
		}
		else
		{
			RacerMidlet.instance.exit();
		}
	}

	public void onKey( KeyEvent keyEvent )
	{
		if ( !keyEvent.pressed )
		{
			return;
		}
		int key = keyEvent.keyCode;
		// MIDP's UP and DOWN game action values and the codes of the 2 and 8 keys; with two items,
		// either one moves to the other item.
		if ( key == 1 || key == 50 || key == 6 || key == 56 )
		{
			selected = 1 - selected;
		}
		else if ( key == 8 || key == 53 )
		{
			choose( selected );
		}
	}

	public void onPointer( PointerEvent pointerEvent )
	{
		// Only events whose action is 1 reach the row test, since the check sits in the loop
		// condition.
		for ( int i = 0; i < ITEMS.length && pointerEvent.action == 1; i++ )
		{
			if ( pointerEvent.y >= itemY( i ) && pointerEvent.y < itemY( i ) + GameConfig.font.lineHeight() )
			{
				choose( i );
			}
		}
	}
}

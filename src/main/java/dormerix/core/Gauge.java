package dormerix.core;

/**
 * Shows a signed time difference, "+00:02:50" or "-00:01:00", such as the time
 * that a checkpoint's bonus leaves.
 */
public final class Gauge
{
	public void drawGauge( long value, boolean negative, int x, int y, int anchor )
	{
		// The sign comes only from negative; value is milliseconds, cast to int before formatting.
		TextUtil.drawText( ( negative ? "-" : "+" ) + TextUtil.formatTime( (int) value ), x, y, anchor, 0 );
	}
}

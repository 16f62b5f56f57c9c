/*
 * Prebuilds one drawable per road depth band and draws each band as a horizontal strip. In image
 * modes (renderMode below 2), captureSource copies a source image's pixels. build then turns each
 * source row into a scaled, fog-tinted image one pixel high for each band; in flat mode it stores
 * a single blended colour instead. build frees the pixel copy at the end. drawRow draws a band's
 * strip centred on x, at a width taken from the track scale, and picks a frame according to the
 * mode. In image modes captureSource must run before each build, because build consumes and clears
 * the buffer.
 */
package dormerix.engine;

import javax.microedition.lcdui.Image;
import dormerix.graphics.Graphics;

public final class RoadRenderer {
	private int[] pixelBuffer;
	private int bufferWidth;
	private int imageCount;
	private RoadSegment[] segments;
	/**
	 * Start and end colour channels, each 0 to 255; image modes tint only towards the end colour,
	 * while flat mode blends between the start and end colours.
	 */
	public int redStart;
	public int greenStart;
	public int blueStart;
	public int redEnd;
	public int greenEnd;
	public int blueEnd;
	public int environmentId;
	private int scale;
	public int horizonY;
	public int renderMode;

	public RoadRenderer() {
		this.bufferWidth = 256;
		this.imageCount = 2;
		this.environmentId = -1;
		this.renderMode = 0;
	}

	/**
	 * Band width is scale*array[i]/4096 in 12-bit fixed point. Fog grows with the square of the
	 * band index: with 10 bands and i=5, depth is 2048 and fog is 1024, so the band takes a
	 * quarter of the end colour.
	 */
	public final void build(final int scale, final long[] array, final int segments) {
		this.scale = scale;
		this.segments = new RoadSegment[segments];
		for (int i = 0; i < segments; ++i) {
			final int w = (int)(scale * array[i]) / 4096;
			this.segments[i] = new RoadSegment();
			if (this.renderMode < 2) {
				// each source row is scaled to the segment width and tinted towards the fog colour
				final RoadSegment segment = this.segments[i];
				segment.width = w;
				final int[] row = new int[segment.width];
				segment.frames = new Image[this.imageCount];
				final long depth = 4096L * i / segments;
				final long fog = depth * depth / 4096L;
				// Fixed-point source step per output pixel: a 256-wide source drawn at width 128
				// gives a step of 8192, so x=10 samples column 20. The clamp below keeps rounding
				// from stepping past the last column.
				final long step = (this.bufferWidth << 12) / segment.width;
				for (int y = 0; y < this.imageCount; y++) {
					for (int x = 0; x < segment.width; x++) {
						row[x] = (int)(x * step) / 4096;
						if (row[x] >= this.bufferWidth) {
							row[x] = this.bufferWidth - 1;
						}
						row[x] = this.pixelBuffer[y * this.bufferWidth + row[x]];
						final int red = row[x] >> 16 & 0xff;
						final int green = row[x] >> 8 & 0xff;
						final int blue = row[x] & 0xff;
						row[x] = (int)((fog * this.redEnd + (4096L - fog) * red) / 4096L) << 16
								| (int)((fog * this.greenEnd + (4096L - fog) * green) / 4096L) << 8
								| (int)((fog * this.blueEnd + (4096L - fog) * blue) / 4096L);
					}
					// Each source row becomes its own frame, so imageCount frames are built per
					// band.
					segment.frames[y] = Image.createRGBImage(row, segment.width, 1, false);
				}
			}
			else {
				// flat colour blended between the dimmed road and fog colours
				final RoadSegment segment = this.segments[i];
				segment.width = w;
				final long depth = 4096L * i / segments;
				final long fog = depth * depth / 4096L;
				final int fogRed = this.redEnd * 90 / 100;
				final int fogGreen = this.greenEnd * 90 / 100;
				final int fogBlue = this.blueEnd * 90 / 100;
				final int roadRed = this.redStart * 90 / 100;
				final int roadGreen = this.greenStart * 90 / 100;
				final int roadBlue = this.blueStart * 90 / 100;
				segment.color = (int)((fog * fogRed + (4096L - fog) * roadRed) / 4096L) << 16
						| (int)((fog * fogGreen + (4096L - fog) * roadGreen) / 4096L) << 8
						| (int)((fog * fogBlue + (4096L - fog) * roadBlue) / 4096L);
			}
		}
		this.pixelBuffer = null;
	}

	public final void captureSource(final Image image) {
		if (this.renderMode < 2) {
			final int width = image.getWidth();
			this.bufferWidth = image.getWidth();
			this.imageCount = image.getHeight();
			this.pixelBuffer = new int[this.bufferWidth * this.imageCount];
			image.getRGB(this.pixelBuffer, 0, width, 0, 0, this.bufferWidth, this.imageCount);
		}
	}

	private static void drawFrame(final Image image, final int x, final int y) {
		Graphics.drawImage(image, x, y, 20);
	}

	final void drawRow(final int row, final long distance, final int x, final int y, final long fog) {
		// The fractional part of fog, scaled to the source width, picks the animation frame; the
		// modulo by imageCount below keeps the index in range.
		final int frame = (int)(this.bufferWidth * (fog - 4096L * (fog / 4096L)) / 4096L);
		final int width = (int)(RaceManager.raceEngine.m_Track.getScale(distance) * this.scale / 4096L);
		if (this.renderMode == 0) {
			drawFrame(this.segments[row].frames[frame % this.imageCount], x - width / 2, y);
		}
		else if (this.renderMode == 1) {
			// Mode 1 alternates frames 0 and 1 every 64 fog units, so the source image needs at
			// least two rows.
			if (fog % 128L > 64L) {
				drawFrame(this.segments[row].frames[0], x - width / 2, y);
			}
			else {
				drawFrame(this.segments[row].frames[1], x - width / 2, y);
			}
		}
		else {
			Graphics.drawLine(this.segments[row].color, x - width / 2, y, x + width / 2, y);
		}
	}
}

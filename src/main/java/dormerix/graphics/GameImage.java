/*
 * Holds an image loaded in one of three forms chosen by load's flags: a cached ARGB pixel array, a
 * set of mipmap levels, or the plain image. width and height are set by every successful load.
 * getWidth and getHeight read the plain image instead, so they answer only after a plain load.
 */
package dormerix.graphics;

import javax.microedition.lcdui.Image;

public final class GameImage  {

	public String path;
	public Image image = null;
	private int[] pixels = null;
	public int width;
	public int height;
	public int anchor;
	public static int wrapWidth;
	public static int wrapLines;
	public Image frames[];
	public static int frameCount = 10;
	public static int objectFrameCount = 4;
	public static int defaultFrameCount = 10;
	public boolean loaded;
	/**
	 * Zeroes the three static frame counters; neither argument is read.
	 */
	public static void resetCounters(int p1, int p2) {
		GameImage.objectFrameCount = 0;
		GameImage.defaultFrameCount = 0;
		GameImage.frameCount = 0;
	}
	
	public GameImage() {
		this.loaded = false;
		path = new String("");
		image = null;
		frames = null;
		pixels = null;
	}

	/**
	 * Returns 1 on success and 0 if the file cannot be created. cachePixels takes precedence over
	 * mipmaps. Pixels are copied only when no cached array exists yet, and in that path image
	 * stays null.
	 */
	public final int load(final String fileName, final int cachePixels, final int mipmaps, final int[] frameWidths)
	{
		int levelCount, level;

		Image image;
		String baseName;

		try {
			image = Image.createImage(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("EXCEPTION: Image.createImage !!!"
					+ fileName);
			return 0;
		}
		if(image == null){
			System.out.println("EXCEPTION: Image.createImage !!!"
					+ fileName);
			return 0;
		}

		width = image.getWidth();
		height = image.getHeight();

		if (cachePixels > 0) {
			if (this.pixels == null) {
				this.pixels = new int[this.width * this.height];
				image.getRGB(this.pixels, 0, this.width, 0, 0,
						this.width, this.height);
			}
		} else if (mipmaps > 0) {
			// the last level is the base image, the others are read from <name>_mm<n>.png
			baseName = fileName.substring(0,
					fileName.length() - 4);
			levelCount = frameWidths.length;

			this.frames = new Image[levelCount];

			this.frames[levelCount - 1] = image;

			for (level = 0; level <= levelCount - 2; ++level) {
				final String levelName = baseName + "_mm"
						+ (level + 1) + ".png";

				try {
					this.frames[level] = Image.createImage(levelName);
				}
				catch (Exception e) {
				}

				if (this.frames[level] == null) {

					this.frames[level] = image;
				}
			}
		}
		else {
			this.image = image;
		}
		return 1;
	}

	public final int getWidth()
	{
		return this.image.getWidth();
	}
	public final int getHeight()
	{
		return this.image.getHeight();
	}
}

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
	public static int timerCount = 10;
	public static int checkpointCount = 4;
	public static int scoreLimit = 10;
	public boolean loaded;
	public static void resetCounters(int p1, int p2) {
		GameImage.checkpointCount = 0;
		GameImage.scoreLimit = 0;
		GameImage.timerCount = 0;
	}
	
	public GameImage() {
		this.loaded = false;
		path = new String("");
		image = null;
		frames = null;
		pixels = null;
	}

	public final int load(final String githubFile, final int cachePixels, final int toCalcSkyIsCut, final int[] xOffsetsOfParallaxElements)
	{
		int xOfEnd, yOfEnd;

		Image image;
		String toadstoolStringInArray;

		final GameImage GIArray = this;

		try {
			image = Image.createImage(githubFile);
		} catch (Exception e3) {
			e3.printStackTrace();
			System.out.println("EXCEPTION: Image.createImage !!!"
					+ githubFile);
			return 0;
		}
		if(image == null){
			System.out.println("EXCEPTION: Image.createImage !!!"
					+ githubFile);
			return 0;
		}

		width = image.getWidth();
		height = image.getHeight();

		if (cachePixels > 0) {
			final Image image1 = image;

			if (GIArray.pixels == null) {
				GIArray.pixels = new int[GIArray.width * GIArray.height];
				image1.getRGB(GIArray.pixels, 0, GIArray.width, 0, 0,
						GIArray.width, GIArray.height);
			}
		} else if (toCalcSkyIsCut > 0) {
			// the last level is the base image, the others are read from <name>_mm<n>.png
			toadstoolStringInArray = githubFile.substring(0,
					githubFile.length() - 4);
			xOfEnd = xOffsetsOfParallaxElements.length;

			GIArray.frames = new Image[xOfEnd];

			GIArray.frames[xOfEnd - 1] = image;

			for (yOfEnd = 0; yOfEnd <= xOfEnd - 2; ++yOfEnd) {
				final String temp2 = "" 
						+ toadstoolStringInArray + "_mm"
						+ (yOfEnd + 1) + ".png";

				try {
					GIArray.frames[yOfEnd] = Image.createImage(temp2);
				}
				catch (Exception e2) {
				}

				if (GIArray.frames[yOfEnd] == null) {

					GIArray.frames[yOfEnd] = image;
				}
			}
		}
		else {
			GIArray.image = image;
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

package com.privalio.dstreader.customclasses.dst;

/**
 * One thread colour of a design and the number of stitches sewn in it.
 */
public class DSTColors {
	private int red;
	private int green;
	private int blue;
	/**
	 * Starts at 0 until the caller sets it; the colour values are stored as given, with no range
	 * check.
	 */
	private int stitchcount;

	public DSTColors(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getStitchcount() {
		return stitchcount;
	}

	public void setStitchcount(int stitchcount) {
		this.stitchcount = stitchcount;
	}
}

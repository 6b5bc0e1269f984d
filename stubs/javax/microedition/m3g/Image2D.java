/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Image2D.
 * Draws nothing; keeps the format and the size of the lcdui Image it is made from.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int ALPHA = 96;
	public static final int LUMINANCE = 97;
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private int format;
	private int width;
	private int height;

	public Image2D(int format, Object image) {
		if (format < ALPHA || format > RGBA || !(image instanceof Image)) {
			throw new IllegalArgumentException();
		}
		this.format = format;
		this.width = ((Image) image).getWidth();
		this.height = ((Image) image).getHeight();
	}
}

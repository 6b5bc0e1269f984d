/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Texture2D.
 * Draws nothing; keeps its image and what is set. The image size is not checked (the real one
 * wants powers of two), since nothing is drawn from it.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Texture2D extends Transformable {
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_ADD = 224;
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_DECAL = 226;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	private Image2D image;
	private int blending = FUNC_MODULATE;
	private int blendColor;
	private int wrapS = WRAP_REPEAT;
	private int wrapT = WRAP_REPEAT;
	private int levelFilter = FILTER_BASE_LEVEL;
	private int imageFilter = FILTER_NEAREST;

	public Texture2D(Image2D image) {
		if (image == null) {
			throw new NullPointerException();
		}
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	public void setBlending(int func) {
		blending = func;
	}

	/** RGB; the top byte is ignored. */
	public void setBlendColor(int rgb) {
		blendColor = rgb & 0xFFFFFF;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	void references(Vector out) {
		add(out, image);
		super.references(out);
	}
}

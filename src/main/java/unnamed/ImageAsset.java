/*
 * Wraps one platform image loaded from a resource path and reports its size.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

// PNG image wrapper with dimension accessors
public class ImageAsset {
	public Image image;
	
	public int getHeight() {
		return this.image.getHeight();
	}
	
	public int getWidth() {
		return this.image.getWidth();
	}
	
	public ImageAsset(String path) {
		// A failed load leaves image null, so getWidth and getHeight then throw.
		try {
			this.image = Image.createImage(path);
		} catch (final IOException e) {}
	}
	
	public ImageAsset() {}
}

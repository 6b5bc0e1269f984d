/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Appearance.
 * Draws nothing; keeps its polygon mode, compositing mode and textures.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {
	/** Texture units of this stand-in (JSR-184 guarantees at least one). */
	static final int TEXTURE_UNITS = 2;

	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	private Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

	public Appearance() {
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	void duplicated() {
		super.duplicated();
		textures = (Texture2D[]) textures.clone();
	}

	void references(Vector out) {
		add(out, compositingMode);
		add(out, polygonMode);
		for (int i = 0; i < textures.length; i++) {
			add(out, textures[i]);
		}
		super.references(out);
	}
}

package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;

/**
 * A particle mesh built from a cached master mesh, with its own vertex buffer and appearance.
 */
public final class ParticleModel {
	
	private static String defaultPath = "/particle/polygon.xma";
	
	public Mesh mesh;
	
	
	
	/**
	 * The colour is 0xAARRGGBB, as VertexBuffer.setDefaultColor takes it.
	 */
	public void setColor(int i) {
		VertexBuffer segb = mesh.getVertexBuffer();
		segb.setDefaultColor(i);
	}

	/**
	 * Textures are cached by name; if loading fails, the appearance keeps its current texture.
	 */
	public void setTexture(String textureName) {
		Appearance a = mesh.getAppearance(0);

		Cache cache = GameContext.cache;
		Texture2D tex = (Texture2D) cache.get(textureName);
		if (tex == null) {
			try {
				Image img = Image.createImage(textureName);
				Image2D texI = new Image2D(Image2D.RGBA, img);
				tex = new Texture2D(texI);
				cache.put(textureName, tex);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
		}
		
		a.setTexture(0, tex);
	}

	public void setBlending2(int i) {

		// 获取“Appearance”对象
		Appearance appearance = mesh.getAppearance(0);

		// 获取"CompositingMode"
		CompositingMode compositingMode = appearance.getCompositingMode();
		
		int b = Texture2D.FUNC_ADD;
		
		// Texture unit 0 must already hold a texture, since it is used without a check.
		mesh.getAppearance(0).getTexture(0).setBlending(b);
		// 设置"CompositingMode"的混合模式
		compositingMode.setBlending(CompositingMode.ALPHA);
		
	}

	/**
	 * Turns culling off so both faces draw, with depth test and depth write on.
	 */
	public void setRenderState(int i) {
		Appearance a = mesh.getAppearance(0);
		PolygonMode pm = a.getPolygonMode();
		int cullface = PolygonMode.CULL_NONE;
		pm.setCulling(cullface);
		CompositingMode cm = a.getCompositingMode();
		cm.setDepthTestEnable(true);
		cm.setDepthWriteEnable(true);
	}

	public void load(String folder) {
		
		// An empty name loads the default mesh.
		if (folder.hashCode() == "".hashCode()) {
			folder = defaultPath;
		}
		
		String name = folder;

		Cache cache = GameContext.cache;
		Mesh master = (Mesh) cache.get(name);
		if (master == null) {
			try {
				master = (Mesh) Loader.load(name)[0];
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Appearance a = master.getAppearance(0);

			// A missing PolygonMode or CompositingMode is created, because setBlending2 and
			// setRenderState use both without checks.
			if (a == null) {
				a = new Appearance();
				PolygonMode pm = new PolygonMode();
				CompositingMode zt = new CompositingMode();

				a.setPolygonMode(pm);
				a.setCompositingMode(zt);
				master.setAppearance(0, a);
			} else {
				PolygonMode p = a.getPolygonMode();
				if (p == null) {
					p = new PolygonMode();
					a.setPolygonMode(p);
				}
				CompositingMode zt = a.getCompositingMode();
				if (zt == null) {
					zt = new CompositingMode();
					a.setCompositingMode(zt);
				}
			}

			cache.put(name, master);
		}

		// The vertex buffer and appearance are duplicated, so setColor and setTexture affect only
		// this instance; the index buffer stays shared.
		VertexBuffer vb = (VertexBuffer) ((Object3D) master.getVertexBuffer()).duplicate();
		IndexBuffer index = master.getIndexBuffer(0);
		Appearance appearance = (Appearance) ((Object3D) master.getAppearance(0))
				.duplicate();

		this.mesh = new Mesh(vb, index, appearance);
	}

	/**
	 * The appearance is cleared before the mesh reference is dropped.
	 */
	public void release() {
		if (mesh != null) {
			mesh.setAppearance(0, null);
			mesh = null;
		}
	}
}

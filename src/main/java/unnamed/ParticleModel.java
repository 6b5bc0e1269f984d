/*
 * Builds particle meshes from master meshes that are cached by path in GameContext.cache. load
 * fetches or loads the master and gives its first appearance a PolygonMode and CompositingMode if
 * either is missing. It then makes a new Mesh from duplicates of the vertex buffer and the
 * appearance, plus the master's index buffer. The setters then change colour, texture, blending
 * and render state on that mesh, so load must come first; release drops the mesh.
 */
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

public final class ParticleModel {
	
	/**
	 * Used when load is given an empty path.
	 */
	private static String defaultPath = "/particle/polygon.xma";
	
	public Mesh mesh;
	
	
	
	public void setColor(int argb) {
		VertexBuffer vertexBuffer = mesh.getVertexBuffer();
		vertexBuffer.setDefaultColor(argb);
	}

	public void setTexture(String textureName) {
		Appearance appearance = mesh.getAppearance(0);

		Cache cache = GameContext.cache;
		// Textures are cached by file name, so models given the same name share one Texture2D.
		Texture2D texture = (Texture2D) cache.get(textureName);
		if (texture == null) {
			try {
				Image image = Image.createImage(textureName);
				Image2D image2D = new Image2D(Image2D.RGBA, image);
				texture = new Texture2D(image2D);
				cache.put(textureName, texture);
			} catch (IOException e) {
				e.printStackTrace();
				// If the image fails to load, the appearance keeps its current texture.
				return;
			}
			
		}
		
		appearance.setTexture(0, texture);
	}

	public void setBlending(int mode) {

		// 获取“Appearance”对象
		Appearance appearance = mesh.getAppearance(0);

		// 获取"CompositingMode"
		CompositingMode compositingMode = appearance.getCompositingMode();
		
		// Needs a texture on unit 0, such as one set by setTexture, because it is read without a
		// check; it sets additive texture blending and alpha compositing.
		mesh.getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_ADD);
		// 设置"CompositingMode"的混合模式
		compositingMode.setBlending(CompositingMode.ALPHA);
		
	}

	public void setRenderState(int flags) {
		Appearance appearance = mesh.getAppearance(0);
		PolygonMode polygonMode = appearance.getPolygonMode();
		// With culling off, both faces are drawn; depth test and depth write are then turned on.
		polygonMode.setCulling(PolygonMode.CULL_NONE);
		CompositingMode compositingMode = appearance.getCompositingMode();
		compositingMode.setDepthTestEnable(true);
		compositingMode.setDepthWriteEnable(true);
	}

	public void load(String path) {
		
		// An empty path, compared by hash, falls back to defaultPath.
		if (path.hashCode() == "".hashCode()) {
			path = defaultPath;
		}
		
		Cache cache = GameContext.cache;
		Mesh master = (Mesh) cache.get(path);
		if (master == null) {
			try {
				master = (Mesh) Loader.load(path)[0];
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Appearance masterAppearance = master.getAppearance(0);

			// A missing PolygonMode or CompositingMode is created, because setBlending and
			// setRenderState use both without checks.
			if (masterAppearance == null) {
				masterAppearance = new Appearance();
				PolygonMode polygonMode = new PolygonMode();
				CompositingMode compositingMode = new CompositingMode();

				masterAppearance.setPolygonMode(polygonMode);
				masterAppearance.setCompositingMode(compositingMode);
				master.setAppearance(0, masterAppearance);
			} else {
				PolygonMode polygonMode = masterAppearance.getPolygonMode();
				if (polygonMode == null) {
					polygonMode = new PolygonMode();
					masterAppearance.setPolygonMode(polygonMode);
				}
				CompositingMode compositingMode = masterAppearance.getCompositingMode();
				if (compositingMode == null) {
					compositingMode = new CompositingMode();
					masterAppearance.setCompositingMode(compositingMode);
				}
			}

			// The master is cached only after this fix-up, so each master cached here already has
			// both modes when it is duplicated.
			cache.put(path, master);
		}

		// The vertex buffer and the appearance are duplicated for each model, while the index
		// buffer object is reused from the master.
		VertexBuffer vertexBuffer = (VertexBuffer) ((Object3D) master.getVertexBuffer()).duplicate();
		IndexBuffer indexBuffer = master.getIndexBuffer(0);
		Appearance appearance = (Appearance) ((Object3D) master.getAppearance(0))
				.duplicate();

		this.mesh = new Mesh(vertexBuffer, indexBuffer, appearance);
	}

	public void release() {
		// A second call finds mesh null and does nothing.
		if (mesh != null) {
			mesh.setAppearance(0, null);
			mesh = null;
		}
	}
}

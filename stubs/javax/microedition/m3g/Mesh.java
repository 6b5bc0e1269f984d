/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Mesh.
 * Draws nothing; keeps its vertex buffer and its submeshes (index buffer and appearance).
 */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Only the one-submesh constructor exists in this stub, unlike M3G, which also takes arrays of
 * submeshes and appearances, so getSubmeshCount always returns 1.
 */
public class Mesh extends Node {
	private VertexBuffer vertices;
	private IndexBuffer[] submeshes;
	private Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		if (vertices == null || submesh == null) {
			throw new NullPointerException();
		}
		this.vertices = vertices;
		this.submeshes = new IndexBuffer[] { submesh };
		this.appearances = new Appearance[] { appearance };
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	public IndexBuffer getIndexBuffer(int index) {
		return submeshes[index];
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	public int getSubmeshCount() {
		return submeshes.length;
	}

	void duplicated() {
		super.duplicated();
		submeshes = (IndexBuffer[]) submeshes.clone();
		appearances = (Appearance[]) appearances.clone();
	}

	void references(Vector out) {
		add(out, vertices);
		for (int i = 0; i < submeshes.length; i++) {
			add(out, submeshes[i]);
			add(out, appearances[i]);
		}
		super.references(out);
	}
}

/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.SkinnedMesh.
 * Draws nothing; the game only tests for this class. Keeps its skeleton group.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class SkinnedMesh extends Mesh {
	private Group skeleton;

	public SkinnedMesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance, Group skeleton) {
		super(vertices, submesh, appearance);
		if (skeleton == null) {
			throw new NullPointerException();
		}
		this.skeleton = skeleton;
	}

	void references(Vector out) {
		add(out, skeleton);
		super.references(out);
	}
}

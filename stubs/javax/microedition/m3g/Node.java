/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Node.
 * Draws nothing. It has no getParent(): the game's SceneGroup declares its own getParent()
 * with another return type, and the game never asks a node for its M3G parent.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	/** The Group this node is a child of, or null. */
	Node parent;

	Node() {
	}

	void duplicated() {
		super.duplicated();
		parent = null;
	}
}

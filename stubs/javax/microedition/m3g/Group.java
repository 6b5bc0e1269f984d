/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.Group.
 * Draws nothing; keeps its child nodes.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private Vector children = new Vector();

	public Group() {
	}

	public void addChild(Node child) {
		// JSR-184 also rejects a World as a child, but this stub accepts one.
		if (child == null) {
			throw new NullPointerException();
		}
		if (child == this || child.parent != null) {
			throw new IllegalArgumentException("child is this group or already has a parent");
		}
		for (Node n = this; n != null; n = n.parent) {
			if (n == child) {
				throw new IllegalArgumentException("child is an ancestor of this group");
			}
		}
		child.parent = this;
		children.addElement(child);
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public int getChildCount() {
		return children.size();
	}

	void duplicated() {
		super.duplicated();
		Vector old = children;
		children = new Vector();
		for (int i = 0; i < old.size(); i++) {
			Node copy = (Node) ((Node) old.elementAt(i)).duplicate();
			copy.parent = this;
			children.addElement(copy);
		}
	}

	void references(Vector out) {
		for (int i = 0; i < children.size(); i++) {
			out.addElement(children.elementAt(i));
		}
		super.references(out);
	}
}

/*
 * Stand-in for the phone's M3G (JSR-184) implementation: javax.microedition.m3g.IndexBuffer.
 * Draws nothing.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
	IndexBuffer() {
	}
}

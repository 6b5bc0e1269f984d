/*
 * Contract for objects that update their state and paint themselves onto a GraphicsWrapper.
 */
package unnamed;

public interface Drawable {

	void update();

	void paint(GraphicsWrapper g);

}

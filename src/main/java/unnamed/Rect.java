/*
 * Plain mutable rectangle with corner x, y and size width, height, and no checks on its values.
 */
package unnamed;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
}

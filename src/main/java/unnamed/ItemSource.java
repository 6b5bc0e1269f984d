/*
 * Supplies the HeaderBase entry stored at a given integer index.
 */
package unnamed;

public interface ItemSource {

  HeaderBase getEntry(int index);
}

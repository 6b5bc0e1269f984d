/*
 * A Vector that also serves as an ObjectList, adding no members of its own.
 */
package unnamed;

import java.util.Vector;

public final class VectorList extends Vector implements ObjectList {

}

/*
 * SceneNode subtype that declares no members of its own.
 */
package unnamed;

public class Node2 extends SceneNode {
}

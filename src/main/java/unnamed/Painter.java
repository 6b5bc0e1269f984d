/*
 * Draws the children of each entity in the manager's list whose flags have bit 0 or bit 1 set, in
 * list order, and skips the rest.
 */
package unnamed;

public final class Painter {
    public static void paintAll(Renderer renderer, EntityManager entityManager) {
        // The size is read once, so entities added during the loop are not painted this pass.
        int size = entityManager.entities.size();
        for (int i = 0; i < size; i++) {
            ModelNode entity = (ModelNode) entityManager.entities.elementAt(i);
            if ((entity.flags & 3) != 0) {
                entity.renderChildren(renderer);
            }
        }
    }
}

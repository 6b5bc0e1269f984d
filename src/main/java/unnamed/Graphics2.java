package unnamed;

/**
 * The level's collision context: EntityManager makes it (the "collide" class, or this plain one) and
 * DirectionalLight.initOnce hands it to each node's collide hook every frame. No member is read from it.
 */
public class Graphics2 {
}

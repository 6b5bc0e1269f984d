/*
 * Hands out animated models by path through the shared GameContext.cache. The first request for a
 * path builds a model, caches it and returns that cached instance. Each later request returns a
 * copy made by copy().
 */
package unnamed;

public final class ResourceCache implements ResourceProvider {
    public ResourceCache() {
        // compositeTransform is shared by every BoneAnimator; release clears it for all of them.
        BoneAnimator.compositeTransform = new Matrix();
    }

    public final GraphicsSink findResource(String path) {
        Cache cache = GameContext.cache;
        AnimatedModel cachedModel = (AnimatedModel) cache.get(path);
        if (cachedModel == null) {
            cachedModel = new AnimatedModel(this, path);
            cache.put(path, cachedModel);
        } else {
            cachedModel = cachedModel.copy();
        }
        return cachedModel;
    }

    public final void release() {
        BoneAnimator.compositeTransform = null;
    }
}

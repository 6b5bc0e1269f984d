package unnamed;

public final class RenderableSprite extends OffsetWidget {
    public Spawn sprite;

    /**
     * An enabled sprite draws its whole model at (x, y). Otherwise only the stored region is drawn.
     */
    public final void render(GraphicsWrapper graphics) {
        if (this.sprite != null && this.sprite.model != null) {
            if (this.sprite.enabled) {
                graphics.drawImage(this.sprite.model, this.x, this.y, 0);
                return;
            }

            graphics.drawImageRegion(this.sprite.model, this.sprite.x, this.sprite.y, this.sprite.width, this.sprite.height, this.sprite.depth, this.x, this.y, 0);
        }

    }

    public final void layout(ItemSource source) {
        super.layout(source);
        // The sprite is looked up using height as the entry key.
        this.sprite = (Spawn)source.getEntry(this.height);
    }
}

/*
 * Widget that, after base layout, fetches a label entry keyed by its height and draws the label's
 * text at x, y.
 */
package unnamed;

public final class ItemNode extends OffsetWidget {
    public LabelHeader label;

    public final void layout(ItemSource src) {
        super.layout(src);
        label = (LabelHeader) src.getEntry(height);
    }

    public final void render(GraphicsWrapper g) {
        if (label != null && label.label != null) {
            g.drawString(label.label, x, y, 0);
        }
    }
}

/*
 * A scene node that reads font, colour, text and plain-mode settings from a stream, resolves the
 * ids against a Container during layout, and then paints. In normal mode it draws the text as
 * lines split at '|' characters inside a box inset by 5 pixels, and it updates canScrollUp and
 * canScrollDown from where the text sits. In plain mode only the child node is painted. readFields
 * must run before layout, and layout before painting, for ids, font and geometry to be set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class PagedTextBox extends SceneNode
{
    public TextFont font = null;
    public String text = null;
    public int textX;
    public int textY;
    private int charWidth;
    public int lineHeight;
    private int charsPerLine;
    public int linesPerPage;
    public int pageCount;
    public int charCount;
    private int lineOffset = 0;
    private int pageOffset = 0;
    public int textWidth;
    public int textHeight;
    public int baseY;
    private int firstPage = 1;
    /**
     * Null until setText runs; paintText then draws only the child.
     */
    public char[] textChars = null;
    public boolean canScrollUp;
    public boolean canScrollDown;
    public boolean animating;
    public boolean hasTextColor;
    public int textColor;
    private int fontId;
    private int textId;
    private boolean plainMode;

    /**
     * Flags bit 1 means a font id follows and bit 4 a text colour; the text id and plain-mode flag
     * are always read, in that order.
     */
    protected final void readFields(DataInputStream stream)
        throws IOException
    {
        // The parent's fields come first in the stream, so they must be read before this node's
        // own fields.
        super.readFields(stream);

        int flags = stream.readInt();

        if ((flags & 1) != 0)
        {
            this.fontId = stream.readInt();
        }

        if ((flags & 4) != 0)
        {
            this.hasTextColor = true;
            this.textColor = stream.readInt();
        }

        this.textId = stream.readInt();
        this.plainMode = stream.readBoolean();
    }

    public final void layout(Container container)
    {
        super.layout(container);

        // An id of 0 means no entry; a missing container entry leaves the previous font or text in
        // place.
        if (this.fontId != 0)
        {
            FontLoader fontLoader = (FontLoader)container.getEntry(this.fontId);

            if (fontLoader != null)
            {
                this.font = fontLoader.font;
            }
        }

        if (this.textId != 0)
        {
            LabelHeader labelHeader = (LabelHeader)container.getEntry(this.textId);

            if (labelHeader != null)
            {
                this.text = labelHeader.label;

                if (this.text != null)
                {
                    if (!this.plainMode)
                    {
                        // setText runs here before charsPerLine is computed below, so on a first
                        // layout charsPerLine is still 0 and linesPerPage and pageCount stay
                        // unset.
                        setText(this.text);
                    }
                }
            }
        }

        if (this.font != null)
        {
            // Inset of 5 pixels per side: a 100x60 box at (10,20) gives text at (15,25) in a 90x50
            // area.
            this.textX = this.x + 5;
            this.textY = this.y + 5;
            this.textWidth = this.width - 10;
            this.textHeight = this.height - 10;
            this.charWidth = this.font.stringWidth("好");
            this.lineHeight = this.font.getHeight();
            // Ceiling division: textWidth 90 and charWidth 12 give (90+11)/12 = 8.
            this.charsPerLine = (this.textWidth + this.charWidth - 1) / this.charWidth;
            this.baseY = this.textY;
            this.canScrollUp = false;
            this.canScrollDown = false;
            this.animating = false;
        }
    }

    public final void paintChild(GraphicsWrapper graphics)
    {
        if (this.plainMode)
        {
            paintExtra(graphics);
        }
        else
        {
            paintText(graphics);
        }

        // Clip is restored to the full screen so later drawing is not limited to the text box.
        graphics.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
    }

    public final void setText(String text)
    {
        this.text = text;
        this.textChars = this.text.toCharArray();
        this.charCount = this.textChars.length;
        this.textX = this.x + 5;
        this.textY = this.y + 5;

        if (this.charsPerLine > 0)
        {
            this.linesPerPage = this.charsPerLine - 1;
            // Ceiling division: charsPerLine 8 gives linesPerPage 7, and 20 characters then give
            // (20+6)/7 = 3 pages.
            this.pageCount = (this.charCount + this.linesPerPage - 1) / this.linesPerPage;
        }
    }

    public final void paintText(GraphicsWrapper graphics)
    {
        if (this.hasTextColor)
        {
            graphics.setColor(this.textColor);
        }

        if (this.font != null)
        {
            graphics.setFont(this.font);
        }

        if (this.child != null)
        {
            this.child.render(graphics);
        }

        if (this.textChars == null)
        {
            return;
        }

        int lineIndex = 0;
        int lineEnd = 0;
        int actualY = 0;

        // baseY stays at the top of the box while textY can move, so lines above or below the box
        // are clipped.
        graphics.setClip(this.textX, this.baseY, this.textWidth, this.textHeight);

        for (int i = 0; i < this.charCount; ++i)
        {
            char ch = this.textChars[i];

            // Each '|' ends a line; characters after the last '|' are not drawn.
            if (ch == '|')
            {
                String line = this.text.substring(lineEnd, i);
                // Line y grows by lineHeight per line; with lineHeight 16 the third line sits at
                // textY+32.
                actualY = this.textY + lineIndex * this.lineHeight;
                graphics.drawString(line, this.textX, actualY, 0);
                ++lineIndex;
                lineEnd = i + 1;
            }
        }

        // actualY holds the y of the last drawn line, or 0 if no '|' was found; it scrolls down
        // while that line reaches below the clip.
        if (actualY > this.baseY + this.textHeight - this.lineHeight)
        {
            this.canScrollDown = true;
        }
        else
        {
            this.canScrollDown = false;
        }

        // textY above baseY means the text has been moved up, so it can scroll back.
        if (this.textY < this.baseY)
        {
            this.canScrollUp = true;
        }
        else
        {
            this.canScrollUp = false;
        }
    }

    public void paintExtra(GraphicsWrapper graphics)
    {
        if (this.child != null)
        {
            this.child.render(graphics);
        }
    }

    public final void reset()
    {
        // Font and text are cleared before the parent reset; layout geometry stays as it was.
        this.font = null;
        this.textChars = null;
        this.text = null;
        super.reset();
    }
}

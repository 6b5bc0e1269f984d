/*
 * Wraps a MIDP Font, built from the default or from face, style and size, and passes height and
 * width queries to it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class TextFont {

  public Font font;

  public int getHeight() {
    return font.getHeight();
  }

  public int stringWidth(String text) {
    return font.stringWidth(text);
  }

  public TextFont() {
    font = Font.getDefaultFont();
  }

  public TextFont(int face, int style, int size) {
    font = Font.getFont(face, style, size);
  }
}

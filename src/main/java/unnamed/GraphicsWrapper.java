/*
 * Wraps a MIDP Graphics and forwards drawing calls to it. Image and font arguments are unwrapped
 * to their platform objects. The graphics field must be set before any call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GraphicsWrapper
{
  public Graphics graphics;

  public void drawEllipse(int x, int y, int w, int h, int startAngle, int arcAngle)
  {
    this.graphics.drawArc(x, y, w, h, 0, 360);
  }

  public void drawChar(char c, int x, int y, int anchor) {
    this.graphics.drawChar(c, x, y, 0);
  }

  public void drawImage(ImageAsset img, int x, int y, int anchor) {
    // Passes the ImageAsset's image and the caller's anchor straight through.
    this.graphics.drawImage(img.image, x, y, anchor);
  }

  public void drawImageRegion(ImageAsset img, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor)
  {
    this.graphics.drawRegion(img.image, srcX, srcY, w, h, transform, destX, destY, 0);
  }

  public void drawString(String s, int x, int y, int anchor) {
    this.graphics.drawString(s, x, y, 0);
  }

  public void fillRect(int x, int y, int w, int h) {
    this.graphics.fillRect(x, y, w, h);
  }

  public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
    this.graphics.fillRoundRect(x, y, w, h, arcW, arcH);
  }

  public void setClip(int x, int y, int w, int h) {
    this.graphics.setClip(x, y, w, h);
  }

  public void setColor(int c) {
    this.graphics.setColor(c);
  }

  public void setFont(TextFont font) {
    // Uses the platform Font held in the TextFont.
    this.graphics.setFont(font.font);
  }
}

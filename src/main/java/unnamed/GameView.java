/*
 * Display contract: full-screen switch, repaint, size, key map loading and key polling.
 */
package unnamed;

public interface GameView {
   void setFullScreen(boolean fullScreen);

   void repaint();

   int getWidth();

   int getHeight();

   void loadKeyMap(String path);

   void pollKeys();
}

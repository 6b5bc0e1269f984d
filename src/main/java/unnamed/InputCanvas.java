/*
 * Canvas that turns device key codes and touch hotspots into bit masks and reports them to a
 * Listener2 scene. loadKeyMap builds a table indexed by key code plus keyOffset, from the built-in
 * KEY_MAP or from a resource that may also list rectangular hotspots, and it must run before any
 * key event because lookupKey reads that table. Presses and touches set bits in keysHeld; releases
 * move held bits into keysTapped so a press and release between polls is not lost. pollKeys,
 * called once per frame, compares the current mask with the previous one and passes pressed,
 * released and held masks to the scene.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class InputCanvas extends Canvas implements GameView {
   private Listener2 scene;
   /**
    * Bits of keys and hotspots currently down.
    */
   private int keysHeld;
   /**
    * Bits released since the last poll while they were held.
    */
   private int keysTapped;
   /**
    * Mask reported at the previous poll, including taps.
    */
   private int keysPrev;
   private GraphicsWrapper graphicsWrapper;
   /**
    * Added to a key code to index keyLookup; it is minus the lowest code, so that code lands at
    * index 0.
    */
   private int keyOffset;
   private int[] keyLookup;
   // five ints per hotspot: left, top, right, bottom, key bit
   private int[] hotspots;
   private int hotspotCount;
   /**
    * Bits set by the current touch, all cleared together on release.
    */
   private int pointerKeys;
   // default key map: pair count, highest key code, lowest key code, then (key code, bit) pairs
   private static final int[] KEY_MAP = new int[]{
      20, 57, -11, -6, 0, -7, 1, -3, 5, -4, 6, -1, 3, -2, 4, -5, 7, -11, 2, 42, 17, 35, 19, 48, 18, 49, 8, 50, 9, 51, 10, 52, 11, 53, 12, 54, 13, 55, 14, 56, 15, 57, 16
   };

   public InputCanvas(Listener2 scene) {
      this.scene = scene;
      this.graphicsWrapper = new GraphicsWrapper();
   }

   public final void setFullScreen(boolean fullScreen) {
      // The argument is not read; full-screen mode is turned on in every case.
      this.setFullScreenMode(true);
   }

   @Override
   protected final void paint(Graphics graphics) {
      // One wrapper is reused for every paint, pointed at this call's Graphics before the scene
      // draws.
      graphicsWrapper.graphics = graphics;
      this.scene.onPaint(graphicsWrapper);
   }

   public final void loadKeyMap(String path) {
      int pos = 0;
      int count = KEY_MAP[pos++];
      int maxCode = KEY_MAP[pos++];
      int minCode = KEY_MAP[pos++];
      if (path == null) {
         // A lowest code of -7 and highest of 57 give keyOffset 7 and a 65-slot table.
         this.keyOffset = -minCode;
         this.keyLookup = new int[maxCode - minCode + 1];

         for (int n = 0; n < count; ++n) {
            int code = KEY_MAP[pos++];
            int bit = KEY_MAP[pos++];
            this.keyLookup[code + this.keyOffset] = 1 << bit;
         }
      } else {
         InputStream resource = this.getClass().getResourceAsStream(path);
         if (resource == null) {
            // A missing resource falls back to the built-in table, the same as a null path.
            this.keyOffset = -minCode;
            this.keyLookup = new int[maxCode - minCode + 1];

            for (int n = 0; n < count; ++n) {
               int code = KEY_MAP[pos++];
               int bit = KEY_MAP[pos++];
               this.keyLookup[code + this.keyOffset] = 1 << bit;
            }
         } else {
            DataInputStream stream = new DataInputStream(resource);

            try {
               count = stream.readInt();
               maxCode = stream.readInt();
               minCode = stream.readInt();
               this.keyOffset = -minCode;
               this.keyLookup = new int[maxCode - minCode + 1];

               for (int n = 0; n < count; ++n) {
                  // In the resource each pair is bit first, then code, the reverse of the KEY_MAP
                  // order.
                  int bit = stream.readInt();
                  int code = stream.readInt();
                  this.keyLookup[code + this.keyOffset] = 1 << bit;
               }

               this.hotspotCount = stream.readInt();
               // With a count of 0 hotspots stays null and pointerPressed sets no bits.
               if (this.hotspotCount > 0) {
                  this.hotspots = new int[this.hotspotCount * 5];
                  int index = 0;

                  for (int n = 0; n < this.hotspotCount; ++n) {
                     this.hotspots[index++] = stream.readInt();
                     this.hotspots[index++] = stream.readInt();
                     this.hotspots[index++] = stream.readInt();
                     this.hotspots[index++] = stream.readInt();
                     // Stored as a mask already, so pointerPressed can OR it in directly.
                     this.hotspots[index++] = 1 << stream.readInt();
                  }
               }
            } catch (IOException e) {
               // On a read error the entries filled before it stay in the table.
               e.printStackTrace();
            } finally {
               try {
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   private int lookupKey(int keyCode) {
      int index;
      // Codes outside the table map to 0, so unknown keys change no bits.
      return (index = keyCode + this.keyOffset) >= 0 && index < this.keyLookup.length ? this.keyLookup[index] : 0;
   }

   @Override
   protected final void keyPressed(int keyCode) {
      int bits = this.lookupKey(keyCode);
      this.keysHeld |= bits;
   }

   @Override
   protected final void keyReleased(int keyCode) {
      int bits = this.lookupKey(keyCode);
      // Only bits that were held become taps, so a release with no matching press adds nothing.
      this.keysTapped |= bits & this.keysHeld;
      this.keysHeld &= ~bits;
   }

   public final void pollKeys() {
      int prev = this.keysPrev;
      // Taps are folded in, so a key pressed and released between polls is reported as pressed on
      // this poll and released on the next.
      this.keysPrev = this.keysHeld | this.keysTapped;
      this.keysTapped = 0;
      // With prev 0b01 and current 0b10: pressed is 0b10, released is 0b01, held is 0.
      int pressed = (prev ^ this.keysPrev) & ~prev;
      int released = (prev ^ this.keysPrev) & prev;
      int held = prev & this.keysPrev;
      this.scene.onKeys(pressed, released, held);
   }

   @Override
   protected final void showNotify() {
      // Clearing on show and hide keeps keys from sticking across a visibility change; keysPrev
      // stays, so the next poll reports those keys as released.
      this.keysTapped = this.keysHeld = 0;
      this.scene.onStart();
   }

   @Override
   protected final void hideNotify() {
      this.keysTapped = this.keysHeld = 0;
      this.scene.onStop();
   }

   @Override
   public final int getKeyCode(int keyCode) {
      // Reverse lookup: returns the first key code whose stored mask equals the argument, or 0
      // when none does.
      for(int index = 0; index < this.keyLookup.length; ++index) {
         if (this.keyLookup[index] == keyCode) {
            return index - this.keyOffset;
         }
      }

      return 0;
   }

   @Override
   protected final void pointerPressed(int x, int y) {
      int bits = 0;
      if (this.hotspots != null) {
         // Starts at -5 so the first += 5 lands on hotspot 0.
         int base = -5;

         for(int n = 0; n < this.hotspotCount; ++n) {
            if (x >= this.hotspots[base += 5] && y >= this.hotspots[base + 1] && x < this.hotspots[base + 2] && y < this.hotspots[base + 3]) {
               // The first matching hotspot wins, so overlapping rectangles resolve in file order.
               bits = this.hotspots[base + 4];
               break;
            }
         }
      }

      this.keysHeld |= bits;
      this.pointerKeys |= bits;
   }

   @Override
   protected final void pointerReleased(int x, int y) {
      // As with keys, only bits still held become taps before the touch bits are dropped.
      this.keysTapped |= this.pointerKeys & this.keysHeld;
      this.keysHeld &= ~this.pointerKeys;
      this.pointerKeys = 0;
   }

   @Override
   protected final void pointerDragged(int x, int y) {
   }

   @Override
   protected final void sizeChanged(int width, int height) {
   }
}

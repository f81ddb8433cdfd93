/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The phone
 * supplies this class; here it is put on the emulator's classpath and kept out of the suite jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
  /**
   * Wraps g; the mirrored drawing goes through MIDP 2.0 drawRegion.
   */
  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
      }
    };
  }
}

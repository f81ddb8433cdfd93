/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The phone
 * supplies this type; here it is put on the emulator's classpath and kept out of the suite jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing beyond MIDP 1.0 Graphics, got from DirectUtils.getDirectGraphics.
 */
public interface DirectGraphics {
  int FLIP_HORIZONTAL = 0x2000;

  /**
   * Draws the image like Graphics.drawImage, mirrored left to right when manipulation holds
   * FLIP_HORIZONTAL.
   */
  void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

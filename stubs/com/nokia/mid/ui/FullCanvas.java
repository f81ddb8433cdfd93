/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves. The phone
 * supplies this class; here it is put on the emulator's classpath and kept out of the suite jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen from its construction on.
 */
public abstract class FullCanvas extends Canvas {
  protected FullCanvas() {
    setFullScreenMode(true);
  }
}

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;

/**
 * MainMidlet started in MicroEmulator inside the test JVM, with its keys pressed through the
 * display's event queue as a phone delivers them. Record stores are files under user.home.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -6, BACK = -7;

  private static MainMidlet last;

  MainMidlet midlet;
  Display display;
  FightCanvas canvas;

  /** Starts the game on an empty record store. */
  static Phone start() throws Exception {
    deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    return restart();
  }

  /** Starts the game again on the record store the last run left. */
  static Phone restart() throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "128", "128",
        "MainMidlet"});
    Phone phone = new Phone();
    until(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet && MIDletBridge.getCurrentMIDlet() != last);
    phone.midlet = last = (MainMidlet) MIDletBridge.getCurrentMIDlet();
    phone.display = Display.getDisplay(phone.midlet);
    until(() -> phone.display.getCurrent() instanceof FightCanvas);
    phone.canvas = (FightCanvas) phone.display.getCurrent();
    return phone;
  }

  /** Starts the game and goes past the logo and the title to the main menu. */
  static Phone atMainMenu() throws Exception {
    Phone phone = start();
    phone.waitScene(4);
    phone.press(FightCanvas.KEY_5);
    phone.waitScene(6);
    return phone;
  }

  void stop() throws Exception {
    if (MIDletBridge.getMIDletContext(midlet) != null) {
      MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
      MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }
    // The game thread never ends (stopThread only drops it), and its repaints, served by this
    // display's event thread, would paint the screen of the next start too: that thread stops.
    Field dispatcher = Display.class.getDeclaredField("eventDispatcher");
    dispatcher.setAccessible(true);
    ((EventDispatcher) dispatcher.get(display)).cancel();
  }

  DisplayAccess displayAccess() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** A tap: pressed and released, then two ticks, so the game has taken it and painted. */
  void press(int key) throws Exception {
    int tick = canvas.tickCount;
    displayAccess().keyPressed(key);
    displayAccess().keyReleased(key);
    until(() -> canvas.tickCount >= tick + 2);
  }

  /** Presses each key in turn, waiting for the scene after each. */
  void walk(int[] keysAndScenes) throws Exception {
    for (int i = 0; i < keysAndScenes.length; i += 2) {
      press(keysAndScenes[i]);
      waitScene(keysAndScenes[i + 1]);
    }
  }

  /** Holds key down for the given ticks. */
  void hold(int key, int ticks) throws Exception {
    int tick = canvas.tickCount;
    displayAccess().keyPressed(key);
    until(() -> canvas.tickCount >= tick + ticks);
    displayAccess().keyReleased(key);
  }

  void ticks(int ticks) throws Exception {
    int tick = canvas.tickCount;
    until(() -> canvas.tickCount >= tick + ticks);
  }

  void waitScene(int scene) throws Exception {
    try {
      until(() -> canvas.scene == scene);
    } catch (AssertionError e) {
      throw new AssertionError("scene " + scene + ", at " + canvas.scene + " tick " + canvas.tickCount + " cursor "
          + canvas.cursor + " states " + canvas.stateId[canvas.playerSlot] + "/" + canvas.stateId[canvas.enemySlot]
          + " commands " + canvas.nextCommand[canvas.playerSlot] + "/" + canvas.nextCommand[canvas.enemySlot] + " hp "
          + canvas.hp[canvas.playerSlot] + "/" + canvas.hp[canvas.enemySlot]);
    }
  }

  /** The colour of a pixel of the screen as last painted. */
  static int pixel(int x, int y) {
    J2SEMutableImage screen = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
    return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
  }

  /** In a fight: leaves the CPU no health, walks up to it and punches until it is knocked out. */
  void knockOutCpu() throws Exception {
    FightCanvas c = canvas;
    c.hp[c.enemySlot] = 0;
    for (int tries = 0; tries < 40 && c.scene == 15; tries++) {
      while (c.scene == 15 && Math.abs(c.posX[c.enemySlot] - c.posX[c.playerSlot]) > 24) {
        stepTowardCpu();
      }
      press(FightCanvas.KEY_3);
      ticks(2);
    }
    waitScene(17);
  }

  /** In a fight: holds 4 or 5 for a tick, whichever walks toward the CPU. */
  void stepTowardCpu() throws Exception {
    hold(canvas.posX[canvas.enemySlot] > canvas.posX[canvas.playerSlot] ? FightCanvas.KEY_5 : FightCanvas.KEY_4, 1);
  }

  /** A graphics context off the screen, for calling the canvas's drawing methods directly. */
  static Graphics offscreen() {
    return Image.createImage(128, 128).getGraphics();
  }

  static void until(BooleanSupplier condition) throws Exception {
    until(condition, "condition");
  }

  static void until(BooleanSupplier condition, String what) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }

  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }
}

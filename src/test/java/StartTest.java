/*
 * Starts the game on an empty store and checks that the canvas is shown, that the logo and title
 * scenes pass on their own, and that a key opens the main menu at cursor 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

public class StartTest {
  Phone phone;

  @After
  public void stop() throws Exception {
    phone.stop();
  }

  @Test
  public void startShowsLogoThenTitleThenMainMenuOnAKey() throws Exception {
    phone = Phone.start();
    assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
    phone.waitScene(2);
    phone.waitScene(4);
    phone.press(FightCanvas.KEY_5);
    phone.waitScene(6);
    assertEquals(0, phone.canvas.cursor);
  }
}

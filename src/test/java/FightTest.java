import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class FightTest {
  Phone phone;

  @After
  public void stop() throws Exception {
    phone.stop();
  }

  @Test
  public void singleModeReachesTheFightWhereAPunchHurtsTheCpuWhichMovesByItself() throws Exception {
    phone = Phone.atMainMenu();
    FightCanvas c = phone.canvas;
    phone.walk(new int[] {Phone.SELECT, 7, Phone.SELECT, 19, Phone.SELECT, 27});
    phone.waitScene(15);
    int cpu = c.enemySlot;
    int startX = c.posX[cpu];
    Phone.until(() -> c.posX[cpu] != startX || c.stateId[cpu] != 0, "the CPU to move");
    for (int tries = 0; tries < 20 && c.hp[cpu] == 75; tries++) {
      while (c.posX[cpu] - c.posX[c.playerSlot] > 24) {
        phone.hold(FightCanvas.KEY_5, 1);
      }
      phone.press(FightCanvas.KEY_3);
      phone.ticks(3);
    }
    assertTrue(c.hp[cpu] < 75);
  }
}

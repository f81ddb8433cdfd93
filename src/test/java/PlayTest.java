/*
 * Plays single and survival mode from the main menu of a fresh game for each test. winMatch knocks
 * the CPU out round after round until the game leaves the fight. The tests then check the
 * opponents, the win counts, the ending, the ranking, the health a survival run carries on and the
 * run saved to the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Single and survival mode in the running game, from the main menu. */
public class PlayTest {
  /**
   * Key codes of the emulated phone.
   */
  static final int DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, SELECT = Phone.SELECT;

  Phone phone;
  FightCanvas c;

  @Before
  public void start() throws Exception {
    phone = Phone.atMainMenu();
    c = phone.canvas;
  }

  @After
  public void stop() throws Exception {
    phone.stop();
  }

  /** Knocks out the CPU round after round until the match is won. */
  void winMatch() throws Exception {
    phone.waitScene(15);
    while (true) {
      phone.knockOutCpu();
      Phone.until(() -> c.scene == 15 || c.scene == 25 || c.scene == 26, "the next round");
      if (c.scene != 15) {
        return;
      }
    }
  }

  @Test
  public void singleModeFightsTheFixedOpponentsToTheEndingAndGameOver() throws Exception {
    // RIGHT selects character 1; single mode then sets character 2 as the first opponent and 0 as
    // the second.
    phone.walk(new int[] {SELECT, 7, SELECT, 19, RIGHT, 19, SELECT, 27});
    assertEquals(1, c.playerChar);
    assertEquals(2, c.enemyChar);
    winMatch();
    assertEquals(3, c.koCounts[0]);
    assertEquals(1, c.wins);
    phone.waitScene(25);
    assertEquals("the ending shows the winner", 1, c.subCursor);
    phone.walk(new int[] {SELECT, 27});
    assertEquals(0, c.enemyChar);
    winMatch();
    phone.waitScene(25);
    assertEquals(2, c.wins);
    phone.walk(new int[] {SELECT, 28, SELECT, 6});
    // A single-mode run is not ranked, so no row is highlighted.
    assertEquals(-1, c.highlightRow);
  }

  @Test
  public void survivalCarriesHealthSavesTheRunAndContinuesIt() throws Exception {
    phone.walk(new int[] {SELECT, 7, DOWN, 7, SELECT, 19, SELECT, 27});
    assertEquals(1, c.gameMode);
    phone.waitScene(15);
    assertEquals(75, c.hp[c.playerSlot]);
    // Lowering the player's health to 30 makes the carried health, and the regain added to it,
    // measurable.
    c.hp[c.playerSlot] = 30;
    phone.knockOutCpu();
    phone.waitScene(27);
    int left = c.hp[c.playerSlot];
    assertEquals(1, c.wins);
    int carried = c.carriedHp[0];
    assertTrue(carried >= left + 20);
    // The run is saved with the health it carries on, the regain included.
    int[] saved = new FightCanvas(phone.midlet).saveData;
    assertEquals(0, saved[14]);
    assertEquals(1, saved[15]);
    assertEquals(carried, saved[16]);
    phone.waitScene(15);
    assertEquals(carried, c.hp[c.playerSlot]);
    // Leaves through the pause menu, then continues the saved run.
    phone.walk(new int[] {SELECT, 15, DOWN, 15, SELECT, 6, SELECT, 7, DOWN, 7, SELECT, 29, DOWN, 29, SELECT, 30});
    phone.walk(new int[] {SELECT, 27});
    assertEquals(1, c.wins);
    assertEquals(0, c.playerChar);
    phone.waitScene(15);
    assertEquals(carried, c.hp[c.playerSlot]);
  }
}

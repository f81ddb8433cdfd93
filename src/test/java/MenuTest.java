/*
 * Tests the main menu through the running game: the difficulty setting and its persistence across
 * a restart, the ranking screen and a survival run that enters it, help, pause and exit. The
 * remaining tests call the canvas directly to check how the record store packs values and where
 * recordRanking places a new entry. Each test starts a fresh game on an empty store at the main
 * menu and stops it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's jobs in the running game, then the rules of the store and the ranking. */
public class MenuTest {
  /**
   * Key codes the emulator delivers for the arrow, select and back keys.
   */
  static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
      SELECT = Phone.SELECT, BACK = Phone.BACK;
  /** The placeholder colours of characters 0, 1 and 2. */
  static final int[] COLOURS = {0xf0f0f0, 0xdc28dc, 0x00c8ff};

  Phone phone;

  @Before
  public void start() throws Exception {
    phone = Phone.atMainMenu();
  }

  @After
  public void stop() throws Exception {
    phone.stop();
  }

  /** From the main menu, the item below the first `down` times. */
  void open(int down, int scene) throws Exception {
    for (int i = 0; i < down; i++) {
      phone.press(DOWN);
    }
    phone.press(SELECT);
    phone.waitScene(scene);
  }

  @Test
  public void settingsSwitchTheDifficultyAndKeepItForTheNextStart() throws Exception {
    open(1, 9);
    // KEY_1 switches saveData[12]: 0 becomes 1 here, and after the restart the same key turns it
    // back to 0.
    phone.press(FightCanvas.KEY_1);
    assertEquals(1, phone.canvas.saveData[12]);
    phone.walk(new int[] {BACK, 6});
    phone.stop();
    // restart keeps the store, unlike start, so the difficulty must come back as 1.
    phone = Phone.restart();
    assertEquals(1, phone.canvas.saveData[12]);
    phone.waitScene(4);
    phone.walk(new int[] {FightCanvas.KEY_5, 6});
    open(1, 9);
    phone.press(FightCanvas.KEY_1);
    assertEquals(0, phone.canvas.saveData[12]);
  }

  @Test
  public void rankingShowsTheStoreAndTakesASurvivalRunWhenItEnds() throws Exception {
    FightCanvas c = phone.canvas;
    open(3, 10);
    // The default entries are of characters 0, 1, 2, 0 and 1.
    Phone.until(() -> {
      for (int i = 0; i < 5; i++) {
        if (Phone.pixel(20, 20 + i * 22) != COLOURS[i % 3]) {
          return false;
        }
      }
      return true;
    }, "the portraits of the ranking");
    // Back to the menu, up to its first item, then the second mode, which is survival, and with
    // RIGHT the next character, 1.
    phone.walk(new int[] {BACK, 6, UP, 6, UP, 6, UP, 6, SELECT, 7, DOWN, 7, SELECT, 19, RIGHT, 19, SELECT, 27});
    phone.waitScene(15);
    // As if this run had won six fights, and now loses.
    c.wins = 6;
    c.hp[c.playerSlot] = 0;
    // Keeps sending input while scene 15 lasts, so the game runs on until it ends the fight the
    // zero health has lost.
    while (c.scene == 15) {
      phone.stepTowardCpu();
    }
    phone.waitScene(25);
    phone.walk(new int[] {SELECT, 28, SELECT, 10});
    assertEquals(3, c.highlightRow);
    // Character 1 in the top byte, difficulty 0 in the next, 6 wins below: it beats none of the
    // normal 10, 9 and 7, so it takes row 3.
    int entry = 1 << 24 | 6;
    assertEquals(entry, c.saveData[3]);
    // 65541 is 1 << 16 | 5, the hard entry with 5 wins pushed from row 3 to row 4; the old row 4
    // drops off.
    assertEquals(65541, c.saveData[4]);
    int line = Phone.pixel(60, 31 + 3 * 22);
    Phone.until(() -> Phone.pixel(60, 31 + 3 * 22) != line, "the new entry to blink");
    // A new canvas reads from the store, which shows the entry was saved and not only held in
    // memory.
    assertEquals(entry, new FightCanvas(phone.midlet).saveData[3]);
  }

  @Test
  public void helpRunsTheControlsDemoTheStoryAndAbout() throws Exception {
    FightCanvas c = phone.canvas;
    open(2, 11);
    // In the controls demo, KEY_3 punches (state 10), RIGHT steps subCursor2 up to 2, and one more
    // RIGHT switches charKind to 1 and resets subCursor2 to 0. LEFT goes back to kind 0, and
    // SELECT moves forward again.
    phone.walk(new int[] {SELECT, 8});
    phone.press(FightCanvas.KEY_3);
    assertEquals(10, c.stateId[c.playerSlot]);
    phone.walk(new int[] {RIGHT, 8, RIGHT, 8});
    assertEquals(2, c.subCursor2);
    phone.press(RIGHT);
    phone.waitScene(8);
    assertEquals(1, c.charKind[c.playerSlot]);
    assertEquals(0, c.subCursor2);
    phone.press(LEFT);
    phone.waitScene(8);
    assertEquals(0, c.charKind[c.playerSlot]);
    phone.press(SELECT);
    phone.waitScene(8);
    assertEquals(1, c.charKind[c.playerSlot]);
    phone.hold(FightCanvas.KEY_5, 3);
    assertTrue(c.posX[c.playerSlot] > 30);
    phone.walk(new int[] {BACK, 6});
    open(2, 11);
    // The second help item is scene 12, where RIGHT and LEFT move subCursor between 0 and 1; the
    // third item is scene 13.
    phone.walk(new int[] {DOWN, 11, SELECT, 12, RIGHT, 12});
    assertEquals(1, c.subCursor);
    phone.walk(new int[] {LEFT, 12});
    assertEquals(0, c.subCursor);
    phone.walk(new int[] {BACK, 11, DOWN, 11, SELECT, 13, BACK, 11, BACK, 6});
  }

  @Test
  public void pauseFreezesTheFightAndResumesOrLeaves() throws Exception {
    FightCanvas c = phone.canvas;
    phone.walk(new int[] {SELECT, 7, SELECT, 19, SELECT, 27});
    phone.waitScene(15);
    phone.press(SELECT);
    assertTrue(c.paused);
    // While paused, matchTicks must not advance even though three ticks pass.
    int ticks = c.matchTicks;
    phone.ticks(3);
    assertEquals(ticks, c.matchTicks);
    phone.press(BACK);
    assertTrue(!c.paused);
    // Another screen hides the fight.
    phone.display.setCurrent(new Form("call"));
    Phone.until(() -> c.paused, "the pause");
    phone.display.setCurrent(c);
    Phone.until(() -> phone.display.getCurrent() == c);
    phone.press(SELECT);
    assertTrue(!c.paused);
    // Pause, move down to the second pause item and select it, which returns to the menu (scene 6)
    // with paused cleared.
    phone.press(SELECT);
    phone.press(DOWN);
    phone.press(SELECT);
    phone.waitScene(6);
    assertTrue(!c.paused);
  }

  @Test
  public void exitDestroysTheMidlet() throws Exception {
    open(4, 6);
    // Exit is the fifth item; the current MIDlet must change, and the canvas's gameThread becomes
    // null.
    Phone.until(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, "the MIDlet to go");
    assertNull(phone.canvas.gameThread);
  }

  @Test
  public void theStoreKeepsEveryValueItHoldsThrough7BitPacking() throws Exception {
    FightCanvas c = new FightCanvas(phone.midlet);
    // slots[i] receives values[i]; only the first four come back unchanged, and -1 is checked on
    // its own.
    int[] values = {2 << 24 | 1 << 16 | 300, 1 << 24 | 9, 41, 0, -1};
    int[] slots = {0, 4, 15, 16, 20};
    for (int i = 0; i < values.length; i++) {
      c.saveData[slots[i]] = values[i];
    }
    c.saveRecords();
    FightCanvas read = new FightCanvas(phone.midlet);
    for (int i = 0; i < 4; i++) {
      assertEquals(values[i], read.saveData[slots[i]]);
    }
    assertEquals("-1 comes back as all 28 bits", 268435455, read.saveData[20]);
  }

  @Test
  public void recordRankingPutsANewEntryBeforeTheFirstItBeats() throws Exception {
    Graphics g = Phone.offscreen();
    // The defaults: 10, 9, 7 wins on normal, 5 and 2 on hard.
    int[][] cases = {{0, 6, 3}, {0, 9, 2}, {1, 9, 1}, {1, 5, 4}, {0, 1, -1}};
    for (int[] each : cases) {
      FightCanvas c = new FightCanvas(phone.midlet);
      c.saveData[12] = each[0];
      c.wins = each[1];
      c.gameMode = 1;
      c.playerChar = 2;
      int[] before = c.saveData.clone();
      c.recordRanking(g);
      assertEquals(each[2], c.highlightRow);
      assertEquals(5, c.scene);
      for (int i = 0; i < 5; i++) {
        // Rows above the new one keep their values, the new row is 2 << 24 | difficulty << 16 |
        // wins, and rows below take the value of the row before them; with -1 every row stays the
        // same.
        int expected = i < each[2] || each[2] < 0 ? before[i] : i == each[2] ? 2 << 24 | each[0] << 16 | each[1] : before[i - 1];
        assertEquals(expected, c.saveData[i]);
      }
      // Deleting the store makes each case start again from the default rows.
      RecordStore.deleteRecordStore("kf");
    }
    // gameMode is left at its default here, so even 20 wins get no row.
    FightCanvas single = new FightCanvas(phone.midlet);
    single.wins = 20;
    single.recordRanking(g);
    assertEquals("single mode is not ranked", -1, single.highlightRow);
  }
}

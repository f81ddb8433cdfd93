/*
 * Checks the fight in two ways. The first test drives the emulated game through its menus to a
 * fight and punches the CPU until its health drops below the starting 75. The other tests each
 * build a Bout on the shared MIDlet, step it one tick at a time with taps and holds, and compare
 * stateId, hp, gauge, comboHits, listSizes[1], scene and the KO counts with expected numbers. One
 * Phone is started before all tests and stopped after them, and each Bout owns its own canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fight: through the running game from the main menu, then its rules on a Bout stepped tick by
 * tick.
 */
public class FightTest {
  /**
   * Short aliases for the digit keys, so key sequences stay readable.
   */
  static final int K1 = FightCanvas.KEY_1, K2 = FightCanvas.KEY_2, K3 = FightCanvas.KEY_3, K4 = FightCanvas.KEY_4,
      K5 = FightCanvas.KEY_5, K6 = FightCanvas.KEY_6, K7 = FightCanvas.KEY_7, K8 = FightCanvas.KEY_8,
      K9 = FightCanvas.KEY_9, K0 = FightCanvas.KEY_0;

  /**
   * Static, because the game is started once for the whole class in start() and every test shares
   * it.
   */
  static Phone phone;

  @BeforeClass
  public static void start() throws Exception {
    phone = Phone.atMainMenu();
  }

  @AfterClass
  public static void stop() throws Exception {
    phone.stop();
  }

  @Test
  public void singleModeReachesTheFightWhereAPunchHurtsTheCpuWhichMovesByItself() throws Exception {
    FightCanvas c = phone.canvas;
    // Each key is paired with the scene the walk waits for after pressing it.
    phone.walk(new int[] {Phone.SELECT, 7, Phone.SELECT, 19, Phone.SELECT, 27});
    phone.waitScene(15);
    int cpu = c.enemySlot;
    int startX = c.posX[cpu];
    // Waits until the CPU has moved or changed state on its own before the player attacks.
    Phone.until(() -> c.posX[cpu] != startX || c.stateId[cpu] != 0, "the CPU to move");
    // Up to 20 attempts: each one walks to within 24 pixels of the CPU, taps 3 and lets three
    // ticks pass, and the loop stops as soon as the CPU's health drops below 75.
    for (int tries = 0; tries < 20 && c.hp[cpu] == 75; tries++) {
      while (Math.abs(c.posX[cpu] - c.posX[c.playerSlot]) > 24) {
        phone.stepTowardCpu();
      }
      phone.press(K3);
      phone.ticks(3);
    }
    assertTrue(c.hp[cpu] < 75);
  }

  /** The state a key sequence starts, from standing at x 40 with the enemy at 100. */
  static int move(Bout b, int... keys) {
    // Settling first keeps the previous move from still running when the new sequence starts.
    b.settle();
    b.place(40, 100);
    b.tap(keys);
    return b.c.stateId[b.player];
  }

  @Test
  public void eachCharacterWalksDodgesJumpsAttacksAndDoesItsSpecials() {
    // States of 9 3, 9 6, 9 9 and 9 0 9 per character.
    int[][] specials = {{25, 26, 27, 31}, {26, 25, 27, 30}, {26, 27, 25, 31}};
    for (int p = 0; p < 3; p++) {
      // The enemy is the next character, wrapping around, so p 2 fights character 0; withoutCpu
      // keeps it standing so it does not disturb the player's states.
      Bout b = new Bout(phone.midlet, p, (p + 1) % 3).withoutCpu();
      FightCanvas c = b.c;
      b.place(40, 100);
      b.hold(K5, 3);
      assertEquals(1, c.stateId[b.player]);
      assertTrue(c.posX[b.player] > 40);
      b.place(40, 100);
      b.hold(K4, 3);
      assertEquals(2, c.stateId[b.player]);
      assertTrue(c.posX[b.player] < 40);
      assertEquals(4, move(b, K7));
      assertEquals(3, move(b, K8));
      assertEquals(10, move(b, K3));
      assertEquals(11, move(b, K6));
      // After the state 7 jump from 1, two more ticks must show the player behind x 40 and above y
      // 112; with 2 it must be past 40.
      assertEquals(7, move(b, K1));
      b.ticks(2);
      assertTrue(c.posX[b.player] < 40 && c.posY[b.player] < 112);
      assertEquals(7, move(b, K2));
      b.ticks(2);
      assertTrue(c.posX[b.player] > 40);
      // Each 0 in a sequence is a tap of its own, which spends one tick between the keys around
      // it.
      assertEquals(12, move(b, K2, 0, K3));
      assertEquals(13, move(b, K2, 0, K6));
      assertEquals(5, move(b, K5, K5));
      assertEquals(6, move(b, K4, K4));
      assertEquals(specials[p][0], move(b, K9, K3));
      b.ticks(3);
      // After 9 3 and three more ticks, only characters 1 and 2 have one entry in listSizes[1].
      assertEquals("characters 1 and 2 throw a projectile", p == 0 ? 0 : 1, c.listSizes[1]);
      assertEquals(specials[p][1], move(b, K9, K6));
      assertEquals(specials[p][2], move(b, K9, K9));
      b.settle();
      // Fills the gauge to 42, and the super started by 9 0 9 must empty it to 0.
      c.gauge[b.player] = 42;
      assertEquals(specials[p][3], move(b, K9, K0, K9));
      assertEquals(0, c.gauge[b.player]);
    }
  }

  @Test
  public void theCpuMovesAttacksAndGuardsByItselfOnBothDifficulties() {
    for (int difficulty = 0; difficulty < 2; difficulty++) {
      Bout b = new Bout(phone.midlet, 0, 2);
      // saveData[12] holds the difficulty; the loop runs once with 0 and once with 1.
      b.c.saveData[12] = difficulty;
      // The player's side is run by the CPU too, so that both attack.
      b.c.isCpu[b.player] = 1;
      Set<Integer> states = new HashSet<Integer>();
      // Runs at most 600 ticks, and stops early if a KO takes the scene away from 15.
      for (int i = 0; i < 600 && b.c.scene == 15; i++) {
        b.tick();
        states.add(b.c.stateId[b.enemy]);
      }
      // State 1 is the walk forward from the first test, and state 8 is the one a guarded hit
      // leaves.
      assertTrue(states.toString(), states.contains(1) && states.contains(8));
      assertTrue(states.toString(), states.contains(10) || states.contains(11));
      assertTrue(b.c.hp[b.player] < 75);
    }
  }

  @Test
  public void aCommandIsRecognisedWithinItsTickWindowAndNotPastIt() {
    Bout b = new Bout(phone.midlet, 0, 1).withoutCpu();
    // With two empty ticks between 9 and 3 the special (25) still starts; with three it falls back
    // to the plain punch state 10. In the same way, 5 0 5 still dashes but 5 0 0 5 leaves the
    // player standing.
    assertEquals(25, move(b, K9, 0, 0, K3));
    assertEquals(10, move(b, K9, 0, 0, 0, K3));
    assertEquals(5, move(b, K5, 0, K5));
    assertEquals(0, move(b, K5, 0, 0, K5));
    // The super needs the full gauge of 42.
    b.settle();
    // At 41, one short of full, 9 0 9 starts nothing and the gauge stays unchanged.
    b.c.gauge[b.player] = 41;
    assertEquals(0, move(b, K9, K0, K9));
    assertEquals(41, b.c.gauge[b.player]);
  }

  @Test
  public void aHitLandsOnlyWhileTheAttackBoxIsLiveAndTheTargetHittable() {
    Bout b = new Bout(phone.midlet, 0, 1).withoutCpu();
    FightCanvas c = b.c;
    // At x 40 and 60 the enemy is within the punch's reach; a gauge of 40 plus the 4 of a clean
    // hit would be 44, so the cap of 42 shows.
    b.place(40, 60);
    c.gauge[b.player] = 40;
    // The punch's first frame has no attack box; its second has.
    b.tap(K3);
    assertEquals(75, c.hp[b.enemy]);
    b.tick();
    assertEquals(75 - MainMidlet.damageTable[0][0], c.hp[b.enemy]);
    assertEquals(1, c.comboHits[0]);
    assertEquals("a clean hit adds 4, capped at 42", 42, c.gauge[b.player]);
    assertEquals("a spark", 1, c.listSizes[1]);
    b.settle();
    // Lying down, the enemy has no hurt box.
    b.place(40, 60);
    // Forces the enemy into state 20 with command 11, so the second punch finds it lying down and
    // its health stays at the value left by the first hit.
    c.stateId[b.enemy] = 20;
    c.nextCommand[b.enemy] = 11;
    b.tap(K3);
    b.ticks(2);
    assertEquals(75 - MainMidlet.damageTable[0][0], c.hp[b.enemy]);
  }

  @Test
  public void aGuardedHitTakesColumnOneOfItsDamageRow() {
    // hp[0] keeps the player's health after an unguarded hit and hp[1] after a guarded one.
    int[] hp = new int[2];
    for (int guard = 0; guard < 2; guard++) {
      Bout b = new Bout(phone.midlet, 0, 1).withoutCpu();
      b.place(40, 70);
      // The second fighter's 9 9 rushes in with damage row 17.
      b.tapForEnemy(K9, K9);
      if (guard == 1) {
        // Holding 4 while the enemy's rush arrives gives state 8 after six ticks, where no guard
        // gives state 15.
        b.c.keyPressed(K4);
      }
      b.ticks(6);
      assertEquals(guard == 1 ? 8 : 15, b.c.stateId[b.player]);
      hp[guard] = b.c.hp[b.player];
    }
    assertEquals(75 - MainMidlet.damageTable[17][0], hp[0]);
    assertEquals(75 - MainMidlet.damageTable[17][1], hp[1]);
  }

  @Test
  public void aComboCountsHitsUntilTheVictimActsAgain() {
    Bout b = new Bout(phone.midlet, 0, 1).withoutCpu();
    b.place(40, 60);
    // 9 9 and its follow-up punch.
    b.tap(K9, K9, 0, K3, 0, 0, 0);
    assertEquals(28, b.c.stateId[b.player]);
    assertEquals(2, b.c.comboHits[0]);
    b.settle();
    assertEquals(0, b.c.comboHits[0]);
  }

  @Test
  public void aProjectileFliesHitsAndIsReflected() {
    Bout b = new Bout(phone.midlet, 1, 2).withoutCpu();
    FightCanvas c = b.c;
    b.place(20, 100);
    // Character 1 throws from x 20; bit 0x10 of actionFlags is set while its projectile is out and
    // cleared once all has settled.
    b.tap(K9, K3, 0, 0, 0);
    assertEquals(1, c.listSizes[1]);
    assertTrue((c.actionFlags[b.player] & 0x10) != 0);
    b.ticks(4);
    assertEquals(75 - MainMidlet.damageTable[16][0], c.hp[b.enemy]);
    b.settle();
    assertEquals(0, c.actionFlags[b.player] & 0x10);
    // The enemy's 9 6 sends the next one back to its thrower.
    b.place(20, 100);
    b.tap(K9, K3, 0, 0);
    b.tapForEnemy(K9, K6);
    // After the reflection both fighters have lost one row-16 hit: the enemy's health is still
    // what the first throw left, and the player has now lost the same amount.
    b.ticks(8);
    assertEquals(75 - MainMidlet.damageTable[16][0], c.hp[b.enemy]);
    assertEquals(75 - MainMidlet.damageTable[16][0], c.hp[b.player]);
  }

  @Test
  public void aKoEndsTheRoundAndTheThirdEndsTheMatch() {
    Bout b = new Bout(phone.midlet, 0, 1).withoutCpu();
    FightCanvas c = b.c;
    for (int round = 1; round <= 3; round++) {
      b.place(40, 60);
      // With the enemy at 0 health, the next punch ends the round: scene 17, fighters frozen and
      // the player's KO count raised by one.
      c.hp[b.enemy] = 0;
      b.tap(K3, 0);
      assertEquals(17, c.scene);
      assertTrue(c.freezeFighters);
      assertEquals(round, c.koCounts[0]);
      // Rounds 1 and 2 pass through 17 and 22 to 16 with the enemy back at 75 and then return to
      // the fight; the third one leads to 23, and one more tick counts the win and moves to 24.
      while (c.scene == 17 || c.scene == 22) {
        b.tick();
      }
      if (round < 3) {
        assertEquals(16, c.scene);
        assertEquals(75, c.hp[b.enemy]);
        while (c.scene != 15) {
          b.tick();
        }
      }
    }
    assertEquals(23, c.scene);
    b.tick();
    assertEquals(1, c.wins);
    assertEquals(24, c.scene);
  }
}

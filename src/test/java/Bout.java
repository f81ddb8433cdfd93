import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A FightCanvas of its own, off the screen and without its thread, stepped one tick at a time as
 * run() steps it: the latched key, updateFrame, then paint. Its fighters come from its own scenes
 * 21, 22 and 16; the random numbers are seeded.
 */
final class Bout {
  final FightCanvas c;
  final int player;
  final int enemy;
  private final Graphics g = Phone.offscreen();

  /** A fight of gameMode 0 against the CPU. The emulator must be running. */
  Bout(MainMidlet midlet, int playerChar, int enemyChar) {
    c = new FightCanvas(midlet);
    c.random = new Random(playerChar * 3 + enemyChar);
    c.playerChar = playerChar;
    c.enemyChar = enemyChar;
    c.loadFrameTable(playerChar);
    c.loadFrameTable(enemyChar);
    c.scene = 21;
    while (c.scene != 15) {
      tick();
    }
    player = c.playerSlot;
    enemy = c.enemySlot;
  }

  /** The second fighter stops being the CPU: it stands unless '#' is held for it. */
  Bout withoutCpu() {
    c.isCpu[enemy] = 0;
    return this;
  }

  void tick() {
    c.pressedKey = c.pendingKey;
    c.pendingKey = 0;
    c.updateFrame();
    c.paint(g);
    c.tickCount++;
  }

  void ticks(int count) {
    for (int i = 0; i < count; i++) {
      tick();
    }
  }

  /** Taps each key in its own tick. */
  void tap(int... keys) {
    for (int key : keys) {
      c.keyPressed(key);
      c.keyReleased(key);
      tick();
    }
  }

  /** Taps the keys with '#' held, so they go to the second fighter. */
  void tapForEnemy(int... keys) {
    c.keyPressed(FightCanvas.KEY_POUND);
    tap(keys);
    c.keyReleased(FightCanvas.KEY_POUND);
  }

  void hold(int key, int ticks) {
    c.keyPressed(key);
    ticks(ticks);
    c.keyReleased(key);
  }

  /** Puts both fighters on the ground at these x, the player facing the enemy. */
  void place(int playerX, int enemyX) {
    c.posX[player] = playerX;
    c.posFixedX[player] = playerX << 16;
    c.posX[enemy] = enemyX;
    c.posFixedX[enemy] = enemyX << 16;
    tick();
  }

  /** Ticks until both fighters stand again, at most 40. */
  void settle() {
    for (int i = 0; i < 40 && (c.stateId[player] != 0 || c.stateId[enemy] != 0 || c.listSizes[1] != 0); i++) {
      tick();
    }
  }
}

/*
 * Runs a two-fighter game in a 128x128 view on a full-screen canvas. A background thread sleeps
 * 150 ms per tick, takes the latest key, calls updateFrame for game logic and asks for a repaint;
 * paint both draws and advances the menu and match flow kept in scene. Fighters, sparks and
 * projectiles occupy ten slots of parallel arrays linked into two live lists and a free chain.
 * Each tick updateSlots runs every live slot's opcode, which steps an animation script from
 * dataTable, moves the slot in 16.16 fixed point and queues it for drawing and hit tests.
 * updateFacingSwap, resolvePushes and resolveHits then settle positions and hits, and rankings and
 * resumable progress persist as 21 ints in a single record-store record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class FightCanvas extends FullCanvas implements Runnable {
  MainMidlet midlet;
  Thread gameThread = null;

  Random random = new Random();

  Font font;
  /**
   * Set by every press and zeroed by any release, so recordInput treats 4, 5 and 9 as held only
   * while no other key has been pressed or released since.
   */
  int lastKeyCode;		//按住的键
  /**
   * Copied from pendingKey under the lock at the start of each tick and read both by updateFrame
   * and by the scene code in paint, so menus and fighters see the same single key per tick.
   */
  int pressedKey;		//本帧按键
  /**
   * keyPressed overwrites it, so of two presses within one 150 ms sleep only the later one reaches
   * the game.
   */
  int pendingKey;		//等待处理的按键
  /**
   * Counts ticks in every scene, paused or not; menus blink on its low bits, for example
   * (tickCount & 1) == 0 on every other tick.
   */
  int tickCount;		//帧数计数器
  /**
   * Advances only while updateFrame is not paused, so the full-gauge color cycle in drawHud stops
   * during a pause.
   */
  int animTick;
  /**
   * Selects the branch of paint's switch. Many branches only change it and load images, so a
   * transition shows from the next paint on; 15 is the running fight, the only scene in which
   * decideAi and resolveHits act.
   */
  int scene;			//场景
  /**
   * When true, recordRanking frees images and returns to the menu without writing a ranking entry;
   * scene 29 clears it for every new or continued run.
   */
  boolean saveBlocked;
  /**
   * Menu row in menu scenes, but several scenes reuse it as a countdown that paint lowers once per
   * paint: splash (2), round start (16), KO (17), ending (25), versus (27) and game over (28).
   */
  int cursor;		//菜单光标
  /**
   * Second-level index: character page in the demo (8), story page (12), ranking page (10), and
   * after a KO the character of the winning fighter, which picks the ending picture and text in
   * scene 25.
   */
  int subCursor;		//第二菜单位置
  /**
   * Page within a character in the demo (8); after a KO it holds the player's hp, whose sign
   * scenes 23 and 25 read as a win (0 or more) or a loss.
   */
  int subCursor2;		//第二菜单位置
  int savedHpRight;

  /**
   * 0 takes opponents from a fixed table and finishes after two wins; 1 carries the player's
   * health between matches, saves progress and draws random opponents; startKo and recordRanking
   * also test for 3, which turns KOs and scoring off.
   */
  int gameMode;
  int stepCount;
  int spareCount;
  boolean[] unusedFlags = new boolean[2];
  int[] spareValues = new int[2];

  /**
   * Entries 0-9 are ranking entries, 12 the setting toggled in scene 9, 14-16 a saved gameMode 1
   * character, wins and health, 17-20 wins and carriedHp for the other continue path.
   */
  int[] saveData = new int[21];		//记录数据
  /**
   * -1 for none, else the ranking row 0..4 that scene 10 blinks; recordRanking sets it after
   * storing a new entry and scene 10 clears it on leaving.
   */
  int highlightRow;

  /**
   * 0..2; indexes MainMidlet.names, the portrait images 7 + 2 * c and the frame tables. enemyChar
   * uses the same range.
   */
  int playerChar;
  int enemyChar;
  boolean swapped;

  /**
   * Ticks since the current round started, reset when scene 16 ends; scene 23 turns it into the
   * health regained after a gameMode 1 win.
   */
  int matchTicks;
  /**
   * Matches won in the current run: it selects the next fixed opponent in gameMode 0, adds wins >>
   * 2 damage to computer hits, and is the score stored in the ranking.
   */
  int wins;
  /**
   * Round wins per side, indexed by the winner's side; drawHud shows one square per win and scene
   * 26 zeroes both for each new opponent.
   */
  int[] koCounts = new int[2];
  /**
   * Health kept between matches for each of the three characters, 75 meaning full; scene 20 skips
   * entries below 0 as unavailable, and gameMode 1 uses only entry 0.
   */
  int[] carriedHp = new int[3];
  int maxHp;
  /**
   * When true, scene 26 keeps the previous enemyChar in gameMode 1 instead of rolling a new one.
   */
  boolean keepEnemy;
  /**
   * Pixels to lower the stage tiles on the next drawStage only; hard landings and throws set it to
   * 2 and drawStage zeroes it after drawing.
   */
  int stageOffsetY;
  /**
   * Hits in a row landed by each side, shown from 2 on; it resets when the side being hit lies
   * down (opLyingDown) or acts freely again through tryMove.
   */
  int[] comboHits = new int[2];

  /**
   * Stage flash started by trySpecial (type 1) and startKo (type 2); flashTimer counts paints, not
   * ticks.
   */
  boolean flashing;
  int flashType;
  int flashTimer;

  /**
   * Eight-entry rings of the key tapped each tick, written at historyIndex and read newest first
   * by matchCombos; a tick without a tap stores 0. Player 1's ring is fed while # is up, player
   * 2's while # is held and the enemy is human.
   */
  int[] inputHistoryP1 = new int[8];
  int[] inputHistoryP2 = new int[8];
  int historyIndex;
  /**
   * Left and top edge of the 128x128 view on the real screen, half the spare width and height;
   * only some helpers add them: drawLine, the text clips and the full-view clears.
   */
  int screenOffsetY;
  int screenOffsetX;
  /**
   * Action bits (ACTION_*) per side for this tick, index 0 the player and 1 the enemy;
   * recordInput, matchCombos and decideAi OR bits in, and fighters' opcodes read them through
   * side[currentSlot].
   */
  int[] pendingActions = new int[2];
  /**
   * Loaded lazily from "/<index>.png": 0-2 are the three characters' first sheets and 19-21 their
   * second sheets, 7 + 2c and 8 + 2c the left- and right-side portraits of character c, 3 the
   * spark sheet, 4 the stage tile, and 6 and 5 the round-start and KO overlays.
   */
  Image[] images = new Image[22];		//图像
  /**
   * Set by select during a fight or by hideNotify; updateFrame then does nothing and scene 15
   * shows a two-row box until back or select clears it.
   */
  boolean paused;
  /**
   * While true, updateFrame zeroes both sides' actions after input and AI, so slots keep animating
   * but nobody acts; set for round start and KO.
   */
  boolean freezeFighters;
  /**
   * True between press and release of #, which routes key taps to player 2's ring instead of
   * player 1's.
   */
  boolean poundHeld;

  /**
   * Slots to draw this tick, appended by addDraw during updateSlots and reordered by sortKey in
   * drawSprites; at most one entry per live slot.
   */
  int[] drawOrder = new int[10];
  int drawCount;
  /**
   * Rebuilt each tick by collectHittable and collectAttacker and consumed by resolveHits in the
   * same tick.
   */
  int[] hittableList = new int[10];
  int[] attackerList = new int[10];
  int attackerCount;
  int hittableCount;
  /**
   * Doubly linked chains over slot indices with -1 as the end; the same arrays thread the two live
   * lists and the free chain, and a slot sits in one chain at a time.
   */
  int[] prevLinks = new int[10];
  int[] nextLinks = new int[10];
  /**
   * A nonzero low byte marks the slot for unlinking on the next updateSlots pass (an opcode result
   * of 2, or markAllDone); bits from 8 up hold the list index, which unlinkSlot reads back.
   */
  int[] slotFlags = new int[10];
  /**
   * Opcode that runOpcode dispatches on; 10 is the hit-stop handler, which later resumes
   * savedCommand.
   */
  int[] nextCommand = new int[10];
  int[] opponentSlot = new int[10];//对手
  /**
   * Draw priority, ascending: spawnSlot gives 100 to the enemy, 101 to the player and 102 to
   * effects, and each hit sets the attacker to 101 and the target to 100 so the one hitting is
   * drawn on top.
   */
  int[] sortKey = new int[10];
  /**
   * Positions are 16.16 fixed point in posFixedX/Y with the whole pixel kept in posX/Y = posFixed
   * >> 16; velocities and accelerations use the same units per tick, so 262144 is 4 pixels per
   * tick. The ground is y 112, stored as 7340032.
   */
  int[] posFixedX = new int[10];
  int[] posX = new int[10];
  int[] posFixedY = new int[10];
  int[] posY = new int[10];
  int[] velX = new int[10];
  int[] accelX = new int[10];
  int[] velY = new int[10];
  int[] accelY = new int[10];
  /**
   * 0..2 for fighters, 3 for sparks; it picks the image and frame table in drawTile and the row of
   * SECTION_OFFSETS. Projectiles use 1 or 2.
   */
  int[] charKind = new int[10];
  /**
   * Animation state; with charKind it selects a script in dataTable through SECTION_OFFSETS.
   * prevState lets loadFrameIfNew notice a change and restart the script at its start.
   */
  int[] stateId = new int[10];
  int[] prevState = new int[10];
  /**
   * Position of the next record to read in the current script, relative to the section start.
   */
  int[] savedPc = new int[10];
  /**
   * Up to three sprite ids drawn per frame, back to front; -1 draws nothing.
   */
  int[] layerA = new int[10];
  int[] layerB = new int[10];
  int[] layerC = new int[10];
  /**
   * Boxes come from the script (readHurtBox, readAttackBox) as offsets from the position as if
   * facing right; resolveHits mirrors them to -offset - width when facing is 1.
   */
  int[] hurtOffsetX = new int[10];//受击框
  int[] hurtOffsetY = new int[10];
  int[] hurtW = new int[10];
  int[] hurtH = new int[10];
  int[] pushOffsetX = new int[10];//身体推挤框
  int[] pushOffsetY = new int[10];
  int[] pushW = new int[10];
  int[] pushH = new int[10];
  int[] attackKind = new int[10];//攻击类型
  int[] attackOffsetX = new int[10];//攻击框
  int[] attackOffsetY = new int[10];
  int[] attackW = new int[10];
  int[] attackH = new int[10];
  /**
   * Ticks left on the current frame; a frame with hold n stays for n + 1 calls of loadFrameIfNew.
   */
  int[] holdTimer = new int[10];
  /**
   * 0 means the opponent is to the right (see faceOpponent), 1 to the left.
   */
  int[] facing = new int[10];//面向
  int[] isCpu = new int[10];//是计算机控制
  /**
   * 0 for the player and 1 for the enemy; indexes pendingActions, comboHits and koCounts.
   */
  int[] side = new int[10];//立场
  /**
   * Flags from the current script frame: 1 script ended, 4 attack box active, 8 hurt box active,
   * 0x10 event frame for spawning or chaining, 0x20 no body push, 0x40 guarding, 0x80 hit only
   * once, 0x100 may cancel into a special, 0x200 cancels and 0x400 reflects projectiles, 0x800 no
   * facing swap.
   */
  int[] frameFlags = new int[10];
  /**
   * Runtime bits: 2 a buffered follow-up press, 4 already hit during this state, 8 set on whoever
   * was last struck (opGuard and opHitSlide then push the opponent when cornered), 0x10 a
   * projectile of this owner is out, 0x20 this slot is a projectile, 0x40 a threat is near.
   */
  int[] actionFlags = new int[10];
  /**
   * Row of MainMidlet.damageTable set by the script's -7 record; column 0 is used for clean hits
   * and throws, column 1 for guarded hits.
   */
  int[] damageRow = new int[10];
  /**
   * Below 0 means knocked out; startKo checks it after damage. hpShadow drops one per paint toward
   * hp so drawHud can show recent loss in red.
   */
  int[] hp = new int[10];
  int[] hpShadow = new int[10];
  /**
   * Super meter 0..42: +2 per special started, +4 per clean hit, clamped to 42 at the end of each
   * tick; a super needs 42 and empties it.
   */
  int[] gauge = new int[10];
  /**
   * Countdown for hit stop (opHitStop) and for holding a super (opHoldSuper); for a projectile it
   * instead holds the owner's slot index.
   */
  int[] stateTimer = new int[10];
  /**
   * What opHitStop resumes: the opcode and the actions gathered during the stop. For a projectile
   * they hold the opcode and state it switches to when a 0x200 frame or markHit ends it.
   */
  int[] savedCommand = new int[10];
  int[] savedState = new int[10];
  /**
   * Two live lists: 0 holds fighters, run through runOpcode; 1 holds sparks, projectiles and the
   * demo's idle partner, run by the short switch in updateSlots.
   */
  int[] listHeads = new int[2];//列表标头
  int[] listTails = new int[2];
  int[] listSizes = new int[2];
  /**
   * Head of the chain of unused slots; -1 when all are taken.
   */
  int freeHead;
  /**
   * Live slots in both lists; spawnSlot refuses to go past 9.
   */
  int liveCount;
  /**
   * Implicit argument of every op* handler and helper; resolveHits and startKo move it to the
   * struck slot, so a caller that goes on working with its own slot must set it back, as opGrabHit
   * does.
   */
  int currentSlot;
  int playerSlot;
  int enemySlot;
  /**
   * Scratch for loadFrameIfNew's reader; unlinkSlot reuses frameValue and frameChar for a list
   * index and the old free head.
   */
  int frameValue;
  int frameChar;
  int frameState;
  int framePc;
  int frameShift;
  int scratchA;
  int scratchB;
  int scratchC;
  /**
   * Two boxes in view pixels, A the attacker or player and B the target or enemy; overlaps()
   * compares them, so both must be filled just before each call.
   */
  int boxAX;
  int boxAY;
  int boxAW;
  int boxAH;
  int boxBX;
  int boxBY;
  int boxBW;
  int boxBH;
  int screenWidth = getWidth();
  int screenHeight = getHeight();
  /**
   * The game draws into a fixed 128x128 view.
   */
  int viewWidth = 128;
  int viewHeight = 128;
  int frameStepA;
  int frameStepB;
  /**
   * (128 - 120) >> 1 = 4 and (128 - 128) >> 1 = 0 center 120-wide menu layouts in the view; the
   * subtraction binds before the shift.
   */
  int innerOffsetX = viewWidth - 120 >> 1;
  int innerOffsetY = viewHeight - 128 >> 1;

  /**
   * Per character, rows of six values: source x, y, width, height and anchor x, y of a sprite
   * within the sheet; null until loadFrameTable reads it, and scene 26 drops the ones not needed
   * for the next match.
   */
  public short[][] frameTableA = null;
  public short[][] frameTableB = null;
  public short[][] frameTableC = null;
  /**
   * Animation scripts for all characters and sparks as one int array; SECTION_OFFSETS[kind][state]
   * gives the start of each script and readData indexes from there.
   */
  public int[] dataTable;

  /**
   * Builds the canvas: empties the slot lists, centers the view, parses the scripts from the
   * resource "/c4" and loads or creates the saved record, then starts the splash sequence at scene
   * 0.
   */
  public FightCanvas(MainMidlet midlet) {
    this.midlet = midlet;
    initLists();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // Half the spare screen width and height; a 176x208 screen gives offsets 24 and 40.
    screenOffsetX = screenWidth - 128 >> 1;
    screenOffsetY = screenHeight - 128 >> 1;
    dataTable = new int[2251];
    try {//读数据
      // The resource is text: decimal integers each followed by a comma, read in one call of at
      // most 6462 bytes.
      InputStream in = getClass().getResourceAsStream("/c4");
      byte[] buffer = new byte[6462];
      int len = in.read(buffer);
      in.close();
      String tableText = new String(buffer, 0, len);
      int index = 0;
      int search = 0;
      // The loop stops once search reaches 6462. With a shorter text, indexOf finds no further
      // comma and substring(search, -1) throws; the catch below absorbs it with every value before
      // it already stored.
      while (search != -1) {
        int next = tableText.indexOf(",", search);
        dataTable[index] = Integer.parseInt(tableText.substring(search, next));
        search = next + 1;
        index++;
        if (search >= 6462) search = -1;
      }
      tableText = null;
      buffer = null;
    } catch (Exception e) {
      System.out.println("load csAction error" + e.getMessage());
    }
    // Contents written on first run: ranking entries 0-9 in recordRanking's packing, and full
    // health 75 in the saved health entries 16 and 18-20.
    int[] defaultRecords = {10, 16777225, 33554439, 65541, 16842754, 18, 16777228, 33554442, 65544, 16842756, 0, 0, 0,
        0, 0, 0, 75, 0, 75, 75, 75};
    byte[] data = null;
    // 21 ints at 4 bytes each use 84 of the 88 bytes.
    byte[] saveBuffer = new byte[88];
    try {
      RecordStore dataStore = RecordStore.openRecordStore("kf", true);
      if (dataStore.getNumRecords() == 0) {
        for (int i = 0; i < 21; i++) {
          int value = defaultRecords[i];
          // Each int is stored as four 7-bit groups, low first, so every byte stays 0..127 and the
          // sign-extending reads below add back correctly; 300 becomes 44, 2, 0, 0 and reads back
          // as 44 + (2 << 7). Only 28 bits survive.
          saveBuffer[i * 4 + 0] = (byte) (value & 0x7f); value >>= 7;
          saveBuffer[i * 4 + 1] = (byte) (value & 0x7f); value >>= 7;
          saveBuffer[i * 4 + 2] = (byte) (value & 0x7f); value >>= 7;
          saveBuffer[i * 4 + 3] = (byte) (value & 0x7f);
        }
        // A new store gets this as record 1, the id that getRecord and saveRecords use.
        dataStore.addRecord(saveBuffer, 0, 84);
      }
      data = dataStore.getRecord(1);
      for (int i = 0; i < 21; i++) {
        // Reverses the packing above.
        saveData[i] = data[i * 4 + 0] + (data[i * 4 + 1] << 7) + (data[i * 4 + 2] << 14) + (data[i * 4 + 3] << 21);
      }
      dataStore.closeRecordStore();
    } catch (Exception e) {
      e.getMessage();
    }
    highlightRow = -1;
    scene = 0;
  }

  /**
   * Each call starts a further thread running run().
   */
  synchronized void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  synchronized void stopThread() {
    gameThread = null;
  }

  /**
   * Endless tick loop: sleep 150 ms, take the latest key, update, request a repaint and count the
   * tick.
   */
  public void run() {
    while (true) {
      try {
        Thread.sleep(150);
      } catch (Exception e) {
      }
      // keyPressed holds the same lock, so a press cannot land between the copy and the reset and
      // be lost.
      synchronized (this) {
        pressedKey = pendingKey;
        pendingKey = 0;
      }
      updateFrame();
      repaint();
      tickCount++;
    }
  }

  /**
   * Pauses a running fight when the canvas leaves the screen, the same way select does.
   */
  public void hideNotify() {
    if (scene == 15 && !paused) {
      paused = true;
      cursor = 0;
      subCursor = 0;
    }
  }

  /**
   * Holds the same lock as paint and keyPressed, so a tick's update never interleaves with
   * drawing. It runs in every scene, so demo fighters and sparks keep moving outside fights.
   */
  public synchronized void updateFrame() {//游戏逻辑
    // Clearing pressedKey keeps paint's pause menu from taking the same select as a choice in this
    // tick.
    if (pressedKey == KEY_SELECT && scene == 15 && !paused) {
      paused = true;
      cursor = 0;
      subCursor = 0;
      subCursor2 = 0;
      pressedKey = 0;
    }
    // While paused nothing advances, not even the input rings; paint still runs the pause menu.
    if (paused) {
      return;
    }
    matchTicks++;
    animTick++;
    // Ring index 0..7.
    historyIndex++;
    historyIndex &= 7;
    inputHistoryP1[historyIndex] = 0;
    // Only a human player's taps are recorded; with # held the tap goes to player 2 instead.
    if (isCpu[playerSlot] == 0 && !poundHeld) {
      inputHistoryP1[historyIndex] = pressedKey;
    }
    inputHistoryP2[historyIndex] = 0;
    if (isCpu[enemySlot] == 0 && poundHeld) {
      inputHistoryP2[historyIndex] = pressedKey;
    }
    // Actions are rebuilt from nothing every tick; only the input rings carry over.
    pendingActions[0] = 0;
    pendingActions[1] = 0;
    // recordInput runs first, so tapping 3 right after 9 sets both bit 4 and bit 0x400 in the same
    // tick; trySpecial is checked before tryMove, so the special wins.
    recordInput();
    // Bits from combos are ORed onto the plain ones from recordInput.
    matchCombos();
    // AI runs after human input so its bits OR in too; decideAi itself returns outside scene 15.
    if (isCpu[playerSlot] != 0) {
      decideAi(playerSlot);
    }
    if (isCpu[enemySlot] != 0) {
      decideAi(enemySlot);
    }
    // Clearing after input and AI lets the rings fill but lets no action reach the opcodes during
    // round start and KO.
    if (freezeFighters) {
      pendingActions[0] = 0;
      pendingActions[1] = 0;
    }
    // Per-tick lists are emptied here, refilled as updateSlots runs each slot, then read by the
    // three resolve steps.
    drawCount = 0;
    attackerCount = 0;
    hittableCount = 0;
    // Order matters: slots move and build the lists first, then facing swap and body pushes
    // correct positions, then hits test the boxes built this tick.
    updateSlots();
    updateFacingSwap();
    resolvePushes();
    resolveHits();
    // Hits and specials can push the gauge past 42, for example 40 + 4 = 44, which is cut back to
    // 42 here.
    if (gauge[playerSlot] > 42) {
      gauge[playerSlot] = 42;
    }
    if (gauge[enemySlot] > 42) {
      gauge[enemySlot] = 42;
    }
  }

  /**
   * Draws the current scene and also acts as the menu state machine: scene handlers read
   * pressedKey, change scene and load or free images, so several scenes last a single paint.
   * Countdowns kept in cursor count paints.
   */
  public synchronized void paint(Graphics g) {
    String label = "";
    g.setFont(font);
    // Clears only the view area to black; every helper sets its own clip afterwards.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(screenOffsetX, screenOffsetY, viewWidth, viewHeight);
    switch (scene) {
      // Startup chain: 0, then 34 (white screen, splash images, cursor 30), then 2.
      case 0:
        clearScreen(g);
        scene = 34;
        break;
      // Splash: cursor counts down from 30; the first 15 paints (29 to 15) show the full picture,
      // the next 15 the four pieces, and below 0 the title sequence starts.
      case 2:
        clearScreen(g);
        cursor--;
        if (cursor < 0) {
          scene = 3;
          break;
        }
        if (cursor < 15) {
          drawImageClip(g, images[17], 2 + innerOffsetX, 10 + innerOffsetY, 0, 70, 49, 51);
          drawImageClip(g, images[17], 2 + innerOffsetX, 71 + innerOffsetY, 49, 106, 70, 11);
          drawImageClip(g, images[17], 74 + innerOffsetX, 53 + innerOffsetY, 49, 70, 47, 36);
          drawImageClip(g, images[17], 44 + innerOffsetX, 92 + innerOffsetY, 49, 117, 74, 13);
          break;
        }
        drawImageClip(g, images[17], innerOffsetX, 30 + innerOffsetY, 0, 0, 120, 70);
        break;
      // Resets menu cursors before the title screen.
      case 3:
        cursor = 0;
        subCursor = 0;
        subCursor2 = 0;
        scene = 4;
        break;
      // Title: any key frees the title images and moves to the loading step, scene 5.
      case 4:
        drawImageClip(g, images[13], 12 + innerOffsetX, 20 + innerOffsetY, 0, 0, 95, 54);
        drawImageClip(g, images[17], 100 + innerOffsetX, 85 + innerOffsetY, 111, 73, 8, 7);
        drawImageClip(g, images[17], 2 + innerOffsetX, 100 + innerOffsetY, 0, 130, 115, 8);
        drawImageClip(g, images[17], 2 + innerOffsetX, 110 + innerOffsetY, 0, 130, 27, 8);
        drawImageClip(g, images[17], 32 + innerOffsetX, 110 + innerOffsetY, 99, 85, 18, 8);
        drawImageClip(g, images[17], 54 + innerOffsetX, 110 + innerOffsetY, 3, 122, 42, 8);
        g.setColor(0xffffff);
        if (pressedKey != 0) {
          drawLoading(g);
          scene = 5;
          unloadAllImages();
        }
        break;
      // Entry point back to the menus; every path that leaves a fight or the demo comes here.
      case 5:
        cursor = 0;
        subCursor = 0;
        subCursor2 = 0;
        // highlightRow is set only after a new ranking entry is stored, so the menu then opens on
        // the ranking with that entry blinking.
        if (highlightRow >= 0) {
          scene = 10;
          loadSceneImages();
          break;
        }
        scene = 6;
        loadSceneImages();
        break;
      case 6: {//主菜单
        // Up and down move the cursor, wrapping over the five entries 0..4.
        if (pressedKey == KEY_NAV_UP) {
          cursor--;
        }
        if (pressedKey == KEY_NAV_DOWN) {
          cursor++;
        }
        if (cursor < 0) {
          cursor = 4;
        }
        if (cursor > 4) {
          cursor = 0;
        }
        drawMenuFrame(g);
        String[] menuNames = {"\u5f00    \u59cb", "\u8bbe    \u7f6e", "\u5e2e    \u52a9", "\u6392\u884c\u699c",
            "\u9000    \u51fa"};
        for (int i = 0; i < 5; i++) {
          // drawShadowText colors row i yellow when cursor == i.
          drawShadowText(g, menuNames[i], 60 + innerOffsetX, i * 25 + innerOffsetY, 17, i, 0xffff00);
        }
        if (pressedKey == KEY_SELECT) {
          switch (cursor) {
            case 0:
              scene = 7;
              break;
            case 1:
              scene = 9;
              break;
            case 2:
              scene = 11;
              cursor = 0;
              break;
            case 3:
              scene = 10;
              subCursor = 0;
              break;
            case 4:
              exitGame();
              break;
            default:
              break;
          }
        }
        break;
      }
      // Mode menu with two rows; select sets gameMode and goes to character select or, for
      // gameMode 1 with saved wins, to the new/continue choice in scene 29.
      case 7:
        if (pressedKey == KEY_NAV_UP) {
          cursor--;
        }
        if (pressedKey == KEY_NAV_DOWN) {
          cursor++;
        }
        if (cursor < 0) {
          cursor = 1;
        }
        if (cursor > 1) {
          cursor = 0;
        }
        drawMenuFrame(g);
        drawShadowText(g, "\u5355\u4eba\u6a21\u5f0f", 60 + innerOffsetX, 25 + innerOffsetY, 17, 0, 0xffff00);
        drawShadowText(g, "\u751f\u5b58\u6a21\u5f0f", 60 + innerOffsetX, 50 + innerOffsetY, 17, 1, 0xffff00);
        if (pressedKey == KEY_BACK) {
          cursor = 0;
          scene = 6;
        }
        if (pressedKey == KEY_SELECT) {
          switch (cursor) {
            case 0:
              gameMode = 0;
              scene = 19;
              wins = 0;
              break;
            case 1:
              gameMode = 1;
              // saveData[15] holds the wins of a saved gameMode 1 run; nonzero means there is a
              // run to continue.
              if (saveData[15] != 0) {
                scene = 29;
                break;
              }
              scene = 19;
              wins = 0;
              // In gameMode 1 carriedHp[0] carries the player's health between matches; 75 is full.
              carriedHp[0] = 75;
              break;
            default:
              break;
          }
          cursor = 0;
        }
        break;
      case 8: {//控制方法演示
        // Back marks all demo slots for removal, so the next tick's updateSlots unlinks them.
        if (pressedKey == KEY_BACK) {
          scene = 5;
          unloadAllImages();
          markAllDone();
          drawLoading(g);
          flashing = false;
          return;
        }
        // Left moves one page back; going below page 0 of a character switches to the previous
        // character through restartDemo and scene 33.
        if (pressedKey == KEY_NAV_LEFT && (subCursor != 0 || subCursor2 != 0)) {
          subCursor2--;
          if (subCursor2 < 0) {
            subCursor--;
            subCursor2 = 2;
            restartDemo(g);
            return;
          }
        }
        // Right moves forward: at subCursor 0, subCursor2 2 it gives subCursor2 3, so subCursor
        // becomes 1, subCursor2 0 and character 1 is loaded. The outer test stops at subCursor 2,
        // subCursor2 2.
        if (pressedKey == KEY_NAV_RIGHT && (subCursor != 2 || subCursor2 != 2)) {
          subCursor2++;
          if (subCursor2 > 2) {
            subCursor++;
            subCursor2 = 0;
            restartDemo(g);
            return;
          }
        }
        drawMenuFrame(g);
        drawSprites(g);
        g.setColor(0xffffff);
        // The label row is subCursor2 * 7 + i, plus subCursor * 7 on the third page: the first two
        // pages are shared by all characters and the third is per character, so subCursor 1 on
        // page 2 shows rows 21..27.
        int offsetIndex = 0;
        if (subCursor2 == 2) {
          offsetIndex = subCursor * 7;
        }
        String[] labels = {"1 : \u5411\u5de6\u8df3", "2 : \u5411\u53f3\u8df3", "4 : \u5411\u5de6\u79fb\u52a8",
            "5 : \u5411\u53f3\u79fb\u52a8", "7 : \u5411\u5de6\u56de\u907f", "8 : \u5411\u53f3\u56de\u907f", "",
            "3 : \u51fa\u62f3", "6 : \u8e22", "\u8df3\u8dc3\u4e2d", "3 : \u8df3\u8dc3\u51fa\u62f3",
            "6 : \u8df3\u8dc3\u8e22", "", "", "9 3 : \u9b3c\u70e7", "9 6 : \u96f7\u951d\u8e22", "9 9 : \u6bd2\u54ac",
            "9 0 9 :", "\u5927\u86c7\u96c9", "", "", "9 3 : \u6697\u708e", "9 6 : \u9b3c\u70e7",
            "9 9 : \u8475\u82b1", "9 0 9 :", "    \u516b\u7a1a\u5973", "", "", "9 3 : \u7cbe\u795e\u529b\u7403",
            "9 6 : \u7cbe\u795e\u529b\u53cd\u5c04", "9 9 : \u5212\u7a7a\u5149\u5251", "9 0 9 :",
            "\u8d85\u7cbe\u795e\u6c34\u6676\u6ce2", "\u8df3\u8dc3\u4e2d", "9 : \u51e4\u51f0\u5251"};
        for (int i = 0; i < 7; i++) {
          drawText(g, labels[subCursor2 * 7 + i + offsetIndex], 20 + innerOffsetX, i * 16 + innerOffsetY, 20);
        }
        if (subCursor2 != 0 || subCursor != 0) {
          drawText(g, "<-", 0 + innerOffsetX, 60 + innerOffsetY, 20);
        }
        if (subCursor2 != 2 || subCursor != 2) {
          drawText(g, "->", 110 + innerOffsetX, 60 + innerOffsetY, 20);
        }
        // The demo fighter keeps a full gauge so the super can be tried.
        gauge[playerSlot] = 42;
        // Select cycles to the next character, wrapping 2 to 0, and reloads through scene 33 with
        // the fighter standing at x 30 on the ground (30 << 16 = 1966080, 112 << 16 = 7340032).
        if (pressedKey == KEY_SELECT) {
          scene = 33;
          unloadAllImages();
          drawLoading(g);
          subCursor++;
          if (subCursor > 2) {
            subCursor = 0;
          }
          nextCommand[playerSlot] = 0;
          stateId[playerSlot] = 0;
          posFixedY[playerSlot] = 7340032;
          posY[playerSlot] = 112;
          posFixedX[playerSlot] = 1966080;
          posX[playerSlot] = 30;
          charKind[playerSlot] = subCursor;
        }
        break;
      }
      // Key 1 flips saveData[12] between 0 and 1; it is saved on back, shown through
      // MainMidlet.modes, makes decideAi skip half its ticks when 0, and breaks ties in
      // recordRanking.
      case 9:
        if (pressedKey == KEY_1) {
          saveData[12] ^= 1;
        }
        if (pressedKey == KEY_BACK) {
          scene = 6;
          saveRecords();
        }
        drawMenuFrame(g);
        g.setColor(0xffffff);
        drawText(g, "\u8bbe  \u7f6e", 60 + innerOffsetX, 25 + innerOffsetY, 17);
        drawText(g, "1.\u96be\u5ea6", 20 + innerOffsetX, 60 + innerOffsetY, 20);
        drawText(g, MainMidlet.modes[saveData[12]], 70 + innerOffsetX, 60 + innerOffsetY, 20);
        break;
      case 10: {//排行榜
        if (pressedKey == KEY_BACK) {
          scene = 6;
          highlightRow = -1;
        }
        drawMenuFrame(g);
        // Only page 0 is reached here, since both ways in set subCursor to 0, so entries 0-4 are
        // shown.
        int rankingOffset = subCursor * 5;
        for (int i = 0; i < 5; i++) {
          g.setColor(0xffffff);
          // Entries pack wins in the low 16 bits, the setting in bit 16 and the character from bit
          // 24; character 2 with setting 1 and 9 wins is (2 << 24) | (1 << 16) | 9.
          int value = saveData[0 + i + rankingOffset];
          drawFill(g, 7 + innerOffsetX, 10 + i * 22 + innerOffsetY, 20, 21, 0xffffff);
          drawImageClip(g, images[7 + (value >> 24 & 0xff) * 2], 8 + innerOffsetX, 11 + i * 22 + innerOffsetY, 0, 0,
              18, 19);
          drawText(g, MainMidlet.modes[value >> 16 & 1], 53 + innerOffsetX, 12 + i * 22 + innerOffsetY, 20);
          drawText(g, "" + (value & 0xffff), 115 + innerOffsetX, 12 + i * 22 + innerOffsetY, 24);
          int highlightColor;
          // The newly stored row alternates between white and orange on alternate ticks.
          if (highlightRow == i && (tickCount & 1) == 0) {
            highlightColor = 0xffffff;
          } else {
            highlightColor = 0xffc020;
          }
          drawLine(g, 3 + innerOffsetX, 31 + i * 22 + innerOffsetY, 114 + innerOffsetX, 31 + i * 22 + innerOffsetY,
              highlightColor);
        }
        break;
      }
      case 11:
        drawMenuFrame(g);
        drawShadowText(g, "\u63a7\u5236\u65b9\u6cd5", 60 + innerOffsetX, 20 + innerOffsetY, 17, 0, 0xffff00);
        drawShadowText(g, "\u6545\u4e8b\u80cc\u666f", 60 + innerOffsetX, 45 + innerOffsetY, 17, 1, 0xffff00);
        drawShadowText(g, "\u5173\u4e8e\u6211\u4eec", 60 + innerOffsetX, 70 + innerOffsetY, 17, 2, 0xffff00);
        if (pressedKey == KEY_BACK) {
          cursor = 2;
          scene = 6;
        }
        if (pressedKey == KEY_NAV_UP) {
          cursor--;
        }
        if (pressedKey == KEY_NAV_DOWN) {
          cursor++;
        }
        if (cursor < 0) cursor = 2;
        if (cursor > 2) cursor = 0;
        if (pressedKey == KEY_SELECT) {
          switch (cursor) {
            case 0:
              scene = 33;
              // Demo setup: the enemy sits in list 1 at x 176 with opcode 2, which updateSlots
              // runs as a no-op, so it is neither drawn nor hit-tested and only gives the player a
              // partner to face.
              enemySlot = spawnSlot(2, 1, 100, 0, 176, 112, 0);
              isCpu[enemySlot] = 1;
              side[enemySlot] = 1;
              facing[enemySlot] = 1;
              gauge[enemySlot] = 0;
              loadPushBox(0, enemySlot);
              playerSlot = spawnSlot(0, 0, 101, 0, 30, 112, 0);
              isCpu[playerSlot] = 0;
              side[playerSlot] = 0;
              gauge[playerSlot] = 0;
              facing[playerSlot] = 1;
              loadPushBox(0, playerSlot);
              freezeFighters = false;
              opponentSlot[playerSlot] = enemySlot;
              opponentSlot[enemySlot] = playerSlot;
              // Images are freed and scene 33 then reloads only the demo character's sheets and
              // table.
              unloadAllImages();
              drawLoading(g);
              subCursor = 0;
              subCursor2 = 0;
              return;
            case 1:
              subCursor = 0;
              scene = 12;
              break;
            case 2:
              scene = 13;
              break;
            default:
              break;
          }
          cursor = 0;
        }
        break;
      case 12: {//故事背景
        if (pressedKey == KEY_BACK) {
          cursor = 1;
          scene = 11;
        }
        // Two pages of four lines; the & 1 keeps the page at 0 or 1.
        if (pressedKey == KEY_NAV_RIGHT && subCursor == 0) subCursor = 1;
        if (pressedKey == KEY_NAV_LEFT && subCursor == 1) subCursor = 0;
        subCursor &= 1;
        drawMenuFrame(g);
        g.setColor(0xffffff);
        String[] storyLines = {"\u98ce\u9761\u5168\u7403\u7684\u8857", "\u673a\u683c\u6597\u6e38\u620f\u7684",
            "\u5b8c\u7f8e\u518d\u73b0\u3002", "\u73b0\u5728\uff0c\u64cd\u7eb5\u4f60",
            "\u6240\u559c\u7231\u7684\u89d2\u8272\uff0c", "\u4f7f\u7528\u534e\u4e3d\u65e0\u6bd4\u7684",
            "\u62db\u6570\u6765\u6253\u5012\u4e00", "\u5207\u5bf9\u624b\u5427\uff01"};
        for (int i = 0; i < 4; i++) {
          drawText(g, storyLines[i + subCursor * 4], 5 + innerOffsetX, 20 + i * 16 + innerOffsetY, 20);
        }
        if (subCursor == 0)
          drawText(g, "->", 60 + innerOffsetX, 100 + innerOffsetY, 24);
        else
          drawText(g, "<-", 60 + innerOffsetX, 100 + innerOffsetY, 20);
        drawText(g, "\u6545\u4e8b\u80cc\u666f", 60 + innerOffsetX, 0 + innerOffsetY, 17);
        break;
      }
      case 13://关于我们
        if (pressedKey == KEY_BACK) {
          cursor = 2;
          scene = 11;
        }
        drawMenuFrame(g);
        g.setColor(0xffffff);
        drawText(g, "\u661f\u8fb0\u5de5\u4f5c\u5ba4", 65 + innerOffsetX, 5 + innerOffsetY, 17);
        drawText(g, "info@studio", 5 + innerOffsetX, 25 + innerOffsetY, 20);
        drawText(g, ".example", 70 + innerOffsetX, 35 + innerOffsetY, 20);
        drawText(g, "www.studio", 5 + innerOffsetX, 60 + innerOffsetY, 20);
        drawText(g, ".example", 70 + innerOffsetX, 70 + innerOffsetY, 20);
        drawText(g, "000-00000000", 5 + innerOffsetX, 90 + innerOffsetY, 20);
        break;
      // Fight: stage, sprites and HUD; when paused outside gameMode 3, a two-row box is drawn
      // where up and down choose, back or the first row resumes, and the second row scores the run
      // and returns to the menu.
      case 15://战斗中
        drawStage(g);
        drawSprites(g);
        drawHud(g);
        if (gameMode != 3) {
          if (!paused) {
            return;
          }
          drawFill(g, 15 + innerOffsetX, 38 + innerOffsetY, 90, 48, 0xff);
          drawRect(g, 15 + innerOffsetX, 38 + innerOffsetY, 90, 48, 0xffffff);
          g.setColor(0xffffff);
          drawMenuText(g, "\u7ee7\u7eed\u6e38\u620f", 60 + innerOffsetX, 46 + innerOffsetY, 17, 0);
          drawMenuText(g, "\u56de\u4e3b\u83dc\u5355", 60 + innerOffsetX, 62 + innerOffsetY, 17, 1);
          if (pressedKey == KEY_NAV_UP) {
            cursor--;
          }
          if (pressedKey == KEY_NAV_DOWN) {
            cursor++;
          }
          if (cursor < 0) cursor = 1;
          if (cursor > 1) cursor = 0;
          if (pressedKey == KEY_BACK) paused = false;
          if (pressedKey == KEY_SELECT) {
            if (cursor == 0) paused = false;
            if (cursor == 1) {
              recordRanking(g);
              paused = false;
            }
          }
        }
        break;
      // Round start: cursor comes in at 15 from scene 22, so it lasts 16 paints; the overlay shows
      // while cursor is 2..6, then fighters are released and the round clock restarts.
      case 16://回合开始
        drawStage(g);
        drawSprites(g);
        drawHud(g);
        cursor--;
        if (cursor > 1 && cursor < 7) {
          drawImageClip(g, images[6], 39 + innerOffsetX, 70 + innerOffsetY, 0, 0, 42, 20);
        }
        if (cursor < 0) {
          matchTicks = 0;
          scene = 15;
          freezeFighters = false;
          unloadImage(6);
        }
        break;
      // KO: startKo sets cursor to 100. While neither fighter is in state 0 it counts down freely;
      // once either stands, or it falls below 30, it is capped at 30, the overlay shows while
      // above 5, and the scene ends when it passes below 0.
      case 17://KO
        drawStage(g);
        drawSprites(g);
        drawHud(g);
        cursor--;
        if (stateId[playerSlot] == 0 || stateId[enemySlot] == 0 || cursor < 30) {
          if (cursor > 30) cursor = 30;
          if (cursor > 5)
            drawImageClip(g, images[5], 39 + innerOffsetX, 70 + innerOffsetY, 0, 0, 41, 20);
        }
        if (cursor < 0) {
          unloadImage(5);
          // In gameMode 0 a match lasts until one side has 3 round wins; otherwise every KO ends
          // the match.
          if (koCounts[0] < 3 && koCounts[1] < 3 && gameMode == 0) {
            scene = 22;
            break;
          }
          scene = 23;
          // hp of 0 or more means the player won, so subCursor takes the winner's character for
          // the ending screen and subCursor2 the player's hp.
          if (hp[playerSlot] >= 0) {
            subCursor = charKind[playerSlot];
          } else {
            subCursor = charKind[enemySlot];
          }
          subCursor2 = hp[playerSlot];
          savedHpRight = hp[enemySlot];
        }
        break;
      // Loads the images for scene 20 and resets its cursor.
      case 18:
        scene = 20;
        loadSceneImages();
        cursor = 0;
        break;
      case 19://选择人物
        if (pressedKey == KEY_BACK) {
          scene = 7;
          cursor = 0;
        }
        // Left and right wrap over the three characters.
        if (pressedKey == KEY_NAV_LEFT) cursor--;
        if (pressedKey == KEY_NAV_RIGHT) cursor++;
        if (cursor < 0) cursor = 2;
        if (cursor > 2) cursor = 0;
        // Select frees the portrait images and goes on to opponent choice in scene 26.
        if (pressedKey == KEY_SELECT) {
          playerChar = cursor;
          unloadImage(16);
          unloadImage(7);
          unloadImage(8);
          unloadImage(9);
          unloadImage(10);
          unloadImage(11);
          unloadImage(12);
          scene = 26;
          break;
        }
        drawMenuFrame(g);
        for (int i = 0; i < 3; i++) {
          int cursorColor = 0xffffff;
          if (cursor == i) {
            // The highlight cycles through three yellows on tickCount & 3 and stays white when it
            // is 3.
            if ((tickCount & 3) == 0) cursorColor = 0xffff00;
            else if ((tickCount & 3) == 1) cursorColor = 0xffff50;
            else if ((tickCount & 3) == 2) cursorColor = 0xffffa0;
            drawFill(g, cursor * 30 + innerOffsetX + 20, 64 + innerOffsetY, 25, 5, cursorColor);
            drawFill(g, cursor * 30 + innerOffsetX + 21, 65 + innerOffsetY, 23, 5, cursorColor);
          }
          drawFill(g, i * 30 + innerOffsetX + 20, 27 + innerOffsetY, 25, 35, 0xffffff);
          drawFill(g, i * 30 + innerOffsetX + 21, 28 + innerOffsetY, 23, 33, 0x000000);
        }
        drawImageClip(g, images[16], 24 + innerOffsetX, 29 + innerOffsetY, 0, 0, 17, 32);
        drawImageClip(g, images[16], 52 + innerOffsetX, 29 + innerOffsetY, 18, 0, 22, 32);
        drawImageClip(g, images[16], 82 + innerOffsetX, 29 + innerOffsetY, 40, 0, 22, 32);
        drawShadowText(g, MainMidlet.names[cursor], 60 + innerOffsetX, 80 + innerOffsetY, 17, cursor, 0xffff00);
        g.setColor(0xffffff);
        drawText(g, "<-", 10 + innerOffsetX, 80 + innerOffsetY, 20);
        drawText(g, "->", 100 + innerOffsetX, 80 + innerOffsetY, 20);
        break;
      case 20: {//生存模式选人
        if (pressedKey == KEY_BACK) {
          scene = 7;
          cursor = 0;
        }
        int dir = 0;
        if (pressedKey == KEY_NAV_UP) dir = -1;
        if (pressedKey == KEY_NAV_DOWN) dir = 1;
        // Entries with negative carriedHp are out and skipped; at least one must be 0 or more or
        // this loop never ends. With no key and a valid cursor it runs once without moving.
        if (dir == 0 && carriedHp[cursor] < 0) {
          dir = 1;
        }
        do {
          cursor += dir;
          if (cursor < 0) cursor = 2;
          if (cursor > 2) cursor = 0;
        } while (carriedHp[cursor] < 0);
        // Select is taken only on a character still in the run.
        if (pressedKey == KEY_SELECT && carriedHp[cursor] >= 0) {
          playerChar = cursor;
          scene = 26;
          break;
        }
        drawMenuFrame(g);
        int cursorColor = 0xffffff;
        for (int i = 0; i < 3; i++) {
          drawShadowText(g, MainMidlet.names[i], 30 + innerOffsetX, 24 + i * 30 + innerOffsetY, 20, i, 0xffff00);
          if (cursor == i) {
            if ((tickCount & 3) == 0) cursorColor = 0xffff00;
            else if ((tickCount & 3) == 1) cursorColor = 0xffff50;
            else if ((tickCount & 3) == 2) cursorColor = 0xffffa0;
          }
          drawFill(g, 6 + innerOffsetX, 23 + i * 30 + innerOffsetY, 22, 23, cursorColor);
          drawImageClip(g, images[7 + i * 2], 8 + innerOffsetX, 25 + i * 30 + innerOffsetY, 0, 0, 18, 19);
        }
        g.setColor(0xffffff);
        drawText(g, "\u80dc\u5229:" + wins, 110 + innerOffsetX, 0 + innerOffsetY, 24);
        for (int i = 0; i < 3; i++) {
          drawRect(g, 35 + innerOffsetX, 42 + i * 32 + innerOffsetY, 77, 7, 0xffffff);
          // Each bar is carriedHp[i] pixels inside a 77-wide frame, so 75 fills it.
          drawFill(g, 36 + innerOffsetX, 43 + i * 32 + innerOffsetY, carriedHp[i], 5, 0xffff00);
        }
        break;
      }
      // Both fighters go in list 0, enemy first, so the enemy heads the list and runs before the
      // player each tick; there is no break, so the round reset below also runs.
      case 21://创建双方人物
        // Opcode 0 starts both standing; sort values 100 and 101 put the player above the enemy.
        enemySlot = spawnSlot(0, 0, 100, enemyChar, 94, 112, 0);
        isCpu[enemySlot] = 1;
        side[enemySlot] = 1;
        gauge[enemySlot] = 0;
        loadPushBox(enemyChar, enemySlot);
        playerSlot = spawnSlot(0, 0, 101, playerChar, 34, 112, 0);
        isCpu[playerSlot] = 0;
        side[playerSlot] = 0;
        gauge[playerSlot] = 0;
        loadPushBox(playerChar, playerSlot);
        // Each fighter's opponentSlot points to the other; facing, AI, throws and pushes read it.
        opponentSlot[playerSlot] = enemySlot;
        opponentSlot[enemySlot] = playerSlot;
      // Round reset: both on the ground at x 34 and 94 facing each other, frozen, hp refilled,
      // then round start with a 15-paint countdown.
      case 22://重置回合
        swapped = false;
        freezeFighters = true;
        posX[playerSlot] = 34;
        // Position is set in both forms, pixel and 16.16, to keep them in step.
        posFixedX[playerSlot] = posX[playerSlot] << 16;
        posY[playerSlot] = 112;
        posFixedY[playerSlot] = 7340032;
        facing[playerSlot] = 0;
        actionFlags[playerSlot] = 0;
        nextCommand[playerSlot] = 0;
        stateId[playerSlot] = 0;
        posX[enemySlot] = 94;
        posFixedX[enemySlot] = posX[enemySlot] << 16;
        posY[enemySlot] = 112;
        posFixedY[enemySlot] = 7340032;
        facing[enemySlot] = 1;
        actionFlags[enemySlot] = 0;
        nextCommand[enemySlot] = 0;
        stateId[enemySlot] = 0;
        // In gameMode 1 the player keeps the health carried in carriedHp[0]; everyone else starts at
        // 75.
        if (gameMode == 1) {
          hp[playerSlot] = carriedHp[0];
          hpShadow[playerSlot] = carriedHp[0];
        } else {
          hp[playerSlot] = 75;
          hpShadow[playerSlot] = 75;
        }
        hp[enemySlot] = 75;
        hpShadow[enemySlot] = 75;
        cursor = 15;
        scene = 16;
        loadSceneImages();
        break;
      // After a match a player hp (subCursor2) of 0 or more counts as a win. In gameMode 1 the
      // player regains (900 - matchTicks) / 30 health, at least 20 and capped at 75, and the run
      // is saved before the next opponent; 40 hp after 150 ticks gives 40 + 25 = 65.
      case 23:
        unloadAllImages();
        markAllDone();
        if (subCursor2 >= 0) {
          wins++;
          if (gameMode == 1) {
            int gain = (900 - matchTicks) / 30;
            if (gain < 20) gain = 20;
            carriedHp[0] = subCursor2;
            carriedHp[0] += gain;
            if (carriedHp[0] >= 75) {
              carriedHp[0] = 75;
            }
            scene = 26;
            saveData[14] = playerChar;
            saveData[15] = wins;
            saveData[16] = carriedHp[0];
            saveRecords();
            break;
          }
          scene = 24;
          break;
        }
        scene = 24;
        break;
      // Ending screen with a 100-paint countdown.
      case 24:
        scene = 25;
        loadSceneImages();
        cursor = 100;
        break;
      case 25://结束画面
        drawFill(g, 0, 0, viewWidth, viewHeight, 0x000000);
        drawFill(g, 0, 0, 72, 37, 0x3333ff);
        drawFill(g, 0, 39, 72, 37, 0xcc0000);
        drawFill(g, 0, 78, 72, 37, 0xcc00ff);
        drawFill(g, 75, 0, 25, 115, 0xff9900);
        drawFill(g, 102, 0, 75, 24, 0xffffff);
        drawFill(g, 102, 27, 75, 88, 0xccff33);
        drawFill(g, 0, 118, 176, 3, 0xff9933);
        drawFill(g, 0, 184, 176, 3, 0xff9933);
        // The picture follows the winning character.
        if (subCursor == 0) {
          drawImageClip(g, images[14], 41 + innerOffsetX, 33, 0, 0, 50, 67);
        } else if (subCursor == 1) {
          drawImageClip(g, images[15], 41 + innerOffsetX, 33, 0, 0, 46, 67);
        } else {
          drawImageClip(g, images[18], 41 + innerOffsetX, 34, 0, 0, 60, 68);
        }
        g.setColor(0xffffff);
        // In gameMode 0 two wins finish the run; finalLines is indexed by the winner's character.
        if (gameMode == 0 && subCursor2 >= 0 && wins >= 2) {
          String[] finalLines = {"\u8fd8\u53ef\u4ee5\u561b.", "\u4e0d\u9519...",
              "\u8c22\u8c22\uff01\u4f60\u7684\u652f\u6301"};
          drawText(g, finalLines[subCursor], 5 + innerOffsetX, 100 + innerOffsetY, 20);
        } else {
          String[] endingLines = {"\u597d\u5174\u594b\u7684\u4e00\u573a", "",
              "\u770b\u6708\u4eae\u7684\u65f6\u5019\uff0c", "\u8bb0\u4f4f\u6211", "\u8bf7\u591a\u6307\u6559", ""};
          drawText(g, endingLines[subCursor * 2], 5 + innerOffsetX, 90 + innerOffsetY, 20);
          drawText(g, endingLines[subCursor * 2 + 1], 5 + innerOffsetX, 106 + innerOffsetY, 20);
        }
        // Leaves after 100 paints or on select: a win with 2 or more wins ends the run through
        // game over, another win goes to the next opponent, a loss goes to game over. gameMode 1
        // wins never arrive here, since scene 23 sends them straight to 26.
        cursor--;
        if (cursor >= 0 && pressedKey != KEY_SELECT) {
          break;
        }
        if (subCursor2 >= 0) {
          if (wins >= 2) {
            cursor = 40;
            scene = 28;
          } else {
            scene = 26;
          }
        } else {
          cursor = 40;
          scene = 28;
        }
        unloadAllImages();
        break;
      case 26://选择对手
        if (gameMode == 0) {
          // gameMode 0 takes the opponent from a 3x2 table by player character and wins, so wins
          // must be 0 or 1; player 1 meets character 2 first, then 0.
          enemyChar = (new byte[][] {{2, 1}, {2, 0}, {0, 1}})[playerChar][wins];
        } else if (!keepEnemy) {
          // Unless keepEnemy is set, a byte 0..255 picks the opponent: 0-81 character 0, 82-163
          // character 1, 164-255 character 2.
          int roll = random.nextInt() & 0xff;
          if (roll < 82) {
            enemyChar = 0;
          } else if (roll < 164) {
            enemyChar = 1;
          } else {
            enemyChar = 2;
          }
        }
        // Tables of characters in neither corner are dropped before the needed ones load, so only
        // this match's tables stay in memory.
        if (enemyChar != 0 && playerChar != 0) frameTableA = null;
        if (enemyChar != 1 && playerChar != 1) frameTableB = null;
        if (enemyChar != 2 && playerChar != 2) frameTableC = null;
        loadFrameTable(enemyChar);
        loadFrameTable(playerChar);
        koCounts[0] = 0;
        koCounts[1] = 0;
        frameStepA = 0;
        frameStepB = 0;
        // The versus screen gets a 20-paint countdown.
        cursor = 20;
        scene = 27;
        loadSceneImages();
        break;
      case 27: {//人物对人物
        if (gameMode == 1) {
          g.setColor(0xffffff);
          drawText(g, "\u80dc\u5229:" + wins, 110 + innerOffsetX, 10 + innerOffsetY, 24);
        }
        int[][] points = {{50, 0}, {80, 80}, {40, 60}, {0, 0}};
        int ptNo = cursor >> 3;
        int ptOffsetX = points[ptNo][0];
        int ptOffsetY = points[ptNo][1];
        if (ptNo == 3) {
          frameStepB++;
        } else if (ptNo == 2) {
          frameStepA++;
          frameStepB = 0;
        } else if (ptNo == 1) {
          frameStepA = 0;
          frameStepB--;
        } else {
          frameStepA--;
          frameStepB = 0;
        }
        drawLine(g, 0 + innerOffsetX, 30 + innerOffsetY, 120 + innerOffsetX, 30 + innerOffsetY, 0xffffff);
        drawLine(g, 0 + innerOffsetX, 100 + innerOffsetY, 120 + innerOffsetX, 100 + innerOffsetY, 0xffffff);
        drawFill(g, 10 + innerOffsetX, 50 + innerOffsetY, 20, 21, 0xffffff);
        drawImageClip(g, images[7 + playerChar * 2], 11 + innerOffsetX, 51 + innerOffsetY, 0, 0, 18, 19);
        drawFill(g, 90 + innerOffsetX, 50 + innerOffsetY, 20, 21, 0xffffff);
        drawImageClip(g, images[7 + enemyChar * 2 + 1], 91 + innerOffsetX, 51 + innerOffsetY, 0, 0, 18, 19);
        g.setColor(0xffffff);
        String[] shortNames = {"\u4eac", "\u5eb5", "\u9ebb\u5bab"};
        drawText(g, shortNames[playerChar], 10 + innerOffsetX, 80 + innerOffsetY, 20);
        drawText(g, shortNames[enemyChar], 110 + innerOffsetX, 80 + innerOffsetY, 24);
        drawText(g, "\u5bf9", 60 + innerOffsetX, 50 + innerOffsetY, 17);
        cursor--;
        // The countdown runs only while no key is pressed; any key, or the countdown passing 0,
        // starts loading the fight through scene 21.
        if (cursor >= 0 && pressedKey != KEY_SELECT && pressedKey == 0) {
          break;
        }
        drawLoading(g);
        unloadAllImages();
        scene = 21;
        break;
      }
      // Game over: 40 paints or select, then recordRanking scores the run and returns to the
      // menus.
      case 28://游戏结束
        g.setColor(0xffffff);
        drawText(g, "\u6e38\u620f\u7ed3\u675f", 60 + innerOffsetX, 60 + innerOffsetY, 17);
        cursor--;
        if (cursor >= 0 && pressedKey != KEY_SELECT) {
          break;
        }
        drawLoading(g);
        unloadAllImages();
        recordRanking(g);
        break;
      case 29://新的/继续战斗
        // Up or down toggles between the two rows.
        if (pressedKey == KEY_NAV_UP || pressedKey == KEY_NAV_DOWN) {
          cursor++;
          cursor &= 1;
        }
        drawMenuFrame(g);
        drawShadowText(g, "\u65b0\u7684\u6218\u6597", 60 + innerOffsetX, 40 + innerOffsetY, 17, 0, 0xffff00);
        drawShadowText(g, "\u7ee7\u7eed\u6218\u6597", 60 + innerOffsetX, 70 + innerOffsetY, 17, 1, 0xffff00);
        if (pressedKey == KEY_BACK) {
          cursor = 0;
          scene = 7;
        }
        if (pressedKey == KEY_SELECT) {
          if (cursor == 0) {
            saveBlocked = false;
            // A new run resets wins and full health; continuing in gameMode 1 goes to the preview
            // in scene 30.
            if (gameMode == 1) {
              scene = 19;
              wins = 0;
              carriedHp[0] = 75;
            } else {
              scene = 18;
              wins = 0;
              carriedHp[0] = 75;
              carriedHp[1] = 75;
              carriedHp[2] = 75;
              maxHp = 75;
              keepEnemy = false;
            }
          } else {
            saveBlocked = false;
            if (gameMode == 1) {
              scene = 30;
            } else {
              // Restores saved wins and per-character health; a stored value above 75 marks that
              // character out with -1.
              scene = 18;
              wins = saveData[17];
              carriedHp[0] = saveData[18];
              if (carriedHp[0] > 75) carriedHp[0] = -1;
              carriedHp[1] = saveData[19];
              if (carriedHp[1] > 75) carriedHp[1] = -1;
              carriedHp[2] = saveData[20];
              if (carriedHp[2] > 75) carriedHp[2] = -1;
              maxHp = 75;
              keepEnemy = false;
            }
          }
          cursor = 0;
        }
        break;
      // Preview of the saved gameMode 1 run: wins, portrait and a health bar saveData[16] pixels
      // long; select restores them and goes to opponent choice.
      case 30:
        if (pressedKey == KEY_BACK) {
          cursor = 1;
          scene = 29;
        }
        if (pressedKey == KEY_SELECT) {
          wins = saveData[15];
          carriedHp[0] = saveData[16];
          if (carriedHp[0] > 75) carriedHp[0] = -1;
          playerChar = saveData[14];
          scene = 26;
        }
        drawMenuFrame(g);
        g.setColor(0xffffff);
        drawText(g, "\u80dc\u5229:" + saveData[15], 60 + innerOffsetX, 50 + innerOffsetY, 20);
        drawFill(g, 20 + innerOffsetX, 50 + innerOffsetY, 20, 21, 0xffffff);
        drawImageClip(g, images[7 + saveData[14] * 2], 21 + innerOffsetX, 51 + innerOffsetY, 0, 0, 18, 19);
        drawRect(g, 20 + innerOffsetX, 80 + innerOffsetY, 77, 7, 0xffffff);
        drawFill(g, 21 + innerOffsetX, 81 + innerOffsetY, saveData[16], 5, 0xffff00);
        break;
      case 31:
        if (pressedKey == KEY_BACK) {
          cursor = 0;
          scene = 29;
        }
        drawMenuFrame(g);
        break;
      // Demo loading: the character's two sheets (subCursor and subCursor + 19) and its frame
      // table, then the demo scene.
      case 33:
        scene = 8;
        loadImage(0 + subCursor);
        loadImage(0 + subCursor + 19);
        loadFrameTable(subCursor);
        break;
      // White screen, then the splash with a 30-paint countdown.
      case 34:
        clearScreen(g);
        scene = 2;
        cursor = 30;
        loadSceneImages();
        break;
      default:
        break;
    }
  }

  /**
   * Menu background in view coordinates: black, a dark band at top and bottom, white rules and an
   * orange middle.
   */
  public void drawMenuFrame(Graphics g) {
    drawFill(g, 0, 0, 128, 128, 0x000000);
    drawFill(g, 0, 0, 128, 20, 0x000031);
    drawFill(g, 0, 20, 128, 2, 0xffffff);
    drawFill(g, 0, 22, 128, 85, 0xfe6500);
    drawFill(g, 0, 107, 128, 2, 0xffffff);
    drawFill(g, 0, 109, 128, 19, 0x000031);
  }

  /**
   * Same reset as select in the demo but without changing character; scene 33 then reloads the
   * current subCursor's images.
   */
  public void restartDemo(Graphics g) {
    scene = 33;
    unloadAllImages();
    drawLoading(g);
    nextCommand[playerSlot] = 0;
    stateId[playerSlot] = 0;
    posFixedY[playerSlot] = 7340032;
    posY[playerSlot] = 112;
    posFixedX[playerSlot] = 1966080;
    posX[playerSlot] = 30;
    charKind[playerSlot] = subCursor;
  }

  public void drawStage(Graphics g) {
    // flashType 0 draws one white frame; 1 alternates blue with the normal stage for flashTimer
    // paints (4 after a super); 2 alternates red and white for 8 paints after a KO without drawing
    // the stage.
    if (flashing) {
      if (flashType == 0) {
        flashing = false;
        drawFill(g, 0, 33, viewWidth, 95, 0xffffff);
        return;
      }
      if (flashType == 1) {//闪烁
        flashTimer--;
        if (flashTimer <= 0) {
          flashing = false;
        }
        // Odd timer values draw blue; even ones fall through to the normal stage.
        if ((flashTimer & 1) != 0) {
          drawFill(g, 0, 33, viewWidth, 95, 0xff);
          return;
        }
      } else if (flashType == 2) {
        flashTimer--;
        if (flashTimer <= 0) {
          flashing = false;
        }
        if ((flashTimer & 1) != 0) {
          drawFill(g, 0, 33, viewWidth, 95, 0xff0000);
          return;
        }
        drawFill(g, 0, 33, viewWidth, 95, 0xffffff);
        return;
      }
    }
    for (int i = 0; i < 8; i++) {
      // Eight 16-wide tiles cover the 128 width; stageOffsetY lowers them for one paint after a
      // heavy landing, then resets.
      g.drawImage(images[4], 0 + i * 16, 33 + stageOffsetY, 20);
    }
    stageOffsetY = 0;
    //影子
    if (posY[playerSlot] == 112) {
      // Full shadow while standing on y 112, a smaller one in the air down to y 82, none higher
      // up.
      drawFill(g, posX[playerSlot] - 8 + 2, 110, 13, 5, 0x3c3c3c);
      drawFill(g, posX[playerSlot] - 8, 111, 2, 3, 0x3c3c3c);
      drawFill(g, posX[playerSlot] - 8 + 15, 111, 2, 3, 0x3c3c3c);
    } else if (posY[playerSlot] >= 82) {
      drawFill(g, posX[playerSlot] - 5 + 2, 110, 7, 5, 0x3c3c3c);
      drawFill(g, posX[playerSlot] - 5, 111, 2, 3, 0x3c3c3c);
      drawFill(g, posX[playerSlot] - 5 + 15, 111, 2, 3, 0x3c3c3c);
    }
    if (posY[enemySlot] == 112) {
      drawFill(g, posX[enemySlot] - 8 + 2, 110, 13, 5, 0x3c3c3c);
      drawFill(g, posX[enemySlot] - 8, 111, 2, 3, 0x3c3c3c);
      drawFill(g, posX[enemySlot] - 8 + 15, 111, 2, 3, 0x3c3c3c);
    } else if (posY[enemySlot] >= 82) {
      drawFill(g, posX[enemySlot] - 5 + 2, 110, 7, 5, 0x3c3c3c);
      drawFill(g, posX[enemySlot] - 5, 111, 2, 3, 0x3c3c3c);
      drawFill(g, posX[enemySlot] - 5 + 15, 111, 2, 3, 0x3c3c3c);
    }
    // When both fighters are the same character, a blue bar marks the player's feet.
    if (charKind[playerSlot] == charKind[enemySlot]) {
      drawFill(g, posX[playerSlot] - 6, 112, 12, 2, 0x0000ff);
    }
  }

  public void drawSprites(Graphics g) {//按排序值画精灵
    // Selection sort by ascending sortKey, so higher keys are drawn later and end up on top; equal
    // keys may change order.
    for (int i = 0; i < drawCount - 1; i++) {
      int minIndex = i;
      for (int j = i + 1; j < drawCount; j++) {
        if (sortKey[drawOrder[minIndex]] > sortKey[drawOrder[j]]) minIndex = j;
      }
      if (i != minIndex) {
        int t = drawOrder[i];
        drawOrder[i] = drawOrder[minIndex];
        drawOrder[minIndex] = t;
      }
    }
    for (int i = 0; i < drawCount; i++) {
      int index = drawOrder[i];
      int baseX = posX[index];
      // Each slot draws its three layers at its position, mirrored when facing is 1.
      drawTile(g, baseX, posY[index], charKind[index], layerA[index], facing[index]);
      drawTile(g, baseX, posY[index], charKind[index], layerB[index], facing[index]);
      drawTile(g, baseX, posY[index], charKind[index], layerC[index], facing[index]);
    }
  }

  public void drawHud(Graphics g) {
    drawFill(g, 0, 0, viewWidth, 33, 0x00);
    if (playerSlot >= 0 && enemySlot >= 0) {
      int hpValue = hp[playerSlot];
      int hpShadowValue = hpShadow[playerSlot];
      if (hpValue < 0) {
        hpValue = 0;
      }
      drawRect(g, 1, 1, 20, 21, 0xffffff);
      drawImageClip(g, images[7 + playerChar * 2 + 0], 2, 2, 0, 0, 18, 19);
      drawRect(g, 20, 2, 77, 8, 0xffffff);
      // The player's bar grows right from x 21 and the enemy's left from x 106, one pixel per hp,
      // so 75 nearly fills the 77-wide frames. The red part is hp lost that hpShadow has not
      // caught up with: hp 50 with shadow 60 shows 10 red pixels that shrink one per paint.
      drawFill(g, 21, 3, hpValue, 6, 0xffff00);
      if (hpValue != hpShadowValue) {
        drawFill(g, 21 + hpValue, 3, hpShadowValue - hpValue, 6, 0xff0000);
      }
      drawRect(g, 10, 122, 44, 5, 0xffffff);
      int gaugeValue = gauge[playerSlot];
      drawFill(g, 11 + gaugeValue, 123, 42 - gaugeValue, 3, 0x60);
      int gaugeColor = 0xc0ff;
      if (gauge[playerSlot] == 42) {//满气时变色
        if ((animTick & 3) == 0) gaugeColor = 0xc0ff;
        else if ((animTick & 3) == 1) gaugeColor = 0xff0080;
        else if ((animTick & 3) == 2) gaugeColor = 0xffc010;
        else gaugeColor = 0x20ff00;
      }
      drawFill(g, 11, 123, gaugeValue, 3, gaugeColor);
      drawFill(g, 11 + gaugeValue, 123, 42 - gaugeValue, 3, 0x60);
      g.setColor(0xffffff);
      // One square per round won.
      for (int i = 0; i < koCounts[0]; i++) {
        drawFill(g, 1 + i * 6, 23, 5, 5, 0xff);
        drawRect(g, 1 + i * 6, 23, 5, 5, 0xffffff);
      }
      // The combo count shows from the second hit on.
      if (comboHits[0] >= 2) {
        drawShadowStr(g, "" + comboHits[0] + "\u8fde\u51fb", 5, 40 + innerOffsetY, 20, 0xffff);
      }
      if (hpShadow[playerSlot] > hp[playerSlot]) {
        hpShadow[playerSlot]--;
      }

      int hpValue2 = hp[enemySlot];
      int hpShadowValue2 = hpShadow[enemySlot];
      if (hpValue2 < 0) {
        hpValue2 = 0;
      }
      drawRect(g, 107, 1, 20, 21, 0xffffff);
      drawImageClip(g, images[7 + enemyChar * 2 + 1], 108, 2, 0, 0, 18, 19);
      drawRect(g, 30, 14, 77, 8, 0xffffff);
      drawFill(g, 106 - hpValue2, 15, hpValue2, 6, 0xffff00);
      if (hpValue2 != hpShadowValue2) {
        drawFill(g, 106 - hpShadowValue2, 15, hpShadowValue2 - hpValue2, 6, 0xff0000);
      }
      drawRect(g, 73, 122, 44, 5, 0xffffff);
      int gaugeValue2 = gauge[enemySlot];
      drawFill(g, 74, 123, 42 - gaugeValue2, 3, 0x60);
      int gaugeColor2 = 0xc0ff;
      if (gauge[enemySlot] == 42) {
        if ((animTick & 3) == 0) gaugeColor2 = 0xc0ff;
        else if ((animTick & 3) == 1) gaugeColor2 = 0xff0080;
        else if ((animTick & 3) == 2) gaugeColor2 = 0xffc010;
        else gaugeColor2 = 0x20ff00;
      }
      // The enemy gauge grows leftward from x 115.
      drawFill(g, 115 - gaugeValue2, 123, gaugeValue2, 3, gaugeColor2);
      g.setColor(0xffffff);
      for (int i = 0; i < koCounts[1]; i++) {
        drawFill(g, 123 - i * 6, 23, 5, 5, 0xff);
        drawRect(g, 123 - i * 6, 23, 5, 5, 0xffffff);
      }
      if (comboHits[1] >= 2) {
        drawShadowStr(g, "" + comboHits[1] + "\u8fde\u51fb", 112, 40 + innerOffsetY, 24, 0xffff);
      }
      if (hpShadow[enemySlot] > hp[enemySlot]) {
        hpShadow[enemySlot]--;
      }
      return;
    }
  }

  //匹配出招表
  public void matchCombos() {
    // Entries are scanned from last (the super) to first, so longer sequences win; each compares
    // recent taps newest first against the table's keys, which are also listed newest first, and
    // reaching the 65535 terminator means every key matched.
    for (int i = 5; i >= 0; i--) {
      int id = historyIndex + 8;
      int idOffset = 0;
      // COMBO_TABLE[i][1] is the window in ticks. Empty ticks (0) are skipped but still use up the
      // window, and any other key ends the match, so 9 then 3 must fall within 4 ticks, about 600
      // ms.
      for (int j = 0; j < COMBO_TABLE[i][1]; j++) {
        int key = inputHistoryP1[id & 7];
        if (key == COMBO_TABLE[i][2 + idOffset]) {
          idOffset++;
          id--;
          continue;
        }
        if (key == 0) {
          id--;
          continue;
        }
        break;
      }
      // For the super (9, 0, 9 within 5 slots), newest first 9, empty, 0, 9 matches all three keys
      // in four slots and reaches 65535.
      if (COMBO_TABLE[i][2 + idOffset] == 65535) {
        pendingActions[0] |= COMBO_TABLE[i][0];
        // The ring is cleared on a match, so the same taps cannot fire the move again on the next
        // tick; only the first match per tick counts.
        for (int k = 0; k < inputHistoryP1.length; k++) inputHistoryP1[k] = 0;
        break;
      }
    }
    // The same scan on player 2's ring, ORing into pendingActions[1].
    for (int i = 5; i >= 0; i--) {
      int id = historyIndex + 8;
      int idOffset = 0;
      for (int j = 0; j < COMBO_TABLE[i][1]; j++) {
        int key = inputHistoryP2[id & 7];
        if (key == COMBO_TABLE[i][2 + idOffset]) {
          idOffset++;
        } else if (key != 0) {
          break;
        }
        id--;
      }
      if (COMBO_TABLE[i][2 + idOffset] == 65535) {
        pendingActions[1] |= COMBO_TABLE[i][0];
        for (int k = 0; k < inputHistoryP1.length; k++) inputHistoryP2[k] = 0;
        return;
      }
    }
  }

  /**
   * Walking uses the held key (lastKeyCode), so 4 and 5 act every tick while down; other moves use
   * the tap (pressedKey) and fire once. A newer press replaces lastKeyCode, so tapping 3 while 4
   * is down stops the walk until 4 is pressed again, and only one branch applies per tick.
   */
  public void recordInput() {
    if (isCpu[playerSlot] == 0 && !poundHeld) {
      if (lastKeyCode == KEY_4) {
        pendingActions[0] |= ACTION_LEFT;
      } else if (lastKeyCode == KEY_5) {
        pendingActions[0] |= ACTION_RIGHT;
      } else if (pressedKey == KEY_7) {
        pendingActions[0] |= ACTION_DODGE_LEFT;
      } else if (pressedKey == KEY_8) {
        pendingActions[0] |= ACTION_DODGE_RIGHT;
      } else if (pressedKey == KEY_3) {
        pendingActions[0] |= ACTION_PUNCH;
      } else if (pressedKey == KEY_6) {
        pendingActions[0] |= ACTION_KICK;
      } else if (pressedKey == KEY_9) {
        pendingActions[0] |= ACTION_NINE;
      } else if (pressedKey == KEY_1) {
        pendingActions[0] |= ACTION_JUMP_LEFT;
      } else if (pressedKey == KEY_2) {
        pendingActions[0] |= ACTION_JUMP_RIGHT;
      }
      // Holding 9 adds ACTION_NINE_HELD, which opHoldSuper needs to keep a held super going.
      if (lastKeyCode == KEY_9) {
        pendingActions[0] |= ACTION_NINE_HELD;
      }
    }
  }

  /**
   * Picks one action for a computer fighter by writing bits into its side's pendingActions; each
   * branch returns after one choice, so checks nearer the top take priority.
   */
  public void decideAi(int index) {
    int sideIndex = side[index];
    int oppSlot = opponentSlot[index];
    int xDistance = abs(posX[index] - posX[oppSlot]);
    if (scene != 15) return;
    // State 8 is the guard from tryMove; holding away from the opponent keeps it while 0x40
    // marks a near threat.
    if (stateId[index] == 8 && (actionFlags[index] & 0x40) != 0) {
      if (facing[index] == 0) {
        // Bit 1 with facing 0 (opponent to the right) holds away, which keeps the guard in
        // opGuard.
        pendingActions[sideIndex] |= 1;
      } else {
        pendingActions[sideIndex] |= 2;
      }
      return;
    }
    //躲避飞行道具
    for (int i = listHeads[1]; i != -1; i = nextLinks[i]) {
      if ((actionFlags[i] & 0x20) != 0 && side[index] != side[i] && abs(posX[index] - posX[i]) <= 40
          && posY[index] == 112) {
        if (stateId[index] == 8) {
          if (facing[index] == 0) {
            pendingActions[sideIndex] |= 1;
          } else {
            pendingActions[sideIndex] |= 2;
          }
          return;
        }
        // Facing 0: half the time back away or keep guarding (1), a quarter dodge (0x20), a
        // quarter character 2 uses 0x800 and the others back away. Facing 1 mirrors this with bits
        // 2 and 0x10.
        int rv = random.nextInt();
        if (facing[index] == 0) {
          switch (rv & 3) {
            case 0:
            case 1:
              pendingActions[sideIndex] |= 1;
              return;
            case 2:
              pendingActions[sideIndex] |= 0x20;
              return;
            case 3:
              if (charKind[index] == 2) {
                pendingActions[sideIndex] |= 0x800;
              } else {
                pendingActions[sideIndex] |= 1;
              }
              return;
            default:
              break;
          }
        } else {
          switch (rv & 3) {
            case 0:
            case 1:
              pendingActions[sideIndex] |= 2;
              return;
            case 2:
              pendingActions[sideIndex] |= 0x10;
              return;
            case 3:
              if (charKind[index] == 2) {
                pendingActions[sideIndex] |= 0x800;
              } else {
                pendingActions[sideIndex] |= 2;
              }
              return;
            default:
              break;
          }
        }
      }
    }
    // State 5 is the forward step from tryDash, which goes on while forward is held; when still 60
    // px or more away it keeps holding forward three times in four.
    if (stateId[index] == 5 && xDistance >= 60 && (random.nextInt() & 3) != 0) {
      if (facing[index] == 0) {
        pendingActions[sideIndex] |= 2;
      } else {
        pendingActions[sideIndex] |= 1;
      }
      return;
    }
    // With setting 0, half of the ticks stop here with no action.
    if (saveData[12] == 0 && (random.nextInt() & 1) != 0) {
      return;
    }
    // With the opponent 10 px or more above the ground, one tick in eight uses a special: 0x400
    // for character 0, 0x800 for 1, 0x1000 for 2.
    if (posY[oppSlot] <= 102 && (random.nextInt() & 7) == 0) {
      if (charKind[index] == 0) {
        pendingActions[sideIndex] |= 0x400;
      } else if (charKind[index] == 1) {
        pendingActions[sideIndex] |= 0x800;
      } else {
        pendingActions[sideIndex] |= 0x1000;
      }
      return;
    }
    // When threatened: 2 in 8 back away (which guards), 1 in 8 each dodge, else fall through to
    // the range choices.
    if ((actionFlags[index] & 0x40) != 0) {
      int rv = random.nextInt();
      if (facing[index] == 0) {
        switch (rv & 7) {
          case 0:
          case 1:
            pendingActions[sideIndex] |= 1;
            return;
          case 2:
            pendingActions[sideIndex] |= 0x10;
            return;
          case 3:
            pendingActions[sideIndex] |= 0x20;
            return;
          default:
            break;
        }
      } else {
        switch (rv & 7) {
          case 0:
          case 1:
            pendingActions[sideIndex] |= 2;
            return;
          case 2:
            pendingActions[sideIndex] |= 0x20;
            return;
          case 3:
            pendingActions[sideIndex] |= 0x10;
            return;
          default:
            break;
        }
      }
    }
    int rv = random.nextInt();
    // Within 40 px, out of 16: 3 punch, 3 kick, 2 each of 0x400, 0x800 and 0x1000, one each dodge,
    // one back hop (0x200 when facing 0) and one backward jump (0x40 when facing 0).
    if (xDistance <= 40) {
      switch (rv & 0xf) {
        case 0:
        case 1:
        case 2:
          pendingActions[sideIndex] |= 4;
          return;
        case 3:
        case 4:
        case 5:
          pendingActions[sideIndex] |= 8;
          return;
        case 6:
        case 7:
          pendingActions[sideIndex] |= 0x400;
          return;
        case 8:
        case 9:
          pendingActions[sideIndex] |= 0x800;
          return;
        case 10:
        case 11:
          pendingActions[sideIndex] |= 0x1000;
          return;
        case 12:
          pendingActions[sideIndex] |= 0x10;
          return;
        case 13:
          pendingActions[sideIndex] |= 0x20;
          return;
        case 14:
          if (facing[index] == 0) {
            pendingActions[sideIndex] |= 0x200;
          } else {
            pendingActions[sideIndex] |= 0x100;
          }
          return;
        case 15:
          if (facing[index] == 0) {
            pendingActions[sideIndex] |= 0x40;
          } else {
            pendingActions[sideIndex] |= 0x80;
          }
          return;
        default:
          break;
      }
    } else if (xDistance <= 70) {
      // From 41 to 70 px, out of 16: 4 walk forward, one each of both dodges, forward jump, 0x400,
      // 0x800, 0x1000 and the super 0x2000 (which acts only with a full gauge), 5 nothing.
      switch (rv & 0xf) {
        case 0:
        case 1:
        case 2:
        case 3:
          if (facing[index] == 0) {
            pendingActions[sideIndex] |= 2;
          } else {
            pendingActions[sideIndex] |= 1;
          }
          return;
        case 4:
          pendingActions[sideIndex] |= 0x10;
          return;
        case 5:
          pendingActions[sideIndex] |= 0x20;
          return;
        case 6:
          if (facing[index] == 0) {
            pendingActions[sideIndex] |= 0x80;
          } else {
            pendingActions[sideIndex] |= 0x40;
          }
          return;
        case 7:
          pendingActions[sideIndex] |= 0x400;
          return;
        case 8:
          pendingActions[sideIndex] |= 0x800;
          return;
        case 9:
          pendingActions[sideIndex] |= 0x1000;
          return;
        case 10:
          pendingActions[sideIndex] |= 0x2000;
          return;
        default:
          break;
      }
    } else {
      // Beyond 70 px, out of 8: 2 walk forward, 1 forward step (0x100 when facing 0), 2 forward
      // jump, 1 the 0x400 special except for character 0, 2 nothing.
      switch (rv & 7) {
        case 0:
        case 1:
          if (facing[index] == 0) {
            pendingActions[sideIndex] |= 2;
          } else {
            pendingActions[sideIndex] |= 1;
          }
          return;
        case 2:
          if (facing[index] == 0) {
            pendingActions[sideIndex] |= 0x100;
          } else {
            pendingActions[sideIndex] |= 0x200;
          }
          return;
        case 3:
        case 4:
          if (facing[index] == 0) {
            pendingActions[sideIndex] |= 0x80;
          } else {
            pendingActions[sideIndex] |= 0x40;
          }
          return;
        case 5:
          if (charKind[index] != 0) {
            pendingActions[sideIndex] |= 0x400;
          }
          return;
        default:
          break;
      }
    }
  }

  /**
   * Ends the run: frees images, flags all slots for removal and sends the menu to scene 5; returns
   * without scoring when saveBlocked is set.
   */
  public void recordRanking(Graphics g) {
    drawLoading(g);
    unloadAllImages();
    scene = 5;
    markAllDone();
    if (saveBlocked) {
      return;
    }
    int rankingOffset = 0;
    // Only runs in modes other than 0 and 3 are scored.
    if (gameMode != 0 && gameMode != 3) {
      int j;
      for (j = 0; j < 5; j++) {
        int value = saveData[0 + rankingOffset + j];
        // Finds the first entry beaten: fewer wins, or equal wins when the current setting is
        // nonzero and that entry's setting bits are not exactly 1.
        if ((value & 0xffff) < wins || (value & 0xffff) == wins && saveData[12] != 0 && (value & 0xff0000) != 0x10000) {
          break;
        }
      }
      int newIndex = 0;
      if (j < 5) {
        // Shifts entries j..3 down by one, dropping entry 4; for j = 1 entries move 3 to 4, 2 to
        // 3, 1 to 2, and the new entry takes 1.
        for (int i = 3; i >= j; i--) {//移动老纪录
          int pos = 0 + rankingOffset + i;
          saveData[pos + 1] = saveData[pos];
        }
        newIndex = 0 + rankingOffset + j;
        saveData[newIndex] = wins;
        saveData[newIndex] |= saveData[12] << 16;
        if (gameMode == 1) {
          // Character bits are stored only for gameMode 1.
          saveData[newIndex] |= playerChar << 24;
        }
        highlightRow = j;
        saveRecords();
        return;
      }
      highlightRow = -1;
      return;
    }
  }

  /**
   * Standing: face the opponent, step the animation, then try a special, else a dash, else a plain
   * move; the first that matches sets the new state and opcode. Every handler ends by registering
   * for hit tests and drawing, and returns 0 to stay alive or 2 to be removed.
   */
  public int opStandStep() {
    faceOpponent();
    loadFrameIfNew();
    int opAction = pendingActions[side[currentSlot]];
    if (!trySpecial(opAction) && !tryDash(opAction)) {
      tryMove(opAction);
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Walking goes on only while a move input remains; with none the fighter returns to standing in
   * the same tick.
   */
  public int opWalk() {
    loadFrameIfNew();
    faceOpponent();
    int opAction = pendingActions[side[currentSlot]];
    if (!trySpecial(opAction) && !tryDash(opAction) && !tryMove(opAction)) {
      stateId[currentSlot] = 0;
      nextCommand[currentSlot] = 0;
      loadFrameIfNew();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  public int opGroundAttack() {
    loadFrameIfNew();
    standAtEnd();
    // Frames with 0x100 let a special cancel the attack; after a cancel the old attack is not
    // registered as an attacker this tick.
    if ((frameFlags[currentSlot] & 0x100) != 0 && trySpecial(pendingActions[side[currentSlot]])) {
      collectHittable();
      addDraw();
      return 0;
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Dodge: slides at the velocity tryMove gave until the script ends.
   */
  public int opDodge() {
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 1) != 0) {
      stateId[currentSlot] = 0;
      nextCommand[currentSlot] = 0;
      loadFrameIfNew();
    } else {
      applyVelocityX();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Jump: gravity adds accelY each tick, so character 0 rises 20, 13.75, 7.5 and 1.25 px, about 42
   * px, before falling. Punch or kick switches to air attack states 12 or 13, and a tapped 9 at 30
   * px or more above ground starts character 2's dive.
   */
  public int opJump() {
    velY[currentSlot] += accelY[currentSlot];
    loadFrameIfNew();
    int opAction = pendingActions[side[currentSlot]];
    if ((opAction & 4) != 0) {
      accelX[currentSlot] = 0;
      nextCommand[currentSlot] = 9;
      stateId[currentSlot] = 12;
      loadFrameIfNew();
      applyVelocity();
    } else if ((opAction & 8) != 0) {
      accelX[currentSlot] = 0;
      nextCommand[currentSlot] = 9;
      stateId[currentSlot] = 13;
      loadFrameIfNew();
      applyVelocity();
    } else if ((opAction & 0x4000) != 0 && charKind[currentSlot] == 2 && posY[currentSlot] <= 82) {
      setVel(983040, 0, 720896, 0);
      nextCommand[currentSlot] = 54;
      stateId[currentSlot] = 28;
      loadFrameIfNew();
    } else {
      applyVelocity();
    }
    // Landing on y 112 ends in state 9 with opcode 6.
    landOnGround();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opLand() {
    loadFrameIfNew();
    standAtEnd();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Forward step goes on while forward is held (bit 2 when facing right, bit 1 when facing left),
   * else it ends in the landing state 9.
   */
  public int opDash() {
    loadFrameIfNew();
    int opAction = pendingActions[side[currentSlot]];
    if (facing[currentSlot] == 0 && (opAction & 2) != 0 || facing[currentSlot] == 1 && (opAction & 1) != 0) {
      applyVelocityX();
    } else {
      stateId[currentSlot] = 9;
      nextCommand[currentSlot] = 6;
      loadFrameIfNew();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Back hop: accelX is moved toward zero by PHYSICS_PARAMS column 9 each tick, and touching the
   * ground returns to standing.
   */
  public int opBackHop() {
    velY[currentSlot] += accelY[currentSlot];
    velX[currentSlot] += accelX[currentSlot];
    if (accelX[currentSlot] >= 0) {
      accelX[currentSlot] -= PHYSICS_PARAMS[charKind[currentSlot]][9];
    } else {
      accelX[currentSlot] += PHYSICS_PARAMS[charKind[currentSlot]][9];
    }
    applyVelocity();
    loadFrameIfNew();
    if (posY[currentSlot] >= 112) {
      posFixedY[currentSlot] = 7340032;
      posY[currentSlot] = 112;
      stateId[currentSlot] = 0;
      nextCommand[currentSlot] = 0;
      loadFrameIfNew();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Air attack after a jump; horizontal speed stops once |velX| <= |accelX|.
   */
  public int opJumpAttack() {
    velX[currentSlot] += accelX[currentSlot];
    velY[currentSlot] += accelY[currentSlot];
    if (abs(velX[currentSlot]) <= abs(accelX[currentSlot])) {
      velX[currentSlot] = 0;
      accelX[currentSlot] = 0;
    }
    applyVelocity();
    loadFrameIfNew();
    landOnGround();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Same motion as the air attack plus character 2's dive; the guard bounce and opcode 22
   * reactions send attackers here through savedCommand 24.
   */
  public int opKnock() {
    velX[currentSlot] += accelX[currentSlot];
    velY[currentSlot] += accelY[currentSlot];
    if (abs(velX[currentSlot]) <= abs(accelX[currentSlot])) {
      velX[currentSlot] = 0;
      accelX[currentSlot] = 0;
    }
    applyVelocity();
    loadFrameIfNew();
    if ((pendingActions[side[currentSlot]] & 0x4000) != 0 && charKind[currentSlot] == 2 && posY[currentSlot] <= 82) {
      setVel(983040, 0, 720896, 0);
      nextCommand[currentSlot] = 54;
      stateId[currentSlot] = 28;
      loadFrameIfNew();
    }
    landOnGround();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Guard: slides from the guard push with friction; it ends when the threat flag clears or the
   * fighter stops holding away from the opponent.
   */
  public int opGuard() {
    applyFriction();
    applyVelocityX();
    // oldX is read after the slide, so the difference after clampToStage is the wall's correction,
    // which is applied to the opponent as well.
    int oldX = posFixedX[currentSlot];
    int oppSlot = opponentSlot[currentSlot];
    if (clampToStage(currentSlot) && (actionFlags[currentSlot] & 8) != 0) {//贴边时推动对手
      posFixedX[oppSlot] += posFixedX[currentSlot] - oldX;
      posX[oppSlot] = posFixedX[oppSlot] >> 16;
    }
    loadFrameIfNew();
    int opAction = pendingActions[side[currentSlot]];
    if ((actionFlags[currentSlot] & 0x40) == 0) {
      stateId[currentSlot] = 0;
      nextCommand[currentSlot] = 0;
      loadFrameIfNew();
    }
    if (facing[currentSlot] == 0 && (opAction & 1) == 0) {
      stateId[currentSlot] = 0;
      nextCommand[currentSlot] = 0;
      loadFrameIfNew();
    }
    if (facing[currentSlot] == 1 && (opAction & 2) == 0) {
      stateId[currentSlot] = 0;
      nextCommand[currentSlot] = 0;
      loadFrameIfNew();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Lying down: the opponent's combo count ends; at the script end a fighter with hp 0 or more
   * gets up, while a knocked-out one stays down.
   */
  public int opLyingDown() {
    comboHits[side[opponentSlot[currentSlot]]] = 0;
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 1) != 0 && hp[currentSlot] >= 0) {
      stateId[currentSlot] = 21;
      nextCommand[currentSlot] = 12;
      loadFrameIfNew();
    }
    addDraw();
    return 0;
  }

  /**
   * Getting up can be cancelled by any action; if it was not, the facing from before faceOpponent
   * is kept.
   */
  public int opGetUp() {
    loadFrameIfNew();
    standAtEnd();
    int saveFacing = facing[currentSlot];
    faceOpponent();
    int opAction = pendingActions[side[currentSlot]];
    if (!trySpecial(opAction) && !tryDash(opAction)) {
      tryMove(opAction);
    }
    if (stateId[currentSlot] == 21) {
      facing[currentSlot] = saveFacing;
    }
    addDraw();
    return 0;
  }

  /**
   * Hit stop: the slot freezes, animation included, while stateTimer counts down, ORing actions
   * pressed meanwhile into savedState so they are not lost. Below 0 it restores the opcode and
   * those actions and runs that opcode in the same tick, so stateTimer 2 resumes on the third
   * tick; the != 10 check keeps it from calling itself again.
   */
  public int opHitStop() {
    savedState[currentSlot] |= pendingActions[side[currentSlot]];
    stateTimer[currentSlot]--;
    if (stateTimer[currentSlot] < 0) {
      nextCommand[currentSlot] = savedCommand[currentSlot];
      pendingActions[side[currentSlot]] = savedState[currentSlot];
      if (nextCommand[currentSlot] != 10) {
        return runOpcode();
      }
      clampToStage(currentSlot);
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Hit slide with friction; when a wall stops a fighter marked with flag 8, the opponent is moved
   * by the same correction.
   */
  public int opHitSlide() {
    applyFriction();
    applyVelocityX();
    int oldX = posFixedX[currentSlot];
    int oppSlot = opponentSlot[currentSlot];
    if (clampToStage(currentSlot) && (actionFlags[currentSlot] & 8) != 0) {
      posFixedX[oppSlot] += posFixedX[currentSlot] - oldX;
      posX[oppSlot] = posFixedX[oppSlot] >> 16;
    }
    loadFrameIfNew();
    standAtEnd();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Airborne reaction: accelX changes by 49152 (0.75 px) against its sign each tick; opRise lands
   * standing (state 9) and opRoll lands lying down (state 20).
   */
  public int opRise() {
    velY[currentSlot] += accelY[currentSlot];
    velX[currentSlot] += accelX[currentSlot];
    if (accelX[currentSlot] < 0) {
      accelX[currentSlot] += 49152;
    } else {
      accelX[currentSlot] -= 49152;
    }
    applyVelocity();
    loadFrameIfNew();
    landOnGround();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opRoll() {
    velY[currentSlot] += accelY[currentSlot];
    velX[currentSlot] += accelX[currentSlot];
    if (accelX[currentSlot] < 0) {
      accelX[currentSlot] += 49152;
    } else {
      accelX[currentSlot] -= 49152;
    }
    applyVelocity();
    loadFrameIfNew();
    landLyingDown();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Launched: while rising, gravity drops by 0.75 px each tick, lengthening the rise; it lands
   * lying down.
   */
  public int opLaunched() {
    velY[currentSlot] += accelY[currentSlot];
    velX[currentSlot] += accelX[currentSlot];
    if (velY[currentSlot] < 0) {
      accelY[currentSlot] -= 49152;
    }
    applyVelocity();
    loadFrameIfNew();
    landLyingDown();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Bounce: on reaching the ground the stage shakes 2 px, the state becomes lying (20), velY is
   * reversed, and opcode 23 carries the bounce up and back down.
   */
  public int opBounceLand() {
    velY[currentSlot] += accelY[currentSlot];
    applyVelocityY();
    loadFrameIfNew();
    if (posY[currentSlot] >= 112) {
      stageOffsetY = 2;
      posY[currentSlot] = 112;
      posFixedY[currentSlot] = 7340032;
      stateId[currentSlot] = 20;
      nextCommand[currentSlot] = 23;
      loadFrameIfNew();
      velY[currentSlot] = -velY[currentSlot];
    }
    addDraw();
    return 0;
  }

  /**
   * Second landing after the bounce; opcode 11 then lies down.
   */
  public int opFallDown() {
    velY[currentSlot] += accelY[currentSlot];
    applyVelocityY();
    loadFrameIfNew();
    if (posY[currentSlot] >= 112) {
      posY[currentSlot] = 112;
      posFixedY[currentSlot] = 7340032;
      stateId[currentSlot] = 20;
      nextCommand[currentSlot] = 11;
      loadFrameIfNew();
    }
    addDraw();
    return 0;
  }

  /**
   * On landing the fighter gets a fresh 8 px downward speed with 4 px gravity for opcode 18, so on
   * the next tick 8 + 4 = 12 px carries it below 112 and opBounceLand reverses that to 12 px
   * upward.
   */
  public int opDropLand() {
    velY[currentSlot] += accelY[currentSlot];
    applyVelocity();
    loadFrameIfNew();
    if (posY[currentSlot] >= 112) {
      posFixedY[currentSlot] = 7340032;
      posY[currentSlot] = 112;
      stateId[currentSlot] = 20;
      nextCommand[currentSlot] = 18;
      velY[currentSlot] = 524288;
      accelY[currentSlot] = 262144;
      loadFrameIfNew();
    }
    addDraw();
    return 0;
  }

  /**
   * Unless the opponent is in states 30-32, the fighter is launched away from the direction it
   * faces, 14 px up and 12 px back per tick at first, and goes on in opRoll (opcode 16).
   */
  public int opLaunchBack() {
    if (stateId[opponentSlot[currentSlot]] != 30 && stateId[opponentSlot[currentSlot]] != 31
        && stateId[opponentSlot[currentSlot]] != 32) {
      velY[currentSlot] = -917504;
      accelY[currentSlot] = 393216;
      if (facing[currentSlot] != 0) {
        velX[currentSlot] = 786432;
        accelX[currentSlot] = -131072;
      } else {
        velX[currentSlot] = -786432;
        accelX[currentSlot] = 131072;
      }
      nextCommand[currentSlot] = 16;
      stateId[currentSlot] = 16;
    }
    loadFrameIfNew();
    addDraw();
    return 0;
  }

  /**
   * Airborne attack: horizontal motion stops from the top of the arc, and the attack box counts
   * only until then (velY <= 0).
   */
  public int opAirAttack() {
    velY[currentSlot] += accelY[currentSlot];
    if (velY[currentSlot] >= 0) {
      velX[currentSlot] = 0;
    }
    applyVelocity();
    loadFrameIfNew();
    landOnGround();
    if (velY[currentSlot] <= 0) {
      collectAttacker();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Air move that lands in state 33.
   */
  public int opAirMove() {
    velY[currentSlot] += accelY[currentSlot];
    velX[currentSlot] += accelX[currentSlot];
    applyVelocity();
    loadFrameIfNew();
    landAfterAirAttack();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * A punch during the move is buffered in bit 2; on the next event frame (0x10) it chains into
   * the follow-up and the bit is cleared, so one press gives one chain.
   */
  public int opComboPunch() {
    loadFrameIfNew();
    standAtEnd();
    if ((pendingActions[side[currentSlot]] & 4) != 0) {
      actionFlags[currentSlot] |= 2;
    }
    if ((frameFlags[currentSlot] & 0x10) != 0 && (actionFlags[currentSlot] & 2) != 0) {
      stateId[currentSlot] = 28;
      nextCommand[currentSlot] = 33;
      actionFlags[currentSlot] &= ~2;
      loadFrameIfNew();
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Kick chain: the follow-up hop starts at 11 px up with 4 px gravity and 4 px forward;
   * opComboRise adds gravity before moving, so it rises 7 then 3 px before falling.
   */
  public int opComboKick() {
    loadFrameIfNew();
    standAtEnd();
    if ((pendingActions[side[currentSlot]] & 8) != 0) {
      actionFlags[currentSlot] |= 2;
    }
    if ((frameFlags[currentSlot] & 0x10) != 0 && (actionFlags[currentSlot] & 2) != 0) {
      stateId[currentSlot] = 29;
      nextCommand[currentSlot] = 34;
      actionFlags[currentSlot] &= ~2;
      loadFrameIfNew();
      velY[currentSlot] = -720896;
      accelY[currentSlot] = 262144;
      if (facing[currentSlot] == 0) {
        velX[currentSlot] = 262144;
      } else {
        velX[currentSlot] = -262144;
      }
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * A tapped 9 (0x4000) during the rise chains into a second launch of 13 px up with 6 px gravity.
   */
  public int opComboRise() {
    velY[currentSlot] += accelY[currentSlot];
    applyVelocity();
    loadFrameIfNew();
    landAfterAirAttack();
    if ((pendingActions[side[currentSlot]] & 0x4000) != 0) {
      actionFlags[currentSlot] |= 2;
    }
    if ((frameFlags[currentSlot] & 0x10) != 0 && (actionFlags[currentSlot] & 2) != 0) {
      stateId[currentSlot] = 30;
      nextCommand[currentSlot] = 35;
      actionFlags[currentSlot] &= ~2;
      loadFrameIfNew();
      velY[currentSlot] = -851968;
      accelY[currentSlot] = 393216;
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Falling part of the chain; it hits only while still rising.
   */
  public int opComboFall() {
    velY[currentSlot] += accelY[currentSlot];
    if (velY[currentSlot] >= 0) {
      velX[currentSlot] = 0;
    }
    applyVelocity();
    loadFrameIfNew();
    landAfterAirAttack();
    if (velY[currentSlot] < 0) {
      collectAttacker();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  public int opHoldSuper() {
    loadFrameIfNew();
    stateTimer[currentSlot]--;
    int opAction = pendingActions[side[currentSlot]];
    // Continues while 9 is held, at most stateTimer+1 ticks (11 from trySpecial); the next
    // state is set here but its frame loads next tick.
    if (stateTimer[currentSlot] < 0 || (opAction & 0x8000) == 0) {
      nextCommand[currentSlot] = 37;
      stateId[currentSlot] = 32;
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opSuperEnd() {
    loadFrameIfNew();
    standAtEnd();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * On the event frame a projectile is spawned in list 1, 8 px ahead (524288) with velX 6 px
   * (393216), carrying its owner in stateTimer and its ending in savedCommand and savedState
   * (opcode 48, which removes it).
   */
  public int opThrowProjectile() {
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 0x10) != 0) {//发射飞行道具
      int proj = spawnSlot(47, 1, 102, 1, posX[currentSlot], posY[currentSlot], 33);
      if (facing[currentSlot] == 0) {
        posFixedX[proj] += 524288;
        velX[proj] = 393216;
      } else {
        posFixedX[proj] -= 524288;
        velX[proj] = -393216;
      }
      posX[proj] = posFixedX[proj] >> 16;
      stateTimer[proj] = currentSlot;
      savedCommand[proj] = 48;
      savedState[proj] = 33;
      // 0x10 on the owner means a projectile is out; trySpecial starts no new one until it
      // is cleared.
      actionFlags[currentSlot] |= 0x10;
      actionFlags[proj] |= 0x20;
      facing[proj] = facing[currentSlot];
      side[proj] = side[currentSlot];
      opponentSlot[proj] = opponentSlot[currentSlot];
    }
    standAtEnd();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Each tick the owner's opponent is flagged as threatened, so guards and the AI react. The
   * position gets velX twice, here and in applyVelocityX, so 393216 moves it 12 px per tick; it is
   * removed once 20 px outside the view.
   */
  public int opProjectile() {
    int target = opponentSlot[stateTimer[currentSlot]];
    actionFlags[target] |= 0x40;
    posFixedX[currentSlot] += velX[currentSlot];
    applyVelocityX();
    loadFrameIfNew();
    collectAttacker();
    collectHittable();
    addDraw();
    return checkOffscreen();
  }

  /**
   * Clears the owner's projectile-out flag and returns 2 so updateSlots removes the slot.
   */
  public int opProjectileEnd() {
    actionFlags[stateTimer[currentSlot]] &= ~0x10;
    return 2;
  }

  public int opDashPunch() {
    applyFriction();
    applyVelocityX();
    loadFrameIfNew();
    standAtEnd();
    if ((pendingActions[side[currentSlot]] & 4) != 0) {
      actionFlags[currentSlot] |= 2;
    }
    if ((frameFlags[currentSlot] & 0x10) != 0 && (actionFlags[currentSlot] & 2) != 0) {
      stateId[currentSlot] = 28;
      nextCommand[currentSlot] = 42;
      setVel(0, 0, 851968, -262144);
      actionFlags[currentSlot] &= ~2;
      loadFrameIfNew();
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opDashKick() {
    applyFriction();
    applyVelocityX();
    loadFrameIfNew();
    standAtEnd();
    if ((pendingActions[side[currentSlot]] & 8) != 0) {
      actionFlags[currentSlot] |= 2;
    }
    if ((frameFlags[currentSlot] & 0x10) != 0 && (actionFlags[currentSlot] & 2) != 0) {
      stateId[currentSlot] = 29;
      nextCommand[currentSlot] = 43;
      setVel(-1048576, 524288, 1048576, -196608);
      actionFlags[currentSlot] &= ~2;
      loadFrameIfNew();
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opAirDash() {
    velY[currentSlot] += accelY[currentSlot];
    applyFriction();
    applyVelocity();
    loadFrameIfNew();
    standAtEnd();
    if (posY[currentSlot] >= 112) {
      posFixedY[currentSlot] = 7340032;
      posY[currentSlot] = 112;
    }
    if (posY[currentSlot] != 112) {
      collectAttacker();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  public int opSuperDash() {
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 0x10) == 0) {
      applyFriction();
      applyVelocityX();
    }
    standAtEnd();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Grab: at the script end it switches to the throw (state 32, opcode 46) and sets the opponent
   * to state 22; each frame with flag 4 deals damageTable column 0 and spawns a spark between the
   * two, (xA + xB) >> 17 being their average pixel x, plus 3..6 px.
   */
  public int opGrab() {
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 1) != 0) {
      stateId[currentSlot] = 32;
      nextCommand[currentSlot] = 46;
      loadFrameIfNew();
      stateId[opponentSlot[currentSlot]] = 22;
    }
    if ((frameFlags[currentSlot] & 4) != 0) {
      int oppSlot = opponentSlot[currentSlot];
      int effectX = (posFixedX[currentSlot] + posFixedX[oppSlot] >> 17) + ((random.nextInt() & 3) + 3);
      int effectY = (random.nextInt() & 3) + 112 - 15;
      hp[oppSlot] -= MainMidlet.damageTable[damageRow[currentSlot]][0];
      spawnSlot(1, 1, 102, 3, effectX, effectY, 0);
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * On the throw's event frame the opponent is launched (opcode 17) and takes column 0 damage,
   * plus wins >> 2 when the thrower is computer controlled, so 9 wins add 2.
   */
  public int opGrabHit() {
    loadFrameIfNew();
    standAtEnd();
    if ((frameFlags[currentSlot] & 0x10) != 0) {
      int thrower = currentSlot;
      int oppSlot = opponentSlot[currentSlot];
      nextCommand[oppSlot] = 17;
      stateId[oppSlot] = 16;
      setLaunchVelocity(oppSlot, -2097152, 589824, 393216, -32768);
      int bonus = 0;
      if (isCpu[currentSlot] == 1) {
        bonus = wins >> 2;
      }
      hp[oppSlot] -= MainMidlet.damageTable[damageRow[currentSlot]][0] + bonus;
      startKo(currentSlot, oppSlot);
      // startKo leaves currentSlot on the victim; the thrower is queued and walked on from.
      currentSlot = thrower;
      stageOffsetY = 2;
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Same as opThrowProjectile but 16 px higher, with opcodes 58 and 59.
   */
  public int opThrowProjectileHigh() {
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 0x10) != 0) {
      int proj = spawnSlot(58, 1, 102, 2, posX[currentSlot], posY[currentSlot] - 16, 32);
      if (facing[currentSlot] == 0) {
        posFixedX[proj] += 524288;
        velX[proj] = 393216;
      } else {
        posFixedX[proj] -= 524288;
        velX[proj] = -393216;
      }
      posX[proj] = posFixedX[proj] >> 16;
      stateTimer[proj] = currentSlot;
      savedCommand[proj] = 59;
      savedState[proj] = 33;
      actionFlags[currentSlot] |= 0x10;
      actionFlags[proj] |= 0x20;
      facing[proj] = facing[currentSlot];
      side[proj] = side[currentSlot];
      opponentSlot[proj] = opponentSlot[currentSlot];
    }
    standAtEnd();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opProjectileHigh() {
    return opProjectile();
  }

  /**
   * Removes the projectile only after its ending script has played out.
   */
  public int opProjectileHighEnd() {
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 1) != 0) {
      actionFlags[stateTimer[currentSlot]] &= ~0x10;
      return 2;
    }
    addDraw();
    return 0;
  }

  public int opSpecialMove() {
    loadFrameIfNew();
    standAtEnd();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Switches to state 34 once falling; only the rising part hits.
   */
  public int opRisingAttack() {
    velY[currentSlot] += accelY[currentSlot];
    if (velY[currentSlot] >= 0) {
      stateId[currentSlot] = 34;
      loadFrameIfNew();
    }
    applyVelocity();
    loadFrameIfNew();
    landOnGround();
    if (velY[currentSlot] < 0) {
      collectAttacker();
    }
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Dive: after the wind-up it travels on the speed opJump set (15 px down, 11 px forward per
   * tick) until y 112, then faces the opponent and lands in state 30.
   */
  public int opDiveStart() {
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 1) != 0) {
      stateId[currentSlot] = 29;
      nextCommand[currentSlot] = 55;
      loadFrameIfNew();
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opDive() {
    applyVelocity();
    loadFrameIfNew();
    if (posY[currentSlot] >= 112) {
      posFixedY[currentSlot] = 7340032;
      posY[currentSlot] = 112;
      faceOpponent();
      stateId[currentSlot] = 30;
      nextCommand[currentSlot] = 56;
      loadFrameIfNew();
    }
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opDiveLand() {
    loadFrameIfNew();
    standAtEnd();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  public int opSuperMove() {
    loadFrameIfNew();
    standAtEnd();
    collectAttacker();
    collectHittable();
    addDraw();
    return 0;
  }

  /**
   * Sparks play their script once and are removed at its end.
   */
  public int opEffect() {
    loadFrameIfNew();
    if ((frameFlags[currentSlot] & 1) != 0) {
      return 2;
    }
    addDraw();
    return 0;
  }

  /**
   * Plain moves, first match in this order: back or forward (bits 1, 2), punch, kick, dodges,
   * jumps. Moving away while threatened (0x40) guards instead; speeds come from PHYSICS_PARAMS, so
   * character 0 walks 4 px and backs 3 px per tick. Returns false when no bit matches, having only
   * reset the combo count.
   */
  public boolean tryMove(int opAction) {
    int kind = charKind[currentSlot];
    int oppSlot = opponentSlot[currentSlot];
    int oppState = stateId[oppSlot];
    int walkSpeed = PHYSICS_PARAMS[kind][0];
    int dodgeSpeed = PHYSICS_PARAMS[kind][5];
    int backSpeed = PHYSICS_PARAMS[kind][1];
    int jumpSpeedX = PHYSICS_PARAMS[kind][3];
    int jumpSpeedY = PHYSICS_PARAMS[kind][2];
    int gravity = PHYSICS_PARAMS[kind][4];
    // Once this fighter can act again, the combo on it ends.
    comboHits[side[opponentSlot[currentSlot]]] = 0;
    if ((opAction & 1) != 0) {
      if (facing[currentSlot] == 0) {
        if ((actionFlags[currentSlot] & 0x40) != 0) {
          stateId[currentSlot] = 8;
          nextCommand[currentSlot] = 21;
          velX[currentSlot] = 0;
          accelX[currentSlot] = 0;
        } else {
          stateId[currentSlot] = 2;
          nextCommand[currentSlot] = 1;
          velX[currentSlot] = -backSpeed;
        }
      } else {
        stateId[currentSlot] = 1;
        nextCommand[currentSlot] = 1;
        velX[currentSlot] = -walkSpeed;
      }
      applyVelocityX();
    } else if ((opAction & 2) != 0) {
      if (facing[currentSlot] == 0) {
        stateId[currentSlot] = 1;
        nextCommand[currentSlot] = 1;
        velX[currentSlot] = walkSpeed;
      } else if ((actionFlags[currentSlot] & 0x40) != 0) {
        stateId[currentSlot] = 8;
        nextCommand[currentSlot] = 21;
        velX[currentSlot] = 0;
        accelX[currentSlot] = 0;
      } else {
        stateId[currentSlot] = 2;
        nextCommand[currentSlot] = 1;
        velX[currentSlot] = backSpeed;
      }
      applyVelocityX();
    } else if ((opAction & 4) != 0) {
      stateId[currentSlot] = 10;
      nextCommand[currentSlot] = 2;
      // collectAttacker also flags the opponent as threatened within 50 px, so starting a punch
      // lets the other side guard.
      collectAttacker();
    } else if ((opAction & 8) != 0) {
      stateId[currentSlot] = 11;
      nextCommand[currentSlot] = 3;
      collectAttacker();
    } else if ((opAction & 0x20) != 0) {
      if (facing[currentSlot] == 0) {
        stateId[currentSlot] = 3;
      } else {
        stateId[currentSlot] = 4;
      }
      velX[currentSlot] = dodgeSpeed;
      nextCommand[currentSlot] = 4;
    } else if ((opAction & 0x10) != 0) {
      if (facing[currentSlot] == 0) {
        stateId[currentSlot] = 4;
      } else {
        stateId[currentSlot] = 3;
      }
      velX[currentSlot] = -dodgeSpeed;
      nextCommand[currentSlot] = 4;
      applyVelocityX();
    } else if ((opAction & 0x80) != 0) {
      stateId[currentSlot] = 7;
      velX[currentSlot] = jumpSpeedX;
      velY[currentSlot] = -jumpSpeedY;
      accelY[currentSlot] = gravity;
      nextCommand[currentSlot] = 5;
      applyVelocity();
    } else {
      if ((opAction & 0x40) == 0) {
        return false;
      }
      stateId[currentSlot] = 7;
      nextCommand[currentSlot] = 5;
      velX[currentSlot] = -jumpSpeedX;
      velY[currentSlot] = -jumpSpeedY;
      accelY[currentSlot] = gravity;
      applyVelocity();
    }
    loadFrameIfNew();
    return true;
  }

  /**
   * Equal positions give facing 1.
   */
  public void faceOpponent() {
    if (posFixedX[currentSlot] < posFixedX[opponentSlot[currentSlot]]) {
      facing[currentSlot] = 0;
    } else {
      facing[currentSlot] = 1;
    }
  }

  /**
   * >> 16 floors, so a fixed-point -1 becomes pixel -1.
   */
  public void applyVelocity() {
    posFixedY[currentSlot] += velY[currentSlot];
    posY[currentSlot] = posFixedY[currentSlot] >> 16;
    posFixedX[currentSlot] += velX[currentSlot];
    posX[currentSlot] = posFixedX[currentSlot] >> 16;
  }

  public void applyVelocityX() {
    posFixedX[currentSlot] += velX[currentSlot];
    posX[currentSlot] = posFixedX[currentSlot] >> 16;
  }

  public void applyVelocityY() {
    posFixedY[currentSlot] += velY[currentSlot];
    posY[currentSlot] = posFixedY[currentSlot] >> 16;
  }

  /**
   * Double taps: 0x100 (5 twice) goes toward larger x and 0x200 (4 twice) toward smaller. Toward
   * the opponent it is a forward step (state 5, opcode 7), away from it a back hop (state 6,
   * opcode 8) with lift and deceleration from PHYSICS_PARAMS.
   */
  public boolean tryDash(int opAction) {
    int kind = charKind[currentSlot];
    int stepSpeed = PHYSICS_PARAMS[kind][6];
    int rollSpeedX = PHYSICS_PARAMS[kind][7];
    int rollDecel = PHYSICS_PARAMS[kind][8];
    int rollSpeedY = PHYSICS_PARAMS[kind][10];
    int rollGravity = PHYSICS_PARAMS[kind][11];
    if ((opAction & 0x100) != 0) {
      if (facing[currentSlot] == 0) {
        stateId[currentSlot] = 5;
        nextCommand[currentSlot] = 7;
        velX[currentSlot] = stepSpeed;
        applyVelocityX();
      } else {
        stateId[currentSlot] = 6;
        nextCommand[currentSlot] = 8;
        velX[currentSlot] = rollSpeedX;
        accelX[currentSlot] = -rollDecel;
        velY[currentSlot] = -rollSpeedY;
        accelY[currentSlot] = rollGravity;
        applyVelocity();
      }
    } else {
      if ((opAction & 0x200) == 0) {
        return false;
      }
      if (facing[currentSlot] == 0) {
        stateId[currentSlot] = 6;
        nextCommand[currentSlot] = 8;
        velX[currentSlot] = -rollSpeedX;
        accelX[currentSlot] = rollDecel;
        velY[currentSlot] = -rollSpeedY;
        accelY[currentSlot] = rollGravity;
        applyVelocity();
      } else {
        stateId[currentSlot] = 5;
        nextCommand[currentSlot] = 7;
        velX[currentSlot] = -stepSpeed;
        applyVelocityX();
      }
    }
    collectAttacker();
    loadFrameIfNew();
    return true;
  }

  /**
   * Specials in bit priority 0x400, 0x800, 0x1000, then the super 0x2000; which move each bit
   * starts depends on the character, and the first three add 2 to the gauge. Any of these bits
   * makes it return true, so no dash or plain move runs that tick.
   */
  public boolean trySpecial(int opAction) {//必杀技
    int kind = charKind[currentSlot];
    if ((opAction & 0x400) != 0) {
      if (charKind[currentSlot] == 0) {
        nextCommand[currentSlot] = 30;
        stateId[currentSlot] = 25;
        setVel(-1310720, 393216, 262144, 0);
      } else if (charKind[currentSlot] == 1) {
        if ((actionFlags[currentSlot] & 0x10) == 0) {
          nextCommand[currentSlot] = 40;
          stateId[currentSlot] = 26;
        }
      } else if ((actionFlags[currentSlot] & 0x10) == 0) {
        nextCommand[currentSlot] = 52;
        stateId[currentSlot] = 26;
      }
      gauge[currentSlot] += 2;
    } else if ((opAction & 0x800) != 0) {
      if (charKind[currentSlot] == 0) {
        nextCommand[currentSlot] = 31;
        stateId[currentSlot] = 26;
        setVel(-2490368, 917504, 917504, -126976);
      } else if (charKind[currentSlot] == 1) {
        nextCommand[currentSlot] = 30;
        stateId[currentSlot] = 25;
        setVel(-1310720, 393216, 262144, 0);
      } else {
        nextCommand[currentSlot] = 53;
        stateId[currentSlot] = 27;
      }
      gauge[currentSlot] += 2;
    } else if ((opAction & 0x1000) != 0) {
      if (charKind[currentSlot] == 0) {
        nextCommand[currentSlot] = 32;
        stateId[currentSlot] = 27;
        actionFlags[currentSlot] &= ~2;
      } else if (charKind[currentSlot] == 1) {
        nextCommand[currentSlot] = 41;
        stateId[currentSlot] = 27;
        actionFlags[currentSlot] &= ~2;
        setVel(0, 0, 851968, -262144);
      } else {
        nextCommand[currentSlot] = 51;
        stateId[currentSlot] = 25;
        setVel(-1441792, 393216, 262144, 0);
      }
      gauge[currentSlot] += 2;
    } else {
      if ((opAction & 0x2000) == 0) {
        return false;
      }
      // The super needs a full gauge, empties it and flashes the stage blue for 4 paints; below 42
      // nothing starts.
      if (gauge[currentSlot] >= 42) {//超必杀
        if (charKind[currentSlot] == 0) {
          nextCommand[currentSlot] = 36;
          stateId[currentSlot] = 31;
          stateTimer[currentSlot] = 10;
        } else if (charKind[currentSlot] == 1) {
          nextCommand[currentSlot] = 44;
          stateId[currentSlot] = 30;
          setVel(0, 0, 720896, -49152);
        } else {
          nextCommand[currentSlot] = 57;
          stateId[currentSlot] = 31;
        }
        gauge[currentSlot] = 0;
        flashing = true;
        flashType = 1;
        flashTimer = 4;
      }
    }
    collectAttacker();
    loadFrameIfNew();
    return true;
  }

  /**
   * Keeps a projectile while its x lies between -20 and viewWidth + 20, exclusive; otherwise
   * clears the owner's flag and asks for removal.
   */
  public int checkOffscreen() {
    if (posX[currentSlot] > -20 && posX[currentSlot] < viewWidth + 20) {
      return 0;
    }
    actionFlags[stateTimer[currentSlot]] &= ~0x10;
    return 2;
  }

  /**
   * Within 50 px the opponent is marked as threatened.
   */
  public void checkNearOpponent() {
    int oppSlot = opponentSlot[currentSlot];
    if (abs(posX[currentSlot] - posX[oppSlot]) <= 50) {
      actionFlags[oppSlot] |= 0x40;
    }
  }

  /**
   * Arguments are for facing right; facing 1 negates the horizontal pair. setVel(-1310720, 393216,
   * 262144, 0) gives 20 px up, 6 px gravity and 4 px toward the facing direction.
   */
  public void setVel(int vy, int ay, int vx, int ax) {
    velY[currentSlot] = vy;
    accelY[currentSlot] = ay;
    if (facing[currentSlot] != 0) {
      vx = -vx;
      ax = -ax;
    }
    velX[currentSlot] = vx;
    accelX[currentSlot] = ax;
  }

  public void standAtEnd() {//动画结束时回到站立
    if ((frameFlags[currentSlot] & 1) != 0) {
      stateId[currentSlot] = 0;
      nextCommand[currentSlot] = 0;
      loadFrameIfNew();
    }
  }

  /**
   * Snaps to the ground at y 112 and enters the landing state 9 with opcode 6.
   */
  public void landOnGround() {
    if (posY[currentSlot] >= 112) {
      posFixedY[currentSlot] = 7340032;
      posY[currentSlot] = 112;
      stateId[currentSlot] = 9;
      nextCommand[currentSlot] = 6;
      loadFrameIfNew();
    }
  }

  /**
   * Friction: accelX opposes velX and both stop once the speed is no larger than the step. The
   * guard push of 458752 with -114688 (7 and 1.75 px) moves 5.25 then 3.5 px and then stops, 8.75
   * px in all.
   */
  public void applyFriction() {
    velX[currentSlot] += accelX[currentSlot];
    if (abs(velX[currentSlot]) <= abs(accelX[currentSlot])) {
      velX[currentSlot] = 0;
      accelX[currentSlot] = 0;
    }
  }

  /**
   * prevState -1 forces the lying script to restart even if the state was already 20.
   */
  public void landLyingDown() {
    if (posY[currentSlot] >= 112) {
      posFixedY[currentSlot] = 7340032;
      posY[currentSlot] = 112;
      stateId[currentSlot] = 20;
      prevState[currentSlot] = -1;
      nextCommand[currentSlot] = 11;
      loadFrameIfNew();
    }
  }

  public void setLaunchVelocity(int slot, int vy, int ay, int vx, int ax) {
    velY[slot] = -2097152;
    accelY[slot] = 589824;
    if (facing[currentSlot] == 0) {
      velX[slot] = 393216;
      accelX[slot] = -32768;
    } else {
      velX[slot] = -393216;
      accelX[slot] = 32768;
    }
  }

  /**
   * Landing after air attacks uses state 33.
   */
  public void landAfterAirAttack() {
    if (posY[currentSlot] >= 112) {
      posFixedY[currentSlot] = 7340032;
      posY[currentSlot] = 112;
      stateId[currentSlot] = 33;
      nextCommand[currentSlot] = 6;
      loadFrameIfNew();
    }
  }

  //按动作数据推进当前帧
  public void loadFrameIfNew() {
    // Script records are read in this order, each at most once per call: -2 jump (next value is
    // the new pc), -3 hurt box (4 values), -4 attack box (5 values), -7 damage row, -5 x shift
    // (mirrored), then a frame (hold, flags, three layers) or -1 end. For example -3, x, y, w, h,
    // 2, f, a, b, c reads the box and shows the frame for 3 calls.
    if (stateId[currentSlot] == prevState[currentSlot]) {
      // A finished script (flag 1) stays on its last frame until the state changes.
      if ((frameFlags[currentSlot] & 1) != 0) {
        return;
      }
      holdTimer[currentSlot]--;
      if (holdTimer[currentSlot] >= 0) {
        return;
      }
    } else {
      // A new state restarts the script and clears its flags and the already-hit bit, so the next
      // attack can hit again.
      prevState[currentSlot] = stateId[currentSlot];
      savedPc[currentSlot] = 0;
      frameFlags[currentSlot] = 0;
      actionFlags[currentSlot] &= ~4;
    }
    frameValue = readData(charKind[currentSlot], stateId[currentSlot], savedPc[currentSlot]);
    frameChar = charKind[currentSlot];
    frameState = stateId[currentSlot];
    framePc = savedPc[currentSlot];
    if (frameValue == -2) {
      framePc = readData(frameChar, frameState, framePc + 1);
      frameValue = readData(frameChar, frameState, framePc);
    }
    if (frameValue == -3) {
      readHurtBox();
      framePc += 5;
      frameValue = readData(frameChar, frameState, framePc);
    }
    if (frameValue == -4) {
      readAttackBox();
      framePc += 6;
      frameValue = readData(frameChar, frameState, framePc);
    }
    if (frameValue == -7) {
      damageRow[currentSlot] = readData(frameChar, frameState, framePc + 1);
      framePc += 2;
      frameValue = readData(frameChar, frameState, framePc);
    }
    if (frameValue == -5) {
      frameShift = readData(frameChar, frameState, framePc + 1);
      if (facing[currentSlot] != 0) {
        frameShift = -frameShift;
      }
      posFixedX[currentSlot] += frameShift << 16;
      posX[currentSlot] = posFixedX[currentSlot] >> 16;
      framePc += 2;
      frameValue = readData(frameChar, frameState, framePc);
    }
    if (frameValue >= 0) {
      holdTimer[currentSlot] = frameValue;
      frameFlags[currentSlot] = readData(frameChar, frameState, framePc + 1);
      layerA[currentSlot] = readData(frameChar, frameState, framePc + 2);
      layerB[currentSlot] = readData(frameChar, frameState, framePc + 3);
      layerC[currentSlot] = readData(frameChar, frameState, framePc + 4);
      framePc += 5;
      savedPc[currentSlot] = framePc;
      return;
    }
    // End marker: sets flag 1 and steps past it.
    if (frameValue == -1) {
      frameFlags[currentSlot] |= 1;
      framePc++;
    }
    savedPc[currentSlot] = framePc;
  }

  public void readHurtBox() {
    hurtOffsetX[currentSlot] = readData(frameChar, frameState, framePc + 1);
    hurtOffsetY[currentSlot] = readData(frameChar, frameState, framePc + 2);
    hurtW[currentSlot] = readData(frameChar, frameState, framePc + 3);
    hurtH[currentSlot] = readData(frameChar, frameState, framePc + 4);
    if (facing[currentSlot] != 0) {
      hurtOffsetX[currentSlot]++;
    }
  }

  public void readAttackBox() {
    attackKind[currentSlot] = readData(frameChar, frameState, framePc + 1);
    attackOffsetX[currentSlot] = readData(frameChar, frameState, framePc + 2);
    attackOffsetY[currentSlot] = readData(frameChar, frameState, framePc + 3);
    attackW[currentSlot] = readData(frameChar, frameState, framePc + 4);
    attackH[currentSlot] = readData(frameChar, frameState, framePc + 5);
    if (facing[currentSlot] != 0) {
      attackOffsetX[currentSlot]++;
    }
  }

  /**
   * Every fighter gets the same 16x20 body box, centered on x with its bottom at the position,
   * whatever kind is.
   */
  public void loadPushBox(int kind, int slot) {//身体推挤框
    pushOffsetX[slot] = -8;
    pushOffsetY[slot] = -20;
    pushW[slot] = 16;
    pushH[slot] = 20;
  }

  public void addDraw() {
    drawOrder[drawCount] = currentSlot;
    drawCount++;
  }

  /**
   * Frames with flag 4 go in attackerList, whose attack boxes resolveHits tests.
   */
  public void collectAttacker() {
    checkNearOpponent();
    if ((frameFlags[currentSlot] & 4) == 0) return;
    attackerList[attackerCount] = currentSlot;
    attackerCount++;
  }

  /**
   * Frames with flag 8 go in hittableList, whose hurt boxes resolveHits tests.
   */
  public void collectHittable() {
    if ((frameFlags[currentSlot] & 8) == 0) return;
    hittableList[hittableCount] = currentSlot;
    hittableCount++;
  }

  public void resolveHits() {
    if (scene != 15) return;
    // Every entry of attackerList supplies an attack box (local name attacker) and is tested
    // against every entry of hittableList, which supplies a hurt box (local name target), when
    // they are on different sides.
    for (int i = 0; i < attackerCount; i++) {
      for (int j = 0; j < hittableCount; j++) {
        int attacker = attackerList[i];
        int target = hittableList[j];
        if (side[attacker] != side[target]) {
          boxAX = attackOffsetX[attacker];
          boxAY = attackOffsetY[attacker];
          boxAW = attackW[attacker];
          boxAH = attackH[attacker];
          if (facing[attacker] != 0) {
            boxAX = -boxAX - boxAW;
          }
          boxAX += posX[attacker];
          boxAY += posY[attacker];
          boxBX = hurtOffsetX[target];
          boxBY = hurtOffsetY[target];
          boxBW = hurtW[target];
          boxBH = hurtH[target];
          if (facing[target] != 0) {
            boxBX = -boxBX - boxBW;
          }
          boxBX += posX[target];
          boxBY += posY[target];
          // Bit 4 means this state already landed a hit on a 0x80 frame; it clears when the state
          // changes.
          if (overlaps() && (actionFlags[attacker] & 4) == 0) {
            if ((actionFlags[target] & 0x20) != 0) {//击中飞行道具
              // Reflect: the projectile turns around and changes side and facing, and owner and
              // target swap, moving the projectile-out flag to the new owner.
              if ((frameFlags[attacker] & 0x400) != 0) {//反射
                velX[target] = -velX[target];
                side[target] ^= 1;
                facing[target] ^= 1;
                actionFlags[stateTimer[target]] &= ~0x10;
                actionFlags[opponentSlot[target]] |= 0x10;
                int owner = stateTimer[target];
                stateTimer[target] = opponentSlot[target];
                opponentSlot[target] = owner;
              } else if ((frameFlags[attacker] & 0x200) != 0) {
                // A 0x200 frame instead ends the projectile through its savedCommand and
                // savedState.
                nextCommand[target] = savedCommand[target];
                stateId[target] = savedState[target];
              }
            } else {
              // The one hitting is drawn above the one hit.
              sortKey[attacker] = 101;
              sortKey[target] = 100;
              if ((frameFlags[attacker] & 0x80) != 0) {
                actionFlags[attacker] |= 4;
              }
              if ((frameFlags[target] & 0x40) != 0) {//被防御
                // Guarded hit: the attacker pauses 1 tick and the target 2, the target slides back
                // 7 px with friction, and it takes damageTable column 1, which can still KO.
                markHit(attacker, target);
                if (nextCommand[target] != 10) {
                  savedCommand[target] = nextCommand[target];
                  nextCommand[target] = 10;
                }
                stateTimer[target] = 2;
                savedState[target] = 0;
                if (facing[attacker] == 0) {
                  velX[target] = 458752;
                  accelX[target] = -114688;
                } else {
                  velX[target] = -458752;
                  accelX[target] = 114688;
                }
                // attackKind 15 bounces the attacker back into the air (state 7, resuming in
                // opKnock).
                if (attackKind[attacker] == 15) {
                  velY[attacker] = -1310720;
                  accelY[attacker] = 393216;
                  if (facing[attacker] == 0) {
                    velX[attacker] = -524288;
                    accelX[attacker] = 32768;
                  } else {
                    velX[attacker] = 524288;
                    accelX[attacker] = -32768;
                  }
                  stateId[attacker] = 7;
                  savedCommand[attacker] = 24;
                }
                hp[target] -= MainMidlet.damageTable[damageRow[attacker]][1];
                startKo(attacker, target);
                // Spark at the attack box center, 5 px lower.
                spawnSlot(1, 1, 102, 3, boxAX + boxAW / 2, boxAY + boxAH / 2 + 5, 1);
              } else {
                comboHits[side[attacker]]++;
                int attackId = attackKind[attacker];
                markHit(attacker, target);
                int reactionCommand;
                int reactionState;
                // REACTION_TABLE picks the reaction: columns 0 and 1 (command, state) on the ground,
                // 2 and 3 in the air, column 5 the spark kind.
                if (posY[target] == 112) {
                  reactionCommand = REACTION_TABLE[attackId][0];
                  reactionState = REACTION_TABLE[attackId][1];
                } else {
                  reactionCommand = REACTION_TABLE[attackId][2];
                  reactionState = REACTION_TABLE[attackId][3];
                }
                // Clean hit: the target pauses 2 ticks and then resumes with the reaction opcode;
                // the switch gives it the speeds that opcode expects, all relative to the
                // attacker's facing.
                savedCommand[target] = reactionCommand;
                stateId[target] = reactionState;
                nextCommand[target] = 10;
                stateTimer[target] = 2;
                switch (reactionCommand) {
                  case 13:
                    if (facing[attacker] == 0) {
                      velX[target] = 524288;
                      accelX[target] = -131072;
                    } else {
                      velX[target] = -524288;
                      accelX[target] = 131072;
                    }
                    // Opcode 13 slides along the ground.
                    posY[target] = 112;
                    posFixedY[target] = 7340032;
                    break;
                  case 14:
                    velY[target] = -1441792;
                    accelY[target] = 458752;
                    if (facing[attacker] == 0) {
                      velX[target] = 655360;
                      accelX[target] = -131072;
                      break;
                    }
                    velX[target] = -655360;
                    accelX[target] = 131072;
                    break;
                  case 15:
                  case 16:
                    velY[target] = -917504;
                    accelY[target] = 393216;
                    if (facing[attacker] == 0) {
                      velX[target] = 786432;
                      accelX[target] = -131072;
                      break;
                    }
                    velX[target] = -786432;
                    accelX[target] = 131072;
                    break;
                  // Opcode 17 launches higher from the ground (32 px) than in the air (22 px).
                  case 17:
                    if (posY[target] == 112) {
                      velY[target] = -2097152;
                    } else {
                      velY[target] = -1441792;
                    }
                    accelY[target] = 589824;
                    if (facing[attacker] == 0) {
                      velX[target] = 393216;
                      accelX[target] = -32768;
                      break;
                    }
                    velX[target] = -393216;
                    accelX[target] = 32768;
                    break;
                  case 18:
                    velY[target] = 524288;
                    accelY[target] = 262144;
                    break;
                  case 19:
                    velY[target] = 1048576;
                    accelY[target] = 360448;
                    if (facing[attacker] == 0) {
                      velX[target] = 786432;
                      break;
                    }
                    velX[target] = -786432;
                    break;
                  // Opcode 20 is a grab: the attacker goes to opGrab and the target is placed 16
                  // px in front of it on the ground.
                  case 20:
                    savedCommand[attacker] = 45;
                    stateId[attacker] = 31;
                    posFixedX[target] = posFixedX[attacker];
                    if (facing[attacker] == 0) {
                      posFixedX[target] += 1048576;
                    } else {
                      posFixedX[target] -= 1048576;
                    }
                    posX[target] = posFixedX[target] >> 16;
                    posFixedY[target] = 7340032;
                    break;
                  // Opcode 22 knocks both apart, the attacker bouncing back through opKnock.
                  case 22:
                    velY[target] = -917504;
                    accelY[target] = 393216;
                    if (facing[attacker] == 0) {
                      velX[target] = 786432;
                      accelX[target] = -131072;
                    } else {
                      velX[target] = -786432;
                      accelX[target] = 131072;
                    }
                    velY[attacker] = -1310720;
                    accelY[attacker] = 393216;
                    if (facing[attacker] == 0) {
                      velX[attacker] = -524288;
                      accelX[attacker] = 32768;
                    } else {
                      velX[attacker] = 524288;
                      accelX[attacker] = -32768;
                    }
                    stateId[attacker] = 7;
                    savedCommand[attacker] = 24;
                    break;
                  default:
                    break;
                }
                // The target's reaction frame loads now; currentSlot stays on the target, which
                // updateSlots no longer reads because it has already finished.
                currentSlot = target;
                loadFrameIfNew();
                int bonus = 0;
                if (isCpu[attacker] == 1) {
                  bonus = wins >> 2;
                }
                hp[target] -= MainMidlet.damageTable[damageRow[attacker]][0] + bonus;
                startKo(attacker, target);
                // Clean hits add 4 gauge, clamped at the end of updateFrame.
                gauge[attacker] += 4;
                int sparkKind = REACTION_TABLE[attackId][5];
                // Spark by column 5: 0 at the attack box center, 2 and 3 under the target at the
                // box bottom with that kind as the spark state, others none.
                switch (sparkKind) {
                  case 0: {
                    spawnSlot(1, 1, 102, 3, boxAX + boxAW / 2, boxAY + boxAH / 2, 0);
                    break;
                  }
                  case 2:
                  case 3: {
                    spawnSlot(1, 1, 102, 3, posX[target], boxAY + boxAH, sparkKind);
                    break;
                  }
                  default:
                    break;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Edges count: boxes that only touch overlap, for example A at x 10 with width 5 and B at x 15.
   */
  public boolean overlaps() {
    if (boxAX <= boxBX + boxBW && boxBX <= boxAX + boxAW && boxAY <= boxBY + boxBH && boxBY <= boxAY + boxAH) {
      return true;
    }
    return false;
  }

  /**
   * Starts the KO only when the struck slot fell below 0 hp while the attacker is still at 0 or
   * more, outside gameMode 3. It enters scene 17, freezes input, flashes red for 8 paints, counts
   * a round for the attacker's side and lengthens both hit stops to 3.
   */
  public void startKo(int attacker, int slot) {
    if (hp[slot] >= 0) {
      return;
    }
    if (hp[attacker] < 0) {
      return;
    }
    if (gameMode == 3) {
      return;
    }
    cursor = 100;
    scene = 17;
    loadSceneImages();
    freezeFighters = true;
    flashing = true;
    flashType = 2;
    flashTimer = 8;
    // koCounts counts KOs per winning side; scene 17 ends the match at 3.
    koCounts[side[attacker]]++;
    stateTimer[slot] = 3;
    stateTimer[attacker] = 3;
    // A fighter knocked out during ground reactions 13, 15 or 21 is turned into a launch, so the
    // KO ends with a fall.
    if (savedCommand[slot] == 13 || savedCommand[slot] == 21 || savedCommand[slot] == 15) {
      velY[slot] = -917504;
      accelY[slot] = 196608;
      if (facing[attacker] == 0) {
        velX[slot] = 524288;
        accelX[slot] = -98304;
      } else {
        velX[slot] = -524288;
        accelX[slot] = 98304;
      }
      savedCommand[slot] = 16;
      stateId[slot] = 16;
      nextCommand[slot] = 10;
    }
    // Leaves currentSlot on the knocked-out slot.
    currentSlot = slot;
    loadFrameIfNew();
  }

  /**
   * When the attacker is a projectile it ends (switching to its saved ending) and flag 8 is
   * cleared on the target; otherwise the attacker freezes for one tick, keeping its real opcode in
   * savedCommand unless already in hit stop, and the target gets flag 8.
   */
  public void markHit(int attacker, int target) {
    if ((actionFlags[attacker] & 0x20) != 0) {
      actionFlags[target] &= ~8;
      nextCommand[attacker] = savedCommand[attacker];
      stateId[attacker] = savedState[attacker];
    } else {
      if (nextCommand[attacker] != 10) {
        savedCommand[attacker] = nextCommand[attacker];
        nextCommand[attacker] = 10;
      }
      stateTimer[attacker] = 1;
      savedState[attacker] = 0;
      actionFlags[target] |= 8;
    }
  }

  //双方身体互相推开
  public void resolvePushes() {
    // Only when neither frame disables pushing (0x20).
    if ((frameFlags[playerSlot] & 0x20) == 0 && (frameFlags[enemySlot] & 0x20) == 0) {
      boxAX = pushOffsetX[playerSlot];
      boxAY = pushOffsetY[playerSlot];
      boxAW = pushW[playerSlot];
      boxAH = pushH[playerSlot];
      if (facing[playerSlot] == 1) {
        boxAX = -boxAX - boxAW;
      }
      boxAX += posX[playerSlot];
      boxAY += posY[playerSlot];
      boxBX = pushOffsetX[enemySlot];
      boxBY = pushOffsetY[enemySlot];
      boxBW = pushW[enemySlot];
      boxBH = pushH[enemySlot];
      if (facing[enemySlot] == 1) {
        boxBX = -boxBX - boxBW;
      }
      boxBX += posX[enemySlot];
      boxBY += posY[enemySlot];
      if (overlaps()) {
        // Overlapping bodies are split at the midpoint of the overlap: player box 10..26 and enemy
        // box 20..36 give mid (26 + 20) / 2 = 23, placing the player's box at 7..23 and the
        // enemy's at 23..39.
        if (boxAX < boxBX) {
          int mid = (boxAX + boxAW + boxBX) / 2;
          // Placement uses pushOffsetX unmirrored; it matches the mirrored box only while every
          // push box is symmetric about x, as loadPushBox's -8 and 16 are.
          posX[playerSlot] = mid - pushW[playerSlot] - pushOffsetX[playerSlot];
          posFixedX[playerSlot] = posX[playerSlot] << 16;
          posX[enemySlot] = mid - pushOffsetX[enemySlot];
          posFixedX[enemySlot] = posX[enemySlot] << 16;
          // If a wall moved one of them, the other is put back against it.
          if (clampToStage(playerSlot)) {
            posX[enemySlot] = posX[playerSlot] + pushOffsetX[playerSlot] + pushW[playerSlot] - pushOffsetX[enemySlot];
            posFixedX[enemySlot] = posX[enemySlot] << 16;
          }
          if (clampToStage(enemySlot)) {
            posX[playerSlot] = posX[enemySlot] + pushOffsetX[enemySlot] - pushW[playerSlot] - pushOffsetX[playerSlot];
            posFixedX[playerSlot] = posX[playerSlot] << 16;
          }
        } else {
          int mid = (boxBX + boxBW + boxAX) / 2;
          posX[enemySlot] = mid - pushW[enemySlot] - pushOffsetX[enemySlot];
          posFixedX[enemySlot] = posX[enemySlot] << 16;
          posX[playerSlot] = mid - pushOffsetX[playerSlot];
          posFixedX[playerSlot] = posX[playerSlot] << 16;
          if (clampToStage(playerSlot)) {
            posX[enemySlot] = posX[playerSlot] + pushOffsetX[playerSlot] - pushW[enemySlot] - pushOffsetX[enemySlot];
            posFixedX[enemySlot] = posX[enemySlot] << 16;
          }
          if (clampToStage(enemySlot)) {
            posX[playerSlot] = posX[enemySlot] + pushOffsetX[enemySlot] + pushW[enemySlot] - pushOffsetX[playerSlot];
            posFixedX[playerSlot] = posX[playerSlot] << 16;
          }
        }
      }
      return;
    }
  }

  /**
   * Keeps the body box inside the view with a 1 px gap on the side the fighter faces; facing 0 at
   * x 125 (box 117..133) moves to 128 - 16 + 8 - 1 = 119. Returns true when it moved the slot.
   */
  public boolean clampToStage(int slot) {//限制在舞台内
    int x = posX[slot] + pushOffsetX[slot];
    int adj1, adj2;
    if (facing[slot] == 0) {
      adj1 = 0;
      adj2 = 1;
    } else {
      adj1 = 1;
      adj2 = 0;
    }
    if (x < adj1) {
      posX[slot] = -pushOffsetX[slot] + adj1;
      posFixedX[slot] = posX[slot] << 16;
      return true;
    }
    if (x + pushW[slot] > viewWidth - adj2) {
      posX[slot] = viewWidth - pushW[slot] - pushOffsetX[slot] - adj2;
      posFixedX[slot] = posX[slot] << 16;
      return true;
    }
    return false;
  }

  /**
   * While neither frame has 0x800, fighters that have crossed are set back side by side around
   * their hurt boxes; with 0x800 on either it only records swapped.
   */
  public void updateFacingSwap() {
    int diffX = posFixedX[playerSlot] - posFixedX[enemySlot];
    if ((frameFlags[playerSlot] & 0x800) == 0 && (frameFlags[enemySlot] & 0x800) == 0) {
      if (!swapped) {
        if (diffX > 0) {
          int mid = (posX[playerSlot] + hurtOffsetX[playerSlot] + hurtW[playerSlot] + posX[enemySlot]
              + hurtOffsetX[enemySlot]) / 2;
          posX[playerSlot] = mid - hurtOffsetX[playerSlot] - hurtW[playerSlot];
          posX[enemySlot] = mid - hurtOffsetX[enemySlot];
          posFixedX[playerSlot] = posX[playerSlot] << 16;
          posFixedX[enemySlot] = posX[enemySlot] << 16;
          swapped = false;
        }
      } else if (diffX < 0) {
        int mid = (posX[playerSlot] + hurtOffsetX[playerSlot] + posX[enemySlot] + hurtOffsetX[enemySlot]
            + hurtW[enemySlot]) / 2;
        posX[playerSlot] = mid - hurtOffsetX[playerSlot];
        posX[enemySlot] = mid - hurtOffsetX[enemySlot] - hurtW[enemySlot];
        posFixedX[playerSlot] = posX[playerSlot] << 16;
        posFixedX[enemySlot] = posX[enemySlot] << 16;
        swapped = true;
      }
      return;
    }
    if (diffX <= 0) {
      swapped = false;
    } else {
      swapped = true;
    }
  }

  /**
   * All ten slots start in the free chain 0 to 9 and both lists are empty.
   */
  public void initLists() {
    for (int i = 0; i < 2; i++) {
      listHeads[i] = -1;
      listTails[i] = -1;
      listSizes[i] = 0;
    }
    freeHead = 0;
    liveCount = 0;
    for (int i = 0; i < 10; i++) {
      if (i == 0) {
        prevLinks[i] = -1;
        nextLinks[i] = i + 1;
      } else if (i == 9) {
        prevLinks[i] = i - 1;
        nextLinks[i] = -1;
      } else {
        prevLinks[i] = i - 1;
        nextLinks[i] = i + 1;
      }
      slotFlags[i] = 0;
    }
  }

  /**
   * Runs each live slot once: list 0 fighters through runOpcode, then list 1 effects through the
   * short switch. Slots marked in an earlier pass are unlinked when reached, so a removed slot is
   * neither run nor drawn that tick.
   */
  public void updateSlots() {
    currentSlot = listHeads[0];
    while (currentSlot != -1) {
      // A nonzero low byte of slotFlags means the slot is marked for removal (an opcode returned
      // 2, or markAllDone ran); it is unlinked when the pass reaches it.
      if ((slotFlags[currentSlot] & 0xff) == 0) {
        int rv = runOpcode();
        // Each fighter is clamped to the view after its own move.
        clampToStage(currentSlot);
        // The threat flag lasts from being set by another slot until this slot has run once.
        actionFlags[currentSlot] &= ~0x40;
        posX[currentSlot] = posFixedX[currentSlot] >> 16;
        posY[currentSlot] = posFixedY[currentSlot] >> 16;
        // A result of 2 marks the slot for removal on the next tick.
        slotFlags[currentSlot] |= rv;
        currentSlot = nextLinks[currentSlot];
        continue;
      }
      // The successor is read before unlinking changes the links.
      int saveSlot = nextLinks[currentSlot];
      unlinkSlot(currentSlot);
      currentSlot = saveSlot;
    }
    currentSlot = listHeads[1];
    while (currentSlot != -1) {
      if ((slotFlags[currentSlot] & 0xff) == 0) {
        int rv = 0;
        // Opcode 2 is the idle demo partner; other numbers in list 1 do nothing.
        switch (nextCommand[currentSlot]) {
          case 1:
            rv = opEffect();
            break;
          case 2:
            rv = 0;
            break;
          case 47:
            rv = opProjectile();
            break;
          case 48:
            rv = opProjectileEnd();
            break;
          case 58:
            rv = opProjectileHigh();
            break;
          case 59:
            rv = opProjectileHighEnd();
            break;
          default:
            break;
        }
        posX[currentSlot] = posFixedX[currentSlot] >> 16;
        posY[currentSlot] = posFixedY[currentSlot] >> 16;
        slotFlags[currentSlot] |= rv;
        currentSlot = nextLinks[currentSlot];
        continue;
      }
      int saveSlot = nextLinks[currentSlot];
      unlinkSlot(currentSlot);
      currentSlot = saveSlot;
    }
  }

  /**
   * Dispatches a fighter's opcode; numbers without a case do nothing, so such a slot is neither
   * drawn nor tested that tick.
   */
  public int runOpcode() {
    int ret = 0;
    switch (nextCommand[currentSlot]) {
      case 0: ret = opStandStep(); break;
      case 1: ret = opWalk(); break;
      case 2: ret = opGroundAttack(); break;
      case 3: ret = opGroundAttack(); break;
      case 4: ret = opDodge(); break;
      case 5: ret = opJump(); break;
      case 6: ret = opLand(); break;
      case 7: ret = opDash(); break;
      case 8: ret = opBackHop(); break;
      case 9: ret = opJumpAttack(); break;
      case 10: ret = opHitStop(); break;
      case 11: ret = opLyingDown(); break;
      case 12: ret = opGetUp(); break;
      case 13: ret = opHitSlide(); break;
      case 14: ret = opRoll(); break;
      case 15: ret = opRise(); break;
      case 16: ret = opRoll(); break;
      case 17: ret = opLaunched(); break;
      case 18: ret = opBounceLand(); break;
      case 19: ret = opDropLand(); break;
      case 20: ret = opLaunchBack(); break;
      case 21: ret = opGuard(); break;
      case 22: ret = opRoll(); break;
      case 23: ret = opFallDown(); break;
      case 24: ret = opKnock(); break;
      case 30: ret = opAirAttack(); break;
      case 31: ret = opAirMove(); break;
      case 32: ret = opComboPunch(); break;
      case 33: ret = opComboKick(); break;
      case 34: ret = opComboRise(); break;
      case 35: ret = opComboFall(); break;
      case 36: ret = opHoldSuper(); break;
      case 37: ret = opSuperEnd(); break;
      case 40: ret = opThrowProjectile(); break;
      case 41: ret = opDashPunch(); break;
      case 42: ret = opDashKick(); break;
      case 43: ret = opAirDash(); break;
      case 44: ret = opSuperDash(); break;
      case 45: ret = opGrab(); break;
      case 46: ret = opGrabHit(); break;
      case 51: ret = opRisingAttack(); break;
      case 52: ret = opThrowProjectileHigh(); break;
      case 53: ret = opSpecialMove(); break;
      case 54: ret = opDiveStart(); break;
      case 55: ret = opDive(); break;
      case 56: ret = opDiveLand(); break;
      case 57: ret = opSuperMove(); break;
      default: break;
    }
    return ret;
  }

  /**
   * Takes the head of the free chain and appends it to the given list. Returns -1 once 9 slots are
   * live, so at most nine of the ten are in use.
   */
  public int spawnSlot(int opcode, int list, int sortValue, int kind, int x, int y, int state) {
    if (9 <= liveCount) {
      return -1;
    }
    int slot = freeHead;
    int saveSlot = listTails[list];
    listTails[list] = slot;
    freeHead = nextLinks[freeHead];
    if (freeHead != -1) {
      prevLinks[freeHead] = -1;
    }
    if (saveSlot == -1) {
      listHeads[list] = slot;
      prevLinks[slot] = -1;
      nextLinks[slot] = -1;
    } else {
      nextLinks[saveSlot] = slot;
      prevLinks[slot] = saveSlot;
      nextLinks[slot] = -1;
    }
    nextCommand[slot] = opcode;
    slotFlags[slot] = 0;
    // The list index goes in bits 8 up, where unlinkSlot reads it.
    slotFlags[slot] += list << 8;
    listSizes[list]++;
    liveCount++;
    sortKey[slot] = sortValue;
    charKind[slot] = kind;
    stateId[slot] = state;
    posFixedX[slot] = x << 16;
    posFixedY[slot] = y << 16;
    posX[slot] = x;
    posY[slot] = y;
    // prevState -1 makes the first loadFrameIfNew start the script from its beginning.
    prevState[slot] = -1;
    actionFlags[slot] = 0;
    return slot;
  }

  /**
   * Removes a slot from its list (read from slotFlags) and pushes it on the front of the free
   * chain; frameValue and frameChar are borrowed as scratch.
   */
  public void unlinkSlot(int id) {
    frameValue = slotFlags[id] >> 8;
    frameChar = freeHead;
    if (prevLinks[id] == -1 && nextLinks[id] == -1) {
      listHeads[frameValue] = -1;
      listTails[frameValue] = -1;
    } else if (prevLinks[id] == -1) {
      listHeads[frameValue] = nextLinks[id];
      prevLinks[listHeads[frameValue]] = -1;
    } else if (nextLinks[id] == -1) {
      listTails[frameValue] = prevLinks[id];
      nextLinks[listTails[frameValue]] = -1;
    } else {
      nextLinks[prevLinks[id]] = nextLinks[id];
      prevLinks[nextLinks[id]] = prevLinks[id];
    }
    if (frameChar == -1) {
      freeHead = id;
      prevLinks[freeHead] = -1;
      nextLinks[freeHead] = -1;
    } else {
      prevLinks[frameChar] = id;
      freeHead = id;
      prevLinks[freeHead] = -1;
      nextLinks[freeHead] = frameChar;
    }
    listSizes[frameValue]--;
    liveCount--;
  }

  /**
   * Unlinks every slot at once, unlike markAllDone, which leaves the unlinking to updateSlots.
   */
  public void clearLists() {
    for (int i = 0; i < 2; i++) {
      while (listHeads[i] != -1) {
        unlinkSlot(listHeads[i]);
      }
    }
  }

  public void markAllDone() {//标记所有精灵待删除
    // Sets 2 in the low byte, so the next updateSlots pass unlinks every slot.
    for (int i = 0; i < 2; i++) {
      for (int j = listHeads[i]; j != -1; j = nextLinks[j]) {
        slotFlags[j] |= 2;
      }
    }
  }

  /**
   * Integer.MIN_VALUE stays negative, since its negation overflows to itself.
   */
  public int abs(int val) {
    if (val >= 0) {
      return val;
    }
    return -val;
  }

  /**
   * Writes saveData over record 1 with the constructor's packing; values must lie in 0..2^28 - 1
   * to come back unchanged, and -1 reads back as 268435455. Failures are dropped.
   */
  public void saveRecords() {
    byte[] saveBuffer = new byte[88];
    try {
      RecordStore dataStore = RecordStore.openRecordStore("kf", true);
      for (int i = 0; i < 21; i++) {
        int value = saveData[i];
        saveBuffer[i * 4 + 0] = (byte) (value & 0x7f); value >>= 7;
        saveBuffer[i * 4 + 1] = (byte) (value & 0x7f); value >>= 7;
        saveBuffer[i * 4 + 2] = (byte) (value & 0x7f); value >>= 7;
        saveBuffer[i * 4 + 3] = (byte) (value & 0x7f);
      }
      dataStore.setRecord(1, saveBuffer, 0, 84);
      dataStore.closeRecordStore();
      return;
    } catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * Stores the press for the next tick; # also routes taps to player 2 while held.
   */
  public synchronized void keyPressed(int keyCode) {
    pendingKey = keyCode;
    lastKeyCode = keyCode;
    if (keyCode == KEY_POUND) {
      poundHeld = true;
    }
  }

  /**
   * Any release clears the held key, even while another key is still down.
   */
  public void keyReleased(int keyCode) {
    lastKeyCode = 0;
    if (keyCode == KEY_POUND) {
      poundHeld = false;
    }
  }

  /**
   * Draws in screen coordinates, adding screenOffsetX and screenOffsetY, over the whole view.
   */
  public void drawLoading(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(screenOffsetX, screenOffsetY, viewWidth, viewHeight);
    g.setColor(0xffffff);
    g.drawString("\u8bfb\u53d6\u4e2d\u2026", screenOffsetX + viewWidth, screenOffsetY + viewHeight,
        Graphics.BOTTOM | Graphics.RIGHT);
  }

  public void clearScreen(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xffffff);
    g.fillRect(screenOffsetX, screenOffsetY, viewWidth, viewHeight);
  }

  /**
   * Frees all images and asks the VM to collect before new ones load; loadImage reloads them
   * lazily.
   */
  public void unloadAllImages() {
    for (int i = 0; i < 22; i++) {
      images[i] = null;
    }
    System.gc();
    Thread.yield();
  }

  public void unloadImage(int i) {
    images[i] = null;
    System.gc();
    Thread.yield();
  }

  //按场景载入图像
  public void loadSceneImages() {
    // Only these scenes load images; others use what is still loaded. Scene 16 adds the round
    // overlay 6 to the fight set and 17 the KO overlay 5.
    switch (scene) {
      case 2:
      case 4:
        loadImage(13);
        loadImage(17);
        break;
      case 6:
      case 10:
      case 11:
      case 19:
      case 20:
        loadImage(16);
        loadImage(7);
        loadImage(8);
        loadImage(9);
        loadImage(10);
        loadImage(11);
        loadImage(12);
        break;
      case 15:
        loadImage(4);
        loadImage(0 + playerChar);
        loadImage(0 + enemyChar);
        loadImage(0 + playerChar + 19);
        loadImage(0 + enemyChar + 19);
        loadImage(7 + playerChar * 2 + 0);
        loadImage(7 + enemyChar * 2 + 1);
        loadImage(3);
        break;
      case 16:
        loadImage(4);
        loadImage(0 + playerChar);
        loadImage(0 + enemyChar);
        loadImage(0 + playerChar + 19);
        loadImage(0 + enemyChar + 19);
        loadImage(7 + playerChar * 2 + 0);
        loadImage(7 + enemyChar * 2 + 1);
        loadImage(3);
        loadImage(6);
        break;
      case 17:
        loadImage(5);
        break;
      case 25:
        loadImage(14);
        loadImage(15);
        loadImage(18);
        break;
      case 27:
        loadImage(16);
        loadImage(7 + playerChar * 2 + 0);
        loadImage(7 + enemyChar * 2 + 1);
        break;
      default:
        break;
    }
  }

  /**
   * Loads only into an empty entry; a missing file leaves null, which drawImageClip reports and
   * skips.
   */
  public void loadImage(int id) {
    try {
      if (images[id] == null) {
        images[id] = Image.createImage("/" + id + ".png");
      }
    } catch (IOException ioe) {
    }
  }

  /**
   * Every helper sets its own clip, so an earlier clip never carries into the next draw.
   */
  public void drawFill(Graphics g, int x, int y, int w, int h, int color) {
    g.setClip(x, y, w, h);
    g.setColor(color);
    g.fillRect(x, y, w, h);
  }

  /**
   * w - 1 and h - 1 keep the outline inside the w x h clip.
   */
  public void drawRect(Graphics g, int x, int y, int w, int h, int color) {
    g.setClip(x, y, w, h);
    g.setColor(color);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * Converts view to screen coordinates and clips to the line's bounding box.
   */
  public void drawLine(Graphics g, int x, int y, int x2, int y2, int color) {
    int left = x + screenOffsetX;
    int top = y + screenOffsetY;
    int right = x2 + screenOffsetX;
    int bottom = y2 + screenOffsetY;
    g.setClip(left, top, right - left + 1, bottom - top + 1);
    g.setColor(color);
    g.drawLine(left, top, right, bottom);
  }

  /**
   * The clip is a 16-pixel row across the view from y. Anchors: 20 is TOP|LEFT, 17 TOP|HCENTER, 24
   * TOP|RIGHT.
   */
  public void drawText(Graphics g, String str, int x, int y, int anchor) {
    g.setClip(screenOffsetX, y, viewWidth, 16);
    g.drawString(str, x, y, anchor);
  }

  public void drawShadowStr(Graphics g, String label, int x, int y, int align, int color) {
    g.setColor(0x000000);
    g.setClip(screenOffsetX, y, 128, 17);
    g.drawString(label, x + 1, y + 1, align);
    g.setColor(color);
    g.drawString(label, x, y, align);
  }

  /**
   * The selected item is drawn red.
   */
  public void drawMenuText(Graphics g, String str, int x, int y, int anchor, int item) {
    if (cursor == item) {
      g.setColor(0xff0000);
    } else {
      g.setColor(0xffffff);
    }
    g.setClip(screenOffsetX, y, 128, 16);
    g.drawString(str, x, y, anchor);
  }

  /**
   * Black copy 1 px down and right, then the text in color when cursor == item, else white.
   */
  public void drawShadowText(Graphics g, String str, int x, int y, int anchor, int item, int color) {
    g.setColor(0x000000);
    g.setClip(screenOffsetX, y, 128, 17);
    g.drawString(str, x + 1, y + 1, anchor);
    if (cursor == item) {
      g.setColor(color);
    } else {
      g.setColor(0xffffff);
    }
    g.drawString(str, x, y, anchor);
  }

  /**
   * Draws a source rectangle by offsetting the whole image and clipping, trimmed at the view's
   * left and right: x -3 with srcX 10 and srcW 18 becomes x 0, srcX 13, srcW 15.
   */
  public void drawImageClip(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH) {
    if (img == null) {
      System.out.println("Error:ImageDraw");
      return;
    }
    if (x < 0) {
      srcW += x;
      srcX -= x;
      x = 0;
    }
    if (x + srcW > viewWidth) {
      srcW = viewWidth - x;
    }
    g.setClip(x, y, srcW, srcH);
    g.drawImage(img, x - srcX, y - srcY, 20);
  }

  /**
   * Draws one sprite by id from its group's table with the anchor at (x, y); group 3 uses
   * SPRITE_RECTS on images[3].
   */
  public void drawTile(Graphics g, int x, int y, int group, int id, int flip) {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    if (id == -1) return;
    if (images[group] == null) {
      System.out.println("Error:ImageDrawTK" + group);
      return;
    }
    int srcX, srcY, srcW, srcH, baseX, baseY, transform;
    if (group == 0) {
      srcX = frameTableA[id][0];
      srcY = frameTableA[id][1];
      srcW = frameTableA[id][2];
      srcH = frameTableA[id][3];
      baseX = frameTableA[id][4];
      baseY = frameTableA[id][5];
    } else if (group == 1) {
      srcX = frameTableB[id][0];
      srcY = frameTableB[id][1];
      srcW = frameTableB[id][2];
      srcH = frameTableB[id][3];
      baseX = frameTableB[id][4];
      baseY = frameTableB[id][5];
    } else if (group == 2) {
      srcX = frameTableC[id][0];
      srcY = frameTableC[id][1];
      srcW = frameTableC[id][2];
      srcH = frameTableC[id][3];
      baseX = frameTableC[id][4];
      baseY = frameTableC[id][5];
    } else {
      srcX = SPRITE_RECTS[id][0];
      srcY = SPRITE_RECTS[id][1];
      srcW = SPRITE_RECTS[id][2];
      srcH = SPRITE_RECTS[id][3];
      baseX = SPRITE_RECTS[id][4];
      baseY = SPRITE_RECTS[id][5];
    }
    //超出第一张图时使用第二张图
    if (group == 0 && srcX >= 87) {
      srcX -= 105;
      group += 19;
    } else if (group == 1 && srcX >= 122) {
      srcX -= 132;
      group += 19;
    } else if (group == 2) {
      if (srcX > 151) {
        srcX -= 189;
        group += 19;
      } else {
        srcX -= 34;
      }
    }
    // Mirroring uses DirectGraphics.FLIP_HORIZONTAL (0x2000), which flips the whole sheet, so srcX
    // is taken from the other side (sheet width 100, srcX 10, width 16 gives 74) and the anchor is
    // measured from the right.
    transform = 0;
    if (flip != 0) {
      baseX = srcW - baseX;
      transform = 0x2000;
      srcX = images[group].getWidth() - srcX - srcW;
    }
    // Trimmed to the view on all four sides.
    int drawX = x - baseX;
    if (drawX < 0) {
      srcW += drawX;
      srcX -= drawX;
      drawX = 0;
    } else if (drawX + srcW > viewWidth) {
      srcW = viewWidth - drawX;
    }
    int drawY = y - baseY;
    if (drawY < 0) {
      srcH += drawY;
      srcY -= drawY;
      drawY = 0;
    } else if (drawY + srcH > viewHeight) {
      srcH = viewHeight - drawY;
    }
    g.setClip(drawX, drawY, srcW, srcH);
    dg.drawImage(images[group], drawX - srcX, drawY - srcY, 20, transform);
  }

  /**
   * Parses a character's table on first use from /c1, /c2 or /c3 as comma-separated ints filling
   * rows of six; a loaded table is kept. The text ends the same way as the constructor's parse.
   */
  public void loadFrameTable(int id) {
    try {
      int maxSize = 996;
      String fileStr = "/c1";
      if (id == 0) {
        if (frameTableA != null) {
          return;
        }
        frameTableA = new short[56][6];
      } else if (id == 1) {
        if (frameTableB != null) {
          return;
        }
        frameTableB = new short[68][6];
        maxSize = 1176;
        fileStr = "/c2";
      } else {
        if (frameTableC != null) {
          return;
        }
        frameTableC = new short[85][6];
        maxSize = 1454;
        fileStr = "/c3";
      }
      InputStream in = getClass().getResourceAsStream(fileStr);
      byte[] buffer = new byte[maxSize];
      int len = in.read(buffer);
      String tableText = new String(buffer, 0, len);
      int row = 0;
      int col = 0;
      int search = 0;
      while (search != -1) {
        int next = tableText.indexOf(",", search);
        if (id == 0) {
          frameTableA[row][col] = (short) Integer.parseInt(tableText.substring(search, next));
        } else if (id == 1) {
          frameTableB[row][col] = (short) Integer.parseInt(tableText.substring(search, next));
        } else {
          frameTableC[row][col] = (short) Integer.parseInt(tableText.substring(search, next));
        }
        search = next + 1;
        if (search >= maxSize) search = -1;
        if (++col >= 6) {
          col = 0;
          row++;
        }
      }
      tableText = null;
      buffer = null;
      in.close();
      return;
    } catch (Exception e) {
      System.out.println("load covdata error" + e.getMessage());
    }
  }

  /**
   * Character 1, state 2, pc 3 reads dataTable[753 + 3].
   */
  public int readData(int kind, int state, int pc) {
    return dataTable[SECTION_OFFSETS[kind][state] + pc];
  }

  /**
   * Frees images and tells the MIDlet to shut down.
   */
  public void exitGame() {
    unloadAllImages();
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
    midlet = null;
    System.gc();
  }

  /**
   * Sprites of charKind 3 in images[3]: source x, y, width, height, anchor x, anchor y.
   */
  public static final short[][] SPRITE_RECTS = {
      {0, 0, 16, 22, 7, 21}, {0, 0, 16, 13, 8, 20}, {16, 0, 16, 22, 7, 21},
      {16, 0, 16, 13, 8, 20}, {16, 23, 5, 8, -1, 6}, {32, 16, 11, 11, 5, 5}, {0, 22, 19, 19, 9, 9},
      {21, 22, 10, 20, 4, 12}, {32, 27, 6, 8, -3, 7}, {32, 8, 6, 8, 8, 7}, {32, 35, 6, 8, -3, 7},
      {32, 0, 6, 8, 8, 7}};
  //动作数据段偏移
  public static final int[][] SECTION_OFFSETS = {
      {0, 12, 34, 56, 82, 108, 135, 146, 162, 173, 184, 208, 244, 273, 292, 303, 314,
          325, 346, 352, 363, 369, 385, 396, 412, 413, 447, 481, 524, 572, 605, 634, 651, 703},
      {719, 731, 753, 775, 801, 827, 854, 865, 881, 892, 903, 932, 961, 990, 1019, 1030, 1041, 1052, 1073, 1079,
          1090, 1096, 1112, 1123, 1139, 1140, 1174, 1200, 1239, 1278, 1312, 1356, 1429, 1467},
      {1492, 1504, 1526, 1548, 1574, 1600, 1627, 1638, 1654, 1665, 1676, 1712, 1736, 1765, 1794, 1805, 1816, 1827,
          1848, 1859, 1870, 1876, 1892, 1903, 1919, 1920, 1954, 1980, 2019, 2030, 2072, 2106, 2175, 2195, 2201},
      {2212, 2223, 2229, 2240}};
  //物理参数
  public static final int[][] PHYSICS_PARAMS = {
      {262144, 196608, 1310720, 393216, 409600, 589824, 524288, 589824, 98304, 32768, 139264, 114688},
      {262144, 196608, 1310720, 393216, 409600, 589824, 524288, 720896, 278528, 114688, 180224, 147456},
      {327680, 262144, 1507328, 413696, 425984, 589824, 524288, 720896, 131072, 16384, 139264, 139264}};

  /**
   * 按键代码
   */
  public static final int KEY_0 = 48;
  public static final int KEY_1 = 49;
  public static final int KEY_2 = 50;
  public static final int KEY_3 = 51;
  public static final int KEY_4 = 52;
  public static final int KEY_5 = 53;
  public static final int KEY_6 = 54;
  public static final int KEY_7 = 55;
  public static final int KEY_8 = 56;
  public static final int KEY_9 = 57;
  public static final int KEY_POUND = 35;
  public static final int KEY_NEG14 = -14;
  /**
   * 软键
   */
  public static final int KEY_SOFT_RIGHT = -7;
  /**
   * 操作键的代码
   */
  public static final int KEY_NAV_UP = -1;
  public static final int KEY_NAV_DOWN = -2;
  public static final int KEY_NAV_LEFT = -3;
  public static final int KEY_NAV_RIGHT = -4;
  public static final int KEY_SELECT = -6;

  public static final int KEY_NAV_DOWN2 = -2;
  public static final int KEY_NAV_LEFT2 = -3;
  public static final int KEY_NAV_RIGHT2 = -4;
  public static final int KEY_FIRE = -5;
  /**
   * KEY_BACK shares -7 with KEY_SOFT_RIGHT.
   */
  public static final int KEY_BACK = -7;
  public static final int KEY_NAV_UP2 = -1;

  /*-------------------- 帧标志 --------------------*/
  public static final int FLAG_1 = 1;
  public static final int FLAG_4 = 4;
  public static final int FLAG_8 = 8;
  public static final int FLAG_12 = 12;
  public static final int FLAG_16 = 16;
  public static final int FLAG_32 = 32;
  public static final int FLAG_64 = 64;
  public static final int FLAG_128 = 128;
  public static final int FLAG_256 = 256;
  public static final int FLAG_512 = 512;
  public static final int FLAG_1024 = 1024;
  public static final int FLAG_2048 = 2048;

  /*-------------------- ACTION --------------------*/
  public static final int ACT_BIT_1 = 1;
  public static final int ACT_BIT_2 = 2;
  public static final int ACT_BIT_4 = 4;
  public static final int ACT_BIT_8 = 8;
  public static final int ACT_BIT_16 = 16;
  public static final int ACT_BIT_32 = 32;
  public static final int ACT_BIT_64 = 64;
  /*-------------------- regCommand --------------------*/
  public static final int OP_STAND = 0;
  public static final int OP_WALK = 1;
  public static final int OP_JUMP_A_02 = 2;
  public static final int OP_JUMP_B_03 = 3;
  public static final int OP_STEP = 4;
  public static final int OP_HURT = 5;
  public static final int OP_LAND = 6;
  public static final int OP_BLOCK = 7;
  public static final int OP_FALL = 8;
  public static final int OP_SLIDE = 9;

  public static final int OP_KNOCK = 10;
  public static final int OP_BOUNCE = 11;
  public static final int OP_SPIN = 12;
  public static final int OP_GUARD = 13;
  public static final int OP_ROLL = 14;
  public static final int OP_FLY = 15;
  public static final int OP_RISE = 16;
  public static final int OP_HOP = 17;
  public static final int OP_KICK_A = 18;
  public static final int OP_PUNCH_A = 19;

  public static final int OP_KICK_B = 20;
  public static final int OP_PUNCH_B = 21;
  public static final int OP_THROW = 22;
  public static final int OP_SWING = 23;
  public static final int OP_DOWN = 24;
  public static final int OP_DROP = 25;
  public static final int OP_DOWN_HIT = 26;
  public static final int OP_LIFT = 27;
  public static final int OP_GET_UP = 28;
  public static final int OP_STUN = 29;

  public static final int OP_FLINCH = 30;
  public static final int OP_SPIN_KICK = 31;
  public static final int OP_IDLE = 33;
  public static final int OP_COUN = 34;

  /*-------------------- STATELIST --------------------*/
  public static final int STATE_IDLE = 0;
  public static final int STATE_WALK = 1;
  public static final int STATE_JUMP = 2;
  public static final int STATE_CROUCH = 3;
  public static final int STATE_PUNCH = 4;
  public static final int STATE_KICK = 5;
  public static final int STATE_BLOCK = 6;
  public static final int STATE_HURT = 7;
  public static final int STATE_FALL = 8;
  public static final int STATE_LAND = 9;

  public static final int STATE_RECOVER_B = 24;
  public static final int STATE_KNOCK_B = 21;

  public static final int STATE_SPECIAL_C = 11;
  public static final int STATE_SPECIAL_D = 12;
  public static final int STATE_SPECIAL_E = 13;
  public static final int STATE_SPECIAL_F = 14;
  public static final int STATE_SPECIAL_G = 15;
  public static final int STATE_SPECIAL_H = 16;
  public static final int STATE_SPECIAL_I = 17;
  public static final int STATE_SPECIAL_J = 18;
  public static final int STATE_SPECIAL_K = 19;
  public static final int STATE_SPECIAL_L = 20;

  public static final int STATE_SPECIAL_M = 22;
  public static final int STATE_SPECIAL_N = 23;

  public static final int STATE_SPECIAL_A = 10;
  public static final int STATE_SPECIAL_O = 30;
  public static final int STATE_SPECIAL_P = 31;
  public static final int STATE_SPECIAL_Q = 32;

  public static final int STATE_SPECIAL_R = 33;
  public static final int STATE_SPECIAL_S = 34;
  public static final int STATE_SPECIAL_T = 35;
  public static final int STATE_SPECIAL_U = 36;
  public static final int STATE_SPECIAL_V = 37;
  public static final int STATE_SPECIAL_W = 40;
  public static final int STATE_SPECIAL_X = 41;
  public static final int STATE_SPECIAL_Y = 42;
  public static final int STATE_SPECIAL_Z = 43;

  public static final int STATE_SPECIAL_AA = 44;
  public static final int STATE_SPECIAL_AB = 45;
  public static final int STATE_SPECIAL_AC = 46;
  public static final int STATE_SPECIAL_AD = 47;
  public static final int STATE_SPECIAL_AE = 48;
  public static final int STATE_SPECIAL_AF = 49;

  public static final int STATE_SPECIAL_AG = 51;
  public static final int STATE_SPECIAL_AH = 52;
  public static final int STATE_SPECIAL_AI = 53;
  public static final int STATE_SPECIAL_AJ = 54;
  public static final int STATE_SPECIAL_AK = 55;
  public static final int STATE_SPECIAL_AL = 56;
  public static final int STATE_SPECIAL_AM = 57;

  public static final int STATE_SPECIAL_AN = 58;
  public static final int STATE_SPECIAL_AO = 59;
  /*-------------------- 面方向 --------------------*/
  public static final int SIDE_RIGHT = 1;
  public static final int SIDE_LEFT = 2;
  public static final int SIDE_NONE = 0;
  /*-------------------- 反弹角度 --------------------*/
  public static final int DIR_UP = 1;
  public static final int DIR_DOWN = 2;
  public static final int DIR_BOTH = 3;
  /*-------------------- regState --------------------*/
  public static final int RESULT_None = 0;
  public static final int RESULT_J = 1;
  public static final int RESULT_K = (2);
  public static final int RESULT_L = (3);
  public static final int RESULT_M = (4);
  public static final int RESULT_N = (5);
  public static final int RESULT_O = (6);
  public static final int RESULT_P = (7);
  public static final int RESULT_Q = (8);
  public static final int RESULT_R = (9);
  public static final int RESULT_S = (10);
  public static final int RESULT_T = (11);
  public static final int RESULT_U = (12);
  public static final int RESULT_V = (13);
  public static final int RESULT_W = (14);
  public static final int RESULT_X = (15);
  public static final int RESULT_Y = (16);
  public static final int RESULT_Z = (17);
  public static final int RESULT_AA = (18);

  public static final int RESULT_AB = (19);
  public static final int RESULT_AC = (20);
  public static final int RESULT_AD = (21);
  public static final int RESULT_AE = (22);
  public static final int RESULT_AF = (23);

  public static final int RESULT_AG = (25);
  public static final int RESULT_AH = (26);
  public static final int RESULT_AI = (27);
  public static final int RESULT_AJ = (28);
  public static final int RESULT_AK = (29);
  public static final int RESULT_AL = (30);
  public static final int RESULT_AM = (31);
  public static final int RESULT_AN = (32);
  public static final int RESULT_AO = (33);

  public static final int RESULT_EX_26 = 26;
  public static final int RESULT_EX_27 = 27;
  public static final int RESULT_EX_28 = 28;
  public static final int RESULT_EX_29 = 29;
  public static final int RESULT_EX_30 = 30;
  public static final int RESULT_EX_31 = 31;
  public static final int RESULT_EX_32 = 32;
  public static final int RESULT_EX_33 = 33;

  public static final int SCENE_25 = 25;
  public static final int SCENE_26 = 26;
  public static final int SCENE_27 = 27;
  public static final int SCENE_28 = 28;
  public static final int SCENE_29 = 29;
  public static final int SCENE_30 = 30;
  public static final int SCENE_31 = 31;
  public static final int SCENE_32 = 32;
  public static final int SCENE_33 = 33;
  public static final int SCENE_34 = 34;

  /*-------------------- 硬编码值 --------------------*/
  public static final int GROUP_0 = 0;
  public static final int GROUP_1 = 1;
  public static final int GROUP_2 = 2;
  public static final int OOPS_GROUP = 3;
  public static final int MAX_ROUNDS = 10;
  public static final int MAX_HITS = 10;
  public static final int OFFSET_X = 2;
  public static final int MAX_CHARS = 10;
  public static final int STAGE_HEIGHT = 22;
  //游戏模式
  public static final int MODE_SINGLE = 1;
  public static final int MODE_SURVIVAL = 2;
  public static final int CHAR_JING = 0;
  public static final int CHAR_KUNG = 2;
  public static final int CHAR_MA = 0;
  public static final int CHAR_LIU = 1;
  public static final int CHAR_EXTRA_A = 2;
  public static final int CHAR_EXTRA_B = 3;
  public static final int CHAR_EXTRA_C = 4;

  public static final int MENU_ITEM_12 = 12;
  public static final int MENU_ITEM_13 = 13;
  public static final int MENU_ITEM_14 = 14;
  public static final int MENU_ITEM_15 = 15;
  public static final int MENU_ITEM_16 = 16;
  public static final int MENU_ITEM_17 = 17;
  public static final int MENU_ITEM_18 = 18;
  public static final int MENU_ITEM_19 = 19;
  public static final int MENU_ITEM_20 = 20;
  public static final int MENU_ITEM_21 = 21;

  //游戏难度
  public static final int DIFF_EASY = 0;
  public static final int DIFF_NORMAL = 1;
  public static final int DIFF_HARD = 3;

  //音乐设置
  public static final int SOUND_OFF = 0;
  public static final int SOUND_ON = 1;
  public static final int SOUND_ALT = 2;
  public static final int SOUND_EXTRA = 3;

  public static final int SLOT_4 = 4;
  public static final int SLOT_5 = 5;
  public static final int SLOT_6 = 6;
  public static final int SLOT_7 = 7;
  public static final int SLOT_8 = 8;
  public static final int SLOT_9 = 9;
  public static final int SLOT_10 = 10;
  public static final int SLOT_11 = 11;
  public static final int SLOT_12 = 12;
  public static final int SLOT_13 = 13;
  public static final int SLOT_14 = 14;
  public static final int SLOT_15 = 15;
  public static final int SLOT_16 = 16;
  public static final int SLOT_17 = 17;
  public static final int SLOT_18 = 18;
  public static final int SLOT_19 = 19;
  public static final int SLOT_20 = 20;
  public static final int SLOT_21 = 21;

  /**
   * Action bits in pendingActions: 0x100 and 0x200 come from double taps of 5 and 4, 0x400 to
   * 0x2000 from COMBO_TABLE, 0x4000 from a tap of 9 and 0x8000 from 9 held.
   */
  public static final int ACTION_LEFT = 1;
  public static final int ACTION_RIGHT = 2;
  public static final int ACTION_PUNCH = 4;
  public static final int ACTION_KICK = 8;
  public static final int ACTION_DODGE_LEFT = 16;
  public static final int ACTION_DODGE_RIGHT = 32;
  public static final int ACTION_JUMP_LEFT = 64;
  public static final int ACTION_JUMP_RIGHT = 128;
  public static final int ACTION_DOUBLE_RIGHT = 256;
  public static final int ACTION_DOUBLE_LEFT = 512;
  public static final int ACTION_NINE_THREE = 1024;
  public static final int ACTION_NINE_SIX = 2048;
  public static final int ACTION_NINE_NINE = 4096;
  public static final int ACTION_SUPER = 8192;
  public static final int ACTION_NINE = 16384;
  public static final int ACTION_NINE_HELD = 32768;

  public static final int BIT_33 = 33;
  public static final int MASK_128 = 128;
  public static final int MASK_112 = 112;

  public static final int TURN_OFF = 0;
  public static final int TURN_ON = 1;

  public static final int HIT_NONE = 0;
  public static final int HIT_LIGHT = 1;
  public static final int HIT_HEAVY = 2;
  public static final int HIT_KNOCK = 3;
  public static final int HIT_SWEEP = 4;
  public static final int HIT_LAUNCH = 5;
  public static final int HIT_SPIN = 6;
  public static final int HIT_TRIP = 7;
  public static final int HIT_SLAM = 8;
  public static final int HIT_BOUNCE = 9;
  public static final int HIT_FLIP = 10;
  public static final int HIT_EXTRA = 11;

  public static final int TIER_0 = 0;
  public static final int TIER_1 = 1;
  public static final int TIER_2 = 2;

  public static final int SCORE_BASE = 42;
  public static final int SCORE_LIMIT = 75;//最大生命值

  public static final int ANIM_0 = 0;
  public static final int ANIM_1 = 1;
  public static final int ANIM_2 = 2;
  public static final int ANIM_3 = 3;
  public static final int ANIM_4 = 4;
  public static final int ANIM_5 = 5;
  public static final int ANIM_6 = 6;
  public static final int ANIM_7 = 7;
  public static final int ANIM_8 = 8;
  public static final int ANIM_9 = 9;
  public static final int ANIM_10 = 10;
  public static final int ANIM_12 = 12;
  public static final int ANIM_13 = 13;
  public static final int ANIM_14 = 14;
  public static final int ANIM_15 = 15;
  public static final int ANIM_16 = 16;

  //出招表：动作位，输入数，按键序列，65535结束
  public static final int[][] COMBO_TABLE = {{ACTION_DOUBLE_RIGHT, 3, KEY_5, KEY_5, 65535},
      {ACTION_DOUBLE_LEFT, 3, KEY_4, KEY_4, 65535}, {ACTION_NINE_THREE, 4, KEY_3, KEY_9, 65535},
      {ACTION_NINE_SIX, 4, KEY_6, KEY_9, 65535}, {ACTION_NINE_NINE, 4, KEY_9, KEY_9, 65535},
      {ACTION_SUPER, 5, KEY_9, KEY_0, KEY_9, 65535}};

  //受击反应表
  public static final int[][] REACTION_TABLE = {{13, 14, 15, 18, 0, 0}, {13, 15, 15, 18, 0, 0},
      {16, 16, 16, 18, 0, 0}, {17, 16, 17, 18, 0, 2}, {18, 23, 19, 18, 0, 0}, {13, 15, 15, 18, 0, 2},
      {17, 17, 17, 19, 0, 2}, {16, 17, 16, 19, 0, 2}, {13, 14, 13, 14, 0, 3}, {17, 16, 17, 18, 0, 3},
      {13, 15, 16, 18, 0, 0}, {14, 17, 14, 19, 0, 0}, {20, 14, 20, 14, 0, 0}, {13, 14, 16, 18, 0, 0},
      {17, 17, 17, 19, 0, 0}, {22, 19, 22, 19, 0, 0}, {13, 15, 15, 19, 0, 0}};
}

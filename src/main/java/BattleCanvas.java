/*
 * Runs a two-fighter arcade fighting game on a MIDP canvas. A background thread ticks about every
 * 140 ms: it hands the last key press to that tick, advances the simulation in updateGame, and
 * requests a repaint. paint then draws the current screen and also drives the menu and match state
 * machine held in screenState. Fighters, projectiles and hit sparks share a ten-slot pool of
 * parallel arrays, linked into two active lists and a free list. Each tick, every list-0 slot runs
 * its command handler, which steps a frame script from actionTable and queues the slot for drawing
 * and for the attack and body tests. Positions are 16.16 fixed point; the vertical integer lives
 * in fighterY, with 100 as the ground line, while fighterHp holds health. Rankings, survival
 * progress and one option switch persist as 21 ints in a record store.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every per-object property is an array indexed by pool slot. Most movement and animation helpers
 * act on the slot held in cur, so a caller must set cur before calling them. The same instance is
 * also the command listener, turning soft-key commands into the key codes the tick loop reads.
 */
final class BattleCanvas extends Canvas implements Runnable, CommandListener {
  /**
   * Owning MIDlet. All static text, image names, frame geometry, damage and movement tables are
   * read through GameMidlet's static fields.
   */
  GameMidlet game;
  /**
   * Worker running the tick loop; startThread creates and starts a new one on each call.
   */
  Thread gameThread = null;
  Random random = new Random();
  Font font;
  Command cmdBack;
  Command cmdOk;
  Command cmdAlt;
  Command cmdExtra;
  /**
   * Key currently held down. It is set on every press and zeroed on any release, and drives
   * continuous walking and the held-EX input bit.
   */
  int lastKeyCode;
  /**
   * Key pressed since the previous tick, or 0. It is copied from pendingKey at the start of each
   * tick, so a single press is seen by exactly one update and the paint that follows it.
   */
  int pressedKey;
  /**
   * Most recent press not yet handed to a tick; a second press within the same 140 ms overwrites
   * the first.
   */
  int pendingKey;
  /**
   * Tick count since start; its low bits drive blinking text and the colour cycling of menu
   * cursors.
   */
  int frameCounter;
  /**
   * Counts simulation ticks only, so it stops while paused; its low two bits cycle the colour of a
   * full meter.
   */
  int tickCounter;
  /**
   * Current screen. paint's switch uses these numbers directly; the STATE_ constants list the same
   * values.
   */
  int screenState;
  /**
   * When true, endBattle returns before updating the ranking table.
   */
  boolean saveBlocked;
  /**
   * Highlighted row in list menus. It is also reused as the countdown on timed screens: logo,
   * round start, knockout, versus, ending and game over.
   */
  int menuCursor;
  /**
   * Secondary cursor: page or character in menus, the pause menu's sub-page, and the winning
   * character after a match.
   */
  int subCursor;
  /**
   * Row or page within a screen. After a match it holds the player's remaining health, negative
   * when the player lost.
   */
  int subCursorRow;
  int enemyHpLast;
  /**
   * 0 story, 1 survival, 3 training (see MODE_ constants). It decides round count, health
   * carry-over, saving, ranking and which pause overlay is used.
   */
  int matchMode;
  /**
   * Training-dummy behaviour 0..5, chosen in the training pause menu; chooseAttack reads it only
   * in mode 3.
   */
  int aiStrategy;
  /**
   * Training toggle; when 1, regenerateFighter keeps the meter of each fighter it is called for at
   * the 42 cap.
   */
  int fullMeter;
  /**
   * Per team: true while training mode is refilling that side's health.
   */
  boolean[] refilling = new boolean[2];
  /**
   * Per team: paints left before a training refill begins; 0 means no delay is running.
   */
  int[] refillDelay = new int[2];
  /**
   * Persisted values. 0..9 are ranking entries: low 16 bits the streak, bit 16 the option, bits 24
   * and up a character. 12 is the option switch. 14..16 hold the survival character, streak and
   * health. 17..20 hold a saved streak and three stage values.
   */
  int[] saveData = new int[21];
  /**
   * Ranking row to blink after a new entry was recorded, or -1. A value of 0 or more sends the
   * post-title flow to the ranking screen.
   */
  int highlightRow;
  /**
   * Left edge of the 128-pixel view into the 176-pixel stage, kept within 0..48 by drawStage.
   */
  int cameraX;
  /**
   * Camera position of the previous paint.
   */
  int prevCameraX;
  int playerChar;
  int enemyChar;
  /**
   * False while the player is left of the enemy. updateFacingSwap keeps that order unless a frame
   * allows passing through.
   */
  boolean leftSwapped;
  /**
   * Score, capped at 999999 each tick.
   */
  int score;
  /**
   * Ticks since the current round's fight began; the survival time bonus is computed from it.
   */
  int elapsedFrames;
  /**
   * Matches won in the current run. It indexes the story opponent list, is saved for survival, and
   * adds streak / 4 to every CPU hit.
   */
  int streak;
  /**
   * Per team: knockouts scored in the current match, drawn as squares under the health bars; three
   * ends a story match.
   */
  int[] koCount = new int[2];
  /**
   * Per-entry carried values. In survival, carriedHp[0] is the player's starting health for the
   * next match; the stage-select cursor skips entries below zero.
   */
  int[] carriedHp = new int[3];
  int continueSeconds;
  /**
   * When true, state 26 keeps the previous enemyChar instead of rolling a new one.
   */
  boolean keepEnemy;
  /**
   * Downward shift of the stage background for a single frame. It is set to 2 on bounces and throw
   * finishes, and cleared right after drawing.
   */
  int bgOffsetY;
  /**
   * Extra score counter.
   */
  int extraScore;
  /**
   * Per team: consecutive clean hits. From two upward it is drawn as a hit counter; it ends when
   * the other side gets to act on its own.
   */
  int[] hitStreak = new int[2];
  /**
   * Screen flash in place of the stage. Type 0 shows one white frame. Type 1 alternates blue and
   * the stage for flashTimer frames. Type 2 alternates red and white.
   */
  boolean flashing;
  int flashType;
  int flashTimer;
  /**
   * Eight-entry ring buffers of per-tick presses for the two sides, written at historyHead and
   * scanned backwards by matchCombos.
   */
  int[] inputHistoryP1 = new int[8];
  int[] inputHistoryP2 = new int[8];
  int historyHead;
  /**
   * Offset added by every drawing helper to all coordinates; only the constructor sets it, to 0.
   */
  int originY;
  int originX;
  /**
   * Per team: the INPUT_ bits for this tick, built from keys, combos or the AI, then consumed by
   * the fighter handlers.
   */
  int[] inputBits = new int[2];
  boolean idleFlag;
  /**
   * Images indexed as in the IMAGE_ constants, loaded on demand. Screens drop them all before
   * loading the next set, to stay within memory.
   */
  Image[] images = new Image[17];
  /**
   * True while the pause overlay is open; updateGame returns early, so the whole simulation is
   * frozen.
   */
  boolean paused;
  /**
   * Input lock. It is set for the round-start banner and after a knockout; while set, updateGame
   * clears both inputBits entries after reading keys.
   */
  boolean inputLocked;
  /**
   * True while '#' is held. The keypad then drives the enemy side, provided that side is
   * human-controlled.
   */
  boolean poundHeld;
  /**
   * Slots queued for drawing this tick in update order; drawFighters sorts them by depth before
   * drawing.
   */
  int[] actors = new int[10];
  int actorCount;
  /**
   * Slots whose current frame has the hittable bit (8), collected each tick for resolveHits.
   */
  int[] hitters = new int[10];
  /**
   * Slots whose current frame has the attack bit (4), collected each tick for resolveHits.
   */
  int[] attackers = new int[10];
  int attackerCount;
  int hitterCount;
  /**
   * Links of the doubly linked lists: one free list and two active lists share these arrays, -1
   * ending a list.
   */
  int[] prevSlot = new int[10];
  int[] nextSlot = new int[10];
  /**
   * Low byte is the release request (2 frees the slot on the next updateBattlers pass); bits 8 and
   * up record which active list holds the slot.
   */
  int[] slotStatus = new int[10];
  /**
   * Handler selector for dispatchCmd (see CMD_ constants). 10 means frozen in hit stop, with the
   * command to resume in savedCmd.
   */
  int[] fighterCmd = new int[10];
  int[] opponentSlot = new int[10];
  /**
   * Draw order: lower values draw first. Fighters start at 100 and 101, effects at 102, and the
   * last attacker is raised to 101 over its defender.
   */
  int[] depth = new int[10];
  /**
   * Horizontal position in 16.16 fixed point; fighterX is its integer part, refreshed after every
   * move.
   */
  int[] fighterPosFixed = new int[10];
  int[] fighterX = new int[10];
  /**
   * Vertical position in 16.16; 6553600 is 100 << 16, the ground line.
   */
  int[] fighterYFixed = new int[10];
  /**
   * Integer part of fighterYFixed: the on-screen y of the feet, 100 on the ground and smaller in
   * the air.
   */
  int[] fighterY = new int[10];
  /**
   * Velocities and accelerations per tick in 16.16: 65536 is one pixel. Positive x is rightward
   * and positive y is downward.
   */
  int[] fighterVelX = new int[10];
  int[] fighterAccX = new int[10];
  int[] fighterVelY = new int[10];
  int[] fighterAccY = new int[10];
  /**
   * 0..2 for the characters, 3 for the effects sheet; it selects both the actionTable entry and
   * the image sheet.
   */
  int[] fighterKind = new int[10];
  /**
   * Animation index into the kind's actionTable entry (see ANIM_ constants for the first
   * character).
   */
  int[] fighterState = new int[10];
  /**
   * State whose script is currently loaded; -1 forces the next loadActorFrame to restart the
   * script.
   */
  int[] lastState = new int[10];
  /**
   * Index of the next unread entry in the current script.
   */
  int[] scriptPos = new int[10];
  /**
   * Main, overlay and extra sprite frames of the current frame record; -1 means none for the last
   * two.
   */
  int[] spriteMain = new int[10];
  int[] spriteOverlay = new int[10];
  int[] spriteExtra = new int[10];
  /**
   * Body box from the body-box opcode, relative to the feet and not yet mirrored. resolveHits
   * uses it as the hurt box and updateFacingSwap as the side-keeping box.
   */
  int[] bodyX = new int[10];
  int[] bodyY = new int[10];
  int[] bodyW = new int[10];
  int[] bodyH = new int[10];
  /**
   * Push box copied from GameMidlet.bodyBoxes per character; used by resolveBodyOverlap and
   * clampToStage.
   */
  int[] boxX = new int[10];
  int[] boxY = new int[10];
  int[] boxW = new int[10];
  int[] boxH = new int[10];
  /**
   * Attack id and attack box from the attack-box opcode; the id selects the counterTable row that
   * decides the hit reaction.
   */
  int[] atkId = new int[10];
  int[] atkX = new int[10];
  int[] atkY = new int[10];
  int[] atkW = new int[10];
  int[] atkH = new int[10];
  /**
   * Remaining ticks of the current frame; the frame advances once it drops below zero.
   */
  int[] stateTimer = new int[10];
  /**
   * 0 faces right, 1 faces left. It mirrors boxes, sprites, scripted shifts and setMoveVelocity.
   */
  int[] facing = new int[10];
  /**
   * Nonzero when chooseAttack supplies the inputs of this slot.
   */
  int[] aiControlled = new int[10];
  /**
   * Side a slot belongs to and the index of its inputBits and hitStreak entries; a reflected
   * projectile switches team.
   */
  int[] team = new int[10];
  /**
   * FRAME_ bits of the current frame record; bit 1 is also set when the script has ended.
   */
  int[] stateFlags = new int[10];
  /**
   * STATUS_ bits kept across frames: 1 screen-space drawing, 2 buffered follow-up input, 4
   * single-hit attack already landed, 8 pushed by a hit, 16 projectile out, 32 is a projectile, 64
   * threatened.
   */
  int[] fighterFlags = new int[10];
  /**
   * Row of GameMidlet.damageTable used when this slot hits, set by the damage opcode; column 0 is
   * hit damage, column 1 guard damage.
   */
  int[] damageRow = new int[10];
  /**
   * Health, 0..75 for the bar; a value below zero means knocked out.
   */
  int[] fighterHp = new int[10];
  /**
   * Right end of the red damage segment; it drains by one per paint until it meets fighterHp.
   */
  int[] fighterHpShadow = new int[10];
  /**
   * Super meter: +2 per special, +4 per clean hit, emptied by a super and capped at 42 every tick.
   */
  int[] fighterMeter = new int[10];
  /**
   * Reused counter: the hit-stop countdown while fighterCmd is 10, the super-rush countdown for
   * command 36, and a projectile's owner slot.
   */
  int[] linkedSlot = new int[10];
  /**
   * Command resumed after hit stop; for a projectile, the command it switches to when cancelled.
   */
  int[] savedCmd = new int[10];
  /**
   * Input bits buffered during hit stop and replayed on release; for a projectile, the state it
   * takes when cancelled.
   */
  int[] savedState = new int[10];
  /**
   * Head, tail and size of the two active lists: list 0 for full fighters, list 1 for projectiles,
   * sparks and the practice dummy.
   */
  int[] teamHead = new int[2];
  int[] teamTail = new int[2];
  int[] teamCount = new int[2];
  /**
   * First free slot, or -1 when none is free.
   */
  int freeHead;
  /**
   * Number of slots currently on the active lists.
   */
  int activeCount;
  /**
   * Slot that the handlers and movement helpers act on. updateBattlers sets it, and resolveHits
   * and triggerKnockout move it to a defender.
   */
  int cur;
  int playerSlot;
  int enemySlot;
  int unusedA;
  /**
   * Scratch values for loadActorFrame and its box loaders: the current opcode, plus the kind,
   * state and position being read.
   */
  int op;
  int opKind;
  int opState;
  int opPos;
  int opOffset;
  int unusedB;
  int unusedC;
  int unusedD;
  /**
   * Attacker-side and other-side boxes in screen coordinates, filled before each overlapsHitbox
   * call.
   */
  int hbX, hbY, hbW, hbH;
  int hbOX, hbOY, hbOW, hbOH;
  int screenWidth = 128;
  int screenHeight = 116;
  /**
   * Source rectangles {x, y, w, h} in the menu image for the three character portraits on the
   * select screen.
   */
  public static final int[][] portraitRects = {{0, 0, 17, 32}, {18, 0, 22, 32}, {40, 0, 22, 32}};

  public static final int KEY_REPEAT_DELAY = 4;
  public static final int KEY_NONE = 0;
  /**
   * Keypad digits report their character codes, 48 for '0' through 57 for '9'; the code compares
   * key values against these raw numbers.
   */
  public static final int KEYCODE_NUM0 = 48;
  public static final int KEYCODE_NUM1 = 49;
  public static final int KEYCODE_NUM2 = 50;
  public static final int KEYCODE_NUM3 = 51;
  public static final int KEYCODE_NUM4 = 52;
  public static final int KEYCODE_NUM5 = 53;
  public static final int KEYCODE_NUM6 = 54;
  public static final int KEYCODE_NUM7 = 55;
  public static final int KEYCODE_NUM8 = 56;
  public static final int KEYCODE_NUM9 = 57;
  public static final int KEYCODE_STAR = 42;
  public static final int KEYCODE_POUND = 35;
  /**
   * Codes for navigation and soft keys. commandAction also produces -20 and -21, so soft-key
   * commands and keys are handled alike.
   */
  public static final int KEYCODE_UP = -1;
  public static final int KEYCODE_DOWN = -6;
  public static final int KEYCODE_RIGHT = -5;
  public static final int KEYCODE_LEFT = -2;
  public static final int KEYCODE_SOFT_RIGHT = -22;
  public static final int KEYCODE_SOFT_LEFT = -21;
  public static final int KEYCODE_SELECT = -20;
  /**
   * Opcodes in actionTable scripts, read by loadActorFrame. A value of zero or more instead starts
   * a five-entry frame record.
   */
  public static final int OP_LOOP = -2;
  public static final int OP_BODY_BOX = -3;
  public static final int OP_ATTACK_BOX = -4;
  public static final int OP_SHIFT = -5;
  public static final int OP_MARK = -6;
  public static final int OP_DAMAGE = -7;
  public static final int OP_HALT = -8;
  public static final int OP_END = -1;
  /**
   * Bits of a frame record's flag entry, copied into stateFlags when the frame loads.
   */
  public static final int FRAME_END = 1;
  public static final int FRAME_ATTACK = 4;
  public static final int FRAME_HITTABLE = 8;
  public static final int FRAME_ATTACK_HITTABLE = 12;
  public static final int FRAME_TRIGGER = 16;
  public static final int FRAME_NO_PUSH = 32;
  public static final int FRAME_GUARDING = 64;
  public static final int FRAME_SINGLE_HIT = 128;
  public static final int FRAME_CANCEL = 256;
  public static final int FRAME_CANCEL_PROJECTILE = 512;
  public static final int FRAME_REFLECT = 1024;
  public static final int FRAME_PASS_THROUGH = 2048;
  /**
   * Bits kept in fighterFlags.
   */
  public static final int STATUS_SCREEN_SPACE = 1;
  public static final int STATUS_BUFFERED = 2;
  public static final int STATUS_HIT_DONE = 4;
  public static final int STATUS_PUSHING = 8;
  public static final int STATUS_PROJECTILE_OUT = 16;
  public static final int STATUS_PROJECTILE = 32;
  public static final int STATUS_THREATENED = 64;
  /**
   * Values of screenState.
   */
  public static final int STATE_INIT = 0;
  public static final int STATE_BOOT = 1;
  public static final int STATE_LOGO = 2;
  public static final int STATE_TITLE_PREPARE = 3;
  public static final int STATE_TITLE = 4;
  public static final int STATE_MENU_PREPARE = 5;
  public static final int STATE_MAIN_MENU = 6;
  public static final int STATE_MODE_SELECT = 7;
  public static final int STATE_PRACTICE = 8;
  public static final int STATE_OPTIONS = 9;
  public static final int STATE_RANKING = 10;
  public static final int STATE_EXTRA_MENU = 11;
  public static final int STATE_HELP = 12;
  public static final int STATE_ABOUT = 13;
  public static final int STATE_IDLE = 14;
  public static final int STATE_BATTLE = 15;
  public static final int STATE_ROUND_START = 16;
  public static final int STATE_ROUND_END = 17;
  public static final int STATE_STAGE_SELECT_PREPARE = 18;
  public static final int STATE_CHARACTER_SELECT = 19;
  public static final int STATE_STAGE_SELECT = 20;
  public static final int STATE_BATTLE_SETUP = 21;
  public static final int STATE_ROUND_SETUP = 22;
  public static final int STATE_RESULT = 23;
  public static final int STATE_ENDING_PREPARE = 24;
  public static final int STATE_ENDING = 25;
  public static final int STATE_OPPONENT_SELECT = 26;
  public static final int STATE_VERSUS = 27;
  public static final int STATE_GAME_OVER = 28;
  public static final int STATE_CONTINUE = 29;
  public static final int STATE_RESUME = 30;
  public static final int STATE_RESUME_EMPTY = 31;
  public static final int STATE_PRACTICE_SETUP = 33;
  public static final int STATE_SPLASH = 34;
  /**
   * Values of fighterCmd, each mapped to a handler by dispatchCmd or, for list 1, by
   * updateBattlers.
   */
  public static final int CMD_IDLE = 0;
  public static final int CMD_WALK = 1;
  public static final int CMD_CROUCH = 2;
  public static final int CMD_CROUCH_KICK = 3;
  public static final int CMD_HOP = 4;
  public static final int CMD_JUMP = 5;
  public static final int CMD_LAND = 6;
  public static final int CMD_DASH = 7;
  public static final int CMD_BACKSTEP = 8;
  public static final int CMD_AIR_ATTACK = 9;
  public static final int CMD_AIR_EX = 24;
  public static final int CMD_PUSH = 21;
  public static final int CMD_HIT_STOP = 10;
  public static final int CMD_DOWN = 11;
  public static final int CMD_GET_UP = 12;
  public static final int CMD_PUSH_ATTACK = 13;
  public static final int CMD_KNOCKBACK_LIGHT = 14;
  public static final int CMD_KNOCKBACK = 15;
  public static final int CMD_BLOWN_AWAY = 16;
  public static final int CMD_LAUNCHED = 17;
  public static final int CMD_BOUNCE = 18;
  public static final int CMD_SPIKED = 19;
  public static final int CMD_WALL_SLAM = 20;
  public static final int CMD_AIR_KNOCKBACK = 22;
  public static final int CMD_BOUNCE_DOWN = 23;
  public static final int CMD_RISING_ATTACK = 30;
  public static final int CMD_RISING_FALL = 31;
  public static final int CMD_FOLLOW_PUNCH = 32;
  public static final int CMD_FOLLOW_KICK = 33;
  public static final int CMD_FOLLOW_JUMP = 34;
  public static final int CMD_FOLLOW_FALL = 35;
  public static final int CMD_RUSH_HOLD = 36;
  public static final int CMD_RUSH_END = 37;
  public static final int CMD_FIREBALL_THROW = 40;
  public static final int CMD_LUNGE_PUNCH = 41;
  public static final int CMD_LUNGE_KICK = 42;
  public static final int CMD_LUNGE_LAND = 43;
  public static final int CMD_SUPER_DASH = 44;
  public static final int CMD_THROW = 45;
  public static final int CMD_THROW_HIT = 46;
  public static final int CMD_FIREBALL = 47;
  public static final int CMD_FIREBALL_END = 48;
  public static final int CMD_EX_JUMP = 49;
  public static final int CMD_DIVE = 51;
  public static final int CMD_SPIN_THROW = 52;
  public static final int CMD_SPIN = 53;
  public static final int CMD_EX_RISE = 54;
  public static final int CMD_EX_FALL = 55;
  public static final int CMD_EX_LAND = 56;
  public static final int CMD_SUPER_SPIN = 57;
  public static final int CMD_SPIN_PROJECTILE = 58;
  public static final int CMD_SPIN_PROJECTILE_END = 59;
  public static final int CHARACTER_FIRST = 0;
  public static final int CHARACTER_SECOND = 1;
  public static final int CHARACTER_THIRD = 2;
  public static final int SHEET_FIRST = 0;
  public static final int SHEET_SECOND = 1;
  public static final int SHEET_THIRD = 2;
  public static final int SHEET_EFFECTS = 3;
  /**
   * Values of fighterState for the first character; the other characters use the same indices for
   * the basic moves.
   */
  public static final int ANIM_STAND = 0;
  public static final int ANIM_WALK_FORWARD = 1;
  public static final int ANIM_WALK_BACK = 2;
  public static final int ANIM_HOP_FORWARD = 3;
  public static final int ANIM_HOP_BACK = 4;
  public static final int ANIM_DASH = 5;
  public static final int ANIM_BACKSTEP = 6;
  public static final int ANIM_JUMP = 7;
  public static final int ANIM_GUARD = 8;
  public static final int ANIM_LAND = 9;
  public static final int ANIM_PUNCH = 10;
  public static final int ANIM_KICK = 11;
  public static final int ANIM_AIR_PUNCH = 12;
  public static final int ANIM_AIR_KICK = 13;
  public static final int ANIM_HIT_HIGH = 14;
  public static final int ANIM_HIT_LOW = 15;
  public static final int ANIM_HIT_AIR = 16;
  public static final int ANIM_LAUNCHED = 17;
  public static final int ANIM_FALLING = 18;
  public static final int ANIM_BOUNCE = 19;
  public static final int ANIM_DOWN = 20;
  public static final int ANIM_GET_UP = 21;
  public static final int ANIM_THROWN = 22;
  public static final int ANIM_HARD_DOWN = 23;
  public static final int ANIM_SPECIAL_1 = 25;
  public static final int ANIM_SPECIAL_2 = 26;
  public static final int ANIM_SPECIAL_3 = 27;
  public static final int ANIM_MOVE_1 = 28;
  public static final int ANIM_MOVE_2 = 29;
  public static final int ANIM_MOVE_3 = 30;
  public static final int ANIM_MOVE_4 = 31;
  public static final int ANIM_MOVE_5 = 32;
  public static final int ANIM_MOVE_6 = 33;
  public static final int ALT_A_MOVE_1 = 26;
  public static final int ALT_A_MOVE_2 = 27;
  public static final int ALT_A_MOVE_3 = 28;
  public static final int ALT_A_MOVE_4 = 29;
  public static final int ALT_A_MOVE_5 = 30;
  public static final int ALT_A_MOVE_6 = 31;
  public static final int ALT_A_MOVE_7 = 32;
  public static final int ALT_A_MOVE_8 = 33;
  public static final int ALT_A_MOVE_9 = 34;
  public static final int ALT_B_MOVE_1 = 25;
  public static final int ALT_B_MOVE_2 = 26;
  public static final int ALT_B_MOVE_3 = 27;
  public static final int ALT_B_MOVE_4 = 28;
  public static final int ALT_B_MOVE_5 = 29;
  public static final int ALT_B_MOVE_6 = 30;
  public static final int ALT_B_MOVE_7 = 31;
  public static final int ALT_B_MOVE_8 = 32;
  public static final int ALT_B_MOVE_9 = 33;
  public static final int ALT_B_MOVE_10 = 34;
  /**
   * Hit-spark animations, which are states of the effects sheet (kind 3).
   */
  public static final int SPARK_HIT = 0;
  public static final int SPARK_GUARD = 1;
  public static final int SPARK_FLOOR = 2;
  public static final int SPARK_WALL = 3;
  /**
   * Pool sizing: ten slots and two active lists.
   */
  public static final int MAX_OBJECTS = 10;
  public static final int POOL_SIZE = 10;
  public static final int TEAM_COUNT = 2;
  public static final int MAX_DRAW = 10;
  public static final int IMAGE_COUNT = 17;
  public static final int SLOT_RELEASE = 1;
  public static final int SLOT_DONE = 2;
  public static final int LIST_FIGHTERS = 0;
  public static final int LIST_COUNT = 2;
  public static final int ATTACK_ID_0 = 0;
  public static final int ATTACK_ID_1 = 1;
  public static final int ATTACK_ID_2 = 2;
  public static final int ATTACK_ID_3 = 3;
  public static final int ATTACK_ID_4 = 4;
  public static final int ATTACK_ID_5 = 5;
  public static final int ATTACK_ID_6 = 6;
  public static final int ATTACK_ID_7 = 7;
  public static final int ATTACK_ID_8 = 8;
  public static final int ATTACK_ID_9 = 9;
  public static final int ATTACK_ID_10 = 10;
  public static final int ATTACK_ID_11 = 11;
  public static final int ATTACK_ID_12 = 12;
  public static final int ATTACK_ID_13 = 13;
  public static final int ATTACK_ID_14 = 14;
  public static final int ATTACK_ID_15 = 15;
  public static final int ATTACK_ID_16 = 16;
  public static final int ATTACK_ID_17 = 17;
  public static final int ATTACK_ID_18 = 18;
  public static final int ATTACK_ID_19 = 19;
  public static final int ATTACK_ID_20 = 20;
  public static final int ATTACK_ID_21 = 21;
  public static final int COMBO_DASH = 0;
  public static final int COMBO_BACKSTEP = 1;
  public static final int COMBO_SPECIAL_1 = 2;
  public static final int COMBO_SPECIAL_2 = 3;
  public static final int COMBO_SPECIAL_3 = 4;
  public static final int COMBO_SUPER = 5;
  public static final int MODE_STORY = 0;
  public static final int MODE_SURVIVAL = 1;
  public static final int MODE_VERSUS = 2;
  public static final int MODE_TRAINING = 3;
  public static final int IMAGE_FIGHTER_A = 0;
  public static final int IMAGE_FIGHTER_B = 1;
  public static final int IMAGE_FIGHTER_C = 2;
  public static final int IMAGE_EFFECTS = 3;
  public static final int IMAGE_STAGE = 4;
  public static final int IMAGE_KO = 5;
  public static final int IMAGE_FIGHT = 6;
  public static final int IMAGE_PORTRAIT_A_LEFT = 7;
  public static final int IMAGE_PORTRAIT_A_RIGHT = 8;
  public static final int IMAGE_PORTRAIT_B_LEFT = 9;
  public static final int IMAGE_PORTRAIT_B_RIGHT = 10;
  public static final int IMAGE_PORTRAIT_C_LEFT = 11;
  public static final int IMAGE_PORTRAIT_C_RIGHT = 12;
  public static final int IMAGE_TITLE = 13;
  public static final int IMAGE_ENDING = 14;
  public static final int IMAGE_SPARE = 15;
  public static final int IMAGE_MENU = 16;
  /**
   * Bits of inputBits as readInputFlags, the combo table and chooseAttack set them. Directional
   * bits are absolute: LEFT and RIGHT mean screen directions.
   */
  public static final int INPUT_LEFT = 1;
  public static final int INPUT_RIGHT = 2;
  public static final int INPUT_PUNCH = 4;
  public static final int INPUT_KICK = 8;
  public static final int INPUT_HOP_LEFT = 16;
  public static final int INPUT_HOP_RIGHT = 32;
  public static final int INPUT_JUMP_LEFT = 64;
  public static final int INPUT_JUMP_RIGHT = 128;
  public static final int INPUT_DASH_RIGHT = 256;
  public static final int INPUT_DASH_LEFT = 512;
  public static final int INPUT_SPECIAL_1 = 1024;
  public static final int INPUT_SPECIAL_2 = 2048;
  public static final int INPUT_SPECIAL_3 = 4096;
  public static final int INPUT_SUPER = 8192;
  public static final int INPUT_EX = 16384;
  public static final int INPUT_EX_HELD = 32768;
  /**
   * Stage geometry: HUD strip height, stage width and the ground line, which the code also writes
   * as literals.
   */
  public static final int HUD_HEIGHT = 28;
  public static final int STAGE_WIDTH = 176;
  public static final int GROUND_Y = 100;
  public static final int FACING_RIGHT = 0;
  public static final int FACING_LEFT = 1;
  /**
   * Column indices of GameMidlet.moveParams rows, as tryMoveAction, tryDashAction
   * and actionBackstep read them.
   */
  public static final int PARAM_WALK_SPEED = 0;
  public static final int PARAM_BACK_SPEED = 1;
  public static final int PARAM_JUMP_UP = 2;
  public static final int PARAM_JUMP_FORWARD = 3;
  public static final int PARAM_GRAVITY = 4;
  public static final int PARAM_HOP_SPEED = 5;
  public static final int PARAM_DASH_SPEED = 6;
  public static final int PARAM_BACKSTEP_SPEED = 7;
  public static final int PARAM_BACKSTEP_DRAG = 8;
  public static final int PARAM_AIR_DRAG = 9;
  public static final int PARAM_BACKSTEP_LIFT = 10;
  public static final int PARAM_BACKSTEP_GRAVITY = 11;
  public static final int FLASH_WHITE = 0;
  public static final int FLASH_SUPER = 1;
  public static final int FLASH_KO = 2;
  /**
   * Caps on fighterMeter and fighterHp.
   */
  public static final int METER_MAX = 42;
  public static final int HP_MAX = 75;
  /**
   * Indices into GameMidlet.messages.
   */
  public static final int TEXT_PRESS_KEY = 0;
  public static final int TEXT_SUBTITLE = 1;
  public static final int TEXT_ABOUT_LINE_1 = 2;
  public static final int TEXT_ABOUT_LINE_2 = 3;
  public static final int TEXT_ABOUT_LINE_3 = 4;
  public static final int TEXT_GAME_OVER = 5;
  public static final int TEXT_VS = 6;
  public static final int TEXT_NEW_GAME = 7;
  public static final int TEXT_CONTINUE = 8;
  public static final int TEXT_STAGE = 9;
  public static final int TEXT_HITS = 10;
  public static final int TEXT_LOADING = 11;
  public static final int TEXT_EXTRA_1 = 12;
  public static final int TEXT_EXTRA_2 = 13;
  public static final int TEXT_EXTRA_3 = 14;
  public static final int TEXT_SEPARATOR = 15;
  public static final int TEXT_ABOUT_TITLE = 16;

  // Per sheet and animation: a frame script of opcodes and frame records.
  public static final int[][][] actionTable = {{{-3, -6, -25, 12, 25, 0, 8, 1, 56, -1, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 3, -1, -1, 0, 8, 4, -1, -1, 0, 8, 5, -1, -1, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 5, -1, -1, 0, 8, 4, -1, -1, 0, 8, 3, -1, -1, -2, 0},
      {-3, -6, -25, 12, 25, 0, 2080, 16, 67, -1, 0, 2080, 18, 68, 69, 0, 2088, 19, 70, 71, 0, 2088, 16, 67, -1,
      -1},
      {-3, -6, -25, 12, 25, 0, 2080, 16, 67, -1, 0, 2080, 19, 70, 71, 0, 2088, 18, 68, 69, 0, 2088, 16, 67, -1,
      -1}, {-3, -2, -25, 14, 25, 0, 8, 6, 57, 58, 0, 8, 7, 59, 60, 0, 8, 8, 61, 62, 0, 8, 7, 59, 60, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 9, -1, -1, -1},
      {-3, -6, -25, 12, 25, 0, 2056, 20, 72, -1, 0, 2056, 21, -1, -1, -1},
      {-3, -6, -25, 12, 25, 0, 72, 17, 109, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 16, 67, -1, -1},
      {-3, 0, -25, 18, 25, -4, 0, 10, -29, 12, 10, -7, 0, 0, 8, 25, -1, -1, 0, 12, 26, 73, -1, 0, 264, 27, 74, -1,
      -1},
      {-3, -6, -25, 22, 25, -4, 0, 5, -22, 15, 12, -7, 1, 0, 8, 28, 75, -1, 0, 8, 29, 76, 77, -5, 2, 0, 12, 30,
      78, 79, 0, 8, 31, 80, 81, 0, 8, 16, -1, -1, -1},
      {-3, -6, -18, 14, 18, -4, 1, 0, -14, 14, 18, -7, 2, 0, 2056, 23, -1, -1, 2, 2188, 24, -1, -1, 0, 2056, 21,
      -1, -1, -1}, {-3, -6, -25, 12, 25, -4, 0, 0, -13, 15, 17, -7, 3, 0, 2188, 22, 110, -1, -1},
      {-3, -6, -25, 12, 25, 2, 8, 10, 63, -1, -1}, {-3, -6, -25, 12, 25, 3, 8, 12, 63, -1, -1},
      {0, 2048, 10, 63, -1, 0, 2048, 14, 64, -1, -1},
      {-3, -6, -25, 12, 25, 0, 2056, 10, 63, -1, -3, -10, -20, 20, 20, 0, 2056, 14, 64, -1, -1},
      {0, 2048, 14, 64, -1, -1}, {-3, -10, -20, 20, 20, 0, 2056, 14, 64, -1, -1}, {4, 0, 15, 65, 66, -1},
      {0, 0, 15, 65, 66, 0, 0, 16, 67, -1, 0, 0, 1, 56, -1, -1}, {0, 0, 10, 63, -1, 0, 0, 12, -1, -1, -1},
      {0, 0, 10, 63, -1, 0, 0, 14, 64, -1, 0, 0, 15, 65, 66, -1}, {-1},
      {-3, -6, -25, 12, 25, -4, 3, -1, -34, 14, 32, -7, 4, 0, 2048, 32, 82, 83, 0, 2188, 33, 84, -1, 0, 2060, 34,
      85, -1, 0, 2056, 35, -1, -1, -1},
      {-3, -3, -25, 12, 25, -4, 4, 5, -23, 18, 18, -7, 5, 0, 2056, 36, 86, -1, 0, 2056, 37, 87, 88, 1, 2188, 38,
      91, 92, 0, 2060, 39, 89, 90, -1},
      {-3, -5, -25, 26, 25, -4, 5, 8, -25, 14, 14, -7, 6, -5, 8, 0, 8, 41, 93, -1, -5, 10, 0, 524, 43, 94, 107, 0,
      8, 43, 94, -1, 0, 24, 43, 94, -1, 0, 8, 45, -1, -1, 0, 8, 1, 56, -1, -1},
      {-3, -6, -25, 24, 25, -4, 5, 8, -25, 14, 14, -7, 7, -5, 5, 0, 8, 46, -1, -1, -5, 8, 0, 140, 47, 95, 105, 0,
      28, 47, 95, 106, 0, 8, 47, 95, -1, 0, 8, 47, 95, -1, 0, 8, 45, -1, -1, 0, 8, 1, 56, -1, -1},
      {-3, -6, -25, 18, 25, -4, 6, 0, -25, 18, 14, -7, 8, -5, 2, 0, 140, 48, 96, 97, -5, 4, 0, 12, 49, 98, -1, 0,
      24, 50, -1, -1, 0, 8, 50, -1, -1, -1},
      {-3, -6, -25, 12, 25, -4, 3, 6, -20, 16, 14, -7, 9, 0, 2060, 33, 84, -1, 0, 2056, 34, 85, -1, 0, 2056, 35,
      -1, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 52, 99, -1, 0, 8, 52, 100, -1, -2, 0},
      {-3, -6, -25, 12, 25, -4, 7, -8, -33, 40, 33, -7, 10, 0, 8, 54, 101, -1, -5, 10, 0, 524, 55, 103, 102, -5,
      8, 0, 524, 55, 103, 104, -5, 6, 0, 524, 55, 103, 104, -5, 3, 0, 12, 55, 103, 104, 2, 8, 55, 103, -1, -1},
      {-3, -6, -25, 12, 25, 2, 8, 16, 67, -1, 0, 8, 1, 56, -1, -1}},
      {{-3, -6, -25, 12, 25, 0, 8, 1, 64, 65, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 3, 66, -1, 0, 8, 4, 67, -1, 0, 8, 5, 68, -1, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 5, 68, -1, 0, 8, 4, 67, -1, 0, 8, 3, 66, -1, -2, 0},
      {-3, -6, -25, 12, 25, 0, 2080, 15, -1, -1, 0, 2080, 18, 77, -1, 0, 2088, 18, 77, -1, 0, 2088, 15, -1, -1,
      -1},
      {-3, -6, -25, 12, 25, 0, 2080, 15, -1, -1, 0, 2080, 22, -1, -1, 0, 2088, 21, -1, -1, 0, 2088, 15, -1, -1,
      -1}, {-3, -2, -25, 14, 25, 0, 8, 6, 69, 70, 0, 8, 7, 71, -1, 0, 8, 8, 72, 73, 0, 8, 7, 71, -1, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 9, -1, -1, -1},
      {-3, -6, -25, 12, 25, 0, 2056, 24, 125, -1, 0, 2056, 25, 124, -1, -1},
      {-3, -6, -25, 12, 25, 0, 72, 16, -1, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 15, 67, -1, -1},
      {-3, -3, -25, 17, 25, -4, 0, 6, -20, 20, 18, -7, 11, 0, 8, 34, 85, 86, 0, 12, 35, 87, 88, 0, 264, 36, 89,
      -1, -1},
      {-3, -4, -25, 22, 25, -4, 0, 12, -22, 18, 12, -7, 12, 0, 8, 38, 90, -1, 0, 8, 39, 91, 92, 0, 12, 40, 93, 94,
      0, 8, 41, -1, -1, -1},
      {-3, -6, -25, 20, 25, -4, 1, 6, -12, 20, 16, -7, 13, 1, 2056, 26, 78, 79, 2, 2188, 27, 80, -1, 0, 2056, 24,
      -1, -1, -1},
      {-3, -6, -25, 24, 27, -4, 0, 9, -12, 18, 12, -7, 14, 0, 2056, 29, 81, 82, 2, 2188, 30, 83, -1, 0, 2056, 24,
      -1, -1, -1}, {-3, -6, -25, 12, 25, 2, 8, 10, -1, -1, -1}, {-3, -6, -25, 12, 25, 3, 8, 126, 127, 128, -1},
      {0, 2048, 10, -1, -1, 0, 2048, 13, 74, -1, -1},
      {-3, -6, -25, 12, 25, 0, 2056, 10, -1, -1, -3, -10, -20, 20, 20, 0, 2056, 13, 74, -1, -1},
      {0, 2048, 13, 74, -1, -1}, {-3, -10, -20, 20, 20, 0, 2056, 13, 74, -1, -1}, {4, 0, 14, 75, -1, -1},
      {0, 0, 14, 75, -1, 0, 0, 15, -1, -1, 0, 0, 1, 64, 65, -1}, {0, 0, 10, -1, -1, 0, 0, 126, 127, 128, -1},
      {0, 0, 10, -1, -1, 0, 0, 13, 74, -1, 0, 0, 14, 75, -1, -1}, {-1},
      {-3, -6, -25, 12, 25, -4, 9, -1, -34, 14, 32, -7, 4, 0, 2048, 47, 98, -1, 0, 2188, 48, 99, 100, 0, 2060, 49,
      101, 123, 0, 2056, 51, 102, 103, -1},
      {-3, -6, -25, 12, 25, 2, 8, 43, 95, -1, 0, 24, 44, 96, 97, 3, 8, 44, -1, -1, 0, 8, 1, 64, 65, -1},
      {-3, -5, -25, 25, 25, -4, 10, 4, -28, 18, 15, -7, 17, 0, 8, 52, 104, 105, 0, 12, 53, 106, 107, 1, 24, 53,
      106, 107, 0, 8, 53, 106, 107, 0, 8, 5, 68, -1, -1},
      {-3, -5, -25, 25, 25, -4, 10, 4, -28, 18, 15, -7, 18, 0, 8, 52, 104, 105, 0, 12, 55, 108, 109, 1, 24, 55,
      108, 109, 0, 8, 55, 108, 109, 0, 8, 5, 68, -1, -1},
      {-3, -6, -25, 20, 25, -4, 4, 4, -31, 22, 22, -7, 19, 1, 8, 57, 111, 112, 0, 12, 58, 113, -1, 0, 8, 58, 113,
      -1, 3, 8, 59, -1, -1, -1},
      {-3, -6, -25, 22, 25, -4, 12, 3, -22, 12, 18, -7, 31, 3, 24, 60, 114, 115, 0, 8, 15, -1, -1, 3, 140, 18, 77,
      -1, 1, 8, 18, 77, -1, 1, 8, 15, -1, -1, 0, 8, 1, 64, 65, -1},
      {-7, 20, 0, 0, 34, 85, 86, 0, 4, 35, 87, 88, 0, 0, 36, 89, -1, 0, 0, 43, 95, -1, 0, 4, 44, -1, -1, 0, 0, 38,
      90, -1, 0, 4, 40, 93, 94, 0, 0, 41, -1, -1, 0, 0, 34, 85, 86, 0, 4, 35, 87, 88, 0, 0, 36, 89, -1, 0, 0, 52,
      104, 105, 0, 4, 53, 106, 107, 0, 0, 34, 85, 86, 0, 4, 35, 87, 88, 0, 0, 36, 89, -1, -1},
      {-7, 21, 1, 0, 61, 116, -1, 2, 0, 62, 117, -1, 1, 0, 63, 118, -1, 0, 0, 62, 117, -1, 0, 16, 62, 117, 119, 0,
      0, 62, 117, 120, 1, 0, 62, 117, -1, -1},
      {-3, -15, -15, 30, 15, -4, 8, -10, -8, 20, 8, -7, 16, 0, 12, 121, -1, -1, 0, 12, 122, -1, -1, -2, 0},
      {-3, -8, -25, 16, 27, -4, 0, -16, -12, 12, 16, -7, 15, 2, 2188, 32, 84, -1, 0, 2056, 24, -1, -1, -1}},
      {{-3, -6, -25, 12, 25, 0, 8, 1, 87, -1, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 3, 88, 89, 0, 8, 4, 90, 91, 0, 8, 5, 92, 93, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 4, 90, 91, 0, 8, 3, 88, 89, 0, 8, 5, 92, 93, -2, 0},
      {-3, -6, -25, 12, 25, 0, 2080, 21, -1, -1, 0, 2080, 19, -1, -1, 0, 2088, 20, -1, -1, 0, 2088, 21, -1, -1,
      -1},
      {-3, -6, -25, 12, 25, 0, 2080, 21, -1, -1, 0, 2080, 20, -1, -1, 0, 2088, 19, -1, -1, 0, 2088, 21, -1, -1,
      -1}, {-3, -2, -25, 14, 25, 0, 8, 6, 94, -1, 0, 8, 7, 95, -1, 0, 8, 8, 96, 97, 0, 8, 7, 95, -1, -2, 0},
      {-3, -6, -25, 12, 25, 0, 8, 9, 98, -1, -1},
      {-3, -10, -24, 17, 24, 0, 2056, 24, 107, 108, 0, 2056, 25, 109, 110, -1},
      {-3, -7, -25, 16, 25, 0, 72, 17, 106, -1, -1}, {-3, -6, -25, 12, 25, 0, 8, 21, -1, -1, -1},
      {-3, -6, -23, 16, 25, -4, 2, 2, -30, 13, 15, -7, 22, 0, 8, 30, 112, 113, -5, 3, 0, 12, 29, 111, -1, 1, 264,
      29, 111, -1, 0, 8, 30, 112, 113, -1},
      {-3, -9, -25, 18, 25, -4, 0, 0, -25, 18, 12, -7, 23, 0, 8, 32, 116, -1, 0, 268, 31, 114, 115, -1},
      {-3, -6, -25, 12, 25, -4, 0, -3, -14, 16, 15, -7, 24, 0, 2056, 34, 117, 118, 2, 2188, 36, 119, -1, 0, 2056,
      37, 120, -1, -1},
      {-3, -6, -25, 16, 25, -4, 15, 0, -15, 16, 15, -7, 25, 0, 2056, 39, 122, -1, 2, 2188, 40, 123, -1, 0, 2056,
      25, 109, 110, -1}, {-3, -6, -25, 12, 25, 2, 8, 10, 99, 100, -1},
      {-3, -6, -25, 12, 25, 3, 8, 12, 101, 102, -1}, {0, 2048, 10, 101, 102, 0, 2048, 14, 103, 104, -1},
      {-3, -6, -25, 12, 25, 0, 2056, 10, 101, 102, -3, -10, -20, 20, 20, 0, 2056, 14, 103, 104, -1},
      {-3, -10, -10, 20, 10, 0, 2048, 14, 103, 104, -1}, {-3, -10, -20, 20, 20, 0, 2056, 14, 103, 104, -1},
      {4, 0, 15, 105, -1, -1}, {0, 0, 15, 105, -1, 0, 0, 21, -1, -1, 0, 0, 1, 87, -1, -1},
      {0, 0, 10, 99, 100, 0, 0, 12, 101, 102, -1},
      {0, 0, 12, 101, 102, 0, 0, 14, 103, 104, 0, 0, 15, 105, -1, -1}, {-1},
      {-3, -6, -25, 12, 25, -4, 14, -1, -30, 14, 32, -7, 29, 0, 2048, 43, 126, 127, 0, 2060, 45, 129, 85, 0, 2060,
      45, 129, 86, 0, 2056, 45, 129, -1, -1},
      {-3, -6, -25, 12, 25, 2, 8, 50, 130, 131, 0, 24, 51, 132, 133, 3, 8, 51, 132, 133, 0, 8, 1, 87, -1, -1},
      {-3, -3, -25, 10, 25, -4, 2, 10, -30, 13, 30, -7, 16, 0, 8, 42, 124, -1, 2, 1164, 42, 124, 82, 0, 8, 42,
      124, 83, 0, 8, 42, 124, 84, 1, 8, 42, 124, -1, -1}, {-3, -6, -25, 25, 25, 0, 2056, 52, 134, 135, -1},
      {-3, -4, -20, 23, 23, -4, 16, -6, -18, 17, 17, -7, 26, 0, 2056, 52, 134, 135, 0, 2060, 53, 136, 137, 0,
      2060, 53, 136, 137, 0, 2060, 53, 136, 137, -4, 16, -6, -23, 25, 25, -7, 275, 0, 2060, 54, 138, 139, -1},
      {-3, -6, -20, 35, 20, -4, 2, 10, -25, 24, 15, -7, 28, 0, 8, 55, -1, -1, 0, 12, 57, 140, 141, 0, 8, 57, 140,
      141, -3, -6, -20, 12, 20, 0, 8, 21, -1, -1, -1},
      {-3, -10, -25, 20, 25, -4, 2, -18, -32, 36, 32, -7, 30, 1, 0, 58, 59, -1, 0, 652, 58, 60, 70, 0, 652, 58,
      61, 71, 0, 652, 58, 62, 72, 0, 652, 58, 63, 73, 0, 652, 58, 64, 74, 0, 652, 58, 65, 75, 0, 652, 58, 66, 76,
      0, 652, 58, 67, 77, 0, 652, 58, 68, 78, 0, 652, 58, 69, 79, -1},
      {-3, -15, -10, 30, 20, -4, 13, -10, -8, 20, 16, -7, 16, 0, 12, 80, -1, -1, -2, 0}, {0, 0, 81, -1, -1, -1},
      {-3, -10, -24, 17, 24, 0, 2056, 24, 109, 110, -1}},
      {{0, 0, 5, -1, -1, 0, 0, 6, -1, -1, -1}, {0, 0, 7, 13, -1, -1}, {0, 0, 2, -1, -1, 0, 0, 3, 9, 10, -1},
      {0, 0, 0, -1, -1, 0, 0, 1, 11, 12, -1}}};

  // Per character: input bit, sequence length, key codes newest first, 65535 terminator.
  public static final int[][][] comboTable = {{{256, 3, 53, 53, 65535}, {512, 3, 52, 52, 65535}, {1024, 4, 51, 57, 65535},
      {2048, 4, 54, 57, 65535}, {4096, 4, 57, 57, 65535}, {8192, 5, 57, 48, 57, 65535}},
      {{256, 3, 53, 53, 65535}, {512, 3, 52, 52, 65535}, {1024, 4, 51, 57, 65535}, {2048, 4, 54, 57, 65535},
      {4096, 4, 57, 57, 65535}, {8192, 5, 57, 48, 57, 65535}},
      {{256, 3, 53, 53, 65535}, {512, 3, 52, 52, 65535}, {1024, 4, 51, 57, 65535}, {2048, 4, 54, 57, 65535},
      {4096, 4, 57, 57, 65535}, {8192, 5, 57, 48, 57, 65535}}};

  // Per attack id: standing command, standing state, airborne command, airborne state, unused, spark type.
  public static final int[][] counterTable = {{13, 14, 15, 18, 0, 0}, {13, 15, 15, 18, 0, 0}, {16, 16, 16, 18, 0, 0},
      {17, 16, 17, 18, 0, 2}, {18, 23, 19, 18, 0, 0}, {13, 15, 15, 18, 0, 2}, {17, 17, 17, 19, 0, 2},
      {16, 17, 16, 19, 0, 2}, {13, 14, 13, 14, 0, 3}, {17, 16, 17, 18, 0, 3}, {13, 15, 16, 18, 0, 0},
      {14, 17, 14, 19, 0, 0}, {20, 14, 20, 14, 0, 0}, {13, 14, 16, 18, 0, 0}, {17, 17, 17, 19, 0, 0},
      {22, 19, 22, 19, 0, 0}, {13, 15, 15, 19, 0, 0}};

  /**
   * The record store is set up before loadRecords, so record 1 always exists to read; play starts
   * at state 0 with no ranking row highlighted.
   */
  public BattleCanvas(GameMidlet game)
  {
    this.game = game;
    setFullScreenMode(true);
    initLists();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    screenState = 0;
    originX = 0;
    originY = 0;
    initRecordStore();
    loadRecords();
    highlightRow = -1;
  }

  /**
   * Starts the tick loop on a new thread; each call creates another thread.
   */
  synchronized void startThread()
  {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Clears the thread reference.
   */
  synchronized void stopThread()
  {
    gameThread = null;
  }

  /**
   * Tick loop: wait 140 ms, give this tick the last press, update, then request a repaint.
   * pressedKey keeps its value until the next tick, so the paint that follows sees the same press.
   */
  public void run()
  {
    while (true)
    {
      try
      {
        Thread.sleep(140);
      }
      catch (Exception e)
      {
      }
      // Taking the pending press and zeroing it makes every press a one-tick event; held keys are
      // tracked separately in lastKeyCode.
      synchronized (this)
      {
        pressedKey = pendingKey;
        pendingKey = 0;
      }
      updateGame();
      repaint();
      frameCounter++;
    }
  }

  /**
   * Turns soft-key commands into key codes for the next tick: OK or the alternate becomes -20
   * (select), Back becomes -21, and anything else is ignored.
   */
  public synchronized void commandAction(Command command, Displayable displayable)
  {
    if (command != cmdOk && command != cmdAlt)
    {
      if (command == cmdBack) {
        pendingKey = -21;
      }
    }
    else
    {
      pendingKey = -20;
    }
  }

  /**
   * When the canvas becomes visible again during a fight, opens the pause overlay with its cursors
   * reset, so the fight stays frozen until the player resumes.
   */
  public void showNotify()
  {
    if (screenState == 15 && !paused) {
      onMenuEnter();
      paused = true;
      menuCursor = 0;
      subCursor = 0;
    }
  }

  /**
   * One simulation step, called by run before each repaint.
   */
  public synchronized void updateGame()
  {
    // Select during a fight opens the pause overlay. The key is consumed here, so the overlay's
    // own key handling in paint does not also act on it.
    if (pressedKey == -20 && screenState == 15 && !paused) {
      onMenuEnter();
      paused = true;
      menuCursor = 0;
      subCursor = 0;
      subCursorRow = 0;
      pressedKey = 0;
      playSound(2);
    }
    // While paused nothing advances; the overlays read keys inside paint.
    if (paused) {
      return;
    }
    elapsedFrames++;
    tickCounter++;
    // Input is built in order: record this tick's press, map keys to bits, add completed combos,
    // then let the AI add its bits.
    recordInputHistory();
    inputBits[0] = 0;
    inputBits[1] = 0;
    readInputFlags();
    matchCombos();
    updateInputs();
    // Input lock during the round-start banner and after a knockout: the fighters receive no
    // input.
    if (inputLocked) {
      inputBits[0] = 0;
      inputBits[1] = 0;
    }
    // The draw, attacker and hitter lists are rebuilt from scratch by the handlers on every tick.
    actorCount = 0;
    attackerCount = 0;
    hitterCount = 0;
    // Behaviours run first, then side keeping, then body push-apart, then hit resolution, so hits
    // are tested at the pushed-apart positions.
    updateBattlers();
    updateFacingSwap();
    resolveBodyOverlap();
    resolveHits();
    if (score > 999999) {
      score = 999999;
    }
    // Handlers add meter without checking, so it is capped here once per tick.
    if (fighterMeter[playerSlot] > 42) {
      fighterMeter[playerSlot] = 42;
    }
    if (fighterMeter[enemySlot] > 42) {
      fighterMeter[enemySlot] = 42;
    }
  }

  /**
   * Draws the current screen and also advances the menu and match state machine, so transitions
   * happen at repaint rate. Timed screens count menuCursor down once per paint.
   */
  public synchronized void paint(Graphics g)
  {
    String text = "";
    g.setFont(font);
    // Every screen starts from a cleared canvas.
    clearScreen(g);
    switch (screenState)
    {
    // First paint: a blank frame, then the splash state loads the logo image.
    case 0:
      drawBlankScreen(g);
      screenState = 34;
      break;
    // Logo: menuCursor starts at 30. While the count is 15 or more one large region of the title
    // image is shown, below 15 four smaller regions, and below zero the title screen is prepared.
    case 2:
      drawBlankScreen(g);
      menuCursor--;
      if (menuCursor < 0) {
        screenState = 3;
        break;
      }
      if (menuCursor < 15) {
        drawImageClipped(g, images[13], 6, 10, 0, 124, 49, 51);
        drawImageClipped(g, images[13], 6, 71, 49, 160, 70, 11);
        drawImageClipped(g, images[13], 78, 53, 49, 124, 47, 36);
        drawImageClipped(g, images[13], 48, 92, 49, 171, 74, 13);
        break;
      }
      drawImageClipped(g, images[13], 5, 30, 0, 54, 120, 70);
      break;
    // Resets the cursors once before the title screen, so stale menu values never carry over.
    case 3:
      menuCursor = 0;
      subCursor = 0;
      subCursorRow = 0;
      screenState = 4;
      break;
    // Title screen: the prompt blinks on even frames, and any key frees the title image and moves
    // on to the menu setup.
    case 4:
      drawImageClipped(g, images[13], 16, 20, 0, 0, 95, 54);
      drawImageClipped(g, images[13], 104, 85, 0, 177, 13, 5);
      drawImageClipped(g, images[13], 6, 100, 0, 184, 115, 8);
      g.setColor(16777215);
      if ((frameCounter & 1) == 0) {
        drawTextClipped(g, GameMidlet.messages[0], 60, 75, 17);
      }
      if (pressedKey != 0) {
        drawLoadingScreen(g);
        screenState = 5;
        releaseAllImages();
      }
      break;
    // If a new ranking was just recorded, the ranking screen is shown instead of the main menu;
    // both load the shared menu images.
    case 5:
      menuCursor = 0;
      subCursor = 0;
      subCursorRow = 0;
      if (highlightRow >= 0) {
        playSound(1);
        screenState = 10;
        loadImagesForState();
        break;
      }
      playSound(3);
      screenState = 6;
      loadImagesForState();
      break;
    // Main menu: up and down wrap over five rows, and select branches to mode select, options, the
    // extra menu, rankings or exit.
    case 6:
      if (pressedKey == -1) menuCursor--;
      if (pressedKey == -6) menuCursor++;
      if (menuCursor < 0) menuCursor = 4;
      if (menuCursor > 4) menuCursor = 0;
      drawMenuFrame(g);
      // Rows are drawn 24 pixels apart, while the selector arrows step 25 per row.
      for (int i = 0; i < 5; i++) drawMenuItemSel(g, GameMidlet.mainMenuItems[i], 64, -3 + i * 24 + 5, 17, i, 16776960);
      drawSelectorIcons(g, menuCursor * 25 + 5);
      if (pressedKey == -20) {
        switch (menuCursor)
        {
        case 0:
          playSound(2);
          screenState = 7;
          break;
        case 1:
          playSound(1);
          screenState = 9;
          break;
        case 2:
          playSound(2);
          screenState = 11;
          menuCursor = 0;
          break;
        case 3:
          playSound(1);
          screenState = 10;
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
    // Mode select: row 0 story, row 1 survival, row 2 training; Back returns to the main menu.
    case 7:
      if (pressedKey == -1) menuCursor--;
      if (pressedKey == -6) menuCursor++;
      if (menuCursor < 0) menuCursor = 2;
      if (menuCursor > 2) menuCursor = 0;
      drawMenuFrame(g);
      for (int i = 0; i < 3; i++) drawMenuItemSel(g, GameMidlet.modeMenuItems[i], 64, 27 + i * 25, 17, i, 16776960);
      drawSelectorIcons(g, menuCursor * 25 + 30);
      if (pressedKey == -21) {
        playSound(3);
        menuCursor = 0;
        screenState = 6;
      }
      if (pressedKey == -20) {
        playSound(2);
        switch (menuCursor)
        {
        case 0:
          matchMode = 0;
          screenState = 19;
          streak = 0;
          break;
        case 1:
          matchMode = 1;
          // A nonzero saved survival streak offers the continue prompt instead of a fresh run.
          if (saveData[15] != 0)
          {
            screenState = 29;
            break;
          }
          screenState = 19;
          streak = 0;
          // A fresh survival run starts the player at full health, 75.
          carriedHp[0] = 75;
          break;
        case 2:
          // Training starts with the dummy standing still (strategy 1), the meter option off, and
          // no health refill pending.
          matchMode = 3;
          screenState = 19;
          aiStrategy = 1;
          fullMeter = 0;
          refillDelay[0] = 0;
          refillDelay[1] = 0;
          refilling[0] = false;
          refilling[1] = false;
          break;
        default:
          break;
        }
        menuCursor = 0;
      }
      break;
    // Practice: the move list is drawn over a live fighter. The AI and hit resolution only run in
    // state 15, so nothing can be hit here.
    case 8:
      {
        // Back leaves practice. All slots are flagged, so updateBattlers frees them on its next
        // pass, and any pending flash is cancelled.
        if (pressedKey == -21) {
          screenState = 5;
          releaseAllImages();
          markAllDone();
          drawLoadingScreen(g);
          flashing = false;
          return;
        }
        // Left steps back one page. Rows 0 and 1 are shared pages and row 2 is the character's own
        // page; stepping before row 0 switches to the previous character and reloads.
        if (pressedKey == -2 && (subCursor != 0 || subCursorRow != 0))
        {
          subCursorRow--;
          if (subCursorRow < 0) {
            subCursor--;
            subCursorRow = 2;
            restartPractice(g);
            return;
          }
        }
        // Right mirrors left: past row 2 it moves to the next character's first page, and stops at
        // the last page of the last character.
        if (pressedKey == -5 && (subCursor != 2 || subCursorRow != 2))
        {
          subCursorRow++;
          if (subCursorRow > 2) {
            subCursor++;
            subCursorRow = 0;
            restartPractice(g);
            return;
          }
        }
        drawLine(g, 0, 101, screenWidth, 101, 16711680);
        drawLine(g, 0, 100, screenWidth, 100, 16777215);
        drawMenuFrame(g);
        drawFighters(g);
        g.setColor(16777215);
        int pageOffset = 0;
        if (subCursorRow == 2) pageOffset = subCursor * 7;
        for (int line = 0; line < 7; line++) drawTextClipped(g, GameMidlet.moveListLines[subCursorRow * 7 + line + pageOffset], 14, 2 + line * 16, 20);
        if (subCursorRow != 0 || subCursor != 0)
        {
          drawTextClipped(g, GameMidlet.moveListLines[35], 0, 90, 20);
        }
        if (subCursorRow != 2 || subCursor != 2) {
          drawTextClipped(g, GameMidlet.moveListLines[36], 94, 90, 20);
        }
        // Practice keeps the meter full, so supers can always be tried.
        fighterMeter[playerSlot] = 42;
        // Select cycles to the next character and puts the fighter back on the ground at x 30,
        // idle; 1966080 is 30 << 16.
        if (pressedKey == -20) {
          screenState = 33;
          releaseAllImages();
          drawLoadingScreen(g);
          subCursor++;
          if (subCursor > 2) subCursor = 0;
          fighterCmd[playerSlot] = 0;
          fighterState[playerSlot] = 0;
          fighterYFixed[playerSlot] = 6553600;
          fighterY[playerSlot] = 100;
          fighterPosFixed[playerSlot] = 1966080;
          fighterX[playerSlot] = 30;
          fighterKind[playerSlot] = subCursor;
        }
        break;
      }
    // Options: key 1 toggles saveData[12]. The AI skips half its decisions while it is 0, and
    // ranking entries store it in bit 16. Back saves it.
    case 9:
      if (pressedKey == 49) saveData[12] ^= 1;
      if (pressedKey == -21) {
        screenState = 6;
        saveRecords();
        playSound(3);
      }
      drawMenuFrame(g);
      g.setColor(16777215);
      drawMenuItemSel(g, GameMidlet.subMenuTitles[1], 64, 25, 17, 9, 16777215);
      drawMenuItemSel(g, GameMidlet.optionLabels[2], 14, 60, 20, 9, 16777215);
      drawMenuItemSel(g, GameMidlet.switchLabels[saveData[12]], 84, 60, 20, 9, 16777215);
      drawSelectorIcons(g, 25);
      break;
    // Rankings: five rows of the page chosen by subCursor * 5. Back clears the highlight.
    case 10:
      {
        if (pressedKey == -21) {
          playSound(3);
          screenState = 6;
          highlightRow = -1;
        }
        drawMenuFrame(g);
        g.setColor(16777215);
        int base = subCursor * 5;
        for (int row = 0; row < 5; row++) {
          g.setColor(16777215);
          drawTextClipped(g, GameMidlet.rankLabels[row], 6, 14 + row * 21, 20);
          // Entry layout: bits 24..31 give the character, whose portrait is image 7 + 2 *
          // character; bit 16 selects the option label; the low 16 bits are the streak.
          int entry = saveData[0 + row + base];
          fillRect(g, 31, 10 + row * 21, 20, 21, 16777215);
          drawImageClipped(g, images[7 + (entry >> 24 & 0xff) * 2], 32, 12 + row * 21, 0, 0, 18, 19);
          drawTextClipped(g, GameMidlet.switchLabels[entry >> 16 & 1], 52, 12 + row * 21, 20);
          drawTextClipped(g, new StringBuffer().append("").append(entry & 0xffff).toString(), 119, 14 + row * 21, 24);
          int lineColor;
          // The newly entered row's underline blinks on even frames.
          if (highlightRow == row && (frameCounter & 1) == 0) {
            lineColor = 16777215;
          } else {
            lineColor = 16760864;
          }
          drawLine(g, 7, 31 + row * 21, 118, 31 + row * 21, lineColor);
        }
        break;
      }
    // Extra menu: row 0 practice, row 1 help, row 2 about; Back returns to the main menu with row
    // 2 highlighted.
    case 11:
      drawMenuFrame(g);
      drawMenuItemSel(g, GameMidlet.subMenuTitles[0], 64, 27, 17, 0, 16776960);
      drawMenuItemSel(g, GameMidlet.subMenuTitles[2], 64, 52, 17, 1, 16776960);
      drawMenuItemSel(g, GameMidlet.subMenuTitles[3], 64, 77, 17, 2, 16776960);
      drawSelectorIcons(g, menuCursor * 25 + 30);
      if (pressedKey == -21) {
        menuCursor = 2;
        playSound(3);
        screenState = 6;
      }
      if (pressedKey == -1) menuCursor--;
      if (pressedKey == -6) menuCursor++;
      if (menuCursor < 0) menuCursor = 2;
      if (menuCursor > 2) menuCursor = 0;
      if (pressedKey == -20) {
        switch (menuCursor)
        {
        case 0:
          screenState = 33;
          // The practice dummy goes on list 1 with command 2, a handler that does nothing, so it
          // is never drawn or hit. The player goes on list 0 with full behaviour.
          enemySlot = spawnFighter(2, 1, 100, 0, 140, 100, 0);
          aiControlled[enemySlot] = 1;
          team[enemySlot] = 1;
          facing[enemySlot] = 1;
          fighterMeter[enemySlot] = 1;
          loadPushBox(0, enemySlot);
          playerSlot = spawnFighter(0, 0, 101, 0, 30, 100, 0);
          aiControlled[playerSlot] = 0;
          team[playerSlot] = 0;
          fighterMeter[playerSlot] = 0;
          facing[playerSlot] = 0;
          loadPushBox(0, playerSlot);
          cameraX = 0;
          prevCameraX = 0;
          inputLocked = false;
          // Opponent links are set both ways; handlers read opponentSlot to face, push and hit.
          opponentSlot[playerSlot] = enemySlot;
          opponentSlot[enemySlot] = playerSlot;
          releaseAllImages();
          drawLoadingScreen(g);
          subCursor = 0;
          subCursorRow = 0;
          return;
        case 1:
          subCursor = 0;
          playSound(1);
          screenState = 12;
          break;
        case 2:
          playSound(1);
          screenState = 13;
          break;
        default:
          break;
        }
        menuCursor = 0;
      }
      break;
    // Help: two pages of four lines, switched with left and right.
    case 12:
      if (pressedKey == -21) {
        menuCursor = 1;
        playSound(2);
        screenState = 11;
      }
      if (pressedKey == -5 && subCursor == 0) subCursor = 1;
      if (pressedKey == -2 && subCursor == 1) subCursor = 0;
      // Masking keeps subCursor in 0..1 whatever it held on entry.
      subCursor &= 1;
      drawMenuFrame(g);
      g.setColor(16777215);
      for (int i = 0; i < 4; i++) drawTextClipped(g, GameMidlet.helpLines[i + subCursor * 4], 9, 22 + i * 18, 20);
      if (subCursor == 0) {
        drawTextClipped(g, "->", 64, 100, 24);
      } else {
        drawTextClipped(g, "<-", 64, 100, 20);
      }
      drawTextClipped(g, GameMidlet.subMenuTitles[2], 64, 0, 17);
      drawSelectorIcons(g, 5);
      break;
    // About screen: static text; Back returns to the extra menu.
    case 13:
      if (pressedKey == -21) {
        menuCursor = 2;
        playSound(2);
        screenState = 11;
      }
      drawMenuFrame(g);
      g.setColor(16777215);
      drawTextClipped(g, GameMidlet.messages[16], 64, 0, 17);
      drawTextClipped(g, new StringBuffer().append("").append(GameMidlet.mainMenuItems[5]).toString(), 9, 20, 20);
      drawSelectorIcons(g, 5);
      drawTextClipped(g, GameMidlet.messages[2], 9, 37, 20);
      drawTextClipped(g, GameMidlet.messages[15], 64, 49, 20);
      drawTextClipped(g, GameMidlet.messages[3], 9, 66, 20);
      drawTextClipped(g, GameMidlet.messages[15], 64, 78, 20);
      drawTextClipped(g, GameMidlet.messages[4], 9, 99, 20);
      break;
    // Fight screen. Story and survival use the pause overlay; training uses its own overlay and
    // runs the health refill on each paint.
    case 15:
      drawStage(g);
      drawFighters(g);
      drawHealthBars(g);
      if (matchMode != 3) {
        drawPauseMenu(g);
        break;
      }
      drawOptionsMenu(g);
      regenerateFighter(playerSlot);
      regenerateFighter(enemySlot);
      break;
    // Round start: menuCursor counts down from 15. The banner shows while the count is 2..6; below
    // zero the fight begins, input unlocks and the banner image is freed.
    case 16:
      drawStage(g);
      drawFighters(g);
      drawHealthBars(g);
      menuCursor--;
      if (menuCursor > 1 && menuCursor < 7)
      {
        drawImageClipped(g, images[6], 43, 70, 0, 0, 42, 20);
      }
      if (menuCursor < 0) {
        elapsedFrames = 0;
        screenState = 15;
        inputLocked = false;
        releaseImage(6);
      }
      break;
    // Knockout: menuCursor starts at 100 from triggerKnockout. Once either fighter is back in
    // state 0, or the count falls below 30, it is clamped to 30, and the banner shows until the
    // count reaches 5.
    case 17:
      drawStage(g);
      drawFighters(g);
      drawHealthBars(g);
      menuCursor--;
      if (fighterState[playerSlot] == 0 || fighterState[enemySlot] == 0 || menuCursor < 30) {
        if (menuCursor > 30) menuCursor = 30;
        if (menuCursor > 5) {
          drawImageClipped(g, images[5], 43, 70, 0, 0, 41, 20);
        }
      }
      if (menuCursor < 0) {
        releaseImage(5);
        // Story matches go on to another round until one side has three wins; other modes end
        // after one knockout.
        if (koCount[0] < 3 && koCount[1] < 3 && matchMode == 0) {
          screenState = 22;
          break;
        }
        screenState = 23;
        // subCursor gets the winner's character, and subCursorRow the player's remaining health,
        // which is negative when the player lost.
        if (fighterHp[playerSlot] >= 0) {
          subCursor = fighterKind[playerSlot];
        } else {
          subCursor = fighterKind[enemySlot];
        }
        subCursorRow = fighterHp[playerSlot];
        enemyHpLast = fighterHp[enemySlot];
      }
      break;
    // Prepares the stage-select screen.
    case 18:
      screenState = 20;
      loadImagesForState();
      menuCursor = 0;
      break;
    // Character select: left and right wrap over three characters; select stores the choice and
    // goes to opponent setup.
    case 19:
      if (pressedKey == -21) {
        screenState = 7;
        menuCursor = 0;
      }
      if (pressedKey == -2) menuCursor--;
      if (pressedKey == -5) menuCursor++;
      if (menuCursor < 0) menuCursor = 2;
      if (menuCursor > 2) menuCursor = 0;
      if (pressedKey == -20) {
        playerChar = menuCursor;
        screenState = 26;
        break;
      }
      drawMenuFrame(g);
      drawCharacterSelect(g);
      break;
    // Stage select: the cursor skips entries whose carriedHp value is negative, and with no key
    // pressed it still steps off a negative entry.
    case 20:
      {
        if (pressedKey == -21) {
          screenState = 7;
          menuCursor = 0;
        }
        int step = 0;
        if (pressedKey == -1) step = -1;
        if (pressedKey == -6) step = 1;
        if (step == 0 && carriedHp[menuCursor] < 0) step = 1;
        do
        {
          menuCursor += step;
          if (menuCursor < 0) menuCursor = 2;
          if (menuCursor > 2) menuCursor = 0;
        }
        while (carriedHp[menuCursor] < 0);
        if (pressedKey == -20 && carriedHp[menuCursor] >= 0) {
          playerChar = menuCursor;
          screenState = 26;
          break;
        }
        drawStageSelect(g);
        g.setColor(16777215);
        drawTextClipped(g, new StringBuffer().append(GameMidlet.messages[9]).append(streak).toString(), 110, 0, 24);
        for (int i = 0; i < 3; i++) {
          drawRect(g, 39, 42 + i * 32, 77, 7, 16777215);
          // Each bar is the stored value in pixels, up to 75 inside a 77-pixel frame.
          fillRect(g, 40, 43 + i * 32, carriedHp[i], 5, 16776960);
        }
        break;
      }
    // Match setup: enemy and player are spawned on list 0, so both run full behaviour every tick,
    // and paired as opponents. It then falls through to the round reset.
    case 21:
      playSound(4);
      enemySlot = spawnFighter(0, 0, 100, enemyChar, 118, 100, 0);
      aiControlled[enemySlot] = 1;
      team[enemySlot] = 1;
      fighterMeter[enemySlot] = 0;
      loadPushBox(enemyChar, enemySlot);
      playerSlot = spawnFighter(0, 0, 101, playerChar, 58, 100, 0);
      aiControlled[playerSlot] = 0;
      team[playerSlot] = 0;
      fighterMeter[playerSlot] = 0;
      loadPushBox(playerChar, playerSlot);
      opponentSlot[playerSlot] = enemySlot;
      opponentSlot[enemySlot] = playerSlot;
      // falls through
    case 22:
      // Round reset: input locked, fighters repositioned, camera centred at (176 - 128) / 2 = 24,
      // and a 15-paint round-start countdown.
      leftSwapped = false;
      inputLocked = true;
      resetBattlers();
      cameraX = (176 - screenWidth) / 2;
      menuCursor = 15;
      screenState = 16;
      loadImagesForState();
      break;
    // Result: all slots are flagged for release, and a player win increments the streak.
    case 23:
      releaseAllImages();
      markAllDone();
      if (subCursorRow >= 0) {
        streak++;
        if (matchMode == 1) {
          // Survival carries health plus a time bonus into the next match. Example: a win with 40
          // health after 450 ticks gives (900 - 450) / 30 = 15, raised to the minimum 20, so the
          // next match starts at 60; the total is capped at 75.
          int bonus = (900 - elapsedFrames) / 30;
          if (bonus < 20) bonus = 20;
          carriedHp[0] = subCursorRow;
          carriedHp[0] += bonus;
          if (carriedHp[0] >= 75) carriedHp[0] = 75;
          screenState = 26;
          // Survival progress is saved after every win, so the continue prompt can resume it.
          saveData[14] = playerChar;
          saveData[15] = streak;
          saveData[16] = carriedHp[0];
          saveRecords();
          break;
        }
        screenState = 24;
        break;
      }
      screenState = 24;
      break;
    // Prepares the ending screen with a 100-paint countdown.
    case 24:
      screenState = 25;
      playSound(3);
      loadImagesForState();
      menuCursor = 100;
      break;
    // Ending: shows the winner's part of the ending image and advances after 100 paints or on
    // select.
    case 25:
      drawBackdrop(g);
      if (subCursor == 0) {
        drawImageClipped(g, images[14], 39, 3, 0, 0, 62, 85);
      } else if (subCursor == 1) {
        drawImageClipped(g, images[14], 39, 3, 62, 0, 76, 85);
      } else {
        drawImageClipped(g, images[14], 39, 4, 138, 0, 74, 85);
      }
      g.setColor(16777215);
      // A won story run with at least two wins shows the final text; otherwise two lines are shown
      // for the character.
      if (matchMode == 0 && subCursorRow >= 0 && streak >= 2) {
        drawTextClipped(g, GameMidlet.endingTexts[subCursor], 9, 100, 20);
      } else {
        drawTextClipped(g, GameMidlet.endingLines[subCursor * 2], 9, 90, 20);
        drawTextClipped(g, GameMidlet.endingLines[subCursor * 2 + 1], 9, 106, 20);
      }
      menuCursor--;
      if (menuCursor >= 0 && pressedKey != -20) {
        break;
      }
      // A story win with fewer than two wins goes on to the next opponent; any other outcome goes
      // to the 40-paint game-over screen.
      if (subCursorRow >= 0) {
        if (streak >= 2) {
          menuCursor = 40;
          screenState = 28;
        } else {
          screenState = 26;
        }
      } else {
        menuCursor = 40;
        screenState = 28;
      }
      releaseAllImages();
      break;
    // Story opponents come from a per-character list indexed by streak. Other modes roll 0..255:
    // below 82 picks character 0, below 164 character 1, otherwise 2, which is 82, 82 and 92
    // chances in 256.
    case 26:
      if (matchMode == 0) {
        enemyChar = GameMidlet.storyOpponents[playerChar][streak];
      } else if (!keepEnemy) {
        int roll = random.nextInt() & 0xff;
        if (roll < 82) {
          enemyChar = 0;
        } else if (roll < 164) {
          enemyChar = 1;
        } else {
          enemyChar = 2;
        }
      }
      playSound(3);
      // Round wins are reset for the new match, and the versus screen lasts 20 paints.
      koCount[0] = 0;
      koCount[1] = 0;
      menuCursor = 20;
      screenState = 27;
      loadImagesForState();
      break;
    // Versus screen; in survival it also shows the current streak.
    case 27:
      if (matchMode == 1) {
        g.setColor(16777215);
        drawTextClipped(g, new StringBuffer().append(GameMidlet.messages[9]).append(streak).toString(), 110, 10, 24);
      }
      drawLine(g, 4, 30, 120, 30, 16777215);
      drawLine(g, 4, 100, 120, 100, 16777215);
      fillRect(g, 14, 50, 20, 21, 16777215);
      drawImageClipped(g, images[7 + playerChar * 2], 15, 51, 0, 0, 18, 19);
      fillRect(g, 94, 50, 20, 21, 16777215);
      // Each character has two portrait images, 7 + 2 * character and the next index; the player
      // uses the first and the enemy the second.
      drawImageClipped(g, images[7 + enemyChar * 2 + 1], 95, 51, 0, 0, 18, 19);
      g.setColor(16777215);
      drawTextClipped(g, GameMidlet.fighterNames[playerChar], 14, 80, 20);
      drawTextClipped(g, GameMidlet.fighterNames[enemyChar], 114, 80, 24);
      drawTextClipped(g, GameMidlet.messages[6], 64, 50, 17);
      menuCursor--;
      if (menuCursor >= 0 && pressedKey != -20) {
        break;
      }
      drawLoadingScreen(g);
      releaseAllImages();
      playSound(0);
      screenState = 21;
      break;
    // Game over: after 40 paints or select, endBattle records any ranking and returns to the menu
    // flow.
    case 28:
      g.setColor(16777215);
      drawTextClipped(g, GameMidlet.messages[5], 64, 60, 17);
      menuCursor--;
      if (menuCursor >= 0 && pressedKey != -20) {
        break;
      }
      drawLoadingScreen(g);
      releaseAllImages();
      endBattle(g);
      break;
    // Continue prompt: row 0 starts fresh and row 1 resumes; up or down toggles between the two.
    case 29:
      if (pressedKey == -1 || pressedKey == -6) {
        menuCursor++;
        menuCursor &= 1;
      }
      drawMenuFrame(g);
      drawSelectorIcons(g, menuCursor * 30 + 40);
      for (int i = 0; i < 2; i++) drawMenuItemSel(g, GameMidlet.messages[7 + i], 64, 40 + i * 30, 17, i, 16776960);
      if (pressedKey == -21) {
        menuCursor = 0;
        playSound(2);
        screenState = 7;
      }
      if (pressedKey == -20) {
        if (menuCursor == 0) {
          saveBlocked = false;
          if (matchMode == 1) {
            screenState = 19;
            streak = 0;
            carriedHp[0] = 75;
          } else {
            screenState = 18;
            streak = 0;
            carriedHp[0] = 75;
            carriedHp[1] = 75;
            carriedHp[2] = 75;
            continueSeconds = 75;
            keepEnemy = false;
          }
        } else {
          saveBlocked = false;
          if (matchMode == 1) {
            screenState = 30;
          } else {
            screenState = 18;
            streak = saveData[17];
            carriedHp[0] = saveData[18];
            // Stored values above 75 are treated as unavailable (-1), which the stage-select
            // cursor then skips.
            if (carriedHp[0] > 75) carriedHp[0] = -1;
            carriedHp[1] = saveData[19];
            if (carriedHp[1] > 75) carriedHp[1] = -1;
            carriedHp[2] = saveData[20];
            if (carriedHp[2] > 75) carriedHp[2] = -1;
            continueSeconds = 75;
            keepEnemy = false;
          }
        }
        menuCursor = 0;
      }
      break;
    // Continue summary: select restores the saved survival streak, health and character, then goes
    // to opponent setup.
    case 30:
      if (pressedKey == -21) {
        menuCursor = 0;
        screenState = 29;
      }
      if (pressedKey == -20) {
        streak = saveData[15];
        carriedHp[0] = saveData[16];
        // A saved health above 75 becomes -1, so the next match starts with a negative health bar.
        if (carriedHp[0] > 75) carriedHp[0] = -1;
        playerChar = saveData[14];
        screenState = 26;
      }
      drawMenuFrame(g);
      g.setColor(16777215);
      drawTextClipped(g, new StringBuffer().append(GameMidlet.messages[9]).append(saveData[15]).toString(), 64, 50, 20);
      fillRect(g, 24, 50, 20, 21, 16777215);
      drawImageClipped(g, images[7 + saveData[14] * 2], 25, 51, 0, 0, 18, 19);
      drawRect(g, 24, 80, 77, 7, 16777215);
      fillRect(g, 25, 81, saveData[16], 5, 16776960);
      break;
    case 31:
      if (pressedKey == -21) {
        menuCursor = 0;
        screenState = 29;
      }
      drawMenuFrame(g);
      break;
    // Practice reload: loads the chosen character's sheet, then shows practice on the next paint.
    case 33:
      screenState = 8;
      loadImage(0 + subCursor);
      drawMenuFrame(g);
      break;
    // Splash: blank frame, then the logo with a 30-paint countdown.
    case 34:
      drawBlankScreen(g);
      screenState = 2;
      menuCursor = 30;
      loadImagesForState();
      break;
    default:
      break;
    }
  }

  /**
   * Puts both fighters back at x 58 and 118, on the ground, idle and facing each other. Health
   * bars are full, except a survival player, who starts with the carried value in carriedHp[0].
   */
  public void resetBattlers()
  {
    fighterX[playerSlot] = 58;
    fighterPosFixed[playerSlot] = fighterX[playerSlot] << 16;
    fighterY[playerSlot] = 100;
    fighterYFixed[playerSlot] = 6553600;
    facing[playerSlot] = 0;
    fighterFlags[playerSlot] = 0;
    fighterCmd[playerSlot] = 0;
    fighterState[playerSlot] = 0;
    fighterX[enemySlot] = 118;
    fighterPosFixed[enemySlot] = fighterX[enemySlot] << 16;
    fighterY[enemySlot] = 100;
    fighterYFixed[enemySlot] = 6553600;
    facing[enemySlot] = 1;
    fighterFlags[enemySlot] = 0;
    fighterCmd[enemySlot] = 0;
    fighterState[enemySlot] = 0;
    if (matchMode == 1) {
      fighterHp[playerSlot] = carriedHp[0];
      fighterHpShadow[playerSlot] = carriedHp[0];
    } else {
      fighterHp[playerSlot] = 75;
      fighterHpShadow[playerSlot] = 75;
    }
    fighterHp[enemySlot] = 75;
    fighterHpShadow[enemySlot] = 75;
  }

  /**
   * Shared menu backdrop: black, a top band, white rules at y 20 and 94, a middle panel and a
   * bottom band.
   */
  public void drawMenuFrame(Graphics g)
  {
    fillRect(g, 0, 0, screenWidth, screenHeight, 0);
    fillRect(g, 0, 0, screenWidth, 20, 99);
    fillRect(g, 0, 20, screenWidth, 2, 16777215);
    fillRect(g, 0, 22, screenWidth, 72, 16672000);
    fillRect(g, 0, 94, screenWidth, 2, 16777215);
    fillRect(g, 0, 96, screenWidth, 20, 49);
  }

  /**
   * Coloured blocks behind the ending picture.
   */
  public void drawBackdrop(Graphics g)
  {
    fillRect(g, 0, 0, screenWidth, screenHeight, 0);
    fillRect(g, 0, 0, 72, 37, 3355647);
    fillRect(g, 0, 39, 72, 37, 13369344);
    fillRect(g, 0, 78, 72, 37, 13369599);
    fillRect(g, 75, 0, 25, 115, 16750848);
    fillRect(g, 102, 0, 75, 24, 16777215);
    fillRect(g, 102, 27, 75, 88, 13434675);
  }

  /**
   * Three portrait frames 30 pixels apart. The selected one gets an underline whose colour cycles
   * with the low two bits of frameCounter.
   */
  public void drawCharacterSelect(Graphics g)
  {
    for (int slot = 0; slot < 3; slot++) {
      int cursorColor = 16777215;
      int frameColor = 16711680;
      if (menuCursor == slot) {
        if ((frameCounter & 3) == 0) {
          cursorColor = 16776960;
        } else if ((frameCounter & 3) == 1) {
          cursorColor = 16777040;
        } else if ((frameCounter & 3) == 2) {
          cursorColor = 16777120;
        }
        int previousColor = cursorColor;
        fillRect(g, 4 + menuCursor * 30 + 20, 64, 25, 5, cursorColor);
        fillRect(g, 4 + menuCursor * 30 + 21, 63, 23, 7, cursorColor);
      }
      fillRect(g, 4 + slot * 30 + 20, 27, 25, 35, 16777215);
      fillRect(g, 4 + slot * 30 + 21, 28, 23, 33, 0);
    }
    drawImageClipped(g, images[16], 28, 29, portraitRects[0][0], portraitRects[0][1], portraitRects[0][2], portraitRects[0][3]);
    drawImageClipped(g, images[16], 56, 29, portraitRects[1][0], portraitRects[1][1], portraitRects[1][2], portraitRects[1][3]);
    drawImageClipped(g, images[16], 86, 29, portraitRects[2][0], portraitRects[2][1], portraitRects[2][2], portraitRects[2][3]);
    drawMenuItemSel(g, GameMidlet.fighterTitles[menuCursor], 64, 80, 17, menuCursor, 16776960);
    drawLine(g, 0, 78, screenWidth, 78, 16777215);
    drawLine(g, 0, 101, screenWidth, 101, 16777215);
    g.setColor(16777215);
    drawTextClipped(g, GameMidlet.moveListLines[35], 14, 80, 20);
    drawTextClipped(g, GameMidlet.moveListLines[36], 104, 80, 20);
  }

  /**
   * Switches practice to another character. State 33 loads its sheet on the next paint, and the
   * player is reset to idle on the ground at x 30 with fighterKind set to subCursor. Callers
   * return right after, since the images have just been freed.
   */
  public void restartPractice(Graphics g)
  {
    screenState = 33;
    releaseAllImages();
    drawLoadingScreen(g);
    fighterCmd[playerSlot] = 0;
    fighterState[playerSlot] = 0;
    fighterYFixed[playerSlot] = 6553600;
    fighterY[playerSlot] = 100;
    fighterPosFixed[playerSlot] = 1966080;
    fighterX[playerSlot] = 30;
    fighterKind[playerSlot] = subCursor;
  }

  /**
   * List of the three characters with portraits; the selected portrait's background cycles colour
   * like the character-select cursor.
   */
  public void drawStageSelect(Graphics g)
  {
    drawMenuFrame(g);
    for (int i = 0; i < 3; i++) {
      drawMenuItemSel(g, GameMidlet.fighterTitles[i], 34, 24 + i * 30, 20, i, 16776960);
      int color = 16777215;
      if (menuCursor == i) {
        if ((frameCounter & 3) == 0) {
          color = 16776960;
        } else if ((frameCounter & 3) == 1) {
          color = 16777040;
        } else if ((frameCounter & 3) == 2) {
          color = 16777120;
        }
      }
      fillRect(g, 10, 23 + i * 30, 22, 23, color);
      drawImageClipped(g, images[7 + i * 2], 12, 25 + i * 30, 0, 0, 18, 19);
    }
  }

  /**
   * Draws the two selector arrows at a row's y; x 19 and 99 bracket a centred item.
   */
  public void drawSelectorIcons(Graphics g, int y)
  {
    drawImageClipped(g, images[16], 19, 0 + y, 62, 0, 13, 13);
    drawImageClipped(g, images[16], 99, 0 + y, 62, 13, 13, 13);
  }

  /**
   * Does nothing; the ids passed are 0..4.
   */
  public void playSound(int sound)
  {
  }

  /**
   * Draws the stage background, flash effects, ground markers and mirror-match markers; it also
   * recomputes the camera each paint.
   */
  public void drawStage(Graphics g)
  {
    prevCameraX = cameraX;
    // Centres the view between the fighters. >> binds after + and -, so this is (xp + xe - 128) /
    // 2; e.g. 58 and 118 give 24. The result is then clamped to 0..48.
    cameraX = fighterX[playerSlot] + fighterX[enemySlot] - screenWidth >> 1;
    if (cameraX > 176 - screenWidth) {
      cameraX = 176 - screenWidth;
    } else if (cameraX < 0) {
      cameraX = 0;
    }
    // A flash replaces the background and markers for that frame; the fighters and HUD are still
    // drawn over it.
    if (flashing) {
      if (flashType == 0) {
        flashing = false;
        fillRect(g, 0, 28, screenWidth, screenHeight - 28, 16777215);
        return;
      }
      if (flashType == 1) {
        flashTimer--;
        if (flashTimer <= 0) flashing = false;
        if ((flashTimer & 1) != 0) {
          fillRect(g, 0, 28, screenWidth, screenHeight - 28, 255);
          return;
        }
      } else if (flashType == 2) {
        flashTimer--;
        if (flashTimer <= 0) flashing = false;
        if ((flashTimer & 1) != 0) {
          fillRect(g, 0, 28, screenWidth, screenHeight - 28, 16711680);
          return;
        }
        fillRect(g, 0, 28, screenWidth, screenHeight - 28, 16777215);
        return;
      }
    }
    drawImageClipped(g, images[4], 0, 28 + bgOffsetY, cameraX, 0,
      screenWidth, screenHeight - 28 - bgOffsetY);
    bgOffsetY = 0;
    // Ground marker from the effects sheet under each fighter: frame 8 when standing on the ground
    // (y 100), frame 14 when within 30 pixels above it, nothing higher.
    if (fighterY[playerSlot] == 100) {
      drawFrame(g, fighterX[playerSlot] - cameraX, 100, 3, 8, -1, -1, 0);
    }
    else if (fighterY[playerSlot] >= 70) {
      drawFrame(g, fighterX[playerSlot] - cameraX, 100, 3, 14, -1, -1, 0);
    }
    if (fighterY[enemySlot] == 100) {
      drawFrame(g, fighterX[enemySlot] - cameraX, 100, 3, 8, -1, -1, 0);
    }
    else if (fighterY[enemySlot] >= 70) {
      drawFrame(g, fighterX[enemySlot] - cameraX, 100, 3, 14, -1, -1, 0);
    }
    // When both sides use the same character, coloured bars under their feet tell them apart.
    if (fighterKind[playerSlot] == fighterKind[enemySlot]) {
      fillRect(g, fighterX[playerSlot] - cameraX - 6, 100, 12, 2, 255);
      fillRect(g, fighterX[enemySlot] - cameraX - 6, 100, 12, 2, 16711680);
    }
  }

  /**
   * Slots with fighterFlags bit 1 are drawn in screen space; all others are shifted by cameraX.
   * The y passed is fighterY, the feet position.
   */
  public void drawFighters(Graphics g)
  {
    // sort the draw list by depth
    for (int j = 0; j < actorCount - 1; j++) {
      // Ascending depth, so effects (102) and the latest attacker (101) end up drawn over the
      // rest.
      int lowest = j;
      for (int k = j + 1; k < actorCount; k++)
        if (depth[actors[lowest]] > depth[actors[k]]) lowest = k;
      if (j != lowest)
      {
        int swap = actors[j];
        actors[j] = actors[lowest];
        actors[lowest] = swap;
      }
    }
    for (int i = 0; i < actorCount; i++) {
      int slot = actors[i];
      int x = fighterX[slot];
      if ((fighterFlags[slot] & 1) == 0) {
        x -= cameraX;
      }
      drawFrame(g, x, fighterY[slot], fighterKind[slot], spriteMain[slot], spriteOverlay[slot], spriteExtra[slot], facing[slot]);
    }
  }

  /**
   * HUD: portraits, health bars with their draining damage segment, meters, round-win squares and
   * hit counters for both sides.
   */
  public void drawHealthBars(Graphics g)
  {
    fillRect(g, 0, 0, screenWidth, 28, 0);
    if (playerSlot >= 0 && enemySlot >= 0) {
      int hp = fighterHp[playerSlot];
      int shadow = fighterHpShadow[playerSlot];
      if (hp < 0) hp = 0;
      drawRect(g, 1, 1, 20, 21, 16777215);
      drawImageClipped(g, images[7 + playerChar * 2 + 0], 2, 2, 0, 0, 18, 19);
      drawRect(g, 20, 2, 77, 7, 16777215);
      // The player bar grows right from x 21, so 75 health fills the 77-pixel frame.
      fillRect(g, 21, 3, hp, 5, 16776960);
      // Red marks damage not yet drained; the shadow value drops by one per paint below until it
      // meets the bar.
      if (hp != shadow) {
        fillRect(g, 21 + hp, 3, shadow - hp, 5, 16711680);
      }
      drawRect(g, 5, screenHeight - 10, 44, 5, 16777215);
      int meter = fighterMeter[playerSlot];
      fillRect(g, 6 + meter, screenHeight - 9, 42 - meter, 3, 96);
      int meterColor = 49407;
      // A full meter (42) cycles through four colours with the low two bits of tickCounter.
      if (fighterMeter[playerSlot] == 42) {
        if ((tickCounter & 3) == 0) meterColor = 49407; else if ((tickCounter & 3) == 1) meterColor = 16711808; else if ((tickCounter & 3) == 2) meterColor = 16760848; else
          meterColor = 2162432;
      }
      fillRect(g, 6, screenHeight - 9, meter, 3, meterColor);
      fillRect(g, 6 + meter, screenHeight - 9, 42 - meter, 3, 96);
      g.setColor(16777215);
      // One square per round won.
      for (int win = 0; win < koCount[0]; win++) {
        fillRect(g, 1 + win * 6, 23, 5, 5, 255);
        drawRect(g, 1 + win * 6, 23, 5, 5, 16777215);
      }
      // The hit counter appears from two consecutive clean hits.
      if (hitStreak[0] >= 2) {
        drawShadowText(g, new StringBuffer().append("").append(hitStreak[0]).append(GameMidlet.messages[10]).toString(), 0, 28, 20, 65535);
      }
      if (fighterHpShadow[playerSlot] > fighterHp[playerSlot]) {
        fighterHpShadow[playerSlot]--;
      }
      int enemyHp = fighterHp[enemySlot];
      int enemyShadow = fighterHpShadow[enemySlot];
      if (enemyHp < 0) enemyHp = 0;
      drawRect(g, screenWidth - 21, 1, 20, 21, 16777215);
      drawImageClipped(g, images[7 + enemyChar * 2 + 1], screenWidth - 20, 2, 0, 0, 18, 19);
      drawRect(g, 31, 14, 77, 7, 16777215);
      // The enemy bar is anchored at its right end, x 107, so it shrinks toward that end as health
      // drops.
      fillRect(g, 107 - enemyHp, 15, enemyHp, 5, 16776960);
      if (enemyHp != enemyShadow) {
        fillRect(g, 107 - enemyShadow, 15, enemyShadow - enemyHp, 5, 16711680);
      }
      drawRect(g, 79, screenHeight - 10, 44, 5, 16777215);
      int enemyMeter = fighterMeter[enemySlot];
      fillRect(g, 80, screenHeight - 9, 42 - enemyMeter, 3, 96);
      int enemyMeterColor = 49407;
      if (fighterMeter[enemySlot] == 42) {
        if ((tickCounter & 3) == 0) enemyMeterColor = 49407; else if ((tickCounter & 3) == 1) enemyMeterColor = 16711808; else if ((tickCounter & 3) == 2) enemyMeterColor = 16760848; else
          enemyMeterColor = 2162432;
      }
      // The enemy meter fills leftward from x 122.
      fillRect(g, 122 - enemyMeter, screenHeight - 9, enemyMeter, 3, enemyMeterColor);
      g.setColor(16777215);
      for (int win = 0; win < koCount[1]; win++) {
        fillRect(g, 122 - win * 6, 23, 5, 5, 255);
        drawRect(g, 122 - win * 6, 23, 5, 5, 16777215);
      }
      if (hitStreak[1] >= 2) {
        drawShadowText(g, new StringBuffer().append("").append(hitStreak[1]).append(GameMidlet.messages[10]).toString(), 128, 28, 24, 65535);
      }
      if (fighterHpShadow[enemySlot] > fighterHp[enemySlot])
        fighterHpShadow[enemySlot]--;
    }
  }

  /**
   * Story and survival pause overlay; it both draws and reads keys, and returns at once when not
   * paused.
   */
  public void drawPauseMenu(Graphics g)
  {
    if (!paused) return;
    fillRect(g, 19, 32, 90, 64, 255);
    drawRect(g, 19, 32, 90, 64, 16777215);
    g.setColor(16777215);
    drawMenuItem(g, GameMidlet.pauseMenuItems[0], 64, 40, 17, 0);
    drawMenuItem(g, GameMidlet.pauseMenuItems[2], 64, 57, 17, 1);
    drawMenuItem(g, GameMidlet.pauseMenuItems[3], 64, 74, 17, 2);
    // subCursor 0 is the command list and 1 the move list; both showNotify and updateGame reset it
    // to 0 when the overlay opens.
    switch (subCursor) {
    case 0:
      if (pressedKey == -1) menuCursor--;
      if (pressedKey == -6) menuCursor++;
      if (menuCursor < 0) menuCursor = 2;
      if (menuCursor > 2) menuCursor = 0;
      if (pressedKey == -21) {
        playSound(4);
        paused = false;
      }
      // Select: row 1 resumes, row 2 quits through endBattle, row 0 opens the move list. subCursor
      // becomes menuCursor + 1, so after resuming it is left at 2 until the next pause resets it.
      if (pressedKey == -20) {
        if (menuCursor == 1) {
          playSound(4);
          paused = false;
        }
        if (menuCursor == 2) {
          endBattle(g);
          paused = false;
        }
        subCursor = menuCursor + 1;
      }
      break;
    case 1:
      {
        // Move list: Back returns to the command list; left and right step through rows 0..2
        // without wrapping.
        if (pressedKey == -21) {
          subCursor = 0;
        }
        fillRect(g, 4, 0, 120, 116, 0);
        drawRect(g, 4, 0, 120, 116, 16777215);
        if (pressedKey == -2 && subCursorRow != 0) {
          subCursorRow--;
          if (subCursorRow < 0) {
            subCursorRow = 0;
          }
        }
        if (pressedKey == -5 && subCursorRow != 2) {
          subCursorRow++;
          if (subCursorRow > 2) subCursorRow = 2;
        }
        g.setColor(16777215);
        int pageOffset = 0;
        // Row 2 shows the page of the character being played.
        if (subCursorRow == 2) pageOffset = playerChar * 7;
        for (int line = 0; line < 7; line++) {
          drawTextClipped(g, GameMidlet.moveListLines[subCursorRow * 7 + line + pageOffset], 14, 5 + line * 16, 20);
        }
        if (subCursorRow != 0) drawTextClipped(g, GameMidlet.moveListLines[35], 24, 110, 20);
        if (subCursorRow != 2) drawTextClipped(g, GameMidlet.moveListLines[36], 94, 110, 20);
        break;
      }
    default:
      break;
    }
  }

  /**
   * Training pause overlay with four rows: dummy behaviour, meter option, resume and quit.
   */
  public void drawOptionsMenu(Graphics g)
  {
    if (!paused) return;
    fillRect(g, 14, 32, 100, 80, 255);
    drawRect(g, 14, 32, 100, 80, 16777215);
    g.setColor(16777215);
    if (pressedKey == -1) menuCursor--;
    if (pressedKey == -6) menuCursor++;
    if (menuCursor < 0) menuCursor = 3;
    if (menuCursor > 3) menuCursor = 0;
    // Left and right on row 0 cycle aiStrategy through 0..5 with wrap-around; on row 1 either key
    // toggles fullMeter.
    if (menuCursor == 0) {
      if (pressedKey == -5) aiStrategy++;
      if (pressedKey == -2) aiStrategy--;
      if (aiStrategy < 0) aiStrategy = 5;
      if (aiStrategy > 5) aiStrategy = 0;
    }
    if (menuCursor == 1 && (pressedKey == -5 || pressedKey == -2)) {
      fullMeter ^= 1;
    }
    drawMenuItem(g, GameMidlet.trainingLabels[1], 34, 40, 17, 0);
    drawMenuItem(g, GameMidlet.trainingLabels[2], 34, 56, 17, 1);
    drawMenuItem(g, GameMidlet.pauseMenuItems[2], 64, 72, 17, 2);
    drawMenuItem(g, GameMidlet.pauseMenuItems[3], 64, 88, 17, 3);
    // Value labels are indexed by the setting, at index 5 + strategy and 3 + variant; -1 keeps
    // them from ever being highlighted.
    drawMenuItem(g, GameMidlet.trainingLabels[5 + aiStrategy], 80, 40, 17, -1);
    drawMenuItem(g, GameMidlet.trainingLabels[3 + fullMeter], 80, 56, 17, -1);
    if (pressedKey == -21) {
      playSound(4);
      paused = false;
    }
    if (pressedKey == -20) {
      if (menuCursor == 2) {
        playSound(4);
        paused = false;
      }
      if (menuCursor == 3) {
        endBattle(g);
        paused = false;
      }
    }
  }

  /**
   * Advances the 8-entry ring and stores this tick's press for whichever side the keypad drives,
   * when that side is human. The other side gets 0, so ticks without a press appear as gaps that
   * the combo scan skips.
   */
  public void recordInputHistory()
  {
    historyHead++;
    historyHead &= 7;
    inputHistoryP1[historyHead] = 0;
    if (aiControlled[playerSlot] == 0 && !poundHeld) {
      inputHistoryP1[historyHead] = pressedKey;
    }
    inputHistoryP2[historyHead] = 0;
    if (aiControlled[enemySlot] == 0 && poundHeld) {
      inputHistoryP2[historyHead] = pressedKey;
    }
  }

  /**
   * Turns recent presses into special-move bits. It searches from entry 5 down to 0, so later
   * entries (the super first) take priority, and stops at the first match for each side.
   */
  public void matchCombos()
  {
    // newest key first; idle frames are skipped, any other key breaks the sequence
    for (int combo = 5; combo >= 0; combo--) {
      // +8 keeps pos non-negative as it walks back; & 7 wraps it within the ring.
      int pos = historyHead + 8;
      int matched = 0;
      // The length counts history ticks examined, not keys. Example: {1024, 4, 51, 57} scans four
      // ticks for key 3 and, before it, key 9, so up to two idle ticks may fall around them.
      for (int step = 0; step < comboTable[fighterKind[playerSlot]][combo][1]; step++) {
        int key = inputHistoryP1[pos & 7];
        if (key == comboTable[fighterKind[playerSlot]][combo][2 + matched]) {
          matched++;
        } else if (key != 0) {
          break;
        }
        pos--;
      }
      // Success when the next expected entry is the terminator. For {256, 3, 53, 53}, newest-first
      // history 53, 0, 53 matches twice and finds 65535. History 53, 52, 53 stops at 52 with one
      // match and fails.
      if (comboTable[fighterKind[playerSlot]][combo][2 + matched] == 65535) {
        inputBits[0] |= comboTable[fighterKind[playerSlot]][combo][0];
        // Clearing the history stops the same presses from firing the move again on the next tick.
        for (int k = 0; k < inputHistoryP1.length; k++) inputHistoryP1[k] = 0;
        break;
      }
    }
    // Same search over the second side's history; it also picks the table row by
    // fighterKind[playerSlot], and all three character rows hold the same sequences.
    for (int combo = 5; combo >= 0; combo--) {
      int pos = historyHead + 8;
      int matched = 0;
      for (int step = 0; step < comboTable[fighterKind[playerSlot]][combo][1]; step++) {
        int key = inputHistoryP2[pos & 7];
        if (key == comboTable[fighterKind[playerSlot]][combo][2 + matched]) {
          matched++;
        }
        else if (key != 0) break;
        pos--;
      }
      if (comboTable[fighterKind[playerSlot]][combo][2 + matched] == 65535) {
        inputBits[1] |= comboTable[fighterKind[playerSlot]][combo][0];
        for (int k = 0; k < inputHistoryP1.length; k++) inputHistoryP2[k] = 0;
        return;
      }
    }
  }

  /**
   * At most one move bit per side per tick, first match winning. The held key gives walking (4
   * left, 5 right); otherwise the new press gives a hop (7, 8), punch (3), kick (6), EX (9) or
   * jump (1, 2). Holding 9 also sets the held-EX bit.
   */
  public void readInputFlags()
  {
    if (aiControlled[playerSlot] == 0 && !poundHeld) {
      if (lastKeyCode == 52) inputBits[0] |= 1;
      else if (lastKeyCode == 53) inputBits[0] |= 2;
      else if (pressedKey == 55) inputBits[0] |= 0x10;
      else if (pressedKey == 56) inputBits[0] |= 0x20;
      else if (pressedKey == 51) inputBits[0] |= 4;
      else if (pressedKey == 54) inputBits[0] |= 8;
      else if (pressedKey == 57) inputBits[0] |= 0x4000;
      else if (pressedKey == 49) inputBits[0] |= 0x40;
      else if (pressedKey == 50) inputBits[0] |= 0x80;
      if (lastKeyCode == 57) inputBits[0] |= 0x8000;
    }
    if (aiControlled[enemySlot] == 0 && poundHeld) {
      if (lastKeyCode == 52) inputBits[1] |= 1;
      else if (lastKeyCode == 53) inputBits[1] |= 2;
      else if (pressedKey == 55) inputBits[1] |= 0x10;
      else if (pressedKey == 56) inputBits[1] |= 0x20;
      else if (pressedKey == 51) inputBits[1] |= 4;
      else if (pressedKey == 54) inputBits[1] |= 8;
      else if (pressedKey == 57) inputBits[1] |= 0x4000;
      else if (pressedKey == 49) inputBits[1] |= 0x40;
      else if (pressedKey == 50) inputBits[1] |= 0x80;
      if (lastKeyCode == 57) inputBits[1] |= 0x8000;
    }
  }

  /**
   * Lets the AI add bits for any CPU side; it runs after keys and combos, so its bits join theirs.
   */
  public void updateInputs()
  {
    if (aiControlled[playerSlot] != 0) chooseAttack(playerSlot);
    if (aiControlled[enemySlot] != 0) chooseAttack(enemySlot);
  }

  /**
   * Training-only refill, called from paint: after damage a 50-paint delay runs, then health rises
   * by 2 per call until full.
   */
  public void regenerateFighter(int slot)
  {
    if (matchMode != 3) return;
    int side = team[slot];
    if (!refilling[side])
    {
      // Damage shows as the shadow still draining. A new delay starts only when no earlier one is
      // counting.
      if (fighterHp[slot] != fighterHpShadow[slot] && refillDelay[side] == 0)
      {
        refillDelay[side] = 50;
      }
      if (refillDelay[side] > 0) {
        refillDelay[side]--;
        if (refillDelay[side] == 0)
          refilling[side] = true;
      }
    }
    else {
      // Example: from 35 it takes 20 calls to reach 75, where the refill stops and the shadow
      // snaps to the bar.
      fighterHp[slot] += 2;
      if (fighterHp[slot] > fighterHpShadow[slot]) {
        fighterHpShadow[slot] = fighterHp[slot];
      }
      if (fighterHp[slot] >= 75) {
        fighterHp[slot] = 75;
        fighterHpShadow[slot] = 75;
        refilling[side] = false;
      }
    }
    if (fullMeter != 0 && fighterMeter[slot] != 42)
    {
      fighterMeter[slot] = 42;
    }
  }

  /**
   * Adds at most one group of INPUT_ bits per tick for a CPU fighter, only during the fight (state
   * 15). Checks in order: training strategies, keep guarding, react to an enemy projectile, keep
   * dashing, a random skip, anti-air special, react to a threat, then a random action weighted by
   * distance.
   */
  public void chooseAttack(int slot)
  {
    int side = team[slot];
    int rival = opponentSlot[slot];
    int distance = absValue(fighterX[slot] - fighterX[rival]);
    if (screenState != 15) return;
    // Training strategies: 1 does nothing, 2 jumps right, 3 punches, 4 jumps when grounded and
    // punches in the air, 5 guards against threats within 50 pixels by holding away. 0 falls
    // through to normal play.
    if (matchMode == 3) {
      if (aiStrategy == 1) return;
      if (aiStrategy == 2) {
        inputBits[side] |= 0x80;
        return;
      }
      if (aiStrategy == 3) {
        inputBits[side] |= 4;
        return;
      }
      if (aiStrategy == 4) {
        if (fighterY[slot] == 100) inputBits[side] |= 0x80; else {
          inputBits[side] |= 4;
        }
        return;
      }
      if (aiStrategy == 5) {
        if (distance <= 50 && (fighterFlags[slot] & 0x40) != 0) {
          if (fighterX[slot] - fighterX[rival] <= 0) inputBits[side] |= 1; else
            inputBits[side] |= 2;
        }
        return;
      }
    }
    // Already guarding (state 8) while still threatened: keep holding away, which is left when
    // facing right.
    if (fighterState[slot] == 8 && (fighterFlags[slot] & 0x40) != 0) {
      if (facing[slot] == 0) inputBits[side] |= 1; else
        inputBits[side] |= 2;
      return;
    }
    // An enemy projectile on list 1 within 40 pixels while grounded: guard if already guarding,
    // otherwise half the time guard, a quarter of the time hop toward it, and a quarter guard or
    // use special 2 for character 2.
    for (int other = teamHead[1]; other != -1; other = nextSlot[other]) {
      if ((fighterFlags[other] & 0x20) != 0 && team[slot] != team[other] && absValue(fighterX[slot] - fighterX[other]) <= 40 && fighterY[slot] == 100) {
        if (fighterState[slot] == 8) {
          if (facing[slot] == 0) inputBits[side] |= 1; else
            inputBits[side] |= 2;
          return;
        }
        int roll = random.nextInt();
        if (facing[slot] == 0) {
          switch (roll & 3) {
          case 0:
          case 1:
            inputBits[side] |= 1;
            return;
          case 2:
            inputBits[side] |= 0x20;
            return;
          case 3:
            if (fighterKind[slot] == 2) inputBits[side] |= 0x800; else
              inputBits[side] |= 1;
            return;
          default:
            break;
          }
        } else {
          switch (roll & 3) {
          case 0:
          case 1:
            inputBits[side] |= 2;
            return;
          case 2:
            inputBits[side] |= 0x10;
            return;
          case 3:
            if (fighterKind[slot] == 2) inputBits[side] |= 0x800; else
              inputBits[side] |= 2;
            return;
          default:
            break;
          }
        }
      }
    }
    // While dashing (state 5) and still 60 or more away, three times in four keep holding forward.
    if (fighterState[slot] == 5 && distance >= 60 && (random.nextInt() & 3) != 0)
    {
      if (facing[slot] == 0) inputBits[side] |= 2; else
        inputBits[side] |= 1;
      return;
    }
    // With saveData[12] at 0 the AI passes on half of the remaining decisions.
    if (saveData[12] == 0 && (random.nextInt() & 1) != 0) return;
    // The rival is airborne by at least 10 pixels: one time in eight, use the character's special
    // (1, 2 or 3 for characters 0, 1, 2).
    if (fighterY[rival] <= 90 && (random.nextInt() & 7) == 0)
    {
      if (fighterKind[slot] == 0) inputBits[side] |= 0x400; else if (fighterKind[slot] == 1) inputBits[side] |= 0x800; else {
        inputBits[side] |= 0x1000;
      }
      return;
    }
    // Threatened: of eight outcomes, two guard, one hops back, one hops forward; the rest fall
    // through to the distance-based choice.
    if ((fighterFlags[slot] & 0x40) != 0) {
      int roll = random.nextInt();
      if (facing[slot] == 0) {
        switch (roll & 7) {
        case 0:
        case 1:
          inputBits[side] |= 1;
          return;
        case 2:
          inputBits[side] |= 0x10;
          return;
        case 3:
          inputBits[side] |= 0x20;
          return;
        default:
          break;
        }
      } else {
        switch (roll & 7) {
        case 0:
        case 1:
          inputBits[side] |= 2;
          return;
        case 2:
          inputBits[side] |= 0x20;
          return;
        case 3:
          inputBits[side] |= 0x10;
          return;
        default:
          break;
        }
      }
    }
    int roll = random.nextInt();
    // Within 40 pixels, of sixteen outcomes: punch 3, kick 3, each special 2, hop left 1, hop
    // right 1, backstep 1, jump back 1.
    if (distance <= 40)
    {
      switch (roll & 0xf) {
      case 0:
      case 1:
      case 2:
        inputBits[side] |= 4;
        return;
      case 3:
      case 4:
      case 5:
        inputBits[side] |= 8;
        return;
      case 6:
      case 7:
        inputBits[side] |= 0x400;
        return;
      case 8:
      case 9:
        inputBits[side] |= 0x800;
        return;
      case 10:
      case 11:
        inputBits[side] |= 0x1000;
        return;
      case 12:
        inputBits[side] |= 0x10;
        return;
      case 13:
        inputBits[side] |= 0x20;
        return;
      case 14:
        if (facing[slot] == 0) inputBits[side] |= 0x200; else
          inputBits[side] |= 0x100;
        return;
      case 15:
        if (facing[slot] == 0) inputBits[side] |= 0x40; else
          inputBits[side] |= 0x80;
        return;
      default:
        break;
      }
    } else if (distance <= 70) {
      switch (roll & 0xf) {
      case 0:
      case 1:
      case 2:
      case 3:
        if (facing[slot] == 0) inputBits[side] |= 2; else
          inputBits[side] |= 1;
        return;
      case 4:
        inputBits[side] |= 0x10;
        return;
      case 5:
        inputBits[side] |= 0x20;
        return;
      case 6:
        if (facing[slot] == 0) inputBits[side] |= 0x80; else
          inputBits[side] |= 0x40;
        return;
      case 7:
        inputBits[side] |= 0x400;
        return;
      case 8:
        inputBits[side] |= 0x800;
        return;
      case 9:
        inputBits[side] |= 0x1000;
        return;
      case 10:
        inputBits[side] |= 0x2000;
        return;
      default:
        break;
      }
    } else {
      // Beyond 70 pixels, of eight: walk forward 2, dash 1, jump forward 2, special 1 for
      // characters other than 0, and 2 nothing.
      switch (roll & 7) {
      case 0:
      case 1:
        if (facing[slot] == 0) inputBits[side] |= 2; else
          inputBits[side] |= 1;
        return;
      case 2:
        if (facing[slot] == 0) inputBits[side] |= 0x100; else
          inputBits[side] |= 0x200;
        return;
      case 3:
      case 4:
        if (facing[slot] == 0) inputBits[side] |= 0x80; else
          inputBits[side] |= 0x40;
        return;
      case 5:
        if (fighterKind[slot] != 0) inputBits[side] |= 0x400;
        return;
      default:
        break;
      }
    }
  }

  /**
   * Leaves a battle for the menu flow: frees images and flags every slot, then, unless
   * saveBlocked, inserts the streak into the top-five table for modes 1 and 2.
   */
  public void endBattle(Graphics g)
  {
    onMenuEnter();
    drawLoadingScreen(g);
    releaseAllImages();
    playSound(3);
    screenState = 5;
    markAllDone();
    if (saveBlocked) {
      return;
    }
    int base = 0;
    // Story and training runs are never ranked.
    if (matchMode != 0 && matchMode != 3) {
      int rank;
      for (rank = 0; rank < 5; rank++) {
        int entry = saveData[0 + base + rank];
        // The run goes above an entry with a lower streak, or an equal one when the option is on
        // and that entry's bits 16..23 are not exactly 1. No such row leaves the table unchanged.
        if ((entry & 0xffff) < streak || (entry & 0xffff) == streak && saveData[12] != 0 && (entry & 0xff0000) != 65536)
        {
          break;
        }
      }
      int moved = 0;
      if (rank < 5) {
        // shift lower entries down to make room for the new one
        for (int k = 3; k >= rank; k--) {
          int index = 0 + base + k;
          saveData[index + 1] = saveData[index];
        }
        // Example: streaks 9, 7, 5, 3, 1 and a run of 6 give rank 2. The bottom-up shift turns the
        // table into 9, 7, 5, 5, 3, so nothing is overwritten before it is copied, and the insert
        // makes 9, 7, 6, 5, 3.
        int index = 0 + base + rank;
        saveData[index] = streak;
        // Packs the option at bit 16 and, in survival, the character at bit 24, matching the
        // ranking screen's decoding.
        saveData[index] |= saveData[12] << 16;
        if (matchMode == 1) {
          saveData[index] |= playerChar << 24;
        }
        // The new row is highlighted, and state 5 then routes to the ranking screen.
        highlightRow = rank;
        saveRecords();
        return;
      }
      highlightRow = -1;
      return;
    }
  }

  /**
   * Command 0, standing: turns toward the opponent and tries specials, then dash or backstep, then
   * basic moves; the first that accepts the input wins. Standing is hittable but not attacking.
   */
  public int actionIdle()
  {
    faceOpponent();
    loadActorFrame();
    int input = inputBits[team[cur]];
    if (!trySpecialAction(input) && !tryDashAction(input))
      tryMoveAction(input);
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 1, walking: re-checks input every tick; when no move accepts it, the fighter returns
   * to standing.
   */
  public int actionWalk()
  {
    loadActorFrame();
    faceOpponent();
    int input = inputBits[team[cur]];
    if (!trySpecialAction(input) && !tryDashAction(input) && !tryMoveAction(input))
    {
      fighterState[cur] = 0;
      fighterCmd[cur] = 0;
      loadActorFrame();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 2, grounded punch: plays out and stands when the script ends. Frames with the cancel
   * bit (256) let a special input interrupt it.
   */
  public int actionPunch()
  {
    loadActorFrame();
    standAtEnd();
    if ((stateFlags[cur] & 0x100) != 0 && trySpecialAction(inputBits[team[cur]])) {
      queueHitter();
      queueActor();
      return 0;
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 3, kick: same handling as the punch; only the script differs.
   */
  public int actionKick()
  {
    return actionPunch();
  }

  /**
   * Command 4, hop: moves at the hop speed until the script ends, then stands.
   */
  public int actionHop()
  {
    loadActorFrame();
    if ((stateFlags[cur] & 1) != 0) {
      fighterState[cur] = 0;
      fighterCmd[cur] = 0;
      loadActorFrame();
    } else {
      stepX();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 5, jump: applies gravity and flight. Punch or kick switch to the air attack (command
   * 9, state 12 or 13) keeping momentum. Character 1's EX needs at least 20 pixels of height and
   * character 2's at least 30. Landing goes to state 9, command 6.
   */
  public int actionJump()
  {
    fighterVelY[cur] += fighterAccY[cur];
    loadActorFrame();
    int input = inputBits[team[cur]];
    if ((input & 4) != 0) {
      fighterAccX[cur] = 0;
      fighterCmd[cur] = 9;
      fighterState[cur] = 12;
      loadActorFrame();
      applyVelocity();
    } else if ((input & 8) != 0) {
      fighterAccX[cur] = 0;
      fighterCmd[cur] = 9;
      fighterState[cur] = 13;
      loadActorFrame();
      applyVelocity();
    } else if ((input & 0x4000) != 0 && fighterKind[cur] == 1 && fighterY[cur] <= 80) {
      fighterCmd[cur] = 49;
      fighterState[cur] = 34;
      loadActorFrame();
      applyVelocity();
    } else if ((input & 0x4000) != 0 && fighterKind[cur] == 2 && fighterY[cur] <= 70) {
      // Down 15 and forward 11 pixels per tick, with no acceleration.
      setMoveVelocity(983040, 0, 720896, 0);
      fighterCmd[cur] = 54;
      fighterState[cur] = 28;
      loadActorFrame();
    } else {
      applyVelocity();
    }
    landOnGround();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 6, landing recovery: plays the landing frames, then stands.
   */
  public int actionLanding()
  {
    loadActorFrame();
    standAtEnd();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 7, dash: keeps moving while the forward direction is held; otherwise it ends in the
   * recovery state 9.
   */
  public int actionDash()
  {
    loadActorFrame();
    int input = inputBits[team[cur]];
    if (facing[cur] == 0 && (input & 2) != 0 || facing[cur] == 1 && (input & 1) != 0)
    {
      stepX();
    } else {
      fighterState[cur] = 9;
      fighterCmd[cur] = 6;
      loadActorFrame();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 8, backstep: a short hop whose horizontal acceleration is moved by moveParams column 9
   * each tick; touching the ground returns straight to standing.
   */
  public int actionBackstep()
  {
    fighterVelY[cur] += fighterAccY[cur];
    fighterVelX[cur] += fighterAccX[cur];
    if (fighterAccX[cur] >= 0) fighterAccX[cur] -= GameMidlet.moveParams[fighterKind[cur]][9]; else
      fighterAccX[cur] += GameMidlet.moveParams[fighterKind[cur]][9];
    applyVelocity();
    loadActorFrame();
    if (fighterY[cur] >= 100) {
      fighterYFixed[cur] = 6553600;
      fighterY[cur] = 100;
      fighterState[cur] = 0;
      fighterCmd[cur] = 0;
      loadActorFrame();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 9, air attack: continues the arc, zeroing horizontal motion once the speed is within
   * one acceleration step of zero; landing ends it in state 9.
   */
  public int actionJumpAttack()
  {
    fighterVelX[cur] += fighterAccX[cur];
    fighterVelY[cur] += fighterAccY[cur];
    if (absValue(fighterVelX[cur]) <= absValue(fighterAccX[cur]))
    {
      fighterVelX[cur] = 0;
      fighterAccX[cur] = 0;
    }
    applyVelocity();
    loadActorFrame();
    landOnGround();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 24: the same arc as command 9, plus character 2's dive from at least 30 pixels up.
   */
  public int actionLandAir()
  {
    fighterVelX[cur] += fighterAccX[cur];
    fighterVelY[cur] += fighterAccY[cur];
    if (absValue(fighterVelX[cur]) <= absValue(fighterAccX[cur]))
    {
      fighterVelX[cur] = 0;
      fighterAccX[cur] = 0;
    }
    applyVelocity();
    loadActorFrame();
    if ((inputBits[team[cur]] & 0x4000) != 0 && fighterKind[cur] == 2 && fighterY[cur] <= 70) {
      setMoveVelocity(983040, 0, 720896, 0);
      fighterCmd[cur] = 54;
      fighterState[cur] = 28;
      loadActorFrame();
    }
    landOnGround();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 21, guarding while holding back near a threat: slides out the guard push, and drops
   * the guard as soon as the threat bit is gone or back is released.
   */
  public int actionGuard()
  {
    decayVelocityX();
    stepX();
    // before is read after stepX, so the difference below is only the correction clampToStage made
    // at the edge.
    int before = fighterPosFixed[cur];
    int other = opponentSlot[cur];
    // carry the pushed opponent along when clamped at the screen edge
    if (clampToStage(cur) && (fighterFlags[cur] & 8) != 0) {
      fighterPosFixed[other] += fighterPosFixed[cur] - before;
      fighterX[other] = fighterPosFixed[other] >> 16;
    }
    loadActorFrame();
    int input = inputBits[team[cur]];
    int target = opponentSlot[cur];
    // Bit 64 is cleared after every update and set again by a nearby attacker, so it reflects only
    // the last tick.
    if ((fighterFlags[cur] & 0x40) == 0) {
      fighterState[cur] = 0;
      fighterCmd[cur] = 0;
      loadActorFrame();
    }
    if (facing[cur] == 0 && (input & 1) == 0) {
      fighterState[cur] = 0;
      fighterCmd[cur] = 0;
      loadActorFrame();
    }
    if (facing[cur] == 1 && (input & 2) == 0) {
      fighterState[cur] = 0;
      fighterCmd[cur] = 0;
      loadActorFrame();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 11, lying down: ends the opponent's hit count. When the script ends the fighter gets
   * up, unless knocked out (health below 0), in which case it stays down. It is never queued as a
   * hitter, so it cannot be hit.
   */
  public int actionLyingDown()
  {
    hitStreak[team[opponentSlot[cur]]] = 0;
    loadActorFrame();
    if ((stateFlags[cur] & 1) != 0 && fighterHp[cur] >= 0)
    {
      fighterState[cur] = 21;
      fighterCmd[cur] = 12;
      loadActorFrame();
    }
    queueActor();
    return 0;
  }

  /**
   * Command 12, getting up: not hittable. Input may start any move; if none starts, the earlier
   * facing is kept while still in the get-up state 21.
   */
  public int actionGetUp()
  {
    loadActorFrame();
    standAtEnd();
    int previousFacing = facing[cur];
    faceOpponent();
    int input = inputBits[team[cur]];
    if (!trySpecialAction(input) && !tryDashAction(input))
      tryMoveAction(input);
    if (fighterState[cur] == 21)
      facing[cur] = previousFacing;
    queueActor();
    return 0;
  }

  /**
   * Command 10, hit stop: the fighter is frozen and its animation paused until linkedSlot runs
   * out, then savedCmd resumes.
   */
  public int actionHitStop()
  {
    // Every input seen during the freeze is buffered and replayed on release, which is what allows
    // moves to link after a hit.
    savedState[cur] |= inputBits[team[cur]];
    // Example: a defender set to 2 stays frozen for two ticks and resumes on the third; an
    // attacker set to 1 resumes on the second.
    linkedSlot[cur]--;
    if (linkedSlot[cur] < 0) {
      fighterCmd[cur] = savedCmd[cur];
      inputBits[team[cur]] = savedState[cur];
      // The resumed command runs in this same tick through dispatchCmd, except command 10 itself,
      // which only clamps to the screen.
      if (fighterCmd[cur] != 10) {
        return dispatchCmd();
      }
      clampToStage(cur);
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 13, grounded hit reaction: slides out the knockback and stands when the script ends,
   * carrying the attacker along if pinned at the screen edge.
   */
  public int actionSlide()
  {
    decayVelocityX();
    stepX();
    int before = fighterPosFixed[cur];
    int other = opponentSlot[cur];
    if (clampToStage(cur) && (fighterFlags[cur] & 8) != 0) {
      fighterPosFixed[other] += fighterPosFixed[cur] - before;
      fighterX[other] = fighterPosFixed[other] >> 16;
    }
    loadActorFrame();
    standAtEnd();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 14 uses the same airborne handling as command 16.
   */
  public int actionAir()
  {
    return actionArcAir();
  }

  /**
   * Command 15: airborne hit reaction that lands on its feet (state 9).
   */
  public int actionArcJump()
  {
    fighterVelY[cur] += fighterAccY[cur];
    fighterVelX[cur] += fighterAccX[cur];
    // Moves the horizontal acceleration by 49152, 0.75 pixel in 16.16: down when zero or positive,
    // up when negative.
    if (fighterAccX[cur] < 0)
      fighterAccX[cur] += 49152;
    else
      fighterAccX[cur] -= 49152;
    applyVelocity();
    loadActorFrame();
    landOnGround();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 16: airborne hit reaction that lands into lying down via landLyingDown.
   */
  public int actionArcAir()
  {
    fighterVelY[cur] += fighterAccY[cur];
    fighterVelX[cur] += fighterAccX[cur];
    if (fighterAccX[cur] < 0)
      fighterAccX[cur] += 49152;
    else
      fighterAccX[cur] -= 49152;
    applyVelocity();
    loadActorFrame();
    landLyingDown();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 17, launched: while rising, gravity shrinks by 49152 per tick, so the rise lasts
   * longer; it lands into lying down.
   */
  public int actionLaunch()
  {
    fighterVelY[cur] += fighterAccY[cur];
    fighterVelX[cur] += fighterAccX[cur];
    if (fighterVelY[cur] < 0) {
      fighterAccY[cur] -= 49152;
    }
    applyVelocity();
    loadActorFrame();
    landLyingDown();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 18, bounce: falls straight down and, on reaching the ground, rebounds with its
   * vertical speed reversed into command 23, shaking the background by 2.
   */
  public int actionBounce()
  {
    fighterVelY[cur] += fighterAccY[cur];
    stepY();
    loadActorFrame();
    if (fighterY[cur] >= 100) {
      bgOffsetY = 2;
      fighterY[cur] = 100;
      fighterYFixed[cur] = 6553600;
      fighterState[cur] = 20;
      fighterCmd[cur] = 23;
      loadActorFrame();
      fighterVelY[cur] = -fighterVelY[cur];
    }
    queueActor();
    return 0;
  }

  /**
   * Command 23: falls straight down and lies down on landing.
   */
  public int actionFallDown()
  {
    fighterVelY[cur] += fighterAccY[cur];
    stepY();
    loadActorFrame();
    if (fighterY[cur] >= 100) {
      fighterY[cur] = 100;
      fighterYFixed[cur] = 6553600;
      fighterState[cur] = 20;
      fighterCmd[cur] = 11;
      loadActorFrame();
    }
    queueActor();
    return 0;
  }

  /**
   * Command 19, spiked: on landing it is sent down at 8 pixels per tick with gravity 4 into the
   * bounce. The bounce adds gravity before reversing, so it rises at 12 pixels per tick: -(524288
   * + 262144).
   */
  public int actionSpiked()
  {
    fighterVelY[cur] += fighterAccY[cur];
    applyVelocity();
    loadActorFrame();
    if (fighterY[cur] >= 100) {
      fighterYFixed[cur] = 6553600;
      fighterY[cur] = 100;
      fighterState[cur] = 20;
      fighterCmd[cur] = 18;
      fighterVelY[cur] = 524288;
      fighterAccY[cur] = 262144;
      loadActorFrame();
    }
    queueActor();
    return 0;
  }

  /**
   * Command 20, caught by a throw: stays put while the thrower is in states 30 to 32. After that
   * it takes the airborne knockback arc (command 16), moving backwards from the way it faces.
   */
  public int actionThrown()
  {
    if (fighterState[opponentSlot[cur]] != 30 && fighterState[opponentSlot[cur]] != 31 && fighterState[opponentSlot[cur]] != 32) {
      fighterVelY[cur] = -917504;
      fighterAccY[cur] = 393216;
      if (facing[cur] != 0) {
        fighterVelX[cur] = 786432;
        fighterAccX[cur] = -131072;
      } else {
        fighterVelX[cur] = -786432;
        fighterAccX[cur] = 131072;
      }
      fighterCmd[cur] = 16;
      fighterState[cur] = 16;
    }
    loadActorFrame();
    queueActor();
    return 0;
  }

  /**
   * Command 22 uses the same airborne handling as command 16.
   */
  public int actionAirTumble()
  {
    return actionArcAir();
  }

  /**
   * Command 30, a rising special: it attacks only while moving up or at the peak; once falling it
   * drops straight down and lands in state 9.
   */
  public int actionAirAttack()
  {
    fighterVelY[cur] += fighterAccY[cur];
    if (fighterVelY[cur] >= 0) {
      fighterVelX[cur] = 0;
    }
    applyVelocity();
    loadActorFrame();
    landOnGround();
    if (fighterVelY[cur] <= 0) {
      queueAttacker();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 31: a ballistic arc with horizontal acceleration, attacking the whole way and landing
   * into recovery state 33.
   */
  public int actionAirMove()
  {
    fighterVelY[cur] += fighterAccY[cur];
    fighterVelX[cur] += fighterAccX[cur];
    applyVelocity();
    loadActorFrame();
    landAfterAirAttack();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 32, first part of character 0's chain special. A punch at any time sets buffer bit 2,
   * and the next frame with the trigger bit (16) continues into state 28, command 33.
   */
  public int actionComboPunch()
  {
    loadActorFrame();
    standAtEnd();
    if ((inputBits[team[cur]] & 4) != 0) {
      fighterFlags[cur] |= 2;
    }
    if ((stateFlags[cur] & 0x10) != 0 && (fighterFlags[cur] & 2) != 0) {
      fighterState[cur] = 28;
      fighterCmd[cur] = 33;
      fighterFlags[cur] &= ~2;
      loadActorFrame();
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 33: a buffered kick on a trigger frame starts the next part: state 29, command 34, up
   * 11 and forward 4 pixels per tick with gravity 4.
   */
  public int actionComboKick()
  {
    loadActorFrame();
    standAtEnd();
    if ((inputBits[team[cur]] & 8) != 0) {
      fighterFlags[cur] |= 2;
    }
    if ((stateFlags[cur] & 0x10) != 0 && (fighterFlags[cur] & 2) != 0) {
      fighterState[cur] = 29;
      fighterCmd[cur] = 34;
      fighterFlags[cur] &= ~2;
      loadActorFrame();
      fighterVelY[cur] = -720896;
      fighterAccY[cur] = 262144;
      if (facing[cur] == 0) {
        fighterVelX[cur] = 262144;
      } else {
        fighterVelX[cur] = -262144;
      }
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 34: airborne part of the chain. A buffered EX on a trigger frame starts the final
   * rising hit (state 30, command 35, up 13, gravity 6); otherwise landing goes to state 33.
   */
  public int actionRise()
  {
    fighterVelY[cur] += fighterAccY[cur];
    applyVelocity();
    loadActorFrame();
    landAfterAirAttack();
    if ((inputBits[team[cur]] & 0x4000) != 0) {
      fighterFlags[cur] |= 2;
    }
    if ((stateFlags[cur] & 0x10) != 0 && (fighterFlags[cur] & 2) != 0) {
      fighterState[cur] = 30;
      fighterCmd[cur] = 35;
      fighterFlags[cur] &= ~2;
      loadActorFrame();
      fighterVelY[cur] = -851968;
      fighterAccY[cur] = 393216;
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 35: final rising hit; it attacks only while still rising and lands via state 33.
   */
  public int actionComboFinish()
  {
    fighterVelY[cur] += fighterAccY[cur];
    if (fighterVelY[cur] >= 0) {
      fighterVelX[cur] = 0;
    }
    applyVelocity();
    loadActorFrame();
    landAfterAirAttack();
    if (fighterVelY[cur] < 0) {
      queueAttacker();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 36, character 0's super rush. It continues while 9 stays held and the counter set to
   * 10 by trySpecialAction lasts, so at most eleven ticks, then switches to the finisher (state 32,
   * command 37).
   */
  public int actionRushHold()
  {
    loadActorFrame();
    linkedSlot[cur]--;
    int input = inputBits[team[cur]];
    if (linkedSlot[cur] < 0 || (input & 0x8000) == 0) {
      fighterCmd[cur] = 37;
      fighterState[cur] = 32;
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 37: plays the rush finisher, then stands.
   */
  public int actionRushEnd()
  {
    loadActorFrame();
    standAtEnd();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 40, character 1's projectile throw. On a trigger frame it spawns a list-1 projectile
   * running command 47, 8 pixels ahead, with a speed of 6 pixels per tick. The owner gets bit 16,
   * so no second one can be thrown while the first exists.
   */
  public int actionThrowProjectile()
  {
    loadActorFrame();
    if ((stateFlags[cur] & 0x10) != 0) {
      int projectile = spawnFighter(47, 1, 102, 1, fighterX[cur], fighterY[cur], 33);
      if (facing[cur] == 0) {
        fighterPosFixed[projectile] += 524288;
        fighterVelX[projectile] = 393216;
      } else {
        fighterPosFixed[projectile] -= 524288;
        fighterVelX[projectile] = -393216;
      }
      fighterX[projectile] = fighterPosFixed[projectile] >> 16;
      // The projectile keeps its owner in linkedSlot, and the cancel command 48 and state 33 in
      // savedCmd and savedState.
      linkedSlot[projectile] = cur;
      savedCmd[projectile] = 48;
      savedState[projectile] = 33;
      fighterFlags[cur] |= 0x10;
      fighterFlags[projectile] |= 0x20;
      facing[projectile] = facing[cur];
      team[projectile] = team[cur];
      opponentSlot[projectile] = opponentSlot[cur];
    }
    standAtEnd();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 47: flags its target as threatened each tick, so guarding and the AI react. It moves
   * by twice its velocity per tick, once here and once in stepX: 12 pixels at 393216.
   */
  public int actionProjectile()
  {
    int victim = opponentSlot[linkedSlot[cur]];
    fighterFlags[victim] |= 0x40;
    fighterPosFixed[cur] += fighterVelX[cur];
    stepX();
    loadActorFrame();
    queueAttacker();
    queueHitter();
    queueActor();
    // Freed once it leaves the screen window -20..140, which also lets the owner throw again.
    return releaseIfOffscreen();
  }

  /**
   * Command 48: a cancelled projectile frees at once and lets its owner throw again.
   */
  public int projectileRelease()
  {
    fighterFlags[linkedSlot[cur]] &= ~0x10;
    return 2;
  }

  /**
   * Command 41, character 1's lunge: a buffered punch continues on a trigger frame into state 28,
   * command 42, moving forward 13 pixels per tick and slowing by 4.
   */
  public int actionLungePunch()
  {
    decayVelocityX();
    stepX();
    loadActorFrame();
    standAtEnd();
    if ((inputBits[team[cur]] & 4) != 0) {
      fighterFlags[cur] |= 2;
    }
    if ((stateFlags[cur] & 0x10) != 0 && (fighterFlags[cur] & 2) != 0) {
      fighterState[cur] = 28;
      fighterCmd[cur] = 42;
      setMoveVelocity(0, 0, 851968, -262144);
      fighterFlags[cur] &= ~2;
      loadActorFrame();
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 42: a buffered kick continues into state 29, command 43: up 16 with gravity 8, forward
   * 16 slowing by 3.
   */
  public int actionLungeKick()
  {
    decayVelocityX();
    stepX();
    loadActorFrame();
    standAtEnd();
    if ((inputBits[team[cur]] & 8) != 0) {
      fighterFlags[cur] |= 2;
    }
    if ((stateFlags[cur] & 0x10) != 0 && (fighterFlags[cur] & 2) != 0) {
      fighterState[cur] = 29;
      fighterCmd[cur] = 43;
      setMoveVelocity(-1048576, 524288, 1048576, -196608);
      fighterFlags[cur] &= ~2;
      loadActorFrame();
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 43: airborne follow-up that attacks only while off the ground and stands when the
   * script ends.
   */
  public int actionDiveRecover()
  {
    fighterVelY[cur] += fighterAccY[cur];
    decayVelocityX();
    applyVelocity();
    loadActorFrame();
    standAtEnd();
    if (fighterY[cur] >= 100) {
      fighterYFixed[cur] = 6553600;
      fighterY[cur] = 100;
    }
    if (fighterY[cur] != 100) {
      queueAttacker();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 44, character 1's super: moves with decaying speed except on trigger frames, where it
   * holds its place.
   */
  public int actionSuperDash()
  {
    loadActorFrame();
    if ((stateFlags[cur] & 0x10) == 0) {
      decayVelocityX();
      stepX();
    }
    standAtEnd();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 45, throw hold. Each attack frame deals damage column 0 at once and drops a spark
   * between the two. When the script ends the thrower moves to the finish (state 32, command 46)
   * and the victim to state 22.
   */
  public int actionThrowHold()
  {
    loadActorFrame();
    if ((stateFlags[cur] & 1) != 0) {
      fighterState[cur] = 32;
      fighterCmd[cur] = 46;
      loadActorFrame();
      fighterState[opponentSlot[cur]] = 22;
    }
    if ((stateFlags[cur] & 4) != 0) {
      int target = opponentSlot[cur];
      // Adding the fixed positions and shifting by 17 gives their average in pixels, plus 3..6 at
      // random; e.g. 60 and 76 give 68, so 71..74. The spark y is 85..88.
      int sparkX = (fighterPosFixed[cur] + fighterPosFixed[target] >> 17) + ((random.nextInt() & 3) + 3);
      int sparkY = (random.nextInt() & 3) + 100 - 15;
      fighterHp[target] -= GameMidlet.damageTable[damageRow[cur]][0];
      spawnFighter(1, 1, 102, 3, sparkX, sparkY, 0);
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 46, throw finish. On its trigger frame the victim is launched (command 17, state 16)
   * and takes damage, plus streak / 4 for a CPU thrower. The knockout check follows and the
   * background shakes.
   */
  public int actionThrowFinish()
  {
    loadActorFrame();
    standAtEnd();
    if ((stateFlags[cur] & 0x10) != 0) {
      int thrower = cur;
      int target = opponentSlot[cur];
      fighterCmd[target] = 17;
      fighterState[target] = 16;
      setLaunchVelocity(target, -2097152, 589824, 393216, -32768);
      int bonus = 0;
      if (aiControlled[cur] == 1) {
        bonus = streak >> 2;
      }
      fighterHp[target] -= GameMidlet.damageTable[damageRow[cur]][0] + bonus;
      triggerKnockout(cur, target);
      // triggerKnockout leaves cur on the victim; the thrower is queued and walked on from.
      cur = thrower;
      bgOffsetY = 2;
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 49 uses the air-attack arc of command 9.
   */
  public int actionExJump()
  {
    return actionJumpAttack();
  }

  /**
   * Command 52, character 2's projectile: like command 40 but spawned 16 pixels higher, using the
   * third sheet's state 32, moving with command 58 and cancelling into command 59.
   */
  public int actionThrowProjectileHigh()
  {
    loadActorFrame();
    if ((stateFlags[cur] & 0x10) != 0) {
      int projectile = spawnFighter(58, 1, 102, 2, fighterX[cur], fighterY[cur] - 16, 32);
      if (facing[cur] == 0) {
        fighterPosFixed[projectile] += 524288;
        fighterVelX[projectile] = 393216;
      } else {
        fighterPosFixed[projectile] -= 524288;
        fighterVelX[projectile] = -393216;
      }
      fighterX[projectile] = fighterPosFixed[projectile] >> 16;
      linkedSlot[projectile] = cur;
      savedCmd[projectile] = 59;
      savedState[projectile] = 33;
      fighterFlags[cur] |= 0x10;
      fighterFlags[projectile] |= 0x20;
      facing[projectile] = facing[cur];
      team[projectile] = team[cur];
      opponentSlot[projectile] = opponentSlot[cur];
    }
    standAtEnd();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 58 moves like command 47.
   */
  public int actionProjectileAlt()
  {
    return actionProjectile();
  }

  /**
   * Command 59: plays the cancelled projectile's frames; when they end, it frees the slot and lets
   * the owner throw again.
   */
  public int actionReleaseLinked()
  {
    loadActorFrame();
    if ((stateFlags[cur] & 1) != 0) {
      fighterFlags[linkedSlot[cur]] &= ~0x10;
      return 2;
    }
    queueActor();
    return 0;
  }

  /**
   * Command 53: plays an attack script, then stands.
   */
  public int actionSpecialMove()
  {
    loadActorFrame();
    standAtEnd();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 51: a rising attack that switches to state 34 once it starts falling; it attacks only
   * while rising and lands into state 9.
   */
  public int actionRisingAttack()
  {
    fighterVelY[cur] += fighterAccY[cur];
    if (fighterVelY[cur] >= 0) {
      fighterState[cur] = 34;
      loadActorFrame();
    }
    applyVelocity();
    loadActorFrame();
    landOnGround();
    if (fighterVelY[cur] < 0) {
      queueAttacker();
    }
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 54, start of character 2's dive: when the script ends it continues into state 29,
   * command 55.
   */
  public int actionDiveStart()
  {
    loadActorFrame();
    if ((stateFlags[cur] & 1) != 0) {
      fighterState[cur] = 29;
      fighterCmd[cur] = 55;
      loadActorFrame();
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 55, dive: moves at its set velocity with no gravity. On reaching the ground it turns
   * to the opponent and plays the landing attack (state 30, command 56).
   */
  public int actionDive()
  {
    applyVelocity();
    loadActorFrame();
    if (fighterY[cur] >= 100) {
      fighterYFixed[cur] = 6553600;
      fighterY[cur] = 100;
      faceOpponent();
      fighterState[cur] = 30;
      fighterCmd[cur] = 56;
      loadActorFrame();
    }
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 56: plays the landing attack, then stands.
   */
  public int actionDiveLand()
  {
    loadActorFrame();
    standAtEnd();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 57, character 2's super: plays its attack script, then stands.
   */
  public int actionSuperMove()
  {
    loadActorFrame();
    standAtEnd();
    queueAttacker();
    queueHitter();
    queueActor();
    return 0;
  }

  /**
   * Command 2 on list 1: does nothing and queues nothing, so the slot is neither drawn nor hit.
   */
  public int actionVoid()
  {
    return 0;
  }

  /**
   * Command 1 on list 1, hit sparks: plays the effect once and asks to be freed when its script
   * ends.
   */
  public int actionEffect()
  {
    loadActorFrame();
    if ((stateFlags[cur] & 1) != 0) {
      return 2;
    }
    queueActor();
    return 0;
  }

  /**
   * Basic moves for cur from this tick's input bits. It returns false only when no basic move bit
   * is set, leaving the fighter as it was.
   */
  public boolean tryMoveAction(int input)
  {
    int kind = fighterKind[cur];
    int rival = opponentSlot[cur];
    int rivalState = fighterState[rival];
    int walkSpeed = GameMidlet.moveParams[kind][0];
    int hopSpeed = GameMidlet.moveParams[kind][5];
    int backSpeed = GameMidlet.moveParams[kind][1];
    int jumpForward = GameMidlet.moveParams[kind][3];
    int jumpUp = GameMidlet.moveParams[kind][2];
    int gravity = GameMidlet.moveParams[kind][4];
    // Whenever this fighter can act, the opponent's hit counter ends, even if no move is taken.
    hitStreak[team[opponentSlot[cur]]] = 0;
    // Moving away while threatened (bit 64) starts guarding: state 8, command 21, standing still.
    // Otherwise the fighter walks, back at backSpeed or forward at walkSpeed.
    if ((input & 1) != 0) {
      if (facing[cur] == 0) {
        if ((fighterFlags[cur] & 0x40) != 0) {
          fighterState[cur] = 8;
          fighterCmd[cur] = 21;
          fighterVelX[cur] = 0;
          fighterAccX[cur] = 0;
        } else {
          fighterState[cur] = 2;
          fighterCmd[cur] = 1;
          fighterVelX[cur] = -backSpeed;
        }
      } else {
        fighterState[cur] = 1;
        fighterCmd[cur] = 1;
        fighterVelX[cur] = -walkSpeed;
      }
      stepX();
    } else if ((input & 2) != 0) {
      if (facing[cur] == 0) {
        fighterState[cur] = 1;
        fighterCmd[cur] = 1;
        fighterVelX[cur] = walkSpeed;
      } else if ((fighterFlags[cur] & 0x40) != 0) {
        fighterState[cur] = 8;
        fighterCmd[cur] = 21;
        fighterVelX[cur] = 0;
        fighterAccX[cur] = 0;
      } else {
        fighterState[cur] = 2;
        fighterCmd[cur] = 1;
        fighterVelX[cur] = backSpeed;
      }
      stepX();
    } else if ((input & 4) != 0) {
      fighterState[cur] = 10;
      fighterCmd[cur] = 2;
      queueAttacker();
    } else if ((input & 8) != 0) {
      fighterState[cur] = 11;
      fighterCmd[cur] = 3;
      queueAttacker();
    } else if ((input & 0x20) != 0) {
      if (facing[cur] == 0) fighterState[cur] = 3; else {
        fighterState[cur] = 4;
      }
      fighterVelX[cur] = hopSpeed;
      fighterCmd[cur] = 4;
    } else if ((input & 0x10) != 0) {
      if (facing[cur] == 0) fighterState[cur] = 4; else {
        fighterState[cur] = 3;
      }
      fighterVelX[cur] = -hopSpeed;
      fighterCmd[cur] = 4;
      stepX();
    } else if ((input & 0x80) != 0) {
      // Jumps take the upward speed and gravity from moveParams; bit 128 jumps right and bit 64
      // left, whatever the facing.
      fighterState[cur] = 7;
      fighterVelX[cur] = jumpForward;
      fighterVelY[cur] = -jumpUp;
      fighterAccY[cur] = gravity;
      fighterCmd[cur] = 5;
      applyVelocity();
    } else {
      if ((input & 0x40) == 0) {
        return false;
      }
      fighterState[cur] = 7;
      fighterCmd[cur] = 5;
      fighterVelX[cur] = -jumpForward;
      fighterVelY[cur] = -jumpUp;
      fighterAccY[cur] = gravity;
      applyVelocity();
    }
    loadActorFrame();
    return true;
  }

  /**
   * Faces right (0) only when strictly left of the opponent; equal positions face left.
   */
  public void faceOpponent()
  {
    if (fighterPosFixed[cur] < fighterPosFixed[opponentSlot[cur]])
      facing[cur] = 0;
    else
      facing[cur] = 1;
  }

  /**
   * Moves cur in both axes and refreshes the integer copies; the vertical integer goes into
   * fighterY.
   */
  public void applyVelocity()
  {
    fighterYFixed[cur] += fighterVelY[cur];
    fighterY[cur] = fighterYFixed[cur] >> 16;
    fighterPosFixed[cur] += fighterVelX[cur];
    fighterX[cur] = fighterPosFixed[cur] >> 16;
  }

  public void stepX()
  {
    fighterPosFixed[cur] += fighterVelX[cur];
    fighterX[cur] = fighterPosFixed[cur] >> 16;
  }

  public void stepY()
  {
    fighterYFixed[cur] += fighterVelY[cur];
    fighterY[cur] = fighterYFixed[cur] >> 16;
  }

  /**
   * Handles the burst bits: 256 (rightward) is a dash when facing right and a backstep when facing
   * left, and 512 the reverse. Dashes move at once; backsteps start a short hop with drag and
   * gravity from moveParams columns 7, 8, 10 and 11.
   */
  public boolean tryDashAction(int input)
  {
    int kind = fighterKind[cur];
    int dashSpeed = GameMidlet.moveParams[kind][6];
    int backstepSpeed = GameMidlet.moveParams[kind][7];
    int backstepDrag = GameMidlet.moveParams[kind][8];
    int backstepLift = GameMidlet.moveParams[kind][10];
    int backstepGravity = GameMidlet.moveParams[kind][11];
    if ((input & 0x100) != 0) {
      if (facing[cur] == 0) {
        fighterState[cur] = 5;
        fighterCmd[cur] = 7;
        fighterVelX[cur] = dashSpeed;
        stepX();
      } else {
        fighterState[cur] = 6;
        fighterCmd[cur] = 8;
        fighterVelX[cur] = backstepSpeed;
        fighterAccX[cur] = -backstepDrag;
        fighterVelY[cur] = -backstepLift;
        fighterAccY[cur] = backstepGravity;
        applyVelocity();
      }
    } else {
      if ((input & 0x200) == 0) {
        return false;
      }
      if (facing[cur] == 0) {
        fighterState[cur] = 6;
        fighterCmd[cur] = 8;
        fighterVelX[cur] = -backstepSpeed;
        fighterAccX[cur] = backstepDrag;
        fighterVelY[cur] = -backstepLift;
        fighterAccY[cur] = backstepGravity;
        applyVelocity();
      } else {
        fighterState[cur] = 5;
        fighterCmd[cur] = 7;
        fighterVelX[cur] = -dashSpeed;
        stepX();
      }
    }
    queueAttacker();
    loadActorFrame();
    return true;
  }

  /**
   * Specials and super, checked in bit order 1024, 2048, 4096, 8192. Once a bit is found it
   * returns true even when the move could not start, e.g. a projectile already out or the meter
   * under 42, so lower-priority moves are skipped that tick. Each special adds 2 meter.
   */
  public boolean trySpecialAction(int input)
  {
    int kind = fighterKind[cur];
    if ((input & 0x400) != 0) {
      if (fighterKind[cur] == 0) {
        fighterCmd[cur] = 30;
        fighterState[cur] = 25;
        setMoveVelocity(-1310720, 393216, 262144, 0);
      } else if (fighterKind[cur] == 1) {
        if ((fighterFlags[cur] & 0x10) == 0) {
          fighterCmd[cur] = 40;
          fighterState[cur] = 26;
        }
      } else if ((fighterFlags[cur] & 0x10) == 0) {
        fighterCmd[cur] = 52;
        fighterState[cur] = 26;
      }
      fighterMeter[cur] += 2;
    } else if ((input & 0x800) != 0) {
      if (fighterKind[cur] == 0) {
        fighterCmd[cur] = 31;
        fighterState[cur] = 26;
        setMoveVelocity(-2490368, 917504, 917504, -126976);
      } else if (fighterKind[cur] == 1) {
        fighterCmd[cur] = 30;
        fighterState[cur] = 25;
        setMoveVelocity(-1310720, 393216, 262144, 0);
      } else {
        fighterCmd[cur] = 53;
        fighterState[cur] = 27;
      }
      fighterMeter[cur] += 2;
    } else if ((input & 0x1000) != 0) {
      if (fighterKind[cur] == 0) {
        fighterCmd[cur] = 32;
        fighterState[cur] = 27;
        // &= ~2 clears a stale follow-up from the buffer bit 2.
        fighterFlags[cur] &= ~2;
      } else if (fighterKind[cur] == 1) {
        fighterCmd[cur] = 41;
        fighterState[cur] = 27;
        fighterFlags[cur] &= ~2;
        setMoveVelocity(0, 0, 851968, -262144);
      } else {
        fighterCmd[cur] = 51;
        fighterState[cur] = 25;
        setMoveVelocity(-1441792, 393216, 262144, 0);
      }
      fighterMeter[cur] += 2;
    } else {
      if ((input & 0x2000) == 0) {
        return false;
      }
      // A super empties the meter and flashes the screen blue for four frames.
      if (fighterMeter[cur] >= 42) {
        if (fighterKind[cur] == 0) {
          fighterCmd[cur] = 36;
          fighterState[cur] = 31;
          linkedSlot[cur] = 10;
        }
        else if (fighterKind[cur] == 1) {
          fighterCmd[cur] = 44;
          fighterState[cur] = 30;
          setMoveVelocity(0, 0, 720896, -49152);
        } else {
          fighterCmd[cur] = 57;
          fighterState[cur] = 31;
        }
        fighterMeter[cur] = 0;
        flashing = true;
        flashType = 1;
        flashTimer = 4;
      }
    }
    queueAttacker();
    loadActorFrame();
    return true;
  }

  /**
   * Returns 2 to free a projectile that has left the screen window -20..140, clearing its owner's
   * projectile-out bit.
   */
  public int releaseIfOffscreen()
  {
    if (fighterX[cur] - cameraX > -20 && fighterX[cur] - cameraX < 140) {
      return 0;
    }
    fighterFlags[linkedSlot[cur]] &= ~0x10;
    return 2;
  }

  /**
   * Sets the opponent's threatened bit when within 50 pixels; queueAttacker calls it even on
   * frames without an attack bit.
   */
  public void markNearOpponent()
  {
    int other = opponentSlot[cur];
    if (absValue(fighterX[cur] - fighterX[other]) <= 50)
      fighterFlags[other] |= 0x40;
  }

  /**
   * Sets cur's velocity and acceleration, mirroring the horizontal pair when facing left so
   * positive values mean forward. Example: (-1310720, 393216, 262144, 0) is up 20, gravity 6,
   * forward 4 pixels per tick.
   */
  public void setMoveVelocity(int velY, int accY, int velX, int accX)
  {
    fighterVelY[cur] = velY;
    fighterAccY[cur] = accY;
    if (facing[cur] != 0) {
      velX = -velX;
      accX = -accX;
    }
    fighterVelX[cur] = velX;
    fighterAccX[cur] = accX;
  }

  /**
   * Returns to standing once the current script has ended (bit 1).
   */
  public void standAtEnd()
  {
    if ((stateFlags[cur] & 1) != 0) {
      fighterState[cur] = 0;
      fighterCmd[cur] = 0;
      loadActorFrame();
    }
  }

  /**
   * Landing test: at or below the ground (y >= 100) snaps to it and enters landing recovery (state
   * 9, command 6).
   */
  public void landOnGround()
  {
    if (fighterY[cur] >= 100) {
      fighterYFixed[cur] = 6553600;
      fighterY[cur] = 100;
      fighterState[cur] = 9;
      fighterCmd[cur] = 6;
      loadActorFrame();
    }
  }

  /**
   * Applies acceleration to horizontal speed and stops dead once the speed is within one step, so
   * it never crosses zero. Example: 8 with -2 per tick gives 6, 4, 2, then 0.
   */
  public void decayVelocityX()
  {
    fighterVelX[cur] += fighterAccX[cur];
    if (absValue(fighterVelX[cur]) <= absValue(fighterAccX[cur]))
    {
      fighterVelX[cur] = 0;
      fighterAccX[cur] = 0;
    }
  }

  /**
   * Landing into lying down (state 20, command 11). lastState -1 restarts the script even if state
   * 20 was already current.
   */
  public void landLyingDown()
  {
    if (fighterY[cur] >= 100) {
      fighterYFixed[cur] = 6553600;
      fighterY[cur] = 100;
      fighterState[cur] = 20;
      lastState[cur] = -1;
      fighterCmd[cur] = 11;
      loadActorFrame();
    }
  }

  /**
   * Sends the target up 32 pixels per tick with gravity 9, moving 6 per tick in cur's facing
   * direction and slowing by 0.5.
   */
  public void setLaunchVelocity(int target, int velY, int accY, int velX, int accX)
  {
    fighterVelY[target] = -2097152;
    fighterAccY[target] = 589824;
    if (facing[cur] == 0) {
      fighterVelX[target] = 393216;
      fighterAccX[target] = -32768;
    } else {
      fighterVelX[target] = -393216;
      fighterAccX[target] = 32768;
    }
  }

  /**
   * Landing into recovery state 33 with command 6.
   */
  public void landAfterAirAttack()
  {
    if (fighterY[cur] >= 100) {
      fighterYFixed[cur] = 6553600;
      fighterY[cur] = 100;
      fighterState[cur] = 33;
      fighterCmd[cur] = 6;
      loadActorFrame();
    }
  }

  /**
   * Steps cur's frame script from actionTable[kind][state]. On a new state it restarts the script;
   * otherwise it waits out the frame timer. It then reads any opcodes and the next frame record
   * into the boxes, flags, sprites and timer.
   */
  public void loadActorFrame()
  {
    // In the same state a finished script stays put; otherwise the frame holds until its timer
    // goes below zero, so a frame with duration d shows for d + 1 ticks.
    if (fighterState[cur] == lastState[cur]) {
      if ((stateFlags[cur] & 1) != 0) return;
      stateTimer[cur]--;
      if (stateTimer[cur] >= 0) return;
    }
    else {
      // A new state restarts the script and clears the single-hit bit, so the new move can connect
      // again.
      lastState[cur] = fighterState[cur];
      scriptPos[cur] = 0;
      stateFlags[cur] = 0;
      fighterFlags[cur] &= ~4;
    }
    op = actionTable[fighterKind[cur]][fighterState[cur]][scriptPos[cur]];
    opKind = fighterKind[cur];
    opState = fighterState[cur];
    opPos = scriptPos[cur];
    // Each opcode is checked once, in this order, so a script must list loop, body box, attack
    // box, damage and shift in that order before the frame record.
    if (op == -2) {
      // Loop: the next entry is the index to jump to; the first character's standing script ends
      // in -2, 0, jumping back to its body box at index 0.
      opPos = actionTable[opKind][opState][opPos + 1];
      op = actionTable[opKind][opState][opPos];
    }
    // Body box: four values x, y, w, h follow.
    if (op == -3) {
      loadBodyBox();
      opPos += 5;
      op = actionTable[opKind][opState][opPos];
    }
    // Attack box: the id, then x, y, w, h.
    if (op == -4) {
      loadAttackBox();
      opPos += 6;
      op = actionTable[opKind][opState][opPos];
    }
    // Damage: one value, the damageTable row.
    if (op == -7) {
      damageRow[cur] = actionTable[opKind][opState][opPos + 1];
      opPos += 2;
      op = actionTable[opKind][opState][opPos];
    }
    // Shift: moves the fighter by the given pixels toward the side it faces.
    if (op == -5) {
      opOffset = actionTable[opKind][opState][opPos + 1];
      if (facing[cur] != 0) opOffset = -opOffset;
      fighterPosFixed[cur] += opOffset << 16;
      fighterX[cur] = fighterPosFixed[cur] >> 16;
      opPos += 2;
      op = actionTable[opKind][opState][opPos];
    }
    // Frame record: duration, flags, main, overlay and extra sprite. Example: -3, -6, -25, 12, 25,
    // 0, 8, 1, 56, -1 gives a 12 by 25 body box at (-6, -25), then a one-tick frame that is
    // hittable (8), with sprite 1, overlay 56 and no extra.
    if (op >= 0) {
      stateTimer[cur] = op;
      stateFlags[cur] = actionTable[opKind][opState][opPos + 1];
      spriteMain[cur] = actionTable[opKind][opState][opPos + 2];
      spriteOverlay[cur] = actionTable[opKind][opState][opPos + 3];
      spriteExtra[cur] = actionTable[opKind][opState][opPos + 4];
      opPos += 5;
      scriptPos[cur] = opPos;
      return;
    }
    // End: bit 1 marks the script as finished while the last frame's other flags stay set, so
    // later calls return early.
    if (op == -1) {
      stateFlags[cur] |= 1;
      opPos++;
    }
    scriptPos[cur] = opPos;
  }

  /**
   * Reads the body box after the opcode; when facing left it moves x by one, on top of the
   * mirroring applied where the box is used.
   */
  public void loadBodyBox()
  {
    bodyX[cur] = actionTable[opKind][opState][opPos + 1];
    bodyY[cur] = actionTable[opKind][opState][opPos + 2];
    bodyW[cur] = actionTable[opKind][opState][opPos + 3];
    bodyH[cur] = actionTable[opKind][opState][opPos + 4];
    if (facing[cur] != 0) bodyX[cur]++;
  }

  /**
   * Reads the attack id and box after the opcode, with the same one-pixel shift when facing left.
   */
  public void loadAttackBox()
  {
    atkId[cur] = actionTable[opKind][opState][opPos + 1];
    atkX[cur] = actionTable[opKind][opState][opPos + 2];
    atkY[cur] = actionTable[opKind][opState][opPos + 3];
    atkW[cur] = actionTable[opKind][opState][opPos + 4];
    atkH[cur] = actionTable[opKind][opState][opPos + 5];
    if (facing[cur] != 0) atkX[cur]++;
  }

  /**
   * Copies the character's push box into the slot.
   */
  public void loadPushBox(int kind, int slot)
  {
    boxX[slot] = GameMidlet.bodyBoxes[kind][0];
    boxY[slot] = GameMidlet.bodyBoxes[kind][1];
    boxW[slot] = GameMidlet.bodyBoxes[kind][2];
    boxH[slot] = GameMidlet.bodyBoxes[kind][3];
  }

  /**
   * Queues cur for drawing; the ten-entry array matches the pool size.
   */
  public void queueActor()
  {
    actors[actorCount] = cur;
    actorCount++;
  }

  /**
   * Marks a nearby opponent as threatened, then queues cur as an attacker only when its frame has
   * the attack bit.
   */
  public void queueAttacker()
  {
    markNearOpponent();
    if ((stateFlags[cur] & 4) == 0) return;
    attackers[attackerCount] = cur;
    attackerCount++;
  }

  /**
   * Queues cur as hittable only when its frame has bit 8.
   */
  public void queueHitter()
  {
    if ((stateFlags[cur] & 8) == 0) return;
    hitters[hitterCount] = cur;
    hitterCount++;
  }

  /**
   * Hit resolution, only during the fight. Each attacker's attack box is tested against the body
   * box of every hittable slot on the other team, then guard, projectile, clean-hit reactions,
   * damage, knockout and sparks are applied.
   */
  public void resolveHits()
  {
    if (screenState != 15) return;
    for (int a = 0; a < attackerCount; a++)
      for (int h = 0; h < hitterCount; h++)
      {
        int attacker = attackers[a];
        int defender = hitters[h];
        if (team[attacker] == team[defender]) continue;
        hbX = atkX[attacker];
        hbY = atkY[attacker];
        hbW = atkW[attacker];
        hbH = atkH[attacker];
        // Mirroring for a left-facing attacker: a box at x 10 and 12 wide becomes -22..-10 around
        // the fighter's x.
        if (facing[attacker] != 0) hbX = -hbX - hbW;
        hbX += fighterX[attacker];
        hbY += fighterY[attacker];
        hbOX = bodyX[defender];
        hbOY = bodyY[defender];
        hbOW = bodyW[defender];
        hbOH = bodyH[defender];
        if (facing[defender] != 0) hbOX = -hbOX - hbOW;
        hbOX += fighterX[defender];
        hbOY += fighterY[defender];
        // Skips misses, and attackers whose single-hit attack has already landed in this state.
        if (!overlapsHitbox() || (fighterFlags[attacker] & 4) != 0) continue;
        // The target is a projectile: a reflect frame (1024) turns it around, gives it to the
        // other team and swaps owner and target, while a cancel frame (512) switches it to its
        // cancel command. Projectiles never take damage.
        if ((fighterFlags[defender] & 0x20) != 0) {
          if ((stateFlags[attacker] & 0x400) != 0) {
            // reflect the projectile back at its owner
            fighterVelX[defender] = -fighterVelX[defender];
            team[defender] ^= 1;
            facing[defender] ^= 1;
            fighterFlags[linkedSlot[defender]] &= ~0x10;
            fighterFlags[opponentSlot[defender]] |= 0x10;
            int formerOwner = linkedSlot[defender];
            linkedSlot[defender] = opponentSlot[defender];
            opponentSlot[defender] = formerOwner;
          } else if ((stateFlags[attacker] & 0x200) != 0) {
            fighterCmd[defender] = savedCmd[defender];
            fighterState[defender] = savedState[defender];
          }
          continue;
        }
        // The attacker is drawn over the defender from now on.
        depth[attacker] = 101;
        depth[defender] = 100;
        // A single-hit frame lands once; the bit clears when the attacker changes state.
        if ((stateFlags[attacker] & 0x80) != 0) fighterFlags[attacker] |= 4;
        if ((stateFlags[defender] & 0x40) != 0) {
          // guarded
          stashHitState(attacker, defender);
          if (fighterCmd[defender] != 10) {
            savedCmd[defender] = fighterCmd[defender];
            fighterCmd[defender] = 10;
          }
          // The guarding defender freezes for two ticks, then slides back 7 pixels per tick,
          // slowing by 1.75.
          linkedSlot[defender] = 2;
          savedState[defender] = 0;
          if (facing[attacker] == 0) {
            fighterVelX[defender] = 458752;
            fighterAccX[defender] = -114688;
          } else {
            fighterVelX[defender] = -458752;
            fighterAccX[defender] = 114688;
          }
          // Attack id 15 bounces its user back into a jump when guarded.
          if (atkId[attacker] == 15) {
            fighterVelY[attacker] = -1310720;
            fighterAccY[attacker] = 393216;
            if (facing[attacker] == 0) {
              fighterVelX[attacker] = -524288;
              fighterAccX[attacker] = 32768;
            } else {
              fighterVelX[attacker] = 524288;
              fighterAccX[attacker] = -32768;
            }
            fighterState[attacker] = 7;
            savedCmd[attacker] = 24;
          }
          // Guard damage comes from column 1 of the damage row, and a guard spark is spawned at
          // the box centre.
          fighterHp[defender] -= GameMidlet.damageTable[damageRow[attacker]][1];
          triggerKnockout(attacker, defender);
          spawnFighter(1, 1, 102, 3, hbX + hbW / 2, hbY + hbH / 2 + 5, 1);
        } else {
          // Clean hit: the attacker's team counter goes up.
          hitStreak[team[attacker]]++;
          int attackId = atkId[attacker];
          stashHitState(attacker, defender);
          int reactionCmd;
          int reactionState;
          // A grounded defender uses counterTable columns 0 and 1, an airborne one columns 2 and
          // 3.
          if (fighterY[defender] == 100) {
            reactionCmd = counterTable[attackId][0];
            reactionState = counterTable[attackId][1];
          } else {
            reactionCmd = counterTable[attackId][2];
            reactionState = counterTable[attackId][3];
          }
          savedCmd[defender] = reactionCmd;
          fighterState[defender] = reactionState;
          // The reaction waits behind two ticks of hit stop; the velocities below are set now and
          // take effect when it resumes.
          fighterCmd[defender] = 10;
          linkedSlot[defender] = 2;
          switch (reactionCmd) {
          // 13: grounded push of 8 pixels per tick slowing by 2, pinned to the ground.
          case 13:
            if (facing[attacker] == 0) {
              fighterVelX[defender] = 524288;
              fighterAccX[defender] = -131072;
            } else {
              fighterVelX[defender] = -524288;
              fighterAccX[defender] = 131072;
            }
            fighterY[defender] = 100;
            fighterYFixed[defender] = 6553600;
            break;
          // 14: pop-up, up 22 with gravity 7 and back 10 slowing by 2.
          case 14:
            fighterVelY[defender] = -1441792;
            fighterAccY[defender] = 458752;
            if (facing[attacker] == 0) {
              fighterVelX[defender] = 655360;
              fighterAccX[defender] = -131072;
              break;
            }
            fighterVelX[defender] = -655360;
            fighterAccX[defender] = 131072;
            break;
          // 15 and 16: knocked away, up 14 with gravity 6 and back 12 slowing by 2.
          case 15:
          case 16:
            fighterVelY[defender] = -917504;
            fighterAccY[defender] = 393216;
            if (facing[attacker] == 0) {
              fighterVelX[defender] = 786432;
              fighterAccX[defender] = -131072;
              break;
            }
            fighterVelX[defender] = -786432;
            fighterAccX[defender] = 131072;
            break;
          // 17: launch, up 32 from the ground or 22 in the air, gravity 9, back 6 slowing by 0.5.
          case 17:
            if (fighterY[defender] == 100)
              fighterVelY[defender] = -2097152;
            else {
              fighterVelY[defender] = -1441792;
            }
            fighterAccY[defender] = 589824;
            if (facing[attacker] == 0) {
              fighterVelX[defender] = 393216;
              fighterAccX[defender] = -32768;
              break;
            }
            fighterVelX[defender] = -393216;
            fighterAccX[defender] = 32768;
            break;
          // 18: driven down 8 with gravity 4 into the bounce.
          case 18:
            fighterVelY[defender] = 524288;
            fighterAccY[defender] = 262144;
            break;
          // 19: spiked down 16 with gravity 5.5 and back 12.
          case 19:
            fighterVelY[defender] = 1048576;
            fighterAccY[defender] = 360448;
            if (facing[attacker] == 0) {
              fighterVelX[defender] = 786432;
              break;
            }
            fighterVelX[defender] = -786432;
            break;
          // 20: throw. The attacker is queued into the throw hold (state 31, command 45), and the
          // victim is placed 16 pixels in front on the ground.
          case 20:
            savedCmd[attacker] = 45;
            fighterState[attacker] = 31;
            fighterPosFixed[defender] = fighterPosFixed[attacker];
            if (facing[attacker] == 0) fighterPosFixed[defender] += 1048576; else
              fighterPosFixed[defender] -= 1048576;
            fighterX[defender] = fighterPosFixed[defender] >> 16;
            fighterYFixed[defender] = 6553600;
            break;
          // 22: the defender reacts as in 15, and the attacker bounces back as after a guarded id
          // 15.
          case 22:
            fighterVelY[defender] = -917504;
            fighterAccY[defender] = 393216;
            if (facing[attacker] == 0) {
              fighterVelX[defender] = 786432;
              fighterAccX[defender] = -131072;
            } else {
              fighterVelX[defender] = -786432;
              fighterAccX[defender] = 131072;
            }
            fighterVelY[attacker] = -1310720;
            fighterAccY[attacker] = 393216;
            if (facing[attacker] == 0) {
              fighterVelX[attacker] = -524288;
              fighterAccX[attacker] = 32768;
            } else {
              fighterVelX[attacker] = 524288;
              fighterAccX[attacker] = -32768;
            }
            fighterState[attacker] = 7;
            savedCmd[attacker] = 24;
            break;
          default:
            break;
          }
          // Loads the defender's reaction frame now, so its boxes match its new state; cur is left
          // on the defender.
          cur = defender;
          loadActorFrame();
          int bonus = 0;
          // CPU attackers deal streak / 4 extra, e.g. two more at a streak of 9.
          if (aiControlled[attacker] == 1) bonus = streak >> 2;
          fighterHp[defender] -= GameMidlet.damageTable[damageRow[attacker]][0] + bonus;
          triggerKnockout(attacker, defender);
          fighterMeter[attacker] += 4;
          // Spark type from counterTable: 0 at the box centre, 2 and 3 at the defender's x and the
          // bottom of the attack box, other values none.
          int sparkType = counterTable[attackId][5];
          switch (sparkType) {
          case 0:
            spawnFighter(1, 1, 102, 3, hbX + hbW / 2, hbY + hbH / 2, 0);
            break;
          case 2:
          case 3:
            spawnFighter(1, 1, 102, 3, fighterX[defender], hbY + hbH, sparkType);
            break;
          default:
            break;
          }
        }
      }
  }

  /**
   * Inclusive on all sides, so touching boxes count: 0..10 and 10..20 overlap.
   */
  public boolean overlapsHitbox()
  {
    return hbX <= hbOX + hbOW && hbOX <= hbX + hbW && hbY <= hbOY + hbOH && hbOY <= hbY + hbH;
  }

  /**
   * Ends the round when the target's health drops below zero while the attacker still has health,
   * except in training. It locks input, starts the knockout countdown and red flash, counts the
   * win and freezes both fighters for three ticks.
   */
  public void triggerKnockout(int attacker, int target)
  {
    if (fighterHp[target] >= 0) return;
    if (fighterHp[attacker] < 0) return;
    if (matchMode == 3) return;
    menuCursor = 100;
    screenState = 17;
    loadImagesForState();
    inputLocked = true;
    flashing = true;
    flashType = 2;
    flashTimer = 8;
    koCount[team[attacker]]++;
    linkedSlot[target] = 3;
    linkedSlot[attacker] = 3;
    // A target in a grounded reaction (13 or 15) or guarding (21) is switched to an airborne
    // knockdown, so every knockout sends the loser flying.
    if (savedCmd[target] == 13 || savedCmd[target] == 21 || savedCmd[target] == 15)
    {
      fighterVelY[target] = -917504;
      fighterAccY[target] = 196608;
      if (facing[attacker] == 0) {
        fighterVelX[target] = 524288;
        fighterAccX[target] = -98304;
      } else {
        fighterVelX[target] = -524288;
        fighterAccX[target] = 98304;
      }
      savedCmd[target] = 16;
      fighterState[target] = 16;
      fighterCmd[target] = 10;
    }
    // Leaves cur on the target after loading its frame.
    this.cur = target;
    loadActorFrame();
  }

  /**
   * Sets up hit stop for a contact. A projectile attacker reverts to its saved command and state,
   * and the defender is not marked pushed. Otherwise the attacker freezes for one tick with an
   * empty input buffer, and the defender gets bit 8, so its pushback can carry the attacker at the
   * screen edge.
   */
  public void stashHitState(int attacker, int defender)
  {
    if ((fighterFlags[attacker] & 0x20) != 0) {
      fighterFlags[defender] &= ~8;
      fighterCmd[attacker] = savedCmd[attacker];
      fighterState[attacker] = savedState[attacker];
    } else {
      if (fighterCmd[attacker] != 10) {
        savedCmd[attacker] = fighterCmd[attacker];
        fighterCmd[attacker] = 10;
      }
      linkedSlot[attacker] = 1;
      savedState[attacker] = 0;
      fighterFlags[defender] |= 8;
    }
  }

  /**
   * Pushes the two main fighters apart when their push boxes overlap, splitting the overlap at its
   * midpoint. It is skipped while either frame has the no-push bit (32).
   */
  public void resolveBodyOverlap()
  {
    if ((stateFlags[playerSlot] & 0x20) != 0 || (stateFlags[enemySlot] & 0x20) != 0) return;

    hbX = boxX[playerSlot]; hbY = boxY[playerSlot]; hbW = boxW[playerSlot]; hbH = boxH[playerSlot];
    if (facing[playerSlot] == 1) { hbX = -hbX - hbW; }
    hbX += fighterX[playerSlot]; hbY += fighterY[playerSlot];
    hbOX = boxX[enemySlot]; hbOY = boxY[enemySlot]; hbOW = boxW[enemySlot]; hbOH = boxH[enemySlot];
    if (facing[enemySlot] == 1) { hbOX = -hbOX - hbOW; }
    hbOX += fighterX[enemySlot]; hbOY += fighterY[enemySlot];
    if (overlapsHitbox()) {
      int middle;
      // Example: player box 40..52 and enemy 48..60 give a middle of (52 + 48) / 2 = 50, so the
      // player's box ends at 50 and the enemy's starts there.
      if (hbX < hbOX) {
        middle = (hbX + hbW + hbOX) / 2;
        fighterX[playerSlot] = middle - boxW[playerSlot] - boxX[playerSlot];
        fighterPosFixed[playerSlot] = fighterX[playerSlot] << 16;
        fighterX[enemySlot] = middle - boxX[enemySlot];
        fighterPosFixed[enemySlot] = fighterX[enemySlot] << 16;
        // If one fighter is clamped at the screen edge, the other is placed flush against it
        // instead of at the midpoint.
        if (clampToStage(playerSlot)) { fighterX[enemySlot] = fighterX[playerSlot] + boxX[playerSlot] + boxW[playerSlot] - boxX[enemySlot];
          fighterPosFixed[enemySlot] = fighterX[enemySlot] << 16; }
        if (clampToStage(enemySlot)) { fighterX[playerSlot] = fighterX[enemySlot] + boxX[enemySlot] - boxW[playerSlot] - boxX[playerSlot];
          fighterPosFixed[playerSlot] = fighterX[playerSlot] << 16; }
      }
      else {
        middle = (hbOX + hbOW + hbX) / 2;
        fighterX[enemySlot] = middle - boxW[enemySlot] - boxX[enemySlot];
        fighterPosFixed[enemySlot] = fighterX[enemySlot] << 16;
        fighterX[playerSlot] = middle - boxX[playerSlot];
        fighterPosFixed[playerSlot] = fighterX[playerSlot] << 16;
        if (clampToStage(playerSlot)) { fighterX[enemySlot] = fighterX[playerSlot] + boxX[playerSlot] - boxW[enemySlot] - boxX[enemySlot];
          fighterPosFixed[enemySlot] = fighterX[enemySlot] << 16; }
        if (clampToStage(enemySlot)) { fighterX[playerSlot] = fighterX[enemySlot] + boxX[enemySlot] + boxW[enemySlot] - boxX[playerSlot];
          fighterPosFixed[playerSlot] = fighterX[playerSlot] << 16; }
      }
    }
  }

  /**
   * Keeps a slot's push box inside the visible window, with a one-pixel margin on the side it
   * faces. Returns true when it moved the fighter, so callers can re-place or carry the other one.
   */
  public boolean clampToStage(int slot)
  {
    int left = fighterX[slot] + boxX[slot] - cameraX;
    int leftMargin;
    int rightMargin;
    if (facing[slot] == 0) {
      leftMargin = 0;
      rightMargin = 1;
    } else {
      leftMargin = 1;
      rightMargin = 0;
    }
    if (left < 0 + leftMargin) {
      fighterX[slot] = -boxX[slot] + cameraX + leftMargin;
      fighterPosFixed[slot] = fighterX[slot] << 16;
      return true;
    }
    if (left + boxW[slot] > screenWidth - rightMargin) {
      // Example: a box at -6 and 12 wide, with cameraX 0 and facing right, is placed at x 128 - 12
      // + 6 - 1 = 121.
      fighterX[slot] = screenWidth - boxW[slot] - boxX[slot] + cameraX - rightMargin;
      fighterPosFixed[slot] = fighterX[slot] << 16;
      return true;
    }
    return false;
  }

  /**
   * Keeps the two main fighters on their recorded sides by body box. Only frames with the
   * pass-through bit (2048) on either fighter let them cross, and then the recorded side simply
   * follows the positions.
   */
  public void updateFacingSwap()
  {
    int gap = fighterPosFixed[playerSlot] - fighterPosFixed[enemySlot];
    if ((stateFlags[playerSlot] & 0x800) == 0 && (stateFlags[enemySlot] & 0x800) == 0) {
      int middle;
      if (!leftSwapped) {
        if (gap > 0) {
          // The player drifted past the enemy while recorded on the left: both are put back at the
          // midpoint between the player's right body edge and the enemy's left one.
          middle = (fighterX[playerSlot] + bodyX[playerSlot] + bodyW[playerSlot] + fighterX[enemySlot] + bodyX[enemySlot]) / 2;
          fighterX[playerSlot] = middle - bodyX[playerSlot] - bodyW[playerSlot];
          fighterX[enemySlot] = middle - bodyX[enemySlot];
          fighterPosFixed[playerSlot] = fighterX[playerSlot] << 16;
          fighterPosFixed[enemySlot] = fighterX[enemySlot] << 16;
          leftSwapped = false;
        }
      } else if (gap < 0) {
        // Mirror case: the player recorded on the right has crossed to the left.
        middle = (fighterX[playerSlot] + bodyX[playerSlot] + fighterX[enemySlot] + bodyX[enemySlot] + bodyW[enemySlot]) / 2;
        fighterX[playerSlot] = middle - bodyX[playerSlot];
        fighterX[enemySlot] = middle - bodyX[enemySlot] - bodyW[enemySlot];
        fighterPosFixed[playerSlot] = fighterX[playerSlot] << 16;
        fighterPosFixed[enemySlot] = fighterX[enemySlot] << 16;
        leftSwapped = true;
      }
      return;
    }
    if (gap <= 0) {
      leftSwapped = false;
    } else {
      leftSwapped = true;
    }
  }

  /**
   * Empties both active lists and chains all ten slots into the free list 0 → 1 → … → 9.
   */
  public void initLists()
  {
    for (int i = 0; i < 2; i++) {
      teamHead[i] = -1;
      teamTail[i] = -1;
      teamCount[i] = 0;
    }
    freeHead = 0;
    activeCount = 0;
    for (int i = 0; i < 10; i++) {
      if (i == 0) {
        prevSlot[i] = -1;
        nextSlot[i] = i + 1;
      }
      else if (i == 9) {
        prevSlot[i] = i - 1;
        nextSlot[i] = -1;
      }
      else {
        prevSlot[i] = i - 1;
        nextSlot[i] = i + 1;
      }
      slotStatus[i] = 0;
    }
  }

  /**
   * Runs one tick for every active slot. List 0 gets full behaviour through dispatchCmd, list 1 a
   * few projectile and effect commands. Slots that asked to be released are freed as the walk
   * reaches them.
   */
  public void updateBattlers()
  {
    cur = teamHead[0];
    while (cur != -1) {
      if ((slotStatus[cur] & 0xff) == 0) {
        int result = dispatchCmd();
        // After each handler: clamp to the screen, clear the threatened bit the handler has just
        // read, refresh the integer positions and record any release request.
        clampToStage(cur);
        fighterFlags[cur] &= ~0x40;
        fighterX[cur] = fighterPosFixed[cur] >> 16;
        fighterY[cur] = fighterYFixed[cur] >> 16;
        slotStatus[cur] |= result;
        cur = nextSlot[cur];
        continue;
      }
      // A flagged slot is freed now; its successor is read first because releaseSlot rewrites
      // nextSlot.
      int next = nextSlot[cur];
      releaseSlot(cur);
      cur = next;
    }
    // List 1 holds projectiles, sparks and the practice dummy; they are not clamped to the screen.
    cur = teamHead[1];
    while (cur != -1) {
      if ((slotStatus[cur] & 0xff) == 0) {
        int result = 0;
        switch (fighterCmd[cur])
        {
        case 1:
          result = actionEffect();
          break;
        case 2:
          result = actionVoid();
          break;
        case 47:
          result = actionProjectile();
          break;
        case 48:
          result = projectileRelease();
          break;
        case 58:
          result = actionProjectileAlt();
          break;
        case 59:
          result = actionReleaseLinked();
          break;
        default:
          break;
        }
        fighterX[cur] = fighterPosFixed[cur] >> 16;
        fighterY[cur] = fighterYFixed[cur] >> 16;
        slotStatus[cur] |= result;
        cur = nextSlot[cur];
        continue;
      }
      int next = nextSlot[cur];
      releaseSlot(cur);
      cur = next;
    }
  }

  /**
   * Runs cur's handler and returns its release request. Commands not listed do nothing and return
   * 0, so the slot is neither drawn nor tested that tick.
   */
  public int dispatchCmd()
  {
    int result = 0;
    switch (fighterCmd[cur]) {
    case 0:
      result = actionIdle();
      break;
    case 1:
      result = actionWalk();
      break;
    case 2:
      result = actionPunch();
      break;
    case 3:
      result = actionKick();
      break;
    case 4:
      result = actionHop();
      break;
    case 5:
      result = actionJump();
      break;
    case 6:
      result = actionLanding();
      break;
    case 7:
      result = actionDash();
      break;
    case 8:
      result = actionBackstep();
      break;
    case 9:
      result = actionJumpAttack();
      break;
    case 10:
      result = actionHitStop();
      break;
    case 11:
      result = actionLyingDown();
      break;
    case 12:
      result = actionGetUp();
      break;
    case 13:
      result = actionSlide();
      break;
    case 14:
      result = actionAir();
      break;
    case 15:
      result = actionArcJump();
      break;
    case 16:
      result = actionArcAir();
      break;
    case 17:
      result = actionLaunch();
      break;
    case 18:
      result = actionBounce();
      break;
    case 19:
      result = actionSpiked();
      break;
    case 20:
      result = actionThrown();
      break;
    case 21:
      result = actionGuard();
      break;
    case 22:
      result = actionAirTumble();
      break;
    case 23:
      result = actionFallDown();
      break;
    case 24:
      result = actionLandAir();
      break;
    case 30:
      result = actionAirAttack();
      break;
    case 31:
      result = actionAirMove();
      break;
    case 32:
      result = actionComboPunch();
      break;
    case 33:
      result = actionComboKick();
      break;
    case 34:
      result = actionRise();
      break;
    case 35:
      result = actionComboFinish();
      break;
    case 36:
      result = actionRushHold();
      break;
    case 37:
      result = actionRushEnd();
      break;
    case 40:
      result = actionThrowProjectile();
      break;
    case 41:
      result = actionLungePunch();
      break;
    case 42:
      result = actionLungeKick();
      break;
    case 43:
      result = actionDiveRecover();
      break;
    case 44:
      result = actionSuperDash();
      break;
    case 45:
      result = actionThrowHold();
      break;
    case 46:
      result = actionThrowFinish();
      break;
    case 49:
      result = actionExJump();
      break;
    case 51:
      result = actionRisingAttack();
      break;
    case 52:
      result = actionThrowProjectileHigh();
      break;
    case 53:
      result = actionSpecialMove();
      break;
    case 54:
      result = actionDiveStart();
      break;
    case 55:
      result = actionDive();
      break;
    case 56:
      result = actionDiveLand();
      break;
    case 57:
      result = actionSuperMove();
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * Takes the head of the free list and appends it to the tail of the given list. Position is
   * converted from pixels to 16.16, and command, state, kind and depth are set; lastState -1 makes
   * the first loadActorFrame start the script. Returns -1 once 9 slots are in use, so at most nine
   * are ever active.
   */
  public int spawnFighter(int cmd, int list, int depthValue, int kind, int x, int y, int state)
  {
    if (9 <= activeCount) return -1;
    int slot = freeHead;
    int tail = teamTail[list];
    teamTail[list] = slot;
    freeHead = nextSlot[freeHead];
    if (freeHead != -1) prevSlot[freeHead] = -1;
    if (tail == -1) {
      teamHead[list] = slot;
      prevSlot[slot] = -1;
      nextSlot[slot] = -1;
    } else {
      nextSlot[tail] = slot;
      prevSlot[slot] = tail;
      nextSlot[slot] = -1;
    }
    fighterCmd[slot] = cmd;
    slotStatus[slot] = 0;
    // The list number is kept in bits 8 and up of slotStatus for releaseSlot.
    slotStatus[slot] += list << 8;
    teamCount[list]++;
    activeCount++;
    depth[slot] = depthValue;
    fighterKind[slot] = kind;
    fighterState[slot] = state;
    fighterPosFixed[slot] = x << 16;
    fighterYFixed[slot] = y << 16;
    fighterX[slot] = x;
    fighterY[slot] = y;
    lastState[slot] = -1;
    fighterFlags[slot] = 0;
    return slot;
  }

  /**
   * Unlinks a slot from its list, handling the only, head, tail and middle cases, and pushes it
   * onto the front of the free list.
   */
  public void releaseSlot(int slot)
  {
    // the script scratch fields serve as temporaries: op holds the list, opKind the old free head
    op = slotStatus[slot] >> 8;
    opKind = freeHead;
    if (prevSlot[slot] == -1 && nextSlot[slot] == -1) {
      teamHead[op] = -1;
      teamTail[op] = -1;
    } else if (prevSlot[slot] == -1) {
      teamHead[op] = nextSlot[slot];
      prevSlot[teamHead[op]] = -1;
    } else if (nextSlot[slot] == -1) {
      teamTail[op] = prevSlot[slot];
      nextSlot[teamTail[op]] = -1;
    } else {
      nextSlot[prevSlot[slot]] = nextSlot[slot];
      prevSlot[nextSlot[slot]] = prevSlot[slot];
    }
    if (opKind == -1) {
      freeHead = slot;
      prevSlot[freeHead] = -1;
      nextSlot[freeHead] = -1;
    } else {
      prevSlot[opKind] = slot;
      freeHead = slot;
      prevSlot[freeHead] = -1;
      nextSlot[freeHead] = opKind;
    }
    teamCount[op]--;
    activeCount--;
  }

  /**
   * Requests release; the slot is freed on the next updateBattlers pass.
   */
  public void markSlotDone(int slot)
  {
    slotStatus[slot] |= 2;
  }

  /**
   * Frees every active slot at once by repeatedly releasing each list's head.
   */
  public void releaseAllSlots()
  {
    for (int i = 0; i < 2; i++)
      while (teamHead[i] != -1)
        releaseSlot(teamHead[i]);
  }

  /**
   * Flags every active slot, so the next updateBattlers pass frees them all.
   */
  public void markAllDone()
  {
    for (int j = 0; j < 2; j++)
      for (int i = teamHead[j]; i != -1; i = nextSlot[i])
        markSlotDone(i);
  }

  /**
   * Negating Integer.MIN_VALUE leaves it negative, so that one input returns a negative value.
   */
  public int absValue(int value)
  {
    if (value >= 0) return value;
    return -value;
  }

  /**
   * Writes saveData into record 1. Non-negative values below 2^28 round-trip: 300 becomes bytes
   * 44, 2, 0, 0, since 300 & 127 = 44 and 300 >> 7 = 2.
   */
  public void saveRecords()
  {
    Object unusedStore = null;
    byte[] buffer = new byte[88];
    try
    {
      RecordStore store = RecordStore.openRecordStore("kf", true);
      // each value is stored as four 7-bit groups
      for (int k = 0; k < 21; k++) {
        int value = saveData[k];
        buffer[k * 4 + 0] = (byte) (value & 0x7f);
        int shifted = value >> 7;
        buffer[k * 4 + 1] = (byte) (shifted & 0x7f);
        int shiftedTwice = shifted >> 7;
        buffer[k * 4 + 2] = (byte) (shiftedTwice & 0x7f);
        buffer[k * 4 + 3] = (byte) (shiftedTwice >> 7 & 0x7f);
      }
      // Writes the 84 used bytes over record 1, which initRecordStore created; any failure is
      // swallowed.
      store.setRecord(1, buffer, 0, 84);
      store.closeRecordStore();
      return;
    }
    catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * Reads record 1 back into saveData. Every stored byte is 0..127, so Java's signed bytes add
   * back unchanged, e.g. 44 + (2 << 7) = 300. On failure saveData keeps its earlier values.
   */
  public void loadRecords()
  {
    Object unusedStore = null;
    byte[] buffer = new byte[88];
    try {
      RecordStore store = RecordStore.openRecordStore("kf", true);
      byte[] record = store.getRecord(1);
      for (int k = 0; k < 21; k++) {
        int value = record[k * 4 + 0] + (record[k * 4 + 1] << 7) + (record[k * 4 + 2] << 14)
            + (record[k * 4 + 3] << 21);
        saveData[k] = value;
      }
      store.closeRecordStore();
      return;
    }
    catch (Exception e) {
      e.getMessage();
    }
  }

  /**
   * On first run creates record 1 from GameMidlet.defaultSaveData with the same 7-bit encoding, so
   * later setRecord and getRecord calls find it.
   */
  public void initRecordStore()
  {
    Object unusedStore = null;
    byte[] buffer = new byte[88];
    try {
      RecordStore store = RecordStore.openRecordStore("kf", true);
      if (store.getNumRecords() == 0)
      {
        for (int k = 0; k < 21; k++) {
          int value = GameMidlet.defaultSaveData[k];
          buffer[k * 4 + 0] = (byte) (value & 0x7f);
          int shifted = value >> 7;
          buffer[k * 4 + 1] = (byte) (shifted & 0x7f);
          int shiftedTwice = shifted >> 7;
          buffer[k * 4 + 2] = (byte) (shiftedTwice & 0x7f);
          buffer[k * 4 + 3] = (byte) (shiftedTwice >> 7 & 0x7f);
        }
        store.addRecord(buffer, 0, 84);
      }
      store.closeRecordStore();
    }
    catch (RecordStoreException e) {
      e.getMessage();
    }
  }

  /**
   * Stores the press for the next tick and as the held key; '#' hands the keypad to the enemy side
   * while it is held.
   */
  public synchronized void keyPressed(int keyCode)
  {
    pendingKey = keyCode;
    lastKeyCode = keyCode;
    if (keyCode == 35) poundHeld = true;
  }

  /**
   * Releasing any key stops walking and clears the held-EX bit; only releasing '#' hands the
   * keypad back to the player side.
   */
  public void keyReleased(int keyCode) {
    lastKeyCode = 0;
    if (keyCode == 35) poundHeld = false;
  }

  /**
   * Fills the full canvas grey, then the play area at the origin black.
   */
  public void clearScreen(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(12632256);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(originX, originY, screenWidth, screenHeight);
  }

  /**
   * Same clear as clearScreen plus the loading text; anchor 40 is BOTTOM | RIGHT, so the text sits
   * in the bottom-right corner.
   */
  public void drawLoadingScreen(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(12632256);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(originX, originY, screenWidth, screenHeight);
    g.setColor(16777215);
    g.drawString(GameMidlet.messages[11], originX + screenWidth, originY + screenHeight, 40);
  }

  /**
   * Grey canvas with a white play area.
   */
  public void drawBlankScreen(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(12632256);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(16777215);
    g.fillRect(originX, originY, screenWidth, screenHeight);
  }

  /**
   * Drops every image reference and asks for a collection, so the next screen's images have room.
   */
  public void releaseAllImages()
  {
    for (int i = 0; i < 17; i++)
      images[i] = null;
    System.gc();
  }

  public void releaseImage(int index)
  {
    images[index] = null;
    System.gc();
  }

  /**
   * Loads what the current screenState needs, so callers set screenState first; images already
   * loaded are kept.
   */
  public void loadImagesForState()
  {
    switch (screenState) {
    case 2:
    case 4:
      loadImage(13);
      break;
    case 6:
    case 10:
    case 11:
    case 19:
    case 20:
    case 27:
      loadImage(16);
      loadImage(7);
      loadImage(8);
      loadImage(9);
      loadImage(10);
      loadImage(11);
      loadImage(12);
      break;
    // Fight screens: stage, both characters' sheets (index 0..2 by character), the player's first
    // portrait and the enemy's second, the effects sheet, plus the round-start or knockout banner.
    case 15:
      loadImage(4);
      loadImage(0 + playerChar);
      loadImage(0 + enemyChar);
      loadImage(7 + playerChar * 2 + 0);
      loadImage(7 + enemyChar * 2 + 1);
      loadImage(3);
      break;
    case 16:
      loadImage(4);
      loadImage(0 + playerChar);
      loadImage(0 + enemyChar);
      loadImage(7 + playerChar * 2 + 0);
      loadImage(7 + enemyChar * 2 + 1);
      loadImage(3);
      loadImage(6);
      break;
    case 17:
      loadImage(4);
      loadImage(0 + playerChar);
      loadImage(0 + enemyChar);
      loadImage(7 + playerChar * 2 + 0);
      loadImage(7 + enemyChar * 2 + 1);
      loadImage(3);
      loadImage(5);
      break;
    case 25:
      loadImage(14);
      break;
    default:
      break;
    }
  }

  /**
   * Loads /name.png only when not yet loaded. On IOException the entry stays null, and the draw
   * helpers skip it with a console message.
   */
  public void loadImage(int index)
  {
    try
    {
      if (images[index] == null)
        images[index] = Image.createImage(new StringBuffer().append("/").append(GameMidlet.imageNames[index]).append(".png").toString());
    }
    catch (IOException e) {
    }
  }

  /**
   * Every drawing helper offsets by the origin and clips to its own area without restoring the
   * clip, so each call sets the clip it needs.
   */
  public void fillRect(Graphics g, int x, int y, int width, int height, int color)
  {
    int left = x + originX;
    int top = y + originY;
    g.setClip(left, top, width, height);
    g.setColor(color);
    g.fillRect(left, top, width, height);
  }

  /**
   * Sizes are reduced by one because Graphics.drawRect outlines width + 1 by height + 1 pixels.
   */
  public void drawRect(Graphics g, int x, int y, int width, int height, int color)
  {
    int left = x + originX;
    int top = y + originY;
    g.setClip(left, top, width, height);
    g.setColor(color);
    g.drawRect(left, top, width - 1, height - 1);
  }

  /**
   * The clip spans start to end inclusive, which covers the line when x1 <= x2 and y1 <= y2, as
   * every caller passes.
   */
  public void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color)
  {
    int startX = x1 + originX;
    int startY = y1 + originY;
    int endX = x2 + originX;
    int endY = y2 + originY;
    g.setClip(startX, startY, endX - startX + 1, endY - startY + 1);
    g.setColor(color);
    g.drawLine(startX, startY, endX, endY);
  }

  /**
   * Clips to a 19-pixel band across the full width starting at the text's y.
   */
  public void drawTextClipped(Graphics g, String text, int x, int y, int anchor)
  {
    int left = x + originX;
    int top = y + originY;
    g.setClip(originX, top, screenWidth, 19);
    g.drawString(text, left, top, anchor);
  }

  /**
   * Draws the text in black one pixel down-right, then in the given colour on top.
   */
  public void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color)
  {
    int left = x + originX;
    int top = y + originY;
    g.setColor(0);
    g.setClip(originX, top, screenWidth, 20);
    g.drawString(text, left + 1, top + 1, anchor);
    g.setColor(color);
    g.drawString(text, left, top, anchor);
  }

  /**
   * Red when index equals menuCursor, white otherwise; callers pass -1 for labels that are never
   * highlighted.
   */
  public void drawMenuItem(Graphics g, String text, int x, int y, int anchor, int index)
  {
    if (menuCursor == index)
      g.setColor(16711680);
    else
      g.setColor(16777215);
    int left = x + originX;
    int top = y + originY;
    g.setClip(originX, top, screenWidth, 20);
    g.drawString(text, left, top, anchor);
  }

  /**
   * Shadowed menu text: black offset copy, then highlightColor on the selected row and white on
   * the others.
   */
  public void drawMenuItemSel(Graphics g, String text, int x, int y, int anchor, int idx, int highlightColor)
  {
    int left = x + originX;
    int top = y + originY;
    g.setColor(0);
    g.setClip(originX, top, screenWidth, 20);
    g.drawString(text, left + 1, top + 1, anchor);
    if (menuCursor == idx)
      g.setColor(highlightColor);
    else {
      g.setColor(16777215);
    }
    g.drawString(text, left, top, anchor);
  }

  /**
   * White for 0, red for any other value.
   */
  public void setWhiteOrRed(Graphics g, int value) {
    if (value == 0)
      g.setColor(16777215);
    else
      g.setColor(16711680);
  }

  /**
   * Red when keyCode is the key currently held, white otherwise.
   */
  public void setKeyHighlight(Graphics g, int keyCode) {
    if (lastKeyCode != keyCode)
      g.setColor(16777215);
    else
      g.setColor(16711680);
  }

  /**
   * Draws the sub-rectangle (srcX, srcY, width, height) of an image at (x, y) by clipping to the
   * target and drawing the whole image offset. Left overflow trims the width and advances srcX,
   * right overflow trims the width; vertical limits are left to the clip.
   */
  public void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
    if (image == null) {
      System.out.println("Error:ImageDraw");
      return;
    }
    if (x < 0) {
      width += x;
      srcX -= x;
      x = 0;
    }
    if (x + width > screenWidth) width = screenWidth - x;
    int left = x + originX;
    int top = y + originY;
    g.setClip(left, top, width, height);
    g.drawImage(image, left - srcX, top - srcY, 20);
  }

  /**
   * Draws up to three frames from frameTable rows {srcX, srcY, w, h, anchorX, anchorY}, placing
   * each anchor at (x, y). Flipped frames come from a mirrored copy at sheetOffsets[sheet * 2 +
   * flip], with the anchor mirrored too.
   */
  public void drawFrame(Graphics g, int x, int y, int sheet, int frame, int overlayFrame, int extraFrame, int flip)
  {
    if (images[sheet] == null) {
      System.out.println(new StringBuffer().append("Error:ImageDrawTK").append(sheet).toString());
      return;
    }
    int srcX = GameMidlet.frameTable[sheet][frame][0];
    int srcY = GameMidlet.frameTable[sheet][frame][1];
    int width = GameMidlet.frameTable[sheet][frame][2];
    int height = GameMidlet.frameTable[sheet][frame][3];
    int anchorX = GameMidlet.frameTable[sheet][frame][4];
    int anchorY = GameMidlet.frameTable[sheet][frame][5];
    // Example: a frame 20 wide with anchor 8 is anchored at 12 when flipped.
    if (flip != 0) anchorX = width - anchorX;
    int imageX = srcX + GameMidlet.sheetOffsets[(sheet << 1) + flip];
    int drawX = x - anchorX;
    // Trims at all four screen edges, moving the source start when cutting the left or top.
    if (drawX < 0) {
      width += drawX;
      imageX -= drawX;
      drawX = 0;
    } else if (drawX + width > screenWidth) width = screenWidth - drawX;
    int drawY = y - anchorY;
    if (drawY < 0) {
      height += drawY;
      srcY -= drawY;
      drawY = 0;
    } else if (drawY + height > screenHeight) height = screenHeight - drawY;
    int clipX = drawX + originX;
    int clipY = drawY + originY;
    g.setClip(clipX, clipY, width, height);
    g.drawImage(images[sheet], clipX - imageX, clipY - srcY, 20);
    // -1 ends the layering; the extra frame is drawn only when an overlay exists.
    if (overlayFrame == -1) return;

    int overlaySrcX = GameMidlet.frameTable[sheet][overlayFrame][0];
    int overlaySrcY = GameMidlet.frameTable[sheet][overlayFrame][1];
    int overlayWidth = GameMidlet.frameTable[sheet][overlayFrame][2];
    int overlayHeight = GameMidlet.frameTable[sheet][overlayFrame][3];
    int overlayAnchorX = GameMidlet.frameTable[sheet][overlayFrame][4];
    int overlayAnchorY = GameMidlet.frameTable[sheet][overlayFrame][5];
    if (flip != 0) overlayAnchorX = overlayWidth - overlayAnchorX;
    int overlayImageX = overlaySrcX + GameMidlet.sheetOffsets[(sheet << 1) + flip];
    int overlayX = x - overlayAnchorX;
    if (overlayX < 0) {
      overlayWidth += overlayX;
      overlayImageX -= overlayX;
      overlayX = 0;
    } else if (overlayX + overlayWidth > screenWidth) overlayWidth = screenWidth - overlayX;
    int overlayY = y - overlayAnchorY;
    if (overlayY < 0) {
      overlayHeight += overlayY;
      overlaySrcY -= overlayY;
      overlayY = 0;
    } else if (overlayY + overlayHeight > screenHeight) overlayHeight = screenHeight - overlayY;
    int overlayClipX = overlayX + originX;
    int overlayClipY = overlayY + originY;
    g.setClip(overlayClipX, overlayClipY, overlayWidth, overlayHeight);
    g.drawImage(images[sheet], overlayClipX - overlayImageX, overlayClipY - overlaySrcY, 20);
    if (extraFrame == -1) return;

    int extraSrcX = GameMidlet.frameTable[sheet][extraFrame][0];
    int extraSrcY = GameMidlet.frameTable[sheet][extraFrame][1];
    int extraWidth = GameMidlet.frameTable[sheet][extraFrame][2];
    int extraHeight = GameMidlet.frameTable[sheet][extraFrame][3];
    int extraAnchorX = GameMidlet.frameTable[sheet][extraFrame][4];
    int extraAnchorY = GameMidlet.frameTable[sheet][extraFrame][5];
    if (flip != 0) extraAnchorX = extraWidth - extraAnchorX;
    int extraImageX = extraSrcX + GameMidlet.sheetOffsets[(sheet << 1) + flip];
    int extraX = x - extraAnchorX;
    if (extraX < 0) {
      extraWidth += extraX;
      extraImageX -= extraX;
      extraX = 0;
    } else if (extraX + extraWidth > screenWidth) extraWidth = screenWidth - extraX;
    int extraY = y - extraAnchorY;
    if (extraY < 0) {
      extraHeight += extraY;
      extraSrcY -= extraY;
      extraY = 0;
    } else if (extraY + extraHeight > screenHeight) extraHeight = screenHeight - extraY;
    int extraClipX = extraX + originX;
    int extraClipY = extraY + originY;
    g.setClip(extraClipX, extraClipY, extraWidth, extraHeight);
    g.drawImage(images[sheet], extraClipX - extraImageX, extraClipY - extraSrcY, 20);
  }

  /**
   * Empty hook.
   */
  public void onStateChange(int state)
  {
  }

  public void onPause()
  {
  }

  public void onResume()
  {
  }

  public void onEvent(int event, int value)
  {
  }

  /**
   * Empty hook, called when the pause overlay opens and when a battle ends.
   */
  public void onMenuEnter()
  {
  }

  public void onMenuExit()
  {
  }

  /**
   * Frees images, then has the MIDlet destroy itself and notify the platform; the reference is
   * cleared afterwards.
   */
  public void exitGame()
  {
    releaseAllImages();
    game.destroyApp(true);
    game.notifyDestroyed();
    game = null;
    System.gc();
  }
}

/*
 * Runs one playable level on a 128 by 160 canvas, built from static tables and state machines.
 * loadLevel unpacks a level resource into parallel arrays that groupRanges slices per group.
 * startLevel resets the run, and buildScene turns one group's walls and marks into a tile grid
 * that paintRegion renders into a wrapping background image. Each onAction frame moves players,
 * units and sliding entities, tests script trigger zones, runs the script interpreter in
 * updateScript, then advances the pending command in updateState, which also hosts the card
 * guessing game, the blackjack table and the slot machine. Many helpers return extra values
 * through the shared fields resultX, resultY, resultZ and activeIndex, so the order of calls
 * between writing and reading them matters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;

/**
 * Every field and nearly every method is static, so only one level is live at a time. The
 * constructor fills the per-kind unit tables that loadLevel and the unit logic read, so an
 * instance must exist before a level is loaded.
 */
public final class Level extends Canvas {
    /**
     * While set, onAction returns at once, so timers and movement freeze; pause and resume flip it
     * and also drop any held input bits.
     */
    private static boolean paused;
    /**
     * Slot 7 runs only the card table with no world, slot 0 also shows the card game tutorial, and
     * slot 6 ends the level instead of restarting after a game over; GameCanvas.records is indexed
     * by it.
     */
    public static int currentSlot = -1;	// slot of the level being played
    /**
     * Milliseconds played, advanced by onAction with each frame's time clamped to 1..200; blink
     * phases, animations and the radar read it modulo small periods.
     */
    public static int levelTime;
    public static final short[] resourceIds = new short[]{1, 2, 3, 4, 6, 5, 7, -2, 9, 10, 18, 16, 17, 14, 15, -3, 22, -4, 21, 13, 8, 12};
    /**
     * Entries 0 and 1 hold the camera centre projected to screen pixels, and entries 2 and 3 the
     * previous values, so scrollBuffer can repaint only the uncovered strips.
     */
    public static int[] cameraOffset = new int[]{0, 0, 0, 0};
    /**
     * Same layout as cameraOffset, but in world units: the point moveCamera was given before
     * projection.
     */
    public static int[] cameraWorld = new int[]{0, 0, 0, 0};
    // number of words each script command takes, indexed by command
    private static final byte[] commandLengths = new byte[]{7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1};
    /**
     * checkTriggers ignores a script whose scriptFlags lack this bit; commands 4 and 9 set it and
     * command 8 clears it.
     */
    private static int ENABLED_BIT = 1;
    /**
     * For a script with this bit, finishAction clears ENABLED_BIT after the last command and
     * command 9 clears it on a jump, so the script runs once.
     */
    private static int RUN_ONCE_BIT = 2;
    /**
     * With FIRST_PLAYER_BIT a zone fires when player 0 alone overlaps it, and with
     * SECOND_PLAYER_BIT when player 1 alone does; a zone with neither fires only while both
     * players overlap it.
     */
    private static int FIRST_PLAYER_BIT = 4;
    private static int SECOND_PLAYER_BIT = 8;
    /**
     * Script flag: the script fires when a player enters its area, and not again while that
     * player stays in it (checkTriggers remembers it in lastTriggered).
     */
    private static int ON_ENTER_BIT = 16;
    /**
     * Text ids for face-up board cards in the card menu, one per rank.
     */
    public static int[] rankTextIds = new int[]{39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57};
    /**
     * The rank occupies the low five bits and SUIT_BIT is bit 5, so the two never overlap.
     */
    private static byte RANK_MASK = 31;
    /**
     * Board cards pack the rank, this bit and HIDDEN_BIT into one byte, with -1 for an empty slot;
     * this bit alone decides which of the two answers scores a hit.
     */
    private static byte SUIT_BIT = 32;
    /**
     * A hidden card shows text 67 in the card menu, is left out of guessesLeft and ignores fire;
     * command 25 can clear the bit in a stored script so that the card is face-up the next time
     * the board runs.
     */
    private static byte HIDDEN_BIT = 64;
    /**
     * Has the same value as SUIT_BIT, but it is tested on the settings word of command 3, not on a
     * card.
     */
    private static byte MISS_LOSES_BIT = 32;
    /**
     * Values of roundResult; 0 means the round is still open.
     */
    private static byte ROUND_WON = 1;
    private static byte ROUND_LOST = 2;
    /**
     * Sprite ids per unit kind 0 to 6. Columns 0 to 7 are attack sprites in pairs for facings up,
     * right, down and left, chosen by the low attackBits. Columns 8 to 11 are walk sprites per
     * facing. The frame count of column 0 times attackFrameTime sets how long an attack lasts in
     * updateUnits.
     */
    private static short[][] unitFrames = new short[][]{new short[]{62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75}, new short[]{62, 62, 61, 61, 63, 63, 64, 64, 65, 60, 66, 75}, new short[]{46, 46, 45, 45, 47, 47, 48, 48, 49, 44, 50, 51}, new short[]{2, 2, 1, 1, 3, 3, 4, 4, 5, 0, 6, 7}, new short[]{10, 10, 9, 9, 11, 11, 12, 12, 13, 8, 14, 15}, new short[]{18, 18, 17, 17, 19, 19, 20, 20, 21, 16, 22, 23}, new short[]{54, 54, 53, 53, 55, 55, 56, 56, 57, 52, 58, 59}};
    private static short[][] damageFrames = new short[][]{new short[]{644, 643, 645, 650}, new short[]{644, 643, 645, 650}, new short[]{372, 371, 373, 378}, new short[]{109, 108, 110, 111}, new short[]{536, 535, 537, 542}, new short[]{536, 535, 537, 542}, new short[]{621, 620, 622, 627}};
    private static short[][] waitFrames = new short[][]{new short[]{685, 684, 686, 687}, new short[]{709, 708, 710, 711}, new short[]{396, 395, 397, 398}, new short[]{119, 113, 125, 131}, new short[]{558, 557, 559, 560}, new short[]{586, 585, 587, 588}, new short[]{635, 634, 636, 637}};
    /**
     * Push-back gathered by the probes. pushX or pushY is the overlap to undo on one axis, with
     * -666 on the other, and pushSign is a one-unit nudge added so the mover ends just clear of
     * the obstacle.
     */
    private static int pushX = 0;
    private static int pushY = 0;
    private static int pushSign = 0;
    private static byte[] groupBytes;
    /**
     * Music track per group; setMusic ignores negative values and the track already requested.
     */
    private static byte[] musicIds;
    /**
     * Tile ids of the current group, gridWidth by gridHeight in row-major order, -1 when empty;
     * values above pairBase are 1-based indexes into tilePairs for two stacked tiles.
     */
    private static short[] cellGrid;
    /**
     * Per-group code that fillFloor writes under walls heading +x in pass 1 of buildScene.
     */
    private static short[] floorTiles;
    /**
     * One more than the largest cell coordinate among the group's wall ends, so every wall cell
     * fits.
     */
    private static short gridWidth;
    private static short gridHeight;
    private static short wallCount;
    private static short groupCount;
    /**
     * Total entities over all groups; the entity arrays are sized by it.
     */
    private static short pointCount;
    private static short totalMarks;
    /**
     * Five shorts per mark: the cell rectangle x1, y1, x2, y2 (read with +1) and the value that
     * pass 2 of buildScene writes into every cell of the half-open rectangle.
     */
    private static short[] marks;
    /**
     * One more than the stored unit count; the extra last slot carries the linked player as a
     * unit.
     */
    private static short unitCount;
    /**
     * Group whose grid, walls and slices are in use; rows currentGroup and currentGroup + 1 of
     * groupRanges bound every per-group loop.
     */
    public static short currentGroup;
    /**
     * Group set by the last full-reset build. Players move, triggers fire and spawners run only
     * while currentGroup equals it.
     */
    private static short homeGroup;
    private static short[][] groupRanges;
    /**
     * Four shorts per wall in world units (cell << 9). Pass 4 of buildScene turns each wall of the
     * current group into a box one cell thick, and savedSegments keeps the loaded values until the
     * group is left.
     */
    private static short[] wallSegments;
    /**
     * Tile id per wall, drawn along the wall in pass 0 and looked up by applyTileRule in pass 3.
     */
    private static short[] wallTiles;
    /**
     * Pairs of stacked tile ids, with pair k at entries 2k and 2k + 1; buildScene and startLevel
     * reset every entry to -1.
     */
    private static short[] tilePairs = new short[100];
    /**
     * Pairs stored so far in tilePairs for the current scene.
     */
    private static short pairCount;
    /**
     * Loaded wall coordinates of the current group, written back into wallSegments when the next
     * buildScene leaves the group.
     */
    private static short[] savedSegments;
    /**
     * Largest cell value after the marks are applied; pair ids start right above it, so they
     * cannot clash with plain tile ids.
     */
    private static short pairBase;
    /**
     * Level data resource per level index 0 to 6; index 7 has no world data.
     */
    private static final short[] levelDataIds = new short[]{27, 28, 29, 30, 31, 32, 33};
    /**
     * Key codes that open the cheat menu when pressed in order while nothing else is open.
     */
    private static byte[] cheatSequence;
    /**
     * Position reached so far in cheatSequence.
     */
    private static byte cheatIndex = 0;
    /**
     * One position per reel, in thousandths of a symbol index, wrapping at reelSymbols.length *
     * 1000.
     */
    private static short[] reelPositions;
    /**
     * Set after a paying spin so that drawSlotMachine blinks the stars; phase 0 clears it.
     */
    private static boolean blinking;
    /**
     * Values on the reel strip. A 1 is drawn as a sprite and counts toward the small payouts;
     * three equal other values pay that value.
     */
    private static short[] reelSymbols;
    /**
     * While set, the table and the slot machine only count actionTimer down to 0 and then clear
     * it, which paces deals and results.
     */
    private static boolean busy;
    /**
     * While set, phase 2 stops after each further player card and asks in phase 4 whether to draw
     * again.
     */
    private static boolean hitting;
    /**
     * Choice shown in phase 4 of the table; when true, fire keeps hitting.
     */
    private static boolean hitChosen;
    /**
     * Sub-state of the table (type 22) and the slot machine (type 23); paintDialog shows their
     * menus only in phase 1.
     */
    public static byte phase;
    /**
     * Bet taken from betSizes for the current hand.
     */
    private static short betAmount;
    /**
     * Cards 1 to 52 dealt to each side; only the first playerCount and dealerCount entries are
     * used.
     */
    private static byte[] playerHand;
    private static byte[] dealerHand;
    /**
     * In the slot machine, playerCount is the index of the next reel to stop and dealerCount the
     * number of symbols that reel has passed.
     */
    private static byte playerCount;
    private static byte dealerCount;
    /**
     * Coin amounts for bet items 1 to 3 of the table menu.
     */
    private static short[] betSizes;
    /**
     * Sprite per card, indexed by the card value minus 1.
     */
    private static short[] cardFrames;
    /**
     * ROUND_WON or ROUND_LOST once the card round is decided, 0 while it is open; always set
     * together with a 1000 ms actionTimer.
     */
    private static byte roundResult;
    /**
     * Six card bytes copied from command 3.
     */
    private static byte[] boardCards;
    /**
     * Per column, -1 until guessed, then 0 for a hit or 1 for a miss.
     */
    private static byte[] guessResults;
    /**
     * Column under the cursor, 0 to columnCount - 1, shown as menu item cursorColumn + 1.
     */
    private static byte cursorColumn;
    /**
     * Hits minus misses, floored at 0; the round is won when it reaches hitsNeeded.
     */
    private static byte netHits;
    /**
     * 0 while picking a column; 1 or 2 while choosing between the two answers.
     */
    private static byte guess;
    private static byte hitsNeeded;
    private static byte missLoses;
    /**
     * Face-up columns still to guess; reaching 0 short of hitsNeeded loses the round.
     */
    private static byte guessesLeft;
    /**
     * Number of non-empty board slots; the cursor wraps within 0 to columnCount - 1.
     */
    private static byte columnCount;
    /**
     * Set when the cursor moves, so the next frame skips input.
     */
    private static boolean cursorMoved;
    /**
     * Trigger box per script. A zoneLeft of 0 marks a kill trigger, where zoneRight selects the
     * test and zoneBottom holds the value; otherwise the four values are a world-space box, offset
     * by 512 at load like every position.
     */
    private static short[] zoneLeft;
    private static short[] zoneTop;
    private static short[] zoneRight;
    private static short[] zoneBottom;
    /**
     * Per-script bits ENABLED_BIT, RUN_ONCE_BIT, FIRST_PLAYER_BIT, SECOND_PLAYER_BIT and
     * ON_ENTER_BIT.
     */
    private static byte[] scriptFlags;
    /**
     * Per script, word 0 is the command count, then each command's id is followed by
     * commandLengths[id] - 1 argument words.
     */
    private static short[][] levelScripts;
    private static short scriptCount;
    /**
     * Script that startNext switches to; -1 ends scripting instead.
     */
    private static short nextScript;
    /**
     * Index of the running script, -1 when none. 666 marks a menu or message opened outside a
     * script; it blocks checkTriggers and the cheat keys and is cleared on close without resuming
     * any script.
     */
    private static int activeScript;
    /**
     * Per player, the ON_ENTER_BIT script that player last fired, -1 when none.
     */
    private static short[] lastTriggered;
    /**
     * Commands still to finish in the running script; finishAction ends the script when it reaches
     * 0.
     */
    private static int commandsLeft;
    private static int scriptPos;	// read position in the current script
    /**
     * Command or menu type waiting to finish, -1 when the interpreter may read the next command;
     * types 31 and 32 are the cheat menu and the pause menu.
     */
    private static byte activeType;
    /**
     * Millisecond countdown shared by waits, transitions, card round results, table deals and slot
     * spins.
     */
    private static int actionTimer;
    /**
     * Starting value of the current type 1 wait, which is the full circle of paintWaitRing.
     */
    private static int maxTimer;
    /**
     * Eight records for spawnObjects; a full-reset buildScene sets every entry to -1.
     */
    private static short[] spawners;	// groups of 5 values
    /**
     * Milliseconds accumulated toward the next spawn check.
     */
    private static int spawnTimer;
    /**
     * Target of commands 10, 13 and 15: 0 an entity, 1 a unit, 5 a player.
     */
    private static byte targetKind;
    private static short targetId;
    /**
     * Direction of a scripted move, or the chosen transitionFrames row for commands 27 and 28.
     */
    private static byte targetValue;
    /**
     * Distance still to travel in a scripted move; the mover that reaches 0 trims its last step
     * and calls finishAction.
     */
    private static short distanceLeft;
    /**
     * Camera target of command 14 in world units; commands 5 and 13 also write goalX.
     */
    private static short goalX;
    private static short goalY;
    /**
     * While set, paint overlays drawRadar and drawStatusBar draws nothing.
     */
    private static boolean radarMode;
    /**
     * Script that last ran command 3, so cardRetries carries over only between tries of the same
     * board.
     */
    private static int lastScript;
    /**
     * Attempts at the current board. A win pays in full on the first attempt, half on the second
     * and nothing after that.
     */
    private static short cardRetries;
    /**
     * Card tutorial step. In slot 0, steps 0 to 2 open texts 115 to 117 and move to 3 to 5, where
     * fire advances; -1 when done. Other slots stay at 0 and play at once.
     */
    private static byte introStep;
    /**
     * Set by command 11; closing its message calls finishLevel.
     */
    private static boolean levelComplete;
    /**
     * Set when a player dies or command 12 runs; closing the message restarts or ends the level.
     */
    private static boolean gameOver;
    /**
     * Last track requested; event 18 is posted only when it changes.
     */
    public static byte musicTrack;
    /**
     * Seven decimal digits of the shown coin count, least significant first, each in thousandths
     * so a digit can sit between two values while it rolls.
     */
    private static short[] coinDigits;
    /**
     * Digit that advanceDigits is rolling at the moment.
     */
    private static byte rollDigit;
    /**
     * Rolling speed; gains in addCoins raise it and it drops to 0 when the display catches up.
     */
    private static short rollSpeed;
    /**
     * The one Menu used for every message and choice; showMenu clears and refills it.
     */
    public static Menu dialog;
    /**
     * Coins of the current run; addCoins never takes it below 0.
     */
    private static short coinsHeld;
    /**
     * Units killed per group; kill triggers with zoneRight 1 compare against it.
     */
    private static short[] groupKills;
    /**
     * Unit slot of the marked unit from the level data, -1 once it is killed. It gets four times
     * the hit points, a quarter more speed, half again as much damage and ten times the reward.
     */
    private static short bossIndex;
    public static int resourceMask;
    public static int[] groupDurations;
    /**
     * -1 while idle. A sliding entity adds one per unit it kills, and when it stops it pays 10,
     * 20, 30 and so on for each kill after the first.
     */
    private static byte bonusLevel;
    /**
     * Set by pickup 452; wait commands then use 750 ms per unit instead of 1000.
     */
    private static boolean speedBonus;
    /**
     * Set by pickup 526; player 0's hits then remove two hit points.
     */
    private static boolean doubleDamage;
    /**
     * Set by pickup 497; a card round that needs more than one hit then starts with one.
     */
    private static boolean cardHint;
    /**
     * Cheat toggle: units deal no damage and the gauges take the protection colour.
     */
    private static boolean noDamage;
    private static boolean[] underAttack;
    /**
     * True while the camera pans toward the active player; updatePlayers clears it on arrival,
     * after which the camera locks on directly.
     */
    private static boolean cameraMoving;
    /**
     * Read position in the level data for readByte, readShort and readInt.
     */
    private static int readOffset;
    /**
     * Unit that player 0 is attacking; the damage lands when the attack clock passes 480 ms.
     */
    private static int hitIndex;
    /**
     * Style passed to showMenu for messages; showMenu compares a style with it to choose the
     * layout and colours.
     */
    private static byte dialogStyle;
    /**
     * Overlaps found by the current probePlayers, probeStones or probePieces pass; the first sets
     * the push and later ones merge into it.
     */
    private static byte overlapCount;
    private static byte menuStyle;
    /**
     * Shared return registers. Projections, entity sizes, push-backs, reach boxes and moveUnit
     * positions all land here, and the next such call overwrites them.
     */
    private static int resultX;
    private static int resultY;
    private static int resultZ;
    /**
     * Index of the last box a probe overlapped; also the fourth value written by setReachRect.
     */
    private static int activeIndex;
    /**
     * traceHit sets it to -1, and to 0 when a player, stone or unit was hit while checkPieces was
     * set; a detouring unit restarts its search on 0.
     */
    private static int hitKind;
    /**
     * Draw list for one paint, up to 50 entries: kind 0 is player 0, 1 an entity, 2 a unit and 3
     * player 1, each with its world box and source slot; entryOrder is the sorted permutation.
     */
    private static byte[] entryKinds;
    private static short[] entryLeft;
    private static short[] entryRight;
    private static short[] entryTop;
    private static short[] entryBottom;
    private static short[] entrySlot;
    private static short[] entryOrder;
    private static short entryCount;
    // Five shorts per slot: timer, x, y, value, kind (1 = number, otherwise text id).
    private static short[] popups;
    /**
     * Eight rows of six tile sprites that the screen transitions of commands 27 and 28 step
     * through.
     */
    private static int[][] transitionFrames;
    private static final short[] noiseSprites;
    /**
     * Radar sweep line x in 1/512 pixel, -1 when hidden; sweepDir and sweepSpeed move it, and
     * sweepTick holds the last levelTime % 300.
     */
    private static int sweepX;
    private static int sweepDir;
    private static int sweepSpeed;
    private static int sweepTick;
    /**
     * Held input bits: 1 up, 2 down, 4 left, 8 right, 0x10 action, 0x40 swap. Key releases clear
     * the direction bits; updatePlayers and the menus consume the others.
     */
    private static int inputFlags;
    /**
     * Side of a player's square collision box in world units, half of a 512-unit cell.
     */
    private static short playerSize;
    /**
     * Depth of the box in front of a player that finds a unit to hit.
     */
    private static short playerReach;
    /**
     * Player centres in world units, 512 per cell, offset by 512 at load.
     */
    private static short[] posX;
    private static short[] posY;
    /**
     * Position each player tried to move to this frame; checkTriggers tests zones against it.
     */
    private static short[] attemptX;
    private static short[] attemptY;
    /**
     * Positions saved by the last full-reset build; restartLevel puts the players back there.
     */
    private static short[] restartX;
    private static short[] restartY;
    /**
     * Movement speed per player; a step is dt * speed >> 5 world units.
     */
    private static short[] playerSpeed;
    /**
     * Facing per player: 0 up, 1 right, 2 down, 3 left.
     */
    private static byte[] facingDir;
    /**
     * Health per player, refilled to gaugeMax by resetLevelState; at 0 or less the game is over.
     */
    private static short[] energy;
    private static byte[] gaugeMax;
    /**
     * 4 while a player is in play, 5 while absent; command 10 can set it.
     */
    private static byte[] playerState;
    /**
     * Entry 0 is player 0's attack countdown in ms; entry 1 is the unit player 1 grabbed this
     * frame, or -1.
     */
    private static int[] actionState;
    /**
     * Animation clock per player in ms; 0 means standing, which selects the standing sprites.
     */
    private static int[] moveTime;
    /**
     * Milliseconds left of the hurt flash on the status bar; each hit sets it to 600.
     */
    private static int[] hurtTimer;
    /**
     * Player steered by input and followed by the camera.
     */
    private static byte activePlayer;
    /**
     * Player carried as unit slot unitCount - 1 and moved by updateUnits, -1 when none.
     */
    private static byte linkedPlayer;
    /**
     * Off during cutscenes: input is dropped, units deal no damage and the camera stops following.
     */
    private static boolean playEnabled;
    /**
     * Milliseconds of protection after a respawn, -1 when off; the player markers blink while it
     * runs.
     */
    private static int invincibleTimer;
    /**
     * Movable entity that player 0 last pushed against; the action key picks it up.
     */
    private static short nearBlock;
    /**
     * Entity that player 0 carries, -1 when none. It is drawn through drawEntity slot 666 and left
     * out of collisions.
     */
    private static short heldBlock;
    /**
     * Set for the frame in which player 0 pushes a block, so that the push pose is drawn.
     */
    private static boolean pushing;
    /**
     * Unit positions in world units.
     */
    private static short[] unitX;
    private static short[] unitY;
    private static byte[] kinds;
    private static byte[] unitFacing;
    /**
     * Unit life state: 0 to 3 sliding in that direction after a hit, 4 active, 5 gone, 6 stunned,
     * 7 idle until a script wakes it.
     */
    private static byte[] states;
    /**
     * Behaviour of an active unit: 0 pick a heading, 1 walk, 2 attack, 3 pick a detour, 4 walk a
     * detour.
     */
    private static byte[] unitState;
    /**
     * Meaning depends on the state: detour directions, remaining slide distance, stun or attack
     * countdown, or time spent without a line to the target.
     */
    private static int[] stateValue;
    /**
     * Hit points per unit, taken from kindHitPoints at load or spawn.
     */
    private static byte[] hitPoints;
    /**
     * Animation clock per unit in ms; it restarts when the unit stands still or starts an attack.
     */
    private static int[] counters;
    /**
     * The low two bits pick the attack pose. Bits 4 and 5 hold the target player + 1 of a melee
     * hit that lands when the attack animation ends.
     */
    private static byte[] attackBits;
    private static byte[] kindHitPoints;
    private static byte[] kindDamage;
    private static byte[] kindSpeed;
    private static byte[] kindReward;
    /**
     * Side of a unit's square box, half a cell.
     */
    private static short unitSize;
    /**
     * Depth of a melee unit's attack box in front of it.
     */
    private static short attackReach;
    /**
     * Milliseconds per attack animation frame.
     */
    private static int attackFrameTime;
    /**
     * Entity positions in world units.
     */
    private static short[] entityX;
    private static short[] entityY;
    /**
     * Sprite id of each entity, which also selects its size and role through setEntitySize and the
     * isXxxId tests.
     */
    private static short[] entityType;
    /**
     * Entity action: 0 to 3 sliding in that direction, 4 at rest and solid, 5 used up or out of
     * play.
     */
    private static byte[] actions;
    /**
     * Slide speed of entities, applied like a unit speed.
     */
    private static int entitySpeed;
    /**
     * Size of the background buffer, made even by initBuffer.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferHalfHeight;
    private static int bufferHalfWidth;
    /**
     * Screen step per grid column in x and per grid row in y, used by paintRegion's projection.
     */
    private static int columnStepX;
    private static int rowStepY;
    /**
     * Wrapping background image: world pixel p maps to column p mod bufferWidth, so scrolling
     * repaints only strips.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    /**
     * Guards paint while paintRegion writes into the buffer.
     */
    private static boolean bufferBusy;
    /**
     * One-shot key flags for menus, cleared at the end of every updateState.
     */
    public static boolean upKey;
    public static boolean downKey;
    public static boolean fireKey;
    public static boolean swapKey;

    /**
     * Fills the per-player speed and gauge limits and the per-kind unit tables. These fields are
     * static, so the values apply to every level.
     */
    public Level() {
        // playerSpeed and gaugeMax are allocated in the static block, which runs before this
        // constructor.
        playerSpeed[0] = 33;
        playerSpeed[1] = 33;
        // Player 0's gauge holds 100 and player 1's holds 50; resetLevelState refills energy to
        // these values.
        gaugeMax[0] = 100;
        gaugeMax[1] = 50;
        // Milliseconds per attack animation frame for units.
        attackFrameTime = 137;
        // Per unit kind (0 to 6): hit points, damage, speed and reward, in four parallel arrays
        // indexed by kind.
        kindHitPoints = new byte[7];
        kindDamage = new byte[7];
        kindSpeed = new byte[7];
        kindReward = new byte[7];
        kindHitPoints[0] = 1;
        kindDamage[0] = 10;
        kindSpeed[0] = 27;
        kindReward[0] = 10;
        kindHitPoints[1] = 1;
        kindDamage[1] = 20;
        kindSpeed[1] = 27;
        kindReward[1] = 25;
        kindHitPoints[2] = 2;
        kindDamage[2] = 30;
        kindSpeed[2] = 33;
        kindReward[2] = 50;
        kindHitPoints[3] = 1;
        kindDamage[3] = 5;
        kindSpeed[3] = 33;
        kindReward[3] = 5;
        kindHitPoints[4] = 1;
        kindDamage[4] = 10;
        kindSpeed[4] = 27;
        kindReward[4] = 15;
        kindHitPoints[5] = 1;
        kindDamage[5] = 15;
        kindSpeed[5] = 21;
        kindReward[5] = 30;
        kindHitPoints[6] = 2;
        kindDamage[6] = 20;
        kindSpeed[6] = 27;
        kindReward[6] = 50;
    }

    /**
     * Draws the slot machine for type 23. Layout 77 gives the frame, the reel window and the star
     * points, and the panel is centred on (64, 70), the middle of the 128 by 140 play view.
     */
    private static void drawSlotMachine(Graphics graphics) {
        if (activeType == 23) {
            short[] layout = Resources.loadLayout(77, 0);
            // Differences of layout points give the window and reel sizes and their offsets from
            // the panel's top-left point.
            int windowHeight = layout[7] - layout[5];
            int leftMargin = layout[4] - layout[0];
            int topMargin = layout[5] - layout[1];
            int reelWidth = layout[8] - layout[6];
            int reelGap = layout[6] - layout[4];
            int width = layout[2] - layout[0];
            int height = layout[3] - layout[1];
            int x = 64 - (width >> 1);
            int y = 70 - (height >> 1);
            // The lever sits 11 pixels below its layout point; it is drawn only in phase 3 and
            // clipped to the strip under the reel window.
            int leverX = layout[16] - layout[0] + x;
            int leverY = layout[17] - layout[1] + y + 11;
            int leverHeight = layout[17] - layout[15];
            graphics.setColor(6629376);
            graphics.fillRect(x, y, width, height);
            Resources.drawLayout(x, y, 77, 0, graphics);
            paintDialogFrame(x, y, width, height, graphics);
            // The stars blink on for 75 ms and off for 75 out of every 150.
            if (blinking && levelTime % 150 < 75) {
                Resources.drawSprite(x + layout[18], y + layout[19], 609, graphics);
                Resources.drawSprite(x + layout[20], y + layout[21], 609, graphics);
                Resources.drawSprite(x + layout[22], y + layout[23], 609, graphics);
            }

            if (phase == 3) {
                graphics.setClip(x, y + topMargin + windowHeight, width, leverHeight);
                // lever moves 16 pixels over 600 timer ticks (16.16 fixed point)
                Resources.drawSprite(leverX, leverY - ((actionTimer << 16) / 600 * 16 >> 16), 601, graphics);
            }

            // Clipping to the reel window lets symbols slide in and out at its edges.
            graphics.setClip(x, y + topMargin, width, windowHeight);

            for(int reel = 0; reel < reelPositions.length; ++reel) {
                // position is in thousandths of a symbol; past the half the next symbol is shown
                int symbol = reelPositions[reel] / 1000;
                int offset = reelPositions[reel] % 1000;
                if (offset >= 500) {
                    ++symbol;
                }

                // Rounding up can step one past the last symbol, and that wraps to symbol 0; with
                // 11 symbols, a position of 10600 shows symbol 0.
                if (symbol > reelSymbols.length - 1) {
                    symbol = 0;
                }

                short value = reelSymbols[symbol];
                // Reels are laid out left to right, each one gap plus one reel width further on,
                // and drawn 7 pixels left of that point.
                int reelX = x + leftMargin + reelGap + reel * reelGap + reel * reelWidth - 7;
                int reelY = y + topMargin + (windowHeight >> 1) - 3;
                // Below half a symbol the current symbol sinks by up to 12 pixels. Past half, the
                // next symbol comes in from 25 pixels above; an offset of 700 draws it 8 pixels
                // above the rest line.
                if (offset < 500) {
                    if (value == 1) {
                        Resources.drawSprite(reelX, reelY + offset / 40, 306, graphics);
                    } else {
                        drawNumber(reelX, reelY + offset / 40, value, 8, graphics);
                    }
                } else if (value == 1) {
                    Resources.drawSprite(reelX, reelY - 25 + offset / 40, 306, graphics);
                } else {
                    drawNumber(reelX, reelY - 25 + offset / 40, value, 8, graphics);
                }
            }

            // Restores the full buffer clip for the drawing that follows.
            graphics.setClip(0, 0, bufferWidth, bufferHeight);
        }
    }

    // Blackjack value of the first cards: aces count 11, dropping to 1 while the total is over 21.
    private static int handTotal(int count, byte[] cards) {
        int aces = 0;
        int total = 0;

        int index;
        int value;
        for(index = 0; index < count; ++index) {
            // Card numbers 1 to 52 repeat every 13: remainder 1 is an ace, 2 to 10 count their
            // value, and 11, 12 and 0 count 10.
            value = cards[index] % 13;
            if (value == 1) {
                ++aces;
                value = 11;
            } else if (value > 10 || value == 0) {
                value = 10;
            }

            total += value;
        }

        // Each ace can drop 10 only once: ace, ace and 9 start at 31, the first pass gives 21 and
        // the second leaves it there.
        for(index = 0; index < aces; ++index) {
            if (total > 21) {
                total -= 10;
            }
        }

        return total;
    }

    // Draws a card not held by either hand; target 5 deals to playerHand, anything else to the dealer.
    private static void dealCard(int target) {
        // Redraws until the card is in neither hand, so the loop depends on randomInt eventually
        // returning an unused card.
        while(true) {
            boolean unused = true;
            byte card = (byte)GameCanvas.randomInt(1, 52, GameCanvas.random);

            for(int i = 0; i < playerCount; ++i) {
                if (playerHand[i] == card) {
                    unused = false;
                }
            }

            for(int i = 0; i < dealerCount; ++i) {
                if (dealerHand[i] == card) {
                    unused = false;
                }
            }

            if (unused) {
                // playerHand and dealerHand hold 11 cards. Dealing a twelfth to either one goes past
                // the array end.
                if (target == 5) {
                    playerHand[playerCount] = card;
                    ++playerCount;
                } else {
                    dealerHand[dealerCount] = card;
                    ++dealerCount;
                }

                return;
            }
        }
    }

    /**
     * Draws the blackjack panel for type 22: two title rows with running totals, two rows of card
     * sprites and, in phase 4, the hit or stand choice.
     */
    private static void drawBlackjack(Graphics graphics) {
        if (activeType == 22) {
            int fontHeight = graphics.getFont().getHeight();
            int rowHeight = fontHeight + 2;
            // Two title rows, two 28-pixel card rows and 2 pixels. A 12-pixel font gives 14 + 14 +
            // 58 = 86 pixels, centred on y 70 and clamped to the top.
            int panelHeight = rowHeight * 2 + 58;
            int top = 70 - (panelHeight >> 1);
            if (top < 0) {
                top = 0;
            }

            GameCanvas.fillTiled(10, top, 108, panelHeight, 42, graphics);
            graphics.setColor(6750208);
            graphics.fillRect(10, top, 108, rowHeight);
            graphics.fillRect(10, top + rowHeight + 29, 108, rowHeight);
            graphics.setColor(10485760);
            graphics.drawRect(10, top, 107, rowHeight - 1);
            graphics.drawRect(10, top + rowHeight + 29, 107, rowHeight - 1);
            graphics.setColor(91648);
            graphics.drawRect(10, top + rowHeight, 107, 28);
            graphics.drawRect(10, top + (rowHeight << 1) + 29, 107, 28);
            graphics.setColor(16776960);
            // handTotal reads the current counts, so the totals grow as each card is dealt.
            int dealerTotal = handTotal(dealerCount, dealerHand);
            // Totals line up on their right edge at x 112.
            graphics.drawString("" + dealerTotal, 112, top + 1, Graphics.TOP | Graphics.RIGHT);
            int playerTotal = handTotal(playerCount, playerHand);
            graphics.drawString("" + playerTotal, 112, top + 1 + rowHeight + 29, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(Resources.getString(59), 16, top + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Resources.getString(60), 16, top + 1 + rowHeight + 29, Graphics.TOP | Graphics.LEFT);

            for(int i = 0; i < dealerCount; ++i) {
                // Cards step 9 pixels from x 24 and overlap; the card value minus 1 picks the
                // sprite.
                Resources.drawSprite(24 + 9 * i, top + rowHeight + 14, cardFrames[dealerHand[i] - 1], graphics);
            }

            for(int i = 0; i < playerCount; ++i) {
                Resources.drawSprite(24 + 9 * i, top + rowHeight + 14 + 29 + rowHeight, cardFrames[playerHand[i] - 1], graphics);
            }

            paintDialogFrame(10, top, 108, panelHeight, graphics);
            // In phase 4 the frame marks the current choice: left box when hitChosen, right box
            // otherwise.
            if (phase == 4) {
                if (hitChosen) {
                    paintDialogFrame(36, top + panelHeight + 2 - 50, 24, 24, graphics);
                } else {
                    paintDialogFrame(68, top + panelHeight + 2 - 50, 24, 24, graphics);
                }

                Resources.drawSprite(48, top + panelHeight + 2 + 12 - 50, 57, graphics);
                Resources.drawSprite(80, top + panelHeight + 2 + 12 - 50, 85, graphics);
            }
        }

    }

    /**
     * Rebuilds the card menu. Item 0 shows progress as hits over hits needed, then there is one
     * item per column, with the rank text when face-up or text 67 when hidden.
     */
    private static void showCardMenu() {
        String[] labels = new String[columnCount + 1];
        labels[0] = lookupText(92) + " " + netHits + "/" + hitsNeeded;

        for(int i = 0; i < columnCount; ++i) {
            if ((boardCards[i] & HIDDEN_BIT) == 0) {
                // The rank bits index rankTextIds, which has 20 entries, so a face-up rank must be
                // below 20 even though RANK_MASK allows up to 31.
                labels[i + 1] = lookupText(rankTextIds[boardCards[i] & RANK_MASK]);
            } else {
                labels[i + 1] = lookupText(67);
            }
        }

        // Items after the title are indented, and menuStyle selects the non-message layout.
        showMenu(labels, null, true, menuStyle);

        for(int i = 0; i < columnCount; ++i) {
            // A column whose guessResults is 0 or more is already used, and it stays visible but
            // cannot be chosen.
            if (guessResults[i] > -1) {
                dialog.getItem(i + 1).enabled = false;
            }
        }

        // The cursor goes back to column 0 on every rebuild, which happens after each guess.
        cursorColumn = 0;
    }

    /**
     * Draws the card game panel for type 3, centred on (64, 70) over tile 281 with the standard
     * frame.
     */
    private static void drawCardMenu(Graphics graphics) {
        if (activeType == 3) {
            // The frame reaches six pixels past the panel, so the clip opens to the whole screen
            // and is set back to the play view afterwards.
            graphics.setClip(0, 0, 128, 160);
            int x = 64 - (dialog.getWidth() >> 1);
            int y = 70 - (dialog.getHeight() >> 1);
            GameCanvas.fillTiled(x, y, dialog.getWidth(), dialog.getHeight(), 281, graphics);
            paintDialogFrame(x, y, dialog.getWidth(), dialog.getHeight(), graphics);
            // The frame always draws, but the dialog contents draw only when introStep is 2 or
            // less.
            if (introStep <= 2) {
                dialog.paint(graphics, x, y);
            }

            graphics.setClip(0, 0, 128, 140);
        }
    }

    /**
     * Makes index the running script and points scriptPos at its first command word, past the
     * count.
     */
    private static void startScript(short index) {
        activeScript = index;
        // Column 0 of the cell's levelScripts row is the starting count for commandsLeft.
        commandsLeft = levelScripts[index][0];
        scriptPos = 1;
    }

    /**
     * Starts the first enabled script of the current group that matches, testing only while no
     * script runs. With unitDied set, only kill triggers (zoneLeft 0) are tested against the dead
     * unit and the group's kill count. Otherwise only zone triggers are tested against the
     * players' attempted boxes. Earlier scripts win because the loop stops at the first start.
     */
    private static void checkTriggers(boolean unitDied, int deadUnit) {
        if (activeScript == -1) {
            // Column 4 of groupRanges bounds this group's scripts.
            for(short cell = groupRanges[currentGroup][4]; cell < groupRanges[currentGroup + 1][4]; ++cell) {
                int secondHit = 0;
                int firstHit = 0;
                if ((scriptFlags[cell] & ENABLED_BIT) != 0) {
                    if (unitDied) {
                        if (zoneLeft[cell] == 0) {
                            // Colour 1 cells match this group's groupKills entry and colour 0
                            // cells match the deadUnit argument.
                            if (zoneRight[cell] == 1 && zoneBottom[cell] == groupKills[currentGroup]) {
                                startScript(cell);
                                break;
                            }

                            if (zoneRight[cell] == 0 && zoneBottom[cell] == deadUnit) {
                                startScript(cell);
                                break;
                            }
                        }
                    } else if (zoneLeft[cell] != 0) {
                        // Each player is tested as a square of side playerSize centred on attemptX,
                        // attemptY.
                        if (overlapsBox(attemptX[0] - (playerSize >> 1), attemptY[0] - (playerSize >> 1), attemptX[0] + (playerSize >> 1), attemptY[0] + (playerSize >> 1), zoneLeft[cell], zoneTop[cell], zoneRight[cell], zoneBottom[cell])) {
                            firstHit = 1;
                        }

                        if (overlapsBox(attemptX[1] - (playerSize >> 1), attemptY[1] - (playerSize >> 1), attemptX[1] + (playerSize >> 1), attemptY[1] + (playerSize >> 1), zoneLeft[cell], zoneTop[cell], zoneRight[cell], zoneBottom[cell])) {
                            secondHit = 1;
                        }

                        // The zone fires when a flagged player overlaps it alone, or when both
                        // players overlap it whatever the flags.
                        if ((scriptFlags[cell] & FIRST_PLAYER_BIT) != 0 && firstHit != 0 || (scriptFlags[cell] & SECOND_PLAYER_BIT) != 0 && secondHit != 0 || firstHit != 0 && secondHit != 0) {
                            // cells with flag 16 trigger only once until the player leaves them
                            if (secondHit != 0 && lastTriggered[1] != cell || firstHit != 0 && lastTriggered[0] != cell || (scriptFlags[cell] & ON_ENTER_BIT) == 0) {
                                // Only bit-16 cells are remembered per player in lastTriggered. Other
                                // cells trigger again on every call while overlapped.
                                if ((scriptFlags[cell] & ON_ENTER_BIT) != 0) {
                                    if (secondHit != 0) {
                                        lastTriggered[1] = cell;
                                    }

                                    if (firstHit != 0) {
                                        lastTriggered[0] = cell;
                                    }
                                }

                                startScript(cell);
                                break;
                            }
                        } else {
                            // A player who has left the zone clears its memory here, so an
                            // ON_ENTER_BIT zone can fire again when that player comes back.
                            if (lastTriggered[1] == cell && secondHit == 0) {
                                lastTriggered[1] = -1;
                            }

                            if (lastTriggered[0] == cell && firstHit == 0) {
                                lastTriggered[0] = -1;
                            }
                        }
                    }
                }
            }

        }
    }

	// Runs the next command of the current script
	private static void updateScript() {
		// Reads one command head and its arguments, but only while no command is pending. Commands
		// that wait set activeType and return. The others call finishAction, which counts the
		// command off and calls back here, so a run of instant commands completes within one call.
		if (activeScript != -1 && activeType == -1) {
			short[] scriptWords = levelScripts[activeScript];
			// scriptPos moves past each word as it is read, so every case must read exactly
			// commandLengths[head] - 1 words, or the next command would start in the middle of
			// this one.
			short head = scriptWords[scriptPos++];
			// Only commands 3 and 19 set a next script. Every other command leaves -1.
			nextScript = -1;
			commands: switch (head) {
				case 0:
				{
					// Case 0 moves both players to a new start and rebuilds a group with a full
					// reset.
					short sceneId = scriptWords[scriptPos++];
					// Script positions are stored without the 512 offset that every loaded
					// position receives.
					posX[0] = (short)(scriptWords[scriptPos++] + 512);
					posY[0] = (short)(scriptWords[scriptPos++] + 512);
					posX[1] = (short)(scriptWords[scriptPos++] + 512);
					posY[1] = (short)(scriptWords[scriptPos++] + 512);
					facingDir[0] = (byte)scriptWords[scriptPos++];
					facingDir[1] = facingDir[0];
					// A linked player is copied into the carried unit slot again at its new
					// position, so the carried unit moves with it.
					if (linkedPlayer == 1) {
						claimSlot((byte)1);
					}
					if (linkedPlayer == 0) {
						claimSlot((byte)0);
					}
					// The full reset also saves these positions as the restart points and makes
					// the group the home group.
					buildScene(sceneId, false, true, posX[activePlayer], posY[activePlayer]);
					finishAction();
					return;
				}
				case 1:
					if (speedBonus) {
						// Timer units are seconds scaled to 750 with speedBonus or 1000 otherwise.
						// For example, 4 gives 3000 or 4000.
						actionTimer = scriptWords[scriptPos++] * 750;
					} else {
						actionTimer = scriptWords[scriptPos++] * 1000;
					}
					// maxTimer lets paintWaitRing draw the fraction left. Moving or hurting player
					// 1 ends this wait early through startNext, which ends the whole script
					// because this command left nextScript at -1.
					maxTimer = actionTimer;
					activeType = 1;
					return;
				case 2:
				{
					short id = scriptWords[scriptPos++];	// Variable ID
					short value = scriptWords[scriptPos++];	// Variable value
					// A negative value leaves the entity's sprite unchanged.
					if (value > -1) {
						entityType[id] = value;
					}
					finishAction();
					return;
				}
				case 3:
				{
					// cardRetries is kept only when the same script asks again.
					if (lastScript != activeScript) {
						cardRetries = 0;
					}
					lastScript = activeScript;
					roundResult = 0;
					byte hiddenCount = 0;
					byte emptyCount = 0;
					// The board always has six slots. -1 marks an empty slot, and HIDDEN_BIT
					// marks a hidden one. For example, two empty and one hidden give columnCount 4
					// and guessesLeft 3.
					for (byte index = 0; index < 6; index++) {
						boardCards[index] = (byte)scriptWords[scriptPos++];
						if (boardCards[index] == -1) {
							emptyCount++;
						} else if ((boardCards[index] & HIDDEN_BIT) != 0) {
							hiddenCount++;
						}
						guessResults[index] = -1;
					}
					columnCount = (byte)(6 - emptyCount);
					guessesLeft = (byte)(columnCount - hiddenCount);
					netHits = 0;
					short settings = scriptWords[scriptPos++];
					// The low 3 bits select the choice mode, and bit 5 is kept as missLoses.
					hitsNeeded = (byte)(settings & 7);
					missLoses = (byte)(settings & MISS_LOSES_BIT);
					// With cardHint, a board needing 3 hits starts netHits at 1, so two more hits
					// win it.
					if (cardHint && hitsNeeded > 1) {
						netHits = 1;
					}
					// This word is skipped unread.
					scriptPos++;
					// Losing the round or giving up with the swap key jumps to this script through
					// startNext; winning continues the current script.
					nextScript = scriptWords[scriptPos++];
					cursorColumn = 0;
					guess = 0;
					inputFlags = 0;
					activeType = 3;
					showCardMenu();
					return;
				}
				case 4:
					// Enabling the script lets checkTriggers start it.
					scriptFlags[scriptWords[scriptPos++]] |= ENABLED_BIT;
					finishAction();
					return;
				case 5:
				{
					// Case 5 adds a spawner at a cell position, with the unit kind, facing and
					// number of units to release.
					goalX = scriptWords[scriptPos++];
					goalY = scriptWords[scriptPos++];
					short spawnKind = scriptWords[scriptPos++];
					short spawnDir = scriptWords[scriptPos++];
					short unitsLeft = scriptWords[scriptPos++];
					int isNew = 1;
					// A spawner at an already-listed position is ignored. Otherwise it fills the
					// first record whose x is -1. If none is free, it is dropped silently.
					for (int i = 0; i < spawners.length / 5; i++) {
						if (spawners[i * 5] == goalX && spawners[i * 5 + 1] == goalY) {
							isNew = 0;
						}
					}
					if (isNew != 0) {
						for (int i = 0; i < spawners.length / 5; i++) {
							if (spawners[i * 5] == -1) {
								spawners[i * 5] = goalX;
								spawners[i * 5 + 1] = goalY;
								spawners[i * 5 + 2] = spawnKind;
								spawners[i * 5 + 3] = spawnDir;
								spawners[i * 5 + 4] = unitsLeft;
								break;
							}
						}
					}
					finishAction();
					return;
				}
				case 6:
					// Stops input and unit damage for a cutscene; command 7 turns play back on.
					playEnabled = false;
					finishAction();
					return;
				case 7:
					// The camera pans back to the active player rather than jumping.
					cameraMoving = true;
					playEnabled = true;
					finishAction();
					return;
				case 8:
					scriptFlags[scriptWords[scriptPos++]] &= ~ENABLED_BIT;
					finishAction();
					return;
				case 9:
				{
					// Case 9 jumps to another script.
					short index = scriptWords[scriptPos++];
					// A script carrying RUN_ONCE_BIT drops its own ENABLED_BIT when it jumps away.
					if ((scriptFlags[activeScript] & RUN_ONCE_BIT) != 0) {
						scriptFlags[activeScript] &= ~ENABLED_BIT;
					}
					activeType = -1;
					scriptFlags[index] |= ENABLED_BIT;
					// Both players are marked as having fired the target, so an ON_ENTER_BIT
					// target does not restart at once because the players stand in its zone.
					lastTriggered[0] = index;
					lastTriggered[1] = index;
					startScript(index);
					// Calling updateScript directly, not finishAction, drops the rest of the
					// jumping script instead of counting it down.
					updateScript();
					return;
				}
				case 10:
				{
					// Case 10 sets the state of an entity (kind 0), a unit (1) or a player (5) and
					// continues.
					targetKind = (byte)scriptWords[scriptPos++];
					targetId = scriptWords[scriptPos++];
					byte state = (byte)scriptWords[scriptPos++];
					switch (targetKind) {
						case 0:
							actions[targetId] = state;
							break;
						case 1:
							states[targetId] = state;
							break;
						case 5:
							playerState[targetId] = state;
							break;
						default:
							break;
					}
					finishAction();
					return;
				}
				case 11:
				{
					scriptFlags[activeScript] &= ~ENABLED_BIT;
					int total = 0;
					// The best coin count per slot is kept in records; the total shown sums slots
					// 0 to 5.
					if (GameCanvas.records[currentSlot] < coinsHeld) {
						GameCanvas.records[currentSlot] = coinsHeld;
					}
					for (int i = 0; i < 6; i++) {
						total += GameCanvas.records[i];
					}
					showMenu(new String[] { lookupText(70), " ", lookupText(71), coinsHeld + "/" + GameCanvas.levelGoals[currentSlot], " ", lookupText(72), "" + total }, null, false, dialogStyle);
					// Type 24 waits for fire, which sees levelComplete and calls finishLevel.
					activeType = 24;
					levelComplete = true;
					return;
				}
				case 12:
					scriptFlags[activeScript] &= ~ENABLED_BIT;
					inputFlags = 0;
					showMenu(new String[] { lookupText(68) }, null, false, dialogStyle);
					activeType = 24;
					// 666 keeps the script from resuming, and gameOver makes fire restart or end
					// the level.
					activeScript = 666;
					gameOver = true;
					return;
				case 13:
					// Case 13 starts a scripted move over distanceLeft. Entities slide and units
					// walk in targetValue's direction, and a player gets synthetic input in
					// updatePlayers; the mover calls finishAction when the distance runs out.
					targetKind = (byte)scriptWords[scriptPos++];
					targetId = scriptWords[scriptPos++];
					targetValue = (byte)scriptWords[scriptPos++];
					distanceLeft = scriptWords[scriptPos++];
					// goalX is reused to hold the total distance for mode 13.
					goalX = distanceLeft;
					activeType = 13;
					switch (targetKind) {
						case 0:
							actions[targetId] = targetValue;
							break;
						case 1:
							// A unit in state 7 is woken to state 4 so that updateUnits moves it.
							if (states[targetId] == 7) {
								states[targetId] = 4;
							}
							unitFacing[targetId] = targetValue;
							unitState[targetId] = 1;
							break commands;
						case 5:
							activePlayer = (byte)targetId;
							break commands;
						default:
							break;
					}
					return;
				case 14:
					// Case 14 pans the camera to a world point; updatePlayers calls finishAction
					// once the projected camera reaches it.
					goalX = (short)(scriptWords[scriptPos++] + 512);
					goalY = (short)(scriptWords[scriptPos++] + 512);
					// Clearing cameraMoving stops the follow pan, so only the scripted target
					// drives the camera.
					cameraMoving = false;
					activeType = 14;
					return;
				case 15:
					// Case 15 waits for a unit's attack: the unit enters state 2, and updateUnits
					// calls finishAction when its attack animation completes.
					targetKind = (byte)scriptWords[scriptPos++];
					targetId = scriptWords[scriptPos++];
					activeType = 15;
					switch (targetKind) {
						case 1:
							if (states[targetId] == 7) {
								states[targetId] = 4;
							}
							setUnitState(targetId, (byte)2);
							counters[targetId] = 0;
							break commands;
						case 5:
							activePlayer = (byte)targetId;
							break;
						default:
							break;
					}
					return;
				case 16:
					// Case 16 is a fixed 500 ms pause.
					actionTimer = 500;
					activeType = 16;
					return;
				case 17:
				{
					// Case 17 changes coins (kind 6) or energy (kind 7).
					byte kind = (byte)scriptWords[scriptPos++];
					short amount = scriptWords[scriptPos++];
					switch (kind) {
						case 6:
							// The sum is done in int, so it cannot wrap at short range. A change
							// that would take the coins below zero is not applied: text 74 shows
							// and the script stops.
							if (coinsHeld + amount >= 0) {
								addCoins(amount, posX[activePlayer], posY[activePlayer]);
								finishAction();
								break commands;
							}
							showMenu(new String[] { lookupText(74) }, null, false, dialogStyle);
							activeType = 24;
							activeScript = 666;
							commandsLeft = 1;
							break commands;
						case 7:
							// addEnergy caps only at the gauge maximum.
							addEnergy(activePlayer, amount);
							finishAction();
							break;
						default:
							break;
					}
					return;
				}
				case 18:
				{
					inputFlags = 0;
					// Case 18 shows one text; the three words after it are skipped.
					short textId = scriptWords[scriptPos++];
					scriptPos++;
					scriptPos++;
					scriptPos++;
					showMenu(new String[] { lookupText(textId) }, null, false, dialogStyle);
					// Type 18 waits for fire like type 24.
					activeType = 18;
					return;
				}
				case 19:
				{
					inputFlags = 0;
					// Case 19 asks a question. Item 0 is the prompt; fire on item 1 continues this
					// script and fire on item 2 jumps to nextScript.
					short dialogId = scriptWords[scriptPos++];
					short dialogId2 = scriptWords[scriptPos++];
					short dialogId3 = scriptWords[scriptPos++];
					nextScript = scriptWords[scriptPos++];
					showMenu(new String[] { lookupText(dialogId), lookupText(dialogId2), lookupText(dialogId3) }, null, true, dialogStyle);
					activeType = 19;
					return;
				}
				case 20:
					playEnabled = false;
					// Case 20 shows another group without a full reset, so homeGroup stays and the
					// players, spawners and triggers pause until command 21 returns.
					buildScene(scriptWords[scriptPos++], false, false, (short)(scriptWords[scriptPos++] + 512), (short)(scriptWords[scriptPos++] + 512));
					finishAction();
					return;
				case 21:
					// Returns to the home group, rebuilding it around the active player.
					buildScene(homeGroup, false, false, posX[activePlayer], posY[activePlayer]);
					finishAction();
					return;
				case 22:
					// -1 in slot 7 means the score has not been created yet, so GameCanvas.saveRecords runs
					// only once.
					if (GameCanvas.records[7] == -1) {
						GameCanvas.records[7] = 0;
						GameCanvas.saveRecords();
					}
					// The slot machine counts its reels in these, and the table draws them as hands.
					playerCount = 0;
					dealerCount = 0;
					phase = 0;
					// Phase 0 opens the bet menu on the next update.
					activeType = 22;
					busy = false;
					return;
				case 23:
					phase = 0;
					activeType = 23;
					busy = false;
					// Case 23 starts each reel on a whole symbol, chosen at random.
					for (int i = 0; i < reelPositions.length; i++) {
						reelPositions[i] = (short)(GameCanvas.randomInt(0, reelSymbols.length - 1, GameCanvas.random) * 1000);
					}
					break;
				case 24:
				{
					inputFlags = 0;
					// Case 24 shows a message with an icon; fire continues the script.
					short textId = scriptWords[scriptPos++];
					short iconId = scriptWords[scriptPos++];
					showMenu(new String[] { lookupText(textId) }, new short[] { iconId }, false, dialogStyle);
					activeType = 24;
					return;
				}
				case 25:
				{
					// Case 25 edits another stored script.
					short scriptId = scriptWords[scriptPos++];
					short commandIndex = scriptWords[scriptPos++];
					short entry = scriptWords[scriptPos++];
					short d = 1;
					// skip the commands before the one to modify
					for (int i = 0; i < commandIndex; i++) {
						short skippedCommand = levelScripts[scriptId][d];
						d += commandLengths[skippedCommand];
					}
					// d points at the chosen command's head, so d+1+entry is its entry-th board
					// slot as read by command 3. Clearing HIDDEN_BIT there means that slot no
					// longer reduces guessesLeft. For example, d=3, entry=2 → word 6.
					levelScripts[scriptId][d + 1 + entry] &= ~HIDDEN_BIT;
					finishAction();
					return;
				}
				case 26:
				{
					actionTimer = 3000;
					inputFlags = 0;
					playEnabled = false;
					// Case 26 shows a message with text 79 below it; only fire continues.
					short textId = scriptWords[scriptPos++];
					short iconId = scriptWords[scriptPos++];
					showMenu(new String[] { lookupText(textId) + "\n" + lookupText(79) },
							new short[] { iconId }, false, dialogStyle);
					// The text stands on the black screen that paintDialog draws for this type.
					dialog.setColor(12, 16777215);
					activeType = 26;
					return;
				}
				case 27:
				case 28:
					do {
						// Picks a random transition row whose first sprite is non-negative; with
						// the table set in the static block, every row qualifies on the first
						// draw.
						targetValue = (byte)GameCanvas.randomInt(0, transitionFrames.length - 1, GameCanvas.random);
					} while (transitionFrames[targetValue][0] < 0);
					// The transition lasts 800 ms. Type 27 also stops play, and paint steps
					// through the row as actionTimer falls.
					actionTimer = 800;
					if (head == 27) {
						activeType = 27;
						playEnabled = false;
						return;
					}
					activeType = 28;
					return;
				case 29:
					// Radar overlay on (29) or off (30).
					radarMode = true;
					finishAction();
					return;
				case 30:
					radarMode = false;
					finishAction();
					return;
				default:
					break;
			}
		}
	}
	
	/**
	 * Advances the pending command or menu by one frame. Types 13, 14 and 15 are not handled here;
	 * the movement code finishes them. The one-shot key flags are cleared at the end, so a press
	 * acts in only one frame.
	 */
	private static void updateState(int elapsed) {

		if (activeScript != -1 && activeType != -1) {

		switch (activeType) {

		// Plain timed waits (the wait, the 500 ms pause and both transitions) end once the timer
		// is at 1 or below.
		case 1:
		case 16:
		case 27:
		case 28:
			actionTimer -= elapsed;
			if (actionTimer <= 1) {
				finishAction();
			}
			break;

		// Card guessing game: tutorial texts, column and answer selection, scoring and the delayed
		// payout.
		case 3:

			// While a tutorial text is open, up and down scroll it.
			if (introStep > 2) {
				if (upKey) {
					dialog.selectPrevious();
				} else if (downKey) {
					dialog.selectNext();
				}
			}

			cardStep: {
				// The tutorial starts only in slot 0; steps 1 and 2 follow once fire has closed
				// the previous text.
				if (currentSlot == 0 && introStep == 0) {
					showMenu(new String[] { lookupText(115) }, null, false, menuStyle);
					introStep = 3;
				} else if (introStep == 1) {
					showMenu(new String[] { lookupText(116) }, null, false, menuStyle);
					introStep = 4;
				} else if (introStep == 2) {
					showMenu(new String[] { lookupText(117) }, null, false, menuStyle);
					introStep = 5;
				} else {

					// A nonzero roundResult means the round has an outcome and is waiting out
					// actionTimer before paying or moving on.
					if (roundResult > 0) {

						// The result stays on screen for the 1000 ms set when it was decided.
						actionTimer -= elapsed;

						if (actionTimer > 0)
							break cardStep;

						// Pays only on the first or second attempt, counted by cardRetries. Shift
						// binds after multiply, so hitsNeeded 3 pays 150 or 75.
						if (roundResult == ROUND_WON) {
							if (cardRetries == 0)
								addCoins((short) (50 * hitsNeeded), posX[1], posY[1]);
							else if (cardRetries == 1)
								addCoins((short) (50 * hitsNeeded >> 1), posX[1], posY[1]);
							cardRetries = 0;
							finishAction();
							break cardStep;
						}
						// A lost round counts an attempt and falls through to startNext, which
						// jumps to the script named in command 3.
						cardRetries++;
					} else {

						// cursorMoved is set when the cursor moves, so the following frame ignores
						// input.
						if (cursorMoved) {
							cursorMoved = false;
							break cardStep;
						}
						// guess 0 means the cursor moves across columns with wraparound. 1 and 2
						// are the two guesses, which wrap within 1..2.
						if (upKey) {
							// The cursor moves only outside the tutorial, and the menu selection
							// follows it at item cursorColumn + 1.
							if (introStep <= 2) {
								if (guess == 0) {
									cursorColumn--;
									if (cursorColumn < 0)
										cursorColumn = (byte) (columnCount - 1);
									cursorMoved = true;
									dialog.select(cursorColumn + 1);
								} else {
									guess--;
									if (guess < 1)
										guess = 2;
									dialog.select(guess);
								}
							}
							break cardStep;
						}
						if (downKey) {
							if (introStep <= 2) {
								if (guess == 0) {
									cursorColumn++;
									if (cursorColumn > columnCount - 1)
										cursorColumn = 0;
									cursorMoved = true;
									dialog.select(cursorColumn + 1);
								} else {
									guess++;
									if (guess > 2)
										guess = 1;
									dialog.select(guess);
								}
							}
							break cardStep;
						}
						// Fire acts only while the column under the cursor is face-up, and it
						// first closes a tutorial text if one is open.
						if (fireKey && (boardCards[cursorColumn] & HIDDEN_BIT) == 0) {
							if (introStep == 3) {
								introStep = 1;
								break cardStep;
							}
							if (introStep == 4) {
								introStep = 2;
								break cardStep;
							}
							if (introStep == 5) {
								showCardMenu();
								introStep = -1;
								break cardStep;
							}
							if (guess == 0) {
								if (guessResults[cursorColumn] < 0) {
									guess = 1;
									showMenu(
											new String[] { lookupText(93), lookupText(94), lookupText(95) },
											null, true, menuStyle);
								}
							} else {
								boolean roundLost = false;
								// A guess hits when SUIT_BIT is set and the choice is 1, or clear
								// and the choice is 2. netHits counts net hits and never drops
								// below 0.
								if ((((boardCards[cursorColumn] & SUIT_BIT) != 0) && (guess == 1))|| (((boardCards[cursorColumn] & SUIT_BIT) == 0) && (guess == 2))) {
									netHits++;
									if (netHits == hitsNeeded) {
										roundResult = ROUND_WON;
										actionTimer = 1000;
									}
									guessResults[cursorColumn] = 0;
								} else {
									netHits--;
									if (netHits < 0)
										netHits = 0;
									// When missLoses is nonzero, one miss ends the round.
									if (missLoses != 0)
										roundLost = true;
									guessResults[cursorColumn] = 1;
								}
								// guessesLeft counts the guesses left. Running out before netHits
								// reaches hitsNeeded ends the round with ROUND_LOST.
								guessesLeft--;
								if (((guessesLeft <= 0)&& (netHits < hitsNeeded)) || roundLost) {
									roundResult = ROUND_LOST;
									actionTimer = 1000;
								}
								guess = 0;
								showCardMenu();
							}
							break cardStep;
						}
						if (!swapKey || introStep > 2)
							break cardStep;
						for (int idx = 0; idx < guessResults.length; idx++) {
							if (guessResults[idx] != -1) {
								cardRetries++;
								break;
							}
						}
					}
					startNext();
				}
			}

			inputFlags = 0;
			break;

		case 18:
		case 24:

			if (fireKey) {

				if (gameOver) {
					activeType = -1;
					activeScript = -1;
					if (currentSlot == 6) {
						finishLevel();
					} else {
						restartLevel(false);
					}
				} else if (levelComplete) {
					finishLevel();
				} else if (activeScript == 666) {
					activeType = -1;
					activeScript = -1;
				} else {
					finishAction();
				}

			} else if (upKey) {
				dialog.selectPrevious();
			} else if (downKey) {
				dialog.selectNext();
			}

			inputFlags = 0;
			break;

		case 22:

			if (busy) {
				actionTimer -= elapsed;
				if (actionTimer <= 0) {
					actionTimer = 0;
					busy = false;
				}
			} else {
				switch(phase) {

				case 0:
					if (currentSlot == 7) {
						if (coinsHeld < betSizes[0]) {
							finishLevel();
							break;
						}
					}

					dealerCount = 0;
					playerCount = 0;
					inputFlags = 0;

					// Item 0 is a title, items 1..3 are the bets and the last item leaves. Item j
					// needs betSizes[j - 1] coins.
					showMenu(new String[] { lookupText(37), "" + betSizes[0], "" + betSizes[1], "" + betSizes[2], lookupText(38) }, null, true, menuStyle);
					phase = 1;

					int k = dialog.size();
					for (int j = 1; j < k - 1; j++) {
						if (coinsHeld < betSizes[j - 1]) {
							dialog.getItem(j).enabled = false;
						}

					}
					break;

				case 1:

					if (fireKey) {
						// Navigation wraps between item 1 and the last item, so the title at 0 is
						// never selected. Item 1 bets betSizes[0].
						if (dialog.selectedIndex == dialog.size() - 1) {
							if (currentSlot == 7) {
								finishLevel();
							} else {
								finishAction();
							}
						} else if (coinsHeld >= betSizes[dialog.selectedIndex - 1]) {
							betAmount = betSizes[dialog.selectedIndex - 1];
							phase = 2;
							actionTimer = 600;
							hitting = true;
							hitChosen = true;
						}
					} else if (upKey) {
						int selectedRow = dialog.selectedIndex;
						if (selectedRow > 1) {
							dialog.select(selectedRow - 1);
						} else {
							dialog.select(dialog.size() - 1);
						}
					} else if (downKey) {
						int selectedRow = dialog.selectedIndex;
						if (selectedRow < dialog.size() - 1) {
							dialog.select(selectedRow + 1);
						} else {
							dialog.select(1);
						}
					}

					inputFlags = 0;
					break;

				case 2:
					// Deals one card every 600 ms. hitting decides whether the round pauses in
					// phase 3 for input, after both counts are nonzero.
					actionTimer -= elapsed;
					if (actionTimer <= 0) {
						actionTimer = 600;
						if (playerCount == 0) {
							dealCard(5);
						} else if ((dealerCount != 0) && (hitting)) {
							dealCard(5);
							phase = 3;
							busy = true;
							actionTimer = 600;
						} else {
							dealCard(8);
						}

						int playerSum = handTotal(playerCount, playerHand);
						if (playerSum == 21) {
							addCoins((short) (3 * betAmount / 2), posX[activePlayer], posY[activePlayer]);
						} else
							if (playerSum > 21) {
								phase = 0;
								busy = true;
								actionTimer = 1800;
								addCoins((short) -betAmount, posX[activePlayer], posY[activePlayer]);
								break;
							}
							else {
								int dealerSum = handTotal(dealerCount, dealerHand);
								if (dealerSum >= 17)
								{
									if ((playerSum <= dealerSum) && (dealerSum <= 21))
										addCoins((short) -betAmount, posX[activePlayer], posY[activePlayer]);
									else
										addCoins(betAmount, posX[activePlayer], posY[activePlayer]);
								}
								else {
									break;
								}
							}
						phase = 0;
						busy = true;
						actionTimer = 1800;
					}

					break;

				case 3:
					inputFlags = 0;
					phase = 4;
					break;

				case 4:

					// Fire resumes dealing. Unless hitChosen is set, hitting is cleared, so the
					// round does not pause again. Input bits 4 or 8 toggle hitChosen.
					if (fireKey) {
						phase = 2;
						actionTimer = 600;
						if (!hitChosen)
							hitting = false;
					} else {
						if (((inputFlags & 4) != 0) || ((inputFlags & 8) != 0))
							hitChosen = !hitChosen;
					}
					inputFlags = 0;
					break;
				}
			}

			break;

		case 23:

			if (busy) {
				actionTimer -= elapsed;
				if (actionTimer <= 0) {
					actionTimer = 0;
					busy = false;
				}
			} else {

				int j;
				switch(phase) {

				case 0:
					blinking = false;

					playerCount = 0;
					dealerCount = 0;
					inputFlags = 0;

					showMenu(new String[] { lookupText(61), lookupText(8), lookupText(9) }, null, true, menuStyle);
					phase = 1;

					if (coinsHeld < 1) {
						dialog.getItem(1).enabled = false;
					}
					break;

				case 1:

					if (fireKey) {
						if (dialog.selectedIndex == dialog.size() - 1) {
							finishAction();
						} else if (coinsHeld >= 1) {
							phase = 3;

							addCoins((short) -1, posX[activePlayer], posY[activePlayer]);
							busy = true;
							actionTimer = 600;
						}
					} else if (upKey) {
						int selectedRow = dialog.selectedIndex;
						if (selectedRow > 1) {
							dialog.select(selectedRow - 1);
						} else {
							dialog.select(dialog.size() - 1);
						}
					} else if (downKey) {
						int selectedRow = dialog.selectedIndex;
						if (selectedRow < dialog.size() - 1) {
							dialog.select(selectedRow + 1);
						} else {
							dialog.select(1);
						}
					}

					inputFlags = 0;
					break;

				case 2:

					// Reel positions are in thousandths of a symbol and wrap at reelSymbols.length *
					// 1000. Positions stay below that before a step of up to 1000, so the sum must
					// fit in a short; that allows at most 31 symbols. Capping the step at 1000
					// means one frame crosses at most one symbol boundary, and the reel snaps to
					// it.
					for (j = playerCount; j < 3; j++) {
						int stopAfter = (actionTimer + 3) * (playerCount + 1);
						int oldSymbol = reelPositions[j] / 1000;

						reelPositions[j] += Math.min(5 * elapsed, 1000);
						if (reelPositions[j] >= 1000 * reelSymbols.length)
							reelPositions[j] -= 1000 * reelSymbols.length;
						int newSymbol = reelPositions[j] / 1000;
						if (oldSymbol != newSymbol) {
							reelPositions[j] = (short) (newSymbol * 1000);
							if (j == playerCount) {
								dealerCount++;
							}
						}

						if (dealerCount >= stopAfter) {

							dealerCount = 0;
							actionTimer = GameCanvas.randomInt(0, 2, GameCanvas.random);

							playerCount++;
							if (playerCount >= 3) {

								byte oneCount = 0;
								if (reelSymbols[reelPositions[0] / 1000] == 1)
									oneCount = 1;
								if (reelSymbols[reelPositions[1] / 1000] == 1) {
									oneCount++;
								}
								if (reelSymbols[reelPositions[2] / 1000] == 1) {
									oneCount++;
								}

								if (oneCount > 0) {
									int payout = 1;
									if (oneCount == 2)
										payout = 5;
									if (oneCount == 3)
										payout = 20;
									blinking = true;

									addCoins((short) payout, posX[activePlayer], posY[activePlayer]);
								} else {
									if ((reelSymbols[reelPositions[0] / 1000] == reelSymbols[reelPositions[1] / 1000])
											&& (reelSymbols[reelPositions[0] / 1000] == reelSymbols[reelPositions[2] / 1000])) {

										blinking = true;

										addCoins(reelSymbols[reelPositions[0] / 1000], posX[activePlayer], posY[activePlayer]);
									}
								}
								busy = true;
								actionTimer = 1800;
								phase = 0;
							}
						}
					}

					break;

				case 3:

					betAmount = 1;
					phase = 2;
					actionTimer = GameCanvas.randomInt(0, 2, GameCanvas.random);
					break;
				}
			}

			break;

		case 26:

			if (fireKey) {
				finishAction();
			} else if (upKey) {
				dialog.selectPrevious();
			} else if (downKey) {
				dialog.selectNext();
			}
			inputFlags = 0;
			break;

		case 19:

			if (fireKey) {
				if (dialog.selectedIndex == 1) {
					finishAction();
				} else {
					startNext();
				}
			} else if ((upKey) || (downKey)) {
				if (dialog.selectedIndex == 1) {
					dialog.select(2);
				} else {
					dialog.select(1);
				}
			}

			inputFlags = 0;
			break;

		
		case 31:
		case 32:

			if (fireKey) {

				// Item 1 adds 100, item 2 toggles noDamage, and item 3 raises the first seven
				// records to their goals, keeps record 7 at least 0, sets both level fields to 5
				// and saves.
				if (activeType == 31) {
					if (dialog.selectedIndex == 1) {
						addCoins((short) 100, posX[activePlayer], posY[activePlayer]);
					} else if (dialog.selectedIndex == 2) {
						noDamage = !noDamage;
					} else if (dialog.selectedIndex == 3) {
						for (int i = 0; i < 7; i++) {
							if (GameCanvas.records[i] < GameCanvas.levelGoals[i])
								GameCanvas.records[i] = GameCanvas.levelGoals[i];
						}

						if (GameCanvas.records[7] < 0) {
							GameCanvas.records[7] = 0;
						}
						GameCanvas.unlockedLevels = 5;
						GameCanvas.selectedLevel = 5;

						GameCanvas.saveRecords();
					}

					activeScript = -1;
					activeType = -1;

				} else if (activeType == 32) {

					if (dialog.selectedIndex == 1) {
						restartLevel(true);
					} else {
						activeScript = -1;
						activeType = -1;
					}

				}

			} else if (upKey) {

				int i = dialog.selectedIndex;
				if (i > 1) {
					dialog.select(i - 1);
				} else {
					dialog.select(dialog.size() - 1);
				}

			} else if (downKey) {

				int i = dialog.selectedIndex;
				if (i < dialog.size() - 1) {
					dialog.select(i + 1);
				} else {
					dialog.select(1);
				}

			}
			inputFlags = 0;
			break;
		}
		}

		if (fireKey)
			fireKey = false;
		if (swapKey)
			swapKey = false;
		if (upKey)
			upKey = false;
		if (downKey)
			downKey = false;

	}

	/**
	 * Ends the current command and counts it off commandsLeft. When none are left, a script with
	 * RUN_ONCE_BIT loses ENABLED_BIT and activeScript is cleared. updateScript always runs afterwards.
	 */
	private static void finishAction()
	{
		activeType = -1;
		commandsLeft--;
		if (commandsLeft <= 0) {

			if((scriptFlags[activeScript] & RUN_ONCE_BIT) != 0)
			{
				scriptFlags[activeScript] &= ~ENABLED_BIT;
			}

			activeScript = -1;
		}

		updateScript();
	}

	/**
	 * Makes nextScript the active script, if there is one, with its command count from
	 * levelScripts[nextScript][0].
	 */
	private static void startNext() {
		activeType = -1;
		activeScript = -1;
		if (nextScript > -1) {
			activeScript = nextScript;
			commandsLeft = levelScripts[nextScript][0];
			scriptPos = 1;
		}
	}
	/**
	 * Every 2000 ms of accumulated time, each spawner may release one unit. Time past 2000 is
	 * dropped by resetting to 0. Spawner records are five shorts: x, y, kind, direction and
	 * units left. An x of -1 marks the record unused.
	 */
	private static void spawnObjects(int elapsed) {
		
		{
			
			spawnTimer += elapsed;

			if (spawnTimer >= 2000)
			{			
				spawnTimer = 0;
				
				for (int i = 0; i < spawners.length / 5; i++) {
					if (spawners[i * 5] != -1) {
						if (spawners[i * 5 + 4] > 0) {
							short spawnX = (short) (spawners[i * 5] + 512);
							short spawnY = (short) (spawners[i * 5 + 1] + 512);
							// Spawns only when the square of side unitSize centred on the point is
							// clear.
							if (!traceHit(spawnX - (unitSize >> 1), 
									spawnY - (unitSize >> 1),
									spawnX + (unitSize >> 1), 
									spawnY + (unitSize >> 1),
									(byte) spawners[i * 5 + 3], (byte) 1, (short) -1, true)) {
								for (short slot = groupRanges[currentGroup][1]; slot < groupRanges[currentGroup + 1][1]; ++slot) {
									if (states[slot] == 5) {
										unitX[slot] = spawnX;
										unitY[slot] = spawnY;
										kinds[slot] = (byte) spawners[i * 5 + 2];
										unitFacing[slot] = (byte) spawners[i * 5 + 3];
										states[slot] = 4;
										setUnitState(slot, (byte) 0);
										stateValue[slot] = 0;
										attackBits[slot] = 0;
										hitPoints[slot] = kindHitPoints[kinds[slot]];
										counters[slot] = 0;
										spawners[i * 5 + 4]--;
										if (spawners[i * 5 + 4] <= 0)
											spawners[i * 5] = -1;
										break;
									}
								}
							}
						}
					}
				}

			}
		}

	}

	private static String lookupText(int id)
	{
		return Resources.getString(id);
	}

	private static void showMenu(String[] labels, short[] icons, boolean offsetItems, byte style) {
		dialog.clear();
		if (style == dialogStyle) {
			short[] metrics = Resources.loadLayout(-6, 0);
			dialog.setDimension(12, (metrics[22] - metrics[20] - 8));
			dialog.setColor(12, 0);
			dialog.setColor(5, 0);
		}
		else {
			dialog.setDimension(12, GameCanvas.dialogWidth);
			dialog.setColor(12, 16769284);
			dialog.setColor(13, 0);
			dialog.setColor(15, 16777215);
			dialog.setColor(16, 6579300);
			dialog.setColor(17, 9868950);
			dialog.setColor(5, GameCanvas.accentColor);
		}

		for (int i = 0; i < labels.length; i++) {
			short icon = -1;
			if (icons != null)
				icon = icons[i];
			MenuItem item = new MenuItem(labels[i], icon, dialog);
			if ((i != 0) && (offsetItems)) {
				item.indent = 16;
			}
			dialog.add(item);
		}

		int height = dialog.contentHeight();
		if (height > 130)
			height = 130;
		dialog.setDimension(13, height);

		dialog.open();
	}

	private static int readInt(byte[] data)
	{
		return (toUnsigned(data[readOffset++]) << 24) | (toUnsigned(data[readOffset++]) << 16) | (toUnsigned(data[readOffset++]) << 8)
		| toUnsigned(data[readOffset++]);
	}

	private static short readShort(byte[] data) {
		return (short) ((toUnsigned(data[readOffset++]) << 8) | toUnsigned(data[readOffset++]));
	}

	private static byte readByte(byte[] data) {
		return data[readOffset++];
	}

	private static int toUnsigned(byte value) {
		return value & 0xFF;
	}

	private static int integerSqrt(int value) {
		int root = 0;
		int bit = 32768;
		int trial;
		for (int shift = 15;; shift--)
		{
			if (value >= (trial = (root << 1) + bit << shift)) {
				value -= trial;
				root += bit;
			}
			if ((bit >>= 1) == 0) break;
		}
		return root;
	}

	private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
	{
		int denom = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2);
		if (denom == 0)
			return false;
		int ua = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 8) / denom;
		int ub = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 8) / denom;

		if ((0 <= ua) && (ua <= 256) && (0 <= ub) && (ub <= 256))
			return true;
		return false;
	}

   // Rolls the displayed digits (thousandths per digit) towards the current coin count.
   private static void advanceDigits(int step) {
      int shown = 0;
      int scale = 1;
      for(int i = 0; i < coinDigits.length; ++i) {
         shown += coinDigits[i] / 1000 * scale;
         scale *= 10;
      }

      if(coinsHeld - shown == 0) {
         rollDigit = 0;
         rollSpeed = 0;
         return;
      }

      int oldDigit = coinDigits[rollDigit] / 1000;
      int delta = (rollSpeed + 5) * step >> 1;
      // Rolling speed is (rollSpeed + 5) * step / 2 thousandths. It is capped at 1000 so a digit
      // moves at most one place per call. For example, rollSpeed 20 and step 40 give 500, which is
      // half a digit.
      if(delta > 1000) {
         delta = 1000;
      }

      coinDigits[rollDigit] += delta;
      if(coinDigits[rollDigit] >= 10000) {
         coinDigits[rollDigit] -= 10000;
      }

      int newDigit = coinDigits[rollDigit] / 1000;
      if(oldDigit == 9 && newDigit == 0) {
         coinDigits[rollDigit] = (short)(newDigit * 1000);
         ++rollDigit;
         return;
      }

      if(oldDigit != newDigit) {
         coinDigits[rollDigit] = (short)(newDigit * 1000);
         rollDigit = 0;
      }
   }

   private static void addPopup(int text, short x, short y) {
      for(int slot = 0; slot < popups.length / 5; ++slot) {
         if(popups[slot * 5] <= 0) {
            popups[slot * 5] = 1000;
            popups[slot * 5 + 1] = x;
            popups[slot * 5 + 2] = y;
            popups[slot * 5 + 3] = (short)text;
            popups[slot * 5 + 4] = 0;
            break;
         }
      }

   }

   private static void addCoins(short amount, short x, short y) {
      for(int slot = 0; slot < popups.length / 5; ++slot) {
         if(popups[slot * 5] <= 0) {
            popups[slot * 5] = 1000;
            popups[slot * 5 + 1] = x;
            popups[slot * 5 + 2] = y;
            popups[slot * 5 + 3] = amount;
            popups[slot * 5 + 4] = 1;
            break;
         }
      }

      if(coinsHeld + amount < 0) {
         amount = (short)(-coinsHeld);
      }

      coinsHeld += amount;
      if(amount > 0) {
         // A gain only ever raises rollSpeed, which advanceDigits uses as the rolling speed.
         // Larger gains therefore roll faster.
         if(rollSpeed < amount) {
            rollSpeed = amount;
         }
         return;
      }

      if(amount < 0) {
         // A loss is shown at once by rewriting every digit with no rolling. For example, 57 gives
         // coinDigits[0] = 7000 and coinDigits[1] = 5000, and the rest become 0. A balance of 0
         // clears all digits.
         short remaining = coinsHeld;
         int digitIndex;
         for(digitIndex = 0; remaining != 0; remaining = (short)(remaining / 10)) {
            int digit = remaining % 10;
            coinDigits[digitIndex] = (short)(digit * 1000);
            ++digitIndex;
         }

         for(int i = digitIndex; i < coinDigits.length; ++i) {
            coinDigits[i] = 0;
         }
      }

   }

   private static void addEnergy(int index, short amount) {
      energy[index] += amount;
      if(energy[index] > gaugeMax[index]) {
         energy[index] = gaugeMax[index];
      }

   }

   // Isometric projection of world coordinates into resultX/resultY.
   private static void projectToScreen(int x, int y) {
      // Inputs are in 1/512 units. For example, x = 512, y = 0 gives resultX 16 and resultY 4. The
      // result overwrites the shared resultX/resultY, so callers must read it before the next
      // projection.
      resultX = x * 16 + y * -8 >> 9;
      resultY = y * 8 + x * 4 >> 9;
   }

   private static boolean moveCamera(int x, int y) {
      cameraWorld[2] = cameraWorld[0];
      cameraWorld[3] = cameraWorld[1];
      cameraWorld[0] = x;
      cameraWorld[1] = y;
      projectToScreen(x, y);
      cameraOffset[2] = cameraOffset[0];
      cameraOffset[3] = cameraOffset[1];
      cameraOffset[0] = resultX;
      cameraOffset[1] = resultY;
      return cameraOffset[0] != cameraOffset[2] || cameraOffset[1] != cameraOffset[3];
   }

   private static void swapOrder(int i, int j) {
      short s = entryOrder[i];
      entryOrder[i] = entryOrder[j];
      entryOrder[j] = s;
   }

   private static void sortEntries() {
      for(short i = 0; i < entryCount; ++i) {
         for(int j = i + 1; j < entryCount; ++j) {
            if(entryRight[entryOrder[j]] > entryLeft[entryOrder[i]] && entryBottom[entryOrder[j]] > entryTop[entryOrder[i]] && (entryRight[entryOrder[i]] < entryLeft[entryOrder[j]] || entryBottom[entryOrder[i]] < entryTop[entryOrder[j]])) {
               swapOrder(i, j);
               --i;
               break;
            }
         }
      }

   }

   private static boolean inScreenBounds(int x, int y) {
      return x >= -40 && y >= -40 && x <= 168 && y <= 180;
   }

   private static void addEntry(byte kind, int x1, int y1, int x2, int y2, short drawIndex) {
      projectToScreen(x1 + x2 >> 1, y1 + y2 >> 1);
      if(inScreenBounds(resultX - cameraOffset[0] + 64, resultY - cameraOffset[1] + 70)) {
         short index = entryCount;
         if(index != entryKinds.length) {
            entryKinds[index] = kind;
            entryLeft[index] = (short)x1;
            entryTop[index] = (short)y1;
            entryRight[index] = (short)x2;
            entryBottom[index] = (short)y2;
            entrySlot[index] = drawIndex;
            // entryOrder starts as the identity order, and sortEntries permutes it.
            entryOrder[index] = index;
            ++entryCount;
         }
      }
   }

   private static void paintEntries(Graphics graphics) {
      for(int i = entryCount - 1; i >= 0; --i) {
         switch(entryKinds[entryOrder[i]]) {
         case 0:
            drawFirstPlayer(graphics);
            break;
         case 1:
            drawEntity(entrySlot[entryOrder[i]], graphics);
            break;
         case 2:
            drawUnit(entrySlot[entryOrder[i]], graphics);
            break;
         case 3:
            drawSecondPlayer(graphics);
         }
      }

   }

   private static void paintWaitRing(Graphics graphics) {
      projectToScreen(posX[1], posY[1]);
      int left = resultX - cameraOffset[0] + 64 - 5;
      int top = resultY - cameraOffset[1] + 70 + 3;
      graphics.setColor(8947848);
      graphics.fillArc(left + 1, top + 1, 8, 8, 0, 360);
      graphics.setColor(0);
      // Arc angle in 16.16 fixed point: fraction of the timer times 360 degrees.
      graphics.fillArc(left, top, 10, 10, 90, (actionTimer << 16) / maxTimer * 360 >> 16);
      graphics.fillArc(left + 2, top + 2, 5, 5, 0, 360);
   }

   private static void paintPopups(Graphics graphics, boolean absolute) {
      for(int i = 0; i < popups.length / 5; ++i) {
         if(popups[i * 5] > 0) {
            projectToScreen(popups[i * 5 + 1], popups[i * 5 + 2]);
            int x;
            int y;
            if(absolute) {
               x = 64;
               y = 70;
            } else {
               x = resultX - cameraOffset[0] + 64;
               y = resultY - cameraOffset[1] + 70;
            }

            graphics.setColor(16777215);
            if(popups[i * 5 + 4] == 1) {
               // The text rises as the timer runs down, from 7 pixels above the anchor at 1000 to
               // 40 above at 0.
               graphics.drawString("" + popups[i * 5 + 3], x, y + popups[i * 5] / 30 - 40, Graphics.HCENTER | Graphics.TOP);
            } else {
               graphics.drawString(Resources.getString(popups[i * 5 + 3]), x, y + popups[i * 5] / 30 - 40, Graphics.HCENTER | Graphics.TOP);
            }
         }
      }

   }

   private static void collectEntries() {
      entryCount = 0;
      if(currentGroup == homeGroup) {
         // The two player markers are listed only while the group on show is homeGroup. Slots whose
         // state is 5 are skipped here and in every list below.
         if(playerState[0] != 5) {
            addEntry((byte)0, posX[0] - (playerSize >> 1), posY[0] - (playerSize >> 1), posX[0] + (playerSize >> 1), posY[0] + (playerSize >> 1), (short)-1);
         }

         if(playerState[1] != 5) {
            addEntry((byte)3, posX[1] - (playerSize >> 1), posY[1] - (playerSize >> 1), posX[1] + (playerSize >> 1), posY[1] + (playerSize >> 1), (short)-1);
         }
      }

      for(short i = groupRanges[currentGroup][0]; i < groupRanges[currentGroup + 1][0]; ++i) {
         if(actions[i] != 5 && !isPickupId(entityType[i]) && !isSpecialId(entityType[i])) {
            setEntitySize(entityType[i]);
            // Here resultX and resultY are read as the box size left by setEntitySize. Java evaluates
            // the arguments before addEntry reprojects and overwrites them.
            addEntry((byte)1, entityX[i] - (resultX >> 1), entityY[i] - (resultY >> 1), entityX[i] + (resultX >> 1), entityY[i] + (resultY >> 1), i);
         }
      }

      for(short i = groupRanges[currentGroup][1]; i < groupRanges[currentGroup + 1][1]; ++i) {
         if(states[i] != 5) {
            addEntry((byte)2, unitX[i] - (unitSize >> 1), unitY[i] - (unitSize >> 1), unitX[i] + (unitSize >> 1), unitY[i] + (unitSize >> 1), i);
         }
      }

   }

   private static boolean traceHit(int x1, int y1, int x2, int y2, byte moveDir, byte moverKind, short moverIndex, boolean checkPieces) {
      boolean hit = false;
      hitKind = -1;
      short skipStone = -1;
      short skipPiece = -1;
      byte skipPlayer = -1;
      if(moverKind == 0) {
         skipStone = moverIndex;
      } else if(moverKind == 1) {
         skipPiece = moverIndex;
         if(moverIndex == unitCount - 1) {
            skipPlayer = linkedPlayer;
         }
      }

      if(probeWalls(x1, y1, x2, y2, moveDir)) {
         pushX = resultX;
         pushY = resultY;
         pushSign = resultZ;
         hit = true;
      }

      // The lists' probes start their push afresh in pushX, so the wall push is kept here.
      int wallX = pushX;
      int wallY = pushY;
      int wallZ = pushSign;
      // Short-circuit evaluation stops at the first list that reports a hit. Its push is then
      // merged with any wall push, and the larger magnitude wins on each axis.
      if(probePlayers(x1, y1, x2, y2, moveDir, skipPlayer) || probeStones(x1, y1, x2, y2, moveDir, skipStone, false) || checkPieces && probePieces(x1, y1, x2, y2, moveDir, skipPiece)) {
         if(hit) {
            pushX = wallX;
            pushY = wallY;
            pushSign = wallZ;
         }

         keepMaxExtent();
         hit = true;
         if(checkPieces && hitKind == -1) {
            hitKind = 0;
         }
      }

      if(hit) {
         resultX = pushX;
         resultY = pushY;
         resultZ = pushSign;
         return true;
      } else {
         return false;
      }
   }

   private static void keepMaxExtent() {
      if(Math.abs(resultX) > Math.abs(pushX)) {
         pushX = resultX;
      }

      if(Math.abs(resultY) > Math.abs(pushY)) {
         pushY = resultY;
      }

      if(Math.abs(resultZ) > Math.abs(pushSign)) {
         pushSign = resultZ;
      }

   }

   private static boolean hitsAnything(int x1, int y1, int x2, int y2, int skipIndex) {
      return hitsWalls(x1, y1, x2, y2) || hitsStones(x1, y1, x2, y2) || hitsPieces(x1, y1, x2, y2, skipIndex);
   }

   private static boolean hitsWalls(int x1, int y1, int x2, int y2) {
      for(short i = groupRanges[currentGroup][2]; i < groupRanges[currentGroup + 1][2]; ++i) {
         short left = wallSegments[i << 2];
         short top = wallSegments[(i << 2) + 1];
         short right = wallSegments[(i << 2) + 2];
         short bottom = wallSegments[(i << 2) + 3];
         // Walls take four shorts each in wallSegments. Corners stored in reverse order are swapped
         // before testing.
         if(left <= right && top <= bottom) {
            if(segmentHitsBox(x1, y1, x2, y2, left, top, right, bottom)) {
               return true;
            }
         } else if(segmentHitsBox(x1, y1, x2, y2, right, bottom, left, top)) {
            return true;
         }
      }

      return false;
   }

   private static boolean hitsStones(int x1, int y1, int x2, int y2) {
      for(short i = groupRanges[currentGroup][0]; i < groupRanges[currentGroup + 1][0]; ++i) {
         if(i != heldBlock && actions[i] != 5 && actions[i] > 3 && !isPickupId(entityType[i]) && !isSpecialId(entityType[i]) && !isTriggerId(entityType[i])) {
            setEntitySize(entityType[i]);
            if(segmentHitsBox(x1, y1, x2, y2, entityX[i] - (resultX >> 1), entityY[i] - (resultY >> 1), entityX[i] + (resultX >> 1), entityY[i] + (resultY >> 1))) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean hitsPieces(int x1, int y1, int x2, int y2, int skipIndex) {
      for(short i = groupRanges[currentGroup][1]; i < groupRanges[currentGroup + 1][1]; ++i) {
         if(i != skipIndex && states[i] != 5 && segmentHitsBox(x1, y1, x2, y2, unitX[i] - (unitSize >> 1), unitY[i] - (unitSize >> 1), unitX[i] + (unitSize >> 1), unitY[i] + (unitSize >> 1))) {
            return true;
         }
      }

      return false;
   }

   private static boolean probeWalls(int x1, int y1, int x2, int y2, byte moveDir) {
      for(short i = groupRanges[currentGroup][2]; i < groupRanges[currentGroup + 1][2]; ++i) {
         short left = wallSegments[i << 2];
         short top = wallSegments[(i << 2) + 1];
         short right = wallSegments[(i << 2) + 2];
         short bottom = wallSegments[(i << 2) + 3];
         if(left <= right && top <= bottom) {
            if(overlapsBox(x1, y1, x2, y2, left, top, right, bottom)) {
               setPushBack(x1, y1, x2, y2, left, top, right, bottom, moveDir);
               return true;
            }
         } else if(overlapsBox(x1, y1, x2, y2, right, bottom, left, top)) {
            setPushBack(x1, y1, x2, y2, right, bottom, left, top, moveDir);
            return true;
         }
      }

      return false;
   }

   private static boolean probePlayers(int x1, int y1, int x2, int y2, byte moveDir, byte skipPlayer) {
      overlapCount = 0;
      for(short i = 0; i < 2; ++i) {
         if(i != skipPlayer && playerState[i] != 5) {
            probeBox(x1, y1, x2, y2, moveDir, i, posX, posY, playerSize, playerSize);
         }
      }

      if(overlapCount > 0) {
         resultX = pushX;
         resultY = pushY;
         resultZ = pushSign;
         return true;
      } else {
         return false;
      }
   }

   private static boolean probeStones(int x1, int y1, int x2, int y2, byte moveDir, short skipIndex, boolean triggersOnly) {
      overlapCount = 0;
      for(short i = groupRanges[currentGroup][0]; i < groupRanges[currentGroup + 1][0]; ++i) {
         if(i != skipIndex && i != heldBlock && actions[i] != 5 && actions[i] > 3 && !isPickupId(entityType[i]) && (triggersOnly || !isSpecialId(entityType[i])) && (!triggersOnly || isTriggerId(entityType[i]))) {
            setEntitySize(entityType[i]);
            if(!triggersOnly) {
               probeBox(x1, y1, x2, y2, moveDir, i, entityX, entityY, resultX, resultY);
            } else if(overlapsBox(x1, y1, x2, y2, entityX[i] - (resultX >> 1), entityY[i] - (resultY >> 1), entityX[i] + (resultX >> 1), entityY[i] + (resultY >> 1))) {
               activeIndex = i;
               return true;
            }
         }
      }

      if(overlapCount > 0) {
         resultX = pushX;
         resultY = pushY;
         resultZ = pushSign;
         return true;
      } else {
         return false;
      }
   }

   private static boolean probePieces(int x1, int y1, int x2, int y2, byte moveDir, short skipIndex) {
      overlapCount = 0;
      for(short i = groupRanges[currentGroup][1]; i < groupRanges[currentGroup + 1][1]; ++i) {
         if(i != skipIndex && states[i] != 5) {
            probeBox(x1, y1, x2, y2, moveDir, i, unitX, unitY, unitSize, unitSize);
         }
      }

      if(overlapCount > 0) {
         resultX = pushX;
         resultY = pushY;
         resultZ = pushSign;
         return true;
      } else {
         return false;
      }
   }

   private static boolean probeBox(int x1, int y1, int x2, int y2, byte moveDir, short i, short[] boxesX, short[] boxesY, int width, int height) {
      int bottom = boxesY[i] + (height >> 1);
      int right = boxesX[i] + (width >> 1);
      int top = boxesY[i] - (height >> 1);
      int left = boxesX[i] - (width >> 1);
      if(overlapsBox(x1, y1, x2, y2, left, top, right, bottom)) {
         setPushBack(x1, y1, x2, y2, left, top, right, bottom, moveDir);
         activeIndex = i;
         if(overlapCount != 0) {
            keepMaxExtent();
            return false;
         }

         pushX = resultX;
         pushY = resultY;
         pushSign = resultZ;
         ++overlapCount;
      }

      return true;
   }

   /**
    * This builds a square of side depth against the side of the box named by faceDir.
    * activeIndex serves as the fourth output coordinate.
    */
   private static void setReachRect(int x, int y, byte faceDir, int boxSize, int depth) {
      switch(faceDir) {
      case 0:
         resultX = x - (depth >> 1);
         resultY = y - (boxSize >> 1) - depth;
         resultZ = x + (depth >> 1);
         activeIndex = y - (boxSize >> 1);
         return;
      case 2:
         resultX = x - (depth >> 1);
         resultY = y + (boxSize >> 1);
         resultZ = x + (depth >> 1);
         activeIndex = y + (boxSize >> 1) + depth;
         return;
      case 3:
         resultX = x - depth - (boxSize >> 1);
         resultY = y - (depth >> 1);
         resultZ = x - (boxSize >> 1);
         activeIndex = y + (depth >> 1);
         return;
      default:
         resultX = x + (boxSize >> 1);
         resultY = y - (depth >> 1);
         resultZ = x + (boxSize >> 1) + depth;
         activeIndex = y + (depth >> 1);
         return;
      }
   }

   // -666 marks the axis that is not pushed back.
   private static void setPushBack(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom, byte moveDir) {
      // moveDir is the movement direction. resultZ carries the push sign, and the other axis
      // gets -666. For example, with case 0, y1 = 10 and bottom = 14, the push is 4.
      switch(moveDir) {
      case 0:
         resultX = -666;
         resultY = bottom - y1;
         resultZ = 1;
         return;
      case 1:
         resultX = left - x2;
         resultY = -666;
         resultZ = -1;
         return;
      case 2:
         resultX = -666;
         resultY = top - y2;
         resultZ = -1;
         return;
      case 3:
         resultX = right - x1;
         resultY = -666;
         resultZ = 1;
      default:
      }
   }

   private static boolean overlapsBox(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
      return y2 >= top && x1 <= right && y1 <= bottom && x2 >= left;
   }

   private static boolean segmentHitsBox(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
      if((y1 >= top || y2 >= top) && (y1 <= bottom || y2 <= bottom) && (x1 >= left || x2 >= left) && (x1 <= right || x2 <= right)) {
         return segmentsIntersect(x1, y1, x2, y2, left, top, right, top) || segmentsIntersect(x1, y1, x2, y2, right, top, right, bottom) || segmentsIntersect(x1, y1, x2, y2, left, bottom, right, bottom) || segmentsIntersect(x1, y1, x2, y2, left, top, left, bottom);
      } else {
         return false;
      }
   }

   private static void fillGrid(short x1, short y1, short x2, short y2, short tileId, byte lineDir) {
      switch(lineDir) {
      case 0:
         --y1;
         --y2;
         break;
      case 3:
         --x1;
         --x2;
      default:
      }

      if(x1 > x2) {
         short temp = x1;
         x1 = x2;
         x2 = temp;
      }

      if(y1 > y2) {
         short temp = y1;
         y1 = y2;
         y2 = temp;
      }

      if(y1 == y2) {
         for(short i = x1; i < x2; ++i) {
            cellGrid[y1 * gridWidth + i] = tileId;
         }
      } else {
         for(short i = y1; i < y2; ++i) {
            cellGrid[i * gridWidth + x1] = tileId;
         }
      }

   }

   private static void applyTileRule(short col, short row, short tile, byte edge, byte neighbour) {
      int mapped = -1;
      switch(tile) {
      case -370:
         mapped = -335;
         break;
      case -369:
         mapped = -334;
         break;
      case -362:
         mapped = -327;
         break;
      case -361:
         mapped = -326;
         break;
      case -360:
         mapped = -325;
         break;
      case -353:
         mapped = -318;
         break;
      case -352:
         mapped = -317;
         break;
      case -351:
         mapped = -316;
         break;
      case -350:
         mapped = -315;
         break;
      case -349:
         mapped = -314;
         break;
      case -348:
         mapped = -313;
         break;
      case -347:
         mapped = -312;
         break;
      case -346:
         mapped = -311;
         break;
      case -343:
         mapped = -308;
         break;
      case -342:
         mapped = -307;
         break;
      case -340:
         mapped = -305;
         break;
      case -339:
         mapped = -304;
         break;
      case 754:
         mapped = 759;
         break;
      case 757:
         mapped = 754;
         break;
      case 759:
         mapped = 762;
         break;
      case 760:
         mapped = 755;
         break;
      case 761:
         mapped = 756;
         break;
      case 763:
         mapped = 758;
      }

      if(mapped != -1) {
         if(neighbour == 0 && edge == 3) {
            setTilePair((row - 1) * gridWidth + (col - 1), tile, (short)mapped);
         } else if(neighbour == 1 && edge == 0) {
            setTilePair((row - 1) * gridWidth + col, tile, (short)mapped);
         } else if(neighbour == 2 && edge == 1) {
            setTilePair(row * gridWidth + col, tile, (short)mapped);
         } else if(neighbour == 3 && edge == 2) {
            setTilePair(row * gridWidth + (col - 1), tile, (short)mapped);
         }
      }

   }

	// Stores the (item, group) pair once and writes its 1-based id into the grid cell.
	private static void setTilePair(int cellIndex, short lowerTile, short upperTile) {
		// A negative upperTile leaves the grid cell unchanged.
		if (upperTile < 0) {
			return;
		}

		for (short e = 0; e < pairCount; e++) {
			if (tilePairs[e * 2] == lowerTile && tilePairs[e * 2 + 1] == upperTile) {
				// Ids are 1-based past pairBase. With pairBase 10, the first distinct pair
				// gets 11, and a repeated pair reuses its existing id.
				cellGrid[cellIndex] = (short) (pairBase + e + 1);
				return;
			}
		}

		tilePairs[pairCount * 2] = lowerTile;
		tilePairs[pairCount * 2 + 1] = upperTile;
		pairCount++;
		cellGrid[cellIndex] = (short) (pairBase + pairCount);
	}

	// Fills empty cells below the lower of the two rows with the given code.
	private static void fillFloor(short startX, short startY, short endX,
			short endY, short code) {
		short y = (short) (startY - 1);
		short maxY = (short) (endY - 1);
		if (y > maxY) {
			y = maxY;
		}

		for (short x = startX; x < endX; x++) {
			for (int z = y + 1; z < gridHeight && cellGrid[z * gridWidth + x] == -1; z++) {
				cellGrid[z * gridWidth + x] = code;
			}
		}
	}

	private static void drawStatusBar(Graphics g) {
		if (!radarMode) {
			g.setColor(7605760);
			g.fillRect(0, 140, 128, 1);

			for (int x = 31; x > 0; x -= 38) {
				Resources.drawSprite(31, 160, 290, g);
			}

			Resources.drawSprite(128, 160, 295, g);
			g.setClip(0, 144, 128, 14);

			// The last two entries of coinDigits are never drawn.
			for (int idx = 0; idx < coinDigits.length && idx <= coinDigits.length - 3; idx++) {
				int wholeDigit = coinDigits[idx] / 1000;
				int digitFraction = coinDigits[idx] % 1000;
				if (digitFraction >= 500) {
					wholeDigit++;
				}

				if (wholeDigit > 9) {
					wholeDigit = 0;
				}

				int spriteID = 296 + wholeDigit;
				if (digitFraction < 500) {
					Resources.drawSprite(109 - idx * 10, 147 + digitFraction / 50, spriteID, g);
				} else {
					Resources.drawSprite(109 - idx * 10, 127 + digitFraction / 50, spriteID, g);
				}
			}

			g.setClip(0, 0, 128, 160);
			Resources.drawSprite(0, 160, 294, g);
			if (activePlayer == 0) {
				Resources.drawSprite(0, 160, 307, g);
			} else {
				Resources.drawSprite(0, 160, 308, g);
			}

			if (hurtTimer[0] > 0 && hurtTimer[0] % 200 > 100) {
				Resources.drawSprite(0, 160, 291, g);
			}

			if (hurtTimer[1] > 0 && hurtTimer[1] % 200 > 100) {
				Resources.drawSprite(0, 160, 292, g);
			}

			drawGauges(true, g);
		}
	}

	// Draws the health bars either in the status bar (fixed) or above each active player.
	private static void drawGauges(boolean fixed, Graphics g) {
		for (int idx = 0; idx < 2; idx++) {
			short cur = energy[idx];
			byte max = gaugeMax[idx];
			int color;
			if (cur <= max / 3) {
				if (levelTime / 200 % 2 == 0) {
					color = 16711680;
				} else {
					color = 10027008;
				}
			} else if (cur <= 2 * max / 3) {
				color = 16776960;
			} else {
				color = 65280;
			}

			if (noDamage || invincibleTimer > -1) {
				color = 255;
			}

			// The 8-bit fixed point keeps the fraction before scaling to 20 pixels. For example, 5
			// of 10 gives 1280 / 10 * 20 >> 8 = 10. gaugeMax must not be 0.
			int h = (cur << 8) / max * 20 >> 8;
			if (fixed) {
				g.setColor(color);
				g.fillRect(24 + idx * 30, 137 + (20 - h), 4, h);
			} else if (playerState[idx] == 4) {
				projectToScreen(posX[idx], posY[idx]);
				int zx = resultX - cameraOffset[0] + 64;
				int zy = resultY - cameraOffset[1] + 70;
				g.setColor(0);
				g.fillRect(zx - 10 - 1, zy + 4, 22, 6);
				g.setColor(color);
				g.fillRect(zx - 10, zy + 5, h, 4);
			}
		}
	}

	private static void drawRadar(Graphics g) {
		if (radarMode) {
			if (GameCanvas.randomInt(0, 1000, GameCanvas.random) < 250) {
				int x = GameCanvas.randomInt(0, 128, GameCanvas.random);
				int y = GameCanvas.randomInt(0, 140, GameCanvas.random);
				int idx = GameCanvas.randomInt(0, noiseSprites.length - 1, GameCanvas.random);
				Resources.drawSprite(x, y, noiseSprites[idx], g);
			}

			g.setColor(0);
			for (int i = 0; i < 8; i++) {
				g.fillRect(GameCanvas.randomInt(0, 128, GameCanvas.random),
						GameCanvas.randomInt(0, 140, GameCanvas.random), 1, 1);
			}

			// A vertical sweep line that randomly appears, changes direction and disappears.
			if (sweepTick > levelTime % 300) {
				if (sweepX == -1 && GameCanvas.randomInt(0, 100, GameCanvas.random) < 30) {
					sweepX = GameCanvas.randomInt(0, 128, GameCanvas.random) << 9;
					if (GameCanvas.randomInt(0, 100, GameCanvas.random) < 50) {
						sweepDir = -1;
					} else {
						sweepDir = 1;
					}

					sweepSpeed = GameCanvas.randomInt(0, 50, GameCanvas.random);
				} else if (sweepX != -1 && GameCanvas.randomInt(0, 100, GameCanvas.random) < 10) {
					sweepX = -1;
				} else if (sweepX != -1 && GameCanvas.randomInt(0, 100, GameCanvas.random) < 50) {
					if (GameCanvas.randomInt(0, 100, GameCanvas.random) < 50) {
						sweepDir = -1;
					} else {
						sweepDir = 1;
					}

					sweepSpeed = GameCanvas.randomInt(0, 50, GameCanvas.random);
				}
			} else if (sweepX != -1) {
				int elapsed = levelTime % 300 - sweepTick;
				sweepX += elapsed * sweepSpeed * sweepDir;
			}

			sweepTick = levelTime % 300;
			if (sweepX != -1) {
				for (int cy = -31; cy < 140; cy += 51) {
					Resources.drawSprite(sweepX >> 9, cy + (levelTime >> 2) % 51, 93, g);
				}
			}

			for (int cy = -31; cy < 140; cy += 51) {
				Resources.drawSprite(0, cy + (levelTime >> 2) % 51, 91, g);
				Resources.drawSprite(106, cy + (levelTime >> 2) % 51, 91, g);
			}

			GameCanvas.fillTiled(24, 20, 84, 8, 90, g);
			GameCanvas.fillTiled(20, 132, 84, 8, 87, g);
			GameCanvas.fillTiled(22, 20, 8, 120, 88, g);
			GameCanvas.fillTiled(98, 20, 8, 120, 89, g);
			g.setColor(0);
			g.fillRect(0, 0, 128, 22);
			g.fillRect(0, 138, 128, 22);
		}
	}

	// Draws a number right-aligned at x, one digit sprite per decimal place.
	private static void drawNumber(int x, int y, int value, int spacing, Graphics g) {
		if (value < 0) {
			value = 0;
		}

		int off = 0;
		if (value == 0) {
			Resources.drawSprite(x, y, 296, g);
			return;
		}

		while (value != 0) {
			Resources.drawSprite(x - off, y, 296 + value % 10, g);
			value /= 10;
			off += spacing;
		}
	}

	// Turns the given player into an entity in the last entity slot and links it.
	private static void claimSlot(byte idx) {
		if (playerState[idx] == 4) {
			kinds[unitCount - 1] = 2;
			unitX[unitCount - 1] = posX[idx];
			unitY[unitCount - 1] = posY[idx];
			unitFacing[unitCount - 1] = facingDir[idx];
			states[unitCount - 1] = 4;
			setUnitState(unitCount - 1, (byte) 0);
			stateValue[unitCount - 1] = 0;
			attackBits[unitCount - 1] = 0;
			counters[unitCount - 1] = 0;
			linkedPlayer = idx;
		}
	}

	private static void updatePlayers(int dt) {
		if (!playEnabled) {
			inputFlags = 0;
		}

		// Scripted movement overrides the input direction.
		if (activeType == 13 && targetKind == 5) {
			// targetValue 0 maps to up, 1 to right and 3 to left. Any other value maps to
			// down.
			switch (targetValue) {
				case 0:
					inputFlags = 1;
					break;
				case 1:
					inputFlags = 8;
					break;
				case 3:
					inputFlags = 4;
					break;
				default:
					inputFlags = 2;
					break;
			}
		}

		invincibleTimer -= dt;
		// The value -1 means off; drawGauges tests invincibleTimer > -1, so the clamp must not stop
		// at 0.
		if (invincibleTimer <= 0) {
			invincibleTimer = -1;
		}

		actionState[0] -= dt;
		if (actionState[0] <= 0) {
			actionState[0] = 0;
		}

		pushing = false;
		actionState[1] = -1;
		if (activePlayer == 0 && ((inputFlags & 0x40) != 0 && playerState[1] == 4 || playerState[0] != 4)) {
			activePlayer = 1;
			cameraMoving = true;
			inputFlags = 0;
			if (linkedPlayer == 1) {
				claimSlot((byte) 0);
			}
		} else if (activePlayer == 1 && ((inputFlags & 0x40) != 0 && playerState[0] == 4 || playerState[1] != 4)) {
			activePlayer = 0;
			cameraMoving = true;
			inputFlags = 0;
			if (linkedPlayer == 0) {
				claimSlot((byte) 1);
			}
		}

		for (short player = 0; player < 2; player++) {
			attemptX[player] = posX[player];
			attemptY[player] = posY[player];
			hurtTimer[player] -= dt;
			if (hurtTimer[player] <= 0) {
				hurtTimer[player] = 0;
			}

			short oldY = 0;
			short oldX = 0;
			short newY = 0;
			short newX = 0;
			int dropped = 0;
			if (actionState[0] == 0 || player == 1) {
				if (activePlayer == player) {
					oldX = posX[player];
					oldY = posY[player];
					newX = posX[player];
					newY = posY[player];
					short step = (short) (dt * playerSpeed[player] >> 5);
					// The step scales with the frame time and is at least 1, so even a slow player
					// moves. For example, dt 40 and speed 16 give 640 >> 5 = 20.
					if (step <= 0) {
						step = 1;
					}

					// The keys are read before a scripted move that ends in this step runs the next
					// command, which may clear inputFlags, so the shortened last step is still taken.
					int keys = inputFlags;
					if (activeType == 13 && targetKind == 5 && targetId == player) {
						// On overshoot, the step is shortened so that the total travelled equals
						// the scripted distance. For example, with 5 remaining and a step of 8,
						// distanceLeft becomes -3 and the step becomes 5.
						distanceLeft -= step;
						if (distanceLeft <= 0) {
							step += distanceLeft;
							finishAction();
						}
					}

					if ((keys & 4) != 0) {
						newX -= step;
					} else if ((keys & 8) != 0) {
						newX += step;
					} else if ((keys & 1) != 0) {
						newY -= step;
					} else if ((keys & 2) != 0) {
						newY += step;
					}

					if (oldX < newX) {
						facingDir[player] = 1;
					} else if (oldX > newX) {
						facingDir[player] = 3;
					} else if (oldY < newY) {
						facingDir[player] = 2;
					} else if (oldY > newY) {
						facingDir[player] = 0;
					}

					if (newX != oldX || newY != oldY) {
						attemptX[player] = newX;
						attemptY[player] = newY;
						if (player == 0) {
							nearBlock = -1;
						}

						if (player == 1 && activeType == 1) {
							startNext();
						}

						// 0: free, 1: blocked (push back), 2: pushing a block
						int collision = 0;
						short pushedBlock = -1;
						if (probeWalls(newX - (playerSize >> 1), newY - (playerSize >> 1),
								newX + (playerSize >> 1), newY + (playerSize >> 1), facingDir[player])) {
							pushX = resultX;
							pushY = resultY;
							pushSign = resultZ;
							collision = 1;
						}

						// The probes below start their push afresh in pushX, so the push found so
						// far is kept to be merged with theirs.
						int keptX = pushX;
						int keptY = pushY;
						int keptZ = pushSign;
						if (probePlayers(newX - (playerSize >> 1), newY - (playerSize >> 1),
								newX + (playerSize >> 1), newY + (playerSize >> 1), facingDir[player], (byte) player)
								|| probePieces(newX - (playerSize >> 1), newY - (playerSize >> 1),
								newX + (playerSize >> 1), newY + (playerSize >> 1), facingDir[player],
								(short) -1)) {
							if (collision == 1) {
								pushX = keptX;
								pushY = keptY;
								pushSign = keptZ;
							}

							keepMaxExtent();
							collision = 1;
						}

						if (probeStones(newX - (playerSize >> 1), newY - (playerSize >> 1),
								newX + (playerSize >> 1), newY + (playerSize >> 1), facingDir[player], (short) -1,
								true)) {
							collectPickup(activeIndex);
						}

						keptX = pushX;
						keptY = pushY;
						keptZ = pushSign;
						if (probeStones(newX - (playerSize >> 1), newY - (playerSize >> 1),
								newX + (playerSize >> 1), newY + (playerSize >> 1), facingDir[player], (short) -1,
								false)) {
							if (collision == 0 && player == 0 && isMovableId(entityType[activeIndex])) {
								if (heldBlock == -1) {
									nearBlock = pushedBlock = (short) activeIndex;
								}

								pushX = resultX;
								pushY = resultY;
								pushSign = resultZ;
								if (probeStones(newX - (playerSize >> 1), newY - (playerSize >> 1),
										newX + (playerSize >> 1), newY + (playerSize >> 1), facingDir[player], pushedBlock,
										false)) {
									collision = 1;
									pushedBlock = -1;
									nearBlock = -1;
								} else if (heldBlock == -1) {
									collision = 2;
								} else {
									collision = 1;
								}
							} else {
								if (collision == 1) {
									pushX = keptX;
									pushY = keptY;
									pushSign = keptZ;
								}

								keepMaxExtent();
								collision = 1;
							}
						}

						if (collision == 1) {
							if (pushX != -666) {
								newX += pushX + pushSign;
							} else if (pushY != -666) {
								newY += pushY + pushSign;
							}
						} else if (collision == 2) {
							pushing = true;
							if (pushX != -666) {
								entityX[pushedBlock] -= pushX + (pushSign << 1);
							} else if (pushY != -666) {
								entityY[pushedBlock] -= pushY + (pushSign << 1);
							}

							setEntitySize(entityType[pushedBlock]);
							if (traceHit(entityX[pushedBlock] - (resultX >> 1), entityY[pushedBlock] - (resultY >> 1),
									entityX[pushedBlock] + (resultX >> 1), entityY[pushedBlock] + (resultY >> 1),
									facingDir[player], (byte) 0, pushedBlock, true)) {
								if (resultX != -666) {
									newX += resultX + resultZ;
									entityX[pushedBlock] += resultX + resultZ;
								} else if (resultY != -666) {
									newY += resultY + resultZ;
									entityY[pushedBlock] += resultY + resultZ;
								}
							}
						}

						posX[player] = newX;
						posY[player] = newY;
					}

					int allowSwap = 1;
					// Action key: put down the held block, or pick up the one in front.
					if ((inputFlags & 0x10) != 0 && player == 0) {
						if (heldBlock != -1) {
							allowSwap = 0;
							int offsetX = 0;
							int offsetY = 0;
							setEntitySize(entityType[heldBlock]);
							switch (facingDir[player]) {
								case 0:
									// The block is put down one unit beyond touching distance:
									// half the player plus half the block plus 1. For example, player
									// size 16 and block width 12 give 15.
									offsetY = -((playerSize >> 1) + (resultY >> 1) + 1);
									break;
								case 1:
									offsetX = (playerSize >> 1) + (resultX >> 1) + 1;
									break;
								case 2:
									offsetY = (playerSize >> 1) + (resultY >> 1) + 1;
									break;
								case 3:
									offsetX = -((playerSize >> 1) + (resultX >> 1) + 1);
									break;
								default:
									break;
							}

							int targetX = posX[player] + offsetX;
							int targetY = posY[player] + offsetY;
							dropped = 1;
							setEntitySize(entityType[heldBlock]);
							if (!traceHit(targetX - (resultX >> 1), targetY - (resultY >> 1), targetX + (resultX >> 1),
									targetY + (resultY >> 1), facingDir[player], (byte) 0, heldBlock, false)) {
								// If the drop spot is free, the block slides in the facing
								// direction; otherwise actions is set to 5.
								actions[heldBlock] = facingDir[player];
							} else {
								actions[heldBlock] = 5;
							}

							entityX[heldBlock] = (short) targetX;
							entityY[heldBlock] = (short) targetY;
							nearBlock = -1;
							heldBlock = -1;
						} else if (nearBlock != -1 && heldBlock == -1) {
							heldBlock = nearBlock;
							nearBlock = -1;
							allowSwap = 0;
						}
					}

					// Action key near the other player links or unlinks it.
					if ((inputFlags & 0x10) != 0 && allowSwap != 0) {
						if (linkedPlayer == -1) {
							int diffX = Math.abs(posX[0] - posX[1]);
							int diffY = Math.abs(posY[0] - posY[1]);
							if (integerSqrt(diffX * diffX + diffY * diffY) <= 2560) {
								if (player == 0) {
									claimSlot((byte) 1);
								}

								if (player == 1) {
									claimSlot((byte) 0);
								}
							}
						} else {
							linkedPlayer = -1;
						}
					}

					inputFlags &= ~0x40;
					inputFlags &= ~0x10;
				}

				// setReachRect leaves the reach box in resultX, resultY, resultZ and activeIndex for the probePieces call below.
				if (playerState[player] == 4 && (heldBlock == -1 && dropped == 0 || player == 1 && activeType != 1)) {
					setReachRect(posX[player], posY[player], facingDir[player], playerSize,
							playerReach);
					if (probePieces(resultX, resultY, resultZ, activeIndex, facingDir[player], (short) -1)
							&& (states[activeIndex] == 4 || states[activeIndex] == 6)) {
						if (player == 0) {
							hitIndex = activeIndex;
							actionState[0] = 500;
							moveTime[0] = 1;
							GameCanvas.randomInt(0, 1, GameCanvas.random);
						} else {
							unitState[activeIndex] = 0;
							stateValue[activeIndex] = 1000;
							states[activeIndex] = 6;
							switch (facingDir[player]) {
								case 0:
									unitFacing[activeIndex] = 2;
									break;
								case 2:
									unitFacing[activeIndex] = 0;
									break;
								case 3:
									unitFacing[activeIndex] = 1;
									break;
								default:
									unitFacing[activeIndex] = 3;
									break;
							}

							actionState[1] = activeIndex;
						}
					}
				}

				// The held block follows the player.
				if (heldBlock != -1 && player == 0) {
					entityX[heldBlock] = posX[player];
					entityY[heldBlock] = posY[player];
				}
			}

			if (player != linkedPlayer) {
				if (newX == oldX && newY == oldY && (player != 0 || actionState[player] <= 0 || moveTime[player] == 0)
						&& (player != 1 || actionState[player] == -1)) {
					moveTime[player] = 0;
				} else {
					moveTime[player] += dt;
				}
			}
		}

		// Scroll the camera towards the active player or the scripted target.
		if (cameraMoving || activeType == 14) {
			short targetX;
			short targetY;
			if (activeType == 14) {
				projectToScreen(goalX, goalY);
				targetX = goalX;
				targetY = goalY;
			} else {
				projectToScreen(posX[activePlayer], posY[activePlayer]);
				targetX = posX[activePlayer];
				targetY = posY[activePlayer];
			}

			int screenDx = resultX - cameraOffset[0];
			int screenDy = resultY - cameraOffset[1];
			int dx = targetX - cameraWorld[0];
			int dy = targetY - cameraWorld[1];
			if (screenDx == 0 && screenDy == 0) {
				cameraMoving = false;
				if (activeType == 14) {
					finishAction();
				}
			} else {
				int oldCamX = cameraOffset[0];
				int oldCamY = cameraOffset[1];
				int stepX = dx * dt >> 7;
				int stepY = dy * dt >> 7;
				// Limit the larger step to 500 and scale the other one accordingly.
				if (Math.abs(stepX) > Math.abs(stepY)) {
					if (stepX > 500) {
						int scale = (stepX << 8) / 500;
						stepX = 500;
						stepY = (stepY << 16) / scale >> 8;
					}

					if (stepX < -500) {
						int scale = (stepX << 8) / -500;
						stepX = -500;
						stepY = (stepY << 16) / scale >> 8;
					}
				} else {
					if (stepY > 500) {
						int scale = (stepY << 8) / 500;
						stepY = 500;
						stepX = (stepX << 16) / scale >> 8;
					}

					if (stepY < -500) {
						int scale = (stepY << 8) / -500;
						stepY = -500;
						stepX = (stepX << 16) / scale >> 8;
					}
				}

				if (stepX == 0) {
					if (screenDx > 0) {
						stepX = 1;
					} else if (screenDx < 0) {
						stepX = -1;
					}
				}

				if (stepY == 0) {
					if (screenDy > 0) {
						stepY = 1;
					} else if (screenDy < 0) {
						stepY = -1;
					}
				}

				moveCamera(cameraWorld[0] + stepX, cameraWorld[1] + stepY);
				if (dx > 0 && cameraWorld[0] > targetX || dx < 0 && cameraWorld[0] < targetX || dy > 0 && cameraWorld[1] > targetY
						|| dy < 0 && cameraWorld[1] < targetY) {
					moveCamera(targetX, targetY);
				}

				scrollBuffer(oldCamX, oldCamY, cameraOffset[0], cameraOffset[1]);
			}
		}

		if (!cameraMoving && playEnabled && moveCamera(posX[activePlayer], posY[activePlayer])) {
			scrollBuffer(cameraOffset[2], cameraOffset[3], cameraOffset[0], cameraOffset[1]);
		}

		// Damage lands once player 0 has spent 480 of the 500 attack time. doubleDamage doubles it.
		if (actionState[0] > 0 && moveTime[0] >= 480) {
			moveTime[0] = 0;
			unitState[hitIndex] = 0;
			states[hitIndex] = facingDir[0];
			stateValue[hitIndex] = 1280;
			hitPoints[hitIndex]--;
			if (doubleDamage) {
				hitPoints[hitIndex]--;
			}
		}
	}

	private static void drawFirstPlayer(Graphics g) {
		// While invincibleTimer is above -1, the marker is hidden for the first 150 ms of every 300,
		// so it blinks.
		if (invincibleTimer > -1 && levelTime % 300 < 150) {
			return;
		} else {
			int trailAnim = 0;

			projectToScreen(posX[0], posY[0]);

			int xScreen = (resultX - cameraOffset[0]) + 64;
			int yScreen = (resultY - cameraOffset[1]) + 70;

			// base sprite under the marker
			Resources.drawSprite(xScreen, yScreen, 534, g);

			if (actionState[0] > 0) {
				// Four frames of 120 ms each while actionState[0] is positive.
				int attackFrame = (moveTime[0] / 120) % 4;

				int attackAnim;
				switch (facingDir[0]) {

				case 0:
					attackAnim = 26;
					break;

				case 1:
					attackAnim = 25;
					break;

				case 2:
					attackAnim = 27;
					break;

				default:
					attackAnim = 28;
					break;
				}

				Resources.drawSpriteFrame(xScreen, yScreen,
						attackAnim, attackFrame, g);
				return;
			}

			// 28800 / playerSpeed[0] is spread over 8 frames, so a playerSpeed[0] of 120 gives 30 ms per
			// frame. playerSpeed[0] must be non-zero here.
			int msPerFrame = (28800 / playerSpeed[0]) / 8;
			int walkFrame = (moveTime[0] / msPerFrame) % 8;
			int standingAnim;

			if (facingDir[0] == 0) {
				trailAnim = 29;
				standingAnim = 41;
			} else if (facingDir[0] == 1) {
				trailAnim = 24;
				standingAnim = 40;
			} else if (facingDir[0] == 2) {
				trailAnim = 30;
				standingAnim = 42;
			} else {
				trailAnim = 31;
				standingAnim = 43;
			}

			if (moveTime[0] == 0) {
				switch (facingDir[0]) {
				case 0:
					standingAnim = 743;
					break;
				case 1:
					standingAnim = 742;
					break;
				case 2:
					standingAnim = 744;
					break;
				default:
					standingAnim = 745;
				}

				Resources.drawSprite(xScreen, yScreen, standingAnim, g);
			} else {
				Resources.drawSpriteFrame(xScreen, yScreen, standingAnim,
						walkFrame, g);
			}

			if (heldBlock != -1) {
				int carryAnim;
				switch (facingDir[0]) {
				case 0:
					carryAnim = 177;
					break;

				case 1:
					carryAnim = 176;
					break;

				case 2:
					carryAnim = 178;
					break;

				default:
					carryAnim = 179;
					break;
				}

				Resources.drawSprite(xScreen, yScreen, carryAnim, g);
			} else if (pushing) {
				int pushAnim;

				switch (facingDir[0]) {

				case 0:
					pushAnim = 187;
					break;

				case 1:
					pushAnim = 186;
					break;

				case 2:
					pushAnim = 188;
					break;

				default:
					pushAnim = 189;
					break;
				}

				Resources.drawSprite(xScreen, yScreen, pushAnim, g);
			} else {
				if (moveTime[0] == 0) {
					switch (facingDir[0]) {

					case 0:
						standingAnim = 183;
						break;

					case 1:
						standingAnim = 162;
						break;

					case 2:
						standingAnim = 192;
						break;

					default:
						standingAnim = 201;
						break;
					}

					Resources.drawSprite(xScreen, yScreen, standingAnim, g);
				} else {
					Resources.drawSpriteFrame(xScreen, yScreen,
							trailAnim, walkFrame, g);
				}
			}
		}
	}

	private static void drawSecondPlayer(Graphics g) {
		if (invincibleTimer > -1 && levelTime % 300 < 150) {
			return;
		} else {
			projectToScreen(posX[1], posY[1]);

			int xScreen = (resultX - cameraOffset[0]) + 64;
			int yScreen = (resultY - cameraOffset[1]) + 70;

			Resources.drawSprite(xScreen, yScreen, 534, g);

			int frameTotal, msPerFrame, standingAnim;
			if (actionState[1] != -1) {
				frameTotal = 4;
				msPerFrame = 120;
				if (facingDir[1] == 0)
					standingAnim = 34;
				else if (facingDir[1] == 1)
					standingAnim = 33;
				else if (facingDir[1] == 2)
					standingAnim = 35;
				else
					standingAnim = 36;
			}

			else {
				// Same timing with half the base: a playerSpeed[1] of 90 gives 14400 / 90 / 8 = 20 ms
				// per frame. playerSpeed[1] must be non-zero.
				frameTotal = 8;
				msPerFrame = 14400 / playerSpeed[1] / 8;
				if (facingDir[1] == 0)
					standingAnim = 37;
				else if (facingDir[1] == 1)
					standingAnim = 32;
				else if (facingDir[1] == 2)
					standingAnim = 38;
				else
					standingAnim = 39;
			}
			if (moveTime[1] == 0) {
				if (facingDir[1] == 0)
					standingAnim = 362;
				else if (facingDir[1] == 1)
					standingAnim = 361;
				else if (facingDir[1] == 2)
					standingAnim = 363;
				else
					standingAnim = 364;
				Resources.drawSprite(xScreen, yScreen, standingAnim, g);
			}

			else
				Resources.drawSpriteFrame(xScreen, yScreen, standingAnim,
						(moveTime[1] / msPerFrame) % frameTotal, g);
		}
	}

	private static void setUnitState(int i, byte newState) {
		// State 3 seeds stateValue with the current facing for the detour, state 4 keeps the
		// detour value, and every other state clears it.
		if (newState == 3)
			stateValue[i] = unitFacing[i];
		else if (newState != 4)
			stateValue[i] = 0;
		unitState[i] = newState;
	}

	private static void updateUnits(int elapsedTime) {
		boolean unitEnteredHitbox = false, attackStarted = false, finalIteration = false;
		int scanLimit;
		if (linkedPlayer != -1 && playEnabled
				&& playerState[linkedPlayer] == 4)
			scanLimit = 1;
		else
			scanLimit = 0;
		// scanLimit adds one pass beyond the group's range. It does so only while playEnabled is
		// set and linkedPlayer names a player whose playerState entry is 4. That pass handles slot
		// unitCount - 1 and copies its position back to that player.
		for (short i = groupRanges[currentGroup][1]; i < groupRanges[currentGroup
				+ 1][1]
				+ scanLimit; i++) {
			// the extra pass handles the unit in the last slot
			if (i == groupRanges[currentGroup + 1][1]) {
				i = (short) (unitCount - 1);
				finalIteration = true;
			}
			attackStarted = false;

			// while the group on show is not homeGroup, only the focused unit
			// of phases 13 and 15 is updated
			if (currentGroup != homeGroup
					&& ((activeType != 13 && activeType != 15) || (targetKind != 1 || targetId != i)))
				continue;

			// updating unit movement
			if (states[i] == 4) {
				int unitMovedX = unitX[i];
				int unitMovedY = unitY[i];
				int startPosX = unitMovedX;
				int startPosY = unitMovedY;

				short unitSpeed = (short) (elapsedTime * kindSpeed[kinds[i]] >> 5);
				if (bossIndex == i) {
					// the marked unit moves 25% faster
					unitSpeed += unitSpeed / 4;
				}

				if (unitSpeed <= 0) {
					unitSpeed = 1;
				}

				if (activeType == 13 && targetKind == 1 && targetId == i) {
					distanceLeft -= unitSpeed;
					if (distanceLeft <= 0) {
						// Caps the final step at what distanceLeft had left: with 3 left and a step
						// of 5, distanceLeft ends at -2 and the step becomes 3.
						unitSpeed += distanceLeft;
						finishAction();
					}
				}

				// finds the closest player to the unit
				boolean closestPlayerIsPlayer2 = false;

				if (finalIteration) {
					// the unit in the last slot targets the other player
					if (linkedPlayer == 0)
						closestPlayerIsPlayer2 = true;
					else
						closestPlayerIsPlayer2 = false;
				} else {
					if (Math.abs(posX[0] - unitMovedX)
							+ Math.abs(posY[0] - unitMovedY) > Math.abs(posX[1] - unitMovedX)
							+ Math.abs(posY[1] - unitMovedY))
						closestPlayerIsPlayer2 = true;
					else
						closestPlayerIsPlayer2 = false;
				}

				short playerTargetPositionX, playerTargetPositionY;
				int targetedPlayer;
				// Player 0 is the target whenever player 1's playerState entry is not 4. Player 1 is
				// chosen only when its entry is 4 and it is closer, or when player 0's entry is
				// not 4.
				if ((closestPlayerIsPlayer2 == false && playerState[0] == 4)
						|| playerState[1] != 4) {
					playerTargetPositionX = posX[0];
					playerTargetPositionY = posY[0];
					targetedPlayer = 0;
				} else {
					playerTargetPositionX = posX[1];
					playerTargetPositionY = posY[1];
					targetedPlayer = 1;
				}

				// directions: 0 up, 1 right, 2 down, 3 left
				switch (unitState[i]) {

				// case 0: randomly selects a direction toward the target
				case 0:
					int direction = GameCanvas.randomInt(0, 1,
							GameCanvas.random);
					if (unitX[i] < playerTargetPositionX && direction == 0)
						unitFacing[i] = 1;
					else if (unitX[i] >= playerTargetPositionX && direction == 0)
						unitFacing[i] = 3;
					else if (unitY[i] < playerTargetPositionY)
						unitFacing[i] = 2;
					else
						unitFacing[i] = 0;

					setUnitState(i, (byte) 1);
					break;

				// case 1: moving
				case 1:
					unitEnteredHitbox = moveUnit(unitFacing[i], i, unitSpeed,
							unitMovedX, unitMovedY);
					unitMovedX = resultX;
					unitMovedY = resultY;

					if (activeType == 13 && targetKind == 1
							&& targetId == i)
						break;

					if (unitEnteredHitbox) {
						// blocked: look for a way around
						setUnitState(i, (byte) 3);
					} else {
						// isLinedUp returns true when the target shares a row or column, and
						// leaves the direction toward it in resultX.
						if (isLinedUp(i,
								playerTargetPositionX, playerTargetPositionY)) {
							unitFacing[i] = (byte) resultX;
							stateValue[i] = 0;
							break;
						} else
							stateValue[i] += elapsedTime;

						if (stateValue[i] >= 1500) {
							// no line to the target for a while: pick a new direction
							stateValue[i] = 0;
							setUnitState(i, (byte) 0);
						}
					}
					break;

				// case 2: attacking
				case 2:
					if (!finalIteration) {
						stateValue[i] -= elapsedTime;
						if (playEnabled)
							underAttack[targetedPlayer] = true;
						if (stateValue[i] <= 0) {
							// In state 2, stateValue counts down to the next attack, which
							// repeats every 1000 ms.
							stateValue[i] = 1000;
							counters[i] = 1;
							attackBits[i] = (byte) GameCanvas.randomInt(0, 1,
									GameCanvas.random);

							if (playEnabled) {
								if (kinds[i] == 4 || kinds[i] == 5
										|| kinds[i] == 6) {
									// Damage applies only while noDamage is off and invincibleTimer is
									// -1, and every hit sets hurtTimer to 600.
									if (!noDamage && invincibleTimer == -1) {
										energy[targetedPlayer] -= kindDamage[kinds[i]];
										hurtTimer[targetedPlayer] = 600;

										if (bossIndex == i)
											energy[targetedPlayer] -= kindDamage[kinds[i]] / 2;
									}
								} else {
									// the hit lands later; remember the target in the upper bits
									attackBits[i] += (targetedPlayer + 1) << 4;
								}

								if (targetedPlayer == 1
										&& activeType == 1) {
									startNext();
								}

								if (energy[targetedPlayer] <= 0) {
									// player has died
									inputFlags = 0;
									showMenu(new String[] { lookupText(69) }, null, false, dialogStyle);
									activeType = 24;
									activeScript = 666;
									gameOver = true;
								}
							}
						}
					}
					break;

				// case 3: chooses a detour direction
				case 3:
					// stateValue is 0 or 2 here when the blocked direction was up or down, so the
					// detour turns sideways; otherwise it turns vertically.
					if (unitMovedX < playerTargetPositionX
							&& (stateValue[i] == 0
									|| stateValue[i] == 2))
						unitFacing[i] = 1;
					else if (unitMovedX >= playerTargetPositionX
							&& (stateValue[i] == 0
									|| stateValue[i] == 2))
						unitFacing[i] = 3;
					else if (unitMovedY < playerTargetPositionY)
						unitFacing[i] = 2;
					else
						unitFacing[i] = 0;

					// setUnitState(i, 3) left the pre-detour direction d in stateValue.
					// Multiplying by nine stores d in both the low 3 bits and the bits above them,
					// e.g. d = 2 gives 18 = (2 << 3) | 2. State 4 keeps this value because
					// setUnitState does not clear it for state 4.
					stateValue[i] += (stateValue[i] << 3);
					setUnitState(i, (byte) 4);
					break;

				// case 4: moving along a detour around an obstacle
				case 4:
					// stateValue holds the direction to return to in the
					// upper bits and the original direction in the lower 3 bits
					int returnX = unitMovedX;
					int returnY = unitMovedY;

					if ((stateValue[i] >> 3) == 3)
						returnX -= unitSpeed;
					else if ((stateValue[i] >> 3) == 1)
						returnX += unitSpeed;
					else if ((stateValue[i] >> 3) == 0)
						returnY -= unitSpeed;
					else if ((stateValue[i] >> 3) == 2)
						returnY += unitSpeed;

					// the way back is free
					if (!traceHit(
							returnX - (unitSize >> 1),
							returnY - (unitSize >> 1),
							returnX + (unitSize >> 1),
							returnY + (unitSize >> 1), unitFacing[i],
							(byte) 1, i, true)) {
						if ((stateValue[i] >> 3) == (stateValue[i] & 7)) {
							// back on the original direction
							unitFacing[i] = (byte) (stateValue[i] & 7);
							setUnitState(i, (byte) 1);
							break;
						} else {
							if (unitFacing[i] == 3) {
								unitFacing[i] = (byte) (stateValue[i] >> 3);
								stateValue[i] = (stateValue[i] & 7) + 8;
							} else if (unitFacing[i] == 1) {
								unitFacing[i] = (byte) (stateValue[i] >> 3);
								stateValue[i] = (stateValue[i] & 7) + 24;
							} else if (unitFacing[i] == 0) {
								unitFacing[i] = (byte) (stateValue[i] >> 3);
								stateValue[i] = (stateValue[i] & 7) + 16;
							} else {
								unitFacing[i] = (byte) (stateValue[i] >> 3);
								stateValue[i] = (stateValue[i] & 7) + 0;
							}

							moveUnit(unitFacing[i], i, unitSpeed, unitMovedX,
									unitMovedY);
							int preliminaryX = resultX;
							int preliminaryY = resultY;

							moveUnit((byte) (stateValue[i] >> 3), i,
									unitSpeed, preliminaryX, preliminaryY);
							unitMovedX = resultX;
							unitMovedY = resultY;
						}
					} else {
						unitEnteredHitbox = moveUnit(unitFacing[i], i, unitSpeed,
								unitMovedX, unitMovedY);

						unitMovedX = resultX;
						unitMovedY = resultY;

						if (unitEnteredHitbox) {
							// hitKind comes from the traceHit call inside moveUnit; zero sends the
							// unit back to state 0 to pick a fresh direction.
							if (hitKind == 0) {
								setUnitState(i, (byte) 0);
								break;
							}

							int oldReturnDir = (byte) (stateValue[i] >> 3);

							stateValue[i] = (stateValue[i] & 7)
									+ (unitFacing[i] << 3);

							if (unitFacing[i] == 3
									|| unitFacing[i] == 1) {
								if (oldReturnDir == 0)
									unitFacing[i] = 2;
								else
									unitFacing[i] = 0;
							} else {
								// the next direction is left or right
								if (oldReturnDir == 1)
									unitFacing[i] = 3;
								else
									unitFacing[i] = 1;
							}
						}
					}
					break;
				default:
					break;
				}

				if (activeType != 15 || targetKind != 1
						|| targetId != i) {
					if (kinds[i] == 4 || kinds[i] == 5 || kinds[i] == 6) {
						unitEnteredHitbox = false;

						// Kinds 4 to 6 attack at range when hitsAnything finds nothing between
						// unit and target. Other kinds need their attack box to overlap the
						// target's square of side playerSize.
						if (Math.abs(unitX[i] - playerTargetPositionX)
								+ Math.abs(unitY[i]
										- playerTargetPositionY) <= 1536) {
							int xOffset = unitX[i] - playerTargetPositionX;
							int yOffset = unitY[i] - playerTargetPositionY;

							if (integerSqrt(xOffset * xOffset + yOffset
									* yOffset) <= 1536) {
								if (!(hitsAnything(unitX[i], unitY[i],
										playerTargetPositionX,
										playerTargetPositionY, i))) {
									if (unitState[i] != 2) {
										setUnitState(i, (byte) 2);
										counters[i] = 0;
										stateValue[i] = 1000;
										attackStarted = true;
									}

									unitEnteredHitbox = true;
								}
							}
						}

						if (unitState[i] == 2
								&& !unitEnteredHitbox) {
							// target out of range: resume walking
							setUnitState(i, (byte) 0);
						}
					} else {
						// sets the unit's attack box
						int extraReach = 0;
						// The pass for slot unitCount - 1 gets an attack box reaching twice
						// attackReach.
						if (finalIteration)
							extraReach = attackReach;

						setReachRect(unitMovedX, unitMovedY, unitFacing[i],
								unitSize, attackReach + extraReach);

						if (overlapsBox(resultX, resultY, resultZ, activeIndex,
								playerTargetPositionX - (playerSize >> 1),
								playerTargetPositionY - (playerSize >> 1),
								playerTargetPositionX + (playerSize >> 1),
								playerTargetPositionY + (playerSize >> 1))) {
							if (unitState[i] != 2) {
								setUnitState(i, (byte) 2);
								counters[i] = 0;
								attackStarted = true;
							}
						} else if (unitState[i] == 2)
							setUnitState(i, (byte) 0);
					}
				}

				unitX[i] = (short) unitMovedX;
				unitY[i] = (short) unitMovedY;

				if (finalIteration) {
					posX[linkedPlayer] = unitX[i];
					posY[linkedPlayer] = unitY[i];
					facingDir[linkedPlayer] = unitFacing[i];

					// moveTime grows while the controlled unit moves or its walk timers run, and
					// drops to 0 when it stands still; that zero makes the draw methods pick the
					// standing sprites.
					if ((unitMovedX != startPosX || unitMovedY != startPosY)
							|| ((linkedPlayer == 0 && actionState[linkedPlayer] > 0 && moveTime[linkedPlayer] != 0) || (linkedPlayer == 1 && actionState[linkedPlayer] != -1))) {
						moveTime[linkedPlayer] += elapsedTime;

						if (linkedPlayer == 1 && activeType == 1) {
							startNext();
						}
					} else {
						moveTime[linkedPlayer] = 0;
					}
				} else {
					// restarts the animation timer when the unit stands still
					// or has just started attacking
					if ((unitMovedX == startPosX
							&& unitMovedY == startPosY || attackStarted)
							&& (unitState[i] != 2 || counters[i] == 0)) {
						counters[i] = 0;
					} else
						counters[i] += elapsedTime;
				}

				// attack animation finished
				if (!finalIteration && unitState[i] == 2
						&& counters[i] >= Resources.frameCount(unitFrames[kinds[i]][0]) * attackFrameTime) {
					counters[i] = 0;

					if (activeType == 15 && targetKind == 1
							&& targetId == i) {
						finishAction();
					} else if ((attackBits[i] & 48) != 0) {
						targetedPlayer = ((attackBits[i] & 48) >> 4) - 1;

						if (!noDamage && invincibleTimer == -1) {
							energy[targetedPlayer] -= kindDamage[kinds[i]];
							hurtTimer[targetedPlayer] = 600;
							if (bossIndex == i)
								energy[targetedPlayer] -= kindDamage[kinds[i]] / 2;

							if (targetedPlayer == 1
									&& activeType == 1) {
								startNext();
							}

							if (energy[targetedPlayer] <= 0) {
								// player has died
								inputFlags = 0;
								showMenu(new String[] { lookupText(69) }, null, false, dialogStyle);
								activeType = 24;
								activeScript = 666;
								gameOver = true;
							}
						}
					}
				}
			} else if (states[i] <= 3) {
				// states 0-3: the unit slides in that direction
				int tempX = unitX[i];
				int tempY = unitY[i];
				short unitSpeed = (short) (elapsedTime * 120 >> 5);
				if (unitSpeed <= 0) {
					unitSpeed = 1;
				}

				if (states[i] == 3)
					tempX -= unitSpeed;
				else if (states[i] == 1)
					tempX += unitSpeed;
				else if (states[i] == 0)
					tempY -= unitSpeed;
				else if (states[i] == 2)
					tempY += unitSpeed;

				// set when the slide ends
				boolean slideEnded = false;
				if (traceHit(tempX - (unitSize >> 1), tempY
						- (unitSize >> 1), tempX + (unitSize >> 1), tempY
						+ (unitSize >> 1), states[i], (byte) 1, i, true)) {
					// A value other than -666 in resultX or resultY marks the axis traceHit corrected,
					// and resultX + resultZ (or resultY + resultZ) is the offset applied along it.
					if (resultX != -666)
						tempX += resultX + resultZ;
					else if (resultY != -666)
						tempY += resultY + resultZ;
					slideEnded = true;
				} else {
					// stateValue is the remaining slide distance; the slide ends when it runs out
					// or the unit hits something.
					stateValue[i] -= unitSpeed;
					if (stateValue[i] <= 0) {
						slideEnded = true;
					}
				}

				if (slideEnded) {
					// Reused as the 1000 ms wait of state 6, after which the unit returns to state
					// 4 with unitState state 0.
					stateValue[i] = 1000;
					if (hitPoints[i] <= 0) {
						// no hit points left: the unit is removed and its reward given
						states[i] = 5;
						short reward = kindReward[kinds[i]];

						if (bossIndex == i) {
							// the marked unit gives ten times the reward
							reward *= 10;
							bossIndex = -1;
						}

						addCoins(reward, unitX[i], unitY[i]);

						groupKills[currentGroup]++;

						checkTriggers(true, i);
					} else {
						states[i] = 6; // waits before moving again
					}
				}

				unitX[i] = (short) tempX;
				unitY[i] = (short) tempY;
				counters[i] = 0;
			} else if (states[i] == 6) {
				stateValue[i] -= elapsedTime;
				if (stateValue[i] <= 0) {
					setUnitState(i, (byte) 0);
					states[i] = 4;
				}
				counters[i] = 0;
			} else if (states[i] == 7)
				counters[i] = 0;
		}
	}

	// Moves one step in the given direction (0 up, 1 right, 2 down, 3 left);
	// the new position is left in resultX/resultY, returns true when blocked.
	private static boolean moveUnit(byte moveDir, short i, short unitSpeed,
			int unitMovedX, int unitMovedY) {
		if (moveDir == 3) {
			unitMovedX -= unitSpeed;
		} else if (moveDir == 1) {
			unitMovedX += unitSpeed;
		} else if (moveDir == 0) {
			unitMovedY -= unitSpeed;
		} else if (moveDir == 2) {
			unitMovedY += unitSpeed;
		}

		if (traceHit(unitMovedX
				- (unitSize >> 1), unitMovedY - (unitSize >> 1),
				unitMovedX + (unitSize >> 1), unitMovedY
						+ (unitSize >> 1), moveDir, (byte) 1, i, true)) {
			if (resultX != -666) {
				unitMovedX += resultX + resultZ;
			} else if (resultY != -666)
				unitMovedY += resultY + resultZ;
			// The resulting position is always left in resultX/resultY, overwriting what traceHit
			// stored there, so callers must read it before any other traceHit call.
			resultX = unitMovedX;
			resultY = unitMovedY;

			return true;
		} else {
			resultX = unitMovedX;
			resultY = unitMovedY;

			return false;
		}
	}

    // When the target shares a row or column with the unit, stores the
    // direction toward it in resultX (0 up, 1 right, 2 down, 3 left).
    private static boolean isLinedUp(short i, short targetX, short targetY) {
        boolean sameRow = false, sameColumn = false;
        if (targetY + (playerSize >> 1) >= unitY[i] - (unitSize >> 1) && targetY - (playerSize >> 1) <= unitY[i] + (unitSize >> 1)) {
            sameRow = true;
        } else if (targetX + (playerSize >> 1) >= unitX[i] - (unitSize >> 1) && targetX - (playerSize >> 1) <= unitX[i] + (unitSize >> 1)) {
            sameColumn = true;
        }

        if (sameRow) {
            // target is to the left of the unit
            if (targetX < unitX[i]) {
                resultX = 3;
            } else if (targetX >= unitX[i]) {
                // target is to the right of the unit
                resultX = 1;
            }
            return true;
        } else if (sameColumn) {
            if (targetY < unitY[i]) { // target is above
                resultX = 0;
            } else if (targetY >= unitY[i]) { // target is below
                resultX = 2;
            }
            return true;
        }
        return false;
    }

    // Draws the wrapping background buffer so that the view starts at (x, y) of the buffer.
    private static void paintTiledImage(Graphics graphics, int x, int y, int dstX, int dstY) {
        int clipX = graphics.getClipX(),
                clipY = graphics.getClipY(),
                clipWidth = graphics.getClipWidth(),
                clipHeight = graphics.getClipHeight(),
                shiftedX = x + (bufferWidth << 2),
                shiftedY = y + (bufferHeight << 2),
                modX = shiftedX % bufferWidth,
                modY = shiftedY % bufferHeight,
                leftEdge = modX - bufferHalfWidth,
                topEdge = modY - bufferHalfHeight,
                rightEdge = modX + bufferHalfWidth,
                bottomEdge = modY + bufferHalfHeight;

        if (leftEdge <= 0 && topEdge <= 0) {
            graphics.setClip(-leftEdge + dstX, -topEdge + dstY, bufferWidth + leftEdge, bufferHeight + topEdge);
            graphics.drawImage(buffer, -leftEdge + dstX, -topEdge + dstY, 0);
            graphics.setClip(dstX, -topEdge + dstY, -leftEdge, bufferHeight + topEdge);
            graphics.drawImage(buffer, -bufferWidth - leftEdge + dstX, -topEdge + dstY, 0);
            graphics.setClip(dstX, dstY, -leftEdge, -topEdge);
            graphics.drawImage(buffer, -bufferWidth - leftEdge + dstX, -bufferHeight - topEdge + dstY, 0);
            graphics.setClip(-leftEdge + dstX, dstY, bufferWidth + leftEdge, -topEdge);
            graphics.drawImage(buffer, -leftEdge + dstX, -bufferHeight - topEdge + dstY, 0);
        } else if (leftEdge <= 0 && bottomEdge >= bufferHeight) {
            int overflowY = bottomEdge - bufferHeight;
            graphics.setClip(-leftEdge + dstX, dstY, bufferWidth + leftEdge, bufferHeight - overflowY);
            graphics.drawImage(buffer, -leftEdge + dstX, -overflowY + dstY, 0);
            graphics.setClip(dstX, dstY, -leftEdge, bufferHeight - overflowY);
            graphics.drawImage(buffer, -bufferWidth - leftEdge + dstX, -overflowY + dstY, 0);
            graphics.setClip(dstX, bufferHeight - overflowY + dstY, -leftEdge, overflowY);
            graphics.drawImage(buffer, -bufferWidth - leftEdge + dstX, bufferHeight - overflowY + dstY, 0);
            graphics.setClip(-leftEdge + dstX, bufferHeight - overflowY + dstY, bufferWidth + leftEdge, overflowY);
            graphics.drawImage(buffer, -leftEdge + dstX, bufferHeight - overflowY + dstY, 0);
        } else if (rightEdge >= bufferWidth && topEdge <= 0) {
            int overflowX = rightEdge - bufferWidth;
            graphics.setClip(dstX, -topEdge + dstY, bufferWidth - overflowX, bufferHeight + topEdge);
            graphics.drawImage(buffer, -overflowX + dstX, -topEdge + dstY, 0);
            graphics.setClip(bufferWidth - overflowX + dstX, -topEdge + dstY, overflowX, bufferHeight + topEdge);
            graphics.drawImage(buffer, bufferWidth - overflowX + dstX, -topEdge + dstY, 0);
            graphics.setClip(bufferWidth - overflowX + dstX, dstY, overflowX, -topEdge);
            graphics.drawImage(buffer, bufferWidth - overflowX + dstX, -bufferHeight - topEdge + dstY, 0);
            graphics.setClip(dstX, dstY, bufferWidth - overflowX, -topEdge);
            graphics.drawImage(buffer, -overflowX + dstX, -bufferHeight - topEdge + dstY, 0);
        } else {
            int overflowX = rightEdge - bufferWidth,
                    overflowY = bottomEdge - bufferHeight;
            graphics.setClip(dstX, dstY, bufferWidth - overflowX, bufferHeight - overflowY);
            graphics.drawImage(buffer, -overflowX + dstX, -overflowY + dstY, 0);
            graphics.setClip(bufferWidth - overflowX + dstX, dstY, overflowX, bufferHeight - overflowY);
            graphics.drawImage(buffer, bufferWidth - overflowX + dstX, -overflowY + dstY, 0);
            graphics.setClip(bufferWidth - overflowX + dstX, bufferHeight - overflowY + dstY, overflowX, overflowY);
            graphics.drawImage(buffer, bufferWidth - overflowX + dstX, bufferHeight - overflowY + dstY, 0);
            graphics.setClip(dstX, bufferHeight - overflowY + dstY, bufferWidth - overflowX, overflowY);
            graphics.drawImage(buffer, -overflowX + dstX, bufferHeight - overflowY + dstY, 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void clipRect(Graphics graphics, int x, int y, int width, int height) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        if (x > bufferWidth) {
            x = bufferWidth;
        }
        if (y > bufferHeight) {
            y = bufferHeight;
        }
        if (x + width > bufferWidth) {
            width = bufferWidth - x;
        }
        if (y + height > bufferHeight) {
            height = bufferHeight - y;
        }
        graphics.setClip(x, y, width, height);
    }

    // Redraws the map tiles covering the given region into the wrapping background buffer.
    private static void paintRegion(int x1, int y1, int x2, int y2) {
        // While this flag is set, paint returns at once, so no frame is drawn from a
        // half-updated buffer. It is cleared again at the end of the method.
        bufferBusy = true;
        Graphics target = bufferGraphics;

        // grid cells under the corners of the region
        int colA = ((y1 << 8) / rowStepY
                - (x1 << 8) / -8)
                / (1024 / rowStepY
                - (columnStepX << 8) / -8);
        int rowA = ((x1 << 8) / columnStepX
                - (y1 << 8) / 4)
                / (-2048 / columnStepX
                - (rowStepY << 8) / 4);
        int colB = ((y2 << 8) / rowStepY
                - (x2 << 8) / -8)
                / (1024 / rowStepY
                - (columnStepX << 8) / -8);
        int rowB = ((x2 << 8) / columnStepX
                - (y2 << 8) / 4)
                / (-2048 / columnStepX
                - (rowStepY << 8) / 4);
        int minCol, maxCol, minRow, maxRow;
        if (colA < colB) {
            minCol = colA;
            maxCol = colB;
        } else {
            minCol = colB;
            maxCol = colA;
        }
        if (rowA < rowB) {
            minRow = rowA;
            maxRow = rowB;
        } else {
            minRow = rowB;
            maxRow = rowA;
        }

        int colC = ((y2 << 8) / rowStepY - (x1 << 8) / -8) / (1024 / rowStepY - (columnStepX << 8) / -8);
        int rowC = ((x1 << 8) / columnStepX - (y2 << 8) / 4) / (-2048 / columnStepX - (rowStepY << 8) / 4);
        int colD = ((y1 << 8) / rowStepY - (x2 << 8) / -8) / (1024 / rowStepY - (columnStepX << 8) / -8);
        int rowD = ((x2 << 8) / columnStepX - (y1 << 8) / 4) / (-2048 / columnStepX - (rowStepY << 8) / 4);
        int otherMinCol, otherMaxCol, otherMinRow, otherMaxRow;

        if (colC < colD) {
            otherMinCol = colC;
            otherMaxCol = colD;
        } else {
            otherMinCol = colD;
            otherMaxCol = colC;
        }

        if (rowC < rowD) {
            otherMinRow = rowC;
            otherMaxRow = rowD;
        } else {
            otherMinRow = rowD;
            otherMaxRow = rowC;
        }

        if (otherMinCol < minCol) {
            minCol = otherMinCol;
        }

        if (otherMinRow < minRow) {
            minRow = otherMinRow;
        }

        if (otherMaxCol > maxCol) {
            maxCol = otherMaxCol;
        }

        if (otherMaxRow > maxRow) {
            maxRow = otherMaxRow;
        }

        minCol--;
        minRow--;
        maxCol++;
        maxRow++;
        maxCol += 4;
        maxRow += 4;
        if (minCol < 0) {
            minCol = 0;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxCol < 0) {
            maxCol = 0;
        }
        if (maxRow < 0) {
            maxRow = 0;
        }
        if (minCol > gridWidth - 1) {
            minCol = gridWidth - 1;
        }
        if (minRow > gridHeight - 1) {
            minRow = gridHeight - 1;
        }
        if (maxCol > gridWidth - 1) {
            maxCol = gridWidth - 1;
        }
        if (maxRow > gridHeight - 1) {
            maxRow = gridHeight - 1;
        }

        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {

                boolean singleTile = true;
                short tile = cellGrid[row * gridWidth + col];

                if (tile != -1) {

                    short secondTile = -1;
                    // tiles above pairBase stand for a pair of stacked tiles
                    if (tile > pairBase) {
                        // The shift binds looser than the subtraction, so pair k = tile - pairBase
                        // - 1 reads tilePairs[2k] and tilePairs[2k + 1]. The 100-entry table holds
                        // at most 50 pairs.
                        secondTile = tilePairs[(tile - pairBase - 1 << 1) + 1];
                        tile = tilePairs[tile - pairBase - 1 << 1];
                        singleTile = false;
                    }

                    for (int layer = 0; layer < (singleTile ? 1 : 2); layer++) {

                        if (layer == 1) {
                            tile = secondTile;
                        }

                        int offX = Resources.getSpriteInfo(tile, 2);
                        int offY = Resources.getSpriteInfo(tile, 3);
                        int spW = Resources.getSpriteInfo(tile, 0);
                        int spH = Resources.getSpriteInfo(tile, 1);

                        int spriteX = col * columnStepX + row * -8 - offX;
                        int spriteY = row * rowStepY + col * 4 - offY;

                        int left = x1 - spriteX;
                        if (left < 0) {
                            left = 0;
                        }
                        int right = x2 - spriteX + 1;
                        if (right > spW) {
                            right = spW;
                        }
                        int clipW = right - left;

                        if (spriteX + left + clipW < x1 || spriteX + left > x2) {
                            continue;
                        }

                        int top = y1 - spriteY;
                        if (top < 0) {
                            top = 0;
                        }
                        int bottom = y2 - spriteY + 1;
                        if (bottom > spH) {
                            bottom = spH;
                        }
                        int clipH = bottom - top;

                        if (spriteY + top + clipH < y1 || spriteY + top > y2) {
                            continue;
                        }

                        while (spriteX < 0) {
                            spriteX += bufferWidth;
                        }

                        int bufX = (spriteX + bufferWidth) % bufferWidth;
                        int bufY = (spriteY + bufferHeight) % bufferHeight;

                        clipRect(target, bufX + left, bufY + top, clipW, clipH);

                        Resources.drawSprite(bufX + offX, bufY + offY, tile, target);

                        // repeat the parts that wrap past the buffer edges
                        byte wraps = 0;
                        if (bufX + left + clipW >= bufferWidth) {

                            if (bufX + left < bufferWidth) {
                                clipRect(target, 0, bufY + top, bufX + left + clipW - bufferWidth, clipH);
                            } else {
                                clipRect(target, bufX + left - bufferWidth, bufY + top, clipW, clipH);
                            }

                            Resources.drawSprite(bufX - bufferWidth + offX, bufY + offY, tile, target);
                            wraps = 1;
                        }

                        if (bufY + top + clipH >= bufferHeight) {

                            if (bufY + top < bufferHeight) {
                                clipRect(target, bufX + left, 0, clipW, bufY + top + clipH - bufferHeight);
                            } else {
                                clipRect(target, bufX + left, bufY + top - bufferHeight, clipW, clipH);
                            }

                            Resources.drawSprite(bufX + offX, bufY - bufferHeight + offY, tile, target);
                            wraps++;

                        }

                        if (wraps == 2) {
                            int cornerX, cornerW, cornerY, cornerH;

                            if (bufX + left < bufferWidth) {
                                cornerX = 0;
                                cornerW = bufX + left + clipW - bufferWidth;
                            } else {
                                cornerX = bufX + left - bufferWidth;
                                cornerW = clipW;
                            }

                            if (bufY + top < bufferHeight) {
                                cornerY = 0;
                                cornerH = bufY + top + clipH - bufferHeight;
                            } else {
                                cornerY = bufY + top - bufferHeight;
                                cornerH = clipH;
                            }

                            clipRect(target, cornerX, cornerY, cornerW, cornerH);
                            Resources.drawSprite(bufX - bufferWidth + offX, bufY - bufferHeight + offY, tile, target);

                        }

                    }

                }

            }

        }

        bufferBusy = false;
    }

    public final void onKeyPressed(int keyCode) {
        // Cheat keys only count while no menu is open (activeScript and activeType both -1).
        // Setting activeScript to 666 marks the menu as open.
        if (keyCode == cheatSequence[cheatIndex] && activeScript == -1 && activeType == -1) {

            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                showMenu(new String[]{lookupText(62), lookupText(63), lookupText(64), lookupText(65), lookupText(66)}, null, true, menuStyle);
                activeType = 31;
                activeScript = 666;
            }

        } else if (keyCode != cheatSequence[0]) {
            cheatIndex = 0;
        } else {
            cheatIndex = 1;
        }

        switch (keyCode) {
            case 2:
            case 18:
                downKey = true;
                inputFlags |= 2;
                break;

            case 1:
            case 12:
                upKey = true;
                inputFlags |= 1;
                break;

            case 4:
            case 16:
                inputFlags |= 0x08;
                break;

            case 3:
            case 14:
                inputFlags |= 0x04;
                break;

            case 7:
            case 15:
                fireKey = true;
                inputFlags |= 0x10;
                break;

            case 5:
                pause();
                Display.postEvent(8, this);
                break;

            case 13:
                swapKey = true;
                inputFlags |= 0x40;
                break;

            case 6:
                if (activeScript == -1 && activeType == -1) {
                    showMenu(new String[]{lookupText(73), lookupText(8), lookupText(9)}, null, true, menuStyle);
                    activeType = 32;
                    activeScript = 666;
                }
                break;

            default:
                break;
        }
        // This list of activeType values must match the one in onAction. Outside those states, and
        // unless playEnabled is set, pressed keys leave no lasting bits.
        if (!playEnabled && activeType != 3 && activeType != 31 && activeType != 32 && activeType != 26 && activeType != 18 && activeType != 24 && activeType != 19 && activeType != 22 && activeType != 23) {
            inputFlags = 0;
        }
    }

    public final void onKeyReleased(int keyCode) {
        switch (keyCode) {
            case 18:
            case 2:
                inputFlags &= -3;
                break;
            case 1:
            case 12:
                inputFlags &= -2;
                break;
            case 4:
            case 16:
                inputFlags &= -9;
                break;
            case 3:
            case 14:
                inputFlags &= -5;
                break;
            default:
                break;
        }
    }

    public final void onAction(int elapsed) {

        if (paused) {
            return;
        }

        int i;
        if (elapsed > 200) {
            elapsed = 200;
        }
        if (elapsed < 1) {
            elapsed = 1;
        }
        levelTime += elapsed;

        if (currentSlot == 7) {
            updateState(elapsed);
            advanceDigits(elapsed);

            for (i = 0; i < popups.length / 5; i++) {
                if (popups[i * 5] > 0) {
                    popups[i * 5] -= elapsed;
                }
            }

        } else {
            underAttack[1] = false;
            underAttack[0] = false;

            if (activeType != 3 && activeType != 31 && activeType != 32 && activeType != 26 && activeType != 18 && activeType != 24 && activeType != 19 && activeType != 22 && activeType != 23) {

                if (currentGroup == homeGroup) {
                    updatePlayers(elapsed);
                }
                updateUnits(elapsed);
                updateEntities(elapsed);
            }

            if (currentGroup == homeGroup) {
                checkTriggers(false, -1);
            }
            updateScript();

            updateState(elapsed);

            if (currentGroup == homeGroup) {
                spawnObjects(elapsed);
            }

            if (currentGroup == homeGroup) {
                for (i = 0; i < popups.length / 5; i++) {
                    if (popups[i * 5] > 0) {
                        popups[i * 5] -= elapsed;
                    }
                }
            }

            advanceDigits(elapsed);
        }
    }

    public final void paint(Graphics graphics) {

        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        if (currentSlot == 7) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);

            drawBlackjack(graphics);
            paintPopups(graphics, true);
            drawStatusBar(graphics);

            paintDialog(graphics);

            return;
        }

        if (bufferBusy) {
            return;
        }

        if (bufferGraphics == null) {
            initBuffer(128, 140, 16, 8);
            if (bufferGraphics == null) {
                return;
            }

            fillBufferRegion(cameraOffset[0], cameraOffset[1]);
        }

        graphics.setClip(0, 0, bufferWidth, bufferHeight);

        paintTiledImage(graphics, cameraOffset[0], cameraOffset[1], 0, 0);

        collectEntries();

        sortEntries();


        for (int index = groupRanges[currentGroup][0]; index < groupRanges[currentGroup + 1][0]; index++) {
            if (actions[index] != 5) {
                if (isSpecialId(entityType[index])) {
                    projectToScreen(entityX[index], entityY[index]);
                    Resources.drawSprite(resultX - cameraOffset[0] + 64, resultY - cameraOffset[1] + 70, entityType[index], graphics);
                }
            }
        }

        paintEntries(graphics);

        if (playEnabled) {
            for (int index = groupRanges[currentGroup][1]; index < groupRanges[currentGroup + 1][1]; index++) {
                if (states[index] != 5 && states[index] != 7) {
                    drawGauges(false, graphics);
                    break;
                }
            }

        }

        for (int index = groupRanges[currentGroup][0]; index < groupRanges[currentGroup + 1][0]; index++) {

            if (actions[index] != 5) {

                if (isPickupId(entityType[index])) {
                    int drawId = entityType[index];
                    boolean animatedPickup = false;
                    if (entityType[index] == 404 || entityType[index] == 407) {
                        // Some pickup types bob sideways and others vertically. Index levelTime
                        // / 2 % 360 needs levelTime to stay non-negative.
                        int dx = GameCanvas.sineTable[levelTime / 2 % 360] / 3;
                        projectToScreen(entityX[index] + dx, entityY[index]);
                    } else if (entityType[index] == 405 || entityType[index] == 406) {
                        int y = GameCanvas.sineTable[levelTime / 2 % 360] / 3;
                        projectToScreen(entityX[index], entityY[index] + y);
                    } else if (entityType[index] == 409) {
                        projectToScreen(entityX[index], entityY[index]);
                        drawId = levelTime / 200 % 7;
                        animatedPickup = true;
                    } else {
                        projectToScreen(entityX[index], entityY[index]);
                    }
                    int screenX = resultX - cameraOffset[0] + 64;
                    int dy = resultY - cameraOffset[1] + 70;
                    if (animatedPickup) {
                        Resources.drawSpriteFrame(screenX, dy, 76, drawId, graphics);
                    } else if (entityType[index] == 507) {
                        if (activePlayer == 0) {
                            Resources.drawSprite(screenX, dy + GameCanvas.sineTable[levelTime / 2 % 360] / 200, 508, graphics);
                        } else {
                            Resources.drawSprite(screenX, dy + GameCanvas.sineTable[levelTime / 2 % 360] / 200, drawId, graphics);
                        }
                    } else {
                        Resources.drawSprite(screenX, dy, drawId, graphics);
                    }

                }
            }
        }

        if (heldBlock != -1) {
            drawEntity(666, graphics);
        }

        if (activeType == 1) {
            paintWaitRing(graphics);
        }

        drawCardMenu(graphics);

        drawBlackjack(graphics);

        drawSlotMachine(graphics);

        if (currentGroup == homeGroup) {
            paintPopups(graphics, false);
        }

        graphics.setClip(0, 0, 128, 160);

        drawStatusBar(graphics);

        graphics.setColor(0xFFFFFF);

        if (radarMode) {
            drawRadar(graphics);
        }

        if (levelComplete) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
        }

        paintDialog(graphics);

        if (activeType == 27 || activeType == 28) {
            // The transition runs through transitionFrames[targetValue] as actionTimer goes from 1 to 800,
            // and type 28 runs it backwards. With 6 entries and actionTimer 401, j is 3, or 2 when
            // reversed. An actionTimer above 800 would index past the end.
            int j = transitionFrames[targetValue].length * (actionTimer - 1) / 800;
            if (activeType != 27) {
                j = transitionFrames[targetValue].length - 1 - j;
            }
            GameCanvas.fillTiled(0, 0, 128, 160, transitionFrames[targetValue][j], graphics);
        }

        Resources.drawSprite(2, Canvas.screenHeight - 2 - Resources.getSpriteInfo(368, 1), 368, graphics);
    }

    private static void paintDialog(Graphics g) {
        int dialogX, dialogY;

        // && binds tighter than ||, so types 22 and 23 show the dialog only in phase 1. A
        // introStep above 2 also shows it, without the framed background unless the type matches
        // below.
        if (activeType == 18 || activeType == 31 || activeType == 32 || activeType == 26 || activeType == 24 || introStep > 2 || activeType == 19 || activeType == 22 && phase == 1 || activeType == 23 && phase == 1) {

            dialogX = 64 - (dialog.getWidth() >> 1);
            dialogY = 70 - (dialog.getHeight() >> 1);

            if (activeType == 26) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
            }

            if (activeType == 18 || activeType == 24 || activeType == 19 || activeType == 31 || activeType == 32 || activeType == 22 && phase == 1 || activeType == 23 && phase == 1) {

                GameCanvas.fillTiled(dialogX, dialogY, dialog.getWidth(), dialog.getHeight(), 281, g);
                paintDialogFrame(dialogX, dialogY, dialog.getWidth(), dialog.getHeight(), g);
            }

            dialog.paint(g, dialogX, dialogY);

            g.setClip(0, 0, 128, 160);
        }
    }

    private static void paintDialogFrame(int x, int y, int width, int height, Graphics graphics) {
        GameCanvas.fillTiled(x, y - 6, width, 6, 283, graphics);
        GameCanvas.fillTiled(x, y + height, width, 6, 286, graphics);
        GameCanvas.fillTiled(x - 6, y, 6, height, 289, graphics);
        GameCanvas.fillTiled(x + width, y, 6, height, 282, graphics);

        Resources.drawSprite(x - 1, y - 1, 285, graphics);
        Resources.drawSprite(x + width, y - 1, 284, graphics);
        Resources.drawSprite(x - 1, y + height, 288, graphics);
        Resources.drawSprite(x + width, y + height, 287, graphics);

    }

	private static void resetLevelState() {
		energy[0] = gaugeMax[0];
		energy[1] = gaugeMax[1];
		activePlayer = 0;
		lastTriggered[0] = -1;
		lastTriggered[1] = -1;
		linkedPlayer = -1;
		hurtTimer[0] = 0;
		hurtTimer[1] = 0;
		moveTime[0] = 0;
		moveTime[1] = 0;
		actionState[0] = 0;
		actionState[1] = -1;
		speedBonus = false;
		doubleDamage = false;
		noDamage = false;
		cardHint = false;
		gameOver = false;
		activeScript = -1;
		nearBlock = -1;
		heldBlock = -1;
		activeType = -1;
		invincibleTimer = 3000;
	}

	public static void startLevel(int level) {
		resetLevelState();
		invincibleTimer = -1;
		lastScript = -1;
		cardRetries = 0;
		introStep = 0;
		levelComplete = false;
		gameOver = false;
		paused = false;
		currentSlot = level;
		GameCanvas.selectedLevel = (byte) currentSlot;
		levelTime = 0;
		for (short i = 0; i < popups.length; i++) {
			popups[i] = -1;
		}
		for (short i = 0; i < coinDigits.length; i++) {
			coinDigits[i] = 0;
		}
		rollDigit = 0;
		rollSpeed = 0;
		musicTrack = -1;
		radarMode = false;
		bonusLevel = -1;
		playerState[0] = 4;
		playerState[1] = 4;
		cursorMoved = false;
		cameraMoving = false;
		playEnabled = true;
		coinsHeld = 0;
		inputFlags = 0;
		currentGroup = 0;
		for (short i = 0; i < tilePairs.length; i++) {
			tilePairs[i] = -1;
		}
		if (level == 7) {
			playerCount = 0;
			dealerCount = 0;
			phase = 0;
			activeType = 22;
			busy = true;
			coinsHeld = 100;
			coinDigits[0] = 0;
			coinDigits[1] = 0;
			coinDigits[2] = 1000;
			activeScript = 0;
			return;
		}
		buildScene(0, true, true, posX[activePlayer], posY[activePlayer]);
	}

	public static void loadLevel(int index) {
		if (index == 7) {
			return;
		}

		readOffset = 0;
		byte[] data = (byte[]) Resources.loadData(levelDataIds[index]);
		groupCount = readByte(data);
		pointCount = readShort(data);
		// The unit arrays get one slot more than the stored count.
		unitCount = (short) (readShort(data) + 1);
		wallCount = readShort(data);
		totalMarks = readByte(data);
		scriptCount = readShort(data);
		resourceMask = readInt(data);
		bossIndex = readShort(data);

		groupKills = new short[groupCount];

		for (int i = 0; i < groupCount; i++) {
			groupKills[i] = 0;
		}

		floorTiles = new short[groupCount];
		// Row g+1 of every column is a running total, so group g owns the items from
		// groupRanges[g][k] up to but not including groupRanges[g+1][k]. Row 0 stays zero.
		// Columns: 0 points, 1 units, 2 segments, 3 marks, 4 scripts.
		groupRanges = new short[groupCount + 1][5];
		groupRanges[0][0] = 0;
		groupRanges[0][1] = 0;
		groupRanges[0][2] = 0;
		groupRanges[0][3] = 0;
		groupRanges[0][4] = 0;
		wallSegments = new short[wallCount << 2];
		wallTiles = new short[wallCount];
		groupBytes = new byte[groupCount];
		groupDurations = new int[groupCount];
		musicIds = new byte[groupCount];
		marks = new short[totalMarks * 5];

		entityX = new short[pointCount];
		entityY = new short[pointCount];
		entityType = new short[pointCount];
		actions = new byte[pointCount];
		unitX = new short[unitCount];
		unitY = new short[unitCount];
		kinds = new byte[unitCount];
		states = new byte[unitCount];
		unitFacing = new byte[unitCount];
		unitState = new byte[unitCount];
		stateValue = new int[unitCount];
		attackBits = new byte[unitCount];
		hitPoints = new byte[unitCount];
		counters = new int[unitCount];
		zoneLeft = new short[scriptCount];
		zoneTop = new short[scriptCount];
		zoneRight = new short[scriptCount];
		zoneBottom = new short[scriptCount];
		scriptFlags = new byte[scriptCount];
		levelScripts = new short[scriptCount][];
		posX[0] = (short) (readShort(data) + 512);
		posY[0] = (short) (readShort(data) + 512);
		posX[1] = (short) (readShort(data) + 512);
		posY[1] = (short) (readShort(data) + 512);


		facingDir[0] = readByte(data);
		facingDir[1] = facingDir[0];

		for (int group = 0; group < groupCount; ++group) {
			groupDurations[group] = readInt(data);
			groupBytes[group] = readByte(data);
			musicIds[group] = readByte(data);
			floorTiles[group] = readShort(data);


			short groupPoints = readShort(data);
			groupRanges[group + 1][0] = (short) (groupRanges[group][0] + groupPoints);
			short pointStart = groupRanges[group][0];
			short pointEnd = groupRanges[group + 1][0];

			for (int point = pointStart; point < pointEnd; ++point) {
				entityX[point] = (short) (readShort(data) + 512);
				entityY[point] = (short) (readShort(data) + 512);
				entityType[point] = readShort(data);
				actions[point] = readByte(data);
			}




			short groupUnits = readShort(data);
			groupRanges[group + 1][1] = (short) (groupRanges[group][1] + groupUnits);
			short unitStart = groupRanges[group][1];
			short unitEnd = groupRanges[group + 1][1];
			int unit = unitStart;

			while (unit < unitEnd) {
				kinds[unit] = readByte(data);

				if (kinds[unit] != 7) {
					unitX[unit] = (short) (readShort(data) + 512);
					unitY[unit] = (short) (readShort(data) + 512);
					unitFacing[unit] = readByte(data);
					states[unit] = readByte(data);
					setUnitState(unit, (byte) 0);
					stateValue[unit] = 0;
					attackBits[unit] = 0;
					hitPoints[unit] = kindHitPoints[kinds[unit]];
					if (bossIndex == unit) {
						hitPoints[unit] = (byte) (hitPoints[unit] * 4);
					}

					counters[unit] = 0;
					++unit;
				} else {
					// kind 7 ends the list: the remaining slots of this group are filled with it
					states[unit] = 5;

					for (int next = unit + 1; next < unitEnd; ++next) {
						kinds[next] = 7;
						states[next] = 5;
					}
					break;
				}
			}

			byte markCount = readByte(data);
			groupRanges[group + 1][3] = (short) (groupRanges[group][3] + markCount);
			short markStart = groupRanges[group][3];
			short markEnd = groupRanges[group + 1][3];


			for (int mark = markStart; mark < markEnd; ++mark) {
				marks[mark * 5] = (short) (readByte(data) + 1);
				marks[mark * 5 + 1] = (short) (readByte(data) + 1);
				marks[mark * 5 + 2] = (short) (readByte(data) + 1);
				marks[mark * 5 + 3] = (short) (readByte(data) + 1);
				marks[mark * 5 + 4] = readShort(data);
			}


			short groupWalls = readShort(data);
			groupRanges[group + 1][2] = (short) (groupRanges[group][2] + groupWalls);
			short wallStart = groupRanges[group][2];
			short wallEnd = groupRanges[group + 1][2];
			short prevX = 0;
			short prevY = 0;

			short x1;
			short y1;
			for (int wall = wallStart; wall < wallEnd; ++wall) {
				// each segment starts where the previous one ended
				if (wall == wallStart) {
					x1 = (short) (readByte(data) + 1);
					y1 = (short) (readByte(data) + 1);
				} else {
					x1 = prevX;
					y1 = prevY;
				}

				short toX = (short) (readByte(data) + 1);
				short toY = (short) (readByte(data) + 1);
				prevX = toX;
				prevY = toY;
				wallSegments[wall * 4] = (short) (x1 << 9);
				wallSegments[wall * 4 + 1] = (short) (y1 << 9);
				wallSegments[wall * 4 + 2] = (short) (toX << 9);
				wallSegments[wall * 4 + 3] = (short) (toY << 9);
				wallTiles[wall] = readShort(data);
			}

			short groupScripts = readShort(data);
			groupRanges[group + 1][4] = (short) (groupRanges[group][4] + groupScripts);
			short scriptStart = groupRanges[group][4];
			short scriptEnd = groupRanges[group + 1][4];


			for (int script = scriptStart; script < scriptEnd; ++script) {
				short scriptLength = 1;
				scriptFlags[script] = readByte(data);
				zoneLeft[script] = (short) (readShort(data) + 512);
				zoneTop[script] = (short) (readShort(data) + 512);
				zoneRight[script] = readShort(data);
				zoneBottom[script] = readShort(data);
				if (zoneLeft[script] != 0) {
					zoneRight[script] += 512;
					zoneBottom[script] += 512;
				}

				// first pass only sizes the slot array, then the read position is rewound
				int savedOffset = readOffset;

				byte commandCount = readByte(data);

				byte commandId;
				for (int command = 0; command < commandCount; ++command) {
					commandId = readByte(data);
					// This pass reads only the command ids and skips each command's payload of
					// (length - 1) shorts at two bytes each. For example, a command of length 7
					// skips 12 bytes. The scriptLength starts at 1 to leave room for the count byte.
					readOffset += commandLengths[commandId] - 1 << 1;
					scriptLength += commandLengths[commandId];
				}


				levelScripts[script] = new short[scriptLength];
				// Rewinding to savedOffset makes the next readByte return commandCount again, so
				// slots[0] holds the command count. Each command then holds its id followed by
				// length - 1 shorts. For example, commands of length 2 and 10 need 1 + 2 + 10 =
				// 13 slots.
				readOffset = savedOffset;
				short[] slots = levelScripts[script];
				short pos = 1;
				slots[0] = readByte(data);

				for (int command = 0; command < commandCount; ++command) {
					commandId = readByte(data);
					short commandLength = commandLengths[commandId];
					slots[pos++] = commandId;

					for (int k = 0; k < commandLength - 1; ++k) {
						slots[pos++] = readShort(data);
					}
				}

			}
		}

		Resources.releaseData(levelDataIds[index]);
	}

	private static void buildScene(int index, boolean keepCells, boolean fullReset, int startX, int startY) {
		setMusic(musicIds[index]);
		cellGrid = null;

		int coord;
		if (!keepCells) {
			// restore the segments of the previous group that were shifted on the last build
			for (coord = groupRanges[currentGroup][2] * 4; coord < groupRanges[currentGroup + 1][2] * 4; ++coord) {
				wallSegments[coord] = savedSegments[coord - groupRanges[currentGroup][2] * 4];
			}
		}

		savedSegments = null;
		System.gc();
		if (fullReset) {
			for (int i = 0; i < spawners.length; ++i) {
				spawners[i] = -1;
			}

			spawnTimer = 0;
			nearBlock = -1;
			if (heldBlock != -1) {
				actions[heldBlock] = 5;
				heldBlock = -1;
			}

			restartX[0] = posX[0];
			restartY[0] = posY[0];
			restartX[1] = posX[1];
			restartY[1] = posY[1];
		}

		inputFlags = 0;

		gridWidth = 0;
		gridHeight = 0;
		pairBase = 0;
		pairCount = 0;

		for (short i = 0; i < tilePairs.length; i++) {
			tilePairs[i] = -1;
		}
		toUnsigned(groupBytes[index]);


		for (coord = groupRanges[index][2] * 4; coord < groupRanges[index + 1][2] * 4; ++coord) {
			if (coord % 2 == 0) {
				if (wallSegments[coord] >> 9 > gridWidth - 1) {
					gridWidth = (short) ((wallSegments[coord] >> 9) + 1);
				}
			} else if (wallSegments[coord] >> 9 > gridHeight - 1) {
				gridHeight = (short) ((wallSegments[coord] >> 9) + 1);
			}
		}

		savedSegments = new short[(groupRanges[index + 1][2] - groupRanges[index][2]) * 4];
		cellGrid = new short[gridWidth * gridHeight];


		short x;
		short y;
		for (y = 0; y < gridHeight; ++y) {
			for (x = 0; x < gridWidth; ++x) {
				cellGrid[y * gridWidth + x] = -1;
			}
		}

		int lastDirection = -1;


		for (int pass = 0; pass < 5; ++pass) {
			if (pass == 2) {
				for (short mark = groupRanges[index][3]; mark < groupRanges[index + 1][3]; ++mark) {
					short x1 = marks[mark * 5];
					short y1 = marks[mark * 5 + 1];
					short x2 = marks[mark * 5 + 2];
					short y2 = marks[mark * 5 + 3];
					short value = marks[mark * 5 + 4];


					for (y = y1; y < y2; ++y) {
						for (x = x1; x < x2; ++x) {
							cellGrid[y * gridWidth + x] = value;
						}
					}
				}
			} else {
				if (pass == 3) {
					// pairBase becomes the largest cell value after the marks have been applied,
					// and the tile rules read it.
					for (y = 0; y < gridHeight; ++y) {
						for (x = 0; x < gridWidth; ++x) {
							if (cellGrid[y * gridWidth + x] > pairBase) {
								pairBase = cellGrid[y * gridWidth + x];
							}
						}
					}
				}

				int linkIndex = groupRanges[index][2] * 4;
				for (int wall = groupRanges[index][2]; wall < groupRanges[index + 1][2]; ++wall) {
					short x1 = (short) (wallSegments[linkIndex++] >> 9);
					short y1 = (short) (wallSegments[linkIndex++] >> 9);
					short x2 = (short) (wallSegments[linkIndex++] >> 9);
					short y2 = (short) (wallSegments[linkIndex++] >> 9);

					int dir;
					if (x2 > x1) {
						dir = 0;
					} else if (x2 < x1) {
						dir = 2;
					} else if (y2 > y1) {
						dir = 1;
					} else {
						dir = 3;
					}

					if (pass == 0) {
						fillGrid(x1, y1, x2, y2, wallTiles[wall], (byte) dir);
					} else if (pass == 1 && dir == 0) {
						fillFloor(x1, y1, x2, y2, floorTiles[index]);
					} else if (pass == 3) {
						applyTileRule(x1, y1, wallTiles[wall], (byte) dir, (byte) lastDirection);
					} else if (pass == 4) {
						switch (dir) {
							case 0:
								y1--;
								break;
							case 1:
								x2++;
								break;
							case 2:
								y1++;
								break;
							case 3:
								x2--;
						}

						// keep the original segment so it can be restored when the group is left
						savedSegments[linkIndex - 4 - groupRanges[index][2] * 4] = wallSegments[linkIndex - 4];
						savedSegments[linkIndex - 3 - groupRanges[index][2] * 4] = wallSegments[linkIndex - 3];
						savedSegments[linkIndex - 2 - groupRanges[index][2] * 4] = wallSegments[linkIndex - 2];
						savedSegments[linkIndex - 1 - groupRanges[index][2] * 4] = wallSegments[linkIndex - 1];
						wallSegments[linkIndex - 4] = (short) (x1 << 9);
						wallSegments[linkIndex - 3] = (short) (y1 << 9);
						wallSegments[linkIndex - 2] = (short) (x2 << 9);
						wallSegments[linkIndex - 1] = (short) (y2 << 9);
					}


					lastDirection = dir;
				}
			}

		}

		currentGroup = (short) index;
		// homeGroup moves only on a full reset, so rebuilding without a full reset keeps the
		// previous value.
		if (fullReset) {
			homeGroup = currentGroup;
		}

		moveCamera(startX, startY);
		if (bufferGraphics == null) {
			initBuffer(128, 140, 16, 8);
			if (bufferGraphics == null) {
				return;
			}
		}

		fillBufferRegion(cameraOffset[0], cameraOffset[1]);

		// Each hit inside a player's start box, playerSize wide and centred on the player, is set to
		// state 5. The loop ends only when the probe returns false. For example, playerSize 16 at x
		// 600 spans 592 to 608.
		while (probePieces(posX[0] - (playerSize >> 1), posY[0] - (playerSize >> 1)
			, posX[0] + (playerSize >> 1), posY[0] + (playerSize >> 1), facingDir[0]
			, (short) -1)) {
			states[activeIndex] = 5;
		}

		while (probePieces(posX[1] - (playerSize >> 1), posY[1] - (playerSize >> 1)
			, posX[1] + (playerSize >> 1), posY[1] + (playerSize >> 1), facingDir[1]
			, (short) -1)) {
			states[activeIndex] = 5;
		}

		while (probeStones(posX[0] - (playerSize >> 1), posY[0] - (playerSize >> 1)
			, posX[0] + (playerSize >> 1), posY[0] + (playerSize >> 1), facingDir[0]
			, (short) -1, false)) {
			actions[activeIndex] = 5;
		}

		while (probeStones(posX[1] - (playerSize >> 1), posY[1] - (playerSize >> 1)
			, posX[1] + (playerSize >> 1), posY[1] + (playerSize >> 1), facingDir[1]
			, (short) -1, false)) {
			actions[activeIndex] = 5;
		}

	}

	private static void setMusic(byte track) {
		if (track > -1 && track != musicTrack) {
			musicTrack = track;
			Display.postEvent(18, GameCanvas.game);
		}

	}

	private static void finishLevel() {
		activeScript = -1;
		activeType = -1;
		pause();
		if (currentSlot < 5 && currentSlot == GameCanvas.unlockedLevels) {
			GameCanvas.unlockedLevels++;
			GameCanvas.selectedLevel = GameCanvas.unlockedLevels;
		}
		if (GameCanvas.records[currentSlot] < coinsHeld) {
			GameCanvas.records[currentSlot] = coinsHeld;
		}
		GameCanvas.saveRecords();
		if (currentSlot == 5) {
			GameCanvas.cacheLoaded = false;
			Display.postEvent(20, GameCanvas.game);
			return;
		} else {
			GameCanvas.cacheLoaded = false;
			Display.postEvent(19, GameCanvas.game);
			return;
		}
	}

	private static void restartLevel(boolean retry) {
		if (coinsHeld >= 100 && !retry) {
			posX[0] = restartX[0];
			posY[0] = restartY[0];
			posX[1] = restartX[1];
			posY[1] = restartY[1];
			resetLevelState();
			moveCamera(posX[activePlayer], posY[activePlayer]);
			addCoins((short) -100, posX[activePlayer], posY[activePlayer]);

			while (probePieces(posX[0] - (playerSize >> 1), posY[0] - (playerSize >> 1)
					, posX[0] + (playerSize >> 1), posY[0] + (playerSize >> 1), facingDir[0]
					, (short) -1)) {
				states[activeIndex] = 5;
			}

			while (probePieces(posX[1] - (playerSize >> 1), posY[1] - (playerSize >> 1)
					, posX[1] + (playerSize >> 1), posY[1] + (playerSize >> 1), facingDir[1]
					, (short) -1)) {
				states[activeIndex] = 5;
			}

			while (probeStones(posX[0] - (playerSize >> 1), posY[0] - (playerSize >> 1)
					, posX[0] + (playerSize >> 1), posY[0] + (playerSize >> 1), facingDir[0]
					, (short) -1, false)) {
				actions[activeIndex] = 5;
			}

			while (probeStones(posX[1] - (playerSize >> 1), posY[1] - (playerSize >> 1)
					, posX[1] + (playerSize >> 1), posY[1] + (playerSize >> 1), facingDir[1]
					, (short) -1, false)) {
				actions[activeIndex] = 5;
			}

			fillBufferRegion(cameraOffset[0], cameraOffset[1]);
		} else {
			activeScript = -1;
			activeType = -1;
			pause();
			GameCanvas.cacheLoaded = false;
			Display.postEvent(15, GameCanvas.game);
		}
	}

	public static void pause() {
		paused = true;

		inputFlags = 0;
	}

	public static void resume() {
		paused = false;
		inputFlags = 0;
	}

    private static void drawUnit(short item, Graphics g) {
        if(states[item] != 5) {
            int overlayId = -1;
            byte kind = kinds[item];
            int frameCount;
            int frameTime;
            short spriteId;
            int baseId;
            if(unitState[item] == 2) {
                frameCount = Resources.frameCount(unitFrames[kind][0]);
                frameTime = attackFrameTime;
                switch(unitFacing[item]) {
                case 0:
                    // The first frame of each pair shows when the attack pose (attackBits & 3) is 0,
                    // and the second frame shows otherwise.
                    if((attackBits[item] & 3) == 0) {
                        spriteId = unitFrames[kind][0];
                    } else {
                        spriteId = unitFrames[kind][1];
                    }

                    baseId = 41;
                    if(kind == 0) {
                        overlayId = 68;
                    }

                    if(kind == 1) {
                        if((attackBits[item] & 3) == 0) {
                            overlayId = 72;
                        } else {
                            overlayId = 72;
                        }
                    }
                    break;
                case 1:
                    if((attackBits[item] & 3) == 0) {
                        spriteId = unitFrames[kind][2];
                    } else {
                        spriteId = unitFrames[kind][3];
                    }

                    baseId = 40;
                    if(kind == 0) {
                        overlayId = 67;
                    }

                    if(kind == 1) {
                        if((attackBits[item] & 3) == 0) {
                            overlayId = 71;
                        } else {
                            overlayId = 71;
                        }
                    }
                    break;
                case 2:
                    if((attackBits[item] & 3) == 0) {
                        spriteId = unitFrames[kind][4];
                    } else {
                        spriteId = unitFrames[kind][5];
                    }

                    baseId = 42;
                    if(kind == 0) {
                        overlayId = 69;
                    }

                    if(kind == 1) {
                        if((attackBits[item] & 3) == 0) {
                            overlayId = 73;
                        } else {
                            overlayId = 73;
                        }
                    }
                    break;
                default:
                    if((attackBits[item] & 3) == 0) {
                        spriteId = unitFrames[kind][6];
                    } else {
                        spriteId = unitFrames[kind][7];
                    }

                    baseId = 43;
                    if(kind == 0) {
                        overlayId = 70;
                    }

                    if(kind == 1) {
                        if((attackBits[item] & 3) == 0) {
                            overlayId = 74;
                        } else {
                            overlayId = 74;
                        }
                    }
                }
            } else {
                frameCount = Resources.frameCount(unitFrames[kind][8]);
                // Each frame lasts 28800 / speed / frameCount counter units. For example, speed 24
                // and 6 frames give 200. kindSpeed[kind] must be non-zero, and 28800 / speed must be
                // at least frameCount, or frameTime becomes 0 and the division below fails.
                frameTime = 28800 / kindSpeed[kind] / frameCount;
                switch(unitFacing[item]) {
                case 0:
                    spriteId = unitFrames[kind][8];
                    baseId = 41;
                    if(kind == 0) {
                        overlayId = 68;
                    }

                    if(kind == 1) {
                        overlayId = 72;
                    }
                    break;
                case 1:
                    spriteId = unitFrames[kind][9];
                    baseId = 40;
                    if(kind == 0) {
                        overlayId = 67;
                    }

                    if(kind == 1) {
                        overlayId = 71;
                    }
                    break;
                case 2:
                    spriteId = unitFrames[kind][10];
                    baseId = 42;
                    if(kind == 0) {
                        overlayId = 69;
                    }

                    if(kind == 1) {
                        overlayId = 73;
                    }
                    break;
                default:
                    spriteId = unitFrames[kind][11];
                    baseId = 43;
                    if(kind == 0) {
                        overlayId = 70;
                    }

                    if(kind == 1) {
                        overlayId = 74;
                    }
                }
            }

            projectToScreen(unitX[item], unitY[item]);
            int screenX = resultX - cameraOffset[0] + 64;
            int screenY = resultY - cameraOffset[1] + 70;
            int frame = counters[item] / frameTime % frameCount;
            Resources.drawSprite(screenX, screenY, 534, g);
            if(states[item] <= 3) {
                // damageFrames and waitFrames have one row per kind (0 to 6) and one column per
                // state or direction (0 to 3), so kind must stay below 7.
                Resources.drawSprite(screenX, screenY, damageFrames[kind][states[item]], g);
            } else if(states[item] == 6) {
                Resources.drawSprite(screenX, screenY, waitFrames[kind][unitFacing[item]], g);
            } else if(kind == 3) {
                if(counters[item] == 0) {
                    switch(unitFacing[item]) {
                    case 0:
                        Resources.drawSprite(screenX, screenY, 118, g);
                        break;
                    case 1:
                        Resources.drawSprite(screenX, screenY, 112, g);
                        break;
                    case 2:
                        Resources.drawSprite(screenX, screenY, 124, g);
                        break;
                    default:
                        Resources.drawSprite(screenX, screenY, 130, g);
                    }
                } else {
                    Resources.drawSpriteFrame(screenX, screenY, spriteId, frame, g);
                }
            } else {
                if(counters[item] == 0) {
                    frame = 2;
                    if(kind == 0 || kind == 1) {
                        frame = 0;
                    }
                }

                if(unitState[item] == 2) {
                    if(kind != 6 && kind != 5) {
                        Resources.drawSpriteFrame(screenX, screenY, baseId, 0, g);
                    } else {
                        Resources.drawSpriteFrame(screenX, screenY, baseId, 4, g);
                    }
                } else if(counters[item] == 0) {
                    switch(unitFacing[item]) {
                    case 0:
                        Resources.drawSprite(screenX, screenY, 743, g);
                        break;
                    case 1:
                        Resources.drawSprite(screenX, screenY, 742, g);
                        break;
                    case 2:
                        Resources.drawSprite(screenX, screenY, 744, g);
                        break;
                    default:
                        Resources.drawSprite(screenX, screenY, 745, g);
                    }
                } else {
                    Resources.drawSpriteFrame(screenX, screenY, baseId, frame, g);
                }

                Resources.drawSpriteFrame(screenX, screenY, spriteId, frame, g);
                if(kind == 0 || kind == 1) {
                    short[] offset = Resources.frameOffset(spriteId, frame);
                    if(unitState[item] == 2) {
                        Resources.drawSpriteFrame(screenX + offset[0], screenY + offset[1], overlayId, frame, g);
                    } else {
                        Resources.drawSpriteFrame(screenX + offset[0], screenY + offset[1], overlayId, 0, g);
                    }
                }
            }
        }

    }

    private static void setEntitySize(int type) {
        // The results are returned through resultX and resultY as width and height, and any unlisted
        // type gets 512 by 0.
        switch(type) {
        case -274:
        case 425:
        case 426:
        case 437:
        case 438:
        case 439:
        case 441:
        case 442:
        case 443:
        case 444:
        case 524:
        case 525:
            resultX = 0;
            resultY = 512;
            break;
        case 408:
            resultX = 500;
            resultY = 500;
            break;
        case 413:
        case 499:
            resultX = 64;
            resultY = 64;
            break;
        case 414:
        case 424:
        case 446:
        case 449:
        case 450:
        case 452:
        case 453:
        case 494:
        case 495:
        case 496:
        case 497:
        case 504:
        case 506:
        case 511:
        case 519:
        case 526:
            resultX = 128;
            resultY = 128;
            break;
        case 415:
            resultX = 512;
            resultY = 512;
            break;
        case 416:
            resultX = 1280;
            resultY = 934;
            break;
        case 417:
        case 418:
        case 419:
        case 420:
            resultX = 192;
            resultY = 242;
            break;
        case 421:
        case 451:
            resultX = 32;
            resultY = 32;
            break;
        case 422:
            resultX = 406;
            resultY = 32;
            break;
        case 423:
        case 509:
        case 510:
            resultX = 1024;
            resultY = 512;
            break;
        case 430:
            resultX = 1024;
            resultY = 0;
            break;
        case 440:
            resultX = 0;
            resultY = 1024;
            break;
        case 445:
            resultX = 512;
            resultY = 64;
            break;
        case 447:
            resultX = 682;
            resultY = 302;
            break;
        case 454:
            resultX = 342;
            resultY = 242;
            break;
        case 455:
            resultX = 256;
            resultY = 512;
            break;
        case 456:
        case 464:
        case 465:
        case 466:
        case 467:
        case 469:
        case 470:
        case 471:
        case 472:
        case 473:
        case 474:
        case 475:
        case 476:
        case 477:
        case 484:
        case 485:
        case 486:
        case 521:
            resultX = 256;
            resultY = 256;
            break;
        case 487:
            resultX = 512;
            resultY = 180;
            break;
        case 498:
            resultX = 556;
            resultY = 542;
            break;
        case 500:
            resultX = 256;
            resultY = 128;
            break;
        case 501:
            resultX = 982;
            resultY = 512;
            break;
        case 502:
        case 503:
            resultX = 492;
            resultY = 482;
            break;
        case 505:
            resultX = 1024;
            resultY = 542;
            break;
        case 512:
        case 518:
            resultX = 1050;
            resultY = 1050;
            break;
        case 513:
        case 514:
        case 515:
        case 516:
            resultX = 1110;
            resultY = 604;
            break;
        case 517:
            resultX = 556;
            resultY = 1146;
            break;
        case 522:
            resultX = 236;
            resultY = 512;
            break;
        default:
            resultX = 512;
            resultY = 0;
        }

    }

    private static boolean isMovableId(int type) {
        switch(type) {
        case 408:
        case 413:
        case 415:
        case 417:
        case 418:
        case 419:
        case 420:
        case 494:
        case 498:
        case 499:
        case 501:
        case 505:
        case 512:
        case 513:
        case 517:
        case 521:
            return true;
        default:
            return false;
        }
    }

    /**
     * Ids 453, 504 and 506 are also in isTriggerId, and collectPickup treats them as energy gains.
     */
    private static boolean isSpecialId(int type) {
        switch(type) {
        case 423:
        case 453:
        case 495:
        case 496:
        case 504:
        case 506:
            return true;
        default:
            return false;
        }
    }

    private static boolean isPickupId(int type) {
        switch(type) {
        case 404:
        case 405:
        case 406:
        case 407:
        case 409:
        case 507:
            return true;
        default:
            return false;
        }
    }

    private static boolean isTriggerId(int type) {
        switch(type) {
        case 424:
        case 446:
        case 449:
        case 452:
        case 453:
        case 497:
        case 504:
        case 506:
        case 526:
            return true;
        default:
            return false;
        }
    }

    private static void collectPickup(int index) {
        switch(entityType[index]) {
        case 424:
            addCoins((short) 10, entityX[index], entityY[index]);
            break;
        case 446:
            addCoins((short) 50, entityX[index], entityY[index]);
            break;
        case 449:
            addCoins((short) 100, entityX[index], entityY[index]);
            break;
        case 452:
            addPopup(78, entityX[index], entityY[index]);
            speedBonus = true;
            break;
        case 453:
        case 504:
        case 506:
            if(energy[activePlayer] == gaugeMax[activePlayer]) {
                return;
            }

            addPopup(75, entityX[index], entityY[index]);
            if(entityType[index] == 453) {
                addEnergy(activePlayer, (short) 30);
            }

            if(entityType[index] == 504) {
                addEnergy(activePlayer, (short) 20);
            }

            if(entityType[index] == 506) {
                addEnergy(activePlayer, (short) 10);
            }
            break;
        case 497:
            addPopup(76, entityX[index], entityY[index]);
            cardHint = true;
            break;
        case 526:
            addPopup(77, entityX[index], entityY[index]);
            doubleDamage = true;
        }

        // Action 5 marks the entity as done. updateEntities and drawEntity both skip it.
        actions[index] = 5;
    }

    private static void updateEntities(int step) {
        for(short index = groupRanges[currentGroup][0]; index < groupRanges[currentGroup + 1][0]; ++index) {
            if((currentGroup == homeGroup || activeType == 13 && targetKind == 0 && targetId == index) && actions[index] <= 3) {
                short startX = entityX[index];
                short startY = entityY[index];
                short newX = startX;
                short newY = startY;
                // The direction is read before a scripted move that ends in this step sets action 4,
                // so the trimmed last step is still taken.
                byte direction = actions[index];
                // For example, step 4 and entitySpeed 120 give 480 >> 5 = 15. The minimum of 1 keeps a
                // moving entity from stalling.
                short speed = (short) (step * entitySpeed >> 5);
                if(speed <= 0) {
                    speed = 1;
                }

                if(activeType == 13 && targetKind == 0 && targetId == index) {
                    // type 416 slows down near the start and the end of its travel
                    if(entityType[index] == 416 && distanceLeft < 2048) {
                        // Multiplying by 1000 before dividing keeps the fraction from truncating
                        // to 0. For example, distanceLeft 1024 gives (1104 * 1000 / 2048) = 539, so
                        // a speed of 15 becomes 8. The +80 keeps the factor above zero at the very
                        // end.
                        speed = (short) (speed * ((distanceLeft + 80) * 1000 / 2048) / 1000);
                        if(speed <= 0) {
                            speed = 1;
                        }
                    } else {
                        // goalX - distanceLeft is the distance already travelled, so this branch
                        // slows the first 2048 units.
                        if(entityType[index] == 416 && goalX - distanceLeft < 2048) {
                            speed = (short) (speed * ((goalX - distanceLeft + 80) * 1000 / 2048) / 1000);
                            if(speed <= 0) {
                                speed = 1;
                            }
                        }
                    }

                    // distanceLeft counts down the distance left to travel. When it drops to zero
                    // or below, adding it back trims the last step so the entity stops exactly on
                    // target. For example, with speed 8 and 3 left, speed becomes 3.
                    distanceLeft = (short) (distanceLeft - speed);
                    if(distanceLeft <= 0) {
                        speed = (short) (speed + distanceLeft);
                        actions[index] = 4;
                        finishAction();
                    }
                }

                if(direction == 3) {
                    newX = (short) (startX - speed);
                } else if(direction == 1) {
                    newX = (short) (startX + speed);
                } else if(direction == 0) {
                    newY = (short) (startY - speed);
                } else if(direction == 2) {
                    newY = (short) (startY + speed);
                }

                // setEntitySize returns the box extents through resultX and resultY. It has to run
                // right before the box is built, because projectToScreen overwrites the same
                // fields.
                setEntitySize(entityType[index]);
                entityX[index] = newX;
                entityY[index] = newY;
                int left = newX - (resultX >> 1);
                int top = newY - (resultY >> 1);
                int right = newX + (resultX >> 1);
                int bottom = newY + (resultY >> 1);
                int blocked = 0;

                for(short cell = groupRanges[currentGroup][1]; cell < groupRanges[currentGroup + 1][1]; ++cell) {
                    if(states[cell] != 5 && hitPoints[cell] > 0) {
                        int cellLeft = unitX[cell] - (unitSize >> 1);
                        int cellTop = unitY[cell] - (unitSize >> 1);
                        int cellRight = unitX[cell] + (unitSize >> 1);
                        int cellBottom = unitY[cell] + (unitSize >> 1);
                        if(overlapsBox(left, top, right, bottom, cellLeft, cellTop, cellRight, cellBottom)) {
                            // State 7 cells take no damage but still block. Other cells record the
                            // hitting direction (0 to 3) as their state, which drawUnit uses to
                            // pick a damage frame.
                            if(states[cell] != 7) {
                                states[cell] = direction;
                                stateValue[cell] = 1280;
                                --hitPoints[cell];
                            }

                            if(hitPoints[cell] <= 0) {
                                ++bonusLevel;
                            } else {
                                blocked = 1;
                                setPushBack(left, top, right, bottom, unitX[cell] - (unitSize >> 1), unitY[cell] - (unitSize >> 1), unitX[cell] + (unitSize >> 1), unitY[cell] + (unitSize >> 1), direction);
                                keepMaxExtent();
                            }
                        }
                    }
                }

                if(traceHit(left, top, right, bottom, direction, (byte) 0, index, false)) {
                    blocked = 1;
                    keepMaxExtent();
                }

                if(blocked != 0) {
                    if(pushX != -666) {
                        entityX[index] = (short) (entityX[index] + pushX + pushSign);
                    } else if(pushY != -666) {
                        entityY[index] = (short) (entityY[index] + pushY + pushSign);
                    }

                    actions[index] = 5;
                    if(activeType == 13 && targetKind == 0 && targetId == index) {
                        finishAction();
                    }

                    if(bonusLevel > 0) {
                        speed = 0;

                        for(int i = 0; i < bonusLevel; ++i) {
                            speed = (short) (speed + (i + 1) * 10);
                        }

                        addCoins(speed, posX[0], posY[0]);
                    }

                    bonusLevel = -1;
                }
            }
        }

    }

    private static void drawEntity(int slot, Graphics g) {
        // Slot 666 stands for the entity at heldBlock. That entity is skipped in its own slot
        // and drawn only through this value.
        if(heldBlock != slot && (slot == 666 || actions[slot] != 5)) {
            if(slot == 666) {
                projectToScreen(entityX[heldBlock], entityY[heldBlock]);
            } else {
                projectToScreen(entityX[slot], entityY[slot]);
            }

            // resultX and resultY must be read here, before setEntitySize below overwrites them with
            // box extents.
            int screenX = resultX - cameraOffset[0] + 64;
            int screenY = resultY - cameraOffset[1] + 70;
            if(slot != 666) {
                setEntitySize(entityType[slot]);
                if(resultX == 256 && resultY == 256) {
                    Resources.drawSprite(screenX, screenY, 534, g);
                }
            }

            if(slot == 666) {
                if(entityType[heldBlock] != 513 && entityType[heldBlock] != 517 && entityType[heldBlock] != 512) {
                    Resources.drawSprite(screenX, screenY - 28, entityType[heldBlock], g);
                } else {
                    Resources.drawSprite(screenX, screenY - 20, entityType[heldBlock], g);
                }
            } else if(actions[slot] <= 3 && (activeType != 13 || targetKind != 0 || targetId != slot)) {
                Resources.drawSprite(screenX, screenY, 534, g);
                Resources.drawSprite(screenX, screenY - 16, entityType[slot], g);
            } else {
                Resources.drawSprite(screenX, screenY, entityType[slot], g);
            }
        }

    }

    private static void initBuffer(int width, int height, int columnStep, int rowStep) {
        bufferWidth = width & -2;
        bufferHeight = height & -2;
        bufferHalfWidth = bufferWidth >> 1;
        bufferHalfHeight = bufferHeight >> 1;
        columnStepX = columnStep;
        rowStepY = rowStep;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        // A second attempt is made after a garbage collection when the first one returns null. If
        // both return null, bufferGraphics stays unset.
        if(buffer == null) {
            System.gc();
            buffer = Image.createImage(bufferWidth, bufferHeight);
        }

        if(buffer != null) {
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setClip(0, 0, 128, 140);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        }
    }

    // Clears and repaints the column and row strips uncovered when the view moves from (oldX, oldY) to (newX, newY).
    private static void scrollBuffer(int oldX, int oldY, int newX, int newY) {
        // bufferHalfHeight and bufferHalfWidth are half of bufferHeight and bufferWidth, as set in
        // initBuffer, so each span here covers exactly one buffer size.
        int top = newY - bufferHalfHeight;
        int bottom = newY + bufferHalfHeight - 1;
        int left = newX - bufferHalfWidth;
        int right = oldX - bufferHalfWidth - 1;
        if(newX > oldX) {
            left = oldX + bufferHalfWidth;
            right = newX + bufferHalfWidth - 1;
        }

        if(newX != oldX) {
            int stripWidth = right - left + 1;
            int wrappedX = (left + (bufferWidth << 2)) % bufferWidth;
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            bufferGraphics.fillRect(wrappedX, 0, stripWidth, bufferHeight);
            if(wrappedX + stripWidth > bufferWidth) {
                bufferGraphics.fillRect(0, 0, wrappedX + stripWidth - bufferWidth, bufferHeight);
            }

            paintRegion(left, top, right, bottom);
        }

        int rowLeft = newX - bufferHalfWidth;
        int rowRight = newX + bufferHalfWidth - 1;
        int rowTop = newY - bufferHalfHeight;
        int rowBottom = oldY - bufferHalfHeight - 1;
        if(newY > oldY) {
            rowTop = oldY + bufferHalfHeight;
            rowBottom = newY + bufferHalfHeight - 1;
        }

        if(newY != oldY) {
            int stripHeight = rowBottom - rowTop + 1;
            int wrappedY = (rowTop + (bufferHeight << 2)) % bufferHeight;
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            bufferGraphics.fillRect(0, wrappedY, bufferWidth, stripHeight);
            if(wrappedY + stripHeight > bufferHeight) {
                bufferGraphics.fillRect(0, 0, bufferWidth, wrappedY + stripHeight - bufferHeight);
            }

            paintRegion(rowLeft, rowTop, rowRight, rowBottom);
        }

    }

    /**
     * This clears the whole buffer with the current color of bufferGraphics and repaints the view
     * rectangle centered on the given point.
     */
    private static void fillBufferRegion(int centerX, int centerY) {
        int left = centerX - bufferHalfWidth;
        int right = centerX + bufferHalfWidth - 1;
        int top = centerY - bufferHalfHeight;
        int bottom = centerY + bufferHalfHeight - 1;
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        paintRegion(left, top, right, bottom);
    }

    static {
        cheatSequence = new byte[]{13, 17, 12, 14, 16, 16};
        reelSymbols = new short[]{3, 3, 20, 3, 3, 20, 3, 3, 20, 100, 1};
        reelPositions = new short[3];
        playerHand = new byte[11];
        dealerHand = new byte[11];
        betSizes = new short[]{10, 20, 30};
        cardFrames = new short[]{53, 45, 46, 47, 48, 49, 50, 51, 52, 44, 54, 56, 55, 81, 73, 74, 75, 76, 77, 78, 79, 80, 72, 82, 84, 83, 38, 30, 31, 32, 33, 34, 35, 36, 37, 29, 39, 41, 40, 24, 16, 17, 18, 19, 20, 21, 22, 23, 15, 25, 27, 26};
        boardCards = new byte[6];
        guessResults = new byte[6];
        lastTriggered = new short[2];
        spawners = new short[40];
        coinDigits = new short[7];
        dialog = new Menu();
        underAttack = new boolean[2];
        dialogStyle = 0;
        overlapCount = 0;
        menuStyle = 1;
        entryKinds = new byte[50];
        entryLeft = new short[50];
        entryRight = new short[50];
        entryTop = new short[50];
        entryBottom = new short[50];
        entrySlot = new short[50];
        entryOrder = new short[50];
        popups = new short[30];
        transitionFrames = new int[][]{{210, 218, 226, 234, 242, 250}, {209, 217, 225, 233, 241, 249}, {207, 215, 223, 231, 239, 247}, {204, 212, 220, 228, 236, 244}, {208, 216, 224, 232, 240, 248}, {205, 213, 221, 229, 237, 245}, {206, 214, 222, 230, 238, 246}, {211, 219, 227, 235, 243, 251}};
        noiseSprites = new short[]{94, 95, 96, 97, 98, 99};
        sweepX = -1;
        playerSize = 256;
        playerReach = 512;
        posX = new short[2];
        posY = new short[2];
        attemptX = new short[2];
        attemptY = new short[2];
        restartX = new short[2];
        restartY = new short[2];
        playerSpeed = new short[2];
        facingDir = new byte[2];
        energy = new short[2];
        gaugeMax = new byte[2];
        playerState = new byte[2];
        actionState = new int[2];
        moveTime = new int[2];
        hurtTimer = new int[2];
        unitSize = 256;
        attackReach = 340;
        entitySpeed = 120;
        bufferBusy = false;
    }
}

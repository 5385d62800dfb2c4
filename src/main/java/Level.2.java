public final class Level extends BaseCanvas {
	private static boolean paused;
	public static int currentSlot = -1;	// slot of the level being played
	public static final short[] cardTypes = {1, 2, 3, 4, 6, 5, 7, -2, 9, 10, 18, 16, 17, 14, 15, -3, 22, -4, 21, 13, 8, 12};
	// number of words each script command takes, indexed by command
	private static final byte[] cardWorth = {7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3,
		1, 1, 1, 1};
	private static int FLAG_1 = 1;
	private static int FLAG_2 = 2;
	private static byte FLAG_CARD_UNK = (byte)(1 << 6);
	private static byte FLAG_CARD_UP = (byte)(1 << 5);
	private static short levelCards;
	private static short pageOffset;
	public static short stage;
	private static short homeScene;
	private static short[] reelOffsets;
	private static short[] reelSymbols;
	private static boolean objectsVisible;
	public static byte phase;
	private static byte choiceIndex;
	private static byte[] boardPage;
	private static byte[] boardInfo;
	private static byte choiceCursor;
	private static byte reaction;
	private static byte choiceScroll;
	private static byte choiceMode;
	private static byte choiceUp;
	private static byte visibleChoices;
	private static byte choiceCount;
	private static byte[] scriptFlags;
	private static short[][] scripts;
	private static short nextOption;
	private static int currentScript;
	private static short[] targets;
	private static int failureState;
	private static int scriptIndex1;	// read position in the current script
	private static byte mode;
	private static int waitTimer;
	private static int maxTimer;
	private static short[] mapMarkers;	// groups of 5 values
	private static byte targetType;
	private static short targetId;
	private static byte targetValue;
	private static short targetSteps;
	private static short posX;
	private static short posY;
	private static boolean npcMode;
	private static int lastScript;
	private static short lastChoice;
	private static boolean levelComplete;
	private static boolean levelFailed;
	public static Entity activeEntity;
	private static short goldSum;
	private static boolean fastMode;
	private static boolean reactionEnabled;
	private static boolean heroLocked;
	private static byte dialogStyle;
	private static int[][] spawnTable;
	private static int dialogLine;
	private static short[] objectX;
	private static short[] objectY;
	private static byte[] objectFacing;
	private static byte[] heroStates;
	private static byte activeHero;
	private static byte viewMode;
	private static boolean heroVisible;
	private static byte[] npcTargets;
	private static byte[] npcStates;
	private static byte[] npcMoving;
	private static int[] npcTimers;
	private static short[] variables;
	private static byte[] sceneStates;

	// Runs the next command of the current script
	private static void updateScript() {
		// Commands run only while a script is active and no wait mode is pending. Each one either
		// finishes at once or sets a mode to wait in.
		if (currentScript != -1 && mode == -1) {
			short temp[];
			short head = (temp = scripts[currentScript])[scriptIndex1++];
			// Only commands 3 and 19 set a next option. Every other command leaves -1.
			nextOption = -1;
			commands: switch (head) {
				case 0:
				{
					short sceneId = temp[scriptIndex1++];
					// Script coordinates are stored relative to 512. For example, a stored -100
					// becomes 412.
					objectX[0] = (short)(temp[scriptIndex1++] + 512);
					objectY[0] = (short)(temp[scriptIndex1++] + 512);
					objectX[1] = (short)(temp[scriptIndex1++] + 512);
					objectY[1] = (short)(temp[scriptIndex1++] + 512);
					objectFacing[0] = (byte)temp[scriptIndex1++];
					objectFacing[1] = objectFacing[0];
					if (viewMode == 1) {
						showObjects((byte)1);
					}
					if (viewMode == 0) {
						showObjects((byte)0);
					}
					startScene(sceneId, false, true, objectX[activeHero], objectY[activeHero]);
					finishAction();
					return;
				}
				case 1:
					if (fastMode) {
						// Timer units are seconds scaled to 750 in fast mode or 1000 otherwise.
						// For example, 4 gives 3000 or 4000.
						waitTimer = temp[scriptIndex1++] * 750;
					} else {
						waitTimer = temp[scriptIndex1++] * 1000;
					}
					maxTimer = waitTimer;
					mode = 1;
					return;
				case 2:
				{
					short id = temp[scriptIndex1++];	// Variable ID
					short value;
					// A negative value leaves the variable unchanged, but both words are still
					// consumed.
					if ((value = temp[scriptIndex1++]) > -1) {	// Variable value
						variables[id] = value;
					}
					finishAction();
					return;
				}
				case 3:
				{
					// lastChoice is kept only when the same script asks again.
					if (lastScript != currentScript) {
						lastChoice = 0;
					}
					lastScript = currentScript;
					choiceIndex = 0;
					byte raffle = 0;
					byte calculate = 0;
					// The board always has six slots. -1 marks an empty slot, and FLAG_CARD_UNK
					// marks a hidden one. For example, two empty and one hidden give choiceCount 4
					// and visibleChoices 3.
					for (byte index = 0; index < 6; index++) {
						boardPage[index] = (byte)temp[scriptIndex1++];
						if (boardPage[index] == -1) {
							calculate++;
						} else if ((boardPage[index] & FLAG_CARD_UNK) != 0) {
							raffle++;
						}
						boardInfo[index] = -1;
					}
					choiceCount = (byte)(6 - calculate);
					visibleChoices = (byte)(choiceCount - raffle);
					reaction = 0;
					short settings;
					// The low 3 bits select the choice mode, and bit 5 is kept as choiceUp.
					choiceMode = (byte)((settings = temp[scriptIndex1++]) & 7);
					choiceUp = (byte)(settings & FLAG_CARD_UP);
					if (reactionEnabled && choiceMode > 1) {
						reaction = 1;
					}
					// One word of the command is consumed but not used.
					scriptIndex1++;
					nextOption = temp[scriptIndex1++];
					choiceCursor = 0;
					choiceScroll = 0;
					dialogLine = 0;
					mode = 3;
					prepareLevels();
					return;
				}
				case 4:
					scriptFlags[temp[scriptIndex1++]] |= FLAG_1;
					finishAction();
					return;
				case 5:
				{
					posX = temp[scriptIndex1++];
					posY = temp[scriptIndex1++];
					short floorDmg = temp[scriptIndex1++];
					short energyCost = temp[scriptIndex1++];
					short dmgPerLevel = temp[scriptIndex1++];
					int isNew = 1;
					// A marker at an already-listed position is ignored. Otherwise it fills the
					// first group whose x is -1. If none is free, it is dropped silently.
					for (int i = 0; i < mapMarkers.length / 5; i++) {
						if (mapMarkers[i * 5] == posX && mapMarkers[i * 5 + 1] == posY) {
							isNew = 0;
						}
					}
					if (isNew != 0) {
						for (int i = 0; i < mapMarkers.length / 5; i++) {
							if (mapMarkers[i * 5] == -1) {
								mapMarkers[i * 5] = posX;
								mapMarkers[i * 5 + 1] = posY;
								mapMarkers[i * 5 + 2] = floorDmg;
								mapMarkers[i * 5 + 3] = energyCost;
								mapMarkers[i * 5 + 4] = dmgPerLevel;
								break;
							}
						}
					}
					finishAction();
					return;
				}
				case 6:
					heroVisible = false;
					finishAction();
					return;
				case 7:
					heroLocked = true;
					heroVisible = true;
					finishAction();
					return;
				case 8:
					scriptFlags[temp[scriptIndex1++]] &= ~FLAG_1;
					finishAction();
					return;
				case 9:
				{
					short index = temp[scriptIndex1++];
					// A script carrying FLAG_2 drops its own FLAG_1 when it jumps away.
					if ((scriptFlags[currentScript] & FLAG_2) != 0) {
						scriptFlags[currentScript] &= ~FLAG_1;
					}
					// Mode must be -1 before the recursive call, since updateScript does nothing
					// otherwise. The jump's first command therefore runs in the same call.
					mode = -1;
					scriptFlags[index] |= FLAG_1;
					targets[0] = index;
					targets[1] = index;
					setCode(index);
					updateScript();
					return;
				}
				case 10:
				{
					targetType = (byte)temp[scriptIndex1++];
					targetId = temp[scriptIndex1++];
					byte state = (byte)temp[scriptIndex1++];
					switch (targetType) {
						case 0:
							sceneStates[targetId] = state;
							break;
						case 1:
							npcStates[targetId] = state;
							break;
						case 5:
							heroStates[targetId] = state;
							break;
						default:
							break;
					}
					finishAction();
					return;
				}
				case 11:
				{
					scriptFlags[currentScript] &= ~FLAG_1;
					int total = 0;
					// The best score is raised before summing, so the total shown includes this
					// run. Only slots 0 to 5 are summed.
					if (Game.bestScores[currentSlot] < goldSum) {
						Game.bestScores[currentSlot] = goldSum;
					}
					for (int i = 0; i < 6; i++) {
						total += Game.bestScores[i];
					}
					showDialog(new String[] { lookupText(70), " ", lookupText(71), goldSum + "/" + Game.levelGoals[currentSlot], " ", lookupText(72), "" + total }, null, false, dialogStyle);
					mode = 24;
					levelComplete = true;
					return;
				}
				case 12:
					scriptFlags[currentScript] &= ~FLAG_1;
					dialogLine = 0;
					showDialog(new String[] { lookupText(68) }, null, false, dialogStyle);
					mode = 24;
					currentScript = 666;
					levelFailed = true;
					return;
				case 13:
					targetType = (byte)temp[scriptIndex1++];
					targetId = temp[scriptIndex1++];
					targetValue = (byte)temp[scriptIndex1++];
					targetSteps = temp[scriptIndex1++];
					// posX is reused to hold the step count for mode 13.
					posX = targetSteps;
					mode = 13;
					switch (targetType) {
						case 0:
							sceneStates[targetId] = targetValue;
							break;
						case 1:
							if (npcStates[targetId] == 7) {
								npcStates[targetId] = 4;
							}
							npcTargets[targetId] = targetValue;
							npcMoving[targetId] = 1;
							break commands;
						case 5:
							activeHero = (byte)targetId;
							break commands;
						default:
							break;
					}
					return;
				case 14:
					posX = (short)(temp[scriptIndex1++] + 512);
					posY = (short)(temp[scriptIndex1++] + 512);
					heroLocked = false;
					mode = 14;
					return;
				case 15:
					targetType = (byte)temp[scriptIndex1++];
					targetId = temp[scriptIndex1++];
					mode = 15;
					switch (targetType) {
						case 1:
							if (npcStates[targetId] == 7) {
								npcStates[targetId] = 4;
							}
							setAnimation(targetId, (byte)2);
							npcTimers[targetId] = 0;
							break commands;
						case 5:
							activeHero = (byte)targetId;
							break;
						default:
							break;
					}
					return;
				case 16:
					waitTimer = 500;
					mode = 16;
					return;
				case 17:
				{
					byte kind = (byte)temp[scriptIndex1++];
					short amount = temp[scriptIndex1++];
					switch (kind) {
						case 6:
							// The sum is done in int, so it cannot wrap at short range. A change
							// that would take gold below zero is not applied and ends the level
							// via failureState instead.
							if (goldSum + amount >= 0) {
								addDamageAmount(amount, objectX[activeHero], objectY[activeHero]);
								finishAction();
								break commands;
							}
							showDialog(new String[] { lookupText(74) }, null, false, dialogStyle);
							mode = 24;
							currentScript = 666;
							failureState = 1;
							break commands;
						case 7:
							addGoldenReel(activeHero, amount);
							finishAction();
							break;
						default:
							break;
					}
					return;
				}
				case 18:
				{
					dialogLine = 0;
					short textId = temp[scriptIndex1++];
					// Three words are skipped so the read position stays aligned with the
					// command's size.
					scriptIndex1++;
					scriptIndex1++;
					scriptIndex1++;
					showDialog(new String[] { lookupText(textId) }, null, false, dialogStyle);
					mode = 18;
					return;
				}
				case 19:
				{
					dialogLine = 0;
					short dialogId = temp[scriptIndex1++];
					short dialogId2 = temp[scriptIndex1++];
					short dialogId3 = temp[scriptIndex1++];
					nextOption = temp[scriptIndex1++];
					showDialog(new String[] { lookupText(dialogId), lookupText(dialogId2), lookupText(dialogId3) }, null, true, dialogStyle);
					mode = 19;
					return;
				}
				case 20:
					heroVisible = false;
					startScene(temp[scriptIndex1++], false, false, (short)(temp[scriptIndex1++] + 512), (short)(temp[scriptIndex1++] + 512));
					finishAction();
					return;
				case 21:
					startScene(homeScene, false, false, objectX[activeHero], objectY[activeHero]);
					finishAction();
					return;
				case 22:
					// -1 in slot 7 means the score has not been created yet, so createScore runs
					// only once.
					if (Game.bestScores[7] == -1) {
						Game.bestScores[7] = 0;
						Game.createScore();
					}
					phase = 0;
					mode = 22;
					objectsVisible = false;
					return;
				case 23:
					phase = 0;
					mode = 23;
					objectsVisible = false;
					for (int i = 0; i < reelOffsets.length; i++) {
						// Each reel starts on a random symbol index scaled by 1000. For example,
						// index 3 gives 3000.
						reelOffsets[i] = (short)(Game.randomInt(0, reelSymbols.length - 1, Game.random) * 1000);
					}
					break;
				case 24:
				{
					dialogLine = 0;
					short textId = temp[scriptIndex1++];
					short font = temp[scriptIndex1++];
					showDialog(new String[] { lookupText(textId) }, new short[] { font }, false, dialogStyle);
					mode = 24;
					return;
				}
				case 25:
				{
					short scriptId = temp[scriptIndex1++];
					short card = temp[scriptIndex1++];
					short entry = temp[scriptIndex1++];
					short d = 1;
					// skip the commands before the one to modify
					for (int i = 0; i < card; i++) {
						short cardTypeIndex = scripts[scriptId][d];
						d += cardWorth[cardTypeIndex];
					}
					// d points at the chosen command's head, so d+1+entry is its entry-th board
					// slot as read by command 3. Clearing FLAG_CARD_UNK there means that slot no
					// longer reduces visibleChoices. For example, d=3, entry=2 → word 6.
					scripts[scriptId][(short)(d + 1) + entry] &= ~FLAG_CARD_UNK;
					finishAction();
					return;
				}
				case 26:
				{
					waitTimer = 3000;
					dialogLine = 0;
					heroVisible = false;
					short textId = temp[scriptIndex1++];
					short font = temp[scriptIndex1++];
					showDialog(new String[] { lookupText(textId) + "\n" + lookupText(79) },
							new short[] { font }, false, dialogStyle);
					mode = 26;
					return;
				}
				case 27:
				case 28:
					// Retries until a row with a non-negative first value is drawn. At least one
					// such row must exist, or this never ends.
					do {
						targetValue = (byte)Game.randomInt(0, spawnTable.length - 1, Game.random);
					} while (spawnTable[targetValue][0] < 0);
					waitTimer = 800;
					if (head == 27) {
						mode = 27;
						heroVisible = false;
						return;
					}
					mode = 28;
					return;
				case 29:
					npcMode = true;
					finishAction();
					return;
				case 30:
					npcMode = false;
					finishAction();
					return;
				default:
					break;
			}
		}
	}
}

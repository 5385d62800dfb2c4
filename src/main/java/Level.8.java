import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class Level extends BaseScreen {

	private static boolean paused;

	public static int currentSlot = -1;
	public static int frameCounter;

	public static final short[] cellTypes = {1, 2, 3, 4, 6, 5, 7, -2, 9, 10, 18, 16, 17, 14, 15, -3, 22, -4, 21,
		13, 8, 12};
	public static int[]      cameraOffset   = new int[]{0, 0, 0, 0};
	public static int[]      bounds         = new int[]{0, 0, 0, 0};
	private static final byte[] tileWeights    = new byte[]{7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1,
		3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1};
	private static int      tileSize = 16;
	public static int[]      keyCodes = new int[]{
		39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 58, 57
	};
	private static byte     SUIT_BIT       = 32;
	private static byte     FACE_UP_BIT    = 32;
	private static int      bestX          = 0;
	private static byte[]   cardBuffer;
	private static byte[]   musicIds;
	private static short[]  cellGrid;
	private static short[]  cellY;
	private static short    gridWidth;
	private static short    gridHeight;
	private static short    leftEdge;
	private static short    groupCount;
	private static short    pointCount;
	private static short    bottomEdge;
	private static short[]  marks;
	private static short    entityCount;
	public static short    currentGroup;
	private static short    lastGroup;
	private static short[][]groupRanges;
	private static short[]  cellLinks;
	private static short[]  nodeFlags;
	private static short[]  edgeList       = new short[100];
	private static short    edgeCount;
	private static short[]  queueTypes;
	private static short    edgeBase;
	private static final short[]  bonusIds       = {27, 28, 29, 30, 31, 32, 33};
	private static boolean  busy;
	public static byte     phase;
	private static boolean  dirty;
	private static short[]  pieceTypes;

	private static short[]  pieceOwners;
	private static short[]  pieceColors;
	private static short[]  pieceLevels;
	private static byte[]   cellAttributes;
	private static short[][]levelData;
	private static short    cursorRow;
	private static int      activeIndex4;
	private static short[]  lastSlots;
	private static byte     activeType;
	private static short[]  objects;
	private static int      unused_moveIndex;
	private static boolean  hudMode;
	private static int      lastMoveIndex;
	private static short    bestScore;
	private static byte     difficulty;
	private static boolean  fadeOut;
	private static boolean  unlocked;
	public static byte     musicTrack;
	private static short[]  cardPower;
	private static byte     cursorState;
	private static short    livesLeft;
	private static short    coinsHeld;
	private static short[]  groupStates;
	private static short    bossIndex;
	public static int      globalTick;
	public static int[]      groupDurations;
	private static byte     bonusLevel;
	private static boolean  animating;
	private static boolean  alertFlag;
	private static boolean  isHidden;
	private static boolean  cheatLock;
	private static boolean[]buttonStates;
	private static boolean  isMuted;
	private static int bitPosition;
	private static int activeIndex;
	private static short[]  popups;
	private static int      inputFlags;
	private static short    ballSize;
	private static short[]  posX;
	private static short[]  posY;
	private static short[]  pressTime;
	private static short[]  releaseTime;
	private static byte[]    facingDir;
	private static short[]  energy;
	private static byte[]    gaugeMax;
	private static byte[]   cooldowns;
	private static int[]  countdownTimers;
	private static int[]      durations;
	private static int[]      cooldownTimers;
	private static byte    activeIndex2;
	private static byte    activeIndex3;
	private static boolean  firstFrame;
	private static int      bestTime;
	private static short	candidateIndex;
	private static short	excludedIndex;
	private static short[]	grid;
	private static short[]	gridStatus;
	private static byte[]	kinds;
	private static byte[]	boardA;
	private static byte[]	states;
	private static byte[]	boardC;
	private static int[]	pointsTable;
	private static byte[]	hitPoints;
	private static int[]		counters;
	private static byte[]	countdowns;
	private static byte[]	segmentOffsets;
	private static short[]  entityX;
	private static short[]  entityY;
	private static short[]  entityType;
	private static byte[]  actions;
	public static Graphics buffer2;

	private static void resetLevelState() {
		energy[0] = (short) gaugeMax[0];
		energy[1] = (short) gaugeMax[1];
		activeIndex2 = 0;
		lastSlots[0] = -1;
		lastSlots[1] = -1;
		activeIndex3 = -1;
		cooldownTimers[0] = 0;
		cooldownTimers[1] = 0;
		durations[0] = 0;
		durations[1] = 0;
		countdownTimers[0] = 0;
		countdownTimers[1] = -1;
		animating = false;
		alertFlag = false;
		cheatLock = false;
		isHidden = false;
		unlocked = false;
		activeIndex4 = -1;
		candidateIndex = -1;
		excludedIndex = -1;
		activeType = -1;
		bestTime = 3000;
	}

	public static void startLevel(int level) {
		resetLevelState();
		// This overrides the 3000 set by resetLevelState.
		bestTime = -1;
		lastMoveIndex = -1;
		bestScore = 0;
		difficulty = 0;
		fadeOut = false;
		unlocked = false;
		paused = false;
		currentSlot = level;
		GameState.selectedLevel = (byte) currentSlot;
		frameCounter = 0;
		for (short i = 0; i < popups.length; i++) {
			popups[i] = -1;
		}
		for (short i = 0; i < cardPower.length; i++) {
			cardPower[i] = 0;
		}
		cursorState = 0;
		livesLeft = 0;
		musicTrack = -1;
		hudMode = false;
		bonusLevel = -1;
		cooldowns[0] = 4;
		cooldowns[1] = 4;
		dirty = false;
		isMuted = false;
		firstFrame = true;
		coinsHeld = 0;
		inputFlags = 0;
		currentGroup = 0;
		for (short i = 0; i < edgeList.length; i++) {
			edgeList[i] = -1;
		}
		// Level 7 has no level data (loadLevel also returns early for it), so it starts from fixed
		// values and never builds a scene.
		if (level == 7) {
			phase = 0;
			activeType = 22;
			busy = true;
			coinsHeld = 100;
			cardPower[0] = 0;
			cardPower[1] = 0;
			cardPower[2] = 1000;
			activeIndex4 = 0;
			return;
		}
		new Random();
		// keepCells is true because no group has been shifted yet, so there is nothing to restore.
		buildScene(0, true, true, posX[activeIndex2], posY[activeIndex2]);
	}

	public static void loadLevel(int index) {
		if (index == 7) {
			return;
		}

		bitPosition = 0;
		byte[] data;
		groupCount = (short) readByte(data = (byte[]) Resources.loadData(bonusIds[index]));
		pointCount = readShort(data);
		// The node arrays get one slot more than the stored count.
		entityCount = (short) (readShort(data) + 1);
		leftEdge = readShort(data);
		bottomEdge = (short) readByte(data);
		cursorRow = readShort(data);
		globalTick = readInt(data);
		bossIndex = readShort(data);

		groupStates = new short[groupCount];

		for (int i = 0; i < groupCount; i++) {
			groupStates[i] = 0;
		}

		cellY = new short[groupCount];
		// Row g+1 of every column is a running total, so group g owns the items from
		// groupRanges[g][k] up to but not including groupRanges[g+1][k]. Row 0 stays zero.
		// Columns: 0 points, 1 nodes, 2 segments, 3 marks, 4 spawns.
		groupRanges = new short[groupCount + 1][5];
		groupRanges[0][0] = 0;
		groupRanges[0][1] = 0;
		groupRanges[0][2] = 0;
		groupRanges[0][3] = 0;
		groupRanges[0][4] = 0;
		cellLinks = new short[leftEdge << 2];
		nodeFlags = new short[leftEdge];
		cardBuffer = new byte[groupCount];
		groupDurations = new int[groupCount];
		musicIds = new byte[groupCount];
		marks = new short[bottomEdge * 5];

		entityX = new short[pointCount];
		entityY = new short[pointCount];
		entityType = new short[pointCount];
		actions = new byte[pointCount];
		grid = new short[entityCount];
		gridStatus = new short[entityCount];
		kinds = new byte[entityCount];
		states = new byte[entityCount];
		boardA = new byte[entityCount];
		boardC = new byte[entityCount];
		pointsTable = new int[entityCount];
		countdowns = new byte[entityCount];
		hitPoints = new byte[entityCount];
		counters = new int[entityCount];
		pieceTypes = new short[cursorRow];
		pieceOwners = new short[cursorRow];
		pieceColors = new short[cursorRow];
		pieceLevels = new short[cursorRow];
		cellAttributes = new byte[cursorRow];
		levelData = new short[cursorRow][];
		// Stored coordinates are offset by 512 when read. For example, a stored 0 becomes 512.
		posX[0] = (short) (readShort(data) + 512);
		posY[0] = (short) (readShort(data) + 512);
		posX[1] = (short) (readShort(data) + 512);
		posY[1] = (short) (readShort(data) + 512);


		facingDir[0] = readByte(data);
		// Both players start with the single facing value read here.
		facingDir[1] = facingDir[0];

		for (int group = 0; group < groupCount; ++group) {
			groupDurations[group] = readInt(data);
			cardBuffer[group] = readByte(data);
			musicIds[group] = readByte(data);
			cellY[group] = readShort(data);


			short vertexCount = readShort(data);
			groupRanges[group + 1][0] = (short) (groupRanges[group][0] + vertexCount);
			short vertexStart = groupRanges[group][0];
			short vertexEnd = groupRanges[group + 1][0];

			for (int vertex = vertexStart; vertex < vertexEnd; ++vertex) {
				entityX[vertex] = (short) (readShort(data) + 512);
				entityY[vertex] = (short) (readShort(data) + 512);
				entityType[vertex] = readShort(data);
				actions[vertex] = readByte(data);
			}




			short nodeCount = readShort(data);
			groupRanges[group + 1][1] = (short) (groupRanges[group][1] + nodeCount);
			short nodeStart = groupRanges[group][1];
			short nodeEnd = groupRanges[group + 1][1];
			int node = nodeStart;

			// The body runs exactly once. The break at its end leaves the loop.
			while (true) {
				while (node < nodeEnd) {
					kinds[node] = readByte(data);

					if (kinds[node] != 7) {
						grid[node] = (short) (readShort(data) + 512);
						gridStatus[node] = (short) (readShort(data) + 512);
						boardA[node] = readByte(data);
						states[node] = readByte(data);
						setUnitState(node, (byte) 0);
						pointsTable[node] = 0;
						countdowns[node] = 0;
						hitPoints[node] = segmentOffsets[kinds[node]];
						if (bossIndex == node) {
							// The result is cast to byte, so base values above 31 wrap. For
							// example, 32 * 4 = 128 becomes -128.
							hitPoints[node] = (byte) (hitPoints[node] * 4);
						}

						counters[node] = 0;
						++node;
					} else {
						// kind 7 ends the list: the remaining slots of this group are filled with it
						states[node] = 5;

						for (int next = node + 1; next < nodeEnd; ++next) {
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
					// Mark and segment bytes are stored one lower than the tile they name.
					marks[(mark * 5)] = (short) (readByte(data) + 1);
					marks[(mark * 5 + 1)] = (short) (readByte(data) + 1);
					marks[(mark * 5 + 2)] = (short) (readByte(data) + 1);
					marks[(mark * 5 + 3)] = (short) (readByte(data) + 1);
					marks[mark * 5 + 4] = readShort(data);
				}


				short cellCount = readShort(data);
				groupRanges[group + 1][2] = (short) (groupRanges[group][2] + cellCount);
				short cellStart = groupRanges[group][2];
				short cellEnd = groupRanges[group + 1][2];
				short prevA = 0;
				short prevB = 0;

				short x1;
				short y1;
				for (int cell = cellStart; cell < cellEnd; ++cell) {
					// each segment starts where the previous one ended
					if (cell == cellStart) {
						x1 = (short) (readByte(data) + 1);
						y1 = (short) (readByte(data) + 1);
					} else {
						x1 = prevA;
						y1 = prevB;
					}

					short valueA = (short) (readByte(data) + 1);
					short valueB = (short) (readByte(data) + 1);
					prevA = valueA;
					prevB = valueB;
					// Tile coordinates are stored times 512 (shifted by 9) and read back with >>
					// 9. A short only holds tiles 0 to 63: 63 << 9 = 32256, but 64 << 9 wraps
					// negative.
					cellLinks[(cell * 4)] = (short) (x1 << 9);
					cellLinks[(cell * 4 + 1)] = (short) (y1 << 9);
					cellLinks[(cell * 4 + 2)] = (short) (valueA << 9);
					cellLinks[cell * 4 + 3] = (short) (valueB << 9);
					nodeFlags[cell] = readShort(data);
				}

				short spawnCount = readShort(data);
				groupRanges[group + 1][4] = (short) (groupRanges[group][4] + spawnCount);
				short spawnStart = groupRanges[group][4];
				short spawnEnd = groupRanges[group + 1][4];


				for (int spawn = spawnStart; spawn < spawnEnd; ++spawn) {
					short weight = 1;
					cellAttributes[spawn] = readByte(data);
					pieceTypes[spawn] = (short) (readShort(data) + 512);
					pieceOwners[spawn] = (short) (readShort(data) + 512);
					pieceColors[spawn] = readShort(data);
					pieceLevels[spawn] = readShort(data);
					// The shifted type is zero only when the stored type was -512. In that case
					// colors and levels keep their raw values.
					if (pieceTypes[spawn] != 0) {
						pieceColors[spawn] += 512;
						pieceLevels[spawn] += 512;
					}

					// first pass only sizes the slot array, then the read position is rewound
					int savedBit = bitPosition;

					byte partCount = readByte(data);

					byte partId;
					for (int part = 0; part < partCount; ++part) {
						partId = readByte(data);
						// This pass reads only the part ids and skips each part's payload of
						// (weight - 1) shorts at two bytes each. For example, a part of weight 7
						// skips 12 bytes. The weight starts at 1 to leave room for the count byte.
						bitPosition += tileWeights[partId] - 1 << 1;
						weight = (short) (weight + tileWeights[partId]);
					}


					levelData[spawn] = new short[weight];
					// Rewinding to savedBit makes the next readByte return partCount again, so
					// slots[0] holds the part count. Each part then holds its id followed by
					// weight - 1 shorts. For example, parts of weight 2 and 10 need 1 + 2 + 10 =
					// 13 slots.
					bitPosition = savedBit;
					short[] slots = levelData[spawn];
					short pos = 1;
					slots[0] = readByte(data);

					for (int part = 0; part < partCount; ++part) {
						partId = readByte(data);
						short partLength = (short) tileWeights[partId];
						short[] slotsA = levelData[spawn];
						short posA = pos;
						pos = (short) (pos + 1);
						slotsA[posA] = (short) partId;

						for (int k = 0; k < partLength - 1; ++k) {
							short[] slotsB = levelData[spawn];
							short posB = pos;
							pos = (short) (pos + 1);
							slotsB[posB] = readShort(data);
						}
					}

				}
				break;
			}
		}

		Resources.releaseData(bonusIds[index]);
	}

	private static void buildScene(int index, boolean keepCells, boolean resetUnits, int startX, int startY) {
		setMusic(musicIds[index]);
		// Both grid arrays are dropped before System.gc so the old group's memory can be reclaimed
		// before the new arrays are allocated.
		cellGrid = null;

		int group;
		if (!keepCells) {
			// restore the segments of the previous group that were shifted on the last build
			for (group = groupRanges[currentGroup][2] * 4; group < groupRanges[currentGroup + 1][2] * 4; ++group) {
				cellLinks[group] = queueTypes[group - groupRanges[currentGroup][2] * 4];
			}
		}

		queueTypes = null;
		System.gc();
		if (resetUnits) {
			for (int i = 0; i < objects.length; ++i) {
				objects[i] = -1;
			}

			unused_moveIndex = 0;
			candidateIndex = -1;
			if (excludedIndex != -1) {
				actions[excludedIndex] = 5;
				excludedIndex = -1;
			}

			// These hold the start positions that restartLevel returns the players to.
			pressTime[0] = posX[0];
			releaseTime[0] = posY[0];
			pressTime[1] = posX[1];
			releaseTime[1] = posY[1];
		}

		inputFlags = 0;

		gridWidth = 0;
		gridHeight = 0;
		edgeBase = 0;
		edgeCount = 0;

		for (short i = 0; i < edgeList.length; i++) {
			edgeList[i] = -1;
		}
		GameState.unsignedByte(cardBuffer[index]);


		for (group = groupRanges[index][2] * 4; group < groupRanges[index + 1][2] * 4; ++group) {
			// Even entries are x and odd entries are y, so each size is the largest coordinate
			// plus one. For example, a maximum x of 9 gives a width of 10.
			if (group % 2 == 0) {
				if (cellLinks[group] >> 9 > gridWidth - 1) {
					gridWidth = (short) ((cellLinks[group] >> 9) + 1);
				}
			} else if (cellLinks[group] >> 9 > gridHeight - 1) {
				gridHeight = (short) ((cellLinks[group] >> 9) + 1);
			}
		}

		queueTypes = new short[(groupRanges[index + 1][2] - groupRanges[index][2]) * 4];
		cellGrid = new short[gridWidth * gridHeight];


		short x;
		short y;
		for (y = 0; y < gridHeight; ++y) {
			for (x = 0; x < gridWidth; ++x) {
				cellGrid[y * gridWidth + x] = -1;
			}
		}

		int lastDirection = -1;
		int tileA = 0, tileB = 0, tileC = 0, tileD = 0;


		for (int pass = 0; pass < 5; ++pass) {
			// Marks fill rectangles whose right and bottom edges are exclusive. They are applied
			// after passes 0 and 1, so they overwrite those values.
			if (pass == 2) {
				for (short mark = groupRanges[index][3]; mark < groupRanges[index + 1][3]; ++mark) {
					short x1 = (short) marks[(mark * 5)];
					short y1 = (short) marks[(mark * 5 + 1)];
					short x2 = (short) marks[(mark * 5 + 2)];
					short y2 = (short) marks[(mark * 5 + 3)];
					short value = marks[(mark * 5 + 4)];


					for (y = y1; y < y2; ++y) {
						for (x = x1; x < x2; ++x) {
							cellGrid[y * gridWidth + x] = value;
						}
					}
				}
			} else {
				if (pass == 3) {
					// edgeBase becomes the largest cell value after the marks have been applied,
					// and the tile rules read it.
					for (y = 0; y < gridHeight; ++y) {
						for (x = 0; x < gridWidth; ++x) {
							if (cellGrid[y * gridWidth + x] > edgeBase) {
								edgeBase = cellGrid[y * gridWidth + x];
							}
						}
					}
				}

				int linkIndex = groupRanges[index][2] * 4;
				for (int cell = groupRanges[index][2]; cell < groupRanges[index + 1][2]; ++cell) {
					short x1 = (short) (cellLinks[(linkIndex++)] >> 9);
					short y1 = (short) (cellLinks[(linkIndex++)] >> 9);
					short x2 = (short) (cellLinks[(linkIndex++)] >> 9);
					short y2 = (short) (cellLinks[(linkIndex++)] >> 9);

					// Direction 0 means x increases, 2 means x decreases and 1 means y increases.
					// Direction 3 covers y decreasing and zero-length segments.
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
						fillGrid(x1, y1, x2, y2, nodeFlags[cell], (byte) dir);
					} else if (pass == 1 && dir == 0) {
						fillGridRange(x1, y1, x2, y2, cellY[index]);
					} else if (pass == 3) {
						// lastDirection is never reset between passes, so the first segment here
						// is paired with the direction of the group's last segment from pass 1.
						applyTileRule(x1, y1, nodeFlags[cell], (byte) dir, (byte) lastDirection);
					} else if (pass == 4) {
						switch (dir) {
							case 0:
								y1 = (short) (y1 - 1);
								break;
							case 1:
								x2 = (short) (x2 + 1);
								break;
							case 2:
								y1 = (short) (y1 + 1);
								break;
							case 3:
								x2 = (short) (x2 - 1);
						}

						// keep the original segment so it can be restored when the group is left
						queueTypes[linkIndex - 4 - groupRanges[index][2] * 4] = cellLinks[linkIndex - 4];
						queueTypes[linkIndex - 3 - groupRanges[index][2] * 4] = cellLinks[linkIndex - 3];
						queueTypes[linkIndex - 2 - groupRanges[index][2] * 4] = cellLinks[linkIndex - 2];
						queueTypes[linkIndex - 1 - groupRanges[index][2] * 4] = cellLinks[linkIndex - 1];
						cellLinks[linkIndex - 4] = (short) (x1 << 9);
						cellLinks[linkIndex - 3] = (short) (y1 << 9);
						cellLinks[linkIndex - 2] = (short) (x2 << 9);
						cellLinks[linkIndex - 1] = (short) (y2 << 9);
					}


					lastDirection = dir;
				}
			}

		}

		currentGroup = (short) index;
		// lastGroup moves only on a full reset, so rebuilding without resetting units keeps the
		// previous value.
		if (resetUnits) {
			lastGroup = currentGroup;
		}

		recordCursor(startX, startY);
		if (buffer2 == null) {
			initBuffer(128, 140, 16, 8);
			// If the buffer still cannot be created, the start-box probes and the buffer fill are
			// skipped.
			if (buffer2 == null) {
				return;
			}
		}

		fillBufferRegion(cameraOffset[0], cameraOffset[1]);

		// Each hit inside a player's start box, ballSize wide and centred on the player, is set to
		// state 5. The loop ends only when the probe returns false. For example, ballSize 16 at x
		// 600 spans 592 to 608.
		while (probePieces(posX[0] - (ballSize >> 1), posY[0] - (ballSize >> 1)
			, posX[0] + (ballSize >> 1), posY[0] + (ballSize >> 1), facingDir[0]
			, (short) -1)) {
			states[activeIndex] = 5;
		}

		while (probePieces(posX[1] - (ballSize >> 1), posY[1] - (ballSize >> 1)
			, posX[1] + (ballSize >> 1), posY[1] + (ballSize >> 1), facingDir[1]
			, (short) -1)) {
			states[activeIndex] = 5;
		}

		while (probeStones(posX[0] - (ballSize >> 1), posY[0] - (ballSize >> 1)
			, posX[0] + (ballSize >> 1), posY[0] + (ballSize >> 1), facingDir[0]
			, (short) -1, false)) {
			actions[activeIndex] = 5;
		}

		while (probeStones(posX[1] - (ballSize >> 1), posY[1] - (ballSize >> 1)
			, posX[1] + (ballSize >> 1), posY[1] + (ballSize >> 1), facingDir[1]
			, (short) -1, false)) {
			actions[activeIndex] = 5;
		}

	}

	private static void setMusic(byte track) {
		// -1 means no track. An event is posted only when the track changes, and startLevel sets
		// musicTrack to -1 so the first group's track is always posted.
		if (track > -1 && track != musicTrack) {
			musicTrack = track;
			Events.postEvent(18, GameState.game);
		}

	}

	private static void finishLevel() {
		activeIndex4 = -1;
		activeType = -1;
		pause();
		// The next level unlocks only when the highest unlocked slot below 5 is finished. The
		// record keeps the larger coin count.
		if (currentSlot < 5 && currentSlot == GameState.unlockedLevels) {
			GameState.unlockedLevels++;
			GameState.selectedLevel = GameState.unlockedLevels;
		}
		if (GameState.records[currentSlot] < coinsHeld) {
			GameState.records[currentSlot] = coinsHeld;
		}
		GameState.saveRecords();
		if (currentSlot == 5) {
			GameState.cacheLoaded = false;
			Events.postEvent(20, GameState.game);
			return;
		} else {
			GameState.cacheLoaded = false;
			Events.postEvent(19, GameState.game);
			return;
		}
	}

	private static void restartLevel(boolean retry) {
		// With at least 100 coins, and when this is not a retry, play continues from the saved
		// start positions. Otherwise the level ends and event 15 is posted.
		if (coinsHeld >= 100 && !retry) {
			posX[0] = pressTime[0];
			posY[0] = releaseTime[0];
			posX[1] = pressTime[1];
			posY[1] = releaseTime[1];
			resetLevelState();
			recordCursor(posX[activeIndex2], posY[activeIndex2]);
			addDamage((short) -100, posX[activeIndex2], posY[activeIndex2]);

			while (probePieces(posX[0] - (ballSize >> 1), posY[0] - (ballSize >> 1)
					, posX[0] + (ballSize >> 1), posY[0] + (ballSize >> 1), facingDir[0]
					, (short) -1)) {
				states[activeIndex] = 5;
			}

			while (probePieces(posX[1] - (ballSize >> 1), posY[1] - (ballSize >> 1)
					, posX[1] + (ballSize >> 1), posY[1] + (ballSize >> 1), facingDir[1]
					, (short) -1)) {
				states[activeIndex] = 5;
			}

			while (probeStones(posX[0] - (ballSize >> 1), posY[0] - (ballSize >> 1)
					, posX[0] + (ballSize >> 1), posY[0] + (ballSize >> 1), facingDir[0]
					, (short) -1, false)) {
				actions[activeIndex] = 5;
			}

			while (probeStones(posX[1] - (ballSize >> 1), posY[1] - (ballSize >> 1)
					, posX[1] + (ballSize >> 1), posY[1] + (ballSize >> 1), facingDir[1]
					, (short) -1, false)) {
				actions[activeIndex] = 5;
			}

			fillBufferRegion(cameraOffset[0], cameraOffset[1]);
		} else {
			activeIndex4 = -1;
			activeType = -1;
			pause();
			GameState.cacheLoaded = false;
			Events.postEvent(15, GameState.game);
		}
	}

	/**
	 * Clearing inputFlags keeps keys held before the pause from acting afterwards.
	 */
	public static void pause() {
		paused = true;

		inputFlags = 0;
	}

	public static void resume() {
		paused = false;
		inputFlags = 0;
	}

}

/*
 * Runs the game shell: startup loading, pause and resume, menu events, level entry, saved records
 * and the animated background. changeState(1) loads resources on its own thread and twice waits on
 * lock until handleEvent moves loadState forward, so handleEvent must run on another thread.
 * Events 4 or 5 record the sound choice, and repeated event 6 steps through timed overlays until
 * loadState reaches 7. Menus and overlays post numbered events back into handleEvent, which swaps
 * screens through Display and loads or frees resource packs. Records and the language index
 * persist as byte records named "j" and "l", and drawSpiral reads the sine table filled at
 * construction.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas
{
	public static boolean cacheLoaded;
	public static Level game;
	public static int accentColor;
	public static short[] sineTable;
	public static Random random;
	/**
	 * Amplitude unit for drawSpiral; with the 128 pixel width it is 640 / 12 = 53.
	 */
	public static final int scale = (5 * Canvas.screenWidth) / 12;
	/**
	 * Index of the saved language row, or -1 when none has been read or chosen yet.
	 */
	private static int savedLanguage;
	private static String[][] languageRows;
	/**
	 * Startup thread progress: 1 at class load, 4 once the first resources are queued, 5 once
	 * sounds are handled; written under lock.
	 */
	private static int loadStage;
	/**
	 * Event-side progress: 4 after event 3 shows menu 38, 5 after the sound choice, 6 while the
	 * overlay sequence runs, 7 when it ends; changeState(1) waits on these values.
	 */
	private static int loadState;
	/**
	 * Monitor for the startup handshake; notify wakes changeState(1) from either of its waits.
	 */
	private static Object lock;
	/**
	 * Position in the event 6 overlay sequence, -1 before it starts.
	 */
	private static int overlayStep;
	private boolean paused;
	private boolean visible;
	/**
	 * Sound id to play on the next resume when showScreen ran while hidden, -1 when none.
	 */
	private int pendingSound;
	/**
	 * Screen saved by a pause outside a level, restored on resume only if nothing replaced the
	 * display meanwhile.
	 */
	private Canvas previousScreen;
	/**
	 * 1 while loading or switching screens, 2 once showScreen has shown a menu, 3 while a level is
	 * current; pause and resume branch on it.
	 */
	public int mode;
	/**
	 * Shared byte cursor for readShort and writeShort; loadRecords and saveRecords each reset it
	 * to 0, so they must not run at the same time.
	 */
	private static short readIndex;
	private static long seed;
	private static long lastTime;
	private static int frameTime;
	private static int animTime;
	private boolean soundsLoaded;
	public static byte unlockedLevels;
	public static byte selectedLevel;
	/**
	 * Entries 0 to 6 hold per-level values and entry 7 a separate score; resetRecords sets entry 7
	 * to -1, which refreshMenu treats as not yet set.
	 */
	public static short[] records;
	public static int dialogWidth;
	public static short[] levelNames;
	public static short[] levelGoals;

	public GameCanvas()
	{
		paused = false;
		visible = true;
		pendingSound = -1;
		previousScreen = null;
		mode = 1;
		initSineTable();
	}

	/**
	 * Integer rotation recurrence: each pass turns the pair by about 1/57 radian, roughly one
	 * degree, and 20520 is 360 × 57, so sineTable[i] holds about 360·sin(i°), e.g. 0, 6 and 12 for
	 * the first three entries. drawSpiral divides by 360 to undo the factor.
	 */
	private static void initSineTable()
	{
		int index = 0;
		int sine = 0;
		int cosine = 20520;
		while (index < 360)
		{
			int value = sine / 57;
			cosine -= value;
			sineTable[index++] = (short)value;
			sine += cosine / 57;
		}
	}

	/**
	 * Returns a value in the inclusive range between the two bounds, swapped if given in reverse.
	 * Only the shared random is drawn from; any other generator, null included, is ignored in
	 * favour of the seeded sequence from nextRandom. For example bounds 5 and 2 become 2..5, range
	 * 4, and a draw of 9 gives (9 >>> 1) % 4 + 2 = 2.
	 */
	public static int randomInt(int minVal, int maxVal, Random generator)
	{
		int value = 0;
		if (generator == random)
		{
			value = generator.nextInt();
		}
		else
		{
			value = nextRandom();
		}
		if (minVal > maxVal)
		{
			int swap = minVal;
			minVal = maxVal;
			maxVal = swap;
		}
		int range = maxVal - minVal + 1;
		// The unsigned shift clears the sign bit so the remainder is never negative; the span
		// maxVal - minVal + 1 stays positive only while it fits in an int.
		return (value >>> 1) % range + minVal;
	}

	private static int nextRandom()
	{
		// 48-bit linear congruential step with the multiplier and addend of java.util.Random; the
		// upper 32 of the 48 bits are returned.
		seed = seed * 25214903917L + 11L & (1L << 48) - 1L;
		return (int)(seed >>> 16);
	}

	public static final void setSeed(long newSeed)
	{
		// Scrambles the seed with the multiplier as java.util.Random.setSeed does, so equal seeds
		// replay equal sequences through randomInt.
		seed = (newSeed ^ 25214903917L) & (1L << 48) - 1L;
	}

	/**
	 * The languages are loaded once and kept in languageRows; each row holds the label, a locale prefix,
	 * option text and title at 0 to 3. With id -1 nothing is saved yet, so row 0 supplies the
	 * texts and the device locale preselects a row.
	 */
	private static Menu buildMenu(int id)
	{
		Menu menu;
		if (languageRows == null)
		{
			// loadResource(23) fills Resources.languageRows, which is then moved into this class's
			// cache and cleared in Resources.
			Resources.languageRows = new String[6][];
			Resources.loadResource(23);
			languageRows = Resources.languageRows;
			Resources.languageRows = null;
		}

		menu = new Menu();
		menu.setTitle(languageRows[id == -1 ? 0 : id][3], -1);
		menu.addOption(0, languageRows[id == -1 ? 0 : id][2], -2, -1, true);
		if (id >= 0)
		{
			// The extra option appears only once a language has been saved.
			menu.addOption(1, Resources.getString(6), -3, 35, true);
		}

		for (int index = 0; index < languageRows.length; ++index)
		{
			MenuItem item = new MenuItem(languageRows[index][0], -1, menu);
			item.type = 2;
			menu.add(item);
		}

		if (id == -1)
		{
			String locale = System.getProperty("microedition.locale");
			if (locale != null)
			{
				if (locale.length() > 2)
				{
					locale = locale.substring(0, 2);
				}

				// No break, so when several rows match the locale prefix the last one wins; a
				// locale such as en-US is cut to en before matching.
				for (int index = 0; index < languageRows.length; ++index)
				{
					if (languageRows[index][1].startsWith(locale))
					{
						id = index;
					}
				}
			}
		}

		// Without a saved id or a locale match, no row is preselected.
		if (id != -1)
		{
			menu.select(id);
		}

		return menu;
	}

	/**
	 * Lifecycle entry: 1 runs the blocking startup, 2 pauses, 3 resumes and 4 stops the player.
	 * State 1 does not return until handleEvent has pushed loadState to 7.
	 */
	public final void changeState(int state)
	{
		switch (state)
		{
			default:
				break;

			// Game initialization and loading
			case 1:
				byte[] data;
				// Sound stays off until event 4 or 5 sets the startup choice.
				SoundPlayer.setSoundEnabled(false);
				try
				{
					// A missing or empty record throws and leaves savedLanguage at -1, which opens
					// the language menu (event 1) instead of reloading language resources (event
					// 3).
					data = Display.readRecord("l");
					savedLanguage = data[0];
				}
				catch (Exception ex)
				{
					savedLanguage = -1;
				}

				Display.postEvent(savedLanguage == -1 ? 1 : 3, this);
				dialogWidth = 108;
				Resources.queueResource(11);
				Resources.queueResource(20);
				Resources.processQueue();
				synchronized (lock)
				{
					loadStage = 4;
					if (loadState >= 5)
					{
						// If the sound choice came before this point, event 4 or 5 left
						// overlayStep at 0 with a plain wait overlay; this event 6 advances it to
						// the progress overlay.
						Display.postEvent(6, this);
					}
				}

				Resources.loadResource(19);
				Menu.owner = this;
				loadRecords();
				loadMenuPack();
				synchronized (lock)
				{
					// Waits until event 4 or 5 sets loadState to 5; an interrupt simply retries
					// the wait.
					while (loadState <= 4)
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException ex)
						{
							continue;
						}
					}
				}
				// Sounds load only if event 4 enabled sound.
				if (SoundPlayer.isSoundEnabled())
				{
					loadSounds();
				}
				synchronized (lock)
				{
					loadStage = 5;
					// Waits for the overlay sequence to end at loadState 7; if that happened while
					// loadStage was still 4, the loop exits without waiting, so no notify is lost.
					while (loadState < 7)
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException ex)
						{
							continue;
						}
					}

					// Shows menu 34, then frees resource 11, which startup queued.
					showScreen(null);
					Resources.releaseResource(11);
				}
				break;

			// Game paused
			case 2:
				visible = false;
				// A pause during loading or a screen switch only sets paused; the running
				// transition checks it later.
				if (mode == 1)
				{
					paused = true;
					break;
				}
				paused = false;
				// In a level the saved screen is dropped, because resume posts event 8 to return
				// to the menus instead.
				if (mode == 3)
				{
					Level.pause();
					previousScreen = null;
				}
				else
				{
					previousScreen = Display.getCurrent();
				}
				Display.setCurrent(null, false);
				SoundPlayer.resetSound();
				break;

			// Game resumed
			case 3:
				visible = true;
				// Plays a menu sound that showScreen deferred while the screen was hidden.
				if (pendingSound != -1)
				{
					SoundPlayer.playSound(pendingSound, -1);
					pendingSound = -1;
				}
				// A pause taken in mode 1 leaves restoration to the transition still running,
				// which ends in showScreen or startLevel.
				if (paused)
				{
					break;
				}
				if (mode == 3)
				{
					Display.postEvent(8, this);
					break;
				}
				// Restores the saved screen only if nothing has been set since the pause.
				if (Display.getCurrent() == null)
				{
					showScreen(previousScreen);
					previousScreen = null;
					break;
				}
				break;
			case 4:
				SoundPlayer.stopPlayer();
		}
	}

	/**
	 * data, when a Menu or MenuItem, supplies the menu the event refers to. Case 2 falls into 3,
	 * and 4 and 5 fall into 6, so each also runs the following case.
	 */
	public final void handleEvent(int event, Object data)
	{
		int level = -1;
		Menu menu = null;
		if (data instanceof Menu)
		{
			menu = (Menu)data;
		}
		else if (data instanceof MenuItem)
		{
			menu = ((MenuItem)data).menu;
		}

		switch (event)
		{
			default:
				return;

			// Toggle sound setting
			case 0:
				SoundPlayer.setSoundEnabled(!SoundPlayer.isSoundEnabled());
				if (menu != null)
				{
					// Item 1 is the sound toggle, relabelled with string 24 when on and 25 when
					// off, as refreshMenu does for menu id 1.
					MenuItem item = menu.getItem(1);
					MenuLabel label = item.label;
					item.setText(Resources.getString(SoundPlayer.isSoundEnabled() ? 24 : 25), label.color);
				}

				// Enabling sound loads the sound resources behind a plain overlay the first time,
				// plays sound 26 and then puts the menu back.
				if (SoundPlayer.isSoundEnabled())
				{
					Display.setCurrent(Overlay.createOverlay(-1), true);
					loadSounds();
					SoundPlayer.playSound(26, -1);
					Display.setCurrent(menu, true);
				}
				break;

			// Show language menu
			case 1:
				Display.setCurrent(buildMenu(savedLanguage), true);
				break;

			// Save selected language
			case 2:
				// Requires data to be a Menu or MenuItem whose menu holds the chosen row.
				savedLanguage = menu.selectedIndex;
				byte[] record = new byte[1];
				record[0] = (byte)savedLanguage;
				try
				{
					// A failed write is ignored; the choice still applies for this session through
					// case 3.
					Display.writeRecord(record, "l");
				}
				catch (Exception ex)
				{
				}

			// Reload language-dependent resources
			case 3:
				Display.setCurrent(Overlay.createOverlay(-1), true);
				// Resources 24 and 25 are released and reloaded so their text follows the new
				// language.
				Resources.setLanguage(savedLanguage);
				Resources.releaseResource(24);
				Resources.loadResource(24);
				Resources.releaseResource(25);
				Resources.loadResource(25);
				// After startup (loadStage 5) a language change returns to menu 35; during startup
				// it sets loadState 4 under lock and shows menu 38.
				if (loadStage == 5)
				{
					Display.setCurrent(Menu.createMenu(35), true);
					break;
				}
				synchronized (lock)
				{
					loadState = 4;
					Display.setCurrent(Menu.createMenu(38), true);
				}
				break;

			// Sound choice made during startup
			case 4:
			case 5:
				synchronized (lock)
				{
					// Event 4 enables sound, event 5 disables it. The notify wakes the first wait
					// in changeState(1). overlayStep starts at 0 when startup already reached stage
					// 4, skipping the first overlay.
					SoundPlayer.setSoundEnabled(event == 4);
					loadState = 5;
					lock.notify();
					overlayStep = loadStage == 4 ? 0 : -1;
				}
				// falls through

			// Increment loading count
			case 6:
				// overlayStep picks the overlay: 0 a plain wait, 1 progress, 2 a wait; 1 and 2 close
				// themselves after delays of 3000 and 6000. Once 2 is passed, the next event 6
				// ends the sequence.
				if (overlayStep < 2)
				{
					// loadState 6 marks the overlay sequence as running.
					loadState = 6;
					++overlayStep;
					int[] strings = new int[] { -1, 86, 370 };
					int[] colors = new int[] { 7605760, 7605760, 7605760 };
					int[] delays = new int[] { 0, 3000, 6000 };
					Overlay overlay;
					if (overlayStep == 1)
					{
						overlay = Overlay.createProgress(strings[overlayStep], colors[overlayStep]);
					}
					else
					{
						overlay = Overlay.createWait(strings[overlayStep], colors[overlayStep]);
					}
					if (overlayStep > 0)
					{
						overlay.closeEvent = 6;
						overlay.autoClose = true;
						overlay.setDelay(delays[overlayStep]);
					}
					Display.setCurrent(overlay, true);
					break;
				}
				// Stops the closing overlay from posting event 6 again once the sequence is over.
				if (Display.getCurrent() instanceof Overlay)
				{
					((Overlay)Display.getCurrent()).closeEvent = -1;
				}
				synchronized (lock)
				{
					loadState = 7;
					// Notify only when changeState(1) waits at stage 5; at stage 4 it later finds
					// loadState 7 and does not wait.
					if (loadStage == 5)
					{
						lock.notify();
					}
				}
				break;

			// Exit game
			case 7:
				Display.exit();
				break;

			case 8: // Prepare to return to menu
			case 15:
			case 19:
			case 20:
				// Level images are released and the menu pack is reloaded behind a plain overlay;
				// cacheLoaded is kept, so a later event 12 resumes the level data. Event 8 shows
				// menu 34, 20 shows menu 40, and 15 and 19 show menu 41.
				this.mode = 1;
				Display.setCurrent(Overlay.createOverlay(-1), true);
				SoundPlayer.stopPlayer();
				clearLevelCache();
				System.gc();
				loadMenuPack();
				if (event != 15 && event != 19)
				{
					if (event == 20)
					{
						showScreen(Menu.createMenu(40));
						break;
					}
					showScreen(null);
					break;
				}
				showScreen(Menu.createMenu(41));
				break;

			// Start level
			case 9: // Get selected level from menu
			case 12: // Restart current level
				this.mode = 1;
				if (event == 9)
				{
					// Event 9 forces the level to be reloaded; event 12 keeps the cached data, so
					// startLevel calls Level.resume instead of Level.startLevel.
					cacheLoaded = false;
					level = menu.selectedIndex;
				}
				else
				{
					level = Level.currentSlot;
				}
				// enterLevel creates game if needed and queues the level images before startLevel
				// starts or resumes it.
				enterLevel(level);
				startLevel(level);
				break;

			// Reset records and return to menu
			case 11:
				Display.setCurrent(Overlay.createOverlay(-1), true);
				// With cacheLoaded false, refreshMenu disables item 0 of menu 0 and the next level
				// loads afresh.
				resetRecords();
				cacheLoaded = false;
				Display.setCurrent(Menu.createMenu(35), true);
				break;

			case 13:
				Display.setCurrent(Overlay.createOverlay(-1), true);
				Display.setCurrent(Menu.createMenu(39), true);
				break;

			case 14:
				break;
			case 18: // Play level music
				// A negative musicTrack plays nothing; startLevel posts this event only while
				// visible.
				if (Level.musicTrack > -1)
				{
					SoundPlayer.playSound(Level.musicTrack, -1);
				}
				break;
		}
	}

	/**
	 * Fills in the changing parts of menu id 0, 1, 2, 6 or 7 from sound state, cacheLoaded and the
	 * records, then selects the saved level for id 7 or refreshes any other.
	 */
	public static void refreshMenu(Menu menu, int id)
	{
		MenuLabel label;
		MenuItem item;
		String[] parts;
		if (id == 0)
		{
			accentColor = menu.getColor(5);
			if (!cacheLoaded)
			{
				menu.disableItem(0);
			}
		}
		if (id == 1)
		{
			item = menu.getItem(1);
			label = item.label;
			item.setText(Resources.getString(SoundPlayer.isSoundEnabled() ? 24 : 25), label.color);
			// Item 0 stays disabled until at least one level past the first is unlocked.
			if (unlockedLevels == 0)
			{
				item = menu.getItem(0);
				item.enabled = false;
			}
		}
		if (id == 7)
		{
			int index;
			// Items after the last unlocked level are disabled, e.g. unlockedLevels 2 disables
			// items 3 to 5.
			for (index = unlockedLevels + 1; index < 6; ++index)
			{
				item = menu.getItem(index);
				item.enabled = false;
			}

			for (index = 0; index <= unlockedLevels; ++index)
			{
				item = menu.getItem(index);
				label = item.label;
				parts = new String[2];
				parts[0] = Resources.getString(levelNames[index]);
				// Each open level shows its value against its goal, e.g. 300 on level 0 reads
				// 300/450.
				parts[1] = records[index] + "/" + levelGoals[index];
				item.label = new MenuLabel(parts[0] + "  " + parts[1], label.font, label.alignment, label.color);
			}

			// The second-to-last item opens only when levels 0 to 5 all meet their goals. Its
			// index also indexes levelNames and records, so the menu must hold at most 8 items.
			boolean allGoalsReached = true;
			for (int level = 0; level < 6; ++level)
			{
				if (records[level] < levelGoals[level])
				{
					allGoalsReached = false;
					item = menu.getItem(menu.size() - 2);
					item.enabled = false;
					break;
				}
			}

			if (allGoalsReached)
			{
				int bonusIndex = menu.size() - 2;
				item = menu.getItem(bonusIndex);
				label = item.label;
				parts = new String[2];
				parts[0] = Resources.getString(levelNames[bonusIndex]);
				parts[1] = String.valueOf(records[bonusIndex]);
				item.label = new MenuLabel(parts[0] + "  " + parts[1], label.font, label.alignment, label.color);
			}

			// records[7] is -1 after resetRecords, which keeps the last item disabled until it
			// holds a score.
			if (records[7] == -1)
			{
				item = menu.getItem(menu.size() - 1);
				item.enabled = false;
			}
			else
			{
				item = menu.getItem(menu.size() - 1);
				label = item.label;
				parts = new String[2];
				parts[0] = Resources.getString(35);
				parts[1] = String.valueOf(records[7]);
				item.label = new MenuLabel(parts[0] + "  " + parts[1], label.font, label.alignment, label.color);
			}
		}

		if (id == 2)
		{
			// The total sums levels 0 to 5; entry 6 is shown on its own and a negative entry 7 is
			// shown as 0.
			int total = 0;
			for (int level = 0; level < 6; ++level)
			{
				total += records[level];
			}

			short specialScore = records[6];
			short bonusScore = records[7];
			if (bonusScore < 0)
			{
				bonusScore = 0;
			}

			item = menu.getItem(0);
			label = item.label;
			parts = new String[2];
			parts[0] = Resources.getString(36);
			parts[1] = String.valueOf(total);
			item.label = new MenuLabel(parts[0] + " " + parts[1], label.font, label.alignment, label.color);
			item = menu.getItem(1);
			label = item.label;
			parts = new String[2];
			parts[0] = Resources.getString(33);
			parts[1] = String.valueOf(specialScore);
			item.label = new MenuLabel(parts[0] + " " + parts[1], label.font, label.alignment, label.color);
			item = menu.getItem(2);
			label = item.label;
			parts = new String[2];
			parts[0] = Resources.getString(35);
			parts[1] = String.valueOf(bonusScore);
			item.label = new MenuLabel(parts[0] + " " + parts[1], label.font, label.alignment, label.color);
		}

		if (id == 6)
		{
			String[] args = new String[1];
			args[0] = "1.13";
			MenuItem versionItem = new MenuItem(Resources.formatString(34, args), -1, menu);
			menu.disableItem(0);
			menu.insertItem(versionItem, 0);
		}

		// select is used for id 7 so the level list opens on selectedLevel.
		if (id == 7)
		{
			menu.select(selectedLevel);
		}
		else
		{
			menu.refresh();
		}
	}

	/**
	 * Covers the rectangle with tiles row by row from its top-left corner, letting the clip cut
	 * the overhang of the last column and row, and restores the caller's clip at the end. Tile
	 * sizes must be positive or the loop never ends. For height 50 and tile height 16, rows start
	 * at offsets 0, 16, 32 and 48, and 48 + 16 >= 50 stops after the fourth.
	 */
	public static void fillTiled(int x, int y, int width, int height, int imageId, Graphics g)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		int tileX = x;
		int tileY = y;
		int tileWidth = Resources.tileSize(imageId, 0);
		int tileHeight = Resources.tileSize(imageId, 1);
		while (true)
		{
			if (tileX < x + width)
			{
				Resources.drawTile(tileX, tileY, imageId, g);
				tileX += tileWidth;
				continue;
			}

			if (tileY + tileHeight >= y + height)
			{
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				return;
			}

			tileY += tileHeight;
			tileX = x;
		}
	}

	/**
	 * Draws two chains of 23 filled circles tracing a looping path around the screen centre, only
	 * once loadState is 7 and loadStage is 5. Each circle lags the previous by 20 ms of animation
	 * time, and the second chain runs 3500 ms ahead.
	 */
	public static void drawSpiral(Graphics g)
	{
		if (loadState < 7 || loadStage < 5)
		{
			return;
		}

		long now = System.currentTimeMillis();
		frameTime = (int)(now - lastTime);
		lastTime = now;
		// Clamped to 1 ms so equal timestamps still advance the animation.
		if (frameTime < 1)
		{
			frameTime = 1;
		}

		animTime += frameTime;

		// The second pass mirrors the chain of circles horizontally around the screen centre
		for (int pass = 0; pass < 2; ++pass)
		{
			int delay = 0;
			for (int segment = 0; segment < 23; ++segment)
			{
				// One step per 20 ms; the three angles advance 2, 4 and 5 degrees per step, giving
				// a Lissajous-like path.
				int step = (animTime - delay + pass * 3500) / 20;
				delay += 20;
				int angle2 = step * 2 % 360;
				int angle4 = step * 4 % 360;
				int angle5 = step * 5 % 360;
				int offsetX = sineTable[angle4] * scale / 360 + sineTable[angle2] * scale / 2 / 360;
				int offsetY = sineTable[angle5] * scale / 360 + sineTable[angle4] * scale / 2 / 360;
				// size swings between about scale and 3·scale as the sine varies, grown by 0.3%
				// per segment; maxSize is about 3·scale, so offsets scale by size / maxSize and
				// smaller circles sit closer to the centre.
				int size = (10000 + segment * 30) * (sineTable[angle2] * scale / 360 + scale * 2) / 10000;
				int maxSize = sineTable[90] * scale / 360 + scale * 2;
				int x = (10000 + segment * 30) * (offsetX * size / maxSize) / 10000;
				int y = (10000 + segment * 30) * (offsetY * size / maxSize) / 10000;
				x = x + (Canvas.screenWidth >> 1);
				y = y + (Canvas.screenHeight >> 1);
				// Larger circles get a lower shade: at maxSize it is 0, while the smallest, near
				// size = scale, give about 113 and are clamped to 100.
				int shade = 170 - 170 * size / maxSize;
				if (shade < 0)
				{
					shade = 0;
				}

				if (shade > 100)
				{
					shade = 100;
				}

				if (pass == 0)
				{
					g.setColor(shade, 0, 0);
				}
				else
				{
					// The second chain runs from light grey (200, 200, 200) at shade 0 to dark red
					// (100, 0, 0) at shade 100.
					g.setColor(200 - shade, 200 - (shade << 1), 200 - (shade << 1));
				}

				if (pass == 0)
				{
					// Diameter shrinks along the chain, from size/8 at segment 0 to size/15 at
					// segment 22.
					g.fillArc(x - (size / 10 >> 1), y - (size / 10 >> 1), size / (8 + segment / 3), size / (8 + segment / 3), 0, 360);
				}
				else
				{
					// Both branches move the left edge to screenWidth - left, reflecting it about
					// the centre; on the 128 pixel width a left edge of 80 becomes 48.
					int mirrorShift = 0;
					if (x - (size / 10 >> 1) > Canvas.screenWidth >> 1)
					{
						mirrorShift = -2 * (x - (size / 10 >> 1) - (Canvas.screenWidth >> 1));
					}
					else
					{
						mirrorShift = 2 * ((Canvas.screenWidth >> 1) - (x - (size / 10 >> 1)));
					}
					g.fillArc(x - (size / 10 >> 1) + mirrorShift, y - (size / 10 >> 1), size / (8 + segment / 3), size / (8 + segment / 3), 0, 360);
				}
			}
		}
	}

	/**
	 * Queues the sound resources once per instance; later calls return at once because
	 * soundsLoaded stays set.
	 */
	private void loadSounds()
	{
		if (soundsLoaded)
		{
			return;
		}
		soundsLoaded = true;
		Resources.queueResource(-8);
		Resources.queueResource(-5);
		Resources.queueResource(-6);
		Resources.queueResource(26);
		Resources.queueResource(-7);
		Resources.processQueue();
	}

	/**
	 * Reads record "j": byte 0 is unlockedLevels, followed by eight big-endian shorts for records,
	 * 17 bytes in all. Any failure, such as a missing or too short record, falls back to
	 * resetRecords, which also writes fresh defaults.
	 */
	private static void loadRecords()
	{
		try
		{
			readIndex = 0;
			byte[] data = Display.readRecord("j");
			unlockedLevels = data[readIndex++];
			// The level list starts on the highest unlocked level.
			selectedLevel = unlockedLevels;
			for (int index = 0; index <= 7; ++index)
			{
				records[index] = readShort(data);
			}
		}
		catch (Exception ex)
		{
			resetRecords();
		}
	}

	private static void resetRecords()
	{
		unlockedLevels = 0;
		selectedLevel = 0;
		for (int index = 0; index < 7; ++index)
		{
			records[index] = 0;
		}
		records[7] = -1;
		saveRecords();
	}

	private static int unsignedByte(byte b)
	{
		return b & 0xff;
	}

	/**
	 * Big-endian read at the shared cursor, e.g. bytes 0x01 0xC2 give 450, and 0xFF 0xFF give -1
	 * through the short cast, matching writeShort(-1).
	 */
	private static short readShort(byte[] data)
	{
		return (short)(unsignedByte(data[readIndex++]) << 8 | unsignedByte(data[readIndex++]));
	}

	private static void writeShort(byte[] data, int value)
	{
		// High byte first, so readShort reads the value back unchanged.
		data[readIndex++] = (byte)(value >> 8 & 0xff);
		data[readIndex++] = (byte)(value & 0xff);
	}

	public static void saveRecords()
	{
		// 1 byte for unlockedLevels plus 8 shorts of 2 bytes each; a failed write is ignored.
		byte[] data = new byte[17];
		readIndex = 0;
		data[readIndex++] = unlockedLevels;
		
		for (int index = 0; index < 8; ++index)
		{
			writeShort(data, records[index]);
		}

		try
		{
			Display.writeRecord(data, "j");
		}
		catch (Exception ex)
		{
		}
	}

	static
	{
		random = new Random();
		lastTime = System.currentTimeMillis();
		animTime = 10000;
		records = new short[8];
		sineTable = new short[360];
		selectedLevel = 0;
		savedLanguage = -1;
		languageRows = null;
		loadStage = 1;
		loadState = 1;
		lock = new Object();
		overlayStep = -1;
		// String ids of the level names
		levelNames = new short[] { 27, 28, 29, 30, 31, 32, 33 };
		// Level goals
		levelGoals = new short[] { 450, 1300, 2400, 1300, 800, 450, 0 };
		cacheLoaded = false;
		game = null;
		accentColor = 0;
		seed = 0L;
		frameTime = 0;
		unlockedLevels = 0;
	}

	private static void prepareLevel(int level)
	{
		// Level data loads only when nothing is cached; event 9 clears cacheLoaded first.
		if (!cacheLoaded)
		{
			Level.loadLevel(level);
		}
	}

	private static void queueLevelImages(int level)
	{
		// Level 7 queues a fixed set of three images instead of the mask-selected ones.
		if (level == 7)
		{
			Resources.queueResource(8);
			Resources.queueResource(13);
			Resources.queueResource(-4);
		}
		else
		{
			for (int index = 0; index < Level.resourceIds.length; ++index)
			{
				// Bit i of resourceMask selects resourceIds[i]; mask 5 queues entries 0 and 2.
				if ((Level.resourceMask & 1 << index) != 0)
				{
					Resources.queueResource(Level.resourceIds[index]);
				}
			}
		}

		Resources.processQueue();
	}

	private static void releaseMenuPack()
	{
		Resources.releaseResource(20);
	}

	/**
	 * Resource 20 is released while a level runs and queued again on the way back to the menus.
	 */
	private static void loadMenuPack()
	{
		Resources.queueResource(20);
		Resources.processQueue();
	}

	private static void clearLevelCache()
	{
		Level.buffer = null;
		Level.bufferGraphics = null;
		// Releases every listed level image regardless of the mask, along with the level's drawing
		// buffer.
		for (int index = 0; index < Level.resourceIds.length; ++index)
		{
			Resources.releaseResource(Level.resourceIds[index]);
		}
	}

	/**
	 * Shows the given screen, or menu 34 for null, and sets mode 2. Sound 26 plays now when
	 * visible; otherwise it waits in pendingSound for changeState(3).
	 */
	private void showScreen(Canvas screen)
	{
		if (visible)
		{
			pendingSound = -1;
			SoundPlayer.playSound(26, -1);
		}
		else
		{
			pendingSound = 26;
		}
		if (screen == null)
		{
			Display.setCurrent(Menu.createMenu(34), true);
		}
		else
		{
			Display.setCurrent(screen, true);
		}
		this.mode = 2;
		this.paused = false;
	}

	/**
	 * Stops sound and frees the menu pack behind a plain overlay, then prepares level data and
	 * images; the single Level instance in game is created on first use and reused afterwards.
	 */
	private void enterLevel(int level)
	{
		Display.setCurrent(Overlay.createOverlay(-1), true);
		SoundPlayer.stopPlayer();
		releaseMenuPack();
		System.gc();
		if (game == null)
		{
			game = new Level();
		}
		prepareLevel(level);
		queueLevelImages(level);
	}

	/**
	 * Starts fresh level data or resumes the cached one. Music starts through event 18 only while
	 * visible; a pause during loading sends event 8 back to the menus instead of showing the
	 * level, otherwise the level becomes current with mode 3.
	 */
	private void startLevel(int level)
	{
		if (!cacheLoaded)
		{
			Level.startLevel(level);
			cacheLoaded = true;
		}
		else
		{
			Level.resume();
		}
		if (visible)
		{
			Display.postEvent(18, game);
		}
		if (paused)
		{
			Display.postEvent(8, this);
		}
		else
		{
			Display.setCurrent(game, true);
			mode = 3;
		}
	}
}

/*
 * Runs a small-screen game built around animated level scenes, driven by a state history whose top
 * entry decides what onRender draws, how onKeyPressed reacts and what onUpdate advances.
 * onSelectionChanged reacts to each change of the top state by setting texts, loading resources or
 * calling enterState, which sets up sprites, positions and timings for the current level and
 * state. Positions live in ten-slot int arrays in 16.16 fixed point, filled by setMotion and
 * advanced by stepMotion, with scale turning design coordinates into screen units. buildSequence
 * picks the frame order of the animated target and onUpdate walks it, switching state when it
 * ends; audio flags and two date values are kept in a small record written by saveSettings and
 * read by loadSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

public final class Yoda extends GameMidlet
{
	//----------------
	//- Public Data  -
	//----------------
	
	/* General and menu resources. */
	public static ResourceBank assets;
	public static TextRenderer font;
	public static TextRenderer bigFont;
	public static ListMenu mainMenu = new ListMenu();
	public static ListMenu optionsMenu = new ListMenu();
	public static ListMenu exitMenu = new ListMenu();
	public static TextPager messageBox = new TextPager();
	/**
	 * margin and padding are pixel gaps used by the panel, the menus and the page frames; onInit
	 * raises them to 2 and 4 for the three largest screen classes it recognises.
	 */
	public static byte margin = 0;
	public static byte padding = 2;
	
	/* Various states and timers. */
	public static int scale;
	/**
	 * level is the current level, 3 to 10 once a stage has been chosen; -1 means none has been
	 * loaded yet, which tells chooseStage there is no previous resource group to unload.
	 */
	public static int level = -1;
	/**
	 * Milliseconds since the splash or hint state was entered; onSelectionChanged resets it and
	 * onUpdate compares it against each state's delay.
	 */
	public static int stateTimer;
	/**
	 * Milliseconds since the menu music was last started; any value of 20000 or more lets onUpdate
	 * start it again, so setting it to 20000 asks for music at the next tick in a menu state.
	 */
	public static int idleTimer;
	public static boolean exitRequested = false;
	public static int scrollOffset = 0;
	public static TextPager hintBox = new TextPager();
	public static boolean replayPending = false;
	public static int difficulty = 1;
	/**
	 * Counts down only while state 3 shows a scene at rest; at zero timeUp is set and the timer is
	 * refilled with 12000 times difficulty, and every entry to state 3 refills it the same way.
	 */
	public static int levelTimer = 12000;
	/**
	 * Every 10000 ms of state 3 with effects on, sound 1 is played when randomInt(2) returns 0.
	 */
	public static int soundTimer = 10000;
	/**
	 * Set when the level timer runs out and cleared by showEnding, which runs when the current
	 * target loop finishes or at once when there is no target sheet.
	 */
	public static boolean timeUp = false;

	/* A random number generator. */
	public static MersenneTwister rng = new MersenneTwister();
	
	/* Level 3-10 specific fields. */
	public static int variant = 0;
	/**
	 * Column of the effect sprite to draw, normally 0 and set to 1 for a single 200 ms period when
	 * onUpdate's draw comes out 0.
	 */
	public static int frame = 0;
	/**
	 * Counts down from 200 ms between effect frame choices while effectShown is true, and is reset
	 * to 200 whenever no effect sprite is loaded.
	 */
	public static int effectTimer = 200;
	public static boolean effectShown = false;
	/**
	 * Lets the date texts in onSelectionChanged replace the state 6 message only on the first
	 * choice after start.
	 */
	public static boolean firstChoice = true;
	/**
	 * Set while the main menu replay plays the scene backwards; when that scene motion ends,
	 * onUpdate calls restartRound and clears it.
	 */
	public static boolean leaving = false;
	
	/* Level selection, limiting, and motion. */
	public static int forcedStage = -1;
	/**
	 * Only ever set to true, in onLoaded for group 2, and then read by the menus and drawPanel.
	 */
	public static boolean longDescriptions = false;
	/**
	 * 1 when the SingleActivityLoad application property exists, which makes the main menu replay
	 * keep the current level instead of picking a new one.
	 */
	public static int singleActivity = 0;
	/**
	 * Each motion array follows the layout written by setMotion: current x and y, end x and y,
	 * per-millisecond steps, remaining time, frame interval, frame index into sequence and time
	 * left until the next frame. sceneMotion is the scroll of the whole scene; every other
	 * position is drawn relative to it.
	 */
	public static int[] sceneMotion = new int[10];
	public static int[] shadowMotion = new int[10];
	/**
	 * The target is drawn at the scene offset plus yodaMotion plus targetMotion, so targetMotion
	 * holds an offset from Yoda's position; extraOffset adds a further offset for the effect
	 * sprite.
	 */
	public static int[] yodaMotion = new int[10];
	public static int[] targetMotion = new int[10];
	public static int[] extraOffset = new int[10];
	/**
	 * The three marker motions are only stepped and drawn on level 8, where moveMarker keeps
	 * giving them new targets.
	 */
	public static int[] leftMotion = new int[10];
	public static int[] middleMotion = new int[10];
	public static int[] rightMotion = new int[10];

	/* Image resources used by all levels. */
	public static TileSheet headSprite;
	/**
	 * When tailSprite is null the background is the single headSprite; otherwise enterState loads
	 * a pair of sheets that drawScene places side by side.
	 */
	public static TileSheet tailSprite;
	public static TileSheet bodySprite;
	public static TileSheet targetSprite;
	public static TileSheet effectSprite;
	public static TileSheet markerSprite;
	/**
	 * Frame numbers of the target sprite in playback order; -1 ends a loop and -2 marks a hold or
	 * exit point, as read by onUpdate, and unused slots hold -1.
	 */
	public static int[] sequence = new int[12];
	/**
	 * Scratch space for restartRound's reordering of sequence.
	 */
	public static int[] sequenceCopy = new int[12];
	
	/* Target coordinates of the three level 8 markers. */
	public static final int[][] markerTargets =
	{
		{600, 1200, 400},
		{550, 1400, 300},
		{490, 1600, 400},
	};

	/* Save data. */
	public static int saveKey;
	public static boolean musicOn = true;
	public static boolean sfxOn = true;
	/**
	 * startDay and dayOffset seed pickLevel's generator and choose the daily text in state 13;
	 * resetSettings sets both, and they are saved with the audio flags.
	 */
	public static int startDay;
	public static int dayOffset;
	
	/* Sequential level cycling used instead of the random pick. */
	public static int cursor = -1;
	/**
	 * With 1, pickLevel steps cursor through the levels in turn; with the default 0 the
	 * clock-based pick is used.
	 */
	public static int cycleLevels = 0;
	
	//----------------------------------
	//- GameMidlet Entry Point Methods -
	//----------------------------------
	
	/**
     * {@inheritDoc}
     */
    @Override
	public void onInit()
	{
		/* Optional single activity mode. */
		if(getAppProperty("SingleActivityLoad") != null)
			singleActivity = 1;
		
		/* Allocate resources in a place where
		 * system resources are fully initialized. */
		assets = new ResourceBank(canvas);
		assets.preload = true;
		font = canvas.getFont(0);
		// Large text uses font 2 only on views taller than 160 pixels; smaller views reuse font 0.
		if (view.getHeight() > 160)
			bigFont = canvas.getFont(2);
		else
			bigFont = canvas.getFont(0);
		canvas.setStatus("", assets.getText(13));
		// Group 0 loads first; when it arrives, onLoaded lays out the hint text, reads the saved
		// settings and selects state 1.
		canvas.startLoading(assets, 0);
		view.setBgColor(0xffffff);
		
		/* Pick the fixed-point scale from the screen size. */
		if (view.getHeight() != 138 || view.getWidth() != 220)
		{
			// Heights are tested from largest down. scale is 16.16 fixed point, so 0x10000 draws
			// design coordinates at full size and smaller values shrink them; for example 0x5c3c
			// turns the design width 541 into (541 * 23612) >> 16 = 194 pixels. A 220 by 138 view
			// matches none of these branches and keeps its current scale.
			if (view.getHeight() > 312)
			{
				scale = 0x10000;
				margin = 2;
				padding = 4;
			} else if (view.getHeight() > 208)
			{
				scale = 0x5c3c;
				margin = 2;
				padding = 4;
			} else if (view.getHeight() > 156 && view.getWidth() > 132)
			{
				scale = 0x3d7e;
				margin = 2;
				padding = 4;
			} else if (view.getHeight() > 110)
			{
				// Views of 208 pixels or less in height keep margin 0 and padding 2.
				scale = 0x2e1b;
			} else if (view.getHeight() > 83)
			{
				scale = 0x22eb; 
			} else
			{
				scale = 0x1b02;
			}
		}
		
		/* Force repaint. */
		view.invalidate(0, 0, view.getWidth(), view.getHeight());
		
		/* Let the music start at the first chance. */
		idleTimer = 20000;
		}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onStop() 
	{
	
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onPause() 
	{
		/* If music is turned on, it is stopped. */
		if (canvas.hasSound() && musicOn)
			canvas.stopSound();
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onResume() 
	{
		// Resuming does not start the music here; it re-arms idleTimer so onUpdate starts it at
		// the next tick in a menu state.
		view.invalidate(0, 0, view.getWidth(), view.getHeight());
		if (canvas.hasSound() && musicOn)
			idleTimer = 20000;
	}
	
	/**
	 * Sends one of the three level 8 markers towards a new target.
	 * @param marker Which of the three markers is moved.
	 * @param type 0 wanders around the start point, 1 leaves the scene, 2 returns to the start point.
	 */
	public static void moveMarker(byte marker, byte type)
	{
		// Leaving the scene uses a shorter 350 ms motion; wandering and returning take 800 ms.
		int delay = (type == 1) ? 350 : 800;
		int endX;
		int endY;
		// Leaving aims at design x 1242 at the height in column 0 of the marker's markerTargets
		// row; the other types aim at the home point in columns 1 and 2.
		if (type == 1)
		{
			endX = 1242 * scale;
			endY = markerTargets[marker][0] * scale;
		}
		else
		{
			endX = markerTargets[marker][1] * scale;
			endY = markerTargets[marker][2] * scale;
			if (type == 0)
			{
				// Each axis moves 20 design units times randomInt(3) - 1, so a draw of 0 gives -20
				// units and a draw of 2 gives +20.
				endX += 20 * scale * (randomInt(3) - 1);
				endY += 20 * scale * (randomInt(3) - 1);
			}
		}
		// The new motion starts at the marker's previous end point rather than at its current
		// position, so a marker retargeted mid-move jumps to where it was heading.
		if (marker == 0)
			setMotion(leftMotion, leftMotion[2], leftMotion[3], endX, endY, 0, delay);
		else if (marker == 1)
			setMotion(middleMotion, middleMotion[2], middleMotion[3], endX, endY, 0, delay);
		else
			setMotion(rightMotion, rightMotion[2], rightMotion[3], endX, endY, 0, delay);
	}
	
	/**
	 * Selects the next level.
	 * @return The next level, from 3 to 10.
	 */
	public int pickLevel()
	{
		int pick = 0;
		if (cycleLevels == 1)
		{
			// cursor starts at -1, so the first call returns level 3 and the ninth call wraps back
			// to level 3.
			cursor++;
			if (cursor > 7)
				cursor = 0;
			pick = cursor;
		}
		else
		{
			// Reseeding with the saved values on every call makes the pick depend only on them and
			// the clock. The draw count is minute / 15 + hour * day * (month + 1), so the pick
			// changes every quarter hour. Example: minute 30, hour 10, day 5, month 2 gives 2 +
			// 150 = 152 draws. With 0 draws, which happens in the first quarter hour of hour 0,
			// pick stays 0 and level 3 is chosen.
			rng.seed(startDay + dayOffset);
			int draws = timeField(0) / 15 + timeField(1) * timeField(2) * (timeField(3) + 1);
			for (long i = 0; i < draws; i++)
				pick = rng.nextInt(8);
		}
		// The cursor branch yields 0 to 7, so levels 3 to 10; the random branch relies on
		// nextInt(8) staying in that range.
		return 3 + pick;
	}
	
	/**
	 * Picks the next stage and loads it if it changed.
	 */
	private void chooseStage()
	{
		int prevLevel = level;
		// A non-negative forcedStage, set by the main menu and by the state 6 back key, overrides
		// the pick.
		if (forcedStage >= 0)
			level = forcedStage;
		else
			level = pickLevel();
		// Only a change of level reloads: the old level's group is unloaded, the new one is
		// loaded, and loading state 11 is pushed until onLoaded removes it and onEntryRemoved
		// calls enterState. An unchanged level goes straight to enterState for the current top
		// state.
		if (level != prevLevel)
		{
			markerSprite = null;
			if (level != -1)
			{
				// The level's sprite references are cleared here and set again by enterState once
				// the new group has loaded.
				headSprite = null;
				tailSprite = null;
				bodySprite = null;
				targetSprite = null;
				effectSprite = null;
				markerSprite = null;
				if (prevLevel != -1)
					assets.unloadGroup(prevLevel);
			}
			canvas.startLoading(assets, level);
			insertFront(11);
		} else
			enterState(getHistory(0));
	}

	/**
	 * Sets the motion fields.
	 * @param motion The motion field to set.
	 * @param startX The starting x position.
	 * @param startY The starting y position.
	 * @param endX The ending x position.
	 * @param endY The ending y position.
	 * @param delayOffset The animation frame interval.
	 * @param delay The duration of the motion.
	 */
	public static void setMotion(int[] motion, int startX, int startY, int endX, int endY, int delayOffset, int delay)
	{
		motion[0] = startX;
		motion[1] = startY;
		motion[2] = endX;
		motion[3] = endY;
		// Steps are per millisecond and truncated, which is why stepMotion snaps to the end point
		// when time runs out. Example: moving 800 pixels, that is 800 << 16, over 800 ms gives
		// 65536, one pixel per millisecond; a delay of 0 gives no steps and leaves the motion idle
		// at its start.
		motion[4] = delay > 0 ? (endX - startX) / delay : 0;
		motion[5] = delay > 0 ? (endY - startY) / delay : 0;
		motion[6] = delay;
		motion[7] = delayOffset;
		motion[8] = 0;
		// The frame countdown starts at the full interval, and frame index 0 selects the first
		// entry of sequence.
		motion[9] = motion[7];
	}
	
	/**
	 * This method actually switches the game to a new mode.
	 * @param state The new state to enter.
	 */
	public void enterState(int state)
	{
		/* Set default positions and timings. */
		int yodaX = 0;
		int yodaY = 0;
		int targetX = 0;
		int targetY = 0;
		int startOffset = 0;
		int delay = 1500;
		int frameDelay = 125;
		// Frame size of the target sheet in design units, used below to split the sheet into
		// columns and rows.
		int imageWidth = 362;
		int imageHeight = 466;
		// Design widths go through scale and >> 16 to screen pixels: 541 is one background segment
		// and 2002 the whole scene, both unchanged at scale 0x10000.
		int segmentWidth = (541 * scale) >> 16;
		int sceneWidth = (2002 * scale) >> 16;
		// noSprite marks a state 4 whose sheet did not load; overlay picks one of four replacement
		// target sheets for state 6.
		int noSprite = 0;
		int overlay = 0;
		
		/* The effect sprite is only shown in states 5 and 6. */
		if (state == 6 || state == 5)
		{
			effectSprite = assets.getSheet(19);
			// The effect sheet holds two frames side by side, so its tile is half the image width.
			if (effectSprite != null)
				effectSprite.setTileSize(effectSprite.getImageWidth() / 2, effectSprite.getImageHeight());
		} else
			effectSprite = null;
		
		/* Outside state 3 the body sprite is dropped and the scene starts where it stands. */
		if (state != 3)
		{
			// Outside state 3 the new scene motion starts where the previous one ended, because
			// -startOffset becomes the old end x.
			bodySprite = null;
			startOffset = -sceneMotion[2];
		}
		
		/* Level data. */
		switch (level)
		{
		// Each level gives state 3 its Yoda position, target offset, sprites and variant; for
		// states 4, 5 and 6 it gives the target offset, with state 4 loading the level's animation
		// sheet and state 6 choosing an overlay.
		case 10:
			if (state == 3)
			{
				variant = 2;
				yodaX = 1235 * scale;
				yodaY = 257 * scale;
				targetX = 233 * scale;
				targetY = 30 * scale;
				// A zero delay leaves the scene motion idle, so levels 10, 8 and 6 open state 3
				// without the scroll-in the other levels get from the default 1500 ms.
				delay = 0;
				bodySprite = assets.getSheet(10);
				targetSprite = assets.getSheet(11);
				if (targetSprite == null)
					yodaX += 72 * scale;
				imageWidth = 187;
				imageHeight = 87;
				frameDelay = 500;
			} else
			{
				targetX = 1235 * scale;
				targetY = 194 * scale;
				delay = 800;
				if (state == 4)
				{
					targetSprite = assets.getSheet(35);
					if (targetSprite != null)
					{
						imageWidth = 379;
						imageHeight = 416;
						frameDelay = 350;
					} else
						noSprite = 1;
				} else if (state == 6)
				{
					targetX = 1235 * scale;
					targetY = 327 * scale;
					overlay = 1;
				}
			}
			break;
		case 9:
			if (state == 3)
			{
				variant = 2;
				yodaX = 1235 * scale;
				yodaY = 315 * scale;
				targetX = 143 * scale;
				targetY = 74 * scale;
				bodySprite = assets.getSheet(8);
				targetSprite = assets.getSheet(9);
				imageWidth = 279;
				imageHeight = 429;
			} else
			{
				targetX = 1203 * scale;
				targetY = 317 * scale;
				delay = 800;
				if (state == 4)
				{
					targetSprite = assets.getSheet(33);
					if (targetSprite != null)
					{
						imageWidth = 466;
						imageHeight = 504;    
						frameDelay = 200;
					} else
						noSprite = 1;
				} else if (state == 6)
				{
					targetX = 1240 * scale;
					targetY = 338 * scale;
					overlay = 1;
				}
			}
			break;
		case 8:
			if (state == 3)
			{
				variant = 2;
				yodaX = 1244 * scale;
				yodaY = 443 * scale;
				targetX = 208 * scale;
				targetY = 0;
				delay = 0;
				bodySprite = assets.getSheet(13);
				targetSprite = assets.getSheet(14);
				if (targetSprite == null)
					yodaX += 61 * scale;
				imageWidth = 125;
				imageHeight = 79;
				frameDelay = 150;
				// Level 8 loads the three-frame marker sheet, sets each marker at rest on its home
				// point, and then sends each one wandering.
				markerSprite = assets.getSheet(20);
				markerSprite.setTileSize(markerSprite.getImageWidth() / 3, markerSprite.getImageHeight());
				setMotion(leftMotion, 1200 * scale, 400 * scale, 1200 * scale, 400 * scale, 0, 1000);
				setMotion(middleMotion, 1400 * scale, 300 * scale, 1400 * scale, 300 * scale, 0, 1100);
				setMotion(rightMotion, 1600 * scale, 400 * scale, 1600 * scale, 400 * scale, 0, 1200);
				moveMarker((byte) 0, (byte) 0);
				moveMarker((byte) 1, (byte) 0);
				moveMarker((byte) 2, (byte) 0);
			} else
			{
				// In every state of level 8 other than 3, the markers are sent off to the right.
				moveMarker((byte) 0, (byte) 1);
				moveMarker((byte) 1, (byte) 1);
				moveMarker((byte) 2, (byte) 1);
				targetX = 1240 * scale;
				targetY = 393 * scale;
				delay = 800;
				if (state == 4)
				{
					targetSprite = assets.getSheet(36);
					if (targetSprite != null)
					{
						imageWidth = 450;
						imageHeight = 466;
						frameDelay = 200;
					} else
						noSprite = 1;
				} else if (state == 6)
				{
					targetX = 1311 * scale;
					targetY = 393 * scale;
					overlay = 1;
				} else
				{
					targetX = 1265 * scale;
					targetY = 393 * scale;
				}
			}
			break;	
		case 7:
			if (state == 3)
			{
				variant = 1;
				yodaX = 545 * scale;
				yodaY = 412 * scale;
				targetX = 196 * scale;
				targetY = 86 * scale;
				bodySprite = assets.getSheet(0);
				targetSprite = assets.getSheet(1);
				imageWidth = 229;
				imageHeight = 179;
				frameDelay = 250;
			} else
			{
				targetX = 513 * scale;    
				targetY = 393 * scale;
				delay = 800;    
				if(state == 4)
				{
					targetSprite = assets.getSheet(30);
					if (targetSprite != null)
					{
						imageWidth = 454;
						imageHeight = 462;
						frameDelay = 200;
					} else
						noSprite = 1;
				} else if (state == 6)
				{
					targetX = 509 * scale;
					targetY = 393 * scale;
					overlay = 2;
				}
			}
			break;
		case 6:
			if (state == 3)
			{
				variant = 2;
				yodaX = 1052 * scale;
				yodaY = 278 * scale;
				targetX = 0;
				targetY = 0;
				delay = 0;
				bodySprite = null;
				targetSprite = assets.getSheet(12);
				imageWidth = 629;    
				imageHeight = 525;
				// The same rounded row count that is computed below for other sheets; a sheet with
				// fewer than two rows moves Yoda by 100 and 30 design units.
				if ((int) ((((long) targetSprite.getImageHeight() << 32) / (imageHeight * scale) + 32768L) >> 16) < 2)
				{
					yodaX += 100 * scale;
					yodaY += 30 * scale;
				}
				frameDelay = 200;
			} else
			{
				targetX = 1214 * scale;
				targetY = 340 * scale;
				delay = 800;
				if (state == 4)
				{
					targetSprite = assets.getSheet(34);
					if (targetSprite != null)
					{
						imageWidth = 475;
						imageHeight = 508;
						frameDelay = 200;
					} else
						noSprite = 1;
				} else if(state == 6)
				{
					targetX = 1252 * scale;
					targetY = 340 * scale;
					overlay = 1;
				} else
				{
					targetX = 1240 * scale;
					targetY = 309 * scale;
				}
			}
			break;
		case 5:
			if (state == 3)
			{
				variant = 1;
				yodaX = 548 * scale;
				yodaY = 424 * scale;
				targetX = 195 * scale;
				targetY = 86 * scale;
				bodySprite = assets.getSheet(6);
				targetSprite = assets.getSheet(7);
				imageWidth = 275;
				imageHeight = 146;
			} else
			{
				targetX = 510 * scale;
				targetY = 402 * scale;
				delay = 800;
				if (state == 4)
				{
					targetSprite = assets.getSheet(32);
					if (targetSprite != null)
					{
						imageWidth = 579;
						imageHeight = 470;
						frameDelay = 200;
					} else
						noSprite = 1;
				} else if (state == 6)
				{
					targetX = 510 * scale;
					targetY = 402 * scale;
					overlay = 3;
				}
			}
			break;
		case 4:
			if (state == 3)
			{
				variant = 0;
				yodaX = 32 * scale;
				yodaY = 323 * scale;
				targetX = 1 * scale;
				targetY = 8 * scale;
				bodySprite = assets.getSheet(2);
				targetSprite = assets.getSheet(3);
				if (targetSprite == null)
					yodaX += 84 * scale;
				imageWidth = 283;
				imageHeight = 287;
				frameDelay = 200;
			} else
			{
				delay = 800;
				if (state == 4)
				{
					targetX = 134 * scale;
					targetY = 337 * scale;
					targetSprite = assets.getSheet(31);
					if (targetSprite != null)
					{
						imageWidth = 533;
						imageHeight = 483;
						frameDelay = 200;
					} else
						noSprite = 1;
				} else if(state == 6)
				{
					targetX = 159 * scale;
					targetY = 336 * scale;
					overlay = 4;
				} else if(state == 5)
				{
					targetX = 187 * scale;
					targetY = 349 * scale;
				}
			}
			break;
		case 3:
			if(state == 3)
			{
				variant = 1;
				yodaX = 545 * scale;
				yodaY = 420 * scale;
				targetX = 192 * scale;
				targetY = 87 * scale;
				bodySprite = assets.getSheet(4);
				targetSprite = assets.getSheet(5);
				imageWidth = 283;
				imageHeight = 146;
				frameDelay = 200;
			} else {
				targetX = 514 * scale;
				targetY = 394 * scale;
				delay = 800;
				if(state == 4)
				{
					targetSprite = assets.getSheet(32);
					if(targetSprite != null)
					{
						imageWidth = 579;
						imageHeight = 470;
						frameDelay = 200;
					} else
						noSprite = 1;
				} else if(state == 6)
				{
					targetX = 514 * scale;
					targetY = 394 * scale;
					overlay = 3;
				}
			}
			break;
		}

		/* Set the horizontal scroll position. */
		int scrollX;
		// variant picks the resting scroll position: 10, 400 or 1070 design units.
		if (variant == 0)
			scrollX = 10 * scale;
		else if (variant == 1)
			scrollX = 400 * scale;
		else
			scrollX = 1070 * scale;
		
		/* Without a sprite for this state the next state follows at once. */
		if (noSprite != 0)
			select(6);
		else
		{
			/* Start position data. */
			if (state == 3)
			{
				// The body sheet is used as one whole frame.
				if (bodySprite != null)
					bodySprite.setTileSize(bodySprite.getImageWidth(), bodySprite.getImageHeight());
				// Sheet 21 is a single full background; when it is missing, a pair of sheets
				// chosen by variant is used instead.
				headSprite = assets.getSheet(21);
				if (headSprite == null)
				{
					headSprite = assets.getSheet(22 + variant);
					tailSprite = assets.getSheet(23 + variant);
				}
				// Variant 0 starts two segments further into the scene and variant 1 one segment
				// further. Example at scale 0x10000 with a 240 pixel view: (2002 - 1082 - 240) <<
				// 16 is 680 pixels, so the scene slides from x -680 to x -10 over 1500 ms.
				if (variant == 0)
					startOffset = (sceneWidth - segmentWidth * 2 - view.getWidth()) << 16;
				else if (variant == 1)
					startOffset = (sceneWidth - segmentWidth - view.getWidth()) << 16;
				else
					startOffset = scrollX;
				setMotion(shadowMotion, 445 * scale, 195 * scale, 445 * scale, 195 * scale, 0, 0);
			}
			// Overlays replace the target sheet with another sheet for state 6 and set
			// extraOffset, the position of the effect sprite relative to the target.
			if (overlay == 1)
			{
				targetSprite = assets.getSheet(15);
				imageWidth = 375;
				imageHeight = 462;
				extraOffset[0] = 143 * scale;
				extraOffset[1] = 55 * scale;
			}
			else if (overlay == 2)
			{
				targetSprite = assets.getSheet(16);
				imageWidth = 437;
				imageHeight = 416;
				extraOffset[0] = 144 * scale;
				extraOffset[1] = 54 * scale;
			}
			else if (overlay == 3)
			{
				targetSprite = assets.getSheet(17);
				imageWidth = 566;
				imageHeight = 416;
				extraOffset[0] = 144 * scale;
				extraOffset[1] = 54 * scale;
			}
			else if (overlay == 4)
			{
				targetSprite = assets.getSheet(18);
				imageWidth = 462;
				imageHeight = 462;
				extraOffset[0] = 229 * scale;
				extraOffset[1] = 52 * scale;
			}
			// State 5 keeps the target where it is and slides the scene from the resting position
			// to the level's target x.
			if (state == 5)
			{
				buildSequence();
				setMotion(sceneMotion, -scrollX, 0, -targetX, 0, 0, delay);
				// The target keeps its current offset but takes the new frame interval.
				setMotion(targetMotion, targetMotion[0], targetMotion[1], targetMotion[0], targetMotion[1], frameDelay, 0);
			}
			else
			{
				if (targetSprite != null)
				{
					/* Split the sheet into frames of the designed size. */
					int columns = (int) ((((long) targetSprite.getImageWidth() << 32) / (imageWidth * scale) + 32768L) >> 16);
					int rows = (int) ((((long) targetSprite.getImageHeight() << 32) / (imageHeight * scale) + 32768L) >> 16);
					// Rounding gives 0 when the sheet is less than half a frame, and the clamp
					// keeps the divisions in setTileSize away from zero.
					if (columns < 1)
						columns = 1;
					if (rows < 1)
						rows = 1;
					targetSprite.setTileSize(targetSprite.getImageWidth() / columns, targetSprite.getImageHeight() / rows);
					// buildSequence reads the sheet's column and row counts, so it runs after the
					// tile size is set.
					buildSequence();
				}
				// Yoda and the target do not move here; their motions only carry positions and the
				// frame interval that onUpdate counts down.
				setMotion(sceneMotion, -startOffset, 0, -scrollX, 0, 0, delay);
				setMotion(yodaMotion, yodaX, yodaY, yodaX, yodaY, frameDelay, 0);
				setMotion(targetMotion, targetX, targetY, targetX, targetY, frameDelay, 0);
				}
		}
	}
	
	/**
	 * Checks for a select key.
	 * @param keyCode The current key code.
	 */
	public static boolean isSelectKey(int keyCode)
	{
		// Key codes 13 and 5 both confirm.
		return keyCode == 13 || keyCode == 5;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public boolean onKeyPressed(int keyCode)
	{
		/* Only the quit key works while loading. */
		if (canvas.getLoadProgress() != 100)
		{
			// While loading, only key 14 is handled, and not while loading state 11 is on top.
			if (keyCode != 14 || getHistory(0) == 11)
				return false;
			quit();
		}
		
		if (keyCode == 14)
		{
			// Outside the pager and states 5 and 7, key 14 over a message that has been paged
			// forward goes back one page and pushes the pager instead of acting on the state.
			if (getHistory(0) != 18 && messageBox.scrollIndex >= 2 && getHistory(0) != 5 && getHistory(0) != 7)
			{
				messageBox.scrollIndex -= messageBox.visibleLines;
				insertFront(18);
				return false;
			}
			switch (getHistory(0))
			{
			case 1:
			case 2:
			case 9:
				quit();
				break;
			// From the scene or the main menu, key 14 opens the exit confirmation, state 10.
			case 3:
			case 12:
				insertFront(10);
				break;
			/* The animated states ignore the key. */
			case 7:
			case 4:
			case 5:
				break;
			case 15:
				removeFront();
				break;
			case 10:
				exitRequested = false;
				removeFront();
				break;
			case 6:
				/* Level 10 is followed by level 8. */
				if (level == 10)
				{
					// chooseStage reads forcedStage when select(3) arrives from state 12, and it
					// is cleared straight after.
					forcedStage = 8;
					select(12);
					select(3);
					forcedStage = -1;
				} else
					restartRound();
				break;
			case 18:
				// At the first page the pager is removed and the key is passed on to the state
				// below it.
				if (messageBox.scrollIndex == 0)
				{
					removeFront();
					onKeyPressed(14);
					break;
				}
				messageBox.scrollIndex -= messageBox.visibleLines;
				view.invalidate(0, 0, view.getWidth(), view.getHeight());
				break;
			case 19:
				removeFront();
				break;
			default:
				// Any other state returns to the main menu.
				moveToFront(12);
				break;
			}
		} else
		{
			switch(getHistory(0))
			{
			case 1:
				select(2);
				break;
			case 2:
				select(9);
				break;
			case 3:
				if(isSelectKey(keyCode))
					select(4);
				break;
			case 9:
				if (isSelectKey(keyCode))
					select(8);
				break;
			case 12:
				// Item ids equal their text ids, 8 to 13, as added in onLoaded; -1 leads to the
				// description of the highlighted item.
				switch (mainMenu.handleKey(keyCode))
				{
				case 8:
					insertFront(14);
					break;
				case 9:
					insertFront(13);
					break;
				case 10:
					insertFront(20);
					break;
				case 11:
					// Item 11 starts another round: the sound stops, the next stage is picked now,
					// and it is either loaded through state 3 or, for the same level, the scene is
					// played out backwards first.
					leaving = true;
					canvas.stopSound();
					if (singleActivity != 0)
						forcedStage = level;
					else
						forcedStage = pickLevel();
					/* Level 10 is not repeated directly. */
					if (forcedStage == level && forcedStage == 10)
						forcedStage = 8;
					// A different level goes through select(3), where chooseStage loads it using
					// forcedStage.
					if (forcedStage != level)
					{
						select(3);
						forcedStage = -1;
						leaving = false;
					}
					else
					{
						/* Play the scene backwards out of view. */
						forcedStage = -1;
						// select(5) runs enterState(5) because leaving is set; swapping start and
						// end then plays the scene and target motions in reverse over the same
						// time, and onUpdate calls restartRound when the scene motion ends.
						select(5);
						setMotion(sceneMotion, sceneMotion[2], 
							sceneMotion[3], sceneMotion[0], 
							sceneMotion[1], sceneMotion[7],
							sceneMotion[6]);
						setMotion(targetMotion, targetMotion[2], targetMotion[3], targetMotion[0], targetMotion[1], targetMotion[7], targetMotion[6]);
					}
					break;
				case 12:
					insertFront(17);
					break;
				case 13:
					insertFront(10);
					break;
				/* Describe the highlighted item. */
				case -1:
					// The text index is 23 plus the item's offset from id 8; for example, item 10
					// shows text 25.
					if (!longDescriptions)
						showMessage(assets.getText((longDescriptions ? 8 : 23) + 
						mainMenu.getSelectedId() - 8), -1);
					break;
				}
				break;
			case 6:
				if (isSelectKey(keyCode))
				{
					// After an ending, select replays the round; otherwise it moves on to state 5.
					if (replayPending)
						restartRound();
					else
						select(5);
				}
				break;
			case 10:
				switch(exitMenu.handleKey(keyCode))
				{
				case 21:
					// exitRequested tells onSelectionChanged to quit once the state below is on
					// top again.
					exitRequested = true;
					removeFront();
					break;
				case 22:
					exitRequested = false;
					removeFront();
				break;
				}
				break;
			case 14:
				if (isSelectKey(keyCode))
					insertFront(15);   
				break;
			case 15:
				// State 15 also accepts key 12, but not key 5.
				if (keyCode == 12 || keyCode == 13)
					insertFront(16);
				break;
			case 16:
				if (isSelectKey(keyCode))
					moveToFront(12);
				break;
			case 18:
				if (isSelectKey(keyCode))
				{
					/* Leave the pager when the next page is the last. */
					if (messageBox.scrollIndex + 
						(messageBox.visibleLines << 1) >= 
						messageBox.lineCount)
					{
						// When the next page is the last one, the pager closes with scrollIndex on
						// that page so the plain panel shows it. Example: 7 lines, 2 visible,
						// index 4 gives 4 + 4 >= 7, so the pager closes with index 6.
						int nextLine = messageBox.scrollIndex + messageBox.visibleLines;
						removeFront();
						messageBox.scrollIndex = nextLine;
					}
					else
					{
						messageBox.scrollIndex += messageBox.visibleLines;
						view.invalidate(0, 0, view.getWidth(), view.getHeight());
					}
				}
				break;
			case 17:
				switch (optionsMenu.handleKey(keyCode))
				{
				case 19:
					moveToFront(12);
					break;
				case 18:
				case 17:
					/* Toggle sound effects. */
					sfxOn = !sfxOn;							
					// The setting is saved at once, and the menu is rebuilt so the item shows its
					// new label, with the highlight and scroll position restored.
					saveRecord(saveSettings());
					int topIndex = optionsMenu.getTopIndex();
					buildOptionsMenu();
					optionsMenu.setSelected(2);
					optionsMenu.setTopIndex(topIndex);
					break;
				case 16:
				case 15:
					/* Toggle music. */
					musicOn = !musicOn;
					saveRecord(saveSettings());
					topIndex = optionsMenu.getTopIndex();
					buildOptionsMenu();
					optionsMenu.setSelected(1);
					optionsMenu.setTopIndex(topIndex);				
					if (musicOn)
					{
						// Turning music on starts it now and restarts the music timer.
						canvas.playSound(assets.getSoundId(4));
						idleTimer = 0;
					}
					else
						canvas.stopSound();
					view.invalidate(0, 0, view.getWidth(), view.getHeight());
					break;
				case 14:
					insertFront(19);
					break;
				// Option descriptions are texts from 29 on, offset by the item id from 14.
				case -1:
					/* Describe the highlighted item. */
					if (!longDescriptions)
						showMessage(assets.getText((longDescriptions ? 14 : 29) + 
						optionsMenu.getSelectedId() - 14), -1);	
					break;
				}
				break;
			case 13:
			case 20:
				if (isSelectKey(keyCode))
					moveToFront(12);
				break;
			case 19:
				// On the help page, select returns to the options menu and other keys scroll the
				// text.
				if (isSelectKey(keyCode))
					select(17);
				else
					hintBox.handleKey(keyCode);
				break;
			}
		}
		return false;
	}
	
	/**
	 * Advances a motion field forward.
	 * @param motion The motion field.
	 * @param dt The elapsed time since the last update.
	 * @param width The width of the rectangle to invalidate.
	 * @param height The height of the rectangle to invalidate.
	 */
	public static void stepMotion(int[] motion, int dt, int width, int height)
	{
		// Only motions with time left are advanced. The old and the new rectangle are both
		// invalidated, at the scene offset and raised by scrollOffset, so the sprite is erased
		// where it was and drawn where it is now.
		if (motion[6] > 0)
		{
			int sceneX = sceneMotion[0] >> 16;
			int sceneY = sceneMotion[1] >> 16;
			motion[6] -= dt;
			view.invalidate(sceneX + (motion[0] >> 16), sceneY + (motion[1] >> 16) - scrollOffset, width, height);
			// On the last step the position snaps to the end point, absorbing the error left by
			// the truncated per-millisecond steps.
			if (motion[6] <= 0)
			{
				motion[0] = motion[2];
				motion[1] = motion[3];
			} else
			{
				motion[0] += motion[4] * dt;
				motion[1] += motion[5] * dt;
			}
			view.invalidate(sceneX + (motion[0] >> 16), sceneY + (motion[1] >> 16) - scrollOffset, width, height);
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onUpdate(int dt)
	{			
		/* If it isn't loaded, only the progress bar is repainted. */
		if (canvas.getLoadProgress() != 100)
		{
			// During loading only the bottom row is repainted, the same row drawProgress paints.
			int rowHeight = font.getLineHeight() + 3;
			int top = view.getHeight() - rowHeight;
			int screenWidth = view.getWidth();
			view.invalidate(0, top, screenWidth, rowHeight);
			return;
		}
		
		/* Update timers. */
		stateTimer += dt;
		idleTimer += dt;
		// effectTimer runs only once an earlier tick has seen an effect sprite.
		if (effectShown)
			effectTimer -= dt;
		if (canvas.hasSound() && sfxOn && getHistory(0) == 3)
		{
			soundTimer -= dt;
			if (soundTimer <= 0)
			{
				soundTimer += 10000;
				if ((randomInt(2)) == 0)
					canvas.playSound(assets.getSoundId(1));
			}
		}

		/* Auto-dismissal state. */
		switch (getHistory(0))
		{
		/* Advance after a delay. */
		case 1:
			if (stateTimer > 2000)
				select(2);
			break;
		/* Advance after a delay. */
		case 2:
			if (stateTimer > 2000)
				select(9);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// The level timer runs only in state 3 once the scene has stopped scrolling, and never
			// on level 10.
			if(level != 10 && !timeUp && sceneMotion[6] <= 0 && getHistory(0) == 3)
			{
				levelTimer -= dt;
				if (levelTimer <= 0)
				{
					// timeUp is acted on at the end of the current animation loop through
					// showEnding.
					levelTimer = 12000 * difficulty;
					difficulty++;
					timeUp = true;
				}
			}
			// While the scene scrolls everything moves, so the whole view is repainted.
			if(sceneMotion[6] > 0)
				view.invalidate(0, 0, view.getWidth(), view.getHeight());
			stepMotion(sceneMotion, dt, 0, 0);
			stepMotion(shadowMotion, dt, 0, 0);
			if (bodySprite == null)
				stepMotion(yodaMotion, dt, 0, 0);
			else
				stepMotion(yodaMotion, dt, bodySprite.getTileWidth(), bodySprite.getTileWidth());
			if (targetSprite == null)
				stepMotion(targetMotion, dt, 0, 0);
			else
				stepMotion(targetMotion, dt, targetSprite.getTileWidth(), targetSprite.getTileHeight());
			if (level == 8)
			{
				stepMotion(leftMotion, dt, markerSprite.getTileWidth(), markerSprite.getTileHeight());
				stepMotion(middleMotion, dt, markerSprite.getTileWidth(), markerSprite.getTileHeight());
				stepMotion(rightMotion, dt, markerSprite.getTileWidth(), markerSprite.getTileHeight());
				// In state 3 each marker gets a new wandering target as soon as it arrives; in
				// other states the markers finish their exit or return and then stay.
				if (getHistory(0) == 3)
				{
					if (leftMotion[6] <= 0)
						moveMarker((byte) 0, (byte) 0);
					if (middleMotion[6] <= 0)
						moveMarker((byte) 1, (byte) 0);
					if (rightMotion[6] <= 0)
						moveMarker((byte) 2, (byte) 0);
				}
			}
			// The frame countdowns tick here and are checked at the end of onUpdate.
			yodaMotion[9] -= dt;
			targetMotion[9] -= dt;
			// Once the scene motion is done, state 5 hands over to the main menu, unless the
			// menu's replay is leaving, in which case the round restarts.
			if (sceneMotion[6] <= 0)
			{
				if(!leaving)
				{
					if (getHistory(0) == 5)
						select(12);
				} else
				{
					restartRound();
					leaving = false;
				}
			}
			break;
		case 9:
			/* Scroll the text page. */
			if(stateTimer > 1000)
			{
				// When scrollDown reports true, the page waits until stateTimer passes 3000 and
				// then moves to state 8; otherwise the page is repainted and the timer restarts,
				// so the next scroll waits another 1000 ms.
				if (hintBox.scrollDown())
				{
					if(stateTimer > 3000)
						select(8);
					break;
				} else
				{
					view.invalidate(0, 0, view.getWidth(), view.getHeight());
					stateTimer = 0;
				}
			}
			break;
		case 18:
			// Under the pager the frame timers and markers keep running only when state 4 or 6 is
			// below it.
			if(getHistory(1) != 4 && getHistory(1) != 6)
				break;
			yodaMotion[9] -= dt;
			targetMotion[9] -= dt;
			if (level == 8)
			{
				stepMotion(leftMotion, dt, markerSprite.getTileWidth(), markerSprite.getTileHeight());
				stepMotion(middleMotion, dt, markerSprite.getTileWidth(), markerSprite.getTileHeight());
				stepMotion(rightMotion, dt, markerSprite.getTileWidth(), markerSprite.getTileHeight());
			}
			break;
	}
	
		/* Restart the music in the menus every 20 seconds. */
		int state = getHistory(0);
		// A pager counts as the state under it, and states 12 and up are the menus and message
		// pages where music plays.
		if (state == 18)
			state = getHistory(1);
		if (state >= 12)
		{
			if (canvas.hasSound() &&  musicOn && idleTimer >= 20000)
			{
				canvas.playSound(assets.getSoundId(4));
				idleTimer = 0;
			}
		}

		/* Animate the effect sprite. */
		if(effectSprite != null)
		{
			effectShown = true;
			if (effectTimer < 0)
			{
				effectTimer += 200;
				// A draw of 0 from randomInt(12) shows the second effect frame for one 200 ms
				// period.
				if (randomInt(12) == 0)
					frame = 1;
				else
					frame = 0;
				// Masking keeps only the whole-pixel part of each 16.16 value, and the shift
				// applies to the whole sum because + binds tighter than >>.
				view.invalidate((sceneMotion[0] & 0xffff0000) + 
					(yodaMotion[0] & 0xffff0000) + 
					(targetMotion[0] & 0xffff0000) + 
					(extraOffset[0] & 0xffff0000) >> 16,
					((sceneMotion[1] & 0xffff0000) + 
					(yodaMotion[1] & 0xffff0000) + 
					(targetMotion[1] & 0xffff0000) + 
					(extraOffset[1] & 0xffff0000) >> 16) - 
					scrollOffset, effectSprite.getTileWidth(), effectSprite.getTileHeight());
			}
		}
		else
		{
			effectShown = false;
			effectTimer = 200;
		}

		if (state == 4 || state == 7 || state == 3)
		{
			// Without a target sheet there is no loop to wait for, so the ending or the return
			// from a replay happens at once.
			if(targetSprite == null)
			{
				if(timeUp)
					showEnding();
				else
				{
					if(state == 7)
						select(3);    
				}
			} else
			{
				/* Advance the animation when the frame interval has passed. */
				if (targetMotion[9] < 0)
				{
					// The old frame's rectangle is invalidated before the index moves on, and the
					// countdown is refilled by adding the interval so leftover time carries into
					// the next frame.
					view.invalidate((sceneMotion[0] & 0xffff0000) + 
						(yodaMotion[0] & 0xffff0000) + 
						(targetMotion[0] & 0xffff0000) >> 16,
						((sceneMotion[1] & 0xffff0000) + 
						(yodaMotion[1] & 0xffff0000) + 
						(targetMotion[1] & 0xffff0000) >> 16) - 
						scrollOffset, targetSprite.getTileWidth(), 
						targetSprite.getTileHeight());
					targetMotion[9] += targetMotion[7];
					targetMotion[8]++;
					// Testing 12 first keeps the read inside sequence. The end of the list or a -1
					// ends one loop: after time is up the ending starts, otherwise a new sequence
					// is drawn from its start.
					if(targetMotion[8] == 12 ||
						sequence[targetMotion[8]] == -1)
					{
						if (timeUp)
							showEnding();
						else
						{
							buildSequence();
							targetMotion[8] = 0;
						}
					} else if (sequence[targetMotion[8]] == -2)
					{
						// -2 ends a replay in state 7 and the ending animation in state 4; in
						// state 3 the index steps back so the frame before the -2 holds.
						if (state == 7)
							select(3);
						else if (state == 4)
							select(6);
						else
							targetMotion[8]--;
					}
				}
			}
		}
	}

	//---------------------------
	//- Text and Drawing Methods -
	//---------------------------
	
	/** 
	 * Paints the message box and the paging prompt. 
	 */
	private void drawPanel()
	{
		// The panel is two text lines plus padding tall, the same rectangle showMessage
		// invalidates.
		view.drawBevel(margin, margin, view.getWidth() -
			(margin << 1), (padding << 1) + 
			(font.getLineHeight() << 1), ClipRenderer.packRgb(0xff, 0xc0, 0x80), false);
		// Centered alignment is used for the general text shown in the menus when longDescriptions
		// is set.
		if (longDescriptions && (getHistory(0) == 12 || getHistory(0) == 17))
			messageBox.alignment = TextRenderer.ANCHOR_CENTER;
		else
			messageBox.alignment = TextRenderer.ANCHOR_LEFT;
		messageBox.paint();
		// The prompt under the panel appears only while the pager has more lines after the current
		// page.
		if (getHistory(0) == 18 && messageBox.scrollIndex + 
			messageBox.visibleLines < messageBox.lineCount)
		{
			String prompt = assets.getText(5);
			int promptWidth = font.stringWidth(prompt) + (padding << 1);
			int promptX = view.getWidth() - promptWidth - margin;
			int promptY = margin + (padding << 1) + (font.getLineHeight() << 1);
			int promptHeight = font.getLineHeight() + (padding << 1);
			view.drawBevel(promptX, promptY, promptWidth, promptHeight, ClipRenderer.packRgb(0xff, 0xc0, 0x80), false);
			font.drawText(view, prompt, promptX + padding, promptY + padding, TextRenderer.ANCHOR_LEFT);
		}
}
	
	/** Builds the frame sequence of the target sprite. */
	private void buildSequence()
	{
		if (targetSprite == null)
			return;
		// A pager counts as the state below it, so a rebuild under it follows the animation
		// underneath.
		int state = getHistory(0);
		if (state == 18)
			state = getHistory(1);
		int position = 0;
		for (int i = 0; i < 12; i++)
			sequence[i] = -1;
		// A one-frame sheet shows frame 0 and then holds, whatever the state.
		if (targetSprite.getColumns() == 1 && targetSprite.getRows() == 1)
		{
			sequence[0] = 0;
			sequence[1] = -2;
			return;
		}
		// r is one draw for the whole sequence; each level compares it against thresholds to
		// choose one of its patterns.
		int r = randomInt(20);
		int frameCount = targetSprite.getColumns() * targetSprite.getRows();
		if (state == 4)
		{
			// State 4 plays every frame once in order and then reaches -2; the -2 goes at index
			// frameCount, so this path relies on sheets of at most 11 frames.
			for (int i = 0; i < frameCount; i++)
				sequence[i] = i;
			sequence[frameCount] = -2;
			return;
		}
		if (state == 5)
		{
			// State 5 shows only the last frame.
			sequence[0] = frameCount - 1;
			sequence[1] = -2;
			return;
		}
		switch (level)
		{
		case 10:
			sequence[0] = 0;
			sequence[1] = 0;
			sequence[2] = 1;
			sequence[3] = 1;
			// Level 10 fills its middle pair with frame 3 or frame 2 depending on r.
			sequence[4] = r < 10 ? 3 : 2;
			sequence[5] = r < 10 ? 3 : 2;
			sequence[6] = 1;
			sequence[7] = 1;
			sequence[8] = 0;
			sequence[9] = 0;
			break;
		case 9:
			if (r < 5)
				for (int i = 0; i < 4; i++)
					sequence[i] = 0;
			else
				for (int i = 0; i < 3; i++)
					sequence[i] = i + 1;
			break;
		case 8:
			// Example: r 15 shows frame 1 once before the loop ends, while r below 14 shows frame
			// 0 four times.
			if (r < 14)
				for (int i = 0; i < 4; i++)
					sequence[i] = 0;
			else if (r < 16)
				sequence[0] = 1;
			else if (r < 18)
				sequence[0] = 2;
			else
				sequence[0] = 3;
			break;
		case 7:
			if (r < 10)
				for (int i = 0; i < 4; i++)
					sequence[i] = i;
			else
				for (int i = 0; i < 9; i++)
					sequence[i] = i;
			break;
		case 6:
			if (r < 4)
			{
				sequence[0] = 4;
				sequence[1] = 4;
				sequence[2] = 0;
				sequence[3] = 3;
				sequence[4] = 3;
				sequence[5] = 0;
				sequence[6] = 4;
				sequence[7] = 5;
				sequence[8] = 5;
				sequence[9] = 4;
			}
			else if (r < 8)
			{
				sequence[0] = 4;
				sequence[1] = 4;
				// frameCount 8 picks frames 6 and 7, which exist only on an 8-frame sheet; smaller
				// sheets use frames 1 and 3 instead.
				sequence[2] = frameCount == 8 ? 7 : 1;
				sequence[3] = 2;
				sequence[4] = 2;
				sequence[5] = 2;
				sequence[6] = frameCount == 8 ? 7 : 1;
				sequence[7] = 4;
			}
			else if (r < 12)
			{
				sequence[0] = 4;
				sequence[1] = 4;
				sequence[2] = 0;
				sequence[3] = frameCount == 8 ? 6 : 3;
				sequence[4] = frameCount == 8 ? 6 : 3;
				sequence[5] = 0;
				sequence[6] = 4;
				sequence[7] = 5;
				sequence[8] = 5;
				sequence[9] = 4;
			}
			else if (r < 16)
			{
				sequence[0] = 4;
				sequence[1] = 4;
				sequence[2] = 1;
				sequence[3] = 5;
				sequence[4] = 1;
				sequence[5] = 5;
				sequence[6] = 1;
				sequence[7] = 5;
				sequence[8] = 4;
			}
			else
			{
				sequence[0] = 4;
				sequence[1] = 0;
				sequence[2] = frameCount == 8 ? 6 : 3;
				sequence[3] = 0;
				sequence[4] = 3;
				sequence[5] = 0;
				sequence[6] = 2;
				sequence[7] = 1;
				sequence[8] = 5;
				sequence[9] = 1;
				sequence[10] = frameCount == 8 ? 6: 3;
				sequence[11] = 4;
			}
			break;
		case 5:
			if(r < 5)
				for (int i = 0; i < 4; i++)
					sequence[i] = 0;
			else if (r < 8)
				sequence[0] = 4;
			else
				for (int i = 0; i < 3; i++)
					sequence[i] = i + 1;
			break;
		case 4:
			// With fewer than 12 frames each frame appears twice, because i / 2 gives 0, 0, 1, 1
			// and so on.
			if(r < 17)
				for (int i = 0; i < 4; i++)
					sequence[i] = i / (frameCount < 12 ? 2 : 1);
			else
				for (int i = 0; i < 12; i++)
					sequence[i] = i / (frameCount < 12 ? 2 : 1);
			break;
		case 3:
			if (r < 14)
				for (int i = 0; i < 4; i++)
					sequence[i] = 0;
			else if (r < 18)
				sequence[0] = 5;
			else
				for(int i = 0; i < 4; i++)
					sequence[i] = i + 1;
			break;
		default:
			sequence[0] = 0;
			break;
		}
	}

	/** Shows the ending once the time is up. */
	private void showEnding()
	{
		// replayPending makes the next select in state 6 replay the round, and clearing timeUp
		// means the ending starts only once.
		replayPending = true;
		select(4);
		targetMotion[8] = 0;
		timeUp = false;
	}
	
	/**
	 * Draws the stage.
	 * @param showPanel Show the dialog box.
	 */
	public void drawScene(boolean showPanel)
	{
		/* Locals. */
		int sceneX = 0;
		int sceneY = 0;
		int backgroundEnd = 0;
		/* Vertical offset of the background. */
		int horizon = headSprite.getImageHeight() - view.getHeight();
		horizon = horizon - (horizon >> 2);
		int segmentWidth = (541 * scale) >> 16;
		int sceneWidth = (2002 * scale) >> 16;
		
		/* Paint the background. */
		if (tailSprite == null)
		{
			view.drawSprite(headSprite, sceneMotion[0] >> 16, (sceneMotion[1] >> 16) - horizon);
			backgroundEnd = (sceneMotion[0] >> 16) + headSprite.getImageWidth();
		} else
		{
			// With two sheets the tail's right edge is at sceneWidth - segmentWidth * (2 -
			// variant) from the scene origin and the head's right edge one segment to its left; a
			// higher variant moves both right.
			view.drawSprite(headSprite, (sceneMotion[0] >> 16) +
				sceneWidth - segmentWidth * (3 - variant) - 
				headSprite.getImageWidth(), (sceneMotion[1] >> 16) - horizon);
			view.drawSprite(tailSprite, (sceneMotion[0] >> 16) +
				sceneWidth - segmentWidth * (2 - variant) -
				tailSprite.getImageWidth(), (sceneMotion[1] >> 16) - horizon);
			// The tail width cancels, so the background ends at the tail's right edge.
			backgroundEnd = (sceneMotion[0] >> 16) + sceneWidth - 
				segmentWidth * (2 - variant) - tailSprite.getImageWidth() + 
				tailSprite.getImageWidth();
		}
		
		/* Fill the area right of the background. */
		if (backgroundEnd < view.getWidth())
		{
			// Any gap to the right of the background is filled with a flat colour.
			view.setRgb(113, 61, 43);
			view.fillClipped(backgroundEnd, 0, view.getWidth(), view.getHeight());    
		}
		
		/* Daytime decoration. */
		int part = partOfDay();
		// The daytime sheet is drawn only in parts 1 and 2 of the day and for variants 0 and 1, at
		// the shadowMotion position.
		if ((part == 1 || part == 2) && variant < 2)
		{
			TileSheet daytimeSprite = assets.getSheet(26);
			if (daytimeSprite != null)
				view.drawSprite(daytimeSprite, (sceneMotion[0] & 0xffff0000) + 
					(shadowMotion[0] & 0xffff0000) >> 16,
					 ((sceneMotion[1] & 0xffff0000) + 
					(shadowMotion[1] & 0xffff0000) >> 16) - scrollOffset);
		}

		/* Draw the three markers. */
		if (markerSprite != null)
		{
			sceneX = sceneMotion[0] & 0xffff0000;
			sceneY = sceneMotion[1] & 0xffff0000;
			// Each marker uses its own column of the three-frame sheet.
			view.drawSpriteFrame(markerSprite, sceneX + 
				(leftMotion[0] & 0xffff0000) >> 16, (sceneY + 
				(leftMotion[1] & 0xffff0000) >> 16) - 
				scrollOffset, 0, 0);
			view.drawSpriteFrame(markerSprite, sceneX + 
				(middleMotion[0] & 0xffff0000) >> 16, (sceneY + 
				(middleMotion[1] & 0xffff0000) >> 16) - 
				scrollOffset, 1, 0);
			view.drawSpriteFrame(markerSprite, sceneX + 
				(rightMotion[0] & 0xffff0000) >> 16, (sceneY + 
				(rightMotion[1] & 0xffff0000) >> 16) - 
				scrollOffset, 2, 0);
		}
		if(bodySprite != null)
			view.drawSpriteFrame(bodySprite, (sceneMotion[0] & 0xffff0000) + 
				(yodaMotion[0] & 0xffff0000) >> 16,
				((sceneMotion[1] & 0xffff0000) + 
				(yodaMotion[1] & 0xffff0000) >> 16) - scrollOffset, 0, 0);
		int column;
		int row;
		if(targetSprite != null)
		{
			// The current sequence entry is split into a column and row; for example, entry 5 on a
			// 3-column sheet is column 2, row 1.
			column = sequence[targetMotion[8]] % targetSprite.getColumns();
			row = sequence[targetMotion[8]] / targetSprite.getColumns();
			view.drawSpriteFrame(targetSprite, (sceneMotion[0] & 0xffff0000) +
				(yodaMotion[0] & 0xffff0000) +
				(targetMotion[0] & 0xffff0000) >> 16,
				((sceneMotion[1] & 0xffff0000) + 
				(yodaMotion[1] & 0xffff0000) +
				(targetMotion[1] & 0xffff0000) >> 16) -
				scrollOffset, column, row);
		}
		
		/* Draw the effect sprite. */
		if(effectSprite != null)
		{
			column = frame % effectSprite.getColumns();
			row = frame / effectSprite.getColumns();
			view.drawSpriteFrame(effectSprite, (sceneMotion[0] & 0xffff0000) +
				(yodaMotion[0] & 0xffff0000) +
				(targetMotion[0] & 0xffff0000) +
				(extraOffset[0] & 0xffff0000) >> 16,
				((sceneMotion[1] & 0xffff0000) +
				(yodaMotion[1] & 0xffff0000) +
				(targetMotion[1] & 0xffff0000) +
				(extraOffset[1] & 0xffff0000) >> 16) -
				scrollOffset, column, row);
		}
        
		/* Paint the dialog as needed. */
		if(showPanel)
			drawPanel();
	
	}
	
	/**
	 * Draws a loading bar.
	 * @param percent The percentage of loading completed.
	 */
	public static void drawProgress(int percent)
	{
		int rowHeight = font.getLineHeight() + 3;
		int top = view.getHeight() - rowHeight;
		int screenWidth = view.getWidth();
		view.setColor(0xffffff);
		view.drawRect(0, top, screenWidth, rowHeight);
		view.setRgb(102, 51, 51);
		// The fill grows with percent inside a 1 pixel border; for example, 50 percent on a 240
		// pixel view fills (238 * 50) / 100 = 119 pixels.
		view.fillClipped(1, top + 1, ((screenWidth - 2) * percent) / 100, rowHeight - 2);
		font.drawText(view, assets.getText(7), view.getWidth() >> 1, top + 3, TextRenderer.ANCHOR_CENTER);
	}
	
	/**
	 * Draws the bevel behind a menu.
	 */
	public static void drawMenuBevel(int rowCount, Rect menuBounds)
	{
		int menuHeight = measureMenu(rowCount);
		// The bevel is anchored to the bottom right corner and sized to the menu's width and
		// measured height, plus padding on each side.
		view.drawBevel(view.getWidth() - menuBounds.width - margin -
			(padding << 1), view.getHeight() - menuHeight -
			margin - (padding << 1), menuBounds.width + (padding << 1),
			menuHeight + (padding << 1) - 2, ClipRenderer.packRgb(0xff, 0xc0, 0x80), false);
	}
	
	/** Draws a box with a title bar above it.	*/
	public static void drawLabel(int left, int top, int width, int height, int labelId, String labelText)
	{
		// The title bar sits above the box and is one line plus padding tall; with labelId -1 the
		// given text is drawn, otherwise the resource text with no-break spaces turned into plain
		// spaces.
		view.drawBevel(left - padding, top - padding, width +
			(padding << 1), height +
			(padding << 1), ClipRenderer.packRgb(0xff, 0xc0, 0x80), false);
		view.drawBevel(left - padding, top - padding * 3 -
			font.getLineHeight(), width +
			(padding << 1), font.getLineHeight() + (padding << 1),
			ClipRenderer.packRgb(0xff, 0xc0, 0x80), false);
		if (labelId == -1)
		{
			font.drawText(view, labelText,
				left + ((width + padding) >> 1), top - (padding << 1) -
				font.getLineHeight(), TextRenderer.ANCHOR_CENTER);
		}
		else
		{
			String chosenLabel = assets.getText(labelId).replace('\u00A0', ' ');
			font.drawText(view, chosenLabel,
				left + ((width + padding) >> 1), top - (padding << 1) -
				font.getLineHeight(), TextRenderer.ANCHOR_CENTER);
		}
	}

	/** Paints the frame of a text page with its scroll bar column. */
	public static void drawPageFrame()
	{
		// Three bevels make a title bar across the top, the text area, and a 12 pixel column on
		// the right; the text area matches the hintBox bounds set in onLoaded.
		int barHeight = font.getLineHeight() + padding * 2;
		int xRight = view.getWidth() - 10 - padding * 2 - 2;
		view.drawBevel(0, 0, view.getWidth(), barHeight,
			ClipRenderer.packRgb(0xff, 0xc0, 0x80), false);
		view.drawBevel(0, font.getLineHeight() + padding * 2,
			xRight + padding * 2, view.getHeight() - barHeight,
			ClipRenderer.packRgb(0xff, 0xc0, 0x80), false);
		view.drawBevel(xRight + padding * 2,
			font.getLineHeight() + padding * 2, 12, view.getHeight() -
			barHeight, ClipRenderer.packRgb(0xff, 0xc0, 0x80), false);
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onRender()
	{
		if (canvas.getLoadProgress() < 100)
		{
			view.setRgb(255, 204, 102);
			view.fillClipped(0, 0, view.getWidth(), view.getHeight());
			drawProgress(canvas.getLoadProgress());
			return;
		}
		// States 0 and 8 draw nothing once loading is done.
		if (getHistory(0) != 0 && getHistory(0) != 8)
		{
			font.setColor(ClipRenderer.packRgb(0x33, 0x66, 0xcc));
			// The menu states draw the scene with the message panel under their menu, and the
			// animated states draw the scene alone.
			switch (getHistory(0))
			{
			case 12:
				drawScene(true);
				drawMenuBevel(mainMenu.count, mainMenu.bounds);
				mainMenu.paint();
				break;
			case 17:
				drawScene(true);
				drawMenuBevel(optionsMenu.count, optionsMenu.bounds);
				optionsMenu.paint();
				break;
			case 9:
				drawPageFrame();
				font.drawText(view, assets.getText(8), view.getWidth() >> 1,
					padding, TextRenderer.ANCHOR_CENTER);
				hintBox.paint();
				break;
			case 19:
				drawPageFrame();
				font.drawText(view, assets.getText(14), view.getWidth() >> 1,
					padding, TextRenderer.ANCHOR_CENTER);
				hintBox.paint();
				break;
				case 1:
					this.view.setRgb(255, 255, 255);
					this.view.fillClipped(0, 0, this.view.getWidth(), this.view.getHeight());
					this.view.drawSpriteCentered(this.assets.getSheet(27));
					break;
				case 2:
					TileSheet sprite = this.assets.getSheet(29);
					TileSheet sprite2 = this.assets.getSheet(28);
					int w = sprite.getImageWidth();
					int w2 = sprite2.getImageWidth();
					int h = sprite.getImageHeight();
					int h2 = sprite2.getImageHeight();
					this.view.setRgb(255, 255, 255);
					this.view.fillClipped(0, 0, this.view.getWidth(), this.view.getHeight());
					// Sheet 28 is centered in the top half of the view and sheet 29 in the bottom
					// half.
					this.view.drawSprite(this.assets.getSheet(28), 
						this.view.getWidth() - w2 >> 1, (this.view.getHeight() >> 1) - h2 
						>> 1);
					this.view.drawSprite(this.assets.getSheet(29),
						this.view.getWidth() - w >> 1,
						((this.view.getHeight() >> 1) - h >> 1) +
						 (this.view.getHeight() >> 1));
					break;
			case 5:
			case 4:
			case 3:
			case 7:
				this.drawScene(false);
				break;
			case 10:
				this.drawScene(false);
				drawLabel(this.exitMenu.bounds.x, this.exitMenu.bounds.y, this.exitMenu.bounds.width, this.exitMenu.bounds.height, 20, null);
				this.exitMenu.paint();
				break;
			default:
				this.drawScene(true);
				break;
			}
			// The font colour goes back to white after each frame.
			font.setColor(0xffffff);
		}
	}
	
	/**
	 * Returns the height of a menu with the given number of rows.
	 * @param rows The number of rows.
	 */
	public static int measureMenu(int rows)
	{
		// The height is one line plus 2 pixels per row, capped to the space left under the
		// two-line panel. Example: line height 12, 6 rows, a 208 pixel view with margin 0 and
		// padding 2 gives min(84, 208 - 8 - 24) = 84.
		return Math.min((font.getLineHeight() + 2) * rows, view.getHeight() - (margin << 1) -(padding << 2) - (font.getLineHeight() << 1));
	}

	/** Builds the options menu. */
	public static void buildOptionsMenu()
	{
		/* Default option set. */
		boolean canMusic = false;
		boolean canSfx = false;
		int optionCount = 2;

		/* Audio options are shown if the sounds exist. */
		if (canvas.hasSound())
		{
			// Each audio item is added only when the canvas has sound and its sound id is not -1,
			// so the menu has 2 to 4 items.
			if (assets.getSoundId(4) != -1)
			{
				optionCount++;
				canMusic = true;
			}
			if (assets.getSoundId(1) != -1)
			{
				optionCount++;
				canSfx = true;
			}
		}
		
		int menuHeight = measureMenu(optionCount);
		optionsMenu.init(optionCount, font, new Rect(
			view.getWidth() -
			(margin + padding), view.getHeight() -
			menuHeight - margin - padding, -1, menuHeight), view);
		optionsMenu.addItem(assets.getText(14), 14, null);
		if (optionCount > 2)
		{
			if (canMusic)
				optionsMenu.addItem(assets.getText(musicOn ? 15 : 16), musicOn ? 15 : 16, null);
			if (canSfx)
				optionsMenu.addItem(assets.getText(sfxOn ? 17 : 18),
					sfxOn ? 17 : 18, null);
		}
		optionsMenu.addItem(assets.getText(19), 19, null);
		optionsMenu.wrap = true;
		optionsMenu.highlightColor = ClipRenderer.packRgb(0xff, 0xff, 0xff);
		optionsMenu.alignment = TextRenderer.ANCHOR_RIGHT;
	}

	/**
	 * Called when a resource group has been loaded.
	 * @param loader The originating loader.
	 * @param group The loaded group.
	 */
	public void onLoaded(ResourceLoader loader, int group) 
	{
		if (loader == assets)
		{
			view.invalidate(0, 0, view.getWidth(), view.getHeight());
			if(group == 0)
			{
				// The hint text area sits below the title bar drawn by drawPageFrame and to the
				// left of its scroll column.
				hintBox.bounds.set(padding, font.getLineHeight() + padding * 3,
					view.getWidth() - 10 - padding * 2 - 2,
					view.getHeight() - (font.getLineHeight() + padding * 4));
				hintBox.offset = 0;
				hintBox.padding = 10;
				hintBox.layout(assets.getText(3), font, view);
				// Settings are read here, before state 1 starts the splash sequence.
				loadSettings(loadRecord());
				select(1);
			} else if(group == 1)
				canvas.setStatus(assets.getText(5), assets.getText(13));
			else if(group == 2)
			{ 
				int barHeight;

				/* Main Menu widget. */
				barHeight = measureMenu(6);
				// Main menu ids equal their text ids, 8 to 13, which onKeyPressed switches on.
				mainMenu.init(6, font, new Rect(view.getWidth() -
					(margin + padding), view.getHeight() - barHeight -
					margin - padding, -1, barHeight), view);   
				mainMenu.addItem(assets.getText(8), 8, null);
				mainMenu.addItem(assets.getText(9), 9, null);
				mainMenu.addItem(assets.getText(10), 10, null);
				mainMenu.addItem(assets.getText(11), 11, null);
				mainMenu.addItem(assets.getText(12), 12, null);
				mainMenu.addItem(assets.getText(13), 13, null);
				mainMenu.wrap = true;
				mainMenu.highlightColor = ClipRenderer.packRgb(0xff, 0xff, 0xff);
				mainMenu.alignment = TextRenderer.ANCHOR_RIGHT;

				/* Exit confirmation dialog. */
				barHeight = measureMenu(2);
				
				/* The dialog is as wide as its title. */
				int barWidth = font.stringWidth(assets.getText(20)); 

				exitMenu.init(2, font, new Rect(0, 0, barWidth,
					barHeight), view);
				exitMenu.addItem(assets.getText(21), 21, null);
				exitMenu.addItem(assets.getText(22), 22, null);
				exitMenu.wrap = true;
				exitMenu.highlightColor = ClipRenderer.packRgb(0xff, 0xff, 0xff);
				exitMenu.alignment = TextRenderer.ANCHOR_LEFT;
				exitMenu.bounds.x = (view.getWidth() - exitMenu.bounds.width) >> 1;
				// The dialog is centered vertically together with the title bar that drawLabel
				// places above it.
				exitMenu.bounds.y = (view.getHeight() - (exitMenu.bounds.height - (font.getLineHeight() + (padding << 1)))) >> 1;

				/* The message box shows two lines. */
				messageBox.bounds.set(margin + padding,
					margin + padding, view.getWidth() -
					((margin + padding) << 1), font.getLineHeight() << 1);
				messageBox.padding = 0;
				// longDescriptions is set when any of texts 23 to 34 needs more than two lines.
				// The menus then show text 8 instead of a description for each item.
				for (int i = 0; i < 12; i++)
				{
					messageBox.layout(assets.getText(23 + i), font, view);
					if (messageBox.lineCount > 2)
					{
						longDescriptions = true;
						break;
					}
				}

				// scrollOffset is three quarters of how far the 866 unit scene height exceeds the
				// view, and sprites other than the background are drawn that many pixels higher.
				// Example at scale 0x10000 on a 320 pixel view: 546 - 136 = 410.
				scrollOffset = (((866 * scale)) >> 16) - view.getHeight();
				scrollOffset -= scrollOffset >> 2;
				// Selecting state 3 from state 8 makes onSelectionChanged choose and load the
				// first stage.
				select(3);
			}
			else
				if (getHistory(0) == 11)
					removeFront();
		}
	}

	/** Returns the minute, hour, day of month or month for index 0 to 3. */
	public int timeField(int index)
	{
		// Any index outside 0 to 3 returns 0.
		int i = 0;
		
		/* Handle installations which lack a calendar. */
		if (Calendar.getInstance() == null)
		{
			// Without a calendar the fields are worked out from the millisecond clock, shifted by
			// the optional TimeZone property in whole hours.
			long tempLong = System.currentTimeMillis();

			/* Optional time zone offset in hours. */
			String tempStr;
			if ((tempStr = getAppProperty("TimeZone")) != null)
				tempLong += (Integer.parseInt(tempStr)) * 3600000L;

			/* Normalize time. */
			long tempInt = tempLong / 31536000000L; // 1000 * 60 * 60 * 24 * 365
			// tempInt counts whole 365-day years since the epoch, and tempInt2 adds one extra day
			// for every four years, counted from the third; both are subtracted to leave the time
			// into the current year.
			long tempInt2 = ((tempInt + 2) >> 2);
			tempLong -= ((tempInt * 31536000000L) + (tempInt2 * 86400000)); // 1000 * 60 * 60 * 24 * 365
			if (tempLong < 0)
			{
				tempLong += 31536000000L;	// 1000 * 60 * 60 * 24 * 365
				tempInt--;
			}
			boolean last = false;
			if (tempInt2 == ((tempInt + 2) << 2))
				last = true;
			long[] monthLengths = 
			{
				// January has 31 days.
				31 * 86400000L, 
				28 * 86400000L, 
				31 * 86400000L, 
				30 * 86400000L,
				31 * 86400000L, 
				30 * 86400000L, 
				31 * 86400000L, 
				31 * 86400000L,
				30 * 86400000L, 
				31 * 86400000L, 
				30 * 86400000L, 
				31 * 86400000L
			};
			if (last)
				monthLengths[1] = 29 * 86400000L;
			int month;
			// Whole months are removed until the remainder fits in the current one, leaving a
			// 0-based month; the remainder then gives the 1-based day, the hour and the minute.
			for (month = 0; tempLong > monthLengths[month]; month++)
				tempLong -= monthLengths[month];
			if (index == 3)
				return month;	// January is zero.
			tempInt = tempLong / 86400000;	// 1000 * 60 * 60 * 24
			if (index == 2)
				return (int) tempInt + 1;
			tempLong -= (tempInt * 86400000);	// 1000 * 60 * 60 * 24
			tempInt2 = tempLong / 3600000;	// 1000 * 60 * 60
			if (index == 1)
				return (int) tempInt2;
			tempLong -= (tempInt2 * 3600000);	// 1000 * 60 * 60
			tempInt = tempLong / 60000;	// 1000 * 60
			if (index == 0)
				return (int)tempInt;
		}

		/* Use the calendar. */
		if (index == 0)
			i = Calendar.getInstance().get(Calendar.MINUTE);
		else if (index == 1)
			i = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		else if (index == 2)
			i = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		else if (index == 3)
			i = Calendar.getInstance().get(Calendar.MONTH);
		return i;
	}
	
	/** Restores and saves the default settings. */
	public void resetSettings()
	{
		// saveKey is the fixed value loadSettings checks before it accepts a record; dayOffset
		// gives a random start to the daily text cycle and to pickLevel's seed.
		saveKey = -1091588081;
		musicOn = true;
		sfxOn = true;
		startDay = timeField(2); // Day of month
		dayOffset = randomInt(31);
		// The defaults are written back at once.
		saveRecord(saveSettings());
	}

	/** Loads the settings. */
	public void loadSettings(byte[] record)
	{
		// A missing record gets defaults, which are also saved.
		if (record == null)
		{
			resetSettings();
			return;
		}

		/* Read audio settings and date. */
		ByteArrayInputStream bais = new ByteArrayInputStream(record);
		DataInputStream dis = new DataInputStream(bais);
		try
		{
			// Fields are read in the order saveSettings writes them, and a record with a different
			// leading key is replaced by defaults; a read failure keeps the fields read before it.
			saveKey = dis.readInt();
			if (saveKey != -1091588081)
			{
				resetSettings();
				return;
			}
			musicOn = dis.readBoolean();
			sfxOn = dis.readBoolean();
			startDay = dis.readInt();
			dayOffset = dis.readInt();
		} catch (Exception e) { }
	}

	/** Stores the settings. */
	public static byte[] saveSettings()
	{
		/* Save audio settings and date. */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			// Record layout: key int, music boolean, sfx boolean, startDay int, dayOffset int, 14
			// bytes in all.
			dos.writeInt(saveKey);
			dos.writeBoolean(musicOn);
			dos.writeBoolean(sfxOn);
			dos.writeInt(startDay);
			dos.writeInt(dayOffset);
		} catch (Exception e) { }
		return baos.toByteArray();
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onEntryRemoved(int stateId)
	{
		switch (stateId)
		{
			// Leaving a text page frees its laid-out lines.
			case 9 :
			case 19 :
				hintBox.clearLines();
				break;
			case 2 :
				// Group 1, loaded when state 1 is entered, is freed when state 2 is left.
				assets.unloadGroup(1);
				break;
			case 11 :
				// Removing the loading state, which onLoaded does once a level group arrives, lets
				// enterState set up the state now on top.
				canvas.setStatus(assets.getText(5), assets.getText(13));
				enterState(getHistory(0));
				break;
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onSelectionChanged(int top, int previous)
	{
		view.invalidate(0, 0, view.getWidth(), view.getHeight());
		switch (top)
		{
		case 3:
			// Returning from the exit dialog with a confirmed exit quits; states 5, 6 and 12 make
			// the same check.
			if (previous == 10 && exitRequested)
				quit();
			else
			{
				// Each entry to state 3 refills the level timer for the current difficulty.
				levelTimer = 12000 * difficulty;
				messageBox.scrollIndex = 0;
				// From state 8, after the first load, or from the main menu, a stage is chosen and
				// loaded if needed.
				if (previous == 8 || previous == 12)
					chooseStage();
				else if (previous == 7)
				{
					// Returning from a replay, state 3 is set up and the scene is snapped to its
					// end point so it does not scroll in again.
					enterState(top);
					sceneMotion[0] = sceneMotion[2];
					sceneMotion[1] = sceneMotion[3];
					sceneMotion[4] = 0;
					sceneMotion[5] = 0;
					sceneMotion[6] = 0;
					sceneMotion[8] = 0;
					canvas.setStatus(assets.getText(5), assets.getText(13));
				} else
					canvas.setStatus(assets.getText(5), assets.getText(13));
			}
			break;
		case 4:
			enterState(top);
			break;
		case 1:
			/* Reset the state timer for the next user control. */
			stateTimer = 0;
			// State 1 starts loading group 1, which onEntryRemoved frees again when state 2 is
			// left.
			canvas.startLoading(assets, 1);
			break;
		case 2:
			/* Reset the state timer for the next user control. */
			stateTimer = 0;
			break;
		case 5:
			canvas.setStatus(assets.getText(5), assets.getText(13));
			// State 5 sets up its motion only when entered from state 6 or by the menu's replay.
			if (previous == 10 && exitRequested)
				quit();
			else if (previous == 6 || leaving)
				enterState(top);
			break;
		case 6:
			{
				if (previous == 10 && exitRequested)
					quit();
				else
				{
					int textId = 0;
					
					/* Choose the text to display. */
					int month = timeField(3);
					int day = timeField(2);
					// Texts come in blocks of 4 per level. Example: level 4 uses 39 to 42 for
					// replays, and in part 2 of the day gives 4 + 67 + 2 = 73.
					int levelBase = 4 * (level - 3);
					// After an ending, state 6 shows a random general text when randomInt(5)
					// returns 0, and otherwise one of the level's four replay texts.
					if (replayPending)
					{
						if (randomInt(5) == 0)
						{
							showMessage(assets.getText(165 + randomInt(91)), previous);
							textId = -1;
						}
						else
							textId = levelBase + (35 + randomInt(4));
					}
					else
					{
						boolean offHours = false;
						int hour = timeField(1);
						textId = levelBase + (67 + partOfDay());
						// For levels 4 and 7 the part 2 texts, 73 and 85, show only from hour 11
						// to 13, and the part 3 texts, 74 and 86, only from hour 17 to 19; at
						// other hours a replay text is used.
						if (textId == 73 || textId == 85)
							offHours = (hour < 11 || hour > 13);
						else if (textId == 74 || textId == 86)
							offHours = (hour < 17 || hour > 19);
						if (offHours)
							textId = (4 * (level - 3)) + 35 + randomInt(4);
					}
					// On the first choice since start, a few fixed month and day pairs, with the
					// month counted from zero, replace the text with one of texts 99 to 103.
					if (firstChoice)
					{
						/* Special texts on certain dates. */
						if (month == 3 && day == 19)
							textId = 102;
						else if (month == 4)
						{
							if (day == 19)
								textId = 100;
							else if (day == 25)
								textId = 101;
						}
						else if (month == 8 && day == 13)
							textId = 103;
						else if (month == 11 && day == 25)
							textId = 99;
						firstChoice = false;
					}
					if (textId != -1)
						showMessage(assets.getText(textId), previous);
					// Coming from the ending animation, a sound plays and enterState sets up the
					// state 6 scene.
					if (previous == 4)
					{
						if (canvas.hasSound() && sfxOn)
							canvas.playSound(assets.getSoundId(0));
						enterState(top);
					}
					canvas.setStatus(assets.getText(5), assets.getText(6));
				}
			}
			break;

		case 9:
			/* Start paging after long enough. */
			stateTimer = -3000;
			// With stateTimer at -3000, onUpdate's first scroll waits 4000 ms, and each later
			// scroll waits 1000 ms.
			hintBox.resetScroll();
			break;
		case 19:
			hintBox.layout(assets.getText(2), font, view);
			canvas.setStatus(assets.getText(5), assets.getText(6));
			hintBox.resetScroll();
			break;
		case 10:
			canvas.stopSound();
			// idleTimer at 20000 lets the music start again at once when a menu state is back on
			// top.
			idleTimer = 20000;
			canvas.setStatus(assets.getText(4), assets.getText(6));
			exitMenu.reset();
			break;
		case 17:
			buildOptionsMenu();
			canvas.setStatus(assets.getText(4), assets.getText(6));
			showMessage(assets.getText(longDescriptions ? 8 : 29), previous);
			break;
		case 14:
			showMessage(assets.getText(135), previous);
			canvas.setStatus(assets.getText(4), assets.getText(6));
			break;
		case 15:
			showMessage(assets.getText(136), previous);
			canvas.setStatus(assets.getText(4), assets.getText(6));
			break;
		case 18:
			break;
		case 13:
		{
			// The daily text is 104 plus the day distance and offset modulo 31; for example, day
			// 20, startDay 5 and dayOffset 10 give 25, so text 129.
			int days = Math.abs(timeField(2) - startDay) + dayOffset;
			showMessage(assets.getText(104 + (days % 31)), previous);
			canvas.setStatus(assets.getText(4), assets.getText(6));
		}
			break;
		case 20:
			showMessage(assets.getText(165 + randomInt(91)), previous);
			canvas.setStatus(assets.getText(4), assets.getText(6));
			break;
		case 16:
			// The sound plays only when coming from state 15 with effects on and music off: answer
			// 156 plays sound 1, and other answers play sound 2 or 3 on a draw from randomInt(2).
			int answer = 138 + randomInt(23);
			if (previous == 15 && canvas.hasSound() && sfxOn && !musicOn)
			{
				int sound;
				if (answer == 156)
					sound = 1;
				else
					sound = (randomInt(2) == 0) ? 2 : 3;
				canvas.playSound(assets.getSoundId(sound));
			}
			showMessage(assets.getText(answer), previous);
			break;	
		
		case 8:
			canvas.setStatus("", assets.getText(13));
			// State 8 loads group 2, whose onLoaded builds the menus and selects state 3.
			canvas.startLoading(assets, 2);
			break;
		case 12:
			if(previous == 10 && exitRequested)
			{
				quit();
				break;
			}
			mainMenu.reset();
			showMessage(assets.getText(longDescriptions ? 8 : 23), previous);
			canvas.setStatus(assets.getText(4), assets.getText(13));
			break;
		case 11:
			canvas.setStatus("", "");
			break;
		}
	}

	/** Lays out a message in the message box and pages it if it is too long. */
	private void showMessage(String text, int previous)
	{
		// Coming back from the pager, the message is already laid out and is left as it is; a
		// message longer than the panel pushes the pager.
		if (previous != 18)
		{
			view.invalidate(margin, margin, view.getWidth() -
				(margin << 1), (padding << 1) +
				(font.getLineHeight() << 1));
			messageBox.layout(text, font, view);
			if (messageBox.visibleLines < messageBox.lineCount)
				insertFront(18);
		}
	}
	
	/** Returns the part of the day: 1 from 6 to 11, 2 from 11 to 17, 3 from 17 to 22, else 0. */
	public int partOfDay()
	{
		// Hour 22 and later, or before 6, gives part 0.
		int time = timeField(1);
		int part = 0;
		if (time < 22 && time >= 6)
		{
			if (time < 11)
				part = 1;
			else if (time < 17)
				part = 2;
			else
				part = 3;
		}
		return part;
	}

	/** Plays the current scene again. */
	private void restartRound()
	{
		int copied = 0;
		boolean found = false;
		// select(4) sets up the ending animation again, and a pager pushed over it is removed.
		select(4);
		if(getHistory(0) == 18)
			removeFront();
		// State 4 is on top only when the level has an ending sheet; without one, enterState has
		// already moved on to state 6.
		if(getHistory(0) == 4)
		{
			// Entries from the -2 on stay in place and the frames before it are copied in reverse
			// to the front. Example: 0, 1, 2, -2 becomes 2, 1, 0, -2, so the replay plays the
			// ending backwards and stops at the -2.
			for(int i = 11; i >= 0; i--)
			{
				/* Move the frames after the end marker to the front. */
				if(found)
					sequenceCopy[copied++] = sequence[i];
				else		
				{
					if(sequence[i] == -2)
						found = true;
					sequenceCopy[i] = sequence[i];
				}
			}
			for(int i = 0; i < 12; i++)
				sequence[i] = sequenceCopy[i];
			targetMotion[8] = 0;
			if (level == 8)
			{
				// Level 8's markers fly back to their home points for the replay.
				moveMarker((byte) 0, (byte) 2);
				moveMarker((byte) 1, (byte) 2);
				moveMarker((byte) 2, (byte) 2);
			}
			select(7);
		}
		else
		{	
			select(3);
			insertFront(7);
			removeFront();
		}
		// replayPending is cleared, so the next select in state 6 moves on to state 5.
		replayPending = false;
	}
}

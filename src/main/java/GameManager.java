/*
 * Runs the game on a canvas. A worker thread repeats every 200 ms: it polls the keys into a
 * 32-slot ring of queued actions, advances a state machine selected by status, draws the frame and
 * flushes it. The states are menu, new game, new level with a story page, play, inventory,
 * automap, death and end of level. Rendering, map data, items and monsters are in View. Images and
 * sound come from GameEffects, and Settings saves and loads games. start() must be called to begin
 * the loop. Clearing animationThread through stop() or init() ends it after the current frame. The
 * midlet takes over whenever the menu is needed.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStoreException;

/**
 * The inherited key latch from getKeyStates and the off-screen buffer flushed by flushGraphics are
 * used by the loop below.
 */
class GameManager extends GameCanvas implements Runnable {

	/**
	 * Target length of one frame; run() waits out whatever part of it input, tick and draw did not
	 * use.
	 */
	static final int	MILLIS_PER_TICK				= 200;
	/**
	 * Slots 0 to STAND_INV-1 are the backpack, and slots STAND_INV to MAX_INV-1 are equipment
	 * slots with fixed roles enforced in the GM_INV case of tick().
	 */
	static final int	MAX_INV						= 16;
	static final int	STAND_INV					= 8;

	/**
	 * Compass values run clockwise, so turning is plus or minus one with wrap-around. NORTH lowers
	 * yMap, EAST raises xMap, SOUTH raises yMap and WEST lowers xMap.
	 */
	static final int 	NORTH 						= 0;
	static final int	EAST 						= 1;
	static final int	SOUTH 						= 2;
	static final int	WEST 						= 3;

	/**
	 * Action codes stored in gameAction. Zero is not an action, so an unwritten slot never matches
	 * any case.
	 */
	static final int	GM_UP 						= 1;
	static final int	GM_DOWN 					= 2;
	static final int	GM_LEFT 					= 3;
	static final int	GM_RIGHT 					= 4;
	static final int	GM_FIRE 					= 5;
	static final int	GM_LSIDE 					= 6;
	static final int	GM_RSIDE 					= 7;

	private final DarkHorde_Midlet midlet;
	public final GameEffects gameEffects;

	public Dictionary	dict;
	private Image splgfx;
	private Image invgfx;
	private Image inv2gfx;
	private Image bggfx;
	private Image menugfx;
	private Image tilegfx;

	public View				view;

	private int ticks=0;
	public int status;
	public int tempStatus;
	private int option;
	/**
	 * One flag per pause-menu entry; only true entries are drawn and can take the cursor in
	 * option. Entry 0 is changed through changeCont and cleared on death; entry 3 is cleared on
	 * death and at end of level and set again when a level starts.
	 */
	public boolean[] options=new boolean [8];
	private int gameWidth;
	private int gameHeight;
	private boolean redrawBG;
	private boolean redrawAll=false;
	private boolean availBG;
	/**
	 * A non-zero entry is a 1-based index into view.itemType and zero means empty. At end of level
	 * each entry briefly holds the item type itself instead (see tick).
	 */
	public byte []invItem=new byte [MAX_INV];
	/**
	 * Top-left pixel of each inventory slot, filled once by the constructor.
	 */
	private int invSquareXY[][]=new int [MAX_INV][2];
	private int invSquareSize;
	private int itemX;
	private int itemY;
	/**
	 * itemCurrent is the slot under the inventory cursor; itemSelect is the slot picked by the
	 * first fire press, or -1 when nothing is picked.
	 */
	private int itemCurrent;
	private int itemSelect;
	private boolean isGameOver=false;
	private volatile boolean isPaused = false;
	private volatile Thread animationThread = null;

	/**
	 * Shared by every text routine; fontHeight sets the line spacing for the story, menus and
	 * messages.
	 */
	private static final Font	GAME_FONT=Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	private static final int	fontHeight=GAME_FONT.getHeight();

	// queued key actions
	public byte[] gameAction = new byte[32];
	/**
	 * gameActionCount is the write index of the ring and gameActionCurrent is the read index.
	 * Writers pre-increment and mask with 0x1f, and readers do the same, so the ring is empty when
	 * the two are equal. Setting the count to the current index throws away queued input.
	 */
	public int gameActionCount;
	public int gameActionCurrent;

	/**
	 * Values of status; tick() and draw() both switch on them.
	 */
	public final int GM_MENU=0;
	public final int GM_NEW_GAME=1;
	public final int GM_PLAY=2;
	public final int GM_INV=3;
	public final int GM_DEAD=4;
	public final int GM_NEW_LEVEL=5;
	public final int GM_EOL=6;
	public final int GM_MAP=7;
	private boolean hasBeenShown=false;

	// temp stats
	public int xEnd;
	public int yEnd;
	public int xMap;
	public int yMap;
	public int direction;
	public int HP;
	public int maxHP;
	public int iDex;
	public int iAtt;
	public int iDef;
	public byte gameLevel;
	public int showText;
	public int textTimer;
	public boolean clearText;
	public boolean showItem;
	public boolean clearItem;
	public boolean clrInvTxt;
	public boolean showHP;
	public boolean showHand;
	public int iHit;
	public int iRecovery;
	/**
	 * One entry per side of the player, each holding the damage number and the number of frames it
	 * stays on screen. Index 0 is drawn above, 1 to the right, 2 below and 3 to the left of the
	 * base point.
	 */
	public int[][] showBlood=new int [4][2];
	public int compassDirec;
	public int rowBorder;
	public int colBorder;
	/**
	 * Indexed by item type minus one, eight entries per category row. Each value is added to
	 * Dictionary.TEXT_DEX in drawInv to pick the item's description string.
	 */
	public byte[] itemDsc={1, 2, 3, 0, 0, 0, 0, 0,
								4, 5, 6, 7, 0, 0, 0, 0,
								8, 9, 10, 0, 0, 0, 0, 0,
								11, 12, 13, 0, 0, 0, 0, 0,
								14, 15, 16, 17, 0, 0, 0, 0,
								18, 19, 0, 0, 0, 0, 0, 0,
								20, 0, 0, 0, 0, 0, 0, 0,
								21, 22, 0, 0, 0, 0, 0, 0,
								23, 24, 25, 26, 27, 28, 29, 0};
	public byte[] bStory;
	public String storyStr;
	public boolean bShowStory;
	public boolean bLoadQuik;
	public boolean bLoadGame;
	public boolean bEnd;

	public int c_startApp=0;
	public int c_pauseApp=0;
	public int c_hideNotify=0;
	public int c_showNotify=0;

	public int iLastKey=0;
	public boolean bFireHeld=false;

	/**
	 * Lays out the screen from the canvas size and precomputes the inventory slot positions, then
	 * resets into GM_NEW_GAME. The loop still has to be started with start().
	 */
	GameManager(final DarkHorde_Midlet dh, final GameEffects ge) {
		super(true);

		midlet = dh;
		gameEffects = ge;

		setFullScreenMode(true);
		tilegfx = gameEffects.getGfx("/1.png");

		// display
		gameWidth=getWidth();
		gameHeight=getHeight();
		// Screens 65 pixels high or less get no background panel, and the picked-up item icon goes
		// to the bottom-left corner.
		if (gameHeight<=65) {
			rowBorder=0;
			colBorder=0;
			itemX=0;
			itemY=gameHeight-12;
			availBG=false;
		} else {
			// Centres a 160x180 play area. For example, a 176x208 screen gives rowBorder
			// (208-180)>>1 = 14 and colBorder (176-160)>>1 = 8, which puts the item icon at
			// 140,166.
			rowBorder=(gameHeight-180)>>1;
			colBorder=(gameWidth-160)>>1;
			itemX=colBorder+132;
			itemY=rowBorder+8+144;
			availBG=true;
		}
		// inv
		invSquareSize=24;
		int invBorder = 4;
		if (!availBG) {
			invBorder = 0;
		}
		// Each pass fills one row of four slots: i<<1 and (i<<1)+1 are the two backpack columns,
		// and +8 and +9 are the two equipment columns. With the background, colBorder 8 and
		// rowBorder 14, row 0 sits at y 22 with x values 12, 40, 74 and 134, and each further row
		// is 28 pixels lower.
		for (int i=0; i<4; i++) {
			invSquareXY[i<<1][0]=colBorder+4;
			invSquareXY[i<<1][1]=rowBorder+invBorder+invBorder+((invSquareSize+invBorder)*i);
			invSquareXY[(i<<1)+1][0]=colBorder+4+(invSquareSize+invBorder);
			invSquareXY[(i<<1)+1][1]=rowBorder+invBorder+invBorder+((invSquareSize+invBorder)*i);
			invSquareXY[(i<<1)+8][0]=colBorder+10+(((invSquareSize+invBorder)<<1));
			invSquareXY[(i<<1)+8][1]=rowBorder+invBorder+invBorder+((invSquareSize+invBorder)*i);
			invSquareXY[(i<<1)+9][0]=availBG ? 98 : 62;
			invSquareXY[(i<<1)+9][0]+=colBorder+(invSquareSize+invBorder);
			invSquareXY[(i<<1)+9][1]=rowBorder+invBorder+invBorder+((invSquareSize+invBorder)*i);
		}
		// This is set only after the slot positions are computed, so the inventory keeps a top
		// edge of 0 while the 3D view and text move 5 pixels up.
		if (!availBG) {
			rowBorder=-5;
		}

		init(true, false);
	}

	/**
	 * Resets the flags and status for a fresh start or a load, and nulls animationThread so any
	 * loop still running exits. bLoadGame and bLoadQuik are read, then cleared, by the
	 * GM_NEW_LEVEL case.
	 */
	void init(boolean bNewGame, boolean bLQuik) {
		gameEffects.soundOn = midlet.soundOn;
		animationThread = null;
		isGameOver=false;
		isPaused = false;
		hasBeenShown=false;
		status=GM_NEW_GAME;
		ticks=0;
		gameEffects.lightsOn();
		bLoadQuik = bLQuik;
		bLoadGame=!bNewGame;
		gameActionCount = 0;
	    gameActionCurrent = 0;
	}

	void setupView() {
		// Two levels share each map: levels 1 and 2 use map 1, levels 3 and 4 use map 2, and level
		// 5 uses map 3.
		byte mapNum = (byte) ((gameLevel + 1) >> 1);

		// The view and its converted tile images are built only when view is null, which is the
		// case after GM_NEW_GAME and after each end of level; initLevel runs on every call.
		if (view == null) {
			int viewwidth = 160;
			int viewheight = 144;
			// Only a height of exactly 65 gets the reduced 96x70 view; other small heights keep
			// 160x144.
			if (gameHeight == 65) {
				viewwidth = 96;
				viewheight = 70;
			}

			view = new View (this, viewwidth, viewheight, colBorder, rowBorder);
			view.initTile();
			invgfx = gameEffects.getGfx("/i.png");
			inv2gfx = gameEffects.getGfx("/i2.png");
			bggfx = gameEffects.getGfx("/b.png");
			Image gamegfx;
			int tileOffset = 0;
			gamegfx = gameEffects.getGfx("/1.png");
			int[] floorGroup = new int[64 * 64];
			view.convertImage(0, gamegfx, floorGroup, 0<<6);
			Image gamegfx2 = null;
			// Up to level 3, tile groups 1 to 3 come from the first sheet at rows 1 to 3. Later
			// levels take them from rows 0 to 2 of the second sheet, because tileOffset is 1, and
			// turn on bigMon.
			if (gameLevel <= 3) {
				gamegfx2 = gameEffects.getGfx("/1.png");
			} else {
				gamegfx2 = gameEffects.getGfx("/2.png");
				tileOffset = 1;
				view.bigMon = true;
			}
			for (int i = 1; i < 4; i++) {
				view.convertImage(i, gamegfx2, floorGroup, (i - tileOffset) << 6);
			}
			view.setColorDepth();
			view.init();
		}
		view.initLevel(mapNum);
	}

	/**
	 * Sets continue-menu entry 0, moves the menu cursor to num and saves the flag. A
	 * RecordStoreException is swallowed, so the in-memory option still changes when the save
	 * fails.
	 */
	public void changeCont(int num, boolean onOff) {
		StringBuffer rms=new StringBuffer("DUNS");
		option=num;
		options[0]=onOff;
		try {
			Settings.setValue(Settings.GM_CONT, onOff, rms);
		} catch (RecordStoreException rse) {}
	}

	/**
	 * The frame loop of the thread made by start(). It keeps running only while it is still the
	 * thread in animationThread. Input, tick and draw run only when the canvas is visible, and
	 * tick is skipped while paused so the menu overlay still redraws.
	 */
	public void run() {
        long startTime;
        Thread self = Thread.currentThread ();
        try {
			// Comparing against the field lets stop() or a new start() end this loop without
			// interrupting it; the old thread finishes its current frame and returns.
			while (self == animationThread) {
				startTime = System.currentTimeMillis ();
				if (isShown ()) {
					input ();
					if (!isPaused) {
						tick ();
					}
					draw ();

					flushGraphics ();
				}

				// sleep for the rest of the tick
				long elapsed;
				elapsed = System.currentTimeMillis () - startTime;

				// Waiting on this monitor for the rest of the 200 ms gives a steady tick rate. A
				// frame that overruns only yields, so the game slows down instead of catching up.
				if (elapsed < MILLIS_PER_TICK) {
					synchronized (this) {
						this.wait (MILLIS_PER_TICK - elapsed);
					}
				}
				else
					Thread.yield ();
			}
		}
		catch (InterruptedException ie) {
		}
	}

	/**
	 * Turns latched key states into queued actions once per frame. Direction keys queue one action
	 * for each frame they are held, so holding them repeats. Fire is queued only on the press
	 * edge. While paused on screen, up and down move the menu cursor and the other direction keys
	 * are ignored.
	 */
	public void input() {
		int keyState = getKeyStates();
		// The condition !isPaused || !isShown() lets gameplay keys through unless the pause menu
		// is actually on screen.
		if ((keyState & LEFT_PRESSED) != 0 && (!isPaused || !isShown())) {
			gameAction[++gameActionCount & 0x1f] = GM_LEFT;
		}
		if ((keyState & RIGHT_PRESSED) != 0 && (!isPaused || !isShown())) {
			gameAction[++gameActionCount & 0x1f] = GM_RIGHT;
		}
		if ((keyState & UP_PRESSED) != 0) {
			// Steps backwards to the previous enabled entry, wrapping at both ends and giving up
			// after options.length steps. For example, from option 2 with only entries 0 and 3
			// enabled, it checks 1, which is off, then stops at 0.
			if (isPaused && isShown()) {
				option--;
                for (int i = 0; i < options.length; i++) {
					if (option < 0) {
						option = options.length - 1;
					}
					if (option >= options.length) {
						option = 0;
					}
					if (options[option]) {
						break;
					}
					option--;
                }
			} else {
				gameAction[++gameActionCount & 0x1f] = GM_UP;
			}
		}
		if ((keyState & DOWN_PRESSED) != 0) {
			if (isPaused && isShown()) {
				option++;
                for (int i = 0; i < options.length; i++) {
					if (option < 0) {
						option = options.length - 1;
					}
					if (option >= options.length) {
						option = 0;
					}
					if (options[option]) {
						break;
					}
					option++;
				}
			} else {
				gameAction[++gameActionCount & 0x1f] = GM_DOWN;
			}
		}
		// bFireHeld stays true until fire is released, so a held button attacks or selects only
		// once.
		if ((keyState & FIRE_PRESSED) != 0) {
			if (!bFireHeld) {
				gameAction[++gameActionCount & 0x1f] = GM_FIRE;
			}
			bFireHeld = true;
		} else {
			bFireHeld = false;
		}
		if ((keyState & GAME_A_PRESSED) != 0 && (!isPaused || !isShown())) {
			gameAction[++gameActionCount & 0x1f] = GM_LSIDE;
		}
		if ((keyState & GAME_B_PRESSED) != 0 && (!isPaused || !isShown())) {
			gameAction[++gameActionCount & 0x1f] = GM_RSIDE;
		}
		// Game key C cycles play, inventory, map and back to play. Leaving the inventory or the
		// map discards queued actions, and ticks is reset because the map screen uses it as a
		// frame counter.
		if ((keyState & GAME_C_PRESSED) != 0 && (!isPaused || !isShown())) {
			if (status == GM_PLAY) {
				itemSelect = -1;
				itemCurrent = 0;
				status = GM_INV;
			}
			else
			if (status == GM_INV) {
				status = GM_MAP;
				ticks = 0;
				gameActionCount = gameActionCurrent;
			}
			else
			if (status == GM_MAP) {
				status = GM_PLAY;
				ticks = 0;
				gameActionCount = gameActionCurrent;
			}
		}
		// Wraps the write index into 0..31 so tick() can compare it directly with the masked read
		// index; more than 31 unread actions would overwrite the oldest.
		gameActionCount &= 0x1f;
    }

    /**
     * A new thread is made on every call; any earlier one stops at its next loop check because it
     * is no longer animationThread.
     */
    public synchronized void start() {
        animationThread = new Thread (this);
        animationThread.start();
    }

	/**
	 * Only clears the field; the running thread notices at the end of its current frame.
	 */
	public synchronized void stop() {
		animationThread = null;
	}

	/**
	 * Stops game logic while run() keeps drawing, which shows the option overlay in draw().
	 */
	public void pause() {
		synchronized (this) {
			isPaused = true;
		}
	}

	public synchronized boolean isPaused () {
		return isPaused;
	}

	/**
	 * Also resumes GameEffects, so game logic and effects start again together.
	 */
	public void resume() {
		synchronized (this) {
			isPaused = false;
		}

		gameEffects.resume();
	}

	/**
	 * super(true) suppresses key events for game-action keys, so this callback handles the other
	 * keys. It leaves the loop and opens the midlet menu, offering continue only while a game is
	 * in progress (not in menu, new game or dead states).
	 */
	public void keyPressed(int keyCode) {
		stop();
		midlet.hordeCanvasMenu(options[0], (status!=GM_MENU && status!=GM_NEW_GAME && status!=GM_DEAD));
	}

	/**
	 * Applies a monster hit: m is compared with the player's facing to choose the blood marker, iA
	 * is the attack, iT is how many frames the marker shows and iDef2 is passed as the attacker
	 * value to calcHit. An attack of 0 skips the damage roll.
	 */
	public void manHit(int m, int iA, int iT, int iDef2) {
		int iD=iA;
		if (iD!=0) {
			iD=calcHit(iA, iDef2, iDef, 10, false, true);
		}
		HP-=iD;
		showHP=true;
		// Death happens only when HP goes below zero, so exactly 0 HP survives. Continue and menu
		// entry 3 are turned off, and the GM_DEAD animation starts.
		if (HP<0) {
			HP=0;
			changeCont(1, false);
			options[3]=false;
			status=GM_DEAD;
			ticks=0;
		}
		// Gives the side relative to facing, and each case stores the marker on the opposite
		// index. For example, m 3 with direction 1 gives 2, which is SOUTH, and fills
		// showBlood[0].
		int hitDirec=(m-direction)&0x03;
		switch (hitDirec) {
			case NORTH: {
				showBlood[2][0]=iD;
				showBlood[2][1]=iT;
			}
			break;
			case EAST: {
				showBlood[3][0]=iD;
				showBlood[3][1]=iT;
			}
			break;
			case SOUTH: {
				showBlood[0][0]=iD;
				showBlood[0][1]=iT;
			}
			break;
			case WEST: {
				showBlood[1][0]=iD;
				showBlood[1][1]=iT;
			}
			break;
		}
		if (iD>0)
			gameEffects.playHit();
	}

	/**
	 * Rolls damage as Util.getRandomInt(iAt, iA - iD + iAt), clamped at zero. With no scroll
	 * active, an attack of 12 against a defence of 5 rolls between 0 and 7. Scroll 2 on a player
	 * attack adds a floor of half the margin, giving 3 to 10. Scroll 1 on a monster hit raises the
	 * defence by half.
	 */
	public int calcHit(int iA, int iAttacker, int iDefender, int iType, boolean bPlaya, boolean bNmon) {
		int iAt=0;
		if (bPlaya && view.scrolls[2]>0) {
			iAt=(iA-iDefender)>>1;
		}
		int iD=iDefender;
		if (bNmon && view.scrolls[1]>0) {
			iD+=(iD>>1);
		}
		// If the defence meets or beats the attack, the upper bound falls below the lower one; any
		// negative result is then clamped to 0.
		iA=Util.getRandomInt(iAt, iA-iD+iAt);
		if (iA<0) {
			iA=0;
		}

		return iA;
	}

	/**
	 * Decodes one-, two- and three-byte UTF-8 sequences into chars, so the result is never longer
	 * than the input. Zero bytes from an unfilled story buffer decode as NUL characters.
	 */
	String fromUTF8(byte[] bb) {
		int	nb = bb.length;
		char [] res = new char [nb];

		int o=0;
		for (int i=0; i<nb; i++) {
			int	c = bb[i] & 0xFF;
			if (c<0x80) {
				;
			} else if (c<0xE0) {
				// The continuation bytes are consumed by advancing i inside the expression, so the
				// loop resumes at the next lead byte.
				c=((c&0x1F)<<6) | (bb[++i] & 0x3F);
			} else {
				c=((c&0x0F)<<12) | ((bb[++i] & 0x3F)<<6) | (bb[++i] & 0x3F);
				// U+FEFF is dropped and writes nothing to res.
				if (c==0xFEFF) {	// skip byte order mark
					continue;
				}
			}
			res[o++] = (char) c;
		}

		return new String(res, 0, o);
	}

	//------------------------------------------------------------
	private void tick() {
		// Advances one frame of game logic for the current status. Cases queue or consume actions
		// from the gameAction ring and may change status, which the next draw() then shows.
		switch (status) {
			// Ends the loop and shows the midlet menu without the continue option.
			case GM_MENU: {
				stop();
				options[0] = false;
				midlet.hordeCanvasMenu(false, false);
			}
			break;

			// Starting values: level 1, empty inventory, 32 of 63 HP, dexterity 10, defence 5 and
			// attack 6. The level itself is built in GM_NEW_LEVEL.
			case GM_NEW_GAME: {
				view = null;
				menugfx = null;
				gameLevel = 1;
				for (int i = 0; i < MAX_INV; i++) {
					invItem[i] = 0;
				}
				HP = 32;
				maxHP = 63;
				iDex = 10;
				iDef = 5;
				iAtt = 6;
				status=GM_NEW_LEVEL;
				gameActionCount = 0;
				gameActionCurrent = 0;
				ticks = 0;
			}
			break;

			// Handles at most one queued action per frame, then updates doors, line of sight and
			// monster AI on every play frame, even with no input.
			case GM_PLAY: {
				int xMapStart=xMap;
				int yMapStart=yMap;
				int xMapPre=xMap;
				int yMapPre=yMap;
				if (iRecovery>0) {
					iRecovery--;
				}
				// Only one action is read per tick, so fast input queues up in the ring and plays
				// out over several frames.
				if (gameActionCurrent!=gameActionCount) {
					gameActionCurrent=(gameActionCurrent + 1) & 31;
					// Moves are relative to facing. For example, facing EAST, GM_UP raises xMap,
					// GM_DOWN lowers it, GM_LSIDE lowers yMap and GM_RSIDE raises it.
					if (gameAction[gameActionCurrent] == GM_UP) {
						if (direction==NORTH) {
							yMapPre--;
						} else if (direction==EAST) {
							xMapPre++;
						} else if (direction==SOUTH) {
							yMapPre++;
						} else if (direction==WEST) {
							xMapPre--;
						}
					}
					if (gameAction[gameActionCurrent] == GM_DOWN) {
						if (direction==NORTH) {
							yMapPre++;
						} else if (direction==EAST) {
							xMapPre--;
						} else if (direction==SOUTH) {
							yMapPre--;
						} else if (direction==WEST) {
							xMapPre++;
						}
					}
					if (gameAction[gameActionCurrent] == GM_LSIDE) {
						if (direction==NORTH) {
							xMapPre--;
						} else if (direction==EAST) {
							yMapPre--;
						} else if (direction==SOUTH) {
							xMapPre++;
						} else if (direction==WEST) {
							yMapPre++;
						}
					}
					if (gameAction[gameActionCurrent] == GM_RSIDE) {
						if (direction==NORTH) {
							xMapPre++;
						} else if (direction==EAST) {
							yMapPre++;
						} else if (direction==SOUTH) {
							xMapPre--;
						} else if (direction==WEST) {
							yMapPre--;
						}
					}
					// The move is kept only when View reports no collision; a blocked step leaves
					// the position unchanged.
					if (xMap!=xMapPre || yMap!=yMapPre) {
						if (!view.moveCollision(xMapPre, yMapPre)) {
							xMap=xMapPre;
							yMap=yMapPre;
							showText=0;
						}
					}
					// Turning wraps, so NORTH turned left becomes WEST and WEST turned right
					// becomes NORTH.
					if (gameAction[gameActionCurrent] == GM_LEFT) {
						direction--;
						if (direction<NORTH) {
							direction=WEST;
						}
						showText=0;
					}
					if (gameAction[gameActionCurrent] == GM_RIGHT) {
						direction++;
						if (direction>WEST) {
							direction=NORTH;
						}
						showText=0;
					}
					// Fire acts on the square in front of the player.
					if (gameAction[gameActionCurrent] == GM_FIRE) {
						int iAX=xMap;
						int iAY=yMap;
						if (direction==NORTH) {
							iAY--;
						} else if (direction==EAST) {
							iAX++;
						} else if (direction==SOUTH) {
							iAY++;
						} else if (direction==WEST) {
							iAX--;
						}
						int iA=0;
						// During recovery iA stays 0, which matches neither branch below, so fire
						// does nothing until iRecovery reaches zero.
						if (iRecovery==0) {
							iA=view.attackMon(iAX, iAY, iAtt, iDex);
						}
						// A result of -1 from attackMon means there is nothing to hit, so fire
						// then tries the door, then special squares, and also refreshes the item
						// flag for the player's own square.
						if (iA==-1) {
							if (!view.doorOpenClose(iAX, iAY)) {
								showText=view.checkSpecial(xMap, yMap);
								if (showText!=0) {
									textTimer=30;
								}
								showItem = (view.mapItem [xMap][yMap]&0x01)!=0;
							}
						} else {
							// A swing starts a cooldown of iDex ticks, so a higher iDex means a
							// longer wait; equipment that lowers iDex shortens it.
							if (iRecovery<=0) {
								iHit=iA;
								iRecovery=iDex;
								gameEffects.playSwoosh();
							}
						}
					}
				}

 				// end of level
				if (xMap==xEnd && yMap==yEnd) {
					// Reaching the exit turns off menu entry 3, converts each carried index into
					// its item type, drops type 49, saves the game and leaves the switch early.
					options [3]=false;
					status=GM_EOL;
					for (int i=0; i<MAX_INV; i++) {
						if (invItem[i]!=0) {
							invItem[i]=view.itemType[invItem[i]-1];
						}
						if (invItem[i]==49) {
							invItem[i]=0;
						}
					}
					// Saving happens before GM_EOL runs, while invItem still holds item types
					// rather than indices.
					Settings.storeGame(true, this, view);
					ticks = 0;
					break;
				}
				// Clears the marker on the old square and sets it on the new one; the return value
				// says whether an item lies under the player.
				if (xMap!=xMapStart|yMap!=yMapStart) {
					view.checkMap(xMapStart, yMapStart, false);
					showItem=view.checkMap(xMap, yMap, true);
				}
				view.doorUpdate();
				view.lineOfSite(xMap, yMap, direction);
				view.ai();
			}
			break;

			// Moves the cursor over the 4x4 slot grid and resolves fire presses into select, drop,
			// swap, equip or consume.
			case GM_INV: {
				if (gameActionCurrent!=gameActionCount) {
					gameActionCurrent=(gameActionCurrent + 1) & 31;
					// Columns move in steps of two, with wrap-around. For example, slot 1 moves up
					// to slot 7, and slot 14 moves down to slot 8.
					if (gameAction[gameActionCurrent] == GM_UP) {
						if (itemCurrent==0 || itemCurrent==1 || itemCurrent==STAND_INV || itemCurrent==STAND_INV+1) {
							itemCurrent+=6;
						} else {
							itemCurrent-=2;
						}
					}
					if (gameAction[gameActionCurrent] == GM_DOWN) {
						if (itemCurrent==6 || itemCurrent==7 || itemCurrent==MAX_INV-2 || itemCurrent==MAX_INV-1) {
							itemCurrent-=6;
						} else {
							itemCurrent+=2;
						}
					}
					// Bits 0 and 3 of the slot give its column: 0 and 1 are the backpack pair, and
					// 8 and 9 are the equipment pair. Leftmost wraps to rightmost on the same row,
					// so slot 2 becomes 11, and slot 10 moves left to 3.
					if (gameAction[gameActionCurrent] == GM_LEFT) {
						if ((itemCurrent&0x09)==0) {
							itemCurrent+=9;
						} else if ((itemCurrent&0x09)==8) {
							itemCurrent-=7;
						} else {
							itemCurrent--;
						}
					}
					// Mirror of the left move: slot 3 moves right to 10, and slot 11 wraps to slot
					// 2.
					if (gameAction[gameActionCurrent] == GM_RIGHT) {
						if ((itemCurrent&0x09)==1) {
							itemCurrent+=7;
						} else if ((itemCurrent&0x09)==9) {
							itemCurrent-=9;
						} else {
							itemCurrent++;
						}
					}
					// The first press picks a slot. A second press on the same slot drops its item
					// onto the player's square, and a press on another slot tries to move or swap
					// the two.
					if (gameAction[gameActionCurrent] == GM_FIRE) {
						if (itemSelect==-1) {
							// Slot 9 can never be picked first; it only works as a target.
							if (itemCurrent!=9) {
								itemSelect=itemCurrent;
							}
						} else {
							// Any change involving slot 12 sets showHand so the hand picture on
							// the panel is redrawn.
							if (itemSelect==itemCurrent) {
								if (itemCurrent==12) {
									showHand=true;
								}
								if (invItem[itemCurrent]==0) {
									itemSelect=-1;
								} else {
									view.dropItem(xMap, yMap, invItem[itemCurrent]-1, true);
									showItem=true;
									invItem[itemCurrent]=0;
									itemSelect=-1;
								}
							} else {
								if (itemCurrent==12 || itemSelect==12) {
									showHand=true;
								}
								// An item's category is (type - 1) >> 3, so each category spans
								// eight types; an empty slot counts as -1.
								int iV1=(invItem[itemSelect]==0) ? -1 : (view.itemType[(invItem[itemSelect])-1]-1)>>3;
								int iV2=(invItem[itemCurrent]==0) ? -1 : (view.itemType[(invItem[itemCurrent])-1]-1)>>3;
								boolean bAllow=true;
								// Moves inside the backpack are always allowed. Otherwise, each
								// category may only enter its own equipment slot: 0 to 8, 1 and 8
								// to 12, 2 to 11, 3 to 10, 4 to 13 or 14, 5 to 9 and 7 to 15.
								// Category 6 never moves unless both slots are in the backpack.
								if (itemCurrent<STAND_INV && itemSelect<STAND_INV) {
									;
								} else {
									// ..not allowed
									if ((iV1==0 && itemCurrent!=8 && itemCurrent>=STAND_INV)||(iV2==0 && itemSelect!=8 && itemSelect>=STAND_INV)) {
										bAllow=false;
									}
									if ((iV1==1 && itemCurrent!=12 && itemCurrent>=STAND_INV)||(iV2==1 && itemSelect!=12 && itemSelect>=STAND_INV)) {
										bAllow=false;
									}
									if ((iV1==2 && itemCurrent!=11 && itemCurrent>=STAND_INV)||(iV2==2 && itemSelect!=11 && itemSelect>=STAND_INV)) {
										bAllow=false;
									}
									if ((iV1==3 && itemCurrent!=10 && itemCurrent>=STAND_INV)||(iV2==3 && itemSelect!=10 && itemSelect>=STAND_INV)) {
										bAllow=false;
									}
									if ((iV1==4 && (itemCurrent!=13 && itemCurrent!=14) && itemCurrent>=STAND_INV)||(iV2==4 && (itemSelect!=13 && itemSelect!=14) && itemSelect>=STAND_INV)) {
										bAllow=false;
									}
									if ((iV1==5 && itemCurrent!=9 && itemCurrent>=STAND_INV)||(iV2==5 && itemSelect!=9 && itemSelect>=STAND_INV)) {
										bAllow=false;
									}
									// Category 6 is barred from any move that touches an equipment
									// slot.
									if ((iV1==6) || (iV2==6)) {
										bAllow=false;
									}
									if ((iV1==7 && itemCurrent!=15 && itemCurrent>=STAND_INV)||(iV2==7 && itemSelect!=15 && itemSelect>=STAND_INV)) {
										bAllow=false;
									}
									if ((iV1==8 && itemCurrent!=12 && itemCurrent>=STAND_INV)||(iV2==8 && itemSelect!=12 && itemSelect>=STAND_INV)) {
										bAllow=false;
									}
								}
								if (bAllow) {
									// Dropping a category 5 item on slot 9 consumes it for 10 HP,
									// capped at maxHP; at full HP nothing happens. For example, 58
									// of 63 HP becomes 63 HP.
									if (itemCurrent==9 && iV1==5) {
										// ..restore hp
										if (HP<maxHP) {
											invItem[itemSelect]=0;
											HP+=10;
											if (HP>maxHP) {
												HP=maxHP;
											}
											showHP=true;
										}
									} else {
										if ((iV1>=0 && itemCurrent>=STAND_INV && itemSelect<STAND_INV) || (iV2>=0 && itemSelect>=STAND_INV && itemCurrent<STAND_INV)) {
											// ..add stats
											int iV3=0;
											// The low three bits of type - 1 are the tier, which
											// picks (bonus, dexterity cost) pairs in helmet and
											// sword, or triples in ring. Categories 5, 6 and 8
											// match no branch and change no stats.
											if (itemCurrent>=STAND_INV) {
												iV3=(view.itemType[(invItem[itemSelect])-1]-1)&0x07;
											} else {
												iV3=(view.itemType[(invItem[itemCurrent])-1]-1)&0x07;
											}
											// Putting a tier 0 sword into slot 12 adds sword[0] to
											// iAtt and subtracts sword[1] from iDex.
											int iV4=(itemCurrent>=STAND_INV) ? iV1 : iV2;
											if (iV4==0 || iV4==7) {
												// ..helmet
												iDef+=view.helmet[iV3+iV3];
												iDex-=view.helmet[iV3+iV3+1];
											} else if (iV4==1) {
												// ..sword
												iAtt+=view.sword[iV3+iV3];
												iDex-=view.sword[iV3+iV3+1];
											} else if (iV4==2 || iV4==3) {
												// ..shield
												iDef+=view.sword[iV3+iV3];
												iDex-=view.sword[iV3+iV3+1];
											} else if (iV4==4) {
												iAtt+=view.ring[iV3+iV3+iV3];
												iDef+=view.ring[iV3+iV3+iV3+1];
												iDex-=view.ring[iV3+iV3+iV3+2];
											}
										}
										// Reverses the bonus for an item leaving an equipment slot
										// for the backpack. A swap with both slots full runs both
										// blocks; a move between two equipment slots runs neither.
										if ((iV1>=0 && itemSelect>=STAND_INV && itemCurrent<STAND_INV) || (iV2>=0 && itemCurrent>=STAND_INV && itemSelect<STAND_INV)) {
											// ..lose stats
											int iV3=0;
											if (itemSelect>=STAND_INV) {
												iV3=(view.itemType[(invItem[itemSelect])-1]-1)&0x07;
											} else {
												iV3=(view.itemType[(invItem[itemCurrent])-1]-1)&0x07;
											}
											int iV4=(itemSelect>=STAND_INV) ? iV1 : iV2;
											if (iV4==0 || iV4==7) {
												// ..helmet
												iDef-=view.helmet[iV3+iV3];
												iDex+=view.helmet[iV3+iV3+1];
											} else if (iV4==1) {
												// ..sword
												iAtt-=view.sword[iV3+iV3];
												iDex+=view.sword[iV3+iV3+1];
											} else if (iV4==2 || iV4==3) {
												// ..shield
												iDef-=view.sword[iV3+iV3];
												iDex+=view.sword[iV3+iV3+1];
											} else if (iV4==4) {
												iAtt-=view.ring[iV3+iV3+iV3];
												iDef-=view.ring[iV3+iV3+iV3+1];
												iDex+=view.ring[iV3+iV3+iV3+2];
											}
										}
										// After the stat changes the two slots swap contents; an
										// empty slot simply takes over the other item.
										int iW=invItem[itemCurrent];
										invItem[itemCurrent]=invItem[itemSelect];
										invItem[itemSelect]=(byte)iW;
									}
									// A refused move leaves itemSelect set, so the next fire press
									// tries again with the same source.
									itemSelect=-1;
								}
							}
						}
					}
				}
			}
			break;

			// Reuses view.itemType as column heights for the death wipe: zero for the first eight
			// ticks, then each column grows by a random 0 to 2 per tick. This overwrites the
			// level's item table, and the menu follows after 60 ticks.
			case GM_DEAD: {
				for (int i=0; i<view.xSize/5; i++) {
					view.itemType[i]=(ticks<8) ? 0 : (byte)(view.itemType[i]+Util.getRandomInt(0, 2));
				}
				ticks++;
				if (ticks>=60) {
					gameActionCurrent=gameActionCount;
					status=GM_MENU;
					ticks=0;
				}
			}
			break;

			// Shows the level story, lets the player scroll it and then builds the level. Loads
			// skip the story, and level 6 ends the game back to the menu.
			case GM_NEW_LEVEL: {
				// The story holds the level back until fire clears bShowStory, because scrolling
				// alone never ends it. A missing text file clears the flag and sets ticks past 50,
				// so setup runs on the next tick.
				if ((ticks>=50 && !bShowStory) || bLoadQuik || bLoadGame) {
					if (gameLevel==6) {
						gameActionCurrent=gameActionCount;
						status=GM_MENU;
						ticks=0;
						break;
					}
					// For a load, saved data is read before the view exists (view passed as null);
					// level state is read into the new view further down.
					if (bLoadQuik || bLoadGame) {
						Settings.getGame(bLoadQuik, this, null, false);
					}
					bStory = null;
					setupView();
						for (int i = 0; i < 4; i++) {
							showBlood[i][0] = 0;
							showBlood[i][1] = 0;
						}
					// On a fresh level, carried items after level 1 are copied into the last
					// MAX_INV entries of the view's item table, and each slot is pointed at its
					// new 1-based index. For example, slot 0 with MAX_ITEMS 100 would point at
					// entry 84, stored as 85.
					if (!bLoadQuik && !bLoadGame || status == GM_EOL) {
						if (gameLevel != 1 || status == GM_EOL) {
							for (int i = 0; i < MAX_INV; i++) {
								if (invItem[i] != 0) {
									view.itemType[View.MAX_ITEMS - MAX_INV + i] = invItem[i];
									view.itemX[View.MAX_ITEMS - MAX_INV + i] = 65;
									invItem[i] = (byte)(View.MAX_ITEMS - MAX_INV + i + 1);
								}
							}
						}
						iHit = -1;
						iRecovery = 0;
					} else {
						// For a load, this fills the newly built view from the save.
						Settings.getGame(bLoadQuik, this, view, true);
					}
					// true tells createMap that the level comes from a save.
					view.createMap((bLoadQuik||bLoadGame) && status!=GM_EOL);
					bLoadQuik = false;
					bLoadGame = false;
					itemCurrent=0;
					itemSelect=-1;
					gameActionCount = 0;
					gameActionCurrent = 0;
					redrawBG=availBG;
					showHP=true;
					showText=0;
					textTimer=0;
					showItem=false;
					// Starting the compass value one step off the facing forces draw() to paint
					// the compass on the first play frame.
					compassDirec=(direction+1)&0x03;
					options [3]=true;
					options [0]=true;

					status=GM_PLAY;
				} else if (ticks==0) {
					bStory = new byte[0x200];
					bShowStory = true;
					ticks++;
					try {
						showItem = true;
						DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/"+gameLevel+".txt"));
						try {
							stream.readFully(bStory);
						} catch (java.io.EOFException eofe) {
						}
						stream.close();
					} catch (Exception e) {
						// For example, a 65-pixel screen sets ticks to 260, which passes the
						// 50-tick check next frame.
						ticks = gameHeight << 2;
						bShowStory = false;
						showItem = false;
					}
					storyStr = fromUTF8( bStory ) ;
				} else {
					if (gameActionCount != gameActionCurrent) {
						gameActionCurrent=(gameActionCurrent + 1) & 31;
						if (gameAction[gameActionCurrent] == GM_UP) {
							ticks--;
							if (ticks<1) {
								ticks=1;
							}
							showItem=true;
						}
						if (gameAction[gameActionCurrent] == GM_DOWN && !bEnd) {
							ticks++;
							showItem=true;
						}
						if (gameAction[gameActionCurrent] == GM_FIRE) {
							ticks=50;
							bShowStory=false;
						}
					}
				}
			}
			break;

			// Input is ignored for 20 ticks. Between ticks 21 and 30 any queued action skips
			// ahead, and after tick 30 the next level starts anyway.
			case GM_EOL: {
				ticks++;
				if (ticks<=30 && (gameActionCurrent==gameActionCount || ticks<=20)) {
					gameActionCurrent=gameActionCount;
				} else {
					// Nulling view makes setupView build the next level's view and tile images
					// again.
					gameLevel++;
					view = null;
					status=GM_NEW_LEVEL;
					gameActionCount = 0;
					gameActionCurrent = 0;
					ticks = 0;
				}
			}
			break;

			// The map is painted only when ticks is 1, so the wrap from 258 back to 2 keeps it
			// from being redrawn while ticks keeps driving the blinking marker.
			case GM_MAP: {
				ticks++;
				if (ticks==258) {
					ticks=2;
				}
			}
			break;
		}
	}

	/**
	 * Draws only what changed for the current status, using flags such as redrawBG, showHP,
	 * showItem and showBlood that tick() and input() set. The pause overlay is drawn last, above
	 * whatever is on screen.
	 */
	public void draw() {
		Graphics g = getGraphics();
		g.setFont(GAME_FONT);

		// While paused, game drawing is skipped, so the last frame stays on screen under the menu
		// box.
		if (!isPaused || redrawAll) {
			if (status==GM_EOL) {
				// level over
				g.setClip(0, 0, gameWidth, gameHeight);
				g.setColor(0, 0, 0);
				// For ticks 1 to 8, each frame draws one more black vertical line in every 8-pixel
				// band, so the view is blacked out in eight frames.
				if (ticks<=8) {
					for (int i=0; i<view.xSize>>3; i++) {
						if (ticks+(i<<3)<view.xSize) {
							g.drawLine(colBorder+ticks+(i<<3), rowBorder, colBorder+ticks+(i<<3), rowBorder+view.ySize-1);
						}
					}
				} else {
					// Counts entries of secretFound equal to 1 out of totSecret for the "found of
					// total" line.
					int iFound=0;
					for (int i=0; i<view.totSecret; i++) {
						if (view.secretFound[i]==1) {
							iFound++;
						}
					}
					StringBuffer secrets=new StringBuffer("");
					secrets.append(iFound);
					secrets.append(dict.getString(Dictionary.OF));
					secrets.append(view.totSecret);
					drawSmallText(g, gameWidth>>1, rowBorder+(view.ySize>>1)-(fontHeight<<1), secrets, 0);
					drawSmallText(g, gameWidth>>1, rowBorder+(view.ySize>>1)-fontHeight, new StringBuffer(dict.getString(Dictionary.SECRETS_FOUND)), 0);
					drawSmallText(g, gameWidth>>1, rowBorder+(view.ySize>>1)+fontHeight, new StringBuffer(dict.getString(Dictionary.LEVEL_COMPLETE)), 0);
				}
			} else if (status==GM_NEW_LEVEL && 0!=ticks ) {
				// showItem is reused here to mean that the story needs repainting, so the text is
				// redrawn only after a scroll.
				if (showItem) {
					g.setClip(0, 0, gameWidth, gameHeight);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, gameWidth, gameHeight);
					g.setColor(255, 255, 255);
				}

				if (!isPaused && showItem) {
					if (bStory==null) {
						return;
					}
					int iX=2, iX1=iX;
					int iY=fontHeight-(fontHeight*ticks), iY1=iY;
					int iStart=0;
					for (int i=0; i<storyStr.length(); i++) {
						if (storyStr.charAt(i)==' ' || storyStr.charAt(i)=='\n') {
							// ..did word go off end?
							if (iX+ GAME_FONT.stringWidth(storyStr.substring(iStart, i))>gameWidth-4) {
								// A word that would pass the right margin moves to the next line,
								// and a leading space is dropped so the new line starts with the
								// word.
								iX=iX1;
								iY+=fontHeight;
								if (iY>gameHeight) {
									break;
								}
								if (storyStr.charAt(iStart)==' ') {
									if (iStart<i) {
										iStart++;
									}
								}
							}
							if (storyStr.charAt(i)==' ') {
								// print word
								g.drawString(storyStr.substring(iStart, i), iX, iY, Graphics.LEFT | Graphics.TOP);
								// ..adjust pointer
								iX+= GAME_FONT.stringWidth(storyStr.substring(iStart, i));
								// If nothing advanced iX (an empty word), the extra i++ skips the
								// next character.
								if (iX==iX1) {
									i++;
								}
							}
							// The character just before a newline, such as the \r of a CR LF pair,
							// is not drawn. The extra i++ skips the character after the newline.
							if (storyStr.charAt(i)=='\n') {
								// print word
								if (iStart<i) {
									g.drawString(storyStr.substring(iStart, i-1), iX, iY, Graphics.LEFT | Graphics.TOP);
								}
								iX=iX1;
								iY+=fontHeight;
								if (iY>gameHeight) {
									break;
								}
								i++;
							}
							iStart=i;
						}
					}
					// bEnd is set when the last line drawn still leaves a line free above the
					// bottom; tick() then blocks further down scrolling.
					bEnd=false;
					if (iY<=gameHeight-fontHeight) {
						bEnd=true;
					}
					showItem=false;
				}
			} else if (status==GM_PLAY || (status==GM_DEAD && ticks==0) || (status==GM_MAP && ticks==1)) {
				// redraw background
				if (redrawBG) {
					drawBackground(g);
				}
				if (clrInvTxt) {
					if (availBG) {
						g.setColor(0, 0, 0);
						g.fillRect(colBorder, 90, gameWidth-(colBorder<<1), 14);
					}
					clrInvTxt=false;
				}
				// Each frame rebuilds the 3D view in this order: local map, floor, ray cast,
				// objects, then blit.
				view.getMap(direction, xMap, yMap);
				g.setClip(0, 0, gameWidth, gameHeight);
				view.floorToView();
				view.getRayCast();
				view.doRayCast();
				view.getObjectMap(direction);
				view.showView(g);
				// When showItem is false, clearItem makes the item icon get painted over with the
				// panel image once.
				if (showItem) {
					g.setClip(itemX, itemY, 24, 20);
					g.drawImage(invgfx, itemX-24, itemY-124, Graphics.LEFT | Graphics.TOP);
					clearItem = true;
				} else if (clearItem) {
					if (availBG) {
						g.setClip(itemX, itemY, 24, 20);
						g.drawImage(bggfx, colBorder, view.ySize+rowBorder+2, Graphics.LEFT | Graphics.TOP);
					}
					clearItem=false;
				}
				// ..player hit offset
				if (iRecovery>0) {
					// Draws a hit marker with the last damage dealt, centred in the view, for as
					// long as iRecovery counts down.
					int iX=(gameWidth-16)>>1;
					int iY=((view.ySize-16)>>1)+view.yLoc;
					g.setClip(iX, iY, 16, 16);
					g.drawImage(invgfx, iX-48, iY-120, Graphics.LEFT | Graphics.TOP);
					g.setClip(iX-8, iY-9, 32, 32);
					g.setColor(255, 255, 255);
					g.drawString(String.valueOf(iHit), iX+8, iY+9-(fontHeight>>1), Graphics.HCENTER | Graphics.TOP);
				}
				// ..compass
				if (compassDirec!=direction || gameHeight==65) {
					// The compass strip holds one 13-pixel frame per direction and is shifted left
					// by direction*13. On 65-pixel screens it is drawn every frame.
					compassDirec=direction;
					g.setClip(view.xLoc+83, view.yLoc+view.ySize+15, 13, 13);
					int iX=(view.xLoc+83)-(compassDirec*13);
					g.drawImage(bggfx, iX, (view.yLoc+view.ySize+15)-32, Graphics.LEFT | Graphics.TOP);
				}
				// ..message text
				if (showText!=0) {
					// The message stays for textTimer frames, then showText is cleared; clrInvTxt
					// makes the text band get cleared later.
					int iTop=view.yLoc+view.ySize-(fontHeight+2);
					if (!availBG) {
						iTop=gameHeight-5;
					}
					drawSmallText(g, gameWidth>>1, iTop, new StringBuffer(dict.getString(showText)), 0);
					clrInvTxt=true;
					if (textTimer==0) {
						showText=0;
					} else {
						textTimer--;
					}
				}
				// ..scrolls
				int iX=view.xLoc+view.xSize-12;
				// Active scroll icons stack downwards from the top right corner. Each frame lowers
				// every counter by one.
				int iY=rowBorder+2;
				for (int i=0; i<view.scrolls.length; i++) {
					g.setClip(iX, iY, 12, 12);
					// Above 16 frames left the icon is solid; below that it shows only when bit 1
					// is set, so it blinks in two-frame steps before running out.
					if (view.scrolls[i]>16 || (view.scrolls[i]&0x02)!=0) {
						g.drawImage(invgfx, iX-((i&0x01)*12), iY-(72+((i>>1)*12)), Graphics.LEFT | Graphics.TOP);
					}
					if (view.scrolls[i]!=0) {
						view.scrolls[i]--;
						iY+=12;
					}
				}
			} else if (status==GM_INV) {
				// inventory
				if (redrawBG) {
					drawBackground(g);
				}
				view.showView(g);
				drawInv(g);
			} else if (status==GM_DEAD && ticks!=0) {
				// ..draw death blocks
				for (int i=0; i<=view.xSize/5; i++) {
					// Each 5-pixel column of the death wipe takes its height from itemType; the
					// clip keeps the block from drawing above rowBorder.
					int iX=(i*5)+colBorder;
					int iX2=iX+5;
					int iY;
					if (availBG) {
						iY=rowBorder+view.itemType[i];
					} else {
						iY=view.itemType[i];
					}
					int iY2=iY-5;
					if (iY2<rowBorder) {
						g.setClip(iX, rowBorder, 5, iY-rowBorder);
					} else {
						g.setClip(iX, iY2, 5, 5);
					}
					g.drawImage(invgfx, iX-54, iY2-110, Graphics.LEFT | Graphics.TOP);
				}
			}
			// ..for inventory, player stats
			if (status==GM_INV || status==GM_PLAY || (status==GM_DEAD && ticks==0) || (status==GM_MAP && ticks==1)) {
				if (showHand&&availBG) {
					drawHand(g);
					showHand=false;
				}
				// The HP bar is 16 pixels wide at HP >> 2: green above 32 HP, yellow above 16 and
				// red otherwise. The rest is blacked out, so 40 HP shows 10 green pixels and 6
				// black.
				if (showHP || !availBG) {
					if (availBG) {
						int iX=view.xLoc+4;
						int iY=view.yLoc+view.ySize+26;
						g.setClip(iX, iY, 32, 4);
						if (HP>0) {
							if (HP>32) {
								g.setColor(0, 255, 0);
							} else if (HP>16) {
								g.setColor(255, 255, 0);
							} else {
								g.setColor(255, 0, 0);
							}
							g.fillRect(iX, iY, HP>>2, 4);
						}
						if (HP<64) {
							g.setColor(0, 0, 0);
							g.fillRect(iX+(HP>>2), iY, 16-(HP>>2), 4);
						}
					} else if (status!=GM_INV) {
						g.setClip(0, 16, 16, 2);
						g.setColor(0, 0, 0);
						g.fillRect(0, 16, 16, 2);
						if (HP>32) {
							g.setColor(0, 255, 0);
						} else if (HP>16) {
							g.setColor(255, 255, 0);
						} else {
							g.setColor(255, 0, 0);
						}
						g.fillRect(0, 16, HP>>2, 4);
					}
					showHP=false;
				}
				// ..player blood
				if (status==GM_INV) {
				} else {
					int iDiff=4;
					for (int i=0; i<4; i++) {
						// showBlood[i][1] counts frames down. At 1 the panel is restored instead
						// of drawing the number.
						if (showBlood[i][1]>0) {
							int iX=0;
							int iY=0;
							if (availBG) {
								iX=view.xLoc+4;
								iY=view.yLoc+view.ySize+6;
							}
							switch (i) {
								case 0: {
									iY-=iDiff;
								}
								break;
								case 1: {
									iX+=iDiff;
								}
								break;
								case 2: {
									iY+=iDiff;
								}
								break;
								case 3: {
									iX-=iDiff;
								}
								break;
							}
							g.setClip(iX, iY, 16, 16);
							if (showBlood[i][1]==1) {
								if (availBG) {
									g.drawImage(bggfx, colBorder, view.ySize+rowBorder+2, Graphics.LEFT | Graphics.TOP);
								}
							} else {
								g.drawImage(invgfx, iX-48, iY-120, Graphics.LEFT | Graphics.TOP);
								g.setClip(iX-8, iY-9, 32, 32);
								g.setColor(255, 255, 255);
								g.drawString(String.valueOf(showBlood[i][0]), iX+8, iY+9-(fontHeight>>1), Graphics.HCENTER | Graphics.TOP);
							}
							showBlood[i][1]--;
							// When the lower marker ends, showHP repaints the HP bar next to it.
							if (i==2) {
								if (showBlood[i][1]==0) {
									showHP=true;
								}
							}
						}
					}
				}
			}
			if (status==GM_MAP) {
				// ..32x32 map, 3 pixels per cell
				int iCell=3;
				// Places the map three quarters of the way across the free width. For example, a
				// 160-pixel view with 96 pixels of map gives ((160-96)>>2)*3 = 48. The map is
				// centred vertically and never starts above 0.
				int iBorder=((view.xSize-(View.MAP_WIDTH*iCell))>>2)*3;
				int ix=view.xLoc+iBorder;
				int iy=view.yLoc+((view.ySize-(View.MAP_WIDTH*iCell))>>1);
				if (iy<0) {
					iy=0;
				}
				g.setClip(0, 0, gameWidth, gameHeight);
				// Only cells with bit 0x04 set in mapItem are drawn: white when both 0x11 bits of
				// mapOne are set, light green for one bit, and black for an empty cell next to any
				// non-zero neighbour.
				if (ticks==1) {
					// ..draw the map
					g.setColor(0, 128, 54);
					g.fillRect(ix, iy, View.MAP_WIDTH*iCell, View.MAP_WIDTH*iCell);
					for (int i=0; i<=12; i++) {
						g.setColor(0, 160, 54);
						g.drawLine(ix, iy+(i<<3), ix+View.MAP_WIDTH*iCell, iy+(i<<3));
						g.drawLine(ix+(i<<3), iy, ix+(i<<3), iy+View.MAP_WIDTH*iCell);
					}
					for (int j=0; j<View.MAP_WIDTH; j++) {
						for (int i=0; i<View.MAP_WIDTH; i++) {
							if ((view.mapItem[i][j]&0x04)!=0) {
								int iF=view.mapOne[i+(j<<View.MAP_WIDTH_SHIFT)];
								if ((iF&0x11)!=0) {
									if ((iF&0x11)==0x11) {
										g.setColor(255, 255, 255);
									} else {
										g.setColor(172, 211, 115);
									}
									g.fillRect(ix+(i+i+i), iy+(j+j+j), iCell, iCell);
								} else if ((i!=0 && view.mapOne[i+(j<<View.MAP_WIDTH_SHIFT)-1]!=0) || (i!=View.MAP_WIDTH-1 && view.mapOne[i+(j<<View.MAP_WIDTH_SHIFT)+1]!=0) || (j!=0 && view.mapOne[i+(j<<View.MAP_WIDTH_SHIFT)-View.MAP_WIDTH]!=0) || (j!=View.MAP_WIDTH-1 && view.mapOne[i+(j<<View.MAP_WIDTH_SHIFT)+View.MAP_WIDTH]!=0)) {
									g.setColor(0, 0, 0);
									g.fillRect(ix+(i+i+i), iy+(j+j+j), iCell, iCell);
								}
							}
						}
					}
				}
				// Bit 3 of ticks switches the player marker colour every eight frames.
				if ((ticks&0x08)==0) {
					g.setColor(0, 0, 255);
				} else {
					g.setColor(172, 211, 115);
				}
				g.fillRect(ix+(xMap*iCell), iy+(yMap*iCell), iCell, iCell);
			}

			redrawAll=false;
		}

		// The box height is one line per enabled option, and the highlighted entry uses colour 1
		// (yellow).
		if (isPaused) {
			int iMax=0;
			for (int i=0; i<options.length; i++) {
				if (options[i]) {
					iMax++;
				}
			}
			int iX=gameWidth>>1;
			int iY;
			if (view!=null) {
				iY=(view.ySize>>1)-((iMax*(fontHeight+1))>>1);
			} else {
				iY=(gameHeight>>1)-(((iMax-2)*(fontHeight+1))>>1);
			}
			if (view!=null && view.yLoc>0) {
				iY+=view.yLoc;
			}
			g.setClip(0, 0, gameWidth, gameHeight);
			g.setColor(0, 0, 0);
			g.fillRect(iX-35, iY-3, 70, (iMax*(fontHeight+1))+4);
			g.setColor(255, 255, 0);
			g.drawRect(iX-35, iY-3, 70, (iMax*(fontHeight+1))+4);
			for (int i=0; i<options.length; i++) {
				StringBuffer str=new StringBuffer(dict.getString(Dictionary.MENU_0+i));
				if (options[i]) {
					if (option==i) {
						drawSmallText(g, iX, iY, str, 1);
						iY+=fontHeight+1;
					} else {
						drawSmallText(g, iX, iY, str, 0);
						iY+=fontHeight+1;
					}
				}
			}
		}
	}

	/**
	 * Draws yellow centred text with a black shadow one pixel down and right, lifted 2 pixels.
	 */
	void showOption(Graphics g, int iX, int iY, StringBuffer str) {
		g.setClip(0, 0, gameWidth, gameHeight);
		iY-=2;
		g.setColor(0, 0, 0);
		g.drawString(str.toString(), iX+1, iY+1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(255, 255, 0);
		g.drawString(str.toString(), iX, iY, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws centred text with a one-pixel black shadow. Text wider than the screen minus both
	 * borders is split at its first space into two lines. Returns the extra height used:
	 * fontHeight + 1 when split and 0 otherwise. iColour 0 gives white, 1 yellow and 2 cyan.
	 */
	int drawSmallText(Graphics g, int iX, int iY, StringBuffer str, int iColour) {
		int iStart=0;
		int iSplit=0;
		boolean bMulti=false;
		int iX1=iX;
		if (GAME_FONT.stringWidth(str.toString())>gameWidth-(colBorder<<1)) {
			bMulti=true;
			while (iSplit<str.length()) {
				if (str.charAt(iSplit)==' ') {
					break;
				}
				iSplit++;
			}
		} else {
			iSplit=str.length();
		}

		g.setClip(0, 0, gameWidth, gameHeight);
		for (int i=0; i<=(bMulti ? 1 : 0); i++) {
			g.setColor(0, 0, 0);
			if (i==0) {
				g.drawString(str.toString().substring(iStart, iSplit), iX1+1, iY+1, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.drawString(str.toString().substring(iSplit, str.length()), iX1+1, iY+1, Graphics.HCENTER | Graphics.TOP);
			}
			switch (iColour) {
				case 0: {
					g.setColor(255, 255, 255);
				}
				break;

				case 1: {
					g.setColor(255, 255, 0);
				}
				break;

				case 2: {
					g.setColor(0, 255, 255);
				}
				break;
			}
			if (i==0) {
				g.drawString(str.toString().substring(iStart, iSplit), iX, iY, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.drawString(str.toString().substring(iSplit, str.length()), iX, iY, Graphics.HCENTER | Graphics.TOP);
			}
			iY+=fontHeight+1;
		}
		return (bMulti ? 1 : 0)*(fontHeight+1);
	}

	/**
	 * Clears the screen, repaints the bottom panel and hand picture when there is room for them,
	 * and clears redrawBG.
	 */
	void drawBackground(Graphics g) {
		g.setClip(0, 0, gameWidth, gameHeight);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, gameWidth, gameHeight);
		g.setClip(0, view.ySize+rowBorder+2, gameWidth, 32);
		if (availBG) {
			g.drawImage(bggfx, colBorder, view.ySize+rowBorder+2, Graphics.LEFT | Graphics.TOP);
			drawHand(g);
		}
		redrawBG=false;
	}

	/**
	 * Shows the item in slot 12 from the icon sheet, or the empty-hand picture. Category c selects
	 * column c & 1 and row c >> 1 in 24-pixel steps.
	 */
	void drawHand(Graphics g) {
if (null == view) { return; }
		int iX=colBorder+25;
		int iY=view.ySize+rowBorder+6;
		g.setClip(iX, iY, invSquareSize, invSquareSize);
		g.drawImage(bggfx, colBorder, view.ySize+rowBorder+2, Graphics.LEFT | Graphics.TOP);
		if (invItem[12]!=0) {
			int iV1=(view.itemType[invItem[12]-1]-1)>>3;
			g.drawImage(invgfx, iX-invSquareSize-((iV1&0x01)*invSquareSize), iY-((iV1>>1)*invSquareSize), Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(invgfx, iX, iY-(invSquareSize*2), Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Paints the slot frames, the stats panel, item icons, the red cursor and the description and
	 * stat changes for the item under the cursor.
	 */
	void drawInv(Graphics g) {
		// ..item slots
		for (int i=0; i<MAX_INV; i++) {
				int iX=invSquareXY[i][0];
				int iY=invSquareXY[i][1];
				g.setClip(iX, iY, invSquareSize, invSquareSize);
				if (itemSelect==i) {
					// ..selected slot
					g.drawImage(invgfx, iX, iY-invSquareSize, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(invgfx, iX, iY, Graphics.LEFT | Graphics.TOP);
				}
		}
		// ..statistics
		int iX=(availBG ? 66 : 60)+view.xLoc;
		// The stats panel sits to the right of the slots, with a fixed top on small screens.
		int iY=availBG ? view.yLoc+8 : 8;
		g.setClip(iX, iY, 84, 108);
		g.drawImage(inv2gfx, iX, iY, Graphics.LEFT | Graphics.TOP);
		for (int i=0; i<MAX_INV; i++) {
			if (invItem[i]!=0) {
				// Icons use the same sheet layout as drawHand: column from bit 0 of the category,
				// row from the remaining bits.
				int iV1=(view.itemType[invItem[i]-1]-1)>>3;
				iX=invSquareXY[i][0];
				iY=invSquareXY[i][1];
				g.setClip(iX, iY, invSquareSize, invSquareSize);
				g.drawImage(invgfx, iX-invSquareSize-((iV1&0x01)*invSquareSize), iY-((iV1>>1)*invSquareSize), Graphics.LEFT | Graphics.TOP);
			}
		}
		// ..cursor
		g.setClip(0, 0, gameWidth, gameHeight);
		g.setColor(255, 0, 0);
		g.drawRect(invSquareXY[itemCurrent][0], invSquareXY[itemCurrent][1], invSquareSize-1, invSquareSize-1);
		// ..message
		iX=gameWidth>>1;
		iY=(availBG ? view.yLoc+view.ySize-(fontHeight<<1) : gameHeight-14);
		if (invItem[itemCurrent]!=0) {
			StringBuffer stats=new StringBuffer("");
			int iV1=view.itemType[invItem[itemCurrent]-1]-1;
			int iV3=iV1>>3;
			int iAtt=0;
			int iDef=0;
			int iDex=0;
			int iV4=0;
			// itemDsc gives the description offset for this type, added to Dictionary.TEXT_DEX.
			drawSmallText(g, iX, iY, new StringBuffer(dict.getString(itemDsc[iV1]+Dictionary.TEXT_DEX)), 0);
			// ..sort player stats
			iV1&=0x07;
			iV4=iV3;
			if (iV4==0 || iV4==7) {
				// ..helmet
				iDef+=view.helmet[iV1+iV1];
				iDex-=view.helmet[iV1+iV1+1];
			} else if (iV4==1) {
				// ..sword
				iAtt+=view.sword[iV1+iV1];
				iDex-=view.sword[iV1+iV1+1];
			} else if (iV4==2 || iV4==3) {
				// ..shield
				iDef+=view.sword[iV1+iV1];
				iDex-=view.sword[iV1+iV1+1];
			} else if (iV4==4) {
				iAtt+=view.ring[iV1+iV1+iV1];
				iDef+=view.ring[iV1+iV1+iV1+1];
				iDex-=view.ring[iV1+iV1+iV1+2];
			}
			// The dexterity cost is negated for display, so a cost of 1 reads -1 while attack and
			// defence bonuses read with a plus sign.
			iDex=-iDex;
			if (iAtt!=0) {
				stats.append( dict.getString(Dictionary.TEXT_ATT) );
				if (iAtt>0) {
					stats.append("+");
				}
				stats.append(iAtt);
				stats.append(" ");
			}
			if (iDef!=0) {
				stats.append( dict.getString(Dictionary.TEXT_DEF) );
				if (iDef>0) {
					stats.append("+");
				}
				stats.append(iDef);
				stats.append(" ");
			}
			if (iDex!=0) {
				stats.append( dict.getString(Dictionary.TEXT_DEX) );
				if (iDex>0) {
					stats.append("+");
				}
				stats.append(iDex);
			}

			drawSmallText(g, iX, iY+fontHeight, stats, 0);
			clrInvTxt=true;
		}
	}

};

/*
 * Runs the game loop on its own thread and acts as the drawing layer that GameEngine calls back
 * into for every screen. Each pass asks the engine to update, then repaints, and paint hands the
 * Graphics of that paint to the engine's render. Key codes become small action numbers that are
 * forwarded to the engine. Sprite sheets are read from packed resource files into sprites, with
 * frame rectangles in frames, and all draw helpers cut regions from them. Many screens read and
 * also write engine fields such as timers, cursors and typing flags, so the engine and this canvas
 * share that state.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Effect;
import unnamed.Cell;
import unnamed.GameEngine;
import unnamed.GameData;
import unnamed.Sprite;

/**
 * The same object paints the screen and drives the update loop through Runnable, and setting
 * stopped ends that loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Holds all game state. It is created in the constructor with a 240x320 area, and most draw
	 * methods below read or write its fields directly.
	 */
	private GameEngine engine;
	private GameMIDlet midlet;

	/**
	 * Reset at the top of every loop pass in run, so the initial 160 is overwritten before any
	 * sleep uses it.
	 */
	private int frameDelay = 160;
	private int screenWidth;
	private int screenHeight;
	public int centerX;
	private int centerY;
	private Graphics graphics;
	private Font font;
	/**
	 * One slot per sheet number, 48 in all. A slot holds either every image of a multi-image pack
	 * or a single image whose frames are cut using frames[sheet]. Null means not loaded, and the
	 * draw helpers index the slot without checking, so a sheet must be loaded before anything
	 * draws from it.
	 */
	private Image[][] sprites = null;
	private int scrollX = 0;
	private int scrollX2 = 0xf0;
	/**
	 * Handed to the engine as loadOrder in the constructor. Within this class only its length is
	 * read, as the 24-step denominator of the loading bar in drawLoading.
	 */
	private int[] startupSheets = {
		0x25, 0, 1, 4, 5, 0x17, 10, 11, 12, 13,
		14, 15, 16, 17, 0x22, 0x23, 40, 42, 43, 44,
		41, 46, 9, 47
	};
	/**
	 * The cloud strip and the loading frame are loaded once in the constructor and kept for the
	 * whole run.
	 */
	private Image cloudImage;
	private Image loadImage;
	/**
	 * The three intro backgrounds are needed only by drawIntro, which sets them to null once the
	 * intro reaches the title prompt.
	 */
	private Image bgImage47;
	private Image bgImage48;
	private Image bgImage49;
	/**
	 * Two facing rows, selected by the sixth value of a unit's draw data. Column 0 is XORed into a
	 * part's transform: row 0 adds 0 and row 1 adds 2, which toggles the horizontal mirror bit of
	 * the Sprite transform codes. Column 2 multiplies the x offset in x - dx * flip: row 0 holds
	 * -1, so x 100 and dx 12 give 112, while row 1 holds 1 and gives 88.
	 */
	private short[][] flipTable = {
		{0, 36, -1},
		{2, 40, 1}
	};
	/**
	 * An identity table, so a stored code selects the matching Sprite transform for
	 * Graphics.drawRegion: 0 none, 1 a vertical flip, 2 a horizontal mirror, and 3..7 the
	 * rotations.
	 */
	private int[] transforms = {0, 1, 2, 3, 4, 5, 6, 7};
	/**
	 * Anchor per facing row and transform code. Values 20, 36, 24 and 40 are TOP|LEFT,
	 * BOTTOM|LEFT, TOP|RIGHT and BOTTOM|RIGHT. Row 1 swaps left and right, so a mirrored part is
	 * pinned by its opposite side and lands in the same place.
	 */
	private int[][] anchors = {
		{20, 36, 24, 40, 20, 36, 24, 40},
		{24, 40, 20, 36, 24, 40, 20, 36}
	};
	/**
	 * Ten entries, indexed by engine.stepIndex in the campaign target line, so stepIndex must stay
	 * within 0..9 there.
	 */
	private String[] heroNames = {
		"Zhang Jiao",
		"Qu\u1eadn Thanh tra s\u1ee9 gi\u1ea3",
		"Cao Cao",
		"Zhang Liao",
		"CN Shangxiang",
		"Y\u1ebfn y\u1ebfn",
		"M\u00e3 Si\u00eau",
		"\u00d4ng Ch\u01b0\u01a1ng",
		"L\u1ed7 T\u1ea5n",
		"T\u00f4n Quy\u1ec1n"
	};

	/**
	 * Checked once per loop pass. When it is set, run finishes the current frame, then saves and
	 * quits.
	 */
	public boolean stopped = false;

	/**
	 * Colours are packed 0xRRGGBB ints, as Graphics.setColor expects.
	 */
	private int colorText = 14998135;
	private int colorMuted = 0xaaaaaa;
	private int colorBlue = 1189162;
	private int colorHighlight = 15669575;
	private int colorFill = 9437698;

	/**
	 * Offsets 1, 2, 3, 2, cycled by stateTicks % 4 so that the help-page arrows bob in and out.
	 */
	private byte[] blinkPattern = {1, 2, 3, 2};
	private int pieceStart = 0;
	private int pieceEnd = 0;
	private int pieceBase = 0;
	private int left = 0;
	private int right = 0;
	private int top = 0;
	private int bottom = 0;
	/**
	 * transform and cursor are scratch for drawUnitFrames only. They are kept as fields, and their
	 * values mean nothing between calls.
	 */
	private int transform = 0;
	private int cursor = 0;
	/**
	 * Indexed by weaponLevel in drawEvaluation, so weaponLevel must stay within 0..9.
	 */
	private String[] numberLabels = {
		"1", "2", "3", "4", "5",
		"6", "7", "8", "9", "10"
	};
	/**
	 * Frame rectangles per sheet, filled by engine.loadFrames when a sheet loads as a single
	 * image. Entries 0..3 of a row are passed to drawRegion as the source x, y, width and height.
	 * advanceX also uses them as glyph advances.
	 */
	private short[][][] frames = new short[48][][];
	/**
	 * Ten entries, read at weaponLevel and weaponLevel + 1 in drawShop.
	 */
	private String[] statusTexts = {
		"\u0110\u1eadp", "\u0110\u1eadp", "\u0110\u1eadp", "Chi\u0323u khu\u00e2\u0341t phu\u0323c",
		"Chi\u0323u khu\u00e2\u0341t phu\u0323c", "Chi\u0323u khu\u00e2\u0341t phu\u0323c", "Cho\u00e1ng v\u00e1ng",
		"Cho\u00e1ng v\u00e1ng", "Cho\u00e1ng v\u00e1ng", "Kh\u00f4ng bi\u1ebft"
	};
	/**
	 * Ten names, parallel to itemIcons by index. drawEquip and the item tab of drawItemShop both
	 * walk the full list.
	 */
	private String[] itemNames = {
		"V\u00e0ng b\u1ea1c", "C\u00e2y kh\u00f4\u0309 s\u00e2m Th\u01b0\u1ee3ng \u0110\u1ebf",
		"Thi\u00ean ki\u1ebfm", "Th\u00f9ng s\u1eaft l\u00e1 ch\u1eafn",
		"S\u1ea5m s\u00e9t c\u00f4n", "M\u1ee5c ti\u00ean gi\u01a1\u0341i",
		"Con d\u1ea5u Ho\u00e0ng gia", "Ch\u00ed th\u1ea7n",
		"B\u1ed9 s\u01b0u t\u1eadp Ng\u1ecdn l\u1eeda",
		"Con r\u1eafn qu\u1ea5n quanh nh\u1eefng ng\u1ecdn l\u1eeda"
	};
	/**
	 * Three ware names, parallel to wareIcons, used when shopTab is 1.
	 */
	private String[] wareNames = {
		"Ti\u1ec1n", "B\u1ed9 s\u01b0u t\u1eadp Ng\u1ecdn l\u1eeda",
		"Con r\u1eafn qu\u1ea5n quanh nh\u1eefng ng\u1ecdn l\u1eeda"
	};
	private byte[] itemIcons = {5, 16, 21, 22, 23, 27, 10, 9, 6, 31};
	private byte[] wareIcons = {24, 6, 31};
	/**
	 * Maps a shop row to the counters slot that holds its owned count. drawItemShop reads it only
	 * for rows 0..6.
	 */
	private byte[] itemCountSlots = {1, 3, 4, 5, 6, 7, 8, 9, 2};
	/**
	 * Six offer texts, indexed by message kind 0..5 in drawMessage.
	 */
	private String[] offerTexts = {
		"Di chuy\u1ec3n tuy\u1ec7t \u0111\u1eb9p h\u01a1n! Tr\u1eadn chi\u1ebfn th\u00fa v\u1ecb h\u01a1n! Chi\u1ebfn \u0111\u1ea5u d\u1ec5 d\u00e0ng h\u01a1n! M\u01b0\u1eddi chi\u1ebfn \u0111\u1ea5u t\u1ea5t c\u1ea3 c\u00e1c m\u1edf! \u0110ang ch\u1edd th\u00e1ch th\u1ee9c c\u1ee7a b\u1ea1n! C\u00f3 nhi\u1ec1u b\u1ea5t ng\u1edd \u0111ang ch\u1edd b\u1ea1n Oh!",
		"T\u1eaft c\u00e1c gi\u1edbi h\u1ea1n m\u1ee9c cao nh\u1ea5t 99.",
		"H\u1ea7u h\u1ebft c\u00e1c hi\u1ec7n v\u1eadt \"con r\u1eafn qu\u1ea5n quanh ng\u1ecdn l\u1eeda\" sau khi th\u1ef1c hi\u1ec7n b\u1ea5t kh\u1ea3 chi\u1ebfn b\u1ea1i c\u1ee7a ri\u00eang b\u1ea1n, b\u1ed9t t\u0103ng s\u1ed1 l\u01b0\u1ee3ng \u0111\u1eadp g\u1ea5p \u0111\u00f4i \u0111\u1ea1t, tr\u1edf n\u00ean c\u1ef1c k\u1ef3 \u0111\u01a1n gi\u1ea3n cao!",
		"Ngay l\u1eadp t\u1ee9c truy c\u1eadp \u0111\u1ebfn ti\u1ec1n b\u1ea1c, hai m\u01b0\u01a1i ng\u00e0n!",
		"Ngay l\u1eadp t\u1ee9c truy c\u1eadp \u0111\u1ebfn ti\u1ec1n b\u1ea1c, n\u0103m m\u01b0\u01a1i ngh\u00ecn v\u00e0 m\u1ed9t m\u00f3n qu\u00e0 trang s\u1ee9c h\u00e0ng tr\u0103m!",
		"Chi\u1ebfn th\u1eafng hay th\u1ea5t b\u1ea1i l\u00e0 ti\u00eau chu\u1ea9n c\u1ee7a vi\u1ec7c th\u1ef1c hi\u1ec7n b\u00ecnh th\u01b0\u1eddng n\u1ed5i b\u1eadt, n\u00f3i chung, n\u00ean theo d\u00f5i c\u00e1c chi\u1ebfn th\u1eafng! S\u1ef1 s\u1ed1ng l\u1ea1i ngay l\u1eadp t\u1ee9c di\u1ec5n ra \u0111\u1ea7y m\u00e1u, nh\u1eefng c\u01a1n th\u1ecbnh n\u1ed9 c\u1ea5p kh\u00f4ng gi\u1edbi h\u1ea1n."
	};

	/**
	 * Builds the engine for a 240x320 area, copies its size and centre, and loads five images.
	 * loadOrder is set before the thread starts, so the first update on the new thread already
	 * sees it.
	 */
	public GameCanvas(GameMIDlet midlet) {
		this.sprites = new Image[48][];
		setFullScreenMode(true);
		this.midlet = midlet;
		this.engine = new GameEngine(this, 240, 320, this.midlet);
		this.screenWidth = this.engine.areaWidth;
		this.screenHeight = this.engine.areaHeight;
		this.centerX = this.engine.centerX;
		this.centerY = this.engine.centerY;
		// If one of these images fails to load, the ones after it in the block are not attempted
		// and stay null.
		try {
			this.cloudImage = Image.createImage("/data/pic/yun.png");
			this.loadImage = Image.createImage("/data/pic/load.png");
			this.bgImage47 = Image.createImage("/data/pic/47i.png");
			this.bgImage48 = Image.createImage("/data/pic/48i.png");
			this.bgImage49 = Image.createImage("/data/pic/49i.png");
		} catch (Exception e) {
			// ignore image loading errors
		}
		this.engine.loadOrder = this.startupSheets;
		// The loop thread starts as soon as construction ends. The engine and every field it needs
		// must be set up by this point.
		new Thread(this).start();
	}

	/**
	 * Each pass runs engine.update, then repaint, then serviceRepaints, which waits until the
	 * queued paint has been handled. A whole frame is therefore drawn before the next update
	 * begins. Any exception leaves the loop just as stopped does.
	 */
	public final void run() {
		try {
			long startTime = 0L;
			while (!this.stopped) {
				// The budget is 60 ms per frame normally and 150 ms while the engine's slowMoTimer is
				// above zero. A frame that took longer than the budget does not sleep at all.
				this.frameDelay = 60;
				startTime = System.currentTimeMillis();
				if (this.engine.slowMoTimer > 0) {
					this.frameDelay = 150;
				}
				this.engine.update();
				repaint();
				serviceRepaints();
				long elapsed;
				// For example, if update and paint took 20 ms against a 60 ms budget, the thread
				// sleeps 40 ms. If they took 70 ms, it goes straight on to the next pass.
				if ((elapsed = System.currentTimeMillis() - startTime) < this.frameDelay) {
					Thread.sleep(this.frameDelay - elapsed);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached both after stopped is set and after an exception, so the state is saved and the
		// app quits in either case.
		this.engine.saveState();
		GameMIDlet.quitApp();
	}

	/**
	 * Stores this paint's Graphics so that every helper draws into it. The clip is reset to the
	 * full screen and the small system font is selected. drawLabel, drawStatLine and
	 * drawScrollText measure with the font field, so they depend on paint having set it first.
	 */
	public final void paint(Graphics g) {
		this.graphics = g;
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.graphics.setFont(this.font);
		this.engine.render();
	}

	/**
	 * Keys with no mapping arrive at the engine as -1. Press and release go through the same
	 * mapping.
	 */
	public final void keyPressed(int keyCode) {
		this.engine.onKey(keyToAction(keyCode));
	}

	public final void keyReleased(int keyCode) {
		this.engine.onKeyRelease(keyToAction(keyCode));
	}

	/**
	 * The negative device codes share an action with keypad keys 2, 8, 4, 6 and 5, so either key
	 * gives the same action. For example, -4 or KEY_NUM6 gives 3. The soft-key codes -6 and -7
	 * give 5 and 6. Up gives 18 instead of 0 while engine.state is 49. A code not listed returns
	 * -1.
	 */
	private int keyToAction(int keyCode) {
		int action = -1;
		switch (keyCode) {
			case -1:
			case KEY_NUM2:
				if (this.engine.state == 49) {
					action = 18;
				} else {
					action = 0;
				}
				break;
			case -2:
			case KEY_NUM8:
				action = 1;
				break;
			case -3:
			case KEY_NUM4:
				action = 2;
				break;
			case -4:
			case KEY_NUM6:
				action = 3;
				break;
			case -5:
			case KEY_NUM5:
				action = 4;
				break;
			case -6:
				action = 5;
				break;
			case -7:
				action = 6;
				break;
			case KEY_NUM1:
				action = 10;
				break;
			case KEY_NUM3:
				action = 11;
				break;
			case KEY_NUM7:
				action = 12;
				break;
			case KEY_NUM9:
				action = 13;
				break;
			case KEY_NUM0:
				action = 14;
				break;
			case KEY_STAR:
				action = 15;
				break;
			case KEY_POUND:
				action = 16;
				break;
		}
		return action;
	}

	/**
	 * When the canvas is hidden, the game is parked in scene 9 and the previous scene is
	 * remembered so it can be resumed. Scene 0, scene 9 itself and smsStatus 1 are left alone.
	 * The current frame is saved in every case.
	 */
	protected final void hideNotify() {
		this.engine.pausedTick = this.engine.stateTicks;
		if (this.engine.state != 0 && this.engine.state != 9 && this.engine.smsStatus != 1) {
			// resumeState must be saved before state is overwritten with 9, or the scene to return
			// to would be lost.
			this.engine.resumeState = this.engine.state;
			this.engine.state = 9;
			this.engine.saveState();
		}
	}

	protected final void showNotify() {
	}

	private void fillScreen(int color) {
		fillRect(0, 0, this.screenWidth, this.screenHeight, color);
	}

	private void clearScreen() {
		fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
	}

	/**
	 * Leaves the Graphics colour set to color. Any later text call that does not set its own
	 * colour inherits it.
	 */
	private void fillRect(int x, int y, int w, int h, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * The box is always 25 px tall, 26 px with the outline, because drawRect covers w+1 by h+1
	 * pixels. The label is drawn top-centred (17) at x + 37, 3 px below the top.
	 */
	private void drawButton(int x, int y, int w, int h, int fillColor, int borderColor, String label) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, 25);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, w, 25);
		drawText(label, x + 0x25, y + 3, 17, this.colorText);
	}

	/**
	 * Asks the runtime for a collection and yields the thread. unloadSprite calls it right after
	 * clearing a slot.
	 */
	public final void collectGarbage() {
		Runtime.getRuntime().gc();
		Thread.yield();
	}

	/**
	 * Like fillRect, this leaves color as the current Graphics colour.
	 */
	private void drawText(String text, int x, int y, int anchor, int color) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Loads sheets 0 and 32 the first time, detected by slot 0 being empty. The screen is cleared
	 * on every call. A call with stateTicks below 40 jumps stateTicks to 40 and shows a blank
	 * frame. The logo is shown while stateTicks is 40..79, and from 80 on only black remains.
	 */
	public final void drawSplash() {
		if (graphics == null) {
			return;
		}
		if (this.sprites[0] == null) {
			loadSprite(0);
			loadSprite(0x20);
		}
		clearScreen();
		if (this.engine.stateTicks < 40) {
			this.engine.stateTicks = 40;
			return;
		}
		if (this.engine.stateTicks < 0x50 && this.engine.stateTicks >= 40) {
			// Anchor 3 (HCENTER|VCENTER) centres the image on the screen centre.
			graphics.drawImage(this.sprites[0][0], this.centerX, this.centerY, 3);
		}
	}

	/**
	 * The progress figure is (loadStep - 1) out of startupSheets.length. For example, loadStep 13
	 * with 24 stages gives 12 * 100 / 24 = 50%.
	 */
	public final void drawLoading() {
		int length = this.startupSheets.length;
		if (graphics == null) {
			return;
		}
		// Once loadStep - 1 is past the list length, the method returns before clearing or drawing
		// anything.
		if (this.engine.loadStep - 1 > length) {
			return;
		}
		// Frees the splash sheet loaded by drawSplash. Slot 0 is null after the first call, so
		// later calls skip this.
		if (this.sprites[0] != null) {
			unloadSprite(0);
		}
		clearScreen();
		graphics.setColor(colorText);
		graphics.drawString(new StringBuffer().append("\u0110ang t\u1ea3i d\u1eef li\u1ec7u").append((this.engine.loadStep - 1) * 100 / length).append("%").toString(), centerX, screenHeight - 80, 0x21);
		// The bar is drawn first and the load image on top of it. For loadStep 13, barWidth(12,
		// 24, 229) = 12 * 100 * 229 / 24 / 100 = 114 px.
		fillRect(0xc, 0x8c, barWidth(this.engine.loadStep - 1, length, 0xe5), 0x2b, this.colorFill);
		graphics.drawImage(this.loadImage, centerX, 0x8c, 17);
	}

	/**
	 * Frees sheet 0 and shows a centred question. The two answer labels sit at the bottom corners,
	 * anchored BOTTOM|LEFT (36) and BOTTOM|RIGHT (40), next to the soft keys.
	 */
	public final void drawSoundPrompt() {
		clearScreen();
		if (this.sprites[0] != null) {
			unloadSprite(0);
		}
		graphics.setColor(this.colorText);
		graphics.drawString("B\u1eadt \u00e2m thanh kh\u00f4ng?", centerX, centerY, 0x21);
		graphics.drawString("C\u00f3", 0, this.screenHeight - 3, 36);
		graphics.drawString("Kh\u00f4ng", this.screenWidth, this.screenHeight - 3, 40);
	}

	/**
	 * Draws one enemy pose. bailianjiA[start]..bailianjiA[start + 1] spans bailianjiB records of
	 * 5 shorts: sheet, frame, x offset, y offset, colour slot. Only start and x are used. The y
	 * position is fixed at 240 plus the record's offset.
	 */
	private void drawLayer(int start, int end, int x, int y, int colorIdx) {
		short from = GameData.bailianjiA[start];
		short to = GameData.bailianjiA[start + 1];
		for (int i = from; i < to; i += 5) {
			// Anchor 0x14 is TOP|LEFT and transforms[0] draws without rotation. Because
			// flipTable[0][2] is -1, x 70 with an offset of 5 places the piece at 75.
			drawSpriteRegion(GameData.bailianjiB[i], GameData.bailianjiB[i + 1], x - GameData.bailianjiB[i + 2] * this.flipTable[0][2], 0xf0 + GameData.bailianjiB[i + 3], 0x14, this.transforms[0]);
		}
	}

	/**
	 * Like drawLayer, but for fengmianA and fengmianB. It clears the screen first and places
	 * the pieces relative to the origin. Only start is used.
	 */
	private void drawSection(int start, int y, int x, int w) {
		short from = GameData.fengmianA[start];
		short to = GameData.fengmianA[start + 1];
		// Clears to black first, so each call replaces the whole frame instead of layering over
		// the previous section.
		fillScreen(0);
		for (int i = from; i < to; i += 5) {
			drawSpriteFrame(GameData.fengmianB[i], GameData.fengmianB[i + 1], 0 - GameData.fengmianB[i + 2] * this.flipTable[0][2], 0 + GameData.fengmianB[i + 3], 0x14);
		}
	}

	/**
	 * The intro is scripted on engine.stateTicks. Frames 12..18, 73..78, 144..152 and 248..256
	 * flash through sections 24..26 (one per stateTicks % 3). The three picture scenes in between
	 * letterbox with bars. Frames 257..278 play sections 3..24. After that comes the title prompt.
	 */
	public final void drawIntro() {
		fillScreen(0);
		// One of three sections is chosen per tick during the flash stretches.
		int[] flashSections = {0x18, 0x19, 0x1a};
		// No colour is set before the bars, so they are drawn in the black left by fillScreen.
		// Each bar is centerY (160) tall. At step 0 the bars cover 0..159 and 160..319, which is
		// the whole screen. At step 8 they cover -120..39 and 280..439, leaving rows 40..279 open.
		int[] barTop = {0, -15, -30, -45, -60, -75, -90, -105, -120};
		int[] barBottom = {160, 175, 190, 205, 220, 235, 250, 265, 280};
		// letterboxStep indexes barTop and barBottom, which have 9 entries, so it stops at 8.
		// Each step moves the bars 15 px apart to open the letterbox.
		if (this.engine.letterboxStep != 8) {
			this.engine.letterboxStep++;
		}
		// For stateTicks 0..11, only the black fill is drawn.
		if (this.engine.stateTicks >= 12) {
			if (this.engine.stateTicks < 0x116) {
				if (this.engine.stateTicks <= 0x12) {
					// For example, tick 13 gives 13 % 3 = 1, which shows section 0x19.
					drawSection(flashSections[this.engine.stateTicks % 3], 0, 0, 0);
					// Restarts the bar opening for the picture scene that follows. The next call
					// increments the step before drawing, so that scene opens from step 1.
					if (this.engine.stateTicks == 0x12) {
						this.engine.letterboxStep = 0;
					}
				} else if (this.engine.stateTicks <= 0x48) {
					graphics.drawImage(this.bgImage47, 0, 0, 20);
					drawUnitFrames(this.engine.demoSprite.drawDataAt(0x32, this.screenHeight - 80));
					graphics.fillRect(0, barTop[this.engine.letterboxStep], this.screenWidth, this.centerY);
					graphics.fillRect(0, barBottom[this.engine.letterboxStep], this.screenWidth, this.centerY);
				} else if (this.engine.stateTicks <= 0x4e) {
					drawSection(flashSections[this.engine.stateTicks % 3], 0, 0, 0);
					if (this.engine.stateTicks == 0x4e) {
						// Changes the demo unit's mode before the second picture scene starts
						// drawing it.
						this.engine.demoSprite.mode = 1;
						this.engine.letterboxStep = 0;
					}
				} else if (this.engine.stateTicks <= 0x8f) {
					graphics.drawImage(this.bgImage48, 0, 0, 20);
					drawUnitFrames(this.engine.demoSprite.drawDataAt(0x50, this.screenHeight - 80));
					graphics.fillRect(0, barTop[this.engine.letterboxStep], this.screenWidth, this.centerY);
					graphics.fillRect(0, barBottom[this.engine.letterboxStep], this.screenWidth, this.centerY);
				} else if (this.engine.stateTicks <= 0x98) {
					drawSection(flashSections[this.engine.stateTicks % 3], 0, 0, 0);
					if (this.engine.stateTicks == 0x98) {
						this.engine.demoSprite.mode = 13;
					}
					// This flash resets letterboxStep on every frame, not only its last, so the
					// third picture scene also opens from step 1.
					this.engine.letterboxStep = 0;
				} else if (this.engine.stateTicks <= 0xf7) {
					graphics.drawImage(this.bgImage49, 0, 0, 20);
					drawUnitFrames(this.engine.demoSprite.drawDataAt(0x32, this.screenHeight - 80));
					graphics.fillRect(0, barTop[this.engine.letterboxStep], this.screenWidth, this.centerY);
					graphics.fillRect(0, barBottom[this.engine.letterboxStep], this.screenWidth, this.centerY);
				} else if (this.engine.stateTicks <= 0x100) {
					drawSection(flashSections[this.engine.stateTicks % 3], 0, 0, 0);
				} else if (this.engine.stateTicks <= 0x116) {
					// Maps ticks onward to sections ticks - 256 + 2. For example, tick 260 shows
					// section 6.
					drawSection(this.engine.stateTicks - 0x100 + 2, 0, 0, 0);
				}
				graphics.setColor(0xffffff);
				// The skip prompt shows from tick 30 through tick 256, over both the pictures and
				// the flashes.
				if (this.engine.stateTicks >= 0x1e && this.engine.stateTicks <= 0x100) {
					graphics.drawString("B\u1ea5m s\u1ed1 5 \u0111\u1ec3 b\u1ecf qua", this.centerX, this.screenHeight - 10, 0x21);
				}
			} else {
				// From here on the three picture backgrounds are released so their memory can be
				// reclaimed. The checks repeat on every later frame.
				if (this.bgImage47 != null) {
					this.bgImage47 = null;
				}
				if (this.bgImage48 != null) {
					this.bgImage48 = null;
				}
				if (this.bgImage49 != null) {
					this.bgImage49 = null;
				}
				drawSection(0x17, 0, 0, 0);
				// The & binds after the subtraction, so this tests bit 0 of stateTicks >> 1. The
				// prompt switches between 16775065 and black every two frames.
				graphics.setColor((this.engine.stateTicks >> 1 & 2 - 1) == 0 ? 16775065 : 0);
				graphics.drawString("B\u1ea5m s\u1ed1 5 \u0111\u1ec3 nh\u1eadp", this.screenWidth - 5, this.centerY - 55, 24);
			}
		}
		// Leaves the Graphics colour black when the intro returns.
		graphics.setColor(0);
	}

	/**
	 * Decorative pieces selected by page, mostly from sheet 12. Page 0 is a full-screen frame: two
	 * columns of a repeated piece every 40 px, each paired with its mirror, then corners and
	 * edges. Page 4 is the selection highlight, and pages 7..9 are the frames behind enemy health
	 * bars. Some pages position from centerX rather than x.
	 */
	public final void drawPanel(int page, int x, int y) {
		switch (page) {
			case 0:
				// The background fill is offset by x and y like the rest of page 0.
				graphics.setColor(11059);
				graphics.fillRect(x, y, this.screenWidth, this.screenHeight);
				for (int i = 0; i < 8; i++) {
					drawSpriteRegion(0xc, 0x22, x + 11, y + i * 40, 20, this.transforms[2]);
					drawSpriteFrame(0xc, 0x22, this.centerX + x, y + i * 40, 24);
					drawSpriteRegion(0xc, 0x22, this.centerX + x, y + i * 40, 20, this.transforms[2]);
					drawSpriteFrame(0xc, 0x22, this.screenWidth - 11 + x, y + i * 40, 24);
				}
				drawSpriteFrame(0xc, 0x1d, x + 0, y, 20);
				drawSpriteRegion(0xc, 0x1d, this.screenWidth + x, y, 24, this.transforms[2]);
				// The four corners reuse frame 0x1d. It is plain at top-left and mirrored at
				// top-right, and the bottom corners use transforms 6 and 7 with bottom anchors.
				drawSpriteRegion(0xc, 0x1d, x + 0, y + this.screenHeight, 36, this.transforms[6]);
				drawSpriteRegion(0xc, 0x1d, this.screenWidth + x, y + this.screenHeight, 40, this.transforms[7]);
				drawSpriteFrame(0xc, 0x25, x + 0, y + 27, 20);
				drawSpriteFrame(0xc, 0x25, x + 0, y + 160, 20);
				drawSpriteRegion(0xc, 0x25, this.screenWidth + x, y + 27, 24, this.transforms[2]);
				drawSpriteRegion(0xc, 0x25, this.screenWidth + x, y + 160, 24, this.transforms[2]);
				drawSpriteFrame(0xc, 0x19, x + 27, y, 20);
				drawSpriteFrame(0xc, 0x19, x + 120, y, 20);
				drawSpriteRegion(0xc, 0x19, x + 27, y + this.screenHeight, 36, this.transforms[3]);
				drawSpriteRegion(0xc, 0x19, x + 120, y + this.screenHeight, 36, this.transforms[3]);
				break;
			case 1:
				fillScreen(this.colorBlue);
				break;
			case 2:
				drawSpriteFrame(0xc, 0x15, this.centerX, y, 24);
				drawSpriteRegion(0xc, 0x15, this.centerX, y, 20, this.transforms[2]);
				break;
			case 3:
				drawSpriteFrame(0xc, 0x31, x, y, 17);
				break;
			case 4:
				drawSpriteFrame(0xc, 0x34, x, y, 17);
				// frameCounter % 10 < 5 picks one pair of side pieces for five frames and the
				// other pair for the next five, so the highlight flickers.
				if (this.engine.frameCounter % 10 < 5) {
					drawSpriteFrame(0xc, 0x32, x - 51, y, 24);
					drawSpriteFrame(0xc, 0x33, x + 51, y, 20);
				} else {
					drawSpriteFrame(0xc, 0x30, x - 51, y, 24);
					drawSpriteFrame(0xc, 0x2f, x + 51, y, 20);
				}
				break;
			case 5:
				drawSpriteFrame(0xc, 0x3d, x, y, 17);
				break;
			case 6:
				drawSpriteFrame(0xc, 0x2a, x, y, 17);
				if (this.engine.frameCounter % 10 < 5) {
					drawSpriteFrame(0xc, 0x28, x - 40, y, 24);
					drawSpriteRegion(0xc, 0x28, x + 40, y, 20, this.transforms[2]);
				} else {
					drawSpriteFrame(0xc, 0x29, x - 40, y, 24);
					drawSpriteRegion(0xc, 0x29, x + 40, y, 20, this.transforms[2]);
				}
				break;
			case 7:
				// Page n (7..9) draws n - 6 middle pieces 54 px apart, with a cap at x and a
				// mirrored cap at x + 54 * (n - 6). This matches the 56, 110 and 164 px bars in
				// drawEnemyHealth.
				drawSpriteFrame(0xc, 0x35, x, y, 20);
				drawSpriteFrame(0xc, 0x14, x, y - 2, 24);
				drawSpriteRegion(0xc, 0x14, x + 54, y - 2, 20, this.transforms[2]);
				break;
			case 8:
				drawSpriteFrame(0xc, 0x35, x, y, 20);
				drawSpriteFrame(0xc, 0x35, x + 54, y, 20);
				drawSpriteFrame(0xc, 0x14, x, y - 2, 24);
				drawSpriteRegion(0xc, 0x14, x + 108, y - 2, 20, this.transforms[2]);
				break;
			case 9:
				drawSpriteFrame(0xc, 0x35, x, y, 20);
				drawSpriteFrame(0xc, 0x35, x + 54, y, 20);
				drawSpriteFrame(0xc, 0x35, x + 108, y, 20);
				drawSpriteFrame(0xc, 0x14, x, y - 2, 24);
				drawSpriteRegion(0xc, 0x14, x + 162, y - 2, 20, this.transforms[2]);
				break;
			case 10:
				// Pages 10..12 stack 1, 2 or 4 middle pieces 46 px apart below a cap anchored
				// BOTTOM|HCENTER (33) at y. The bottom piece sits at y + 46, y + 92 or y + 184.
				drawSpriteFrame(0xc, 0x38, this.centerX, y, 17);
				drawSpriteFrame(0xc, 0x39, this.centerX, y, 33);
				drawSpriteFrame(0xc, 0x3a, this.centerX, y + 46, 17);
				break;
			case 11:
				drawSpriteFrame(0xc, 0x38, this.centerX, y, 17);
				drawSpriteFrame(0xc, 0x38, this.centerX, y + 46, 17);
				drawSpriteFrame(0xc, 0x39, this.centerX, y, 33);
				drawSpriteFrame(0xc, 0x3a, this.centerX, y + 92, 17);
				break;
			case 12:
				drawSpriteFrame(0xc, 0x38, this.centerX, y, 17);
				drawSpriteFrame(0xc, 0x38, this.centerX, y + 138, 17);
				drawSpriteFrame(0xc, 0x38, this.centerX, y + 92, 17);
				drawSpriteFrame(0xc, 0x38, this.centerX, y + 46, 17);
				drawSpriteFrame(0xc, 0x39, this.centerX, y, 33);
				drawSpriteFrame(0xc, 0x3a, this.centerX, y + 184, 17);
				break;
			case 13:
				// Anchors 40 and 36 hang the two halves of page 13 above y. drawEquip passes the
				// screen height so that it sits on the bottom edge.
				drawSpriteFrame(0xc, 0x11, this.centerX, y, 40);
				drawSpriteRegion(0xc, 0x11, this.centerX, y, 36, this.transforms[2]);
				break;
			case 14:
				drawSpriteFrame(0xc, 0x26, this.centerX, y, 24);
				drawSpriteRegion(0xc, 0x26, this.centerX, y, 20, this.transforms[2]);
				break;
		}
	}

	/**
	 * Hero select. The list is clipped to a 210x210 window and scrolled by 50 px per row. While a
	 * move is under way, menuSlide slides it 10 px per step, times the gap between menuTop and
	 * shownMenuTop.
	 */
	public final void drawMainMenu() {
		if (this.sprites[0] != null) {
			unloadSprite(0);
		}
		drawPanel(1, 0, 0);
		drawPanel(0, 0, 0);
		drawPanel(2, 0, 0);
		// The seven rows and the highlight are clipped to x 15..224, y 70..279, so rows scrolled
		// outside the window are cut off.
		graphics.setClip(15, 70, 210, 210);
		// Label frame numbers in sheet 35, one per menu row.
		int[] labelIds = {24, 25, 20, 22, 27, 30, 21};
		for (int i = 0; i < labelIds.length; i++) {
			drawPanel(3, this.centerX, 40 + i * 50 - this.engine.menuSlide * 10);
		}
		// For example, cursorPos 3, shownMenuTop 1, menuTop 2 and menuSlide 2 give 90 + 2 * 50 - 1
		// * 2 * 10 = 170.
		drawPanel(4, this.centerX, 90 + (this.engine.cursorPos - this.engine.shownMenuTop) * 50 - GameEngine.abs(this.engine.menuTop - this.engine.shownMenuTop) * this.engine.menuSlide * 10);
		for (int i = 0; i < labelIds.length; i++) {
			drawSpriteFrame(35, labelIds[i], this.centerX, 95 + (i - this.engine.shownMenuTop) * 50 - GameEngine.abs(this.engine.menuTop - this.engine.shownMenuTop) * this.engine.menuSlide * 10, 17);
		}
		// The full clip is restored so the title and arrows outside the window can draw.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		drawSpriteFrame(0x23, 0x26, this.screenWidth - 70, 20, 24);
		drawSpriteFrame(0x23, 0x27, this.screenWidth - 70 + 5, 22, 20);
		// The up arrow at y 60 and the down arrow at y 270 are always shown here.
		drawUpDownArrows(true, true, this.centerX, 60, 17, this.centerX, 0x10e, 17);
		drawButtons("ok", "");
	}

	public final void drawRestartConfirm() {
		int rowSel = this.engine.restartChoice;
		drawPanel(0, 0, 0);
		graphics.setColor(this.colorText);
		graphics.drawString("B\u1eaft \u0111\u1ea7u l\u1ea1i, x\u00f3a c\u00e1c kho l\u01b0u tr\u1eef?", this.centerX, 130, 0x21);
		drawPanel(3, this.centerX, 170);
		drawPanel(3, this.centerX, 230);
		// restartChoice 0 puts the highlight on the first row at 170. Any other value puts it on
		// the second row at 230.
		drawPanel(4, this.centerX, rowSel == 0 ? 170 : 230);
		graphics.drawString("C\u00f3", this.centerX, 175, 17);
		graphics.drawString("Kh\u00f4ng", this.centerX, 235, 17);
		drawButtons("ok", "cancel");
	}

	/**
	 * The bar is barWidth(volume, 9, 130) wide, so volume 9 fills all 130 px and volume 3 gives 3
	 * * 100 * 130 / 9 / 100 = 43 px.
	 */
	public final void drawVolume() {
		drawPanel(0, 0, 0);
		drawPanel(2, 0, 0);
		drawSpriteFrame(0x23, 20, this.centerX, 23, 17);
		drawText(new StringBuffer().append("Volume:").append(this.engine.volume).toString(), this.centerX, 0x60, 17, this.colorText);
		drawSpriteFrame(0xc, 0x3c, this.centerX, 180, 24);
		drawSpriteRegion(0xc, 0x3c, this.centerX, 180, 20, this.transforms[2]);
		if (this.engine.rightHeld) {
			drawSpriteFrame(0xc, 0x20, 187, 183, 20);
		}
		if (this.engine.leftHeld) {
			drawSpriteRegion(0xc, 0x20, 0x35, 183, 24, this.transforms[2]);
		}
		// The side arrows above are drawn as pressed while the engine reports the left or right
		// key held.
		fillRect(0x37, 189, barWidth(this.engine.volume, 9, 130), 9, 0xc83031);
		drawScrollText(GameData.downText[6], 0);
		drawButtons("", "cancel");
	}

	public final void drawHelpPage() {
		drawPanel(0, 0, 0);
		graphics.setColor(this.colorText);
		// Help text is 11 lines per page from GameData.helpText. Page 6 shows lines 66..72 only. The
		// footer always reads n/7.
		switch (this.engine.helpPage) {
			case 0:
				for (int i = 0; i < 11; i++) {
					graphics.drawString(GameData.helpText[i], 20, 15 + i * 25, 20);
				}
				break;
			case 1:
				for (int i = 11; i < 22; i++) {
					graphics.drawString(GameData.helpText[i], 20, 15 + 25 * (i - 11), 20);
				}
				break;
			case 2:
				// Pages 2..6 put icons from sheet 21 at the left and indent their text to x 44 to
				// leave room for them.
				drawSpriteFrame(0x15, 13, 15, 120, 20);
				drawSpriteFrame(0x15, 17, 15, 200, 20);
				drawSpriteFrame(0x15, 7, 15, 0x10c, 20);
				for (int i = 22; i < 33; i++) {
					graphics.drawString(GameData.helpText[i], 44, 15 + 25 * (i - 22), 20);
				}
				break;
			case 3:
				drawSpriteFrame(0x15, 15, 15, 70, 20);
				drawSpriteFrame(0x15, 14, 15, 170, 20);
				for (int i = 33; i < 44; i++) {
					graphics.drawString(GameData.helpText[i], 44, 15 + 25 * (i - 33), 20);
				}
				break;
			case 4:
				drawSpriteFrame(0x15, 2, 15, 50, 20);
				drawSpriteFrame(0x15, 1, 10, 73, 20);
				drawSpriteFrame(0x15, 0, 10, 122, 20);
				drawSpriteFrame(0x15, 8, 15, 175, 20);
				drawSpriteFrame(0x15, 0x18, 15, 225, 20);
				drawSpriteFrame(0x15, 0x19, 15, 250, 20);
				drawSpriteFrame(0x15, 5, 15, 0x111, 20);
				for (int i = 44; i < 55; i++) {
					graphics.drawString(GameData.helpText[i], 44, 20 + 25 * (i - 44), 20);
				}
				break;
			case 5:
				drawSpriteFrame(0x15, 0x14, 15, 75, 20);
				drawSpriteFrame(0x15, 0x10, 15, 125, 20);
				drawSpriteFrame(0x15, 0x15, 15, 175, 20);
				drawSpriteFrame(0x15, 0x16, 15, 225, 20);
				drawSpriteFrame(0x15, 0x17, 15, 270, 20);
				for (int i = 55; i < 66; i++) {
					graphics.drawString(GameData.helpText[i], 44, 20 + 25 * (i - 55), 20);
				}
				break;
			case 6:
				drawSpriteFrame(0x15, 0x1b, 15, 50, 20);
				drawSpriteFrame(0x15, 10, 15, 100, 20);
				drawSpriteFrame(0x15, 0x1a, 15, 153, 20);
				for (int i = 66; i < 73; i++) {
					graphics.drawString(GameData.helpText[i], 44, 25 + 25 * (i - 66), 20);
				}
				break;
		}
		graphics.drawString(new StringBuffer().append(this.engine.helpPage + 1).append("/").append(7).toString(), this.centerX, this.screenHeight - 10, 0x21);
		// The left arrow sits at centerX - 24 + offset and the right at centerX + 24 - offset, so
		// both move inward as the offset rises to 3. Blink is false, so drawArrows adds no shift
		// of its own. Anchors 10 and 6 are VCENTER|RIGHT and VCENTER|LEFT.
		drawArrows(true, true, (this.centerX - 24) + this.blinkPattern[this.engine.stateTicks % this.blinkPattern.length], this.screenHeight - 20, 10, (this.centerX + 24) - this.blinkPattern[this.engine.stateTicks % this.blinkPattern.length], this.screenHeight - 20, 6, false, 0);
		drawButtons("", "cancel");
	}

	/**
	 * showRight draws the right arrow at (x2, y2) and showLeft draws the mirrored left arrow at (x1, y1). When
	 * blink is set, the arrows slide by tick % 3 px, pushing outward for half of a 6-tick cycle
	 * and inward for the other half.
	 */
	private void drawArrows(boolean showRight, boolean showLeft, int x1, int y1, int leftAnchor, int x2, int y2, int rightAnchor, boolean blink, int tick) {
		int shift;
		if (blink) {
			if (tick % 6 < 3) {
				shift = tick % 3;
			} else {
				// Unary minus binds first and Java's % keeps the sign of the dividend. Ticks 0..5
				// therefore give shifts 0, 1, 2, 0, -1, -2.
				shift = -tick % 3;
			}
		} else {
			shift = 0;
		}
		if (showRight) {
			// Frame 0x20 is laid over the arrow while the matching key is held.
			drawSpriteFrame(0xc, 0x23, x2 + shift, y2, rightAnchor);
			if (this.engine.rightHeld) {
				drawSpriteFrame(0xc, 0x20, x2 + shift, y2, rightAnchor);
			}
		}
		if (showLeft) {
			drawSpriteRegion(0xc, 0x23, x1 - shift, y1, leftAnchor, this.transforms[2]);
			if (this.engine.leftHeld) {
				drawSpriteRegion(0xc, 0x20, x1 - shift, y1, leftAnchor, this.transforms[2]);
			}
		}
	}

	/**
	 * The down arrow is up frame 0x2d drawn with transform 1, a vertical flip. The pressed overlay
	 * 0x1f is flipped the same way.
	 */
	private void drawUpDownArrows(boolean showUp, boolean showDown, int x1, int y1, int upAnchor, int x2, int y2, int downAnchor) {
		if (showUp) {
			drawSpriteFrame(0xc, 0x2d, x1, y1, upAnchor);
			if (this.engine.upHeld) {
				drawSpriteFrame(0xc, 0x1f, x1, y1, upAnchor);
			}
		}
		if (showDown) {
			drawSpriteRegion(0xc, 0x2d, x2, y2, downAnchor, this.transforms[1]);
			if (this.engine.downHeld) {
				drawSpriteRegion(0xc, 0x1f, x2, y2, downAnchor, this.transforms[1]);
			}
		}
	}

	/**
	 * A fixed text screen on the page-0 frame, with only the cancel label.
	 */
	public final void drawAbout() {
		drawPanel(0, 0, 0);
		drawPanel(2, 0, 0);
		drawSpriteFrame(0x23, 30, this.centerX, 23, 17);
		String[] lines = {
			"N\u1ed9i dung \u0111\u01b0\u1ee3c vi\u1ec7t h\u00f3a b\u1edfi: Hoang Van Binh",
			"D\u1ecbch v\u1ee5 kh\u00e1ch h\u00e0ng \u0110i\u1ec7n tho\u1ea1i:",
			"010-55501234",
			"D\u1ecbch v\u1ee5 kh\u00e1ch h\u00e0ng Email:",
			"support@mail.example"
		};
		graphics.setColor(this.colorText);
		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], 20, 75 + i * 25, 20);
		}
		drawButtons("", "cancel");
	}

	/**
	 * The resuming flag chooses between two messages centred on the screen, anchored
	 * BOTTOM|HCENTER (0x21).
	 */
	public final void drawReturn() {
		clearScreen();
		if (this.engine.resuming) {
			drawText("\u0110ang quay tr\u1edf l\u1ea1i ...", this.centerX, this.centerY, 0x21, this.colorText);
		} else {
			drawText("B\u1ea5m s\u1ed1 5 \u0111\u1ec3 tr\u1edf v\u1ec1", this.centerX, this.centerY, 0x21, this.colorText);
		}
	}

	/**
	 * With smsOffered[6] set, the menu has an extra first row (id 35) drawn as text, and rows are 40
	 * px apart. Without it, the rows are 50 px apart and pauseCursor counts from 1, which is why it is
	 * reduced by one below.
	 */
	public final void drawPauseMenu() {
		drawPanel(0, 0, 0);
		if (this.engine.smsOffered[6]) {
			int[] rows = {35, 25, 20, 22, 31};
			for (int i = 0; i < rows.length; i++) {
				drawPanel(3, this.centerX, 38 + i * 40);
			}
			// In this layout pauseCursor 0..4 addresses the five rows directly.
			drawPanel(4, this.centerX, 38 + this.engine.pauseCursor * 40);
			for (int i = 0; i < rows.length; i++) {
				if (rows[i] == 35) {
					graphics.setColor(0xff0000);
					graphics.drawString("Tin nh\u1eafn l\u01b0u tr\u1eef", this.centerX, 44 + i * 40, 17);
				} else {
					drawSpriteFrame(35, rows[i], this.centerX, 42 + i * 40, 17);
				}
			}
		} else {
			int[] rows = {25, 20, 22, 31};
			for (int i = 0; i < rows.length; i++) {
				drawPanel(3, this.centerX, 62 + i * 50);
			}
			// For example, pauseCursor 3 places the highlight at 62 + 2 * 50 = 162, on the third
			// row.
			drawPanel(4, this.centerX, 62 + (this.engine.pauseCursor - 1) * 50);
			for (int i = 0; i < rows.length; i++) {
				drawSpriteFrame(35, rows[i], this.centerX, 66 + i * 50, 17);
			}
		}
		// Anchor 0x21 hangs the down arrow 10 px above the bottom edge.
		drawUpDownArrows(true, true, this.centerX, 10, 17, this.centerX, this.screenHeight - 10, 0x21);
		drawButtons("ok", "cancel");
	}

	public final void drawRank() {
		drawPanel(0, 0, 0);
		graphics.setColor(this.colorText);
		// lastRank indexes both ranks and rankColors, so it must be 0..4.
		String[] ranks = {"M\u1ee9c \u0111\u1ed9 chuy\u00ean nghi\u1ec7p", "Trung \u00fay", "\u0110\u1ea1i t\u01b0\u1edbng", "Ng\u0169 h\u1ed5 ", "Chi th\u1ea7n Ares"};
		int[] rankColors = {11706957, 12549951, 14960923, 16646144, 16646144};
		drawText("Giai \u0111o\u1ea1n \u0111\u00e1nh gi\u00e1", this.centerX, 7, 17, this.colorText);
		// drawLabel writes each figure with the 5x9 digit drawer right after its label, using the
		// colour already set.
		drawLabel("Giai \u0111o\u1ea1n th\u1eddi gian:", this.engine.lastResults[0], 40, 50);
		drawLabel("\u0110\u1eadp t\u0103ng:", this.engine.lastResults[1], 40, 70);
		drawLabel("T\u1ef7 l\u1ec7 Gi\u1ebft ch\u1ebft:", this.engine.lastResults[2], 40, 90);
		drawLabel("T\u1ec9 l\u1ec7 m\u00e1u b\u1ecb th\u01b0\u01a1ng: ", this.engine.lastResults[3], 40, 130);
		// The rank line flashes its rank colour on 3 frames of every 9 (stateTicks / 3 % 3 == 0).
		if (this.engine.stateTicks / 3 % 3 == 0) {
			drawText(new StringBuffer().append("Giai \u0111o\u1ea1n \u0111\u00e1nh gi\u00e1:").append(ranks[this.engine.lastRank]).toString(), 30, 180, 0x14, rankColors[this.engine.lastRank]);
		} else {
			drawText(new StringBuffer().append("Giai \u0111o\u1ea1n \u0111\u00e1nh gi\u00e1:").append(ranks[this.engine.lastRank]).toString(), 30, 180, 0x14, this.colorText);
		}
		drawScrollText(GameData.downText[5], 0);
		drawButtons("", "cancel");
	}

	/**
	 * Equipment list screen. Ten icon-and-name rows scroll under a clip, followed by the owned
	 * count for the selected item, a description panel at the bottom and the cancel label.
	 */
	public final void drawEquip() {
		drawPanel(0, 0, 0);
		drawPanel(3, this.centerX, 10);
		drawSpriteFrame(35, 0x23, this.centerX, 13, 17);
		graphics.setColor(this.colorText);
		// The list is clipped to y 39..208, about five 35 px rows. itemScroll shifts every row by
		// 35 px per unit.
		graphics.setClip(11, 39, this.screenWidth, 170);
		// The highlight uses itemRow without itemScroll, so itemRow is a position inside the
		// window rather than in the list.
		drawPanel(5, this.centerX + 22, 38 + this.engine.itemRow * 35);
		for (int i = 0; i < this.itemNames.length; i++) {
			drawSpriteFrame(0x15, this.itemIcons[i], 50, 50 + i * 35 + this.engine.itemScroll * 35, 3);
			graphics.drawString(new StringBuffer().append("").append(this.itemNames[i]).toString(), this.centerX + 22, 42 + i * 35 + this.engine.itemScroll * 35, 17);
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// A second clip, a 220x30 strip at y 215, trims the four divider pieces placed 65 px
		// apart.
		graphics.setClip(10, 215, 220, 30);
		drawSpriteFrame(0xc, 0x2a, 0, 0xf5, 36);
		drawSpriteFrame(0xc, 0x2a, 65, 0xf5, 36);
		drawSpriteFrame(0xc, 0x2a, 130, 0xf5, 36);
		drawSpriteFrame(0xc, 0x2a, 195, 0xf5, 36);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// itemIndex picks which counters slot shows as the held count. The mapping is not in order:
		// 8 reads slot 2. Case 9 shows a yes/no that depends on weaponLevel 9.
		switch (this.engine.itemIndex) {
			case 0:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[1], 15, 0xd7);
				break;
			case 1:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[3], 15, 0xd7);
				break;
			case 2:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[4], 15, 0xd7);
				break;
			case 3:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[5], 15, 0xd7);
				break;
			case 4:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[6], 15, 0xd7);
				break;
			case 5:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[7], 15, 0xd7);
				break;
			case 6:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[8], 15, 0xd7);
				break;
			case 7:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[9], 15, 0xd7);
				break;
			case 8:
				drawLabel("N\u1eafm gi\u1eef:", this.engine.counters[2], 15, 0xd7);
				break;
			case 9:
				if (this.engine.weaponLevel == 9) {
					graphics.drawString("C\u00f3", 15, 0xda, 20);
				} else {
					graphics.drawString("Kh\u00f4ng c\u00f3", 15, 0xda, 20);
				}
				break;
		}
		// The up arrow hides at the first item and the down arrow at the last (9). The two bob by
		// frameCounter % 3 in opposite directions.
		drawUpDownArrows(this.engine.itemIndex != 0, this.engine.itemIndex != 9, this.screenWidth - 10, 25 + this.engine.frameCounter % 3, 24, this.screenWidth - 10, 190 - this.engine.frameCounter % 3, 24);
		// Page 13 sits on the bottom edge, and the selected item's text from daojuText wraps
		// inside 190 px (0xbe) above it.
		drawPanel(0xd, 0, this.screenHeight);
		drawWrappedText(graphics, GameData.daojuText[this.engine.itemIndex], 24, 0x102, 0xbe, this.colorText);
		drawButtons("", "cancel");
	}

	/**
	 * Four option rows 40 px apart from y 80, with the highlight at listCursor.
	 */
	public final void drawStatus() {
		drawPanel(0, 0, 0);
		drawPanel(2, 0, 0);
		graphics.setColor(this.colorText);
		graphics.drawString("T\u00ecnh tr\u1ea1ng th\u00f4ng tin", this.centerX, 23, 17);
		for (int i = 0; i < 4; i++) {
			drawPanel(5, this.centerX, 80 + i * 40);
		}
		drawPanel(6, this.centerX, 80 + this.engine.listCursor * 40);
		int[] labels = {0x20, 0x22, 0x23, 0x1c};
		for (int i = 0; i < 4; i++) {
			drawSpriteFrame(0x23, labels[i], this.centerX, 85 + i * 40, 17);
		}
		drawButtons("ok", "cancel");
	}

	public final void drawCongrats() {
		drawPanel(0, 0, 0);
		drawText("Xin ch\u00fac m\u1eebng th\u00f4ng quan", this.centerX, 10, 17, this.colorText);
		// The typewriter form advances by one character per call, using the engine's typingDone
		// and typedChars.
		drawWrappedText(graphics, GameData.jsText[0], 0x23, 30, this.screenWidth, this.colorText, this.engine.typingDone, this.engine.typedChars);
		drawButtons("", "cancel");
	}

	/**
	 * Below bannerTick 10 the background alternates red and white each tick, then it holds red.
	 * The four banner pieces appear one every 5 ticks at x 28, 88, 148 and 208, and a negative
	 * bannerTick shows none. The HUD and notices are then drawn as in drawGame.
	 */
	public final void drawBossDefeat() {
		int tint;
		if (this.engine.bannerTick >= 10) {
			tint = 0xff0000;
		} else {
			tint = this.engine.bannerTick % 2 == 0 ? 0xff0000 : 0xffffff;
		}
		this.fillScreen(tint);
		int mx = this.engine.cameraX;
		int my = this.engine.cameraY;
		drawObjects(this.engine.renderQueue, mx, my);
		drawObjects(this.engine.category1Cells, mx, my);
		drawObjects(this.engine.category3Cells, mx, my);
		if (this.engine.bannerTick >= 0) {
			drawSpriteFrame(0x28, 12, 28, 100, 17);
		}
		if (this.engine.bannerTick >= 5) {
			drawSpriteFrame(0x28, 13, 88, 100, 17);
		}
		if (this.engine.bannerTick >= 10) {
			drawSpriteFrame(0x28, 14, 148, 100, 17);
		}
		if (this.engine.bannerTick >= 15) {
			drawSpriteFrame(0x28, 15, 208, 100, 17);
		}
		// engine.player must be non-null here. Its fields feed the HUD bars.
		drawHud(this.engine.player.hp, this.engine.player.maxHp, this.engine.player.hpPercent, this.engine.gauge, this.engine.maxGauge, this.engine.playTicks, this.engine.player.displayedHp);
		drawEnemyHealth(this.engine.activeEnemy);
		drawComboCount(this.engine.comboHits);
		if (this.engine.noticeTimer >= 0) {
			drawOptionSet(this.engine.noticeKind, 130, 130);
		}
	}

	/**
	 * Draws one of the 5 layers of a room. GameData.pieceRanges stores 10 shorts per room, as a start/end
	 * pair for each layer. Each entry in GameData.mapPieces is 4 shorts: x, y, image index, and one
	 * unused. GameData.pieceSizes holds a width/height pair per image index.
	 */
	private void drawRoomLayer(int sheet, int layer, int room, int baseX, int baseY) {
		// For example, room 3, layer 2 reads pieceRanges[34] and pieceRanges[35].
		int first = room * 10 + (layer << 1);
		this.pieceStart = GameData.pieceRanges[first++];
		this.pieceEnd = GameData.pieceRanges[first];
		// The fields pieceStart..bottom are reused as scratch here. Their values outlast the call and
		// mean nothing afterwards.
		if (this.pieceStart != this.pieceEnd) {
			for (int m = this.pieceStart; m < this.pieceEnd; m++) {
				this.pieceBase = m << 2;
				this.left = GameData.mapPieces[this.pieceBase] + baseX;
				this.top = GameData.mapPieces[this.pieceBase + 1] + baseY;
				// pieceSizes holds two shorts per image. For example, image 5 reads its width at
				// index 10 and its height at index 11.
				this.right = this.left + GameData.pieceSizes[GameData.mapPieces[this.pieceBase + 2] << 1];
				this.bottom = this.top + GameData.pieceSizes[(GameData.mapPieces[this.pieceBase + 2] << 1) + 1];
				// Each piece box, from (left, top) to (right, bottom), is passed with the screen
				// rectangle to GameEngine.overlaps, and the piece is drawn only when that returns
				// true.
				if (GameEngine.overlaps(0, 0, this.screenWidth, this.screenHeight, this.left, this.top, this.right, this.bottom)) {
					// The piece's image index selects an image of a multi-image sheet directly, so
					// the map sheet must have been loaded as a multi-image pack.
					graphics.drawImage(this.sprites[sheet][GameData.mapPieces[this.pieceBase + 2]], this.left, this.top, 20);
				}
			}
		}
	}

	/**
	 * Back-to-front order: clouds, room layers 0..2, an optional full-screen flash, attacking
	 * units, the render queue and category 1 cells, combat labels, banners, category 3 cells,
	 * markers, effects, and room layer 4 over everything in the room. The exits, HUD and overlays
	 * then go on top.
	 */
	public final void drawGame() {
		clearScreen();
		int mx = this.engine.cameraX;
		int my = this.engine.cameraY;
		int room = this.engine.room;
		// Screen shake. While shakeTimer is above zero, the view moves +1/+1 on even values and -1/0
		// on odd ones ("2 - 1" is 1).
		if (this.engine.shakeTimer > 0) {
			mx += (this.engine.shakeTimer & 2 - 1) == 0 ? 1 : -1;
			my += (this.engine.shakeTimer & 2 - 1) == 0 ? 1 : 0;
		}
		// While the hud overlay is up, only its layout is drawn (and only when entryTicks is above 1).
		// The rest of the scene is skipped.
		if (!this.engine.roomReady && this.engine.entryTicks > 0) {
			if (this.engine.player != null && this.engine.entryTicks > 1) {
				drawUnitFrames(this.engine.player.drawData(mx, my));
			}
			return;
		}
		// Runs on each frame that gets this far, so drawing also keeps engine.gold above zero.
		if (this.engine.gold == 0) {
			this.engine.gold = 1;
		}
		// While focusTicks is zero or more, only the three object lists are drawn on the cleared
		// screen, with no sky or room.
		if (this.engine.focusTicks >= 0) {
			drawObjects(this.engine.renderQueue, mx, my);
			drawObjects(this.engine.category1Cells, mx, my);
			drawObjects(this.engine.category3Cells, mx, my);
		} else {
			// Two copies of the cloud strip scroll right one pixel per frame and wrap from 239
			// back to -239, so the sky keeps moving without a gap. scrollX2 is a second horizontal
			// offset, started 240 px apart from scrollX.
			this.scrollX++;
			if (this.scrollX >= 0xef) {
				this.scrollX = -0xef;
			}
			this.scrollX2++;
			if (this.scrollX2 >= 0xef) {
				this.scrollX2 = -0xef;
			}
			graphics.drawImage(this.cloudImage, this.scrollX, my + 0, 20);
			graphics.drawImage(this.cloudImage, this.scrollX2, my + 0, 20);
			drawRoomLayer(this.engine.mapCode, 0, room, mx, my);
			drawRoomLayer(this.engine.mapCode, 1, room, mx, my);
			drawRoomLayer(this.engine.mapCode, 2, room, mx, my);
			// The flash covers the room layers but is drawn before the units, so the units stay
			// visible over it.
			if (this.engine.flashTimer >= 0) {
				fillScreen(this.engine.flashTimer % 2 == 0 ? 0xff0000 : 0xffffff);
			}
			drawObjects(this.engine.attackingUnits, mx, my);
			drawObjects(this.engine.renderQueue, mx, my);
			drawObjects(this.engine.category1Cells, mx, my);
			if (this.engine.inCombat) {
				for (int i = 0; i < this.engine.boxShown.length; i++) {
					if (this.engine.boxShown[i] > 0) {
						int px = mx + this.engine.markerBoxes[i][1];
						// Labels sit 80 px above the point stored in markerBoxes. Column 3 of each
						// entry picks the label text.
						int py = my + this.engine.markerBoxes[i][2] - 75;
						py -= 5;
						// Anchor 0 boxes, 76 px wide, hold the label text chosen by column 3, with
						// the box's left edge 25 px left of the marker point.
						drawButton(px - 25, py - 0x19, 0x4c, 0x19, 0, 3239544, GameData.labelTexts[this.engine.markerBoxes[i][3]]);
					}
				}
			}
			if (this.engine.pendingBanners > 0) {
				for (int i = 8; i < 12; i++) {
					// Banner frames 8..11 sit 35 px apart from x -30 and all shift by
					// bannerSlideX[frameIndex2], so they slide together.
					drawSpriteFrame(0x28, i, -30 + 35 * (i - 8) + this.engine.bannerSlideX[this.engine.frameIndex2], 100, 24);
				}
			}
			drawObjects(this.engine.category3Cells, mx, my);
			if (this.engine.weaponLevel != 9) {
				// The marker shows only while weaponLevel is not 9, smsProgress[2] is 0, stepIndex
				// is above 1 and offer 2 is enabled. It is drawn for each marker-room entry that
				// equals the current room.
				if (this.engine.smsProgress[2] == 0 && this.engine.stepIndex > 1 && this.engine.smsOffered[2]) {
					for (int i = 0; i < this.engine.markerRooms[this.engine.stepIndex].length; i++) {
						if (this.engine.markerRooms[this.engine.stepIndex][i] == this.engine.room) {
							// The marker animation cycles through 4 poses, one per frame, using
							// finalWeaponsA pairs 0..4.
							int pose = this.engine.stateTicks % 4;
							int ex = mx + this.engine.markerPositions[this.engine.stepIndex][i << 1];
							int ey = my + this.engine.markerPositions[this.engine.stepIndex][(i << 1) + 1];
							short from = GameData.finalWeaponsA[pose];
							short to = GameData.finalWeaponsA[pose + 1];
							for (int k = from; k < to; k += 5) {
								drawSpriteFrame(GameData.finalWeaponsB[k], GameData.finalWeaponsB[k + 1], ex - GameData.finalWeaponsB[k + 2] * this.flipTable[0][2], ey + GameData.finalWeaponsB[k + 3], 20);
							}
						}
					}
				}
			}
			drawObjects(this.engine.effects, mx, my);
			drawRoomLayer(this.engine.mapCode, 4, room, mx, my);
		}
		// Exit markers are drawn even in the focus branch. The one at blinkingExit shows only on
		// frames where stateTicks % 3 is 0.
		if (this.engine.exitsOpen) {
			Cell[] fxs = this.engine.exitMarkers;
			if (fxs != null) {
				for (int i = 0; i < fxs.length; i++) {
					if (this.engine.blinkingExit != i || this.engine.stateTicks % 3 == 0) {
						drawUnitFrames(fxs[i].drawData(mx, my));
					}
				}
			}
		}
		// From here on engine.player must be non-null. The entry branch above is the only place in
		// this method that checks it.
		drawHud(this.engine.player.hp, this.engine.player.maxHp, this.engine.player.hpPercent, this.engine.gauge, this.engine.maxGauge, this.engine.playTicks, this.engine.player.displayedHp);
		drawEnemyHealth(this.engine.activeEnemy);
		drawComboCount(this.engine.comboHits);
		if (this.engine.noticeTimer >= 0) {
			drawOptionSet(this.engine.noticeKind, 130, 130);
		}
		byte popupTimer = this.engine.pickupTimer;
		byte popupId = this.engine.pickupKind;
		// popupTimer counts down a pop-up. In the range 19..23 the text rises 3 px per step towards
		// its rest height. In 13..18 it holds 78 px above the hud position.
		if (popupTimer >= 0) {
			if (popupTimer <= 18 && popupTimer > 12) {
				int x1 = this.engine.player.x + this.engine.cameraX;
				int y1 = this.engine.player.y + this.engine.cameraY - 60 - 18;
				drawSpriteFrame(0x15, GameData.icons[popupId], x1 - 40, y1 + 16, 36);
				// A pickupGain of -1 shows the head text alone, and any other value is appended to
				// it as a number.
				if (this.engine.pickupGain != -1) {
					drawText(new StringBuffer().append("").append(GameData.headText[popupId]).append(this.engine.pickupGain).toString(), x1 - 10, y1 + 16, 36, this.colorText);
				} else {
					drawText(new StringBuffer().append("").append(GameData.headText[popupId]).toString(), x1 - 10, y1 + 16, 36, this.colorText);
				}
			}
			if (popupTimer > 18) {
				int x1 = this.engine.player.x + this.engine.cameraX;
				// For example, popupTimer 21 gives (24 - 21) * 3 = 9, so the text sits 69 px above
				// the player's screen position.
				int y1 = this.engine.player.y + this.engine.cameraY - 60 - (24 - popupTimer) * 3;
				drawSpriteFrame(0x15, GameData.icons[popupId], x1 - 40, y1 + 16, 36);
				if (this.engine.pickupGain != -1) {
					drawText(new StringBuffer().append("").append(GameData.headText[popupId]).append(this.engine.pickupGain).toString(), x1 - 10, y1 + 16, 36, this.colorText);
				} else {
					drawText(new StringBuffer().append("").append(GameData.headText[popupId]).toString(), x1 - 10, y1 + 16, 36, this.colorText);
				}
			}
		}
		byte triggerIndex = this.engine.timerRow;
		if (this.engine.missionState == 1) {
			if (this.engine.killAllHint > 0) {
				String msg = "Gi\u1ebft ch\u1ebft t\u1ea5t c\u1ea3 nh\u1eefng k\u1ebb th\u00f9!";
				// dark outline around the message
				graphics.setColor(0);
				graphics.drawString(msg, 2, 39, 20);
				graphics.drawString(msg, 4, 39, 20);
				graphics.drawString(msg, 3, 38, 20);
				graphics.drawString(msg, 3, 40, 20);
				graphics.setColor(this.colorText);
				graphics.drawString(msg, 3, 39, 20);
			}
			// The remaining-time line needs a timer row (not negative), no open choice, and a
			// non-negative third value in that condition row.
			if (triggerIndex >= 0 && this.engine.choiceCount == 0 && this.engine.conditions[triggerIndex][2] >= 0) {
				drawRemaining();
			}
		}
		if (this.engine.defending) {
			drawRemaining();
		}
		// The panel rises 6 px per step from the bottom edge. Step 4 puts its top at 320 - 24 =
		// 296, and from step 10 on it is not drawn here.
		if (this.engine.panelStep < 10) {
			drawFrameBox(0, this.screenHeight - this.engine.panelStep * 6, this.screenWidth, 60);
		}
	}

	/**
	 * defendTimer is shown divided by 16. Glyph set 10 of sheet 35 is used for the digits.
	 */
	private void drawRemaining() {
		graphics.drawString("C\u00f2n l\u1ea1i:", 10, 40, 0x14);
		// For example, defendTimer 160 shows 10, drawn top-left from x 52 with the sheet-35
		// glyphs.
		drawNumberSet(10, this.engine.defendTimer / 16, 52, 40, 0x14);
		drawSpriteFrame(35, 0x3f, 90, 40, 0x14);
	}

	/**
	 * Each element must be an Effect. Its drawData(x, y) returns the record that drawUnitFrames
	 * reads. The size is read once before the loop.
	 */
	private void drawObjects(Vector vector, int x, int y) {
		int size = vector.size();
		for (int i = 0; i < size; i++) {
			drawUnitFrames(((Effect) vector.elementAt(i)).drawData(x, y));
		}
	}

	/**
	 * Glyph set 0 is used for exactly one frame after comboFlash is set, since comboFlash is cleared
	 * here. After that, set 10 is used.
	 */
	private void drawComboCount(int value) {
		if (this.engine.comboHits > 0) {
			if (this.engine.comboFlash) {
				drawNumberSet(0, value, 206, 97, 40);
				this.engine.comboFlash = false;
			} else {
				drawNumberSet(10, value, 206, 97, 40);
			}
			// The digits end at x 206 (anchor 40 draws right to left), and frame 40 of sheet 35 is
			// placed just after them, anchored BOTTOM|LEFT.
			drawSpriteFrame(35, 40, 208, 97, 0x24);
		}
	}

	/**
	 * The bar width grows with enemy.level: 56 px for levels 1..4, 110 px for level 5 and 164 px
	 * above that. The second fill is measured against maxHp too. A negative index means no enemy
	 * and draws nothing.
	 */
	private void drawEnemyHealth(int index) {
		if (index >= 0) {
			Sprite enemy = this.engine.enemies[index];
			drawSpriteFrame(0xc, GameData.names[enemy.id], this.screenWidth - 2, 2, 24);
			if (enemy.level >= 1 && enemy.level <= 4) {
				drawPanel(7, 123, 7);
				// displayedHp is filled first and hp on top of it, so a recent loss shows as a
				// strip. With maxHp 200, displayedHp 150 and hp 100, the fills are 42 px and 28
				// px.
				fillRect(122, 9, barWidth(enemy.displayedHp, enemy.maxHp, 56), 11, 14323089);
				fillRect(122, 9, barWidth(enemy.hp, enemy.maxHp, 56), 11, 16062224);
			}
			if (enemy.level == 5) {
				drawPanel(8, 69, 7);
				fillRect(68, 9, barWidth(enemy.displayedHp, enemy.maxHp, 110), 11, 14323089);
				fillRect(68, 9, barWidth(enemy.hp, enemy.maxHp, 110), 11, 16062224);
			}
			if (enemy.level > 5) {
				drawPanel(9, 15, 7);
				fillRect(14, 9, barWidth(enemy.displayedHp, enemy.maxHp, 164), 11, 14323089);
				fillRect(14, 9, barWidth(enemy.hp, enemy.maxHp, 164), 11, 16062224);
			}
			graphics.setColor(this.colorText);
			graphics.drawString(GameData.npcText[enemy.id], 184, 33, 24);
			// A defeated enemy's marker blinks, visible on 3 frames of every 6.
			if (enemy.hp <= 0 && this.engine.stateTicks % 6 < 3) {
				drawSpriteFrame(0xc, 0x27, this.screenWidth - 7, 6, 24);
			}
		}
	}

	/**
	 * hp and maxHp are the value and maximum of the top bar. shownHp is a trailing value drawn under it.
	 * hpPercent at 20 or below makes the top bar blink white on even blinkTick. When gauge reaches maxGauge the middle bar
	 * blinks and its label shows.
	 */
	private void drawHud(int hp, int maxHp, int hpPercent, int gauge, int maxGauge, int blinkTick, int shownHp) {
		drawSpriteFrame(0xc, 0xf, 0, this.screenHeight, 36);
		drawSpriteFrame(0xc, 0x10, this.screenWidth, this.screenHeight, 40);
		// counters[9] slots are drawn 35 px apart from x 70. The first chargeLevel slots are
		// animated over them, and spent slots (5 onward) animate only while animActive is 1.
		for (int i7 = 0; i7 < this.engine.counters[9]; i7++) {
			drawSpriteFrame(0x12, 0x11, 70 + i7 * 35, 0x104, 36);
		}
		for (int i7 = 0; i7 < this.engine.chargeLevel; i7++) {
			drawLayer(this.engine.animFrames[i7], 0, 70 + i7 * 35, 0xf0, 0);
		}
		for (int i7 = 5; i7 < this.engine.spentCharges + 5; i7++) {
			if (this.engine.animActive[i7] == 1) {
				drawLayer(this.engine.animFrames[i7], 0, 70 + 35 * (i7 - 5), 0xf0, 0);
			}
		}
		// At 20% or below, even ticks show only a white bar of the current hp. Odd ticks show the
		// usual two-layer bar.
		if (hpPercent <= 20) {
			if ((blinkTick & 2 - 1) == 0) {
				fillRect(89, 0x110, barWidth(hp, maxHp, 76), 11, 0xffffff);
			} else {
				fillRect(89, 0x110, barWidth(shownHp, maxHp, 76), 11, 14323089);
				fillRect(89, 0x110, barWidth(hp, maxHp, 76), 11, 16062224);
			}
		} else {
			fillRect(89, 0x110, barWidth(shownHp, maxHp, 76), 11, 14323089);
			fillRect(89, 0x110, barWidth(hp, maxHp, 76), 11, 16062224);
		}
		// Only an exact match with maxGauge makes the gauge blink and shows the label, whose
		// colour changes every fifth frame.
		if (gauge == maxGauge) {
			fillRect(89, 285, barWidth(gauge, maxGauge, 76), 11, (blinkTick & 2 - 1) == 0 ? 0xffffff : 1646072);
			if (this.engine.frameCounter % 5 == 0) {
				graphics.setColor(this.colorText);
			} else {
				graphics.setColor(this.colorHighlight);
			}
			graphics.drawString("Gi\u1ebft ch\u1ebft", 217, 271, 20);
		} else {
			fillRect(89, 285, barWidth(gauge, maxGauge, 76), 11, 1646072);
		}
		// For example, 30 experience into a 120-point level gives barWidth(30, 120, 76) = 19 px.
		fillRect(89, 298, barWidth(this.engine.experience - this.engine.levelStartExp, this.engine.levelExpSpan, 76), 11, 1092913);
		// This second label depends only on engine.gauge reaching 400, whatever maxGauge is.
		if (this.engine.gauge >= 400) {
			graphics.setColor(this.colorText);
			graphics.drawString("K\u00eau la", 188, 271, 20);
		}
		graphics.setColor(16383388);
		// Level numbers show as playerLevel + 1. Align 2 makes the digits end at x 35.
		drawNumber(this.engine.playerLevel + 1, 35, 282, 2);
	}

	/**
	 * Computes in long arithmetic so that value * 100 * width cannot overflow an int, then caps
	 * the result at width. For example, 50 of 200 over 76 gives 380000 / 200 / 100 = 19. A max of
	 * 0 throws ArithmeticException, and a negative result draws nothing, because fillRect draws
	 * nothing for widths of zero or less.
	 */
	private static int barWidth(int value, int max, int width) {
		long scaled;
		return (int) ((scaled = value * 100L * width / max / 100L) > width ? width : scaled);
	}

	/**
	 * A null array draws nothing, and entries that are inactive or dead are skipped.
	 */
	private void drawEnemies(Cell[] enemies, int x, int y) {
		if (enemies == null) {
			return;
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].active && !enemies[i].dead) {
				drawUnitFrames(enemies[i].drawData(x, y));
			}
		}
	}

	/**
	 * Frees sheets 28..31 and 45 and makes sure sheet 0 is loaded. Sheet 0 must be a multi-image
	 * pack with at least two images.
	 */
	public final void drawTitle() {
		if (graphics == null) {
			return;
		}
		unloadSprite(0x1c);
		unloadSprite(0x1d);
		unloadSprite(0x1e);
		unloadSprite(0x1f);
		unloadSprite(0x2d);
		if (this.sprites[0] == null) {
			loadSprite(0);
		}
		clearScreen();
		// For the first 31 ticks, image 0 is centred on black. After that, image 1 hangs from the
		// centre on white.
		if (this.engine.stateTicks <= 30) {
			graphics.drawImage(this.sprites[0][0], this.centerX, this.centerY, 3);
			return;
		}
		fillScreen(0xffffff);
		graphics.drawImage(this.sprites[0][1], this.centerX, this.centerY, 0x21);
	}

	public final void drawDialogScene() {
		drawGame();
		// Dialog text waits until the panel has fully risen (panelStep 10).
		if (this.engine.panelStep < 10) {
			return;
		}
		if (this.engine.dialogLine > 0) {
			drawDialogLine(this.engine.dialogId, this.engine.dialogLine - 1, 1);
		}
		drawDialogLine(this.engine.dialogId, this.engine.dialogLine, 0);
	}

	private void drawDialogLine(int dialog, int line, int previous) {
		short lineId = GameData.dialogLines[dialog][line];
		// cardLine must be set before drawWrappedText, which reads it to decide between
		// typingDone and cardTypingDone.
		this.engine.cardLine = lineId;
		// Uses the same panel position as drawGame, so the box follows the rise.
		drawFrameBox(0, this.screenHeight - this.engine.panelStep * 6, this.screenWidth, 60);
		drawSpriteFrame(0xc, GameData.linePortraits[lineId], 3, this.screenHeight - 7, 36);
		drawButton(0, this.screenHeight - 85, 75, 25, 1, 3239544, GameData.npcText[GameData.lineSpeakers[lineId]]);
		// A non-zero d5 entry switches the text colour to 0xff00ff. previous 0 draws with the
		// typewriter, and any other value shows the whole line at once.
		if (GameData.d5[lineId] == 0) {
			if (previous == 0) {
				drawWrappedText(graphics, GameData.dialogText[lineId], 60, this.screenHeight - 52, this.screenWidth - 70, this.colorText, this.engine.typingDone, this.engine.typedChars);
				return;
			}
			drawWrappedText(graphics, GameData.dialogText[lineId], 60, this.screenHeight - 52, this.screenWidth - 70, this.colorText);
			return;
		}
		if (previous == 0) {
			drawWrappedText(graphics, GameData.dialogText[lineId], 60, this.screenHeight - 52, this.screenWidth - 70, 0xff00ff, this.engine.typingDone, this.engine.typedChars);
			return;
		}
		drawWrappedText(graphics, GameData.dialogText[lineId], 60, this.screenHeight - 52, this.screenWidth - 70, 0xff00ff);
	}

	/**
	 * A short blackout. The sound plays twice on step 0. transitionPhase is set to 2 at step 3.
	 * After step 6, transitionPhase and flashStep are reset to 0 and -1, which ends it.
	 */
	public final void flashScreen() {
		if (this.engine.transitionPhase <= 0 || graphics == null) {
			return;
		}
		if (this.engine.flashStep == 0) {
			GameEngine.randomInRange(0, 4);
			GameEngine.randomInRange(0, 4);
		}
		graphics.setColor(0);
		this.engine.flashStep++;
		if (this.engine.flashStep == 3) {
			this.engine.transitionPhase = 2;
		}
		if (this.engine.flashStep > 6) {
			this.engine.transitionPhase = 0;
			this.engine.flashStep = -1;
			return;
		}
		// Steps 1..6 clear to black. The call that raises flashStep to 7 returns before clearing.
		clearScreen();
	}

	/**
	 * A pack with more than one image is stored whole and its frame table is left alone. A
	 * one-image pack also gets frame rectangles from engine.loadFrames, so regions can be cut from
	 * that image.
	 */
	public final void loadSprite(int index) {
		this.sprites[index] = null;
		Image[] images;
		if ((images = loadImages(new StringBuffer().append("/data/pic/").append(index).append(".png").toString(), 7)).length > 1) {
			this.sprites[index] = images;
			return;
		}
		this.frames[index] = this.engine.loadFrames(index);
		this.sprites[index] = new Image[1];
		this.sprites[index][0] = images[0];
	}

	/**
	 * Takes the first image's bytes from the pack, overwrites them from offset 41 with the palette
	 * file body, and decodes the patched bytes as a single image.
	 */
	private void loadSpriteData(int index, int palette) {
		this.sprites[index] = null;
		byte[] png = loadBytes(new StringBuffer().append("/data/pic/").append(index).append(".png").toString(), 7, 0);
		byte[] paletteBytes = loadZf(palette);
		// patch the palette bytes into the PNG data
		for (int i4 = 0; i4 < paletteBytes.length; i4++) {
			// In a PNG whose PLTE chunk directly follows IHDR, byte 41 is where the palette
			// entries begin: 8 signature bytes, 25 for IHDR, then the 8-byte chunk header.
			png[i4 + 41] = paletteBytes[i4];
		}
		this.sprites[index] = new Image[1];
		this.sprites[index][0] = Image.createImage(png, 0, png.length);
	}

	/**
	 * Pack layout: a 4-byte big-endian count n, then n 4-byte big-endian sizes, then the image
	 * bytes back to back. Each image is decoded from its own slice in order. A read or decode
	 * error prints the trace and returns null.
	 */
	private Image[] loadImages(String path, int count) {
		byte[] header = new byte[4];
		byte[] table;
		Image[] images;
		int n;
		int[] sizes;
		byte[] payload;
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			for (int i2 = 0; i2 < 4; i2++) {
				header[i2] = (byte) resourceAsStream.read();
			}
			// For example, a header of 0, 0, 0, 3 gives n = 3, so 12 table bytes follow.
			n = readInt(header);
			table = new byte[n << 2];
			sizes = new int[n];
			int tableLen = n << 2;
			for (int i3 = 0; i3 < tableLen; i3++) {
				table[i3] = (byte) resourceAsStream.read();
			}
			int total = 0;
			for (int i4 = 0; i4 < sizes.length; i4++) {
				sizes[i4] = toInt(table[i4 << 2], table[(i4 << 2) + 1], table[(i4 << 2) + 2], table[(i4 << 2) + 3]);
				total += sizes[i4];
			}
			payload = new byte[total];
			for (int i4 = 0; i4 < total; i4++) {
				// Stored bytes are 7 higher than the image data, and the cast wraps back into a
				// byte. For example, a stored 3 becomes -4, which is byte 0xFC.
				payload[i4] = (byte) (resourceAsStream.read() - 7);
			}
			resourceAsStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		// offset walks the slices in order, so slice i starts at the sum of the sizes before it.
		images = new Image[sizes.length];
		int offset = 0;
		try {
			for (int i3 = 0; i3 < sizes.length; i3++) {
				images[i3] = Image.createImage(payload, offset, sizes[i3]);
				offset += sizes[i3];
			}
			return images;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the same layout as loadImages but returns a copy of the first entry's bytes. It
	 * returns null on a read error or when the pack lists no entries.
	 */
	private byte[] loadBytes(String path, int count, int index) {
		byte[] header = new byte[4];
		byte[] table;
		int n;
		int[] sizes;
		byte[] payload;
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(path);
			for (int i3 = 0; i3 < 4; i3++) {
				header[i3] = (byte) resourceAsStream.read();
			}
			n = readInt(header);
			table = new byte[n << 2];
			sizes = new int[n];
			int tableLen = n << 2;
			for (int i4 = 0; i4 < tableLen; i4++) {
				table[i4] = (byte) resourceAsStream.read();
			}
			int total = 0;
			for (int i5 = 0; i5 < sizes.length; i5++) {
				sizes[i5] = toInt(table[i5 << 2], table[(i5 << 2) + 1], table[(i5 << 2) + 2], table[(i5 << 2) + 3]);
				total += sizes[i5];
			}
			payload = new byte[total];
			for (int i5 = 0; i5 < total; i5++) {
				payload[i5] = (byte) (resourceAsStream.read() - 7);
			}
			resourceAsStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		if (0 >= sizes.length) {
			return null;
		}
		byte[] first = new byte[sizes[0]];
		for (int i4 = 0; i4 < first.length; i4++) {
			first[i4] = payload[i4 + 0];
		}
		return first;
	}

	/**
	 * Big-endian assembly. For example, bytes 0, 0, 1, 2 give 258.
	 */
	private static int toInt(byte b1, byte b2, byte b3, byte b4) {
		return (b1 & 0xff) << 24 | (b2 & 0xff) << 16 | ((b3 & 0xff) << 8 | b4 & 0xff);
	}

	public final int readInt(byte[] bs) {
		return toInt(bs[0], bs[1], bs[2], bs[3]);
	}

	/**
	 * Only the image slot is cleared. frames[index] keeps its rectangles.
	 */
	public final void unloadSprite(int index) {
		this.sprites[index] = null;
		collectGarbage();
	}

	/**
	 * data holds {table, start cursor, end cursor, x, y, facing row}. Each record in
	 * npcFrameParts[table] is 5 shorts: sheet, frame, x offset, y offset, colour slot. The facing
	 * row picks the flipTable entry that flips the x offset and the transform.
	 */
	private void drawUnitFrames(int[] data) {
		this.cursor = data[1];
		while (this.cursor < data[2]) {
			// The part's own code XOR the facing row's column 0. For row 1, code 0 becomes 2
			// (mirrored) and code 3 becomes 1.
			this.transform = this.transforms[GameData.npcFrameParts[data[0]][this.cursor + 4]] ^ this.flipTable[data[5]][0];
			// A combined code of 0 takes the plain path. In both paths the anchor comes from the
			// part's own code, not the combined one.
			if (this.transform == 0) {
				// For example, data x 100 and a part offset of 12 draw at 112 in row 0 and at 88
				// in row 1.
				drawSpriteFrame(GameData.npcFrameParts[data[0]][this.cursor], GameData.npcFrameParts[data[0]][this.cursor + 1], data[3] - GameData.npcFrameParts[data[0]][this.cursor + 2] * this.flipTable[data[5]][2], data[4] + GameData.npcFrameParts[data[0]][this.cursor + 3], this.anchors[data[5]][GameData.npcFrameParts[data[0]][this.cursor + 4]]);
			} else {
				drawSpriteRegion(GameData.npcFrameParts[data[0]][this.cursor], GameData.npcFrameParts[data[0]][this.cursor + 1], data[3] - GameData.npcFrameParts[data[0]][this.cursor + 2] * this.flipTable[data[5]][2], data[4] + GameData.npcFrameParts[data[0]][this.cursor + 3], this.anchors[data[5]][GameData.npcFrameParts[data[0]][this.cursor + 4]], this.transform);
			}
			this.cursor += 5;
		}
	}

	/**
	 * Kinds 0..4 draw the same strip at (130, 130), anchored BOTTOM|LEFT. The first piece is frame
	 * kind, then two frame-5 pieces 16 px apart, then frames 6 and 7 at x 178 and 210.
	 */
	private void drawOptionSet(int kind, int x, int y) {
		switch (kind) {
			case 2:
				int[] row = {2, 5, 5};
				for (int i3 = 0; i3 < row.length; i3++) {
					drawSpriteFrame(0x28, row[i3], 130 + (i3 << 4), 130, 36);
				}
				drawSpriteFrame(0x28, 6, 130 + (row.length << 4), 130, 36);
				drawSpriteFrame(0x28, 7, 130 + (row.length << 4) + 0x20, 130, 36);
				break;
			case 0:
				int[] row1 = {0, 5, 5};
				for (int i3 = 0; i3 < row1.length; i3++) {
					drawSpriteFrame(0x28, row1[i3], 130 + (i3 << 4), 130, 36);
				}
				drawSpriteFrame(0x28, 6, 130 + (row1.length << 4), 130, 36);
				drawSpriteFrame(0x28, 7, 130 + (row1.length << 4) + 0x20, 130, 36);
				break;
			case 1:
				int[] row2 = {1, 5, 5};
				for (int i3 = 0; i3 < row2.length; i3++) {
					drawSpriteFrame(0x28, row2[i3], 130 + (i3 << 4), 130, 36);
				}
				drawSpriteFrame(0x28, 6, 130 + (row2.length << 4), 130, 36);
				drawSpriteFrame(0x28, 7, 130 + (row2.length << 4) + 0x20, 130, 36);
				break;
			case 3:
				int[] row3 = {3, 5, 5};
				for (int i3 = 0; i3 < row3.length; i3++) {
					drawSpriteFrame(0x28, row3[i3], 130 + (i3 << 4), 130, 36);
				}
				drawSpriteFrame(0x28, 6, 130 + (row3.length << 4), 130, 36);
				drawSpriteFrame(0x28, 7, 130 + (row3.length << 4) + 0x20, 130, 36);
				break;
			case 4:
				int[] row4 = {4, 5, 5};
				for (int i3 = 0; i3 < row4.length; i3++) {
					drawSpriteFrame(0x28, row4[i3], 130 + (i3 << 4), 130, 36);
				}
				drawSpriteFrame(0x28, 6, 130 + (row4.length << 4), 130, 36);
				drawSpriteFrame(0x28, 7, 130 + (row4.length << 4) + 0x20, 130, 36);
				break;
			// Kinds 48 and 35 draw a dark box with a 1 px line on every second row. Kind 34 draws
			// nothing.
			case 48:
				fillRect(36, 62, 168, 174, 2169088);
				for (int i3 = 0; i3 < 174; i3 += 2) {
					fillRect(36, i3 + 62, 168, 1, 4666881);
				}
				break;
			case 35:
				fillRect(56, 109, 128, 108, 2169088);
				for (int i3 = 0; i3 < 108; i3 += 2) {
					fillRect(56, i3 + 109, 128, 1, 4666881);
				}
				break;
			case 34:
				break;
		}
	}

	/**
	 * Labels are compared with ==, so callers must pass the same literals used here. Identical
	 * literals are interned, so they compare equal. On the left, "ok", "goumai" and "shengji" pick
	 * frames 0x37, 0x3f and 0x3e, and any other string draws nothing.
	 */
	public final void drawButtons(String left, String right) {
		if (left != "" && left != null) {
			if (left == "ok") {
				drawSpriteFrame(0xc, left == "ok" ? 0x37 : 0x36, 0, this.screenHeight - 2, 36);
			} else if (left == "goumai") {
				drawSpriteFrame(0xc, left == "goumai" ? 0x3f : 0x36, 0, this.screenHeight - 2, 36);
			} else if (left == "shengji") {
				drawSpriteFrame(0xc, left == "shengji" ? 0x3e : 0x36, 0, this.screenHeight - 2, 36);
			}
		}
		if (right != "" && right != null) {
			// On the right, "cancel" gives frame 0x36 and any other non-empty string gives 0x37.
			drawSpriteFrame(0xc, right == "cancel" ? 0x36 : 0x37, this.screenWidth, this.screenHeight - 2, 40);
		}
	}

	private byte[] loadZf(int palette) {
		byte[] body = null;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/data/pic/").append(palette).append(".zf").toString()));
			byte[] header = new byte[4];
			for (int i1 = 0; i1 < 4; i1++) {
				header[i1] = stream.readByte();
			}
			// The header holds the file's total length including its own 4 bytes. For example, a
			// header of 52 gives a 48-byte body.
			body = new byte[readInt(header) - 4];
			stream.readFully(body);
			stream.close();
		} catch (Exception ex) {
			System.out.println("getColor ERROR!");
		}
		return body;
	}

	/**
	 * Draws each digit as 1 px rectangles in a 5x9 cell, 6 px apart, in the current colour, so
	 * callers set the colour first. Align 2 and 3 end the number at x, 4, 5 and 7 centre it, and
	 * 1, 3, 5 and 7 raise it. Any other align draws from x. A minus sign matches no digit and
	 * leaves a 6 px gap.
	 */
	private int drawNumber(int value, int x, int y, int align) {
		int px = x;
		int py = y;
		String digits;
		int length = (digits = Integer.toString(value)).length();
		switch (align) {
			case 1:
				py -= 8;
				break;
			case 2:
				px -= length * 6;
				break;
			case 3:
				px -= length * 6;
				py -= 8;
				break;
			case 4:
				px -= (length * 6) >> 1;
				px++;
				break;
			case 5:
				px -= (length * 6) >> 1;
				px++;
				py -= 8;
				break;
			case 7:
				px -= (length * 6) >> 1;
				px++;
				py -= 4;
				break;
		}
		for (int i6 = 0; i6 < length; i6++) {
			int digit = digits.charAt(i6) - 48;
			int dy = py;
			int dx = px + i6 * 6;
			switch (digit) {
				case 0:
					this.graphics.fillRect(dx, dy, 5, 1);
					this.graphics.fillRect(dx, dy, 1, 9);
					this.graphics.fillRect(dx + 4, dy, 1, 9);
					this.graphics.fillRect(dx, dy + 8, 5, 1);
					break;
				case 1:
					this.graphics.fillRect(dx + 1, dy, 1, 1);
					this.graphics.fillRect(dx + 2, dy, 1, 9);
					this.graphics.fillRect(dx + 1, dy + 8, 3, 1);
					break;
				case 2:
					this.graphics.fillRect(dx, dy, 5, 1);
					this.graphics.fillRect(dx, dy, 1, 2);
					this.graphics.fillRect(dx + 4, dy, 1, 5);
					this.graphics.fillRect(dx, dy + 8, 5, 1);
					this.graphics.fillRect(dx, dy + 4, 5, 1);
					this.graphics.fillRect(dx, dy + 4, 1, 5);
					this.graphics.fillRect(dx + 4, dy + 6, 1, 2);
					break;
				case 3:
					this.graphics.fillRect(dx, dy, 5, 1);
					this.graphics.fillRect(dx, dy, 1, 3);
					this.graphics.fillRect(dx, dy + 6, 1, 3);
					this.graphics.fillRect(dx + 4, dy, 1, 9);
					this.graphics.fillRect(dx, dy + 8, 5, 1);
					this.graphics.fillRect(dx + 2, dy + 4, 3, 1);
					break;
				case 4:
					this.graphics.fillRect(dx, dy, 1, 7);
					this.graphics.fillRect(dx + 3, dy, 1, 9);
					this.graphics.fillRect(dx, dy + 7, 5, 1);
					break;
				case 5:
					this.graphics.fillRect(dx, dy, 5, 1);
					this.graphics.fillRect(dx, dy, 1, 4);
					this.graphics.fillRect(dx, dy + 6, 1, 3);
					this.graphics.fillRect(dx + 4, dy + 3, 1, 5);
					this.graphics.fillRect(dx, dy + 8, 5, 1);
					this.graphics.fillRect(dx, dy + 3, 5, 1);
					break;
				case 6:
					this.graphics.fillRect(dx, dy, 5, 1);
					this.graphics.fillRect(dx, dy, 1, 9);
					this.graphics.fillRect(dx + 4, dy, 1, 2);
					this.graphics.fillRect(dx + 4, dy + 3, 1, 6);
					this.graphics.fillRect(dx, dy + 8, 5, 1);
					this.graphics.fillRect(dx, dy + 3, 5, 1);
					break;
				case 7:
					this.graphics.fillRect(dx, dy, 5, 1);
					this.graphics.fillRect(dx, dy, 1, 3);
					this.graphics.fillRect(dx + 4, dy, 1, 9);
					break;
				case 8:
					this.graphics.fillRect(dx, dy, 5, 1);
					this.graphics.fillRect(dx, dy, 1, 9);
					this.graphics.fillRect(dx + 4, dy, 1, 9);
					this.graphics.fillRect(dx, dy + 8, 5, 1);
					this.graphics.fillRect(dx, dy + 4, 5, 1);
					break;
				case 9:
					this.graphics.fillRect(dx, dy, 5, 1);
					this.graphics.fillRect(dx, dy, 1, 6);
					this.graphics.fillRect(dx, dy + 7, 1, 2);
					this.graphics.fillRect(dx + 4, dy, 1, 9);
					this.graphics.fillRect(dx, dy + 8, 5, 1);
					this.graphics.fillRect(dx, dy + 5, 5, 1);
					break;
			}
		}
		// Returns 3 px before the number for right alignment and 3 px after its end otherwise. For
		// example, 42 at x 35 with align 2 starts at 23 and returns 20.
		if (align == 3 || align == 2) {
			return px - 3;
		}
		return (px + length * 6) + 3;
	}

	/**
	 * Typewriter form of the wrapped text. Characters advance 18 px, lines are 20 px apart, '|'
	 * forces a line break, and a line wraps once the next character would pass x + width - 18.
	 * When count equals the text length, the engine is told the text is complete (typingDone for a
	 * cardLine at 0 or below, otherwise cardTypingDone). done shows the whole text at once.
	 */
	private void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int color, boolean done, int count) {
		// The & binds after the subtraction, so the indent is (width & 17) / 2. For example, width
		// 190 gives 16 / 2 = 8.
		int i7 = (width & 18 - 1) / 2;
		int curX = x + i7;
		int curY = y;
		graphics.setColor(color);
		char[] cs = text.toCharArray();
		// The flag depends on the count passed in, not the incremented local below. The local is
		// not written back, so advancing typedChars is left to the caller.
		if (this.engine.cardLine <= 0) {
			if (count == cs.length) {
				this.engine.typingDone = true;
			}
		} else if (count == cs.length) {
			this.engine.cardTypingDone = true;
		}
		if (done) {
			count = cs.length;
		} else if (count < cs.length) {
			count++;
		} else {
			count = cs.length;
		}
		for (int i11 = 0; i11 < count; i11++) {
			char c1;
			if ((c1 = cs[i11]) == '|') {
				curX = x + i7;
				curY += 20;
			} else {
				graphics.drawChar(c1, curX, curY, 20);
				curX += 18;
				// For example, x 60 and width 170 wrap once curX passes 212, after nine characters
				// from an indent of 4.
				if (curX > (x + width) - 18) {
					curX = x + i7;
					curY += 20;
				}
			}
		}
	}

	/**
	 * The same layout without typing. The indent here is half of width % 18, so width 200 leaves 2
	 * and indents 1 px.
	 */
	private static void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int color) {
		int i4 = (width % 18) / 2;
		int curX = x + i4;
		int curY = y;
		graphics.setColor(color);
		char[] cs = text.toCharArray();
		for (int i8 = 0; i8 < cs.length; i8++) {
			char c1;
			if ((c1 = cs[i8]) == '|') {
				// A '|' at the start of a line adds no blank line, so a break that falls right
				// after a wrap does not double the spacing.
				if (curX != x + i4) {
					curX = x + i4;
					curY += 20;
				}
			} else {
				graphics.drawChar(c1, curX, curY, 20);
				curX += 18;
				if (curX > (x + width) - 18) {
					curX = x + i4;
					curY += 20;
				}
			}
		}
	}

	/**
	 * lastTaskId picks one of three titles, so it must be 0..2. Title 1 shows in the highlight
	 * colour on every fourth frame.
	 */
	public final void drawQuest() {
		drawPanel(0, 0, 0);
		String[] titles = {"\u0110\u01b0a ra nhi\u1ec7m v\u1ee5", "Nhi\u1ec7m v\u1ee5", "Xem nhi\u1ec7m v\u1ee5"};
		graphics.setColor(this.colorText);
		if (this.engine.lastTaskId == 1 && this.engine.stateTicks % 4 == 0) {
			graphics.setColor(this.colorHighlight);
		}
		graphics.drawString(titles[this.engine.lastTaskId], 30, 270, 20);
		drawScrollText(GameData.downText[9], 0);
		drawButtons("ok", "cancel");
	}

	/**
	 * prologuePage indexes fightText, and the text types out with the engine's typing state.
	 */
	public final void drawPrologue() {
		drawPanel(0, 0, 0);
		drawWrappedText(graphics, GameData.fightText[this.engine.prologuePage], 20, 50, this.screenWidth - 40, this.colorText, this.engine.typingDone, this.engine.typedChars);
		drawButtons("ok", "cancel");
	}

	public final void drawCampaign() {
		drawPanel(0, 0, 0);
		// Page 0 is the stage picker. Any other campaignPage shows the current stage's story text
		// with the typewriter.
		if (this.engine.campaignPage == 0) {
			String[] nums = {"M\u1ed9t", "Hai", "Ba", "B\u1ed1n", "N\u0103m ", "S\u00e1u", "B\u1ea3y", "T\u00e1m", "Ch\u00edn", "M\u01b0\u1eddi"};
			drawPanel(2, 0, 0);
			drawSpriteFrame(0x23, 0x17, this.centerX, 23, 17);
			// The clip spans x 44..193, one 150 px stage width, so neighbouring stages slide in
			// and out of view.
			graphics.setClip(44, 0, 150, this.screenHeight);
			for (int i = 0; i < GameData.warText.length; i++) {
				// Each stage sits 150 px further right, and stageScrollX slides the row. The clip is
				// 150 px wide, so about one stage shows at a time.
				if (this.centerX + i * 150 + this.engine.stageScrollX == this.centerX) {
					drawText(new StringBuffer().append("Tr\u1eadn").append(nums[i]).toString(), this.centerX + i * 150 + this.engine.stageScrollX, 60, 17, this.colorText);
					drawText(GameData.warText[i], this.centerX + i * 150 + this.engine.stageScrollX, 80, 17, this.engine.stepUnlocks[i] >= 0 ? this.colorText : this.colorMuted);
					// sprites[0x29] must be a multi-image pack holding one picture per stage.
					graphics.drawImage(this.sprites[0x29][i], this.centerX + i * 150 + this.engine.stageScrollX, 130, 17);
				} else {
					drawText(new StringBuffer().append("Tr\u1eadn").append(nums[i]).toString(), this.centerX + i * 150 + this.engine.stageScrollX, 60, 17, this.colorText);
					drawText(GameData.warText[i], this.centerX + i * 150 + this.engine.stageScrollX, 80, 17, this.engine.stepUnlocks[i] >= 0 ? this.colorText : this.colorMuted);
					graphics.drawImage(this.sprites[0x29][i], this.centerX + i * 150 + this.engine.stageScrollX, 130, 17);
				}
			}
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			// The right arrow hides at the last stage (cursorIndex 9) and the left at the first.
			// Both bob with frameCounter.
			drawArrows(this.engine.cursorIndex != 9, this.engine.cursorIndex != 0, 5, 157, 20, this.screenWidth - 5, 157, 24, true, this.engine.frameCounter);
			graphics.setColor(this.colorText);
			graphics.drawString(new StringBuffer().append("M\u1ee5c ti\u00eau: \u0111\u00e1nh b\u1ea1i").append(this.heroNames[this.engine.stepIndex]).toString(), this.centerX, this.screenHeight - 60, 17);
			int[] pulseInset = {1, 2, 3};
			int[] pulseGrow = {2, 4, 6};
			int pulse = 0;
			for (int i1 = 0; i1 < GameData.warText.length; i1++) {
				if (this.engine.stepUnlocks[i1] < 0) {
					graphics.setColor(this.colorMuted);
				} else {
					graphics.setColor(3014622);
				}
				// One 10x10 box per stage, 11 px apart from x 65 plus that stage's pageOffsets
				// entry. Muted boxes mark stages whose stepUnlocks value is negative.
				graphics.fillRect(30 + i1 * 11 + this.engine.pageOffsets[i1] + 35, 236, 10, 10);
				graphics.setColor(13139);
				graphics.fillRect(31 + i1 * 11 + this.engine.pageOffsets[i1] + 35, 237, 8, 8);
			}
			// The pulsing box grows 2, 4 and then 6 px over three 5-frame steps (stateTicks % 15).
			if (this.engine.stateTicks % 15 < 5) {
				pulse = 0;
			}
			if (this.engine.stateTicks % 15 >= 5 && this.engine.stateTicks % 15 < 10) {
				pulse = 1;
			}
			if (this.engine.stateTicks % 15 >= 10) {
				pulse = 2;
			}
			graphics.setColor(12994320);
			// stageScrollX / 15 moves the cursor boxes with the row scroll. One 150 px stage
			// scroll is 10 px.
			graphics.drawRect(33 - this.engine.stageScrollX / 15 + this.engine.cursorIndex + this.engine.pageOffsets[this.engine.cursorIndex] - 3 + 35, 236, 9, 9);
			graphics.setColor(3014622);
			// Taking pulseInset[pulse] off x and y while pulseGrow[pulse] is added to the size keeps
			// the box centred as it grows.
			graphics.drawRect((28 - this.engine.stageScrollX / 15 + this.engine.cursorIndex + this.engine.pageOffsets[this.engine.cursorIndex] + 2) - pulseInset[pulse] + 35, 186 - pulseInset[pulse] + 50, 9 + pulseGrow[pulse], 9 + pulseGrow[pulse]);
			// The inner dot shows only while the row is not sliding.
			if (!this.engine.stageSliding) {
				graphics.setColor(15662338);
				graphics.fillRect(33 - this.engine.stageScrollX / 15 + this.engine.cursorIndex + this.engine.pageOffsets[this.engine.cursorIndex] + 35, 239, 4, 4);
			}
			// The difficulty overlay: difficultyChoice 0 or 1 picks the tip text and puts the
			// highlight on the row at 170 or 220.
			if (this.engine.choosingDifficulty) {
				String[] tips = {
					"Th\u1ea5p h\u01a1n tr\u00ecnh \u0111\u1ed9 c\u1ee7a \u0111\u1ed3ng ti\u1ec1n, \u0111\u1ed3 trang s\u1ee9c kh\u00f3 kh\u0103n v\u00e0 gi\u1ea3m \u00edt h\u01a1n.",
					"Kh\u00f3! Ba l\u1ea7n v\u00e0o m\u00f9a thu! T\u1ea5t c\u1ea3 c\u00e1c tr\u1ea1m ki\u1ec3m so\u00e1t \u0111\u01b0\u1ee3c \"Ch\u00ed God of War\" c\u00f3 th\u1ec3 thu \u0111\u01b0\u1ee3c sau khi \u0111\u00e1nh gi\u00e1 kh\u1ea3 n\u0103ng gi\u1ebft kh\u00f4ng gi\u1edbi h\u1ea1n!"
				};
				fillRect(12, 90, 0xd8, 0xb8, 0);
				drawPanel(12, 15, 90);
				drawWrappedText(graphics, tips[this.engine.difficultyChoice], 15, 90, 200, this.colorText);
				drawPanel(5, this.centerX, 170);
				drawPanel(5, this.centerX, 220);
				drawPanel(6, this.centerX, 170 + 50 * this.engine.difficultyChoice);
				drawText("\u0110\u1ed9 kh\u00f3 b\u00ecnh th\u01b0\u1eddng", this.centerX, 173, 17, this.colorText);
				drawText("Anh h\u00f9ng", this.centerX, 0xdf, 17, this.colorText);
			}
		} else {
			drawWrappedText(graphics, GameData.fightText[this.engine.stepIndex], 10, 20, this.screenWidth - 20, this.colorText, this.engine.typingDone, this.engine.typedChars);
		}
		drawButtons("ok", "cancel");
	}

	/**
	 * offsetY and offsetX stay 0; they act as a global map offset. The map is drawn as all cells with
	 * visitedLevels equal to 1, then the current cell (engine.room) again on top, then its marker.
	 */
	public final void drawMap() {
		int offsetY = 0;
		int offsetX = 0;
		// loadedStage counts from 1. miniMapA[stage - 1] and miniMapA[stage] bound its background
		// records in miniMapB.
		int i3 = this.engine.loadedStage - 1;
		short from = GameData.miniMapA[i3];
		short to = GameData.miniMapA[i3 + 1];
		this.fillScreen(this.colorBlue);
		// Four border pieces 62 px apart along the top, and vertically flipped copies hanging from
		// y 168.
		for (int i4 = 0; i4 < 4; i4++) {
			this.drawSpriteFrame(0x2e, 7, 0 + i4 * 62, 0, 20);
			this.drawSpriteRegion(0x2e, 7, 0 + i4 * 62, 0xa8, 36, this.transforms[1]);
		}
		for (int i4 = from; i4 < to; i4 += 5) {
			// Each record's code serves as both its transform and its anchors[0] index, so a
			// flipped piece keeps its placement.
			this.drawSpriteRegion(GameData.miniMapB[i4], GameData.miniMapB[i4 + 1], 0 - GameData.miniMapB[i4 + 2] * this.flipTable[0][2] + offsetX, 0 + GameData.miniMapB[i4 + 3] + offsetY, this.anchors[0][GameData.miniMapB[i4 + 4]], this.transforms[GameData.miniMapB[i4 + 4]]);
		}
		// mapData has 16 shorts per cell. 0..1 is the position and 2 is the variant flag. 4..7
		// and 10..13 are link start points. 8, 9, 14 and 15 are link codes: -1 means no link, 0..7
		// is horizontal and above 7 is vertical. steps[code] gives 1..4 segments of 17 px, and
		// dirs[code] gives the direction.
		int[] steps = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4};
		int[] dirs = {1, 1, 1, 1, -1, -1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1};
		// Only cells with visitedLevels 1 are drawn in this pass, with their links first and the
		// cell on top.
		for (int i4 = 0; i4 < this.engine.visitedLevels.length; i4++) {
			int i5 = i4 << 4;
			if (this.engine.visitedLevels[i4] == 1) {
				if (GameData.mapData[i5 + 8] != -1) {
					if (GameData.mapData[i5 + 8] <= 7) {
						// For example, code 5 gives steps 2 and direction -1, so two horizontal
						// segments are drawn at the start x and 17 px to its left.
						for (int i6 = 0; i6 < steps[GameData.mapData[i5 + 8]]; i6++) {
							this.drawSpriteFrame(0x2e, 1, GameData.mapData[i5 + 4] + i6 * 17 * dirs[GameData.mapData[i5 + 8]] + offsetX, GameData.mapData[i5 + 5] + offsetY, 20);
						}
					} else {
						for (int i6 = 0; i6 < steps[GameData.mapData[i5 + 8]]; i6++) {
							this.drawSpriteFrame(0x2e, 2, GameData.mapData[i5 + 4] + offsetX, GameData.mapData[i5 + 5] + i6 * 17 * dirs[GameData.mapData[i5 + 8]] + offsetY, 20);
						}
					}
				}
				if (GameData.mapData[i5 + 9] != -1) {
					if (GameData.mapData[i5 + 9] <= 7) {
						for (int i6 = 0; i6 < steps[GameData.mapData[i5 + 9]]; i6++) {
							this.drawSpriteFrame(0x2e, 1, GameData.mapData[i5 + 6] + i6 * 17 * dirs[GameData.mapData[i5 + 9]] + offsetX, GameData.mapData[i5 + 7] + offsetY, 20);
						}
					} else {
						for (int i6 = 0; i6 < steps[GameData.mapData[i5 + 9]]; i6++) {
							this.drawSpriteFrame(0x2e, 2, GameData.mapData[i5 + 6] + offsetX, GameData.mapData[i5 + 7] + i6 * 17 * dirs[GameData.mapData[i5 + 9]] + offsetY, 20);
						}
					}
				}
				if (GameData.mapData[i5 + 14] != -1) {
					if (GameData.mapData[i5 + 14] <= 7) {
						for (int i6 = 0; i6 < steps[GameData.mapData[i5 + 14]]; i6++) {
							this.drawSpriteFrame(0x2e, 1, GameData.mapData[i5 + 10] + i6 * 17 * dirs[GameData.mapData[i5 + 14]] + offsetX, GameData.mapData[i5 + 11] + offsetY, 20);
						}
					} else {
						for (int i6 = 0; i6 < steps[GameData.mapData[i5 + 14]]; i6++) {
							this.drawSpriteFrame(0x2e, 2, GameData.mapData[i5 + 10] + offsetX, GameData.mapData[i5 + 11] + i6 * 17 * dirs[GameData.mapData[i5 + 14]] + offsetY, 20);
						}
					}
				}
				if (GameData.mapData[i5 + 15] != -1) {
					if (GameData.mapData[i5 + 15] <= 7) {
						for (int i6 = 0; i6 < steps[GameData.mapData[i5 + 15]]; i6++) {
							this.drawSpriteFrame(0x2e, 1, GameData.mapData[i5 + 12] + i6 * 17 * dirs[GameData.mapData[i5 + 15]] + offsetX, GameData.mapData[i5 + 13] + offsetY, 20);
						}
					} else {
						for (int i6 = 0; i6 < steps[GameData.mapData[i5 + 15]]; i6++) {
							this.drawSpriteFrame(0x2e, 2, GameData.mapData[i5 + 12] + offsetX, GameData.mapData[i5 + 13] + i6 * 17 * dirs[GameData.mapData[i5 + 15]] + offsetY, 20);
						}
					}
				}
				// Variant 1 draws a double cell: frame 6 and a mirrored copy 20 px to the right.
				// Otherwise frame 5 is drawn.
				if (GameData.mapData[i5 + 2] == 1) {
					this.drawSpriteFrame(0x2e, 6, GameData.mapData[i5] + offsetX, GameData.mapData[i5 + 1] + offsetY, 20);
					this.drawSpriteRegion(0x2e, 6, GameData.mapData[i5] + 20 + offsetX, GameData.mapData[i5 + 1] + offsetY, 20, this.transforms[2]);
				} else {
					this.drawSpriteFrame(0x2e, 5, GameData.mapData[i5] + offsetX, GameData.mapData[i5 + 1] + offsetY, 20);
				}
			}
		}
		// The current room is drawn again on top, whether or not it has been visited.
		int i4 = this.engine.room << 4;
		if (GameData.mapData[i4 + 8] != -1) {
			if (GameData.mapData[i4 + 8] <= 7) {
				for (int i5 = 0; i5 < steps[GameData.mapData[i4 + 8]]; i5++) {
					this.drawSpriteFrame(0x2e, 1, GameData.mapData[i4 + 4] + i5 * 17 * dirs[GameData.mapData[i4 + 8]] + offsetX, GameData.mapData[i4 + 5] + offsetY, 20);
				}
			} else {
				for (int i5 = 0; i5 < steps[GameData.mapData[i4 + 8]]; i5++) {
					this.drawSpriteFrame(0x2e, 2, GameData.mapData[i4 + 4] + offsetX, GameData.mapData[i4 + 5] + i5 * 17 * dirs[GameData.mapData[i4 + 8]] + offsetY, 20);
				}
			}
		}
		if (GameData.mapData[i4 + 9] != -1) {
			if (GameData.mapData[i4 + 9] <= 7) {
				for (int i5 = 0; i5 < steps[GameData.mapData[i4 + 9]]; i5++) {
					this.drawSpriteFrame(0x2e, 1, GameData.mapData[i4 + 6] + i5 * 17 * dirs[GameData.mapData[i4 + 9]] + offsetX, GameData.mapData[i4 + 7] + offsetY, 20);
				}
			} else {
				for (int i5 = 0; i5 < steps[GameData.mapData[i4 + 9]]; i5++) {
					this.drawSpriteFrame(0x2e, 2, GameData.mapData[i4 + 6] + offsetX, GameData.mapData[i4 + 7] + i5 * 17 * dirs[GameData.mapData[i4 + 9]] + offsetY, 20);
				}
			}
		}
		if (GameData.mapData[i4 + 14] != -1) {
			if (GameData.mapData[i4 + 14] <= 7) {
				for (int i5 = 0; i5 < steps[GameData.mapData[i4 + 14]]; i5++) {
					this.drawSpriteFrame(0x2e, 1, GameData.mapData[i4 + 10] + i5 * 17 * dirs[GameData.mapData[i4 + 14]] + offsetX, GameData.mapData[i4 + 11] + offsetY, 20);
				}
			} else {
				for (int i5 = 0; i5 < steps[GameData.mapData[i4 + 14]]; i5++) {
					this.drawSpriteFrame(0x2e, 2, GameData.mapData[i4 + 10] + offsetX, GameData.mapData[i4 + 11] + i5 * 17 * dirs[GameData.mapData[i4 + 14]] + offsetY, 20);
				}
			}
		}
		if (GameData.mapData[i4 + 15] != -1) {
			if (GameData.mapData[i4 + 15] <= 7) {
				for (int i5 = 0; i5 < steps[GameData.mapData[i4 + 15]]; i5++) {
					this.drawSpriteFrame(0x2e, 1, GameData.mapData[i4 + 12] + i5 * 17 * dirs[GameData.mapData[i4 + 15]] + offsetX, GameData.mapData[i4 + 13] + offsetY, 20);
				}
			} else {
				for (int i5 = 0; i5 < steps[GameData.mapData[i4 + 15]]; i5++) {
					this.drawSpriteFrame(0x2e, 2, GameData.mapData[i4 + 12] + offsetX, GameData.mapData[i4 + 13] + i5 * 17 * dirs[GameData.mapData[i4 + 15]] + offsetY, 20);
				}
			}
		}
		if (GameData.mapData[i4 + 2] == 1) {
			this.drawSpriteFrame(0x2e, 6, GameData.mapData[i4] + offsetX, GameData.mapData[i4 + 1] + offsetY, 20);
			this.drawSpriteRegion(0x2e, 6, GameData.mapData[i4] + 20 + offsetX, GameData.mapData[i4 + 1] + offsetY, 20, this.transforms[2]);
			for (int i5 = 0; i5 < this.engine.visitedLevels.length; i5++) {
				int i6 = i5 << 4;
				// Cells with slot 3 set to 1 get the target mark, 5 px right of a double cell's
				// origin or 5 px left of a single one.
				if (GameData.mapData[i6 + 3] == 1) {
					if (GameData.mapData[i6 + 2] == 1) {
						this.drawSpriteFrame(0x2e, 14, GameData.mapData[i6] + 5 + offsetX, GameData.mapData[i6 + 1] + offsetY, 20);
					} else {
						this.drawSpriteFrame(0x2e, 14, GameData.mapData[i6] - 5 + offsetX, GameData.mapData[i6 + 1] + offsetY, 20);
					}
				}
			}
			// frameCounter / 10 % 2 lifts the position marker 1 px for 10 frames out of every 20.
			this.drawSpriteFrame(0x2e, 15, GameData.mapData[i4] + offsetX, (GameData.mapData[i4 + 1] + 25) - this.engine.frameCounter / 10 % 2 + offsetY, 36);
		} else {
			this.drawSpriteFrame(0x2e, 5, GameData.mapData[i4] + offsetX, GameData.mapData[i4 + 1] + offsetY, 20);
			for (int i5 = 0; i5 < this.engine.visitedLevels.length; i5++) {
				int i6 = i5 << 4;
				if (GameData.mapData[i6 + 3] == 1) {
					if (GameData.mapData[i6 + 2] == 1) {
						this.drawSpriteFrame(0x2e, 14, GameData.mapData[i6] + 5 + offsetX, GameData.mapData[i6 + 1] + offsetY, 20);
					} else {
						this.drawSpriteFrame(0x2e, 14, GameData.mapData[i6] - 5 + offsetX, GameData.mapData[i6 + 1] + offsetY, 20);
					}
				}
			}
			this.drawSpriteFrame(0x2e, 15, GameData.mapData[i4] - 3 + offsetX, ((GameData.mapData[i4 + 1] + 5) + 20) - this.engine.frameCounter / 10 % 2 + offsetY, 36);
		}
		// Below stepIndex 9 the legend is always drawn. At 9 it slides up only while legendOpen is
		// set, and otherwise a hint line is shown.
		if (this.engine.stepIndex != 9) {
			graphics.setColor(this.colorText);
			drawSpriteFrame(0x2e, 9, 10, 175, 20);
			graphics.drawString("M\u00e0n", 58, 200, 36);
			drawSpriteFrame(0x2e, 8, 10, 220, 20);
			graphics.drawString("M\u00e0n", 58, 245, 36);
			drawSpriteFrame(0x2e, 15, 10, 265, 20);
			graphics.drawString("V\u1ecb tr\u00ed d\u1eabn \u0111\u1ea7u", 52, 290, 36);
			drawSpriteFrame(0x2e, 14, this.centerX + 8, 265, 20);
			graphics.drawString("M\u1ee5c ti\u00eau ph\u00f2ng", 165, 290, 36);
			drawSpriteFrame(0x2e, 5, this.centerX, 175, 20);
			graphics.drawString("\u0110i qua c\u00e1c ph\u00f2ng", 165, 200, 36);
			drawSpriteFrame(0x2e, 6, this.centerX + 21, 220, 24);
			drawSpriteRegion(0x2e, 6, this.centerX + 21, 220, 20, this.transforms[2]);
			graphics.drawString("\u0110i qua c\u00e1c ph\u00f2ng", 165, 245, 36);
		} else if (this.engine.legendOpen) {
			// legendOffset grows 20 px per draw up to 140 inside this call, so the slide speed
			// follows the frame rate.
			if (this.engine.legendOffset < 140) {
				this.engine.legendOffset += 20;
			}
			drawFrameBox(0, this.screenHeight - this.engine.legendOffset, this.screenWidth, 140);
			graphics.setColor(this.colorText);
			drawSpriteFrame(0x2e, 9, 5, (this.screenHeight + 5) - this.engine.legendOffset, 20);
			graphics.drawString("M\u00e0n", 58, (this.screenHeight + 5) - this.engine.legendOffset, 20);
			drawSpriteFrame(0x2e, 8, 5, (this.screenHeight + 35) - this.engine.legendOffset, 20);
			graphics.drawString("M\u00e0n", 58, (this.screenHeight + 35) - this.engine.legendOffset, 20);
			drawSpriteFrame(0x2e, 15, 5, (this.screenHeight + 65) - this.engine.legendOffset, 20);
			graphics.drawString("V\u1ecb tr\u00ed d\u1eabn \u0111\u1ea7u", 48, (this.screenHeight + 65) - this.engine.legendOffset, 20);
			drawSpriteFrame(0x2e, 14, this.centerX + 8, (this.screenHeight + 5) - this.engine.legendOffset, 20);
			graphics.drawString("M\u1ee5c ti\u00eau ph\u00f2ng", 165, (this.screenHeight + 5) - this.engine.legendOffset, 20);
			drawSpriteFrame(0x2e, 5, this.centerX, (this.screenHeight + 35) - this.engine.legendOffset, 20);
			graphics.drawString("\u0110i qua c\u00e1c ph\u00f2ng", 165, (this.screenHeight + 35) - this.engine.legendOffset, 20);
			drawSpriteFrame(0x2e, 6, this.centerX + 21, (this.screenHeight + 65) - this.engine.legendOffset, 24);
			drawSpriteRegion(0x2e, 6, this.centerX + 21, (this.screenHeight + 65) - this.engine.legendOffset, 20, this.transforms[2]);
			graphics.drawString("\u0110i qua c\u00e1c ph\u00f2ng", 165, (this.screenHeight + 65) - this.engine.legendOffset, 20);
		} else {
			graphics.setColor(this.colorText);
			graphics.drawString("Ph\u00edm 5 xem chi ti\u1ebft", this.centerX, this.screenHeight, 0x21);
		}
		drawButtons("ok", "cancel");
	}

	/**
	 * Draws the label 4 px below y, then the number 5 px after the label's width and 8 px below y.
	 * It returns drawNumber's end x. It uses the font field and the current colour.
	 */
	private int drawLabel(String label, int value, int x, int y) {
		int stringWidth = this.font.stringWidth(label);
		graphics.drawString(label, x, y + 4, 20);
		return drawNumber(value, x + stringWidth + 5, y + 8, 0);
	}

	public final void drawEvaluation() {
		drawPanel(0, 0, 0);
		drawPanel(3, this.centerX, 10);
		graphics.setColor(this.colorText);
		drawSpriteFrame(35, 34, this.centerX, 13, 17);
		drawSpriteFrame(0xc, 9, 50, 40, 20);
		drawLabel("\u0110\u00e1nh gi\u00e1:", this.engine.playerLevel + 1, 110, 40);
		drawSpriteFrame(0x15, 25, 110, 70, 20);
		drawLabel("", this.engine.counters[0], 130, 65);
		drawSpriteFrame(0x15, 6, 30, 105, 20);
		int barH = 16;
		int barW = 90;
		int barY = 105;
		int barX = 83;
		fillRect(barX, barY, barW, barH, 4731404);
		fillRect(barX + 1, barY + 1, barW - 2, barH - 2, 16774054);
		fillRect(barX + 2, barY + 2, barW - 4, barH - 4, 0);
		// The bar is three nested fills, and the inner track is 86x12. For example, 60 of 120
		// experience fills 43 px.
		fillRect(barX + 2, barY + 2, barWidth(this.engine.experience - this.engine.levelStartExp, this.engine.levelExpSpan, barW - 4), barH - 4, 1092913);
		graphics.setColor(this.colorText);
		// At playerLevel 98 (0x62) or above, fixed text replaces the numbers.
		if (this.engine.playerLevel < 0x62) {
			int labelEnd = drawLabel("Kinh nghi\u1ec7m:", this.engine.experience - this.engine.levelStartExp, 55, 101);
			int i12 = labelEnd + 3;
			graphics.drawLine(i12, 109, i12 - 2, 116);
			drawNumber(this.engine.levelExpSpan, labelEnd + 8, 109, 0);
		} else {
			graphics.drawString("Kinh nghi\u1ec7m:    -/-", 55, 101, 20);
		}
		drawSpriteFrame(0x15, 0x11, 0x1e, 0x8c, 20);
		drawLabel("B\u1ed9 ph\u1eadn:", this.engine.attack, 55, 0x8c);
		drawSpriteFrame(0x15, 7, this.centerX + 20, 0x8c, 20);
		drawLabel("Ph\u00f2ng ng\u1eeba:", this.engine.defense, this.centerX + 20 + 20, 0x8c);
		drawSpriteFrame(0x15, 13, 0x1e, 0xaf, 20);
		drawLabel("Nhi\u1ec7m v\u1ee5:", this.engine.maxHealth, 55, 0xaf);
		drawSpriteFrame(0x15, 15, this.centerX + 20, 0xaf, 20);
		drawLabel("N\u1ed5:", this.engine.critPercent, this.centerX + 20 + 20, 0xaf);
		// The same icon table as drawShop, indexed by weaponLevel, so the level must be 0..9.
		drawSpriteFrame(0x15, new byte[]{0x1c, 0x1d, 0x1e, 3, 11, 0x12, 4, 12, 0x13, 0x1f}[this.engine.weaponLevel], 50, 225, 20);
		graphics.drawString(new StringBuffer().append(this.numberLabels[this.engine.weaponLevel]).append("C\u1ea5p \u0111\u1ed9:").append(GameData.wuqiText[this.engine.weaponLevel]).toString(), 90, 225, 20);
		drawButtons("", "cancel");
	}

	/**
	 * Stage names on the left and the best rank for each stage on the right, 25 px per row.
	 */
	public final void drawRankList() {
		drawPanel(0, 0, 0);
		drawPanel(2, 0, 0);
		drawSpriteFrame(0x23, 0x1b, this.centerX, 23, 17);
		String[] stageNames = GameData.warText;
		graphics.setColor(this.colorText);
		for (int i4 = 0; i4 < stageNames.length; i4++) {
			graphics.drawString(stageNames[i4], 25, 60 + i4 * 25, 20);
		}
		String[] ranks = {"M\u1ee9c \u0111\u1ed9 chuy\u00ean nghi\u1ec7p", "Trung \u00fay", "\u0110\u1ea1i t\u01b0\u1edbng", "Ng\u0169 h\u1ed5 ", "Chi th\u1ea7n Ares"};
		int[] rankColors = {11706957, 12549951, 14960923, 16646144, 16646144};
		for (int i4 = 0; i4 < this.engine.bestRanks.length; i4++) {
			// stateTicks / 3 % count lights one row at a time in its rank colour, moving on every
			// 3 frames.
			if (this.engine.stateTicks / 3 % this.engine.bestRanks.length == i4) {
				graphics.setColor(rankColors[this.engine.bestRanks[i4]]);
			} else {
				graphics.setColor(this.colorText);
			}
			graphics.drawString(ranks[this.engine.bestRanks[i4]], this.centerX + 20, 60 + i4 * 25, 20);
		}
		drawButtons("", "cancel");
	}

	/**
	 * medalPieces 1..4 adds the medal pieces one at a time. Case 5 shows them all with the rating.
	 * Any other value draws only the title. The stage text uses stepIndex - 1, so stepIndex must
	 * be at least 1 here.
	 */
	public final void drawResult() {
		fillScreen(this.colorBlue);
		int shakeX = 0;
		int shakeY = 0;
		if (this.engine.shakeTimer > 0) {
			shakeX = 0 + ((this.engine.shakeTimer & 2 - 1) == 0 ? 1 : -1);
			shakeY = 0 + ((this.engine.shakeTimer & 2 - 1) == 0 ? 1 : 0);
		}
		drawText("Tr\u1eadn th\u1eafng", shakeX + this.centerX, shakeY + 7, 17, this.colorText);
		// Each piece count redraws every earlier piece, so the medal builds up over cases 1..4.
		switch (this.engine.medalPieces) {
			case 0:
				break;
			case 1:
				drawSpriteFrame(0x28, 11, shakeX + 32, shakeY + 0x82, 20);
				break;
			case 2:
				drawSpriteFrame(0x28, 12, shakeX + 0x56, shakeY + 0x82, 20);
				drawSpriteFrame(0x28, 11, shakeX + 32, shakeY + 0x82, 20);
				break;
			case 3:
				drawSpriteFrame(0x28, 13, shakeX + 0x5b, shakeY + 0xb9, 20);
				drawSpriteFrame(0x28, 12, shakeX + 0x56, shakeY + 0x82, 20);
				drawSpriteFrame(0x28, 11, shakeX + 32, shakeY + 0x82, 20);
				break;
			case 4:
				drawSpriteFrame(0x28, 14, shakeX + 0x92, shakeY + 0xb9, 20);
				drawSpriteFrame(0x28, 13, shakeX + 0x5b, shakeY + 0xb9, 20);
				drawSpriteFrame(0x28, 12, shakeX + 0x56, shakeY + 0x82, 20);
				drawSpriteFrame(0x28, 11, shakeX + 32, shakeY + 0x82, 20);
				break;
			case 5:
				// The cancel label and the scrolling footer wait until shakeTimer reaches 0. The
				// rating line shows at once.
				if (this.engine.shakeTimer <= 0) {
					drawButtons("", "cancel");
					drawScrollText(GameData.downText[5], 0);
				}
				String[] titles = {"Pian Giang", "T\u1ed5ng S\u1ee9c kh\u1ecfe", "T\u1ed5ng Juji", "Puma c\u01b0\u1ee1i m\u1ed9t l\u1edbn n\u00f3i chung", "Chi th\u1ea7n Ares"};
				int[] colors = {11706957, 12549951, 14960923, 16646144, 16646144};
				if (this.engine.stateTicks / 3 % 3 == 0) {
					drawText(new StringBuffer().append("Chi\u1ebfn d\u1ecbch \u0111\u00e1nh gi\u00e1:").append(titles[this.engine.lastRank]).toString(), shakeX + 20, shakeY + 0xf4, 20, colors[this.engine.lastRank]);
					drawSpriteFrame(0x28, 14, shakeX + 0x92, shakeY + 0xb9, 20);
					drawSpriteFrame(0x28, 13, shakeX + 0x5b, shakeY + 0xb9, 20);
					drawSpriteFrame(0x28, 12, shakeX + 0x56, shakeY + 0x82, 20);
					drawSpriteFrame(0x28, 11, shakeX + 32, shakeY + 0x82, 20);
				} else {
					drawText(new StringBuffer().append("Chi\u1ebfn d\u1ecbch \u0111\u00e1nh gi\u00e1:").append(titles[this.engine.lastRank]).toString(), shakeX + 20, shakeY + 0xf4, 20, this.colorText);
					drawSpriteFrame(0x28, 14, shakeX + 0x92, shakeY + 0xb9, 20);
					drawSpriteFrame(0x28, 13, shakeX + 0x5b, shakeY + 0xb9, 20);
					drawSpriteFrame(0x28, 12, shakeX + 0x56, shakeY + 0x82, 20);
					drawSpriteFrame(0x28, 11, shakeX + 32, shakeY + 0x82, 20);
				}
				break;
			default:
				return;
		}
		String[] nums = {"M\u1ed9t", "Hai", "Ba", "B\u1ed1n", "N\u0103m ", "S\u00e1u", "B\u1ea3y", "T\u00e1m", "Ch\u00edn", "M\u01b0\u1eddi"};
		drawText(new StringBuffer().append("Tr\u1eadn").append(nums[this.engine.stepIndex - 1]).toString(), shakeX + this.centerX, shakeY + 50, 17, this.colorText);
		drawText(GameData.warText[this.engine.stepIndex - 1], shakeX + this.centerX, shakeY + 75, 17, this.colorText);
	}

	/**
	 * Four divider pieces 25 px apart from y 95 sit behind the four result lines. The rank art
	 * comes from sheet 34 at the engine's per-rank positions.
	 */
	public final void drawScore() {
		drawPanel(0, 0, 0);
		graphics.setColor(14548977);
		graphics.drawString("\u0110\u00e1nh gi\u00e1 \u0111i\u1ec3m", this.centerX, 15, 17);
		for (int i = 0; i < 4; i++) {
			drawSpriteFrame(0xc, 0x2b, this.centerX, 95 + i * 25, 17);
		}
		graphics.drawString(new StringBuffer().append("Th\u1eddi gian th\u00f4ng quan:").append(this.engine.lastResults[0]).append("Gi\u00e2y").toString(), 25, 75, 20);
		graphics.drawString(new StringBuffer().append("M\u1ea5t m\u00e1u t\u1ef7 l\u1ec7:").append(this.engine.lastResults[3]).append("%").toString(), 25, 100, 20);
		graphics.drawString(new StringBuffer().append("T\u1ef7 l\u1ec7 Gi\u1ebft ch\u1ebft:").append(this.engine.lastResults[2]).append("%").toString(), 25, 125, 20);
		graphics.drawString(new StringBuffer().append("\u0110\u1eadp t\u0103ng:").append(this.engine.lastResults[1]).toString(), 25, 150, 20);
		// rankGlyphs, rankGlyphX and rankGlyphY are parallel per-rank lists of glyph, x and y.
		for (int i = 0; i < this.engine.rankGlyphs[this.engine.lastRank].length; i++) {
			drawSpriteFrame(0x22, this.engine.rankGlyphs[this.engine.lastRank][i], this.engine.rankGlyphX[this.engine.lastRank][i], this.engine.rankGlyphY[this.engine.lastRank][i], 0x21);
		}
		drawButtons("ok", "");
	}

	public final void drawSkillInfo() {
		drawPanel(0, 0, 0);
		graphics.setColor(this.colorText);
		// jieshaoText holds four strings per skill at skillIndex * 4 + 0..3, so skill 2 reads
		// entries 8..11.
		graphics.drawString(new StringBuffer().append("T\u00ean:").append(GameData.jieshaoText[this.engine.skillIndex << 2]).toString(), 15, 20, 20);
		graphics.drawString(new StringBuffer().append("C\u00e1ch s\u1eed d\u1ee5ng:").append(GameData.jieshaoText[(this.engine.skillIndex << 2) + 1]).toString(), 15, 41, 20);
		graphics.drawString(new StringBuffer().append("Vai tr\u00f2: ").append(GameData.jieshaoText[(this.engine.skillIndex << 2) + 2]).toString(), 15, 62, 20);
		graphics.drawString("M\u00f4 t\u1ea3:", 15, 83, 20);
		graphics.drawString(GameData.jieshaoText[(this.engine.skillIndex << 2) + 3], 15, 104, 20);
		drawUnitFrames(this.engine.demoSprite.drawDataAt(this.centerX, this.screenHeight - 60));
		drawButtons("", "cancel");
	}

	/**
	 * The label is drawn at x 20. The before value inherits colorText from drawText, then comes
	 * the arrow frame 0x1e, and then the after value 40 px further in 16710402.
	 */
	private void drawStatLine(String label, int x, int y, int before, int after) {
		drawText(label, 20, y, 20, this.colorText);
		int numX = 20 + this.font.stringWidth(label);
		y += 5;
		numX += 10;
		// drawNumber returns 3 px past the digits, and the two + 10 steps put the arrow 23 px
		// after the before value.
		int x2 = drawNumber(before, numX, y, 0) + 10;
		x2 += 10;
		drawSpriteFrame(0xc, 0x1e, x2, y - 3, 20);
		x2 += 40;
		graphics.setColor(16710402);
		drawNumber(after, x2, y, 0);
	}

	/**
	 * The notice slides in over hintFrame 0..2 (50, 100, then 150 px from the right), holds at 180 px,
	 * then slides back out over the last 3 frames before hintLength.
	 */
	public final void drawNoticeDialog() {
		if (this.engine.hintFrame <= 2) {
			int[] xs = {this.screenWidth - 50, this.screenWidth - 100, this.screenWidth - 150};
			drawText(GameData.tipsYouxiaText[this.engine.currentHint], xs[this.engine.hintFrame] + 15, 220, 20, this.engine.frameCounter % 10 <= 5 ? 0xffffff : this.colorText);
			return;
		}
		if (this.engine.hintFrame > 2 && this.engine.hintFrame <= this.engine.hintLength - 3) {
			drawText(GameData.tipsYouxiaText[this.engine.currentHint], this.screenWidth - 180, 220, 20, this.engine.frameCounter % 10 <= 5 ? 0xffffff : this.colorText);
			return;
		}
		if (this.engine.hintFrame > this.engine.hintLength - 3) {
			int[] xs = {this.screenWidth - 50, this.screenWidth - 100, this.screenWidth - 150};
			// hintLength - hintFrame is 0..2 while hintFrame is above hintLength - 3 and at most
			// hintLength. For example, length 20 and frame 19 use xs[1].
			drawText(GameData.tipsYouxiaText[this.engine.currentHint], xs[this.engine.hintLength - this.engine.hintFrame] + 15, 220, 20, this.engine.frameCounter % 10 <= 5 ? 0xffffff : this.colorText);
		}
	}

	/**
	 * Chooses a fixed box by currentMessage. Most cases share a black 216x184 box at (12, 20), the
	 * page-12 frame and a continue prompt. Values 33 and up, apart from 100, show the new-campaign
	 * screen. The rest are event captions from tipsText.
	 */
	public final void drawDialog() {
		if (this.engine.currentMessage == 6) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			drawWrappedText(graphics, "Anh h\u00f9ng m\u1edf! | Ng\u01b0\u1eddi ch\u01a1i s\u1ebd ph\u1ea3i \u0111\u1ed1i m\u1eb7t v\u1edbi kh\u00f3 kh\u0103n ch\u01b0a t\u1eebng c\u00f3 si\u00eau! | Reggie linh h\u1ed3n \u0111\u1ea7y b\u1ea1n \u0111\u00e3 s\u1eb5n s\u00e0ng cho th\u00e1ch th\u1ee9c kh\u00f4ng th\u1ec3 \u0111\u01b0\u1ee3c nh\u01b0 v\u1eady!", 20, 30, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 11) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			drawWrappedText(graphics, "Anh h\u00f9ng th\u01b0\u1edfng | \u0111\u00e1nh gi\u00e1 m\u1ea1nh nh\u1ea5t: Chi th\u1ea7n chi\u1ebfn tranh, theo quan \u0111i\u1ec3m trong b\u1ea3ng x\u1ebfp h\u1ea1ng Billboard! | to\u00e0n quy\u1ec1n truy c\u1eadp v\u00e0o c\u00e1c \u0111i\u1ec3m \u0111\u00e1nh gi\u00e1 nh\u1ea5t \"Ch\u00ed God of War\" c\u00f3 th\u1ec3 thu \u0111\u01b0\u1ee3c sau khi gi\u1ebft ch\u1ebft kh\u1ea3 n\u0103ng kh\u00f4ng gi\u1edbi h\u1ea1n", 20, 20, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 13) {
			drawPanel(12, 15, 20);
			fillRect(12, 20, 0xd8, 0xb8, 1191984);
			for (int i = 0; i < 4; i++) {
				drawSpriteFrame(0xc, 0x22, 0xe2, 40 + i * 40, 24);
				drawSpriteFrame(0xc, 0x22, this.centerX, 40 + i * 40, 24);
				drawSpriteRegion(0xc, 0x22, this.centerX, 40 + i * 40, 20, this.transforms[2]);
				drawSpriteRegion(0xc, 0x22, 13, 40 + i * 40, 20, this.transforms[2]);
			}
			drawText("C\u1ea5p \u0111\u1ed9-l\u00ean!", this.centerX, 30, 17, this.colorHighlight);
			// Outside mode 0, the before level shows as a fixed 20 and the before stats use row
			// 19.
			if (this.engine.mode == 0) {
				drawStatLine("\u0110\u00e1nh gi\u00e1:", 20, 55, this.engine.playerLevel, this.engine.playerLevel + 1);
			} else {
				drawStatLine("\u0110\u00e1nh gi\u00e1:", 20, 55, 20, this.engine.playerLevel + 1);
			}
			int i;
			if (this.engine.mode == 0) {
				// In mode 0 the before row is playerLevel - 1, so playerLevel must be at least 1
				// here. For example, level 4 compares row 3 with row 4, each levelStride values
				// apart.
				i = this.engine.playerLevel - 1;
			} else {
				i = 19;
			}
			drawStatLine("T\u1ea5n c\u00f4ng: ", 20, 80, GameData.levelStats[i * GameData.levelStride], GameData.levelStats[this.engine.playerLevel * GameData.levelStride]);
			drawStatLine("Ph\u00f2ng th\u1ee7:", 20, 105, GameData.levelStats[i * GameData.levelStride + 1], GameData.levelStats[this.engine.playerLevel * GameData.levelStride + 1]);
			drawStatLine("Cu\u1ed9c s\u1ed1ng:", 20, 130, GameData.levelStats[i * GameData.levelStride + 2], GameData.levelStats[this.engine.playerLevel * GameData.levelStride + 2]);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 175, 17, this.colorHighlight);
			return;
		}
		if (this.engine.currentMessage == 15) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			drawText("Thanh chi\u1ebfn \u0111\u1ea5u!", this.centerX, 30, 17, this.colorText);
			drawText("Chi\u1ebfn th\u1eafng \u0111i\u1ec1u ki\u1ec7n: l\u00e0 c\u1ea7u n\u1ed1i \u0111\u1ec3 ng\u0103n ch\u1eb7n k\u1ebb th\u00f9", 18, 50, 20, this.colorText);
			drawText("Kh\u00f4ng \u0111i\u1ec1u ki\u1ec7n:", 18, 70, 20, this.colorText);
			drawText("H\u01a1n 20 k\u1ebb th\u00f9 tr\u00ean to\u00e0n c\u1ea7u ", 18, 90, 20, this.colorText);
			drawText("M\u1eb9o: S\u1eed d\u1ee5ng c\u00e1c n\u00fat 3 \u0111\u1ec3 ng\u0103n ch\u1eb7n \u0111\u1ed1i ph\u01b0\u01a1ng,", 18, 110, 20, this.colorText);
			drawText("Ch\u01b0\u01a1ng c\u01a1n th\u1ecbnh n\u1ed9, gi\u1ebft xe t\u0103ng ng\u00e0y c\u00e0ng t\u0103ng", 18, 130, 20, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 16) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			drawWrappedText(graphics, "H\u00e3y thu th\u1eadp 20 Ng\u1ecdn l\u1eeda B\u1ed9 s\u01b0u t\u1eadp, t\u1ea5t c\u1ea3 c\u00e1c k\u1ebb th\u00f9 c\u00f3 kh\u1ea3 n\u0103ng gi\u1ea3m giai \u0111o\u1ea1n ch\u1ec9 huy.", 20, 30, 120, this.colorText);
			// counters[2] is compared with 20. For example, 7 held gives 13 still needed.
			drawText(new StringBuffer().append("Hi\u1ec7n t\u1ea1i").append(this.engine.counters[2]).append("C\u1ea7n").append(20 - this.engine.counters[2]).toString(), 20, 130, 20, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 18) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			drawWrappedText(graphics, "Xin ch\u00fac m\u1eebng! B\u1ea1n thu th\u1eadp t\u1ea5t c\u1ea3 20 Ng\u1ecdn l\u1eeda B\u1ed9 s\u01b0u t\u1eadp! Crush trong cu\u1ed9c chi\u1ebfn \u0111\u1ec3 mua v\u0169 kh\u00ed m\u1ea1nh nh\u1ea5t! Tr\u1eadn chi\u1ebfn tr\u01b0\u1eddng s\u1ebd \u0111\u00e8 b\u1eb9p b\u1ed1n, t\u00e1m, m\u01b0\u1eddi c\u00f3 m\u1ed9t khu v\u1ef1c \u1ea9n!", 20, 30, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 19) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			drawSpriteFrame(0x15, 6, 20, 30, 20);
			graphics.setColor(this.colorText);
			graphics.drawString("B\u1ed9 s\u01b0u t\u1eadp Ng\u1ecdn l\u1eeda", 50, 30, 20);
			drawWrappedText(graphics, "Thu th\u1eadp 20 \u0111\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c nh\u1eefng v\u0169 kh\u00ed m\u1ea1nh nh\u1ea5t c\u1ee7a \u0111\u1ed1i ph\u01b0\u01a1ng Class c\u1ee7a t\u1ea5t c\u1ea3 Ch\u00faa t\u1ec3 c\u1ee7a nh\u1eefng h\u1ed9p g\u1ed7,! ho\u1eb7c c\u00e1c khu v\u1ef1c \u1ea9n s\u1ebd gi\u1ea3m x\u00e1c su\u1ea5t th\u1ea5p!", 20, 60, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 20) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			drawSpriteFrame(0x15, 10, 20, 30, 20);
			graphics.setColor(this.colorText);
			graphics.drawString("Con d\u1ea5u Ho\u00e0ng gia", 50, 30, 20);
			drawWrappedText(graphics, "B\u1ea1n t\u1eebng c\u00f3 \u0111\u01b0\u1ee3c m\u1ed9t con d\u1ea5u ng\u1ecdc c\u0169ng s\u1ebd c\u00f3 \u0111\u01b0\u1ee3c k\u1ebft qu\u1ea3 nh\u01b0 sau: t\u1ed1i \u0111a cu\u1ed9c s\u1ed1ng 10, +1 T\u1ea5n c\u00f4ng, ph\u00f2ng th\u1ee7 5", 20, 60, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 22) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			graphics.setColor(this.colorText);
			graphics.drawString("T\u00f2a \u00e1n, \u0111i\u1ec7n b\u00e1o:", 50, 30, 20);
			drawWrappedText(graphics, "R\u1ee7-anh em L\u01b0u B\u1ecb, tr\u00ecnh b\u00e0y sai b\u1ea3n quy\u1ec1n, th\u00e0nh t\u00edch gi\u1ea3 t\u1ea1o! D\u1ef1 \u00e1n n\u00e0y \u0111\u00ecnh Xiangzhao, hai tr\u00ed c\u1ee7a h\u00e0nh vi ph\u1ea1m t\u1ed9i! Haier gi\u00e1p v\u0169 kh\u00ed b\u1ecb t\u1ecbch thu, nh\u1eefng ni\u1ec1m vui m\u1edbi!", 20, 60, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 23) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			graphics.setColor(this.colorText);
			drawWrappedText(graphics, "Ch\u01b0\u01a1ng Phi l\u00e0 t\u00f2a \u00e1n bu\u1ed9c ph\u1ea3i t\u1ecbch thu v\u0169 kh\u00ed Zhangbashemao. Ng\u01b0\u1eddi ch\u01a1i c\u00f3 th\u1ec3 n\u00e2ng c\u1ea5p b\u1eb1ng c\u00e1ch l\u1ea5y b\u1ea1c v\u00e0 \u0111\u1ed3 trang s\u1ee9c trong tay v\u0169 kh\u00ed, n\u00e2ng c\u1ea5p v\u0169 kh\u00ed t\u1eeb 7 \u0111\u1ebfn nh\u1eadp v\u00e0o giao di\u1ec7n.", 20, 30, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 29) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			graphics.setColor(this.colorText);
			drawWrappedText(graphics, "T\u00f4n Quy\u1ec1n v\u00e0o tr\u1ea1ng th\u00e1i gi\u1eadn d\u1eef!", 20, 60, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 90, 17, this.colorText);
			return;
		}
		if (this.engine.currentMessage == 100) {
			fillRect(12, 20, 0xd8, 0xb8, 0);
			drawPanel(12, 15, 20);
			graphics.setColor(this.colorText);
			graphics.drawString("C\u1ea5p \u0111\u1ed9 gi\u1edbi h\u1ea1n", 50, 30, 20);
			drawWrappedText(graphics, "Nh\u00e2n v\u1eadt \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn m\u1ee9c gi\u1edbi h\u1ea1n, kh\u00f4ng th\u1ec3 ti\u1ebfp t\u1ee5c n\u00e2ng cao m\u1ee9c \u0111\u1ed9. M\u1edf c\u1eeda h\u00e0ng tin t\u1eeb c\u1ea5p gi\u1edbi h\u1ea1n.", 20, 60, 200, this.colorText);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 150, 17, this.colorText);
			return;
		}
		// All currentMessage values from 33 up share the new-campaign screen, apart from 100,
		// which is caught above.
		if (this.engine.currentMessage >= 33) {
			String[] nums = {"M\u1ed9t", "Hai", "Ba", "B\u1ed1n", "N\u0103m ", "S\u00e1u", "B\u1ea3y", "T\u00e1m", "Ch\u00edn", "M\u01b0\u1eddi"};
			drawPanel(0, 0, 0);
			graphics.setColor(this.colorText);
			graphics.drawString("Xin ch\u00fac m\u1eebng! M\u1edf m\u1ed9t chi\u1ebfn d\u1ecbch m\u1edbi!", this.centerX, this.centerY - 20, 17);
			// stepIndex indexes both nums and war1Text, so it must be 0..9.
			graphics.drawString(new StringBuffer().append("Tr\u1eadn").append(nums[this.engine.stepIndex]).append(GameData.war1Text[this.engine.stepIndex]).toString(), this.centerX, this.centerY, 17);
			drawText("B\u1ea5m ph\u00edm 5  \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 240, 17, this.colorText);
			return;
		}
		// For event scenes, the caption box shows only strictly between step 2 and messageLength - 3.
		// Outside that range a thin white line is drawn instead.
		if (this.engine.messageFrame >= 2 && this.engine.messageFrame <= this.engine.messageLength - 3) {
			if (this.engine.messageFrame != 2 && this.engine.messageFrame != this.engine.messageLength - 3) {
				drawFrameBox(0, 65, this.screenWidth, 40);
				drawText(GameData.tipsText[this.engine.currentMessage], this.centerX, 74, 17, this.colorText);
			}
			return;
		}
		// Outside the caption range, a 2 px white line is drawn at y 69.
		fillRect(0, 69, this.screenWidth, 2, 0xffffff);
	}

	/**
	 * Draws from the left edge, h rows down from y: the outer colour, a 1 px ring of 8570567 at
	 * inset 1, then the outer colour again from inset 2.
	 */
	private void drawFrameBox(int x, int y, int w, int h) {
		fillRect(0, y, w, h, 1835008);
		fillRect(1, y + 1, w - 2, h - 2, 8570567);
		fillRect(2, y + 2, w - 4, h - 4, 1835008);
	}

	/**
	 * Glyphs are sheet-35 frames numbered offset + digit, so set 0 uses frames 0..9 and set 10
	 * uses frames 10..19. Any anchor other than the four handled draws nothing.
	 */
	private void drawNumberSet(int offset, int value, int x, int y, int align) {
		String digits;
		int length = (digits = Integer.toString(value)).length();
		int curX = x;
		// Left anchors draw from the first digit rightwards.
		if (align == 0x14 || align == 36) {
			for (int i7 = 0; i7 < length; i7++) {
				int glyph = (offset + digits.charAt(i7)) - 48;
				drawSpriteFrame(0x23, glyph, curX, y, align);
				curX = advanceX(0x23, glyph, curX, align);
			}
		}
		// Right anchors draw from the last digit leftwards, so the number still ends at x. For
		// example, 25 in set 10 draws glyph 15 first and then glyph 12 to its left.
		if (align == 0x18 || align == 40) {
			for (int i7 = length - 1; i7 >= 0; i7--) {
				int glyph = (offset + digits.charAt(i7)) - 48;
				drawSpriteFrame(0x23, glyph, curX, y, align);
				curX = advanceX(0x23, glyph, curX, align);
			}
		}
	}

	/**
	 * Always reads sheet 35's frame table. Top anchors step by entry 2 and bottom anchors by entry
	 * 3. Any other anchor leaves x unchanged.
	 */
	private int advanceX(int sheet, int glyph, int x, int anchor) {
		switch (anchor) {
			case 20:
				return x + this.frames[35][glyph][2];
			case 24:
				return x - this.frames[35][glyph][2];
			case 36:
				return x + this.frames[35][glyph][3];
			case 40:
				return x - this.frames[35][glyph][3];
			default:
				return x;
		}
	}

	/**
	 * Text up to 230 px wide is centred above the footer. Wider text scrolls inside a clip from x
	 * 30.
	 */
	private void drawScrollText(String text, int i) {
		int stringWidth;
		if ((stringWidth = this.font.stringWidth(text)) <= 230) {
			drawText(text, this.centerX, this.screenHeight - 2 - 30, 0x21, this.colorText);
		} else {
			graphics.setClip(30, 269, this.screenWidth - 56, 25);
			// Moves 3 px left per tick from x 230 and wraps every width + 230 px. For example,
			// width 400 at tick 100 gives 300 % 630 = 300, so x is -70.
			drawText(text, 230 - this.engine.stateTicks * 3 % (stringWidth + 230), 269, 20, this.colorText);
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Progress is loadStep out of the length of the stage's load list. reloadWeaponSheets runs first
	 * so any needed sheet reload happens before the bar.
	 */
	public final void drawLoadScript() {
		clearScreen();
		reloadWeaponSheets();
		drawWrappedText(graphics, GameData.tieshiText[this.engine.tipIndex], 5, 10, this.screenWidth - 10, this.colorText);
		graphics.setColor(this.colorText);
		// The load list must be non-empty. For example, step 5 of 20 shows 25% and fills
		// barWidth(5, 20, 229) = 57 px.
		drawText(new StringBuffer().append("\u0110ang t\u1ea3i d\u1eef li\u1ec7u").append(this.engine.loadStep * 100 / this.engine.loadScripts[this.engine.loadScene].length).append("%").toString(), this.centerX, this.screenHeight - 60, 0x21, this.colorText);
		fillRect(12, 150, barWidth(this.engine.loadStep, this.engine.loadScripts[this.engine.loadScene].length, 229), 43, this.colorFill);
		graphics.drawImage(this.loadImage, this.centerX, 150, 17);
	}

	/**
	 * Cuts frame out of image 0 of sheet using a transform. The sheet and its frame table
	 * must already be loaded.
	 */
	private void drawSpriteRegion(int sheet, int frame, int x, int y, int anchor, int transform) {
		graphics.drawRegion(this.sprites[sheet][0], this.frames[sheet][frame][0], this.frames[sheet][frame][1], this.frames[sheet][frame][2], this.frames[sheet][frame][3], transform, x, y, anchor);
	}

	/**
	 * The same cut as drawSpriteRegion with transform 0. The sheet and its frame table must be
	 * loaded.
	 */
	public final void drawSpriteFrame(int sheet, int frame, int x, int y, int anchor) {
		graphics.drawRegion(this.sprites[sheet][0], this.frames[sheet][frame][0], this.frames[sheet][frame][1], this.frames[sheet][frame][2], this.frames[sheet][frame][3], 0, x, y, anchor);
	}

	public final void drawShop() {
		drawPanel(0, 0, 0);
		graphics.setColor(14548977);
		byte[] iconIds = {28, 29, 30, 3, 11, 0x12, 4, 12, 0x13, 0x1f};
		// Below level 8 the current weapon and the next are shown side by side. upgrades rows are
		// statStride values apart: slots 1 and 2 are the displayed stats, and slots 3 and 4 are
		// the next level's two costs.
		if (this.engine.weaponLevel < 8) {
			drawSpriteFrame(0x15, iconIds[this.engine.weaponLevel], 65, 37, 20);
			drawSpriteFrame(0x15, iconIds[this.engine.weaponLevel + 1], this.centerX + 35, 37, 20);
			graphics.drawString(new StringBuffer().append("V\u0169 kh\u00ed:").append(GameData.wuqiText[this.engine.weaponLevel]).toString(), 20, 75, 20);
			// For example, weaponLevel 2 reads the current row at 2 * statStride and the next at 3
			// * statStride.
			drawLabel("T\u1ea5n c\u00f4ng: ", GameData.upgrades[this.engine.weaponLevel * GameData.statStride + 1], 20, 100);
			drawLabel("Cu\u1ed9c s\u1ed1ng:", GameData.upgrades[this.engine.weaponLevel * GameData.statStride + 2], 20, 125);
			graphics.drawString(new StringBuffer().append("H\u00e9t:").append(this.statusTexts[this.engine.weaponLevel]).toString(), 20, 150, 20);
			for (int i = 0; i < 5; i++) {
				drawSpriteFrame(0xc, 0x1e, 120, 55 + i * 25, 20);
			}
			graphics.drawString(new StringBuffer().append("").append(GameData.wuqiText[this.engine.weaponLevel + 1]).toString(), this.centerX + 25, 75, 20);
			drawLabel("", GameData.upgrades[(this.engine.weaponLevel + 1) * GameData.statStride + 1], this.centerX + 25, 100);
			drawLabel("", GameData.upgrades[(this.engine.weaponLevel + 1) * GameData.statStride + 2], this.centerX + 25, 125);
			graphics.drawString(new StringBuffer().append("").append(this.statusTexts[this.engine.weaponLevel + 1]).toString(), this.centerX + 25, 150, 20);
			drawPanel(0xb, 0, 200);
			drawLabel("C\u1ea7n ti\u1ec1n", GameData.upgrades[(this.engine.weaponLevel + 1) * GameData.statStride + 3], 15, 201);
			drawLabel("Nhu c\u1ea7u V\u00e0ng b\u1ea1c", GameData.upgrades[(this.engine.weaponLevel + 1) * GameData.statStride + 4], 15, 221);
			drawLabel("Y\u00eau c\u1ea7u c\u1ea5p", this.engine.thresholds[this.engine.weaponLevel] + 1, 15, 241);
			// Each held amount is drawn in the highlight colour when it is below the requirement.
			// counters[0] and counters[1] are checked against cost slots 3 and 4.
			if (this.engine.counters[0] < GameData.upgrades[(this.engine.weaponLevel + 1) * GameData.statStride + 3]) {
				graphics.setColor(this.colorHighlight);
			} else {
				graphics.setColor(14548977);
			}
			drawLabel("T\u1ed5 ch\u1ee9c", this.engine.counters[0], this.centerX + 15, 201);
			if (this.engine.counters[1] < GameData.upgrades[(this.engine.weaponLevel + 1) * GameData.statStride + 4]) {
				graphics.setColor(this.colorHighlight);
			} else {
				graphics.setColor(14548977);
			}
			drawLabel("T\u1ed5 ch\u1ee9c", this.engine.counters[1], this.centerX + 15, 221);
			// The level requirement is shown as thresholds[weaponLevel] + 1 and checked against
			// playerLevel.
			if (this.engine.playerLevel < this.engine.thresholds[this.engine.weaponLevel]) {
				graphics.setColor(this.colorHighlight);
			} else {
				graphics.setColor(14548977);
			}
			drawLabel("Hi\u1ec7n t\u1ea1i", this.engine.playerLevel + 1, this.centerX + 15, 241);
			drawButtons("shengji", "cancel");
		} else {
			drawSpriteFrame(0x15, iconIds[this.engine.weaponLevel], this.centerX - 10, 72, 17);
			graphics.drawString(new StringBuffer().append("V\u0169 kh\u00ed:").append(GameData.wuqiText[this.engine.weaponLevel]).toString(), this.centerX - 10, 120, 17);
			drawLabel("T\u1ea5n c\u00f4ng: ", GameData.upgrades[this.engine.weaponLevel * GameData.statStride + 1], this.centerX - 47, 150);
			drawLabel("Cu\u1ed9c s\u1ed1ng:", GameData.upgrades[this.engine.weaponLevel * GameData.statStride + 2], this.centerX - 47, 180);
			graphics.drawString(new StringBuffer().append("H\u00e9t:").append(this.statusTexts[this.engine.weaponLevel]).toString(), this.centerX - 47, 210, 20);
			drawButtons("", "cancel");
		}
		// Runs after drawing, so a recolour requested by the shop takes effect before the next
		// frame draws the player.
		reloadWeaponSheets();
	}

	/**
	 * Runs only while recolorPending is 1. The per-level variants of sheets 4, 11 and 18 are
	 * recoloured. Slots 5, 7, 8 and 9 are all cleared before the single matching one is loaded, so
	 * only one variant stays in memory. The engine palette is then switched and the flag cleared.
	 */
	public final void reloadWeaponSheets() {
		if (this.engine.recolorPending == 1) {
			// These tables map weaponLevel 0..9 onto four tiers: levels 0..2, 3..5, 6..8 and 9.
			// For example, level 4 loads palettes 1, 11 and 6 into sheets 4, 11 and 18, and loads
			// sheet 7.
			byte[] paletteIds = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3};
			byte[] shadowIds = {10, 10, 10, 11, 11, 11, 12, 12, 12, 13};
			byte[] effectIds = {5, 5, 5, 6, 6, 6, 7, 7, 7, 8};
			byte[] spriteIds = {5, 5, 5, 7, 7, 7, 8, 8, 8, 9};
			loadSpriteData(4, paletteIds[this.engine.weaponLevel]);
			loadSpriteData(11, shadowIds[this.engine.weaponLevel]);
			loadSpriteData(18, effectIds[this.engine.weaponLevel]);
			this.sprites[5] = null;
			this.sprites[7] = null;
			this.sprites[8] = null;
			this.sprites[9] = null;
			// loadSprite also refreshes frames for the chosen sheet when it is a single image.
			loadSprite(spriteIds[this.engine.weaponLevel]);
			this.engine.loadNpcData(paletteIds[this.engine.weaponLevel], 1);
			this.engine.recolorPending = 0;
		}
	}

	/**
	 * Draws two small triangles from 1 px strips at fixed rows 39..45. The left one points left
	 * from x and the right one points right from x2.
	 */
	private void drawQuantityArrows(int x, int y, int x2, int y2) {
		graphics.setColor(this.colorText);
		graphics.fillRect(x, 39, 1, 7);
		graphics.fillRect(x - 1, 40, 1, 5);
		graphics.fillRect(x - 2, 41, 1, 3);
		graphics.fillRect(x - 3, 42, 1, 1);
		graphics.fillRect(x2, 39, 1, 7);
		graphics.fillRect(x2 + 1, 40, 1, 5);
		graphics.fillRect(x2 + 2, 41, 1, 3);
		graphics.fillRect(x2 + 3, 42, 1, 1);
	}

	/**
	 * Two modes: the item list (scrolled 45 px per row, tab 0 for items and tab 1 for wares) and
	 * the buy detail for itemIndex. In the detail the total cost is quantity * price, highlighted
	 * when the tab's own currency (money or silver) cannot cover it.
	 */
	public final void drawItemShop() {
		drawPanel(0, 0, 0);
		graphics.setColor(this.colorText);
		// List mode. Both tabs share the highlight pieces and the 45 px row spacing. The item tab
		// also shows an OK label.
		if (!this.engine.buyDetail) {
			if (this.engine.shopTab == 0) {
				drawPanel(3, this.centerX, 10);
				drawSpriteFrame(35, 28, this.centerX, 13, 17);
				graphics.setClip(0, 54, this.screenWidth, 230);
				// The highlight is placed by itemRow, without itemScroll, while the rows below
				// move with itemScroll.
				drawSpriteFrame(12, 46, this.centerX + 5, 38 + this.engine.itemRow * 45 + 15, 24);
				drawSpriteRegion(12, 46, this.centerX - 5, 38 + this.engine.itemRow * 45 + 15, 20, this.transforms[2]);
				drawSpriteRegion(12, 34, 11, 38 + this.engine.itemRow * 45 + 20, 20, this.transforms[2]);
				drawSpriteFrame(12, 34, this.centerX, 38 + this.engine.itemRow * 45 + 20, 24);
				drawSpriteRegion(12, 34, this.centerX, 38 + this.engine.itemRow * 45 + 20, 20, this.transforms[2]);
				drawSpriteFrame(12, 34, this.screenWidth - 11, 38 + this.engine.itemRow * 45 + 20, 24);
				for (int i = 0; i < this.itemNames.length; i++) {
					// Anchor 6 is VCENTER|LEFT, so each icon is vertically centred on its row.
					drawSpriteFrame(21, this.itemIcons[i], 35, 55 + i * 45 + this.engine.itemScroll * 45 + 20, 6);
					graphics.drawString(new StringBuffer().append("").append(this.itemNames[i]).toString(), 70, 50 + i * 45 + this.engine.itemScroll * 45 + 15, 20);
					drawSpriteFrame(21, 25, 130, 47 + i * 45 + this.engine.itemScroll * 45 + 20, 20);
					drawLabel("", this.engine.prices[this.engine.shopTab][i], 155, 47 + i * 45 + this.engine.itemScroll * 45 + 15);
				}
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				// The item tab's down arrow hides at itemIndex 6. The wares tab uses 2.
				drawUpDownArrows(this.engine.itemIndex != 0, this.engine.itemIndex != 6, this.centerX, 38 + this.engine.frameCounter % 3, 17, this.centerX, 280 - this.engine.frameCounter % 3, 17);
				drawButtons("ok", "cancel");
			} else {
				drawPanel(3, this.centerX, 10);
				drawSpriteFrame(35, 28, this.centerX, 13, 17);
				graphics.setClip(0, 54, this.screenWidth, 230);
				drawSpriteFrame(12, 46, this.centerX + 5, 38 + this.engine.itemRow * 45 + 15, 24);
				drawSpriteRegion(12, 46, this.centerX - 5, 38 + this.engine.itemRow * 45 + 15, 20, this.transforms[2]);
				drawSpriteRegion(12, 34, 11, 38 + this.engine.itemRow * 45 + 20, 20, this.transforms[2]);
				drawSpriteFrame(12, 34, this.centerX, 38 + this.engine.itemRow * 45 + 20, 24);
				drawSpriteRegion(12, 34, this.centerX, 38 + this.engine.itemRow * 45 + 20, 20, this.transforms[2]);
				drawSpriteFrame(12, 34, this.screenWidth - 11, 38 + this.engine.itemRow * 45 + 20, 24);
				for (int i = 0; i < this.wareNames.length; i++) {
					drawSpriteFrame(21, this.wareIcons[i], 35, 55 + i * 45 + this.engine.itemScroll * 45 + 20, 6);
					graphics.drawString(new StringBuffer().append("").append(this.wareNames[i]).toString(), 70, 50 + i * 45 + this.engine.itemScroll * 45 + 15, 20);
					drawSpriteFrame(21, 5, 145, 47 + i * 45 + this.engine.itemScroll * 45 + 20, 20);
					drawLabel("", this.engine.prices[this.engine.shopTab][i], 170, 47 + i * 45 + this.engine.itemScroll * 45 + 15);
				}
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				drawUpDownArrows(this.engine.itemIndex != 0, this.engine.itemIndex != 2, this.centerX, 38 + this.engine.frameCounter % 3, 17, this.centerX, 280 - this.engine.frameCounter % 3, 17);
			}
		} else if (this.engine.shopTab == 0) {
			// Detail mode for the item tab. The owned count is looked up through itemCountSlots
			// for rows 0..6.
			drawSpriteFrame(21, this.itemIcons[this.engine.itemIndex], 50, 20, 20);
			switch (this.engine.itemIndex) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// itemCountSlots maps the selected row to its counters slot for the held
					// count.
					graphics.drawString(new StringBuffer().append("N\u1eafm gi\u1eef:").append(this.engine.counters[this.itemCountSlots[this.engine.itemIndex]]).toString(), this.centerX, 10, 20);
					break;
			}
			graphics.drawString("S\u1ed1 l\u01b0\u1ee3ng:", this.centerX, 35, 20);
			drawSpriteFrame(0xc, 0x1b, this.centerX + 40 + 10, 34, 20);
			drawQuantityArrows(this.centerX + 37 + 10, 39, this.centerX + 61 + 10, 39);
			drawLabel("", this.engine.quantity, this.centerX + 40 + 10, 31);
			graphics.drawString(new StringBuffer().append("T\u00ean m\u1eb7t h\u00e0ng:").append(this.itemNames[this.engine.itemIndex]).toString(), 20, 60, 20);
			graphics.drawString(new StringBuffer().append("Item Gi\u00e1 b\u00e1n:").append(this.engine.prices[this.engine.shopTab][this.engine.itemIndex]).toString(), 20, 90, 20);
			graphics.drawString("M\u00f4 t\u1ea3:", 20, 120, 20);
			drawWrappedText(graphics, GameData.daojuText[this.engine.itemIndex], 20, 150, 0xbe, this.colorText);
			graphics.drawString("Gi\u1eef ti\u1ec1n:", 20, 230, 20);
			drawLabel("", this.engine.counters[0], 98, 227);
			graphics.drawString("Ti\u1ec1n c\u1ea7n thi\u1ebft:", 20, 255, 20);
			// For example, price 300 and quantity 3 need 900. At least 900 in counters[0] shows
			// the total in colorText, otherwise in the highlight colour.
			if (this.engine.counters[0] >= this.engine.prices[this.engine.shopTab][this.engine.itemIndex] * this.engine.quantity) {
				graphics.setColor(this.colorText);
			} else {
				graphics.setColor(this.colorHighlight);
			}
			drawLabel("", this.engine.quantity * this.engine.prices[this.engine.shopTab][this.engine.itemIndex], 98, 252);
		} else {
			drawSpriteFrame(21, this.wareIcons[this.engine.itemIndex], 50, 20, 20);
			switch (this.engine.itemIndex) {
				case 0:
					graphics.drawString(new StringBuffer().append("N\u1eafm gi\u1eef:").append(this.engine.counters[0]).toString(), this.centerX - 30, 10, 20);
					drawWrappedText(graphics, "M\u1ed9t trang s\u1ee9c, Trao \u0111\u1ed5i 1200 ti\u1ec1n.", 20, 150, 0xbe, this.colorText);
					break;
				case 1:
					graphics.drawString(new StringBuffer().append("N\u1eafm gi\u1eef:").append(this.engine.counters[2]).toString(), this.centerX - 30, 10, 20);
					drawWrappedText(graphics, GameData.daojuText[8], 20, 150, 0xbe, this.colorText);
					break;
				case 2:
					if (this.engine.weaponLevel == 9) {
						graphics.drawString("\u0110\u00e3 t\u1ed5 ch\u1ee9c", this.centerX, 10, 20);
					} else {
						graphics.drawString("Kh\u00f4ng gi\u1eef", this.centerX, 10, 20);
					}
					drawWrappedText(graphics, "T\u1ed1i h\u1eadu v\u0169 kh\u00ed, thi\u1ebft b\u1ecb gi\u1ebft cu\u1ed1i c\u00f9ng!", 20, 150, 0xbe, this.colorText);
					break;
			}
			graphics.drawString("S\u1ed1 l\u01b0\u1ee3ng:", this.centerX, 35, 20);
			drawSpriteFrame(0xc, 0x1b, this.centerX + 40 + 10, 34, 20);
			drawQuantityArrows(this.centerX + 37 + 10, 39, this.centerX + 61 + 10, 39);
			drawLabel("", this.engine.quantity, this.centerX + 40 + 10, 31);
			graphics.drawString(new StringBuffer().append("T\u00ean m\u1eb7t h\u00e0ng:").append(this.wareNames[this.engine.itemIndex]).toString(), 20, 60, 20);
			graphics.drawString(new StringBuffer().append("Item Gi\u00e1 b\u00e1n:").append(this.engine.prices[this.engine.shopTab][this.engine.itemIndex]).toString(), 20, 90, 20);
			graphics.drawString("M\u00f4 t\u1ea3:", 20, 120, 20);
			drawPanel(0xa, 0, 230);
			graphics.drawString("Ng\u01b0\u1eddi gi\u1eef V\u00e0ng b\u1ea1c:", 20, 230, 20);
			drawLabel("", this.engine.counters[1], 98, 224);
			graphics.drawString("V\u00e0ng b\u1ea1c c\u1ea7n thi\u1ebft:", 20, 255, 20);
			if (this.engine.counters[1] >= this.engine.prices[this.engine.shopTab][this.engine.itemIndex] * this.engine.quantity) {
				graphics.setColor(this.colorText);
			} else {
				graphics.setColor(this.colorHighlight);
			}
			drawLabel("", this.engine.quantity * this.engine.prices[this.engine.shopTab][this.engine.itemIndex], 98, 249);
		}
		drawButtons("goumai", "cancel");
	}

	/**
	 * drinkChoice 0 or 1 moves the highlight 60 px between the rows at 70 and 130.
	 */
	public final void drawDrinkChoice() {
		drawPanel(10, 15, 60);
		drawPanel(10, 15, 120);
		graphics.setColor(this.colorHighlight);
		drawPanel(3, this.centerX, 0x46);
		drawPanel(3, this.centerX, 0x82);
		drawPanel(4, this.centerX, 70 + this.engine.drinkChoice * 60);
		drawText("U\u00f4\u0341ng m\u00f4\u0323t h\u01a1i r\u01b0\u1ee3u", this.centerX, 75, 17, this.colorHighlight);
		drawText("Ng\u01b0\u01a1\u0340i kh\u00f4ng u\u00f4\u0341ng r\u01b0\u01a1\u0323u", this.centerX, 0x87, 17, this.colorHighlight);
	}

	/**
	 * Counts its own calls. Starting from 0, it blacks out the screen while the counter is 0..5,
	 * then stops once the counter reaches 6.
	 */
	public final void drawRoomBlackout() {
		if (this.engine.blackoutFrames <= 5) {
			this.engine.blackoutFrames++;
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		}
	}

	/**
	 * Kinds 0..5 page through one long text made by wrapText, with smsPage as the current page and
	 * smsLastPage as the last. Kind 6 shows send progress. Kind 7 shows send status by smsStatus.
	 * Kinds 8 and 9 are option lists.
	 */
	public final void drawMessage(int kind) {
		drawPanel(0, 0, 0);
		graphics.setColor(this.colorText);
		switch (kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				String s = "G\u1eedi tin nh\u1eafn mi\u1ec5n ph\u00ed chi ti\u1ebft li\u00ean h\u1ec7 0900000000";
				String s1 = new StringBuffer().append("Ch\u1ec9 c\u00f3").append(this.engine.smsTotalPrice[kind]).append("Tri\u1ec7u USD, \u0111\u01b0\u1ee3c ph\u00e1t h\u00e0nh").append(this.engine.smsNeeded[kind]).append("Tin nh\u1eafn,").append(this.engine.smsUnitPrice[kind]).append("Nh\u00e2n d\u00e2n t\u1ec7 / \u0110i\u1ec1u, tr\u1eeb chi ph\u00ed truy\u1ec1n th\u00f4ng.").toString();
				int total = this.engine.smsNeeded[kind];
				// smsProgress[6 + n] holds how many messages have been sent for option n.
				byte sent = this.engine.smsProgress[kind + 6];
				String s2 = new StringBuffer().append("B\u1ea1n \u0111\u00e3 g\u1eedi").append(sent).append("Tin nh\u1eafn, v\u1eabn c\u1ea7n ph\u1ea3i g\u1eedi").append(total - sent).append("Tin nh\u1eafn, \u0111\u1ec3 mua th\u00e0nh c\u00f4ng.").toString();
				String[] ss;
				// With noSmsSent the text has three parts and no sent-so-far paragraph. Parts are
				// joined by '|' breaks and indented by two spaces.
				if (this.engine.noSmsSent) {
					ss = wrapText(new StringBuffer().append("  ").append(this.offerTexts[kind]).append("|").append("  ").append(s1).append("|").append("  ").append(s).toString(), this.screenWidth - 40, 18, 11);
				} else {
					ss = wrapText(new StringBuffer().append("  ").append(s).append("|").append("  ").append(this.offerTexts[kind]).append("|").append("  ").append(s1).append("|").append("  ").append(s2).toString(), this.screenWidth - 40, 18, 11);
				}
				// smsPage must stay within 0..smsLastPage, which wrapText has just set on this
				// same call.
				drawWrappedText(graphics, ss[this.engine.smsPage], 20, 40, this.screenWidth - 40, this.colorText);
				fillRect(0, this.screenHeight - 22, 40, this.screenHeight, 0);
				fillRect(this.screenWidth - 40, this.screenHeight - 22, this.screenWidth, this.screenHeight, 0);
				graphics.setColor(this.colorText);
				graphics.drawString("OK", 2, this.screenHeight - 2, 36);
				graphics.drawString("Tr\u1edf l\u1ea1i", this.screenWidth - 2, this.screenHeight - 2, 40);
				graphics.setColor(this.colorText);
				graphics.drawString(new StringBuffer().append("< ").append(this.engine.smsPage + 1).append("/").append(this.engine.smsLastPage + 1).append("Trang >").toString(), this.centerX, this.screenHeight - 2, 0x21);
				return;
			}
			case 6: {
				int total = this.engine.smsNeeded[this.engine.smsOption];
				byte sent = this.engine.smsProgress[6 + this.engine.smsOption];
				String s = new StringBuffer().append("B\u1ea1n \u0111\u00e3 g\u1eedi").append(sent).append("Tin nh\u1eafn, v\u1eabn c\u1ea7n ph\u1ea3i g\u1eedi").append(total - sent).append("Tin nh\u1eafn, \u0111\u1ec3 mua th\u00e0nh c\u00f4ng.").toString();
				drawWrappedText(graphics, s, 14, 50, this.screenWidth - 30, this.colorText);
				drawButtons("ok", "cancel");
				break;
			}
			case 7:
				if (this.engine.smsStatus == 1) {
					graphics.drawString("G\u1eedi", this.centerX, this.centerY, 0x21);
					return;
				}
				if (this.engine.smsStatus == 2) {
					graphics.drawString("G\u1eedi th\u1ea5t b\u1ea1i", this.centerX, this.centerY, 0x21);
					drawButtons("", "cancel");
					return;
				}
				if (this.engine.smsStatus == 3) {
					// Options 0..2 get a three-line purchase message. Other options get a single
					// line.
					if (this.engine.smsOption != 0 && this.engine.smsOption != 1 && this.engine.smsOption != 2) {
						graphics.drawString("G\u1eedi th\u00e0nh c\u00f4ng", this.centerX, this.centerY, 0x21);
					} else {
						graphics.drawString("Mua th\u00e0nh c\u00f4ng", this.centerX, this.centerY - 30, 0x21);
						graphics.drawString("\u0110\u1ec3 b\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i", this.centerX, this.centerY, 0x21);
						graphics.drawString("T\u00ednh n\u0103ng n\u00e0y kh\u00f4ng c\u00f2n \u0111\u00f2i h\u1ecfi ph\u1ea3i thanh to\u00e1n", this.centerX, this.centerY + 30, 0x21);
					}
					drawButtons("", "cancel");
					return;
				}
				break;
			case 8: {
				String[] ss = {"C\u1ea5p \u0111\u1ed9 gi\u1edbi h\u1ea1n", "T\u1ed1i h\u1eadu v\u0169 kh\u00ed", "Ti\u1ec1n hai m\u01b0\u01a1i ng\u00e0n", "Ti\u1ec1n n\u0103m m\u01b0\u01a1i ngh\u00ecn"};
				// Lists offers 1..4 that are enabled in smsOffered. smsListSize rows are read from
				// this list, so it must not exceed the number of enabled offers.
				int z = this.engine.smsListSize;
				Vector buffer = new Vector();
				for (int i1 = 0; i1 < ss.length; i1++) {
					if (this.engine.smsOffered[i1 + 1]) {
						buffer.addElement(ss[i1]);
					}
				}
				// offerCursor places the highlight on one of the smsListSize rows, 40 px apart
				// from y 50.
				for (int i1 = 0; i1 < z; i1++) {
					drawPanel(3, this.centerX, 50 + i1 * 40);
				}
				drawPanel(4, this.centerX, 50 + this.engine.offerCursor * 40);
				for (int i1 = 0; i1 < z; i1++) {
					graphics.setColor(this.colorBlue);
					graphics.drawString((String) buffer.elementAt(i1), this.centerX, 54 + i1 * 40, 17);
				}
				drawUpDownArrows(true, true, this.centerX, 20, 17, this.centerX, 210, 17);
				drawButtons("ok", "cancel");
				return;
			}
			case 9: {
				String[] ss = {"Ti\u1ec1n hai m\u01b0\u01a1i ng\u00e0n", "Ti\u1ec1n n\u0103m m\u01b0\u01a1i ngh\u00ecn"};
				drawPanel(3, this.centerX, 70);
				drawPanel(3, this.centerX, 120);
				drawPanel(4, this.centerX, 70 + this.engine.offerCursor * 50);
				graphics.setColor(this.colorBlue);
				for (int i1 = 0; i1 < ss.length; i1++) {
					graphics.drawString(ss[i1], this.centerX, 74 + i1 * 50, 17);
				}
				drawUpDownArrows(true, true, this.centerX, 40, 17, this.centerX, 160, 17);
				drawButtons("ok", "cancel");
				return;
			}
		}
	}

	/**
	 * Splits text into pages of (width / 18) * 11 characters. For example, width 200 gives 11
	 * characters per line and 121 per page. A '|' pads the rest of its line towards the page
	 * budget. A '$' is kept in the page but does not count as a visible character. The last page
	 * index is stored in engine.smsLastPage.
	 */
	private String[] wrapText(String text, int width, int charWidth, int linesPerPage) {
		int charsPerLine;
		// i5 is the column in the current line, i6 the visible characters on the page, and i9 the
		// padding added by '|' breaks. i10 and i7 count the '|' and '$' characters kept in the
		// page, and i8 is the last page index.
		int i4 = (charsPerLine = width / 18) * 11;
		int i5 = 0;
		int i6 = 0;
		int i7 = 0;
		int i8 = -1;
		int i9 = 0;
		int i10 = 0;
		Vector vector = new Vector();
		for (int i11 = 0; i11 < text.length(); i11++) {
			if (!text.substring(i11, i11 + 1).equals("$")) {
				if (text.substring(i11, i11 + 1).equals("|")) {
					// For example, with 11 characters per line, a '|' after 4 characters adds 7 to
					// the page budget used.
					i9 += charsPerLine - i5;
					i10++;
					i5 = 0;
				} else {
					i6++;
					// The modulo wraps the column after a full line, keeping it within
					// 1..charsPerLine.
					i5 %= charsPerLine;
					i5++;
				}
			} else {
				i7++;
			}
			// A page closes when visible characters plus padding reach the budget, or at the last
			// character of the text.
			if (i11 >= text.length() - 1 || i6 + i9 >= i4) {
				// The start index steps back over every character counted on the page, including
				// '$' and '|', so each page is a contiguous slice.
				vector.addElement(text.substring(i11 - i6 - i7 + 1 - i10, i11 + 1));
				i6 = 0;
				i10 = 0;
				i9 = 0;
				i5 = 0;
				i7 = 0;
				i8++;
			}
		}
		// A one-page text stores 0. Empty text stores -1 and returns an empty array.
		this.engine.smsLastPage = i8;
		String[] ss = new String[i8 + 1];
		vector.copyInto(ss);
		vector.removeAllElements();
		return ss;
	}
}

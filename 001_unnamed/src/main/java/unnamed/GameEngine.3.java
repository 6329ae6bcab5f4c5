/*
 * Sets up a level from the static GameData tables and runs a small frame counter that ends in a
 * dialog state. loadLevel reads the level's bounds and scroll limits, clamps cameraX and bossHp,
 * and rebuilds towers, bullets, doors, decorations and, only on a level's first visit, enemies. It
 * then works out autoTrigger and the survey stage, and finally marks the level in cellTypes as
 * visited. initState, loadLevel and updateState2 share hasPowerUp, hasCheckpoint, dialogOpen and
 * soundId.
 */
package unnamed;
import game.GameCanvas;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * 游戏引擎
 * 这是游戏核心逻辑类，负责：
 * - 地图加载和管理
 */
public final class GameEngine {
	public byte mode = 0;

	private GameCanvas canvas;

	public int selectedIndex = -1;
	public int prevIndex = -1;
	public int hoverIndex = -1;
	public int lastIndex = -1;

	public short score = 0;

	public boolean comboActive = false;

	public int areaWidth;

	public int elapsedTicks;

	public int centerX;

	public int cameraY;

	private boolean suspended = false;
	public boolean finished = false;
	private int cooldown2 = 0;
	private boolean bonusActive = false;
	private boolean bonusOn = false;
	private boolean soundOn = false;
	private boolean musicOn = false;
	private boolean bossSpawned = false;
	private boolean cutsceneShown = false;
	public Hero player;
	public byte[][] levelLayout = { { 1 }, { 2 }, { 0 }, { 4, 3 }, { 5, 6 } };
	public byte facing = -1;
	public int cameraX = 0;
	public int bossHp = 0;
	/** 地图滚动最小X值 */
	private int minScrollX = 0;
	/** 地图滚动最小Y值 */
	private int minScrollY = 0;
	private int pathIndex = 0;
	public byte difficulty2 = 0;
	/** 当前关卡索引 */
	public int ammo2 = 0;

	private byte mode2 = 0;

	private int boundX = 0;
	private int boundY = 0;
	private int boundLeft = 0;
	private int boundRight = 0;
	private int boundTop = 0;
	private int boundBottom = 0;

	public int posX;
	public int activeEnemy;
	private byte bossPhase;
	private RecordStore recordStore;
	private boolean hasPowerUp;
	private boolean hasCheckpoint;
	public boolean dialogOpen;
	public byte soundId;
	public int[] cursorStates;
	public Hero[] enemies;
	private byte deathFrames[];
	public Enemy[] towers;
	public Enemy[] bullets;

	private byte bagPage;
	private byte bagIndex;
	private byte[] counts;
	private Enemy[][] cells;
	public Vector messages;
	private Vector pending;
	public Vector meleeUnits;

	public boolean autoTrigger;
	public boolean animating2;
	public int animFrame3;
	private byte shakeAmt;
	public short atk;

	public short def;
	private byte dodge;
	private short agility;

	private byte bossCount;
	private byte pkFlag;
	private byte aura;
	private byte lastSaveSlot;
	public byte bgm;

	public byte[] cellTypes;

	private int enemyOffset;

	public byte lastTile;

	public Enemy[] decorations;
	private boolean resetBossFlag;

	private byte[] bodyStates;
	private int[] actorRanges;
	private int currentStage;
	private boolean hasTarget;
	public byte stepIndex;
	public byte actionCode;
	private int currentRound;
	public int[] ammo;
	private byte dialogFont;
	public byte choiceCount;

	private short[][][] doorCells;

	public byte gridCol;

	private byte bitmapStride;
	private byte bitmapFlags;

	public boolean inCombat;
	private boolean audioMuted;

	/**
	 * 加载关卡数据
	 * 
	 * 包括地图边界、物件、门、敌人和出口等
	 * 
	 * @param level 关卡索引
	 */
	private void loadLevel(int level) {
		lastIndex = 0;
		bgm = 0;
		ammo2 = level;
		lastTile = -1;
		// levelBounds holds 10 entries per level, and this method reads offsets 0, 1 and 3 to 8.
		// For example, level 2 reads indices 20, 21 and 23 to 28.
		boundX = GameData.levelBounds[level * 10];
		boundY = GameData.levelBounds[level * 10 + 1];
		boundLeft = GameData.levelBounds[level * 10 + 3];
		boundRight = GameData.levelBounds[level * 10 + 4];
		boundTop = GameData.levelBounds[level * 10 + 5];
		boundBottom = GameData.levelBounds[level * 10 + 6];
		mode2 = (byte) GameData.levelBounds[level * 10 + 7];
		enemyOffset = GameData.levelBounds[level * 10 + 8];
		inCombat = false;
		// These limits are negative when the level is larger than the area. For example, areaWidth
		// 240 and boundX 400 give minScrollX -160.
		minScrollX = areaWidth - boundX;
		minScrollY = elapsedTicks - 48 - boundY;
		pathIndex = cameraY + 24;
		// Clamps cameraX into [minScrollX, 0] and bossHp into [minScrollY, 0]. With the numbers
		// above, 50 becomes 0 and -300 becomes -160.
		if (cameraX > 0)
			cameraX = 0;
		if (bossHp > 0)
			bossHp = 0;
		if (cameraX < minScrollX)
			cameraX = minScrollX;
		if (bossHp < minScrollY)
			bossHp = minScrollY;

		activeEnemy = -1;

		bitmapStride = -1;
		bitmapFlags = -1;
		player.setFrame(0);
		player.hp = 0;
		// 初始化各物件容器
		cells = new Enemy[counts.length][];

		// The four pools are reset before the door loop below takes slots from pool 0 and writes
		// cells[0][slot].
		resetSlotPool(0);
		resetSlotPool(1);
		resetSlotPool(2);
		resetSlotPool(3);

		messages.removeAllElements();
		pending.removeAllElements();
		meleeUnits.removeAllElements();

		// Two passes over the objects. The first counts rows tagged 1 and 3 in column 3 so each
		// array gets its exact size. The counters are then zeroed and reused as write cursors.
		// Tags {1,3,1,2} give two towers and one bullet, and tag 2 is ignored. An array stays null
		// when its count is zero.
		bagPage = 0;
		bagIndex = 0;
		for (int i = 0; i < GameData.levelObjects[ammo2].length; i++) {
			if (GameData.levelObjects[ammo2][i][3] == 1) {
				bagPage++;
			} else if (GameData.levelObjects[ammo2][i][3] == 3) { // 子弹
				bagIndex++;
			}
		}
		towers = null;
		bullets = null;

		if (bagPage > 0) { // 建筑
			towers = new Enemy[bagPage];
		}
		if (bagIndex > 0) { // 子弹
			bullets = new Enemy[bagIndex];
		}
		bagPage = 0;
		bagIndex = 0;
		for (int i = 0; i < GameData.levelObjects[ammo2].length; i++) {
			if (GameData.levelObjects[ammo2][i][3] == 1) {
				towers[bagPage] = new Enemy();
				towers[bagPage++].init(18, GameData.levelObjects[ammo2][i][0], GameData.levelObjects[ammo2][i][1],
						GameData.levelObjects[ammo2][i][2], -1, 0);
			} else if (GameData.levelObjects[ammo2][i][3] == 3) { // 子弹
				bullets[bagIndex] = new Enemy();
				bullets[bagIndex++].init(18, GameData.levelObjects[ammo2][i][0], GameData.levelObjects[ammo2][i][1],
						GameData.levelObjects[ammo2][i][2], -1, 0);
			}
		}

		// 门从doorCells读取
		for (int i = 0; i < doorCells[ammo2].length; i++) {
			// Door rows with a negative id are skipped. Column 3 is copied to doorType only after
			// initSlot has filled the slot.
			if (doorCells[ammo2][i][0] >= 0) { // id
				byte slot = findFreeSlot(0);
				initSlot(0, slot, 18, doorCells[ammo2][i][0], doorCells[ammo2][i][1], doorCells[ammo2][i][2], -1, 0);
				cells[0][slot].doorType = doorCells[ammo2][i][3];
			}
		}

		// Enemies are rebuilt only while cellTypes[level] is 0, which the end of this method
		// changes to 1. On later visits the old enemies array is kept and cooldown2 is 0.
		if (cellTypes[level] == 0) {
			enemies = null;
			bossCount = 0;
			// An empty enemy list gets one hidden placeholder at y -15000, so the enemies array is
			// never empty.
			if (GameData.levelEnemies[ammo2] == null || GameData.levelEnemies[ammo2].length <= 0) {
				enemies = new Hero[1];
				enemies[0] = new Hero();
				enemies[0].init(0, 0, 0, 150, -15000, 0, 0); // 占位空敌人
				enemies[0].visible = false;
				if (difficulty2 == 9)
					resetBoss();
			} else {
				// 敌人
				enemies = new Hero[GameData.levelEnemies[ammo2].length];
				// For example, 3 enemies with enemyOffset 2 give 5, and any nonzero value turns
				// autoTrigger off below.
				cooldown2 = GameData.levelEnemies[ammo2].length + enemyOffset;
				for (int i = 0; i < enemies.length; i++) {
					enemies[i] = new Hero();
					int id = GameData.levelEnemies[ammo2][i][0] + 1;
					// (side + 1) % 2 maps the player's side 0 to 1 and 1 to 0, which puts enemies
					// on the other side.
					enemies[i].init(id, (player.side + 1) % 2, GameData.levelEnemies[ammo2][i][3],
							GameData.levelEnemies[ammo2][i][1], GameData.levelEnemies[ammo2][i][2],
							GameData.levelEnemies[ammo2][i][5], i);
					enemies[i].setPose(actorRanges[enemies[i].index]);
					if (enemies[i].tier > 3) {
						bossCount++;
						audioMuted = true;
					}
				}

				// In this case the first enemy is re-initialised with pkFlag and aura. It keeps
				// its side, dir, x and y, and its pose is set again to match.
				if (actionCode == 1 && ammo[9] >= 0 && ammo2 == lastSaveSlot) {
					enemies[0].init(pkFlag, enemies[0].side, enemies[0].dir, enemies[0].x, enemies[0].y, aura, 0);
					enemies[0].setPose(actorRanges[enemies[0].index]);
				}
				if (enemies[0].state == 0) {
					enemies[0].setPose(actorRanges[2]);
				}
			}
			hasPowerUp = true;
			dialogOpen = false;
			soundId = 0;
			prevIndex = 0;
		} else {
			enemyOffset = 0;
			cooldown2 = 0;
		}

		// autoTrigger is true only when cooldown2 is zero, animating2 is false and the level
		// differs from bodyStates[currentRound].
		if (cooldown2 != 0 || animating2 || level == bodyStates[currentRound])
			autoTrigger = false;
		else
			autoTrigger = true;
		// This is set on every call, whatever the enemy loop decided.
		audioMuted = true;

		if (actionCode == 1) {
			if (cutsceneShown) {
				animating2 = true;
				enemyOffset = 0;
				autoTrigger = false;
				animFrame3 = 1920;
				player.x = 20;
				// The player is centred vertically between the walls. For example, boundTop 40 and
				// boundBottom 200 give y = 120.
				player.y = boundTop + (boundBottom - boundTop) / 2;
			}

			if (dialogFont >= 0 && dialogFont != level) {
				resetQuestEvent();
			}
			if (dialogFont == level) {
				choiceCount = 0;
				autoTrigger = false;
			}

			if (cellTypes[level] == 0) {
				currentStage = -1;
				int area = currentRound;
				int map = ammo2;
				// surveyTable uses 4 entries per record. A record matches when entry+1 minus 1
				// equals currentRound and entry+2 equals ammo2. The stage is the record number i
				// >> 2, so i = 8 gives stage 2.
				for (int i = 0; i < GameData.surveyTable.length; i += 4) {
					if (GameData.surveyTable[i + 1] - 1 == area && GameData.surveyTable[i + 2] == map) {
						currentStage = (i >> 2);
						break;
					}
				}
			} else
				currentStage = -1;

			if (currentStage != -1) {
				// The match above already required entry+2 to equal ammo2, which equals level, so
				// this test holds whenever a stage was found.
				if (GameData.surveyTable[(currentStage << 2) + 2] == level) {
					hasTarget = false;
				}
			}
		}

		shakeAmt = 0;

		// Exits with column 0 equal to zero are skipped, again using a count pass and then a fill
		// pass. The position starts at the rectangle's midpoint, so columns 1 to 4 of 100, 50,
		// 140, 90 give (120, 70). Column 8 then pins one coordinate 20 inside a wall, so side 2
		// with boundRight 300 gives x = 280.
		if (GameData.levelExits[level] != null) {
			short[][] exits = GameData.levelExits[level];
			decorations = null;
			int count = 0;
			if (exits == null || exits.length == 0) {

			} else {
				for (int i = 0; i < exits.length; i++) {
					if (exits[i][0] != 0)
						count++;
				}
				decorations = new Enemy[count];
				int index = 0;
				int target = 0;
				for (int i = 0; i < exits.length; i++) {
					if (exits[i][0] != 0) {
						decorations[index] = new Enemy();
						int x = exits[i][1] + (exits[i][3] - exits[i][1]) / 2;
						int y = exits[i][2] + (exits[i][4] - exits[i][2]) / 2;
						switch (exits[i][8]) {
							case 0: // 左墙
								x = boundLeft + 20;
								break;
							case 1: // 上墙
								y = boundTop + 20;
								break;
							case 2: // 右墙
								x = boundRight - 20;
								break;
							case 3: // 下墙
								y = boundBottom - 20;
								break;
						}
						// questFlags holds 15 entries per stepIndex plus column 6. A set flag
						// selects type 26 + side, otherwise 45 + side.
						if (GameData.questFlags[(stepIndex * 15) + exits[i][6]] == 1) { // 任务完成了
							decorations[index].init(18, 26 + exits[i][8], x, y, -1, 0);
						} else {
							decorations[index].init(18, 45 + exits[i][8], x, y, -1, 0);
						}
						index++;
					}
				}
			}
		}

		gridCol = -1;

		// When def is 0, dodge keeps its earlier value.
		if (def != 0) {
			dodge = 60;
		}

		comboActive = false;
		atk = 0;

		musicOn = false;
		soundOn = false;
		bossPhase = 1;
		cutsceneShown = false;

		agility = 0;
		// 标记关卡已进入过
		if (level <= cellTypes.length)
			if (cellTypes[level] == 0) {
				// Marking the level visited is what makes the next load skip the enemy rebuild.
				cellTypes[level] = 1;
			}
	}

	private void resetLevel() {
		// startStage runs first and writeSaveData second, so the save happens after the stage call
		// has finished.
		startStage(1);
		writeSaveData();
	}

	/**
	 * 初始化状态
	 */
	private void initState() {
		// Because hasPowerUp starts false, the first full count of updateState2 goes straight to
		// the dialog branch unless loadLevel has set hasPowerUp to true since then.
		hasPowerUp = false;
		hasCheckpoint = true;
		dialogOpen = false;
		soundId = 0;
	}

	/**
	 * 更新状态：计数超过5帧后处理一次
	 */
	private void updateState2() {
		// Once dialogOpen is set, every later call returns here. Starting from 0, six calls raise
		// soundId to 6 and the seventh acts. If both flags are true, that call only clears
		// hasCheckpoint and restarts the count, and the next cycle reaches the dialog branch.
		if (dialogOpen)
			return;
		if (soundId > 5) {
			if (hasCheckpoint && hasPowerUp) {
				hasCheckpoint = false;
				soundId = 0;
			} else {
				clearTriggers();
				clearEvents();
				hasPowerUp = false;
				hasCheckpoint = false;
				dialogOpen = true;
				soundId = 0;
			}
		} else
			++soundId;
	}

}

/*
 * Holds the game's mutable state in one object and builds it at startup. The constructor first
 * sets every field to its starting value. It then fixes a 240 by 320 screen and creates the shared
 * random generator. Next it sizes and resets one slot per GameData.records entry, loads the binary
 * tables into the static GameData fields, and runs the level, actor, item, task and effect setup
 * in that order. Many fields are public, so any holder of the engine reads and changes them
 * directly. Several arrays are parallel and share one index, so their lengths must stay equal.
 */
package unnamed;

import game.GameCanvas;
import game.GameMIDlet;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Declared final; all state lives in instance fields except the random generator, which is static.
 */
public final class GameEngine {
	public byte state = 0;
	private GameCanvas canvas;
	/**
	 * Starts at -1 and only becomes 0 inside the constructor, after the screen size and the
	 * generator are set.
	 */
	public int phase = -1;
	public int selectedIndex = -1;
	public int targetIndex = -1;
	/**
	 * Static, so every instance shares one generator, and each new engine replaces it with a fresh
	 * Random.
	 */
	private static Random random = null;
	/**
	 * Width and height are fixed in the constructor, and centerX and centerY are derived from them
	 * by halving.
	 */
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	private boolean paused = false;
	private boolean muted = false;
	private boolean locked = false;
	private boolean busy = false;
	private int frameCounter = 0;
	public byte subState = 0;
	private int tickCount;
	public int scrollX;
	public int scrollY;
	private InputStream inputStream;
	public int loadProgress;
	public int loadTarget;
	private byte menuIndex;
	private byte menuPage;
	/**
	 * Its first entry is copied into frameIds, so it must be assigned before frameIds in the
	 * constructor.
	 */
	private byte[] baseFrames;
	private byte[] levelGroups;
	public byte menuCursor;
	private byte pendingMenu;
	private byte[] specialIds;
	private boolean dialogOpen;
	private boolean dialogDone;
	public boolean showHint;
	private boolean hintShown;
	private byte[] shopItems;
	public byte shopCursor;
	private byte shopPage;
	public byte itemCursor;
	public byte itemPage;
	public byte itemCount;
	private byte[] rewardItems;
	public byte rewardIndex;
	public int offsetX;
	public int offsetY;
	private int speed;
	/**
	 * Ten entries, one per party position, matching the lengths of partySlots and partyLevels.
	 */
	public int[] slotLevels;
	public boolean slotsReady;
	public Hero player;
	public Hero opponent;
	public Hero[] heroes;
	/**
	 * stepSizes, frameIds and frameDelays are parallel five-entry arrays read with the same index.
	 */
	private byte[] stepSizes;
	private byte[] frameIds;
	private byte[] frameDelays;
	public GameObject[] objects;
	public GameObject[] enemies;
	private byte objectCount;
	private byte enemyCount;
	private byte[] spawnRates;
	/**
	 * Starts null and is not allocated in the constructor, unlike groupData.
	 */
	private GameObject[][] objectGroups;
	private byte[][] groupData;
	/**
	 * These vectors are created empty in the constructor, so they are usable as soon as
	 * construction ends.
	 */
	public Vector effects;
	private Vector pendingEffects;
	public Vector messages;
	private Vector pendingMessages;
	private Vector removedObjects;
	private boolean effectsActive;
	public byte weatherType;
	private byte weatherTimer;
	public byte chapter;
	public byte stage;
	public byte step;
	public boolean stageCleared;
	/**
	 * lives starts at 5 against a maxLives of 10.
	 */
	private byte maxLives;
	private byte lives;
	public boolean bossActive;
	public byte bossPhase;
	public boolean comboActive;
	public int comboTarget;
	public byte comboType;
	public byte comboCount;
	public byte comboLimit;
	private byte queueSize;
	/**
	 * queue and history each hold nine entries, so any index into them must stay between 0 and 8
	 * whatever the limit fields say.
	 */
	private byte[] queue;
	public byte queueHead;
	public byte queueTail;
	private boolean queueFull;
	private boolean queueLocked;
	public byte bufferSize;
	private byte[] history;
	private byte historyIndex;
	private byte historyLimit;
	public int score;
	public int bonus;
	private int timeLimit;
	private int maxHealth;
	private int maxLevel;
	private byte level;
	public short health;
	public short mana;
	private short stamina;
	private byte statusEffect;
	private byte statusTimer;
	private short attack;
	private short defense;
	public short experience;
	public byte equipWeapon;
	public byte equipArmor;
	public byte equipHelmet;
	private byte equipBoots;
	public byte equipRing;
	private byte equipIndex;
	private byte lastWeapon;
	private byte lastArmor;
	private byte lastHelmet;
	private byte equipPage;
	private byte equipLimit;
	public byte skillIndex;
	public byte[] skillList;
	private int skillTarget;
	private int skillCooldown;
	public int skillTimer;
	private boolean skillReady;
	/**
	 * skillLevels, skillCosts and skillRanges are parallel six-entry arrays read with the same
	 * skill index.
	 */
	public int[] skillLevels;
	public int[] skillCosts;
	public byte[] skillRanges;
	public boolean[] featureFlags;
	public boolean soundEnabled;
	public int money;
	private int moneyDelta;
	public int kills;
	public int deaths;
	private GameMIDlet midlet;
	public byte taskIndex;
	public byte[] taskData;
	private short[] taskParams;
	private int taskTimer;
	public byte taskState;
	public GameObject[] taskObjects;
	public int taskProgress;
	private int taskCounter;
	public int taskGoal;
	public boolean taskActive;
	public boolean taskComplete;
	private boolean taskFailed;
	public boolean taskShown;
	public int eventId;
	private boolean eventPending;
	private boolean eventRunning;
	public int[] curve;
	public byte curveIndex;
	public int curveValue;
	public boolean curveActive;
	private byte[] dirFrames;
	private byte[] dirOffsets;
	private byte[] dropWeights;
	/**
	 * iconX, iconIds and iconY are parallel six-entry arrays; iconIds holds the same values as
	 * specialIds, in the same order.
	 */
	private int[] iconX;
	private int[] iconIds;
	private int[] iconY;
	private byte[] mapFlags;
	private byte[] mapLinks;
	public Vector animations;
	private int animationTimer;
	public byte animationState;
	private byte animationFrame;
	private byte[] animationIds;
	private byte fadeLevel;
	private byte fadeDirection;
	private byte[] fadeColors;
	private byte[] fadeTargets;
	private byte fadeStep;
	private byte fadeMax;
	/**
	 * The row and column arrays are fixed at 17 entries, so rowCount and column indexes must stay
	 * below 17.
	 */
	private int[] rowX;
	private int[] rowY;
	public int rowCount;
	public int rowStart;
	public int rowEnd;
	public int rowOffset;
	private int[] columnX;
	private int[] columnY;
	private int[] columnValue;
	private byte columnIndex;
	private byte selectedRow;
	private byte selectedColumn;
	public int selectedItem;
	public byte selectedSlot;
	private byte highlightRow;
	private byte highlightColumn;
	private byte highlightItem;
	private byte highlightTimer;
	private int dragItem;
	private boolean dragging;
	private byte[] tradeItems;
	private byte tradeIndex;
	public byte tradeCount;
	private byte tradeTarget;
	public byte tradePartner;
	public byte tradeState;
	public int tradePrice;
	public int[] partySlots;
	private byte[] partyLevels;
	private int partySize;
	public int partyX;
	public int partyY;
	public byte partyLeader;
	public byte partyFormation;
	private byte dialogLine;
	private byte[] dialogBuffer;
	private byte dialogPage;
	private byte dialogSpeaker;
	private short dialogX;
	private short dialogY;
	private byte dialogSpeed;
	private byte dialogDelay;
	private byte dialogTimer;
	public byte dialogChoice;
	private short messageTimer;
	private short messageDuration;
	private int messageId;
	public int[] messageArgs;
	private int[] messageColors;
	public int cameraTarget;
	public byte cameraMode;

	/**
	 * Each field gets its start value before any loading, so the later steps see known defaults.
	 * The setup calls at the end rely on that order.
	 */
	public GameEngine(GameCanvas canvas, int width, int height, GameMIDlet midlet) {
		int[] defaultPair = {5, 0};
		tickCount = 0;
		scrollX = 0;
		scrollY = 0;
		inputStream = null;
		loadProgress = 0;
		loadTarget = -1;
		menuIndex = 0;
		menuPage = 1;
		baseFrames = new byte[]{6, 22, 23};
		levelGroups = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2};
		menuCursor = 0;
		pendingMenu = -1;
		specialIds = new byte[]{10, 11, 19, 21, 24, 25};
		dialogOpen = false;
		dialogDone = false;
		showHint = false;
		hintShown = false;
		shopItems = new byte[]{5, 22, 6, 7, 16, 8, -1};
		shopCursor = 0;
		shopPage = 0;
		itemCursor = 0;
		itemPage = 0;
		itemCount = 0;
		rewardItems = new byte[]{35, 22, 6, 7, 4};
		rewardIndex = 0;
		offsetX = 0;
		offsetY = 0;
		speed = 1;
		slotLevels = new int[]{0, 2, 2, 2, 2, 2, 2, 2, 2, 2};
		slotsReady = false;
		player = null;
		opponent = null;
		heroes = null;
		stepSizes = new byte[]{2, 2, 3, 4, 5};
		// The second entry reads baseFrames[0], which is 6, so this line must come after
		// baseFrames is set.
		frameIds = new byte[]{0, baseFrames[0], 7, 8, 9};
		frameDelays = new byte[]{0, 6, 6, 6, 6};
		objects = null;
		enemies = null;
		objectCount = 0;
		enemyCount = 0;
		spawnRates = new byte[]{20, 20, 20, 40};
		objectGroups = null;
		// Four rows that start null, one per spawnRates entry; a row must be filled before
		// anything reads it.
		groupData = new byte[4][];
		effects = new Vector<>();
		pendingEffects = new Vector<>();
		messages = new Vector<>();
		pendingMessages = new Vector<>();
		removedObjects = new Vector<>();
		effectsActive = false;
		weatherType = 0;
		weatherTimer = 0;
		chapter = 0;
		stage = 0;
		step = 0;
		stageCleared = false;
		maxLives = 10;
		lives = 5;
		bossActive = false;
		bossPhase = 0;
		comboActive = false;
		comboTarget = -1;
		comboType = -1;
		comboCount = 0;
		comboLimit = 16;
		queueSize = 0;
		// Nine entries of -1. queueHead starts at -1 while queueTail starts at 0, so the head does
		// not point into the array until it is first set.
		queue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
		queueHead = -1;
		queueTail = 0;
		queueFull = false;
		queueLocked = false;
		bufferSize = 32;
		// Holds nine entries even though historyLimit is set to 16 a few lines below.
		history = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
		historyIndex = 0;
		historyLimit = 16;
		score = 0;
		bonus = 1000;
		timeLimit = 40;
		maxHealth = 100;
		maxLevel = 6;
		level = 0;
		health = 0;
		mana = 0;
		stamina = 0;
		statusEffect = -1;
		statusTimer = 0;
		attack = 0;
		defense = 0;
		experience = 0;
		equipWeapon = -1;
		equipArmor = -1;
		equipHelmet = -1;
		equipBoots = -1;
		equipRing = -1;
		equipIndex = 0;
		lastWeapon = -1;
		lastArmor = -1;
		lastHelmet = -1;
		equipPage = 0;
		equipLimit = 16;
		skillIndex = 0;
		skillList = null;
		skillTarget = -1;
		skillCooldown = -1;
		skillTimer = -1;
		skillReady = false;
		skillLevels = new int[]{1, 1, 1, 1, 1, 1};
		skillCosts = new int[]{2, 2, 2, 2, 2, 2};
		skillRanges = new byte[]{2, 2, 2, 2, 2, 2};
		// Eight flags; only entries 3 and 7 start false.
		featureFlags = new boolean[]{true, true, true, false, true, true, true, false};
		soundEnabled = true;
		money = 0;
		moneyDelta = 0;
		kills = 0;
		deaths = 0;
		taskIndex = 0;
		taskData = null;
		taskParams = null;
		taskTimer = 0;
		taskState = -1;
		taskObjects = null;
		taskProgress = 0;
		taskCounter = 0;
		taskGoal = 0;
		taskActive = false;
		taskComplete = false;
		taskFailed = false;
		taskShown = false;
		eventId = 0;
		eventPending = false;
		eventRunning = false;
		// Twenty values that never decrease, running from -40 up to 350 and staying at 120 from
		// index 9 to 13, so curveIndex must stay within 0 to 19.
		curve = new int[]{-40, -10, 20, 50, 80, 90, 100, 110, 115, 120, 120, 120, 120, 120, 130, 150, 200, 250, 300, 350};
		curveIndex = 0;
		curveValue = 0;
		curveActive = false;
		dirFrames = new byte[]{9, 8, 7, 11, 10};
		dirOffsets = new byte[]{13, 18, 20, 12, 22};
		// Twelve entries, and only the first three (5, 2 and 1) are nonzero.
		dropWeights = new byte[]{5, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		iconX = new int[]{42, 65, 61, 73, 70, 96};
		iconIds = new int[]{10, 11, 19, 21, 24, 25};
		iconY = new int[]{72, 87, 69, 77, 141, 79};
		// Twenty-six entries; the only nonzero ones are index 12 (1), index 14 (2) and index 20
		// (1).
		mapFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0};
		mapLinks = new byte[]{2, 4, 5, 7, 9, 8, 12, 8, 14, 13, 14};
		animations = new Vector<>();
		animationTimer = 0;
		animationState = 0;
		animationFrame = 0;
		animationIds = new byte[]{32, 11, 24, 33};
		fadeLevel = 0;
		fadeDirection = 0;
		fadeColors = new byte[]{0, 0, 0};
		fadeTargets = new byte[]{0, 0, 0};
		fadeStep = 5;
		fadeMax = 10;
		rowX = new int[17];
		rowY = new int[17];
		rowCount = 0;
		rowStart = 0;
		rowEnd = 0;
		rowOffset = 0;
		columnX = new int[17];
		columnY = new int[17];
		columnValue = new int[17];
		columnIndex = 0;
		selectedRow = -1;
		selectedColumn = -1;
		selectedItem = -1;
		selectedSlot = -1;
		highlightRow = -1;
		highlightColumn = -1;
		highlightItem = -1;
		highlightTimer = 0;
		dragItem = -1;
		dragging = false;
		tradeItems = new byte[]{0, 3, 4, 5, 9, 10, 11, 17, 26, 27, 28, 31, 42, 62};
		tradeIndex = 0;
		tradeCount = 0;
		tradeTarget = -1;
		tradePartner = -1;
		tradeState = 0;
		tradePrice = 0;
		// Only the first position starts filled, with 0; the other nine hold -1.
		partySlots = new int[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		partyLevels = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		partySize = 0;
		partyX = 0;
		partyY = 0;
		partyLeader = 0;
		partyFormation = 0;
		dialogLine = 0;
		dialogBuffer = null;
		dialogPage = 0;
		dialogSpeaker = 0;
		dialogX = 0;
		dialogY = 0;
		dialogSpeed = 0;
		dialogDelay = 5;
		dialogTimer = 0;
		dialogChoice = -1;
		messageTimer = 0;
		messageDuration = 200;
		messageId = -1;
		messageArgs = null;
		messageColors = null;
		cameraTarget = -1;
		focusId = -1;
		focusType = -1;
		focusDir = -1;
		trackId = -1;
		trackType = -1;
		trackPoints = null;
		trackIndex = 0;
		trackStep = 0;
		// Eleven entries of 1, with 20 at indexes 3 and 7.
		trackDelays = new byte[]{1, 1, 1, 20, 1, 1, 1, 20, 1, 1, 1};
		shakeType = -1;
		shakeDir = -1;
		cameraMode = -1;
		shakeTimer = 0;
		shakeX = 0;
		shakeY = 0;
		layers = null;
		layerX = new int[10];
		layerY = new int[10];
		layerCount = 0;
		viewport = new int[4];
		lastTime = 0L;
		elapsed = 0;
		frameTime = 0;
		fps = 0;
		pauseMenu = 0;
		pauseX = 0;
		pauseY = 0;
		pauseSelection = -1;
		saveSlot = 0;
		saveCount = 0;
		saveState = 0;
		loadStep = 0;
		loadSteps = 15;
		loadDone = false;
		helpPage = 0;
		byte[][] levelTable = {{11}, {13}, {13}, {10}, {12}};
		helpLine = 0;
		helpIcons = new byte[]{4, 22, 4, 15, 22, 12, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22};
		helpTopics = new byte[]{1, 7, 8, 9, 10, 11, 12, 13, 14, 15};
		// Sixteen rows of different lengths, from 6 to 21 entries, so code reading a row must use
		// that row's own length.
		scripts = new byte[][]{{0, -32, 102, 18, 20, 21},
				{0, -32, -100, -41, -101, 102, 102, 108, 102, 101, 102, 102, 100, 106},
				{-100, -41, -28, -29, -30, -31, 111, 102, 102, 102, 102, 41},
				{-100, -28, -29, -30, -31, -41, 111, 102, 102, 102, 31},
				{-100, -41, -101, 102, 102, 102, 102, 101, 100},
				{-100, -41, -28, -29, -30, -31, -19, 111, 102, 102, 102, 102, 41, 106},
				{0, -32, -100, -41, -101, 102, 102, 102, 102, 101, 102, 102, 100, 105},
				{0, -32, -100, -41, -101, 102, 102, 107, 102, 101, 102, 102, 100, 106},
				{0, -32, -100, -41, -101, 102, 102, 108, 102, 109, 102, 19, 102, 101, 102, 102, 100, 106},
				{0, -32, -100, -41, -101, 102, 102, 110, 102, 109, 102, 19, 102, 101, 102, 102, 100, 106},
				{0, -32, -100, -41, -101, 102, 102, 102, 107, 102, 19, 102, 101, 102, 102, 100, 106},
				{0, -32, -100, -41, -101, 102, 102, 102, 109, 102, 19, 102, 101, 102, 102, 100, 106},
				{0, -32, -100, -41, -101, 102, 102, 102, 107, 102, 110, 102, 19, 102, 101, 102, 102, 100, 106},
				{0, -32, -100, -41, -101, 102, 102, 102, 110, 102, 19, 102, 101, 102, 102, 100, 106},
				{0, -32, -100, -41, -101, 102, 102, 102, 108, 102, 109, 102, 19, 102, 101, 102, 102, 100, 106},
				{0, -32, -100, -41, -101, 102, 102, 102, 110, 102, 109, 102, 108, 102, 19, 102, 101, 102, 102, 100, 106}};
		scriptIndex = 0;
		slotObjects = new GameObject[3];
		slotStates = new byte[]{0, 0, 0};
		routes = null;
		routeIndex = -1;
		routeStep = -1;
		byte[] separators = {10, 13, 33};
		routeActive = false;
		musicTrack = 0;
		musicTimer = 0;
		soundTrack = 0;
		soundTimer = 0;
		// Set to null here and filled later by loadData, which the constructor calls after this
		// point.
		musicList = null;
		musicIndex = -1;
		// Starts true, but the constructor sets it to false again before returning.
		musicPending = true;
		volume = 4;
		vibrate = false;
		storeItems = new byte[]{3, 4, 22, 25, 12, 23, 17, 26, 6, 7, 8, 16};
		storePage = 1;
		storeCursor = 0;
		// The first row has ten prices and the second has three, which repeat the last three
		// values of the first row.
		prices = new int[][]{{2000, 200, 200, 200, 400, 200, 600, 1, 50, 125}, {1, 50, 125}};
		purchaseIndex = 0;
		purchaseCount = 0;
		String[] codeParts = {"01", "11", "17", "06", "06", "02"};
		String[] numberParts = {"01", "02", "03", "04", "05", "06"};
		purchased = false;
		this.midlet = midlet;
		subState = 0;
		this.canvas = canvas;
		// fixed screen size, the passed size is not used
		screenWidth = 240;
		screenHeight = 320;
		// With the fixed size, centerX is 240 >> 1 = 120 and centerY is 320 >> 1 = 160.
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		random = new Random();
		phase = 0;
		musicPending = false;
		// Slots are sized from GameData.records before the reset loop below uses them. If records
		// is empty, the loop runs zero times.
		allocateSlots(GameData.records.length);
		// Must run after the field defaults above, since it overwrites musicList. Running it
		// earlier would leave musicList null.
		loadData();
		for (int index = 0; index < GameData.records.length; index++) {
			// Every slot is reset with 0 before the init steps run, so they start from the same
			// state for each record.
			resetSlot(index, 0);
		}
		// These five steps run only after the data tables are loaded and all slots are reset.
		initLevels();
		initActors();
		initItems();
		initTasks();
		initEffects();
	}

	// reads the binary data tables; some results are read but not kept
	private void loadData() {
		// Each file goes through the loader whose return type matches its target field: byte,
		// short or int arrays, or two-dimensional byte or short tables. Changing a loader
		// therefore means changing the field type too.
		GameData.actions = loadBytes("/data/npc/act.data");
		GameData.actionsXz = loadBytes("/data/npc/act_xz.data");
		GameData.actionsXzx = loadBytes("/data/npc/act_xzx.data");
		GameData.moves = loadShorts("/data/npc/move.data");
		GameData.movesR = loadByteTable("/data/npc/moveR.data");
		GameData.actionEffectB = loadShorts("/data/npc/a_e_b.data");
		GameData.actionEffectM = loadShorts("/data/npc/a_e_m.data");
		GameData.actionEffects = loadBytes("/data/npc/a_e.data");
		GameData.actionEffectP = loadBytes("/data/npc/a_e_p.data");
		GameData.manActions = loadBytes("/data/npc/man_act.data");
		GameData.s1 = loadInts("/data/npc/s1.data");
		// The s2, s3, s_1, fight and path reads below are discarded, but each file is still read
		// in sequence.
		loadInts("/data/npc/s2.data");
		loadInts("/data/npc/s3.data");
		GameData.upgrades = loadInts("/data/npc/up.data");
		GameData.icons = loadBytes("/data/npc/icon.data");
		GameData.s0 = loadBytes("/data/npc/s0.data");
		loadBytes("/data/npc/s_1.data");
		GameData.wars = loadBytes("/data/task/war.data");
		loadShorts("/data/task/fight.data");
		GameData.manSkills = loadBytes("/data/npc/man_skill.data");
		GameData.a2Ids = loadBytes("/data/npc/a2_id.data");
		GameData.a2Props = loadBytes("/data/npc/a2_prop.data");
		GameData.roomShu = loadBytes("/data/npc/room_shu.data");
		GameData.oneal = loadShorts("/data/npc/oneal.data");
		GameData.manx = loadBytes("/data/npc/manx.data");
		GameData.duels = loadBytes("/data/npc/duel.data");
		GameData.duels1 = loadBytes("/data/npc/duel1.data");
		GameData.names = loadBytes("/data/npc/name.data");
		GameData.d1 = loadShorts("/data/other/d1.data");
		GameData.d2 = loadShortTable("/data/other/d2.data");
		GameData.d3 = loadShorts("/data/other/d3.data");
		GameData.d4 = loadShorts("/data/other/d4.data");
		GameData.d5 = loadShorts("/data/other/d5.data");
		// The only result kept on this instance rather than in the static GameData fields.
		musicList = loadBytes("/data/mid/mlist.data");
		GameData.g1 = loadInts("/data/task/g1.data");
		GameData.g2 = loadBytes("/data/task/g2.data");
		loadByteTable("/data/task/path.data");
	}

	// reads the text resources; some results are read but not kept
	private void loadTexts() {
		// Both the .xtx and .UFO files go through the same loadText. Results land in static
		// GameData fields, so every instance shares them, and a later call replaces them. The
		// new.UFO and SMS_W.UFO reads are discarded.
		GameData.downText = loadText("/data/other/down.xtx");
		GameData.npcText = loadText("/data/other/npc.xtx");
		GameData.dialogText = loadText("/data/other/dialog.xtx");
		GameData.tipsText = loadText("/data/other/tips.xtx");
		GameData.tipsYouxiaText = loadText("/data/other/tips_youxia.UFO");
		GameData.daojuText = loadText("/data/other/daoju_M.UFO");
		GameData.wuqiText = loadText("/data/other/wuqi.UFO");
		GameData.warText = loadText("/data/task/war.xtx");
		GameData.war1Text = loadText("/data/task/war1.xtx");
		GameData.fightText = loadText("/data/task/fight.xtx");
		GameData.jieshaoText = loadText("/data/other/jieshao.UFO");
		GameData.jsText = loadText("/data/other/JS.UFO");
		GameData.fight1Text = loadText("/data/task/fight1.xtx");
		GameData.headText = loadText("/data/other/head.xtx");
		loadText("/data/task/new.UFO");
		GameData.tieshiText = loadText("/data/other/xaiotieshi.UFO");
		loadText("/data/other/SMS_W.UFO");
	}
}

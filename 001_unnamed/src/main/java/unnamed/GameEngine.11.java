/*
 * Holds the game's running state and drives the stage menu, stage start-up and the mission
 * scripts. It also loads packed resource tables and builds per-mission conditions from them. A
 * stage begins with handleStageMenuKey, which leads to startStage, then prepareStage, and finally
 * enterStage. Missions work from loadTasks, which reads the condition rows, and initConditions,
 * which derives the main, timer and map constraints from them. During play, countCondition and
 * checkTaskComplete update and test progress. Tasks run through nextTask and startTask, which
 * queue hints and messages into the -1-terminated slots of hintQueue and messageQueue. These
 * methods share many fields rather than passing values, so conditions must be loaded before any
 * condition check runs.
 */
package unnamed;

import game.GameCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameEngine
{
    public byte gameMode = 0;
    private GameCanvas canvas;
    public int moveIndex = -1;
    public int posY = -1;
    public int posX = -1;
    public int lastIndex = -1;
    public short textSpeed = 0;
    public int cameraY;
    public int gold;
    public int frameCount = 0;
    private boolean taskStarted = false;
    private int[] stageSizes = {6, 6, 8, 8, 8, 10, 10, 10, 10, 14};
    /**
     * Ten rows, one per stage, read together with stagePositions at the same index.
     */
    public byte[][] stageItems = {{0}, {0}, {7}, {9}, {8}, {12}, {8}, {14}, {0, 13}, {0, 14}};
    public short[][] stagePositions = {{0}, {0}, {227, 346}, {500, 342}, {71, 289}, {75, 333}, {232, 347}, {164, 323},
            {77, 297, 442, 336}, {320, 287, 441, 342}};
    /**
     * Nine ascending values.
     */
    public short[] levelThresholds = {1, 6, 10, 15, 18, 20, 24, 28, 32};
    private int cursorGrade = 0;
    public boolean scrolledLeft = false;
    public boolean scrolledRight = false;
    private boolean eventFlag = false;
    private boolean gateFlag = false;
    private boolean exitFlag = false;
    private boolean bossFlag = false;
    /**
     * Three switch flags, all cleared by prepareStage whenever a stage is prepared.
     */
    private boolean[] switchFlags = {false, false, false};
    /**
     * Ten counters; slot 9 holds the rank that startStage lifts to at least 4 on stage 0 and that
     * mission completion raises step by step.
     */
    public int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private boolean tutorialShown = false;
    private boolean introHintShown = false;
    public byte[] animFrames = {1, 1, 1, 1, 1, 15, 15, 15, 15, 15};
    private boolean optionFlag = false;
    /**
     * Keeps counters[9] as it was before stage 0 raised it; mission 10 compares against this value
     * rather than counters[9].
     */
    private int savedRank = 0;
    public int score = 0;
    public byte musicId = 0;
    private boolean paused = false;
    private boolean selectingStage = false;
    private boolean redraw = false;
    public int cameraX = 0;
    public int bossHp = 0;
    public int mapId = 0;
    public int mapWidth;
    public int mapHeight;
    /**
     * Shared by every loader: each opens a resource into it, closes it and sets it back to null
     * once the body is read.
     */
    private InputStream input;
    public byte currentRank;
    private byte selectedItem;
    private boolean musicOn;
    private boolean effectsOn;
    public boolean gameOver;
    private boolean loaded;
    public byte menuIndex;
    public int scrollOffset;
    public int selectedStage;
    private int scrollDirection;
    /**
     * Per-page state written by updateScroll: 0 for pages before the selected one, 2 for the
     * selected one, 4 for pages after it.
     */
    public int[] stageStates;
    public boolean scrolling;
    public Actor player;
    public Actor ally;
    public Actor[] enemies;
    public boolean battleActive;
    public byte currentMessage;
    /**
     * A slot holding -1 is free; queueMessage fills the first free slot and clearMessages resets
     * every slot to -1.
     */
    private byte[] messageQueue;
    public byte currentHint;
    private byte[] hintQueue;
    public int playerHp;
    public int playerMaxHp;
    public short elapsed;
    public byte pendingEvent;
    private byte markY;
    private byte markX;
    private byte markMap;
    public byte[] inventory;
    public byte[] mapEventStates;
    /**
     * Flattened pairs taken from the type-11 conditions: value1 at even indexes and value2 at the
     * following odd index.
     */
    private short[] conditionPairs;
    private int pendingEnemies;
    public byte taskDialog;
    public int taskTimer;
    private int taskTick;
    public boolean confirmed;
    private boolean hasSave;
    public boolean confirmDialog;
    public int confirmChoice;
    private boolean choiceYes;
    public int characterId;
    private byte stageMenuStep;
    public int taskIndex;
    public byte taskStep;
    private byte taskType;
    private byte taskStepTimer;
    private byte taskMusic;
    private byte taskStepCount;
    private int taskCursor;
    private boolean tasksFinished;
    private byte[] hintTasks;
    private byte previousChapter;
    public byte chapter;
    public byte stageIndex;
    public byte stageMenuMode;
    private byte bonusLevel;
    private byte[] bonusTable;
    private byte bonusMaxed;
    private byte sceneId;
    private short startX;
    private short startY;
    private byte listTop;
    private byte visibleRows;
    private byte stageCounter;
    public byte taskResult;
    private short resultValue;
    private short targetValue;
    private int missionId;
    /**
     * Indexed by condition type, 0 to 18; -1 marks a type that the current mission does not use,
     * so countCondition ignores it.
     */
    public int[] conditionProgress;
    /**
     * Target value per condition type, normally the row's value1; type 17 takes value2 instead.
     */
    private int[] conditionTargets;
    public int mainCondition;
    public int mainConditionValue;
    public byte timerCondition;
    private byte conditionMap;
    public byte timerDirection;
    private byte escortState;
    /**
     * One row per mission condition, laid out as {type, value1, value2}.
     */
    public short[][] conditions;
    public byte onTargetMap;
    /**
     * Indexed by missionId; gives the count a type-1 condition must reach.
     */
    private byte[] requiredCounts;
    public byte noticeTimer;
    public byte noticeId;
    /**
     * Indexed by stageIndex; gives the entrance that enterStage receives when a stage starts from
     * the menu.
     */
    private byte[] stageEntrances;

    // Puts the player just inside the door described by the given area, facing into the room.
    private void placeAtDoor(short[] door) {
        switch (door[8]) {
            case 0:
                player.x = door[1];
                // Subtraction binds tighter than shift, so this is top plus half the height: with
                // door[2]=100 and door[4]=140, y = 100 + (40 >> 1) = 120.
                player.y = door[2] + (door[4] - door[2] >> 1);
                player.direction = 2;
                player.facing = 0;
                return;
            case 1:
                player.x = door[1] + (door[3] - door[1] >> 1);
                player.y = door[2];
                // Cases 1 and 3 set no facing, so the player keeps whatever facing they had; any
                // other side value leaves the player untouched.
                player.direction = 3;
                return;
            case 2:
                player.x = door[3];
                player.y = door[2] + (door[4] - door[2] >> 1);
                player.direction = 0;
                player.facing = 1;
                return;
            case 3:
                player.x = door[1] + (door[3] - door[1] >> 1);
                player.y = door[4];
                player.direction = 1;
                break;
            default:
                break;
        }
    }

    // Resource files start with a 4-byte total size, followed by a length-prefixed block.
    private byte[] loadBytes(String path) {
        byte[] header = new byte[4];
        byte[] result;
        try {
            input = getClass().getResourceAsStream(path);
            input.read(header);
            // The header counts its own 4 bytes, so the body is the total minus 4; the body itself
            // starts with an int that gives the element count.
            byte[] body = new byte[canvas.toInt(header) - 4];
            input.read(body);
            input.close();
            input = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new byte[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readByte();
            }
        } catch (IOException ex) {
            // On an IOException the caller receives null, and collectGarbage is skipped.
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    /**
     * Same container as loadBytes, except the body holds a row count followed by rows, each led by
     * a signed byte length, so one row holds at most 127 entries.
     */
    private byte[][] loadByteTable(String path) {
        byte[] header = new byte[4];
        byte[][] result;
        try {
            input = getClass().getResourceAsStream(path);
            input.read(header);
            byte[] body = new byte[canvas.toInt(header) - 4];
            input.read(body);
            input.close();
            input = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new byte[stream.readInt()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new byte[stream.readByte()];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = stream.readByte();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    /**
     * Same container as loadBytes, with a count followed by that many big-endian ints.
     */
    private int[] loadInts(String path) {
        byte[] header = new byte[4];
        int[] result;
        try {
            input = getClass().getResourceAsStream(path);
            input.read(header);
            byte[] body = new byte[canvas.toInt(header) - 4];
            input.read(body);
            input.close();
            input = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new int[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readInt();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    /**
     * Same container as loadBytes, with a count followed by that many big-endian shorts; the task
     * and condition tables come through here.
     */
    private short[] loadShorts(String path) {
        byte[] header = new byte[4];
        short[] result;
        try {
            input = getClass().getResourceAsStream(path);
            input.read(header);
            byte[] body = new byte[canvas.toInt(header) - 4];
            input.read(body);
            input.close();
            input = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new short[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readShort();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    /**
     * Rows of shorts, each led by a signed byte length, in the same container as loadByteTable.
     */
    private short[][] loadShortTable(String path) {
        byte[] header = new byte[4];
        short[][] result;
        try {
            input = getClass().getResourceAsStream(path);
            input.read(header);
            byte[] body = new byte[canvas.toInt(header) - 4];
            input.read(body);
            input.close();
            input = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            result = new short[stream.readInt()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new short[stream.readByte()];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = stream.readShort();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        canvas.collectGarbage();
        return result;
    }

    // Starts the task at the cursor and marks the list finished once the next entry belongs elsewhere.
    private void nextTask() {
        startTask(taskCursor);
        // Task entries are four shorts wide, so entry n starts at n << 2. Slot +1 holds the
        // mission plus one and slot +2 the map; with taskCursor 3 these are tasks[13] and
        // tasks[14].
        taskCursor++;
        if (taskCursor << 2 < GameData.tasks.length) {
            if (GameData.tasks[(taskCursor << 2) + 1] - 1 != missionId || GameData.tasks[(taskCursor << 2) + 2] != mapId) {
                tasksFinished = true;
                return;
            }
        } else {
            tasksFinished = true;
        }
    }

    /**
     * Sets up a task from its four-short entry and its taskSteps row, then switches into the task
     * state through setState(28, 2).
     */
    private void startTask(int index) {
        taskIndex = index;
        taskType = (byte) GameData.tasks[taskIndex << 2];
        taskStep = 0;
        taskStepTimer = 0;
        taskStepCount = (byte) GameData.taskSteps[taskIndex].length;
        taskMusic = musicId;
        for (int i = 0; i < hintTasks.length; i++) {
            // Each slot of hintTasks names the task that triggers hint i; slot 2 is never queued
            // from here.
            if (i != 2 && taskIndex == hintTasks[i]) {
                queueHint(i);
            }
        }
        // These intro messages are queued once only, on task 5 in chapter 0, because
        // introHintShown stays set afterwards.
        if (taskIndex == 5 && chapter == 0 && !introHintShown) {
            queueMessage(22);
            queueMessage(23);
            introHintShown = true;
        }
        if (taskIndex == 76) {
            queueMessage(29);
        }
        // Tasks 54 and 73 always use music 34. Other type-4 tasks use 22, and every remaining task
        // keeps the music that was playing.
        if (taskIndex != 54 && taskIndex != 73) {
            if (taskType == 4) {
                taskMusic = 22;
            }
        } else {
            taskMusic = 34;
        }
        taskTimer = 0;
        taskTick = 0;
        taskStarted = true;
        setState(28, 2);
    }

    /**
     * True only on the final step of a type-4 task; every other task type returns false.
     */
    private boolean isLastStep() {
        if (taskType == 4 && taskStep == taskStepCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * Fills the array in place, so the caller's array length decides how many values are read.
     */
    private static void readBytes(DataInputStream stream, byte[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readByte();
        }
    }

    private static void readInts(DataInputStream stream, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
    }

    private static void writeBytes(DataOutputStream stream, byte[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            stream.writeByte(values[i]);
        }
    }

    /**
     * Unlike writeBytes, this catches and prints an IOException instead of passing it to the
     * caller, so a failed write goes unnoticed by the save code.
     */
    private static void writeInts(DataOutputStream stream, int[] values) {
        try {
            for (int i = 0; i < values.length; i++) {
                stream.writeInt(values[i]);
            }
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static void fill(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    // Puts the hint into the first free slot unless it repeats the previous entry.
    private void queueHint(int hint) {
        int i = 0;
        while (i < hintQueue.length) {
            if (hintQueue[i] >= 0) {
                i++;
                continue;
            }
            // An empty queue always takes the hint. After that a hint is stored only if it differs
            // from the last queued one, so with {3,-1,-1} a 3 is dropped while a 4 lands in slot
            // 1.
            if (i == 0) {
                hintQueue[i] = (byte) hint;
                return;
            }
            if (i > 0 && hintQueue[i - 1] != hint) {
                hintQueue[i] = (byte) hint;
                return;
            }
            // A repeat of the last entry stops the scan, and a full queue ends the loop, so the
            // hint is lost in both cases.
            break;
        }
    }

    // Puts the message into the first free slot unless it repeats the previous entry.
    private void queueMessage(int message) {
        int i = 0;
        while (i < messageQueue.length) {
            // Values are stored as bytes and any negative slot counts as free, so a message id
            // above 127 would wrap and read as empty.
            if (messageQueue[i] >= 0) {
                i++;
                continue;
            }
            if (i == 0) {
                messageQueue[i] = (byte) message;
                return;
            }
            if (i > 0 && messageQueue[i - 1] != message) {
                messageQueue[i] = (byte) message;
                return;
            }
            break;
        }
    }

    /**
     * Every slot goes back to the free marker -1, and the hint being shown is cleared too.
     */
    private void clearHints() {
        for (int i = 0; i < hintQueue.length; i++) {
            hintQueue[i] = -1;
        }
        currentHint = -1;
    }

    private void clearMessages() {
        for (int i = 0; i < messageQueue.length; i++) {
            messageQueue[i] = -1;
        }
        currentMessage = -1;
    }

    // Slides the stage list towards the selected page, then updates each page's state.
    private void updateScroll(int step) {
        if (scrolling) {
            if (scrollOffset != this.selectedStage * -150) {
                scrollOffset += step * 30;
                return;
            }
            scrolling = false;
            int page = this.selectedStage;
            for (int i = 0; i < stageStates.length; i++) {
                if (i < page) {
                    stageStates[i] = 0;
                }
                if (i == page) {
                    stageStates[i] = 2;
                }
                if (i > page) {
                    stageStates[i] = 4;
                }
            }
        }
    }

    private void handleStageMenuKey(int key) {
        // While the confirm dialog is open, 0 and 1 toggle the choice and 4 or 5 apply it. Key 6
        // closes the dialog without applying anything, and any other key leaves it open.
        if (confirmDialog) {
            switch (key) {
                case 0:
                case 1:
                    confirmChoice = confirmChoice == 0 ? 1 : 0;
                    return;
                case 4:
                case 5:
                    // Choice 0 means no and any other value means yes; applyChoice reads the
                    // result from choiceYes.
                    if (confirmChoice == 0) {
                        choiceYes = false;
                        applyChoice();
                        break;
                    }
                    choiceYes = true;
                    applyChoice();
                    break;
                case 6:
                    break;
                default:
                    return;
            }
            confirmDialog = false;
            return;
        }
        if (stageMenuMode == 0) {
            // Input is ignored until updateScroll has finished the current slide, so selectedStage
            // cannot move again mid-scroll.
            if (scrolling) {
                return;
            }
            switch (key) {
                case 0:
                case 1:
                    return;
                case 2:
                    // selectedStage stops at 0 and at 9, while stageIndex wraps around
                    // GameData.stages.length; both move on every accepted press.
                    if (selectedStage == 0) {
                        return;
                    }
                    scrolledLeft = true;
                    if (--stageIndex < 0) {
                        stageIndex = (byte) (GameData.stages.length - 1);
                        // listTop keeps stageIndex inside the window of visibleRows rows. After
                        // wrapping to the last stage, the window shows the final visibleRows
                        // stages.
                        listTop = (byte) (GameData.stages.length - visibleRows);
                    } else if (listTop > stageIndex) {
                        listTop = stageIndex;
                    }
                    scrollDirection = 1;
                    scrolling = true;
                    selectedStage--;
                    return;
                case 3:
                    if (selectedStage == 9) {
                        return;
                    }
                    scrolledRight = true;
                    if (++stageIndex >= GameData.stages.length) {
                        stageIndex = 0;
                        listTop = 0;
                    } else if (listTop < stageIndex - visibleRows + 1) {
                        listTop = (byte) (stageIndex - visibleRows + 1);
                    }
                    scrollDirection = -1;
                    scrolling = true;
                    selectedStage++;
                    return;
                case 4:
                case 5:
                    // Without a save there is nothing to confirm, so the choice is applied at once
                    // as no.
                    if (!hasSave) {
                        choiceYes = false;
                        applyChoice();
                        return;
                    }
                    confirmDialog = true;
                    return;
                case 6:
                    {
                        GameData.screenBuffer = null;
                        setState(4, 2);
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 4:
            case 5:
                // The first confirm press only sets confirmed; a second press leaves the menu and
                // starts the stage at that stage's entrance.
                if (!confirmed) {
                    confirmed = true;
                    return;
                }
                selectingStage = false;
                startStage();
                enterStage(stageEntrances[stageIndex]);
                stageMenuStep = 0;
                return;
            case 6:
                stageMenuMode = 0;
                break;
            default:
                break;
        }
    }

    private void startStage() {
        // Clamps bonusLevel to the last table index and records whether it was clamped. With a
        // table of length 5, bonusLevel 6 becomes 4 and bonusMaxed becomes 1.
        if (bonusLevel >= bonusTable.length - 1) {
            bonusMaxed = 1;
            bonusLevel = (byte) (bonusTable.length - 1);
        } else {
            bonusMaxed = 0;
        }
        stageCounter = 0;
        prepareStage(stageIndex);
        elapsed = 0;
        tasksFinished = false;
        // Stage 0 remembers the chapter and moves any chapter below 9 to 8. It then raises the
        // rank in counters[9] to at least 4, keeping the old value in savedRank, and refills
        // health.
        if (stageIndex == 0) {
            previousChapter = chapter;
            if (chapter < 9) {
                chapter = 8;
            }
            savedRank = counters[9];
            counters[9] = savedRank < 4 ? 4 : savedRank;
            playerHp = playerMaxHp;
            currentRank = (byte) counters[9];
        }
        // Inventory slot 2 set to 1 forces chapter 9, overriding the stage-0 adjustment above.
        if (inventory[2] == 1) {
            chapter = 9;
        }
        resetView();
        player.setCharacter(characterId);
        // The linked actor is placed at the player's position before that position is overwritten
        // with the start coordinates below.
        placeActor(player.linked, player.x, player.y, 0);
        player.frame = 0;
        // Slots 7 and 8 of startInfo give the start position and slot 9 the facing; the position
        // is also kept in startX and startY.
        startX = GameData.startInfo[7];
        startY = GameData.startInfo[8];
        player.x = GameData.startInfo[7];
        player.y = GameData.startInfo[8];
        player.facing = (byte) GameData.startInfo[9];
        selectedItem = -1;
    }

    private void prepareStage(int stage) {
        loadMap(stage + 1);
        if (stage != 10) {
            // Map events take 16 entries each, so the state array has one byte per event. Stage 10
            // always gets three states.
            mapEventStates = new byte[GameData.mapEvents.length / 16];
        } else {
            mapEventStates = new byte[3];
        }
        resetView();
        eventFlag = false;
        gateFlag = false;
        bossFlag = false;
        switchFlags[0] = false;
        switchFlags[1] = false;
        switchFlags[2] = false;
        exitFlag = false;
        initScene(sceneId);
    }

    /**
     * Leaves the task through setState(22, 2), queues message 10 only when the result is 1, and
     * clears the task dialog.
     */
    private void closeTask() {
        setState(22, 2);
        if (taskResult == 1) {
            queueMessage(10);
        }
        taskDialog = -1;
    }

    // Loads the conditions of the current mission from the task tables.
    private void loadTasks() {
        tasksFinished = false;
        // Both progress arrays are dropped and rebuilt at 19 entries, one per condition type, with
        // every type starting as unused (-1).
        taskCursor = -1;
        short[] taskTable = loadShorts("/data/task/task.data");
        short[] conditionTable = loadShorts("/data/task/condition.data");
        conditionProgress = null;
        conditionTargets = null;
        conditionProgress = new int[19];
        conditionTargets = new int[19];
        fill(conditionProgress, -1);
        conditions = null;
        // Each mission has a four-short entry in the task table: slot +1 gives the first condition
        // row and slot +2 the row count. Example: first 5 with count 2 copies
        // conditionTable[15..20] into two rows.
        conditions = new short[taskTable[(missionId << 2) + 2]][3];
        short first = taskTable[(missionId << 2) + 1];
        for (int i = 0; i < conditions.length; i++) {
            for (int j = 0; j < conditions[i].length; j++) {
                conditions[i][j] = conditionTable[(first + i) * 3 + j];
            }
        }
        initConditions();
        canvas.collectGarbage();
    }

    /**
     * Derives map, marker, escort, pair and timer settings from the condition rows, so conditions
     * must already hold at least one row.
     */
    private void initConditions() {
        mainCondition = -1;
        mainConditionValue = -1;
        timerCondition = -1;
        conditionMap = -1;
        timerDirection = 0;
        escortState = -1;
        markMap = -1;
        markY = -1;
        markX = -1;
        int pairCount = 0;
        for (int i = 0; i < conditions.length; i++) {
            // A type that appears in more than one row keeps the value1 target of the last row.
            conditionProgress[conditions[i][0]] = 0;
            conditionTargets[conditions[i][0]] = conditions[i][1];
            // Type 4 with value2 0 binds the whole mission to the map in value1; countCondition
            // then ignores events on other maps.
            if (conditions[i][0] == 4 && conditions[i][2] == 0) {
                conditionMap = (byte) conditions[i][1];
            }
            if (conditions[i][0] == 11) {
                pairCount++;
            }
            if (conditions[i][0] == 12) {
                escortState = 0;
            }
            if (conditions[i][0] == 14) {
                GameData.mapFlags[conditions[i][1]][conditions[i][2]][0] = 0;
            }
            if (conditions[i][0] == 9) {
                markMap = (byte) conditions[i][1];
                // For type 9, value1 is the map and value2 indexes the markX and markY tables.
                markX = GameData.markX[conditions[i][2]];
                markY = GameData.markY[conditions[i][2]];
            }
            if (conditions[i][0] == 17) {
                conditionTargets[conditions[i][0]] = conditions[i][2];
            }
        }
        // The array is sized only after counting, at two shorts per type-11 row, and then filled
        // in row order.
        conditionPairs = new short[pairCount << 1];
        int pair = 0;
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i][0] == 11) {
                conditionPairs[pair << 1] = conditions[i][1];
                conditionPairs[(pair << 1) + 1] = conditions[i][2];
                pair++;
            }
        }
        // Only the first condition row can become the main condition, and only if its type is one
        // of the listed types.
        short firstType = conditions[0][0];
        // condition types that count towards a main goal
        byte[] mainTypes = {1, 2, 3, 5, 6, 8, 10, 15};
        int i = 0;
        byte found;
        while (true) {
            if (i >= mainTypes.length) {
                found = -1;
                break;
            }
            if (firstType == mainTypes[i]) {
                found = (byte) i;
                break;
            }
            i++;
        }
        if (found >= 0) {
            mainCondition = conditions[0][0];
            mainConditionValue = conditions[0][2];
        }
        if (conditions[0][0] == 13) {
            timerCondition = 0;
        }
        // A timer in row 1 overrides one in row 0. A value1 of 1 makes the timer count down, and
        // value2 becomes its starting value in conditionProgress[13].
        if (conditions.length >= 2 && conditions[1][0] == 13) {
            timerCondition = 1;
        }
        if (timerCondition >= 0) {
            if (conditions[timerCondition][1] == 1) {
                timerDirection = -1;
            }
            conditionProgress[13] = conditions[timerCondition][2];
        }
    }

    /**
     * Returns true and adds one to the progress count only when the type is in use, the target
     * matches, and the mission has no map binding or the current map is the bound one. Example:
     * with a type-3 target of 7, countCondition(3, 7) counts while countCondition(3, 8) does not.
     */
    private boolean countCondition(int type, int target) {
        if (conditionMap >= 0 && conditionMap != mapId) {
            return false;
        }
        if (conditionProgress[type] >= 0 && target == conditionTargets[type]) {
            conditionProgress[type]++;
            return true;
        }
        return false;
    }

    private void checkTaskComplete() {
        // Only types 0 and 1 are tested here, and only the result for the first row decides
        // completion.
        byte[] done = new byte[conditions.length];
        onTargetMap = 0;
        for (int i = 0; i < conditions.length; i++) {
            switch (conditions[i][0]) {
                case 0:
                    {
                        // onTargetMap reports whether the player is on the mission's map, and it
                        // is reset to 0 once the clear is met.
                        if (conditionMap == mapId) {
                            onTargetMap = 1;
                        } else {
                            onTargetMap = 0;
                        }
                        // cleared once no hostile enemy is left standing
                        boolean cleared = true;
                        if (this.enemies != null) {
                            for (int j = 0; j < enemies.length; j++) {
                                if (enemies[j].health > 0 && enemies[j].hostile) {
                                    cleared = false;
                                    break;
                                }
                            }
                        }
                        // Spawns still pending keep the condition open even when every enemy on
                        // screen is down.
                        if (cleared && pendingEnemies <= 0) {
                            done[i] = 1;
                            onTargetMap = 0;
                        }
                        break;
                    }
                case 1:
                    // Type 1 completes on the map named in value2, once the count reaches
                    // requiredCounts[missionId].
                    if (conditions[i][2] == mapId && missionId != -1 && conditionProgress[conditions[i][0]] >= requiredCounts[missionId]) {
                        done[i] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        // Missions 3 and 7 never finish here. Any other finished mission records result 2, fires
        // event 15, and sets every enemy's actionTimer to -1.
        if (done[0] > 0 && missionId != 3 && missionId != 7) {
            taskResult = 2;
            resultValue = targetValue;
            pendingEnemies = 0;
            battleActive = false;
            triggerEvent(15);
            pendingEvent = 15;
            for (int i = 0; i < this.enemies.length; i++) {
                this.enemies[i].actionTimer = -1;
            }
            // Missions 2, 4, 6 and 8 each raise counters[9] to 1, 2, 3 and 4 only if it is lower.
            // Each also creates a fresh ally and plays the matching cutscene, 4 to 7.
            if (missionId == 2 && counters[9] < 1) {
                counters[9] = 1;
                ally = new Actor();
                ally.spawn(0, 0, 0, 100, 150, 0, -1);
                startCutscene(4);
            }
            if (missionId == 4 && counters[9] < 2) {
                counters[9] = 2;
                ally = new Actor();
                ally.spawn(0, 0, 0, 100, 150, 0, -1);
                startCutscene(5);
            }
            if (missionId == 6 && counters[9] < 3) {
                counters[9] = 3;
                ally = new Actor();
                ally.spawn(0, 0, 0, 100, 150, 0, -1);
                startCutscene(6);
            }
            if (missionId == 8 && counters[9] < 4) {
                counters[9] = 4;
                ally = new Actor();
                ally.spawn(0, 0, 0, 100, 150, 0, -1);
                startCutscene(7);
            }
            // Mission 10 tests savedRank rather than counters[9] and sets both to 5.
            if (missionId == 10 && savedRank < 5) {
                counters[9] = 5;
                savedRank = 5;
                ally = new Actor();
                ally.spawn(0, 0, 0, 100, 150, 0, -1);
                startCutscene(8);
            }
            System.out.println("ok");
        }
    }

    /**
     * Heals only when the player's state is not 2 and its actionTimer is positive, clamping to the
     * maximum: 95 + 10 with a maximum of 100 gives 100.
     */
    private void regenHealth(int amount) {
        if (player.state != 2 && player.actionTimer > 0) {
            playerHp += amount;
            if (playerHp > playerMaxHp) {
                playerHp = playerMaxHp;
            }
        }
    }

    /**
     * Replaces any notice already showing and restarts its timer at 40.
     */
    private void showNotice(int notice) {
        noticeId = (byte) notice;
        noticeTimer = 40;
    }
}

/*
 * Keeps the player's progress in a device record store, loads binary resource files into the
 * static tables of GameData, and derives combat numbers from those tables. The save path runs
 * initSaveStore then writeSaveData, and both reopen the same named store, so record 1 always holds
 * one snapshot of the fields. Resource loaders share the resourceStream field; each reads a 4-byte
 * big-endian length that counts the header itself, then pulls the remaining bytes into memory and
 * parses shorts from them. loadLevel2 fills npcTable and the map tables that recalcStats later
 * reads to price each enemy fight, and allocateNpcArrays must run before loadNpcData fills a slot.
 */
package unnamed;

import game.GameCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * Main game engine class containing the core game logic and state management.
 */
public final class GameEngine {

    public byte screenMode = 0;
    private GameCanvas gameCanvas;
    /**
     * Starts at -1, as do the three index fields below it, and no code here changes them.
     */
    public int selectedIndex = -1;
    public int targetIndex = -1;
    public int pendingIndex = -1;
    public int lastIndex = -1;

    /** Random number generator */
    private static Random random = null;

    public boolean initialized = false;
    public int cameraY;

    public int tickCount = 0;
    private byte[] storyFlags = {0, 0, 0, 0};
    /**
     * Rows 0 and 1 hold a single zero, and the other rows hold two or four values each.
     */
    public short[][] markerPositions = {
        {0},
        {0},
        {227, 346},
        {500, 342},
        {71, 289},
        {75, 333},
        {232, 347},
        {164, 323},
        {77, 297, 442, 336},
        {320, 287, 441, 342}
    };
    private boolean paused = false;
    private boolean soundEnabled = true;
    private boolean vibrationEnabled = false;
    private boolean menuVisible = false;
    private boolean dialogVisible = false;
    private boolean shopVisible = false;
    private boolean mapVisible = false;
    private boolean helpVisible = false;
    /**
     * Counters indexed by upgrade kind. recalcStats reads slots 3 to 8, and slot 8 adds to health,
     * attack and defense at once. The whole array is written to the save record.
     */
    public int[] upgradeCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte upgradePoints = 0;
    private boolean hiddenStageOpen = false;
    private boolean extraModeOpen = false;
    private boolean galleryOpen = false;
    private boolean endingReached = false;
    public int frameCounter = 0;
    /**
     * Amount gained per upgrade count, read by recalcStats: health 10 per upgradeCounts[3], attack
     * 1 per [4], defense 5 per [5], crit 1 per [6], luck 2 per [7].
     */
    private short[] upgradeSteps = {10, 1, 5, 1, 2};
    public byte currentStage = 0;
    private byte stageTheme = 0;
    public byte stageThemeResource = 0;

    /**
     * Shared by every resource loader below and set back to null after each read, so only one load
     * can be in progress at a time.
     */
    private InputStream resourceStream;
    private RecordStore recordStore;
    private boolean tutorialDone;
    private boolean fading;
    public byte fadeLevel;
    private byte fadeTarget;
    /**
     * Number of shorts per cell when loadLevel2 sizes cellMap from the map file's count.
     */
    private byte cellFieldCount;
    /**
     * Width of each cellRows entry read by loadLevel2.
     */
    private byte rowFieldCount;
    public int luck;
    /**
     * Derived from luck in recalcStats as luck*4/100, so a luck of 50 gives 2.
     */
    private int luckFourPercent;
    /**
     * Derived as luck/10, so a luck of 50 gives 5.
     */
    private int luckTenth;
    /**
     * Derived as luck*6/1000 with integer division, so a luck of 50 gives 0 and it first reaches 1
     * at 167.
     */
    private int luckSixPerMille;
    private boolean stageCleared;
    private boolean secretFound;
    private boolean finalStageMode;
    private boolean bossDefeated;
    private byte pendingMenu;
    /**
     * Per-enemy tables filled by recalcStats from 1-based npcTable rows; slot 0 is never written
     * there.
     */
    private int[] damageTaken;
    private int[] enemyHealth;
    public int attack;
    public int defense;
    public int health;
    public int critBonus;
    private int[] damageDealt;
    private int[] critDamageDealt;
    private int[] enemyExperience;
    public byte weaponIndex;
    private byte armorIndex;
    public byte accessoryIndex;
    public byte level;
    public int experience;
    public int[] itemCounts;
    private byte[] skillLevels;
    /**
     * Experience total needed to leave the current level, taken from column 3 of the level's
     * levelStats row.
     */
    private int nextLevelExperience;
    public int levelExperienceSpan;
    public int previousLevelExperience;
    private byte ammoMax;
    private int[] questProgress;
    public int[] equipment;

    /**
     * On first run the store is empty, so a 1-byte placeholder record is added to create record id
     * 1, which writeSaveData then overwrites with setRecord. Otherwise the saved progress is read
     * back. writeSaveData opens the store again while it is already open here; in MIDP an open
     * store is closed only after as many closeRecordStore calls as opens, so the close in each
     * finally block balances its own open.
     */
    private void initSaveStore() {
        try {
            recordStore = RecordStore.openRecordStore("mengjiang5", true);
            if (recordStore.getNumRecords() <= 0) {
                byte[] data = new byte[1];
                data[0] = 0;
                recordStore.addRecord(data, 0, data.length);
                loadDefaults();
                writeSaveData();
            } else {
                loadProgress();
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("rms_Init_Record have error.").append(ex.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Encodes the progress fields in a fixed order into record 1, so the reader of this record
     * must consume them in exactly this order and with these widths. Record 1 must already exist,
     * which initSaveStore ensures on first run.
     */
    private void writeSaveData() {
        try {
            recordStore = RecordStore.openRecordStore("mengjiang5", true);
            DataOutputStream dos = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            try {
                dos.writeByte(weaponIndex);
                dos.writeByte(armorIndex);
                dos.writeByte(accessoryIndex);
                dos.writeByte(level);
                dos.writeInt(experience);
                writeInts(dos, itemCounts);
                writeInts(dos, questProgress);
                writeInts(dos, equipment);
                writeBytes(dos, skillLevels);
                writeInts(dos, upgradeCounts);
                dos.writeByte(upgradePoints);
                dos.writeBoolean(tutorialDone);
                dos.writeInt(luck);
                writeBytes(dos, storyFlags);
                dos.writeBoolean(hiddenStageOpen);
                dos.writeBoolean(extraModeOpen);
                dos.writeBoolean(galleryOpen);
                dos.writeBoolean(endingReached);
                dos.writeBoolean(secretFound);
                dos.writeBoolean(bossDefeated);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            byte[] buffer = baos.toByteArray();
            // Replaces the whole record, so the stored size always matches the newest encoding.
            recordStore.setRecord(1, buffer, 0, buffer.length);
            dos.close();
            baos.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("rms_Write_RMS have error.").append(e.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    private static int nextRandomValue() {
        return abs(random.nextInt());
    }

    /**
     * Gives a value from min to min+range-1 when nextRandomValue is not negative; for example min
     * 5 and range 3 give 5, 6 or 7. A range of zero throws ArithmeticException from the modulo.
     */
    public static int randomInRange(int min, int range) {
        return min + nextRandomValue() % range;
    }

    /**
     * Reads a whole resource in 10 KB chunks, decodes it as UTF-8 and splits it into lines. A
     * missing resource or a read error leaves the text empty, which yields a single empty string.
     */
    private String[] readTextLines(String filename) {
        String text = "";
        byte[] buffer = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        buffer = new byte[10240];
        try {
            InputStream in;
            int bytesRead;
            if ((in = getClass().getResourceAsStream(filename)) != null) {
                while ((bytesRead = in.read(buffer)) > 0) {
                    dos.write(buffer, 0, bytesRead);
                }
                byte[] allBytes = baos.toByteArray();
                text = new String(allBytes, "UTF-8");
                in.close();
            }
            dos.close();
            baos.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("getTextByUTF Error:").append(e.toString()).toString());
        }
        // Lines are expected to end in "\r\n": the character before each newline is dropped.
        Vector lines = new Vector();
        int pos = 0;
        int nextPos;
        // The search starts at index 1 and each later one starts just past the previous newline.
        // Because pos is set to the newline itself, every line after the first begins with '\n',
        // which the loop below strips. For "ab\r\ncd" the first cut is "ab", and the tail "\ncd"
        // becomes "cd".
        for (nextPos = text.indexOf("\n", 1); nextPos != -1; nextPos = text.indexOf("\n", pos + 1)) {
            lines.addElement(text.substring(pos, nextPos - 1));
            pos = nextPos;
        }
        lines.addElement(text.substring(pos, text.length()));
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
            if (result[i].length() != 0 && result[i].charAt(0) == '\n') {
                result[i] = result[i].substring(1);
            }
        }
        return result;
    }

    /**
     * Stores 4 in pendingMenu and then changes the state through setState(19, 2).
     */
    private void showMainMenu() {
        pendingMenu = 4;
        setState(19, 2);
    }

    /**
     * Makes the six parallel NPC tables with count empty slots. Calling it again discards every
     * NPC already loaded, and loadNpcData needs an index below count.
     */
    private static void allocateNpcArrays(int count) {
        GameData.npcModules = new short[count][];
        GameData.npcFrames = new short[count][];
        GameData.npcFrameParts = new short[count][];
        GameData.npcFrameSequence = new short[count][];
        GameData.npcActions = new short[count][];
        GameData.npcActionFrames = new short[count][];
    }

    /**
     * Fills one slot of the six parallel NPC tables from a .data resource. Type 0 names the file
     * from npcNamesA and keeps index. Types 1 and 2 always load into slot 0, so they overwrite
     * each other and any type-0 NPC stored there. If the file cannot be opened or read, the method
     * returns with the slot unchanged.
     */
    public final void loadNpcData(int index, int type) {
        byte[] buffer = new byte[4];
        int fileLength = 0;
        DataInputStream fileDis;
        try {
            if (type == 0) {
                resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/data/npc/").append(GameData.npcNamesA[index]).append(".data").toString());
            } else if (type == 1) {
                resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/data/npc/").append(GameData.npcNamesB[index]).append(".data").toString());
                index = 0;
            } else if (type == 2) {
                resourceStream = getClass().getResourceAsStream("/data/npc/fengmian_move.data");
                index = 0;
            }
            resourceStream.read(buffer);
            fileLength = gameCanvas.readInt(buffer);
            // The stored length includes the 4 header bytes already consumed, so only the rest is
            // read as the body.
            byte[] fileData = new byte[fileLength - 4];
            resourceStream.read(fileData);
            resourceStream.close();
            resourceStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Section counts in NPC files are stored negated. For example, a stored -3 means 3
            // modules and therefore 12 shorts, since each module takes 4 shorts.
            int count = -fileDis.readShort();
            GameData.npcModules[index] = new short[count << 2];
            for (int i = 0; i < GameData.npcModules[index].length; i++) {
                GameData.npcModules[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            GameData.npcFrames[index] = new short[count << 2];
            for (int i = 0; i < GameData.npcFrames[index].length; i++) {
                GameData.npcFrames[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            // Frame parts take 5 shorts each, actions 2, and the sequence and action-frame
            // sections 1 each. A parse error stops at that section and leaves the later tables for
            // this slot as they were.
            GameData.npcFrameParts[index] = new short[count * 5];
            for (int i = 0; i < GameData.npcFrameParts[index].length; i++) {
                GameData.npcFrameParts[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            GameData.npcFrameSequence[index] = new short[count];
            for (int i = 0; i < GameData.npcFrameSequence[index].length; i++) {
                GameData.npcFrameSequence[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            GameData.npcActions[index] = new short[count << 1];
            for (int i = 0; i < GameData.npcActions[index].length; i++) {
                GameData.npcActions[index][i] = fileDis.readShort();
            }
            count = -fileDis.readShort();
            GameData.npcActionFrames[index] = new short[count];
            for (int i = 0; i < GameData.npcActionFrames[index].length; i++) {
                GameData.npcActionFrames[index][i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Reads the numbered resource "/data/other/m<mapIndex>.data" into rows of four shorts. It
     * returns null if the file can't be opened, and a partly filled array if parsing stops early.
     */
    public final short[][] loadOtherMap(int mapIndex) {
        byte[] buffer = new byte[4];
        int fileLength = 0;
        DataInputStream fileDis;
        try {
            resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/data/other/m").append(mapIndex).append(".data").toString());
            resourceStream.read(buffer);
            fileLength = gameCanvas.readInt(buffer);
            byte[] fileData = new byte[fileLength - 4];
            resourceStream.read(fileData);
            resourceStream.close();
            resourceStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        short[][] result = null;
        try {
            // The row count is stored negated, like the NPC section counts.
            result = new short[-fileDis.readShort()][4];
            for (int i = 0; i < result.length; i++) {
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = fileDis.readShort();
                }
            }
        } catch (IOException e) {}
        gameCanvas.collectGarbage();
        return result;
    }

    /**
     * The file's two sections each start with a positive int count followed by that many shorts.
     * miniMapA is cleared first, so a failed open leaves it null while miniMapB keeps its earlier
     * contents.
     */
    private void loadMiniMap() {
        byte[] buffer = new byte[4];
        GameData.miniMapA = null;
        DataInputStream fileDis;
        try {
            resourceStream = getClass().getResourceAsStream("/data/other/xiaoditu.data");
            resourceStream.read(buffer);
            DataInputStream bufferDis = new DataInputStream(new ByteArrayInputStream(buffer));
            int fileLength = bufferDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            resourceStream.read(fileData);
            resourceStream.close();
            resourceStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            resourceStream = null;
            return;
        }
        try {
            int count = fileDis.readInt();
            GameData.miniMapA = new short[count];
            for (int i = 0; i < GameData.miniMapA.length; i++) {
                GameData.miniMapA[i] = fileDis.readShort();
            }
            count = fileDis.readInt();
            GameData.miniMapB = new short[count];
            for (int i = 0; i < GameData.miniMapB.length; i++) {
                GameData.miniMapB[i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Uses the same two-section layout as loadMiniMap. bailianjiA is nulled before the read, so a
     * failed open leaves it null.
     */
    private void loadPanelData() {
        byte[] buffer = new byte[4];
        GameData.bailianjiA = null;
        DataInputStream fileDis;
        try {
            resourceStream = getClass().getResourceAsStream("/data/other/bailianji.data");
            resourceStream.read(buffer);
            DataInputStream bufferDis = new DataInputStream(new ByteArrayInputStream(buffer));
            int fileLength = bufferDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            resourceStream.read(fileData);
            resourceStream.close();
            resourceStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            resourceStream = null;
            return;
        }
        try {
            int count = fileDis.readInt();
            GameData.bailianjiA = new short[count];
            for (int i = 0; i < GameData.bailianjiA.length; i++) {
                GameData.bailianjiA[i] = fileDis.readShort();
            }
            count = fileDis.readInt();
            GameData.bailianjiB = new short[count];
            for (int i = 0; i < GameData.bailianjiB.length; i++) {
                GameData.bailianjiB[i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Uses the same two-section layout. finalWeaponsA is nulled before the read and stays null if
     * the file cannot be opened.
     */
    private void loadFinalWeapons() {
        byte[] buffer = new byte[4];
        GameData.finalWeaponsA = null;
        DataInputStream fileDis;
        try {
            resourceStream = getClass().getResourceAsStream("/data/other/zuizhongwuqi.data");
            resourceStream.read(buffer);
            DataInputStream bufferDis = new DataInputStream(new ByteArrayInputStream(buffer));
            int fileLength = bufferDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            resourceStream.read(fileData);
            resourceStream.close();
            resourceStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            resourceStream = null;
            return;
        }
        try {
            int count = fileDis.readInt();
            GameData.finalWeaponsA = new short[count];
            for (int i = 0; i < GameData.finalWeaponsA.length; i++) {
                GameData.finalWeaponsA[i] = fileDis.readShort();
            }
            count = fileDis.readInt();
            GameData.finalWeaponsB = new short[count];
            for (int i = 0; i < GameData.finalWeaponsB.length; i++) {
                GameData.finalWeaponsB[i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Uses the same two-section layout for the fengmian tables, and fengmianA stays null if the
     * open fails.
     */
    private void loadCoverImages() {
        byte[] buffer = new byte[4];
        GameData.fengmianA = null;
        DataInputStream fileDis;
        try {
            resourceStream = getClass().getResourceAsStream("/data/other/fengmian.data");
            resourceStream.read(buffer);
            DataInputStream bufferDis = new DataInputStream(new ByteArrayInputStream(buffer));
            int fileLength = bufferDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            resourceStream.read(fileData);
            resourceStream.close();
            resourceStream = null;
            fileDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception e) {
            e.printStackTrace();
            resourceStream = null;
            return;
        }
        try {
            int count = fileDis.readInt();
            GameData.fengmianA = new short[count];
            for (int i = 0; i < GameData.fengmianA.length; i++) {
                GameData.fengmianA[i] = fileDis.readShort();
            }
            count = fileDis.readInt();
            GameData.fengmianB = new short[count];
            for (int i = 0; i < GameData.fengmianB.length; i++) {
                GameData.fengmianB[i] = fileDis.readShort();
            }
        } catch (IOException e) {}
    }

    /**
     * Called once per tick, it moves fadeLevel one unit toward fadeTarget. Fading ends on the
     * first call after they match, so a fade from 0 to 3 takes four calls.
     */
    private void stepFade() {
        if (fading) {
            if (fadeLevel > fadeTarget) {
                fadeLevel--;
            } else if (fadeLevel < fadeTarget) {
                fadeLevel++;
            } else {
                fading = false;
            }
        }
    }

    /**
     * Every fade starts from level 0. A value of 0 leaves fading off, so stepFade does nothing
     * until the next start.
     */
    private void startFade(int unused, int value) {
        fadeLevel = 0;
        fadeTarget = (byte) value;
        fading = 0 != value;
    }

    /**
     * Rebuilds the player's stats as base plus level row plus weapon bonus plus upgrades, then
     * fills the per-enemy damage tables. It requires levelStats, itemBonuses and npcTable to be
     * loaded, and the enemy arrays to be sized already.
     */
    private void recalcStats() {
        attack = GameData.baseStats[1];
        defense = GameData.baseStats[2];
        health = GameData.baseStats[0];
        critBonus = GameData.baseStats[3];
        // levelStats rows are levelStatCols wide: column 0 adds attack, 1 defense, 2 health and 3
        // is the experience threshold. Only the weapon's itemBonuses row adds attack (column 1)
        // and health (column 2).
        attack += GameData.levelStats[level * GameData.levelStatCols]
                  + GameData.itemBonuses[weaponIndex * GameData.itemBonusCols + 1]
                  + upgradeCounts[4] * upgradeSteps[1]
                  + upgradeCounts[8] * upgradeSteps[1];
        defense += GameData.levelStats[level * GameData.levelStatCols + 1]
                  + upgradeCounts[5] * upgradeSteps[2]
                  + upgradeCounts[8] * upgradeSteps[2];
        health += GameData.levelStats[level * GameData.levelStatCols + 2]
                  + GameData.itemBonuses[weaponIndex * GameData.itemBonusCols + 2]
                  + upgradeCounts[3] * upgradeSteps[0]
                  + upgradeCounts[8] * upgradeSteps[0];
        critBonus += upgradeCounts[6] * upgradeSteps[3];
        // luck is added to rather than reassigned here, and the three values below are scaled from
        // the result.
        luck += upgradeCounts[7] * upgradeSteps[4];
        luckFourPercent = (luck << 2) / 100;
        luckTenth = luck / 10;
        luckSixPerMille = luck * 6 / 1000;
        nextLevelExperience = GameData.levelStats[level * GameData.levelStatCols + 3];
        if (level == 0) {
            previousLevelExperience = 0;
        } else {
            // For example, thresholds of 100 at level 0 and 250 at level 1 give, at level 1,
            // previous 100, next 250 and a span of 150.
            previousLevelExperience = GameData.levelStats[(level - 1) * GameData.levelStatCols + 3];
        }
        levelExperienceSpan = nextLevelExperience - previousLevelExperience;
        // npcTable holds four ints per enemy: health, an attack value, a defense divisor and
        // experience. Enemy i (1-based) starts at (i-1)*4.
        for (int i = 1; i < enemyExperience.length; i++) {
            enemyExperience[i] = GameData.npcTable[(i - 1 << 2) + 3];
        }
        for (int i = 1; i < damageTaken.length; i++) {
            int j = i - 1 << 2;
            if (defense != 0) {
                // Damage taken is the enemy value squared divided by the player's defense, so 20
                // against defense 10 gives 40. A defense of 0 skips the division and uses the
                // square.
                damageTaken[i] = GameData.npcTable[j + 1] * GameData.npcTable[j + 1] / defense;
            } else {
                damageTaken[i] = GameData.npcTable[j + 1] * GameData.npcTable[j + 1];
            }
            enemyHealth[i] = GameData.npcTable[j];
            // The square of attack is computed in long and then cast back. For example, attack 30
            // against a divisor of 15 deals 60, and with critBonus 50 the critical hit deals
            // 60*150/100 = 90.
            long stat = attack;
            damageDealt[i] = (int) (stat * stat / GameData.npcTable[j + 2]);
            critDamageDealt[i] = damageDealt[i] * (100 + critBonus) / 100;
        }
    }

    /**
     * Loads one stage: first the enemy table, then the stage map file whose sections come in a
     * fixed order, then the map data and door cells for that stage. If the map file cannot be
     * opened, the method returns with cellMap and spriteFrames null. The theme lookup has 13
     * entries, so stage must be 0 to 12.
     */
    private void loadLevel2(int stage) {
        currentStage = (byte) stage;
        byte[] header = new byte[4];
        // Final-stage mode always uses man10. Stage 11 reuses man0, and stage 12 matches no case,
        // so it keeps the npcTable already loaded.
        if (!finalStageMode) {
            switch (stage) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    GameData.npcTable = loadIntArray(new StringBuffer().append("/data/npc/man").append(stage).append(".data").toString());
                    break;
                case 11:
                    GameData.npcTable = loadIntArray("/data/npc/man0.data");
                    break;
            }
        } else {
            GameData.npcTable = loadIntArray("/data/npc/man10.data");
        }
        GameData.cellMap = null;
        GameData.cellRows = null;
        GameData.spriteFrames = null;
        stageTheme = new byte[]{0, 0, 0, 1, 2, 3, 17, 1, 17, 2, 3, 0, 3}[stage];
        // The resource index is the theme offset by 28; for example, theme 3 gives 31.
        stageThemeResource = (byte) (stageTheme + 28);
        DataInputStream mapDis;
        try {
            String stageName = new StringBuffer().append(stage).append("").toString();
            System.out.println(new StringBuffer().append("ss = ").append(stageName).toString());
            // The stage number is followed by a literal 0, so stage 3 reads "/data/map/m30.data".
            resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append("/data/map/m").append(stageName).append("0.data").toString());
            resourceStream.read(header);
            DataInputStream headerDis = new DataInputStream(new ByteArrayInputStream(header));
            int fileLength = headerDis.readInt();
            byte[] fileData = new byte[fileLength - 4];
            resourceStream.read(fileData);
            resourceStream.close();
            resourceStream = null;
            mapDis = new DataInputStream(new ByteArrayInputStream(fileData));
        } catch (Exception ex) {
            ex.printStackTrace();
            resourceStream = null;
            return;
        }
        try {
            // Map sections carry positive short counts, unlike the negated counts in NPC files.
            // The cell count is multiplied by cellFieldCount to get the number of shorts.
            GameData.cellMap = new short[mapDis.readShort() * cellFieldCount];
            int i;
            int j;
            for (i = 0; i < GameData.cellMap.length; ++i) {
                GameData.cellMap[i] = mapDis.readShort();
            }
            GameData.cellRows = new short[mapDis.readShort()][rowFieldCount];
            for (i = 0; i < GameData.cellRows.length; ++i) {
                for (j = 0; j < GameData.cellRows[i].length; ++j) {
                    GameData.cellRows[i][j] = mapDis.readShort();
                }
            }
            GameData.flagTable = new short[mapDis.readShort()];
            for (i = 0; i < GameData.flagTable.length; ++i) {
                GameData.flagTable[i] = mapDis.readShort();
            }
            GameData.tileTypes = new byte[mapDis.readShort()];
            for (i = 0; i < GameData.tileTypes.length; ++i) {
                GameData.tileTypes[i] = mapDis.readByte();
            }
            GameData.mapCodes = new short[mapDis.readShort()];
            for (i = 0; i < GameData.mapCodes.length; ++i) {
                GameData.mapCodes[i] = mapDis.readShort();
            }
            GameData.spriteFrames = new short[mapDis.readShort()][][];
            for (i = 0; i < GameData.spriteFrames.length; ++i) {
                GameData.spriteFrames[i] = new short[mapDis.readShort()][];
                for (j = 0; j < GameData.spriteFrames[i].length; ++j) {
                    GameData.spriteFrames[i][j] = new short[11];
                    for (int k = 0; k < GameData.spriteFrames[i][j].length; ++k) {
                        GameData.spriteFrames[i][j][k] = mapDis.readShort();
                    }
                    // Field 0 of every sprite frame is set to 1 after reading, whatever the file
                    // held there.
                    GameData.spriteFrames[i][j][0] = 1;
                }
            }
            GameData.roomLayouts = new short[mapDis.readShort()][][];
            for (i = 0; i < GameData.roomLayouts.length; ++i) {
                GameData.roomLayouts[i] = new short[mapDis.readShort()][];
                for (j = 0; j < GameData.roomLayouts[i].length; ++j) {
                    GameData.roomLayouts[i][j] = new short[10];
                    for (int k = 0; k < GameData.roomLayouts[i][j].length; ++k) {
                        GameData.roomLayouts[i][j][k] = mapDis.readShort();
                    }
                }
            }
            GameData.cursorTable = new short[mapDis.readShort()][][];
            for (i = 0; i < GameData.cursorTable.length; ++i) {
                GameData.cursorTable[i] = new short[mapDis.readShort()][];
                for (j = 0; j < GameData.cursorTable[i].length; ++j) {
                    GameData.cursorTable[i][j] = new short[10];
                    for (int k = 0; k < GameData.cursorTable[i][j].length; ++k) {
                        GameData.cursorTable[i][j][k] = mapDis.readShort();
                    }
                }
            }
            GameData.hitBoxes = null;
            GameData.hitBoxes = new short[mapDis.readShort()];
            for (i = 0; i < GameData.hitBoxes.length; ++i) {
                GameData.hitBoxes[i] = mapDis.readShort();
            }
            // These run only after every section parsed; a parse error skips them and the scan
            // below.
            loadMapData(currentStage - 1);
            buildDoorCells();
            i = 0;

            // Remember the first cell (10 values each) whose type field is 8.
            while (i < GameData.cellMap.length) {
                // The index i counts shorts, so i/10 is the cell number; a match at i = 30 stores
                // 3. If no cell matches, ammoMax keeps its previous value.
                if (GameData.cellMap[i + 7] == 8) {
                    ammoMax = (byte) (i / 10);
                    break;
                }
                i += 10;
            }
        } catch (IOException ex) {
        }
    }
}

/*
 * Holds the game's static tables in one place: tables the engine loads from the data files,
 * tables it builds for each NPC slot and each stage, and the few fixed tables and the two
 * hit-level rules that no file supplies. Every member is static and public, so the engine and
 * the canvas read and write them directly. Fields without an initializer stay null until the
 * engine assigns them, so nothing may read one before its loader has run.
 */
package unnamed;

public final class GameData {
    /**
     * Stride of levelStats (s1.data), the level table: columns 0 attack, 1 defense, 2 health and 3
     * the experience that ends the level.
     */
    public static final int levelStride = 4;
    /**
     * Weapon table (upgrades) stride: column 0 is unused, then 1 attack, 2 health, 3 money cost
     * and 4 silver cost.
     */
    public static final int statStride = 5;

    /**
     * Base names of /data/npc/<name>.data, one per NPC slot: slot 0 is the player, 1 to 16 the
     * enemy families, 17 effects, 18 objects, 19 to 21 the marker items. The engine sizes the
     * slot tables from its length before it loads anything, and aiStateChoices has 30 rows.
     */
    public static String[] npcFiles = {
        "npc0", "npc1", "npc2", "npc3", "npc4", "npc5", "npc6", "npc7", "npc8", "npc9",
        "npc10", "npc11", "npc12", "npc13", "npc14", "npc15", "npc16", "npc17", "npc18", "npc19",
        "npc20", "npc21", "npc22", "npc23", "npc24", "npc25", "npc26", "npc27", "npc28", "npc29"};
    /**
     * Player files loaded into slot 0 with type 1, one per weapon look 0 to 3.
     */
    public static String[] heroFiles = {"hero0", "hero1", "hero2", "hero3"};

    /**
     * Items dropped by a dying enemy, by rank: 0-1 normal, 2-3 elite, 4-7 boss. At most 4, since
     * the drop offsets hold four pairs.
     */
    public static byte[] dropCounts = {1, 1, 2, 2, 4, 4, 4, 4};
    /**
     * Item value of marker item k at 10 + 3k, k 0 to 2; nothing reads the value back.
     */
    public static int[] effectValues = new int[17];
    /**
     * Action an object restarts with after a hit, at stage << 2 for stages 0 to 4; only column 0
     * of each group of four is read, and action 0 exists in every slot.
     */
    public static byte[] cellFrames = new byte[20];
    /**
     * Marked enemy of a type-9 condition, indexed by the condition's value2 (one per round 0 to
     * 10): markKinds is its kind, markRanks its rank (2 = elite, so its death is not a boss kill).
     */
    public static byte[] markKinds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static byte[] markRanks = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Five ints per action event, tick first. Empty: no action has events, so eventCount stays 0
     * and nothing indexes it.
     */
    public static int[] actorEvents = {};
    /**
     * Label of each of the three marker boxes in the shop rooms; box 1 is the shop.
     */
    public static String[] labelTexts = {"V\u00e0o", "C\u1eeda h\u00e0ng", "V\u00e0o"};

    /**
     * 26 actions per family: row 0 is the player, rows 1 to 16 the enemy families. Divisors must
     * not be 0; with every entry 1 the damage is the base value of the family.
     */
    public static int[] damageDivisors = new int[17 * 26];
    public static int[] damageMultipliers = new int[26];

    static {
        for (int i = 0; i < damageDivisors.length; i++) {
            damageDivisors[i] = 1;
        }
        for (int i = 0; i < damageMultipliers.length; i++) {
            damageMultipliers[i] = 1;
        }
    }

    // loaded by the constructor from /data/npc, /data/task and /data/other
    public static byte[] actions, actionsXz, actionsXzx, actionEffects, actionEffectP, manActions;
    public static byte[] manSkills, manx, icons, playerBase, wars, a2Ids, a2Props, roomShu;
    public static byte[] duels, duelRanks, names, rankThresholds;
    public static short[] moves, actionEffectB, actionEffectM, oneal, dialogScenes, linePortraits, lineSpeakers, d5;
    public static byte[][] movesR;
    public static short[][] dialogLines;
    public static int[] levelStats, upgrades, gradeThresholds;

    // text tables, one entry per line; helpText is reloaded on every visit to help
    public static String[] downText, npcText, dialogText, tipsText, tipsYouxiaText, daojuText;
    public static String[] wuqiText, warText, war1Text, fightText, fight1Text, jieshaoText;
    public static String[] jsText, headText, tieshiText, helpText;

    // per NPC slot, sized from npcFiles and filled by loadNpcData
    public static short[][] npcHitBoxes, npcBodyBoxes, npcFrameParts;
    public static short[][] npcFrameStarts, npcActions, npcActionFrames;

    // ranges (A) and 5-short pieces (B) of the two-section files
    public static short[] bailianjiA, bailianjiB, fengmianA, fengmianB;
    public static short[] finalWeaponsA, finalWeaponsB, miniMapA, miniMapB;

    // per stage, filled by loadStage: enemy stats, the sections of m<s>0.data, map_s<s>.data
    public static int[] npcTable, mapData;
    public static short[] roomParams, mapPieces, pieceSizes, stageParams;
    public static byte[] pieceRanges;
    public static short[][] cellRows;
    public static short[][][] roomExits, roomLayouts, roomEnemies;

    /**
     * Only ever set to null; nothing reads it.
     */
    public static Object screenBuffer;

    private GameData() {
    }

    /**
     * Hit level an attacker's action deals, 0 to 4, the index of the hit-reaction tables: 0 for
     * most actions, 1 for combo steps 3 and 4, 2 (knocked down) for the combo finisher 5, 3 for the
     * specials 10, 11, 19, 21, 24 and 25; a level above 4 (a boss) adds 1.
     */
    public static byte attackLevel(int level, int action) {
        int hit = 0;
        switch (action) {
            case 3:
            case 4:
                hit = 1;
                break;
            case 5:
                hit = 2;
                break;
            case 10:
            case 11:
            case 19:
            case 21:
            case 24:
            case 25:
                hit = 3;
                break;
        }
        if (level > 4) {
            hit++;
        }
        return (byte) (hit > 4 ? 4 : hit);
    }

    /**
     * Least hit level the target takes, 0 to 4: a target already down stays down (2). The
     * player (family 0) is down in 12 and 20, enemies also in 7. Level has no effect.
     */
    public static byte defenseLevel(int level, int action, int family) {
        if (action == 12 || action == 20 || (family != 0 && action == 7)) {
            return 2;
        }
        return 0;
    }
}

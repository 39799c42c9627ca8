/*
 * Runs a turn-based strategy simulation on a fixed grid from one shared instance. That instance
 * holds unit records, town records, per-nation state loaded from two bundled resources of 16-byte
 * records, and a countdown for each pair of nations. The UI gets the instance, sets a
 * BattleListener, calls init with the player's slot, spends actions, and calls endTurn. Each
 * endTurn counts the war timers down, lets the non-player nations grow towns, recruit, and march
 * one army each, then fires a random event for the player, advances the month, and pays town
 * income. Battles, captures, and changes of ruler report through the listener, and checkVictory
 * and checkDefeat call its ending.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public class WarGame {

    private static WarGame instance = null;
    /**
     * These counts size the arrays, bound every scan loop, and fix how many 16-byte records
     * loadData reads.
     */
    static int nationCount = 7;
    static int townCount = 20;
    static int armyCount = 80;
    static String[] rankNames = {"护军", "校慰", "卑将", "偏将", "先锋将",
            "左将军", "右将军", "车骑将军", "骠骑将军", "大将军", "大司马"};
    /**
     * Indexed as terrain[x][y]: 20 rows for x and 15 columns for y, matching the 0..19 and 0..14
     * bounds in isPassable. Only cells holding 3 let an army step in.
     */
    static int[][] terrain = {{2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2},
            {1, 3, 1, 2, 0, 1, 1, 1, 1, 1, 2, 1, 1, 1, 3},
            {1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3},
            {1, 1, 1, 3, 1, 0, 0, 0, 1, 1, 1, 1, 3, 1, 1},
            {1, 1, 1, 3, 1, 0, 0, 0, 1, 1, 1, 1, 3, 1, 1},
            {1, 1, 1, 3, 1, 0, 0, 0, 1, 1, 1, 1, 3, 0, 1},
            {1, 1, 1, 3, 2, 1, 0, 0, 1, 1, 1, 1, 3, 0, 1},
            {1, 3, 3, 3, 3, 3, 3, 2, 0, 1, 1, 2, 3, 1, 1},
            {1, 3, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3},
            {1, 3, 1, 1, 1, 2, 3, 0, 0, 1, 2, 1, 3, 1, 2},
            {1, 3, 1, 1, 1, 1, 3, 0, 0, 1, 1, 1, 3, 1, 1},
            {1, 3, 1, 1, 1, 1, 3, 0, 1, 1, 1, 2, 3, 1, 1},
            {1, 3, 1, 1, 1, 1, 3, 2, 1, 0, 1, 1, 3, 1, 1},
            {1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1},
            {1, 3, 2, 0, 1, 2, 3, 0, 1, 3, 2, 1, 1, 1, 1},
            {1, 3, 1, 0, 1, 1, 3, 0, 1, 3, 1, 1, 1, 1, 1},
            {2, 3, 1, 0, 1, 1, 3, 0, 1, 3, 1, 1, 1, 2, 1},
            {1, 3, 1, 1, 1, 1, 3, 2, 1, 3, 1, 1, 1, 3, 1},
            {1, 3, 3, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 1},
            {1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1}};

    /**
     * Holds all armyCount unit records, including free ones with owner 255. Every lookup scans it
     * linearly and compares owner against a nation's slot.
     */
    Unit[] armies;
    /**
     * Indexed by nation slot, so nations[i].slot equals i as built in init.
     */
    Army[] nations;
    City[] towns;
    /**
     * Counts months: the year is turn / 12 and the month is turn % 12 + 1.
     */
    int turn;
    int actions;
    int currentNation;

    /**
     * Set to 1 by settleEconomy when the player's food runs out. This class never clears it.
     */
    int desertion;

    private Unit selectedArmy = null;

    private BattleListener display;

    /**
     * Each entry is {pairKey, countdown}. The key is the smaller slot times 10 plus the larger
     * slot, so 12 pairs nations 1 and 2, and 3 pairs nations 0 and 3. The 21 entries cover every
     * unordered pair of 7 nations (7*6/2). A countdown of 0 means the pair may attack each other.
     * randomizeWarTimers overwrites all the initial countdowns.
     */
    public int[][] warTimers =
            {{1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}, {12, 255}, {13,
                    255}, {14, 255}, {15, 255}, {16, 255}, {23, 255}, {24, 255}, {25, 255}, {26,
                    255}, {34, 255}, {35, 255}, {36, 255}, {45, 255}, {46, 255}, {56,
                    255}};

    /**
     * Per slot, a non-player nation recruits at one of its towns only while fewer than this many
     * armies stand there.
     */
    private int[] maxArmies = {4, 3, 3, 3, 3, 2, 3};
    /**
     * These hold each non-player nation's chosen target town and its marching army, kept across
     * turns by manageNations and cleared when stale.
     */
    public City[] nationTowns = new City[nationCount];
    public Unit[] nationArmies = new Unit[nationCount];

    /**
     * Creates the instance on the first call; later calls return the same object. init rebuilds
     * armies, towns, nations, turn, and actions on it.
     */
    protected static WarGame getInstance() {

        if (instance == null) {

            instance = new WarGame();
        }
        return instance;
    }

    private WarGame() {
    }

    /**
     * Must be set before endTurn, checkDefeat, or checkVictory runs, because those call the
     * listener without a null check.
     */
    public void setDisplay(BattleListener d) {

        this.display = d;
    }

    /**
     * nation is the player's slot. A failure while loading is printed and not rethrown, and the
     * nations are then built from whatever the armies array holds.
     */
    public void init(int nation) {

        try {
            armies = new Unit[armyCount];
            towns = new City[townCount];
            randomizeWarTimers();
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        nations = new Army[nationCount];
        // Each nation's ruling unit is a fixed army record, and the record index does not follow
        // slot order: slot 1 gets army 2 and slot 3 gets army 1.
        nations[0] = new Army(0, getArmy(0), 10000, 1000);
        nations[1] = new Army(1, getArmy(2), 10000, 1000);
        nations[2] = new Army(2, getArmy(4), 10000, 1000);
        nations[3] = new Army(3, getArmy(1), 10000, 1000);
        nations[4] = new Army(4, getArmy(6), 10000, 1000);
        nations[5] = new Army(5, getArmy(3), 10000, 1000);
        nations[6] = new Army(6, getArmy(5), 10000, 1000);
        // With 2352 the game starts in year 196, month 1, since 2352 / 12 = 196 and 2352 % 12 + 1
        // = 1.
        turn = 2352;// 196*12
        actions = 5;

        this.currentNation = nation;
    }

    /**
     * Example: turn 2353 gives "196年2月", because 2353 / 12 = 196 and 2353 % 12 + 1 = 2.
     */
    public String getDateText() {

        StringBuffer date = new StringBuffer();
        date.append(turn / 12);
        date.append("年");
        date.append(turn % 12 + 1);
        date.append("月");

        return date.toString();
    }

    public int getActions() {

        return actions;
    }

    /**
     * At 0 actions this does nothing, so the count never goes negative.
     */
    public void useAction() {

        if (actions > 0) {
            actions--;
        }
    }

    public Army getCurrentNation() {

        return getNation(currentNation);
    }

    /**
     * No bounds check: index must be in 0..armyCount-1.
     */
    public Unit getArmy(int index) {

        return armies[index];
    }

    /**
     * Armies with owner 255 are unused and never match.
     */
    public Unit findArmy(int x, int y) {

        // Scans in array order, so when several live armies share a cell, only the first is ever
        // returned.
        for (int i = 0; i < armyCount; i++) {

            if (x == armies[i].x && y == armies[i].y
                    && armies[i].owner != 255) {

                return armies[i];
            }
        }
        return null;
    }

    public City getTown(int index) {

        return towns[index];
    }

    /**
     * Returns the first town on the cell, or null when no town sits there.
     */
    public City findTown(int x, int y) {

        for (int i = 0; i < townCount; i++) {

            if (x == towns[i].x && y == towns[i].y) {

                return towns[i];
            }
        }
        return null;
    }

    public Army getNation(int index) {

        // Callers pass owner fields here, so an owner of 255 yields null.
        if (index < townCount) {
            return nations[index];
        }
        return null;
    }

    /**
     * The order matters. The AI and events run under the current month, and upkeep in
     * settleEconomy counts troops after this turn's battles and recruiting.
     */
    public void endTurn() {

        processTurn();
        randomEvent();
        turn++;
        actions = 5;

        settleEconomy();
    }

    /**
     * Sums soldiers over all armies whose owner equals the nation's slot.
     */
    public int troopsOf(Army army) {

        int count = 0;
        for (int i = 0; i < armyCount; i++) {

            if (armies[i].owner == army.slot) {
                count += armies[i].soldiers;
            }
        }
        return count;
    }

    /**
     * Counts every army on the town's cell, whatever its owner.
     */
    public int troopsAt(City town) {

        int count = 0;
        for (int i = 0; i < armyCount; i++) {

            if (armies[i].x == town.x && armies[i].y == town.y) {
                count += armies[i].soldiers;
            }
        }
        return count;
    }

    public int countTownsOf(int nation) {

        int count = 0;
        for (int i = 0; i < townCount; i++) {

            if (towns[i].owner == nation) {
                count++;
            }
        }
        return count;
    }

    public int countArmiesOf(int nation) {

        int count = 0;
        for (int i = 0; i < armyCount; i++) {

            if (armies[i].owner == nation) {
                count++;
            }
        }
        return count;
    }

    /**
     * town is an index into towns. The Vector holds Unit objects of any owner standing on that
     * town's cell.
     */
    public Vector getArmiesAt(int town) {

        Vector found = new Vector();
        for (int i = 0; i < armyCount; i++) {
            if (armies[i].x == towns[town].x
                    && armies[i].y == towns[town].y) {

                found.addElement(armies[i]);
            }
        }
        return found;
    }

    /**
     * target is the rank, among armies with owner 255, of the one to return. Returns null if no
     * army is free or target falls outside 0..count-1.
     */
    public Unit findFreeArmy(int town) {

        // The first pass counts the free armies so the second pass can walk to the target-th free
        // one in array order.
        int count = 0;
        for (int i = 0; i < armyCount; i++) {
            if (armies[i].owner == 255) {

                count++;
            }
        }
        if (count > 0) {
            int target = ByteUtils.randomInt(count) - 1;
            int passed = 0;
            for (int i = 0; i < armyCount; i++) {
                if (armies[i].owner == 255) {
                    if (passed == target) {

                        return armies[i];
                    }
                    passed++;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Example: food 1000 with 2000 troops gives 1000 / 200 = 5. With 1 to 9 troops the divisor
     * is 0. The ArithmeticException is caught and 0 is returned.
     */
    public int monthsOfFood(Army nation) {

        int count = 0;
        // The guard skips the division when there are no troops. The divisor troops / 10 matches
        // the monthly upkeep that settleEconomy charges.
        if (troopsOf(nation) > 0) {
            try {
                count = nation.food / (troopsOf(nation) / 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Every owned town adds its population to its owner's food and its wealth to its owner's
     * gold. Towns with owner 255 pay no one.
     */
    private void settleEconomy() {

        for (int i = 0; i < townCount; i++) {

            if (towns[i].owner != 255) {

                // Indexes nations by town owner, so every town owner must be a valid slot or 255.
                nations[towns[i].owner].food += towns[i].population;
            }
        }
        for (int i = 0; i < townCount; i++) {
            if (towns[i].owner != 255) {

                nations[towns[i].owner].gold += towns[i].wealth;
            }
        }
        // Only the current nation pays upkeep, a tenth of its troops taken from food, so 3000
        // troops cost 300. If food drops below 0 it is clamped to 0, each of that nation's
        // armies loses half its soldiers, and desertion is set.
        int count = (troopsOf(getCurrentNation()));
        nations[currentNation].food = nations[currentNation].food
                - (count / 10);
        if (nations[currentNation].food < 0) {

            nations[currentNation].food = 0;

            for (int i = 0; i < armyCount; i++) {

                if (armies[i].owner == currentNation) {

                    armies[i].soldiers = (armies[i].soldiers / 2);
                }
            }

            desertion = 1;
        }
    }

    /**
     * Reads city.dat and then gen.dat from the classpath root. Each record is copied into the
     * shared 16-byte buf and handed to the City or Unit constructor. A missing resource or a short
     * file throws and is caught at the end, so the entries that were not yet filled stay null.
     */
    private void loadData() {

        byte[] buf = new byte[16];
        try {
            InputStream in = this.getClass().getResourceAsStream("/city.dat");
            byte[] data = new byte[16 * townCount];
            new DataInputStream(in).readFully(data, 0, 16 * townCount);

            for (int i = 0; i < townCount; i++) {

                // Records are 16 bytes, so city.dat holds townCount records and gen.dat holds
                // armyCount.
                System.arraycopy(data, i * 16, buf, 0, 16);
                towns[i] = new City(buf);
            }

            in.close();
            in = null;
            data = null;

            in = this.getClass().getResourceAsStream("/gen.dat");
            data = new byte[16 * armyCount];
            new DataInputStream(in).readFully(data, 0, 16 * armyCount);

            for (int i = 0; i < armyCount; i++) {

                System.arraycopy(data, i * 16, buf, 0, 16);
                armies[i] = new Unit(buf);
            }

            in.close();
            in = null;
            data = null;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void setSelectedArmy(Unit army) {

        this.selectedArmy = army;
    }

    public Unit getSelectedArmy() {

        return selectedArmy;
    }

    /**
     * Calls showEnding(false) once the current nation's unit has owner 255. handleDefeat sets that
     * on a ruler it removes.
     */
    public void checkDefeat() {

        if (getCurrentNation().unit.owner == 255) {

            display.showEnding(false);
        }
    }

    /**
     * Calls showEnding(true) only when the current nation owns every one of the townCount towns.
     */
    public void checkVictory() {

        boolean flag = true;
        // The loop does not stop early. Any one town with another owner, including 255, blocks the
        // victory.
        for (int h = 0; h < townCount; h++) {

            if (towns[h].owner != currentNation) {

                flag = false;
            }
        }
        if (flag) {
            display.showEnding(true);
        }
    }

    /**
     * Overwrites all 21 timers with 7..36: abs(nextInt() % 30) is 0..29, plus 1 plus 6.
     */
    private void randomizeWarTimers() {

        // Seeded from the clock, so the countdowns differ between runs.
        Random random = new Random(System.currentTimeMillis());
        for (int h = 0; h < warTimers.length; h++) {
            warTimers[h][1] = Math.abs((random.nextInt() % 30)) + 1 + 6;
        }
    }

    private void processTurn() {

        // Timers count down before the AI moves, so a war that opens this turn already lets
        // manageNations target and attack enemy towns.
        resolveWars();
        manageTowns();
        manageNations();
    }

    private void resolveWars() {

        // A countdown drops by 1 each turn and stops at 0. The announcement fires only on the turn
        // it reaches 0, and afterwards getWarTimer returns 0 for that pair.
        for (int i = 0; i < warTimers.length; i++) {

            if (warTimers[i][1] > 0) {
                warTimers[i][1]--;

                if (warTimers[i][1] == 0) {

                    // The key is decoded back into two slots. Key 36 gives nations 3 and 6, and
                    // key 5 gives nations 0 and 5.
                    Army nationOne = getNation(warTimers[i][0] / 10);
                    Army nationTwo = getNation(warTimers[i][0] % 10);
                    StringBuffer buffer = new StringBuffer();

                    // No announcement is made when either nation has lost its ruling unit (unit
                    // null).
                    if (nationOne.unit != null && nationTwo.unit != null) {
                        buffer.append(nationOne.describe());
                        buffer.append("与");
                        buffer.append(nationTwo.describe());
                        buffer.append("宣战");
                        display.showMessage(buffer.toString());
                    }
                }
            }
        }
    }

    public void setWar(Army a1, Army a2, int timer) {

        // Putting the smaller slot first makes the argument order irrelevant: slots 4 and 2 give
        // key 24. A nation paired with itself builds a key that is not in the table, so nothing
        // changes.
        int num = (a1.slot < a2.slot) ? (a1.slot * 10 + a2.slot) : (a2.slot * 10 + a1.slot);
        for (int i = 0; i < warTimers.length; i++) {
            if (warTimers[i][0] == num) {
                warTimers[i][1] = timer;
                return;
            }
        }
    }

    public int getWarTimer(Army a1, Army a2) {

        int num = (a1.slot < a2.slot) ? (a1.slot * 10 + a2.slot)
                : (a2.slot * 10 + a1.slot);
        for (int i = 0; i < warTimers.length; i++) {
            if (warTimers[i][0] == num) {
                return warTimers[i][1];
            }
        }
        // 255 is returned for a key that is not in the table, such as a nation paired with itself,
        // and it never counts as war.
        return 255;
    }

    /**
     * Considers any owner on the town's cell. Ties keep the earlier army in array order, and the
     * result is null when the cell is empty.
     */
    public Unit findStrongestArmy(int town) {

        Unit army = null;
        for (int i = 0; i < armyCount; i++) {
            if (armies[i].x == towns[town].x
                    && armies[i].y == towns[town].y) {

                if (army == null) {
                    army = armies[i];
                } else if (armies[i].soldiers > army.soldiers) {
                    army = armies[i];
                }
            }
        }
        return army;
    }

    private void manageTowns() {

        // The player's towns and unowned towns are skipped. Each other town goes through three
        // steps: invest, recruit, then top up its armies.
        for (int i = 0; i < townCount; i++) {
            if (towns[i].owner == 255
                    || towns[i].owner == currentNation) {
                continue;
            }
            Army nation = getNation(towns[i].owner);
            // Investing when food is short raises population, which settleEconomy pays out as
            // food. Both values cap at 1000: population 980 becomes 1000, and 900 becomes 930, for
            // 100 gold.
            if (monthsOfFood(nation) < 3 && nation.gold > 100) {
                if (towns[i].population <= 970) {

                    towns[i].population = (towns[i].population + 30);
                } else {
                    towns[i].population = 1000;
                }
                if (towns[i].wealth <= 970) {

                    towns[i].wealth = (towns[i].wealth + 30);
                } else {
                    towns[i].wealth = 1000;
                }
                nation.gold -= 100;
            }

            // allies is collected before recruiting, so an army placed this turn is not counted by
            // the top-up loop below.
            Vector allies = getArmiesAt(i);
            if ((nation.gold > 2000) && (allies.size() < maxArmies[nation.slot])) {

                // Placing a free army in the town costs its maxSoldiers from gold.
                Unit army = findFreeArmy(i);
                if (army != null && nation.gold > army.maxSoldiers()) {

                    army.owner = nation.slot;
                    army.x = towns[i].x;
                    army.y = towns[i].y;
                    nation.gold -= army.maxSoldiers();
                }
            }
            for (int j = 0; j < allies.size(); j++) {
                Unit ally = (Unit) allies.elementAt(j);
                // Each army below troopCapacity regenerates for 500 gold, as long as more than 500
                // gold remains before that army.
                if ((nation.gold > 500) && (ally.soldiers < ally.troopCapacity())) {

                    ally.regenerate();
                    nation.gold -= 500;
                }
            }
        }
    }

    private void manageNations() {

        try {
            // Each non-player nation keeps one target town and one marching army. An exception in
            // any nation is caught outside the loop, so the nations after it do not move that
            // turn.
            for (int i = 0; i < nationCount; i++) {
                if (nations[i].slot == currentNation) {
                    continue;
                }
                // The army is dropped if it changed owner, or if it now stands on any town
                // (arrived or retreated). A new target and army are then chosen in the same call.
                if (nationArmies[i] != null
                        && nationArmies[i].owner != nations[i].slot) {

                    nationArmies[i] = null;
                }
                if (nationArmies[i] != null) {
                    if (findTown(nationArmies[i].x, nationArmies[i].y) != null) {
                        nationArmies[i] = null;
                    }
                }
                if (nationTowns[i] != null && nationArmies[i] != null) {
                    moveArmy(nations[i]);
                } else {
                    nationTowns[i] = findTargetTown(nations[i]);
                    if (nationTowns[i] != null) {

                        nationArmies[i] = findSupportArmy(nationTowns[i].x,
                                nationTowns[i].y, nations[i]);
                    }
                    if (nationTowns[i] != null && nationArmies[i] != null) {

                        moveArmy(nations[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveArmy(Army nation) {

        Unit army = nationArmies[nation.slot];
        City town = nationTowns[nation.slot];
        // An army under 2000 soldiers turns back to its nation's nearest own town and steps toward
        // it. If the nation owns no towns, the army keeps its target.
        if (army.soldiers < 2000 && countTownsOf(nation.slot) > 0) {
            nationTowns[nation.slot] = findNearestTown(army.x, army.y,
                    nation);
            town = nationTowns[nation.slot];
        } else if (Math.abs(army.x - town.x)
                + Math.abs(army.y - town.y) <= 1) {
            if (town.owner == 255) {
                town.owner = army.owner;
                army.x = town.x;
                army.y = town.y;
                StringBuffer buffer = new StringBuffer();
                buffer.append(getNation(army.owner).describe());
                buffer.append("占领了");
                buffer.append(town.name);
                display.showMessage(buffer.toString());
                return;
            } else if (town.owner == army.owner) {
                army.x = town.x;
                army.y = town.y;
                return;
            } else {
                // An enemy town is attacked only when the pair's timer is 0, or when the nation
                // has no towns left to fall back on. Otherwise the army retargets its nearest own
                // town and steps.
                if (getWarTimer(nation, getNation(town.owner)) == 0 || countTownsOf(nation.slot) <= 0) {
                    occupyTown(army, town);
                    return;
                } else {
                    nationTowns[nation.slot] = findNearestTown(army.x, army.y,
                            nation);
                    town = nationTowns[nation.slot];
                }
            }
        }
        int x = 0;
        int y = 0;
        // 0xff starts above any distance on the 20 by 15 grid. The four neighbours are tried left,
        // right, up, down, and the strict less-than keeps the earlier direction on ties.
        int n = 0xff;
        int t;
        if (isPassable(army.x - 1, army.y)) {
            t = distanceTo(army.x - 1, army.y, town);
            if (t < n) {
                n = t;
                x = army.x - 1;
                y = army.y;
            }
        }
        if (isPassable(army.x + 1, army.y)) {
            t = distanceTo(army.x + 1, army.y, town);
            if (t < n) {
                n = t;
                x = army.x + 1;
                y = army.y;
            }
        }
        if (isPassable(army.x, army.y - 1)) {
            t = distanceTo(army.x, army.y - 1, town);
            if (t < n) {
                n = t;
                x = army.x;
                y = army.y - 1;
            }
        }
        if (isPassable(army.x, army.y + 1)) {
            t = distanceTo(army.x, army.y + 1, town);
            if (t < n) {
                n = t;
                x = army.x;
                y = army.y + 1;
            }
        }

        // Any live army on the chosen cell is fought instead of stepping onto it.
        Unit enemy = findArmy(x, y);
        if (enemy != null) {
            battle(army, enemy);
        } else {
            army.x = x;
            army.y = y;
        }
    }

    /**
     * Unowned towns come first: the nearest one to any own town wins if it is within 6 steps, even
     * when a closer enemy town exists. Only then is the nearest enemy town of a nation at war
     * (timer 0) within 6 steps used. A nation with no towns gets null.
     */
    private City findTargetTown(Army nation) {

        City target = null;
        int distance = 0xff;
        for (int i = 0; i < townCount; i++) {
            if (towns[i].owner == 255) {
                for (int j = 0; j < townCount; j++) {
                    if (towns[j].owner == nation.slot) {

                        int current = distanceTo(towns[i].x, towns[i].y,
                                towns[j]);
                        // current > 0 excludes a town measured against itself.
                        if (current > 0 && current < distance) {

                            distance = current;
                            target = towns[i];
                        }
                    }
                }
            }
        }
        if (distance <= 6) {

            return target;
        }

        distance = 0xff;
        for (int i = 0; i < townCount; i++) {

            if (towns[i].owner == nation.slot) {

                for (int j = 0; j < townCount; j++) {

                    if (towns[j].owner != 255 && towns[j].owner != nation.slot
                            && getWarTimer(nation, getNation(towns[j].owner)) == 0) {

                        int current = distanceTo(towns[i].x, towns[i].y,
                                towns[j]);
                        if (current > 0 && current < distance) {

                            distance = current;
                            target = towns[j];
                        }
                    }
                }
            }
        }
        if (distance <= 6) {

            return target;
        }
        return null;
    }

    /**
     * Manhattan distance: the cell (3,5) to a town at (6,1) gives 3 + 4 = 7.
     */
    private int distanceTo(int x, int y, City town) {

        return Math.abs(x - town.x) + Math.abs(y - town.y);
    }

    /**
     * Only own towns away from the start cell with at least two armies qualify, so the town
     * keeps an army after one leaves.
     */
    private Unit findSupportArmy(int startX, int startY, Army nation) {

        // The start cell is the target town, and the nearest qualifying own town supplies its
        // strongest army.
        int distance = 0xff;
        City town = null;
        for (int i = 0; i < townCount; i++) {

            if (towns[i].owner == nation.slot) {

                int current = distanceTo(startX, startY, towns[i]);
                if (current > 0 && current < distance
                        && getArmiesAt(towns[i].index).size() > 1) {

                    distance = current;
                    town = towns[i];
                }
            }
        }
        if (town != null) {

            return findStrongestArmy(town.index);
        }
        return null;
    }

    /**
     * Distance 0 is allowed, so an army already standing in its own town picks that town. Returns
     * null when the nation owns no towns.
     */
    private City findNearestTown(int startX, int startY, Army nation) {

        int distance = 0xff;
        City town = null;
        for (int i = 0; i < townCount; i++) {
            if (towns[i].owner == nation.slot) {

                int current = distanceTo(startX, startY, towns[i]);
                if (current < distance) {

                    distance = current;
                    town = towns[i];
                }
            }
        }
        return town;
    }

    private boolean isPassable(int x, int y) {

        // Outside the grid counts as impassable, which keeps the terrain lookup in bounds.
        if (x >= 0 && x <= 19) {

            if (y >= 0 && y <= 14) {

                if (terrain[x][y] == 3) {

                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private void battle(Unit attacker, Unit defender) {

        // Both nations are named before a defeated side is reset to owner 255.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getNation(attacker.owner).describe());
        buffer.append("和");
        buffer.append(getNation(defender.owner).describe());
        buffer.append("发生战斗");
        // Strength is maxSoldiers() * 2 + soldiers, and the attacker must be strictly stronger, so
        // ties go to the defender. Example: if attacker 1000*2+1500 = 3500 beats defender
        // 1200*2+1000 = 3400, the attacker drops to 1050 and the defender retreats at 500.
        if (attacker.maxSoldiers() * 2 + attacker.soldiers > defender
                .maxSoldiers()
                * 2 + defender.soldiers) {
            attacker.soldiers = ((attacker.soldiers) * 70 / 100);
            City town = findNearestTown(defender.x, defender.y,
                    getNation(defender.owner));
            if (town != null) {
                defender.x = town.x;
                defender.y = town.y;
            } else {
                handleDefeat(defender);
                defender.reset();
            }
            defender.soldiers = ((defender.soldiers) / 2);

            attacker.promote();
        } else {
            defender.soldiers = ((defender.soldiers) * 70 / 100);
            City town = findNearestTown(attacker.x, attacker.y,
                    getNation(attacker.owner));
            if (town != null) {
                attacker.x = town.x;
                attacker.y = town.y;
            } else {
                handleDefeat(attacker);
                attacker.reset();
            }
            attacker.soldiers = ((attacker.soldiers) / 3);
            if (defender.owner != currentNation) {
                defender.promote();
            }
        }
        display.showMessage(buffer.toString());
        // Integer division can reach 0, as when 1 soldier is halved, so that side is then defeated
        // and reset. Only one side is checked, the attacker first.
        if (attacker.soldiers <= 0) {
            handleDefeat(attacker);
            attacker.reset();
        } else if (defender.soldiers <= 0) {
            handleDefeat(defender);
            defender.reset();
        }
    }

    /**
     * The attacker needs more soldiers than all armies at the town together. Success releases
     * every defender; failure releases the attacker. owner, x and y at 255 make an army
     * free for findFreeArmy.
     */
    private void occupyTown(Unit attacker, City town) {

        // Strictly more soldiers than the town's total is required; an equal count fails.
        if (attacker.soldiers > troopsAt(town)) {
            attacker.promote();
            Vector defenders = getArmiesAt(town.index);
            for (int i = 0; i < defenders.size(); i++) {
                Unit army = (Unit) defenders.elementAt(i);
                // Must run before owner becomes 255, since handleDefeat ignores armies with
                // owner 255.
                handleDefeat(army);
                army.x = 255;
                army.y = 255;
                army.owner = 255;
            }
            attacker.x = town.x;
            attacker.y = town.y;
            town.owner = attacker.owner;
            StringBuffer buffer = new StringBuffer();
            buffer.append(getNation(attacker.owner).describe());
            buffer.append("占领了");
            buffer.append(town.name);
            display.showMessage(buffer.toString());
        } else {
            attacker.x = 255;
            attacker.y = 255;
            attacker.owner = 255;
        }
    }

    /**
     * Only the nation's ruling unit, matched by index, triggers succession. owner is cleared first
     * so findStrongestArmyOf cannot pick the defeated army. With no successor, all the nation's
     * towns become unowned.
     */
    public void handleDefeat(Unit army) {

        if (army.owner == 255) {
            return;
        }
        Army nation = getNation(army.owner);
        if (nation.unit.index == army.index) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(nation.unit.name);
            buffer.append("战败下野，");
            int slot = army.owner;
            army.owner = 255;
            // findStrongestArmyOf also stores its result as the nation's unit, so the name
            // appended below is the new ruler's.
            Unit newUnit = findStrongestArmyOf(slot);
            if (newUnit == null) {
                for (int i = 0; i < townCount; i++) {
                    if (towns[i].owner == slot) {

                        towns[i].owner = 255;
                    }
                }
                buffer.append("该国灭亡");
                // The player's fallen ruler stays, so checkDefeat shows the fail ending.
                if (slot == currentNation) {
                    nation.unit = army;
                }
            } else {
                buffer.append(nation.unit.name);
                buffer.append("成为新君主");
            }
            display.showMessage(buffer.toString());
        }
    }

    /**
     * Side effect: sets the nation's unit to the result, which may be null. Ties keep the earlier
     * army in array order.
     */
    private Unit findStrongestArmyOf(int nation) {

        Unit army = null;
        for (int i = 0; i < armyCount; i++) {
            if (armies[i].owner == nation) {
                if (army == null) {
                    army = armies[i];
                } else if (armies[i].soldiers > army.soldiers) {
                    army = armies[i];
                }
            }
        }
        getNation(nation).unit = army;
        return army;
    }

    private void randomEvent() {

        // abs(nextInt() % 40) is 0..39, so only 4 of the 40 values fire an event: 10% a turn, 2.5%
        // for each outcome. Only the player's nation is affected.
        Random rand = new Random(System.currentTimeMillis());
        int event = Math.abs((rand.nextInt() % 40));
        int[] result = null;
        switch (event) {
            case 0:
                // Arguments are gold first, food second, while the result array is food first,
                // gold second. Here food rises by 1000 and result[0] reports it.
                result = applyEvent(0, 1000);
                display.showMessage("大丰收,粮食增加" + result[0]);
                break;
            case 1:
                result = applyEvent(0, -1000);
                display.showMessage(" 久旱未雨，饥民强抢粮仓，失粮" + result[0]);
                break;
            case 2:
                result = applyEvent(1000, 0);
                display.showMessage(" 剿灭山贼，得金" + result[1]);
                break;
            case 3:
                result = applyEvent(-1000, 0);
                display.showMessage(" 官银遭劫，失金" + result[1]);
                break;
        }
    }

    /**
     * deltaFood changes food and deltaGold changes gold. On success both results hold the
     * absolute deltas. If food would fall below 0 it becomes 0, and result[0] holds what was
     * lost; gold and result[1] work the same way. Example: food 600 with deltaFood -1000 leaves
     * food 0 and result[0] 600.
     */
    private int[] applyEvent(int deltaGold, int deltaFood) {

        int food = getCurrentNation().food + deltaFood;
        int gold = getCurrentNation().gold + deltaGold;
        int[] temp = new int[2];

        temp[0] = food;
        temp[1] = gold;

        // Food is checked first. Example: gold 300 with deltaGold -1000 passes the food check,
        // then sets gold to 0 and result[1] to 300, leaving food unchanged.
        if (temp[0] < 0) {
            temp[0] = getCurrentNation().food;
            getCurrentNation().food = 0;
        } else if (temp[1] < 0) {
            temp[1] = getCurrentNation().gold;
            getCurrentNation().gold = 0;
        } else {
            getCurrentNation().food = temp[0];
            temp[0] = Math.abs(deltaFood);
            getCurrentNation().gold = temp[1];
            temp[1] = Math.abs(deltaGold);
        }
        return temp;
    }
}

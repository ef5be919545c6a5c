import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;

// Starts Dark Horde as MicroEmulator starts it headless and plays it through the phone's keys.
abstract class HordeTestCase {

    /**
     * key codes as the emulator gives them: the negative ones are the device's direction, fire and
     * soft keys, while 49, 51 and 55 are the characters '1', '3' and '7'
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = 49, GAME_B = 51, GAME_C = 55, MENU_KEY = -6;
    /**
     * indexed by direction, north 0, east 1, south 2, west 3; y grows to the south, so north is y
     * - 1
     */
    static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0};
    // level 1: items, the monster in room B that drops the potion, doors
    static final int HELMET = 0, POTION = 5, SCROLL_OF_SHIELDING = 11, MONSTER_IN_B = 3, LOCKED_DOOR = 4, FIRST_DOOR = 5;

    DarkHorde_Midlet midlet;

    // the MIDlet ends as Exit ends it, storing into its own record store, not the next test's
    @After
    public void exit() {
        // quits only a MIDlet of this test that still runs, so one that Exit already ended, or
        // that a restart replaced, is not quit a second time
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.menuListQuit();
        }
    }

    interface Condition {
        boolean holds();
    }

    // a new start of the MIDlet; given a record store manager, on that same record store
    void start(RecordStoreManager records) {
        // with the system class loader the MIDlet's classes are the ones this test names, so the
        // casts to DarkHorde_Midlet and GameManager hold
        Headless.main(new String[] {"--usesystemclassloader", "DarkHorde_Midlet"});
        // null leaves whatever record store manager this start set up
        if (records != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
        }
        midlet = (DarkHorde_Midlet) MIDletBridge.getCurrentMIDlet();
    }

    // a new start, past both splashes with a key each, to the menu
    MenuList startToMenu(RecordStoreManager records) {
        start(records);
        // each splash takes a key, and the wait for the screen to change keeps the second key from
        // being spent on the first splash
        for (int i = 0; i < 2; i++) {
            final Displayable splash = waitForSplash();
            display().keyPressed(FIRE);
            waitFor("the splash to go", new Condition() {
                public boolean holds() {
                    return current() != splash;
                }
            });
        }
        return menu();
    }

    // Exit from the menu, then a new start on the same record store
    MenuList restart() {
        // taken before Exit, so that the next start reads what Exit stored
        RecordStoreManager records = MIDletBridge.getRecordStoreManager();
        // Exit is a command of the menu only, so from the game the menu key brings the menu up
        // first
        if (current() instanceof GameManager) {
            display().keyPressed(MENU_KEY);
        }
        menu();
        command("Exit");
        return startToMenu(records);
    }

    // New Game from the menu, past the story, to the first square of level 1
    GameManager newGame() {
        startToMenu(null);
        choose("New Game");
        return pastStory(game());
    }

    GameManager pastStory(final GameManager gm) {
        waitFor("the story", new Condition() {
            public boolean holds() {
                return gm.status == gm.GM_NEW_LEVEL && gm.bShowStory;
            }
        });
        press(FIRE);
        return playing(gm);
    }

    GameManager playing(final GameManager gm) {
        waitFor("play", new Condition() {
            public boolean holds() {
                return gm.status == gm.GM_PLAY;
            }
        });
        // the first moment of play, in which the hero looks about him
        sleep(GameManager.MILLIS_PER_TICK * 2);
        return gm;
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void waitFor(String what, Condition condition) {
        // 20 seconds in all; the assertion names what was awaited
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        // an interrupt only ends the sleep early
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    Displayable waitForSplash() {
        waitFor("a splash", new Condition() {
            public boolean holds() {
                return current() instanceof SplashScreen;
            }
        });
        return current();
    }

    // a press as the phone gives it; on the game canvas, until the game has read and done it
    void press(int keyCode) {
        // off the game canvas there is no action count to watch, and the press waits only the
        // fixed pause below
        GameManager gm = current() instanceof GameManager ? (GameManager) current() : null;
        int count = gm == null ? 0 : gm.gameActionCount;
        int status = gm == null ? 0 : gm.status;
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // a press the game ignores, such as a step into a wall, runs out these 2 seconds without
        // failing
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            sleep(10);
            // GAME_C changes the status (play, inventory, map) rather than counting as a game
            // action; any other key is done once the count has moved and the current action has
            // caught up with it
            if (gm == null || (keyCode == GAME_C ? gm.status != status : gm.gameActionCount != count && gm.gameActionCurrent == gm.gameActionCount)) {
                break;
            }
        }
        // the game takes a held fire once: it must see the key up before the next
        sleep(keyCode == FIRE ? GameManager.MILLIS_PER_TICK + 50 : GameManager.MILLIS_PER_TICK / 4);
    }

    // the command with this label on the current screen, as its soft key gives it
    void command(String label) {
        // the soft-key commands of the screen now showing; an unknown label fails with an
        // AssertionError naming it
        java.util.Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    MenuList menu() {
        waitFor("the menu", new Condition() {
            public boolean holds() {
                return current() instanceof MenuList;
            }
        });
        return (MenuList) current();
    }

    // picks the menu entry with this label
    void choose(String label) {
        MenuList menu = menu();
        int index = entry(menu, label);
        assertTrue("menu has " + label, index >= 0);
        // SELECT_COMMAND acts on the selected entry, so the selection is set first
        menu.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, menu);
    }

    static int entry(List menu, String label) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    GameManager game() {
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return current() instanceof GameManager;
            }
        });
        return (GameManager) current();
    }

    // fire once the hero has recovered from his last blow
    void fire(final GameManager gm) {
        waitFor("the hero to recover", new Condition() {
            public boolean holds() {
                return gm.iRecovery == 0;
            }
        });
        press(FIRE);
    }

    // turns the hero to face north 0, east 1, south 2 or west 3
    void face(GameManager gm, int direction) {
        while (gm.direction != direction) {
            // (direction - gm.direction) & 3 is the turn in right quarter turns: 3 is one turn
            // left, 1 or 2 are turns right; e.g. east 1 to north 0 gives (0 - 1) & 3 = 3, one
            // LEFT, and north to south gives 2, two RIGHTs
            press(((direction - gm.direction) & 3) == 3 ? LEFT : RIGHT);
        }
    }

    int monsterBeside(GameManager gm) {
        for (int d = 0; d < 4; d++) {
            // the first of north, east, south and west whose mapMonster square has a monster bit
            // set
            if ((gm.view.mapMonster[gm.xMap + DX[d]][gm.yMap + DY[d]] & View.MON_AND) != 0) {
                return d;
            }
        }
        return -1;
    }

    // walks to the square by the shortest way, opening doors and fighting the monsters beside him
    void goTo(GameManager gm, int x, int y) {
        // two minutes in all; each pass also asserts play goes on, so a death or the level's end
        // fails at once instead of running out the time
        long end = System.currentTimeMillis() + 120000;
        while (gm.xMap != x || gm.yMap != y) {
            assertTrue("reached " + x + "," + y + " from " + gm.xMap + "," + gm.yMap + " in status " + gm.status, System.currentTimeMillis() < end && gm.status == gm.GM_PLAY);
            // a monster beside the hero is fought before any step is taken
            int monster = monsterBeside(gm);
            if (monster >= 0) {
                face(gm, monster);
                fire(gm);
                continue;
            }
            face(gm, firstStep(gm.view, gm.xMap, gm.yMap, x, y));
            int ax = gm.xMap + DX[gm.direction], ay = gm.yMap + DY[gm.direction];
            // mapDoors holds the door number plus one, and 0 where there is no door
            int door = gm.view.mapDoors[ax][ay] - 1;
            // fire is pressed only while the DOOR_OPEN bit is clear; a door with the bit set that
            // is not yet DOOR_OPEN gets a tick to change
            if (door >= 0 && gm.view.doorStatus[door] != View.DOOR_OPEN) {
                if ((gm.view.doorStatus[door] & View.DOOR_OPEN) == 0) {
                    fire(gm);
                }
                sleep(GameManager.MILLIS_PER_TICK);
            } else {
                press(UP);
            }
        }
    }

    // hunts the monster down and fights it to death; gives the square where it fell
    int[] kill(GameManager gm, int monster) {
        View view = gm.view;
        long end = System.currentTimeMillis() + 120000;
        int x = 0, y = 0;
        // monsterAction 0 is taken as dead; x and y keep the last square seen, where the monster
        // fell
        while (view.monsterAction[monster] != 0) {
            assertTrue("the monster is killed", System.currentTimeMillis() < end && gm.status == gm.GM_PLAY);
            x = view.monsterX[monster];
            y = view.monsterY[monster];
            int beside = monsterBeside(gm);
            if (beside >= 0) {
                face(gm, beside);
                fire(gm);
            } else {
                face(gm, firstStep(view, gm.xMap, gm.yMap, x, y));
                press(UP);
            }
        }
        return new int[] {x, y};
    }

    // the way to take first, over open squares and doors
    static int firstStep(View view, int fromX, int fromY, int toX, int toY) {
        // a breadth-first search over the 32 by 32 map from the target back to the hero; a square
        // is x + (y << 5), so 4,28 is 4 + 896 = 900, and each square is queued at most once, so
        // 1024 entries are enough
        int[] way = new int[32 * 32];
        java.util.Arrays.fill(way, -1);
        int[] queue = new int[32 * 32];
        int head = 0, tail = 0;
        // a start equal to the target is never met as a neighbour, and ends in the AssertionError
        // below
        queue[tail++] = toX + (toY << 5);
        way[toX + (toY << 5)] = 4;
        while (head < tail) {
            int at = queue[head++];
            for (int d = 0; d < 4; d++) {
                int nx = (at & 31) + DX[d], ny = (at >> 5) + DY[d], n = nx + (ny << 5);
                if (nx >= 0 && ny >= 0 && nx < 32 && ny < 32 && way[n] < 0 && (view.mapOne[n] & 7) != 0) {
                    // reached by going d, so the way back toward the target is the opposite
                    // direction, d + 2 turned round by & 3; the target's own 4 only marks it as
                    // seen
                    way[n] = (d + 2) & 3;
                    if (nx == fromX && ny == fromY) {
                        return way[n];
                    }
                    queue[tail++] = n;
                }
            }
        }
        throw new AssertionError("no way to " + toX + "," + toY);
    }

    // walks there and picks up what lies on the square
    void pickUp(GameManager gm, int x, int y) {
        goTo(gm, x, y);
        fire(gm);
    }

    // the inventory slot holding an item of this type, or -1
    static int slotOf(GameManager gm, int type) {
        // invItem holds the item number plus one, and 0 for an empty slot
        for (int i = 0; i < GameManager.MAX_INV; i++) {
            if (gm.invItem[i] != 0 && gm.view.itemType[gm.invItem[i] - 1] == type) {
                return i;
            }
        }
        return -1;
    }

    int cursor;

    // moves the inventory cursor with the keys: slots 0-7 in two columns on the left, 8-15 in two on the right
    void cursorTo(int slot) {
        // column is bit 0 plus 2 for slots 8 and up, row is bits 1 and 2; e.g. slot 12 is column
        // 2, row 2, and slot 9 is column 3, row 0. The count holds only while every cursor move
        // goes through here
        int column = (cursor & 1) + ((cursor >> 3) << 1), row = (cursor >> 1) & 3;
        int toColumn = (slot & 1) + ((slot >> 3) << 1), toRow = (slot >> 1) & 3;
        for (; column < toColumn; column++) {
            press(RIGHT);
        }
        for (; column > toColumn; column--) {
            press(LEFT);
        }
        for (; row < toRow; row++) {
            press(DOWN);
        }
        for (; row > toRow; row--) {
            press(UP);
        }
        cursor = slot;
    }

    // in the inventory: fire on one slot, then on the other
    void move(int from, int to) {
        // the first fire takes up the item; a slot that refuses it leaves it where it was
        cursorTo(from);
        press(FIRE);
        cursorTo(to);
        press(FIRE);
    }

    // opens the inventory; its cursor starts on slot 0
    void inventory(GameManager gm) {
        // a second GAME_C shows the map and a third returns to play, which is why the tests press
        // it twice to leave the inventory
        press(GAME_C);
        cursor = 0;
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Starts Dark Horde as MicroEmulator starts it headless and drives it through the phone's keys.
abstract class HordeTestCase {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = 49, GAME_B = 51, GAME_C = 55, MENU_KEY = -6;

    DarkHorde_Midlet midlet;

    void start() {
        start(null);
    }

    // a new start of the MIDlet; with a record store manager, on that same record store
    void start(RecordStoreManager records) {
        Headless.main(new String[] {"--usesystemclassloader", "DarkHorde_Midlet"});
        if (records != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
        }
        midlet = (DarkHorde_Midlet) MIDletBridge.getCurrentMIDlet();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    interface Condition {
        boolean holds();
    }

    void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // a press the game reads on its next tick
    void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sleep(GameManager.MILLIS_PER_TICK * 2 + 50);
    }

    // a new start, past both splashes with a key each, to the menu
    MenuList startToMenu(RecordStoreManager records) {
        start(records);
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

    Displayable waitForSplash() {
        waitFor("a splash", new Condition() {
            public boolean holds() {
                return current() instanceof SplashScreen;
            }
        });
        return current();
    }

    // the command with this label on the current screen, as its soft key gives it
    void command(String label) {
        java.util.Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((org.microemu.device.ui.CommandUI) commands.elementAt(i)).getCommand();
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
}

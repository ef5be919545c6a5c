/*
 * Drives the game MIDlet through the emulator. Each test starts it, polls a Condition against the
 * current screen or game state until it holds, and then checks menus, help text, pause handling or
 * exit.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends HordeTestCase {

    @Test
    public void startShowsBothSplashesThenTheMenu() {
        start(null);
        // The first splash is kept so the next wait can detect when the display moves on to a
        // different screen.
        final Displayable first = waitForSplash();
        waitFor("the second splash", new Condition() {
            public boolean holds() {
                return current() != first;
            }
        });
        // Checking that the new screen is still a SplashScreen confirms that a second splash
        // follows the first.
        assertTrue(current() instanceof SplashScreen);
        MenuList menu = menu();
        assertEquals("New Game", menu.getString(0));
        assertEquals("Sound off", menu.getString(1));
        assertEquals("Instructions", menu.getString(2));
        // The size check rules out any entries beyond the three named ones.
        assertEquals(3, menu.size());
    }

    @Test
    public void instructionsShowTheKeyHelpAndBackReturns() {
        MenuList menu = startToMenu(null);
        choose("Instructions");
        waitFor("the instructions", new Condition() {
            public boolean holds() {
                return current() instanceof InstructionsScreen;
            }
        });
        // The key help is read as the text of the form's first item, which must be a StringItem.
        String help = ((StringItem) ((Form) current()).get(0)).getText();
        assertTrue(help, help.indexOf("UP: forward") >= 0);
        assertTrue(help, help.indexOf("SELECT: fight") >= 0);
        assertTrue(help, help.indexOf("7: inventory") >= 0);
        command("Back");
        // Back must return the same MenuList instance, not a rebuilt one.
        assertEquals(menu, menu());
    }

    @Test
    public void newGameLeavesTheMenuForTheGame() {
        startToMenu(null);
        choose("New Game");
        final GameManager gm = game();
        waitFor("level 1", new Condition() {
            public boolean holds() {
                return gm.gameLevel == 1;
            }
        });
    }

    @Test
    public void pauseStopsTheGameAndStartGoesOn() throws Exception {
        final GameManager gm = newGame();
        // pauseApp is called directly through the bridge, as the platform would do.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        sleep(GameManager.MILLIS_PER_TICK * 2);
        display().keyPressed(UP);
        display().keyReleased(UP);
        sleep(GameManager.MILLIS_PER_TICK * 3);
        // Three ticks after UP, yMap is still 28, so no step forward happens while paused.
        assertEquals(28, gm.yMap);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Once startApp runs, yMap drops from 28 to 27, a single step forward.
        waitFor("the step forward", new Condition() {
            public boolean holds() {
                return gm.yMap == 27;
            }
        });
    }

    @Test
    public void exitEndsTheMidlet() {
        startToMenu(null);
        command("Exit");
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                // The MIDlet counts as ended once the bridge no longer reports it as current.
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

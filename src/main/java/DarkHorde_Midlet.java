/*
 * Drives the application lifecycle and switches the display between two splash screens, the menu,
 * the instructions screen and the game canvas. The platform calls startApp, pauseApp and
 * destroyApp, while the splash screen, menu and game canvas call back into splashScreenDone, the
 * menuList methods, hordeCanvasMenu and instructionsBack. The game objects are built by init only
 * after the last splash screen, so gameManager, menuList and dict stay null until then. When the
 * application is destroyed, the sound preference and, in the play, inventory or map states, the
 * current game are written to Settings.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DarkHorde_Midlet extends MIDlet {

    /**
     * Makes init build the game objects only once, even if it is called again.
     */
    private boolean initDone = false;
    /**
     * Sound preference kept here even before effects exists; destroyApp writes it to Settings.
     */
    public boolean soundOn = false;

    private MenuList menuList;
    private InstructionsScreen instructionsScreen;
    private GameManager gameManager;
    private GameEffects effects;
    private Dictionary dict;

    /**
     * The current displayable is null only on the first start, so that start shows the first
     * splash; on a resume the previous screen is shown again, and the game canvas is restarted
     * because pauseApp stopped it.
     */
    public void startApp() throws MIDletStateChangeException {
        Displayable cur = Display.getDisplay(this).getCurrent();
        if (cur == null) {
            Display.getDisplay(this).setCurrent(new SplashScreen(this, "/p.png"));
        } else {
            if (cur == gameManager) {
                gameManager.start();
            }
            Display.getDisplay(this).setCurrent(cur);
        }
    }

    /**
     * Only the game canvas is stopped, matching the restart in startApp.
     */
    public void pauseApp() {
        if (Display.getDisplay(this).getCurrent() == gameManager) {
            gameManager.stop();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Settings.setSound(soundOn);
        if (gameManager != null) {
            // only play, inventory and map hold a game that can be stored
            if (gameManager.status == gameManager.GM_PLAY || gameManager.status == gameManager.GM_INV || gameManager.status == gameManager.GM_MAP) {
                if (gameManager.view != null) {
                    // Stored with a first argument of true, unlike the save made from the menu.
                    Settings.storeGame(true, gameManager, gameManager.view);
                }
            }
            // Stopped after storing, so the stored state is the one that was running.
            gameManager.stop();
        }
    }

    /**
     * Synchronized with the initDone flag so the objects are built once; the menu flags are read
     * from Settings again on every call.
     */
    private synchronized void init() {
        if (initDone == false) {
            effects = new GameEffects();
            gameManager = new GameManager(this, effects);
            // The game manager is passed as the dictionary's canvas because the dictionary asks it
            // for key names, so the manager must exist first.
            dict = new Dictionary(gameManager, System.getProperty("microedition.locale"), System.getProperty("microedition.encoding"));
            // Handed back to the manager afterwards, since the manager was constructed before the
            // dictionary.
            gameManager.dict = dict;

            menuList = new MenuList(this, dict);
            initDone = true;
        }

        // The same StringBuffer is passed to all three Settings lookups.
        StringBuffer rms = new StringBuffer("DUNS");
        menuList.setGameActive(Settings.getValue(Settings.GM_CONT, rms));
        menuList.setSoundActive(Settings.getValue(Settings.GM_SOUND, rms));
        menuList.setLoadActive(Settings.getValue(Settings.GM_LOAD, rms));
    }

    /**
     * Called with false to move on to the second splash image, and with true once the last splash
     * is done, which builds the game objects and shows the menu.
     */
    void splashScreenDone(boolean last) {
        if (last == true) {
            init();
            Display.getDisplay(this).setCurrent(menuList);
        } else {
            Display.getDisplay(this).setCurrent(new SplashScreen(this, "/s.png"));
        }
    }

    void setSound(boolean soundOn) {
        this.soundOn = soundOn;
        // The static flag on GameEffects is updated only once effects exists; before that, only
        // the field above changes.
        if (effects != null) {
            GameEffects.soundOn = soundOn;
        }
    }

    void menuListContinue() {
        // A manager still in new-game status is first initialised with init(false, true);
        // otherwise the existing game carries on.
        if (gameManager.status == gameManager.GM_NEW_GAME) {
            gameManager.init(false, true);
        }
        Display.getDisplay(this).setCurrent(gameManager);
        gameManager.start();
    }

    void menuListNewGame(boolean resetGame) {
        gameManager.init(resetGame, false);
        Display.getDisplay(this).setCurrent(gameManager);
        gameManager.start();
    }

    /**
     * Saves only in the play, inventory or map states and only when a view exists, then enables
     * the menu's load entry.
     */
    void menuListSaveGame() {
        if (gameManager != null && (gameManager.status == gameManager.GM_PLAY || gameManager.status == gameManager.GM_INV || gameManager.status == gameManager.GM_MAP)) {
            if (gameManager.view != null) {
                Settings.storeGame(false, gameManager, gameManager.view);
                menuList.setLoadActive(true);
            }
        }
    }

    void menuListInstructions() {
        // Created on first request and reused after that.
        if (instructionsScreen == null) {
            instructionsScreen = new InstructionsScreen(this, dict);
        }
        Display.getDisplay(this).setCurrent(instructionsScreen);
    }

    void menuListQuit() {
        try {
            // Errors from destroyApp are ignored so notifyDestroyed still runs.
            destroyApp(true);
        } catch (Exception e) {
        }
        notifyDestroyed();
    }

    void hordeCanvasMenu(boolean gameActive, boolean save) {
        // The game is stopped before the menu is shown; the two flags decide which menu entries
        // are enabled.
        gameManager.stop();
        menuList.setGameActive(gameActive);
        menuList.setSaveActive(save);
        Display.getDisplay(this).setCurrent(menuList);
    }

    void instructionsBack() {
        Display.getDisplay(this).setCurrent(menuList);
    }

    /**
     * Returns null when the image cannot be read, so callers must handle null.
     */
    static Image createImage(String imageName) {
        Image i = null;
        try {
            i = Image.createImage(imageName);
        } catch (IOException e) {
        }
        return i;
    }
}

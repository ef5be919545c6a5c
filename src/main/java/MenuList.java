/*
 * Builds the main menu as an implicit list whose rows are inserted and removed as the game, sound,
 * load and save states change. The rows keep a fixed relative order: continue, new game, sound
 * toggle, load, save, instructions. Each setter computes its row's current position from the flags
 * of the optional rows above it. The setters change the list only when the requested state differs
 * from the current one. commandAction maps the selected row back to that logical order and calls
 * the matching midlet method.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class MenuList extends List implements CommandListener {

    private DarkHorde_Midlet midlet;
    private Command exitCommand;
    /**
     * These flags mirror which optional rows are present, and the index arithmetic in the setters
     * and in commandAction relies on them matching the list contents.
     */
    private boolean gameActive = false;
    public boolean soundActive = false;
    private boolean loadActive = false;
    private boolean saveActive = false;
    private Dictionary dict;

    MenuList(DarkHorde_Midlet midlet, Dictionary dict) {
        super("Dark Horde", Choice.IMPLICIT);
        this.midlet = midlet;
        this.dict = dict;
        append(dict.getString(Dictionary.MENU_1), null);
        append(dict.getString(Dictionary.MENU_6), null);
        append(dict.getString(Dictionary.MENU_4), null);
        exitCommand = new Command(dict.getString(Dictionary.MENU_7), Command.EXIT, 1);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * The continue row always sits at position 0, so enabling a game shifts every other row down
     * by one; the other setters account for this through gameActive.
     */
    void setGameActive(boolean active) {
        if (active && !gameActive) {
            gameActive = true;
            insert(0, dict.getString(Dictionary.MENU_0), null);
        } else if (!active && gameActive) {
            gameActive = false;
            delete(0);
        }
    }

    /**
     * The sound row swaps its label in place, at position 1 normally or 2 when the continue row is
     * present. The midlet is told the current state even when nothing changed.
     */
    void setSoundActive(boolean active) {
        if (active && !soundActive) {
            soundActive = true;
            if (gameActive) {
                delete(2);
                insert(2, dict.getString(Dictionary.MENU_5), null);
            } else {
                delete(1);
                insert(1, dict.getString(Dictionary.MENU_5), null);
            }
        } else if (!active && soundActive) {
            soundActive = false;
            if (gameActive) {
                delete(2);
                insert(2, dict.getString(Dictionary.MENU_6), null);
            } else {
                delete(1);
                insert(1, dict.getString(Dictionary.MENU_6), null);
            }
        }
        midlet.setSound(soundActive);
    }

    void setLoadActive(boolean active) {
        if (active == loadActive) {
            return;
        }
        if (active && !loadActive) {
            loadActive = true;
            if (gameActive) {
                // Load is inserted right after the sound row, ahead of any save and instructions
                // rows.
                insert(3, dict.getString(Dictionary.MENU_2), null);
            } else {
                insert(2, dict.getString(Dictionary.MENU_2), null);
            }
        } else if (!active && loadActive) {
            loadActive = false;
            if (gameActive) {
                delete(3);
            } else {
                delete(2);
            }
        }
    }

    void setSaveActive(boolean active) {
        if (saveActive == active) {
            return;
        }
        saveActive = active;
        // Save follows the new game and sound rows plus each optional row above it; for example,
        // with a game and load present it lands at 2 + 1 + 1 = 4.
        int index = 2;
        if (gameActive) {
            index += 1;
        }
        if (loadActive) {
            index += 1;
        }
        if (saveActive) {
            insert(index, dict.getString(Dictionary.MENU_3), null);
        } else {
            delete(index);
        }
    }

    public void commandAction(Command c, Displayable s) {
        if (c == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            if (index != -1) {
                // Without the continue row every position is one lower, so adding 1 maps the row
                // into the logical order where 0 means continue.
                if (!gameActive) {
                    index += 1;
                }

                switch (index) {
                    case 0:
                        midlet.menuListContinue();
                        break;
                    case 1:
                        midlet.menuListNewGame(true);
                        break;
                        //determines based on options that are available in list
                    case 2:
                        setSoundActive(!soundActive);
                        break;
                    // Logical slot 3 is the first row after sound: load if present, otherwise
                    // save, otherwise instructions.
                    case 3:
                        if (loadActive) {
                            midlet.menuListNewGame(false);
                        } else if (saveActive) {
                            midlet.menuListSaveGame();
                        } else {
                            midlet.menuListInstructions();
                        }
                        break;
                    // Slot 4 is save only when load took slot 3, and instructions otherwise. For
                    // example, with no game and both load and save present, row 3 becomes slot 4
                    // and triggers save.
                    case 4:
                        if (saveActive && loadActive) {
                            midlet.menuListSaveGame();
                        } else {
                            midlet.menuListInstructions();
                        }
                        break;
                    // Slot 5 exists only when load and save are both present, and it is always
                    // instructions.
                    case 5:
                        midlet.menuListInstructions();
                        break;
                }
            }
        } else if (c == exitCommand) {
            midlet.menuListQuit();
        }
    }
}

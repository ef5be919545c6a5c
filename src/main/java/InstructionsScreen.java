/*
 * Shows the localized instructions text on a single form and hands control back to the midlet when
 * its one command is chosen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

class InstructionsScreen extends Form implements CommandListener {

    private final DarkHorde_Midlet parent;
    private final Command backCommand;
    private final Dictionary dict;

    InstructionsScreen(DarkHorde_Midlet midlet, Dictionary dict) {
        super("Instructions");
        parent = midlet;
        this.dict = dict;

        append(new StringItem(null, dict.getString(Dictionary.INS)));

        backCommand = new Command(dict.getString(Dictionary.MENU_8), Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Only the back command is added to this form, so every invocation returns to the midlet
     * without checking which command or screen triggered it.
     */
    public void commandAction(Command c, Displayable s) {
        parent.instructionsBack();
    }
}

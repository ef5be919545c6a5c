/*
 * Shows one image centred on a black full-screen canvas until two seconds pass or a key is
 * pressed, whichever comes first. Both paths go through dismiss, which tells the midlet once and
 * passes whether this was the last splash.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashScreen extends Canvas {

    private static final long SHOW_MILLIS = 2000;

    private final DarkHorde_Midlet midlet;
    private final Image image;
    private final boolean last;
    private final Timer timer = new Timer();
    private boolean done = false;

    SplashScreen(DarkHorde_Midlet midlet, String imageName) {
        this.midlet = midlet;
        // the second splash hands on to the menu
        last = imageName.equals("/s.png");
        image = DarkHorde_Midlet.createImage(imageName);
        setFullScreenMode(true);
        timer.schedule(new TimerTask() {
            public void run() {
                dismiss();
            }
        }, SHOW_MILLIS);
    }

    protected void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            g.drawImage(image, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    /**
     * The timer thread and a key press can both call this; the lock and done let only the first
     * reach the midlet, and cancel stops a pending timer.
     */
    private synchronized void dismiss() {
        if (!done) {
            done = true;
            timer.cancel();
            midlet.splashScreenDone(last);
        }
    }
}

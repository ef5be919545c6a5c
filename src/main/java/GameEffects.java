/*
 * Plays short sound effects from six prefetched players, one per clip, with a priority rule so a
 * more important sound is not cut off by a less important one. Each play method maps an event to a
 * fixed player, priority and volume and calls playSound, which stops the running clip, rewinds the
 * chosen one and starts it. currentPlayer and currentPriority record the last clip started, and
 * the static soundOn flag, set by the midlet, must be true for anything to play. getGfx loads an
 * image and returns null if it cannot be read.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class GameEffects implements Control {

    private volatile boolean isPaused = true;
    /**
     * Priority of the last sound started; reset to 0 after a media failure so later sounds are not
     * blocked.
     */
    private volatile int currentPriority = 0;
    /**
     * Index in players of the last sound started, found by playSound.
     */
    private volatile int currentPlayer = 0;
    public static boolean soundOn = false;
    /**
     * The slot order is fixed by the constructor and used by the play methods; a slot stays null
     * if its player could not be created.
     */
    private Player[] players = new Player[6];
    public static int mydebug = 0;

    GameEffects() {
        players[0] = createSoundPlayer("/sw.wav", "audio/x-wav");
        players[1] = createSoundPlayer("/h.wav", "audio/x-wav");
        players[2] = createSoundPlayer("/c.wav", "audio/x-wav");
        players[3] = createSoundPlayer("/f.wav", "audio/x-wav");
        players[4] = createSoundPlayer("/w.wav", "audio/x-wav");
        players[5] = createSoundPlayer("/sc.wav", "audio/x-wav");
    }

    /**
     * Prefetching makes later starts quicker; an I/O, media or argument failure returns null, and
     * that effect is then skipped silently.
     */
    private Player createSoundPlayer(String fileName, String type) {
        InputStream in;
        Player player = null;
        try {
            in = getClass().getResourceAsStream(fileName);
            player = Manager.createPlayer(in, type);
            player.prefetch();
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (IllegalArgumentException e) {
        }
        return player;
    }

    private synchronized void setIsPaused(boolean pause) {
        isPaused = pause;
    }

    void pause() {
        setIsPaused(true);
    }

    void resume() {
        setIsPaused(false);
    }

    private void playSound(int priority, Player thisPlayer, int vol) {
        if (soundOn && thisPlayer != null) {
            try {
                // a running sound is only interrupted by one of equal or higher priority
                if (players[currentPlayer] != null) {
                    // For example, if the swoosh (priority 6) is still playing, a hit (priority 2)
                    // is dropped; once the running clip is no longer STARTED, any priority plays.
                    if (players[currentPlayer].getState() == Player.STARTED && priority < currentPriority) {
                        return;
                    }
                    players[currentPlayer].stop();
                }

                // Stopping and rewinding lets a clip that is already playing start again from the
                // beginning.
                thisPlayer.stop();
                thisPlayer.setMediaTime(0);
                thisPlayer.setLoopCount(1);
                // VolumeControl levels run from 0 to 100; if there is no control, the player's
                // default volume is used.
                VolumeControl gainControl = (VolumeControl) thisPlayer.getControl("VolumeControl");
                if (gainControl != null) {
                    gainControl.setLevel(vol);
                }
                thisPlayer.start();
                // Finds the chosen player's slot by identity so the next call can check the clip
                // that is running.
                for (int i = 0; i < players.length; i++) {
                    if (players[i] == thisPlayer) {
                        currentPlayer = i;
                    }
                }

                currentPriority = priority;
            } catch (MediaException e) {
                currentPriority = 0;
            }
        }
    }

    void playHit() {
        playSound(2, players[1], 100);
    }

    void playSwoosh() {
        playSound(6, players[0], 100);
    }

    void playDoor() {
        playSound(4, players[4], 100);
    }

    void playCrys() {
        playSound(1, players[2], 100);
    }

    void playScroll() {
        playSound(5, players[5], 100);
    }

    /**
     * Nearer footsteps are louder and more important: distance 1 plays at volume 100 with priority
     * 3, distance 2 at 60 with priority 2, distance 3 at 20 with priority 1, and any other
     * distance plays nothing.
     */
    void playFoot(int distance) {
        switch (distance) {
            case 1:
                playSound(3, players[3], 100);
                break;
            case 2:
                playSound(2, players[3], 60);
                break;
            case 3:
                playSound(1, players[3], 20);
                break;
        }
    }

    /**
     * Returns null when the image cannot be read.
     */
    Image getGfx(String fileName) {
        Image gfx;
        try {
            gfx = Image.createImage(fileName);
        } catch (IOException e) {
            gfx = null;
        }
        return gfx;
    }

    void lightsOn() {
    }
}

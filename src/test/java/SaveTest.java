/*
 * Checks what Settings keeps in its record store across an Exit and a new start of the MIDlet: the
 * saved and quickly stored games and the sound flag. restart passes the current RecordStoreManager
 * to the next start, so the new MIDlet reads what the old one wrote. The sound test also reaches
 * into GameEffects' private fields by reflection, to see which player it treats as current and to
 * knock one out.
 */
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Save Game, Load Game, Continue and the sound setting, across a stop and a new start of the MIDlet.
public class SaveTest extends HordeTestCase {

    @Test
    public void aSavedGameIsLoadedAtTheNextStart() {
        GameManager gm = newGame();
        pickUp(gm, 3, 25);
        inventory(gm);
        // The helmet goes on in slot 8, so the load can be checked by iDef and invItem below.
        move(slotOf(gm, 1), 8);
        press(GAME_C);
        press(GAME_C);
        goTo(gm, 4, 20);
        // The square where the monster fell is kept to find its bones and the potion after
        // loading.
        int[] fell = kill(gm, MONSTER_IN_B);
        goTo(gm, 5, 18);
        face(gm, GameManager.EAST);
        display().keyPressed(MENU_KEY);
        // HP is read after the game has stopped for the menu, to compare with the loaded game.
        int hp = gm.HP;
        choose("Save Game");
        assertTrue(entry(menu(), "Load Game") >= 0);
        // Continue goes on with the running game
        choose("Continue");
        assertEquals(gm, playing(game()));
        assertEquals(5, gm.xMap);
        // This step after saving makes the game stored at Exit differ from the saved one, so the
        // position checks show that Load Game read the saved slot.
        press(UP);
        MenuList menu = restart();
        assertTrue(entry(menu, "Continue") >= 0);
        choose("Load Game");
        gm = playing(game());
        View view = gm.view;
        assertEquals(1, gm.gameLevel);
        assertEquals(5, gm.xMap);
        assertEquals(18, gm.yMap);
        assertEquals(GameManager.EAST, gm.direction);
        assertEquals(hp, gm.HP);
        assertEquals(6, gm.iDef);
        assertEquals(HELMET + 1, gm.invItem[8]);
        // Items carried in the pack have itemX 65, as RulesTest also sets them.
        assertEquals(65, view.itemX[HELMET]);
        assertEquals(View.DOOR_OPEN, view.doorStatus[FIRST_DOOR]);
        assertEquals(View.DOOR_LOCKED, view.doorStatus[LOCKED_DOOR]);
        // Settings.getGame puts back on mapMonster only the monsters whose monsterAction is not 0.
        assertEquals(0, view.monsterAction[MONSTER_IN_B]);
        assertTrue("bones", (view.mapItem[fell[0]][fell[1]] & 2) != 0);
        assertEquals(fell[0], view.itemX[POTION]);
        assertEquals(fell[1], view.itemY[POTION]);
        assertTrue((view.mapItem[fell[0]][fell[1]] & 1) != 0);
    }

    @Test
    public void exitStoresTheGameQuicklyAndContinueBringsItBack() {
        final GameManager gm = newGame();
        pickUp(gm, 4, 26);
        goTo(gm, 4, 24);
        face(gm, GameManager.NORTH);
        fire(gm);
        waitFor("the door to open", new Condition() {
            public boolean holds() {
                return gm.view.doorStatus[FIRST_DOOR] == View.DOOR_OPEN;
            }
        });
        face(gm, GameManager.WEST);
        MenuList menu = restart();
        // Only Exit has stored this game, so there is nothing to load.
        assertEquals(-1, entry(menu, "Load Game"));
        choose("Continue");
        GameManager again = playing(game());
        assertEquals(4, again.xMap);
        assertEquals(24, again.yMap);
        assertEquals(GameManager.WEST, again.direction);
        assertTrue(slotOf(again, 41) >= 0);
        // The bread picked up at 4,26 is gone from that square.
        assertEquals(0, again.view.mapItem[4][26] & 1);
        assertEquals(View.DOOR_OPEN, again.view.doorStatus[FIRST_DOOR]);
    }

    @Test
    public void theSoundSettingIsKeptAndEffectsPlayWithIt() throws Exception {
        startToMenu(null);
        choose("Sound off");
        assertTrue(entry(menu(), "Sound on") >= 0);
        MenuList menu = restart();
        // The flag is read back from the record store at the next start.
        assertTrue(entry(menu, "Sound on") >= 0);
        choose("New Game");
        GameManager gm = pastStory(game());
        goTo(gm, 4, 24);
        face(gm, GameManager.NORTH);
        final boolean[] played = new boolean[1];
        // Player 4 is the one the door uses; the listener records its end of media.
        players(gm)[4].addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                played[0] |= event.equals(PlayerListener.END_OF_MEDIA);
            }
        });
        fire(gm);
        waitFor("the door's sound", new Condition() {
            public boolean holds() {
                return played[0];
            }
        });
        // the sound playing is the one a less important sound must not cut off
        display().keyPressed(MENU_KEY);
        menu();
        gm.gameEffects.playCrys();
        Field playing = GameEffects.class.getDeclaredField("currentPlayer");
        playing.setAccessible(true);
        // currentPlayer is the index into players of the sound now playing.
        assertEquals(2, playing.getInt(gm.gameEffects));
        // a sound whose player could not be made is passed over, and the next one plays
        players(gm)[2] = null;
        gm.gameEffects.playCrys();
        gm.gameEffects.playHit();
        assertEquals(1, playing.getInt(gm.gameEffects));
    }

    static Player[] players(GameManager gm) throws Exception {
        Field players = GameEffects.class.getDeclaredField("players");
        players.setAccessible(true);
        return (Player[]) players.get(gm.gameEffects);
    }
}

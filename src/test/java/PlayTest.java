/*
 * Plays level 1 and every later level through simulated key presses, starting a new MIDlet in each
 * test through the base class and checking the hero's fields in GameManager and the level's arrays
 * in View. The walking helpers goTo and kill lean on firstStep's search over mapOne, while
 * cursorTo counts from the cursor field that inventory resets, so inventory must come before any
 * move. The last test runs to the end of level 5, where Settings.storeGame turns the Continue flag
 * off: status is GM_EOL and gameLevel 5 is not below 5.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The play jobs on the level maps, through the phone's keys.
public class PlayTest extends HordeTestCase {

    @Test
    public void theStoryScrollsThenFireStartsTheLevel() {
        startToMenu(null);
        choose("New Game");
        final GameManager gm = game();
        waitFor("the story", new Condition() {
            public boolean holds() {
                // Both are checked so that the startsWith below has a story string to read.
                return gm.bShowStory && gm.storyStr != null;
            }
        });
        assertTrue(gm.storyStr.startsWith("The horde came up out of the old mines"));
        assertFalse("the story goes on below the screen", gm.bEnd);
        // Bounded at 20 presses, so a story that never reaches its end fails the assertion below
        // rather than looping on.
        for (int i = 0; i < 20 && !gm.bEnd; i++) {
            press(DOWN);
        }
        assertTrue("down scrolls to the end of the story", gm.bEnd);
        press(UP);
        assertFalse("up scrolls back", gm.bEnd);
        press(FIRE);
        playing(gm);
        assertEquals(1, gm.gameLevel);
        // The square 4,28 is where the walking tests start from.
        assertEquals(4, gm.xMap);
        assertEquals(28, gm.yMap);
    }

    @Test
    public void theHeroWalksTurnsAndStepsAndWallsBlock() {
        GameManager gm = newGame();
        // The hero starts facing north, where DY is -1: UP takes y from 28 to 27, and DOWN steps
        // back to 28 without turning.
        press(UP);
        assertEquals(27, gm.yMap);
        press(DOWN);
        assertEquals(28, gm.yMap);
        // GAME_A steps sideways to the left while facing north, x 4 to 3, and GAME_B steps back to
        // the right.
        press(GAME_A);
        assertEquals(3, gm.xMap);
        press(GAME_B);
        assertEquals(4, gm.xMap);
        press(RIGHT);
        assertEquals(GameManager.EAST, gm.direction);
        press(LEFT);
        press(LEFT);
        assertEquals(GameManager.WEST, gm.direction);
        press(UP);
        press(UP);
        assertEquals(2, gm.xMap);
        // Facing west at x 2, neither UP nor the sideways GAME_A, which then points south, moves
        // the hero.
        press(UP);
        press(GAME_A);
        assertEquals("the west wall blocks", 2, gm.xMap);
        assertEquals("the south wall blocks", 28, gm.yMap);
    }

    @Test
    public void fireOpensAndClosesTheDoorAheadAndALockedDoorSaysSo() {
        final GameManager gm = newGame();
        // The door is at 4,23, straight north of this square.
        goTo(gm, 4, 24);
        face(gm, GameManager.NORTH);
        press(UP);
        assertEquals("a closed door blocks", 24, gm.yMap);
        fire(gm);
        // Opening takes ticks; goTo waits the same way on doors whose status is not yet DOOR_OPEN.
        waitFor("the door to open", new Condition() {
            public boolean holds() {
                return gm.view.doorStatus[FIRST_DOOR] == View.DOOR_OPEN;
            }
        });
        press(UP);
        assertEquals(23, gm.yMap);
        // DOWN steps back to 24 still facing north, so the next fire acts on the same door.
        press(DOWN);
        fire(gm);
        waitFor("the door to close", new Condition() {
            public boolean holds() {
                return gm.view.doorStatus[FIRST_DOOR] == View.DOOR_CLOSED;
            }
        });
        // From 11,18 the locked door lies east.
        goTo(gm, 11, 18);
        face(gm, GameManager.EAST);
        fire(gm);
        // The message can be read at once because press waits until the game has done the fire.
        assertEquals("The door is locked", gm.dict.getString(gm.showText));
        assertEquals(View.DOOR_LOCKED, gm.view.doorStatus[LOCKED_DOOR]);
        press(UP);
        assertEquals(11, gm.xMap);
    }

    @Test
    public void aMonsterFoughtToDeathLeavesBonesAndItsItem() {
        GameManager gm = newGame();
        goTo(gm, 4, 20);
        View view = gm.view;
        int[] fell = kill(gm, MONSTER_IN_B);
        int x = fell[0], y = fell[1];
        // Once dead, the monster's bits under MON_AND are cleared from its square.
        assertEquals(0, view.mapMonster[x][y] & View.MON_AND);
        assertTrue("bones", (view.mapItem[x][y] & 2) != 0);
        assertEquals(x, view.itemX[POTION]);
        assertEquals(y, view.itemY[POTION]);
        pickUp(gm, x, y);
        // Picking up on that square puts an item of type 42 into the pack.
        assertTrue(slotOf(gm, 42) >= 0);
    }

    @Test
    public void itemsArePickedUpWornEatenAndDropped() {
        GameManager gm = newGame();
        pickUp(gm, 3, 25);
        pickUp(gm, 5, 25);
        pickUp(gm, 4, 26);
        int helmet = slotOf(gm, 1), sword = slotOf(gm, 10), bread = slotOf(gm, 41);
        // Pick-ups go into slots 0-7, the two left columns.
        assertTrue(helmet >= 0 && helmet < 8 && sword >= 0 && sword < 8 && bread >= 0 && bread < 8);
        inventory(gm);
        // The helmet is refused by the hand slot, so it stays on the cursor and the next fire on
        // slot 8 puts it on.
        move(helmet, 12);
        assertEquals("a helmet is not held in the hand", 0, gm.invItem[12]);
        cursorTo(8);
        press(FIRE);
        assertEquals(0, gm.invItem[helmet]);
        // Worked numbers: iDef is 6 with the helmet worn and back to 5 once it comes off below, so
        // it adds 1.
        assertEquals(6, gm.iDef);
        assertEquals(11, gm.iDex);
        move(sword, 12);
        assertEquals(12, gm.iAtt);
        assertEquals(10, gm.iDex);
        move(bread, 9);
        // Dropping bread on slot 9 eats it, so no item of type 41 is left.
        assertEquals(42, gm.HP);
        assertEquals(-1, slotOf(gm, 41));
        move(8, helmet);
        assertEquals(5, gm.iDef);
        // The first fire lifts the helmet from its slot and the second drops it, onto the hero's
        // own square.
        cursorTo(helmet);
        press(FIRE);
        press(FIRE);
        assertEquals(0, gm.invItem[helmet]);
        assertEquals(gm.xMap, gm.view.itemX[HELMET]);
        assertEquals(gm.yMap, gm.view.itemY[HELMET]);
    }

    @Test
    public void aScrollInHandIsReadAndTimed() {
        GameManager gm = newGame();
        pickUp(gm, 6, 28);
        inventory(gm);
        move(slotOf(gm, 70), 12);
        // One GAME_C shows the map and the next goes back to play, as the map test below checks.
        press(GAME_C);
        press(GAME_C);
        // Fire reads the scroll in the hand: the slot empties and the item's type becomes 0.
        fire(gm);
        assertEquals(0, gm.invItem[12]);
        assertEquals(0, gm.view.itemType[SCROLL_OF_SHIELDING]);
        // The shielding scroll's timer counts down with the ticks.
        int timer = gm.view.scrolls[4];
        assertTrue(timer > 0);
        sleep(GameManager.MILLIS_PER_TICK * 4);
        assertTrue(gm.view.scrolls[4] < timer);
    }

    @Test
    public void theMapShowsTheSquaresSeen() {
        GameManager gm = newGame();
        press(GAME_C);
        assertEquals(gm.GM_INV, gm.status);
        press(GAME_C);
        assertEquals(gm.GM_MAP, gm.status);
        // Bit 4 of mapItem marks a square seen; 4,21 lies behind the closed door at 4,23.
        assertTrue((gm.view.mapItem[4][26] & 4) != 0);
        assertEquals("behind the door", 0, gm.view.mapItem[4][21] & 4);
        press(GAME_C);
        assertEquals(gm.GM_PLAY, gm.status);
    }

    @Test
    public void theHeroDiesBelowZeroHpAndNoContinueIsLeft() {
        final GameManager gm = newGame();
        goTo(gm, 4, 20);
        display().keyPressed(MENU_KEY);
        // Saving first leaves a game in the saved slot for the check after the restart.
        choose("Save Game");
        choose("Continue");
        playing(game());
        // a hero with nothing left: the next blow that hurts kills him
        gm.HP = 0;
        long end = System.currentTimeMillis() + 120000;
        while (gm.status == gm.GM_PLAY) {
            assertTrue("the monster strikes", System.currentTimeMillis() < end);
            // The hero walks toward the monster until it stands beside him, then waits for it to
            // strike.
            if (monsterBeside(gm) < 0 && gm.view.monsterAction[MONSTER_IN_B] != 0) {
                face(gm, firstStep(gm.view, gm.xMap, gm.yMap, gm.view.monsterX[MONSTER_IN_B], gm.view.monsterY[MONSTER_IN_B]));
                press(UP);
            } else {
                sleep(GameManager.MILLIS_PER_TICK);
            }
        }
        assertEquals(gm.GM_DEAD, gm.status);
        assertTrue(gm.HP < 1);
        assertEquals(-1, entry(menu(), "Continue"));
        MenuList menu = restart();
        assertEquals("nor at the next start", -1, entry(menu, "Continue"));
        // the game saved before stays to be loaded, under its own name
        assertTrue(entry(menu, "Load Game") >= 0);
        assertEquals(-1, entry(menu, "Save Game"));
    }

    /**
     * Waits for gameLevel to go up at the level's end, then gets past that level's story.
     */
    void atLevel(final GameManager gm, final int level) {
        waitFor("level " + level, new Condition() {
            public boolean holds() {
                return gm.gameLevel == level;
            }
        });
        pastStory(gm);
    }

    @Test
    public void levelOneMechanicsThenEveryLevelToTheMenu() {
        final GameManager gm = newGame();
        View view = gm.view;
        pickUp(gm, 3, 25);
        pickUp(gm, 5, 25);
        pickUp(gm, 2, 16);
        pickUp(gm, 8, 16);
        // the pad in the corner of B opens the locked door east of B
        goTo(gm, 2, 20);
        assertEquals("Something has changed", gm.dict.getString(gm.showText));
        assertTrue(view.doorStatus[LOCKED_DOOR] != View.DOOR_LOCKED);
        // the pad in the middle of C spins the hero round
        goTo(gm, 16, 18);
        face(gm, GameManager.EAST);
        press(UP);
        assertEquals(GameManager.NORTH, gm.direction);
        assertEquals("You spin round", gm.dict.getString(gm.showText));
        // the pad in the corner of C opens the wall into D
        assertEquals(0, view.mapOne[21 + (20 << 5)]);
        goTo(gm, 19, 20);
        assertEquals(1, view.mapOne[21 + (20 << 5)]);
        pickUp(gm, 24, 19);
        pickUp(gm, 25, 18);
        pickUp(gm, 23, 20);
        inventory(gm);
        // Pairs of an item type and the slot it is worn in, as RulesTest checks.
        int[][] wear = {{1, 8}, {10, 12}, {17, 11}, {25, 10}, {33, 13}, {57, 15}};
        for (int i = 0; i < wear.length; i++) {
            move(slotOf(gm, wear[i][0]), wear[i][1]);
        }
        assertEquals(18, gm.iDef);
        // Two GAME_C presses go from the inventory, through the map, back to play.
        press(GAME_C);
        press(GAME_C);
        // the crystal in the socket opens the coded door north of C
        goTo(gm, 15, 15);
        face(gm, GameManager.NORTH);
        assertEquals(View.DOOR_LOCKED, view.doorStatus[3]);
        fire(gm);
        // The crystal, type 49, leaves the pack for the socket, whose specType becomes 2.
        assertEquals(-1, slotOf(gm, 49));
        assertEquals(2, view.specType[0]);
        assertTrue(view.doorStatus[3] != View.DOOR_LOCKED);
        // the trigger in F opens the door out of F
        goTo(gm, 19, 6);
        face(gm, GameManager.NORTH);
        assertEquals(View.DOOR_LOCKED, view.doorStatus[2]);
        fire(gm);
        assertTrue(view.doorStatus[2] != View.DOOR_LOCKED);
        // a wall that is not there hides the secret square
        goTo(gm, 24, 8);
        face(gm, GameManager.NORTH);
        fire(gm);
        assertEquals("Something is hidden here", gm.dict.getString(gm.showText));
        press(UP);
        assertEquals(7, gm.yMap);
        assertEquals(1, view.secretFound[0]);
        assertEquals("Secret found!", gm.dict.getString(gm.showText));
        pickUp(gm, 24, 6);
        goTo(gm, 29, 10);
        // Reaching 29,10 ends the level after one secret was found.
        assertEquals(gm.GM_EOL, gm.status);
        assertEquals(1, view.totSecret);
        // stored at the level's end, the game goes on at the next level after a new start,
        // with what the hero carries and wears
        restart();
        choose("Continue");
        GameManager next = playing(game());
        assertEquals(2, next.gameLevel);
        assertEquals(28, next.xMap);
        assertEquals(8, next.yMap);
        assertEquals(10, next.view.itemType[next.invItem[12] - 1]);
        assertTrue(slotOf(next, 65) >= 0);
        // Exit squares of levels 2 to 5, one per pass, for level i + 2.
        int[][] exits = {{3, 5}, {23, 21}, {3, 27}, {27, 9}};
        for (int i = 0; i < exits.length; i++) {
            if (i > 0) {
                atLevel(next, i + 2);
                assertEquals(10, next.view.itemType[next.invItem[12] - 1]);
            }
            goTo(next, exits[i][0], exits[i][1]);
            assertEquals(next.GM_EOL, next.status);
        }
        // after level 5 the game is over: no Continue, now or at the next start
        assertEquals(-1, entry(menu(), "Continue"));
        assertEquals(-1, entry(restart(), "Continue"));
    }
}

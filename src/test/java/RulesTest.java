import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The rules the play jobs rest on.
public class RulesTest extends HordeTestCase {

    @Test
    public void eachKindOfItemGoesOnlyInItsOwnSlot() {
        GameManager gm = newGame();
        pickUp(gm, 3, 25);
        pickUp(gm, 5, 25);
        pickUp(gm, 4, 26);
        // the buckler, armour, crystal, ring and boots of level 1, carried
        int[] more = {3, 4, 6, 7, 8};
        for (int i = 0; i < more.length; i++) {
            // an x of 65 lies off the 32-square map and marks an item as carried, so with its slot
            // set no walking is needed
            gm.view.itemX[more[i]] = 65;
            gm.invItem[3 + i] = (byte) (more[i] + 1);
        }
        // HP lowered to 20, so that eating the bread shows as 30
        gm.HP = 20;
        inventory(gm);
        // type, a slot it is refused, its own slot
        int[][] rules = {{1, 15, 8}, {10, 11, 12}, {17, 12, 11}, {25, 8, 10}, {33, 15, 14}, {57, 8, 15}, {41, 10, 9}};
        for (int i = 0; i < rules.length; i++) {
            int from = slotOf(gm, rules[i][0]);
            move(from, rules[i][1]);
            assertEquals("type " + rules[i][0] + " refused in slot " + rules[i][1], rules[i][0], gm.view.itemType[gm.invItem[from] - 1]);
            cursorTo(rules[i][2]);
            press(FIRE);
            assertEquals("type " + rules[i][0] + " taken from its slot", 0, gm.invItem[from]);
        }
        assertEquals("the bread is eaten", 30, gm.HP);
        // the base defence 5 and what each worn item adds
        assertEquals(5 + 1 + 4 + 4 + 3 + 1, gm.iDef);
        assertEquals(6 + 6 + 3, gm.iAtt);
        // a scroll takes the sword's place in the hand, and the sword its strength with it
        press(GAME_C);
        press(GAME_C);
        pickUp(gm, 6, 28);
        inventory(gm);
        move(slotOf(gm, 70), 12);
        assertEquals(70, gm.view.itemType[gm.invItem[12] - 1]);
        assertEquals(6 + 3, gm.iAtt);
        // a crystal is never worn
        int crystal = slotOf(gm, 49);
        move(crystal, 13);
        cursorTo(0);
        press(FIRE);
        assertEquals(0, gm.invItem[13]);
        assertEquals(49, gm.view.itemType[gm.invItem[0] - 1]);
    }

    @Test
    public void aBlowCannotGetThroughAStrongerDefence() {
        GameManager gm = newGame();
        for (int i = 0; i < 100; i++) {
            // 5 against 9 never gets through; 9 against 5 hits for at most the difference, 4; the
            // hit varies, so both are tried 100 times
            assertEquals(0, gm.calcHit(5, 0, 9, 10, false, true));
            int hit = gm.calcHit(9, 0, 5, 10, false, true);
            assertTrue(hit >= 0 && hit <= 4);
        }
    }
}

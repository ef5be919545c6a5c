import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class Settings {

    // flags kept in the first record
    static final int GM_CONT = 0;
    static final int GM_SOUND = 1;
    static final int GM_LOAD = 2;

    private static final String STORE = "DUNS";
    // record ids: the flags, the game stored quickly, the saved game
    private static final int FLAGS = 1;
    private static final int QUICK = 2;
    private static final int SAVED = 3;

    private static RecordStore open(String name) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        while (rs.getNumRecords() < SAVED) {
            rs.addRecord(new byte[3], 0, 3);
        }
        return rs;
    }

    static boolean getValue(int num, StringBuffer name) {
        try {
            RecordStore rs = open(name.toString());
            try {
                return rs.getRecord(FLAGS)[num] != 0;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return false;
        }
    }

    static void setValue(int num, boolean on, StringBuffer name) throws RecordStoreException {
        RecordStore rs = open(name.toString());
        try {
            byte[] flags = rs.getRecord(FLAGS);
            flags[num] = (byte) (on ? 1 : 0);
            rs.setRecord(FLAGS, flags, 0, flags.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void setSound(boolean on) {
        try {
            setValue(GM_SOUND, on, new StringBuffer(STORE));
        } catch (RecordStoreException e) {
        }
    }

    // the level as it now stands in View: the squares seen and the items lying there, map cells,
    // doors, monsters, items, specials, secrets found and the running scrolls
    private static byte[][] level(View view) {
        byte[][] rest = {view.mapOne, view.doorStatus, view.monsterX, view.monsterY, view.monsterDirec,
                view.monsterAction, view.monsterHP, view.monsterRec, view.itemType, view.itemX, view.itemY,
                view.specType, view.specText, view.secretFound, view.scrolls};
        byte[][] arrays = new byte[View.MAP_WIDTH + rest.length][];
        System.arraycopy(view.mapItem, 0, arrays, 0, View.MAP_WIDTH);
        System.arraycopy(rest, 0, arrays, View.MAP_WIDTH, rest.length);
        return arrays;
    }

    // the hero and the level as it now stands, to the quick slot (Exit, level end) or the saved slot
    static void storeGame(boolean quick, GameManager gm, View view) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(gm.gameLevel);
            out.writeByte(gm.status);
            out.writeInt(gm.HP);
            out.writeInt(gm.maxHP);
            out.writeInt(gm.iAtt);
            out.writeInt(gm.iDef);
            out.writeInt(gm.iDex);
            out.writeInt(gm.xMap);
            out.writeInt(gm.yMap);
            out.writeInt(gm.direction);
            out.write(gm.invItem);
            byte[][] arrays = level(view);
            for (int i = 0; i < arrays.length; i++) {
                out.write(arrays[i]);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore rs = open(STORE);
            try {
                rs.setRecord(quick ? QUICK : SAVED, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            // the end of the last level ends the game: nothing to go on with
            setValue(quick ? GM_CONT : GM_LOAD, gm.status != gm.GM_EOL || gm.gameLevel < 5, new StringBuffer(STORE));
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    // the hero; with level, the level too, into a view that has read its map file
    static void getGame(boolean quick, GameManager gm, View view, boolean level) {
        try {
            byte[] data;
            RecordStore rs = open(STORE);
            try {
                data = rs.getRecord(quick ? QUICK : SAVED);
            } finally {
                rs.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            gm.gameLevel = in.readByte();
            gm.status = in.readByte();
            gm.HP = in.readInt();
            gm.maxHP = in.readInt();
            gm.iAtt = in.readInt();
            gm.iDef = in.readInt();
            gm.iDex = in.readInt();
            gm.xMap = in.readInt();
            gm.yMap = in.readInt();
            gm.direction = in.readInt();
            in.readFully(gm.invItem);
            if (gm.status == gm.GM_EOL) {
                // stored at a level's end: go on at the start of the next level
                gm.gameLevel++;
            } else if (level) {
                byte[][] arrays = level(view);
                for (int i = 0; i < arrays.length; i++) {
                    in.readFully(arrays[i]);
                }
                // the living monsters stand on the map again; createMap adds the pads
                for (int z = 0; z < View.MAX_MONSTERS; z++) {
                    if (view.monsterAction[z] != 0) {
                        view.mapMonster[view.monsterX[z]][view.monsterY[z]] = (byte) (z + 1);
                    }
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }
}

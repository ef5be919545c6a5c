/*
 * Loads the game's display text from the bundled "/7.txt" resource into an array indexed by the
 * short ids declared below, and returns entries through getString. The constructor keeps the
 * canvas and fills the array with stringsEnUS, which reads up to 1536 bytes, decodes them with
 * fromUTF8 and splits them on newlines; the locale and encoding arguments are not used. Eight
 * instruction lines get the key name of a game action put in front of them, and INS is then built
 * from the eleven instruction lines I0 to I10.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;

class Dictionary {

    /**
     * Each id++ hands out the next value, so the ids run 0, 1, 2 and so on in declaration order
     * and must follow the order of lines in the text file; inserting an id shifts every later one.
     */
    private static short id = 0;
    static final short TEXT_ZERO = id++;
    static final short TEXT_ONE = id++;
    static final short TEXT_TWO = id++;
    static final short TEXT_THREE = id++;
    static final short TEXT_FOUR = id++;
    static final short TEXT_FIVE = id++;
    static final short TEXT_SIX = id++;
    static final short TEXT_ATT = id++;
    static final short TEXT_DEF = id++;
    static final short TEXT_DEX = id++;
    static final short W_H1 = id++;
    static final short W_H2 = id++;
    static final short W_H3 = id++;
    static final short W_SW1 = id++;
    static final short W_SW2 = id++;
    static final short W_SW3 = id++;
    static final short W_SW4 = id++;
    static final short W_SH1 = id++;
    static final short W_SH2 = id++;
    static final short W_SH3 = id++;
    static final short W_A1 = id++;
    static final short W_A2 = id++;
    static final short W_A3 = id++;
    static final short W_R1 = id++;
    static final short W_R2 = id++;
    static final short W_R3 = id++;
    static final short W_R4 = id++;
    static final short W_F1 = id++;
    static final short W_F2 = id++;
    static final short W_C1 = id++;
    static final short W_B1 = id++;
    static final short W_B2 = id++;
    static final short W_S1 = id++;
    static final short W_S2 = id++;
    static final short W_S3 = id++;
    static final short W_S4 = id++;
    static final short W_S5 = id++;
    static final short W_S6 = id++;
    static final short W_S7 = id++;
    static final short MENU_0 = id++;
    static final short MENU_1 = id++;
    static final short MENU_2 = id++;
    static final short MENU_3 = id++;
    static final short MENU_4 = id++;
    static final short MENU_5 = id++;
    static final short MENU_6 = id++;
    static final short MENU_7 = id++;
    static final short LEVEL_COMPLETE = id++;
    static final short SECRETS_FOUND = id++;
    static final short OF = id++;
    static final short I0 = id++;
    static final short I1 = id++;
    static final short I2 = id++;
    static final short I3 = id++;
    static final short I4 = id++;
    static final short I5 = id++;
    static final short I6 = id++;
    static final short I7 = id++;
    static final short I8 = id++;
    static final short I9 = id++;
    static final short I10 = id++;
    static final short COMPASS = id++;
    static final short NORTH = id++;
    static final short EAST = id++;
    static final short SOUTH = id++;
    static final short WEST = id++;
    static final short TITLE = id++;
    static final short ERROR = id++;
    static final short MENU_8 = id++;
    static final short INS = id++;

    /**
     * Counts the ids declared above (70) and sets the size of the strings array.
     */
    static final short NUM_IDS = id;
    private static Dictionary instance = null;
    private String strings[];
    /**
     * Used only to look up the names of the keys for game actions.
     */
    Canvas canvas;

    Dictionary(Canvas canvas, String locale, String encoding) {
        this.canvas = canvas;
        strings = stringsEnUS();
    }

    private String[] stringsEnUS() {
        String[] strings = new String[NUM_IDS];
        byte[] buffer = new byte[1536];
        try {
            DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/7.txt"));
            try {
                // An EOFException is expected when the file is shorter than the buffer; the bytes
                // already read are kept.
                is.readFully(buffer);
            } catch (EOFException eof) {
            }
            is.close();
        } catch (Exception e) {
            // Any failure to open or read the resource returns an array of nulls, and INS is not
            // built.
            return strings;
        }
        String utfstring = fromUTF8(buffer);
        if (utfstring != null) {
            StringBuffer line = null;
            // Index 0 is an empty string, so line k of the file goes to index k and the first line
            // becomes TEXT_ONE.
            strings[TEXT_ZERO] = "";
            int idx = TEXT_ONE;
            for (int i = 0; i < utfstring.length(); ++i) {
                if (line == null) {
                    line = new StringBuffer("");
                }
                if (utfstring.charAt(i) == '\n') {
                    // the instruction lines are prefixed with the name of their key
                    switch (idx) {
                        // Given the declaration order, indexes 52 to 59 are I2 to I9, so those
                        // eight lines start with the key names for UP, DOWN, LEFT, RIGHT, FIRE,
                        // GAME_A, GAME_B and GAME_C.
                        case 52:
                            strings[idx++] = new StringBuffer().append(canvas.getKeyName(canvas.getKeyCode(Canvas.UP))).append(line.toString()).toString();
                            break;
                        case 53:
                            strings[idx++] = new StringBuffer().append(canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN))).append(line.toString()).toString();
                            break;
                        case 54:
                            strings[idx++] = new StringBuffer().append(canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT))).append(line.toString()).toString();
                            break;
                        case 55:
                            strings[idx++] = new StringBuffer().append(canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT))).append(line.toString()).toString();
                            break;
                        case 56:
                            strings[idx++] = new StringBuffer().append(canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE))).append(line.toString()).toString();
                            break;
                        case 57:
                            strings[idx++] = new StringBuffer().append(canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_A))).append(line.toString()).toString();
                            break;
                        case 58:
                            strings[idx++] = new StringBuffer().append(canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_B))).append(line.toString()).toString();
                            break;
                        case 59:
                            strings[idx++] = new StringBuffer().append(canvas.getKeyName(canvas.getKeyCode(Canvas.GAME_C))).append(line.toString()).toString();
                            break;
                        default:
                            strings[idx++] = line.toString();
                    }
                    // Cleared so the next character starts a new line buffer.
                    line = null;
                    // Lines after the array is full are ignored; a last line with no trailing
                    // newline is never stored.
                    if (idx >= NUM_IDS) {
                        break;
                    }
                } else if (utfstring.charAt(i) != '\r') {
                    line.append(utfstring.charAt(i));
                }
            }
        }
        // INS is always rebuilt here, whatever the file held at that index; StringBuffer.append
        // writes "null" for any instruction line that is missing.
        strings[INS] = new StringBuffer().append(strings[I0]).append("\n").append(
                strings[I1]).append("\n").append(
                strings[I2]).append("\n").append(
                strings[I3]).append("\n").append(
                strings[I4]).append("\n").append(
                strings[I5]).append("\n").append(
                strings[I6]).append("\n").append(
                strings[I7]).append("\n").append(
                strings[I8]).append("\n").append(
                strings[I9]).append("\n").append(
                strings[I10]).append("\n").toString();
        return strings;
    }

    String getString(int id) {
        // An id out of range throws with the ERROR text followed by the id and the array length,
        // for example id 75 gives the ERROR text, then "75 70".
        if (id >= 0 && id < strings.length) {
            return strings[id];
        }
        throw new IllegalArgumentException(new StringBuffer().append(strings[ERROR]).append(id).append(" ").append(strings.length).toString());
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences; an output array as long as the input is
     * always big enough because every character uses at least one byte.
     */
    String fromUTF8(byte[] in) {
        int inPos = 0;
        char[] out = new char[in.length];
        int outPos = 0;
        for (; inPos < in.length; ++inPos) {
            // Masked so bytes above 0x7F come out as 128 to 255 rather than as negative values.
            int c = in[inPos] & 0xFF;
            // Lead bytes from 0x80 to 0xDF are treated as two-byte sequences, for example 0xC3
            // 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, and 0xE0 and above as three-byte sequences.
            if (c < 0x80) {
                // single byte
            } else if (c < 0xE0) {
                // two-byte sequence
                c = ((c & 0x1F) << 6) | (in[++inPos] & 0x3F);
            } else {
                // three-byte sequence
                c = ((c & 0x0F) << 12) | ((in[++inPos] & 0x3F) << 6);
                c |= in[++inPos] & 0x3F;
                // For example, 0xEF 0xBB 0xBF gives (0xF << 12) | (0x3B << 6) | 0x3F = 0xFEFF =
                // 65279, which is skipped without adding a character.
                if (c == 65279) { // byte order mark
                    continue;
                }
            }
            out[outPos++] = (char) c;
        }
        // Only the outPos characters written are used, since multi-byte sequences make the output
        // shorter than the input.
        return new String(out, 0, outPos);
    }
}

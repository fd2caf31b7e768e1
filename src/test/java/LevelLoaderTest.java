/*
 * Runs level 4096 through loadLevelData on an anonymous BaseCanvas that logs each callback as
 * text, then matches the log against the layout Levels writes for the open room. The callbacks
 * that take extra fields read them from the loader's own stream, so each must read exactly the
 * width written or every later value shifts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** loadLevelData calls the screen's callbacks in stream order, reading each field's width. */
public class LevelLoaderTest {

    @Test
    public void levelZeroIsReadInOrder() {
        Emulator.start();
        // Waits for the sound prompt so the MIDlet is running before the resource is read.
        Emulator.waitForState(2, 10000);
        final StringBuffer calls = new StringBuffer();
        BaseCanvas recorder = new BaseCanvas(null) {
            public void initTileset(int entityId, int flagCount, int tilesetId, int tileWidth, int tileHeight, int tilesetEntityId) {
                calls.append("tileset " + flagCount + " " + tilesetId + " " + tileWidth + "x" + tileHeight + ";");
            }

            public void setTileFlag(int tilesetEntityId, int tileIndex) {
                calls.append("flag " + tileIndex + "=" + readFlag() + ";");
            }

            public void initMap(int columns, int rows) {
                calls.append("map " + columns + "x" + rows + ";");
            }

            public void setTile(int column, int row, int tileIndex) {
                // Logs three cells only: corners 0,0 and 19,29 on the wall border (tile 1) and 1,1
                // on the floor (tile 0).
                if (column == 0 && row == 0 || column == 19 && row == 29 || column == 1 && row == 1) {
                    calls.append("tile " + column + "," + row + "=" + tileIndex + ";");
                }
            }

            public void prepareEntityType(int type, int count) {
                calls.append("type " + type + " x" + count + ";");
            }

            public void placeEntity(int type, int x, int y) {
                // The gate (15) reads its link of 16 bits; a decoration (3) reads nothing.
                calls.append(type + "@" + x + "," + y + (type == 15 ? " link " + readBits(16) : "") + ";");
            }

            public void readPlayerData() {
                calls.append("player " + readBits(32) + "," + readBits(32) + " facing " + readBits(2));
            }
        };
        recorder.loadLevelData(4096);
        String text = calls.toString();
        // Flags read false, true, false, true because Levels writes t % 2 for tiles 0..3.
        assertTrue(text, text.startsWith("tileset 3 1042 16x16;flag 0=false;flag 1=true;flag 2=false;flag 3=true;map 20x30;tile 0,0=1;tile 1,1=0;tile 19,29=1;"));
        assertTrue(text, text.indexOf("type 15 x1;15@144,224 link 0;") > 0);
        assertTrue(text, text.indexOf("type 3 x4;3@32,32;3@272,32;3@32,432;3@272,432;") > 0);
        // The player entry has no trailing ';', so the text after the last one is exactly that
        // entry.
        assertEquals("player 160,392 facing 0", text.substring(text.lastIndexOf(';') + 1));
    }
}

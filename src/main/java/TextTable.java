import java.io.DataInputStream;

/**
 * Strings of one resource: u16 count, then count strings in readUTF format.
 */
public final class TextTable {
    private String[] strings = new String[0];

    public TextTable(int id) {
        try {
            DataInputStream in = Resources.openStream(id);
            in.readByte();
            strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = in.readUTF();
        } catch (Exception e) {
            // entries not read stay null and read as ""
        }
    }

    public String get(int i) {
        return i >= 0 && i < strings.length && strings[i] != null ? strings[i] : "";
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One key and its value. Stored as the key then the value, each in DataOutputStream.writeUTF
 * form; RecordCache.writeRecord finds a setting's earlier record by that leading key.
 */
public final class Setting {
    public String key;
    public String value;

    public Setting(AppSettings owner, StoredRecord rec) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec.data));
        try {
            key = in.readUTF();
            value = in.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Setting(AppSettings owner, String key, String value) {
        this.key = key;
        this.value = value;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(key);
            out.writeUTF(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }
}

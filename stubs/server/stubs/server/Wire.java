// Stand-in for the app's cloud server (test code, not part of the app): the client's binary
// framing - the 'SC' header (version, lengths, channel and message ids, flags, message type,
// status), a record with its header, then raw file bytes when the header's file length is set.
package stubs.server;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.io.DataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Wire {
    static final int RESPONSE = 1;
    static final int FILE = 2;

    /** One message: header fields, record, and the file bytes that followed it (or null). */
    static final class Msg {
        long channel;
        long id;
        long flags;
        String type;
        Record rec;
        byte[] file;
    }

    private Wire() {
    }

    /** Reads one message; null at the end of the stream. */
    static Msg read(InputStream in) throws IOException, RecordException {
        byte[] pre = new byte[6];
        if (!fill(in, pre, true)) {
            return null;
        }
        if (pre[0] != 'S' || pre[1] != 'C') {
            throw new IOException("not an SC message");
        }
        byte[] head = new byte[(((pre[4] & 0xff) << 8) | (pre[5] & 0xff)) - 6];
        fill(in, head, false);
        DataInputStream d = new DataInputStream(head);
        Msg m = new Msg();
        long recLen = d.readUnsignedInt();
        long fileLen = d.readLong();
        m.channel = d.readUnsignedInt();
        m.id = d.readUnsignedInt();
        d.readUnsignedShort();
        m.flags = d.readUnsignedInt();
        m.type = d.readUTFBytes((int) d.readVarInt());
        byte[] body = new byte[(int) recLen];
        fill(in, body, false);
        m.rec = new Record();
        m.rec.setByteArray(body);
        if (fileLen > 0) {
            m.file = new byte[(int) fileLen];
            fill(in, m.file, false);
        }
        return m;
    }

    static byte[] encode(long channel, long id, int flags, String type, Record rec, int fileLen)
            throws IOException, RecordException {
        byte[] body = rec.toByteArray();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        com.pelvabex.record.io.ByteArrayOutputStream hb = new com.pelvabex.record.io.ByteArrayOutputStream();
        com.pelvabex.record.io.DataOutputStream h = new com.pelvabex.record.io.DataOutputStream(hb);
        int typeLen = com.pelvabex.record.io.DataOutputStream.sizeOfUTF(type);
        int headLen = 38 + com.pelvabex.record.io.DataOutputStream.sizeOfVarInt(typeLen) + typeLen + 1;
        h.write(new byte[] { 'S', 'C', 5, 2 });
        h.writeUnsignedShort(headLen);
        h.writeUnsignedInt(body.length);
        h.writeLong(fileLen);
        h.writeUnsignedInt(channel);
        h.writeUnsignedInt(id);
        h.writeUnsignedShort(1);
        h.writeUnsignedInt(flags);
        h.writeVarInt(typeLen);
        h.writeUTFBytes(type);
        h.writeUnsignedInt(0);
        h.writeVarInt(0);
        h.writeUnsignedShort(0);
        h.flush();
        b.write(hb.toByteArray());
        b.write(body);
        return b.toByteArray();
    }

    static void write(OutputStream out, long channel, long id, int flags, String type, Record rec, byte[] file)
            throws IOException, RecordException {
        out.write(encode(channel, id, flags, type, rec, file == null ? 0 : file.length));
        if (file != null) {
            out.write(file);
        }
        out.flush();
    }

    private static boolean fill(InputStream in, byte[] b, boolean eofOk) throws IOException {
        for (int n = 0; n < b.length;) {
            int r = in.read(b, n, b.length - n);
            if (r < 0) {
                if (eofOk && n == 0) {
                    return false;
                }
                throw new IOException("connection closed");
            }
            n += r;
        }
        return true;
    }

    static byte[] md5(byte[] a, byte[] b) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(a);
            md.update(b);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xff));
        }
        return s.toString();
    }
}

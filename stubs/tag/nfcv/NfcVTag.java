// Stand-in for an NFC-V (ISO 15693) tag, a device that can't be had here. It holds a UID, 2048 blocks
// of 4 bytes and a password per number, and answers the frames that MainActivity sends through
// NfcV.transceive, which its Robolectric shadow below routes to the tag last presented.
package nfcv;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

public class NfcVTag {
    private static final int NFC_V = 5;
    private static final byte[] OK = {0x00};

    private static NfcVTag present;

    private final byte[] uid;
    private final byte[] memory = new byte[2048 * 4];
    private final Map<Integer, Long> passwords = new HashMap<>();
    private final Set<Integer> locked = new HashSet<>();

    public NfcVTag(byte[] uid) {
        this.uid = uid;
    }

    public void setPassword(int number, long password) {
        passwords.put(number, password);
    }

    public void setBlock(int block, byte... data) {
        System.arraycopy(data, 0, memory, block * 4, 4);
    }

    /** Locks the block: writes to it are refused with error 12. */
    public void lock(int block) {
        locked.add(block);
    }

    public byte[] block(int block) {
        return Arrays.copyOfRange(memory, block * 4, block * 4 + 4);
    }

    /** Brings the tag to the reader: the Tag that Android would hand to onTagDiscovered. */
    public Tag present() {
        present = this;
        return Tag.createMockTag(uid, new int[] {NFC_V}, new Bundle[] {new Bundle()}, 0L);
    }

    byte[] answer(byte[] frame) {
        // The first byte, the request flags, is never read, whereas an ISO 15693 tag acts on its
        // flags.
        switch (frame[1] & 0xFF) {
            case 0xB3: // present password: 02 B3 02 n p0..p7
                long given = littleEndian(frame, 4, 12);
                return Objects.equals(passwords.get(frame[3] & 0xFF), given) ? OK : new byte[] {0x01, 0x0F};
            case 0x30: // extended read single block, addressed: 22 30 uid(8) a0 a1
                if (frame.length != 12) {
                    return new byte[] {0x01, 0x02}; // format error
                }
                // The UID in an addressed frame is not compared with this tag's own, whereas an
                // ISO 15693 tag answers an addressed command only when the UID is its own.
                int block = (int) littleEndian(frame, 10, 12);
                byte[] answer = new byte[5];
                System.arraycopy(memory, block * 4, answer, 1, 4);
                return answer;
            case 0x21: // write single block: 02 21 b d0..d3
                return write(frame[2] & 0xFF, Arrays.copyOfRange(frame, 3, 7));
            case 0x31: // extended write single block: 02 31 b0 b1 d0..d3
                return write((int) littleEndian(frame, 2, 4), Arrays.copyOfRange(frame, 4, 8));
            default: // command not supported
                return new byte[] {0x01, 0x01};
        }
    }

    private byte[] write(int block, byte[] data) {
        if (locked.contains(block)) {
            return new byte[] {0x01, 0x12};
        }
        setBlock(block, data);
        return OK;
    }

    private static long littleEndian(byte[] frame, int from, int to) {
        long value = 0;
        for (int i = to - 1; i >= from; i--) {
            value = (value << 8) | (frame[i] & 0xFF);
        }
        return value;
    }

    /** Shadow of NfcV whose transceive is answered by the tag last presented. */
    @Implements(NfcV.class)
    public static class ShadowNfcV extends ShadowBasicTagTechnology {
        @Implementation
        protected byte[] transceive(byte[] data) {
            return present.answer(data);
        }
    }
}

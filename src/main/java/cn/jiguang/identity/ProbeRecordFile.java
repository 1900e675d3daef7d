/*
 * Stores one byte payload as a framed record: a 10-byte header of magic, schema and length, then
 * the payload, 0 to 9 pad bytes and a CRC32 over everything before it. readFile() checks the file
 * length and reads every byte, and decode() validates the record; each failure returns null and
 * leaves a ProbeFailure in lastFailure. publishPayload() checks the size, then under the same lock
 * publish() frames the record, writes it through AtomicFile into the .mid file and renames that
 * onto the real file. Padding makes each written file length end in the digit writeCount, which a
 * good publish advances and a good read resets.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.util.AtomicFile;

import androidx.annotation.Nullable;

import cn.jiguang.log.Logger;
import cn.jiguang.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * 单个探测记录文件读写。写入先写中间文件，再原子改名为正式文件；记录带魔数、长度与 CRC 校验。
 */
public final class ProbeRecordFile {

    /**
     * 失败事件回调监听器，供调用方上报。
     */
    public interface ProbeRecordListener {
        /**
         * @param kind   read/publish
         * @param stage  失败阶段，取值见下方常量
         * @param length 文件长度或记录长度，未知时为 -1
         * @param detail 异常摘要，可为 null
         *               <ul>
         *                 <li>"publish" + {@code payload / mkdir / mid / rename / verify}</li>
         *                 <li>"read"    + 记录错误：{@code magic / schema / crc / eof / len / frame / interrupted / io}</li>
         *               </ul>
         */
        void onEvent(String kind, String stage, long length, String detail);
    }

    private final File file;
    /**
     * 写入用的中间文件
     */
    private final File tmpFile;
    /**
     * Decimal digit, 0 to 9, that the next published file length must end in; it is read and
     * written only under lock, advanced by publish() and reset by a successful readFile().
     */
    private int writeCount = 0;
    private final Object lock = new Object();
    private final ProbeRecordListener listener;
    /**
     * Wraps tmpFile, not the final file, so AtomicFile's write lands in the .mid file and
     * publish() then renames that onto file.
     */
    private final AtomicFile atomicFile;
    /**
     * Cleared at the start of every readFile(); after a read it holds that read's failure, or null
     * on success or when the file is absent.
     */
    private volatile ProbeFailure lastFailure;

    public ProbeRecordFile(File dir, String name, ProbeRecordListener listener) {
        this.file = new File(dir, name);
        this.tmpFile = new File(dir, name + ".mid");
        this.atomicFile = new AtomicFile(this.tmpFile);
        this.listener = listener;
    }

    private void notifyListener(String kind, String stage, long length, String detail) {
        ProbeRecordListener local = this.listener;
        // Reporting is optional, and any Throwable from the listener is logged and dropped so it
        // cannot escape a read or a write.
        if (local == null) return;
        try {
            local.onEvent(kind, stage, length, detail);
        } catch (Throwable t) {
            Logger.info("ProbeRecordFile", "error listener threw, " + t);
        }
    }

    /**
     * 线程安全探测记录文件读接口
     * 第一次读取尝试
     * - 如果文件不存在返回空
     * - 如果文件读取出错 返回空
     * 自动重试一次，仍失败则上报最近一次失败
     */
    public byte[] readOrReport() {
        byte[] first = read();
        if (first != null) return first;
        byte[] second;
        ProbeFailure local;
        // The failure is taken under the same lock as the second read, so another thread's read
        // cannot replace it before it is reported.
        synchronized (lock) {
            second = readFile();
            local = second == null ? lastFailure : null;
        }
        // local stays null both when the retry succeeds and when the file is absent, since
        // readFile() records no failure for a missing file; only decode and I/O failures are
        // reported.
        if (local != null) {
            notifyListener(KIND_READ, local.kind, local.length, local.detail);
        }
        return second;
    }

    /**
     * 线程安全探测记录文件读接口
     * 文件不存在/读取出错返回null
     */
    @Nullable
    public byte[] read() {
        synchronized (lock) {
            return readFile();
        }
    }

    /**
     * 写入后读回校验，内容一致才算成功
     */
    public boolean writeVerified(byte[] data) {
        if (!publishPayload(data)) return false;
        // readFile() also refreshes writeCount. After a good publish it yields the same value publish
        // just set, since the file length ends in the old writeCount.
        byte[] read;
        ProbeFailure local;
        synchronized (lock) {
            read = readFile();
            local = read == null ? lastFailure : null;
        }
        // The decoded payload must equal the written bytes byte for byte; decoding without error
        // is not enough.
        boolean verified = read != null && java.util.Arrays.equals(data, read);
        if (!verified) {
            Logger.info("ProbeRecordFile", "publish read-back verify fail");
            // detail is mismatch when a different payload came back, read plus the failure stage
            // and detail when the read-back failed, or missing when it failed with no recorded
            // failure, as for an absent file.
            String detail = read != null ? "mismatch"
                : (local != null ? "read " + local.kind + (local.detail == null ? "" : ": " + local.detail)
                : "missing");
            // The length sent is the final file's current size from fileSize(), -1 if it is
            // absent.
            reportWithLength(KIND_PUBLISH, STAGE_VERIFY, detail);
        }
        return verified;
    }

    /**
     * 线程安全探测记录文件写接口
     */
    public boolean publishPayload(byte[] payload) {
        // The bound is 65536 - 10 - 4 - 9 = 65513, room for header, CRC and the largest pad, so
        // even a maximal frame stays within MAX_FILE_SIZE and readFile() accepts it. Invalid sizes
        // are reported without taking the lock.
        if (payload == null || payload.length == 0
            || payload.length > MAX_FILE_SIZE - HEADER_SIZE - 4 - (FRAME_MODULUS - 1)) {
            Logger.info("ProbeRecordFile", "publish reject, invalid payload len=" + (payload == null ? -1 : payload.length));
            reportWithLength(KIND_PUBLISH, STAGE_PAYLOAD, "len=" + (payload == null ? -1 : payload.length));
            return false;
        }
        // The lock shared with the readers keeps writeCount and the file from changing during a
        // read.
        synchronized (lock) {
            return publish(payload);
        }
    }

    /**
     * 获取 filesDir 下的文件，文件不保证存在
     *
     * @param context Context
     * @param name    文件名
     * @return File
     */
    public static File resolveFile(Context context, String name) {
        File dir = context.getFilesDir();
        // A null filesDir becomes an IllegalStateException instead of a File with no parent;
        // neither the directory nor the file is created here.
        if (dir == null) {
            throw new IllegalStateException("filesDir unavailable");
        }
        return new File(dir, name);
    }

    // ---------- record format ----------
    // MAGIC(4) + SCHEMA(2) + LEN(4) + PAYLOAD(L) + PAD(P) + CRC32(4) = 14 + L + P
    private static final int HEADER_SIZE = 10; // magic+schema+len
    private static final int MAX_FILE_SIZE = 65536;

    /**
     * 组帧：P = (count - ((14+L) mod 10) + 10) mod 10
     */
    private static byte[] frame(byte[] payload, int pad) {
        int coreSize = HEADER_SIZE + payload.length + pad;
        // Size is header + payload + pad + 4-byte CRC, with ints written big-endian, ByteBuffer's
        // default; e.g. 20 payload bytes with pad 9 give 10 + 20 + 9 + 4 = 43 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(coreSize + 4);
        buffer.putInt(MAGIC);
        buffer.putShort((short) SCHEMA_PROBE);
        buffer.putInt(payload.length);
        buffer.put(payload);
        for (int i = 0; i < pad; i++) {
            // Pad bytes are the letter P; decode() does not check their value, only the CRC covers
            // them.
            buffer.put((byte) 'P');
        }
        CRC32 crc32 = new CRC32();
        // The CRC covers header, payload and pad, every byte before the CRC field.
        crc32.update(buffer.array(), 0, coreSize);
        // getValue() returns an unsigned 32-bit value in a long; the int cast keeps its low 32
        // bits, the same form decode() compares against.
        buffer.putInt((int) crc32.getValue());
        return buffer.array();
    }

    /**
     * 解析记录并校验。成功返回 payload，任何失败返回 null。
     */
    private byte[] decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        ProbeFailure fail;
        if (buffer.getInt() != MAGIC) {
            Logger.info("ProbeRecordFile", "decode reject, bad magic");
            fail = new ProbeFailure(STAGE_MAGIC, raw.length, null);
        } else {
            short schema = buffer.getShort();
            if (schema != SCHEMA_PROBE) {
                Logger.info("ProbeRecordFile", "decode reject, schema=" + schema);
                fail = new ProbeFailure(STAGE_SCHEMA, raw.length, "schema=" + schema);
            } else {
                int payloadLength = buffer.getInt();
                // Pad is whatever lies between payload and CRC; e.g. a 43-byte file with
                // payloadLength 20 gives 43 - 10 - 20 - 4 = 9.
                int pad = raw.length - HEADER_SIZE - payloadLength - 4;
                // Rejects a zero or negative length field, a length too large for the file
                // (negative pad) and a length that leaves more than 9 pad bytes.
                if (payloadLength <= 0 || pad < 0 || pad > FRAME_MODULUS - 1) {
                    Logger.info("ProbeRecordFile", "decode reject, bad payloadLen=" + payloadLength + ", len=" + raw.length);
                    fail = new ProbeFailure(STAGE_FRAME, raw.length, "payloadLen=" + payloadLength);
                } else {
                    int crcOffset = raw.length - 4;
                    CRC32 crc32 = new CRC32();
                    // The stored CRC is read at an absolute offset, the last 4 bytes, without
                    // moving the buffer position.
                    crc32.update(raw, 0, crcOffset);
                    int storedCrc = buffer.getInt(crcOffset);
                    if ((int) crc32.getValue() == storedCrc) {
                        byte[] result = new byte[payloadLength];
                        System.arraycopy(raw, HEADER_SIZE, result, 0, payloadLength);
                        return result;
                    }
                    Logger.info("ProbeRecordFile", "decode reject, crc mismatch, len=" + raw.length + ", pad=" + pad);
                    fail = new ProbeFailure(STAGE_CRC, raw.length, "pad=" + pad);
                }
            }
        }
        // Only failures reach this point; a valid record returned above and leaves lastFailure as
        // readFile() cleared it, null.
        lastFailure = fail;
        return null;
    }

    private long fileLength(FileInputStream fis) throws android.system.ErrnoException, java.io.IOException {
        // fstat on the open descriptor measures the file actually opened, even if the path is
        // replaced afterwards.
        return android.system.Os.fstat(fis.getFD()).st_size;
    }

    private void reportWithLength(String kind, String stage, String detail) {
        // The length sent is the current size of the final file, not of the payload or frame.
        notifyListener(kind, stage, fileSize(), detail);
    }

    private static boolean isInterrupt(Throwable t) {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof java.nio.channels.ClosedByInterruptException
                || c instanceof java.io.InterruptedIOException
                || c instanceof InterruptedException) {
                return true;
            }
            // A Throwable whose cause is itself would otherwise keep the loop from ending.
            if (c.getCause() == c) break;
        }
        return false;
    }

    private byte[] readFile() {
        lastFailure = null;
        // A missing file is not a failure: null comes back with lastFailure still null.
        if (!file.exists()) return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            long length = fileLength(fis);
            // 15 bytes is the smallest record: a 10-byte header, one payload byte and a 4-byte
            // CRC; the MAX_FILE_SIZE cap keeps the int cast exact and the buffer at most 64 KiB.
            if (length < HEADER_SIZE + 5 || length > MAX_FILE_SIZE) {
                Logger.info("ProbeRecordFile", "read reject, bad file len=" + length);
                lastFailure = new ProbeFailure(STAGE_LEN, length, null);
                return null;
            }
            byte[] raw = new byte[(int) length];
            int offset = 0;
            // read() can return fewer bytes than asked, so the loop keeps filling the buffer; -1
            // means the file ended before the length fstat reported.
            while (offset < raw.length) {
                int read = fis.read(raw, offset, raw.length - offset);
                if (read < 0) {
                    Logger.info("ProbeRecordFile", "read reject, unexpected eof at " + offset);
                    lastFailure = new ProbeFailure(STAGE_EOF, length, "at " + offset);
                    return null;
                }
                offset += read;
            }
            byte[] result = decode(raw);
            // E.g. reading a 43-byte record sets writeCount to 44 mod 10 = 4, so the next publish
            // pads to a length ending in 4; failed reads leave writeCount unchanged.
            if (result != null) {
                // 下次写入的文件长度以读到的长度加一为个位
                writeCount = (raw.length + 1) % FRAME_MODULUS;
            }
            return result;
        } catch (Throwable t) { // 中断等一律无记录，不外抛
            Logger.info("ProbeRecordFile", "read failed, " + t.getMessage());
            // Every Throwable, errors included, ends as null with length -1, stage interrupted
            // when any cause is an interrupt type and io otherwise.
            lastFailure = new ProbeFailure(isInterrupt(t) ? STAGE_INTERRUPTED : STAGE_IO, -1, t.toString());
            return null;
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    private boolean publish(byte[] payload) {
        File dir = file.getParentFile();
        // The parent is created when missing; a null parent skips this step.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Logger.info("ProbeRecordFile", "publish failed, mkdirs fail");
            reportWithLength(KIND_PUBLISH, STAGE_MKDIR, null);
            return false;
        }
        // E.g. writeCount 3 and a 20-byte payload: 34 mod 10 = 4, pad = (3 - 4 + 10) mod 10 = 9,
        // file length 43 ends in 3. Adding FRAME_MODULUS before the final mod keeps the difference
        // non-negative.
        int pad = (writeCount - (HEADER_SIZE + payload.length + 4) % FRAME_MODULUS + FRAME_MODULUS) % FRAME_MODULUS;
        byte[] framed = frame(payload, pad);
        FileOutputStream fos = null;
        try {
            // finishWrite completes the .mid file; on any Throwable failWrite discards the partial
            // write, and fos is null only if startWrite itself threw.
            fos = atomicFile.startWrite();
            fos.write(framed);
            atomicFile.finishWrite(fos);
        } catch (Throwable t) {
            Logger.info("ProbeRecordFile", "publish failed at mid stage, " + t);
            if (fos != null) atomicFile.failWrite(fos);
            reportWithLength(KIND_PUBLISH, STAGE_MID, t.toString());
            return false;
        }
        // The final name changes only after the .mid file is complete, through one rename within
        // the same directory, so readers find a whole record.
        if (!commitRename()) {
            Logger.info("ProbeRecordFile", "publish failed, final rename fail");
            reportWithLength(KIND_PUBLISH, STAGE_RENAME, null);
            return false;
        }
        // Advanced only after every step succeeded; after any failure above writeCount stays, so a
        // retry aims at the same length digit.
        writeCount = (writeCount + 1) % FRAME_MODULUS;
        return true;
    }

    private boolean commitRename() {
        try {
            // renameTo reports failure as false, and a thrown SecurityException or other Throwable
            // is mapped to false too.
            return tmpFile.renameTo(file);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return 文件是否存在
     */
    public boolean exists() {
        return file.exists();
    }

    /**
     * @return 文件的长度，文件不存在/出现异常返回-1
     */
    public long fileSize() {
        try {
            // -1 for an absent file or any Throwable; length() returns 0 if the file vanishes
            // between the two calls.
            return file.exists() ? file.length() : -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Must equal the first four bytes of a record for decode() to accept it.
     */
    private static final int MAGIC = 1245925958;
    private static final int SCHEMA_PROBE = 1;
    /**
     * Pad never exceeds FRAME_MODULUS - 1, and written file lengths cycle through last digits 0 to
     * 9.
     */
    private static final int FRAME_MODULUS = 10;

    // ProbeRecordListener interface 中 kind 取值

    /**
     * 写入失败
     */
    private static final String KIND_PUBLISH = "publish";
    /**
     * 读取失败
     */
    private static final String KIND_READ = "read";

    // ProbeRecordListener interface 中 publish 过程中 stage 取值

    /**
     * 载荷长度非法
     */
    private static final String STAGE_PAYLOAD = "payload";
    /**
     * 创建文件夹失败
     */
    private static final String STAGE_MKDIR = "mkdir";
    /**
     * 中间文件写失败
     */
    private static final String STAGE_MID = "mid";
    /**
     * 文件重命名失败
     */
    private static final String STAGE_RENAME = "rename";

    // ProbeRecordListener interface 中 read 过程中 stage 取值

    /**
     * 魔数校验错误
     */
    private static final String STAGE_MAGIC = "magic";
    /**
     * 协议版本错误
     */
    private static final String STAGE_SCHEMA = "schema";
    /**
     * 数据校验错误
     */
    private static final String STAGE_CRC = "crc";
    /**
     * 文件提前结束
     */
    private static final String STAGE_EOF = "eof";
    /**
     * 长度错误
     */
    private static final String STAGE_LEN = "len";
    /**
     * 帧长度字段错误
     */
    private static final String STAGE_FRAME = "frame";
    /**
     * 中断
     */
    private static final String STAGE_INTERRUPTED = "interrupted";
    /**
     * IO错误
     */
    private static final String STAGE_IO = "io";

    /**
     * Sent when writeVerified()'s read-back does not return the written payload.
     */
    private static final String STAGE_VERIFY = "verify";

    /**
     * kind holds one of the STAGE_ strings; readOrReport() passes it as the stage argument, with
     * KIND_READ as the kind.
     */
    public static final class ProbeFailure {
        public final String kind;
        public final long length;
        public final String detail;

        public ProbeFailure(String kind, long length, String detail) {
            this.kind = kind;
            this.length = length;
            this.detail = detail;
        }
    }

    /**
     * Four file attributes compared as one value; equals requires all four to match, and hashCode
     * is consistent with it.
     */
    public static final class ProbeFileStamp {
        public long inode;
        public long length;
        public long modified;
        public long changed;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ProbeFileStamp)) return false;
            ProbeFileStamp that = (ProbeFileStamp) o;
            return length == that.length && modified == that.modified
                && changed == that.changed && inode == that.inode;
        }

        @Override
        public int hashCode() {
            // Folds both halves of length but, after the int cast, only the low 32 bits of
            // modified, changed and inode; equal stamps still hash alike.
            return (int) (length ^ (length >>> 32) ^ modified ^ changed ^ inode);
        }
    }
}

/*
 * Reads one record file without writing it and returns the payload only when the whole record
 * checks out: readFile() verifies the file length and reads every byte, and decode() checks magic,
 * schema 1, the length field, 0 to 9 pad bytes and a trailing CRC32 before copying the payload.
 * Each failure returns null and leaves a RecordFailure in lastFailure. read() and readOrReport()
 * run readFile() under one lock; readOrReport() retries once and hands a second failure to the
 * optional listener.
 */
package cn.jiguang.identity;

import android.content.Context;

import androidx.annotation.Nullable;

import cn.jiguang.log.Logger;
import cn.jiguang.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * 单个记录文件的只读访问，记录带魔数、长度与 CRC 校验。
 */
public final class RecordFile {

    /**
     * 失败事件回调监听器，供调用方上报。
     */
    public interface RecordListener {
        /**
         * @param kind   read
         * @param stage  失败阶段，取值见下方常量
         * @param length 文件长度或记录长度，未知时为 -1
         * @param detail 异常摘要，可为 null
         *               <ul>
         *                 <li>"read"    + 记录错误：{@code magic / schema / crc / eof / len / frame / interrupted / io}</li>
         *               </ul>
         */
        void onEvent(String kind, String stage, long length, String detail);
    }

    private final File file;
    private final RecordListener listener;
    private final Object lock = new Object();
    /**
     * Cleared at the start of every readFile(); afterwards it holds that read's failure, or null
     * on success or when the file is absent.
     */
    private volatile RecordFailure lastFailure;

    public RecordFile(File dir, String name, RecordListener listener) {
        this.file = new File(dir, name);
        this.listener = listener;
    }

    private void notifyListener(String kind, String stage, long length, String detail) {
        RecordListener local = this.listener;
        // Reporting is optional, and any Throwable from the listener is logged and dropped so it
        // cannot escape a read.
        if (local == null) return;
        try {
            local.onEvent(kind, stage, length, detail);
        } catch (Throwable t) {
            Logger.info("RecordFile", "error listener threw, " + t);
        }
    }

    /**
     * 线程安全记录文件读接口
     * 文件不存在/读取出错返回null
     */
    @Nullable
    public byte[] read() {
        synchronized (lock) {
            return readFile();
        }
    }

    /**
     * 线程安全记录文件读接口
     * 第一次读取尝试
     * - 如果文件不存在返回空
     * - 如果文件读取出错 返回空
     * 自动重试一次，仍失败则上报最近一次失败
     */
    public byte[] readOrReport() {
        byte[] first = read();
        if (first != null) return first;
        byte[] second;
        RecordFailure local;
        // The failure is taken under the same lock as the second read, so another thread's read
        // cannot replace it before it is reported.
        synchronized (lock) {
            second = readFile();
            local = second == null ? lastFailure : null;
        }
        // local stays null both when the retry succeeds and when the file is absent, since
        // readFile() records no failure for a missing file.
        if (local != null) {
            notifyListener(KIND_READ, local.kind, local.length, local.detail);
        }
        return second;
    }

    /**
     * 获取 NoBackupFiles 目录下的文件，文件不保证存在
     *
     * @param context Context
     * @param name    文件名
     * @return File
     */
    public static File resolveNoBackupFile(Context context, String name) {
        // Neither the directory nor the file is created or checked here.
        File dir = context.getNoBackupFilesDir();
        return new File(dir, name);
    }

    // ---------- record format ----------
    // MAGIC(4) + SCHEMA(2) + LEN(4) + PAYLOAD(L) + PAD(P) + CRC32(4) = 14 + L + P
    private static final int HEADER_SIZE = 10; // magic+schema+len
    private static final int MAX_FILE_SIZE = 65536;

    /**
     * 解析记录并校验。成功返回 payload，任何失败返回 null。
     */
    private byte[] decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        RecordFailure fail;
        if (buffer.getInt() != MAGIC) {
            Logger.info("RecordFile", "decode reject, bad magic");
            fail = new RecordFailure(STAGE_MAGIC, raw.length, null);
        } else {
            short schema = buffer.getShort();
            // Only schema 1 is accepted; any other value fails with that number in the detail.
            if (schema != 1) {
                Logger.info("RecordFile", "decode reject, schema=" + schema);
                fail = new RecordFailure(STAGE_SCHEMA, raw.length, "schema=" + schema);
            } else {
                int payloadLength = buffer.getInt();
                // Pad is whatever lies between payload and CRC; e.g. a 43-byte file with
                // payloadLength 20 gives 43 - 10 - 20 - 4 = 9, the largest allowed.
                int pad = raw.length - HEADER_SIZE - payloadLength - 4;
                // Rejects a zero or negative length field, a length too large for the file
                // (negative pad) and one that leaves more than 9 pad bytes.
                if (payloadLength <= 0 || pad < 0 || pad > FRAME_MODULUS - 1) {
                    Logger.info("RecordFile", "decode reject, bad payloadLen=" + payloadLength + ", len=" + raw.length);
                    fail = new RecordFailure(STAGE_FRAME, raw.length, "payloadLen=" + payloadLength);
                } else {
                    int crcOffset = raw.length - 4;
                    CRC32 crc32 = new CRC32();
                    // The CRC covers header, payload and pad, every byte before the trailing 4;
                    // the stored value is read big-endian at an absolute offset.
                    crc32.update(raw, 0, crcOffset);
                    int storedCrc = buffer.getInt(crcOffset);
                    if ((int) crc32.getValue() == storedCrc) {
                        byte[] result = new byte[payloadLength];
                        // The payload starts right after the 10-byte header and is copied into a
                        // new array of exactly payloadLength bytes.
                        System.arraycopy(raw, HEADER_SIZE, result, 0, payloadLength);
                        return result;
                    }
                    Logger.info("RecordFile", "decode reject, crc mismatch, len=" + raw.length + ", pad=" + pad);
                    fail = new RecordFailure(STAGE_CRC, raw.length, "pad=" + pad);
                }
            }
        }
        lastFailure = fail;
        return null;
    }

    private long fileLength(FileInputStream fis) throws android.system.ErrnoException, java.io.IOException {
        // fstat on the open descriptor measures the file actually opened, even if the path is
        // replaced afterwards.
        return android.system.Os.fstat(fis.getFD()).st_size;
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

    @Nullable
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
                Logger.info("RecordFile", "read reject, bad file len=" + length);
                lastFailure = new RecordFailure(STAGE_LEN, length, null);
                return null;
            }
            byte[] raw = new byte[(int) length];
            int offset = 0;
            while (offset < raw.length) {
                // read() can return fewer bytes than asked, so the loop keeps filling the buffer;
                // -1 means the file ended before the length fstat reported.
                int read = fis.read(raw, offset, raw.length - offset);
                if (read < 0) {
                    Logger.info("RecordFile", "read reject, unexpected eof at " + offset);
                    lastFailure = new RecordFailure(STAGE_EOF, length, "at " + offset);
                    return null;
                }
                offset += read;
            }
            return decode(raw);
        } catch (Throwable t) { // 中断等一律无记录，不外抛
            Logger.info("RecordFile", "read failed, " + t.getMessage());
            lastFailure = new RecordFailure(isInterrupt(t) ? STAGE_INTERRUPTED : STAGE_IO, -1, t.toString());
            return null;
        } finally {
            IoUtils.closeQuietly(fis);
        }
    }

    private static final int MAGIC = 1245925958;
    /**
     * Pad never exceeds FRAME_MODULUS - 1 bytes.
     */
    private static final int FRAME_MODULUS = 10;

    // RecordListener interface 中 kind 取值
    /**
     * 读取失败
     */
    private static final String KIND_READ = "read";

    // RecordListener interface 中 read 过程中 stage 取值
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
     * kind holds one of the STAGE_ strings; readOrReport() passes it as the stage argument, with
     * KIND_READ as the kind.
     */
    public static final class RecordFailure {
        public final String kind;
        public final long length;
        public final String detail;

        public RecordFailure(String kind, long length, String detail) {
            this.kind = kind;
            this.length = length;
            this.detail = detail;
        }
    }

    /**
     * 检测文件是否存在
     */
    public boolean exists() {
        return file.exists();
    }
}

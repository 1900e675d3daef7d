// Host stand-in (not product code): a Robolectric shadow of libcore.io.Linux whose
// fstat(FileDescriptor) answers the file's real size, which Robolectric's own answer leaves at 0.
// Registered in src/test/resources/robolectric.properties so RecordFile/ProbeRecordFile can run.
package cn.jiguang.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowFstatLinux extends ShadowLinux {

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        long size;
        try {
            // The stream is not closed: the descriptor belongs to the caller.
            size = new FileInputStream(fd).getChannel().size();
        } catch (IOException e) {
            throw new ErrnoException("fstat", OsConstants.EBADF);
        }
        long now = System.currentTimeMillis() / 1000;
        // Unlike a real fstat, mode is always S_IFREG and every timestamp is now.
        return new StructStat(0, 0, OsConstants.S_IFREG, 1, 0, 0, 0, size, now, now, now, 4096, (size + 511) / 512);
    }
}

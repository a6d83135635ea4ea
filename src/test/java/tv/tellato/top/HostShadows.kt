// Host fixes, test code only: they let Android's own getPackageArchiveInfo parse and verify a
// real APK under Robolectric on the JVM.
package tv.tellato.top

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Reads the range into a heap buffer: the real one needs a DirectByteBuffer constructor the JVM lacks. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(
        @ClassName("android.util.apk.DataDigester") digester: Any,
        offset: Long,
        size: Int,
    ) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        // The source's own start in the file plus the requested offset gives the absolute position
        // to read from.
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        // The stream is left open: closing it would close the descriptor that the parser owns.
        val channel = FileInputStream(fd).channel
        // Positional reads leave the descriptor's shared file position untouched, so the parser's
        // own reads are not disturbed.
        while (buffer.hasRemaining()) {
            // A negative count means the file ended before size bytes; failing here avoids looping
            // forever.
            check(channel.read(buffer, start + buffer.position()) >= 0)
        }
        // Flip so the digester consumes exactly the bytes just read, from position zero.
        buffer.flip()
        ReflectionHelpers.callInstanceMethod<Any>(
            digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer),
        )
    }
}

/** Falls back to the signers that Android's parser found when the test set none. */
@Implements(SigningInfo::class)
class ShadowApkSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: real.signingDetails?.signatures
}

/*
 * Stand-in, on the Robolectric side, for the device's native memory (libimagepipeline.so), which
 * a JVM can't load: where Fresco asks for its native memory pool it gets its own Java one.
 */
package app.misavio.banat;

import com.facebook.imagepipeline.memory.MemoryChunkPool;
import com.facebook.imagepipeline.memory.PoolFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = PoolFactory.class, isInAndroidSdk = false)
public class ShadowPoolFactory {
    @RealObject
    private PoolFactory realPoolFactory;

    @Implementation
    public MemoryChunkPool getNativeMemoryChunkPool() {
        return realPoolFactory.getBufferMemoryChunkPool();
    }
}

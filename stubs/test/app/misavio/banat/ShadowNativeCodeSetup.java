/*
 * Stand-in, on the Robolectric side, for the device's native code (Fresco's .so libraries), which
 * a JVM can't load: Fresco is told that none is there and takes its Java paths.
 */
package app.misavio.banat;

import com.facebook.imagepipeline.core.NativeCodeSetup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeCodeSetup.class, isInAndroidSdk = false)
public class ShadowNativeCodeSetup {

    @Implementation
    public static boolean getUseNativeCode() {
        return false;
    }
}

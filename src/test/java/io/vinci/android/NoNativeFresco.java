package io.vinci.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fresco's pipeline as the tests run it: its native code can't load on a JVM host, so the
 * pipeline is told that it is disabled.
 */
@Implements(className = "com.facebook.imagepipeline.core.ImagePipelineExperiments", isInAndroidSdk = false)
public class NoNativeFresco {

    @Implementation
    public boolean isNativeCodeDisabled() {
        return true;
    }
}

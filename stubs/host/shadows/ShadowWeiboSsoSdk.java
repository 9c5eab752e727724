// Stands in for the native part of the served Weibo SDK: its SSO class loads Android-only native
// libraries in its static initializer, which no desktop JVM can load. robolectric.properties
// applies this shadow to every run.
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.weibo.ssosdk.WeiboSsoSdk", isInAndroidSdk = false)
public class ShadowWeiboSsoSdk {
    @Implementation
    protected static void __staticInitializer__() {
    }
}

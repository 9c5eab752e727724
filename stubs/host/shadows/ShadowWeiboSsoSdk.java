// Stands in for the native part of the served Weibo SDK: its SSO class loads Android-only native
// libraries in its static initializer, which no desktop JVM can load, and computes the visitor id
// (aid) with them. Here the class loads without them and the visitor login hands the SDK a
// random aid, so the SDK finishes its init as on a device. robolectric.properties applies this
// shadow to every run.
package shadows;

import com.weibo.ssosdk.VisitorLoginListener;
import com.weibo.ssosdk.WeiboSsoSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@Implements(value = WeiboSsoSdk.class, isInAndroidSdk = false)
public class ShadowWeiboSsoSdk {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void visitorLogin(VisitorLoginListener listener) {
        WeiboSsoSdk.VisitorLoginInfo info = new WeiboSsoSdk.VisitorLoginInfo();
        ReflectionHelpers.setField(info, "mAid", UUID.randomUUID().toString());
        listener.handler(info);
    }
}

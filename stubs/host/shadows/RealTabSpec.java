// Goes with RealTabHost: the real TabHost.TabSpec runs instead of Robolectric's shadow.
package shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}

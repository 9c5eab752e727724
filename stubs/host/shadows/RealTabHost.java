// Robolectric's own TabHost shadow keeps tab specs to itself and leaves the TabWidget empty, so
// the app's tab screens (home news, file share) would find no tabs: this shadow lets the real
// TabHost run. robolectric.properties applies it to every run.
package shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}

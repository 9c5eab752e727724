// The start command (README): brings the site stand-in up, launches MainActivity under
// Robolectric as a first-time user would (privacy prompt agreed, splash passed) and prints the
// texts the main screen shows.
package start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvino.ewitkey.MainActivity;
import com.norvino.ewitkey.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sitestub.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SiteServer.start();
        SiteServer.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.agreementConfirm).performClick();
        activity.findViewById(R.id.start_skip_count_down).performClick();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("== ewitkey main screen ==");
        print(activity.findViewById(R.id.relativeWebView));
        BottomNavigationView tabs = activity.findViewById(R.id.nav_view_bottom);
        StringBuilder line = new StringBuilder("bottom tabs:");
        for (int i = 0; i < tabs.getMenu().size(); i++) {
            line.append(" [").append(tabs.getMenu().getItem(i).getTitle()).append("]");
        }
        System.out.println(line);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getId() == R.id.nav_view) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

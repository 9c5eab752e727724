package com.norvino.ewitkey;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.norvino.ewitkey.webview.JSMethod;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProbeWebTmpTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        Intent i = new Intent(Intent.ACTION_VIEW).setClassName("com.norvino.ewitkey", ContentActivity.class.getName()).putExtra("url", "https://www.sample-site.example/a.html");
        ContentActivity c = Robolectric.buildActivity(ContentActivity.class, i).setup().get();
        JSMethod js = new JSMethod(c);
        System.out.println("PROBE canGoBack=" + c.webView.canGoBack());
        c.webView.loadUrl("https://www.sample-site.example/b.html");
        System.out.println("PROBE canGoBack2=" + c.webView.canGoBack());
        try { js.doLogin("weibo"); } catch (Throwable t) { t.printStackTrace(System.out); }
        shadowOf(getMainLooper()).idle();
        System.out.println("PROBE weibo login started=" + shadowOf(c).getNextStartedActivity());
        try { js.share("weibo", "{\"title\":\"T\",\"url\":\"https://u\",\"desc\":\"D\"}"); } catch (Throwable t) { t.printStackTrace(System.out); }
        shadowOf(getMainLooper()).idle();
        System.out.println("PROBE weibo share started=" + shadowOf(c).getNextStartedActivity());
        try { js.share("weixin", "{\"title\":\"T\",\"url\":\"https://u\",\"desc\":\"D\"}"); } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("PROBE wx share started=" + shadowOf(c).getNextStartedActivity());
        try { js.doLogin("wx"); } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("PROBE wx login started=" + shadowOf(c).getNextStartedActivity());
        try { js.down("https://www.sample-site.example/f.pdf", "f.pdf"); } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("PROBE down dialog=" + ShadowDialog.getLatestDialog());
        js.startScanErcode();
        System.out.println("PROBE scan dialog=" + ShadowDialog.getLatestDialog());
    }
}

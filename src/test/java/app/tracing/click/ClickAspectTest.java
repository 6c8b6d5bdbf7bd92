package app.tracing.click;

import static org.junit.Assert.assertTrue;

import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.user.mine.about.AboutActivity;
import com.dorvitec.business.wwkk;
import com.valtarel.tracker.tracer.event.TraceRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A click on a view of a real screen reaches the tracker through the woven ClickAspect, and the tracker sends it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class ClickAspectTest {

    @Test
    public void clickOnAboutScreenIsTracked() {
        List<Map<String, ?>> sent = new ArrayList<>();
        wwkk.EventSink.Listener listener = (name, values) -> sent.add(values);
        wwkk.INSTANCE.getRecorder().addListener(listener);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // performClick, not a touch: only the advice woven into the screen's onClick sees it
        activity.findViewById(R.id.appPrivacy).performClick();
        TraceRecorder.factory.getInstance().onEvent("end");   // the session ends: the buffered events go out
        wwkk.INSTANCE.getRecorder().removeListener(listener);

        assertTrue(sent.toString(), sent.stream().anyMatch(v -> "EVENT".equals(v.get("path"))
                && "click".equals(v.get("sub_type")) && String.valueOf(v.get("name")).endsWith("appPrivacy")));
    }

    @Test
    public void clickOnAnonymousViewIsTracked() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        android.view.View view = new android.view.View(activity) { };   // anonymous class: no canonical name
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).addView(view);

        ClickTracer.Companion.getInstance().trackView(view);
    }
}

package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenteria.dance.dancedetector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start (see README): launches the manifest's TV launcher activity under Robolectric, with
 * ContentServer serving stubs/content, and prints what the screen shows once the list has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer.serve(new File(System.getProperty("stub.content")));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(activity, launch).setup().get();
        System.out.println("Started " + info.activityInfo.name);

        RecyclerView grid = screen.findViewById(R.id.vg_gridView);
        for (int i = 0; i < 100 && grid.getChildCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Dance grid:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.tv_videoName)).getText());
        }
        View ad = screen.findViewById(R.id.advertisement);
        TextView adText = screen.findViewById(R.id.advertisement_text);
        System.out.println("Splash ad: " + (ad.getVisibility() == View.VISIBLE ? "showing, \"" + adText.getText() + "\"" : "gone"));
    }
}

// Stands in for UpdateAppUtils (update.UpdateAppUtils, obfuscated members): the "new version" dialog.
package update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import h.b;

public class UpdateAppUtils {
    private static final UpdateAppUtils INSTANCE = new UpdateAppUtils();
    private static WeakReference<Activity> current = new WeakReference<>(null);

    private String apkUrl = "";
    private CharSequence title = "";
    private CharSequence content = "";
    private b config = new b();

    /** Call once from Application.onCreate: the dialog shows over the activity resumed last. */
    public static void init(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { current = new WeakReference<>(activity); }
            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** getInstance */
    public static UpdateAppUtils c() {
        return INSTANCE;
    }

    /** apkUrl: opened in the browser by the dialog's update button. */
    public UpdateAppUtils a(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    /** updateTitle */
    public UpdateAppUtils m(CharSequence title) {
        this.title = title;
        return this;
    }

    /** updateConfig */
    public UpdateAppUtils k(b config) {
        this.config = config;
        return this;
    }

    /** updateContent */
    public UpdateAppUtils l(CharSequence content) {
        this.content = content;
        return this;
    }

    /** update: shows the dialog on the main thread over the current activity; nothing when there is none. */
    public void j() {
        Activity activity = current.get();
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(content)
                .setCancelable(!config.isForce())
                .setPositiveButton("立即更新", (dialog, which) -> {
                    if (!apkUrl.isEmpty()) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                });
        if (!config.isForce()) builder.setNegativeButton("暂不更新", null);
        builder.show();
    }
}

/*
 * Android activity that hosts the Qt game, starts and stops the helper pack and source services
 * around the Qt lifecycle, routes activity results through the background-image handler, and lets
 * other code trigger haptic feedback without holding an activity. onCreate stores itself in a weak
 * static reference, and playGameHaptic reads that reference to post the vibration onto the UI
 * thread.
 */
package org.rendador.FreeKill;

import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;

import java.lang.ref.WeakReference;

import org.qtproject.qt.android.bindings.QtActivity;

public final class GameActivity extends QtActivity {

    /**
     * Weak so the static field does not keep a destroyed activity alive; volatile so callers on
     * other threads see the latest instance.
     */
    private static volatile WeakReference<GameActivity> activeActivity =
            new WeakReference<>(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activeActivity = new WeakReference<>(this);
        CounterStartup.run(this);
        // Embedded packs are prepared before Qt's own onCreate and started only after it returns.
        CounterEmbeddedPacks.prepare(this);
        super.onCreate(savedInstanceState);
        CounterEmbeddedPacks.start();
        CounterPackageSources.start(this);
        CounterResourcePacks.start(this);
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, since a newer instance may already have replaced
        // it.
        if (activeActivity.get() == this) {
            activeActivity.clear();
        }
        CounterEmbeddedPacks.stop();
        CounterResourcePacks.stop();
        CounterPackageSources.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback reports the final result; the original request code is kept.
        if (!CounterBackgroundImages.intercept(
                this, requestCode, resultCode, data,
                (selectedResultCode, selectedData) ->
                        finishImageSelection(requestCode, selectedResultCode, selectedData))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void finishImageSelection(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True means feedback was queued, not performed; for example kind 1 queues CLOCK_TICK, while
     * kind 3 or no live activity returns false.
     */
    public static boolean playGameHaptic(int kind) {
        final GameActivity activity = activeActivity.get();
        if (activity == null || activity.isFinishing()) return false;
        final int feedbackConstant;
        if (kind == 0) {
            feedbackConstant = HapticFeedbackConstants.LONG_PRESS;
        } else if (kind == 1) {
            feedbackConstant = HapticFeedbackConstants.CLOCK_TICK;
        } else if (kind == 2) {
            feedbackConstant = HapticFeedbackConstants.VIRTUAL_KEY;
        } else {
            return false;
        }
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread because the activity can finish or lose focus after
            // the task is queued.
            if (activity.isFinishing() || !activity.hasWindowFocus()) return;
            activity.getWindow().getDecorView().performHapticFeedback(feedbackConstant);
        });
        return true;
    }
}

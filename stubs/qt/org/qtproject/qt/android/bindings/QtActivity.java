/*
 * Stand-in for Qt's QtActivity, the host that loads the Qt program (QML, Lua and the native
 * libraries), which is not rebuilt here. It is a plain Activity and prints the activity results
 * that GameActivity hands on to it, where the Qt side would take them.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.content.Intent;

public class QtActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("QtActivity result request=" + requestCode + " result=" + resultCode
                + " data=" + (data == null ? null : data.getData())
                + " type=" + (data == null ? null : data.getType()));
    }
}

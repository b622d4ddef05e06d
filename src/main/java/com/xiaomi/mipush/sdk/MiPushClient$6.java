/*
 * Holds an Android Context and, when onCallback runs, passes that context to ek.a_7.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.push.ek;
import com.xiaomi.push.service.aq$a;

final class MiPushClient$6 extends aq$a {
    final Context context;

    MiPushClient$6(int v, String s, Context context) {
        // The int and string go unchanged to the aq$a constructor.
        super(v, s);
        this.context = context;
    }

    @Override
    protected void onCallback() {
        ek.a_7(this.context);
    }
}

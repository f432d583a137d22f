// Stand-in for Umeng's UMConfigure (analytics SDK; its served jar fails bytecode verification under Robolectric):
// keeps the user's policy-consent answer, which is all the app hands it. No analytics are sent.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static void submitPolicyGrantResult(Context context, boolean granted) {
        context.getSharedPreferences("umeng", Context.MODE_PRIVATE).edit().putBoolean("policy_granted", granted).apply();
    }
}

package com.mivorio.dev413647.app1067694;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the activity hooks: a hook says whether it applies and may take over an activity's
 * container.
 */
public abstract class ActivityHook {
    protected abstract int getHookId();

    protected abstract boolean shouldHook();

    public abstract boolean hookContainer(Activity activity, ViewGroup viewGroup, int n);

    protected abstract boolean canHook(Activity activity, View view);
}

/*
 * ActivityHook that declines everything, as NoopActivityHookA does: id 0, shouldHook and canHook
 * are always false, and hookContainer always returns false.
 */
package com.mivorio.dev413647.app1067694;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoopActivityHookB extends ActivityHook
{
    @Override
    protected final int getHookId() {
        return 0;
    }
    
    @Override
    protected final boolean shouldHook() {
        return false;
    }
    
    @Override
    public final boolean hookContainer(final Activity activity, final ViewGroup viewGroup, final int n) {
        return false;
    }
    
    @Override
    protected final boolean canHook(final Activity activity, final View view) {
        return false;
    }
}

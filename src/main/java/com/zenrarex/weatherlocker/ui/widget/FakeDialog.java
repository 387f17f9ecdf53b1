package com.zenrarex.weatherlocker.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * An invisible window the lock screen puts over itself whenever its focus changes. It has no
 * content, dims nothing, takes no focus and lets every touch through to the lock screen, so
 * showing it never changes the focus again. show() while shown and cancel() while hidden do
 * nothing.
 */
public class FakeDialog extends Dialog {

    public FakeDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new View(context));

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        window.setLayout(1, 1);
    }
}

/*
 * A dialog showing a rotating progress image. show starts the rotation, and dismissing cancels and
 * resets it so the next show starts cleanly.
 */
package com.zero.app.scenicmap;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener {

    private ImageView progress;
    private Animation rotateAnim;

    public LoadingDialog(Context context) {
        // Uses R.style.DialogTheme when no theme is given.
        this(context, R.style.DialogTheme);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.loading_dialog_layout);
        progress = (ImageView) findViewById(R.id.progress);
        rotateAnim = AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
        // The dialog listens to its own dismissal. Replacing this listener elsewhere would stop
        // the animation reset.
        setOnDismissListener(this);
    }

    @Override
    public void show() {
        // Started before super.show so the image is already rotating when the dialog appears.
        progress.startAnimation(rotateAnim);
        super.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        rotateAnim.cancel();
        rotateAnim.reset();

    }
}

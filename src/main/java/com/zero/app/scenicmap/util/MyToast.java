/*
 * Shows text in a custom TextView layout through one shared Toast. Every call updates that toast's
 * text, gravity and duration, then shows it. The shared instance is created lazily on the first
 * call with a non-null context, using double-checked locking. The Toast itself is built on the
 * application context.
 */
package com.zero.app.scenicmap.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.zero.app.scenicmap.R;

public class MyToast {

    private static MyToast instance;

    private Toast mToast;
    private TextView textTv;

    private MyToast(Context context) {
        mToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        // The layout is inflated with the first caller's context, and later calls reuse that view.
        textTv = (TextView) LayoutInflater.from(context).inflate(R.layout.toast_layout, null);

        mToast.setView(textTv);
    }


    public static void show(Context context, String text, int duration, int gravity) {

        // With a null context nothing is shown, and no instance is created.
        if (context != null) {
            if (instance == null) {
                synchronized (MyToast.class) {
                    if (instance == null) {
                        instance = new MyToast(context);
                    }
                }
            }

            instance.textTv.setText(text);
            // The toast sits 150 pixels vertically from the chosen gravity edge, with no
            // horizontal offset.
            instance.mToast.setGravity(gravity, 0, 150);
            instance.mToast.setDuration(duration);
            instance.mToast.show();
        }
    }
}

/*
 * Builds an iFlytek speech-recognition dialog, sets three recognizer parameters on it and returns
 * it without showing it. If engine initialisation reports a non-zero code, a short toast at the
 * bottom of the screen tells the user the voice engine failed to load.
 */
package com.zero.app.scenicmap.tts;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.util.MyToast;

public class IflytekIatUtil {
    public static RecognizerDialog getIatDialog(final Context context) {
        RecognizerDialog iatDialog = new RecognizerDialog(context, new InitListener() {
            @Override
            public void onInit(int code) {
                // Zero means initialisation succeeded; on a failure the dialog has already been
                // returned to the caller.
                if (code != 0) {
                    MyToast.show(context.getApplicationContext(), context.getString(R.string.voice_engine_load_fail), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                }
            }
        });
        // 设置参数
        iatDialog.setParameter("vad_bos", "4000");
        iatDialog.setParameter("vad_eos", "1000");
        iatDialog.setParameter("asr_ptt", "0");
        return iatDialog;
    }
}

/*
 * Resolves an audio file path for one word in one language off the main thread and reports it to a
 * listener. loadAudio starts an AsyncTask that first asks the TtsAudioManager for a cached file.
 * Only when that comes back empty does it call the subclass's processAudio and have the manager
 * save the returned stream. The resulting path, or a failure, is delivered on the UI thread. The
 * listener is held through a weak reference, so a listener that has already been collected gets no
 * callback.
 */
package com.zero.app.scenicmap.tts;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class AudioWorker {

    private static final String TAG = AudioWorker.class.getSimpleName();
    /**
     * May be null; the task then skips the cache lookup and cannot save what processAudio returns,
     * so it reports failure.
     */
    private TtsAudioManager mTtsManager;

    public AudioWorker(TtsAudioManager mgr) {
        this.mTtsManager = mgr;
    }

    /**
     * A null or empty word starts no task, and the listener is never called, not even onLoadFail.
     */
    public void loadAudio(String lang, String word, OnAudioLoadListener l) {
        if (!TextUtils.isEmpty(word)) {
            System.out.println(word);
            AudioWorkerTask task = new AudioWorkerTask(lang, word, l);
            task.execute();
        }
    }

    /**
     * Called on the background thread only after a cache miss; returning null makes the load end
     * in onLoadFail.
     */
    public abstract InputStream processAudio(String lang, String word);

    private class AudioWorkerTask extends AsyncTask<Void, Void, String> {
        private String word;
        private String lang;
        private WeakReference<OnAudioLoadListener> listenerReference;

        public AudioWorkerTask(String lang, String word, OnAudioLoadListener l) {
            super();
            this.word = word;
            this.lang = lang;
            this.listenerReference = new WeakReference<OnAudioLoadListener>(l);
        }

        @Override
        protected String doInBackground(Void... params) {
            String filepath = null;
            if (mTtsManager != null) {
                filepath = mTtsManager.getAudioFile(lang, word);
            }

            // An empty or null path from the manager counts as a cache miss.
            if (TextUtils.isEmpty(filepath)) {
                InputStream is = processAudio(lang, word);
                if (is != null && mTtsManager != null) {
                    filepath = mTtsManager.saveAudioFile(lang, word, is);
                }
            }

            return filepath;
        }

        @Override
        protected void onPostExecute(String audioPath) {
            if (isCancelled()) {
                audioPath = null;
            }

            OnAudioLoadListener l = this.listenerReference.get();
            if (l != null) {
                if (!TextUtils.isEmpty(audioPath)) {
                    l.onLoadSuccess(lang, word, audioPath);
                } else {
                    l.onLoadFail(lang, word);
                }
            }
        }
    }

    public interface OnAudioLoadListener {
        void onLoadSuccess(String lang, String word, String audioPath);

        void onLoadFail(String lang, String word);
    }
}

/*
 * Turns an article into an ordered list of speech audio file paths, fetched from the Google
 * Translate speech endpoint. loadAudio rejects an empty article at once; otherwise a background
 * task splits the text at punctuation, trims each piece, skips empty ones and cuts pieces longer
 * than 100 characters into 100-character chunks. Each piece or chunk is looked up in the
 * TtsAudioManager cache, or downloaded by processAudio and saved there. Each resulting path is
 * published as progress with its piece index and the piece count. The first failed download or
 * save abandons the whole article, and the listener gets ERROR_NETWORK.
 */
package com.zero.app.scenicmap.tts;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class GoogleTtsLoader {

    private final static String TAG = GoogleTtsLoader.class.getSimpleName();

    /**
     * Not instantiable; the static loadAudio is the only entry point.
     */
    private GoogleTtsLoader() {
    }

    /**
     * An empty or null article fails on the caller's thread with ERROR_ARTICLE_EMPTY, and no task
     * runs. A null listener is allowed, and it simply receives no callbacks.
     */
    public static void loadAudio(String lang, String article, OnAudioLoadListener l) {
        if (!TextUtils.isEmpty(article)) {
            System.out.println(article);
            GoogleTranslateTtsLoaderTask task = new GoogleTranslateTtsLoaderTask(lang, article, l);
            task.execute();
        } else {
            if (l != null) {
                l.onLoadFail(OnAudioLoadListener.ERROR_ARTICLE_EMPTY);
            }
        }
    }

    private static class GoogleTranslateTtsLoaderTask extends AsyncTask<Void, String, ArrayList<String>> {
        private String[] paragraphs;
        private String article;
        private String lang;
        private WeakReference<OnAudioLoadListener> listenerReference;
        /**
         * Each task builds its own manager, which does every cache lookup and save for this
         * article.
         */
        private TtsAudioManager ttsMgr = new TtsAudioManager();

        public GoogleTranslateTtsLoaderTask(String lang, String article, OnAudioLoadListener l) {
            super();
            this.lang = lang;
            this.article = article;
            this.listenerReference = new WeakReference<OnAudioLoadListener>(l);
        }

        /**
         * Cuts the string into consecutive pieces of at most len characters, using ceiling
         * division for the count. For example, 250 characters with len 100 gives de = (250 + 99) /
         * 100 = 3 pieces, covering 0–100, 100–200 and 200–250. A string no longer than len comes
         * back as a one-element array holding itself. len must be positive: with 0 and a non-empty
         * string, the division throws.
         */
        public static String[] split(String string, int len) {
            int nums = string.length();
            System.out.println(nums);
            String[] nstr;
            if (nums > len) {
                int de = (nums + len - 1) / len;
                nstr = new String[de];
                System.out.println(de);
                for (int i = 0; i < de; i++) {
                    // The end index is clamped to the string length, so only the last piece can be
                    // shorter than len.
                    nstr[i] = string.substring(i * len, (i + 1) * len > nums ? nums : (i + 1) * len);
                }
            } else {
                nstr = new String[]{string};
            }
            return nstr;
        }

        /**
         * The pattern is a character class, so every single ASCII or full-width mark ends a piece,
         * and the marks themselves are dropped. Adjacent marks leave empty pieces in between,
         * which doInBackground skips.
         */
        private final static String SEPARATION = "[,，;\\.。!?！？、]";//句号、逗号分隔

        @Override
        protected void onProgressUpdate(String... values) {
            OnAudioLoadListener l = this.listenerReference.get();
            if (l != null) {
                // The three values arrive in the order published: piece index, piece count and
                // file path, all as strings.
                l.onPrgress(values[0], values[1], values[2]);
            }
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            // String.split drops trailing empty strings, so an article made only of separators
            // gives zero pieces. audioFiles then stays null and the listener receives
            // ERROR_NETWORK.
            paragraphs = article.split(SEPARATION);
            // total counts every piece, including empty ones that are skipped later. Reported
            // indexes can therefore jump, and the last reported index may be below total - 1.
            final int total = paragraphs.length;
            ArrayList<String> audioFiles = null;
            if (total > 0) {
                audioFiles = new ArrayList<>();

                for (int idx = 0; idx < total; idx++) {
                    String paragraph = paragraphs[idx].trim();

                    if (!TextUtils.isEmpty(paragraph)) {
                        // Every chunk of a long piece gets its own file and its own progress
                        // update, and all of them carry the same idx.
                        if (paragraph.length() > 100) {
                            String[] array = split(paragraph, 100);

                            for (String apara : array) {
                                if (ttsMgr != null) {
                                    String filepath = ttsMgr.getAudioFile(lang, apara);
                                    if (TextUtils.isEmpty(filepath)) {
                                        InputStream is = processAudio(lang, apara);

                                        if (is == null) {
                                            // Any chunk that cannot be downloaded or saved ends
                                            // the task with null. The paths collected so far are
                                            // discarded, and the listener sees ERROR_NETWORK.
                                            return null;
                                        }

                                        filepath = ttsMgr.saveAudioFile(lang, apara, is);
                                        if (TextUtils.isEmpty(filepath)) {
                                            return null;
                                        }

                                        audioFiles.add(filepath);
                                        System.out.println("total " + total + " index" + idx + ":" + filepath);
                                        publishProgress(String.valueOf(idx), String.valueOf(total), filepath);
                                    } else {
                                        // On a cache hit there is no network request; the cached
                                        // path is added and published just like a fresh one.
                                        audioFiles.add(filepath);
                                        publishProgress(String.valueOf(idx), String.valueOf(total), filepath);
                                    }
                                }
                            }
                        } else {
                            if (ttsMgr != null) {
                                String filepath = ttsMgr.getAudioFile(lang, paragraph);
                                if (TextUtils.isEmpty(filepath)) {
                                    InputStream is = processAudio(lang, paragraph);

                                    if (is == null) {
                                        return null;
                                    }

                                    filepath = ttsMgr.saveAudioFile(lang, paragraph, is);
                                    if (TextUtils.isEmpty(filepath)) {
                                        return null;
                                    }

                                    audioFiles.add(filepath);
                                    System.out.println("total " + total + " index" + idx + ":" + filepath);
                                    publishProgress(String.valueOf(idx), String.valueOf(total), filepath);
                                } else {
                                    audioFiles.add(filepath);
                                    publishProgress(String.valueOf(idx), String.valueOf(total), filepath);
                                }
                            }
                        }
                    }
                }
            }
            return audioFiles;
        }

        /**
         * Sends a GET with a 5 s connect timeout and a 20 s read timeout. The text is URL-encoded
         * as UTF-8, and the language code is appended unchanged. The response body stream is
         * returned only for status 200. Any other status, a missing response or status line, or an
         * IOException gives null, and the caller treats null as failure.
         */
        public InputStream processAudio(String lang, String paragraph) {
            DefaultHttpClient httpClient;
            HttpGet httpGet;
            try {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is
                // established.
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(httpParameters,
                        timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 20000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                httpClient = new DefaultHttpClient(httpParameters);
                httpGet = new HttpGet("http://translate.google.cn/translate_tts?ie=UTF-8&q=" + URLEncoder.encode(paragraph, "UTF-8") + "&tl=" + lang + "&prev=input");
                HttpResponse resp = httpClient.execute(httpGet);
                if (resp != null) {
                    if (resp.getStatusLine() != null) {
                        int statusCode = resp.getStatusLine().getStatusCode();
                        System.out.println("status code:" + statusCode);
                        if (statusCode == 200) {
                            return resp.getEntity().getContent();
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> audioFiles) {
            if (isCancelled()) {
                audioFiles = null;
            }

            OnAudioLoadListener l = this.listenerReference.get();
            if (l != null) {
                if (audioFiles != null) {
                    l.onLoadSuccess(audioFiles);
                } else {
                    // Every null result reaches the listener as ERROR_NETWORK, including save
                    // failures and articles with no speakable pieces.
                    l.onLoadFail(OnAudioLoadListener.ERROR_NETWORK);
                }
            }
        }
    }

    /**
     * The callbacks run on the UI thread. onLoadSuccess receives the paths in article order, and
     * the error codes are negative so they stay distinct.
     */
    public interface OnAudioLoadListener {
        public static final int ERROR_ARTICLE_EMPTY = -1;
        public static final int ERROR_NETWORK = -2;

        void onPrgress(String index, String total, String filepath);

        void onLoadSuccess(ArrayList<String> audioFiles);

        void onLoadFail(int errorCode);
    }
}

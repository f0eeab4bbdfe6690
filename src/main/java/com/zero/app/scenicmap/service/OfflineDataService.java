/*
 * Runs a queue of package downloads. add and start put an OfflineInfo into mTasks and submit a job
 * to a single worker thread. download checks that its object is still the entry for its sid when
 * it starts, after each buffer and after unpacking. pause, remove and onDestroy cancel a job
 * simply by taking the entry out. Every status change is written to CMOLManager's history.
 * Listener calls are posted to the main thread and run over a copy of the list.
 */
package com.zero.app.scenicmap.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.bean.OfflineInfo;
import com.zero.app.scenicmap.db.CMOLManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a scenery's offline package (a zip holding db_<sid>.db, img_area/ and img_spot/) from
 * OfflineInfo.url and unpacks it into CMOLManager's folder for that sid. One package is fetched at
 * a time; the others wait. Progress and status go to CMOLManager's history and to the listeners,
 * which are called on the main thread.
 */
public class OfflineDataService extends Service {

    /**
     * getService returns this object directly, so only clients in the same process can bind.
     */
    private final IBinder mBinder = new LocalBinder();
    private final ArrayList<OfflineDataListener> mListeners = new ArrayList<OfflineDataListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Having one thread means a job queued for a sid that was already taken out of mTasks returns
     * at once when its turn comes.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Queued or running downloads by sid. A task goes on only while it is still the entry of its
     * sid, so pause and remove stop it by taking it out.
     */
    private final SparseArray<OfflineInfo> mTasks = new SparseArray<OfflineInfo>();

    /**
     * Set in onCreate and then used both from the main thread and from the worker thread.
     */
    private CMOLManager mCMOLManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mCMOLManager = ((CloudMapsApp) getApplication()).getCMOLManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public OfflineDataService getService() {
            return OfflineDataService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every queued or running task is recorded as SUSPENDED before the map is cleared.
        // Clearing it makes the running download fail its next isActive check and return, and jobs
        // still in the queue return at once.
        synchronized (mTasks) {
            for (int i = 0; i < mTasks.size(); i++) {
                OfflineInfo info = mTasks.valueAt(i);
                info.status = OfflineInfo.SUSPENDED;
                mCMOLManager.addOrUpdateHistroy(info);
            }
            mTasks.clear();
        }
        mExecutor.shutdown();
    }

    public void registerListener(OfflineDataListener l) {
        synchronized (mListeners) {
            if (!mListeners.contains(l)) {
                mListeners.add(l);
            }
        }
    }

    public void unregisterListener(OfflineDataListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    /**
     * Queues a new package (a first download or an update), starting from nothing.
     */
    public void add(OfflineInfo offlineInfo) {
        // The caller's object is copied into a new one, so the entry in mTasks is never the
        // caller's instance.
        OfflineInfo info = new OfflineInfo();
        info.sid = offlineInfo.sid;
        info.sceneryName = offlineInfo.sceneryName;
        info.city = offlineInfo.city;
        info.url = offlineInfo.url;
        info.timestamp = offlineInfo.timestamp;
        info.serversize = offlineInfo.serversize;
        // Dropping any older entry first makes a download still running for this sid stop at its
        // next buffer.
        synchronized (mTasks) {
            mTasks.remove(info.sid);
        }
        // Deleting the partial zip means download finds no file, sends no Range header and fetches
        // the package from its first byte.
        File part = getPackageFile(info.sid);
        if (part != null) {
            part.delete();
        }
        enqueue(info);
    }

    /**
     * Goes on with a paused or unfinished download of the history; the part already fetched is
     * kept when the server answers a range request.
     */
    public void start(int sid) {
        OfflineInfo info = mCMOLManager.getHistroy(sid);
        // An unknown sid or a finished package is ignored without any callback.
        if (info == null || info.status == OfflineInfo.FINISHED) {
            return;
        }
        synchronized (mTasks) {
            // The sid is already queued or downloading, so a second job is not added.
            if (mTasks.get(sid) != null) {
                return;
            }
        }
        enqueue(info);
    }

    /**
     * Taking the entry out is what stops the worker, which returns without touching the status.
     * Nothing is written or reported when the sid was not queued.
     */
    public void pause(int sid) {
        OfflineInfo info;
        synchronized (mTasks) {
            info = mTasks.get(sid);
            mTasks.remove(sid);
        }
        if (info != null) {
            info.status = OfflineInfo.SUSPENDED;
            mCMOLManager.addOrUpdateHistroy(info);
            notifyPause(sid);
        }
    }

    /**
     * Stops the download and deletes the scenery's folder and history row.
     */
    public void remove(int sid) {
        // Deleting the folder also removes the partial zip and any unpacked files. Listeners get
        // onRemove even when nothing existed for the sid.
        synchronized (mTasks) {
            mTasks.remove(sid);
        }
        deleteFolder(sid);
        mCMOLManager.removeHistroy(sid);
        final int id = sid;
        mHandler.post(new Runnable() {
            public void run() {
                for (OfflineDataListener l : listeners()) {
                    l.onRemove(id);
                }
            }
        });
    }

    private void enqueue(final OfflineInfo info) {
        // WAITING is saved to history before the job can run, and put replaces any entry already
        // held for the sid.
        info.status = OfflineInfo.WAITING;
        synchronized (mTasks) {
            mTasks.put(info.sid, info);
        }
        mCMOLManager.addOrUpdateHistroy(info);
        mExecutor.execute(new Runnable() {
            public void run() {
                download(info);
            }
        });
    }

    private boolean isActive(OfflineInfo info) {
        synchronized (mTasks) {
            // Identity, not equality: once add has put a newer object under the same sid, the
            // older job counts as inactive.
            return mTasks.get(info.sid) == info;
        }
    }

    private void download(OfflineInfo info) {
        if (!isActive(info)) {
            return;
        }
        info.status = OfflineInfo.DOWNLOADING;
        mCMOLManager.addOrUpdateHistroy(info);
        HttpURLConnection conn = null;
        try {
            File zip = getPackageFile(info.sid);
            if (zip == null) {
                throw new IOException("external storage can't reachable");
            }
            // Resume point: with 300000 bytes already on disk, the request asks for bytes=300000-.
            long done = zip.exists() ? zip.length() : 0;
            conn = (HttpURLConnection) new URL(info.url).openConnection();
            conn.setConnectTimeout(Constants.HTTP_TIMEOUT);
            conn.setReadTimeout(Constants.SOCKET_TIMEOUT);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            // A 200 means the server sent the whole file and ignored the range, so counting
            // restarts at 0 and the zip is overwritten rather than appended. A 206 keeps the bytes
            // already on disk, and any other code fails the download.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            long length = conn.getContentLength();
            // getContentLength gives -1 when unknown. For example, 300000 bytes done plus a 700000
            // byte reply gives a total of 1000000; without a length, the stored serversize is
            // used.
            long total = length > 0 ? done + length : info.serversize;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(zip, done > 0);
            try {
                byte[] buffer = new byte[8192];
                int read;
                int lastRatio = -1;
                while ((read = in.read(buffer)) != -1) {
                    // A pause or remove stops the loop here; the finally still closes both
                    // streams, and the partial zip stays on disk for a later start.
                    if (!isActive(info)) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // 100 is kept for the unpacked package
                    int ratio = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                    // History is written and listeners are told only when the whole-number
                    // percentage changes. For example, 500000 of 1000000 bytes gives 50, and the
                    // full 1000000 still gives 99.
                    if (ratio != lastRatio) {
                        lastRatio = ratio;
                        info.size = done;
                        info.serversize = total;
                        info.ratio = ratio;
                        mCMOLManager.addOrUpdateHistroy(info);
                        notifyDownload(info.sid, ratio);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The package is unpacked next to the zip, inside the sid's folder, and the zip is
            // then deleted.
            unzip(zip, zip.getParentFile());
            zip.delete();
            // If the task was paused or removed while unpacking, the status they set is left as it
            // is.
            if (!isActive(info)) {
                return;
            }
            // done counts the resumed bytes too, so size and serversize record the full zip
            // length.
            info.size = done;
            info.serversize = done;
            info.ratio = 100;
            info.status = OfflineInfo.FINISHED;
            synchronized (mTasks) {
                mTasks.remove(info.sid);
            }
            mCMOLManager.addOrUpdateHistroy(info);
            final int sid = info.sid;
            mHandler.post(new Runnable() {
                public void run() {
                    for (OfflineDataListener l : listeners()) {
                        l.onFinish(sid);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // a failed download is left paused, to be started again
            if (isActive(info)) {
                pause(info.sid);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Each file is written beside its target and then renamed over it, so a database that is
     * open during an update keeps its old copy.
     */
    private static void unzip(File zip, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                File part = new File(target.getPath() + ".part");
                OutputStream out = new FileOutputStream(part);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
                if (!part.renameTo(target)) {
                    throw new IOException("can't write " + target);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * The zip lives inside the sid's own folder, for example 12.zip for sid 12. remove therefore
     * deletes it along with the unpacked files. Null means the folder is not available.
     */
    private File getPackageFile(int sid) {
        File dir = mCMOLManager.getSceneryPath(sid);
        return dir == null ? null : new File(dir, sid + ".zip");
    }

    private void deleteFolder(int sid) {
        File dir = mCMOLManager.getSceneryPath(sid);
        if (dir != null) {
            try {
                CMOLManager.delete(dir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A copy is returned so that a listener may register or unregister during a callback without
     * changing the list being iterated.
     */
    private ArrayList<OfflineDataListener> listeners() {
        synchronized (mListeners) {
            return new ArrayList<OfflineDataListener>(mListeners);
        }
    }

    /**
     * Posted to the main thread with the values fixed at call time, so the worker never runs
     * listener code.
     */
    private void notifyDownload(final int sid, final int ratio) {
        mHandler.post(new Runnable() {
            public void run() {
                for (OfflineDataListener l : listeners()) {
                    l.onDownload(sid, ratio);
                }
            }
        });
    }

    private void notifyPause(final int sid) {
        mHandler.post(new Runnable() {
            public void run() {
                for (OfflineDataListener l : listeners()) {
                    l.onPause(sid);
                }
            }
        });
    }

    /**
     * All four methods are called on the main thread.
     */
    public interface OfflineDataListener {
        void onDownload(int sid, int ratio);

        void onFinish(int sid);

        void onPause(int sid);

        void onRemove(int sid);
    }
}

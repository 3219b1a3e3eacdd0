package sdk.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.DateUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

public class DownloadService extends Service {

    static boolean debugEnabled = false;

    /** Observer to get notified when the content observer's data changes */
    private DownloadObserver observer;

    /** The scheduler thread, started on demand by startScheduler(). */
    DownloadScheduler scheduler;

    /** Whether the internal download list should be updated from the content provider. */
    boolean pending;

    /** Media scanner invoked through reflection; null when none is available. */
    Object mediaScanner;

    /** Whether a download scanner is currently requested. */
    boolean scanning;

    /** Monitor storage status changes */
    StorageMonitor storageNotification;

    ArrayList downloads; // local list of the downloads read from the content provider

    private CharArrayBuffer queryBuffer;
    private CharArrayBuffer resultBuffer;

    /**
     * Returns the string value of the given column of the cursor, reusing the
     * "current" parameter when it holds the same characters.
     *
     * @param current the value already held, or null
     * @param cursor the database cursor to read from
     * @param column the column from which to retrieve the value.
     * @return current if it equals the value in the cursor, otherwise the
     *      string value from the cursor.
     */
    private String readStringColumn(String current, Cursor cursor, String column) {
        /* First see if a value has been set, so we can avoid reallocations
         * if it is set.  This will typically happen when we are reading
         * through a database cursor populating a list.
         */
        int columnIndex = cursor.getColumnIndexOrThrow(column);
        if (current == null) {
            return cursor.getString(columnIndex);
        }
        if (queryBuffer == null) {
            queryBuffer = new CharArrayBuffer(128);
        }
        cursor.copyStringToBuffer(columnIndex, queryBuffer);
        int len = queryBuffer.sizeCopied;
        if (len != current.length()) {
            return cursor.getString(columnIndex);
        }
        if (resultBuffer == null || resultBuffer.sizeCopied < len) {
            resultBuffer = new CharArrayBuffer(len);
        }
        final char[] m1 = resultBuffer.data;
        final char[] m2 = queryBuffer.data;
        current.getChars(0, len, m1, 0);
        int n = len;
        for (;;) {
            if (--n < 0) {
                // we have determined that they have identical content,
                // so just return the one that was passed in.
                return current;
            }
            if (m1[n] != m2[n]) {
                // we need to convert the chars we have retrieved above
                // into a string.
                return new String(m2, 0, len);
            }
        }
        
    }

    /**
     * Requests an update of the local download list from the content
     * provider and starts the scheduler thread if it hasn't been started.
     */
    final void startScheduler() {
        synchronized (this) {
            /* signal the scheduler to start a scan */
            pending = true;

            /* start the scheduler thread if it isn't there yet */
            if (scheduler == null) {
                scheduler = new DownloadScheduler(this);
                scheduler.start();
            }
        }
    }

    /**
     * Returns the delay before the download at the given index may be
     * retried, or -1 if it will not be retried.
     * 
     * @return Returns a suitable delay between retries.
     */
    private long getRetryDelay(int i, long currentTimeMillis) {
        long waitMillis = 0;
        DownloadInfo info = (DownloadInfo) downloads.get(i);
        if (Downloads.isStatusCompleted(info.status)) {
            waitMillis = -1;
        } else if (info.status != 193) {
            waitMillis = 0;
        } else if (info.numFailed == 0) {
            waitMillis = 0;
        } else {
            final long nextTimeMillis = info.restartTime();
            if (nextTimeMillis <= currentTimeMillis) {
                waitMillis = 0;
            } else {
                waitMillis = nextTimeMillis - currentTimeMillis;
            }
        }
        return waitMillis;
    }

    // Static access for the other classes of the package.
    static long retryDelayFor(DownloadService service, int i, long currentTimeMillis) {
        return service.getRetryDelay(i, currentTimeMillis);
    }

    /**
     * Removes the download from our local list. A running download is marked
     * as canceled; otherwise the file is deleted unless the destination is 0.
     * 
     * @param i The index into the downloads array for the download to remove
     */
    private void removeDownload(int i) {
        DownloadInfo download = (DownloadInfo) downloads.get(i);
        // 192: running, 490: canceled
        if (download.status == 192) {
            download.status = 490;
        } else if (download.destination != 0 && download.fileName != null) {
            new File(download.fileName).delete();
        }
        downloads.remove(i);
    }

    // Static access for the other classes of the package.
    static void removeDownloadFor(DownloadService service, int i) {
        service.removeDownload(i);
    }

    /**
     * Inserts a new download in our local list.
     * 
     * @param cursor The cursor (pointing to the download) from which to read
     *            values.
     * @param i The place to insert the download in the local list.
     */
    final void insertDownload(Cursor cursor, int i, boolean scanningAllowed, boolean isRoaming, long now) {
        
        int statusCol = cursor.getColumnIndexOrThrow("status");
        int failedCol = cursor.getColumnIndexOrThrow("numfailed");

        // the method column holds two values: the low 28 bits and the bits above them
        int method = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
        int control = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        int status = cursor.getInt(statusCol);
        int failed = cursor.getInt(failedCol);

        DownloadInfo download = new DownloadInfo(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("uri")),
                (cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1),
                cursor.getString(cursor.getColumnIndexOrThrow("hint")),
                cursor.getString(cursor.getColumnIndexOrThrow("_data")),
                cursor.getString(cursor.getColumnIndexOrThrow("mimetype")),
                cursor.getInt(cursor.getColumnIndexOrThrow("destination")),
                cursor.getInt(cursor.getColumnIndexOrThrow("visibility")), control, status, failed,
                0x0fffffff & method, method >> 28,
                cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")),
                cursor.getLong(cursor.getColumnIndexOrThrow("createmod")),
                cursor.getString(cursor.getColumnIndexOrThrow("extras")),
                cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")),
                cursor.getString(cursor.getColumnIndexOrThrow("useragent")),
                cursor.getString(cursor.getColumnIndexOrThrow("referer")),
                cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")),
                cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")),
                cursor.getString(cursor.getColumnIndexOrThrow("etag")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_1")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_2")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_3")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_4")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_5")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_6")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_7")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_8")),
                cursor.getString(cursor.getColumnIndexOrThrow("data_9")),
                cursor.getLong(cursor.getColumnIndexOrThrow("data_10")),
                cursor.getInt(cursor.getColumnIndexOrThrow("iswebicon")),
                cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1);
        
        downloads.add(i, download);

        if (download.canDownload(scanningAllowed, isRoaming) && download.isReadyToStart(now)) {
            if (download.hasActiveThread) {
                throw new IllegalStateException("Multiple threads on same download on insert");
            }
            // 192: running
            if (download.status != 192) {
                download.status = 192;
                ContentValues values = new ContentValues();
                values.put("status", download.status);
                getContentResolver().update(
                        ContentUris.withAppendedId(Downloads.CONTENT_URI, download.id), values, null, null);
            }
            DownloadThread downloader = new DownloadThread(this, download);
            download.hasActiveThread = true;
            downloader.start();
            download.pendingStart = false;
        }

    }

    private boolean scanFile(Cursor cursor, int i) {
        DownloadInfo download = (DownloadInfo) downloads.get(i);
        synchronized (this) {
            if (mediaScanner != null) {
                try {
                    Method m = mediaScanner.getClass().getMethod("scanFile",
                            new Class<?>[] { String.class, String.class });
                    m.invoke(mediaScanner,
                            new Object[] { download.fileName, download.mimeType });
                    download.mediaScanned = true;
                    if (cursor != null) {
                        ContentValues values = new ContentValues();
                        values.put("scanned", 1);
                        Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, cursor.getLong(cursor
                                .getColumnIndexOrThrow("_id")));
                        getContentResolver().update(uri, values, null, null);
                    }
                    return true;
                } catch (Exception e) {
                }
            }
            return false;
        }
    }

    // Static access for the other classes of the package.
    static boolean scanFileFor(DownloadService service, Cursor cursor, int i) {
        return service.scanFile(cursor, i);
    }

    private boolean isAllowedFile(String mimeType) {
        // every MIME type is treated as allowed
        return true;
    }

    /**
     * Removes files in the download cache directory that no download in the
     * content provider refers to.
     */
    private void removeOrphanedFiles() {
        File[] files = Environment.getDownloadCacheDirectory().listFiles();
        if (files != null) {
            HashSet<String> fileSet = new HashSet<String>();

            for (int i = 0; i < files.length; i++) {
                if (!files[i].getName().equals("lost+found") && !files[i].getName().equalsIgnoreCase("recovery")) {
                    fileSet.add(files[i].getPath());
                }
            }

            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(Downloads.CONTENT_URI,
                        new String[] { "_data" }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        fileSet.remove(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                return;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            for (String filename : fileSet) {
                new File(filename).delete();
            }
        }
    }

    /**
     * Updates the local copy of the download with data from the database.
     * Starts a download thread if the download is eligible to be restarted.
     * 
     * @param cursor Cursor pointing to the download entry in the content
     *            provider
     * @param i The index in the buffered download list to the download entry
     */
    final void updateDownload(Cursor cursor, int i, boolean scanningAllowed, boolean isRoaming, long now) {
        DownloadInfo download = (DownloadInfo) downloads.get(i);
        int statusCol = cursor.getColumnIndexOrThrow("status");
        int failedCol = cursor.getColumnIndexOrThrow("numfailed");
        download.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        download.uri = readStringColumn(download.uri, cursor, "uri");
        download.noIntegrity = (cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1);
        download.hint = readStringColumn(download.hint, cursor, "hint");
        download.fileName = readStringColumn(download.fileName, cursor, "_data");
        download.mimeType = readStringColumn(download.mimeType, cursor, "mimetype");
        download.destination = cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
        download.visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        synchronized (download) {
            download.control = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        }
        download.status = cursor.getInt(statusCol);
        download.numFailed = cursor.getInt(failedCol);
        int method = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
        download.retryAfter = (0x0fffffff & method);
        download.redirectCount = (method >> 28);
        download.lastMod = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
        download.createMod = cursor.getLong(cursor.getColumnIndexOrThrow("createmod"));
        download.cookies = readStringColumn(download.cookies, cursor, "cookiedata");
        download.extras = readStringColumn(download.extras, cursor, "extras");
        download.userAgent = readStringColumn(download.userAgent, cursor, "useragent");
        download.referer = readStringColumn(download.referer, cursor, "referer");
        download.totalBytes = cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes"));
        download.currentBytes = cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes"));
        download.etag = readStringColumn(download.etag, cursor, "etag");

        if (download.canDownload(scanningAllowed, isRoaming) && download.isReadyToRestart(now)) {
            if (download.hasActiveThread) {
                throw new IllegalStateException("Multiple threads on same download on update");
            }

            // 192: running
            download.status = 192;

            ContentValues values = new ContentValues();
            values.put("status", download.status);
            getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, download.id),
                    values, null, null);
            DownloadThread downloader = new DownloadThread(this, download);
            download.hasActiveThread = true;
            downloader.start();
            download.pendingStart = false;
        }
    }

    /**
     * Returns whether the download is ready.
     *
     * @return whether the download is ready
     */
    final boolean isDownloadReady(int i) {
        DownloadInfo download = ((DownloadInfo) downloads.get(i));
        return download.isReady();
    }

    /**
     * Deletes the downloads whose data_10 time is more than a day old,
     * together with their files.
     */
    private void deleteExpiredFiles() {
        Cursor cursor = null;
        final long oneDayOldTimeDate = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;

        try {
            cursor = getContentResolver().query(Downloads.CONTENT_URI,
                    new String[] { "_id", "_data" },
                    "data_10 < '" + oneDayOldTimeDate + "'", null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int indexId = cursor.getColumnIndexOrThrow("_id");
                    long identifier = cursor.getLong(indexId);
                    Uri uripath = ContentUris.withAppendedId(Downloads.CONTENT_URI, identifier);
                    getContentResolver().delete(uripath, null, null);
                    String data = cursor.getString(cursor.getColumnIndex("_data"));
                    File file = data == null ? null : new File(data);
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Checks the given download to see if it should be scanned: it must not
     * be scanned yet, have destination 0, a successful status and a MIME type
     * that isn't allowed.
     *
     * @return Whether a download should be scanned
     */
    final boolean shouldScanFile(int i) {
        DownloadInfo download = (DownloadInfo) downloads.get(i);
        return (!download.mediaScanned
                && (download.destination == 0)
                && (Downloads.isStatusSuccess(download.status)) && !isAllowedFile(download.mimeType));
    }

    /**
     * Deletes the oldest finished downloads so that at most 1000 remain.
     */
    private void trimOldDownloads() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Downloads.CONTENT_URI, new String[] { "_id" },
                    "status >= '200'", null, "lastmod");
            if (cursor == null) {
                return;
            }
            if (cursor.moveToFirst()) {
                int numDelete = cursor.getCount() - 1000;
                int columnId = cursor.getColumnIndexOrThrow("_id");
                while (numDelete > 0) {
                    Uri downloadUri = ContentUris.withAppendedId(Downloads.CONTENT_URI, cursor
                            .getLong(columnId));
                    getContentResolver().delete(downloadUri, null, null);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    numDelete--;
                }
            }
        } catch (Exception e) {
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    final boolean hasMediaScanner() {
        return (mediaScanner != null);
    }
    
    @Override
    public IBinder onBind(Intent i) {
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the array list of downloads
        try {
           downloads = (ArrayList) Class.forName("com.google.android.collect.Lists").
           getMethod("newArrayList", (Class<?>[]) null).invoke(null, (Object[]) null);
        } catch (Exception e) {
        	downloads = new ArrayList();
        }
        observer = new DownloadObserver(this);

        String packageName = this.getPackageName();
        String authority = "sdk.download." + packageName;
        // let Downloads know the authority as well
        Downloads.setAuthority(authority);
        DownloadProvider.setUriMatcher(authority);
        DownloadProvider.setDbName(packageName + ".downloads.db");

        getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, observer);

        mediaScanner = null;
        scanning = false;

        storageNotification = new StorageMonitor(this);

        // Clean up stray downloads that have been kept for too long
        trimOldDownloads();
        deleteExpiredFiles();
        removeOrphanedFiles();

        startScheduler();
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        startScheduler();
    }

}

/*
 * Checks, fetches and unpacks location data packs kept under DataSettings.getLocationsPath().
 * Static helpers work out a pack's local timestamp from bin/TIMER or the archive's modification
 * time, compare it with a server value, copy bundled packs from assets, and extract a <uid>.mp3
 * archive into a <uid>/ folder once every entry is shown to stay inside it. trydownload runs a
 * TryDownloadTask that asks the server whether data is needed and answers through
 * IDownloadPackDialog callbacks. downloadpack runs a DownloadMapTask that streams the main archive
 * and extra data files while updating one progress notification. The static flags isChecking and
 * isDownloading let only one check and one download start at a time; each is cleared in its task's
 * onPostExecute.
 */
package com.symetix.neoapplib.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.symetix.neoapplib.utils.AppUtils;
import com.symetix.neoapplib.utils.HttpGetter;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neoapplib.utils.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jnitest.neonavigation.com.jniziplib.ZipJNILib;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PackUtils {
    //pseudo-singleton class
    private static PackUtils instance;
    /**
     * Lazily creates the shared instance; the static methods use it only as the enclosing object
     * needed to construct the inner task classes with `new`.
     */
    public static PackUtils getInstance(IDownloadPackDialog c) { if (instance == null) instance = new PackUtils(); return instance; }

    /**
     * True from trydownload until TryDownloadTask.onPostExecute runs; while set, trydownload
     * returns false.
     */
    private static AtomicBoolean isChecking = new AtomicBoolean(false);
    /**
     * True from downloadpack until the last DownloadMapTask of a recaching chain reaches
     * onPostExecute; while set, downloadpack returns false.
     */
    private static AtomicBoolean isDownloading = new AtomicBoolean(false);

    //static methods
    public static long getcurrenttimestamp(String mapname) {
        // Returns the later of two local times: the number on the first line of
        // <locations>/<mapname>/bin/TIMER and the modification time of <locations>/<mapname>.mp3.
        // A missing TIMER file is ignored and leaves s empty.
        String directory = DataSettings.getLocationsPath();
        BufferedReader bin = null;
        String s = "";
        try {
            FileInputStream fin = new FileInputStream(directory + mapname + "/bin/TIMER");
            bin = new BufferedReader(new InputStreamReader(fin));
            s = bin.readLine();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bin != null) {
            try {
                bin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty, null or non-numeric line fails to parse and leaves 0. For example, TIMER
        // holding 1500 and no archive (getZipTimestamp gives -1) returns 1500, while an archive
        // modified at 2000 returns 2000.
        long long_s = 0;
        try {
            long_s = Long.parseLong(s);
        } catch (Exception e) {}
        long zip_t = getZipTimestamp(mapname);
        Log.d("MY", "GET ZIP TIMESTAMP: " + long_s + " " + zip_t);
        if (zip_t > long_s) long_s = zip_t;

        return long_s;
    }

    /**
     * Compares the server timestamp with the local one. It returns 0 when they are equal, 1 when
     * the server's is newer, -1 when the local one is newer, and 2 when the server string is not a
     * number. For example, local 1500 and server "1600" give 1.
     */
    public static int checktimestamp(String mapname, String servertimestamp) {
        try {
            long long_s = getcurrenttimestamp(mapname);
            long long_servertimestamp = Long.parseLong(servertimestamp);
            if (long_servertimestamp==long_s) return 0;
            if (long_servertimestamp>long_s) return 1;
            return -1;
        } catch (Exception e) {}
        return 2;
    }

    /**
     * Copies the bundled asset <uid>-android-<format version>-<MAPMODE>.mp3 to
     * <locations>/<uid>.mp3, the path that unzippackByUID and getZipTimestamp read. Any
     * IOException, including a missing asset, is only printed.
     */
    public static void copyFromAssets(AssetManager assets, String loc_uid) {
        try {
            Log.d("MY", "COPY FROM ASSETS");
            String zipname = loc_uid + "-android-" + DataSettings.getMapFormatVersion() + "-" + DataSettings.MAPMODE + ".mp3";
            Log.d("MY", zipname);

            InputStream assetsInput = assets.open(zipname);

            (new File(DataSettings.getLocationsPath())).mkdirs();

            File zip_f = new File(DataSettings.getLocationsPath() + loc_uid + ".mp3");
            Log.d("MY", zip_f.getAbsolutePath());
            if (!zip_f.exists()) zip_f.createNewFile();
            OutputStream os = new FileOutputStream(zip_f);
            IOUtils.copy(assetsInput, os);
            assetsInput.close();
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies an asset into toFolder and returns false if the name is not found or an IOException
     * occurs. When unzip is set and the name ends in .zip, the copy is extracted into a sibling
     * folder named without the extension (maps.zip goes to toFolder/maps), and then the copied zip
     * is deleted.
     */
    public static boolean copyFromAssets(AssetManager assets, String assetsFile, String toFolder, boolean unzip) {
        try {

            boolean isFileExists = false;
            // list("") covers only the asset root, so an asset inside a subfolder is treated as
            // absent.
            String[] a_files = assets.list("");
            for (int i = 0; i < a_files.length; i++)
                if (a_files[i].equals(assetsFile)) {
                    isFileExists = true;
                    break;
                }
            if (!isFileExists) return false;

            InputStream assetsInput = assets.open(assetsFile);
            (new File(DataSettings.getLocationsPath())).mkdirs();

            File to_folder = new File(toFolder);
            if (!to_folder.exists()) to_folder.mkdirs();

            File to_f = new File(toFolder + "/" + assetsFile);
            if (!to_f.exists()) to_f.createNewFile();
            OutputStream os = new FileOutputStream(to_f);
            IOUtils.copy(assetsInput, os);
            assetsInput.close();
            os.close();

            if (unzip && assetsFile.endsWith(".zip")) {
                String unzipFolder = toFolder + "/" + assetsFile.substring(0, assetsFile.length() - 4);
                ZipJNILib.unzip(toFolder + "/" + assetsFile, unzipFolder);
                to_f.delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Looks at the same <locations>/<uid>.mp3 path that the asset copy writes and the unzip step
     * reads.
     */
    public static boolean checkZipExists(String loc_uid) {
        Log.d("MY", "CHECK ZIP FILE EXIST");
        String zipname = DataSettings.getLocationsPath()  + loc_uid + ".mp3";
        File zipfile = new File(zipname);
        Log.d("MY", "CHECK ZIP FILE EXIST: " + zipname + " : " + zipfile.exists());
        return zipfile.exists();
    }

    /**
     * Extracts <locations>/<uid>.mp3 into <locations>/<uid>/ and then deletes the archive; returns
     * false when the archive is absent. If any entry would resolve outside the target folder, the
     * archive is deleted without being extracted.
     */
    public static boolean unzippackByUID(String loc_uid) {
        String zipname = DataSettings.getLocationsPath() + loc_uid + ".mp3";
        File zipfile = new File(zipname);
        if (zipfile.exists()) {
            Log.d("MY", "Really unzip: " + DataSettings.getLocationsPath() + loc_uid + "/   " + loc_uid);
            String targetDir = DataSettings.getLocationsPath() + loc_uid + "/";
            if (!entriesStayInFolder(zipname, targetDir)) {
                zipfile.delete();
                return false;
            }
            ZipJNILib.unzip(zipname, targetDir);
            zipfile.delete();
            return true;
        }
        return false;
    }

    /**
     * Resolves each entry name against destDir canonically and requires the result to sit under
     * destDir. With destDir /x/ab/, the entry "../abc/f" gives /x/abc/f/, which fails because base
     * keeps its trailing separator. The entry "./" gives /x/ab/ and passes. Any IOException, such
     * as a file that is not a zip, counts as failure.
     */
    private static boolean entriesStayInFolder(String zipPath, String destDir) {
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipPath);
            String base = new File(destDir).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                String target = new File(destDir, entries.nextElement().getName()).getCanonicalPath();
                if (!(target + File.separator).startsWith(base)) return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the zip on every path, including the early return false inside the loop.
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the archive's modification time in milliseconds, or -1 when it is absent. In
     * getcurrenttimestamp a missing archive therefore never beats the TIMER value or its default
     * of 0.
     */
    public static long getZipTimestamp(String loc_uid) {
        String zipname = DataSettings.getLocationsPath() + loc_uid + ".mp3";
        File zipfile = new File(zipname);
        if (zipfile.exists()) return zipfile.lastModified();
        else return -1;
    }

    /**
     * Starts a TryDownloadTask with uid and params unless a check is already running, and returns
     * whether it started one. Null params selects the single update check; otherwise params is a
     * name=value&... query string for the all-data check.
     */
    public static boolean trydownload(String uid, String params, IDownloadPackDialog caller) {
        Log.d("PACKUTILS", "TRY CHECK");
        if (!isChecking.get()) {
            Log.d("PACKUTILS", "TRY CHECK IS ON: " + uid + "  " + params);
            // Set before the task is queued, so a second call returns false until onPostExecute
            // clears the flag.
            isChecking.set(true);
            TryDownloadTask myasybctask = PackUtils.getInstance(null).new TryDownloadTask();
            myasybctask.caller = caller;
            AppUtils.execute(myasybctask, new String[]{uid, params});
            return true;
        }
        return false;
    }

    /**
     * Starts a DownloadMapTask unless a download is running, and returns whether it started one.
     * The task takes the caller's context and notification manager, plus a downloaded_list holding
     * one false flag per download_list entry in the same order; extra items are flipped to true as
     * they arrive.
     */
    public static boolean downloadpack(String uid, String localed_loc_id, NotificationProgress progr, long total, List<Pair<String,Long>> download_list, String density, String customsDir, int rv, IDownloadPackDialog caller) {
        Log.d("PACKUTILS", "TRY START DOWNLOAD");
        if (!isDownloading.get()) {
            Log.d("PACKUTILS", "START DOWNLOADING: " + total);

            isDownloading.set(true);
            DownloadMapTask myasybctask = PackUtils.getInstance(null).new DownloadMapTask();
            // mapname names the folder that gets .nomedia, while uid goes to doInBackground to
            // build the server URLs and the archive name.
            myasybctask.mapname = localed_loc_id;
            myasybctask.ctx = caller.getCtx();
            myasybctask.notify_progress = progr;
            myasybctask.notificationManager = caller.getNotificationManager();
            myasybctask.total = (int) total;
            myasybctask.density = density;
            myasybctask.customsDir = customsDir;
            myasybctask.download_list = download_list;
            myasybctask.downloaded_list = new ArrayList<>();
            for (Pair<String, Long> p : myasybctask.download_list)
                myasybctask.downloaded_list.add(new Pair<String, Boolean>(p.key, false));
            myasybctask.rv = rv;
            myasybctask.caller = caller;
            AppUtils.execute(myasybctask, new String[]{uid});
            return true;
        }
        return false;
    }

    /**
     * Downloads one pack in the background: an optional forced splash, then the main archive, then
     * each remaining extra data item, all sharing one notification. downloadpack fills the fields
     * before execution. When the server reports recaching, onPostExecute starts a copy of the task
     * carrying the same state and lists.
     */
    private class DownloadMapTask extends AsyncTask<String, Integer, Integer> {
        String mapname, customsDir;
        NotificationManager notificationManager;
        NotificationProgress notify_progress;
        Context ctx;
        /**
         * uid is set from the first parameter in doInBackground. zipname becomes
         * <uid><language>.mp3 under the locations path.
         */
        String uid = "", zipname;
        int total = 0;
        String density = null;
        List<Pair<String, Long>> download_list = null;
        List<Pair<String, Boolean>> downloaded_list = null;
        int rv;
        /**
         * Set when the server answers the main request with a recaching notice. It makes
         * onPostExecute start a new task instead of reporting.
         */
        boolean recaching = false;
        Notification notification = null;
        IDownloadPackDialog caller;
        boolean canceled = false;

        /**
         * Becomes true only after the main archive has been fully written.
         */
        boolean package_loaded = false;

        @Override
        protected void onPreExecute() {
            Log.d("ASYNCTASK", "DownloadMapTask start");
            Log.d("ASYNC", "DownloadMapTask onprexec");
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d("ASYNCTASK", "DownloadMapTask stop");
            // A recaching retry keeps isDownloading set and hands over the notification, lists and
            // caller. The caller is therefore told only once, by the last task in the chain.
            if (recaching) {
                DownloadMapTask myasybctask = PackUtils.getInstance(null).new DownloadMapTask();
                myasybctask.mapname = mapname;
                myasybctask.ctx = ctx;
                myasybctask.customsDir = customsDir;
                myasybctask.total = total;
                myasybctask.density = density;
                myasybctask.download_list = download_list;
                myasybctask.downloaded_list = downloaded_list;
                myasybctask.notify_progress = notify_progress;
                myasybctask.notificationManager = notificationManager;
                myasybctask.notification = notification;
                myasybctask.rv = rv;
                myasybctask.caller = caller;
                myasybctask.execute(new String[]{uid});
            } else {
                // Reports the outcome and then releases isDownloading, so downloadpack can start
                // another download.
                caller.post_download_pack(uid, package_loaded, downloaded_list, rv);
                isDownloading.set(false);
            }
        }

        @Override
        protected void onCancelled() {
            Log.d("ASYNC", "DownloadMapTask onpcancelled");
        }

        /**
         * Downloads one extra file into customsDir as <given_fname>.<extension>, taking the
         * extension from the Content-Disposition filename. It returns (false, 0) for a non-zip
         * content type or when there is no extension; otherwise it returns (true, Content-Length).
         * When externalTotal and externalContentLength are not negative, progress covers the whole
         * job instead of this file alone.
         */
        private Pair<Boolean,Integer> loadData(String query, String given_fname, int externalTotal, int externalContentLength) throws IOException {
            int contentlength = 0;
            Pair<InputStream, HttpURLConnection> stream = HttpGetter.getStream(query, HttpReqType.GET, null, -1, -1, true);
            if (!stream.value.getContentType().equals("application/zip")) { stream.key.close(); return new Pair<>(false, 0); }

            String fname = "";
            fname = stream.value.getHeaderField("Content-Disposition");
            String extention = null;
            if (fname != null) {
                // For `attachment; filename="icons.png"`, the cut after the 10-character prefix
                // drops the closing quote to give icons.png, which splits into icons and png. Only
                // the extension is used; the saved name comes from given_fname.
                int li = fname.lastIndexOf("filename=\"");
                if (li > -1) {
                    fname = fname.substring(li + 10, fname.length() - 1);
                    li = fname.lastIndexOf(".");
                    if (li > -1) {
                        extention = fname.substring(li + 1);
                        fname = fname.substring(0, li);
                    }
                }
            }
            Log.d("HEADER", "HEADER " + fname + " : " + extention);
            // The extension must not lead out of the customs folder.
            if (given_fname == null || extention == null || extention.contains(File.separator)) { stream.key.close(); return new Pair<>(false, 0); }

            InputStream is = stream.key;
            contentlength = stream.value.getContentLength();

            BufferedInputStream bis = new BufferedInputStream(is);
            FileOutputStream fos = new FileOutputStream(customsDir + given_fname + "." + extention);

            // A negative externalTotal restarts the notification at 0, sized by this file alone.
            if (externalTotal < 0) notify_progress.updateProgress(notification, ctx, contentlength, 0, 0, notificationManager);

            byte[] buffer = new byte[1024];
            int n = -1;
            int totalLoaded = 0;
            int oldvalue = 0;

            while ((n = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, n);
                totalLoaded += n;
                // externalTotal is a local copy only; the caller adds the returned content length
                // to its own running total.
                if (externalTotal > -1) externalTotal += n;
                // Without external totals, 512 of 2048 bytes gives 25. The 100L factor keeps the
                // product in long.
                int newvalue = (int) (totalLoaded * 100L / contentlength);
                // With external totals, externalTotal 3000 of externalContentLength 12000 gives
                // 25.
                if (externalTotal > -1 && externalContentLength > -1) newvalue = (int) (externalTotal * 100L / externalContentLength);

                // Notifies only when the percentage rises by more than 2 points (0, then 3, then
                // 6...), which limits notification updates.
                if (oldvalue + 2 < newvalue) {
                    oldvalue = newvalue;
                    if (externalTotal > -1 && externalContentLength > -1) notify_progress.updateProgress(notification, ctx, externalContentLength, externalTotal, newvalue, notificationManager);
                    else notify_progress.updateProgress(notification, ctx, contentlength, total, newvalue, notificationManager);
                    notificationManager.notify(1, notification);
                }
            }
            notificationManager.notify(1, notification);
            bis.close();
            fos.close();
            return new Pair<>(true, contentlength);
        }

        @Override
        protected Integer doInBackground(String... params) {
            uid = params[0];
            // This name matches the archive that TryDownloadTask times, since it passes uid plus
            // the selected language to getcurrenttimestamp.
            zipname = uid + DataSettings.getSelectedLanguage() + ".mp3";
            canceled = false;
            Log.d("ASYNC", "DownloadMapTask doninback");
            try {
                // Reuses the notification passed on by a recaching predecessor, so the retry
                // updates the same one.
                if (notification == null)
                    notification = notify_progress.initProgress(ctx, notificationManager);
                // Without a download list, only the main archive is fetched. With a list, the
                // archive is fetched only if app_data is listed, and the splash is fetched first
                // when its value is below 1. For example, [(splash,0),(icons,5)] skips the archive
                // and forces the splash.
                boolean download_main = true, forceSplash = false;
                if (download_list != null) {
                    download_main = false;
                    for (Pair<String, Long> d_item : download_list) {
                        if (d_item.key.equals("app_data")) download_main = true;
                        if (d_item.key.equals("splash") && d_item.value < 1) forceSplash = true;
                    }
                }

                int totalLoaded = 0;
                // contentlength starts as the extras' total and later grows by the archive's
                // length, so one percentage spans everything.
                int contentlength = total;

                if (forceSplash) {
                    String query = DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier() + "/getdata?density="+ density+"&data=splash";
                    // Passing 0 and the combined length makes the splash progress count toward the
                    // overall total.
                    Pair<Boolean,Integer> res = loadData(query, "splash", 0, contentlength);
                    totalLoaded += res.value;
                    // A failed splash clears the notifications and blocks the main archive, but
                    // the extra items below are still attempted.
                    if (!res.key) {
                        notificationManager.cancelAll();
                        canceled = true;
                    } else caller.splashLoaded();
                    if (download_list != null) {
                        int i = 0;
                        // Dropping the splash entry means a recaching retry, which shares this
                        // list, does not force it again. i equals the list size when there is no
                        // match, so nothing is removed.
                        for (Pair<String, Long> dl : download_list) if (dl.key.equals("splash")) break; else i++;
                        if (i != download_list.size()) download_list.remove(i);
                    }
                }

                Log.d("ASYNC", "DownloadMapTask doninback: " + canceled + " " + download_main);
                if (!canceled && download_main) {
                    String adres = DataSettings.getServerUpdate() + "/";
                    String param1 = uid + "/";
                    String param2 = DataSettings.getContentIdentifier();
                    String query = adres + param1 + param2;
                    Log.d("REQ", query);

                    Pair<InputStream, HttpURLConnection> stream = HttpGetter.getStream(query, HttpReqType.GET, null, -1, -1, true);
                    Log.d("MY", "CONTENT_T: " + stream.value.getContentType());
                    // Any content type other than text/plain is saved as the archive. A text/plain
                    // body is read as a JSON status.
                    if (!stream.value.getContentType().startsWith("text/plain")) {
                        InputStream is = stream.key;

                        (new File(DataSettings.getLocationsPath() + mapname + "/")).mkdirs();
                        contentlength = stream.value.getContentLength() + total;
                        Log.d("PACKUTILS", "START DOWNLOADING CONTENT: " + contentlength + " " + stream.value.getContentLength() + " " + total);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        Log.d("MY", DataSettings.getLocationsPath()+zipname);
                        // Output stream
                        FileOutputStream fos = new FileOutputStream(DataSettings.getLocationsPath()+ zipname);
                        notify_progress.updateProgress(notification, ctx, contentlength, 0, 0, notificationManager);
                        byte data[] = new byte[1024];
                        int count;
                        int oldvalue = 0;
                        while ((count = bis.read(data)) != -1) {
                            fos.write(data, 0, count);
                            totalLoaded += count; //update total
                            int newvalue = (int) (totalLoaded * 100L / contentlength); //evaluate percent
                            if (oldvalue + 2 < newvalue) {
                                oldvalue = newvalue;
                                notify_progress.updateProgress(notification, ctx, contentlength, totalLoaded, newvalue, notificationManager);
                                notificationManager.notify(1, notification);
                            }
                        }
                        notificationManager.notify(1, notification);

                        bis.close();
                        fos.close();

                        File f = new File(DataSettings.getLocationsPath() + zipname);
                        Log.d("DOWNLOAD", "MY " + f.getAbsolutePath());
                        // An empty .nomedia file keeps Android's media scanner out of the location
                        // folder.
                        FileOutputStream fos_nomedia = new FileOutputStream(DataSettings.getLocationsPath() + mapname + "/.nomedia");
                        fos_nomedia.close();

                        if (DataSettings.DEBUGMODE) (new File(DataSettings.getLocationsPath() + mapname + "/changes/")).mkdirs();

                        package_loaded = true;

                        if (download_list != null) {
                            int i = 0;
                            // Drops app_data from the shared list once the archive is saved; with
                            // no match, i equals the size and the list is unchanged.
                            for (Pair<String, Long> dl : download_list) if (dl.key.equals("app_data")) break; else i++;
                            if (i != download_list.size()) download_list.remove(i);
                        }

                    } else {
                        JSONObject json = JSONGetter.getJSON(stream.key);
                        Log.d("MY", json.toString());
                        // A recaching answer shows a 10-second countdown, one update per second,
                        // and then sets recaching so onPostExecute starts a fresh task.
                        if (!json.isNull("res") && json.getJSONObject("res").getBoolean("recaching")) {
                            for (int i = 10; i>0; i--) {
                                notify_progress.updateRecaching(notification, ctx,i, notificationManager);
                                Thread.sleep(1000);
                            }
                            recaching = true;
                        } else if (download_list != null) {
                            for (Pair<String,Long> p : download_list) {
                                // When the server sends no archive but app_data was requested with
                                // value 0, the download is marked canceled and notifications are
                                // cleared. The extra items below are still attempted.
                                if (p.key.equals("app_data") && p.value == 0) {
                                    canceled = true;
                                    notificationManager.cancelAll();
                                    break;
                                }
                            }
                        }
                    }
                }

                if (download_list != null)
                    for (Pair<String,Long> d_item : download_list) {
                        // app_data is the main archive and a forced splash was already handled, so
                        // both are skipped here.
                        if (d_item.key.equals("app_data") || (d_item.key.equals("splash") && forceSplash)) continue;
                        Log.d("DOWNLOAD", "NEED LOAD: " + d_item.key + " : " + d_item.value);
                        String query = DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier() + "/getdata?density="+ density+"&data="+d_item.key;
                        Log.d("DOWNLOAD", query);
                        // Passing totalLoaded and contentlength carries the combined progress into
                        // loadData.
                        Pair<Boolean,Integer> res = loadData(query, d_item.key, totalLoaded, contentlength);
                        totalLoaded += res.value;
                        // Only a positive returned length marks the item as loaded; a refused
                        // response returns 0 and stays false.
                        if (res.value > 0) {
                            for (int i = 0; i < downloaded_list.size(); i++) {
                                if (downloaded_list.get(i).key.equals(d_item.key))
                                    downloaded_list.set(i, new Pair<String, Boolean>(d_item.key, true));
                            }
                        }
                    }

                notificationManager.cancelAll();

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception ends the work and clears notifications; onPostExecute still
                // reports package_loaded as it stands.
                if (notificationManager != null) notificationManager.cancelAll();
            }
            return 0;
        }
    }

    /**
     * Asks the server whether uid needs data and answers on the UI thread. It calls
     * ask_download_pack for the plain check, ask_download_all_data with the summed size and item
     * list for the params check, or skip_download_pack when nothing is needed or the request
     * failed.
     */
    private class TryDownloadTask extends AsyncTask<String, Integer, Integer> {
        IDownloadPackDialog caller;
        boolean isDownload = false;
        String uid = "", ps = "";
        long total = 0;

        List<Pair<String, Long>> download_list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            Log.d("ASYNCTASK", "TryDownloadTask start");
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d("ASYNCTASK", "TryDownloadTask stop");
            // The same null test on ps used in doInBackground picks which callback applies.
            if (isDownload) {
                if (ps == null) caller.ask_download_pack(uid);
                else caller.ask_download_all_data(uid, total, download_list);
            } else {
                caller.skip_download_pack(uid, 0L);
            }
            // Cleared on every path through onPostExecute, which lets trydownload start the next
            // check.
            isChecking.set(false);
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected Integer doInBackground(String... params) {
            uid = params[0];
            ps = params[1];
            try {
                if (ps == null) {
                    String adres = DataSettings.getServerUpdate() + "/";
                    String param1 = uid + "/";
                    String param2 = DataSettings.getContentIdentifier();
                    // The check URL carries the local timestamp for <uid><language>. Only an
                    // "update" value equal to "true", in any case, asks for a download.
                    String param3 = "/" + PackUtils.getcurrenttimestamp(uid + DataSettings.getSelectedLanguage());
                    String query = adres + param1 + param2 + param3 + "/check";
                    Pair<JSONObject,String> obj = JSONGetter.getJSON(query, HttpReqType.GET, null, -1,-1, true);
                    String str = "";
                    if (!obj.key.isNull("update")) {
                        str = obj.key.getString("update");
                    }
                    if (str.equalsIgnoreCase("true")) isDownload = true;
                } else {
                    Log.d("PACK UTILS", "CHECK WITH PARAMS: " + ps);
                    String query = DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier() + "/alldatacheck?" + ps;
                    Pair<JSONObject,String>  obj = JSONGetter.getJSON(query, HttpReqType.GET, null, -1,-1, true);
                    Log.d("PACK UTILS", "RETURN CONN");
                    isDownload = true;
                    // Each name=value pair of ps is checked against the response. A download is
                    // wanted unless some pair with value 0, other than res, has no key in the
                    // response. app_data is listed when the response holds true for it. Other
                    // names are listed, and their l added to total, when l is positive. For
                    // example, "app_data=0&splash=1" against {"app_data":true,"splash":{"l":300}}
                    // lists both items and sets total to 300.
                    for (String s : ps.split("\\&")) {
                        String[] splits = s.split("\\=");
                        boolean isNull = obj.key.isNull(splits[0]);
                        Log.d("PACK UTILS", "CHECK FOR SPLIT: " + splits[0] + " " + splits[1] + " " + isNull);
                        if (splits[1].equals("0") && isNull && !splits[0].equals("res")) isDownload = false;
                        if (!isNull) {
                            if (splits[0].equals("app_data")) {
                                if (obj.key.getBoolean(splits[0])) download_list.add(new Pair<String, Long>(splits[0], Long.parseLong(splits[1])));
                            } else {
                                long l = obj.key.getJSONObject(splits[0]).getLong("l");
                                if (l > 0) {
                                    total+=l;
                                    download_list.add(new Pair<String, Long>(splits[0], Long.parseLong(splits[1])));
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure, including a pair without '=', means no download, and onPostExecute
                // then calls skip_download_pack.
                isDownload = false;
                e.printStackTrace();
            }
            return 0;
        }
    }
}

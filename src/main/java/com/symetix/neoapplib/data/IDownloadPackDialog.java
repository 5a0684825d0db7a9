/*
 * Supplies a context and notification manager, then receives each step of a pack check: splash
 * done, download prompts for one pack or all data with totals, a skip with its repeat, and the
 * outcome.
 */
package com.symetix.neoapplib.data;

import android.app.NotificationManager;
import android.content.Context;

import com.symetix.neoapplib.utils.Pair;

import java.util.List;

/**
 * The screen that PackUtils reports its checks and downloads to.
 */
public interface IDownloadPackDialog {
    Context getCtx();
    NotificationManager getNotificationManager();
    void splashLoaded();
    void ask_download_pack(String uid);
    void ask_download_all_data(String uid, long total, List<Pair<String, Long>> download_list);
    void skip_download_pack(String location_id, long repeat);
    void post_download_pack(String location_id, boolean package_loaded, List<Pair<String, Boolean>> downloaded_list, int rv);
}

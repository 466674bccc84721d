/*
 * Runs a background download queue for recorded lectures through the VodDownLoader library,
 * keeping a local database row per recording in step with the downloader's callbacks. onCreate
 * builds the downloader with this service as its listener, hands unfinished tasks back to it and
 * registers a receiver. Other screens drive the queue by broadcasting add, delete, begin, stop and
 * list-refresh actions. Every downloader callback, and each command except add, ends in
 * notifyData, which snapshots the downloader's whole list into serializable entities and
 * broadcasts it, so listeners always receive the full list rather than a single change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明：       后台下载服务
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {
    private static final String TAG = "DownloadService";

    /**
     * Created in onCreate and released and set to null in onDestroy; the receiver, the callbacks
     * and notifyData all use it between those two points.
     */
    private VodDownLoader mVodDownLoader;

    private LiveReceiver receiver;

    private IntentFilter filter;

    private String currentVodId;

    /**
     * Passed as the Toast duration in download.
     */
    private static final int DURTIME = 2000;

    private DatabaseUtil baseUtil;


    @Override
    public void onCreate() {
        super.onCreate();

        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        // This service is passed as the OnDownloadListener, so the onDL methods below receive the
        // downloader's callbacks.
        mVodDownLoader = VodDownLoader.instance(this, LiveDownloadService.this, null);
        mVodDownLoader.setAutoDownloadNext(true);

        List<VodDownLoadEntity> list = mVodDownLoader.getDownloadList();

        // 恢复未完成的下载任务
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() || list.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() || list.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
                    || list.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
                mVodDownLoader.download(list.get(i).getDownLoadId());
            }
        }

        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.WTKjianzao.tiku.live.vod.add");
        filter.addAction("com.solvito.WTKjianzao.tiku.live.vod.delete");
        filter.addAction("com.solvito.WTKjianzao.tiku.live.vod.begin");
        filter.addAction("com.solvito.WTKjianzao.tiku.live.vod.stop");
        filter.addAction("com.solvito.WTKjianzao.tiku.live.vod.notifylist.service");
        // From API 33 the receiver is registered as not exported; on older versions a broadcast is
        // delivered only if its sender holds the custom permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stores FINISH as the decimal string of its numeric code, together with the local file path,
     * so the row can point at the downloaded file; type 5 also adds extra list logging in
     * notifyData.
     */
    @Override
    public void onDLFinish(String downloadId, String localPath) {
        LiveVod vodBean = baseUtil.queryByVodId(downloadId);
        vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
        vodBean.localPath = localPath;
        baseUtil.UpdateVodId(vodBean, downloadId);
        notifyData(5);

        Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
    }

    /**
     * Position ticks only rebroadcast the list; the progress itself travels in each entity's
     * percent field, which is copied from the downloader's list.
     */
    @Override
    public void onDLPosition(String downloadId, int position) {
        notifyData(6);
    }

    /**
     * Marks the row with the literal status "100" rather than an enum code, and records the id in
     * currentVodId.
     */
    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.START.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(8);
    }

    /**
     * A row whose status string is empty is left unchanged and no broadcast is sent; any other row
     * becomes STOP.
     */
    @Override
    public void onDLStop(String downloadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downloadId);
        if ("".equals(vodBean.status)) {
            return;
        }
        vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downloadId);
        notifyData(9);
    }

    /**
     * Only the FAILED status is stored; errCode is not written to the row.
     */
    @Override
    public void onDLError(String downloadId, int errCode) {
        LiveVod vodBean = baseUtil.queryByVodId(downloadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downloadId);
        notifyData(10);
    }

    /**
     * The receiver is unregistered first, so no command can reach the downloader after it has been
     * released.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    /**
     * Handles the add command. The synchronized block serializes adds on this service. Return
     * codes 1, 3, 4, 5 and 6 are shown to the user as toasts; any other code, including success,
     * passes silently. The begin command calls the downloader directly and so shows no toast.
     */
    private void download(String id) {
        mVodDownLoader.setAutoDownloadNext(true);
        synchronized (this) {
            int state = mVodDownLoader.download(id);
            switch (state) {
                case 1:
                    Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(this, "SD卡异常", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(this, "目标不存在", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(this, "传入参数为空", DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(this, "下载地址为空", DURTIME).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static counter stamped on each list broadcast and then incremented, so it keeps counting
     * across service instances within one process.
     */
    private static int index = 0;

    /**
     * The type only triggers extra logging when it is 5; otherwise the broadcast is the same for
     * every caller (1 delete, 2 begin, 3 stop, 4 list request, 5 finish, 6 position, 7 prepare, 8
     * start, 9 stop, 10 error).
     */
    private void notifyData(int type) {
        List<VodDownLoadEntity> list = mVodDownLoader.getDownloadList();
        List<VodDownEntity> listDown = new ArrayList<>();
        if (type == 5) {
            Log.v("LiveLoad", "downloadList : " + list.size());
            for (int i = 0; i < list.size(); i++) {
                Log.e("LiveLoadDownload", "downloadList : " + list.get(i).getNickName());
            }
        }

        // Copies the status, subject, percent, id and length of each entry in the downloader's
        // order; an empty queue still broadcasts an empty list.
        for (int i = 0; i < list.size(); i++) {
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload", "downloadList : " + list.get(i).getNickName());
            entity.getnStatus = list.get(i).getnStatus();
            entity.getVodSubject = list.get(i).getVodSubject();
            entity.getnPercent = list.get(i).getnPercent();
            entity.getDownloadId = list.get(i).getDownLoadId();
            entity.getnLength = list.get(i).getnLength();
            listDown.add(entity);
        }
        Intent intent = new Intent("com.solvito.WTKjianzao.tiku.live.vod.notifyWTKlist");
        // The cast relies on ArrayList being Serializable; each VodDownEntity must also be
        // serializable for the extra to be written.
        intent.putExtra("vodentity", (Serializable) listDown);
        intent.putExtra("flag", 0);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }

    /**
     * Add, begin and stop read a single id from the "vodId" extra, while delete takes a list of
     * ids from "vodlist".
     */
    protected class LiveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            Log.v("LiveLoad", "action: " + action);
            if ("com.solvito.WTKjianzao.tiku.live.vod.add".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            } else if ("com.solvito.WTKjianzao.tiku.live.vod.delete".equals(action)) {
                ArrayList<String> vodIds = intent.getStringArrayListExtra("vodlist");
                mVodDownLoader.delete(vodIds);
                notifyData(1);
            } else if ("com.solvito.WTKjianzao.tiku.live.vod.begin".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.download(vodId);
                notifyData(2);
            } else if ("com.solvito.WTKjianzao.tiku.live.vod.stop".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.stop(vodId);
                notifyData(3);
            } else if ("com.solvito.WTKjianzao.tiku.live.vod.notifylist.service".equals(action)) {
                notifyData(4);
            }
        }
    }
}

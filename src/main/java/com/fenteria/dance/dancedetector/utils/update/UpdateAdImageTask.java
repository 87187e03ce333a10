/*
 * An AsyncTask that may show a loading dialog, then fetches the ad JSON through
 * CheckUpdateTask.fetch. It reads imageUrl, resolves it against Constants.UPDATE_URL, and passes
 * the result to the callback on the main thread.
 */
package com.fenteria.dance.dancedetector.utils.update;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenteria.dance.dancedetector.utils.loadingbar.LoadingUtil;

import org.json.JSONObject;

/**
 * Fetches the current ad image's URL from the update server.
 */
public class UpdateAdImageTask extends AsyncTask<Void, Void, String> {
    static final String AD_PATH = "ad/ad.json";
    private static final String KEY_IMAGE_URL = "imageUrl";

    public interface GetImageSuccessCallBack {
        /**
         * error is 0 with the image's URL, and non-zero when it couldn't be had.
         */
        void getAdImageUrl(int error, String imageUrl);
    }

    private Dialog dialog;
    private Context mContext;
    private boolean mShowProgressDialog;
    private GetImageSuccessCallBack mCallBack;

    public UpdateAdImageTask(Context context, boolean showProgressDialog, GetImageSuccessCallBack callBack) {
        this.mContext = context;
        this.mShowProgressDialog = showProgressDialog;
        this.mCallBack = callBack;
    }

    @Override
    protected void onPreExecute() {
        if (mShowProgressDialog) {
            dialog = LoadingUtil.createLoadingDialog(mContext, "正在获取广告");
        }
    }

    @Override
    protected String doInBackground(Void... args) {
        try {
            // A network failure, a status other than 200, bad JSON or a missing key all end in the
            // catch and give null.
            JSONObject obj = new JSONObject(new String(CheckUpdateTask.fetch(AD_PATH), "UTF-8"));
            return CheckUpdateTask.resolve(obj.getString(KEY_IMAGE_URL)).toString();
        } catch (Exception e) {
            Log.e(Constants.TAG, "ad image url: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String imageUrl) {
        LoadingUtil.closeDialog(dialog);
        // The callback runs after the dialog is closed and even after a failure. It gets either
        // (0, url) or (1, null).
        mCallBack.getAdImageUrl(imageUrl == null ? 1 : 0, imageUrl);
    }
}

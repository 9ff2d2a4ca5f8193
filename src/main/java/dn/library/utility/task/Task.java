/*
 * Runs a listener's work off the UI thread, optionally behind a non-cancelable spinner dialog,
 * then reports completion on the UI thread. runAsync builds and executes a fresh Task on each
 * call. The dialog exists only when waiting text is given: onPreExecute shows it, and it is
 * dismissed after onFinished.
 */
package dn.library.utility.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import dn.library.utility.DNUtility;

public final class Task extends AsyncTask<String, Void, Boolean> {

    private Activity mActivity;
    private MaterialDialog mDialog;
    private ITaskListener mListener;

    public synchronized static void runAsync(TaskType taskType, Activity activity, ITaskListener listener) {
        runAsync(taskType, activity, listener, null);

    }

    public synchronized static void runAsync(TaskType taskType, Activity activity, ITaskListener listener, String waitingContent) {
        // Only ONLINE_ONLY checks connectivity; without a network it shows a message and starts no
        // task, while any other type runs unconditionally.
        if (taskType == TaskType.ONLINE_ONLY) {
            if (DNUtility.isNetworkAvailable(activity)) {
                new Task(activity, listener, waitingContent).execute();
            } else
                DNUtility.showMessage(activity, "Vui lòng kiểm tra kết nối mạng!");
        } else
            new Task(activity, listener, waitingContent).execute();
    }

    public Task(Activity activity, ITaskListener listener) {
        this(activity, listener, null);
    }

    public Task(Activity activity, ITaskListener listener, String waitingContent) {

        this.mActivity = activity;
        this.mListener = listener;

        // Waiting dialog
        if (waitingContent != null) {
            mDialog = new MaterialDialog
                    .Builder(activity)
                    .content(waitingContent)
                    .theme(Theme.LIGHT)
                    .progress(true, 0)
                    .cancelable(false).build();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // mDialog stays null when no waiting text was passed, so no dialog appears.
        if (mDialog != null)
            mDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // onRunning executes on the background thread, and the result is always true regardless of
        // what it does.
        mListener.onRunning();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // onPostExecute already runs on the UI thread, so runOnUiThread executes this Runnable
        // immediately.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onFinished runs while the dialog is still showing. A destroyed activity has
                // already lost the dialog's window, which can no longer be dismissed.
                mListener.onFinished();
                if (mDialog != null && !mActivity.isDestroyed())
                    mDialog.dismiss();
            }
        });

        super.onPostExecute(aBoolean);
    }
}

/*
 * Provides an AsyncTask base that shows a ProgressDialog while an activity is attached, and can be
 * detached and reattached when the activity is recreated. setActivity(null) dismisses the dialog.
 * setActivity(activity) shows a new dialog and, if the task has already finished, passes the
 * stored result to doPostExecute. onPostExecute stores the result and delivers it only when an
 * activity is attached and not finishing. Cancelling the dialog cancels the task, and onCancelled
 * then dismisses the dialog and calls doCancelledAction.
 */
package com.valmelia.messagepod_display_android.io;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * When true, the user can cancel the dialog, and that cancels the task.
     */
    protected boolean mIsCancelable;
    protected boolean mIsShowDialog = true;
    /**
     * Stays null until onPostExecute runs, so a non-null value marks a finished task that
     * setActivity redelivers; a null result is never redelivered.
     */
    protected Result mResult;
    protected ProgressDialog dialog;
    protected AppCompatActivity mActivity;
    public ProgressAsyncTask(AppCompatActivity activity) {
        this(activity,true);
    }

    public ProgressAsyncTask(AppCompatActivity mActivity, boolean mIsCancelable) {
        this.mIsCancelable = mIsCancelable;
        setActivity(mActivity);
    }

    public void setActivity(AppCompatActivity mActivity) {
        this.mActivity = mActivity;
        if (mActivity != null) { //Activityがセットされたらダイアログを表示
            if (mIsShowDialog) {
                showDialog();
            }
            if (mResult != null) {
                //既に完了していれば結果を反映する
                doPostExecute(mResult);
            }
        } else {
            //アクティビティがnullならダイアログを消してみる
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    public AppCompatActivity getActivity() {
        return mActivity;
    }

    /**
     * Takes effect only at a later setActivity, because the constructor has already shown a dialog
     * under the default of true.
     */
    public void setShowdialog(boolean isShowDialog) {
        this.mIsShowDialog = isShowDialog;
    }

    private void showDialog() {
        dialog = new ProgressDialog(mActivity);
        dialog.setCancelable(mIsCancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) may interrupt the background work, and onCancelled runs in place of
                // onPostExecute.
                cancel(true);
            }
        });
        dialog.setMessage(mActivity.getString(getProgressMessageResId()));
        dialog.show();
    }

    /**
     * Called from the constructor through setActivity and showDialog, so an implementation must
     * not rely on subclass fields.
     */
    protected abstract int getProgressMessageResId();

    @Override
    protected void onPostExecute(Result result) {
        //resultをとっておく。完了時にまだアクティビティが無い場合（画面回転での再生成中に完了したとき）は、setActivityで反映する
        mResult =result;
        if (mActivity != null && !mActivity.isFinishing()) {
            doPostExecute(result);
        }
    }

    @Override
    protected void onCancelled() {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (dialog != null) {
                dialog.dismiss();
            }
            doCancelledAction();
        }
    }

    //受け取る用のメソッド
    protected  void doPostExecute(Result result) {
        // Overrides should call super, or the progress dialog stays on screen. There is none when
        // setShowdialog(false) came before a new activity was attached.
        if (dialog != null) {
            dialog.dismiss(); //基本的に消えるだけのことが多いのでデフォルトで処理を
        }
    }

    /**
     * Hook for subclasses; it runs only when an activity is attached and not finishing.
     */
    protected void doCancelledAction() {
    }


}

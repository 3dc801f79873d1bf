package com.ixmelio;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.FrameLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import is.arontibo.library.ElasticDownloadView;

/**
 * Subclasses can register {@link #networkReceiver} and override
 * {@link #onConnectionChanged(ConnectionState)} to receive network connection changes.
 */

@SuppressWarnings("Registered")
public class BaseActivity extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ProgressDialog progressDialog;
    private SweetAlertDialog sweetAlert;
    private ElasticDownloadView downloadView;
    private FrameLayout downloadViewParent;
    // reports the current connectivity state to onConnectionChanged
    protected BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            onConnectionChanged(info != null && info.isConnected() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED);
        }
    };

    @CallSuper
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        downloadViewParent = (FrameLayout) findViewById(R.id.elastic_download_view_parent);
        downloadView = (ElasticDownloadView) findViewById(R.id.elastic_download_view);
    }

    @Override
    public void onBackPressed() {
        // back presses are disabled during an active network operation
        if (downloadView == null || downloadViewParent.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            //Navigate to Dummy Activity
            if(this instanceof MainActivity)
            {
                startActivity(new Intent(this, DummyActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (sweetAlert != null) sweetAlert.dismiss();
        sweetAlert = null;
        downloadViewParent = null;
        downloadView = null;
        hideLoading();
        super.onDestroy();
    }

    /**
     * Convenience method to show either a progress dialog or the ElasticDownloadView loading animation.
     *
     * @param displayProgressDialog true to show the progress dialog instead of the loading animation
     */
    public void showLoadingState(boolean displayProgressDialog, String message, int progress) {
        if (displayProgressDialog) {
            showProgressDialog(message);
        } else {
            updateDownloadProgress(progress);
        }
    }

    /**
     * Convenience method for showing a simple alert via SweetAlert.
     *
     * @param title     the alert title
     * @param content   the alert content text
     * @param alertType ERROR, SUCCESS, WARNING or PROGRESS
     */
    public void showAlert(String title, String content, int alertType) {
        showAlertDialog(title, content, alertType, false, null, null, false, null, null);
    }

    /**
     * Convenience method for showing a confirmation alert via SweetAlert with confirm/cancel choices.
     *
     * @param title             the alert title
     * @param content           the alert content text
     * @param confirmText       the text display on the confirm button
     * @param confirmListener   the listener for when the user taps confirm
     * @param cancelText        the text to display on the cancel button
     * @param cancelListener    the listener for when the user taps cancel
     *
     * @see #showAlertDialog(String, String, int, boolean, String, SweetAlertDialog.OnSweetClickListener, boolean, String, SweetAlertDialog.OnSweetClickListener)
     */
    public void showConfirmAlert(String title, String content, String confirmText, SweetAlertDialog.OnSweetClickListener confirmListener,
                                 String cancelText, SweetAlertDialog.OnSweetClickListener cancelListener) {
        showAlertDialog(title, content, 3, true, confirmText, confirmListener, true,
                cancelText, cancelListener);
    }

    /**
     * Convenience method for showing a SweetAlert with specific settings and choices.
     *
     * @param title             the alert title
     * @param content           the alert content text
     * @param alertType         ERROR, SUCCESS, WARNING or PROGRESS
     * @param changeClickable   true to set the confirm button text and listener
     * @param confirmText       the text to display on the confirm button
     * @param confirmListener   the listener for when the user taps confirm
     * @param showCancel        true to show the cancel button
     * @param cancelText        the text to display on the cancel button
     * @param cancelListener    the listener for when the user taps cancel
     */
    public void showAlertDialog(String title, String content, int alertType, boolean changeClickable, String confirmText, SweetAlertDialog.OnSweetClickListener confirmListener, boolean showCancel, String cancelText, SweetAlertDialog.OnSweetClickListener cancelListener) {
        this.sweetAlert = new SweetAlertDialog(this, alertType)
                .setTitleText(title)
                .setContentText(content)
                .showCancelButton(showCancel)
                .setCancelText(cancelText)
                .setCancelClickListener(cancelListener);
        if (changeClickable) {
            sweetAlert.setConfirmText(confirmText).setConfirmClickListener(confirmListener);
        }
        sweetAlert.setCancelable(false);
        sweetAlert.setCanceledOnTouchOutside(false);
        sweetAlert.show();
    }

    /*
     * Shows the loading animation and updates its progress. -1 marks a failed operation and
     * 100 a finished one; either hides the view shortly afterwards.
     */
    private void updateDownloadProgress(int progress) {
        if (downloadView == null || downloadViewParent == null)
            throw new RuntimeException("Subclass view must contain ElasticDownloadView with a FrameLayout parent");
        if (downloadViewParent.getVisibility() != View.VISIBLE) {
            downloadViewParent.setVisibility(View.VISIBLE);
            downloadView.setVisibility(View.VISIBLE);
            downloadView.startIntro();
        }
        if (progress == -1) downloadView.fail();
        else if (progress == 100) downloadView.success();
        else downloadView.setProgress(progress);

        if (progress == -1 || progress == 100) {
            downloadView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            }, 1250);
        }
    }

    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (downloadViewParent != null && downloadViewParent.getVisibility() == View.VISIBLE) {
            downloadViewParent.setVisibility(View.INVISIBLE);
            downloadView.setProgress(0);
        }

    }

    protected void onConnectionChanged(ConnectionState state) {
    }

    protected enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }
}

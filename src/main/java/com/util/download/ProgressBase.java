/*
 * Drives a horizontal progress dialog for a long-running operation. Callers run initProgressBar
 * first, then progressStartCounting, progressSetMax and progressSetProgress or progressIncrement,
 * and end with progressDone or progressError. Dialog changes are posted to a Handler bound to the
 * thread that built this object, while a Timer copies the latest count into the dialog every 200
 * ms, so progress updates only store a number. The finishing calls stop the timer, dismiss the
 * dialog if asked, drop the context and fire the matching callback.
 */
package com.util.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ProgressBase
 * Class to facilitate a progress dialogue box for a long-running operation, usually a load process.
 */


public class ProgressBase {

    /**
     * Reuses the given dialog when it is non-null, otherwise creates one, and resets the count to
     * zero; a null title leaves any existing title as it was.
     */
    public void initProgressBar(Context cntx, ProgressDialog reuseProgressBar,
                                boolean dismissOnDone, String progressDlgText, int maxValue) {

        _context = cntx;
        _progressDialog = reuseProgressBar;
        if (_progressDialog == null)
            _progressDialog = new ProgressDialog(_context);

        _dismissOnDone = dismissOnDone;
        _maxProgress = maxValue;
        _currentProgress = 0;

        _progressDialog.setCancelable(false);
        _progressDialog.setIndeterminate(false);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDialog.setMax(_maxProgress);
        _progressDialog.setProgress(0);

        if (progressDlgText != null)
            _progressDialog.setTitle(progressDlgText);

    }

    public void initProgressBar(Context cntx, ProgressDialog reuseProgressBar,
                                boolean dismissOnDone, int progressDlgText, int maxValue) {
        // Resolves a string resource id to its text through the context, then delegates.
        initProgressBar(cntx, reuseProgressBar, dismissOnDone, cntx.getText(progressDlgText).toString(), maxValue);
    }

    public ProgressDialog getProgressDialog() {
        return _progressDialog;
    }

    protected ProgressDialog _progressDialog;
    protected Context _context;
    private boolean _dismissOnDone = true;
    private int _maxProgress;
    private int _currentProgress;

    private ProgressBaseDone _onDone;
    private ProgressBaseDone _onError;

    private Timer _progressTimer;
    /**
     * Created along with the object, so posted runners run on the looper of the thread that
     * constructed it.
     */
    private Handler _h = new Handler();

    public void setProgressDialog(ProgressDialog progressDialog) {
        _progressDialog = progressDialog;
    }

    private Runnable progressStartCountingRunner=new Runnable() {
        @Override
        public void run() {
            _progressDialog.show();
            _progressTimer = new Timer();
            // Ticks at once and then every 200 ms until the done or error runner cancels it.
            _progressTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    _progressDialog.setProgress(_currentProgress);
                }
            }, 0, 200);

        }
    };


    protected void progressStartCounting() {
        _h.post(progressStartCountingRunner);
    }

    private Runnable progressInitRunner = new Runnable() {
        @Override
        public void run() {
            _progressDialog.setProgress(0);
            _progressDialog.setMax(_maxProgress);
        }
    };

    /**
     * The max is stored at once but applied on the handler thread, which also resets the shown
     * progress to zero.
     */
    protected void progressSetMax(int maxValue) {
        _maxProgress = maxValue;
        _h.post(progressInitRunner);
    }

    protected void progressSetProgress(int value) {
        // Only stores the value, and the dialog shows it at the next timer tick; with max 5000, a
        // value of 2500 shows half within about 200 ms.
        _currentProgress = value;
    }

    protected void progressIncrement(int value) {
        _currentProgress += value;
    }


    private Runnable progressDoneRunner=new Runnable() {
        @Override
        public void run() {
            if (_progressTimer != null)
                _progressTimer.cancel();

            if (_dismissOnDone)
                _progressDialog.dismiss();

            // Releases the context once the operation has finished.
            _context = null;

            if (_onDone != null)
                _onDone.onDone(ProgressBase.this);
        }
    };

    protected void progressDone() {
        _h.post(progressDoneRunner);
    }

    /**
     * Takes the same steps as the done runner but reports to the error callback.
     */
    private Runnable progressErrorRunner=new Runnable() {
        @Override
        public void run() {
            if (_progressTimer != null)
                _progressTimer.cancel();

            if (_dismissOnDone)
                _progressDialog.dismiss();

            _context = null;

            if (_onError != null)
                _onError.onDone(ProgressBase.this);
        }
    };

    protected void progressError() {
        _h.post(progressErrorRunner);
    }

    public void setOnDone(ProgressBaseDone onDone) {
        _onDone = onDone;
    }

    public void setOnError(ProgressBaseDone onError) {
        _onError = onError;
    }

}

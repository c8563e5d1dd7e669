/*
 * Downloads a URL into a local file while a horizontal dialog shows progress. ProcessDownload
 * opens the file, prepares the dialog and starts a Download that reports back through update as an
 * observer, and update maps each status onto the inherited progress calls.
 */
package com.util.download;

import android.content.Context;

import com.bridanex.ads.util.Download;

import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

public class DownloadHandler extends ProgressBase implements Observer {

    public Download getDownload() {
        return _download;
    }

    private Download _download;

    public void ProcessDownload(Context cntx, String url, String filePath, String progressDlgText) {
        DataOutput output = null;
        try {
            output = new RandomAccessFile(filePath, "rw");
            // A max of 1 is a placeholder until the STARTED status sets the real size; on a
            // malformed URL the dialog is built here but never shown.
            initProgressBar(cntx, null, false, progressDlgText, 1);
            _download = new Download(output, new URL(url) , false);
            _download.addObserver(this);
            _download.download();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Status is read from the held download, not from the arguments, and each status gets its
        // own separate check.
        if (_download.getStatus() == Download.STARTED) {
            progressStartCounting();
            progressSetMax(_download.getSize());
        }
        if (_download.getStatus() == Download.DOWNLOADING) {
            progressSetProgress(_download.getDownloaded());
        }
        if (_download.getStatus() == Download.COMPLETE) {
            progressDone();
        }
        if (_download.getStatus() == Download.ERROR) {
            progressError();
        }
    }

}

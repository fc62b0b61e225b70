// Stand-in for the file loader library's MultiFileDownloadListener (com.krishna.fileloader.listener):
// called on the main thread after each saved file (progress = files done, 1..totalFiles) and once on
// the first error.
package com.krishna.fileloader.listener;

import java.io.File;

public abstract class MultiFileDownloadListener {

    public abstract void onProgress(File downloadedFile, int progress, int totalFiles);

    public void onError(Exception e, int progress) {
    }
}

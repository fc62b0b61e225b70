// Stand-in for the file loader library (com.krishna.fileloader.FileLoader): downloads URLs with
// OkHttp on a background thread, saves each under the URL's last path segment in the chosen
// directory (created if missing) and calls the listener back on the main thread. dirType 1 is the
// app's internal files dir, 4 the external storage root. A non-2xx answer or an I/O error goes to
// onError.
package com.krishna.fileloader;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.listener.MultiFileDownloadListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class FileLoader {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private String url;
    private File directory;

    private FileLoader(Context context) {
        this.context = context;
    }

    public static FileLoader with(Context context) {
        return new FileLoader(context);
    }

    public static MultiFileLoader multiFileDownload(Context context) {
        return new MultiFileLoader(context);
    }

    public FileLoader load(String url) {
        this.url = url;
        return this;
    }

    public FileLoader fromDirectory(String dirName, int dirType) {
        directory = directory(context, dirName, dirType);
        return this;
    }

    public void asFile(final FileRequestListener<File> listener) {
        final FileLoadRequest request = new FileLoadRequest();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = download(url, directory);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoad(request, new FileResponse<>(file));
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(request, e);
                        }
                    });
                }
            }
        }).start();
    }

    /** Downloads several URLs one after another into one directory. */
    public static class MultiFileLoader {

        private final Context context;
        private File directory;
        private MultiFileDownloadListener listener;

        private MultiFileLoader(Context context) {
            this.context = context;
        }

        public MultiFileLoader fromDirectory(String dirName, int dirType) {
            directory = directory(context, dirName, dirType);
            return this;
        }

        public MultiFileLoader progressListener(MultiFileDownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public void loadMultiple(final String... urls) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < urls.length; i++) {
                        final int done = i + 1;
                        try {
                            final File file = download(urls[i], directory);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(file, done, urls.length);
                                }
                            });
                        } catch (final Exception e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(e, done - 1);
                                }
                            });
                            return;
                        }
                    }
                }
            }).start();
        }
    }

    private static File directory(Context context, String dirName, int dirType) {
        File root = dirType == 4 ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        return new File(root, dirName);
    }

    /** Saves the URL's body as directory/lastPathSegment; a partly written file is removed. */
    private static File download(String url, File directory) throws IOException {
        List<String> segments = HttpUrl.get(url).pathSegments();
        File file = new File(directory, segments.get(segments.size() - 1));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            } catch (IOException e) {
                file.delete();
                throw e;
            }
        }
        return file;
    }
}

/*
 * Fetches an APK over HTTP on a background thread and, back on the main thread, hands it to the
 * system's package installer. setContext must be called before execute, because both
 * doInBackground and onPostExecute read the context. A failed download returns null, and
 * onPostExecute then does nothing.
 */
package com.evdazo.blocmanagernetsms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the APK at the link it is executed with, using the app's HTTP client, then opens the
 * system's package installer on it through the FileProvider declared in the manifest.
 */
public class UpdateApp extends AsyncTask<String, Void, File> {
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected File doInBackground(String... links) {
        // The client comes from the application object, so the context's application must be a
        // BlocManagerNetSmsApp for this cast to succeed.
        OkHttpClient httpClient = ((BlocManagerNetSmsApp) context.getApplicationContext()).getHttpClient();
        Request request = new Request.Builder().url(links[0]).build();
        // Every download writes the same cache file, replacing the previous one.
        File apk = new File(context.getCacheDir(), "update.apk");

        try (Response response = httpClient.newCall(request).execute();
             FileOutputStream outputStream = new FileOutputStream(apk)) {
            if (!response.isSuccessful()) {
                return null;
            }
            // The whole body is read into memory before it is written out.
            outputStream.write(response.body().bytes());
            return apk;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(File apk) {
        if (apk == null) {
            return;
        }
        // The authority is the package name plus ".fileprovider"; it has to match the provider's
        // declaration or getUriForFile rejects the file.
        Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, APK_MIME_TYPE);
        // The read grant lets the installer open the content URI, and NEW_TASK lets the activity
        // start from a context that is not an activity.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(installIntent);
    }
}

/*
 * Downloads a PDF with a bearer-authenticated loader task and hands the bytes to a viewer app.
 * openPdf checks its inputs and starts a GenericPdfLoaderTask, allowing one at a time through
 * mGenericPdfLoaderTask; its listener clears that field and passes bytes and status to
 * handlePdfApiResult. On status 200 with Android Q or later the bytes become a timestamped
 * Downloads entry through MediaStore opened by a chooser; older versions write a file to external
 * storage and open it through the FileProvider. A non-200 status or failed save shows an error
 * toast.
 */
package at.melrito.bk.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import at.melrito.bk.beans.Authorization;
import at.melrito.bk.beans.Trip;
import at.melrito.bk.tasks.GenericPdfLoaderTask;
import at.melrito.bk.tasks.PDFLoaderTask;
import at.melrito.bk.webview.BasicWebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class PDFViewer {

    private Activity activity;
    /**
     * Minute precision, so two PDFs saved within the same minute get the same display name.
     */
    private SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    private Authorization mAuth;
    private PDFLoaderTask mPdfLoaderTask;
    /**
     * Non-null while a download runs; pdf refuses to start another until the listener sets it back
     * to null.
     */
    private GenericPdfLoaderTask mGenericPdfLoaderTask;

    public PDFViewer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Writes into a bescheinigungen folder at the external storage root, named by trip id or, for
     * a null trip, a random UUID. An existing file of that name is replaced. On a write error
     * null is returned.
     */
    private String savePdf(Trip trip, byte[] data) {
        // If mkdirs fails, the FileOutputStream below throws and savePdf returns null.
        String dir = Environment.getExternalStorageDirectory().toString();
        String folderName = "/bescheinigungen";
        File path = new File(dir + folderName);
        if (!path.exists()) {
            path.mkdirs();
        }

        String rand = UUID.randomUUID().toString();
        // handlePdfApiResult is only reached from pdf with a null trip, so that route always names
        // the file by a UUID.
        String tripId = trip != null ? trip.getId().toString() : rand;
        String filename = "Bescheinigung_" + tripId + ".pdf";
        File file = new File(path, filename);

        // delete old pdf file
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    @Deprecated
    public void openPdfInViewer(String filename) {
        File file = new File(filename);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces all flags with just the read grant, letting the chosen viewer read the
        // provider uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // getUriForFile throws if the file lies outside the paths that provider is configured to
        // share.
        Uri uri = FileProvider.getUriForFile(this.activity, "at.melrito.bk.helper.GenericFileProvider", file);

        intent.setDataAndType(uri, "application/pdf");
        Intent chosenIntent = Intent.createChooser(intent, "\u00d6ffne PDF");
        try {
            activity.startActivity(chosenIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(activity, "Sie m\u00fcssen einen funktionieren PDF Viewer installiert haben", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null bearer or url shows the error toast instead of loading.
     */
    public void openPdf(String bearer, String url) {

        if(bearer == null || url == null) {
            Toast.makeText(activity, "Fehler beim Erzeugen des PDFs", Toast.LENGTH_LONG).show();
            return;
        }

        pdf(bearer, url);
    }

    private void pdf(String in_Bearer, String in_url) {
        // Returns silently while an earlier download is pending; the null checks repeat openPdf's
        // so direct calls are held to them too.
        if (this.mGenericPdfLoaderTask != null || in_Bearer == null || in_url == null) {
            return;
        }
        this.mGenericPdfLoaderTask = new GenericPdfLoaderTask(in_Bearer, in_url, new GenericPdfLoaderTask.ILoaderListener() {
            @Override
            public void onLoaded(byte[] in_data, int in_status) {
                // Cleared first, so the next openPdf call can start a new download.
                mGenericPdfLoaderTask = null;
                handlePdfApiResult(in_data, in_status, null);
            }
        });
        this.mGenericPdfLoaderTask.execute();
    }

    private void handlePdfApiResult(byte[] data, int status, Trip trip) {
        // Only a BasicWebViewActivity host has its loader hidden; other activities are left as
        // they are.
        if(this.activity instanceof BasicWebViewActivity) {
            ((BasicWebViewActivity) activity).hideLoader();
        }
        // Any status other than 200 goes straight to the error toast, whatever bytes came back.
        if (status == 200) {
            // if new sdk then scoped storage handling is required
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Kept as the name if formatting the date throws.
                String filename = "BK_Datei";
                try {
                    filename = "BK_" + SDF.format(new Date());
                } catch (Exception ex) {

                }

                Uri uri = savePDFFile(data, filename);
                if (uri != null) {
                    openFileWithIntent(uri, filename);
                    return;
                }
            } else {
                // savePdf returns null after a failed write.
                String file = savePdf(trip, data);
                // openPdfInViewer reports its own failure with a toast, so returning here is right
                // either way.
                if (file != null) {
                    openPdfInViewer(file);
                    return;
                }
            }
        }

        Toast.makeText(activity, "Fehler beim Erzeugen des PDFs", Toast.LENGTH_LONG).show();
    }

    public void openFileWithIntent(Uri uri, String displayName) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String mimetype = "application/pdf";

        viewIntent.setDataAndType(uri, mimetype);
        Intent chooserIntent = Intent.createChooser(viewIntent, displayName);
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // With no matching activity the exception is swallowed with no message, unlike
            // openPdfInViewer.
            activity.startActivity(chooserIntent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Inserts a Downloads entry, writes data to it and returns its uri, or null if the record
     * cannot be created or written. RELATIVE_PATH needs Android Q or later.
     */
    public Uri savePDFFile(byte[] data, String displayName) {
        // Used as RELATIVE_PATH, so the entry lands in the shared Downloads folder.
        String directory = Environment.DIRECTORY_DOWNLOADS;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.TITLE, displayName);
        // DATE_ADDED is in seconds, hence the division by 1000, while DATE_TAKEN is in
        // milliseconds.
        values.put(MediaStore.Files.FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        ContentResolver resolver = activity.getContentResolver();
        Uri uri = null;
        OutputStream stream = null;

        try {
            try {
                final Uri contentUri = MediaStore.Files.getContentUri("external");

                uri = resolver.insert(contentUri, values);

                // write data to this uri
                try {
                    // A write error removes the record below, and null is returned.
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
                    FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                    fos.write(data);
                    fos.close();
                    pfd.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException(e);
                }

                if (uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                // Cleared and reused so the update only sets IS_PENDING to 0, making the finished
                // entry visible to other apps.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);

                // "wa" appends, so the check does not truncate the PDF written above.
                stream = resolver.openOutputStream(uri, "wa");

                // A null stream counts as failure, which deletes the entry and returns null.
                if (stream == null) {
                    throw new IOException("Failed to get output stream.");
                }
            } catch (IOException e) {
                // Unable to complete the record in MediaStore.
                if (uri != null) {
                    // Removing the entry keeps no empty or partial PDF in Downloads.
                    resolver.delete(uri, null, null);
                }
                return null;
            }

            return uri;
        } finally {
            // Runs on every path, closing the check stream when one was opened.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

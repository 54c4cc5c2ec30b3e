/*
 * Builds a timestamped temporary file that callers fill with text and whole files, then offers it
 * to other apps through a share chooser. Each construction first deletes share files older than
 * six hours, then opens a BufferedWriter over an OutputStreamWriter over a FileOutputStream,
 * together with that stream's channel. Calls are expected in the order construct, append, close,
 * then send, because text stays buffered until close flushes it. Every I/O error is swallowed: if
 * opening fails, writer stays null and text appends do nothing.
 */
package com.zalneto.terminalnative;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class Share {

    private BufferedWriter writer;
    private OutputStreamWriter osw;
    private FileOutputStream os;
    private FileChannel cos;

    private static final String shareTempDirName = "share";

    private String path;
    private File shareFile;

    /**
     * Uses the app-specific external files directory, falling back to an internal app directory
     * when external storage is unavailable. It then adds a "share" subfolder, creating it if
     * missing, and returns that path as a string.
     */
    private static String getShareDir(Context context) {
        File dir;
        dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getDir(shareTempDirName, Context.MODE_PRIVATE);
        String shareDirName = dir.getAbsolutePath() + "/" + shareTempDirName;

        dir = new File(shareDirName);
        if (!dir.exists()) dir.mkdir();
        return shareDirName;
    }

    private static void clearTemp(Context cont) {
        File dir = new File(getShareDir(cont));

        File[] res = dir.listFiles();
        if (res == null) return;

        // The cutoff is 60*60*1000*6 = 21,600,000 ms. This still fits in an int, and any file last
        // modified longer ago is deleted, including files left by other Share objects.
        final int oldies = 6; //hours
        for (int i = 0; i < res.length; ++i)
            if (System.currentTimeMillis() - res[i].lastModified() > 60 * 60 * 1000 * oldies) res[i].delete();
    }

    /**
     * Left-pads to two characters, so "7" becomes "07"; longer strings pass through unchanged.
     */
    private static String align(String str) {
        while (str.length() < 2) str = "0" + str;
        return str;
    }

    public String getPath() {
        return path;
    }

    /**
     * Closing writer also closes osw and os beneath it. The later calls matter when the chain was
     * only partly built before an exception.
     */
    public void close() {
        try{
            if (writer != null)
                writer.close();
        } catch (IOException ignored) {}
        try{
            if (osw != null)
                osw.close();
        }catch (IOException ignored) {}
        try {
            if (os != null)
                os.close();
        }catch (IOException ignored) {}
        try{
            if (cos != null)
                cos.close();
        }catch (IOException ignored) {}
    }

    public Share(Context cont, String purpose, String ext) {
        init(cont, purpose, ext);
    }

    public Share(Context cont, String purpose) {
        init(cont, purpose, ".txt");
    }

    private void init(Context cont, String purpose, String ext) {
        clearTemp(cont);

        Calendar calendar = Calendar.getInstance();

        // Calendar months are zero-based, so January's 0 becomes "01". Purpose "log" yields
        // ".../share/log_YYYY-MM-DD_HH_mm_ss.txt", so two objects with the same purpose created
        // within one second get the same path.
        path = getShareDir(cont)+"/" + purpose + "_" + Integer.toString(calendar.get(Calendar.YEAR))
                + "-" + align(Integer.toString(calendar.get(Calendar.MONTH)+1))
                + "-" + align(Integer.toString(calendar.get(Calendar.DATE)))
                + "_" + align(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)))
                + "_" + align(Integer.toString(calendar.get(Calendar.MINUTE)))
                + "_" + align(Integer.toString(calendar.get(Calendar.SECOND))) + ext;

        shareFile = new File(path);
        // A leftover file with the same name is replaced by an empty one before the stream opens
        // it.
        if (shareFile.exists()) {
            shareFile.delete();
            try {
                shareFile.createNewFile();
            } catch (IOException ignored) { }
        }

        try
        {
            os = new FileOutputStream(path);
            osw = new OutputStreamWriter(os);
            writer = new BufferedWriter(osw);
            // The channel belongs to the same stream that writer ends in, so text and copied files
            // land in one sequence.
            cos = os.getChannel();
        }
        catch(Exception e)
        {
            ;
        }
    }

    /**
     * Text only reaches the file on flush or close.
     */
    public void append(String data) {
        try {
            if (writer != null)
                writer.write(data);
        } catch (Exception e) {
            ;
        }
    }

    public void append(File f) {
        FileInputStream is = null;
        FileChannel cis = null;

        try {
            is = new FileInputStream(f);
            cis = is.getChannel();
            // Text still buffered in writer goes out first; f is copied at the channel's
            // position, which then moves past it, so later text follows.
            writer.flush();
            // transferFrom does not advance the target channel's position, so it is moved by the
            // number of bytes copied. With position 100 and a 50-byte file, the bytes land at 100
            // and the position becomes 150. If writer is null, the exception is caught and f is
            // skipped.
            cos.position(cos.position() + cos.transferFrom(cis, cos.position(), cis.size()));
        } catch (Exception e) {
            ;
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {}
            try {
                if (cis != null)
                    cis.close();
            } catch (IOException e) {}
        }
    }

    public void send(Context cont){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        // FileProvider turns the private file into a content URI, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it.
        Uri fileURI = FileProvider.getUriForFile(cont, "com.zalneto.terminalnative.provider", shareFile);

        sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser opens only if at least one activity accepts ACTION_SEND of plain text;
        // otherwise a toast is shown.
        if (sendIntent.resolveActivity(cont.getPackageManager()) != null)
            cont.startActivity(Intent.createChooser(sendIntent, "Send to"));
        else {
            Toast.makeText(cont, "App not found", Toast.LENGTH_SHORT).show();
        }
    }
}

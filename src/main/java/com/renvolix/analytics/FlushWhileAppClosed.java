/*
 * WorkManager worker that uploads stored analytics event files over HTTPS while no Unity activity
 * is current. doWork gathers matching files under the configured directory, sends each numbered
 * chunk file from index 0 up to the max chunk count, then the buffer file. Each file is deleted
 * only after an HTTP 200. Any failed send ends the run with a retry, so files already sent are
 * gone and the rest wait for the next attempt. Files inside a directory named enc are flagged as
 * encoded through a request header.
 */
package com.renvolix.analytics;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class FlushWhileAppClosed extends Worker
{
    // Tag for android logs
    private static final String TAG = "FlushWhileAppClosed";

    private static final float ConnectionTimeoutInSeconds = 15.0f;
    private static final String AnalyticsBufferFileName = "Sybo_Analytics_Buffer.log";
    private static final String AnalyticsEventEncryptedDirectoryName = "enc";
    private static final String AnalyticsChunkFileNamePart = "Sybo_Analytics_Chunk_";

    public FlushWhileAppClosed(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public Result doWork()
    {
        // This makes sure that when we are in foreground we don't do this work
        if(UnityPlayer.currentActivity != null)
        {
            // While a Unity activity is current the upload is put off through a retry rather than
            // dropped, so it runs again later.
            return Result.retry();
        }

        Data inputData = getInputData();
        if(inputData == null)
        {
            Log.w(TAG,"Null InputData. Trigger retry");
            return Result.retry();
        }

        // Read connection timeout and check if debug logs are enabled
        float connectionTimeout = inputData.getFloat(AnalyticsBridge.ConnectionTimeoutDataKey, ConnectionTimeoutInSeconds);
        boolean debug = inputData.getBoolean(AnalyticsBridge.DebugEnabledDataKey, false);

        // Check if there are files in cache that need to be sent to the server
        ArrayList<File> eventFiles = GetAnalyticsEventFiles();
        // An empty list also comes back when the directory lookup throws, which ends the work as a
        // success.
        if(eventFiles.isEmpty())
        {
            LogDebug(debug, "no files in cache. stopping work");
            return Result.success();
        }

        // Find all events chunk files
        int chunks = inputData.getInt(AnalyticsBridge.MaxChunksDataKey, 0);
        // Chunks are looked up by index; e.g. max_chunks 3 checks names ending in the chunk name
        // part followed by 0.log, 1.log and 2.log. When the key is absent the default 0 skips this
        // loop and only the buffer file is sent.
        for(int i=0;i<chunks;i++)
        {
            File chunkFile = GetFileEndingWithFromList(GetChunkFileName(i),eventFiles);
            if(chunkFile == null)
            {
                // Gaps in the numbering are skipped rather than treated as errors.
                continue;
            }

            LogDebug(debug,"Sending file to server " + chunkFile.getName());
            if(!TrySendFileToServer(chunkFile, connectionTimeout, debug))
            {
                // This means we either failed to read the file or there was an
                // exception on the server side or connection side
                // file will be deleted only if send is successful
                Log.e(TAG,"Failed sending the file to server. Trigger retry. " + chunkFile.getName());
                return Result.retry();
            }
        }

        // Now handle the buffer file
        File bufferFile = GetFileEndingWithFromList(AnalyticsBufferFileName,eventFiles);
        // The buffer file is only reached after every chunk found was sent and deleted.
        if(bufferFile != null)
        {
            if(!TrySendFileToServer(bufferFile,connectionTimeout,debug))
            {
                // This means we either failed to read the file or there was an
                // exception on the server side or connection side
                // file will be deleted only if send is successful
                Log.e(TAG,"Failed sending the file to server. Trigger retry. " + bufferFile.getName());
                return Result.retry();
            }
        }

        return Result.success();
    }

    /**
     * Any exception, such as a missing directory key or a path where listFiles yields null, is
     * logged and an empty list returned.
     */
    ArrayList<File> GetAnalyticsEventFiles()
    {
        try
        {
            String analyticsDir = this.getInputData().getString(AnalyticsBridge.EventsDirectoryDataKey);
            boolean debug = this.getInputData().getBoolean(AnalyticsBridge.DebugEnabledDataKey, false);
            File dir = new File(analyticsDir);

            return SearchRecursiveFilesInDirectory(dir, debug);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception when trying to find files " + ex.getMessage());
            return new ArrayList<File>();
        }
    }

    /**
     * Walks subdirectories depth first, so the enc subdirectory is included, keeping only files
     * whose name contains the chunk name part or equals the buffer file name.
     */
    ArrayList<File> SearchRecursiveFilesInDirectory(File dir, boolean debug)
    {
        ArrayList<File> files = new ArrayList<File>();
        File[] dirFiles = dir.listFiles();
        for(int i=0; i< dirFiles.length;i++)
        {
            File f = dirFiles[i];
            if(f.isDirectory())
            {
                files.addAll(SearchRecursiveFilesInDirectory(f, debug));
            }
            else if(f.isFile())
            {
                if(f.getName().contains(AnalyticsChunkFileNamePart) || f.getName().equals(AnalyticsBufferFileName))
                {
                    LogDebug(debug,"Analytics file found: " + f.getName());
                    files.add(f);
                }
            }
        }

        return files;
    }

    /**
     * Returns the first match in list order, so when several directories hold a file with the same
     * ending, only the first one found is sent in this run.
     */
    File GetFileEndingWithFromList(String nameEnding, ArrayList<File> fileList)
    {
        for(int i=0;i<fileList.size();i++)
        {
            File f = fileList.get(i);
            if(f.getName().endsWith(nameEnding))
            {
                return f;
            }
        }

        return null;
    }

    boolean TrySendFileToServer(File f, float connectionTimeout, boolean debug)
    {
        Uri sybEventsEndpoint = Uri.parse(this.getInputData().getString(AnalyticsBridge.UrlDataKey));
        LogDebug(debug, "Sending file: " + f.getName() + " to URL " + sybEventsEndpoint.toString());

        try
        {
            byte[] fileBytesToSend = TryReadFile(f);
            if(fileBytesToSend == null)
            {
                return false;
            }

            HttpsURLConnection conn = (HttpsURLConnection) new URL(sybEventsEndpoint.toString()).openConnection();
            FlushHttpsConnSetup.DefaultPOST(conn, connectionTimeout, this.getInputData(), fileBytesToSend.length)
                    .setRequestProperty("Content-Type", "application/octet-stream");
            // The header value depends only on the name of the file's parent directory.
            FlushHttpsConnSetup.SetEncoded(conn, IsContentEncoded(f) ? "true" : "false");

            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(fileBytesToSend);
            outputStream.flush();
            outputStream.close();

            LogDebug(debug, "Send file: " + f.getName() + " complete with statusCode " + conn.getResponseCode());
            // Only HTTP 200 counts as success, and the result is then whether the delete worked,
            // so a failed delete also leads to a retry and a resend.
            if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                return f.delete();
            }
            else
            {
                Log.e(TAG, "Failed sending to server with response code:" + conn.getResponseCode());
                return false;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Exception while trying to send to server" + ex.getMessage());
            return false;
        }
    }

    byte[] TryReadFile(File file)
    {
        // Return null if we can't read the file
        try
        {
            // The array is sized from the file length and readFully fills it exactly; any read
            // error returns null, which the caller turns into a retry.
            byte[] data = new byte[(int) file.length()];
            InputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
            try (DataInputStream dataInputStream = new DataInputStream(fileInputStream))
            {
                dataInputStream.readFully(data);
            }

            return data;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Could not read file at path:" + file.getAbsolutePath());
            return null;
        }
    }

    /**
     * For example, identifier 4 gives the chunk name part followed by 4.log.
     */
    String GetChunkFileName(int identifier)
    {
        return AnalyticsChunkFileNamePart + identifier + ".log";
    }

    /**
     * True only when the file sits directly inside a directory named enc.
     */
    boolean IsContentEncoded(File f)
    {
        if(f.getParentFile().getName().equals(AnalyticsEventEncryptedDirectoryName))
        {
            return true;
        }

        return false;
    }

    void LogDebug(boolean debug, String message)
    {
        if(debug)
        {
            Log.d(TAG, message);
        }
    }
}

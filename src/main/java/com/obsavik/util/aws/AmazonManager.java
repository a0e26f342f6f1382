/*
 * Bridges native code to AWS through static state set up by Initialize, where one Cognito
 * credentials provider feeds both a Lambda invoker factory and an S3 TransferUtility. CallLambda
 * wraps CallLambdaFunction, which turns a JSON string into a LambdaParam, runs the named Lambda in
 * an AsyncTask and hands the result string to a listener. CallLambda turns that into
 * NativeMain.OnLambdaCallback with status 0 or 1. TryDownload and UploadFile move files between
 * the directory set by SetFilePath and a fixed bucket, reporting through NativeMain callbacks.
 * Initialize must run before any of these, and SetFilePath before TryDownload.
 */
package com.obsavik.util.aws;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class AmazonManager
{
    // Listener for CallLambda
    public interface CallLambdaListener
    {
        /**
         * Called once per request; bSuccess is true exactly when the Lambda returned a non-null
         * string, and on failure szResult is null.
         */
        void onCallLambdaComplete(boolean bSuccess, String szResult);
    }

    /**
     * Shared by the Lambda factory and the S3 client built in Initialize; all three stay null
     * until Initialize gets past each assignment.
     */
    private static CognitoCachingCredentialsProvider s_credentialsProvider = null;
    private static LambdaInvokerFactory s_factory = null;
    private static TransferUtility s_transferUtility = null;
    /**
     * Directory prefix for downloaded files; null until SetFilePath is called.
     */
    private static String s_filePath = null;

    // Call Lambda
    public static void CallLambda(final int nFuncIndex, final String szFunc, String szJson)
    {
        // nFuncIndex is only carried through to the native callback so replies can be matched to
        // requests.
        CallLambdaFunction(szFunc, szJson, new CallLambdaListener()
        {
            @Override public void onCallLambdaComplete(boolean bSuccess, String szResult)
            {
                // Status 0 carries the result string and status 1 carries null; for example, an
                // unlisted function name ends up here with status 1.
                if( bSuccess == true )
                {
                    HLLog.Log("[CallLambda] success, result:" + szResult);
                    NativeMain.OnLambdaCallback(nFuncIndex, 0, szResult);
                }
                else
                {
                    HLLog.Log("[CallLambda] fails");
                    NativeMain.OnLambdaCallback(nFuncIndex, 1, null);
                }
            }
        });
    }

    // Call Lambda
    public static void CallLambdaFunction(final String szFunc, String szJson, final CallLambdaListener hlListener)
    {
        HLLog.Log("AmazonManager::CallLambda => " + szFunc + " Json => " + szJson);

        try
        {
            // Build the Lambda argument from the JSON
            final LambdaParam arg = new LambdaParam();

            // A null szJson sends a LambdaParam with every field at its default of 0, null or
            // false.
            if( szJson != null )
            {
                // Malformed JSON, or a value that can't be read as the requested type such as
                // {"id":"abc"}, throws and jumps to the outer catch before any task starts.
                JSONObject obj = new JSONObject(szJson);
                // Keys missing from the JSON leave the matching field at its default, and keys not
                // checked here are ignored; {"id":7,"lang":2} sets only id and lang.
                if( obj.has("id") == true )
                    arg.setId(obj.getInt("id"));

                if( obj.has("model") == true )
                    arg.setModel(obj.getString("model"));

                if( obj.has("delete") == true )
                    arg.setDelete(obj.getInt("delete"));

                if(obj.has("support_id") == true)
                    arg.setSupport_id(obj.getInt("support_id"));

                if(obj.has("target_id") == true)
                    arg.setTarget_id(obj.getInt("target_id"));

                if(obj.has("follower") == true)
                    arg.setFollower(obj.getInt("follower"));

                if(obj.has("lang") == true)
                    arg.setLang(obj.getInt("lang"));

                if(obj.has("appeal") == true)
                    arg.setAppeal(obj.getInt("appeal"));

                if(obj.has("name") == true)
                    arg.setName(obj.getString("name"));

                if(obj.has("avatar") == true)
                    arg.setAvatar(obj.getInt("avatar"));

                if(obj.has("lv") == true)
                    arg.setLv(obj.getInt("lv"));

                if(obj.has("duration") == true)
                    arg.setDuration(obj.getInt("duration"));

                if(obj.has("coin") == true)
                    arg.setCoin(obj.getInt("coin"));

                if(obj.has("dtime") == true)
                    arg.setDtime(obj.getInt("dtime"));

                if( obj.has("receipt") == true )
                    arg.setReceipt(obj.getString("receipt"));

                if( obj.has("signature") == true )
                    arg.setSignature(obj.getString("signature"));

                if( obj.has("gameid") == true )
                    arg.setGameid(obj.getString("gameid"));

                // This key alone is read as a boolean.
                if( obj.has("allow_duplicate") == true )
                    arg.setAllowDuplicate(obj.getBoolean("allow_duplicate"));

                if( obj.has("remove_ad") == true )
                    arg.setRemoveAd(obj.getInt("remove_ad"));

                if( obj.has("diamond") == true )
                    arg.setDiamond(obj.getInt("diamond"));
            }


            // doInBackground runs on a worker thread and onPostExecute on the main thread, so the
            // listener and NativeMain.OnLambdaCallback run there.
            new AsyncTask<LambdaParam, Void, String>()
            {
                @Override
                protected String doInBackground(LambdaParam... params)
                {
                    // invoke Lambda method.
                    try
                    {
                        // Create an instance of a Lambda proxy
                        // (defined by the caller) to make calls
                        // to the underlying Lambda function.
                        final LambdaInvoker myInterface =
                                s_factory.build(LambdaInvoker.class);

                        // The function name picks the proxy method, and each case passes the
                        // single LambdaParam given to execute; a name not listed falls out of the
                        // switch to the "Unknown error" return of null.
                        switch( szFunc )
                        {
                            case "hl_gp_iap_verify":    return myInterface.hl_gp_iap_verify(params[0]);
                            case "hl_gp_iap_ping":      return myInterface.hl_gp_iap_ping(params[0]);

                            case "hms_new_id":          return myInterface.hms_new_id(params[0]);
                            case "hms_get_tours":       return myInterface.hms_get_tours(params[0]);
                            case "hms_exists_tour":     return myInterface.hms_exists_tour(params[0]);
                            case "hms_claimed_support": return myInterface.hms_claimed_support(params[0]);
                            case "hms_write_tour":      return myInterface.hms_write_tour(params[0]);
                            case "hms_fetch_support":   return myInterface.hms_fetch_support(params[0]);
                            case "hms_fetch_tips":      return myInterface.hms_fetch_tips(params[0]);
                            case "hms_tip":             return myInterface.hms_tip(params[0]);
                            case "hms_write_user":      return myInterface.hms_write_user(params[0]);
                            case "hms_get_user":        return myInterface.hms_get_user(params[0]);

                            case "hms_follow":          return myInterface.hms_follow(params[0]);
                            case "hms_get_followlist":  return myInterface.hms_get_followlist(params[0]);
                            case "hms_get_ranking":     return myInterface.hms_get_ranking(params[0]);
                        }
                    }
                    catch (Exception cEx)
                    {
                        // Any failure inside the call, including a null s_factory when Initialize
                        // never succeeded, becomes a null result that the listener reads as
                        // failure.
                        HLLog.Error("Error calling lambda \"" + szFunc + "\" - \n" + cEx);
                        return null;
                    }

                    HLLog.Error("Unknown error");
                    return null;
                }

                @Override
                protected void onPostExecute(String result)
                {
                    HLLog.Log("[" + szFunc + "] result:" + result);
                    // The listener is optional; with null the call only logs its result.
                    if( hlListener != null )
                        hlListener.onCallLambdaComplete((result != null), result);
                }
            }.execute(arg);
        }
        catch(Exception cEx)
        {
            // Reached for errors before the task starts, such as JSON parsing, so here the
            // listener runs on the caller's thread.
            HLLog.Log("Error occurred:" + cEx.getMessage());

            if( hlListener != null )
                hlListener.onCallLambdaComplete(false, null);
        }
    }

    // Returns the file path
    public static String GetFilePath()
    {
        return s_filePath;
    }

    // Always reports an identity
    public static boolean HasIdentity()
    {
        // Returns true without consulting the credentials provider.
        return true;
    }

    // Initialize with Context
    public static void Initialize(Context cContext)
    {
        HLLog.Log("AmazonManager::Initialize");

        try
        {
            // Order matters because the factory and the S3 client both take this provider. Any
            // exception is swallowed, leaving later fields null, so later calls fail inside their
            // own catch blocks.
            s_credentialsProvider =
                new CognitoCachingCredentialsProvider(cContext,
                        "YOUR_COGNITO_IDENTITY_POOL_ID",
                        Regions.US_EAST_1);

            // Create a LambdaInvokerFactory, to be used to instantiate the Lambda proxy.
            s_factory = LambdaInvokerFactory.builder()
                    .context(cContext)
                    .region(Regions.US_EAST_1)
                    .credentialsProvider(s_credentialsProvider)
                    .build();

            // Get a TransferUtility for S3 uploads and downloads
            s_transferUtility = TransferUtility.builder()
                    .s3Client(new AmazonS3Client(s_credentialsProvider))
                    .context(cContext.getApplicationContext())
                    .build();
        }
        catch(Exception cEx)
        {
        }
    }

    // Release
    public static void Release()
    {

    }

    // Set the file path
    public static void SetFilePath(String szPath)
    {
        // Affects later TryDownload calls only; a download already started has its File built.
        s_filePath = szPath;
    }

    // Try loading the backend file
    public static void TryDownload(String szSharedDataFileName, String szLocalFileName)
    {
        HLLog.Log("AWS TryDownload:" + szSharedDataFileName + " => " + s_filePath + "/" + szLocalFileName);

        try
        {
            // 파일 생성 후, 다운로드 하기
            File newFile = new File(s_filePath + "/" + szLocalFileName);
            // The target path joins s_filePath and szLocalFileName with "/", so "/data/files" and
            // "save.dat" give "/data/files/save.dat"; the object is read from the fixed bucket
            // under szSharedDataFileName.
            TransferObserver observer = s_transferUtility.download("happymallstory", szSharedDataFileName, newFile);

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    HLLog.Log("AWS TryDownload onStateChanged " + id + "/" + state);

                    // Only COMPLETED reports success, and every other state is just logged, so
                    // failure reaches native code through onError or the catch below.
                    if( TransferState.COMPLETED == state )
                        NativeMain.OnDownloadFileReply(true);
                }
                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    HLLog.Log("AWS TryDownload onProgressChanged " + bytesCurrent + "/" + bytesTotal);
                }
                @Override
                public void onError(int id, Exception ex) {
                    HLLog.Log("AWS TryDownload onError " + id + "/" + ex.getMessage());
                    NativeMain.OnDownloadFileReply(false);
                }
            });
        }
        catch(Exception cEx)
        {
            HLLog.Log("Err TryDownload:" + cEx.getMessage());
            // Covers errors before the listener is attached, such as a null TransferUtility.
            NativeMain.OnDownloadFileReply(false);
        }

    }

    // Try uploading the backend file
    public static void UploadFile(String szFileName, byte[] data)
    {
        HLLog.Log("AWS TryUpload file => " + szFileName);

        try
        {
            // upload takes a File, so the bytes go first to a temp file in the default temp
            // directory; with suffix "dat" and no dot, names look like "upload123dat".
            final File newFile = File.createTempFile("upload", "dat", null);
            FileOutputStream fos = new FileOutputStream(newFile);
            try {
                fos.write(data);
            } finally {
                // Closing in finally releases the stream even when write throws, and that
                // exception then goes to the outer catch.
                fos.close();
            }

            // Stored in the fixed bucket under the key szFileName.
            TransferObserver transferObserver = s_transferUtility.upload("happymallstory", szFileName, newFile);
            transferObserver.setTransferListener(new TransferListener()
            {
                @Override
                public void onStateChanged(int id, TransferState state)
                {
                    HLLog.Log("AWS onStateChanged " + id + "/" + state);

                    if( TransferState.COMPLETED == state )
                    {
                        // The temp file is deleted only once the transfer has completed or failed,
                        // since the transfer reads it until then.
                        newFile.delete();
                        NativeMain.OnUploadFileReply(true);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
                {
                    HLLog.Log("AWS onProgressChanged " + bytesCurrent + "/" + bytesTotal);
                }

                @Override
                public void onError(int id, Exception ex)
                {
                    HLLog.Log("AWS onError " + id + "/" + ex.getMessage());
                    newFile.delete();
                    NativeMain.OnUploadFileReply(false);
                }
            });

        }
        catch(Exception err)
        {
            HLLog.Log("Error UploadFile:" + err.getMessage());
            // Failures before the listener is attached, including writing the temp file, report
            // false here.
            NativeMain.OnUploadFileReply(false);
        }
    }
};

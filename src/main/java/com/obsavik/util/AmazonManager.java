/*
 * Uploads and downloads per-ID data files to an S3 bucket through a shared TransferUtility built
 * from Cognito credentials, and reports the outcomes to ParseManager. All state is static:
 * Initialize stores the local directory path and creates the clients, and it must run before
 * TryUpload or TryDownload, which use transferUtility. Both transfer methods map the numeric ID to
 * an object key with GetStringFromGameID and attach a listener whose callbacks arrive later, after
 * the method has already returned.
 */
package com.obsavik.util;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.util.Locale;

public class AmazonManager {

	private static String 								filePath = null;
	
	private static CognitoSyncManager 					syncClient = null;
	
	private static CognitoCachingCredentialsProvider 	credentialsProvider = null;
	
	private static TransferUtility						transferUtility = null;
	
	public static void Initialize(Context cContext, String szFilePath)
	{
		filePath = szFilePath;
		// Only the first call builds the credentials and clients; later calls just replace
		// filePath.
		if (null == syncClient)
		{
			credentialsProvider = new CognitoCachingCredentialsProvider(cContext, "YOUR_COGNITO_IDENTITY_POOL_ID",Regions.US_EAST_1); 
			syncClient = new CognitoSyncManager(cContext, Regions.US_EAST_1, credentialsProvider);

			AmazonS3 cS3 = new AmazonS3Client(credentialsProvider); 
		  
			transferUtility = new TransferUtility(cS3, cContext.getApplicationContext());
		}
	}
	
	public static String GetFilePath()
	{
		return filePath;
	}
	
	public static void Release()
	{

	}
	
	// Builds "AAA/BBB/CCC.dat" from the digits of the game ID
	private static String GetStringFromGameID(int nGameID)
	{
		String szFileName;
		int nFile;
		// Example: 12345678 gives "012/" here, then 345678 / 1000 gives "345/", and 678 gives
		// "678.dat", so "012/345/678.dat". The first part is not capped at three digits:
		// 2147483647 yields "2147/483/647.dat".
		szFileName = String.format(Locale.US, "%03d/", nGameID/1000000);
		nFile = nGameID % 1000000;
		szFileName += String.format(Locale.US, "%03d/", nFile/1000);
		nFile = nFile % 1000;
		szFileName += String.format(Locale.US, "%03d.dat", nFile);	
		
		return  szFileName;
	}
	
	public static void TryUpload(final int nID, final int nDTime, final File cFile)
	{
		// IDs of zero or below are only logged; no transfer starts, so no callback ever fires.
		if (0 < nID)
		{
			String szFileName = GetStringFromGameID(nID);
						
			HLLog.Log("AWS TryUpload "+nID+"file = "+szFileName);
			
			// The transfer runs asynchronously; the listener attached just after receives its
			// state changes.
			TransferObserver o = transferUtility.upload("happymallstory", szFileName, cFile);
			
			o.setTransferListener(new TransferListener() {
				
				@Override
				public void onStateChanged(int id, TransferState state) {
					// Only completion is reported. onError only drops the temporary file, so a failed
					// upload never reaches ParseManager.
					if (TransferState.COMPLETED == state)
					{
						cFile.delete();
						ParseManager.OnUploadCompleted(nDTime);
					}
				}
				
				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
					
				}
				
				@Override
				public void onError(int id, Exception ex) {
					cFile.delete();
				}
			});
		}
		else
		{
			HLLog.Log("Error in ID: "+nID);
		}
	}

	/**
	 * A true result means only that the transfer was queued. The real outcome arrives through
	 * OnFileDownloadCallback with nIndex. If Initialize was not called, the null transferUtility
	 * throws here and the method returns false.
	 */
	public static boolean TryDownload(final int nIndex, String szFileName, int nID)
	{
		
		boolean bResult = true;
		
		try
		{
			// szFileName is appended to filePath with no separator, so filePath must already end
			// with one.
			File cFile = new File(filePath+szFileName);
			
			TransferObserver o = transferUtility.download("happymallstory", GetStringFromGameID(nID), cFile);
			
			o.setTransferListener(new TransferListener() {
				
				@Override
				public void onStateChanged(int id, TransferState state) {
					if (TransferState.COMPLETED == state)
					{
						ParseManager.OnFileDownloadCallback(true, nIndex);
					}
				}
				
				@Override
				public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
					
				}
				
				@Override
				public void onError(int id, Exception ex) {
					// Failure is reported with the same nIndex, so the caller can match it to its
					// request.
					ParseManager.OnFileDownloadCallback(false, nIndex);

				}
			});



		}
		catch (Exception cEx)
		{
			bResult = false;
			
			HLLog.Log("Err:"+cEx.getMessage());
		}
		
		return bResult;
	}
}

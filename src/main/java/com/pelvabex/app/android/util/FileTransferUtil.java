/*
 * Answers three questions about the active network through Android's ConnectivityManager: whether
 * one exists, whether it is roaming, and whether it is Wi-Fi. It also formats byte counts with
 * 1024-based units and passes file downloads on to FileDownloadUtil. The two shorter download
 * overloads fill in a null access token and Integer.MAX_VALUE for which, then call the full
 * overload. None of the methods share state.
 */
package com.pelvabex.app.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.app.util.FileDownloadUtil;
import com.pelvabex.net.storage.FileDownloadListener;

public class FileTransferUtil 
{
    /** One Kilo Byte */
    private static final long ONE_KB = 1024;
    
    /** One Mega Byte */
    private static final long ONE_MB = ONE_KB * ONE_KB;

    /** One Giga Byte */
    private static final long ONE_GB = ONE_MB * ONE_KB;

    /**
     * The max allowed download size on the mobile
     */
    public static final long MOBILE_MAX_DOWNLOAD_SIZE = 10 * ONE_MB;

	/**
	 * Return whether or not the data network is available.
	 */
	public static boolean dataNetworkAvailable(Context c) 
	{
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo curInfo = cm.getActiveNetworkInfo();
		// Returns true whenever the system reports any active network info object; its type and
		// roaming flag are not consulted here.
		return curInfo != null;
	}
	
	/**
	 * 
	 * Check whether the agent is roaming or not.
	 */
	public static boolean onRoam(Context c) 
	{
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo curInfo = cm.getActiveNetworkInfo();
		// With no active network this returns false, not roaming.
		return (curInfo != null) ? curInfo.isRoaming() : false;
	}
	
	/**
	 * 
	 * Check whether WIFI is available or not.
	 */
	public static boolean onWIFI(Context c)
	{
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo curInfo = cm.getActiveNetworkInfo();
		// With no active network this returns false, and so does any active type other than
		// TYPE_WIFI.
		return (curInfo != null) ? (curInfo.getType() == ConnectivityManager.TYPE_WIFI) : false;
	}
    
	/**
	 * The array needs at least four units, read as index 0 for GB, 1 for MB, 2 for KB and 3 for
	 * bytes. The thresholds are powers of 1024, whatever the parameter name says.
	 */
	public static String getReadableFileSize(long size, String[] gcsFileSizeBase1000) 
	{
        double val = size;
        String fileSizeUnit = null;
        boolean isfloat = false;
        if (val >= ONE_GB) 
        {
        	isfloat = true;
        	val = size;
        	val /= ONE_GB;
        	fileSizeUnit = gcsFileSizeBase1000[0];
        } 
        else if (val >= ONE_MB) 
        {
        	isfloat = true;
        	val = size;
        	val /= ONE_MB;
        	fileSizeUnit = gcsFileSizeBase1000[1];
        } 
        else if (val >= ONE_KB) 
        {
        	isfloat = true;
        	val = size;
        	val /= ONE_KB;
        	fileSizeUnit = gcsFileSizeBase1000[2];
        } 
        else 
        {
        	fileSizeUnit = gcsFileSizeBase1000[3];
        }
        
       
        if (isfloat) 
        {
        	// This truncates to two decimals rather than rounding. For example, 1500 bytes gives
        	// 1.46484375, then 146, then "1.46 " plus the KB unit.
        	val = (int) (val * 100);
        	double fileSize = val / 100;
        	return fileSize + " " + fileSizeUnit;
        } 
        else 
        {
        	// Counts below 1024 stay whole; for example, 512 gives "512 " plus the bytes unit.
        	int fileSize = (int) (val);
        	return fileSize + " " + fileSizeUnit;
        }
    }
	public static void downloadFile(BBFileRecord fileRec,  FileDownloadListener shareHandler){
		// Downloads without an access token.
		downloadFile(fileRec, null, shareHandler);
	}
	public static void downloadFile(BBFileRecord fileRec, String accessToken,  FileDownloadListener shareHandler){
		// Integer.MAX_VALUE is what FileDownloadUtil receives as which.
		downloadFile(Integer.MAX_VALUE, fileRec, accessToken, shareHandler);
	}
	public static void downloadFile(int which, BBFileRecord fileRec, String accessToken, FileDownloadListener shareHandler){
		FileDownloadUtil.downloadFile(which, fileRec, accessToken, shareHandler);
	}
}

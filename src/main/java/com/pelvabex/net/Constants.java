package com.pelvabex.net;

/**
 * Stores protocol Constants for usage throughout the Client.
 */
public class Constants
{
    //Begin string constants
    public static final String QUERY_CACHE_FILENAME_SUFFIX = "query_02";
    public static final String CAPABILITIES_AGENT = "pelvabex.agent"; 
    //End string constants
    
    //Begin channel constants
    public static final  byte PERMISSION_NONE = 0;
    public static final  byte PERMISSION_SHARED = 1;
    public static final  byte PERMISSION_EXCLUSIVE = 2;
    //End channel constants
    
    //Begin notification values
    public static final int QUERY_RESULT_NONE=0;
    public static final int QUERY_RESULT_UPDATE=1;
    public static final int QUERY_RESULT_REMOVE=2;
    public static final int QUERY_RESULT_UPDATES_COMPLETE=3;
    public static final int QUERY_RESULT_ACCESS_REVOKED=4;
    public static final int QUERY_RESULT_ACL_UPDATE=5;
    public static final int QUERY_RESULT_REOPENING=6;
    public static final int QUERY_RESULT_QUERY_ERROR=7;
    public static final int QUERY_RESULT_RESULT_COUNT=8;
    public static final int QUERY_RESULT_FAIL_TEST_SPEC=9;
    
    //start reserved notification values from client
    public static final int QUERY_RESULT_CHECK_EXISTING=500;
    public static final int QUERY_RESULT_UPDATE_EXISTING=501;
    //end reserved notification values from client
    //End notification constants
    
    //Begin notify flag values
    public static final int NOTIFY_NONE=0;
    public static final int NOTIFY_UPDATE=1;
    public static final int NOTIFY_REMOVE_OPEN=2;
    public static final int NOTIFY_REMOVE_ALL=4;
    public static final int NOTIFY_DEFAULT=(NOTIFY_UPDATE | (NOTIFY_REMOVE_OPEN));
    public static final int NOTIFY_ACCESS_REVOKED_OPEN=8;
    public static final int NOTIFY_ACCESS_REVOKED_ALL=16;
    public static final int NOTIFY_EXCLUDE_LOCAL=32;
    public static final int NOTIFY_ACL_UPDATE=64;
    public static final int NOTIFY_UPDATE_OPEN=128;
    
    public static final int NOTIFY_FAIL_TEST_SPEC=256;
    
    //End notify flag constants
}

/*
 * Network state checks and readable byte-size formatting, implemented by FileTransferUtil.
 */
package com.pelvabex.sugarsync.single;

public interface IFileTransferUtil {

    boolean dataNetworkAvailable();
    boolean onRoam();
    boolean onWIFI();
    String getReadableFileSize(long size, String[] sizeNameSuffixes);
}

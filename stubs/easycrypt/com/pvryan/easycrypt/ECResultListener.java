// Stand-in for EasyCrypt's com.pvryan.easycrypt.ECResultListener: the callback an encryption or
// decryption reports through.
package com.pvryan.easycrypt;

public interface ECResultListener {

    /** Progress of a long operation: percent done and bytes handled so far. */
    void onProgress(int percent, long bytesProcessed);

    /** The operation's result (for text, the resulting String). */
    <T> void onSuccess(T result);

    /** The operation failed: a message and the cause. */
    void onFailure(String message, Exception e);
}

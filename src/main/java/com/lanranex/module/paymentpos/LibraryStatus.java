package com.lanranex.module.paymentpos;

/**
 * Public status returned by PaymentLibrary.getLibraryStatus; its constants match
 * InternalLibraryStatus.
 */
public enum LibraryStatus {
    UNINITIALIZED, // Library is not initialized
    READY, // Library is ready to use
    WORKING // Library is currently processing something
}

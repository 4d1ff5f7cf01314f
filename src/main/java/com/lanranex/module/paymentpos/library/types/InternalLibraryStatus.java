package com.lanranex.module.paymentpos.library.types;

/**
 * Internal counterpart of LibraryStatus with identical constants, so keep the two aligned.
 */
public enum InternalLibraryStatus {
    UNINITIALIZED, // Library is not initialized
    READY, // Library is ready to use
    WORKING // Library is currently processing something
}

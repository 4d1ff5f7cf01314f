/*
 * Converts library status values between the public and internal enums through the constant name;
 * renaming a constant in only one enum makes valueOf throw IllegalArgumentException.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.LibraryStatus
import com.lanranex.module.paymentpos.library.types.InternalLibraryStatus

object LibraryStatusMapper {
    fun toPublic(internalLibraryStatus: InternalLibraryStatus): LibraryStatus =
        LibraryStatus.valueOf(internalLibraryStatus.name)

    fun toInternal(publicLibraryStatus: LibraryStatus): InternalLibraryStatus =
        InternalLibraryStatus.valueOf(publicLibraryStatus.name)
}

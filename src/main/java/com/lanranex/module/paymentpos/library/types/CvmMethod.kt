package com.lanranex.module.paymentpos.library.types

typealias CvmMethod = InternalReadingType

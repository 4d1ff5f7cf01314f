/*
 * Builds Ktor HTTP clients for the payment web API and reads the transaction history into a
 * TransactionSchedule. createClient checks the settings and, when given a device, asks
 * getBearerToken for an authorization header. getBearerToken reads the stored API_TOKEN; when it
 * is empty or expiring, authorizeDevice sends signed device data and saves the returned token, and
 * getBearerToken then reads it once more. getTransactions fetches the history, copies each item
 * into a TransactionResponse, logs any exception and returns null instead.
 */
package com.lanranex.module.paymentpos.webapi

import com.lanranex.module.paymentpos.library.webapi.exceptions.NotAuthorizedException
import com.lanranex.module.paymentpos.library.webapi.auth.TokenChecker
import com.lanranex.module.paymentpos.transactions.api.HistoryRequest
import com.lanranex.module.paymentpos.library.format.DateFormatter
import com.lanranex.module.paymentpos.library.device.DeviceInfo
import com.lanranex.module.paymentpos.library.device.TransactionCvmMapper
import com.lanranex.module.paymentpos.device.TerminalConnection
import com.lanranex.module.paymentpos.device.TransactionResponse
import com.lanranex.module.paymentpos.device.TransactionSchedule
import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.ProductInfo
import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.AuthorizationResult
import com.lanranex.module.paymentpos.library.types.ConfigKey
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.LogLevel
import com.lanranex.module.paymentpos.library.types.TransactionType
import com.lanranex.module.paymentpos.tokendevice.model.TokenDeviceAuthorizeRequest
import com.lanranex.module.paymentpos.transactions.api.ApiCaller
import com.lanranex.module.paymentpos.transactions.api.TransactionsService
import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import kotlinx.datetime.LocalDateTime

object WebApiClient {
    /**
     * Throws a plain Exception unless AppSettings is initialized and WEB_API_URL is non-empty, so
     * any token work happens only after both checks pass.
     */
    suspend fun createClient(path: String, device: TerminalConnection? = null): HttpClient {
        if (!AppSettings.isInitialized())
            throw Exception("Uninitialized configuration")
        if (AppSettings.lookupConfig(ConfigKey.WEB_API_URL).isEmpty())
            throw Exception("No web API URL set (setting WEB_API_URL)")

        // With no device there is no authorization call, and ClientConfigurator gets an empty
        // token.
        val token = if(device != null) getBearerToken(device) else ""

        return HttpClient(ClientConfigurator(path, token))
    }

    /**
     * retry limits renewal to one attempt: the first call may authorize, and the recursive call
     * with retry false rethrows instead of authorizing again.
     */
    private suspend fun getBearerToken(device: TerminalConnection, retry: Boolean = true): String {
        try {
            if (!AppSettings.isInitialized())
                throw Exception("Uninitialized configuration")

            val token = AppSettings.lookupConfig(ConfigKey.API_TOKEN)
            // A token that TokenChecker reports as expiring within 10 is handled like a missing
            // one, so it is renewed before use rather than failing mid-request.
            if (token.isEmpty() || TokenChecker(token).isExpiringWithin(10))
                throw NotAuthorizedException()

            return "Bearer $token"
        }
        catch (e: NotAuthorizedException) {
            // If authorizeDevice stored no token, the second call finds the same empty or expiring
            // value and throws NotAuthorizedException to the caller. An exception thrown inside
            // this catch is not passed to the generic catch below, so it is not logged there.
            if (!retry) throw e
            authorizeDevice(device)
        }
        catch (e: Exception) {
            // Reached for failures in the try block other than NotAuthorizedException, such as
            // uninitialized settings; the error is logged and rethrown unchanged.
            Logger.log(LogLevel.Error, "API Exception: Unable to authorize device at web api")
            throw e
        }

        // A new token has been stored by the authorization, read it again
        return getBearerToken(device, false)
    }

    private suspend fun authorizeDevice(device: TerminalConnection)
    {
        // A disabled device or one without a serial number cannot be authorized, because the
        // serial number is the first field of the signed request.
        if(!device.isEnabled)
            throw Exception("Uninitialized device")
        if(device.serialNumber.isNullOrEmpty())
            throw Exception("Uninitialized device")
        if(!AppSettings.isInitialized())
            throw Exception("Uninitialized configuration")

        // Read after the initialization check, since lookupConfig is only used on initialized
        // settings throughout this object.
        val commerceNumber = AppSettings.lookupConfig(ConfigKey.COMMERCE_NUMBER)

        // The fields other than the serial number are not checked above, so a null one throws
        // NullPointerException here.
        val deviceData = TokenDeviceAuthorizeRequest(
            device.serialNumber!!,
            commerceNumber,
            ProductInfo.instance.productName,
            ProductInfo.instance.version,
            device.manufacturer!!,
            device.model!!,
            device.softwareName!!,
            device.softwareVersion!!,
            DeviceInfo.now().toString(),
        ).sign()

        val authorizeResponse = ApiCaller.authorizeDevice(deviceData)

        // A missing or empty token leaves the stored API_TOKEN unchanged, which makes the caller's
        // second token read fail.
        val token = authorizeResponse.data?.token
        if(!token.isNullOrEmpty()) {
            // save persists the new token, so later clients can reuse it until it nears expiry.
            AppSettings.setConfig(ConfigKey.API_TOKEN, token)
            AppSettings.save()
        }
    }

    /**
     * Returns null instead of throwing on any failure, so callers cannot tell a network error from
     * a malformed item.
     */
    suspend fun getTransactions(
        device: TerminalConnection,
        date: LocalDateTime?,
        isZ: Boolean
    ): TransactionSchedule? {
        return try {


            // A Z request is limited to this device's serial number, and the other request is not.
            val request = HistoryRequest(
                date,
                if (isZ) device.serialNumber else null
            )

            val response = TransactionsService.fetchTransactionsList(device, request)
            val content = response.data
                ?: throw Exception("Wrong response received on web api")

            val transactions = mutableListOf<TransactionResponse>()
            // Items keep the order of the response. One failing item discards the whole schedule,
            // because the exception leaves the loop and the catch returns null.
            for (tx in content.items) {
                val transaction = TransactionResponse().apply {
                    isGeneratedByApi = true
                    transactionToken = tx.transactionToken
                    // valueOf needs the exact enum constant name. An unknown name throws
                    // IllegalArgumentException, which ends in the null result.
                    authorizationResult = AuthorizationResult.valueOf(tx.authorizationResult)
                    transactionType = TransactionType.valueOf(tx.transactionType)
                    readingType = InternalReadingType.valueOf(tx.cvmMethod)
                    amount = tx.amount
                    commerceName = tx.responseMessage
                    commerceAddress = tx.referenceNumber
                    terminalId = tx.terminalId
                    merchantId = tx.merchantId
                    commerceNumber = tx.currencyCode
                    serialNumber = tx.cardNumber

                    // The text must be 14 digits in year-month-day-hour-minute-second order to
                    // match this pattern.
                    timestamp = DateFormatter.parse(tx.timestamp, "yyyyMMddHHmmss")
                    cardPan = tx.traceNumber
                    // Reads readingType and cardPan, so it must come after both are assigned.
                    isVisaContactless = TransactionCvmMapper.isContactlessPan(readingType,cardPan)
                    cardSequenceNumber = tx.batchNumber
                    cardAid = tx.invoiceNumber
                    cardAidLabel = tx.cardholderName
                    transactionNumber = tx.applicationLabel
                    terminalType = tx.receiptText
                    // Only the exact string "Y" marks a transaction as offline. "y", "N" or any
                    // other value gives false.
                    isOffline = tx.offlineFlag == "Y"
                    // This second assignment replaces the amount set from tx.amount above, and
                    // non-numeric text throws NumberFormatException.
                    amount = (tx.amountText).toLong()
                    // The text is converted to an Int before parseAmount, so a value outside Int
                    // range or with a decimal point fails here.
                    dccAmount = AmountFormatter.parseAmount(tx.processingTimeText.toInt())

                    applicationId = tx.applicationId
                    arcCode = tx.cardSequenceNumber
                    authorizationCode = tx.signatureData
                    operationNumber = tx.authenticationData
                    reference = tx.errorCode

                    // Derived from the CVM outcome; the valueOf above still throws on an unknown
                    // result name.
                    verificationMethod = TransactionCvmMapper.resolveCvmResult(
                        transactionType,
                        readingType,
                        tx.cvmOutcome,
                        tx.offlineFlag == "Y"
                    )

                    // Reads the finished transaction, so it must follow every field it depends on,
                    // including verificationMethod.
                    transactionMethod = TransactionCvmMapper.toReceiptCode(this)

                    currency = tx.details
                    deniedDescription = tx.customerCopy
                }
                transactions.add(transaction)
            }

            // The response timestamp uses the same 14-digit pattern as the item timestamps.
            val processedAt = DateFormatter.parse(content.timestamp, "yyyyMMddHHmmss")

            TransactionSchedule().apply {
                dateTime = processedAt
                entries = transactions
            }

        } catch (ex: ClientRequestException) {
            // Ktor raises ClientRequestException for 4xx responses; its message is logged and null
            // is returned.
            Logger.log(LogLevel.Error, "API Exception: ${ex.message}")
            null
        } catch (ex: Exception) {
            // Some exceptions have no message, so toString supplies at least the exception class
            // name for the log.
            val message = ex.message ?: ex.toString()
            Logger.log(LogLevel.Error, "API Exception: $message")
            null
        }
    }

}

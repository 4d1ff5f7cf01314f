package com.lanranex.module.paymentpos.library

import com.lanranex.module.paymentpos.CardReadData
import com.lanranex.module.paymentpos.Device
import com.lanranex.module.paymentpos.Environment
import com.lanranex.module.paymentpos.Error
import com.lanranex.module.paymentpos.Events
import com.lanranex.module.paymentpos.Information
import com.lanranex.module.paymentpos.LibraryStatus
import com.lanranex.module.paymentpos.TransactionList
import com.lanranex.module.paymentpos.TransactionRequestSignatureInformation
import com.lanranex.module.paymentpos.TransactionResult
import com.lanranex.module.paymentpos.TransactionResultType
import com.lanranex.module.paymentpos.connection.DeviceHandler
import com.lanranex.module.paymentpos.converter.CurrencyMapper
import com.lanranex.module.paymentpos.converter.DeviceMapper
import com.lanranex.module.paymentpos.converter.DeviceTypeMapper
import com.lanranex.module.paymentpos.converter.LibraryStatusMapper
import com.lanranex.module.paymentpos.converter.TransactionListMapper
import com.lanranex.module.paymentpos.converter.TransactionResultMapper
import kotlinx.coroutines.runBlocking
import com.lanranex.module.paymentpos.device.TerminalConnection
import com.lanranex.module.paymentpos.library.format.DateFormatter
import com.lanranex.module.paymentpos.library.localization.LanguageManager
import com.lanranex.module.paymentpos.library.device.DeviceInfo
import com.lanranex.module.paymentpos.library.platform.DebugSettings
import com.lanranex.module.paymentpos.ticket.TextTicketBuilder
import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.ConfigKey
import com.lanranex.module.paymentpos.library.types.InitializationParameter
import com.lanranex.module.paymentpos.library.types.InternalLibraryStatus
import com.lanranex.module.paymentpos.library.types.LogLevel
import com.lanranex.module.paymentpos.library.types.TransactionField
import com.lanranex.module.paymentpos.library.types.TransactionMode
import com.lanranex.module.paymentpos.library.types.TransactionType
import com.lanranex.module.paymentpos.webapi.WebApiClient

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * Keeps one library-wide state: UNINITIALIZED, then WORKING while a request runs, then READY once
 * a callback reports the end. It listens to its own events so those callbacks can move the state.
 */
internal open class PaymentPOSManager : Events.CardRead, Events.Initialization, Events.Transaction {

    init {
        AppSettings.load()
        // Registered under the "INTERNAL" key, so these callbacks stay separate from the caller's
        // listeners, which are added under "MODULE".
        EventDispatcher.addInitializationListener("INTERNAL", this)
        EventDispatcher.addTransactionListener("INTERNAL", this)
        EventDispatcher.addCardReadListener("INTERNAL", this)
    }

    /**
     * Only READY lets a new transaction or card read start. Every public operation sets WORKING,
     * and only the event callbacks below set it back.
     */
    private var state = InternalLibraryStatus.UNINITIALIZED
    private var device: TerminalConnection? = null

    private var transactionHandler: DeviceHandler? = null

    /**
     * Initialize the library
     *
     * @see Device
     * @see LibraryStatus
     * @see Events.Initialization
     *
     * @param device [Device] to connect
     * @param eventListener Gets called on different events of the initialization
     * @param parameters Optional initialization parameters
     *
     * @return True if initialization process started
     */
    fun initialize(device: Device, eventListener: Events.Initialization, parameters: HashMap<String, String>?): Boolean {

        // Apply language given in the initialization parameters
        parameters?.get(InitializationParameter.LANGUAGE.name)?.let {
            // This runs before the state check, so the language changes even when the call is then
            // rejected because initialization already happened. Unlike setLanguage, it is not
            // saved through AppSettings here.
            LanguageManager.setLanguage(it)
        }

        if (DebugSettings.isVerbose()) {
            Logger.setLevel(LogLevel.Verbose)
        }

        // Check if library is already initialized or initialization in progress
        if (state != InternalLibraryStatus.UNINITIALIZED) {
            // This covers both WORKING (initialization or a transaction in progress) and READY.
            // Call terminate first to initialize again.
            Logger.log(LogLevel.Error, "PaymentPOS already initialized")
            return false
        }

        // Map provided device to an usable device
        this.device = DeviceMapper.toInternal(device)
        // If mapping fails, the state stays UNINITIALIZED and no listener is added, so initialize
        // can be called again with another device.
        if (this.device == null) {
            Logger.log(LogLevel.Error, "Incorrect device")
            return false
        }

        // Add eventListener to Initialization listeners
        EventDispatcher.addInitializationListener("MODULE", eventListener)

        // Show environment
        val env = AppSettings.environment()
        // The environment is fixed from here on, because setEnvironment refuses any state other
        // than UNINITIALIZED.
        Logger.log(LogLevel.Info, "Initializing on $env environment")

        // Set working state
        state = InternalLibraryStatus.WORKING

        // Create new handler and open connection with provided device
        this.transactionHandler = DeviceHandler.createHandler(this.device!!).apply {
            // WORKING is set before the handler starts, so any other call fails checkAvailability
            // until onInitializationComplete (READY) or onInitializationError (UNINITIALIZED)
            // arrives.
            initialize(parameters)
        }

        // True only means the process started. The outcome arrives later through the listener.
        return true
    }

    /**
     * Terminating is allowed only when idle. While WORKING it returns false and leaves the
     * connection open. From UNINITIALIZED it does nothing and still reports success.
     */
    fun terminate(): Boolean {
        return when (state) {
            InternalLibraryStatus.READY -> {
                device = null
                // The device reference is dropped before the handler disconnects. After this,
                // getInformation reports no device fields.
                transactionHandler?.disconnect()
                transactionHandler = null
                state = InternalLibraryStatus.UNINITIALIZED
                true
            }

            InternalLibraryStatus.UNINITIALIZED -> {
                true
            }

            else -> {
                Logger.log(LogLevel.Error, "Unable to terminate. Performing another transaction.")
                false
            }
        }
    }

    /**
     * Make a card sale
     *
     * @param amount amount of the sale
     * @param eventListener Callback for listening for transaction events
     * @param parameters Optional extra transaction data
     *
     * @return True if sale process started
     */
    fun sale(amount: Long, eventListener: Events.Transaction, parameters: HashMap<String, String>?): Boolean {

        // First, check if library is operative
        if (!checkAmount(amount)) {
            // Amount and availability failures are only logged, and the listener is never
            // registered in that case.
            return false
        }

        // Add eventListener to transaction listeners
        EventDispatcher.addTransactionListener("MODULE", eventListener)

        val transactionData = HashMap<String, String>()
        if (parameters != null) {
            // Caller parameters are copied first so that the fixed fields written next overwrite
            // any key of the same name.
            transactionData.putAll(parameters)
        }
        transactionData[TransactionField.TRANSACTION_TYPE.name] = TransactionType.SALE.name
        // The amount is sent as a plain decimal Long string, for example 1250 becomes "1250". No
        // scaling is applied here.
        transactionData[TransactionField.AMOUNT.name] = amount.toString()

        Logger.log(LogLevel.Info, "Sale with amount of $amount")
        // Set working
        state = InternalLibraryStatus.WORKING

        // Send request to the transaction handler
        transactionHandler?.startTransaction(transactionData)

        return true
    }

    /**
     * Make a card refund
     *
     * @param amount amount of the refund
     * @param operationNumber operation number of the original transaction
     * @param authorizationCode authorization code of the original transaction
     * @param transactionDate date of the original transaction
     * @param eventListener Callback for listening for transaction events
     * @param parameters Optional extra transaction data
     *
     * @return True if refund process started
     */
    fun refund(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        transactionDate: LocalDate,
        eventListener: Events.Transaction,
        parameters: HashMap<String, String>?
    ): Boolean {

        // First, check if library is operative and fields are correct
        if (!validateTransactionData(amount, operationNumber, authorizationCode)) {
            return false
        }

        // Add eventListener to transaction listeners
        EventDispatcher.addTransactionListener("MODULE", eventListener)

        // Same merge order as sale: caller parameters first, then the type, amount and
        // original-transaction fields take precedence.
        val transactionData = HashMap<String, String>()
        if (parameters != null) {
            transactionData.putAll(parameters)
        }
        transactionData[TransactionField.TRANSACTION_TYPE.name] = TransactionType.REFUND.name
        transactionData[TransactionField.AMOUNT.name] = amount.toString()
        transactionData[TransactionField.OPERATION_NUMBER.name] = operationNumber
        transactionData[TransactionField.AUTHORIZATION_CODE.name] = authorizationCode
        // The original date is sent as six characters: two-digit day, month and year, in that
        // order.
        transactionData[TransactionField.TRANSACTION_DATE.name] = DateFormatter.format(transactionDate, "ddMMyy")

        Logger.log(LogLevel.Info, "Refund with amount of $amount")
        // Set working
        state = InternalLibraryStatus.WORKING

        // Send request to the transaction handler
        transactionHandler?.startTransaction(transactionData)

        return true
    }

    /**
     * Make a credit note
     *
     * @param amount amount of the credit note
     * @param eventListener Callback for listening for transaction events
     * @param parameters Optional extra transaction data
     *
     * @return True if credit note process started
     */
    fun creditNote(amount: Long, eventListener: Events.Transaction, parameters: HashMap<String, String>?): Boolean {

        // First, check if library is operative
        if (!checkAmount(amount)) {
            return false
        }

        // Add eventListener to transaction listeners
        EventDispatcher.addTransactionListener("MODULE", eventListener)

        val transactionData = HashMap<String, String>()
        if (parameters != null) {
            transactionData.putAll(parameters)
        }
        // A credit note is sent as a REFUND of STANDARD mode with no real original transaction. It
        // is not run through validateTransactionData.
        transactionData[TransactionField.TRANSACTION_TYPE.name] = TransactionType.REFUND.name
        transactionData[TransactionField.REFUND_TYPE.name] = TransactionMode.STANDARD.name
        transactionData[TransactionField.AMOUNT.name] = amount.toString()
        // These fixed values fit the formats that validateTransactionData enforces: four digits
        // and two to six letters or digits.
        transactionData[TransactionField.OPERATION_NUMBER.name] = "0000"
        transactionData[TransactionField.AUTHORIZATION_CODE.name] = "AABONO"
        // Dated from DeviceInfo.now(), so the date is the device clock's day at the moment of the call,
        // in the same ddMMyy form.
        transactionData[TransactionField.TRANSACTION_DATE.name] = DateFormatter.format(DeviceInfo.now(), "ddMMyy")

        Logger.log(LogLevel.Info, "Credit note with amount of $amount")
        // Set working
        state = InternalLibraryStatus.WORKING

        // Send request to the transaction handler
        transactionHandler?.startTransaction(transactionData)

        return true
    }

    /**
     * Make a card preauthorization
     *
     * @param amount amount of the preauthorization
     * @param eventListener Callback for listening for transaction events
     * @param parameters Optional extra transaction data
     *
     * @return True if pre-authorization process started
     */
    fun preauthorization(amount: Long, eventListener: Events.Transaction, parameters: HashMap<String, String>?): Boolean {

        // First, check if library is operative
        if (!checkAmount(amount)) {
            return false
        }

        // Add eventListener to transaction listeners
        EventDispatcher.addTransactionListener("MODULE", eventListener)

        val transactionData = HashMap<String, String>()
        if (parameters != null) {
            transactionData.putAll(parameters)
        }
        transactionData[TransactionField.TRANSACTION_TYPE.name] = TransactionType.PREAUTHORIZATION.name
        transactionData[TransactionField.AMOUNT.name] = amount.toString()

        Logger.log(LogLevel.Info, "Preauthorization with amount of $amount")
        // Set working
        state = InternalLibraryStatus.WORKING

        // Send request to the transaction handler
        transactionHandler?.startTransaction(transactionData)

        return true
    }

    /**
     * Make a preauthorization confirmation
     *
     * @param amount amount of the confirmation
     * @param operationNumber operation number of the preauthorization
     * @param authorizationCode authorization code of the preauthorization
     * @param transactionDate date of the preauthorization
     * @param eventListener Callback for listening for transaction events
     *
     * @return True if preauthorization confirm process started
     */
    fun confirmPreauthorization(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        transactionDate: LocalDate,
        eventListener: Events.Transaction
    ): Boolean {

        // First, check if library is operative
        if (!validateTransactionData(amount, operationNumber, authorizationCode)) {
            return false
        }

        // Add eventListener to transaction listeners
        EventDispatcher.addTransactionListener("MODULE", eventListener)

        // This operation takes no extra parameters, so the map holds only the five fields below.
        val transactionData = HashMap<String, String>()
        transactionData[TransactionField.TRANSACTION_TYPE.name] = TransactionType.PREAUTHORIZATION_CONFIRMATION.name
        transactionData[TransactionField.AMOUNT.name] = amount.toString()
        transactionData[TransactionField.OPERATION_NUMBER.name] = operationNumber
        transactionData[TransactionField.AUTHORIZATION_CODE.name] = authorizationCode
        transactionData[TransactionField.TRANSACTION_DATE.name] = DateFormatter.format(transactionDate, "ddMMyy")

        Logger.log(LogLevel.Info, "Preauthorization confirm with amount of $amount")
        // Set working
        state = InternalLibraryStatus.WORKING

        // Send request to the transaction handler
        transactionHandler?.startTransaction(transactionData)

        return true
    }

    /**
     * Make a preauthorization cancellation
     *
     * @param amount amount of the cancellation
     * @param operationNumber operation number of the preauthorization
     * @param authorizationCode authorization code of the preauthorization
     * @param transactionDate date of the preauthorization
     * @param eventListener Callback for listening for transaction events
     *
     * @return True if preauthorization cancellation process started
     */
    fun cancelPreauthorization(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        transactionDate: LocalDate,
        eventListener: Events.Transaction
    ): Boolean {

        // First, check if library is operative
        if (!validateTransactionData(amount, operationNumber, authorizationCode)) {
            return false
        }

        // Add eventListener to transaction listeners
        EventDispatcher.addTransactionListener("MODULE", eventListener)

        val transactionData = HashMap<String, String>()
        transactionData[TransactionField.TRANSACTION_TYPE.name] = TransactionType.PREAUTHORIZATION_CANCELLATION.name
        transactionData[TransactionField.AMOUNT.name] = amount.toString()
        transactionData[TransactionField.OPERATION_NUMBER.name] = operationNumber
        transactionData[TransactionField.AUTHORIZATION_CODE.name] = authorizationCode
        transactionData[TransactionField.TRANSACTION_DATE.name] = DateFormatter.format(transactionDate, "ddMMyy")

        Logger.log(LogLevel.Info, "Preauthorization cancellation with amount of $amount")
        // Set working
        state = InternalLibraryStatus.WORKING

        // Send request to the transaction handler
        transactionHandler?.startTransaction(transactionData)

        return true
    }

    /**
     * Make a preauthorization substitution
     *
     * @param amount amount of the substitution
     * @param operationNumber operation number of the preauthorization
     * @param authorizationCode authorization code of the preauthorization
     * @param transactionDate date of the preauthorization
     * @param eventListener Callback for listening for transaction events
     *
     * @return True if preauthorization substitution process started
     */
    fun substitutePreauthorization(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        transactionDate: LocalDate,
        eventListener: Events.Transaction
    ): Boolean {

        // First, check if library is operative
        if (!validateTransactionData(amount, operationNumber, authorizationCode)) {
            return false
        }

        // Add eventListener to transaction listeners
        EventDispatcher.addTransactionListener("MODULE", eventListener)

        // Built like confirmation and cancellation. Only the transaction type differs.
        val transactionData = HashMap<String, String>()
        transactionData[TransactionField.TRANSACTION_TYPE.name] = TransactionType.PREAUTHORIZATION_SUBSTITUTION.name
        transactionData[TransactionField.AMOUNT.name] = amount.toString()
        transactionData[TransactionField.OPERATION_NUMBER.name] = operationNumber
        transactionData[TransactionField.AUTHORIZATION_CODE.name] = authorizationCode
        transactionData[TransactionField.TRANSACTION_DATE.name] = DateFormatter.format(transactionDate, "ddMMyy")

        Logger.log(LogLevel.Info, "Preauthorization substitution with amount of $amount")
        // Set working
        state = InternalLibraryStatus.WORKING

        // Send request to the transaction handler
        transactionHandler?.startTransaction(transactionData)

        return true
    }

    /**
     * Make a reversal
     *
     * @param amount amount of the reversal
     * @param operationNumber operation number of the original transaction
     * @param authorizationCode authorization code of the original transaction
     * @param transactionDate date of the original transaction
     * @param eventListener Callback for listening for transaction events
     *
     * @return True if reversal process started
     */
    fun reversal(
        amount: Long,
        operationNumber: String,
        authorizationCode: String,
        transactionDate: LocalDate,
        eventListener: Events.Transaction
    ): Boolean {

        // First, check if library is operative
        if (!validateTransactionData(amount, operationNumber, authorizationCode)) {
            return false
        }

        // Add eventListener to transaction listeners
        EventDispatcher.addTransactionListener("MODULE", eventListener)

        val transactionData = HashMap<String, String>()
        transactionData[TransactionField.TRANSACTION_TYPE.name] = TransactionType.REVERSAL.name
        transactionData[TransactionField.AMOUNT.name] = amount.toString()
        transactionData[TransactionField.OPERATION_NUMBER.name] = operationNumber
        transactionData[TransactionField.AUTHORIZATION_CODE.name] = authorizationCode
        transactionData[TransactionField.TRANSACTION_DATE.name] = DateFormatter.format(transactionDate, "ddMMyy")

        // Unlike the other operations, this log line includes the referenced operation number,
        // authorization code and date.
        Logger.log(
            LogLevel.Info,
            "Reversal of ${transactionData[TransactionField.OPERATION_NUMBER.name]}/${transactionData[TransactionField.AUTHORIZATION_CODE.name]}/${transactionData[TransactionField.TRANSACTION_DATE.name]} with amount of $amount"
        )
        // Set working
        state = InternalLibraryStatus.WORKING

        // Send request to the transaction handler
        transactionHandler?.startTransaction(transactionData)

        return true
    }

    /**
     * Read data from card
     *
     * @param eventListener Callback to listen for card read events
     *
     * @return Returns true if read process can begin
     */
    fun cardRead(eventListener: Events.CardRead): Boolean {

        // First, check if library is operative
        if (!checkAvailability()) {
            // Card reads share the same state gate, so they cannot overlap with a transaction.
            return false
        }

        // Add eventListener to cardRead listeners
        EventDispatcher.addCardReadListener("MODULE", eventListener)

        Logger.log(LogLevel.Info, "Card read")

        // Set working
        state = InternalLibraryStatus.WORKING

        // Start card reading on the transaction handler
        transactionHandler?.readCard()

        return true
    }

    /**
     * The checks run in this order so that the log names the most basic problem first. A missing
     * handler counts as not initialized. A null device fails the last check, because isEnabled
     * must be exactly true.
     */
    private fun checkAvailability(): Boolean {
        if (state == InternalLibraryStatus.UNINITIALIZED || transactionHandler == null) {
            Logger.log(LogLevel.Error, "Library not ready, please initialize it.")
            return false
        }
        if (state == InternalLibraryStatus.WORKING) {
            Logger.log(LogLevel.Error, "Library unavailable, performing another transaction.")
            return false
        }
        if (state != InternalLibraryStatus.READY) {
            Logger.log(LogLevel.Error, "Device is not available yet.")
            return false
        }
        if (device?.isEnabled != true) {
            Logger.log(LogLevel.Error, "Device is not operative.")
            return false
        }
        return true
    }

    /**
     * Check if given amount is correct and the library is ready to perform the action
     *
     * @param amount An amount of a transaction
     * @return Boolean Returns a boolean when the required data conforms with the specification
     */
    private fun checkAmount(amount: Long): Boolean {
        // Check if library is ready
        if (!checkAvailability()) {
            return false
        }
        // Check amount
        if (amount <= 0) {
            Logger.log(LogLevel.Error, "Incorrect amount.")
            return false
        }
        return true
    }

    /**
     * Check if given data conforms with the specification and validate if the library is ready to perform the transaction
     *
     * @param amount An amount of a transaction
     * @param operationNumber Operation number of a previous transaction
     * @param authorizationCode Authorization code of a previous transaction
     *
     * @return Boolean Returns a boolean when the required data conforms with the specification
     */
    private fun validateTransactionData(amount: Long, operationNumber: String, authorizationCode: String): Boolean {
        // Check if library is ready
        if (!checkAmount(amount)) {
            return false
        }

        // Check operation number
        val operationNumberRegex = Regex("^[0-9]{4}\$")
        if (!operationNumber.matches(operationNumberRegex)) {
            Logger.log(LogLevel.Error, "Incorrect operation number.")
            return false
        }

        // Check authorization code
        val authorizationCodeRegex = Regex("^[0-9A-Za-z]{2,6}\$")
        if (!authorizationCode.matches(authorizationCodeRegex)) {
            Logger.log(LogLevel.Error, "Incorrect authorization code.")
            return false
        }

        return true
    }

    /**
     * Set target environment
     *
     * @param environment Environment to set, must be a value of [Environment] enum
     *
     * @see Environment
     *
     * @return Returns a [Boolean] value indicating if the operation was successful
     */
    fun setEnvironment(environment: String): Boolean {
        // Any exception from AppSettings, such as an unrecognized environment name, is turned into
        // false rather than passed to the caller.
        try {
            Logger.log(LogLevel.Info, "Setting environment to $environment")
            // The environment can only change before initialization, since initialize reads it
            // once and logs it.
            if (state != InternalLibraryStatus.UNINITIALIZED) {
                Logger.log(LogLevel.Error, "Can't set environment when PaymentPOS is already initialized")
                return false
            }
            return AppSettings.setEnvironment(environment)
        } catch (ex: Exception) {
            Logger.log(LogLevel.Error, "Can't set specified environment")
            return false
        }
    }

    /**
     * Set target environment
     *
     * @param environment Environment to set
     *
     * @return Returns a [Boolean] value indicating if the operation was successful
     */
    fun setEnvironment(environment: Environment): Boolean {
        return setEnvironment(environment.name)
    }

    fun setLanguage(languageCode: String) {
        // The language is persisted through AppSettings.save, unlike the language passed in
        // initialize parameters.
        LanguageManager.setLanguage(languageCode)
        AppSettings.save()
    }

    fun resetConfiguration() {
        // This does not check the library state, so it can run during a transaction.
        AppSettings.resetToDefaults()
        Logger.log(LogLevel.Info, "Configuration reseted to default")
    }

    /**
     * Callback when initialization is complete
     *
     * @see LibraryStatus
     */
    override fun onInitializationComplete() {
        Logger.log(LogLevel.Info, "Initialization complete")
        state = InternalLibraryStatus.READY
    }

    /**
     * Callback when initialization has an error
     *
     * @see Error
     * @see LibraryStatus
     *
     * @param error An object containing the error code and a brief description
     */
    override fun onInitializationError(error: Error) {
        Logger.log(LogLevel.Info, "Initialization error (${error.code})")
        // Going back to UNINITIALIZED rather than READY lets initialize be called again after a
        // failed start.
        state = InternalLibraryStatus.UNINITIALIZED
    }

    /**
     * Callback for signature request
     *
     * @see TransactionRequestSignatureInformation
     */
    override fun onTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequestSignatureInformation) {

    }

    /**
     * Callback when transaction is completed
     *
     * @see LibraryStatus
     * @see Error
     * @see Events.Transaction
     * @see TransactionResult
     *
     * @param result Transaction result
     */
    override fun onTransactionComplete(result: TransactionResult) {
        when (result.result) {
            TransactionResultType.DENIED -> {
                Logger.log(LogLevel.Info, "Transaction complete (DENIED - ${result.deniedCode})")
            }

            TransactionResultType.ACCEPTED -> {
                Logger.log(LogLevel.Info, "Transaction complete (ACCEPTED)")
            }

            else -> {}
        }
        // READY is restored for every result type, including ones that are not logged above, so
        // the library never stays WORKING after a completion.
        state = InternalLibraryStatus.READY
    }

    /**
     * Callback when a transaction has an error
     *
     * @see TransactionResult
     * @see LibraryStatus
     * @see Error
     * @see Events.Transaction
     */
    override fun onTransactionError(error: Error) {
        Logger.log(LogLevel.Info, "Transaction error (${error.code})")
        // After a transaction error the connection is treated as still usable, so the state goes
        // back to READY, not UNINITIALIZED.
        state = InternalLibraryStatus.READY
    }

    /**
     * Callback for transaction messages
     */
    override fun onTransactionDisplayMessage(message: String) {
    }

    /**
     * Callback for transaction message when DCC
     */
    override fun onTransactionDisplayDCCMessage(message: String) {
    }

    /**
     * Callback for card reading messages
     */
    override fun onCardReadDisplayMessage(message: String) {

    }

    /**
     * Callback when card reading is complete
     *
     * @see Error
     * @see LibraryStatus
     * @see CardReadData
     * @see Events.CardRead
     *
     * @param data Data read from the card
     */

    override fun onCardReadComplete(data: CardReadData) {
        Logger.log(LogLevel.Info, "Card read complete")
        // Card read completion and card read errors both return to READY, the same as
        // transactions.
        state = InternalLibraryStatus.READY
    }

    /**
     * Callback when a card reading has an error
     *
     * @see Error
     * @see LibraryStatus
     * @see CardReadData
     * @see Events.CardRead
     */
    override fun onCardReadError(error: Error) {
        Logger.log(LogLevel.Info, "Card read error (${error.code})")
        state = InternalLibraryStatus.READY
    }

    fun information(): Information {
        // Filled from stored configuration as well as the current state, so it works before
        // initialization, with the device fields left unset.
        val information = Information(
            LibraryStatusMapper.toPublic(state),
            AppSettings.environment()
        ).apply {
            commerceName = AppSettings.lookupConfig(ConfigKey.COMMERCE_NAME)
            commerceAddress = AppSettings.lookupConfig(ConfigKey.COMMERCE_ADDRESS)
            commerceNumber = AppSettings.lookupConfig(ConfigKey.COMMERCE_NUMBER)
            commerceCurrency = CurrencyMapper.toPublic(
                AmountFormatter.fromCode(
                    AppSettings.lookupConfig(ConfigKey.COMMERCE_CURRENCY, "978").toInt()
                )
            )
        }

        // Device fields are filled only while a device is held, that is between a successful
        // initialize mapping and terminate.
        device?.let {
            information.deviceType = DeviceTypeMapper.toPublic(it.type)
            information.deviceName = it.name
            information.deviceSerialNumber = it.serialNumber
            information.deviceManufacturer = it.manufacturer
            information.deviceManufacturerName = it.manufacturerName
            information.deviceModel = it.model
            information.deviceModelName = it.modelName
            information.deviceSoftwareName = it.softwareName
            information.deviceSoftwareVersion = it.softwareVersion
        }

        return information
    }

    /**
     * Get library status [LibraryStatus]
     * @return LibraryStatus
     */
    fun libraryStatus(): LibraryStatus {
        return LibraryStatusMapper.toPublic(state)
    }

    /**
     * Set a parameter for the library
     * @param parameter Parameter name or key
     * @param value Parameter value
     */
    fun setExtraConfiguration(parameter: String, value: String) {
        AppSettings.setParameter(parameter, value)
    }

    /**
     * Send data to the library and it will be forwarded to the selected communication channel
     *
     * @param data Data to forward, only while a transaction is in progress
     */
    fun returnTransactionRequestedSignature(data: ByteArray?) {
        // Data is forwarded only while a request is running. Otherwise it is dropped without any
        // log or error.
        if (state == InternalLibraryStatus.WORKING) {
            this.transactionHandler?.write(data)
        }
    }

    fun addLogEventHandler(listener: Events.Log) {
        EventDispatcher.addLogListener("MODULE", listener)
    }

    fun removeLogEventHandler() {
        // This removes only the log listener registered under "MODULE". Transaction, card read and
        // initialization listeners are left in place.
        EventDispatcher.removeLogListener("MODULE")
    }

    fun libraryVersion(): String {
        return ProductInfo.instance.version
    }

    /**
     * Read transactions of the device
     *
     * @param from transaction beginning date
     * @param sync synchronization flag passed along with the request
     *
     * @return TransactionList Returns the transaction list, or null if the library is not available or nothing was read
     */
    @Throws(InterruptedException::class)
    public fun transactionsList(from: LocalDateTime?, sync: Boolean): TransactionList? {
        // Returns null both when the library is not READY and when the web call returns nothing,
        // so callers cannot tell these cases apart.
        if (!checkAvailability()) {
            return null
        }

        // Blocks the calling thread until the web request finishes. It does not set WORKING, so
        // the state stays READY meanwhile.
        return runBlocking {
            // The device is non-null here, because checkAvailability requires device?.isEnabled to
            // be true.
            val transactions = WebApiClient.getTransactions(device!!, from, sync)
            transactions?.let { TransactionListMapper.toPublic(it) }
        }
    }

    /**
     * Independent of the library state and the device. It only converts the result and builds text
     * tickets from it.
     */
    public fun generateTransactionTicketsText(transactionResult: TransactionResult): List<String>? {
        val internalResult = TransactionResultMapper.toInternal(transactionResult)
        val builder = TextTicketBuilder(internalResult)
        return builder.generateTickets()
    }

}

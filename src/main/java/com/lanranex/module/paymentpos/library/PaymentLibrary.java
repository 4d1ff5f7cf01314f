/*
 * Declares the library's public contract: choosing an environment, initializing against a Device,
 * running transactions whose progress is reported through Events handlers, and querying status,
 * version, information and transaction lists. Most operations return a boolean. Several come in
 * pairs in which the shorter overload omits the extraConfiguration map.
 */
package com.lanranex.module.paymentpos.library;

import com.lanranex.module.paymentpos.Device;
import com.lanranex.module.paymentpos.Environment;
import com.lanranex.module.paymentpos.Events;
import com.lanranex.module.paymentpos.Information;
import com.lanranex.module.paymentpos.LibraryStatus;
import com.lanranex.module.paymentpos.TransactionList;
import com.lanranex.module.paymentpos.TransactionResult;

import java.util.HashMap;
import java.util.List;

import kotlinx.datetime.LocalDate;
import kotlinx.datetime.LocalDateTime;

public interface PaymentLibrary {

    boolean setEnvironment(Environment environment);

    boolean setEnvironment(String environmentString);

    boolean initialize(Device device, Events.Initialization eventHandler, HashMap<String, String> extraConfiguration);

    /**
     * Overload without an extraConfiguration map; how the missing map is filled in is left to the
     * implementation.
     */
    boolean initialize(Device device, Events.Initialization eventHandler);

    boolean terminate();

    boolean sale(long amount, Events.Transaction eventHandler, HashMap<String, String> extraConfiguration);

    boolean sale(long amount, Events.Transaction eventHandler);

    /**
     * The reversal, confirm, cancel and substitute operations take an authorization code, a
     * voucher and a date beside the amount, and none of them has an extraConfiguration overload.
     */
    boolean saleReversal(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler);

    boolean refund(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler, HashMap<String, String> extraConfiguration);

    boolean refund(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler);

    boolean refundReversal(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler);

    boolean creditNote(long amount, Events.Transaction eventHandler, HashMap<String, String> extraConfiguration);

    boolean creditNote(long amount, Events.Transaction eventHandler);

    boolean creditNoteReversal(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler);

    boolean preauthorization(long amount, Events.Transaction eventHandler, HashMap<String, String> extraConfiguration);

    boolean preauthorization(long amount, Events.Transaction eventHandler);

    boolean confirmPreauthorization(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler);

    boolean cancelPreauthorization(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler);

    boolean substitutePreauthorization(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler);

    boolean reversal(long amount, String authorizationCode, String voucher, LocalDate date, Events.Transaction eventHandler);

    boolean cardRead(Events.CardRead eventHandler);

    /**
     * Passes a requested signature back as a byte array; unlike the transaction calls, it returns
     * no boolean.
     */
    void returnTransactionRequestedSignature(byte[] signatureBlob);

    void addLogEventHandler(Events.Log eventHandler);

    void removeLogEventHandler();

    void setLanguage(String language);

    void resetConfiguration();

    void setExtraConfiguration(String key, String value);

    String getLibraryVersion();

    /**
     * Returns the public LibraryStatus enum: UNINITIALIZED, READY or WORKING.
     */
    LibraryStatus getLibraryStatus();

    Information getInformation();

    List<String> generateTransactionTicketsText(TransactionResult transactionResult);

    /**
     * Both list queries declare InterruptedException, so callers must catch or propagate thread
     * interruption.
     */
    TransactionList getCommerceTransactionsList(LocalDateTime dateFrom) throws InterruptedException;

    TransactionList getDeviceTransactionsList(LocalDateTime dateFrom) throws InterruptedException;
}

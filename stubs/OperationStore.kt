// Stands in for the acquirer's operation records: what the authorization host approved, shared with
// the web API stand-in, which lists them.
package stubs

import java.time.LocalDateTime

class OperationStore {

    class Operation(
        val operationNumber: String,
        val authCode: String,
        val date: LocalDateTime,
        val amount: Long,
        val type: String,
        val terminalId: String,
        val maskedPan: String,
        val readingType: String,
        val merchantId: String,
        val currency: String,
        val customerReference: String,
        val cvmResults: String,
        val aid: String,
        val aidLabel: String,
        val panSequence: String,
        val terminalType: String
    )

    private val operations = ArrayList<Operation>()
    private var lastNumber = 0

    /** The next operation number, four digits, 0001 to 9999 and then round again. */
    @Synchronized
    fun nextOperationNumber(): String {
        lastNumber = lastNumber % 9999 + 1
        return "%04d".format(lastNumber)
    }

    @Synchronized
    fun add(operation: Operation) {
        operations.add(operation)
    }

    @Synchronized
    fun find(operationNumber: String): Operation? = operations.lastOrNull { it.operationNumber == operationNumber }

    /** Operations from [from] on (all when null), only those of [terminalId] when it is given. */
    @Synchronized
    fun list(from: LocalDateTime?, terminalId: String?): List<Operation> =
        operations.filter { (from == null || !it.date.isBefore(from)) && (terminalId == null || it.terminalId == terminalId) }

    @Synchronized
    fun all(): List<Operation> = operations.toList()
}

// Stand-in for the payment app on the device (not rebuilt): it keeps this run's transactions in memory.
package com.finimo.paymentapp

import java.util.UUID

import com.finimo.intentApi.model.transactionHistory.PosTransactionLookupParameters
import com.finimo.intentApi.model.transactionHistory.PosTransactionResult
import com.finimo.intentApi.model.transactionSummary.PosTransactionSummary
import com.finimo.intentApi.model.transactionSummary.PosTransactionType

object FinimoPaymentApp : FinimoIntentInterface.Stub() {

    private val transactions = mutableListOf<PosTransactionSummary>()

    /** The type that the next transaction is prepared for. */
    var preparedType: PosTransactionType? = null
        private set

    override fun sale(amount: Long, externalPosData: Map<String, String>) =
        record(PosTransactionSummary(UUID.randomUUID().toString(), PosTransactionType.SALE, amount, externalPosData))

    override fun refund(amount: Long, transactionId: String, externalPosData: Map<String, String>): PosTransactionSummary {
        require(transactions.any { it.transactionId == transactionId }) { "unknown transaction id $transactionId" }
        return record(PosTransactionSummary(UUID.randomUUID().toString(), PosTransactionType.REFUND, amount,
            externalPosData, transactionId))
    }

    override fun lookupLast() = transactions.takeLast(1).toMutableList()

    /** Newest first; the amount comes as text. */
    override fun search(parameters: Map<PosTransactionLookupParameters, Any>): MutableList<PosTransactionResult> {
        val amount = parameters[PosTransactionLookupParameters.TRANSACTION_AMOUNT]?.toString()
        val count = parameters[PosTransactionLookupParameters.TRANSACTION_RESULT_COUNT] as Int? ?: transactions.size
        return transactions.asReversed().filter { amount == null || it.amount == amount.toLongOrNull() }
            .take(count).toMutableList()
    }

    override fun prepareNext(type: PosTransactionType) {
        preparedType = type
    }

    private fun record(transaction: PosTransactionSummary) = transaction.also { transactions += it }
}

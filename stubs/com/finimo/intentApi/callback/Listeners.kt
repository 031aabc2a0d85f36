// Stand-in for the payment SDK's callbacks (no registry serves it).
package com.finimo.intentApi.callback

import com.finimo.intentApi.model.error.IntentError
import com.finimo.intentApi.model.transactionHistory.PosTransactionResult
import com.finimo.intentApi.model.transactionSummary.PosTransactionSummary

interface SaleTransactionListener {
    fun alertSaleTransactionResponse(response: PosTransactionSummary)
    fun alertError(error: IntentError)
}

interface RefundTransactionListener {
    fun alertRefundTransactionResponse(response: PosTransactionSummary)
    fun alertError(error: IntentError)
}

interface TransactionListener {
    fun alertTransactionLookupResponse(listOfTransactions: MutableList<PosTransactionResult>?)
    fun alertError(error: IntentError)
}

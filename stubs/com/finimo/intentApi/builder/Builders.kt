// Stand-in for the payment SDK's builders (no registry serves it): each call goes to the payment app
// that FinimoInterface keeps, and the listener gets its answer or an IntentError.
package com.finimo.intentApi.builder

import android.content.Context
import android.util.Log

import com.finimo.intentApi.FinimoInterface
import com.finimo.intentApi.callback.RefundTransactionListener
import com.finimo.intentApi.callback.SaleTransactionListener
import com.finimo.intentApi.callback.TransactionListener
import com.finimo.intentApi.model.error.IntentError
import com.finimo.intentApi.model.transactionHistory.PosTransactionLookupParameters
import com.finimo.intentApi.model.transactionSummary.PosTransactionType
import com.finimo.paymentapp.FinimoIntentInterface

internal fun <T> ask(onError: (IntentError) -> Unit, call: FinimoIntentInterface.() -> T, onAnswer: (T) -> Unit) {
    val answer = try {
        (FinimoInterface.paymentApp ?: return onError(IntentError("payment app not connected"))).call()
    } catch (e: Exception) {
        return onError(IntentError(e.message ?: "$e"))
    }
    onAnswer(answer)
}

open class PosDataBuilder {
    internal var externalPosData = mapOf<String, String>()

    fun setExternalPosData(data: Map<String, String>) {
        externalPosData = data
    }
}

class Sale private constructor(private val builder: Builder) {
    fun startTransaction(amount: Long) = ask(builder.listener::alertError,
        { sale(amount, builder.externalPosData) }, builder.listener::alertSaleTransactionResponse)

    class Builder(context: Context, internal val listener: SaleTransactionListener) : PosDataBuilder() {
        fun build() = Sale(this)
    }
}

class Refund private constructor(private val builder: Builder) {
    fun refundTransaction(amount: Long, transactionId: String) = ask(builder.listener::alertError,
        { refund(amount, transactionId, builder.externalPosData) }, builder.listener::alertRefundTransactionResponse)

    class Builder(context: Context, internal val listener: RefundTransactionListener) : PosDataBuilder() {
        fun build() = Refund(this)
    }
}

class TransactionLookup private constructor(private val listener: TransactionListener) {
    fun lastTransaction() = ask(listener::alertError, { lookupLast() }, listener::alertTransactionLookupResponse)

    fun searchTransaction(parameters: Map<PosTransactionLookupParameters, Any>) =
        ask(listener::alertError, { search(parameters) }, listener::alertTransactionLookupResponse)

    class Builder(context: Context, private val listener: TransactionListener) {
        fun build() = TransactionLookup(listener)
    }
}

class PrepareNextTransaction private constructor() {
    fun startProcess(type: PosTransactionType) =
        ask({ Log.e("PrepareNextTransaction", it.message) }, { prepareNext(type) }, {})

    class Builder(context: Context) {
        fun build() = PrepareNextTransaction()
    }
}

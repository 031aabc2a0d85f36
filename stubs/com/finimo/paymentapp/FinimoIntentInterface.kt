// Stand-in for the payment app's binder interface (no registry serves it), hand-written AIDL-style.
package com.finimo.paymentapp

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

import com.finimo.intentApi.model.transactionHistory.PosTransactionLookupParameters
import com.finimo.intentApi.model.transactionHistory.PosTransactionResult
import com.finimo.intentApi.model.transactionSummary.PosTransactionSummary
import com.finimo.intentApi.model.transactionSummary.PosTransactionType

interface FinimoIntentInterface : IInterface {
    fun sale(amount: Long, externalPosData: Map<String, String>): PosTransactionSummary
    fun refund(amount: Long, transactionId: String, externalPosData: Map<String, String>): PosTransactionSummary
    fun lookupLast(): MutableList<PosTransactionResult>
    fun search(parameters: Map<PosTransactionLookupParameters, Any>): MutableList<PosTransactionResult>
    fun prepareNext(type: PosTransactionType)

    /** The payment app's side, a local binder. */
    abstract class Stub : Binder(), FinimoIntentInterface {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "com.finimo.paymentapp.FinimoIntentInterface"

            /**
             * A binder without a local interface gives null in this stub, unlike AIDL-generated
             * asInterface, which wraps it in a proxy.
             */
            fun asInterface(binder: IBinder?) = binder?.queryLocalInterface(DESCRIPTOR) as FinimoIntentInterface?
        }
    }
}

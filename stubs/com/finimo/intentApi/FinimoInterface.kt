// Stand-in for the payment SDK's entry point (no registry serves it): it binds the payment app stand-in.
package com.finimo.intentApi

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.Looper

import com.finimo.paymentapp.FinimoIntentInterface
import com.finimo.paymentapp.FinimoPaymentApp

object FinimoInterface {

    /** What the builders call; null while unbound. */
    var paymentApp: FinimoIntentInterface? = null
        private set

    /** The connection gets the binder later on the main looper, as from a real bind. */
    fun initialize(context: Context, connection: ServiceConnection): Boolean {
        Handler(Looper.getMainLooper()).post {
            connection.onServiceConnected(ComponentName("com.finimo.paymentapp", FinimoPaymentApp::class.java.name),
                FinimoPaymentApp)
        }
        return true
    }

    fun setFinimoBinder(binder: FinimoIntentInterface?) {
        paymentApp = binder
    }

    fun destroy(context: Context, connection: ServiceConnection) {
        paymentApp = null
    }
}

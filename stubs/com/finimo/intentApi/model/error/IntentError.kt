// Stand-in for the payment SDK's error model (no registry serves it): why a call was refused.
package com.finimo.intentApi.model.error

data class IntentError(val message: String)

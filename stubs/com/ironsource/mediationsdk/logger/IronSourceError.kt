// Stand-in for the IronSource SDK's error type.
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String) {
    override fun toString() = "errorCode:$errorCode, errorMessage:$errorMessage"
}

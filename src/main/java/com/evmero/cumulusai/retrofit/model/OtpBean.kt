/*
 * Holds a Status field that starts as an empty inner OtpStatus instance.
 */
package com.evmero.cumulusai.retrofit.model

class OtpBean {
    var Status: OtpStatus = OtpStatus()
    inner class OtpStatus()
}

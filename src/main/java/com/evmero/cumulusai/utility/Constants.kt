/*
 * A second, smaller set of fixed strings, all compile-time const vals inlined at each use.
 */
package com.evmero.cumulusai.utility

object Constants {
    const val PREFERENCE = "Preference"
    const val TOTALAPPSINITIAL = "totalinitial"
    const val TOTALAPPSSET = "totalappset"
    const val DEVICETOTALAPPSETSIZE = "totalapps"
    const val DEVICETOTALAPPSSET = "devicetotalappset"
    const val INSTALLEDAPPS = "installedapps"
    const val SYSTEMAPPS = "systemapps"
    const val ISLOGIN = "islogin"
    /**
     * SPLASHCOUNT and SPLASHCOUNT1 are distinct values that differ only by the trailing 1.
     */
    const val SPLASHCOUNT = "splashCountNumber"
    const val SPLASHCOUNT1 = "splashCountNumber1"
    const val ADMINEMAIL = "adminEmail"
}

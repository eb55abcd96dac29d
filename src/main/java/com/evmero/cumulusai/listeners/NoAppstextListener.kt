/*
 * Callback that receives a cloud-sync flag and a possibly null app model.
 */
package com.evmero.cumulusai.listeners

import com.evmero.cumulusai.database.AppsModel

interface NoAppstextListener {
  fun  noappsvalidationcheck(cloudSync:Boolean , appInfo: AppsModel?)


}

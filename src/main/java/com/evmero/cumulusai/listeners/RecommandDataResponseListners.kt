/*
 * A single callback that hands a list of recommended app entries to its implementer.
 */
package com.evmero.cumulusai.listeners

import com.evmero.cumulusai.retrofit.model.RecommendUsData

interface RecommandDataResponseListners {
    fun recommandDataResponseListners(data: ArrayList<RecommendUsData>)
}

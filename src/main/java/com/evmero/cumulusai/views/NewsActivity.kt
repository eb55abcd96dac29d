package com.evmero.cumulusai.views

import com.evmero.cumulusai.retrofit.model.Example

import retrofit2.Call
import retrofit2.Callback

/**
 * Accepts a Callback of Example for a Call of any element type T.
 */
fun <T> Call<T>.enqueue(callback: Callback<Example>) {

}

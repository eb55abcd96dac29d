package com.evmero.cumulusai.views

import android.util.Log

import com.evmero.cumulusai.retrofit.model.devicedetails.DeviceDetailsResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for the device details request; network and conversion failures reach
 * onFailure and are dropped.
 */
internal class DeviceDetailsCallback : Callback<DeviceDetailsResponse> {

    override fun onFailure(call: Call<DeviceDetailsResponse>, t: Throwable) {
    }

    override fun onResponse(
        call: Call<DeviceDetailsResponse>,
        response: Response<DeviceDetailsResponse>
    ) {
        // try-catch block to handle any exceptions that may occur during the processing of the response.
        try {

            // Retrofit returns a null body for non-2xx responses, so data is null then.
            val data: DeviceDetailsResponse? = response.body()

            // Logs the whole body at error level on every response.
            Log.e("datadata" , "datadata"+data)
            if (data != null ) {
                if (data.status == true) {

                }


            }
        } catch (e: Exception) { // catch block to handle any exceptions that may occur during the processing of the response.
            e.printStackTrace() // printing the stack trace of the exception on the console
        }
    }
}

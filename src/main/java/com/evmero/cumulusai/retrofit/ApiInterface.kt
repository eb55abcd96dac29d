/*
 * Declares the HTTP calls the app makes through Retrofit; each returns a Call that the caller runs
 * with execute or enqueue. Annotated paths such as login or verifyOTP resolve against the base URL
 * of whichever Retrofit instance creates this interface. Methods taking @Url instead receive the
 * address from the caller, either absolute or relative to that base. Protected calls pass the
 * token in an Authorization header, while login, OTP verification and device analytics send none.
 */
package com.evmero.cumulusai.retrofit

import com.evmero.cumulusai.retrofit.model.DeleteUserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.NewsResponse
import com.evmero.cumulusai.retrofit.model.ForceUpdate.GetForceUpdateModel
import com.evmero.cumulusai.retrofit.model.RecommendUsData
import com.evmero.cumulusai.retrofit.model.activities.ActivitiesResponse
import com.evmero.cumulusai.retrofit.model.devicedetails.DeviceDetailsRequest
import com.evmero.cumulusai.retrofit.model.devicedetails.DeviceDetailsResponse
import com.evmero.cumulusai.retrofit.model.edituseractivities.EditUserActivitiesRequest
import com.evmero.cumulusai.retrofit.model.edituseractivities.EditUserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.editusercustomactivities.EditUserCustomActivitiesRequest
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.jwt.JWTReponse
import com.evmero.cumulusai.retrofit.model.login.LoginRequest
import com.evmero.cumulusai.retrofit.model.login.LoginResponse
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActvitiesResponse
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActvitiesResponse
import com.evmero.cumulusai.retrofit.model.switchupdate.SwitchUpdateRequest
import com.evmero.cumulusai.retrofit.model.switchupdate.SwitchUpdateResponse
import com.evmero.cumulusai.retrofit.model.verifyotp.OTPVerifyRequest
import com.evmero.cumulusai.retrofit.model.verifyotp.OTPVerifyResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiInterface {

    // Retrofit interface for call the Retrofit services

    @GET
    fun getTopHeadlines(
        @Url url: String
    ): Call<NewsResponse>

    @POST("saveDeviceAnalytics")
    fun savedevicedetails(
        @Body requestBody: DeviceDetailsRequest?
    ): Call<DeviceDetailsResponse>

    @POST("login")
    fun getOtp(
        @Body requestBody: LoginRequest?
    ): Call<LoginResponse>

    /**
     * The full token URL comes from the caller, so this request can reach a server other than the
     * base URL.
     */
    @GET
    fun getJWToken(
        @Url url: String
    ): Call<JWTReponse>

    @POST("verifyOTP")
    fun verifyOtp(
        @Body requestBody: OTPVerifyRequest?
    ): Call<OTPVerifyResponse>

    @POST("saveUserActivities")
    fun saveUserActivities(
        @Header("Authorization") jwToken: String?,
        @Body requestBody: SaveUserActivitiesRequest?
    ): Call<SaveUserActvitiesResponse>



    @POST("saveUserCustomActivities")
    fun saveUserCustomActivities(
        @Header("Authorization") jwToken: String?,
        @Body requestBody: SaveUserCustomActivitiesRequest?
    ): Call<SaveUserCustomActvitiesResponse>

    @POST("editUserActivities")
    fun editUserActivities(
        @Header("Authorization") jwToken: String?,
        @Body requestBody: EditUserActivitiesRequest?
    ): Call<EditUserActivitiesResponse>




    /**
     * The answer is parsed into the same model that editUserActivities uses.
     */
    @POST("editUserCustomActivities")
    fun editUserCustomActivities(
        @Header("Authorization") jwToken: String?,
        @Body requestBody: EditUserCustomActivitiesRequest?
    ): Call<EditUserActivitiesResponse>


    /**
     * Posts to editGroupSwitchStatus even though the method is named switchUpdate.
     */
    @POST("editGroupSwitchStatus")
    fun switchUpdate(
        @Header("Authorization") jwToken: String?,
        @Body requestBody: SwitchUpdateRequest?
    ): Call<SwitchUpdateResponse>



    /**
     * Any query parameters must already be in the URL the caller passes, since this method adds
     * none.
     */
    @GET
    fun getActivitis(
        @Header("Authorization") jwToken: String?,
        @Url url: String
    ): Call<ActivitiesResponse>


    @GET
    fun getActivitisByUserID(
        @Header("Authorization") jwToken: String?,
        @Url url: String,
    ): Call<UserActivitiesResponse>

    /**
     * Shares its response model with the other delete calls; which records are removed depends
     * only on the URL the caller builds.
     */
    @DELETE
    fun deleteUserActivities(
        @Header("Authorization") jwToken: String?,
        @Url url: String
    ): Call<DeleteUserActivitiesResponse>

    @DELETE
    fun deleteUserActivitiesByUserID(
        @Header("Authorization") jwToken: String?,
        @Url url: String
    ): Call<DeleteUserActivitiesResponse>

    /**
     * Unlike the other delete calls, this one sends no Authorization header.
     */
    @DELETE
    fun deleteCustomActivitiesByUserID(
        @Url url: String
    ): Call<DeleteUserActivitiesResponse>


    /**
     * The answer is a bare JSON array parsed into an ArrayList, and a null platformType leaves the
     * query parameter out.
     */
    @GET("getAppsInfo")
    fun getRecommendsdata(
        @Query("platformType") platformType: String?
    ): Call<ArrayList<RecommendUsData>>


    /**
     * Fetches the update details for the given platform, parsed into GetForceUpdateModel; like
     * getRecommendsdata, it sends no token.
     */
    @GET("forceUpdateDetails")
    fun getForceUpdate(
        @Query("platformType") platformType: String?
    ): Call<GetForceUpdateModel>




}

/*
 * Shows the user's stored activity groups, both standard and custom rows read through
 * DatabaseHelper, in a RecyclerView, and when a row asks for cloud sync it signs the user in with
 * Google and pushes every stored row to the server. recyclerViewRefresh keeps rows that list
 * package names and puts switched-on rows ahead of switched-off ones. The sync path runs signIn,
 * onActivityResult, handleResult, updateUI, callLoginApi and then callJWTTokenAPI, which stores
 * the token and user id in the "pref" preferences and enqueues one save call per stored row. The
 * save answers count listSize down through saveAnswered, and once it reaches zero the server copy
 * of the user's activities is fetched, written back into the local tables and shown again. Every
 * network step is an enqueued Retrofit call, so each next step starts only from the previous
 * call's callback.
 */
package com.evmero.cumulusai.fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.evmero.cumulusai.R
import com.evmero.cumulusai.adapter.CumulusAIAppsAdapterNew
import com.evmero.cumulusai.database.AppsModel
import com.evmero.cumulusai.database.DatabaseHelper
import com.evmero.cumulusai.listeners.NoAppstextListener
import com.evmero.cumulusai.listeners.SwitchUpdateAppsRefreshListener
import com.evmero.cumulusai.retrofit.ApiClient
import com.evmero.cumulusai.retrofit.ApiInterface
import com.evmero.cumulusai.retrofit.model.activities.ActivitiesResponse
import com.evmero.cumulusai.retrofit.model.getuseractivities.UserActivitiesResponse
import com.evmero.cumulusai.retrofit.model.jwt.JWTReponse
import com.evmero.cumulusai.retrofit.model.login.LoginRequest
import com.evmero.cumulusai.retrofit.model.login.LoginResponse
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveuseractivities.SaveUserActvitiesResponse
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActivitiesRequest
import com.evmero.cumulusai.retrofit.model.saveusercustomactivities.SaveUserCustomActvitiesResponse
import com.evmero.cumulusai.service.MonitorService.Companion.getApplicationName
import com.evmero.cumulusai.utility.Utility
import com.evmero.cumulusai.utility.Utility.isNetworkAvailable
import com.evmero.cumulusai.utility.Utility.showServerDownPopup
import com.evmero.cumulusai.utility.Utility.showToast
import com.evmero.cumulusai.views.HomeActivity
import com.evmero.cumulusai.views.SelectActivitiesScreen.SaveUserActivityAppsListModel
import com.evmero.cumulusai.views.SelectActivitiesScreen.SaveUserActivitysListModel

import java.net.SocketTimeoutException
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Fragment whose lateinit fields are all assigned in onCreateView; recyclerViewRefresh and every
 * sync method read them, so none of them may run before onCreateView has.
 */
class CumulusAIFragmentNew : Fragment() {

    private lateinit var recyclerViewOverView: RecyclerView

    private lateinit var databaseHelper: DatabaseHelper
    /**
     * Backed by the private "pref" file; keys such as "fcmToken" and "appTimeLimitId" are only
     * read in this class, while "adminEmail", "jwToken", "userid" and "islogin" are written here.
     */
    lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor is reused for every write in this class, so a commit or apply here also flushes
     * any earlier puts still pending on it.
     */
    lateinit var editor: SharedPreferences.Editor
    var gso: GoogleSignInOptions? = null
    /**
     * Built in onCreateView; signIn dereferences it with !!, so it must not run before that.
     */
    var gsc: GoogleSignInClient? = null
    /**
     * Kept so that recyclerViewRefresh can ask the last adapter to refresh when the rebuilt list
     * comes out empty.
     */
    var adapter: CumulusAIAppsAdapterNew? = null
    /**
     * Handed to each adapter; with cloud sync set it starts signIn for the given row, which must
     * then be non-null, otherwise it only re-checks whether any rows exist and toggles the views.
     */
    lateinit var noAppstextListener: NoAppstextListener
    private var noAppsTxt: TextView? = null
    private var titleTxt: TextView? = null

    /**
     * Handed to each adapter so a switch change in a row rebuilds the whole list through
     * recyclerViewRefresh.
     */
    lateinit var switchUpdateAppsRefreshListener: SwitchUpdateAppsRefreshListener
    /**
     * Count of save calls still awaited after login. It is set to the number of stored standard
     * plus custom rows just before those calls are enqueued. Each save callback counts it down,
     * and the follow-up fetch runs only when it reaches zero.
     */
    var listSize = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_cumulusai_apps, container, false)

        recyclerViewOverView = view.findViewById(R.id.recyclerViewOverView)
        noAppsTxt = view.findViewById(R.id.noAppsTxt)
        titleTxt = view.findViewById(R.id.titleTxt)

        // Preferences and the editor are set up before the listeners and the first refresh, since
        // the sync callbacks write through this editor.
        sharedPreferences = requireContext().getSharedPreferences("pref", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        databaseHelper = DatabaseHelper(requireContext())


        // requestEmail is needed because updateUI reads the account's email and stores it as
        // adminEmail for the login request.
        gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        gsc = GoogleSignIn.getClient(requireContext(), gso!!)


        // Both listeners are assigned before recyclerViewRefresh below, because the adapter
        // constructor takes them and reading an unassigned lateinit field would throw.
        switchUpdateAppsRefreshListener = object : SwitchUpdateAppsRefreshListener {
            override fun switchUpdateAppsRefresh() {
                recyclerViewRefresh()
            }
        }
        noAppstextListener = object : NoAppstextListener {
            override fun noappsvalidationcheck(iscloudSync: Boolean, appInfo: AppsModel?) {
                if (iscloudSync) {
                    if (isNetworkAvailable(requireContext())) {
                        signIn(appInfo!!)
                    } else {
                        Toast.makeText(
                            requireContext(), getString(R.string.noNetwork),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } else {
                    // Unlike recyclerViewRefresh, this count does not drop rows whose package list
                    // is empty and does not rebuild the adapter; it only switches between the list
                    // and the no-apps text.
                    val appslist: List<AppsModel> =
                        databaseHelper.getCumulusAiAppsDataList(context!!)
                    val customAppsList: List<AppsModel> =
                        databaseHelper.getCumulusAiCustomAppsDataList(context!!)
                    // Merge the two lists
                    val combinedList = appslist + customAppsList

                    if (combinedList.isNotEmpty()) {
                        recyclerViewOverView.visibility = View.VISIBLE
                        noAppsTxt?.visibility = View.GONE
                        titleTxt?.visibility = View.VISIBLE
                    } else {
                        recyclerViewOverView.visibility = View.GONE
                        noAppsTxt?.visibility = View.VISIBLE
                        titleTxt?.visibility = View.GONE
                    }
                }
            }
        }

        // onResume also calls recyclerViewRefresh, so on first display the list is built twice.
        recyclerViewRefresh()

        return view
    }

    override fun onResume() {
        super.onResume()
        recyclerViewRefresh()
    }

    /**
     * Reads both tables, drops rows with no package names, groups the rest into on and off lists,
     * and either installs a new adapter or refreshes the old one. Example: stored rows A(on),
     * B(off), C(on) give onList [A, C] and offList [B]; after reversing, the shown order is C, A,
     * B.
     */
    fun recyclerViewRefresh() {
        val appslist: List<AppsModel> = databaseHelper.getCumulusAiAppsDataList(requireContext())
        val customAppsList: List<AppsModel> =
            databaseHelper.getCumulusAiCustomAppsDataList(requireContext())
        // Merge the two lists
        val combinedList = appslist + customAppsList


        val onList = mutableListOf<AppsModel>()
        val offList = mutableListOf<AppsModel>()

        for (appsmodel in combinedList) {
            Log.e("sfdsadfad", "cumulusai" + appsmodel.systemPref)
            // TextUtils.split returns an empty array for an empty string, so a row whose
            // packageNamesList is "" is left out of both groups and is not shown.
            val packageNamesArray = TextUtils.split(
                appsmodel.packageNamesList, ","
            ).toList()
            val packageNamesList = ArrayList(packageNamesArray)

            if (packageNamesList.isNotEmpty()) {
                // Only the value 1 counts as switched on; any other value puts the row in the off
                // group.
                if (appsmodel.activitySwitch == 1) {
                    onList.add(appsmodel)
                } else {
                    offList.add(appsmodel)
                }
            }
        }

        // Each group is reversed on its own, so the on rows stay ahead of the off rows while the
        // order the database returned is flipped within each group.
        Collections.reverse(onList)
        Collections.reverse(offList)

        val combinedLists = onList + offList

        if (combinedLists.isNotEmpty()) {
            recyclerViewOverView.visibility = View.VISIBLE
            noAppsTxt?.visibility = View.GONE
            titleTxt?.visibility = View.VISIBLE
        } else {
            recyclerViewOverView.visibility = View.GONE
            noAppsTxt?.visibility = View.VISIBLE
            titleTxt?.visibility = View.GONE
        }

        // A new LinearLayoutManager is set on every refresh, replacing the previous one.
        recyclerViewOverView.setLayoutManager(LinearLayoutManager(requireContext()))

        // A fresh adapter is created for every non-empty list; when the list is empty the previous
        // adapter, if there is one, is only asked to refresh, and the RecyclerView is hidden
        // anyway.
        if (combinedLists.isNotEmpty()) {
            val adapter = CumulusAIAppsAdapterNew(
                combinedLists, requireContext(),
                noAppstextListener, switchUpdateAppsRefreshListener
            )
            this.adapter = adapter
            recyclerViewOverView.setAdapter(adapter)
        } else {
            adapter?.refreshAdapter()
        }
    }

    // Signs out first so the account chooser is shown, then starts Google sign-in
    fun signIn(addItemModel: AppsModel) {
        Utility.showProgressDialog(requireContext(), "Please wait...")
        // Sign-out completes asynchronously; the progress dialog is dismissed in both branches
        // before either the chooser opens or the failure toast shows.
        gsc!!.signOut().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Sign-out successful, now start the sign-in intent
                Utility.dismissProgressDialog(requireContext())
                val signInIntent = gsc!!.signInIntent
                // Request code 1000 is the value onActivityResult checks before it reads a sign-in
                // result.
                startActivityForResult(signInIntent, 1000)
            } else {
                // Sign-out failed, handle the error accordingly
                Utility.dismissProgressDialog(requireContext())
                Toast.makeText(
                    requireContext(),
                    "Sign-out failed. Please try again.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000) {
            // getResult throws ApiException when sign-in failed or was cancelled; the exception is
            // only printed, so handleResult runs only for a successful result and reads it a
            // second time.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                task.getResult(ApiException::class.java)
                handleResult(task)
            } catch (e: ApiException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A null account does nothing. commit writes adminEmail synchronously, so callLoginApi reads
     * the new email back from preferences rather than an older value.
     */
    fun updateUI(acct: GoogleSignInAccount?) {
        if (acct != null) {
            val email = acct.email
            editor.putString("adminEmail", email)
            editor.commit()
            callLoginApi()
        }
    }

    private fun handleResult(completedTask: Task<GoogleSignInAccount?>) {
        try {
            // Any ApiException here is dropped silently, with no message shown to the user.
            val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)
            if (account != null) {
                updateUI(account)
            }
        } catch (e: ApiException) {
        }
    }

    //Call Jwt Token Api
    fun callJWTTokenAPI(responseData: LoginResponse?) {
        try {
            // The device's ANDROID_ID is sent as the deviceUniqueId query parameter, the same
            // value callLoginApi sends.
            val deviceUniqueId = Settings.Secure.getString(
                requireContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
            )
            val retrofit: Retrofit = ApiClient.getotpClient()!!
            val api: ApiInterface = retrofit.create<ApiInterface>(ApiInterface::class.java)
            val url = "createJWTToken?deviceUniqueId=" + deviceUniqueId
            val call: Call<JWTReponse> = api.getJWToken(url)
            call.enqueue(object : Callback<JWTReponse> {
                override fun onResponse(call: Call<JWTReponse>, response: Response<JWTReponse>) {
                    try {
                        val jwtResponse: JWTReponse? = response.body()
                        // A null body or data throws here; the catch below dismisses the dialog
                        // and shows the generic error toast, so no saves are enqueued.
                        val jwtData = jwtResponse!!.data
                        // The token is stored with its "Bearer " prefix, and every later call
                        // passes the stored text unchanged as its jwToken argument.
                        editor.putString("jwToken", "Bearer $jwtData")
                        editor.commit()

                        // An empty token gives the error toast. A login response whose status is
                        // not true stores nothing further and only dismisses the dialog.
                        if (jwtData!!.isNotEmpty()) {
                            if (responseData!!.status == true) {
                                editor.putBoolean("islogin", true)
                                editor.putString("userid", responseData.data!!.userId.toString())
                                editor.apply()

                                val appslist =
                                    databaseHelper.getCumulusAiAppsDataList(context!!)
                                val customAppsList =
                                    databaseHelper.getCumulusAiCustomAppsDataList(context!!)
                                // listSize holds the full total before any save is enqueued. When
                                // both tables are empty it stays 0, no save is sent, saveAnswered
                                // never runs and so no follow-up fetch starts.
                                listSize = appslist.size + customAppsList.size

                                for (appsModel in appslist) {
                                    // A missing timestamp, switch status or system preference
                                    // inside a save builder throws here; the catch below ends the
                                    // loop, so rows after it are not sent and listSize keeps
                                    // counting them.
                                    callSaveUserActivitiesApi(appsModel)
                                }
                                for (appsModel in customAppsList) {
                                    callSaveUserCustomActivitiesApi(appsModel)
                                }

                                // The success toast appears once the saves are enqueued, before
                                // any of them has been answered.
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.login_success), Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            showToast(
                                requireContext(),
                                resources.getString(R.string.somethingwentWrong)
                            )
                        }
                        // The dialog closes here, without waiting for the save calls.
                        Utility.dismissProgressDialog(requireContext())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Utility.dismissProgressDialog(context)
                        context?.let { showToast(it, it.getString(R.string.somethingwentWrong)) }
                    }
                }

                // A failed token call only closes the dialog; no message is shown.
                override fun onFailure(call: Call<JWTReponse>, t: Throwable) {
                    Utility.dismissProgressDialog(context)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // call Login otp  Api
    private fun callLoginApi() {
        // This dialog stays open through the token call; callJWTTokenAPI or the error branches
        // below dismiss it.
        Utility.showProgressDialog(requireContext(), "Please wait...")
        val deviceUniqueId: String = Settings.Secure.getString(
            requireContext().getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        // A missing fcmToken falls back to an empty string; adminEmail was committed by updateUI
        // just before this call.
        val fcmToken = sharedPreferences.getString("fcmToken", "")
        val requestData = LoginRequest(
            sharedPreferences.getString("adminEmail", null).toString(),
            fcmToken.toString(),
            deviceUniqueId, "true"
        )
        val retrofit: Retrofit = ApiClient.getotpClient()!!
        val api: ApiInterface = retrofit.create<ApiInterface>(ApiInterface::class.java)
        val call: Call<LoginResponse> = api.getOtp(requestData)
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                try {
                    val loginOtpResponse: LoginResponse? = response.body()
                    // Success needs both status true and statusCode 200 in the body; statusCode
                    // 502 or 504 gives the server-down popup, and any other value gives the error
                    // toast. A null body throws and lands in the catch.
                    if (loginOtpResponse!!.status == true &&
                        loginOtpResponse.statusCode == 200
                    ) {
                        callJWTTokenAPI(loginOtpResponse)
                    } else if (loginOtpResponse.statusCode == 502 || loginOtpResponse.statusCode == 504) {
                        Utility.dismissProgressDialog(requireContext())
                        showServerDownPopup(requireContext())
                    } else {
                        Utility.dismissProgressDialog(requireContext())
                        Toast.makeText(
                            requireContext(),
                            resources.getString(
                                R.string.somethingwentWrong
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Utility.dismissProgressDialog(context)
                    context?.let { showToast(it, it.getString(R.string.somethingwentWrong)) }
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                // A timeout shows the server-down popup; any other failure a generic error.
                Utility.dismissProgressDialog(context)
                if (t is SocketTimeoutException) {
                    context?.let { showServerDownPopup(it) }
                } else {
                    context?.let { showToast(it, it.getString(R.string.somethingwentWrong)) }
                }
            }
        })
    }

    /**
     * Splits on commas, trims each piece and drops duplicates while keeping first-seen order.
     * Example: "a, b,a" gives {a, b}; an empty input gives a set holding one empty string.
     */
    fun convertCommaSeparatedStringToSet(input: String): Set<String> {
        return input.split(",").map { it.trim() }.toSet()
    }

    /**
     * One save the server took. The follow-up fetch runs once, when listSize reaches exactly zero.
     * With 2 standard and 1 custom row it starts at 3, so the check fires only when the decrements
     * bring it to 0.
     */
    private fun saveAnswered() {
        listSize--
        if (listSize == 0) {
            // The catalogue fetch runs only when the local activity table is empty, while the
            // user-activities fetch always runs; both are enqueued together and may answer in
            // either order.
            if (databaseHelper.getUserActivitiesDataList().isEmpty()) {
                callActivitiesApi()
            }
            callActivitiesbyUserIdApi()
        }
    }

    /**
     * Builds one request for a custom row: one activity entry per distinct id and one app entry
     * per package, then sends it with the stored token; only an answer with data counts toward
     * listSize.
     */
    private fun callSaveUserCustomActivitiesApi(appInfoCustomDataItem: AppsModel) {
        val userId = sharedPreferences.getString("userid", "")
        val activityTime = appInfoCustomDataItem.activityTime

        // Example: activityId "[3, 7]" splits into "[3" and "7]", and stripping the brackets gives
        // ids "3" and "7".
        val activitiesIDsSet =
            convertCommaSeparatedStringToSet(appInfoCustomDataItem.activityId)
        val activitiesList: ArrayList<SaveUserActivitysListModel>? = ArrayList()
        val activitiesIDList = activitiesIDsSet.toList()
        for ((index, rawId) in activitiesIDList.withIndex()) {
            // Every entry carries the row's whole name and description text with brackets
            // stripped; only the id differs between entries.
            val activityName =
                appInfoCustomDataItem.activityNames.replace("[", "").replace("]", "")
            val activityDesc =
                appInfoCustomDataItem.activityDesc.replace("[", "").replace("]", "")
            val activityId = rawId.replace("[", "").replace("]", "")
            // The timestamp is looked up by the row's userActivityIds, so every entry of one row
            // gets the same value; a null result throws at the !! below.
            val timeStamp = databaseHelper.getTimeStampCustomActivityRow(
                appInfoCustomDataItem.userActivityIds
            )
            // Custom entries always send "false" as their system preference.
            val systempref = "false"
            val model =
                SaveUserActivitysListModel(
                    activityName,
                    activityDesc,
                    activityId,
                    timeStamp!!,
                    systempref
                )
            activitiesList?.add(model)
        }
        val selectedAppslist =
            convertCommaSeparatedStringToSet(appInfoCustomDataItem.packageNamesList)

        val appsList: ArrayList<SaveUserActivityAppsListModel>? = ArrayList()
        for (app in selectedAppslist) {
            val packageName = app.replace("[", "").replace("]", "")
            // Each package name is sent with the application name looked up for it on this device.
            val applicationName =
                getApplicationName(requireContext(), app.replace("[", "").replace("]", ""))
            val model = SaveUserActivityAppsListModel(packageName, applicationName)
            appsList?.add(model)
        }
        val switchStatus = databaseHelper.getSwitchStatusCustomTableRow(
            appInfoCustomDataItem.userActivityIds
        )
        // A stored switch value of 1 is sent as "true"; any other value is sent as "false".
        val status = if (switchStatus!! == 1) "true" else "false"

        val requestBody = SaveUserCustomActivitiesRequest(
            userId.toString(),
            status,
            activityTime,
            appsList!!,
            activitiesList!!
        )
        val jwToken = sharedPreferences.getString("jwToken", "")
        val retrofit: Retrofit = ApiClient.getotpClient()!!
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call: Call<SaveUserCustomActvitiesResponse> =
            apiInterface.saveUserCustomActivities(jwToken, requestBody)
        call.enqueue(object : Callback<SaveUserCustomActvitiesResponse> {
            override fun onResponse(
                call: Call<SaveUserCustomActvitiesResponse>,
                response: Response<SaveUserCustomActvitiesResponse>
            ) {
                try {
                    val responseCustomBody = response.body()
                    // A save the server did not take is not counted, so the follow-up fetch cannot
                    // replace its unsaved row.
                    if (responseCustomBody?.data == null) return
                    saveAnswered()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // A transport failure only closes the dialog and does not count down listSize, so the
            // follow-up fetch keeps waiting on this save as it does on a refused one.
            override fun onFailure(call: Call<SaveUserCustomActvitiesResponse>, t: Throwable) {
                Utility.dismissProgressDialog(context)
            }
        })
    }

    /**
     * Builds and sends one request for a standard row, with one activity entry per non-empty name.
     * On an answer with data, the stored row is updated with the server's userActivitiesId and
     * HomeActivity is opened.
     */
    private fun callSaveUserActivitiesApi(appInfoData: AppsModel) {
        val userId = sharedPreferences.getString("userid", "")
        val appTimer = appInfoData.activityTime

        val activitiesIDsSet = Utility.convertCommaSeparatedStringToSet(appInfoData.activityId)
        val activitiesNAMESSet =
            Utility.convertCommaSeparatedStringToSet(appInfoData.activityNames)
        val activitiesDESCTEMP = Utility.convertCommaSeparatedStringToSet(
            appInfoData.activityDesc
        )

        val activitiesDESC: Set<String> = activitiesDESCTEMP.map {
            it.ifEmpty { "" }
        }.toSet()

        Log.e("callSaveUserActivitiesApi", "activitiesIDsSet: $activitiesDESC")

        val activitiesList: ArrayList<SaveUserActivitysListModel>? = ArrayList()
        // Entries are keyed by name, not by the stored ids; a name missing from the local activity
        // catalogue is sent with the row's own data, and a known name is sent with the catalogue's
        // id, name and description.
        for ((index, name) in activitiesNAMESSet.withIndex()) {
            if (name.isNotEmpty()) {
                if (!databaseHelper.isRecordExistsUserActivityList(name)
                ) {
                    // Descriptions are trimmed and deduplicated, and the first non-blank one in
                    // iteration order is used for every unknown name in this row. Example:
                    // descriptions "" and " Reading " give "Reading".
                    val activitiesDESCSet = activitiesDESC.map {
                        it.trim()
                    }.toSet()

                    // find returns null when every description is blank, and an empty text is then
                    // sent.
                    val desc = activitiesDESCSet.find { it.isNotBlank() }.orEmpty()
                    val activityName = name
                    val activityDesc = desc
                    val activityId = "12"
                    val timeStamp = databaseHelper.getTimeStampUserActivityRow(
                        appInfoData.userActivityIds
                    )
                    val systemPref = databaseHelper.getsystemPrefStatusRow(
                        appInfoData.userActivityIds
                    )
                    val model =
                        SaveUserActivitysListModel(
                            activityName,
                            activityDesc,
                            activityId,
                            timeStamp!!,
                            systemPref!!
                        )
                    activitiesList?.add(model)
                } else {
                    // The lookup's text form, with brackets stripped, becomes the sent id, and the
                    // same unstripped text keys the name and description lookups. A null id throws
                    // at the !! below.
                    val activityIdList =
                        databaseHelper.getIdByActivityName(name.trim())
                    val activityName =
                        databaseHelper.getActivityNameById(activityIdList.toString())
                            ?.replace("[", "")?.replace("]", "")
                    val activityDesc =
                        databaseHelper.getActivityDescById(activityIdList.toString())
                            ?.replace("[", "")?.replace("]", "")
                    val activityId = activityIdList!!.replace("[", "").replace("]", "")
                    val timeStamp = databaseHelper.getTimeStampUserActivityRow(
                        appInfoData.userActivityIds
                    )
                    val systemPref = databaseHelper.getsystemPrefStatusRow(
                        appInfoData.userActivityIds
                    )
                    val model =
                        SaveUserActivitysListModel(
                            activityName.toString(), activityDesc.toString(), activityId,
                            timeStamp!!, systemPref!!
                        )
                    activitiesList?.add(model)
                }
            }
        }

        val selectedAppslist =
            Utility.convertCommaSeparatedStringToSet(appInfoData.packageNamesList)

        val appsList: ArrayList<SaveUserActivityAppsListModel>? = ArrayList()
        for (app in selectedAppslist) {
            val packageName = app.replace("[", "").replace("]", "")
            val applicationName =
                getApplicationName(requireContext(), app.replace("[", "").replace("]", ""))
            val model = SaveUserActivityAppsListModel(packageName, applicationName)
            appsList?.add(model)
        }

        // A missing switch status throws here, inside the token callback's catch, before this
        // row's request is sent.
        val switchStatus = databaseHelper.getSwitchStatusRow(
            appInfoData.userActivityIds
        )!!

        val systempref = databaseHelper.getsystemPrefStatusRow(
            appInfoData.userActivityIds
        )
        val status = if (switchStatus == 1) "true" else "false"

        val requestBody =
            SaveUserActivitiesRequest(
                userId.toString(), status, appTimer.toString(), appsList!!, activitiesList!!,
                systempref!!
            )
        val jwToken = sharedPreferences.getString("jwToken", "")
        val retrofit: Retrofit = ApiClient.getotpClient()!!
        val apiInterface = retrofit.create(ApiInterface::class.java)
        val call: Call<SaveUserActvitiesResponse> = apiInterface.saveUserActivities(jwToken, requestBody)
        Log.e("requestBody", "::${requestBody}")
        call.enqueue(object : Callback<SaveUserActvitiesResponse> {
            override fun onResponse(
                call: Call<SaveUserActvitiesResponse>,
                response: Response<SaveUserActvitiesResponse>
            ) {
                try {
                    val responsemodel = response.body()
                    // userActivityIds must parse as an Int; otherwise the NumberFormatException is
                    // caught below and saveAnswered is skipped.
                    if (databaseHelper.isRecordExistscumulusAIAppsList(appInfoData.userActivityIds.toString().toInt())
                    ) {
                        // A set's text form is "[a, b]", so stripping the brackets stores "a, b".
                        // Example: {com.x, com.y} is stored as "com.x, com.y".
                        val packageName =
                            selectedAppslist.toString().replace("[", "").replace("]", "")
                        val activityName =
                            activitiesNAMESSet.toString().replace("[", "").replace("]", "")
                        val activityId = activitiesIDsSet.toString().replace("[", "").replace("]", "")
                        val activityTimer = appTimer.toString()
                        val id = appInfoData.userActivityIds
                        // A missing body or data throws here, so a save the server did not answer
                        // with data is not counted, the same rule the custom saves follow.
                        val userActivitiesId = responsemodel!!.data!!.userActivitiesId

                        // The row keeps its local id and is updated with the server's
                        // userActivitiesId and the system preference read before the call.
                        databaseHelper.cumulusAIAppsListRowUpdateUserActivityIDData(
                            packageName, activityName, activityId, activityTimer,
                            id, 0, 1, 1, 1, userActivitiesId!!, systempref
                        )

                        // Every successful standard save whose row still exists opens
                        // HomeActivity; one already on top takes the intent instead of another.
                        val intenthome = Intent(requireContext(), HomeActivity::class.java)
                        intenthome.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intenthome)
                        requireActivity().overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left
                        )
                    }
                    // Counted down like the custom saves; a save left unanswered keeps the
                    // follow-up fetch from replacing its unsaved row.
                    saveAnswered()
                } catch (e: Exception) {
                    e.printStackTrace()
                    context?.let { showToast(it, it.getString(R.string.somethingwentWrong)) }
                }
            }

            // As with custom saves, a transport failure closes the dialog and is not counted.
            override fun onFailure(call: Call<SaveUserActvitiesResponse>, t: Throwable) {
                Utility.dismissProgressDialog(context)
            }
        })
    }

    //Call Activities List Api
    private fun callActivitiesApi() {
        val jwToken = sharedPreferences.getString("jwToken", "")
        val retrofit: Retrofit = ApiClient.getotpClient()!!
        val api: ApiInterface = retrofit.create(ApiInterface::class.java)
        // The relative path is resolved against the base URL of the client that
        // ApiClient.getotpClient returns.
        val url = "getActivities"
        val call: Call<ActivitiesResponse> = api.getActivitis(jwToken, url)
        call.enqueue(object : Callback<ActivitiesResponse> {
            override fun onResponse(
                call: Call<ActivitiesResponse>,
                response: Response<ActivitiesResponse>
            ) {
                try {
                    val userActivitiesResponse: ActivitiesResponse? = response.body()
                    // A null body throws here, and the catch only prints it; the local catalogue
                    // is then left unchanged.
                    val userActivitiesList = response.body()!!.data

                    // The local catalogue is replaced only when it is empty or its size differs
                    // from the server's, so equal sizes keep the local rows even if their contents
                    // differ. Example: 5 local and 6 from the server clears the table and inserts
                    // all 6.
                    if ((databaseHelper.getUserActivitiesDataList().isEmpty() ||
                                databaseHelper.getUserActivitiesDataList().size != userActivitiesResponse!!.data!!.size)
                    ) {
                        databaseHelper.clearUserActivitiesListTable()
                        // An empty server list still clears the table when sizes differ; for
                        // example, 3 local rows and 0 from the server leave the table empty.
                        if (userActivitiesList != null && userActivitiesList.size > 0) {
                            for (appInfoItem in userActivitiesList) {
                                databaseHelper.insertUserActivitiesData(
                                    appInfoItem.activityName.toString(),
                                    appInfoItem.activitiesLkpId.toString(),
                                    appInfoItem.description.toString(),
                                    ""
                                )
                            }
                        }
                    }
                    val activitiesList = databaseHelper.getUserActivitiesDataList()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Only a timeout closes the dialog and shows the server-down popup; other failures
            // pass silently.
            override fun onFailure(call: Call<ActivitiesResponse>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Utility.dismissProgressDialog(context)
                    context?.let { showServerDownPopup(it) }
                }
            }
        })
    }

    //Call Activities List  by useid Api
    private fun callActivitiesbyUserIdApi() {
        val userId = sharedPreferences.getString("userid", "")
        val jwToken = sharedPreferences.getString("jwToken", "")
        val retrofit: Retrofit = ApiClient.getotpClient()!!
        val api: ApiInterface =
            retrofit.create(ApiInterface::class.java)
        val url = "getUserActivities?userId=$userId"
        val call: Call<UserActivitiesResponse> = api.getActivitisByUserID(jwToken, url)
        call.enqueue(object :
            Callback<UserActivitiesResponse> {
            override fun onResponse(
                call: Call<UserActivitiesResponse>,
                response: Response<UserActivitiesResponse>
            ) {
                try {
                    val userActivitiesResponse: UserActivitiesResponse? = response.body()
                    val userActivitiesResponseData = userActivitiesResponse?.data

                    if (userActivitiesResponseData != null) {
                        val userActivitiesList = userActivitiesResponseData.userActivitiesList
                        val customActivitiesList = userActivitiesResponseData.customActivities

                        if (userActivitiesList != null || customActivitiesList != null) {
                            // The custom table is cleared whenever the server sends a custom list,
                            // so an empty list leaves it empty.
                            if (customActivitiesList != null) {
                                databaseHelper.clearCumulusAICustomAppsListTable()

                                for (customActivity in customActivitiesList) {
                                    val packageNamesSet = mutableSetOf<String>()
                                    // A null applist or activitiesList throws, ending this handler
                                    // before recyclerViewRefresh runs; rows inserted before that
                                    // point stay in the table.
                                    customActivity.applist!!.forEach { app ->
                                        packageNamesSet.add(app.packageName)
                                    }
                                    val activitiesIDsSet = mutableSetOf<String>()
                                    val activitiesNAMESSet = mutableSetOf<String>()
                                    val activitiesDESCSet = mutableSetOf<String>()
                                    var activitiesCreatedDate = ""
                                    // Ids, names and descriptions are collected as sets, and the
                                    // created date kept is the last activity's.
                                    customActivity.activitiesList!!.forEach { activity ->
                                        activitiesIDsSet.add(activity.activityId)
                                        activitiesNAMESSet.add(activity.activityName)
                                        activitiesDESCSet.add(activity.activityDescription)
                                        activitiesCreatedDate = activity.activityCreatedDate.toString()
                                    }
                                    // A null date becomes the text "null" through toString, and
                                    // that is replaced by the current date-time; standard rows
                                    // below skip this step and keep "null".
                                    if (activitiesCreatedDate == "null") {
                                        activitiesCreatedDate = Utility.getDateTime().toString()
                                    }
                                    // The switch is off only when the value's text is exactly
                                    // "false"; true, or a null value shown as "null", both give
                                    // on.
                                    val switchValue =
                                        customActivity.groupSwitchStatus.toString() != "false"
                                    // Every inserted row gets the same appTimeLimitId from
                                    // preferences, 0 when none is stored.
                                    val timeLimitId = sharedPreferences.getInt("appTimeLimitId", 0)
                                    // Stripping brackets from a set's text gives a comma-and-space
                                    // list; any bracket inside a value is removed as well.
                                    val packageNamesList =
                                        packageNamesSet.toString().replace("[", "").replace("]", "")
                                    val activitiesNamesList =
                                        activitiesNAMESSet.toString().replace("[", "").replace("]", "")
                                    val activitiesDescriptionsList =
                                        activitiesDESCSet.toString().replace("[", "").replace("]", "")
                                    val activitiesIdsList =
                                        activitiesIDsSet.toString().replace("[", "").replace("]", "")
                                    databaseHelper.insertCumulusAiCustomAppsData(
                                        packageNamesList,
                                        activitiesNamesList,
                                        activitiesDescriptionsList,
                                        activitiesIdsList,
                                        customActivity.timeLimit!!,
                                        customActivity.userCustomActivitiesId!!,
                                        timeLimitId,
                                        if (switchValue) 1 else 0,
                                        1,
                                        1,
                                        activitiesCreatedDate,
                                        "false"
                                    )
                                }
                            }

                            if (userActivitiesList != null) {
                                databaseHelper.clearCumulusAIAppsListTable()

                                for (userActivity in userActivitiesList) {
                                    // A null system preference from the server is stored as
                                    // "false".
                                    val systempref = userActivity.systemPref ?: "false"
                                    val packageNamesSet = mutableSetOf<String>()
                                    userActivity.applist!!.forEach { app ->
                                        packageNamesSet.add(app.packageName)
                                    }
                                    val activitiesIDsSet = mutableSetOf<String>()
                                    val activitiesNAMESSet = mutableSetOf<String>()
                                    var activitiesCreatedDate = ""
                                    userActivity.activitiesList!!.forEach { activity ->
                                        activitiesIDsSet.add(activity.activityId)
                                        activitiesNAMESSet.add(activity.activityName)
                                        activitiesCreatedDate = activity.activityCreatedDate.toString()
                                    }
                                    val switchValue =
                                        userActivity.groupSwitchStatus.toString() != "false"
                                    val timeLimitId = sharedPreferences.getInt("appTimeLimitId", 0)
                                    val packageNamesList =
                                        packageNamesSet.toString().replace("[", "").replace("]", "")
                                    val activitiesNamesList =
                                        activitiesNAMESSet.toString().replace("[", "").replace("]", "")
                                    val activitiesIdsList =
                                        activitiesIDsSet.toString().replace("[", "").replace("]", "")
                                    // Standard rows are inserted with an empty description, unlike
                                    // custom rows.
                                    databaseHelper.insertCumulusAiAppsData(
                                        packageNamesList,
                                        activitiesNamesList,
                                        "",
                                        activitiesIdsList,
                                        userActivity.timeLimit!!,
                                        userActivity.userActivitiesId!!,
                                        timeLimitId,
                                        if (switchValue) 1 else 0,
                                        1,
                                        1,
                                        activitiesCreatedDate, systempref
                                    )
                                }
                            }
                        } else {
                            // Both tables are cleared and the stored app and activity selections,
                            // including recentlyOpenApps, are reset to empty sets and zeros.
                            databaseHelper.clearCumulusAIAppsListTable()
                            databaseHelper.clearCumulusAICustomAppsListTable()
                            val selectedAppsList: MutableSet<String> = HashSet()
                            val recentlyOpenedAppsList: MutableSet<String> = HashSet()
                            val selectedActivitiesName: MutableSet<String> = HashSet()
                            val selectedActivitiesID: MutableSet<String> = HashSet()
                            editor.putStringSet("selectedApps", selectedAppsList)
                            editor.putStringSet("recentlyOpenApps", recentlyOpenedAppsList)
                            editor.putStringSet("selectedActivitiesNAMES", selectedActivitiesName)
                            editor.putStringSet("selectedActivitiesIDs", selectedActivitiesID)
                            editor.putInt("appTimeLimitId", 0)
                            editor.putInt("userActivitiesIds", 0)
                            editor.putInt("appTimeLimitValue", 0)
                            editor.commit()
                        }
                    } else {
                        // With no data, only the preference keys are reset; the tables keep their
                        // rows and recentlyOpenApps is not touched.
                        val selectedApps: MutableSet<String> = LinkedHashSet()
                        val selectedActivitiesNAMES: MutableSet<String> =
                            LinkedHashSet()
                        val selectedActivitiesIDs: MutableSet<String> =
                            LinkedHashSet()
                        editor.putInt("appTimeLimitValue", 0)
                        editor.putInt("userActivitiesIds", 0)
                        editor.putInt("appTimeLimitId", 0)
                        editor.putStringSet("selectedApps", selectedApps)
                        editor.putStringSet("selectedActivitiesNAMES", selectedActivitiesNAMES)
                        editor.putStringSet("selectedActivitiesIDs", selectedActivitiesIDs)
                        editor.commit()
                    }

                    // If the fragment is no longer attached, requireContext throws here and the
                    // catch below only prints it.
                    recyclerViewRefresh()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // As with the catalogue call, only a timeout closes the dialog and shows the popup;
            // other failures pass silently.
            override fun onFailure(call: Call<UserActivitiesResponse>, t: Throwable) {
                if (t is SocketTimeoutException) {
                    Utility.dismissProgressDialog(context)
                    context?.let { showServerDownPopup(it) }
                }
            }
        })
    }

}

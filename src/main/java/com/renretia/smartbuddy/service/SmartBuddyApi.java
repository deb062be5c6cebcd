/*
 * Declares the backend's REST endpoints as a Retrofit interface returning RxJava Observables. Each
 * method wraps its model in Response so that callers such as BaseApiRequest can read the HTTP
 * status and headers as well as the body. Except for uploadToUrl, each call takes the session
 * token as an X-Token header argument and sends a version header. Relative paths resolve against
 * the Retrofit base URL, and the {childId} and {type} segments are filled from the @Path
 * arguments.
 */
package com.renretia.smartbuddy.service;

import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.ChildInformationRequest;
import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.ChildOTPResponse;
import com.renretia.smartbuddy.model.ChildProfile;
import com.renretia.smartbuddy.model.EmptyModel;
import com.renretia.smartbuddy.model.OtpSession;
import com.renretia.smartbuddy.model.SessionToken;
import com.renretia.smartbuddy.model.SuccessResponse;
import com.renretia.smartbuddy.model.SyncRecord;
import com.renretia.smartbuddy.model.child.ChildStatsResult;
import com.renretia.smartbuddy.model.child.allowance.AllowanceInfo;
import com.renretia.smartbuddy.model.child.goal.GoalAchievement;
import com.renretia.smartbuddy.model.child.goal.GoalLogoList;
import com.renretia.smartbuddy.model.child.goal.GoalNotice;
import com.renretia.smartbuddy.model.child.goal.GoalReference;
import com.renretia.smartbuddy.model.child.goal.GoalRequest;
import com.renretia.smartbuddy.model.child.goal.GoalsAchievedData;
import com.renretia.smartbuddy.model.child.goal.GoalsAchievedPage;
import com.renretia.smartbuddy.model.child.profile.ChildAccountSettings;
import com.renretia.smartbuddy.model.child.profile.ChildDevice;
import com.renretia.smartbuddy.model.child.savings.SavingsSummary;
import com.renretia.smartbuddy.model.child.spending.SpendingHistoryResponse;
import com.renretia.smartbuddy.model.child.spending.SpendingSummary;
import com.renretia.smartbuddy.model.child.stamp.PagedResponse;
import com.renretia.smartbuddy.model.child.stamp.StampMonthResponse;
import com.renretia.smartbuddy.model.child.watch.SummaryResponse;
import com.renretia.smartbuddy.model.child.watch.SyncBatch;
import com.renretia.smartbuddy.model.child.watch.SyncStatus;
import com.renretia.smartbuddy.model.child.watch.WatchSetting;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateStatsResponse;
import com.renretia.smartbuddy.model.child.watch.health.HeartRateSync;
import com.renretia.smartbuddy.model.child.watch.health.UploadFileList;
import com.renretia.smartbuddy.model.user.AccountRequest;
import com.renretia.smartbuddy.model.user.CheckPasswordResponse;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.model.user.NotificationToggleRequest;
import com.renretia.smartbuddy.model.user.feed.ExcludedIds;
import com.renretia.smartbuddy.model.user.feed.FeedBadge;
import com.renretia.smartbuddy.model.user.notification.NotificationBadge;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface SmartBuddyApi {

    /**
     * Only this call and the two child updates below add the fixed pkcs header beside version; the
     * converter set on Retrofit serializes the request body.
     */
    @Headers({"version: ", "pkcs: 20"})
    @POST("child/add")
    Observable<Response<ChildInformationResponse>> addChild(@Header("X-Token") String authorization, @Body ChildInformationRequest request);

    /**
     * Retrofit binds arguments by annotation, not by position, so childId may come before the
     * token here but after it elsewhere; the reply is a SyncRecord.
     */
    @Headers({"version: ", "pkcs: 20"})
    @POST("child/{childId}/accountlogin/update")
    Observable<Response<SyncRecord>> updateChildAccountLogin(@Path("childId") int childId, @Header("X-Token") String authorization, @Body ChildAccountSettings request);

    /**
     * Same shape as the account-login update, with a ChildProfile body and a SyncRecord reply.
     */
    @Headers({"version: ", "pkcs: 20"})
    @POST("child/{childId}/profile/update")
    Observable<Response<SyncRecord>> updateChildProfile(@Path("childId") int childId, @Header("X-Token") String authorization, @Body ChildProfile request);

    /**
     * No body is sent; the Cache-Control request header asks any cache along the way not to answer
     * from a stored copy.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @POST("user/password/extend")
    Observable<Response<SessionToken>> extendPassword(@Header("X-Token") String authorization);

    /**
     * Reads the current goal as GoalsAchievedData; the no-cache header matters here because GET
     * replies are otherwise cacheable.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/goal/current")
    Observable<Response<GoalsAchievedData>> getCurrentGoal(@Header("X-Token") String authorization, @Path("childId") int childId);

    /**
     * Declared as Object, the reply body is not mapped to a model class, so only its status and
     * headers carry typed meaning.
     */
    @Headers({"version: "})
    @POST("child/{childId}/allowance/update")
    Observable<Response<Object>> updateAllowance(@Header("X-Token") String authorization, @Path("childId") int childId, @Body AllowanceInfo request);

    /**
     * UploadFileResponse is written fully qualified because it is not imported, as is the
     * ChartResponse type used by the three chart calls.
     */
    @Headers({"version: "})
    @POST("child/{childId}/watch/hr/upload/request")
    Observable<Response<com.renretia.smartbuddy.model.child.watch.health.UploadFileResponse>> requestHeartRateUpload(@Header("X-Token") String authorization, @Path("childId") int childId, @Body UploadFileList request);

    /**
     * Heart-rate sync and general watch sync both answer with a SyncStatus, each posting its own
     * batch type.
     */
    @Headers({"version: "})
    @POST("child/{childId}/watch/hr/newsync")
    Observable<Response<SyncStatus>> syncHeartRateData(@Header("X-Token") String authorization, @Path("childId") int childId, @Body HeartRateSync request);

    @Headers({"version: "})
    @POST("child/{childId}/watch/sync")
    Observable<Response<SyncStatus>> syncWatchData(@Header("X-Token") String authorization, @Path("childId") int childId, @Body SyncBatch request);

    /**
     * The setting posted here is the same type that getWatchSetting returns, and the reply body is
     * left untyped.
     */
    @Headers({"version: "})
    @POST("child/{childId}/watch/setting")
    Observable<Response<Object>> updateWatchSetting(@Header("X-Token") String authorization, @Path("childId") int childId, @Body WatchSetting request);

    /**
     * Sends an EmptyModel as the body, whereas deleteCurrentGoal posts with no body at all.
     */
    @Headers({"version: "})
    @POST("child/{childId}/profile/delete")
    Observable<Response<SuccessResponse>> deleteChildProfile(@Header("X-Token") String authorization, @Path("childId") int childId, @Body EmptyModel request);

    /**
     * Toggles notifications for one child and answers with a SuccessResponse, as the profile
     * deletion does.
     */
    @Headers({"version: "})
    @POST("child/{childId}/profile/notification/toggle")
    Observable<Response<SuccessResponse>> toggleChildNotification(@Header("X-Token") String authorization, @Path("childId") int childId, @Body NotificationToggleRequest request);

    /**
     * allowChildPayment and setAutoTransfer share the AccountRequest body and the SyncRecord
     * reply, and differ only in the path.
     */
    @Headers({"version: "})
    @POST("child/{childId}/account/allowpayment")
    Observable<Response<SyncRecord>> allowChildPayment(@Header("X-Token") String authorization, @Path("childId") int childId, @Body AccountRequest request);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/stats")
    Observable<Response<ChildStatsResult>> getChildStats(@Header("X-Token") String authorization, @Path("childId") int childId, @Query("filter") String filter, @Query("today") String today);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/health/{type}")
    Observable<Response<com.renretia.smartbuddy.model.child.watch.ChartResponse>> getHealthChart(@Header("X-Token") String authorization, @Path("childId") int childId, @Path("type") String type, @QueryMap Map<String, Object> options);

    /**
     * Uses the same options-map convention as the chart calls but returns a SummaryResponse.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/health/dashboard")
    Observable<Response<SummaryResponse>> getHealthDashboard(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    /**
     * verifyChildOtp and resendChildOtp both post an OtpSession; resend replies with the same
     * ChildInformationResponse type as addChild.
     */
    @Headers({"version: "})
    @POST("child/otp/verify")
    Observable<Response<ChildOTPResponse>> verifyChildOtp(@Header("X-Token") String authorization, @Body OtpSession request);

    /**
     * The GoalRequest body comes before the path argument here; updateCurrentGoal posts the same
     * type to the current goal.
     */
    @Headers({"version: "})
    @POST("child/{childId}/goal/add")
    Observable<Response<GoalNotice>> addGoal(@Header("X-Token") String authorization, @Body GoalRequest request, @Path("childId") int childId);

    @Headers({"version: "})
    @POST("child/{childId}/goal/complete")
    Observable<Response<GoalAchievement>> completeGoal(@Header("X-Token") String authorization, @Body GoalReference request, @Path("childId") int childId);

    @Headers({"version: "})
    @POST("user/feed/seenall")
    Observable<Response<Object>> markAllFeedSeen(@Header("X-Token") String authorization, @Body ExcludedIds request);

    @Headers({"version: "})
    @POST("user/device/update")
    Observable<Response<CheckPasswordResponse>> updateDevice(@Header("X-Token") String authorization, @Body LoginRequest request);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET
    Observable<Response<GoalsAchievedPage>> fetchGoalByUrl(@Header("X-Token") String authorization, @Url String url);

    /**
     * The HashMap body is serialized as given, and the raw ResponseBody is returned unconverted;
     * OkHttp expects such a body to be closed after reading.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @POST("user/password/forcechange")
    Observable<Response<ResponseBody>> forceChangePassword(@Header("X-Token") String authorization, @Body HashMap<String, String> request);

    /**
     * Carries no X-Token, version or Cache-Control header: the raw RequestBody is sent by PUT
     * as-is to whatever url the caller passes.
     */
    @PUT
    Observable<Response<ResponseBody>> uploadToUrl(@Url String url, @Body RequestBody requestBody);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/goal/icons")
    Observable<Response<GoalLogoList>> getGoalIcons(@Header("X-Token") String authorization);

    /**
     * Deleting the current goal replies with a GoalNotice, the same type as adding or updating
     * one.
     */
    @Headers({"version: "})
    @POST("child/{childId}/goal/current/delete")
    Observable<Response<GoalNotice>> deleteCurrentGoal(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: "})
    @POST("child/{childId}/account/autotransfer")
    Observable<Response<SyncRecord>> setAutoTransfer(@Header("X-Token") String authorization, @Path("childId") int childId, @Body AccountRequest request);

    /**
     * The savings and spending charts share the health chart's ChartResponse type and options map.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/savings")
    Observable<Response<com.renretia.smartbuddy.model.child.watch.ChartResponse>> getSavingsChart(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    @Headers({"version: "})
    @POST("child/otp/resend")
    Observable<Response<ChildInformationResponse>> resendChildOtp(@Header("X-Token") String authorization, @Body OtpSession request);

    @Headers({"version: "})
    @POST("child/{childId}/goal/current/update")
    Observable<Response<GoalNotice>> updateCurrentGoal(@Header("X-Token") String authorization, @Body GoalRequest request, @Path("childId") int childId);

    /**
     * As with fetchGoalByUrl, the caller passes the full url, and the reply is parsed as a
     * SpendingHistoryResponse.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET
    Observable<Response<SpendingHistoryResponse>> fetchSpendingByUrl(@Header("X-Token") String authorization, @Url String url);

    @Headers({"version: "})
    @POST("user/feed/seen")
    Observable<Response<Object>> markFeedSeen(@Header("X-Token") String authorization, @Body HashMap<String, Object> request);

    /**
     * The converter resolves the generic PagedResponse to PagedResponse<ChildDevice> from the
     * method's return type.
     */
    @Headers({"version: "})
    @GET("user/children/wearable/list")
    Observable<Response<PagedResponse<ChildDevice>>> getWearableList(@Header("X-Token") String authorization);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/profile")
    Observable<Response<Child>> getChildProfile(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/savings/summarize")
    Observable<Response<SavingsSummary>> getSavingsSummary(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    @Headers({"version: "})
    @GET
    Observable<Response<StampMonthResponse>> fetchStampMonthByUrl(@Header("X-Token") String authorization, @Url String url);

    /**
     * The feed count sends no Cache-Control header, while getUnseenNotificationCount does.
     */
    @Headers({"version: "})
    @GET("user/feed/unseen/count")
    Observable<Response<FeedBadge>> getUnseenFeedCount(@Header("X-Token") String authorization);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/allowance")
    Observable<Response<AllowanceInfo>> getAllowance(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/spending")
    Observable<Response<com.renretia.smartbuddy.model.child.watch.ChartResponse>> getSpendingChart(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("user/notification/unseen/count")
    Observable<Response<NotificationBadge>> getUnseenNotificationCount(@Header("X-Token") String authorization);

    @Headers({"version: "})
    @GET("child/{childId}/stamp/list/month")
    Observable<Response<StampMonthResponse>> getStampList(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/spending/summarize")
    Observable<Response<SpendingSummary>> getSpendingSummary(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    /**
     * Retrieves the WatchSetting with extra query options; this GET, unlike most of the others,
     * has no no-cache header.
     */
    @Headers({"version: "})
    @GET("child/{childId}/watch/setting/retrieve")
    Observable<Response<WatchSetting>> getWatchSetting(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    /**
     * The heart-rate dashboard follows the chart convention, with the child id in the path and the
     * options map as query parameters.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/hr/dashboard")
    Observable<Response<HeartRateStatsResponse>> getHeartRateDashboard(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);
}

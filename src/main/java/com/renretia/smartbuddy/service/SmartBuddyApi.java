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

import io.reactivex.g_2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ab;
import okhttp3.ad;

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

/**
 * Retrofit service for the backend. Authenticated calls pass the session token in the X-Token
 * header. Most endpoints also send a fixed "version" header whose value is empty.
 */
public interface SmartBuddyApi {

    /**
     * The child-management writes also send a fixed "pkcs: 20" header, unlike the other endpoints.
     */
    @Headers({"version: ", "pkcs: 20"})
    @POST("child/add")
    g_2<Response<ChildInformationResponse>> addChild(@Header("X-Token") String authorization, @Body ChildInformationRequest request);

    @Headers({"version: ", "pkcs: 20"})
    @POST("child/{childId}/accountlogin/update")
    g_2<Response<SyncRecord>> updateChildAccountLogin(@Path("childId") int childId, @Header("X-Token") String authorization, @Body ChildAccountSettings request);

    @Headers({"version: ", "pkcs: 20"})
    @POST("child/{childId}/profile/update")
    g_2<Response<SyncRecord>> updateChildProfile(@Path("childId") int childId, @Header("X-Token") String authorization, @Body ChildProfile request);

    /**
     * The no-cache header keeps an OkHttp cache from serving a stale response; reads and
     * token-sensitive calls carry it so the data is always fresh.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @POST("user/password/extend")
    g_2<Response<SessionToken>> extendPassword(@Header("X-Token") String authorization);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/goal/current")
    g_2<Response<GoalsAchievedData>> getCurrentGoal(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: "})
    @POST("child/{childId}/allowance/update")
    g_2<Response<Object>> updateAllowance(@Header("X-Token") String authorization, @Path("childId") int childId, @Body AllowanceInfo request);

    /**
     * This is the first step of a heart-rate upload. It asks for upload targets, and the files
     * then go out through uploadToUrl.
     */
    @Headers({"version: "})
    @POST("child/{childId}/watch/hr/upload/request")
    g_2<Response<com.renretia.smartbuddy.model.child.watch.health.UploadFileResponse>> requestHeartRateUpload(@Header("X-Token") String authorization, @Path("childId") int childId, @Body UploadFileList request);

    @Headers({"version: "})
    @POST("child/{childId}/watch/hr/newsync")
    g_2<Response<SyncStatus>> syncHeartRateData(@Header("X-Token") String authorization, @Path("childId") int childId, @Body HeartRateSync request);

    @Headers({"version: "})
    @POST("child/{childId}/watch/sync")
    g_2<Response<SyncStatus>> syncWatchData(@Header("X-Token") String authorization, @Path("childId") int childId, @Body SyncBatch request);

    @Headers({"version: "})
    @POST("child/{childId}/watch/setting")
    g_2<Response<Object>> updateWatchSetting(@Header("X-Token") String authorization, @Path("childId") int childId, @Body WatchSetting request);

    @Headers({"version: "})
    @POST("child/{childId}/profile/delete")
    g_2<Response<SuccessResponse>> deleteChildProfile(@Header("X-Token") String authorization, @Path("childId") int childId, @Body EmptyModel request);

    @Headers({"version: "})
    @POST("child/{childId}/profile/notification/toggle")
    g_2<Response<SuccessResponse>> toggleChildNotification(@Header("X-Token") String authorization, @Path("childId") int childId, @Body NotificationToggleRequest request);

    @Headers({"version: "})
    @POST("child/{childId}/account/allowpayment")
    g_2<Response<SyncRecord>> allowChildPayment(@Header("X-Token") String authorization, @Path("childId") int childId, @Body AccountRequest request);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/stats")
    g_2<Response<ChildStatsResult>> getChildStats(@Header("X-Token") String authorization, @Path("childId") int childId, @Query("filter") String filter, @Query("today") String today);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/health/{type}")
    g_2<Response<com.renretia.smartbuddy.model.child.watch.ChartResponse>> getHealthChart(@Header("X-Token") String authorization, @Path("childId") int childId, @Path("type") String type, @QueryMap Map<String, Object> options);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/health/dashboard")
    g_2<Response<SummaryResponse>> getHealthDashboard(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    @Headers({"version: "})
    @POST("child/otp/verify")
    g_2<Response<ChildOTPResponse>> verifyChildOtp(@Header("X-Token") String authorization, @Body OtpSession request);

    /**
     * The body comes before the path argument here, unlike most other methods; Retrofit binds by
     * annotation, so the order does not change the request.
     */
    @Headers({"version: "})
    @POST("child/{childId}/goal/add")
    g_2<Response<GoalNotice>> addGoal(@Header("X-Token") String authorization, @Body GoalRequest request, @Path("childId") int childId);

    @Headers({"version: "})
    @POST("child/{childId}/goal/complete")
    g_2<Response<GoalAchievement>> completeGoal(@Header("X-Token") String authorization, @Body GoalReference request, @Path("childId") int childId);

    @Headers({"version: "})
    @POST("user/feed/seenall")
    g_2<Response<Object>> markAllFeedSeen(@Header("X-Token") String authorization, @Body ExcludedIds request);

    @Headers({"version: "})
    @POST("user/device/update")
    g_2<Response<CheckPasswordResponse>> updateDevice(@Header("X-Token") String authorization, @Body LoginRequest request);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET
    g_2<Response<GoalsAchievedPage>> fetchGoalByUrl(@Header("X-Token") String authorization, @Url String url);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @POST("user/password/forcechange")
    g_2<Response<ad>> forceChangePassword(@Header("X-Token") String authorization, @Body HashMap<String, String> request);

    /**
     * This has no X-Token or version header, since the upload URL is supplied by the server. It
     * returns the raw response body.
     */
    @PUT
    g_2<Response<ad>> uploadToUrl(@Url String url, @Body ab requestBody);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/goal/icons")
    g_2<Response<GoalLogoList>> getGoalIcons(@Header("X-Token") String authorization);

    @Headers({"version: "})
    @POST("child/{childId}/goal/current/delete")
    g_2<Response<GoalNotice>> deleteCurrentGoal(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: "})
    @POST("child/{childId}/account/autotransfer")
    g_2<Response<SyncRecord>> setAutoTransfer(@Header("X-Token") String authorization, @Path("childId") int childId, @Body AccountRequest request);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/savings")
    g_2<Response<com.renretia.smartbuddy.model.child.watch.ChartResponse>> getSavingsChart(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    @Headers({"version: "})
    @POST("child/otp/resend")
    g_2<Response<ChildInformationResponse>> resendChildOtp(@Header("X-Token") String authorization, @Body OtpSession request);

    @Headers({"version: "})
    @POST("child/{childId}/goal/current/update")
    g_2<Response<GoalNotice>> updateCurrentGoal(@Header("X-Token") String authorization, @Body GoalRequest request, @Path("childId") int childId);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET
    g_2<Response<SpendingHistoryResponse>> fetchSpendingByUrl(@Header("X-Token") String authorization, @Url String url);

    @Headers({"version: "})
    @POST("user/feed/seen")
    g_2<Response<Object>> markFeedSeen(@Header("X-Token") String authorization, @Body HashMap<String, Object> request);

    /**
     * The wearable list comes back as a PagedResponse, though no paging options are passed here.
     */
    @Headers({"version: "})
    @GET("user/children/wearable/list")
    g_2<Response<PagedResponse<ChildDevice>>> getWearableList(@Header("X-Token") String authorization);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/profile")
    g_2<Response<Child>> getChildProfile(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/savings/summarize")
    g_2<Response<SavingsSummary>> getSavingsSummary(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    @Headers({"version: "})
    @GET
    g_2<Response<StampMonthResponse>> fetchStampMonthByUrl(@Header("X-Token") String authorization, @Url String url);

    @Headers({"version: "})
    @GET("user/feed/unseen/count")
    g_2<Response<FeedBadge>> getUnseenFeedCount(@Header("X-Token") String authorization);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/allowance")
    g_2<Response<AllowanceInfo>> getAllowance(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/spending")
    g_2<Response<com.renretia.smartbuddy.model.child.watch.ChartResponse>> getSpendingChart(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    /**
     * Both unseen-count endpoints bypass caching; the feed count at 513 does not.
     */
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("user/notification/unseen/count")
    g_2<Response<NotificationBadge>> getUnseenNotificationCount(@Header("X-Token") String authorization);

    @Headers({"version: "})
    @GET("child/{childId}/stamp/list/month")
    g_2<Response<StampMonthResponse>> getStampList(@Header("X-Token") String authorization, @Path("childId") int childId);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/spending/summarize")
    g_2<Response<SpendingSummary>> getSpendingSummary(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    /**
     * This is a GET with options, while updateWatchSetting POSTs the same WatchSetting model.
     */
    @Headers({"version: "})
    @GET("child/{childId}/watch/setting/retrieve")
    g_2<Response<WatchSetting>> getWatchSetting(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);

    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    @GET("child/{childId}/chart/hr/dashboard")
    g_2<Response<HeartRateStatsResponse>> getHeartRateDashboard(@Header("X-Token") String authorization, @Path("childId") int childId, @QueryMap Map<String, Object> options);
}

/*
 * Declares the backend endpoints as one Retrofit interface that ApiClientFactory.createService
 * turns into a client, with JSON bodies converted by Gson and each call returned as an RxJava2
 * Observable. Every method sends a version header, and most also take a session token that goes
 * out as the X-Token header. Four @Url methods follow links given at run time instead of a fixed
 * path. Because results are wrapped in retrofit2.Response, HTTP error statuses arrive as normal
 * emissions and only transport or conversion failures reach onError, so callers must check
 * isSuccessful or the code.
 */
package com.renretia.smartbuddy.service;

import com.renretia.smartbuddy.model.ChildInformationResponse;
import com.renretia.smartbuddy.model.ChildOTPResponse;
import com.renretia.smartbuddy.model.user.RegisterRequest;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoRequest;
import com.renretia.smartbuddy.model.user.adding.AdditionalChildInfoResponse;
import com.renretia.smartbuddy.model.user.ActivationRequest;
import com.renretia.smartbuddy.model.user.EmailChangeResponse;
import com.renretia.smartbuddy.model.user.PasswordChangeRequest;
import com.renretia.smartbuddy.model.user.CheckPasswordResponse;
import com.renretia.smartbuddy.model.user.ClaimAccountRequest;
import com.renretia.smartbuddy.model.user.EmailVerifyRequest;
import com.renretia.smartbuddy.model.user.CodeResponse;
import com.renretia.smartbuddy.model.user.EmailCodeRequest;
import com.renretia.smartbuddy.model.user.ActivateRequest;
import com.renretia.smartbuddy.model.user.LinkAccountRequest;
import com.renretia.smartbuddy.model.user.LoginRequest;
import com.renretia.smartbuddy.model.user.LoginResponse;
import com.renretia.smartbuddy.model.user.RegisterResponse;
import com.renretia.smartbuddy.model.user.ChangeEmailRequest;
import com.renretia.smartbuddy.model.user.UsernameRequest;
import com.renretia.smartbuddy.model.user.SystemVersionsResponse;
import com.renretia.smartbuddy.model.user.UserResponse;
import com.renretia.smartbuddy.model.user.SocialLinkRequest;
import com.renretia.smartbuddy.model.user.account.DeleteAccountResponse;
import com.renretia.smartbuddy.model.user.account.VerifyDeleteRequest;
import com.renretia.smartbuddy.model.user.feed.FeedBadge;
import com.renretia.smartbuddy.model.user.feed.FeedIds;
import com.renretia.smartbuddy.model.user.feed.FeedPage;
import com.renretia.smartbuddy.model.user.firmware.DeviceInfo;
import com.renretia.smartbuddy.model.user.firmware.DownloadInfo;
import com.renretia.smartbuddy.model.user.firmware.FirmwareUpdate;
import com.renretia.smartbuddy.model.user.link.LinkInfo;
import com.renretia.smartbuddy.model.user.notification.NotificationBadge;
import com.renretia.smartbuddy.model.user.notification.NotificationPage;
import com.renretia.smartbuddy.model.child.watch.DeviceModelConfig;
import com.renretia.smartbuddy.model.EmptyModel;
import com.renretia.smartbuddy.model.OtpSession;
import com.renretia.smartbuddy.model.RsaPublicKey;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.model.ChildrenResponse;
import com.renretia.smartbuddy.model.SchoolsResponse;
import com.renretia.smartbuddy.model.SocialLinks;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Each subscription to a returned Observable sends a new request, and with the synchronous RxJava2
 * adapter that the factory installs, it runs on the subscribing thread, so callers pick a
 * scheduler. Retrofit leaves out an X-Token header whose value is null, so a missing token gives a
 * request without that header rather than an exception.
 */
public interface SmartBuddyApi2 {

    @POST("user/register")
    @Headers({"version: ", "phone: Android", "pkcs: 20"})
    Observable<Response<RegisterResponse>> registerUser(@Body RegisterRequest request);

    @POST("user/account/activate")
    @Headers({"version: "})
    Observable<Response<UserResponse>> activateAccount(@Body ActivationRequest request);

    @POST("user/password/forgot")
    @Headers({"version: "})
    Observable<Response<CodeResponse>> requestPasswordReset(@Body EmailCodeRequest request);

    /**
     * Takes no token, as do registration, activation, password reset, login and the help and
     * version lookups, so it can be called without a session. The Cache-Control header asks any
     * HTTP cache on the way to revalidate rather than serve a stored key.
     */
    @POST("system/getpublickey")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<RsaPublicKey>> getPublicKey(@Body ActivateRequest request);

    /**
     * With Response<Object>, Gson builds the JSON into generic maps, lists, strings, Double
     * numbers and booleans instead of a model class, and the body is null for 204 or 205 replies.
     */
    @POST("user/account/registration/link")
    @Headers({"version: ", "phone: Android"})
    Observable<Response<Object>> linkAccountRegistration(@Body LinkAccountRequest request);

    @POST("user/login")
    @Headers({"version: ", "phone: Android", "pkcs: 20"})
    Observable<Response<LoginResponse>> login(@Body LoginRequest request);

    // System configuration (requires token)
    @GET("system/configuration")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<AppConfig>> getConfiguration(@Header("X-Token") String token);

    /**
     * The int uid is written into the path as text, so uid 42 requests user/42/children resolved
     * against the base URL.
     */
    @GET("user/{uid}/children")
    @Headers({"version: ", "pkcs: 20", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<ChildrenResponse>> getChildren(@Header("X-Token") String token, @Path("uid") int uid);

    /**
     * Requires an EmptyModel body even though it carries no fields, because Gson must have an
     * object to serialize; resendDeleteCode takes the same token and EmptyModel pair.
     */
    @POST("user/account/delete")
    @Headers({"version: "})
    Observable<Response<DeleteAccountResponse>> deleteAccount(@Header("X-Token") String token, @Body EmptyModel request);

    @POST("user/account/verifydelete")
    @Headers({"version: "})
    Observable<Response<UserResponse>> verifyAccountDeletion(@Header("X-Token") String token, @Body VerifyDeleteRequest request);

    /**
     * Takes uid first and token second, the reverse of the other token-taking methods here, so
     * positional callers must keep this order.
     */
    @GET("user/{uid}/profile")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<UserProfile>> getUserProfile(@Path("uid") int uid, @Header("X-Token") String token);

    @POST("feed/list")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<FeedPage>> getFeedList(@Header("X-Token") String token, @Body FeedIds feedIds);

    @POST("wearable/firmware/checkupdate")
    @Headers({"version: "})
    Observable<Response<FirmwareUpdate>> checkFirmwareUpdate(@Header("X-Token") String token, @Body DeviceInfo deviceInfo);

    @POST("user/password/change")
    @Headers({"version: ", "pkcs: 20"})
    Observable<Response<Object>> changePassword(@Header("X-Token") String token, @Body PasswordChangeRequest request);

    @POST("user/account/claim/request")
    @Headers({"version: "})
    Observable<Response<Object>> requestAccountClaim(@Header("X-Token") String token, @Body ClaimAccountRequest request);

    @POST("user/account/email/verifysetemail")
    @Headers({"version: "})
    Observable<Response<UserResponse>> verifySetEmail(@Header("X-Token") String token, @Body EmailVerifyRequest request);

    @POST("user/account/social/profile/link")
    @Headers({"version: ", "phone: Android"})
    Observable<Response<Object>> linkSocialProfile(@Header("X-Token") String token, @Body SocialLinkRequest request);

    @POST("user/security/checkpassword")
    @Headers({"version: ", "pkcs: 20"})
    Observable<Response<CheckPasswordResponse>> checkPassword(@Header("X-Token") String token, @Body LoginRequest request);

    @POST("user/account/email/set")
    @Headers({"version: "})
    Observable<Response<UserResponse>> setEmail(@Header("X-Token") String token, @Body ChangeEmailRequest request);

    @POST("user/profile/username/update")
    @Headers({"version: "})
    Observable<Response<UserResponse>> updateUsername(@Header("X-Token") String token, @Body UsernameRequest request);

    @GET
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<FeedPage>> fetchFeedPageByUrl(@Url String url, @Header("X-Token") String token);

    /**
     * childId is a String, while uid and notificationId are ints; Retrofit percent-encodes it into
     * the path, so a slash inside it does not start a new path segment.
     */
    @POST("child/{childId}/card/otp/verify")
    @Headers({"version: "})
    Observable<Response<ChildOTPResponse>> verifyChildOtp(@Header("X-Token") String token,
                                                                @Path("childId") String childId,
                                                                @Body OtpSession otpSession);

    @POST("child/{childId}/card/link")
    @Headers({"version: ", "phone: Android", "pkcs: 20"})
    Observable<Response<AdditionalChildInfoResponse>> linkChildCard(@Header("X-Token") String token,
                                                                @Path("childId") String childId,
                                                                @Body AdditionalChildInfoRequest request);

    @GET("system/help/userguide")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<LinkInfo>> getUserGuide();

    @POST("user/account/resendactivationcode")
    @Headers({"version: "})
    Observable<Response<UserResponse>> resendActivationCode(@Body ActivationRequest request);

    @POST("user/password/verify")
    @Headers({"version: "})
    Observable<Response<CodeResponse>> verifyPassword(@Body EmailCodeRequest request);

    @POST("user/logout")
    @Headers({"version: "})
    Observable<Response<Object>> logout(@Header("X-Token") String token);

    @POST("user/notification/{notificationId}/seen")
    @Headers({"version: "})
    Observable<Response<Object>> markNotificationSeen(@Header("X-Token") String token,
                                                @Path("notificationId") int notificationId);

    @POST("user/account/resenddelete")
    @Headers({"version: "})
    Observable<Response<DeleteAccountResponse>> resendDeleteCode(@Header("X-Token") String token, @Body EmptyModel emptyModel);

    @POST("user/account/email/verifychangeemail")
    @Headers({"version: "})
    Observable<Response<UserResponse>> verifyChangeEmail(@Header("X-Token") String token, @Body EmailVerifyRequest request);

    @POST("user/account/email/change")
    @Headers({"version: ", "pkcs: 20"})
    Observable<Response<EmailChangeResponse>> changeEmail(@Header("X-Token") String token, @Body ChangeEmailRequest request);

    @GET
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<NotificationPage>> fetchNotificationPageByUrl(@Url String url, @Header("X-Token") String token);

    @POST("child/{childId}/card/otp/resend")
    @Headers({"version: "})
    Observable<Response<ChildInformationResponse>> resendChildOtp(@Header("X-Token") String token,
                                                                @Path("childId") String childId,
                                                                @Body OtpSession otpSession);

    @POST("child/{childId}/card/unlink")
    @Headers({"version: "})
    Observable<Response<AdditionalChildInfoResponse>> unlinkChildCard(@Header("X-Token") String token,
                                                                  @Path("childId") String childId,
                                                                  @Body AdditionalChildInfoRequest request);

    @GET("system/help/termofuse")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<LinkInfo>> getTermsOfUse();

    @POST("user/token/extend")
    @Headers({"version: "})
    Observable<Response<com.renretia.smartbuddy.model.SessionToken>> extendToken(@Header("X-Token") String token);

    @POST("user/notification/{notificationId}/delete")
    @Headers({"version: "})
    Observable<Response<Object>> deleteNotification(@Header("X-Token") String token,
                                                @Path("notificationId") int notificationId);

    @POST("user/notification/delete")
    @Headers({"version: "})
    Observable<Response<Object>> deleteNotifications(@Header("X-Token") String token, @Query("mode") String mode);

    @GET("school/list")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<SchoolsResponse>> getSchoolList(@Header("X-Token") String token);

    @GET("system/mobile/versions")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<SystemVersionsResponse>> getSystemVersions();

    /**
     * The file name is URL-encoded into the query string, and the reply is parsed into a
     * DownloadInfo model rather than returned as file bytes.
     */
    @GET("wearable/firmware/download")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<DownloadInfo>> downloadFirmware(@Header("X-Token") String token, @Query("file") String fileName);

    /**
     * Unlike getUnseenNotificationCount, this sends no Cache-Control header.
     */
    @GET("user/feed/unseen/count")
    @Headers({"version: "})
    Observable<Response<FeedBadge>> getUnseenFeedCount(@Header("X-Token") String token);

    @GET
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<ResponseBody>> fetchRawByUrl(@Url String downloadUrl, @Header("X-Token") String token);

    @GET("user/notification/unseen/count")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<NotificationBadge>> getUnseenNotificationCount(@Header("X-Token") String token);

    @GET("system/help/community")
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<SocialLinks>> getCommunityHelp(@Header("X-Token") String token, @Query("mode") String mode);

    /**
     * Gson maps a top-level JSON array straight into an ArrayList of DeviceModelConfig, so a reply
     * whose top level is an object fails conversion and the Observable errors.
     */
    @GET("wearable/model/supports/list")
    @Headers({"version: "})
    Observable<Response<ArrayList<DeviceModelConfig>>> getSupportedWatchModels(@Header("X-Token") String token);

    /**
     * Sends the same request as fetchRawByUrl, with the token given first and the URL second.
     */
    @GET
    @Headers({"version: ", "Cache-Control: no-cache, must-revalidate, max-age=0"})
    Observable<Response<ResponseBody>> fetchRawByUrlWithToken(@Header("X-Token") String token, @Url String downloadUrl);
}

package com.zalrebex.project.core.services.impl;

import com.google.gson.reflect.TypeToken;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.HttpApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * The backend's sign-in operations. Each call blocks until the server answers; the trailing
 * boolean of each method is the caller's and does not change the request.
 */
public class ZangiHTTPServices {
    private static final ZangiHTTPServices instance = new ZangiHTTPServices();

    private ZangiHTTPServices() {
    }

    public static ZangiHTTPServices getInstance() {
        return instance;
    }

    /** Whether the number has an account: {registered, hasPassword, number, email}. */
    public ServiceResult<Map<String, Object>> checkNumber(String number, String countryCode, boolean flag) {
        return HttpApi.call(UrlConfigType.CHECK_NUMBER, new TypeToken<Map<String, Object>>() {
        }.getType(), "number", number, "countryCode", countryCode);
    }

    /** Sends the text as a paid SMS to the number; the body is "OK", or the message says why not. */
    public ServiceResult<String> sendSms(String number, String text, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.SEND_SMS, String.class, "to", number, "text", text);
    }

    /** Has the server send a PIN by SMS to the number; the body is the number. */
    public ServiceResult<String> verifyNumberNewSMS(String userId, String countryCode, String language, String regionCode, boolean flag) {
        return HttpApi.call(UrlConfigType.GET_VERIFY, String.class, "number", userId, "type", "sms",
                "countryCode", countryCode, "language", language, "regionCode", regionCode);
    }

    /** Signs in with the PIN the server sent; the body is the issued credential. */
    public ServiceResult<SignInResponse> requestSignIn(String username, String verifyCode, String deviceToken, String deviceName,
                                                       String platformVersion, String appVersion, String engineVersion, String language,
                                                       String platform, String pushToken, String countryCode, String regionCode, boolean flag) {
        return HttpApi.call(UrlConfigType.SET_VERIFY, SignInResponse.class, "number", username, "pin", verifyCode,
                "deviceToken", deviceToken, "deviceName", deviceName, "platformVersion", platformVersion,
                "appVersion", appVersion, "engineVersion", engineVersion, "language", language, "platform", platform,
                "pushToken", pushToken, "countryCode", countryCode, "regionCode", regionCode);
    }

    /** As checkNumber, for a number or else an e-mail. */
    public ServiceResult<Map<String, Object>> checkNumberV3(String number, String email, String countryCode) {
        return HttpApi.call(UrlConfigType.CHECK_NUMBER, new TypeToken<Map<String, Object>>() {
        }.getType(), "number", number, "email", email, "countryCode", countryCode);
    }

    /** Has the server call the number; the caller ID it rings from is the PIN (see setVerifyCall). */
    public ServiceResult<String> verifyNumberNewAudio(String userId, String language, String countryCode, String type, boolean flag) {
        return HttpApi.call(UrlConfigType.GET_VERIFY, String.class, "number", userId, "type", type,
                "countryCode", countryCode, "language", language);
    }

    /** Signs in with the number of the call the server rang the user from; the body is the issued credential. */
    public ServiceResult<SignInResponse> setVerifyCall(String username, String password, String verifyCode, boolean flag) {
        return HttpApi.call(UrlConfigType.SET_VERIFY_CALL, SignInResponse.class, "number", username, "pin", verifyCode);
    }

    /** Signs in with the number's sign-in password; the body is the issued credential. */
    public ServiceResult<SignInResponse> signInByPassword(String userName, String password, String deviceToken, String deviceName,
                                                          String platformVersion, String appVersion, String engineVersion,
                                                          String language, String platform, String pushToken, boolean flag) {
        return HttpApi.call(UrlConfigType.SIGN_IN_BY_PASSWORD, SignInResponse.class, "username", userName, "password", password,
                "deviceToken", deviceToken, "deviceName", deviceName, "platformVersion", platformVersion, "appVersion", appVersion,
                "engineVersion", engineVersion, "language", language, "platform", platform, "pushToken", pushToken);
    }

    /** Signs in with the e-mail's sign-in password; the body is the issued credential. */
    public ServiceResult<SignInResponse> signInByEmailPassword(String userEmail, String password, String deviceToken, String deviceName,
                                                               String platformVersion, String appVersion, String engineVersion,
                                                               String language, String platform, String pushToken, boolean flag) {
        return HttpApi.call(UrlConfigType.SIGN_IN_BY_EMAIL_PASSWORD, SignInResponse.class, "email", userEmail, "password", password,
                "deviceToken", deviceToken, "deviceName", deviceName, "platformVersion", platformVersion, "appVersion", appVersion,
                "engineVersion", engineVersion, "language", language, "platform", platform, "pushToken", pushToken);
    }

    /** Without a code, has the server send one to the e-mail (body the e-mail); with it, signs in (body the credential). */
    public ServiceResult<?> requestSignInByEmail(String regionCode, String deviceName, String platformVersion, String appVersion,
                                                 String platform, String deviceToken, String verifyCode, String email,
                                                 String engineVersion, String language, boolean flag) {
        return HttpApi.call(UrlConfigType.SIGN_IN_BY_EMAIL, verifyCode == null || verifyCode.isEmpty() ? String.class : SignInResponse.class,
                "email", email, "verifyCode", verifyCode, "regionCode", regionCode, "deviceName", deviceName,
                "platformVersion", platformVersion, "appVersion", appVersion, "platform", platform, "deviceToken", deviceToken,
                "engineVersion", engineVersion, "language", language);
    }

    /** The user's country as the server sees it: {"countryCode": ISO}. */
    public ServiceResult<Map<String, String>> getLocation(boolean flag) throws IOException {
        return HttpApi.call(UrlConfigType.LOCATION, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    /** Registers the engine version of the signed-in user with the given credential. */
    public ServiceResult<Boolean> registerLoginUser(String username, String password, String engineVersion) {
        return HttpApi.call(UrlConfigType.REGISTER_USER, Boolean.class, "username", username, "password", password, "engineVersion", engineVersion);
    }

    /** Sets the sign-in password of the signed-in user. */
    public ServiceResult<Boolean> setPassword(String password) {
        return HttpApi.callSignedIn(UrlConfigType.SET_PASSWORD, Boolean.class, "newPassword", password);
    }

    /** The user's balance: {balance, currency}. */
    public ServiceResult<Map<String, Object>> requestCreditData(boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.GET_USER_BALANCE, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    /** The user's payments: [{type, amount, party, time}]. */
    public ServiceResult<Object> requestPaidData(boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.GET_PAYMENT_HISTORY, Object.class);
    }

    public ServiceResult<Object> requestJoinService(String serviceInviteId, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.JOIN_SERVICES, Object.class, "serviceId", serviceInviteId);
    }

    public ServiceResult<Object> requestLiveService(String serviceId, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.LEAVE_SERVICES, Object.class, "serviceId", serviceId);
    }

    public ServiceResult<Object> requestGetJoinedServiceList(boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.GET_JOINED_SERVICES, Object.class);
    }

    public ServiceResult<Object> requestGetServicesByToken(String token, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.GET_SERVICES_BY_TOKEN, Object.class, "token", token);
    }

    /** The virtual network that the invitation token names. */
    public ServiceResult<VirtualNetwork> requestGetVirtualNetwork(String token, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.SIGN_IN_VN, VirtualNetwork.class, "token", token);
    }

    public ServiceResult<VirtualNetwork> requestJoinVirtualNetwork(String token, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.JOIN_NETWORK, VirtualNetwork.class, "token", token);
    }

    public ServiceResult<Boolean> requestLeaveVirtualNetwork(Long networkId, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.LEAVE_NETWORK, Boolean.class, "networkId", networkId);
    }

    /** The profile the user with this number saved: names and avatar hash; body null when none. */
    /** Which of the e-mails and numbers belong to users: one entry per number, then per e-mail. */
    public ServiceResult<java.util.List<com.zalrebex.zangi.core.model.http.ResultBody>> checkUserIsZangi(java.util.List<String> emails, java.util.List<String> numbers, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.CHECK_USER, TypeToken.getParameterized(java.util.List.class, com.zalrebex.zangi.core.model.http.ResultBody.class).getType(), "numbers", numbers, "emails", emails);
    }

    public ServiceResult<UserProfileObject> getUserProfile(String number, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.PROFILE_GET, UserProfileObject.class, "number", number);
    }

    /** Saves the user's own names and avatar hash; the body is true. */
    public ServiceResult<Boolean> editUserProfile(String firstName, String lastName, String img, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.PROFILE_EDIT, Boolean.class, "firstName", firstName, "lastName", lastName, "img", img);
    }

    /** The user's forwarding numbers. */
    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingNumberListByIso(boolean flag) throws IOException {
        return HttpApi.callSignedIn(UrlConfigType.GET_ROAMING_LIST_ISO, new TypeToken<Set<ZangiRoamingNumber>>() {
        }.getType());
    }

    /** Makes the country's number the active one; "" deactivates forwarding. */
    public ServiceResult<String> setActiveRoamingNumberByIso(String country, boolean flag) throws IOException {
        return HttpApi.callSignedIn(UrlConfigType.SET_ROAMING_ACTIVE_ISO, String.class, "country", country);
    }

    /** Adds the country's forwarding number, or replaces it. */
    public ServiceResult<String> editRoamingNumberByIso(String country, String number, boolean flag) throws IOException {
        return HttpApi.callSignedIn(UrlConfigType.EDIT_ROAMING_NUMBER_ISO, String.class, "country", country, "number", number);
    }

    public ServiceResult<String> deleteRoamingNumberByIso(String country, boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.DELETE_ROAMING_NUMBER_ISO, String.class, "country", country);
    }

    /** The user's free seconds, as a string. */
    public ServiceResult<String> getUserMining(boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.GET_USER_MINING, String.class);
    }

    /** Rating the app: the first time adds free minutes. */
    public ServiceResult<Boolean> rateUserPromotions(boolean flag) {
        return HttpApi.callSignedIn(UrlConfigType.RATE_USER, Boolean.class);
    }

    /** Blocks ("block"), unblocks ("unblock") or only reads ("get") numbers; the body is the blocked numbers. */
    public ServiceResult<java.util.List<String>> getBlockContactsList(java.util.List<String> numbers, String action, boolean flag) throws IOException {
        return HttpApi.callSignedIn(UrlConfigType.BLOCK_CONTACTS, TypeToken.getParameterized(java.util.List.class, String.class).getType(), "numbers", numbers, "action", action);
    }

    /** Has the server check a Google Play purchase; the body is whether it is paid. */
    public ServiceResult<Boolean> validatePurchase(String packageName, String productId, String token, String amount, String currency) {
        return HttpApi.callSignedIn(UrlConfigType.ANDROID_PURCHASES, Boolean.class, "packageName", packageName, "productId", productId,
                "token", token, "amount", amount, "currency", currency);
    }

    /** The bytes at the address, or null when they can't be read. */
    public byte[] downloadImage(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

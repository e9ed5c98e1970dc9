/*
 * Declares the sign-in and account requests of the backend as calls that return nothing: each
 * answer reaches the caller only through an IRegistrationRequestsCallBack, which hears
 * onPreExecute before the request goes out and onPostExecute with the server's ServiceResult, or
 * null when the request failed. Many of these requests have blocking counterparts with matching
 * fields in ZangiHTTPServices.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack;

/** The sign-in requests to the backend, each answered to its callback on the main thread. */
public interface IHttpRegistrationService {
    boolean start();

    boolean stop();

    String generateCharNumericPassword();

    /**
     * ZangiHTTPServices.checkNumber sends the same number and country code; its body is
     * {registered, hasPassword, number, email}.
     */
    void checkNumber(String number, String countryCode, IRegistrationRequestsCallBack callBack);

    /**
     * Takes a number or else an e-mail, as ZangiHTTPServices.checkNumberV3 does for the same
     * request.
     */
    void checkNumberV3(String number, String email, String countryCode, IRegistrationRequestsCallBack callBack);

    /**
     * Its parameters are those of setVerify without the password; the boxed Boolean isAutoAudio
     * can be null, while isDev cannot.
     */
    void checkPinCode(String username, String verifyCode, String device_token, String deviceName, String platformVersion,
                      String appVersion, String engineVersion, String language, String platform, String osVersion,
                      String pushToken, Boolean isAutoAudio, String deviceId, String countryCode, String regionCode,
                      boolean isDev, IRegistrationRequestsCallBack callBack);

    void getLocation(IRegistrationRequestsCallBack callBack);

    /**
     * isAudioPin is the caller's only choice of delivery; ZangiHTTPServices has an SMS form
     * (verifyNumberNewSMS) and a call form (verifyNumberNewAudio) of this request.
     */
    void getVerify(String userId, String countryCode, String language, String regionCode, boolean isAudioPin,
                   IRegistrationRequestsCallBack callBack);

    void joinService(String serviceInviteId, IRegistrationRequestsCallBack callBack);

    /**
     * networkId is a boxed Long, so a caller can pass null.
     */
    void leaveVirtualNetwork(Long networkId, IRegistrationRequestsCallBack callBack);

    void liveService(String serviceId, String serviceName, IRegistrationRequestsCallBack callBack);

    /**
     * Takes both a user name and an e-mail; ZangiHTTPServices has separate password sign-ins for a
     * number and for an e-mail.
     */
    void loginUserByPassword(String userName, String userEmail, String password, String deviceToken, String deviceName,
                             String platformVersion, String appVersion, String engineVersion, String language,
                             String platform, String pushToken, IRegistrationRequestsCallBack callBack);

    /**
     * In ZangiHTTPServices the same request serves two steps: with an empty verifyCode the body is
     * the e-mail a code was sent to, and with a code it is the issued credential.
     */
    void requestSignInByEmail(String regionCode, String deviceName, String platformVersion, String appVersion,
                              String platform, String deviceToken, String verifyCode, String email,
                              String engineVersion, String language, IRegistrationRequestsCallBack callback);

    void registerLoginUser(String username, String password, IRegistrationRequestsCallBack callBack);

    void requestCreditData(IRegistrationRequestsCallBack callBack);

    void requestGetJoinedServiceList(IRegistrationRequestsCallBack callBack);

    void requestGetServicesByToken(String serviesToken, IRegistrationRequestsCallBack callBack);

    void requestGetVirtualNetwork(String invitationToken, IRegistrationRequestsCallBack callBack);

    void requestJoinVirtualNetwork(String invitationToken, IRegistrationRequestsCallBack callBack);

    void requestPaidData(IRegistrationRequestsCallBack callBack);

    void setPassword(String password, IRegistrationRequestsCallBack callBack);

    void setVerify(String username, String password, String verifyCode, String deviceToken, String deviceName,
                   String platformVersion, String appVersion, String engineVersion, String language, String platform,
                   String osVersion, String pushToken, Boolean isAutoAudio, String deviceId, String countryCode,
                   String regionCode, boolean isDev, IRegistrationRequestsCallBack callBack);
}

/*
 * Declares the authentication contract: a start/stop pair that returns booleans, plus a set of
 * request methods that each return nothing and hand their outcome to a ServiceCallback. Number
 * checks, verification, pin-code confirmation, password and email sign-in, service joining and
 * virtual-network membership all follow that callback shape, so callers read results only inside
 * the callback they pass.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.interfaces.ServiceCallback;

public interface AuthService {

    /**
     * Lifecycle entry point with a boolean result, so callers can branch on the outcome without
     * catching an exception.
     */
    boolean start();

    boolean stop();

    void checkNumber(String strNumber, String type, ServiceCallback callback);

    /**
     * Takes the pin together with the caller's locale and device details, such as country,
     * currency, number format and device identity, in one call. clientDigits is a boxed Boolean
     * and can be passed as null, while isFacebook is a primitive and cannot.
     */
    void checkPinCode(String number, String pin, String homePage, String homeLand, String internationalCode,
                      String countryCode, String localCode, String numberPrefix, String cc, String currencySymbol,
                      String format, Boolean clientDigits, String deviceId, String deviceType, String version, boolean isFacebook,
                      ServiceCallback callback);

    void getVerify(String verificationType, String pushId, String strNumber, String type, boolean isResend,
                   ServiceCallback callback);

    /**
     * Repeats getVerify's first four parameters and adds device, currency, region and id fields;
     * isSandbox is boxed, so null is a legal argument.
     */
    void setVerify(String verificationType, String pushId, String strNumber, String type, String deviceId,
                   String deviceType, String number, String currency, String version, String pinCode,
                   String region, String isPlanned, Boolean isSandbox, String advertising_id,
                   String fb_register_id, String google_key, boolean isFacebook, ServiceCallback callback);

    void checkNumberV3(String paymentMethod, String vn, String userId, ServiceCallback callback);

    void registerLoginUser(String email, String fullName, ServiceCallback callback);

    void setPassword(String password2, ServiceCallback callback);

    void requestSignInByEmail(String username, String password, String nickname, String url, String activation,
                              String app_id, String app_hash, String domain_url, String bot, String username2, ServiceCallback callback);

    void liveService(String service, String text, ServiceCallback callback);

    void joinService(String text, ServiceCallback callback);

    /**
     * The network id is a boxed Long, so a null id can be passed here, unlike the String-keyed
     * virtual-service requests below.
     */
    void leaveVirtualNetwork(Long virtual_network, ServiceCallback callback);

    void loginUserByPassword(String password, String cc, String service_login, String username,
                             String email, String version, String password2, String homePage, String language,
                             String deviceType, String point, ServiceCallback callback);

    void getLocation(ServiceCallback callback);

    /**
     * Apart from start and stop, this is the only member that returns its result directly instead
     * of through a callback.
     */
    String generateCharNumericPassword();

    void requestCreditData(ServiceCallback callback);

    void requestGetJoinedServiceList(ServiceCallback callback);

    void requestGetVirtualNetwork(String virtual_service, ServiceCallback callback);

    void requestGetServicesByToken(String serviceConfig, ServiceCallback callback);

    void requestJoinVirtualNetwork(String virtual_service, ServiceCallback callback);

    void requestPaidData(ServiceCallback callback);
}

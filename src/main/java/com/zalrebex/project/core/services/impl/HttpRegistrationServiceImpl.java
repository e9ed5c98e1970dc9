/*
 * Runs registration, sign-in, verification and service/network membership requests off the main
 * thread and reports their results on it. Each public request method starts a new Thread, posts
 * onPreExecute to a main-looper Handler, makes one blocking call on the ZangiHTTPServices
 * singleton, then posts onPostExecute with the ServiceResult. Because both posts go through the
 * same Handler queue, onPreExecute always runs before onPostExecute for one request. Callers reach
 * the class through getInstance, and its only shared state is the Handler. setVerify and
 * loginUserByPassword pick one of several request paths from their arguments before any thread
 * work happens.
 */
package com.zalrebex.project.core.services.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.project.core.services.IHttpRegistrationService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no per-request state, so one instance can serve concurrent requests; each call owns its
 * own thread and callback.
 */
public class HttpRegistrationServiceImpl implements IHttpRegistrationService {

    public static final String ATTEMPT_LIMIT_REACHED = "Attempt limit reached";
    /**
     * Passed to generateRandPass as its length argument, so generated passwords are built with 6
     * as that argument.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 6;
    public static final long PIN_CODE_LENGTH = 4;
    public static final long AUDIO_PIN_WAITING_TIME_INTERVAL = 1000;
    public static final long SMS_PIN_WAITING_TIME = 90_000;
    public static final long AUDIO_PIN_WAITING_TIME = 20_000;
    public static final String DAILY_LIMIT_REACHED = "daily limit reached";
    public static final String PLEASE_VERIFY_USER = "Please verify user.";

    /**
     * Used as the log tag for every Log call in this class, including the ones made from worker
     * threads.
     */
    private final String TAG = HttpRegistrationServiceImpl.class.getCanonicalName();
    /**
     * Bound to the main Looper, so every callback posted through it runs on the main thread,
     * whichever worker thread posts it. Posts are queued in order, so a request's onPreExecute,
     * enqueued first, runs before its onPostExecute.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The instance is built by InstanceHolder's class initialization, which the JVM runs once, on
     * the first call here.
     */
    public static HttpRegistrationServiceImpl getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public String generateCharNumericPassword() {
         // The characters that come back depend on ZangiStringUtils.generateRandPass; this method
         // only fixes the length argument at MINIMUM_PASSWORD_LENGTH.
         return ZangiStringUtils.generateRandPass(MINIMUM_PASSWORD_LENGTH);
    }

    @Override
    public void checkNumber(final String number, final String countryCode, final IRegistrationRequestsCallBack callBack) {
        // A fresh thread per call, with no pool, queue or cancel handle. Two quick calls run two
        // requests in parallel, and their results may post in either order.
        new Thread(new Runnable() {
            public void run() {
                // A null callBack is allowed: the request still runs, but nothing is reported.
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // Blocks this worker thread until the HTTP call returns. The result is captured as
                // final so the posted Runnable can read it.
                final ServiceResult result = ZangiHTTPServices.getInstance().checkNumber(number, countryCode, false);
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // Runs on the main thread via handler. The result object is passed as
                            // returned, without checks.
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void checkNumberV3(final String number, final String email, final String countryCode, final IRegistrationRequestsCallBack callBack) {
        // Same thread and post pattern as checkNumber, with email added to the lookup.
        new Thread(new Runnable() {
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // Unlike checkNumber, takes no trailing boolean argument.
                final ServiceResult result = ZangiHTTPServices.getInstance().checkNumberV3(number, email, countryCode);
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void checkPinCode(final String username, String verifyCode, final String device_token, final String deviceName,
                             final String platformVersion, final String appVersion, final String engineVersion,
                             final String language, final String platform, final String osVersion, final String pushToken, Boolean isAutoAudio,
                             String deviceId, String countryCode, String regionCode, boolean isDev,
                             final IRegistrationRequestsCallBack callBack) {
        // Routes PIN checking through setVerify with an empty password. With isAutoAudio true, ""
        // reaches setVerifyCall as the password. With it false and countryCode set, requestSignIn
        // runs and the password is dropped. isAutoAudio is unboxed inside setVerify.
        setVerify(username, "", verifyCode, device_token, deviceName, platformVersion, appVersion, engineVersion, language,
                platform, osVersion, pushToken, isAutoAudio, deviceId, countryCode, regionCode, isDev, callBack);
    }

    @Override
    public void getLocation(final IRegistrationRequestsCallBack callBack) {
        // Takes no input beyond the callback; the location comes entirely from the server side.
        new Thread(new Runnable() {
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // Starts as null so that a failed request still reaches the callback.
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = ZangiHTTPServices.getInstance().getLocation(false);
                } catch (IOException e) {
                    // On IOException, only the message is logged; result stays null and
                    // onPostExecute receives null.
                    Log.e(TAG, e.getMessage());
                }
                if (callBack != null) {
                    // result is reassigned inside the try, so it isn't effectively final and can't
                    // be captured. This final copy is what the Runnable reads.
                    final ServiceResult res = result;
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPostExecute(res);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void getVerify(final String userId, final String countryCode, final String language, final String regionCode, final boolean isAudioPin, final IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // isAudioPin picks the channel. true calls verifyNumberNewAudio with the literal
                // "audio" and no regionCode. false calls verifyNumberNewSMS with regionCode. The
                // two calls take language and countryCode in opposite positions, so keep that
                // order when editing either call.
                final ServiceResult result = isAudioPin ?
                        ZangiHTTPServices.getInstance().verifyNumberNewAudio(userId, language, countryCode, "audio", false)
                        : ZangiHTTPServices.getInstance().verifyNumberNewSMS(userId, countryCode, language, regionCode, false);
                // Logged after the request has returned, so it appears once the HTTP work has
                // finished.
                Log.i(TAG, "verifyByAudio=" + isAudioPin);
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void joinService(String serviceInviteId, IRegistrationRequestsCallBack callBack) {
        // Written as a lambda, but it behaves the same as the anonymous-class versions: pre post,
        // blocking call, post of result.
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            // The invite id goes straight through; no null or empty check happens here.
            final ServiceResult result = ZangiHTTPServices.getInstance().requestJoinService(serviceInviteId, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    @Override
    public void leaveVirtualNetwork(Long networkId, IRegistrationRequestsCallBack callBack) {
        // networkId is a boxed Long and is handed on as is, so a null reaches
        // requestLeaveVirtualNetwork unchanged.
        new Thread(new Runnable() {
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                final ServiceResult result = ZangiHTTPServices.getInstance().requestLeaveVirtualNetwork(networkId, false);
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void liveService(String serviceId, String serviceName, IRegistrationRequestsCallBack callBack) {
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            // Only serviceId is sent in the request.
            final ServiceResult result = ZangiHTTPServices.getInstance().requestLiveService(serviceId, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    @Override
    public void loginUserByPassword(final String userName, final String userEmail, final String password,
                                    final String deviceToken, final String deviceName, final String platformVersion,
                                    final String appVersion, final String engineVersion, final String language,
                                    final String platform, final String pushToken, final IRegistrationRequestsCallBack callBack) {
        if(TextUtils.isEmpty(userEmail))
            signInByPassword(userName, password, deviceToken, deviceName, platformVersion, appVersion,
                    engineVersion, language, platform, pushToken, callBack);
        else
            signInByEmailPassword(userEmail, password, deviceToken, deviceName, platformVersion, appVersion,
                    engineVersion, language, platform, pushToken, callBack);
    }

    /**
     * Password sign-in keyed by user name. Same pattern as the public request methods: pre post,
     * one blocking call, result post.
     */
    private void signInByPassword(final String userName, final String password, final String deviceToken, final String deviceName, final String platformVersion,
                                  final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken,
                                  final IRegistrationRequestsCallBack callBack) {
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            // The trailing false is passed unchanged, like the other ZangiHTTPServices calls in
            // this class.
            final ServiceResult result = ZangiHTTPServices.getInstance()
                    .signInByPassword(userName, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion,
                            language, platform, pushToken, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    /**
     * Email counterpart of signInByPassword. It takes the same device and version fields, keyed by
     * userEmail instead of userName.
     */
    private void signInByEmailPassword(final String userEmail, final String password, final String deviceToken, final String deviceName, final String platformVersion,
                                  final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken,
                                  final IRegistrationRequestsCallBack callBack) {
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            final ServiceResult result = ZangiHTTPServices.getInstance()
                    .signInByEmailPassword(userEmail, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion,
                            language, platform, pushToken, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    @Override
    public void requestSignInByEmail(String regionCode, String deviceName, String platformVersion, String appVersion,
                                     String platform, String deviceToken, String verifyCode, String email,
                                     String engineVersion, String language, final IRegistrationRequestsCallBack callback) {
        // Parameters aren't declared final but are never reassigned, so the anonymous class and
        // lambda can still capture them.
        new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onPreExecute();
                        }
                    });
                }

                // verifyCode and email are sent together in one blocking call; regionCode goes
                // first in the argument list.
                final ServiceResult result = ZangiHTTPServices.getInstance().requestSignInByEmail(regionCode,
                        deviceName, platformVersion, appVersion, platform, deviceToken, verifyCode, email, engineVersion, language, false);
                if (callback != null) {
                    handler.post(() -> callback.onPostExecute(result));
                }
            }
        }).start();
    }

    @Override
    public void registerLoginUser(final String username, final String password, final IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // The third argument comes from ProjectWrapper, looked up with the ENGINE_VERSION
                // enum's ordinal. The lookup depends on declaration order, so reordering
                // UrlConfigType changes which value is read. The lookup runs on the worker thread.
                final ServiceResult result = ZangiHTTPServices
                        .getInstance().registerLoginUser(username, password,
                                ProjectWrapper.getUrlByType( UrlConfigType.ENGINE_VERSION.ordinal()));
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestCreditData(IRegistrationRequestsCallBack callBack) {
        // Takes no input; the request is scoped entirely by server-side session state.
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            final ServiceResult result = ZangiHTTPServices
                    .getInstance().requestCreditData(false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    @Override
    public void requestGetJoinedServiceList(IRegistrationRequestsCallBack callBack) {
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            // Same no-argument pattern as requestCreditData, returning the joined service list in
            // the ServiceResult.
            final ServiceResult result = ZangiHTTPServices
                    .getInstance().requestGetJoinedServiceList(false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    @Override
    public void requestGetServicesByToken(String serviesToken, IRegistrationRequestsCallBack callBack) {
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            // The token is passed unvalidated, so an empty or null token goes to the server call
            // as is.
            final ServiceResult result = ZangiHTTPServices
                    .getInstance().requestGetServicesByToken(serviesToken, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    @Override
    public void requestGetVirtualNetwork(String invitationToken, IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // Fetches network data for an invitation token; joining is done separately by
                // requestJoinVirtualNetwork with the same token.
                final ServiceResult result = ZangiHTTPServices
                        .getInstance().requestGetVirtualNetwork(invitationToken, false);
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestJoinVirtualNetwork(String invitationToken, IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // Same token type as requestGetVirtualNetwork. A typical flow fetches the network,
                // then joins it, each as its own thread and callback round.
                final ServiceResult result = ZangiHTTPServices
                        .getInstance().requestJoinVirtualNetwork(invitationToken, false);
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestPaidData(IRegistrationRequestsCallBack callBack) {
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            // One blocking call. Its result is posted as is, with any failure left inside the
            // ServiceResult.
            final ServiceResult result = ZangiHTTPServices.getInstance().requestPaidData(false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    @Override
    public void setPassword(String password, IRegistrationRequestsCallBack callBack) {
        new Thread(new Runnable() {
            public void run() {
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                // Takes only the password, with no trailing boolean, unlike most other calls here.
                final ServiceResult result = ZangiHTTPServices
                        .getInstance().setPassword(password);
                if (callBack != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPostExecute(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void setVerify(final String username, final String password, final String verifyCode, final String deviceToken, final String deviceName,
                          final String platformVersion, final String appVersion, final String engineVersion,
                          final String language, final String platform, final String osVersion, final String pushToken, final Boolean isAutoAudio,
                          final String deviceId, final String countryCode, final String regionCode, boolean isDev, final IRegistrationRequestsCallBack callBack) {

        // The branch choice is made inside the worker thread. isAutoAudio is a Boolean and is
        // unboxed in the checks below.
        Runnable runnable = new Runnable() {
            public void run() {
                // onPreExecute is posted here only for the auto-audio path or a null countryCode.
                // With countryCode set and no auto audio, requestSignIn posts its own
                // onPreExecute, so this condition keeps it from being posted twice.
                if (callBack != null && (isAutoAudio || countryCode == null)) {
                    handler.post(new Runnable() {
                        public void run() {
                            callBack.onPreExecute();
                        }
                    });
                }
                //-----------------------Auto audio-------------------------
                if (isAutoAudio) {
                    // Auto-audio verification sends username, password and verifyCode only; the
                    // device and version fields aren't used on this path.
                    final ServiceResult result = ZangiHTTPServices.getInstance()
                            .setVerifyCall(username, password, verifyCode, false);
                    if (callBack != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                callBack.onPostExecute(result);
                            }
                        });
                    }
                    //-----------------------Manual setverify-------------------------
                } else {
                    if (countryCode != null) {
                        // requestSignIn starts yet another thread. This thread only launches it
                        // and ends, so the sign-in result arrives through requestSignIn's own
                        // posts.
                        requestSignIn(username, verifyCode, deviceToken, deviceName, platformVersion,
                                appVersion, engineVersion, language, platform, pushToken, countryCode, regionCode, callBack);
                    }
                }
            }
        };
        // Returns at once; all work and callbacks happen later, on the worker and main threads.
        new Thread(runnable).start();
    }

    private void requestSignIn(final String username, final String verifyCode, final String device_token, final String deviceName, final String platformVersion,
                               final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken,
                               final String countryCode, final String regionCode, final IRegistrationRequestsCallBack callBack) {
        // Posts its own onPreExecute; setVerify relies on this when it skips the pre post for the
        // manual path.
        new Thread(() -> {
            if (callBack != null) {
                handler.post(() -> callBack.onPreExecute());
            }
            // Carries the full device and version set plus countryCode and regionCode. The
            // username and verifyCode pair is what the server checks.
            final ServiceResult result = ZangiHTTPServices.getInstance()
                    .requestSignIn(username, verifyCode, device_token, deviceName, platformVersion, appVersion, engineVersion,
                            language, platform, pushToken, countryCode, regionCode, false);
            if (callBack != null) {
                handler.post(() -> callBack.onPostExecute(result));
            }
        }).start();
    }

    // Retrofit-based variant of the sign-in request
    private void reruestSignInRetrofit(final String username, final String verifyCode, final String device_token, final String deviceName, final String platformVersion,
                                       final String appVersion, final String engineVersion, final String language, final String platform, final String pushToken,
                                       final String countryCode, final String regionCode, final IRegistrationRequestsCallBack callBack) {
        // Passes Constants.IS_DEBUG where the ZangiHTTPServices path uses false. No onPreExecute
        // is posted on this path, and the Retrofit Callback replaces the manual thread.
        HTTPServices.INSTANCE.requestSignIn(username, verifyCode, device_token, deviceName, platformVersion, appVersion,
                engineVersion, language, platform, pushToken, countryCode, regionCode, Constants.IS_DEBUG,
                new Callback<ServiceResult<SignInResponse>>() {
                    @Override
                    public void onFailure(Call<ServiceResult<SignInResponse>> call, Throwable t) {
                        // Logs the Call's string form rather than the Throwable, so the failure
                        // cause isn't in this log line.
                        Log.d(TAG, "requestSignIn retrofit error = " + call.toString());
                        if (callBack != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    // A failure reaches the callback as null, the same shape
                                    // getLocation uses when its request throws.
                                    callBack.onPostExecute(null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call<ServiceResult<SignInResponse>> call, Response<ServiceResult<SignInResponse>> response) {
                        // Retrofit's isSuccessful covers HTTP codes 200–299, and only then is a
                        // result posted. body() is handed over as is and may be null. Posting
                        // through handler keeps the callback on the main thread whichever thread
                        // Retrofit calls back on.
                        if (response.isSuccessful() && callBack != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    callBack.onPostExecute(response.body());
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public boolean start() {
        // Nothing to start: threads are created per request, so the service has no lifecycle work.
        return true;
    }

    @Override
    public boolean stop() {
        // Nothing to stop. Threads already started keep running and still post their results.
        return true;
    }

    /**
     * Holder idiom: the instance is created when this nested class first loads, which only
     * getInstance triggers.
     */
    private static class InstanceHolder {
        private final static HttpRegistrationServiceImpl instance = new HttpRegistrationServiceImpl();
    }
}

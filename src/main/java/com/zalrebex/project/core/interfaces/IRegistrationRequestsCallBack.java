package com.zalrebex.project.core.interfaces;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/** Told on the main thread before a sign-in request is sent and with the server's answer (null when it failed). */
public interface IRegistrationRequestsCallBack {
    void onPreExecute();

    void onPostExecute(ServiceResult<?> result);
}

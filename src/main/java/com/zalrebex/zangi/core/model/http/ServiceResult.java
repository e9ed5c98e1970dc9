package com.zalrebex.zangi.core.model.http;

/** The reply of one server operation: ok or not, the server's message and the body. */
public class ServiceResult<T> {
    private String status;
    private String message;
    private T body;

    public ServiceResult() {
    }

    public ServiceResult(String status, String message, T body) {
        this.status = status;
        this.message = message;
        this.body = body;
    }

    public boolean isOk() {
        return "SUCCESS".equals(status);
    }

    public String getMessage() {
        return message;
    }

    public T getBody() {
        return body;
    }
}

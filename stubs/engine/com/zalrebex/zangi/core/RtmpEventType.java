/*
 * Stand-in for the native engine's event kinds (see ZangiWrapper): the kinds of RtmpEvent that the
 * engine reports to the app's RtmpCallback.
 */
package com.zalrebex.zangi.core;

public enum RtmpEventType {
    event_connected,
    status_event_tcpconnected,
    status_event_tcpdisconnected,
    reg_event_type_registration_success,
    reg_event_type_registration_failure,
    reg_event_type_unregistration_success,
    status_event_video_on,
    status_event_audio,
    status_event_initmedia,
    status_event_noaudio,
    status_event_activity,
    status_close_answering,
    status_close_call_result,
    call_event_type_outgoing_call,
    call_event_result_call,
    call_event_type_accepted,
    call_event_type_status,
    call_event_type_missedcall,
    call_event_type_incoming,
    call_event_type_ringing,
    call_event_type_ringing_wm,
    call_event_type_remote_hold,
    call_event_type_remote_unhold,
    call_event_type_local_hold_ok,
    call_event_type_local_resume_ok,
    call_event_type_busy_here,
    call_event_type_busy_here_2,
    call_event_type_decline,
    call_event_type_closed,
    call_event_type_nosuchcall,
    call_event_type_canceled,
    call_event_type_incompleteaddress,
    call_event_type_notenoughcredit,
    call_event_type_request_terminated,
    call_event_type_not_found,
    call_event_type_temporarily_unavailable,
    call_event_type_not_acceptable_here,
    call_event_type_faild
}

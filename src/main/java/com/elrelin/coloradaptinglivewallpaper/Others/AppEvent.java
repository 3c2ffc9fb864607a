/*
 * Declares a fixed set of named event kinds as plain enum constants with no fields or methods.
 * Their ordinals follow declaration order, so inserting a constant in the middle shifts the
 * ordinal of every later constant.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

public enum AppEvent {

    SET_FILTER,

    HISTORY_INSERTED,

    DELETE_ALL_HISTORY,

    CHANGE_MY_PROFILE,

    UPDATE_TOKEN,

    INIT_MATCHING,

    CANCEL_MATCHING,

    CHANGE_MATCHING,

    DISCONNECTED_CALL,

    CHANGE_CALL,

    TELEPHONY_CALL,

    REFRESH,

    REFRESH_STATUS,

    REFRESH_PROFILE,

    START_CHAT,

    REMOVE_CHAT,

    CLOSE_CHAT,

    OPEN_CHAT,

    PAUSE_PREVIEW,

    RESUME_PREVIEW,

    ADD_USER,

    REMOVE_USER,

    CUTOUT,

    PROFILE_CLOSED,

    CAMERA_GRANTED,

    REPORT_COMPLETE,

    REPORT_FAIL,

    UPDATE_LIKEIT,

    DIRECTCALL_DISCONNECT,

    UPDATE_BLUR_FLAG,

    RECEIVE_FRIEND_REQUEST,

    RECEIVE_PRIVAE_CHAT_REQUEST,
}

package com.obtarel.raqeb;

/**
 * Kinds of failure that DialogUtils.showErrorDialog turns into a title and message.
 */
public enum ErrorTypes {
    NO_INTERNET,
    TRY_AGAIN,
    ACCOUNT_NOT_EXIST,
    INVALID_PUK,
    INVALID_CODE,
    VERIFY_CODE_EXPIRED,
    VERIFY_CODE_LIMIT_EXCEDEED
}

package com.zendavel.qdk.qtshttpapi.musicstation;

/**
 * Result of a token login kept on a session under "AuthLoginResultInfo"; the app only passes it on.
 */
public class AuthLoginResultInfo {
}

package com.sx.sporeaimod.ai;

/**
 * Who originated an AI request: ordinary player chat, or a war command the server handled first.
 */
public enum AIRequestSource {
    PLAYER_CHAT,
    WAR_COMMAND
}

/*
 * Listens for messages from the Rong IM client and returns false for each one without acting on
 * it.
 */
package com.prideren.client.listener;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

/**
 * 融云消息接收监听，消息由融云自行展示
 */
public class RongReceiveMsgListener implements RongIMClient.OnReceiveMessageListener {
    @Override
    public boolean onReceived(Message message, int left) {
        return false;
    }
}

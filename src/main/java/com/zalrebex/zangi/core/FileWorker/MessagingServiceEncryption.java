package com.zalrebex.zangi.core.FileWorker;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.service.MessagingServiceInterface;

/** Sends the notices of end-to-end encryption between two users. */
public final class MessagingServiceEncryption {

    public static final MessagingServiceEncryption INSTANCE = new MessagingServiceEncryption();

    private MessagingServiceEncryption() {
    }

    /**
     * Tells the sender of an unreadable message about it: a crypt message whose rel is the
     * message and whose msgInfo says whether the keys were reset.
     */
    public void sendCryptMessage(BadMessageBean bean) {
        MessagingServiceInterface service = ZangiEngine.getInstance().getMessageService();
        if (service == null || bean.getTo() == null) {
            return;
        }
        ZangiMessage message = new ZangiMessage();
        long tm = System.currentTimeMillis();
        message.setMsgId("msgId" + tm);
        message.setTime(tm);
        message.setTo(bean.getTo());
        message.setChat(bean.getTo());
        message.setEmail(bean.getEmail());
        message.setIncoming(false);
        message.setMessageType(MessageType.crypt);
        message.setRel(bean.getMsgId());
        message.setMsg("");
        message.setMsgInfo(bean.isReset() ? "reset" : "");
        message.setCryptInfo(CryptType.DO_NOT_ENCRYPT);
        service.sendMessagePacket(message, bean.getTo());
    }
}

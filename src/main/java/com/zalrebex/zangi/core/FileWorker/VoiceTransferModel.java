package com.zalrebex.zangi.core.FileWorker;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * A recorded voice message for one chat. createMessageToDBAndSendFile builds the voice message
 * (duration in its text, waveform in msgInfo and byte data) and hands it to the messaging service,
 * which stores it and uploads the file.
 */
public class VoiceTransferModel {
    private VoiceTransferModelParametrs voiceParametrs;
    // The chat's full jid, as the other file models take it.
    private String conversationId;
    private String replyId;

    public VoiceTransferModelParametrs getVoiceParametrs() {
        return voiceParametrs;
    }

    public void setVoiceParametrs(VoiceTransferModelParametrs voiceParametrs) {
        this.voiceParametrs = voiceParametrs;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public void createMessageToDBAndSendFile() {
        if (voiceParametrs == null || conversationId == null) {
            return;
        }
        Conversation conversation = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(conversationId);
        ZangiMessage message = new ZangiMessage();
        message.setTo(conversationId);
        message.setChat(conversationId);
        message.setIncoming(false);
        message.setGroup(conversation != null && conversation.isGroup());
        message.setTime(System.currentTimeMillis());
        message.setMsgId(voiceParametrs.getMsgId());
        message.setMessageType(MessageType.voice);
        message.setFilePath(voiceParametrs.getPath());
        message.setMsg(voiceParametrs.getDuration());
        message.setMsgInfo(voiceParametrs.getMsgInfo());
        message.setByteData(voiceParametrs.getAmplitudes());
        ZangiMessage reply = replyId == null ? null : ZangiEngine.getInstance().getMessageStorage().getMessageById(replyId);
        Engine.getInstance().getMessagingService().sendFileMessage(message, reply);
    }
}

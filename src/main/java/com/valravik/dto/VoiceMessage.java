/*
 * Reads url and duration from a Message's content after stripping the voice marker.
 */
package com.valravik.dto;

import com.valravik.domain.Message;

import java.io.Serializable;

public class VoiceMessage implements Serializable {


    public VoiceMessage(Message msg) {
        String content = msg.getContent();
        String voiceMsgFlag = "<!---msg_type=voice_msg--->";
        content = content.replace(voiceMsgFlag, "");
        // content is "url|duration"
        String[] params = content.split("\\|");
        url = params[0];
        // Without a '|', params has one element and this index throws; a non-integer duration
        // throws NumberFormatException.
        duration = Integer.parseInt(params[1]);
    }

    public String url;
    public int duration;
}

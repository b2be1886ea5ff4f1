/*
 * Single-method callback that receives a domain Message through sent().
 */
package com.valravik.xmpp;

import com.valravik.domain.Message;

public interface MessageSentListener {

	void sent(Message message);
}

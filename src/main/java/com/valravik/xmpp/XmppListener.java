/*
 * Callback for incoming messages, presence updates and integer error codes.
 */
package com.valravik.xmpp;

import com.valravik.domain.Message;
import com.valravik.dto.Presence;

public interface XmppListener {

	void receive(Message message);

	void receive(Presence presence);

	void error(int errCode);
}

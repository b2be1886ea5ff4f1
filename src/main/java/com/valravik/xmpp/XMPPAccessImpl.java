/*
 * Connects the app's message model to a Smack XMPP connection and moves messages in both
 * directions through queues and worker threads. login connects and authenticates the connection,
 * registers a packet listener and a conflict listener, and starts three daemon threads.
 * sendMessage and sendPacket check the static network and connection state, then queue their
 * input; the send threads drain those queues and wait on the connection's monitor until it is
 * connected. Incoming Message and Presence packets are queued by the listener, converted, and
 * handed to XmppListener by the receive thread. onReceive feeds network changes into the static
 * state and, when the network comes back, retries reLogin with a growing delay.
 */
package com.valravik.xmpp;

import android.net.NetworkInfo;

import com.dalranix.core.utils.LogUtils;
import com.valravik.system.Config;
import com.valravik.utils.Base64;
import com.valravik.utils.ValravikUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.packet.DelayInformation;

public class XMPPAccessImpl implements XMPPAccess {

    /**
     * Pause in milliseconds after every loop pass of the chat send thread, so it sends at most
     * about one message per second.
     */
    private static final long sendSpeed = 1000;
    /**
     * Pause after every loop pass of the packet send thread, allowing roughly two packets per
     * second.
     */
    private static final long sendPacketSpeed = 500;
    /**
     * Pause after every delivery attempt of the receive thread, so listeners get at most about one
     * packet per second.
     */
    private static final long receiveSpeed = 1000;
    private String username;
    private String password;
    /**
     * Stop flag read by sendMessages and nextMessage; init sets it false before the thread is
     * created.
     */
    private Boolean sendDone;
    private Thread sendThread;
    /*
     * 状态：连接中、已连接、断开连接
     */
    public static ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Static, so it is shared by all instances. It starts null, so sends are rejected until login
     * or onReceive sets it to CONNECTED.
     */
    public static NetworkInfo.State netState;
    /**
     * Shared connection object that is also the monitor login, reLogin and both send threads
     * synchronize on; send threads wait() on it and login/reLogin notifyAll() it.
     */
    private final XMPPConnection connection;
    //数据消息发送队列
    private final BlockingQueue<com.valravik.domain.Message> sendQueue =
            new ArrayBlockingQueue<com.valravik.domain.Message>(500, true);
    /*
     * 数据包发送队列
     */
    private final BlockingQueue<Packet> sendPacketQueue =
            new ArrayBlockingQueue<Packet>(500, true);
    /**
     * Fair queue with capacity 800, filled from Smack's listener thread through receive(); put
     * blocks while it is full.
     */
    private final BlockingQueue<Packet> receiveQueue =
            new ArrayBlockingQueue<Packet>(800, true);
    private Boolean receiveDone;
    private Thread receiveThread;
    /**
     * Gets converted messages, presences and the conflict error; when null, the receive loop never
     * runs.
     */
    private final XmppListener xmppListener;
    private final MessageSentListener messageSentListener;
    /*
     * 数据包发送线程状态
     */
    private Boolean sendPacketDone;
    private Thread sendPacketThread;
    /*
     * 同一帐号在别处登录时服务器以conflict断开连接
     */
    private ConnectionListener conflictListener = new AbstractConnectionListener() {
        @Override
        public void connectionClosedOnError(Exception e) {
            // Only a stream error whose code is "conflict" is reported; any other error that
            // closes the connection is ignored by this listener.
            if (xmppListener != null && e instanceof XMPPException && ((XMPPException) e).getStreamError() != null
                    && "conflict".equals(((XMPPException) e).getStreamError().getCode())) {
                xmppListener.error(TnXmppException.OTHER_USER_LOGINED);
            }
        }
    };
    /*
     * 接收数据包监听器
     */    
    private PacketListener packetListener = new PacketListener() {
        // Smack calls this for each packet that passes the filter given in login; packets that are
        // neither Message nor Presence are only logged.
        public void processPacket(Packet packet) {
            LogUtils.log("Receive Packet " + packet.toXML());
            if (packet instanceof Message || packet instanceof Presence) {
                receive(packet);
            }
        }
    };

    /**
     * Creates the three threads without starting them; login starts each one only while it is
     * still in the NEW state, because a Java thread cannot be started twice.
     */
    protected void init() {
        sendDone = false;
        sendThread = new Thread() {
            @Override
            public void run() {
                sendMessages(this);
            }
        };
        sendThread.setName("Valravik send thread");
        sendThread.setDaemon(true);
        receiveDone = false;
        receiveThread = new Thread() {
            @Override
            public void run() {
                receiveMessages(this);
            }
        };
        receiveThread.setName("Valravik receive thread");
        receiveThread.setDaemon(true);
        sendPacketDone = false;
        sendPacketThread = new Thread() {
            @Override
            public void run() {
                sendPackets(this);
            }
        };
        sendPacketThread.setName("Send Packets thread");
        sendPacketThread.setDaemon(true);

    }

    /*
     * 获取连接并初始化发送、接收线程
     */
    public XMPPAccessImpl(XmppListener messageListener,
                          MessageSentListener messageSentListener) {
        xmppListener = messageListener;
        this.messageSentListener = messageSentListener;
        // The connection comes from JabberUtil, so other code can hold and log in on the same
        // object; login and logout deal with that case.
        connection = JabberUtil.getConnection();
        //xmpp重新连接: smack-config.xml的startupClasses已加载ReconnectionManager
        init();
    }

    /*
     * 发送聊天消息
     */
    public synchronized void sendMessage(com.valravik.domain.Message message)
    throws TnXmppException {
        try {
            // Both checks run before queuing; a message already in the queue is still sent later,
            // once the send thread sees the connection as connected.
            if (netState != NetworkInfo.State.CONNECTED) {
                // 如果网络没有连接
                throw new TnXmppException(TnXmppException.NETWORK_NO_AVALIABLE);
            }
            if (state != ConnectionState.CONNECTED) {
                //如果服务器没有连接
                throw new TnXmppException(
                        TnXmppException.XMPP_SERVER_NO_CONNECT);
            }
            // put blocks while 500 messages are waiting, and it blocks while holding this object's
            // lock, so other synchronized methods of this instance wait too.
            sendQueue.put(message);
        } catch (InterruptedException ie) {
            // If interrupted, the message is not queued and the caller gets no exception.
            ie.printStackTrace();
            return;
        }
        // ArrayBlockingQueue signals its own internal condition, not the queue object's monitor,
        // so nextMessage waiting in sendQueue.wait() is woken only by this explicit notifyAll.
        synchronized (sendQueue) {
            sendQueue.notifyAll();
        }
    }

    /*
     * 发送数据包
     */
    public synchronized void sendPacket(Packet packet)
    throws TnXmppException {
        try {
            if (netState != NetworkInfo.State.CONNECTED) {
                // 如果网络没有连接
                throw new TnXmppException(TnXmppException.NETWORK_NO_AVALIABLE);
            }
            if (state != ConnectionState.CONNECTED) {
                //如果服务器没有连接
                throw new TnXmppException(
                        TnXmppException.XMPP_SERVER_NO_CONNECT);
            }
            // Same checks and blocking behaviour as sendMessage, but the packet goes to the packet
            // queue, which is drained by its own thread.
            sendPacketQueue.put(packet);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            return;
        }
        synchronized (sendPacketQueue) {
            sendPacketQueue.notifyAll();
        }
    }

    /*
     * 接收消息到缓存队列
     */
    private synchronized void receive(Packet message) {
        try {
            // Runs on Smack's delivery thread; a full queue of 800 blocks that thread until the
            // receive thread takes a packet.
            receiveQueue.put(message);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            return;
        }
        synchronized (receiveQueue) {
            receiveQueue.notifyAll();
        }
    }

    /*
     * 注销登陆
     */
    public synchronized void logout() {
        //连接共用, 先移除本实例的监听
        connection.removePacketListener(packetListener);
        // Only this instance's listeners are removed, because the connection is shared with other
        // code.
        connection.removeConnectionListener(conflictListener);
        connection.disconnect();
    }

    /*
     * 重新登陆,通知线程重新连接
     */
    public void reLogin() {
        // Locking the connection keeps this from running alongside login and makes the notifyAll
        // below legal.
        synchronized (connection) {
            // Acts only after a login has stored a username and only from DISCONNECTED; it sets
            // CONNECTING at once, so a concurrent caller skips the block.
            if (username != null && username.length() > 0
                    && ConnectionState.DISCONNECTED == state
                    && !connection.isConnected()) {
                state = ConnectionState.CONNECTING;
                try {
                    if (!connection.isConnected()) {
                        connection.connect();
                    }
                    if (connection.isAnonymous()) {
                        // The stored password is already the MD5 value computed in login, so it is
                        // passed as is.
                        connection.login(username, password,
                                Config.JABBER_RESOURCE);
                    }
                    state = ConnectionState.CONNECTED;
                    // Wakes send threads blocked in connection.wait() now that the connection is
                    // usable.
                    connection.notifyAll();
                } catch (Exception e) {
                    // An "already logged in" failure is treated as no error; any other failure
                    // returns state to DISCONNECTED so the next reLogin call can try again.
                    if ("Already logged in to server.".equals(e.getMessage())) {
                        //已经登录
                    } else {
                        state = ConnectionState.DISCONNECTED;
                        //登录失败
                    }
                }
            }
        }
    }

    /*
     * 登陆XMPP
     */
    public synchronized void login(String username, String password)
    throws TnXmppException {
        try {
            synchronized (connection) {
                // Logging in as a different user drops the current connection first, so the login
                // below authenticates as the new account.
                if (this.username != null && !this.username.equals(username)
                        && connection.isConnected()) {
                    connection.disconnect();
                }
                // 连接与XMPPUtil共用: 已由它登录时也要注册监听、启动线程
                if (!connection.isAuthenticated() || this.username == null) {
                    // The server receives the MD5 of the password, and that hashed value is what
                    // reLogin reuses.
                    String md5Psw = ValravikUtil.md5(password);
                    if (!connection.isConnected()) {
                        connection.connect();
                    }
                    // 推送模式下消息由XMPPUtil广播, 这里只收Presence
                    connection.addPacketListener(packetListener, Config.usePush ? new PacketTypeFilter(Presence.class) : null);
                    connection.addConnectionListener(conflictListener);
                    this.username = username;
                    this.password = md5Psw;
                    /*
                        XMPPConnection已连接、且没登录,则登录
                     */
                    if (connection.isConnected() && !connection.isAuthenticated()) {
                        connection.login(username, md5Psw,
                                Config.JABBER_RESOURCE);
                    }
                    // netState is forced to CONNECTED as well, so sendMessage and sendPacket
                    // accept work right after login.
                    state = ConnectionState.CONNECTED;
                    netState = NetworkInfo.State.CONNECTED;
                    /*
                        启动线程
                     */
                    if (Thread.State.NEW == receiveThread.getState()) {
                        receiveThread.start();
                    }
                    if (Thread.State.NEW == sendThread.getState()) {
                        sendThread.start();
                    }
                    if (Thread.State.NEW == sendPacketThread.getState()) {
                        sendPacketThread.start();
                    }
                    // Wakes any send thread that was waiting for the connection to become usable.
                    connection.notifyAll();
                } else {
                    state = ConnectionState.CONNECTED;
                    netState = NetworkInfo.State.CONNECTED;
                }
            }
        } catch (XMPPException ex) {
            throw new TnXmppException(ex);
        } catch (IllegalStateException ex) {
            // Smack's "Already logged in to server." is swallowed; any other IllegalStateException
            // becomes a TnXmppException with code 60002.
            if (!ex.getMessage().equals("Already logged in to server.")) {
                throw new TnXmppException(60002);
            }
        }
    }

    /*
     * 从发送队列消息队列获取消息
     */
    private com.valravik.domain.Message nextMessage() {
        com.valravik.domain.Message message = null;
        // Polls, and if the queue is empty waits on its monitor until sendMessage notifies; it
        // returns null only once sendDone is true.
        for (; !sendDone; ) {
            try {
                synchronized (sendQueue) {
                    message = sendQueue.poll();
                    if (null != message) {
                        break;
                    }
                    sendQueue.wait();
                }
            } catch (InterruptedException e) {
                //发送队列没有数据，需要等待
            }
        }
        return message;
    }

    /*
     * 发送消息
     */

    private void sendMessages(Thread thisThread) {
        // 从发布队列得到消息并发送
        com.valravik.domain.Message message;
        // The loop also ends if sendThread no longer refers to this thread, for example after init
        // has replaced it.
        while (!sendDone
                && sendThread == thisThread) {
            message = nextMessage();//获取下一个消息
            if (null != message
                    ) {
                sendMessage2Connection(message);
            }
            try {
                Thread.sleep(sendSpeed);
            } catch (InterruptedException e) {
            }
        }
    }

    /*
     * 发送消息到XMPP connection
     */
    private void sendMessage2Connection(com.valravik.domain.Message message) {
        // 等待连接
        synchronized (connection) {
            // Waits a single time; after being woken or interrupted it goes on even if still
            // disconnected, and a failing sendPacket is caught below.
            if (!connection.isConnected()) {
                try {
                    connection.wait();
                } catch (InterruptedException e) {
                }
            }
            //发送消息
            try {
                // The chat packet takes its body from the message content and its recipient JID
                // from receiverId via JabberUtil.toJID.
                org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
                msg.setBody(message.getContent());
                msg.setTo(JabberUtil.toJID(String.valueOf(message
                        .getReceiverId())));
                msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
                connection.sendPacket(msg);
                // The listener is told only when sendPacket returns normally; a message whose send
                // throws is dropped without notice.
                if (messageSentListener != null) {
                    messageSentListener.sent(message);
                }
            } catch (Exception ex) {
                //发送失败，忽略
            }
        }
    }

    /*
     * 从数据包发送队列得到要发送的数据包
     */

    private Packet nextPacket() {
        Packet packet = null;
        // Same poll-then-wait pattern as nextMessage, but on sendPacketQueue, which sendPacket
        // notifies.
        while (!sendPacketDone) {
            try {
                synchronized (sendPacketQueue) {
                    packet = sendPacketQueue.poll();
                    if (packet != null) {
                        break;
                    }
                    sendPacketQueue.wait();
                }
            } catch (InterruptedException e) {
                //发送队列没有数据，需要等待
            }
        }
        return packet;
    }

    /*
     * 发送数据包
     */

    private void sendPackets(Thread thisThread) {
        Packet packet;
        while (!sendPacketDone
                && sendPacketThread == thisThread) {
            packet = nextPacket();//获取下一个packet
            if (null != packet) {
                synchronized (connection) {
                    // Unlike chat messages, packets wait in a loop, so a packet is held until the
                    // connection really reports being connected.
                    while (!connection.isConnected()) {
                        try {
                            connection.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    try {
                        connection.sendPacket(packet);
                    } catch (Exception ex) {
                        //发送失败，忽略
                    }
                }
            }
            try {
                Thread.sleep(sendPacketSpeed);
            } catch (InterruptedException e) {
            }
        }
    }

    //获取下一个接收包
    private Packet nextReceivePacket() {
        Packet packet = null;
        while (!receiveDone) {
            try {
                synchronized (receiveQueue) {
                    packet = receiveQueue.poll();
                    if (packet != null) {
                        break;
                    }
                    receiveQueue.wait();
                }
            } catch (InterruptedException e) {
                //接收队列没有数据，需要等待
            }
        }
        return packet;
    }

    /*
     * 接收数据包
     */
    private void receiveMessages(Thread thisThread) {
        Packet receivedMessage;
        // The loop also stops when receiveThread has been replaced or no listener was supplied.
        while (!receiveDone
                && receiveThread == thisThread
                && xmppListener != null) {
            receivedMessage = nextReceivePacket();
            if (receivedMessage != null) {
                // Locking the listener keeps its receive calls from overlapping with other code
                // that locks the same listener.
                synchronized (xmppListener) {
                    if (receivedMessage instanceof org.jivesoftware.smack.packet.Message
                            ) {
                        /*
                        过滤异常消息
                         */
                        XMPPError xerror = receivedMessage.getError();
                        if (null == xerror) {
                            com.valravik.domain.Message message
                                    = packetMessage2Message((org.jivesoftware.smack.packet.Message) receivedMessage);
                            if (message != null) {
                                if (message.isSystemMessage()) {
                                    // System message bodies arrive Base64-encoded; they are
                                    // decoded with flags 0 and turned into text with the
                                    // platform's default charset.
                                    byte[] bts = Base64.decode(message.getContent(), 0);
                                    message.setContent(new String(bts));
                                }
                                LogUtils.log("Receive XMPP Message " + message);
                                xmppListener.receive(message);
                            }
                        }
                    } else if (receivedMessage instanceof org.jivesoftware.smack.packet.Presence
                            ) {
                        com.valravik.dto.Presence presence = packetPresence2Presence(
                                (org.jivesoftware.smack.packet.Presence) receivedMessage);
                        if (presence != null) {
                            xmppListener.receive(presence);
                        }
                    }
                }
            }
            try {
                Thread.sleep(receiveSpeed);
            } catch (InterruptedException e) {
            }
        }
    }

    private com.valravik.dto.Presence packetPresence2Presence(
            org.jivesoftware.smack.packet.Presence presence) {
        return com.valravik.dto.Presence.toValravikPresence(presence);
    }

    /**
     * 解析Packet数据包
     */
    private com.valravik.domain.Message packetMessage2Message(
            org.jivesoftware.smack.packet.Message message) {
        com.valravik.domain.Message result;
        // A null or blank body yields null, and receiveMessages skips such messages.
        if ((null == message.getBody())
                || "".equals(message.getBody().trim())) {
            // 如果消息内容为空，则返回空
            result = null;
        } else {
            result = new com.valravik.domain.Message();
            //替换表情符号
            String body = message.getBody().trim();
            // Emoticon codes of one to three digits are rewritten, for example "[em:12:]" becomes
            // "{12.gif}".
            body = body.replaceAll("\\[em:([0-9]{1,3}):\\]", "{$1.gif}");
            //替换表情结束
            result.setContent(body);
            String receiverUsername = JabberUtil.fromJID(message.getTo());
            String senderUsername = null;
            try {
                // fromJID can throw for a sender that is not a normal JID, such as the server
                // itself.
                senderUsername = JabberUtil.fromJID(message
                        .getFrom());
            } catch (Exception ex) {
                // 发送者可能不是标准的Jid，来自服务器时使用系统账号
                if (Config.JABBER_SERVER.equals(message
                        .getFrom())) {
                    senderUsername = String
                            .valueOf(Config.JABBER_SYSTEM_ACCOUNT);
                }
            }
            // Without a receiver, the whole message is discarded.
            if (receiverUsername == null) {
                result = null;
            } else {
                try {
                    // A null or non-numeric sender makes Integer.valueOf throw
                    // NumberFormatException, which leaves the sender id unset.
                    result.setSenderId(Integer.valueOf(senderUsername));
                } catch (NumberFormatException ex) {
                }
                try {
                    result.setReceiverId(Integer
                            .valueOf(receiverUsername));
                } catch (NumberFormatException ex) {
                }

                //获取离线消息延迟时间，使用服务器返回的时间戳
                DelayInformation inf = (DelayInformation) message.getExtension("x", "jabber:x:delay");
                long sendTime;
                if (inf != null) {
                    sendTime = inf.getStamp().getTime();
                } else {
                    sendTime = System.currentTimeMillis();
                }
                result.setSysTime(sendTime);
                result.setState(2);
            }
        }
        return result;
    }

    /*
     * 网络状态改变接收器
     */
    public void onReceive(NetworkInfo netInfo) {
        // Stores the state from the system's network notification in the shared static field.
        netState = netInfo.getState();
        // Losing the network only marks the state DISCONNECTED; the connection itself is not
        // closed here.
        if (netState != NetworkInfo.State.CONNECTED) {
            //网络是否可用
            state = ConnectionState.DISCONNECTED;
        } else {
            //网络可用
            new Thread(new Runnable() {
                // Back-off delay in milliseconds: the waits between reLogin attempts are 500,
                // 1000, 1500 and so on, growing by 500 each round.
                int sleepTime = 500;

                public void run() {
                    if (username != null && username.length() > 0) {
                        // Repeats until connected; reLogin does nothing unless state is
                        // DISCONNECTED, so a round where another attempt is in progress only
                        // sleeps.
                        while (!connection.isConnected()) {
                            //如果Xmpp连接没有登陆，则重新登陆
                            reLogin();
                            try {
                                Thread.sleep(sleepTime);
                                sleepTime += 500;
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Values of the static state field, which sendMessage and sendPacket check and which login,
     * reLogin and onReceive set.
     */
    public enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED
    }
}

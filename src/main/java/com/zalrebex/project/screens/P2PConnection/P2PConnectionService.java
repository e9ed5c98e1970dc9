/*
 * Runs a device-to-device copy of chat history and group conversations over the peer objects
 * `localPeer` and `wlanModule`. It exchanges a small text protocol: our number with a version,
 * "2", "1", "0", JSON payloads and "finish". On the sending side, an accepted request waits for
 * the background message load. It then sends one JSON with conversations and text messages, and
 * once that transfer completes it sends each media message as its own JSON. On the receiving side,
 * the first JSON attaches the transfer fragment and stores conversations and text; later JSON
 * payloads are stored one message at a time. The single shared instance keeps session state across
 * callbacks. `setActivity` and the listeners must be set before `openConnection`.
 */
package com.zalrebex.project.screens.P2PConnection;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.project.Engine;
import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.model.sms.ChatMember;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MemberRole;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.utils.P2PUtils;
import com.zalrebex.project.utils.ProjectUtils;

import f.a.a.a.a.c_2;
import f.a.a.a.a.d_2;
import f.a.a.a.a.e_2;
import f.a.a.a.a.f.g_2;
import f.a.a.a.a.f.k;
import f.a.a.a.a.g.c.f_2;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton whose fields are reset by each `openConnection` and read from network callback
 * threads, background threads and the UI thread.
 */
public class P2PConnectionService {

    public static final String LOG = "P2PLog";

    /**
     * Codes handed to `ConnectionStatus.connectionStatus`: 2 when an accept arrives for our
     * pending request, 0 when the peer sends "0".
     */
    static int FLAG_CONNECTION_CONNECTING = 1;
    static int FLAG_CONNECTION_CONNECTED = 2;
    static int FLAG_CONNECTION_ABORT = 0;

    /**
     * Received as a whole transfer, this text triggers `onDownloadComplete`, but only while the
     * transfer fragment is attached.
     */
    public static final String P2P_DOWNLOAD_FINISHED_FLAG = "finish";

    /**
     * Lazily created by `getInstance`, so every screen that calls it shares the same listeners,
     * lists and peer state.
     */
    private static P2PConnectionService thisConnectionClassReference;

    /**
     * Replaced on every `openConnection` with a new `d_2` built around the new `wlanModule`;
     * `stop` and the peer-removed handler call `x()` on it.
     */
    private volatile d_2 localPeer;
    private Activity activity = null;
    private OnTransferFragment onTransferFragment;
    /**
     * Filled by `getZangiMessages`: text messages go here and travel inside the first JSON
     * payload, while all other types go to the media list and are sent one per transfer.
     */
    private volatile List<ZangiMessage> zangiMessagesTXT;
    private volatile List<ZangiMessage> zangiMessagesMEDIA;
    private onRemotePeer onRemotePeer;
    private UploadDownloadListener uploadDownloadListener;
    /**
     * Count of messages received in this session: it rises once per text message in
     * `storeConversationsAndZMText` and once per later JSON message, and is reported through
     * `onDownload`.
     */
    private int tempProgress;
    /**
     * Set true once `onTransferFragment` is added, and cleared at once by `stop`; it gates
     * progress callbacks, the "finish" handler and the choice between the first payload and single
     * messages.
     */
    private boolean fragementAttached;
    private Charset charset = Charset.forName("UTF-8");
    /**
     * Peers that announced a number, paired with that number; changed only inside `runOnUiThread`
     * blocks and handed whole to `onRemotePeerListUpdate`.
     */
    private volatile ArrayList<Model> remotePeerNames = new ArrayList<>();
    private SendingUtils sendingUtils;
    private e_2 connectedRemotePeer;
    c_2 incomingConnection;
    /**
     * Payload sent after an accept. `openConnection` puts "conversations", and the background load
     * adds "messages" (text only) and "messageCount"; the map is then serialized with
     * `hashMaptoJsonString`.
     */
    private Map<String, Object> hashMap = new HashMap<>();
    private volatile f_2 wlanModule;
    /**
     * Becomes true once any peer's announcement has been accepted; an incoming "2" is shown to the
     * user only after that.
     */
    private AtomicBoolean numberComingBoolean;
    private ConnectionStatus connectionStatus;
    private onProgress onProgress;
    public onWifiStateChange onWifiStateChange;
    private onDownloadComplete onDownloadComplete;
    private ConnectionTimeError connectionTimeError;
    /**
     * Set when `connectionTimeError` fires for a dropped or malformed peer; the media-sending
     * thread reads it before starting.
     */
    private boolean isRemovedRemotePeer = false;
    /**
     * Peer we last sent "2" to; an incoming "1" is honoured only from this peer, and the field is
     * cleared once that accept is handled.
     */
    private volatile e_2 requestedRemotePeer;
    /**
     * Peer we last sent "1" to; incoming JSON from any other peer is ignored.
     */
    private volatile e_2 acceptedRemotePeer;
    /**
     * Starts with a count of zero so an await before any session returns at once. `openConnection`
     * swaps in a count-one latch that the message load releases.
     */
    private volatile CountDownLatch messagesLoaded = new CountDownLatch(0);

    private P2PConnectionService() {

    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static P2PConnectionService getInstance() {
        if (thisConnectionClassReference == null) {
            thisConnectionClassReference = new P2PConnectionService();
        }

        return thisConnectionClassReference;
    }

    /**
     * Loads every P2P message on an `AsyncTask` and splits it by type into the two lists. It
     * writes the text payload and total count into `hashMap`, then releases the latch that the
     * accept handler waits on.
     */
    private synchronized void getZangiMessages() {
        // The latch is captured now, so the countdown reaches the latch created by the same
        // `openConnection` call even if the field is replaced later.
        final CountDownLatch latch = messagesLoaded;
        AsyncTask<Void, Void, Map<String, Object>> asyncTask = new AsyncTask<Void, Void, Map<String, Object>>() {
            @Override
            protected Map<String, Object> doInBackground(Void... voids) {
                try {
                    List<ZangiMessage> zangiMessages = Engine.getInstance().getStorageService().getAllMessagesForP2P();
                    // When either list is null nothing is split, and the task returns null without
                    // adding messages to `hashMap`.
                    if (zangiMessagesTXT != null && zangiMessagesMEDIA != null) {
                        for (int i = 0; i < zangiMessages.size(); i++) {
                            if (zangiMessages.get(i).getMessageType() == MessageType.text) {
                                zangiMessagesTXT.add(zangiMessages.get(i));
                            } else {
                                zangiMessagesMEDIA.add(zangiMessages.get(i));
                            }
                        }
                        // Only text messages are converted into the "messages" entry.
                        // "messageCount" is the total, so 10 text and 3 media give 13, which the
                        // receiver uses as its transfer length.
                        hashMap.put("messages", P2PUtils.convertZMToZMPP2P(zangiMessagesTXT));
                        hashMap.put("messageCount", zangiMessagesTXT.size() + zangiMessagesMEDIA.size());
                        return hashMap;
                    }
                    return null;
                } finally {
                    // Released in `finally`, so a failed load still lets a waiting accept handler
                    // go on instead of blocking forever.
                    latch.countDown();
                }
            }

            @Override
            protected void onPostExecute(Map<String, Object> tempHashMap) {
                // The background result is the `hashMap` field itself, so this keeps the same
                // contents; a null result leaves the field as it was.
                if (tempHashMap != null) {
                    hashMap = tempHashMap;
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Our registered id formatted by `localeFormatNumber`; it is sent in announcements and used to
     * skip our own announcement when it comes back.
     */
    private synchronized String myCurrentPhoneNumber() {
        String number = ProjectUtils.localeFormatNumber(ZangiEngineUtils.getCurrentRegisteredUserId(""));
        return number;
    }

    /**
     * Turns one received media-stage JSON message into a `ZangiMessage` and stores it together
     * with a placeholder info record. Any exception is logged and swallowed, so one bad message is
     * dropped without ending the transfer.
     */
    private synchronized void storeMessages(ZangiMessageP2P zangiMessageP2P) {
        if (zangiMessageP2P == null) {
            return;
        }
        try {
            ZangiMessage m = new ZangiMessage();
            // With no chat value the sender's "from" becomes the chat id.
            m.setChat(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
            m.setFileSize(zangiMessageP2P.getFileSize());
            // A "from" such as "12345/abc" keeps only "12345", which is used for both from and to;
            // without a slash, the chat (or "from" when chat is null) is used for both.
            if (zangiMessageP2P.getFrom().contains("/")) {
                m.setFrom(zangiMessageP2P.getFrom().split("/")[0]);
                m.setTo(zangiMessageP2P.getFrom().split("/")[0]);
            } else {
                m.setFrom(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
                m.setTo(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
            }
            m.setIncoming(zangiMessageP2P.getIsRecived() == 1);
            m.setMsg(zangiMessageP2P.getMsg());
            m.setMsgId(zangiMessageP2P.getMsgId());
            // Image and voice messages get no text `msgInfo`. For voice, `msgInfo` is parsed into
            // byte data instead, and image `msgInfo` is not kept.
            if (zangiMessageP2P.getMsgType().equalsIgnoreCase("image") || zangiMessageP2P.getMsgType().equalsIgnoreCase("voice")) {
                if (zangiMessageP2P.getMsgType().equalsIgnoreCase("voice")) {
                    // A voice `msgInfo` shorter than two bytes, such as "" or a single character,
                    // gets the fictive amplitude array instead of parsed data.
                    if ((zangiMessageP2P.getMsgInfo()).getBytes().length < 2) {
                        byte[] fictiveArray = ZangiEngineUtils.getFictiveAmplitudesArray();
                        m.setByteData(fictiveArray);
                    } else {
                        m.setByteData(ZangiEngineUtils.jsonToByteArray(zangiMessageP2P.getMsgInfo()));
                    }
                }
            } else {
                m.setMsgInfo(zangiMessageP2P.getMsgInfo());
            }
            m.setMsgType(zangiMessageP2P.getMsgType());
            // Seen and delivery arrive as strings; "1" means true, any other number false, and
            // non-numeric text throws into the catch below.
            m.setSeen(Integer.parseInt(zangiMessageP2P.getSeen()) == 1);
            m.setTime(zangiMessageP2P.getTime());
            // Image, file and voice messages carry their content in `getData()`. `P2PUtils.write`
            // receives it with the message id and type value, and the message it returns replaces
            // `m`, whatever the direction.
            if (m.isIncoming() && (m.getMessageType() == MessageType.image || m.getMessageType() == MessageType.file || m.getMessageType() == MessageType.voice)) {
                m = P2PUtils.write(zangiMessageP2P.getData(), zangiMessageP2P.getMsgId(), m.getMessageType().getValue(), m);
            } else if (!m.isIncoming() && (m.getMessageType() == MessageType.image || m.getMessageType() == MessageType.file || m.getMessageType() == MessageType.voice)) {
                m = P2PUtils.write(zangiMessageP2P.getData(), zangiMessageP2P.getMsgId(), m.getMessageType().getValue(), m);
            }
            // Only outgoing messages get a status: delivery "1" maps to `delivery`, anything else
            // to `serverRecived`.
            if (!m.isIncoming()) {
                m.setStatus(Integer.parseInt(zangiMessageP2P.getDelivery()) == 1 ? MessageStatus.delivery : MessageStatus.serverRecived);
            }
            // The location image is saved on the main executor after this method returns; `temp`
            // exists because `m` is reassigned above and cannot be captured.
            if (m.getMessageType() == MessageType.location) {
                final ZangiMessage temp = m;
                Runnable location = new Runnable() {
                    @Override
                    public void run() {
                        ZangiEngine.getInstance().getStorageService().saveLocationImage(temp);
                    }
                };
                MainApplication.Companion.getMainExecutor().execute(location);
            }

            // Every stored message gets an info row with -1 for smile, link and both widths. It is
            // saved before the message and attached to it.
            ZangiMessageInfo msgInfo = new ZangiMessageInfo();
            msgInfo.setHasSmile(-1);
            msgInfo.setHasLink(-1);
            msgInfo.setMsgId(m.getMsgId());
            msgInfo.setlWidth(-1);
            msgInfo.setWidth(-1);

            ZangiEngine.getInstance().getStorageService().addMessageInfo(msgInfo);
            m.setZangiMessageInfo(msgInfo);

            Log.i(LOG, "Storing zangi message " + zangiMessageP2P.toString());

            ZangiEngine.getInstance().getStorageService().addMessage(m);
        } catch (Exception e) {
            Log.i(LOG, "Storing time crash " + e.getMessage());
        }
    }

    /**
     * Encodes with `String.getBytes()`, the platform default charset; on Android that is UTF-8,
     * the same charset `onData` decodes with.
     */
    synchronized ByteBuffer getByteBuffer(String uid) {
        byte[] bytes = uid.getBytes();
        return ByteBuffer.wrap(bytes);
    }

    /**
     * Starts a session: it resets per-session state, loads group conversations, creates the peer
     * objects and begins the message load. It then starts a thread that passes the discovery,
     * removal and connection handlers to `localPeer.w`. Exceptions here are only printed.
     */
    public void openConnection() {
        try {
            // Any Wi-Fi state change stops the service, whatever the boolean says.
            setOnWifiStateChange(new onWifiStateChange() {
                @Override
                public void onWifiStateChange(boolean on) {
                    stop();
                }
            });
            numberComingBoolean = new AtomicBoolean();
            numberComingBoolean.set(false);
            requestedRemotePeer = null;
            zangiMessagesTXT = new ArrayList<>();
            zangiMessagesMEDIA = new ArrayList<>();
            isRemovedRemotePeer = false;
            // A fresh count-one latch is set before `getZangiMessages` captures it, so accepts in
            // this session wait for this session's load.
            messagesLoaded = new CountDownLatch(1);
            onTransferFragment = new OnTransferFragment();
            tempProgress = 0;
            fragementAttached = false;
            // Only group conversations are kept and converted into the "conversations" payload
            // entry.
            List<Conversation> conversations = Engine.getInstance().getStorageService().getConversations();
            conversations = P2PUtils.getGroupConversations(conversations);
            List<ConversationP2P> conversationP2PS = P2PUtils.convertZCtoZCP2P(conversations);
            hashMap.put("conversations", conversationP2PS);
            remotePeerNames.clear();
            wlanModule = new f_2("wlanModule");
            localPeer = new d_2(Collections.singletonList(wlanModule),
                    Executors.newSingleThreadExecutor());

            // `setOnProgress` must have been called first; otherwise the exception is caught below
            // and the discovery thread is never started.
            onProgress.onProgressServiceStop(false);
            Log.i(LOG, "Starting P2P Service");

            // The load runs in the background while discovery starts, and the latch bridges the
            // two.
            getZangiMessages();
            // Handler registration runs off the calling thread; any `Throwable` from it is only
            // logged.
            Thread start = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        localPeer.w(new d_2.h_2() {
                            @Override
                            public void onPeerDiscovered(final e_2 remotePeer) {
                                // Announce own number and protocol version to the new peer
                                sendData(remotePeer, myCurrentPhoneNumber() + "/1", false);
                            }
                        }, new d_2.i_2() {
                            @Override
                            public void onPeerRemoved(final e_2 remotePeer) {
                                // The list is changed on the UI thread, like every other change to
                                // it. Peers match by `d()`, and `i--` keeps the element that
                                // slides into the removed slot from being skipped.
                                activity.runOnUiThread(() -> {
                                    for (int i = 0; i < remotePeerNames.size(); i++) {
                                        if (remotePeerNames.get(i).getRemotePeer().d().equals(remotePeer.d())) {
                                            remotePeerNames.remove(i);
                                            i--;
                                        }
                                    }
                                    onRemotePeer.onRemotePeerListUpdate(remotePeerNames);
                                });
                                // When the lost peer is the connected one and the transfer
                                // fragment is showing, `localPeer.x()` is called.
                                // `connectionTimeError` then fires on the UI thread and the
                                // removal flag is set.
                                if (connectedRemotePeer != null) {
                                    try {
                                        if (remotePeer.d().equals(connectedRemotePeer.d())) {
                                            if (connectionTimeError != null && fragementAttached) {
                                                localPeer.x();
                                                Log.i(LOG, "Stoping Stoping Stoping Stoping Stoping " + localPeer.l().toString());
                                                activity.runOnUiThread(() -> {
                                                    connectionTimeError.connectionTimeError();
                                                    isRemovedRemotePeer = true;
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.i(LOG, "Peer remove exception");
                                    }
                                }

                            }
                        }, new d_2.g_2() {
                            @Override
                            public void onConnection(final e_2 remotePeer,
                                                     final c_2 connection) {
                                // Keeps the latest incoming connection; each new connection
                                // overwrites it.
                                incomingConnection = connection;
                                connection.q(new c_2.h_2() {
                                    @Override
                                    public void onTransferAvailable(final c_2 connection,
                                                                    g_2 transfer) {
                                        transfer.p(new g_2.a_2() {
                                            private String tempString;

                                            // "2" confirm, "1" accept, "0" abort, JSON payload, "finish", otherwise "number/version"
                                            @Override
                                            public void onData(g_2 transfer, ByteBuffer data) {
                                                // Each `onData` buffer is decoded on its own and
                                                // compared as a whole, so each protocol message is
                                                // expected to arrive in a single buffer.
                                                tempString = charset.decode(data).toString();
                                                Log.i(LOG, "Incoming Transfer Handler " + tempString);
                                                // A request is passed to the UI only after at least
                                                // one announcement has been accepted.
                                                if (tempString.equals("2")) {
                                                    activity.runOnUiThread(() -> {
                                                        if (numberComingBoolean.get()) {
                                                            onRemotePeer.onConfirmReceiveData(remotePeer, P2PUtils.getNumberFromRemotePeer(remotePeer));
                                                        }
                                                    });
                                                } else if (tempString.equals("1")) {
                                                    // The volatile field is read once. An accept is
                                                    // ignored unless it comes from the peer we sent "2"
                                                    // to, matched by `d()`.
                                                    e_2 requested = requestedRemotePeer;
                                                    if (requested == null || !requested.d().equals(remotePeer.d())) {
                                                        Log.i(LOG, "Accept received without a pending request");
                                                        return;
                                                    }
                                                    try {
                                                        // Blocks this callback thread until the background
                                                        // load has filled `hashMap` and the lists. On
                                                        // interrupt the flag is restored and the accept is
                                                        // dropped.
                                                        messagesLoaded.await();
                                                    } catch (InterruptedException e) {
                                                        Thread.currentThread().interrupt();
                                                        return;
                                                    }
                                                    // Clearing the request makes a repeated "1" from the
                                                    // same peer fall into the ignore branch above.
                                                    requestedRemotePeer = null;
                                                    connectedRemotePeer = remotePeer;
                                                    activity.runOnUiThread(() -> {
                                                        connectionStatus.connectionStatus(FLAG_CONNECTION_CONNECTED);
                                                        // Progress length is text plus media, the same total
                                                        // the receiver gets as "messageCount".
                                                        onTransferFragment.setTransferArrayLength(zangiMessagesTXT.size() + zangiMessagesMEDIA.size());
                                                        onTransferFragment.setContactNumber(P2PUtils.getNumberFromRemotePeer(remotePeer));
                                                        onTransferFragment.setRemotePeer(remotePeer);
                                                        onTransferFragment.setIncoming(false);
                                                        androidx.fragment.app.k ft = ((AppCompatActivity) activity).getSupportFragmentManager().b();
                                                        // The search and transfer views are hidden before
                                                        // the fragment is placed in
                                                        // `data_transfer_container`; the cast needs the
                                                        // activity to be an `AppCompatActivity`.
                                                        activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                        activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                        ft.b(R.id.data_transfer_container, onTransferFragment);
                                                        ft.h();
                                                        fragementAttached = true;
                                                    });
                                                    // `true` makes `sendData`'s completion handler call
                                                    // `sendingUtils`, which starts the media stage after
                                                    // the payload transfer completes.
                                                    sendData(remotePeer, P2PUtils.hashMaptoJsonString(hashMap), true);
                                                    // This `SendingUtils` starts a thread that sends
                                                    // every media message as a separate JSON transfer on
                                                    // `remotePeer.a()`, reporting upload progress as it
                                                    // goes.
                                                    setSendingUtils(() -> {
                                                        Thread th = new Thread(() -> {
                                                            if (zangiMessagesMEDIA != null && (!isRemovedRemotePeer || !fragementAttached)) {
                                                                Log.i(LOG, "Starting transfer media");
                                                                c_2 connection1 = remotePeer.a();
                                                                // Upload numbering continues after the text
                                                                // messages: with 5 text messages the first media
                                                                // item is reported as 6, the next as 7, and so on.
                                                                int uploadState = 0;
                                                                if (zangiMessagesTXT != null) {
                                                                    uploadState = zangiMessagesTXT.size() + 1;
                                                                }
                                                                int container = uploadState;
                                                                for (int i = 0; i < zangiMessagesMEDIA.size(); i++) {
                                                                    Log.i(LOG, "Now sending media " + zangiMessagesMEDIA.get(i).getMessageType().toString() + " Upload state " + container);
                                                                    String jsonString = P2PUtils.toJson(P2PUtils.convertZMToZMPP2P(zangiMessagesMEDIA.get(i)));
                                                                    connection1.p(getByteBuffer(jsonString));
                                                                    // A final copy of the counter, because the UI lambda
                                                                    // cannot capture `container` while it changes.
                                                                    final int currentState = container;
                                                                    activity.runOnUiThread(() -> {
                                                                        if (fragementAttached) {
                                                                            uploadDownloadListener.onUpload(currentState);
                                                                        }
                                                                    });
                                                                    container++;
                                                                }
                                                            }
                                                        }, "Sending Messages Thread");
                                                        th.start();
                                                    });
                                                } else if (tempString.equals("0")) {
                                                    // "0" from the peer reports `FLAG_CONNECTION_ABORT`
                                                    // to the status listener.
                                                    activity.runOnUiThread(() -> {
                                                        connectionStatus.connectionStatus(FLAG_CONNECTION_ABORT);
                                                        Log.i(LOG, "Transfer aborted by user");
                                                    });
                                                } else if (P2PUtils.isJSONValid(tempString)) {
                                                    // JSON is stored only from the peer we accepted with
                                                    // "1"; anything else is logged and ignored.
                                                    e_2 accepted = acceptedRemotePeer;
                                                    if (accepted == null || !accepted.d().equals(remotePeer.d())) {
                                                        Log.i(LOG, "Data received without an accepted transfer");
                                                        return;
                                                    }
                                                    connectedRemotePeer = remotePeer;
                                                    // Wrapped in an array so the UI lambda can read the
                                                    // parsed model. While no fragment is attached, a
                                                    // model that parses is the first payload of
                                                    // conversations and text.
                                                    final JsonModel[] jsonModel = {P2PUtils.reverseParserJsontoHashMap(tempString)};
                                                    if (jsonModel[0] != null && !fragementAttached) {
                                                        activity.runOnUiThread(() -> {
                                                            // Receiving side: the fragment is set up as
                                                            // incoming, with the sender's "messageCount" as its
                                                            // length.
                                                            onTransferFragment.setContactNumber(P2PUtils.getNumberFromRemotePeer(remotePeer));
                                                            onTransferFragment.setIncoming(true);
                                                            onTransferFragment.setRemotePeer(remotePeer);
                                                            onTransferFragment.setTransferArrayLength(jsonModel[0].getMessageCount());
                                                            androidx.fragment.app.k ft = ((AppCompatActivity) activity).getSupportFragmentManager().b();
                                                            activity.findViewById(R.id.linearLayoutTransfer).setVisibility(View.GONE);
                                                            activity.findViewById(R.id.recyclerViewForSearch).setVisibility(View.GONE);
                                                            ft.b(R.id.data_transfer_container, onTransferFragment);
                                                            ft.g();
                                                            fragementAttached = true;
                                                        });
                                                        storeConversationsAndZMText(jsonModel[0]);
                                                    } else {
                                                        jsonModel[0] = null;
                                                        // Every later JSON counts as one received message:
                                                        // progress is reported, then the same text is parsed
                                                        // as a single message and stored.
                                                        tempProgress++;
                                                        activity.runOnUiThread(() -> {
                                                            try {
                                                                if (uploadDownloadListener != null && fragementAttached) {
                                                                    uploadDownloadListener.onDownload(tempProgress);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        });
                                                        storeMessages(P2PUtils.reverseParserJsontoZangiMessageP2P(tempString));
                                                    }
                                                } else if (tempString.equals(P2P_DOWNLOAD_FINISHED_FLAG)) {
                                                    // "finish" is acted on only while the transfer
                                                    // fragment is attached and a completion listener is
                                                    // set.
                                                    if (fragementAttached) {
                                                        if (onDownloadComplete != null) {
                                                            activity.runOnUiThread(() -> {
                                                                onDownloadComplete.onDownloadComplete();
                                                            });
                                                            Log.i(LOG, "Reciving Finish");
                                                        }
                                                    }
                                                } else {
                                                    // Any other text is an announcement in the form
                                                    // "number/version", skipped when it contains our own
                                                    // number. "12345/1" adds the peer, "12345/2" raises
                                                    // `onVersionError`, and text without a slash or with
                                                    // a non-numeric version throws into the catch, which
                                                    // fires `connectionTimeError`.
                                                    if (!tempString.contains(myCurrentPhoneNumber())) {
                                                        try {
                                                            String[] parts = tempString.split("/");
                                                            String phoneNumber = parts[0];
                                                            if (Integer.parseInt(parts[1]) > Integer.parseInt("1")) {
                                                                activity.runOnUiThread(() -> {
                                                                    onRemotePeer.onVersionError();
                                                                });
                                                                return;
                                                            }
                                                            activity.runOnUiThread(() -> {
                                                                // Adding the peer and setting the flag both happen
                                                                // on the UI thread, so a request arriving afterwards
                                                                // sees the flag set.
                                                                remotePeerNames.add(new Model(remotePeer, phoneNumber));
                                                                numberComingBoolean.set(true);
                                                                onRemotePeer.onRemotePeerListUpdate(remotePeerNames);
                                                            });
                                                        } catch (Exception e) {
                                                            Log.i(LOG, "Number Checking time exception");
                                                            if (activity != null) {
                                                                activity.runOnUiThread(() -> {
                                                                    try {
                                                                        connectionTimeError.connectionTimeError();
                                                                        isRemovedRemotePeer = true;
                                                                    } catch (Exception ex) {
                                                                        Log.i("connectionTimeError interface error", ex.getMessage());
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });

                            }
                        });
                    } catch (Throwable ex) {
                        Log.i(LOG, ex.getMessage());
                    }
                }
            });
            start.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the pending request ("2") or acceptance ("1") before sending, so the replies can be
     * matched to this peer. It then sends the text on a new thread, and after completion it calls
     * `sendingUtils` only when `readyForMediaSending` is true.
     */
    public synchronized void sendData(final e_2 remotePeer,
                                      final String data, boolean readyForMediaSending) {
        if ("2".equals(data)) {
            requestedRemotePeer = remotePeer;
        } else if ("1".equals(data)) {
            acceptedRemotePeer = remotePeer;
        }
        // Sending on its own thread keeps callers, including network callbacks and the UI, from
        // blocking; failures are only logged.
        Thread thread = new Thread(() -> {
            try {
                c_2 conn1 = remotePeer.a();
                Log.i(LOG, "Connection with " + remotePeer.d() + " " + conn1.g());
                conn1.p(getByteBuffer(data)).m(new k.b_2() {
                    @Override
                    public void onComplete(k transfer) {
                        if (sendingUtils != null) {
                            if (readyForMediaSending) {
                                sendingUtils.readyForSendingMediaData();
                                Log.i(LOG, "Complete to sending hashmap");
                            }

                        }
                    }
                });
            } catch (Exception e) {
                Log.i(LOG, "Sending data exception " + e.getMessage());
            }

        });
        thread.start();
    }

    /**
     * Used for every `runOnUiThread` and `findViewById` call; it must be set before
     * `openConnection` and must be an `AppCompatActivity`, because it is cast to reach the
     * fragment manager.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * UI hooks for the peer list, for an incoming request ("2") with the requester's number, and
     * for an announcement with a higher version.
     */
    public interface onRemotePeer {
        void onRemotePeerListUpdate(ArrayList<Model> names);

        void onConfirmReceiveData(e_2 remotePeer, String number);

        void onVersionError();
    }

    /**
     * Invoked from `sendData`'s completion handler once the main payload has been sent.
     */
    public interface SendingUtils {
        void readyForSendingMediaData();
    }

    /**
     * `openConnection` reports false at start; `stop` reports true, whether or not stopping
     * failed.
     */
    public interface onProgress {
        void onProgressServiceStop(boolean stop);
    }

    /**
     * `openConnection` installs its own handler here, which calls `stop`.
     */
    public interface onWifiStateChange {
        void onWifiStateChange(boolean change);
    }

    /**
     * Receives `FLAG_CONNECTION_CONNECTED` or `FLAG_CONNECTION_ABORT`.
     */
    public interface ConnectionStatus {
        void connectionStatus(int code);
    }

    public interface onDownloadComplete {
        void onDownloadComplete();
    }

    /**
     * Fired when the connected peer is removed or an announcement cannot be parsed.
     */
    public interface ConnectionTimeError {
        void connectionTimeError();
    }

    public void setOnRemotePeer(onRemotePeer onRemotePeer) {
        this.onRemotePeer = onRemotePeer;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setOnProgress(onProgress onProgress) {
        this.onProgress = onProgress;
    }

    public void setOnWifiStateChange(onWifiStateChange onWifiStateChange) {
        this.onWifiStateChange = onWifiStateChange;
    }

    public void setOnDownloadComplete(onDownloadComplete onDownloadComplete) {
        this.onDownloadComplete = onDownloadComplete;
    }

    public void setUploadDownloadListener(UploadDownloadListener uploadDownloadListener) {
        this.uploadDownloadListener = uploadDownloadListener;
    }

    /**
     * Replaced by the accept handler with the media-sending starter for the current peer.
     */
    public void setSendingUtils(SendingUtils sendingUtils) {
        this.sendingUtils = sendingUtils;
    }

    public void setConnectionTimeError(ConnectionTimeError connectionTimeError) {
        this.connectionTimeError = connectionTimeError;
    }

    /**
     * `fragementAttached` is cleared at once, so progress and "finish" callbacks stop even before
     * `localPeer.x()` runs on its background thread.
     */
    public void stop() {
        fragementAttached = false;
        Thread th = new Thread(() -> {
            try {
                if (localPeer != null) {
                    localPeer.x();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (onProgress != null) {
                                onProgress.onProgressServiceStop(true);
                            }
                        });
                    }
                    Log.i(LOG, "Stop P2P Service");
                }
            } catch (Exception e) {
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (onProgress != null) {
                            onProgress.onProgressServiceStop(true);
                        }
                    });
                }
                e.printStackTrace();
            }
        });
        th.start();
    }

    /**
     * Stores the first received payload. Each conversation with a uid becomes or updates a group
     * conversation with its decoded members; then each text message is converted, counted in
     * progress and stored with a placeholder info row.
     */
    public synchronized void storeConversationsAndZMText(JsonModel md) {
        if (md.getConversations() != null) {
            for (ConversationP2P c : md.getConversations()) {
                // A conversation without a uid cannot be matched to a group and is skipped.
                if (c.getUid() == null) {
                    continue;
                }
                // Create-or-get lets a repeated transfer update an existing group conversation
                // instead of adding a second one.
                Conversation conversation = Engine.getInstance().getStorageService().createOrGetConversationForGroup(c.getUid());
                conversation.setConversationJid(c.getUid());
                ZangiGroup group = new ZangiGroup();
                group.setFiledName(c.getName());
                group.setFiledStatus(c.getName());
                group.setFiledId(conversation.getGroupId());
                // Each decoded member number becomes a plain `MEMBER` carrying both the group uid
                // and the local group id.
                List<String> numbers = P2PUtils.getGroupMemberNumbersDecode(c.getMembers());
                for (int i = 0; i < numbers.size(); i++) {
                    ChatMember chatMember = new ChatMember(numbers.get(i), MemberRole.MEMBER);
                    chatMember.setGroupUid(c.getUid());
                    chatMember.setGroupId(group.getFiledId());
                    group.addMember(chatMember);
                }
                group.setFiledUid(c.getUid());
                // The status set from the name above is overwritten here, so the uid is the stored
                // status.
                group.setFiledStatus(c.getUid());
                conversation.setZangiGroup(group);
                Engine.getInstance().getStorageService().updatetGroupTable(group);
                Engine.getInstance().getStorageService().updateConversation(conversation);
            }
        }
        if (md.getMessages() != null) {
            for (int i = 0; i < md.getMessages().size(); i++) {
                ZangiMessageP2P zangiMessageP2P = md.getMessages().get(i);
                ZangiMessage m = new ZangiMessage();
                m.setFileSize(zangiMessageP2P.getFileSize());
                // Here the part after the slash becomes the chat: "12345/abc" gives from and to
                // "12345" and chat "abc".
                if (zangiMessageP2P.getFrom().contains("/")) {
                    m.setFrom(zangiMessageP2P.getFrom().split("/")[0]);
                    m.setTo(zangiMessageP2P.getFrom().split("/")[0]);
                    m.setChat(zangiMessageP2P.getFrom().split("/")[1]);
                } else {
                    m.setFrom(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
                    m.setTo(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
                    m.setChat(zangiMessageP2P.getChat() == null ? zangiMessageP2P.getFrom() : zangiMessageP2P.getChat());
                }
                // Progress is counted before the message is stored and reported on the UI thread
                // only while the fragment is attached.
                tempProgress++;
                activity.runOnUiThread(() -> {
                    try {
                        if (uploadDownloadListener != null && fragementAttached) {
                            uploadDownloadListener.onDownload(tempProgress);
                        }
                    } catch (Exception e) {
                        Log.i(LOG, "Exception uploadDownloadListener" + e.getMessage());
                    }
                });
                m.setIncoming(zangiMessageP2P.getIsRecived() == 1);
                m.setMsg(zangiMessageP2P.getMsg());
                m.setMsgId(zangiMessageP2P.getMsgId());
                m.setMsgType(zangiMessageP2P.getMsgType());
                // There is no try here, so a non-numeric seen or delivery value throws out of this
                // method and the rest of the payload is not stored.
                m.setSeen(Integer.parseInt(zangiMessageP2P.getSeen()) == 1);
                m.setTime(zangiMessageP2P.getTime());
                if (!m.isIncoming()) {
                    m.setStatus(Integer.parseInt(zangiMessageP2P.getDelivery()) == 1 ? MessageStatus.delivery : MessageStatus.serverRecived);
                }
                // Same placeholder info as in `storeMessages`: -1 for smile, link and widths,
                // saved before the message it is attached to.
                ZangiMessageInfo msgInfo = new ZangiMessageInfo();
                msgInfo.setHasSmile(-1);
                msgInfo.setHasLink(-1);
                msgInfo.setMsgId(m.getMsgId());
                msgInfo.setlWidth(-1);
                msgInfo.setWidth(-1);

                ZangiEngine.getInstance().getStorageService().addMessageInfo(msgInfo);
                m.setZangiMessageInfo(msgInfo);

                Log.i(LOG, "Storing zangi message " + zangiMessageP2P.toString());
                ZangiEngine.getInstance().getStorageService().addMessage(m);
            }
        }
    }

}

package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBMessageStatusListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Manager sınıfı
 * Chat mesajları işlendiğinde tüm dinleyicilere bildirilir.
 * Private chat mesajlaşmasını yalnızca tek bir kullanıcı ile yapmamıza olanak sağlayan bir servis sunuyoruz.
 */
public class PrivateChatManager implements QBIsTypingListener, QBMessageListener, QBMessageStatusListener, QBPrivateChatManagerListener,
        SessionCallback, ConnectionListener {
    // PrivateChat'e dahil olan kullanıcı
    private QBUser currentUser;
    private QBSession session;
    // Singleton için, PrivateChatManager'in tek bir nesnesinin olması için
    private static PrivateChatManager instance;
    private QBChatService chatService;
    private QBPrivateChatManager privateChatManager;
    // İki kullanıcı arasındaki sohbeti bu değişkende tutuyoruz.
    private QBPrivateChat privateChat;
    // Sohbetleri dinleyen Listener'ları barındırır.
    private List<PrivateChatListener> listeners;
    // Chat defalarca başlamamak için, hangi durumda olduğunu belirtmek için.
    private LoginStatus status = LoginStatus.UNKNOW_STATUS;
    // Bağlantı durumu
    private ConnectionState connectionState = ConnectionState.UNKNOWN;
    // PrivateChat oturumunun hazır olup olmadığı
    private boolean chatReady = false;
    // Tekrar deneme görevini zamanlamak için
    private Handler handler;
    // Login adımlarının bildirildiği dinleyici
    private DataLoadListener listener;
    // User'ın username'ine ait
    private String loginName;
    private String password;
    private String fullName;
    // Singleton desenine uygun, yalnızca kendisi üzerinden nesne üreten private
    // constructor
    private PrivateChatManager() {
    }

    /**
     * Drives the login loop. Each run first tries to open the private chat, and if that has not
     * worked it starts over with a new session using the stored credentials. Only a refused
     * sign-up ends the attempts.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (status == LoginStatus.UNKNOW_STATUS) return;
            Object user;
            try {
                // This is skipped until SESSION_CREATED has set currentUser. The chat is opened
                // with the id of currentUser itself.
                if ((!chatReady) && (currentUser != null)) {
                    initPrivateChat(currentUser.getId().intValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If initPrivateChat threw or was skipped, chatReady is still false and the whole
            // chain restarts from createSession.
            if (!chatReady) {
                status = LoginStatus.LOGGING;
                try {
                    user = new QBUser(loginName, password);
                    ((QBUser) user).setFullName(fullName);
                    createSession((QBUser) user, PrivateChatManager.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // This is the only place that sets LOGGED. The listener gets QB_CHAT_READY once
                // and is then cleared, so later runs do not notify it again.
                status = LoginStatus.LOGGED;
                if (listener != null) {
                    listener.onDataLoaded(LoginStep.QB_CHAT_READY);
                    listener = null;
                }
            }
        }
    };

    @Override
    public void processError(QBChat chat, QBChatException exception, QBChatMessage message) {
        handleError((QBPrivateChat) chat, exception, message);
    }

    /**
     * Every incoming message goes through sendMessage, which sends a delivered notice for it and
     * then notifies listeners.
     */
    @Override
    public void processMessage(QBChat chat, QBChatMessage message) {
        sendMessage((QBPrivateChat) chat, message);
    }

    /**
     * The cast assumes this listener only receives private chats; any other chat type throws
     * ClassCastException.
     */
    @Override
    public void processUserIsTyping(Object chat, Integer userId) {
        onTypingStarted((QBPrivateChat) chat, userId);
    }

    @Override
    public void processUserStopTyping(Object chat, Integer userId) {
        onTypingStopped((QBPrivateChat) chat, userId);
    }


    /**
     * Singleton Pattern
     */
    public static PrivateChatManager getInstance() {
        if (instance == null) {
            instance = new PrivateChatManager();
        }
        return instance;
    }

    /**
     * Singleton desenine uygun bir çikti döndürür
     *
     * @throws NullPointerException
     */
    public static PrivateChatManager requireInstance() throws NullPointerException {
        // This throws if getInstance has never been called. It does not create the instance.
        if (instance == null)
            throw new NullPointerException("QBManager' instance is null. Please Firstly run \"QBBuilder.build()\"");
        return instance;
    }

    /**
     * This must run before login, addListener or removeListener, because handler and listeners are
     * only created here. Calling it again replaces listeners with an empty list and drops
     * registered listeners.
     */
    public void init(Context context) throws PackageManager.NameNotFoundException, NullPointerException {
        handler = new Handler();
        QBSettings.getInstance().setServerApiDomain("apisg.quickblox.com");
        QBSettings.getInstance().setChatServerDomain("chatsg.quickblox.com");
        QBSettings.getInstance().setContentBucketName("chatsg.quickblox.com");
        QBSettings.getInstance().setTurnServerDomain("turnserver.quickblox.com");
        QBSettings.getInstance().fastConfigInit("YOUR_APP_ID", "YOUR_AUTH_KEY", "YOUR_AUTH_SECRET");
        if (!QBChatService.isInitialized()) {
            QBChatService.init(context);
        }
        listeners = new ArrayList<>();
    }


    /**
     * Chat servisinden çıkış yapar ve kullanıcı bilgilerini sıfırlar.
     */
    public void logout(final QBEntityCallback callback) {
        // With no chat service yet, the state is reset at once and the callback's no-argument
        // onSuccess runs synchronously.
        if (chatService == null) {
            currentUser = null;
            chatReady = false;
            session = null;
            loginName = "";
            password = "";
            fullName = "";
            status = LoginStatus.UNKNOW_STATUS;
            connectionState = ConnectionState.UNKNOWN;
            if (callback != null) callback.onSuccess();
        } else {
            // The reset happens only on success; onError leaves credentials, user and status
            // unchanged.
            chatService.logout(new QBEntityCallback() {
                @Override
                public void onSuccess(Object o, Bundle bundle) {
                    currentUser = null;
                    chatReady = false;
                    session = null;
                    loginName = "";
                    password = "";
                    fullName = "";
                    status = LoginStatus.UNKNOW_STATUS;
                    connectionState = ConnectionState.UNKNOWN;
                    if (callback != null) callback.onSuccess(o, bundle);
                }

                @Override
                public void onSuccess() {
                    currentUser = null;
                    chatReady = false;
                    session = null;
                    loginName = "";
                    password = "";
                    fullName = "";
                    status = LoginStatus.UNKNOW_STATUS;
                    connectionState = ConnectionState.UNKNOWN;
                    if (callback != null) callback.onSuccess();
                }

                @Override
                public void onError(List list) {
                    if (callback != null) callback.onError(list);
                }
            });
        }
    }

    /**
     * private chat manager nesnesini döndürür.
     * Quickblox servisi tarafından sağlanmaktadır.
     * Quickblox servisi kullanan tüm Chat hizmetlerinin manager nesnesidir.
     *
     * @return chat manager nesnesidir
     */
    public QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }

    /**
     * İşlemlere ait Listener eklendiği method
     * Eklenen tüm Listener nesneleri listeners internal list container listesine eklenir.
     * Aynı dinleyici ikinci kez eklenmez.
     *
     * @param listener - Eklenen dinleyici
     */
    public void addListener(PrivateChatListener listener) {
        // Duplicates are detected with equals, and removeListener uses equals too.
        for (PrivateChatListener l : listeners) {
            if (l.equals(listener)) {
                return;
            }
        }
        listeners.add(listener);
    }

    /**
     * QBUser' , chat servisine bağlı kullanıcıya ait bilgileri almak için nesneyi döndürür.
     *
     * @return current user nesnesi
     */
    public QBUser getCurrentUser() {
        return currentUser;
    }

    public boolean removeListener(PrivateChatListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Chat servisine login olan kullanıcının durumunu döndürür.
     * Chat sistemine ne durumda olduğunu döndürür. LOGGED veya LOGGING durumlarında tekrar login yapılamaz.
     */
    public LoginStatus getStatus() {
        return this.status;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Parametre olarak gelen kullanıcı adı, şifre ve fullname bilgilerini
     * saklıyoruz. Retry method'unu çalıştırıyoruz.
     *
     * @param loginName   - Kullanıcı ismi
     * @param password    - Password bilgisi
     * @param fullName    - Full name
     * @param listener   - Login adımlarının bildirileceği dinleyici
     */
    public void login(String loginName, String password, String fullName, DataLoadListener listener) {
        // A second call while logging in or logged in is rejected. Its credentials and listener
        // are ignored, and only the new listener is told QB_CHAT_READY_OR_LOGINING.
        if ((status == LoginStatus.LOGGED) || (status == LoginStatus.LOGGING)) {
            if (listener != null)
                listener.onDataLoaded(LoginStep.QB_CHAT_READY_OR_LOGINING);
            return;
        }
        // The status must be set before scheduleRetry, because scheduleRetry does nothing while
        // the status is UNKNOW_STATUS.
        status = LoginStatus.LOGGING;
        this.listener = listener;
        this.loginName = loginName;
        this.password = password;
        this.fullName = fullName;
        scheduleRetry();
    }

    /**
     * Quickblox sisteminde güvenli bir şekilde bir oturum başlatmak için çağırdığımız method'dur.
     *
     * @param user - Quickblox chat service' user nesnesi
     * @param callback - Projemiz içinde yaratılan bir tür internal Listener mantığında callback işleminin response'u.
     */
    private void createSession(final QBUser user, final SessionCallback callback) {
        QBAuth.createSession(user, new QBEntityCallback() {
            @Override
            public void onError(List list) {
                // A null list, an empty list or a null first element is reported as UNKNOWN_ERROR,
                // which leads to a retry.
                if ((list == null) || (list.size() <= 0) || (list.get(0) == null)) {
                    callback.onSessionResult(LoginStep.UNKNOWN_ERROR, user, null, new Exception(String.valueOf(list)));
                    return;
                }
                // Only a first element exactly equal to "Unauthorized" leads to sign-up. The
                // element is cast to String, so a non-string first element throws.
                if (((String) list.get(0)).equals("Unauthorized")) {
                    callback.onSessionResult(LoginStep.UNAUTHORIZED_ERROR, user, null, new Exception(list.toString()));
                    return;
                }
                callback.onSessionResult(LoginStep.UNKNOWN_ERROR, user, null, new Exception(list.toString()));
            }

            // Only the two-argument onSuccess moves the flow forward.
            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(Object result, Bundle bundle) {
                handleSession((QBSession) result, bundle);
            }

            public void handleSession(QBSession newSession, Bundle bundle) {
                callback.onSessionResult(LoginStep.SESSION_CREATED, user, newSession, null);
            }
        });
    }

    private void signUp(final QBUser newUser, final SessionCallback callback) {
        // This first opens a session without a user, then registers newUser. A successful sign-up
        // reports QB_SIGN_UP, and the following retry logs in with the stored credentials.
        QBAuth.createSession(new QBEntityCallback() {
            @Override
            public void onError(List list) {
                callback.onSessionResult(LoginStep.QB_SIGN_UP_CREATE_SESSION_ERROR, null, null, new Exception(list.toString()));
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(Object o, Bundle bundle) {
                handleSession((QBSession) o, bundle);
            }

            public void handleSession(QBSession session, Bundle bundle) {
                QBUsers.signUp(newUser, new QBEntityCallback() {
                    @Override
                    public void onSuccess(Object result, Bundle resultBundle) {
                        handleSignUp((QBUser) result, resultBundle);
                    }

                    @Override
                    public void onSuccess() {
                        callback.onSessionResult(LoginStep.QB_SIGN_UP, newUser, null, null);
                    }

                    @Override
                    public void onError(List list) {
                        System.out.println(list.toString());
                        // On failure the user passed on is null and the server's error list only
                        // goes to standard output.
                        callback.onSessionResult(LoginStep.QB_SIGN_UP_ERROR, null, null, new Exception("QBUser' sign up olurken bir hata meydana geldi."));
                    }

                    public void handleSignUp(QBUser user, Bundle bundle) {
                        callback.onSessionResult(LoginStep.QB_SIGN_UP, user, null, null);
                    }
                });
            }
        });
    }

    /**
     * Bağlantı kurulan Quickblox Server' yine bağlı sohbete login olduğumuz method.
     * Belli başlı state'ler ile kullanıcıya chat servisinin stabil olup olmadığı bilgisi verilir.
     *
     * @param user      - Quickblox kullanıcısı
     * @param callback - Sonucun bildirileceği callback
     */
    private void loginChat(final QBUser user, final SessionCallback callback) {
        // If the service is already logged in, success is reported directly and no connection
        // listener or presence sending is set up.
        chatService = QBChatService.getInstance();
        if (!chatService.isLoggedIn()) {
            chatService.login(user, new QBEntityCallbackImpl() {

                @Override
                public void onSuccess() {
                    chatService.addConnectionListener(PrivateChatManager.this);
                    try {
                        // A failure to start presence sending is caught, so the chat login is
                        // still reported as successful.
                        chatService.startAutoSendPresence(20); // connection
                        // canlılık
                        // döngü
                        // zamanı
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.onSessionResult(LoginStep.QB_CHAT_LOGGED, user, null, null);
                }

                @Override
                public void onError(List list) {
                    callback.onSessionResult(LoginStep.QB_CHAT_LOGGED_ERROR, user, null, new Exception("Chat Service'e login olurken hata oluştu."));
                }
            });
        } else {
            callback.onSessionResult(LoginStep.QB_CHAT_LOGGED, user, null, null);
        }
    }

    @Override
    public void onSessionResult(LoginStep step, QBUser user, QBSession newSession, Exception error) {
        // The step listener sees every step, including errors, before the step is handled.
        if (listener != null) {
            listener.onDataLoaded(step);
        }
        if (error != null) {
            error.printStackTrace();
        }
        switch (step) {
            case SESSION_CREATED:
                // The id from the new session is copied into the user before the chat login, which
                // needs it.
                user.setId(newSession.getUserId());
                session = newSession;
                currentUser = user;
                loginChat(this.currentUser, this);
                break;
            case UNAUTHORIZED_ERROR:
                // A rejected login is treated as an unknown user, so sign-up is attempted. If the
                // sign-up is refused too, the login stops.
                signUp(user, this);
                break;
            case UNKNOWN_ERROR:
                scheduleRetry();
                break;
            case QB_SIGN_UP:
                scheduleRetry();
                break;
            case QB_SIGN_UP_ERROR:
                // A refused sign-up (a taken login means the password was wrong) ends the loop,
                // and a later login call starts again.
                status = LoginStatus.UNKNOW_STATUS;
                break;
            case QB_SIGN_UP_CREATE_SESSION_ERROR:
                scheduleRetry();
                break;
            // A successful chat login does not set LOGGED here. The retry opens the private chat,
            // and LOGGED is set only after that works.
            case QB_CHAT_LOGGED:
                scheduleRetry();
                break;
            case QB_CHAT_LOGGED_ERROR:
                scheduleRetry();
                break;
            default:
                break;
        }
    }

    /**
     * Durum UNKNOW_STATUS değilse 1000 ms gecikme ekledikten sonra retryTask runnable'ını çalıştırır.
     */
    private void scheduleRetry() {
        // After logout resets the status, no further retry is posted from here.
        if (status == LoginStatus.UNKNOW_STATUS) return;
        handler.postDelayed(retryTask, 1000);
    }

    /**
     * Bu method internal olarak private'tır. Yalnızca login işlemleri
     * sonrasında çağrılır.
     *
     * @param userId - Sohbet açılacak kullanıcı id'si
     */
    private void initPrivateChat(int userId) {
        try {
            // The manager listener is added again on every call. An existing chat only gets this
            // object as a message listener; a new chat gets it through createChat.
            privateChatManager = QBChatService.getInstance().getPrivateChatManager();
            privateChatManager.addPrivateChatManagerListener(this);
            privateChat = privateChatManager.getChat(userId);
            if (privateChat == null) {
                privateChat = privateChatManager.createChat(userId, this);
            } else {
                privateChat.addMessageListener(this);
            }
            QBChatService.getInstance().getMessageStatusesManager().addMessageStatusListener(this);
            // chatReady becomes true only if every step above succeeded.
            chatReady = true;
        } catch (Exception e) {
            chatReady = false;
            e.printStackTrace();
        }
    }


    /**
     * Verilen kullanıcıyla olan private chat nesnesini döndürür, yoksa oluşturur.
     *
     * @param userId - Karşıdaki kullanıcının id'si
     * @return private chat nesnesi
     */
    public QBPrivateChat getOrCreatePrivateChat(int userId) {
        // privateChatManager is null until initPrivateChat has succeeded, so calling this earlier
        // throws.
        QBPrivateChat chat = privateChatManager.getChat(userId);
        if (chat == null) {
            chat = privateChatManager.createChat(userId, this);
        } else {
            chat.addMessageListener(this);
        }
        return chat;
    }


    /**
     * Mesajı alanlara bilgi veren method
     *
     * @param chat - Mesajlaşma oturumu
     * @param message - İlgili mesaj nesnesi
     */
    private void notifyMessage(QBPrivateChat chat, QBChatMessage message) {
        // Each listener is called in its own try block, so one failing listener does not stop the
        // others. The other notify methods follow the same rule.
        for (PrivateChatListener l : listeners) {
            try {
                l.onMessageReceived(chat, message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mesaj okunduğunda dinleyicilere bilgi verir.
     */
    private void notifyMessageRead(Integer userId, String dialogId, String messageId) {
        for (PrivateChatListener l : listeners) {
            try {
                // A read notice is passed to listeners through onUserJoined.
                l.onUserJoined(userId, dialogId, messageId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mesaj teslim edildiğinde dinleyicilere bilgi verir.
     */
    private void notifyMessageDelivered(Integer userId, String dialogId, String messageId) {
        for (PrivateChatListener l : listeners) {
            try {
                // A delivered notice is passed to listeners through onUserStatusChanged.
                l.onUserStatusChanged(userId, dialogId, messageId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Yazma durumunu dinleyicilere bildirir.
     */
    private void notifyTyping(TypingEvent typingEvent, QBPrivateChat chat) {
        for (PrivateChatListener l : listeners) {
            try {
                // Typing start and stop are passed to listeners through onChatCreated. The user id
                // is not passed on.
                l.onChatCreated(typingEvent, chat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bağlantıya ait durumu notify eder
     */
    private void notifyConnectionState(ConnectionState connectionState) {
        for (PrivateChatListener l : listeners) {
            try {
                // Connection state changes are passed to listeners through onChatRemoved.
                l.onChatRemoved(connectionState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * ConnectionListener' Method overrides
     */
    @Override
    public void authenticated(XMPPConnection connection) {

    }

    @Override
    public void connected(XMPPConnection connection) {
        connectionState = ConnectionState.CONNECTED;
        notifyConnectionState(connectionState);
    }

    @Override
    public void connectionClosed() {
        connectionState = ConnectionState.CONNECTION_CLOSED;
        notifyConnectionState(connectionState);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // A connection closed with an error is reported as CONNECTING_FAILED.
        connectionState = ConnectionState.CONNECTING_FAILED;
        notifyConnectionState(connectionState);
    }

    @Override
    public void reconnectingIn(int seconds) {
        // The number of seconds until the next attempt is not passed on.
        connectionState = ConnectionState.CONNECTION_RECONNECTING;
        notifyConnectionState(connectionState);
    }

    @Override
    public void reconnectionSuccessful() {
        connectionState = ConnectionState.CONNECTED;
        notifyConnectionState(connectionState);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        connectionState = ConnectionState.CONNECTION_RECONNECTED_FAILED;
        notifyConnectionState(connectionState);
    }


    /**
     * QBPrivateChat Listener Methods
     **/

    @Override
    public void chatCreated(final QBPrivateChat privateChat, final boolean createdLocally) {
        // Only chats opened by the other side replace privateChat here. Chats created locally
        // already received this object as their listener in createChat.
        if (!createdLocally) {
            this.privateChat = privateChat;
            this.privateChat.addMessageListener(this);
        }
    }

    @Override
    public void processMessageDelivered(String messageId, String dialogId, Integer userId) {
        // The arguments are passed on in a different order: userId, dialogId, messageId.
        notifyMessageDelivered(userId, dialogId, messageId);
    }

    @Override
    public void processMessageRead(String messageId, String dialogId, Integer userId) {
        notifyMessageRead(userId, dialogId, messageId);
    }

    public void onTypingStarted(QBPrivateChat chat, final Integer userId) {
        notifyTyping(TypingEvent.TYPING, chat);
    }

    public void onTypingStopped(QBPrivateChat chat, final Integer userId) {
        notifyTyping(TypingEvent.TYPING_STOP, chat);
    }

    public void sendMessage(QBPrivateChat chat, final QBChatMessage message) {
        try {
            chat.deliverMessage(message);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // Listeners are notified even when deliverMessage throws.
        notifyMessage(chat, message);
    }

    public void handleError(QBPrivateChat chat, QBChatException e, QBChatMessage chatMessage) {
    }

}

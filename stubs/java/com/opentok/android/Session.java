// Stands in for the OpenTok Android SDK and its video service: sessions live in this process. A
// client that connects to a session id meets the clients already connected to it, publishing makes
// a stream the others receive, subscribing to a stream starts its (blank) video, and disconnecting
// drops the client's connection and stream for the others. Callbacks come on the main looper.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    /** The connected clients of each session id. */
    private static final Map<String, List<Session>> sessions = new HashMap<>();

    private final String apiKey;
    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    private PublisherKit publisher;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Session(Context context, String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public void connect(final String token) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty key, session id and token connect here, while the OpenTok service
                // checks the credentials and can refuse them.
                if (isEmpty(apiKey) || isEmpty(sessionId) || isEmpty(token)) {
                    if (sessionListener != null) sessionListener.onError(Session.this, new OpentokError("Invalid session credentials"));
                    return;
                }
                if (connection != null) return;
                List<Session> others;
                synchronized (sessions) {
                    List<Session> members = sessions.get(sessionId);
                    if (members == null) {
                        members = new ArrayList<>();
                        sessions.put(sessionId, members);
                    }
                    others = new ArrayList<>(members);
                    connection = new Connection();
                    members.add(Session.this);
                }
                if (sessionListener != null) sessionListener.onConnected(Session.this);
                for (Session other : others) {
                    if (connectionListener != null) connectionListener.onConnectionCreated(Session.this, other.connection);
                    if (other.connectionListener != null) other.connectionListener.onConnectionCreated(other, connection);
                    if (other.publisher != null && other.publisher.stream != null && sessionListener != null) {
                        sessionListener.onStreamReceived(Session.this, other.publisher.stream);
                    }
                }
            }
        });
    }

    private List<Session> others() {
        synchronized (sessions) {
            List<Session> members = sessions.get(sessionId);
            List<Session> result = members == null ? new ArrayList<Session>() : new ArrayList<>(members);
            result.remove(this);
            return result;
        }
    }

    public void publish(final PublisherKit publisherKit) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) {
                    if (publisherKit.listener != null) publisherKit.listener.onError(publisherKit, new OpentokError("Session is not connected"));
                    return;
                }
                publisher = publisherKit;
                publisherKit.stream = new Stream(connection, publisherKit.getName());
                if (publisherKit.listener != null) publisherKit.listener.onStreamCreated(publisherKit, publisherKit.stream);
                for (Session other : others()) {
                    if (other.sessionListener != null) other.sessionListener.onStreamReceived(other, publisherKit.stream);
                }
            }
        });
    }

    public void subscribe(final SubscriberKit subscriber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) {
                    if (sessionListener != null) sessionListener.onError(Session.this, new OpentokError("Session is not connected"));
                    return;
                }
                if (subscriber.videoListener != null && subscriber.getSubscribeToVideo()) {
                    subscriber.videoListener.onVideoDataReceived(subscriber);
                }
            }
        });
    }

    public void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connection == null) return;
                List<Session> others = others();
                synchronized (sessions) {
                    List<Session> members = sessions.get(sessionId);
                    if (members != null) {
                        members.remove(Session.this);
                        if (members.isEmpty()) sessions.remove(sessionId);
                    }
                }
                Stream stream = publisher == null ? null : publisher.stream;
                for (Session other : others) {
                    if (stream != null && other.sessionListener != null) other.sessionListener.onStreamDropped(other, stream);
                    if (other.connectionListener != null) other.connectionListener.onConnectionDestroyed(other, connection);
                }
                if (publisher != null && stream != null && publisher.listener != null) {
                    publisher.listener.onStreamDestroyed(publisher, stream);
                }
                publisher = null;
                connection = null;
                if (sessionListener != null) sessionListener.onDisconnected(Session.this);
            }
        });
    }
}

package unnamed;

/**
 * Callbacks for the open chat screen: a received message, a connection state change, and
 * onStateChanged with whether the opponent is typing.
 */
public interface ChatEventListener
{
	public void onMessageSelected(ChatMessageRecord message);

	public void onChatSelected(ConnectionState connectionState);

	public void onStateChanged(boolean isTyping);
}

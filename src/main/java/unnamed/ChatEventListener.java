package unnamed;

/**
 * Callbacks for chat screens; onStateChanged passes whether the activity is visible.
 */
public interface ChatEventListener
{
	public void onMessageSelected(ChatMessageRecord message);

	public void onChatSelected(ConnectionState chatSource);

	public void onStateChanged(boolean isActivityVisible);
}

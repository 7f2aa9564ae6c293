/*
 * Callbacks for QuickBlox private chats: incoming messages, chat creation with a typing event,
 * users joining or changing status with a photo URL, and chat removal.
 */
package unnamed;

import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;

public interface PrivateChatListener
{
	public void onMessageReceived(QBPrivateChat privateChat, QBChatMessage chatMessage);

	public void onChatCreated(TypingEvent typingEvent, QBPrivateChat privateChat);

	public void onUserJoined(Integer userId, String status, String photoUrl);

	public void onChatRemoved(ConnectionState opponentId);

	public void onUserStatusChanged(Integer userId, String status, String photoUrl);
}

/*
 * Row click callbacks: one reports a position, the other a text id.
 */
package unnamed;

public interface ItemClickListener
{
	void onItemClick(int position);
	void onTextClick(String chatId);
}

/*
 * Serializable source marker whose only value, SG, is stored by the chat adapter.
 */
package unnamed;

import java.io.Serializable;

public enum ChatSource implements Serializable
{
	SG
}

package unnamed;

/**
 * Marker for a host of feed cards (MixedFeedAdapter, ProfileCardHolder). The cards keep the
 * listener but call no method on it.
 */
public interface ItemEventListener {
}

package channeltype;

public final class ChannelType {

	/**
	 * The notification channel types: 1 default, 2 messages, 3 calls.
	 */
	public static final int[] VALUES = {1, 2, 3};

}

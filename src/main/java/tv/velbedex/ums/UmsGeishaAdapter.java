/*
 * Connects to UMS over a WebSocket client and turns its callbacks into calls on the caller's
 * AdapterListener. Each incoming text frame is decoded with the JSON message format, and the
 * listener gets either the message or a parse error. Once the socket opens, the listener receives
 * a connection object that encodes outbound messages with the same format and sends them over the
 * same client. The URL starts at the default host, and connect reads whatever setUmsUrlForHost
 * last set.
 */
package tv.velbedex.ums;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Preconditions;
import quince.Strings;

import tv.velbedex.geisha.WebSocketClient;
import tv.velbedex.ums.json.JsonUmsMessageFormat;

/**
 * A {@link UmsAdapter} implementation based on WebSocketClient (geisha project).
 */
public class UmsGeishaAdapter implements UmsAdapter
{
	private static final Logger logger = LoggerFactory.getLogger(UmsGeishaAdapter.class);
	
	private final JsonUmsMessageFormat messageFormat = new JsonUmsMessageFormat();
	private final String userAgent;
	/**
	 * Volatile so that a URL set on one thread is seen when connect runs on another; changing it
	 * after connecting only affects the next connect.
	 */
	private volatile String umsUrl;
	/**
	 * Replaced on every connect, and connection objects read it when they send, so an older
	 * connection object sends through the newest client.
	 */
	private WebSocketClient client;
	
	public UmsGeishaAdapter(String userAgent)
	{
		// An empty user agent becomes null before the null check, so empty and null are both
		// rejected.
		this.userAgent = Preconditions.checkNotNull(Strings.emptyToNull(userAgent));
		setUmsUrlForHost(Ums.DEFAULT_HOST);
	}
		
	//// Implementation
	
	@Override
	public void connect(final AdapterListener listener)
	{
		logger.debug("Connecting to {}", umsUrl);
		client = new WebSocketClient(URI.create(umsUrl), Ums.ORIGIN_URL, userAgent, new WebSocketClient.Listener() {
			@Override
			public void onConnected()
			{
				// The connection is handed over before onConnected, so the listener can already
				// send from inside onConnected.
				listener.onConnectionOpened(new UmsGeishaConnection());
				listener.onConnected();
			}
			
			@Override
			public void onMessage(String message)
			{
				logger.debug("Incoming message: {}", message);
				Either<Exception, InboundUmsMessage> decodedMessage = messageFormat.decode(message);
				logger.debug("Decoded to: {}", decodedMessage);
				// A decode failure never throws here; the raw text and the error go to
				// onMessageParseError.
				if (decodedMessage.isSuccess())
				{
					listener.onMessage(decodedMessage.getSuccess());
				}
				else
				{
					listener.onMessageParseError(message, decodedMessage.getError());
				}	
			}
			
			public void onMessage(byte[] bytes)
			{
				logger.warn("IGNORED a received byte data package!");
			}
	
			@Override
			public void onDisconnected(int code, String reason)
			{
				logger.debug("geisha disconnect reason {} : {}", code, reason);
				listener.onDisconnected();
			}
	
			@Override
			public void onError(Exception e)
			{
				logger.error("geisha error reason: {}", e.getMessage(), e);
				listener.onConnectionError();
			}
		});
		client.connect();
	}
	
	private class UmsGeishaConnection implements UmsConnection
	{
		@Override
		public void send(OutboundUmsMessage msg)
		{
			logger.debug("Sending OutboundUmsMessage: {}", msg);
			String encodedMessage = messageFormat.encode(msg);
			logger.debug("Outgoing message: {}", encodedMessage);
			client.send(encodedMessage);
		}
		
		@Override
		public void disconnect()
		{
			client.disconnect();
		}
	}

	@Override
	public UmsAdapter setUmsUrlForHost(String host)
	{
		umsUrl = Ums.umsUrlForHost(host);
		return this;
	}
	
	protected final String getUmsUrl()
	{
		return umsUrl;
	}
	
}

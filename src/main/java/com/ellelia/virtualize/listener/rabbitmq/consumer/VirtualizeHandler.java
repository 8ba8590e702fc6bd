/*
 * Answers each RabbitMQ delivery by passing it to an IMessageHandler and publishing the returned
 * bytes over the same channel. The reply goes to the delivery's reply-to name, or to the
 * configured routing key when that is absent. If configured, a queue with that name is declared
 * first. The delivery is wrapped in a read-only ICustomMessage whose getters read the delivery
 * each time they are called. Handler and channel failures surface as DeliveryHandleException.
 */
package com.ellelia.virtualize.listener.rabbitmq.consumer;

import com.ellelia.api.ICustomMessage;
import com.ellelia.api.responder.IMessageHandler;
import com.ellelia.api.responder.MessageHandlerException;
import com.rabbitmq.client.BasicProperties;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;

public class VirtualizeHandler implements IDeliveryHandler {
	
	private final IMessageHandler handler;
	private final String exchange;
	private final String routingKey;
	/**
	 * When true, a queue named after the reply target is declared before every reply; the two
	 * flags below set its durability and auto-delete, and it is never exclusive.
	 */
	private final boolean generateReplyTo;
	private final boolean durableReplyTo;
	private final boolean autoDeleteReplyTo;
	
	public VirtualizeHandler(IMessageHandler handler, String exchange, String routingKey, boolean generateReplyTo, boolean durableReplyTo, boolean autoDeleteReplyTo) {
		this.handler = handler;
		this.exchange = exchange;
		this.routingKey = routingKey;
		this.generateReplyTo = generateReplyTo;
		this.durableReplyTo = durableReplyTo;
		this.autoDeleteReplyTo = autoDeleteReplyTo;
	}

	@Override
	public void handleDelivery(final Channel channel, final Delivery delivery) throws DeliveryHandleException {
		// A delivery without reply-to is answered on routingKey. For example, a handler built with
		// routing key "out" publishes such a reply to "out" on the configured exchange.
		String replyTo = delivery.getProperties().getReplyTo();
		if (replyTo == null) {
			replyTo = routingKey;
		}
		
		if (generateReplyTo) {
			try {
				// A failure here aborts the delivery before the handler is called, so no reply is
				// produced.
				channel.queueDeclare(replyTo, durableReplyTo, false, autoDeleteReplyTo, null);
			} catch (IOException e) {
				throw new DeliveryHandleException("Error generating Reply To queue.", e);
			}
		}
		
		try {
			ICustomMessage<Object> message = getCustomMessage(delivery);
			byte[] response = handler.handleMessage(message);
			// The reply reuses the incoming properties unchanged, so headers, content type and any
			// correlation id come back as they arrived.
			channel.basicPublish(exchange, replyTo, delivery.getProperties(), response);
		} catch (MessageHandlerException e) {
			throw new DeliveryHandleException("Error sending/receiving message from Virtualize.", e);
		} catch (IOException e) {
			throw new DeliveryHandleException("Error sending response to Reply To queue.", e);
		}		
	}
	
	/**
	 * Keeps references to the delivery and its properties rather than copying values up front.
	 */
	private ICustomMessage<Object> getCustomMessage(final Delivery delivery) {
		final BasicProperties props = delivery.getProperties();
		
		return new ICustomMessage<Object>() {

			@Override
			public byte[] getBodyBytes() {
				return delivery.getBody();
			}

			@Override
			public String getBodyString() {
				// A missing or unsupported encoding falls back to the platform default charset, so
				// the body is always decoded. An encoding name the JVM does not recognise is
				// decoded as if none were given.
				String encoding = getCharacterEncoding();
				if (encoding == null) {
					return new String(getBodyBytes());
				}
				try {
					 return new String(getBodyBytes(), encoding);
				} catch (UnsupportedEncodingException e) {
					 return new String(getBodyBytes());
				}
			}

			@Override
			public String getCharacterEncoding() {
				return props.getContentEncoding();
			}

			@Override
			public String getContentType() {
				return props.getContentType();				
			}

			@Override
			public Object getHeaderField(String key) {
				Map<String, Object> headers = props.getHeaders();
				// Properties without headers yield null here and in getHeaderNames, not an empty
				// result.
				return headers == null ? null : headers.get(key);
			}

			@Override
			public Collection<String> getHeaderNames() {
				Map<String, Object> headers = props.getHeaders();
				return headers == null ? null : headers.keySet();
			}

			@Override
			public String getHeaders() {
				// Builds one "key: value" line per header, in the map's iteration order; a void
				// value reads "null". Returns an empty string when there are no headers.
				StringBuilder sb = new StringBuilder();
				
				Map<String, Object> headers = props.getHeaders();
				if (headers != null) {
					for (Map.Entry<String, Object> entry : headers.entrySet()) {
				        sb.append(entry.getKey());
				        sb.append(": ");
				        sb.append(entry.getValue());
				        sb.append('\n');
				    }
				}
				return sb.toString();
			}

			@Override
			public void setBodyBytes(byte[] bodyBytes) {
				// Ignored: the delivered message is read-only
			}

			@Override
			public void setBodyString(String bodyString) {
				// Ignored: the delivered message is read-only
			}

			@Override
			public void setCharacterEncoding(String encoding) {
				// Ignored: the delivered message is read-only
			}

			@Override
			public void setContentType(String contentType) {
				// Ignored: the delivered message is read-only
			}

			@Override
			public void setHeader(String name, Object value) {
				// Ignored: the delivered message is read-only
			}
			
		};
	}
}

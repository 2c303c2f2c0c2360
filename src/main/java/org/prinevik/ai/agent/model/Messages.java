package org.prinevik.ai.agent.model;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON-friendly list of {@link Message}
 *
 */
public class Messages extends JSONArray {

	public Messages() {
		super();
	}

	public Messages(final String json) {
		super(json);
	}

	public void add(final Message message) {
		put(message);
	}

	@Override
	public Message get(final int index) {
		// Only elements added through add() are Message instances. Elements parsed by the String
		// constructor are plain JSONObjects and are rebuilt as Message and stored back in place.
		Object element = super.get(index);
		if (element instanceof Message) {
			return (Message) element;
		}
		Message message = new Message(element.toString());
		put(index, message);
		return message;
	}

	public void addMessage(final String json) {
		add(new Message(json));
	}

	public void addMessage(final String role, final String content) {
		// Role.valueOf needs the exact constant name and throws IllegalArgumentException on any
		// other text.
		add(new Message(Message.Role.valueOf(role), content));
	}

	public void addMessage(final String role, final JSONObject content) {
		add(new Message(Message.Role.valueOf(role), content));
	}

	public void addMessage(final String role, final String purpose, final String type, final InputStream fileInputStream) {
		add(new Message(Message.Role.valueOf(role), purpose, Message.FileType.valueOf(type), fileInputStream));
	}

	public void addMessage(final String role, final String purpose, final String type, final InputStream fileInputStream, final String fileContentType) {
		add(new Message(Message.Role.valueOf(role), purpose, Message.FileType.valueOf(type), fileInputStream, fileContentType));
	}

	public Stream<Message> stream() {
		// Goes through get(), so the same conversion applies to every element.
		return IntStream.range(0, length()).mapToObj(this::get);
	}

	/**
	 * Replaces the content of earlier tool results that are superseded by the
	 * current (most recent) call. A result is <b>superseded</b> when:
	 * <ul>
	 *   <li>its originating tool call (another assistant {@code tool_calls} entry)
	 *       uses the same function name and the exact same arguments, AND</li>
	 *   <li>it comes from an <b>earlier</b> call (a different {@code tool_call_id})
	 *       than the one that produced this latest result.</li>
	 * </ul>
	 * Earlier duplicate results are kept as lean {@code "[superseded]"} markers so
	 * every {@code tool_call} still has a {@code tool} result. The latest result
	 * is never touched.
	 *
	 * @param toolName          function name of that call
	 * @param toolArguments     JSON arguments string of that call
	 * @param currentToolCallId id of the call whose result is being stored now
	 */
	public void supersedePriorResults(final String toolName, final String toolArguments, final String currentToolCallId) {
		// 1. Collect ids of earlier tool calls with the same name + arguments.
		Set<String> priorIds = new HashSet<>();
		for (int i = 0; i < length(); i++) {
			JSONObject msg = optJSONObject(i);
			if (msg == null || !"assistant".equals(msg.optString("role"))) {
				continue;
			}
			JSONArray toolCalls = msg.optJSONArray("tool_calls");
			if (toolCalls == null) {
				continue;
			}
			for (int j = 0; j < toolCalls.length(); j++) {
				JSONObject toolCall = toolCalls.optJSONObject(j);
				if (toolCall == null) {
					continue;
				}
				// A missing id reads as an empty string. currentToolCallId must be non-null
				// because equals is called on it.
				String callId = toolCall.optString("id");
				// Never mark the latest call itself as superseded.
				if (currentToolCallId.equals(callId)) {
					continue;
				}
				JSONObject function = toolCall.optJSONObject("function");
				if (function == null) {
					continue;
				}
				// Arguments are compared as raw text, so the same JSON with a different key order
				// or spacing does not count as a duplicate.
				if (toolName.equals(function.optString("name"))
						&& toolArguments.equals(function.optString("arguments"))) {
					priorIds.add(callId);
				}
			}
		}
		// With no earlier duplicates there is nothing to rewrite, so the second pass is skipped.
		if (priorIds.isEmpty()) {
			return;
		}
		// 2. Replace the content of the matching earlier tool-result messages.
		for (int i = 0; i < length(); i++) {
			JSONObject msg = optJSONObject(i);
			if (msg == null || !"tool".equals(msg.optString("role"))) {
				continue;
			}
			if (priorIds.contains(msg.optString("tool_call_id"))) {
				// The message is overwritten in place rather than removed, so each earlier
				// tool_call keeps its paired result.
				msg.put("content", "[superseded]");
			}
		}
	}

	/**
	 * Rebuilds each element from its JSON text, so the copy shares no nested objects with the
	 * source.
	 */
	public static Messages deepCopy(Messages messages) {
		Messages copy = new Messages();
		for (Object m : messages) {
			copy.add(new Message(m.toString()));
		}
		return copy;
	}
}

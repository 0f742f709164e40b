/*
 * Stand-in for the host platform's object handle (not part of the library). An object keeps named
 * properties and takes and gives them as JSON; a list object (%Library.ListOfObjects) takes
 * Insert and gives its items back; a stream object (%Stream.*) takes bytes, tells its Size and
 * reads them back; getCredentials answers what the caller registered with IRIS.setCredentials.
 */
package com.cyvodex.jdbc;

import com.cyvodex.gateway.GatewayContext;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IRISObject {
	private static final Gson GSON = new Gson();

	private final String className;
	private final Map<String, Object> properties = new LinkedHashMap<>();
	private final List<Object> items = new ArrayList<>();
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private int readPosition;

	public IRISObject(String className) {
		this.className = className;
	}

	public void set(String name, Object value) {
		properties.put(name, value);
	}

	public Object get(String name) {
		return properties.get(name);
	}

	public Object getObject(String name) {
		return properties.get(name);
	}

	public String getString(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public Long getLong(String name) {
		if (className.startsWith("%Stream.") && name.equals("Size")) {
			return (long) bytes.size();
		}
		Object value = properties.get(name);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public Boolean getBoolean(String name) {
		Object value = properties.get(name);
		// The host keeps booleans as 1 and 0.
		return value == null || value instanceof Boolean ? (Boolean) value : !value.toString().equals("0");
	}

	public Object invoke(String methodName, Object... args) {
		switch (methodName) {
		case "Insert":
			items.add(args[0]);
			return null;
		case "Count":
			return (long) items.size();
		case "GetAt":
			return items.get(((Number) args[0]).intValue() - 1);
		case "Write":
			bytes.writeBytes((byte[]) args[0]);
			return null;
		case "Rewind":
			readPosition = 0;
			return null;
		case "Read":
			int length = Math.min(((Number) args[0]).intValue(), bytes.size() - readPosition);
			if (length <= 0) {
				return null;
			}
			byte[] chunk = Arrays.copyOfRange(bytes.toByteArray(), readPosition, readPosition + length);
			readPosition += length;
			return chunk;
		case "%JSONImport":
			for (Map.Entry<String, JsonElement> e : GSON.fromJson((String) args[0], JsonObject.class).entrySet()) {
				properties.put(e.getKey(), fromJson(e.getValue()));
			}
			return null;
		case "%JSONExportToString":
			JsonObject json = new JsonObject();
			properties.forEach((name, value) -> {
				// Object properties, such as streams, are not part of the JSON.
				if (!(value instanceof IRISObject)) {
					json.add(name, GSON.toJsonTree(value));
				}
			});
			return json.toString();
		default:
			throw new IllegalArgumentException("Unknown method " + className + "." + methodName);
		}
	}

	public IRISList invokeIRISList(String methodName, Object... args) {
		if (!methodName.equals("getCredentials")) {
			throw new IllegalArgumentException("Unknown method " + className + "." + methodName);
		}
		return GatewayContext.getIRIS().getCredentials((String) args[0]);
	}

	private static Object fromJson(JsonElement value) {
		if (!value.isJsonPrimitive()) {
			return value;
		}
		JsonPrimitive p = value.getAsJsonPrimitive();
		return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsNumber() : p.getAsString();
	}
}

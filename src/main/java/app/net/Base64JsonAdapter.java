/*
 * Converts byte arrays to and from Base64 text for Gson, so binary fields travel as JSON strings.
 * Serializing encodes with Android's Base64 in DEFAULT mode and wraps the result in a
 * JsonPrimitive. Deserializing reads the element as a string and decodes it with the same mode.
 */
package app.net;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * JSON serializer/deserializer for a byte[] as a Base64 string.
 */
@SuppressLint("NewApi")
public class Base64JsonAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

	@Override
	public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		return Base64.decode(json.getAsString(), Base64.DEFAULT);
	}

	@Override
	public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
		// DEFAULT mode wraps long output onto several lines and ends it with a newline, so the
		// JSON string carries those line breaks.
		return new JsonPrimitive(Base64.encodeToString(src, Base64.DEFAULT));
	}
}

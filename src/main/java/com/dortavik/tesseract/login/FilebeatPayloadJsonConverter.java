/*
 * Turns Kafka Connect record values into UTF-8 JSON bytes after reshaping them with
 * FilebeatPayloadUtils; the outgoing direction is the only part of JsonConverter overridden.
 */
package com.dortavik.tesseract.login;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.json.JsonConverter;
import org.json.JSONException;
import org.json.JSONObject;

public class FilebeatPayloadJsonConverter extends JsonConverter {
    @Override
    public byte[] fromConnectData(String topic,Schema schema, Object value){
        try {
            // The value is first read as JSON and then rebuilt as payload JSON; topic and schema
            // play no part in the output.
            JSONObject jsonObject =
                    FilebeatPayloadUtils.convertToPayloadJson(FilebeatPayloadUtils.getJsonFromObject(value));
            return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        }catch (JSONException | SerializationException e){
            // Both JSON and serialization failures are rethrown as DataException, the conversion
            // error type Kafka Connect expects.
            throw new DataException(
                    "Converting Kafka Connect data to byte[] failed due to serialization error: ",
                    e);
        }
    }
}

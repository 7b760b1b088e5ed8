package io.ixmevo.agent.trace.instrument.serialization;

import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.core.JsonGenerator;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.JsonSerializable;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.SerializerProvider;
import io.ixmevo.agent.thirdparty.com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

/**
 * A value that is already JSON. Used as a tag value, it is written into the span's JSON as it is
 * rather than as a quoted string.
 */
public class SerializedValue extends JsonSerializable.Base {

    private final String value;

    public SerializedValue(String value) {
        this.value = value;
    }

    @Override
    public void serialize(JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (value == null) {
            gen.writeNull();
        } else {
            gen.writeRawValue(value);
        }
    }

    @Override
    public void serializeWithType(JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer)
            throws IOException {
        serialize(gen, serializers);
    }

    @Override
    public String toString() {
        return value;
    }

}

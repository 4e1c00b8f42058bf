// Stand-in for the game server API (stubs/, see README): not the real server.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Decodes keyed values into a new mutable object through its field setters. */
public class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> constructor;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> constructor, List<Field<T, ?>> fields) {
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    /** Sets each field whose key is present. */
    public T decode(Map<String, String> values) {
        T object = constructor.get();
        for (Field<T, ?> field : fields) {
            if (values.containsKey(field.key.getKey())) field.set(object, values.get(field.key.getKey()));
        }
        return object;
    }

    @Override
    public T decode(String raw) {
        // The raw string is ignored in this stub, so every field keeps the value the constructor
        // gave it; a real decoder builds the object from its input.
        return decode(Map.of());
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter) {
        void set(T object, String raw) {
            setter.accept(object, key.getCodec().decode(raw));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> constructor;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> constructor) {
            this.constructor = constructor;
        }

        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(key, setter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(constructor, List.copyOf(fields));
        }
    }
}

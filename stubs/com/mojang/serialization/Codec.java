// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: encodes and decodes values over any DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.PrimitiveCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Declares encode and decode itself, whereas DataFixerUpper's Codec gets them by extending its
 * Encoder and Decoder interfaces.
 */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        public <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }

        public String toString() {
            return "Bool";
        }
    };

    PrimitiveCodec<Byte> BYTE = new PrimitiveCodec<>() {
        public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }

        public <T> T write(DynamicOps<T> ops, Byte value) {
            return ops.createByte(value);
        }

        public String toString() {
            return "Byte";
        }
    };

    PrimitiveCodec<Short> SHORT = new PrimitiveCodec<>() {
        public <T> DataResult<Short> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::shortValue);
        }

        public <T> T write(DynamicOps<T> ops, Short value) {
            return ops.createShort(value);
        }

        public String toString() {
            return "Short";
        }
    };

    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        public <T> T write(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }

        public String toString() {
            return "Int";
        }
    };

    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        public <T> T write(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }

        public String toString() {
            return "Long";
        }
    };

    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        public <T> T write(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }

        public String toString() {
            return "Float";
        }
    };

    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        public <T> T write(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }

        public String toString() {
            return "Double";
        }
    };

    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        public <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }

        public String toString() {
            return "String";
        }
    };

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return list(this, minSize, maxSize);
    }

    static <E> Codec<List<E>> list(Codec<E> elementCodec) {
        return list(elementCodec, 0, Integer.MAX_VALUE);
    }

    static <E> Codec<List<E>> list(Codec<E> elementCodec, int minSize, int maxSize) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < minSize || input.size() > maxSize)
                    return DataResult.error(() -> "List has " + input.size() + " elements, expected range [" + minSize + "-" + maxSize + "]");
                List<T> out = new ArrayList<>();
                for (E e : input) {
                    DataResult<T> r = elementCodec.encodeStart(ops, e);
                    // Stops at the first element that fails and returns only its message.
                    // DataFixerUpper's list codec instead goes on with the other elements and
                    // keeps what it did encode as a partial result.
                    if (r instanceof DataResult.Error<T> err) return DataResult.error(err::message);
                    out.add(r.getOrThrow());
                }
                if (prefix == null || Objects.equals(prefix, ops.empty())) return DataResult.success(ops.createList(out.stream()));
                return ops.mergeToList(prefix, out);
            }

            @Override
            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> out = new ArrayList<>();
                    for (T t : (Iterable<T>) stream::iterator) {
                        DataResult<E> r = elementCodec.parse(ops, t);
                        // Decoding likewise ends at the first bad element with no partial list,
                        // unlike the library codec, which keeps the elements that did decode.
                        if (r instanceof DataResult.Error<E> err) return DataResult.error(err::message);
                        out.add(r.getOrThrow());
                    }
                    if (out.size() < minSize) return DataResult.error(() -> "List is too short: " + out.size() + ", expected range [" + minSize + "-" + maxSize + "]");
                    if (out.size() > maxSize) return DataResult.error(() -> "List is too long: " + out.size() + ", expected range [" + minSize + "-" + maxSize + "]");
                    return DataResult.success(Pair.of(List.copyOf(out), input));
                });
            }

            @Override
            public String toString() {
                return "ListCodec[" + elementCodec + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = ops.mapBuilder();
                for (Map.Entry<K, V> e : input.entrySet())
                    builder = builder.add(keyCodec.encodeStart(ops, e.getKey()), elementCodec.encodeStart(ops, e.getValue()));
                return builder.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> e : (Iterable<Pair<T, T>>) stream::iterator) {
                        DataResult<K> k = keyCodec.parse(ops, e.getFirst());
                        // The first bad key or value ends decoding with no partial map.
                        // DataFixerUpper's map codec skips bad and duplicate entries and keeps the
                        // rest as a partial result alongside the error.
                        if (k instanceof DataResult.Error<K> err) return DataResult.error(err::message);
                        DataResult<V> v = elementCodec.parse(ops, e.getSecond());
                        if (v instanceof DataResult.Error<V> err) return DataResult.error(() -> "Failed to parse entry " + e.getFirst() + ": " + err.message());
                        if (out.put(k.getOrThrow(), v.getOrThrow()) != null) return DataResult.error(() -> "Duplicate entry for key: '" + e.getFirst() + "'");
                    }
                    // Map.copyOf returns an unmodifiable map whose iteration order is unspecified,
                    // so the entry order kept by the LinkedHashMap above is lost. DataFixerUpper's
                    // map codec keeps the input order.
                    return DataResult.success(Pair.of(Map.copyOf(out), input));
                });
            }

            @Override
            public String toString() {
                return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> f = first.decode(ops, input);
                if (f.isSuccess()) return f.map(p -> p.mapFirst(Either::left));
                DataResult<Pair<S, T>> s = second.decode(ops, input);
                if (s.isSuccess()) return s.map(p -> p.mapFirst(Either::right));
                String m1 = f.error().get().message();
                String m2 = s.error().get().message();
                return DataResult.error(() -> "Failed to parse either. First: " + m1 + "; Second: " + m2);
            }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[flatXmapped]";
            }
        };
    }

    /**
     * Built on flatXmap, so the resulting codec's toString ends in [flatXmapped]; the same holds
     * for comapFlatMap and flatComapMap below. DataFixerUpper's own versions name themselves after
     * their own operation.
     */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return self.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, self.encodeStart(ops, input));
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    /** An absent key decodes as empty; a present key that fails to decode fails the whole map. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::ofNullable).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, self.encodeStart(ops, input.get())) : prefix;
            }

            @Override
            public String toString() {
                return "OptionalFieldCodec[" + name + ": " + self + "]";
            }
        };
    }

    /** The default is left out when encoding and given back when the key is absent. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** A map with a type key: the type picks the map codec that reads and writes the other keys. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A t = type.apply(input);
                MapCodec<E> c = (MapCodec<E>) codec.apply(t);
                RecordBuilder<T> builder = ops.mapBuilder().add(typeKey, self.encodeStart(ops, t));
                return c.encode(input, ops, builder).build(prefix);
            }

            @Override
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get(typeKey);
                    if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + map);
                    return self.parse(ops, typeValue).flatMap(t -> {
                        MapCodec<? extends E> c = codec.apply(t);
                        if (c == null) return DataResult.error(() -> "No codec for type " + t);
                        return c.decode(ops, map).map(e -> Pair.<E, T>of(e, input));
                    });
                });
            }

            @Override
            public String toString() {
                return "KeyDispatchCodec[" + self + "]";
            }
        };
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }
}

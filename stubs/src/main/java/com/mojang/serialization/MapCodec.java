// Stand-in for DataFixerUpper's MapCodec: the stand-in host never serializes blocks with it.
package com.mojang.serialization;

import java.util.function.Function;

public final class MapCodec<A> {
    private MapCodec() {
    }

    public static <S, A> MapCodec<A> of(Function<S, A> factory) {
        return new MapCodec<>();
    }
}

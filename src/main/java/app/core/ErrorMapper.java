package app.core;

import java.util.function.Function;

public final class ErrorMapper {
    private ErrorMapper() {
    }

    /**
     * The error through the mapper; null stays null.
     */
    public static <T, R> R map(T error, Function<? super T, ? extends R> mapper) {
        return error != null ? mapper.apply(error) : null;
    }
}

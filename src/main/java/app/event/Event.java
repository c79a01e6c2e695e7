/*
 * Abstract event type with static factories that build AutoEvent instances; each factory leaves
 * code and event context null and throws NullPointerException on a null payload.
 */
package app.event;

public abstract class Event<T> {

    public static <T> Event<T> withDefaultPriority(T payload) {
        return new AutoEvent<>(null, payload, Priority.DEFAULT, null, null);
    }

    public static <T> Event<T> withProductData(T payload, ProductData productData) {
        return new AutoEvent<>(null, payload, Priority.DEFAULT, productData, null);
    }

    /**
     * The only factory that sets HIGHEST; the other two use DEFAULT.
     */
    public static <T> Event<T> withHighestPriority(T payload) {
        return new AutoEvent<>(null, payload, Priority.HIGHEST, null, null);
    }

    public abstract Integer getCode();

    public abstract EventContext getEventContext();

    public abstract T getPayload();

    public abstract Priority getPriority();

    public abstract ProductData getProductData();
}

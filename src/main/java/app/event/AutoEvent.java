/*
 * Immutable Event implementation with value semantics: payload and priority are mandatory, code
 * and product data may be null, and the event context always reads as null. equals and hashCode
 * compare code, payload, priority and product data, so events built from equal values match even
 * when the other is a different Event subclass.
 */
package app.event;

final class AutoEvent<T> extends Event<T> {

    private final Integer code;

    private final T payload;

    private final Priority priority;

    private final ProductData productData;

    // the event context is accepted but never stored
    AutoEvent(Integer code, T payload, Priority priority, ProductData productData, EventContext eventContext) {
        this.code = code;
        // Null checks run field by field, so a null payload is reported before a null priority.
        if (payload == null) {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null) {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
        this.productData = productData;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public EventContext getEventContext() {
        return null;
    }

    @Override
    public T getPayload() {
        return payload;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public ProductData getProductData() {
        return productData;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any Event, not only AutoEvent, and compares through its getters.
        if (o instanceof Event) {
            Event<?> that = (Event<?>) o;
            if ((code == null ? that.getCode() == null : code.equals(that.getCode()))
                    && payload.equals(that.getPayload())
                    && priority.equals(that.getPriority())) {
                if (productData == null ? that.getProductData() == null : productData.equals(that.getProductData())) {
                    // the context is always null, so it is only queried
                    that.getEventContext();
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is folded in by multiplying by 1000003 and XOR-ing; with a null code the seed
        // is 0 ^ 1000003 = 1000003, and a null product data adds 0.
        int h = (code == null ? 0 : code.hashCode()) ^ 1000003;
        h = h * 1000003 ^ payload.hashCode();
        h = h * 1000003 ^ priority.hashCode();
        h = h * 1000003 ^ (productData == null ? 0 : productData.hashCode());
        // the always-null event context contributes nothing
        return h * 1000003;
    }

    @Override
    public String toString() {
        return "Event{code=" + code + ", payload=" + payload + ", priority=" + priority + ", productData="
                + productData + ", eventContext=" + null + "}";
    }
}

package unnamed;

import java.util.function.Supplier;

/** Makes its value with the factory on the first get(), then returns that same object. */
public final class LazyHolder {

    private final Supplier<?> factory;
    private Object value;

    public LazyHolder(Supplier<?> factory) {
        this.factory = factory;
    }

    public synchronized Object get() {
        if (value == null) value = factory.get();
        return value;
    }
}

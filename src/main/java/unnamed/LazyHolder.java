package unnamed;

import java.util.function.Supplier;

/** Makes its value with the factory on the first get(), then returns that same object. */
public final class LazyHolder<T> {

    private final Supplier<T> factory;
    private T value;

    public LazyHolder(Supplier<T> factory) {
        this.factory = factory;
    }

    public synchronized T get() {
        if (value == null) value = factory.get();
        return value;
    }
}

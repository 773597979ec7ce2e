/*
 * One shared single-thread executor whose tasks run in submission order.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutors {

    public static final ExecutorService IO = Executors.newSingleThreadExecutor();
}

/*
 * Base class that keeps one RxJava Scheduler, which stays null unless one is given.
 */
package rx.wrapper;

import io.reactivex.rxjava3.core.Scheduler;

abstract class SchedulerHolder {
    protected final Scheduler scheduler;

    SchedulerHolder() { this.scheduler = null; }
    SchedulerHolder(Scheduler scheduler) { this.scheduler = scheduler; }
}

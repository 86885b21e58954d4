package rx.wrapper;

import rx.Scheduler;

/**
 * Subclasses built through the no-argument constructor leave scheduler null.
 */
abstract class SchedulerHolder {
    protected final Scheduler scheduler;

    SchedulerHolder() { this.scheduler = null; }
    SchedulerHolder(Scheduler scheduler) { this.scheduler = scheduler; }
}

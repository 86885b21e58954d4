/*
 * Pairs a greenDAO session with an optional RxJava Scheduler.
 */
package rx.wrapper;

import io.reactivex.rxjava3.core.Scheduler;

public class SessionWrapper extends SchedulerHolder {

    private final org.greenrobot.greendao.AbstractDaoSession session;

    /**
     * The implicit super() call leaves the scheduler null, the same as passing null.
     */
    public SessionWrapper(org.greenrobot.greendao.AbstractDaoSession session) {
        this.session = session;
    }

    public SessionWrapper(org.greenrobot.greendao.AbstractDaoSession session, Scheduler scheduler) {
        super(scheduler);
        this.session = session;
    }
}

package rx.wrapper;

import rx.Scheduler;

public class SessionWrapper extends SchedulerHolder {

    private final org.greenrobot.greendao.c_2 session;

    /**
     * Uses the implicit no-argument super call, which leaves the scheduler null.
     */
    public SessionWrapper(org.greenrobot.greendao.c_2 session) {
        this.session = session;
    }

    public SessionWrapper(org.greenrobot.greendao.c_2 session, Scheduler scheduler) {
        super(scheduler);
        this.session = session;
    }
}

package rx.wrapper;

import rx.Scheduler;

public class QueryWrapper extends SchedulerHolder {

    private final org.greenrobot.greendao.a_2 query;

    /**
     * Delegates with a null scheduler, so the scheduler field stays null.
     */
    public QueryWrapper(org.greenrobot.greendao.a_2 query) {
        this(query, null);
    }
    public QueryWrapper(org.greenrobot.greendao.a_2 query, Scheduler scheduler) {
        super(scheduler);
        this.query = query;
    }
}

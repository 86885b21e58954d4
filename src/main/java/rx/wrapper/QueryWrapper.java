/*
 * Pairs a greenDAO Query with an optional RxJava Scheduler; the one-argument constructor delegates
 * with a null scheduler.
 */
package rx.wrapper;

import io.reactivex.rxjava3.core.Scheduler;

public class QueryWrapper extends SchedulerHolder {

    private final org.greenrobot.greendao.query.Query query;

    public QueryWrapper(org.greenrobot.greendao.query.Query query) {
        this(query, null);
    }
    public QueryWrapper(org.greenrobot.greendao.query.Query query, Scheduler scheduler) {
        super(scheduler);
        this.query = query;
    }
}

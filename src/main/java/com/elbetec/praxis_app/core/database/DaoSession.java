/*
 * Builds one DAO per entity over a shared database handle. For each DAO class it copies the
 * master's config, gives the copy its own identity scope of the requested type, constructs the DAO
 * with that config and registers it under its entity class. The config copies are kept so clear()
 * can empty all eight caches at once. The getters hand out the same DAO objects for the whole life
 * of the session.
 */
package com.elbetec.praxis_app.core.database;

import com.elbetec.praxis_app.account.model.Setting;
import com.elbetec.praxis_app.account.model.SharedKey;
import com.elbetec.praxis_app.chat.model.Chat;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.news.model.NewsItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * One session over the database: a DAO per entity, sharing one identity scope each.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each holds this session's identity scope, which
     * is why clear() works through them.
     */
    private final DaoConfig chatDaoConfig;
    private final DaoConfig cryptoKeyBundleDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig logbookDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig newsItemDaoConfig;
    private final DaoConfig settingDaoConfig;
    private final DaoConfig sharedKeyDaoConfig;

    private final ChatDao chatDao;
    private final CryptoKeyBundleDao cryptoKeyBundleDao;
    private final EventDao eventDao;
    private final LogbookDao logbookDao;
    private final MessageDao messageDao;
    private final NewsItemDao newsItemDao;
    private final SettingDao settingDao;
    private final SharedKeyDao sharedKeyDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope per session, so two sessions from one DaoMaster never
        // share cached entities. daoConfigMap must hold every DAO class listed here, since a
        // missing one makes get return null and the clone call throw.
        chatDaoConfig = daoConfigMap.get(ChatDao.class).clone();
        // The type decides the caching: with IdentityScopeType.Session an entity loaded twice by
        // key is the same object; with None every load builds a new one.
        chatDaoConfig.initIdentityScope(type);
        cryptoKeyBundleDaoConfig = daoConfigMap.get(CryptoKeyBundleDao.class).clone();
        cryptoKeyBundleDaoConfig.initIdentityScope(type);
        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);
        logbookDaoConfig = daoConfigMap.get(LogbookDao.class).clone();
        logbookDaoConfig.initIdentityScope(type);
        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);
        newsItemDaoConfig = daoConfigMap.get(NewsItemDao.class).clone();
        newsItemDaoConfig.initIdentityScope(type);
        settingDaoConfig = daoConfigMap.get(SettingDao.class).clone();
        settingDaoConfig.initIdentityScope(type);
        sharedKeyDaoConfig = daoConfigMap.get(SharedKeyDao.class).clone();
        sharedKeyDaoConfig.initIdentityScope(type);

        // The DAOs are built only after their configs hold a scope, since a DAO takes its scope
        // from its config.
        chatDao = new ChatDao(chatDaoConfig, this);
        cryptoKeyBundleDao = new CryptoKeyBundleDao(cryptoKeyBundleDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        logbookDao = new LogbookDao(logbookDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        newsItemDao = new NewsItemDao(newsItemDaoConfig, this);
        settingDao = new SettingDao(settingDaoConfig, this);
        sharedKeyDao = new SharedKeyDao(sharedKeyDaoConfig, this);

        // Registering by entity class lets the session's generic calls, such as insert or load
        // given an entity or its class, find the right DAO.
        registerDao(Chat.class, chatDao);
        registerDao(CryptoKeyBundle.class, cryptoKeyBundleDao);
        registerDao(Event.class, eventDao);
        registerDao(Logbook.class, logbookDao);
        registerDao(Message.class, messageDao);
        registerDao(NewsItem.class, newsItemDao);
        registerDao(Setting.class, settingDao);
        registerDao(SharedKey.class, sharedKeyDao);
    }

    /** Forgets the entities held in memory; the next reads come from the database. */
    public void clear() {
        // After this, entities already handed out are detached from the cache: a later load of the
        // same key builds a new object from the database.
        chatDaoConfig.clearIdentityScope();
        cryptoKeyBundleDaoConfig.clearIdentityScope();
        eventDaoConfig.clearIdentityScope();
        logbookDaoConfig.clearIdentityScope();
        messageDaoConfig.clearIdentityScope();
        newsItemDaoConfig.clearIdentityScope();
        settingDaoConfig.clearIdentityScope();
        sharedKeyDaoConfig.clearIdentityScope();
    }

    public ChatDao getChatDao() {
        return chatDao;
    }

    public CryptoKeyBundleDao getCryptoKeyBundleDao() {
        return cryptoKeyBundleDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public LogbookDao getLogbookDao() {
        return logbookDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public NewsItemDao getNewsItemDao() {
        return newsItemDao;
    }

    public SettingDao getSettingDao() {
        return settingDao;
    }

    public SharedKeyDao getSharedKeyDao() {
        return sharedKeyDao;
    }
}

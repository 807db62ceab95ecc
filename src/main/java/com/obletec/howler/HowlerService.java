/*
 * Builds and wires the client's service graph: the constructor picks the REST and WebSocket
 * endpoints from the build flavor, opens the SQLite database through a read queue and a write
 * queue, creates or upgrades tables through the DAOs, then constructs the managers and injects
 * their collaborators. Managers receive DAO references in their constructors, so the database step
 * must finish before the services step. One Session object is shared by the HTTP client and the
 * event receiver and is changed in place when a new token arrives. startService and stopService
 * open and close the event receiver, reset wipes local state, and setUpBundleContent loads bundled
 * stickers when the stored asset version is older.
 */
package com.obletec.howler;

import com.almworks.sqlite4java.MySQLiteQueue;
import com.almworks.sqlite4java.SQLite;
import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.auth.Session;
import com.obletec.howler.db.DBInfo;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.event.RemoteEventFactory;
import com.obletec.howler.invitation.InvitationDAO;
import com.obletec.howler.invitation.InvitationManager;
import com.obletec.howler.message.MessageDAO;
import com.obletec.howler.message.MessageFactory;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.RoomDAO;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.FileManager;
import com.obletec.howler.service.FileManagerImpl;
import com.obletec.howler.service.NetworkReachability;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.location.LocationManager;
import com.obletec.howler.sticker.StickerDAO;
import com.obletec.howler.sticker.StickerLoader;
import com.obletec.howler.sticker.StickerManager;
import com.obletec.howler.task.TaskDAO;
import com.obletec.howler.task.TaskManager;
import com.obletec.howler.user.ContactDAO;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserDAO;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registers itself with the Authenticator in setUpServicesWithProvider, so session updates arrive
 * through onSessionUpdate.
 */
public class HowlerService implements Authenticator.SessionUpdateListener {
    /**
     * The constructor uses ALPHA.equals(buildType), so ALPHA selects the alpha endpoints and any
     * other value, null included, selects production.
     */
    public enum ProductFlavors {
        ALPHA,
        PRODUCTION
    }

    /**
     * Appended to all four endpoint bases, so REST and WebSocket paths move to a new API version
     * together.
     */
    public static final String API_VERSION = "v4.0";
    public static final String API_URL_PRODUCTION = "https://api.chat.example/" + API_VERSION;
    public static final String API_URL_ALPHA = "https://alpha-api.chat.example/" + API_VERSION;
    public static final String WS_URL_PRODUCTION = "wss://ws.chat.example/ws/" + API_VERSION;
    public static final String WS_URL_ALPHA = "wss://alpha-ws.chat.example/ws/" + API_VERSION;
    /**
     * Handed to HttpClient as the domain whose requests get the access token appended
     * automatically.
     */
    public static final String DOMAIN_FOR_AUTO_ACCESS_TOKEN = "chat.example";

    private SystemServiceProvider provider;
    private Authenticator authenticator;
    private EventReceiver eventReceiver;
    private MessageManager messageManager;
    private TaskManager taskManager;
    private ObletecUserManager obletecUserManager;
    private HttpClient httpClient;
    private StickerManager stickerManager;
    private RoomManager roomManager;
    private LocationManager locationManager;
    private InvitationManager invitationManager;
    private ReportManager reportManager;

    private Me me;
    private Session session;

    /**
     * Connection for reads; the write queue reconnects it after every job so reads observe
     * committed writes.
     */
    private MySQLiteQueue readQueue;
    private SQLiteQueue writeDBQueue;
    private ObletecUserDAO obletecUserDAO;
    private ContactDAO contactDAO;
    private MessageDAO messageDAO;
    private TaskDAO taskDAO;
    private RoomDAO roomDAO;
    private StickerDAO stickerDAO;
    private InvitationDAO invitationDAO;

    /**
     * Fixed by the build flavor; setWebSocketURL does not change it.
     */
    private String webSocketURL;

    private MessageFactory messageFactory;
    private RemoteAudioPlayer remoteAudioPlayer;
    private RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory;
    private FileManager fileManager;
    private StickerLoader stickerLoader;
    private BundleLoader bundleLoader;

    /**
     * Compared against the stored value in setUpBundleContent; raising it makes the next call
     * reload bundled content.
     */
    private static final Float CURRENT_ASSET_VERSION = 4.0f;
    private static final String ASSET_VERSION_PREFERENCE_KEY = "ASSET_VERSION_PREFERENCE_KEY";

    private static final String TAG = "HowlerService";

    /**
     * Iterated in insertion order by handleTableUpgrade for create and upgrade, and by clearDAOs
     * for reset.
     */
    private List<EntityDAO> entityDAOs;
    /**
     * CopyOnWriteArraySet lets listeners be added or removed while another thread iterates the set
     * without ConcurrentModificationException; this same set instance is passed to HttpClient.
     */
    private final Set<ForceUpdateListener> forceUpdateListeners = new CopyOnWriteArraySet<ForceUpdateListener>();

    public HowlerService(SystemServiceProvider provider, ProductFlavors buildType) {
        // Stored before setUpServicesWithProvider runs, because that method reads the field to
        // build the EventReceiver.
        webSocketURL = ProductFlavors.ALPHA.equals(buildType)? WS_URL_ALPHA : WS_URL_PRODUCTION;

        this.provider = provider;
        // Installed before setUpDAOs because its failure paths call ExceptionLogger.getInstance().
        ExceptionLogger.setInstance(this.provider.getExceptionLogger());

        // Must precede service setup: managers take DAO fields in their constructors, and swapping
        // the order would hand them nulls.
        setUpDAOs();

        String apiURL = ProductFlavors.ALPHA.equals(buildType)? API_URL_ALPHA : API_URL_PRODUCTION;

        setUpServicesWithProvider(apiURL);
    }

    public void setUpBundleContent() {
        SharedPreferences prefs = provider.getSharedPreferences();
        Float currentLoadedAssetVersion = prefs.getFloat(ASSET_VERSION_PREFERENCE_KEY);
        // Example: a stored 3.0 is below 4.0, so bundled content loads; a stored 4.0 returns at
        // once. The Float values are unboxed for the comparison.
        if (currentLoadedAssetVersion >= CURRENT_ASSET_VERSION) {
            return;
        }

        bundleLoader = provider.getBundleLoader();

        bundleLoader.prepareBundleContent(prefs, CURRENT_ASSET_VERSION);
        boolean shouldUpdateAssetVersion = true;

        // Built from remoteAudioPlayerItemFactory and fileManager, so this method must be called
        // after the constructor has finished.
        stickerLoader = new StickerLoader(
                bundleLoader,
                remoteAudioPlayerItemFactory,
                provider.getStickerFilePath(),
                fileManager);

        try {
            stickerManager.updateStickers(stickerLoader.getStickers());
        } catch (AppError e) {
            Log.severe(TAG, "Updating stickers failed", e);
            ExceptionLogger.getInstance().log(e);
            // Leaving the flag false means the version is not saved, so the next call repeats the
            // whole load.
            shouldUpdateAssetVersion = false;
        }

        if (shouldUpdateAssetVersion) {
            // The version is written and synced only after stickers were stored, so a failed run
            // never marks the assets as current.
            prefs.put(ASSET_VERSION_PREFERENCE_KEY, CURRENT_ASSET_VERSION.floatValue());
            prefs.sync();
        }
    }

    /**
     * Creates the database file if it is missing and records whether it was new, which decides
     * between creating tables and upgrading them. If file creation fails, the flag stays false and
     * setup continues against the path.
     */
    private void setUpDAOs() {
        File dbFile = new File(provider.getDbPath());

        boolean isCreateNewDB = false;
        if (!dbFile.exists()) {
            try {
                if (dbFile.createNewFile()) {
                    isCreateNewDB = true;
                } else {
                    Log.severe(TAG, "Fail to create db file!!");
                    ExceptionLogger.getInstance().log(new IllegalStateException("Failed to create DB file"));
                }
            } catch (IOException e) {
                Log.severe(TAG, "Creating database file failed", e);
                ExceptionLogger.getInstance().log(e);
            }
        }

        try {
            Log.info(TAG, "Using sqlite4java " + SQLite.getLibraryVersion());
            // Failure here is fatal because no queue can run without the native library.
            SQLite.loadLibrary();
        } catch (SQLiteException e) {
            Log.severe(TAG, "Failed to load sqlite4java library", e);
            ExceptionLogger.getInstance().log(e);
            throw new IllegalStateException(e);
        }

        readQueue = new MySQLiteQueue(dbFile);
        readQueue.start();

        // A 100 ms busy timeout makes reads wait briefly for a lock held by the write connection
        // instead of failing at once.
        readQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                sqLiteConnection.setBusyTimeout(100);
                return null;
            }
        });

        // afterExecute runs after every write job, so readQueue.reconnect keeps reads in step with
        // each committed write.
        writeDBQueue = new SQLiteQueue(dbFile) {
            @Override
            protected void afterExecute(SQLiteJob job) throws Throwable {
                super.afterExecute(job);
                // Let readers see what the write connection just committed
                readQueue.reconnect();
            }
        };
        writeDBQueue.start();

        // Queued first, so every later write job runs after foreign keys are enabled on this
        // connection and WAL journaling is selected.
        writeDBQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection connection) throws Throwable {
                connection.exec("PRAGMA foreign_keys = ON;");
                connection.exec("PRAGMA journal_mode = WAL;");
                connection.setBusyTimeout(100);
                return null;
            }
        });

        try {
            // get() blocks until the meta table job finishes, because handleTableUpgrade reads
            // that table next; a failure is logged and setup continues.
            MetaDAO.createTableIfNeeded(writeDBQueue).get();
        } catch (Exception e) {
            Log.severe(TAG, "Creating Meta table failed", e);
            ExceptionLogger.getInstance().log(e);
        }

        obletecUserDAO = new ObletecUserDAO(readQueue, writeDBQueue);
        contactDAO = new ContactDAO(readQueue, writeDBQueue);
        stickerDAO = new StickerDAO(readQueue, writeDBQueue);
        // Takes the user and sticker DAOs as well, so those two are built first.
        messageDAO = new MessageDAO(readQueue, writeDBQueue, obletecUserDAO, stickerDAO);
        taskDAO = new TaskDAO(readQueue, writeDBQueue);
        roomDAO = new RoomDAO(readQueue, writeDBQueue);
        invitationDAO = new InvitationDAO(readQueue, writeDBQueue);

        entityDAOs = new ArrayList<EntityDAO>();
        entityDAOs.add(obletecUserDAO);
        entityDAOs.add(contactDAO);
        entityDAOs.add(messageDAO);
        entityDAOs.add(taskDAO);
        entityDAOs.add(roomDAO);
        entityDAOs.add(stickerDAO);
        entityDAOs.add(stickerDAO);
        entityDAOs.add(invitationDAO);
        // DBInfo.DATABASE_VERSION is the target schema version written to the meta table.
        handleTableUpgrade(isCreateNewDB, DBInfo.DATABASE_VERSION);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // stop(true) lets the queued write jobs finish, and join waits for the queue thread to
        // end.
        writeDBQueue.stop(true).join();
    }

    /**
     * New database: each DAO creates its table and the version row is inserted. Existing database
     * at an older version, e.g. stored 3 with target 5: each DAO gets upgradeTable(3) in list
     * order, then the row is updated to 5. Errors from the meta queries are logged, not thrown.
     */
    private void handleTableUpgrade(boolean isCreateNewDB, int dbVersion) {
        if (isCreateNewDB) {
            for (EntityDAO entityDAO : entityDAOs) {
                entityDAO.createTableIfNeeded();
            }
        }

        try {
            // Runs on the write queue after the create jobs, so it reads the schema state they
            // left; with no meta row it yields 0.
            int oldDbVersion = MetaDAO.fetchOldVersion(writeDBQueue).get();
            if (isNeedUpgrade(isCreateNewDB, dbVersion, oldDbVersion)) {
                for (EntityDAO entityDAO : entityDAOs) {
                    entityDAO.upgradeTable(oldDbVersion);
                }
            }

            // Updates when a db_version row exists and inserts otherwise, so the row is created
            // once and then rewritten.
            boolean isVersionDataExist = MetaDAO.isVersionDataExist(writeDBQueue).get();
            if (isVersionDataExist) {
                MetaDAO.updateMetaDbVersion(writeDBQueue, dbVersion);
            } else {
                MetaDAO.insertMetaDbVersion(writeDBQueue, dbVersion);
            }
        } catch (Exception e) {
            Log.severe(TAG, "Handle table upgrade failed", e);
            ExceptionLogger.getInstance().log(e);
        }

    }

    /**
     * True only for an existing file whose stored version is below the target; a new file returns
     * false even though fetchOldVersion reports 0.
     */
    private boolean isNeedUpgrade(boolean isCreateNewDB, int dbVersion, int oldDbVersion) {
        return !isCreateNewDB && dbVersion > oldDbVersion;
    }

    /**
     * Reads the stored token into the shared Session, configures HttpClient, builds the managers,
     * then closes their mutual references through setters, e.g. roomManager with
     * obletecUserManager and messageManager. Components built later depend on earlier ones:
     * invitationManager needs me, and remoteAudioPlayer needs fileManager.
     */
    private void setUpServicesWithProvider(String apiURL) {
        String token = provider.getKeyChain().getString("access_token");
        session = new Session(token);

        httpClient = provider.getHttpClient();
        httpClient.setBaseURL(apiURL);
        httpClient.setDomainToAppendAccessTokenAutomatically(DOMAIN_FOR_AUTO_ACCESS_TOKEN);
        // This Session instance is also passed to the EventReceiver, so a change to its token
        // reaches both.
        httpClient.setSession(session);
        httpClient.setForceUpdateListeners(forceUpdateListeners);
        httpClient.setMainThreadHandler(provider.getMainHandler());

        me = new Me(provider.getMainHandler());

        messageFactory = new MessageFactory();

        authenticator = new Authenticator();
        taskManager = new TaskManager(taskDAO, this);
        stickerManager = new StickerManager(stickerDAO, httpClient, provider.getMainHandler());

        eventReceiver = new EventReceiver(
                webSocketURL,
                session,
                provider.getWebSocketClient(),
                new RemoteEventFactory(this),
                provider.getSharedPreferences(),
                provider.getMainHandler(),
                provider.getNetworkReachability(),
                provider.getHttpClient());

        // Created before createCacheFoldersIfNeeded, which resolves folders through it.
        fileManager = new FileManagerImpl();
        invitationManager = new InvitationManager(me, invitationDAO, httpClient, getProvider().getMainHandler());
        createCacheFoldersIfNeeded();
        // Takes the sticker and audio folder paths, which the preceding call has just tried to
        // create.
        remoteAudioPlayerItemFactory = new RemoteAudioPlayerItemFactory( stickerManager, provider.getStickerFilePath(), provider.getAudioFilePath());
        remoteAudioPlayer = new RemoteAudioPlayer(provider.getAudioPlayer(), httpClient, fileManager, provider.getMainHandler());
        obletecUserManager = new ObletecUserManager(obletecUserDAO, provider);

        messageManager = new MessageManager(messageDAO, messageFactory, remoteAudioPlayer, remoteAudioPlayerItemFactory, provider);
        roomManager = new RoomManager(roomDAO, contactDAO, provider);
        locationManager = new LocationManager();
        reportManager = new ReportManager();

        // Runs after taskManager has its DAO; messageManager receives the manager afterwards
        // through setTaskManager.
        taskManager.loadTasksFromDisk();

        messageManager.setTaskManager(taskManager);
        messageManager.setMe(me);
        messageManager.setRoomManager(roomManager);
        messageManager.setObletecUserManager(obletecUserManager);
        locationManager.setHttpClient(httpClient);

        me.setSharedPreferences(provider.getSharedPreferences());
        me.setObletecUserManager(obletecUserManager);
        me.setHttpClient(httpClient);
        me.setContactDAO(contactDAO);
        me.setInvitationManager(invitationManager);

        authenticator.setHttpClient(httpClient);
        authenticator.setKeychain(provider.getKeyChain());
        authenticator.setMe(me);
        authenticator.setSharedPreferences(provider.getSharedPreferences());
        authenticator.setEventReceiver(eventReceiver);
        authenticator.addSessionUpdateListener(this);

        roomManager.setHttpClient(httpClient);
        roomManager.setObletecUserManager(obletecUserManager);
        roomManager.setMe(me);
        roomManager.setLocalizationService(provider.getLocalizationService());
        roomManager.setMessageManager(messageManager);
        roomManager.setInvitationManager(invitationManager);

        // Completes the two-way link between the user and room managers, which the constructors
        // cannot express.
        obletecUserManager.setRoomManager(roomManager);

        reportManager.setHttpClient(httpClient);

        List<BaseManager> managers = new ArrayList<BaseManager>();
        managers.add(roomManager);
        managers.add(messageManager);
        managers.add(obletecUserManager);
        // These three managers are handed to the event receiver as the ones to suppress during a
        // batch sync.
        eventReceiver.setManagersToSuppressWhenBatchSyncing(managers);
    }

    /**
     * Missing folders are created with mkdirs; a failure is logged and reported but does not stop
     * setup.
     */
    private void createCacheFoldersIfNeeded() {
        String[] paths = new String[]{provider.getAudioFilePath(), provider.getStickerFilePath()};
        for (String path : paths) {
            File file = fileManager.getFile(path);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.severe(this, "Create folder " + path + " failed");
                    ExceptionLogger.getInstance().log(new IllegalStateException("Create folder " + path + " failed"));
                }
            }
        }
    }

    public void stopService() {
        // The null check lets this run safely even when construction stopped before the receiver
        // was built.
        if (eventReceiver != null) {
            eventReceiver.close();
        }
    }

    public void startService() {
        // A null or empty token, e.g. after reset, leaves the receiver closed; otherwise it opens.
        if (session.getAccessToken() == null || session.getAccessToken().isEmpty()) {
            Log.warning(TAG, "Refuse to start HowlerService with empty session");
            return;
        }
        eventReceiver.open();
    }

    /**
     * Clears preferences and table data, resets the authenticator, closes the receiver before
     * resetting it, then resets the session and detaches it from the provider's HttpClient.
     */
    public void reset() {
        provider.getSharedPreferences().clear();
        clearDAOs();
        authenticator.reset();
        eventReceiver.close();
        eventReceiver.reset();
        session.reset();
        provider.getHttpClient().setSession(null);
    }

    private void clearDAOs() {
        for (EntityDAO entityDao : entityDAOs) {
            // Sticker data is kept across reset; the instanceof test skips every sticker entry in
            // the list.
            if (entityDao instanceof StickerDAO) continue;
            entityDao.clearData();
        }
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public ObletecUserManager getObletecUserManager() {
        return obletecUserManager;
    }

    public EventReceiver getEventReceiver() {
        return eventReceiver;
    }

    public WebSocketClient getWebSocketClient() {
        return provider.getWebSocketClient();
    }

    public SystemServiceProvider getProvider() {
        return provider;
    }

    public Me getMe() {
        return me;
    }

    public Session getSession() {
        return session;
    }

    public ObletecUser getMeUser() {
        // Resolves the current user by passing me's entity id to the user manager.
        return getObletecUserManager().getUserByEntityId(me.getUserEntityId());
    }

    public void updateSessionFromKeyChain() {
        // Updates the shared Session in place, so every holder of that object sees the new token
        // without rewiring.
        session.setAccessToken(provider.getKeyChain().getString("access_token"));
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public void setWebSocketURL(String webSocketURL) {
        // Only the event receiver changes; the webSocketURL field and getWebSocketURL keep the
        // flavor's value.
        getEventReceiver().setWebSocketURL(webSocketURL);
    }

    public String getWebSocketURL() {
        return webSocketURL;
    }

    public void setAPIURL(String apiURL) {
        // Goes through the provider's HttpClient rather than the httpClient field.
        this.getProvider().getHttpClient().setBaseURL(apiURL);
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public RoomManager getRoomManager() {
        return roomManager;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public StickerManager getStickerManager() {
        return stickerManager;
    }

    public RemoteAudioPlayer getRemoteAudioPlayer() {
        return remoteAudioPlayer;
    }

    public RemoteAudioPlayerItemFactory getRemoteAudioPlayerItemFactory() {
        return remoteAudioPlayerItemFactory;
    }

    public NetworkReachability getNetworkReachability() {
        return provider.getNetworkReachability();
    }

    public InvitationManager getInvitationManager() {
        return invitationManager;
    }

    @Override
    public void onSessionUpdate(Session session) {
        // Copies only the token into the existing Session instead of replacing the reference that
        // HttpClient and EventReceiver hold.
        this.session.setAccessToken(session.getAccessToken());
    }

    public ReportManager getReportManager() {
        return reportManager;
    }

    public void addForceUpdateListener(ForceUpdateListener listener) {
        forceUpdateListeners.add(listener);
    }

    public void removeForceUpdateListener(ForceUpdateListener listener) {
        forceUpdateListeners.remove(listener);
    }

    /**
     * Implemented by callers and registered through addForceUpdateListener in the set given to
     * HttpClient.
     */
    public interface ForceUpdateListener {
        void onForceUpdate();
    }

}

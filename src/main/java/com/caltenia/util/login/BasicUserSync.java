package com.caltenia.util.login;

import com.caltenia.log.Log;
import com.caltenia.xplatform.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

/**
 * Implements synchronization between different instances of IUserManagement implementations.
 */
public class BasicUserSync {
    private final IUserManagement src;
    private final IUserManagement dest;
    private final Log log;

    public BasicUserSync(IUserManagement src, IUserManagement dest, Log log) {
        this.src = src;
        this.dest = dest;
        this.log = log;
    }

    /**
     * Entry point to sync changes execution. Serves a purpose - check that another syncing is running, acquire lock and execute
     * actual sync via doSync() call.
     */
    public void syncChanges() throws Exception {
        log.noteCtrl(Log.Ctrl.L0, "*** syncChanges() invoked.. Syncing changes started. ***");
        // With a single permit, 1 means idle and 0 means a sync is running.
        log.note("l(5)", "Available Sempahore premits (before execution): %d", SYNC_PROCESS_MUTEX.availablePermits());
        try {
            // tryAcquire does not wait: a second caller fails at once instead of queuing.
            if (SYNC_PROCESS_MUTEX.tryAcquire()) {
                log.note("l(3)", "Synchronization semaphore acquired succesfuly, continuing sync..");
                try {
                    // Roles are synced before users, so roles that users reference already exist
                    // in the destination.
                    doSync(new RoleSyncer(log));
                    doSync(new UserSyncer(log));
                } finally {
                    SYNC_PROCESS_MUTEX.release();
                    log.note("l(3)", "Synchronization semaphore released. Available premits (afer release): %d",
                            SYNC_PROCESS_MUTEX.availablePermits());
                }
            } else {
                // This exception is also logged and rethrown by the catch below.
                throw new BasicUserSyncAlreadyRunningException(SYNC_IN_PROGRESS_MSG);
            }

        } catch(Exception e) {
            log.errorCtrl(Log.Ctrl.L0, "Unable to sync: %s - %s", e.getClass().getName(),
                    e.getMessage());
            log.exceptionCtrl(Log.Ctrl.L0, e);
            throw e;
        }
        log.note("l(0)", "syncChanges() execution finished.");
    }

    /**
     * Generic sync execution method. To work with conrecte types (roles vs users), one need to provide their own Syncer with
     * implementation of one or all of its methods.
     */
    private <T> void doSync(Syncer<T> s) throws Exception {
        // Keys come from Syncer.toString; for duplicate keys only the first entity is kept.
        Map<String, T> srcEntities = checkDuplicates(s.getEntities(src), s);
        Map<String, T> destEntities = checkDuplicates(s.getEntities(dest), s);

        Map<String, T> srcMatching = new HashMap<String, T>();
        Map<String, T> destMatching = new HashMap<String, T>();

        List<T> toAdd = new ArrayList<T>();
        List<T> toDelete = new ArrayList<T>();
        // find differences and prepare to sync
        findMatchesAndMismatches(srcEntities, destEntities, srcMatching, toAdd);

        // add entities that are missing in the destination scope
        for (T e : toAdd) {
            log.noteCtrl(Log.Ctrl.L0, "Adding value %s using %s", s.toString(e), s.getClass().getSimpleName());
            s.addEntity(dest, e);
        }

        // one need to recalculate everything
        findMatchesAndMismatches(destEntities, srcEntities, destMatching, toDelete);

        // extra entities are logged and deleted
        log.noteCtrl(Log.Ctrl.L0, "Deleting values %s using syncer %s", toDelete, s.getClass().getSimpleName());

        if (toDelete.size() > 0) {
            s.deleteEntities(dest, toDelete);
        }

        // checking key sets (should be identical)
        if (!srcMatching.keySet().equals(destMatching.keySet())) {
            String msg = "Key sets of matching entities do not match!";
            log.error("l(0)", "FATAL ERROR. " + msg + " Causes fantom crashes.");
            throw new AssertionError(msg);
        }

        // sync changes
        for (Map.Entry<String, T> e : srcMatching.entrySet()) {
            // Matched entities are updated from the source values; this runs after the adds and
            // deletes.
            s.updateIfNeeded(dest, srcMatching.get(e.getKey()), destMatching.get(e.getKey()));
        }
    }

    /**
     * Splits sourceEntities into two groups - ones are present in targetEntities, and others are not.
     */
    private <T> void findMatchesAndMismatches(Map<String, T> sourceEntities, Map<String, T> targetEntities,
                                              Map<String, T> matches, Collection<? super T> mismatches) {
        for (Map.Entry<String, T> e : sourceEntities.entrySet()) {
            if (targetEntities.containsKey(e.getKey())) {
                matches.put(e.getKey(), e.getValue());
            } else {
                mismatches.add(e.getValue());
            }
        }
    }

    /**
     * Create map from plain array, usually entities fetched from a {@link IUserManagement} source by a syncer. Duplicates are
     * logged as warnings.
     */
    private <T> Map<String, T> checkDuplicates(T[] entities, Syncer<T> s) {
        // A null array is treated as empty, so for a null source every destination entity is
        // deleted.
        if (entities == null) {
            return Collections.emptyMap();
        }

        Map<String, T> entityMap = new HashMap<String, T>();
        for (T entity : entities) {
            if (entityMap.containsKey(s.toString(entity))) {
                // The warning names src even when dest is the collection being checked.
                log.warningCtrl(Log.Ctrl.L0, "Found duplicate of %s in %s.", entity, src);
            } else {
                entityMap.put(s.toString(entity), entity);
            }
        }
        return entityMap;
    }

    /**
     * Basic syncer interface, for internal use. Syncer is a set of methods, needed to make actual changes to a IUserManagement
     * instances. Currently there are two syncers - for users and for roles.
     *
     * @param <T>
     *            entity managed by IUserManagement
     */
    private interface Syncer<T> {
        /** Get all entities from a IUserManagement. */
        T[] getEntities(IUserManagement src) throws Exception;

        /** Used when a source entity have no matching entity in a target IUserManagement. */
        void addEntity(IUserManagement dest, T entity) throws Exception;

        /** Used when a target entity have no matching source entity. */
        void deleteEntities(IUserManagement dest, Collection<? extends T> entities) throws Exception;

        /** Used when there are both source and target entities with the same key. */
        void updateIfNeeded(IUserManagement dest, T fromSrc, T fromDest) throws Exception;

        /** This method defines a key in rather complex object. */
        String toString(T entity);
    }

    /**
     * A Role entity synchronization logic. Uses nothing but wrapper API functions and the methods implemented by the syncer.
     */
    private final static class RoleSyncer implements Syncer<String> {
        private final Log log;

        public RoleSyncer(Log log) {
            this.log = log;
        }

        @Override
        public void addEntity(IUserManagement dest, String role) throws Exception {
            dest.addRole(role);
        }

        @Override
        public String[] getEntities(IUserManagement src) throws Exception {
            return src.getRolesForSynchronization();
        }

        @Override
        public void deleteEntities(IUserManagement dest, Collection<? extends String> entities) throws Exception {
            dest.deleteRoles(entities.toArray(new String[entities.size()]));
        }

        @Override
        public void updateIfNeeded(IUserManagement dest, String fromSrc, String fromDest) {
            // just do nothing as roles have no other attributes
        }

        @Override
        public String toString(String entity) {
            return entity;
        }
    }

    /**
     * User synchronization logic. Uses wrapper APIs and the implemented syncer methods for actual users synchronization.
     */
    private static class UserSyncer implements Syncer<User> {
        private final Log log;

        public UserSyncer(Log log) {
            this.log = log;
        }

        @Override
        public User[] getEntities(IUserManagement src) throws Exception {
            return src.getUsersForSynchronization();
        }

        @Override
        public void addEntity(IUserManagement dest, User user) throws Exception {
            // Only users without a password get a random one, and only when the destination
            // rejects empty passwords.
            if (!dest.acceptsEmptyPassword() && user.password == null) {
                log.note("l(1)", "Generating random salted password for %s", user.login);
                user.password = randomSaltedPassword(user.login);
            }
            dest.addUser2(user);
        }

        @Override
        public void deleteEntities(IUserManagement dest, Collection<? extends User> entities) throws Exception {
            String[] logins = new String[entities.size()];
            int i = 0;
            for (User user : entities) {
                // Users are deleted by login, the same key used for matching.
                logins[i] = toString(user);
                i++;
            }
            dest.deleteUser2(logins);
        }

        @Override
        public void updateIfNeeded(IUserManagement dest, User fromSrc, User fromDest) throws Exception {
            // Roles and fields are compared and updated independently; each can cause its own
            // call.
            if (!userRolesEquals(fromSrc, fromDest)) {
                log.note("l(0)", "Updating role for user %s, from %s, to %s", fromSrc.login, Arrays.toString(fromDest.roles),
                        Arrays.toString(fromSrc.roles));
                dest.updateRoles2(fromSrc);
            }

            if (!userFieldsEquals(fromSrc, fromDest)) {
                log.note("l(0)", "Updating user fields for user %s, from %s, to %s", fromSrc.login, fromDest.toString(),
                        fromSrc.toString());
                dest.updateUserFields(fromSrc);
            }
        }

        /** Returns just a user login. */
        @Override
        public String toString(User user) {
            return user.login;
        }

        /**
         * Roles equality; the order of roles matters, as the arrays are compared with Arrays.equals.
         */
        private boolean userRolesEquals(User fromSrc, User fromDest) {
            checkSanity(fromSrc, fromDest);
            // A null roles array equals only null, never an empty array.
            if (fromSrc.roles == null) {
                if (fromDest.roles == null) {
                    return true;
                }
                return false;
            }
            return Arrays.equals(fromSrc.roles, fromDest.roles);
        }

        private boolean userFieldsEquals(User fromSrc, User fromDest) {
            checkSanity(fromSrc, fromDest);
            return bothNullOrEqual(fromSrc.realName, fromDest.realName) && bothNullOrEqual(fromSrc.email, fromDest.email)
                    && bothNullOrEqual(fromSrc.smsNumber, fromDest.smsNumber);
        }

        /**
         * Checks that two objects are both null or equal.
         */
        private boolean bothNullOrEqual(Object s1, Object s2) {
            if (s1 == null) {
                if (s2 == null) {
                    return true;
                }
                return false;
            }
            return s1.equals(s2);
        }

        private void checkSanity(User fromSrc, User fromDest) {
            // Update comparisons need non-null users that share a non-null login; anything else
            // throws.
            if (fromSrc == null || fromDest == null || fromSrc.login == null || !fromSrc.login.equals(fromDest.login))
                throw new IllegalArgumentException("Expecting users with same logins, got " + fromSrc + " and " + fromDest);
        }

        /**
         * The parameter gets the login; with 32 random salt bytes the digest cannot be predicted
         * from the login alone.
         */
        private String randomSaltedPassword(String pass) {
            Random random = new SecureRandom();
            byte[] salt = new byte[32];
            random.nextBytes(salt);
            return UserManagement.digest(pass + Base64.encodeBytes(salt), "MD5");
        }
    }


    // mutex preventing concurrent synchronizations
    public static final Semaphore SYNC_PROCESS_MUTEX = new Semaphore(1);

    // thrown when a synchronization is already running
    public static class BasicUserSyncAlreadyRunningException extends Exception {
        private static final long serialVersionUID = 1L;

        public BasicUserSyncAlreadyRunningException(String message) {
            super(message);
        }
    }

    private static final String SYNC_IN_PROGRESS_MSG = "Synchronization already running, please try again later.";

}

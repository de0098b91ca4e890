/*
 * Keeps failed-login counts and lock start times in memory and treats an account as locked for a
 * configured period after its count reaches the limit. The maps are static, so every validator
 * instance shares them, and both are guarded by the lock on the failed-attempts map. Nothing is
 * stored in a database, no listeners are kept, and through setRealmAccountStatus accounts can only
 * be unlocked.
 */
package com.caltenia.util.login.realm;

import com.caltenia.util.login.IUserManagement;
import com.caltenia.util.login.User;
import com.caltenia.util.login.UserManagementListener;

import java.util.HashMap;
import java.util.Map;

public class TimingLockoutRealmValidator implements IRealmLockoutValidator {
	
	private IUserManagement userManagement;
	private final MapHolder mapHolder;

	public TimingLockoutRealmValidator(TimingLockoutRealmValidatorCfg cfg, IUserManagement userManagement) {
		
		this.mapHolder = new MapHolder(cfg);
		this.userManagement = userManagement;
	}
	
	
	public static class TimingLockoutValidatorData extends ValidatorData {
		public Boolean isAccountLocked ;

		public TimingLockoutValidatorData() { }
		public TimingLockoutValidatorData(Boolean isAccountLocked) {
			this.isAccountLocked = isAccountLocked;
		}
	}
	
	/**
	 * Each call builds a new validator, but all of them share the same static counters.
	 */
	public static class TimingLockoutRealmValidatorCfg implements IRealmValidatorCfg {

		private static final Integer MAX_FAILED_ATTEMPTS = 5;
		public Integer maxFailedAttempts = MAX_FAILED_ATTEMPTS;
		
		private static final Long LOCKED_TIME = 600000L;	//Time in milisec 10 min
		public Long lockedTime = LOCKED_TIME;
		
		@Override
		public IRealmLockoutValidator getRealmValidator(IUserManagement userManagement)
				throws RealmValidatorException {
			return new TimingLockoutRealmValidator(this, userManagement);
		}

		public Integer getMaxFailedAttempts() {
			if (maxFailedAttempts == null) {
				return MAX_FAILED_ATTEMPTS;
			}
			return maxFailedAttempts;
		}
		
		public Long getLockedTime() {
			if (lockedTime == null) {
				return LOCKED_TIME;
			}
			return lockedTime;
		}
		
	}
	
	
	@Override
	public void addAccountFailedAttempt(String userName)
			throws RealmValidatorException {
		mapHolder.addAccountFailedAttempt(userName);
		
	}

	@Override
	public boolean isAccountLocked(String userName)
			throws RealmValidatorException {
		return mapHolder.isAccountLocked(userName);
	}

	@Override
	public void resetAccountFailedAttempts(String userName)
			throws RealmValidatorException {
		mapHolder.resetAccountFailedAttempts(userName);
	}

	@Override
	public User[] getRealmValidatorData(User[] sourceUsers)
			throws RealmValidatorException {
		
        if (sourceUsers != null) {
    		User[] users = new User[sourceUsers.length];
    		System.arraycopy(sourceUsers, 0, users, 0, sourceUsers.length);

            for(User user : users) {
                if (user != null && user.login != null) {
                	
                    // Lock state comes from the in-memory timer, so a user whose lock period has
                    // passed shows as unlocked.
                    user.validatorData = new TimingLockoutValidatorData(mapHolder.isAccountLocked(user.login));
                }
            }
            return users;
        }
        
        return sourceUsers;
	}
	
	
	@Override
	public boolean setRealmAccountStatus(String[] users, Boolean isLocked)
			throws RealmValidatorException {
		
		//allow only unlock
		if ((users != null) && isLocked == false) {
			
			// A request to lock is ignored and still reports true; unlocking clears both the count
			// and the lock time for each non-null name.
			for (String user : users) {
				if (user != null) {
					mapHolder.resetAccountFailedAttempts(user);
				}
			}
		}
		
		return true;
	}

	@Override
	public String getRealmValidatorName() {
		
		return TimingLockoutRealmValidator.class.getSimpleName();
	}
	
	/**
	 * Wraps the shared static maps; cfg is per instance, so each validator applies its own limits
	 * to the shared counts.
	 */
	private static class MapHolder {
		
		public MapHolder(TimingLockoutRealmValidatorCfg cfg) {
			this.cfg = cfg;
		}
		
		/**
		 * Keyed by login; both maps are only touched while holding the lock on this map.
		 */
		private static Map<String, Integer> failedAttempts = new HashMap<String, Integer>();
		private static Map<String, Long> lockedTimes = new HashMap<String, Long>();
		private TimingLockoutRealmValidatorCfg cfg;
		
		public void addAccountFailedAttempt(String userName) {
			if (userName == null) {
				return;
			}
			
			synchronized (failedAttempts) {
				Integer count = failedAttempts.get(userName);
				if (count == null) {
					count = 0;
				}
				count ++;
				failedAttempts.put(userName, count);
				
				// Each failure at or past the limit restarts the lock time. The count is not
				// cleared when the period ends, so with limit 5 a sixth failure after expiry locks
				// the account again at once.
				if (count >= cfg.getMaxFailedAttempts()) {
					lockedTimes.put(userName, System.currentTimeMillis());
				}
				
			}

		}
		
		public void resetAccountFailedAttempts(String userName) {
			if (userName == null) {
				return;
			}
			
			synchronized (failedAttempts) {
				failedAttempts.remove(userName);
				lockedTimes.remove(userName);
			}
			
		}
		
		public boolean isAccountLocked(String userName) {
			if (userName != null) {
	
				synchronized (failedAttempts) {
					Long time  = lockedTimes.get(userName);
					// Locked while start plus period is still in the future: locked at 1000 with a
					// 600000 period, the account stays locked until 601000 and is unlocked from
					// then on.
					if (time != null && (time + cfg.getLockedTime() > System.currentTimeMillis())) {
						return true;
					}
				}
			}
			
			return false;
		}
	}


	/**
	 * Does nothing; this validator notifies no listeners.
	 */
	@Override
	public void addUserManagementListener(UserManagementListener uml) {
		
	}


	@Override
	public boolean delUserManagementListener(UserManagementListener uml) {
		return false;
	}


	@Override
	public boolean updateRealmValidatorData(User user)
			throws RealmValidatorException {
		return true;
	}

}

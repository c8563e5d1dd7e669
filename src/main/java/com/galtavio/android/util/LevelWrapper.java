package com.galtavio.android.util;

import com.galtavio.android.remoting.Communicator;

/**
 * Feature gates based on the logged-in user's LevelId. Thresholds: add 2, save 3, downvote 4,
 * comment voting 5, link items and maturity 7.
 */
public class LevelWrapper {
	public static LevelWrapper inst = new LevelWrapper();
	
	/**
	 * Override switch that allows saving items regardless of level
	 */
	public static boolean savingItemsOverride;
	
	/**
	 * adding by Level
	 */
    public boolean itemaddAllowed() {
    	return Communicator.getLoginData().LevelId >= 2;
    }
    
	/**
	 * saving by Level
	 */
    public boolean savingItemsAllowed() {
    	// The override lifts only the saving check; every other gate still uses the level.
    	if ( LevelWrapper.savingItemsOverride ) { return true;  }
    	return Communicator.getLoginData().LevelId >= 3;
    }
    
    /**
     * downvoting by Level
     */
    public boolean downvotingAllowed() {
    	return Communicator.getLoginData().LevelId >= 4;
    }
	
	/**
	 * get comment voting by Level
	 */
	public boolean commentVotingAllowed() {
	        return Communicator.getLoginData().LevelId >= 5;
	}

	/**
     * get item link type by Level
     */
    public boolean itemTypeLinkAllowed() {
    	return Communicator.getLoginData().LevelId >= 7;
    }
    
    public boolean maturityChangingAllowed() {
    	return Communicator.getLoginData().LevelId >= 7;
    }
    
    /**
     * See if current user is allowed to send private messages
     */
    public boolean privateMessageAllowed() {
    	// Allowed at every level.
    	return true;
    }

    
    public boolean skillNarciss() {
    	return false;
    }
    
    /**
     * See if the given user is the current user and the current user
     * lacks the skill to vote for own stuff
     */
    public boolean selfVoteCheck(int appUserId) {
    	// True means the vote must be blocked. skillNarciss always returns false, so this is true
    	// for any id equal to the current user's.
    	if ( appUserId == Communicator.getLoginData().UserId && !inst.skillNarciss() ) {
    		return true;
    	} else {
    		return false;
    	}
    }
	
	
}

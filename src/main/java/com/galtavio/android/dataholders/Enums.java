/*
 * Integer codes grouped by meaning: account state, login outcome, action kind, sort order and flag
 * kind. They are compared by value. Most are mutable statics; only the two message action types
 * are final constants.
 */
package com.galtavio.android.dataholders;

/** Enums used send as parameters */
public class Enums
{
    public static class AppUserIsActive {
        public static int Disabled = 0;
        public static int ActiveAuto = 1;
        public static int Activating = 2;
        public static int ActivePerm = 3;
        public static int TemporaryBan = 4;
    }

	/**
	 * Login codes are numbered differently from AppUserIsActive: for example, Disabled is 2 here
	 * but 0 there.
	 */
	public static class LoginResult {
		public static int WrongPassword = 0;
		public static int Success = 1;
		public static int Disabled = 2;
		public static int TemporaryBan = 3;
		public static int Activating = 4;
		public static int NoGuestAccount = 5;
		public static int UpdateRequired = 6;
		public static int Logout = 7;
	}

	public static class ActionType {
        public static int Comment = 1;
        public static int Up = 2;
        public static int Down = 3;
        public static int Fav = 4;
        public static int Flag = 5;
        public static int View = 6;
        public static int CommentUp = 7;
        public static int CommentDown = 8;
        public static int CommentFlag = 9;
        /**
         * Being final, these two can serve as switch case labels, unlike the other codes.
         */
        public static final int PrivateMessage = 201;
        public static final int CommentReplied = 202;
    }

	public static class SortOrder{
		public static int Popularity = 0;
		public static int Newest = 1;
		public static int Oldest = 2;
		public static int Featured = 3;
	}
	public static class FlagType{
		/**
		 * Flag kinds run from 101 to 105, which does not overlap the action type codes.
		 */
		public static int  FlagMaturity = 101;
		public static int  FlagDuplicate = 102;
		public static int  FlagBroken = 103;
        public static int  FlagCopyright = 104;
		public static int  FlagModerator = 105;
	}
}

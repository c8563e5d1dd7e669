/*
 * Result codes for adding an item and for flagging. In both groups 1 means success, and 0 means a
 * general error or no flags left.
 */
package com.galtavio.android.dataholders;

public class CtrlResults
{
	public static class ItemAddResult {
		public static int GeneralError = 0;
		public static int Success = 1;
		public static int UploadingPaused = 2;
	}
	public static class FlaggingResult {
		public static int OutOfFlags = 0;
		public static int Success = 1;
		public static int Duplicate = 2;
	}
}

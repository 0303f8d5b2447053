// Stand-in for the TR OCR engine (a native engine): the engine's folders, each ending with "/".
// TRECAPIImpl.TR_StartUP sets them under the app's files folder.
package com.idcard;

public class GlobalData {
	public static String saveRootPath;
	public static String saveLogPath;
	public static String saveImgPath;
}

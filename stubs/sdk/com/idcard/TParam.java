// Stand-in for the TR OCR engine (a native engine): the engine settings.
package com.idcard;

public enum TParam {
	T_SET_HEADIMG, T_SET_RECMODE
}

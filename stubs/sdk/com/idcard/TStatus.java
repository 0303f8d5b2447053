// Stand-in for the TR OCR engine (a native engine): the status of an engine call.
package com.idcard;

public enum TStatus {
	TR_OK, TR_FAIL
}

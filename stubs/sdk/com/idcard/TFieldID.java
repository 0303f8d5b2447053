// Stand-in for the TR OCR engine (a native engine): the fields of a train ticket.
package com.idcard;

public enum TFieldID {
	TIC_START, TIC_NUM, TIC_END, TIC_TIME, TIC_SEAT, TIC_NAME
}

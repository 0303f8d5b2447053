// Stand-in for the TR OCR engine (a native engine): the kind of card the engine reads.
package com.idcard;

public enum TengineID {
	TIDTICKET
}

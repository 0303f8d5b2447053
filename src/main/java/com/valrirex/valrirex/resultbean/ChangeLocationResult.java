/*
 * Server answer with status and message, and no data.
 */
package com.valrirex.valrirex.resultbean;

public class ChangeLocationResult extends BaseResult {
}
